import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// Constellation level screen: loads the star maps, moves the cursor between stars,
// draws the traced lines and runs the per-frame state machine.
public final class LevelScreen {

    private static String resourcePath = "/";
    private static long stateTicks = 0L;
    private static String[] keyLabels = new String[] { null, "2", null, "4", "OK", "6", null, "8", null };
    private static int[] keyCodes = new int[] { 0, 50, 0, 52, 53, 54, 0, 56, 0 };
    private static byte[] seedBytes;
    private static int stepCount;
    private static int moveCount;
    private static int hitCount;
    private static int[] levelOrder;
    private static boolean[][] cellMask;
    private static boolean inputLocked;
    private static int optionIndex;
    private static int selection;
    private static int scrollOffset;
    private static int pageIndex;
    private static int pageCount;
    private static int itemCount;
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
    private static byte[] levelDataFirst;
    private static byte[] levelDataSecond;
    private static byte[] levelDataThird;
    private static byte[] levelDataFourth;
    private static int linkFrom;
    private static int linkTo;
    private static int linkIndex;
    private static int linkPercent;
    private static int captionX;
    private static boolean showHint;
    private static int markerX;
    private static int markerY;
    private static boolean showName;
    private static int minorWeight;
    private static int majorWeight;
    private static int leftStar;
    private static int rightStar;
    private static int upStar;
    private static int downStar;
    private static byte[] wordLevels;
    private static byte[] wordMinGroup;
    private static byte[] wordMaxGroup;
    private static int selectedOption;
    private static String[][] wordGroups;
    private static int stateDelay;

