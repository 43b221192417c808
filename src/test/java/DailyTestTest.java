/*
 * Plays the daily test from start to end: five games, one per category in order, each in mode 0
 * with a 60-second timer. It then checks the stored result, the days text and the graph screens.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DailyTestTest {

	@Test
	public void fiveGamesOneACategoryThenTheResultIsStored()
	{
		Phone.toMenu();
		int mask = GameCanvas.getSaveInt(541);
		Phone.pick(0);
		for (int category = 0; category < 5; category++)
		{
			while (Phone.state() < 15 || Phone.state() > 29) Phone.frames(1);
			assertEquals(category, GameScreens.categoryOf(Phone.state()));
			assertEquals(0, GameCanvas.gameMode);
			assertEquals(60, GameCanvas.timerSeconds);
			Phone.endGame();
		}
		Phone.until(8);
		assertEquals(1, GameCanvas.saveData[535]);
		assertEquals(1, GameCanvas.saveData[641]);
		// Exactly one more bit of slot 541 is set than before the run, so the run must set a bit
		// that was clear at the start.
		assertEquals(Integer.bitCount(mask) + 1, Integer.bitCount(GameCanvas.getSaveInt(541)));
		for (int c = 0; c < 5; c++) assertEquals(GameCanvas.saveData[481 + c], GameCanvas.saveData[487 + c]);
		Phone.press(Phone.FIRE);
		Phone.until(6);
		GameCanvas.loadStats();
		assertEquals("0 " + GameCanvas.strings[549], GameCanvas.daysText);
		// the graphs of the stored day: brain level, each category, grades
		Phone.pick(3);
		Phone.press(Phone.DOWN);
		Phone.choose();
		Phone.until(14);
		Phone.press(Phone.FIRE);
		Phone.until(140);
		// Five fires step through the five category graphs before state 141.
		for (int c = 0; c < 5; c++) Phone.press(Phone.FIRE);
		Phone.until(141);
		Phone.press(Phone.FIRE);
		Phone.until(6);
	}
}
