/*
 * Runs the game's screens as a state machine. Each handleStateN reads key bits from
 * GameCanvas.keys and moves on by pushing a target state and popping at once. States 1 and 0
 * prepare and load resources before the screen that follows. The daily test and the challenge
 * share the static step counter and queueNext: after each minigame their driver state is entered
 * again, and after the fifth game the result state follows. Lasting progress lives in
 * GameCanvas.saveData at fixed offsets: six-byte history rows from 481 (five category levels, then
 * a grade), the row count at 535 and the 15-bit unlock mask at 541.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The front end: loading, start, menus, the daily test, training, challenge, results, statistics, graphs,
 * tips quiz, options, help, about, pause, exit and the trial screen. Each handleStateN takes the messages
 * 0 enter, 1 update, 2 paint, 3 leave and 6 resume from GameCanvas.dispatchMessage.
 */
public final class GameScreens {

	public static boolean plainTheme = false;
	/**
	 * Set on entering the tips quiz (state 7) and cleared when it receives the leave message 3.
	 */
	public static boolean inTipsQuiz = false;
	public static boolean demoMode = false;
	public static boolean quickExit = false;
	/**
	 * The challenge player, 0 to 2, picked in state 1000; state 44 shows it and reads that
	 * player's byte at saveData[578 + profileIndex].
	 */
	public static int profileIndex = 0;
	public static int[] daysInMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
	// 0 training category, 1 training game, 2 training difficulty, 3 touched item
	public static int[] options = new int[4];
	public static int themeIndex;
	/**
	 * Appended after strings[44] on the about screen.
	 */
	public static String version = "";
	// JAD attribute names; GameCanvas.run() replaces them with their values.
	public static String APP_URL_FULL = "APP_URL_FULL";
	public static String APP_URL_EMO = "APP_URL_EMO";

	/**
	 * Two key bits; fired() is true when either of them is down.
	 */
	private static final int FIRE = 0x40020;
	private static final int LEFT_SOFT = 0x2000;
	private static final int RIGHT_SOFT = 0x1000;
	// resource ids of the level sprites each state loads (minigames 15..29 first)
	private static final int[][] levelIds = { { 29, 30 }, { 25 }, { 50, 19, 23 }, { 37, 38, 39 }, { 41 }, { 49, 45, 46 },
		{ 35, 36 }, { 31, 32, 33 }, { 40 }, { 26, 27, 28 }, { 47, 48 }, { 34 }, { 43 }, { 49 }, { 45, 46 } };
	private static final int PARAMS_ID = 21;

	/**
	 * Milliseconds on the logo screen, summed from frameDelta on each update.
	 */
	private static long timer;
	/**
	 * Games already queued in the running test or challenge, 0 to 5; states 6 and 40 reset it so
	 * the next test starts at the first category.
	 */
	private static int step;
	/**
	 * Brain level of the newest history row when a daily test begins, compared with the new level
	 * in state 8.
	 */
	private static int brainBefore;
	/**
	 * String index of the remark chosen on entering state 8.
	 */
	private static int comment;

	/**
	 * Minigame states come in threes per category, so state 22 gives (22 - 15) / 3 = 2.
	 */
	public static int categoryOf(int state)
	{
		return (state - 15) / 3;
	}

	private static boolean fired()
	{
		return (GameCanvas.keys & FIRE) != 0;
	}

	// The right soft key leads back to the main menu.
	private static boolean backed()
	{
		if ((GameCanvas.keys & RIGHT_SOFT) == 0) return false;
		go(6, false);
		// Returning true lets the caller stop its update once the menu has been queued.
		return true;
	}

	private static void go(int state, boolean load)
	{
		// The load flag is passed through to pushState, and the pop that follows makes the pushed
		// state the current one.
		GameCanvas.pushState(state, load);
		GameCanvas.popState();
	}

	// One menu: title, then count buttons with the texts strings[first..].
	private static void paintMenu(String title, int first, int count, int top)
	{
		String[] items = new String[count];
		// Takes consecutive strings: first 16 and count 2 give strings[16] and strings[17].
		for (int i = 0; i < count; i++) items[i] = GameCanvas.strings[first + i];
		paintItems(title, items, top);
	}

	private static void paintText(String text, int y)
	{
		GameCanvas.commonSprites[0].setPalette(6);
		// Page -1 draws every wrapped line, so the 300 height does not limit the text; lines are
		// at most 216 px wide and centred on x = 120.
		GameCanvas.commonSprites[0].drawWrapped(GameCanvas.gfx, text, 120, y, 216, 300, -1, true, Graphics.HCENTER | Graphics.TOP);
	}

	// The brain level: the mean of the five category levels in history row `row`.
	private static int brainLevel(int row)
	{
		int sum = 0;
		// Row 0, at offset 481, holds the current category levels. The sum is truncated by integer
		// division, so 50, 60, 70, 80 and 91 give 351 / 5 = 70.
		for (int c = 0; c < 5; c++) sum += GameCanvas.saveData[481 + row * 6 + c];
		return sum / 5;
	}

