import static org.junit.Assert.*;

import org.junit.Test;

// State 18, fraction of a colour: pick the tile with the fraction of the picture the question's colour covers.
public class Game18Test {

	// Fire past the tip (sub-state 0) into the 3-2-1 countdown (sub-state 2), then wait for a round.
	static void start()
	{
		Phone.enterGame(18, 2);
		Phone.waitSub(9);
	}

	static int tiles() throws Exception
	{
		return ((Byte) Phone.get("optionCount")).intValue();
	}

	// Touch: the first tap selects a tile (35 px wide, spread over 240 px at y 250), a second one confirms it.
	static void tap(int tile) throws Exception
	{
		int n = tiles(), gap = (240 - (35 * n + 6)) / (n + 1);
		int x = (240 - (n * 35 + (n - 1) * gap) >> 1) + tile * (35 + gap) + 17;
		for (int i = 0; i < 2 && GameCanvas.subState == 9; i++)
		{
			GloftMBRC.gameScreen.pointerPressed(x, 270);
			GloftMBRC.gameScreen.pointerReleased(x, 270);
			Phone.frames(4);
		}
	}

	@Test
	public void rightAndWrongAnswersPauseThenTimeUpSavesAndLeaves() throws Exception
	{
		Phone.toTitle();
		start();
		// The right tile (correctOption) holds the asked colour's cells over all cells (the item list).
		int right = Phone.number("correctOption"), level = GameCanvas.level;
		long fraction = ((long[]) Phone.get("itemValues"))[right];
		assertEquals(Phone.number("answerNumerator") * 256 + Phone.number("itemTotal"), fraction);
		tap(right);
		Phone.waitSub(7);
		assertEquals(1, GameCanvas.correctCount);
		assertEquals(level + 1, GameCanvas.level);
		assertTrue(GameCanvas.points > 0);

		Phone.waitSub(9);
		int wrong = (Phone.number("correctOption") + 1) % tiles();
		while (GameCanvas.choice != wrong) Phone.press(GameCanvas.choice < wrong ? Phone.RIGHT : Phone.LEFT);
		Phone.press(Phone.FIRE);
		Phone.waitSub(8);
		assertEquals(1, GameCanvas.wrongCount);
		assertEquals(level, GameCanvas.level);

		Phone.waitSub(9);
		long[] round = ((long[]) Phone.get("itemValues")).clone();
		Phone.pauseAndResume(18);
		assertEquals(9, GameCanvas.subState);
		assertArrayEquals(round, (long[]) Phone.get("itemValues"));

		Phone.timeUp();
		assertEquals(2, GameCanvas.totalAnswers);
		assertNull(Phone.get("colorPieces"));

		start();
		assertEquals(0, GameCanvas.correctCount + GameCanvas.wrongCount);
		assertNotNull(Phone.get("colorPieces"));
	}
}
