import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest {

	@Test
	public void everyItemLeadsToItsScreen()
	{
		Phone.toMenu();
		// training, challenge, options and help go back with the right soft key; about with fire
		int[] items = { 1, 2, 5, 6, 7 };
		int[] screens = { 10, 1000, 12, 3, 100 };
		for (int i = 0; i < items.length; i++)
		{
			Phone.pick(items[i]);
			Phone.until(screens[i]);
			Phone.press(items[i] == 7 ? Phone.FIRE : Phone.RIGHT_SOFT);
			Phone.until(6);
		}
		Phone.pick(3);
		assertEquals(11, GameCanvas.subState);
		Phone.choose();
		Phone.until(13);
	}
}
