import java.util.Vector;

public final class LevelScreen {

	private static final int STATE_GAME_INIT = 3;
	private static final int STATE_GAME_INIT_LEVEL = 4;
	private static final int STATE_GAME_BEFORE_CORRECT_ASSOCIATION = 7;
	private static final int STATE_GAME_BEFORE_WRONG_ASSOCIATION = 8;
	private static final int STATE_LEVEL_RUNNING = 9;

	// flags
	private static final int FINGER_PLAY = 0x040020;

	private static String PATH_SEPARATOR = "/";

	private static void drawWordRound() {
		
		if (!answerPhase) {
			if (elapsed <= timeLimit) {
				// The bar shrinks from 240 wide to 0 as elapsed reaches timeLimit; at half the
				// limit it is 120 wide.
				Game.fillBar(Game.barTopColors[2], Game.barBottomColors[2], 0, 240 - 240 * elapsed / timeLimit, 25, 30, 1);
				Game.resetClip();
			}
			
			Game.fonts[0].setColor(6);
			String caption = Game.texts[493];
			drawCaption(caption, 60);
			
			// possible words
			for (int i = 0; i < leftWords.length; i++) {
				int x = leftXs[i];
				int y = rowYs[i];
				Game.fonts[3].measure(leftWords[i]);
				int w = TextRenderer.textWidth;
				
				// Clamps the word centre so its whole width stays between x 30 and 210; for a
				// 40-wide word the centre is kept within 50..190.
				x = Math.min(Math.max(30 + w / 2, x), 210 - w / 2);
				
				Game.fonts[3].setColor(4);
				Game.fonts[3].drawString(Game.graphics, leftWords[i], x, y, 3);
			}
			
		} else {
			
			String caption;
			if (hasTwoChoices) {
				caption = Game.texts[494];
			} else {
				caption = Game.texts[495];
			}
			Game.fonts[0].setColor(6);
			drawCaption(caption, 60);
			
			// answers
			int y = 100;
			for (int i = 0; i < helpItems.length; i++) {
				if (Game.state == STATE_GAME_BEFORE_WRONG_ASSOCIATION && i == correctIndex) {
					Game.fonts[3].setColor(1);
				} else {
					Game.fonts[3].setColor(4);
				}
				
				Game.drawButton(120, y + 35 - 20, (Game.selected == i) ? 2 : 5, (Game.selected == i));
				Game.fonts[0].setColor(6);
				Game.fonts[0].drawString(Game.graphics, helpItems[i], 120, y + 35, 3);
				Game.addTouchZone(i, 10, y + 35 - 20, 220, 41, 8);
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
			Game.stateTime = 0;
		}
	}
	
	public static void stepWordRound(int cycl) {
		
		if (cycl == 0) {
			Game.gameType = 9;
			Game.timers = new int[3];
			Game.prepareLevel();
			try {
				String path = PATH_SEPARATOR + "levels.dat";
				levelSizes = Resources.readBytes(path, 8689, 100);
				levelTimes = Resources.readBytes(path, 8789, 100);
				levelCounts = Resources.readBytes(path, 8889, 100);
				levelFlags = Resources.readBytes(path, 8989, 100);
				levelScores = Resources.readBytes(path, 9089, 100);
				levelRows = Resources.readBytes(path, 9189, 100);
				levelCols = Resources.readBytes(path, 9289, 100);
			} catch (Exception e) { throw new RuntimeException("levels.dat not found"); }
			
			Game.timers[0] = 0;
			Game.initScreen(2, 0);
			// The pause timer starts past 1500, so the first pause check does not hold the screen.
			Game.timers[2] = 3999;
		}
		
		if (cycl == 1) {
			
			Game.state = Game.nextState;
			frameCounter2++;
			
			if (Game.state != 1) {
				// Entering pause resets the pause timer and clears input so the press that paused
				// does not also resume.
				if (Game.checkPaused(true)) {
					Game.nextState = 1;
					Game.state = 1;
					Game.timers[2] = 0;
					Game.setPointer(-5, -5);
					Game.clearInput();
				}
				
				// this global procedure is called on every level
				Game.updateCommon();
			}
			
			switch (Game.state) {
			
			case 0:
				if (Game.updateIntro()) {
					setWordState(2);
				}
				break;
				
			case 1:
				Game.timers[2] += Game.deltaTime;
				// Pause stays up until 1500 ms pass or any key changes.
				if (Game.timers[2] < 1500 && (Game.keysPressed | Game.keysReleased) == 0) {
					break;
				}
				Game.leavePause();
				break;
				
			case 2:
				if (Game.updateHelp()) {
					setWordState(STATE_GAME_INIT);
				}
				break;
			 
			case STATE_GAME_INIT:
				// Integer scaling: level 50 gives 4, and levels below 12 give 0.
				Game.timers[1] = Game.level * 9 / 100;
				Game.stateTime = 0;
				
				if (wordBuckets == null) {
					
					int wordsNum = wordCount();
					int maxLen = 1;
					for (int i = 0; i < wordsNum; i++) {
						String w = wordAt(i);
						int len = w.length();
						if (len > maxLen) {
							maxLen = len;
						}
					}
					maxLen++;

					// words grouped by length
					Vector[] vects = new Vector[maxLen];
					for (int i = 0; i < maxLen; i++) {
						vects[i] = new Vector();
					}
					for (int i = 0; i < wordsNum; i++) {
						String w = wordAt(i);
						int len = w.length();
						// Buckets are indexed by word length, so a word of length L lands in slot
						// L; maxLen was bumped by one so the longest word still fits.
						vects[len].addElement(w);
					}
					
					wordBuckets = new String[maxLen][];
					for (int i = 0; i < maxLen; i++) {
						int bucketSize = vects[i].size();
						// Lengths with no words keep a null bucket, so any lookup by length must
						// skip null slots.
						if (bucketSize == 0) continue;
						wordBuckets[i] = new String[bucketSize];
						vects[i].copyInto(wordBuckets[i]);
					}
				}
				
				Game.random(3, 6);
				// Row counts are looked up by level + 1 in levelSizes and read from the parallel
				// table; the random calls around it also advance the shared generator.
				byte leftWordsNum = pickByte((byte) (Game.level + 1), levelSizes, levelTimes);
				Game.random(3, leftWordsNum);
				int helpItemsNum = pickByte((byte) (Game.level + 1), levelSizes, levelCounts);
				hasTwoChoices = pickByte((byte) (Game.level + 1), levelSizes, levelFlags) != 0;
				// Table values are in tenths of the time unit, so a stored 30 gives a limit of
				// 3000.
				timeLimit = pickByte((byte) (Game.level + 1), levelSizes, levelScores) * 100;
				answerPhase = false;
				
				leftWords = new String[leftWordsNum];
				helpItems = new String[helpItemsNum];

				for (int j = 0; j < leftWords.length; j++) {
					String str;
					// Redraws until the word is new, so this loops forever if the word list has
					// fewer distinct words than leftWordsNum.
					do {
						str = randomWord();
					} while (contains(str, leftWords));
					leftWords[j] = str;
				}
				
				if (hasTwoChoices) {
					for (int j = 0; j < helpItems.length; j++) {
						String str;
						do {
							str = randomWord();
						} while (contains(str, leftWords) || contains(str, helpItems));
						 
						helpItems[j] = str;
					}
					
					int idx1 = Game.random(0, leftWords.length - 1);
					correctIndex = Game.random(0, helpItems.length - 1);
					// In this mode the correct choice is the one word that was also shown.
					helpItems[correctIndex] = leftWords[idx1];

				} else {
					helpItems = new String[leftWords.length];
					for (int j = 0; j < leftWords.length; j++) {
						helpItems[j] = leftWords[j];
					}
					
					// shuffle
					for (int j = 0; j < helpItems.length << 2; j++) {
						int k1 = Game.random(0, helpItems.length - 1);
						int k2 = Game.random(0, helpItems.length - 1);
						if (k1 != k2) {
							String t = helpItems[k1];
							helpItems[k1] = helpItems[k2];
							helpItems[k2] = t;
						}
					}

					// Never more choices than shown words, since the choices are cut from the
					// shuffled shown list.
					helpItemsNum = Math.min(leftWords.length, helpItemsNum);
					String tmp[] = helpItems;
					helpItems = new String[helpItemsNum];
					for (int j = 0; j < helpItemsNum; j++) {
						helpItems[j] = tmp[j];
					}
					
					// the answer is a word that was not shown
					String str;
					do {
						str = randomWord();
					} while (contains(str, leftWords)); 

					correctIndex = Game.random(0, helpItems.length - 1);
					helpItems[correctIndex] = str;
				}
				
				leftXs = new int[leftWordsNum];
				rowYs = new int[leftWordsNum];
				// Row spacing is at most 30, shrinking so every row fits in 302 pixels below y
				// 100; 12 words give a spacing of 25.
				int h = Math.min(30, 302 / leftWords.length);

				// Words alternate between the left half (30..119) and the right half (121..210),
				// starting on a random side.
				int side = Game.random(0, 1);
				for (int i = 0; i < leftWordsNum; i++) {
					if (side == 0) {
						leftXs[i] = Game.random(30, 119);
						side = 1;
					} else {
						leftXs[i] = Game.random(121, 210);
						side = 0;
					}
					rowYs[i] = 100 + (h * i);
				}

				transitionTimer = 0;
				// Starts the cursor on the middle choice; with 5 choices that is index 2.
				Game.selected = helpItemsNum / 2;
				
				setWordState(STATE_GAME_INIT_LEVEL);
				break;
				
			case STATE_GAME_INIT_LEVEL:
				setWordState(STATE_LEVEL_RUNNING);
				break;

			case STATE_GAME_BEFORE_CORRECT_ASSOCIATION:
			case STATE_GAME_BEFORE_WRONG_ASSOCIATION:
				if (Game.updateResult()) {
					setWordState(STATE_GAME_INIT);
				}
				break;

			case STATE_LEVEL_RUNNING:
				
				Game.moveSelection(1, helpItems.length);
				
				// A press counts only in the answer phase after the transition countdown has
				// finished.
				if ((Game.keysPressed & FINGER_PLAY) != 0 && transitionTimer == 0 && answerPhase) {
					
					if (Game.selected == correctIndex) {
						Game.submitAnswer(true);
						setWordState(STATE_GAME_BEFORE_CORRECT_ASSOCIATION);
					} else {
						Game.submitAnswer(false);
						setWordState(STATE_GAME_BEFORE_WRONG_ASSOCIATION);
					}

				}
				elapsed += Game.deltaTime;
				// When time runs out, the word phase ends on the next draw by setting a positive
				// transition timer.
				if (elapsed > timeLimit && transitionTimer == 0 && !answerPhase) {
					transitionTimer = 1;
				}

				break;

			default:
				break;
			}
		}

		if (cycl == 2) {
			
			Game.drawHeader(Game.graphics, Game.texts[8]);

			Game.drawBackground();
			
			// All running and result states draw the board; states 0, 1 and 2 draw intro, pause or
			// help in its place.
			if (Game.state != 2 && Game.state != 1 && Game.state != 0
					|| Game.state == STATE_GAME_BEFORE_CORRECT_ASSOCIATION
					|| Game.state == STATE_GAME_BEFORE_WRONG_ASSOCIATION) {
				drawWordRound();
			} else if (Game.state == 1) {
				Game.drawPause();
			} else if (Game.state == 0) {
				Game.drawIntro();
			} else {
				Game.drawHelp(Game.helpPage);
			}

			if (Game.state == STATE_GAME_BEFORE_CORRECT_ASSOCIATION) {
				Game.drawResult(true);
			} else if (Game.state == STATE_GAME_BEFORE_WRONG_ASSOCIATION) {
				Game.drawResult(false);
			}

			if (Game.state > 0) {
				Game.drawOverlay();
			}
		}

		if (cycl == 3) {
			
			// Drops every table and generated round so the next cycle 0 reloads them from
			// levels.dat.
			levelSizes = null;
			levelTimes = null;
			levelCounts = null;
			levelFlags = null;
			levelScores = null;
			levelRows = null;
			levelCols = null;
			wordBuckets = null;
			leftWords = null;
			leftXs = null;
			rowYs = null;
			helpItems = null;
			TextRenderer.releaseCache();
		}
	}

	private static void setState(int state) {
		Game.nextState = state;
		stateFrame = -1;
	}
	
	private static void generatePuzzle() {
		Game.stateTime = 0;
		holdFrames = 0;
		highlightIndex = 0;
		blinkTimer2 = 0;
		
		byte numOnRow = pickByte((byte) (Game.level + 1), shapeData0, shapeData1);
		byte diffs = pickByte((byte) (Game.level + 1), shapeData0, shapeData2);

		correctRow = Game.random(0, 2);
		// Three rows share one length; the wrong rows start as copies of the correct row and then
		// get changes.
		puzzleRows = new int[3][numOnRow];
		for (int i = 0; i < 3; ++i)
			puzzleRows[i] = new int[numOnRow];

		shuffledRow = new int[numOnRow];

		//first set correct
		for (int idx = 0; idx < numOnRow; ++idx)
			puzzleRows[correctRow][idx] = Game.random(0, 9);

		//populate wrong instances of this array
		boolean duplicateRow;
		final int[][] group = new int[3][10];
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
						int dif = Game.random(0, numOnRow - 1);
						while (puzzleRows[idx][dif] == puzzleRows[correctRow][dif])
							puzzleRows[idx][dif] = Game.random(0, 9);
					}
				}

