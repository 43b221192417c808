import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

// State 29, rotating polygons: press fire while outline B (radius pointerX) lies on outline A's band (radius originX).
public class Game29Test {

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
		Phone.playGame(29, 0);
		assertEquals(0, GameCanvas.subState);
		for (int i = 0; i < 30 && GameCanvas.subState == 0; i++) Phone.press(Phone.FIRE);
		assertEquals(2, GameCanvas.subState);
		waitSub(round);
	}

	static int num(String name) throws Exception
	{
		return ((Integer) get(name)).intValue();
	}

	@Test
	public void rightAndWrongAnswersThenTimeUpSavesAndLeaves() throws Exception
	{
		Phone.toTitle();
		start(4);
		int level = GameCanvas.level, points = GameCanvas.points;
		// B's radius passes A's radius in every pulse: fire when it is within 1 px of it.
		for (int i = 0; Math.abs(num("pointerX") - num("originX")) > 1; i++)
		{
			if (i > 600) fail("outline B never met outline A");
			Phone.frames(1);
		}
		Phone.press(Phone.FIRE);
		waitSub(7);
		assertEquals(1, GameCanvas.correctCount);
		assertEquals(level + 1, GameCanvas.level);
		assertTrue(GameCanvas.points > points);

		waitSub(4);
		// B's radius may never leave A's band in a round, so it is moved far inside first.
		Field pointer = LevelScreen.class.getDeclaredField("pointerX");
		pointer.setAccessible(true);
		pointer.setInt(null, 10);
		Phone.press(Phone.FIRE);
		waitSub(8);
		assertEquals(1, GameCanvas.wrongCount);
		assertEquals(level, GameCanvas.level);

		waitSub(4);
		int round = num("pulseMin") * 100 + num("pulseMax");
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(40);
		Phone.choose();
		Phone.until(29);
		assertEquals(4, GameCanvas.subState);
		assertEquals(round, num("pulseMin") * 100 + num("pulseMax"));

		GameCanvas.timerElapsed = 89900;
		waitSub(1);
		Phone.until(5);
		assertEquals(2, GameCanvas.totalAnswers);
		assertNull(get("outlineA"));

		start(4);
		assertTrue(num("length") >= 3);
	}
}