	// State 1: prepares the load of the next queued state.
	static void handleState1(int message)
	{
		if (message == 0)
		{
			// Read before unloading, so the sprite lists below can be chosen for the state that
			// comes next.
			int next = GameCanvas.getNextState();
			GameCanvas.unloadLevel();
			// Common and menu sprite ids are set only while those sprites are absent, so they are
			// loaded once. The ids sit in every second slot, with a 0 after each.
			if (GameCanvas.commonSprites == null)
			{
				GameCanvas.commonSpriteIds = new int[] { 1, 0, 2, 0, 3, 0, 10, 0, 4, 0, 8, 0, 5, 0, 6, 0, 7, 0, 9, 0, 11, 0, 14, 0, 12, 0, 13, 0, 15, 0, 16, 0 };
				GameCanvas.commonSpriteCount = 16;
			}
			if (GameCanvas.menuSprites == null)
			{
				GameCanvas.menuSpriteIds = new int[] { 20, 0, 22, 0 };
				GameCanvas.menuSpriteCount = 2;
			}
			int[] ids = null;
			// Each minigame takes its row of levelIds. For example, state 22 uses row 7, and its
			// gameIndex becomes 7 % 3 = 1. The logo (67) and the graphs (14) have their own lists,
			// and any other state gets no level sprites.
			if (next >= 15 && next <= 29)
			{
				ids = levelIds[next - 15];
				GameCanvas.gameIndex = (next - 15) % 3;
			}
			else if (next == 67) ids = new int[] { 0 };
			else if (next == 14) ids = new int[] { 45, 46 };
			if (ids != null)
			{
				GameCanvas.levelSpriteIds = new int[ids.length << 1];
				// The level ids use the same pair layout as the common ids: only even slots are
				// written, and each odd slot keeps its 0.
				for (int i = 0; i < ids.length; i++) GameCanvas.levelSpriteIds[i << 1] = ids[i];
				GameCanvas.levelSpriteCount = ids.length;
			}
			// Every load queues the same two data ids and the twenty extra ids 51 to 70.
			GameCanvas.dataIds = new int[] { 42, PARAMS_ID };
			GameCanvas.dataCount = 2;
			GameCanvas.extraDataIds = new int[20];
			for (int i = 0; i < 20; i++) GameCanvas.extraDataIds[i] = 51 + i;
			GameCanvas.extraDataCount = 20;
		}
		else if (message == 1) GameCanvas.popState();
		else if (message == 2) GameCanvas.paintLoading(GameCanvas.gfx);
	}

	// State 0: loads one resource a frame with the progress shown.
	static void handleState0(int message)
	{
		// loadNextResource is called once per update, and the state is left as soon as it returns
		// true.
		if (message == 1 && GameCanvas.loadNextResource()) GameCanvas.popState();
		else if (message == 2) GameCanvas.paintLoading(GameCanvas.gfx);
	}

	// State 67: counts the launch and shows the maker's logo; with no launch left the trial is over.
	static void handleState67(int message)
	{
		if (message == 0)
		{
			timer = 0;
			GameCanvas.backgroundTop = 0x3a5f9a;
			GameCanvas.backgroundBottom = 0x0d1a33;
			// With no launch left, the player goes straight to the result screen, which offers
			// only buy or quit; the play counter is not incremented.
			if (GameCanvas.launchCount <= 0)
			{
				GameCanvas.expired = true;
				go(44, false);
				return;
			}
			GameCanvas.incrementCounter(GameCanvas.playCounterSlot);
			GameCanvas.setSoftKeys(-5, -5);
		}
		else if (message == 1)
		{
			timer += GameCanvas.frameDelta;
			// After 2000 ms, or at any key, the game moves on to the sound question.
			if (!GameCanvas.expired && (timer >= 2000 || GameCanvas.keys != 0)) go(65, false);
		}
		else if (message == 2)
		{
			Graphics g = GameCanvas.gfx;
			g.setColor(0xffffff);
			g.fillRect(0, 0, 240, 432);
			// The logo is frame 0 of the level sprite that state 1 queued for state 67, drawn at
			// the centre of the 240×432 area.
			GameCanvas.levelSprites[0].paintFrame(g, 0, 120, 216, 0, 0, 0);
		}
	}

	// State 65: sound on or off.
	static void handleState65(int message)
	{
		if (message == 0)
		{
			GameCanvas.initMenu(0, 2, 0, 3);
			GameCanvas.setSoftKeys(-5, -1);
		}
		else if (message == 1)
		{
			GameCanvas.checkSoftKeys();
			if (GameCanvas.updateMenu())
			{
				// The first item turns sound on and the second turns it off.
				GameCanvas.soundOn = GameCanvas.menuSelection == 0;
				go(5, false);
			}
		}
		else if (message == 2) paintMenu(GameCanvas.strings[15], 16, 2, 180);
	}

	// State 5: the title screen.
	static void handleState5(int message)
	{
		if (message == 0) GameCanvas.setSoftKeys(-5, -5);
		else if (message == 1)
		{
			// An empty name in save slot 7 sends a new player to name entry; otherwise the main
			// menu opens.
			if (fired()) go(GameCanvas.getSaveName(7).length() == 0 ? 55 : 6, false);
		}
		else if (message == 2)
		{
			GameCanvas.paintHeader(GameCanvas.gfx, GameCanvas.strings[18]);
			GameCanvas.drawPanel(0, 150, 250);
			GameCanvas.commonSprites[3].setPalette(4);
			GameCanvas.commonSprites[3].drawString(GameCanvas.gfx, GameCanvas.strings[18], 120, 200, Graphics.HCENTER | Graphics.VCENTER);
			GameCanvas.drawBlinkingPrompt(GameCanvas.commonSprites[0], 120, 360, Graphics.HCENTER | Graphics.TOP);
		}
	}

