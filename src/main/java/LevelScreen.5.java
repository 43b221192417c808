import java.util.Random;

/**
 * Level screen: builds the arithmetic puzzles for the current level.
 */
public final class LevelScreen {

    // ── Level control data ────────────────────────────────────────────────────
    private static byte[]  levelBytesA;   // operand min
    private static short[] levelShortsA;  // operand max
    private static byte[]  levelBytesB;   // structure type
    private static byte[]  levelBytesC;   // operand max diff
    private static byte[]  levelBytesD;   // operand min diff
    private static byte[]  levelBytesE, levelBytesF, levelBytesG, levelBytesH; // operator kind per lane
    private static byte[]  bonusChance;   // non-zero: a bonus kind is picked for this level

    // ── Puzzle state ──────────────────────────────────────────────────────────
    /** Start positions of the four lanes. */
    private static int[] lineStartX;
    private static int[] lineStartY;

    /** Set when the second prompt text is used */
    private static boolean isMissMode;
    /** Prompt text for the current puzzle */
    private static String promptText;

    /** Four numeric values, one per lane */
    private static int[]    operands;
    /** Numbers and operator codes of the expression being built */
    private static int[]    segments;
    /** Rendered expression strings, one per lane */
    private static String[] expressions;
    /** Per-lane step offsets */
    private static int[]    offsetX1, offsetX2;
    private static int[]    offsetY1, offsetY2;

    /** Small random offset per lane in mode 2 */
    private static int[]    randomOffsets;
    /** Which bonus style is active (0-3), or -1 if none */
    private static int      bonusKind;

    // ── Constraint data used during puzzle generation ────────────────────────
    private static int      maxValue;       // upper operand limit for the current level
    private static int      maxGap;         // max distance inside a close pair
    private static int      minGap;         // min distance between operand pairs
    private static short[]  excludedValues; // values replaced before factoring

    private static Random random;

    // ── Tables read from levels.dat ───────────────────────────────────────────
    private static byte[] slotTotals;
    private static byte[] orderFlags;
    private static byte[] modeTable;
    private static byte[] minValues;
    private static byte[] maxValues;

    private static int[]     relations;
    private static int[]     keyHits;
    private static int[]     code;
    private static int[]     codeCopy;
    private static boolean[] stageDone;

    // ── Other state ───────────────────────────────────────────────────────────
    private static String pathSeparator = "/";
    private static long startTime = 0L;
    /** Numeric keypad codes ('2', '4', '5', '6', '8') by direction slot */
    private static int[] keyCodes = {0, 50, 0, 52, 53, 54, 0, 56, 0};
    private static byte[] data;
    private static int selection;
    private static long lastTime;
    private static int cursor;
    private static int count;
    private static int[] counters;
    private static boolean[][] cellFlags;
    private static int[] itemX;
    private static int[] itemY;
    private static int[] itemType;
    private static boolean active;
    private static int posX;
    private static int posY;
    private static int speed;
    private static byte[] frameData;
    private static byte[] moveData;
    private static byte[] imageData;
    private static int pendingStage;
    private static int timeout;
    private static int cursorX;
    private static byte frameStep;
    private static int activeA;
    private static int activeB;
    private static int state;
    private static int nextState;
    private static int frameCount2;
    private static int mode;

