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
		Phone.press('3');
		Phone.frames(55);
		Phone.press(Phone.FIRE);
		// day 30 of February becomes 28 once the year 2001 is in
		Phone.type("02302001");
		Phone.press(Phone.FIRE);
		Phone.until(6);
		assertEquals("bd", GameCanvas.getSaveName(7));
		assertEquals(2001, GameCanvas.getSaveShort(14));
		assertEquals(2, GameCanvas.saveData[16]);
		assertEquals(28, GameCanvas.saveData[17]);
		assertTrue(GameCanvas.getGreeting().endsWith("bd"));
		assertTrue(GameCanvas.dateText.length() > 5);
	}
}
