import java.io.IOException;
import java.io.InputStream;

public final class LevelScreen {

    private static String pathSeparator = "/";

    private static long elapsedTicks = 0;

    private static final int STAGE_INIT = 0;

    private static final int STAGE_TICK = 1;

    private static final int STAGE_PAINT = 2;

    private static final int STAGE_FREE = 3;

    private static final int ACT_INTRO = 0;

    private static final int ACT_HOME = 1;

    private static final int ACT_PICK = 2;

    private static final int ACT_GATE = 3;

    private static final int ACT_READY = 4;

    private static final int ACT_WIN = 7;

    private static final int ACT_LOSE = 8;

    private static final int ACT_GAME = 9;

    private static final byte CELL_TREASURE = 4;

    private static final int TX_MAZE_KM = 540;

    private static int[] keyMap = { 0, 50, 0, 52, 53, 54, 0, 56, 0 };

    private static byte[] levelData;

    private static int columnCount;

    private static int[] counters;

    private static int[] column;

    private static int[] colBuffer;

    private static int lives;

    private static int countdown;

    private static byte[] dataBytes;

    private static byte[] keyBuffer;

    private static byte[] indexBuffer;

    private static int frameCount;

    private static byte[][] walls;

    private static int[][] rotMatrix;

    private static int[] orientations;

    private static int[] playerPos;

    private static int[] viewPos;

    private static int[] colorPalette;

    private static int[] pickOrder;

    private static int pickCount;

    private static int mask;

    private static int levelCursor;

    private static int[] cellsPerRow;

    private static int moveFrom;

    private static int denominator;

    private static int fromValue;

    private static int prevDenominator;

    private static int angleOffset;

    private static int entryCount;

    private static long[] cachedTimes;


