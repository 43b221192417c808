import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

// State 18, fraction of a colour: pick the tile with the fraction of the picture the question's colour covers.
public class Game18Test {

	static Object get(String name) throws Exception
	{
		Field f = LevelScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static int intField(String name) throws Exception
	{
		return ((Integer) get(name)).intValue();
	}

	static void waitSub(int sub)
	{
		for (int i = 0; GameCanvas.subState != sub; i++)
		{
			if (i > 800) fail("sub-state " + GameCanvas.subState + " instead of " + sub);
			Phone.frames(1);
		}
	}

	// Fire past the tip (sub-state 0) into the 3-2-1 countdown (sub-state 2), then wait for a round.
	static void start()
	{
		Phone.playGame(18, 0);
		assertEquals(0, GameCanvas.subState);
		for (int i = 0; i < 30 && GameCanvas.subState == 0; i++) Phone.press(Phone.FIRE);
		assertEquals(2, GameCanvas.subState);
		waitSub(9);
	}

	static int tiles() throws Exception
	{
		return ((Byte) get("speed")).intValue();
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
		// The right tile (lastIndex) holds the asked colour's cells over all cells (the LS.11 tile list).
		int right = intField("lastIndex"), level = GameCanvas.level;
		long fraction = ((long[]) get("cacheTimes"))[right];
		assertEquals(intField("fromValue") * 256 + intField("mask"), fraction);
		tap(right);
		waitSub(7);
		assertEquals(1, GameCanvas.correctCount);
		assertEquals(level + 1, GameCanvas.level);
		assertTrue(GameCanvas.points > 0);

		waitSub(9);
		int wrong = (intField("lastIndex") + 1) % tiles();
		while (GameCanvas.choice != wrong) Phone.press(GameCanvas.choice < wrong ? Phone.RIGHT : Phone.LEFT);
		Phone.press(Phone.FIRE);
		waitSub(8);
		assertEquals(1, GameCanvas.wrongCount);
		assertEquals(level, GameCanvas.level);

		waitSub(9);
		long[] round = ((long[]) get("cacheTimes")).clone();
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(40);
		Phone.choose();
		Phone.until(18);
		assertEquals(9, GameCanvas.subState);
		assertArrayEquals(round, (long[]) get("cacheTimes"));

		GameCanvas.timerElapsed = 89900;
		waitSub(1);
		long shown = System.currentTimeMillis();
		Phone.until(5);
		assertTrue(System.currentTimeMillis() - shown >= 1000); // 1.5 s less the frames before it was seen
		assertEquals(2, GameCanvas.totalAnswers);
		assertNull(get("pickOrder"));

		start();
		assertEquals(0, GameCanvas.correctCount + GameCanvas.wrongCount);
		assertNotNull(get("pickOrder"));
	}
}
