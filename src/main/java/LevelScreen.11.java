public final class LevelScreen {

    private static String pathSeparator = "/";
    private static long elapsedTicks = 0L;
    private static byte[] byteData;
    private static String textValue;
    private static long timeValue;
    private static int stateValue;
    private static int stateCount;
    private static int stateLimit;
    private static int[] valueTable;
    private static boolean[][] flagGrid;
    private static int[] indexTable;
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
    private static byte[] ballFlags;
    private static byte[] secondaryFlags;
    private static byte[] segmentRanges;

    private static int ballX;
    private static int ballY;

    // ball state
    private static int velocityX;
    private static int velocityY;
    private static int originX;
    private static int ballSize;

    // pulse / animation parameters
    private static int sizeStep;
    private static int maxSize2;
    private static int minSize2;
    private static int length;
    private static int angle;
    private static int angleIncrement;
    private static int[][] outlineA;
    private static int drawX;
    private static int drawY;
    private static int pointerX;
    private static int lineWidth;
    private static int segmentCountCopy;
    private static int pulseStep;
    private static int pulseMax;
    private static int pulseMin;
    private static int[][] outlineB;

    // flags
    private static boolean pulseUp;
    private static boolean sizeUp;
    private static boolean angleReversed;
    private static int angleOffset;
    private static int ballVisibleFlag;
    private static int ballVisibleFlag2;

    // frame counter, drives the blinking of the outlines
    private static int pendingState;
    private static boolean active;
    private static int rotationPivot;

    // item list
    private static int entryCount;
    private static Object[] cachedObjects;
    private static int[] cachedIds;
    private static long[] cachedTimes;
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
    private static int originY;
    private static int originX2;
    private static int marginLeft;
    private static int marginTop;
    private static int marginRight;
    private static int marginBottom;
    private static int scrollOffset;
    private static int selectedIndex;
    private static int alignMode;

    public static void runPhase(int phase) {
        switch (phase) {

            case 0:
                GameCanvas.stateTimers = new int[1];
                GameCanvas.resetTimers();
                try {
                    // The first read's result is not kept. Each table is 100 bytes, one entry per
                    // level, indexed by GameCanvas.levelIndex. If a read throws, the exception is
                    // ignored and later tables stay null. Starting a round then fails on the first
                    // null table.
                    ResourceReader.readBytes(pathSeparator + "levels.dat", 4762, 100);
                    pulseSteps = ResourceReader.readBytes(pathSeparator + "levels.dat", 4862, 100);
                    minSizes = ResourceReader.readBytes(pathSeparator + "levels.dat", 4962, 100);
                    maxSizes = ResourceReader.readBytes(pathSeparator + "levels.dat", 5062, 100);
                    initialSizes = ResourceReader.readBytes(pathSeparator + "levels.dat", 5162, 100);
                    sizeSteps = ResourceReader.readBytes(pathSeparator + "levels.dat", 5262, 100);
                    angleIncrements = ResourceReader.readBytes(pathSeparator + "levels.dat", 5362, 100);
                    baseSpeeds = ResourceReader.readBytes(pathSeparator + "levels.dat", 5462, 100);
                    ballFlags = ResourceReader.readBytes(pathSeparator + "levels.dat", 5562, 100);
                    secondaryFlags = ResourceReader.readBytes(pathSeparator + "levels.dat", 5662, 100);
                    segmentRanges = ResourceReader.readBytes(pathSeparator + "levels.dat", 5762, 100);
                } catch (Exception e1) {
                }

                GameCanvas.setStage(2, 0);
                // State 1 below ends after 1500 units of timeStep, or as soon as any key is
                // pressed or held.
                GameCanvas.stateTimers[0] = 0xF9F;
                break;
            case 1:
                GameCanvas.currentState = GameCanvas.upcomingState;
                ++pendingState;
                // The transition runs every update until it reports done. It then forces state 1
                // and resets the timer, offset and score.
                if (GameCanvas.currentState != 1) {
                    if (GameCanvas.isTransitionDone(true)) {
                        GameCanvas.upcomingState = 1;
                        GameCanvas.currentState = 1;
                        GameCanvas.stateTimers[0] = 0;
                        GameCanvas.setOffset(-5, -5);
                        GameCanvas.resetScore();
                    }
                    GameCanvas.updateInput();
                }
                switch (GameCanvas.currentState) {

                    case 0:
                        if (GameCanvas.isStartPressed()) {
                            setState2(2);
                        }
                        break;

                    case 1:
                        GameCanvas.stateTimers[0] += GameCanvas.timeStep;
                        if (GameCanvas.stateTimers[0] < 1500
                                && (GameCanvas.keysPressed | GameCanvas.keysHeld) == 0) {
                            break;
                        }
                        GameCanvas.finishRound();
                        break;
                    case 2:
                        if (GameCanvas.isConfirmPressed()) {
                            setState2(3);
                        }
                        break;

                    case 3: // start round
                        active = true;
                        GameCanvas.score = 0;

                        // position ball with random velocity
                        ballX = 120;
                        ballY = 206;
                        // Each axis independently gets a random sign, so the ball leaves in one of
                        // four diagonals at the level's base speed. Example: a base speed of 3
                        // gives a velocityX of either 3 or -3.
                        velocityX = ((GameCanvas.random.nextInt() & 0x7FFFFFFF) % 2 == 0 ? 1 : -1) * baseSpeeds[GameCanvas.levelIndex];
                        velocityY = ((GameCanvas.random.nextInt() & 0x7FFFFFFF) % 2 == 0 ? 1 : -1) * baseSpeeds[GameCanvas.levelIndex];

                        // set ball size
                        originX = 60;
                        ballSize = initialSizes[GameCanvas.levelIndex];
                        // The segment count is picked from 3 to segmentRanges+2 inclusive, because
                        // the modulus simplifies to segmentRanges. A range value of 0 or less
                        // makes the modulus zero or negative, so it must be at least 1. Example: 4
                        // gives lengths 3 to 6.
                        length = (byte) ((GameCanvas.random.nextInt() & 0x7FFFFFFF) % (segmentRanges[GameCanvas.levelIndex] + 2 - 3 + 1) + 3);
                        outlineA =
                                new int[length][2];

                        angleIncrement = angleIncrements[GameCanvas.levelIndex];
                        sizeStep = sizeSteps[GameCanvas.levelIndex];
                        angleIncrement = angleIncrements[GameCanvas.levelIndex];
                        maxSize2 = maxSizes[GameCanvas.levelIndex];
                        minSize2 = minSizes[GameCanvas.levelIndex];

                        // reset rotation
                        angle = 0;

                        // set visual flags
                        ballVisibleFlag = ballFlags[GameCanvas.levelIndex];
                        drawX = ballX;
                        drawY = ballY;

                        // The starting pointerX is 10 to 60 inclusive. It can begin outside the
                        // pulseMin/pulseMax band chosen below, and the bounce checks pull it back
                        // in.
                        pointerX = (byte) ((GameCanvas.random.nextInt() & 0x7FFFFFFF) % (60 - 10 + 1) + 10);
                        lineWidth = 2;

                        // initialize second outline
                        int segmentCount = length;
                        outlineB = new int[segmentCountCopy = segmentCount][2];
                        pulseStep = pulseSteps[GameCanvas.levelIndex];
                        // The modulus reduces to 16, so pulseMax is originX+5 to originX+20. With
                        // originX at 60 that is 65 to 80.
                        pulseMax = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % ((originX + 10) - originX + 5 + 1) + originX + 5;
                        // The modulus reduces to originX-19, which is 41 here, so pulseMin is 10
                        // to 50. originX must stay above 19 or the modulus is zero or negative.
                        pulseMin = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % ((originX - 10) - 10 + 1) + 10;
                        ballVisibleFlag2 = secondaryFlags[GameCanvas.levelIndex];
                        // The outlines are built either unrotated or offset by 45, picked at
                        // random each round.
                        angleOffset = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 2 == 0 ? 0 : 45;
                        angleReversed = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 2 == 0;

                        // build outlines
                        buildOutlineB(segmentCountCopy, pointerX, angleOffset);
                        buildOutlineA(length, originX, angleOffset);
                        transformOutlineB(angle, rotationPivot);
                        transformOutlineA(angle, rotationPivot);

                        setState2(4);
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
                                // The size can overshoot maxSize2 or minSize2 by up to one
                                // sizeStep before the direction flips.
                                if (ballSize >= maxSize2) {
                                    sizeUp = false;
                                }
                                if (ballSize <= minSize2) {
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
                            buildOutlineB(segmentCountCopy, pointerX, angleOffset);
                            buildOutlineA(length, originX, angleOffset);
                            transformOutlineB(angle, rotationPivot);
                            transformOutlineA(angle, rotationPivot);

                            // Movement applies only in game mode 2. The wall clamps below still
                            // run in every mode.
                            if (GameCanvas.gameMode == 2) {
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
                        if (GameCanvas.isBackPressed()) {
                            setState2(3);
                        }
                        break;
                }
                break;
            case 2: // paint
                GameCanvas.drawLabel(GameCanvas.graphics, GameCanvas.constants[14]);
                GameCanvas.clearScreen();

                // The checks against 7 and 8 are implied by the first three, so only states 0, 1
                // and 2 take this branch.
                if ((GameCanvas.currentState == 2
                        || GameCanvas.currentState == 1
                        || GameCanvas.currentState == 0)
                        && GameCanvas.currentState != 7
                        && GameCanvas.currentState != 8) {

                    if (GameCanvas.currentState == 1) {
                        GameCanvas.drawPlayScreen();
                    } else if (GameCanvas.currentState == 0) {
                        GameCanvas.drawMenuScreen();
                    } else {
                        GameCanvas.drawBackground(GameCanvas.currentMode);
                    }
                } else {
                    GameCanvas.graphics.setColor(0);
                    // In mode 2 a flag value of 1 makes outline A blink. pendingState counts
                    // updates, so A is visible 4 of every 8 ticks, while outline B below is
                    // visible only 2 of 8.
                    if (GameCanvas.gameMode != 2 || ballVisibleFlag != 1
                            || pendingState % 8 < 4) {
                        drawOutlineA(ballX, ballY, ballSize);
                    }
                    GameCanvas.graphics.setColor(5727989);
                    if (GameCanvas.gameMode != 2 || ballVisibleFlag2 != 1
                            || pendingState % 8 < 2) {
                        drawOutlineB(drawX, drawY, lineWidth);
                    }
                    GameCanvas.sprites[0].setColor(6);
                    setRotation(GameCanvas.constants[215], 397);
                    GameCanvas.drawBorder(0, 0, 25, 240, 372, 1, 5);
                }
                if (GameCanvas.currentState == 7) {
                    GameCanvas.drawTransition(true);
                } else if (GameCanvas.currentState == 8) {
                    GameCanvas.drawTransition(false);
                }
                if (GameCanvas.currentState > 0) {
                    GameCanvas.drawHud();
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
                ballFlags = null;
                secondaryFlags = null;
                segmentRanges = null;
                outlineA = null;
                outlineB = null;
                Resources.release();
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
        int _s = a + 65536 >> 1;
        for (int _i = 0; _i < 8; ++_i) {
            _s = _s + fixedDiv(a, _s) >> 1;
        }
        return _s;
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
        int _l = -a;
        return -((_l & 65536 >> 1) != 0 ? (_l + 65536 >> 16) << 16 : (_l >> 16) << 16);
    }

    /**
     * Folds the angle into 0..π/2 (102943) and records the sign, then applies an odd polynomial.
     * Input is expected to lie in 0..2π, that is 0 to 411774.
     */
    private static int fixedSin(int a) {
        int _sign = 1;
        if (a > 102943 && a <= 205887) {
            a = 205887 - a;
        } else if (a > 205887 && a <= 308830) {
            a -= 205887;
            _sign = -1;
        } else if (a > 308830) {
            a = 411774 - a;
            _sign = -1;
        }
        int _v = fixedMul(a, a);
        return _sign * fixedMul(fixedMul(fixedMul(498, _v) - 10882, _v) + 0x10000, a);
    }

    /**
     * Folds into the first quadrant like fixedSin, then applies an even polynomial in the folded
     * angle.
     */
    private static int fixedCos(int a) {
        int _sign = 1;
        if (a > 102943 && a <= 205887) {
            a = 205887 - a;
            _sign = -1;
        } else if (a > 102943 && a <= 308830) {
            a -= 205887;
            _sign = -1;
        } else if (a > 308830) {
            a = 411774 - a;
        }
        int _v = fixedMul(a, a);
        return (fixedMul(fixedMul(2328, _v) - 32551, _v) + 0x10000) * _sign;
    }

    /**
     * Multiplies by π/180 in 16.16. Example: 2<<16 becomes about 2287, roughly 0.0349.
     */
    private static int radiansToDegrees(int a) {
        return fixedDiv(fixedMul(a, 205887), 180 << 16);
    }

    private static void setupItemList(int originXParam, int originYParam, int itemWidthParam, int alignParam, int itemSpacingParam, int widthParam, int marginLeftParam, int marginTopParam, int marginRightParam, int marginBottomParam, int fontIdParam, Resources normalFontParam, int normalColorParam, Resources selectedFontParam, int selectedColorParam, int alignModeParam) {
        originY = originYParam;
        originX2 = originXParam;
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
        layoutMode = alignModeParam;
        resetItems();
    }

    /**
     * The cache arrays must already exist and hold at least 10 slots, because the loop clears a
     * fixed 10.
     */
    private static void resetItems() {
        entryCount = 0;
        selectedIndex = 0;
        int _i = 0;
        while (_i < 10) {
            cachedObjects[_i] = null;
            cachedIds[_i] = 0;
            cachedTimes[_i] = 0L;
            ++_i;
        }
    }

    private static void drawItems(boolean selected) {
        GameCanvas.graphics.setClip(0, 0, 240, 432);
        int _startX = GameCanvas.focusIndex;
        selectedIndex = _startX;
        _startX = 0;
        if (alignMode == 1) {
            _startX += originX2;
        } else if (alignMode == 0) {
            // This centers the row on the 240-wide screen; shift binds after subtraction. Example:
            // 3 items of width 50 with spacing 10 give (240-170)>>1, which is 35.
            _startX += 240 - (entryCount * itemWidth + (entryCount - 1) * itemSpacing) >> 1;
        }
        if (layoutMode == 2) {
            GameCanvas.drawArrow(GameCanvas.sprites[10], 3, _startX - 46, originY + scrollOffset + (itemHeight >> 1), -1, 0, 8);
            GameCanvas.drawArrow(GameCanvas.sprites[10], 2, _startX + entryCount * (itemSpacing + itemWidth) - itemSpacing + 46, originY + scrollOffset + (itemHeight >> 1), 1, 0, 8);
        }
        int _i = 0;
        while (_i < entryCount) {
            // A matching key press restarts an 8-tick flash. While the timer is above 4 the
            // selected item is drawn shifted by 1 pixel, which looks like a press.
            if ((GameCanvas.keysPressed & 262176) != 0) {
                GameCanvas.flashOn = true;
                GameCanvas.flashTimer = 8;
            }
            int _pressOffset = (GameCanvas.flashing = GameCanvas.flashTimer > 4) && selectedIndex == _i ? 1 : 0;
            --GameCanvas.flashTimer;
            // Any key activity restarts the blink. The selected frame is highlighted for 10 of
            // every 20 ticks.
            if ((GameCanvas.keysPressed | GameCanvas.keysHeld) != 0) {
                GameCanvas.blinkTick = 0;
            }
            drawItemFrame(_startX + _pressOffset, originY + _pressOffset, itemWidth, selectedIndex == _i && GameCanvas.blinkTick % 20 < 10, selectedIndex != _i, true);
            if (selectedIndex == _i) {
                currentFont = selectedFont;
                currentColor = selectedColor;
                if (layoutMode == 1) {
                    GameCanvas.drawArrow(GameCanvas.sprites[10], 1, _startX + (itemWidth >> 1) - 1, originY + scrollOffset - 8, 0, -1, 8);
                    GameCanvas.drawArrow(GameCanvas.sprites[10], 0, _startX + (itemWidth >> 1) - 1, originY + itemHeight + scrollOffset + 8, 0, 1, 8);
                }
            } else {
                currentFont = normalFont;
                currentColor = normalColor;
            }
            GameCanvas.drawBox(_i, _startX, originY + scrollOffset, itemWidth - 1, itemHeight - 1, 8);
            switch (cachedIds[_i]) {
                case 1: {
                    String _text = (String) cachedObjects[_i];
                    currentFont.measure(_text);
                    int _tx = itemWidth - Resources.lastWidth >> 1;
                    int _ty = itemHeight - Resources.lastHeight >> 1;
                    if (_tx < 0) {
                        _tx = 0;
                    }
                    if (_ty < 0) {
                        _ty = 0;
                    }
                    currentFont.setColor(currentColor);
                    currentFont.drawText(GameCanvas.graphics, _text, _startX + _tx + 1, originY + scrollOffset + _ty, 20);
                    break;
                }
                case 3: {
                    // The long packs two numbers: the high part from bit 8 up and the low 8 bits.
                    // Example: 0x0305 draws "3" over "5".
                    String _major = "" + (cachedTimes[_i] >> 8);
                    String _minor = "" + (cachedTimes[_i] & 0xFFL);
                    // Two-digit values switch to a different glyph and width for the divider.
                    int _arrowX = _minor.length() == 2 || _major.length() == 2 ? 124 : 123;
                    int _arrowY = _minor.length() == 2 || _major.length() == 2 ? 30 : 19;
                    currentFont.setColor(currentColor);
                    currentFont.measure(_major);
                    int _majorW = Resources.lastWidth;
                    int _majorH = Resources.lastHeight;
                    currentFont.measure(_minor);
                    int _minorH = Resources.lastWidth;
                    int _minorMH = Resources.lastHeight;
                    int _tx = itemWidth - _majorW >> 1;
                    int _ty = itemHeight - (_majorH + 1 + 5 + 1 + _minorMH) >> 1;
                    // A lone "1" is nudged left 1 pixel, and the lower "1" below is nudged 3
                    // pixels, to look centred.
                    currentFont.drawText(GameCanvas.graphics, _major, _major.equals("1") ? _startX + _tx - 1 : _startX + _tx, originY + scrollOffset + _ty + 1, 20);
                    if (_major.length() != 2 && _minor.length() != 2) {
                    }
                    // A low byte of exactly 1 skips the divider and the lower number, so only the
                    // upper number shows.
                    if ((cachedTimes[_i] & 0xFFL) != 1L) {
                        _tx = itemWidth - _arrowY >> 1;
                        currentFont.drawGlyph(GameCanvas.graphics, _arrowX, _startX + _tx, originY + scrollOffset + _ty + _minorMH + 1, 0, 0, 0);
                        _tx = itemWidth - _minorH >> 1;
                        currentFont.drawText(GameCanvas.graphics, _minor, _minor.equals("1") ? _startX + _tx - 3 : _startX + _tx, originY + scrollOffset + _ty + _majorH + 5 + 1, 20);
                    }
                    break;
                }
            }
            _startX += itemSpacing + itemWidth;
            ++_i;
        }
    }
}
