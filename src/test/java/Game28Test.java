import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

// State 28, number memory: type the number (digits, * and #) shown a moment before.
public class Game28Test {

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

	// Fire through the tip (sub-state 0) into the 3-2-1 countdown (sub-state 2), then wait for the typing.
	static void start()
	{
		Phone.playGame(28, 0);
		assertEquals(0, GameCanvas.subState);
		for (int i = 0; i < 30 && GameCanvas.subState == 0; i++) Phone.press(Phone.FIRE);
		assertEquals(2, GameCanvas.subState);
		waitSub(8);
	}

	static void type(String text)
	{
		for (int i = 0; i < text.length(); i++) Phone.press(text.charAt(i));
	}

	@Test
	public void rightAndWrongAnswersThenTimeUpSavesAndLeaves() throws Exception
	{
		Phone.toTitle();
		start();
		int level = GameCanvas.level, points = GameCanvas.points;
		type((String) field("answer").get(null));
		waitSub(6);
		assertEquals(1, GameCanvas.correctCount);
		assertEquals(level + 1, GameCanvas.level);
		assertTrue(GameCanvas.points > points);

		waitSub(8);
		type(((String) field("answer").get(null)).charAt(0) == '1' ? "2" : "1");
		waitSub(7);
		assertEquals(1, GameCanvas.wrongCount);
		assertEquals(level, GameCanvas.level);

		// Rule: * and # are typed with their keys.
		waitSub(8);
		String answer = "*#" + ((String) field("answer").get(null)).substring(2);
		field("answer").set(null, answer);
		type(answer);
		waitSub(6);
		assertEquals(2, GameCanvas.correctCount);

		waitSub(8);
		answer = (String) field("answer").get(null);
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(40);
		Phone.choose();
		Phone.until(28);
		assertEquals(8, GameCanvas.subState);
		assertSame(answer, field("answer").get(null));

		GameCanvas.timerElapsed = 89900;
		waitSub(1);
		Phone.until(5);
		assertEquals(3, GameCanvas.totalAnswers);
		assertNull(field("answer").get(null));

		start();
		assertEquals(0, field("typedCount").getInt(null));
	}
}
