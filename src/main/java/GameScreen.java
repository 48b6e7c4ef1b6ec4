import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;

/**
 * Holds all game state in static fields. Tile images are stored as raw pixels and turned into PNG
 * files in memory for Image.createImage, since PNG is the one format MIDP must decode.
 */
public final class GameScreen extends GameCanvas implements Runnable {
  public static int[] pixelBuffer;
  public static int crc;
  public static int bufferWidth;
  public static int bonusCount;
  public static final byte[] IHDR_TYPE = "IHDR".getBytes();
  public static final byte[] PLTE_TYPE = "PLTE".getBytes();
  public static final byte[] TRNS_TYPE = "tRNS".getBytes();
  public static final byte[] IEND_TYPE = "IEND".getBytes();
  public static final byte[] IDAT_TYPE = "IDAT".getBytes();
  public static short[][] palettes;
  public static boolean keyHeldFlag = false;
  public static byte[] readBuffer = new byte[4096];
  public static byte[] codeBuffer = new byte[3402];
  public static int bitDepth;
  public static boolean swapDims;
  public static int menuOffset;
  public static int focusIndex;
  public static byte[] backBuffer = new byte[3402];
  public static int frameId;
  public static Image[] icons = new Image[423];
  public static int[] imageFlags = new int[423];
  public static int lastIndex;
  public static int index = 0;
  public static int frameTick = 0;
  public static int levelIndex = 0;
  public static int mode = 1;
  public static boolean[] flagTable;
  public static int currentSoundIndex;
  public static byte[][] byteTable;
  public static PlayerListener noopPlayerListener = new PlayerListener() {
    public final void playerUpdate(Player player, String event, Object data) {}
  };
  public static Player musicPlayer;
  public static boolean initDone = false;
  /**
   * Proportional face in plain style at small, medium and large sizes; bodyFont uses the system
   * face.
   */
  public static Font fontSmall = Font.getFont(64, 0, 8);
  public static Font fontMedium = Font.getFont(64, 0, 0);
  public static Font fontLarge = Font.getFont(64, 0, 16);
  public static Font bodyFont = Font.getFont(0, 0, 8);
  public static int currentColor;
  public static int cachedFontIndex = -1;
  public static int cachedFontStamp = -1;
  public static Graphics cachedGraphics = null;
  public static int screenOffsetX = 0;
  public static int screenOffsetY = 0;
  public static int screenWidth = 176;
  public static int screenHeight = 219;
  public static int lastFrameTime;
  public static int elapsedTime;
  public static int frameStartTime;
  public static int deltaTime;
  public static boolean blinkPhase;
  public static int blinkTimer;
  public static boolean paused;
  public static int keyStates;
  public static int keysPressed;
  public static int keysReleased;
  public static int lastKeyCode;
  public static int keyRepeatTimer;
  public static int[] frameTimes = new int[4];
  public static byte[] achievementFlags;
  public static byte[] headerBytes;
  public static short[] dataIndex;
  public static int[] dataOffsets;
  public static boolean resourcesReady;
  public static boolean stringsLoaded;
  public static boolean fontsReady;
  public static int streamPosition;
  public static DataInputStream dataIn;
  public static String[] strings = new String[302];
  public static int[] slotValues = new int[20];
  public static boolean[] flagTable2 = new boolean[72];
  public static boolean[] flagsB = new boolean[20];
  public static int cursor = 0;
  public static boolean isLoading;
  public static Graphics graphics;
  public static boolean hasStarted = false;
  public static boolean paintPending;
  public static ByteArrayOutputStream bytesOut;
  public static DataOutputStream dataOut;
  public static ByteArrayInputStream pngBytesIn;
  public static DataInputStream assetStream;
  public static boolean gameStarted;
  public static boolean inGame;
  public static boolean loadingC;
  public static boolean hidden;
  public static boolean loadingE;
  public static MainMidlet midlet;
  public static Thread gameThread;
  public static GameScreen instance;
  public static int gameCounter;
  public static Object paintLock = new Object();
  public static boolean drawing;
  public static boolean inIntro;
  public static boolean menuBuilt;
  public static boolean exitRequested;
  public static boolean battleActive;
  public static boolean menuVisible;
  public static int pendingAction;
  public static String hintText;
  public static int[] fontColors = new int[5];
  public static int[] cursorStack = new int[5];
  public static int[] itemCounts = new int[51];
  public static int heroIndex;
  public static int mapId;
  public static int mapX;
  public static int mapY;
  public static int viewX;
  public static int viewY;
  public static int heroX;
  public static int heroY;
  public static int heroDirection;
  public static int heroFrame;
  public static int moveStep;
  public static int stepCount;
  public static String mapTitle;
  public static short[] mapTiles = new short[1200];
  public static short[] lineOffsets = new short[200];
  public static short[] imageRuns = new short[80];
  public static short[] eventTable = new short[200];
  public static int menuIndex;
  public static int dialogY;
  public static int lastKey;
  public static int menuScroll;
  public static int menuCount;
  public static int menuResult;
  public static int dialogLine;
  public static int dialogLineCount;
  public static int dialogPage;
  public static int dialogTimer;
  public static int textSpeed;
  public static int textPos;
  public static int choiceIndex;
  public static int choiceCount;
  public static int messageId;
  public static String dialogText;
  public static int dialogX;
  public static int dialogWidth;
  public static boolean dialogOpen;
  public static short[][] dataBlocks;
  public static int[] heroStats = new int[12];
  public static int heroLevel;
  public static short[] inventoryItems;
  public static short[] inventoryCounts;
  public static Random random;
  public static short[] flagTable3;
  public static int actorCount;
  public static Actor[] actors;
  public static int enemyCount;
  public static int[] enemyData;
  public static int doorCount;
  public static int[] doorData;
  public static int chestCount;
  public static short[] chestData;
  public static int npcCount;
  public static int[] npcData;
  public static int encounterRate;
  public static int encounterStep;
  public static int enemyHp;
  public static int enemyMp;
  public static int enemyAtk;
  public static int enemyDef;
  public static int[] enemyStats;
  public static int enemyId;
  public static int[] partyPos;
  public static short battleX;
  public static short battleY;
  public static short battleWidth;
  public static short battleHeight;
  public static short battleMenuY;
  public static int commandIndex;
  public static int[] counters;
  public static int cursorRow;
  public static int cardIndex;
  public static byte[] compressBuffer;
  public static int altViewX;
  public static int altViewY;
  public static int altViewTarget;
  public static int itemSelect;
  public static byte[] levelData;
  public static boolean[] passable;
  public static boolean[] blockedCells;
  public static int[] recipeIds;
  public static int[] drawOrder;
  public static int doorStart;
  public static int enemyStart;
  public static int enemyEnd;
  public static int[] pairCooldowns;
  public static int bgmId;
  public static int fadeTimer;
  public static int musicVolume;
  public static int effectVolume;
  public static int chestIndex;
  public static int enemyGold;
  public static int enemyExp;
  public static int enemyAgi;
  public static int[] regionBounds;
  public static int fadeAlpha;
  public static int completedMask;
  public static int selectedIconId;
  public static boolean hasAllCollectibles;
  public static int[] heightTable;
  public static int frameDelay;
  public static boolean doorOpen;
  public static boolean chestOpened;
  public static int frameCount;
  public static int frameIndex;
  public static boolean allowJumps;
  public static int alphaLevel;
  public static boolean blink;
  public static boolean needsRedraw;
  public static int pendingAction2;
  public static int glowStep;
  public static int currentTick;
  public static int dragOwner;
  public static int bloomSize;
  public static int dragStartTick;
  public static int dragStartTime;
  public static int hintShown;
  public static int hudMode;
  public static int maxLight;
  public static int eventFlags;
  public static int bossTargetX;
  public static int bossTargetY;
  public static int cardTargetX;
  public static int cardTargetY;
  public static int dialogBottom;
  public static int targetIndex;
  public static boolean glow;
  public static boolean tintOn;
  public static int mapWidth;
  public static int mapHeight;
  public static int mapVariant;
  public static int stageIndex;
  public static int fogFar;
  public static int dayTime;
  public static int armorId;
  public static int animStep;
  public static int autoScroll;
  public static int scrollX;
  public static int scrollY;
  public static boolean bloom;
  public static int cameraX;
  public static int cameraY;
  public static int cameraTargetX;
  public static int cameraTargetY;
  public static int shakeTimer;
  public static int shakeAmount;
  public static int[] frameTable;
  public static int[] levelRecords;
  public static int[] deckSlots;
  public static short[] regionMap;
  public static int bytecodePos;
  public static int bytecodeLength;
  public static short[] bytecode;
  public static int[] scriptVars;
  public static int[] scriptStack;
  public static int[] timerValues;
  public static int[] blocked;
  public static int[] itemTable;
  public static int scriptIndex;
  public static int scriptWait;
  public static int scriptTarget;
  public static int eventIndex;
  public static int eventX;
  public static int eventY;
  public static boolean cameraLocked;
  public static boolean gameOver;
  public static int saveSlot;
  public static boolean flipY;
  public static boolean scriptRunning;
  public static boolean eventActive;
  public static int stageTimer;
  public static boolean stageCleared;
  public static int score;
  public static int highScore;
  public static int bonusTimer;
  public static int comboCount;
  public static byte[] saveBuffer;
  public static boolean saveExists;
  public static boolean soundOn;
  public static boolean vibrateOn;
  public static int optionIndex;
  public static int optionCount;
  public static int languageIndex;
  public static int difficulty;
  public static int brightness;
  public static boolean optionsChanged;
  public static int[] optionValues;
  public static byte[] recordData;
  public static byte[] recordBuffer;
  public static int recordCount;
  public static int recordIndex;
  public static int recordSize;
  public static int recordVersion;
  public static int[] recordOffsets;
  public static boolean recordLoaded;
  public static boolean recordDirty;
  public static int loadingStep;
  public static int loadingTotal;
  public static int loadingProgress;
  public static int splashTimer;
  public static int splashIndex;
  public static int exitTimer;

