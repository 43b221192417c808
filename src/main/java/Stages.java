public final class Stages
{
  private static String pathSeparator = "/";
  private static long elapsedTicks = 0L;
  private static byte[] levelData;
  private static int highlightIndex;
  private static int expectedAnswer;
  private static int[] counters;
  private static boolean[][] flags;
  private static int[] cellCounts;
  private static int[] colCounts;
  private static byte[] dataBytes;
  private static int dataBits;
  private static int dataPos;
  private static int dataLength;
  private static byte[] levelBytesA;
  private static short[] levelShortsA;
  private static byte[] levelBytesB;
  private static byte[] levelBytesC;
  private static byte[] levelBytesD;
  private static byte[] levelBytesE;
  private static byte[] levelBytesF;
  private static byte[] levelBytesG;
  private static byte[] levelBytesH;
  private static byte[] bonusChance;
  private static String message;
  private static boolean flipped;
  private static int[] lineStartX;
  private static int[] lineStartY;
  private static int[] offsetX1;
  private static int[] offsetX2;
  private static int[] offsetY1;
  private static int[] offsetY2;
  private static int[] lockedFlags;
  private static String[] expressions;
  private static int bonusKind;
  private static int[] partBuffer;
  private static int[] randomOffsets;
  private static int[] wobbleDirection;
  private static int frameOffset;
  private static int[] operands;
  private static int maxLevel;
  private static int count;
  private static int spreadRange;
  private static int minValue;
  private static int maxValue2;
  private static int baseValue;
  private static int valueRange;
  private static int focusIndex;
  private static int secondaryIndex;
  private static byte[] seedTableA;
  private static byte[] seedTableB;
  private static byte[] seedTableC;
  private static byte[] seedTableD;
  private static int[] seedTableE;
  private static short[] seedTableF;
  private static short[] heightSamples;
  private static short[] flagSprites;
  private static short[] countSprites;
  private static int pivotIndex;
  private static boolean paused;
  private static int mode;
  
  // action: 0 = init, 1 = update, 2 = draw, 3 = release
  public static void runStage(int action)
  {
    if (action == 0)
    {
      Game.values = new int[14];
      Game.times = new long[3];
      lockedFlags = new int[4];
      randomOffsets = new int[4];
      wobbleDirection = new int[4];
      lineStartX = new int[4];
      lineStartY = new int[4];
      offsetX1 = new int[4];
      offsetX2 = new int[4];
      offsetY1 = new int[4];
      offsetY2 = new int[4];
      operands = new int[4];
      partBuffer = new int[5];
      expressions = new String[4];
      Game.prepareStage();
      try
      {
        levelBytesA = ResourceReader.readBytes(pathSeparator + "levels.dat", 2662, 100);
        levelShortsA = ResourceReader.readShorts(pathSeparator + "levels.dat", 2762, 100);
        levelBytesB = ResourceReader.readBytes(pathSeparator + "levels.dat", 2962, 100);
        levelBytesC = ResourceReader.readBytes(pathSeparator + "levels.dat", 3062, 100);
        levelBytesD = ResourceReader.readBytes(pathSeparator + "levels.dat", 3162, 100);
        levelBytesE = ResourceReader.readBytes(pathSeparator + "levels.dat", 3262, 100);
        levelBytesF = ResourceReader.readBytes(pathSeparator + "levels.dat", 3362, 100);
        levelBytesG = ResourceReader.readBytes(pathSeparator + "levels.dat", 3462, 100);
        levelBytesH = ResourceReader.readBytes(pathSeparator + "levels.dat", 3562, 100);
        bonusChance = ResourceReader.readBytes(pathSeparator + "levels.dat", 3662, 100);
      }
      catch (Exception ignored) {}
      Game.values[0] = 31;
      Game.values[2] = 120;
      // The layout works in a 432-unit-tall space. values[1] is the space left below the top
      // margin held in values[0], and values[3] centres a 212-unit block within it, plus 6. With
      // the margin of 31 this gives 31 + (432 - 31 - 212) / 2 + 6 = 131.
      Game.values[1] = (432 - Game.values[0]);
      Game.values[3] = (Game.values[0] + (432 - Game.values[0] - 212) / 2 + 6);
      Game.times[1] = System.currentTimeMillis();
      for (int i = 0; i < 4; i++) {
        Game.values[(i + 10)] = 0;
      }
      Game.setupScreen(2, 0);
      // Starting the timer at 3999 puts it well past the 1500 limit checked in phase 1. Once
      // drawItems reports readiness, the timer is reset to 0.
      Game.values[5] = 3999;
      Game.screenState = 4;
    }
    if (action == 1)
    {
      Game.phase = Game.nextPhase;
      if (Game.phase != 1)
      {
        if (Game.drawItems(true))
        {
          Game.nextPhase = 1;
          Game.phase = 1;
          Game.values[5] = 0;
          Game.findSlot(-5, -5);
          Game.resetLevel();
        }
        Game.update();
      }
      // times[2] holds the milliseconds between the last two updates. The draw step subtracts it
      // from the highlight timers.
      Game.times[0] = Game.times[1];
      Game.times[1] = System.currentTimeMillis();
      Game.times[2] = (Game.times[1] - Game.times[0]);
      int i;
      switch (Game.phase)
      {
      case 0: 
        if (Game.checkStart()) {
          Game.nextPhase = 2;
        }
        break;
      case 1: 
        Game.values[5] = ((int)(Game.values[5] + Game.speed));
        if ((Game.values[5] >= 1500) || ((Game.heldKeys0 | Game.heldKeys) != 0)) {
          Game.finishStage();
        }
        break;
      case 2: 
        if (Game.checkReady()) {
          Game.nextPhase = 3;
        }
        break;
      case 3: 
        buildPuzzle();
        Game.values[4] = 0;
        for (i = 0; i < 4; i++) {
          lockedFlags[i] = 0;
        }
        for (i = 0; i < 4; i++) {
          Game.values[(i + 6)] = i;
        }
        // order the four expressions by their operand, descending when flipped
        int j;
        // Bubble sort over the index slots values[6..9]: each pass swaps adjacent indices whose
        // operands are out of order, so afterwards values[6] names the expression to pick first.
        // Ties keep their relative order.
        int k;
        for (i = 0; i < 4; i++) {
          for (j = 0; j < 4 - i; j++)
          {
            // With j running up to 4 - i, the first pass reaches j = 3, whose neighbour would be
            // slot 10. That slot is outside the four sorted slots, so the comparison is skipped.
            if (j + 1 != 4)
            {
              if (flipped)
              {
                if (operands[Game.values[(j + 6)]] < operands[Game.values[(j + 6 + 1)]])
                {
                  k = Game.values[(j + 6)];
                  Game.values[(j + 6)] = Game.values[(j + 6 + 1)];
                  Game.values[(j + 6 + 1)] = k;
                }
              }
              else if (operands[Game.values[(j + 6)]] > operands[Game.values[(j + 6 + 1)]])
              {
                k = Game.values[(j + 6)];
                Game.values[(j + 6)] = Game.values[(j + 6 + 1)];
                Game.values[(j + 6 + 1)] = k;
              }
            }
          }
        }
        Game.answerIndex = 0;
        Game.nextPhase = 7;
        break;
      case 4: 
        if ((Game.heldKeys0 | Game.heldKeys) != 0)
        {
          int m = -1;
          int n;
          if ((Game.heldKeys0 & 0x4004) != 0)
          {
            n = 11;
            m = 1;
          }
          else if ((Game.heldKeys0 & 0x10040) != 0)
          {
            n = 11;
            m = 2;
          }
          else if ((Game.heldKeys0 & 0x20100) != 0)
          {
            n = 11;
            m = 3;
          }
          else if ((Game.heldKeys0 & 0x8010) != 0)
          {
            n = 11;
            m = 0;
          }
          else
          {
            n = -1;
          }
          if ((m != -1) && (lockedFlags[m] == 0))
          {
            // Every press on an unlocked direction sets that direction's highlight timer to 250
            // ms, whether the choice is right or wrong. The draw step counts it down using the
            // frame time in times[2].
            Game.values[(m + 10)] = 250;
            // values[4] is how many expressions are already picked in order, so values[6 +
            // values[4]] is the index that must come next. A correct pick locks that direction so
            // a repeated press on it is ignored.
            if (Game.values[(6 + Game.values[4])] == m)
            {
              lockedFlags[m] = 1;
              Game.values[4] += 1;
            }
            else
            {
              Game.markResult(false);
              Game.nextPhase = 6;
            }
          }
          // This is checked after a wrong pick as well. Because a wrong pick never increments
          // values[4], it can only be reached after four correct picks in a row.
          if (Game.values[4] >= 4)
          {
            Game.markResult(true);
            Game.nextPhase = 5;
          }
          // n is only ever 11 or -1 above, so this condition as written is never true.
          if ((Game.bonus - Game.cursorY / 1000 > 15) && (n == 12) && (Game.iconIndex == 0)) {
            Game.stepPuzzleRound(n);
          }
        }
        break;
      case 5: 
        if (Game.checkEnd()) {
          Game.nextPhase = 8;
        }
        break;
      case 6: 
        if (Game.checkEnd()) {
          Game.nextPhase = 8;
        }
        break;
      case 7: 
        // Only the axis each expression moves along is reset here: expressions 0 and 2 sit 40
        // units left and right of centre, and 1 and 3 sit 40 units above and below it. Their other
        // coordinate and their velocities keep the values they had before.
        lineStartX[0] = (Game.values[2] - 40);
        lineStartX[2] = (Game.values[2] + 40);
        lineStartY[1] = (Game.values[3] - 40);
        lineStartY[3] = (Game.values[3] + 40);
        Game.nextPhase = 4;
        break;
      case 8: 
        Game.nextPhase = 3;
        break;
      default: 
        break;
      }
    }
    if (action == 2)
    {
      Game.drawFrame(Game.graphics, Game.labels[5]);
      Game.reduceRatio();
      if ((Game.phase != 2) && (Game.phase != 1) && (Game.phase != 0))
      {
        if (Game.phase != 3) {
          for (int i = 0; i < 4; i++)
          {
            if (lockedFlags[i] == 1)
            {
              // A locked expression flies off. Its position advances by offsetX1/offsetY1 each
              // frame, and offsetX2/offsetY2 are added to those per frame like an acceleration.
              lineStartX[i] += offsetX1[i];
              lineStartY[i] += offsetY1[i];
              offsetX1[i] += offsetX2[i];
              offsetY1[i] += offsetY2[i];
            }
            else if (Game.difficulty == 2)
            {
              // On difficulty 2, an unlocked expression wobbles 2 units per frame between -10 and
              // +10. The direction flips at each bound.
              if (wobbleDirection[i] == 0) {
                randomOffsets[i] += 2;
              } else {
                randomOffsets[i] -= 2;
              }
              if (randomOffsets[i] > 10)
              {
                randomOffsets[i] = 10;
                wobbleDirection[i] = 1;
              }
              if (randomOffsets[i] < -10)
              {
                randomOffsets[i] = -10;
                wobbleDirection[i] = 0;
              }
            }
            int highlight = 0;
            Game.spriteSets[1].setPalette(1);
            switch (i)
            {
            case 0: 
              if (bonusKind == 0) {
                highlight = 1;
              }
              Game.spriteSets[1].drawText(Game.graphics, expressions[i], lineStartX[i] + randomOffsets[i], lineStartY[i], 10, highlight);
              break;
            case 1: 
              if (bonusKind == 1) {
                highlight = 1;
              }
              Game.spriteSets[1].drawText(Game.graphics, expressions[i], lineStartX[i] + randomOffsets[i], lineStartY[i], 3, highlight);
              break;
            case 2: 
              if (bonusKind == 2) {
                highlight = 1;
              }
              Game.spriteSets[1].drawText(Game.graphics, expressions[i], lineStartX[i] + randomOffsets[i], lineStartY[i], 6, highlight);
              break;
            case 3: 
              if (bonusKind == 3) {
                highlight = 1;
              }
              Game.spriteSets[1].drawText(Game.graphics, expressions[i], lineStartX[i] + randomOffsets[i], lineStartY[i], 3, highlight);
              break;
            default: 
              break;
            }
          }
        }
        for (int i = 0; i < 4; i++)
        {
          // A timer above zero selects the pressed frame, which is i + 4, for that direction's
          // button. The timer may go below zero, and that simply reads as not pressed.
          if (Game.values[(i + 10)] > 0)
          {
            Game.values[(i + 10)] = ((int)(Game.values[(i + 10)] - Game.times[2]));
            frameOffset = 4;
          }
          else
          {
            frameOffset = 0;
          }
          Game.spriteSets[0].drawFrame(Game.graphics, i + frameOffset, Game.values[2], Game.values[3], 0, 0, 0);
        }
        
        Game.drawPanel(0, 0, Game.values[3] - 45, Game.values[2] - 40, 90, 1, 3);
        Game.drawPanel(1, Game.values[2] + 40, Game.values[3] - 45, 240, 90, 1, 4);
        Game.drawPanel(2, 75, 0, 90, Game.values[3] - 40 + 10, 1, 1);
        // The bottom panel's height is 432 - values[3] + 40 - 33. Operator precedence makes this
        // (432 - values[3]) + 7, not 432 - (values[3] + 7).
        Game.drawPanel(3, 75, Game.values[3] + 40 - 10, 90, 432 - Game.values[3] + 40 - 33, 1, 2);
        
        Game.soundPlayers[0].select(6);
        
        drawMessage(message, 220);
      }
      else if (Game.phase == 1)
      {
        Game.drawMaze();
      }
      else if (Game.phase == 0)
      {
        Game.drawCursor();
      }
      else
      {
        Game.drawDialog(Game.dialogId);
      }
      if (Game.phase > 0) {
        Game.drawHud();
      }
      if (Game.phase == 5) {
        Game.shouldRebuild(true);
      } else if (Game.phase == 6) {
        Game.shouldRebuild(false);
      }
    }
    if (action == 3)
    {
      levelBytesA = null;
      levelShortsA = null;
      levelBytesB = null;
      levelBytesC = null;
      levelBytesD = null;
      levelBytesE = null;
      levelBytesF = null;
      levelBytesG = null;
      levelBytesH = null;
      bonusChance = null;
      lineStartX = null;
      lineStartY = null;
      offsetX1 = null;
      offsetX2 = null;
      offsetY1 = null;
      offsetY2 = null;
      lockedFlags = null;
      expressions = null;
      partBuffer = null;
      randomOffsets = null;
      wobbleDirection = null;
      operands = null;
      
      Assets.unload();
    }
  }
  
  private static void initLevel()
  {
    // Maps dataLevel (0..99) onto a 1-based row of the seed tables. For example, a table of 50
    // entries at dataLevel 60 gives 60 * 50 / 100 + 1 = 31.
    byte b = (byte)(Game.dataLevel * seedTableA.length / 100 + 1);
    count = seedByte(b, levelData, seedTableA);
    spreadRange = seedByte(b, levelData, seedTableB);
    minValue = seedByte(b, levelData, seedTableC);
    maxValue2 = seedByte(b, levelData, seedTableD);
    baseValue = seedInt(b, levelData, seedTableE);
    valueRange = seedShort(b, levelData, seedTableF);
    if (b >= 25) {
      // For rows 25 and up, one extra random value is drawn and discarded. This shifts every later
      // draw from the shared generator.
      Game.random.nextInt();
    }
    if (Game.difficulty == 1)
    {
      // On difficulty 1 the mode is redrawn until the level allows it: above dataLevel 89, modes 2
      // and 3 are rejected. Modes 4 and up also cap count at 5.
      do
      {
        mode = Game.randomInRange(0, 4);
        if (mode == 4)
        {
          mode += Game.randomInRange(0, 4);
          count = Math.min(count, 5);
        }
      }
      while ((Game.dataLevel > 89) && ((mode == 2) || (mode == 3)));
    }
    else if (b >= 25)
    {
      mode = Game.randomInRange(0, 1) == 0 ? 0 : 1;
    }
    else
    {
      mode = 0;
    }
    pivotIndex = -1;
    Game.values[2] = count;
    // The upper bound for the random speeds is 90% of the maximum, plus 1. It is raised when
    // needed so the range has at least count + 1 values, otherwise buildRandomSequence could not
    // supply count of them.
    int i = maxValue2 * 90 / 100 + 1;
    if (i < minValue + count + 1) {
      i = minValue + count + 1;
    }
    int[] speeds = buildRandomSequence(minValue, i, count);
    for (int j = 0; j < count; j++) {
      if ((Game.random.nextInt() & 0x7FFFFFFF) % 1000 > 500) {
        speeds[j] = (-speeds[j]);
      }
    }
    for (int j = 0; j < count; j++) {
      Game.values[(j + 111)] = (baseValue + ((Game.random.nextInt() & 0x7FFFFFFF) % valueRange << 16));
    }
    // the item with the largest speed gets the maximum one
    int m = -1;
    // The search compares squared speeds, so sign is ignored. Since n starts below zero, m is
    // always set when count > 0. The winner's magnitude becomes maxValue2 and its sign is kept.
    // With count 0, m stays -1 and the indexing throws.
    int n = -9999;
    for (int i1 = 0; i1 < count; i1++) {
      if (speeds[i1] * speeds[i1] > n)
      {
        m = i1;
        n = speeds[i1] * speeds[i1];
      }
    }
    if (n > 0) {
      speeds[m] = maxValue2;
    } else {
      speeds[m] = (-maxValue2);
    }
    for (int i1 = 0; i1 < count; i1++)
    {
      int x = (Game.random.nextInt() & 0x7FFFFFFF) % 192 + 24;
      int side = (Game.random.nextInt() & 0x7FFFFFFF) % 1000 < 500 ? 0 : 1;
      // Positions and velocities are 16.16 fixed point: the integer part is shifted left by 16. x
      // lies in 24..215.
      int startX = x << 16;
      int startY = 138 << 16;
      Game.values[(i1 + 3)] = startX;
      Game.values[(i1 + 12)] = startY;
      Game.values[(i1 + 57)] = startY;
      if (spreadRange > 0) {
        // spreadRange > 0 makes the divisor -3 * spreadRange + 1, which is negative. Java's %
        // keeps the sign of the dividend, so the result is (0..3r-2) + r + 1 before the shift.
        Game.values[(i1 + 21)] = ((Game.random.nextInt() & 0x7FFFFFFF) % ((-spreadRange << 1) - spreadRange + 1) + spreadRange + 1 << 16);
      } else {
        Game.values[(i1 + 21)] = 0;
      }
      Game.values[(i1 + 30)] = (130 + speeds[i1] << 16);
      Game.values[(i1 + 66)] = Game.values[(i1 + 30)];
      Game.values[(i1 + 84)] = side;
      Game.values[(i1 + 75)] = 0;
      Game.values[(i1 + 93)] = 0;
      if (Game.values[(i1 + 84)] == 0) {
        Game.values[(i1 + 39)] = 2;
      } else {
        Game.values[(i1 + 39)] = 0;
      }
      Game.values[(i1 + 48)] = 0;
    }
    Game.nextPhase = 4;
    Game.phase = 4;
    paused = false;
  }
  
  private static void layoutItems()
  {
    short s1 = 0;
    // order holds a random permutation of the item slots. It staggers each item's starting sample
    // along its path.
    int[] order = buildRandomSequence(0, Game.values[2], Game.values[2]);
    int[] icons = new int[9];
    for (int k = 0; k < icons.length; k++) {
      icons[k] = k;
    }
    for (int i1 = 0; i1 < 50; i1++)
    {
      int k = Game.randomInRange(0, icons.length - 1);
      int n = Game.randomInRange(0, icons.length - 1);
      int m = icons[k];
      icons[k] = icons[n];
      icons[n] = m;
    }
    if (mode >= 4) {
      for (int k = 0; k < icons.length; k++) {
        // For modes 4 and above, any icon 3, 6, 7 or 8 at a slot is swapped forward until a
        // different icon lands there. This keeps those icons out of the earlier slots where
        // possible.
        for (int n = k + 1; (n < icons.length) && ((icons[k] == 3) || (icons[k] == 6) || (icons[k] == 7) || (icons[k] == 8)); n++)
        {
          int m = icons[k];
          icons[k] = icons[n];
          icons[n] = m;
        }
      }
    }
    // sample each item's flight path until it starts falling
    for (int k = 0; k < Game.values[2]; k++)
    {
      flagSprites[k] = s1;
      // Starting heights are 252 minus 18 or 24, depending on side, in 16.16 fixed point. All
      // items write into one shared heightSamples array. flagSprites[k] and countSprites[k] mark
      // the first and last samples belonging to item k.
      int m = 16515072;
      // Velocity is negated so the item begins moving upward. Sampling stops once gravity in
      // values[k + 111], scaled by maxLevel / 1000, turns the velocity non-negative.
      Game.values[(k + 30)] = (-Game.values[(k + 30)]);
      int y;
      if (Game.values[(k + 84)] == 0) {
        y = m - 1179648;
      } else {
        y = m - 1572864;
      }
      do
      {
        heightSamples[s1] = ((short)(y >> 16));
        
        Game.values[(k + 30)] += Game.values[(k + 111)] * maxLevel / 1000;
        y += Game.values[(k + 30)] * maxLevel / 1000;
        
        s1++;
      } while (Game.values[(k + 30)] < 0);
      countSprites[k] = ((short)(s1 - 1));
      // The starting sample lies order[k] / count of the way along the item's own path, so items
      // appear at different heights.
      Game.values[(k + 75)] = (flagSprites[k] + order[k] * (countSprites[k] - flagSprites[k]) / Game.values[2]);
      
      Game.values[(k + 12)] = (heightSamples[Game.values[(k + 75)]] << 16);
    }
    focusIndex = -1;
    int lowest = 999;
    int highest = -999;
    int smallestIcon = 999;
    int biggestIcon = -999;
    for (int i3 = 0; i3 < Game.values[2]; i3++)
    {
      Game.values[(i3 + 102)] = icons[i3];
      int j = Game.values[(i3 + 84)] == 0 ? 18 : 24;
      // Modes 0 to 3 pick the target item by lowest apex, highest apex, biggest icon or smallest
      // icon. Modes 4 to 8 force item 0's icon to a fixed value and make it the target.
      if ((mode == 0) && (heightSamples[countSprites[i3]] - j < lowest))
      {
        lowest = heightSamples[countSprites[i3]] - j;
        focusIndex = i3;
      }
      else if ((mode == 1) && (heightSamples[countSprites[i3]] + j > highest))
      {
        highest = heightSamples[countSprites[i3]] + j;
        focusIndex = i3;
      }
      else if ((mode == 2) && (Game.values[(i3 + 102)] > biggestIcon))
      {
        biggestIcon = Game.values[(i3 + 102)];
        focusIndex = i3;
      }
      else if ((mode == 3) && (Game.values[(i3 + 102)] < smallestIcon))
      {
        smallestIcon = Game.values[(i3 + 102)];
        focusIndex = i3;
      }
      else if (i3 == 0)
      {
        if (mode == 4)
        {
          focusIndex = i3;
          Game.values[(i3 + 102)] = 0;
        }
        else if (mode == 7)
        {
          focusIndex = i3;
          Game.values[(i3 + 102)] = 5;
        }
        else if (mode == 8)
        {
          focusIndex = i3;
          Game.values[(i3 + 102)] = 4;
        }
        else if (mode == 6)
        {
          focusIndex = i3;
          Game.values[(i3 + 102)] = 2;
        }
        else if (mode == 5)
        {
          focusIndex = i3;
          Game.values[(i3 + 102)] = 1;
        }
        // The forced icon is removed from the rest of the pool by moving icons[0] into its slot.
        // This keeps it from also appearing on another item.
        for (int i4 = 1; i4 < icons.length; i4++) {
          if (icons[i4] == Game.values[(i3 + 102)])
          {
            icons[i4] = icons[0];
            break;
          }
        }
      }
    }
  }
  
  private static void renderItems()
  {
    Game.spriteSets[2].drawFrame(Game.graphics, 0, 0, 244, 0, 0, 0);
    if (Game.phase == 4) {
      Game.drawThickLine(0, 286, 160, 16, 5);
    }
    int clipX = Game.graphics.getClipX();
    int clipY = Game.graphics.getClipY();
    int clipWidth = Game.graphics.getClipWidth();
    int clipHeight = Game.graphics.getClipHeight();
    
    Game.graphics.setClip(0, 26, 240, 252);
    
    for (int n = 0; n < Game.values[2]; n++) {
      if (Game.values[(n + 39)] != -1)
      {
        int i2 = Game.values[(n + 3)] >> 16;
        int i3 = Game.values[(n + 12)] >> 16;
        int i4 = 12 + Game.values[(n + 102)];
        if (Game.values[(n + 84)] == 0) {
          i4 = 21 + Game.values[(n + 102)];
        }
        // The frame counter keeps growing until its animation ends. It is wrapped here so the
        // drawn frame stays inside the current animation.
        int i7 = Game.values[(n + 48)] % Game.spriteSets[0].frameCount(Game.values[(n + 39)]);
        Game.spriteSets[0].drawAnimation(Game.graphics, Game.values[(n + 39)], i7, i2, i3, 0, 0, 0);
        if (Game.values[(n + 39)] != 4)
        {
          Game.spriteSets[0].drawFrame(Game.graphics, i4, i2, i3, 0, 0, 0);
          
          int i5;
          int i6;
          if ((Game.values[(n + 39)] != 0) && (Game.values[(n + 39)] != 1))
          {
            i5 = 35;
            i6 = 36;
          }
          else
          {
            i5 = 47;
            i6 = 46;
          }
          if (Game.phase == 4) {
            Game.drawPanel(n + 10, i2 - (i5 >> 1), i3 - (i6 >> 1), i5, i6, 1, 49 + Game.values[(n + 102)]);
          }
        }
        if (n == highlightIndex)
        {
          if (Game.values[(n + 39)] < 4)
          {
            // Alternating between palettes on odd and even ticks makes the highlighted item blink.
            Game.spriteSets[1].setPalette((int)(0L + (elapsedTicks & 1L)));
            Game.spriteSets[1].drawAnimation(Game.graphics, Game.values[(n + 39)], i7, i2, i3, 0, 0, 0);
          }
        }
        else if (n == secondaryIndex)
        {
          Game.spriteSets[1].setPalette((int)(2L + (elapsedTicks & 1L)));
          Game.spriteSets[1].drawAnimation(Game.graphics, Game.values[(n + 39)], i7, i2, i3, 0, 0, 0);
        }
      }
    }
    // mirrored reflection below the water line
    Game.graphics.setClip(0, 244, 240, 37);
    int palette = Game.spriteSets[0].getPalette();
    Game.spriteSets[0].setPalette(1);
    for (int n = 0; n < Game.values[2]; n++) {
      if (Game.values[(n + 39)] != -1)
      {
        int i2 = Game.values[(n + 3)] >> 16;
        // The reflection mirrors y across line 252 and is clipped to the strip below 244.
        int i3 = 252 + (252 - (Game.values[(n + 12)] >> 16));
        int i4 = 12 + Game.values[(n + 102)];
        if (Game.values[(n + 84)] == 0) {
          i4 = 21 + Game.values[(n + 102)];
        }
        Game.spriteSets[0].drawAnimation(Game.graphics, Game.values[(n + 39)], Game.values[(n + 48)] % Game.spriteSets[0].frameCount(Game.values[(n + 39)]), i2, i3, 0, 0, 0);
        if (Game.values[(n + 39)] != 4) {
          Game.spriteSets[0].drawFrame(Game.graphics, i4, i2, i3, 2, 0, 0);
        }
        // When an item reaches its first path sample, it switches to animation 3 or 1 depending on
        // side, starting from frame 0.
        if ((Game.values[(n + 39)] != -1) && (Game.values[(n + 39)] != 4) && (Game.values[(n + 75)] == flagSprites[n]))
        {
          Game.values[(n + 39)] = (Game.values[(n + 84)] == 0 ? 3 : 1);
          Game.values[(n + 48)] = 0;
        }
      }
    }
    Game.spriteSets[0].setPalette(palette);
    Game.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    // advance animations; a finished animation 4 removes the item
    for (int n = 0; n < Game.values[2]; n++) {
      if (Game.values[(n + 39)] != -1)
      {
        int frame = Game.values[(n + 48)];
        frame++;
        if (frame >= Game.spriteSets[0].frameCount(Game.values[(n + 39)]))
        {
          // When an animation ends it returns to idle, 2 or 0 depending on side. The exception is
          // animation 4, which sets -1, and every loop then skips that item.
          if (Game.values[(n + 39)] == 4) {
            Game.values[(n + 39)] = -1;
          } else {
            Game.values[(n + 39)] = (Game.values[(n + 84)] == 0 ? 2 : 0);
          }
          frame = 0;
        }
        Game.values[(n + 48)] = frame;
      }
    }
    String text;
    switch (mode)
    {
    case 0: 
      text = Game.labels[224];
      break;
    case 1: 
      text = Game.labels[225];
      break;
    case 2: 
      text = Game.labels[226];
      break;
    case 3: 
      text = Game.labels[227];
      break;
    case 4: 
    case 5: 
    case 6: 
    case 7: 
    case 8: 
    {
      String template = Game.labels[228];
      int labelIndex = -1;
      int colour = 6;
      switch (mode)
      {
      case 4: 
        labelIndex = 257;
        colour = 2;
        break;
      case 5: 
        labelIndex = 255;
        colour = 4;
        break;
      case 6: 
        labelIndex = 251;
        colour = 10;
        break;
      case 7: 
        labelIndex = 252;
        colour = 12;
        break;
      case 8: 
        labelIndex = 254;
        colour = 3;
        break;
      default: 
        break;
      }
      // The label is wrapped in colour escapes: a ^ followed by a hex colour, then a switch back
      // to colour 6 afterwards.
      text = Game.formatText(template, "%1", "^" + Integer.toHexString(colour) + Game.labels[labelIndex] + "^" + Integer.toHexString(6));
      break;
    }
    default: 
      text = "?";
      break;
    }
    drawMessage(text, 387);
  }
}
