/*
 * Pauses minigame 15 once its countdown is past, resumes it, then pauses it again through hide and
 * show notifications and quits, expecting an empty state queue.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {

	@Test
	public void resumeReturnsToTheSameRoundQuitEmptiesTheQueue()
	{
		Phone.toTitle();
		Phone.playGame(15, 0);
		Phone.press(Phone.FIRE);
		while (GameCanvas.subState < 3) Phone.frames(1);
		int subState = GameCanvas.subState;
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(40);
		// The pause menu opens on item 1, which resumes the game.
		assertEquals(1, GameCanvas.menuSelection);
		Phone.choose();
		Phone.until(15);
		assertTrue(GameCanvas.subState >= subState);
		GloftMBRC.gameScreen.hideNotify();
		GloftMBRC.gameScreen.showNotify();
		Phone.until(40);
		Phone.press(Phone.DOWN);
		Phone.choose();
		Phone.until(6);
		assertEquals(-1, GameCanvas.getNextState());
	}
}
