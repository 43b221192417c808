import static org.junit.Assert.*;

import org.junit.Test;

// State 28, number memory: type the number (digits, * and #) shown a moment before.
public class Game28Test {

	// Fire through the tip (sub-state 0) into the 3-2-1 countdown (sub-state 2), then wait for the typing.
	static void start()
	{
		Phone.enterGame(28, 2);
		Phone.waitSub(8);
	}

	@Test
	public void rightAndWrongAnswersThenTimeUpSavesAndLeaves() throws Exception
	{
		Phone.toTitle();
		start();
		int level = GameCanvas.level, points = GameCanvas.points;
		Phone.type((String) Phone.field("answer").get(null));
		Phone.waitSub(6);
		assertEquals(1, GameCanvas.correctCount);
		assertEquals(level + 1, GameCanvas.level);
		assertTrue(GameCanvas.points > points);

		Phone.waitSub(8);
		Phone.type(((String) Phone.field("answer").get(null)).charAt(0) == '1' ? "2" : "1");
		Phone.waitSub(7);
		assertEquals(1, GameCanvas.wrongCount);
		assertEquals(level, GameCanvas.level);

		// Rule: * and # are typed with their keys.
		Phone.waitSub(8);
		String answer = "*#" + ((String) Phone.field("answer").get(null)).substring(2);
		Phone.field("answer").set(null, answer);
		Phone.type(answer);
		Phone.waitSub(6);
		assertEquals(2, GameCanvas.correctCount);

		Phone.waitSub(8);
		answer = (String) Phone.field("answer").get(null);
		Phone.pauseAndResume(28);
		assertEquals(8, GameCanvas.subState);
		assertSame(answer, Phone.field("answer").get(null));

		Phone.timeUp();
		assertEquals(3, GameCanvas.totalAnswers);
		assertNull(Phone.field("answer").get(null));

		start();
		assertEquals(0, Phone.field("typedCount").getInt(null));
	}
}
