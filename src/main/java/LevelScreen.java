import java.util.Random;
import javax.microedition.lcdui.Graphics;
import java.io.IOException;
import java.io.InputStream;
import java.io.DataInputStream;
import java.util.Vector;

public final class LevelScreen {
	private static String separator = "/";
	private static long subStateTicks = 0L;

	private static String[] keys = { null, "2", null, "4", "OK", "6", null, "8", null };
	private static int[] keyValues = { 0, 50, 0, 52, 53, 54, 0, 56, 0 };

	private static byte[] levelThresholds;
	private static int levelNumber;
	private static int correct;
	private static String statusText;
	private static long elapsed;
	private static int frameCounter;
	private static int stepCounter;
	private static int ladderPostCount;
	private static int[] mazeCounts;
	private static boolean[][] ladderRungs;
	private static int[] mazeOrder;
	private static int[] mazeOrderBackup;
	private static int[] pathX;
	private static int[] pathY;
	private static int[] pathLengths;
	private static int fadeTimer;
	private static int correctAngle;
	private static boolean mazeInitialized;
	private static int tilt;
	private static int frame;
	private static int cursorX;
	private static int cursorY;
	private static int targetX;
	private static int targetY;
	private static byte[] airLevels;
	private static byte[] crazyLevels;
	private static byte[] phaseLevels;
	private static byte[] glowLevels;
	private static boolean phaseActive;
	private static String stageName;
	private static byte[] quakeLevels;
	private static byte[] stageLevels;
	private static byte[] spawnLevels;
	private static byte[] angleLevels;
	private static byte[] speedLevels;
	private static int difficulty;
	private static int[][] dice;
	private static int[] tempDice;
	private static int diceCount;
	private static int currentDice;
	private static int[][] walls;
	private static int spinTimer;
	private static int showCount;
	private static int levelState;
	private static byte[][] tiles;
	private static int[][] tileStacks;
	private static int[] offsetStack;
	private static int[] jumps;
	private static int[] keyMapping;
	private static int[][][] gridSizes;
	private static byte[] pegLevels;
	private static byte[] puzzleLevels;
	private static byte[] comboLevels;
	private static byte[] colorLevels;
	private static byte[] gemLevels;
	private static byte[] columnLevels;
	private static byte[] rowLevels;
	private static int[] highlightColors;
	private static int[] colorOrder;
	private static int gemCount;
	private static int columnCount;
	private static int rowCount;
	private static int[] cellColors;
	private static int selectedRow;
	private static int selectedColumn;
	private static int swapRow;
	private static int swapColumn;
	private static int comboCount;
	private static int matchCount;
	private static int fallOffset;
	private static int fallSpeed;
	private static byte gems;
	private static byte columns;
	private static byte rows;
	private static byte speedStep;
	private static byte[] goalLevels;
	private static byte[] changeLevels;
	private static byte[] timeLevels;
	private static byte[] bonusLevels;
	private static byte[] penaltyLevels;
	private static int score;
	private static int[] hiddenNumbers;
	private static int[] hiddenRow;
	private static int[] randomOrder;
	private static boolean[] revealed;
	private static int[] numberPositions;
	private static int hiddenNumberCursor;
	private static int transitionCursor;
	private static boolean transition;
	private static int numberPos;
	private static int numberCount;
	private static int numberLength;
	private static int targetNumber;
	private static int correctNumbers;
	private static int phaseTicks;
	private static boolean shade;
	private static boolean numbersShown;
	private static int blendSteps;
	private static byte[] borderLevels;
	private static short[] timeLimits;
	private static byte[] digitLevels;
	private static byte[] lengthLevels;
	private static byte[] shuffleLevels;
	private static byte[] blendLevels;
	private static byte[] shadeLevels;
	private static byte[] revealLevels;
	private static byte[] delayLevels;
	private static byte[] hintLevels;
	private static String inputText;
	private static boolean inputDone;
	private static int[] slotValues;
	private static int[] slotTargets;
	private static int[] slotColors;
	private static int[] slotX;
	private static int[] slotY;
	private static int[] slotWidths;
	private static int[] slotStates;
	private static String[] slotLabels;
	private static int slotCount;
	private static int[] candidates;
	private static int[] chosen;
	private static int[] remaining;
	private static int primeIndex;
	private static int primeProduct;
	private static int primeTarget;
	private static int[] factors;
	private static int factorCount;
	private static short[] primes;
	private static Random random;
	private static int stepMillis;
	private static int minTerms;
	private static int maxTerms;
	private static int termStep;
	private static int maxPercent;
	private static int maxProduct;
	private static int attemptLimit;
	private static int targetItem;
	private static int wrongPick;
	private static byte[] termLevels;
	private static byte[] rangeLevels;
	private static byte[] answerLevels;
	private static byte[] retryLevels;
	private static int[] answers;
	private static short[] sequence;
	private static short[] trail;
	private static short[] trailStart;
	private static short[] trailEnd;
	private static int pickedItem;
	private static boolean revealing;
	private static int targetRule;
	private static int highlightedPad;
	private static int sequenceLength;
	private static int[] shapeFrames;
	private static int[][] categoryShapes;
	private static int[] colorPalettes;
	private static int padColumns;
	private static int padRows;
	private static int[] padX;
	private static int[] padY;
	private static int[] padWidth;
	private static int[] padHeight;
	private static int[] padColors;
	private static int[] padSounds;
	private static int[] padFlashes;
	private static int[] memorySequence;
	private static int[] playerSequence;
	private static int[] sequenceDelays;
	private static boolean[] padLit;
	private static int[] padScores;
	private static boolean[] padLocked;
	private static byte[] sequenceLevels;
	private static byte[] flashLevels;
	private static byte[] delayTimeLevels;
	private static byte[] padCountLevels;
	private static byte[] lengthStepLevels;
	private static byte[] speedUpLevels;
	private static byte[] mistakeLevels;
	private static byte[] hintCountLevels;
	private static byte[] bonusTimeLevels;
	private static byte[] colorCountLevels;
	private static byte[] shapeLevels;
	private static byte[] soundLevels;
	private static byte[] lockLevels;
	private static int round;
	private static int roundCount;
	private static int roundScore;
	private static String roundText;
	private static int[] roundResults;
	private static String resultText;
	private static int answerIndex;
	private static int bobAmplitude;
	private static boolean answered;
	private static byte[] questionLevels;
	private static byte[] choiceLevels;
	private static byte[] timerLevels;
	private static short[] questionTimes;
	private static int questionIndex;
	private static int choiceCount;
	private static int correctChoice;
	private static int selectedChoice;
	private static int questionCount;
	private static int questionsAnswered;
	private static int wrongAnswers;
	private static int rightAnswers;
	private static int streak;
	private static int bestStreak;
	private static long roundStart;
	private static long roundEnd;
	private static int[][] choiceValues;
	private static String questionText;
	private static String answerText;
	private static boolean showAnswer;
	private static boolean timeUp;
	private static long pauseTime;
	private static int minRows;
	private static int minColumns;
	private static int maxRows;
	private static int maxColumns;
	private static int pairSize;
	private static int revealDelay;
	private static int pairCount;
	private static byte[] cardRowLevels;
	private static byte[] cardColumnLevels;
	private static byte[] cardRevealLevels;
	private static byte[] cardPairLevels;
	private static byte[] cardTimeLevels;
	private static short[] cardTimes;
	private static short[] cardDelays;
	private static byte[] cardFaces;
	private static byte[][] cardGrid;
	private static byte[][] cardStates;
	private static byte[][] cardMatched;
	private static int cardCursor;
	private static int[][] cardPositions;
	private static String[] cardLabels;
	private static int openCount;
	private static int flipDirection;
	private static int firstCard;
	private static int secondCard;
	private static int matchedPairs;
	private static int flipTimer;
	private static boolean[] cardOpen;
	private static boolean[] cardDone;
	private static boolean[] cardHinted;
	private static int boardX;
	private static int boardY;
	private static int[] columnX;
	private static int[] rowY;
	private static int[][] cellValues;
	private static int[] cellTargets;
	private static int cellCursor;
	private static int cellCount;
	private static long moveStart;
	private static long moveEnd;
	private static byte[] cellLevels;
	private static byte[] targetLevels;
	private static byte[] moveLevels;
	private static byte[] limitLevels;
	private static int moveCount;
	private static int moveLimit;
	private static int targetSum;
	private static int currentSum;
	private static int sumState;
	private static boolean sumReached;
	private static int sliderPosition;
	private static int sliderTarget;
	private static boolean sliderMoving;
	private static int minorAxisWeight;
	private static int majorAxisWeight;
	private static int gaugeValue;
	private static int gaugeTarget;
	private static int gaugeSpeed;
	private static int gaugeDirection;
	private static byte[] gaugeLevels;
	private static byte[] gaugeSpeedLevels;
	private static byte[] gaugeRangeLevels;
	private static byte[] gaugeStepLevels;
	private static byte[] gaugeLimitLevels;
	private static byte[] gaugeToleranceLevels;
	private static byte[] gaugeTimeLevels;
	private static int wordIndex;
	private static String[][] wordLists;
	private static String[] words;
	private static int[] letterOrder;
	private static int[] letterPositions;
	private static String[] letterChoices;
	private static int letterCursor;
	private static boolean wordComplete;
	private static boolean wordFailed;
	private static int wordCount;
	private static int lettersPlaced;
	private static int wordTimer;
	private static byte[] wordLevels;
	private static byte[] letterLevels;
	private static byte[] wordTimeLevels;
	private static int pathStep;
	private static int[][] pathPoints;
	private static int pathLength;
	private static int[] pathDirections;
	private static int runnerX;
	private static int runnerY;
	private static int runnerSpeed;
	private static int runnerDirection;
	private static byte[] runnerLevels;
	private static byte[] obstacleLevels;
	private static int[] obstacles;
	private static byte[] obstacleGaps;
	private static int obstacleCount;
	private static int obstacleSpacing;
	private static int obstacleTimer;
	private static String hintText;
	private static String[] hints;
	private static int hintIndex;
	private static int hintTimer;
	private static byte[] angleStepLevels;
	private static byte[] rotationLevels;
	private static byte[] targetSizeLevels;
	private static byte[] targetSpeedLevels;
	private static byte[] windLevels;
	private static byte[] gravityLevels;
	private static byte[] powerLevels;
	private static byte[] shotLevels;
	private static byte[] distanceLevels;
	private static byte[] heightLevels;
	private static int centerX;
	private static int centerY;
	private static int aimAngle;
	private static int aimPower;
	private static int radius;
	private static int shotX;
	private static int shotY;
	private static int shotVelocityX;
	private static int shotVelocityY;
	private static int shotsLeft;
	private static int hits;
	private static int wind;
	private static int[][] trajectory;
	private static int ballX;
	private static int ballY;
	private static int ballSpeed;
	private static int ballSize;
	private static int targetCenterX;
	private static int targetCenterY;
	private static int targetWidth;
	private static int targetHeight;
	private static int[][] targets;
	private static int[][] outlineMatrix;
	private static boolean fired;
	private static boolean landed;
	private static boolean hitTarget;
	private static int gravity;
	private static int power;
	private static int angleStep;
	private static int swingOffset;
	private static int swingDirection;
	private static boolean canFire;
	private static int fixedOne;
	private static int fixedAngle;
	private static Object[] itemLabels;
	private static int[] itemKinds;
	private static long[] itemValues;
	private static Resources mainSprite;
	private static int mainFrame;
	private static Resources shadowSprite;
	private static int shadowFrame;
	private static Resources effectSprite;
	private static int effectFrame;
	private static int animFrame;
	private static int animX;
	private static int animY;
	private static int animDx;
	private static int animDy;
	private static int animTimer;
	private static int animDelay;
	private static int animState;
	private static int animLoop;
	private static int animCount;
	private static int animLength;
	private static int animStart;
	private static int animStep;

	static {
		String[] keyLabels = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "*", "#" };
		int[] keyCodes = { 49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 42, 35 };
		correct = 0;
		statusText = "";
		elapsed = 0L;
		tilt = 0;
		frame = 0;
		difficulty = 0;
		levelState = 0;
		gridSizes = new int[][][] { { { 2, 1 }, { 3, 1 }, { 2, 2 }, { 5, 1 }, { 3, 2 }, { 4, 2 }, { 3, 3 }, { 5, 2 }, { 4, 3 }, { 7, 2 }, { 5, 3 },
				{ 4, 4 }, { 9, 2 }, { 10, 2 } }, { { 2, 1 }, { 4, 1 }, { 8, 1 }, { 16, 1 } }, { { 4, 1 }, { 16, 1 } } };
		highlightColors = new int[] { 16711680, 65280, 255, 16776960, 16711935, 16744448 };
		phaseTicks = 0;
		inputText = "";
		primes = new short[] { 2, 3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67, 71, 73, 79, 83, 89, 97,
				101, 103, 107, 109, 113, 127, 131, 137, 139, 149, 151, 157, 163, 167, 173, 179, 181, 191, 193, 197, 199 };
		random = new Random();
		stepMillis = 62;
		minTerms = 2;
		maxTerms = 20;
		termStep = 10;
		maxPercent = 80;
		maxProduct = 4194304;
		attemptLimit = 10;
		targetItem = -1;
		wrongPick = -1;
		int[] cellSizes = { 36, 48 };
		int[] halfCellSizes = { 18, 24 };
		trail = new short[180];
		trailStart = new short[9];
		trailEnd = new short[9];
		pickedItem = -1;
		revealing = false;
		targetRule = 0;
		highlightedPad = -1;
		shapeFrames = new int[] { 9, 10, 11, 12, 13, 14, 15, 16, 17, 4, 6, 2, 7, 8, 1, 0 };
		categoryShapes = new int[][] { { 0, 1, 2, 3, 4, 5, 6, 7, 8 }, { 9, 10, 11, 12, 13 } };
		colorPalettes = new int[] { 0, 1, 2, 3 };
		round = 0;
		roundCount = 0;
		roundScore = 0;
		answerIndex = 0;
		bobAmplitude = 20;
		answered = false;
		questionText = "";
		answerText = "";
		minRows = 2;
		minColumns = 3;
		maxRows = 3;
		maxColumns = 4;
		pairSize = 2;
		revealDelay = 500;
		pairCount = 8;
		openCount = 0;
		flipDirection = 1;
		sumState = 0;
		minorAxisWeight = GameCanvas.randomRange(41, 100);
		majorAxisWeight = GameCanvas.randomRange(9412, 10000);
		wordIndex = 0;
		pathStep = 0;
		obstacleCount = 0;
		centerX = 120;
		centerY = 206;
		radius = 60;
		ballX = centerX;
		ballY = centerY;
		ballSize = 2;
		outlineMatrix = new int[2][2];
		swingOffset = 0;
		swingDirection = 1;
		canFire = true;
		int shift = 1;
		fixedOne = 1 << 16;
		int[] angleSteps = { 26573, 14624, 7719, 3973, 2017, 1016, 510, 256, 128, 64, 32, 16, 8, 4, 2, 1, 0, 0, 0 };
		int[] angleOffsets = { 0, 45426, 90852, 136278, 181704, 227130, 272557, 317983, 363409, 408835, 454261, 499687, 545113,
				590539, 635965, 681391, 726817 };
		itemLabels = new Object[10];
		itemKinds = new int[10];
		itemValues = new long[10];
		animX = 0;
		animY = 0;
		animDx = 0;
		animDy = 0;
		animTimer = 0;
		animDelay = 0;
		animState = 0;
		animLoop = 0;
		animCount = 0;
		animStart = 0;
		animStep = 1;
	}

	// Maps value linearly from [fromStart, fromEnd] onto [toStart, toEnd].
	private static long interpolateLong(long value, long fromStart, long fromEnd, long toStart, long toEnd) {
		// Orders the source range so the bounds check accepts a descending range; the formula
		// below still uses the original start and end, so a reversed range maps correctly.
		long low;
		long high;
		if (fromStart > fromEnd) {
			low = fromEnd;
			high = fromStart;
		} else {
			low = fromStart;
			high = fromEnd;
		}

		// A value outside the range throws, and so does an empty range where both ends are equal,
		// since that would divide by zero below.
		if (value < low || value > high || low == high) {
			throw new RuntimeException(new StringBuffer().append("Invalid Arguments: ").append("Value ").append(value).append(" in [").append(fromStart).append(",").append(fromEnd).append("], to [").append(toStart).append(",").append(toEnd).append("]").toString());
		}
		// Integer division truncates toward zero. For example, value 5 in [0,10] onto [0,3] gives
		// 0 + (5*3)/10 = 1.
		return toStart + ((value - fromStart) * (toEnd - toStart)) / (fromEnd - fromStart);
	}

	/**
	 * Looks up a value for a level from a table of ascending level thresholds, interpolating
	 * between the two entries around it. Both arrays must have the same length, and the result is
	 * narrowed to a byte.
	 */
	private static byte interpolateBytes(byte level, byte levels[], byte values[]) {
		if (levels.length != values.length) {
			throw new RuntimeException("Invalid Arguments");
		}

		// Levels below the first threshold have no entry to interpolate from, so they throw.
		if (level < levels[0]) {
			throw new RuntimeException(new StringBuffer().append("First Level lower than specified level: ").append(levels[0]).append(" < ").append(level).toString());
		}
		int i;
		// Finds the first threshold strictly above the level, so a level equal to a threshold sits
		// in the segment that starts at it.
		for (i = 0; i < levels.length; i++) {
			if (levels[i] > level) {
				break;
			}
		}
		// At or past the last threshold the last value is used unchanged, with no extrapolation.
		if (i == levels.length) {
			return values[i - 1];
		}
		// For example, levels {0,10} with values {20,40} and level 5 give 30. This needs the
		// thresholds to increase, because equal neighbours throw inside interpolateLong.
		return (byte) interpolateLong(level, levels[i - 1], levels[i], values[i - 1], values[i]);
	}

	/**
	 * Works the same way as interpolateBytes, but the result is narrowed to a short.
	 */
	private static short interpolateShorts(byte level, byte levels[], short values[]) {
		if (levels.length != values.length) {
			throw new RuntimeException("Invalid Arguments");
		}

		if (level < levels[0]) {
			throw new RuntimeException(new StringBuffer().append("First Level lower than specified level: ").append(levels[0]).append(" < ").append(level).toString());
		}
		int i;
		for (i = 0; i < levels.length; i++) {
			if (levels[i] > level) {
				break;
			}
		}

		if (i == levels.length) {
			return values[i - 1];
		}
		return (short) interpolateLong(level, levels[i - 1], levels[i], values[i - 1], values[i]);
	}

	/**
	 * Works the same way as interpolateBytes, but returns an int.
	 */
	private static int interpolateInts(byte level, byte levels[], int values[]) {
		if (levels.length != values.length) {
			throw new RuntimeException("Invalid Arguments");
		}

		if (level < levels[0]) {
			throw new RuntimeException(new StringBuffer().append("First Level lower than specified level: ").append(levels[0]).append(" < ").append(level).toString());
		}
		int j;
		for (j = 0; j < levels.length; j++) {
			if (levels[j] > level) {
				break;
			}
		}
		if (j == levels.length) {
			return values[j - 1];
		}
		return (int) interpolateLong(level, levels[j - 1], levels[j], values[j - 1], values[j]);
	}

	/**
	 * Fills one cell 41 pixels high. The fixed colour of an unselected cell wins over the palette
	 * choice, which is offset by 6 when highlighted is set. A light frame is drawn only when
	 * framed is set.
	 */
	private static void drawBarCell(int x, int y, int width,
			boolean highlighted, boolean unselected, boolean framed) {
		GameCanvas.gfx.setColor(unselected ? 0x767c90 : GameCanvas.accentColors[highlighted ? GameCanvas.category + 6 : GameCanvas.category]);
		GameCanvas.gfx.fillRect(x, y, width, 41);
		if (framed) {
			GameCanvas.drawFrame(x, y, width, 41, 2, 0xeeeeee);
		}
	}

	// Returns finalLength values from [offset, sourceLength) in random order, or null if there are too few.
	private static int[] pickShuffledRange(int offset, int sourceLength, int finalLength) {
		// An empty result needs finalLength 0; a negative finalLength passes this check but makes
		// the array allocation below throw.
		int length;
		if ((length = sourceLength - offset) >= finalLength) {
			int[] source = new int[length];
			int[] weights = new int[length];
			for (int i = 0, value = offset; value < sourceLength; value++) {
				source[i] = value;
				// Masking off the sign bit keeps the weight in 0 to 999. Ties are possible, and
				// tied values keep their ascending order.
				weights[i] = (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 1000;
				i++;
			}
			// Sorts by weight with a bubble pass that restarts after every single swap. This is
			// quadratic or worse in the range length, so keep ranges small.
			do {
				boolean swapped = false;
				for (int i = 0; i < length - 1; i++) {
					if (weights[i] > weights[i + 1]) {
						int temp = source[i];
						source[i] = source[i + 1];
						source[i + 1] = temp;
						temp = weights[i];
						weights[i] = weights[i + 1];
						weights[i + 1] = temp;
						swapped = true;
						break;
					}
				}
				if (!swapped) {
					break;
				}
			} while (true);
			// The first finalLength entries of the sorted range form the sample, so the values are
			// distinct.
			int[] result = new int[finalLength];
			for (int i = 0; i < finalLength; i++) {
				result[i] = source[i];
			}
			return result;
		}
		return null;
	}


	/**
	 * Fills a rectangle clipped to the 240x432 screen, then restores the previous colour. The
	 * colour is read from GameCanvas.gfx but set on g, so the restore is only right when g is
	 * that same object.
	 */
	static void fillClipRect(Graphics g, int color, int x, int y, int width, int height) {

		int oldColor = GameCanvas.gfx.getColor();
		int realX, realY, realWidth, realHeight;

		g.setColor(color);
		realX = x;
		realY = y;
		realWidth = width;
		realHeight = height;

		// Trimming the left or top edge shortens the width or height by the amount that was off
		// screen. If the rectangle lies fully off screen, the size can become zero or negative.
		if (x < 0) {
			realX = 0;
			realWidth += x;
		}

		if (y < 0) {
			realY = 0;
			realHeight += y;
		}

		if ((realX + realWidth) >= 240) {
			realWidth -= ((realX + realWidth) - 240);
		}

		if ((realY + realHeight) >= 432) {
			realHeight -= ((realY + realHeight) - 432);
		}

		g.fillRect(realX, realY, realWidth, realHeight);
		g.setColor(oldColor);

	}

	/**
	 * Blends the colour rgb over what is already drawn, alpha being a percent (0 to 100), in a
	 * rectangle clipped to the 240x432 screen. Each row is drawn from one ARGB line with
	 * processAlpha set, so the current colour of g is left as it was.
	 */
	static void fillTranslucentRect(Graphics g, int rgb, int x, int y, int width, int height, int alpha) {

		int realX, realY, realWidth, realHeight;

		realX = x;
		realY = y;
		realWidth = width;
		realHeight = height;

		if (x < 0) {
			realX = 0;
			realWidth += x;
		}

		if (y < 0) {
			realY = 0;
			realHeight += y;
		}

		if ((realX + realWidth) > 240) {
			realWidth = 240 - realX;
		}

		if ((realY + realHeight) > 432) {
			realHeight = 432 - realY;
		}

		if (realWidth <= 0 || realHeight <= 0) {
			return;
		}

		// A percent of 50 gives an alpha byte of 127.
		int argb = (((Math.max(0, Math.min(100, alpha)) * 255) / 100) << 24) | (rgb & 0xffffff);
		int[] line = new int[realWidth];
		for (int i = 0; i < realWidth; i++) {
			line[i] = argb;
		}
		for (int row = 0; row < realHeight; row++) {
			g.drawRGB(line, 0, realWidth, realX, realY + row, realWidth, 1, true);
		}

	}

	/**
	 * Only y is honoured here. The column is always drawn at x 17, 32 pixels wide and 16 pixels
	 * high, so the x, width and height arguments are ignored.
	 */
	static void fillClipColumn(Graphics g, int color, int x, int y, int width, int height) {

		int oldColor = GameCanvas.gfx.getColor();
		int realY, realHeight;
		
		g.setColor(color);
		realY = y;
		realHeight = 16;

		// Clips the top and bottom edges against the 432-pixel screen height, in the same way as
		// fillClipRect.
		if(y < 0) {
			realY = 0; realHeight = realHeight + y;
		}
		
		if ( (realY+realHeight) >= 432) {
			realHeight = realHeight - ( (realY+realHeight) - 432 );
		}
		
		g.fillRect(17, realY, 32, realHeight );

		g.setColor(oldColor);

	}

	private static void drawMessage(String text, int y) {
		if (text != null) {
			GameCanvas.commonSprites[0].setPalette(6);
			// Centres the text horizontally on the 240-pixel width, with a 12-pixel margin on each
			// side.
			GameCanvas.commonSprites[0].drawWrapped(GameCanvas.gfx, text, 240 >> 1, y, 240 - 24, 432, 3, true);
		}
	}

	// A cell may be marked only if no neighbouring cell is marked; it then succeeds on a random chance.
	private static boolean canPlaceMark(int gap, int row, int spacing) {
		// Even gaps use a wider spacing rule. For example, a spacing of 6 becomes 6/2+1 = 4, so
		// marks are allowed at rows divisible by 4.
		if (gap % 2 == 0) {
			spacing = spacing / 2 + 1;
		}
		// Rows 0 and 29 and above are never marked, which keeps the neighbour reads within the
		// 30 rows. The gap checks read gaps up to index 7, so the table needs at least 8 gaps.
		if (row != 0 && row < 29) {
			if (row > 0 && ladderRungs[gap][row - 1]) {
				return false;
			}
			if (row < 30 && ladderRungs[gap][row + 1]) {
				return false;
			}
			if (gap > 0) {
				if (ladderRungs[gap - 1][row]) {
					return false;
				}
				if (row > 0 && ladderRungs[gap - 1][row - 1]) {
					return false;
				}
				if (row < 30 && ladderRungs[gap - 1][row + 1]) {
					return false;
				}
			}
			if (gap < 7) {
				if (ladderRungs[gap + 1][row]) {
					return false;
				}
				if (row > 0 && ladderRungs[gap + 1][row - 1]) {
					return false;
				}
				if (row < 30 && ladderRungs[gap + 1][row + 1]) {
					return false;
				}
			}
			// After the neighbour tests pass, the row must land on the spacing grid and then
			// win a coin flip: a draw of 51 to 100 out of 0 to 100, a little under one half.
			if (row % spacing == 0 && (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 101 > 50) {
				return true;
			}
			return false;
		}
		return false;
	}

	// True when every gap but the last holds at least one marked cell (gap = the gap right of a
	// ladder post; the gap right of the last post is never drawn).
	private static boolean everyGapHasRung() {
		boolean result = true;
		for (int gap = 0; gap < ladderPostCount - 1; gap++) {
			boolean found = false;
			for (int row = 0; row < 30; row++) {
				if (ladderRungs[gap][row]) {
					found = true;
					break;
				}
			}
			if (!(result = result && found)) {
				return result;
			}
		}
		return result;
	}


	// ---- State 15 (ladder) and state 16 (combine boards) ----

    private static String pathSeparator = "/";
    private static long elapsedTicks;

    static {
        elapsedTicks = 0L;
    }

    private static int targetIndex;
    private static int runnerCount;
    private static int ladderLeftX;
    private static int postCellX[];
    private static int pathSegments[];
    private static int runnerCellX[];
    private static int runnerRows[];
    private static int runnerColumns[];
    private static int runnerColors[];
    private static int segmentIndex;
    private static int segmentRowsLeft;
    private static boolean walkStarted;
    private static int moveState;
    private static int nextDirection;
    private static int chosenColumn;
    private static int cellType;
    private static int blinkTimer;
    private static int frameIndex;
    private static byte ladderLevelKeys[];
    private static byte ladderPostTable[];
    private static byte ladderTurnTable[];
    private static byte ladderDensityTable[];
    private static boolean answerPhase;
    private static String helpText;
    private static byte combineLevelKeys[];
    private static byte combineBoardTable[];
    private static byte combineSplitTable[];
    private static byte combineCandidateTable[];
    private static byte combineVariantTable[];
    private static int stateTicks;
    private static int boardStates[][];
    private static int operatorTypes[];
    private static int hiddenBoardIndex;
    private static int targetCount;
    private static int targetTiles[][];
    private static int targetOffset;
    private static int tileVariants;
    private static int frameCount;
    private static int entryCount;

    // Builds a random ladder layout and places the runners at the top of it.
    private static void generateLevel(int posts, int turns, int density)
    {
        GameCanvas.reactionTime = 0;
        if(GameCanvas.challengeType == 1)
            runnerCount = 3;
        else
            runnerCount = 1;
        // Never uses more runners than there are columns, so each runner can get its own column.
        if(posts < runnerCount)
            runnerCount = posts;
        ladderPostCount = posts;
        // Centres the ladder in a 240-pixel width: columns sit 3 cells apart at 10 pixels per
        // cell. With 4 columns the span is 10 cells, or 100 pixels, so the left edge is (240 -
        // 100) / 2 = 70.
        ladderLeftX = (240 - 10 * (3 * (ladderPostCount - 1) + 1)) >> 1;
        setupItemList(ladderLeftX, 268, 22, 41, 8, 0, 0xff00, 0x315c6b, 0x4689bd, 0xc5e7ff, 0, GameCanvas.commonSprites[0], 6, GameCanvas.commonSprites[0], 6, 2);
        for(int i = 0; i < ladderPostCount; i++)
        {
            // Posts are placed every third cell, so column i sits at grid x = 3 * i.
            postCellX[i] = i * 3;
            // Each column gets a letter label, starting at 'A' for column 0.
            String label = (new StringBuffer()).append("").append((char)((65 + i) % 0x10000)).toString();
            itemLabels[entryCount] = label;
            itemKinds[entryCount] = 1;
            itemValues[entryCount] = 0L;
            entryCount++;
            for(int row = 0; row < 30; row++)
                ladderRungs[i][row] = false;

        }

        for(int i = 0; i <= 30; i++)
            pathSegments[i] = 0;

        segmentIndex = 0;
        segmentRowsLeft = 0;
        moveState = 3;
        GameCanvas.levelSprites[0].setAnimation(1, true);
        walkStarted = false;
        // Picks a colour index from 0 to 2, and the other runners follow it in order. In
        // difficulty mode 1 the help text names this colour.
        runnerColors[0] = (GameCanvas.random.nextInt() & 0x7fffffff) % 3;
        if(GameCanvas.challengeType == 1)
        {
            String text = GameCanvas.strings[231];
            int colorIndex = runnerColors[0];
            int stringIndex = -1;
            int colorCode = -1;
            switch(colorIndex)
            {
            case 0: // '\0'
                stringIndex = 252;
                colorCode = 12;
                break;

            case 1: // '\001'
                stringIndex = 251;
                colorCode = 10;
                break;

            case 2: // '\002'
                stringIndex = 255;
                colorCode = 4;
                break;
            }
            // Puts the colour name inside ^hex markers, which switch the colour of the text. The
            // trailing ^6 switches back to the default colour.
            text = GameCanvas.replace(text, "%1", (new StringBuffer()).append("^").append(Integer.toHexString(colorCode)).append(GameCanvas.strings[stringIndex]).append("^").append(Integer.toHexString(6)).toString());
            helpText = text;
        } else
        {
            helpText = GameCanvas.strings[230];
        }
        int usedColumns = 0;
        for(int m = 0; m < runnerCount; m++)
        {
            runnerColors[m] = (runnerColors[0] + m) % 3;
            do
                runnerColumns[m] = (GameCanvas.random.nextInt() & 0x7fffffff) % (ladderPostCount - 1 + 1);
            while((usedColumns & 1 << runnerColumns[m]) != 0);
            usedColumns |= 1 << runnerColumns[m];
            runnerCellX[m] = postCellX[runnerColumns[m]];
        }

        int currentColumn = runnerColumns[0];
        // Splits the 30 rows evenly among turns + 1 segments. For example, turns = 4 gives segments
        // of 6 rows, and the last segment takes whatever remains.
        int segmentLength = 30 / (turns + 1);
        runnerRows[0] = 0;
        for(int i = 0; i <= turns; i++)
        {
            int segmentStart = runnerRows[0];
            int length = segmentLength;
            if(i == turns)
            {
                length = 29 - runnerRows[0];
                // The final segment ends on row 29, the bottom row, so the path always reaches the
                // foot of the ladder.
                runnerRows[0] = 29;
            } else
            {
                runnerRows[0] += segmentLength;
            }
            int spacing;
            // Spacing can never be 0, because it is passed on to canPlaceMark as a minimum gap.
            if((spacing = length / (density + 1)) == 0)
                spacing = 1;
            // The path turns left when a random test passes, and always turns left in the last
            // column, since it cannot go further right. The combined test can still pick left
            // while in column 0, which the guard below rejects by throwing.
            if(currentColumn != 0 && ((GameCanvas.random.nextInt() & 0x7fffffff) % ((GameCanvas.random.nextInt() & 0x7fffffff) % 10 + 10 - (GameCanvas.random.nextInt() & 0x7fffffff) % 10 + 1) + (GameCanvas.random.nextInt() & 0x7fffffff) % 10 <= (GameCanvas.random.nextInt() & 0x7fffffff) % 30 || currentColumn >= ladderPostCount - 1))
            {
                // The runner's path turns left at the end of this segment
                if(currentColumn <= 0)
                    throw new RuntimeException("WTF?");
                // The sign of each pathSegments entry sets the turn direction: negative means left,
                // positive means right. The absolute value is how many rows the runner moves down
                // in that segment.
                pathSegments[i] = -length;
                // A left turn uses the rung that starts in the column to the left, because the
                // rung at ladderRungs[c] joins column c to column c+1.
                ladderRungs[currentColumn - 1][runnerRows[0]] = true;
                for(int col = 0; col < currentColumn - 1; col++)
                {
                    for(int row = segmentStart + 1; row <= runnerRows[0]; row++)
                        if(row == runnerRows[0])
                        {
                            // On the turning row, the column just left of the runner's rung gets
                            // no extra rung. Otherwise two rungs would meet at one post on the
                            // same row.
                            if(col < currentColumn - 2 && canPlaceMark(col, row, spacing))
                                ladderRungs[col][row] = true;
                        } else
                        if(canPlaceMark(col, row, spacing))
                            ladderRungs[col][row] = true;

                }

                for(int col = currentColumn + 1; col < ladderPostCount; col++)
                {
                    for(int row = segmentStart + 1; row <= runnerRows[0]; row++)
                        if(canPlaceMark(col, row, spacing))
                            ladderRungs[col][row] = true;

                }

                currentColumn--;
            } else
            {
                // The runner's path turns right at the end of this segment
                pathSegments[i] = length;
                ladderRungs[currentColumn][runnerRows[0]] = true;
                for(int col = 0; col < currentColumn - 1; col++)
                {
                    for(int row = segmentStart + 1; row <= runnerRows[0]; row++)
                        if(canPlaceMark(col, row, spacing))
                            ladderRungs[col][row] = true;

                }

                for(int col = currentColumn + 1; col < ladderPostCount; col++)
                {
                    for(int row = segmentStart + 1; row <= runnerRows[0]; row++)
                        if(row == runnerRows[0])
                        {
                            // On the turning row the rung is placed one column further right, at
                            // col + 1. This keeps it from touching the rung the runner uses at
                            // currentColumn. The col < ladderPostCount - 1 check keeps col + 1 inside
                            // the array.
                            if(col < ladderPostCount - 1 && canPlaceMark(col, row, spacing))
                                ladderRungs[col + 1][row] = true;
                        } else
                        if(canPlaceMark(col, row, spacing))
                            ladderRungs[col][row] = true;

                }

                currentColumn++;
            }
        }

        // Generates the level again if the layout fails everyGapHasRung. The recursive call rebuilds
        // everything, but the reset code after it then runs again on the outer call.
        if(!everyGapHasRung())
            generateLevel(posts, turns, density);
        // Moves the lead runner back to the top after generation, since generation used
        // runnerRows[0] as a scratch row cursor. Segment 0 is then loaded into segmentRowsLeft and its
        // turn into nextDirection.
        runnerRows[0] = 0;
        runnerCellX[0] = postCellX[runnerColumns[0]];
        segmentRowsLeft = Math.abs(pathSegments[0]);
        nextDirection = pathSegments[0] <= 0 ? 1 : 2;
        segmentIndex = 1;
        // Starts the answer cursor at the middle column.
        GameCanvas.choice = posts >> 1;
        answerPhase = false;
    }

    public static void runLadderGame(int message)
    {
        if(message == 0)
        {
            GameCanvas.inputDigits = new int[9];
            elapsedTicks = 0L;
            GameCanvas.startGame();
            GameCanvas.inputDigits[0] = 0;
            GameCanvas.showTip(3, 0);
            GameCanvas.inputDigits[3] = 3999;
            postCellX = new int[8];
            ladderRungs = new boolean[8][30];
            pathSegments = new int[31];
            try
            {
                // Reads four 98-byte tables that lie back to back in levels.dat, each at an offset
                // 98 bytes after the last. The first table is the key column that interpolateBytes
                // searches by level number.
                ladderLevelKeys = ResourceReader.readBytes((new StringBuffer()).append(pathSeparator).append("levels.dat").toString(), 11289, 98);
                ladderPostTable = ResourceReader.readBytes((new StringBuffer()).append(pathSeparator).append("levels.dat").toString(), 11387, 98);
                ladderTurnTable = ResourceReader.readBytes((new StringBuffer()).append(pathSeparator).append("levels.dat").toString(), 11485, 98);
                ladderDensityTable = ResourceReader.readBytes((new StringBuffer()).append(pathSeparator).append("levels.dat").toString(), 11583, 98);
                runnerCellX = new int[3];
                runnerRows = new int[3];
                runnerColumns = new int[3];
                runnerColors = new int[3];
            }
            catch(Exception e)
            {
                throw new RuntimeException("levels.dat not found");
            }
            GameCanvas.touchSubState = 8;
        }
        if(message == 1)
        {
            elapsedTicks++;
            GameCanvas.subState = GameCanvas.nextSubState;
            if(GameCanvas.subState != 1)
            {
                if(GameCanvas.updateTimer(GameCanvas.subState == 8))
                {
                    GameCanvas.nextSubState = 1;
                    GameCanvas.subState = 1;
                    GameCanvas.inputDigits[3] = 0;
                    GameCanvas.setSoftKeys(-5, -5);
                    GameCanvas.stopSound();
                }
                GameCanvas.updateReaction();
            }
            switch(GameCanvas.subState)
            {
            case 0: // '\0'
                if(GameCanvas.updateTips())
                    GameCanvas.nextSubState = 3;
                break;

            case 1: // '\001'
                GameCanvas.inputDigits[3] += GameCanvas.frameDelta;
                if(GameCanvas.inputDigits[3] >= 1500 || (GameCanvas.keys | GameCanvas.repeatKeys) != 0)
                    GameCanvas.finishLevel();
                break;

            case 3: // '\003'
                if(GameCanvas.updateCountdown())
                    GameCanvas.nextSubState = 4;
                break;

            case 4: // '\004'
                GameCanvas.inputDigits[2] = (GameCanvas.level * 9) / 100;
                byte columns;
                // Never allows more than 8 columns, because postCellX and ladderRungs are sized for 8.
                if((columns = interpolateBytes((byte)(GameCanvas.level + 1), ladderLevelKeys, ladderPostTable)) > 8)
                    columns = 8;
                generateLevel(columns, interpolateBytes((byte)(GameCanvas.level + 1), ladderLevelKeys, ladderTurnTable), interpolateBytes((byte)(GameCanvas.level + 1), ladderLevelKeys, ladderDensityTable));
                GameCanvas.nextSubState = 8;
                break;

            case 5: // '\005'
                // moveState: 0 moves down, 1 moves left, 2 moves right, 3 stopped
                int step = 0;
                // Runs at most three movement steps per frame, which sets how fast the runner
                // animates.
                do
                {
                    if(step >= 3)
                        break;
                    step++;
                    if(!walkStarted)
                    {
                        moveState = 0;
                        walkStarted = true;
                    }
                    switch(moveState)
                    {
                    case 0: // '\0'
                        if(segmentRowsLeft == 0)
                        {
                            // A zero in pathSegments marks the end of the path. The pick is correct
                            // only if the chosen column, counted from 1, matches where the runner
                            // stopped.
                            if(pathSegments[segmentIndex] == 0)
                            {
                                moveState = 3;
                                if(chosenColumn == runnerColumns[0] + 1)
                                {
                                    GameCanvas.levelSprites[0].setAnimation(5, true);
                                    GameCanvas.nextSubState = 6;
                                    GameCanvas.registerAnswer(true);
                                    break;
                                }
                                GameCanvas.levelSprites[0].setAnimation(3, true);
                                GameCanvas.nextSubState = 7;
                                GameCanvas.registerAnswer(false);
                                break;
                            }
                            segmentRowsLeft = Math.abs(pathSegments[segmentIndex]);
                            moveState = nextDirection;
                            // Changes the runner's column index as soon as the sideways move
                            // begins. Cases 1 and 2 then slide runnerCellX toward that column's x
                            // position, one cell per step.
                            if(moveState == 2)
                                runnerColumns[0]++;
                            else
                                runnerColumns[0]--;
                            if(pathSegments[segmentIndex] > 0)
                                nextDirection = 2;
                            else
                                nextDirection = 1;
                            segmentIndex++;
                            break;
                        }
                        segmentRowsLeft--;
                        runnerRows[0]++;
                        break;

                    case 1: // '\001'
                        // Slides left one cell per step until the runner reaches the target
                        // column's post, then goes back to moving down.
                        if(runnerCellX[0] > postCellX[runnerColumns[0]])
                            runnerCellX[0]--;
                        else
                            moveState = 0;
                        break;

                    case 2: // '\002'
                        if(runnerCellX[0] < postCellX[runnerColumns[0]])
                            runnerCellX[0]++;
                        else
                            moveState = 0;
                        break;

                    default:
                        break;
                    }
                } while(true);
                break;

            case 6: // '\006'
            case 7: // '\007'
                if(GameCanvas.updateShake())
                    GameCanvas.nextSubState = 4;
                break;

            case 8:
                GameCanvas.updateChoice(0, ladderPostCount);
                // CONFIRM_KEYS confirms the choice. chosenColumn is counted from 1, to match
                // the check of runnerColumns[0] + 1 at the end of the path.
                if((GameCanvas.keys & CONFIRM_KEYS) != 0 && (chosenColumn = GameCanvas.choice + 1) > 0)
                {
                    GameCanvas.nextSubState = 5;
                    GameCanvas.levelSprites[0].setAnimation(0, true);
                }
                break;
            }
        }
        if(message == 2)
        {
            GameCanvas.paintHeader(GameCanvas.gfx, GameCanvas.strings[0]);
            GameCanvas.paintTimer();
            if((GameCanvas.subState == 3 || GameCanvas.subState == 1 || GameCanvas.subState == 0) && GameCanvas.subState != 6 && GameCanvas.subState != 7)
            {
                if(GameCanvas.subState == 1)
                    GameCanvas.paintPause();
                else
                if(GameCanvas.subState == 0)
                    GameCanvas.paintTips();
                else
                    GameCanvas.paintCountdown(GameCanvas.countdown);
            } else
            {
                drawMessage(helpText, 245);
                if(GameCanvas.levelSprites[0].getState() != 5)
                {
                    for(int runner = 0; runner < runnerCount; runner++)
                        GameCanvas.levelSprites[0].paintFrame(GameCanvas.gfx, 11, ladderLeftX + runnerCellX[runner] * 10 + 5, 39 + runnerRows[runner] * 6 + 3, 0, 0, 0);

                }
                int duration = GameCanvas.levelSprites[1].getFrameDuration(0, frameIndex);
                if(blinkTimer > duration)
                {
                    blinkTimer = 0;
                    frameIndex = (frameIndex + 1) % GameCanvas.levelSprites[1].getFrameCount(0);
                }
                blinkTimer++;
                // This loop runs only once, with pass = 1.
                for(int pass = 1; pass < 2; pass++)
                {
                    for(int row = 0; row < 30; row++)
                    {
                        for(int col = 0; col < ladderPostCount; col++)
                        {
                            if(row == 0)
                                cellType = 0;
                            else
                                cellType = 1;
                            // The top row uses a different post frame, cellType 0, from the rows
                            // below it.
                            GameCanvas.levelSprites[1].paintAnimationFrame(GameCanvas.gfx, cellType, frameIndex, ladderLeftX + 10 * postCellX[col], 39 + row * 6, 0, 0, 0);
                        }

                    }

                    // Row 29 is never drawn as a rung, even if its flag is set.
                    for(int col = 0; col < ladderPostCount - 1; col++)
                    {
                        for(int row = 0; row < 29; row++)
                        {
                            if(!ladderRungs[col][row])
                                continue;
                            // A rung covers every cell from one post to the next. The two end
                            // cells use cap frames 3 and 4, and the cells between use frame 2.
                            for(int x = postCellX[col]; x <= postCellX[col + 1]; x++)
                            {
                                if(x == postCellX[col])
                                    cellType = 3;
                                else
                                if(x == postCellX[col + 1])
                                    cellType = 4;
                                else
                                    cellType = 2;
                                GameCanvas.levelSprites[1].paintAnimationFrame(GameCanvas.gfx, cellType, frameIndex, ladderLeftX + x * 10, 39 + row * 6, 0, 0, 0);
                            }

                        }

                    }

                }

                for(int runner = 0; runner < runnerCount; runner++)
                {
                    GameCanvas.levelSprites[0].setPalette(runnerColors[runner]);
                    GameCanvas.levelSprites[0].drawSprite(GameCanvas.gfx, 0, ladderLeftX + runnerCellX[runner] * 10 + 5, 39 + runnerRows[runner] * 6 + 3, 0, 0, 0, runner == 0);
                }

                drawItems(false);
            }
            if(GameCanvas.subState == 6)
                GameCanvas.paintResult(true);
            else
            if(GameCanvas.subState == 7)
                GameCanvas.paintResult(false);
            if(GameCanvas.subState > 0)
                GameCanvas.paintGameHud();
        }
        if(message == 3)
        {
            // Drops the per-stage arrays on exit. Entering the stage again with message == 0 allocates
            // them anew.
            postCellX = null;
            ladderRungs = null;
            pathSegments = null;
            ladderLevelKeys = null;
            ladderPostTable = null;
            ladderTurnTable = null;
            ladderDensityTable = null;
            runnerCellX = null;
            runnerRows = null;
            runnerColumns = null;
            runnerColors = null;
            Resources.resetCache();
        }
    }

    private static void setCombineSubState(int next)
    {
        GameCanvas.nextSubState = next;
        // Resets stateTicks to -1. The update step adds one before any state handling, so the
        // first frame in the new state sees 0.
        stateTicks = -1;
    }

    private static void drawCombineBoards()
    {
        // Centres the row of boards, which sit 64 pixels apart: 32 to the operator icon and 32
        // more to the next board. The 65 in the formula makes the centring slightly different from
        // that spacing.
        int x = 120 - (65 * (boardStates.length - 1)) / 2;
        for(int slot = 0; slot < boardStates.length; slot++)
        {
            // The hidden board is drawn as sprite frame 15 until the result state, state 7, shows
            // it.
            if(slot != hiddenBoardIndex || GameCanvas.subState == 7)
                drawBoardTiles(boardStates[slot], x, 129);
            else
                GameCanvas.levelSprites[0].paintFrame(GameCanvas.gfx, 15, x, 129, 0, 0, 0);
            GameCanvas.gfx.setColor(0xb0b0b0);
            GameCanvas.gfx.drawRect(x - 21, 108, 41, 41);
            x += 32;
            if(slot < operatorTypes.length)
                GameCanvas.levelSprites[0].paintFrame(GameCanvas.gfx, operatorTypes[slot], x, 129, 0, 0, 0);
            x += 32;
        }

        // Centres the answer candidates, which sit 60 pixels apart.
        x = 120 - (60 * (targetTiles.length - 1)) / 2;
        for(int slot = 0; slot < targetTiles.length; slot++)
        {
            int y = 324;
            int frame = -1;
            // State 8 is the wrong-answer state. There the correct candidate is highlighted and
            // the others slide downward.
            if(slot != GameCanvas.choice || GameCanvas.subState == 8)
            {
                frame = 18;
                if(GameCanvas.subState == 8)
                    if(slot == targetIndex)
                    {
                        frame = 17;
                    } else
                    {
                        frame = -1;
                        y += targetOffset;
                    }
            } else
            if(GameCanvas.subState == 7)
                frame = 19;
            else
            if((GameCanvas.blinkCounter % 20) < 10)
                frame = 16;
            else
                frame = 17;
            if(frame != -1)
                GameCanvas.levelSprites[0].paintFrame(GameCanvas.gfx, frame, x, y, 0, 0, 0);
            drawBoardTiles(targetTiles[slot], x, y);
            GameCanvas.setTouchArea(slot, x - 24, y - 24, 48, 48, 8);
            x += 60;
        }

        if(GameCanvas.subState == 8)
            targetOffset = (targetOffset * 180) / 100;
        drawMessage(GameCanvas.strings[538], 228);
    }

    private static int randomTile(int part)
    {
        int tile;
        // Returns a tile index for the given part (0 to 3) of a board 4 tiles wide, or -1 for an
        // empty tile. A randomRange result of -1 maps to a negative index, which is then clamped
        // to -1.
        if((tile = GameCanvas.randomRange(-1, tileVariants - 1) * 4 + part) < 0)
            tile = -1;
        return tile;
    }

    private static void drawBoardTiles(int tiles[], int x, int y)
    {
        // Every tile array has exactly 4 entries. Entries below 0 are left empty.
        for(int n = 0; n < 4; n++)
        {
            int tile;
            if((tile = tiles[n]) >= 0)
                GameCanvas.levelSprites[0].paintFrame(GameCanvas.gfx, tile, x, y, 0, 0, 0);
        }

    }

    public static void runCombineGame(int message)
    {
        if(message == 0)
        {
            GameCanvas.touchSubState = 9;
            GameCanvas.inputDigits = new int[3];
            GameCanvas.startGame();
            try
            {
                // Reads five 100-byte tables, each following the last in levels.dat. interpolateBytes
                // uses combineLevelKeys as the key column for the current level.
                combineLevelKeys = ResourceReader.readBytes((new StringBuffer()).append(pathSeparator).append("levels.dat").toString(), 1666, 100);
                combineBoardTable = ResourceReader.readBytes((new StringBuffer()).append(pathSeparator).append("levels.dat").toString(), 1766, 100);
                combineSplitTable = ResourceReader.readBytes((new StringBuffer()).append(pathSeparator).append("levels.dat").toString(), 1866, 100);
                combineCandidateTable = ResourceReader.readBytes((new StringBuffer()).append(pathSeparator).append("levels.dat").toString(), 1966, 100);
                combineVariantTable = ResourceReader.readBytes((new StringBuffer()).append(pathSeparator).append("levels.dat").toString(), 2066, 100);
            }
            catch(Exception e1)
            {
                throw new RuntimeException("levels.dat not found");
            }
            GameCanvas.inputDigits[0] = 0;
            GameCanvas.showTip(2, 0);
            GameCanvas.inputDigits[2] = 3999;
        }
        if(message == 1)
        {
            GameCanvas.subState = GameCanvas.nextSubState;
            stateTicks++;
            if(GameCanvas.subState != 1)
            {
                if(GameCanvas.updateTimer(true))
                {
                    GameCanvas.nextSubState = 1;
                    GameCanvas.subState = 1;
                    GameCanvas.inputDigits[2] = 0;
                    GameCanvas.setSoftKeys(-5, -5);
                    GameCanvas.stopSound();
                }
                GameCanvas.updateReaction();
            }
            switch(GameCanvas.subState)
            {
            case 0: // '\0'
                if(GameCanvas.updateTips())
                    setCombineSubState(2);
                break;

            case 1: // '\001'
                GameCanvas.inputDigits[2] += GameCanvas.frameDelta;
                if(GameCanvas.inputDigits[2] >= 1500 || (GameCanvas.keys | GameCanvas.repeatKeys) != 0)
                    GameCanvas.finishLevel();
                break;

            case 2: // '\002'
                if(GameCanvas.updateCountdown())
                    setCombineSubState(3);
                break;

            case 3: // '\003'
                GameCanvas.inputDigits[1] = (GameCanvas.level * 9) / 100;
                GameCanvas.reactionTime = 0;
                byte boardCount = interpolateBytes((byte)(GameCanvas.level + 1), combineLevelKeys, combineBoardTable);
                GameCanvas.randomRange(0, 1);
                int twoOperators = interpolateBytes((byte)(GameCanvas.level + 1), combineLevelKeys, combineSplitTable) != 0 ? 1 : 0;
                targetCount = GameCanvas.randomRange(3, 4);
                // This overwrites the random targetCount set on the line above. The same happens
                // with the value of 4 for tileVariants.
                targetCount = interpolateBytes((byte)(GameCanvas.level + 1), combineLevelKeys, combineCandidateTable);
                tileVariants = 4;
                tileVariants = interpolateBytes((byte)(GameCanvas.level + 1), combineLevelKeys, combineVariantTable);
                boardStates = new int[boardCount][];
                for(int n = 0; n < boardStates.length; n++)
                    boardStates[n] = new int[4];

                // Boards alternate with operator slots, so there is one fewer operator than there
                // are boards.
                operatorTypes = new int[boardCount - 1];
                for(int n = 0; n < operatorTypes.length; n++)
                    operatorTypes[n] = GameCanvas.randomRange(12, 14);

                // Regenerate until no board and no candidate is completely empty
                boolean retry;
                do
                {
                    retry = false;
                    // Exactly one operator becomes type 14, a copy. When twoOperators is set, a
                    // different operator becomes type 13, and the rest are type 12.
                    int copyIndex = GameCanvas.randomRange(0, operatorTypes.length - 1);
                    int splitIndex = -1;
                    if(twoOperators != 0)
                        while(splitIndex < 0 || splitIndex == copyIndex) 
                            splitIndex = GameCanvas.randomRange(0, operatorTypes.length - 1);
                    for(int n = 0; n < operatorTypes.length; n++)
                    {
                        int type;
                        if(n == copyIndex)
                            type = 14;
                        else
                        if(n == splitIndex)
                            type = 13;
                        else
                            type = 12;
                        operatorTypes[n] = type;
                    }

                    int first[] = new int[4];
                    for(int n = 0; n < 4; n++)
                        first[n] = randomTile(n);

                    System.arraycopy(first, 0, boardStates[0], 0, 4);
                    for(int n = 0; n < boardStates.length - 1; n++)
                        if(n == copyIndex)
                        {
                            // The copy operator resets the board below it to the original first
                            // board.
                            System.arraycopy(first, 0, boardStates[n + 1], 0, 4);
                        } else
                        {
                            int upper[] = boardStates[n];
                            int operator = operatorTypes[n];
                            int lower[] = boardStates[n + 1];
                            // Takes a copy of the upper board first, because upper is rewritten
                            // while each part is decided. For an empty source part, type 12 keeps
                            // both boards empty, type 13 may add the same tile to both, and type
                            // 14 copies it. For a filled part, type 12 sends the tile to exactly
                            // one of the two boards, type 13 keeps it only on top, and type 14
                            // keeps it on both.
                            int source[] = new int[4];
                            int index = 0;
                            do
                            {
                                if(index >= 4)
                                    break;
                                source[index] = upper[index];
                                index++;
                            } while(true);
                            for(int part = 0; part < 4; part++)
                                if(source[part] < 0)
                                    if(operator == 12)
                                    {
                                        upper[part] = -1;
                                        lower[part] = -1;
                                    } else
                                    if(operator == 13)
                                    {
                                        if((GameCanvas.randomRange(0, 1)) == 0)
                                        {
                                            int tile = randomTile(part);
                                            upper[part] = tile;
                                            lower[part] = tile;
                                        } else
                                        {
                                            upper[part] = -1;
                                            lower[part] = -1;
                                        }
                                    } else
                                    {
                                        upper[part] = source[part];
                                        lower[part] = source[part];
                                    }
                                else
                                if(operator == 12)
                                {
                                    if((GameCanvas.randomRange(0, 1)) == 0)
                                    {
                                        upper[part] = source[part];
                                        lower[part] = -1;
                                    } else
                                    {
                                        upper[part] = -1;
                                        lower[part] = source[part];
                                    }
                                } else
                                if(operator == 13)
                                {
                                    upper[part] = source[part];
                                    lower[part] = -1;
                                } else
                                {
                                    upper[part] = source[part];
                                    lower[part] = source[part];
                                }

                        }

                    // Picks one board to hide. Every candidate starts as a copy of it, and only
                    // the one at targetIndex is left unchanged.
                    hiddenBoardIndex = GameCanvas.randomRange(0, boardStates.length - 1);
                    int hidden[] = boardStates[hiddenBoardIndex];
                    targetTiles = new int[targetCount][];
                    for(int n = 0; n < targetCount; n++)
                    {
                        targetTiles[n] = new int[4];
                        System.arraycopy(hidden, 0, targetTiles[n], 0, 4);
                    }

                    targetIndex = GameCanvas.randomRange(0, targetCount - 1);
                    for(int n = 0; n < targetCount; n++)
                    {
                        if(n == targetIndex)
                            continue;
                        // Change one tile of each wrong candidate until it differs from all earlier ones
                        for(boolean duplicate = true; duplicate;)
                        {
                            duplicate = false;
                            int part = GameCanvas.randomRange(0, 3);
                            int tile = -1;
                            do
                            {
                                // Each wrong candidate changes one part to a tile that differs
                                // from the hidden board's tile in that part. This only ends if
                                // randomTile can return more than one value for that part.
                                if((tile = randomTile(part)) != hidden[part])
                                    break;
                            } while(true);
                            targetTiles[n][part] = tile;
                            // Compares only against earlier candidates, including the correct one
                            // when it comes first. A candidate that matches the correct one after
                            // an earlier change can still pass when it comes before it.
                            for(int other = 0; other < n; other++)
                            {
                                if(targetTiles[n][0] != targetTiles[other][0] || targetTiles[n][1] != targetTiles[other][1] || targetTiles[n][2] != targetTiles[other][2] || targetTiles[n][3] != targetTiles[other][3])
                                    continue;
                                duplicate = true;
                                break;
                            }

                        }

                    }

                    for(int n = 0; n < boardStates.length; n++)
                    {
                        if(boardStates[n][0] != -1 || boardStates[n][1] != -1 || boardStates[n][2] != -1 || boardStates[n][3] != -1)
                            continue;
                        retry = true;
                        break;
                    }

                    for(int n = 0; n < targetCount; n++)
                    {
                        if(targetTiles[n][0] != -1 || targetTiles[n][1] != -1 || targetTiles[n][2] != -1 || targetTiles[n][3] != -1)
                            continue;
                        retry = true;
                        break;
                    }

                } while(retry);
                targetOffset = 2;
                // Starts the cursor in the middle of the candidates.
                GameCanvas.choice = targetCount / 2;
                setCombineSubState(4);
                break;

            case 4: // '\004'
                setCombineSubState(9);
                break;

            case 7: // '\007'
            case 8: // '\b'
                if(GameCanvas.updateShake())
                    setCombineSubState(3);
                break;

            case 9: // '\t'
                GameCanvas.updateChoice(0, targetCount);
                if((GameCanvas.keys & CONFIRM_KEYS) != 0)
                    if(GameCanvas.choice == targetIndex)
                    {
                        GameCanvas.registerAnswer(true);
                        setCombineSubState(7);
                    } else
                    {
                        GameCanvas.registerAnswer(false);
                        setCombineSubState(8);
                    }
                break;

            default:
                break;
            }
        }
        if(message == 2)
        {
            GameCanvas.paintHeader(GameCanvas.gfx, GameCanvas.strings[1]);
            GameCanvas.paintTimer();
            if((GameCanvas.subState == 2 || GameCanvas.subState == 1 || GameCanvas.subState == 0) && GameCanvas.subState != 7 && GameCanvas.subState != 8)
            {
                if(GameCanvas.subState == 1)
                    GameCanvas.paintPause();
                else
                if(GameCanvas.subState == 0)
                    GameCanvas.paintTips();
                else
                    GameCanvas.paintCountdown(GameCanvas.countdown);
            } else
            {
                drawCombineBoards();
            }
            if(GameCanvas.subState == 7)
                GameCanvas.paintResult(true);
            else
            if(GameCanvas.subState == 8)
                GameCanvas.paintResult(false);
            if(GameCanvas.subState > 0)
                GameCanvas.paintGameHud();
        }
        if(message == 3)
        {
            combineLevelKeys = null;
            combineBoardTable = null;
            combineSplitTable = null;
            combineCandidateTable = null;
            combineVariantTable = null;
            boardStates = null;
            operatorTypes = null;
            targetTiles = null;
            Resources.resetCache();
        }
    }

    private static void setMazeSubState(int next)
    {
        GameCanvas.nextSubState = next;
        frameCount = -1;
    }

    // State 15, the ladder: messages 0 enter, 1 update, 2 paint, 3 leave (6 resume is ignored).
    static void handleState15(int message)
    {
        runLadderGame(message);
    }

    // State 16, combine boards: the same messages as state 15.
    static void handleState16(int message)
    {
        runCombineGame(message);
    }


	// ---- State 17 (rotating maze) and helpers of state 18 (fraction of a colour) ----

    private static final int STAGE_INIT = 0;

    private static final int STAGE_TICK = 1;

    private static final int STAGE_PAINT = 2;

    private static final int STAGE_FREE = 3;

    private static final int ACT_INTRO = 0;

    private static final int ACT_TIME_UP = 1;

    private static final int ACT_COUNTDOWN = 2;

    private static final int ACT_NEW_MAZE = 3;

    private static final int ACT_READY = 4;

    private static final int ACT_WIN = 7;

    private static final int ACT_LOSE = 8;

    private static final int ACT_GAME = 9;

    private static final byte CELL_TREASURE = 4;

    private static final int TX_MAZE_CONTROLS = 540;

    private static int[] keyMap = { 0, 50, 0, 52, 53, 54, 0, 56, 0 };

    private static int[] colBuffer;

    private static int lives;

    private static byte[][] mazeWalls;

    private static int[][] rotMatrix;

    private static int[] orientations;

    private static int[] playerPos;

    private static int[] viewPos;

    private static int[] colorPieces;

    private static int pieceCount;

    private static int itemTotal;

    private static int layoutType;

    private static int[] gridShape;

    private static int optionNumerator;

    private static int denominator;

    private static int answerNumerator;

    private static int answerDenominator;


    /**
     * Turns the player on key input, then slides it through the maze until a wall stops it.
     */
    private static void stepPlayer() {
        if (GameCanvas.inputDigits[9] != 0 && GameCanvas.inputDigits[11] != 0) {
            // Turning is only accepted once the previous turn has finished and the view has
            // settled on the player.
            if ((GameCanvas.keys & 65600) != 0) {
                // The turn counter starts a two-frame nudge on the on-screen turn buttons;
                // drawMaze counts it back toward zero.
                GameCanvas.inputDigits[21] = 2;

                // Clearing the facing-done flag and the slide speed halts sliding until the new
                // facing angle is reached.
                GameCanvas.inputDigits[9] = 0;
                GameCanvas.inputDigits[10] = 0;

                GameCanvas.inputDigits[8]--;

                // Java's remainder keeps the sign of the dividend, so a decrement from 0 is
                // wrapped by hand to the last orientation.
                if (GameCanvas.inputDigits[8] < 0) GameCanvas.inputDigits[8] += orientations.length;

                GameCanvas.inputDigits[6]++;
            }

            if ((GameCanvas.keys & 32784) != 0) {
                GameCanvas.inputDigits[21] = -2;

                GameCanvas.inputDigits[9] = 0;
                GameCanvas.inputDigits[10] = 0;

                // Turning the other way wraps forward with a modulo, e.g. index 3 becomes 0 with
                // four orientations.
                GameCanvas.inputDigits[8] = (GameCanvas.inputDigits[8] + 1) % orientations.length;

                GameCanvas.inputDigits[6]++;
            }
        }

        final int targetAngle = orientations[GameCanvas.inputDigits[8]];
        int diff = targetAngle - GameCanvas.inputDigits[5];

        // Taking the short way round: 205887 is half of the full turn 411774, so a difference past
        // half a turn is wrapped to the opposite sign.
        if (diff > 205887) {
            diff -= 411774;
        } else if (diff < -205887) {
            diff += 411774;
        }

        // The step per tick is a fifth of the remaining angle plus a fixed 1/20 radian, so the
        // turn eases out but never stalls short of the target.
        int step = fixedMul(Math.abs(diff), fixedDivInts(1, 5)) + fixedDivInts(1, 20);

        // Once the remaining angle fits in one step it snaps exactly to the target so later
        // comparisons against orientations match.
        if (Math.abs(diff) <= step) {
            GameCanvas.inputDigits[5] = targetAngle;

            GameCanvas.inputDigits[9] = 1;
        } else if (diff > 0) {
            // Both branches keep the angle in the range 0 to 411774.
            GameCanvas.inputDigits[5] = (GameCanvas.inputDigits[5] + step) % 411774;
        } else {
            GameCanvas.inputDigits[5] -= step;

            if (GameCanvas.inputDigits[5] < 0) GameCanvas.inputDigits[5] += 411774;
        }

        if (GameCanvas.inputDigits[9] != 0 && GameCanvas.inputDigits[11] != 0) {
            int[] lastPos = new int[2];

            // The player slides cell by cell in the facing direction until no move happens in a
            // pass, so one input carries it all the way to a wall.
            do {
                lastPos[0] = playerPos[0];
                lastPos[1] = playerPos[1];

                // Reaching the treasure cell stops the slide and flags the level as won once the
                // view catches up.
                if ((mazeWalls[playerPos[0]][playerPos[1]] & LevelScreen.CELL_TREASURE) != 0) {
                    GameCanvas.inputDigits[12] = 1;
                } else if (GameCanvas.inputDigits[8] == 0) {
                    // Bit 1 of a cell is the wall on its low-y edge and bit 2 the wall on its
                    // low-x edge, so moving toward higher indices tests the neighbour's bit and
                    // moving lower tests the current cell's bit.
                    if (playerPos[1] < GameCanvas.inputDigits[20] - 1 && (mazeWalls[playerPos[0]][playerPos[1] + 1] & 1) == 0) playerPos[1]++;
                } else if (GameCanvas.inputDigits[8] == 1) {
                    if (playerPos[0] > 0 && (mazeWalls[playerPos[0]][playerPos[1]] & 2) == 0) playerPos[0]--;
                } else if (GameCanvas.inputDigits[8] == 2) {
                    if (playerPos[1] > 0 && (mazeWalls[playerPos[0]][playerPos[1]] & 1) == 0) playerPos[1]--;
                } else if (GameCanvas.inputDigits[8] == 3) {
                    if (playerPos[0] < GameCanvas.inputDigits[19] - 1 && (mazeWalls[playerPos[0] + 1][playerPos[1]] & 2) == 0) playerPos[0]++;
                }
            } while (lastPos[0] != playerPos[0] || lastPos[1] != playerPos[1]);
        }

        // Assumed settled; any axis still moving below clears this again.
        GameCanvas.inputDigits[11] = 1;

        // Cell indices are shifted so the maze is centred on the origin, e.g. a 9-wide maze spans
        // -4 to 4.
        final int ox = -GameCanvas.inputDigits[19] / 2;
        final int oy = -GameCanvas.inputDigits[20] / 2;

        for (int i = 0; i < 2; i++) {
            final int cell = playerPos[i] + (i == 0 ? ox : oy);
            // The goal is the cell centre in 16.16, so half a unit is added to the shifted index.
            final int goal = (cell << 16) + fixedDivInts(1, 2);

            // A negative speed, set on level start, places the view directly on the player without
            // animating.
            if (GameCanvas.inputDigits[10] < 0) {
                viewPos[i] = goal;
            } else if (viewPos[i] < goal) {
                GameCanvas.inputDigits[11] = 0;

                viewPos[i] += GameCanvas.inputDigits[10];

                // Clamping stops an overshoot when the speed is larger than the remaining
                // distance.
                if (viewPos[i] > goal) viewPos[i] = goal;
            } else if (viewPos[i] > goal) {
                GameCanvas.inputDigits[11] = 0;

                viewPos[i] -= GameCanvas.inputDigits[10];

                if (viewPos[i] < goal) viewPos[i] = goal;
            }
        }

        // Victory is only declared after the view has come to rest on the treasure cell.
        if (GameCanvas.inputDigits[11] != 0 && GameCanvas.inputDigits[12] != 0) {
            GameCanvas.registerAnswer(true);

            setMazeSubState(LevelScreen.ACT_WIN);
        }

        if (GameCanvas.inputDigits[11] != 0) {
            // A nonzero speed means a slide just ended, which starts an animation sequence: 9
            // onward on the treasure, 2 onward otherwise.
            if (GameCanvas.inputDigits[10] != 0) {
                if (GameCanvas.inputDigits[12] != 0) {
                    GameCanvas.inputDigits[13] = 9;
                } else {
                    GameCanvas.inputDigits[13] = 2;
                }
            }

            GameCanvas.inputDigits[10] = 0;

            return;
        }

        // The slide accelerates each tick by frameDelta/400 units, so longer frames move it
        // further.
        GameCanvas.inputDigits[10] += fixedDivInts((int) GameCanvas.frameDelta, 400);
    }


    /**
     * Builds the 2x2 rotation and scale matrix; angles are 16.16 fixed-point radians (411774 is a full turn).
     */
    private static void setRotation(int angle, int scale) {
        int cos, sin;

        if (angle == 0) {
            cos = fixedOne;
            sin = 0;
        } else if (angle == 102943) {
            cos = 0;
            sin = fixedOne;
        } else if (angle == 205887) {
            cos = -fixedOne;
            sin = 0;
        } else if (angle == 308829) {
            cos = 0;
            sin = -fixedOne;
        } else {
            cos = fixedCos(angle);
            sin = fixedSin(angle);
        }

        // Both terms are scaled by scale so the matrix maps maze units to pixels in one multiply.
        cos = fixedMul(scale, cos);
        sin = fixedMul(scale, sin);

        rotMatrix[0][0] = cos;
        rotMatrix[1][0] = sin;
        rotMatrix[0][1] = -sin;
        rotMatrix[1][1] = cos;
    }


    /**
     * Applies rotMatrix in place to a 16.16 vector; the caller's array is overwritten.
     */
    private static void rotateVector(int[] v) {
        int x = v[0];
        int y = v[1];

        v[0] = fixedMul(rotMatrix[0][0], x) + fixedMul(rotMatrix[1][0], y);
        v[1] = fixedMul(rotMatrix[0][1], x) + fixedMul(rotMatrix[1][1], y);
    }


    /**
     * Draws a three-pixel wall: two dark lines offset across the dominant axis, then a light
     * centre line.
     */
    private static void drawWallLine(int[] a, int[] b) {
        // Points are 16.16 and inputDigits[3] and [4] hold the screen origin.
        int ax = (a[0] >> 16) + GameCanvas.inputDigits[3];
        int ay = (a[1] >> 16) + GameCanvas.inputDigits[4];
        int bx = (b[0] >> 16) + GameCanvas.inputDigits[3];
        int by = (b[1] >> 16) + GameCanvas.inputDigits[4];
        int dx = bx - ax;
        int dy = by - ay;

        GameCanvas.gfx.setColor(0);

        if (Math.abs(dy) > Math.abs(dx)) {
            GameCanvas.gfx.drawLine(ax - 1, ay, bx - 1, by);
            GameCanvas.gfx.drawLine(ax + 1, ay, bx + 1, by);
        } else {
            GameCanvas.gfx.drawLine(ax, ay - 1, bx, by - 1);
            GameCanvas.gfx.drawLine(ax, ay + 1, bx, by + 1);
        }

        GameCanvas.gfx.setColor(0xd8d8d8);

        GameCanvas.gfx.drawLine(ax, ay, bx, by);
    }


    /**
     * Glow draws frame 0 regardless of the tile argument; otherwise the frame comes from inputDigits[13].
     */
    private static void drawSprite(int[] p, int tile, boolean glow) {
        int x = (p[0] >> 16) + GameCanvas.inputDigits[3];
        int y = (p[1] >> 16) + GameCanvas.inputDigits[4];

        if (glow) {
            GameCanvas.levelSprites[0].paintFrame(GameCanvas.gfx, 0, x, y, 0, 0, 0);

            return;
        }

        // Frames outside 9 to 14 are drawn 3 pixels lower.
        if (GameCanvas.inputDigits[13] < 9 || GameCanvas.inputDigits[13] > 14) y += 3;

        GameCanvas.levelSprites[0].paintFrame(GameCanvas.gfx, GameCanvas.inputDigits[13], x, y, 0, 0, 0);
    }


    private static void drawMaze() {
        GameCanvas.inputDigits[3] = 120;
        GameCanvas.inputDigits[4] = 172;

        // Only difficulty mode 2 shakes the maze.
        GameCanvas.inputDigits[14] = (GameCanvas.challengeType == 2) ? 1 : 0;

        if (GameCanvas.inputDigits[14] != 0) {
            GameCanvas.inputDigits[15] = 1;

            GameCanvas.inputDigits[18] = 5;

            GameCanvas.inputDigits[17] = 500;

            // Shake amplitude is 240*inputDigits[15]/100 pixels, so 2 pixels here.
            final int jitter = (240 * GameCanvas.inputDigits[15]) / 100;

            GameCanvas.inputDigits[3] += GameCanvas.randomRange(-jitter, jitter);
            GameCanvas.inputDigits[4] += GameCanvas.randomRange(-jitter, jitter);

            final int[] orbit = new int[2];

            // On top of the random jitter the origin orbits by 240*5/100 = 12 pixels, advancing
            // with time in inputDigits[16].
            final int orbitRadius = (240 * GameCanvas.inputDigits[18]) / 100;

            orbit[0] = orbitRadius << 16;

            setRotation(GameCanvas.inputDigits[16], fixedOne);

            rotateVector(orbit);

            GameCanvas.inputDigits[3] += orbit[0] >> 16;
            GameCanvas.inputDigits[4] += orbit[1] >> 16;

            GameCanvas.inputDigits[16] += fixedDivInts((int) GameCanvas.frameDelta, GameCanvas.inputDigits[17]);

            GameCanvas.inputDigits[16] %= 411774;
        }

        // Each maze unit is drawn 26 pixels wide, rotated by the current view angle.
        setRotation(GameCanvas.inputDigits[5], 26 << 16);

        final int[] a = new int[2];
        final int[] b = new int[2];
        final int[] c = new int[2];
        final int[] d = new int[2];

        final int[] center = new int[2];

        final int ox = -GameCanvas.inputDigits[19] / 2;
        final int oy = -GameCanvas.inputDigits[20] / 2;

        for (int i = 0; i < GameCanvas.inputDigits[19]; i++) {
            for (int j = 0; j < GameCanvas.inputDigits[20]; j++) {
                final boolean topWall = (mazeWalls[i][j] & 1) != 0;
                final boolean leftWall = (mazeWalls[i][j] & 2) != 0;

                final boolean hasTreasure = (mazeWalls[i][j] & CELL_TREASURE) != 0;

                // Only the top and left edges of each cell are drawn; the neighbour owns the
                // others.
                a[0] = (i + ox) << 16;
                a[1] = (j + oy) << 16;

                b[0] = (i + 1 + ox) << 16;
                b[1] = (j + oy) << 16;

                c[0] = (i + ox) << 16;
                c[1] = (j + 1 + oy) << 16;

                d[0] = (i + 1 + ox) << 16;
                d[1] = (j + 1 + oy) << 16;

                // center marks the cell centre for the treasure sprite.
                center[0] = a[0] + fixedDivInts(1, 2);
                center[1] = a[1] + fixedDivInts(1, 2);

                rotateVector(a);
                rotateVector(b);
                rotateVector(c);
                rotateVector(d);

                rotateVector(center);

                GameCanvas.gfx.setColor(0);

                if (topWall) drawWallLine(a, b);

                if (leftWall) drawWallLine(a, c);

                if (hasTreasure) {
                    GameCanvas.gfx.setColor(0);

                    // Cycles frames 11, 10, 9 every 800 ms of frameTime.
                    drawSprite(center, 11 - (int) ((3 * (GameCanvas.frameTime % 800)) / 800), true);
                }
            }
        }

        // The player sprite is hidden while the view speed is negative, i.e. before the first tick
        // of a level.
        if (GameCanvas.inputDigits[10] >= 0) {
            final int[] playerPoint = new int[2];

            playerPoint[0] = viewPos[0];

            playerPoint[1] = viewPos[1];

            rotateVector(playerPoint);

            GameCanvas.gfx.setColor(0xff0000);

            drawSprite(playerPoint, 8, false);

            GameCanvas.gfx.setColor(0xffffff);
        }

        // Frames 2 to 8 loop back to 1; frames 9 to 14 play once and hold at 14.
        if (GameCanvas.inputDigits[13] >= 2 && GameCanvas.inputDigits[13] < 8) {
            GameCanvas.inputDigits[13] += 1;
        } else if (GameCanvas.inputDigits[13] == 8) {
            GameCanvas.inputDigits[13] = 1;
        } else if (GameCanvas.inputDigits[13] >= 9 && GameCanvas.inputDigits[13] < 14) {
            GameCanvas.inputDigits[13] += 1;
        }

        // inputDigits[21] shifts the pressed turn button inward for a few frames and decays toward
        // zero below.
        final int leftButtonX = 5 + (GameCanvas.inputDigits[21] < 0 ? -GameCanvas.inputDigits[21] : 0);
        final int rightButtonX = 235 + (GameCanvas.inputDigits[21] > 0 ? -GameCanvas.inputDigits[21] : 0);

        GameCanvas.levelSprites[0].paintFrame(GameCanvas.gfx, 15, leftButtonX, 324, 0, 0, 0);
        GameCanvas.levelSprites[0].paintFrame(GameCanvas.gfx, 16, rightButtonX, 324, 0, 0, 0);

        GameCanvas.setTouchArea(0, leftButtonX, 299, 42, 50, 1, 3);
        GameCanvas.setTouchArea(1, rightButtonX - 42, 299, 42, 50, 1, 4);

        if (GameCanvas.inputDigits[21] > 0) {
            GameCanvas.inputDigits[21] -= 1;
        } else if (GameCanvas.inputDigits[21] < 0) {
            GameCanvas.inputDigits[21] += 1;
        }

        drawMessage(GameCanvas.strings[TX_MAZE_CONTROLS], 388);
    }


    static void handleState17(int message) {
        runTiltMaze(message);
    }


    public static void runTiltMaze(int message) {
        switch (message) {
            case STAGE_INIT:
                GameCanvas.inputDigits = new int[23];

                GameCanvas.startGame();

                GameCanvas.inputDigits[0] = 0;

                GameCanvas.showTip(2, 0);

                GameCanvas.inputDigits[2] = 3999;

                GameCanvas.inputDigits[22] = 0;

                break;

            case STAGE_TICK:
                // The state requested during the last tick only takes effect here, at the start of
                // the next tick.
                GameCanvas.subState = GameCanvas.nextSubState;

                frameCount++;

                if (GameCanvas.subState != ACT_TIME_UP) {
                    // A timeout from any state but home returns to home and resets the round.
                    if (GameCanvas.updateTimer(true)) {
                        GameCanvas.nextSubState = LevelScreen.ACT_TIME_UP;
                        GameCanvas.subState = LevelScreen.ACT_TIME_UP;

                        GameCanvas.inputDigits[2] = 0;

                        GameCanvas.setSoftKeys(-5, -5);

                        GameCanvas.stopSound();
                    }

                    GameCanvas.updateReaction();
                }

                switch (GameCanvas.subState) {
                    case LevelScreen.ACT_INTRO:
                        if (GameCanvas.updateTips()) {
                            setMazeSubState(LevelScreen.ACT_COUNTDOWN);
                        }

                        break;

                    case LevelScreen.ACT_TIME_UP:
                        GameCanvas.inputDigits[2] += GameCanvas.frameDelta;

                        // Home ends after 1500 ms or on any key.
                        if (GameCanvas.inputDigits[2] >= 1500 || (GameCanvas.keys | GameCanvas.repeatKeys) != 0) {
                            GameCanvas.finishLevel();
                        }

                        break;

                    case LevelScreen.ACT_COUNTDOWN:
                        if (GameCanvas.updateCountdown()) {
                            setMazeSubState(LevelScreen.ACT_NEW_MAZE);
                        }

                        break;

                    case LevelScreen.ACT_NEW_MAZE:
                        // facing angles for the four directions, in 16.16 fixed-point radians
                        if (orientations == null) {
                            orientations = new int[] { 0, 102943, 205887, 308829 };
                        }

                        GameCanvas.reactionTime = 0;

                        if (rotMatrix == null) {
                            rotMatrix = new int[2][2];
                            playerPos = new int[2];
                            viewPos = new int[2];
                        }

                        setRotation(0, fixedOne);

                        // The level number is raised to at least level.
                        if (GameCanvas.inputDigits[22] < GameCanvas.level) GameCanvas.inputDigits[22] = GameCanvas.level;

                        GameCanvas.inputDigits[10] = -1;
                        GameCanvas.inputDigits[12] = 0;

                        GameCanvas.inputDigits[11] = 0;

                        GameCanvas.inputDigits[6] = 0;

                        final int mazeNumber = GameCanvas.inputDigits[22];

                        try {
                            // mazes.dat begins with the maze count; each maze starts with its own
                            // length byte, which the skip loop uses to step over earlier mazes.
                            InputStream is = "".getClass().getResourceAsStream(pathSeparator + "mazes.dat");

                            final int mazeCount = is.read();

                            // Levels past the last maze wrap around to the start; a zero count
                            // throws ArithmeticException.
                            int mazeIndex = mazeNumber % mazeCount;

                            if (mazeIndex > mazeCount) mazeIndex = GameCanvas.randomRange(67, mazeCount - 1);

                            for (int i = 0; i < mazeIndex; i++) {
                                int recordLength = is.read();
                                long skipped = is.skip(recordLength);

                                // InputStream.skip may skip fewer bytes than asked, so it is
                                // repeated until the whole record is passed.
                                while (skipped < recordLength) {
                                    recordLength -= skipped;

                                    skipped = is.skip(recordLength);
                                }
                            }

                            // The current maze's length byte is read and discarded.
                            is.read();

                            GameCanvas.inputDigits[19] = is.read();
                            GameCanvas.inputDigits[20] = is.read();

                            mazeWalls = new byte[GameCanvas.inputDigits[19]][GameCanvas.inputDigits[20]];

                            // The grid is stored row by row, but mazeWalls is indexed [x][y].
                            for (int y = 0; y < GameCanvas.inputDigits[20]; y++) {
                                for (int x = 0; x < GameCanvas.inputDigits[19]; x++) {
                                    int cellWalls = 0;

                                    // '+' means both walls, '-' the low-y wall, '|' the low-x
                                    // wall; any other character is an open cell.
                                    switch ((char) is.read()) {
                                        case '+':
                                            cellWalls = 3;

                                            break;

                                        case '-':
                                            cellWalls = 1;

                                            break;

                                        case '|':
                                            cellWalls = 2;

                                            break;
                                    }

                                    mazeWalls[x][y] = (byte) cellWalls;
                                }
                            }

                            playerPos[0] = is.read();

                            playerPos[1] = is.read();

                            final int treasureX = is.read();
                            final int treasureY = is.read();

                            // The treasure bit 4 sits alongside the wall bits 1 and 2.
                            mazeWalls[treasureX][treasureY] |= LevelScreen.CELL_TREASURE;

                            is.close();
                        } catch (IOException err) {
                            err.printStackTrace();
                        }

                        GameCanvas.inputDigits[8] = 0;

                        GameCanvas.inputDigits[5] = 0;

                        GameCanvas.inputDigits[13] = 1;

                        GameCanvas.inputDigits[21] = 0;

                        setMazeSubState(LevelScreen.ACT_READY);

                        break;

                    case LevelScreen.ACT_READY:
                        setMazeSubState(LevelScreen.ACT_GAME);

                        break;

                    case LevelScreen.ACT_WIN:
                    case LevelScreen.ACT_LOSE:
                        if (GameCanvas.updateShake()) {
                            if (GameCanvas.subState == LevelScreen.ACT_WIN) {
                                // Only a win advances to the next maze; a loss retries the same
                                // one.
                                GameCanvas.inputDigits[22] += 1;
                            }

                            setMazeSubState(LevelScreen.ACT_NEW_MAZE);
                        }

                        break;

                    case LevelScreen.ACT_GAME:
                        stepPlayer();
                }

                break;

            case STAGE_PAINT:
                GameCanvas.paintHeader(GameCanvas.gfx, GameCanvas.strings[2]);

                GameCanvas.paintTimer();

                // Since && binds tighter than ||, the maze is drawn in every state except pick,
                // home and intro.
                if (GameCanvas.subState != LevelScreen.ACT_COUNTDOWN
                        && GameCanvas.subState != LevelScreen.ACT_TIME_UP
                        && GameCanvas.subState != LevelScreen.ACT_INTRO
                        || GameCanvas.subState == LevelScreen.ACT_WIN
                        || GameCanvas.subState == LevelScreen.ACT_LOSE) {
                    drawMaze();
                } else if (GameCanvas.subState == LevelScreen.ACT_TIME_UP) {
                    GameCanvas.paintPause();
                } else if (GameCanvas.subState == LevelScreen.ACT_INTRO) {
                    GameCanvas.paintTips();
                } else {
                    GameCanvas.paintCountdown(GameCanvas.countdown);
                }

                if (GameCanvas.subState > LevelScreen.ACT_INTRO) {
                    GameCanvas.paintGameHud();
                }

                if (GameCanvas.subState == LevelScreen.ACT_WIN) {
                    GameCanvas.paintResult(true);
                } else if (GameCanvas.subState == LevelScreen.ACT_LOSE) {
                    GameCanvas.paintResult(false);
                }

                break;

            // Releases the maze arrays so the next ACT_NEW_MAZE rebuilds them.
            case STAGE_FREE:
                rotMatrix = null;
                mazeWalls = null;
                orientations = null;
                playerPos = null;
                viewPos = null;

                GameCanvas.unloadLevel();
        }
    }


    /**
     * Maps a pure RGB colour to a sprite frame index; any other colour throws.
     */
    private static int colorToIndex(int rgb) {
        switch (rgb) {
            case 0x0000FF:
                return 2;
            case 0x00FF00:
                return 1;
            case 0xFF0000:
                return 0;
            case 0xFF00FF:
                return 5;
            case 0xFF8000:
                return 4;
            case 0xFFFF00:
                return 3;
        }

        throw new RuntimeException("Invalid color: " + rgb);
    }


    private static int gcd(int a, int b) {
        while (b != 0) {
            final int t = b;

            b = a % b;

            a = t;
        }

        return a;
    }


    /**
     * Below level 50 the ratio is left unreduced.
     */
    private static void reduceRatio() {
        if (GameCanvas.level < 50) return;

        final int g = gcd(optionNumerator, denominator);

        optionNumerator = optionNumerator / g;

        denominator = denominator / g;
    }


    /**
     * Only the low 8 bits of an entry select the palette colour; the bits above hold a count.
     */
    private static int paletteColor(int entry) {
        return highlightColors[entry & 255];
    }


    private static void drawColorPieces() {
        // layoutType picks one of three layouts; other values draw nothing.
        switch (layoutType) {

            case 0:
                GameCanvas.gfx.setClip(0, 0, 240, 432);

                int gridFrame = 0;

                switch (itemTotal) {
                    case 2:
                        gridFrame = 0;

                        break;
                    case 3:
                        gridFrame = 2;

                        break;
                    case 4:
                        gridFrame = 1;

                        break;
                    case 5:
                        gridFrame = 8;

                        break;
                    case 6:
                        gridFrame = 3;

                        break;
                    case 8:
                        gridFrame = 5;

                        break;
                    case 9:
                        gridFrame = 4;

                        break;
                    case 10:
                        gridFrame = 9;

                        break;
                    case 12:
                        gridFrame = 6;

                        break;
                    case 14:
                        gridFrame = 11;

                        break;
                    case 15:
                        gridFrame = 10;

                        break;
                    case 16:
                        gridFrame = 7;

                        break;
                    case 18:
                        gridFrame = 12;

                        break;
                    case 20:
                        gridFrame = 13;

                        break;
                }

                int drawn = 0;

                for (int i = 0; i < pieceCount; i++) {
                    // Each colorPieces entry repeats its colour (entry >> 8) times.
                    final int amount = colorPieces[i] >> 8;

                    GameCanvas.levelSprites[1].setPalette(colorToIndex(paletteColor(colorPieces[i])));

                    for (int j = 0; j < amount; j++) {
                        // Items fill a grid gridShape[0] wide, starting at 54,45.
                        GameCanvas.levelSprites[1].paintFrame(GameCanvas.gfx, gridFrame, 54 + (drawn % gridShape[0]) * GameCanvas.levelSprites[1].getFrameWidth(gridFrame),
                                45 + (drawn / gridShape[0]) * GameCanvas.levelSprites[1].getFrameHeight(gridFrame), 0, 0, 0);

                        drawn++;
                    }
                }

                break;

            case 1:
                GameCanvas.gfx.setClip(0, 0, 240, 432);

                int layout1Anim = 0;

                switch (itemTotal) {
                    case 4:
                        layout1Anim = 0;

                        break;
                    case 8:
                        layout1Anim = 1;

                        break;
                    case 16:
                        layout1Anim = 2;

                        break;
                }

                drawn = 0;

                // Item totals of 2 or less draw two pairs of the first two colours instead of the
                // counted list.
                if (itemTotal > 2) {
                    for (int i = 0; i < pieceCount; i++) {
                        final int amount = colorPieces[i] >> 8;

                        GameCanvas.levelSprites[0].setPalette(colorToIndex(paletteColor(colorPieces[i])));

                        for (int j = 0; j < amount; j++) {
                            GameCanvas.levelSprites[0].paintAnimationFrame(GameCanvas.gfx, layout1Anim, drawn, 120, 111, 0, 0, 0);

                            drawn++;
                        }
                    }
                } else {
                    GameCanvas.levelSprites[0].setPalette(colorToIndex(paletteColor(colorPieces[0])));

                    GameCanvas.levelSprites[0].paintAnimationFrame(GameCanvas.gfx, 0, 0, 120, 111, 0, 0, 0);
                    GameCanvas.levelSprites[0].paintAnimationFrame(GameCanvas.gfx, 0, 1, 120, 111, 0, 0, 0);

                    GameCanvas.levelSprites[0].setPalette(colorToIndex(paletteColor(colorPieces[1])));

                    GameCanvas.levelSprites[0].paintAnimationFrame(GameCanvas.gfx, 0, 2, 120, 111, 0, 0, 0);
                    GameCanvas.levelSprites[0].paintAnimationFrame(GameCanvas.gfx, 0, 3, 120, 111, 0, 0, 0);
                }

                break;

            case 2:
                GameCanvas.gfx.setClip(0, 0, 240, 432);

                int layout2Anim = 0;

                switch (itemTotal) {
                    case 4:
                        layout2Anim = 0;

                        break;

                    case 16:
                        layout2Anim = 1;

                        break;
                }

                drawn = 0;

                for (int i = 0; i < pieceCount; i++) {
                    final int amount = colorPieces[i] >> 8;

                    GameCanvas.levelSprites[2].setPalette(colorToIndex(paletteColor(colorPieces[i])));

                    for (int j = 0; j < amount; j++) {
                        GameCanvas.levelSprites[2].paintAnimationFrame(GameCanvas.gfx, layout2Anim, drawn, 120, 111, 0, 0, 0);

                        drawn++;
                    }
                }

                break;
        }
    }


    /**
     * elapsedTicks of -1 marks the pending state as not yet timed.
     */
    private static void setNextState(int next) {
        GameCanvas.nextSubState = next;

        elapsedTicks = -1;
    }


    /**
     * Checks whether the current ratio differs from the previous one and from every stored ratio.
     */
    private static boolean isUsableDistractor(boolean n) {
        // Whole-number ratios, including 1, never trigger a rebuild.
        if (optionNumerator == denominator) return false;

        if (optionNumerator % denominator == 0) return false;

        // Only a value differing from the previous ratio goes on to the stored-entry check.
        if (fixedDivInts(optionNumerator, denominator) != fixedDivInts(answerNumerator, answerDenominator)) {
            reduceRatio();

            int hi = optionNumerator;
            int low = denominator;
            int num = optionNumerator;

            // Stored entries pack numerator above the low 8 bits and denominator in them, e.g. 3/4
            // as 772, so denominators must fit in 8 bits.
            long ref = hi << 8 | low;

            for (long i = 0; i < entryCount; i++) {
                // Equal values in a different form count as duplicates, e.g. 2/4 against a stored
                // 1/2.
                if (fixedDivInts(num, low) == fixedDivInts((int) (itemValues[(int) i] >> 8), (int) (itemValues[(int) i] & 255))) return false;

                if (itemValues[(int) i] == ref) return false;
            }

            return true;
        }

        return false;
    }


	// ---- State 18 (fraction of a colour) and round code of state 19 (chain of digit panels) ----
    private final static int PAUSE_FLAG_SLOT = 0;
    private final static int LEVEL_STEP_SLOT = 2;
    private final static int TIMER_SLOT = 3;
    
    private static final int MAX_LEVEL_PARTS = 20;
    private static final int TILE_W = 35;
    private static final int TILE_H = 41;
    
    private static int[] key_pressed = {0, 50, 0, 52, 53, 54, 0, 56, 0};
    private static byte[] rawBytes;
    private static int selection;
    private static String title;
    private static long startTime;
    private static int scrollX;
    private static int scrollY;
    private static int itemIndex;
    private static int[] values;
    private static boolean[][] cellFlags;
    private static int[] posX;
    private static int[] posY;
    private static int[] colors;
    private static int timer;
    private static boolean paused;
    private static int width;
    private static int originX;
    private static int originY;
    private static byte[] paletteData;
    private static byte[] mapData;
    private static String message;
    private static byte[] tileData;
    private static int stage;
    private static int[][] grid;
    private static int result;
    private static byte[] fractionLevels;
    private static byte[] layoutCountValues;
    private static byte[] maxAreaValues;
    private static byte[] colorCountValues;
    private static byte[] optionCountValues;
    private static byte[] sameNumeratorValues;
    private static byte[] sameDenominatorValues;
    private static int targetArea;
    private static int askedPiece;
    private static int correctOption;
    private static int maxArea;
    private static byte colorCount;
    private static byte optionCount;
    private static byte sameNumeratorCount;
    private static byte sameDenominatorCount;
    private static byte[] slotCounts;
    private static byte[] hiddenFlags;
    private static byte[] codeDigitTable;
    private static byte[] minValues;
    private static byte[] maxValues;
    private static int currentLevel;
    private static int[] relations;
    private static int[] slotPanels;
    private static int[] panelCodes;
    private static boolean[] panelFree;
    private static int[] codeCopy;
    private static int hiddenSlot;
    private static int chainLength;
    private static boolean hasHidden;
    private static int codeDigits;
    private static int placedCount;
    private static int rowCenterX;
    private static int pendingSlot;
    private static int selectedPanel;
    private static boolean reverseDir;
    private static boolean allCorrect;
    private static int chainX;
    private static String caption;


    static void handleState18(int message)
    {
        runFractions(message);
    }

    public static void runFractions(int message)
    {
        if (message == 0)
        {
            GameCanvas.extraCount = 9;
            GameCanvas.inputDigits = new int[GameCanvas.extraCount];
            GameCanvas.startGame();
            try {
                fractionLevels = ResourceReader.readBytes(pathSeparator + "levels.dat", 7062, 99);
                layoutCountValues = ResourceReader.readBytes(pathSeparator + "levels.dat", 7161, 99);
                maxAreaValues = ResourceReader.readBytes(pathSeparator + "levels.dat", 7260, 99);
                colorCountValues = ResourceReader.readBytes(pathSeparator + "levels.dat", 7359, 99);
                optionCountValues = ResourceReader.readBytes(pathSeparator + "levels.dat", 7458, 99);
                sameNumeratorValues = ResourceReader.readBytes(pathSeparator + "levels.dat", 7557, 99);
                sameDenominatorValues = ResourceReader.readBytes(pathSeparator + "levels.dat", 7656, 99);
            } catch (Exception e) {
                throw new RuntimeException("levels.dat not found");
            }
            
            GameCanvas.inputDigits[PAUSE_FLAG_SLOT] = 0;
            
            
            colorPieces = new int[MAX_LEVEL_PARTS];
            GameCanvas.showTip(2,0);
            
            
            GameCanvas.inputDigits[TIMER_SLOT] = 3999;
            GameCanvas.touchSubState = 9;
        }
        
        
        if (message == 1)
        {
            GameCanvas.subState = GameCanvas.nextSubState;
      
          
            ++elapsedTicks;
            
            if(GameCanvas.subState != 1)
            {
                if (GameCanvas.updateTimer(true))
                {
                    GameCanvas.nextSubState = 1;
                    GameCanvas.subState = 1;
                    GameCanvas.inputDigits[TIMER_SLOT] = 0;
                    GameCanvas.setSoftKeys(-5, -5);
                    GameCanvas.stopSound();
                }
                GameCanvas.updateReaction();
            }
            
            switch (GameCanvas.subState)
            {
                case 0:
                {
                    if (GameCanvas.updateTips())
                    {
                        setNextState(2);
                    }
                    break; 
                }
                
                case 1:
                {
                    GameCanvas.inputDigits[TIMER_SLOT] += GameCanvas.frameDelta;
                    // leave after the time runs out or any key is pressed
                    if ((GameCanvas.inputDigits[TIMER_SLOT] >= 1500) ||
                          (GameCanvas.keys | GameCanvas.repeatKeys) != 0)
                    {
                        GameCanvas.finishLevel();
                    }
                    break;
                }
                
                case 2:
                {
                    if (GameCanvas.updateCountdown())
                    {
                        setNextState(3);
                    }
                    break;
                }
                
                case 3:
                {
                    GameCanvas.reactionTime = 0;
                    // Example: level 50 gives 50 * 9 / 100 = 4.
                    GameCanvas.inputDigits[LEVEL_STEP_SLOT] = GameCanvas.level * 9 / 100;
                    pieceCount = 0;
                    itemTotal = 0;
                    resetItems();
                    correctOption = -1;
                    // Steps through layouts in a cycle whose length comes from the level's table
                    // entry. A zero entry would throw on the modulo.
                    layoutType = (layoutType + 1) % interpolateBytes((byte)(GameCanvas.level+1), fractionLevels, layoutCountValues);
                    maxArea = interpolateBytes((byte)(GameCanvas.level+1), fractionLevels, maxAreaValues);
                    colorCount = interpolateBytes((byte)(GameCanvas.level+1), fractionLevels, colorCountValues);
                    optionCount = interpolateBytes((byte)(GameCanvas.level+1), fractionLevels, optionCountValues);
                    sameNumeratorCount = interpolateBytes((byte)(GameCanvas.level+1), fractionLevels, sameNumeratorValues);
                    sameDenominatorCount = interpolateBytes((byte)(GameCanvas.level+1), fractionLevels, sameDenominatorValues);
                    

                    // Piece indices must address highlightColors, and the bit set below must fit
                    // within an int shift.
                    if(colorCount > highlightColors.length)
                        colorCount = (byte)highlightColors.length;
                    
                    
                    // pick the largest layout whose area does not exceed maxArea
                    int layoutIndex;
                    for (layoutIndex = 0; layoutIndex < gridSizes[layoutType].length; ++layoutIndex)
                    {
                        gridShape = gridSizes[layoutType][layoutIndex];
                        targetArea = gridShape[0] * gridShape[1];
                        if(targetArea > maxArea)
                        {
                            break;
                        }
                    }
                    // If even the first layout is too big, it is used anyway.
                    if(layoutIndex > 0)
                    {
                        --layoutIndex;
                    }
                    gridShape = gridSizes[layoutType][layoutIndex];
                    targetArea = gridShape[0] * gridShape[1];
                    
                    long bits = 0L;
                    
                    int remaining = targetArea;
                    int amount;
                    int piecesMade = 0;
                    
                    // split the area into pieces of distinct indices
                    while (remaining > 0)
                    {
                        int colorIndex;
                        do
                        {
                            colorIndex = (GameCanvas.random.nextInt() & 0x7fffffff) % (colorCount - 1 - 0 + 1) + 0;
                            if(piecesMade == colorCount - 1 && remaining > 0){
                                amount = remaining;
                            }else if(remaining == 1)
                                amount = 1;
                            else
                            {
                                amount = (GameCanvas.random.nextInt() & 0x7fffffff) % (remaining - 1 - 1 + 1) + 1;
                            }
                        }
                        while((bits & 1 << colorIndex) != 0);
                        // amount in the high bits, piece index in the low byte
                        colorPieces[pieceCount++] = amount << 8 | colorIndex;
                        itemTotal += amount;
                        remaining -= amount;
                        ++piecesMade;
                        bits |= 1 << colorIndex;
                    }
                    
                    // The piece asked about, chosen from the pieces made above.
                    askedPiece = (GameCanvas.random.nextInt() & 0x7fffffff) % (pieceCount - 1 - 0 + 1) + 0;
                    
                    bits = 0L;
                    correctOption = -1;
                    
                    answerNumerator = colorPieces[askedPiece] >> 8;
                    answerDenominator = itemTotal;
                    
                    
                    // Spreads optionCount tiles of width TILE_W evenly across 240 pixels.
                    setupItemList(0, 250, TILE_W, TILE_H, (240 - (TILE_W * optionCount + 6)) / (optionCount + 1), 0, 65280, 3234923, 4622781, 12969983, 0, GameCanvas.commonSprites[3], 4, GameCanvas.commonSprites[3], 4, -1);
                    for (int i = 0; i < optionCount; ++i)
                    {
                        int slot;
                        do
                        {
                            slot = (GameCanvas.random.nextInt() & 0x7fffffff) % (optionCount - 1 - 0 + 1) + 0;
                        }
                        while((bits & 1 << slot) != 0);
                        
                        bits |= 1 << slot;
                        if (correctOption == -1)
                        {
                            correctOption = slot;
                        }
                        // Compares the loop counter, not the slot, with correctOption. The first drawn
                        // slot decides which step holds the right answer.
                        if (i != correctOption)
                        {
                            if (sameNumeratorCount-- > 0)
                            {
                                optionNumerator = answerNumerator;
                                int tries = 1;
                                do
                                {
                                    // The range widens by one with each try, so the search cannot
                                    // be stuck on a small range. Denominators start at 2.
                                    denominator = (GameCanvas.random.nextInt() & 0x7fffffff) % (itemTotal + tries - 2 + 1)  + 2;
                                    ++tries;
                                }
                                while(denominator == answerDenominator || !isUsableDistractor(true));
                            }
                            else if (sameDenominatorCount-- > 0)
                            {
                                denominator = answerDenominator;
                                int tries = 1;
                                do
                                {
                                    optionNumerator = (GameCanvas.random.nextInt() & 0x7fffffff) % (itemTotal + tries - 1 + 1)  + 1;
                                    ++tries;
                                }
                                while(optionNumerator == answerNumerator || !isUsableDistractor(true));
                            }
                            else
                            {
                                int tries = 1;
                                do
                                {
                                    optionNumerator = (GameCanvas.random.nextInt() & 0x7fffffff) % (itemTotal + tries - 1 + 1)  + 1;
                                    denominator = (GameCanvas.random.nextInt() & 0x7fffffff) % (itemTotal + tries - 2 + 1)  + 2;
                                    ++tries;
                                }
                                while(optionNumerator == answerNumerator || denominator == answerDenominator || !isUsableDistractor(true));
                            }
                        }
                        else
                        {
                            optionNumerator = answerNumerator;
                            denominator = answerDenominator;
                            reduceRatio();
                        }
                        
                        
                        itemLabels[entryCount] = null;
                        itemKinds[entryCount] = 3;
                        // The numerator is stored above bit 8 and the denominator in the low byte.
                        itemValues[entryCount] = optionNumerator << 8 | denominator;
                        entryCount++;
                    }
                    
                    // The starting selection is the middle tile.
                    GameCanvas.choice = optionCount >> 1;
                    
                    setNextState(9);
                    
                    break; 
                }
                
                case 4:
                {
                    setNextState(9);
                    break;
                }
                
                case 7:
                case 8:
                {
                    if (GameCanvas.updateShake())
                    {
                        setNextState(3);
                    }
                    
                    break;
                }
                
                case 9:
                {
                    GameCanvas.updateChoice(0, optionCount);
                    
                    // Mask of the confirm keys, the same one used by handleInput.
                    if ((GameCanvas.keys & CONFIRM_KEYS) != 0){
                        if(GameCanvas.checkAnswer(correctOption))
                            setNextState(7);
                        else
                            setNextState(8);
                    }
                    break;
                }
                
                default:
                    break;
            }
        }
        
        if (message == 2)
        {
            GameCanvas.paintHeader(GameCanvas.gfx, GameCanvas.strings[3]);
            GameCanvas.paintTimer();
            // The game view is drawn in every state other than 0, 1 and 2. The checks for 7 and 8
            // are already covered by the first part.
            if (GameCanvas.subState != 2 && GameCanvas.subState != 1 && GameCanvas.subState != 0
                    || GameCanvas.subState == 7 || GameCanvas.subState == 8){
                drawColorPieces();
                GameCanvas.commonSprites[0].setPalette(6);
                
                final String questionText = GameCanvas.strings[232];
                
                int askedColor = paletteColor(colorPieces[askedPiece]);
                String colorName;
                switch(askedColor)
                {
                    case 16711680:
                    {
                        colorName = "^" + Integer.toHexString(10) +  GameCanvas.strings[251] + "^" + Integer.toHexString(6);
                        break;
                    }
                    case 16744448:
                    {
                        colorName = "^" + Integer.toHexString(5) +  GameCanvas.strings[256] + "^" + Integer.toHexString(6);
                        break;
                    }
                    case 65280:
                    {
                        colorName = "^" + Integer.toHexString(12) +  GameCanvas.strings[252] + "^" + Integer.toHexString(6);
                        break;
                    }
                    case 16776960:
                    {
                        colorName = "^" + Integer.toHexString(4) +  GameCanvas.strings[255] + "^" + Integer.toHexString(6);
                        break;
                    }
                    case 16711935:
                    {
                        colorName = "^" + Integer.toHexString(3) +  GameCanvas.strings[254] + "^" + Integer.toHexString(6);
                        break;
                    }
                    case 255:
                    {
                        colorName = "^" + Integer.toHexString(2) +  GameCanvas.strings[253] + "^" + Integer.toHexString(6);
                        break;
                    }
                    default:
                        colorName = "???";
                        break;
                }
                
                drawMessage(GameCanvas.replace(questionText, "%1", colorName), 215);
                drawItems(false);
                
            }else if(GameCanvas.subState == 1){
                GameCanvas.paintPause();
            }else if(GameCanvas.subState == 0){
                GameCanvas.paintTips();
            }else{
                GameCanvas.paintCountdown(GameCanvas.countdown);
            }
            
            if (GameCanvas.subState == 7)
            {
                GameCanvas.paintResult(true);
            }
            else if (GameCanvas.subState == 8)
            {
                GameCanvas.paintResult(false);
            }
            if(GameCanvas.subState > 0)
            {
                GameCanvas.paintGameHud();
            }
                
        }
        
        if (message == 3)
        {
            
            // Drops the level tables so they can be freed. Message 0 must run again before message 1.
            colorPieces = null;
            fractionLevels = layoutCountValues = maxAreaValues = null;
            colorCountValues = optionCountValues = sameNumeratorValues = null;
            sameDenominatorValues = null;
            
            Resources.resetCache();
        }
    }
    
    // a code holds four 4-bit digits
    private static int setNibble(final int value, final int index, final int v)
    {
        // Clears the 4-bit field at position index, then ORs in v shifted there; v is not masked,
        // so a value above 15 would spill into the next nibble. Example: setNibble(0x1234, 1, 9)
        // gives 0x1294.
        return value & ~(15 << (index * 4)) | v << (index * 4);
    }
    
    private static int getNibble(final int value, final int index)
    {
        // Index 0 is the lowest nibble; for 0x1234, getNibble(x, 0) is 4 and getNibble(x, 3) is 1.
        return value >> (index * 4) & 0xF;
    }
    
    private static int sumNibbles(final int code)
    {
        int sum = 0;
        for (int i = 0; i < 4; ++i)
        {
            sum += getNibble(code, i);
        }
        return sum;
    }
    
    private static boolean sameNibbleMultiset(final int code1, final int code2)
    {
        // Equal digit sums are necessary for equal multisets, so this cheap test rejects most
        // pairs before sorting.
        if (sumNibbles(code1) != sumNibbles(code2))
        {
            return false;
        }
        int sorted1 = code1;
        int sorted2 = code2;
        int changed = 1;
        // Bubble-sorts the four nibbles of each copy in ascending order, stopping early once a
        // pass makes no swap; equal sorted values mean the same digits in any order, e.g. 0x1203
        // and 0x3021 both sort to 0x3210.
        for (int i = 3; i != 0 && changed != 0; --i)
        {
            changed = 0;
            for (int j = 0; j < i; ++j)
            {
                if (getNibble(sorted1, j) > getNibble(sorted1, j + 1))
                {
                    final int larger = getNibble(sorted1, j);
                    sorted1 = setNibble(sorted1, j, getNibble(sorted1, j + 1));
                    sorted1 = setNibble(sorted1, j + 1, larger);
                    ++changed;
                }
            }
        }
        changed = 1;
        for (int i = 3; i != 0 && changed != 0; --i)
        {
            changed = 0;
            for (int j = 0; j < i; ++j)
            {
                if (getNibble(sorted2, j) > getNibble(sorted2, j + 1))
                {
                    final int larger = getNibble(sorted2, j);
                    sorted2 = setNibble(sorted2, j, getNibble(sorted2, j + 1));
                    sorted2 = setNibble(sorted2, j + 1, larger);
                    ++changed;
                }
            }
        }
        return sorted1 == sorted2;
    }
    
    private static boolean compareByMode(final int a, final int b, final int mode)
    {
        boolean result = false;
        switch (mode)
        {
            case 0: // left > right
            {
                result = (sumNibbles(a) > sumNibbles(b));
                break;
            }
            case 1: // left < right
            {
                result = (sumNibbles(a) < sumNibbles(b));
                break;
            }
            case 2: // equal
            {
                result = (sumNibbles(a) == sumNibbles(b));
                break;
            }
            default:
                break;
        }
        return result;
    }
    
    private static int randomCode(final int digitCount, final int minVal, final int maxVal)
    {
        int code = 0;
        int i = 0;
        final int specialLimit = maxVal - ((digitCount == 2) ? 2 : 1);
        while (true)
        {
            final int digit = (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % (maxVal - minVal + 1) + minVal;
            code = setNibble(code, i, digit);
            // limit how many high digits one code may hold
            if (getNibble(code, i) >= specialLimit)
            {
                int count = 1;
                for (int j = 0; j < i; ++j)
                {
                    if (getNibble(code, j) >= specialLimit)
                    {
                        ++count;
                    }
                }
                if (count > digitCount - 1)
                {
                    // Decrementing here cancels the ++i below, so the same position is drawn
                    // again.
                    --i;
                }
            }
            ++i;
            if (i >= digitCount)
            {
                break;
            }
        }
        return code;
    }
    
    private static void setPhase(final int phase)
    {
        GameCanvas.nextSubState = phase;
        // -1 marks that no tick has been seen in the new phase yet.
        phaseTicks = -1;
    }
    
    private static void handleInput()
    {
        GameCanvas.updateChoice(0, chainLength + (hasHidden ? 0 : 1));
        if ((GameCanvas.keys | GameCanvas.repeatKeys) != 0)
        {
            reverseDir = ((GameCanvas.keys & 0x10040) != 0x0);
        }
        // skip panels that are already placed
        while (!panelFree[GameCanvas.choice])
        {
            final int total = chainLength + (hasHidden ? 0 : 1);
            selectedPanel = GameCanvas.choice = (GameCanvas.choice + (reverseDir ? 1 : -1) + total) % total;
        }
        selectedPanel = GameCanvas.choice;
        if ((GameCanvas.keys & CONFIRM_KEYS) != 0x0)
        {
            // The selected panel goes into the first open slot to the left, and the panel is then
            // marked as used.
            if ((pendingSlot = findUnplacedSlot()) != -1)
            {
                slotPanels[pendingSlot] = selectedPanel;
                panelFree[selectedPanel] = false;
                ++placedCount;
            }
            selectedPanel = -1;
            pendingSlot = -1;
            // All visible slots are filled once the placed count equals the slot count minus the
            // hidden one.
            if (chainLength - (hasHidden ? 1 : 0) == placedCount)
            {
                setPhase(4);
            }
        }
    }
    
    private static void resetArrays()
    {
        for (int i = 0; i < 3; ++i)
        {
            relations[i] = 0;
        }
        for (int i = 0; i < 4; ++i)
        {
            slotPanels[i] = -1;
            panelCodes[i] = -1;
        }
    }
    
    
    private static void startRound()
    {
        GameCanvas.reactionTime = 0;

        resetArrays();
        resetArrays();
        currentLevel = GameCanvas.level;
        hiddenSlot = -1;
        chainLength = 0;
        hasHidden = false;
        codeDigits = 0;

        chainLength = slotCounts[currentLevel];
        hasHidden = (hiddenFlags[currentLevel] == 1);
        codeDigits = codeDigitTable[currentLevel];
        final byte minVal = minValues[currentLevel];
        final byte maxVal = maxValues[currentLevel];
        
        for (int i = 0; i < chainLength - 1; ++i)
        {
            // relations get values 0 to 2, the modes of compareByMode. The % 256 before % 3 does
            // not change the range.
            relations[i] = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 256 % 3;
        }
        if (hasHidden)
        {
            // Chooses which slot in [0, chainLength - 1] is covered by the extra code.
            hiddenSlot = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % (chainLength - 1 - 0 + 1) + 0;
        }
        // After more than 200 failed draws for one slot, the whole chain starts again from a new
        // first code. Each code must satisfy its relation to the one before it. For "equal" links,
        // unless there is one digit per code, the new code must also differ in digits from every
        // earlier code, so the answer isn't just the same panel repeated.
        generate:
        while (true)
        {
            panelCodes[0] = randomCode(codeDigits, minVal, maxVal);
            for (int i = 1; i < chainLength; ++i)
            {
                int retries = 0;
                while (true)
                {
                    boolean conflict = false;
                    panelCodes[i] = randomCode(codeDigits, minVal, maxVal);
                    if (retries++ > 200)
                    {
                        continue generate;
                    }
                    if (!compareByMode(panelCodes[i - 1], panelCodes[i], relations[i - 1]))
                    {
                        conflict = true;
                    }
                    else if (relations[i - 1] == 2 && codeDigits != 1)
                    {
                        for (int j = 0; j < i; ++j)
                        {
                            if (sameNibbleMultiset(panelCodes[j], panelCodes[i]))
                            {
                                conflict = true;
                                break;
                            }
                        }
                    }
                    if (!conflict)
                    {
                        break;
                    }
                }
            }
            break;
        }
        for (int i = 0; i < chainLength; ++i)
        {
            codeCopy[i] = panelCodes[i];
        }
        // panelCodes[chainLength] is an extra decoy code. With two slots and a hidden one, the decoy placed
        // in the hidden slot must fail the single relation against the other code, so the hidden
        // slot cannot be solved with it. This gives up after 200 tries and keeps the last draw.
        if (chainLength == 2 && hasHidden)
        {
            int leftCode = 0;
            int rightCode = 0;
            int retries = 0;
            boolean conflict;
            do
            {
                conflict = false;
                panelCodes[chainLength] = randomCode(codeDigits, minVal, maxVal);
                if (retries++ > 200)
                {
                    break;
                }
                if (sameNibbleMultiset(panelCodes[chainLength], panelCodes[(hiddenSlot == 0) ? 1 : 0]))
                {
                    conflict = true;
                }
                else
                {
                    if (hiddenSlot == 0)
                    {
                        leftCode = panelCodes[0];
                        rightCode = panelCodes[chainLength];
                    }
                    else if (hiddenSlot == 1)
                    {
                        leftCode = panelCodes[chainLength];
                        rightCode = panelCodes[1];
                    }
                    if (compareByMode(leftCode, rightCode, relations[0]))
                    {
                        conflict = true;
                    }
                }
            }
            while (conflict);
        }
        else
        {
            // Otherwise the decoy only has to differ in digits from every real code. There is no
            // retry limit here.
            boolean conflict;
            do
            {
                conflict = false;
                panelCodes[chainLength] = randomCode(codeDigits, minVal, maxVal);
                for (int j = 0; j < chainLength; ++j)
                {
                    if (sameNibbleMultiset(panelCodes[chainLength], panelCodes[j]))
                    {
                        conflict = true;
                        break;
                    }
                }
            }
            while (conflict);
        }
        // The true code for the hidden slot is moved to index chainLength, outside the shuffled
        // range, and the decoy takes its place. slotPanels records where the true code went, so
        // checking and drawing can find it.
        if (hasHidden)
        {
            final int swap = panelCodes[hiddenSlot];
            panelCodes[hiddenSlot] = panelCodes[chainLength];
            panelCodes[chainLength] = swap;
            slotPanels[hiddenSlot] = chainLength;
        }
        // Shuffles the panels shown (the decoy at chainLength too when no slot is hidden), so a hidden
        // slot's true code at chainLength stays in place. Each position swaps with a random index,
        // which is a simple scramble, not a uniform shuffle.
        final int shown = chainLength + (hasHidden ? 0 : 1);
        for (int i = 0; i < shown - 1; ++i)
        {
            final int other = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % (shown - 1 - 0 + 1) + 0;
            final int swap = panelCodes[i];
            panelCodes[i] = panelCodes[other];
            panelCodes[other] = swap;
        }
        
        {
            rowCenterX = 120;
            placedCount = 0;
            pendingSlot = -1;
            selectedPanel = -1;
            GameCanvas.choice = 0;
            for (int i = 0; i < panelFree.length; ++i)
            {
                panelFree[i] = true;
            }
        }
    }
    
    
    private static void checkRound()
    {
        allCorrect = true;
        // Each adjacent pair of slots must meet its relation. A hidden slot reads the code at
        // chainLength, any other slot reads the panel the player put there. Every visible slot must
        // be filled, since slotPanels of -1 would index out of range.
        for (int i = 1; i < chainLength; ++i)
        {
            int leftCode;
            if (hiddenSlot == i - 1)
            {
                leftCode = panelCodes[chainLength];
            }
            else
            {
                leftCode = panelCodes[slotPanels[i - 1]];
            }
            int rightCode;
            if (hiddenSlot == i)
            {
                rightCode = panelCodes[chainLength];
            }
            else
            {
                rightCode = panelCodes[slotPanels[i]];
            }
            if (!compareByMode(leftCode, rightCode, relations[i - 1]))
            {
                allCorrect = false;
            }
        }
        if (allCorrect)
        {
            GameCanvas.registerAnswer(true);
            setPhase(6);
        }
        else
        {
            GameCanvas.registerAnswer(false);
            setPhase(7);
        }
    }
    
    private static int findUnplacedSlot()
    {
        for (int i = 0; i < chainLength; ++i)
        {
            if (i != hiddenSlot && slotPanels[i] == -1)
            {
                return i;
            }
        }
        return -1;
    }
    
    private static void drawRound()
    {
        // Centres the row of slots horizontally. Example: with rowCenterX 120 and chainLength 3, chainX =
        // 120 - (192 - 6) / 2 = 27.
        chainX = rowCenterX - ((chainLength << 6) - 6) / 2;
        final int unplacedSlot = findUnplacedSlot();
        GameCanvas.commonSprites[0].setPalette(6);
        drawMessage(GameCanvas.strings[248], 152);

        int startY = 132;
        int addY = GameCanvas.commonSprites[0].extraLineHeight();
        // With startY 132 and addY 0, this gives 132 - 54 + 20 = 98.
        final int rowY = (startY + (-6 * (9 + addY) + 20));
        
        if (hiddenSlot == 0)
        {
            drawNumber(sumNibbles(panelCodes[slotPanels[hiddenSlot]]), chainX,
                       rowY - 11);
        }
        else if (slotPanels[0] == -1)
        {
            // the next free slot blinks
            if (unplacedSlot != 0 || (unplacedSlot == 0 && GameCanvas.frameCount % 20 < 10))
            {
                GameCanvas.levelSprites[0].paintFrame(GameCanvas.gfx, 13, chainX - 28, rowY - 28, 0, 0, 0);
            }
        }
        else
        {
            drawCode(panelCodes[slotPanels[0]], chainX, rowY, false);
        }
        // Each slot and each relation sign take 46 pixels in turn.
        chainX += 46;
        for (int i = 1; i < chainLength; ++i)
        {
            GameCanvas.levelSprites[0].paintFrame(GameCanvas.gfx, 26 + relations[i - 1], chainX, rowY, 0, 0, 0);
            chainX += 46;
            if (i == hiddenSlot)
            {
                drawNumber(sumNibbles(panelCodes[slotPanels[hiddenSlot]]), chainX, rowY - 11);
            }
            else if (slotPanels[i] == -1)
            {
                if (unplacedSlot != i || (unplacedSlot == i && GameCanvas.frameCount % 20 < 10))
                {
                    GameCanvas.levelSprites[0].paintFrame(GameCanvas.gfx, 13, chainX - 28, rowY - 28, 0, 0, 0);
                }
            }
            else
            {
                drawCode(panelCodes[slotPanels[i]], chainX, rowY, false);
                
            }
            chainX += 46;
        }
    
        int panelY = 230;
        // Panels are spaced 67 apart and centred on rowCenterX. There is one extra panel when no
        // slot is hidden.
        int panelX = rowCenterX - (chainLength - 1 + (hasHidden ? 0 : 1)) * 67 / 2;
        for (int panelIndex = 0, ii = 0; ii < chainLength + (hasHidden ? 0 : 1); panelX += 67, ++panelIndex, ++ii)
        {
            drawPanel(panelIndex, panelCodes[ii], panelX, panelY, selectedPanel == panelIndex);
        }
        
    }
    
    private static void drawCode(final int value, final int x, final int y, final boolean selected)
    {
        drawPanel(-1, value, x, y, false);
    }
    
    private static void drawPanel(final int touchIndex, final int value, final int x, final int y, final boolean selected)
    {
        int digitIndex = 0;
        int digitRows = 2;
        int frame = 10;
        int h = 56;
        int highlightFrame = 31;
        // Layouts for 1 to 4 digits: digitRows digits stacked every 25 pixels, frame sprite and height
        // growing by 25. Any other level keeps the two-digit layout.
        if (codeDigits == 1)
        {
            digitRows = 1;
            frame = 9;
            h = 31;
            highlightFrame = 29;
        }
        else if (codeDigits == 2)
        {
            digitRows = 2;
            frame = 10;
            h = 56;
            highlightFrame = 31;
        }
        else if (codeDigits == 3)
        {
            digitRows = 3;
            frame = 11;
            h = 81;
            highlightFrame = 33;
        }
        else if (codeDigits == 4)
        {
            digitRows = 4;
            frame = 12;
            h = 106;
            highlightFrame = 35;
        }
        final int half = h >> 1;
        final int xx = -1;
        if (selected)
        {
            GameCanvas.levelSprites[0].paintFrame(GameCanvas.gfx, (GameCanvas.frameCount % 20 < 10) ? highlightFrame : (highlightFrame + 1), x - 15 + xx, y - half, 0, 0, 0);
        }
        
        if(touchIndex != -1)
        {
            GameCanvas.setTouchArea(touchIndex, x - 15 - 6, y - half - 6,
                        44, h + 12, 8);
        }
        GameCanvas.levelSprites[0].paintFrame(GameCanvas.gfx, frame, x - 15 + xx, y - half, 0, 0, 0);
        for (int j = 0; j < digitRows; ++j)
        {
            for (int i = 0; i < 1; ++i)
            {
                // The inner loop runs once, so each panel shows one column with digit index
                // running top to bottom. The sprite frame is the digit plus xx, which is -1.
                GameCanvas.levelSprites[0].paintFrame(GameCanvas.gfx, xx + getNibble(value, digitIndex++), x + i * 25 + 6 - 15 + xx, y + j * 25 + 6 - half, 0, 0, 0);
            }
        }
    }
    
    private static int drawNumber(final int value, final int x, final int y)
    {
        int w = 0;
        // Only one or two digits are drawn; values of 100 and above draw nothing. A leading 1 uses
        // a narrower offset. The return value is always 0.
        if (value < 10)
        {
            if (value % 10 == 1)
            {
                w = 16;
            }
            GameCanvas.levelSprites[0].paintFrame(GameCanvas.gfx, value + 16, x + w / 2, y, 0, 0, 0);
        }
        else if (value < 100)
        {
            if (value / 10 == 1)
            {
                w = 16;
            }
            else
            {
                w = 20;
            }
            GameCanvas.levelSprites[0].paintFrame(GameCanvas.gfx, 17 + (value / 10 - 1), x - w, y, 0, 0, 0);
            GameCanvas.levelSprites[0].paintFrame(GameCanvas.gfx, 17 + (value % 10 - 1), x + 5, y, 0, 0, 0);
        }
        return 0;
    }
    

	// ---- State 19 (chain of digit panels) entry and state 20 (four expressions in order) builder ----

    // ── Level control data ────────────────────────────────────────────────────
    private static byte[]  operandMinTable;   // operand min
    private static short[] operandMaxTable;  // operand max
    private static byte[]  structureTable;   // structure type
    private static byte[]  maxGapTable;   // operand max diff
    private static byte[]  minGapTable;   // operand min diff
    private static byte[]  firstOperatorTable, secondOperatorTable, thirdOperatorTable, fourthOperatorTable; // operator kind per lane
    private static byte[]  bonusChance;   // non-zero: a bonus kind is picked for this level

    // ── Puzzle state ──────────────────────────────────────────────────────────
    /** Start positions of the four lanes. */
    private static int[] expressionX;
    private static int[] expressionY;

    /** Set when the second prompt text is used */
    private static boolean descendingOrder;

    /** Four numeric values, one per lane */
    private static int[]    operands;
    /** Numbers and operator codes of the expression being built */
    private static int[]    partBuffer;
    /** Rendered expression strings, one per lane */
    private static String[] expressions;
    /** Per-lane step offsets */
    private static int[]    flyVelocityX, flyAccelX;
    private static int[]    flyVelocityY, flyAccelY;

    /** Small random offset per lane in mode 2 */
    private static int[]    randomOffsets;
    /** Which bonus style is active (0-3), or -1 if none */
    private static int      bonusKind;

    // ── Constraint data used during puzzle generation ────────────────────────
    private static int      maxValue;       // upper operand limit for the current level
    private static int      maxGap;         // max distance inside a close pair
    private static int      minGap;         // min distance between operand pairs

    // ── Other state ───────────────────────────────────────────────────────────
    /** Numeric keypad codes ('2', '4', '5', '6', '8') by direction slot */
    private static int[] keyCodes = {0, 50, 0, 52, 53, 54, 0, 56, 0};
    private static byte[] data;
    private static long lastTime;
    private static int cursor;
    private static int risingItemCount;
    private static int[] itemX;
    private static int[] itemY;
    private static int[] itemType;
    private static boolean active;
    private static byte[] frameData;
    private static byte[] moveData;
    private static byte[] imageData;
    private static int pendingStage;
    private static int timeout;
    private static byte frameStep;
    private static int activeA;
    private static int activeB;
    private static int state;
    private static int nextState;
    private static int mode;

    static void handleState19(int message) {
        handleStage(message);
    }

    public static void handleStage(int message) {
        if (message == 0) {
            GameCanvas.inputDigits = new int[3];
            GameCanvas.startGame();
            try {
                ResourceReader.readBytes(pathSeparator + "levels.dat", 4162, 100);
                slotCounts  = ResourceReader.readBytes(pathSeparator + "levels.dat", 4262, 100);
                hiddenFlags  = ResourceReader.readBytes(pathSeparator + "levels.dat", 4362, 100);
                codeDigitTable   = ResourceReader.readBytes(pathSeparator + "levels.dat", 4462, 100);
                minValues   = ResourceReader.readBytes(pathSeparator + "levels.dat", 4562, 100);
                maxValues   = ResourceReader.readBytes(pathSeparator + "levels.dat", 4662, 100);
                relations   = new int[3];
                slotPanels     = new int[4];
                panelCodes        = new int[4];
                codeCopy    = new int[4];
                panelFree   = new boolean[4];
            } catch (Exception ignored) {}
            GameCanvas.inputDigits[0] = 0;
            GameCanvas.showTip(2, 0);
            GameCanvas.inputDigits[2] = 3999;
            GameCanvas.touchSubState = 8;
        }

        if (message == 1) {
            GameCanvas.subState = GameCanvas.nextSubState;
            phaseTicks++;
            if (GameCanvas.subState != 1) {
                if (GameCanvas.updateTimer(true)) {
                    GameCanvas.nextSubState  = 1;
                    GameCanvas.subState      = 1;
                    GameCanvas.inputDigits[2]  = 0;
                    GameCanvas.setSoftKeys(-5, -5);
                    GameCanvas.stopSound();
                }
                GameCanvas.updateReaction();
            }
            switch (GameCanvas.subState) {
                case 0:
                    if (GameCanvas.updateTips()) setPhase(2);
                    break;
                case 1:
                    GameCanvas.inputDigits[2] += GameCanvas.frameDelta;
                    if (GameCanvas.inputDigits[2] < 1500 && (GameCanvas.keys | GameCanvas.repeatKeys) == 0) break;
                    GameCanvas.finishLevel();
                    break;
                case 2: if (GameCanvas.updateCountdown()) setPhase(3); break;
                case 3: // initialize new round
                    GameCanvas.inputDigits[1] = GameCanvas.level * 9 / 100;
                    startRound();
                    setPhase(5);
                    break;
                case 4: checkRound(); break;
                case 5: setPhase(8); break;
                case 6: case 7:
                    if (GameCanvas.updateShake()) setPhase(3);
                    break;
                case 8: handleInput(); break;
            }
        }

        if (message == 2) {
            GameCanvas.paintHeader(GameCanvas.gfx, GameCanvas.strings[4]);
            GameCanvas.paintTimer();
            if (GameCanvas.subState != 2 && GameCanvas.subState != 1 && GameCanvas.subState != 0 || GameCanvas.subState == 6 || GameCanvas.subState == 7) {
                drawRound();
            } else if (GameCanvas.subState == 1) {
                GameCanvas.paintPause();
            } else if (GameCanvas.subState == 0) {
                GameCanvas.paintTips();
            } else {
                GameCanvas.paintCountdown(GameCanvas.countdown);
            }
            if (GameCanvas.subState == 6) GameCanvas.paintResult(true);
            else if (GameCanvas.subState == 7) GameCanvas.paintResult(false);
            if (GameCanvas.subState > 0) GameCanvas.paintGameHud();
        }

        if (message == 3) {
            maxValues   = null;
            minValues   = null;
            codeDigitTable   = null;
            hiddenFlags  = null;
            slotCounts  = null;
            relations   = null;
            slotPanels     = null;
            panelCodes        = null;
            panelFree   = null;
            codeCopy    = null;
            Resources.resetCache();
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** Returns a random integer in [lo, hi]. */
    private static int randomInRange(int lo, int hi) {
        // Masking with 0x7FFFFFFF clears the sign bit so the remainder is never negative; hi must
        // be at least lo, since hi - lo + 1 of zero throws ArithmeticException and a negative span
        // gives a negative remainder. Example: lo 3, hi 7 gives a span of 5 and results 3..7.
        return (random.nextInt() & 0x7FFFFFFF) % (hi - lo + 1) + lo;
    }

    /**
     * Assigns two operands at indices idxA and idxB within [lo, hi],
     * at least minGap apart.
     */
    private static void assignRandomPair(int lo, int hi, int idxA, int idxB) {
        operands[idxA] = randomInRange(lo, hi);
        // When the first operand lands on hi, or has less than minGap of room above it, the second
        // operand is placed below it instead; this relies on operands[idxA] - minGap being at
        // least lo.
        if (operands[idxA] != hi) {
            if (operands[idxA] == lo) {
                // At lo there is no room below, so the partner goes above; this needs lo + minGap
                // to be at most hi.
                operands[idxB] = randomInRange(operands[idxA] + minGap, hi);
                return;
            }
            if (hi - operands[idxA] >= minGap) {
                operands[idxB] = randomInRange(operands[idxA] + minGap, hi);
                return;
            }
        }
        // Reached when the first operand equals hi or sits within minGap of hi. Example: lo 1, hi
        // 10, minGap 3, first 9 gives a partner in 1..6.
        operands[idxB] = randomInRange(lo, operands[idxA] - minGap);
    }

    /** Like assignRandomPair, but idxB lies at most maxGap away from idxA. */
    private static void assignBoundedPair(int lo, int hi, int idxA, int idxB) {
        operands[idxA] = randomInRange(lo, hi);
        // At an edge the partner is forced inward, so the pair never leaves [lo, hi] on that side
        // and the two values always differ.
        if (operands[idxA] == hi) {
            operands[idxB] = randomInRange(hi - maxGap, hi - 1);
        } else if (operands[idxA] == lo) {
            operands[idxB] = randomInRange(lo + 1, lo + maxGap);
        } else {
            // Away from the edges the partner is always larger and clamped to hi, so idxB is
            // greater than idxA and at most maxGap above it.
            operands[idxB] = randomInRange(operands[idxA] + 1,
                    Math.min(hi, operands[idxA] + maxGap));
        }
    }

    // ── Puzzle constructor ────────────────────────────────────────────────────

    /**
     * Builds a new puzzle for the current level:
     *  1. Picks the prompt text and, in mode 2, the random offsets and bonus kind
     *  2. Places four values following the level's structure type
     *  3. Shuffles them across the lanes and writes an expression for each one
     *  4. Starts over until all four values differ
     */
    private static void buildPuzzle() {
        // Reset before anything else so a rejected puzzle from the retry loop below leaves no old
        // hint count or bonus behind.
        GameCanvas.reactionTime           = 0;
        bonusKind                = -1;
        byte level               = GameCanvas.level;

        if (GameCanvas.difficulty == 2) {
            for (int i = 0; i < randomOffsets.length; i++) {
                // Each lane gets an offset in 0..10.
                randomOffsets[i] = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 11;
            }
            if (bonusChance[level] != 0) {
                // The bonus kind is 0..3 and is drawn only in mode 2 and only when the level's
                // bonusChance entry is non-zero; otherwise it stays -1.
                bonusKind = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 4;
            }
        }

        // Levels from 34 on may use the second prompt text
        if (level < 34) {
            descendingOrder = false;
            message = GameCanvas.strings[213];
        } else if ((GameCanvas.random.nextInt() & 0x7FFFFFFF) % 2 == 0) {
            descendingOrder = false;
            message = GameCanvas.strings[213];
        } else {
            descendingOrder = true;
            message = GameCanvas.strings[214];
        }

        // Lane start positions
        expressionX[0] = 290;               expressionX[1] = GameCanvas.inputDigits[2];
        expressionX[2] = -50;               expressionX[3] = GameCanvas.inputDigits[2];
        expressionY[0] = GameCanvas.inputDigits[3];    expressionY[1] = 482;
        expressionY[2] = GameCanvas.inputDigits[3];    expressionY[3] = -50;

        // Per-lane step offsets
        flyVelocityX[0] = -10; flyVelocityX[1] = 0;    flyVelocityX[2] = 10;  flyVelocityX[3] = 0;
        flyAccelX[0] = -10; flyAccelX[1] = 0;    flyAccelX[2] = 10;  flyAccelX[3] = 0;
        flyVelocityY[0] = 0;   flyVelocityY[1] = -10;  flyVelocityY[2] = 0;   flyVelocityY[3] = 10;
        flyAccelY[0] = 0;   flyAccelY[1] = -10;  flyAccelY[2] = 0;   flyAccelY[3] = 10;

        // Load constraint data for this level
        maxGap = maxGapTable[level];
        minGap = minGapTable[level];
        int[] laneOperators = new int[] { -1, -1, -1, -1 };
        laneOperators[0] = firstOperatorTable[level];
        laneOperators[1] = secondOperatorTable[level];
        laneOperators[2] = thirdOperatorTable[level];
        laneOperators[3] = fourthOperatorTable[level];
        // Shuffle operator assignments across the four lanes
        for (int idx = 0; idx < 4; idx++) {
            int operator = laneOperators[idx];
            int swapAt = randomInRange(0, 3);
            laneOperators[idx]    = laneOperators[swapAt];
            laneOperators[swapAt] = operator;
        }

        // Expression layout: { number, operator, number, operator, number },
        // -1 marks an unused slot; operator codes 0..3 are + - * /

        maxValue = operandMaxTable[level];
        boolean done;
        do {
            done = true;
            // lo and hi are read afresh on each retry, so a hi widened by case 0 does not carry
            // over.
            int lo = operandMinTable[level];
            int hi = operandMaxTable[level];
            byte structType = structureTable[level];

            switch (structType) {
                // Modes 0 to 5 try the regions below, between and above the first pair in turn; a
                // failed mode passes to the next one, wrapping from 5 back to 0.
                case 0: // two pairs, each at least minGap apart
                {
                    assignRandomPair(lo, hi, 0, 1);
                    // Order the first pair
                    int smallerOpnd, largerOpnd;
                    if (operands[0] < operands[1]) { smallerOpnd = operands[0]; largerOpnd = operands[1]; }
                    else                           { smallerOpnd = operands[1]; largerOpnd = operands[0]; }
                    int checkMode = randomInRange(0, 5);
                    boolean isValid = false;
                    for (int guard = 0; !isValid; ) {
                        guard++;
                        // After six failed tries hi is raised by one and the first pair is drawn
                        // again, so the range keeps widening until some mode fits.
                        if (guard > 6) {
                            guard = 1; hi++;
                            assignRandomPair(lo, hi, 0, 1);
                            smallerOpnd = Math.min(operands[0], operands[1]); largerOpnd = Math.max(operands[0], operands[1]);
                        }
                        switch (checkMode) {
                            case 0:
                                if (smallerOpnd - lo >= minGap && largerOpnd - smallerOpnd >= 2 * minGap) {
                                    operands[2] = randomInRange(lo, smallerOpnd - minGap);
                                    operands[3] = randomInRange(smallerOpnd + minGap, largerOpnd - minGap);
                                    isValid = true;
                                } else checkMode = 1;
                                break;
                            case 1:
                                if (smallerOpnd - lo >= minGap && hi - largerOpnd >= minGap) {
                                    operands[2] = randomInRange(lo, smallerOpnd - minGap);
                                    operands[3] = randomInRange(largerOpnd + minGap, hi);
                                    isValid = true;
                                } else checkMode = 2;
                                break;
                            case 2:
                                // Two values at least minGap apart need a span of minGap, so with
                                // room counted from lo this test keeps assignRandomPair inside the
                                // region below the first pair.
                                if (smallerOpnd - minGap - lo >= 2 * minGap - 1) {
                                    assignRandomPair(lo, smallerOpnd - minGap, 2, 3);
                                    isValid = true;
                                } else checkMode = 3;
                                break;
                            case 3:
                                if (largerOpnd - smallerOpnd >= 2 * minGap && hi - largerOpnd >= minGap) {
                                    operands[2] = randomInRange(smallerOpnd + minGap, largerOpnd - minGap);
                                    operands[3] = randomInRange(largerOpnd + minGap, hi);
                                    isValid = true;
                                } else checkMode = 4;
                                break;
                            case 4:
                                // The same test for the gap between the two first-pair values,
                                // leaving minGap of clearance at each end.
                                if (largerOpnd - minGap - smallerOpnd - minGap >= 2 * minGap - 1) {
                                    assignRandomPair(smallerOpnd + minGap, largerOpnd - minGap, 2, 3);
                                    isValid = true;
                                } else checkMode = 5;
                                break;
                            case 5:
                                if (hi - largerOpnd - minGap >= 2 * minGap - 1) {
                                    assignRandomPair(largerOpnd + minGap, hi, 2, 3);
                                    isValid = true;
                                } else checkMode = 0;
                                break;
                        }
                    }
                    break;
                }
                case 1: // first pair at most maxGap apart, second pair at least minGap apart
                {
                    operands[0] = randomInRange(lo, hi);
                    if (operands[0] == hi) {
                        // When the first value is at an edge, the close partner goes inward and
                        // the second pair is placed wholly on the far side, at least minGap away.
                        operands[1] = randomInRange(hi - maxGap, hi - 1);
                        assignRandomPair(lo, operands[1] - minGap, 2, 3);
                    } else if (operands[0] == lo) {
                        operands[1] = randomInRange(lo + 1, lo + maxGap);
                        assignRandomPair(operands[1] + minGap, hi, 2, 3);
                    } else {
                        int smallerOpnd, largerOpnd;
                        if (randomInRange(0, 1) == 1) {
                            // The partner is clamped to [lo, hi], so it may equal operands[0] at a
                            // boundary; the uniqueness check at the end catches that.
                            operands[1] = Math.min(randomInRange(operands[0] + 1, operands[0] + maxGap), hi);
                            largerOpnd = operands[1]; smallerOpnd = operands[0];
                        } else {
                            operands[1] = Math.max(randomInRange(operands[0] - maxGap, operands[0] - 1), lo);
                            largerOpnd = operands[0]; smallerOpnd = operands[1];
                        }
                        boolean isValid = false;
                        // Modes 0 to 2 mean: one value on each side, the whole pair below, the
                        // whole pair above. Any failure moves on until one fits; if none fits the
                        // loop never ends.
                        int checkMode = randomInRange(0, 2);
                        while (!isValid) {
                            switch (checkMode) {
                                case 0:
                                    if (hi - largerOpnd >= minGap && smallerOpnd - lo >= minGap) {
                                        operands[2] = randomInRange(lo, smallerOpnd - minGap);
                                        operands[3] = randomInRange(largerOpnd + minGap, hi);
                                        isValid = true;
                                        break;
                                    }
                                    checkMode = 1;
                                    break;
                                case 1:
                                    // Mode 1 does nothing in the switch and falls through to the
                                    // below-the-pair check after it.
                                    break;
                                case 2:
                                    // Room of 3 * minGap lets the second pair sit minGap above
                                    // largerOpnd while its two values stay minGap apart.
                                    if (hi - largerOpnd >= 3 * minGap) {
                                        assignRandomPair(largerOpnd + minGap, hi, 2, 3);
                                        isValid = true;
                                        // The continue skips the shared check below; with isValid
                                        // set the loop then ends.
                                        continue;
                                    }
                                    checkMode = 0;
                                    continue;
                                default:
                                    continue;
                            }
                            // Modes 0 and 1 both go on to this check
                            if (smallerOpnd - lo >= 3 * minGap) {
                                assignRandomPair(lo, smallerOpnd - minGap, 2, 3);
                                isValid = true;
                                continue;
                            }
                            checkMode = 2;
                        }
                    }
                    break;
                }
                case 2: // both pairs at most maxGap apart, separated by at least minGap
                {
                    operands[0] = randomInRange(lo, hi);
                    if (operands[0] == hi) {
                        operands[1] = randomInRange(hi - maxGap, hi - 1);
                        assignBoundedPair(lo, operands[1] - minGap, 2, 3);
                    } else if (operands[0] == lo) {
                        operands[1] = randomInRange(lo + 1, lo + maxGap);
                        assignBoundedPair(operands[1] + minGap, hi, 2, 3);
                    } else {
                        int smallerOpnd, largerOpnd;
                        if (randomInRange(0, 1) == 1) {
                            operands[1] = Math.min(randomInRange(operands[0] + 1, operands[0] + maxGap), hi);
                            largerOpnd = operands[1]; smallerOpnd = operands[0];
                        } else {
                            operands[1] = Math.max(randomInRange(operands[0] - maxGap, operands[0] - 1), lo);
                            largerOpnd = operands[0]; smallerOpnd = operands[1];
                        }
                        boolean isValid = false;
                        // Only two modes here, below or above the first pair; if neither has room
                        // the loop never ends.
                        int checkMode = randomInRange(0, 1);
                        while (!isValid) {
                            switch (checkMode) {
                                case 0:
                                    // The region must hold at least three values so
                                    // assignBoundedPair can place two distinct values.
                                    if (smallerOpnd - minGap - lo >= 2) {
                                        assignBoundedPair(lo, smallerOpnd - minGap, 2, 3);
                                        isValid = true;
                                        break;
                                    }
                                    checkMode = 1;
                                    break;
                                case 1:
                                    break;
                                default:
                                    continue;
                            }
                            // Modes 0 and 1 both go on to this check
                            if (hi - largerOpnd - minGap >= 2) {
                                assignBoundedPair(largerOpnd + minGap, hi, 2, 3);
                                isValid = true;
                                continue;
                            }
                            checkMode = 0;
                        }
                    }
                    break;
                }
                case 3: // two close pairs next to each other
                    assignBoundedPair(lo, hi, 0, 1);
                    if (operands[0] - lo >= 2) {
                        // The second close pair goes just below operands[0] when there is room,
                        // otherwise just above operands[1]. A maxGap of 1 is widened to 2 so the
                        // range holds two values.
                        assignBoundedPair(operands[0] - (maxGap == 1 ? 2 : maxGap), operands[0] - 1, 2, 3);
                    } else {
                        assignBoundedPair(operands[1] + 1, operands[1] + (maxGap == 1 ? 2 : maxGap), 2, 3);
                    }
                    break;
            }

            // Shuffle operand positions across lanes
            for (int idx = 0; idx < operands.length; idx++) {
                int operand = operands[idx];
                int swap = randomInRange(0, 3);
                operands[idx]   = operands[swap];
                operands[swap]  = operand;
            }

            // Build the expression string for each lane
            for (int lane = 0; lane < 4; lane++) {
                int value      = operands[lane];
                int opMode     = laneOperators[lane];

                // Every slot is cleared so slots left over from a longer expression of a previous
                // lane do not show up in the text.
                for (int k = 0; k < partBuffer.length; k++) {
                    partBuffer[k] = -1; // -1 = unused slot
                }

                int a, b, probe;
                switch (opMode) {
                    case 0: // single operand only
                        partBuffer[0] = value;
                        break;
                    case 1: // a + b = value
                        // Both addends lie in 0..value and sum to value. Example: value 7, first
                        // addend 3 gives "3+4".
                        partBuffer[0] = randomInRange(0, value);
                        partBuffer[1] = 0;
                        partBuffer[2] = value - partBuffer[0];
                        break;
                    case 2: // a - b = value
                        partBuffer[2] = randomInRange(0, value);
                        partBuffer[1] = 1;
                        // The subtrahend is in 0..value and the minuend is value plus it. Example:
                        // value 5, b 2 gives "7-2".
                        partBuffer[0] = value + partBuffer[2];
                        break;
                    case 3: // a * b = value (find a factor pair of value)
                        partBuffer[1] = 2;
                        // Values in primes are moved to a neighbour before factoring: 2
                        // becomes 4, others step up by one, or down by one if that would pass
                        // maxValue. The moved value is the one written back to operands.
                        for (int k = 0; k < primes.length; k++) {
                            if (value == primes[k]) {
                                if (value == 2) value = 4;
                                else if (value + 1 > maxValue) value--;
                                else value++;
                            }
                        }
                        // Zero is shown as a random non-zero factor times 0.
                        if (value == 0) {
                            partBuffer[0] = randomInRange(1, maxValue);
                            partBuffer[2] = 0;
                        } else {
                            b = randomInRange(1, value);
                            probe = b;
                            // This scans upward from the random start for a divisor. If none is
                            // found before value, it scans down from the start; that always stops
                            // at 1. Example: value 12, start 5 gives probe 6, but b stays 5, so
                            // the downward scan picks 4 and gives "4*3".
                            for (; value % b != 0 && ++probe <= value; ) {}
                            if (probe > value) {
                                for (; value % b != 0; b--) {}
                            }
                            partBuffer[0] = b;
                            partBuffer[2] = value / b;
                        }
                        break;
                    case 4: // a / b = value
                        if (value == 0) value = 1;
                        // The divisor is picked so the dividend b * value stays within maxValue. A
                        // zero value is first made 1; a value over maxValue (hi widened by case 0)
                        // gets the divisor 1.
                        b = randomInRange(1, Math.max(1, maxValue / value));
                        a = b * value;
                        partBuffer[0] = a; partBuffer[1] = 3; partBuffer[2] = b;
                        break;
                    case 5: // a + b + c = value
                        partBuffer[1] = 0; partBuffer[3] = 0;
                        // b is split into the first two addends and value - b is the third.
                        // Example: value 9, b 4, first 1 gives "1+3+5".
                        b = randomInRange(0, value);
                        a = value - b;
                        partBuffer[0] = randomInRange(0, b);
                        partBuffer[2] = b - partBuffer[0];
                        partBuffer[4] = a;
                        break;
                    case 6: // a + b - c = value
                        partBuffer[3] = 1; partBuffer[1] = 0;
                        b = randomInRange(0, value);
                        // Example: value 5, b 2, a 3 gives "3+4-2", which equals 5.
                        a = randomInRange(0, value + b);
                        partBuffer[0] = a; partBuffer[2] = value + b - a; partBuffer[4] = b;
                        break;
                    case 7: // a - b - c = value
                        partBuffer[1] = 1; partBuffer[3] = 1;
                        b = randomInRange(0, value);
                        a = value + b;
                        partBuffer[2] = randomInRange(0, a);
                        // Example: value 4, b 1, so a is 5; a middle term of 2 gives "7-2-1",
                        // which equals 4.
                        partBuffer[0] = a + partBuffer[2];
                        partBuffer[4] = b;
                        break;
                    case 8: // a - b + c = value
                        partBuffer[1] = 1; partBuffer[3] = 0;
                        b = randomInRange(0, value);
                        // Example: value 6, b 2, a 1 gives "5-1+2", which equals 6.
                        a = randomInRange(0, value - b);
                        partBuffer[0] = value - b + a; partBuffer[2] = a; partBuffer[4] = b;
                        break;
                    // Value is split into mid * b, then mid into the first two factors, using the
                    // same move-and-divisor search as the two-factor case.
                    case 9: // a * b * c, value is replaced by the product
                        partBuffer[1] = 2; partBuffer[3] = 2;

                        // Split value into mid * b
                        for (int k = 0; k < primes.length; k++) {
                            if (value == primes[k]) {
                                if (value == 2) value = 4;
                                else if (value + 1 > maxValue) value--;
                                else value++;
                            }
                        }
                        int mid;
                        if (value == 0) {
                            mid = randomInRange(1, maxValue); b = 0;
                        } else {
                            mid = randomInRange(1, value);
                            probe = mid;
                            for (; value % mid != 0 && ++probe <= value; ) {}
                            if (probe > value) {
                                for (; value % mid != 0; mid--) {}
                            }
                            b = value / mid;
                        }

                        // Split mid into the first two factors
                        for (int k = 0; k < primes.length; k++) {
                            if (mid == primes[k]) {
                                if (mid == 2) mid = 4;
                                else if (mid + 1 > maxValue) mid--;
                                else mid++;
                            }
                        }
                        if (mid == 0) {
                            partBuffer[0] = randomInRange(1, maxValue);
                            partBuffer[2] = 0;
                        } else {
                            a = randomInRange(1, mid);
                            probe = a;
                            for (; mid % a != 0 && ++probe <= mid; ) {}
                            if (probe > mid) {
                                for (; mid % a != 0; a--) {}
                            }
                            partBuffer[0] = a;
                            partBuffer[2] = mid / a;
                        }

                        partBuffer[4] = b;
                        // Recomputed from the shown factors, because moving excluded values can
                        // change the product.
                        value = partBuffer[0] * partBuffer[2] * partBuffer[4];
                        break;
                }
                // The lane's value becomes the value that was actually shown, so the uniqueness
                // check below compares the displayed results.
                operands[lane] = value;

                // Render the expression text
                expressions[lane] = "";
                for (int part = 0; part < partBuffer.length; part++) {
                    if (partBuffer[part] == -1) continue;
                    // Even slots hold numbers and odd slots hold operator codes; unused -1 slots
                    // add nothing to the text.
                    if (part == 0 || part == 2 || part == 4) {
                        expressions[lane] = expressions[lane] + partBuffer[part];
                    } else {
                        switch (partBuffer[part]) {
                            case 0: expressions[lane] = expressions[lane] + "+"; break;
                            case 1: expressions[lane] = expressions[lane] + "-"; break;
                            case 2: expressions[lane] = expressions[lane] + "*"; break;
                            case 3: expressions[lane] = expressions[lane] + "/"; break;
                        }
                    }
                }
            }

            // Reject puzzle if any two operands are equal
            for (int first = 0; first < 4; first++) {
                for (int second = first + 1; second < 4; second++) {
                    if (operands[first] == operands[second]) {
                        done = false;
                        break;
                    }
                }
            }
        } while (!done);
    }


	// ---- State 24 (rising items) and state 25 (counting shapes) entries, state 26 (pattern memory) builder ----
    private static int shownAnswer;
    private static int revealTicks;
    private static int revealIndex;
    private static int questionType;
    private static int objectCount;
    private static int[] categoryCounts;
    private static int[] shapeCounts;
    private static int[] colorCounts;
    private static int[] motionCounts;
    private static int[] objShape;
    private static int[] objCategory;
    private static int[] objColor;
    private static int[] objMotion;
    private static int[] objX;
    private static int[] objY;
    private static boolean[] objVisible;
    private static int[] objTransform;
    private static boolean[] objForward;
    private static byte[] levelObjectCounts;
    private static byte[] levelColorRange;
    private static byte[] levelQuestionTypes;
    private static byte[] allowFirstCategory;
    private static byte[] allowSecondCategory;
    private static byte[] allowThirdCategory;
    private static byte[] allowMirrored;
    private static byte[] allowHorizontal;
    private static byte[] allowVertical;
    private static byte[] allowBobbing;
    private static byte[] allowSilhouette;
    private static byte[] allowRotating;
    private static byte[] allowBlinking;
    private static int blinkCounter;
    private static int correctAnswer;
    private static int[] rowOccupancy;
    private static String typedAnswer;
    private static int bobOffset;
    private static boolean bobDescending;
    private static byte[] levelPatternCounts;
    private static byte[] levelGridCols;
    private static byte[] levelGridRows;
    private static short[] levelDelays;
    private static int gridOriginX;
    private static int gridOriginY;
    private static int patternCount;
    private static int gridCols;
    private static int gridRows;
    private static int patternDelay;
    private static int filledCells;
    private static int patternIndex;
    private static int patternTicks;
    private static int[][] patterns;
    private static String patternInput;

    /**
     * Advances every active row and bounce for one frame, then handles a pick and the step-by-step
     * reveal. Rows whose inputDigits[i + 39] is -1 are skipped.
     */
    private static void advanceItems() {
        for (int i = 0; i < GameCanvas.inputDigits[2]; i++) {
            if (GameCanvas.inputDigits[i + 39] != -1) {
                // ping-pong through the bounce offsets
                int sample;
                if ((sample = GameCanvas.inputDigits[i + 75]) > trailEnd[i]) {
                    // Mirrors the counter back down once it passes trailEnd, so the offsets are
                    // walked up and then down. With trailEnd 10, a counter of 11 reads offset 10
                    // and 12 reads offset 9.
                    sample = trailEnd[i] + trailEnd[i] - sample + 1;
                }
                GameCanvas.inputDigits[i + 12] = trail[sample] << 16;
                // The counter wraps at trailStart + 2 * (trailEnd - trailStart). With start 2
                // and end 10 it wraps at 18, which mirrors to offset 3, and then restarts at 2.
                if (GameCanvas.inputDigits[i + 75] >= trailStart[i] + (trailEnd[i] - trailStart[i] << 1)) {
                    GameCanvas.inputDigits[i + 75] = trailStart[i];
                } else {
                    GameCanvas.inputDigits[i + 75]++;
                }
                // positions are 16.16 fixed point
                if (GameCanvas.inputDigits[i + 3] >> 16 < 24) {
                    // 1572864 is 24 << 16. The position is clamped back to the left edge and the
                    // speed is flipped, so it never drifts past the limit.
                    GameCanvas.inputDigits[i + 3] = 1572864;
                    GameCanvas.inputDigits[i + 21] = -GameCanvas.inputDigits[i + 21];
                } else if (GameCanvas.inputDigits[i + 3] >> 16 > 216) {
                    // 14155776 is 216 << 16, the right-hand limit in the same 16.16 format.
                    GameCanvas.inputDigits[i + 3] = 14155776;
                    GameCanvas.inputDigits[i + 21] = -GameCanvas.inputDigits[i + 21];
                }
                // Speed is in 16.16 units per second and stepMillis is in milliseconds. A speed of
                // 65536 over a 50 ms step moves 3276, about 0.05 pixel.
                GameCanvas.inputDigits[i + 3] += GameCanvas.inputDigits[i + 21] * stepMillis / 1000;
            }
        }
        int picked = -1;
        for (int i = 0; i < GameCanvas.inputDigits[2]; i++) {
            // Row i answers to key bit 2 << inputDigits[i + 102]. Only the first matching row counts, and
            // only while nothing has been picked, so held keys cannot change a choice already
            // made.
            if ((GameCanvas.keys & 2 << GameCanvas.inputDigits[i + 102]) != 0 && pickedItem == -1) {
                GameCanvas.inputDelay = 0;
                picked = i;
                break;
            }
        }
        if (picked >= 0) {
            pickedItem = picked;
            if (picked == targetItem) {
                GameCanvas.registerAnswer(true);
                GameCanvas.nextSubState = 5;
                GameCanvas.subState = 5;
                wrongPick = -1;
            } else {
                GameCanvas.registerAnswer(false);
                GameCanvas.nextSubState = 6;
                GameCanvas.subState = 6;
                wrongPick = picked;
            }
            // The correct row is recorded for drawing whichever way the pick went.
            shownAnswer = targetItem;
            // This sets the same three values once for every row other than the answer. The net
            // effect is a single restart of the reveal whenever there is more than one row.
            for (int i = 0; i < GameCanvas.inputDigits[2]; i++) {
                if (i != targetItem) {
                    revealing = true;
                    revealTicks = 0;
                    revealIndex = -1;
                }
            }
        }
        // revealIndex only advances on even ticks because of short-circuit evaluation, so one row
        // is revealed every two frames. The answer row and the picked row keep their state.
        if (revealing && revealIndex + 1 < GameCanvas.inputDigits[2] && ++revealTicks % 2 == 0 && ++revealIndex != targetItem && revealIndex != pickedItem) {
            GameCanvas.inputDigits[39 + revealIndex] = 4;
            GameCanvas.inputDigits[48 + revealIndex] = 0;
        }
    }

    static void handleState24(int message) {
        runRisingItems(message);
    }

    /**
     * mode 0 loads and sets up, 1 updates one tick, 2 draws, and 3 releases the stage data.
     */
    public static void runRisingItems(int message) {
        if (message == 0) {
            GameCanvas.inputDigits = new int[120];
            short[] baseTable = null;
            try {
                // levels.dat holds 98-entry tables back to back. The byte tables take 98 bytes
                // each, and the two short tables take 196 bytes each, at offsets 490 and 686.
                levelThresholds = ResourceReader.readBytes(new StringBuffer().append(separator).append("levels.dat").toString(), 0, 98);
                itemCountTable = ResourceReader.readBytes(new StringBuffer().append(separator).append("levels.dat").toString(), 98, 98);
                driftSpeedTable = ResourceReader.readBytes(new StringBuffer().append(separator).append("levels.dat").toString(), 196, 98);
                minSpeedTable = ResourceReader.readBytes(new StringBuffer().append(separator).append("levels.dat").toString(), 294, 98);
                maxSpeedTable = ResourceReader.readBytes(new StringBuffer().append(separator).append("levels.dat").toString(), 392, 98);
                baseTable = ResourceReader.readShorts(new StringBuffer().append(separator).append("levels.dat").toString(), 490, 98);
                gravityRangeTable = ResourceReader.readShorts(new StringBuffer().append(separator).append("levels.dat").toString(), 686, 98);
            } catch (Exception e) {
            }
            baseGravityTable = new int[baseTable.length];
            for (int i = 0; i < baseTable.length; i++) {
                // Base positions are converted to 16.16 fixed point to match the positions in
                // inputDigits.
                baseGravityTable[i] = baseTable[i] << 16;
            }
            Resources.resetCache();
            GameCanvas.startGame();
            GameCanvas.inputDigits[0] = 0;
            GameCanvas.showTip(2, 0);
            // inputDigits[1] is the pause timer in milliseconds. Phase 1 resumes once it reaches 1500.
            GameCanvas.inputDigits[1] = 3999;
        }
        if (message == 1) {
            elapsedTicks += 1L;
            // subState takes nextSubState at the start of every tick, so phase changes made during a
            // tick show up on the next one. The pause check is skipped while already paused.
            if ((GameCanvas.subState = GameCanvas.nextSubState) != 1) {
                if (GameCanvas.updateTimer(true)) {
                    GameCanvas.nextSubState = 1;
                    GameCanvas.subState = 1;
                    GameCanvas.inputDigits[1] = 0;
                    GameCanvas.setSoftKeys(-5, -5);
                    GameCanvas.stopSound();
                }
                GameCanvas.updateReaction();
            }
            switch (GameCanvas.subState) {
                case 0:
                    if (GameCanvas.updateTips()) {
                        GameCanvas.nextSubState = 2;
                    }
                    break;
                case 1:
                    // The pause ends after 1500 ms in total, or at once on any key pressed or
                    // held.
                    GameCanvas.inputDigits[1] = (int) (GameCanvas.inputDigits[1] + GameCanvas.frameDelta);
                    if (GameCanvas.inputDigits[1] >= 1500 || (GameCanvas.keys | GameCanvas.repeatKeys) != 0) {
                        GameCanvas.finishLevel();
                    }
                    break;
                case 2:
                    if (GameCanvas.updateCountdown()) {
                        GameCanvas.nextSubState = 3;
                    }
                    break;
                case 3:
                    initLevel();
                    layoutItems();
                    GameCanvas.reactionTime = 0;
                    GameCanvas.nextSubState = 4;
                    shownAnswer = -1;
                    wrongPick = -1;
                    break;
                case 4:
                    advanceItems();
                    break;
                case 5:
                case 6:
                    advanceItems();
                    if (GameCanvas.updateShake()) {
                        GameCanvas.nextSubState = 3;
                    }
                    break;
            }
        }
        if (message == 2) {
            GameCanvas.paintHeader(GameCanvas.gfx, GameCanvas.strings[9]);
            GameCanvas.paintTimer();
            // Items are drawn in every phase from 3 upward. The tests for 5 and 6 add nothing,
            // because those phases already pass the first test.
            if (GameCanvas.subState != 2 && GameCanvas.subState != 1 && GameCanvas.subState != 0 || GameCanvas.subState == 5 || GameCanvas.subState == 6) {
                renderItems();
            } else if (GameCanvas.subState == 1) {
                renderItems();
                GameCanvas.paintPause();
            } else if (GameCanvas.subState == 0) {
                GameCanvas.paintTips();
            } else {
                GameCanvas.paintCountdown(GameCanvas.countdown);
            }
            if (GameCanvas.subState == 5) {
                GameCanvas.paintResult(true);
            } else if (GameCanvas.subState == 6) {
                GameCanvas.paintResult(false);
            }
            if (GameCanvas.subState > 0) {
                GameCanvas.paintGameHud();
            }
        }
        if (message == 3) {
            levelThresholds = null;
            itemCountTable = null;
            driftSpeedTable = null;
            minSpeedTable = null;
            maxSpeedTable = null;
            baseGravityTable = null;
            gravityRangeTable = null;
            Resources.resetCache();
        }
    }

    /**
     * frameCount is set to -1 so that the increment at the start of the next tick makes it 0 in
     * the new phase.
     */
    private static void goToPhase(int phase) {
        GameCanvas.nextSubState = phase;
        frameCount = -1;
    }

    /**
     * Builds one counting question. It places objectCount objects on a 4x4 grid of 50 px cells,
     * then picks a category, shape, colour or motion that occurs at least once and stores its
     * count as the answer.
     */
    private static void buildCountingRound() {
        GameCanvas.reactionTime = 0;
        for (int i = 0; i < 3; i++) {
            categoryCounts[i] = 0;
        }
        for (int i = 0; i < 16; i++) {
            shapeCounts[i] = 0;
        }
        for (int k = 0; k < 4; k++) {
            colorCounts[k] = 0;
        }
        for (int i = 0; i < 8; i++) {
            motionCounts[i] = 0;
        }
        for (int i = 0; i < 16; i++) {
            objShape[i] = -1;
            objCategory[i] = -1;
            objColor[i] = -1;
            objMotion[i] = -1;
            objX[i] = -1;
            objY[i] = -1;
            objVisible[i] = false;
            objTransform[i] = -1;
            objForward[i] = true;
        }
        for (int i = 0; i < 3; i++) {
            categoryCounts[i] = 0;
        }
        for (int i = 0; i < 16; i++) {
            shapeCounts[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            colorCounts[i] = 0;
        }
        for (int i = 0; i < 8; i++) {
            motionCounts[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            rowOccupancy[i] = 0;
        }
        questionType = -1;
        objectCount = 0;
        questionText = "";
        // levelQuestionTypes is 1-based in the data. A stored 1 becomes question type 0.
        questionType = levelQuestionTypes[GameCanvas.level] - 1;
        // objectCount must be at most 16, or the loop that searches for a free cell never ends.
        objectCount = levelObjectCounts[GameCanvas.level];
        for (int i = 0; i < objectCount; i++) {
            int col = 0;
            int row = 0;
            // pick a free cell of the 4x4 grid
            do {
                // Masking with Integer.MAX_VALUE clears the sign bit, so the remainder lies in
                // 0..3 and is never negative.
                col = (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 4;
                row = (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 4;
            } while ((rowOccupancy[row] & 1 << col) != 0);
            // rowOccupancy keeps one bit per column for each row, so no two objects share a cell.
            rowOccupancy[row] = rowOccupancy[row] | (1 << col);
            do {
                objCategory[i] = (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 3;
            } while (objCategory[i] != 0 && objCategory[i] != 1 || objCategory[i] == 0 && allowFirstCategory[GameCanvas.level] == 0 || objCategory[i] == 1 && allowSecondCategory[GameCanvas.level] == 0 || objCategory[i] == 2 && allowThirdCategory[GameCanvas.level] == 0);
            // length - 1 + 1 is simply length, so any shape of the category can be chosen.
            objShape[i] = categoryShapes[objCategory[i]][(GameCanvas.random.nextInt() & Integer.MAX_VALUE) % (categoryShapes[objCategory[i]].length - 1 + 1)];
            objColor[i] = (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % (levelColorRange[GameCanvas.level] - 1 + 1);
            do {
                // Bobbing (motion 3) is refused in the bottom row, because the bob pushes the
                // sprite further down. Each motion code from 1 to 7 is refused unless its level
                // flag is set. Motion 0 is always allowed.
                objMotion[i] = (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 8;
            } while (objMotion[i] == 3 && row == 3 || objMotion[i] == 6 && allowMirrored[GameCanvas.level] == 0 || objMotion[i] == 1 && allowHorizontal[GameCanvas.level] == 0 || objMotion[i] == 2 && allowVertical[GameCanvas.level] == 0 || objMotion[i] == 3 && allowBobbing[GameCanvas.level] == 0 || objMotion[i] == 4 && allowRotating[GameCanvas.level] == 0 || objMotion[i] == 5 && allowBlinking[GameCanvas.level] == 0 || objMotion[i] == 7 && allowSilhouette[GameCanvas.level] == 0);
            objX[i] = 20 + col * 50;
            objY[i] = 27 + row * 50;
            objVisible[i] = true;
            objTransform[i] = 0;
            objForward[i] = true;
            categoryCounts[objCategory[i]] += 1;
            shapeCounts[objShape[i]] += 1;
            // Silhouettes (motion 7) are drawn with frame 3 instead of their colour, so they do
            // not count toward any colour.
            if (objMotion[i] != 7) {
                colorCounts[objColor[i]] += 1;
            }
            motionCounts[objMotion[i]] += 1;
            // Motions 5, 6 and 7 are also counted under motion 0, so the count for motion 0
            // includes them.
            if (objMotion[i] == 5 || objMotion[i] == 6) {
                motionCounts[0] += 1;
            } else if (objMotion[i] == 7) {
                motionCounts[0] += 1;
            }
        }
        // Each branch draws only values whose count is above zero, so the answer is at least 1.
        // The colour branch needs at least one object that is not a silhouette, or its loop never
        // ends.
        switch (questionType) {
            case 0:
                int category = -1;
                do {
                    category = (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 3;
                } while (categoryCounts[category] <= 0);
                questionText = GameCanvas.strings[category + 278];
                correctAnswer = categoryCounts[category];
                break;
            case 1:
                int shape = -1;
                do {
                    shape = (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 16;
                } while (shapeCounts[shape] <= 0);
                questionText = GameCanvas.strings[shape + 259];
                correctAnswer = shapeCounts[shape];
                break;
            case 2:
                int color = -1;
                do {
                    color = (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 4;
                } while (colorCounts[color] <= 0);
                questionText = GameCanvas.strings[color + 275];
                correctAnswer = colorCounts[color];
                break;
            case 3:
                int motion = -1;
                do {
                    motion = (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 8;
                } while (motionCounts[motion] <= 0);
                questionText = GameCanvas.strings[motion + 281];
                correctAnswer = motionCounts[motion];
                break;
        }
        typedAnswer = "";
    }

    private static void drawCountingScreen() {
        // bobOffset moves back and forth between 0 and bobAmplitude by one pixel per frame. All
        // bobbing objects share it.
        if (!bobDescending) {
            if (bobOffset < bobAmplitude) {
                bobOffset++;
            } else {
                bobDescending = !bobDescending;
            }
        } else if (bobOffset > 0) {
            bobOffset--;
        } else {
            bobDescending = !bobDescending;
        }
        for (int i = 0; i < objectCount; i++) {
            int stepX = 0;
            int stepY = 0;
            if (objForward[i]) {
                stepX = 1;
                stepY = 1;
            } else {
                stepX = -1;
                stepY = -1;
            }
            // A blinking object toggles its visibility every third frame.
            if (objMotion[i] == 5 && frameCount % 3 == 0) {
                objVisible[i] = !objVisible[i];
            } else if (objMotion[i] == 1 || objMotion[i] == 3) {
                objX[i] = objX[i] + stepX;
                if (objX[i] < 0 || objX[i] + 50 > 240) {
                    objForward[i] = !objForward[i];
                }
            } else if (objMotion[i] == 2) {
                objY[i] = objY[i] + stepY;
                // Objects that move vertically turn around when they go outside the band from 27
                // to 228.
                if (objY[i] + 50 > 228 || objY[i] < 27) {
                    objForward[i] = !objForward[i];
                }
            } else if (objMotion[i] == 6) {
                objTransform[i] = 4;
            } else if (objMotion[i] == 4 && frameCount % 5 == 0) {
                switch (objTransform[i]) {
                    case 0:
                        objTransform[i] = 4;
                        break;
                    case 3:
                        objTransform[i] = 7;
                        break;
                    case 4:
                        objTransform[i] = 3;
                        break;
                    case 7:
                        objTransform[i] = 0;
                        break;
                }
            }
            int bobShift = 0;
            if (objMotion[i] == 3) {
                bobShift = bobOffset;
            }
            if (objVisible[i]) {
                if (objMotion[i] == 7) {
                    GameCanvas.levelSprites[0].setPalette(3);
                } else {
                    GameCanvas.levelSprites[0].setPalette(colorPalettes[objColor[i]]);
                }
                // Objects are drawn at the centre of their 50 px cell, hence the offset of 25.
                GameCanvas.levelSprites[0].paintFrame(GameCanvas.gfx, shapeFrames[objShape[i]], objX[i] + 25, objY[i] + 25 + bobShift, objTransform[i], 0, 0);
            }
        }
        drawBarCell(0, 266, 120 * 2, false, false, false);
        GameCanvas.commonSprites[0].setPalette(6);
        drawMessage(questionText, 120 + 80 + 37);
        GameCanvas.gfx.setColor(0);
        GameCanvas.gfx.fillRect(120 - 26, 271, 52, 31);
        GameCanvas.commonSprites[7].setPalette(3);
        GameCanvas.commonSprites[7].drawString(GameCanvas.gfx, typedAnswer, 120, 240 + 31 + 8, 17);
        // blinking cursor after the typed digits
        if ((frameCount & 3) < 2) {
            int length = typedAnswer.length();
            if (length < 2) {
                GameCanvas.commonSprites[7].measureString(typedAnswer);
                int cursorX = 120 - Resources.textWidth / 2;
                if (typedAnswer.length() == 0) {
                    // The cursor is placed under the next digit position. A "1" advances it 8 px
                    // and any other digit advances it 14 px.
                    cursorX -= 5;
                } else {
                    for (int i = 0; i < typedAnswer.length(); i++) {
                        if (typedAnswer.substring(i, 1).compareTo("1") == 0) {
                            cursorX += 9 - 1;
                        } else {
                            cursorX += 14;
                        }
                    }
                }
                GameCanvas.gfx.setColor(16777215);
                GameCanvas.gfx.drawLine(cursorX, (240 + 31) + 27, cursorX + 14, (240 + 31) + 27);
            }
        }
    }

    static void handleState25(int message) {
        runShapeCount(message);
    }

    public static void runShapeCount(int message) {
        if (message == 0) {
            GameCanvas.inputDigits = new int[3];
            GameCanvas.startGame();
            try {
                levelObjectCounts = ResourceReader.readBytes(new StringBuffer().append(separator).append("levels.dat").toString(), 9789, 100);
                levelColorRange = ResourceReader.readBytes(new StringBuffer().append(separator).append("levels.dat").toString(), 9889, 100);
                levelQuestionTypes = ResourceReader.readBytes(new StringBuffer().append(separator).append("levels.dat").toString(), 9989, 100);
                allowFirstCategory = ResourceReader.readBytes(new StringBuffer().append(separator).append("levels.dat").toString(), 10089, 100);
                allowSecondCategory = ResourceReader.readBytes(new StringBuffer().append(separator).append("levels.dat").toString(), 10189, 100);
                ResourceReader.readBytes(new StringBuffer().append(separator).append("levels.dat").toString(), 10289, 100);
                ResourceReader.readBytes(new StringBuffer().append(separator).append("levels.dat").toString(), 10389, 100);
                allowThirdCategory = ResourceReader.readBytes(new StringBuffer().append(separator).append("levels.dat").toString(), 10489, 100);
                allowMirrored = ResourceReader.readBytes(new StringBuffer().append(separator).append("levels.dat").toString(), 10589, 100);
                allowHorizontal = ResourceReader.readBytes(new StringBuffer().append(separator).append("levels.dat").toString(), 10689, 100);
                allowVertical = ResourceReader.readBytes(new StringBuffer().append(separator).append("levels.dat").toString(), 10789, 100);
                allowBobbing = ResourceReader.readBytes(new StringBuffer().append(separator).append("levels.dat").toString(), 10889, 100);
                allowSilhouette = ResourceReader.readBytes(new StringBuffer().append(separator).append("levels.dat").toString(), 10989, 100);
                allowRotating = ResourceReader.readBytes(new StringBuffer().append(separator).append("levels.dat").toString(), 11089, 100);
                allowBlinking = ResourceReader.readBytes(new StringBuffer().append(separator).append("levels.dat").toString(), 11189, 100);
            } catch (Exception e) {
            }
            GameCanvas.inputDigits[0] = 0;
            categoryCounts = new int[3];
            shapeCounts = new int[16];
            colorCounts = new int[4];
            motionCounts = new int[8];
            objShape = new int[16];
            objCategory = new int[16];
            objColor = new int[16];
            objMotion = new int[16];
            objX = new int[16];
            objY = new int[16];
            objVisible = new boolean[16];
            objTransform = new int[16];
            objForward = new boolean[16];
            rowOccupancy = new int[4];
            GameCanvas.showTip(2, 0);
            // inputDigits[2] is this stage's pause timer. It starts high, at 3999.
            GameCanvas.inputDigits[2] = 3999;
        }
        if (message == 1) {
            GameCanvas.subState = GameCanvas.nextSubState;
            frameCount++;
            if (GameCanvas.subState != 1) {
                if (GameCanvas.updateTimer(true)) {
                    GameCanvas.nextSubState = 1;
                    GameCanvas.subState = 1;
                    GameCanvas.inputDigits[2] = 0;
                    GameCanvas.setSoftKeys(-5, -5);
                    GameCanvas.stopSound();
                }
                GameCanvas.updateReaction();
            }
            switch (GameCanvas.subState) {
                case 0:
                    if (GameCanvas.updateTips()) {
                        goToPhase(2);
                    }
                    break;
                case 1:
                    GameCanvas.inputDigits[2] = (int) (GameCanvas.inputDigits[2] + GameCanvas.frameDelta);
                    if (GameCanvas.inputDigits[2] >= 1500 || (GameCanvas.keys | GameCanvas.repeatKeys) != 0) {
                        GameCanvas.finishLevel();
                    }
                    break;
                case 2:
                    if (GameCanvas.updateCountdown()) {
                        goToPhase(3);
                    }
                    break;
                case 3:
                    // inputDigits[1] grows by 9 for every 100 levels. For example, level 50 gives 450 /
                    // 100 = 4.
                    GameCanvas.inputDigits[1] = ((GameCanvas.level * 9) / 100);
                    buildCountingRound();
                    goToPhase(4);
                    break;
                case 4:
                    goToPhase(9);
                    break;
                case 7:
                    if (GameCanvas.updateShake()) {
                        goToPhase(3);
                    }
                    break;
                case 8:
                    if (GameCanvas.updateShake()) {
                        goToPhase(3);
                    }
                    break;
                case 9:
                    if ((GameCanvas.keys & 1023) != 0) {
                        // When several digit keys are pressed in one frame, only the lowest bit is
                        // used. Bit 0 is "0" and bit 9 is "9".
                        typedAnswer += (GameCanvas.keys & 1) != 0 ? "0" : (GameCanvas.keys & 2) != 0 ? "1" : (GameCanvas.keys & 4) != 0 ? "2" : (GameCanvas.keys & 8) != 0 ? "3" : (GameCanvas.keys & 16) != 0 ? "4" : (GameCanvas.keys & 32) != 0 ? "5" : (GameCanvas.keys & 64) != 0 ? "6" : (GameCanvas.keys & 128) != 0 ? "7" : (GameCanvas.keys & 256) != 0 ? "8" : (GameCanvas.keys & 512) != 0 ? "9" : "";
                        // typedAnswer always holds one or two digits at this point, so parseInt
                        // gets a number.
                        int typedValue = Integer.parseInt(typedAnswer);
                        if (typedValue == correctAnswer) {
                            GameCanvas.registerAnswer(true);
                            goToPhase(7);
                        } else if (typedValue < 10 && correctAnswer < 10 || typedValue < 10 && correctAnswer >= 10 && correctAnswer / 10 != typedValue || typedValue >= 10 && correctAnswer >= 10) {
                            // the typed digits can no longer lead to the answer
                            GameCanvas.registerAnswer(false);
                            goToPhase(8);
                        }
                    }
                    break;
            }
        }
        if (message == 2) {
            GameCanvas.paintHeader(GameCanvas.gfx, GameCanvas.strings[10]);
            GameCanvas.paintTimer();
            if (GameCanvas.subState != 2 && GameCanvas.subState != 1 && GameCanvas.subState != 0 || GameCanvas.subState == 7 || GameCanvas.subState == 8) {
                if (frameCount % 3 == 0) {
                    blinkCounter++;
                }
                drawCountingScreen();
                GameCanvas.drawKeypad(0, 240 + 31 + 39, 80, 16, 5);
            } else if (GameCanvas.subState == 1) {
                GameCanvas.paintPause();
            } else if (GameCanvas.subState == 0) {
                GameCanvas.paintTips();
            } else {
                GameCanvas.paintCountdown(GameCanvas.countdown);
            }
            if (GameCanvas.subState == 7) {
                GameCanvas.paintResult(true);
            } else if (GameCanvas.subState == 8) {
                GameCanvas.paintResult(false);
            }
            if (GameCanvas.subState > 0) {
                GameCanvas.paintGameHud();
            }
        }
        if (message == 3) {
            categoryCounts = null;
            shapeCounts = null;
            colorCounts = null;
            motionCounts = null;
            objShape = null;
            objCategory = null;
            objColor = null;
            objMotion = null;
            objX = null;
            objY = null;
            objVisible = null;
            objTransform = null;
            objForward = null;
            levelObjectCounts = null;
            levelColorRange = null;
            levelQuestionTypes = null;
            allowFirstCategory = null;
            allowSecondCategory = null;
            allowThirdCategory = null;
            allowMirrored = null;
            allowHorizontal = null;
            allowVertical = null;
            allowBobbing = null;
            allowSilhouette = null;
            allowRotating = null;
            allowBlinking = null;
            Resources.resetCache();
        }
    }

    /**
     * patternTicks is set to -1, so the first tick of the new phase counts from 0.
     */
    private static void setPhaseTimed(int phase) {
        GameCanvas.nextSubState = phase;
        patternTicks = -1;
    }

    /**
     * Builds patternCount random on/off patterns for a gridCols x gridRows grid and centres the
     * grid on the point (120, 132).
     */
    private static void buildPatterns() {
        patternTicks = 0;
        patternInput = "";
        patternIndex = 0;
        if (patterns != null) {
            for (int i = 0; i < patternCount; i++) {
                patterns[i][0] = 0;
            }
        }
        gridCols = levelGridCols[GameCanvas.level];
        gridRows = levelGridRows[GameCanvas.level];
        patternDelay = levelDelays[GameCanvas.level];
        patternCount = levelPatternCounts[GameCanvas.level];
        cellCount = gridCols * gridRows;
        patterns = new int[patternCount][cellCount];
        // The target for filled cells lies in the range patternCount..15. With patternCount 3 it
        // is between 3 and 15.
        int targetFilled = (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % ((15 - patternCount) + 1) + patternCount;
        filledCells = 0;
        for (int row = 0; row < patternCount; row++) {
            // The first cell of every pattern is set before any others are filled, so no pattern
            // is empty once the cells are shuffled.
            patterns[row][0] = 1;
            filledCells = filledCells + 1;
        }
        for (int row = 0; row < patternCount; row++) {
            // Further cells are filled by coin flip until the target is reached. The total can
            // fall short if the flips run out first.
            for (int cell = 1; cell < cellCount && filledCells != targetFilled; cell++) {
                if ((GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 2 == 1) {
                    patterns[row][cell] = 1;
                    filledCells = filledCells + 1;
                }
            }
            if (filledCells == targetFilled) {
                break;
            }
        }
        // shuffle the cells of each pattern, then the patterns themselves
        for (int row = 0; row < patternCount; row++) {
            for (int cell = 0; cell < cellCount; cell++) {
                int value = patterns[row][cell];
                // Each cell is swapped with a random cell of the same pattern, which moves the
                // guaranteed first cell away from index 0.
                int swapCell = (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % ((cellCount - 1) + 1);
                patterns[row][cell] = patterns[row][swapCell];
                patterns[row][swapCell] = value;
            }
            int[] pattern = patterns[row];
            // Each pattern is also swapped with a random pattern, so the order does not show which
            // pattern received the extra cells.
            int swapRow = (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % ((patternCount - 1) + 1);
            patterns[row] = patterns[swapRow];
            patterns[swapRow] = pattern;
        }
        // Cells are 34 px wide with 3 px gaps. Four columns give 136 + 9 = 145 px, and the grid
        // then starts at 120 - 72 = 48.
        int w = gridCols * 34 + ((gridCols - 1) * 3);
        int h = gridRows * 34 + ((gridRows - 1) * 3);
        gridOriginX = 120 - (w / 2);
        gridOriginY = 132 - (h / 2);
    }

	// ---- State 26 (pattern memory), state 21 (counting game) and prepareLevel of state 22 (constellations) ----
    private static int vanishedItemCount;
    private static String countInput;
    private static long countKeyTime;
    private static int modeIndex;
    private static int[] indexTable;
    private static int[] rowValues;
    private static int[] columnValues;
    private static int pointerX;
    private static int pointerY;
    private static boolean pointerVisible;
    private static int boardWidth;
    private static int boardHeight;
    private static byte[] timeTable;
    private static byte[] targetTable;
    private static byte[] rangeTable;
    private static int roundIndex;
    private static int hitCount;
    private static int[] scoreList;
    private static int inputValue;
    private static int missCount;
    private static int phase;
    private static String titleText;
    private static long stepStartTime;
    private static long patternShowStartTime;
    private static String patternCaption;
    private static boolean bNowVisible;
    private static boolean awaitingFirstStep;
    private static long patternKeyTime;
    private static int minRounds;
    private static int maxRounds;
    private static int minItemsPerRound;
    private static int maxItemsPerRound;
    private static int extraItemTypes;
    private static int pauseDuration;
    private static int itemSpeed;
    private static byte[] minRoundLevels;
    private static byte[] maxRoundLevels;
    private static byte[] minItemLevels;
    private static byte[] maxItemLevels;
    private static byte[] extraTypeLevels;
    private static short[] spareTable;
    private static short[] pauseDurationLevels;
    private static byte[] itemSpeedLevels;
    private static int currentPosition;
    private static int wantedPathLength;
    private static int lastPathLength;

    private static void drawBoard()
    {
        if (GameCanvas.subState == 9 || GameCanvas.subState == 8 || GameCanvas.subState == 7)
        { // answer entry and result
            for (int i = 0; i < cellCount; i++)
            {
                // Cells are laid out row by row on a 37-pixel pitch. For example, with gridCols
                // 3, cell 5 is column 2, row 1, drawn at gridOriginX + 74, gridOriginY + 37.
                int col = i % gridCols;
                int row = i / gridCols;
                GameCanvas.levelSprites[0].paintFrame(GameCanvas.gfx, 0, gridOriginX + col * 37, gridOriginY + row * 37, 0, 0, 0);
            }
            drawBarCell(0, 260, 240, false, false, false);
            GameCanvas.commonSprites[0].setPalette(6);
            drawMessage(patternCaption, 240);
            GameCanvas.drawKeypad(0, 301, 80, 16, 5);
            GameCanvas.gfx.setColor(0x000000);
            GameCanvas.gfx.fillRect(94, 265, 52, 31);
            GameCanvas.commonSprites[7].setPalette(3);
            GameCanvas.commonSprites[7].drawString(GameCanvas.gfx, patternInput, 120, 273, 17);
            // blinking cursor behind the typed digits
            if ((patternTicks & 0x03) < 2)
            {
                final int textLen = patternInput.length();
                // The cursor is drawn only while fewer than two digits are typed, matching the
                // two-digit input limit.
                if (textLen < 2)
                {
                    GameCanvas.commonSprites[7].measureString(patternInput);
                    // The text is centred on x = 120, so the cursor starts at its left edge.
                    int cursorX = 120 - Resources.textWidth / 2;
                    if (patternInput.length() == 0)
                    {
                        // With no text typed, the cursor sits 7 pixels left of centre.
                        cursorX -= 7;
                    }
                    else
                    {
                        for (int c = 0; c < patternInput.length(); c++)
                        {
                            if (patternInput.substring(c, 1).compareTo("1") == 0)
                            {
                                // A "1" advances the cursor 10 pixels and any other digit 17, to
                                // follow the narrower glyph.
                                cursorX += 10;
                            }
                            else
                            {
                                cursorX += 17;
                            }
                        }
                    }
                    GameCanvas.gfx.setColor(0xffffff);
                    GameCanvas.gfx.drawLine(cursorX, 292, cursorX + 14, 292);
                }
            }
        }
        else
        {
            if (bNowVisible)
            { // flashing solution pattern
                for (int i = 0; i < cellCount; i++)
                {
                    int col = i % gridCols;
                    int row = i / gridCols;
                    // patternIndex counts the steps of the sequence shown so far and picks the
                    // row of patterns. A 1 lights the cell.
                    if (patterns[patternIndex][i] == 1)
                    {
                        GameCanvas.levelSprites[0].paintFrame(GameCanvas.gfx, 1, gridOriginX + col * 37, gridOriginY + row * 37, 0, 0, 0);
                    }
                    else
                    {
                        GameCanvas.levelSprites[0].paintFrame(GameCanvas.gfx, 0, gridOriginX + col * 37, gridOriginY + row * 37, 0, 0, 0);
                    }
                }
            }
            else
            {  // clear - all cells off
                for (int i = 0; i < cellCount; i++)
                {
                    int col = i % gridCols;
                    int row = i / gridCols;
                    GameCanvas.levelSprites[0].paintFrame(GameCanvas.gfx, 0, gridOriginX + col * 37, gridOriginY + row * 37, 0, 0, 0);
                }
            }
            // The caption is left out while a result is on screen.
            if (GameCanvas.subState != 7 && GameCanvas.subState != 8)
            {
                GameCanvas.commonSprites[0].setPalette(6);
                drawMessage(GameCanvas.strings[528], 240);
            }
        }
    }


    static void handleState26(int message)
    {
        stepPhase(message);
    }

    /**
     * action 0 loads, 1 updates once per frame, 2 draws and 3 releases the tables.
     */
    static public void stepPhase(int action)
    {
        if (action == 0)
        {
            GameCanvas.inputDigits = new int[1];
            GameCanvas.startGame();

            try
            {
                // Four 100-entry tables are read from consecutive offsets in levels.dat. The last
                // one holds shorts. If a read throws, the exception is swallowed and the tables
                // keep their previous values.
                levelPatternCounts = ResourceReader.readBytes(separator + "levels.dat", 7755, 100);
                levelGridCols = ResourceReader.readBytes(separator + "levels.dat", 7855, 100);
                levelGridRows = ResourceReader.readBytes(separator + "levels.dat", 7955, 100);
                levelDelays = ResourceReader.readShorts(separator + "levels.dat", 8055, 100);
            }
            catch (Exception e)
            {
            }
            GameCanvas.showTip(2, 0);
            // The timer is preset above the 1500 ms limit, so state 1 reached without the fade
            // reset exits on its first update.
            GameCanvas.inputDigits[0] = 3999;
        }


        if (action == 1)
        {
            patternTicks++;

            GameCanvas.subState = GameCanvas.nextSubState;
            if (GameCanvas.subState != 1)
            {
                // When the fade finishes, the screen moves to state 1 with its timer zeroed and
                // input cleared.
                if (GameCanvas.updateTimer(true))
                {
                    GameCanvas.nextSubState = 1;
                    GameCanvas.subState = 1;
                    GameCanvas.inputDigits[0] = 0;
                    GameCanvas.setSoftKeys(-5, -5);
                    GameCanvas.stopSound();
                }
                GameCanvas.updateReaction();
            }

            switch (GameCanvas.subState)
            {
                case 0:
                    if (GameCanvas.updateTips())
                    {
                        goToPhase(2);
                    }
                    break;

                case 1:
                    GameCanvas.inputDigits[0] += GameCanvas.frameDelta;

                    // Leaves after 1.5 s or as soon as any key is pressed or held.
                    if (GameCanvas.inputDigits[0] >= 1500 || (GameCanvas.keys | GameCanvas.repeatKeys) != 0)
                    { // timeout or key
                        GameCanvas.finishLevel();
                    }
                    break;

                case 2:
                    if (GameCanvas.updateCountdown())
                    {
                        goToPhase(3);
                    }
                    break;

                case 3:
                    buildPatterns();
                    awaitingFirstStep = true;
                    bNowVisible = false;
                    patternShowStartTime = System.currentTimeMillis();
                    goToPhase(4);
                    break;

                case 4: // showing the pattern sequence
                    // The first step appears 500 ms after setup. Each step then stays lit for
                    // patternDelay and dark for 500 ms before the next. For example, with
                    // patternDelay 1000 a step is lit from 0 to 1000 ms and dark until 1500 ms,
                    // when the next step begins.
                    if (awaitingFirstStep)
                    {
                        if (System.currentTimeMillis() - patternShowStartTime > 500)
                        {
                            bNowVisible = true;
                            patternTicks = 0;
                            awaitingFirstStep = false;
                            stepStartTime = System.currentTimeMillis();
                        }
                    }
                    else
                    {
                        if (System.currentTimeMillis() - stepStartTime > patternDelay)
                        {
                            bNowVisible = false;
                        }
                        if (System.currentTimeMillis() - stepStartTime > patternDelay + 500)
                        {
                            bNowVisible = true;
                            patternTicks = 0;
                            // Advances to the next row of patterns and restarts the step
                            // timer.
                            patternIndex++;
                            stepStartTime = System.currentTimeMillis();
                        }
                        // Once every step has been shown, input starts. patternIndex is reset so
                        // the pattern index begins at 0 again.
                        if (patternIndex == patternCount)
                        {
                            bNowVisible = false;
                            GameCanvas.reactionTime = 0;
                            goToPhase(9); // type answer
                            patternCaption = GameCanvas.strings[527];
                            patternIndex = 0;
                        }
                    }
                    break;


                case 7:
                case 8:
                    if (GameCanvas.updateShake())
                    {
                        goToPhase(3);
                    }
                    break;

                case 9: // type answer
                    // Key bits 0 to 9 stand for digits 0 to 9. If several are pressed in one
                    // frame, the lowest digit wins. At most two digits are accepted.
                    if ((GameCanvas.keys & 0x000003ff) != 0 && patternInput.length() < 2)
                    {
                        patternInput += (GameCanvas.keys & 0x00000001) != 0 ? "0" : (GameCanvas.keys & 0x00000002) != 0 ? "1" : (GameCanvas.keys & 0x00000004) != 0 ? "2" : (GameCanvas.keys & 0x00000008) != 0 ? "3" : (GameCanvas.keys & 0x00000010) != 0 ? "4" : (GameCanvas.keys & 0x00000020) != 0 ? "5" : (GameCanvas.keys & 0x00000040) != 0 ? "6" : (GameCanvas.keys & 0x00000080) != 0 ? "7" : (GameCanvas.keys & 0x00000100) != 0 ? "8" : (GameCanvas.keys & 0x00000200) != 0 ? "9" : "";
                        patternKeyTime = System.currentTimeMillis();
                    }

                    // The answer is submitted 500 ms after the last digit, so a second digit can
                    // still be added.
                    if (System.currentTimeMillis() - patternKeyTime > 500 && patternInput.length() > 0)
                    {
                        // The text holds only one or two digits here, so it parses to a value from
                        // 0 to 99.
                        int typedValue = Integer.parseInt(patternInput);
                        if (typedValue == filledCells)
                        {
                            GameCanvas.registerAnswer(true);
                            setPhaseTimed(7);
                        }
                        else
                        {
                            GameCanvas.registerAnswer(false);
                            setPhaseTimed(8);
                        }
                    }
                    break;
            }
        }
        if (action == 2)
        {
            GameCanvas.paintHeader(GameCanvas.gfx, GameCanvas.strings[11]);

            GameCanvas.paintTimer();
            if ((GameCanvas.subState == 2) || (GameCanvas.subState == 1) || (GameCanvas.subState == 0))
            {
                if (GameCanvas.subState == 1)
                {
                    GameCanvas.paintPause();
                }
                else if (GameCanvas.subState == 0)
                {
                    GameCanvas.paintTips();
                }
                else
                {
                    GameCanvas.paintCountdown(GameCanvas.countdown);
                }
            }
            else
            {
                drawBoard();
            }

            if (GameCanvas.subState == 7)
            {
                GameCanvas.paintResult(true);
            }
            else if (GameCanvas.subState == 8)
            {
                GameCanvas.paintResult(false);
            }
            if (GameCanvas.subState > 0)
            {
                GameCanvas.paintGameHud();
            }
        }

        if (action == 3)
        {
            levelPatternCounts = null;
            levelGridCols = null;
            levelGridRows = null;
            levelDelays = null;
            patterns = null;
            Resources.resetCache();
        }
    }

    static void handleState21(int message)
    {
        stepLevelPhase(message);
    }

    /**
     * GameCanvas.inputDigits layout: [1] intro timer, [2] round count, [3] rounds played, [4+r] items in round
     * r, [10+r] items that paused in round r, [20+i] x position, [30+i] item type or -1, [40+i]
     * lane, [50+t] live count of type t (-1 means not spawned), [60+i] status (0 moving, 1 paused,
     * 2 leaving), [70+i] pause timer, [80] number of items paused this tick.
     */
    public static void stepLevelPhase(int action)
    {
        if (action == 0)
        {
            GameCanvas.inputDigits = new int[81];
            GameCanvas.startGame();

            // the items are drawn in palettes 0..4 of the first level sprite
            GameCanvas.levelSprites[0].buildPalettes(5);
            try
            {
                // All ten tables are 99 entries long at consecutive offsets. The table read at
                // 13073 is not kept. If a read throws, the exception is swallowed.
                levelThresholds = ResourceReader.readBytes(separator + "levels.dat", 12281, 99);
                minRoundLevels = ResourceReader.readBytes(separator + "levels.dat", 12380, 99);
                maxRoundLevels = ResourceReader.readBytes(separator + "levels.dat", 12479, 99);
                minItemLevels = ResourceReader.readBytes(separator + "levels.dat", 12578, 99);
                maxItemLevels = ResourceReader.readBytes(separator + "levels.dat", 12677, 99);
                extraTypeLevels = ResourceReader.readBytes(separator + "levels.dat", 12776, 99);
                spareTable = ResourceReader.readShorts(separator + "levels.dat", 12875, 99);
                ResourceReader.readBytes(separator + "levels.dat", 13073, 99);
                pauseDurationLevels = ResourceReader.readShorts(separator + "levels.dat", 13172, 99);
                itemSpeedLevels = ResourceReader.readBytes(separator + "levels.dat", 13370, 99);
            }
            catch (Exception e)
            {

            }
            GameCanvas.inputDigits[0] = 0;
            GameCanvas.showTip(2, 0);
            GameCanvas.inputDigits[1] = 3999;
            GameCanvas.setSoftKeys(-5, -5);
            GameCanvas.touchSubState = 9;
        }


        if (action == 1)
        {
            GameCanvas.subState = GameCanvas.nextSubState;
            if (GameCanvas.subState != 1)
            {
                if (GameCanvas.updateTimer(GameCanvas.subState == 9))
                {
                    GameCanvas.nextSubState = 1;
                    GameCanvas.subState = 1;
                    GameCanvas.inputDigits[1] = 0;
                    GameCanvas.setSoftKeys(-5, -5);
                    GameCanvas.stopSound();
                }
                GameCanvas.updateReaction();
            }

            switch (GameCanvas.subState)
            {
                case 0:
                    if (GameCanvas.updateTips())
                    {
                        GameCanvas.nextSubState = 2;
                    }
                    break;

                case 1:
                    GameCanvas.inputDigits[1] += GameCanvas.frameDelta;

                    if (GameCanvas.inputDigits[1] >= 1500 || (GameCanvas.keys | GameCanvas.repeatKeys) != 0)
                    { // timeout or key
                        GameCanvas.finishLevel();
                    }
                    break;

                case 2:
                    if (GameCanvas.updateCountdown())
                    {
                        GameCanvas.nextSubState = 3;
                        subStateTicks = 0;
                        return;
                    }
                    break;

                case 3: // generator
                {
                    // The level is scaled to a table position. For example, level 50 with 99
                    // entries gives 50 * 99 / 100 + 1 = 50.
                    byte levelPos = (byte)(GameCanvas.level * minRoundLevels.length / 100 + 1);
                    minRounds = interpolateBytes(levelPos, levelThresholds, minRoundLevels);

                    maxRounds = interpolateBytes(levelPos, levelThresholds, maxRoundLevels);

                    minItemsPerRound = interpolateBytes(levelPos, levelThresholds, minItemLevels);

                    maxItemsPerRound = interpolateBytes(levelPos, levelThresholds, maxItemLevels);

                    extraItemTypes = interpolateBytes(levelPos, levelThresholds, extraTypeLevels);

                    interpolateShorts(levelPos, levelThresholds, spareTable);

                    pauseDuration = interpolateShorts(levelPos, levelThresholds, pauseDurationLevels);

                    itemSpeed = interpolateBytes(levelPos, levelThresholds, itemSpeedLevels);


                    if (maxRounds > minRounds)
                    {
                        // The mask clears the sign bit so the modulo is never negative. The result
                        // is inclusive: min 2, max 4 gives 0..2 + 2, that is 2 to 4.
                        GameCanvas.inputDigits[2] = (GameCanvas.random.nextInt() & 0x7fffffff) % (1 + maxRounds - minRounds) + minRounds; // round count rand(min,max)
                    }
                    else
                    {
                        GameCanvas.inputDigits[2] = minRounds;
                    }
                    // Item counts are drawn per round. Round r's count is stored at inputDigits[4 + r].
                    for (int r = 0; r < GameCanvas.inputDigits[2]; r++)
                    {
                        if (maxItemsPerRound > minItemsPerRound)
                        {
                            GameCanvas.inputDigits[r + 4] = (GameCanvas.random.nextInt() & 0x7fffffff) % (1 + maxItemsPerRound - minItemsPerRound) + minItemsPerRound; // items per round rand(min,max)
                        }
                        else
                        {
                            GameCanvas.inputDigits[r + 4] = minItemsPerRound;
                        }
                    }
                    GameCanvas.inputDigits[3] = 0; // rounds played
                    GameCanvas.nextSubState = 10;
                    subStateTicks = 0;

                    // Types 0 to 4 start as not spawned.
                    for (int i = 0; i < 5; i++)
                    {
                        GameCanvas.inputDigits[i + 50] = -1;
                    }
                    countInput = ""; // input text
                    return;
                }

                case 4: // items moving across the screen
                {
                    int doneCount = 0;
                    GameCanvas.inputDigits[80] = 0;
                    for (int i = 0; i < GameCanvas.inputDigits[4 + GameCanvas.inputDigits[3]]; i++)
                    {
                        if (GameCanvas.inputDigits[30 + i] == -1)
                        {
                            doneCount++;
                        }
                        else
                        {
                            if (GameCanvas.inputDigits[60 + i] != 1)
                            { // moving
                                GameCanvas.inputDigits[20 + i] += itemSpeed;

                                // An item reaching the centre (x 120) is clamped there and
                                // resolved once. The random value is above 25 for 74 of its 100
                                // outcomes, and those items vanish. The rest are counted as paused
                                // for this round and taken off their type's live count.
                                if (GameCanvas.inputDigits[60 + i] == 0 && GameCanvas.inputDigits[20 + i] >= 120)
                                {
                                    GameCanvas.inputDigits[20 + i] = 120;
                                    boolean vanishes = (GameCanvas.random.nextInt() & 0x7fffffff) % 100 > 25;
                                    if (vanishes)
                                    {
                                        GameCanvas.inputDigits[30 + i] = -1;
                                    }
                                    else
                                    {
                                        GameCanvas.inputDigits[10 + GameCanvas.inputDigits[3]]++;
                                        int typeId = GameCanvas.inputDigits[30 + i];
                                        GameCanvas.inputDigits[50 + typeId]--;
                                    }
                                    GameCanvas.inputDigits[60 + i] = 1;
                                }
                                else
                                {
                                    // A leaving item counts as gone once it passes x 304.
                                    if (GameCanvas.inputDigits[60 + i] == 2 && GameCanvas.inputDigits[20 + i] > 304)
                                    {
                                        doneCount++;
                                    }
                                }
                            }
                            else
                            { // paused in the middle
                                // A paused item waits 16 units per tick until it exceeds
                                // pauseDuration, then leaves. While waiting, it is counted in
                                // inputDigits[80], which selects the animation when drawing.
                                GameCanvas.inputDigits[70 + i] += 16;
                                if (GameCanvas.inputDigits[70 + i] > pauseDuration)
                                {
                                    GameCanvas.inputDigits[60 + i] = 2;
                                }
                                else
                                {
                                    GameCanvas.inputDigits[80]++;
                                }
                            }
                        }
                    }
                    // The round ends only when every item has either vanished or left the screen.
                    // After the last round, answer input starts.
                    if (doneCount == GameCanvas.inputDigits[4 + GameCanvas.inputDigits[3]])
                    {
                        GameCanvas.inputDigits[3]++;
                        if (GameCanvas.inputDigits[3] >= GameCanvas.inputDigits[2])
                        {
                            GameCanvas.reactionTime = 0;
                            GameCanvas.nextSubState = 9;
                            subStateTicks = 0;
                            return;
                        }
                        GameCanvas.nextSubState = 10;
                        subStateTicks = 0;
                        return;
                    }
                    break;
                }

                case 7:
                    if (GameCanvas.updateShake())
                    {
                        GameCanvas.nextSubState = 3;
                        subStateTicks = 0;
                        return;
                    }
                    break;

                case 8:
                    if (GameCanvas.updateShake())
                    {
                        GameCanvas.nextSubState = 3;
                        subStateTicks = 0;
                        return;
                    }
                    break;

                case 9: // type answer
                    if (subStateTicks == 0)
                    {
                        // count items that got through
                        int total = 0;
                        // The answer is the total number of items minus those that paused, over
                        // all rounds. For example, rounds of 3 and 4 items with 1 and 2 paused
                        // give 4.
                        for (int i = 0; i < GameCanvas.inputDigits[2]; i++)
                        {
                            total += GameCanvas.inputDigits[i + 4];
                            total -= GameCanvas.inputDigits[i + 10];
                        }
                        vanishedItemCount = total;
                        countInput = "";
                        countKeyTime = 0;
                    }
                    else
                    {
                        // Key bit i maps to digit i. Adding 48 gives the ASCII code for that
                        // digit.
                        for (int i = 0; i <= 9; i++)
                        {
                            if ((GameCanvas.keys & (1 << i)) != 0)
                            {
                                if (countInput.length() < 2)
                                {
                                    GameCanvas.inputDelay = 0;
                                    countInput += (char)(i + 48);
                                    countKeyTime = System.currentTimeMillis();
                                }
                            }
                        }

                        if (System.currentTimeMillis() - countKeyTime > 500 && countInput != "")
                        {
                            int typedValue = Integer.parseInt(countInput);
                            if (typedValue == vanishedItemCount)
                            {
                                GameCanvas.nextSubState = 7;
                                GameCanvas.registerAnswer(true);
                                subStateTicks = 0;
                            }
                            else
                            {
                                GameCanvas.nextSubState = 8;
                                GameCanvas.registerAnswer(false);
                                subStateTicks = 0;
                            }
                        }
                    }
                    break;

                case 10: // prepare next round
                {
                    int spawnCount = GameCanvas.inputDigits[4 + GameCanvas.inputDigits[3]];
                    int[] indices = pickShuffledRange(0, 5, 5);
                    for (int i = 0; i < spawnCount; i++)
                    {
                        // Items start off-screen to the left, spaced 72 pixels apart: x = -64,
                        // -136, -208 and so on.
                        GameCanvas.inputDigits[20 + i] = -i * 72 + -64;
                        // The type is taken from the first extraItemTypes + 1 entries of the index
                        // list, so extraItemTypes limits how many entries can be picked. A value of -1
                        // means an empty slot.
                        int typeId = indices[(GameCanvas.random.nextInt() & 0x7fffffff) % (extraItemTypes + 1)];
                        GameCanvas.inputDigits[30 + i] = typeId;
                        GameCanvas.inputDigits[40 + i] = (GameCanvas.random.nextInt() & 0x7fffffff) % 4;
                        GameCanvas.inputDigits[60 + i] = 0; // default status
                        GameCanvas.inputDigits[70 + i] = 0; // default step counter
                        if (typeId != -1)
                        {
                            // A type seen for the first time moves from -1 to 0 before it is
                            // counted.
                            if (GameCanvas.inputDigits[50 + typeId] == -1)
                            {
                                GameCanvas.inputDigits[50 + typeId] = 0;
                            }
                            GameCanvas.inputDigits[50 + typeId]++;
                        }
                    }

                    // The paused count for this round starts at zero.
                    GameCanvas.inputDigits[10 + GameCanvas.inputDigits[3]] = 0;
                    GameCanvas.nextSubState = 4;
                    subStateTicks = 0;
                    return;
                }
            }

            subStateTicks++;
        }

        if (action == 2)
        {
            GameCanvas.paintHeader(GameCanvas.gfx, GameCanvas.strings[6]);
            if (GameCanvas.subState == 0)
            {
                GameCanvas.paintTips();
                return;
            }
            GameCanvas.paintTimer();

            if (GameCanvas.subState != 2)
            {
                GameCanvas.levelSprites[1].paintFrame(GameCanvas.gfx, 0, 120, 50, 0, 0, 0);
            }
            if (GameCanvas.subState == 4 && subStateTicks > 0)
            {
                for (int i = 0; i < GameCanvas.inputDigits[4 + GameCanvas.inputDigits[3]]; i++)
                {
                    if (GameCanvas.inputDigits[30 + i] >= 0)
                    {
                        // Lanes 0 to 3 are drawn at y = 62, 91, 120 and 149.
                        GameCanvas.levelSprites[1].paintFrame(GameCanvas.gfx, 1, GameCanvas.inputDigits[20 + i], 62 + GameCanvas.inputDigits[40 + i] * 29, 0, 0, 0);
                        GameCanvas.levelSprites[0].setPalette(0 + GameCanvas.inputDigits[30 + i]);
                        GameCanvas.levelSprites[0].paintFrame(GameCanvas.gfx, 0, GameCanvas.inputDigits[20 + i], 62 + GameCanvas.inputDigits[40 + i] * 29, 0, 0, 0);
                    }
                }
            }
            if (GameCanvas.subState != 2)
            {
                if (GameCanvas.inputDigits[80] == 0)
                {
                    GameCanvas.levelSprites[1].paintAnimationFrame(GameCanvas.gfx, 0, 0, 120, 50, 0, 0, 0);
                }
                else
                {
                    // While any item is paused, the animation frame cycles with subStateTicks.
                    GameCanvas.levelSprites[1].paintAnimationFrame(GameCanvas.gfx, 1, (int)(subStateTicks % GameCanvas.levelSprites[1].getFrameCount(1)), 120, 50, 0, 0, 0);
                }
            }

            if (GameCanvas.subState >= 3)
            {
                drawBarCell(0, 255, 240, false, false, false); // text field
                GameCanvas.gfx.setColor(0x000000);
                GameCanvas.gfx.fillRect(93, 261, 52, 31);
                GameCanvas.commonSprites[7].setPalette(3);
                GameCanvas.commonSprites[7].drawString(GameCanvas.gfx, countInput, 120, 266, 17);
            }
            if (GameCanvas.subState == 9)
            { // enter answer
                GameCanvas.commonSprites[0].setPalette(6);
                drawMessage(GameCanvas.strings[218], 225);
                GameCanvas.drawKeypad(0, 297, 80, 0, 5);
                // blinking cursor behind the typed digits
                if ((subStateTicks & 0x03) < 2)
                {
                    final int textLen = countInput.length();
                    if (textLen < 2)
                    {
                        GameCanvas.commonSprites[7].measureString(countInput);
                        int cursorX = 120 - Resources.textWidth / 2;
                        if (countInput.length() == 0)
                        {
                            cursorX -= 7;
                        }
                        else
                        {
                            for (int c = 0; c < countInput.length(); c++)
                            {
                                if (countInput.substring(c, 1).compareTo("1") == 0)
                                {
                                    cursorX += 10;
                                }
                                else
                                {
                                    cursorX += 17;
                                }
                            }
                        }
                        GameCanvas.gfx.setColor(0xffffff);
                        GameCanvas.gfx.drawLine(cursorX, 288, cursorX + 14, 288);
                    }
                }
            }
            else if (GameCanvas.subState == 1)
            {
                GameCanvas.paintPause();
            }
            else if (GameCanvas.subState == 2)
            {
                GameCanvas.paintCountdown(GameCanvas.countdown);
            }
            else if (GameCanvas.subState == 7)
            {
                GameCanvas.paintResult(true);
            }
            else if (GameCanvas.subState == 8)
            {
                GameCanvas.paintResult(false);
            }
            if (GameCanvas.subState > 0)
            {
                GameCanvas.paintGameHud();
            }
        }

        if (action == 3)
        {
            minRoundLevels = null;
            maxRoundLevels = null;
            minItemLevels = null;
            maxItemLevels = null;
            extraTypeLevels = null;
            spareTable = null;
            pauseDurationLevels = null;
            itemSpeedLevels = null;
            Resources.resetCache();
        }
    }

    private static void prepareLevel()
    {
        resetLists();
        // If the picked position belongs to no category, the previous lastPathLength is used instead.
        wantedPathLength = 1 + interpolateBytes((byte)(GameCanvas.level + 1), constellationLevels, linkCountLevels);
        currentConstellation = nextBucketItem(wantedPathLength);
        if (currentConstellation == -1)
        {
            currentConstellation = nextBucketItem(lastPathLength);
        }
        else
        {
            lastPathLength = wantedPathLength;
        }
        byte before = interpolateBytes((byte)(GameCanvas.level + 1), constellationLevels, linksToTraceLevels); // solutions shown before
        // Starts `before` solutions ahead of the start, clamped to the last placement. For
        // example, lastPathLength 6 and before 2 give 3.
        currentPosition = lastPathLength - before - 1;
        if (currentPosition > constellationPaths[currentConstellation].length - 1)
        {
            currentPosition = constellationPaths[currentConstellation].length - 1;
        }
        linkDone = new boolean[constellationPaths[currentConstellation].length];
        starVisible = new boolean[starLayouts[currentConstellation].length];
        starIntroVisible = new boolean[starLayouts[currentConstellation].length];
        // Every placement cell is completed and reserved. Cells before the current position are
        // shown as solved, and the current one is marked as well.
        for (int i = 0; i < constellationPaths[currentConstellation].length; i++)
        {
            starVisible[constellationPaths[currentConstellation][i]] = true;
            starIntroVisible[constellationPaths[currentConstellation][i]] = true;
            if (i >= currentPosition)
            {
                if (i == currentPosition)
                {
                    setStarAnim(constellationPaths[currentConstellation][i], 2);
                }
                linkDone[i] = false;
            }
            else
            {
                linkDone[i] = true;
                setStarAnim(constellationPaths[currentConstellation][i], 2);
            }
        }
        // For example, 8 placements with currentPosition 3 leave 4 to find.
        linksLeft = constellationPaths[currentConstellation].length - currentPosition - 1; // how many solutions left to find
        anchorStar = cursorStar = constellationPaths[currentConstellation][currentPosition];
        int constellation = currentConstellation;
        int extraStars = interpolateBytes((byte)(GameCanvas.level + 1), constellationLevels, extraStarLevels);
        int freeStars = 0;
        for (int i = 0; i < starLayouts[constellation].length; i++)
        {
            if (!starVisible[i])
            {
                freeStars++;
            }
        }
        // The filler count is capped at the number of free cells so the random loop below can
        // finish.
        if (extraStars > freeStars)
        {
            extraStars = freeStars;
        }
        // mark random free cells as used
        while (extraStars > 0)
        {
            // Picks any template cell and retries until it finds one not yet completed.
            int star = (GameCanvas.random.nextInt() & 0x7fffffff) % (starLayouts[constellation].length - 1 + 1);
            if (!starVisible[star])
            {
                starVisible[star] = true;
                extraStars--;
            }
        }
        refreshNeighbors();
        cursorSavedAnim = 2;
        showHint = true;
        showName = false;
        if ((GameCanvas.repeatKeys & 0x00000400) != 0)
        {
            showName = true;
        }
    }

    /**
     * Finds star in the current placement list next to neighborStar, in either order. It returns
     * the index of the earlier cell of the pair, or -1 if the two are not adjacent.
     */
    private static int findLink(int star, int neighborStar)
    {
        int n = constellationPaths[currentConstellation].length;
        for (int i = 0; i < n; i++)
        {
            if (constellationPaths[currentConstellation][i] == star)
            {
                if ((i + 1 < n) && constellationPaths[currentConstellation][i + 1] == neighborStar)
                {
                    return i;
                }
                if ((i > 0) && constellationPaths[currentConstellation][i - 1] == neighborStar)
                {
                    return i - 1;
                }
            }
        }
        return -1;
    }

	// ---- State 22 (constellations), then helpers of state 23 (word memory) ----

    private static byte[] seedBytes;
    private static int stepCount;
    private static int[] levelOrder;
    private static boolean[][] cellMask;
    private static boolean inputLocked;
    private static int optionIndex;
    private static int pageIndex;
    private static int pageCount;
    private static byte[] rowBytes;
    private static byte[] columnBytes;
    private static byte[] offsetBytes;
    private static byte[] indexBytes;
    private static byte[] countBytes;
    private static byte[][] starColumns;
    private static byte[][] starRows;
    private static byte[][] starLayouts;
    private static int constellationCount;
    private static int[][] constellationPaths;
    private static String[] constellationNames;
    private static int currentConstellation;
    private static int linksLeft;
    private static int cursorStar;
    private static int cursorSavedAnim;
    private static int anchorStar;
    private static boolean[] linkDone;
    private static boolean[] starVisible;
    private static boolean[] starIntroVisible;
    private static int cursorFrame;
    private static int pathFrame;
    private static int[] starAnim;
    private static int[] starAnimFrame;
    private static int[][] pathBuckets;
    private static int[] bucketCursor;
    private static int linkCount;
    private static long tickElapsed;
    private static long lastTickTime;
    private static byte[] constellationLevels;
    private static byte[] linkCountLevels;
    private static byte[] linksToTraceLevels;
    private static byte[] extraStarLevels;
    private static int linkFrom;
    private static int linkTo;
    private static int linkIndex;
    private static int linkPercent;
    private static int captionX;
    private static boolean showHint;
    private static int pathMarkerX;
    private static int pathMarkerY;
    private static boolean showName;
    private static int leftStar;
    private static int rightStar;
    private static int upStar;
    private static int downStar;
    private static byte[] wordMinGroup;
    private static byte[] wordMaxGroup;
    private static int selectedOption;
    private static String[][] wordGroups;
    private static int stateDelay;

    private static void loadConstellations() throws IOException {
        DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(separator + "constellations.dat"));
        int numConsts;
        int maxNodes = 0;
        int maxPaths = 0;
        // The file starts with one unsigned byte holding the number of constellations, so at most
        // 255 are read.
        constellationNames = new String[numConsts = dis.readUnsignedByte()];
        // starLayouts shares its row arrays with starColumns and is only used for its lengths, so
        // both always report the star count per constellation.
        starLayouts = starColumns = new byte[numConsts][];
        starRows = new byte[numConsts][];
        constellationPaths = new int[numConsts][];
        for (int i = 0, j, k; i < numConsts; i++) {
            constellationNames[i] = new String();
            byte b;
            // Names are zero-terminated single-byte strings, and each byte is widened straight to
            // a char.
            while ((b = dis.readByte()) != 0) {
                constellationNames[i] += (char)b;
            }
            // maxNodes tracks the largest star count so starAnim and starAnimFrame can be shared
            // by every constellation.
            if (maxNodes < (starColumns[i] = new byte[dis.readUnsignedByte()]).length) {
                maxNodes = starColumns[i].length;
            }
            starRows[i] = new byte[starColumns[i].length];
            // each star is packed as column in the high nibble, row in the low nibble
            for (j = 0; j < starColumns[i].length; j++) {
                k = dis.readUnsignedByte();
                starColumns[i][j] = (byte)(k >> 4);
                starRows[i][j] = (byte)(k & 0xF);
            }
            // maxPaths tracks the longest path so pathBuckets can be indexed directly by path
            // length, from 0 to maxPaths.
            if (maxPaths < (constellationPaths[i] = new int[dis.readUnsignedByte()]).length) {
                maxPaths = constellationPaths[i].length;
            }
            for (j = 0; j < constellationPaths[i].length; j++) {
                constellationPaths[i][j] = dis.readUnsignedByte();
            }
        }
        constellationCount = starLayouts.length;
        dis.close();
        // bucketCursor first counts how many constellations have each path length, then serves as
        // the read position into each bucket.
        pathBuckets = new int[maxPaths + 1][];
        bucketCursor = new int[maxPaths + 1];
        for (int i = 0; i < constellationCount; i++) {
            bucketCursor[constellationPaths[i].length]++;
        }
        // Lengths with no constellation keep a null bucket, which nextBucketItem skips. Length 0
        // is never given a bucket.
        for (int i = 1, j; i <= maxPaths; i++) {
            if (bucketCursor[i] == 0) {
                continue;
            }
            pathBuckets[i] = new int[bucketCursor[i]];
            for (j = 0; j < bucketCursor[i]; j++) {
                pathBuckets[i][j] = -1;
            }
        }
        // shuffle the constellations into buckets keyed by path length
        for (int i = 0, j, k; i < constellationCount; i++) {
            j = constellationPaths[i].length;
            do {
                // Each constellation is placed by picking random slots until a free one (-1) turns
                // up, which gives a random order within the bucket. The masked value is never
                // negative, and the modulus equals the bucket size.
                k = (GameCanvas.random.nextInt() & 0x7fffffff) % bucketCursor[j];
            } while (pathBuckets[j][k] >= 0);
            pathBuckets[j][k] = i;
        }
        // The counts are no longer needed, so every cursor is reset to the first entry of its
        // bucket.
        for (int i = 1; i <= maxPaths; i++) {
            bucketCursor[i] = 0;
        }
        // Star animation arrays are sized for the largest constellation, so indexing any
        // constellation's stars stays in range.
        starAnim = new int[maxNodes];
        starAnimFrame = new int[maxNodes];
    }

    // Returns the next constellation from the first non-empty bucket whose path length is at least the given one.
    private static int nextBucketItem(int minPathLength) {
        int constellation = -1;
        for (int j = minPathLength; j < pathBuckets.length; j++) {
            if (pathBuckets[j] == null) {
                continue;
            }
            constellation = pathBuckets[j][bucketCursor[j]];
            bucketCursor[j] = (bucketCursor[j] + 1) % pathBuckets[j].length;
            break;
        }
        return constellation;
    }

    /**
     * Clears the per-level state while keeping the loaded constellation data.
     */
    private static void resetLists() {
        linkDone = null;
        for (int i = 0; i < starAnim.length; i++) {
            starAnim[i] = 0;
            starAnimFrame[i] = 0;
        }
        starVisible = null;
        starIntroVisible = null;
        linkCount = 0;
        System.gc();
    }

    // Finds the nearest reachable star in the given direction (0 left, 1 right, 2 up, 3 down);
    // if none is found and needVisited is set, picks the farthest star in the opposite direction.
    private static int findBestNeighbor(int direction, boolean needVisited) {
        // When nothing qualifies, the returned index stays -1.
        int bestDistance = 0x7fffffff, bestIndex = -1;
        for (int i = 0, j; i < starLayouts[currentConstellation].length; i++) {
            // Hidden stars and the anchor are never candidates.
            if (!starVisible[i] || (i == anchorStar)) {
                continue;
            }
            switch (direction) {
            case 0:
                // Left and right moves also require a lower or higher star index than the cursor,
                // not only a smaller or larger column.
                if (i > cursorStar-1 || starColumns[currentConstellation][i] >= starColumns[currentConstellation][cursorStar]) {
                    continue;
                }
                break;
            case 1:
                if (i < cursorStar+1 || starColumns[currentConstellation][i] <= starColumns[currentConstellation][cursorStar]) {
                    continue;
                }
                break;
            case 2:
                if (starRows[currentConstellation][i] >= starRows[currentConstellation][cursorStar]) {
                    continue;
                }
                break;
            case 3:
                if (starRows[currentConstellation][i] <= starRows[currentConstellation][cursorStar]) {
                    continue;
                }
                break;
            }
            // A star is only reachable if it is not linked to the anchor, or if that link has not
            // been traced yet.
            if ((j = findLink(i, anchorStar)) < 0 || !linkDone[j]) {
                // Distance weights the smaller and larger axis offsets separately in 16.16 fixed
                // point: minor weight minorAxisWeight/100, major weight majorAxisWeight/10000 (both
                // drawn in the static block). Offsets of 1 and 3 give minor*1 + major*3 after the shift.
                int minDiff = Math.abs(starColumns[currentConstellation][i] - starColumns[currentConstellation][cursorStar]);
                int maxDiff = Math.abs(starRows[currentConstellation][i] - starRows[currentConstellation][cursorStar]);
                if (maxDiff < minDiff) {
                    int temp = minDiff;
                    minDiff = maxDiff;
                    maxDiff = temp;
                }
                int distance = fixedMul((minorAxisWeight << 16) / 100, minDiff<<16) + fixedMul((majorAxisWeight << 16) / 10000, maxDiff<<16);
                if ((distance >>= 16) < bestDistance) {
                    bestDistance = distance;
                    bestIndex = i;
                }
            }
        }
        // The fallback keeps the largest offset, so the move wraps to the far side of the board.
        // For example, pressing left at the leftmost star picks the rightmost eligible star.
        if (bestIndex < 0 && needVisited) {
            bestDistance = Integer.MIN_VALUE;
            switch (direction) {
            case 0:
                direction = 1;
                break;
            case 1:
                direction = 0;
                break;
            case 2:
                direction = 3;
                break;
            case 3:
                direction = 2;
                break;
            default:
                direction = -1;
                break;
            }
            int offset = 0;
            for (int i = 0, j; i < starLayouts[currentConstellation].length; i++) {
                if (!starVisible[i] || (i == anchorStar)) {
                    continue;
                }
                switch (direction) {
                case 0:
                    if (i <= cursorStar-1 && starColumns[currentConstellation][i] < starColumns[currentConstellation][cursorStar] && ((j = findLink(i, anchorStar)) < 0 || !linkDone[j])) {
                        offset = Math.abs(starColumns[currentConstellation][cursorStar] - starColumns[currentConstellation][i]);
                        break;
                    }
                    continue;
                case 1:
                    if (starColumns[currentConstellation][i] > starColumns[currentConstellation][cursorStar] && i >= cursorStar+1 && ((j = findLink(i, anchorStar)) < 0 || !linkDone[j])) {
                        offset = Math.abs(starColumns[currentConstellation][cursorStar] - starColumns[currentConstellation][i]);
                        break;
                    }
                    continue;
                case 2:
                    if (starRows[currentConstellation][i] < starRows[currentConstellation][cursorStar] && ((j = findLink(i, anchorStar)) < 0 || !linkDone[j])) {
                        offset = Math.abs(starRows[currentConstellation][cursorStar] - starRows[currentConstellation][i]);
                        break;
                    }
                    continue;
                case 3:
                    if (starRows[currentConstellation][i] > starRows[currentConstellation][cursorStar] && ((j = findLink(i, anchorStar)) < 0 || !linkDone[j])) {
                        offset = Math.abs(starRows[currentConstellation][cursorStar] - starRows[currentConstellation][i]);
                        break;
                    }
                    continue;
                default:
                    // Any direction outside 0 to 3 leaves offset unchanged, so no new pick comes from
                    // this branch.
                    break;
                }
                if (offset > bestDistance) {
                    bestDistance = offset;
                    bestIndex = i;
                }
            }
        }
        return bestIndex;
    }

    /**
     * These are the stars that get the 4/6/2/8 key hints in drawStarMap. With no wrap-around they
     * may be -1.
     */
    private static void refreshNeighbors() {
        leftStar = findBestNeighbor(0, false);
        rightStar = findBestNeighbor(1, false);
        upStar = findBestNeighbor(2, false);
        downStar = findBestNeighbor(3, false);
    }

    /**
     * The old cursor star gets back the animation it had before the cursor reached it. The new
     * star shows animation 1 if idle and 4 otherwise.
     */
    private static boolean tryMove(int dir) {
        int bestIndex = findBestNeighbor(dir, true);
        if (bestIndex >= 0) {
            setStarAnim(cursorStar, cursorSavedAnim);
            cursorStar = bestIndex;
            cursorSavedAnim = starAnim[cursorStar];
            if (starAnim[cursorStar] == 0) {
                setStarAnim(cursorStar, 1);
            }
            else {
                setStarAnim(cursorStar, 4);
            }
            refreshNeighbors();
            return true;
        }
        return false;
    }

    // Draws the animated dotted line between two stars, up to the given percentage of its length.
    private static void drawPath(int from, int to, boolean highlighted, int percent) {
        byte fromColumn = starColumns[currentConstellation][from];
        byte fromRow = starRows[currentConstellation][from];
        byte toColumn = starColumns[currentConstellation][to];
        byte toRow = starRows[currentConstellation][to];
        // The dots advance one phase every 6 ticks, and the phase cycles through 0 to 10 percent
        // along the line.
        if (subStateTicks % 6L == 0L) {
            pathFrame++;
        }
        Graphics destGraphics = GameCanvas.gfx;
        int phase = pathFrame % 11;
        // Board cells are 16 pixels, starting at (24, 40), and each star sits in the centre of its
        // cell, 8 pixels in.
        int iEndY = 40 + (toRow << 4) + 8;
        int iEndX = 24 + (toColumn << 4) + 8;
        int iStartY = 40 + (fromRow << 4) + 8;
        int iStartX = 24 + (fromColumn << 4) + 8;
        int dx, dy, scale;
        dx = iEndX - iStartX;
        dy = iEndY - iStartY;
        pathMarkerX = iStartX;
        pathMarkerY = iStartY;
        scale = 1;
        // scale the vector down so its squared length fits the fixed-point range
        for ( ; dx * dx + dy * dy > 32767; scale++) {
            dx /= 2;
            dy /= 2;
        }
        if (dx != 0 || dy != 0) {
            int length = fixedSqrt((dx * dx + dy * dy) << 16);
            // The step is the percentage spacing that gives about one dot per 10 pixels. A line of
            // 50 units with no halving gives 100/5 = 20, so dots fall at 0, 20, 40 and so on.
            int stepPercent = 100 / (scale * (truncateFixed(fixedDiv(length, 10 << 16)) >> 16));
            // The loop stops one step short of percent. pathMarkerX and pathMarkerY end at the last dot
            // drawn, and the moving marker is drawn there.
            for (int dotPercent = 0; dotPercent < percent - stepPercent; dotPercent += stepPercent) {
                pathMarkerX = iStartX + (truncateFixed(fixedDivInts((dotPercent + phase) * (iEndX - iStartX), 100)) >> 16);
                pathMarkerY = iStartY + (truncateFixed(fixedDivInts((dotPercent + phase) * (iEndY - iStartY), 100)) >> 16);
                GameCanvas.levelSprites[0].paintFrame(destGraphics, highlighted ? 1 : 0, pathMarkerX, pathMarkerY, 0, 0, 0);
            }
        }
    }

    /**
     * Changing a star's animation always restarts it from frame 0.
     */
    private static void setStarAnim(int star, int anim) {
        starAnim[star] = anim;
        starAnimFrame[star] = 0;
    }

    private static int starX(int star) {
        return 24 + (16 * starColumns[currentConstellation][star]) + 8;
    }

    private static int starY(int star) {
        return 40 + (16 * starRows[currentConstellation][star]) + 8;
    }

    private static void drawStarMap() {
        int sX, sY;
        // Path segment i joins path entries i-1 and i. linkDone is indexed by the segment's start,
        // i-1.
        for (int i = 1; i < constellationPaths[currentConstellation].length; i++) {
            // The intro and result states draw every segment. Play and single-link tracing draw
            // only finished segments, and full-path playback draws up to linkIndex.
            if (GameCanvas.subState != 4 && GameCanvas.subState != 7 && GameCanvas.subState != 8) {
                if (GameCanvas.subState == 9) {
                    if (!linkDone[i-1]) {
                        continue;
                    }
                }
                else if (GameCanvas.subState == 5) {
                    if (!linkDone[i-1]) {
                        continue;
                    }
                }
                else if (GameCanvas.subState == 6) {
                    if (i > linkIndex) {
                        continue;
                    }
                }
                else {
                    continue;
                }
            }
            drawPath(constellationPaths[currentConstellation][i-1], constellationPaths[currentConstellation][i], false, 100);
        }
        if (GameCanvas.subState == 9) {
            drawPath(anchorStar, cursorStar, true, 100);
        }
        if (GameCanvas.subState == 6) {
            if (linkIndex < constellationPaths[currentConstellation].length-1) {
                drawPath(constellationPaths[currentConstellation][linkIndex], constellationPaths[currentConstellation][linkIndex+1], false, linkPercent);
            }
        }
        else if (GameCanvas.subState == 5) {
            drawPath(anchorStar, cursorStar, false, linkPercent);
        }
        boolean update = false;
        // Star animations step at most once every 80 ms, however often frames are drawn.
        if ((tickElapsed = System.currentTimeMillis() - lastTickTime) > 80) {
            lastTickTime = System.currentTimeMillis();
            update = true;
        }
        int anim;
        int frame;
        GameCanvas.commonSprites[0].setPalette(6);
        for (int i = 0; i < starLayouts[currentConstellation].length; i++) {
            if (!starVisible[i]) {
                continue;
            }
            if (GameCanvas.subState == 4 && !starIntroVisible[i]) {
                continue;
            }
            sX = starX(i);
            sY = starY(i);
            if (GameCanvas.subState == 9 || GameCanvas.subState == 7 || GameCanvas.subState == 5 || GameCanvas.subState == 6) {
                anim = starAnim[i];
                frame = starAnimFrame[i];
                // When an animation runs past its last frame it restarts. During play, finished
                // bursts (3) settle into the idle animation (2).
                if (frame == GameCanvas.commonSprites[14].getFrameCount(anim)) {
                    if (anim == 3 && GameCanvas.subState == 9) {
                        setStarAnim(i, 2);
                        anim = starAnim[i];
                    }
                    frame = (starAnimFrame[i] = 0);
                }
                if (update) {
                    starAnimFrame[i]++;
                }
            }
            else {
                anim = 2;
                frame = 0;
            }
            GameCanvas.commonSprites[14].paintAnimationFrame(GameCanvas.gfx, anim, frame, sX, sY, 0, 0, 0);
            // Animation 3 adds five sparkles at random offsets from -30 to +30 pixels around the
            // star.
            if (anim == 3) {
                for (int j = 0; j < 5; j++) {
                    int randX = sX + ((GameCanvas.random.nextInt() & 0x7fffffff) % 61 - 30);
                    int randY = sY + ((GameCanvas.random.nextInt() & 0x7fffffff) % 61 - 30);
                    GameCanvas.commonSprites[14].paintAnimationFrame(GameCanvas.gfx, 5, j % GameCanvas.commonSprites[14].getFrameCount(5), randX, randY, 0, 0, 0);
                }
            }
            if (GameCanvas.subState == 9) {
                String keyHint = "";
                if (i == leftStar) {
                    keyHint = "4";
                }
                else if (i == rightStar) {
                    keyHint = "6";
                }
                else if (i == upStar) {
                    keyHint = "2";
                }
                else if (i == downStar) {
                    keyHint = "8";
                }
                // This compares references. It works only because keyHint either stays the empty
                // literal or is set to another literal.
                if (keyHint != "") {
                    GameCanvas.commonSprites[0].drawString(GameCanvas.gfx, keyHint, sX - 5, sY - 1, 20);
                }
            }
        }
        if (GameCanvas.subState == 9) {
            GameCanvas.levelSprites[1].paintAnimationFrame(GameCanvas.gfx, 0, cursorFrame % GameCanvas.levelSprites[1].getFrameCount(0), starX(cursorStar), starY(cursorStar), 0, 0, 0);
        }
        if (GameCanvas.subState == 5 || GameCanvas.subState == 6 && linkIndex < constellationPaths[currentConstellation].length-1) {
            GameCanvas.levelSprites[1].paintAnimationFrame(GameCanvas.gfx, 1, 0, pathMarkerX, pathMarkerY, 0, 0, 0);
        }
        if (GameCanvas.subState == 4 && subStateTicks <= 45) {
            // The banner slides from x=240 towards 0 over the 45 intro ticks. At tick 45 this
            // gives 240 - 240*45*33/1500 = 3.
            int slide = (int)(240L - 240L * subStateTicks * 33L / 1500L);
            GameCanvas.setupGradient(GameCanvas.bandTopColors[2], GameCanvas.bandBottomColors[2], 0, slide, 32, 39, 1);
            GameCanvas.fillGradient();
            GameCanvas.commonSprites[0].setPalette(6);
            if (subStateTicks == 0) {
                GameCanvas.commonSprites[0].measureString(GameCanvas.strings[235]);
                captionX = 120;
            }
            if (captionX < 120) {
                captionX += 15;
            }
            else {
                captionX = 120;
            }
            drawMessage(GameCanvas.strings[233], 275);
            return;
        }
        if (GameCanvas.subState == 9 || GameCanvas.subState == 5 || GameCanvas.subState == 6) {
            if (GameCanvas.subState == 9 && subStateTicks == 0) {
                if (showHint) {
                    GameCanvas.commonSprites[0].measureString(GameCanvas.strings[236]);
                    captionX = 120;
                    showHint = false;
                }
                else {
                    captionX = 120;
                }
            }
            if (captionX < 120) {
                captionX += 15;
            }
            else {
                captionX = 120;
            }
            drawMessage(GameCanvas.strings[236], 275);
            if (showName) {
                GameCanvas.commonSprites[0].drawString(GameCanvas.gfx, constellationNames[currentConstellation], captionX, 274, 1);
            }
            if (GameCanvas.subState == 9 || GameCanvas.subState == 5) {
                GameCanvas.drawKeyGrid(starLayouts[currentConstellation].length, keys, keyValues, 120, 320, 120, 3, 3);
            }
        }
    }


    public static void runFrame(int action) {
        if (action == 0) {
            // Nine screen variables: 0 is reset here, 1 is negated each result frame, 2 holds the
            // level-derived value, and 3 is the pause timer.
            GameCanvas.inputDigits = new int[9];
            GameCanvas.startGame();
            GameCanvas.inputDigits[0] = 0;
            try {
                // Four 99-byte blocks are read, one after another, starting after 6*361 bytes of
                // levels.dat.
                constellationLevels = ResourceReader.readBytes(separator + "levels.dat", 6*361, 99);
                linkCountLevels = ResourceReader.readBytes(separator + "levels.dat", 6*361+99, 99);
                linksToTraceLevels = ResourceReader.readBytes(separator + "levels.dat", 6*361+99*2, 99);
                extraStarLevels = ResourceReader.readBytes(separator + "levels.dat", 6*361+99*3, 99);
            }
            catch (Exception e) {
                throw new RuntimeException("levels.dat not found");
            }
            try {
                loadConstellations();
            }
            catch (Exception e) {
                throw new RuntimeException("constellations.dat not found");
            }
            GameCanvas.showTip(2, 0);
            GameCanvas.inputDigits[3] = 3999;
        }
        if (action == 1) {
            // A state change resets subStateTicks to -1, so the first tick of the new state counts as
            // 0.
            if (GameCanvas.subState != GameCanvas.nextSubState) {
                GameCanvas.subState = GameCanvas.nextSubState;
                subStateTicks = -1;
            }

            subStateTicks++;
            if (subStateTicks % 3 == 0) {
                cursorFrame++;
            }
            if (GameCanvas.subState != 1) {
                if (GameCanvas.updateTimer(GameCanvas.subState == 9)) {
                    GameCanvas.nextSubState = 1;
                    GameCanvas.subState = 1;
                    GameCanvas.inputDigits[3] = 0;
                    GameCanvas.setSoftKeys(-5, -5);
                    GameCanvas.stopSound();
                }
                GameCanvas.updateReaction();
            }
            switch (GameCanvas.subState) {
            case 0:
                if (GameCanvas.updateTips()) {
                    GameCanvas.nextSubState = 2;
                }
                break;
            case 1:
                // The pause screen stays up for at least 1500 ms unless a key is pressed or held.
                GameCanvas.inputDigits[3] += GameCanvas.frameDelta;

                if (GameCanvas.inputDigits[3] < 1500 && ((GameCanvas.keys | GameCanvas.repeatKeys) == 0)) {
                    break;
                }
                GameCanvas.finishLevel();
                break;
            case 2:
                if (GameCanvas.updateCountdown()) {
                    GameCanvas.nextSubState = 3;
                }
                break;
            case 3:
                // Integer arithmetic, so for example level 12 gives 12*9/100 = 1.
                GameCanvas.inputDigits[2] = GameCanvas.level * 9 / 100;
                prepareLevel();

                GameCanvas.nextSubState = 4;
                break;
            case 4:
                if (subStateTicks > 45) {
                    GameCanvas.reactionTime = 0;
                    GameCanvas.nextSubState = 9;
                }
                break;
            case 5:
                // A link is traced in two 50% steps, one per tick, before it counts as done.
                if (linkPercent == 100) {
                    anchorStar = cursorStar;
                    cursorSavedAnim = 2;
                    setStarAnim(cursorStar, 3);
                    linkDone[linkFrom] = true;
                    // Once the last link is done, every star on the path bursts, each from a
                    // random frame so they do not flash in step.
                    if (--linksLeft == 0) {
                        GameCanvas.nextSubState = 7;
                        GameCanvas.registerAnswer(true);
                        for (int i = 0; i < constellationPaths[currentConstellation].length; i++) {
                            starAnim[constellationPaths[currentConstellation][i]] = 3;
                            starAnimFrame[constellationPaths[currentConstellation][i]] = (GameCanvas.random.nextInt() & 0x7fffffff) % GameCanvas.commonSprites[14].getFrameCount(3);
                        }
                        break;
                    }
                    refreshNeighbors();
                    GameCanvas.nextSubState = 9;
                }
                else {
                    linkPercent += 50;
                }
                break;
            case 6:
                if (linkPercent == 100) {
                    // Playback moves through the segments one at a time, from linkFrom up to
                    // linkTo. Each segment starts at 50%.
                    if (linkIndex < linkTo) {
                        linkIndex++;
                        linkPercent = 50;
                        break;
                    }
                    GameCanvas.nextSubState = 8;
                    GameCanvas.registerAnswer(false);
                }
                else {
                    linkPercent += 50;
                }
                break;
            case 7:
            case 8:
                GameCanvas.inputDigits[1] = -GameCanvas.inputDigits[1];

                if (GameCanvas.updateShake()) {
                    GameCanvas.nextSubState = 3;
                    GameCanvas.inputDigits[1] = 0;
                }
                break;
            case 9:
                // Each direction accepts two key masks, and only one action is taken per frame, in
                // the order right, left, up, down, select.
                if ((GameCanvas.keys & (0x10000|0x40)) != 0) {
                    tryMove(1);
                }
                else if ((GameCanvas.keys & (0x8000|0x10)) != 0) {
                    tryMove(0);
                }
                else if ((GameCanvas.keys & (0x4000|0x4)) != 0) {
                    tryMove(2);
                }
                else if ((GameCanvas.keys & (0x20000|0x100)) != 0) {
                    tryMove(3);
                }
                else if ((GameCanvas.keys & CONFIRM_KEYS) != 0 && cursorStar != anchorStar) {
                    // If the cursor and anchor are joined by a path segment, only that link is
                    // traced. Otherwise the whole path is replayed and the level counts as failed.
                    int link = findLink(cursorStar, anchorStar);
                    if (link >= 0) {
                        linkFrom = link;
                        linkIndex = linkTo = linkFrom;
                        linkPercent = 50;
                        GameCanvas.nextSubState = 5;
                    }
                    else {
                        linkIndex = linkFrom = 0;
                        linkTo = constellationPaths[currentConstellation].length-1;
                        linkPercent = 50;
                        GameCanvas.nextSubState = 6;
                    }
                }
                break;
            }
        }

        if (action == 2) {
            GameCanvas.paintHeader(GameCanvas.gfx, GameCanvas.strings[7]);
            GameCanvas.paintTimer();
            // Because of operator precedence, the clause for state 3 only needs state 3. The
            // checks against 7 and 8 can never change the result.
            if (GameCanvas.subState == 2 || GameCanvas.subState == 1 || GameCanvas.subState == 0 || GameCanvas.subState == 3 && GameCanvas.subState != 7 && GameCanvas.subState != 8) {
                if (GameCanvas.subState == 1) {
                    GameCanvas.paintPause();
                }
                else if (GameCanvas.subState == 0) {
                    GameCanvas.paintTips();
                }
                else if (GameCanvas.subState == 2) {
                    GameCanvas.paintCountdown(GameCanvas.countdown);
                }
            }
            else {
                drawStarMap();
            }
            if (GameCanvas.subState == 7) {
                GameCanvas.paintResult(true);
            }
            else if (GameCanvas.subState == 8) {
                GameCanvas.paintResult(false);
            }
            if (GameCanvas.subState > 0) {
                GameCanvas.paintGameHud();
            }
        }
        if (action == 3) {
            // Releases all loaded level and constellation data so it can be collected before the
            // screen is released.
            resetLists();
            starLayouts = null;
            starRows = null;
            starColumns = null;
            constellationNames = null;
            constellationPaths = null;
            bucketCursor = null;
            pathBuckets = null;
            constellationLevels = null;
            linkCountLevels = null;
            linksToTraceLevels = null;
            extraStarLevels = null;
            System.gc();
            Resources.resetCache();
        }
    }

    private static void enterState(int newState) {
        GameCanvas.nextSubState = newState;
        selectedOption = -1;
        stateDelay = 0;
    }

    /**
     * Parses the leading integer part of a text entry, for example "12.5" gives 12. Any failure,
     * including null text or a non-number, gives 0.
     */
    private static int readWordCount() {
        String text = null;
        int value = 0;
        try {
            text = GameCanvas.strings[526];
            int dot;
            if ((dot = text.indexOf(".")) != -1) {
                text = text.substring(0, dot);
            }
            value = Integer.parseInt(text);
        } catch (Exception e) { }
        return value;
    }

    private static String upperWord(int labelIndex) {
        return GameCanvas.strings[496 + labelIndex].toUpperCase();
    }

    /**
     * The group range comes from the level table for level+1. The upper bound is clamped to the
     * last group.
     */
    private static String pickRandomWord() {
        String word = null;
        byte minGroup = interpolateBytes((byte)(GameCanvas.level + 1), wordLevels, wordMinGroup),
        maxGroup = interpolateBytes((byte)(GameCanvas.level + 1), wordLevels, wordMaxGroup);
        int lastGroup = Math.min(wordGroups.length - 1, maxGroup);
        // Keeps drawing until it hits a non-null, non-empty word, so it never returns if the range
        // holds no such word.
        do {
            int group = GameCanvas.randomRange(minGroup, lastGroup);
            if (wordGroups[group] != null) {
                int index = GameCanvas.randomRange(0, wordGroups[group].length - 1);
                word = wordGroups[group][index];
            }
        } while (word == null || word.length() == 0);
        return word;
    }

    /**
     * Uses equals, so a null text throws, while null entries in list never match.
     */
    private static boolean containsString(String text, String[] list) {
        for (int i = 0; i < list.length; i++) {
            if (text.equals(list[i])) {
                return true;
            }
        }
        return false;
    }

    static void handleState22(int message) {
        runFrame(message);
    }

	// ---- State 23 (word memory) and state 27 (which digit row) ----

	private static final int STATE_GAME_INIT = 3;
	private static final int STATE_GAME_INIT_LEVEL = 4;
	private static final int STATE_GAME_BEFORE_CORRECT_ASSOCIATION = 7;
	private static final int STATE_GAME_BEFORE_WRONG_ASSOCIATION = 8;
	private static final int STATE_LEVEL_RUNNING = 9;

	// flags
	private static final int CONFIRM_KEYS = 0x040020;

	private static void drawWordRound() {
		
		if (!answerPhase) {
			if (stateDelay <= timeLimit) {
				// The bar shrinks from 240 wide to 0 as stateDelay reaches timeLimit; at half the
				// limit it is 120 wide.
				GameCanvas.setupGradient(GameCanvas.bandTopColors[2], GameCanvas.bandBottomColors[2], 0, 240 - 240 * stateDelay / timeLimit, 25, 30, 1);
				GameCanvas.fillGradient();
			}
			
			GameCanvas.commonSprites[0].setPalette(6);
			String caption = GameCanvas.strings[493];
			drawMessage(caption, 60);
			
			// possible words
			for (int i = 0; i < shownWords.length; i++) {
				int x = wordXs[i];
				int y = rowYs[i];
				GameCanvas.commonSprites[3].measureString(shownWords[i]);
				int w = Resources.textWidth;
				
				// Clamps the word centre so its whole width stays between x 30 and 210; for a
				// 40-wide word the centre is kept within 50..190.
				x = Math.min(Math.max(30 + w / 2, x), 210 - w / 2);
				
				GameCanvas.commonSprites[3].setPalette(4);
				GameCanvas.commonSprites[3].drawString(GameCanvas.gfx, shownWords[i], x, y, 3);
			}
			
		} else {
			
			String caption;
			if (answerIsShownWord) {
				caption = GameCanvas.strings[494];
			} else {
				caption = GameCanvas.strings[495];
			}
			GameCanvas.commonSprites[0].setPalette(6);
			drawMessage(caption, 60);
			
			// answers
			int y = 100;
			for (int i = 0; i < choiceWords.length; i++) {
				if (GameCanvas.subState == STATE_GAME_BEFORE_WRONG_ASSOCIATION && i == correctIndex) {
					GameCanvas.commonSprites[3].setPalette(1);
				} else {
					GameCanvas.commonSprites[3].setPalette(4);
				}
				
				GameCanvas.drawWideButton(120, y + 35 - 20, (GameCanvas.choice == i) ? 2 : 5, (GameCanvas.choice == i));
				GameCanvas.commonSprites[0].setPalette(6);
				GameCanvas.commonSprites[3].drawString(GameCanvas.gfx, choiceWords[i], 120, y + 35, 3);
				GameCanvas.setTouchArea(i, 10, y + 35 - 20, 220, 41, 8);
				y += 71;
			}
		}
		
		// transition between two phases of the level
		if (transitionTimer < 0) {
			// A negative timer halves toward zero each frame (-240, -120, ... 0), and the answer
			// list only accepts presses once it reaches zero.
			transitionTimer /= 2;
		} else if (transitionTimer > 0) {
			// A positive timer marks the end of the word phase: the round switches to answers and
			// starts the return countdown at -240.
			transitionTimer <<= 1;
			answerPhase = true;
			transitionTimer = -240;
			GameCanvas.reactionTime = 0;
		}
	}
	
	public static void stepWordRound(int cycl) {
		
		if (cycl == 0) {
			GameCanvas.touchSubState = 9;
			GameCanvas.inputDigits = new int[3];
			GameCanvas.startGame();
			try {
				String path = separator + "levels.dat";
				wordLevels = ResourceReader.readBytes(path, 8689, 100);
				wordShownCounts = ResourceReader.readBytes(path, 8789, 100);
				wordChoiceCounts = ResourceReader.readBytes(path, 8889, 100);
				wordModeFlags = ResourceReader.readBytes(path, 8989, 100);
				wordShowTimes = ResourceReader.readBytes(path, 9089, 100);
				wordMinGroup = ResourceReader.readBytes(path, 9189, 100);
				wordMaxGroup = ResourceReader.readBytes(path, 9289, 100);
			} catch (Exception e) { throw new RuntimeException("levels.dat not found"); }
			
			GameCanvas.inputDigits[0] = 0;
			GameCanvas.showTip(2, 0);
			// The pause timer starts past 1500, so the first pause check does not hold the screen.
			GameCanvas.inputDigits[2] = 3999;
		}
		
		if (cycl == 1) {
			
			GameCanvas.subState = GameCanvas.nextSubState;
			selectedOption++;
			
			if (GameCanvas.subState != 1) {
				// Entering pause resets the pause timer and clears input so the press that paused
				// does not also resume.
				if (GameCanvas.updateTimer(true)) {
					GameCanvas.nextSubState = 1;
					GameCanvas.subState = 1;
					GameCanvas.inputDigits[2] = 0;
					GameCanvas.setSoftKeys(-5, -5);
					GameCanvas.stopSound();
				}
				
				// this global procedure is called on every level
				GameCanvas.updateReaction();
			}
			
			switch (GameCanvas.subState) {
			
			case 0:
				if (GameCanvas.updateTips()) {
					enterState(2);
				}
				break;
				
			case 1:
				GameCanvas.inputDigits[2] += GameCanvas.frameDelta;
				// Pause stays up until 1500 ms pass or any key changes.
				if (GameCanvas.inputDigits[2] < 1500 && (GameCanvas.keys | GameCanvas.repeatKeys) == 0) {
					break;
				}
				GameCanvas.finishLevel();
				break;
				
			case 2:
				if (GameCanvas.updateCountdown()) {
					enterState(STATE_GAME_INIT);
				}
				break;
			 
			case STATE_GAME_INIT:
				// Integer scaling: level 50 gives 4, and levels below 12 give 0.
				GameCanvas.inputDigits[1] = GameCanvas.level * 9 / 100;
				GameCanvas.reactionTime = 0;
				
				if (wordGroups == null) {
					
					int wordsNum = readWordCount();
					int maxLen = 1;
					for (int i = 0; i < wordsNum; i++) {
						String word = upperWord(i);
						int len = word.length();
						if (len > maxLen) {
							maxLen = len;
						}
					}
					maxLen++;

					// words grouped by length
					Vector[] buckets = new Vector[maxLen];
					for (int i = 0; i < maxLen; i++) {
						buckets[i] = new Vector();
					}
					for (int i = 0; i < wordsNum; i++) {
						String word = upperWord(i);
						int len = word.length();
						// Buckets are indexed by word length, so a word of length L lands in slot
						// L; maxLen was bumped by one so the longest word still fits.
						buckets[len].addElement(word);
					}
					
					wordGroups = new String[maxLen][];
					for (int i = 0; i < maxLen; i++) {
						int bucketSize = buckets[i].size();
						// Lengths with no words keep a null bucket, so any lookup by length must
						// skip null slots.
						if (bucketSize == 0) continue;
						wordGroups[i] = new String[bucketSize];
						buckets[i].copyInto(wordGroups[i]);
					}
				}
				
				GameCanvas.randomRange(3, 6);
				// Row counts are looked up by level + 1 in wordLevels and read from the parallel
				// table; the random call before it also advances the shared generator.
				byte leftWordsNum = interpolateBytes((byte) (GameCanvas.level + 1), wordLevels, wordShownCounts);
				int helpItemsNum = interpolateBytes((byte) (GameCanvas.level + 1), wordLevels, wordChoiceCounts);
				answerIsShownWord = interpolateBytes((byte) (GameCanvas.level + 1), wordLevels, wordModeFlags) != 0;
				// Table values are in tenths of the time unit, so a stored 30 gives a limit of
				// 3000.
				timeLimit = interpolateBytes((byte) (GameCanvas.level + 1), wordLevels, wordShowTimes) * 100;
				answerPhase = false;
				
				shownWords = new String[leftWordsNum];
				choiceWords = new String[helpItemsNum];

				for (int j = 0; j < shownWords.length; j++) {
					String word;
					// Redraws until the word is new, so this loops forever if the word list has
					// fewer distinct words than leftWordsNum.
					do {
						word = pickRandomWord();
					} while (containsString(word, shownWords));
					shownWords[j] = word;
				}
				
				if (answerIsShownWord) {
					for (int j = 0; j < choiceWords.length; j++) {
						String word;
						do {
							word = pickRandomWord();
						} while (containsString(word, shownWords) || containsString(word, choiceWords));
						 
						choiceWords[j] = word;
					}
					
					int shownIndex = GameCanvas.randomRange(0, shownWords.length - 1);
					correctIndex = GameCanvas.randomRange(0, choiceWords.length - 1);
					// In this mode the correct choice is the one word that was also shown.
					choiceWords[correctIndex] = shownWords[shownIndex];

				} else {
					choiceWords = new String[shownWords.length];
					for (int j = 0; j < shownWords.length; j++) {
						choiceWords[j] = shownWords[j];
					}
					
					// shuffle
					for (int j = 0; j < choiceWords.length << 2; j++) {
						int k1 = GameCanvas.randomRange(0, choiceWords.length - 1);
						int k2 = GameCanvas.randomRange(0, choiceWords.length - 1);
						if (k1 != k2) {
							String t = choiceWords[k1];
							choiceWords[k1] = choiceWords[k2];
							choiceWords[k2] = t;
						}
					}

					// Never more choices than shown words, since the choices are cut from the
					// shuffled shown list.
					helpItemsNum = Math.min(shownWords.length, helpItemsNum);
					String shuffled[] = choiceWords;
					choiceWords = new String[helpItemsNum];
					for (int j = 0; j < helpItemsNum; j++) {
						choiceWords[j] = shuffled[j];
					}
					
					// the answer is a word that was not shown
					String word;
					do {
						word = pickRandomWord();
					} while (containsString(word, shownWords)); 

					correctIndex = GameCanvas.randomRange(0, choiceWords.length - 1);
					choiceWords[correctIndex] = word;
				}
				
				wordXs = new int[leftWordsNum];
				rowYs = new int[leftWordsNum];
				// Row spacing is at most 30, shrinking so every row fits in 302 pixels below y
				// 100; 12 words give a spacing of 25.
				int spacing = Math.min(30, 302 / shownWords.length);

				// Words alternate between the left half (30..119) and the right half (121..210),
				// starting on a random side.
				int side = GameCanvas.randomRange(0, 1);
				for (int i = 0; i < leftWordsNum; i++) {
					if (side == 0) {
						wordXs[i] = GameCanvas.randomRange(30, 119);
						side = 1;
					} else {
						wordXs[i] = GameCanvas.randomRange(121, 210);
						side = 0;
					}
					rowYs[i] = 100 + (spacing * i);
				}

				transitionTimer = 0;
				// Starts the cursor on the middle choice; with 5 choices that is index 2.
				GameCanvas.choice = helpItemsNum / 2;
				
				enterState(STATE_GAME_INIT_LEVEL);
				break;
				
			case STATE_GAME_INIT_LEVEL:
				enterState(STATE_LEVEL_RUNNING);
				break;

			case STATE_GAME_BEFORE_CORRECT_ASSOCIATION:
			case STATE_GAME_BEFORE_WRONG_ASSOCIATION:
				if (GameCanvas.updateShake()) {
					enterState(STATE_GAME_INIT);
				}
				break;

			case STATE_LEVEL_RUNNING:
				
				GameCanvas.updateChoice(1, choiceWords.length);
				
				// A press counts only in the answer phase after the transition countdown has
				// finished.
				if ((GameCanvas.keys & CONFIRM_KEYS) != 0 && transitionTimer == 0 && answerPhase) {
					
					if (GameCanvas.choice == correctIndex) {
						GameCanvas.registerAnswer(true);
						enterState(STATE_GAME_BEFORE_CORRECT_ASSOCIATION);
					} else {
						GameCanvas.registerAnswer(false);
						enterState(STATE_GAME_BEFORE_WRONG_ASSOCIATION);
					}

				}
				stateDelay += GameCanvas.frameDelta;
				// When time runs out, the word phase ends on the next draw by setting a positive
				// transition timer.
				if (stateDelay > timeLimit && transitionTimer == 0 && !answerPhase) {
					transitionTimer = 1;
				}

				break;

			default:
				break;
			}
		}

		if (cycl == 2) {
			
			GameCanvas.paintHeader(GameCanvas.gfx, GameCanvas.strings[8]);

			GameCanvas.paintTimer();
			
			// All running and result states draw the board; states 0, 1 and 2 draw intro, pause or
			// help in its place.
			if (GameCanvas.subState != 2 && GameCanvas.subState != 1 && GameCanvas.subState != 0
					|| GameCanvas.subState == STATE_GAME_BEFORE_CORRECT_ASSOCIATION
					|| GameCanvas.subState == STATE_GAME_BEFORE_WRONG_ASSOCIATION) {
				drawWordRound();
			} else if (GameCanvas.subState == 1) {
				GameCanvas.paintPause();
			} else if (GameCanvas.subState == 0) {
				GameCanvas.paintTips();
			} else {
				GameCanvas.paintCountdown(GameCanvas.countdown);
			}

			if (GameCanvas.subState == STATE_GAME_BEFORE_CORRECT_ASSOCIATION) {
				GameCanvas.paintResult(true);
			} else if (GameCanvas.subState == STATE_GAME_BEFORE_WRONG_ASSOCIATION) {
				GameCanvas.paintResult(false);
			}

			if (GameCanvas.subState > 0) {
				GameCanvas.paintGameHud();
			}
		}

		if (cycl == 3) {
			
			// Drops every table and generated round so the next cycle 0 reloads them from
			// levels.dat.
			wordLevels = null;
			wordShownCounts = null;
			wordChoiceCounts = null;
			wordModeFlags = null;
			wordShowTimes = null;
			wordMinGroup = null;
			wordMaxGroup = null;
			wordGroups = null;
			shownWords = null;
			wordXs = null;
			rowYs = null;
			choiceWords = null;
			Resources.resetCache();
		}
	}

	static void handleState23(int message) {
		stepWordRound(message);
	}
	
	private static void setDigitRowState(int state) {
		GameCanvas.nextSubState = state;
		stateFrame = -1;
	}
	
	private static void generatePuzzle() {
		GameCanvas.reactionTime = 0;
		holdFrames = 0;
		highlightIndex = 0;
		digitBlinkTimer = 0;
		
		byte numOnRow = interpolateBytes((byte) (GameCanvas.level + 1), digitRowLevels, digitRowLengths);
		byte diffs = interpolateBytes((byte) (GameCanvas.level + 1), digitRowLevels, digitRowChanges);

		correctRow = GameCanvas.randomRange(0, 2);
		// Three rows share one length; the wrong rows start as copies of the correct row and then
		// get changes.
		puzzleRows = new int[3][numOnRow];
		for (int i = 0; i < 3; ++i)
			puzzleRows[i] = new int[numOnRow];

		shuffledRow = new int[numOnRow];

		//first set correct
		for (int idx = 0; idx < numOnRow; ++idx)
			puzzleRows[correctRow][idx] = GameCanvas.randomRange(0, 9);

		//populate wrong instances of this array
		boolean duplicateRow;
		final int[][] digitCounts = new int[3][10];
		do {
			duplicateRow = false;
			rowLoop:
			for (int idx = 0; idx < 3; ++idx) {
				if (idx != correctRow) {
					//copy from correct
					for (int f = 0; f < numOnRow; ++f)
						puzzleRows[idx][f] = puzzleRows[correctRow][f];

					//pick up differences
					for (int j = 0; j < diffs; ++j) {
						// Each change position gets a new digit that differs from the correct row;
						// the same position may be picked twice, so a row can have fewer than
						// diffs changes.
						int col = GameCanvas.randomRange(0, numOnRow - 1);
						while (puzzleRows[idx][col] == puzzleRows[correctRow][col])
							puzzleRows[idx][col] = GameCanvas.randomRange(0, 9);
					}
				}

				final int[] row = puzzleRows[idx];
				final int[] count = digitCounts[idx];

				//number of occurrences
				for (int v = 0; v < count.length; ++v)
					count[v] = 0;
				// Digits are 0..9, so ten counters hold how often each digit occurs in the row.
				for (int col = 0; col < row.length; ++col)
					++count[row[col]];
			
				//rows must not have the same digit counts
				for (int m = 0; m < idx; ++m) {
					int[] current = digitCounts[idx];
					int[] prev = digitCounts[m];
					boolean match = true;
					for (int x = 0; x < current.length; ++x) {
						if (current[x] != prev[x]) {
							match = false;
							break;
						}
					}
					
					// Leaving early regenerates the wrong rows; the correct row stays the same.
					if (match) {
						duplicateRow = true;
						break rowLoop;
					}
				}
			}
		} while (duplicateRow);

		for (int j = 0; j < numOnRow; ++j)
			shuffledRow[j] = puzzleRows[correctRow][j];
		
		// shuffle correct row
		for (int j = 0; j < numOnRow; ++j) {
			int a = GameCanvas.randomRange(0, numOnRow - 1);
			int b = GameCanvas.randomRange(0, numOnRow - 1);
			int temp = shuffledRow[a];
			shuffledRow[a] = shuffledRow[b];
			shuffledRow[b] = temp;
		}
		
		shakeAmount = 240;
		GameCanvas.choice = 1;
	}
	
	private static void drawPuzzle() {
		for (int i = 0; i < puzzleRows.length; i++) {
			
			int rowY = 211 + (i * 62);
			int strip = 2;
			int textColor = 4;
			if ((GameCanvas.choice == i) && (GameCanvas.subState != STATE_GAME_BEFORE_WRONG_ASSOCIATION)) {
				// The selected strip flashes, alternating every 10 ticks.
				strip = ((GameCanvas.blinkCounter % 20) < 10) ? 1 : 0;
			}
			// After a wrong answer the correct row is marked with its own strip and colour.
			if (GameCanvas.subState == STATE_GAME_BEFORE_WRONG_ASSOCIATION && i == correctRow) {
				textColor = 1;
				strip = 3; // reveal the correct row
			}
			
			GameCanvas.levelSprites[0].paintFrame(GameCanvas.gfx, strip, 120, rowY, 0, 0, 0);
			GameCanvas.setTouchArea(i, 12, rowY - 18, 216, 37, 8);

			GameCanvas.commonSprites[5].setPalette(textColor);
			// Digits are spaced evenly over 200 pixels centred on x 120; 4 digits give a spacing
			// of 50, starting at x 45.
			int spacing = 200 / puzzleRows[i].length;
			int xOffset = 120 - ((puzzleRows[i].length - 1) * spacing / 2);
			for (int j = 0; j < puzzleRows[i].length; j++) {
				int digit = puzzleRows[i][j];

				GameCanvas.commonSprites[5].drawString(GameCanvas.gfx, "" + digit, xOffset + (j * spacing), rowY, 3);
			}
		}
		// The digit is hidden on the last frames of each 6-frame cycle, so consecutive equal
		// digits still show as separate blinks.
		if (digitBlinkTimer > 1) {
			GameCanvas.commonSprites[4].setPalette(1);
			int digit = shuffledRow[highlightIndex]; 
			GameCanvas.commonSprites[4].drawString(GameCanvas.gfx, "" + digit, 120, 75, 3);
		}
		
		drawMessage(GameCanvas.strings[539], 140);
	}

	public static void stepPuzzleRound(int cycl) {
		
		if (cycl == 0) {
			GameCanvas.touchSubState = 9;
			GameCanvas.inputDigits = new int[3];
			GameCanvas.startGame();
			try {
				digitRowLevels = ResourceReader.readBytes(separator + "levels.dat", 9389, 100);
				digitRowLengths = ResourceReader.readBytes(separator + "levels.dat", 9489, 100);
				digitRowChanges = ResourceReader.readBytes(separator + "levels.dat", 9589, 100);
			} catch (Exception e) { throw new RuntimeException("levels.dat not found"); }
			
			GameCanvas.inputDigits[0] = 0;
			GameCanvas.showTip(2, 0);
			GameCanvas.inputDigits[2] = 3999;
		}
		
		if (cycl == 1) {
			
			GameCanvas.subState = GameCanvas.nextSubState;
			stateFrame++;
			
			if (GameCanvas.subState != 1) {
				if (GameCanvas.updateTimer(true)) {
					GameCanvas.nextSubState = 1;
					GameCanvas.subState = 1;
					GameCanvas.inputDigits[2] = 0;
					GameCanvas.setSoftKeys(-5, -5);
					GameCanvas.stopSound();
				}
				
				// this global procedure is called on every level
				GameCanvas.updateReaction();
			}
			
			switch (GameCanvas.subState) {
			
			case 0:
				if (GameCanvas.updateTips()) {
					setDigitRowState(2);
				}
				break;

			case 1:
				GameCanvas.inputDigits[2] += GameCanvas.frameDelta;
				if (GameCanvas.inputDigits[2] < 1500 && (GameCanvas.keys | GameCanvas.repeatKeys) == 0) {
					break;
				}
				GameCanvas.finishLevel();
				break;

			case 2:
				if (GameCanvas.updateCountdown()) {
					setDigitRowState(STATE_GAME_INIT);
				}
				break;

			case STATE_GAME_INIT:
				GameCanvas.inputDigits[1] = GameCanvas.level * 9 / 100;
				generatePuzzle();
				setDigitRowState(STATE_GAME_INIT_LEVEL);
				break;
				
			case STATE_GAME_INIT_LEVEL:
				setDigitRowState(STATE_LEVEL_RUNNING);
				break;

			case STATE_GAME_BEFORE_CORRECT_ASSOCIATION:
			case STATE_GAME_BEFORE_WRONG_ASSOCIATION:
				if (GameCanvas.updateShake()) {
					setDigitRowState(STATE_GAME_INIT);
				}
				break;

			case STATE_LEVEL_RUNNING: {
				int prevChoice = GameCanvas.choice; // previously highlighted index
				GameCanvas.updateChoice(1, puzzleRows.length);
				holdFrames++;
				if (GameCanvas.choice != prevChoice) {
					holdFrames = 0;
				}

				if ((GameCanvas.keys & CONFIRM_KEYS) != 0) {
					if (GameCanvas.choice == correctRow) {
						GameCanvas.registerAnswer(true);
						setDigitRowState(STATE_GAME_BEFORE_CORRECT_ASSOCIATION);
					} else {
						GameCanvas.registerAnswer(false);
						setDigitRowState(STATE_GAME_BEFORE_WRONG_ASSOCIATION);
					}
				}
				
				// cycle through the digits of the correct row
				if (digitBlinkTimer <= 0) {
					int[] row = puzzleRows[correctRow];
					highlightIndex++;
					if (highlightIndex >= row.length) {
						highlightIndex = 0;
					}
					digitBlinkTimer = 6;
				}
				digitBlinkTimer--;
				if (shakeAmount > 0) {
					// The shake halves each frame, so 240 dies out after about eight frames.
					shakeAmount /= 2;
				}
				break;
			}

			default:
				break;
			}
		}
		
		if (cycl == 2) {
			
			GameCanvas.paintHeader(GameCanvas.gfx, GameCanvas.strings[12]);
			GameCanvas.paintTimer();
			
			if (GameCanvas.subState != 2 && GameCanvas.subState != 1 && GameCanvas.subState != 0
					|| GameCanvas.subState == STATE_GAME_BEFORE_CORRECT_ASSOCIATION
					|| GameCanvas.subState == STATE_GAME_BEFORE_WRONG_ASSOCIATION) {
				drawPuzzle();
			} else if (GameCanvas.subState == 1) {
				GameCanvas.paintPause();
			} else if (GameCanvas.subState == 0) {
				GameCanvas.paintTips();
			} else {
				GameCanvas.paintCountdown(GameCanvas.countdown);
			}
			if (GameCanvas.subState == STATE_GAME_BEFORE_CORRECT_ASSOCIATION) {
				GameCanvas.paintResult(true);
			} else if (GameCanvas.subState == STATE_GAME_BEFORE_WRONG_ASSOCIATION) {
				GameCanvas.paintResult(false);
			}
			
			if (GameCanvas.subState > 0) {
				GameCanvas.paintGameHud();
			}
		}
		
		if (cycl == 3) {
			
			digitRowLevels = null;
			digitRowLengths = null;
			digitRowChanges = null;
			puzzleRows = null;
			shuffledRow = null;
			
			Resources.resetCache();
		}
	}

	static void handleState27(int message) {
		stepPuzzleRound(message);
	}
	
	private static void setNumberState(int state) {
		GameCanvas.nextSubState = state;
		frameCounter = -1;
	}
	
	private static String joinParts() {
		String joined = "";
		for (int i = 0; i < maxLength; i++) {
			// Compares by reference, so only the same "-" instance is skipped.
			if (typedSymbols[i] == "-") continue;
			joined += typedSymbols[i];
		}
		return joined;
	}
	
	private static int raiseToPower(int base, int exp) {
		// Any exponent below 1 gives 1; there is no overflow check.
		if (exp < 1) return 1;
		
		return base * raiseToPower(base, exp - 1);
	}
	
	private static byte[] wordShownCounts;
	private static byte[] wordChoiceCounts;
	private static byte[] wordModeFlags;
	private static byte[] wordShowTimes;
	
	//cross-cycle stored
	private static String shownWords[];
	private static int[] wordXs;
	private static int[] rowYs;
	private static String choiceWords[];
	private static int correctIndex;
	private static boolean answerIsShownWord;
	private static int timeLimit;
	private static int transitionTimer;
	
	private static byte[] digitRowLevels;
	private static byte[] digitRowLengths;
	private static byte[] digitRowChanges;
	private static int[][] puzzleRows;
	private static int correctRow;
	private static int shuffledRow[];
	
	private static int stateFrame;
	
	private static int holdFrames;
	
	private static int shakeAmount;
	private static int digitBlinkTimer;
	private static int highlightIndex;
	
	private static int maxLength;
	private static String[] typedSymbols;

	// ---- State 28 (number memory) and polygon helpers for state 29 (rotating polygons) ----
    private static long frameTime;

    private static int polygonFrame;

    private static int cooldown;

    private static String answer;

    private static int numberShowTime;
    private static int typedCount;

    private static int polygonSides;
    private static int lineWidth;
    private static int[][] targetOutline;
    private static int[][] pulseOutline;
    private static int baseY;

    private static byte[] numberLevels;
    private static byte[] symbolChances;
    private static int[] numberShowTimes;

    /**
     * Drives the screen in four stages: 0 loads tables and resets shared values, 1 advances the
     * puzzle logic once per frame, 2 draws the current state, and 3 releases everything loaded in
     * stage 0.
     */
    public static void stepNumberMemory(int stage) {
        switch (stage) {
            case 0:
                GameCanvas.inputDigits = new int[3];
                GameCanvas.startGame();
                try {
                    typedSymbols = new String[8];
                    // The four tables are read from consecutive regions of the same file, 12
                    // entries each; the int table occupies 48 bytes, which is why the symbolChances table
                    // starts at 8327. If any read throws, the exception is swallowed and the
                    // tables stay null, so the later interpolateBytes and interpolateInts calls depend on all
                    // four having loaded.
                    numberLevels = ResourceReader.readBytes(separator + "levels.dat", 8255, 12);
                    rangeTable = ResourceReader.readBytes(separator + "levels.dat", 8267, 12);
                    numberShowTimes = ResourceReader.readIntTable(separator + "levels.dat", 8279, 12);
                    symbolChances = ResourceReader.readBytes(separator + "levels.dat", 8327, 12);
                } catch (Exception e) { }
                GameCanvas.inputDigits[0] = 0;
                GameCanvas.showTip(2, 0);
                // Starting the timer value high lets the intro's 1500 threshold in stage 1 trip
                // immediately, once the state reaches 1 and the timer is not reset first.
                GameCanvas.inputDigits[2] = 3999;
                break;
            case 1:
                // The state is taken from nextState at the start of each tick, so setNumberState
                // and setPolygonState calls only take effect on the following frame.
                GameCanvas.subState = GameCanvas.nextSubState;
                frameCounter++;
                if (GameCanvas.subState != 1) {
                    if (GameCanvas.updateTimer(true)) {
                        // Entering state 1 zeroes the timer that the 1500 check below accumulates
                        // with frameDelta, so the intro lasts until 1500 units pass or any key is
                        // held or pressed.
                        GameCanvas.subState = GameCanvas.nextSubState = 1;
                        GameCanvas.inputDigits[2] = 0;
                        GameCanvas.setSoftKeys(-5, -5);
                        GameCanvas.stopSound();
                    }
                    GameCanvas.updateReaction();
                }
                switch (GameCanvas.subState) {
                    case 1:
                        GameCanvas.inputDigits[2] += GameCanvas.frameDelta;
                        if (GameCanvas.inputDigits[2] >= 1500 || (GameCanvas.keys | GameCanvas.repeatKeys) != 0) {
                            GameCanvas.finishLevel();
                        }
                        break;
                    case 7:
                    case 6: // fall through
                        if (GameCanvas.updateShake())
                            setNumberState(3);
                        break;
                    case 0:
                        if (GameCanvas.updateTips())
                            setNumberState(2);
                        break;
                    case 2:
                        if (GameCanvas.updateCountdown())
                            setNumberState(3);
                        break;
                    case 8:
                        if ((GameCanvas.keys | GameCanvas.repeatKeys) != 0) {
                            String keySymbol = "";
                            // Only the first matching bit wins, so holding several keys enters a
                            // single symbol; 0x800 is tested before 0x400, which makes "*" take
                            // precedence over "#".
                            if ((GameCanvas.keys & 0x001) != 0) {
                                keySymbol = "0";
                            } else if ((GameCanvas.keys & 0x002) != 0) {
                                keySymbol = "1";
                            } else if ((GameCanvas.keys & 0x004) != 0) {
                                keySymbol = "2";
                            } else if ((GameCanvas.keys & 0x008) != 0) {
                                keySymbol = "3";
                            } else if ((GameCanvas.keys & 0x010) != 0) {
                                keySymbol = "4";
                            } else if ((GameCanvas.keys & 0x020) != 0) {
                                keySymbol = "5";
                            } else if ((GameCanvas.keys & 0x040) != 0) {
                                keySymbol = "6";
                            } else if ((GameCanvas.keys & 0x080) != 0) {
                                keySymbol = "7";
                            } else if ((GameCanvas.keys & 0x100) != 0) {
                                keySymbol = "8";
                            } else if ((GameCanvas.keys & 0x200) != 0) {
                                keySymbol = "9";
                            } else if ((GameCanvas.keys & 0x800) != 0) {
                                keySymbol = "*";
                            } else if ((GameCanvas.keys & 0x400) != 0) {
                                keySymbol = "#";
                            }

                            // The cooldown is reloaded to 6 on every keyed frame and counts down
                            // only on frames with no key.
                            if (keySymbol.equals("") && cooldown > 0)
                                cooldown--;
                            else if (!keySymbol.equals(""))
                                cooldown = 6;

                            // Input past maxLength is dropped, so typedSymbols never holds more
                            // than maxLength typed entries.
                            if (!keySymbol.equals("") && typedCount < maxLength)
                                typedSymbols[typedCount++] = keySymbol;
                            String typed = joinParts();
                            // A new correct prefix only plays a sound and waits for more input. A
                            // full-length exact match succeeds. Any wrong prefix, or a full-length
                            // mismatch, falls through to the failure state 7. A partial input
                            // never fails unless its prefix differs.
                            if (typedCount <= 0 || typedCount >= answer.length()) {
                                if (typedCount != answer.length()) return;
                                if (answer.equals(typed)) {
                                    GameCanvas.playSound(11);
                                    GameCanvas.registerAnswer(true);
                                    setNumberState(6);
                                    return;
                                }
                            } else if (answer.substring(0, typedCount).equals(typed)) {
                                if (!keySymbol.equals("")) GameCanvas.playSound(11);
                                return;
                            }
                            GameCanvas.registerAnswer(false);
                            setNumberState(7);
                        }
                        break;
                    case 3:
                        // With level 50 this gives 9 * 50 / 100 = 4, using integer division.
                        GameCanvas.inputDigits[1] = 9 * GameCanvas.level / 100;
                        int slot = 0;
                        // Every slot is reset to "-" so that joinParts shows placeholders for
                        // entries not yet typed.
                        while (slot < 8) {
                            typedSymbols[slot] = "-";
                            slot++;
                        }
                        maxLength = interpolateBytes((byte) (GameCanvas.level + 1), numberLevels, rangeTable);
                        // This picks a number with exactly maxLength digits, so it never has a
                        // leading zero. For maxLength 3, the modulus is 999 - 100 + 1 = 900 and
                        // the offset is 100, giving 100 to 999. Masking with 0x7fffffff keeps the
                        // random value non-negative before the modulus.
                        answer = "" + ((GameCanvas.random.nextInt() & 0x7fffffff) % (raiseToPower(10, maxLength) - 1 - raiseToPower(10, maxLength - 1) + 1) + raiseToPower(10, maxLength - 1));
                        byte symbolChance = interpolateBytes((byte) (GameCanvas.level + 1), numberLevels, symbolChances);
                        // The roll is 0 to 99, and the symbolChances value acts as the
                        // percent chance of replacing one digit. A value of 100 or more makes the
                        // replacement certain.
                        int roll = (GameCanvas.random.nextInt() & 0x7fffffff) % 100;
                        if (roll < symbolChance) {
                            // The chosen index covers every position, including 0, so the first
                            // digit can become "*" or "#". The answer's length stays maxLength,
                            // because one character is swapped for one.
                            int symbolIndex = (GameCanvas.random.nextInt() & 0x7fffffff) % (answer.length() - 1 + 1);
                            String symbol = (GameCanvas.random.nextInt() & 0x7fffffff) % 101 <= 50 ? "*" : "#";
                            answer = answer.substring(0, symbolIndex) + symbol + answer.substring(symbolIndex + 1, answer.length());
                        }
                        // All three lookups use level + 1 as the key into numberLevels paired
                        // with another table. The selected limit is later compared as numberShowTime /
                        // 30 frames in state 5.
                        numberShowTime = interpolateInts((byte) (GameCanvas.level + 1), numberLevels, numberShowTimes);
                        typedCount = 0;
                        cooldown = 0;
                        setNumberState(4);
                        break;
                }
                break;
            case 2:
                GameCanvas.paintHeader(GameCanvas.gfx, GameCanvas.strings[13]);
                GameCanvas.paintTimer();
                // The boxed puzzle view is drawn for every state except 0, 1 and 2. The extra
                // checks for 6 and 7 do not change that result.
                if (GameCanvas.subState != 2 && GameCanvas.subState != 1 && GameCanvas.subState != 0
                        || GameCanvas.subState == 6 || GameCanvas.subState == 7) {
                    String status = "";
                    int fillColor = 0x282828;
                    int borderColor = 0xa49b9b;
                    int boxHeight = 37;
                    int boxPosY = 198;
                    int boxWidth = 230;
                    int boxPosX = 5;
                    int borderThickness = 2;
                    GameCanvas.gfx.setColor(borderColor);
                    GameCanvas.gfx.fillRect(boxPosX, boxPosY, boxWidth, boxHeight);
                    GameCanvas.gfx.setColor(fillColor);
                    GameCanvas.gfx.fillRect(boxPosX + borderThickness, boxPosY + borderThickness, boxWidth - 2 * borderThickness, boxHeight - 2 * borderThickness);
                    if (GameCanvas.subState == 5) {
                        GameCanvas.commonSprites[5].setPalette(4);
                        // The answer is only shown during state 5, which is the memorise phase
                        // before input is taken.
                        GameCanvas.commonSprites[5].drawString(GameCanvas.gfx, answer, 122, 205, 1);
                    }
                    switch (GameCanvas.subState) {
                        case 8: // fall through
                        case 7: // fall through
                        case 6: // fall through
                            GameCanvas.commonSprites[5].setPalette(1);
                            String drawn = joinParts();
                            GameCanvas.commonSprites[5].setPalette(4);
                            GameCanvas.commonSprites[5].drawString(GameCanvas.gfx, drawn, 213, 205, 24);
                            // The bit test on frameCounter gives a blinking underline: it is drawn
                            // on two frames out of every four.
                            if ((frameCounter & 0x3) < 2) {
                                GameCanvas.gfx.setColor(0xffffff);
                                GameCanvas.gfx.drawLine(211, 222, 223, 222);
                            }
                            status = GameCanvas.strings[559];
                            break;
                        case 5:
                            status = GameCanvas.strings[558];
                            // State 5 ends after numberShowTime / 30 frames; for example, a limit of
                            // 3000 gives 100 frames. frameCounter counts up from its value at the
                            // state change, and that reset happens outside what is shown here.
                            if (frameCounter > numberShowTime / 30) {
                                GameCanvas.reactionTime = 0;
                                setNumberState(8);
                            }
                            break;
                        case 4:
                            status = GameCanvas.strings[558];
                            if (frameCounter <= 33) {
                                // The bar width shrinks from 240 toward 0 over 33 frames. At
                                // frameCounter 10 it is 240 - 240 * 300 / 1000 = 168, and at
                                // frameCounter 33 it is 240 - 237 = 3.
                                GameCanvas.setupGradient(GameCanvas.bandTopColors[4], GameCanvas.bandBottomColors[4], 0, 240 - 240 * frameCounter * 30 / 1000, 25, 30, 1);
                                GameCanvas.fillGradient();
                            } else
                                setNumberState(5);
                            break;
                    }
                    drawMessage(status, 402);
                } else if (GameCanvas.subState == 1) {
                    GameCanvas.paintPause();
                } else if (GameCanvas.subState == 0) {
                    GameCanvas.paintTips();
                } else {
                    GameCanvas.paintCountdown(GameCanvas.countdown);
                }
                if (GameCanvas.subState == 6)
                    GameCanvas.paintResult(true);
                else if (GameCanvas.subState == 7)
                    GameCanvas.paintResult(false);
                // State 0 draws only the start prompt without flushing the frame.
                if (GameCanvas.subState > 0)
                    GameCanvas.paintGameHud();
                break;
            case 3:
                // These fields are cleared so that a later stage 0 reloads them fresh. Calling
                // stage 1 or 2 after this and before stage 0 would dereference null.
                typedSymbols = null;
                numberLevels = null;
                rangeTable = null;
                numberShowTimes = null;
                symbolChances = null;
                answer = null;
                Resources.resetCache();
                break;
        }
    }

    static void handleState28(int message) {
        stepNumberMemory(message);
    }

    private static void drawTargetOutline(int centerX, int centerY, int thickness) {
        int point;
        for (point = 0; point < targetOutline.length - 1; point++) {
            // Vertices are stored in 16.16 fixed point, and the shift by 16 takes the integer
            // pixel part.
            drawThickLine((targetOutline[point][0] >> 16) + centerX, (targetOutline[point][1] >> 16) + centerY, (targetOutline[point + 1][0] >> 16) + centerX, (targetOutline[point + 1][1] >> 16) + centerY, thickness);
        }
        // This closing segment joins the last vertex back to the first, so the outline forms a
        // closed polygon. The loop leaves point at length - 1 for this step.
        drawThickLine((targetOutline[point][0] >> 16) + centerX, (targetOutline[point][1] >> 16) + centerY, (targetOutline[0][0] >> 16) + centerX, (targetOutline[0][1] >> 16) + centerY, thickness);
    }

    private static void drawPulseOutline(int x, int y, int thickness) {
        int point;
        for (point = 0; point < pulseOutline.length - 1; point++) {
            drawThickLine(
                    (pulseOutline[point][0] >> 16) + x,
                    (pulseOutline[point][1] >> 16) + y,
                    (pulseOutline[point + 1][0] >> 16) + x,
                    (pulseOutline[point + 1][1] >> 16) + y,
                    thickness
            );
        }
        drawThickLine(
                (pulseOutline[point][0] >> 16) + x,
                (pulseOutline[point][1] >> 16) + y,
                (pulseOutline[0][0] >> 16) + x,
                (pulseOutline[0][1] >> 16) + y,
                thickness
        );
    }

    private static void transformTargetOutline(int angle, int radius) {
        setOutlineRotation(angle, radius);
        for (int i = 0; i < targetOutline.length; i++)
            rotatePoint(targetOutline[i]);
    }

    private static void transformPulseOutline(int angle, int radius) {
        setOutlineRotation(angle, radius);
        for (int i = 0; i < pulseOutline.length; i++)
            rotatePoint(pulseOutline[i]);
    }

    private static void buildTargetOutline(int sides, int radius, int offset) {
        // The full turn is divided evenly among the sides. With sides of zero this throws
        // ArithmeticException.
        int deltaAngle = 411774 / sides;
        targetOutline = new int[sides][2];
        targetOutline[0][0] = 0 << 16;
        // The first vertex sits straight up from the centre at the given radius, since screen y
        // grows downward.
        targetOutline[0][1] = (0 - radius) << 16;
        for (int i = 1; i < targetOutline.length; i++) {
            // Each new vertex is the previous, truncated vertex rotated by one step. The previous
            // vertex is saved and restored because rotatePoint overwrites it in place.
            setOutlineRotation(deltaAngle, fixedOne);
            targetOutline[i - 1][0] = truncateFixed(targetOutline[i - 1][0]);
            targetOutline[i - 1][1] = truncateFixed(targetOutline[i - 1][1]);
            int tempX = targetOutline[i - 1][0];
            int tempY = targetOutline[i - 1][1];
            rotatePoint(targetOutline[i - 1]);
            targetOutline[i][0] = targetOutline[i - 1][0];
            targetOutline[i][1] = targetOutline[i - 1][1];
            targetOutline[i - 1][0] = tempX;
            targetOutline[i - 1][1] = tempY;
        }
        targetOutline[targetOutline.length - 1][0] = truncateFixed(targetOutline[targetOutline.length - 1][0]);
        targetOutline[targetOutline.length - 1][1] = truncateFixed(targetOutline[targetOutline.length - 1][1]);
        // Only pentagons get this nudge on vertices 3 and 4, so they need at least five vertices,
        // which sides == 5 guarantees.
        if (sides == 5) {
            targetOutline[3][0] -= fixedOne;
            targetOutline[3][1] += fixedOne;
            targetOutline[4][0] += fixedOne;
            targetOutline[4][1] -= fixedOne;
        }
        if (offset != 0) {
            // The final rotation by offset is applied to every vertex after construction, so it
            // turns the whole shape rather than its starting point.
            setOutlineRotation(radiansToDegrees(offset << 16), fixedOne);
            for (int i = 0; i < targetOutline.length; i++)
                rotatePoint(targetOutline[i]);
        }
    }

    private static void buildPulseOutline(int sides, int radius, int offset) {
        int deltaAngle = 411774 / sides;
        pulseOutline = new int[sides][2];
        pulseOutline[0][0] = 0 << 16;
        pulseOutline[0][1] = (0 - radius) << 16;
        for (int i = 1; i < pulseOutline.length; i++) {
            setOutlineRotation(deltaAngle, fixedOne);
            pulseOutline[i - 1][0] = truncateFixed(pulseOutline[i - 1][0]);
            pulseOutline[i - 1][1] = truncateFixed(pulseOutline[i - 1][1]);
            int tempX = pulseOutline[i - 1][0];
            int tempY = pulseOutline[i - 1][1];
            rotatePoint(pulseOutline[i - 1]);
            pulseOutline[i][0] = pulseOutline[i - 1][0];
            pulseOutline[i][1] = pulseOutline[i - 1][1];
            pulseOutline[i - 1][0] = tempX;
            pulseOutline[i - 1][1] = tempY;
        }
        pulseOutline[pulseOutline.length - 1][0] = truncateFixed(pulseOutline[pulseOutline.length - 1][0]);
        pulseOutline[pulseOutline.length - 1][1] = truncateFixed(pulseOutline[pulseOutline.length - 1][1]);
        if (sides == 5) {
            pulseOutline[3][0] -= fixedOne;
            pulseOutline[3][1] += fixedOne;
            pulseOutline[4][0] += fixedOne;
            pulseOutline[4][1] -= fixedOne;
        }
        if (offset != 0) {
            setOutlineRotation(radiansToDegrees(offset << 16), fixedOne);
            for (int i = 0; i < pulseOutline.length; i++)
                rotatePoint(pulseOutline[i]);
        }
    }

    /**
     * Exact quarter-turn angles skip fixedCos and fixedSin. For these, fixedOne is
     * the fixed-point unit, so the matrix entries are exact. radius scales the matrix, which means
     * rotating also scales the point.
     */
    private static void setOutlineRotation(int rotation, int radius) {
        int cos = 0, sin = 0;
        if (rotation == 0) {
            cos = fixedOne;
            sin = 0;
        } else if (rotation == 102943) {
            cos = 0;
            sin = fixedOne;
        } else if (rotation == 205887) {
            cos = -fixedOne;
            sin = 0;
        } else if (rotation == 308829) {
            cos = 0;
            sin = -fixedOne;
        } else {
            cos = fixedCos(rotation);
            sin = fixedSin(rotation);
        }
        int adjustedCos = fixedMul(radius, cos);
        int adjustedSin = fixedMul(radius, sin);
        outlineMatrix[0][0] = adjustedCos;
        outlineMatrix[1][0] = adjustedSin;
        outlineMatrix[0][1] = -adjustedSin;
        outlineMatrix[1][1] = adjustedCos;
    }

    /**
     * The point is rotated in place. Both original coordinates are read before either is written,
     * so the second line still uses the old x.
     */
    private static void rotatePoint(int[] point) {
        int x = point[0], y = point[1];
        point[0] = fixedMul(outlineMatrix[0][0], x) + fixedMul(outlineMatrix[1][0], y);
        point[1] = fixedMul(outlineMatrix[0][1], x) + fixedMul(outlineMatrix[1][1], y);
    }

    private static void drawThickLine(int x1, int y1, int x2, int y2, int thickness) {
        // A thickness of 1 uses the plain line primitive. Thicker lines are built from two
        // triangles with round end caps.
        if (thickness == 1) {
            GameCanvas.gfx.drawLine(x1, y1, x2, y2);
            return;
        }
        // The endpoints are swapped so that x1 <= x2. The direction is kept only up to sign, and
        // the perpendicular offset works either way.
        if (x1 > x2) {
            int temp = x1;
            x1 = x2;
            x2 = temp;
            temp = y1;
            y1 = y2;
            y2 = temp;
        }
        int width = x2 - x1;
        int height = y2 - y1;
        // The vector is halved until its squared length fits below 32767, so the shift by 16 into
        // fixed point cannot overflow an int. Halving keeps the direction, which is all the offset
        // needs.
        for (; width * width + height * height > 32767; width /= 2, height /= 2)
            ;
        int length = fixedSqrt(((width * width) + (height * height)) << 16);
        int halfThickness = fixedDivInts(thickness, 2);
        int halfDirX = truncateFixed(fixedDiv(fixedMul(halfThickness, width << 16), length));
        int halfDirY = truncateFixed(fixedDiv(fixedMul(halfThickness, height << 16), length));
        // offset perpendicular to the line direction
        int offsetX = halfDirY >> 16;
        // Swapping the components and negating one gives the perpendicular to the line, of length
        // half the thickness.
        int offsetY = -(halfDirX >> 16);
        int[] xPoints = new int[4];
        int[] yPoints = new int[4];
        xPoints[0] = x1 + offsetX;
        xPoints[1] = x1 - offsetX;
        xPoints[2] = x2 + offsetX;
        xPoints[3] = x2 - offsetX;

        yPoints[0] = y1 + offsetY;
        yPoints[1] = y1 - offsetY;
        yPoints[2] = y2 + offsetY;
        yPoints[3] = y2 - offsetY;
        int i = 0;
        // A bubble sort by y orders the four corners top to bottom, and the x values move with
        // their y values.
        while (i < xPoints.length - 1 && i < yPoints.length - 1) {
            int j = 0;
            while (j < (xPoints.length - 1) - i) {
                if (yPoints[j + 1] < yPoints[j]) {
                    int tempY = yPoints[j];
                    int tempX = xPoints[j];
                    yPoints[j] = yPoints[j + 1];
                    yPoints[j + 1] = tempY;
                    xPoints[j] = xPoints[j + 1];
                    xPoints[j + 1] = tempX;
                }
                j++;
            }
            i++;
        }
        GameCanvas.gfx.fillTriangle(xPoints[0], yPoints[0], xPoints[1], yPoints[1], xPoints[2], yPoints[2]);
        // The choice of second triangle depends on whether the corners cross after sorting. This
        // keeps the two triangles covering the quadrilateral without leaving a gap.
        if ((xPoints[1] <= xPoints[0] && xPoints[3] <= xPoints[2]) || (xPoints[0] <= xPoints[1] && xPoints[2] <= xPoints[3]))
            GameCanvas.gfx.fillTriangle(xPoints[1], yPoints[1], xPoints[2], yPoints[2], xPoints[3], yPoints[3]);
        else
            GameCanvas.gfx.fillTriangle(xPoints[0], yPoints[0], xPoints[2], yPoints[2], xPoints[3], yPoints[3]);
        // The filled circles at both ends round the caps and hide seams where consecutive segments
        // meet.
        GameCanvas.gfx.fillArc(x1 - thickness / 2, y1 - thickness / 2, thickness, thickness, 0, 360);
        GameCanvas.gfx.fillArc(x2 - thickness / 2, y2 - thickness / 2, thickness, thickness, 0, 360);
    }

    private static void setPolygonState(int state) {
        GameCanvas.nextSubState = state;
        // polygonFrame restarts with the sub-state: the next update's ++ makes it 0.
        polygonFrame = -1;
    }

    private static void checkHit() {
        GameCanvas.drawInfoPanel(0, baseY);
        // The check runs only on a frame where one of the bits in CONFIRM_KEYS is pressed. Otherwise the
        // panel is drawn and nothing changes.
        if ((GameCanvas.keys & CONFIRM_KEYS) == 0)
            return;

        // The angle is (polygonSides - 2) / polygonSides of the quarter-turn value, which the width below
        // divides by through its sine. polygonSides must be non-zero.
        int theta = fixedDiv(fixedMul((polygonSides - 2) << 16, 102943), (polygonSides) << 16);
        int width = fixedDiv(ballSize << 16, fixedSin(theta));
        int widthPx = width >> 16;
        int centerX = originX + ballSize / 2;
        int leftX = originX - widthPx / 2;

        // A hit requires the pointer's full line width to lie between leftX and the ball's centre.
        boolean hit = pointerX - lineWidth / 2 >= leftX && pointerX + lineWidth / 2 <= centerX;

        if (hit) {
            GameCanvas.registerAnswer(true);
            setPolygonState(7);
        } else {
            GameCanvas.registerAnswer(false);
            setPolygonState(8);
        }
        // The check resolves once per activation, whether the result is a hit or a miss.
        active = false;
    }

	// ---- State 29 (rotating polygons): fixed-point maths and the item list ----

    private static byte[] byteData;
    private static String textValue;
    private static long timeValue;
    private static int stateValue;
    private static int stateCount;
    private static int stateLimit;
    private static int[] valueTable;
    private static boolean[][] flagGrid;
    private static boolean enabled;
    private static String label;
    private static byte[] primaryBytes;
    private static byte[] secondaryBytes;
    private static byte[] tertiaryBytes;
    private static byte[] auxiliaryBytes;
    private static byte[] spareBytes;

    // data loaded from levels.dat
    private static byte[] pulseSteps;
    private static byte[] minSizes;
    private static byte[] maxSizes;
    private static byte[] initialSizes;
    private static byte[] sizeSteps;
    private static byte[] angleIncrements;
    private static byte[] baseSpeeds;
    private static byte[] targetBlinkLevels;
    private static byte[] pulseBlinkLevels;
    private static byte[] segmentRanges;

    // ball state
    private static int velocityX;
    private static int velocityY;

    // pulse / animation parameters
    private static int sizeStep;
    private static int maxBallSize;
    private static int minBallSize;
    private static int angle;
    private static int angleIncrement;
    private static int drawX;
    private static int drawY;
    private static int segmentCountCopy;
    private static int pulseStep;
    private static int pulseMax;
    private static int pulseMin;

    // flags
    private static boolean pulseUp;
    private static boolean sizeUp;
    private static boolean angleReversed;
    private static int outlineOffsetDegrees;
    private static int targetOutlineBlinks;
    private static int pulseOutlineBlinks;

    // item list
    private static Resources currentFont;
    private static int currentColor;
    private static Resources normalFont;
    private static int normalColor;
    private static Resources selectedFont;
    private static int selectedColor;
    private static int layoutMode;
    private static int itemWidth;
    private static int itemHeight;
    private static int itemSpacing;
    private static int itemRowX;
    private static int marginLeft;
    private static int marginTop;
    private static int marginRight;
    private static int marginBottom;
    private static int scrollOffset;
    private static int selectedItemIndex;
    private static int alignMode;

    // State 29: the rotating polygons.
    static void handleState29(int message) {
        runPhase(message);
    }

    public static void runPhase(int phase) {
        switch (phase) {

            case 0:
                GameCanvas.inputDigits = new int[1];
                GameCanvas.startGame();
                try {
                    // The first read's result is not kept. Each table is 100 bytes, one entry per
                    // level, indexed by GameCanvas.level. If a read throws, the exception is
                    // ignored and later tables stay null. Starting a round then fails on the first
                    // null table.
                    ResourceReader.readBytes(separator + "levels.dat", 4762, 100);
                    pulseSteps = ResourceReader.readBytes(separator + "levels.dat", 4862, 100);
                    minSizes = ResourceReader.readBytes(separator + "levels.dat", 4962, 100);
                    maxSizes = ResourceReader.readBytes(separator + "levels.dat", 5062, 100);
                    initialSizes = ResourceReader.readBytes(separator + "levels.dat", 5162, 100);
                    sizeSteps = ResourceReader.readBytes(separator + "levels.dat", 5262, 100);
                    angleIncrements = ResourceReader.readBytes(separator + "levels.dat", 5362, 100);
                    baseSpeeds = ResourceReader.readBytes(separator + "levels.dat", 5462, 100);
                    targetBlinkLevels = ResourceReader.readBytes(separator + "levels.dat", 5562, 100);
                    pulseBlinkLevels = ResourceReader.readBytes(separator + "levels.dat", 5662, 100);
                    segmentRanges = ResourceReader.readBytes(separator + "levels.dat", 5762, 100);
                } catch (Exception e1) {
                }

                GameCanvas.showTip(2, 0);
                // State 1 below ends after 1500 units of timeStep, or as soon as any key is
                // pressed or held.
                GameCanvas.inputDigits[0] = 0xF9F;
                break;
            case 1:
                GameCanvas.subState = GameCanvas.nextSubState;
                ++polygonFrame;
                // The transition runs every update until it reports done. It then forces state 1
                // and resets the timer, offset and score.
                if (GameCanvas.subState != 1) {
                    if (GameCanvas.updateTimer(true)) {
                        GameCanvas.nextSubState = 1;
                        GameCanvas.subState = 1;
                        GameCanvas.inputDigits[0] = 0;
                        GameCanvas.setSoftKeys(-5, -5);
                        GameCanvas.stopSound();
                    }
                    GameCanvas.updateReaction();
                }
                switch (GameCanvas.subState) {

                    case 0:
                        if (GameCanvas.updateTips()) {
                            setPolygonState(2);
                        }
                        break;

                    case 1:
                        GameCanvas.inputDigits[0] += GameCanvas.frameDelta;
                        if (GameCanvas.inputDigits[0] < 1500
                                && (GameCanvas.keys | GameCanvas.repeatKeys) == 0) {
                            break;
                        }
                        GameCanvas.finishLevel();
                        break;
                    case 2:
                        if (GameCanvas.updateCountdown()) {
                            setPolygonState(3);
                        }
                        break;

                    case 3: // start round
                        active = true;
                        GameCanvas.reactionTime = 0;

                        // position ball with random velocity
                        ballX = 120;
                        ballY = 206;
                        // Each axis independently gets a random sign, so the ball leaves in one of
                        // four diagonals at the level's base speed. Example: a base speed of 3
                        // gives a velocityX of either 3 or -3.
                        velocityX = ((GameCanvas.random.nextInt() & 0x7FFFFFFF) % 2 == 0 ? 1 : -1) * baseSpeeds[GameCanvas.level];
                        velocityY = ((GameCanvas.random.nextInt() & 0x7FFFFFFF) % 2 == 0 ? 1 : -1) * baseSpeeds[GameCanvas.level];

                        // set ball size
                        originX = 60;
                        ballSize = initialSizes[GameCanvas.level];
                        // The segment count is picked from 3 to segmentRanges+2 inclusive, because
                        // the modulus simplifies to segmentRanges. A range value of 0 or less
                        // makes the modulus zero or negative, so it must be at least 1. Example: 4
                        // gives lengths 3 to 6.
                        polygonSides = (byte) ((GameCanvas.random.nextInt() & 0x7FFFFFFF) % (segmentRanges[GameCanvas.level] + 2 - 3 + 1) + 3);
                        targetOutline =
                                new int[polygonSides][2];

                        angleIncrement = angleIncrements[GameCanvas.level];
                        sizeStep = sizeSteps[GameCanvas.level];
                        maxBallSize = maxSizes[GameCanvas.level];
                        minBallSize = minSizes[GameCanvas.level];

                        // reset rotation
                        angle = 0;

                        // set visual flags
                        targetOutlineBlinks = targetBlinkLevels[GameCanvas.level];
                        drawX = ballX;
                        drawY = ballY;

                        // The starting pointerX is 10 to 60 inclusive. It can begin outside the
                        // pulseMin/pulseMax band chosen below, and the bounce checks pull it back
                        // in.
                        pointerX = (byte) ((GameCanvas.random.nextInt() & 0x7FFFFFFF) % (60 - 10 + 1) + 10);
                        lineWidth = 2;

                        // initialize second outline
                        pulseOutline = new int[segmentCountCopy = polygonSides][2];
                        pulseStep = pulseSteps[GameCanvas.level];
                        // pulseMax is originX+5 to originX+10. With originX at 60 that is 65 to 70.
                        pulseMax = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % ((originX + 10) - (originX + 5) + 1) + originX + 5;
                        // The modulus reduces to originX-19, which is 41 here, so pulseMin is 10
                        // to 50. originX must stay above 19 or the modulus is zero or negative.
                        pulseMin = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % ((originX - 10) - 10 + 1) + 10;
                        pulseOutlineBlinks = pulseBlinkLevels[GameCanvas.level];
                        // The outlines are built either unrotated or offset by 45, picked at
                        // random each round.
                        outlineOffsetDegrees = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 2 == 0 ? 0 : 45;
                        angleReversed = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 2 == 0;

                        // build outlines
                        buildPulseOutline(segmentCountCopy, pointerX, outlineOffsetDegrees);
                        buildTargetOutline(polygonSides, originX, outlineOffsetDegrees);
                        transformPulseOutline(angle, fixedOne);
                        transformTargetOutline(angle, fixedOne);

                        setPolygonState(4);
                        break;

                    case 4:
                        checkHit();
                        if (active) {
                            // A ball size of 0 switches off the size pulsing altogether. The size
                            // then never changes, because it can only leave 0 through this branch.
                            if (ballSize != 0) {
                                if (sizeUp) {
                                    ballSize += sizeStep;
                                } else {
                                    ballSize -= sizeStep;
                                }
                                // The size can overshoot maxBallSize or minBallSize by up to one
                                // sizeStep before the direction flips.
                                if (ballSize >= maxBallSize) {
                                    sizeUp = false;
                                }
                                if (ballSize <= minBallSize) {
                                    sizeUp = true;
                                }
                            }
                            if (pulseUp) {
                                pointerX += pulseStep;
                            } else {
                                pointerX -= pulseStep;
                            }
                            if (pointerX >= pulseMax) {
                                pulseUp = false;
                            }
                            if (pointerX <= pulseMin) {
                                pulseUp = true;
                            }
                            if (angleReversed) {
                                // The angle is 16.16 fixed point, and 411774 is 2π in that format.
                                // It wraps at 0 or 2π so it stays inside the range that fixedSin
                                // and fixedCos fold.
                                if ((angle -= radiansToDegrees(angleIncrement << 16)) <= 0) {
                                    angle = 411774;
                                }
                            } else if ((angle += radiansToDegrees(angleIncrement << 16)) >= 411774) {
                                angle = 0;
                            }
                            buildPulseOutline(segmentCountCopy, pointerX, outlineOffsetDegrees);
                            buildTargetOutline(polygonSides, originX, outlineOffsetDegrees);
                            transformPulseOutline(angle, fixedOne);
                            transformTargetOutline(angle, fixedOne);

                            // Movement applies only on difficulty 2. The wall clamps below still
                            // run on every difficulty.
                            if (GameCanvas.difficulty == 2) {
                                ballX += velocityX;
                                ballY += velocityY;
                                drawX += velocityX;
                                drawY += velocityY;
                            }
                            // originX plus half the ball size serves as the collision radius. The
                            // walls match the border drawn in paint: x from 0 to 240, y from 25 to
                            // 372. The ball is clamped back inside before the velocity flips, so
                            // it cannot stick outside a wall.
                            if (ballX + originX + ballSize / 2 > 240) {
                                ballX = 240 - originX - ballSize / 2;
                                velocityX = -velocityX;
                            }
                            if (ballX - originX - ballSize / 2 < 0) {
                                ballX = originX + ballSize / 2;
                                velocityX = -velocityX;
                            }
                            if (ballY + originX + ballSize / 2 > 372) {
                                ballY = 372 - originX - ballSize / 2;
                                velocityY = -velocityY;
                            }
                            if (ballY - originX - ballSize / 2 < 25) {
                                ballY = 25 + originX + ballSize / 2;
                                velocityY = -velocityY;
                            }
                            drawX = ballX;
                            drawY = ballY;
                        }
                        break;
                    case 9:
                        checkHit();
                        break;

                    case 7:
                    case 8:
                        if (GameCanvas.updateShake()) {
                            setPolygonState(3);
                        }
                        break;
                }
                break;
            case 2: // paint
                GameCanvas.paintHeader(GameCanvas.gfx, GameCanvas.strings[14]);
                GameCanvas.paintTimer();

                // The checks against 7 and 8 are implied by the first three, so only states 0, 1
                // and 2 take this branch.
                if ((GameCanvas.subState == 2
                        || GameCanvas.subState == 1
                        || GameCanvas.subState == 0)
                        && GameCanvas.subState != 7
                        && GameCanvas.subState != 8) {

                    if (GameCanvas.subState == 1) {
                        GameCanvas.paintPause();
                    } else if (GameCanvas.subState == 0) {
                        GameCanvas.paintTips();
                    } else {
                        GameCanvas.paintCountdown(GameCanvas.countdown);
                    }
                } else {
                    GameCanvas.gfx.setColor(0);
                    // On difficulty 2 a flag value of 1 makes outline A blink. polygonFrame counts
                    // updates, so A is visible 4 of every 8 ticks, while outline B below is
                    // visible only 2 of 8.
                    if (GameCanvas.difficulty != 2 || targetOutlineBlinks != 1
                            || polygonFrame % 8 < 4) {
                        drawTargetOutline(ballX, ballY, ballSize);
                    }
                    GameCanvas.gfx.setColor(5727989);
                    if (GameCanvas.difficulty != 2 || pulseOutlineBlinks != 1
                            || polygonFrame % 8 < 2) {
                        drawPulseOutline(drawX, drawY, lineWidth);
                    }
                    GameCanvas.commonSprites[0].setPalette(6);
                    drawMessage(GameCanvas.strings[215], 397);
                    GameCanvas.setTouchArea(0, 0, 25, 240, 372, 1, 5);
                }
                if (GameCanvas.subState == 7) {
                    GameCanvas.paintResult(true);
                } else if (GameCanvas.subState == 8) {
                    GameCanvas.paintResult(false);
                }
                if (GameCanvas.subState > 0) {
                    GameCanvas.paintGameHud();
                }
                break;
            case 3: // release
                pulseSteps = null;
                minSizes = null;
                maxSizes = null;
                initialSizes = null;
                sizeSteps = null;
                angleIncrements = null;
                baseSpeeds = null;
                targetBlinkLevels = null;
                pulseBlinkLevels = null;
                segmentRanges = null;
                targetOutline = null;
                pulseOutline = null;
                Resources.resetCache();
                break;
        }
    }

    /**
     * Converts two plain ints to 16.16 and divides. Example: 3 and 2 give 98304, which is 1.5.
     */
    private static int fixedDivInts(int a, int b) {
        return fixedDiv(a << 16, b << 16);
    }

    /**
     * The product is widened to long so two 16.16 values cannot overflow before the shift back.
     * Example: 2.0 times 1.5, that is 131072 and 98304, gives 196608, which is 3.0.
     */
    private static int fixedMul(int a, int b) {
        return (int) ((long) a * (long) b >> 16);
    }

    /**
     * The dividend is shifted up 32 and the quotient down 16, for a net 16.16 result with extra
     * precision. A divisor of 0 throws ArithmeticException.
     */
    private static int fixedDiv(int a, int b) {
        return (int) (((long) a << 32) / (long) b >> 16);
    }

    /**
     * This is a Newton iteration for the square root, started at (a+1.0)/2 and run for a fixed 8
     * steps. Accuracy therefore drops for very large inputs.
     */
    private static int fixedSqrt(int a) {
        int estimate = a + 65536 >> 1;
        for (int i = 0; i < 8; ++i) {
            estimate = estimate + fixedDiv(a, estimate) >> 1;
        }
        return estimate;
    }

    /**
     * Despite the name, this rounds to the nearest whole 16.16 value, with halves rounded away
     * from zero. Shift binds tighter than &, so the test reads bit 32768, the 0.5 bit. Example:
     * 1.5 gives 2.0 and -1.5 gives -2.0.
     */
    private static int truncateFixed(int a) {
        if (a > 0) {
            return (a & 65536 >> 1) != 0 ? (a + 65536 >> 16) << 16 : (a >> 16) << 16;
        }
        int magnitude = -a;
        return -((magnitude & 65536 >> 1) != 0 ? (magnitude + 65536 >> 16) << 16 : (magnitude >> 16) << 16);
    }

    /**
     * Folds the angle into 0..π/2 (102943) and records the sign, then applies an odd polynomial.
     * Input is expected to lie in 0..2π, that is 0 to 411774.
     */
    private static int fixedSin(int a) {
        int sign = 1;
        if (a > 102943 && a <= 205887) {
            a = 205887 - a;
        } else if (a > 205887 && a <= 308830) {
            a -= 205887;
            sign = -1;
        } else if (a > 308830) {
            a = 411774 - a;
            sign = -1;
        }
        int squared = fixedMul(a, a);
        return sign * fixedMul(fixedMul(fixedMul(498, squared) - 10882, squared) + 0x10000, a);
    }

    /**
     * Folds into the first quadrant like fixedSin, then applies an even polynomial in the folded
     * angle.
     */
    private static int fixedCos(int a) {
        int sign = 1;
        if (a > 102943 && a <= 205887) {
            a = 205887 - a;
            sign = -1;
        } else if (a > 102943 && a <= 308830) {
            a -= 205887;
            sign = -1;
        } else if (a > 308830) {
            a = 411774 - a;
        }
        int squared = fixedMul(a, a);
        return (fixedMul(fixedMul(2328, squared) - 32551, squared) + 0x10000) * sign;
    }

    /**
     * Multiplies by π/180 in 16.16. Example: 2<<16 becomes about 2287, roughly 0.0349.
     */
    private static int radiansToDegrees(int a) {
        return fixedDiv(fixedMul(a, 205887), 180 << 16);
    }

    private static void setupItemList(int originXParam, int originYParam, int itemWidthParam, int itemHeightParam, int itemSpacingParam, int widthParam, int marginLeftParam, int marginTopParam, int marginRightParam, int marginBottomParam, int fontIdParam, Resources normalFontParam, int normalColorParam, Resources selectedFontParam, int selectedColorParam, int layoutModeParam) {
        originY = originYParam;
        itemRowX = originXParam;
        itemWidth = itemWidthParam;
        itemHeight = 41;
        // The spacing is forced to at least 1, so spacing values of 0 or less never reach the
        // layout maths.
        itemSpacing = itemSpacingParam > 0 ? itemSpacingParam : 1;
        marginLeft = marginLeftParam;
        marginTop = marginTopParam;
        marginRight = marginRightParam;
        marginBottom = marginBottomParam;
        scrollOffset = 0;
        alignMode = 0;
        normalFont = normalFontParam;
        normalColor = normalColorParam;
        selectedFont = selectedFontParam;
        selectedColor = selectedColorParam;
        currentFont = normalFontParam;
        currentColor = normalColorParam;
        layoutMode = layoutModeParam;
        resetItems();
    }

    /**
     * The cache arrays must already exist and hold at least 10 slots, because the loop clears a
     * fixed 10.
     */
    private static void resetItems() {
        entryCount = 0;
        selectedItemIndex = 0;
        int i = 0;
        while (i < 10) {
            itemLabels[i] = null;
            itemKinds[i] = 0;
            itemValues[i] = 0L;
            ++i;
        }
    }

    private static void drawItems(boolean selected) {
        GameCanvas.gfx.setClip(0, 0, 240, 432);
        selectedItemIndex = GameCanvas.choice;
        int x = 0;
        if (alignMode == 1) {
            x += itemRowX;
        } else if (alignMode == 0) {
            // This centers the row on the 240-wide screen; shift binds after subtraction. Example:
            // 3 items of width 50 with spacing 10 give (240-170)>>1, which is 35.
            x += 240 - (entryCount * itemWidth + (entryCount - 1) * itemSpacing) >> 1;
        }
        if (layoutMode == 2) {
            GameCanvas.paintShakingFrame(GameCanvas.commonSprites[10], 3, x - 46, originY + scrollOffset + (itemHeight >> 1), -1, 0, 8);
            GameCanvas.paintShakingFrame(GameCanvas.commonSprites[10], 2, x + entryCount * (itemSpacing + itemWidth) - itemSpacing + 46, originY + scrollOffset + (itemHeight >> 1), 1, 0, 8);
        }
        int i = 0;
        while (i < entryCount) {
            // A matching key press restarts an 8-frame flash. While the timer is above 4 the
            // selected item is drawn shifted by 1 pixel, which looks like a press. The timer
            // counts down once per frame, after the last item, and stops at 0.
            if ((GameCanvas.keys & CONFIRM_KEYS) != 0) {
                GameCanvas.confirming = true;
                GameCanvas.confirmTimer = 8;
            }
            int pressOffset = (GameCanvas.blinkOn = GameCanvas.confirmTimer > 4) && selectedItemIndex == i ? 1 : 0;
            if (i == entryCount - 1 && GameCanvas.confirmTimer > 0) {
                --GameCanvas.confirmTimer;
            }
            // Any key activity restarts the blink. The selected frame is highlighted for 10 of
            // every 20 ticks.
            if ((GameCanvas.keys | GameCanvas.repeatKeys) != 0) {
                GameCanvas.blinkCounter = 0;
            }
            drawBarCell(x + pressOffset, originY + pressOffset, itemWidth, selectedItemIndex == i && GameCanvas.blinkCounter % 20 < 10, selectedItemIndex != i, true);
            if (selectedItemIndex == i) {
                currentFont = selectedFont;
                currentColor = selectedColor;
                if (layoutMode == 1) {
                    GameCanvas.paintShakingFrame(GameCanvas.commonSprites[10], 1, x + (itemWidth >> 1) - 1, originY + scrollOffset - 8, 0, -1, 8);
                    GameCanvas.paintShakingFrame(GameCanvas.commonSprites[10], 0, x + (itemWidth >> 1) - 1, originY + itemHeight + scrollOffset + 8, 0, 1, 8);
                }
            } else {
                currentFont = normalFont;
                currentColor = normalColor;
            }
            GameCanvas.setTouchArea(i, x, originY + scrollOffset, itemWidth - 1, itemHeight - 1, 8);
            switch (itemKinds[i]) {
                case 1: {
                    String text = (String) itemLabels[i];
                    currentFont.measureString(text);
                    int insetX = itemWidth - Resources.textWidth >> 1;
                    int insetY = itemHeight - Resources.textHeight >> 1;
                    if (insetX < 0) {
                        insetX = 0;
                    }
                    if (insetY < 0) {
                        insetY = 0;
                    }
                    currentFont.setPalette(currentColor);
                    currentFont.drawString(GameCanvas.gfx, text, x + insetX + 1, originY + scrollOffset + insetY, 20);
                    break;
                }
                case 3: {
                    // The long packs two numbers: the high part from bit 8 up and the low 8 bits.
                    // Example: 0x0305 draws "3" over "5".
                    String upperText = "" + (itemValues[i] >> 8);
                    String lowerText = "" + (itemValues[i] & 0xFFL);
                    // Two-digit values switch to a different glyph and width for the divider.
                    int barFrame = lowerText.length() == 2 || upperText.length() == 2 ? 124 : 123;
                    int barWidth = lowerText.length() == 2 || upperText.length() == 2 ? 30 : 19;
                    currentFont.setPalette(currentColor);
                    currentFont.measureString(upperText);
                    int upperWidth = Resources.textWidth;
                    int upperHeight = Resources.textHeight;
                    currentFont.measureString(lowerText);
                    int lowerWidth = Resources.textWidth;
                    int lowerHeight = Resources.textHeight;
                    int insetX = itemWidth - upperWidth >> 1;
                    int insetY = itemHeight - (upperHeight + 1 + 5 + 1 + lowerHeight) >> 1;
                    // A lone "1" is nudged left 1 pixel, and the lower "1" below is nudged 3
                    // pixels, to look centred.
                    currentFont.drawString(GameCanvas.gfx, upperText, upperText.equals("1") ? x + insetX - 1 : x + insetX, originY + scrollOffset + insetY + 1, 20);
                    if (upperText.length() != 2 && lowerText.length() != 2) {
                    }
                    // A low byte of exactly 1 skips the divider and the lower number, so only the
                    // upper number shows.
                    if ((itemValues[i] & 0xFFL) != 1L) {
                        insetX = itemWidth - barWidth >> 1;
                        currentFont.paintFrame(GameCanvas.gfx, barFrame, x + insetX, originY + scrollOffset + insetY + lowerHeight + 1, 0, 0, 0);
                        insetX = itemWidth - lowerWidth >> 1;
                        currentFont.drawString(GameCanvas.gfx, lowerText, lowerText.equals("1") ? x + insetX - 3 : x + insetX, originY + scrollOffset + insetY + upperHeight + 5 + 1, 20);
                    }
                    break;
                }
            }
            x += itemSpacing + itemWidth;
            ++i;
        }
    }

	// ---- State 20 (four expressions in order) and state 24 (rising items) logic ----
  private static int expectedAnswer;
  private static int dataBits;
  private static int dataPos;
  private static int dataLength;
  private static int[] lockedFlags;
  private static int[] wobbleDirection;
  private static int frameOffset;
  private static int spreadRange;
  private static int minLaunchSpeed;
  private static int maxLaunchSpeed;
  private static int baseGravity;
  private static int gravityRange;
  private static byte[] itemCountTable;
  private static byte[] driftSpeedTable;
  private static byte[] minSpeedTable;
  private static byte[] maxSpeedTable;
  private static int[] baseGravityTable;
  private static short[] gravityRangeTable;
  
  // State 20: the four expressions in order.
  static void handleState20(int message)
  {
    runStage(message);
  }
  
  // action: 0 = init, 1 = update, 2 = draw, 3 = release
  public static void runStage(int action)
  {
    if (action == 0)
    {
      GameCanvas.inputDigits = new int[14];
      GameCanvas.levelTimes = new long[3];
      lockedFlags = new int[4];
      randomOffsets = new int[4];
      wobbleDirection = new int[4];
      expressionX = new int[4];
      expressionY = new int[4];
      flyVelocityX = new int[4];
      flyAccelX = new int[4];
      flyVelocityY = new int[4];
      flyAccelY = new int[4];
      operands = new int[4];
      partBuffer = new int[5];
      expressions = new String[4];
      GameCanvas.startGame();
      try
      {
        operandMinTable = ResourceReader.readBytes(separator + "levels.dat", 2662, 100);
        operandMaxTable = ResourceReader.readShorts(separator + "levels.dat", 2762, 100);
        structureTable = ResourceReader.readBytes(separator + "levels.dat", 2962, 100);
        maxGapTable = ResourceReader.readBytes(separator + "levels.dat", 3062, 100);
        minGapTable = ResourceReader.readBytes(separator + "levels.dat", 3162, 100);
        firstOperatorTable = ResourceReader.readBytes(separator + "levels.dat", 3262, 100);
        secondOperatorTable = ResourceReader.readBytes(separator + "levels.dat", 3362, 100);
        thirdOperatorTable = ResourceReader.readBytes(separator + "levels.dat", 3462, 100);
        fourthOperatorTable = ResourceReader.readBytes(separator + "levels.dat", 3562, 100);
        bonusChance = ResourceReader.readBytes(separator + "levels.dat", 3662, 100);
      }
      catch (Exception ignored) {}
      GameCanvas.inputDigits[0] = 31;
      GameCanvas.inputDigits[2] = 120;
      // The layout works in a 432-unit-tall space. inputDigits[1] is the space left below the top
      // margin held in inputDigits[0], and inputDigits[3] centres a 212-unit block within it, plus 6. With
      // the margin of 31 this gives 31 + (432 - 31 - 212) / 2 + 6 = 131.
      GameCanvas.inputDigits[1] = (432 - GameCanvas.inputDigits[0]);
      GameCanvas.inputDigits[3] = (GameCanvas.inputDigits[0] + (432 - GameCanvas.inputDigits[0] - 212) / 2 + 6);
      GameCanvas.levelTimes[1] = System.currentTimeMillis();
      for (int i = 0; i < 4; i++) {
        GameCanvas.inputDigits[(i + 10)] = 0;
      }
      GameCanvas.showTip(2, 0);
      // Starting the timer at 3999 puts it well past the 1500 limit checked in phase 1. Once
      // drawItems reports readiness, the timer is reset to 0.
      GameCanvas.inputDigits[5] = 3999;
      GameCanvas.touchSubState = 4;
    }
    if (action == 1)
    {
      GameCanvas.subState = GameCanvas.nextSubState;
      if (GameCanvas.subState != 1)
      {
        if (GameCanvas.updateTimer(true))
        {
          GameCanvas.nextSubState = 1;
          GameCanvas.subState = 1;
          GameCanvas.inputDigits[5] = 0;
          GameCanvas.setSoftKeys(-5, -5);
          GameCanvas.stopSound();
        }
        GameCanvas.updateReaction();
      }
      // times[2] holds the milliseconds between the last two updates. The draw step subtracts it
      // from the highlight timers.
      GameCanvas.levelTimes[0] = GameCanvas.levelTimes[1];
      GameCanvas.levelTimes[1] = System.currentTimeMillis();
      GameCanvas.levelTimes[2] = (GameCanvas.levelTimes[1] - GameCanvas.levelTimes[0]);
      int i;
      switch (GameCanvas.subState)
      {
      case 0: 
        if (GameCanvas.updateTips()) {
          GameCanvas.nextSubState = 2;
        }
        break;
      case 1: 
        GameCanvas.inputDigits[5] = ((int)(GameCanvas.inputDigits[5] + GameCanvas.frameDelta));
        if ((GameCanvas.inputDigits[5] >= 1500) || ((GameCanvas.keys | GameCanvas.repeatKeys) != 0)) {
          GameCanvas.finishLevel();
        }
        break;
      case 2: 
        if (GameCanvas.updateCountdown()) {
          GameCanvas.nextSubState = 3;
        }
        break;
      case 3: 
        buildPuzzle();
        GameCanvas.inputDigits[4] = 0;
        for (i = 0; i < 4; i++) {
          lockedFlags[i] = 0;
        }
        for (i = 0; i < 4; i++) {
          GameCanvas.inputDigits[(i + 6)] = i;
        }
        // order the four expressions by their operand, descending when flipped
        int j;
        // Bubble sort over the index slots inputDigits[6..9]: each pass swaps adjacent indices whose
        // operands are out of order, so afterwards inputDigits[6] names the expression to pick first.
        // Ties keep their relative order.
        int k;
        for (i = 0; i < 4; i++) {
          for (j = 0; j < 4 - i; j++)
          {
            // With j running up to 4 - i, the first pass reaches j = 3, whose neighbour would be
            // slot 10. That slot is outside the four sorted slots, so the comparison is skipped.
            if (j + 1 != 4)
            {
              if (descendingOrder)
              {
                if (operands[GameCanvas.inputDigits[(j + 6)]] < operands[GameCanvas.inputDigits[(j + 6 + 1)]])
                {
                  k = GameCanvas.inputDigits[(j + 6)];
                  GameCanvas.inputDigits[(j + 6)] = GameCanvas.inputDigits[(j + 6 + 1)];
                  GameCanvas.inputDigits[(j + 6 + 1)] = k;
                }
              }
              else if (operands[GameCanvas.inputDigits[(j + 6)]] > operands[GameCanvas.inputDigits[(j + 6 + 1)]])
              {
                k = GameCanvas.inputDigits[(j + 6)];
                GameCanvas.inputDigits[(j + 6)] = GameCanvas.inputDigits[(j + 6 + 1)];
                GameCanvas.inputDigits[(j + 6 + 1)] = k;
              }
            }
          }
        }
        GameCanvas.reactionTime = 0;
        GameCanvas.nextSubState = 7;
        break;
      case 4: 
        if ((GameCanvas.keys | GameCanvas.repeatKeys) != 0)
        {
          int direction = -1;
          int sound;
          if ((GameCanvas.keys & 0x4004) != 0)
          {
            sound = 11;
            direction = 1;
          }
          else if ((GameCanvas.keys & 0x10040) != 0)
          {
            sound = 11;
            direction = 2;
          }
          else if ((GameCanvas.keys & 0x20100) != 0)
          {
            sound = 11;
            direction = 3;
          }
          else if ((GameCanvas.keys & 0x8010) != 0)
          {
            sound = 11;
            direction = 0;
          }
          else
          {
            sound = -1;
          }
          if ((direction != -1) && (lockedFlags[direction] == 0))
          {
            // Every press on an unlocked direction sets that direction's highlight timer to 250
            // ms, whether the choice is right or wrong. The draw step counts it down using the
            // frame time in times[2].
            GameCanvas.inputDigits[(direction + 10)] = 250;
            // inputDigits[4] is how many expressions are already picked in order, so inputDigits[6 +
            // inputDigits[4]] is the index that must come next. A correct pick locks that direction so
            // a repeated press on it is ignored.
            if (GameCanvas.inputDigits[(6 + GameCanvas.inputDigits[4])] == direction)
            {
              lockedFlags[direction] = 1;
              GameCanvas.inputDigits[4] += 1;
            }
            else
            {
              GameCanvas.registerAnswer(false);
              GameCanvas.nextSubState = 6;
            }
          }
          // This is checked after a wrong pick as well. Because a wrong pick never increments
          // inputDigits[4], it can only be reached after four correct picks in a row.
          if (GameCanvas.inputDigits[4] >= 4)
          {
            GameCanvas.registerAnswer(true);
            GameCanvas.nextSubState = 5;
          }
          // sound is only ever 11 or -1 above, so this condition as written is never true.
          if ((GameCanvas.timerSeconds - GameCanvas.timerElapsed / 1000 > 15) && (sound == 12)) {
            GameCanvas.playSound(sound);
          }
        }
        break;
      case 5: 
        if (GameCanvas.updateShake()) {
          GameCanvas.nextSubState = 8;
        }
        break;
      case 6: 
        if (GameCanvas.updateShake()) {
          GameCanvas.nextSubState = 8;
        }
        break;
      case 7: 
        // Only the axis each expression moves along is reset here: expressions 0 and 2 sit 40
        // units left and right of centre, and 1 and 3 sit 40 units above and below it. Their other
        // coordinate and their velocities keep the values they had before.
        expressionX[0] = (GameCanvas.inputDigits[2] - 40);
        expressionX[2] = (GameCanvas.inputDigits[2] + 40);
        expressionY[1] = (GameCanvas.inputDigits[3] - 40);
        expressionY[3] = (GameCanvas.inputDigits[3] + 40);
        GameCanvas.nextSubState = 4;
        break;
      case 8: 
        GameCanvas.nextSubState = 3;
        break;
      default: 
        break;
      }
    }
    if (action == 2)
    {
      GameCanvas.paintHeader(GameCanvas.gfx, GameCanvas.strings[5]);
      GameCanvas.paintTimer();
      if ((GameCanvas.subState != 2) && (GameCanvas.subState != 1) && (GameCanvas.subState != 0))
      {
        if (GameCanvas.subState != 3) {
          for (int i = 0; i < 4; i++)
          {
            if (lockedFlags[i] == 1)
            {
              // A locked expression flies off. Its position advances by flyVelocityX/flyVelocityY each
              // frame, and flyAccelX/flyAccelY are added to those per frame like an acceleration.
              expressionX[i] += flyVelocityX[i];
              expressionY[i] += flyVelocityY[i];
              flyVelocityX[i] += flyAccelX[i];
              flyVelocityY[i] += flyAccelY[i];
            }
            else if (GameCanvas.difficulty == 2)
            {
              // On difficulty 2, an unlocked expression wobbles 2 units per frame between -10 and
              // +10. The direction flips at each bound.
              if (wobbleDirection[i] == 0) {
                randomOffsets[i] += 2;
              } else {
                randomOffsets[i] -= 2;
              }
              if (randomOffsets[i] > 10)
              {
                randomOffsets[i] = 10;
                wobbleDirection[i] = 1;
              }
              if (randomOffsets[i] < -10)
              {
                randomOffsets[i] = -10;
                wobbleDirection[i] = 0;
              }
            }
            int highlight = 0;
            GameCanvas.levelSprites[1].setPalette(1);
            switch (i)
            {
            case 0: 
              if (bonusKind == 0) {
                highlight = 1;
              }
              GameCanvas.levelSprites[1].drawText(GameCanvas.gfx, expressions[i], expressionX[i] + randomOffsets[i], expressionY[i], 10, highlight != 0);
              break;
            case 1: 
              if (bonusKind == 1) {
                highlight = 1;
              }
              GameCanvas.levelSprites[1].drawText(GameCanvas.gfx, expressions[i], expressionX[i] + randomOffsets[i], expressionY[i], 3, highlight != 0);
              break;
            case 2: 
              if (bonusKind == 2) {
                highlight = 1;
              }
              GameCanvas.levelSprites[1].drawText(GameCanvas.gfx, expressions[i], expressionX[i] + randomOffsets[i], expressionY[i], 6, highlight != 0);
              break;
            case 3: 
              if (bonusKind == 3) {
                highlight = 1;
              }
              GameCanvas.levelSprites[1].drawText(GameCanvas.gfx, expressions[i], expressionX[i] + randomOffsets[i], expressionY[i], 3, highlight != 0);
              break;
            default: 
              break;
            }
          }
        }
        for (int i = 0; i < 4; i++)
        {
          // A timer above zero selects the pressed frame, which is i + 4, for that direction's
          // button. The timer may go below zero, and that simply reads as not pressed.
          if (GameCanvas.inputDigits[(i + 10)] > 0)
          {
            GameCanvas.inputDigits[(i + 10)] = ((int)(GameCanvas.inputDigits[(i + 10)] - GameCanvas.levelTimes[2]));
            frameOffset = 4;
          }
          else
          {
            frameOffset = 0;
          }
          GameCanvas.levelSprites[0].paintFrame(GameCanvas.gfx, i + frameOffset, GameCanvas.inputDigits[2], GameCanvas.inputDigits[3], 0, 0, 0);
        }
        
        GameCanvas.setTouchArea(0, 0, GameCanvas.inputDigits[3] - 45, GameCanvas.inputDigits[2] - 40, 90, 1, 3);
        GameCanvas.setTouchArea(1, GameCanvas.inputDigits[2] + 40, GameCanvas.inputDigits[3] - 45, 240, 90, 1, 4);
        GameCanvas.setTouchArea(2, 75, 0, 90, GameCanvas.inputDigits[3] - 40 + 10, 1, 1);
        // The bottom panel's height is 432 - inputDigits[3] + 40 - 33. Operator precedence makes this
        // (432 - inputDigits[3]) + 7, not 432 - (inputDigits[3] + 7).
        GameCanvas.setTouchArea(3, 75, GameCanvas.inputDigits[3] + 40 - 10, 90, 432 - GameCanvas.inputDigits[3] + 40 - 33, 1, 2);
        
        GameCanvas.commonSprites[0].setPalette(6);
        
        drawMessage(message, 220);
      }
      else if (GameCanvas.subState == 1)
      {
        GameCanvas.paintPause();
      }
      else if (GameCanvas.subState == 0)
      {
        GameCanvas.paintTips();
      }
      else
      {
        GameCanvas.paintCountdown(GameCanvas.countdown);
      }
      if (GameCanvas.subState > 0) {
        GameCanvas.paintGameHud();
      }
      if (GameCanvas.subState == 5) {
        GameCanvas.paintResult(true);
      } else if (GameCanvas.subState == 6) {
        GameCanvas.paintResult(false);
      }
    }
    if (action == 3)
    {
      operandMinTable = null;
      operandMaxTable = null;
      structureTable = null;
      maxGapTable = null;
      minGapTable = null;
      firstOperatorTable = null;
      secondOperatorTable = null;
      thirdOperatorTable = null;
      fourthOperatorTable = null;
      bonusChance = null;
      expressionX = null;
      expressionY = null;
      flyVelocityX = null;
      flyAccelX = null;
      flyVelocityY = null;
      flyAccelY = null;
      lockedFlags = null;
      expressions = null;
      partBuffer = null;
      randomOffsets = null;
      wobbleDirection = null;
      operands = null;
      
      Resources.resetCache();
    }
  }
  
  private static void initLevel()
  {
    // Maps level (0..99) onto a 1-based row of the level tables. For example, a table of 50
    // entries at level 60 gives 60 * 50 / 100 + 1 = 31.
    byte row = (byte)(GameCanvas.level * itemCountTable.length / 100 + 1);
    risingItemCount = interpolateBytes(row, levelThresholds, itemCountTable);
    spreadRange = interpolateBytes(row, levelThresholds, driftSpeedTable);
    minLaunchSpeed = interpolateBytes(row, levelThresholds, minSpeedTable);
    maxLaunchSpeed = interpolateBytes(row, levelThresholds, maxSpeedTable);
    baseGravity = interpolateInts(row, levelThresholds, baseGravityTable);
    gravityRange = interpolateShorts(row, levelThresholds, gravityRangeTable);
    if (row >= 25) {
      // For rows 25 and up, one extra random value is drawn and discarded. This shifts every later
      // draw from the shared generator.
      GameCanvas.random.nextInt();
    }
    if (GameCanvas.difficulty == 1)
    {
      // On difficulty 1 the mode is redrawn until the level allows it: above level 89, modes 2
      // and 3 are rejected. Modes 4 and up also cap count at 5.
      do
      {
        targetRule = GameCanvas.randomRange(0, 4);
        if (targetRule == 4)
        {
          targetRule += GameCanvas.randomRange(0, 4);
          risingItemCount = Math.min(risingItemCount, 5);
        }
      }
      while ((GameCanvas.level > 89) && ((targetRule == 2) || (targetRule == 3)));
    }
    else if (row >= 25)
    {
      targetRule = GameCanvas.randomRange(0, 1) == 0 ? 0 : 1;
    }
    else
    {
      targetRule = 0;
    }
    pickedItem = -1;
    GameCanvas.inputDigits[2] = risingItemCount;
    // The upper bound for the random speeds is 90% of the maximum, plus 1. It is raised when
    // needed so the range has at least count + 1 values, otherwise buildRandomSequence could not
    // supply count of them.
    int upperSpeed = maxLaunchSpeed * 90 / 100 + 1;
    if (upperSpeed < minLaunchSpeed + risingItemCount + 1) {
      upperSpeed = minLaunchSpeed + risingItemCount + 1;
    }
    int[] speeds = pickShuffledRange(minLaunchSpeed, upperSpeed, risingItemCount);
    for (int j = 0; j < risingItemCount; j++) {
      if ((GameCanvas.random.nextInt() & 0x7FFFFFFF) % 1000 > 500) {
        speeds[j] = (-speeds[j]);
      }
    }
    for (int j = 0; j < risingItemCount; j++) {
      GameCanvas.inputDigits[(j + 111)] = (baseGravity + ((GameCanvas.random.nextInt() & 0x7FFFFFFF) % gravityRange << 16));
    }
    // the item with the largest speed gets the maximum one
    int fastest = -1;
    // The search compares squared speeds, so sign is ignored. Since fastestSquared starts below
    // zero, fastest is always set when count > 0. The winner's magnitude becomes maxLaunchSpeed and its
    // sign is kept. With count 0, fastest stays -1 and the indexing throws.
    int fastestSquared = -9999;
    for (int i = 0; i < risingItemCount; i++) {
      if (speeds[i] * speeds[i] > fastestSquared)
      {
        fastest = i;
        fastestSquared = speeds[i] * speeds[i];
      }
    }
    if (speeds[fastest] > 0) {
      speeds[fastest] = maxLaunchSpeed;
    } else {
      speeds[fastest] = (-maxLaunchSpeed);
    }
    for (int i = 0; i < risingItemCount; i++)
    {
      int x = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 192 + 24;
      int side = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 1000 < 500 ? 0 : 1;
      // Positions and velocities are 16.16 fixed point: the integer part is shifted left by 16. x
      // lies in 24..215.
      int startX = x << 16;
      int startY = 138 << 16;
      GameCanvas.inputDigits[(i + 3)] = startX;
      GameCanvas.inputDigits[(i + 12)] = startY;
      GameCanvas.inputDigits[(i + 57)] = startY;
      if (spreadRange > 0) {
        // spreadRange > 0 makes the divisor -3 * spreadRange + 1, which is negative. Java's %
        // keeps the sign of the dividend, so the result is (0..3r-2) + r + 1 before the shift.
        GameCanvas.inputDigits[(i + 21)] = ((GameCanvas.random.nextInt() & 0x7FFFFFFF) % ((-spreadRange << 1) - spreadRange + 1) + spreadRange + 1 << 16);
      } else {
        GameCanvas.inputDigits[(i + 21)] = 0;
      }
      GameCanvas.inputDigits[(i + 30)] = (130 + speeds[i] << 16);
      GameCanvas.inputDigits[(i + 66)] = GameCanvas.inputDigits[(i + 30)];
      GameCanvas.inputDigits[(i + 84)] = side;
      GameCanvas.inputDigits[(i + 75)] = 0;
      GameCanvas.inputDigits[(i + 93)] = 0;
      if (GameCanvas.inputDigits[(i + 84)] == 0) {
        GameCanvas.inputDigits[(i + 39)] = 2;
      } else {
        GameCanvas.inputDigits[(i + 39)] = 0;
      }
      GameCanvas.inputDigits[(i + 48)] = 0;
    }
    GameCanvas.nextSubState = 4;
    GameCanvas.subState = 4;
    revealing = false;
  }
  
  private static void layoutItems()
  {
    short sample = 0;
    // order holds a random permutation of the item slots. It staggers each item's starting sample
    // along its path.
    int[] order = pickShuffledRange(0, GameCanvas.inputDigits[2], GameCanvas.inputDigits[2]);
    int[] icons = new int[9];
    for (int k = 0; k < icons.length; k++) {
      icons[k] = k;
    }
    for (int i = 0; i < 50; i++)
    {
      int first = GameCanvas.randomRange(0, icons.length - 1);
      int second = GameCanvas.randomRange(0, icons.length - 1);
      int icon = icons[first];
      icons[first] = icons[second];
      icons[second] = icon;
    }
    if (targetRule >= 4) {
      for (int k = 0; k < icons.length; k++) {
        // For modes 4 and above, any icon 3, 6, 7 or 8 at a slot is swapped forward until a
        // different icon lands there. This keeps those icons out of the earlier slots where
        // possible.
        for (int n = k + 1; (n < icons.length) && ((icons[k] == 3) || (icons[k] == 6) || (icons[k] == 7) || (icons[k] == 8)); n++)
        {
          int icon = icons[k];
          icons[k] = icons[n];
          icons[n] = icon;
        }
      }
    }
    // sample each item's flight path until it starts falling
    for (int k = 0; k < GameCanvas.inputDigits[2]; k++)
    {
      trailStart[k] = sample;
      // Starting heights are 252 minus 18 or 24, depending on side, in 16.16 fixed point. All
      // items write into one shared trail array. trailStart[k] and trailEnd[k] mark
      // the first and last samples belonging to item k.
      int surfaceY = 16515072;
      // Velocity is negated so the item begins moving upward. Sampling stops once gravity in
      // inputDigits[k + 111], scaled by stepMillis / 1000, turns the velocity non-negative.
      GameCanvas.inputDigits[(k + 30)] = (-GameCanvas.inputDigits[(k + 30)]);
      int y;
      if (GameCanvas.inputDigits[(k + 84)] == 0) {
        y = surfaceY - 1179648;
      } else {
        y = surfaceY - 1572864;
      }
      do
      {
        trail[sample] = ((short)(y >> 16));
        
        GameCanvas.inputDigits[(k + 30)] += GameCanvas.inputDigits[(k + 111)] * stepMillis / 1000;
        y += GameCanvas.inputDigits[(k + 30)] * stepMillis / 1000;
        
        sample++;
      } while (GameCanvas.inputDigits[(k + 30)] < 0);
      trailEnd[k] = ((short)(sample - 1));
      // The starting sample lies order[k] / count of the way along the item's own path, so items
      // appear at different heights.
      GameCanvas.inputDigits[(k + 75)] = (trailStart[k] + order[k] * (trailEnd[k] - trailStart[k]) / GameCanvas.inputDigits[2]);
      
      GameCanvas.inputDigits[(k + 12)] = (trail[GameCanvas.inputDigits[(k + 75)]] << 16);
    }
    targetItem = -1;
    int lowest = 999;
    int highest = -999;
    int smallestIcon = 999;
    int biggestIcon = -999;
    for (int i = 0; i < GameCanvas.inputDigits[2]; i++)
    {
      GameCanvas.inputDigits[(i + 102)] = icons[i];
      int halfSize = GameCanvas.inputDigits[(i + 84)] == 0 ? 18 : 24;
      // Modes 0 to 3 pick the target item by lowest apex, highest apex, biggest icon or smallest
      // icon. Modes 4 to 8 force item 0's icon to a fixed value and make it the target.
      if ((targetRule == 0) && (trail[trailEnd[i]] - halfSize < lowest))
      {
        lowest = trail[trailEnd[i]] - halfSize;
        targetItem = i;
      }
      else if ((targetRule == 1) && (trail[trailEnd[i]] + halfSize > highest))
      {
        highest = trail[trailEnd[i]] + halfSize;
        targetItem = i;
      }
      else if ((targetRule == 2) && (GameCanvas.inputDigits[(i + 102)] > biggestIcon))
      {
        biggestIcon = GameCanvas.inputDigits[(i + 102)];
        targetItem = i;
      }
      else if ((targetRule == 3) && (GameCanvas.inputDigits[(i + 102)] < smallestIcon))
      {
        smallestIcon = GameCanvas.inputDigits[(i + 102)];
        targetItem = i;
      }
      else if (i == 0)
      {
        if (targetRule == 4)
        {
          targetItem = i;
          GameCanvas.inputDigits[(i + 102)] = 0;
        }
        else if (targetRule == 7)
        {
          targetItem = i;
          GameCanvas.inputDigits[(i + 102)] = 5;
        }
        else if (targetRule == 8)
        {
          targetItem = i;
          GameCanvas.inputDigits[(i + 102)] = 4;
        }
        else if (targetRule == 6)
        {
          targetItem = i;
          GameCanvas.inputDigits[(i + 102)] = 2;
        }
        else if (targetRule == 5)
        {
          targetItem = i;
          GameCanvas.inputDigits[(i + 102)] = 1;
        }
        // The forced icon is removed from the rest of the pool by moving icons[0] into its slot.
        // This keeps it from also appearing on another item.
        for (int j = 1; j < icons.length; j++) {
          if (icons[j] == GameCanvas.inputDigits[(i + 102)])
          {
            icons[j] = icons[0];
            break;
          }
        }
      }
    }
  }
  
  private static void renderItems()
  {
    GameCanvas.levelSprites[2].paintFrame(GameCanvas.gfx, 0, 0, 244, 0, 0, 0);
    if (GameCanvas.subState == 4) {
      GameCanvas.drawKeypad(0, 286, 160, 16, 5);
    }
    int clipX = GameCanvas.gfx.getClipX();
    int clipY = GameCanvas.gfx.getClipY();
    int clipWidth = GameCanvas.gfx.getClipWidth();
    int clipHeight = GameCanvas.gfx.getClipHeight();
    
    GameCanvas.gfx.setClip(0, 26, 240, 252);
    
    for (int n = 0; n < GameCanvas.inputDigits[2]; n++) {
      if (GameCanvas.inputDigits[(n + 39)] != -1)
      {
        int x = GameCanvas.inputDigits[(n + 3)] >> 16;
        int y = GameCanvas.inputDigits[(n + 12)] >> 16;
        int iconFrame = 12 + GameCanvas.inputDigits[(n + 102)];
        if (GameCanvas.inputDigits[(n + 84)] == 0) {
          iconFrame = 21 + GameCanvas.inputDigits[(n + 102)];
        }
        // The frame counter keeps growing until its animation ends. It is wrapped here so the
        // drawn frame stays inside the current animation.
        int drawnFrame = GameCanvas.inputDigits[(n + 48)] % GameCanvas.levelSprites[0].getFrameCount(GameCanvas.inputDigits[(n + 39)]);
        GameCanvas.levelSprites[0].paintAnimationFrame(GameCanvas.gfx, GameCanvas.inputDigits[(n + 39)], drawnFrame, x, y, 0, 0, 0);
        if (GameCanvas.inputDigits[(n + 39)] != 4)
        {
          GameCanvas.levelSprites[0].paintFrame(GameCanvas.gfx, iconFrame, x, y, 0, 0, 0);
          
          int touchWidth;
          int touchHeight;
          if ((GameCanvas.inputDigits[(n + 39)] != 0) && (GameCanvas.inputDigits[(n + 39)] != 1))
          {
            touchWidth = 35;
            touchHeight = 36;
          }
          else
          {
            touchWidth = 47;
            touchHeight = 46;
          }
          if (GameCanvas.subState == 4) {
            GameCanvas.setTouchArea(n + 10, x - (touchWidth >> 1), y - (touchHeight >> 1), touchWidth, touchHeight, 1, 49 + GameCanvas.inputDigits[(n + 102)]);
          }
        }
        if (n == shownAnswer)
        {
          if (GameCanvas.inputDigits[(n + 39)] < 4)
          {
            // Alternating between palettes on odd and even ticks makes the highlighted item blink.
            GameCanvas.levelSprites[1].setPalette((int)(0L + (elapsedTicks & 1L)));
            GameCanvas.levelSprites[1].paintAnimationFrame(GameCanvas.gfx, GameCanvas.inputDigits[(n + 39)], drawnFrame, x, y, 0, 0, 0);
          }
        }
        else if (n == wrongPick)
        {
          GameCanvas.levelSprites[1].setPalette((int)(2L + (elapsedTicks & 1L)));
          GameCanvas.levelSprites[1].paintAnimationFrame(GameCanvas.gfx, GameCanvas.inputDigits[(n + 39)], drawnFrame, x, y, 0, 0, 0);
        }
      }
    }
    // mirrored reflection below the water line
    GameCanvas.gfx.setClip(0, 244, 240, 37);
    int palette = GameCanvas.levelSprites[0].getPalette();
    GameCanvas.levelSprites[0].setPalette(1);
    for (int n = 0; n < GameCanvas.inputDigits[2]; n++) {
      if (GameCanvas.inputDigits[(n + 39)] != -1)
      {
        int x = GameCanvas.inputDigits[(n + 3)] >> 16;
        // The reflection mirrors y across line 252 and is clipped to the strip below 244.
        int y = 252 + (252 - (GameCanvas.inputDigits[(n + 12)] >> 16));
        int iconFrame = 12 + GameCanvas.inputDigits[(n + 102)];
        if (GameCanvas.inputDigits[(n + 84)] == 0) {
          iconFrame = 21 + GameCanvas.inputDigits[(n + 102)];
        }
        GameCanvas.levelSprites[0].paintAnimationFrame(GameCanvas.gfx, GameCanvas.inputDigits[(n + 39)], GameCanvas.inputDigits[(n + 48)] % GameCanvas.levelSprites[0].getFrameCount(GameCanvas.inputDigits[(n + 39)]), x, y, 0, 0, 0);
        if (GameCanvas.inputDigits[(n + 39)] != 4) {
          GameCanvas.levelSprites[0].paintFrame(GameCanvas.gfx, iconFrame, x, y, 2, 0, 0);
        }
        // When an item reaches its first path sample, it switches to animation 3 or 1 depending on
        // side, starting from frame 0.
        if ((GameCanvas.inputDigits[(n + 39)] != -1) && (GameCanvas.inputDigits[(n + 39)] != 4) && (GameCanvas.inputDigits[(n + 75)] == trailStart[n]))
        {
          GameCanvas.inputDigits[(n + 39)] = (GameCanvas.inputDigits[(n + 84)] == 0 ? 3 : 1);
          GameCanvas.inputDigits[(n + 48)] = 0;
        }
      }
    }
    GameCanvas.levelSprites[0].setPalette(palette);
    GameCanvas.gfx.setClip(clipX, clipY, clipWidth, clipHeight);
    // advance animations; a finished animation 4 removes the item
    for (int n = 0; n < GameCanvas.inputDigits[2]; n++) {
      if (GameCanvas.inputDigits[(n + 39)] != -1)
      {
        int frame = GameCanvas.inputDigits[(n + 48)];
        frame++;
        if (frame >= GameCanvas.levelSprites[0].getFrameCount(GameCanvas.inputDigits[(n + 39)]))
        {
          // When an animation ends it returns to idle, 2 or 0 depending on side. The exception is
          // animation 4, which sets -1, and every loop then skips that item.
          if (GameCanvas.inputDigits[(n + 39)] == 4) {
            GameCanvas.inputDigits[(n + 39)] = -1;
          } else {
            GameCanvas.inputDigits[(n + 39)] = (GameCanvas.inputDigits[(n + 84)] == 0 ? 2 : 0);
          }
          frame = 0;
        }
        GameCanvas.inputDigits[(n + 48)] = frame;
      }
    }
    String text;
    switch (targetRule)
    {
    case 0: 
      text = GameCanvas.strings[224];
      break;
    case 1: 
      text = GameCanvas.strings[225];
      break;
    case 2: 
      text = GameCanvas.strings[226];
      break;
    case 3: 
      text = GameCanvas.strings[227];
      break;
    case 4: 
    case 5: 
    case 6: 
    case 7: 
    case 8: 
    {
      String template = GameCanvas.strings[228];
      int labelIndex = -1;
      int colour = 6;
      switch (targetRule)
      {
      case 4: 
        labelIndex = 257;
        colour = 2;
        break;
      case 5: 
        labelIndex = 255;
        colour = 4;
        break;
      case 6: 
        labelIndex = 251;
        colour = 10;
        break;
      case 7: 
        labelIndex = 252;
        colour = 12;
        break;
      case 8: 
        labelIndex = 254;
        colour = 3;
        break;
      default: 
        break;
      }
      // The label is wrapped in colour escapes: a ^ followed by a hex colour, then a switch back
      // to colour 6 afterwards.
      text = GameCanvas.replace(template, "%1", "^" + Integer.toHexString(colour) + GameCanvas.strings[labelIndex] + "^" + Integer.toHexString(6));
      break;
    }
    default: 
      text = "?";
      break;
    }
    drawMessage(text, 387);
  }
}
