/*
 * Boots the game, checks the strings, version, link and a launch counter of 2 after loading, then
 * turns sound off at the sound question.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsLoadsAndShowsTheTitleAfterTheSoundQuestion()
	{
		Phone.start();
		Phone.until(67);
		assertNotNull(GameCanvas.strings);
		assertEquals("1.0.0|", GameScreens.version);
		assertEquals("http://localhost/full", GameScreens.APP_URL_FULL);
		assertEquals(2, GameCanvas.readCounter(GameCanvas.playCounterSlot));
		Phone.until(65);
		Phone.press(Phone.DOWN);
		Phone.choose();
		Phone.until(5);
		assertFalse(GameCanvas.soundOn);
	}
}
