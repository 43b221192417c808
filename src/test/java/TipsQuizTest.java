import static org.junit.Assert.*;

import org.junit.Test;

public class TipsQuizTest {

	@Test
	public void askAnswerVerdictThenTheNextStatement()
	{
		Phone.toMenu();
		// a daily test quit from the pause menu leaves the quiz a quiz
		Phone.pick(0);
		while (Phone.state() < 15 || Phone.state() > 29) Phone.frames(1);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(40);
		Phone.press(Phone.DOWN);
		Phone.choose();
		Phone.until(6);
		int before = GameCanvas.saveData[647];
		Phone.pick(4);
		Phone.until(7);
		assertEquals(before + 1, GameCanvas.saveData[647]);
		// the statement is painted with its true/false buttons and soft keys, not a game's instructions
		assertEquals(-3, GameCanvas.leftSoftKey);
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
