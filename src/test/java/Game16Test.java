import static org.junit.Assert.*;

import org.junit.Test;

// State 16, combine boards: pick the candidate that fills the hidden board (left/right and fire, or touch).
public class Game16Test {

	// Fire past the tip (sub-state 0) into the 3-2-1 countdown (sub-state 2), then wait for a round.
	static void start()
	{
		Phone.enterGame(16, 2);
		Phone.waitSub(9);
	}

	// Touch: the first tap selects a candidate, a tap on the selected one confirms it.
	static void tap(int candidate) throws Exception
	{
		int x = 120 - 30 * (Phone.number("targetCount") - 1) + 60 * candidate;
		for (int i = 0; i < 2 && GameCanvas.subState == 9; i++)
		{
			GloftMBRC.gameScreen.pointerPressed(x, 324);
			GloftMBRC.gameScreen.pointerReleased(x, 324);
			Phone.frames(4);
		}
	}

	@Test
	public void rightAndWrongAnswersPauseThenTimeUpSavesAndLeaves() throws Exception
	{
		Phone.toTitle();
		start();
		int[][] boards = (int[][]) Phone.get("boardStates"), candidates = (int[][]) Phone.get("targetTiles");
		int right = Phone.number("targetIndex"), level = GameCanvas.level;
		assertArrayEquals(boards[Phone.number("hiddenBoardIndex")], candidates[right]);
		tap(right);
		Phone.waitSub(7);
		assertEquals(1, GameCanvas.correctCount);
		assertEquals(level + 1, GameCanvas.level);
		assertTrue(GameCanvas.points > 0);

		Phone.waitSub(9);
		int wrong = (Phone.number("targetIndex") + 1) % Phone.number("targetCount");
		while (GameCanvas.choice != wrong) Phone.press(GameCanvas.choice < wrong ? Phone.RIGHT : Phone.LEFT);
		Phone.press(Phone.FIRE);
		Phone.waitSub(8);
		assertEquals(1, GameCanvas.wrongCount);
		assertEquals(level, GameCanvas.level);

		Phone.waitSub(9);
		Object round = Phone.get("targetTiles");
		Phone.pauseAndResume(16);
		assertEquals(9, GameCanvas.subState);
		assertSame(round, Phone.get("targetTiles"));

		Phone.timeUp();
		assertEquals(2, GameCanvas.totalAnswers);
		assertNull(Phone.get("targetTiles"));

		start();
		assertEquals(0, GameCanvas.correctCount + GameCanvas.wrongCount);
		assertNotSame(round, Phone.get("targetTiles"));
	}
}
