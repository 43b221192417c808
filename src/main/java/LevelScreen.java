import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class LevelScreen {
	private static String separator = "/";
	private static long currentRealTime = 0L;

	private static String[] keys = { null, "2", null, "4", "OK", "6", null, "8", null };
	private static int[] keyValues = { 0, 50, 0, 52, 53, 54, 0, 56, 0 };

	private static byte[] levelData;
	private static int levelNumber;
	private static int correct;
	private static String statusText;
	private static long elapsed;
	private static int frameCounter;
	private static int stepCounter;
	private static int mazeRows;
	private static int[] mazeCounts;
	private static boolean[][] mazeTable;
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
	private static int shuffleStart;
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
	private static int valueRange;
	private static int minTerms;
	private static int maxTerms;
	private static int termStep;
	private static int maxPercent;
	private static int maxProduct;
	private static int attemptLimit;
	private static int lastAnswer;
	private static int lastGuess;
	private static byte[] termLevels;
	private static byte[] rangeLevels;
	private static byte[] answerLevels;
	private static byte[] retryLevels;
	private static int[] answers;
	private static short[] sequence;
	private static short[] trail;
	private static short[] padTimers;
	private static short[] padStates;
	private static int pressedPad;
	private static boolean waitingInput;
	private static int sequenceIndex;
	private static int highlightedPad;
	private static int sequenceLength;
	private static int[] padOrder;
	private static int[][] padGroups;
	private static int[] directions;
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
	private static int answerTimer;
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
	private static int chancePercent;
	private static int precisionFactor;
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
	private static int[][] bounds;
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
	private static Object[] cachedObjects;
	private static int[] cacheKeys;
	private static long[] cacheTimes;
	private static Sprite mainSprite;
	private static int mainFrame;
	private static Sprite shadowSprite;
	private static int shadowFrame;
	private static Sprite effectSprite;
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
		shuffleStart = 0;
		inputText = "";
		primes = new short[] { 2, 3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67, 71, 73, 79, 83, 89, 97,
				101, 103, 107, 109, 113, 127, 131, 137, 139, 149, 151, 157, 163, 167, 173, 179, 181, 191, 193, 197, 199 };
		random = new Random();
		valueRange = 62;
		minTerms = 2;
		maxTerms = 20;
		termStep = 10;
		maxPercent = 80;
		maxProduct = 4194304;
		attemptLimit = 10;
		lastAnswer = -1;
		lastGuess = -1;
		int[] cellSizes = { 36, 48 };
		int[] halfCellSizes = { 18, 24 };
		trail = new short[180];
		padTimers = new short[9];
		padStates = new short[9];
		pressedPad = -1;
		waitingInput = false;
		sequenceIndex = 0;
		highlightedPad = -1;
		padOrder = new int[] { 9, 10, 11, 12, 13, 14, 15, 16, 17, 4, 6, 2, 7, 8, 1, 0 };
		padGroups = new int[][] { { 0, 1, 2, 3, 4, 5, 6, 7, 8 }, { 9, 10, 11, 12, 13 } };
		directions = new int[] { 0, 1, 2, 3 };
		round = 0;
		roundCount = 0;
		roundScore = 0;
		answerIndex = 0;
		answerTimer = 20;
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
		chancePercent = randomBetween(41, 100);
		precisionFactor = randomBetween(9412, 10000);
		wordIndex = 0;
		pathStep = 0;
		obstacleCount = 0;
		centerX = 120;
		centerY = 206;
		radius = 60;
		ballX = centerX;
		ballY = centerY;
		ballSize = 2;
		bounds = new int[2][2];
		swingOffset = 0;
		swingDirection = 1;
		canFire = true;
		int shift = 1;
		fixedOne = 1 << 16;
		int[] angleSteps = { 26573, 14624, 7719, 3973, 2017, 1016, 510, 256, 128, 64, 32, 16, 8, 4, 2, 1, 0, 0, 0 };
		int[] angleOffsets = { 0, 45426, 90852, 136278, 181704, 227130, 272557, 317983, 363409, 408835, 454261, 499687, 545113,
				590539, 635965, 681391, 726817 };
		cachedObjects = new Object[10];
		cacheKeys = new int[10];
		cacheTimes = new long[10];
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
	 * Fills one cell 41 pixels high. The fixed colour wins over the palette choice, which is
	 * offset by 6 when leftTile is set. A light frame is drawn only when leftTile2 is set.
	 */
	private static void drawBarCell(int x, int y, int h,
			boolean leftTile, boolean rightTile, boolean leftTile2) {
		GameCanvas.graphics.setColor(rightTile ? 0x767c90 : GameCanvas.palette[leftTile ? GameCanvas.paletteIndex + 6 : GameCanvas.paletteIndex]);
		GameCanvas.graphics.fillRect(x, y, h, (int) 41);
		if (leftTile2) {
			GameCanvas.drawFrame(x, y, h, 41, 2, 0xeeeeee);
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
	 * colour is read from GameCanvas.graphics but set on g, so the restore is only right when g is
	 * that same object.
	 */
	static void fillClipRect(Graphics g, int customcolor, int x, int y, int width, int height) {

		int oldColor = GameCanvas.graphics.getColor();
		int realX, realY, realWidth, realHeight;

		g.setColor(customcolor);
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
	 * Only y is honoured here. The column is always drawn at x 17, 32 pixels wide and 16 pixels
	 * high, so the x, width and height arguments are ignored.
	 */
	static void fillClipColumn(Graphics g, int customcolor, int x, int y, int width, int height) {

		int oldColor = GameCanvas.graphics.getColor();
		int realY, realHeight;
		
		g.setColor(customcolor);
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
			GameCanvas.fonts[0].setStyle(6);
			// Centres the text horizontally on the 240-pixel width, with a 12-pixel margin on each
			// side.
			GameCanvas.fonts[0].drawText(GameCanvas.graphics, text, 240 >> 1, y, 240 - 24, 432, 3, true);
		}
	}

	// A cell may be marked only if no neighbouring cell is marked; it then succeeds on a random chance.
	private static boolean canPlaceMark(int row, int column, int spacing) {
		// Even rows use a wider spacing rule. For example, a spacing of 6 becomes 6/2+1 = 4, so
		// marks are allowed at columns divisible by 4.
		if (row % 2 == 0) {
			spacing = spacing / 2 + 1;
		}
		// Columns 0 and 29 and above are never marked, which keeps the neighbour reads within the
		// 30 columns. The row checks read rows up to index 7, so the table needs at least 8 rows.
		if (column != 0 && column < 29) {
			if (column > 0 && mazeTable[row][column - 1]) {
				return false;
			}
			if (column < 30 && mazeTable[row][column + 1]) {
				return false;
			}
			if (row > 0) {
				if (mazeTable[row - 1][column]) {
					return false;
				}
				if (column > 0 && mazeTable[row - 1][column - 1]) {
					return false;
				}
				if (column < 30 && mazeTable[row - 1][column + 1]) {
					return false;
				}
			}
			if (row < 7) {
				if (mazeTable[row + 1][column]) {
					return false;
				}
				if (column > 0 && mazeTable[row + 1][column - 1]) {
					return false;
				}
				if (column < 30 && mazeTable[row + 1][column + 1]) {
					return false;
				}
			}
			// After the neighbour tests pass, the column must land on the spacing grid and then
			// win a coin flip: a draw of 51 to 100 out of 0 to 100, a little under one half.
			if (column % spacing == 0 && (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 101 > 50) {
				return true;
			}
			return false;
		}
		return false;
	}

	// True when every row holds at least one marked cell.
	private static boolean allRowsMarked() {
		boolean result = true;
		for (int row = 0; row < mazeRows; row++) {
			boolean found = false;
			for (int column = 0; column < 30; column++) {
				if (mazeTable[row][column]) {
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

}
