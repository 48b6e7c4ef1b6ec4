import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.rms.RecordStore;

/**
 * Holds all game state in static fields. Tile images are stored as raw pixels and turned into PNG
 * files in memory for Image.createImage, since PNG is the one format MIDP must decode.
 */
public final class GameScreen extends GameCanvas implements Runnable {
  public static int[] crcTable;
  public static int crc;
  public static int pngWritePos;
  public static int pngLength;
  // Image decoding constants
  public static final byte[] IHDR_TYPE = "IHDR".getBytes();
  public static final byte[] PLTE_TYPE = "PLTE".getBytes();
  /** PNG chunk type names. */
  public static final byte[] TRNS_TYPE = "tRNS".getBytes();
  public static final byte[] IEND_TYPE = "IEND".getBytes();
  public static final byte[] IDAT_TYPE = "IDAT".getBytes();
  public static short[][] palettes;
  public static boolean palettesLoaded = false;
  public static byte[] chunkBuffer = new byte[4096];
  public static byte[] imageBuffer = new byte[3402];
  public static int tilePalette;
  public static boolean swapDims;
  public static int imageWidth;
  public static int imageHeight;
  public static byte[] originalFrame = new byte[3402];
  public static int frameStart;
  public static Image[] icons = new Image[423];
  public static int[] tileTransforms = new int[423];
  public static int frameHeaderLength;
  public static int soundStartTime = 0;
  public static int soundPriority = 0;
  public static int soundLength = 0;
  public static int soundLoops = 1;
  public static boolean[] soundGroupLoaded;
  public static int currentSoundIndex;
  public static byte[][] soundData;
  public static PlayerListener noopPlayerListener = new PlayerListener() {
    // sound callback listener
    public final void playerUpdate(Player player, String event, Object data) {}
  };
  public static Player musicPlayer;
  public static boolean soundReady = false;
  /**
   * Proportional face in plain style at small, medium and large sizes; bodyFont uses the system
   * face.
   * Text fonts, selected by the low 7 bits of a font id (0, 1, 2 and 16).
   */
  public static Font fontSmall = Font.getFont(64, 0, 8);
  public static Font fontMedium = Font.getFont(64, 0, 0);
  public static Font fontLarge = Font.getFont(64, 0, 16);
  public static Font bodyFont = Font.getFont(0, 0, 8);
  public static int outlineColor;
  // Font last set on cachedGraphics, and the frame it was set in.
  public static int cachedFontIndex = -1;
  public static int cachedFontStamp = -1;
  public static Graphics cachedGraphics = null;
  // Clip : (x, y, w, h)
  public static int clipX = 0;
  public static int clipY = 0;
  public static int clipWidth = 176;
  public static int clipHeight = 219;
  public static int frameNumber;
  /** Smoothed game time in milliseconds. */
  public static int elapsedTime;
  public static int gameClock;
  /** Time step of the last frame, in milliseconds. */
  public static int deltaTime;
  /** Flag indicating whether the cursor should be visible (blinking). */
  public static boolean blinkPhase;
  public static int blinkTimer;
  public static boolean paused;
  public static int startMillis;
  /** Raw time since start, in milliseconds. */
  public static int rawTime;
  public static int prevElapsedTime;
  public static int frameTimeCount;
  public static int avgFrameTime;
  public static int[] frameTimes = new int[4];
  /** Option bytes stored in the "ropt" record (index 1 enables vibration). */
  public static byte[] optionBytes;
  public static byte[] soundTypes;
  public static short[] dataIndex;
  public static int[] dataOffsets;
  public static boolean resourcesReady;
  public static boolean stringsLoaded;
  /** Set to show the loading box on the next forced frame. */
  public static boolean showLoadingBox;
  public static int loadingDots;
  public static DataInputStream dataIn;
  public static String[] strings = new String[302];
  /** Queued key events: key code + 7, and whether it was a press. */
  public static int[] queuedKeys = new int[20];
  /** Key-down states, indexed by key code + 7. */
  public static boolean[] keysHeld = new boolean[72];
  public static boolean[] queuedPresses = new boolean[20];
  public static int queuedKeyCount = 0;
  /** Set when a key event arrives. */
  public static boolean keyArrived;
  public static Graphics graphics;
  public static boolean frameRequested = false;
  public static boolean frameDone;
  public static ByteArrayOutputStream bytesOut;
  public static DataOutputStream dataOut;
  public static ByteArrayInputStream progressBytesIn;
  public static DataInputStream progressIn;
  public static boolean gameStarted;
  public static boolean inGame;
  /** Set while a frame is forced from the loading code. */
  public static boolean loadingFrame;
  public static boolean hidden;
  /** Set when the screen needs a repaint. */
  public static boolean redrawNeeded;
  public static MainMidlet midlet;
  public static Thread gameThread;
  /** Game Canvas instance. (can be used to represent the current screen object) */
  public static GameScreen instance;
  public static int lastInputTime;
  public static Object idleLock = new Object();
  public static boolean menuDrawn;
  public static boolean inIntro;
  public static boolean progressLoaded;
  public static boolean exitRequested;
  public static boolean confirmOpen;
  public static boolean introKeySent;
  public static int pendingAction;
  public static String hintText;
  public static int[] pageStack = new int[5];
  public static int[] cursorStack = new int[5];
  public static int[] itemCounts = new int[51];
  public static int pageTop;
  public static int selectedRow;
  public static int pageMode;
  public static int mapY;
  public static int scrollRow;
  public static int pendingPage;
  public static int pendingGamePage;
  public static int visibleRows;
  public static int highlightBarY;
  public static int heroFrame;
  public static int moveStep;
  public static int stepCount;
  public static String layoutSource;
  /**
   * These are six shorts per text run (start index, length, x, y, width, height) or one negative
   * font or colour marker. The array holds at most 200 runs.
   */
  public static short[] textRuns = new short[1200];
  /**
   * This holds the y offset of each layout line, starting at 0, with at most 200 entries.
   */
  public static short[] lineOffsets = new short[200];
  /**
   * Each image takes four shorts: id, x, y and height, so at most 20 images fit.
   */
  public static short[] imageRuns = new short[80];
  /**
   * Each highlighted range takes three shorts: line index, top y, and height including a 2-pixel
   * margin.
   */
  public static short[] highlightRanges = new short[200];
  public static int menuIndex;
  public static int textRunEnd;
  public static int imageRunEnd;
  public static int scrollSteps;
  public static int highlightEnd;
  public static int lineOffsetCount;
  public static int layoutViewHeight;
  public static int dialogLineCount;
  public static int layoutHeight;
  public static int layoutStyle;
  // Text redrawn when the game is resumed.
  public static int dialogStyle;
  public static int maxScrollLine;
  public static int dialogFontId;
  public static int dialogMaxWidth;
  public static int dialogMaxHeight;
  public static String dialogText;
  public static int layoutWidth;
  public static int scrollLine;
  public static boolean layoutReady;
  public static short[][] dataBlocks;
  public static int[] shapeValues = new int[12];
  public static int indexedShape;
  public static short[] shapeCellIndex;
  public static short[] partHeap;
  public static Random random;
  public static short[] hookScripts;
  public static int actorCount;
  public static Actor[] actors;
  public static int switchCount;
  public static int[] switchData;
  public static int doorCount;
  public static int[] doorData;
  public static int regionCount;
  public static short[] regionScripts;
  public static int keyCount;
  public static int[] keyData;
  public static int itemScriptCount;
  public static int characterCount;
  public static int blockScriptCount;
  public static int platformCount;
  public static int collectibleCount;
  public static int warpCount;
  /**
   * Two ints per warp point: x, then y.
   */
  public static int[] warpPoints;
  public static int gateCount;
  public static int[] gateData;
  public static short characterTouchScript;
  public static short blockTouchScript;
  public static short characterMeetScript;
  public static short characterBlockScript;
  public static short blockMeetScript;
  public static int bulletCount;
  public static int[] bulletData;
  // Cell data
  public static int cellCols;
  public static int cellRows;
  public static byte[] cellActors;
  public static int chosenLevel;
  public static int nextStage;
  public static int currentLevel;
  public static int currentStage;
  public static byte[] levelData;
  public static boolean[] floorEdges;
  public static boolean[] blockedCells;
  public static int[] levelDefs;
  public static int[] playerTemplate;
  public static int mapCols;
  public static int mapRows;
  public static int backgroundShape;
  public static int[] depthOrder;
  public static int firstCharacter;
  public static int firstBlock;
  public static int lastBlock;
  public static int firstPlatform;
  public static int firstItem;
  public static int lastItem;
  public static int firstKey;
  public static int firstCollectible;
  public static int[] touchedUntil;
  public static int collectedMask;
  public static int hubReturnX;
  public static int hubReturnY;
  public static boolean levelLoaded;
  public static int[] stageRecordPos;
  public static int stageCount;
  public static boolean hadAllCollected;
  public static boolean timeMode;
  public static int goalSum;
  public static int prevBestTime;
  public static boolean stageTimed;
  public static int jumpBuffer;
  public static boolean actionPressed;
  public static boolean downPressed;
  public static int pendingWarp;
  public static int cameraPosX;
  public static int cameraPosY;
  public static int cameraPrevX;
  public static int cameraPrevY;
  public static int cameraStepX;
  public static int cameraStepY;
  public static int cameraGoalX;
  public static int cameraGoalY;
  // Camera state
  public static int cameraMode;
  public static int nextCameraMode;
  public static int cameraWaiters;
  public static int cameraMaxLead;
  public static int facingLead;
  public static int motionLead;
  public static int facingLeadStep;
  public static int motionLeadStep;
  public static boolean dialogShown;
  public static boolean arrowShown;
  public static int arrowX;
  public static int arrowY;
  public static int dialogScroll;
  public static int itemGlideTick;
  public static int itemGlideX;
  public static int itemGlideY;
  public static int itemGlideSlot;
  public static int companionGlideTick;
  public static int companionGlideX;
  public static int companionGlideY;
  public static int companionGlideSlot;
  public static boolean dialogHasChoices;
  public static int dialogChoice;
  public static int dialogScrollCount;
  public static int dialogPageHeight;
  public static int speakerPortrait;
  public static int dialogSpeaker;
  public static int clearBoxTime;
  /**
   * Divided into 64-int regions, one per script thread. Within a region the operand stack grows
   * up from the first slot and call frames grow down from the last, so the two share 64 slots
   * and nothing here checks that they stay apart.
   */
  public static int[] threadStacks;
  public static int[] scriptGlobals;
  /**
   * Three ints per thread. Index 0 is the saved stack pointer and is 0 once the thread has
   * finished. Index 1 is the resume time, which function 2 sets and function 44 shifts.
   */
  public static int[] threadStates;
  public static short[] scriptCode;
  public static int scriptResult;
  public static int dialogWaiters;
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
  public static boolean backToStages;
  public static boolean backToLevels;
  public static boolean backToBonus;
  public static int queuedBonusStage;
  public static boolean leavingStage;
  public static int loadingState;
  public static int stepAccum;
  public static int stepClock;
  public static int stageTime;
  public static byte[] levelSlots;
  public static boolean restartPending;
  public static boolean stageSwitchPending;
  public static boolean cutsceneOn;
  public static int cutsceneThread;
  public static int cutsceneSkip;
  public static int cutsceneStartTime;
  public static int letterboxTime;
  public static int dialogRepeatTime;
  public static boolean endedByCollecting;
  public static int[] stageResults;
  public static byte[] collectedCounts;
  public static byte[] introSeen;
  public static int queuedSound;
  public static int contextAction;
  public static int contextTarget;
  public static int contextTick;
  public static int[] companionSlots;
  public static boolean stageFailed;
  public static boolean clearBoxShown;
  public static int unlockLevel;
  public static int lastHitTick;
  public static int hitFxX;
  public static int hitFxY;
  public static int hitFxTick;
  public static int livesLeft;

  private static void buildCrcTable() {
    crcTable = new int[256];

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

      crcTable[entry] = value;
    }

  }

  private static void updateCrc(byte[] data, int length) {
    if(crcTable == null) {
      buildCrcTable();
    }

    for(int pos = 0; pos < length; ++pos) {
      // The caller must preset crc to -1 and invert it afterwards; writePngChunk does both.
      crc = crcTable[(crc ^ data[pos]) & 255] ^ crc >>> 8;
    }

  }

  private static void putChunkInt(int offset, int value) {
    chunkBuffer[offset] = (byte)(value >>> 24);
    chunkBuffer[offset + 1] = (byte)(value >>> 16 & 255);
    chunkBuffer[offset + 2] = (byte)(value >>> 8 & 255);
    chunkBuffer[offset + 3] = (byte)(value & 255);
  }

  private static void appendOutBytes(byte[] data, int length) {
    for(int pos = 0; pos < length; ++pos) {
      // pngWritePos is the write position in imageBuffer while a PNG is built.
      imageBuffer[pngWritePos++] = data[pos];
    }

  }

  private static void appendOutInt(int value) {
    imageBuffer[pngWritePos++] = (byte)(value >>> 24);
    imageBuffer[pngWritePos++] = (byte)(value >>> 16);
    imageBuffer[pngWritePos++] = (byte)(value >>> 8);
    imageBuffer[pngWritePos++] = (byte)value;
  }

  // Writes one PNG chunk (length, type, chunkBuffer data, CRC) into imageBuffer.
  private static void writePngChunk(byte[] type, int length) {
    // The chunk CRC covers the type and data but not the length field.
    crc = -1;
    appendOutInt(length);
    appendOutBytes(type, 4);
    // The chunk data must already be in chunkBuffer, so length can be at most 4096.
    appendOutBytes(chunkBuffer, length);
    updateCrc(type, 4);
    updateCrc(chunkBuffer, length);
    appendOutInt(~crc);
  }

  // Builds an indexed PNG from the pixels at imageBuffer[sourcePos..], using stored (uncompressed) deflate blocks.
  private static int writePngData(int sourcePos) throws Exception {
    // The PNG is written from imageBuffer[0] while pixels are read further on in the same array.
    // The output must never overtake the read position.
    pngWritePos = 0;
    appendOutBytes(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
    // With swapDims the stored dimensions are exchanged, as after a transposing transform.
    int width = swapDims ? imageHeight : imageWidth;
    int height = swapDims ? imageWidth : imageHeight;
    int paletteIndex = tilePalette;
    putChunkInt(0, width);
    putChunkInt(4, height);
    // Bit depth 8 and colour type 3 (indexed), followed by default compression, default filtering
    // and no interlace.
    chunkBuffer[8] = 8;
    chunkBuffer[9] = 3;
    chunkBuffer[10] = 0;
    chunkBuffer[11] = 0;
    chunkBuffer[12] = 0;
    writePngChunk(IHDR_TYPE, 13);

    for(int entry = 1; entry < palettes[paletteIndex].length; ++entry) {
      short color = palettes[paletteIndex][entry];
      // RGB565 is widened to 8 bits per channel by repeating the top bits, so 31 becomes 255 and 0
      // stays 0.
      int component = color >> 11 & 31;
      chunkBuffer[entry * 3] = (byte)((component << 3) + (component >> 2));
      component = color >> 5 & 63;
      chunkBuffer[entry * 3 + 1] = (byte)((component << 2) + (component >> 4));
      component = color & 31;
      chunkBuffer[entry * 3 + 2] = (byte)((component << 3) + (component >> 2));
    }

    writePngChunk(PLTE_TYPE, palettes[paletteIndex].length * 3 + 3);
    // A single tRNS byte sets the alpha of palette index 0 only; every other index stays opaque.
    writePngChunk(TRNS_TYPE, 1);
    // frameHeaderLength counts the bytes at frameStart that come before the pixels; transformImage copies
    // them unchanged.
    frameHeaderLength = sourcePos - frameStart;
    // zlib header
    chunkBuffer[0] = 120;
    // 0x78DA is a valid zlib header (divisible by 31, no preset dictionary). It can sit in its own
    // IDAT chunk because decoders join all IDAT data into one stream.
    chunkBuffer[1] = -38;
    writePngChunk(IDAT_TYPE, 2);
    int adlerA = 1;
    int adlerB = 0;
    // There is one filter byte per row, so a 16x16 image gives 17 * 16 = 272 bytes, which is a
    // single stored block.
    int remaining = (width + 1) * height;
    int written = 0;

    do {
      int blockSize = remaining;
      // Stored blocks may hold 65535 bytes, but this one also needs a 5-byte header in chunkBuffer:
      // 4087 + 5 = 4092, which still fits in 4096.
      if(remaining > 4087) {
        blockSize = 4087;
      }

      remaining -= blockSize;

      for(int pos = 0; pos < blockSize; ++pos) {
        int value = 0;
        // every scanline starts with a zero filter byte
        if(written % (width + 1) != 0) {
          value = imageBuffer[sourcePos];
          ++sourcePos;
        }

        ++written;
        chunkBuffer[pos + 5] = (byte)value;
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
        chunkBuffer[0] = 1;
      } else {
        chunkBuffer[0] = 0;
      }

      // LEN is little-endian and NLEN below is its one's complement. For example, 272 gives 0x0110
      // and 0xFEEF.
      chunkBuffer[1] = (byte)(blockSize & 255);
      chunkBuffer[2] = (byte)(blockSize >>> 8 & 255);
      chunkBuffer[3] = (byte)((char)(-1) - blockSize & 255);
      chunkBuffer[4] = (byte)((char)(-1) - blockSize >>> 8 & 255);
      writePngChunk(IDAT_TYPE, blockSize + 5);
    } while(remaining > 0);

    // The Adler-32 trailer is big-endian and follows the last deflate block in one more IDAT
    // chunk.
    putChunkInt(0, (adlerB << 16) + adlerA);
    writePngChunk(IDAT_TYPE, 4);
    writePngChunk(IEND_TYPE, 0);
    // pngLength is the PNG's length from imageBuffer[0]. The return value is the position after
    // the last pixel read.
    pngLength = pngWritePos;
    return sourcePos;
  }

  private static void loadPaletteTable() {
    // Palettes are read once. A failed read leaves the flag clear, so the next call tries again.
    if(palettesLoaded) {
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

      palettesLoaded = true;
    } catch (Exception e) {
      return;
    }
  }

  private static Image createImageFromBytes(byte[] data, int offset, int length) {
    return Image.createImage(data, offset, length);
  }

  private static void saveSourceFrame(int start, int length) {
    // frameStart records where the frame sits in imageBuffer; the transforms write back there.
    frameStart = start;

    for(int pos = 0; pos < length; ++pos) {
      // originalFrame keeps the untransformed frame, so each variant is built from the original and
      // never from the previous variant.
      originalFrame[pos] = imageBuffer[pos + start];
    }

  }

  private static void mirrorFrame(boolean flipX, boolean flipVertical) {
    swapDims = false;
    int step = 1;
    int rowSkip = 0;
    int target = frameStart + frameHeaderLength;
    int source = frameHeaderLength;
    if(flipX) {
      step = -1;
      // A horizontal mirror writes each row right to left. rowSkip then jumps from one before the
      // row's start to the end of the next row. For width 4 starting at 3, it writes 3..0, ends at
      // -1, and +8 gives 7.
      target += imageWidth - 1;
      if(!flipVertical) {
        rowSkip = imageWidth * 2;
      }
    }

    if(flipVertical) {
      // A vertical flip starts at the last row and moves back two row widths after each row. With
      // both flips, stepping backwards alone turns the image by 180 degrees.
      target += imageWidth * (imageHeight - 1);
      if(!flipX) {
        rowSkip = -imageWidth * 2;
      }
    }

    for(int row = 0; row < imageHeight; ++row) {
      for(int column = 0; column < imageWidth; ++column) {
        imageBuffer[target] = originalFrame[source];
        target += step;
        ++source;
      }

      target += rowSkip;
    }

  }

  private static void transposeFrame(boolean flipX, boolean flipVertical) {
    swapDims = true;
    // swap the stored width and height
    imageBuffer[frameStart] = originalFrame[2];
    imageBuffer[frameStart + 1] = originalFrame[3];
    imageBuffer[frameStart + 2] = originalFrame[0];
    imageBuffer[frameStart + 3] = originalFrame[1];
    // The output is transposed and imageHeight wide, so stepping by imageHeight walks down a column.
    // For a 3x2 source, step is 2; a row moves target by 6, and the rowSkip of -5 lands on the
    // next column.
    int step = imageHeight;
    int rowSkip = -imageWidth * imageHeight + 1;
    int target = frameStart + frameHeaderLength;
    int source = frameHeaderLength;
    // Each flip combination picks a starting corner and a sign for step and rowSkip.
    if(flipX && flipVertical) {
      step = -imageHeight;
      rowSkip = imageHeight * imageWidth - 1;
      target += imageWidth * imageHeight - 1;
    } else if(flipX) {
      rowSkip = -imageHeight * imageWidth - 1;
      target += imageHeight - 1;
    } else if(flipVertical) {
      rowSkip = imageHeight * imageWidth + 1;
      step = -imageHeight;
      target += imageHeight * (imageWidth - 1);
    }

    for(int row = 0; row < imageHeight; ++row) {
      for(int column = 0; column < imageWidth; ++column) {
        imageBuffer[target] = originalFrame[source];
        target += step;
        ++source;
      }

      target += rowSkip;
    }

  }

  private static void transformImage(int transform) throws Exception {
    int pos = 0;

    while(true) {
      if(pos >= frameHeaderLength) {
        // Codes 1, 3, 6 and 7 transpose and so swap width and height, matching drawTile. Code 2
        // turns by 180 degrees, 4 mirrors horizontally and 5 vertically.
        switch(transform) {
          case 1:
            transposeFrame(true, false);
            break;
          case 2:
            mirrorFrame(true, true);
            break;
          case 3:
            transposeFrame(false, true);
            break;
          case 4:
            mirrorFrame(true, false);
            break;
          case 5:
            mirrorFrame(false, true);
            break;
          case 6:
            transposeFrame(false, false);
            break;
          case 7:
            transposeFrame(true, true);
        }

        // This needs originalFrame filled by saveSourceFrame for this frame. The PNG is rebuilt from
        // frameStart with the transformed pixels.
        writePngData(frameStart);
        return;
      }

      imageBuffer[pos + frameStart] = originalFrame[pos];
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
        // tileTransforms[k] holds the transform of icons[k+1], so the slot after the matching flag is
        // returned. If no variant matches, the end marker 15 stops the scan at the tile's last
        // variant.
        if((flag = tileTransforms[slot]) == 15) {
          return slot;
        }

        ++slot;
      } while(flag != transform);

    }
    return slot;
  }

  private static int tileHeight(int tile) {
    return icons[findTileIndex(tile, 0)].getHeight();
  }

  private static int tileWidth(int tile) {
    return icons[findTileIndex(tile, 0)].getWidth();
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
        loadingTick(2, slot);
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
      imageWidth = dataIn.readUnsignedShort();
      imageHeight = dataIn.readUnsignedShort();
      tilePalette = dataIn.readUnsignedByte();
      // A depth byte of 255 means four bytes per pixel; otherwise there is one palette index per
      // pixel.
      int size = (tilePalette == 255 ? imageWidth * 4 : imageWidth) * imageHeight;
      // the raw pixels go to the end of imageBuffer, the PNG is built at its start
      int start = 3402 - size - 1;
      // For example, a 16x16 image at one byte per pixel puts 256 bytes at 3145.
      readFully(start, size, imageBuffer);
      swapDims = false;
      saveSourceFrame(start, size);
      writePngData(start);
      icons[slot] = createImageFromBytes(imageBuffer, 0, pngLength);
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
          icons[slot + 1] = createImageFromBytes(imageBuffer, 0, pngLength);
          tileTransforms[slot] = transforms[variant];
          ++slot;
        }

        // 15 marks the tile's last slot for findTileIndex.
        tileTransforms[slot] = 15;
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
    graphics.drawImage(icons[findTileIndex(tile, transform)], x, y, 0);
  }

  private static void initSound() {
    musicPlayer = null;
    currentSoundIndex = -1;
    soundGroupLoaded = new boolean[1];
    soundData = new byte[1][];

    for(int group = 0; group < 1; ++group) {
      soundGroupLoaded[group] = false;
    }

    soundReady = true;
  }

  private static void loadSoundGroup(int group) {
    if(!soundReady) {
      initSound();
    }

    // Each group is read once. The flag is set only after every sound in the group has been read.
    if(soundGroupLoaded[group]) {
      return;
    }

    short first = dataIndex[321 + group];
    short count = dataIndex[320 + group];
    int offset = dataOffsets[15 + first];

    try {
      openDataStream("s", offset);

      for(int sound = first; sound < first + count; ++sound) {
        loadingTick(3, sound);
        byte type = soundTypes[sound];
        int length = dataOffsets[115 + sound];
        switch(type) {
          case 1:
          case 11:
            short slot = dataIndex[322 + sound];
            soundData[slot] = new byte[length];
            readFully(0, length, soundData[slot]);
            break;
          default:
            // Other types are skipped so the stream stays aligned with the next sound.
            skipBytes(length);
        }
      }

      soundGroupLoaded[group] = true;
    } catch (Exception e) {
      return;
    }

  }

  private static void playMidi(int slot, String contentType, int loopCount) {
    stopSound();

    try {
      musicPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[slot]), contentType);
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
      toneControl.setSequence(soundData[slot]);
      musicPlayer.start();
    } catch (Exception e) {
      ;
    }

  }

  private static void playSoundEffect(int sound, int priority, int loopCount) {
    byte type = soundTypes[sound];
    // Nothing plays while optionBytes[0] is zero or the sound type is 0.
    if(optionBytes[0] != 0 && type != 0) {
      // a lower-priority sound does not interrupt one that is still playing
      if(priority < soundPriority && (soundLoops <= 0 || elapsedTime < soundStartTime + soundLoops * soundLength)) {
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
      soundStartTime = elapsedTime;
      soundPriority = priority;
      // This is the per-loop length of the sound, in the same units as elapsedTime.
      soundLength = dataOffsets[65 + sound];
      soundLoops = loopCount;
    }
  }

  private static void stopSound() {
    // Clearing the priority fields lets the next sound play whatever its priority.
    soundStartTime = 0;
    soundPriority = 0;
    soundLength = 0;
    // musicPlayer is only touched once a sound has started; soundReady covers the case before
    // initSound has run.
    if(currentSoundIndex != -1 && soundReady) {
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
    graphics.setColor(outlineColor);
    // Style 512 adds a shadow and 1024 an outline, both in outlineColor. The text then goes on top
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
    return getFontForStyle(style).stringWidth(text);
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

	private static void applyFont(Graphics graphics, int font) {
		int fontIndex = font & 0x7F;

		if (cachedGraphics == graphics && cachedFontStamp == frameNumber && cachedFontIndex == fontIndex) {
			return;
		}
		cachedGraphics = graphics;
		cachedFontStamp = frameNumber;
		cachedFontIndex = fontIndex;

		graphics.setFont(getFontForStyle(fontIndex));
	}

	private static int getFontHeight(int font) {
		switch (font & 0x7F) {
			case 0x00: return fontSmall.getHeight();
			case 0x01: return fontMedium.getHeight();
			case 0x02: return fontLarge.getHeight();
			case 0x10: return bodyFont.getHeight();
		}
		// Unknown font ids give -1, which callers using it in layout arithmetic must allow for.
		return -1;
	}

	// Set clip rect.
	private static void setClipRect(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipWidth = w;
		clipHeight = h;

		applyClip();
	}

	private static void applyClip() {
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Width is endX - startX, so the end pixel is not filled and equal ends fill nothing.
	 */
	private static void drawHLine(int startX, int y, int endX) {
		int tmp;

		if (endX < startX) {
			tmp = startX;
			startX = endX;
			endX = tmp;
		}
		graphics.fillRect(startX, y, endX - startX, 1);
	}

	/**
	 * Fills the triangle row by row using edge slopes in 8.8 fixed point. Rows y0 up to but not
	 * including y2 are drawn.
	 */
	private static void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2) {
		// Sort vertices by y
		int tmp;
		if (y1 < y0) {
			tmp = y0; y0 = y1; y1 = tmp;
			tmp = x0; x0 = x1; x1 = tmp;
		}
		if (y2 < y1) {
			tmp = y1; y1 = y2; y2 = tmp;
			tmp = x1; x1 = x2; x2 = tmp;
		}
		if (y1 < y0) {
			tmp = y0; y0 = y1; y1 = tmp;
			tmp = x0; x0 = x1; x1 = tmp;
		}

		// Skips triangles lying wholly above row 0 or below row 219.
		if (y2 < 0 || y0 > 219) {
			return;
		}

		// Scanline fill using 8-bit fixed-point slopes.
		int dy01 = y1 - y0;
		int dy02 = y2 - y0;
		int dy12 = y2 - y1;

		int slope01 = 0, slope02 = 0, slope12 = 0;
		// A 10 px run over 4 rows gives 640, which is 2.5 px per row. Flat edges keep slope 0,
		// which avoids division by zero.
		if (dy01 != 0) slope01 = ((x1 - x0) << 8) / dy01;
		if (dy02 != 0) slope02 = ((x2 - x0) << 8) / dy02;
		if (dy12 != 0) slope12 = ((x2 - x1) << 8) / dy12;

		// First half (y0 to y1)
		int xa = 0, xb = 0;
		for (int y = y0; y < y1; y++) {
			drawHLine(x0 + (xa >> 8), y, x0 + (xb >> 8));
			xa += slope01;
			xb += slope02;
		}

		// Second half (y1 to y2)
		int xc = 0;
		for (int y = y1; y < y2; y++) {
			// The long edge y0..y2 keeps advancing through xb, and the short edge restarts from
			// x1.
			drawHLine(x1 + (xc >> 8), y, x0 + (xb >> 8));
			xc += slope12;
			xb += slope02;
		}
	}

	private static final int FPS_BUFFER = 4;

	// Initialize start time.
	private static void startTiming() {
		startMillis = (int) System.currentTimeMillis();

		elapsedTime = 0;
		rawTime = 0;
		prevElapsedTime = 0;

		resetTiming();
	}

	private static void resetTiming() {
		frameNumber = 0;
		frameTimeCount = 0;
		deltaTime = 0;
		gameClock = 0;

		paused = false;

		elapsedTime = (int) System.currentTimeMillis() - startMillis;

		for (int i = 0; i < FPS_BUFFER; i++) {
			frameTimes[i] = 0;
		}

		blinkPhase = true;
		blinkTimer = 0;
	}

	/**
	 * Advances the smoothed clock elapsedTime and sets deltaTime to this frame's step. The step is
	 * clamped to 10 ms when the raw clock jumped over a second, and to 0 when it would go
	 * backwards.
	 */
	private static void updateTiming() {
		frameNumber++;

		prevElapsedTime = elapsedTime;
		rawTime = (int) System.currentTimeMillis() - startMillis;

		// Raw time minus the previous smoothed time, used only to detect a jump of more than a
		// second.
		int dt = rawTime - prevElapsedTime;

		for (int i = 0; i < FPS_BUFFER - 1; i++) {
			frameTimes[i] = frameTimes[i + 1];
		}
		frameTimes[FPS_BUFFER - 1] = rawTime;

		if (frameTimeCount < FPS_BUFFER) frameTimeCount++;
		if (frameTimeCount > 1) {
			// Averages over the last frameTimeCount timestamps, up to 4. With stamps 0, 33, 66, 99
			// this is (99 - 0) / 3 = 33 ms.
			avgFrameTime = (rawTime - frameTimes[FPS_BUFFER - frameTimeCount]) / (frameTimeCount - 1);
		} else {
			avgFrameTime = 0;
		}

		deltaTime = elapsedTime;
		elapsedTime += avgFrameTime;

		int diff = rawTime - elapsedTime;

		// Pulls the smoothed clock a quarter of the way toward the raw clock. At 93 smoothed and
		// 99 raw it moves to 94.
		elapsedTime += diff >> 2;

		deltaTime = elapsedTime - deltaTime;

		if (dt < -1000 || dt > 1000) {
			deltaTime = 10;
		}
		if (deltaTime < 0) {
			deltaTime = 0;
		}

		if (inGame && !paused) {
			// Game time only advances while playing and not frozen.
			gameClock += deltaTime;
		}

		// The cursor blink toggles every 300 ms of smoothed time.
		if (elapsedTime - blinkTimer > 300) {
			blinkPhase = !blinkPhase;
			blinkTimer = elapsedTime;
		}
	}

	private static void loadOptions() {
		optionBytes = readRecord("ropt");
		// A missing or wrongly sized record falls back to defaults with bytes 0 and 1 on. Byte 0
		// is always cleared after loading.
		if (optionBytes == null || optionBytes.length != 7) {
			optionBytes = new byte[7];
			for (int i = 0; i < 7; i++) {
				optionBytes[i] = 0;
			}
			optionBytes[0] = 1;
			optionBytes[1] = 1;
		}
		optionBytes[0] = 0;
	}

	private static void saveOptions() {
		writeRecord("ropt", optionBytes);
	}

	/**
	 * Resource "i" holds 50 header bytes, then 619 big-endian shorts, then 534 ints. A read error
	 * leaves the arrays partly filled.
	 */
	private static void loadData() {
		try {
			openDataStream("i", 0L);
			soundTypes = new byte[50];
			readFully(0, 50, soundTypes);

			dataIndex = new short[619];
			for (int i = 0; i < dataIndex.length; i++) dataIndex[i] = dataIn.readShort();

			dataOffsets = new int[534];
			for (int i = 0; i < dataOffsets.length; i++) dataOffsets[i] = dataIn.readInt();

			closeDataStream();
		} catch (IOException e) {}
	}

// Start to render screen.
	private static void drawFrame() {
		if (loadingFrame) {
			if (showLoadingBox) {
				String text = strings[19];

				// Cycles 1 to 3 trailing dots on each forced frame.
				for (int i = 0; i < 1 + loadingDots % 3; i++) {
					text = new StringBuffer().append(text).append('.').toString();
				}
				loadingDots++;

				// The box is sized for the full "..." text plus a quarter. A width of 80 gives
				// 100, placed at x = 88 - 50 = 38.
				int textWidth = textWidth(0, new StringBuffer().append(strings[19]).append("...").toString());
				textWidth += textWidth >> 2;

				int textHeight = fontSmall.getHeight();
				int textX = 88 - (textWidth >> 1);
				int textY = 109 - (textHeight >> 1) - textHeight;

				// shadow rect.
				graphics.setColor(0);
				graphics.fillRect(textX - 1, textY + 2, textWidth, textHeight << 1);

				graphics.setColor(2117672);
				graphics.fillRect(textX, textY, textWidth, textHeight << 1);

				graphics.setColor(0xFFFFFF);
				graphics.drawRect(textX, textY, textWidth, textHeight << 1);

				// text.
				drawText(0, text, 88 - (textWidth(0, new StringBuffer().append(strings[19]).append("...").toString()) >> 1), 109, 36);
				// The loading box is drawn once per showLoadingNow.
				showLoadingBox = false;
				return;
			}
			clearScreen();
			return;
		}

		if (!inGame) {
			drawMenuScreen();
			return;
		}
		drawStage();
	}

	private static void loadingTick(int unused1, int unused2) {
		updateTiming();

		loadingTickHook();
	}

/*****************************************************************************
 *
 *                   ================================
 *                   < Basic Functions >
 *                   ================================
 *
*****************************************************************************/

	private static void showLoadingNow() {
		showLoadingBox = true;
		waitForFrame();
	}

	public final void hideNotify() {
		if (inIntro && !confirmOpen) {
			// keyPressed adds 7 back, so the queued slot is dataIndex[31].
			instance.keyPressed(dataIndex[31] - 7);
		}
		stopSound();
		if (inGame) {
			pauseToMenu();
		}
		hidden = true;
	}

	public final void showNotify() {
		resetKeys();
		redrawNeeded = true;
		if (inIntro && !confirmOpen) {
			instance.keyPressed(dataIndex[31] - 7);
		}
		hidden = false;
	}

/******************************************************************************
 *
 *                   ================================
 *                   < Record Store Functions >
 *                   ================================
 *
******************************************************************************/

	static private byte[] readRecord(String recordName) {
		RecordStore rs = null;
		byte[] data = null;
		try {
			rs = RecordStore.openRecordStore(recordName, false);
			// Each store keeps its data in record id 1. Any failure returns null.
			data = rs.getRecord(1);
		}
		catch (Exception ex) {}
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		}
		catch (Exception ex2) {}

		return data;
	}

	static private boolean writeRecord(String recordName, byte[] data) {
		RecordStore rs = null;
		boolean ret = true;
		try {
			rs = RecordStore.openRecordStore(recordName, true);
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			buf.write(data, 0, data.length);
			byte[] buffer = buf.toByteArray();
			// The first record added to an empty store gets id 1, which readRecord relies on.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(buffer, 0, buffer.length);
			} else {
				rs.setRecord(1, buffer, 0, buffer.length);
			}
		}
		catch (Exception ex) {
			ret = false;
		}

		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		}
		catch (Exception ex2) {}
		return ret;
	}

	private static void deleteAllRecords() {
		String[] stores = RecordStore.listRecordStores();

		for (int i = 0; i < stores.length; i++) {
			try {
				RecordStore.deleteRecordStore(stores[i]);
			}
			catch (Exception ex) {
			}
		}
		// The application exits after all stores are deleted.
		exitMidlet();
	}

/******************************************************************************
 *
 *                   ================================
 *                   < Data File & Stream Functions >
 *                   ================================
 *
******************************************************************************/

	private static void closeDataStream() {
		if (dataIn != null) {
			try {
				dataIn.close();
			}
			catch (Exception ex) {
			}
			dataIn = null;
		}
	}

	private static void openDataStream(String filename, long offset) {
		try {
			// Every stream open also advances the clock and timer, so long loads keep time moving.
			loadingTick(4, (int) offset);

			closeDataStream();

			DataInputStream tmpDataIn = new DataInputStream(instance.getClass().getResourceAsStream("/" + filename));

			while (offset > 0) {
				offset -= tmpDataIn.skip(offset);
			}
			dataIn = tmpDataIn;
		}
		catch (Exception ex) {
		}
	}

	private static void readFully(int dstOffset, int length, byte[] dstData) throws IOException {
		while (length > 0) {
			int readLen = dataIn.read(dstData, dstOffset, length);
			dstOffset += readLen;
			length -= readLen;
		}
	}

	private static void skipBytes(long length) throws IOException {
		while (length > 0) {
			length -= dataIn.skip(length);
		}
	}

	/** Reads dataSize bytes at offset from resource "b" + resId. */
	static private byte[] readByteResource(int resId, int offset, int dataSize, byte[] dstData) {
		if (dstData == null || dstData.length < dataSize) {
			dstData = new byte[dataSize];
		}
		try {
			openDataStream("b" + String.valueOf(resId), offset);
			readFully(0, dataSize, dstData);
			closeDataStream();
		}
		catch (IOException ex) {
		}
		return dstData;
	}

	/** Reads big-endian ints from a byte resource. */
	static private int[] readIntResource(int resId, int offset, int dataSize, int[] dstData) {
		if (dstData == null || dstData.length < dataSize >> 2) {
			dstData = new int[dataSize >> 2];
		}
		byte[] readBuffer = readByteResource(resId, offset, dataSize, null);
		for (int i = 0; i < dataSize; i += 4) {
			dstData[i >> 2] = ((readBuffer[i] & 0xFF) << 24) + ((readBuffer[i + 1] & 0xFF) << 16) + ((readBuffer[i + 2] & 0xFF) << 8) + (readBuffer[i + 3] & 0xFF);
		}
		return dstData;
	}

	/** Reads big-endian shorts from a byte resource. */
	static private short[] readShortResource(int resId, int offset, int dataSize, short[] dstData) {
		if (dstData == null || dstData.length < dataSize >> 1) {
			dstData = new short[dataSize >> 1];
		}
		byte[] readBuffer = readByteResource(resId, offset, dataSize, null);
		for (int i = 0; i < dataSize; i += 2) {
			// The value is signed, so FF FE gives -2.
			dstData[i >> 1] = (short) (((readBuffer[i] & 0xFF) << 8) + (readBuffer[i + 1] & 0xFF));
		}
		return dstData;
	}

	private static void vibrate(int arg) {
		if (optionBytes[1] != 0) {
			MainMidlet.display.vibrate(arg);
		}
	}

	private static void clearStrings(int offset) {
		// dataIndex[44 + n] and dataIndex[44 + n + 1] bound the string ids of group n.
		for (int i = dataIndex[44 + offset]; i < dataIndex[44 + (offset + 1)]; i++) {
			strings[i] = null;
		}
	}

	private static void loadStrings(int offset) {
		// A group counts as loaded when its first string is non-null. dataOffsets[n] is that
		// group's byte offset in "l".
		if (strings[dataIndex[44 + offset]] != null) {
			return;
		}
		try {
			openDataStream("l", dataOffsets[offset]);

			for (int i = dataIndex[44 + offset]; i < dataIndex[44 + (offset + 1)]; i++) {
				strings[i] = dataIn.readUTF();
			}
			closeDataStream();
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Replaces only the first "%n" and assumes n is one digit, because two characters are dropped.
	 * ("Buy %1?", "sword", 1) gives "Buy sword?".
	 */
	private static String replacePlaceholder(String template, String replacement, int offset) {
		int pos = template.indexOf(new StringBuffer("%").append(offset).toString());
		if (pos == -1) {
			return template;
		}
		return new StringBuffer().append(template.substring(0, pos)).append(replacement).append(template.substring(pos + 2, template.length())).toString();
	}

/*****************************************************************************
 *
 *                   ================================
 *                   < Input Functions >
 *                   ================================
 *
*****************************************************************************/

	private static void resetKeys() {
		// The queue is shared with the event thread, so it changes only under its lock.
		synchronized (queuedKeys) {
			queuedKeyCount = 0;
			for (int i = 0; i < 72; i++) {
				keysHeld[i] = false;
			}
		}
	}

	public final void keyPressed(int key) {
		lastInputTime = (int) System.currentTimeMillis();
		// Wakes the run loop if it is waiting on idleLock while idle in the menu.
		synchronized (idleLock) {
			idleLock.notifyAll();
		}
		boolean skip = false;
		// Key codes -7..64 are stored as 0..71. Anything outside that range is ignored, though it
		// still counts as input for the idle timer.
		if (key + 7 >= 72) {
			skip = true;
		}
		if (key < -7) {
			skip = true;
		}
		if (skip) {
			return;
		}

		keyArrived = true;

		key += 7;

		// When the 20-slot queue is nearly full it is dropped, along with all held-key states.
		synchronized (queuedKeys) {
			if (queuedKeyCount >= 19) {
				resetKeys();
			}
			queuedKeys[queuedKeyCount] = key;
			queuedPresses[queuedKeyCount] = true;
			queuedKeyCount++;
		}
	}

	public final void keyReleased(int key) {
		boolean skip = false;
		if (key + 7 >= 72) {
			skip = true;
		}
		if (key < -7) {
			skip = true;
		}
		if (skip) {
			return;
		}
		keyArrived = true;

		key += 7;

		synchronized (queuedKeys) {
			if (queuedKeyCount >= 19) {
				resetKeys();
			}
			queuedKeys[queuedKeyCount] = key;
			queuedPresses[queuedKeyCount] = false;
			queuedKeyCount++;
		}
	}

	private static void processKeys() {
		// A press marks the key held and dispatches it to the menu or the game. A release only
		// clears the held flag.
		// The queue is emptied under its lock only once no event is left, so a key that arrives
		// meanwhile is taken in this pass.
		for (int i = 0; ; i++) {
			synchronized (queuedKeys) {
				if (i >= queuedKeyCount) {
					queuedKeyCount = 0;
					return;
				}
			}
			int slot = queuedKeys[i];

			if (queuedPresses[i]) {
				keysHeld[slot] = true;
				if (!inGame) {
					handleKey(slot);
				} else {
					handleInput(slot);
				}
				continue;
			}
			if (keysHeld[slot]) {
				keysHeld[slot] = false;
			}
		}
	}

	// Values of 65536 and above pack a count (high bits) and an offset into dataIndex.
	private static boolean isKeyHeld(int key) {
		// Packed form: 0x00030010 checks dataIndex[16..18]. Entries of 72 or above are skipped.
		if (key >= 65536) {
			int len = key >> 16;
			int off = key & (char) -1;

			for (int i = 0; i < len; i++) {
				short slot = dataIndex[off + i];

				if (slot >= 72) {
					continue;
				}
				if (keysHeld[slot]) {
					return true;
				}
			}
			return false;
		}

		if (key >= 72) {
			return false;
		}
		return keysHeld[key];
	}

	private static boolean isKeyPressed(int key, int pressedKey) {
		if (pressedKey < 65536) {
			return key == pressedKey;
		}
		int len = pressedKey >> 16;
		int off = pressedKey & (char) -1;

		for (int i = 0; i < len; i++) {
			if (dataIndex[off + i] == key) {
				return true;
			}
		}
		return false;
	}

	private void requestFrame() {
		frameDone = false;
		frameRequested = true;

		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics g) {
		cachedFontIndex = -1;

		// Only frames requested through requestFrame draw. Other repaints return without touching
		// state.
		if (!frameRequested) {
			return;
		}
		frameRequested = false;

		graphics = g;

		drawFrame();

		frameDone = true;
	}

	private static void waitForFrame() {
		// Returns without drawing when a frame is already in progress, so loading code reached
		// from inside paint does not wait on itself.
		if (!frameDone) {
			return;
		}

		redrawNeeded = false;
		loadingFrame = true;

		instance.requestFrame();

		// Busy-yields until paint() sets frameDone.
		do {
			try {
				Thread.yield();
			}
			catch (Exception ex) {}
		} while (!frameDone);

		loadingFrame = false;
	}

	private static boolean openUrl(String url) {
		try {
			// A true result from platformRequest means the MIDlet must exit before the request is
			// handled. Any call without an exception returns true.
			if (midlet.platformRequest(url)) {
				exitMidlet();
			}
			return true;
		}
		catch (Exception ex) {
			return false;
		}
	}

	private static void initGame() {
		if (resourcesReady) {
			return;
		}
		startTiming();
		loadOptions();
		loadSoundGroup(0);
		resetMenuState();
		initInputState();
		loadStrings(0);
		resourcesReady = true;
		loadTileGroup(0);
		stringsLoaded = true;
	}

	public final void run() {
		resourcesReady = false;
		frameDone = true;

		loadData();
		initGame();

		gameStarted = false;
		inGame = false;
		loadingFrame = false;
		redrawNeeded = false;
		showLoadingBox = false;
		hidden = false;

		refreshMenu();

		resetKeys();

		// shutdown() clears gameThread, and the loop returns at the next check.
		while (true) {
			if (gameThread == null) {
				return;
			}

			menuDrawn = false;

			while (hidden) {
				try {
					Thread.sleep(100L);
				}
				catch (Exception ex) {
				}

				if (gameThread == null) {
					return;
				}
			}

			updateTiming();

			processKeys();
			if (gameThread == null) {
				return;
			}

			if (inGame) {
				// A false result from updateMap leaves the game and returns to the menu.
				if (!advanceFrame()) {
					if (gameThread == null) {
						return;
					}

					leaveLevel();

					resetTiming();
					gameStarted = false;
					inGame = false;
					redrawNeeded = false;
					refreshMenu();
					resetKeys();
				}
			} else if (!updateMenu()) {
				if (gameThread == null) {
					return;
				}

				redrawNeeded = false;
				inGame = true;

				// The first entry into a game starts a level. Later entries redraw the saved text.
				if (!gameStarted) {
					clearHint();
					resetTiming();
					gameStarted = true;
					enterLevel();
				} else if (dialogText != null) {
					layoutText(dialogStyle, dialogFontId, dialogText, dialogMaxWidth, dialogMaxHeight, false, false);
				}
				resetKeys();
			}

			if (gameThread == null) {
				return;
			}

			if (redrawNeeded) {
				instance.requestFrame();

				// Waits until the frame is painted and no key event arrived meanwhile. Key
				// handlers set keyArrived, which forces another yield.
				do {
					keyArrived = false;
					try {
						Thread.yield();
					}
					catch (Exception ex) {}
				} while (!frameDone || keyArrived);

				redrawNeeded = false;
			} else {
				if (gameThread == null) {
					return;
				}
				try {
					Thread.yield();
				}
				catch (Exception ex) {}
			}

			boolean freeMemory = !inGame & menuDrawn;
			boolean idleTimeout = lastInputTime + 10000 < (int) System.currentTimeMillis();

			// Sleep while idle in the menu until a key wakes us up.
			if (freeMemory & idleTimeout) {
				synchronized (idleLock) {
					try {
						idleLock.wait(10000L);
					}
					catch (Exception ex) {
						lastInputTime = (int) System.currentTimeMillis();
					}
				}
			}
		}
	}

	public static void shutdown() {
		gameThread = null;
		stopSound();
		saveOptions();
	}

	private static void exitMidlet() {
		midlet.exit();
	}

	private static void showPauseMenu(boolean isFromMenu) {
		if (isFromMenu) {
			stopSound();
		}
		inGame = false;
		refreshMenu();
	}

	private static void pauseToMenu() {
		showPauseMenu(true);
	}

	private static void resetMenuState() {
		inIntro = true;
		pendingPage = -1;
		introKeySent = false;
		progressLoaded = false;
		mapY = -1;
		pendingGamePage = -1;
		highlightBarY = -1;
		confirmOpen = false;
	}

/*****************************************************************************
 *
 *                   ================================
 *                   < Game Functions >
 *                   ================================
 *
*****************************************************************************/

	private static void setPendingMenu(int pendingMenu) {
		pendingPage = pendingMenu;
	}

	private static void refreshMenu() {
		if (inIntro) {
			loadStrings(1);
			optionBytes[0] = 0;
			confirmItem(7);
			return;
		}

		// Rows that fit below the 26 px top and the footer. A font height of 12 gives (219 - 12 -
		// 5 - 26) / 16 = 11.
		visibleRows = (219 - getFontHeight(0) - 5 - 26) / 16;
		exitRequested = false;

		clearPageStack();

		if (gameStarted) {
			if (pendingGamePage != -1) {
				pushPage(pendingGamePage);
				pendingGamePage = -1;
			}
			else {
				pushPage(2);
			}
			stopSound();
			return;
		}

		// Initialize the menu.
		loadStrings(2);
		if (!progressLoaded) {
			initLevelTables();
			if (!progressLoaded) {
				loadProgress();
				progressLoaded = true;
			}
		}
		pushPage(0);

		// A page queued by setPendingMenu is opened over the main page once, then cleared.
		if (pendingPage != -1) {
			pushPage(pendingPage);
			pendingPage = -1;
		}
	}

	private static void clearHint() {
		clearStrings(2);
		hintText = null;
	}

	private static boolean updateMenu() {
		if (inIntro) {
			if (!introKeySent && !confirmOpen) {
				simulateKeyPress();
				introKeySent = true;
			}
			redrawNeeded = true;
			return true;
		}

		if (exitRequested) {
			return false;
		}

		// Scroll so that the selected row stays visible.
		while (scrollRow > selectedRow) {
			scrollRow--;
		}
		while (scrollRow + visibleRows <= selectedRow) {
			scrollRow++;
		}

		if (pageMode == 0 || pageMode == 5) {
			int spacing = 16;
			if (pageMode == 5) {
				spacing = getRowHeight();
			}
			// With selectedRow 12 and scrollRow 2, this gives 26 + 10 * 16 = 186.
			highlightBarY = 26 + (selectedRow - scrollRow) * spacing;
		}
		else {
			highlightBarY = -1;
		}

		if (confirmOpen) {
			highlightBarY = -1;
		}
		redrawNeeded = true;
		return true;
	}

	private static boolean confirmItem(int itemIndex) {
		// Menu entries are 4 shorts from dataIndex[471]: 0 is the type, 1 is the sub value or
		// state, and 3 is a string id.
		int state = dataIndex[471 + (itemIndex * 4 + 1)];

		// State 1 shows a confirmation prompt and returns false. Callers act only on a true
		// result.
		if (!confirmOpen && state == 1) {
			confirmOpen = true;
			pendingAction = itemIndex;

			hintText = replacePlaceholder(strings[4], strings[dataIndex[471 + (itemIndex * 4 + 3)]], 1);
			layoutMenuText(1024, hintText, 146, 219 - getFontHeight(0) - 5 - 26);
			heroFrame = 0;
			return false;
		}
		return true;
	}

	private static void handleMenuItem(int itemIndex, int selection) {
		int main = dataIndex[471 + itemIndex * 4];
		int sub = dataIndex[471 + (itemIndex * 4 + 1)];

		if (!allowMenuItem(itemIndex, selection)) {
			return;
		}

		if (main == 1 && selection == 1) {
			pushPage(sub);
		}

		if (main == 4 && selection == 1) {
			// Assumes option bytes are 0 or 1. Each toggle is saved at once.
			optionBytes[sub] = (byte) (1 - optionBytes[sub]);
			saveOptions();
			if (sub == 0) {
				stopSound();
			}
			if (sub == 1 && optionBytes[1] != 0) {
				vibrate(300);
			}
		}

		if (main == 2 && selection == 1 && confirmItem(itemIndex)) {
			applyEvent(itemIndex);
		}

		if (main == 3 && selection == 1 && confirmItem(itemIndex)) {
			exitFromMenu(itemIndex);
		}
	}

	// Menu pages, menu keys and the menu frame.

	/**
	 * Empties the page stack; the next pushPage opens the bottom page. The selection goes back to
	 * the first row.
	 */
	private static void clearPageStack() {
		pageTop = -1;
		selectedRow = 0;
	}

	/**
	 * Opens page p over the current one. dataIndex[372 + p] is the index r of the page's record:
	 * [r] title string id or -1, [r + 1] body text id or -1 for a list, [r + 2] row count n,
	 * [r + 3 .. r + 2 + n] the items of the rows. The selection of the page below is kept in
	 * cursorStack and given back when this page is closed.
	 */
	private static void pushPage(int page) {
		int record = dataIndex[372 + page];

		pageTop++;
		pageStack[pageTop] = page;
		cursorStack[pageTop] = selectedRow;

		// Pages 10 and 11 are drawn by drawLevelRow with getRowHeight rows; other lists have
		// 16 px rows, and a page with a body text is that text.
		if (page == 10 || page == 11) {
			pageMode = 5;
		} else {
			pageMode = 0;
		}
		if (dataIndex[record + 1] >= 0) {
			pageMode = 1;
			layoutMenuText(1024, strings[dataIndex[record + 1]], 146, 219 - getFontHeight(0) - 5 - 26);
		}

		selectedRow = 0;
		scrollRow = 0;

		// The page hook may set the selection or open further pages.
		onPagePushed(page);
	}

	/**
	 * Row position of item on page pageType: items whose disabled flag is 2 are not listed and
	 * take no row. -1 when the page does not hold the item.
	 */
	private static int indexOfItem(int pageType, int row) {
		int record = dataIndex[372 + pageType];
		int position = 0;

		for (int i = 0; i < dataIndex[record + 2]; i++) {
			int item = dataIndex[record + 3 + i];
			if (item == row) {
				return position;
			}
			if (dataIndex[471 + (item * 4 + 2)] != 2) {
				position++;
			}
		}
		return -1;
	}

	/**
	 * A key pressed in the menus: the confirmation prompt takes yes (the confirm group) or no (slot
	 * 0); in the intro only the key dataIndex[31] counts; a text page scrolls; a list moves the
	 * selection (up and down groups), selects (confirm group) and goes back (slot 0).
	 */
	private static void handleKey(int keySlot) {
		if (confirmOpen) {
			// Both answers go to the pending item; only yes (selection 1) lets it act.
			if (isKeyPressed(keySlot, 196632)) {
				handleMenuItem(pendingAction, 1);
				confirmOpen = false;
			} else if (isKeyPressed(keySlot, 0)) {
				handleMenuItem(pendingAction, 0);
				confirmOpen = false;
			}
			return;
		}

		if (inIntro) {
			// simulateKeyPress and hideNotify send this key to end the intro.
			if (keySlot == dataIndex[31]) {
				inIntro = false;
				refreshMenu();
			}
			return;
		}

		if (isKeyPressed(keySlot, 0)) {
			// Back: the page below gets its selection back. Under the bottom page a running game
			// resumes (updateMenu then leaves the menu).
			if (pageTop > 0) {
				selectedRow = cursorStack[pageTop];
				pageTop--;
				pageMode = 0;
				if (pageStack[pageTop] == 10 || pageStack[pageTop] == 11) {
					pageMode = 5;
				}
			} else if (gameStarted) {
				exitRequested = true;
			}
			return;
		}

		if (pageMode != 0 && pageMode != 5) {
			// A text page scrolls by lines.
			if (isKeyPressed(keySlot, 131072)) {
				scrollText(4);
			} else if (isKeyPressed(keySlot, 131074)) {
				scrollText(2);
			}
			return;
		}

		int record = dataIndex[372 + pageStack[pageTop]];
		int rows = 0;
		int selected = -1;
		for (int i = 0; i < dataIndex[record + 2]; i++) {
			int item = dataIndex[record + 3 + i];
			if (dataIndex[471 + (item * 4 + 2)] != 2) {
				if (rows == selectedRow) {
					selected = item;
				}
				rows++;
			}
		}

		if (isKeyPressed(keySlot, 131072)) {
			if (selectedRow > 0) {
				selectedRow--;
			}
		} else if (isKeyPressed(keySlot, 131074)) {
			if (selectedRow < rows - 1) {
				selectedRow++;
			}
		} else if (isKeyPressed(keySlot, 196632)) {
			// Grey rows (disabled flag 1) are shown but not selectable.
			if (selected >= 0 && dataIndex[471 + (selected * 4 + 2)] != 1) {
				handleMenuItem(selected, 1);
			}
		}
	}

	/**
	 * Runs before handleMenuItem acts on an item; false stops it. Item 7 is the intro's sound
	 * question (refreshMenu asks it): the answer is the sound option.
	 */
	private static boolean allowMenuItem(int itemIndex, int selection) {
		if (itemIndex == 7) {
			optionBytes[0] = (byte) selection;
			return false;
		}
		return true;
	}

	/**
	 * Type 3 items, once confirmed: leave the application.
	 */
	private static void exitFromMenu(int itemIndex) {
		exitMidlet();
	}

	/**
	 * Lays out a menu text (menu style 0, centred, not remembered as the game's dialog text) and
	 * sets the scroll limit of scrollText: the first line from which the rest fits.
	 */
	private static void layoutMenuText(int fontId, String text, int maxWidth, int maxHeight) {
		layoutText(0, fontId, text, maxWidth, maxHeight, false, true);
		maxScrollLine = scrollSteps - 1;
	}

	/**
	 * One-time input set-up: the run loop's idle wait counts from the last key, and before any
	 * key from the start.
	 */
	private static void initInputState() {
		lastInputTime = (int) System.currentTimeMillis();
	}

	/**
	 * The loader's tick after updateTiming: nothing but the clock runs while resources load.
	 */
	private static void loadingTickHook() {
	}

	/**
	 * The menu frame: drawMenuBackground (background, panel, title, highlight bar), then the confirmation
	 * prompt, the body text of a text page or the rows of a list, the scroll arrows and the soft
	 * keys.
	 */
	private static void drawMenuScreen() {
		// A menu frame has been drawn: the run loop may wait for a key once the menu is idle.
		menuDrawn = true;

		drawMenuBackground();

		// The text area starts at y = 26 and ends above the soft keys.
		int areaHeight = 219 - getFontHeight(0) - 5 - 26;

		if (confirmOpen) {
			int height = layoutHeight < layoutViewHeight ? layoutHeight : layoutViewHeight;
			int top = 26 + (areaHeight - height) / 2;
			drawDefaultPanel(10, top - 5, 166, top + height + 5);
			graphics.setColor(16777215);
			outlineColor = 0;
			drawLayout(1024, 15, top, scrollLine);
			drawSoftKeys(2, 3);
			return;
		}

		if (pageMode != 0 && pageMode != 5) {
			graphics.setColor(16777215);
			outlineColor = 0;
			drawLayout(1024, 15, 26, scrollLine);
			drawScrollArrows(scrollLine > 0, scrollLine < maxScrollLine);
			drawSoftKeys(-1, 6);
			return;
		}

		int record = dataIndex[372 + pageStack[pageTop]];
		int spacing = 16;
		if (pageMode == 5) {
			spacing = getRowHeight();
		}
		int rows = 0;
		for (int i = 0; i < dataIndex[record + 2]; i++) {
			int item = dataIndex[record + 3 + i];
			if (dataIndex[471 + (item * 4 + 2)] == 2) {
				continue;
			}
			if (rows >= scrollRow && rows < scrollRow + visibleRows) {
				int y = 26 + (rows - scrollRow) * spacing;
				if (pageMode == 5) {
					drawLevelRow(y, item);
				} else {
					String label = strings[dataIndex[471 + (item * 4 + 3)]];
					// Option rows show their state: string 0 when on, 1 when off.
					if (dataIndex[471 + item * 4] == 4) {
						label = new StringBuffer().append(label).append(": ").append(strings[optionBytes[dataIndex[471 + (item * 4 + 1)]] != 0 ? 0 : 1]).toString();
					}
					graphics.setColor(dataIndex[471 + (item * 4 + 2)] == 1 ? 13673590 : 16777215);
					outlineColor = 0;
					drawText(1024, label, 88, y, 17);
				}
			}
			rows++;
		}
		drawScrollArrows(scrollRow > 0, scrollRow + visibleRows < rows);
		drawSoftKeys(5, pageTop > 0 || gameStarted ? 6 : -1);
	}

	/**
	 * The title of the page on top (dataIndex[r]), centred at the top, in the colours of page
	 * 10's title in drawMenuBackground.
	 */
	private static void drawTitle() {
		int title = dataIndex[dataIndex[372 + pageStack[pageTop]]];
		if (title >= 0) {
			outlineColor = 16777215;
			graphics.setColor(10620435);
			drawText(1024, strings[title], 88, 0, 17);
		}
	}

	/**
	 * The soft-key labels in the bottom corners, left for the confirm key and right for slot 0;
	 * -1 draws no label.
	 */
	private static void drawSoftKeys(int leftStringId, int rightStringId) {
		graphics.setColor(16777215);
		outlineColor = 0;
		if (leftStringId >= 0) {
			drawText(1024, strings[leftStringId], 2, 218, 36);
		}
		if (rightStringId >= 0) {
			drawText(1024, strings[rightStringId], 174, 218, 40);
		}
	}

	/**
	 * An up and a down arrow between the soft keys, each only when that way can scroll.
	 */
	private static void drawScrollArrows(boolean canScrollUp, boolean canScrollDown) {
		graphics.setColor(16777215);
		if (canScrollUp) {
			fillTriangle(78, 217, 86, 217, 82, 211);
		}
		if (canScrollDown) {
			fillTriangle(90, 211, 98, 211, 94, 217);
		}
	}

    private static void layoutText(int menuId, int fontId, String text, int maxWidth, int visibleHeight, boolean remember, boolean isCentered) {
        scrollLine = 0;
        lineOffsetCount = 0;
        int textStartTime = (int) System.currentTimeMillis();
        layoutReady = false;
        // When remember is set, the call arguments are kept in these static fields.
        if (remember) {
            dialogStyle = menuId;
            dialogFontId = fontId;
            dialogMaxWidth = maxWidth;
            dialogMaxHeight = visibleHeight;
            dialogText = text;
        }
        layoutStyle = menuId;
        layoutSource = null;
        layoutSource = text;
        layoutViewHeight = visibleHeight;
        textRunEnd = 0;
        scrollSteps = 0;
        layoutWidth = 0;
        int textRunPos = 0;
        int pos = 0;
        int startX = 0;
        int lineY = 0;
        int lineHeight = getFontHeight(fontId);
        int spaceWidth = textWidth(fontId, " ");
        int rowHeight = 0;
        int alignMode = isCentered ? 2 : 0;
        lineOffsets[0] = 0;
        int lineCount = 1;
        int cursorX = 0;
        int lineRight = maxWidth;
        int imageRunPos = 0;
        int floatLeft = 0;
        int floatRight = lineRight;
        int floatBottom = -1;
        int vAlignImagePos = 0;
        int hAlignImagePos = 0;
        int indent = 0;
        int tabWidth;
        // tabWidth is at least 1, so the tab arithmetic never divides by zero.
        if ((tabWidth = maxWidth / 8) == 0) {
            tabWidth = 1;
        }
        int wordWidth = 0;
        int vAlignTextPos = 0;
        boolean alignChanged = false;
        int hAlignTextPos = 0;
        int lineStartX = 0;
        int lineEndX = 0;
        int nextAlign = alignMode;
        int length = text.length();
        highlightEnd = 0;
        boolean highlightOpen = false;
        short highlightLine = 0;
        short highlightY = 0;
        while (pos < length) {
            // keep the screen alive during long layouts
            if ((!gameStarted || !inGame && gameStarted) && (int) (System.currentTimeMillis() - textStartTime) > 250) {
                showLoadingNow();
                textStartTime = (int) System.currentTimeMillis();
            }
            char ch = text.charAt(pos);
            pos++;
            boolean forceNewLine = false;
            boolean paragraphEnd = false;
            switch (ch) {
                case '\t':
                    if (alignMode == 1) {
                        // In right-aligned text a tab moves the right edge left to the previous
                        // tab stop, measured from maxWidth. With maxWidth 240 and tabWidth 30, 240
                        // becomes 210 and 200 becomes 180.
                        lineRight = maxWidth + (lineRight - maxWidth - tabWidth) / tabWidth * tabWidth;
                        break;
                    }
                    // This is the next tab stop strictly after the cursor: with tabWidth 30, 45
                    // goes to 60 and 60 goes to 90.
                    cursorX = (cursorX + tabWidth) / tabWidth * tabWidth;
                    break;

                case '\n':
                    indent = 0;
                    if (lineY < floatBottom - rowHeight) {
                        lineY = floatBottom - rowHeight;
                    }
                    floatBottom = -1;
                    forceNewLine = true;
                    paragraphEnd = true;
                    break;

                // tags of the form <code><number>':' : font, inline image, colour, block image
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c': {
                    int tagStart = pos - 1;
                    int tagValue = 0;
                    // The number is read as decimal digits up to ':', with no end-of-text check,
                    // so every tag must be closed by ':'.
                    for (; text.charAt(pos) != ':'; pos++) {
                        tagValue = tagValue * 10 + (text.charAt(pos) - 48);
                    }
                    pos++;
                    if (ch != '\u0019' && ch != '\u001c') {
                        if (ch == '\u001b') {
                            // Markers are single negative shorts, so the drawing walk can tell
                            // them from six-short text runs, which start with a non-negative
                            // index. Colour tags are offset by 16383, so font tags must stay below
                            // 16383 to read back as fonts.
                            textRuns[textRunPos++] = (short) -(tagValue + 1 + 16383);
                            break;
                        }
                        textRuns[textRunPos++] = (short) -(tagValue + 1);
                        spaceWidth = textWidth(fontId = getFontId(), " ");
                        lineHeight = getFontHeight(fontId);
                        if (cursorX == lineStartX) {
                            rowHeight = lineHeight;
                        }
                        break;
                    }
                    int iconSize = getInlineImageSize(menuId, tagValue);
                    int runW = iconSize >> 16 & 0xFFFF;
                    int runH = iconSize & 0xFFFF;
                    if (ch == '\u0019') {
                        startX = cursorX;
                        if ((cursorX += runW) > lineRight && maxWidth - indent >= runW) {
                            // Rewinding to the tag makes the outer loop read it again at the start
                            // of the next line. This only happens when the image fits a full line
                            // minus the indent, so a wider image cannot repeat forever.
                            pos = tagStart;
                            forceNewLine = true;
                            break;
                        }
                        imageRuns[imageRunPos++] = (short) tagValue;
                        imageRuns[imageRunPos++] = (short) startX;
                        imageRuns[imageRunPos++] = (short) lineY;
                        imageRuns[imageRunPos++] = (short) runH;
                        if (rowHeight < runH) {
                            rowHeight = runH;
                        }
                        lineEndX = cursorX;
                        if (pos == length) {
                            forceNewLine = true;
                        }
                        break;
                    }
                    if (cursorX == 0) {
                        switch (alignMode) {
                            case 0:
                                startX = 0;
                                floatLeft = runW;
                                cursorX = runW;
                                break;

                            case 1: {
                                int imageLeft = maxWidth - runW;
                                startX = imageLeft;
                                floatRight = imageLeft;
                                lineRight = imageLeft;
                                break;
                            }

                            // A centred block image takes rows of its own. Extra line offsets
                            // every lineHeight inside it let scrolling stop within the image.
                            case 2:
                                startX = (maxWidth - runW) / 2;
                                rowHeight = runH;
                                forceNewLine = true;
                                paragraphEnd = true;
                                for (int y = lineHeight; y < runH; y += lineHeight) {
                                    lineOffsets[lineCount] = (short) (lineY + y);
                                    lineCount++;
                                }
                                break;

                            default:
                                break;
                        }
                        lineStartX = cursorX;
                        // Text beside a left or right block image flows around it until lineY
                        // passes floatBottom, which leaves a 2-pixel gap under the image.
                        floatBottom = lineY + runH + 2;
                        imageRuns[imageRunPos++] = (short) tagValue;
                        imageRuns[imageRunPos++] = (short) startX;
                        imageRuns[imageRunPos++] = (short) lineY;
                        imageRuns[imageRunPos++] = (short) runH;
                        vAlignImagePos = imageRunPos;
                        hAlignImagePos = imageRunPos;
                        break;
                    }
                    indent = 0;
                    forceNewLine = true;
                    paragraphEnd = true;
                    // A block image that is not at the start of a line ends the current line first
                    // and is then read again from its tag.
                    pos = tagStart;
                    break;
                }

                // alignment: left, right, centre
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    alignChanged = true;
                    // Codes 0x14 to 0x16 map to alignMode 0, 1 and 2.
                    nextAlign = ch - 20;
                    if (isCentered && alignMode == 1 && nextAlign == 0 && cursorX > lineStartX) {
                        forceNewLine = true;
                    }
                    if (alignMode == 2 && nextAlign != 2 && cursorX > lineStartX) {
                        forceNewLine = true;
                    }
                    break;

                // start or end of a highlighted range
                case '\u0018':
                    if (highlightOpen) {
                        highlightRanges[highlightEnd++] = highlightLine;
                        highlightRanges[highlightEnd++] = highlightY;
                        highlightRanges[highlightEnd++] = (short) (lineY - highlightY + rowHeight + 2);
                        highlightOpen = false;
                        break;
                    }
                    highlightLine = (short) (lineCount - 1);
                    highlightY = (short) lineY;
                    highlightOpen = true;
                    break;

                case '\u001a':
                    // Wrapped lines start at this x until the next newline resets indent.
                    indent = cursorX;
                    break;

                case ' ':
                    // Spaces at a line start add no width, and a run of spaces counts as one.
                    if (cursorX > lineStartX) {
                        cursorX += spaceWidth;
                    }
                    for (; pos < length && text.charAt(pos) == ' '; pos++) {}
                    break;

                default: {
                    pos--;
                    int wordStart = pos;
                    int lastFitEnd = -1;
                    int spaceLeft = lineRight - cursorX;
                    boolean breakAfter = false;
                    int fullLineWidth = floatRight - floatLeft - indent;
                    // The run keeps growing across spaces while it still fits, so one run can hold
                    // several words. lastFitEnd remembers the last space at which it still fitted,
                    // and on overflow the run is cut back there.
                    for (; pos <= length; pos++) {
                        int next;
                        if ((next = pos == length ? -1 : text.charAt(pos)) == 32 || next == 10 || next == 9
                                || next >= 19 && next <= 28 || next == -1) {
                            int width;
                            if ((width = textWidth(fontId, text.substring(wordStart, pos))) > spaceLeft) {
                                if (lastFitEnd >= 0) {
                                    pos = lastFitEnd;
                                    // breakAfter ends the line after this run only when the word
                                    // that did not fit would fit on a full line. Otherwise the
                                    // line stays open and that word is cut on it.
                                    if (next == 32 && width - wordWidth < fullLineWidth) {
                                        breakAfter = true;
                                    }
                                    break;
                                }
                                // A word with no earlier fit moves to a fresh line when the
                                // current line is partly used and the word fits on a full line.
                                if (spaceLeft < fullLineWidth && width < fullLineWidth) {
                                    pos = wordStart;
                                    forceNewLine = true;
                                    break;
                                }
                                // the word is too long for any line: cut it where it stops fitting
                                pos = wordStart + 1;
                                int partWidth;
                                int fitWidth = partWidth = textWidth(fontId, text.substring(wordStart, pos));
                                for (; partWidth < spaceLeft; partWidth = textWidth(fontId, text.substring(wordStart, pos))) {
                                    pos++;
                                    fitWidth = partWidth;
                                }
                                wordWidth = fitWidth;
                                // If not even one character fits, the line ends, unless that
                                // character is wider than a full line. In that case it is placed
                                // anyway, so pos always advances.
                                if (wordStart == --pos) {
                                    if (partWidth < fullLineWidth) {
                                        forceNewLine = true;
                                        break;
                                    }
                                    pos++;
                                    wordWidth = textWidth(fontId, text.substring(wordStart, pos));
                                }
                                break;
                            }
                            lastFitEnd = pos;
                            wordWidth = width;
                            if (next != 32) {
                                // Before a tag, tab or newline, trailing spaces are dropped from
                                // the run and its width is measured again. The outer loop then
                                // reads those spaces through the space case.
                                for (; text.charAt(pos - 1) == ' '; pos--) {}
                                wordWidth = 0;
                                if (pos > wordStart) {
                                    wordWidth = textWidth(fontId, text.substring(wordStart, pos));
                                }
                                break;
                            }
                        }
                    }
                    if (!forceNewLine) {
                        startX = cursorX;
                        lineEndX = cursorX += wordWidth;
                        textRuns[textRunPos++] = (short) wordStart;
                        textRuns[textRunPos++] = (short) (pos - wordStart);
                        textRuns[textRunPos++] = (short) startX;
                        textRuns[textRunPos++] = (short) lineY;
                        textRuns[textRunPos++] = (short) wordWidth;
                        textRuns[textRunPos++] = (short) lineHeight;
                        if (breakAfter) {
                            forceNewLine = true;
                        }
                        if (rowHeight < lineHeight) {
                            rowHeight = lineHeight;
                        }
                    }
                    break;
                }
            }
            if (pos == length) {
                forceNewLine = true;
            }
            if (alignChanged || forceNewLine) {
                if (layoutWidth < cursorX) {
                    layoutWidth = cursorX;
                }
                if (alignMode != 0) {
                    // shift the runs of this line for right or centre alignment
                    int shift = lineRight - lineEndX;
                    if (alignMode == 2) {
                        shift = (shift + 1) / 2;
                    }
                    while (hAlignTextPos < textRunPos) {
                        if (textRuns[hAlignTextPos] >= 0) {
                            textRuns[hAlignTextPos + 2] += shift;
                            hAlignTextPos += 6;
                            continue;
                        }
                        hAlignTextPos++;
                    }
                    for (; hAlignImagePos < imageRunPos; hAlignImagePos += 4) {
                        imageRuns[hAlignImagePos + 1] += shift;
                    }
                    // When alignment changes mid-line, the part already placed keeps its shift,
                    // and cursorX and lineRight are reset so the rest of the line uses only the
                    // leftover space.
                    if (alignMode == 1) {
                        layoutWidth = lineRight;
                        cursorX = lineStartX;
                        lineRight = lineStartX + shift;
                    } else if (nextAlign == 1) {
                        cursorX = lineEndX;
                    } else {
                        cursorX = lineStartX;
                        lineRight -= lineEndX;
                    }
                } else {
                    // Left-aligned runs need no shift. The positions just move past them so a
                    // later right or centre shift leaves them alone.
                    hAlignTextPos = textRunPos;
                    hAlignImagePos = imageRunPos;
                }
                lineStartX = cursorX;
                alignChanged = false;
                alignMode = nextAlign;
            }
            if (forceNewLine) {
                // centre the runs of the finished line vertically
                while (vAlignTextPos < textRunPos) {
                    if (textRuns[vAlignTextPos] >= 0) {
                        // Each run is centred in the row height, which is the tallest item on the
                        // line. A 14-pixel run in a 20-pixel row moves down 3.
                        textRuns[vAlignTextPos + 3] += (rowHeight - textRuns[vAlignTextPos + 5]) / 2;
                        vAlignTextPos += 6;
                        continue;
                    }
                    vAlignTextPos++;
                }
                for (; vAlignImagePos < imageRunPos; vAlignImagePos += 4) {
                    imageRuns[vAlignImagePos + 2] += (rowHeight - imageRuns[vAlignImagePos + 3]) / 2;
                }
                lineY += rowHeight;
                if (paragraphEnd) {
                    lineY += 0;
                }
                rowHeight = lineHeight;
                // Once the line is below floatBottom the full width returns. Otherwise the line
                // starts at the larger of the indent and the left float's edge.
                if (lineY > floatBottom) {
                    cursorX = indent;
                    lineRight = maxWidth;
                    floatLeft = 0;
                    floatRight = maxWidth;
                } else {
                    cursorX = indent > floatLeft ? indent : floatLeft;
                    lineRight = floatRight;
                }
                lineStartX = cursorX;
                lineEndX = cursorX;
                lineOffsets[lineCount] = (short) lineY;
                lineCount++;
            }
        }
        // Lines are appended until lineY passes the last block image, so layoutHeight and the scroll
        // range cover it.
        while (lineY <= floatBottom) {
            lineY += lineHeight;
            lineOffsets[lineCount] = (short) lineY;
            lineCount++;
        }
        layoutHeight = lineY;
        textRunEnd = textRunPos;
        imageRunEnd = imageRunPos;
        lineOffsetCount = lineCount;
        // first line from which the rest fits into the visible height
        while (lineCount > 1) {
            lineCount--;
            if (lineOffsets[lineOffsetCount - 1] - lineOffsets[lineCount - 1] > visibleHeight) {
                lineCount++;
                break;
            }
        }
        scrollSteps = lineCount;
        // layoutReady turns true only here, after every buffer is complete, and drawLayout draws
        // nothing before then.
        layoutReady = true;
        showLoadingBox = false;
    }

    /**
     * Draws the runs that fall in a window layoutViewHeight pixels high, starting at line startLine.
     * Runs are stored in y order, so the walk stops at the first run below the window.
     */
    private static void drawLayout(int fontId, int offsetX, int offsetY, int startLine) {
        if (!layoutReady) {
            return;
        }
        int savedColor = graphics.getColor();
        int defaultFontId = fontId;
        int mapTilesIndex = 0;
        short startLineY = lineOffsets[startLine];
        while (mapTilesIndex < textRunEnd) {
            // Markers are applied even for runs outside the window, so font and colour stay right
            // for later runs.
            if (textRuns[mapTilesIndex] >= 0) {
                int drawY;
                if ((drawY = textRuns[mapTilesIndex + 3] - startLineY) >= 0 && drawY <= layoutViewHeight - textRuns[mapTilesIndex + 5]) {
                    int textY = drawY + offsetY;
                    int drawX = offsetX + textRuns[mapTilesIndex + 2];
                    short textStart = textRuns[mapTilesIndex];
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    drawText(fontId, layoutSource.substring(textStart, textStart + textRuns[mapTilesIndex + 1]), drawX, textY, 20);
                } else if (drawY >= 0) {
                    break;
                }
                mapTilesIndex += 6;
                continue;
            }
            int code;
            if ((code = -textRuns[mapTilesIndex] - 1) < 16383) {
                // Code 0 restores the font passed in, and colour code 0 restores the colour saved
                // at entry.
                fontId = code == 0 ? defaultFontId : getFontId();
            } else {
                code -= 16383;
                graphics.setColor(code == 0 ? savedColor : getTextColor(layoutStyle, code));
            }
            mapTilesIndex++;
        }
        for (int imageIndex = 0; imageIndex < imageRunEnd; imageIndex += 4) {
            int drawY;
            // Images are drawn when any part is inside the window, while text must fit entirely.
            if ((drawY = imageRuns[imageIndex + 2] - startLineY) >= -imageRuns[imageIndex + 3] && drawY < layoutViewHeight) {
                int drawX = offsetX + imageRuns[imageIndex + 1];
                drawInlineImage(layoutStyle, imageRuns[imageIndex], drawX, drawY + offsetY);
            } else if (drawY >= 0) {
                break;
            }
        }
        graphics.setColor(savedColor);
    }

    /**
     * Moves scrollLine by one for key codes 2 and 4, keeping it within 0 to maxScrollLine. Returns false
     * only when the step was clamped; other codes return true with no change.
     */
    private static boolean scrollText(int keyCode) {
        if (keyCode == 2) {
            ++scrollLine;
            if (scrollLine > maxScrollLine) {
                scrollLine = maxScrollLine;
                return false;
            }
        } else if (keyCode == 4) {
            --scrollLine;
            if (scrollLine < 0) {
                scrollLine = 0;
                return false;
            }
        }
        return true;
    }

    private static void loadChunk(int chunk, int entryCount) {
        try {
            int index;
            if (dataBlocks == null) {
                dataBlocks = new short[11][];
            }
            if (dataBlocks[chunk] != null) {
                return;
            }
            // The slot is set before reading, so a read that throws leaves the partly read array
            // in place and later calls do not load it again.
            dataBlocks[chunk] = new short[1 + entryCount];
            openDataStream("k" + chunk, 0L);
            for (index = 0; index < entryCount; dataBlocks[chunk][index++] = dataIn.readShort());
            closeDataStream();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * The top bits of id pick the block and the low 11 bits pick the entry. The index at 1+entry
     * gives the record offset, with width at +3 and height at +4. Example: id 0x1805 is block 3,
     * entry 5.
     */
    private static short readEntryWidth(int id) {
        int chunkId = id >>> 11;
        return dataBlocks[chunkId][3 + dataBlocks[chunkId][1 + (id & 0x7FF)]];
    }

    private static short readEntryHeight(int id) {
        int chunkId = id >>> 11;
        return dataBlocks[chunkId][4 + dataBlocks[chunkId][1 + (id & 0x7FF)]];
    }

    private static void indexShapeCells(int chunkId) {
        short[] shapeTable = dataBlocks[chunkId >>> 11];
        short[] cellIndex = null;
        partHeap = new short[1000];
        int pass = 0;
        // first pass counts records per 88x110 cell, second pass fills the packed lists
        while (pass < 2) {
            int readPos = shapeTable[1 + (chunkId & 0x7FF)];
            short valueStride = shapeTable[readPos++];
            readPos += 2;
            // Cell counts round up: a width of 300 gives 4 columns of 88, and a height of 200
            // gives 2 rows of 110.
            int tileCols = (shapeTable[readPos++] + 88 - 1) / 88;
            int tileRows = (shapeTable[readPos++] + 110 - 1) / 110;
            if (pass != 0) {
                int listOffset = tileCols * tileRows + 1;
                for (int cell = 0; cell < tileCols * tileRows; cell++) {
                    short cellCount = cellIndex[cell];
                    cellIndex[cell] = (short) listOffset;
                    listOffset += cellCount;
                }
                // The packed array begins with a header of one slot per cell plus one. In the
                // second pass, slot cell+1 is that cell's write cursor, so once filled, cell c's
                // records run from packed[c] up to packed[c+1]. Example: counts 3 and 1 give the
                // header 3, 3, 6, which ends as 3, 6, 7.
                short[] packed = new short[listOffset];
                packed[0] = cellIndex[0];
                for (int cell = 0; cell < tileCols * tileRows; cell++) {
                    packed[cell + 1] = cellIndex[cell];
                }
                cellIndex = packed;
            } else {
                cellIndex = new short[tileCols * tileRows];
            }
            while (true) {
                int recordPos = readPos;
                readPos++;
                int partHeader;
                // A header whose low 14 bits are zero ends the list. The low 8 bits give the
                // argument count and the bits above give the kind.
                if ((partHeader = shapeTable[recordPos] & 0x3FFF) == 0) {
                    pass++;
                    break;
                }
                int wideFlags = 0;
                // When valueStride is above 1, a flag short follows. Bit i set means argument i
                // spans valueStride shorts, of which only the first is kept. At most 12 arguments
                // fit shapeValues.
                if (valueStride > 1) {
                    wideFlags = shapeTable[readPos++];
                }
                int argCount = partHeader & 0xFF;
                int argIndex = 0;
                while (argIndex < argCount) {
                    shapeValues[argIndex] = shapeTable[readPos];
                    short step = 1;
                    if ((wideFlags & 1) != 0) {
                        step = valueStride;
                    }
                    readPos += step;
                    argIndex++;
                    wideFlags >>= 1;
                }
                int rectX = shapeValues[0];
                int rectY = shapeValues[1];
                int rectW;
                int rectH;
                switch (partHeader >> 8) {
                    case 0:
                    case 3:
                    case 5: {
                        rectW = shapeValues[3];
                        rectH = shapeValues[4];
                        break;
                    }
                    case 1: {
                        // In kind 1, argument 2 holds a tile index shifted left by 3, and -1 skips
                        // the record. Low values 1, 3, 6 and 7 (mask 0xca) swap width and height,
                        // and the box is centred on x, y.
                        if (shapeValues[2] == -1) continue;
                        rectW = tileWidth(shapeValues[2] >> 3);
                        rectH = tileHeight(shapeValues[2] >> 3);
                        if (((1 << (shapeValues[2] & 7)) & 0xca) != 0) {
                            int swap = rectW;
                            rectW = rectH;
                            rectH = swap;
                        }
                        rectX -= rectW >> 1;
                        rectY -= rectH >> 1;
                        break;
                    }
                    case 2: {
                        rectW = readEntryWidth(shapeValues[2]);
                        rectH = readEntryHeight(shapeValues[2]);
                        break;
                    }
                    // Kind 4 gives two corners in any order: (50, 80) and (20, 30) become x 20, y
                    // 30, width 30, height 50.
                    case 4: {
                        rectW = shapeValues[3] - rectX;
                        rectH = shapeValues[4] - rectY;
                        if (rectW < 0) {
                            rectX += rectW;
                            rectW = -rectW;
                        }
                        if (rectH < 0) {
                            rectY += rectH;
                            rectH = -rectH;
                        }
                        break;
                    }
                    default: {
                        rectX = 0;
                        rectY = 0;
                        rectW = tileCols * 88;
                        rectH = tileRows * 110;
                        break;
                    }
                }
                int rectRight = rectX + rectW;
                int rectBottom = rectY + rectH;
                // Records starting at negative x or y, or reaching past the entry's own width or
                // height, are dropped.
                if (rectX < 0 || rectY < 0 || rectRight > shapeTable[shapeTable[1 + (chunkId & 0x7FF)] + 3] || rectBottom > shapeTable[shapeTable[1 + (chunkId & 0x7FF)] + 4]) continue;
                int firstCol = rectX / 88;
                int firstRow = rectY / 110;
                int endCol = (rectRight + 88 - 1) / 88;
                int endRow = (rectBottom + 110 - 1) / 110;
                for (int row = firstRow; row < endRow; ++row) {
                    // A record goes only into every third row and column counted from its first
                    // cell, plus the last row and column. For columns 0 to 6 that is 0, 3 and 6.
                    // Both passes must pick the same cells, or the second pass's cursors run into
                    // the next cell's list.
                    if ((row - firstRow) % 3 != 0 && row != endRow - 1) continue;
                    for (int col = firstCol; col < endCol; ++col) {
                        if ((col - firstCol) % 3 != 0 && col != endCol - 1) continue;
                        if (pass == 0) {
                            cellIndex[row * tileCols + col]++;
                            continue;
                        }
                        cellIndex[cellIndex[row * tileCols + col + 1]++] = (short) recordPos;
                    }
                }
            }
        }
        indexedShape = chunkId + 1;
        shapeCellIndex = cellIndex;
    }

    private static void drawShapeFrame(int id, int frame, int x, int y, int anchor, int transform) {
        drawShape(id, 0, frame, 0x10000, x, y, anchor, transform);
    }

    static final int RES_SLOT_BASE = 165;

    static final int CELL_SIZE = 131072;

    static final int CELL_CAPACITY = 10;

    static final int LOADING_SHOWN = 2;

    static final int HIT_COOLDOWN = 3000;

    // Runtime object of the level: position, size, links to parent and children and state values
    static final class Actor {
        public int spriteId;
        public int kind;
        public boolean active;
        public int posX;
        public int posY;
        public int prevX;
        public int prevY;
        public int sweepX;
        public int sweepY;
        public int speedX;
        public int speedY;
        public int width;
        public int height;
        public int halfWidth;
        public int halfHeight;
        public int liftReach;
        public int maxSpeed;
        public int jumpPower;
        public int linkedId;
        public int[] animIds;
        public int[] animDurations;
        public int animState;
        public int oneShot;
        public int animStart;
        public int maxFallSpeed;
        public int shotSpeed;
        public int[] aiParams;
        public int[] speakerStyle;
        public int childCount;
        public int[] childIds;
        public int parentSlot;
        public int lastHazard;
        public int kindIndex;
        public int startState;
        public int wait;
        public int resumeState;
        public boolean onLadder;
        public boolean climbing;
        public boolean grounded;
        public boolean launched;
        public boolean frozen;
        public boolean bumped;
        public int walkDistance;
        public int bounceUntil;
        public int iconId;
        public int[] targetIds;
        public int valueH;
        public int sightRange;
        public int valueJ;
        public int valueK;
        public int valueL;
        public int waypointCount;
        public int[] waypoints;
        public int valueN;
        public int valueO;
        public int valueP;
        public int waitingThreads;
        public int valueR;
        public int emoteStart;
        public int emote;
        public int valueU;
        public int bounceKick;
        public int cellCol;
        public int cellRow;
        public int facing;
        public int aiState;
    }

    // Draws a vector shape, interpolating its values between two frames by blend (0..65536)
    private static void drawShape(int shapeId, int frameA, int frameB, int blend, int x, int y, int anchor, int transform) {
        // Swapping keeps blend at 32768 or less, so frameA is always the nearer frame. Values that
        // are not interpolated, such as the tile id read back from shapeValues[8], then come from
        // the closer frame.
        if (blend > 32767) {
            int swap = frameA;
            frameA = frameB;
            frameB = swap;
            blend = 65536 - blend;
        }

        // The high bits of shapeId select the table, and the low 11 bits index its offset list,
        // which starts at element 1.
        short[] shape = dataBlocks[shapeId >>> 11];
        int pos = shape[1 + (shapeId & 0x7ff)];
        short frameStride = shape[pos++];
        int left;
        int top;
        // Anchor 1024 places the shape by its own stored origin. Mirroring (transform 4) measures
        // that origin from the right edge.
        if (anchor != 1024) {
            left = x - offsetXForFlags(anchor, readEntryWidth(shapeId));
            top = y - offsetYForFlags(anchor, readEntryHeight(shapeId));
        } else {
            left = x - (transform != 4 ? shape[pos] : shape[pos + 2] - shape[pos]);
            top = y - shape[pos + 1];
        }

        // Skips shapes wholly outside the 176x219 screen.
        if (left < 176 && top < 219 && left + shape[pos + 2] > 0 && top + shape[pos + 3] > 0) {
            short[] grid = null;
            int heapSize = 0;
            // Only the shape numbered indexedShape - 1 uses the spatial index. Its bounds are split
            // into 88x110 cells (rounded up), and a 176x219 screen overlaps at most 3x3 of them.
            // Example: top = -250 starts at row 2 and scans rows 2..4.
            if (shapeId + 1 == indexedShape) {
                // Collect the parts listed in the visible screen cells into a min-heap
                grid = shapeCellIndex;
                int cols = (shape[pos + 2] + 88 - 1) / 88;
                int rows = (shape[pos + 3] + 110 - 1) / 110;
                int row;
                int rowEnd = (row = -top / 110) + 3;
                for (; row < rowEnd; row++) {
                    int col;
                    int colEnd = (col = -left / 88) + 3;
                    for (; col < colEnd; col++) {
                        if (col >= 0 && row >= 0 && col < cols && row < rows) {
                            int cell = row * cols + col;
                            // grid[cell]..grid[cell + 1] is the range of grid entries for this
                            // cell. Each entry is a part offset into the shape.
                            for (int entry = grid[cell]; entry < grid[cell + 1]; entry++) {
                                int slot = heapSize++;
                                short value = grid[entry];
                                short parentValue;
                                int parent;
                                // Sift-up insertion into a min-heap, so parts come out in
                                // ascending offset order, which is the same order as a sequential
                                // walk.
                                for (; slot > 0 && (parentValue = partHeap[parent = slot - 1 >> 1]) > value; slot = parent) {
                                    partHeap[slot] = parentValue;
                                }
                                partHeap[slot] = value;
                            }
                        }
                    }
                }
                // 32767 marks an empty heap slot. The pop loop may compare
                // partHeap[heapSize], so that slot must hold it too.
                partHeap[heapSize] = 32767;
            }

            pos += 4;

            while (true) {
                if (grid != null) {
                    if ((pos = partHeap[0]) == 32767) {
                        return;
                    }

                    // Pop every copy of the smallest entry from the heap
                    do {
                        int hole;
                        int child;
                        for (hole = 0; (child = hole * 2 + 1) < heapSize; hole = child) {
                            short smaller;
                            short right;
                            if ((smaller = partHeap[child]) > (right = partHeap[child + 1])) {
                                child++;
                                smaller = right;
                            }
                            partHeap[hole] = smaller;
                        }
                        partHeap[hole] = 32767;
                    } while (partHeap[0] == pos);
                }

                short header;
                // A zero header ends the part list when walking the shape sequentially.
                if ((header = shape[pos++]) == 0) {
                    return;
                }

                int varyMask = 0;
                if (frameStride > 1) {
                    varyMask = shape[pos++];
                }

                // Bit i of varyMask set means value i is stored once per frame, frameStride apart,
                // and is picked by frame offset. Bit clear means one shared value. Slots 0..5 take
                // frame A and slots 6..11 take frame B.
                int valueCount = header & 0xff;
                int valueIndex = 0;
                while (valueIndex < valueCount) {
                    if ((varyMask & 1) == 0) {
                        short value = shape[pos++];
                        shapeValues[valueIndex + 6] = value;
                        shapeValues[valueIndex] = value;
                    } else {
                        shapeValues[valueIndex] = shape[pos + frameA];
                        shapeValues[valueIndex + 6] = shape[pos + frameB];
                        pos += frameStride;
                    }
                    valueIndex++;
                    varyMask >>= 1;
                }

                int colorA = shapeValues[2];
                int colorB = shapeValues[8];
                // Blend the RGB565 colours of both frames into an RGB888 colour
                graphics.setColor(((colorA & 0xf800) * (65536 - blend) + (colorB & 0xf800) * blend >>> 13) * 33 & 0xff0000
                        | ((colorA & 0x7e0) * (65536 - blend) + (colorB & 0x7e0) * blend >>> 17) * 65 & 0xff00
                        | ((colorA & 0x1f) * (65536 - blend) + (colorB & 0x1f) * blend) * 33 >>> 18 & 0xff);

                // Headers with bit 0x4000 set only change the colour and draw nothing.
                if ((header & 0x4000) != 16384) {
                    int command = header & 0x3fff;

                    // Rounds a + (b - a) * blend / 65536 into slots 0..5. Slots 6..11 are
                    // overwritten with the raw frame A values, so later code reading shapeValues[8]
                    // gets frame A's unblended value 2.
                    for (int k = 0; k < 6; k++) {
                        int delta = shapeValues[k + 6] - shapeValues[k];
                        shapeValues[k + 6] = shapeValues[k];
                        shapeValues[k] += delta * blend + 32768 >> 16;
                    }

                    int shapeX = shapeValues[0];
                    int shapeY = shapeValues[1];
                    if (transform == 4) {
                        // Mirror the part horizontally
                        switch (command >> 8) {
                            case 0:
                            case 3:
                                shapeX = -shapeX - shapeValues[3];
                                break;

                            case 1: {
                                if (shapeValues[8] == -1) {
                                    continue;
                                }

                                int tileW = tileWidth(shapeValues[8] >> 3);
                                // These transforms swap the tile's width and height
                                if ((1 << (shapeValues[8] & 7) & 0xca) != 0) {
                                    tileW = tileHeight(shapeValues[8] >> 3);
                                }

                                // The tile is drawn centred (anchor 3). Subtracting width & 1
                                // keeps odd-width tiles on the same pixel columns after mirroring.
                                shapeX = -shapeX - (tileW & 1);
                                // Turns the tile's transform code into its horizontally mirrored
                                // code.
                                shapeValues[8] ^= (shapeValues[8] - 1 & 2) == 0 ? 7 : 4;
                                break;
                            }

                            case 2:
                                shapeX = -shapeX - readEntryWidth(shapeValues[2]);
                                break;

                            case 4:
                                shapeX = -shapeX;
                                shapeValues[3] = -shapeValues[3];
                                break;

                            default:
                                break;
                        }

                        // Mirrored offsets are measured from the right edge, so the shape width
                        // shifts them back to positive.
                        shapeX += readEntryWidth(shapeId);
                    }

                    int drawX = shapeX + left;
                    int drawY = shapeY + top;
                    switch (command >> 8) {
                        case 0:
                            graphics.fillRect(drawX, drawY, shapeValues[3], shapeValues[4]);
                            continue;

                        case 1:
                            if (shapeValues[8] == -1) {
                                continue;
                            }
                            drawTile(shapeValues[8] >> 3, drawX, drawY, 3, shapeValues[8] & 7);
                            continue;

                        case 2:
                            drawShapeFrame(shapeValues[2], 0, drawX, drawY, 20, 0);
                            continue;

                        case 3:
                            graphics.fillArc(drawX, drawY, shapeValues[3], shapeValues[4], 0, 360);
                            continue;

                        case 4:
                            // The end point is relative to the shape's top-left, not to the start
                            // point.
                            graphics.drawLine(drawX, drawY, left + shapeValues[3], top + shapeValues[4]);
                            continue;

                        case 5: {
                            // Fill the clipped area with the tile
                            int tileH = tileHeight(shapeValues[2] >> 3);
                            int tileW = tileWidth(shapeValues[2] >> 3);
                            setClipRect(drawX, drawY, shapeValues[3], shapeValues[4]);
                            int right = drawX + shapeValues[3];
                            int bottom = drawY + shapeValues[4];
                            // Moves the start to the tile-aligned position just left of the
                            // screen, keeping the pattern phase. Example: drawX = -50 and tileW =
                            // 16 give -2.
                            if (drawX < 0) {
                                drawX -= drawX / tileW * tileW;
                            }

                            if (drawY < 0) {
                                drawY -= drawY / tileH * tileH;
                            }

                            if (right > 176) {
                                right = 176;
                            }

                            if (bottom > 219) {
                                bottom = 219;
                            }

                            for (int tileY = drawY; tileY < bottom; tileY += tileH) {
                                for (int tileX = drawX; tileX < right; tileX += tileW) {
                                    drawTile(shapeValues[2] >> 3, tileX, tileY, 0, shapeValues[2] & 7);
                                }
                            }

                            // Restores the full-screen clip for the parts that follow.
                            setClipRect(0, 0, 176, 219);
                            continue;
                        }

                        default:
                            continue;
                    }
                }
            }
        }
    }

    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }

        int value = random.nextInt();
        if (value < 0) {
            return -value;
        }

        return value;
    }

    private static void initHookScripts() {
        hookScripts = new short[16];  // 16 hook scripts
    }

    /**
     * A hook with no script (zero or less) starts no thread.
     */
    private static void fireHook(int i) {
        if (hookScripts[i] > 0) startThread(hookScripts[i]);
    }

    private static void fireHook(int i, int flag) {
        if (hookScripts[i] > 0) startThread(hookScripts[i], flag);
    }

    private static void fireHook(int i, int v1, int v2) {
        if (hookScripts[i] > 0) startThread(hookScripts[i], v1, v2);
    }

    private static void initSprites() {
        actors = new Actor[300];
        actorCount = 0;
        bulletData = new int[64];
        bulletCount = 0;
    }

    /**
     * Only the arrays that spawnActor created for each kind are released. Slots at or beyond
     * actorCount are never touched.
     */
    private static void releaseSprites() {
        for (int i = 0; i < actorCount; i++) {
            actors[i].childIds = null;
            if (actors[i].kind == 1376258 || actors[i].kind == 1376257) {
                actors[i].animIds = null;
                actors[i].animDurations = null;
                actors[i].speakerStyle = null;
            }
            if (actors[i].kind == 1376258) {
                actors[i].aiParams = null;
                actors[i].targetIds = null;
                actors[i].waypoints = null;
            }
            actors[i] = null;
        }

        bulletData = null;
        actors = null;
        keyData = null;
        switchData = null;
        doorData = null;
        gateData = null;
        regionScripts = null;
    }

    // Default count for children = 8, dataslots = 6, extra slots = 10, frames/state slots = 9
    private static int spawnActor(int typeId, int posX, int posY, int width, int height, int role) {
        // Slots are handed out sequentially up to the 300 allocated by initSprites. Ids stay below
        // 256 so they fit the cell bytes.
        int newSlot = actorCount++;

        actors[newSlot] = new Actor();

        Actor sprite = actors[newSlot];
        sprite.spriteId = newSlot;
        sprite.kind = typeId;
        sprite.posX = posX;
        sprite.posY = posY;
        sprite.width = width;
        sprite.height = height;
        sprite.halfWidth = width >> 1;
        sprite.halfHeight = height >> 1;
        sprite.linkedId = role;
        sprite.lastHazard = 0;
        sprite.childIds = new int[8];
        sprite.childCount = 0;
        sprite.parentSlot = -1;

        if (sprite.kind == 1376258 || sprite.kind == 1376257) {
            sprite.animIds = new int[9];

            for (int i = 0; i < 9; i++) {
                sprite.animIds[i] = -1;
            }

            sprite.animDurations = new int[9];

            for (int i = 0; i < 9; i++) {
                sprite.animDurations[i] = -1;
            }

            sprite.animState = 0;
            sprite.oneShot = -1;
            sprite.speakerStyle = new int[6];

            for (int i = 0; i < 6; i++) {
                sprite.speakerStyle[i] = -1;
            }
        }

        sprite.animStart = 0;
        if (sprite.kind == 1376258) {
            sprite.aiParams = new int[10];
        }

        sprite.active = true;
        sprite.prevX = posX;
        sprite.prevY = posY;
        sprite.speedX = 0;
        sprite.speedY = 0;
        sprite.launched = false;
        sprite.walkDistance = 0;
        sprite.bounceUntil = 0;
        sprite.liftReach = 10000;
        sprite.maxSpeed = 15000;
        sprite.jumpPower = 22400;
        sprite.shotSpeed = 20000;
        sprite.maxFallSpeed = 30000;
        sprite.valueL = 0;
        sprite.waitingThreads = 0;
        sprite.emote = 0;
        sprite.emoteStart = 0;
        sprite.facing = 1;
        sprite.aiState = 0;
        sprite.frozen = false;

        return newSlot;
    }

    private static void unlinkChild(Actor child) {
        if (child.parentSlot < 0) {
            return;
        }

        Actor parent = actors[child.parentSlot];

        for (int idx = 0; idx < parent.childCount; idx++) {
            if (parent.childIds[idx] == child.spriteId) {
                // Shifting keeps the remaining children in order.
                for (int shift = idx; shift < parent.childCount - 1; shift++) {
                    parent.childIds[shift] = parent.childIds[shift + 1];
                }

                parent.childCount--;
                break;
            }
        }

        child.parentSlot = -1;
    }

    /**
     * Only the children's back links are cleared. The parent's childIds entries stay, but
     * childCount 0 hides them.
     */
    private static void clearChildLinks(Actor parent) {
        for (int i = 0; i < parent.childCount; i++) {
            actors[parent.childIds[i]].parentSlot = -1;
        }

        parent.childCount = 0;
    }

    /**
     * Walks up the parent chain to the first ancestor whose kind has bit 131072 and returns that
     * ancestor's companionGlideTick. Returns 0 when no ancestor has that bit.
     */
    private static int platformSpeedUnder(Actor actor) {
        if (actor.parentSlot >= 0) {
            Actor parent = actors[actor.parentSlot];
            return (parent.kind & 131072) != 0 ? parent.speedX : platformSpeedUnder(parent);
        } else {
            return 0;
        }
    }

    /**
     * The high bits tag the reference: 1 is slot 0, and 2, 3 and 5 are offsets from firstCharacter,
     * firstBlock and firstKey. Any other value is returned unchanged as a raw slot.
     */
    private static int resolveSlotIndex(int ref) {
        switch (ref >> 8) {
            case 1:
                return 0;

            case 2:
                return firstCharacter + (ref & 255);

            case 3:
                return firstBlock + (ref & 255);

            case 5:
                return firstKey + (ref & 255);

            default:
                return ref;
        }
    }

    /**
     * Inverse of resolveSlotIndex. Example: slot 40 with firstCharacter 35 encodes as 5 | 512 = 517
     * and resolves back to 40. Kind 1376257 always encodes as 256, which resolves to slot 0.
     */
    private static int encodeSlotRef(int slotIdx) {
        switch (actors[slotIdx].kind) {
            case 1376257:
                return 256;

            case 1376258:
                return slotIdx - firstCharacter | 512;

            case 1376259:
                return slotIdx - firstBlock | 768;

            default:
                return slotIdx;
        }
    }

    private static void initCellGrid(int w, int h) {
        // The +1 keeps a coordinate exactly at the map edge inside the grid.
        cellCols = (w / CELL_SIZE) + 1;
        cellRows = (h / CELL_SIZE) + 1;
        cellActors = new byte[cellCols * cellRows * CELL_CAPACITY];
        // Only the count byte of each cell needs to be zero. Id bytes past the count are never
        // read.
        for (int i = (cellActors.length - CELL_CAPACITY); i >= 0; i -= CELL_CAPACITY)
            cellActors[i] = 0;

    }

    private static void releaseCellGrid() {
        cellActors = null;
    }

    // Each cell holds a count byte followed by the ids of the actors in it
    private static void addToCell(Actor actor) {
        // A wide actor is entered in consecutive cells of one row, starting half a map unit right
        // of its left edge. The loop runs 1 + ceil(width / CELL_SIZE) times: a width of 3 units
        // (196608) fills 3 cells.
        if (actor.kind == 4325380) {
            // Wide actors are entered into every cell they cover horizontally
            int cellX = (actor.posX - (actor.width >> 1) + 65536) / CELL_SIZE;
            int cellY = actor.posY / CELL_SIZE;
            actor.cellCol = cellX;
            actor.cellRow = cellY;
            int cell = (cellY * cellCols + cellX) * CELL_CAPACITY;
            int covered = -CELL_SIZE;

            do {
                byte count = cellActors[cell];
                cellActors[cell + 1 + count] = (byte) actor.spriteId;
                ++cellActors[cell];
                cell += CELL_CAPACITY;
            } while ((covered += CELL_SIZE) < actor.width);
        } else {
            int cellX = actor.posX / CELL_SIZE;
            int cellY = (actor.posY - (actor.height >> 1)) / CELL_SIZE;
            // Actors outside the grid are not entered, and cellCol/cellRow keep their previous cell.
            if (cellX >= 0 && cellY >= 0 && cellX < cellCols && cellY < cellRows) {
                actor.cellCol = cellX;
                actor.cellRow = cellY;
                int cell = (cellY * cellCols + cellX) * CELL_CAPACITY;
                byte count = cellActors[cell];
                cellActors[cell + 1 + count] = (byte) actor.spriteId;
                ++cellActors[cell];
            }
        }
    }

    private static void removeFromCell(Actor actor) {
        int cell = (actor.cellRow * cellCols + actor.cellCol) * CELL_CAPACITY;
        if (actor.kind == 4325380) {
            int covered = -CELL_SIZE;

            do {
                byte count = cellActors[cell];

                for (int i = 0; i < count; i++) {
                    if ((cellActors[cell + 1 + i] & 255) == actor.spriteId) {
                        // Shifts later ids down one place, closing the gap and keeping their
                        // order.
                        for (int j = i + 1; j < count; j++) {
                            cellActors[cell + j] = cellActors[cell + j + 1];
                        }

                        --cellActors[cell];
                        break;
                    }
                }

                cell += CELL_CAPACITY;
            } while ((covered += CELL_SIZE) < actor.width);
            return;
        }

        byte count = cellActors[cell];

        for (int i = 0; i < count; i++) {
            if ((cellActors[cell + 1 + i] & 255) == actor.spriteId) {
                for (int j = i + 1; j < count; j++) {
                    cellActors[cell + j] = cellActors[cell + j + 1];
                }

                --cellActors[cell];
                return;
            }
        }
    }

    private static void updateCell(Actor actor) {
        if (actor.kind == 4325380) {
            // The cell is recomputed with the same formulas as addToCell. The actor is only moved
            // when its cell actually changed.
            if (actor.cellCol == (actor.posX - actor.halfWidth + 65536) / CELL_SIZE && actor.cellRow == actor.posY / CELL_SIZE) {
                return;
            }
        } else if (actor.cellCol == actor.posX / CELL_SIZE && actor.cellRow == (actor.posY - actor.halfHeight) / CELL_SIZE) {
            return;
        }

        removeFromCell(actor);
        addToCell(actor);
    }

    /**
     * Levels 0..4 start at slot 1 and levels 5 and up at slot 57, counted from level 5's first
     * stage. Each level takes one slot plus two per stage. Example: level 2 with levelSlots[4] =
     * 6 gives 1 + 2 + 12 = 15.
     */
    private static int computeSlotBase(int level) {
        int offset = level;
        int base = 1;
        byte firstOffset = 0;
        if (level >= 5) {
            base = 57;
            firstOffset = levelSlots[10];
            offset -= 5;
        }

        return base + offset + (levelSlots[level * 2] - firstOffset) * 2;
    }

    private static void selectLevel(int level) {
        levelLoaded = true;
        currentLevel = level;
        // Each resource slot is three ints in dataOffsets starting at RES_SLOT_BASE.
        levelDefs = readIntResource(dataOffsets[RES_SLOT_BASE + computeSlotBase(level) * 3], dataOffsets[RES_SLOT_BASE + (computeSlotBase(level) * 3 + 1)], dataOffsets[RES_SLOT_BASE + (computeSlotBase(level) * 3 + 2)], null);
        stageRecordPos = new int[8];
        stageCount = 0;
        goalSum = 0;
        if (levelDefs.length > 0) {
            for (int i = 0; i < levelDefs[0]; i++) {
                int entry = levelDefs[i];
                // Type 10 records carry an id in their low 16 bits, and stageRecordPos maps that id to
                // the record's data. stageRecordPos has 8 entries, so ids must be 0..7.
                if (levelDefs[entry] == 10) {
                    levelDefs[entry + 1] &= 65535;
                    stageRecordPos[levelDefs[entry + 1]] = entry + 2;
                    stageCount++;
                }
            }
        }

        // Sums field 2 of the records with ids 1..stageCount.
        for (int i = 0; i < stageCount; i++) {
            goalSum += levelDefs[stageRecordPos[i + 1] + 2];
        }

        hubReturnY = -1;
        hubReturnX = -1;
    }

    private static void updateClearFlag() {
        scriptGlobals[6] = 1;
        if (!timeMode) {
            // The clear flag needs status 2 or more on the first stageCount - 1 entries, unless
            // timeMode is set.
            for (int i = 0; i < stageCount - 1; i++) {
                if (stageRating(i) < 2) {
                    scriptGlobals[6] = 0;
                    return;
                }
            }
        }
    }

    private static void unloadLevelData() {
        levelLoaded = false;
        stageRecordPos = null;
        levelDefs = null;
    }

    private static void startStage(int stage) {
        currentStage = stage;
        queuedSound = -1;
        // loadingState 0 means no load is in progress. It is set to 2 while loading so the status
        // message is shown once, then cleared at the end.
        if (loadingState == 0) {
            loadingState = LOADING_SHOWN;
            showLoadingNow();
        }
        stepClock = 0;
        stageTime = 0;
        contextTick = -1;
        contextAction = 0;
        hitFxTick = -100000;
        lastHitTick = -100000;
        // stageResults holds two ints per stage, and the second is the bonus time.
        prevBestTime = stageResults[(levelSlots[currentLevel * 2] + currentStage) * 2 + 1];
        stageTimed = timeMode;
        clearBoxShown = false;
        // Resets actorCount before loadStageMap fills the sprite slots.
        initSprites();

        int resourceSlot = (computeSlotBase(currentLevel) + 1 + currentStage * 2) * 3;
        byte[] levelBytes = readByteResource(dataOffsets[RES_SLOT_BASE + resourceSlot], dataOffsets[RES_SLOT_BASE + (resourceSlot + 1)], dataOffsets[RES_SLOT_BASE + (resourceSlot + 2)], null);

        loadStageMap(levelBytes);
        // depthOrder, touchedUntil and the cell grid are sized from actorCount, so they must
        // follow loading and sorting.
        sortAndIndexObjects();
        depthOrder = new int[actorCount];

        for (int i = 0; i < actorCount; ++i) {
            depthOrder[i] = i;
        }

        // Holds one cooldown for every ordered pair of actors: 20 actors need 400 entries.
        touchedUntil = new int[actorCount * actorCount];

        for (int i = 0; i < touchedUntil.length; ++i) {
            touchedUntil[i] = 0;
        }

        initCellGrid(mapCols * 65536, mapRows * 65536);

        for (int i = 0; i < actorCount; ++i) {
            addToCell(actors[i]);
        }

        companionSlots = new int[4];

        for (int i = 0; i < 4; ++i) {
            companionSlots[i] = -1;
        }

        stepAccum = 0;
        jumpBuffer = -1;
        actionPressed = false;
        downPressed = false;
        stageFailed = false;
        // Starting 3000 ticks back makes the hit cooldown count as already elapsed on the first
        // frame.
        lastHitTick = stepClock - HIT_COOLDOWN;
        livesLeft = 3;
        pendingWarp = -1;
        cutsceneOn = false;
        letterboxTime = -500;
        cutsceneSkip = 0;
        cameraMode = 1;
        cameraMaxLead = 114688;
        nextCameraMode = -1;
        cameraWaiters = 0;
        updateCamera();
        // Copies the view position that prepareView set.
        cameraPrevX = cameraPosX;
        cameraPrevY = cameraPosY;
        endedByCollecting = false;
        dialogShown = false;
        arrowShown = false;
        if (currentLevel == 7) {
            scriptGlobals[8] = 1;
            scriptGlobals[9] = 0;
        } else {
            scriptGlobals[8] = 0;
            scriptGlobals[9] = 1;
        }

        loadStageScript(currentLevel, currentStage);
        // Reads firstBlock and lastBlock only after loadStageScript.
        scriptGlobals[0] = firstBlock;
        scriptGlobals[1] = lastBlock;
        scriptGlobals[3] = 0;
        scriptGlobals[7] = 0;
        startThread(scriptCode[0]);
        // introSeen marks that the stage's second sound has played, so it plays only on the
        // first entry.
        if (scriptCode[1] >= 0 && introSeen[levelSlots[currentLevel * 2] + currentStage] == 0) {
            startThread(scriptCode[1]);
            introSeen[levelSlots[currentLevel * 2] + currentStage] = 1;
        }

        if (currentLevel < 10) {
            stopSound();
            playSoundEffect(24, 220, 1);
        }

        loadingState = 0;
    }

   private static void freeStageData() {
      releaseSprites();
      levelData = null;
      blockedCells = null;
      floorEdges = null;
      warpPoints = null;
      depthOrder = null;
      touchedUntil = null;
      releaseCellGrid();
      companionSlots = null;
      clearRegionGraph();
      // partHeap and shapeCellIndex are released only when loadStageMap called indexShapeCells for
      // this level.
      if (backgroundShape >= 0) {
         partHeap = null;
         shapeCellIndex = null;
      }
   }

   private static void restartStage() {
      freeStageData();
      startStage(currentStage);
   }

   // insertion sort of the draw order by bottom edge, with a small tolerance
   private static void sortDrawOrder() {
      // The sort covers depthOrder[0..lastBlock + platformCount], so depthOrder needs at least
      // that many entries.
      for(int i = 1; i <= lastBlock + platformCount; ++i) {
         int current = depthOrder[i];
         int slot;
         for(slot = i; slot > 0 && actors[depthOrder[slot - 1]].posY > actors[current].posY + 4096; --slot) {
            depthOrder[slot] = depthOrder[slot - 1];
         }

         depthOrder[slot] = current;
      }
   }

   /**
    * Flips the four blockedCells entries that cover this tile and sets the floorEdges sub-rows just
    * above and just below it. blockedCells holds two rows per tile row, each mapCols + 1 wide, so
    * the same entry can be shared with a neighbouring tile. Because the entries are flipped, not
    * set, applying this twice to one tile restores the previous state.
    */
   private static void toggleSolidTile(int x, int y, boolean edge) {
      int index1 = y * 2 * (mapCols + 1) + x;
      blockedCells[index1] = !blockedCells[index1];
      int index2 = y * 2 * (mapCols + 1) + x + 1;
      blockedCells[index2] = !blockedCells[index2];
      int index3 = (y * 2 + 1) * (mapCols + 1) + x;
      blockedCells[index3] = !blockedCells[index3];
      int index4 = (y * 2 + 1) * (mapCols + 1) + x + 1;
      blockedCells[index4] = !blockedCells[index4];
      if (y > 0) {
         // This is the last of the four floorEdges sub-rows of the tile above. The y > 0 guard keeps
         // the index inside the array.
         floorEdges[(y * 4 - 1) * mapCols + x] = edge;
      }

      if (y < mapRows - 1) {
         // This is the first floorEdges sub-row of the tile below. It is skipped on the bottom row.
         floorEdges[(y * 4 + 4) * mapCols + x] = edge;
      }
   }

   /**
    * Same as toggleSolidTile, but only for the upper half row of blockedCells. The lower edge is
    * set at sub-row 2 inside the tile itself.
    */
   private static void toggleTopHalfTile(int x, int y, boolean edge) {
      int index1 = y * 2 * (mapCols + 1) + x;
      blockedCells[index1] = !blockedCells[index1];
      int index2 = y * 2 * (mapCols + 1) + x + 1;
      blockedCells[index2] = !blockedCells[index2];
      if (y > 0) {
         floorEdges[(y * 4 - 1) * mapCols + x] = edge;
      }

      floorEdges[(y * 4 + 2) * mapCols + x] = edge;
   }

   private static void setDoorClosed(int platform, boolean active, boolean notify) {
      int state = active ? 1 : 0;
      int current;
      // A state of 2 freezes the platform. Calls that do not change the state return early,
      // because toggleSolidTile would otherwise undo the solid cells set by the previous call.
      if ((current = doorData[platform * 6 + 3]) != 2 && current != state) {
         doorData[platform * 6 + 3] = state;
         int column = doorData[platform * 6];
         int top = doorData[platform * 6 + 1];
         int length = doorData[platform * 6 + 2];

         for(int row = top; row < top + length; ++row) {
            toggleSolidTile(column, row, active);
         }

         if (active) {
            // push actors overlapping the closed platform out to the nearer side
            int left;
            // The platform spans one tile in x and length tiles in y, in 16.16 fixed point. For
            // example, column 3 gives left 196608 and right 262144.
            int right = (left = doorData[platform * 6] * 65536) + 65536;
            int upper;
            int lower = (upper = doorData[platform * 6 + 1] * 65536) + doorData[platform * 6 + 2] * 65536;

            // Only sprites 0..lastBlock are pushed out.
            for(int i = 0; i <= lastBlock; ++i) {
               int actorLeft = actors[i].posX - actors[i].halfWidth;
               int actorRight = actors[i].posX + actors[i].halfWidth;
               if (actors[i].posY >= upper && actors[i].posY - actors[i].height <= lower && actorRight >= left && actorLeft <= right) {
                  // An actor whose centre lies left of the column midpoint ends with its right
                  // edge one unit left of the platform. Otherwise its left edge is placed on the
                  // platform's right edge.
                  if (actors[i].posX < left + 32768) {
                     actors[i].posX += left - actorRight - 1;
                  } else {
                     actors[i].posX += right - actorLeft;
                  }
               }
            }
         }

         if (notify && doorData[platform * 6 + 5] > 0) {
            startThread(doorData[platform * 6 + 5], platform, state);
         }
      }
   }

   /**
    * Layout of data: bytes 0-1 hold backgroundShape, byte 2 the width and byte 3 the height. From
    * offset 4 come width*height tile bytes in row-major order, then counted sections in a fixed
    * order. For example, a 3x2 map puts its tiles at 4..9 and the start position at 10.
    */
   private static void loadStageMap(byte[] data) {
      backgroundShape = (data[0] & 255) << 8 | data[1];
      if (backgroundShape >= 0) {
         indexShapeCells(backgroundShape);
      }

      int actorPos = 2;
      // The two increments move actorPos to offset 4, where the tile bytes begin.
      ++actorPos;
      mapCols = data[2] & 255;
      ++actorPos;
      mapRows = data[3] & 255;
      levelData = new byte[mapCols * mapRows];

      for(int i = levelData.length - 1; i >= 0; --i) {
         levelData[i] = 0;
      }

      blockedCells = new boolean[(mapCols + 1) * mapRows * 2];

      for(int i = blockedCells.length - 1; i >= 0; --i) {
         blockedCells[i] = false;
      }

      floorEdges = new boolean[mapCols * mapRows * 4];

      for(int i = floorEdges.length - 1; i >= 0; --i) {
         floorEdges[i] = false;
      }

      regionCount = 112;
      collectibleCount = 0;
      firstBlock = actorCount;

      // The tile grid is read three times, each pass starting from offset 4. Ground actors are
      // added first so that they occupy firstBlock..lastBlock, collectibles next, and tile sprites
      // last.
      for(int y = 0; y < mapRows; ++y) {
         for(int x = 0; x < mapCols; ++x) {
            int tile;
            if ((tile = data[actorPos++] & 255) >= 36 && tile <= 41) {
               // Sprites are positioned at the tile's horizontal centre. Their bottom edge is one
               // unit above the next row, for example (y + 1) * 65536 - 1.
               int actor = spawnActor(1376259, x * 65536 + 32768, (y + 1) * 65536 - 1, 54000, 54000, -1);
               actors[actor].kindIndex = tile - 36;
            }
         }
      }

      lastBlock = actorCount - 1;
      int collectiblePos = 4;
      collectedMask = stageResults[(levelSlots[currentLevel * 2] + currentStage) * 2];
      int collectedBits = collectedMask;
      firstCollectible = actorCount;
      scriptGlobals[4] = 0;

      for(int y = 0; y < mapRows; ++y) {
         for(int x = 0; x < mapCols; ++x) {
            int tile;
            if ((tile = data[collectiblePos++] & 255) == 42) {
               int actor = spawnActor(2621447, x * 65536 + 32768, (y + 1) * 65536 - 1, 65534, 65534, -1);
               actors[actor].kindIndex = collectibleCount;
               // one bit per collectible marks it as already taken
               if ((collectedBits & 1) != 0) {
                  actors[actor].active = false;
                  // Backdating animStart by 3100 ticks places a taken item well past any time
                  // measured from its spawn.
                  actors[actor].animStart = stepClock - 3100;
                  ++scriptGlobals[4];
               }

               ++collectibleCount;
               collectedBits >>= 1;
            }
         }
      }

      // With no collectibles at all, 0 == 0, so hadAllCollected is true.
      hadAllCollected = scriptGlobals[4] == collectibleCount;
      int pos = 4;
      firstItem = actorCount;
      int cell = 0;

      for(int y = 0; y < mapRows; ++y) {
         int x = 0;
         while(x < mapCols) {
            int tile;
            if ((tile = data[pos++] & 255) == 0) {
               // Tiles 36-42 and 88-102 become sprites and leave their cell at 0. Bytes not
               // covered by any range also stay 0.
               levelData[cell] = 4;
            } else if (tile >= 1 && tile <= 5) {
               levelData[cell] = (byte)(1 + (tile - 1));
            } else if (tile >= 6 && tile <= 11) {
               levelData[cell] = (byte)(32 + (tile - 6));
               boolean[] cells1 = blockedCells;
               int index1 = y * 2 * (mapCols + 1) + x;
               cells1[index1] = !cells1[index1];
               boolean[] cells2 = blockedCells;
               int index2 = y * 2 * (mapCols + 1) + x + 1;
               cells2[index2] = !cells2[index2];
               if (y > 0) {
                  floorEdges[(y * 4 - 1) * mapCols + x] = true;
               }

               floorEdges[(y * 4 + 2) * mapCols + x] = true;
            } else if (tile >= 12 && tile <= 17) {
               levelData[cell] = (byte)(16 + (tile - 12));
               boolean[] cells1 = blockedCells;
               int index1 = y * 2 * (mapCols + 1) + x;
               cells1[index1] = !cells1[index1];
               boolean[] cells2 = blockedCells;
               int index2 = y * 2 * (mapCols + 1) + x + 1;
               cells2[index2] = !cells2[index2];
               boolean[] cells3 = blockedCells;
               int index3 = (y * 2 + 1) * (mapCols + 1) + x;
               cells3[index3] = !cells3[index3];
               boolean[] cells4 = blockedCells;
               int index4 = (y * 2 + 1) * (mapCols + 1) + x + 1;
               cells4[index4] = !cells4[index4];
               if (y > 0) {
                  floorEdges[(y * 4 - 1) * mapCols + x] = true;
               }

               if (y < mapRows - 1) {
                  floorEdges[(y * 4 + 4) * mapCols + x] = true;
               }
            } else if (tile >= 18 && tile <= 23) {
               levelData[cell] = (byte)(48 + (tile - 18));
               if (y > 0) {
                  floorEdges[(y * 4 - 1) * mapCols + x] = true;
               }
            } else if (tile >= 24 && tile <= 29) {
               levelData[cell] = (byte)(80 + (tile - 24));
            } else if (tile >= 30 && tile <= 33) {
               levelData[cell] = (byte)(64 + (tile - 30));
            } else if (tile >= 34 && tile <= 35) {
               // Tile 34 maps to code 68 and tile 35 to code 69, so this continues the range of
               // 30-33.
               levelData[cell] = (byte)(64 + (tile - 30));
               if (y > 0) {
                  floorEdges[(y * 4 - 1) * mapCols + x] = true;
               }
            } else if (tile >= 73 && tile <= 87) {
               levelData[cell] = (byte)(96 + (tile - 73));
            } else if (tile >= 103 && tile <= 118) {
               levelData[cell] = (byte)(112 + (tile - 103));
               // Values from 112 up need & 255 because codes above 127 are stored as negative
               // bytes.
               if ((levelData[cell] & 255) > regionCount) {
                  regionCount = levelData[cell] & 255;
               }
            } else if (tile >= 88 && tile <= 102) {
               int actor = spawnActor(2621446, x * 65536 + 32768, (y + 1) * 65536 - 1, 65534, 65534, -1);
               actors[actor].kindIndex = tile - 88;
            } else if (tile >= 43 && tile <= 72) {
               if ((tile - 43 & 1) == 1) {
                  levelData[cell] = (byte)(176 + (tile - 43) / 2);
                  toggleTopHalfTile(x, y, true);
               } else {
                  levelData[cell] = (byte)(160 + (tile - 43) / 2);
                  toggleSolidTile(x, y, true);
               }
            }

            ++x;
            ++cell;
         }
      }

      scriptGlobals[5] = collectibleCount;
      lastItem = actorCount - 1;
      // regionCount starts at 112, so the result is the highest code in 112-127 minus 111. With
      // none present it is 1; tile 118 gives code 127, which gives 16.
      regionCount -= 111;
      regionScripts = new short[regionCount];

      for(int i = 0; i < regionCount; ++i) {
         regionScripts[i] = 0;
      }

      buildRegionGraph();
      byte startX = data[pos++];
      byte startY = data[pos++];
      byte startScript = data[pos++];
      // The three start bytes (x, y, script) follow the tile grid directly.
      int player = spawnActor(1376257, startX * 65536 + 32768, (startY + 1) * 65536 - 1, 60000, 60000, -1);
      actors[player].speedY = -15000;
      // With timeMode set, the player's size and frames come from playerTemplate, not from a script.
      // This uses 26 entries: width, height, 9 x/y pairs and 6 ids.
      if (timeMode) {
         int dataPos = 0;
         Actor actor = actors[player];
         actor.width = (playerTemplate[dataPos++] << 16) / 10 - 2;
         actor.height = (playerTemplate[dataPos++] << 16) / 10 - 2;
         actor.halfWidth = actor.width >> 1;
         actor.halfHeight = actor.height >> 1;

         for(int i = 0; i < 9; ++i) {
            actor.animIds[i] = playerTemplate[dataPos++];
            actor.animDurations[i] = playerTemplate[dataPos++];
         }

         for(int i = 0; i < 6; ++i) {
            actor.speakerStyle[i] = playerTemplate[dataPos++];
         }
      } else {
         applySpriteData(player, startScript);
      }

      characterTouchScript = 0;
      blockTouchScript = 0;
      characterMeetScript = 0;
      characterBlockScript = 0;
      // A stored position overrides the start position on stage 0. Both values are then reset to
      // -1 so they are used only once.
      if (currentStage == 0 && hubReturnX >= 0) {
         actors[player].posX = hubReturnX;
         actors[player].posY = hubReturnY;
         hubReturnY = -1;
         hubReturnX = -1;
      }

      doorCount = data[pos++];
      // Each platform entry is 6 ints: column, top, length, state, a value set by a script of kind
      // 8, and an event id.
      doorData = new int[doorCount * 6];

      for(int i = 0; i < doorCount; ++i) {
         byte column = data[pos++];
         byte top = data[pos++];
         byte length = data[pos++];
         byte script = data[pos++];
         doorData[i * 6] = column;
         doorData[i * 6 + 1] = top;
         doorData[i * 6 + 2] = length;
         doorData[i * 6 + 4] = -1;
         doorData[i * 6 + 5] = 0;
         applySpriteData(i, script);

         for(int k = 0; k < length; ++k) {
            levelData[(top + k) * mapCols + column] = (byte)(144 + i);
         }

         // The state is set to 0 first so the activate call sees a change and applies the solid
         // cells. notify false keeps events from firing during loading. The state then ends at 2.
         doorData[i * 6 + 3] = 0;
         setDoorClosed(i, true, false);
         doorData[i * 6 + 3] = 2;
      }

      warpCount = data[pos++];
      warpPoints = new int[warpCount * 2];

      for(int i = 0; i < warpCount; ++i) {
         byte bounceX = data[pos++];
         byte bounceY = data[pos++];
         // Stores the right edge of the tile and its bottom edge.
         warpPoints[i * 2] = (bounceX + 1) * 65536;
         warpPoints[i * 2 + 1] = (bounceY + 1) * 65536 - 1;
      }

      firstPlatform = actorCount;
      platformCount = data[pos++];

      for(int i = 0; i < platformCount; ++i) {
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
         applySpriteData(actor = spawnActor(4325380, fromX * 65536 + span * 32768, fromY * 65536 + 16, span * 65536 - 2, 16, -1), script);
         actors[actor].valueN = actors[actor].posX;
         actors[actor].valueO = actors[actor].posY;
         actors[actor].valueP = actors[actor].valueN + (toX - fromX) * 65536;
         actors[actor].valueR = actors[actor].valueO + (toY - fromY) * 65536;
         if (period > 0) {
            // Example: a move of 2 tiles with period 10 gives 131072 * 30 / 1000 = 3932 per tick.
            // A period of 0 leaves the sprite still and avoids dividing by zero.
            actors[actor].speedX = (toX - fromX) * 65536 * TICK_MS / (period * 100);
            actors[actor].speedY = (toY - fromY) * 65536 * TICK_MS / (period * 100);
         } else {
            actors[actor].speedX = 0;
            actors[actor].speedY = 0;
         }

         actors[actor].kindIndex = i;
         actors[actor].aiState = period > 0 ? 3 : 0;
      }

      firstKey = actorCount;
      keyCount = data[pos++];
      keyData = new int[keyCount * 2];

      for(int i = 0; i < keyCount; ++i) {
         keyData[i * 2] = 0;
         keyData[i * 2 + 1] = -1;
         byte lockX = data[pos++];
         byte lockY = data[pos++];
         byte script = data[pos++];
         int actor = spawnActor(2621445, lockX * 65536 + 32768, (lockY + 1) * 65536 - 1, 65534, 65534, -1);
         actors[actor].kindIndex = i;
         applySpriteData(actor, script);
      }

      switchCount = data[pos++];
      switchData = new int[switchCount * 5];

      for(int i = 0; i < switchCount; ++i) {
         byte switchX = data[pos++];
         byte switchY = data[pos++];
         byte script = data[pos++];
         // Codes 128 + i, and 144 + i for platforms, mark these cells so a cell can be traced back
         // to its table row.
         levelData[switchY * mapCols + switchX] = (byte)(128 + i);
         switchData[i * 5] = switchX;
         switchData[i * 5 + 1] = switchY;
         switchData[i * 5 + 2] = 0;
         switchData[i * 5 + 3] = -1;
         switchData[i * 5 + 4] = 0;
         applySpriteData(i, script);
      }

      characterCount = data[pos++];
      firstCharacter = actorCount;

      for(int i = 0; i < characterCount; ++i) {
         byte doorX = data[pos++];
         byte doorY = data[pos++];
         byte script = data[pos++];
         byte delay = data[pos++];
         int actor;
         applySpriteData(actor = spawnActor(1376258, doorX * 65536 + 32768, (doorY + 1) * 65536 - 1, 60000, 60000, -1), script);
         actors[actor].kindIndex = i;
         // The stored count is one less than the number of points, because point 0 is the door's
         // own tile.
         int pointCount = data[pos++] + 1;
         actors[actor].waypointCount = pointCount;
         actors[actor].waypoints = new int[2 * pointCount];
         actors[actor].waypoints[0] = doorX;
         actors[actor].waypoints[1] = doorY;

         for(int k = 1; k < pointCount; ++k) {
            byte pointX = data[pos++];
            byte pointY = data[pos++];
            actors[actor].waypoints[k * 2] = pointX;
            actors[actor].waypoints[k * 2 + 1] = pointY;
         }

         setActorState(actors[actor], delay);
         actors[actor].startState = delay;
         actors[actor].wait = delay;
         actors[actor].targetIds = new int[16];
         actors[actor].resumeState = -1;
      }

      itemScriptCount = data[pos++];

      for(int i = 0; i < itemScriptCount; ++i) {
         byte script = data[pos++];

         // The script applies to every tile sprite sharing kindIndex i, not only the first one.
         for(int k = 0; k < actorCount; ++k) {
            if (actors[k].kind == 2621446 && actors[k].kindIndex == i) {
               applySpriteData(k, script);
            }
         }
      }

      blockScriptCount = data[pos++];

      for(int i = 0; i < blockScriptCount; ++i) {
         byte script = data[pos++];

         for(int k = 0; k < actorCount; ++k) {
            if (actors[k].kind == 1376259 && actors[k].kindIndex == i) {
               applySpriteData(k, script);
            }
         }
      }

      gateCount = data[pos++];
      gateData = new int[gateCount * 5];

      for(int i = 0; i < gateCount; ++i) {
         byte markerX = data[pos++];
         byte markerY = data[pos++];
         byte script = data[pos++];
         gateData[i * 5] = markerX;
         gateData[i * 5 + 1] = markerY;
         gateData[i * 5 + 2] = 1;
         gateData[i * 5 + 3] = -1;
         gateData[i * 5 + 4] = 0;
         applySpriteData(i, script);
         int block = gateData[i * 5 + 3];
         if (backgroundShape >= 0 && block >= 0) {
            // Clears bit 0x4000 of the marker's block. The result is narrowed back to a short.
            dataBlocks[backgroundShape >>> 11][block] &= 0xbfff;
         }
      }

      // The last byte is read without advancing pos.
      byte collectibleScript = data[pos];

      for(int i = 0; i < actorCount; ++i) {
         if (actors[i].kind == 2621447) {
            applySpriteData(i, collectibleScript);
         }
      }
   }

   /**
    * The meaning of target depends on the script kind: kinds 0, 1, 2, 5, 6, 7 and 9 treat it as a
    * sprite index, 3 as a switch row in switchData, 4 as a marker row in gateData, and 8 as a
    * platform row in doorData. Callers must pass the matching kind of index. A negative script,
    * such as a data byte of 0x80 or above read as signed, means no script and does nothing.
    */
   private static void applySpriteData(int target, int script) {
      if (script < 0) {
         return;
      }

      int pos = levelDefs[script];
      int kind;
      switch(kind = levelDefs[pos++]) {
      case 0:
      case 1: {
         Actor actor;
         (actor = actors[target]).width = (levelDefs[pos++] << 16) / 10 - 128;
         actor.height = (levelDefs[pos++] << 16) / 10 - 128;
         actor.halfWidth = actor.width >> 1;
         actor.halfHeight = actor.height >> 1;
         if (kind == 1) {
            actor.valueH = levelDefs[pos++];
            actor.sightRange = levelDefs[pos++];
            actor.valueJ = levelDefs[pos++];
            actor.valueK = levelDefs[pos++];
         }

         for(int i = 0; i < 9; ++i) {
            actor.animIds[i] = levelDefs[pos++];
            actor.animDurations[i] = levelDefs[pos++];
         }

         for(int i = 0; i < 6; ++i) {
            actor.speakerStyle[i] = levelDefs[pos++];
         }

         if (kind == 1) {
            for(int i = 0; i < 10; ++i) {
               actor.aiParams[i] = levelDefs[pos++];
            }

            // For example, 15 gives 98304, which is 1.5 tiles in 16.16 fixed point.
            actor.maxSpeed = actor.aiParams[2] * 65536 / 10;
            actor.aiParams[9] *= 100;
            return;
         }

         return;
      }
      case 2: {
         Actor actor;
         (actor = actors[target]).width = (levelDefs[pos++] << 16) / 10 - 128;
         actor.height = (levelDefs[pos++] << 16) / 10 - 128;
         actor.iconId = levelDefs[pos];
         return;
      }
      case 3:
         switchData[target * 5 + 3] = levelDefs[pos];
         return;
      case 4:
         // sign bit of the value carries an extra flag
         gateData[target * 5 + 2] |= levelDefs[pos] < 0 ? 2 : 0;
         gateData[target * 5 + 3] = levelDefs[pos] & 0x7fffffff;
         return;
      case 5:
      case 6:
      case 7: {
         actors[target].iconId = levelDefs[pos];
         return;
      }
      case 8:
         doorData[target * 6 + 4] = levelDefs[pos];
         break;
      case 9: {
         Actor actor;
         (actor = actors[target]).iconId = levelDefs[pos];
         keyData[actor.kindIndex * 2 + 1] = actor.iconId;
         return;
      }
      default:
         break;
      }
   }

    /**
     * This is a stable sort on the unsigned low 16 bits, after which spriteId is renumbered.
     * 1376258 is 0x150002, 1376259 is 0x150003, 4325380 is 0x420004, 2621445 is 0x280005 and
     * 2621446 is 0x280006, so their low halves 2 to 6 put each type into one contiguous run in that
     * order.
     */
    private static void sortAndIndexObjects() {
        // Simple insertion sort by type (low 16 bits, unsigned)
        for (int i = 1; i < actorCount; ++i) {
            Actor key = actors[i];
            int j = i - 1;
            while (j >= 0 && (actors[j].kind & 0xffff) > (key.kind & 0xffff)) {
                actors[j + 1] = actors[j];
                --j;
            }
            actors[j + 1] = key;
        }
        for (int i = 0; i < actorCount; ++i)
            actors[i].spriteId = i;

        // Record the index ranges of each object type group
        int p = 1;
        // Runs are matched on the full type, starting after slot 0. A missing type gives an empty
        // run whose start equals the next start. lastBlock and lastItem are inclusive ends,
        // and firstCollectible is the first index after the 2621446 run.
        firstCharacter = p;
        while (p < actorCount && actors[p].kind == 1376258) ++p;

        firstBlock = p;
        while (p < actorCount && actors[p].kind == 1376259) ++p;
        lastBlock = p - 1;

        firstPlatform = p;
        while (p < actorCount && actors[p].kind == 4325380) ++p;
        firstKey = p;

        while (p < actorCount && actors[p].kind == 2621445) ++p;
        firstItem = p;
        while (p < actorCount && actors[p].kind == 2621446) ++p;
        lastItem = p - 1;
        firstCollectible = p;
    }

    /**
     * The matrix is actorCount by actorCount and kept symmetric. A pair stays reachable until 300
     * ticks after linking. Both indices must be below actorCount.
     */
    private static void markTouched(int a, int b) {
        touchedUntil[a * actorCount + b] = touchedUntil[b * actorCount + a] = stepClock + 300;
    }

    private static boolean recentlyTouched(int a, int b) {
        return touchedUntil[a * actorCount + b] >= stepClock || actors[a].linkedId == b || actors[b].linkedId == a;
    }

    private static void pickUpKey(Actor t) {
        keyData[t.kindIndex * 2] = 1;
        t.active = false;

        fireHook(0, t.kindIndex);
        itemGlideTick = stepClock;
        // Converts 16.16 tile units to pixels at 20 px per tile and centres a 176 by 219 view. For
        // example, a camera at tile 3.0 gives 60 - 88 = -28, which clamps to 0. The upper clamp
        // runs second, so it decides when both apply.
        int sx = (cameraPosX * 20 >> 16) - 88;
        int sy = (cameraPosY * 20 >> 16) - 109;

        if (sx < 0) sx = 0;
        if (sy < 0) sy = 0;

        if (sx + 176 > mapCols * 20) sx = mapCols * 20 - 176;
        if (sy + 219 > mapRows * 20)
            sy = mapRows * 20 - 219;

        // The target is in pixels relative to that clamped view origin.
        itemGlideX = ((t.posX + t.halfWidth) * 20 >> 16) - sx;
        itemGlideY = ((t.posY - t.halfHeight) * 20 >> 16) - sy;
        itemGlideSlot = t.kindIndex;
    }

    private static void pickUpItem(Actor t) {
        t.active = false;
        fireHook(1, 0x600 | t.kindIndex);
        companionGlideTick = stepClock;
        int sx = (cameraPosX * 20 >> 16) - 88;
        int sy = (cameraPosY * 20 >> 16) - 109;

        if (sx < 0) sx = 0;
        if (sy < 0) sy = 0;
        if (sx + 176 > mapCols * 20) {
            sx = mapCols * 20 - 176;
        }
        if (sy + 219 > mapRows * 20)
            sy = mapRows * 20 - 219;

        companionGlideX = ((t.posX - t.halfWidth) * 20 >> 16) - sx;

        companionGlideY = ((t.posY - t.halfHeight) * 20 >> 16) - sy;
        companionGlideSlot = t.kindIndex;
    }

    private static void pickUpCollectible(Actor t) {
        t.active = false;
        t.animStart = stepClock;
        ++scriptGlobals[4];
        // Each collectible gets one bit counted from firstCollectible. collectedMask is an int, so spriteId -
        // firstCollectible must stay within 0..31 for the bits to be distinct.
        collectedMask |= 1 << (t.spriteId - firstCollectible);

        if (scriptGlobals[4] >= collectibleCount) {
            if (stageResults[(levelSlots[currentLevel * 2] + currentStage) * 2 + 1] > 0) {
                endedByCollecting = true;
                t.animStart = stepClock - 3000;
                completeStage(true);
            }
        }
    }

    private static void onPlayerContact(Actor playerActor, Actor target) {
        switch (target.kind) {
            case 1376258:
                // A zero handler id (characterTouchScript and the others) means no event is queued.
                if (target.aiParams[0] != 0) {
                    launch(playerActor.posX - target.posX, playerActor);
                    hurtPlayer();
                } else if (characterTouchScript > 0) {
                    // Subtraction binds before |, giving 0x200 | (spriteId - firstCharacter). The relative
                    // index stays clear of the tag bit only while it is below 0x200.
                    startThread(characterTouchScript, 0x200 | target.spriteId - firstCharacter);
                }
                break;
            case 1376259:
                if (blockTouchScript > 0) startThread(blockTouchScript, 0x300 | target.kindIndex, target.spriteId);
                break;
            case 2621445:
                pickUpKey(target);
                break;
            case 2621446:
                pickUpItem(target);
                break;
            case 2621447:
                pickUpCollectible(target);
                break;
            default:
                break;
        }
    }

    private static void onCharacterContact(Actor character, Actor other) {
        if (other.kind == 1376258) {
            if (characterMeetScript > 0)
                startThread(characterMeetScript, 0x200 | character.spriteId - firstCharacter, 0x200 | other.spriteId - firstCharacter);
        } else if (other.kind == 1376259) {
            if (characterBlockScript > 0)
                startThread(characterBlockScript, 0x200 | character.spriteId - firstCharacter, 0x300 | other.kindIndex, other.spriteId);
        }
    }

    private static void handleInteraction(Actor actorA, Actor actorB) {
        // Player contact is handled first, then door-type pairs, then two 1376259 actors, and
        // anything else goes to trigger 5. stageFailed suppresses all of them.
        if (stageFailed) return;

        if (actorA.spriteId == 0) {
            onPlayerContact(actorA, actorB);
        } else if (actorB.spriteId == 0) {
            onPlayerContact(actorB, actorA);
        } else if (actorA.kind == 1376258) {
            onCharacterContact(actorA, actorB);
        } else if (actorB.kind == 1376258) {
            onCharacterContact(actorB, actorA);
        } else if (actorA.kind == 1376259 && actorB.kind == 1376259) {
            if (blockMeetScript > 0) startThread(blockMeetScript, 0x300 | actorA.spriteId, 0x300 | actorB.spriteId);
        } else {
            fireHook(5, actorA.spriteId, actorB.spriteId);
        }
    }

    private static boolean moveAndCollide(Actor mover, boolean raiseEvents) {
        // Only types carrying bit 0x40000 move. 1376257 to 1376259 (0x150001 to 0x150003) have it;
        // 0x28xxxx and 0x42xxxx types do not.
        if ((mover.kind & 0x40000) == 0 || mover.frozen)
            return false;

        // Read tile type under actor
        int tileType = 0;
        // X is in 16.16 tile units, so >>16 gives the column. Y uses 0x8000 per half-row, so >>15
        // gives a half-row bounded by mapRows*2, and >>1 of that gives the levelData row.
        if (mover.sweepX >> 16 >= 0 && mover.sweepY >> 15 >= 0 && mover.sweepX >> 16 < mapCols && mover.sweepY >> 15 < mapRows * 2)
            tileType = levelData[(mover.sweepY >> 15 >> 1) * mapCols + (mover.sweepX >> 16)] & 0xff;

        if ((tileType & 0xf0) == 0x40) {
            mover.onLadder = true;
        } else {
            mover.onLadder = false;
            mover.climbing = false;
            if (mover.kind == 1376257)
                mover.animState = 0;
            else if (mover.kind == 1376258) {
                if (mover.aiState == 6)
                    mover.animState = 3;
                else if (mover.aiState == 0)
                    mover.animState = 1;
                else
                    mover.animState = 0;
            }
        }
        // Compute movement delta in scaled units
        long endX = mover.posX, endY = mover.posY;
        long offX = mover.halfWidth, offY = mover.height;

        long curX = mover.sweepX, curY = mover.sweepY;
        boolean collided = false;
        // Each pass moves to the next tile-column or half-row boundary on the leading edge, so a
        // pass crosses at most one boundary. X goes first when |stepX/remDx| < |stepY/remDy|. This
        // is tested as |stepX*remDy| < |stepY*remDx| to avoid dividing, and ties go to Y. For
        // example, remDx=0x20000, remDy=0x8000, stepX=0x4000 and stepY=0x6000 give 0x20000000
        // against 0xC0000000, so X crosses first. Long products keep these from overflowing.
        while (curX != endX || curY != endY) {
            long remDx = endX - curX;
            long remDy = endY - curY;
            long stepX = 0, stepY = 0;
            boolean stepXOK = false, stepYOK = false;

            if (remDx < 0) {
                // 0x200000 is 32 whole columns (64 half-rows in Y). It is added on both sides, so
                // it changes neither the comparison nor the fraction.
                long before = curX + 0x200000 - offX >> 16;
                long after = endX + 0x200000 - offX >> 16;
                if (before > after) {
                    // This lands 2 units past the boundary inside the next column. A stop adds the
                    // 2 back, leaving the edge exactly on the boundary.
                    stepX = -(curX + 0x200000 - offX & 0xFFFF) - 2;
                    stepXOK = true;
                } else stepX = remDx;
            } else if (remDx > 0) {
                long before = curX + offX >> 16;
                long after = endX + offX >> 16;
                if (before < after) {
                    // This lands 1 unit past the boundary. A stop subtracts 2, leaving the edge 1
                    // unit short of it.
                    stepX = 0x10000 - (curX + offX & 0xFFFF) + 1;
                    stepXOK = true;
                } else stepX = remDx;
            }

            if (remDy < 0) {
                long before = curY + 0x200000 - offY >> 15;
                long after = endY + 0x200000 - offY >> 15;
                if (before > after) {
                    stepY = -(curY + 0x200000 - offY & 0x7FFF) - 1;
                    stepYOK = true;
                } else stepY = remDy;
            } else {
                // Downward motion tests curY alone, which is the feet. A zero remDy also falls
                // here and leaves stepYOK false, so Y is never divided by a zero remainder.
                if (curY >> 15 < endY >> 15) {
                    // This lands exactly on the half-row boundary; a landing then backs off 2
                    // units.
                    stepY = 0x8000 - (curY & 0x7FFF);
                    stepYOK = true;
                } else stepY = remDy;
            }
            // Step to whichever tile boundary is reached first
            if (stepXOK && (!stepYOK || (stepX * remDy < 0 ? -stepX * remDy : stepX * remDy) < (stepY * remDx < 0 ? -stepY * remDx : stepY * remDx))) {
                if (stepX < 0) {
                    long ny = curY + stepY * stepX / remDx;
                    int tx = (int) (curX - offX >> 16);
                    int ty0 = (int) (ny - offY >> 15);
                    int ty1 = (int) (ny >> 15);

                    boolean stop = false;
                    boolean bounce = false;
                    int regionSlot = -1, switchSlot = -1;
                    int hazardSlot = -1;
                    // The scan covers every half-row from the head (ny - offY) to the feet (ny). A
                    // blocked edge breaks it, so trigger tiles in later rows are not collected on
                    // that pass.
                    for (int ty = ty0; ty <= ty1; ++ty) {
                        // tile at left
                        int ctile = 0;
                        if (tx - 1 >= 0 && ty >= 0 && tx - 1 < mapCols && ty < mapRows * 2) ctile = levelData[(ty >> 1) * mapCols + (tx - 1)] & 0xff;
                        if ((ctile & 0xf0) == 0xa0 || (ctile & 0xf0) == 0xb0) hazardSlot = ctile & 0x0f;
                        else if ((ctile & 0xf0) == 0x50) {
                            // 0x50 tiles act as walls for 3000 ticks after lastHitTick and bounce
                            // afterwards. Only a bounce raises event 2.
                            if (stepClock - lastHitTick < HIT_COOLDOWN) stop = true;
                            else bounce = true;
                        }
                        // edge blocker
                        if (tx >= 0 && tx < mapCols && ty < mapRows * 2) {
                            // blockedCells holds mapCols+1 edges per row. Edge tx is the left
                            // side of column tx, so leftward motion tests tx and rightward motion
                            // tests tx+1. Negative rows read as row 0.
                            if (blockedCells[(ty >= 0 ? ty : 0) * (mapCols + 1) + tx]) {
                                stop = true;
                                break;
                            }
                        }
                        if ((ctile & 0xf0) == 0x70) regionSlot = ctile & 0x0f;
                        else if ((ctile & 0xf0) == 0x80) switchSlot = ctile & 0x0f;
                    }

                    // lastHazard packs the slot into the low 4 bits and an expiry tick above them.
                    // The trigger fires only for a new slot or after expiry, and every contact
                    // pushes expiry 300 ticks on, so staying in one hazard fires once. stepClock
                    // must stay below 2^27 for the shifted expiry to keep its value.
                    if (hazardSlot >= 0) {
                        if (((mover.lastHazard & 0x0F) != hazardSlot ||
                                stepClock > (mover.lastHazard >> 4)) &&
                                gateData[hazardSlot * 5 + 4] > 0) {

                            startThread(gateData[hazardSlot * 5 + 4], hazardSlot, encodeSlotRef(mover.spriteId));
                        }
                        mover.lastHazard = hazardSlot | ((stepClock + 300) << 4);
                    }

                    if (stop || bounce) {
                        // The velocity reverses at three quarters: 400 becomes -300. The shift
                        // rounds toward negative, so 5 becomes -4.
                        if (mover.launched) mover.speedX = (-mover.speedX * 3) >> 2;
                        else mover.speedX = 0;

                        curX += stepX + 2;
                        curY = ny;
                        // Setting endX ends horizontal travel, while Y may still move on later
                        // passes.
                        endX = curX;
                        collided = true;
                        unlinkChild(mover);

                        if (raiseEvents && !stop && bounce && !stageFailed) {
                            // bounceUntil is refreshed on every bounce, so event 2 queues again only
                            // after 300 ticks without one.
                            if (stepClock > mover.bounceUntil) fireHook(2, encodeSlotRef(mover.spriteId));
                            mover.bounceUntil = stepClock + 300;
                            if (mover.spriteId == 0) {
                                // The player is pushed away from the wall: rightward after a hit
                                // on the left, leftward after a hit on the right.
                                actors[0].speedX += actors[0].bounceKick;
                                hurtPlayer();
                            }
                        }
                    } else {
                        curX += stepX;
                        curY = ny;
                        if (raiseEvents) {
                            if (regionSlot >= 0 && regionScripts[regionSlot] > 0)
                                startThread(regionScripts[regionSlot], regionSlot, encodeSlotRef(mover.spriteId));
                            if (switchSlot >= 0 && switchData[switchSlot * 5 + 4] > 0)
                                startThread(switchData[switchSlot * 5 + 4], switchSlot, encodeSlotRef(mover.spriteId));
                        }
                    }
                } else {
                    long ny = curY + stepY * stepX / remDx;
                    int tx = (int) (curX + offX >> 16);
                    int ty0 = (int) (ny - offY >> 15);
                    int ty1 = (int) (ny >> 15);
                    boolean stop = false;
                    boolean bounce = false;
                    int regionSlot = -1, switchSlot = -1;
                    int hazardSlot = -1;

                    for (int ty = ty0; ty <= ty1; ty++) {
                        // tile at right
                        int ctile = 0;
                        if (tx + 1 >= 0 && ty >= 0 && tx + 1 < mapCols && ty < mapRows * 2) {
                            ctile = levelData[(ty >> 1) * mapCols + (tx + 1)] & 0xff;
                        }
                        if ((ctile & 0xf0) == 0xa0 || (ctile & 0xf0) == 0xb0) hazardSlot = ctile & 0x0f;
                        else if ((ctile & 0xf0) == 0x50) {
                            if (stepClock - lastHitTick < HIT_COOLDOWN) stop = true;
                            else bounce = true;
                        }
                        if (tx >= 0 && tx < mapCols && ty < mapRows * 2) {
                            if (blockedCells[(ty >= 0 ? ty : 0) * (mapCols + 1) + tx + 1]) {
                                stop = true;
                                break;
                            }
                        }
                        if ((ctile & 0xf0) == 0x70) regionSlot = ctile & 0x0f;
                        else if ((ctile & 0xf0) == 0x80) switchSlot = ctile & 0x0f;
                    }

                    if (hazardSlot >= 0) {
                        if (((mover.lastHazard & 0x0F) != hazardSlot ||
                                stepClock > (mover.lastHazard >> 4)) &&
                                gateData[hazardSlot * 5 + 4] > 0) {

                            startThread(
                                    gateData[hazardSlot * 5 + 4], hazardSlot, encodeSlotRef(mover.spriteId));
                        }
                        mover.lastHazard = hazardSlot | ((stepClock + 300) << 4);
                    }

                    if (stop || bounce) {
                        if (mover.launched) mover.speedX = (-mover.speedX * 3) >> 2;
                        else mover.speedX = 0;
                        curX += stepX - 2;
                        curY = ny;
                        endX = curX;
                        collided = true;
                        unlinkChild(mover);

                        if (raiseEvents && !stop && bounce && !stageFailed) {
                            if (stepClock > mover.bounceUntil) {
                                fireHook(2, encodeSlotRef(mover.spriteId));
                            }
                            mover.bounceUntil = stepClock + 300;
                            if (mover.spriteId == 0) {
                                actors[0].speedX -= actors[0].bounceKick;
                                hurtPlayer();
                            }
                        }
                    } else {
                        curX += stepX;
                        curY = ny;
                        if (raiseEvents) {
                            if (regionSlot >= 0 && regionScripts[regionSlot] > 0) {
                                startThread(regionScripts[regionSlot], regionSlot, encodeSlotRef(mover.spriteId));
                            }
                            if (switchSlot >= 0 && switchData[switchSlot * 5 + 4] > 0) {
                                startThread(switchData[switchSlot * 5 + 4], switchSlot, encodeSlotRef(mover.spriteId));
                            }
                        }
                    }
                }

            } else if (stepYOK) {
                if (stepY < 0) {
                    int itemY = (int) (curY - offY >> 15);
                    long nx = curX + stepX * stepY / remDy;
                    int minTileX = (int) (nx - offX >> 16);
                    int maxTileX = (int) (nx + offX >> 16);
                    boolean bounce = false;
                    int regionSlot = -1, switchSlot = -1;
                    int hazardSlot = -1;
                    int bounceInt = 0;

                    for (int tx = minTileX; tx <= maxTileX; ++tx) {
                        int tileAbove = 0;
                        if (tx >= 0 && (itemY - 1) >= 0 && tx < mapCols && (itemY - 1) < mapRows * 2) tileAbove = levelData[((itemY - 1) >> 1) * mapCols + tx] & 0xff;
                        // tile triggers only apply at the top half of a tile row
                        if (((itemY) & 1) == 0) {
                            if (((tileAbove & 0xf0) == 0xa0) || ((tileAbove & 0xf0) == 0xb0)) hazardSlot = tileAbove & 0x0f;
                            else if ((tileAbove & 0xf0) == 0x50) {
                                if (stepClock - lastHitTick < HIT_COOLDOWN) bounceInt |= (1 << (tx - minTileX));
                                else bounce = true;
                            }
                        }
                        // floorEdges holds two entries per half-row: index 2*h is the top edge of
                        // half-row h and 2*h+1 its bottom edge, and a true entry blocks. bounceInt
                        // keeps one bit per blocked column counted from minTileX, so an actor must
                        // span fewer than 32 columns.
                        if (tx >= 0 && itemY >= 0 && tx < mapCols && (itemY) < mapRows * 2 && floorEdges[itemY * 2 * mapCols + tx])
                            bounceInt |= (1 << (tx - minTileX));

                        if (((itemY) & 1) == 0) {
                            if ((tileAbove & 0xf0) == 0x70) regionSlot = tileAbove & 0x0f;
                            else if ((tileAbove & 0xf0) == 0x80) switchSlot = tileAbove & 0x0f;
                        }
                    }

                    // Slide around a corner when only an edge column is blocked
                    if (minTileX != maxTileX) {
                        // A blocked edge column is skipped when less than half a tile overlaps it.
                        // For example, a left-edge fraction of 0xC000 overlaps by 0x4000, so nx
                        // and endX move right by 0x4001 and the actor slides past the corner.
                        if (bounceInt == 1) {
                            if (0x10000 - (nx - offX & 0xffff) < 0x8000) {
                                endX = nx += 0x10000 - (nx - offX & 0xffff) + 1;
                                bounceInt = 0;
                            }
                        } else if (bounceInt == 1 << (maxTileX - minTileX) && (nx + offX & 0xffff) < 0x8000) {
                            endX = nx -= (nx + offX & 0xffff) + 1;
                            bounceInt = 0;
                        }
                    }

                    if (hazardSlot >= 0) {
                        if (((mover.lastHazard & 0x0F) != hazardSlot ||
                                stepClock > (mover.lastHazard >> 4)) &&
                                gateData[hazardSlot * 5 + 4] > 0) {

                            startThread(
                                    gateData[hazardSlot * 5 + 4], hazardSlot, encodeSlotRef(mover.spriteId));
                        }
                        mover.lastHazard = hazardSlot | ((stepClock + 300) << 4);
                    }

                    if (bounceInt <= 0 && !bounce) {
                        curY += stepY;
                        curX = nx;
                        if (raiseEvents) {
                            if (regionSlot >= 0 && regionScripts[regionSlot] > 0) {
                                startThread(regionScripts[regionSlot], regionSlot, encodeSlotRef(mover.spriteId));
                            }
                            if (switchSlot >= 0 && switchData[switchSlot * 5 + 4] > 0) {
                                startThread(switchData[switchSlot * 5 + 4], switchSlot, encodeSlotRef(mover.spriteId));
                            }
                        }
                    } else {
                        mover.speedY = 0;
                        clearChildLinks(mover);
                        // Adding 2 leaves the head 1 unit below the ceiling boundary.
                        curY += stepY + 2;
                        endY = curY;
                        moveSupport(mover, (int) endY);

                        curX = nx;
                        collided = true;

                        if (raiseEvents && bounceInt == 0 && bounce && !stageFailed) {
                            if (stepClock > mover.bounceUntil) {
                                fireHook(2, encodeSlotRef(mover.spriteId));
                            }
                            mover.bounceUntil = stepClock + 300;
                            if (mover.spriteId == 0) hurtPlayer();
                        }
                    }

                } else {
                    int baseTile = (int) (curY >> 15);
                    long nx = curX + stepX * stepY / remDy;
                    int minTileX = (int) (nx - offX >> 16);
                    int maxTileX = (int) (nx + offX >> 16);

                    int bounceInt = 0;

                    boolean bounce = false;

                    int hazardSlot = -1;
                    int regionSlot = -1, switchSlot = -1;

                    for (int tx = minTileX; tx <= maxTileX; ++tx) {
                        int tileBelow = 0;
                        if (tx >= 0 && ((baseTile + 1) >= 0) && tx < mapCols && ((baseTile + 1) < mapRows * 2)) tileBelow = levelData[((baseTile + 1) >> 1) * mapCols + tx] & 0xff;

                        // Like the upward case, triggers count only when the feet cross a whole
                        // tile boundary into the top half of the next tile.
                        if ((baseTile & 1) == 1) {
                            if ((tileBelow & 0xf0) == 0xa0 || (tileBelow & 0xf0) == 0xb0)
                                hazardSlot = tileBelow & 0x0f;
                            else if ((tileBelow & 0xf0) == 0x50) {
                                // 0x7FFFFFFF marks a full block that never equals a single-column
                                // mask, so the corner slide cannot apply. Airborne actors meeting
                                // any floor get the same value.
                                if (stepClock - lastHitTick < HIT_COOLDOWN) bounceInt = 0x7FFFFFFF;
                                else bounce = true;
                            }
                        }

                        // Grounded actors pass through floors above 0x40 tiles, and actors with
                        // linkedId >= 0 pass through floors above 0x30 and 0x40 tiles.
                        if (tx >= 0 && baseTile >= 0 && tx < mapCols && baseTile < mapRows * 2 && floorEdges[(baseTile * 2 + 1) * mapCols + tx] && !(mover.climbing && (tileBelow & 0xf0) == 0x40) && !(mover.linkedId >= 0 && ((tileBelow & 0xf0) == 0x30 || (tileBelow & 0xf0) == 0x40))) {
                            if (!mover.climbing) bounceInt = 0x7FFFFFFF;
                            else bounceInt |= (1 << (tx - minTileX));
                        }

                        if ((baseTile & 1) == 1) {
                            if ((tileBelow & 0xf0) == 0x70) regionSlot = tileBelow & 0x0f;
                            else if ((tileBelow & 0xf0) == 0x80) switchSlot = tileBelow & 0x0f;
                        }
                    }

                    // Slide around a corner when only an edge column is blocked
                    if (mover.climbing && (minTileX != maxTileX)) {
                        if (bounceInt == 1) {
                            if (0x10000 - (nx - offX & 0xffff) < 0x8000) {
                                endX = nx += 0x10000 - (nx - offX & 0xffff) + 1;
                                bounceInt = 0;
                            }
                        } else if (bounceInt == 1 << (maxTileX - minTileX) && (nx + offX & 0xffff) < 0x8000) {
                            endX = nx -= (nx + offX & 0xffff) + 1;
                            bounceInt = 0;
                        }
                    }

                    if (hazardSlot >= 0) {
                        if (((mover.lastHazard & 0x0F) != hazardSlot ||
                                stepClock > (mover.lastHazard >> 4)) &&
                                gateData[hazardSlot * 5 + 4] > 0) {

                            startThread(
                                    gateData[hazardSlot * 5 + 4], hazardSlot, encodeSlotRef(mover.spriteId));
                        }
                        mover.lastHazard = hazardSlot | ((stepClock + 300) << 4);
                    }

                    if (bounceInt <= 0 && !bounce) {
                        curY += stepY;
                        curX = nx;
                        if (raiseEvents) {
                            if (regionSlot >= 0 && regionScripts[regionSlot] > 0)
                                startThread(regionScripts[regionSlot], regionSlot, encodeSlotRef(mover.spriteId));
                            if (switchSlot >= 0 && switchData[switchSlot * 5 + 4] > 0)
                                startThread(switchData[switchSlot * 5 + 4], switchSlot, encodeSlotRef(mover.spriteId));
                        }
                    } else {
                        mover.speedY = 0;
                        mover.grounded = true;
                        unlinkChild(mover);
                        // The feet settle 2 units above the floor boundary.
                        curY += stepY - 2;
                        endY = curY;
                        curX = nx;
                        collided = true;
                        if ((mover.kind == 1376257) || (mover.kind == 1376258)) {
                            if (mover.oneShot == 4) {
                                mover.oneShot = -1;
                            }
                        }
                        if (raiseEvents && bounceInt == 0 && bounce && !stageFailed) {
                            if (stepClock > mover.bounceUntil) {
                                fireHook(2, encodeSlotRef(mover.spriteId));
                            }
                            mover.bounceUntil = stepClock + 300;
                            if (mover.spriteId == 0) {
                                actors[0].speedY -= actors[0].bounceKick;
                                unlinkChild(actors[0]);
                                hurtPlayer();
                            }
                        }
                    }
                }

            } else {
                // No tile boundary crossed: move straight to the end
                curX = endX;
                curY = endY;
            }
        }

        // Apply final positions
        mover.posX = (int) endX;
        mover.posY = (int) endY;
        return collided;
    }

    // Integer square root
    private static long sqrtFixed(long value) {
        long partialResult = 0;
        long bitValue;
        int iterationCounter, shiftAmount = 0;
        while (value >= 0x80000000l) {
            value >>= 2;
            shiftAmount++;
        }
        for (iterationCounter = 31; iterationCounter >= 0; iterationCounter--) {
            bitValue = partialResult | (1l << iterationCounter);
            if (bitValue * bitValue <= value) partialResult |= bitValue;
        }
        return partialResult << shiftAmount;
    }

  /*
   * Positions are 16.16 fixed point, with one tile 65536 units wide. Actor 0 is the one driven by
   * key input.
   */

  // Integer square root, rounded to the nearest value.
  private static long sqrt(long rest) {
    long root = 0L;
    if (0x40000000L + root <= rest) {
      rest -= 0x40000000L + root;
      root = root >> 1 | 0x40000000L;
    } else {
      root = root >> 1;
    }
    if (0x10000000L + root <= rest) {
      rest -= 0x10000000L + root;
      root = root >> 1 | 0x10000000L;
    } else {
      root = root >> 1;
    }
    if (0x4000000L + root <= rest) {
      rest -= 0x4000000L + root;
      root = root >> 1 | 0x4000000L;
    } else {
      root = root >> 1;
    }
    if (0x1000000L + root <= rest) {
      rest -= 0x1000000L + root;
      root = root >> 1 | 0x1000000L;
    } else {
      root = root >> 1;
    }
    if (0x400000L + root <= rest) {
      rest -= 0x400000L + root;
      root = root >> 1 | 0x400000L;
    } else {
      root = root >> 1;
    }
    if (0x100000L + root <= rest) {
      rest -= 0x100000L + root;
      root = root >> 1 | 0x100000L;
    } else {
      root = root >> 1;
    }
    if (0x40000L + root <= rest) {
      rest -= 0x40000L + root;
      root = root >> 1 | 0x40000L;
    } else {
      root = root >> 1;
    }
    if (0x10000L + root <= rest) {
      rest -= 0x10000L + root;
      root = root >> 1 | 0x10000L;
    } else {
      root = root >> 1;
    }
    if (0x4000L + root <= rest) {
      rest -= 0x4000L + root;
      root = root >> 1 | 0x4000L;
    } else {
      root = root >> 1;
    }
    if (0x1000L + root <= rest) {
      rest -= 0x1000L + root;
      root = root >> 1 | 0x1000L;
    } else {
      root = root >> 1;
    }
    if (0x400L + root <= rest) {
      rest -= 0x400L + root;
      root = root >> 1 | 0x400L;
    } else {
      root = root >> 1;
    }
    if (0x100L + root <= rest) {
      rest -= 0x100L + root;
      root = root >> 1 | 0x100L;
    } else {
      root = root >> 1;
    }
    if (0x40L + root <= rest) {
      rest -= 0x40L + root;
      root = root >> 1 | 0x40L;
    } else {
      root = root >> 1;
    }
    if (0x10L + root <= rest) {
      rest -= 0x10L + root;
      root = root >> 1 | 0x10L;
    } else {
      root = root >> 1;
    }
    if (4L + root <= rest) {
      rest -= 4L + root;
      root = root >> 1 | 4L;
    } else {
      root = root >> 1;
    }
    if (1L + root <= rest) {
      rest -= 1L + root;
      root = root >> 1 | 1L;
    } else {
      root = root >> 1;
    }
    if (root < rest) {
      root++;
    }
    return root;
  }

  // Approximate length of the vector (i, j) in 15-bit fixed-point steps.
  private static long integerHypot(long i, long j) {
    if (i < 0L) {
      i = -i;
    }
    if (j < 0L) {
      j = -j;
    }
    if (i < j)
    {
      long k = i;
      i = j;
      j = k;
    }
    if (j < 13107L * i >> 15)
      return i + (j * 6310L >> 15);
    return (i * 27926L >> 15) + (j * 18414L >> 15);
  }

  /**
   * Handles the first real overlap with an actor listed in the 3x3 tiles around this one and
   * returns true after pushing. Pairs with 0x80000 or 0x20000 are handled without stopping the
   * scan. A zero-length offset returns false at once.
   */
  private static boolean resolveCollisions(Actor collider)
  {
    if (!collider.active)
      return false;
    int minCol = collider.cellCol - 1;
    if (minCol < 0)
      minCol = 0;
    int minRow = collider.cellRow - 1;
    if (minRow < 0)
      minRow = 0;
    int maxCol = collider.cellCol + 1;
    if (maxCol >= cellCols)
      maxCol = cellCols - 1;
    int maxRow = collider.cellRow + 1;
    if (maxRow >= cellRows)
      maxRow = cellRows - 1;
    for (int row = minRow; row <= maxRow; row++)
      for (int col = minCol; col <= maxCol; col++)
      {
        // Each tile owns 10 bytes: an occupant count, then up to nine actor ids. The ids are read
        // unsigned, so they run 0..255 and index actors directly.
        int cellBase = (row * cellCols + col) * CELL_CAPACITY;
        int occupantIndex = 0;
        while (occupantIndex < cellActors[cellBase])
        {
          int occupantId;
          if ((occupantId = cellActors[(cellBase + 1 + occupantIndex)] & 0xFF) != collider.spriteId)
          {
            Actor occupant;
            if ((occupant = actors[occupantId]).active)
              if ((stageFailed) || (stepClock - lastHitTick >= HIT_COOLDOWN) || (((collider.spriteId != 0) || (occupant.kind != 1376258)) && ((occupant.spriteId != 0) || (collider.kind != 1376258))))
                if ((collider.spriteId == 0) || (occupant.spriteId == 0) || ((!collider.frozen) && (!occupant.frozen)))
                  if ((collider.posY >= occupant.posY - occupant.height) && (occupant.posY >= collider.posY - collider.height) && (collider.posX + collider.halfWidth >= occupant.posX - occupant.halfWidth) && (occupant.posX + occupant.halfWidth >= collider.posX - collider.halfWidth)) {
                    // 0x80000 pairs are only linked and handed to handleInteraction. They are
                    // never pushed apart.
                    if (((collider.kind | occupant.kind) & 0x80000) != 0) {
                      if (!recentlyTouched(collider.spriteId, occupant.spriteId))
                        handleInteraction(collider, occupant);
                      markTouched(collider.spriteId, occupant.spriteId);
                    } else if (((collider.kind | occupant.kind) & 0x20000) != 0) {
                      if ((collider.kind & 0x10000) != 0) {
                        if ((collider.parentSlot < 0) || ((actors[collider.parentSlot].kind & 0x20000) != 0))
                          landOnTop(occupant, collider);
                      } else if (((occupant.kind & 0x10000) != 0) && ((occupant.parentSlot < 0) || ((actors[occupant.parentSlot].kind & 0x20000) != 0)))
                        landOnTop(collider, occupant);
                    } else {
                      int nearX;
                      int nearY;
                      int nearRadius;
                      // Each body is a capsule. Wide ones use a horizontal segment at posY -
                      // halfHeight with radius halfHeight. The rest use a vertical segment
                      // from top + halfWidth to bottom - halfWidth with radius halfWidth. The
                      // point taken is the one nearest the other actor's x or y.
                      if (collider.width > collider.height) {
                        nearX = occupant.posX < collider.posX - collider.halfWidth + collider.halfHeight ? collider.posX - collider.halfWidth + collider.halfHeight : occupant.posX > collider.posX + collider.halfWidth - collider.halfHeight ? collider.posX + collider.halfWidth - collider.halfHeight : occupant.posX;
                        nearY = collider.posY - collider.halfHeight;
                        nearRadius = collider.halfHeight;
                      } else {
                        nearX = collider.posX;
                        nearY = occupant.posY < collider.posY - collider.height + collider.halfWidth ? collider.posY - collider.height + collider.halfWidth : occupant.posY > collider.posY - collider.halfWidth ? collider.posY - collider.halfWidth : occupant.posY;
                        nearRadius = collider.halfWidth;
                      }
                      int otherX;
                      int otherY;
                      int otherRadius;
                      if (occupant.width > occupant.height) {
                        otherX = collider.posX < occupant.posX - occupant.halfWidth + occupant.halfHeight ? occupant.posX - occupant.halfWidth + occupant.halfHeight : collider.posX > occupant.posX + occupant.halfWidth - occupant.halfHeight ? occupant.posX + occupant.halfWidth - occupant.halfHeight : collider.posX;
                        otherY = occupant.posY - occupant.halfHeight;
                        otherRadius = occupant.halfHeight;
                      } else {
                        otherX = occupant.posX;
                        otherY = collider.posY < occupant.posY - occupant.height + occupant.halfWidth ? occupant.posY - occupant.height + occupant.halfWidth : collider.posY > occupant.posY - occupant.halfWidth ? occupant.posY - occupant.halfWidth : collider.posY;
                        otherRadius = occupant.halfWidth;
                      }
                      // Long is needed because squaring 16.16 positions overflows int.
                      long gapX = otherX - nearX;
                      long gapY = otherY - nearY;
                      long gapSq = gapX * gapX + gapY * gapY;
                      long reach = nearRadius + otherRadius;
                      long reachSq = reach * reach;
                      if (gapSq < reachSq) {
                        if ((gapX < 0L ? -gapX : gapX) > (gapY < 0L ? -gapY : gapY)) {
                          if ((collider.kind == 1376258) && (collider.facing * gapX > 0L)) {
                            collider.bumped = true;
                          } else if ((occupant.kind == 1376258) && (occupant.facing * gapX < 0L))
                            occupant.bumped = true;
                        }
                        if (!recentlyTouched(collider.spriteId, occupant.spriteId))
                          handleInteraction(collider, occupant);
                        markTouched(collider.spriteId, occupant.spriteId);
                        long gapLength;
                        // integerHypot returns 0 for a zero offset and also for nonzero offsets
                        // whose largest component is 1, so the divisions below need this guard.
                        if ((gapLength = integerHypot(gapX, gapY)) == 0L)
                          return false;
                        // The push is the overlap plus 3000 units of clearance, along the offset.
                        // For an offset of (10000, 0) and a radius sum of 15000, pushX is 10000 *
                        // 8000 / 10000 = 8000.
                        int pushX = (int)(gapX * (reach - gapLength + 3000L) / gapLength);
                        int pushY = (int)(gapY * (reach - gapLength + 3000L) / gapLength);
                        // Resolves sideways when the horizontal push exceeds 1.5 times the
                        // vertical one. x is split evenly between the two, and y goes wholly to
                        // the higher actor.
                        if ((pushX < 0 ? -pushX : pushX) * 2L > (pushY < 0 ? -pushY : pushY) * 3L) {
                          if (occupant.posY > collider.posY) {
                            collider.posY -= pushY;
                          } else
                            occupant.posY += pushY;
                          occupant.posX += (pushX >> 1);
                          collider.posX -= (pushX >> 1);
                          int i13;
                          int i14;
                          // A bounced actor hands its velocity on and keeps three quarters of it.
                          // Otherwise the faster actor carries the slower one only when moving
                          // toward it.
                          if ((collider.launched) && (occupant.launched)) {
                            i13 = collider.speedX;
                            collider.speedX = occupant.speedX;
                            occupant.speedX = i13;
                          } else if (collider.launched) {
                            occupant.speedX = collider.speedX;
                            collider.speedX = (collider.speedX * 3 >> 2);
                            occupant.launched = true;
                            clearChildLinks(occupant);
                          } else if (occupant.launched) {
                            collider.speedX = occupant.speedX;
                            occupant.speedX = (occupant.speedX * 3 >> 2);
                            collider.launched = true;
                            clearChildLinks(collider);
                          } else if ((collider.speedX < 0 ? -collider.speedX : collider.speedX) > (occupant.speedX < 0 ? -occupant.speedX : occupant.speedX)) {
                            i13 = collider.speedX > 0 ? 1 : 0;
                            if (collider.posX < occupant.posX) {
                              i14 = 1;
                            } else {
                              i14 = 0;
                            }
                            if (i13 == i14)
                              occupant.speedX = collider.speedX;
                          } else {
                            i13 = occupant.speedX > 0 ? 1 : 0;
                            if (occupant.posX < collider.posX) {
                              i14 = 1;
                            } else {
                              i14 = 0;
                            }
                            if (i13 == i14)
                              collider.speedX = occupant.speedX;
                          }
                          unlinkChild(collider);
                          unlinkChild(occupant);
                        } else {
                          // Otherwise the higher actor is lifted so the capsules just touch, plus
                          // 256 units. reachSq - gapX*gapX is positive because the overlap test passed. It
                          // stays under 2^32, where sqrt is exact, only while the radius sum is
                          // below 65536.
                          long lift = sqrt(reachSq - gapX * gapX) + 256L;
                          if (pushY < 0)
                            lift = -gapY - lift;
                          else
                            lift = -gapY + lift;
                          int upperId;
                          int lowerId;
                          if (occupant.posY > collider.posY) {
                            collider.posY = ((int)(collider.posY - lift));
                            upperId = collider.spriteId;
                            lowerId = occupant.spriteId;
                          } else {
                            occupant.posY = ((int)(occupant.posY + lift));
                            upperId = occupant.spriteId;
                            lowerId = collider.spriteId;
                          }
                          // topActor is the upper actor, bottomActor the one it rests on
                          Actor topActor = actors[upperId];
                          Actor bottomActor = actors[lowerId];
                          topActor.grounded = true;
                          if (topActor.speedY > bottomActor.speedY)
                            topActor.speedY = bottomActor.speedY;
                          // Resting on actor 0 stops horizontal motion unless the rider is
                          // bounced. A 1376258 rider keeps it outside state 0.
                          if ((bottomActor.spriteId == 0) && (!topActor.launched)) {
                            if ((topActor.kind != 1376258) || (topActor.aiState == 0))
                              topActor.speedX = 0;
                          }
                          // Each new link adds one entry to the support's childIds.
                          if ((topActor.parentSlot != bottomActor.spriteId) && (!bottomActor.launched)) {
                            if (bottomActor.parentSlot == topActor.spriteId)
                              unlinkChild(bottomActor);
                            if (topActor.parentSlot >= 0)
                              unlinkChild(topActor);
                            topActor.parentSlot = bottomActor.spriteId;
                            bottomActor.childIds[(bottomActor.childCount++)] = topActor.spriteId;
                          }
                          if (((topActor.kind == 1376257) || (topActor.kind == 1376258)) && (topActor.oneShot == 4))
                            topActor.oneShot = -1;
                        }
                        return true;
                      }
                    }
                  }
          }
          occupantIndex++;
        }
      }
    return false;
  }

  /**
   * The rider snaps to one unit above the support's top only if its prevY was already above that
   * top, so an actor coming from below is not lifted through.
   */
  private static void landOnTop(Actor support, Actor rider) {
    // 1376258 actors in states 9 to 12 are never landed here.
    if ((rider.kind == 1376258) && (rider.aiState >= 9) && (rider.aiState <= 12))
      return;
    if ((!rider.frozen) && (rider.prevY < support.prevY - support.height) && (rider.posY >= support.posY - support.height)) {
      rider.posY = (support.posY - support.height - 1);
      if (rider.speedY > support.speedY)
        rider.speedY = support.speedY;
      unlinkChild(rider);
      rider.grounded = true;
      if (rider.parentSlot != support.spriteId) {
        if (rider.parentSlot >= 0)
          unlinkChild(rider);
        rider.parentSlot = support.spriteId;
        support.childIds[(support.childCount++)] = rider.spriteId;
      }
    }
  }

  /**
   * gateData holds five ints per trigger. [2] has bit 0 for active and bit 1 to leave
   * collision alone. [3] is a tile index in the current variant's layer. [4] is the value queued
   * when actor 0 stands in the trigger.
   */
  private static void setTriggerActive(int gate, boolean turnOn)
  {
    int activeBit = turnOn ? 1 : 0;
    int layerTile = gateData[(gate * 5 + 3)];
    // The tile's 0x4000 bit is synced before the early return, so a repeated call still sets it.
    if ((backgroundShape >= 0) && (layerTile >= 0))
    {
      if (turnOn)
        dataBlocks[(backgroundShape >>> 11)][layerTile] &= 0xBFFF;
      else
        dataBlocks[(backgroundShape >>> 11)][layerTile] |= 0x4000;
    }
    int oldFlags;
    // Nothing else happens if the active bit already matches.
    if (((oldFlags = gateData[(gate * 5 + 2)]) & 0x1) == activeBit)
      return;
    // Actor 0's box in tile units; >>16 drops the fraction.
    int boxLeftCol = actors[0].posX - actors[0].halfWidth >> 16;
    int boxRightCol = actors[0].posX + actors[0].halfWidth >> 16;
    int boxTopRow = actors[0].posY - actors[0].height >> 16;
    int boxBottomRow = actors[0].posY >> 16;
    gateData[(gate * 5 + 2)] = (activeBit | oldFlags & 0x2);
    for (int tileRow = 0; tileRow < mapRows; tileRow++) {
      for (int tileCol = 0; tileCol < mapCols; tileCol++) {
        byte cellFlag;
        // The low nibble of a map flag names the trigger, so only triggers 0..15 reach cells. A
        // high nibble of 0xA0 marks cells and 0xB0 marks edges.
        if (((cellFlag = levelData[(tileRow * mapCols + tileCol)]) & 0xF) == gate)
        {
          if ((cellFlag & 0xF0) == 160) {
            if ((oldFlags & 0x2) == 0)
              toggleSolidTile(tileCol, tileRow, turnOn);
            // Queued only when switching on while actor 0's box covers this cell.
            if ((turnOn) && (!stageFailed) && (boxRightCol >= tileCol) && (boxLeftCol <= tileCol) && (boxBottomRow >= tileRow) && (boxTopRow <= tileRow) && (gateData[(gate * 5 + 4)] > 0))
              startThread(gateData[(gate * 5 + 4)], gate, encodeSlotRef(actors[0].spriteId));
          }
          else if (((cellFlag & 0xF0) == 176) && 
            ((oldFlags & 0x2) == 0)) {
            toggleTopHalfTile(tileCol, tileRow, turnOn);
          }
        }
      }
    }
  }

  /**
   * Walks down parentSlot through 0x10000 supports, setting each so its top (posY - height) sits
   * at the given y.
   */
  private static void moveSupport(Actor upperActor, int supportTop)
  {
    Actor lowerActor;
    upperActor.speedY = 0;
    if ((upperActor.parentSlot >= 0) && (((lowerActor = actors[upperActor.parentSlot]).kind & 0x10000) != 0))
    {
      lowerActor.posY = (supportTop + lowerActor.height);
      moveSupport(lowerActor, lowerActor.posY);
    }
  }

  private static void handlePlayerInput() {
    // Opposing keys held together cancel out.
    boolean leftHeld = isKeyHeld(262160);
    boolean rightHeld = isKeyHeld(262164);
    boolean upHeld = isKeyHeld(262152);
    boolean downHeld = isKeyHeld(262156);
    if (leftHeld != rightHeld)
      applyDirection(actors[0], leftHeld ? -1 : 1);
    // Off a ladder, tryJump is retried each tick while jumpBuffer (set to 4 by the up key) is still
    // 0 or more, and the check decrements it, so one press gives up to five attempts. A successful
    // jump, or climbing on the ladder, sets it to -1, which stops further attempts.
    if (actors[0].onLadder) {
      if (upHeld != downHeld) {
        applyClimb(actors[0], upHeld ? -1 : 1);
        jumpBuffer = -1;
      }
    }
    else if ((jumpBuffer-- >= 0) && 
      (tryJump(actors[0])))
      jumpBuffer = -1;
    if (downPressed) {
      tryDropDown(actors[0]);
      downPressed = false;
    }
    if (actionPressed) {
      switch (contextAction) {
      case 0:
        if (tryThrowBlock(actors[0])) {
          downPressed = false;
        }
        else if (liftBlockAhead(actors[0]))
        {
          downPressed = false;
        }
        else if ((!liftBlockBelow(actors[0])) && 
          (scriptGlobals[8] != 0) && (spawnBullet(actors[0]))) {
          fireHook(8);
        }
        break;
      case 3:
        if (contextTarget == 0) {
          contextAction = 0;
          if (scriptCode[1] >= 0)
            startThread(scriptCode[1]);
        } else if (currentStage != 0)
        {
          if (contextTarget > 0) {
            fireHook(3, contextTarget);
            if (scriptGlobals[3] == 0) {
              moveGroupTo(actors[0], contextTarget, 0, 0);
              actors[0].speedX = (actors[0].speedY = 0);
              actors[0].launched = false;
              pendingWarp = contextTarget;
              focusPlayer();
              cameraMode = 4;
              clearChildLinks(actors[0]);
              unlinkChild(actors[0]);
              jumpBuffer = -1;
            } else {
              scriptGlobals[3] = 0;
            }
          } else {
            nextStage = 0;
            stageSwitchPending = true;
          }
        }
        else if (contextTarget < 5) {
          nextStage = contextTarget;
          stageSwitchPending = true;
          hubReturnX = actors[0].posX;
          hubReturnY = actors[0].posY;
        }
        break;
      case 4:
      case 5:
        setDoorClosed(contextTarget, contextAction == 5, true);
        updateActionPrompt();
        break;
      case 2:
        contextAction = 0;
        // Subtraction binds tighter than |, so this is 512 | (contextTarget - firstCharacter).
        fireHook(7, 512 | contextTarget - firstCharacter);
      }
      
      // Cleared after every type, including ones no case handles.
      actionPressed = false;
    }
  }

  /**
   * Children move first, using offsets taken before the parent moves. Offsets add up down the
   * tree, so every descendant keeps its place relative to the spawn point.
   */
  private static void moveGroupTo(Actor groupRoot, int warpPoint, int relX, int relY) {
    for (int i = 0; i < groupRoot.childCount; i++) {
      Actor childActor = actors[groupRoot.childIds[i]];
      moveGroupTo(childActor, warpPoint, relX + childActor.posX - groupRoot.posX, relY + childActor.posY - groupRoot.posY);
    }
    groupRoot.posX = (warpPoints[(warpPoint * 2)] + relX);
    groupRoot.posY = (warpPoints[(warpPoint * 2 + 1)] + relY);
  }

  private static void applyGravity(Actor body)
  {
    if ((body.kind & 0x100000) != 0) {
      if (body.frozen) {
        return;
      }
      // Horizontal friction per call is 400 while bounced, 1000 when moved or blocked, 200 for
      // actor 0, and none otherwise. Speed stops at zero rather than reversing, and reaching zero
      // clears launched.
      int friction = body.launched ? 400 : (body.grounded) || (body.climbing) ? 1000 : body.spriteId == 0 ? 200 : 0;
      if (body.speedX > 0) {
        body.speedX -= friction;
        if (body.speedX < 0) {
          body.speedX = 0;
          body.launched = false;
        }
      } else if (body.speedX < 0) {
        body.speedX += friction;
        if (body.speedX > 0) {
          body.speedX = 0;
          body.launched = false;
        }
      } else {
        body.launched = false;
      }
      // Blocked actors have vertical speed damped toward zero by 1000 instead of gaining 1400 of
      // gravity.
      if (body.climbing) {
        if (body.speedY > 0) {
          body.speedY -= 1000;
          if (body.speedY < 0) {
            body.speedY = 0;
          }
        } else if (body.speedY < 0) {
          body.speedY += 1000;
          if (body.speedY > 0) {
            body.speedY = 0;
          }
        }
      } else if (!body.frozen)
        body.speedY += 1400;
    }
  }

  private static void stepActor(Actor mover) {
    if ((mover.kind & 0x100000) != 0) {
      // Grounded actor 0, and grounded 1376258 actors in states other than 0 and 1 that are not
      // riding actor 0, are capped both ways by maxSpeed. Others have only falling capped.
      if ((mover.onLadder) && ((mover.spriteId == 0) || ((mover.kind == 1376258) && (mover.aiState != 0) && (mover.aiState != 1) && (mover.parentSlot != 0)))) {
        if (mover.speedY < -mover.maxSpeed)
          mover.speedY = (-mover.maxSpeed);
        if (mover.speedY > mover.maxSpeed)
          mover.speedY = mover.maxSpeed;
      } else if (mover.speedY > mover.maxFallSpeed) {
        mover.speedY = mover.maxFallSpeed;
      }
      mover.posX += mover.speedX;
      mover.posY += mover.speedY;
      // Crossing the left edge exits the level in display mode 0 and clamps otherwise. The right
      // edge always clamps: 20 tiles end at 1310720.
      if (mover.posX - mover.halfWidth < 0)
        if (currentStage == 0) {
          backToLevels = true;
          requestStageExit();
        } else {
          mover.posX = mover.halfWidth;
        }
      if (mover.posX + mover.halfWidth >= mapCols * 65536)
        mover.posX = (mapCols * 65536 - mover.halfWidth - 1);
      // Accumulates Manhattan distance.
      mover.walkDistance += (mover.speedX < 0 ? -mover.speedX : mover.speedX) + (mover.speedY < 0 ? -mover.speedY : mover.speedY);
    } else if ((mover.kind & 0x400000) != 0) {
      // The platform shuttles between home and target. Passing either end snaps it there and
      // reverses it. In state 1 it stops instead, releasing waitingThreads once through wakeThreads.
      if (mover.kind == 4325380) {
        if (mover.aiState == 0) {
          return;
        }
        mover.posX += mover.speedX;
        mover.posY += mover.speedY;
        int pastHome;
        if (((mover.speedX < 0) && (mover.valueN < mover.valueP) && (mover.posX < mover.valueN)) || ((mover.speedX > 0) && (mover.valueN > mover.valueP) && (mover.posX > mover.valueN)) || ((mover.speedY < 0) && (mover.valueO < mover.valueR) && (mover.posY < mover.valueO)) || ((mover.speedY > 0) && (mover.valueO > mover.valueR) && (mover.posY > mover.valueO)))
        {
          pastHome = 1;
        } else {
          pastHome = 0;
        }
        int pastTarget;
        if (((mover.speedX < 0) && (mover.valueP < mover.valueN) && (mover.posX < mover.valueP)) || ((mover.speedX > 0) && (mover.valueP > mover.valueN) && (mover.posX > mover.valueP)) || ((mover.speedY < 0) && (mover.valueR < mover.valueO) && (mover.posY < mover.valueR)) || ((mover.speedY > 0) && (mover.valueR > mover.valueO) && (mover.posY > mover.valueR)))
        {
          pastTarget = 1;
        } else {
          pastTarget = 0;
        }
        if (pastHome != 0) {
          mover.posX = mover.valueN;
          mover.posY = mover.valueO;
          if (mover.aiState != 1) {
            mover.speedX = (-mover.speedX);
            mover.speedY = (-mover.speedY);
          } else {
            if (mover.waitingThreads != 0) {
              wakeThreads(mover.waitingThreads);
              mover.waitingThreads = 0;
            }
            mover.speedX = (mover.speedY = 0);
          }
        }
        if (pastTarget != 0) {
          mover.posX = mover.valueP;
          mover.posY = mover.valueR;
          if (mover.aiState != 1) {
            mover.speedX = (-mover.speedX);
            mover.speedY = (-mover.speedY);
          } else {
            if (mover.waitingThreads != 0) {
              wakeThreads(mover.waitingThreads);
              mover.waitingThreads = 0;
            }
            mover.speedX = (mover.speedY = 0);
          }
        }
      } else {
        mover.posX += mover.speedX;
        mover.posY += mover.speedY;
      }
    }
  }

    // Per-frame physics, actor movement and collision, bullet handling and camera follow logic.

    private static final int TICK_MS = 30;

    private static final int JUMP_ANIM = 4;

    private static final int ATTACK_ANIM = 6;

    private static final int LAUNCH_VELOCITY = -15000;

    private static final int THROW_MIN_SPEED = 2000;

    private static final int THROW_SPEED_MARGIN = 1000;

    private static final int SCROLL_STEP = 600;

    private static final int SCROLL_MAX = 3000;

    private static final int FACING_LEAD_STEP = 1200;

    private static final int FACING_LEAD_MAX = 6000;

    private static final int MAX_BULLETS = 16;

    private static final int BULLET_Y_RATIO = 9;

    private static final int CAM_HOLD = 3;

    private static void updatePhysics() {
        if (!stageFailed) {
            // The clock and timers stop while stageFailed is set.
            stageTime += TICK_MS;
        }
        if (!stageFailed) {
            checkTimeLimit();
        }

        for (int i = firstCharacter; i < firstBlock; i++) {
            if (actors[i].active) {
                updateActor(actors[i]);
                actors[i].bumped = false;
            }
        }

        // remember the starting positions and apply forces before any collision handling
        for (int i = 0; i < firstPlatform + platformCount; i++) {
            // Kind 0x150002 with oneShot 7 is simulated even while inactive.
            if (actors[i].active
                    || (actors[i].kind == 0x150002 && actors[i].oneShot == 7)) {
                // Old and target positions are saved before forces so later passes can detect
                // which actors moved.
                actors[i].prevX = actors[i].posX;
                actors[i].prevY = actors[i].posY;
                actors[i].sweepX = actors[i].posX;
                actors[i].sweepY = actors[i].posY;
                applyGravity(actors[i]);
                stepActor(actors[i]);
                actors[i].grounded = false;
                if (actors[i].parentSlot >= 0 && actors[i].speedX != 0) {
                    unlinkChild(actors[i]);
                }
                updateCell(actors[i]);
            }
        }

        for (int i = firstPlatform + platformCount - 1; i >= 0; i--) {
            Actor actor;
            if ((actor = actors[depthOrder[i]]).active) {
                boolean done = false;
                int attempt = 0;
                // try to move so there won't be a collision and then update the position
                while (!done && attempt < 10) {
                    done = !resolveCollisions(actor);
                    moveAndCollide(actor, attempt == 0);
                    attempt++;
                }
                actor.sweepX = actor.posX;
                actor.sweepY = actor.posY;
            }
        }

        for (int i = 0; i <= lastBlock; i++) {
            if ((actors[i].active || (actors[i].kind == 0x150002 && actors[i].oneShot == 7))
                    && (actors[i].sweepX != actors[i].posX || actors[i].sweepY != actors[i].posY)) {
                moveAndCollide(actors[i], true);
                actors[i].sweepX = actors[i].posX;
                actors[i].sweepY = actors[i].posY;
            }
        }

        sortDrawOrder();

        // carry stacked actors along with the horizontal movement of the one below them
        for (int i = 0; i < firstPlatform + platformCount;
                i++) {
            Actor actor;
            if ((actor = actors[depthOrder[i]]).active
                    && !actor.launched) {
                for (int k = 0; k < actor.childCount;
                        k++) {
                    // Carried actors follow only the carrier's horizontal displacement this tick;
                    // resting carriers move nothing.
                    shiftChildren(actors[actor.childIds[k]], actor.posX - actor.prevX);
                }
            }
        }

        for (int i = 0; i <= lastBlock; i++) {
            if (actors[i].active && (actors[i].sweepX != actors[i].posX
                    || actors[i].sweepY != actors[i].posY)) {
                moveAndCollide(actors[i], true);
            }
        }

        // Bullets run after all actor movement, so hits test final positions.
        updateBullets();
    }

    // Each bullet takes four slots: x, y, horizontal speed and the index of the actor that fired it.
    private static void updateBullets() {
        // Walks slots from the top down because removeBullet shifts the later slots down by one;
        // those have already been handled this tick, so no live bullet is skipped or moved twice.
        for (int i = bulletCount - 1; i >= 0; i--) {
            bulletData[i * 4] += bulletData[i * 4 + 2];
            int x = bulletData[i * 4];
            int y = bulletData[i * 4 + 1];
            if (x < 0 || x >= mapCols * 65536
                    || y < 0 || y >= mapRows * 65536) {
                removeBullet(i);
                continue;
            }
            // Tile byte: high nibble is the tile type, low nibble indexes a 6-int record in
            // doorData or a 5-int record in gateData. The bounds check above must run first, or
            // this index can leave the map.
            int tile = levelData[(y >> 16) * mapCols + (x >> 16)] & 0xff;
            int tileType = tile & 0xf0;
            int tileIndex = tile & 0xf;
            // Type 32 stops a bullet only in the upper half of its tile (fraction of y below
            // 32768).
            if (tileType == 16 || (tileType == 32 && (y & 0xffff) < 32768)
                    || (tileType == 144 && doorData[tileIndex * 6 + 3] != 0)
                    || ((tileType == 160 || tileType == 176) && gateData[tileIndex * 5 + 2] == 1)) {
                removeBullet(i);
                continue;
            }
            // the player's bullets hit the other actors, everyone else's hit only the player
            int first = 0;
            int last = 0;
            // Slot 3 holds the shooter's index. For the player (0) the range is 1..lastBlock; for
            // anyone else first and last stay 0, so only the player is tested.
            if (bulletData[i * 4 + 3] == 0) {
                first = 1;
                last = lastBlock;
            }
            for (int j = first; j <= last; j++) {
                if (!actors[j].active) {
                    continue;
                }
                Actor target = actors[j];
                // posY is the actor's feet and posY - height its top, so the box spans halfWidth
                // to each side and height upward.
                if (x >= target.posX - target.halfWidth && x <= target.posX + target.halfWidth
                        && y >= target.posY - target.height && y <= target.posY) {
                    launch(bulletData[i * 4 + 2], target);
                    if (j == 0) {
                        hurtPlayer();
                    } else {
                        fireHook(9, encodeSlotRef(target.spriteId));
                        hitFxTick = stepClock;
                        hitFxX = target.posX;
                        hitFxY = target.posY - target.halfHeight;
                    }
                    removeBullet(i);
                    break;
                }
            }
        }
    }

    // Moves a pushable actor and everything stacked on it sideways.
    private static void shiftChildren(Actor actor, int dx) {
        // The 0x10000 kind bit marks pushable actors; recursion stops at any that lack it.
        if ((actor.kind & 0x10000) == 0) {
            return;
        }
        actor.posX += dx;
        for (int k = 0; k < actor.childCount; k++) {
            shiftChildren(actors[actor.childIds[k]], dx);
        }
    }

    // Throws the pushable actor carried on top, if there is one.
    private static boolean tryThrowBlock(Actor actor) {
        boolean thrown = false;
        if (actor.childCount > 0) {
            // Only the first child is considered.
            Actor carried = actors[actor.childIds[0]];
            if ((carried.kind & 0x10000) != 0) {
                throwBlock(actor, carried);
                thrown = true;
            }
        }
        return thrown;
    }

    // Picks up a pushable actor that the walker runs into and stacks it on top of the walker,
    // or knocks it upward if it cannot be placed there.
    private static boolean liftBlockAhead(Actor actor) {
        boolean touching = false;
        for (int i = 0; i < actorCount; i++) {
            if (i == actor.spriteId) {
                continue;
            }
            Actor other = actors[i];
            if ((other.kind & 0x10000) == 0
                    || (scriptGlobals[9] != 1 && other.kind == 0x150002)) {
                continue;
            }
            // Vertical overlap: the walker's feet are below 7/8 of the other's height from its
            // feet, and above its feet plus a quarter of the walker's height.
            if (actor.posY > other.posY - ((other.height * 7) >> 3)
                    && actor.posY < other.posY + (actor.height >> 2)) {
                if (actor.facing > 0 && other.posX > actor.posX
                        && other.posX - actor.posX < ((other.width + actor.width) >> 1) + actor.liftReach) {
                    touching = true;
                }
                if (actor.facing < 0 && other.posX < actor.posX
                        && actor.posX - other.posX < ((other.width + actor.width) >> 1) + actor.liftReach) {
                    touching = true;
                }
            }
            if (!touching) {
                continue;
            }
            moveSideways(actor, 0);
            boolean fits = true;
            for (int k = 0; k < actor.childCount; k++) {
                // Every child is raised by the pushed actor's height to make room under them.
                if (!tryMoveVertical(actors[actor.childIds[k]], other.height)) {
                    fits = false;
                }
            }
            if (fits) {
                clearChildLinks(other);
                unlinkChild(other);
                clearChildLinks(actor);
                unlinkChild(actor);
                // Tests the lift path in the walker's column, then restores x so moveSideways
                // performs the real move with push-out.
                int savedX = other.posX;
                other.posX = actor.posX;
                // dy puts the lifted actor's feet on the walker's top.
                fits = tryMoveVertical(other, other.posY - (actor.posY - actor.height));
                other.posX = savedX;
                if (fits) {
                    moveSideways(other, actor.posX - other.posX);
                } else {
                    fits = false;
                }
            }
            if (!fits) {
                // Knocked upward when it cannot be placed on top. True is returned either way once
                // something is touched.
                other.speedY -= 11200;
            }
            return true;
        }
        return false;
    }

    // Raises an actor and its stack by dy unless a blocked cell is in the way.
    private static boolean tryMoveVertical(Actor actor, int dy) {
        boolean free = true;
        for (int k = 0; k < actor.childCount; k++) {
            if (!tryMoveVertical(actors[actor.childIds[k]], dy)) {
                free = false;
            }
        }
        if (free) {
            if (actor.childCount == 0) {
                int newBottom = actor.posY - dy;
                // Rows here are half tiles (>> 15). Only leaf actors test the map, scanning each
                // half row the top would pass through; an actor with children relies on their
                // checks. A downward move (negative dy) skips the scan, and cells outside the map
                // count as free.
                int newTopRow = (newBottom - actor.height) >> 15;
                int topRow = (actor.posY - actor.height) >> 15;
                if (newTopRow < topRow) {
                    int leftCol = (actor.posX - actor.halfWidth) >> 16;
                    int rightCol = (actor.posX + actor.halfWidth) >> 16;
                    for (int row = topRow; row > newTopRow && free; row--) {
                        for (int col = leftCol; col <= rightCol && free; col++) {
                            if (col >= 0 && row >= 0 && col < mapCols
                                    && row < mapRows * 2
                                    && floorEdges[row * 2 * mapCols + col]) {
                                free = false;
                            }
                        }
                    }
                }
            }
            if (free) {
                actor.posY -= dy;
            }
        }
        return free;
    }

    private static boolean spawnBullet(Actor actor) {
        // At most 16 bullets, four ints each, so bulletData needs 64 ints.
        if (bulletCount >= MAX_BULLETS) {
            return false;
        }
        int slot = bulletCount++;
        bulletData[slot * 4] = actor.posX
                + (actor.facing < 0 ? -(actor.width >> 1) + actor.shotSpeed
                        : actor.halfWidth - actor.shotSpeed);
        // The player fires from 9/10 of its height above the feet, e.g. 18000 for height 20000;
        // others use halfHeight.
        bulletData[slot * 4 + 1] = actor.posY - (actor.spriteId == 0 ? (actor.height * BULLET_Y_RATIO) / 10 : actor.halfHeight);
        bulletData[slot * 4 + 2] = actor.facing < 0 ? -actor.shotSpeed : actor.shotSpeed;
        bulletData[slot * 4 + 3] = actor.spriteId;
        // Advancing by one step here cancels the shotSpeed pulled back above, so the bullet starts
        // exactly on the front edge: facing right it sits at posX + halfWidth, facing left at posX
        // - width/2.
        bulletData[slot * 4] += bulletData[slot * 4 + 2];
        if (actor.spriteId == 0) {
            playOneShot(actor, ATTACK_ANIM);
        }
        return true;
    }

    private static void removeBullet(int slot) {
        // Keeps bullets contiguous and in order. slot must be below bulletCount.
        for (int j = slot + 1; j < bulletCount; j++) {
            for (int k = 0; k < 4; k++) {
                bulletData[(j - 1) * 4 + k] = bulletData[j * 4 + k];
            }
        }
        bulletCount--;
    }

    // Apply a sudden kick in the direction of the given sign and play the hit effect.
    private static void launch(int direction, Actor actor) {
        // Only the sign of direction matters: ±20000 sideways plus the upward LAUNCH_VELOCITY.
        actor.speedX = direction < 0 ? -20000 : 20000;
        actor.speedY = LAUNCH_VELOCITY;
        actor.launched = true;
        clearChildLinks(actor);
        unlinkChild(actor);
        fireHook(6, encodeSlotRef(actor.spriteId));
    }

    // Transfer movement to a stacked object to mimic being pushed forward.
    private static void throwBlock(Actor carrier, Actor carried) {
        // Carried actor rises 22400 faster than the carrier. Horizontal speed is at least THROW_MIN_SPEED in
        // the facing direction and within maxSpeed - THROW_SPEED_MARGIN, e.g. maxSpeed 8000 gives ±7000.
        // The slope force is added after clamping.
        carried.speedY = carrier.speedY - 22400;
        if (carrier.facing > 0 && carrier.speedX < THROW_MIN_SPEED) {
            carried.speedX = THROW_MIN_SPEED;
        } else if (carrier.facing < 0 && carrier.speedX > -THROW_MIN_SPEED) {
            carried.speedX = -THROW_MIN_SPEED;
        } else {
            carried.speedX = carrier.speedX;
        }
        if (carried.speedX < -carrier.maxSpeed + THROW_SPEED_MARGIN) {
            carried.speedX = -carrier.maxSpeed + THROW_SPEED_MARGIN;
        }
        if (carried.speedX > carrier.maxSpeed - THROW_SPEED_MARGIN) {
            carried.speedX = carrier.maxSpeed - THROW_SPEED_MARGIN;
        }
        carried.speedX += platformSpeedUnder(carrier);
        unlinkChild(carried);
        carried.grounded = false;
        fireHook(6, encodeSlotRef(carried.spriteId));
    }

    // Lifts the pushable parent onto the actor and puts the actor back down under it.
    private static boolean liftBlockBelow(Actor actor) {
        int lowest = actor.posY;
        if (actor.parentSlot >= 0) {
            Actor parent = actors[actor.parentSlot];
            if (actor.posY < parent.posY
                    && (parent.kind & 0x10000) != 0) {
                clearChildLinks(parent);
                unlinkChild(parent);
                if (parent.posY > lowest) {
                    lowest = parent.posY;
                }
                // On failure the parent stays detached and unmoved.
                if (!tryMoveVertical(parent, actor.height)) {
                    return false;
                }
                moveSideways(parent, actor.posX - parent.posX);
                clearChildLinks(actor);
                unlinkChild(actor);
                // dy = actor.posY - lowest is zero or negative, so this lowers the actor without a
                // map check.
                if (tryMoveVertical(actor, actor.posY - lowest)) {
                    int savedVelX = actor.speedX;
                    moveSideways(actor, 0);
                    actor.speedX = savedVelX;
                }
                return true;
            }
        }
        return false;
    }

    private static void startJump(Actor actor) {
        // Negative y is up, so subtracting jumpPower lifts the actor.
        actor.speedY -= actor.jumpPower;
        actor.speedX += platformSpeedUnder(actor);
        playOneShot(actor, JUMP_ANIM);
        unlinkChild(actor);
    }

    private static boolean tryJump(Actor actor) {
        if (!actor.grounded) {
            return false;
        }
        startJump(actor);
        return true;
    }

    private static boolean tryDropDown(Actor actor) {
        if (actor.grounded && actor.parentSlot < 0) {
            int leftCol = (actor.posX - actor.halfWidth) >> 16;
            int rightCol = (actor.posX + actor.halfWidth) >> 16;
            int row = (actor.posY >> 15) + 1;
            int blockedMask = 0;
            boolean platformBelow = false;
            for (int col = leftCol; col <= rightCol; col++) {
                int tileType = 0;
                if (col >= 0 && row >= 0 && col < mapCols
                        && row < mapRows * 2) {
                    tileType = levelData[(row >> 1) * mapCols + col] & 0xff;
                }
                tileType &= 0xf0;
                if (tileType != 0 && tileType != 48 && tileType != 64) {
                    // One bit per column under the actor, counted from leftCol. Types 48 and 64
                    // count as landable; any other nonzero type blocks.
                    blockedMask |= 1 << col - leftCol;
                } else if (tileType != 0) {
                    platformBelow = true;
                }
            }
            if (!platformBelow) {
                return false;
            }
            // nudge the actor off a single blocked edge cell when it barely overlaps it
            if (leftCol != rightCol) {
                if (blockedMask == 1) {
                    // Example: left edge fraction 0xC000 overlaps the blocked column by 16384 <
                    // 32768, so the actor moves right 16385 and clears it. Only an overlap under
                    // half a tile is nudged.
                    if (65536 - (actor.posX - actor.halfWidth & 0xffff) < 32768) {
                        moveSideways(actor, 65536 - (actor.posX - actor.halfWidth & 0xffff) + 1);
                        blockedMask = 0;
                    }
                } else if (blockedMask == 1 << rightCol - leftCol) {
                    if ((actor.posX + (actor.width >> 1) & 0xffff) < 32768) {
                        moveSideways(actor, -(actor.posX + actor.halfWidth & 0xffff) - 1);
                        blockedMask = 0;
                    }
                }
            }
            if (blockedMask != 0) {
                return false;
            }
            int centerTile = 0;
            if (actor.posX >> 16 >= 0 && row >= 0
                    && actor.posX >> 16 < mapCols
                    && row < mapRows * 2) {
                centerTile = levelData[(row >> 1) * mapCols + (actor.posX >> 16)] & 0xff;
            }
            // Type 64 under the centre starts climbing, centred on the column (fraction set to
            // 32768).
            if ((centerTile & 0xf0) == 64) {
                moveSideways(actor, -(actor.posX & 0xffff) + 32768);
                actor.climbing = true;
                actor.onLadder = true;
                actor.animState = 2;
            }
            // Snaps the feet to the top of the half-tile row below them.
            actor.posY = row * 32768;
            return true;
        }
        if (actor.parentSlot >= 0) {
            // Standing on kind 0x420004 copies its speedY and keeps the feet one unit below its
            // top.
            if (actors[actor.parentSlot].kind == 0x420004) {
                actor.posY = actors[actor.parentSlot].posY - actors[actor.parentSlot].height + 1;
                actor.speedY = actors[actor.parentSlot].speedY;
                actor.speedX += platformSpeedUnder(actor);
                unlinkChild(actor);
                return !moveAndCollide(actor, false);
            }
        }
        return false;
    }

    // Moves an actor sideways and pushes it back out of any blocked cell it ends up in.
    private static void moveSideways(Actor actor, int dx) {
        actor.posX += dx;
        int leftCol = (actor.posX - actor.halfWidth) >> 16;
        int rightCol = (actor.posX + actor.halfWidth) >> 16;
        int centerCol = actor.posX >> 16;
        int top = (actor.posY - actor.height) >> 15;
        int bottom = actor.posY >> 15;
        for (int row = top; row <= bottom; row++) {
            if (leftCol < centerCol && centerCol >= 0 && centerCol < mapCols
                    && row < mapRows * 2
                    && blockedCells[(row >= 0 ? row : 0) * (mapCols + 1) + centerCol]) {
                // Shifts just past the blocked boundary and recurses, so each new overlap is
                // resolved until none remains.
                moveSideways(actor, 65536 - (actor.posX - actor.halfWidth & 0xffff) + 1);
                return;
            }
            if (rightCol > centerCol && centerCol >= 0
                    && centerCol < mapCols && row < mapRows * 2
                    && blockedCells[(row >= 0 ? row : 0) * (mapCols + 1) + centerCol + 1]) {
                moveSideways(actor, -(actor.posX + actor.halfWidth & 0xffff) - 1);
                return;
            }
        }
        // Always zeroes companionGlideTick, even for dx == 0; callers that only want the push-out save and
        // restore companionGlideTick.
        actor.speedX = 0;
        if (actor.childCount == 1
                && (actors[actor.childIds[0]].kind & 0x10000) != 0) {
            moveSideways(actors[actor.childIds[0]], actor.posX - actors[actor.childIds[0]].posX);
        }
    }

    private static void applyDirection(Actor actor, int direction) {
        if (actor.onLadder && !actor.grounded) {
            actor.climbing = true;
            actor.animState = 2;
            if (actor.oneShot == 4) {
                actor.oneShot = -1;
            }
        }
        actor.facing = direction;
        if (direction < 0) {
            // Leftward, a speed already beyond -maxSpeed is left as is; rightward it is clamped at
            // once. Acceleration is 2400 per tick.
            if (actor.speedX > -actor.maxSpeed) {
                actor.speedX -= 2400;
                if (actor.speedX < -actor.maxSpeed) {
                    actor.speedX = -actor.maxSpeed;
                }
            }
        } else {
            actor.speedX += 2400;
            if (actor.speedX > actor.maxSpeed) {
                actor.speedX = actor.maxSpeed;
            }
        }
        actor.launched = false;
        unlinkChild(actor);
    }

    private static void applyClimb(Actor actor, int direction) {
        if (!actor.onLadder) {
            return;
        }
        actor.climbing = true;
        actor.animState = 2;
        if (actor.oneShot == 4) {
            actor.oneShot = -1;
        }
        // Negative direction climbs up; only then are bounds refreshed.
        actor.speedY += direction < 0 ? -2400 : 2400;
        if (direction < 0) {
            unlinkChild(actor);
        }
    }

    // Start moving the camera toward a point at a fixed speed.
    private static void aimCameraAt(int x, int y) {
        cameraMode = 2;
        cameraGoalX = x;
        cameraGoalY = y;
        long dx = cameraGoalX - cameraPosX;
        long dy = cameraGoalY - cameraPosY;
        long distance;
        // Products are taken in long because dx * dx would overflow int for large pixel offsets.
        // The nonzero axes are scaled to a combined step of 30000 per tick.
        if ((distance = sqrtFixed(dx * dx + dy * dy)) == 0L) {
            cameraStepX = 0;
            cameraStepY = 0;
        } else {
            cameraStepX = (int) ((dx * 30000L) / distance);
            cameraStepY = (int) ((dy * 30000L) / distance);
        }
        // updateCamera clamps an axis only when its step is nonzero. A component that rounds to 0
        // must therefore snap here, or the arrival test there could never pass.
        if (cameraStepX == 0) {
            cameraPosX = cameraGoalX;
        }
        if (cameraStepY == 0) {
            cameraPosY = cameraGoalY;
        }
    }

    // move camera smoothly toward target with acceleration and snapping.
    private static void updateCamera() {
        // Previous camera position, kept before this tick's update.
        cameraPrevX = cameraPosX;
        cameraPrevY = cameraPosY;
        if (cameraMode == 1) {
            // The lead grows when facing right while moving right, or when facing left while
            // standing still; every other case shrinks it, 600 per tick within ±3000.
            if (actors[0].facing > 0 && actors[0].speedX > 0
                    || actors[0].facing < 0 && actors[0].speedX == 0) {
                motionLeadStep += SCROLL_STEP;
                if (motionLeadStep > SCROLL_MAX) {
                    motionLeadStep = SCROLL_MAX;
                }
            } else {
                motionLeadStep -= SCROLL_STEP;
                if (motionLeadStep < -SCROLL_MAX) {
                    motionLeadStep = -SCROLL_MAX;
                }
            }
            motionLead += motionLeadStep;
            if (actors[0].facing > 0) {
                // On a change of facing the charge first jumps to 1200 and then adds 1200, so it
                // is at least 2400 after one tick; it then grows by 1200 per tick up to 6000.
                if (facingLeadStep < FACING_LEAD_STEP) {
                    facingLeadStep = FACING_LEAD_STEP;
                }
                facingLeadStep += FACING_LEAD_STEP;
                if (facingLeadStep > FACING_LEAD_MAX) {
                    facingLeadStep = FACING_LEAD_MAX;
                }
                if (actors[0].speedX > 0) {
                    if (motionLead > cameraMaxLead) {
                        motionLead = cameraMaxLead;
                    }
                } else if (motionLeadStep < 0 && motionLead < 0) {
                    motionLead = 0;
                }
            } else {
                if (facingLeadStep > -FACING_LEAD_STEP) {
                    facingLeadStep = -FACING_LEAD_STEP;
                }
                facingLeadStep -= FACING_LEAD_STEP;
                if (facingLeadStep < -FACING_LEAD_MAX) {
                    facingLeadStep = -FACING_LEAD_MAX;
                }
                if (actors[0].speedX < 0) {
                    if (motionLead < -cameraMaxLead) {
                        motionLead = -cameraMaxLead;
                    }
                } else if (motionLeadStep > 0 && motionLead > 0) {
                    motionLead = 0;
                }
            }
            facingLead += facingLeadStep;
            if (facingLead < -cameraMaxLead) {
                facingLead = -cameraMaxLead;
            }
            if (facingLead > cameraMaxLead) {
                facingLead = cameraMaxLead;
            }
            // Offset is half the sum of the two accumulators. Example: facingLead = cameraMaxLead
            // and motionLead = cameraMaxLead put the camera cameraMaxLead ahead of the player.
            // motionLead is clamped only while the player moves the way it faces.
            cameraGoalX = actors[0].posX + ((facingLead + motionLead) >> 1);
            cameraGoalY = actors[0].posY - (actors[0].height >> 1);
            cameraPosX = cameraGoalX;
            cameraPosY = cameraGoalY;
            return;
        }
        if (cameraMode == 2 || cameraMode == 4) {
            cameraPosX += cameraStepX;
            cameraPosY += cameraStepY;
            if (cameraStepX > 0 && cameraPosX > cameraGoalX) {
                cameraPosX = cameraGoalX;
            }
            if (cameraStepX < 0 && cameraPosX < cameraGoalX) {
                cameraPosX = cameraGoalX;
            }
            if (cameraStepY > 0 && cameraPosY > cameraGoalY) {
                cameraPosY = cameraGoalY;
            }
            if (cameraStepY < 0 && cameraPosY < cameraGoalY) {
                cameraPosY = cameraGoalY;
            }
            if (cameraPosX == cameraGoalX && cameraPosY == cameraGoalY) {
                if (cameraMode == 4) {
                    fireHook(4, pendingWarp);
                    pendingWarp = -1;
                    clearCameraLead();
                }
                // nextCameraMode, when set, chooses the next cameraMode and is then cleared to -1.
                // focusPlayer sets it to 1, so reaching the player hands control to the follow
                // mode.
                if (nextCameraMode >= 0) {
                    cameraMode = nextCameraMode;
                    nextCameraMode = -1;
                } else {
                    cameraMode = CAM_HOLD;
                }
                if (cameraWaiters != 0) {
                    wakeThreads(cameraWaiters);
                    cameraWaiters = 0;
                }
            }
        }
    }

    private static void focusPlayer() {
        aimCameraAt(actors[0].posX, actors[0].posY - (actors[0].height >> 1));
        nextCameraMode = 1;
    }

    // Per-tick behaviour of a non-player actor (kind 1376258) by its AI state (aiState): 0 stands,
    // 1 walks to and fro, 2 walks its path points, 3 chases the player, 6 shoots at the player,
    // 8 walks to the tile a script gave (valueN, valueO), 13 follows the actor in valueN.
    // Other states leave the actor to the physics. aiParams[9] (behaviour param 9, in ms) is the
    // pause at a path point and between shots, sightRange the reach in tiles of states 3 and 6
    // (0: no limit); valueP/valueR hold the path point and the pause or shot time.
    private static void updateActor(Actor actor) {
        Actor player = actors[0];
        int dx = player.posX - actor.posX;
        int dy = player.posY - actor.posY;
        boolean seen = !stageFailed && (dy < 0 ? -dy : dy) < 65536
                && (actor.sightRange <= 0 || (dx < 0 ? -dx : dx) <= actor.sightRange * 65536);
        switch (actor.aiState) {
            case 1:
                // Turns at a wall, at a ledge, at the map edge or on meeting another actor.
                if (actor.bumped || actor.grounded && actor.parentSlot < 0 && !canWalkOn(actor)) {
                    actor.facing = -actor.facing;
                }
                applyDirection(actor, actor.facing);
                break;
            case 2: {
                if (actor.valueR > stepClock) {
                    break;
                }
                int point = actor.valueP;
                if (walkTo(actor, actor.waypoints[point * 2] * 65536 + 32768, actor.waypoints[point * 2 + 1])) {
                    actor.valueP = (point + 1) % actor.waypointCount;
                    actor.valueR = stepClock + actor.aiParams[9];
                }
                break;
            }
            case 3:
                if (seen) {
                    if (actor.emote != 1) {
                        actor.emote = 1;
                        actor.emoteStart = stepClock;
                    }
                    if (dx < -8192 || dx > 8192) {
                        applyDirection(actor, dx < 0 ? -1 : 1);
                    }
                } else if (actor.emote == 1) {
                    actor.emote = 2;
                    actor.emoteStart = stepClock;
                }
                break;
            case 6:
                if (seen) {
                    actor.facing = dx < 0 ? -1 : 1;
                    if (actor.valueR <= stepClock && spawnBullet(actor)) {
                        playOneShot(actor, ATTACK_ANIM);
                        actor.valueR = stepClock + (actor.aiParams[9] > 0 ? actor.aiParams[9] : 1000);
                    }
                }
                break;
            case 8:
                if (walkTo(actor, actor.valueN * 65536 + 32768, actor.valueO)) {
                    actor.speedX = 0;
                    // The waiting script threads go on, and the actor returns to the state the
                    // script walk interrupted.
                    if (actor.waitingThreads != 0) {
                        wakeThreads(actor.waitingThreads);
                        actor.waitingThreads = 0;
                    }
                    setActorState(actor, actor.resumeState >= 0 ? actor.resumeState : 0);
                    actor.resumeState = -1;
                }
                break;
            case 13: {
                Actor leader = actors[actor.valueN];
                if (leader.posX - actor.posX < -65536 || leader.posX - actor.posX > 65536) {
                    walkTo(actor, leader.posX, leader.posY >> 16);
                }
                break;
            }
            default:
                break;
        }
        // A harmless actor next to the player offers the talk action (hud 2) while a talk handler
        // is set; contextTick keeps updateActionPrompt from clearing it on the next tick.
        if (actor.aiParams[0] == 0 && hookScripts[7] > 0 && (contextAction == 0 || contextAction == 2) && !stageFailed
                && (dx < 0 ? -dx : dx) < player.halfWidth + actor.halfWidth + 16384
                && (dy < 0 ? -dy : dy) < 32768) {
            contextAction = 2;
            contextTarget = actor.spriteId;
            contextTick = stepClock + TICK_MS;
        }
    }

    // Walks toward x and climbs or drops toward tile row; true once there (or when the row cannot
    // be reached from here).
    private static boolean walkTo(Actor actor, int x, int row) {
        int dx = x - actor.posX;
        if (dx < -8192 || dx > 8192) {
            applyDirection(actor, dx < 0 ? -1 : 1);
            return false;
        }
        int feetRow = actor.posY >> 16;
        if (feetRow != row) {
            if (actor.onLadder) {
                applyClimb(actor, row < feetRow ? -1 : 1);
                return false;
            }
            if (row > feetRow && tryDropDown(actor)) {
                return false;
            }
        }
        return true;
    }

    // True when the actor can go on in its facing direction: no wall edge just ahead, and floor
    // under the column ahead.
    private static boolean canWalkOn(Actor actor) {
        int front = actor.facing > 0 ? actor.posX + actor.halfWidth : actor.posX - actor.halfWidth;
        int edge = actor.facing > 0 ? (front >> 16) + 1 : front >> 16;
        int gap = actor.facing > 0 ? edge * 65536 - front : front - edge * 65536;
        if (edge <= 0 || edge >= mapCols) {
            if (gap < 32768) {
                return false;
            }
        } else if (gap < 32768) {
            int top = (actor.posY - actor.height) >> 15;
            int bottom = (actor.posY - 1) >> 15;
            for (int row = top < 0 ? 0 : top; row <= bottom && row < mapRows * 2; row++) {
                if (blockedCells[row * (mapCols + 1) + edge]) {
                    return false;
                }
            }
        }
        int column = (actor.facing > 0 ? front + 1 : front - 1) >> 16;
        int halfRow = actor.posY >> 15;
        if (column < 0 || column >= mapCols || halfRow < 0 || halfRow >= mapRows * 2) {
            return false;
        }
        return floorEdges[(halfRow * 2 + 1) * mapCols + column];
    }

    // Sets the AI state; state 8 (a script walk) remembers the state to return to in resumeState.
    private static void setActorState(Actor actor, int state) {
        if (state == 8 && actor.aiState != 8) {
            actor.resumeState = actor.aiState;
        }
        actor.aiState = state;
        actor.valueP = 0;
        actor.valueR = 0;
    }

    // Shows animation state frame from its first frame, with no one-shot running.
    private static void setActorFrame(Actor actor, int frame) {
        actor.animState = frame;
        actor.walkDistance = 0;
        actor.oneShot = -1;
    }

    // Removes every bullet in flight.
    private static void clearBullets() {
        bulletCount = 0;
    }

    /**
     * Ends the stage: the collected mask (with the high bit when everything was taken) and the
     * elapsed seconds, kept when lower than the stored value, go to the stage's progress slot and
     * are saved; the stage-clear box then shows.
     */
    private static void completeStage(boolean subMission) {
        int slot = levelSlots[currentLevel * 2] + currentStage;
        boolean nextLocked = currentLevel < 9 && levelStatus(currentLevel + 1) == 0;
        clearBoxShown = true;
        clearBoxTime = gameClock;
        stageResults[slot * 2] = collectedMask;
        if (scriptGlobals[4] == collectibleCount) {
            stageResults[slot * 2] |= 0x80000000;
        }
        int seconds = stageTime / 1000;
        if (stageResults[slot * 2 + 1] < 0 || seconds < stageResults[slot * 2 + 1]) {
            stageResults[slot * 2 + 1] = seconds;
        }
        computeCounts();
        // A stage that opens the next level sends the player to the level list with that level
        // selected and the message page 12 (unlockLevel: this level, plus 0x400 for the next).
        if (nextLocked && levelStatus(currentLevel + 1) != 0) {
            unlockLevel = currentLevel | 0x400;
        }
        saveProgress();
    }

    // Leaves the stage at once for the level list, with the message page that the stage-clear
    // confirm in handleInput would queue.
    private static void exitToLevelList() {
        int mod = 0;
        if ((unlockLevel & 0x400) != 0) {
            mod = 1;
        }
        setPendingMenu(13 - mod);
        requestStageExit();
    }

    // In time mode the stage is lost when the stage record's time limit runs out, as on the last
    // life.
    private static void checkTimeLimit() {
        if (stageTimed && stageTime >= levelDefs[stageRecordPos[currentStage] + 1] * 1000) {
            livesLeft = 1;
            lastHitTick = stepClock - HIT_COOLDOWN - 1;
            hurtPlayer();
        }
    }

    // Ends a camera move at once (the move has been snapped to its target): the next mode takes
    // over as on arrival in updateCamera, without a lead.
    private static void finishCameraMove() {
        if (nextCameraMode >= 0) {
            cameraMode = nextCameraMode;
            nextCameraMode = -1;
        } else {
            cameraMode = CAM_HOLD;
        }
        clearCameraLead();
    }

    // Drops the follow camera's lead, so following starts on the player itself.
    private static void clearCameraLead() {
        motionLeadStep = 0;
        facingLeadStep = 0;
        facingLead = 0;
        motionLead = 0;
    }

    // No per-level region structure is read anywhere: the region cells (0x70) and their handler
    // table regionScripts are all the regions need, so there is nothing to build or release.
    private static void clearRegionGraph() {
    }

    private static void buildRegionGraph() {
    }

    // Saves the progress table after clearBestTimes has unset every stage's value.
    private static void recountAndSaveProgress() {
        computeCounts();
        saveProgress();
    }

	private static void drawWorld() {
		// height of the cinematic bars at the top and bottom of the screen
		int barHeight = 0;
		// Bars slide in over 500 ms to 27 px and slide back out the same way once cutsceneOn
		// clears. For example, 250 ms after letterboxTime the height is 13 px while opening and
		// 14 px while closing.
		if (cutsceneOn || gameClock - letterboxTime < 500) {
			barHeight = (gameClock - letterboxTime) * 27 / 500;
			if (!cutsceneOn) {
				barHeight = 27 - barHeight;
			} else if (barHeight > 27) {
				barHeight = 27;
			}
		}
		// blend between the previous and current camera position (10-bit fixed point)
		int weight = (stepAccum << 10) / TICK_MS;
		int prevWeight = 1024 - weight;
		// Positions are 16.16 fixed point in 20-pixel map cells, so *20>>16 gives pixels.
		// Subtracting 88 and 109 (half the 176x219 screen) centres the camera.
		int viewX = ((cameraPosX * 20 >> 16) * weight + (cameraPrevX * 20 >> 16) * prevWeight >> 10) - 88;
		int viewY = ((cameraPosY * 20 >> 16) * weight + (cameraPrevY * 20 >> 16) * prevWeight >> 10) - 109;
		if (viewX < 0) {
			viewX = 0;
		}
		// The top clamp allows -barHeight so the bars do not cover the first map row.
		if (viewY < -barHeight) {
			viewY = -barHeight;
		}
		if (viewX + 176 > mapCols * 20) {
			viewX = mapCols * 20 - 176;
		}
		if (viewY + 219 > mapRows * 20 + barHeight) {
			viewY = mapRows * 20 - 219 + barHeight;
		}
		// Maps narrower than the screen are centred. For example, 6 cells (120 px) gives scrollRow =
		// -28, leaving 28 px of margin on each side.
		if (mapCols * 20 < 176) {
			viewX = -(176 - mapCols * 20) >> 1;
		}
		if (mapRows * 20 < 219) {
			viewY = -(219 - mapRows * 20) >> 1;
		}
		if (backgroundShape >= 0) {
			short frameCount;
			int frame;
			int nextFrame;
			int blend;
			// The top 5 bits of an id select the data block and the low 11 bits give the entry.
			// The word after the entry points to its frame count.
			if ((frameCount = dataBlocks[backgroundShape >>> 11][dataBlocks[backgroundShape >>> 11][(backgroundShape & 0x7ff) + 1]]) > 1) {
				// Multi-frame backgrounds advance one frame per second. blend is the progress
				// through the current second, from 0 to 65536.
				nextFrame = ((frame = gameClock / 1000 % frameCount) + 1) % frameCount;
				blend = (gameClock % 1000 << 16) / 1000;
			} else {
				frame = 0;
				nextFrame = 0;
				blend = 65536;
			}
			drawShape(backgroundShape, frame, nextFrame, blend, -viewX, -viewY, 1024, 0);
		}
		for (int index = 0; index < doorCount; index++) {
			int x = doorData[index * 6] * 20 - viewX;
			int y = doorData[index * 6 + 1] * 20 - viewY;
			int frame = doorData[index * 6 + 3];
			int tileId;
			if ((tileId = doorData[index * 6 + 4]) >= 0) {
				drawShapeFrame(tileId, frame, x, y + 8, 1024, 0);
			}
		}
		for (int index = 0; index < switchCount; index++) {
			int x = switchData[index * 5] * 20 - viewX;
			int y = switchData[index * 5 + 1] * 20 - viewY;
			int frame = switchData[index * 5 + 2];
			int tileId;
			if ((tileId = switchData[index * 5 + 3]) >= 0) {
				drawShapeFrame(tileId, frame, x + 10, y + 10, 1024, 0);
			}
		}
		drawActors(viewX, viewY);
		drawBullets(viewX, viewY);
		// A negative view offset means the map is smaller than the screen, so both margins are
		// blacked out.
		if (viewX < 0) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, -viewX, 219);
			graphics.fillRect(176 + viewX, 0, -viewX, 219);
		}
		if (viewY < 0) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, -viewY);
			graphics.fillRect(0, 219 + viewY, 176, -viewY);
		}
		if (barHeight > 0) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, barHeight);
			graphics.fillRect(0, 219 - barHeight, 176, barHeight);
		}
		if (barHeight <= 0) {
			int hudOffset = 0;
			// The HUD slides down 18 px during the second half-second after the bars have closed.
			// At 500 ms it sits at -18, and at 1000 ms it is at 0.
			if (gameClock - letterboxTime < 1000) {
				hudOffset = (gameClock - letterboxTime - 1000) * 18 / 500;
			}
			if (!clearBoxShown) {
				drawHud(hudOffset);
			}
		}
		int effectAge;
		if ((effectAge = stepClock - hitFxTick) >= 0 && effectAge < 300) {
			// Id 6 lives in block 0 with its frame count reached through entry 7. The effect plays
			// across all its frames in 300 ms while rising.
			drawShapeFrame(6, effectAge * dataBlocks[0][dataBlocks[0][7]] / 300, hitFxX * 20 / 65536 - viewX, ((hitFxY - effectAge * 30) * 20 >> 16) - viewY, 1024, 0);
		}
		if (arrowShown) {
			int markerScreenX = (arrowX * 20 >> 16) - viewX;
			int markerScreenY = (arrowY * 20 >> 16) - viewY;
			// This is a parabolic hop with a 400 ms period: 20 px high at mid-period and 0 at both
			// ends.
			int bounce = gameClock % 400 - 200;
			drawTile(179, markerScreenX, markerScreenY - 10 - (200 * 200 - bounce * bounce) * 20 / (200 * 200), 33, 0);
		}
		int playerAnim;
		// The indicators blink at 250 ms intervals. Each set bit of scriptGlobals[7] draws one pair
		// of tiles around the player, spaced by the sprite height.
		if (actors[0].active && scriptGlobals[7] != 0 && (gameClock / 250 & 1) == 0 && (playerAnim = actors[0].animIds[actors[0].animState]) > 0) {
			short spriteHeight = readEntryHeight(playerAnim);
			int x = ((actors[0].posX * 20 >> 16) * weight + (actors[0].prevX * 20 >> 16) * prevWeight >> 10) - viewX;
			int y = ((actors[0].posY * 20 >> 16) * weight + (actors[0].prevY * 20 >> 16) * prevWeight >> 10) - viewY - (spriteHeight >> 1);
			if ((scriptGlobals[7] & 2) != 0) {
				drawTile(189, x, y - spriteHeight, 3, 0);
				drawTile(182, x, y - spriteHeight, 3, 0);
			}
			if ((scriptGlobals[7] & 8) != 0) {
				drawTile(189, x - spriteHeight, y, 3, 6);
				drawTile(184, x - spriteHeight, y, 3, 0);
			}
			if ((scriptGlobals[7] & 0x20) != 0) {
				drawTile(189, x + spriteHeight, y, 3, 1);
				drawTile(185, x + spriteHeight, y, 3, 0);
			}
			if ((scriptGlobals[7] & 0x80) != 0) {
				drawTile(189, x, y + spriteHeight, 3, 5);
				drawTile(187, x, y + spriteHeight, 3, 0);
			}
			if ((scriptGlobals[7] & 0x10) != 0) {
				drawTile(188, x, y - spriteHeight, 3, 0);
				drawTile(186, x, y - spriteHeight, 3, 0);
			}
			// Diagonal indicators sit at 2/3 of the straight distance.
			int diagonalY = spriteHeight * 2 / 3;
			int diagonalX = spriteHeight * 2 / 3;
			if ((scriptGlobals[7] & 1) != 0) {
				drawTile(190, x - diagonalX, y - diagonalY, 3, 4);
				drawTile(181, x - diagonalX, y - diagonalY, 3, 0);
			}
			if ((scriptGlobals[7] & 4) != 0) {
				drawTile(190, x + diagonalX, y - diagonalY, 3, 0);
				drawTile(183, x + diagonalX, y - diagonalY, 3, 0);
			}
		}
		if (stageFailed) {
			int boxHeight = layoutHeight;
			// The message box sits a third of the way down the free height. It returns early, so
			// no dialog or corner tile is drawn under it.
			int top = (219 - boxHeight) / 3;
			graphics.setColor(0);
			graphics.fillRect(5, top - 5, 166, boxHeight + 10);
			graphics.setColor(16777215);
			graphics.drawRect(5, top - 5, 166, boxHeight + 10);
			drawLayout(0, 10, top, 0);
			drawSoftKeys(2, 3);
			return;
		}
		if (clearBoxShown) {
			drawSoftKeys(27, unlockLevel != 0 ? -1 : 38);
			return;
		}
		if (currentLevel == 10) {
			// The dialog waits until opening bars are fully extended.
			if (dialogShown && (!cutsceneOn || barHeight >= 27)) {
				drawDialog(viewY);
			}
			drawSoftKeys(dialogShown ? 27 : -1, 6);
			return;
		}
		if (dialogShown && (!cutsceneOn || barHeight >= 27)) {
			drawDialog(viewY);
		} else {
			drawSoftKeys(-1, -1);
		}
		drawTile(232, 174, 217, 40, 0);
	}

	private static void playOneShot(Actor actor, int state) {
		// States without an animation are ignored, so oneShot always indexes an existing
		// animation.
		if (actor.animIds[state] < 0) {
			return;
		}
		actor.oneShot = state;
		actor.animStart = stepClock;
	}

	private static void drawBullets(int offsetX, int offsetY) {
		for (int index = 0; index < bulletCount; index++) {
			// Marker entries are 4 ints wide: x and y in fixed point, then the owning actor's
			// index at offset 3.
			int x = (bulletData[index * 4] * 20 >> 16) - offsetX;
			int y = (bulletData[index * 4 + 1] * 20 >> 16) - offsetY;
			Actor owner;
			int animId;
			if ((animId = (owner = actors[bulletData[index * 4 + 3]]).animIds[8]) >= 0) {
				drawShapeFrame(animId, stepClock / owner.animDurations[8] % dataBlocks[animId >>> 11][dataBlocks[animId >>> 11][(animId & 0x7ff) + 1]], x, y, 1024, 0);
			}
		}
	}

	private static void drawActors(int offsetX, int offsetY) {
		// While letterboxed, actors are drawn at their current position without tweening.
		int weight = cutsceneOn ? 1024 : (stepAccum << 10) / TICK_MS;
		int prevWeight = 1024 - weight;
		for (int index = firstPlatform; index < firstPlatform + platformCount; index++) {
			Actor item;
			if ((item = actors[index]).active) {
				int x = ((item.posX * 20 >> 16) * weight + (item.prevX * 20 >> 16) * prevWeight >> 10) - offsetX;
				int y = ((item.posY * 20 >> 16) * weight + (item.prevY * 20 >> 16) * prevWeight >> 10) - offsetY;
				int width = item.width * 20 >> 16;
				int height = item.height * 20 >> 16;
				if (item.iconId >= 0) {
					drawShapeFrame(item.iconId, 0, x - (width >> 1), y - height, 1024, 0);
				}
			}
		}
		for (int order = 0; order < actorCount; order++) {
			Actor actor;
			// Kinds 2621447 and 1376258 are handled even when inactive so their removal animations
			// can play.
			if ((actor = actors[depthOrder[order]]).active && actor.kind != 4325380 || actor.kind == 2621447 || actor.kind == 1376258) {
				int x = ((actor.posX * 20 >> 16) * weight + (actor.prevX * 20 >> 16) * prevWeight >> 10) - offsetX;
				int y = ((actor.posY * 20 >> 16) * weight + (actor.prevY * 20 >> 16) * prevWeight >> 10) - offsetY;
				int height;
				int halfHeight = (height = actor.height * 20 >> 16) >> 1;
				switch (actor.kind) {
					case 1376257:
						// blinks for a while after lastHitTick
						if (!stageFailed && stepClock - lastHitTick < HIT_COOLDOWN && (stepClock / 50 & 1) == 0) {
							continue;
						}
						break;
					case 1376258:
						break;
					case 1376259:
						if (actor.iconId >= 0) {
							drawShapeFrame(actor.iconId, 0, x, y + 4, 1024, 0);
						}
						continue;
					case 2621445:
						if (actor.iconId >= 0) {
							drawShapeFrame(actor.iconId, 0, x, y - halfHeight, 1024, 0);
						}
						continue;
					case 2621446:
						if (actor.iconId >= 0) {
							drawShapeFrame(actor.iconId, 0, x, y - halfHeight, 1024, 0);
						}
						continue;
					case 2621447:
						if (actor.active) {
							drawTile(27, x, y - halfHeight, 3, 0);
							continue;
						}
						if (stepClock - actor.animStart < 1250) {
							// An inactive actor of this kind floats upward for 1250 ms, changing
							// transform every 100 ms.
							drawTile(27, x, y - halfHeight - (stepClock - actor.animStart) * height * 2 / 250, 3, (stepClock - actor.animStart) / 100 & 3);
						}
						continue;
					default:
						continue;
				}
				if (actor.active || actor.oneShot == 7) {
					int transform = actor.facing < 0 ? 4 : 0;
					int bob = 0;
					if (actor.grounded && actor.speedX != 0 && !actor.climbing) {
						bob = -(actor.walkDistance / 29000 & 1);
					}
					int frame = 0;
					int animId = -1;
					// A one-shot started on this same tick is not shown until the next tick.
					if (actor.oneShot >= 0 && actor.animStart != stepClock) {
						animId = actor.animIds[actor.oneShot];
						// frame = goalSum * elapsed / duration. Reaching goalSum means the
						// one-shot has finished.
						if ((frame = dataBlocks[animId >>> 11][dataBlocks[animId >>> 11][(animId & 0x7ff) + 1]] * (stepClock - actor.animStart) / actor.animDurations[actor.oneShot])
								>= dataBlocks[animId >>> 11][dataBlocks[animId >>> 11][(animId & 0x7ff) + 1]]) {
							// When final one-shot 7 ends, the actor is no longer drawn.
							if (actor.oneShot == 7) {
								continue;
							}
							animId = -1;
							actor.oneShot = -1;
						}
					}
					if (animId < 0 && (animId = actor.animIds[actor.animState]) >= 0) {
						// State 1 loops on global time. Other states advance only on walkDistance, and
						// only while moving or animating; otherwise they show frame 0.
						if (actor.animState == 1) {
							frame = stepClock / actor.animDurations[1] % dataBlocks[animId >>> 11][dataBlocks[animId >>> 11][(animId & 0x7ff) + 1]];
						} else {
							frame = 0;
							if (actor.valueL == 11 || actor.onLadder || actor.grounded && actor.speedX != 0 && !actor.climbing) {
								frame = actor.walkDistance / actor.animDurations[actor.animState] % dataBlocks[animId >>> 11][dataBlocks[animId >>> 11][(animId & 0x7ff) + 1]];
							}
						}
					}
					if (animId >= 0) {
						drawShapeFrame(animId, frame, x, y + 4 + bob, 1024, transform);
						// The height is replaced by the drawn frame's height so the overlays below
						// sit above the sprite.
						height = readEntryHeight(animId);
					}
					if (actor.spriteId == 0 && !stageFailed && contextAction != 0 && (currentStage != 0 || contextTarget != 5)) {
						drawTile(188, x, y - height * 3 / 2, 3, 0);
						drawTile(186, x, y - height * 3 / 2, 3, 0);
					}
					if (actor.kind == 1376258 && actor.emote > 0 && stepClock - actor.emoteStart < 3000) {
						int emoteY = y - height - 3;
						if (actor.emote == 1) {
							drawTile(195, x, emoteY, 33, 0);
						} else {
							drawTile(196, x, emoteY, 33, 0);
						}
					}
				}
			}
		}
	}

	private static void drawHud(int top) {
		if (currentLevel >= 10) {
			return;
		}
		top += 2;
		int slotX = 123;
		// Inventory entries are pairs (flag, icon id). Icons are laid out right to left from x =
		// 123, each shifting the next by its width plus 2.
		for (int slot = 0; slot < keyCount; slot++) {
			int x = slotX;
			int y = top;
			int elapsed = stepClock - itemGlideTick;
			// A newly added item glides from its start point into its slot over 400 ms.
			if (slot == itemGlideSlot && elapsed < 400) {
				x += (itemGlideX - x) * (400 - elapsed) / 400;
				y += (itemGlideY - y) * (400 - elapsed) / 400;
			}
			if (keyData[slot * 2] == 1 && keyData[slot * 2 + 1] >= 0) {
				drawShapeFrame(keyData[slot * 2 + 1], 0, x, y, 24, 0);
				slotX -= readEntryWidth(keyData[slot * 2 + 1]) + 2;
			}
		}
		if (!stageTimed && currentStage < 4) {
			drawTile(27, 15, top - 1, 24, 0);
			// drawNumber draws leftward from x, so countX is the right edge of the collected
			// count. For example, with collectibleCount 12: count ends at 33, the slash is at 41, and
			// the total ends at 57.
			int digits = collectibleCount > 9 ? 2 : 1;
			int countX = 17 + 8 * digits;
			drawNumber(scriptGlobals[4], 0, countX, top);
			drawTile(10, countX + 9 - 1, top, 24, 0);
			drawNumber(collectibleCount, 0, countX + 8 * (digits + 1), top);
		}
		if (stageTimed) {
			int remaining;
			// The time left is clamped at 0. Minutes are shown as one digit and seconds padded to
			// two.
			if ((remaining = levelDefs[stageRecordPos[currentStage] + 1] - stageTime / 1000) < 0) {
				remaining = 0;
			}
			int minutes = remaining / 60 % 10;
			int seconds = remaining % 60;
			drawTile(28, 140, top - 1, 24, 0);
			drawNumber(minutes, 0, 150, top);
			drawTile(11, 158, top, 24, 0);
			drawNumber(seconds, 2, 174, top);
		}
		int companionX = 61;
		// Up to 4 companion slots are shown, stopping at the first -1. The low byte of each slot is
		// an offset from firstItem.
		for (int slot = 0; slot < 4 && companionSlots[slot] != -1; slot++) {
			Actor member = actors[firstItem + (companionSlots[slot] & 0xff)];
			int x = companionX;
			int y = top;
			int elapsed = stepClock - companionGlideTick;
			if (slot == companionGlideSlot && elapsed < 400) {
				x += (companionGlideX - x) * (400 - elapsed) / 400;
				y += (companionGlideY - y) * (400 - elapsed) / 400;
			}
			if (member.iconId >= 0) {
				drawShapeFrame(member.iconId, 0, x, y, 20, 0);
				companionX += readEntryWidth(member.iconId) + 2;
			}
		}
		// livesLeft - 1 icons are drawn.
		for (int life = 0; life < livesLeft - 1; life++) {
			drawTile(180, 2 + life * 16, 219 - top, 36, 0);
		}
	}

	private static void drawDialog(int viewY) {
		// The scroll offset is proportional to dialogScroll over the page count.
		if (highlightEnd / 3 > 0) {
			dialogChoice = highlightEnd / 3 * dialogScroll / dialogScrollCount;
		}
		int boxHeight;
		if ((boxHeight = layoutHeight + 10) > 167) {
			boxHeight = 167;
		}
		// When the view is within 328 px of the map bottom, the box moves to the top of the
		// screen. Otherwise its bottom edge sits at 203.
		int boxTop = viewY >= mapRows * 20 - 328 ? 24 : 203 - boxHeight;
		if (dialogSpeaker >= 0) {
			drawPanel(5, boxTop, 166, boxHeight, actors[dialogSpeaker].speakerStyle[0], actors[dialogSpeaker].speakerStyle[1], false);
			graphics.setColor(actors[dialogSpeaker].speakerStyle[2]);
		} else {
			drawPanel(5, boxTop, 166, boxHeight, 13673590, 7293478, true);
			graphics.setColor(16777215);
		}
		setClipRect(6, boxTop + 1, 164, boxHeight - 2);
		outlineColor = 0;
		drawLayout(1024, 9, boxTop + 5, dialogScroll < scrollSteps ? dialogScroll : scrollSteps - 1);
		// The full-screen text area must be restored, or later drawing stays confined to the box.
		setClipRect(0, 0, 176, 219);
		drawSoftKeys(27, -1);
		drawScrollArrows(dialogScroll > 0, dialogScroll < dialogScrollCount - 1);
	}

	private static void drawNumber(int value, int minDigits, int x, int y) {
		int digits = 0;
		// The do-while always draws at least one digit, so 0 shows as "0". minDigits adds leading
		// zeros.
		do {
			drawTile(value % 10, x, y, 24, 0);
			x -= 8;
			value /= 10;
			digits++;
		} while (value > 0 || digits < minDigits);
	}

	private static void openDialog(boolean withChoices, int speaker, int textId, int choice1, int choice2, int choice3) {
		StringBuffer buffer = new StringBuffer();
		dialogSpeaker = speaker;
		speakerPortrait = speaker >= 0 ? actors[speaker].animIds[1] : -1;
		// the control characters below are layout codes read by the text renderer
		if (speakerPortrait >= 0) {
			buffer.append('\u0014');
			buffer.append('\u001c');
			// append(int) writes the decimal digits, so the code reads "1:".
			buffer.append(1);
			buffer.append(':');
		} else {
			buffer.append('\u0016');
		}
		if (textId >= 0) {
			buffer.append(strings[textId]);
		}
		if (withChoices) {
			buffer.append('\n');
			buffer.append('\u0016');
			buffer.append('\u001c');
			buffer.append(2);
			buffer.append(':');
			buffer.append('\u0014');
			// Choices with a negative string id are skipped. The ones drawn carry codes 11 to 13.
			for (int choice = 1; choice <= 3; choice++) {
				String choiceText = null;
				switch (choice) {
					case 1:
						if (choice1 >= 0) {
							choiceText = strings[choice1];
						}
						break;
					case 2:
						if (choice2 >= 0) {
							choiceText = strings[choice2];
						}
						break;
					case 3:
						if (choice3 >= 0) {
							choiceText = strings[choice3];
						}
						break;
					default:
						break;
				}
				if (choiceText != null) {
					buffer.append('\u0018');
					buffer.append('\u001b');
					buffer.append(10 + choice);
					buffer.append(':');
					buffer.append("- ");
					buffer.append('\u001a');
					buffer.append(choiceText);
					buffer.append('\u0018');
					buffer.append('\n');
				}
			}
		}
		layoutText(1, 1024, buffer.toString(), 156, 157, true, false);
		dialogShown = true;
		dialogScroll = 0;
		dialogRepeatTime = 0;
		dialogPageHeight = 157;
		// There is at least one page per text line.
		dialogScrollCount = scrollSteps > highlightEnd / 3 ? scrollSteps : highlightEnd / 3;
		dialogHasChoices = withChoices;
		dialogChoice = 0;
	}

	private static int stageRating(int stage) {
		// Results are stored per level base plus stage + 1. stageResults is 2 ints wide, and
		// offset 1 holds the best time.
		int bestTime = stageResults[(levelSlots[currentLevel * 2] + stage + 1) * 2 + 1];
		int timeLimit = levelDefs[stageRecordPos[stage + 1] + 1];
		byte score = collectedCounts[levelSlots[currentLevel * 2] + stage + 1];
		int scoreGoal = levelDefs[stageRecordPos[stage + 1] + 2];
		// Returns 0 if there is no record, 3 if both time and score goals are met, 2 if only the
		// score goal is met, and 1 otherwise.
		if (bestTime < 0 && (score == 0 || stageTimed)) {
			return 0;
		}
		if (bestTime <= timeLimit && score >= scoreGoal) {
			return 3;
		}
		if (score >= scoreGoal) {
			return 2;
		}
		return 1;
	}

	private static void drawPanel(int x, int y, int width, int height, int fillColor, int borderColor, boolean useDefault) {
		if (useDefault) {
			drawDefaultPanel(x, y, x + width, y + height);
			return;
		}
		graphics.setColor(fillColor);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(borderColor);
		// The outline uses width-1 and height-1 so it stays on the filled rectangle.
		graphics.drawRect(x, y, width - 1, height - 1);
	}

	private static void drawDefaultPanel(int left, int top, int right, int bottom) {
		graphics.setColor(13673590);
		graphics.fillRect(left, top, right - left, bottom - top);
		graphics.setColor(7293478);
		graphics.drawRect(left, top, right - left, bottom - top);
	}

	private static int digitTextWidth(String text) {
		// This matches the 8 px advance in drawDigitText.
		return text.length() * 8;
	}

	private static void drawDigitText(String text, int x, int y, boolean alignFlag) {
		for (int index = 0; index < text.length(); index++) {
			char ch;
			switch (ch = text.charAt(index)) {
				case '/':
					drawTile(10, x, y, 20, 0);
					x += 8;
					break;
				case ':':
					drawTile(11, x, y, 20, 0);
					x += 8;
					break;
				default:
					// Characters other than '/' and ':' map to tile ch - '0', so only digits are
					// expected.
					drawTile(ch - '0', x, y, 20, 0);
					x += 8;
					break;
			}
		}
	}

    private static void drawStageClearBox() {
        int collected = scriptGlobals[4];
        int total = collectibleCount;
        int remaining = levelDefs[stageRecordPos[currentStage] + 1] - stageTime / 1000;
        int timeLimit = levelDefs[stageRecordPos[currentStage] + 1];
        int bonus = 0;
        if (prevBestTime >= 0) {
            bonus = prevBestTime;
        }
        int threshold = timeLimit - bonus;
        boolean notAllCollected = !hadAllCollected;
        boolean countReached = collected == total;
        int elapsed;
        if ((elapsed = gameClock - clearBoxTime) < 0) {
            return;
        }
        // The box stays hidden above the screen for the first 250 ms after clearBoxTime. All later
        // timings (500, 1000, 1500) count from that point.
        elapsed -= 250;
        if (elapsed < 0) {
            elapsed = 0;
        }
        boolean bonusReached = remaining > threshold || prevBestTime < 0 && remaining > 0;
        int lineCount;
        // This must match the test near the end of this method, so the box is tall enough for the
        // third line drawn there.
        if (!stageTimed && countReached && notAllCollected && !endedByCollecting || stageTimed && bonusReached) {
            lineCount = 3;
        } else {
            lineCount = stageTimed || currentStage != 4 ? 2 : 1;
        }
        // Each line is 19 px, plus 10 px of padding; for example, 3 lines give 67.
        int boxHeight = lineCount * 19 + 10;
        int boxTop = 38;
        // Lowers boxTop from 38 only as far as needed to keep the box above the bottom text row.
        if (38 > 218 - getFontHeight(1024) - boxHeight - 1) {
            boxTop = 218 - getFontHeight(1024) - boxHeight - 1;
        }
        // the box slides in from above during the first 250 ms
        int y = -77 + (77 + boxTop) * (elapsed < 250 ? elapsed : 250) / 250;
        drawPanel(5, y, 166, boxHeight, 13673590, 7293478, true);
        graphics.setColor(16776960);
        outlineColor = 0;
        y += 5;
        if (endedByCollecting) {
            if (elapsed >= 500) {
                graphics.setColor(0);
                outlineColor = 16777215;
                drawArrowedLabel(297, y);
            }
        } else {
            String title = new StringBuffer().append(strings[296]).toString();
            int titleWidth = textWidth(1024, title);
            if (elapsed < 500) {
                // reveal the title letter by letter, the newest letter bouncing
                int shown = elapsed * title.length() / 500;
                // phase runs from -5 to 4 within each letter's time slice, so bounce rises from 0
                // to 5 and falls back.
                int phase = elapsed % (500 / title.length()) * 10 / (500 / title.length()) - 5;
                int bounce = 5 - phase * phase / 5;
                String head = title.substring(0, shown <= title.length() ? shown : title.length());
                int headWidth = textWidth(1024, head);
                drawText(1024, head, 88 - titleWidth / 2, y, 20);
                if (shown < title.length()) {
                    drawText(1024, title.substring(shown, shown + 1), 88 - titleWidth / 2 + headWidth, y - bounce, 20);
                }
            } else {
                drawText(1024, title, 88 - titleWidth / 2, y, 20);
            }
        }
        y += 19;
        if (elapsed >= 1000) {
            if (stageTimed) {
                // The time is shown as m:ss; for example, remaining 65 and threshold 120 give
                // "1:05/2:00".
                String timeText = new StringBuffer().append(remaining / 60).append(':').append(remaining % 60 < 10 ? "0" : "")
                        .append(remaining % 60).append('/').append(threshold / 60).append(':').append(threshold % 60 < 10 ? "0" : "")
                        .append(threshold % 60).toString();
                // Centers the 13 px icon, a 4 px gap and the text in the 176 px width; x += 17
                // then skips the icon and gap.
                int x = (176 - (digitTextWidth(timeText) + 13 + 4)) / 2;
                drawTile(28, x, y, 20, 0);
                x += 17;
                drawDigitText(timeText, x, y + 1, true);
            } else if (currentStage < 4) {
                String countText = new StringBuffer().append(collected).append('/').append(total).toString();
                int x = (176 - (digitTextWidth(countText) + 13 + 4)) / 2;
                drawTile(27, x, y, 20, 0);
                x += 17;
                drawDigitText(countText, x, y + 2, false);
            }
        }
        if (!stageTimed && countReached && notAllCollected && !endedByCollecting || stageTimed && bonusReached) {
            y += 19;
            if (elapsed >= 1500) {
                graphics.setColor(0);
                outlineColor = 16777215;
                drawArrowedLabel((stageTimed ? 1 : 0) + 297, y);
                if (elapsed - deltaTime < 1500) {
                    queuedSound = (stageTimed ? 1 : 0) + 22;
                }
            }
        }
    }

    private static void drawArrowedLabel(int stringIndex, int y) {
        String label = new StringBuffer().append(strings[stringIndex]).toString();
        int labelWidth = textWidth(1024, label);
        // The total width is the label plus 42 px: 21 px before the label and the second arrow 4
        // px after it.
        int x = (176 - (labelWidth + 42)) / 2;
        int frame;
        // The frame index ping-pongs 0,1,2,2,1,0 every 100 ms, picking tiles 24 to 26.
        if ((frame = gameClock / 100 % 6) > 2) {
            frame = 5 - frame;
        }
        frame += 24;
        drawTile(frame, x, y, 20, 0);
        x += 21;
        drawText(1024, label, x, y + 1, 20);
        drawTile(frame, x + (labelWidth + 4), y, 20, 0);
    }

    private static int getInlineImageSize(int itemType, int part) {
        switch (itemType) {
            case 1:
                if (part == 1) {
                    // Packs the icon width plus 5 into the high 16 bits and its height into the
                    // low 16.
                    return speakerPortrait >= 0 ? (readEntryWidth(speakerPortrait) + 5 << 16) | readEntryHeight(speakerPortrait) : 0;
                }

                return part == 4 ? 851984 : 10223619;
            default:
                return 0;
        }
    }

    private static void drawInlineImage(int itemType, int part, int x, int y) {
        if (itemType == 1) {
            if (part == 1) {
                if (speakerPortrait >= 0) {
                    // The id's bits above 11 pick the data block and its low 11 bits the entry;
                    // the animation advances one frame every 500 ms.
                    drawShapeFrame(speakerPortrait, gameClock / 500 % dataBlocks[speakerPortrait >>> 11][dataBlocks[speakerPortrait >>> 11][(speakerPortrait & 2047) + 1]], x + 3, y + 3, 20, 0);
                }

            } else if (part == 4) {
                drawTile(27, x, y, 20, 0);
            } else {
                // Shifting right and masking with 0x7F7F7F halves each RGB channel, giving a
                // darker shade.
                graphics.setColor(actors[dialogSpeaker].speakerStyle[0] >> 1 & 8355711);
                graphics.drawLine(x, y, x + (176 - 20), y);
            }
        }
    }

    private static int getFontId() {
        return 1024;
    }

    private static int getTextColor(int style, int part) {
        if (style == 3) {
            return 13673590;
        } else if (style == 2) {
            return 13673590;
        } else {
            outlineColor = 0;
            if (style == 1 && dialogSpeaker >= 0) {
                switch (part) {
                    case 1:
                        return actors[dialogSpeaker].speakerStyle[3];
                    case 2:
                        return actors[dialogSpeaker].speakerStyle[4];
                }
            } else {
                switch (part) {
                    case 1:
                        return 16776960;
                    case 2:
                        return 16737792;
                }
            }

            // Parts from 11 up are list rows; the row equal to dialogChoice is highlighted.
            return part - 11 == dialogChoice ? 16776960 : 16777215;
        }
    }

    private static void initBuffers() {
        // 512 ints are 8 slots of 64 stack entries, and 24 ints are 8 slots of 3 state fields.
        threadStacks = new int[512];
        scriptGlobals = new int[64];
        threadStates = new int[24];
        scriptCode = null;
        initHookScripts();
    }

    private static void loadStageScript(int entry, int variant) {
        if (scriptCode != null) {
            scriptCode = null;
        }

        // Each resource is described by three consecutive dataOffsets values starting at
        // RES_SLOT_BASE.
        scriptCode = readShortResource(dataOffsets[RES_SLOT_BASE + (computeSlotBase(entry) + 1 + variant * 2 + 1) * 3], dataOffsets[RES_SLOT_BASE + ((computeSlotBase(entry) + 1 + variant * 2 + 1) * 3 + 1)], dataOffsets[RES_SLOT_BASE + ((computeSlotBase(entry) + 1 + variant * 2 + 1) * 3 + 2)], null);

        // Counters 0 to 10 survive a stage reset; all the rest are cleared.
        for (int i = 11; i < scriptGlobals.length; ++i) {
            scriptGlobals[i] = 0;
        }

        for (int i = 0; i < threadStates.length; ++i) {
            threadStates[i] = 0;
        }

        dialogWaiters = 0;

        for (int i = 0; i < hookScripts.length; ++i) {
            hookScripts[i] = 0;
        }

    }

    private static int findFreeSlot() {
        for (int slot = 0; slot < 8; ++slot) {
            if (threadStates[slot * 3] == 0) {
                return slot;
            }
        }

        return -1;
    }

    // Each of the 8 slots owns 64 ints of threadStacks; the four arguments are pushed onto its stack.
    private static void startThread(int script, int arg1, int arg2, int arg3, int arg4) {
        int slot;
        // When all 8 slots are busy, the event is dropped without notice.
        if ((slot = findFreeSlot()) >= 0) {
            int pos = slot * 64;
            threadStacks[pos++] = arg1;
            threadStacks[pos++] = arg2;
            threadStacks[pos++] = arg3;
            threadStacks[pos++] = arg4;
            // The slot is marked busy before running, so any enqueue made while the script runs
            // picks a different slot.
            threadStates[slot * 3] = 1;
            runScript(script, pos, slot * 64, (slot + 1) * 64 - 1, slot);
        }

    }

    private static void startThread(int script, int arg2, int arg3, int arg4) {
        startThread(script, 0, arg2, arg3, arg4);
    }

    private static void startThread(int script, int arg3, int arg4) {
        startThread(script, 0, 0, arg3, arg4);
    }

    private static void startThread(int script, int arg4) {
        startThread(script, 0, 0, 0, arg4);
    }

    private static void startThread(int script) {
        startThread(script, 0, 0, 0, 0);
    }

    private static void resumeThreads() {
        for (int slot = 0; slot < 8; ++slot) {
            resumeThread(slot);
        }

    }

    /**
     * Each slot keeps three ints in threadStates: [0] is 0 when free, otherwise its stack position
     * in threadStacks; [1] is the tick after which it resumes (0 means not waiting); [2] is a value
     * to hand back on resume.
     */
    private static void resumeThread(int slot) {
        if (threadStates[slot * 3] > 0 && threadStates[slot * 3 + 1] < stepClock && threadStates[slot * 3 + 1] > 0) {
            int pos = threadStates[slot * 3];
            // Pops the four saved values in reverse of the order they were pushed: the push-result
            // flag, end bound, start bound, then script.
            int pushResult = threadStacks[--pos];
            int end = threadStacks[--pos];
            int start = threadStacks[--pos];
            int script = threadStacks[--pos];
            // A nonzero flag means the resumed script expects a result, so the value left by
            // wakeThreadsWith is pushed first.
            if (pushResult != 0) {
                threadStacks[pos++] = threadStates[slot * 3 + 2];
            }

            runScript(script, pos, start, end, slot);
        }

    }

    private static void wakeThreadsWith(int mask, int value) {
        for (int slot = 0; slot < 8; ++slot) {
            // Bit i of mask addresses slot i. Only slots not already waiting are changed, and wake
            // tick 1 lets them resume on the next update once stepClock passes 1.
            if ((mask & 1) == 1 && threadStates[slot * 3 + 1] == 0) {
                threadStates[slot * 3 + 1] = 1;
                threadStates[slot * 3 + 2] = value;
            }

            mask >>= 1;
        }

    }

    private static void wakeThreads(int mask) {
        wakeThreadsWith(mask, 0);
    }

    /**
     * Runs a script thread's bytecode until the thread finishes or suspends.
     * Returns the thread's result when it finishes, or 0 when it suspends.
     * Opcodes above 70 call engine functions: the low byte selects the function,
     * and values from 512 up drop one more stack entry afterwards.
     */
    private static int runScript(int pc, int sp, int fp, int rp, int thread) {
        boolean running = true;
        boolean suspend = false;
        // Resume time stored when the thread suspends; it stays 0 for every wait except the timed
        // delay of function 2.
        int resume = 0;
        while (true) {
            if (!running) {
                // Reached only after a return from the outermost frame, which leaves exactly its
                // result on the stack.
                scriptResult = threadStacks[--sp];
                return scriptResult;
            }

            short op = scriptCode[pc++];
            switch (op) {
                case 1: {
                    threadStacks[sp++] = scriptCode[pc++];
                    break;
                }
                case 2: {
                    threadStacks[sp++] = scriptGlobals[scriptCode[pc++]];
                    break;
                }
                case 3: {
                    threadStacks[sp++] = threadStacks[fp + scriptCode[pc++]];
                    break;
                }
                case 4: {
                    scriptGlobals[scriptCode[pc++]] = threadStacks[--sp];
                    break;
                }
                case 5: {
                    threadStacks[fp + scriptCode[pc++]] = threadStacks[--sp];
                    break;
                }
                case 6: {
                    pc += scriptCode[pc];
                    break;
                }
                case 7: {
                    // A jump of 1 steps over the offset word when the branch is not taken. This
                    // opcode branches when the popped value is zero.
                    int jump = 1;
                    if (threadStacks[--sp] == 0) {
                        jump = scriptCode[pc];
                    }
                    pc += jump;
                    break;
                }
                case 8: {
                    int jump = 1;
                    if (threadStacks[--sp] != 0) {
                        jump = scriptCode[pc];
                    }
                    pc += jump;
                    break;
                }
                case 9: {
                    // Binary operators pop the right operand, the later push, and overwrite the
                    // left one in place. For opcode 10, pushing 7 then 2 leaves 5.
                    sp -= 1;
                    threadStacks[sp - 1] += threadStacks[sp];
                    break;
                }
                case 10: {
                    sp -= 1;
                    threadStacks[sp - 1] -= threadStacks[sp];
                    break;
                }
                case 11: {
                    sp -= 1;
                    threadStacks[sp - 1] *= threadStacks[sp];
                    break;
                }
                case 12: {
                    // Integer division truncates toward zero, and a zero divisor throws
                    // ArithmeticException out of the interpreter.
                    sp -= 1;
                    threadStacks[sp - 1] /= threadStacks[sp];
                    break;
                }
                case 13: {
                    threadStacks[sp - 1] = -threadStacks[sp - 1];
                    break;
                }
                case 15: {
                    sp -= 1;
                    threadStacks[sp - 1] = threadStacks[sp - 1] == threadStacks[sp] ? 1 : 0;
                    break;
                }
                case 16: {
                    sp -= 1;
                    threadStacks[sp - 1] = threadStacks[sp - 1] != threadStacks[sp] ? 1 : 0;
                    break;
                }
                case 17: {
                    sp -= 1;
                    threadStacks[sp - 1] = threadStacks[sp - 1] < threadStacks[sp] ? 1 : 0;
                    break;
                }
                case 18: {
                    sp -= 1;
                    threadStacks[sp - 1] = threadStacks[sp - 1] <= threadStacks[sp] ? 1 : 0;
                    break;
                }
                case 19: {
                    sp -= 1;
                    threadStacks[sp - 1] = threadStacks[sp - 1] >= threadStacks[sp] ? 1 : 0;
                    break;
                }
                case 20: {
                    sp -= 1;
                    threadStacks[sp - 1] = threadStacks[sp - 1] > threadStacks[sp] ? 1 : 0;
                    break;
                }
                case 21: {
                    // Pushes the return address and the caller's fp onto the downward return
                    // stack. The return address is pc + 1 because pc still points at the offset
                    // word. Jumps here and in 6, 7, 8 and 46 to 51 are relative to the offset
                    // word: an offset of 5 at index 10 lands on 15.
                    threadStacks[rp--] = pc + 1;
                    threadStacks[rp--] = fp;
                    pc += scriptCode[pc];
                    break;
                }
                case 22:
                case 58:
                case 65: {
                    // Opcode 22 returns the top of stack, 65 returns 1 and 58 returns 0. Resetting
                    // sp to fp discards the arguments and locals, so the result lands where the
                    // first argument was.
                    int result = 0;
                    if (op == 22) {
                        result = threadStacks[sp - 1];
                    } else if (op == 65) {
                        result = 1;
                    }
                    sp = fp;
                    threadStacks[sp++] = result;
                    // rp below the region's last slot means a caller frame is on the return stack,
                    // so fp and then pc are popped, in reverse of opcode 21's pushes. Otherwise
                    // this was the outermost function: the thread is marked finished with saved sp
                    // 0, and the loop exits returning the single value just pushed.
                    if (rp < (thread + 1) * 64 - 1) {
                        fp = threadStacks[++rp];
                        pc = threadStacks[++rp];
                    } else {
                        threadStates[thread * 3] = 0;
                        running = false;
                    }
                    break;
                }
                case 23: {
                    // Sets up a frame. The top N entries, the arguments, become locals 0 to N-1,
                    // and M more slots are reserved holding whatever they held before. With sp 10,
                    // N 2 and M 3, fp becomes 8 and sp 13.
                    fp = sp - scriptCode[pc++];
                    sp += scriptCode[pc++];
                    break;
                }
                case 24: {
                    sp -= 1;
                    // Java's remainder keeps the dividend's sign, so -7 % 3 is -1. A zero divisor
                    // throws.
                    threadStacks[sp - 1] %= threadStacks[sp];
                    break;
                }
                case 26: {
                    threadStacks[sp - 1] = threadStacks[sp - 1] == 0 ? 1 : 0;
                    break;
                }
                case 27: {
                    sp -= 1;
                    // Both operands are already evaluated, so there is no short-circuit, and
                    // results are normalized to 0 or 1.
                    threadStacks[sp - 1] = threadStacks[sp - 1] != 0 && threadStacks[sp] != 0 ? 1 : 0;
                    break;
                }
                case 28: {
                    sp -= 1;
                    threadStacks[sp - 1] = threadStacks[sp - 1] != 0 || threadStacks[sp] != 0 ? 1 : 0;
                    break;
                }
                case 29: {
                    // Two-operand forms 29 to 34 read the source first and then the destination
                    // index. Here the first word is the literal.
                    threadStacks[fp + scriptCode[pc + 1]] = scriptCode[pc];
                    pc += 2;
                    break;
                }
                case 30: {
                    scriptGlobals[scriptCode[pc + 1]] = scriptCode[pc];
                    pc += 2;
                    break;
                }
                case 31: {
                    scriptGlobals[scriptCode[pc + 1]] = scriptGlobals[scriptCode[pc]];
                    pc += 2;
                    break;
                }
                case 32: {
                    threadStacks[fp + scriptCode[pc + 1]] = scriptGlobals[scriptCode[pc]];
                    pc += 2;
                    break;
                }
                case 33: {
                    scriptGlobals[scriptCode[pc + 1]] = threadStacks[fp + scriptCode[pc]];
                    pc += 2;
                    break;
                }
                case 34: {
                    threadStacks[fp + scriptCode[pc + 1]] = threadStacks[fp + scriptCode[pc]];
                    pc += 2;
                    break;
                }
                case 35: {
                    scriptGlobals[scriptCode[pc++]]++;
                    break;
                }
                case 36: {
                    scriptGlobals[scriptCode[pc++]]--;
                    break;
                }
                case 37: {
                    threadStacks[fp + scriptCode[pc++]]++;
                    break;
                }
                case 38: {
                    threadStacks[fp + scriptCode[pc++]]--;
                    break;
                }
                case 39: {
                    sp--;
                    break;
                }
                case 40: {
                    // Indexed load: the operand is the base and the top of stack the index, which
                    // is replaced by the loaded value.
                    threadStacks[sp - 1] = scriptGlobals[scriptCode[pc++] + threadStacks[sp - 1]];
                    break;
                }
                case 41: {
                    threadStacks[sp - 1] = threadStacks[fp + scriptCode[pc++] + threadStacks[sp - 1]];
                    break;
                }
                case 42: {
                    // Indexed store: the top of stack is the index and the entry below it the
                    // value; both are popped.
                    scriptGlobals[scriptCode[pc++] + threadStacks[sp - 1]] = threadStacks[sp - 2];
                    sp -= 2;
                    break;
                }
                case 43: {
                    threadStacks[fp + scriptCode[pc++] + threadStacks[sp - 1]] = threadStacks[sp - 2];
                    sp -= 2;
                    break;
                }
                case 44: {
                    // Builds a 32-bit literal from two words, high word first. The low word is
                    // masked because a short such as 0xFFFF sign-extends to -1 and would set every
                    // high bit. Words 1 and -1 give 0x0001FFFF = 131071.
                    threadStacks[sp++] = scriptCode[pc] << 16 | scriptCode[pc + 1] & 0xFFFF;
                    pc += 2;
                    break;
                }
                case 46: {
                    // Opcodes 46 to 51 pop both operands. threadStacks[sp] was pushed first and is
                    // the left side, so pushing 3 then 5 compares 3 against 5.
                    sp -= 2;
                    int jump = 1;
                    if (threadStacks[sp] == threadStacks[sp + 1]) {
                        jump = scriptCode[pc];
                    }
                    pc += jump;
                    break;
                }
                case 47: {
                    sp -= 2;
                    int jump = 1;
                    if (threadStacks[sp] != threadStacks[sp + 1]) {
                        jump = scriptCode[pc];
                    }
                    pc += jump;
                    break;
                }
                case 48: {
                    sp -= 2;
                    int jump = 1;
                    if (threadStacks[sp] < threadStacks[sp + 1]) {
                        jump = scriptCode[pc];
                    }
                    pc += jump;
                    break;
                }
                case 49: {
                    sp -= 2;
                    int jump = 1;
                    if (threadStacks[sp] <= threadStacks[sp + 1]) {
                        jump = scriptCode[pc];
                    }
                    pc += jump;
                    break;
                }
                case 50: {
                    sp -= 2;
                    int jump = 1;
                    if (threadStacks[sp] >= threadStacks[sp + 1]) {
                        jump = scriptCode[pc];
                    }
                    pc += jump;
                    break;
                }
                case 51: {
                    sp -= 2;
                    int jump = 1;
                    if (threadStacks[sp] > threadStacks[sp + 1]) {
                        jump = scriptCode[pc];
                    }
                    pc += jump;
                    break;
                }
                case 52: {
                    threadStacks[sp++] = 0;
                    break;
                }
                case 53: {
                    threadStacks[sp++] = 1;
                    break;
                }
                case 54: {
                    threadStacks[fp + scriptCode[pc++]] = 0;
                    break;
                }
                case 55: {
                    scriptGlobals[scriptCode[pc++]] = 0;
                    break;
                }
                case 56: {
                    threadStacks[fp + scriptCode[pc++]] = 1;
                    break;
                }
                case 57: {
                    scriptGlobals[scriptCode[pc++]] = 1;
                    break;
                }
                case 59: {
                    // Pushes the absolute stack address of a local, so functions 36 and 53 can
                    // write results into it.
                    threadStacks[sp++] = fp + scriptCode[pc++];
                    break;
                }
                case 60: {
                    sp--;
                    threadStacks[sp - 1] |= threadStacks[sp];
                    break;
                }
                case 61: {
                    sp--;
                    threadStacks[sp - 1] &= threadStacks[sp];
                    break;
                }
                case 62: {
                    sp--;
                    threadStacks[sp - 1] ^= threadStacks[sp];
                    break;
                }
                case 63: {
                    sp--;
                    // Java uses only the low 5 bits of the shift count; the >> in 64 keeps the
                    // sign.
                    threadStacks[sp - 1] <<= threadStacks[sp];
                    break;
                }
                case 64: {
                    sp--;
                    threadStacks[sp - 1] >>= threadStacks[sp];
                    break;
                }
                case 66: {
                    fp = sp - scriptCode[pc++];
                    break;
                }
                case 67: {
                    // Pops the count (top) and then the destination index, then copies that many
                    // words from the bytecode starting at the operand's offset. A count of 0 or
                    // less copies nothing.
                    int count = threadStacks[--sp];
                    int idx = threadStacks[--sp];
                    int constIdx = scriptCode[pc++];
                    for (int i = 0; i < count; i++) {
                        scriptGlobals[idx++] = scriptCode[constIdx++];
                    }
                    break;
                }
                case 68: {
                    int count = threadStacks[--sp];
                    int idx = fp + threadStacks[--sp];
                    int constIdx = scriptCode[pc++];
                    for (int i = 0; i < count; i++) {
                        threadStacks[idx++] = scriptCode[constIdx++];
                    }
                    break;
                }
                case 69: {
                    // Stores into a local without popping, unlike opcode 5.
                    threadStacks[fp + scriptCode[pc++]] = threadStacks[sp - 1];
                    break;
                }
                case 70: {
                    threadStacks[sp] = threadStacks[sp - 1];
                    sp++;
                    break;
                }
                default: {
                    short opcode = (short) (op & 0xFF);
                    switch (opcode) {
                        case 0: {
                            int slot;
                            if ((slot = findFreeSlot()) >= 0) {
                                // Lays out the new thread's region as if it had suspended. The
                                // entry pc comes from the argument, fp starts at the region's
                                // start, rp at the region's last slot, and the flag is 0. The
                                // saved sp points just past these four and the resume time is 1.
                                // The caller gets the slot number, or -1 when findFreeSlot has
                                // none.
                                int ids = slot * 64;
                                threadStacks[ids++] = threadStacks[sp - 1];
                                threadStacks[ids++] = slot * 64;
                                threadStacks[ids++] = (slot + 1) * 64 - 1;
                                threadStacks[ids++] = 0;
                                threadStates[slot * 3] = ids;
                                threadStates[slot * 3 + 1] = 1;
                                threadStacks[sp - 1] = slot;
                            } else {
                                threadStacks[sp - 1] = -1;
                            }
                            break;
                        }
                        case 1: {
                            threadStates[threadStacks[sp - 1] * 3 + 1] = 1;
                            break;
                        }
                        case 2: {
                            if (isCutsceneSkipped()) {
                                resume = stepClock;
                            } else {
                                // While a dialog is active the delay is ignored and the thread
                                // resumes at the current stepClock.
                                resume = stepClock + threadStacks[sp - 1];
                            }
                            suspend = true;
                            break;
                        }
                        case 3: {
                            Actor actor = actors[resolveSlotIndex(threadStacks[sp - 3])];
                            // Tile coordinates become 16.16 fixed point at the tile centre: tile 3
                            // gives 3 * 65536 + 32768 = 229376.
                            actor.posX = threadStacks[sp - 2] * 65536 + 32768;
                            actor.posY = threadStacks[sp - 1] * 65536 + 32768;
                            sp -= 2;
                            break;
                        }
                        case 4: {
                            int id = resolveSlotIndex(threadStacks[sp - 3]);
                            actors[id].speedX = threadStacks[sp - 2];
                            actors[id].speedY = threadStacks[sp - 1];
                            // Facing changes only on a non-zero companionGlideTick, so stopping keeps the
                            // previous facing.
                            if (actors[id].speedX != 0) {
                                actors[id].facing = actors[id].speedX < 0 ? -1 : 1;
                            }
                            sp -= 2;
                            break;
                        }
                        case 5: {
                            int id = resolveSlotIndex(threadStacks[sp - 2]);
                            actors[id].valueL = threadStacks[sp - 1];
                            sp--;
                            break;
                        }
                        case 6: {
                            // The argument's high byte picks a group. A value of 6 matches every
                            // actor from firstItem to lastItem, and 3 every actor from
                            // firstBlock to lastBlock, both ranges inclusive, whose kindIndex
                            // equals the low byte. Any other value addresses one actor through
                            // resolveSlotIndex.
                            int type = threadStacks[sp - 2] >> 8;
                            if (type == 6) {
                                for (int i = firstItem; i <= lastItem; ++i) {
                                    if (actors[i].kindIndex == (threadStacks[sp - 2] & 0xff)) {
                                        actors[i].active = threadStacks[sp - 1] != 0;
                                        clearChildLinks(actors[i]);
                                        unlinkChild(actors[i]);
                                    }
                                }
                            } else if (type == 3) {
                                for (int i = firstBlock; i <= lastBlock; ++i) {
                                    if (actors[i].kindIndex == (threadStacks[sp - 2] & 0xff)) {
                                        actors[i].active = threadStacks[sp - 1] != 0;
                                        clearChildLinks(actors[i]);
                                        unlinkChild(actors[i]);
                                    }
                                }
                            } else {
                                int id = resolveSlotIndex(threadStacks[sp - 2]);
                                actors[id].active = threadStacks[sp - 1] != 0;
                                clearChildLinks(actors[id]);
                                unlinkChild(actors[id]);
                            }
                            sp--;
                            break;
                        }
                        case 7: {
                            hookScripts[threadStacks[sp - 2]] = (short) threadStacks[sp - 1];
                            sp--;
                            break;
                        }
                        case 8: {
                            if (threadStacks[sp - 2] == 2) {
                                characterTouchScript = (short) threadStacks[sp - 1];
                            } else {
                                blockTouchScript = (short) threadStacks[sp - 1];
                            }
                            sp--;
                            break;
                        }
                        case 9: {
                            if (threadStacks[sp - 2] == 2) {
                                characterMeetScript = (short) threadStacks[sp - 1];
                            } else {
                                characterBlockScript = (short) threadStacks[sp - 1];
                            }
                            sp--;
                            break;
                        }
                        case 10: {
                            int id = threadStacks[sp - 1];
                            // doorData holds 6 ints per platform. Field 3 is the state that
                            // function 12 tests for > 0.
                            if (doorData[id * 6 + 3] == 2) {
                                doorData[id * 6 + 3] = 1;
                            }
                            setDoorClosed(threadStacks[sp - 1], false, false);
                            break;
                        }
                        case 11: {
                            setDoorClosed(threadStacks[sp - 1], true, false);
                            break;
                        }
                        case 12: {
                            threadStacks[sp - 1] = doorData[threadStacks[sp - 1] * 6 + 3] > 0 ? 1 : 0;
                            break;
                        }
                        case 13: {
                            setTriggerActive(threadStacks[sp - 2], threadStacks[sp - 1] != 0);
                            sp--;
                            break;
                        }
                        case 14: {
                            // gateData holds 5 ints per gate. Bit 0 of field 2 is what this
                            // function and function 59 read.
                            threadStacks[sp - 1] = gateData[threadStacks[sp - 1] * 5 + 2] & 1;
                            break;
                        }
                        case 15: {
                            // switchData holds 5 ints per trigger. Field 2 is set by 19 and cleared
                            // by 20, and field 4 is written by 21.
                            threadStacks[sp - 1] = switchData[threadStacks[sp - 1] * 5 + 2];
                            break;
                        }
                        case 16: {
                            // The argument's low byte indexes from firstCharacter.
                            setActorState(actors[firstCharacter + (threadStacks[sp - 2] & 0xff)], threadStacks[sp - 1]);
                            sp--;
                            break;
                        }
                        case 17: {
                            Actor actor = actors[firstCharacter + (threadStacks[sp - 3] & 0xff)];
                            setActorState(actor, 8);
                            actor.valueN = threadStacks[sp - 2];
                            actor.valueO = threadStacks[sp - 1];
                            actor.waitingThreads |= 1 << thread;
                            sp -= 2;
                            suspend = true;
                            break;
                        }
                        case 18: {
                            regionScripts[threadStacks[sp - 2]] = (short) threadStacks[sp - 1];
                            sp--;
                            break;
                        }
                        case 19: {
                            switchData[threadStacks[sp - 1] * 5 + 2] = 1;
                            break;
                        }
                        case 20: {
                            switchData[threadStacks[sp - 1] * 5 + 2] = 0;
                            break;
                        }
                        case 21: {
                            switchData[threadStacks[sp - 2] * 5 + 4] = threadStacks[sp - 1];
                            sp--;
                            break;
                        }
                        case 22: {
                            doorData[threadStacks[sp - 2] * 6 + 5] = threadStacks[sp - 1];
                            sp--;
                            break;
                        }
                        case 23: {
                            gateData[threadStacks[sp - 2] * 5 + 4] = threadStacks[sp - 1];
                            sp--;
                            break;
                        }
                        case 24: {
                            // The result lies in 0 to n when nextRandom() is non-negative. An n of
                            // -1 makes the divisor 0 and throws.
                            threadStacks[sp - 1] = nextRandom() % (threadStacks[sp - 1] + 1);
                            break;
                        }
                        case 25: {
                            if (!clearBoxShown) {
                                // Does nothing while clearBoxShown is set.
                                completeStage(threadStacks[sp - 1] != 0);
                            }
                            break;
                        }
                        case 26: {
                            clearBullets();
                            sp++;
                            break;
                        }
                        case 27: {
                            if (isCutsceneSkipped()) {
                                break;
                            }

                            int code = threadStacks[sp - 1];
                            if (code < 0) {
                                break;
                            }
                            if (code < 256) {
                                // Codes under 256 play that sound, with 140 below level 10 and 160
                                // from level 10 on. Codes from 256 map to sound 3 + (code - 256),
                                // so 258 plays 5. Negative codes, and any code during a dialog,
                                // play nothing.
                                playSoundEffect(code, currentLevel < 10 ? 140 : 160, 1);
                            } else {
                                playSoundEffect(3 + (code - 256), 200, 1);
                            }
                            break;
                        }
                        case 28:
                        case 29:
                        case 30: {
                            if (opcode == 28) {
                                aimCameraAt(threadStacks[sp - 2] * 65536 + 32768, threadStacks[sp - 1] * 65536 + 32768);
                                sp--;
                            } else if (opcode == 30) {
                                int id = resolveSlotIndex(threadStacks[sp - 1]);
                                aimCameraAt(actors[id].posX, actors[id].posY - actors[id].halfHeight);
                            } else {
                                focusPlayer();
                                sp++;
                            }
                            // During a dialog the camera snaps to the focus point and the thread
                            // keeps running. Otherwise only one thread can wait on the camera: the
                            // previous waiter's bit goes to wakeThreads before this thread's
                            // bit replaces it.
                            if (isCutsceneSkipped()) {
                                cameraPosX = cameraPrevX = cameraGoalX;
                                cameraPosY = cameraPrevY = cameraGoalY;
                                finishCameraMove();
                                break;
                            }

                            if (cameraWaiters != 0) {
                                wakeThreads(cameraWaiters);
                            }
                            cameraWaiters = 1 << thread;
                            suspend = true;
                            break;
                        }
                        case 31:
                        case 32: {
                            int type = -1;
                            int start, end;
                            if (opcode == 31) {
                                type = threadStacks[sp - 5];
                                start = firstBlock;
                                end = lastBlock + 1;
                            } else {
                                start = firstCharacter;
                                end = firstCharacter + characterCount;
                            }
                            // The arguments are tile corners. Adding 65536 to the far corner makes
                            // the far tile inclusive, so tiles 2 to 4 cover 131072 to 327680. Only
                            // actors with active set are counted, and for 31 a negative type counts
                            // every enemy.
                            int x0 = threadStacks[sp - 4] * 65536;
                            int y0 = threadStacks[sp - 3] * 65536;
                            int x1 = threadStacks[sp - 2] * 65536 + 65536;
                            int y1 = threadStacks[sp - 1] * 65536 + 65536;
                            int result = 0;
                            for (int i = start; i < end; ++i) {
                                if (!actors[i].active) {
                                    continue;
                                }
                                if (type < 0 || actors[i].kindIndex == type) {
                                    if (actors[i].posX >= x0 && actors[i].posY >= y0 && actors[i].posX <= x1 && actors[i].posY <= y1) {
                                        ++result;
                                    }
                                }
                            }
                            sp -= 3;
                            if (opcode == 31) {
                                sp--;
                            }
                            threadStacks[sp - 1] = result;
                            break;
                        }
                        case 33: {
                            // The index is relative to firstPlatform.
                            actors[firstPlatform + threadStacks[sp - 1]].aiState = 3;
                            break;
                        }
                        case 34: {
                            actors[firstPlatform + threadStacks[sp - 1]].aiState = 0;
                            break;
                        }
                        case 35: {
                            Actor actor = actors[firstPlatform + threadStacks[sp - 4]];
                            actor.valueN = actor.posX;
                            actor.valueO = actor.posY;
                            // Aims the actor at the tile's horizontal centre, using half its
                            // width, with y offset by its height. The start position is kept in
                            // valueN and valueO. Velocity is distance * 30 / duration: 2
                            // tiles (131072) over 60 gives 65536. A duration of 0 throws, and
                            // distances beyond about 1092 tiles overflow the multiply.
                            actor.valueP = threadStacks[sp - 3] * 65536 + (actor.width >> 1);
                            actor.valueR = threadStacks[sp - 2] * 65536 + actor.height;
                            actor.speedX = (actor.valueP - actor.valueN) * TICK_MS / threadStacks[sp - 1];
                            actor.speedY = (actor.valueR - actor.valueO) * TICK_MS / threadStacks[sp - 1];
                            actor.aiState = 1;
                            actor.waitingThreads |= 1 << thread;
                            sp -= 3;
                            suspend = true;
                            break;
                        }
                        case 36: {
                            // Writes whole-tile coordinates, the fixed-point value >> 16, into the
                            // stack addresses given as arguments.
                            threadStacks[threadStacks[sp - 2]] = actors[0].posX >> 16;
                            threadStacks[threadStacks[sp - 1]] = actors[0].posY >> 16;
                            sp--;
                            break;
                        }
                        case 37: {
                            hookScripts[1] = (short) threadStacks[sp - 1];
                            break;
                        }
                        case 38: {
                            hookScripts[0] = (short) threadStacks[sp - 1];
                            break;
                        }
                        case 39: {
                            hookScripts[2] = (short) threadStacks[sp - 1];
                            break;
                        }
                        case 40: {
                            hookScripts[3] = (short) threadStacks[sp - 1];
                            break;
                        }
                        case 41: {
                            hookScripts[8] = (short) threadStacks[sp - 1];
                            break;
                        }
                        case 42: {
                            hookScripts[9] = (short) threadStacks[sp - 1];
                            break;
                        }
                        case 43: {
                            cutsceneThread = thread;
                            cutsceneStartTime = stepClock;
                            // A pause that starts within 500 of the previous one moves
                            // letterboxTime back by 500 instead of to now. Function 45 does the
                            // same.
                            if (gameClock - letterboxTime < 500) {
                                letterboxTime = gameClock - 500;
                            } else {
                                letterboxTime = gameClock;
                            }
                            cutsceneOn = true;
                            sp++;
                            break;
                        }
                        case 44: {
                            cutsceneOn = false;
                            cutsceneSkip = 0;
                            // Pushes back the timed waits of other live threads by the pause
                            // length. Paused at stepClock 1000 and resumed at 1300, a thread due
                            // at 1100 becomes due at 1400. The pausing thread, finished threads and
                            // negative resume times are left alone, and only threads 0 to 7 are
                            // scanned.
                            int delta = stepClock - cutsceneStartTime;
                            for (int i = 0; i < 8; ++i) {
                                if (i == cutsceneThread) {
                                    continue;
                                }
                                if (threadStates[i * 3] <= 0 || threadStates[i * 3 + 1] < 0) {
                                    continue;
                                }
                                threadStates[i * 3 + 1] += delta;
                            }
                            letterboxTime = gameClock;
                            sp++;
                            break;
                        }
                        case 45: {
                            cutsceneThread = thread;
                            cutsceneStartTime = stepClock;
                            if (gameClock - letterboxTime < 500) {
                                letterboxTime = gameClock - 500;
                            } else {
                                letterboxTime = gameClock;
                            }
                            cutsceneOn = true;
                            sp++;
                            break;
                        }
                        case 46:
                        case 47: {
                            if (isCutsceneSkipped()) {
                                // Function 46 has one more argument than 47, so that argument is
                                // popped here too, keeping the stack balanced when the message is
                                // skipped.
                                if (opcode == 46) {
                                    sp--;
                                }
                                break;
                            }

                            if (opcode == 46) {
                                openDialog(false, resolveSlotIndex(threadStacks[sp - 2]), threadStacks[sp - 1], -1, -1, -1);
                                // speakerStyle[5] picks the voice: a negative value plays nothing, 0
                                // plays one of sounds 25 to 32, and any other value one of 33 to
                                // 40.
                                int voice = actors[dialogSpeaker].speakerStyle[5];
                                if (voice >= 0) {
                                    int sound;
                                    if (voice == 0) {
                                        sound = 25 + (nextRandom() & 7);
                                    } else {
                                        sound = 33 + (nextRandom() & 7);
                                    }
                                    playSoundEffect(sound, 150, 1);
                                }
                                sp--;
                            } else {
                                openDialog(false, -1, threadStacks[sp - 1], -1, -1, -1);
                            }
                            // Dialog waits are OR-ed together, so several threads can wait on one
                            // dialog, unlike the single camera waiter.
                            dialogWaiters |= 1 << thread;
                            suspend = true;
                            break;
                        }
                        case 48:
                        case 49: {
                            if (opcode == 49) {
                                int id = resolveSlotIndex(threadStacks[sp - 1]);
                                arrowX = actors[id].posX;
                                arrowY = actors[id].posY - actors[id].halfHeight;
                            } else {
                                arrowX = threadStacks[sp - 2] * 65536 + 32768;
                                arrowY = threadStacks[sp - 1] * 65536 + 32768;
                                sp--;
                            }
                            arrowShown = true;
                            break;
                        }
                        case 50: {
                            arrowShown = false;
                            sp++;
                            break;
                        }
                        case 51: {
                            threadStacks[sp - 1] = (threadStacks[sp - 1] >> 8) & 0xff;
                            break;
                        }
                        case 52: {
                            if (threadStacks[sp - 1] < 0) {
                                threadStacks[sp - 1] = -threadStacks[sp - 1];
                            }
                            break;
                        }
                        case 53: {
                            int id = resolveSlotIndex(threadStacks[sp - 3]);
                            threadStacks[threadStacks[sp - 2]] = actors[id].posX >> 16;
                            threadStacks[threadStacks[sp - 1]] = actors[id].posY >> 16;
                            sp -= 2;
                            break;
                        }
                        case 54: {
                            for (int i = 0; i < 4; i++) {
                                // Negative entries are free. The value goes into the first free
                                // one of the 4 and is dropped when all are taken.
                                if (companionSlots[i] < 0) {
                                    companionSlots[i] = threadStacks[sp - 1];
                                    break;
                                }
                            }
                            break;
                        }
                        case 55: {
                            cutsceneSkip = 0;
                            openDialog(true, resolveSlotIndex(threadStacks[sp - 5]),
                                    threadStacks[sp - 4],
                                    threadStacks[sp - 3],
                                    threadStacks[sp - 2],
                                    threadStacks[sp - 1]);
                            dialogWaiters |= 1 << thread;
                            suspend = true;
                            sp -= 4;
                            break;
                        }
                        case 56: {
                            int id = resolveSlotIndex(threadStacks[sp - 1]);
                            // 0x300 | kindIndex is the same type-3 encoding that function 6 uses for
                            // enemy groups and that function 51 takes apart.
                            threadStacks[sp - 1] = actors[id].kind == 1376259 ? (0x300 | actors[id].kindIndex) : -1;
                            break;
                        }
                        case 57: {
                            int follower = resolveSlotIndex(threadStacks[sp - 2]);
                            int leader = resolveSlotIndex(threadStacks[sp - 1]);
                            setActorState(actors[follower], 13);
                            actors[follower].valueN = leader;
                            sp--;
                            break;
                        }
                        case 58: {
                            Actor actor = actors[resolveSlotIndex(threadStacks[sp - 1])];
                            // x is the tile centre and y the last unit above the next row: a
                            // waypoints[1] of 4 gives 5 * 65536 - 1 = 327679.
                            actor.posX = actor.waypoints[0] * 65536 + 32768;
                            actor.posY = (actor.waypoints[1] + 1) * 65536 - 1;
                            actor.speedX = 0;
                            actor.speedY = 0;
                            actor.resumeState = -1;
                            setActorState(actor, actor.startState);
                            setActorFrame(actor, 0);
                            break;
                        }
                        case 59: {
                            int gate = threadStacks[sp - 2];
                            // Field 2 is rewritten to 0 or 2, which clears bit 0. A gate whose bit
                            // 0 was set is closed before the write and reopened after it, so
                            // setTriggerActive runs around the new value.
                            boolean active = (gateData[gate * 5 + 2] & 1) != 0;
                            boolean open = threadStacks[sp - 1] != 0;
                            if (active) {
                                setTriggerActive(gate, false);
                            }
                            gateData[gate * 5 + 2] = open ? 0 : 2;
                            if (active) {
                                setTriggerActive(gate, true);
                            }
                            sp--;
                            break;
                        }
                        case 60: {
                            Actor actor = actors[firstCharacter + (threadStacks[sp - 1] & 0xff)];
                            playOneShot(actor, 7);
                            actor.active = false;
                            actor.emote = 0;
                            break;
                        }
                        case 61: {
                            if (unlockLevel != 0) {
                                backToLevels = true;
                                exitToLevelList();
                            }
                            sp++;
                            break;
                        }
                        default:
                            break;
                    }

                    // Most functions net one value on the stack. Those with n arguments drop n-1
                    // and write the result over the first argument. Those with none push a slot,
                    // sometimes left unwritten. Opcodes of 512 and up then discard that value; op
                    // 517 runs function 5 and drops its result.
                    if (op >= 512) {
                        sp--;
                    }
                    if (suspend) {
                        // Save the thread's registers so it can resume later
                        threadStates[thread * 3 + 1] = resume;
                        // The registers are pushed in the same order the spawn function lays out a
                        // new thread: pc, fp, rp, then a flag. A suspended thread and a fresh one
                        // are therefore restored the same way. The flag is 1 when the function's
                        // result was kept and 0 when op was 512 or more and it was dropped. The
                        // saved sp is at least 4, so it is never 0 and never looks like a finished
                        // thread.
                        threadStacks[sp++] = pc;
                        threadStacks[sp++] = fp;
                        threadStacks[sp++] = rp;
                        threadStacks[sp++] = (op < 512 ? 1 : 0);
                        threadStates[thread * 3] = sp;
                        return 0;
                    }
                    break;
                }
            }
        }
    }

    private static void applyEvent(int action) {
        int state;
        // On page type 6, rounds 0 to 2 are unlocked by optionBytes 4 to 6. An unlocked round
        // enters level 10 with nextStage one above the round; a locked one pushes page round +
        // 7.
        if ((state = pageStack[pageTop]) == 6) {
            if (selectedRow == 0 && optionBytes[4] == 1 || selectedRow == 1 && optionBytes[5] == 1 || selectedRow == 2 && optionBytes[6] == 1) {
                chosenLevel = 10;
                nextStage = selectedRow + 1;
                selectLevel(chosenLevel);
                exitRequested = true;
                backToBonus = true;
            } else {
                pushPage(selectedRow + 7);
            }
        }
        if (state == 10) {
            // currentStage and nextStage are 1-based, so round 0 is stage 1.
            nextStage = currentStage = selectedRow + 1;
            loadingState = LOADING_SHOWN;
            showLoadingNow();
            exitRequested = true;
        }
        if (state == 11) {
            nextStage = 0;
            // The chosen level is kept in optionBytes[3] and saved with the options.
            // initLevelTables reads it back as the starting level.
            currentLevel = chosenLevel = selectedRow;
            optionBytes[3] = (byte)currentLevel;
            saveOptions();
            pushPage(10);
        }
        if (action == 16) {
            restartStage();
            exitRequested = true;
        }
        if (action == 17) {
            backToStages = true;
            exitRequested = true;
            requestStageExit();
        }
        if (action == 18) {
            backToLevels = true;
            exitRequested = true;
            requestStageExit();
        }
        if (action == 11) {
            exitRequested = true;
            requestStageExit();
        }
        // Action 9 wipes all progress to the empty state that loadProgress uses when no record
        // exists, clears the level flags, and saves both records.
        if (action == 9) {
            for (int j = 0; j < stageResults.length; j += 2) {
                stageResults[j] = 0;
                stageResults[j + 1] = -1;
            }
            for (int j = 0; j < introSeen.length; j++) {
                introSeen[j] = 0;
            }
            computeCounts();
            chosenLevel = 0;
            currentLevel = 0;
            optionBytes[3] = 0;
            optionBytes[4] = 0;
            optionBytes[5] = 0;
            optionBytes[6] = 0;
            timeMode = false;
            unlockLevel = 0;
            saveOptions();
            saveProgress();
            return;
        }
    }

    private static void fillBackground() {
        graphics.setColor(2117672);
        graphics.fillRect(0, 0, 176, 219);
    }

    private static void drawMenuBackground() {
        // Nothing is drawn here while pageMode is 2.
        if (pageMode == 2) {
            return;
        }
        if (stringsLoaded) {
            fillBackground();
        } else {
            graphics.setColor(2117672);
            graphics.fillRect(0, 0, 176, 219);
        }
        if (!confirmOpen) {
            if (pageStack[pageTop] != 10 && pageStack[pageTop] != 11) {
                drawDefaultPanel(10, 21, 166, 218);
            } else {
                graphics.setColor(timeMode ? 10620435: 51967);
                graphics.fillRect(0, 0, 176, 219);
            }
            if (pageStack[pageTop] == 10) {
                outlineColor = 16777215;
                graphics.setColor(10620435);
                drawText(1024, replacePlaceholder(strings[65], new StringBuffer().append(currentLevel + 1).toString(), 1), 88, 0, 17);
            } else if (pageStack[pageTop] != 0) {
                drawTitle();
            }
            // The highlight bar is 2 px taller than the line height of 16 or 32 and starts 1 px
            // above highlightBarY. On level pages it spans the full width.
            if (pageMode == 0 || pageMode == 5) {
                int x = 11, h;
                int w = 155;
                h = 18;
                int color = 10620435;
                if (pageStack[pageTop] == 10) {
                    h += 16;
                    color = timeMode ? 0: 2117672;
                    x = 0;
                    w = 176;
                }
                if (pageStack[pageTop] == 11) {
                    color = timeMode ? 0: 2117672;
                    x = 0;
                    w = 176;
                }
                graphics.setColor(color);
                graphics.fillRect(x, highlightBarY - 1, w, h);
            }
        }
    }

    private static void onPagePushed(int phase) {
        if (phase == 0 && backToLevels) {
            backToLevels = false;
            backToStages = false;
            pushPage(11);
            if (unlockLevel != 0) {
                // unlockLevel holds a target round in its low byte, and bit 0x400 selects the round
                // after it; for example, 0x403 gives round 4. unlockLevel is cleared once used.
                int target = unlockLevel & 0xff;
                if ((unlockLevel & 0x400) != 0) {
                    target++;
                }
                selectedRow = target;
                unlockLevel = 0;
            } else {
                selectedRow = currentLevel;
            }
        }
        if (phase == 0 && backToBonus) {
            backToLevels = false;
            backToStages = false;
            backToBonus = false;
            pushPage(6);
            selectedRow = currentStage - 1;
            currentLevel = 0;
            currentStage = 0;
            chosenLevel = 0;
            nextStage = 0;
            // A queued stage goes straight into level 10, with that stage as nextStage.
            if (queuedBonusStage > 0) {
                chosenLevel = 10;
                nextStage = queuedBonusStage;
                queuedBonusStage = 0;
                exitRequested = true;
                selectLevel(chosenLevel);
            }
        }
        if (phase == 0 && backToStages) {
            backToLevels = false;
            backToStages = false;
            pushPage(11);
            // selectedRow is set to currentLevel before page 11 is pushed, and to the stage row after
            // page 10 is pushed.
            selectedRow = currentLevel;
            pushPage(10);
            selectedRow = currentStage - 1;
        }
        if (phase == 11) {
            if (levelLoaded) {
                unloadLevelData();
            }
            for (int i = 0; i < 10; i++) {
                // Each row has 4 shorts in dataIndex starting at 471, and the third is the
                // disabled flag that drawLevelRow reads. Rows 27 to 36 are the ten levels; level 0
                // writes index 471 + 27*4 + 2 = 581.
                int pos = 471 + ((27 + i) * 4 + 2);
                dataIndex[pos] = (short) (levelStatus(i) == 0 ? 1 : 0);
            }
        }
        if (phase == 10) {
            selectLevel(chosenLevel);
            updateClearFlag();
            // 577 is the disabled flag of row 26 (471 + 26*4 + 2).
            dataIndex[577] = (short) (scriptGlobals[6] == 0 ? 1 : 0);
        }
    }

    private static int getRowHeight() {
        if (pageStack[pageTop] == 10) {
            return 32;
        }
        return 16;
    }

    private static void drawLevelRow(int y, int row) {
        int itemIndex = indexOfItem(pageStack[pageTop], row);
        if (dataIndex[471 + (row * 4 + 2)] == 1) {
            graphics.setColor(13673590);
        } else if (selectedRow == itemIndex) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(16777215);
        }
        outlineColor = 0;
        if (pageStack[pageTop] == 11) {
            // Level rows begin at 27, so row 27 is labelled 1.
            String label = replacePlaceholder(strings[65], new StringBuffer().append(row - 27 + 1).toString(), 1);
            int status;
            if ((status = levelStatus(itemIndex)) > 1) {
                graphics.setColor(16776960);
            }
            if (status == 2) {
                int textW = textWidth(1024, label);
                // Status 2 draws a tile on each side of the label, 17 px wider in total than the
                // text.
                drawTile(24, 88 - (textW + 17) / 2, y + 8, 10, 0);
                drawTile(24, 88 + (textW + 17) / 2, y + 8, 6, 0);
            }
            drawText(1024, label, 88, y, 17);
        }
        if (pageStack[pageTop] == 10) {
            int next = itemIndex + 1;
            if (!timeMode && stageResults[(levelSlots[chosenLevel * 2] + next) * 2 + 1] >= 0 || timeMode && stageResults[(levelSlots[chosenLevel * 2] + next) * 2 + 1] >= 0) {
                int textW = textWidth(1024, strings[60 + itemIndex]);
                drawTile(24, 88 - (textW + 17) / 2, y + 8, 10, 0);
                drawTile(24, 88 + (textW + 17) / 2, y + 8, 6, 0);
                graphics.setColor(16776960);
            }
            drawText(1024, strings[60 + itemIndex], 88, y, 17);
            y += 16;
            if (timeMode) {
                // The remaining time is the limit from levelDefs minus the slot's stored value,
                // shown as m:ss; for example, 125 gives "2:05".
                int time = levelDefs[stageRecordPos[next] + 1] - stageResults[(levelSlots[chosenLevel * 2] + next) * 2 + 1];
                String timeText = new StringBuffer().append(time / 60).append(':').append(time % 60 < 10 ? "0": "").append(time % 60).toString();
                // Centres a 13 px icon, a 4 px gap and the text on the 176 px screen. The text
                // starts 17 px after the icon.
                int x0 = (176 -(digitTextWidth(timeText) + 13 + 4)) / 2;
                drawTile(28, x0, y, 20, 0);
                x0 += 17;
                drawDigitText(timeText, x0, y + 1, false);
                return;
            } else if (next < 4) {
                // With the door closed, only stages 1 to 3 show a collected/total count.
                byte count = collectedCounts[levelSlots[chosenLevel * 2] + next];
                int total = levelDefs[stageRecordPos[next] + 2];
                String countText = new StringBuffer().append(count).append('/').append(total).toString();
                int x0 = (176 -(digitTextWidth(countText) + 13 + 4)) / 2;
                drawTile(27, x0, y, 20, 0);
                x0 += 17;
                drawDigitText(countText, x0, y + 2, false);
            }
        }
    }

    /**
     * levelSlots holds 11 pairs of start slot and slot count. stageResults (55 pairs) and
     * introSeen are sized for 55 slots, and both must exist before loadProgress runs.
     */
    private static void initLevelTables() {
        levelSlots = readByteResource(0, 0, 22, null);
        playerTemplate = readIntResource(dataOffsets[333], dataOffsets[334], dataOffsets[335], null);
        stageResults = new int[110];
        collectedCounts = new byte[110];
        introSeen = new byte[55];
        loadChunk(0, 472);
        chosenLevel = currentLevel = optionBytes[3];
        unlockLevel = 0;
        levelLoaded = false;
        loadingState = 0;
        timeMode = false;
        endedByCollecting = false;
        initBuffers();
    }

    /**
     * Paired with leaveLevel: tile group 11, strings 14 and dataIndex[509] are set here and undone
     * there.
     */
    private static void enterLevel() {
        leavingStage = false;
        restartPending = false;
        stageSwitchPending = false;
        clearBoxShown = false;
        scriptGlobals[6] = -1;
        loadCurrentLevel();
        loadTileGroup(11);
        loadStrings(14);
        loadProgress();
        startStage(nextStage);
        dataIndex[509] = 2;
        loadingState = 0;
    }

    private static void leaveLevel() {
        // Progress is saved before the stage's tile data is released.
        saveProgress();
        unloadLevelTiles(currentLevel);
        unloadTileGroup(11);
        clearStrings(14);
        freeStageData();
        dataIndex[509] = 0;
    }

    private static void requestStageExit() {
        stopSound();
        leavingStage = true;
    }

    private static void handleInput(int keys) {
        boolean confirmHeld = isKeyPressed(keys, 196632);
        boolean cancelHeld = isKeyPressed(keys, 0);
        // After the stage is lost, confirm restarts the stage and cancel leaves through loading.
        if (stageFailed) {
            if (confirmHeld) {
                restartPending = true;
                dialogShown = false;
                return;
            } else if (cancelHeld) {
                backToStages = true;
                requestStageExit();
                dialogShown = false;
            }
            return;
        }
        if (clearBoxShown) {
            if (confirmHeld) {
                // A confirm within 1500 ms of the last selection only ends the wait, so the next
                // confirm acts at once.
                if (gameClock - clearBoxTime < 1500) {
                    clearBoxTime = gameClock - 1500;
                } else {
                    int savedValue = scriptGlobals[6];
                    updateClearFlag();
                    // updateClearFlag may change scriptGlobals[6] from 0. A 0 is put back so that it
                    // survives this call.
                    if (savedValue == 0 && scriptGlobals[6] != 0) {
                        scriptGlobals[6] = savedValue;
                    }
                    if (unlockLevel != 0) {
                        int mod = 0;
                        if ((unlockLevel & 0x400) != 0) {
                            mod = 1;
                        }
                        // Uses menu 12 when bit 0x400 is set, otherwise 13.
                        setPendingMenu(13 - mod);
                    }
                    if (unlockLevel != 0) {
                        backToLevels = true;
                    } else {
                        backToStages = true;
                    }
                    requestStageExit();
                    if (backToBonus) {
                        requestStageExit();
                    }
                    dialogShown = false;
                    clearBoxShown = false;
                }
                return;
            } else if (cancelHeld && unlockLevel == 0) {
                restartPending = true;
                dialogShown = false;
                clearBoxShown = false;
            }
            return;
        }
        // Cancel resets the keys. Below level 10 it opens the pause menu. At level 10 or above,
        // the stage is left through loading with backToBonus set, so onPagePushed pushes page
        // 6.
        if (!stageFailed && cancelHeld) {
            resetKeys();
            if (currentLevel < 10) {
                pauseToMenu();
                return;
            } else {
                backToBonus = true;
                requestStageExit();
                return;
            }
        } else if (dialogShown) {
            dialogRepeatTime = gameClock + 100;
            if (confirmHeld) {
                // The same rule applies with a 500 ms wait while the camera is locked: an early
                // confirm only ends the wait.
                if (cutsceneOn && gameClock - letterboxTime < 500) {
                    letterboxTime = gameClock - 500;
                } else {
                    if (!dialogHasChoices && dialogScroll < dialogScrollCount - 1) {
                        // skip forward by one page of lines
                        short start = lineOffsets[dialogScroll];
                        // Moves dialogScroll to the last line that starts less than dialogPageHeight - 1
                        // after the current one, then clamps it to the last line of the page.
                        while (lineOffsets[dialogScroll] - start < dialogPageHeight - 1) {
                            dialogScroll++;
                        }
                        dialogScroll--;
                        if (dialogScroll >= dialogScrollCount) {
                            dialogScroll = dialogScrollCount - 1;
                        }
                    } else {
                        if (dialogHasChoices) {
                            scriptGlobals[10] = dialogChoice;
                        }
                        wakeThreads(dialogWaiters);
                        dialogWaiters = 0;
                        dialogShown = false;
                        clearBoxTime = gameClock;
                    }
                    resetKeys();
                }
            } else {
                if (isKeyPressed(keys, 131072)) {
                    if (--dialogScroll < 0) {
                        dialogScroll = 0;
                    }
                } else if (isKeyPressed(keys, 131074)) {
                    if (++dialogScroll >= dialogScrollCount) {
                        dialogScroll = dialogScrollCount - 1;
                    }
                }
            }
            return;
        } else if (cutsceneOn) {
            if (confirmHeld && cutsceneThread >= 0) {
                cutsceneSkip = 1;
                if (gameClock - letterboxTime < 500) {
                    letterboxTime = gameClock - 500;
                }
                if (cameraMode == 2 || cameraMode == 4) {
                    cameraPosX = cameraPrevX = cameraGoalX;
                    cameraPosY = cameraPrevY = cameraGoalY;
                }
                // If this script thread has a positive first value and its time is still ahead, its
                // time is pulled back to the current tick.
                if (threadStates[cutsceneThread * 3] > 0 && threadStates[cutsceneThread * 3 + 1] > stepClock) {
                    threadStates[cutsceneThread * 3 + 1] = stepClock;
                }
            }
            return;
        } else if (pendingWarp >= 0) {
            cameraPosX = cameraPrevX = cameraGoalX;
            cameraPosY = cameraPrevY = cameraGoalY;
            return;
        }
        if (isKeyPressed(keys, 196632)) {
            actionPressed = true;
        }
        if (isKeyPressed(keys, 262152)) {
            jumpBuffer = 4;
        }
        if (isKeyPressed(keys, 262156)) {
            downPressed = true;
        }
    }

    private static boolean advanceFrame() {
        // While loading, no frame is stepped and false is returned.
        if (leavingStage) {
            return false;
        } else if (restartPending) {
            restartStage();
            restartPending = false;
            return true;
        } else if (stageSwitchPending) {
            freeStageData();
            startStage(nextStage);
            stageSwitchPending = false;
            return true;
        } else {
            if (queuedSound >= 0) {
                playSoundEffect(queuedSound, 128, 1);
                queuedSound = -1;
            }
            if (dialogShown || !clearBoxShown) {
                if (!dialogShown) {
                    // fixed 30 ms logic steps, at most 120 ms per frame
                    stepAccum += deltaTime < 120 ? deltaTime: 120;
                    // Each pass advances stepClock by exactly 30, so game time does not depend
                    // on frame rate. The 120 ms cap limits a slow frame to 4 steps: a 200 ms frame
                    // adds 120 and runs 4 steps with nothing left over.
                    while (stepAccum >= TICK_MS) {
                        stepClock += TICK_MS;
                        if (cutsceneOn) {
                            resumeThread(cutsceneThread);
                        } else if (!dialogShown) {
                            resumeThreads();
                        }
                        // Stepping stops as soon as an update opens a dialog, so no tile, event or
                        // sprite update runs beneath it. The break comes before the subtraction,
                        // so that step's 30 ms stays in stepAccum.
                        if (dialogShown) {
                            break;
                        }
                        // Tile and event checks are skipped while the camera moves to a warp or a
                        // cutscene is running.
                        if (!cutsceneOn && pendingWarp < 0) {
                            if (stepClock > contextTick) {
                                updateActionPrompt();
                            }
                            handlePlayerInput();
                        }
                        updatePhysics();
                        updateCamera();
                        stepAccum -= TICK_MS;
                    }
                } else if (dialogRepeatTime < gameClock) {
                    dialogRepeatTime = gameClock + 100;
                    if (isKeyHeld(131072)) {
                        if (--dialogScroll < 0) {
                            dialogScroll = 0;
                        }
                    } else if (isKeyHeld(131074)) {
                        if (++dialogScroll >= dialogScrollCount) {
                            dialogScroll = dialogScrollCount - 1;
                        }
                    }
                }
            }
            redrawNeeded = true;
            return true;
        }
    }

    private static void drawStage() {
        drawWorld();
        if (!dialogShown && clearBoxShown) {
            drawStageClearBox();
        }
    }

    private static boolean isCutsceneSkipped() {
        return cutsceneSkip > 0 && cutsceneOn;
    }

    private static void hurtPlayer() {
        if (!stageFailed) {
            // Damage is taken at most once per 3000 ms of game ticks. The vibration still fires on
            // every call until the stage is lost.
            if (stepClock - lastHitTick > HIT_COOLDOWN) {
                lastHitTick = stepClock;
                hitFxTick = stepClock;
                hitFxX = actors[0].posX;
                hitFxY = actors[0].posY - actors[0].halfHeight;
                --livesLeft;
                // On the last life, every script thread is ended, the player actor
                // switches to action 7, and the collected mask is written to the current stage's slot and
                // saved at once.
                if (livesLeft <= 0) {
                    for (int i = 0; i < 8; i++) {
                        threadStates[i * 3] = 0;
                    }
                    playOneShot(actors[0], 7);
                    stageFailed = true;
                    stopSound();
                    layoutText(2, 0, strings[39], 156, 199, true, false);
                    stageResults[(levelSlots[chosenLevel * 2] + currentStage) * 2] = collectedMask;
                    computeCounts();
                    // high bit marks a level where every collectible was taken
                    if (scriptGlobals[4] == collectibleCount) {
                        stageResults[(levelSlots[chosenLevel * 2] + currentStage) * 2] = stageResults[(levelSlots[chosenLevel * 2] + currentStage) * 2] | 0x80000000;
                    }
                    saveProgress();
                }
            }
            vibrate(300);
        }
    }

    /**
     * Restores stageResults and introSeen from record "a". With no record, every slot starts
     * with mask 0 and value -1, the same empty state that applyEvent action 9 writes. A short or
     * unreadable record is swallowed by the catch, and the values read before the failure stay in
     * place.
     */
    private static void loadProgress() {
        byte[] data;
        if ((data = readRecord("a")) == null) {
            for (int i = 0; i < 110; i += 2) {
                stageResults[i] = 0;
                stageResults[i + 1] = -1;
            }
            for (int i = 0; i < 55; i++) {
                introSeen[i] = 0;
            }
        } else {
            try {
                progressBytesIn = new ByteArrayInputStream(data);
                progressIn = new DataInputStream(progressBytesIn);
                for (int i = 0; i < 110; i++) {
                    stageResults[i] = progressIn.readInt();
                }
                for (int i = 0; i < 55; i++) {
                    introSeen[i] = progressIn.readByte();
                }
                progressBytesIn = null;
                progressIn = null;
            } catch (Exception ex) {}
        }
        // timeMode can be switched on here from optionBytes[5] but is never switched off
        // here, so a door that is already open stays open.
        if (!timeMode) {
            timeMode = optionBytes[5] == 1;
        }
        // collectedCounts must be rebuilt after every change to the stageResults masks, because the
        // level rows draw their counts from it.
        computeCounts();
    }

    /**
     * stageResults holds 55 slots as pairs. The even entry is a collectible bit mask whose high
     * bit is a completion mark. The odd entry is a value where a negative number means not yet
     * done.
     */
    private static void computeCounts() {
        // count the bits set in each slot's mask, ignoring the high bit
        for (int i = 0; i < 55; i++) {
            // For example, 0x80000005 masks to 5 and counts 2. Only the first 55 of collectedCounts's
            // 110 bytes are written.
            int bits = 0, v = stageResults[i * 2] & 0x7fffffff;
            for (int bit = 0; bit < 32; bit++) {
                if ((v & 0x1) != 0) {
                    bits++;
                }
                v >>= 1;
            }
            collectedCounts[i] = (byte)bits;
        }
    }

    /**
     * Writes record "a" as 110 ints from stageResults followed by 55 bytes from introSeen, 495
     * bytes in all. loadProgress reads the same fields in the same order, so the two must change
     * together.
     */
    private static void saveProgress() {
        try {
            bytesOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(bytesOut);
            for (int i = 0; i < 110; i++) {
                dataOut.writeInt(stageResults[i]);
            }
            for (int i = 0; i < 55; i++) {
                dataOut.writeByte(introSeen[i]);
            }
        } catch (Exception ex) {}
        byte[] data = bytesOut.toByteArray();
        bytesOut = null;
        dataOut = null;
        writeRecord("a", data);
    }

    /**
     * Returns 0 when the level has no slots or is locked, 1 when it is reachable but unfinished,
     * and 2 when it is finished. With the door closed, a level is locked until every slot from 1
     * to count-2 of the previous level has a non-negative value.
     */
    private static int levelStatus(int index) {
        if (levelSlots[index * 2 + 1] == 0) {
            return 0;
        }
        if (index > 0 && !timeMode) {
            index--;
            for (int j = 1; j < levelSlots[index * 2 + 1] - 1; j++) {
                if (stageResults[(levelSlots[index * 2] + j) * 2 + 1] < 0) {
                    return 0;
                }
            }
            index++;
        }
        // With the door closed, slot 4 must be done and slots 1 to 3 must carry the all-collected
        // high bit. With the door open, slots 1 to 4 only need a non-negative value, so the loop
        // bound is 5 instead of 4.
        if (!timeMode && stageResults[(levelSlots[index * 2] + 4) * 2 + 1] < 0) {
            return 1;
        }
        for (int j = 1; j < (timeMode ? 1: 0) + 4; j++) {
            if (timeMode) {
                if (stageResults[(levelSlots[index * 2] + j) * 2 + 1] < 0) {
                    return 1;
                }
            } else if ((stageResults[(levelSlots[index * 2] + j) * 2] & 0x80000000) == 0) {
                return 1;
            }
        }
        return 2;
    }

    private static void updateActionPrompt() {
        if (!stageFailed) {
            Actor actor;
            // Actor positions are 16.16 fixed point, and the high half gives the tile column and
            // row.
            int tx = (actor = actors[0]).posX >> 16;
            int ty = actor.posY >> 16;
            contextTick = stepClock;
            if (tx >= 0 && tx < mapCols && ty >= 0 && ty < mapRows) {
                int tile = levelData[ty * mapCols + tx] & 0xff;
                // An off-map neighbour is -1, whose high nibble 0xf0 never matches 144, so map
                // edges need no further check.
                int left = tx < 1 ? -1: levelData[ty * mapCols + tx - 1] & 0xff;
                int right = tx >= mapCols - 1 ? -1: levelData[ty * mapCols + tx + 1] & 0xff;
                int tileId = -1, id;
                // A tile with high nibble 144 carries an item id in its low nibble. The neighbour
                // in the direction of motion is checked before the tile underfoot.
                if (actor.speedX < 0 && (left & 0xf0) == 144) {
                    tileId = left;
                } else if (actor.speedX > 0 && (right & 0xf0) == 144) {
                    tileId = right;
                } else if ((tile & 0xf0) == 144) {
                    tileId = tile;
                }
                if (tileId >= 0) {
                    contextTarget = id = tileId & 0xf;
                    // doorData rows are 6 ints, and field 3 is a state: 0 shows hud 5 and 1 shows
                    // hud 4. State 2 turns into 1 once keyData[id*2] is 1, and that flag is then
                    // cleared.
                    if (doorData[id * 6 + 3] == 0) {
                        contextAction = 5;
                        return;
                    }
                    if (doorData[id * 6 + 3] == 2) {
                        if (keyData[id * 2] == 1) {
                            doorData[id * 6 + 3] = 1;
                            keyData[id * 2] = 0;
                        }
                    }
                    if (doorData[id * 6 + 3] == 1) {
                        contextAction = 4;
                        return;
                    }
                }
                // An item tile in any other state falls through to this check, which looks only at
                // the tile underfoot.
                if ((tile & 0xf0) == 96) {
                    contextAction = 3;
                    contextTarget = tile & 0xf;
                    return;
                }
            }
        }
        // Every other case, including an off-map player or a lost stage, hides the hud.
        contextAction = 0;
    }

    /**
     * Stage n frees data block n+1, tile group n+1 and strings n+3. Stage 0 also frees group 2.
     * Stages 8 and 10 share block 9 but free strings 11 and 13 respectively. Any other stage frees
     * nothing.
     */
    private static void unloadLevelTiles(int stage) {
        switch (stage) {
            case 0: {
                dataBlocks[1] = null;
                unloadTileGroup(1);
                unloadTileGroup(2);
                clearStrings(3);
                return;
            }
            case 1: {
                dataBlocks[2] = null;
                unloadTileGroup(2);
                clearStrings(4);
                return;
            }
            case 2: {
                dataBlocks[3] = null;
                unloadTileGroup(3);
                clearStrings(5);
                return;
            }
            case 3: {
                dataBlocks[4] = null;
                unloadTileGroup(4);
                clearStrings(6);
                return;
            }
            case 4: {
                dataBlocks[5] = null;
                unloadTileGroup(5);
                clearStrings(7);
                return;
            }
            case 5: {
                dataBlocks[6] = null;
                unloadTileGroup(6);
                clearStrings(8);
                return;
            }
            case 6: {
                dataBlocks[7] = null;
                unloadTileGroup(7);
                clearStrings(9);
                return;
            }
            case 7: {
                dataBlocks[8] = null;
                unloadTileGroup(8);
                clearStrings(10);
                return;
            }
            case 8: case 10: {
                dataBlocks[9] = null;
                unloadTileGroup(9);
                if (stage == 8) {
                    clearStrings(11);
                } else {
                    clearStrings(13);
                }
                return;
            }
            case 9: {
                dataBlocks[10] = null;
                unloadTileGroup(10);
                clearStrings(12);
                return;
            }
        }
    }

    private static void loadCurrentLevel()
    {
        // There is no default case, so a level outside 0 to 10 loads nothing.
        switch (currentLevel)
        {
            case 0:
                // The stage started is usually currentLevel + 3 (level 9 starts stage 12). Level 0
                // also prepares level 2 before starting stage 3.
                loadChunk(1, 1702);
                loadTileGroup(1);
                loadTileGroup(2);
                loadStrings(3);
                break;
            case 1:
                loadChunk(2, 3051);
                loadTileGroup(2);
                loadStrings(4);
                break;
            case 2:
                loadChunk(3, 3152);
                loadTileGroup(3);
                loadStrings(5);
                break;
            case 3:
                loadChunk(4, 3911);
                loadTileGroup(4);
                loadStrings(6);
                break;
            case 4:
                loadChunk(5, 3536);
                loadTileGroup(5);
                loadStrings(7);
                break;
            case 5:
                loadChunk(6, 2700);
                loadTileGroup(6);
                loadStrings(8);
                break;
            case 6:
                loadChunk(7, 4214);
                loadTileGroup(7);
                loadStrings(9);
                break;
            case 7:
                loadChunk(8, 3480);
                loadTileGroup(8);
                loadStrings(10);
                break;
            case 8:
            case 10:
                // Levels 8 and 10 share the same block but start different stages
                loadChunk(9, 5286);
                loadTileGroup(9);
                if (currentLevel == 8) loadStrings(11);
                else loadStrings(13);
                break;
            case 9:
                loadChunk(10, 6246);
                loadTileGroup(10);
                loadStrings(12);
                break;
        }
    }

    private static void clearBestTimes()
    {
        int stageSlot = 0;

        while (stageSlot < 55)
        {
            // Only odd slots are cleared, at indices 1 to 109, so stageResults needs at least 110
            // entries. Even slots keep their values.
            stageResults[stageSlot * 2 + 1] = -1;
            ++stageSlot;
        }

        recountAndSaveProgress();
    }

    private static void simulateKeyPress()
    {
        // The action is queued before the synthetic key event, so keyPressed sees it already
        // queued.
        playSoundEffect(0, 130, 1);
        instance.keyPressed(dataIndex[31] - 7);
    }

    private static void clearScreen()
    {
        graphics.setColor(2117672);
        // The fill covers a fixed 176 by 219 area, not the measured canvas size.
        graphics.fillRect(0, 0, 176, 219);
    }

    public GameScreen()
    {
        // Passing false keeps key events flowing to keyPressed instead of suppressing them.
        super(false);
    }

    public GameScreen(MainMidlet app)
    {
        super(false);
        GameScreen.midlet = app;
        GameScreen.instance = this;
        this.setFullScreenMode(true);
        // The thread is only created here. It does not run until something starts it.
        GameScreen.gameThread = new Thread(this);
    }

    static
    {
        imageBuffer = new byte[3402];
        soundStartTime = 0;
    }
}