	// State 55: a new player types a name (multi-tap) and then a birth date.
	static void handleState55(int message)
	{
		// Taken before message 0 replaces the array. d[1] is the date cursor (0..8), d[2] is 0
		// while typing the name and 1 for the date, and d[3..10] hold the eight digits MM DD YYYY.
		int[] d = GameCanvas.inputDigits;
		if (message == 0)
		{
			GameCanvas.inputDigits = new int[11];
			GameCanvas.nameText = "";
			GameCanvas.resetNameEntry();
			GameCanvas.setDigitEntry(0);
			GameCanvas.setSoftKeys(-5, -1);
		}
		else if (message == 1)
		{
			if (d[2] == 0)
			{
				GameCanvas.updateNameEntry();
				// key 5 types j, k, l here: the name is taken by the fire key or the left soft key
				if ((GameCanvas.keys & (0x40000 | LEFT_SOFT)) != 0 && GameCanvas.nameDraft.length() > 0)
				{
					GameCanvas.setSaveName(7, GameCanvas.nameDraft);
					d[2] = 1;
				}
				return;
			}
			GameCanvas.setDigitEntry(0);
			int digit = GameCanvas.readDigit(0);
			// A digit counts only while fewer than eight have been entered; more are ignored.
			if (digit >= 0 && d[1] < 8)
			{
				d[3 + d[1]] = digit;
				// a field is checked once its last digit is in: month, day, year
				if (d[1] == 1 || d[1] == 3 || d[1] == 7) GameCanvas.validateDate(d[1] == 1 ? 0 : d[1] == 3 ? 2 : 4);
				d[1]++;
			}
			else if ((GameCanvas.keys & 0x8000) != 0 && d[1] > 0) d[1]--;
			else if (fired() && d[1] == 8)
			{
				// The digits 1, 9, 8, 4 in d[7..10] store the year as 1984 in the short at 14. The
				// month goes to byte 16 and the day to byte 17, each between 0 and 99.
				GameCanvas.setSaveShort(14, d[7] * 1000 + d[8] * 100 + d[9] * 10 + d[10]);
				GameCanvas.saveData[16] = (byte) (d[3] * 10 + d[4]);
				GameCanvas.saveData[17] = (byte) (d[5] * 10 + d[6]);
				go(6, false);
			}
		}
		else if (message == 2)
		{
			Graphics g = GameCanvas.gfx;
			GameCanvas.paintHeader(g, GameCanvas.strings[41]);
			if (d[2] == 0)
			{
				paintText(GameCanvas.strings[42], 60);
				// The cursor shows for five of every ten blink counts.
				paintText(GameCanvas.nameDraft + (GameCanvas.blinkCounter % 10 < 5 ? "_" : ""), 100);
			}
			else
			{
				paintText(GameCanvas.strings[43], 60);
				StringBuffer date = new StringBuffer();
				for (int i = 0; i < 8; i++)
				{
					// Typed digits, then '_' at the cursor and '-' for the rest, with a space
					// after month and after day. Cursor 3 with 0, 5, 1 reads "05 1_ ----".
					date.append(i < d[1] ? (char) ('0' + d[3 + i]) : i == d[1] ? '_' : '-');
					if (i == 1 || i == 3) date.append(' ');
				}
				paintText(date.toString(), 100);
			}
			GameCanvas.drawKeypad(0, 250, 0, 0, 0);
			GameCanvas.paintSoftKeys();
		}
	}

	// State 6: the main menu; sub-state 14 greets the player first, 11 is the statistics sub-menu.
	static void handleState6(int message)
	{
		if (message == 0)
		{
			GameCanvas.updateDate();
			// Arriving from the title or from name entry shows the greeting first.
			GameCanvas.subState = GameCanvas.getPreviousState() == 5 || GameCanvas.getPreviousState() == 55 ? 14 : 1;
			GameCanvas.initMenu(0, 9, 0, 0x1ff);
			GameCanvas.setSoftKeys(-5, -1);
			// Clears every mode and the game count, so each activity started from here begins
			// afresh.
			GameCanvas.practiceMode = false;
			GameCanvas.challengeMode = false;
			GameCanvas.challengeType = 0;
			GameCanvas.gameMode = -1;
			step = 0;
		}
		else if (message == 1)
		{
			GameCanvas.checkSoftKeys();
			if (GameCanvas.subState == 14)
			{
				if (fired()) GameCanvas.subState = 1;
			}
			else if (GameCanvas.subState == 11)
			{
				if (GameCanvas.updateMenu())
				{
					int item = GameCanvas.menuSelection;
					GameCanvas.subState = 1;
					// The menu is rebuilt with item 3, statistics, selected again. Item 2 of the
					// sub-menu just returns here.
					GameCanvas.initMenu(0, 9, 3, 0x1ff);
					if (item == 0) go(13, false);
					else if (item == 1) go(14, true);
				}
			}
			else if (GameCanvas.updateMenu())
			{
				switch (GameCanvas.menuSelection)
				{
				case 0:
					go(2, false);
					break;
				case 1:
					go(10, false);
					break;
				case 2:
					go(1000, false);
					break;
				case 3:
					GameCanvas.subState = 11;
					GameCanvas.initMenu(0, 3, 0, 7);
					break;
				case 4:
					go(7, false);
					break;
				case 5:
					go(12, false);
					break;
				case 6:
					go(3, false);
					break;
				case 7:
					go(100, false);
					break;
				default:
					// The last item, exit, switches to the exit question; that state goes back to
					// this menu on "no".
					GameCanvas.switchState(41);
					break;
				}
			}
		}
		else if (message == 2)
		{
			if (GameCanvas.subState == 14)
			{
				GameCanvas.paintHeader(GameCanvas.gfx, GameCanvas.strings[18]);
				paintText(GameCanvas.getGreeting() + "|" + GameCanvas.dateText, 150);
				GameCanvas.drawBlinkingPrompt(GameCanvas.commonSprites[0], 120, 360, Graphics.HCENTER | Graphics.TOP);
			}
			else if (GameCanvas.subState == 11)
			{
				String[] items = { GameCanvas.strings[22], GameCanvas.strings[73], GameCanvas.strings[33] };
				paintItems(GameCanvas.strings[22], items, 140);
			}
			else paintMenu(GameCanvas.getGreeting(), 19, 9, 34);
		}
	}

