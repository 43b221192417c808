public final class LevelScreen
{
    private final static int W = 0;
    private final static int Y = 2;
    private final static int T = 3;
    
    private static final int MAX_LEVEL_PARTS = 20;
    private static final int TILE_W = 35;
    private static final int TILE_H = 41;
    
    private static String pathSeparator = "/";
    private static long elapsedTicks = 0L;
    private static int[] key_pressed = {0, 50, 0, 52, 53, 54, 0, 56, 0};
    private static byte[] rawBytes;
    private static int selection;
    private static String title;
    private static long startTime;
    private static int scrollX;
    private static int scrollY;
    private static int itemIndex;
    private static int[] values;
    private static boolean[][] cellFlags;
    private static int[] posX;
    private static int[] posY;
    private static int[] colors;
    private static int timer;
    private static int score;
    private static boolean paused;
    private static int width;
    private static int originX;
    private static int originY;
    private static byte[] paletteData;
    private static byte[] mapData;
    private static String message;
    private static byte[] tileData;
    private static int stage;
    private static int[][] grid;
    private static int result;
    private static int[][][] levelLayouts;
    private static byte[] colorTable;
    private static byte[] sizeTable;
    private static byte[] rowTable;
    private static byte[] columnTable;
    private static byte[] weightTable;
    private static byte[] lengthTable;
    private static byte[] offsetTable;
    private static int[] pieceColors;
    private static int[] pickOrder;
    private static int pickCount;
    private static int mask;
    private static int levelCursor;
    private static int[] cellsPerRow;
    private static int targetArea;
    private static int startPick;
    private static int lastIndex;
    private static int moveFrom;
    private static int denominator;
    private static int fromValue;
    private static int prevDenominator;
    private static int anchorX;
    private static byte countA;
    private static byte speed;
    private static byte pegTotal;
    private static byte swapMoves;
    private static byte[] slots;
    private static byte[] orderCounts;
    private static byte[] modeTable;
    private static byte[] minValues;
    private static byte[] maxValues;
    private static int currentLevel;
    private static int[] relations;
    private static int[] keyHits;
    private static int[] code;
    private static boolean[] stageDone;
    private static int[] codeCopy;
    private static int hiddenSlot;
    private static int heldKeys;
    private static boolean hasHidden;
    private static int difficultyLevel;
    private static int frameCount2;
    private static int nextPhase;
    private static int pendingSlot;
    private static int selectedSlot2;
    private static int lastTick;
    private static boolean reverseDir;
    private static boolean allCorrect;
    private static int bonus;
    private static String caption;
    private static int itemCount;
    private static Object[] itemObjects;
    private static int[] itemTypes;
    private static long[] itemValues;


    public static void updateState(int level)
    {
        if (level == 0)
        {
            GameCanvas.counterCount = 9;
            GameCanvas.counters = new int[GameCanvas.counterCount];
            GameCanvas.initCounters();
            try {
                colorTable = ResourceReader.readBytes(pathSeparator + "levels.dat", 7062, 99);
                sizeTable = ResourceReader.readBytes(pathSeparator + "levels.dat", 7161, 99);
                rowTable = ResourceReader.readBytes(pathSeparator + "levels.dat", 7260, 99);
                columnTable = ResourceReader.readBytes(pathSeparator + "levels.dat", 7359, 99);
                weightTable = ResourceReader.readBytes(pathSeparator + "levels.dat", 7458, 99);
                lengthTable = ResourceReader.readBytes(pathSeparator + "levels.dat", 7557, 99);
                offsetTable = ResourceReader.readBytes(pathSeparator + "levels.dat", 7656, 99);
            } catch (Exception e) {
                throw new RuntimeException("levels.dat not found");
            }
            
            GameCanvas.counters[W] = 0;
            
            
            pickOrder = new int[MAX_LEVEL_PARTS];
            GameCanvas.setupHud(2,0);
            
            
            GameCanvas.counters[T] = 3999;
        }
        
        
        if (level == 1)
        {
            GameCanvas.state = GameCanvas.nextState;
      
          
            ++elapsedTicks;
            
            if(GameCanvas.state != 1)
            {
                if (GameCanvas.pollPause(true))
                {
                    GameCanvas.nextState = 1;
                    GameCanvas.state = 1;
                    GameCanvas.counters[T] = 0;
                    GameCanvas.moveCursor(-5, -5);
                    GameCanvas.stopSounds();
                }
                GameCanvas.updateCommon();
            }
            
            switch (GameCanvas.state)
            {
                case 0:
                {
                    if (GameCanvas.updateIntro())
                    {
                        setState(2);
                    }
                    break; 
                }
                
                case 1:
                {
                    GameCanvas.counters[T] += GameCanvas.frameTime;
                    // leave after the time runs out or any key is pressed
                    if ((GameCanvas.counters[T] >= 1500) ||
                          (GameCanvas.keysPressed | GameCanvas.keysHeld) != 0)
                    {
                        GameCanvas.resume();
                    }
                    break;
                }
                
                case 2:
                {
                    if (GameCanvas.updateLevelStart())
                    {
                        setState(3);
                    }
                    break;
                }
                
                case 3:
                {
                    GameCanvas.combo = 0;
                    // Example: level 50 gives 50 * 9 / 100 = 4.
                    GameCanvas.counters[Y] = GameCanvas.level * 9 / 100;
                    pickCount = 0;
                    mask = 0;
                    clearItems();
                    lastIndex = -1;
                    // Steps through layouts in a cycle whose length comes from the level's table
                    // entry. A zero entry would throw on the modulo.
                    levelCursor = (levelCursor + 1) % levelValue((byte)(GameCanvas.level+1), colorTable, sizeTable);
                    anchorX = levelValue((byte)(GameCanvas.level+1), colorTable, rowTable);
                    countA = levelValue((byte)(GameCanvas.level+1), colorTable, columnTable);
                    speed = levelValue((byte)(GameCanvas.level+1), colorTable, weightTable);
                    pegTotal = levelValue((byte)(GameCanvas.level+1), colorTable, lengthTable);
                    swapMoves = levelValue((byte)(GameCanvas.level+1), colorTable, offsetTable);
                    

                    // Piece indices must address pieceColors, and the bit set below must fit
                    // within an int shift.
                    if(countA > pieceColors.length)
                        countA = (byte)pieceColors.length;
                    
                    
                    // pick the largest layout whose area does not exceed anchorX
                    int layoutIndex;
                    for (layoutIndex = 0; layoutIndex < levelLayouts[levelCursor].length; ++layoutIndex)
                    {
                        cellsPerRow = levelLayouts[levelCursor][layoutIndex];
                        targetArea = cellsPerRow[0] * cellsPerRow[1];
                        if(targetArea > anchorX)
                        {
                            break;
                        }
                    }
                    // If even the first layout is too big, it is used anyway.
                    if(layoutIndex > 0)
                    {
                        --layoutIndex;
                    }
                    cellsPerRow = levelLayouts[levelCursor][layoutIndex];
                    targetArea = cellsPerRow[0] * cellsPerRow[1];
                    
                    long bits = 0L;
                    
                    int start = targetArea;
                    int amount;
                    int end = 0;
                    
                    // split the area into pieces of distinct indices
                    while (start > 0)
                    {
                        int index;
                        do
                        {
                            index = (GameCanvas.random.nextInt() & 0x7fffffff) % (countA - 1 - 0 + 1) + 0;
                            if(end == countA - 1 && start > 0){
                                amount = start;
                            }else if(start == 1)
                                amount = 1;
                            else
                            {
                                amount = (GameCanvas.random.nextInt() & 0x7fffffff) % (start - 1 - 1 + 1) + 1;
                            }
                        }
                        while((bits & 1 << index) != 0);
                        // amount in the high bits, piece index in the low byte
                        pickOrder[pickCount++] = amount << 8 | index;
                        mask += amount;
                        start -= amount;
                        ++end;
                        bits |= 1 << index;
                    }
                    
                    // The piece asked about, chosen from the pieces made above.
                    startPick = (GameCanvas.random.nextInt() & 0x7fffffff) % (pickCount - 1 - 0 + 1) + 0;
                    
                    bits = 0L;
                    lastIndex = -1;
                    
                    fromValue = pickOrder[startPick] >> 8;
                    prevDenominator = mask;
                    
                    
                    // Spreads speed tiles of width TILE_W evenly across 240 pixels.
                    setupItemList(0, 250, TILE_W, TILE_H, (240 - (TILE_W * speed + 6)) / (speed + 1), 0, 65280, 3234923, 4622781, 12969983, 0, GameCanvas.fonts[3], 4, GameCanvas.fonts[3], 4, -1);
                    for (int i = 0; i < speed; ++i)
                    {
                        int slot;
                        do
                        {
                            slot = (GameCanvas.random.nextInt() & 0x7fffffff) % (speed - 1 - 0 + 1) + 0;
                        }
                        while((bits & 1 << slot) != 0);
                        
                        bits |= 1 << slot;
                        if (lastIndex == -1)
                        {
                            lastIndex = slot;
                        }
                        // Compares the loop counter, not the slot, with lastIndex. The first drawn
                        // slot decides which step holds the right answer.
                        if (i != lastIndex)
                        {
                            if (pegTotal-- > 0)
                            {
                                moveFrom = fromValue;
                                int tries = 1;
                                do
                                {
                                    // The range widens by one with each try, so the search cannot
                                    // be stuck on a small range. Denominators start at 2.
                                    denominator = (GameCanvas.random.nextInt() & 0x7fffffff) % (mask + tries - 2 + 1)  + 2;
                                    ++tries;
                                }
                                while(denominator == prevDenominator || !shouldRebuild(true));
                            }
                            else if (swapMoves-- > 0)
                            {
                                denominator = prevDenominator;
                                int tries = 1;
                                do
                                {
                                    moveFrom = (GameCanvas.random.nextInt() & 0x7fffffff) % (mask + tries - 1 + 1)  + 1;
                                    ++tries;
                                }
                                while(moveFrom == fromValue || !shouldRebuild(true));
                            }
                            else
                            {
                                int tries = 1;
                                do
                                {
                                    moveFrom = (GameCanvas.random.nextInt() & 0x7fffffff) % (mask + tries - 1 + 1)  + 1;
                                    denominator = (GameCanvas.random.nextInt() & 0x7fffffff) % (mask + tries - 2 + 1)  + 2;
                                    ++tries;
                                }
                                while(moveFrom == fromValue || denominator == prevDenominator || !shouldRebuild(true));
                            }
                        }
                        else
                        {
                            moveFrom = fromValue;
                            denominator = prevDenominator;
                            markAnswer();
                        }
                        
                        
                        int m = moveFrom;
                        itemObjects[itemCount] = null;
                        itemTypes[itemCount] = 3;
                        // The numerator is stored above bit 8 and the denominator in the low byte.
                        itemValues[itemCount] = m << 8 | denominator;
                        itemCount++;
                    }
                    
                    // The starting selection is the middle tile.
                    GameCanvas.cursor = speed >> 1;
                    
                    setState(9);
                    
                    break; 
                }
                
                case 4:
                {
                    setState(9);
                    break;
                }
                
                case 7:
                case 8:
                {
                    if (GameCanvas.updateResult())
                    {
                        setState(3);
                    }
                    
                    break;
                }
                
                case 9:
                {
                    GameCanvas.updateSelection(0, speed);
                    
                    // Mask of the confirm keys, the same one used by handleInput.
                    if ((GameCanvas.keysPressed & 0x40020) != 0){
                        if(GameCanvas.isCorrect(lastIndex))
                            setState(7);
                        else
                            setState(8);
                    }
                    break;
                }
                
                default:
                    break;
            }
        }
        
        if (level == 2)
        {
            GameCanvas.drawTitle(GameCanvas.graphics, GameCanvas.texts[T]);
            GameCanvas.drawFrame();
            // The game view is drawn in every state other than 0, 1 and 2. The checks for 7 and 8
            // are already covered by the first part.
            if (GameCanvas.state != 2 && GameCanvas.state != 1 && GameCanvas.state != 0
                    || GameCanvas.state == 7 || GameCanvas.state == 8){
                drawBackground();
                GameCanvas.fonts[0].setAnchor(6);
                
                final String questionText = GameCanvas.texts[232];
                
                int questType = pieceColor(pickOrder[startPick]);
                String text;
                switch(questType)
                {
                    case 16711680:
                    {
                        text = "^" + Integer.toHexString(10) +  GameCanvas.texts[251] + "^" + Integer.toHexString(6);
                        break;
                    }
                    case 16744448:
                    {
                        text = "^" + Integer.toHexString(5) +  GameCanvas.texts[256] + "^" + Integer.toHexString(6);
                        break;
                    }
                    case 65280:
                    {
                        text = "^" + Integer.toHexString(12) +  GameCanvas.texts[252] + "^" + Integer.toHexString(6);
                        break;
                    }
                    case 16776960:
                    {
                        text = "^" + Integer.toHexString(4) +  GameCanvas.texts[255] + "^" + Integer.toHexString(6);
                        break;
                    }
                    case 16711935:
                    {
                        text = "^" + Integer.toHexString(3) +  GameCanvas.texts[254] + "^" + Integer.toHexString(6);
                        break;
                    }
                    case 255:
                    {
                        text = "^" + Integer.toHexString(2) +  GameCanvas.texts[253] + "^" + Integer.toHexString(6);
                        break;
                    }
                    default:
                        text = "???";
                        break;
                }
                
                drawText(GameCanvas.replace(questionText, "%1", text), 215);
                drawItemList(false);
                
            }else if(GameCanvas.state == 1){
                GameCanvas.drawPause();
            }else if(GameCanvas.state == 0){
                GameCanvas.drawIntro();
            }else{
                GameCanvas.drawScreen(GameCanvas.screenId);
            }
            
            if (GameCanvas.state == 7)
            {
                GameCanvas.drawResult(true);
            }
            else if (GameCanvas.state == 8)
            {
                GameCanvas.drawResult(false);
            }
            if(GameCanvas.state > 0)
            {
                GameCanvas.drawHud();
            }
                
        }
        
        if (level == 3)
        {
            
            // Drops the level tables so they can be freed. Level 0 must run again before level 1.
            pickOrder = null;
            colorTable = sizeTable = rowTable = null;
            columnTable = weightTable = lengthTable = null;
            offsetTable = null;
            
            Resources.release();
        }
    }
    
    // a code holds four 4-bit digits
    private static int setNibble(final int value, final int index, final int v)
    {
        // Clears the 4-bit field at position index, then ORs in v shifted there; v is not masked,
        // so a value above 15 would spill into the next nibble. Example: setNibble(0x1234, 1, 9)
        // gives 0x1294.
        return value & ~(15 << (index * 4)) | v << (index * 4);
    }
    
    private static int getNibble(final int value, final int index)
    {
        // Index 0 is the lowest nibble; for 0x1234, getNibble(x, 0) is 4 and getNibble(x, 3) is 1.
        return value >> (index * 4) & 0xF;
    }
    
    private static int sumNibbles(final int code)
    {
        int sum = 0;
        for (int i = 0; i < 4; ++i)
        {
            sum += getNibble(code, i);
        }
        return sum;
    }
    
    private static boolean sameNibbleMultiset(final int code1, final int code2)
    {
        // Equal digit sums are necessary for equal multisets, so this cheap test rejects most
        // pairs before sorting.
        if (sumNibbles(code1) != sumNibbles(code2))
        {
            return false;
        }
        int s1 = code1;
        int s2 = code2;
        int changed = 1;
        // Bubble-sorts the four nibbles of each copy in ascending order, stopping early once a
        // pass makes no swap; equal sorted values mean the same digits in any order, e.g. 0x1203
        // and 0x3021 both sort to 0x3210.
        for (int i = 3; i != 0 && changed != 0; --i)
        {
            changed = 0;
            for (int j = 0; j < i; ++j)
            {
                if (getNibble(s1, j) > getNibble(s1, j + 1))
                {
                    final int temp = getNibble(s1, j);
                    s1 = setNibble(s1, j, getNibble(s1, j + 1));
                    s1 = setNibble(s1, j + 1, temp);
                    ++changed;
                }
            }
        }
        changed = 1;
        for (int i = 3; i != 0 && changed != 0; --i)
        {
            changed = 0;
            for (int j = 0; j < i; ++j)
            {
                if (getNibble(s2, j) > getNibble(s2, j + 1))
                {
                    final int temp = getNibble(s2, j);
                    s2 = setNibble(s2, j, getNibble(s2, j + 1));
                    s2 = setNibble(s2, j + 1, temp);
                    ++changed;
                }
            }
        }
        return s1 == s2;
    }
    
    private static boolean compareByMode(final int a, final int b, final int mode)
    {
        boolean result = false;
        switch (mode)
        {
            case 0: // left > right
            {
                result = (sumNibbles(a) > sumNibbles(b));
                break;
            }
            case 1: // left < right
            {
                result = (sumNibbles(a) < sumNibbles(b));
                break;
            }
            case 2: // equal
            {
                result = (sumNibbles(a) == sumNibbles(b));
                break;
            }
            default:
                break;
        }
        return result;
    }
    
    private static int randomCode(final int mode, final int minVal, final int maxVal)
    {
        int code = 0;
        int i = 0;
        final int specialLimit = maxVal - ((mode == 2) ? 2 : 1);
        while (true)
        {
            final int digit = (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % (maxVal - minVal + 1) + minVal;
            code = setNibble(code, i, digit);
            // limit how many high digits one code may hold
            if (getNibble(code, i) >= specialLimit)
            {
                int count = 1;
                for (int j = 0; j < i; ++j)
                {
                    if (getNibble(code, j) >= specialLimit)
                    {
                        ++count;
                    }
                }
                if (count > mode - 1)
                {
                    // Decrementing here cancels the ++i below, so the same position is drawn
                    // again.
                    --i;
                }
            }
            ++i;
            if (i >= mode)
            {
                break;
            }
        }
        return code;
    }
    
    private static void setPhase(final int phase)
    {
        GameCanvas.nextState = phase;
        // -1 marks that no tick has been seen in the new phase yet.
        lastTick = -1;
    }
    
    private static void handleInput()
    {
        GameCanvas.updateSelection(0, heldKeys + (hasHidden ? 0 : 1));
        if ((GameCanvas.keysPressed | GameCanvas.keysHeld) != 0)
        {
            reverseDir = ((GameCanvas.keysPressed & 0x10040) != 0x0);
        }
        // skip panels that are already placed
        while (!stageDone[GameCanvas.cursor])
        {
            final int total = heldKeys + (hasHidden ? 0 : 1);
            selectedSlot2 = GameCanvas.cursor = (GameCanvas.cursor + (reverseDir ? 1 : -1) + total) % total;
        }
        selectedSlot2 = GameCanvas.cursor;
        if ((GameCanvas.keysPressed & 0x40020) != 0x0)
        {
            // The selected panel goes into the first open slot to the left, and the panel is then
            // marked as used.
            if ((pendingSlot = findUnplacedSlot()) != -1)
            {
                keyHits[pendingSlot] = selectedSlot2;
                stageDone[selectedSlot2] = false;
                ++frameCount2;
            }
            selectedSlot2 = -1;
            pendingSlot = -1;
            // All visible slots are filled once the placed count equals the slot count minus the
            // hidden one.
            if (heldKeys - (hasHidden ? 1 : 0) == frameCount2)
            {
                setPhase(4);
            }
        }
    }
    
    private static void resetArrays()
    {
        for (int i = 0; i < 3; ++i)
        {
            relations[i] = 0;
        }
        for (int i = 0; i < 4; ++i)
        {
            keyHits[i] = -1;
            code[i] = -1;
        }
    }
    
    
    private static void startRound()
    {
        GameCanvas.combo = 0;

        resetArrays();
        resetArrays();
        currentLevel = GameCanvas.level;
        hiddenSlot = -1;
        heldKeys = 0;
        hasHidden = false;
        difficultyLevel = 0;

        heldKeys = slots[currentLevel];
        hasHidden = (orderCounts[currentLevel] == 1);
        difficultyLevel = modeTable[currentLevel];
        final byte minVal = minValues[currentLevel];
        final byte maxVal = maxValues[currentLevel];
        
        for (int i = 0; i < heldKeys - 1; ++i)
        {
            // relations get values 0 to 2, the modes of compareByMode. The % 256 before % 3 does
            // not change the range.
            relations[i] = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 256 % 3;
        }
        if (hasHidden)
        {
            // Chooses which slot in [0, heldKeys - 1] is covered by the extra code.
            hiddenSlot = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % (heldKeys - 1 - 0 + 1) + 0;
        }
        // After more than 200 failed draws for one slot, the whole chain starts again from a new
        // first code. Each code must satisfy its relation to the one before it. For "equal" links,
        // unless there is one digit per code, the new code must also differ in digits from every
        // earlier code, so the answer isn't just the same panel repeated.
        generate:
        while (true)
        {
            code[0] = randomCode(difficultyLevel, minVal, maxVal);
            for (int i = 1; i < heldKeys; ++i)
            {
                int retries = 0;
                while (true)
                {
                    boolean conflict = false;
                    code[i] = randomCode(difficultyLevel, minVal, maxVal);
                    if (retries++ > 200)
                    {
                        continue generate;
                    }
                    if (!compareByMode(code[i - 1], code[i], relations[i - 1]))
                    {
                        conflict = true;
                    }
                    else if (relations[i - 1] == 2 && difficultyLevel != 1)
                    {
                        for (int j = 0; j < i; ++j)
                        {
                            if (sameNibbleMultiset(code[j], code[i]))
                            {
                                conflict = true;
                                break;
                            }
                        }
                    }
                    if (!conflict)
                    {
                        break;
                    }
                }
            }
            break;
        }
        for (int i = 0; i < heldKeys; ++i)
        {
            codeCopy[i] = code[i];
        }
        // code[heldKeys] is an extra decoy code. With two slots and a hidden one, the decoy placed
        // in the hidden slot must fail the single relation against the other code, so the hidden
        // slot cannot be solved with it. This gives up after 200 tries and keeps the last draw.
        if (heldKeys == 2 && hasHidden)
        {
            int toCheck1 = 0;
            int toCheck2 = 0;
            int retries2 = 0;
            boolean conflict;
            do
            {
                conflict = false;
                code[heldKeys] = randomCode(difficultyLevel, minVal, maxVal);
                if (retries2++ > 200)
                {
                    break;
                }
                if (sameNibbleMultiset(code[heldKeys], code[(hiddenSlot == 0) ? 1 : 0]))
                {
                    conflict = true;
                }
                else
                {
                    if (hiddenSlot == 0)
                    {
                        toCheck1 = code[0];
                        toCheck2 = code[heldKeys];
                    }
                    else if (hiddenSlot == 1)
                    {
                        toCheck1 = code[heldKeys];
                        toCheck2 = code[1];
                    }
                    if (compareByMode(toCheck1, toCheck2, relations[0]))
                    {
                        conflict = true;
                    }
                }
            }
            while (conflict);
        }
        else
        {
            // Otherwise the decoy only has to differ in digits from every real code. There is no
            // retry limit here.
            boolean conflict;
            do
            {
                conflict = false;
                code[heldKeys] = randomCode(difficultyLevel, minVal, maxVal);
                for (int j = 0; j < heldKeys; ++j)
                {
                    if (sameNibbleMultiset(code[heldKeys], code[j]))
                    {
                        conflict = true;
                        break;
                    }
                }
            }
            while (conflict);
        }
        // The true code for the hidden slot is moved to index heldKeys, outside the shuffled
        // range, and the decoy takes its place. keyHits records where the true code went, so
        // checking and drawing can find it.
        if (hasHidden)
        {
            final int temp = code[hiddenSlot];
            code[hiddenSlot] = code[heldKeys];
            code[heldKeys] = temp;
            keyHits[hiddenSlot] = heldKeys;
        }
        // Shuffles only indices below heldKeys, so the hidden code at heldKeys stays in place.
        // Each position swaps with a random index, which is a simple scramble, not a uniform
        // shuffle.
        for (int i = 0; i < heldKeys - 1; ++i)
        {
            final int r = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % (heldKeys - 1 - 0 + 1) + 0;
            final int temp2 = code[i];
            code[i] = code[r];
            code[r] = temp2;
        }
        
        {
            nextPhase = 120;
            frameCount2 = 0;
            pendingSlot = -1;
            selectedSlot2 = -1;
            for (int i = 0; i < stageDone.length; ++i)
            {
                stageDone[i] = true;
            }
        }
    }
    
    
    private static void checkRound()
    {
        allCorrect = true;
        // Each adjacent pair of slots must meet its relation. A hidden slot reads the code at
        // heldKeys, any other slot reads the panel the player put there. Every visible slot must
        // be filled, since keyHits of -1 would index out of range.
        for (int i = 1; i < heldKeys; ++i)
        {
            int valA;
            if (hiddenSlot == i - 1)
            {
                valA = code[heldKeys];
            }
            else
            {
                valA = code[keyHits[i - 1]];
            }
            int valB;
            if (hiddenSlot == i)
            {
                valB = code[heldKeys];
            }
            else
            {
                valB = code[keyHits[i]];
            }
            if (!compareByMode(valA, valB, relations[i - 1]))
            {
                allCorrect = false;
            }
        }
        if (allCorrect)
        {
            GameCanvas.setResult(true);
            setPhase(6);
        }
        else
        {
            GameCanvas.setResult(false);
            setPhase(7);
        }
    }
    
    private static int findUnplacedSlot()
    {
        for (int i = 0; i < heldKeys; ++i)
        {
            if (i != hiddenSlot && keyHits[i] == -1)
            {
                return i;
            }
        }
        return -1;
    }
    
    private static void drawRound()
    {
        // Centres the row of slots horizontally. Example: with nextPhase 120 and 3 keys, bonus =
        // 120 - (192 - 6) / 2 = 27.
        bonus = nextPhase - ((heldKeys << 6) - 6) / 2;
        final int unplacedSlot = findUnplacedSlot();
        GameCanvas.fonts[0].setAnchor(6);
        drawText(GameCanvas.texts[248], 152);

        int stratYY = 132;
        int addY = GameCanvas.fonts[0].lineSpacing();
        // With stratYY 132 and addY 0, this gives 132 - 54 + 20 = 98.
        final int strat_txt_y = (stratYY + (-6 * (9 + addY) + 20));
        
        if (hiddenSlot == 0)
        {
            drawNumber(sumNibbles(code[keyHits[hiddenSlot]]), bonus,
                       strat_txt_y - 11);
        }
        else if (keyHits[0] == -1)
        {
            // the next free slot blinks
            if (unplacedSlot != 0 || (unplacedSlot == 0 && GameCanvas.frameCounter % 20 < 10))
            {
                GameCanvas.sprites[0].draw(GameCanvas.graphics, 13, bonus - 28, strat_txt_y - 28, 0, 0, 0);
            }
        }
        else
        {
            drawCode(code[keyHits[0]], bonus, strat_txt_y, false);
        }
        // Each slot and each relation sign take 46 pixels in turn.
        bonus += 46;
        for (int i = 1; i < heldKeys; ++i)
        {
            GameCanvas.sprites[0].draw(GameCanvas.graphics, 26 + relations[i - 1], bonus, strat_txt_y, 0, 0, 0);
            bonus += 46;
            if (i == hiddenSlot)
            {
                drawNumber(sumNibbles(code[keyHits[hiddenSlot]]), bonus, strat_txt_y - 11);
            }
            else if (keyHits[i] == -1)
            {
                if (unplacedSlot != i || (unplacedSlot == i && GameCanvas.frameCounter % 20 < 10))
                {
                    GameCanvas.sprites[0].draw(GameCanvas.graphics, 13, bonus - 28, strat_txt_y - 28, 0, 0, 0);
                }
            }
            else
            {
                drawCode(code[keyHits[i]], bonus, strat_txt_y, false);
                
            }
            bonus += 46;
        }
    
        int panel_xx = 230;
        // Panels are spaced 67 apart and centred on nextPhase. There is one extra panel when no
        // slot is hidden.
        int panel_base_y = nextPhase - (heldKeys - 1 + (hasHidden ? 0 : 1)) * 67 / 2;
        for (int panel_yy = 0, ii = 0; ii < heldKeys + (hasHidden ? 0 : 1); panel_base_y += 67, ++panel_yy, ++ii)
        {
            drawPanel(panel_yy, code[ii], panel_base_y, panel_xx, selectedSlot2 == panel_yy);
        }
        
    }
    
    private static void drawCode(final int value, final int i, final int j, final boolean selected)
    {
        drawPanel(-1, value, i, j, false);
    }
    
    private static void drawPanel(final int hidden, final int value, final int x, final int y, final boolean selected)
    {
        int index = 0;
        int cols = 2;
        int frame = 10;
        int h = 56;
        int yy = 31;
        // Layouts for 1 to 4 digits: cols digits stacked every 25 pixels, frame sprite and height
        // growing by 25. Any other level keeps the two-digit layout.
        if (difficultyLevel == 1)
        {
            cols = 1;
            frame = 9;
            h = 31;
            yy = 29;
        }
        else if (difficultyLevel == 2)
        {
            cols = 2;
            frame = 10;
            h = 56;
            yy = 31;
        }
        else if (difficultyLevel == 3)
        {
            cols = 3;
            frame = 11;
            h = 81;
            yy = 33;
        }
        else if (difficultyLevel == 4)
        {
            cols = 4;
            frame = 12;
            h = 106;
            yy = 35;
        }
        final int half = h >> 1;
        final int xx = -1;
        if (selected)
        {
            GameCanvas.sprites[0].draw(GameCanvas.graphics, (GameCanvas.frameCounter % 20 < 10) ? yy : (yy + 1), x - 15 + xx, y - half, 0, 0, 0);
        }
        
        if(hidden != -1)
        {
            GameCanvas.drawBox(hidden, x - 15 - 6, y - half - 6,
                        44, h + 12, 8);
        }
        GameCanvas.sprites[0].draw(GameCanvas.graphics, frame, x - 15 + xx, y - half, 0, 0, 0);
        for (int j = 0; j < cols; ++j)
        {
            for (int i = 0; i < 1; ++i)
            {
                // The inner loop runs once, so each panel shows one column with digit index
                // running top to bottom. The sprite frame is the digit plus xx, which is -1.
                GameCanvas.sprites[0].draw(GameCanvas.graphics, xx + getNibble(value, index++), x + i * 25 + 6 - 15 + xx, y + j * 25 + 6 - half, 0, 0, 0);
            }
        }
    }
    
    private static int drawNumber(final int value, final int x, final int y)
    {
        int w = 0;
        // Only one or two digits are drawn; values of 100 and above draw nothing. A leading 1 uses
        // a narrower offset. The return value is always 0.
        if (value < 10)
        {
            if (value % 10 == 1)
            {
                w = 16;
            }
            GameCanvas.sprites[0].draw(GameCanvas.graphics, value + 16, x + w / 2, y, 0, 0, 0);
        }
        else if (value < 100)
        {
            if (value / 10 == 1)
            {
                w = 16;
            }
            else
            {
                w = 20;
            }
            GameCanvas.sprites[0].draw(GameCanvas.graphics, 17 + (value / 10 - 1), x - w, y, 0, 0, 0);
            GameCanvas.sprites[0].draw(GameCanvas.graphics, 17 + (value % 10 - 1), x + 5, y, 0, 0, 0);
        }
        return 0;
    }
    
}
