import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts GloftMBRC in MicroEmulator, headless and in this JVM, with a memory record store, and drives it:
 * key presses and waits counted in painted frames. Each test class runs in a JVM of its own.
 */
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static void start()
	{
		Thread thread = new Thread(new Runnable() {
			public void run()
			{
				Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "432", "GloftMBRC", "--propertiesjad", "GloftMBRC.jad" });
			}
		});
		thread.setDaemon(true);
		thread.start();
		long end = System.currentTimeMillis() + 20000;
		while (GloftMBRC.gameScreen == null || GameCanvas.frameCount < 1)
		{
			if (System.currentTimeMillis() > end) throw new AssertionError("the game did not start");
			sleep(20);
		}
	}

	static int state()
	{
		return GameCanvas.stateStack[GameCanvas.stateHead];
	}

	static void frames(int count)
	{
		int target = GameCanvas.frameCount + count;
		long end = System.currentTimeMillis() + 20000 + count * 100L;
		while (GameCanvas.frameCount < target)
		{
			if (System.currentTimeMillis() > end) throw new AssertionError("the game stopped painting in state " + state());
			sleep(5);
		}
	}

	// Waits until the current state is `state` (loading states 1 and 0 pass on their own).
	static void until(int state)
	{
		long end = System.currentTimeMillis() + 30000;
		while (state() != state)
		{
			if (System.currentTimeMillis() > end) throw new AssertionError("state " + state() + " instead of " + state);
			frames(1);
		}
		frames(2);
	}

	static void press(int keyCode)
	{
		GloftMBRC.gameScreen.keyPressed(keyCode);
		frames(1);
		GloftMBRC.gameScreen.keyReleased(keyCode);
		frames(1);
	}

	// Types the keys of `text` (digits, * and #).
	static void type(String text)
	{
		for (int i = 0; i < text.length(); i++) press(text.charAt(i));
	}

	// Presses fire and waits out the menu's confirming blink.
	static void choose()
	{
		press(FIRE);
		frames(10);
	}

	// From the title screen, queues minigame `state` as training does (90 s timer), then the title again.
	static void playGame(int state, int difficulty)
	{
		until(5);
		GameCanvas.gameMode = 1;
		GameCanvas.difficulty = difficulty;
		GameCanvas.startTimer(1, 90);
		GameCanvas.pushState(state, true);
		GameCanvas.pushState(5, false);
		GameCanvas.popState();
		until(state);
	}

	// Starts the game and answers the sound question (sound off).
	static void toTitle()
	{
		start();
		until(65);
		press(DOWN);
		choose();
		until(5);
	}

	// From the title: enters a player (name "ab", born 05 17 1990) and reaches the main menu.
	static void toMenu()
	{
		toTitle();
		choose();
		until(55);
		press('2');
		frames(55);
		press('2');
		press('2');
		press(FIRE);
		type("05171990");
		press(FIRE);
		until(6);
		press(FIRE);
	}

	// Picks item `index` of the current menu (from item 0) and waits for the confirming blink.
	static void pick(int index)
	{
		for (int i = 0; GameCanvas.menuSelection != index; i++)
		{
			if (i > 20) throw new AssertionError("menu item " + index + " not reached in state " + state());
			press(DOWN);
		}
		choose();
	}

	// Plays the current minigame to its end: fire past the instructions, then the timer is run out.
	static void endGame()
	{
		int game = state();
		long end = System.currentTimeMillis() + 60000;
		while (state() == game)
		{
			if (System.currentTimeMillis() > end) throw new AssertionError("game " + game + " did not end");
			if (GameCanvas.subState == 0) press(FIRE);
			else GameCanvas.timerElapsed = GameCanvas.timerSeconds * 1000 + 1;
			frames(3);
		}
	}

	// A field of LevelScreen (a minigame's own state), for the tests to read or set.
	static Field field(String name) throws Exception
	{
		Field f = LevelScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String name) throws Exception
	{
		return field(name).get(null);
	}

	static int number(String name) throws Exception
	{
		return ((Integer) get(name)).intValue();
	}

	// Waits until the minigame is in sub-state `sub`.
	static void waitSub(int sub)
	{
		for (int i = 0; GameCanvas.subState != sub; i++)
		{
			if (i > 3000) throw new AssertionError("sub-state " + GameCanvas.subState + " instead of " + sub);
			frames(1);
		}
	}

	// From the title: queues minigame `state` as training does, then fires past its instructions
	// (sub-state 0) into its countdown (sub-state `countdown`).
	static void enterGame(int state, int countdown)
	{
		playGame(state, 0);
		if (GameCanvas.subState != 0) throw new AssertionError("no instructions first");
		for (int i = 0; i < 30 && GameCanvas.subState == 0; i++) press(FIRE);
		if (GameCanvas.subState != countdown) throw new AssertionError("sub-state " + GameCanvas.subState + " instead of the countdown");
	}

	// Opens the pause menu over the minigame with the left soft key and resumes it.
	static void pauseAndResume(int state)
	{
		press(LEFT_SOFT);
		until(40);
		choose();
		until(state);
	}

	// Runs the minigame's timer out: the time-up notice (sub-state 1) stays about 1.5 s, then the game
	// ends and the title (queued after it by playGame) follows.
	static void timeUp()
	{
		GameCanvas.timerElapsed = GameCanvas.timerSeconds * 1000 - 100;
		waitSub(1);
		long shown = System.currentTimeMillis();
		until(5);
		if (System.currentTimeMillis() - shown < 1000) throw new AssertionError("the time-up notice did not stay");
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e) {}
	}
}
