import static org.junit.Assert.*;

import org.junit.Test;

// State 26, pattern memory: type how many cells were lit over all the flashed patterns.
public class Game26Test {

	// Fire through the tip (sub-state 0) into the 3-2-1 countdown (sub-state 2), then wait for the answer entry.
	static void start()
	{
		Phone.enterGame(26, 2);
		Phone.waitSub(9);
	}

	@Test
	public void rightAndWrongAnswersThenTimeUpSavesAndLeaves() throws Exception
	{
		Phone.toTitle();
		start();
		// Rule: the answer is the number of lit cells in the flashed patterns.
		int lit = 0;
		for (int[] pattern : (int[][]) Phone.field("patterns").get(null))
			for (int cell : pattern) lit += cell;
		assertEquals(lit, Phone.field("filledCells").getInt(null));
		int level = GameCanvas.level, points = GameCanvas.points;
		Phone.type("" + lit);
		Phone.waitSub(7);
		assertEquals(1, GameCanvas.correctCount);
		assertEquals(level + 1, GameCanvas.level);
		assertTrue(GameCanvas.points > points);

		Phone.waitSub(9);
		Phone.type("" + (Phone.field("filledCells").getInt(null) + 1));
		Phone.waitSub(8);
		assertEquals(1, GameCanvas.wrongCount);
		assertEquals(level, GameCanvas.level);

		Phone.waitSub(9);
		Object patterns = Phone.field("patterns").get(null);
		Phone.pauseAndResume(26);
		assertEquals(9, GameCanvas.subState);
		assertSame(patterns, Phone.field("patterns").get(null));

		Phone.timeUp();
		assertEquals(2, GameCanvas.totalAnswers);
		assertNull(Phone.field("patterns").get(null));

		start();
		assertEquals("", Phone.field("patternInput").get(null));
	}
}
