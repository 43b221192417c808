import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

// State 26, pattern memory: type how many cells were lit over all the flashed patterns.
public class Game26Test {

	static Field field(String name) throws Exception
	{
		Field f = LevelScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static void waitSub(int sub)
	{
		for (int i = 0; GameCanvas.subState != sub; i++)
		{
			if (i > 800) fail("sub-state " + GameCanvas.subState + " instead of " + sub);
			Phone.frames(1);
		}
	}

	// Fire through the tip (sub-state 0) into the 3-2-1 countdown (sub-state 2), then wait for the answer entry.
	static void start()
	{
		Phone.playGame(26, 0);
		assertEquals(0, GameCanvas.subState);
		for (int i = 0; i < 30 && GameCanvas.subState == 0; i++) Phone.press(Phone.FIRE);
		assertEquals(2, GameCanvas.subState);
		waitSub(9);
	}

	static void type(int value)
	{
		if (value >= 10) Phone.press('0' + value / 10);
		Phone.press('0' + value % 10);
	}

	@Test
	public void rightAndWrongAnswersThenTimeUpSavesAndLeaves() throws Exception
	{
		Phone.toTitle();
		start();
		// Rule: the answer is the number of lit cells in the flashed patterns.
		int lit = 0;
		for (int[] pattern : (int[][]) field("patterns").get(null))
			for (int cell : pattern) lit += cell;
		assertEquals(lit, field("filledCells").getInt(null));
		int level = GameCanvas.level, points = GameCanvas.points;
		type(lit);
		waitSub(7);
		assertEquals(1, GameCanvas.correctCount);
		assertEquals(level + 1, GameCanvas.level);
		assertTrue(GameCanvas.points > points);

		waitSub(9);
		type(field("filledCells").getInt(null) + 1);
		waitSub(8);
		assertEquals(1, GameCanvas.wrongCount);
		assertEquals(level, GameCanvas.level);

		waitSub(9);
		Object patterns = field("patterns").get(null);
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(40);
		Phone.choose();
		Phone.until(26);
		assertEquals(9, GameCanvas.subState);
		assertSame(patterns, field("patterns").get(null));

		GameCanvas.timerElapsed = 89900;
		waitSub(1);
		Phone.until(5);
		assertEquals(2, GameCanvas.totalAnswers);
		assertNull(field("patterns").get(null));

		start();
		assertEquals("", field("patternInput").get(null));
	}
}
