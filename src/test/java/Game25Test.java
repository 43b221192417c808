import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

// State 25, counting shapes/colours: type how many objects the question names.
public class Game25Test {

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
		Phone.playGame(25, 0);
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
		int level = GameCanvas.level, points = GameCanvas.points;
		type(field("correctAnswer").getInt(null));
		waitSub(7);
		assertEquals(1, GameCanvas.correctCount);
		assertEquals(level + 1, GameCanvas.level);
		assertTrue(GameCanvas.points > points);

		waitSub(9);
		int answer = field("correctAnswer").getInt(null);
		type((answer < 10 ? answer : answer / 10) % 9 + 1);
		waitSub(8);
		assertEquals(1, GameCanvas.wrongCount);
		assertEquals(level, GameCanvas.level);

		// Rule: a two-digit answer waits for its second digit.
		waitSub(9);
		field("correctAnswer").setInt(null, 12);
		type(1);
		Phone.frames(3);
		assertEquals(9, GameCanvas.subState);
		type(2);
		waitSub(7);
		assertEquals(2, GameCanvas.correctCount);

		waitSub(9);
		Object question = field("questionText").get(null);
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(40);
		Phone.choose();
		Phone.until(25);
		assertEquals(9, GameCanvas.subState);
		assertSame(question, field("questionText").get(null));

		GameCanvas.timerElapsed = 89900;
		waitSub(1);
		Phone.until(5);
		assertEquals(3, GameCanvas.totalAnswers);
		assertNull(field("objShape").get(null));

		start();
		assertEquals("", field("typedAnswer").get(null));
	}
}