	// A title, then one button per item; item i is touch area i.
	private static void paintItems(String title, String[] items, int top)
	{
		Graphics g = GameCanvas.gfx;
		GameCanvas.paintHeader(g, title);
		for (int i = 0; i < items.length; i++)
		{
			// Buttons are 44 px apart, with their text 20 px below each button's top.
			GameCanvas.drawButton(i, 120, top + i * 44, 0, i == GameCanvas.menuSelection);
			GameCanvas.commonSprites[0].setPalette(6);
			GameCanvas.commonSprites[0].drawString(g, items[i], 120, top + i * 44 + 20, Graphics.HCENTER | Graphics.VCENTER);
		}
		GameCanvas.paintSoftKeys();
	}

	// Queues the next game of a daily test or challenge (one unlocked game per category, 60 s each),
	// with this driver state after it; after the fifth game the result state follows.
	private static void queueNext(int driver, int result)
	{
		// The sixth call ends the run: step goes back to 0 and the result state is entered.
		if (step == 5)
		{
			step = 0;
			go(result, false);
			return;
		}
		// Bit category * 3 + game is set for each unlocked game.
		int mask = GameCanvas.getSaveInt(541);
		int game;
		// Tries random games of the current category until it finds an unlocked one, so it relies
		// on at least one of the three bits being set. With only bits 6 and 8 set, step 2 ends on
		// game 0 or 2.
		do game = GameCanvas.randomRange(0, 2); while ((mask >> step * 3 + game & 1) == 0);
		GameCanvas.startTimer(1, 60);
		GameCanvas.pushState(15 + step * 3 + game, true);
		GameCanvas.pushState(driver, false);
		// Advanced before the pop, so the driver's next entry queues the following category.
		step++;
		GameCanvas.popState();
	}

	// State 2: the daily test.
	static void handleState2(int message)
	{
		if (message == 0)
		{
			// Only the first entry of a test sets the mode and the starting level; entries after
			// each game just queue.
			if (step == 0)
			{
				GameCanvas.gameMode = 0;
				// With no history row yet, the level to compare against is 0.
				brainBefore = GameCanvas.saveData[535] > 0 ? brainLevel(GameCanvas.saveData[535]) : 0;
			}
			queueNext(2, 8);
		}
		else if (message == 2) GameCanvas.paintHeader(GameCanvas.gfx, GameCanvas.strings[19]);
	}

	// The grade of a test from the mean points of its five games, by registerAnswer's steps.
	private static int testGrade()
	{
		int total = 0;
		for (int c = 0; c < 5; c++) total += GameCanvas.categoryScores[c];
		total /= 5;
		// Scores of 900, 700, 800, 600 and 1000 average 800, which gives grade 1. Grade 0 is the
		// best and 5 the worst.
		return total >= 1000 ? 0 : total >= 800 ? 1 : total >= 600 ? 2 : total >= 400 ? 3 : total >= 200 ? 4 : 5;
	}

	// State 8: the daily test's result: it is stored as a day of the history and one more game is unlocked.
	static void handleState8(int message)
	{
		byte[] save = GameCanvas.saveData;
		if (message == 0)
		{
			int row = save[535];
			// Up to eight days are kept. When all eight are full, rows 2 to 8 (42 bytes from 481 +
			// 12) move down one row and row 8 is reused.
			if (row < 8) row++;
			else System.arraycopy(save, 481 + 12, save, 481 + 6, 6 * 7);
			// The five current levels in row 0 become the new day's values.
			System.arraycopy(save, 481, save, 481 + 6 * row, 5);
			save[481 + 6 * row + 5] = (byte) testGrade();
			save[535] = (byte) row;
			save[641] = 1;
			// Milliseconds become hours, then whole days, stored as an int at 774.
			GameCanvas.setSaveInt(774, (int) (System.currentTimeMillis() / 1000L / 60L / 60L) / 24);
			int mask = GameCanvas.getSaveInt(541);
			// Unlocks the lowest locked game. When all 15 are unlocked, the mask does not change.
			for (int bit = 0; bit < 15; bit++)
				if ((mask >> bit & 1) == 0)
				{
					GameCanvas.setSaveInt(541, mask | 1 << bit);
					break;
				}
			comment = GameCanvas.pickComment(brainBefore, brainLevel(row));
			GameCanvas.setSoftKeys(-5, -1);
		}
		else if (message == 1)
		{
			if (fired()) go(6, false);
		}
		else if (message == 2)
		{
			Graphics g = GameCanvas.gfx;
			int row = save[535];
			GameCanvas.paintHeader(g, "");
			GameCanvas.commonSprites[3].setPalette(4);
			GameCanvas.commonSprites[3].drawString(g, GameCanvas.strings[50], 120, 10, Graphics.HCENTER | Graphics.TOP);
			for (int c = 0; c < 5; c++)
				paintLine(GameCanvas.strings[58 + c], save[481 + 6 * row + c], 50 + c * 22);
			paintText(GameCanvas.strings[51], 170);
			GameCanvas.drawBrainMeter(0, 200, brainLevel(row), true);
			// The grade picks one of strings[104] to strings[109].
			paintText(GameCanvas.strings[52] + ": " + GameCanvas.strings[104 + save[481 + 6 * row + 5]], 250);
			paintText(GameCanvas.strings[comment], 280);
			GameCanvas.paintSoftKeys();
		}
	}

