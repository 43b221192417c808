import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

// State 27, which digit row: pick the row whose digits flash, with up/down and fire or by touch.
public class Game27Test {

	// Fire through the tip (sub-state 0) into the 3-2-1 countdown (sub-state 2).
	static void start()
	{
		Phone.enterGame(27, 2);
	}

	// Taps a row (the first tap selects it, the next confirms) until the round is answered.
	static void tap(int row)
	{
		for (int i = 0; i < 3 && GameCanvas.subState == 9; i++)
		{
			GloftMBRC.gameScreen.pointerPressed(120, 211 + row * 62);
			GloftMBRC.gameScreen.pointerReleased(120, 211 + row * 62);
			Phone.frames(3);
		}
	}

	static int[] sorted(int[] digits)
	{
		digits = (int[]) digits.clone();
		Arrays.sort(digits);
		return digits;
	}

	@Test
	public void rightAndWrongAnswersThenTimeUpSavesAndLeaves() throws Exception
	{
		Phone.toTitle();
		start();
		// Rule: only the right row holds the flashed digits (rounds made during the countdown).
		Method generate = LevelScreen.class.getDeclaredMethod("generatePuzzle");
		generate.setAccessible(true);
		for (int n = 0; n < 300; n++)
		{
			generate.invoke(null);
			int[] flashed = sorted((int[]) Phone.field("shuffledRow").get(null));
			for (int i = 0; i < 3; i++)
				assertEquals(i == Phone.field("correctRow").getInt(null), Arrays.equals(flashed, sorted(((int[][]) Phone.field("puzzleRows").get(null))[i])));
		}
		Phone.waitSub(9);
		int row = Phone.field("correctRow").getInt(null);
		int level = GameCanvas.level, points = GameCanvas.points;
		assertEquals(1, GameCanvas.choice);
		if (row != 1) Phone.press(row == 0 ? Phone.UP : Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitSub(7);
		assertEquals(1, GameCanvas.correctCount);
		assertEquals(level + 1, GameCanvas.level);
		assertTrue(GameCanvas.points > points);

		Phone.waitSub(9);
		tap((Phone.field("correctRow").getInt(null) + 1) % 3);
		Phone.waitSub(8);
		assertEquals(1, GameCanvas.wrongCount);
		assertEquals(level, GameCanvas.level);

		Phone.waitSub(9);
		Object rows = Phone.field("puzzleRows").get(null);
		Phone.pauseAndResume(27);
		assertEquals(9, GameCanvas.subState);
		assertSame(rows, Phone.field("puzzleRows").get(null));

		Phone.timeUp();
		assertEquals(2, GameCanvas.totalAnswers);
		assertNull(Phone.field("puzzleRows").get(null));

		start();
		Phone.waitSub(9);
		assertEquals(1, GameCanvas.choice);
	}
}