  private static void buildCrcTable() {
    pixelBuffer = new int[256];

    for(int entry = 0; entry < 256; ++entry) {
      int value = entry;

      for(int bit = 0; bit < 8; ++bit) {
        if((value & 1) != 0) {
          // This is the reflected CRC-32 polynomial as a signed int, as PNG uses. The table holds
          // the CRC of every byte value.
          value = -306674912 ^ value >>> 1;
        } else {
          value >>>= 1;
        }
      }

      pixelBuffer[entry] = value;
    }

  }

  private static void updateCrc(byte[] data, int length) {
    if(pixelBuffer == null) {
      buildCrcTable();
    }

    for(int pos = 0; pos < length; ++pos) {
      // The caller must preset crc to -1 and invert it afterwards; writePngChunk does both.
      crc = pixelBuffer[(crc ^ data[pos]) & 255] ^ crc >>> 8;
    }

  }

  private static void putScanInt(int offset, int value) {
    readBuffer[offset] = (byte)(value >>> 24);
    readBuffer[offset + 1] = (byte)(value >>> 16 & 255);
    readBuffer[offset + 2] = (byte)(value >>> 8 & 255);
    readBuffer[offset + 3] = (byte)(value & 255);
  }

  private static void appendOutBytes(byte[] data, int length) {
    for(int pos = 0; pos < length; ++pos) {
      // bufferWidth is the write position in codeBuffer while a PNG is built.
      codeBuffer[bufferWidth++] = data[pos];
    }

  }

