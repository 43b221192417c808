import static org.junit.Assert.*;

import org.junit.Test;

public class NewPlayerTest {

	@Test
	public void nameAndBirthDateAreStoredAndTheMenuGreetsThePlayer()
	{
		Phone.toTitle();
		Phone.choose();
		Phone.until(55);
		Phone.press('2');
		Phone.press('2');
		Phone.frames(55);
		Phone.press('9');
		Phone.press(Phone.LEFT);
		// key 5 types j, then k: it does not end the name
		Phone.press('5');
		Phone.press('5');
		Phone.press(Phone.FIRE);
		// day 30 of February becomes 28 once the year 2001 is in
		Phone.type("02302001");
		Phone.press(Phone.FIRE);
		Phone.until(6);
		assertEquals("bk", GameCanvas.getSaveName(7));
		assertEquals(2001, GameCanvas.getSaveShort(14));
		assertEquals(2, GameCanvas.saveData[16]);
		assertEquals(28, GameCanvas.saveData[17]);
		assertTrue(GameCanvas.getGreeting().endsWith("bk"));
		assertTrue(GameCanvas.dateText.length() > 5);
	}
}
