/*
 * Drives a challenge run from the menu through five games and adds up each game's level. It then
 * checks that the result screen stores that sum and that leaving it ends challenge mode.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ChallengeTest {

	@Test
	public void fiveGamesAtThePlayersLevelThenTheSums()
	{
		Phone.toMenu();
		GameCanvas.saveData[579] = 40;
		Phone.pick(2);
		Phone.until(1000);
		Phone.pick(1);
		Phone.pick(1);
		assertEquals(2, GameCanvas.challengeType);
		assertEquals(1, GameScreens.profileIndex);
		int levels = 0;
		for (int category = 0; category < 5; category++)
		{
			while (Phone.state() < 15 || Phone.state() > 29) Phone.frames(1);
			assertTrue(GameCanvas.challengeMode);
			Phone.frames(2);
			levels += GameCanvas.level;
			Phone.endGame();
		}
		Phone.until(44);
		// Integer division, so any sum from 200 to 204 gives 40, the value seeded into slot 579.
		assertEquals(40, levels / 5);
		assertEquals(levels, GameCanvas.getSaveShort(572));
		assertEquals(0, GameCanvas.getSaveShort(566));
		Phone.press(Phone.FIRE);
		Phone.until(6);
		assertFalse(GameCanvas.challengeMode);
	}
}
