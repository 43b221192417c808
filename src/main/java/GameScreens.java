import javax.microedition.lcdui.Graphics;

/**
 * The front end: loading, start, menus, the daily test, training, challenge, results, statistics, graphs,
 * tips quiz, options, help, about, pause, exit and the trial screen. Each handleStateN takes the messages
 * 0 enter, 1 update, 2 paint, 3 leave and 6 resume from GameCanvas.dispatchMessage.
 */
public final class GameScreens {

	public static boolean plainTheme = false;
	public static boolean altTexts = false;
	public static boolean demoMode = false;
	public static boolean quickExit = false;
	public static int profileIndex = 0;
	public static int[] daysInMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
	// 0 training category, 1 training game, 2 training difficulty, 3 touched item
	public static int[] options = new int[4];
	public static int themeIndex;
	public static String version = "";
	// JAD attribute names; GameCanvas.run() replaces them with their values.
	public static String APP_URL_FULL = "APP_URL_FULL";
	public static String APP_URL_EMO = "APP_URL_EMO";

	private static final int FIRE = 0x40020;
	private static final int LEFT_SOFT = 0x2000;
	private static final int RIGHT_SOFT = 0x1000;
	// resource ids of the level sprites each state loads (minigames 15..29 first)
	private static final int[][] levelIds = { { 29, 30 }, { 25 }, { 50, 47, 48 }, { 37, 38, 39 }, { 41 }, { 49, 45, 46 },
		{ 35, 36 }, { 31, 32, 33 }, { 40 }, { 26, 27, 28 }, { 47, 48 }, { 34 }, { 49 }, { 49 }, { 45, 46 } };
	private static final int PARAMS_ID = 21;

	private static long timer;
	private static int step;
	private static int brainBefore;
	private static int comment;

	public static int categoryOf(int state)
	{
		return (state - 15) / 3;
	}

	private static boolean fired()
	{
		return (GameCanvas.keys & FIRE) != 0;
	}

	private static void go(int state, boolean load)
	{
		GameCanvas.pushState(state, load);
		GameCanvas.popState();
	}

	// One menu: title, then count buttons with the texts strings[first..], item i touch area i.
	private static void paintMenu(String title, int first, int count, int top)
	{
		Graphics g = GameCanvas.gfx;
		GameCanvas.paintHeader(g, title);
		for (int i = 0; i < count; i++)
		{
			boolean selected = i == GameCanvas.menuSelection;
			GameCanvas.drawButton(i, 120, top + i * 46, 0, selected);
			GameCanvas.commonSprites[0].setPalette(6);
			GameCanvas.commonSprites[0].drawString(g, GameCanvas.strings[first + i], 120, top + i * 46 + 20, Graphics.HCENTER | Graphics.VCENTER);
		}
		GameCanvas.paintSoftKeys();
	}

	private static void paintText(String text, int y)
	{
		GameCanvas.commonSprites[0].setPalette(6);
		GameCanvas.commonSprites[0].drawWrapped(GameCanvas.gfx, text, 120, y, 216, 300, -1, true, Graphics.HCENTER | Graphics.TOP);
	}

	// The brain level: the mean of the five category levels in history row `row`.
	private static int brainLevel(int row)
	{
		int sum = 0;
		for (int c = 0; c < 5; c++) sum += GameCanvas.saveData[481 + row * 6 + c];
		return sum / 5;
	}

	// State 1: prepares the load of the next queued state.
	static void handleState1(int message)
	{
		if (message == 0)
		{
			int next = GameCanvas.getNextState();
			GameCanvas.unloadLevel();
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
			if (next >= 15 && next <= 29)
			{
				ids = levelIds[next - 15];
				GameCanvas.gameIndex = (next - 15) % 3;
			}
			else if (next == 67) ids = new int[] { 0 };
			else if (next == 8 || next == 14 || next == 140 || next == 141) ids = new int[] { 45, 46 };
			if (ids != null)
			{
				GameCanvas.levelSpriteIds = new int[ids.length << 1];
				for (int i = 0; i < ids.length; i++) GameCanvas.levelSpriteIds[i << 1] = ids[i];
				GameCanvas.levelSpriteCount = ids.length;
			}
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
			if (!GameCanvas.expired && (timer >= 2000 || GameCanvas.keys != 0)) go(65, false);
		}
		else if (message == 2)
		{
			Graphics g = GameCanvas.gfx;
			g.setColor(0xffffff);
			g.fillRect(0, 0, 240, 432);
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

	static void handleState55(int message) {}
	static void handleState6(int message) {}
	static void handleState2(int message) {}
	static void handleState8(int message) {}
	static void handleState10(int message) {}
	static void handleState11(int message) {}
	static void handleState1000(int message) {}
	static void handleState44(int message) {}
	static void handleState12(int message) {}
	static void handleState13(int message) {}
	static void handleState14(int message) {}
	static void handleState140(int message) {}
	static void handleState141(int message) {}
	static void handleState7(int message) {}
	static void handleState3(int message) {}
	static void handleState100(int message) {}
	static void handleState101(int message) {}
	static void handleState105(int message) {}
	static void handleState40(int message) {}
	static void handleState41(int message) {}
	static void handleState56(int message) {}
}