    /**
     * Turns the player on key input, then slides it through the maze until a wall stops it.
     */
    private static void stepPlayer() {
        if (GameCanvas.vars[9] != 0 && GameCanvas.vars[11] != 0) {
            // Turning is only accepted once the previous turn has finished and the view has
            // settled on the player.
            if ((GameCanvas.pressed & 65600) != 0) {
                // The turn counter starts a two-frame nudge on the on-screen turn buttons;
                // drawMaze counts it back toward zero.
                GameCanvas.vars[21] = 2;

                // Clearing the facing-done flag and the slide speed halts sliding until the new
                // facing angle is reached.
                GameCanvas.vars[9] = 0;
                GameCanvas.vars[10] = 0;

                GameCanvas.vars[8]--;

                // Java's remainder keeps the sign of the dividend, so a decrement from 0 is
                // wrapped by hand to the last orientation.
                if (GameCanvas.vars[8] < 0) GameCanvas.vars[8] += orientations.length;

                GameCanvas.vars[6]++;
            }

            if ((GameCanvas.pressed & 32784) != 0) {
                GameCanvas.vars[21] = -2;

                GameCanvas.vars[9] = 0;
                GameCanvas.vars[10] = 0;

                // Turning the other way wraps forward with a modulo, e.g. index 3 becomes 0 with
                // four orientations.
                GameCanvas.vars[8] = (GameCanvas.vars[8] + 1) % orientations.length;

                GameCanvas.vars[6]++;
            }
        }

        final int or = orientations[GameCanvas.vars[8]];
        int diff = or - GameCanvas.vars[5];

        // Taking the short way round: 205887 is half of the full turn 411774, so a difference past
        // half a turn is wrapped to the opposite sign.
        if (diff > 205887) {
            diff -= 411774;
        } else if (diff < -205887) {
            diff += 411774;
        }

        // The step per tick is a fifth of the remaining angle plus a fixed 1/20 radian, so the
        // turn eases out but never stalls short of the target.
        int dl = fixedMul(Math.abs(diff), fixedDivInts(1, 5)) + fixedDivInts(1, 20);

        // Once the remaining angle fits in one step it snaps exactly to the target so later
        // comparisons against orientations match.
        if (Math.abs(diff) <= dl) {
            GameCanvas.vars[5] = or;

            GameCanvas.vars[9] = 1;
        } else if (diff > 0) {
            // Both branches keep the angle in the range 0 to 411774.
            GameCanvas.vars[5] = (GameCanvas.vars[5] + dl) % 411774;
        } else {
            GameCanvas.vars[5] -= dl;

            if (GameCanvas.vars[5] < 0) GameCanvas.vars[5] += 411774;
        }

        if (GameCanvas.vars[9] != 0 && GameCanvas.vars[11] != 0) {
            int[] lp = new int[2];

            // The player slides cell by cell in the facing direction until no move happens in a
            // pass, so one input carries it all the way to a wall.
            do {
                lp[0] = playerPos[0];
                lp[1] = playerPos[1];

                // Reaching the treasure cell stops the slide and flags the level as won once the
                // view catches up.
                if ((walls[playerPos[0]][playerPos[1]] & LevelScreen.CELL_TREASURE) != 0) {
                    GameCanvas.vars[12] = 1;
                } else if (GameCanvas.vars[8] == 0) {
                    // Bit 1 of a cell is the wall on its low-y edge and bit 2 the wall on its
                    // low-x edge, so moving toward higher indices tests the neighbour's bit and
                    // moving lower tests the current cell's bit.
                    if (playerPos[1] < GameCanvas.vars[20] - 1 && (walls[playerPos[0]][playerPos[1] + 1] & 1) == 0) playerPos[1]++;
                } else if (GameCanvas.vars[8] == 1) {
                    if (playerPos[0] > 0 && (walls[playerPos[0]][playerPos[1]] & 2) == 0) playerPos[0]--;
                } else if (GameCanvas.vars[8] == 2) {
                    if (playerPos[1] > 0 && (walls[playerPos[0]][playerPos[1]] & 1) == 0) playerPos[1]--;
                } else if (GameCanvas.vars[8] == 3) {
                    if (playerPos[0] < GameCanvas.vars[19] - 1 && (walls[playerPos[0] + 1][playerPos[1]] & 2) == 0) playerPos[0]++;
                }
            } while (lp[0] != playerPos[0] || lp[1] != playerPos[1]);
        }

        // Assumed settled; any axis still moving below clears this again.
        GameCanvas.vars[11] = 1;

        // Cell indices are shifted so the maze is centred on the origin, e.g. a 9-wide maze spans
        // -4 to 4.
        final int ox = -GameCanvas.vars[19] / 2;
        final int oy = -GameCanvas.vars[20] / 2;

        for (int i = 0; i < 2; i++) {
            final int pp = playerPos[i] + (i == 0 ? ox : oy);
            // The goal is the cell centre in 16.16, so half a unit is added to the shifted index.
            final int pgoal = (pp << 16) + fixedDivInts(1, 2);

            // A negative speed, set on level start, places the view directly on the player without
            // animating.
            if (GameCanvas.vars[10] < 0) {
                viewPos[i] = pgoal;
            } else if (viewPos[i] < pgoal) {
                GameCanvas.vars[11] = 0;

                viewPos[i] += GameCanvas.vars[10];

                // Clamping stops an overshoot when the speed is larger than the remaining
                // distance.
                if (viewPos[i] > pgoal) viewPos[i] = pgoal;
            } else if (viewPos[i] > pgoal) {
                GameCanvas.vars[11] = 0;

                viewPos[i] -= GameCanvas.vars[10];

                if (viewPos[i] < pgoal) viewPos[i] = pgoal;
            }
        }

        // Victory is only declared after the view has come to rest on the treasure cell.
        if (GameCanvas.vars[11] != 0 && GameCanvas.vars[12] != 0) {
            GameCanvas.setFinished(true);

            setStageTwoState(LevelScreen.ACT_WIN);
        }

        if (GameCanvas.vars[11] != 0) {
            // A nonzero speed means a slide just ended, which starts an animation sequence: 9
            // onward on the treasure, 2 onward otherwise.
            if (GameCanvas.vars[10] != 0) {
                if (GameCanvas.vars[12] != 0) {
                    GameCanvas.vars[13] = 9;
                } else {
                    GameCanvas.vars[13] = 2;
                }
            }

            GameCanvas.vars[10] = 0;

            return;
        }

        // The slide accelerates each tick by frameDelta/400 units, so longer frames move it
        // further.
        GameCanvas.vars[10] += fixedDivInts((int) GameCanvas.frameDelta, 400);
    }


