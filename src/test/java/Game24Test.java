import static org.junit.Assert.*;

import org.junit.Test;

// State 24, rising items: items with icons 0..8 rise and fall; press digit icon+1 (or tap the
// keypad) for the item the question names.
public class Game24Test {

	static int answer() throws Exception
	{
		return (Integer) Phone.get("targetItem");
	}

	static void tap(int x, int y)
	{
		GloftMBRC.gameScreen.pointerPressed(x, y);
		GloftMBRC.gameScreen.pointerReleased(x, y);
		Phone.frames(3);
	}

	@Test(timeout = 120000)
	public void picksRightAndWrongThenTimeUp() throws Exception
	{
		Phone.toTitle();
		Phone.playGame(24, 0);
		assertEquals(0, GameCanvas.subState);
		while (GameCanvas.subState == 0) tap(120, 200);
		assertEquals(2, GameCanvas.subState);
		Phone.waitSub(4);
		int count = GameCanvas.inputDigits[2];
		assertTrue(count >= 3);
		// the keypad from y 286: digit d in column (d-1) % 5, row (d-1) / 5
		int n = GameCanvas.inputDigits[102 + answer()];
		tap(24 + n % 5 * 48, 306 + n / 5 * 45);
		assertEquals(5, GameCanvas.subState);
		assertEquals(1, GameCanvas.correctCount);
		assertEquals(1, GameCanvas.level);
		assertTrue(GameCanvas.points > 0);

		Phone.waitSub(4);
		Object items = GameCanvas.inputDigits;
		Phone.pauseAndResume(24);
		assertEquals(4, GameCanvas.subState);
		assertSame(items, GameCanvas.inputDigits);
		Phone.press('1' + GameCanvas.inputDigits[102 + (answer() + 1) % count]);
		assertEquals(6, GameCanvas.subState);
		assertEquals(1, GameCanvas.wrongCount);
		assertEquals(0, GameCanvas.level);

		Phone.waitSub(4);
		Phone.timeUp();
		assertEquals(2, GameCanvas.getSaveInt(652));
		assertNull(Phone.get("itemCountTable"));

		Phone.playGame(24, 0);
		assertEquals(0, GameCanvas.subState);
		assertEquals(0, GameCanvas.correctCount + GameCanvas.wrongCount + GameCanvas.inputDigits[2]);
	}
}
