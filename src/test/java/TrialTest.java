/*
 * Uses up the launch counter, restarts at state 67 and checks that the game lands in the expired
 * state 44, which twenty fire presses do not leave.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class TrialTest {

	@Test
	public void afterMaxLaunchesOnlyBuyAndExitRemain() throws Exception
	{
		Phone.start();
		Phone.until(65);
		// three launches are counted now: the next start finds none left
		GameCanvas.incrementCounter(GameCanvas.playCounterSlot);
		GameCanvas.incrementCounter(GameCanvas.playCounterSlot);
		assertEquals(0, GameCanvas.readCounter(GameCanvas.playCounterSlot));
		// launchCount is read again from counter 0 before the state stack is cleared and state 67
		// is pushed as its only entry.
		GameCanvas.launchCount = GameCanvas.readCounter(0);
		GameCanvas.clearStates();
		GameCanvas.pushState(67, true);
		GameCanvas.popState();
		Phone.until(44);
		assertTrue(GameCanvas.expired);
		for (int i = 0; i < 20; i++) Phone.press(Phone.FIRE);
		assertEquals(44, Phone.state());
		RecordStore.openRecordStore("", false).closeRecordStore();
	}
}
