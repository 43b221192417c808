/*
 * Runs a fixed 240 by 432 canvas game. A thread in run() paces frames of about 30 ms, asks for a
 * repaint, waits until paint has finished, and then applies pointer input as simulated keys.
 * paint() turns the key bits gathered by keyPressed and keyReleased into per-frame keys and
 * repeatKeys. It then sends enter, update, paint and leave messages to the handler of the state at
 * the head of a 32-slot ring buffer of state ids, which pushState, switchState and popState edit.
 * Resources are read one per call from packed files into sprite, string and parameter tables, and
 * a 782-byte saveData array holds progress through little-endian accessors. Shared helpers draw
 * gradients, buttons, a dialog with an animated mascot, timers and graphs, and turn answers and
 * reaction times into scores and levels.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends Canvas for painting and the key and pointer callbacks, and implements Runnable so the
 * same object can drive the frame thread; nearly every field is static, so all instances share one
 * set of game state.
 */
public final class GameCanvas
  extends Canvas implements Runnable
{
  private static int initialTimeout = 29000;
  static boolean initialized;
  private static GameScreens screens;
  private static LevelScreen levels;
  /**
   * Index of the next resource loadNextResource reads, counted across common, menu and level
   * sprites, then data blocks, then extra data; unloadLevel sets it back to 0.
   */
  private static int loadStep;
  /**
   * Sum of the five load counts, fixed when loadStep is 0; paintLoading falls back to loadStep + 4
   * while it is 0 or less.
   */
  private static int loadTotal;
  public static int levelSpriteCount;
  /**
   * Two ints per sprite: entry 2n is the resource id, where a negative id leaves the slot empty,
   * and entry 2n + 1 is the value handed to buildCache. commonSpriteIds and menuSpriteIds use the
   * same layout.
   */
  public static int[] levelSpriteIds;
  public static Resources[] levelSprites;
  public static int commonSpriteCount;
  public static int[] commonSpriteIds;
  /**
   * Allocated only when null, so unlike menu and level sprites these survive unloadLevel, and a
   * later loading pass skips slots that are already filled.
   */
  public static Resources[] commonSprites;
  public static int menuSpriteCount;
  public static int[] menuSpriteIds;
  public static Resources[] menuSprites;
  static int extraCount;
  private static int[] levelValues;
  private static Object[] levelData;
  public static int dataCount;
  /**
   * Resource ids of data blocks; block 0 is parsed into strings and block 1 into gameParams
   * instead of being kept as bytes.
   */
  public static int[] dataIds;
  private static Object[] dataBlocks;
  /**
   * String table loaded from data block 0 and indexed by fixed numbers throughout this class.
   */
  public static String[] strings;
  /**
   * Unsigned 16-bit values from data block 1. Entries 1 and 2 locate a per-game row (see
   * startGame), and entries 3 to 10 are percentages that registerAnswer applies.
   */
  private static int[] gameParams;
  /**
   * Digit editor values: validateDate reads the month from entries 3 and 4, the day from 5 and 6
   * and the year from 7 to 10, while touch handling in state 55 and hideNotify use entry 0 as a
   * selection.
   */
  public static int[] inputDigits;
  public static long[] levelTimes;
  public static String[] levelNames;
  public static boolean showLoading;
  public static int extraDataCount;
  public static int[] extraDataIds;
  public static Object[] extraData;
  public static int[] extraValues;
  public static int posX;
  public static int posY;
  /**
   * End of the x axis including its arrow length, set by drawGraph; graphEndY is the top end of
   * the y axis.
   */
  private static int graphEndX;
  private static int graphEndY;
  /**
   * Only mode 1 counts time in updateTimer; paintTimer draws modes 1 to 3 and nothing for mode 0.
   */
  private static int timerMode;
  /**
   * Time limit in whole seconds for the running timer.
   */
  public static int timerSeconds;
  /**
   * Milliseconds counted so far against timerSeconds.
   */
  public static int timerElapsed;
  /**
   * Set by startGame so no time passes during the countdown; updateCountdown clears it when the
   * countdown ends.
   */
  private static boolean timerPaused;
  // 0 off, 1 normal, 2 paused, 3 bullet time
  private static int timerState = 1;
  /**
   * Bit 1 makes moves past either end of a menu wrap around; bit 2 switches updateMenu to
   * two-column stepping. initMenu clears both.
   */
  private static int menuFlags;
  public static int menuItemCount;
  public static int menuSelection;
  /**
   * Selection held before the last change, recorded by updateMenu.
   */
  private static int previousSelection;
  public static int menuOffset;
  /**
   * Bit n set means item n can be reached while menuFlags is 0.
   */
  public static int menuMask;
  private static int score;
  /**
   * Level window for a run: startLevel, minLevel and maxLevel all lie in 0 to 99 after startGame,
   * and setLevel keeps level inside [minLevel, maxLevel].
   */
  private static byte startLevel;
  private static byte minLevel;
  private static byte maxLevel;
  /**
   * Current difficulty level as a byte, 0 to 99 outside practice; it sets point values and
   * reaction limits.
   */
  public static byte level;
  /**
   * Reaction limits in milliseconds at level 0 (start) and level 100 (end), read from gameParams;
   * fastLimit and slowLimit are interpolated between them for the current level.
   */
  private static int fastStart;
  private static int fastEnd;
  private static int slowStart;
  private static int slowEnd;
  private static int fastLimit;
  private static int slowLimit;
  /**
   * Milliseconds since the current question started; updateReaction counts only while it is 0 or
   * more, and registerAnswer sets it back to -1.
   */
  public static int reactionTime;
  private static int streak;
  /**
   * 1 for a fast correct answer, -1 for a slow one, 0 in between; paintResult shows a line for the
   * first two.
   */
  private static int speedRating;
  /**
   * Points earned at level 0 (minPoints) and level 100 (maxPoints); registerAnswer interpolates
   * between them.
   */
  private static int minPoints;
  private static int maxPoints;
  /**
   * Base scores per level third, used outside mode 0 and indexed by level / 34.
   */
  private static int[] modeScores;
  public static int day;
  private static int year;
  private static int month;
  private static int hour;
  private static int amPm;
  private static int digitValue;
  /**
   * Values -1 to -4 choose a frame in paintSoftKeys; -5 hides the key and collapses its touch
   * area.
   */
  public static int rightSoftKey;
  public static int leftSoftKey;
  /**
   * 1 after key bit 0x1000, 2 after 0x2000, 0 otherwise, as set by checkSoftKeys.
   */
  public static int softKeyPressed;
  /**
   * Progress block of 782 bytes, read and written at fixed offsets with the little-endian helpers
   * below.
   */
  public static byte[] saveData;
  private static boolean firstRun;
  /**
   * Colours indexed by category; tables with five entries have no slot for themes 5 and 6, so the
   * drawing helpers map those to theme 0.
   */
  static final int[] backgroundColors;
  static int[] bandTopColors;
  static final int[] bandBottomColors;
  private static int[] panelTopColors;
  private static int[] panelBottomColors;
  static final int[] accentColors;
  /**
   * Gradient state written by setupGradient and read by fillGradient and paintHeader.
   */
  private static int gradRed;
  private static int gradGreen;
  private static int gradBlue;
  private static int gradEndRed;
  private static int gradEndGreen;
  private static int gradEndBlue;
  private static int gradBandHeight;
  private static int gradLeft;
  private static int gradRight;
  private static int gradTop;
  private static int gradBottom;
  private static int gradBandCount;
  private static int gradStepRed;
  private static int gradStepGreen;
  private static int gradStepBlue;
  /**
   * Countdown before a run, in milliseconds; startGame sets 3999.
   */
  public static int countdown;
  /**
   * Milliseconds accumulated by updateShake.
   */
  private static int shakeTimer;
  private static boolean shaking;
  private static int countdownStage;
  public static int choice;
  /**
   * String index of the current tip question; its explanation sits at tipIndex + 1.
   */
  private static int tipIndex;
  /**
   * Page of wrapped text shown in the dialog or instructions; painting moves it on while more text
   * remains.
   */
  public static int textPage;
  /**
   * Entries 0 and 1 hold the press point, 2 and 3 the last drag point, 4 and 5 the release point,
   * and 6 and 7 the latest point of any kind, which isPointerIn tests.
   */
  private static int[] pointerState;
  /**
   * 50 areas of six ints; areas 48 and 49 belong to the right and left soft keys.
   */
  private static int[][] touchAreas;
  /**
   * Area under the pointer in groups 1, 2, 4 or 8, found each pass by processTouch, or -1.
   */
  private static int touchedKey;
  public static int touchedSoftKey;
  public static int touchSubState;
  /**
   * 0 idle, 1 pressed, 2 dragged, 3 released and not yet handled, 4 released and seen once by
   * processTouch.
   */
  private static int pointerPhase;
  /**
   * Key code simulated by a tap; released at the start of the next processTouch pass.
   */
  private static int pendingKey;
  private static boolean pointerEnabled;
  private static int dragThreshold;
  private static long lastTouchTime;
  private static long touchDelay;
  private static boolean touchLocked;
  /**
   * Guards the pointer fields between the event callbacks and processTouch on the frame thread.
   */
  private static Object pointerLock;
  /**
   * Set by registerAnswer so paintResult restarts the result animation once per answer.
   */
  private static boolean resultAnimPending;
  static final int[] titleBarColors;
  private static boolean answerCorrect;
  /**
   * Animation queue for the mascot: ids in mascotAnims and play counts in mascotRepeats, both of
   * 10 entries.
   */
  private static int[] mascotAnims;
  private static int[] mascotRepeats;
  /**
   * Position in the mascot queue; mascotRepeat counts the plays still owed to the current entry
   * and mascotAnimCount the entries queued.
   */
  private static int mascotAnimIndex;
  private static int mascotRepeat;
  private static int mascotAnimCount;
  private static Resources mascot;
  private static int mascotX;
  private static int mascotY;
  private static int mascotTargetX;
  private static int mascotTargetY;
  private static boolean dialogVisible;
  private static String dialogTitle;
  private static String dialogText;
  /**
   * Remaining distance to the target on each axis, halved by every updateMascot call.
   */
  private static int mascotStepX;
  private static int mascotStepY;
  /**
   * Pixels the dialog band is still collapsed by; paintDialog halves it each frame.
   */
  private static int dialogSlide;
  private static int dialogTop;
  private static int dialogBottom;
  private static Resources titleFont;
  private static int titlePalette;
  private static Resources textFont;
  private static int textPalette;
  /**
   * Up to three dialog lines shown in turn by showNextDialog.
   */
  private static String[] dialogQueue;
  private static int dialogQueueSize;
  private static int dialogQueueIndex;
  /**
   * True while the confirm blink after a menu selection runs; confirmTimer counts its calls down
   * from 8.
   */
  static boolean confirming;
  static boolean blinkOn;
  static int confirmTimer;
  /**
   * Answers left in practice mode; registerAnswer counts them down.
   */
  private static int triesLeft;
  static int bonusCount;
  static int hourOfDay;
  static String dateText;
  static int minute;
  static String daysText;
  static String remainingText;
  static String titleText;
  static String subtitleText;
  static String headerText;
  static String footerText;
  static String captionText;
  static String hintText;
  /**
   * Lifetime statistics loaded by loadStats and written back by saveResults.
   */
  static int totalTime;
  static int totalAnswers;
  private static int sessionAnswers;
  static int totalCorrect;
  private static int sessionCorrect;
  static int totalReaction;
  private static int sessionReaction;
  static int favoriteCategory;
  static int favoriteGame;
  static int favoriteGameCount;
  static int favoriteCategoryCount;
  /**
   * Play counts per game at index category * 3 + gameIndex, saved from offset 666.
   */
  private static int[] gamePlays;
  /**
   * Play counts per category, saved from offset 746.
   */
  private static int[] categoryPlays;
  /**
   * Meter animation state: meterFrame is the frame shown, meterTick counts calls, and meterLoops
   * is how many full cycles are left before the static frame.
   */
  private static int meterFrame;
  private static int meterTick;
  private static int meterLoops;
  static boolean largeMeterFont;
  static boolean keepTextPage;
  private static String[] keypadLabels;
  /**
   * Character codes 48 to 57 for the digit keys; mapKey turns them into bits 0 to 9.
   */
  private static int[] keypadCodes;
  private static int keypadRowHeight;
  private static int keypadSpacing;
  private static int keypadMargin;
  /**
   * Current answer in the tip quiz, toggled by keys or taps.
   */
  private static boolean answerYes;
  private static boolean nameEditing;
  /**
   * Committed name text; nameDraft adds the pending multi-tap letter to it.
   */
  static String nameText;
  static String nameDraft;
  /**
   * Digit of the last multi-tap key, or -1; nameKeyCycle is the index of the letter shown for it.
   */
  private static int lastNameKey;
  private static int nameKeyCycle;
  /**
   * Frames left before the pending letter is committed; 0 means none is pending.
   */
  static int nameCommitTimer;
  private static char[][] nameKeyChars;
  public static boolean touchEnabled;
  public static Graphics gfx;
  /**
   * Bit 1 keeps the frame loop running, and also marks a second run() call as the resource loader;
   * bit 2 is set while the canvas is hidden and suspends painting and touch handling.
   */
  public static int runFlags;
  private static long previousFrameTime;
  public static long frameTime;
  /**
   * Milliseconds since the previous frame, replaced by 100 when out of range.
   */
  public static long frameDelta;
  private static long sleepTime;
  public static int frameCount;
  /**
   * Slot of the running state; stateTail is where pushState appends next.
   */
  public static int stateHead;
  public static int stateTail;
  private static int stateCount;
  /**
   * Set by popState or discardCurrentState; paint acts on it after the frame's update and paint.
   */
  private static boolean statePopPending;
  /**
   * When true, paint sends the enter message to the head state before updating it.
   */
  private static boolean stateEntering;
  /**
   * Ring buffer of 32 state ids used as a queue: the head is the running state and later slots run
   * after it pops.
   */
  public static int[] stateStack;
  /**
   * Set by switchState so paint moves the head back onto the inserted state.
   */
  private static boolean stateReplaced;
  public static boolean stateDiscarded;
  public static int softKeyHint;
  public static int tipStep;
  public static boolean tipsDismissed;
  /**
   * Key bits gathered by keyPressed since the last frame; paint copies them into keys and clears
   * them.
   */
  public static int keysPressed;
  public static int keysReleased;
  /**
   * Bit of the key pressed last, or -1 after any release; it feeds repeatKeys.
   */
  public static int lastKeyCode;
  public static int keyHoldFrames;
  /**
   * Key bits for this frame, copied from keysPressed at the start of paint.
   */
  public static int keys;
  /**
   * Bit of a held key from its fifth frame on, otherwise 0.
   */
  public static int repeatKeys;
  /**
   * Frames during which drawBlinkingPrompt stays hidden after the sub-state changes.
   */
  public static int inputDelay;
  public static int pauseFrames;
  public static int subState;
  public static int nextSubState;
  /**
   * 0 picks the adaptive level window and per-game scores; other values use difficulty thirds and
   * modeScores.
   */
  public static int gameMode;
  public static boolean challengeMode;
  public static int category;
  public static int gameIndex;
  public static int difficulty;
  public static int challengeType;
  public static boolean practiceMode;
  public static int levelProgress;
  public static int[] categoryScores;
  public static int correctCount;
  public static int wrongCount;
  public static int points;
  public static int grade;
  /**
   * Colours of the full-screen gradient drawn by paintHeader.
   */
  public static int backgroundTop;
  public static int backgroundBottom;
  public static boolean musicEnabled;
  private static SoundPlayer soundPlayer;
  public static Random random;
  /**
   * Stream of the current pack, kept open between loadResource calls so forward reads need no
   * reopen.
   */
  private static InputStream resourceStream;
  private static int currentPack;
  /**
   * Bytes already consumed from resourceStream.
   */
  private static int streamPosition;
  static int blinkCounter;
  public static boolean soundOn;
  // WAV priority per clip (index = sound id): a clip never cuts off a playing one of higher priority.
  static final int[] soundPriority = { 1, 0, 3, 1, 2, 2, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  public static boolean vibrationOn;
  private static boolean repaintPending;
  public static String resourcePath;
  static byte launchCount;
  /**
   * Launch allowance; readCounter subtracts the stored count from it.
   */
  private static byte maxLaunches;
  static boolean expired;
  /**
   * Byte positions in the counter record: the two flag slots are returned raw, while other slots
   * are counts.
   */
  public static int playCounterSlot;
  public static int firstFlagSlot;
  public static int secondFlagSlot;
  private static int counterRecordSize;
  private static Image lockImage;
  private static boolean lockLoaded;
  /**
   * Set by hideNotify when it inserts the pause state in front of a running game.
   */
  public static boolean resumedFromPause;

  /**
   * Sets defaults for the static tables, flags and touch settings before any instance is built.
   */
  static
  {
    String[] timerStateNames = { "OFF", "NORMAL", "PAUSED", "BULLET TIME" };
    modeScores = new int[3];
    // 782 bytes, matching the highest offset that resetSaveData clears, 781.
    saveData = new byte[782];
    firstRun = true;
    backgroundColors = new int[] { 0x2e5fa8, 0xb23a3a, 0x3c8f3c, 0x8a4fb0, 0xd08a1e, 0x2e5fa8, 0x2e5fa8 };
    bandTopColors = new int[] { 0x6f9be0, 0xe07a7a, 0x7cc87c, 0xbb8ee0, 0xf2bd62 };
    bandBottomColors = new int[] { 0x1c3f75, 0x7a2020, 0x22602a, 0x5a2f7a, 0x94600e };
    panelTopColors = new int[] { 0xdde8f8, 0xf8dddd, 0xddf4dd, 0xeadcf6, 0xfaeccd };
    panelBottomColors = new int[] { 0xa9c2ea, 0xeaa9a9, 0xa9dca9, 0xcdb0e6, 0xeed39a };
    accentColors = new int[] { 0x3f6fc0, 0xc04848, 0x48a048, 0x9058c0, 0xe09a2a, 0x3f6fc0, 0x7fa7e8, 0xe88a8a, 0x8ad08a, 0xc29ae8, 0xf5c46e, 0x7fa7e8 };
    int[] emptyValues = {};
    pointerState = new int[8];
    touchAreas = null;
    touchedKey = -1;
    touchedSoftKey = -1;
    touchSubState = -1;
    pointerPhase = 0;
    pendingKey = 0;
    pointerEnabled = false;
    dragThreshold = 10;
    lastTouchTime = 0L;
    touchDelay = 300L;
    touchLocked = false;
    pointerLock = new Object();
    titleBarColors = new int[] { 0x1c3f75, 0x7a2020, 0x22602a, 0x5a2f7a, 0x94600e, 0x1c3f75, 0x1c3f75 };
    dialogVisible = true;
    dateText = "";
    gamePlays = new int[15];
    categoryPlays = new int[5];
    meterLoops = 2;
    keepTextPage = false;
    keypadLabels = new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0" };
    keypadCodes = new int[] { 49, 50, 51, 52, 53, 54, 55, 56, 57, 48 };
    keypadRowHeight = 0;
    keypadSpacing = 1;
    keypadMargin = 3;
    nameEditing = false;
    nameText = "";
    nameDraft = "";
    // Letters per digit key for multi-tap entry, indexed by digit: 0 gives a space, 1 punctuation,
    // and 2 to 9 letters in keypad order.
    nameKeyChars = new char[][] { { ' ' }, { '.', ',', '-' }, { 'a', 'b', 'c' }, { 'd', 'e', 'f' }, { 'g', 'h', 'i' }, { 'j', 'k', 'l' },
      { 'm', 'n', 'o' }, { 'p', 'q', 'r', 's' }, { 't', 'u', 'v' }, { 'w', 'x', 'y', 'z' } };
    char[][] accentedKeyChars = { { ' ' }, { '.', ',', '-' }, {},
      {}, {},
      {}, { '\u009f', '\u00a0', '\u0080' },
      { '\u00a2', '\u00a3', '\u00a4', '\u00a5' }, { '\u00a6', '\u00a7', '\u00a8', '\u00a9', '\u00aa' },
      { '\u00ab', '\u00ac', '\u00ad', '\u00ae', '\u00af' } };
    touchEnabled = false;
    categoryScores = new int[5];
    musicEnabled = true;
    soundPlayer = new SoundPlayer();
    random = new Random();
    blinkCounter = 0;
    soundOn = true;
    vibrationOn = false;
    // Prefix for every pack file path opened by loadResource.
    resourcePath = "/";
    launchCount = 0;
    maxLaunches = 3;
    expired = false;
    playCounterSlot = 0;
    firstFlagSlot = 1;
    secondFlagSlot = 2;
    counterRecordSize = 3;
    lockImage = null;
    lockLoaded = false;
    resumedFromPause = false;
  }

  /**
   * Full-width shorthand: right edge 240.
   */
  private static void setupGradient(int fromColor, int toColor, int top, int bottom, int bandHeight)
  {
    setupGradient(fromColor, toColor, 0, 240, top, bottom, bandHeight);
  }

  /**
   * Prepares fillGradient by storing the start colour, the end colour and per-band steps for each
   * channel. When top equals bottom nothing changes, and the previous gradient stays set. A span
   * shorter than one band makes gradBandCount 0, and the step divisions throw ArithmeticException,
   * so callers need bottom - top >= bandHeight. Example: from 0x2e5fa8 to 0x6f9be0 over 100 rows
   * in bands of 2 gives 50 bands; red runs from 0x2e00 = 11776 to 0x6f00 = 28416 with step (11776
   * - 28416) / 50 = -332.
   */
  static void setupGradient(int fromColor, int toColor, int left, int right, int top, int bottom, int bandHeight)
  {
    if (top != bottom)
    {
      // colour channels are kept with 8 fractional bits
      gradRed = (fromColor & 0xff0000) >> 8;
      gradGreen = fromColor & 0xff00;
      gradBlue = (fromColor & 0xff) << 8;
      gradEndRed = (toColor & 0xff0000) >> 8;
      gradEndGreen = toColor & 0xff00;
      gradEndBlue = (toColor & 0xff) << 8;
      // A band height of 0 would never advance fillGradient's loop, so it is raised to 1.
      gradBandHeight = bandHeight == 0 ? 1 : bandHeight;
      gradLeft = 0;
      gradRight = right;
      gradTop = top;
      gradBottom = bottom;
      gradBandCount = (bottom - gradTop) / gradBandHeight;
      gradBandCount = (gradBottom - gradTop) / gradBandHeight;
      // Steps are start minus end, truncated toward zero, which is why fillGradient subtracts
      // them; truncation can leave the last band a few units short of the end colour.
      gradStepRed = (gradRed - gradEndRed) / gradBandCount;
      gradStepGreen = (gradGreen - gradEndGreen) / gradBandCount;
      gradStepBlue = (gradBlue - gradEndBlue) / gradBandCount;
    }
  }

  /**
   * Paints horizontal bands from gradTop while y is below gradBottom, one colour per band,
   * dropping the 8 fractional bits when setting the colour. When the span is not a multiple of the
   * band height, the last band reaches past gradBottom: top 0, bottom 5 and bands of 2 fill rows
   * 0-1, 2-3 and 4-5.
   */
  static void fillGradient()
  {
    int red = gradRed;
    int green = gradGreen;
    int blue = gradBlue;
    int y = gradTop;
    while (y < gradBottom)
    {
      gfx.setColor(red >> 8, green >> 8, blue >> 8);
      gfx.fillRect(gradLeft, y, gradRight - gradLeft, gradBandHeight);
      y += gradBandHeight;
      red -= gradStepRed;
      green -= gradStepGreen;
      blue -= gradStepBlue;
    }
  }

  /**
   * Themes below 0 and themes 5 and 6 fall back to 0, since the band tables hold five entries.
   * Draws a white 6-row rim above and below a two-part gradient from the theme's background colour
   * through its band top colour to its band bottom colour, one row per band.
   */
  private static void drawBackgroundBand(int theme, int top, int bottom)
  {
    if (theme < 0 || theme == 5 || theme == 6) {
      theme = 0;
    }
    drawGradientBand(16777215, 6, backgroundColors[theme], bandTopColors[theme], bandBottomColors[theme], top, bottom, 1);
  }

  /**
   * Same theme fallback with no rim. Fills bands of 2 rows from the band top colour to the band
   * bottom colour through their average, then adds two edge lines on each side: the band colour
   * outermost and black next to the panel.
   */
  static void drawPanel(int theme, int top, int bottom)
  {
    if (theme < 0 || theme == 5 || theme == 6) {
      theme = 0;
    }
    // middle colour is the per-channel average of the two ends
    drawGradientBand(16777215, 0, bandTopColors[theme], (int) ((((bandTopColors[theme] ^ bandBottomColors[theme]) & 0xfffefefeL) >> 1) + (bandTopColors[theme] & bandBottomColors[theme])), bandBottomColors[theme], top, bottom, 2);
    gfx.setColor(bandTopColors[theme]);
    gfx.drawLine(0, top - 2, 240, top - 2);
    gfx.setColor(bandBottomColors[theme]);
    gfx.drawLine(0, bottom + 1, 240, bottom + 1);
    gfx.setColor(0);
    gfx.drawLine(0, top - 1, 240, top - 1);
    gfx.drawLine(0, bottom, 240, bottom);
  }

  /**
   * Fills borderHeight rows of borderColor above top and from bottom down, with two gradients
   * meeting at the midpoint between them. The midpoint is top plus half the span, since >> binds
   * after the subtraction: top 192 and bottom 279 give middle 235. When the span is under 2 rows,
   * or top lies past bottom as while a dialog slides open, only the borders are drawn.
   */
  private static void drawGradientBand(int borderColor, int borderHeight, int topColor, int middleColor, int bottomColor, int top, int bottom, int bandHeight)
  {
    int middle = top + (bottom - top >> 1);
    gfx.setColor(borderColor);
    gfx.fillRect(0, top - borderHeight, 240, borderHeight);
    if (top < middle && middle < bottom)
    {
      setupGradient(topColor, middleColor, top, middle, bandHeight);
      fillGradient();
      setupGradient(middleColor, bottomColor, middle, bottom, bandHeight);
      fillGradient();
    }
    gfx.setColor(borderColor);
    gfx.fillRect(0, bottom, 240, borderHeight);
  }

  /**
   * Drops the level sprites (clearing each one's image data first), the level tables and the extra
   * data, and posts sound commands 1 and 5. It zeroes every load count and loadStep so the caller
   * can set new counts and ids before calling loadNextResource. Common sprites and the string
   * table are kept. showLoading makes paintLoading draw the progress screen during the next load.
   */
  public static void unloadLevel()
  {
    for (int n = 0; levelSprites != null && n < levelSprites.length; n++) {
      if (levelSprites[n] != null) {
        levelSprites[n].imageData = null;
      }
    }
    levelSprites = null;
    levelSpriteIds = null;
    levelData = null;
    levelValues = null;
    inputDigits = null;
    levelTimes = null;
    levelNames = null;
    postSoundCommand(1);
    postSoundCommand(5);
    extraDataCount = 0;
    extraData = null;
    extraValues = null;
    Resources.resetCache();
    loadStep = 0;
    commonSpriteCount = 0;
    menuSpriteCount = 0;
    levelSpriteCount = 0;
    dataCount = 0;
    extraCount = 0;
    showLoading = true;
  }

  /**
   * Reads one resource per call so loading can be spread across frames or run on the loader thread
   * in run(). loadStep walks common sprites, then menu sprites, level sprites, data blocks and
   * extra data. With 3 common, 2 menu and 4 level sprites, step 4 is menu sprite 1 and step 5 is
   * level sprite 0. Returns true once loadStep reaches loadTotal, after posting sound command 4; a
   * negative loadStep only advances the counter.
   */
  public static boolean loadNextResource()
  {
    if (loadStep >= 0)
    {
      if (loadStep == 0)
      {
        // Totals and arrays are fixed on the first step, so counts changed later in the same pass
        // are not seen.
        loadTotal = commonSpriteCount + menuSpriteCount + levelSpriteCount + dataCount + extraDataCount;
        if (commonSpriteCount > 0 && commonSprites == null) {
          commonSprites = new Resources[commonSpriteCount];
        }
        if (menuSpriteCount > 0) {
          menuSprites = new Resources[menuSpriteCount];
        }
        if (levelSpriteCount > 0) {
          levelSprites = new Resources[levelSpriteCount];
        }
        if (dataCount > 0) {
          dataBlocks = new Object[dataCount];
        }
        if (extraDataCount > 0) {
          extraData = new Object[extraDataCount];
        }
      }
      // On the final read, loadResource closes the pack stream instead of keeping it for a next
      // call.
      boolean last = loadStep == loadTotal - 1;
      if (loadStep < commonSpriteCount + menuSpriteCount + levelSpriteCount)
      {
        int index;
        int[] ids;
        Resources[] sprites;
        if (loadStep < commonSpriteCount)
        {
          index = loadStep;
          ids = commonSpriteIds;
          sprites = commonSprites;
        }
        else if (loadStep < commonSpriteCount + menuSpriteCount)
        {
          index = loadStep - commonSpriteCount;
          ids = menuSpriteIds;
          sprites = menuSprites;
        }
        else
        {
          index = loadStep - commonSpriteCount - menuSpriteCount;
          ids = levelSpriteIds;
          sprites = levelSprites;
        }
        int id;
        // Skips negative ids and slots that already hold a sprite, which happens for common
        // sprites kept from an earlier pass.
        if ((id = ids[index << 1]) >= 0 && sprites[index] == null)
        {
          sprites[index] = new Resources(loadResource(id, last), 0);
          // Sprite id 14 binds the mascot to commonSprites[11] and allocates the animation and
          // dialog queues the first time only.
          if (id == 14)
          {
            Resources sprite = commonSprites[11];
            if (mascotAnims == null)
            {
              mascotAnims = new int[10];
              mascotRepeats = new int[10];
              dialogQueue = new String[3];
            }
            mascot = sprite;
            resetMascot();
          }
          // Palette building for ids 1, 8 and 10 works on the fixed common slots 0, 5 and 3, so
          // those slots must be filled by the time these ids load.
          if (id == 1) {
            commonSprites[0].buildPalettes(4);
          }
          if (id == 8) {
            commonSprites[5].buildPalettes(6);
          }
          if (id == 10) {
            commonSprites[3].buildPalettes(7);
          }
          if (id == 10) {
            sprites[index].keepCache = true;
          }
          // Three cache modes by id. Ids in the first list get buildCache(value, true). Ids
          // outside it that appear in the second list get buildCache(value, true, 5). All other
          // ids get buildCache(value, false). Ids 8 and 5 appear in both lists and take the first
          // mode.
          if (id != 5 && id != 6 && id != 1 && id != 7 && id != 24 && id != 26 && id != 40 && id != 29
            && id != 9 && id != 10 && id != 8)
          {
            if (id != 17 && id != 38 && id != 39 && id != 37 && id != 27 && id != 8 && id != 5) {
              sprites[index].buildCache(ids[(index << 1) + 1], false);
            } else {
              sprites[index].buildCache(ids[(index << 1) + 1], true, 5);
            }
          }
          else
          {
            sprites[index].buildCache(ids[(index << 1) + 1], true);
          }
        }
        // Runs once per pass, after the last sprite of all three groups.
        if (loadStep == commonSpriteCount + menuSpriteCount + levelSpriteCount - 1) {
          Resources.onAllLoaded();
        }
      }
      else if (loadStep < loadTotal)
      {
        int offset;
        int index;
        int[] ids;
        Object[] blocks;
        // Steps past the sprites index data blocks first; anything from dataCount on is extra data
        // at offset - dataCount.
        if ((offset = loadStep - commonSpriteCount - menuSpriteCount - levelSpriteCount) < dataCount)
        {
          index = offset;
          ids = dataIds;
          blocks = dataBlocks;
        }
        else if (offset < dataCount)
        {
          index = offset - dataCount;
          ids = null;
          blocks = levelData;
        }
        else
        {
          index = offset - dataCount;
          ids = extraDataIds;
          blocks = extraData;
        }
        int resourceId = ids[index];
        if (offset < dataCount && index == 0)
        {
          // string table: header width, string count, offsets, zero-terminated texts
          byte[] data = loadResource(resourceId, last);
          // Header: a width byte, then the string count in width big-endian bytes; readString
          // decodes each entry from the same buffer.
          byte width = data[0];
          int count = 0;
          for (int n = 0; n < width; n++) {
            count = (count << 8) + (data[n + 1] & 0xff);
          }
          strings = new String[count];
          for (int n = 0; n < count; n++) {
            strings[n] = readString(data, n);
          }
        }
        else if (offset < dataCount && index == 1)
        {
          // Block 1 becomes gameParams: each pair of bytes is one big-endian unsigned value, so
          // 0x01 0x2c gives 300. The block length must be even, or the last read runs past the
          // end.
          byte[] data = loadResource(resourceId, last);
          int length = data.length;
          gameParams = new int[length >> 1];
          for (int n = 0; n < length; n += 2) {
            gameParams[n >> 1] = ((data[n] & 0xff) << 8) + (data[n + 1] & 0xff);
          }
        }
        else
        {
          // Every other block is kept as a raw byte array.
          blocks[index] = loadResource(resourceId, last);
        }
      }
    }
    // The counter advances even when the step loaded nothing, so skipped ids still count toward
    // loadTotal.
    if (++loadStep >= loadTotal)
    {
      postSoundCommand(4);
      return true;
    }
    return false;
  }

  /**
   * Draws progress only while showLoading is set: a black screen, a panel in the category's
   * colours, a bar sprite and the percentage. The percentage is loadStep * 100 / total, capped at
   * 100, so 6 of 24 steps gives 25.
   */
  public static void paintLoading(Graphics graphics)
  {
    if (showLoading)
    {
      int total;
      if ((total = loadTotal) <= 0) {
        total = loadStep + 4;
      }
      int percent = loadStep * 100 / total;
      int shown = percent > 100 ? 100 : percent;
      graphics.setClip(0, 0, 240, 432);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 432);
      drawPanel(category, 192, 279);
      if (commonSprites != null)
      {
        if (commonSprites[2] != null)
        {
          commonSprites[2].paintFrame(graphics, 0, 120, 216, 0, 0, 0);
          // Frame 0 is the empty bar, and the fill is frame 16 + percent * 14 / 100: 0% draws
          // frame 16, 25% frame 19 and 100% frame 30.
          commonSprites[2].paintFrame(graphics, 16 + shown * 14 / 100, 120, 216, 0, 0, 0);
        }
        if (commonSprites[0] != null)
        {
          commonSprites[0].setPalette(6);
          if (commonSprites != null && commonSprites[2] != null) {
            commonSprites[0].drawString(graphics, "" + shown + "%", 120, 216, 17);
          }
        }
        // Each sprite and the string table are checked first, since this can run before the common
        // sprites and strings have loaded.
        if (commonSprites[0] != null && strings != null && strings[207] != null)
        {
          commonSprites[0].setPalette(6);
          if (commonSprites != null && commonSprites[2] != null) {
            commonSprites[0].drawString(graphics, strings[207], 120, 272, 3);
          }
        }
      }
    }
  }

  /**
   * Fills the whole 240 by 432 screen with a gradient from backgroundTop to backgroundBottom in
   * 10-row bands, 43 of them. It draws on the given Graphics rather than gfx, which is why it
   * repeats fillGradient's loop instead of calling it. For states other than 8 it adds the title
   * bar, an icon from menuSprites[0] in most states, and the title.
   */
  public static void paintHeader(Graphics graphics, String title)
  {
    setupGradient(backgroundTop, backgroundBottom, 0, 432, 10);
    int red = gradRed;
    int green = gradGreen;
    int blue = gradBlue;
    int y = gradTop;
    while (y < gradBottom)
    {
      graphics.setColor(red >> 8, green >> 8, blue >> 8);
      graphics.fillRect(gradLeft, y, gradRight - gradLeft, gradBandHeight);
      y += gradBandHeight;
      red -= gradStepRed;
      green -= gradStepGreen;
      blue -= gradStepBlue;
    }
    if (stateStack[stateHead] != 8)
    {
      drawTitleBar(category);
      if (stateStack[stateHead] != 13 && stateStack[stateHead] != 14 && stateStack[stateHead] != 140 && !practiceMode) {
        menuSprites[0].paintFrame(graphics, 0, 2, 3, 0, 0, 0);
      }
    }
    int titleX = 111;
    // The title sits at x 120 in states 140, 141 and below 15 unless the state queued right after
    // the current one is 40, and at 111 otherwise. States 10, 15 to 29 and 40 then move it 8
    // pixels further right.
    if ((stateStack[stateHead] == 141 || stateStack[stateHead] == 140 || stateStack[stateHead] < 15) && stateStack[(stateHead + 1) % 32] != 40) {
      titleX = 120;
    }
    int state;
    if ((state = stateStack[stateHead]) != 8)
    {
      commonSprites[0].setPalette(6);
      if (state >= 15 && state <= 29 || state == 40 || state == 10) {
        titleX += 8;
      }
      commonSprites[0].drawString(graphics, title, titleX, 6, 1);
    }
  }

  /**
   * Draws a sprite frame that jumps by (shakeX, shakeY) on alternate 8-frame spans of frameCount
   * while shaking is false. In state 10, frames 0 to 3 of commonSprites[10] are not drawn at all.
   * When drawn, those four frames register touch areas 47 to 44 in group 4 around the drawn
   * position, with key codes 1 to 4, so a tap produces the same key bits as those codes do in
   * mapKey.
   */
  public static void paintShakingFrame(Resources sprite, int frame, int x, int y, int shakeX, int shakeY, int unused)
  {
    int state;
    if ((state = stateStack[stateHead]) == 10 && sprite == commonSprites[10] && (frame == 0 || frame == 1 || frame == 3 || frame == 2)) {
      return;
    }
    int drawX;
    int drawY;
    if ((frameCount & 8) != 0 && !shaking)
    {
      drawX = x + shakeX;
      drawY = y + shakeY;
    }
    else
    {
      drawX = x;
      drawY = y;
    }
    sprite.paintFrame(gfx, frame, drawX, drawY, 0, 0, 0);
    if (sprite == commonSprites[10])
    {
      if (frame == 0)
      {
        setTouchArea(47, drawX - 46, drawY - 55, 93, 55, 4, 1);
        return;
      }
      if (frame == 1)
      {
        setTouchArea(46, drawX - 46, drawY, 93, 55, 4, 2);
        return;
      }
      if (frame == 3)
      {
        setTouchArea(45, drawX - 52, drawY - 46, 55, 93, 4, 3);
        return;
      }
      if (frame == 2) {
        setTouchArea(44, drawX - 1, drawY - 46, 55, 93, 4, 4);
      }
    }
  }

  /**
   * Plays the success or failure animation of commonSprites[9] at (120, 195). After a correct
   * answer, a white box below it lists the speed rating and, on every fifth answer of a streak,
   * the streak length.
   */
  public static void paintResult(boolean success)
  {
    int animation = success ? 1 : 0;
    if (resultAnimPending)
    {
      commonSprites[9].setAnimation(animation, false);
      resultAnimPending = false;
    }
    gfx.setClip(0, 0, 240, 432);
    int textY = 216;
    if (success)
    {
      commonSprites[9].paintAnimation(gfx, 120, 195, 0, 0, 0);
      int rating = speedRating;
      int currentStreak;
      boolean showStreak = (currentStreak = streak) > 0 && currentStreak % 5 == 0;
      int lines = 0;
      if (rating != 0) {
        lines++;
      }
      if (showStreak) {
        lines++;
      }
      if (lines > 0)
      {
        gfx.setColor(16777215);
        // The two increments and the 12 added per rating line move the next text down: with a
        // rating the streak line lands at 230, without one at 218.
        textY++;
        gfx.fillRect(55, 213, 130, lines * 12 + 5);
        gfx.setColor(0);
        gfx.drawRect(55, 213, 129, lines * 12 + 5);
        commonSprites[0].setPalette(6);
        textY++;
        if (rating == -1)
        {
          commonSprites[0].drawString(gfx, strings[156], 120, 218, 17);
          textY += 12;
        }
        else if (rating == 1)
        {
          commonSprites[0].drawString(gfx, strings[155], 120, 218, 17);
          textY += 12;
        }
        if (showStreak)
        {
          String text = "" + currentStreak + " " + strings[157];
          commonSprites[0].drawString(gfx, text, 120, textY, 17);
        }
      }
    }
    else
    {
      commonSprites[9].paintAnimation(gfx, 120, 195, 0, 0, 0);
    }
    // In practice mode the run ends here: once the animation finishes with no tries left and the
    // canvas shown, results are saved and the state is popped.
    if (commonSprites[9].isAnimationDone() && practiceMode && (runFlags & 2) == 0 && triesLeft == 0)
    {
      saveResults();
      popState();
    }
  }

  /**
   * Sizes a translucent box in the category colour from string 90: twice its measured width, six
   * text heights tall, centred on (120, 216). It then draws the wrapped text inside and hides both
   * soft keys.
   */
  public static void paintPause()
  {
    gfx.setClip(0, 0, 240, 432);
    commonSprites[3].setPalette(4);
    commonSprites[3].measureString(strings[90]);
    int width = Resources.textWidth << 1;
    int height = Resources.textHeight * 6;
    LevelScreen.fillTranslucentRect(gfx, backgroundColors[category], 120 - Resources.textWidth, 216 - height / 2, width, height, 50);
    gfx.setColor(0);
    gfx.drawRect(120 - Resources.textWidth, 216 - height / 2, width - 1, height - 1);
    commonSprites[3].drawWrapped(gfx, strings[90], 120, 216, 216, 216, -1, true);
    setSoftKeys(-5, -5);
  }

  public static void drawGraph(int x, int y, int width, int height, boolean showColumnLabels, boolean unusedFlag, int columns, int rows, int arrowX, int arrowY,
    boolean showGrid, int firstColumn, int rowLabels, String xLabel, String yLabel)
  {
    graphEndX = x + width + arrowX;
    graphEndY = y - height - arrowY;
    if (showGrid)
    {
      gfx.setColor(-1);
      gfx.fillRect(x, y - height - 2, width + 3, height + 2);
      gfx.setColor(11331071);
      for (int column = 0; column <= columns; column++) {
        gfx.drawLine(x + 1 + width / columns * column, y - 1, x + 1 + width / columns * column, y - height - 1);
      }
      for (int row = 0; row <= rows; row++)
      {
        gfx.setColor(11331071);
        gfx.drawLine(x + 1, y - 1 - height / rows * row, x + width, y - 1 - height / rows * row);
        gfx.setColor(0);
        // Draws single black pixels where the grid lines cross.
        for (int column = 0; column <= columns; column++) {
          gfx.drawLine(x + 1 + width / columns * column, y - 1 - height / rows * row, x + 1 + width / columns * column,
            y - 1 - height / rows * row);
        }
      }
    }
    gfx.setColor(0);
    gfx.drawLine(x - 1, y + 1, x - 1, graphEndY);
    gfx.drawLine(x - 1, y + 1, graphEndX, y + 1);
    // These four short lines form the arrowheads at the far ends of the two axes.
    gfx.drawLine(graphEndX - 1, y, graphEndX - 1, y + 2);
    gfx.drawLine(graphEndX - 2, y - 1, graphEndX - 2, y + 3);
    gfx.drawLine(x - 2, graphEndY + 1, x, graphEndY + 1);
    gfx.drawLine(x - 3, graphEndY + 2, x + 1, graphEndY + 2);
    gfx.setColor(9348032);
    if (showColumnLabels)
    {
      commonSprites[0].setPalette(6);
      for (int column = 0; column <= columns; column++)
      {
        gfx.fillRect(x + 1 + column * (width / columns), y + 3, 1, 2);
        // Column numbers start at firstColumn and count up; a negative firstColumn draws the ticks
        // only.
        if (firstColumn >= 0) {
          commonSprites[0].drawNumber(gfx, firstColumn + column, x + 1 + column * (width / columns), y + 6, 17);
        }
      }
      commonSprites[0].drawString(gfx, xLabel, graphEndX + 1, y + 1, 6);
    }
    commonSprites[0].setPalette(6);
    int rowHeight;
    if ((rowHeight = height / rows) < 14) {
      rowHeight = 14;
    }
    for (int row = 0; row <= rows; row++)
    {
      gfx.fillRect(x - 4, y - 1 - row * rowHeight, 2, 1);
      if (row > 0)
      {
        if (rowLabels == 1) {
          levelSprites[0].paintFrame(gfx, 8 - row, x - 4 - 1 - 7, y - 1 - row * rowHeight, 0, 0, 0);
        } else if (rowLabels == 2) {
          commonSprites[0].drawNumber(gfx, 20 + (row - 1) * 20, x - 4 - 1, y - row * rowHeight, 10);
        }
      }
    }
    commonSprites[0].measureString(yLabel);
    int labelX;
    // The y-axis label is centred over the axis but kept at least 8 pixels from the left edge.
    if ((labelX = x - Resources.textWidth / 2) < 8) {
      labelX = 8;
    }
    commonSprites[0].drawString(gfx, yLabel, labelX, graphEndY - 1, 36);
  }

  /**
   * Paints one page of instructions for the current game on a black screen. Returns true when
   * drawWrapped reports text beyond this page, so the caller moves textPage on, and false on the
   * last page. The text normally comes from strings[158 + category * 3 + gameIndex], so category 2
   * game 1 reads string 165. In challenge mode or challenge type 1, the games listed in the
   * condition use the alternate indexes below.
   */
  private static boolean paintInstructions(int page)
  {
    gfx.setClip(0, 0, 240, 432);
    gfx.setColor(0);
    gfx.fillRect(0, 0, 240, 432);
    gfx.setColor(16750848);
    drawPanel(category, 113, 319);
    commonSprites[0].setPalette(6);
    drawBlinkingPrompt(commonSprites[0], 120, 375, 3);
    commonSprites[0].drawString(gfx, strings[205] + strings[58 + category], 120, 122, 17);
    commonSprites[3].setPalette(4);
    if (!challengeMode && challengeType != 1 || (category != 0 || gameIndex != 0) && (category != 3 || gameIndex != 0) && (category != 3 || gameIndex != 3))
    {
      if (commonSprites[0].drawWrapped(gfx, strings[158 + category * 3 + gameIndex], 120, 246, 198, 130, page, true) > 0) {
        return true;
      }
      return false;
    }
    int text = -1;
    if (category == 0 && gameIndex == 0) {
      text = 586;
    }
    if (category == 3 && gameIndex == 0) {
      text = 584;
    }
    if (commonSprites[0].drawWrapped(gfx, strings[text], 120, 246, 240, 130, page, true) > 0) {
      return true;
    }
    return false;
  }

  /**
   * Draws two nested rectangles in the given colour, then a grey outline one pixel outside them
   * with corners cut by 3 pixels; the buttons pass 0xeeeeee.
   */
  public static void drawFrame(int x, int y, int width, int height, int unused, int color)
  {
    gfx.setColor(color);
    for (int n = 0; n < 2; n++) {
      gfx.drawRect(x - n, y - 2 + n, width + (n << 1), height + (2 - (n << 1)));
    }
    gfx.setColor(4473924);
    gfx.drawLine(x - 2, y + height - 2, x - 2, y);
    gfx.drawLine(x - 2, y, x + 1, y - 2 - 1);
    gfx.drawLine(x + 1, y - 2 - 1, x + width - 1, y - 2 - 1);
    gfx.drawLine(x + width - 1, y - 2 - 1, x + width + 2, y);
    gfx.drawLine(x + width + 2, y, x + width + 2, y + height - 2);
    gfx.drawLine(x + width + 2, y + height - 2, x + width - 1, y + height + 1);
    gfx.drawLine(x + width - 1, y + height + 1, x + 1, y + height + 1);
    gfx.drawLine(x + 1, y + height + 1, x - 2, y + height - 2);
  }

  /**
   * Same look as the 220 by 41 drawButton with frame 1, but registers no touch area.
   */
  public static void drawWideButton(int x, int y, int palette, boolean selected)
  {
    if (selected && blinkOn)
    {
      x++;
      y++;
    }
    if ((keys | repeatKeys) != 0) {
      blinkCounter = 0;
    }
    commonSprites[15].setPalette(selected && blinkCounter % 20 < 10 ? palette : palette + 6);
    commonSprites[15].paintFrame(gfx, 1, x, y, 0, 0, 0);
    drawFrame(x - 110, y, 220, 41, 2, 15658734);
  }

  public static void drawButton(int touchIndex, int x, int y, int palette, boolean selected)
  {
    drawButton(touchIndex, 0, x, y, palette, selected, 1, 220, 41);
  }

  /**
   * Selected buttons shift one pixel right and down while blinkOn, the confirm blink from
   * updateMenu. Their palette alternates between palette and palette + 6 every 10 frames of
   * blinkCounter, and any key press resets the counter so the highlight restarts lit. Unselected
   * buttons stay on palette + 6. The frame is centred on x, and unless touchIndex is -1 a touch
   * area 2 pixels larger on each side is registered in group 2 with the given key code.
   */
  private static void drawButton(int touchIndex, int key, int x, int y, int palette, boolean selected, int frame, int width, int height)
  {
    if (selected && blinkOn)
    {
      x++;
      y++;
    }
    if ((keys | repeatKeys) != 0) {
      blinkCounter = 0;
    }
    commonSprites[15].setPalette(selected && blinkCounter % 20 < 10 ? palette : palette + 6);
    commonSprites[15].paintFrame(gfx, frame, x, y, 0, 0, 0);
    int left;
    drawFrame(left = x - (width >> 1), y, width, height, 2, 15658734);
    if (touchIndex != -1) {
      setTouchArea(touchIndex, left - 2, y - 2, width + 4, height + 4, 2, key);
    }
  }

  /**
   * Small 140 by 20 button using sprite frame 3, always centred at x 120.
   */
  private static void drawChoiceButton(int touchIndex, int unusedX, int y, int palette, boolean selected)
  {
    drawButton(touchIndex, 0, 120, y, palette, selected, 3, 140, 20);
  }

  /**
   * Draws a 20-row bar at y 2 in the theme's title colour between white strips at rows 0-1 and
   * 22-24; GameScreens.plainTheme forces theme 0.
   */
  public static void drawTitleBar(int theme)
  {
    if (GameScreens.plainTheme) {
      theme = 0;
    }
    gfx.setColor(titleBarColors[theme]);
    gfx.fillRect(0, 2, 240, 20);
    gfx.setColor(16777215);
    gfx.fillRect(0, 0, 240, 2);
    gfx.fillRect(0, 22, 240, 3);
  }

  /**
   * Arms the timer with a limit in seconds and no elapsed time; only mode 1 counts in updateTimer.
   */
  public static void startTimer(int mode, int seconds)
  {
    timerMode = mode;
    timerSeconds = seconds;
    timerElapsed = 0;
  }

  /**
   * Advances the timer by frameDelta. Nothing is added in timerState 0, nor in state 2 unless
   * force is set; state 3 halves the delta, and force cancels the halving. In mode 1 a warning
   * clip is requested on every call in the last 15 seconds (sound 1) and the last 5 (sound 0),
   * judged before this frame's time is added: a 60-second limit with 46500 ms elapsed leaves 14,
   * so sound 1. Returns true once elapsed passes the limit.
   */
  public static boolean updateTimer(boolean force)
  {
    if (timerState != 0 && (timerState != 2 || force))
    {
      int remaining = timerSeconds - timerElapsed / 1000;
      long delta = frameDelta;
      if (timerState == 3 && !force) {
        delta = frameDelta >> 1;
      }
      switch (timerMode)
      {
      case 1:
        if (remaining <= 5) {
          playSound(0);
        } else if (remaining <= 15) {
          playSound(1);
        }
        if (!timerPaused) {
          timerElapsed = (int) (timerElapsed + delta);
        }
        // Every call past the limit repeats the sound and, in challenge type 0, the counter
        // increment, so callers act on the first true.
        if (timerElapsed > timerSeconds * 1000)
        {
          playSound(2);
          if (challengeType == 0)
          {
            int counter;
            switch (category)
            {
            case 0:
              counter = 585;
              break;
            case 1:
              counter = 586;
              break;
            case 2:
              counter = 587;
              break;
            case 3:
              counter = 588;
              break;
            case 4:
              counter = 589;
              break;
            default:
              counter = -1;
              break;
            }
            // Counts timeouts per category in save bytes 585 to 589.
            saveData[counter] = (byte) (saveData[counter] + 1);
            Resources.resetCache();
          }
          return true;
        }
        break;
      default:
        break;
      }
      return false;
    }
    return false;
  }

  /**
   * Shows the remaining whole seconds, never below 0, as two digit frames of commonSprites[6] at x
   * 2 and 17, so 37 seconds draws frames 3 and 7. From 15 seconds down the digits blink: they are
   * hidden whenever bit 0x200 of the elapsed milliseconds is clear, giving 512 ms off and 512 ms
   * on.
   */
  public static void paintTimer()
  {
    switch (timerMode)
    {
    case 0:
      return;
    case 1:
    case 2:
    case 3:
    {
      int left;
      int remaining = (left = timerSeconds - timerElapsed / 1000) < 0 ? 0 : left;
      boolean hidden = false;
      if (remaining <= 15)
      {
        commonSprites[7].setPalette(2);
        if ((timerElapsed & 0x200) == 0) {
          hidden = true;
        }
      }
      else
      {
        commonSprites[7].setPalette(3);
      }
      if (!hidden)
      {
        commonSprites[6].paintFrame(gfx, remaining / 10, 2, 11, 0, 0, 0);
        commonSprites[6].paintFrame(gfx, remaining % 10, 17, 11, 0, 0, 0);
      }
      break;
    }
    default:
      break;
    }
  }

  /**
   * Restores the mascot and dialog defaults: position and target 0, steps of 1 so no move is
   * pending, commonSprites[3] with palette 4 for titles, commonSprites[0] with palette 6 for text,
   * and an empty animation queue. commonSprites 0 and 3 must be loaded.
   */
  public static void resetMascot()
  {
    mascotAnimIndex = 0;
    mascotAnimCount = 0;
    mascotRepeat = 0;
    mascotX = 0;
    mascotY = 0;
    mascotTargetX = 0;
    mascotTargetY = 0;
    dialogVisible = true;
    mascotStepX = 1;
    mascotStepY = 1;
    titleFont = commonSprites[3];
    titlePalette = 4;
    textFont = commonSprites[0];
    textPalette = 6;
    dialogQueueIndex = 0;
    mascotAnimCount = 0;
  }

  /**
   * Appends an animation with a play count; a count of 0 loops forever and so ends a sequence. The
   * queue holds 10 entries, and resetMascot empties it.
   */
  public static void addMascotAnim(int animation, int repeats)
  {
    mascotAnims[mascotAnimCount] = animation;
    mascotRepeats[mascotAnimCount] = repeats;
    mascotAnimCount++;
  }

  /**
   * Starts the first queued animation; mascotRepeat holds the plays still owed after this one.
   */
  public static void startMascotAnims()
  {
    mascotAnimIndex = 0;
    mascotRepeat = mascotRepeats[mascotAnimIndex] - 1;
    mascot.setAnimation(mascotAnims[mascotAnimIndex], false);
  }

  public static void setMascotPosition(int x, int y)
  {
    mascotTargetX = x;
    mascotX = x;
    mascotTargetY = y;
    mascotY = y;
  }

  /**
   * Sets the target and stores the absolute distance on each axis as the step, which updateMascot
   * halves every frame.
   */
  public static void moveMascotTo(int x, int y)
  {
    mascotTargetX = x;
    mascotTargetY = y;
    if (mascotX > mascotTargetX) {
      mascotStepX = mascotX - mascotTargetX;
    } else {
      mascotStepX = mascotTargetX - mascotX;
    }
    if (mascotY > mascotTargetY)
    {
      mascotStepY = mascotY - mascotTargetY;
      return;
    }
    mascotStepY = mascotTargetY - mascotY;
  }

  /**
   * keepTextPage lets updateTips refresh the text every frame without resetting the page being
   * shown.
   */
  public static void setDialogText(String title, String text)
  {
    dialogTitle = title;
    dialogText = text;
    if (!keepTextPage) {
      textPage = 0;
    }
  }

  public static void setTitleFont(Resources font, int unused)
  {
    titleFont = font;
    titlePalette = 10;
  }

  /**
   * dialogSlide starts at the full height, so paintDialog begins with the band collapsed and opens
   * it by halving the slide each frame.
   */
  public static void setDialogBounds(int top, int bottom)
  {
    dialogTop = top;
    dialogBottom = bottom;
    dialogSlide = bottom - dialogTop;
  }

  public static String getDialogText()
  {
    return dialogText;
  }

  public static void updateMascot()
  {
    // halve the remaining distance each frame
    if (mascotX < mascotTargetX)
    {
      // Moving from x 0 to 70, the steps 35, 17, 8, 4, 2, 1, 0 put x at 35, 53, 62, 66, 68, 69 and
      // 70, reaching the target after seven calls.
      mascotStepX >>= 1;
      mascotX = mascotTargetX - mascotStepX;
    }
    else if (mascotX > mascotTargetX)
    {
      mascotStepX >>= 1;
      mascotX = mascotTargetX + mascotStepX;
    }
    if (mascotY < mascotTargetY)
    {
      mascotStepY >>= 1;
      mascotY = mascotTargetY - mascotStepY;
      return;
    }
    if (mascotY > mascotTargetY)
    {
      mascotStepY >>= 1;
      mascotY = mascotTargetY + mascotStepY;
    }
  }

  /**
   * Draws the dialog band between the slide-adjusted bounds, the optional title and the paged text
   * from textLeft to x 229. It then advances the mascot's animation queue and paints the mascot at
   * its position. Themes below 0 and themes 5 and 6 fall back to 0, as does any theme when
   * plainTheme or the tips quiz is active.
   */
  public static void paintDialog(Graphics graphics, int theme, int textLeft)
  {
    if (theme < 0 || theme == 5 || theme == 6) {
      theme = 0;
    }
    if (!dialogVisible) {
      return;
    }
    int top = dialogTop;
    int bottom = dialogBottom;
    // Bounds 6 to 181 start with a slide of 175. The first frame draws from 181 to 6, an inverted
    // band of which only the rims show, and later frames draw 93 to 94, then 49 to 138, as the
    // slide halves through 87, 43, 21, 10, 5, 2 and 1 and the band reaches full size.
    if (dialogSlide > 1)
    {
      top = dialogTop + dialogSlide;
      bottom = dialogBottom - dialogSlide;
      dialogSlide >>= 1;
    }
    if (!GameScreens.plainTheme && !GameScreens.inTipsQuiz) {
      drawBackgroundBand(theme, top, bottom);
    } else {
      drawBackgroundBand(0, top, bottom);
    }
    top += 4;
    titleFont.setPalette(titlePalette);
    if (dialogTitle != "") {
      titleFont.drawWrapped(gfx, dialogTitle, textLeft, top, 229 - textLeft, bottom - top - ((titleFont.fontInfo[0] & 0xff) + titleFont.lineGap), 0, true, 20);
    }
    textFont.setPalette(textPalette);
    // The text starts below the title: one text line height plus its gap, then Resources.lineCount
    // title lines, read right after the title is drawn.
    int titleHeight = dialogTitle == "" ? 0 : (textFont.fontInfo[0] & 0xff) + textFont.lineGap + Resources.lineCount * ((titleFont.fontInfo[0] & 0xff) + titleFont.lineGap) - 1;
    // A positive return means more text remains, which moves textPage on; otherwise paging
    // restarts at 0.
    if (textFont.drawWrapped(gfx, dialogText, textLeft, top + titleHeight, 229 - textLeft, bottom - top - ((textFont.fontInfo[0] & 0xff) + textFont.lineGap >> 1) - titleHeight + textFont.extraLineHeight(), textPage, true, 20)
      > 0) {
      textPage++;
    } else {
      textPage = 0;
    }
    int x = mascotX;
    int y = mascotY;
    if (dialogVisible)
    {
      // With the queue (0, 1), (3, 2), (0, 0), animation 0 plays once, 3 plays twice, and then 0
      // repeats forever, because a count of 0 never advances the index.
      if (mascot.isAnimationDone())
      {
        if (mascotRepeats[mascotAnimIndex] > 0)
        {
          if (mascotRepeat == 0)
          {
            mascotAnimIndex++;
            mascotRepeat = mascotRepeats[mascotAnimIndex] - 1;
          }
          else
          {
            mascotRepeat--;
          }
        }
        mascot.setAnimation(mascotAnims[mascotAnimIndex], false);
      }
      mascot.paintAnimation(graphics, x, y, 0, 0, 0);
    }
  }

  static void setDialogVisible(boolean visible)
  {
    dialogVisible = visible;
  }

  public static void clearDialogQueue()
  {
    dialogQueueIndex = 0;
    dialogQueueSize = 0;
  }

  /**
   * Appends a line; the queue holds three, and clearDialogQueue empties it.
   */
  public static void queueDialog(String text)
  {
    dialogQueue[dialogQueueSize] = text;
    dialogQueueSize++;
  }

  /**
   * Shows the next queued line with no title and returns false, or returns true once every queued
   * line has been shown.
   */
  public static boolean showNextDialog()
  {
    if (dialogQueueIndex >= dialogQueueSize) {
      return true;
    }
    setDialogText("", dialogQueue[dialogQueueIndex++]);
    return false;
  }

  /**
   * Resets the menu to plain single-column stepping with the given item count, selection and
   * reachable-item mask, and stops any confirm blink.
   */
  public static void initMenu(int unused, int itemCount, int selection, int mask)
  {
    menuFlags = 0;
    menuItemCount = itemCount;
    menuSelection = selection;
    menuMask = mask;
    confirming = false;
    blinkOn = false;
    confirmTimer = 8;
  }

  /**
   * Handles one frame of menu input and returns true only when a confirm blink finishes. The
   * select bits 0x40020, or soft key 2, start an 8-call blink: blinkOn is true for the first four
   * calls and false after them, and the eighth returns true. Bits 0x4004 and 0x8010 step back and
   * 0x20100 and 0x10040 step forward; each pairs a mapped control code with digit 2, 4, 8 or 6.
   */
  public static boolean updateMenu()
  {
    if (confirming)
    {
      blinkOn = confirmTimer > 4;
      // Reached only on a call after the one that returned true: the blink resets and confirming
      // ends.
      if (confirmTimer == 0)
      {
        confirming = false;
        blinkOn = false;
        confirmTimer = 8;
      }
      if (--confirmTimer == 0) {
        return true;
      }
      return false;
    }
    if ((keys | repeatKeys) != 0)
    {
      int previous = menuSelection;
      boolean moved = false;
      if ((keys & 0x4004) != 0)
      {
        textPage = 0;
        moved = true;
        if (menuFlags == 0)
        {
          // Steps back over items whose mask bit is clear: with mask 0b1011 and 4 items, starting
          // from item 3 this stops at 1, skipping 2. Going below 0 wraps to the last item without
          // checking its mask, except in state 12, which keeps the old selection.
          do
          {
            if (--menuSelection < 0)
            {
              if (stateStack[stateHead] != 12) {
                menuSelection = menuItemCount - 1;
              } else {
                menuSelection = previous;
              }
              moved = true;
              break;
            }
          } while ((1 << menuSelection & menuMask) == 0);
        }
        else
        {
          // With any menuFlags set, the selection moves one item with no mask check; bit 2 then
          // adds a second step, so vertical keys move a whole row of two.
          menuSelection--;
        }
        if ((menuFlags & 2) != 0 && (previous != menuItemCount - 1 || previousSelection != menuSelection)) {
          menuSelection--;
        }
      }
      else if ((keys & 0x20100) != 0)
      {
        textPage = 0;
        moved = true;
        if (menuFlags == 0)
        {
          // From the last of 4 items this wraps straight to 0 without a mask check; from item 1
          // with mask 0b1011 it skips 2 and stops at 3.
          do
          {
            if (++menuSelection >= menuItemCount)
            {
              menuSelection = 0;
              moved = true;
              break;
            }
          } while ((1 << menuSelection & menuMask) == 0);
        }
        else
        {
          menuSelection++;
        }
        if ((menuFlags & 2) != 0) {
          menuSelection++;
        }
      }
      else if ((keys & 0x8010) != 0)
      {
        textPage = 0;
        moved = true;
        // In two-column mode, 0x8010 moves an odd item to the even one before it, and 0x10040
        // moves an even item to the odd one after it. Moving the other way inside a row happens
        // only with bit 1 set, and item 4 does not move on 0x10040.
        if ((menuFlags & 2) != 0 && (menuSelection & 1) == 0)
        {
          if ((menuFlags & 1) != 0) {
            menuSelection++;
          } else {
            moved = false;
          }
        }
        else if (menuFlags == 0)
        {
          do
          {
            if (--menuSelection < 0)
            {
              if (stateStack[stateHead] != 12) {
                menuSelection = menuItemCount - 1;
              } else {
                menuSelection = previous;
              }
              moved = true;
              break;
            }
          } while ((1 << menuSelection & menuMask) == 0);
        }
        else
        {
          menuSelection--;
        }
      }
      else if ((keys & 0x10040) != 0)
      {
        textPage = 0;
        moved = true;
        if ((menuFlags & 2) != 0)
        {
          if ((menuSelection & 1) != 0)
          {
            if ((menuFlags & 1) != 0) {
              menuSelection--;
            } else {
              moved = false;
            }
          }
          else if (menuSelection == 4)
          {
            moved = false;
          }
          else
          {
            menuSelection++;
          }
        }
        else if (menuFlags == 0)
        {
          do
          {
            if (++menuSelection >= menuItemCount)
            {
              menuSelection = 0;
              moved = true;
              break;
            }
          } while ((1 << menuSelection & menuMask) == 0);
        }
        else
        {
          menuSelection++;
        }
      }
      else if ((keys & 0x40020) != 0 || softKeyPressed == 2)
      {
        confirming = true;
        return false;
      }
      // Out-of-range results wrap when bit 1 is set and clamp otherwise; a clamped value of
      // exactly 6 or -2 counts as no move, so no sound plays.
      if (menuSelection >= menuItemCount)
      {
        if ((menuFlags & 1) != 0)
        {
          menuSelection = 0;
          moved = true;
        }
        else
        {
          if (menuSelection == 6) {
            moved = false;
          }
          menuSelection = menuItemCount - 1;
        }
      }
      else if (menuSelection < 0)
      {
        if ((menuFlags & 1) != 0)
        {
          menuSelection = menuItemCount - 1;
          moved = true;
        }
        else
        {
          if (menuSelection == -2) {
            moved = false;
          }
          menuSelection = 0;
        }
      }
      // In demo mode, demoMode is lowered only around the call that plays sound 11 and is raised
      // again after it.
      if (GameScreens.demoMode)
      {
        GameScreens.demoMode = false;
        if (moved) {
          playSound(11);
        }
        GameScreens.demoMode = true;
      }
      else if (moved)
      {
        playSound(1);
      }
      if (previous != menuSelection) {
        previousSelection = previous;
      }
    }
    return false;
  }

  /**
   * Picks a greeting from the 12-hour clock stored by updateDate and appends the name saved at
   * offset 7. Before noon, hours 0 to 5 use string 354 and later hours 352; after noon, hour 11
   * uses 354 and earlier hours 353, so late night and early morning share 354. updateDate must run
   * first.
   */
  public static String getGreeting()
  {
    String greeting;
    if (amPm == 0)
    {
      String text = strings[hour < 6 ? 354 : 352];
      greeting = text + getSaveName(7);
    }
    else
    {
      String text = strings[hour > 10 ? 354 : 353];
      greeting = text + getSaveName(7);
    }
    return greeting;
  }

  /**
   * Resets the per-run counters, reloads lifetime stats and reads this game's row of gameParams.
   * The row starts at 3 + gameParams[1] + gameParams[2] * (state - 15): with 10 and 12 in those
   * entries and state 17 it starts at 37, so fastStart and fastEnd come from entries 45 and 46. It
   * then picks the level window and starting level, and sets a 3999 ms countdown with the timer
   * paused.
   */
  public static void startGame()
  {
    sessionAnswers = 0;
    sessionCorrect = 0;
    sessionReaction = 0;
    loadStats();
    timerElapsed = 0;
    timerPaused = true;
    int base = 3 + gameParams[1] + gameParams[2] * (stateStack[stateHead] - 15);
    fastStart = gameParams[base + 8];
    fastEnd = gameParams[base + 9];
    slowStart = gameParams[base + 10];
    slowEnd = gameParams[base + 11];
    minPoints = gameParams[base + 6];
    maxPoints = gameParams[base + 7];
    modeScores[0] = gameParams[base + 3];
    modeScores[1] = gameParams[base + 4];
    modeScores[2] = gameParams[base + 5];
    // Limits move linearly from the start value at level 0 toward the end value at level 100:
    // start 2000, end 1000 and level 50 give 1500.
    fastLimit = fastStart + level * (fastEnd - fastStart) / 100;
    slowLimit = slowStart + level * (slowEnd - slowStart) / 100;
    score = 0;
    reactionTime = -1;
    streak = 0;
    correctCount = 0;
    wrongCount = 0;
    points = 0;
    if (gameMode == 0)
    {
      startLevel = 0;
      // When save byte 535 is 0, mode 0 starts at level 0. Otherwise it starts from a per-category
      // level in the 6-byte row chosen by that byte, and the window runs from 10 below to 20 above
      // it.
      if (saveData[535] > 0) {
        startLevel = saveData[481 + saveData[535] * 6 + category];
      }
      minLevel = (byte) (startLevel - 10);
      maxLevel = (byte) (startLevel + 20);
    }
    else
    {
      // Other modes use thirds of 0 to 99 by difficulty: 0 gives 0 to 32, 1 gives 33 to 65, and 2
      // gives 66 to 99.
      minLevel = startLevel = (byte) (difficulty * 100 / 3);
      maxLevel = (byte) ((difficulty + 1) * 100 / 3 - 1);
    }
    if (startLevel < 0) {
      startLevel = 0;
    }
    if (startLevel > 99) {
      startLevel = 99;
    }
    if (minLevel < 0) {
      minLevel = 0;
    }
    if (maxLevel >= 100) {
      maxLevel = 99;
    }
    // Challenge mode resumes the level saved for the current profile at byte 578 + profileIndex
    // and allows the full range.
    if (challengeMode)
    {
      level = saveData[578 + GameScreens.profileIndex];
      startLevel = saveData[578 + GameScreens.profileIndex];
      minLevel = 0;
      maxLevel = 99;
    }
    else
    {
      level = startLevel;
    }
    grade = 5;
    countdown = 3999;
    shakeTimer = 0;
    countdownStage = 0;
    tipStep = 4;
    category = GameScreens.categoryOf(stateStack[stateHead]);
    triesLeft = 3;
    choice = 0;
  }

  /**
   * Clamps to -127..100 before the byte cast so the cast cannot wrap, then into [minLevel,
   * maxLevel].
   */
  private static void setLevel(int value)
  {
    if (value > 100) {
      value = 100;
    }
    if (value < -127) {
      value = -127;
    }
    if ((level = (byte) value) < minLevel)
    {
      level = minLevel;
      return;
    }
    if (level > maxLevel) {
      level = maxLevel;
    }
  }

  /**
   * Scores one answer by updating the session counters, score, points, streak, level, reaction
   * limits and grade, and picks a sound. reactionTime must hold this question's milliseconds, and
   * it is reset to -1 at the end.
   */
  public static void registerAnswer(boolean correct)
  {
    sessionAnswers++;
    sessionReaction += reactionTime;
    resultAnimPending = true;
    int gained;
    if (correct)
    {
      sessionCorrect++;
      if (gameMode == 0)
      {
        int base = 3 + gameParams[1] + gameParams[2] * (stateStack[stateHead] - 15);
        // Mode 0 reads the base score from the game's row by level band: 0 to 33, 34 to 66, and 67
        // up.
        if (level <= 33) {
          gained = 0 + gameParams[base];
        } else if (level <= 66) {
          gained = 0 + gameParams[base + 1];
        } else {
          gained = 0 + gameParams[base + 2];
        }
      }
      else
      {
        // Other modes index modeScores by level / 34: 0 for levels 0 to 33, 1 for 34 to 67, and 2
        // from 68. State 17 adds half again.
        gained = 0 + modeScores[level / 34];
        if (17 == stateStack[stateHead]) {
          gained += gained / 2;
        }
      }
      int sound = -1;
      int pointsPercent;
      // Below fastLimit the score is scaled by gameParams[3] percent and points by gameParams[9];
      // above slowLimit by gameParams[4] and gameParams[10], with no sound; in between both stay
      // at 100%.
      if (reactionTime < fastLimit)
      {
        speedRating = 1;
        gained = gameParams[3] * gained / 100;
        pointsPercent = gameParams[9];
        sound = 7;
      }
      else if (reactionTime > slowLimit)
      {
        speedRating = -1;
        gained = gameParams[4] * gained / 100;
        pointsPercent = gameParams[10];
      }
      else
      {
        speedRating = 0;
        pointsPercent = 100;
        sound = 6;
      }
      // Streak multipliers from gameParams 5, 6 and 7 apply at streaks of 5 to 9, 10 to 14, and 15
      // and up, as percentages of the score so far.
      if (++streak >= 5)
      {
        if (streak < 10) {
          gained = gameParams[5] * gained / 100;
        } else if (streak < 15) {
          gained = gameParams[6] * gained / 100;
        } else {
          gained = gameParams[7] * gained / 100;
        }
      }
      // With more than 15 seconds left, every fifth answer of a streak plays sound 8, 9 or 10
      // instead: a streak of 5 gives 8, 10 gives 9, and 15 or more give 10.
      if (timerSeconds - timerElapsed / 1000 > 15 && streak % 5 == 0) {
        sound = 8 + (streak > 15 ? 2 : streak / 5 - 1);
      }
      if (sound >= 0) {
        playSound(sound);
      }
      correctCount++;
      // Points follow the level's value between minPoints and maxPoints, times the speed
      // percentage: 10 and 50 at level 50 with 100% add 30.
      points += (minPoints + (maxPoints - minPoints) * level / 100) * pointsPercent / 100;
    }
    else
    {
      if (gameMode == 0)
      {
        int base = 3 + gameParams[1] + gameParams[2] * (stateStack[stateHead] - 15);
        if (level <= 33) {
          gained = 0 - gameParams[base];
        } else if (level <= 66) {
          gained = 0 - gameParams[base + 1];
        } else {
          gained = 0 - gameParams[base + 2];
        }
      }
      else
      {
        gained = 0 - modeScores[level / 34];
      }
      wrongCount++;
      streak = 0;
      // A wrong answer takes off the level's full value, never going below 0.
      if ((points -= minPoints + (maxPoints - minPoints) * level / 100) < 0) {
        points = 0;
      }
      playSound(5);
      vibrate();
    }
    score += gained;
    // Outside practice each answer moves the level one step within the window; practice uses up a
    // try either way and jumps 10 levels on a correct answer.
    if (correct)
    {
      if (practiceMode)
      {
        triesLeft--;
        bonusCount++;
        level += 10;
      }
      else if (level < 99)
      {
        setLevel(level + 1);
      }
    }
    else if (practiceMode)
    {
      triesLeft--;
    }
    else if (level > 0)
    {
      setLevel(level - 1);
    }
    fastLimit = fastStart + level * (fastEnd - fastStart) / 100;
    slowLimit = slowStart + level * (slowEnd - slowStart) / 100;
    reactionTime = -1;
    int total;
    // Grade 0 needs 1000 points or more, and each grade below it needs 200 fewer, down to 5 under
    // 200.
    grade = (total = points) >= 1000 ? 0 : total >= 800 ? 1 : total >= 600 ? 2 : total >= 400 ? 3 : total >= 200 ? 4 : 5;
  }

  /**
   * Counts reaction time while it is running, and opens state 40 when soft key 2 is pressed once
   * the sub-state is past 0.
   */
  public static void updateReaction()
  {
    if (reactionTime >= 0) {
      reactionTime = (int) (reactionTime + frameDelta);
    }
    if (subState > 0 && checkSoftKeys() && softKeyPressed == 2) {
      switchState(40);
    }
  }

  /**
   * Outside practice, shows level + 1 right-aligned at x 238, so level 41 shows 42, with frame 90
   * of the same sprite just left of the number. Soft keys are drawn unless in demo mode.
   */
  public static void paintGameHud()
  {
    if (!practiceMode)
    {
      gfx.setClip(0, 0, 240, 432);
      gfx.setClip(0, 0, 240, 432);
      commonSprites[8].setPalette(4);
      commonSprites[8].drawString(gfx, "" + (level + 1), 238, 8, 8);
      commonSprites[8].measureString("" + (level + 1));
      int width = Resources.textWidth;
      commonSprites[8].setPalette(4);
      commonSprites[8].paintFrame(gfx, 90, 240 - width - 3, 8, 0, 0, 0);
    }
    if (!GameScreens.demoMode) {
      paintSoftKeys();
    }
  }

  /**
   * Writes the run into saveData and the lifetime totals. Challenge types 1 and 2 add points and
   * levels to their own totals and keep the level per profile. Mode 0 moves the category's saved
   * level by a share of the points above 200. Other modes count plays for the favourite
   * statistics.
   */
  public static void saveResults()
  {
    if (challengeMode)
    {
      if (challengeType == 1)
      {
        setSaveInt(568, points + getSaveInt(568));
        setSaveShort(566, level + getSaveShort(566));
      }
      else if (challengeType == 2)
      {
        setSaveInt(574, points + getSaveInt(574));
        setSaveShort(572, level + getSaveShort(572));
      }
      saveData[578 + GameScreens.profileIndex] = level;
      if (!practiceMode) {
        totalTime += 60;
      }
    }
    else if (gameMode == 0)
    {
      int change;
      // Points above 200 count at 75% and a shortfall below 200 counts double, then the result is
      // rounded to whole levels per 100. 600 points give 300 and +3 levels; 0 points give -150,
      // doubled to -300, and (-300 + 50) / 100 = -2, since division truncates toward zero.
      if ((change = (points - 200) * 75 / 100) < 0) {
        change <<= 1;
      }
      int rounded = (change + 50) / 100;
      int newLevel;
      if ((newLevel = startLevel + rounded) > 100) {
        newLevel = 100;
      }
      if (newLevel < 0) {
        newLevel = 0;
      }
      saveData[481 + category] = (byte) newLevel;
      categoryScores[category] = points;
      if (!practiceMode) {
        totalTime += 60;
      }
    }
    else if (!practiceMode)
    {
      totalTime += 90;
      gamePlays[category * 3 + gameIndex]++;
      categoryPlays[category]++;
      // Favourites change only when a count strictly exceeds the record, so ties keep the earlier
      // favourite.
      if (categoryPlays[category] > favoriteCategoryCount)
      {
        favoriteCategoryCount = categoryPlays[category];
        favoriteCategory = category;
      }
      if (gamePlays[category * 3 + gameIndex] > favoriteGameCount)
      {
        favoriteGameCount = gamePlays[category * 3 + gameIndex];
        favoriteGame = category * 3 + gameIndex;
      }
    }
    if (!practiceMode)
    {
      // A total that overflows past the int range turns negative and is set back to 0.
      if ((totalAnswers += sessionAnswers) < 0) {
        totalAnswers = 0;
      }
      if ((totalCorrect += sessionCorrect) < 0) {
        totalCorrect = 0;
      }
      if ((totalReaction += sessionReaction) < 0) {
        totalReaction = 0;
      }
      // Layout: total time at 648, answers at 652, correct answers at 656, reaction sum at 660,
      // favourites at 664 and 665, then 15 play counts from 666, 5 category counts from 746, and
      // the favourite counts at 766 and 770.
      setSaveInt(648, totalTime);
      setSaveInt(652, totalAnswers);
      setSaveInt(656, totalCorrect);
      setSaveInt(660, totalReaction);
      saveData[664] = (byte) favoriteCategory;
      saveData[665] = (byte) favoriteGame;
      setSaveInt(770, favoriteCategoryCount);
      setSaveInt(766, favoriteGameCount);
      for (int n = 0; n < gamePlays.length; n++) {
        setSaveInt(666 + (n << 2), gamePlays[n]);
      }
      for (int n = 0; n < categoryPlays.length; n++) {
        setSaveInt(746 + (n << 2), categoryPlays[n]);
      }
    }
  }

  /**
   * Month names are strings 92 to 103, because Calendar months count from 0. hour is the 12-hour
   * field and amPm 0 means morning; getGreeting uses both.
   */
  public static void updateDate()
  {
    Calendar now;
    day = (now = Calendar.getInstance()).get(Calendar.DAY_OF_MONTH);
    year = now.get(Calendar.YEAR);
    month = now.get(Calendar.MONTH);
    hour = now.get(Calendar.HOUR);
    hourOfDay = now.get(Calendar.HOUR_OF_DAY);
    minute = now.get(Calendar.MINUTE);
    String monthName = strings[92 + month];
    String dayAndMonth = "" + day + "" + monthName;
    dateText = dayAndMonth + " " + year;
    amPm = now.get(Calendar.AM_PM);
  }

  /**
   * Reloads the lifetime totals from saveData and builds two texts. One is the days since a day
   * number stored at offset 774, or string 551 while save byte 641 is 0; the other is how many of
   * the 15 bits at offset 541 are still clear.
   */
  static void loadStats()
  {
    if (saveData[641] == 0)
    {
      daysText = strings[551];
    }
    else
    {
      // Whole days since the epoch in UTC: milliseconds to hours, then hours / 24.
      int today = (int) (System.currentTimeMillis() / 1000L / 60L / 60L) / 24;
      int days = today - getSaveInt(774);
      daysText = "" + days + " " + strings[549];
    }
    int done = 0;
    int bits = getSaveInt(541);
    // After resetSaveData sets bits 0, 3, 6, 9 and 12, five bits are set, so the text reads 10.
    for (int n = 0; n < 15; n++) {
      done += bits >> n & 1;
    }
    remainingText = "" + (15 - done);
    totalTime = getSaveInt(648);
    totalAnswers = getSaveInt(652);
    totalCorrect = getSaveInt(656);
    totalReaction = getSaveInt(660);
    favoriteCategory = saveData[664];
    favoriteGame = saveData[665];
    favoriteGameCount = getSaveInt(766);
    favoriteCategoryCount = getSaveInt(770);
    for (int n = 0; n < gamePlays.length; n++) {
      gamePlays[n] = getSaveInt(666 + (n << 2));
    }
    for (int n = 0; n < categoryPlays.length; n++) {
      categoryPlays[n] = getSaveInt(746 + (n << 2));
    }
  }

  public static void setDigitEntry(int value)
  {
    digitValue = value;
  }

  /**
   * Returns the lowest digit whose key bit is set this frame (bit n is digit n, from mapKey), or
   * -1. The digit is appended to digitValue, but any result of 9 or more is replaced by the digit
   * alone, so starting from 0, pressing 5 and then 3 gives 5 and then 3.
   */
  public static int readDigit(int unused)
  {
    int mask = 1;
    for (int digit = 0; digit < 10; digit++)
    {
      if ((keys & mask) != 0)
      {
        if ((digitValue = digitValue * 10 + digit) >= 9) {
          digitValue = digit;
        }
        return digitValue;
      }
      mask <<= 1;
    }
    return -1;
  }

  /**
   * Clamps the date digits in inputDigits after an edit to a field. Fields 0 and 1 bring the month
   * into 1 to 12 and then recheck the day. Fields 2 and 3 bring the day into the month's length.
   * Later fields bring the year into the coded range and then loop back to recheck the day.
   */
  public static void validateDate(int field)
  {
    while (true)
    {
      int yearValue = inputDigits[7] * 1000 + inputDigits[8] * 100 + inputDigits[9] * 10 + inputDigits[10];
      int monthValue = inputDigits[3] * 10 + inputDigits[4];
      int dayValue = inputDigits[5] * 10 + inputDigits[6];
      if (field < 2)
      {
        if (monthValue > 12)
        {
          inputDigits[3] = 1;
          inputDigits[4] = 2;
        }
        else if (monthValue <= 0)
        {
          inputDigits[3] = 0;
          inputDigits[4] = 1;
        }
        validateDate(2);
        return;
      }
      if (field < 4)
      {
        if (monthValue == 2)
        {
          // Gregorian rule: divisible by 4 but not by 100, or divisible by 400; a year divisible
          // by 100 but not by 400 gets 28 days.
          int february = yearValue % 4 == 0 && yearValue % 100 != 0 || yearValue % 400 == 0 ? 29 : 28;
          if (dayValue > february) {
            dayValue = february;
          } else if (dayValue <= 0) {
            dayValue = 1;
          }
        }
        else if (dayValue > GameScreens.daysInMonth[monthValue - 1])
        {
          dayValue = GameScreens.daysInMonth[monthValue - 1];
        }
        else if (dayValue <= 0)
        {
          dayValue = 1;
        }
        inputDigits[5] = dayValue / 10;
        inputDigits[6] = dayValue % 10;
        return;
      }
      // After the year is clamped the loop runs again with field 2, so a day of 29 in February
      // drops to 28 when the clamped year is not a leap year.
      if (yearValue > 2020)
      {
        inputDigits[7] = 2;
        inputDigits[8] = 0;
        inputDigits[9] = 2;
        inputDigits[10] = 0;
      }
      else if (yearValue < 1901)
      {
        inputDigits[7] = 1;
        inputDigits[8] = 9;
        inputDigits[9] = 0;
        inputDigits[10] = 1;
      }
      field = 2;
    }
  }

  public static void drawBrainMeter(int unused, int y, int value, boolean animate)
  {
    drawMeter(55, y, value, animate);
  }

  /**
   * With animate set, the frame advances every fourth call; each wrap back to frame 0 uses up one
   * of meterLoops, and once they are gone the static frame 14 is shown. The fill frame is 3 +
   * value / 10, or 16 + value / 15 in state 0, so a value of 47 gives 7 or 19. The percentage text
   * shows negative values as 0.
   */
  public static void drawMeter(int x, int y, int value, boolean animate)
  {
    Resources sprite = commonSprites[2];
    if (animate)
    {
      if (++meterTick % 4 == 0 && meterFrame < sprite.getFrameCount(0) && (meterFrame = (meterFrame + 1) % sprite.getFrameCount(0)) == 0 && meterLoops > 0) {
        meterLoops--;
      }
      if (meterLoops == 0) {
        sprite.paintFrame(gfx, 14, x, y, 0, 0, 0);
      } else {
        sprite.paintAnimationFrame(gfx, 0, meterFrame, x, y, 0, 0, 0);
      }
    }
    else
    {
      sprite.paintFrame(gfx, 0, x, y, 0, 0, 0);
    }
    if (stateStack[stateHead] != 0) {
      sprite.paintFrame(gfx, 3 + value / 10, x, y, 0, 0, 0);
    } else {
      sprite.paintFrame(gfx, 16 + value / 15, x, y, 0, 0, 0);
    }
    Resources font;
    int palette;
    if (largeMeterFont)
    {
      font = commonSprites[3];
      palette = 5;
    }
    else
    {
      font = commonSprites[0];
      palette = 6;
    }
    font.setPalette(palette);
    font.drawString(gfx, "" + (value > 0 ? value : 0) + "%", x, y, 17);
  }

  /**
   * A value of -5 collapses that key's touch area to nothing, and any other value restores its
   * default corner area; left maps to area 49 and right to 48. The pressed state is cleared.
   */
  public static void setSoftKeys(int right, int left)
  {
    if (left == -5) {
      setSoftKeyArea(0, 0, 0, 0, true);
    } else {
      resetSoftKeyAreas(true, false);
    }
    if (right == -5) {
      setSoftKeyArea(0, 0, 0, 0, false);
    } else {
      resetSoftKeyAreas(false, true);
    }
    rightSoftKey = right;
    leftSoftKey = left;
    softKeyPressed = 0;
  }

  /**
   * Bit 0x1000, the code of touch area 48, gives 1, and bit 0x2000, the code of area 49, gives 2;
   * 1 wins when both are set.
   */
  public static boolean checkSoftKeys()
  {
    if ((keys | repeatKeys) != 0)
    {
      if ((keys & 0x1000) != 0)
      {
        softKeyPressed = 1;
        return true;
      }
      if ((keys & 0x2000) != 0)
      {
        softKeyPressed = 2;
        return true;
      }
    }
    softKeyPressed = 0;
    return false;
  }

  /**
   * Values -1 to -4 pick frames 0 to 3 of commonSprites[1], with the right key at x 206 and the
   * left at x 2; other values draw nothing.
   */
  public static void paintSoftKeys()
  {
    if (rightSoftKey < 0 && rightSoftKey > -5) {
      commonSprites[1].paintFrame(gfx, -rightSoftKey - 1, 206, 401, 0, 0, 0);
    }
    if (leftSoftKey < 0 && leftSoftKey > -5) {
      commonSprites[1].paintFrame(gfx, -leftSoftKey - 1, 2, 401, 0, 0, 0);
    }
  }

  /**
   * Draws the ten digit keys, 1 to 9 then 0, five per row, through drawKeyGrid.
   */
  public static void drawKeypad(int unused, int left, int top, int height, int flags)
  {
    drawKeyGrid(keypadLabels, keypadCodes, 0, left, top, height, 5);
  }

  public static void drawKeyGrid(String[] labels, int[] codes, int left, int top, int height, int flags, int columns)
  {
    layoutKeyGrid(0, labels, codes, left, top, height, flags, columns, false);
  }

  /**
   * Lays out at a fixed place whatever the arguments: x centre 120, top 320, height 120, flags 3
   * and three columns.
   */
  public static void drawKeyGrid(int baseIndex, String[] labels, int[] codes, int left, int top, int height, int flags, int columns)
  {
    layoutKeyGrid(baseIndex, labels, codes, 120, 320, 120, 3, 3, false);
  }

  /**
   * Draws a grid of 40 by 40 buttons with labels, 45 rows apart, and registers each one's touch
   * area at index baseIndex + n with its key code. Null labels leave their cell empty.
   */
  private static void layoutKeyGrid(int baseIndex, String[] labels, int[] codes, int left, int top, int height, int flags, int columns, boolean unused)
  {
    keypadRowHeight = 44;
    int fullRows = labels.length / columns;
    int partialRow = labels.length % columns == 0 ? 0 : 1;
    // Rows round up: 10 labels in 3 columns make 4 rows and a height of 4 * 45 - 1 = 179. Flag 2
    // centres that in height, so 120 moves top by -30, while flag 0x20 places the grid above top.
    int gridHeight = (keypadRowHeight + keypadSpacing) * (fullRows + partialRow) - keypadSpacing;
    if ((flags & 2) != 0) {
      top += height - gridHeight >> 1;
    } else if ((flags & 0x20) != 0) {
      top -= gridHeight;
    }
    int style = 0;
    keypadRowHeight = 44;
    // Cells share the width left after a margin of left on both sides, each centred in its cell.
    // With flag 1, cells are a fixed 45 pixels wide and the grid is placed around x = left: left
    // 120 with 3 columns gives centres 80, 125 and 170.
    int cellWidth = (240 - (left << 1)) / columns;
    int firstX = left + (cellWidth >> 1);
    if ((flags & 1) != 0)
    {
      cellWidth = 40 + (keypadMargin + 2);
      firstX = left - (cellWidth * columns >> 1) + (keypadMargin + 2) + (cellWidth >> 1);
    }
    commonSprites[0].setPalette(6);
    int x = firstX;
    for (int n = 0; n < labels.length; n++)
    {
      if (n % columns == 0 && n > 0)
      {
        x = firstX;
        // With flag 8, a short last row is pushed right: one label left over in 3 columns moves
        // two cells over.
        if (labels.length - n < columns && (flags & 8) != 0) {
          x += cellWidth * (columns - (labels.length - n));
        }
        top += keypadRowHeight + keypadSpacing;
      }
      if (labels[n] != null)
      {
        boolean selected = touchedKey == baseIndex + n;
        if (style == 0) {
          drawButton(baseIndex + n, codes[n], x, top, selected ? 3 : 5, selected, 5, 40, 40);
        }
        commonSprites[0].drawString(gfx, labels[n], x, top + 20, 3);
      }
      x += cellWidth;
    }
  }

  /**
   * Layout 0 steps with bits 0x8010 and 0x10040, layout 1 with 0x4004 and 0x20100, and layout 2
   * jumps to the digit pressed, the lowest first. A choice of -1 first becomes the middle, (count
   * - 1) / 2, which is 1 for 4 items. After any key the choice wraps into 0 to count - 1: -1
   * becomes count - 1, and digit 9 with 4 items becomes 1. Always returns false.
   */
  public static boolean updateChoice(int layout, int count)
  {
    if (choice == -1) {
      choice = (count - 1) / 2;
    }
    if ((keys | repeatKeys) != 0)
    {
      if (layout == 0 && (keys & 0x8010) != 0 || layout == 1 && (keys & 0x4004) != 0)
      {
        choice--;
      }
      else if (layout == 0 && (keys & 0x10040) != 0 || layout == 1 && (keys & 0x20100) != 0)
      {
        choice++;
      }
      else if (layout == 2 && (keys & 0x3ff) != 0)
      {
        if ((keys & 1) != 0) {
          choice = 0;
        } else if ((keys & 2) != 0) {
          choice = 1;
        } else if ((keys & 4) != 0) {
          choice = 2;
        } else if ((keys & 8) != 0) {
          choice = 3;
        } else if ((keys & 0x10) != 0) {
          choice = 4;
        } else if ((keys & 0x20) != 0) {
          choice = 5;
        } else if ((keys & 0x40) != 0) {
          choice = 6;
        } else if ((keys & 0x80) != 0) {
          choice = 7;
        } else if ((keys & 0x100) != 0) {
          choice = 8;
        } else if ((keys & 0x200) != 0) {
          choice = 9;
        }
      }
      choice = (choice + count) % count;
    }
    return false;
  }

  /**
   * Scores the current choice against the answer through registerAnswer and reports whether they
   * matched.
   */
  public static boolean checkAnswer(int answer)
  {
    boolean correct;
    registerAnswer(correct = choice == answer);
    return correct;
  }

  /**
   * Fills a panel from row 90 to 372 in the lighter panel colours of the current category, through
   * their average, edged with white lines.
   */
  public static void drawInfoPanel(int unusedX, int unusedY)
  {
    int theme = category;
    int bottom = 372;
    int top = 90;
    if (category < 0 || theme == 5 || theme == 6) {
      theme = 0;
    }
    drawGradientBand(16777215, 0, panelTopColors[theme], (int) ((((panelTopColors[theme] ^ panelBottomColors[theme]) & 0xfffefefeL) >> 1) + (panelTopColors[theme] & panelBottomColors[theme])), panelBottomColors[theme], top, bottom, 2);
    gfx.setColor(16777215);
    gfx.drawLine(0, top - 2, 240, top - 2);
    gfx.drawLine(0, bottom + 1, 240, bottom + 1);
    gfx.drawLine(0, top - 1, 240, top - 1);
    gfx.drawLine(0, bottom, 240, bottom);
  }

  /**
   * Counts down by frameDelta from the 3999 set in startGame. It plays sound 3 at the 4000, 3000
   * and 2000 marks and sound 4 at 1000, at most one stage per call. At 0 or below it clamps to 0,
   * starts the run timer and returns true.
   */
  public static boolean updateCountdown()
  {
    if ((countdown = (int) (countdown - frameDelta)) <= 4000 && countdownStage == 0)
    {
      playSound(3);
      countdownStage = 1;
    }
    else if (countdown <= 3000 && countdownStage == 1)
    {
      playSound(3);
      countdownStage = 2;
    }
    else if (countdown <= 2000 && countdownStage == 2)
    {
      playSound(3);
      countdownStage = 3;
    }
    else if (countdown <= 1000 && countdownStage == 3)
    {
      playSound(4);
      countdownStage = 4;
    }
    else if (countdown <= 0)
    {
      countdown = 0;
      countdownStage = 0;
      timerPaused = false;
      return true;
    }
    return false;
  }

  /**
   * Sets shaking for 1500 ms of accumulated frame time, then clears it and returns true;
   * paintShakingFrame offsets sprites only while shaking is false.
   */
  public static boolean updateShake()
  {
    shaking = true;
    if ((shakeTimer = (int) (shakeTimer + frameDelta)) >= 1500)
    {
      shakeTimer = 0;
      shaking = false;
      return true;
    }
    return false;
  }

  /**
   * Shows whole seconds, so 3999 ms shows 3, until 1000 ms or less remain; from then on string 88
   * is shown instead.
   */
  public static void paintCountdown(int millis)
  {
    gfx.setClip(0, 0, 240, 432);
    gfx.setColor(16777215);
    gfx.fillRect(75, 172, 90, 88);
    gfx.setColor(0);
    gfx.drawRect(75, 172, 89, 87);
    if (millis <= 1000)
    {
      commonSprites[7].setPalette(2);
      commonSprites[7].drawString(gfx, strings[88], 120, 216, 3);
      commonSprites[7].setPalette(1);
      return;
    }
    commonSprites[7].setPalette(1);
    commonSprites[7].drawNumber(gfx, millis / 1000, 120, 216, 3);
  }

  /**
   * Runs the tip or quiz dialog by tipStep: 0 asks a yes-or-no question, 1 waits after the answer,
   * 2 shows the question before starting the verdict, 3 shows the explanation, and 4 waits on the
   * instructions. Returns true when the flow is over. Key state is wiped after each transition so
   * the press that caused it is not seen again.
   */
  public static boolean updateTips()
  {
    switch (tipStep)
    {
    case 0:
    {
      keepTextPage = true;
      setDialogText(strings[359], strings[tipIndex]);
      keepTextPage = false;
      if (tipsDismissed) {
        return true;
      }
      // Until select (0x40020) or the 0x2000 soft key arrives, keys 0x4004 and 0x20100 only switch
      // between yes and no.
      if ((keys & 0x40020) == 0 && (keys & 0x2000) == 0)
      {
        if ((keys & 0x4004) != 0 && !answerYes || (keys & 0x20100) != 0 && answerYes) {
          answerYes = !answerYes;
        }
        break;
      }
      boolean correct;
      // Questions are stored as pairs of question and explanation; the listed explanation indexes
      // mark questions whose right answer is yes, and every other question expects no.
      switch (tipIndex + 1)
      {
      case 370:
      case 374:
      case 376:
      case 382:
      case 384:
      case 386:
      case 388:
      case 392:
      case 394:
      case 396:
      case 400:
      case 402:
      case 410:
      case 412:
      case 422:
      case 424:
      case 430:
      case 432:
      case 434:
      case 438:
      case 444:
      case 446:
      case 450:
      case 454:
      case 456:
      case 458:
      case 464:
      case 466:
        correct = answerYes;
        break;
      default:
        correct = !answerYes;
        break;
      }
      answerCorrect = correct;
      tipStep = 1;
      resetMascot();
      if (GameScreens.inTipsQuiz) {
        setDialogText(strings[359], strings[361]);
      } else {
        setDialogText(strings[359], strings[360]);
      }
      setMascotPosition(70, 270);
      addMascotAnim(7, 1);
      addMascotAnim(8, 1);
      addMascotAnim(0, 0);
      startMascotAnims();
      repeatKeys = 0;
      keys = 0;
      keyHoldFrames = 0;
      lastKeyCode = 0;
      keysReleased = 0;
      keysPressed = 0;
      break;
    }
    case 1:
      // Continues only on digit 5 or the select code.
      if ((keys & 0x20) == 0 && (keys & 0x40000) == 0) {
        break;
      }
      tipsDismissed = true;
      repeatKeys = 0;
      keys = 0;
      keyHoldFrames = 0;
      lastKeyCode = 0;
      keysReleased = 0;
      keysPressed = 0;
      // Outside the tips quiz and quick exit, the instructions page follows as step 4.
      if (!GameScreens.inTipsQuiz && !GameScreens.quickExit)
      {
        tipStep = 4;
        break;
      }
      return true;
    case 2:
      keepTextPage = true;
      setDialogText(strings[359], strings[tipIndex]);
      keepTextPage = false;
      if ((keys & 0x40020) != 0)
      {
        tipsDismissed = false;
        tipStep = 3;
        resetMascot();
        setDialogText(strings[359], strings[360]);
        setDialogBounds(6, 181);
        setMascotPosition(0, 270);
        moveMascotTo(70, 270);
        // A correct answer queues a longer cheering sequence, a wrong one a shorter sequence that
        // repeats its middle animation twice; each ends in a looping animation.
        if (answerCorrect)
        {
          addMascotAnim(0, 1);
          addMascotAnim(7, 1);
          addMascotAnim(8, 1);
          addMascotAnim(6, 1);
          addMascotAnim(0, 0);
        }
        else
        {
          addMascotAnim(2, 1);
          addMascotAnim(5, 2);
          addMascotAnim(2, 0);
        }
        startMascotAnims();
        repeatKeys = 0;
        keys = 0;
        keyHoldFrames = 0;
        lastKeyCode = 0;
        keysReleased = 0;
        keysPressed = 0;
      }
      break;
    case 3:
      keepTextPage = true;
      setDialogText(strings[359], strings[tipIndex + 1]);
      keepTextPage = false;
      if ((keys & 0x20) == 0 && (keys & 0x40000) == 0) {
        break;
      }
      repeatKeys = 0;
      keys = 0;
      keyHoldFrames = 0;
      lastKeyCode = 0;
      keysReleased = 0;
      keysPressed = 0;
      return true;
    case 4:
      if ((keys & 0x20) == 0 && (keys & 0x40000) == 0) {
        break;
      }
      setSoftKeys(-5, -1);
      return true;
    default:
      break;
    }
    return false;
  }

  /**
   * Two lines at x 165, 25 pixels apart, visible for 10 of every 20 blinkCounter frames.
   */
  private static void drawBlinkingPair(String first, String second, int offset)
  {
    if (blinkCounter % 20 < 10)
    {
      commonSprites[0].setPalette(6);
      commonSprites[0].drawString(gfx, first, 165, offset + 228, 17);
      commonSprites[0].drawString(gfx, second, 165, offset + 253, 17);
    }
  }

  /**
   * Mode 0 games of categories other than 3 and 4 show only paged instructions. Other games paint
   * the current tip step and, for every step but 4, move and paint the mascot dialog.
   */
  public static void paintTips()
  {
    if (practiceMode) {
      tipStep = 4;
    }
    gfx.setClip(0, 0, 240, 432);
    if (gameMode == 0 && category != 3 && category != 4)
    {
      if (paintInstructions(textPage)) {
        textPage++;
      } else {
        textPage = 0;
      }
    }
    else
    {
      if (tipsDismissed && tipStep == 0) {
        return;
      }
      switch (tipStep)
      {
      case 0:
      {
        if (GameScreens.inTipsQuiz) {
          commonSprites[13].setPalette(answerYes ? 1 : 0);
        } else {
          commonSprites[13].setPalette(answerYes ? 0 + 2 * category + 1 : 0 + 2 * category);
        }
        drawChoiceButton(0, 120, 219, answerYes ? 0 : 5, answerYes);
        if (GameScreens.inTipsQuiz) {
          commonSprites[13].setPalette(answerYes ? 0 : 1);
        } else {
          commonSprites[13].setPalette(answerYes ? 0 + 2 * category : 0 + 2 * category + 1);
        }
        drawChoiceButton(1, 120, 244, !answerYes ? 0 : 5, !answerYes);
        setSoftKeys(-5, -3);
        commonSprites[0].setPalette(6);
        // Listed questions label their buttons with strings 200 and 201, all others with 198 and
        // 199.
        boolean trueFalse = !(tipIndex != 369 && tipIndex != 371 && tipIndex != 377 && tipIndex != 381 && tipIndex != 389 && tipIndex != 391 && tipIndex != 393
          && tipIndex != 395 && tipIndex != 397 && tipIndex != 403 && tipIndex != 413 && tipIndex != 415 && tipIndex != 417
          && tipIndex != 419 && tipIndex != 421 && tipIndex != 425 && tipIndex != 439 && tipIndex != 441 && tipIndex != 443
          && tipIndex != 445 && tipIndex != 455 && tipIndex != 467);
        commonSprites[0].drawString(gfx, strings[trueFalse ? 200 : 198], 120, 225, 17);
        commonSprites[0].drawString(gfx, strings[trueFalse ? 201 : 199], 120, 250, 17);
        break;
      }
      case 1:
        drawBlinkingPair(strings[364], strings[365], 0);
        break;
      case 2:
        setMascotPosition(40, 270);
        drawBlinkingPair(strings[362], strings[363], 0);
        break;
      case 3:
      {
        setMascotPosition(40, 270);
        commonSprites[0].setPalette(6);
        String verdict = strings[366];
        String text = verdict + "|" + (answerCorrect ? strings[367] : strings[368]);
        commonSprites[0].drawWrapped(gfx, text, 170, 209, 136, 42, 0, true);
        commonSprites[9].paintFrame(gfx, answerCorrect ? 1 : 0, 165, 247, 0, 0, 0);
        drawBlinkingPair(strings[364], strings[365], 55);
        break;
      }
      case 4:
        if (paintInstructions(textPage))
        {
          textPage++;
          break;
        }
        textPage = 0;
        break;
      default:
        break;
      }
      if (tipStep != 4)
      {
        updateMascot();
        paintDialog(gfx, category, 10);
      }
    }
    paintSoftKeys();
  }

  /**
   * With save byte 584 set to 1 tips are skipped: the caller's next sub-state is stored and only
   * the left soft key is shown. Otherwise, unless tips were dismissed, the next of 50 tips is
   * taken from a counter in save byte 647: a stored 49 wraps to 0 and gives tipIndex 369, and a
   * stored 3 gives tip 4 and index 377.
   */
  public static void showTip(int next, int unused)
  {
    if (saveData[584] == 1)
    {
      nextSubState = next;
      setSoftKeys(-5, -1);
      return;
    }
    nextSubState = 0;
    if (!tipsDismissed)
    {
      int tip = (saveData[647] + 1) % 50;
      saveData[647] = (byte) tip;
      tipIndex = 369 + (tip << 1);
      resetMascot();
      setDialogBounds(6, 181);
      setMascotPosition(0, 270);
      moveMascotTo(70, 270);
      addMascotAnim(0, 1);
      addMascotAnim(3, 2);
      addMascotAnim(0, 0);
      startMascotAnims();
      textPage = 0;
      setSoftKeys(-5, -5);
    }
  }

  /**
   * Returns a string index for a comment on a change from previous to current. A drop of up to 5
   * gives 127 or 128, a larger drop 129 or 130, and no change 125 or 126. On a rise, one call in
   * three returns 131 + current / 20, so 45 gives 133, with 136 at 99 and above.
   */
  public static int pickComment(int previous, int current)
  {
    if (previous > current) {
      return (previous - current <= 5 ? 127 : 129) + (random.nextInt() & 0x7fffffff) % 2;
    }
    if (previous == current) {
      return 125 + (random.nextInt() & 0x7fffffff) % 2;
    }
    if ((random.nextInt() & 0x7fffffff) % 3 == 0)
    {
      if (current < 99) {
        return 131 + current / 20;
      }
      return 136;
    }
    // Rises of 1 to 5 give 119 or 120, 6 to 10 give 121 or 122, and so on in pairs.
    return 119 + ((current - previous - 1) / 5 << 1) + (random.nextInt() & 0x7fffffff) % 2;
  }

  /**
   * Inclusive at both ends: 3 to 7 takes a non-negative random number modulo 5, plus 3. The mask
   * clears the sign bit so the modulo is never negative.
   */
  public static int randomRange(int min, int max)
  {
    return (random.nextInt() & 0x7fffffff) % (max - min + 1) + min;
  }

  /**
   * Writes the default profile: an empty name, defaults in bytes 13 to 17, bytes 641 and 646 and
   * everything from 21 up cleared, then the default game bits and a few flags. Byte 18 is set only
   * on the first call.
   */
  public static void resetSaveData(boolean unused)
  {
    if (firstRun)
    {
      saveData[18] = (byte) 1;
      firstRun = false;
    }
    setSaveName(7, "");
    saveData[13] = (byte) 2;
    setSaveShort(14, 1900);
    saveData[16] = (byte) 1;
    saveData[17] = (byte) 1;
    saveData[641] = (byte) 0;
    saveData[646] = (byte) 0;
    for (int n = 21; n < 782; n++) {
      saveData[n] = 0;
    }
    for (int n = 0; n < 5; n++) {
      // Sets bit 3n for n from 0 to 4, the first of each group of three among the 15 bits at
      // offset 541.
      setSaveInt(541, getSaveInt(541) | 1 << n * 3);
    }
    saveData[545] = (byte) 1;
    saveData[546] = (byte) 1;
    saveData[590] = (byte) 0;
    saveData[591] = (byte) 0;
  }

  public static void setSaveByte(int offset, int value)
  {
    saveData[offset] = (byte) value;
  }

  public static byte getSaveByte(int offset)
  {
    return saveData[offset];
  }

  /**
   * Little-endian: 1900 = 0x076c stores 0x6c and then 0x07.
   */
  public static void setSaveShort(int offset, int value)
  {
    saveData[offset] = (byte) value;
    saveData[offset + 1] = (byte) (value >> 8);
  }

  /**
   * Returns a signed short, so stored values above 32767 read back negative.
   */
  public static short getSaveShort(int offset)
  {
    return (short) ((saveData[offset] & 0xff) + ((saveData[offset + 1] & 0xff) << 8));
  }

  /**
   * Little-endian over four bytes, lowest byte first; getSaveInt reverses it.
   */
  public static void setSaveInt(int offset, int value)
  {
    saveData[offset] = (byte) value;
    saveData[offset + 1] = (byte) (value >> 8);
    saveData[offset + 2] = (byte) (value >> 16);
    saveData[offset + 3] = (byte) (value >>> 24);
  }

  public static int getSaveInt(int offset)
  {
    return (saveData[offset] & 0xff) + ((saveData[offset + 1] & 0xff) << 8) + ((saveData[offset + 2] & 0xff) << 16) + ((saveData[offset + 3] & 0xff) << 24);
  }

  /**
   * Names longer than six characters are cut and shorter ones padded with 0. A space also stores
   * 0, which getSaveName treats as the end, so nothing after a space is read back.
   */
  public static void setSaveName(int offset, String name)
  {
    // six characters stored as offsets from the space character
    int n = 0;
    while (n < 6)
    {
      if (n >= name.length()) {
        saveData[offset] = (byte) 0;
      } else {
        saveData[offset] = (byte) (name.charAt(n) - 32);
      }
      n++;
      offset++;
    }
  }

  public static String getSaveName(int offset)
  {
    String name = "";
    for (int n = 0; n < 6 && saveData[offset] != 0; n++, offset++) {
      name = name + (char) (saveData[offset] + 32);
    }
    return name;
  }

  /**
   * Reads one byte of the first record of the record store. Flag slots return the byte as stored;
   * other slots return maxLaunches minus the count, so a count of 1 gives 2. An empty store gives
   * 0 for flag slots and maxLaunches for the rest, and any exception gives 0.
   */
  public static byte readCounter(int slot)
  {
    try
    {
      RecordStore store;
      if ((store = RecordStore.openRecordStore("", true)).getNumRecords() <= 0)
      {
        store.closeRecordStore();
        if (slot != secondFlagSlot && slot != firstFlagSlot) {
          return maxLaunches;
        }
        return 0;
      }
      byte[] record = store.getRecord(1);
      store.closeRecordStore();
      if (slot == secondFlagSlot || slot == firstFlagSlot) {
        return record[slot];
      }
      return (byte) (maxLaunches - record[slot]);
    }
    catch (Exception e)
    {
      return 0;
    }
  }

  /**
   * Adds 1 to one slot of the counter record, creating a zeroed record of counterRecordSize bytes
   * with that slot at 1 when the store is empty; exceptions are ignored.
   */
  public static void incrementCounter(int slot)
  {
    try
    {
      RecordStore store;
      if ((store = RecordStore.openRecordStore("", true)).getNumRecords() <= 0)
      {
        byte[] record;
        (record = new byte[counterRecordSize])[slot] = 1;
        store.addRecord(record, 0, record.length);
      }
      else
      {
        byte[] record = store.getRecord(1);
        record[slot]++;
        store.setRecord(1, record, 0, record.length);
      }
      store.closeRecordStore();
      return;
    }
    catch (Exception e)
    {
      return;
    }
  }

  /**
   * Drops any pending multi-tap letter by resetting the draft to the committed text.
   */
  static void resetNameEntry()
  {
    nameCommitTimer = 0;
    lastNameKey = -1;
    nameKeyCycle = 0;
    nameDraft = nameText;
  }

  private static void commitNameChar()
  {
    nameText = nameDraft;
    resetNameEntry();
  }

  /**
   * Multi-tap name entry on digit keys, where bit n is digit n and, with several digits in one
   * frame, the highest wins. Pressing the same key again cycles through its letters in the draft,
   * while another key commits the draft first. Example: 2 then 2 drafts 'a' and then 'b' with
   * nameText still empty, and 49 idle frames later 'b' is committed. Once the name has six
   * characters no new letter is drafted.
   */
  static void updateNameEntry()
  {
    int key = -1;
    if ((keys & 1) != 0) {
      key = 0;
    }
    if ((keys & 2) != 0) {
      key = 1;
    }
    if ((keys & 4) != 0) {
      key = 2;
    }
    if ((keys & 8) != 0) {
      key = 3;
    }
    if ((keys & 0x10) != 0) {
      key = 4;
    }
    if ((keys & 0x20) != 0) {
      key = 5;
    }
    if ((keys & 0x40) != 0) {
      key = 6;
    }
    if ((keys & 0x80) != 0) {
      key = 7;
    }
    if ((keys & 0x100) != 0) {
      key = 8;
    }
    if ((keys & 0x200) != 0) {
      key = 9;
    }
    // Back (bit 0x8000) deletes the last committed character only when no letter is pending;
    // otherwise it just drops the pending letter.
    if ((keys & 0x8000) != 0)
    {
      if (nameText.length() > 0 && nameCommitTimer == 0) {
        nameText = nameText.substring(0, nameText.length() - 1);
      }
      resetNameEntry();
    }
    if (key >= 0)
    {
      if (key == lastNameKey)
      {
        nameKeyCycle = (nameKeyCycle + 1) % nameKeyChars[lastNameKey].length;
      }
      else
      {
        commitNameChar();
        nameKeyCycle = 0;
      }
      lastNameKey = key;
      char letter = nameKeyChars[lastNameKey][nameKeyCycle];
      if (nameText.length() < 6)
      {
        nameCommitTimer = 49;
        nameDraft = nameText + letter;
      }
      return;
    }
    if (nameCommitTimer > 0 && --nameCommitTimer == 0) {
      commitNameChar();
    }
  }

  /**
   * Builds 50 areas of six ints; 49 and 48 are the left and right soft keys, with key codes 6 and
   * 7, which mapKey turns into bits 0x2000 and 0x1000.
   */
  private static void initTouchAreas()
  {
    touchAreas = new int[50][];
    for (int n = 0; n < touchAreas.length; n++) {
      touchAreas[n] = new int[6];
    }
    resetSoftKeyAreas(true, true);
    touchAreas[49][4] = 6;
    touchAreas[48][4] = 7;
  }

  // each area: left, top, right, bottom, key code, group mask
  static void setTouchArea(int index, int left, int top, int width, int height)
  {
    // Right and bottom are stored as left + width and top + height and tested inclusively, so an
    // area covers width + 1 columns. Key 0 means the area only selects, and group 1 is the
    // default.
    touchAreas[index][0] = left;
    touchAreas[index][1] = top;
    touchAreas[index][2] = left + width;
    touchAreas[index][3] = top + height;
    touchAreas[index][4] = 0;
    touchAreas[index][5] = 1;
  }

  static void setTouchArea(int index, int left, int top, int width, int height, int mask)
  {
    setTouchArea(index, left, top, width, height);
    touchAreas[index][5] = mask;
  }

  static void setTouchArea(int index, int left, int top, int width, int height, int mask, int key)
  {
    setTouchArea(index, left, top, width, height, mask);
    touchAreas[index][4] = key;
  }

  /**
   * Moves soft-key area 49 (left) or 48 (right) without touching its key code.
   */
  static void setSoftKeyArea(int left, int top, int width, int height, boolean leftKey)
  {
    int index = leftKey ? 49 : 48;
    touchAreas[index][0] = left;
    touchAreas[index][1] = top;
    touchAreas[index][2] = touchAreas[index][0] + width;
    touchAreas[index][3] = touchAreas[index][1] + height;
  }

  /**
   * Default soft-key corners: x 0 to 50 for the left key and 190 to 240 for the right, both on
   * rows 399 to 432.
   */
  private static void resetSoftKeyAreas(boolean leftKey, boolean rightKey)
  {
    if (leftKey)
    {
      touchAreas[49][0] = 0;
      touchAreas[49][1] = 399;
      touchAreas[49][2] = 50;
      touchAreas[49][3] = 432;
    }
    if (rightKey)
    {
      touchAreas[48][0] = 190;
      touchAreas[48][1] = 399;
      touchAreas[48][2] = 240;
      touchAreas[48][3] = 432;
    }
  }

  /**
   * Runs on the event thread and records the press under pointerLock for processTouch; in state 56
   * it also forwards the press to AdHelper.
   */
  protected final void pointerPressed(int x, int y)
  {
    synchronized (pointerLock)
    {
      pointerPhase = 1;
      pointerState[0] = x;
      pointerState[6] = x;
      pointerState[1] = y;
      pointerState[7] = y;
      if (stateStack[stateHead] == 56) {
        AdHelper.pointerPressed(x, y);
      }
    }
  }

  protected final void pointerDragged(int x, int y)
  {
    synchronized (pointerLock)
    {
      pointerPhase = 2;
      pointerState[2] = x;
      pointerState[6] = x;
      pointerState[3] = y;
      pointerState[7] = y;
      if (stateStack[stateHead] == 56) {
        AdHelper.pointerDragged(x, y);
      }
    }
  }

  /**
   * Ignored while an earlier release is still being handled, in phase 3 or 4.
   */
  protected final void pointerReleased(int x, int y)
  {
    synchronized (pointerLock)
    {
      if (pointerPhase >= 3) {
        return;
      }
      pointerPhase = 3;
      int state = stateStack[stateHead];
      pointerState[4] = x;
      pointerState[6] = x;
      pointerState[5] = y;
      pointerState[7] = y;
      if (state == 56) {
        AdHelper.pointerReleased(x, y);
      }
      return;
    }
  }

  /**
   * Confirms by simulating key code 5, the select bit 0x40020, when a release lands on the item
   * already current, or on the pass after a release (phase 4) whatever was touched. Callers make
   * the touched item current after calling, so pressing or dragging selects and releasing
   * confirms.
   */
  private boolean handleTap(int touched, int current, int unused)
  {
    boolean confirmed = false;
    if (pointerPhase == 4) {
      confirmed = true;
    }
    if (pointerPhase == 3 && touched == current) {
      confirmed = true;
    }
    if (confirmed) {
      simulateKey(5);
    }
    return confirmed;
  }

  /**
   * Runs once per frame on the frame thread. It releases the key simulated on the previous pass
   * and turns a release over an area with a key code into that key. It then finds the grouped area
   * under the pointer and applies it to the running state. Phase 3 becomes 4 and 4 becomes 0, so a
   * release is seen on two passes unless a simulated key ends it early.
   */
  private void processTouch()
  {
    synchronized (pointerLock)
    {
      int state = stateStack[stateHead];
      if (pendingKey != 0)
      {
        // The simulated key is held across one painted frame and released here, so each tap reads
        // as one press.
        keyReleased(pendingKey);
        pendingKey = 0;
      }
      // The first area in index order with a nonzero key wins; simulateKey also ends the gesture
      // by setting phase 0.
      if (pointerPhase == 3) {
        for (int n = 0; n < touchAreas.length; n++) {
          if (touchAreas[n][4] != 0 && isPointerIn(touchAreas[n]))
          {
            simulateKey(touchAreas[n][4]);
            break;
          }
        }
      }
      touchedSoftKey = -1;
      touchedKey = -1;
      if (pointerPhase >= 1)
      {
        // Mask 15 matches areas in groups 1, 2, 4 and 8.
        touchedKey = findTouchArea(15);
        touchedSoftKey = isPointerIn(touchAreas[49]) ? 49 : isPointerIn(touchAreas[48]) ? 48 : -1;
        switch (state)
        {
        case 5:
        case 13:
        case 101:
        case 141:
          handleTap(0, 0, 5);
          break;
        case 6:
          switch (subState)
          {
          case 1:
          case 11:
            handleMenuTouch();
            break;
          case 14:
            handleTap(0, 0, 5);
            break;
          default:
            break;
          }
          break;
        case 7:
          if (touchedKey != -1 && tipStep == 0)
          {
            handleTap(touchedKey, answerYes ? 0 : 1, 5);
            answerYes = touchedKey == 0;
          }
          if (tipStep != 0) {
            handleTap(0, 0, 5);
          }
          break;
        case 10:
          if (touchedKey != -1 && touchEnabled)
          {
            handleTap(touchedKey, GameScreens.options[3], 5);
            GameScreens.options[3] = touchedKey;
          }
          break;
        case 12:
        case 40:
        case 1000:
          handleMenuTouch();
          break;
        case 16:
        case 18:
        case 23:
        case 27:
          // When subState is not touchSubState, these states fall through to the state 24
          // handling.
          if (subState == touchSubState)
          {
            int area;
            if ((area = findTouchArea(8)) != -1)
            {
              handleTap(area, choice, 5);
              choice = area;
            }
            break;
          }
        case 24:
          if (subState != 0) {
            break;
          }
          handleTap(0, 0, 5);
          break;
        case 55:
          if (touchedKey != -1)
          {
            handleTap(touchedKey, inputDigits[0], 5);
            inputDigits[0] = touchedKey;
          }
          break;
        default:
          break;
        }
      }
      if (pointerPhase == 3) {
        pointerPhase = 4;
      } else if (pointerPhase == 4) {
        pointerPhase = 0;
      }
    }
  }

  /**
   * Tests the latest pointer point against the area, edges included.
   */
  private static boolean isPointerIn(int[] area)
  {
    if (pointerState[6] >= area[0] && pointerState[6] <= area[2] && pointerState[7] >= area[1] && pointerState[7] <= area[3]) {
      return true;
    }
    return false;
  }

  private void simulateKey(int key)
  {
    keyPressed(key);
    pendingKey = key;
    pointerPhase = 0;
  }

  /**
   * Called before each repaint: areas 0 to 47 with a group bit among the low four are emptied, so
   * screens register their areas again while painting; the soft-key areas 48 and 49 are kept.
   */
  public static void clearTouchAreas()
  {
    for (int n = 0; n < 48; n++) {
      if ((touchAreas[n][5] & 0xf) != 0)
      {
        touchAreas[n][0] = 0;
        touchAreas[n][1] = 0;
        touchAreas[n][2] = 0;
        touchAreas[n][3] = 0;
        touchAreas[n][4] = 0;
        touchAreas[n][5] = 1;
      }
    }
  }

  /**
   * Buttons register in group 2, so a touch on one selects its item by index and a release on it
   * confirms through handleTap.
   */
  private void handleMenuTouch()
  {
    int area;
    if ((area = findTouchArea(2)) != -1)
    {
      handleTap(area, menuSelection, 5);
      menuSelection = area;
    }
  }

  /**
   * Returns the lowest area index under the pointer whose group shares a bit with mask, or -1.
   */
  private static int findTouchArea(int mask)
  {
    for (int n = 0; n < touchAreas.length; n++) {
      if (isPointerIn(touchAreas[n]) && (touchAreas[n][5] & mask) != 0) {
        return n;
      }
    }
    return -1;
  }

  /**
   * Appends a command for the sound worker and wakes it; command 1 is the one stopSound sends.
   */
  private static void postSoundCommand(int command)
  {
    synchronized (SoundPlayer.queue)
    {
      SoundPlayer.queue.addElement(new Integer(command));
      try
      {
        SoundPlayer.queue.notify();
      }
      catch (Throwable e) {}
    }
  }

  /**
   * The clip id passes through a single shared field, so a second playSound before the worker
   * reads it replaces the first.
   */
  static void playSound(int sound)
  {
    SoundPlayer.pendingSound = sound;
    postSoundCommand(0);
  }

  static void stopSound()
  {
    postSoundCommand(1);
  }

  // Ends a minigame: its results are saved and the next queued state follows.
  static void finishLevel()
  {
    saveResults();
    popState();
  }

  /**
   * Vibrates for 300 ms when vibration is on; any exception is ignored.
   */
  public static void vibrate()
  {
    if (vibrationOn) {
      try
      {
        Display.getDisplay(GloftMBRC.instance).vibrate(300);
        return;
      }
      catch (Exception e)
      {
        return;
      }
    }
  }

  /**
   * Empties the state ring, resets the save data and queues state 67 behind the root states 1 and
   * 0, so state 1 runs first.
   */
  private static void initStates()
  {
    loadTotal = 0;
    runFlags = 0;
    gameMode = -1;
    gameIndex = -1;
    difficulty = -1;
    category = 6;
    GameScreens.themeIndex = 6;
    stateHead = 0;
    stateTail = 0;
    stateCount = 0;
    statePopPending = false;
    stateEntering = true;
    stateStack = new int[32];
    for (int n = 0; n < 32; n++) {
      stateStack[n] = -1;
    }
    frameTime = System.currentTimeMillis();
    frameCount = 0;
    pauseFrames = 0;
    boolean hasSave = false;
    if (hasSave) {
      firstRun = false;
    } else {
      resetSaveData(true);
    }
    pushState(67, true);
  }

  /**
   * Appends a state at the tail of the queue. For states other than 0 and 1 with withRoot set,
   * states 1 and 0 are appended first and subState is reset, so pushState(20, true) queues 1, 0,
   * 20. Returns false when the ring is full, which leaves 31 of the 32 slots usable.
   */
  public static boolean pushState(int state, boolean withRoot)
  {
    if (state != 0 && state != 1 && withRoot)
    {
      subState = 0;
      if (!pushState(1, true)) {
        return false;
      }
      if (!pushState(0, true)) {
        return false;
      }
    }
    // the state stack is a ring buffer of 32 entries
    if ((stateTail + 1 & 0x1f) == stateHead) {
      return false;
    }
    stateStack[stateTail] = state;
    stateTail = ++stateTail & 0x1f;
    stateCount++;
    return true;
  }

  /**
   * Writes the state into the slot before the head. At the end of the frame paint moves the head
   * back onto it and enters it, leaving the current state queued right after it, so that state
   * runs again when the new one pops. The current state gets no leave message.
   */
  public static boolean switchState(int state)
  {
    if ((stateTail + 1 & 0x1f) == stateHead) {
      return false;
    }
    stateReplaced = true;
    stateStack[(stateHead + 32 - 1) % 32] = state;
    stateCount++;
    return true;
  }

  /**
   * Like popState, but the leaving slot is set to -1 and the next state gets no enter message, so
   * it resumes as it was.
   */
  public static void discardCurrentState()
  {
    statePopPending = true;
    stateDiscarded = true;
  }

  /**
   * Drops every state queued after the running one.
   */
  public static void clearStates()
  {
    stateTail = (stateHead + 1) % 32;
    stateCount = 1;
  }

  /**
   * Walks back from the slot before the head over at most 32 slots, skipping the root states 0 and
   * 1. Slots behind the head still hold states that already ran.
   */
  public static int getPreviousState()
  {
    int index = stateHead + 32 - 1 & 0x1f;
    int remaining = 32;
    while (true)
    {
      int left = remaining;
      remaining = left - 1;
      if (left <= 0) {
        return -1;
      }
      if (stateStack[index] != 0 && stateStack[index] != 1) {
        return stateStack[index];
      }
      index = index + 32 - 1 & 0x1f;
    }
  }

  /**
   * Returns the first state queued after the running one that is not 0 or 1, or -1.
   */
  public static int getNextState()
  {
    if (stateHead != stateTail) {
      for (int index = stateHead + 1 & 0x1f; index != stateTail; index = index + 1 & 0x1f) {
        if (stateStack[index] != 0 && stateStack[index] != 1) {
          return stateStack[index];
        }
      }
    }
    return -1;
  }

  /**
   * Only flags the pop; paint sends the leave message and advances the head after this frame's
   * update and paint.
   */
  public static boolean popState()
  {
    if (stateHead != stateTail)
    {
      statePopPending = true;
      return true;
    }
    return false;
  }

  // message: 0 enter, 1 update, 2 paint, 3 leave, 6 resume
  public static void dispatchMessage(int message)
  {
    // State 9 and any state not listed here ignore the message.
    int state = stateStack[stateHead];
    if (state == 67)
    {
      GameScreens.handleState67(message);
      return;
    }
    if (state == 65)
    {
      GameScreens.handleState65(message);
      return;
    }
    if (state == 0)
    {
      GameScreens.handleState0(message);
      return;
    }
    if (state == 1)
    {
      GameScreens.handleState1(message);
      return;
    }
    if (state == 2)
    {
      GameScreens.handleState2(message);
      return;
    }
    if (state == 105)
    {
      GameScreens.handleState105(message);
      return;
    }
    if (state == 3)
    {
      GameScreens.handleState3(message);
      return;
    }
    if (state == 5)
    {
      GameScreens.handleState5(message);
      return;
    }
    if (state == 6)
    {
      GameScreens.handleState6(message);
      return;
    }
    if (state == 40)
    {
      GameScreens.handleState40(message);
      return;
    }
    if (state == 7)
    {
      GameScreens.handleState7(message);
      return;
    }
    if (state == 100)
    {
      GameScreens.handleState100(message);
      return;
    }
    if (state == 1000)
    {
      GameScreens.handleState1000(message);
      return;
    }
    if (state == 101)
    {
      GameScreens.handleState101(message);
      return;
    }
    if (state == 8)
    {
      GameScreens.handleState8(message);
      return;
    }
    if (state == 11)
    {
      GameScreens.handleState11(message);
      return;
    }
    if (state == 12)
    {
      GameScreens.handleState12(message);
      return;
    }
    if (state == 13)
    {
      GameScreens.handleState13(message);
      return;
    }
    if (state == 141)
    {
      GameScreens.handleState141(message);
      return;
    }
    if (state == 14)
    {
      GameScreens.handleState14(message);
      return;
    }
    if (state == 140)
    {
      GameScreens.handleState140(message);
      return;
    }
    if (state == 15)
    {
      LevelScreen.handleState15(message);
      return;
    }
    if (state == 16)
    {
      LevelScreen.handleState16(message);
      return;
    }
    if (state == 17)
    {
      LevelScreen.handleState17(message);
      return;
    }
    if (state == 18)
    {
      LevelScreen.handleState18(message);
      return;
    }
    if (state == 19)
    {
      LevelScreen.handleState19(message);
      return;
    }
    if (state == 20)
    {
      LevelScreen.handleState20(message);
      return;
    }
    if (state == 24)
    {
      LevelScreen.handleState24(message);
      return;
    }
    if (state == 25)
    {
      LevelScreen.handleState25(message);
      return;
    }
    if (state == 26)
    {
      LevelScreen.handleState26(message);
      return;
    }
    if (state == 21)
    {
      LevelScreen.handleState21(message);
      return;
    }
    if (state == 22)
    {
      LevelScreen.handleState22(message);
      return;
    }
    if (state == 23)
    {
      LevelScreen.handleState23(message);
      return;
    }
    if (state == 27)
    {
      LevelScreen.handleState27(message);
      return;
    }
    if (state == 28)
    {
      LevelScreen.handleState28(message);
      return;
    }
    if (state == 29)
    {
      LevelScreen.handleState29(message);
      return;
    }
    if (state == 10)
    {
      GameScreens.handleState10(message);
      return;
    }
    if (state == 9) {
      return;
    }
    if (state == 41)
    {
      GameScreens.handleState41(message);
      return;
    }
    if (state == 44)
    {
      GameScreens.handleState44(message);
      return;
    }
    if (state == 55)
    {
      GameScreens.handleState55(message);
      return;
    }
    if (state == 56)
    {
      GameScreens.handleState56(message);
      return;
    }
  }

  /**
   * Hidden while inputDelay counts down; otherwise string 362 shows at x 120 during 399 ms of
   * every 800 ms of wall-clock time.
   */
  public static void drawBlinkingPrompt(Resources font, int unused, int y, int anchor)
  {
    if (inputDelay != 0) {
      return;
    }
    if (System.currentTimeMillis() % 800L > 400L)
    {
      String prompt = strings[362];
      font.drawString(gfx, prompt, 120, y, anchor);
    }
  }

  /**
   * Touch areas are built first because setSoftKeys and clearTouchAreas write into them.
   */
  public GameCanvas()
  {
    initTouchAreas();
    setFullScreenMode(true);
    initStates();
    Resources.resetCache();
  }

  /**
   * Loads the lock image on first use and draws it at x 8, centred vertically on y; a failed load
   * leaves lockImage null so the next call tries again.
   */
  static void drawLock(Graphics graphics, int unusedX, int y, int unused)
  {
    try
    {
      if (lockImage == null) {
        lockImage = Image.createImage("/lock.png");
      }
      int top = y - (lockImage.getHeight() >> 1);
      if (lockImage != null) {
        graphics.drawImage(lockImage, 8, top, 0);
      }
      return;
    }
    catch (Exception e)
    {
      lockImage = null;
      return;
    }
  }

  /**
   * Frame loop: measures frameDelta, repaints and waits for paint to finish, sleeps toward a 30 ms
   * frame and then handles touch, until bit 1 of runFlags is cleared. It then shuts down sound,
   * releases resources and ends the application.
   */
  public final void run()
  {
    GameScreens.version = GloftMBRC.instance.getAppProperty("MIDlet-Version") + "|";
    launchCount = readCounter(0);
    try
    {
      GameScreens.APP_URL_FULL = GloftMBRC.instance.getAppProperty(GameScreens.APP_URL_FULL);
      GameScreens.APP_URL_EMO = GloftMBRC.instance.getAppProperty(GameScreens.APP_URL_EMO);
    }
    catch (Exception e) {}
    // A second call, made while the loop already runs, acts as a loader thread: it reads every
    // remaining resource, yielding between reads, and returns.
    if ((runFlags & 1) != 0)
    {
      while (loadTotal >= 0 && loadStep < loadTotal)
      {
        loadNextResource();
        Thread.yield();
      }
      return;
    }
    runFlags |= 1;
    while ((runFlags & 1) != 0)
    {
      previousFrameTime = frameTime;
      // Gaps above 300 ms, as after a pause, or a clock running backwards count as 100 ms, so a
      // 5-second stall adds only 100 ms to timers.
      if ((frameDelta = (frameTime = System.currentTimeMillis()) - previousFrameTime) > 300L || frameDelta < 0L) {
        frameDelta = 100L;
      }
      if ((runFlags & 2) == 0)
      {
        // paint clears repaintPending in its finally block, so this loop waits exactly until the
        // frame has been painted.
        repaintPending = true;
        clearTouchAreas();
        repaint();
        while (repaintPending) {
          Thread.yield();
        }
      }
      try
      {
        // Aims for 30 ms per frame with at least 10 ms of sleep: a delta of 18 sleeps 12, while 25
        // or 40 sleep 10.
        if (frameDelta < 30L && frameDelta >= 0L) {
          sleepTime = 30L - frameDelta;
        } else {
          sleepTime = 10L;
        }
        if (sleepTime < 10L) {
          sleepTime = 10L;
        }
        Thread.sleep(sleepTime);
      }
      catch (Exception e) {}
      // Touch is handled after the frame so taps turn into key presses for the next paint.
      if ((runFlags & 2) == 0) {
        processTouch();
      }
    }
    SoundPlayer.shutdown();
    releaseAll();
    GloftMBRC.instance.destroyApp(true);
  }

  /**
   * Runs one frame on the paint thread: it snapshots keys, sends enter, update and paint to the
   * head state, then applies any switch or pop requested during the frame. Nothing happens while
   * bit 2 of runFlags is set.
   */
  public final void paint(Graphics graphics)
  {
    try
    {
      if (screens == null) {
        screens = new GameScreens();
      }
      if (levels == null) {
        levels = new LevelScreen();
      }
      if ((runFlags & 2) == 0)
      {
        blinkCounter++;
        gfx = graphics;
        // Keys pressed since the last frame become this frame's keys; keysPressed is cleared
        // below.
        keys = keysPressed;
        if (lastKeyCode != -1)
        {
          // Holding a key repeats it from the fifth frame on.
          if (++keyHoldFrames > 4) {
            repeatKeys = lastKeyCode;
          } else {
            repeatKeys = 0;
          }
        }
        else
        {
          keyHoldFrames = 0;
          repeatKeys = 0;
        }
        // Feeding the soft-key bit back to keyReleased maps to 0, so its only effect is setting
        // lastKeyCode to -1, which keeps soft keys from repeating.
        if (keys == 4096) {
          GloftMBRC.gameScreen.keyReleased(4096);
        } else if (keys == 8192) {
          GloftMBRC.gameScreen.keyReleased(8192);
        }
        keysReleased = 0;
        keysPressed = 0;
        // A newly entered state gets its enter message before its first update.
        if (stateEntering)
        {
          dispatchMessage(0);
          stateEntering = false;
        }
        int previousSubState = subState;
        dispatchMessage(1);
        dispatchMessage(2);
        // A sub-state change sets inputDelay to 2, which drops to 1 this frame and to 0 on the
        // next, so the blinking prompt stays hidden for one more frame.
        if (subState != previousSubState) {
          inputDelay = 2;
        }
        if (inputDelay > 0) {
          inputDelay--;
        }
        // A switch is applied before a pop, so a state inserted this frame runs before the pop of
        // the state that inserted it is seen.
        if (stateReplaced)
        {
          stateReplaced = false;
          stateHead = (stateHead + 32 - 1) % 32;
          stateEntering = true;
        }
        // The leaving state gets message 3 before the head moves on; the next state is entered
        // unless the pop was a discard.
        if (statePopPending)
        {
          dispatchMessage(3);
          statePopPending = false;
          if (!stateDiscarded) {
            stateEntering = true;
          } else {
            stateStack[stateHead] = -1;
          }
          stateDiscarded = false;
          if (stateHead != stateTail)
          {
            stateHead = (stateHead + 1) % 32;
            stateCount--;
          }
        }
        frameCount++;
        graphics.setClip(0, 0, 240, 432);
      }
      return;
    }
    catch (Error e)
    {
      // Errors from state handlers are printed and the frame ends, so one failure does not stop
      // the loop.
      System.out.println(e);
      e.printStackTrace();
      return;
    }
    finally
    {
      // Always releases run(), which is waiting on this flag.
      repaintPending = false;
    }
  }

  /**
   * Clears the hidden bit so frames run again, forgets keys held while hidden, resumes sound in
   * the listed states unless in demo mode, and sends message 6 to the head state.
   */
  public final void showNotify()
  {
    runFlags &= ~2;
    if ((keysPressed | keysReleased | lastKeyCode | keyHoldFrames | keys | repeatKeys) != 0)
    {
      repeatKeys = 0;
      keys = 0;
      keyHoldFrames = 0;
      lastKeyCode = 0;
      keysReleased = 0;
      keysPressed = 0;
    }
    // These are the states that paused sound with command 2 in hideNotify rather than stopping it
    // with command 1.
    if ((stateStack[stateHead] >= 5 && stateStack[stateHead] <= 12 || stateStack[stateHead] == 41 && stateStack[(stateHead + 1) % 32] >= 5 && stateStack[(stateHead + 1) % 32] <= 12
      || stateStack[stateHead] == 44) && !GameScreens.demoMode) {
      postSoundCommand(3);
    }
    if (stateStack[stateHead] == 56) {
      AdHelper.setActive(false);
    }
    dispatchMessage(6);
  }

  /**
   * When the canvas is hidden in the middle of a game state (15 to 29 past sub-state 1), a pause
   * state 40 is inserted in front with item 1 selected. Sound is paused or stopped, and frames
   * stop until showNotify.
   */
  public final void hideNotify()
  {
    if (stateStack[stateHead] >= 15 && stateStack[stateHead] <= 29 && !statePopPending && subState > 1)
    {
      switchState(40);
      menuSelection = 1;
      if (inputDigits != null) {
        inputDigits[0] = 1;
      }
      resumedFromPause = true;
    }
    if (stateStack[stateHead] >= 5 && stateStack[stateHead] <= 12 || stateStack[stateHead] == 41 && stateStack[(stateHead + 1) % 32] >= 5 && stateStack[(stateHead + 1) % 32] <= 12
      || stateStack[stateHead] == 44) {
      postSoundCommand(2);
    } else {
      postSoundCommand(1);
    }
    runFlags |= 2;
    if (stateStack[stateHead] == 40 && stateStack[(stateHead + 1) % 32] != 41) {
      menuSelection = 1;
    }
    if (stateStack[stateHead] == 55 && inputDigits != null) {
      inputDigits[0] = 0;
    }
    if (stateStack[stateHead] == 56) {
      AdHelper.setActive(true);
    }
  }

  /**
   * Accumulates the mapped bit for the next frame and remembers it for key repeat.
   */
  protected final void keyPressed(int keyCode)
  {
    int key = mapKey(keyCode);
    keysPressed |= key;
    lastKeyCode = key;
  }

  /**
   * Any release ends repeating, whichever key it was.
   */
  protected final void keyReleased(int keyCode)
  {
    int key = mapKey(keyCode);
    keysReleased |= key;
    lastKeyCode = -1;
  }

  /**
   * Negative codes are folded to positive first. Digit characters 48 to 57 become bits 0 to 9, '#'
   * becomes 0x400 and '*' 0x800, and codes 1 to 7 and 20 map to the higher bits that menus,
   * choices and soft keys test; anything else gives 0.
   */
  private static int mapKey(int keyCode)
  {
    if (keyCode < 0) {
      keyCode = -keyCode;
    }
    switch (keyCode)
    {
    case -24:
      return 1048576;
    case -23:
      return 524288;
    case 1:
      return 16384;
    case 2:
      return 131072;
    case 3:
      return 32768;
    case 4:
      return 65536;
    case 5:
    case 20:
      return 262144;
    case 6:
      return 8192;
    case 7:
      return 4096;
    case 35:
      return 1024;
    case 42:
      return 2048;
    case 48:
      return 1;
    case 49:
      return 2;
    case 50:
      return 4;
    case 51:
      return 8;
    case 52:
      return 16;
    case 53:
      return 32;
    case 54:
      return 64;
    case 55:
      return 128;
    case 56:
      return 256;
    case 57:
      return 512;
    default:
      return 0;
    }
  }

  /**
   * Closes the pack stream and forgets its position, so the next read reopens a pack from its
   * start.
   */
  private static void closeResourceStream()
  {
    try
    {
      resourceStream.close();
    }
    catch (Exception e) {}
    resourceStream = null;
    streamPosition = 0;
  }

  /**
   * Decodes entry index of a string table. The count is in width bytes after the width byte,
   * offsets of width bytes each start at byte 3, and texts follow the table at 3 + count * width,
   * each ending in a zero byte. With width 2 and count 3, offsets fill bytes 3 to 8 and texts
   * start at byte 9. Bytes are cast straight to char, so values from 0x80 become chars from
   * 0xff80. With data null, the already loaded strings table answers.
   */
  private static String readString(byte[] data, int index)
  {
    if (data == null) {
      return strings[index];
    }
    byte width = data[0];
    int count = 0;
    for (int n = 0; n < width; n++) {
      count = (count << 8) + (data[n + 1] & 0xff);
    }
    int offset = 0;
    for (int n = 0; n < width; n++) {
      offset = (offset << 8) + (data[n + 3 + index * width] & 0xff);
    }
    int start;
    int end;
    for (end = start = offset + (count * width + 3); data[end] != 0; end++) {}
    String text = null;
    try
    {
      char[] chars = new char[end - start];
      for (int n = 0; n < end - start; n++) {
        chars[n] = (char) data[start + n];
      }
      text = new String(chars);
    }
    catch (Exception e) {}
    return text;
  }

  /**
   * Replaces the first occurrence only; target must be present, since indexOf's -1 would make
   * substring throw.
   */
  public static String replace(String text, String target, String replacement)
  {
    int indexOf = text.indexOf(target);
    return text.substring(0, indexOf) + replacement + text.substring(indexOf + target.length());
  }

  /**
   * Maps a resource id to its pack, byte offset and size in three tables, then reads those bytes
   * from the pack stream. The stream stays open between calls, so reading ids of one pack in
   * increasing offset order needs only skips, while an earlier offset reopens the pack. After id 2
   * the position is 16630 + 3626 = 20256, which is exactly id 3's offset, so id 3 needs no skip,
   * whereas id 2 again would reopen pack 1. Any failure is rethrown unchecked.
   */
  private static byte[] loadResource(int id, boolean last)
  {
    try
    {
      int size;
      int distance;
      while (true)
      {
        int pack;
        switch (id)
        {
        case 0:
          pack = 0;
          break;
        case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9:
        case 10: case 11: case 12: case 13: case 14: case 15: case 16: case 17: case 18:
          pack = 1;
          break;
        case 19:
          pack = 2;
          break;
        case 20: case 21: case 22:
          pack = 3;
          break;
        case 23: case 24:
          pack = 4;
          break;
        case 25:
          pack = 5;
          break;
        case 26: case 27: case 28:
          pack = 6;
          break;
        case 29: case 30:
          pack = 7;
          break;
        case 31: case 32: case 33:
          pack = 8;
          break;
        case 34:
          pack = 9;
          break;
        case 35: case 36:
          pack = 10;
          break;
        case 37: case 38: case 39:
          pack = 11;
          break;
        case 40:
          pack = 12;
          break;
        case 41:
          pack = 13;
          break;
        case 42:
          pack = 14;
          break;
        case 43: case 44:
          pack = 15;
          break;
        case 45: case 46:
          pack = 16;
          break;
        case 47: case 48:
          pack = 17;
          break;
        case 49:
          pack = 18;
          break;
        case 50:
          pack = 19;
          break;
        case 51: case 52: case 53: case 54: case 55: case 56: case 57: case 58: case 59: case 60:
        case 61: case 62: case 63: case 64: case 65: case 66: case 67: case 68: case 69: case 70:
          pack = 20;
          break;
        default:
          pack = -1;
          break;
        }
        int offset;
        switch (id)
        {
        case 0: offset = 0; break;
        case 1: offset = 0; break;
        case 2: offset = 16630; break;
        case 3: offset = 20256; break;
        case 4: offset = 28718; break;
        case 5: offset = 61402; break;
        case 6: offset = 74170; break;
        case 7: offset = 76208; break;
        case 8: offset = 99517; break;
        case 9: offset = 149895; break;
        case 10: offset = 162305; break;
        case 11: offset = 193760; break;
        case 12: offset = 198184; break;
        case 13: offset = 203411; break;
        case 14: offset = 205999; break;
        case 15: offset = 221172; break;
        case 16: offset = 221674; break;
        case 17: offset = 223029; break;
        case 18: offset = 225257; break;
        case 19: offset = 0; break;
        case 20: offset = 0; break;
        case 21: offset = 13744; break;
        case 22: offset = 14196; break;
        case 23: offset = 0; break;
        case 24: offset = 2146; break;
        case 25: offset = 0; break;
        case 26: offset = 0; break;
        case 27: offset = 19343; break;
        case 28: offset = 25788; break;
        case 29: offset = 0; break;
        case 30: offset = 7074; break;
        case 31: offset = 0; break;
        case 32: offset = 4124; break;
        case 33: offset = 4342; break;
        case 34: offset = 0; break;
        case 35: offset = 0; break;
        case 36: offset = 1165; break;
        case 37: offset = 0; break;
        case 38: offset = 40994; break;
        case 39: offset = 46232; break;
        case 40: offset = 0; break;
        case 41: offset = 0; break;
        case 42: offset = 0; break;
        case 43: offset = 0; break;
        case 44: offset = 77168; break;
        case 45: offset = 0; break;
        case 46: offset = 4526; break;
        case 47: offset = 0; break;
        case 48: offset = 4934; break;
        case 49: offset = 0; break;
        case 50: offset = 0; break;
        case 51: offset = 0; break;
        case 52: offset = 63; break;
        case 53: offset = 285; break;
        case 54: offset = 1062; break;
        case 55: offset = 1599; break;
        case 56: offset = 1876; break;
        case 57: offset = 1975; break;
        case 58: offset = 2163; break;
        case 59: offset = 2286; break;
        case 60: offset = 2409; break;
        case 61: offset = 2563; break;
        case 62: offset = 2706; break;
        case 63: offset = 2933; break;
        case 64: offset = 3205; break;
        case 65: offset = 3544; break;
        case 66: offset = 3709; break;
        case 67: offset = 3874; break;
        case 68: offset = 4050; break;
        case 69: offset = 4295; break;
        case 70: offset = 4931; break;
        default: offset = -1; break;
        }
        switch (id)
        {
        case 0: size = 28387; break;
        case 1: size = 16630; break;
        case 2: size = 3626; break;
        case 3: size = 8462; break;
        case 4: size = 32684; break;
        case 5: size = 12768; break;
        case 6: size = 2038; break;
        case 7: size = 23309; break;
        case 8: size = 50378; break;
        case 9: size = 12410; break;
        case 10: size = 31455; break;
        case 11: size = 4424; break;
        case 12: size = 5227; break;
        case 13: size = 2588; break;
        case 14: size = 15173; break;
        case 15: size = 502; break;
        case 16: size = 1355; break;
        case 17: size = 2228; break;
        case 18: size = 2518; break;
        case 19: size = 803; break;
        case 20: size = 13744; break;
        case 21: size = 452; break;
        case 22: size = 9134; break;
        case 23: size = 2146; break;
        case 24: size = 8120; break;
        case 25: size = 5902; break;
        case 26: size = 19343; break;
        case 27: size = 6445; break;
        case 28: size = 8931; break;
        case 29: size = 7074; break;
        case 30: size = 1537; break;
        case 31: size = 4124; break;
        case 32: size = 218; break;
        case 33: size = 852; break;
        case 34: size = 5990; break;
        case 35: size = 1165; break;
        case 36: size = 17238; break;
        case 37: size = 40994; break;
        case 38: size = 5238; break;
        case 39: size = 16324; break;
        case 40: size = 9600; break;
        case 41: size = 34021; break;
        case 42: size = 14055; break;
        case 43: size = 77168; break;
        case 44: size = 28459; break;
        case 45: size = 4526; break;
        case 46: size = 5373; break;
        case 47: size = 4934; break;
        case 48: size = 1234; break;
        case 49: size = 16934; break;
        case 50: size = 6651; break;
        case 51: size = 63; break;
        case 52: size = 222; break;
        case 53: size = 777; break;
        case 54: size = 537; break;
        case 55: size = 277; break;
        case 56: size = 99; break;
        case 57: size = 188; break;
        case 58: size = 123; break;
        case 59: size = 123; break;
        case 60: size = 154; break;
        case 61: size = 143; break;
        case 62: size = 227; break;
        case 63: size = 272; break;
        case 64: size = 339; break;
        case 65: size = 165; break;
        case 66: size = 165; break;
        case 67: size = 176; break;
        case 68: size = 245; break;
        case 69: size = 636; break;
        case 70: size = 1257; break;
        default: size = -1; break;
        }
        // Switching packs closes the old stream so the new pack is opened from its start below.
        if (currentPack != pack)
        {
          if (resourceStream != null) {
            closeResourceStream();
          }
          currentPack = pack;
        }
        // The path is resourcePath followed by the pack's file name, looked up through the
        // application class.
        if (resourceStream == null)
        {
          Class owner = GloftMBRC.instance.getClass();
          StringBuffer buffer = new StringBuffer().append(resourcePath);
          String fileName;
          switch (id)
          {
          case 0:
            fileName = "SPRITES_GAMELOFT";
            break;
          case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9:
          case 10: case 11: case 12: case 13: case 14: case 15: case 16: case 17: case 18:
            fileName = "SPRITES_COMMON";
            break;
          case 19:
            fileName = "SPRITES_BG";
            break;
          case 20: case 21: case 22:
            fileName = "SPRITES_MENU";
            break;
          case 23: case 24:
            fileName = "SPRITES_COUNTDOWN";
            break;
          case 25:
            fileName = "SPRITES_COMBINE";
            break;
          case 26: case 27: case 28:
            fileName = "SPRITES_BUBBLES";
            break;
          case 29: case 30:
            fileName = "SPRITES_SAILORFROG";
            break;
          case 31: case 32: case 33:
            fileName = "SPRITES_CONSTELLATIONS";
            break;
          case 34:
            fileName = "SPRITES_ILLUMINATE";
            break;
          case 35: case 36:
            fileName = "SPRITES_PITSTOP";
            break;
          case 37: case 38: case 39:
            fileName = "SPRITES_FRACTIONS";
            break;
          case 40:
            fileName = "SPRITES_YESORNO";
            break;
          case 41:
            fileName = "SPRITES_DOMINO";
            break;
          case 42:
            fileName = "STRINGS";
            break;
          case 43: case 44:
            fileName = "SPRITES_INTRO";
            break;
          case 45: case 46:
            fileName = "SPRITES_GRADE";
            break;
          case 47: case 48:
            fileName = "SPRITES_STRESS";
            break;
          case 49:
            fileName = "SPRITES_NUMBERS";
            break;
          case 50:
            fileName = "SPRITES_ESCAPE";
            break;
          case 51: case 52: case 53: case 54: case 55: case 56: case 57: case 58: case 59: case 60:
          case 61: case 62: case 63: case 64: case 65: case 66: case 67: case 68: case 69: case 70:
            fileName = "COMMON_GAMESOUNDS";
            break;
          default:
            fileName = "";
            break;
          }
          (resourceStream = owner.getResourceAsStream(buffer.append(fileName).toString())).mark(0);
          streamPosition = 0;
        }
        // reopen the pack when the wanted entry lies behind the current position
        if ((distance = offset - streamPosition) >= 0) {
          break;
        }
        closeResourceStream();
      }
      if (distance >= 0)
      {
        int skipTotal = distance;
        // skip can stop short, so it is repeated until the whole distance is covered; readFully
        // then insists on all size bytes.
        long skipped = resourceStream.skip(distance);
        for (; skipped < distance; distance = (int) (distance - skipped), skipped = resourceStream.skip(distance)) {}
        byte[] data = new byte[size];
        new DataInputStream(resourceStream).readFully(data, 0, size);
        // On the last read of a loading pass the stream is closed; otherwise the position is
        // advanced so the next call can skip forward from here.
        if (last) {
          closeResourceStream();
        } else {
          streamPosition += skipTotal + size;
        }
        return data;
      }
      return null;
    }
    catch (Throwable thrown)
    {
      throw rethrow(thrown);
    }
  }

  /**
   * Drops image data and references for every sprite group, the data blocks and the string table,
   * so the application can end without holding them.
   */
  private static void releaseAll()
  {
    for (int n = 0; levelSprites != null && n < levelSprites.length; n++) {
      if (levelSprites[n] != null) {
        levelSprites[n].imageData = null;
      }
    }
    levelSprites = null;
    for (int n = 0; commonSprites != null && n < commonSprites.length; n++) {
      if (commonSprites[n] != null) {
        commonSprites[n].imageData = null;
      }
    }
    commonSprites = null;
    for (int n = 0; menuSprites != null && n < menuSprites.length; n++) {
      if (menuSprites[n] != null) {
        menuSprites[n].imageData = null;
      }
    }
    menuSprites = null;
    menuSpriteIds = null;
    dataBlocks = null;
    extraData = null;
    strings = null;
    Resources.sharedData = null;
    GloftMBRC.gameScreen = null;
  }

  // rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
