/*
 * Opens help (menu item 6), moves its second option right to 2 and opens that page, backs out,
 * then opens about (item 7), checks its version string and leaves with fire.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpAboutTest {

	@Test
	public void helpPagesThroughEachGameAndAboutShowsTheVersion()
	{
		Phone.toMenu();
		Phone.pick(6);
		Phone.until(3);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		assertEquals(2, GameScreens.options[1]);
		Phone.press(Phone.FIRE);
		assertTrue(GameCanvas.textPage <= 1);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.until(6);
		Phone.pick(7);
		Phone.until(100);
		assertEquals("1.0.0|", GameScreens.version);
		Phone.press(Phone.FIRE);
		Phone.until(6);
	}
}
