import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

// State 29, rotating polygons: press fire while outline B (radius pointerX) lies on outline A's band (radius originX).
public class Game29Test {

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

	// Fire through the tip (sub-state 0) into the 3-2-1 countdown (sub-state 2), then wait for a round.
	static void start()
	{
		Phone.playGame(29, 0);
		assertEquals(0, GameCanvas.subState);
		for (int i = 0; i < 30 && GameCanvas.subState == 0; i++) Phone.press(Phone.FIRE);
		assertEquals(2, GameCanvas.subState);
		waitSub(4);
	}

	@Test
	public void rightAndWrongAnswersThenTimeUpSavesAndLeaves() throws Exception
	{
		Phone.toTitle();
		start();
		int level = GameCanvas.level, points = GameCanvas.points;
		// B's radius passes A's radius in every pulse: fire when it is within 1 px of it.
		for (int i = 0; Math.abs(field("pointerX").getInt(null) - field("originX").getInt(null)) > 1; i++)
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
		field("pointerX").setInt(null, 10);
		Phone.press(Phone.FIRE);
		waitSub(8);
		assertEquals(1, GameCanvas.wrongCount);
		assertEquals(level, GameCanvas.level);

		waitSub(4);
		int round = field("pulseMin").getInt(null) * 100 + field("pulseMax").getInt(null);
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(40);
		Phone.choose();
		Phone.until(29);
		assertEquals(4, GameCanvas.subState);
		assertEquals(round, field("pulseMin").getInt(null) * 100 + field("pulseMax").getInt(null));

		GameCanvas.timerElapsed = 89900;
		waitSub(1);
		Phone.until(5);
		assertEquals(2, GameCanvas.totalAnswers);
		assertNull(field("outlineA").get(null));

		start();
		assertTrue(field("length").getInt(null) >= 3);
	}
}