    private static void loadConstellations() throws IOException {
        DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(resourcePath + "constellations.dat"));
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
            if (maxNodes < (starColumns[i] = new byte[(int)(dis.readUnsignedByte())]).length) {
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
            if (maxPaths < (constellationPaths[i] = new int[(int)(dis.readUnsignedByte())]).length) {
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
                k = (Game.random.nextInt() & 0x7fffffff) % (bucketCursor[j]-1+1);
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
    private static int nextBucketItem(int label) {
        int ret = -1;
        for (int j = label; j < pathBuckets.length; j++) {
            if (pathBuckets[j] == null) {
                continue;
            }
            ret = pathBuckets[j][bucketCursor[j]];
            bucketCursor[j] = (bucketCursor[j] + 1) % pathBuckets[j].length;
            break;
        }
        return ret;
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
            if ((j = findSlot(i, anchorStar)) < 0 || !linkDone[j]) {
                // Distance weights the smaller and larger axis offsets separately in 16.16 fixed
                // point. For example, offsets of 1 and 3 give minorWeight*1 + majorWeight*3 after
                // the shift.
                int minDiff = Math.abs(starColumns[currentConstellation][i] - starColumns[currentConstellation][cursorStar]);
                int maxDiff = Math.abs(starRows[currentConstellation][i] - starRows[currentConstellation][cursorStar]);
                if (maxDiff < minDiff) {
                    int temp = minDiff;
                    minDiff = maxDiff;
                    maxDiff = temp;
                }
                int distance = fixedMul(minorWeight, minDiff<<16) + fixedMul(majorWeight, maxDiff<<16);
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
            int nY = 0;
            for (int i = 0, j; i < starLayouts[currentConstellation].length; i++) {
                if (!starVisible[i] || (i == anchorStar)) {
                    continue;
                }
                switch (direction) {
                case 0:
                    if (i <= cursorStar-1 && starColumns[currentConstellation][i] < starColumns[currentConstellation][cursorStar] && ((j = findSlot(i, anchorStar)) < 0 || !linkDone[j])) {
                        nY = Math.abs(starColumns[currentConstellation][cursorStar] - starColumns[currentConstellation][i]);
                        break;
                    }
                    continue;
                case 1:
                    if (starColumns[currentConstellation][i] > starColumns[currentConstellation][cursorStar] && i >= cursorStar+1 && ((j = findSlot(i, anchorStar)) < 0 || !linkDone[j])) {
                        nY = Math.abs(starColumns[currentConstellation][cursorStar] - starColumns[currentConstellation][i]);
                        break;
                    }
                    continue;
                case 2:
                    if (starRows[currentConstellation][i] < starRows[currentConstellation][cursorStar] && ((j = findSlot(i, anchorStar)) < 0 || !linkDone[j])) {
                        nY = Math.abs(starRows[currentConstellation][cursorStar] - starRows[currentConstellation][i]);
                        break;
                    }
                    continue;
                case 3:
                    if (starRows[currentConstellation][i] > starRows[currentConstellation][cursorStar] && ((j = findSlot(i, anchorStar)) < 0 || !linkDone[j])) {
                        nY = Math.abs(starRows[currentConstellation][cursorStar] - starRows[currentConstellation][i]);
                        break;
                    }
                    continue;
                default:
                    // Any direction outside 0 to 3 leaves nY unchanged, so no new pick comes from
                    // this branch.
                    break;
                }
                if (nY > bestDistance) {
                    bestDistance = nY;
                    bestIndex = i;
                }
            }
        }
        return bestIndex;
    }

    /**
     * These are the stars that get the 4/6/2/8 key hints in drawBoard. With no wrap-around they
     * may be -1.
     */
    private static void refreshAnchors() {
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
            setSlot(cursorStar, cursorSavedAnim);
            cursorStar = bestIndex;
            cursorSavedAnim = starAnim[cursorStar];
            if (starAnim[cursorStar] == 0) {
                setSlot(cursorStar, 1);
            }
            else {
                setSlot(cursorStar, 4);
            }
            refreshAnchors();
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
        if (stateTicks % 6L == 0L) {
            pathFrame++;
        }
        Graphics destGraphics = Game.graphics;
        int phase = pathFrame % 11;
        // Board cells are 16 pixels, starting at (24, 40), and each star sits in the centre of its
        // cell, 8 pixels in.
        int iEndY = 40 + (toRow << 4) + 8;
        int iEndX = 24 + (toColumn << 4) + 8;
        int iStartY = 40 + (fromRow << 4) + 8;
        int iStartX = 24 + (fromColumn << 4) + 8;
        int i, j, i1;
        i = iEndX - iStartX;
        j = iEndY - iStartY;
        markerX = iStartX;
        markerY = iStartY;
        i1 = 1;
        // scale the vector down so its squared length fits the fixed-point range
        for ( ; i * i + j * j > 32767; i1++) {
            i /= 2;
            j /= 2;
        }
        if (i != 0 || j != 0) {
            int length = fixedSqrt((i * i + j * j) << 16);
            // The step is the percentage spacing that gives about one dot per 10 pixels. A line of
            // 50 units with no halving gives 100/5 = 20, so dots fall at 0, 20, 40 and so on.
            int stepPercent = 100 / (i1 * (truncateFixed(fixedDiv(length, 10 << 16)) >> 16));
            // The loop stops one step short of percent. markerX and markerY end at the last dot
            // drawn, and the moving marker is drawn there.
            for (int i5 = 0; i5 < percent - stepPercent; i5 += stepPercent) {
                markerX = iStartX + (truncateFixed(fixedDivInts((i5 + phase) * (iEndX - iStartX), 100)) >> 16);
                markerY = iStartY + (truncateFixed(fixedDivInts((i5 + phase) * (iEndY - iStartY), 100)) >> 16);
                Game.effects[0].drawFrameAt(destGraphics, highlighted ? 1 : 0, markerX, markerY, 0, 0, 0);
            }
        }
    }

    /**
     * Changing a star's animation always restarts it from frame 0.
     */
    private static void setSlot(int slot, int visible) {
        starAnim[slot] = visible;
        starAnimFrame[slot] = 0;
    }

    private static int slotX(int slot) {
        return 24 + (16 * starColumns[currentConstellation][slot]) + 8;
    }

    private static int slotY(int slot) {
        return 40 + (16 * starRows[currentConstellation][slot]) + 8;
    }

    private static void drawBoard() {
        int sX, sY;
        // Path segment i joins path entries i-1 and i. linkDone is indexed by the segment's start,
        // i-1.
        for (int i = 1; i < constellationPaths[currentConstellation].length; i++) {
            // The intro and result states draw every segment. Play and single-link tracing draw
            // only finished segments, and full-path playback draws up to linkIndex.
            if (Game.state != 4 && Game.state != 7 && Game.state != 8) {
                if (Game.state == 9) {
                    if (!linkDone[i-1]) {
                        continue;
                    }
                }
                else if (Game.state == 5) {
                    if (!linkDone[i-1]) {
                        continue;
                    }
                }
                else if (Game.state == 6) {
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
        if (Game.state == 9) {
            drawPath(anchorStar, cursorStar, true, 100);
        }
        if (Game.state == 6) {
            if (linkIndex < constellationPaths[currentConstellation].length-1) {
                drawPath(constellationPaths[currentConstellation][linkIndex], constellationPaths[currentConstellation][linkIndex+1], false, linkPercent);
            }
        }
        else if (Game.state == 5) {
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
        Game.assets[0].setPalette(6);
        for (int i = 0; i < starLayouts[currentConstellation].length; i++) {
            if (!starVisible[i]) {
                continue;
            }
            if (Game.state == 4 && !starIntroVisible[i]) {
                continue;
            }
            sX = slotX(i);
            sY = slotY(i);
            if (Game.state == 9 || Game.state == 7 || Game.state == 5 || Game.state == 6) {
                anim = starAnim[i];
                frame = starAnimFrame[i];
                // When an animation runs past its last frame it restarts. During play, finished
                // bursts (3) settle into the idle animation (2).
                if (frame == Game.assets[14].frameCount(anim)) {
                    if (anim == 3 && Game.state == 9) {
                        setSlot(i, 2);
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
            Game.assets[14].drawAnimFrame(Game.graphics, anim, frame, sX, sY, 0, 0, 0);
            // Animation 3 adds five sparkles at random offsets from -30 to +30 pixels around the
            // star.
            if (anim == 3) {
                for (int j = 0; j < 5; j++) {
                    int randX = sX + ((Game.random.nextInt() & 0x7fffffff) % 61 - 30);
                    int randY = sY + ((Game.random.nextInt() & 0x7fffffff) % 61 - 30);
                    Game.assets[14].drawAnimFrame(Game.graphics, 5, j % Game.assets[14].frameCount(5), randX, randY, 0, 0, 0);
                }
            }
            if (Game.state == 9) {
                String tap = "";
                if (i == leftStar) {
                    tap = "4";
                }
                else if (i == rightStar) {
                    tap = "6";
                }
                else if (i == upStar) {
                    tap = "2";
                }
                else if (i == downStar) {
                    tap = "8";
                }
                // This compares references. It works only because tap either stays the empty
                // literal or is set to another literal.
                if (tap != "") {
                    Game.assets[0].drawString(Game.graphics, tap, sX - 5, sY - 1, 20);
                }
            }
        }
        if (Game.state == 9) {
            Game.effects[1].drawAnimFrame(Game.graphics, 0, cursorFrame % Game.effects[1].frameCount(0), slotX(cursorStar), slotY(cursorStar), 0, 0, 0);
        }
        if (Game.state == 5 || Game.state == 6 && linkIndex < constellationPaths[currentConstellation].length-1) {
            Game.effects[1].drawAnimFrame(Game.graphics, 1, 0, markerX, markerY, 0, 0, 0);
        }
        if (Game.state == 4 && stateTicks <= 45) {
            // The banner slides from x=240 towards 0 over the 45 intro ticks. At tick 45 this
            // gives 240 - 240*45*33/1500 = 3.
            int slide = (int)(240L - 240L * stateTicks * 33L / 1500L);
            Game.drawBanner(Game.bannerImages[2], Game.bannerFrames[2], 0, slide, 32, 39, 1);
            Game.endBanner();
            Game.assets[0].setPalette(6);
            if (stateTicks == 0) {
                Game.assets[0].showMessage(Game.texts[235]);
                captionX = 120;
            }
            if (captionX < 120) {
                captionX += 15;
            }
            else {
                captionX = 120;
            }
            drawCaption(Game.texts[233], 275);
            return;
        }
        if (Game.state == 9 || Game.state == 5 || Game.state == 6) {
            if (Game.state == 9 && stateTicks == 0) {
                if (showHint) {
                    Game.assets[0].showMessage(Game.texts[236]);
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
            drawCaption(Game.texts[236], 275);
            if (showName) {
                Game.assets[0].drawString(Game.graphics, constellationNames[currentConstellation], captionX, 274, 1);
            }
            if (Game.state == 9 || Game.state == 5) {
                Game.drawKeypad(starLayouts[currentConstellation].length, keyLabels, keyCodes, 120, 320, 120, 3, 3);
            }
        }
    }


    public static void runFrame(int paramInt) {
        if (paramInt == 0) {
            // Nine screen variables: 0 is reset here, 1 is negated each result frame, 2 holds the
            // level-derived value, and 3 is the pause timer.
            Game.screenVars = new int[6*1+3];
            Game.resetScreenVars();
            Game.screenVars[0] = 0;
            try {
                // Four 99-byte blocks are read, one after another, starting after 6*361 bytes of
                // levels.dat.
                levelDataFirst = Resources.readBytes(resourcePath + "levels.dat", 6*361, 99);
                levelDataSecond = Resources.readBytes(resourcePath + "levels.dat", 6*361+99, 99);
                levelDataThird = Resources.readBytes(resourcePath + "levels.dat", 6*361+99*2, 99);
                levelDataFourth = Resources.readBytes(resourcePath + "levels.dat", 6*361+99*3, 99);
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
            Game.setupScreen(2, 0);
            Game.screenVars[3] = 3999;
        }
        if (paramInt == 1) {
            // A state change resets stateTicks to -1, so the first tick of the new state counts as
            // 0.
            if (Game.state != Game.nextState) {
                Game.state = Game.nextState;
                stateTicks = -1;
            }

            stateTicks++;
            if (stateTicks % 3 == 0) {
                cursorFrame++;
            }
            if (Game.state != 1) {
                if (Game.checkPauseKey(Game.state == 9)) {
                    Game.nextState = 1;
                    Game.state = 1;
                    Game.screenVars[3] = 0;
                    Game.setPointer(-5, -5);
                    Game.pauseSounds();
                }
                Game.updateCommon();
            }
            switch (Game.state) {
            case 0:
                if (Game.updateIntro()) {
                    Game.nextState = 2;
                }
                break;
            case 1:
                // The pause screen stays up for at least 1500 ms unless a key is pressed or held.
                Game.screenVars[3] += Game.frameTime;

                if (Game.screenVars[3] < 1500 && ((Game.keysPressed | Game.keysHeld) == 0)) {
                    break;
                }
                Game.resume();
                break;
            case 2:
                if (Game.updateMenu()) {
                    Game.nextState = 3;
                }
                break;
            case 3:
                // Integer arithmetic, so for example level 12 gives 12*9/100 = 1.
                Game.screenVars[2] = Game.level * 9 / 100;
                prepareLevel();

                Game.nextState = 4;
                break;
            case 4:
                if (stateTicks > 45) {
                    Game.levelTimer = 0;
                    Game.nextState = 9;
                }
                break;
            case 5:
                // A link is traced in two 50% steps, one per tick, before it counts as done.
                if (linkPercent == 100) {
                    anchorStar = cursorStar;
                    cursorSavedAnim = 2;
                    starAnim[cursorStar] = 3;
                    linkDone[linkFrom] = true;
                    // Once the last link is done, every star on the path bursts, each from a
                    // random frame so they do not flash in step.
                    if (--linksLeft == 0) {
                        Game.nextState = 7;
                        Game.showResult(true);
                        for (int i = 0; i < constellationPaths[currentConstellation].length; i++) {
                            starAnim[constellationPaths[currentConstellation][i]] = 3;
                            starAnimFrame[constellationPaths[currentConstellation][i]] = (Game.random.nextInt() & 0x7fffffff) % (Game.assets[14].frameCount(3)-1+1);
                        }
                        break;
                    }
                    refreshAnchors();
                    Game.nextState = 9;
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
                    Game.nextState = 8;
                    Game.showResult(false);
                }
                else {
                    linkPercent += 50;
                }
                break;
            case 7:
            case 8:
                Game.screenVars[1] = -Game.screenVars[1];

                if (Game.updateResult()) {
                    Game.nextState = 3;
                    Game.screenVars[1] = 0;
                }
                break;
            case 9:
                // Each direction accepts two key masks, and only one action is taken per frame, in
                // the order right, left, up, down, select.
                if ((Game.keysPressed & (0x10000|0x40)) != 0) {
                    tryMove(1);
                }
                else if ((Game.keysPressed & (0x8000|0x10)) != 0) {
                    tryMove(0);
                }
                else if ((Game.keysPressed & (0x4000|0x4)) != 0) {
                    tryMove(2);
                }
                else if ((Game.keysPressed & (0x20000|0x100)) != 0) {
                    tryMove(3);
                }
                else if ((Game.keysPressed & (0x40000|0x20)) != 0 && cursorStar != anchorStar) {
                    // If the cursor and anchor are joined by a path segment, only that link is
                    // traced. Otherwise the whole path is replayed and the level counts as failed.
                    int level = findSlot(cursorStar, anchorStar);
                    if (level >= 0) {
                        linkFrom = level;
                        linkIndex = linkTo = linkFrom;
                        linkPercent = 50;
                        Game.nextState = 5;
                    }
                    else {
                        linkIndex = linkFrom = 0;
                        linkTo = constellationPaths[currentConstellation].length-1;
                        linkPercent = 50;
                        Game.nextState = 6;
                    }
                }
                break;
            }
        }

        if (paramInt == 2) {
            Game.drawBackground(Game.graphics, Game.texts[7]);
            Game.drawHeader();
            // Because of operator precedence, the clause for state 3 only needs state 3. The
            // checks against 7 and 8 can never change the result.
            if (Game.state == 2 || Game.state == 1 || Game.state == 0 || Game.state == 3 && Game.state != 7 && Game.state != 8) {
                if (Game.state == 1) {
                    Game.drawPause();
                }
                else if (Game.state == 0) {
                    Game.drawIntro();
                }
                else if (Game.state == 2) {
                    Game.drawMenu(Game.menuSelection);
                }
            }
            else {
                drawBoard();
            }
            if (Game.state == 7) {
                Game.drawResult(true);
            }
            else if (Game.state == 8) {
                Game.drawResult(false);
            }
            if (Game.state > 0) {
                Game.drawOverlay();
            }
        }
        if (paramInt == 3) {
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
            levelDataFirst = null;
            levelDataSecond = null;
            levelDataThird = null;
            levelDataFourth = null;
            System.gc();
            Screens.release();
        }
    }

    private static void enterState(int paramInt) {
        Game.nextState = paramInt;
        selectedOption = -1;
        stateDelay = 0;
    }

    /**
     * Parses the leading integer part of a text entry, for example "12.5" gives 12. Any failure,
     * including null text or a non-number, gives 0.
     */
    private static int readLevelIndex() {
        String local0 = null;
        int i = 0;
        try {
            local0 = Game.texts[526];
            int i2;
            if ((i2 = local0.indexOf(".")) != -1) {
                local0 = local0.substring(0, i2);
            }
            i = Integer.parseInt(local0);
        } catch (Exception e) { }
        return i;
    }

    private static String upperLabel(int labelIndex) {
        return Game.texts[496 + labelIndex].toUpperCase();
    }

    /**
     * The group range comes from the level table for level+1. The upper bound is clamped to the
     * last group.
     */
    private static String pickRandomWord() {
        String w = null;
        byte minGroup = pickByte((byte)(Game.level + 1), wordLevels, wordMinGroup),
        maxGroup = pickByte((byte)(Game.level + 1), wordLevels, wordMaxGroup);
        int h = Math.min(wordGroups.length - 1, maxGroup);
        // Keeps drawing until it hits a non-null, non-empty word, so it never returns if the range
        // holds no such word.
        do {
            int group = Game.randomBetween(minGroup, h);
            if (wordGroups[group] != null) {
                int index = Game.randomBetween(0, wordGroups[group].length - 1);
                w = wordGroups[group][index];
            }
        } while (w == null || w.length() == 0);
        return w;
    }

    /**
     * Uses equals, so a null detail throws, while null entries in parts never match.
     */
    private static boolean containsString(String detail, String[] parts) {
        for (int i = 0; i < parts.length; i++) {
            if (detail.equals(parts[i])) {
                return true;
            }
        }
        return false;
    }
}
