import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   public static int[] pixelBuffer;
   public static int bufferWidth;
   public static int currentState;
   public static byte[] codeBuffer = new byte[3402];
   public static int frameTick = 0;
   public static Font fontSmall = Font.getFont(64, 0, 8);
   public static int currentColor;
   public static int clipX = 0;
   public static int clipY;
   public static int enemyIndex;
   public static int lastSelection;
   public static int hitCount;
   public static int missCount;
   public static int auxCounter;
   public static int messageX;
   public static short[][] dataBlocks;
   public static short[] colliderMap;
   public static short[] heightMap;
   public static int armorId;
   public static Actor[] sprites;
   public static int switchTargetCount;
   public static int[] animTable;
   public static int autoScroll;
   public static int[] itemTable;
   public static int activeCount;
   public static short[] flagTable3;
   public static int lockCount2;
   public static int[] blocked;
   public static int tileActorDataCount;
   public static int doorCount;
   public static int groundActorDataCount;
   public static int enemyCount;
   public static int collectibleCount;
   public static int bounceCount;
   public static int[] bounceData;
   public static int markerCount;
   public static int[] markerTable;
   public static short cameraPosX;
   public static short cameraPosY;
   public static short cameraMinX;
   public static short cameraMinY;
   public static int checksumA;
   public static int stageIndex;
   public static byte[] compressBuffer;
   public static boolean[] passable;
   public static boolean[] blockedCells;
   public static int[] spriteData;
   public static int[] palette;
   public static int mapWidth;
   public static int mapHeight;
   public static int mapVariant;
   public static int[] drawOrder;
   public static int doorStart;
   public static int enemyStart;
   public static int enemyEnd;
   public static int enemyStart2;
   public static int tileActorStart;
   public static int lastSpriteIndex;
   public static int fadeTimer;
   public static int bgmId;
   public static int[] itemPos;
   public static int currentScore;
   public static int musicVolume;
   public static int effectVolume;
   public static boolean hasAllCollectibles;
   public static boolean doorOpen;
   public static int[] counters;
   public static int currentTick;
   public static byte[] slotOffsets;
   public static int[] ambientTable;
   public static int[] enemyData;

   private static void freeLevelData() {
      clearActors();
      compressBuffer = null;
      blockedCells = null;
      passable = null;
      bounceData = null;
      drawOrder = null;
      itemPos = null;
      clearTriggers();
      enemyData = null;
      clearRegionGraph();
      // heightMap and colliderMap are released only when loadLevel called decodeChunk for this
      // level.
      if (mapVariant >= 0) {
         heightMap = null;
         colliderMap = null;
      }
   }

   private static void restartStage() {
      freeLevelData();
      startStage(stageIndex);
   }

   // insertion sort of the draw order by bottom edge, with a small tolerance
   private static void sortDrawOrder() {
      // The sort covers drawOrder[0..enemyEnd + enemyCount], so drawOrder needs at least that many
      // entries.
      for(int i = 1; i <= enemyEnd + enemyCount; ++i) {
         int current = drawOrder[i];
         int slot;
         for(slot = i; slot > 0 && sprites[drawOrder[slot - 1]].bottomY > sprites[current].bottomY + 4096; --slot) {
            drawOrder[slot] = drawOrder[slot - 1];
         }

         drawOrder[slot] = current;
      }
   }

   /**
    * Flips the four blockedCells entries that cover this tile and sets the passable sub-rows just
    * above and just below it. blockedCells holds two rows per tile row, each mapWidth + 1 wide, so
    * the same entry can be shared with a neighbouring tile. Because the entries are flipped, not
    * set, applying this twice to one tile restores the previous state.
    */
   private static void toggleSolidTile(int x, int y, boolean edge) {
      boolean[] cells1 = blockedCells;
      int index1 = y * 2 * (mapWidth + 1) + x;
      cells1[index1] = !cells1[index1];
      boolean[] cells2 = blockedCells;
      int index2 = y * 2 * (mapWidth + 1) + x + 1;
      cells2[index2] = !cells2[index2];
      boolean[] cells3 = blockedCells;
      int index3 = (y * 2 + 1) * (mapWidth + 1) + x;
      cells3[index3] = !cells3[index3];
      boolean[] cells4 = blockedCells;
      int index4 = (y * 2 + 1) * (mapWidth + 1) + x + 1;
      cells4[index4] = !cells4[index4];
      if (y > 0) {
         // This is the last of the four passable sub-rows of the tile above. The y > 0 guard keeps
         // the index inside the array.
         passable[(y * 4 - 1) * mapWidth + x] = edge;
      }

      if (y < mapHeight - 1) {
         // This is the first passable sub-row of the tile below. It is skipped on the bottom row.
         passable[(y * 4 + 4) * mapWidth + x] = edge;
      }
   }

   /**
    * Same as toggleSolidTile, but only for the upper half row of blockedCells. The lower edge is
    * set at sub-row 2 inside the tile itself.
    */
   private static void toggleTopHalfTile(int x, int y, boolean edge) {
      boolean[] cells1 = blockedCells;
      int index1 = y * 2 * (mapWidth + 1) + x;
      cells1[index1] = !cells1[index1];
      boolean[] cells2 = blockedCells;
      int index2 = y * 2 * (mapWidth + 1) + x + 1;
      cells2[index2] = !cells2[index2];
      if (y > 0) {
         passable[(y * 4 - 1) * mapWidth + x] = edge;
      }

      passable[(y * 4 + 2) * mapWidth + x] = edge;
   }

   private static void setPlatformActive(int platform, boolean active, boolean notify) {
      int state = active ? 1 : 0;
      int current;
      // A state of 2 freezes the platform. Calls that do not change the state return early,
      // because toggleSolidTile would otherwise undo the solid cells set by the previous call.
      if ((current = itemTable[platform * 6 + 3]) != 2 && current != state) {
         itemTable[platform * 6 + 3] = state;
         int column = itemTable[platform * 6];
         int top = itemTable[platform * 6 + 1];
         int length = itemTable[platform * 6 + 2];

         for(int row = top; row < top + length; ++row) {
            toggleSolidTile(column, row, active);
         }

         if (active) {
            // push actors overlapping the closed platform out to the nearer side
            int left;
            // The platform spans one tile in x and length tiles in y, in 16.16 fixed point. For
            // example, column 3 gives left 196608 and right 262144.
            int right = (left = itemTable[platform * 6] * 65536) + 65536;
            int upper;
            int lower = (upper = itemTable[platform * 6 + 1] * 65536) + itemTable[platform * 6 + 2] * 65536;

            // Only sprites 0..enemyEnd are pushed out.
            for(int i = 0; i <= enemyEnd; ++i) {
               int actorLeft = sprites[i].centerX - sprites[i].halfWidth;
               int actorRight = sprites[i].centerX + sprites[i].halfWidth;
               if (sprites[i].bottomY >= upper && sprites[i].bottomY - sprites[i].height <= lower && actorRight >= left && actorLeft <= right) {
                  // An actor whose centre lies left of the column midpoint ends with its right
                  // edge one unit left of the platform. Otherwise its left edge is placed on the
                  // platform's right edge.
                  if (sprites[i].centerX < left + 32768) {
                     sprites[i].centerX += left - actorRight - 1;
                  } else {
                     sprites[i].centerX += right - actorLeft;
                  }
               }
            }
         }

         if (notify && itemTable[platform * 6 + 5] > 0) {
            runPlatformEvent(itemTable[platform * 6 + 5], platform, state);
         }
      }
   }

   /**
    * Layout of data: bytes 0-1 hold mapVariant, byte 2 the width and byte 3 the height. From
    * offset 4 come width*height tile bytes in row-major order, then counted sections in a fixed
    * order. For example, a 3x2 map puts its tiles at 4..9 and the start position at 10.
    */
   private static void loadLevel(byte[] data) {
      mapVariant = (data[0] & 255) << 8 | data[1];
      if (mapVariant >= 0) {
         decodeChunk(mapVariant);
      }

      int actorPos = 2;
      // The two increments move actorPos to offset 4, where the tile bytes begin.
      ++actorPos;
      mapWidth = data[2] & 255;
      ++actorPos;
      mapHeight = data[3] & 255;
      compressBuffer = new byte[mapWidth * mapHeight];

      for(int i = compressBuffer.length - 1; i >= 0; --i) {
         compressBuffer[i] = 0;
      }

      blockedCells = new boolean[(mapWidth + 1) * mapHeight * 2];

      for(int i = blockedCells.length - 1; i >= 0; --i) {
         blockedCells[i] = false;
      }

      passable = new boolean[mapWidth * mapHeight * 4];

      for(int i = passable.length - 1; i >= 0; --i) {
         passable[i] = false;
      }

      activeCount = 112;
      collectibleCount = 0;
      enemyStart = armorId;

      // The tile grid is read three times, each pass starting from offset 4. Ground actors are
      // added first so that they occupy enemyStart..enemyEnd, collectibles next, and tile sprites
      // last.
      for(int y = 0; y < mapHeight; ++y) {
         for(int x = 0; x < mapWidth; ++x) {
            int tile;
            if ((tile = data[actorPos++] & 255) >= 36 && tile <= 41) {
               // Sprites are positioned at the tile's horizontal centre. Their bottom edge is one
               // unit above the next row, for example (y + 1) * 65536 - 1.
               int actor = addSprite(1376259, x * 65536 + 32768, (y + 1) * 65536 - 1, 54000, 54000, -1);
               sprites[actor].index = tile - 36;
            }
         }
      }

      enemyEnd = armorId - 1;
      int collectiblePos = 4;
      currentScore = ambientTable[(slotOffsets[checksumA * 2] + stageIndex) * 2];
      int collectedBits = currentScore;
      bgmId = armorId;
      counters[4] = 0;

      for(int y = 0; y < mapHeight; ++y) {
         for(int x = 0; x < mapWidth; ++x) {
            int tile;
            if ((tile = data[collectiblePos++] & 255) == 42) {
               int actor = addSprite(2621447, x * 65536 + 32768, (y + 1) * 65536 - 1, 65534, 65534, -1);
               sprites[actor].index = collectibleCount;
               // one bit per collectible marks it as already taken
               if ((collectedBits & 1) != 0) {
                  sprites[actor].active = false;
                  // Backdating spawnTick by 3100 ticks places a taken item well past any time
                  // measured from its spawn.
                  sprites[actor].spawnTick = currentTick - 3100;
                  ++counters[4];
               }

               ++collectibleCount;
               collectedBits >>= 1;
            }
         }
      }

      boolean allCollected = false;
      // With no collectibles at all, 0 == 0, so hasAllCollectibles is true.
      if (counters[4] == collectibleCount) {
         allCollected = true;
      }

      hasAllCollectibles = allCollected;
      int pos = 4;
      tileActorStart = armorId;
      int cell = 0;

      for(int y = 0; y < mapHeight; ++y) {
         int x = 0;
         while(x < mapWidth) {
            int tile;
            if ((tile = data[pos++] & 255) == 0) {
               // Tiles 36-42 and 88-102 become sprites and leave their cell at 0. Bytes not
               // covered by any range also stay 0.
               compressBuffer[cell] = 4;
            } else if (tile >= 1 && tile <= 5) {
               compressBuffer[cell] = (byte)(1 + (tile - 1));
            } else if (tile >= 6 && tile <= 11) {
               compressBuffer[cell] = (byte)(32 + (tile - 6));
               boolean[] cells1 = blockedCells;
               int index1 = y * 2 * (mapWidth + 1) + x;
               cells1[index1] = !cells1[index1];
               boolean[] cells2 = blockedCells;
               int index2 = y * 2 * (mapWidth + 1) + x + 1;
               cells2[index2] = !cells2[index2];
               if (y > 0) {
                  passable[(y * 4 - 1) * mapWidth + x] = true;
               }

               passable[(y * 4 + 2) * mapWidth + x] = true;
            } else if (tile >= 12 && tile <= 17) {
               compressBuffer[cell] = (byte)(16 + (tile - 12));
               boolean[] cells1 = blockedCells;
               int index1 = y * 2 * (mapWidth + 1) + x;
               cells1[index1] = !cells1[index1];
               boolean[] cells2 = blockedCells;
               int index2 = y * 2 * (mapWidth + 1) + x + 1;
               cells2[index2] = !cells2[index2];
               boolean[] cells3 = blockedCells;
               int index3 = (y * 2 + 1) * (mapWidth + 1) + x;
               cells3[index3] = !cells3[index3];
               boolean[] cells4 = blockedCells;
               int index4 = (y * 2 + 1) * (mapWidth + 1) + x + 1;
               cells4[index4] = !cells4[index4];
               if (y > 0) {
                  passable[(y * 4 - 1) * mapWidth + x] = true;
               }

               if (y < mapHeight - 1) {
                  passable[(y * 4 + 4) * mapWidth + x] = true;
               }
            } else if (tile >= 18 && tile <= 23) {
               compressBuffer[cell] = (byte)(48 + (tile - 18));
               if (y > 0) {
                  passable[(y * 4 - 1) * mapWidth + x] = true;
               }
            } else if (tile >= 24 && tile <= 29) {
               compressBuffer[cell] = (byte)(80 + (tile - 24));
            } else if (tile >= 30 && tile <= 33) {
               compressBuffer[cell] = (byte)(64 + (tile - 30));
            } else if (tile >= 34 && tile <= 35) {
               // Tile 34 maps to code 68 and tile 35 to code 69, so this continues the range of
               // 30-33.
               compressBuffer[cell] = (byte)(64 + (tile - 30));
               if (y > 0) {
                  passable[(y * 4 - 1) * mapWidth + x] = true;
               }
            } else if (tile >= 73 && tile <= 87) {
               compressBuffer[cell] = (byte)(96 + (tile - 73));
            } else if (tile >= 103 && tile <= 118) {
               compressBuffer[cell] = (byte)(112 + (tile - 103));
               // Values from 112 up need & 255 because codes above 127 are stored as negative
               // bytes.
               if ((compressBuffer[cell] & 255) > activeCount) {
                  activeCount = compressBuffer[cell] & 255;
               }
            } else if (tile >= 88 && tile <= 102) {
               int actor = addSprite(2621446, x * 65536 + 32768, (y + 1) * 65536 - 1, 65534, 65534, -1);
               sprites[actor].index = tile - 88;
            } else if (tile >= 43 && tile <= 72) {
               if ((tile - 43 & 1) == 1) {
                  compressBuffer[cell] = (byte)(176 + (tile - 43) / 2);
                  toggleTopHalfTile(x, y, true);
               } else {
                  compressBuffer[cell] = (byte)(160 + (tile - 43) / 2);
                  toggleSolidTile(x, y, true);
               }
            }

            ++x;
            ++cell;
         }
      }

      counters[5] = collectibleCount;
      lastSpriteIndex = armorId - 1;
      // activeCount starts at 112, so the result is the highest code in 112-127 minus 111. With
      // none present it is 1; tile 118 gives code 127, which gives 16.
      activeCount -= 111;
      flagTable3 = new short[activeCount];

      for(int i = 0; i < activeCount; ++i) {
         flagTable3[i] = 0;
      }

      buildRegionGraph();
      byte startX = data[pos++];
      byte startY = data[pos++];
      byte startScript = data[pos++];
      // The three start bytes (x, y, script) follow the tile grid directly.
      int player = addSprite(1376257, startX * 65536 + 32768, (startY + 1) * 65536 - 1, 60000, 60000, -1);
      sprites[player].velocityY = -15000;
      // With doorOpen set, the player's size and frames come from palette, not from a script. This
      // uses 26 entries: width, height, 9 x/y pairs and 6 ids.
      if (doorOpen) {
         int dataPos = 0;
         Actor actor = sprites[player];
         actor.width = (palette[dataPos++] << 16) / 10 - 2;
         actor.height = (palette[dataPos++] << 16) / 10 - 2;
         actor.halfWidth = actor.width >> 1;
         actor.halfHeight = actor.height >> 1;

         for(int i = 0; i < 9; ++i) {
            actor.frameXs[i] = palette[dataPos++];
            actor.frameYs[i] = palette[dataPos++];
         }

         for(int i = 0; i < 6; ++i) {
            actor.frameIds[i] = palette[dataPos++];
         }
      } else {
         applySpriteData(player, startScript);
      }

      cameraPosX = 0;
      cameraPosY = 0;
      cameraMinX = 0;
      cameraMinY = 0;
      // A stored position overrides the start position on stage 0. Both values are then reset to
      // -1 so they are used only once.
      if (stageIndex == 0 && musicVolume >= 0) {
         sprites[player].centerX = musicVolume;
         sprites[player].bottomY = effectVolume;
         effectVolume = -1;
         musicVolume = -1;
      }

      autoScroll = data[pos++];
      // Each platform entry is 6 ints: column, top, length, state, a value set by a script of kind
      // 8, and an event id.
      itemTable = new int[autoScroll * 6];

      for(int i = 0; i < autoScroll; ++i) {
         byte column = data[pos++];
         byte top = data[pos++];
         byte length = data[pos++];
         byte script = data[pos++];
         itemTable[i * 6] = column;
         itemTable[i * 6 + 1] = top;
         itemTable[i * 6 + 2] = length;
         itemTable[i * 6 + 4] = -1;
         itemTable[i * 6 + 5] = 0;
         applySpriteData(i, script);

         for(int k = 0; k < length; ++k) {
            compressBuffer[(top + k) * mapWidth + column] = (byte)(144 + i);
         }

         // The state is set to 0 first so the activate call sees a change and applies the solid
         // cells. notify false keeps events from firing during loading. The state then ends at 2.
         itemTable[i * 6 + 3] = 0;
         setPlatformActive(i, true, false);
         itemTable[i * 6 + 3] = 2;
      }

      bounceCount = data[pos++];
      bounceData = new int[bounceCount * 2];

      for(int i = 0; i < bounceCount; ++i) {
         byte bounceX = data[pos++];
         byte bounceY = data[pos++];
         // Stores the right edge of the tile and its bottom edge.
         bounceData[i * 2] = (bounceX + 1) * 65536;
         bounceData[i * 2 + 1] = (bounceY + 1) * 65536 - 1;
      }

      enemyStart2 = armorId;
      enemyCount = data[pos++];

      for(int i = 0; i < enemyCount; ++i) {
         byte fromX = data[pos++];
         byte fromY = data[pos++];
         byte span = data[pos++];
         byte toX = data[pos++];
         byte toY = data[pos++];
         int period = data[pos++] & 255;
         byte script = data[pos++];
         int actor;
         // The box is centred on a strip span tiles wide that starts at fromX, with a height of 16
         // units.
         applySpriteData(actor = addSprite(4325380, fromX * 65536 + span * 32768, fromY * 65536 + 16, span * 65536 - 2, 16, -1), script);
         sprites[actor].startX = sprites[actor].centerX;
         sprites[actor].startY = sprites[actor].bottomY;
         sprites[actor].endX = sprites[actor].startX + (toX - fromX) * 65536;
         sprites[actor].endY = sprites[actor].startY + (toY - fromY) * 65536;
         if (period > 0) {
            // Example: a move of 2 tiles with period 10 gives 131072 * 30 / 1000 = 3932 per tick.
            // A period of 0 leaves the sprite still and avoids dividing by zero.
            sprites[actor].velocityX = (toX - fromX) * 65536 * 30 / (period * 100);
            sprites[actor].velocityY = (toY - fromY) * 65536 * 30 / (period * 100);
         } else {
            sprites[actor].velocityX = 0;
            sprites[actor].velocityY = 0;
         }

         sprites[actor].index = i;
         sprites[actor].animMode = period > 0 ? 3 : 0;
      }

      fadeTimer = armorId;
      lockCount2 = data[pos++];
      blocked = new int[lockCount2 * 2];

      for(int i = 0; i < lockCount2; ++i) {
         blocked[i * 2] = 0;
         blocked[i * 2 + 1] = -1;
         byte lockX = data[pos++];
         byte lockY = data[pos++];
         byte script = data[pos++];
         int actor = addSprite(2621445, lockX * 65536 + 32768, (lockY + 1) * 65536 - 1, 65534, 65534, -1);
         sprites[actor].index = i;
         applySpriteData(actor, script);
      }

      switchTargetCount = data[pos++];
      animTable = new int[switchTargetCount * 5];

      for(int i = 0; i < switchTargetCount; ++i) {
         byte switchX = data[pos++];
         byte switchY = data[pos++];
         byte script = data[pos++];
         // Codes 128 + i, and 144 + i for platforms, mark these cells so a cell can be traced back
         // to its table row.
         compressBuffer[switchY * mapWidth + switchX] = (byte)(128 + i);
         animTable[i * 5] = switchX;
         animTable[i * 5 + 1] = switchY;
         animTable[i * 5 + 2] = 0;
         animTable[i * 5 + 3] = -1;
         animTable[i * 5 + 4] = 0;
         applySpriteData(i, script);
      }

      doorCount = data[pos++];
      doorStart = armorId;

      for(int i = 0; i < doorCount; ++i) {
         byte doorX = data[pos++];
         byte doorY = data[pos++];
         byte script = data[pos++];
         byte delay = data[pos++];
         int actor;
         applySpriteData(actor = addSprite(1376258, doorX * 65536 + 32768, (doorY + 1) * 65536 - 1, 60000, 60000, -1), script);
         sprites[actor].index = i;
         // The stored count is one less than the number of points, because point 0 is the door's
         // own tile.
         int pointCount = data[pos++] + 1;
         sprites[actor].pathLength = pointCount;
         sprites[actor].pathPoints = new int[2 * pointCount];
         sprites[actor].pathPoints[0] = doorX;
         sprites[actor].pathPoints[1] = doorY;

         for(int k = 1; k < pointCount; ++k) {
            byte pointX = data[pos++];
            byte pointY = data[pos++];
            sprites[actor].pathPoints[k * 2] = pointX;
            sprites[actor].pathPoints[k * 2 + 1] = pointY;
         }

         setupSpriteType(sprites[actor], delay);
         sprites[actor].moveDelay = delay;
         sprites[actor].moveDelayLeft = delay;
         sprites[actor].effectSlots = new int[16];
         sprites[actor].targetIndex = -1;
      }

      tileActorDataCount = data[pos++];

      for(int i = 0; i < tileActorDataCount; ++i) {
         byte script = data[pos++];

         // The script applies to every tile sprite sharing index i, not only the first one.
         for(int k = 0; k < armorId; ++k) {
            if (sprites[k].type == 2621446 && sprites[k].index == i) {
               applySpriteData(k, script);
            }
         }
      }

      groundActorDataCount = data[pos++];

      for(int i = 0; i < groundActorDataCount; ++i) {
         byte script = data[pos++];

         for(int k = 0; k < armorId; ++k) {
            if (sprites[k].type == 1376259 && sprites[k].index == i) {
               applySpriteData(k, script);
            }
         }
      }

      markerCount = data[pos++];
      markerTable = new int[markerCount * 5];

      for(int i = 0; i < markerCount; ++i) {
         byte markerX = data[pos++];
         byte markerY = data[pos++];
         byte script = data[pos++];
         markerTable[i * 5] = markerX;
         markerTable[i * 5 + 1] = markerY;
         markerTable[i * 5 + 2] = 1;
         markerTable[i * 5 + 3] = -1;
         markerTable[i * 5 + 4] = 0;
         applySpriteData(i, script);
         int block = markerTable[i * 5 + 3];
         if (mapVariant >= 0 && block >= 0) {
            // Clears bit 0x4000 of the marker's block. The result is narrowed back to a short.
            dataBlocks[mapVariant >>> 11][block] &= 0xbfff;
         }
      }

      // The last byte is read without advancing pos.
      byte collectibleScript = data[pos];

      for(int i = 0; i < armorId; ++i) {
         if (sprites[i].type == 2621447) {
            applySpriteData(i, collectibleScript);
         }
      }
   }

   /**
    * The meaning of target depends on the script kind: kinds 0, 1, 2, 5, 6, 7 and 9 treat it as a
    * sprite index, 3 as a switch row in animTable, 4 as a marker row in markerTable, and 8 as a
    * platform row in itemTable. Callers must pass the matching kind of index. A negative script,
    * such as a data byte of 0x80 or above read as signed, means no script and does nothing.
    */
   private static void applySpriteData(int target, int script) {
      if (script < 0) {
         return;
      }

      int pos = spriteData[script];
      int kind;
      switch(kind = spriteData[pos++]) {
      case 0:
      case 1: {
         Actor actor;
         (actor = sprites[target]).width = (spriteData[pos++] << 16) / 10 - 128;
         actor.height = (spriteData[pos++] << 16) / 10 - 128;
         actor.halfWidth = actor.width >> 1;
         actor.halfHeight = actor.height >> 1;
         if (kind == 1) {
            actor.aiMode = spriteData[pos++];
            actor.aiRange = spriteData[pos++];
            actor.aiDelay = spriteData[pos++];
            actor.aiFlags = spriteData[pos++];
         }

         for(int i = 0; i < 9; ++i) {
            actor.frameXs[i] = spriteData[pos++];
            actor.frameYs[i] = spriteData[pos++];
         }

         for(int i = 0; i < 6; ++i) {
            actor.frameIds[i] = spriteData[pos++];
         }

         if (kind == 1) {
            for(int i = 0; i < 10; ++i) {
               actor.behaviorParams[i] = spriteData[pos++];
            }

            // For example, 15 gives 98304, which is 1.5 tiles in 16.16 fixed point.
            actor.moveSpeed = actor.behaviorParams[2] * 65536 / 10;
            actor.behaviorParams[9] *= 100;
            return;
         }

         return;
      }
      case 2: {
         Actor actor;
         (actor = sprites[target]).width = (spriteData[pos++] << 16) / 10 - 128;
         actor.height = (spriteData[pos++] << 16) / 10 - 128;
         actor.linkedData = spriteData[pos];
         return;
      }
      case 3:
         animTable[target * 5 + 3] = spriteData[pos];
         return;
      case 4:
         // sign bit of the value carries an extra flag
         markerTable[target * 5 + 2] |= spriteData[pos] < 0 ? 2 : 0;
         markerTable[target * 5 + 3] = spriteData[pos] & 0x7fffffff;
         return;
      case 5:
      case 6:
      case 7: {
         Actor actor;
         (actor = sprites[target]).linkedData = spriteData[pos];
         return;
      }
      case 8:
         itemTable[target * 6 + 4] = spriteData[pos];
         break;
      case 9: {
         Actor actor;
         (actor = sprites[target]).linkedData = spriteData[pos];
         blocked[actor.index * 2 + 1] = actor.linkedData;
         return;
      }
      default:
         break;
      }
   }
}
