import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

// State 26, pattern memory: type how many cells were lit over all the flashed patterns.
public class Game26Test {

	static Object get(String name) throws Exception
	{
		Field f = LevelScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static void waitSub(int sub)
	{
		for (int i = 0; GameCanvas.subState != sub; i++)
		{
			if (i > 800) fail("sub-state " + GameCanvas.subState + " instead of " + sub);
			Phone.frames(1);
		}
	}

	// Fire through the tip (sub-state 0) into the 3-2-1 countdown (sub-state 2), then wait for a round.
	static void start(int round)
	{
		Phone.playGame(26, 0);
		assertEquals(0, GameCanvas.subState);
		for (int i = 0; i < 30 && GameCanvas.subState == 0; i++) Phone.press(Phone.FIRE);
		assertEquals(2, GameCanvas.subState);
		waitSub(round);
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
		start(9);
		int level = GameCanvas.level, points = GameCanvas.points;
		type(((Integer) get("filledCells")).intValue());
		waitSub(7);
		assertEquals(1, GameCanvas.correctCount);
		assertEquals(level + 1, GameCanvas.level);
		assertTrue(GameCanvas.points > points);

		waitSub(9);
		type(((Integer) get("filledCells")).intValue() + 1);
		waitSub(8);
		assertEquals(1, GameCanvas.wrongCount);
		assertEquals(level, GameCanvas.level);

		waitSub(9);
		Object patterns = get("patterns");
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(40);
		Phone.choose();
		Phone.until(26);
		assertEquals(9, GameCanvas.subState);
		assertSame(patterns, get("patterns"));

		GameCanvas.timerElapsed = 89900;
		waitSub(1);
		Phone.until(5);
		assertEquals(2, GameCanvas.totalAnswers);
		assertNull(get("patterns"));

		start(9);
		assertEquals("", get("patternInput"));
	}
}