	// A label on the left and a value on the right.
	private static void paintLine(String label, int value, int y)
	{
		GameCanvas.commonSprites[0].setPalette(6);
		GameCanvas.commonSprites[0].drawString(GameCanvas.gfx, label, 12, y, Graphics.LEFT | Graphics.TOP);
		// The number is right-aligned at x = 228, opposite the label at x = 12.
		GameCanvas.commonSprites[0].drawNumber(GameCanvas.gfx, value, 228, y, Graphics.RIGHT | Graphics.TOP);
	}

	// State 10: training: the 15 games, locked ones with a padlock.
	static void handleState10(int message)
	{
		if (message == 0)
		{
			GameCanvas.touchEnabled = true;
			GameCanvas.setSoftKeys(-2, -1);
			GameCanvas.practiceMode = false;
		}
		else if (message == 1)
		{
			int mask = GameCanvas.getSaveInt(541);
			// (i + 14) % 15 steps back with wrap-around, so 0 becomes 14; the next branch steps
			// forward.
			if ((GameCanvas.keys & 0x4004) != 0) options[3] = (options[3] + 14) % 15;
			else if ((GameCanvas.keys & 0x20100) != 0) options[3] = (options[3] + 1) % 15;
			else if (backed()) return;
			else if ((GameCanvas.keys & (FIRE | LEFT_SOFT)) != 0 && (mask >> options[3] & 1) != 0)
			{
				options[0] = options[3] / 3;
				// Index 7 means category 2, game 1.
				options[1] = options[3] % 3;
				go(11, false);
			}
		}
		else if (message == 2)
		{
			Graphics g = GameCanvas.gfx;
			int mask = GameCanvas.getSaveInt(541);
			GameCanvas.paintHeader(g, GameCanvas.strings[48]);
			for (int i = 0; i < 15; i++)
			{
				// Fifteen rows 24 px apart, from y = 30.
				int y = 30 + i * 24;
				if (i == options[3])
				{
					g.setColor(GameCanvas.accentColors[i / 3]);
					g.fillRect(4, y, 232, 22);
				}
				GameCanvas.setTouchArea(i, 4, y, 232, 22, 1);
				if ((mask >> i & 1) == 0) GameCanvas.drawLock(g, 0, y + 11, 0);
				GameCanvas.commonSprites[0].setPalette(6);
				GameCanvas.commonSprites[0].drawString(g, GameCanvas.strings[i], 30, y + 3, Graphics.LEFT | Graphics.TOP);
			}
			GameCanvas.paintSoftKeys();
		}
	}

	// State 11: training: the difficulty, or practice; the game follows, then the choice again.
	static void handleState11(int message)
	{
		if (message == 0)
		{
			// Opens on the difficulty chosen last time.
			GameCanvas.initMenu(0, 4, options[2], 15);
			GameCanvas.setSoftKeys(-2, -1);
		}
		else if (message == 1)
		{
			if (backed()) return;
			GameCanvas.checkSoftKeys();
			if (GameCanvas.updateMenu())
			{
				options[2] = GameCanvas.menuSelection;
				// The fourth item is practice rather than a difficulty.
				if (options[2] == 3)
				{
					go(101, false);
					return;
				}
				GameCanvas.gameMode = 1;
				GameCanvas.difficulty = options[2];
				GameCanvas.startTimer(1, 90);
				// Queues the game, loaded, followed by the training list (state 10) with load on,
				// then pops as go does.
				GameCanvas.pushState(15 + options[0] * 3 + options[1], true);
				GameCanvas.pushState(10, true);
				GameCanvas.popState();
			}
		}
		else if (message == 2)
		{
			String[] items = { GameCanvas.strings[45], GameCanvas.strings[46], GameCanvas.strings[47], GameCanvas.strings[77] };
			paintItems(GameCanvas.strings[options[0] * 3 + options[1]], items, 100);
		}
	}

	// State 101: practice of the chosen game: three tries with no timer, then back to the choice.
	static void handleState101(int message)
	{
		if (message == 1 && fired())
		{
			GameCanvas.practiceMode = true;
			GameCanvas.gameMode = 1;
			// Practice always uses difficulty 0 and a zero timer.
			GameCanvas.difficulty = 0;
			GameCanvas.startTimer(0, 0);
			GameCanvas.pushState(15 + options[0] * 3 + options[1], true);
			GameCanvas.pushState(10, true);
			GameCanvas.popState();
		}
		else if (message == 2)
		{
			GameCanvas.paintHeader(GameCanvas.gfx, GameCanvas.strings[77]);
			paintText(GameCanvas.strings[options[0] * 3 + options[1]] + "|" + GameCanvas.strings[78], 120);
			GameCanvas.drawBlinkingPrompt(GameCanvas.commonSprites[0], 120, 360, Graphics.HCENTER | Graphics.TOP);
		}
	}