  private static void appendOutInt(int value) {
    codeBuffer[bufferWidth++] = (byte)(value >>> 24);
    codeBuffer[bufferWidth++] = (byte)(value >>> 16);
    codeBuffer[bufferWidth++] = (byte)(value >>> 8);
    codeBuffer[bufferWidth++] = (byte)value;
  }

  // Writes one PNG chunk (length, type, readBuffer data, CRC) into codeBuffer.
  private static void writePngChunk(byte[] type, int length) {
    // The chunk CRC covers the type and data but not the length field.
    crc = -1;
    appendOutInt(length);
    appendOutBytes(type, 4);
    // The chunk data must already be in readBuffer, so length can be at most 4096.
    appendOutBytes(readBuffer, length);
    updateCrc(type, 4);
    updateCrc(readBuffer, length);
    appendOutInt(~crc);
  }

  // Builds an indexed PNG from the pixels at codeBuffer[sourcePos..], using stored (uncompressed) deflate blocks.
  private static int writePngData(int sourcePos) throws Exception {
    // The PNG is written from codeBuffer[0] while pixels are read further on in the same array.
    // The output must never overtake the read position.
    bufferWidth = 0;
    appendOutBytes(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
    // With swapDims the stored dimensions are exchanged, as after a transposing transform.
    int width = swapDims ? focusIndex : menuOffset;
    int height = swapDims ? menuOffset : focusIndex;
    int paletteIndex = bitDepth;
    putScanInt(0, width);
    putScanInt(4, height);
    // Bit depth 8 and colour type 3 (indexed), followed by default compression, default filtering
    // and no interlace.
    readBuffer[8] = 8;
    readBuffer[9] = 3;
    readBuffer[10] = 0;
    readBuffer[11] = 0;
    readBuffer[12] = 0;
    writePngChunk(IHDR_TYPE, 13);

    for(int entry = 1; entry < palettes[paletteIndex].length; ++entry) {
      short color = palettes[paletteIndex][entry];
      // RGB565 is widened to 8 bits per channel by repeating the top bits, so 31 becomes 255 and 0
      // stays 0.
      int component = color >> 11 & 31;
      readBuffer[entry * 3] = (byte)((component << 3) + (component >> 2));
      component = color >> 5 & 63;
      readBuffer[entry * 3 + 1] = (byte)((component << 2) + (component >> 4));
      component = color & 31;
      readBuffer[entry * 3 + 2] = (byte)((component << 3) + (component >> 2));
    }

    writePngChunk(PLTE_TYPE, palettes[paletteIndex].length * 3 + 3);
    // A single tRNS byte sets the alpha of palette index 0 only; every other index stays opaque.
    writePngChunk(TRNS_TYPE, 1);
    // lastIndex counts the bytes at frameId that come before the pixels; transformImage copies
    // them unchanged.
    lastIndex = sourcePos - frameId;
    // zlib header
    readBuffer[0] = 120;
    // 0x78DA is a valid zlib header (divisible by 31, no preset dictionary). It can sit in its own
    // IDAT chunk because decoders join all IDAT data into one stream.
    readBuffer[1] = -38;
    writePngChunk(IDAT_TYPE, 2);
    int adlerA = 1;
    int adlerB = 0;
    // There is one filter byte per row, so a 16x16 image gives 17 * 16 = 272 bytes, which is a
    // single stored block.
    int remaining = (width + 1) * height;
    int written = 0;

    do {
      int blockSize = remaining;
      // Stored blocks may hold 65535 bytes, but this one also needs a 5-byte header in readBuffer:
      // 4087 + 5 = 4092, which still fits in 4096.
      if(remaining > 4087) {
        blockSize = 4087;
      }

      remaining -= blockSize;

      for(int pos = 0; pos < blockSize; ++pos) {
        int value = 0;
        // every scanline starts with a zero filter byte
        if(written % (width + 1) != 0) {
          value = codeBuffer[sourcePos];
          ++sourcePos;
        }

        ++written;
        readBuffer[pos + 5] = (byte)value;
        // Adler-32 needs the unsigned byte value.
        if(value < 0) {
          value += 256;
        }

        int sumA = adlerA + value;
        int sumB = adlerB + sumA;
        // Reducing after every byte keeps both sums far from int overflow.
        adlerA = sumA % 65521;
        adlerB = sumB % 65521;
      }

      if(remaining == 0) {
        // BFINAL is set only on the last block. The BTYPE bits stay 0, which means stored.
        readBuffer[0] = 1;
      } else {
        readBuffer[0] = 0;
      }

      // LEN is little-endian and NLEN below is its one's complement. For example, 272 gives 0x0110
      // and 0xFEEF.
      readBuffer[1] = (byte)(blockSize & 255);
      readBuffer[2] = (byte)(blockSize >>> 8 & 255);
      readBuffer[3] = (byte)((char)(-1) - blockSize & 255);
      readBuffer[4] = (byte)((char)(-1) - blockSize >>> 8 & 255);
      writePngChunk(IDAT_TYPE, blockSize + 5);
    } while(remaining > 0);

    // The Adler-32 trailer is big-endian and follows the last deflate block in one more IDAT
    // chunk.
    putScanInt(0, (adlerB << 16) + adlerA);
    writePngChunk(IDAT_TYPE, 4);
    writePngChunk(IEND_TYPE, 0);
    // bonusCount is the PNG's length from codeBuffer[0]. The return value is the position after
    // the last pixel read.
    bonusCount = bufferWidth;
    return sourcePos;
  }

  private static void loadPaletteTable() {
    // Palettes are read once. A failed read leaves the flag clear, so the next call tries again.
    if(keyHeldFlag) {
      return;
    }

    try {
      openDataStream("p", 0L);
      int paletteCount;
      // Counts are stored as unsigned bytes.
      if((paletteCount = dataIn.readByte()) < 0) {
        paletteCount += 256;
      }

      palettes = new short[paletteCount][];

      for(int palette = 0; palette < paletteCount; ++palette) {
        int colorCount;
        if((colorCount = dataIn.readByte()) < 0) {
          colorCount += 256;
        }

        palettes[palette] = new short[colorCount];

        // Colour 0 is not stored in the data and stays 0.
        for(int color = 1; color < colorCount; ++color) {
          palettes[palette][color] = dataIn.readShort();
        }
      }

      keyHeldFlag = true;
    } catch (Exception e) {
      return;
    }
  }

  private static Image createImageFromBytes(byte[] data, int offset, int length) {
    return Image.createImage(data, offset, length);
  }

  private static void copyRowFromOut(int start, int length) {
    // frameId records where the frame sits in codeBuffer; the transforms write back there.
    frameId = start;

    for(int pos = 0; pos < length; ++pos) {
      // backBuffer keeps the untransformed frame, so each variant is built from the original and
      // never from the previous variant.
      backBuffer[pos] = codeBuffer[pos + start];
    }

  }

  private static void copyRowMirror(boolean flipX, boolean flipVertical) {
    swapDims = false;
    int step = 1;
    int rowSkip = 0;
    int target = frameId + lastIndex;
    int source = lastIndex;
    if(flipX) {
      step = -1;
      // A horizontal mirror writes each row right to left. rowSkip then jumps from one before the
      // row's start to the end of the next row. For width 4 starting at 3, it writes 3..0, ends at
      // -1, and +8 gives 7.
      target += menuOffset - 1;
      if(!flipVertical) {
        rowSkip = menuOffset * 2;
      }
    }

    if(flipVertical) {
      // A vertical flip starts at the last row and moves back two row widths after each row. With
      // both flips, stepping backwards alone turns the image by 180 degrees.
      target += menuOffset * (focusIndex - 1);
      if(!flipX) {
        rowSkip = -menuOffset * 2;
      }
    }

    for(int row = 0; row < focusIndex; ++row) {
      for(int column = 0; column < menuOffset; ++column) {
        codeBuffer[target] = backBuffer[source];
        target += step;
        ++source;
      }

      target += rowSkip;
    }

  }

  private static void copyRowRotate(boolean flipX, boolean flipVertical) {
    swapDims = true;
    // swap the stored width and height
    codeBuffer[frameId] = backBuffer[2];
    codeBuffer[frameId + 1] = backBuffer[3];
    codeBuffer[frameId + 2] = backBuffer[0];
    codeBuffer[frameId + 3] = backBuffer[1];
    // The output is transposed and focusIndex wide, so stepping by focusIndex walks down a column.
    // For a 3x2 source, step is 2; a row moves target by 6, and the rowSkip of -5 lands on the
    // next column.
    int step = focusIndex;
    int rowSkip = -menuOffset * focusIndex + 1;
    int target = frameId + lastIndex;
    int source = lastIndex;
    // Each flip combination picks a starting corner and a sign for step and rowSkip.
    if(flipX && flipVertical) {
      step = -focusIndex;
      rowSkip = focusIndex * menuOffset - 1;
      target += menuOffset * focusIndex - 1;
    } else if(flipX) {
      rowSkip = -focusIndex * menuOffset - 1;
      target += focusIndex - 1;
    } else if(flipVertical) {
      rowSkip = focusIndex * menuOffset + 1;
      step = -focusIndex;
      target += focusIndex * (menuOffset - 1);
    }

    for(int row = 0; row < focusIndex; ++row) {
      for(int column = 0; column < menuOffset; ++column) {
        codeBuffer[target] = backBuffer[source];
        target += step;
        ++source;
      }

      target += rowSkip;
    }

  }

  private static void transformImage(int transform) throws Exception {
    int pos = 0;

    while(true) {
      if(pos >= lastIndex) {
        // Codes 1, 3, 6 and 7 transpose and so swap width and height, matching drawTile. Code 2
        // turns by 180 degrees, 4 mirrors horizontally and 5 vertically.
        switch(transform) {
          case 1:
            copyRowRotate(true, false);
            break;
          case 2:
            copyRowMirror(true, true);
            break;
          case 3:
            copyRowRotate(false, true);
            break;
          case 4:
            copyRowMirror(true, false);
            break;
          case 5:
            copyRowMirror(false, true);
            break;
          case 6:
            copyRowRotate(false, false);
            break;
          case 7:
            copyRowRotate(true, true);
        }

        // This needs backBuffer filled by copyRowFromOut for this frame. The PNG is rebuilt from
        // frameId with the transformed pixels.
        writePngData(frameId);
        return;
      }

      codeBuffer[pos + frameId] = backBuffer[pos];
      ++pos;
    }
  }

  private static int findTileIndex(int tile, int transform) {
    int slot = dataIndex[73 + tile];
    // A nonzero transform only works for tiles stored with variants, because only those end with a
    // 15 marker.
    if(transform != 0) {
      int flag;
      do {
        // imageFlags[k] holds the transform of icons[k+1], so the slot after the matching flag is
        // returned. If no variant matches, the end marker 15 stops the scan at the tile's last
        // variant.
        if((flag = imageFlags[slot]) == 15) {
          return slot;
        }

        ++slot;
      } while(flag != transform);

    }
    return slot;
  }

  private static int tileHeight(int tile) {
    int slot = findTileIndex(tile, 0);
    return icons[slot].getHeight();
  }

  private static int tileWidth(int tile) {
    int slot = findTileIndex(tile, 0);
    return icons[slot].getWidth();
  }

  private static void loadTileGroup(int group) {
    // Group g occupies slots dataIndex[60+g] up to, but not including, dataIndex[61+g].
    int slot = dataIndex[60 + group];
    // Palettes must exist before any PNG is built.
    loadPaletteTable();
    // A loaded first slot is taken to mean the whole group is loaded.
    if(icons[slot] != null) {
      return;
    }

    try {
      openDataStream((new StringBuffer("g")).append(group).toString(), 0L);

      for(; slot < dataIndex[60 + (group + 1)]; slot = readTileImage(slot)) {
        advanceFrame(2, slot);
      }

      closeDataStream();
    } catch (Exception e) {
      return;
    }

  }

  private static void unloadTileGroup(int group) {
    for(int slot = dataIndex[60 + group]; slot < dataIndex[60 + (group + 1)]; ++slot) {
      icons[slot] = null;
    }

  }

  private static int readTileImage(int slot) {
    try {
      menuOffset = dataIn.readUnsignedShort();
      focusIndex = dataIn.readUnsignedShort();
      bitDepth = dataIn.readUnsignedByte();
      // A depth byte of 255 means four bytes per pixel; otherwise there is one palette index per
      // pixel.
      int size = (bitDepth == 255 ? menuOffset * 4 : menuOffset) * focusIndex;
      // the raw pixels go to the end of codeBuffer, the PNG is built at its start
      int start = 3402 - size - 1;
      // For example, a 16x16 image at one byte per pixel puts 256 bytes at 3145.
      readFully(start, size, codeBuffer);
      swapDims = false;
      copyRowFromOut(start, size);
      writePngData(start);
      icons[slot] = createImageFromBytes(codeBuffer, 0, bonusCount);
      // The low four bits give the number of transformed copies, and each copy takes the next slot
      // after the base image.
      int variantCount = dataIn.readByte() & 15;
      if(variantCount > 0) {
        int[] transforms = new int[variantCount];

        for(int variant = 0; variant < variantCount; ++variant) {
          transforms[variant] = dataIn.readByte();
        }

        for(int variant = 0; variant < variantCount; ++variant) {
          transformImage(transforms[variant]);
          icons[slot + 1] = createImageFromBytes(codeBuffer, 0, bonusCount);
          imageFlags[slot] = transforms[variant];
          ++slot;
        }

        // 15 marks the tile's last slot for findTileIndex.
        imageFlags[slot] = 15;
      }
    } catch (Exception e) {
    }

    // Returns the first free slot. After a failed read it still moves on by one.
    return slot + 1;
  }

  private static void drawTile(int tile, int x, int y, int anchor, int transform) {
    int width = tileWidth(tile);
    int height = tileHeight(tile);
    // The transposing transforms swap width and height, so the anchor offset uses the drawn size.
    if(transform == 1 || transform == 3 || transform == 6 || transform == 7) {
      int swap = width;
      width = height;
      height = swap;
    }

    // Anchor bits follow Graphics: 1 HCENTER, 8 RIGHT, 2 VCENTER and 32 BOTTOM. The image is then
    // drawn with anchor 0, which is its top-left corner.
    x -= offsetXForFlags(anchor, width);
    y -= offsetYForFlags(anchor, height);
    int slot = findTileIndex(tile, transform);
    graphics.drawImage(icons[slot], x, y, 0);
  }

  private static void initSound() {
    musicPlayer = null;
    currentSoundIndex = -1;
    flagTable = new boolean[1];
    byteTable = new byte[1][];

    for(int group = 0; group < 1; ++group) {
      flagTable[group] = false;
    }

    initDone = true;
  }

  private static void loadSoundGroup(int group) {
    if(!initDone) {
      initSound();
    }

    // Each group is read once. The flag is set only after every sound in the group has been read.
    if(flagTable[group]) {
      return;
    }

    short first = dataIndex[321 + group];
    short count = dataIndex[320 + group];
    int offset = dataOffsets[15 + first];

    try {
      openDataStream("s", offset);

      for(int sound = first; sound < first + count; ++sound) {
        advanceFrame(3, sound);
        byte type = headerBytes[sound];
        int length = dataOffsets[115 + sound];
        switch(type) {
          case 1:
          case 11:
            short slot = dataIndex[322 + sound];
            byteTable[slot] = new byte[length];
            readFully(0, length, byteTable[slot]);
            break;
          default:
            // Other types are skipped so the stream stays aligned with the next sound.
            skipBytes((long)length);
        }
      }

      flagTable[group] = true;
    } catch (Exception e) {
      return;
    }

  }

  private static void playMidi(int slot, String contentType, int loopCount) {
    stopSound();

    try {
      musicPlayer = Manager.createPlayer(new ByteArrayInputStream(byteTable[slot]), contentType);
      musicPlayer.prefetch();
      musicPlayer.addPlayerListener(noopPlayerListener);
      // Playing once is the player's default, so no call is needed. A count of 0 becomes -1, which
      // loops forever.
      if(loopCount != 1) {
        if(loopCount == 0) {
          loopCount = -1;
        }

        musicPlayer.setLoopCount(loopCount);
      }

      musicPlayer.start();
    } catch (Exception e) {
      ;
    }

  }

  private static void playTone(int slot) {
    stopSound();

    try {
      musicPlayer = Manager.createPlayer("device://tone");
      // The control exists only after realize, and the sequence must be set before start
      // prefetches the player.
      musicPlayer.realize();
      ToneControl toneControl = (ToneControl)musicPlayer.getControl("ToneControl");
      toneControl.setSequence(byteTable[slot]);
      musicPlayer.start();
    } catch (Exception e) {
      ;
    }

  }

  private static void playSoundEffect(int sound, int priority, int loopCount) {
    byte type = headerBytes[sound];
    // Nothing plays while achievementFlags[0] is zero or the sound type is 0.
    if(achievementFlags[0] != 0 && type != 0) {
      // a lower-priority sound does not interrupt one that is still playing
      if(priority < frameTick && (mode <= 0 || elapsedTime < index + mode * levelIndex)) {
        return;
      }

      stopSound();
      short slot = dataIndex[322 + sound];
      switch(type) {
        case 1:
          playMidi(slot, "audio/midi", loopCount);
          break;
        case 11:
          playTone(slot);
      }

      currentSoundIndex = sound;
      index = elapsedTime;
      frameTick = priority;
      // This is the per-loop length of the sound, in the same units as elapsedTime.
      levelIndex = dataOffsets[65 + sound];
      mode = loopCount;
    }
  }

  private static void stopSound() {
    // Clearing the priority fields lets the next sound play whatever its priority.
    index = 0;
    frameTick = 0;
    levelIndex = 0;
    // musicPlayer is only touched once a sound has started; initDone covers the case before
    // initSound has run.
    if(currentSoundIndex != -1 && initDone) {
      try {
        musicPlayer.stop();
        musicPlayer.close();
      } catch (Exception e) {
        ;
      }

      musicPlayer = null;
      currentSoundIndex = -1;
    }

  }

  private static int offsetXForFlags(int anchor, int width) {
    if((anchor & 1) != 0) {
      return width >> 1;
    }

    if((anchor & 8) != 0) {
      return width;
    }

    return 0;
  }

  private static int offsetYForFlags(int anchor, int height) {
    if((anchor & 2) != 0) {
      return height >> 1;
    }

    if((anchor & 32) != 0) {
      return height;
    }

    return 0;
  }

  private static void drawText(int style, String text, int x, int y, int anchor) {
    applyFont(graphics, style & 127);
    int color = graphics.getColor();
    graphics.setColor(currentColor);
    // Style 512 adds a shadow and 1024 an outline, both in currentColor. The text then goes on top
    // in the colour that was set before the call.
    if((style & 512) != 0) {
      graphics.drawString(text, x - 1, y + 1, anchor);
    }

    if((style & 1024) != 0) {
      graphics.drawString(text, x - 1, y, anchor);
      graphics.drawString(text, x, y - 1, anchor);
      graphics.drawString(text, x + 1, y, anchor);
      graphics.drawString(text, x, y + 1, anchor);
    }

    graphics.setColor(color);
    graphics.drawString(text, x, y, anchor);
  }

  private static int textWidth(int style, String text) {
    Font font = getFontForStyle(style);
    return font.stringWidth(text);
  }

  private static Font getFontForStyle(int style) {
    // Only 0, 1, 2 and 16 name a font; flag bits above 127 are ignored.
    switch(style & 127) {
      case 0:
        return fontSmall;
      case 1:
        return fontMedium;
      case 2:
        return fontLarge;
      case 16:
        return bodyFont;
      default:
        return null;
    }
  }
}
