import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] decodedPixels;
    public static int decodedWidth;
    public static int decodedHeight;

    // Image decoding constants
    public static final byte[] IHDR_TYPE = "IHDR".getBytes();
    public static final byte[] PLTE_TYPE = "PLTE".getBytes();
    public static final byte[] TRNS_TYPE = "tRNS".getBytes();
    public static final byte[] IEND_TYPE = "IEND".getBytes();
    public static final byte[] IDAT_TYPE = "IDAT".getBytes();
    public static byte[] chunkBuffer = new byte[4096];
    public static byte[] lineBuffer = new byte[3402];
    public static int bitBuffer;
    public static boolean streamEnded;
    public static int bitCount;
    public static int outputPosition;
    public static byte[] previousLine = new byte[3402];
    public static int lineLength;
    public static int lineIndex;

    public static int index = 0;
    public static int levelIndex = 0;
    public static int mode = 1;
    public static int soundIndex;
    public static PlayerListener playerListener = new PlayerListener() {
        // sound callback listener
        public final void playerUpdate(Player player, String event, Object eventData) {}
    };
    public static Player player;
    public static Font font = Font.getFont(64, 0, 8);
    public static int fontHeight;
    public static int activeIndex = -1;
    public static int lastIndex = -1;
    public static Graphics bufferGraphics = null;
    public static int frameCount = 0;
    public static int stateCounter;
    public static byte[] byteData;
    public static int[] resourceIndex;
    public static boolean dirtyFlag;
    public static boolean paused;
    public static boolean[] dirtyFlags = new boolean[72];
    public static Graphics graphics;
    public static int selectedRow;
    public static int selectedCol;
    public static int selectedItem;
    public static int chestTime;
    public static int chestScore;
    public static int recordCount;
    public static int mapWidthN;
    public static int mapHeightN;
    public static int angleRatio;
    public static short[][] tiles;
    public static int[] NEW_CRate = new int[12];
    public static int pauseCount;
    public static short[] colliderMap;
    public static short[] sortHeap;
    public static Random random;
    public static short[] sfxParams;
    public static int pendingPos;

    public static Actor[] sprites;
    public static int[] animTable;
    public static int[] itemTable;
    public static short[] flagTable3;
    public static int[] savedSlots;
    public static int[] enemyData;
    public static int savePoint;
    public static int[] blocked;

    // Cell data
    public static int cellColumns;
    public static int cellRows;
    public static byte[] saveBuffer;
    public static int selectedLevel;
    public static int selectedStage;
    public static int[] EXP_TimeT;
    public static int mapWidth2;
    public static int mapHeight2;
    public static int[] drawOrder;
    public static int jumpStartTick;
    public static int enemyStart;
    public static int enemyEnd;
    public static int fadeTimer;
    public static int[] pairCooldowns;
    public static int startStageIndex;
    public static int timeFrozenOrder;
    public static boolean inLevel;
    public static int[] timeIndex;
    public static int npcCount;
    public static boolean showTimes;
    public static int chestIndex;
    public static int bonusTime;
    public static boolean chestOpened;
    public static int jumpCooldown;
    public static boolean actionPending;
    public static boolean downPressed;
    public static int deathTick;
    public static int dragX;
    public static int dragY;
    public static int startX;
    public static int startY;

    // Rendering state
    public static int animationPhase;
    public static int enemyId;
    public static int enemyTurn;
    public static int enemyCount2;
    public static boolean isDragging;
    public static boolean bossWarning;

    // Save data
    public static int[] levelScores;
    public static short[] soundIds;
    public static int loadStage;
    public static int frameAccumulator;
    public static int currentTick;
    public static int clockMillis;
    public static byte[] levelOffsets;
    public static boolean isScrolling;
    public static int scrollOffset;
    public static int scrollStartTime;
    public static boolean hasSaved;
    public static int[] levelRecords;
    public static byte[] levelFlags;
    public static int bonusLevelFlag;
    public static int gameState;
    public static int lastHitTime;
    public static int[] deckSlots;
    public static boolean autoPlay;
    public static boolean stageComplete;
    public static int frameStartTime;
    public static int lastTimeoutTime;
    public static int livesLeft;

    static final int EXP_OFFSET = 165;
    static final int TILE_SIZE = 131072;
    static final int CELL_CAPACITY = 10;
    static final int STAGE_STATE_COMPLETE = 2;
    static final int REQUEST_TIMEOUT = 3000;

    // Runtime object of the level: position, size, links to parent and children and state values
    static final class Actor {
        public int spriteId;
        public int kind;
        public boolean active;
        public int posX;
        public int posY;
        public int initX;
        public int initY;
        public int velX;
        public int velY;
        public int animStep;
        public int animTick;
        public int width;
        public int height;
        public int halfWidth;
        public int halfHeight;
        public int rangeA;
        public int rangeB;
        public int rangeC;
        public int role;
        public int[] frameIds;
        public int[] stateIds;
        public int stateS;
        public int targetSlot;
        public int counterU;
        public int rangeE;
        public int rangeD;
        public int[] extraSlots;
        public int[] dataSlots;
        public int childCount;
        public int[] childIds;
        public int parentSlot;
        public int hitCounter;
        public int cooldown;
        public int delay;
        public int wait;
        public int phase;
        public boolean flagA;
        public boolean flagB;
        public boolean flagC;
        public boolean flagD;
        public boolean flagE;
        public boolean flagF;
        public int stepE;
        public int stepF;
        public int stepG;
        public int[] targetIds;
        public int valueH;
        public int valueI;
        public int valueJ;
        public int valueK;
        public int valueL;
        public int valueM;
        public int[] waypoints;
        public int valueN;
        public int valueO;
        public int valueP;
        public int valueQ;
        public int valueR;
        public int valueS;
        public int valueT;
        public int valueU;
        public int valueV;
        public int valueW;
        public int valueX;
        public int valueY;
        public int valueZ;
    }

    // Draws a vector shape, interpolating its values between two frames by blend (0..65536)
    private static void drawShape(int shapeId, int frameA, int frameB, int blend, int x, int y, int anchor, int transform) {
        // Swapping keeps blend at 32768 or less, so frameA is always the nearer frame. Values that
        // are not interpolated, such as the tile id read back from NEW_CRate[8], then come from
        // the closer frame.
        if (blend > 32767) {
            int swap = frameA;
            frameA = frameB;
            frameB = swap;
            blend = 65536 - blend;
        }

        // The high bits of shapeId select the table, and the low 11 bits index its offset list,
        // which starts at element 1.
        short[] shape = tiles[shapeId >>> 11];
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
            // Only the shape numbered pauseCount - 1 uses the spatial index. Its bounds are split
            // into 88x110 cells (rounded up), and a 176x219 screen overlaps at most 3x3 of them.
            // Example: top = -250 starts at row 2 and scans rows 2..4.
            if (shapeId + 1 == pauseCount) {
                // Collect the parts listed in the visible screen cells into a min-heap
                grid = colliderMap;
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
                                for (; slot > 0 && (parentValue = sortHeap[parent = slot - 1 >> 1]) > value; slot = parent) {
                                    sortHeap[slot] = parentValue;
                                }
                                sortHeap[slot] = value;
                            }
                        }
                    }
                }
                // 32767 marks an empty heap slot. The pop loop may compare sortHeap[heapSize], so
                // that slot must hold it too.
                sortHeap[heapSize] = 32767;
            }

            pos += 4;

            while (true) {
                if (grid != null) {
                    if ((pos = sortHeap[0]) == 32767) {
                        return;
                    }

                    // Pop every copy of the smallest entry from the heap
                    do {
                        int hole;
                        int child;
                        for (hole = 0; (child = hole * 2 + 1) < heapSize; hole = child) {
                            short smaller;
                            short right;
                            if ((smaller = sortHeap[child]) > (right = sortHeap[child + 1])) {
                                child++;
                                smaller = right;
                            }
                            sortHeap[hole] = smaller;
                        }
                        sortHeap[hole] = 32767;
                    } while (sortHeap[0] == pos);
                }

                short header;
                // A zero header ends the part list when walking the shape sequentially.
                if ((header = shape[pos++]) == 0) {
                    return;
                }

                short varyMask = 0;
                if (frameStride > 1) {
                    varyMask = shape[pos++];
                }

                // Bit i of varyMask set means value i is stored once per frame, frameStride apart,
                // and is picked by frame offset. Bit clear means one shared value. Slots 0..5 take
                // frame A and slots 6..11 take frame B.
                int valueCount = header & 0xff;
                int mask = varyMask;
                int valueIndex = 0;
                while (valueIndex < valueCount) {
                    if ((mask & 1) == 0) {
                        short value = shape[pos++];
                        NEW_CRate[valueIndex + 6] = value;
                        NEW_CRate[valueIndex] = value;
                    } else {
                        NEW_CRate[valueIndex] = shape[pos + frameA];
                        NEW_CRate[valueIndex + 6] = shape[pos + frameB];
                        pos += frameStride;
                    }
                    valueIndex++;
                    mask >>= 1;
                }

                int colorA = NEW_CRate[2];
                int colorB = NEW_CRate[8];
                // Blend the RGB565 colours of both frames into an RGB888 colour
                graphics.setColor(((colorA & 0xf800) * (65536 - blend) + (colorB & 0xf800) * blend >>> 13) * 33 & 0xff0000
                        | ((colorA & 0x7e0) * (65536 - blend) + (colorB & 0x7e0) * blend >>> 17) * 65 & 0xff00
                        | ((colorA & 0x1f) * (65536 - blend) + (colorB & 0x1f) * blend) * 33 >>> 18 & 0xff);

                // Headers with bit 0x4000 set only change the colour and draw nothing.
                if ((header & 0x4000) != 16384) {
                    int command = header & 0x3fff;

                    // Rounds a + (b - a) * blend / 65536 into slots 0..5. Slots 6..11 are
                    // overwritten with the raw frame A values, so later code reading NEW_CRate[8]
                    // gets frame A's unblended value 2.
                    for (int k = 0; k < 6; k++) {
                        int delta = NEW_CRate[k + 6] - NEW_CRate[k];
                        NEW_CRate[k + 6] = NEW_CRate[k];
                        NEW_CRate[k] += delta * blend + 32768 >> 16;
                    }

                    int shapeX = NEW_CRate[0];
                    int shapeY = NEW_CRate[1];
                    if (transform == 4) {
                        // Mirror the part horizontally
                        switch (command >> 8) {
                            case 0:
                            case 3:
                                shapeX = -shapeX - NEW_CRate[3];
                                break;

                            case 1: {
                                if (NEW_CRate[8] == -1) {
                                    continue;
                                }

                                int tileW = tileWidth(NEW_CRate[8] >> 3);
                                // These transforms swap the tile's width and height
                                if ((1 << (NEW_CRate[8] & 7) & 0xca) != 0) {
                                    tileW = tileHeight(NEW_CRate[8] >> 3);
                                }

                                // The tile is drawn centred (anchor 3). Subtracting width & 1
                                // keeps odd-width tiles on the same pixel columns after mirroring.
                                shapeX = -shapeX - (tileW & 1);
                                // Turns the tile's transform code into its horizontally mirrored
                                // code.
                                NEW_CRate[8] ^= (NEW_CRate[8] - 1 & 2) == 0 ? 7 : 4;
                                break;
                            }

                            case 2:
                                shapeX = -shapeX - readEntryWidth(NEW_CRate[2]);
                                break;

                            case 4:
                                shapeX = -shapeX;
                                NEW_CRate[3] = -NEW_CRate[3];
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
                            graphics.fillRect(drawX, drawY, NEW_CRate[3], NEW_CRate[4]);
                            continue;

                        case 1:
                            if (NEW_CRate[8] == -1) {
                                continue;
                            }
                            drawTile(NEW_CRate[8] >> 3, drawX, drawY, 3, NEW_CRate[8] & 7);
                            continue;

                        case 2:
                            layoutSized(NEW_CRate[2], 0, drawX, drawY, 20, 0);
                            continue;

                        case 3:
                            graphics.fillArc(drawX, drawY, NEW_CRate[3], NEW_CRate[4], 0, 360);
                            continue;

                        case 4:
                            // The end point is relative to the shape's top-left, not to the start
                            // point.
                            graphics.drawLine(drawX, drawY, left + NEW_CRate[3], top + NEW_CRate[4]);
                            continue;

                        case 5: {
                            // Fill the clipped area with the tile
                            int tileH = tileHeight(NEW_CRate[2] >> 3);
                            int tileW = tileWidth(NEW_CRate[2] >> 3);
                            setClipRect(drawX, drawY, NEW_CRate[3], NEW_CRate[4]);
                            int right = drawX + NEW_CRate[3];
                            int bottom = drawY + NEW_CRate[4];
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
                                    drawTile(NEW_CRate[2] >> 3, tileX, tileY, 0, NEW_CRate[2] & 7);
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

    private static void initSfxParams() {
        sfxParams = new short[16];  // 16 sfx parameters
    }

    /**
     * A parameter of zero or less means no sound is queued.
     */
    private static void playSfxAt(int i) {
        if (sfxParams[i] > 0) enqueueType(sfxParams[i]);
    }

    private static void enqueueFlagAt(int i, int flag) {
        if (sfxParams[i] > 0) enqueueFlag(sfxParams[i], flag);
    }

    private static void enqueueValueAt(int i, int v1, int v2) {
        if (sfxParams[i] > 0) enqueueValue(sfxParams[i], v1, v2);
    }

    private static void initSprites() {
        sprites = new Actor[300];
        pendingPos = 0;
        blocked = new int[64];
        savePoint = 0;
    }

    /**
     * Only the arrays that spawnActor created for each kind are released. Slots at or beyond
     * pendingPos are never touched.
     */
    private static void releaseSprites() {
        for (int i = 0; i < pendingPos; i++) {
            sprites[i].childIds = null;
            if (sprites[i].kind == 1376258 || sprites[i].kind == 1376257) {
                sprites[i].frameIds = null;
                sprites[i].stateIds = null;
                sprites[i].dataSlots = null;
            }
            if (sprites[i].kind == 1376258) {
                sprites[i].extraSlots = null;
                sprites[i].targetIds = null;
                sprites[i].waypoints = null;
            }
            sprites[i] = null;
        }

        blocked = null;
        sprites = null;
        savedSlots = null;
        animTable = null;
        itemTable = null;
        enemyData = null;
        flagTable3 = null;
    }

    // Default count for children = 8, dataslots = 6, extra slots = 10, frames/state slots = 9
    private static int spawnActor(int typeId, int posX, int posY, int width, int height, int role) {
        // Slots are handed out sequentially up to the 300 allocated by initSprites. Ids stay below
        // 256 so they fit the cell bytes.
        int v1 = pendingPos++;

        sprites[v1] = new Actor();

        Actor sprite = sprites[v1];
        sprite.spriteId = v1;
        sprite.kind = typeId;
        sprite.posX = posX;
        sprite.posY = posY;
        sprite.width = width;
        sprite.height = height;
        sprite.halfWidth = width >> 1;
        sprite.halfHeight = height >> 1;
        sprite.role = role;
        sprite.hitCounter = 0;
        sprite.childIds = new int[8];
        sprite.childCount = 0;
        sprite.parentSlot = -1;

        if (sprite.kind == 1376258 || sprite.kind == 1376257) {
            sprite.frameIds = new int[9];

            for (int i = 0; i < 9; i++) {
                sprite.frameIds[i] = -1;
            }

            sprite.stateIds = new int[9];

            for (int i = 0; i < 9; i++) {
                sprite.stateIds[i] = -1;
            }

            sprite.stateS = 0;
            sprite.targetSlot = -1;
            sprite.dataSlots = new int[6];

            for (int i = 0; i < 6; i++) {
                sprite.dataSlots[i] = -1;
            }
        }

        sprite.counterU = 0;
        if (sprite.kind == 1376258) {
            sprite.extraSlots = new int[10];
        }

        sprite.active = true;
        sprite.initX = posX;
        sprite.initY = posY;
        sprite.animStep = 0;
        sprite.animTick = 0;
        sprite.flagD = false;
        sprite.stepE = 0;
        sprite.stepF = 0;
        sprite.rangeA = 10000;
        sprite.rangeB = 15000;
        sprite.rangeC = 22400;
        sprite.rangeD = 20000;
        sprite.rangeE = 30000;
        sprite.valueL = 0;
        sprite.valueQ = 0;
        sprite.valueT = 0;
        sprite.valueS = 0;
        sprite.valueY = 1;
        sprite.valueZ = 0;
        sprite.flagE = false;

        return v1;
    }

    private static void unlinkChild(Actor child) {
        if (child.parentSlot < 0) {
            return;
        }

        Actor parent = sprites[child.parentSlot];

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
            sprites[parent.childIds[i]].parentSlot = -1;
        }

        parent.childCount = 0;
    }

    /**
     * Walks up the parent chain to the first ancestor whose kind has bit 131072 and returns that
     * ancestor's animStep. Returns 0 when no ancestor has that bit.
     */
    private static int rootValueOf(Actor actor) {
        if (actor.parentSlot >= 0) {
            Actor parent = sprites[actor.parentSlot];
            return (parent.kind & 131072) != 0 ? parent.animStep : rootValueOf(parent);
        } else {
            return 0;
        }
    }

    /**
     * The high bits tag the reference: 1 is slot 0, and 2, 3 and 5 are offsets from jumpStartTick,
     * enemyStart and fadeTimer. Any other value is returned unchanged as a raw slot.
     */
    private static int resolveSlotIndex(int ref) {
        switch (ref >> 8) {
            case 1:
                return 0;

            case 2:
                return jumpStartTick + (ref & 255);

            case 3:
                return enemyStart + (ref & 255);

            case 5:
                return fadeTimer + (ref & 255);

            default:
                return ref;
        }
    }

    /**
     * Inverse of resolveSlotIndex. Example: slot 40 with jumpStartTick 35 encodes as 5 | 512 = 517
     * and resolves back to 40. Kind 1376257 always encodes as 256, which resolves to slot 0.
     */
    private static int encodeSlotRef(int slotIdx) {
        switch (sprites[slotIdx].kind) {
            case 1376257:
                return 256;

            case 1376258:
                return slotIdx - jumpStartTick | 512;

            case 1376259:
                return slotIdx - enemyStart | 768;

            default:
                return slotIdx;
        }
    }

    private static void initCellGrid(int w, int h) {
        // The +1 keeps a coordinate exactly at the map edge inside the grid.
        cellColumns = (w / TILE_SIZE) + 1;
        cellRows = (h / TILE_SIZE) + 1;
        saveBuffer = new byte[cellColumns * cellRows * CELL_CAPACITY];
        // Only the count byte of each cell needs to be zero. Id bytes past the count are never
        // read.
        for (int i = (saveBuffer.length - CELL_CAPACITY); i >= 0; i -= CELL_CAPACITY)
            saveBuffer[i] = 0;

    }

    private static void releaseCellGrid() {
        saveBuffer = null;
    }

    // Each cell holds a count byte followed by the ids of the actors in it
    private static void addToCell(Actor actor) {
        // A wide actor is entered in consecutive cells of one row, starting half a map unit right
        // of its left edge. The loop runs 1 + ceil(width / TILE_SIZE) times: a width of 3 units
        // (196608) fills 3 cells.
        if (actor.kind == 4325380) {
            // Wide actors are entered into every cell they cover horizontally
            int cellX = (actor.posX - (actor.width >> 1) + 65536) / TILE_SIZE;
            int cellY = actor.posY / TILE_SIZE;
            actor.valueW = cellX;
            actor.valueX = cellY;
            int cell = (cellY * cellColumns + cellX) * CELL_CAPACITY;
            int covered = -TILE_SIZE;

            do {
                byte count = saveBuffer[cell];
                saveBuffer[cell + 1 + count] = (byte) actor.spriteId;
                ++saveBuffer[cell];
                cell += CELL_CAPACITY;
            } while ((covered += TILE_SIZE) < actor.width);
        } else {
            int cellX = actor.posX / TILE_SIZE;
            int cellY = (actor.posY - (actor.height >> 1)) / TILE_SIZE;
            // Actors outside the grid are not entered, and valueW/valueX keep their previous cell.
            if (cellX >= 0 && cellY >= 0 && cellX < cellColumns && cellY < cellRows) {
                actor.valueW = cellX;
                actor.valueX = cellY;
                int cell = (cellY * cellColumns + cellX) * CELL_CAPACITY;
                byte count = saveBuffer[cell];
                saveBuffer[cell + 1 + count] = (byte) actor.spriteId;
                ++saveBuffer[cell];
            }
        }
    }

    private static void removeFromCell(Actor actor) {
        int cell = (actor.valueX * cellColumns + actor.valueW) * CELL_CAPACITY;
        if (actor.kind == 4325380) {
            int covered = -TILE_SIZE;

            do {
                byte count = saveBuffer[cell];

                for (int i = 0; i < count; i++) {
                    if ((saveBuffer[cell + 1 + i] & 255) == actor.spriteId) {
                        // Shifts later ids down one place, closing the gap and keeping their
                        // order.
                        for (int j = i + 1; j < count; j++) {
                            saveBuffer[cell + j] = saveBuffer[cell + j + 1];
                        }

                        --saveBuffer[cell];
                        break;
                    }
                }

                cell += CELL_CAPACITY;
            } while ((covered += TILE_SIZE) < actor.width);
            return;
        }

        byte count = saveBuffer[cell];

        for (int i = 0; i < count; i++) {
            if ((saveBuffer[cell + 1 + i] & 255) == actor.spriteId) {
                for (int j = i + 1; j < count; j++) {
                    saveBuffer[cell + j] = saveBuffer[cell + j + 1];
                }

                --saveBuffer[cell];
                return;
            }
        }
    }

    private static void updateCell(Actor actor) {
        if (actor.kind == 4325380) {
            // The cell is recomputed with the same formulas as addToCell. The actor is only moved
            // when its cell actually changed.
            if (actor.valueW == (actor.posX - actor.halfWidth + 65536) / TILE_SIZE && actor.valueX == actor.posY / TILE_SIZE) {
                return;
            }
        } else if (actor.valueW == actor.posX / TILE_SIZE && actor.valueX == (actor.posY - actor.halfHeight) / TILE_SIZE) {
            return;
        }

        removeFromCell(actor);
        addToCell(actor);
    }

    /**
     * Levels 0..4 start at slot 1 and levels 5 and up at slot 57, counted from level 5's first
     * stage. Each level takes one slot plus two per stage. Example: level 2 with levelOffsets[4] =
     * 6 gives 1 + 2 + 12 = 15.
     */
    private static int computeSlotBase(int level) {
        int offset = level;
        int base = 1;
        byte firstOffset = 0;
        if (level >= 5) {
            base = 57;
            firstOffset = levelOffsets[10];
            offset -= 5;
        }

        return base + offset + (levelOffsets[level * 2] - firstOffset) * 2;
    }

    private static void selectLevel(int level) {
        inLevel = true;
        selectedLevel = level;
        // Each resource slot is three ints in resourceIndex starting at EXP_OFFSET.
        EXP_TimeT = readIntResource(resourceIndex[EXP_OFFSET + computeSlotBase(level) * 3], resourceIndex[EXP_OFFSET + (computeSlotBase(level) * 3 + 1)], resourceIndex[EXP_OFFSET + (computeSlotBase(level) * 3 + 2)], (int[]) null);
        timeIndex = new int[8];
        npcCount = 0;
        chestIndex = 0;
        if (EXP_TimeT.length > 0) {
            for (int i = 0; i < EXP_TimeT[0]; i++) {
                int entry = EXP_TimeT[i];
                // Type 10 records carry an id in their low 16 bits, and timeIndex maps that id to
                // the record's data. timeIndex has 8 entries, so ids must be 0..7.
                if (EXP_TimeT[entry] == 10) {
                    EXP_TimeT[entry + 1] &= 65535;
                    timeIndex[EXP_TimeT[entry + 1]] = entry + 2;
                    npcCount++;
                }
            }
        }

        // Sums field 2 of the records with ids 1..npcCount.
        for (int i = 0; i < npcCount; i++) {
            chestIndex += EXP_TimeT[timeIndex[i + 1] + 2];
        }

        timeFrozenOrder = -1;
        startStageIndex = -1;
    }

    private static void updateClearFlag() {
        levelScores[6] = 1;
        if (!showTimes) {
            // The clear flag needs status 2 or more on the first npcCount - 1 entries, unless
            // showTimes is set.
            for (int i = 0; i < npcCount - 1; i++) {
                if (getStatus(i) < 2) {
                    levelScores[6] = 0;
                    return;
                }
            }
        }
    }

    private static void unloadLevelData() {
        inLevel = false;
        timeIndex = null;
        EXP_TimeT = null;
    }

    private static void startStage(int stage) {
        selectedStage = stage;
        bonusLevelFlag = -1;
        // loadStage 0 means no load is in progress. It is set to 2 while loading so the status
        // message is shown once, then cleared at the end.
        if (loadStage == 0) {
            loadStage = STAGE_STATE_COMPLETE;
            showStatusMessage();
        }
        currentTick = 0;
        clockMillis = 0;
        lastHitTime = -1;
        gameState = 0;
        lastTimeoutTime = -100000;
        frameStartTime = -100000;
        // levelRecords holds two ints per stage, and the second is the bonus time.
        bonusTime = levelRecords[(levelOffsets[selectedLevel * 2] + selectedStage) * 2 + 1];
        chestOpened = showTimes;
        stageComplete = false;
        // Resets pendingPos before loadLevel fills the sprite slots.
        initSprites();

        int resourceSlot = (computeSlotBase(selectedLevel) + 1 + selectedStage * 2) * 3;
        byte[] levelBytes = readByteResource(resourceIndex[165 + resourceSlot], resourceIndex[165 + (resourceSlot + 1)], resourceIndex[165 + (resourceSlot + 2)], (byte[]) null);

        loadLevel(levelBytes);
        // drawOrder, pairCooldowns and the cell grid are sized from pendingPos, so they must
        // follow loading and sorting.
        sortAndIndexObjects();
        drawOrder = new int[pendingPos];

        for (int i = 0; i < pendingPos; ++i) {
            drawOrder[i] = i;
        }

        // Holds one cooldown for every ordered pair of actors: 20 actors need 400 entries.
        pairCooldowns = new int[pendingPos * pendingPos];

        for (int i = 0; i < pairCooldowns.length; ++i) {
            pairCooldowns[i] = 0;
        }

        initCellGrid(mapWidth2 * 65536, mapHeight2 * 65536);

        for (int i = 0; i < pendingPos; ++i) {
            addToCell(sprites[i]);
        }

        deckSlots = new int[4];

        for (int i = 0; i < 4; ++i) {
            deckSlots[i] = -1;
        }

        frameAccumulator = 0;
        jumpCooldown = -1;
        actionPending = false;
        downPressed = false;
        autoPlay = false;
        // Starting 3000 ticks back makes the request timeout count as already elapsed on the first
        // frame.
        frameStartTime = currentTick - REQUEST_TIMEOUT;
        livesLeft = 3;
        deathTick = -1;
        isScrolling = false;
        scrollStartTime = -500;
        scrollOffset = 0;
        animationPhase = 1;
        enemyCount2 = 114688;
        enemyId = -1;
        enemyTurn = 0;
        prepareView();
        // Copies the view position that prepareView set.
        startX = dragX;
        startY = dragY;
        hasSaved = false;
        isDragging = false;
        bossWarning = false;
        if (selectedLevel == 7) {
            levelScores[8] = 1;
            levelScores[9] = 0;
        } else {
            levelScores[8] = 0;
            levelScores[9] = 1;
        }

        resetStage(selectedLevel, selectedStage);
        // Reads enemyStart and enemyEnd only after resetStage.
        levelScores[0] = enemyStart;
        levelScores[1] = enemyEnd;
        levelScores[3] = 0;
        levelScores[7] = 0;
        enqueueType(soundIds[0]);
        // levelFlags marks that the stage's second sound has played, so it plays only on the first
        // entry.
        if (soundIds[1] >= 0 && levelFlags[levelOffsets[selectedLevel * 2] + selectedStage] == 0) {
            enqueueType(soundIds[1]);
            levelFlags[levelOffsets[selectedLevel * 2] + selectedStage] = 1;
        }

        if (selectedLevel < 10) {
            stopSound();
            playSoundEffect(24, 220, 1);
        }

        loadStage = 0;
    }
}