    public static void handleStage(int stage) {
        if (stage == 0) {
            Game.values = new int[3];
            Game.resetValues();
            try {
                DataLoader.readBytes(pathSeparator + "levels.dat", 4162, 100);
                slotTotals  = DataLoader.readBytes(pathSeparator + "levels.dat", 4262, 100);
                orderFlags  = DataLoader.readBytes(pathSeparator + "levels.dat", 4362, 100);
                modeTable   = DataLoader.readBytes(pathSeparator + "levels.dat", 4462, 100);
                minValues   = DataLoader.readBytes(pathSeparator + "levels.dat", 4562, 100);
                maxValues   = DataLoader.readBytes(pathSeparator + "levels.dat", 4662, 100);
                relations   = new int[3];
                keyHits     = new int[4];
                code        = new int[4];
                codeCopy    = new int[4];
                stageDone   = new boolean[4];
            } catch (Exception ignored) {}
            Game.values[0] = 0;
            Game.setValue(2, 0);
            Game.values[2] = 3999;
            Game.timeout = 8;
        }

        if (stage == 1) {
            Game.state = Game.nextState;
            frameCount2++;
            if (Game.state != 1) {
                if (Game.checkFlag(true)) {
                    Game.nextState  = 1;
                    Game.state      = 1;
                    Game.values[2]  = 0;
                    Game.placeAt(-5, -5);
                    Game.clearScreen();
                }
                Game.updateFrame();
            }
            switch (Game.state) {
                case 0:
                    if (Game.isDone()) setPhase(2);
                    break;
                case 1:
                    Game.values[2] += Game.frameStep;
                    if (Game.values[2] < 1500 && (Game.activeA | Game.activeB) == 0) break;
                    Game.finishLevel();
                    break;
                case 2: if (Game.hasElapsed()) setPhase(3); break;
                case 3: // initialize new round
                    Game.values[1] = Game.levelNo * 9 / 100;
                    startRound();
                    setPhase(5);
                    break;
                case 4: checkRound(); break;
                case 5: setPhase(8); break;
                case 6: case 7:
                    if (Game.isAnimDone()) setPhase(3);
                    break;
                case 8: handleInput(); break;
            }
        }

        if (stage == 2) {
            Game.moveCursor(Game.cursorX, Game.table[4]);
            Game.tick();
            if (Game.state != 2 && Game.state != 1 && Game.state != 0 || Game.state == 6 || Game.state == 7) {
                drawRound();
            } else if (Game.state == 1) {
                Game.updateAnim();
            } else if (Game.state == 0) {
                Game.updateMenu();
            } else {
                Game.stepState(Game.pendingStage);
            }
            if (Game.state == 6) Game.setSoundOn(true);
            else if (Game.state == 7) Game.setSoundOn(false);
            if (Game.state > 0) Game.renderFrame();
        }

        if (stage == 3) {
            maxValues   = null;
            minValues   = null;
            modeTable   = null;
            orderFlags  = null;
            slotTotals  = null;
            relations   = null;
            keyHits     = null;
            code        = null;
            stageDone   = null;
            codeCopy    = null;
            Assets.release();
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
        Game.hintCount           = 0;
        bonusKind                = -1;
        byte level               = Game.levelNo;

        if (Game.mode == 2) {
            for (int i = 0; i < randomOffsets.length; i++) {
                // Each lane gets an offset in 0..10.
                randomOffsets[i] = (Game.rng.nextInt() & 0x7FFFFFFF) % 11;
            }
            if (bonusChance[level] != 0) {
                // The bonus kind is 0..3 and is drawn only in mode 2 and only when the level's
                // bonusChance entry is non-zero; otherwise it stays -1.
                bonusKind = (Game.rng.nextInt() & 0x7FFFFFFF) % 4;
            }
        }

        // Levels from 34 on may use the second prompt text
        if (level < 34) {
            isMissMode = false;
            promptText = Game.table[213];
        } else if ((Game.rng.nextInt() & 0x7FFFFFFF) % 2 == 0) {
            isMissMode = false;
            promptText = Game.table[213];
        } else {
            isMissMode = true;
            promptText = Game.table[214];
        }

        // Lane start positions
        lineStartX[0] = 290;               lineStartX[1] = Game.values[2];
        lineStartX[2] = -50;               lineStartX[3] = Game.values[2];
        lineStartY[0] = Game.values[3];    lineStartY[1] = 482;
        lineStartY[2] = Game.values[3];    lineStartY[3] = -50;

        // Per-lane step offsets
        offsetX1[0] = -10; offsetX1[1] = 0;    offsetX1[2] = 10;  offsetX1[3] = 0;
        offsetX2[0] = -10; offsetX2[1] = 0;    offsetX2[2] = 10;  offsetX2[3] = 0;
        offsetY1[0] = 0;   offsetY1[1] = -10;  offsetY1[2] = 0;   offsetY1[3] = 10;
        offsetY2[0] = 0;   offsetY2[1] = -10;  offsetY2[2] = 0;   offsetY2[3] = 10;

        // Load constraint data for this level
        maxGap = levelBytesC[level];
        minGap = levelBytesD[level];
        int[] newOperators = new int[] { -1, -1, -1, -1 };
        newOperators[0] = levelBytesE[level];
        newOperators[1] = levelBytesF[level];
        newOperators[2] = levelBytesG[level];
        newOperators[3] = levelBytesH[level];
        // Shuffle operator assignments across the four lanes
        for (int idx = 0; idx < 4; idx++) {
            int tmp    = newOperators[idx];
            int swapAt = randomInRange(0, 3);
            newOperators[idx]    = newOperators[swapAt];
            newOperators[swapAt] = tmp;
        }

        // Expression layout: { number, operator, number, operator, number },
        // -1 marks an unused slot; operator codes 0..3 are + - * /

        maxValue = levelShortsA[level];
        boolean done;
        do {
            done = true;
            // lo and hi are read afresh on each retry, so a hi widened by case 0 does not carry
            // over.
            int lo = levelBytesA[level];
            int hi = levelShortsA[level];
            byte newStructType = levelBytesB[level];

            switch (newStructType) {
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
                        // again, so the range keeps widening until some mode fits. smallerOpnd and
                        // largerOpnd are not updated from the new pair.
                        if (guard > 6) {
                            guard = 1; hi++;
                            assignRandomPair(lo, hi, 0, 1);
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
                int tmp  = operands[idx];
                int swap = randomInRange(0, 3);
                operands[idx]   = operands[swap];
                operands[swap]  = tmp;
            }

            // Build the expression string for each lane
            for (int lane = 0; lane < 4; lane++) {
                int value      = operands[lane];
                int opMode     = newOperators[lane];

                // Every slot is cleared so slots left over from a longer expression of a previous
                // lane do not show up in the text.
                for (int k = 0; k < segments.length; k++) {
                    segments[k] = -1; // -1 = unused slot
                }

                int a, b, probe;
                switch (opMode) {
                    case 0: // single operand only
                        segments[0] = value;
                        break;
                    case 1: // a + b = value
                        // Both addends lie in 0..value and sum to value. Example: value 7, first
                        // addend 3 gives "3+4".
                        segments[0] = randomInRange(0, value);
                        segments[1] = 0;
                        segments[2] = value - segments[0];
                        break;
                    case 2: // a - b = value
                        segments[2] = randomInRange(0, value);
                        segments[1] = 1;
                        // The subtrahend is in 0..value and the minuend is value plus it. Example:
                        // value 5, b 2 gives "7-2".
                        segments[0] = value + segments[2];
                        break;
                    case 3: // a * b = value (find a factor pair of value)
                        segments[1] = 2;
                        // Values in excludedValues are moved to a neighbour before factoring: 2
                        // becomes 4, others step up by one, or down by one if that would pass
                        // maxValue. The moved value is the one written back to operands.
                        for (int k = 0; k < excludedValues.length; k++) {
                            if (value == excludedValues[k]) {
                                if (value == 2) value = 4;
                                else if (value + 1 > maxValue) value--;
                                else value++;
                            }
                        }
                        // Zero is shown as a random non-zero factor times 0.
                        if (value == 0) {
                            segments[0] = randomInRange(1, maxValue);
                            segments[2] = 0;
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
                            segments[0] = b;
                            segments[2] = value / b;
                        }
                        break;
                    case 4: // a / b = value
                        if (value == 0) value = 1;
                        // The divisor is picked so the dividend b * value stays within maxValue. A
                        // zero value is first made 1, and value must not go over maxValue or the
                        // range would be empty.
                        b = randomInRange(1, maxValue / value);
                        a = b * value;
                        segments[0] = a; segments[1] = 3; segments[2] = b;
                        break;
                    case 5: // a + b + c = value
                        segments[1] = 0; segments[3] = 0;
                        // b is split into the first two addends and value - b is the third.
                        // Example: value 9, b 4, first 1 gives "1+3+5".
                        b = randomInRange(0, value);
                        a = value - b;
                        segments[0] = randomInRange(0, b);
                        segments[2] = b - segments[0];
                        segments[4] = a;
                        break;
                    case 6: // a + b - c = value
                        segments[3] = 1; segments[1] = 0;
                        b = randomInRange(0, value);
                        // Example: value 5, b 2, a 3 gives "3+4-2", which equals 5.
                        a = randomInRange(0, value + b);
                        segments[0] = a; segments[2] = value + b - a; segments[4] = b;
                        break;
                    case 7: // a - b - c = value
                        segments[1] = 1; segments[3] = 1;
                        b = randomInRange(0, value);
                        a = value + b;
                        segments[2] = randomInRange(0, a);
                        // Example: value 4, b 1, so a is 5; a middle term of 2 gives "7-2-1",
                        // which equals 4.
                        segments[0] = a + segments[2];
                        segments[4] = b;
                        break;
                    case 8: // a - b + c = value
                        segments[1] = 1; segments[3] = 0;
                        b = randomInRange(0, value);
                        // Example: value 6, b 2, a 1 gives "5-1+2", which equals 6.
                        a = randomInRange(0, value - b);
                        segments[0] = value - b + a; segments[2] = a; segments[4] = b;
                        break;
                    // Value is split into mid * b, then mid into the first two factors, using the
                    // same move-and-divisor search as the two-factor case.
                    case 9: // a * b * c, value is replaced by the product
                        segments[1] = 2; segments[3] = 2;

                        // Split value into mid * b
                        for (int k = 0; k < excludedValues.length; k++) {
                            if (value == excludedValues[k]) {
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
                        for (int k = 0; k < excludedValues.length; k++) {
                            if (mid == excludedValues[k]) {
                                if (mid == 2) mid = 4;
                                else if (mid + 1 > maxValue) mid--;
                                else mid++;
                            }
                        }
                        if (mid == 0) {
                            segments[0] = randomInRange(1, maxValue);
                            segments[2] = 0;
                        } else {
                            a = randomInRange(1, mid);
                            probe = a;
                            for (; mid % a != 0 && ++probe <= mid; ) {}
                            if (probe > mid) {
                                for (; mid % a != 0; a--) {}
                            }
                            segments[0] = a;
                            segments[2] = mid / a;
                        }

                        segments[4] = b;
                        // Recomputed from the shown factors, because moving excluded values can
                        // change the product.
                        value = segments[0] * segments[2] * segments[4];
                        break;
                }
                // The lane's value becomes the value that was actually shown, so the uniqueness
                // check below compares the displayed results.
                operands[lane] = value;

                // Render the expression text
                expressions[lane] = "";
                for (int part = 0; part < segments.length; part++) {
                    if (segments[part] == -1) continue;
                    // Even slots hold numbers and odd slots hold operator codes; unused -1 slots
                    // add nothing to the text.
                    if (part == 0 || part == 2 || part == 4) {
                        expressions[lane] = expressions[lane] + segments[part];
                    } else {
                        switch (segments[part]) {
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

}
