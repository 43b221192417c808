/*
 * Opens the exit prompt twice. The default choice returns to the menu, and the other one reaches
 * state 56, after which the test waits for the screen to be dropped.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {

	@Test
	public void noReturnsToTheMenuYesShowsTheAdAndEndsTheLoop()
	{
		Phone.toMenu();
		Phone.pick(8);
		Phone.until(41);
		Phone.choose();
		Phone.until(6);
		Phone.pick(8);
		Phone.until(41);
		Phone.press(Phone.UP);
		Phone.choose();
		Phone.until(56);
		// the ad stand-in gets the pointer events of state 56
		GloftMBRC.gameScreen.pointerPressed(100, 100);
		GloftMBRC.gameScreen.pointerReleased(100, 100);
		// A ten-second cap makes a screen that is never dropped fail the asserts instead of
		// hanging the test.
		long end = System.currentTimeMillis() + 10000;
		while (GloftMBRC.gameScreen != null && System.currentTimeMillis() < end) Phone.sleep(20);
		assertTrue(AdHelper.released);
		assertEquals(0, GameCanvas.runFlags & 1);
		assertNull(GloftMBRC.gameScreen);
	}
}
