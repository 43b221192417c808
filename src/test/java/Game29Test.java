import static org.junit.Assert.*;

import org.junit.Test;

// State 29, rotating polygons: press fire while outline B (radius pointerX) lies on outline A's band (radius originX).
public class Game29Test {

	// Fire through the tip (sub-state 0) into the 3-2-1 countdown (sub-state 2), then wait for a round.
	static void start()
	{
		Phone.enterGame(29, 2);
		Phone.waitSub(4);
	}

	@Test
	public void rightAndWrongAnswersThenTimeUpSavesAndLeaves() throws Exception
	{
		Phone.toTitle();
		start();
		int level = GameCanvas.level, points = GameCanvas.points;
		// B's radius passes A's radius in every pulse: fire when it is within 1 px of it.
		for (int i = 0; Math.abs(Phone.field("pointerX").getInt(null) - Phone.field("originX").getInt(null)) > 1; i++)
		{
			if (i > 600) fail("outline B never met outline A");
			Phone.frames(1);
		}
		Phone.press(Phone.FIRE);
		Phone.waitSub(7);
		assertEquals(1, GameCanvas.correctCount);
		assertEquals(level + 1, GameCanvas.level);
		assertTrue(GameCanvas.points > points);

		Phone.waitSub(4);
		// B's radius may never leave A's band in a round, so it is moved far inside first.
		Phone.field("pointerX").setInt(null, 10);
		Phone.press(Phone.FIRE);
		Phone.waitSub(8);
		assertEquals(1, GameCanvas.wrongCount);
		assertEquals(level, GameCanvas.level);

		Phone.waitSub(4);
		int round = Phone.field("pulseMin").getInt(null) * 100 + Phone.field("pulseMax").getInt(null);
		Phone.pauseAndResume(29);
		assertEquals(4, GameCanvas.subState);
		assertEquals(round, Phone.field("pulseMin").getInt(null) * 100 + Phone.field("pulseMax").getInt(null));

		Phone.timeUp();
		assertEquals(2, GameCanvas.totalAnswers);
		assertNull(Phone.field("targetOutline").get(null));

		start();
		assertTrue(Phone.field("polygonSides").getInt(null) >= 3);
	}
}