	// State 1000: the challenge: its kind and the player, then one game per category at the player's level.
	static void handleState1000(int message)
	{
		if (message == 0)
		{
			// Re-entered after each game: queue the next one or, after five, the result (44).
			// Updates and paints below apply only while no game has run.
			if (step > 0)
			{
				queueNext(1000, 44);
				return;
			}
			GameCanvas.subState = 0;
			GameCanvas.initMenu(0, 2, 0, 3);
			GameCanvas.setSoftKeys(-2, -1);
		}
		else if (message == 1 && step == 0)
		{
			if (backed()) return;
			GameCanvas.checkSoftKeys();
			if (!GameCanvas.updateMenu()) return;
			if (GameCanvas.subState == 0)
			{
				// The first menu gives type 1 or 2, then the player list follows.
				GameCanvas.challengeType = GameCanvas.menuSelection + 1;
				GameCanvas.subState = 1;
				GameCanvas.initMenu(0, 3, 0, 7);
				return;
			}
			profileIndex = GameCanvas.menuSelection;
			// Each type keeps six bytes of sums, a short and then an int. Type 1 starts at 566 and
			// type 2 at 572; both are cleared for the new run.
			int sums = GameCanvas.challengeType == 1 ? 566 : 572;
			GameCanvas.setSaveShort(sums, 0);
			GameCanvas.setSaveInt(sums + 2, 0);
			GameCanvas.challengeMode = true;
			GameCanvas.gameMode = 0;
			queueNext(1000, 44);
		}
		else if (message == 2 && step == 0)
		{
			if (GameCanvas.subState == 0) paintMenu(GameCanvas.strings[53], 54, 2, 140);
			else
			{
				String[] players = new String[3];
				// Labels are strings[56] followed by 1, 2 and 3.
				for (int i = 0; i < 3; i++) players[i] = GameCanvas.strings[56] + (i + 1);
				paintItems(GameCanvas.strings[53], players, 120);
			}
		}
	}

	// State 44: the challenge's result; when the trial is over, the buy link and exit only.
	static void handleState44(int message)
	{
		if (message == 0)
		{
			GameCanvas.initMenu(0, 2, 0, 3);
			GameCanvas.setSoftKeys(-5, -1);
		}
		else if (message == 1)
		{
			GameCanvas.checkSoftKeys();
			// After the trial is over, item 0 opens the full-version URL and item 1 clears bit 0
			// of runFlags, as the ad screen does.
			if (GameCanvas.expired)
			{
				if (GameCanvas.updateMenu())
				{
					if (GameCanvas.menuSelection == 0) GloftMBRC.openUrl(APP_URL_FULL);
					else GameCanvas.runFlags &= ~1;
				}
			}
			else if (fired()) go(6, false);
		}
		else if (message == 2)
		{
			if (GameCanvas.expired)
			{
				paintMenu(GameCanvas.strings[18], 39, 2, 250);
				paintText(GameCanvas.strings[38], 80);
				return;
			}
			int sums = GameCanvas.challengeType == 1 ? 566 : 572;
			GameCanvas.paintHeader(GameCanvas.gfx, GameCanvas.strings[57]);
			paintText(GameCanvas.strings[56] + (profileIndex + 1), 60);
			// The int at sums + 2 and the short at sums, the run's two totals.
			paintLine(GameCanvas.strings[63], GameCanvas.getSaveInt(sums + 2), 120);
			paintLine(GameCanvas.strings[64], GameCanvas.getSaveShort(sums), 150);
			paintLine(GameCanvas.strings[51], GameCanvas.saveData[578 + profileIndex], 180);
			GameCanvas.drawBlinkingPrompt(GameCanvas.commonSprites[0], 120, 360, Graphics.HCENTER | Graphics.TOP);
		}
	}

	// State 12: options: sound, vibration, tips.
	static void handleState12(int message)
	{
		if (message == 0)
		{
			GameCanvas.initMenu(0, 4, 0, 15);
			GameCanvas.setSoftKeys(-2, -1);
		}
		else if (message == 1)
		{
			if (backed()) return;
			GameCanvas.checkSoftKeys();
			if (GameCanvas.updateMenu())
			{
				switch (GameCanvas.menuSelection)
				{
				case 0:
					GameCanvas.soundOn = !GameCanvas.soundOn;
					// Turning sound off also stops what is playing.
					if (!GameCanvas.soundOn) GameCanvas.stopSound();
					break;
				case 1:
					GameCanvas.vibrationOn = !GameCanvas.vibrationOn;
					// Called after each toggle, on or off.
					GameCanvas.vibrate();
					break;
				case 2:
					// Byte 584 flips; value 1 shows strings[32], the label the other options show
					// when off.
					GameCanvas.saveData[584] ^= 1;
					break;
				default:
					go(6, false);
					break;
				}
			}
		}
		else if (message == 2)
		{
			String[] items = { GameCanvas.strings[28] + ": " + GameCanvas.strings[GameCanvas.soundOn ? 31 : 32],
				GameCanvas.strings[29] + ": " + GameCanvas.strings[GameCanvas.vibrationOn ? 31 : 32],
				GameCanvas.strings[30] + ": " + GameCanvas.strings[GameCanvas.saveData[584] == 1 ? 32 : 31], GameCanvas.strings[33] };
			paintItems(GameCanvas.strings[24], items, 100);
		}
	}