    /**
     * Builds the 2x2 rotation and scale matrix; angles are 16.16 fixed-point radians (411774 is a full turn).
     */
    private static void setRotation(int a, int s) {
        int co, si;

        if (a == 0) {
            co = angleOffset;
            si = 0;
        } else if (a == 102943) {
            co = 0;
            si = angleOffset;
        } else if (a == 205887) {
            co = -angleOffset;
            si = 0;
        } else if (a == 308829) {
            co = 0;
            si = -angleOffset;
        } else {
            co = fixedCos(a);
            si = fixedSin(a);
        }

        // Both terms are scaled by s so the matrix maps maze units to pixels in one multiply.
        co = fixedMul(s, co);
        si = fixedMul(s, si);

        rotMatrix[0][0] = co;
        rotMatrix[1][0] = si;
        rotMatrix[0][1] = -si;
        rotMatrix[1][1] = co;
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
        // Points are 16.16 and vars 3 and 4 hold the screen origin.
        int ax = (a[0] >> 16) + GameCanvas.vars[3];
        int ay = (a[1] >> 16) + GameCanvas.vars[4];
        int bx = (b[0] >> 16) + GameCanvas.vars[3];
        int by = (b[1] >> 16) + GameCanvas.vars[4];
        int dx = bx - ax;
        int dy = by - ay;

        GameCanvas.graphics.setColor(0);

        if (Math.abs(dy) > Math.abs(dx)) {
            GameCanvas.graphics.drawLine(ax - 1, ay, bx - 1, by);
            GameCanvas.graphics.drawLine(ax + 1, ay, bx + 1, by);
        } else {
            GameCanvas.graphics.drawLine(ax, ay - 1, bx, by - 1);
            GameCanvas.graphics.drawLine(ax, ay + 1, bx, by + 1);
        }

        GameCanvas.graphics.setColor(0xd8d8d8);

        GameCanvas.graphics.drawLine(ax, ay, bx, by);
    }


    /**
     * Glow draws frame 0 regardless of the tile argument; otherwise the frame comes from vars 13.
     */
    private static void drawSprite(int[] p, int tile, boolean glow) {
        int x = (p[0] >> 16) + GameCanvas.vars[3];
        int y = (p[1] >> 16) + GameCanvas.vars[4];

        if (glow) {
            GameCanvas.sprites[0].draw(GameCanvas.graphics, 0, x, y, 0, 0, 0);

            return;
        }

        // Frames outside 9 to 14 are drawn 3 pixels lower.
        if (GameCanvas.vars[13] < 9 || GameCanvas.vars[13] > 14) y += 3;

        GameCanvas.sprites[0].draw(GameCanvas.graphics, GameCanvas.vars[13], x, y, 0, 0, 0);
    }


