import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

// State 23, word memory: words show for a while, then pick the word that was shown (mode 1) or the
// one that was not (mode 0), with up/down and fire or by touch.
public class Game23Test {

	// Waits for the answer list (the words show for timeLimit ms each round), then finds the right
	// button from the words shown.
	static int rightButton() throws Exception
	{
		Phone.waitSub(9);
		long start = System.currentTimeMillis();
		for (int i = 0; i < 3000 && !((Boolean) Phone.get("answerPhase") && (Integer) Phone.get("transitionTimer") == 0); i++) Phone.frames(1);
		assertTrue(System.currentTimeMillis() - start > (Integer) Phone.get("timeLimit") - 300);
		boolean shownOne = (Boolean) Phone.get("answerIsShownWord");
		String[] buttons = (String[]) Phone.get("choiceWords");
		int right = -1;
		for (int i = 0; i < buttons.length; i++)
			if (Arrays.asList((String[]) Phone.get("shownWords")).contains(buttons[i]) == shownOne)
			{
				assertEquals(-1, right);
				right = i;
			}
		return right;
	}

	@Test(timeout = 120000)
	public void picksRightAndWrongThenTimeUp() throws Exception
	{
		Phone.toTitle();
		Phone.playGame(23, 0);
		assertEquals(0, GameCanvas.subState);
		while (GameCanvas.subState == 0) Phone.press(Phone.FIRE);
		assertEquals(2, GameCanvas.subState);
		int right = rightButton();
		while (GameCanvas.choice != right) Phone.press(GameCanvas.choice < right ? Phone.DOWN : Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitSub(7);
		assertEquals(1, GameCanvas.correctCount);
		assertEquals(1, GameCanvas.level);
		assertTrue(GameCanvas.points > 0);

		int wrong = (rightButton() + 1) % ((String[]) Phone.get("choiceWords")).length;
		Object words = Phone.get("shownWords");
		Phone.pauseAndResume(23);
		assertEquals(9, GameCanvas.subState);
		assertSame(words, Phone.get("shownWords"));
		for (int i = 0; i < 3 && GameCanvas.subState == 9; i++)
		{
			GloftMBRC.gameScreen.pointerPressed(120, 135 + 71 * wrong);
			GloftMBRC.gameScreen.pointerReleased(120, 135 + 71 * wrong);
			Phone.frames(3);
		}
		Phone.waitSub(8);
		assertEquals(1, GameCanvas.wrongCount);
		assertEquals(0, GameCanvas.level);

		Phone.waitSub(9);
		Phone.timeUp();
		assertEquals(2, GameCanvas.getSaveInt(652));
		assertNull(Phone.get("shownWords"));

		Phone.playGame(23, 0);
		assertEquals(0, GameCanvas.subState);
		assertEquals(0, GameCanvas.correctCount + GameCanvas.wrongCount);
	}
}
