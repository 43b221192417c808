/*
 * Plays one training game to its end, returns to the main menu, opens statistics through item 3
 * and checks the texts and totals one 90 s game leaves.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StatisticsTest {

	@Test
	public void statisticsAfterATrainingGame()
	{
		Phone.toMenu();
		Phone.pick(1);
		Phone.until(10);
		Phone.press(Phone.FIRE);
		Phone.until(11);
		Phone.choose();
		Phone.until(15);
		Phone.endGame();
		Phone.until(10);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.until(6);
		Phone.pick(3);
		Phone.choose();
		Phone.until(13);
		assertEquals(GameCanvas.strings[551], GameCanvas.daysText);
		assertEquals("10", GameCanvas.remainingText);
		assertEquals(90, GameCanvas.totalTime);
		assertEquals(1, GameCanvas.favoriteGameCount);
		Phone.press(Phone.FIRE);
		Phone.until(6);
	}
}