    private static void drawMaze() {
        GameCanvas.vars[3] = 120;
        GameCanvas.vars[4] = 172;

        // Only difficulty mode 2 shakes the maze.
        GameCanvas.vars[14] = (GameCanvas.difficultyMode == 2) ? 1 : 0;

        if (GameCanvas.vars[14] != 0) {
            GameCanvas.vars[15] = 1;

            GameCanvas.vars[18] = 5;

            GameCanvas.vars[17] = 500;

            // Shake amplitude is 240*vars15/100 pixels, so 2 pixels here.
            final int vs = (240 * GameCanvas.vars[15]) / 100;

            GameCanvas.vars[3] += GameCanvas.random(-vs, vs);
            GameCanvas.vars[4] += GameCanvas.random(-vs, vs);

            final int[] p = new int[2];

            // On top of the random jitter the origin orbits by 240*5/100 = 12 pixels, advancing
            // with time in vars 16.
            final int quakeVal = (240 * GameCanvas.vars[18]) / 100;

            p[0] = quakeVal << 16;

            setRotation(GameCanvas.vars[16], angleOffset);

            rotateVector(p);

            GameCanvas.vars[3] += p[0] >> 16;
            GameCanvas.vars[4] += p[1] >> 16;

            GameCanvas.vars[16] += fixedDivInts((int) GameCanvas.frameDelta, GameCanvas.vars[17]);

            GameCanvas.vars[16] %= 411774;
        }

        // Each maze unit is drawn 26 pixels wide, rotated by the current view angle.
        setRotation(GameCanvas.vars[5], 26 << 16);

        final int[] a = new int[2];
        final int[] b = new int[2];
        final int[] c = new int[2];
        final int[] d = new int[2];

        final int[] tmp = new int[2];

        final int ox = -GameCanvas.vars[19] / 2;
        final int oy = -GameCanvas.vars[20] / 2;

        for (int i = 0; i < GameCanvas.vars[19]; i++) {
            for (int j = 0; j < GameCanvas.vars[20]; j++) {
                final boolean n = (walls[i][j] & 1) != 0;
                final boolean m = (walls[i][j] & 2) != 0;

                final boolean p = (walls[i][j] & CELL_TREASURE) != 0;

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

                // tmp marks the cell centre for the treasure sprite.
                tmp[0] = a[0] + fixedDivInts(1, 2);
                tmp[1] = a[1] + fixedDivInts(1, 2);

                rotateVector(a);
                rotateVector(b);
                rotateVector(c);
                rotateVector(d);

                rotateVector(tmp);

                GameCanvas.graphics.setColor(0);

                if (n) drawWallLine(a, b);

                if (m) drawWallLine(a, c);

                if (p) {
                    GameCanvas.graphics.setColor(0);

                    // Cycles frames 11, 10, 9 every 800 ms of animTime.
                    drawSprite(tmp, 11 - (int) ((3 * (GameCanvas.animTime % 800)) / 800), true);
                }
            }
        }

        // The player sprite is hidden while the view speed is negative, i.e. before the first tick
        // of a level.
        if (GameCanvas.vars[10] >= 0) {
            final int[] r = new int[2];

            r[0] = viewPos[0];

            r[1] = viewPos[1];

            rotateVector(r);

            GameCanvas.graphics.setColor(0xff0000);

            drawSprite(r, 8, false);

            GameCanvas.graphics.setColor(0xffffff);
        }

        // Frames 2 to 8 loop back to 1; frames 9 to 14 play once and hold at 14.
        if (GameCanvas.vars[13] >= 2 && GameCanvas.vars[13] < 8) {
            GameCanvas.vars[13] += 1;
        } else if (GameCanvas.vars[13] == 8) {
            GameCanvas.vars[13] = 1;
        } else if (GameCanvas.vars[13] >= 9 && GameCanvas.vars[13] < 14) {
            GameCanvas.vars[13] += 1;
        }

        // vars 21 shifts the pressed turn button inward for a few frames and decays toward zero
        // below.
        final int sx = 5 + (GameCanvas.vars[21] < 0 ? -GameCanvas.vars[21] : 0);
        final int sy = 235 + (GameCanvas.vars[21] > 0 ? -GameCanvas.vars[21] : 0);

        GameCanvas.sprites[0].draw(GameCanvas.graphics, 15, sx, 324, 0, 0, 0);
        GameCanvas.sprites[0].draw(GameCanvas.graphics, 16, sy, 324, 0, 0, 0);

        GameCanvas.drawButton(0, sx, 299, 42, 50, 1, 3);
        GameCanvas.drawButton(1, sy - 42, 299, 42, 50, 1, 4);

        if (GameCanvas.vars[21] > 0) {
            GameCanvas.vars[21] -= 1;
        } else if (GameCanvas.vars[21] < 0) {
            GameCanvas.vars[21] += 1;
        }

        drawText(GameCanvas.texts[TX_MAZE_KM], 388);
    }


