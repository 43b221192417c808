public final class LevelScreen
{
    private static String LEVEL_PATH = "/";
    private static long tickCount = 0L;
    private static int[] SLOT_MAP = {
        0, 50, 0, 52, 53, 54, 0, 56, 0
    };
    private static byte[] sessionData;
    private static int correctAnswer;
    private static String stateText;
    private static long lastSubmitTime;
    private static int modeIndex;
    private static int[] indexTable;
    private static boolean[][] cellFlags;
    private static int[] rowValues;
    private static int[] columnValues;
    private static int[] cellValues;
    private static int pointerX;
    private static int pointerY;
    private static boolean pointerVisible;
    private static int boardWidth;
    private static int boardHeight;
    private static int originX;
    private static int originY;
    private static byte[] timeTable;
    private static byte[] targetTable;
    private static byte[] rangeTable;
    private static int roundCount;
    private static int roundIndex;
    private static int hitCount;
    private static byte currentLevel;
    private static int[] scoreList;
    private static int inputValue;
    private static int missCount;
    private static int phase;
    private static int nextPhase;
    private static String titleText;
    private static byte[] columnsTable;
    private static byte[] rowsTable;
    private static byte[] lengthTable;
    private static short[] delayTable;
    private static int boardOffsetX;
    private static int boardOffsetY;
    private static int sequenceLength;
    private static int cellCount;
    private static int boardCols;
    private static int countdownMs;
    private static int patternAnswer;
    private static int sessionErrors;
    private static int targetFrames;
    private static long lastSuccessTime;
    private static long startTime;
    private static int[][] flashPattern;
    private static String answerText;
    private static String levelParams;
    private static boolean bNowVisible;
    private static boolean bFlashing;
    private static long movementStartTime;
    private static int minMoveIndex;
    private static int maxMoveIndex;
    private static int minSolutionCount;
    private static int maxSolutionCount;
    private static int maxRepeats;
    private static int maxExtraMoves;
    private static int baseCooldown;
    private static byte[] minMoveTable;
    private static byte[] maxMoveTable;
    private static byte[] minSolutionTable;
    private static byte[] maxSolutionTable;
    private static byte[] repeatTable;
    private static short[] spareTable;
    private static short[] extraMoveTable;
    private static byte[] cooldownTable;
    private static byte[][] templates;
    private static int[][] placements;
    private static int categoryIndex;
    private static int currentPosition;
    private static int solutions;
    private static int usedIndex;
    private static int targetRow;
    private static int selectedIndex;
    private static boolean[] showCorrect;
    private static boolean[] completed;
    private static boolean[] reserved;
    private static int pickedPosition;
    private static int bStartPos;
    private static byte[] levelTable;
    private static byte[] positionTable;
    private static byte[] offsetTable;
    private static byte[] fillerTable;
    private static boolean bStartPosSet;
    private static boolean bIdToInsert;

    private static void drawBoard()
    {
        if (Game.state == 9 || Game.state == 8 || Game.state == 7)
        { // answer entry and result
            for (int i = 0; i < cellCount; i++)
            {
                // Cells are laid out row by row on a 37-pixel pitch. For example, with boardCols
                // 3, cell 5 is column 2, row 1, drawn at boardOffsetX + 74, boardOffsetY + 37.
                int col = i % boardCols;
                int row = i / boardCols;
                Game.sprites[0].drawFrame(Game.graphics, 0, boardOffsetX + col * 37, boardOffsetY + row * 37, 0, 0, 0);
            }
            drawPanel(0, 260, 240, false, false, false);
            Game.fonts[0].setStyle(6);
            drawCaption(levelParams, 240);
            Game.drawInputBox(0, 301, 80, 16, 5);
            Game.graphics.setColor(0x000000);
            Game.graphics.fillRect(94, 265, 52, 31);
            Game.fonts[7].setStyle(3);
            Game.fonts[7].drawString(Game.graphics, answerText, 120, 273, 17);
            // blinking cursor behind the typed digits
            if ((targetFrames & 0x03) < 2)
            {
                final int textLen = answerText.length();
                // The cursor is drawn only while fewer than two digits are typed, matching the
                // two-digit input limit.
                if (textLen < 2)
                {
                    Game.fonts[7].measure(answerText);
                    // The text is centred on x = 120, so the cursor starts at its left edge.
                    int cursorX = 120 - Resources.textWidth / 2;
                    if (answerText.length() == 0)
                    {
                        // With no text typed, the cursor sits 7 pixels left of centre.
                        cursorX -= 7;
                    }
                    else
                    {
                        for (int c = 0; c < answerText.length(); c++)
                        {
                            if (answerText.substring(c, 1).compareTo("1") == 0)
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
                    Game.graphics.setColor(0xffffff);
                    Game.graphics.drawLine(cursorX, 292, cursorX + 14, 292);
                }
            }
        }
        else
        {
            if (bNowVisible)
            { // flashing solution pattern
                for (int i = 0; i < cellCount; i++)
                {
                    int col = i % boardCols;
                    int row = i / boardCols;
                    // sessionErrors counts the steps of the sequence shown so far and picks the
                    // flashPattern row. A 1 lights the cell.
                    if (flashPattern[sessionErrors][i] == 1)
                    {
                        Game.sprites[0].drawFrame(Game.graphics, 1, boardOffsetX + col * 37, boardOffsetY + row * 37, 0, 0, 0);
                    }
                    else
                    {
                        Game.sprites[0].drawFrame(Game.graphics, 0, boardOffsetX + col * 37, boardOffsetY + row * 37, 0, 0, 0);
                    }
                }
            }
            else
            {  // clear - all cells off
                for (int i = 0; i < cellCount; i++)
                {
                    int col = i % boardCols;
                    int row = i / boardCols;
                    Game.sprites[0].drawFrame(Game.graphics, 0, boardOffsetX + col * 37, boardOffsetY + row * 37, 0, 0, 0);
                }
            }
            // The caption is left out while a result is on screen.
            if (Game.state != 7 && Game.state != 8)
            {
                Game.fonts[0].setStyle(6);
                drawCaption(Game.texts[528], 240);
            }
        }
    }


    /**
     * action 0 loads, 1 updates once per frame, 2 draws and 3 releases the tables.
     */
    static public void stepPhase(int action)
    {
        if (action == 0)
        {
            Game.vars = new int[1];
            Game.resetScreen();

            try
            {
                // Four 100-entry tables are read from consecutive offsets in levels.dat. The last
                // one holds shorts. If a read throws, the exception is swallowed and the tables
                // keep their previous values.
                columnsTable = ResourceReader.readBytes(LEVEL_PATH + "levels.dat", 7755, 100);
                rowsTable = ResourceReader.readBytes(LEVEL_PATH + "levels.dat", 7855, 100);
                lengthTable = ResourceReader.readBytes(LEVEL_PATH + "levels.dat", 7955, 100);
                delayTable = ResourceReader.readShorts(LEVEL_PATH + "levels.dat", 8055, 100);
            }
            catch (Exception e)
            {
            }
            Game.setSoftKeys(2, 0);
            // The timer is preset above the 1500 ms limit, so state 1 reached without the fade
            // reset exits on its first update.
            Game.vars[0] = 3999;
        }


        if (action == 1)
        {
            targetFrames++;

            Game.state = Game.nextState;
            if (Game.state != 1)
            {
                // When the fade finishes, the screen moves to state 1 with its timer zeroed and
                // input cleared.
                if (Game.updateFade(true))
                {
                    Game.nextState = 1;
                    Game.state = 1;
                    Game.vars[0] = 0;
                    Game.setPointer(-5, -5);
                    Game.resetKeys();
                }
                Game.updateTransition();
            }

            switch (Game.state)
            {
                case 0:
                    if (Game.updateMenu())
                    {
                        goToPhase(2);
                    }
                    break;

                case 1:
                    Game.vars[0] += Game.frameTime;

                    // Leaves after 1.5 s or as soon as any key is pressed or held.
                    if (Game.vars[0] >= 1500 || (Game.keysPressed | Game.keysDown) != 0)
                    { // timeout or key
                        Game.exitScreen();
                    }
                    break;

                case 2:
                    if (Game.updateLoading())
                    {
                        goToPhase(3);
                    }
                    break;

                case 3:
                    setupPattern();
                    bFlashing = true;
                    bNowVisible = false;
                    startTime = System.currentTimeMillis();
                    goToPhase(4);
                    break;

                case 4: // showing the pattern sequence
                    // The first step appears 500 ms after setup. Each step then stays lit for
                    // countdownMs and dark for 500 ms before the next. For example, with
                    // countdownMs 1000 a step is lit from 0 to 1000 ms and dark until 1500 ms,
                    // when the next step begins.
                    if (bFlashing)
                    {
                        if (System.currentTimeMillis() - startTime > 500)
                        {
                            bNowVisible = true;
                            targetFrames = 0;
                            bFlashing = false;
                            lastSuccessTime = System.currentTimeMillis();
                        }
                    }
                    else
                    {
                        if (System.currentTimeMillis() - lastSuccessTime > countdownMs)
                        {
                            bNowVisible = false;
                        }
                        if (System.currentTimeMillis() - lastSuccessTime > countdownMs + 500)
                        {
                            bNowVisible = true;
                            targetFrames = 0;
                            // Advances to the next row of flashPattern and restarts the step
                            // timer.
                            sessionErrors++;
                            lastSuccessTime = System.currentTimeMillis();
                        }
                        // Once every step has been shown, input starts. sessionErrors is reset so
                        // the pattern index begins at 0 again.
                        if (sessionErrors == sequenceLength)
                        {
                            bNowVisible = false;
                            Game.inputTicks = 0;
                            goToPhase(9); // type answer
                            levelParams = Game.texts[527];
                            sessionErrors = 0;
                        }
                    }
                    break;


                case 7:
                case 8:
                    if (Game.updateResult())
                    {
                        goToPhase(3);
                    }
                    break;

                case 9: // type answer
                    // Key bits 0 to 9 stand for digits 0 to 9. If several are pressed in one
                    // frame, the lowest digit wins. At most two digits are accepted.
                    if ((Game.keysPressed & 0x000003ff) != 0 && answerText.length() < 2)
                    {
                        answerText += (Game.keysPressed & 0x00000001) != 0 ? "0" : (Game.keysPressed & 0x00000002) != 0 ? "1" : (Game.keysPressed & 0x00000004) != 0 ? "2" : (Game.keysPressed & 0x00000008) != 0 ? "3" : (Game.keysPressed & 0x00000010) != 0 ? "4" : (Game.keysPressed & 0x00000020) != 0 ? "5" : (Game.keysPressed & 0x00000040) != 0 ? "6" : (Game.keysPressed & 0x00000080) != 0 ? "7" : (Game.keysPressed & 0x00000100) != 0 ? "8" : (Game.keysPressed & 0x00000200) != 0 ? "9" : "";
                        movementStartTime = System.currentTimeMillis();
                    }

                    // The answer is submitted 500 ms after the last digit, so a second digit can
                    // still be added.
                    if (System.currentTimeMillis() - movementStartTime > 500 && answerText.length() > 0)
                    {
                        // The text holds only one or two digits here, so it parses to a value from
                        // 0 to 99.
                        int score = Integer.parseInt(answerText);
                        if (score == patternAnswer)
                        {
                            Game.setResult(true);
                            endWithResult(7);
                        }
                        else
                        {
                            Game.setResult(false);
                            endWithResult(8);
                        }
                    }
                    break;
            }
        }
        if (action == 2)
        {
            Game.drawTitle(Game.graphics, Game.texts[11]);

            Game.drawBackground();
            if ((Game.state == 2) || (Game.state == 1) || (Game.state == 0))
            {
                if (Game.state == 1)
                {
                    Game.drawIntro();
                }
                else if (Game.state == 0)
                {
                    Game.drawMenu();
                }
                else
                {
                    Game.drawLoading(Game.loadProgress);
                }
            }
            else
            {
                drawBoard();
            }

            if (Game.state == 7)
            {
                Game.drawResult(true);
            }
            else if (Game.state == 8)
            {
                Game.drawResult(false);
            }
            if (Game.state > 0)
            {
                Game.drawSoftKeys();
            }
        }

        if (action == 3)
        {
            columnsTable = null;
            rowsTable = null;
            lengthTable = null;
            delayTable = null;
            flashPattern = null;
            Resources.releaseAll();
        }
    }

    /**
     * Game.vars layout: [1] intro timer, [2] round count, [3] rounds played, [4+r] items in round
     * r, [10+r] items that paused in round r, [20+i] x position, [30+i] item type or -1, [40+i]
     * lane, [50+t] live count of type t (-1 means not spawned), [60+i] status (0 moving, 1 paused,
     * 2 leaving), [70+i] pause timer, [80] number of items paused this tick.
     */
    public static void stepLevelPhase(int action)
    {
        if (action == 0)
        {
            Game.vars = new int[81];
            Game.resetScreen();

            Game.loadSprites(2);
            try
            {
                // All ten tables are 99 entries long at consecutive offsets. The table read at
                // 13073 is not kept. If a read throws, the exception is swallowed.
                sessionData = ResourceReader.readBytes(LEVEL_PATH + "levels.dat", 12281, 99);
                minMoveTable = ResourceReader.readBytes(LEVEL_PATH + "levels.dat", 12380, 99);
                maxMoveTable = ResourceReader.readBytes(LEVEL_PATH + "levels.dat", 12479, 99);
                minSolutionTable = ResourceReader.readBytes(LEVEL_PATH + "levels.dat", 12578, 99);
                maxSolutionTable = ResourceReader.readBytes(LEVEL_PATH + "levels.dat", 12677, 99);
                repeatTable = ResourceReader.readBytes(LEVEL_PATH + "levels.dat", 12776, 99);
                spareTable = ResourceReader.readShorts(LEVEL_PATH + "levels.dat", 12875, 99);
                ResourceReader.readBytes(LEVEL_PATH + "levels.dat", 13073, 99);
                extraMoveTable = ResourceReader.readShorts(LEVEL_PATH + "levels.dat", 13172, 99);
                cooldownTable = ResourceReader.readBytes(LEVEL_PATH + "levels.dat", 13370, 99);
            }
            catch (Exception e)
            {

            }
            Game.vars[0] = 0;
            Game.setSoftKeys(2, 0);
            Game.vars[1] = 3999;
            Game.setPointer(-5, -5);
            Game.screenMode = 9;
        }


        if (action == 1)
        {
            Game.state = Game.nextState;
            if (Game.state != 1)
            {
                if (Game.updateFade(Game.state == 9))
                {
                    Game.nextState = 1;
                    Game.state = 1;
                    Game.vars[1] = 0;
                    Game.setPointer(-5, -5);
                    Game.resetKeys();
                }
                Game.updateTransition();
            }

            switch (Game.state)
            {
                case 0:
                    if (Game.updateMenu())
                    {
                        Game.nextState = 2;
                    }
                    break;

                case 1:
                    Game.vars[1] += Game.frameTime;

                    if (Game.vars[1] >= 1500 || (Game.keysPressed | Game.keysDown) != 0)
                    { // timeout or key
                        Game.exitScreen();
                    }
                    break;

                case 2:
                    if (Game.updateLoading())
                    {
                        Game.nextState = 3;
                        tickCount = 0;
                        return;
                    }
                    break;

                case 3: // generator
                {
                    // Difficulty is scaled to a table position. For example, difficulty 50 with 99
                    // entries gives 50 * 99 / 100 + 1 = 50.
                    byte diffRand = (byte)(Game.difficulty * minMoveTable.length / 100 + 1);
                    minMoveIndex = pickByte(diffRand, sessionData, minMoveTable);

                    maxMoveIndex = pickByte(diffRand, sessionData, maxMoveTable);

                    minSolutionCount = pickByte(diffRand, sessionData, minSolutionTable);

                    maxSolutionCount = pickByte(diffRand, sessionData, maxSolutionTable);

                    maxRepeats = pickByte(diffRand, sessionData, repeatTable);

                    pickShort(diffRand, sessionData, spareTable);

                    maxExtraMoves = pickShort(diffRand, sessionData, extraMoveTable);

                    baseCooldown = pickByte(diffRand, sessionData, cooldownTable);


                    if (maxMoveIndex > minMoveIndex)
                    {
                        // The mask clears the sign bit so the modulo is never negative. The result
                        // is inclusive: min 2, max 4 gives 0..2 + 2, that is 2 to 4.
                        Game.vars[2] = (Game.random.nextInt() & 0x7fffffff) % (1 + maxMoveIndex - minMoveIndex) + minMoveIndex; // round count rand(min,max)
                    }
                    else
                    {
                        Game.vars[2] = minMoveIndex;
                    }
                    // Item counts are drawn per round. Round r's count is stored at vars[4 + r].
                    for (int q = 0; q < Game.vars[2]; q++)
                    {
                        if (maxSolutionCount > minSolutionCount)
                        {
                            Game.vars[q + 4] = (Game.random.nextInt() & 0x7fffffff) % (1 + maxSolutionCount - minSolutionCount) + minSolutionCount; // items per round rand(min,max)
                        }
                        else
                        {
                            Game.vars[q + 4] = minSolutionCount;
                        }
                    }
                    Game.vars[3] = 0; // rounds played
                    Game.nextState = 10;
                    tickCount = 0;

                    // Types 0 to 4 start as not spawned.
                    for (int i = 0; i < 5; i++)
                    {
                        Game.vars[i + 50] = -1;
                    }
                    stateText = ""; // input text
                    return;
                }

                case 4: // items moving across the screen
                {
                    int n = 0;
                    Game.vars[80] = 0;
                    for (int i = 0; i < Game.vars[4 + Game.vars[3]]; i++)
                    {
                        if (Game.vars[30 + i] == -1)
                        {
                            n++;
                        }
                        else
                        {
                            if (Game.vars[60 + i] != 1)
                            { // moving
                                Game.vars[20 + i] += baseCooldown;

                                // An item reaching the centre (x 120) is clamped there and
                                // resolved once. The random value is above 25 for 74 of its 100
                                // outcomes, and those items vanish. The rest are counted as paused
                                // for this round and taken off their type's live count.
                                if (Game.vars[60 + i] == 0 && Game.vars[20 + i] >= 120)
                                {
                                    Game.vars[20 + i] = 120;
                                    boolean breaksSolution = (Game.random.nextInt() & 0x7fffffff) % 100 > 25;
                                    if (breaksSolution)
                                    {
                                        Game.vars[30 + i] = -1;
                                    }
                                    else
                                    {
                                        Game.vars[10 + Game.vars[3]]++;
                                        int nn = Game.vars[30 + i];
                                        Game.vars[50 + nn]--;
                                    }
                                    Game.vars[60 + i] = 1;
                                }
                                else
                                {
                                    // A leaving item counts as gone once it passes x 304.
                                    if (Game.vars[60 + i] == 2 && Game.vars[20 + i] > 304)
                                    {
                                        n++;
                                    }
                                }
                            }
                            else
                            { // paused in the middle
                                // A paused item waits 16 units per tick until it exceeds
                                // maxExtraMoves, then leaves. While waiting, it is counted in
                                // vars[80], which selects the animation when drawing.
                                Game.vars[70 + i] += 16;
                                if (Game.vars[70 + i] > maxExtraMoves)
                                {
                                    Game.vars[60 + i] = 2;
                                }
                                else
                                {
                                    Game.vars[80]++;
                                }
                            }
                        }
                    }
                    // The round ends only when every item has either vanished or left the screen.
                    // After the last round, answer input starts.
                    if (n == Game.vars[4 + Game.vars[3]])
                    {
                        Game.vars[3]++;
                        if (Game.vars[3] >= Game.vars[2])
                        {
                            Game.inputTicks = 0;
                            Game.nextState = 9;
                            tickCount = 0;
                            return;
                        }
                        Game.nextState = 10;
                        tickCount = 0;
                        return;
                    }
                    break;
                }

                case 7:
                    if (Game.updateResult())
                    {
                        Game.nextState = 3;
                        tickCount = 0;
                        return;
                    }
                    break;

                case 8:
                    if (Game.updateResult())
                    {
                        Game.nextState = 3;
                        tickCount = 0;
                        return;
                    }
                    break;

                case 9: // type answer
                    if (tickCount == 0)
                    {
                        // count items that got through
                        int total = 0;
                        // The answer is the total number of items minus those that paused, over
                        // all rounds. For example, rounds of 3 and 4 items with 1 and 2 paused
                        // give 4.
                        for (int i = 0; i < Game.vars[2]; i++)
                        {
                            total += Game.vars[i + 4];
                            total -= Game.vars[i + 10];
                        }
                        correctAnswer = total;
                        stateText = "";
                        lastSubmitTime = 0;
                    }
                    else
                    {
                        // Key bit i maps to digit i. Adding 48 gives the ASCII code for that
                        // digit.
                        for (int i = 0; i <= 9; i++)
                        {
                            if ((Game.keysPressed & (1 << i)) != 0)
                            {
                                if (stateText.length() < 2)
                                {
                                    Game.idleTicks = 0;
                                    stateText += (char)(i + 48);
                                    lastSubmitTime = System.currentTimeMillis();
                                }
                            }
                        }

                        if (System.currentTimeMillis() - lastSubmitTime > 500 && stateText != "")
                        {
                            int score = Integer.parseInt(stateText);
                            if (score == correctAnswer)
                            {
                                Game.nextState = 7;
                                Game.setResult(true);
                                tickCount = 0;
                            }
                            else
                            {
                                Game.nextState = 8;
                                Game.setResult(false);
                                tickCount = 0;
                            }
                        }
                    }
                    break;

                case 10: // prepare next round
                {
                    int spawnCount = Game.vars[4 + Game.vars[3]];
                    int[] indices = makeIndexList(0, 5, 5);
                    for (int i = 0; i < spawnCount; i++)
                    {
                        // Items start off-screen to the left, spaced 72 pixels apart: x = -64,
                        // -136, -208 and so on.
                        Game.vars[20 + i] = -i * 72 + -64;
                        // The type is taken from the first maxRepeats + 1 entries of the index
                        // list, so maxRepeats limits how many entries can be picked. A value of -1
                        // means an empty slot.
                        int rand1 = indices[(Game.random.nextInt() & 0x7fffffff) % (maxRepeats + 1)];
                        Game.vars[30 + i] = rand1;
                        Game.vars[40 + i] = (Game.random.nextInt() & 0x7fffffff) % 4;
                        Game.vars[60 + i] = 0; // default status
                        Game.vars[70 + i] = 0; // default step counter
                        if (rand1 != -1)
                        {
                            // A type seen for the first time moves from -1 to 0 before it is
                            // counted.
                            if (Game.vars[50 + rand1] == -1)
                            {
                                Game.vars[50 + rand1] = 0;
                            }
                            Game.vars[50 + rand1]++;
                        }
                    }

                    // The paused count for this round starts at zero.
                    Game.vars[10 + Game.vars[3]] = 0;
                    Game.nextState = 4;
                    tickCount = 0;
                    return;
                }
            }

            tickCount++;
        }

        if (action == 2)
        {
            Game.drawTitle(Game.graphics, Game.texts[6]);
            if (Game.state == 0)
            {
                Game.drawMenu();
                return;
            }
            Game.drawBackground();

            if (Game.state != 2)
            {
                Game.sprites[1].drawFrame(Game.graphics, 0, 120, 50, 0, 0, 0);
            }
            if (Game.state == 4 && tickCount > 0)
            {
                for (int i = 0; i < Game.vars[4 + Game.vars[3]]; i++)
                {
                    if (Game.vars[30 + i] >= 0)
                    {
                        // Lanes 0 to 3 are drawn at y = 62, 91, 120 and 149.
                        Game.sprites[1].drawFrame(Game.graphics, 1, Game.vars[20 + i], 62 + Game.vars[40 + i] * 29, 0, 0, 0);
                        Game.sprites[0].setVariant(0 + Game.vars[30 + i]);
                        Game.sprites[0].drawFrame(Game.graphics, 0, Game.vars[20 + i], 62 + Game.vars[40 + i] * 29, 0, 0, 0);
                    }
                }
            }
            if (Game.state != 2)
            {
                if (Game.vars[80] == 0)
                {
                    Game.sprites[1].drawAnimated(Game.graphics, 0, 0, 120, 50, 0, 0, 0);
                }
                else
                {
                    // While any item is paused, the animation frame cycles with tickCount.
                    Game.sprites[1].drawAnimated(Game.graphics, 1, (int)(tickCount % Game.sprites[1].frameCount(1)), 120, 50, 0, 0, 0);
                }
            }

            if (Game.state >= 3)
            {
                drawPanel(0, 255, 240, false, false, false); // text field
                Game.graphics.setColor(0x000000);
                Game.graphics.fillRect(93, 261, 52, 31);
                Game.fonts[7].setStyle(3);
                Game.fonts[7].drawString(Game.graphics, stateText, 120, 266, 17);
            }
            if (Game.state == 9)
            { // enter answer
                Game.fonts[0].setStyle(6);
                drawCaption(Game.texts[218], 225);
                Game.drawInputBox(0, 297, 80, 0, 5);
                // blinking cursor behind the typed digits
                if ((tickCount & 0x03) < 2)
                {
                    final int textLen = stateText.length();
                    if (textLen < 2)
                    {
                        Game.fonts[7].measure(stateText);
                        int cursorX = 120 - Resources.textWidth / 2;
                        if (stateText.length() == 0)
                        {
                            cursorX -= 7;
                        }
                        else
                        {
                            for (int c = 0; c < stateText.length(); c++)
                            {
                                if (stateText.substring(c, 1).compareTo("1") == 0)
                                {
                                    cursorX += 10;
                                }
                                else
                                {
                                    cursorX += 17;
                                }
                            }
                        }
                        Game.graphics.setColor(0xffffff);
                        Game.graphics.drawLine(cursorX, 288, cursorX + 14, 288);
                    }
                }
            }
            else if (Game.state == 1)
            {
                Game.drawIntro();
            }
            else if (Game.state == 2)
            {
                Game.drawLoading(Game.loadProgress);
            }
            else if (Game.state == 7)
            {
                Game.drawResult(true);
            }
            else if (Game.state == 8)
            {
                Game.drawResult(false);
            }
            if (Game.state > 0)
            {
                Game.drawSoftKeys();
            }
        }

        if (action == 3)
        {
            minMoveTable = null;
            maxMoveTable = null;
            minSolutionTable = null;
            maxSolutionTable = null;
            repeatTable = null;
            spareTable = null;
            extraMoveTable = null;
            cooldownTable = null;
            Resources.releaseAll();
        }
    }

    private static void prepareLevel()
    {
        resetBoard();
        // If the picked position belongs to no category, the previous bStartPos is used instead.
        pickedPosition = 1 + pickByte((byte)(Game.difficulty + 1), levelTable, positionTable);
        categoryIndex = findCategory(pickedPosition);
        if (categoryIndex == -1)
        {
            categoryIndex = findCategory(bStartPos);
        }
        else
        {
            bStartPos = pickedPosition;
        }
        byte before = pickByte((byte)(Game.difficulty + 1), levelTable, offsetTable); // solutions shown before
        // Starts `before` solutions ahead of the start, clamped to the last placement. For
        // example, bStartPos 6 and before 2 give 3.
        currentPosition = bStartPos - before - 1;
        if (currentPosition > placements[categoryIndex].length - 1)
        {
            currentPosition = placements[categoryIndex].length - 1;
        }
        showCorrect = new boolean[placements[categoryIndex].length];
        completed = new boolean[templates[categoryIndex].length];
        reserved = new boolean[templates[categoryIndex].length];
        // Every placement cell is completed and reserved. Cells before the current position are
        // shown as solved, and the current one is marked as well.
        for (int i = 0; i < placements[categoryIndex].length; i++)
        {
            completed[placements[categoryIndex][i]] = true;
            reserved[placements[categoryIndex][i]] = true;
            if (i >= currentPosition)
            {
                if (i == currentPosition)
                {
                    markCell(placements[categoryIndex][i], 2);
                }
                showCorrect[i] = false;
            }
            else
            {
                showCorrect[i] = true;
                markCell(placements[categoryIndex][i], 2);
            }
        }
        // For example, 8 placements with currentPosition 3 leave 4 to find.
        solutions = placements[categoryIndex].length - currentPosition - 1; // how many solutions left to find
        selectedIndex = usedIndex = placements[categoryIndex][currentPosition];
        int category = categoryIndex;
        int extra = pickByte((byte)(Game.difficulty + 1), levelTable, fillerTable);
        int free = 0;
        for (int i = 0; i < templates[category].length; i++)
        {
            if (!completed[i])
            {
                free++;
            }
        }
        // The filler count is capped at the number of free cells so the random loop below can
        // finish.
        if (extra > free)
        {
            extra = free;
        }
        // mark random free cells as used
        while (extra > 0)
        {
            // Picks any template cell and retries until it finds one not yet completed.
            int n = (Game.random.nextInt() & 0x7fffffff) % (templates[category].length - 1 + 1);
            if (!completed[n])
            {
                completed[n] = true;
                extra--;
            }
        }
        buildBoard();
        targetRow = 2;
        bStartPosSet = true;
        if ((Game.keysDown & 0x00000400) != 0)
        {
            bIdToInsert = true;
        }
    }

    /**
     * Finds slotId in the current placement list next to solutionId, in either order. It returns
     * the index of the earlier cell of the pair, or -1 if the two are not adjacent.
     */
    private static int findSlot(int slotId, int solutionId)
    {
        int n = placements[categoryIndex].length;
        for (int i = 0; i < n; i++)
        {
            if (placements[categoryIndex][i] == slotId)
            {
                if ((i + 1 < n) && placements[categoryIndex][i + 1] == solutionId)
                {
                    return i;
                }
                if ((i > 0) && placements[categoryIndex][i - 1] == solutionId)
                {
                    return i - 1;
                }
            }
        }
        return -1;
    }
}
