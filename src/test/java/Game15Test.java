import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

// State 15, the ladder: pick the post where runner 0 lands (left/right, fire).
public class Game15Test {

	// Fire past the tip (sub-state 0) into the 3-2-1 countdown (sub-state 3 here), then wait for a round.
	static void start()
	{
		Phone.enterGame(15, 3);
		Phone.waitSub(8);
	}

	// The post runner 0 reaches: each segment but the last ends with a turn (pathSegments sign).
	static int landing() throws Exception
	{
		int[] counts = (int[]) Phone.get("pathSegments");
		int post = ((int[]) Phone.get("runnerColumns"))[0];
		for (int i = 0; counts[i + 1] != 0; i++) post += counts[i] > 0 ? 1 : -1;
		return post;
	}

	static void pick(int post)
	{
		while (GameCanvas.choice != post) Phone.press(GameCanvas.choice < post ? Phone.RIGHT : Phone.LEFT);
		Phone.press(Phone.FIRE);
	}

	@Test
	public void rightAndWrongAnswersPauseThenTimeUpSavesAndLeaves() throws Exception
	{
		Phone.toTitle();
		start();
		int level = GameCanvas.level;
		pick(landing());
		Phone.waitSub(6);
		// the walk ends on the bottom row, 29, not a row below the drawn ladder
		assertEquals(29, ((int[]) Phone.get("runnerRows"))[0]);
		assertEquals(1, GameCanvas.correctCount);
		assertEquals(level + 1, GameCanvas.level);
		assertTrue(GameCanvas.points > 0);

		Phone.waitSub(8);
		pick((landing() + 1) % ((Integer) Phone.get("ladderPostCount")).intValue());
		Phone.waitSub(7);
		assertEquals(1, GameCanvas.wrongCount);
		assertEquals(level, GameCanvas.level);

		Phone.waitSub(8);
		Object ladder = Phone.get("ladderRungs");
		Phone.pauseAndResume(15);
		assertEquals(8, GameCanvas.subState);
		assertSame(ladder, Phone.get("ladderRungs"));

		Phone.timeUp();
		assertEquals(2, GameCanvas.totalAnswers);
		assertNull(Phone.get("ladderRungs"));

		start();
		assertEquals(0, GameCanvas.correctCount + GameCanvas.wrongCount);

		// Rule: only the drawn gaps need a rung; two posts have one gap, so the layout no longer
		// regenerates without end (it did while the never-drawn last gap was checked too).
		Method generate = LevelScreen.class.getDeclaredMethod("generateLevel", int.class, int.class, int.class);
		generate.setAccessible(true);
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(40);
		for (int i = 0; i < 20; i++)
		{
			generate.invoke(null, 2, 2, 0);
			boolean rung = false;
			for (int row = 0; row < 29; row++) rung |= ((boolean[][]) Phone.get("ladderRungs"))[0][row];
			assertTrue(rung);
		}
	}
}
