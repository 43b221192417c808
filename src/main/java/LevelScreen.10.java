public final class LevelScreen {
    private static String pathSeparator;

    private static boolean active;
    private static String statusText;

    private static long frameTime;
    private static long elapsedTicks;

    private static int pendingState;

    private static int lastTick;
    private static int lastInput;

    private static byte[] levelRowsD;
    private static boolean answerPhase;

    private static String helpText;

    private static int columnCount;

    static {
        pathSeparator = "/";
        elapsedTicks = 0L;
    }

    private static int frameCounter;
    private static int cooldown;

    private static int maxLength;
    private static String answer;
    private static String[] optionItems;

    private static int timeLimit2;
    private static int typedCount;

    private static boolean[][] flags;
    private static int[] counters;

    private static int originX;

    private static int ballSize;
    private static int length;
    private static int pointerX;
    private static int lineWidth;
    private static int[][] outlineA;
    private static int[][] outlineB;
    private static int[][] neighborCounts; // rotation matrix [x,y]
    private static int baseY;

    private static int angleOffset;

    private static byte[] indexBuffer;
    private static byte[] levelDataB;
    private static byte[] levelData;
    private static byte[] iconData;
    private static byte[] keyBuffer;
    private static byte[] levelDataE;
    private static byte[] lengthTable2;
    private static byte[] rangeTable;
    private static byte[] starTable;
    private static int[] scoreTable;

    /**
     * Drives the screen in four stages: 0 loads tables and resets shared values, 1 advances the
     * puzzle logic once per frame, 2 draws the current state, and 3 releases everything loaded in
     * stage 0.
     */
    public static void update(int stage) {
        switch (stage) {
            case 0:
                GameCanvas.values = new int[3];
                GameCanvas.resetValues();
                try {
                    optionItems = new String[8];
                    // The four tables are read from consecutive regions of the same file, 12
                    // entries each; the int table occupies 48 bytes, which is why the star table
                    // starts at 8327. If any read throws, the exception is swallowed and the
                    // tables stay null, so the later selectByte and selectInt calls depend on all
                    // four having loaded.
                    lengthTable2 = ResourceReader.readBytes(pathSeparator + "levels.dat", 8255, 12);
                    rangeTable = ResourceReader.readBytes(pathSeparator + "levels.dat", 8267, 12);
                    scoreTable = ResourceReader.readIntTable(pathSeparator + "levels.dat", 8279, 12);
                    starTable = ResourceReader.readBytes(pathSeparator + "levels.dat", 8327, 12);
                } catch (Exception e) { }
                GameCanvas.values[0] = 0;
                GameCanvas.setLevel(2, 0);
                // Starting the timer value high lets the intro's 1500 threshold in stage 1 trip
                // immediately, once the state reaches 1 and the timer is not reset first.
                GameCanvas.values[2] = 3999;
                break;
            case 1:
                // The state is taken from nextState at the start of each tick, so setPuzzleState
                // and setState2 calls only take effect on the following frame.
                GameCanvas.state = GameCanvas.nextState;
                frameCounter++;
                if (GameCanvas.state != 1) {
                    if (GameCanvas.isReady(true)) {
                        // Entering state 1 zeroes the timer that the 1500 check below accumulates
                        // with frameDelta, so the intro lasts until 1500 units pass or any key is
                        // held or pressed.
                        GameCanvas.state = GameCanvas.nextState = 1;
                        GameCanvas.values[2] = 0;
                        GameCanvas.moveCursor(-5, -5);
                        GameCanvas.clearInput();
                    }
                    GameCanvas.updateInput();
                }
                switch (GameCanvas.state) {
                    case 1:
                        GameCanvas.values[2] += GameCanvas.frameDelta;
                        if (GameCanvas.values[2] >= 1500 || (GameCanvas.keysHeld | GameCanvas.keysPressed) != 0) {
                            GameCanvas.finishLevel();
                        }
                        break;
                    case 7:
                    case 6: // fall through
                        if (GameCanvas.isFailed())
                            setPuzzleState(3);
                        break;
                    case 0:
                        if (GameCanvas.isTouched())
                            setPuzzleState(2);
                        break;
                    case 2:
                        if (GameCanvas.isDone())
                            setPuzzleState(3);
                        break;
                    case 8:
                        if ((GameCanvas.keysHeld | GameCanvas.keysPressed) != 0) {
                            String current = "";
                            // Only the first matching bit wins, so holding several keys enters a
                            // single symbol; 0x800 is tested before 0x400, which makes "*" take
                            // precedence over "#".
                            if ((GameCanvas.keysHeld & 0x001) != 0) {
                                current = "0";
                            } else if ((GameCanvas.keysHeld & 0x002) != 0) {
                                current = "1";
                            } else if ((GameCanvas.keysHeld & 0x004) != 0) {
                                current = "2";
                            } else if ((GameCanvas.keysHeld & 0x008) != 0) {
                                current = "3";
                            } else if ((GameCanvas.keysHeld & 0x010) != 0) {
                                current = "4";
                            } else if ((GameCanvas.keysHeld & 0x020) != 0) {
                                current = "5";
                            } else if ((GameCanvas.keysHeld & 0x040) != 0) {
                                current = "6";
                            } else if ((GameCanvas.keysHeld & 0x080) != 0) {
                                current = "7";
                            } else if ((GameCanvas.keysHeld & 0x100) != 0) {
                                current = "8";
                            } else if ((GameCanvas.keysHeld & 0x200) != 0) {
                                current = "9";
                            } else if ((GameCanvas.keysHeld & 0x800) != 0) {
                                current = "*";
                            } else if ((GameCanvas.keysHeld & 0x400) != 0) {
                                current = "#";
                            }

                            // The cooldown is reloaded to 6 on every keyed frame and counts down
                            // only on frames with no key.
                            if (current.equals("") && cooldown > 0)
                                cooldown--;
                            else if (!current.equals(""))
                                cooldown = 6;

                            // Input past maxLength is dropped, so optionItems never holds more
                            // than maxLength typed entries.
                            if (!current.equals("") && typedCount < maxLength)
                                optionItems[typedCount++] = current;
                            String typed = joinParts();
                            // A correct prefix only plays a sound and waits for more input. A
                            // full-length exact match succeeds. Any wrong prefix, or a full-length
                            // mismatch, falls through to the failure state 7. A partial input
                            // never fails unless its prefix differs.
                            if (typedCount <= 0 || typedCount >= answer.length()) {
                                if (typedCount != answer.length()) return;
                                if (answer.equals(typed)) {
                                    GameCanvas.playSound(11);
                                    GameCanvas.setResult(true);
                                    setPuzzleState(6);
                                    return;
                                }
                            } else if (answer.substring(0, typedCount).equals(typed)) {
                                GameCanvas.playSound(11);
                                return;
                            }
                            GameCanvas.setResult(false);
                            setPuzzleState(7);
                        }
                        break;
                    case 3:
                        // With difficulty 50 this gives 9 * 50 / 100 = 4, using integer division.
                        GameCanvas.values[1] = 9 * GameCanvas.difficulty / 100;
                        int str = 0;
                        // Every slot is reset to "-" so that joinParts shows placeholders for
                        // entries not yet typed.
                        while (str < 8) {
                            optionItems[str] = "-";
                            str++;
                        }
                        maxLength = selectByte((byte) (GameCanvas.difficulty + 1), lengthTable2, rangeTable);
                        // This picks a number with exactly maxLength digits, so it never has a
                        // leading zero. For maxLength 3, the modulus is 999 - 100 + 1 = 900 and
                        // the offset is 100, giving 100 to 999. Masking with 0x7fffffff keeps the
                        // random value non-negative before the modulus.
                        answer = "" + ((GameCanvas.random.nextInt() & 0x7fffffff) % (power(10, maxLength) - 1 - power(10, maxLength - 1) + 1) + power(10, maxLength - 1));
                        byte finalCountOfSameNumber = selectByte((byte) (GameCanvas.difficulty + 1), lengthTable2, starTable);
                        // The roll is 0 to 100 inclusive, and the star table value acts as the
                        // percent chance of replacing one digit. A value of 100 or more makes the
                        // replacement certain.
                        int random = (GameCanvas.random.nextInt() & 0x7fffffff) % 101;
                        if (random <= finalCountOfSameNumber) {
                            // The chosen index covers every position, including 0, so the first
                            // digit can become "*" or "#". The answer's length stays maxLength,
                            // because one character is swapped for one.
                            int indexOfSameNumber = (GameCanvas.random.nextInt() & 0x7fffffff) % (answer.length() - 1 + 1);
                            String rand = (GameCanvas.random.nextInt() & 0x7fffffff) % 101 <= 50 ? "*" : "#";
                            answer = answer.substring(0, indexOfSameNumber) + rand + answer.substring(indexOfSameNumber + 1, answer.length());
                        }
                        // All three lookups use difficulty + 1 as the key into lengthTable2 paired
                        // with another table. The selected limit is later compared as timeLimit2 /
                        // 30 frames in state 5.
                        timeLimit2 = selectInt((byte) (GameCanvas.difficulty + 1), lengthTable2, scoreTable);
                        typedCount = 0;
                        cooldown = 0;
                        setPuzzleState(4);
                        break;
                }
                break;
            case 2:
                GameCanvas.drawText(GameCanvas.graphics, GameCanvas.messages[13]);
                GameCanvas.drawBackground();
                // The boxed puzzle view is drawn for every state except 0, 1 and 2. The extra
                // checks for 6 and 7 do not change that result.
                if (GameCanvas.state != 2 && GameCanvas.state != 1 && GameCanvas.state != 0
                        || GameCanvas.state == 6 || GameCanvas.state == 7) {
                    String status = "";
                    int fillColor = 0x282828;
                    int fillColor2 = 0xa49b9b;
                    int boxHeight = 37;
                    int boxPosY = 198;
                    int boxWidth = 230;
                    int boxPosX = 5;
                    int borderThickness = 2;
                    GameCanvas.graphics.setColor(fillColor2);
                    GameCanvas.graphics.fillRect(boxPosX, boxPosY, boxWidth, boxHeight);
                    GameCanvas.graphics.setColor(fillColor);
                    GameCanvas.graphics.fillRect(boxPosX + borderThickness, boxPosY + borderThickness, boxWidth - 2 * borderThickness, boxHeight - 2 * borderThickness);
                    if (GameCanvas.state == 5) {
                        GameCanvas.textSprites[5].setFrame(4);
                        // The answer is only shown during state 5, which is the memorise phase
                        // before input is taken.
                        GameCanvas.textSprites[5].drawText(GameCanvas.graphics, answer, 122, 205, 1);
                    }
                    switch (GameCanvas.state) {
                        case 8: // fall through
                        case 7: // fall through
                        case 6: // fall through
                            GameCanvas.textSprites[5].setFrame(1);
                            String drawn = joinParts();
                            GameCanvas.textSprites[5].setFrame(4);
                            GameCanvas.textSprites[5].drawText(GameCanvas.graphics, drawn, 213, 205, 24);
                            // The bit test on frameCounter gives a blinking underline: it is drawn
                            // on two frames out of every four.
                            if ((frameCounter & 0x3) < 2) {
                                GameCanvas.graphics.setColor(0xffffff);
                                GameCanvas.graphics.drawLine(211, 222, 223, 222);
                            }
                            status = GameCanvas.messages[559];
                            break;
                        case 5:
                            status = GameCanvas.messages[558];
                            // State 5 ends after timeLimit2 / 30 frames; for example, a limit of
                            // 3000 gives 100 frames. frameCounter counts up from its value at the
                            // state change, and that reset happens outside what is shown here.
                            if (frameCounter > timeLimit2 / 30) {
                                GameCanvas.menuIndex = 0;
                                setPuzzleState(8);
                            }
                            break;
                        case 4:
                            status = GameCanvas.messages[558];
                            if (frameCounter <= 33) {
                                // The bar width shrinks from 240 toward 0 over 33 frames. At
                                // frameCounter 10 it is 240 - 240 * 300 / 1000 = 168, and at
                                // frameCounter 33 it is 240 - 237 = 3.
                                GameCanvas.drawSprite(GameCanvas.spriteX[4], GameCanvas.spriteY[4], 0, 240 - 240 * frameCounter * 30 / 1000, 25, 30, 1);
                                GameCanvas.clearCanvas();
                            } else
                                setPuzzleState(5);
                            break;
                    }
                    drawMessage(status, 402);
                } else if (GameCanvas.state == 1) {
                    GameCanvas.drawIntro();
                } else if (GameCanvas.state == 0) {
                    GameCanvas.drawStartPrompt();
                } else {
                    GameCanvas.drawPage(GameCanvas.pageIndex);
                }
                if (GameCanvas.state == 6)
                    GameCanvas.setCorrect(true);
                else if (GameCanvas.state == 7)
                    GameCanvas.setCorrect(false);
                // State 0 draws only the start prompt without flushing the frame.
                if (GameCanvas.state > 0)
                    GameCanvas.flushFrame();
                break;
            case 3:
                // These fields are cleared so that a later stage 0 reloads them fresh. Calling
                // stage 1 or 2 after this and before stage 0 would dereference null.
                optionItems = null;
                lengthTable2 = null;
                rangeTable = null;
                scoreTable = null;
                starTable = null;
                answer = null;
                Resources.release();
                break;
        }
    }

    private static void drawOutlineA(int centerX, int centerY, int color) {
        int point;
        for (point = 0; point < outlineA.length - 1; point++) {
            // Vertices are stored in 16.16 fixed point, and the shift by 16 takes the integer
            // pixel part.
            drawThickLine((outlineA[point][0] >> 16) + centerX, (outlineA[point][1] >> 16) + centerY, (outlineA[point + 1][0] >> 16) + centerX, (outlineA[point + 1][1] >> 16) + centerY, color);
        }
        // This closing segment joins the last vertex back to the first, so the outline forms a
        // closed polygon. The loop leaves point at length - 1 for this step.
        drawThickLine((outlineA[point][0] >> 16) + centerX, (outlineA[point][1] >> 16) + centerY, (outlineA[0][0] >> 16) + centerX, (outlineA[0][1] >> 16) + centerY, color);
    }

    private static void drawOutlineB(int x, int y, int lineWidth) {
        int point;
        for (point = 0; point < outlineB.length - 1; point++) {
            drawThickLine(
                    (outlineB[point][0] >> 16) + x,
                    (outlineB[point][1] >> 16) + y,
                    (outlineB[point + 1][0] >> 16) + x,
                    (outlineB[point + 1][1] >> 16) + y,
                    lineWidth
            );
        }
        drawThickLine(
                (outlineB[point][0] >> 16) + x,
                (outlineB[point][1] >> 16) + y,
                (outlineB[0][0] >> 16) + x,
                (outlineB[0][1] >> 16) + y,
                lineWidth
        );
    }

    private static void transformOutlineA(int angle, int radius) {
        setRotation2(angle, radius);
        for (int i = 0; i < outlineA.length; i++)
            rotatePoint(outlineA[i]);
    }

    private static void transformOutlineB(int i, int i2) {
        setRotation2(i, i2);
        for (int i3 = 0; i3 < outlineB.length; i3++)
            rotatePoint(outlineB[i3]);
    }

    private static void buildOutlineA(int sides, int radius, int offset) {
        // The full turn is divided evenly among the sides. With sides of zero this throws
        // ArithmeticException.
        int deltaAngle = 411774 / sides;
        outlineA = new int[sides][2];
        outlineA[0][0] = 0 << 16;
        // The first vertex sits straight up from the centre at the given radius, since screen y
        // grows downward.
        outlineA[0][1] = (0 - radius) << 16;
        for (int i2 = 1; i2 < outlineA.length; i2++) {
            // Each new vertex is the previous, truncated vertex rotated by one step. The previous
            // vertex is saved and restored because rotatePoint overwrites it in place.
            setRotation2(deltaAngle, angleOffset);
            outlineA[i2 - 1][0] = truncateFixed(outlineA[i2 - 1][0]);
            outlineA[i2 - 1][1] = truncateFixed(outlineA[i2 - 1][1]);
            int tempX = outlineA[i2 - 1][0];
            int tempY = outlineA[i2 - 1][1];
            rotatePoint(outlineA[i2 - 1]);
            outlineA[i2][0] = outlineA[i2 - 1][0];
            outlineA[i2][1] = outlineA[i2 - 1][1];
            outlineA[i2 - 1][0] = tempX;
            outlineA[i2 - 1][1] = tempY;
        }
        outlineA[outlineA.length - 1][0] = truncateFixed(outlineA[outlineA.length - 1][0]);
        outlineA[outlineA.length - 1][1] = truncateFixed(outlineA[outlineA.length - 1][1]);
        // Only pentagons get this nudge on vertices 3 and 4, so they need at least five vertices,
        // which sides == 5 guarantees.
        if (sides == 5) {
            outlineA[3][0] -= angleOffset;
            outlineA[3][1] += angleOffset;
            outlineA[4][0] += angleOffset;
            outlineA[4][1] -= angleOffset;
        }
        if (offset != 0) {
            // The final rotation by offset is applied to every vertex after construction, so it
            // turns the whole shape rather than its starting point.
            setRotation2(radiansToDegrees(offset << 16), angleOffset);
            for (int i2 = 0; i2 < outlineA.length; i2++)
                rotatePoint(outlineA[i2]);
        }
    }

    private static void buildOutlineB(int sides, int radius, int offset) {
        int deltaAngle = 411774 / sides;
        outlineB = new int[sides][2];
        outlineB[0][0] = 0 << 16;
        outlineB[0][1] = (0 - radius) << 16;
        for (int i2 = 1; i2 < outlineB.length; i2++) {
            setRotation2(deltaAngle, angleOffset);
            outlineB[i2 - 1][0] = truncateFixed(outlineB[i2 - 1][0]);
            outlineB[i2 - 1][1] = truncateFixed(outlineB[i2 - 1][1]);
            int tempX = outlineB[i2 - 1][0];
            int tempY = outlineB[i2 - 1][1];
            rotatePoint(outlineB[i2 - 1]);
            outlineB[i2][0] = outlineB[i2 - 1][0];
            outlineB[i2][1] = outlineB[i2 - 1][1];
            outlineB[i2 - 1][0] = tempX;
            outlineB[i2 - 1][1] = tempY;
        }
        outlineB[outlineB.length - 1][0] = truncateFixed(outlineB[outlineB.length - 1][0]);
        outlineB[outlineB.length - 1][1] = truncateFixed(outlineB[outlineB.length - 1][1]);
        if (sides == 5) {
            outlineB[3][0] -= angleOffset;
            outlineB[3][1] += angleOffset;
            outlineB[4][0] += angleOffset;
            outlineB[4][1] -= angleOffset;
        }
        if (offset != 0) {
            setRotation2(radiansToDegrees(offset << 16), angleOffset);
            for (int i2 = 0; i2 < outlineB.length; i2++)
                rotatePoint(outlineB[i2]);
        }
    }

    /**
     * Exact quarter-turn angles skip fixedCos and fixedSin. For these, angleOffset is treated as
     * the fixed-point unit, so the matrix entries are exact. radius scales the matrix, which means
     * rotating also scales the point.
     */
    private static void setRotation2(int rotation, int radius) {
        int cos = 0, sin = 0;
        if (rotation == 0) {
            cos = angleOffset;
            sin = 0;
        } else if (rotation == 102943) {
            cos = 0;
            sin = angleOffset;
        } else if (rotation == 205887) {
            cos = -angleOffset;
            sin = 0;
        } else if (rotation == 308829) {
            cos = 0;
            sin = -angleOffset;
        } else {
            cos = fixedCos(rotation);
            sin = fixedSin(rotation);
        }
        int adjustedCos = fixedMul(radius, cos);
        int adjustedSin = fixedMul(radius, sin);
        neighborCounts[0][0] = adjustedCos;
        neighborCounts[1][0] = adjustedSin;
        neighborCounts[0][1] = -adjustedSin;
        neighborCounts[1][1] = adjustedCos;
    }

    /**
     * The point is rotated in place. Both original coordinates are read before either is written,
     * so the second line still uses the old x.
     */
    private static void rotatePoint(int[] point) {
        int[] ax;
        int[] ay = ax = point;
        int x = ax[0], y = ay[1];
        ax[0] = fixedMul(neighborCounts[0][0], x) + fixedMul(neighborCounts[1][0], y);
        ay[1] = fixedMul(neighborCounts[0][1], x) + fixedMul(neighborCounts[1][1], y);
    }

    private static void drawThickLine(int x1, int y1, int x2, int y2, int thickness) {
        // A thickness of 1 uses the plain line primitive. Thicker lines are built from two
        // triangles with round end caps.
        if (thickness == 1) {
            GameCanvas.graphics.drawLine(x1, y1, x2, y2);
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
        int halfThickness = fixedFraction(thickness, 2);
        int angleX = truncateFixed(fixedDiv(fixedMul(halfThickness, width << 16), length));
        int angleY = truncateFixed(fixedDiv(fixedMul(halfThickness, height << 16), length));
        // offset perpendicular to the line direction
        int offsetX = angleY >> 16;
        // Swapping the components and negating one gives the perpendicular to the line, of length
        // half the thickness.
        int offsetY = -(angleX >> 16);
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
        int i8 = 0;
        // A bubble sort by y orders the four corners top to bottom, and the x values move with
        // their y values.
        while (i8 < xPoints.length - 1 && i8 < yPoints.length - 1) {
            int i9 = 0;
            while (i9 < (xPoints.length - 1) - i8) {
                if (yPoints[i9 + 1] < yPoints[i9]) {
                    int temp = yPoints[i9];
                    int temp1 = xPoints[i9];
                    yPoints[i9] = yPoints[i9 + 1];
                    yPoints[i9 + 1] = temp;
                    xPoints[i9] = xPoints[i9 + 1];
                    xPoints[i9 + 1] = temp1;
                }
                i9++;
            }
            i8++;
        }
        GameCanvas.graphics.fillTriangle(xPoints[0], yPoints[0], xPoints[1], yPoints[1], xPoints[2], yPoints[2]);
        // The choice of second triangle depends on whether the corners cross after sorting. This
        // keeps the two triangles covering the quadrilateral without leaving a gap.
        if ((xPoints[1] <= xPoints[0] && xPoints[3] <= xPoints[2]) || (xPoints[0] <= xPoints[1] && xPoints[2] <= xPoints[3]))
            GameCanvas.graphics.fillTriangle(xPoints[1], yPoints[1], xPoints[2], yPoints[2], xPoints[3], yPoints[3]);
        else
            GameCanvas.graphics.fillTriangle(xPoints[0], yPoints[0], xPoints[2], yPoints[2], xPoints[3], yPoints[3]);
        // The filled circles at both ends round the caps and hide seams where consecutive segments
        // meet.
        GameCanvas.graphics.fillArc(x1 - thickness / 2, y1 - thickness / 2, thickness, thickness, 0, 360);
        GameCanvas.graphics.fillArc(x2 - thickness / 2, y2 - thickness / 2, thickness, thickness, 0, 360);
    }

    private static void setState2(int state) {
        GameCanvas.nextState = state;
        // Setting pendingState to -1 marks that no further state change is waiting once nextState
        // is set.
        pendingState = -1;
    }

    private static void checkHit() {
        GameCanvas.drawFrame(0, baseY);
        // The check runs only while one of the bits in 0x40020 is held. Otherwise the frame is
        // drawn and nothing changes.
        if ((GameCanvas.keysHeld & 0x40020) == 0)
            return;

        // The angle is (length - 2) / length of the quarter-turn value, which the width below
        // divides by through its sine. length must be non-zero.
        int theta = fixedDiv(fixedMul((length - 2) << 16, 102943), (length) << 16);
        int width = fixedDiv(ballSize << 16, fixedSin(theta));
        int width2 = width >> 16;
        int centerX = originX + ballSize / 2;
        int leftX = originX - width2 / 2;

        // A hit requires the pointer's full line width to lie between leftX and the ball's centre.
        boolean hit = pointerX - lineWidth / 2 >= leftX && pointerX + lineWidth / 2 <= centerX;

        if (hit) {
            GameCanvas.setResult(true);
            setState2(7);
        } else {
            GameCanvas.setResult(false);
            setState2(8);
        }
        // The check resolves once per activation, whether the result is a hit or a miss.
        active = false;
    }
}
