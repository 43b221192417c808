import static org.junit.Assert.*;

import org.junit.Test;

// State 19, chain of digit panels: fill the slots left to right with panels (left/right, fire) so that the
// digit sums meet the signs between them.
public class Game19Test {

	// Fire past the tip (sub-state 0) into the 3-2-1 countdown (sub-state 2), then wait for a round.
	static void start()
	{
		Phone.enterGame(19, 2);
		Phone.waitSub(8);
	}

	static int sum(int code)
	{
		return (code & 15) + (code >> 4 & 15) + (code >> 8 & 15) + (code >> 12 & 15);
	}

	// Puts panel p into the first open slot: the cursor skips placed panels.
	static void place(int p)
	{
		for (int i = 0; i < 10 && GameCanvas.choice != p; i++) Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
	}

	@Test
	public void rightAndWrongAnswersPauseThenTimeUpSavesAndLeaves() throws Exception
	{
		Phone.toTitle();
		start();
		// Right: each slot gets a panel holding the code built for it (codeCopy); the level-0 chain has 2
		// slots, no hidden one, and 3 panels (one a decoy).
		int level = GameCanvas.level;
		int[] code = (int[]) Phone.get("panelCodes"), built = (int[]) Phone.get("codeCopy");
		assertEquals(2, Phone.number("chainLength"));
		boolean[] used = new boolean[3];
		for (int slot = 0; slot < 2; slot++)
			for (int p = 0; p < 3; p++)
				if (!used[p] && code[p] == built[slot])
				{
					used[p] = true;
					place(p);
					break;
				}
		Phone.waitSub(6);
		assertEquals(1, GameCanvas.correctCount);
		assertEquals(level + 1, GameCanvas.level);
		assertTrue(GameCanvas.points > 0);

		Phone.waitSub(8);
		// Wrong: the first two panels (in either order) whose digit sums break the sign (0 >, 1 <, 2 =).
		code = (int[]) Phone.get("panelCodes");
		int sign = ((int[]) Phone.get("relations"))[0];
		for (int a = 0; a < 9; a++)
		{
			int left = sum(code[a / 3]), right = sum(code[a % 3]);
			if (a / 3 != a % 3 && !(sign == 0 ? left > right : sign == 1 ? left < right : left == right))
			{
				place(a / 3);
				place(a % 3);
				break;
			}
		}
		Phone.waitSub(7);
		assertEquals(1, GameCanvas.wrongCount);
		assertEquals(level, GameCanvas.level);

		Phone.waitSub(8);
		int[] round = ((int[]) Phone.get("panelCodes")).clone();
		Phone.pauseAndResume(19);
		assertEquals(8, GameCanvas.subState);
		assertArrayEquals(round, (int[]) Phone.get("panelCodes"));

		Phone.timeUp();
		assertEquals(2, GameCanvas.totalAnswers);
		assertNull(Phone.get("panelCodes"));

		start();
		assertEquals(0, GameCanvas.correctCount + GameCanvas.wrongCount);
		assertNotNull(Phone.get("panelCodes"));
	}
}