				final int[] row = puzzleRows[idx];
				final int[] count = group[idx];

				//number of occurrences
				for (int v = 0; v < count.length; ++v)
					count[v] = 0;
				// Digits are 0..9, so ten counters hold how often each digit occurs in the row.
				for (int col = 0; col < row.length; ++col)
					++count[row[col]];
			
				//rows must not have the same digit counts
				for (int m = 0; m < idx; ++m) {
					int[] current = group[idx];
					int[] prev = group[m];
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
			int a = Game.random(0, numOnRow - 1);
			int b = Game.random(0, numOnRow - 1);
			int temp = shuffledRow[a];
			shuffledRow[a] = shuffledRow[b];
			shuffledRow[b] = temp;
		}
		
		shakeAmount = 240;
		Game.selected = 1;
	}
	
	private static void drawPuzzle() {
		for (int i = 0; i < puzzleRows.length; i++) {
			
			int rowY = 211 + (i * 62);
			int strip = 2;
			int textColor = 4;
			if ((Game.selected == i) && (Game.state != STATE_GAME_BEFORE_WRONG_ASSOCIATION)) {
				// The selected strip flashes, alternating every 10 ticks.
				strip = ((Game.ticks % 20) < 10) ? 1 : 0;
			}
			// After a wrong answer the correct row is marked with its own strip and colour.
			if (Game.state == STATE_GAME_BEFORE_WRONG_ASSOCIATION && i == correctRow) {
				textColor = 1;
				strip = 3; // reveal the correct row
			}
			
			Game.sprites[0].drawFrame(Game.graphics, strip, 120, rowY, 0, 0, 0);
			Game.addTouchZone(i, 12, rowY - 18, 216, 37, 8);

			Game.fonts[5].setColor(textColor);
			// Digits are spaced evenly over 200 pixels centred on x 120; 4 digits give a spacing
			// of 50, starting at x 45.
			int ceil = 200 / puzzleRows[i].length;
			int xOffset = 120 - ((puzzleRows[i].length - 1) * ceil / 2);
			for (int j = 0; j < puzzleRows[i].length; j++) {
				int drawingNumber = puzzleRows[i][j];

				Game.fonts[5].drawString(Game.graphics, "" + drawingNumber, xOffset + (j * ceil) - ((j < puzzleRows[i].length / 2) ? -0 : 0), rowY, 3);
			}
		}
		// The digit is hidden on the last frames of each 6-frame cycle, so consecutive equal
		// digits still show as separate blinks.
		if (blinkTimer2 > 1) {
			Game.fonts[4].setColor(1);
			int drawingNumber = shuffledRow[highlightIndex]; 
			Game.fonts[4].drawString(Game.graphics, "" + drawingNumber, 120, 75, 3);
		}
		
		drawCaption(Game.texts[539], 140);
	}

	public static void stepPuzzleRound(int cycl) {
		
		if (cycl == 0) {
			Game.gameType = 9;
			Game.timers = new int[3];
			Game.prepareLevel();
			try {
				shapeData0 = Resources.readBytes(PATH_SEPARATOR + "levels.dat", 9389, 100);
				shapeData1 = Resources.readBytes(PATH_SEPARATOR + "levels.dat", 9489, 100);
				shapeData2 = Resources.readBytes(PATH_SEPARATOR + "levels.dat", 9589, 100);
			} catch (Exception e) { throw new RuntimeException("levels.dat not found"); }
			
			Game.timers[0] = 0;
			Game.initScreen(2, 0);
			Game.timers[2] = 3999;
		}
		
		if (cycl == 1) {
			
			Game.state = Game.nextState;
			stateFrame++;
			
			if (Game.state != 1) {
				if (Game.checkPaused(true)) {
					Game.nextState = 1;
					Game.state = 1;
					Game.timers[2] = 0;
					Game.setPointer(-5, -5);
					Game.clearInput();
				}
				
				// this global procedure is called on every level
				Game.updateCommon();
			}
			
			switch (Game.state) {
			
			case 0:
				if (Game.updateIntro()) {
					setState(2);
				}
				break;

			case 1:
				Game.timers[2] += Game.deltaTime;
				if (Game.timers[2] < 1500 && (Game.keysPressed | Game.keysReleased) == 0) {
					break;
				}
				Game.leavePause();
				break;

			case 2:
				if (Game.updateHelp()) {
					setState(STATE_GAME_INIT);
				}
				break;

			case STATE_GAME_INIT:
				Game.timers[1] = Game.level * 9 / 100;
				generatePuzzle();
				setState(STATE_GAME_INIT_LEVEL);
				break;
				
			case STATE_GAME_INIT_LEVEL:
				setState(STATE_LEVEL_RUNNING);
				break;

			case STATE_GAME_BEFORE_CORRECT_ASSOCIATION:
			case STATE_GAME_BEFORE_WRONG_ASSOCIATION:
				if (Game.updateResult()) {
					setState(STATE_GAME_INIT);
				}
				break;

			case STATE_LEVEL_RUNNING: {
				int pos = Game.selected; // previously highlighted index
				Game.moveSelection(1, puzzleRows.length);
				holdFrames++;
				if (Game.selected != pos) {
					holdFrames = 0;
				}

				if ((Game.keysPressed & FINGER_PLAY) != 0) {
					if (Game.selected == correctRow) {
						Game.submitAnswer(true);
						setState(STATE_GAME_BEFORE_CORRECT_ASSOCIATION);
					} else {
						Game.submitAnswer(false);
						setState(STATE_GAME_BEFORE_WRONG_ASSOCIATION);
					}
				}
				
				// cycle through the digits of the correct row
				if (blinkTimer2 <= 0) {
					int[] row = puzzleRows[correctRow];
					highlightIndex++;
					if (highlightIndex >= row.length) {
						highlightIndex = 0;
					}
					blinkTimer2 = 6;
				}
				blinkTimer2--;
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
			
			Game.drawHeader(Game.graphics, Game.texts[12]);
			Game.drawBackground();
			
			if (Game.state != 2 && Game.state != 1 && Game.state != 0
					|| Game.state == STATE_GAME_BEFORE_CORRECT_ASSOCIATION
					|| Game.state == STATE_GAME_BEFORE_WRONG_ASSOCIATION) {
				drawPuzzle();
			} else if (Game.state == 1) {
				Game.drawPause();
			} else if (Game.state == 0) {
				Game.drawIntro();
			} else {
				Game.drawHelp(Game.helpPage);
			}
			if (Game.state == STATE_GAME_BEFORE_CORRECT_ASSOCIATION) {
				Game.drawResult(true);
			} else if (Game.state == STATE_GAME_BEFORE_WRONG_ASSOCIATION) {
				Game.drawResult(false);
			}
			
			if (Game.state > 0) {
				Game.drawOverlay();
			}
		}
		
		if (cycl == 3) {
			
			shapeData0 = null;
			shapeData1 = null;
			shapeData2 = null;
			puzzleRows = null;
			shuffledRow = null;
			
			TextRenderer.releaseCache();
		}
	}

	private static void setPuzzleState(int state) {
		Game.nextState = state;
		frameCounter = -1;
	}
	
	private static String joinParts() {
		String s = "";
		for (int i = 0; i < maxLength; i++) {
			// Compares by reference, so only the same "-" instance is skipped.
			if (optionItems[i] == "-") continue;
			s += optionItems[i];
		}
		return s;
	}
	
	private static int power(int base, int exp) {
		// Any exponent below 1 gives 1; there is no overflow check.
		if (exp < 1) return 1;
		
		return base * power(base, exp - 1);
	}
	
	private static byte[] levelSizes;
	private static byte[] levelTimes;
	private static byte[] levelCounts;
	private static byte[] levelFlags;
	private static byte[] levelScores;
	private static byte[] levelRows;
	private static byte[] levelCols;
	private static String wordBuckets[][];
	
	//cross-cycle stored
	private static String leftWords[];
	private static int[] leftXs;
	private static int[] rowYs;
	private static String helpItems[];
	private static int correctIndex;
	private static boolean hasTwoChoices;
	private static int timeLimit;
	private static int elapsed;
	private static int transitionTimer;
	
	private static byte[] shapeData0;
	private static byte[] shapeData1;
	private static byte[] shapeData2;
	private static int[][] puzzleRows;
	private static int correctRow;
	private static int shuffledRow[];
	
	private static int stateFrame;
	
	private static int holdFrames;
	
	private static boolean answerPhase;
	private static int frameCounter2;
	private static int blinkTimer;
	private static int frameIndex;
	private static int shakeAmount;
	private static int blinkTimer2;
	private static int frameCounter;
	private static int highlightIndex;
	
	private static int columnCount;
	private static int[] counters;
	private static String statusText;
	private static byte[] levelData;
	
	private static byte[] levelRowsA;
	private static byte[] dataBytes;

	private static byte[] levelRowsD;
	private static byte[] answerBytes;

	private static boolean active;
	
	private static int maxLength;
	private static String[] optionItems;
}
