import static org.junit.Assert.*;

import org.junit.Test;

// State 21, counting game: items run into the centre over 1..6 rounds; type how many vanished there.
public class Game21Test {

	// Rounds inputDigits[2], items of round r at [4 + r], of them paused (not vanished) at [10 + r].
	static int vanished()
	{
		int total = 0;
		for (int r = 0; r < GameCanvas.inputDigits[2]; r++) total += GameCanvas.inputDigits[4 + r] - GameCanvas.inputDigits[10 + r];
		return total;
	}

	// Taps digit d on the on-screen keypad: 5 columns of 48 px, rows from y 297.
	static void tap(int d)
	{
		int n = d == 0 ? 9 : d - 1, x = 24 + n % 5 * 48, y = 317 + n / 5 * 45;
		GloftMBRC.gameScreen.pointerPressed(x, y);
		GloftMBRC.gameScreen.pointerReleased(x, y);
		Phone.frames(3);
	}

	@Test(timeout = 120000)
	public void countsRightAndWrongThenTimeUp()
	{
		Phone.toTitle();
		Phone.playGame(21, 0);
		assertEquals(0, GameCanvas.subState);
		while (GameCanvas.subState == 0) Phone.press(Phone.FIRE);
		assertEquals(2, GameCanvas.subState);
		Phone.waitSub(4);
		assertTrue(GameCanvas.inputDigits[4] >= 2);
		Phone.waitSub(9);
		int answer = vanished();
		if (answer >= 10) Phone.press('0' + answer / 10);
		Phone.press('0' + answer % 10);
		Phone.waitSub(7);
		assertEquals(1, GameCanvas.correctCount);
		assertEquals(1, GameCanvas.level);
		assertTrue(GameCanvas.points > 0);

		Phone.waitSub(4);
		Phone.pauseAndResume(21);
		assertEquals(4, GameCanvas.subState);
		Phone.waitSub(9);
		tap((vanished() + 1) % 10);
		Phone.waitSub(8);
		assertEquals(1, GameCanvas.wrongCount);
		assertEquals(0, GameCanvas.level);

		Phone.waitSub(4);
		Phone.timeUp();
		assertEquals(2, GameCanvas.getSaveInt(652));

		Phone.playGame(21, 0);
		assertEquals(0, GameCanvas.subState);
		assertEquals(0, GameCanvas.correctCount + GameCanvas.wrongCount + GameCanvas.inputDigits[2]);
	}
}
