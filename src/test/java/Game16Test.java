import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

// State 16, combine boards: pick the candidate that fills the hidden board (left/right and fire, or touch).
public class Game16Test {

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
		Phone.playGame(16, 0);
		assertEquals(0, GameCanvas.subState);
		for (int i = 0; i < 30 && GameCanvas.subState == 0; i++) Phone.press(Phone.FIRE);
		assertEquals(2, GameCanvas.subState);
		waitSub(9);
	}

	// Touch: the first tap selects a candidate, a tap on the selected one confirms it.
	static void tap(int candidate) throws Exception
	{
		int x = 120 - 30 * (intField("targetCount") - 1) + 60 * candidate;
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
		int[][] boards = (int[][]) get("boardStates"), candidates = (int[][]) get("targetTiles");
		int right = intField("targetIndex"), level = GameCanvas.level;
		assertArrayEquals(boards[intField("selectedSlot")], candidates[right]);
		tap(right);
		waitSub(7);
		assertEquals(1, GameCanvas.correctCount);
		assertEquals(level + 1, GameCanvas.level);
		assertTrue(GameCanvas.points > 0);

		waitSub(9);
		int wrong = (intField("targetIndex") + 1) % intField("targetCount");
		while (GameCanvas.choice != wrong) Phone.press(GameCanvas.choice < wrong ? Phone.RIGHT : Phone.LEFT);
		Phone.press(Phone.FIRE);
		waitSub(8);
		assertEquals(1, GameCanvas.wrongCount);
		assertEquals(level, GameCanvas.level);

		waitSub(9);
		Object round = get("targetTiles");
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(40);
		Phone.choose();
		Phone.until(16);
		assertEquals(9, GameCanvas.subState);
		assertSame(round, get("targetTiles"));

		GameCanvas.timerElapsed = 89900;
		waitSub(1);
		long shown = System.currentTimeMillis();
		Phone.until(5);
		assertTrue(System.currentTimeMillis() - shown >= 1000); // 1.5 s less the frames before it was seen
		assertEquals(2, GameCanvas.totalAnswers);
		assertNull(get("targetTiles"));

		start();
		assertEquals(0, GameCanvas.correctCount + GameCanvas.wrongCount);
		assertNotSame(round, get("targetTiles"));
	}
}
