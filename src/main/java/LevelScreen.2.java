public final class LevelScreen
{

    private static String pathSeparator = "/";
    private static long elapsedTicks;

    static {
        elapsedTicks = 0L;
    }

    private static byte levelData[];
    private static int targetIndex;
    private static int lastTick;
    private static int lastInput;
    private static int columnCount;
    private static int counters[];
    private static boolean flags[][];
    private static int cellCounts[];
    private static int colCounts[];
    private static int runnerRows[];
    private static int column[];
    private static int runnerColors[];
    private static int segmentIndex;
    private static int countdown;
    private static boolean initialized;
    private static int moveState;
    private static int nextDirection;
    private static int chosenColumn;
    private static int cellType;
    private static int blinkTimer;
    private static int frameIndex;
    private static byte levelRowsA[];
    private static byte dataBytes[];
    private static byte answerBytes[];
    private static byte levelRowsD[];
    private static boolean answerPhase;
    private static String helpText;
    private static byte iconData[];
    private static byte levelDataB[];
    private static byte keyBuffer[];
    private static byte indexBuffer[];
    private static byte levelDataE[];
    private static int stateTicks;
    private static int boardStates[][];
    private static int slotTypes[];
    private static int selectedSlot;
    private static int targetCount;
    private static int targetTiles[][];
    private static int targetOffset;
    private static int maxIndex;
    private static int frameCount;
    private static int entryCount;
    private static Object entries[];
    private static int entryFlags[];
    private static long entryTimes[];

    // Builds a random ladder layout and places the runners at the top of it.
    private static void generateLevel(int maxRow, int rows, int cols)
    {
        GameCanvas.inputLatch = 0;
        if(GameCanvas.difficultyMode == 1)
            lastTick = 3;
        else
            lastTick = 1;
        // Never uses more runners than there are columns, so each runner can get its own column.
        if(maxRow < lastTick)
            lastTick = maxRow;
        columnCount = maxRow;
        // Centres the ladder in a 240-pixel width: columns sit 3 cells apart at 10 pixels per
        // cell. With 4 columns the span is 10 cells, or 100 pixels, so the left edge is (240 -
        // 100) / 2 = 70.
        lastInput = (240 - 10 * (3 * (columnCount - 1) + 1)) >> 1;
        setupItemList(lastInput, 268, 22, 41, 8, 0, 0xff00, 0x315c6b, 0x4689bd, 0xc5e7ff, 0, GameCanvas.iconImages[0], 6, GameCanvas.iconImages[0], 6, 2);
        for(int i = 0; i < columnCount; i++)
        {
            // Posts are placed every third cell, so column i sits at grid x = 3 * i.
            counters[i] = i * 3;
            // Each column gets a letter label, starting at 'A' for column 0.
            String txt = (new StringBuffer()).append("").append((char)((65 + i) % 0x10000)).toString();
            entries[entryCount] = txt;
            entryFlags[entryCount] = 1;
            entryTimes[entryCount] = 0L;
            entryCount++;
            for(int row = 0; row < 30; row++)
                flags[i][row] = false;

        }

        for(int i = 0; i <= 30; i++)
            cellCounts[i] = 0;

        segmentIndex = 0;
        countdown = 0;
        moveState = 3;
        GameCanvas.spriteSets[0].setFrame(1, true);
        initialized = false;
        // Picks a colour index from 0 to 2, and the other runners follow it in order. In
        // difficulty mode 1 the help text names this colour.
        runnerColors[0] = (GameCanvas.random.nextInt() & 0x7fffffff) % 3;
        if(GameCanvas.difficultyMode == 1)
        {
            String txt = GameCanvas.strings[231];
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
            txt = GameCanvas.replaceToken(txt, "%1", (new StringBuffer()).append("^").append(Integer.toHexString(colorCode)).append(GameCanvas.strings[stringIndex]).append("^").append(Integer.toHexString(6)).toString());
            helpText = txt;
        } else
        {
            helpText = GameCanvas.strings[230];
        }
        int usedColumns = 0;
        for(int m = 0; m < lastTick; m++)
        {
            runnerColors[m] = (runnerColors[0] + m) % 3;
            do
                column[m] = (GameCanvas.random.nextInt() & 0x7fffffff) % (columnCount - 1 + 1);
            while((usedColumns & 1 << column[m]) != 0);
            usedColumns |= 1 << column[m];
            colCounts[m] = counters[column[m]];
        }

        int currentColumn = column[0];
        // Splits the 30 rows evenly among rows + 1 segments. For example, rows = 4 gives segments
        // of 6 rows, and the last segment takes whatever remains.
        int segmentLength = 30 / (rows + 1);
        runnerRows[0] = 0;
        for(int i = 0; i <= rows; i++)
        {
            int segmentStart = runnerRows[0];
            int length = segmentLength;
            if(i == rows)
            {
                length = 30 - runnerRows[0];
                // The final segment ends on row 29, the bottom row, so the path always reaches the
                // foot of the ladder.
                runnerRows[0] = 29;
            } else
            {
                runnerRows[0] += segmentLength;
            }
            int spacing;
            // Spacing can never be 0, because it is passed on to canPlace as a minimum gap.
            if((spacing = length / (cols + 1)) == 0)
                spacing = 1;
            // The path turns left when a random test passes, and always turns left in the last
            // column, since it cannot go further right. The combined test can still pick left
            // while in column 0, which the guard below rejects by throwing.
            if(currentColumn != 0 && ((GameCanvas.random.nextInt() & 0x7fffffff) % ((GameCanvas.random.nextInt() & 0x7fffffff) % 10 + 10 - (GameCanvas.random.nextInt() & 0x7fffffff) % 10 + 1) + (GameCanvas.random.nextInt() & 0x7fffffff) % 10 <= (GameCanvas.random.nextInt() & 0x7fffffff) % 30 || currentColumn >= columnCount - 1))
            {
                // The runner's path turns left at the end of this segment
                if(currentColumn <= 0)
                    throw new RuntimeException("WTF?");
                // The sign of each cellCounts entry sets the turn direction: negative means left,
                // positive means right. The absolute value is how many rows the runner moves down
                // in that segment.
                cellCounts[i] = -length;
                // A left turn uses the rung that starts in the column to the left, because the
                // rung at flags[c] joins column c to column c+1.
                flags[currentColumn - 1][runnerRows[0]] = true;
                for(int col = 0; col < currentColumn - 1; col++)
                {
                    for(int row = segmentStart + 1; row <= runnerRows[0]; row++)
                        if(row == runnerRows[0])
                        {
                            // On the turning row, the column just left of the runner's rung gets
                            // no extra rung. Otherwise two rungs would meet at one post on the
                            // same row.
                            if(col < currentColumn - 2 && canPlace(col, row, spacing))
                                flags[col][row] = true;
                        } else
                        if(canPlace(col, row, spacing))
                            flags[col][row] = true;

                }

                for(int col = currentColumn + 1; col < columnCount; col++)
                {
                    for(int row = segmentStart + 1; row <= runnerRows[0]; row++)
                        if(canPlace(col, row, spacing))
                            flags[col][row] = true;

                }

                currentColumn--;
            } else
            {
                // The runner's path turns right at the end of this segment
                cellCounts[i] = length;
                flags[currentColumn][runnerRows[0]] = true;
                for(int col = 0; col < currentColumn - 1; col++)
                {
                    for(int row = segmentStart + 1; row <= runnerRows[0]; row++)
                        if(canPlace(col, row, spacing))
                            flags[col][row] = true;

                }

                for(int col = currentColumn + 1; col < columnCount; col++)
                {
                    for(int row = segmentStart + 1; row <= runnerRows[0]; row++)
                        if(row == runnerRows[0])
                        {
                            // On the turning row the rung is placed one column further right, at
                            // col + 1. This keeps it from touching the rung the runner uses at
                            // currentColumn. The col < columnCount - 1 check keeps col + 1 inside
                            // the array.
                            if(col < columnCount - 1 && canPlace(col, row, spacing))
                                flags[col + 1][row] = true;
                        } else
                        if(canPlace(col, row, spacing))
                            flags[col][row] = true;

                }

                currentColumn++;
            }
        }

        // Generates the level again if the layout fails checkLayout. The recursive call rebuilds
        // everything, but the reset code after it then runs again on the outer call.
        if(!checkLayout())
            generateLevel(maxRow, rows, cols);
        // Moves the lead runner back to the top after generation, since generation used
        // runnerRows[0] as a scratch row cursor. Segment 0 is then loaded into countdown and its
        // turn into nextDirection.
        runnerRows[0] = 0;
        colCounts[0] = counters[column[0]];
        countdown = Math.abs(cellCounts[0]);
        nextDirection = cellCounts[0] <= 0 ? 1 : 2;
        segmentIndex = 1;
        // Starts the answer cursor at the middle column.
        GameCanvas.selectedOption = maxRow >> 1;
        answerPhase = false;
    }

    public static void runStageOne(int i)
    {
        if(i == 0)
        {
            GameCanvas.timers = new int[9];
            elapsedTicks = 0L;
            GameCanvas.resetTimers();
            GameCanvas.timers[0] = 0;
            GameCanvas.setCounter(3, 0);
            GameCanvas.timers[3] = 3999;
            counters = new int[8];
            flags = new boolean[8][30];
            cellCounts = new int[31];
            try
            {
                // Reads four 98-byte tables that lie back to back in levels.dat, each at an offset
                // 98 bytes after the last. The first table is the key column that lookupByte
                // searches by level number.
                levelRowsA = ResourceReader.readBytes((new StringBuffer()).append(pathSeparator).append("levels.dat").toString(), 11289, 98);
                dataBytes = ResourceReader.readBytes((new StringBuffer()).append(pathSeparator).append("levels.dat").toString(), 11387, 98);
                answerBytes = ResourceReader.readBytes((new StringBuffer()).append(pathSeparator).append("levels.dat").toString(), 11485, 98);
                levelRowsD = ResourceReader.readBytes((new StringBuffer()).append(pathSeparator).append("levels.dat").toString(), 11583, 98);
                colCounts = new int[3];
                runnerRows = new int[3];
                column = new int[3];
                runnerColors = new int[3];
            }
            catch(Exception e)
            {
                throw new RuntimeException("levels.dat not found");
            }
            GameCanvas.screenId = 8;
        }
        if(i == 1)
        {
            elapsedTicks++;
            GameCanvas.screenState = GameCanvas.nextState;
            if(GameCanvas.screenState != 1)
            {
                if(GameCanvas.isReturn(GameCanvas.screenState == 8))
                {
                    GameCanvas.nextState = 1;
                    GameCanvas.screenState = 1;
                    GameCanvas.timers[3] = 0;
                    GameCanvas.moveBar(-5, -5);
                    GameCanvas.clearKeys();
                }
                GameCanvas.updateCommon();
            }
            switch(GameCanvas.screenState)
            {
            case 0: // '\0'
                if(GameCanvas.isStartPressed())
                    GameCanvas.nextState = 3;
                break;

            case 1: // '\001'
                GameCanvas.timers[3] += GameCanvas.frameDelta;
                if(GameCanvas.timers[3] >= 1500 || (GameCanvas.pressedKeys | GameCanvas.heldKeys) != 0)
                    GameCanvas.closeInfo();
                break;

            case 3: // '\003'
                if(GameCanvas.isIntroDone())
                    GameCanvas.nextState = 4;
                break;

            case 4: // '\004'
                GameCanvas.timers[2] = (GameCanvas.currentLevel * 9) / 100;
                byte columns;
                // Never allows more than 8 columns, because counters and flags are sized for 8.
                if((columns = lookupByte((byte)(GameCanvas.currentLevel + 1), levelRowsA, dataBytes)) > 8)
                    columns = 8;
                generateLevel(columns, lookupByte((byte)(GameCanvas.currentLevel + 1), levelRowsA, answerBytes), lookupByte((byte)(GameCanvas.currentLevel + 1), levelRowsA, levelRowsD));
                GameCanvas.nextState = 8;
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
                    if(!initialized)
                    {
                        moveState = 0;
                        initialized = true;
                    }
                    switch(moveState)
                    {
                    case 0: // '\0'
                        if(countdown == 0)
                        {
                            // A zero in cellCounts marks the end of the path. The pick is correct
                            // only if the chosen column, counted from 1, matches where the runner
                            // stopped.
                            if(cellCounts[segmentIndex] == 0)
                            {
                                moveState = 3;
                                if(chosenColumn == column[0] + 1)
                                {
                                    GameCanvas.spriteSets[0].setFrame(5, true);
                                    GameCanvas.nextState = 6;
                                    GameCanvas.registerResult(true);
                                    break;
                                }
                                GameCanvas.spriteSets[0].setFrame(3, true);
                                GameCanvas.nextState = 7;
                                GameCanvas.registerResult(false);
                                break;
                            }
                            countdown = Math.abs(cellCounts[segmentIndex]);
                            moveState = nextDirection;
                            // Changes the runner's column index as soon as the sideways move
                            // begins. Cases 1 and 2 then slide colCounts toward that column's x
                            // position, one cell per step.
                            if(moveState == 2)
                                column[0]++;
                            else
                                column[0]--;
                            if(cellCounts[segmentIndex] > 0)
                                nextDirection = 2;
                            else
                                nextDirection = 1;
                            segmentIndex++;
                            break;
                        }
                        countdown--;
                        runnerRows[0]++;
                        break;

                    case 1: // '\001'
                        // Slides left one cell per step until the runner reaches the target
                        // column's post, then goes back to moving down.
                        if(colCounts[0] > counters[column[0]])
                            colCounts[0]--;
                        else
                            moveState = 0;
                        break;

                    case 2: // '\002'
                        if(colCounts[0] < counters[column[0]])
                            colCounts[0]++;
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
                if(GameCanvas.isResultDone())
                    GameCanvas.nextState = 4;
                break;

            case 8:
                GameCanvas.updateAnimation(0, columnCount);
                // Key mask 0x40020 confirms the choice. chosenColumn is counted from 1, to match
                // the check of column[0] + 1 at the end of the path.
                if((GameCanvas.pressedKeys & 0x40020) != 0 && (chosenColumn = GameCanvas.selectedOption + 1) > 0)
                {
                    GameCanvas.nextState = 5;
                    GameCanvas.spriteSets[0].setFrame(0, true);
                }
                break;
            }
        }
        if(i == 2)
        {
            GameCanvas.drawBackground(GameCanvas.graphics, GameCanvas.strings[0]);
            GameCanvas.drawStatusBar();
            if((GameCanvas.screenState == 3 || GameCanvas.screenState == 1 || GameCanvas.screenState == 0) && GameCanvas.screenState != 6 && GameCanvas.screenState != 7)
            {
                if(GameCanvas.screenState == 1)
                    GameCanvas.drawInfo();
                else
                if(GameCanvas.screenState == 0)
                    GameCanvas.drawStart();
                else
                    GameCanvas.drawMenu(GameCanvas.menuIndex);
            } else
            {
                drawCenteredText(helpText, 245);
                if(GameCanvas.spriteSets[0].getState() != 5)
                {
                    for(int runner = 0; runner < lastTick; runner++)
                        GameCanvas.spriteSets[0].drawAt(GameCanvas.graphics, 11, lastInput + colCounts[runner] * 10 + 5, 39 + runnerRows[runner] * 6 + 3, 0, 0, 0);

                }
                int duration = GameCanvas.spriteSets[1].getFrameDuration(0, frameIndex);
                if(blinkTimer > duration)
                {
                    blinkTimer = 0;
                    frameIndex = (frameIndex + 1) % GameCanvas.spriteSets[1].getFrameCount(0);
                }
                blinkTimer++;
                // This loop runs only once, with pass = 1.
                for(int pass = 1; pass < 2; pass++)
                {
                    for(int row = 0; row < 30; row++)
                    {
                        for(int col = 0; col < columnCount; col++)
                        {
                            if(row == 0)
                                cellType = 0;
                            else
                                cellType = 1;
                            // The top row uses a different post frame, cellType 0, from the rows
                            // below it.
                            GameCanvas.spriteSets[1].drawFrame(GameCanvas.graphics, cellType, frameIndex, lastInput + 10 * counters[col], 39 + row * 6, 0, 0, 0);
                        }

                    }

                    // Row 29 is never drawn as a rung, even if its flag is set.
                    for(int col = 0; col < columnCount - 1; col++)
                    {
                        for(int row = 0; row < 29; row++)
                        {
                            if(!flags[col][row])
                                continue;
                            // A rung covers every cell from one post to the next. The two end
                            // cells use cap frames 3 and 4, and the cells between use frame 2.
                            for(int x = counters[col]; x <= counters[col + 1]; x++)
                            {
                                if(x == counters[col])
                                    cellType = 3;
                                else
                                if(x == counters[col + 1])
                                    cellType = 4;
                                else
                                    cellType = 2;
                                GameCanvas.spriteSets[1].drawFrame(GameCanvas.graphics, cellType, frameIndex, lastInput + x * 10, 39 + row * 6, 0, 0, 0);
                            }

                        }

                    }

                }

                for(int runner = 0; runner < lastTick; runner++)
                {
                    GameCanvas.spriteSets[0].setSpriteIndex(runnerColors[runner]);
                    GameCanvas.spriteSets[0].drawSprite(GameCanvas.graphics, 0, lastInput + colCounts[runner] * 10 + 5, 39 + runnerRows[runner] * 6 + 3, 0, 0, 0, runner == 0);
                }

                drawItems(false);
            }
            if(GameCanvas.screenState == 6)
                GameCanvas.setDialog(true);
            else
            if(GameCanvas.screenState == 7)
                GameCanvas.setDialog(false);
            if(GameCanvas.screenState > 0)
                GameCanvas.drawOverlay();
        }
        if(i == 3)
        {
            // Drops the per-stage arrays on exit. Entering the stage again with i == 0 allocates
            // them anew.
            counters = null;
            flags = null;
            cellCounts = null;
            levelRowsA = null;
            dataBytes = null;
            answerBytes = null;
            levelRowsD = null;
            colCounts = null;
            runnerRows = null;
            column = null;
            runnerColors = null;
            Resources.release();
        }
    }

    private static void setStageOneState(int i)
    {
        GameCanvas.nextState = i;
        // Resets stateTicks to -1. The update step adds one before any state handling, so the
        // first frame in the new state sees 0.
        stateTicks = -1;
    }

    private static void drawPuzzle2()
    {
        // Centres the row of boards, which sit 64 pixels apart: 32 to the operator icon and 32
        // more to the next board. The 65 in the formula makes the centring slightly different from
        // that spacing.
        int i = 120 - (65 * (boardStates.length - 1)) / 2;
        for(int slot = 0; slot < boardStates.length; slot++)
        {
            // The hidden board is drawn as sprite frame 15 until the result state, state 7, shows
            // it.
            if(slot != selectedSlot || GameCanvas.screenState == 7)
                drawRow(boardStates[slot], i, 129);
            else
                GameCanvas.spriteSets[0].drawAt(GameCanvas.graphics, 15, i, 129, 0, 0, 0);
            GameCanvas.graphics.setColor(0xb0b0b0);
            GameCanvas.graphics.drawRect(i - 21, 108, 41, 41);
            i += 32;
            if(slot < slotTypes.length)
                GameCanvas.spriteSets[0].drawAt(GameCanvas.graphics, slotTypes[slot], i, 129, 0, 0, 0);
            i += 32;
        }

        // Centres the answer candidates, which sit 60 pixels apart.
        i = 120 - (60 * (targetTiles.length - 1)) / 2;
        for(int slot = 0; slot < targetTiles.length; slot++)
        {
            int y = 324;
            int frame = -1;
            // State 8 is the wrong-answer state. There the correct candidate is highlighted and
            // the others slide downward.
            if(slot != GameCanvas.selectedOption || GameCanvas.screenState == 8)
            {
                frame = 18;
                if(GameCanvas.screenState == 8)
                    if(slot == targetIndex)
                    {
                        frame = 17;
                    } else
                    {
                        frame = -1;
                        y += targetOffset;
                    }
            } else
            if(GameCanvas.screenState == 7)
                frame = 19;
            else
            if((GameCanvas.frameCounter % 20) < 10)
                frame = 16;
            else
                frame = 17;
            if(frame != -1)
                GameCanvas.spriteSets[0].drawAt(GameCanvas.graphics, frame, i, y, 0, 0, 0);
            drawRow(targetTiles[slot], i, y);
            GameCanvas.drawTile(slot, i - 24, y - 24, 48, 48, 8);
            i += 60;
        }

        if(GameCanvas.screenState == 8)
            targetOffset = (targetOffset * 180) / 100;
        int textY = 228;
        drawCenteredText(GameCanvas.strings[538], textY);
    }

    private static int randomSlot(int i)
    {
        int slot;
        // Returns a tile index in column slot i of a grid 4 tiles wide, or -1 for an empty tile. A
        // randomRange result of -1 maps to a negative index, which is then clamped to -1.
        if((slot = GameCanvas.randomRange(-1, maxIndex - 1) * 4 + i) < 0)
            slot = -1;
        return slot;
    }

    private static void drawRow(int tiles[], int x, int y)
    {
        // Every tile array has exactly 4 entries. Entries below 0 are left empty.
        for(int n = 0; n < 4; n++)
        {
            int tile;
            if((tile = tiles[n]) >= 0)
                GameCanvas.spriteSets[0].drawAt(GameCanvas.graphics, tile, x, y, 0, 0, 0);
        }

    }

    public static void runStageTwo(int i)
    {
        if(i == 0)
        {
            GameCanvas.screenId = 9;
            GameCanvas.timers = new int[3];
            GameCanvas.resetTimers();
            try
            {
                // Reads five 100-byte tables, each following the last in levels.dat. lookupByte
                // uses iconData as the key column for the current level.
                iconData = ResourceReader.readBytes((new StringBuffer()).append(pathSeparator).append("levels.dat").toString(), 1666, 100);
                levelDataB = ResourceReader.readBytes((new StringBuffer()).append(pathSeparator).append("levels.dat").toString(), 1766, 100);
                keyBuffer = ResourceReader.readBytes((new StringBuffer()).append(pathSeparator).append("levels.dat").toString(), 1866, 100);
                indexBuffer = ResourceReader.readBytes((new StringBuffer()).append(pathSeparator).append("levels.dat").toString(), 1966, 100);
                levelDataE = ResourceReader.readBytes((new StringBuffer()).append(pathSeparator).append("levels.dat").toString(), 2066, 100);
            }
            catch(Exception e1)
            {
                throw new RuntimeException("levels.dat not found");
            }
            GameCanvas.timers[0] = 0;
            GameCanvas.setCounter(2, 0);
            GameCanvas.timers[2] = 3999;
        }
        if(i == 1)
        {
            GameCanvas.screenState = GameCanvas.nextState;
            stateTicks++;
            if(GameCanvas.screenState != 1)
            {
                if(GameCanvas.isReturn(true))
                {
                    GameCanvas.nextState = 1;
                    GameCanvas.screenState = 1;
                    GameCanvas.timers[2] = 0;
                    GameCanvas.moveBar(-5, -5);
                    GameCanvas.clearKeys();
                }
                GameCanvas.updateCommon();
            }
            switch(GameCanvas.screenState)
            {
            case 0: // '\0'
                if(GameCanvas.isStartPressed())
                    setStageOneState(2);
                break;

            case 1: // '\001'
                GameCanvas.timers[2] += GameCanvas.frameDelta;
                if(GameCanvas.timers[2] >= 1500 || (GameCanvas.pressedKeys | GameCanvas.heldKeys) != 0)
                    GameCanvas.closeInfo();
                break;

            case 2: // '\002'
                if(GameCanvas.isIntroDone())
                    setStageOneState(3);
                break;

            case 3: // '\003'
                GameCanvas.timers[1] = (GameCanvas.currentLevel * 9) / 100;
                GameCanvas.inputLatch = 0;
                byte boardCount = lookupByte((byte)(GameCanvas.currentLevel + 1), iconData, levelDataB);
                GameCanvas.randomRange(0, 1);
                int twoOperators = lookupByte((byte)(GameCanvas.currentLevel + 1), iconData, keyBuffer) != 0 ? 1 : 0;
                targetCount = GameCanvas.randomRange(3, 4);
                // This overwrites the random targetCount set on the line above. The same happens
                // with the value of 4 for maxIndex.
                targetCount = lookupByte((byte)(GameCanvas.currentLevel + 1), iconData, indexBuffer);
                maxIndex = 4;
                maxIndex = lookupByte((byte)(GameCanvas.currentLevel + 1), iconData, levelDataE);
                boardStates = new int[(int)boardCount][];
                for(int n = 0; n < boardStates.length; n++)
                    boardStates[n] = new int[4];

                // Boards alternate with operator slots, so there is one fewer operator than there
                // are boards.
                slotTypes = new int[(int)boardCount - 1];
                for(int n = 0; n < slotTypes.length; n++)
                    slotTypes[n] = GameCanvas.randomRange(12, 14);

                // Regenerate until no board and no candidate is completely empty
                boolean retry;
                do
                {
                    retry = false;
                    // Exactly one operator becomes type 14, a copy. When twoOperators is set, a
                    // different operator becomes type 13, and the rest are type 12.
                    int copyIndex = GameCanvas.randomRange(0, slotTypes.length - 1);
                    int splitIndex = -1;
                    if(twoOperators != 0)
                        while(splitIndex < 0 || splitIndex == copyIndex) 
                            splitIndex = GameCanvas.randomRange(0, slotTypes.length - 1);
                    for(int n = 0; n < slotTypes.length; n++)
                    {
                        int type;
                        if(n == copyIndex)
                            type = 14;
                        else
                        if(n == splitIndex)
                            type = 13;
                        else
                            type = 12;
                        slotTypes[n] = type;
                    }

                    int first[] = new int[4];
                    for(int n = 0; n < 4; n++)
                        first[n] = randomSlot(n);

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
                            int operator = slotTypes[n];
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
                                            int tile = randomSlot(part);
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
                    selectedSlot = GameCanvas.randomRange(0, boardStates.length - 1);
                    int hidden[] = boardStates[selectedSlot];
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
                                // randomSlot can return more than one value for that part.
                                if((tile = randomSlot(part)) != hidden[part])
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
                GameCanvas.selectedOption = targetCount / 2;
                setStageOneState(4);
                break;

            case 4: // '\004'
                setStageOneState(9);
                break;

            case 7: // '\007'
            case 8: // '\b'
                if(GameCanvas.isResultDone())
                    setStageOneState(3);
                break;

            case 9: // '\t'
                GameCanvas.updateAnimation(0, targetCount);
                if((GameCanvas.pressedKeys & 0x40020) != 0)
                    if(GameCanvas.selectedOption == targetIndex)
                    {
                        GameCanvas.registerResult(true);
                        setStageOneState(7);
                    } else
                    {
                        GameCanvas.registerResult(false);
                        setStageOneState(8);
                    }
                break;

            default:
                break;
            }
        }
        if(i == 2)
        {
            GameCanvas.drawBackground(GameCanvas.graphics, GameCanvas.strings[1]);
            GameCanvas.drawStatusBar();
            if((GameCanvas.screenState == 2 || GameCanvas.screenState == 1 || GameCanvas.screenState == 0) && GameCanvas.screenState != 7 && GameCanvas.screenState != 8)
            {
                if(GameCanvas.screenState == 1)
                    GameCanvas.drawInfo();
                else
                if(GameCanvas.screenState == 0)
                    GameCanvas.drawStart();
                else
                    GameCanvas.drawMenu(GameCanvas.menuIndex);
            } else
            {
                drawPuzzle2();
            }
            if(GameCanvas.screenState == 7)
                GameCanvas.setDialog(true);
            else
            if(GameCanvas.screenState == 8)
                GameCanvas.setDialog(false);
            if(GameCanvas.screenState > 0)
                GameCanvas.drawOverlay();
        }
        if(i == 3)
        {
            iconData = null;
            levelDataB = null;
            keyBuffer = null;
            indexBuffer = null;
            levelDataE = null;
            boardStates = null;
            slotTypes = null;
            targetTiles = null;
            Resources.release();
        }
    }

    private static void setStageTwoState(int i)
    {
        GameCanvas.nextState = i;
        frameCount = -1;
    }

}
