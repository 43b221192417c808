import static org.junit.Assert.*;

import org.junit.Test;

// State 25, counting shapes/colours: type how many objects the question names.
public class Game25Test {

	// Fire through the tip (sub-state 0) into the 3-2-1 countdown (sub-state 2), then wait for a round.
	static void start()
	{
		Phone.enterGame(25, 2);
		Phone.waitSub(9);
	}

	@Test
	public void rightAndWrongAnswersThenTimeUpSavesAndLeaves() throws Exception
	{
		Phone.toTitle();
		start();
		int level = GameCanvas.level, points = GameCanvas.points;
		Phone.type("" + Phone.field("correctAnswer").getInt(null));
		Phone.waitSub(7);
		assertEquals(1, GameCanvas.correctCount);
		assertEquals(level + 1, GameCanvas.level);
		assertTrue(GameCanvas.points > points);

		Phone.waitSub(9);
		int answer = Phone.field("correctAnswer").getInt(null);
		Phone.type("" + ((answer < 10 ? answer : answer / 10) % 9 + 1));
		Phone.waitSub(8);
		assertEquals(1, GameCanvas.wrongCount);
		assertEquals(level, GameCanvas.level);

		// Rule: a two-digit answer waits for its second digit.
		Phone.waitSub(9);
		Phone.field("correctAnswer").setInt(null, 12);
		Phone.type("1");
		Phone.frames(3);
		assertEquals(9, GameCanvas.subState);
		Phone.type("2");
		Phone.waitSub(7);
		assertEquals(2, GameCanvas.correctCount);

		Phone.waitSub(9);
		Object question = Phone.field("questionText").get(null);
		Phone.pauseAndResume(25);
		assertEquals(9, GameCanvas.subState);
		assertSame(question, Phone.field("questionText").get(null));

		Phone.timeUp();
		assertEquals(3, GameCanvas.totalAnswers);
		assertNull(Phone.field("objShape").get(null));

		start();
		assertEquals("", Phone.field("typedAnswer").get(null));
	}
}