    public static void setStage(int e) {
        switch (e) {
            case STAGE_INIT:
                GameCanvas.vars = new int[23];

                GameCanvas.resetVars();

                GameCanvas.vars[0] = 0;

                GameCanvas.setValue(2, 0);

                GameCanvas.vars[2] = 3999;

                GameCanvas.vars[22] = 0;

                break;

            case STAGE_TICK:
                // The state requested during the last tick only takes effect here, at the start of
                // the next tick.
                GameCanvas.state = GameCanvas.nextState;

                frameCount++;

                if (GameCanvas.state != ACT_HOME) {
                    // A timeout from any state but home returns to home and resets the round.
                    if (GameCanvas.isTimeout(true)) {
                        GameCanvas.nextState = LevelScreen.ACT_HOME;
                        GameCanvas.state = LevelScreen.ACT_HOME;

                        GameCanvas.vars[2] = 0;

                        GameCanvas.setOffset(-5, -5);

                        GameCanvas.resetCounters();
                    }

                    GameCanvas.updateTimers();
                }

                switch (GameCanvas.state) {
                    case LevelScreen.ACT_INTRO:
                        if (GameCanvas.isTouchDown()) {
                            setStageTwoState(LevelScreen.ACT_PICK);
                        }

                        break;

                    case LevelScreen.ACT_HOME:
                        GameCanvas.vars[2] += GameCanvas.frameDelta;

                        // Home ends after 1500 ms or on any key.
                        if (GameCanvas.vars[2] >= 1500 || (GameCanvas.pressed | GameCanvas.held) != 0) {
                            GameCanvas.finishRound();
                        }

                        break;

                    case LevelScreen.ACT_PICK:
                        if (GameCanvas.isReady()) {
                            setStageTwoState(LevelScreen.ACT_GATE);
                        }

                        break;

                    case LevelScreen.ACT_GATE:
                        // facing angles for the four directions, in 16.16 fixed-point radians
                        if (orientations == null) {
                            orientations = new int[] { 0, 102943, 205887, 308829 };
                        }

                        GameCanvas.cursor = 0;

                        if (rotMatrix == null) {
                            rotMatrix = new int[2][2];
                            playerPos = new int[2];
                            viewPos = new int[2];
                        }

                        setRotation(0, angleOffset);

                        // The level number is raised to at least levelMin.
                        if (GameCanvas.vars[22] < GameCanvas.levelMin) GameCanvas.vars[22] = GameCanvas.levelMin;

                        GameCanvas.vars[10] = -1;
                        GameCanvas.vars[12] = 0;

                        GameCanvas.vars[11] = 0;

                        GameCanvas.vars[6] = 0;

                        final int n = GameCanvas.vars[22];

                        try {
                            // mazes.dat begins with the maze count; each maze starts with its own
                            // length byte, which the skip loop uses to step over earlier mazes.
                            InputStream is = "".getClass().getResourceAsStream(pathSeparator + "mazes.dat");

                            final int maxlev = is.read();

                            // Levels past the last maze wrap around to the start; a zero count
                            // throws ArithmeticException.
                            int mn = n % maxlev;

                            if (mn > maxlev) mn = GameCanvas.random(67, maxlev - 1);

                            for (int i = 0; i < mn; i++) {
                                int sk = is.read();
                                long r = is.skip(sk);

                                // InputStream.skip may skip fewer bytes than asked, so it is
                                // repeated until the whole record is passed.
                                while (r < sk) {
                                    sk -= r;

                                    r = is.skip(sk);
                                }
                            }

                            // The current maze's length byte is read and discarded.
                            is.read();

                            GameCanvas.vars[19] = is.read();
                            GameCanvas.vars[20] = is.read();

                            walls = new byte[GameCanvas.vars[19]][GameCanvas.vars[20]];

                            // The grid is stored row by row, but walls is indexed [x][y].
                            for (int y = 0; y < GameCanvas.vars[20]; y++) {
                                for (int x = 0; x < GameCanvas.vars[19]; x++) {
                                    int v = 0;

                                    // '+' means both walls, '-' the low-y wall, '|' the low-x
                                    // wall; any other character is an open cell.
                                    switch ((char) is.read()) {
                                        case '+':
                                            v = 3;

                                            break;

                                        case '-':
                                            v = 1;

                                            break;

                                        case '|':
                                            v = 2;

                                            break;
                                    }

                                    walls[x][y] = (byte) v;
                                }
                            }

                            playerPos[0] = is.read();

                            playerPos[1] = is.read();

                            final int gx = is.read();
                            final int gy = is.read();

                            // The treasure bit 4 sits alongside the wall bits 1 and 2.
                            walls[gx][gy] |= LevelScreen.CELL_TREASURE;

                            is.close();
                        } catch (IOException err) {
                            err.printStackTrace();
                        }

                        GameCanvas.vars[8] = 0;

                        GameCanvas.vars[5] = 0;

                        GameCanvas.vars[13] = 1;

                        GameCanvas.vars[21] = 0;

                        setStageTwoState(LevelScreen.ACT_READY);

                        break;

                    case LevelScreen.ACT_READY:
                        setStageTwoState(LevelScreen.ACT_GAME);

                        break;

                    case LevelScreen.ACT_WIN:
                    case LevelScreen.ACT_LOSE:
                        if (GameCanvas.isDone()) {
                            if (GameCanvas.state == LevelScreen.ACT_WIN) {
                                // Only a win advances to the next maze; a loss retries the same
                                // one.
                                GameCanvas.vars[22] += 1;
                            }

                            setStageTwoState(LevelScreen.ACT_GATE);
                        }

                        break;

                    case LevelScreen.ACT_GAME:
                        stepPlayer();
                }

                break;

            case STAGE_PAINT:
                GameCanvas.drawBackground(GameCanvas.graphics, GameCanvas.texts[2]);

                GameCanvas.clearScreen();

                // Since && binds tighter than ||, the maze is drawn in every state except pick,
                // home and intro.
                if (GameCanvas.state != LevelScreen.ACT_PICK
                        && GameCanvas.state != LevelScreen.ACT_HOME
                        && GameCanvas.state != LevelScreen.ACT_INTRO
                        || GameCanvas.state == LevelScreen.ACT_WIN
                        || GameCanvas.state == LevelScreen.ACT_LOSE) {
                    drawMaze();
                } else if (GameCanvas.state == LevelScreen.ACT_HOME) {
                    GameCanvas.drawLevel();
                } else if (GameCanvas.state == LevelScreen.ACT_INTRO) {
                    GameCanvas.drawMenu();
                } else {
                    GameCanvas.drawField(GameCanvas.mode);
                }

                if (GameCanvas.state > LevelScreen.ACT_INTRO) {
                    GameCanvas.drawOverlay();
                }

                if (GameCanvas.state == LevelScreen.ACT_WIN) {
                    GameCanvas.drawPause(true);
                } else if (GameCanvas.state == LevelScreen.ACT_LOSE) {
                    GameCanvas.drawPause(false);
                }

                break;

            // Releases the maze arrays so the next ACT_GATE rebuilds them.
            case STAGE_FREE:
                rotMatrix = null;
                walls = null;
                orientations = null;
                playerPos = null;
                viewPos = null;

                Core.unload();
        }
    }


