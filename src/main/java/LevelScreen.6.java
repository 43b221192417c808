public final class LevelScreen {
    private static String resPath = "/";
    private static long stageTicks = 0L;
    private static int[] slotValues = {0, 50, 0, 52, 53, 54, 0, 56, 0};
    private static byte[] mazeRows;
    private static int shownAnswer;
    private static String message;
    private static long startTime;
    private static int[] marks;
    private static boolean[][] flags;
    private static int[] trackX;
    private static int[] trackY;
    private static int[] trackSpeed;
    private static int[] trackKind;
    private static int[] trackOrder;
    private static int trackTotal;
    private static boolean trackMoving;
    private static int trackSelected;
    private static int markerX;
    private static int markerY;
    private static byte[] tileData;
    private static byte[] tileShapes;
    private static int tileCount;
    private static int tileIndex;
    private static byte tileDirection;
    private static int tileLeft;
    private static int tileTop;
    private static int tileWidth;
    private static int tileHeight;
    private static int stepTime;
    private static int answerIndex;
    private static int wrongChoice;
    private static byte[] mazeCols;
    private static byte[] mazeSpeeds;
    private static byte[] mazeTargets;
    private static byte[] mazeColors;
    private static int[] basePositions;
    private static short[] rowSpeeds;
    private static short[] bounceOffsets;
    private static short[] bounceStart;
    private static short[] bounceEnd;
    private static int pickedIndex;
    private static boolean revealing;
    private static int revealTicks;
    private static int revealIndex;
    private static int[] shapeFrames;
    private static int[][] shapesByCategory;
    private static int[] colorFrames;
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
    private static int frameCount;
    private static int correctAnswer;
    private static String questionText;
    private static int[] rowOccupancy;
    private static String typedAnswer;
    private static int bobOffset;
    private static int bobLimit;
    private static boolean bobDescending;
    private static byte[] levelPatternCounts;
    private static byte[] levelGridCols;
    private static byte[] levelGridRows;
    private static short[] levelDelays;
    private static int gridOriginX;
    private static int gridOriginY;
    private static int patternCount;
    private static int cellCount;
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
     * reveal. Rows whose vars[i + 39] is -1 are skipped.
     */
    private static void advanceRows() {
        for (int i = 0; i < GameCanvas.vars[2]; i++) {
            if (GameCanvas.vars[i + 39] != -1) {
                // ping-pong through the bounce offsets
                int s;
                if ((s = GameCanvas.vars[i + 75]) > bounceEnd[i]) {
                    // Mirrors the counter back down once it passes bounceEnd, so the offsets are
                    // walked up and then down. With bounceEnd 10, a counter of 11 reads offset 10
                    // and 12 reads offset 9.
                    s = bounceEnd[i] + bounceEnd[i] - s + 1;
                }
                GameCanvas.vars[i + 12] = bounceOffsets[s] << 16;
                // The counter wraps at bounceStart + 2 * (bounceEnd - bounceStart). With start 2
                // and end 10 it wraps at 18, which mirrors to offset 3, and then restarts at 2.
                if (GameCanvas.vars[i + 75] >= bounceStart[i] + (bounceEnd[i] - bounceStart[i] << 1)) {
                    GameCanvas.vars[i + 75] = bounceStart[i];
                } else {
                    GameCanvas.vars[i + 75]++;
                }
                // positions are 16.16 fixed point
                if (GameCanvas.vars[i + 3] >> 16 < 24) {
                    // 1572864 is 24 << 16. The position is clamped back to the left edge and the
                    // speed is flipped, so it never drifts past the limit.
                    GameCanvas.vars[i + 3] = 1572864;
                    GameCanvas.vars[i + 21] = -GameCanvas.vars[i + 21];
                } else if (GameCanvas.vars[i + 3] >> 16 > 216) {
                    // 14155776 is 216 << 16, the right-hand limit in the same 16.16 format.
                    GameCanvas.vars[i + 3] = 14155776;
                    GameCanvas.vars[i + 21] = -GameCanvas.vars[i + 21];
                }
                // Speed is in 16.16 units per second and stepTime is in milliseconds. A speed of
                // 65536 over a 50 ms step moves 3276, about 0.05 pixel.
                GameCanvas.vars[i + 3] += GameCanvas.vars[i + 21] * stepTime / 1000;
            }
        }
        int picked = -1;
        for (int i = 0; i < GameCanvas.vars[2]; i++) {
            // Row i answers to key bit 2 << vars[i + 102]. Only the first matching row counts, and
            // only while nothing has been picked, so held keys cannot change a choice already
            // made.
            if ((GameCanvas.keysPressed & 2 << GameCanvas.vars[i + 102]) != 0 && pickedIndex == -1) {
                GameCanvas.inputDelay = 0;
                picked = i;
                break;
            }
        }
        if (picked >= 0) {
            pickedIndex = picked;
            if (picked == answerIndex) {
                GameCanvas.onAnswer(true);
                GameCanvas.nextPhase = 5;
                GameCanvas.phase = 5;
                wrongChoice = -1;
            } else {
                GameCanvas.onAnswer(false);
                GameCanvas.nextPhase = 6;
                GameCanvas.phase = 6;
                wrongChoice = picked;
            }
            // The correct row is recorded for drawing whichever way the pick went.
            shownAnswer = answerIndex;
            // This sets the same three values once for every row other than the answer. The net
            // effect is a single restart of the reveal whenever there is more than one row.
            for (int i = 0; i < GameCanvas.vars[2]; i++) {
                if (i != answerIndex) {
                    revealing = true;
                    revealTicks = 0;
                    revealIndex = -1;
                }
            }
        }
        // revealIndex only advances on even ticks because of short-circuit evaluation, so one row
        // is revealed every two frames. The answer row and the picked row keep their state.
        if (revealing && ++revealTicks % 2 == 0 && ++revealIndex != answerIndex && revealIndex != pickedIndex) {
            GameCanvas.vars[39 + revealIndex] = 4;
            GameCanvas.vars[48 + revealIndex] = 0;
        }
    }

    /**
     * mode 0 loads and sets up, 1 updates one tick, 2 draws, and 3 releases the stage data.
     */
    public static void runMazeStage(int mode) {
        if (mode == 0) {
            GameCanvas.vars = new int[120];
            short[] k = null;
            try {
                // levels.dat holds 98-entry tables back to back. The byte tables take 98 bytes
                // each, and the two short tables take 196 bytes each, at offsets 490 and 686.
                mazeRows = ResourceReader.readBytes(new StringBuffer().append(resPath).append("levels.dat").toString(), 0, 98);
                mazeCols = ResourceReader.readBytes(new StringBuffer().append(resPath).append("levels.dat").toString(), 98, 98);
                mazeSpeeds = ResourceReader.readBytes(new StringBuffer().append(resPath).append("levels.dat").toString(), 196, 98);
                mazeTargets = ResourceReader.readBytes(new StringBuffer().append(resPath).append("levels.dat").toString(), 294, 98);
                mazeColors = ResourceReader.readBytes(new StringBuffer().append(resPath).append("levels.dat").toString(), 392, 98);
                k = ResourceReader.readShorts(new StringBuffer().append(resPath).append("levels.dat").toString(), 490, 98);
                rowSpeeds = ResourceReader.readShorts(new StringBuffer().append(resPath).append("levels.dat").toString(), 686, 98);
            } catch (Exception e) {
            }
            basePositions = new int[k.length];
            for (int i = 0; i < k.length; i++) {
                // Base positions are converted to 16.16 fixed point to match the positions in
                // vars.
                basePositions[i] = k[i] << 16;
            }
            Resources.reset();
            GameCanvas.resetStage();
            GameCanvas.vars[0] = 0;
            GameCanvas.prepareStage(2, 0);
            // vars[1] is the pause timer in milliseconds. Phase 1 resumes once it reaches 1500.
            GameCanvas.vars[1] = 3999;
        }
        if (mode == 1) {
            stageTicks += 1L;
            // phase takes nextPhase at the start of every tick, so phase changes made during a
            // tick show up on the next one. The pause check is skipped while already paused.
            if ((GameCanvas.phase = GameCanvas.nextPhase) != 1) {
                if (GameCanvas.checkPause(true)) {
                    GameCanvas.nextPhase = 1;
                    GameCanvas.phase = 1;
                    GameCanvas.vars[1] = 0;
                    GameCanvas.setSoftKeys(-5, -5);
                    GameCanvas.stopSounds();
                }
                GameCanvas.updateInput();
            }
            switch (GameCanvas.phase) {
                case 0:
                    if (GameCanvas.introFinished()) {
                        GameCanvas.nextPhase = 2;
                    }
                    break;
                case 1:
                    // The pause ends after 1500 ms in total, or at once on any key pressed or
                    // held.
                    GameCanvas.vars[1] = (int) (GameCanvas.vars[1] + GameCanvas.frameTime);
                    if (GameCanvas.vars[1] >= 1500 || (GameCanvas.keysPressed | GameCanvas.keysHeld) != 0) {
                        GameCanvas.resume();
                    }
                    break;
                case 2:
                    if (GameCanvas.instructionsFinished()) {
                        GameCanvas.nextPhase = 3;
                    }
                    break;
                case 3:
                    initLevel();
                    layoutItems();
                    GameCanvas.roundTicks = 0;
                    GameCanvas.nextPhase = 4;
                    shownAnswer = -1;
                    wrongChoice = -1;
                    break;
                case 4:
                    advanceRows();
                    break;
                case 5:
                case 6:
                    advanceRows();
                    if (GameCanvas.resultFinished()) {
                        GameCanvas.nextPhase = 3;
                    }
                    break;
            }
        }
        if (mode == 2) {
            GameCanvas.drawBackground(GameCanvas.graphics, GameCanvas.texts[9]);
            GameCanvas.drawHeader();
            // Items are drawn in every phase from 3 upward. The tests for 5 and 6 add nothing,
            // because those phases already pass the first test.
            if (GameCanvas.phase != 2 && GameCanvas.phase != 1 && GameCanvas.phase != 0 || GameCanvas.phase == 5 || GameCanvas.phase == 6) {
                renderItems();
            } else if (GameCanvas.phase == 1) {
                renderItems();
                GameCanvas.drawPause();
            } else if (GameCanvas.phase == 0) {
                GameCanvas.drawIntro();
            } else {
                GameCanvas.drawInstructions(GameCanvas.instructionPage);
            }
            if (GameCanvas.phase == 5) {
                GameCanvas.drawResult(true);
            } else if (GameCanvas.phase == 6) {
                GameCanvas.drawResult(false);
            }
            if (GameCanvas.phase > 0) {
                GameCanvas.drawOverlay();
            }
        }
        if (mode == 3) {
            mazeRows = null;
            mazeCols = null;
            mazeSpeeds = null;
            mazeColors = null;
            basePositions = null;
            rowSpeeds = null;
            Resources.reset();
        }
    }

    /**
     * frameCount is set to -1 so that the increment at the start of the next tick makes it 0 in
     * the new phase.
     */
    private static void goToPhase(int p) {
        GameCanvas.nextPhase = p;
        frameCount = -1;
    }

    /**
     * Builds one counting question. It places objectCount objects on a 4x4 grid of 50 px cells,
     * then picks a category, shape, colour or motion that occurs at least once and stores its
     * count as the answer.
     */
    private static void initCodeRound() {
        GameCanvas.roundTicks = 0;
        for (int t = 0; t < 3; t++) {
            categoryCounts[t] = 0;
        }
        for (int w = 0; w < 16; w++) {
            shapeCounts[w] = 0;
        }
        for (int k = 0; k < 4; k++) {
            colorCounts[k] = 0;
        }
        for (int g = 0; g < 8; g++) {
            motionCounts[g] = 0;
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
        for (int t2 = 0; t2 < 3; t2++) {
            categoryCounts[t2] = 0;
        }
        for (int w2 = 0; w2 < 16; w2++) {
            shapeCounts[w2] = 0;
        }
        for (int k2 = 0; k2 < 4; k2++) {
            colorCounts[k2] = 0;
        }
        for (int g2 = 0; g2 < 8; g2++) {
            motionCounts[g2] = 0;
        }
        for (int f2 = 0; f2 < 4; f2++) {
            rowOccupancy[f2] = 0;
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
            objShape[i] = shapesByCategory[objCategory[i]][(GameCanvas.random.nextInt() & Integer.MAX_VALUE) % (shapesByCategory[objCategory[i]].length - 1 + 1)];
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
                int k3 = -1;
                do {
                    k3 = (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 3;
                } while (categoryCounts[k3] <= 0);
                questionText = GameCanvas.texts[k3 + 278];
                correctAnswer = categoryCounts[k3];
                break;
            case 1:
                int k4 = -1;
                do {
                    k4 = (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 16;
                } while (shapeCounts[k4] <= 0);
                questionText = GameCanvas.texts[k4 + 259];
                correctAnswer = shapeCounts[k4];
                break;
            case 2:
                int k5 = -1;
                do {
                    k5 = (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 4;
                } while (colorCounts[k5] <= 0);
                questionText = GameCanvas.texts[k5 + 275];
                correctAnswer = colorCounts[k5];
                break;
            case 3:
                int k6 = -1;
                do {
                    k6 = (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 8;
                } while (motionCounts[k6] <= 0);
                questionText = GameCanvas.texts[k6 + 281];
                correctAnswer = motionCounts[k6];
                break;
        }
        typedAnswer = "";
    }

    private static void drawCodeScreen() {
        // bobOffset moves back and forth between 0 and bobLimit by one pixel per frame. All
        // bobbing objects share it.
        if (!bobDescending) {
            if (bobOffset < bobLimit) {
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
            int kx = 0;
            int ky = 0;
            if (objForward[i]) {
                kx = 1;
                ky = 1;
            } else {
                kx = -1;
                ky = -1;
            }
            // A blinking object toggles its visibility every third frame.
            if (objMotion[i] == 5 && frameCount % 3 == 0) {
                objVisible[i] = !objVisible[i];
            } else if (objMotion[i] == 1 || objMotion[i] == 3) {
                objX[i] = objX[i] + kx;
                if (objX[i] < 0 || objX[i] + 50 > 240) {
                    objForward[i] = !objForward[i];
                }
            } else if (objMotion[i] == 2) {
                objY[i] = objY[i] + ky;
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
            int pushUpPixels = 0;
            if (objMotion[i] == 3) {
                pushUpPixels = bobOffset;
            }
            if (objVisible[i]) {
                if (objMotion[i] == 7) {
                    GameCanvas.sprites[0].setFrame(3);
                } else {
                    GameCanvas.sprites[0].setFrame(colorFrames[objColor[i]]);
                }
                // Objects are drawn at the centre of their 50 px cell, hence the offset of 25.
                GameCanvas.sprites[0].draw(GameCanvas.graphics, shapeFrames[objShape[i]], objX[i] + 25, objY[i] + 25 + pushUpPixels, objTransform[i], 0, 0);
            }
        }
        drawFrame(0, 266, 120 * 2, false, false, false);
        GameCanvas.fonts[0].setStyle(6);
        drawText(questionText, 120 + 80 + 37);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(120 - 26, 271, 52, 31);
        GameCanvas.fonts[7].setStyle(3);
        GameCanvas.fonts[7].drawString(GameCanvas.graphics, typedAnswer, 120, 240 + 31 + 8, 17);
        // blinking cursor after the typed digits
        if ((frameCount & 3) < 2) {
            int length = typedAnswer.length();
            if (length < 2) {
                GameCanvas.fonts[7].measure(typedAnswer);
                int si = 120 - Resources.textWidth / 2;
                if (typedAnswer.length() == 0) {
                    // The cursor is placed under the next digit position. A "1" advances it 8 px
                    // and any other digit advances it 14 px.
                    si -= 5;
                } else {
                    for (int x2 = 0; x2 < typedAnswer.length(); x2++) {
                        if (typedAnswer.substring(x2, 1).compareTo("1") == 0) {
                            si += 9 - 1;
                        } else {
                            si += 14;
                        }
                    }
                }
                GameCanvas.graphics.setColor(16777215);
                GameCanvas.graphics.drawLine(si, (240 + 31) + 27, si + 14, (240 + 31) + 27);
            }
        }
    }

    public static void runCodeStage(int mode) {
        if (mode == 0) {
            GameCanvas.vars = new int[3];
            GameCanvas.resetStage();
            try {
                levelObjectCounts = ResourceReader.readBytes(new StringBuffer().append(resPath).append("levels.dat").toString(), 9789, 100);
                levelColorRange = ResourceReader.readBytes(new StringBuffer().append(resPath).append("levels.dat").toString(), 9889, 100);
                levelQuestionTypes = ResourceReader.readBytes(new StringBuffer().append(resPath).append("levels.dat").toString(), 9989, 100);
                allowFirstCategory = ResourceReader.readBytes(new StringBuffer().append(resPath).append("levels.dat").toString(), 10089, 100);
                allowSecondCategory = ResourceReader.readBytes(new StringBuffer().append(resPath).append("levels.dat").toString(), 10189, 100);
                ResourceReader.readBytes(new StringBuffer().append(resPath).append("levels.dat").toString(), 10289, 100);
                ResourceReader.readBytes(new StringBuffer().append(resPath).append("levels.dat").toString(), 10389, 100);
                allowThirdCategory = ResourceReader.readBytes(new StringBuffer().append(resPath).append("levels.dat").toString(), 10489, 100);
                allowMirrored = ResourceReader.readBytes(new StringBuffer().append(resPath).append("levels.dat").toString(), 10589, 100);
                allowHorizontal = ResourceReader.readBytes(new StringBuffer().append(resPath).append("levels.dat").toString(), 10689, 100);
                allowVertical = ResourceReader.readBytes(new StringBuffer().append(resPath).append("levels.dat").toString(), 10789, 100);
                allowBobbing = ResourceReader.readBytes(new StringBuffer().append(resPath).append("levels.dat").toString(), 10889, 100);
                allowSilhouette = ResourceReader.readBytes(new StringBuffer().append(resPath).append("levels.dat").toString(), 10989, 100);
                allowRotating = ResourceReader.readBytes(new StringBuffer().append(resPath).append("levels.dat").toString(), 11089, 100);
                allowBlinking = ResourceReader.readBytes(new StringBuffer().append(resPath).append("levels.dat").toString(), 11189, 100);
            } catch (Exception e) {
            }
            GameCanvas.vars[0] = 0;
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
            GameCanvas.prepareStage(2, 0);
            // vars[2] is this stage's pause timer. It starts high, at 3999.
            GameCanvas.vars[2] = 3999;
        }
        if (mode == 1) {
            GameCanvas.phase = GameCanvas.nextPhase;
            frameCount++;
            if (GameCanvas.phase != 1) {
                if (GameCanvas.checkPause(true)) {
                    GameCanvas.nextPhase = 1;
                    GameCanvas.phase = 1;
                    GameCanvas.vars[2] = 0;
                    GameCanvas.setSoftKeys(-5, -5);
                    GameCanvas.stopSounds();
                }
                GameCanvas.updateInput();
            }
            switch (GameCanvas.phase) {
                case 0:
                    if (GameCanvas.introFinished()) {
                        goToPhase(2);
                    }
                    break;
                case 1:
                    GameCanvas.vars[2] = (int) (GameCanvas.vars[2] + GameCanvas.frameTime);
                    if (GameCanvas.vars[2] >= 1500 || (GameCanvas.keysPressed | GameCanvas.keysHeld) != 0) {
                        GameCanvas.resume();
                    }
                    break;
                case 2:
                    if (GameCanvas.instructionsFinished()) {
                        goToPhase(3);
                    }
                    break;
                case 3:
                    // vars[1] grows by 9 for every 100 levels. For example, level 50 gives 450 /
                    // 100 = 4.
                    GameCanvas.vars[1] = ((GameCanvas.level * 9) / 100);
                    initCodeRound();
                    goToPhase(4);
                    break;
                case 4:
                    goToPhase(9);
                    break;
                case 7:
                    if (GameCanvas.resultFinished()) {
                        goToPhase(3);
                    }
                    break;
                case 8:
                    if (GameCanvas.resultFinished()) {
                        goToPhase(3);
                    }
                    break;
                case 9:
                    if ((GameCanvas.keysPressed & 1023) != 0) {
                        // When several digit keys are pressed in one frame, only the lowest bit is
                        // used. Bit 0 is "0" and bit 9 is "9".
                        typedAnswer += (GameCanvas.keysPressed & 1) != 0 ? "0" : (GameCanvas.keysPressed & 2) != 0 ? "1" : (GameCanvas.keysPressed & 4) != 0 ? "2" : (GameCanvas.keysPressed & 8) != 0 ? "3" : (GameCanvas.keysPressed & 16) != 0 ? "4" : (GameCanvas.keysPressed & 32) != 0 ? "5" : (GameCanvas.keysPressed & 64) != 0 ? "6" : (GameCanvas.keysPressed & 128) != 0 ? "7" : (GameCanvas.keysPressed & 256) != 0 ? "8" : (GameCanvas.keysPressed & 512) != 0 ? "9" : "";
                        // typedAnswer always holds one or two digits at this point, so parseInt
                        // gets a number.
                        int nk = Integer.parseInt(typedAnswer);
                        if (nk == correctAnswer) {
                            GameCanvas.onAnswer(true);
                            goToPhase(7);
                        } else if (nk < 10 && correctAnswer < 10 || nk < 10 && correctAnswer >= 10 && correctAnswer / 10 != nk || nk >= 10 && correctAnswer >= 10) {
                            // the typed digits can no longer lead to the answer
                            GameCanvas.onAnswer(false);
                            goToPhase(8);
                        }
                    }
                    break;
            }
        }
        if (mode == 2) {
            GameCanvas.drawBackground(GameCanvas.graphics, GameCanvas.texts[10]);
            GameCanvas.drawHeader();
            if (GameCanvas.phase != 2 && GameCanvas.phase != 1 && GameCanvas.phase != 0 || GameCanvas.phase == 7 || GameCanvas.phase == 8) {
                if (frameCount % 3 == 0) {
                    blinkCounter++;
                }
                drawCodeScreen();
                GameCanvas.drawBar(0, 240 + 31 + 39, 80, 16, 5);
            } else if (GameCanvas.phase == 1) {
                GameCanvas.drawPause();
            } else if (GameCanvas.phase == 0) {
                GameCanvas.drawIntro();
            } else {
                GameCanvas.drawInstructions(GameCanvas.instructionPage);
            }
            if (GameCanvas.phase == 7) {
                GameCanvas.drawResult(true);
            } else if (GameCanvas.phase == 8) {
                GameCanvas.drawResult(false);
            }
            if (GameCanvas.phase > 0) {
                GameCanvas.drawOverlay();
            }
        }
        if (mode == 3) {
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
            Resources.reset();
        }
    }

    /**
     * patternTicks is set to -1, so the first tick of the new phase counts from 0.
     */
    private static void setPhaseTimed(int p) {
        GameCanvas.nextPhase = p;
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
        int nbtCount = (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % ((15 - patternCount) + 1) + patternCount;
        filledCells = 0;
        for (int row = 0; row < patternCount; row++) {
            // The first cell of every pattern is set before any others are filled, so no pattern
            // is empty once the cells are shuffled.
            patterns[row][0] = 1;
            int length = filledCells + 1;
            filledCells = length;
        }
        for (int row = 0; row < patternCount; row++) {
            // Further cells are filled by coin flip until the target is reached. The total can
            // fall short if the flips run out first.
            for (int ii = 1; ii < cellCount && filledCells != nbtCount; ii++) {
                if ((GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 2 == 1) {
                    patterns[row][ii] = 1;
                    int length2 = filledCells + 1;
                    filledCells = length2;
                }
            }
            if (filledCells == nbtCount) {
                break;
            }
        }
        // shuffle the cells of each pattern, then the patterns themselves
        for (int row = 0; row < patternCount; row++) {
            for (int ii = 0; ii < cellCount; ii++) {
                int temp = patterns[row][ii];
                // Each cell is swapped with a random cell of the same pattern, which moves the
                // guaranteed first cell away from index 0.
                int j = (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % ((cellCount - 1) + 1);
                patterns[row][ii] = patterns[row][j];
                patterns[row][j] = temp;
            }
            int[] temp2 = patterns[row];
            // Each pattern is also swapped with a random pattern, so the order does not show which
            // pattern received the extra cells.
            int j2 = (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % ((patternCount - 1) + 1);
            patterns[row] = patterns[j2];
            patterns[j2] = temp2;
        }
        // Cells are 34 px wide with 3 px gaps. Four columns give 136 + 9 = 145 px, and the grid
        // then starts at 120 - 72 = 48.
        int w = gridCols * 34 + ((gridCols - 1) * 3);
        int h = gridRows * 34 + ((gridRows - 1) * 3);
        gridOriginX = 120 - (w / 2);
        gridOriginY = 132 - (h / 2);
    }
}
