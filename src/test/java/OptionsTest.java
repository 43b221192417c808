import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest {

	@Test
	public void soundVibrationAndTipsToggle()
	{
		Phone.toMenu();
		Phone.pick(5);
		Phone.until(12);
		Phone.choose();
		assertTrue(GameCanvas.soundOn);
		Phone.press(Phone.DOWN);
		Phone.choose();
		assertTrue(GameCanvas.vibrationOn);
		Phone.press(Phone.DOWN);
		Phone.choose();
		assertEquals(1, GameCanvas.saveData[584]);
		// no wrap: up from the first item stays there
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		assertEquals(0, GameCanvas.menuSelection);
		// with tips off a game goes straight to its countdown
		GameCanvas.showTip(2, 0);
		assertEquals(2, GameCanvas.nextSubState);
	}
}
