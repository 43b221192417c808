/*
 * Goes to practice through training, a category and item 3, fires through game 15 until the game
 * choice returns, and checks that two statistics stay zero.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PracticeTest {

	@Test
	public void threeTriesWithoutTimerThenBack()
	{
		Phone.toMenu();
		Phone.pick(1);
		Phone.until(10);
		Phone.press(Phone.FIRE);
		Phone.until(11);
		Phone.pick(3);
		Phone.until(101);
		Phone.press(Phone.FIRE);
		Phone.until(15);
		assertTrue(GameCanvas.practiceMode);
		long end = System.currentTimeMillis() + 90000;
		while (Phone.state() == 15 && System.currentTimeMillis() < end) Phone.press(Phone.FIRE);
		Phone.until(10);
		// a practice counts in no statistics
		assertEquals(0, GameCanvas.getSaveInt(652));
		assertEquals(0, GameCanvas.getSaveInt(648));
	}
}