	// State 13: statistics.
	static void handleState13(int message)
	{
		if (message == 0)
		{
			GameCanvas.loadStats();
			GameCanvas.setSoftKeys(-5, -1);
		}
		else if (message == 1)
		{
			if (fired()) go(6, false);
		}
		else if (message == 2)
		{
			GameCanvas.paintHeader(GameCanvas.gfx, GameCanvas.strings[22]);
			int answers = GameCanvas.totalAnswers;
			String[] lines = { GameCanvas.strings[65] + ": " + GameCanvas.daysText, GameCanvas.strings[66] + ": " + GameCanvas.remainingText,
				GameCanvas.strings[67] + ": " + GameCanvas.totalTime / 60, GameCanvas.strings[68] + ": " + answers,
				GameCanvas.strings[69] + ": " + (answers > 0 ? GameCanvas.totalCorrect * 100 / answers : 0),
				GameCanvas.strings[70] + ": " + (answers > 0 ? GameCanvas.totalReaction / answers : 0),
				GameCanvas.strings[71] + ": " + (GameCanvas.favoriteCategoryCount > 0 ? GameCanvas.strings[58 + GameCanvas.favoriteCategory] : "-"),
				GameCanvas.strings[72] + ": " + (GameCanvas.favoriteGameCount > 0 ? GameCanvas.strings[GameCanvas.favoriteGame] : "-") };
			for (int i = 0; i < lines.length; i++)
			{
				GameCanvas.commonSprites[0].setPalette(6);
				GameCanvas.commonSprites[0].drawString(GameCanvas.gfx, lines[i], 8, 40 + i * 40, Graphics.LEFT | Graphics.TOP);
			}
			GameCanvas.paintSoftKeys();
		}
	}

	// A graph of the stored history: one point a day; category -1 plots the brain level, 5 the grade.
	private static void paintHistory(String title, int category, int rows, int rowLabels)
	{
		Graphics g = GameCanvas.gfx;
		int days = GameCanvas.saveData[535];
		GameCanvas.paintHeader(g, title);
		GameCanvas.drawGraph(36, 330, 160, 250, true, false, 8, rows, 6, 6, true, 1, rowLabels, GameCanvas.strings[76], title);
		g.setColor(GameCanvas.accentColors[0]);
		// One 8 px bar per stored day, 20 px apart, rising from y = 329.
		for (int row = 1; row <= days; row++)
		{
			int value = category < 0 ? brainLevel(row) : GameCanvas.saveData[481 + 6 * row + category];
			// Grade 0 fills all 250 px and grade 5 gives (6 - 5) * 250 / 6 = 41. A level of 70
			// gives 70 * 250 / 100 = 175.
			int height = category == 5 ? (6 - value) * 250 / 6 : value * 250 / 100;
			g.fillRect(37 + (row - 1) * 20 + 6, 329 - height, 8, height);
		}
		GameCanvas.paintSoftKeys();
	}

	// States 14, 140, 141: the graphs of the brain level, the category levels and the grades per day.
	static void handleState14(int message)
	{
		if (message == 0) GameCanvas.setSoftKeys(-5, -1);
		else if (message == 1 && fired()) go(140, false);
		else if (message == 2) paintHistory(GameCanvas.strings[74], -1, 5, 2);
	}

	static void handleState140(int message)
	{
		// Shares options[0] with training's chosen category.
		if (message == 0) options[0] = 0;
		else if (message == 1 && fired())
		{
			// After category 4 comes the grade graph.
			if (++options[0] == 5) go(141, false);
		}
		else if (message == 2) paintHistory(GameCanvas.strings[58 + options[0]], options[0], 5, 2);
	}

	static void handleState141(int message)
	{
		if (message == 1 && fired()) go(6, false);
		else if (message == 2) paintHistory(GameCanvas.strings[75], 5, 6, 1);
	}

	// State 7: the tips quiz: the mascot asks the next statement, yes or no, then the verdict.
	static void handleState7(int message)
	{
		if (message == 0)
		{
			// The tips-off byte is cleared only around showTip and then restored, so the stored
			// option is unchanged.
			byte tipsOff = GameCanvas.saveData[584];
			GameCanvas.saveData[584] = 0;
			GameCanvas.tipsDismissed = false;
			GameCanvas.showTip(0, 0);
			GameCanvas.saveData[584] = tipsOff;
			GameCanvas.tipStep = 0;
			inTipsQuiz = true;
		}
		else if (message == 1)
		{
			if (GameCanvas.updateTips())
			{
				// The first finish moves from the question to the verdict; the next one returns to
				// the menu.
				if (GameCanvas.tipStep == 1) GameCanvas.tipStep = 2;
				else go(6, false);
			}
		}
		else if (message == 2)
		{
			GameCanvas.paintHeader(GameCanvas.gfx, GameCanvas.strings[23]);
			GameCanvas.paintTips();
		}
		else if (message == 3) inTipsQuiz = false;
	}

