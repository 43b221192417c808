import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

// State 15, the ladder: pick the post where runner 0 lands (left/right, fire).
public class Game15Test {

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

	// Fire past the tip (sub-state 0) into the 3-2-1 countdown (sub-state 3 here), then wait for a round.
	static void start()
	{
		Phone.playGame(15, 0);
		assertEquals(0, GameCanvas.subState);
		for (int i = 0; i < 30 && GameCanvas.subState == 0; i++) Phone.press(Phone.FIRE);
		assertEquals(3, GameCanvas.subState);
		waitSub(8);
	}

	// The post runner 0 reaches: each segment but the last ends with a turn (cellCounts sign).
	static int landing() throws Exception
	{
		int[] counts = (int[]) get("cellCounts");
		int post = ((int[]) get("column"))[0];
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
		waitSub(6);
		assertEquals(1, GameCanvas.correctCount);
		assertEquals(level + 1, GameCanvas.level);
		assertTrue(GameCanvas.points > 0);

		waitSub(8);
		pick((landing() + 1) % ((Integer) get("mazeRows")).intValue());
		waitSub(7);
		assertEquals(1, GameCanvas.wrongCount);
		assertEquals(level, GameCanvas.level);

		waitSub(8);
		Object ladder = get("mazeTable");
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(40);
		Phone.choose();
		Phone.until(15);
		assertEquals(8, GameCanvas.subState);
		assertSame(ladder, get("mazeTable"));

		GameCanvas.timerElapsed = 89900;
		waitSub(1);
		long shown = System.currentTimeMillis();
		Phone.until(5);
		assertTrue(System.currentTimeMillis() - shown >= 1000); // 1.5 s less the frames before it was seen
		assertEquals(2, GameCanvas.totalAnswers);
		assertNull(get("mazeTable"));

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
			for (int row = 0; row < 29; row++) rung |= ((boolean[][]) get("mazeTable"))[0][row];
			assertTrue(rung);
		}
	}
}
