/*
 * Picks training, finds the second game locked, plays the one above at difficulty 2, then checks
 * the mode, the 90 s timer, the starting level and the totals saved once it ends.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TrainingTest {

	@Test
	public void aChosenGameAtAChosenDifficultyThenBackToTheChoice()
	{
		Phone.toMenu();
		Phone.pick(1);
		Phone.until(10);
		// game 1 of the first category is locked
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(10, Phone.state());
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.until(11);
		Phone.pick(2);
		Phone.until(15);
		assertEquals(1, GameCanvas.gameMode);
		assertEquals(2, GameCanvas.difficulty);
		assertEquals(90, GameCanvas.timerSeconds);
		assertEquals(66, GameCanvas.level);
		Phone.endGame();
		Phone.until(10);
		assertEquals(1, GameCanvas.getSaveInt(666));
		assertEquals(90, GameCanvas.getSaveInt(648));
		assertEquals(0, GameCanvas.saveData[665]);
	}
}
