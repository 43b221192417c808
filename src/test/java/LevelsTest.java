import static org.junit.Assert.*;

import org.junit.Test;

public class LevelsTest {

	// Every minigame builds and paints its rounds from levels.dat at level 0 and at 99, the highest
	// level the test, training and challenge reach (challenge mode starts a game at the player's level).
	@Test
	public void everyGameBuildsItsRoundsAtTheLowestAndHighestLevel()
	{
		Phone.toTitle();
		for (int state = 15; state <= 29; state++)
			for (int level = 0; level <= 99; level += 99)
			{
				GameCanvas.challengeMode = true;
				GameCanvas.saveData[578] = (byte) level;
				Phone.playGame(state, 0);
				assertEquals(level, GameCanvas.level);
				Phone.press(Phone.FIRE);
				Phone.frames(130);
				assertEquals("state " + state + " level " + level, state, Phone.state());
				assertTrue(GameCanvas.subState != 0);
				Phone.endGame();
				Phone.until(5);
			}
	}
}