    /**
     * Maps a pure RGB colour to a sprite frame index; any other colour throws.
     */
    private static int colorToIndex(int c) {
        switch (c) {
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

        throw new RuntimeException("Invalid color: " + c);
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
     * Below levelMin 50 the ratio is left unreduced.
     */
    private static void reduceRatio() {
        if (GameCanvas.levelMin < 50) return;

        final int g = gcd(moveFrom, denominator);

        moveFrom = moveFrom / g;

        denominator = denominator / g;
    }


    /**
     * Only the low 8 bits of an entry select the palette colour; the bits above hold a count.
     */
    private static int paletteColor(int i) {
        return colorPalette[i & 255];
    }


    private static void drawItems() {
        // levelCursor picks one of three layouts; other values draw nothing.
        switch (levelCursor) {

            case 0:
                GameCanvas.graphics.setClip(0, 0, 240, 432);

                int kx = 0;

                switch (mask) {
                    case 2:
                        kx = 0;

                        break;
                    case 3:
                        kx = 2;

                        break;
                    case 4:
                        kx = 1;

                        break;
                    case 5:
                        kx = 8;

                        break;
                    case 6:
                        kx = 3;

                        break;
                    case 8:
                        kx = 5;

                        break;
                    case 9:
                        kx = 4;

                        break;
                    case 10:
                        kx = 9;

                        break;
                    case 12:
                        kx = 6;

                        break;
                    case 14:
                        kx = 11;

                        break;
                    case 15:
                        kx = 10;

                        break;
                    case 16:
                        kx = 7;

                        break;
                    case 18:
                        kx = 12;

                        break;
                    case 20:
                        kx = 13;

                        break;
                }

                int xx = 0;

                for (int i = 0; i < pickCount; i++) {
                    // Each pickOrder entry repeats its colour (entry >> 8) times.
                    final int n = pickOrder[i] >> 8;

                    GameCanvas.sprites[1].setFrame(colorToIndex(paletteColor(pickOrder[i])));

                    for (int j = 0; j < n; j++) {
                        // Items fill a grid cellsPerRow[0] wide, starting at 54,45.
                        GameCanvas.sprites[1].draw(GameCanvas.graphics, kx, 54 + (xx % cellsPerRow[0]) * GameCanvas.sprites[1].getFrameWidth(kx),
                                45 + (xx / cellsPerRow[0]) * GameCanvas.sprites[1].getFrameHeight(kx), 0, 0, 0);

                        xx++;
                    }
                }

                break;

            case 1:
                GameCanvas.graphics.setClip(0, 0, 240, 432);

                int jx = 0;

                switch (mask) {
                    case 4:
                        jx = 0;

                        break;
                    case 8:
                        jx = 1;

                        break;
                    case 16:
                        jx = 2;

                        break;
                }

                xx = 0;

                // Masks of 2 or less draw two pairs of the first two colours instead of the
                // counted list.
                if (mask > 2) {
                    for (int i = 0; i < pickCount; i++) {
                        final int n = pickOrder[i] >> 8;

                        GameCanvas.sprites[0].setFrame(colorToIndex(paletteColor(pickOrder[i])));

                        for (int j = 0; j < n; j++) {
                            GameCanvas.sprites[0].drawAt(GameCanvas.graphics, jx, xx, 120, 111, 0, 0, 0);

                            xx++;
                        }
                    }
                } else {
                    GameCanvas.sprites[0].setFrame(colorToIndex(paletteColor(pickOrder[0])));

                    GameCanvas.sprites[0].drawAt(GameCanvas.graphics, 0, 0, 120, 111, 0, 0, 0);
                    GameCanvas.sprites[0].drawAt(GameCanvas.graphics, 0, 1, 120, 111, 0, 0, 0);

                    GameCanvas.sprites[0].setFrame(colorToIndex(paletteColor(pickOrder[1])));

                    GameCanvas.sprites[0].drawAt(GameCanvas.graphics, 0, 2, 120, 111, 0, 0, 0);
                    GameCanvas.sprites[0].drawAt(GameCanvas.graphics, 0, 3, 120, 111, 0, 0, 0);
                }

                break;

            case 2:
                GameCanvas.graphics.setClip(0, 0, 240, 432);

                int ix = 0;

                switch (mask) {
                    case 4:
                        ix = 0;

                        break;

                    case 16:
                        ix = 1;

                        break;
                }

                xx = 0;

                for (int i = 0; i < pickCount; i++) {
                    final int n = pickOrder[i] >> 8;

                    GameCanvas.sprites[2].setFrame(colorToIndex(paletteColor(pickOrder[i])));

                    for (int j = 0; j < n; j++) {
                        GameCanvas.sprites[2].drawAt(GameCanvas.graphics, ix, xx, 120, 111, 0, 0, 0);

                        xx++;
                    }
                }

                break;
        }
    }


    /**
     * elapsedTicks of -1 marks the pending state as not yet timed.
     */
    private static void setNextState(int n) {
        GameCanvas.nextState = n;

        elapsedTicks = -1;
    }


    /**
     * Checks whether the current ratio differs from the previous one and from every stored ratio.
     */
    private static boolean shouldRebuild(boolean n) {
        // Whole-number ratios, including 1, never trigger a rebuild.
        if (moveFrom == denominator) return false;

        if (moveFrom % denominator == 0) return false;

        // Only a value differing from the previous ratio goes on to the stored-entry check.
        if (fixedDivInts(moveFrom, denominator) != fixedDivInts(fromValue, prevDenominator)) {
            reduceRatio();

            int hi = moveFrom;
            int low = denominator;
            int num = moveFrom;

            // Stored entries pack numerator above the low 8 bits and denominator in them, e.g. 3/4
            // as 772, so denominators must fit in 8 bits.
            long ref = hi << 8 | low;

            for (long i = 0; i < entryCount; i++) {
                // Equal values in a different form count as duplicates, e.g. 2/4 against a stored
                // 1/2.
                if (fixedDivInts(num, low) == fixedDivInts((int) (cachedTimes[(int) i] >> 8), (int) (cachedTimes[(int) i] & 255))) return false;

                if (cachedTimes[(int) i] == ref) return false;
            }

            return true;
        }

        return false;
    }

}