	// State 3: help: the instructions of each game, page by page.
	static void handleState3(int message)
	{
		if (message == 0)
		{
			options[1] = 0;
			GameCanvas.textPage = 0;
			GameCanvas.setSoftKeys(-2, -5);
		}
		else if (message == 1)
		{
			// 0x8010 goes to the previous game and 0x10040 to the next, both wrapping over 15.
			if ((GameCanvas.keys & 0x8010) != 0) options[1] = (options[1] + 14) % 15;
			else if ((GameCanvas.keys & 0x10040) != 0) options[1] = (options[1] + 1) % 15;
			else if (backed()) return;
			else if (fired()) GameCanvas.textPage++;
			// Changing game starts its instructions at page 0; the mask is both of those key sets
			// together.
			if ((GameCanvas.keys & 0x18050) != 0) GameCanvas.textPage = 0;
		}
		else if (message == 2)
		{
			GameCanvas.paintHeader(GameCanvas.gfx, GameCanvas.strings[25]);
			paintText(GameCanvas.strings[options[1]], 40);
			GameCanvas.commonSprites[0].setPalette(6);
			// drawWrapped returns the pages after the one drawn. On the last page, fire goes back
			// to page 0; pages past the end draw as the last one.
			if (GameCanvas.commonSprites[0].drawWrapped(GameCanvas.gfx, GameCanvas.strings[158 + options[1]], 120, 230, 216, 300, GameCanvas.textPage, true) == 0
				&& fired()) GameCanvas.textPage = 0;
			GameCanvas.paintSoftKeys();
		}
	}

	// State 100: about: the version from the JAD.
	static void handleState100(int message)
	{
		if (message == 1 && fired()) go(6, false);
		else if (message == 2)
		{
			GameCanvas.paintHeader(GameCanvas.gfx, GameCanvas.strings[26]);
			paintText(GameCanvas.strings[18] + "|" + GameCanvas.strings[44] + version, 150);
			GameCanvas.drawBlinkingPrompt(GameCanvas.commonSprites[0], 120, 360, Graphics.HCENTER | Graphics.TOP);
		}
	}

	// State 105 has no screen of its own: it passes on to the next queued state.
	static void handleState105(int message)
	{
		// Pops on the first update, without painting anything of its own.
		if (message == 1) GameCanvas.popState();
	}

	// State 40: the pause menu over a minigame: instructions, resume, quit to the menu.
	static void handleState40(int message)
	{
		if (message == 0)
		{
			// Opens with resume (item 1) selected.
			GameCanvas.initMenu(0, 3, 1, 7);
			GameCanvas.setSoftKeys(-5, -1);
			GameCanvas.stopSound();
		}
		else if (message == 1)
		{
			// While the instructions show, only fire is read, and it returns to the menu.
			if (GameCanvas.textPage < 0)
			{
				if (fired()) GameCanvas.textPage = 0;
				return;
			}
			GameCanvas.checkSoftKeys();
			if (GameCanvas.updateMenu())
			{
				if (GameCanvas.menuSelection == 0) GameCanvas.textPage = -1;
				else if (GameCanvas.menuSelection == 1) GameCanvas.discardCurrentState();
				else
				{
					// Quitting resets the game count, so an interrupted test starts over next
					// time.
					step = 0;
					GameCanvas.clearStates();
					go(6, true);
				}
			}
		}
		else if (message == 2)
		{
			// Category 3, game 2 gives game 11, whose name and instructions (strings[158 + 11])
			// are shown.
			int game = GameCanvas.category * 3 + GameCanvas.gameIndex;
			if (GameCanvas.textPage < 0)
			{
				GameCanvas.paintHeader(GameCanvas.gfx, GameCanvas.strings[36]);
				paintText(GameCanvas.strings[158 + game], 60);
				return;
			}
			String[] items = { GameCanvas.strings[36], GameCanvas.strings[35], GameCanvas.strings[37] };
			paintItems(GameCanvas.strings[game], items, 140);
		}
	}

	// State 41: the exit question over a menu.
	static void handleState41(int message)
	{
		if (message == 0)
		{
			// Opens on "no" (item 1).
			GameCanvas.initMenu(0, 2, 1, 3);
			GameCanvas.setSoftKeys(-5, -1);
		}
		else if (message == 1)
		{
			GameCanvas.checkSoftKeys();
			if (GameCanvas.updateMenu())
			{
				if (GameCanvas.menuSelection == 0)
				{
					// On "yes", the state stack is cleared before the ad screen.
					GameCanvas.clearStates();
					go(56, false);
				}
				else
				{
					// On "no", the main menu is rebuilt with its last item, exit, selected, and
					// this state is dropped.
					GameCanvas.initMenu(0, 9, 8, 0x1ff);
					GameCanvas.discardCurrentState();
				}
			}
		}
		else if (message == 2) paintMenu(GameCanvas.strings[34], 16, 2, 160);
	}

	// State 56: the ad screen before the game ends; any key or tap goes on.
	static void handleState56(int message)
	{
		// Reset on entry, so only a release on this screen counts.
		if (message == 0) AdHelper.released = false;
		else if (message == 1 && (GameCanvas.keys != 0 || AdHelper.released)) GameCanvas.runFlags &= ~1;
		else if (message == 2)
		{
			GameCanvas.paintHeader(GameCanvas.gfx, GameCanvas.strings[82]);
			GameCanvas.drawBlinkingPrompt(GameCanvas.commonSprites[0], 120, 360, Graphics.HCENTER | Graphics.TOP);
		}
	}
}
