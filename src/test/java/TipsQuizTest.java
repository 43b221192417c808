import static org.junit.Assert.*;

import org.junit.Test;

public class TipsQuizTest {

	@Test
	public void askAnswerVerdictThenTheNextStatement()
	{
		Phone.toMenu();
		int before = GameCanvas.saveData[647];
		Phone.pick(4);
		Phone.until(7);
		assertEquals(before + 1, GameCanvas.saveData[647]);
		assertEquals(0, GameCanvas.tipStep);
		Phone.press(Phone.FIRE);
		assertEquals(1, GameCanvas.tipStep);
		Phone.press(Phone.FIRE);
		assertEquals(2, GameCanvas.tipStep);
		Phone.press(Phone.FIRE);
		assertEquals(3, GameCanvas.tipStep);
		Phone.press(Phone.FIRE);
		Phone.until(6);
		Phone.pick(4);
		Phone.until(7);
		assertEquals(before + 2, GameCanvas.saveData[647]);
	}
}
