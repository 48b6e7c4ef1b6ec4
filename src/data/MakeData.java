import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the game's resources into the folder given as args[0] (the build runs it at
 * process-resources with target/classes): the index "i", the strings "l", the palettes "p", the
 * tile images "g0".."g11", the sounds "s", the shape blocks "k0".."k10" and the level data
 * "b0".."b4". This file is their only source; every value below is placeholder content in the
 * formats the loaders in GameScreen read (all numbers big-endian).
 *
 * Placeholders: every tile image and every shape is one flat rectangle of one colour, sounds are
 * MIDI files without notes, strings are short English texts, and all levels share one stage map
 * (stages 1-4).
 */
public class MakeData {
  /**
   * Output folder from args[0]. Every save() writes to dir + "/" + name.
   */
  static String dir;

  // The three arrays of "i": 50 sound types, 619 shorts, 534 ints.
  static byte[] soundTypes = new byte[50];
  /**
   * dataIndex regions: keys 0-43, string groups 44-59, tile groups 60-72, tile slots from 73,
   * sound count and first sound at 320-321, page records 372-470, menu items 471-618.
   */
  static short[] dataIndex = new short[619];
  /**
   * dataOffsets regions: string groups 0-14, sounds 15-164 (three runs of 50), level triplets
   * 165-533.
   */
  static int[] dataOffsets = new int[534];

  static String[] strings = new String[302];

  /**
   * begin() replaces both streams. save() writes whatever they hold, so each file is finished
   * before the next begin().
   */
  static ByteArrayOutputStream bytes;
  static DataOutputStream out;

  // RGB565 colours of palette 0; pixel value n is colour n (0 is transparent).
  static final int WHITE = 1, YELLOW = 2, CYAN = 3, RED = 4, GREEN = 5, BLUE = 6, GREY = 7, ORANGE = 8,
      MAGENTA = 9;
  static final short[] PALETTE = {0, (short)0xFFFF, (short)0xFFE0, (short)0x07FF, (short)0xF800,
      (short)0x07E0, (short)0x001F, (short)0x8410, (short)0xFD20, (short)0xF81F};

  public static void main(String[] args) throws IOException {
    dir = args[0];
    // The build runs this before the compiler has made the folder.
    new File(dir).mkdirs();
    makeKeys();
    makeStrings();
    makeTiles();
    makeSounds();
    makeShapes();
    makeMenus();
    // This must run after makeShapes, because levelRecord stores gatePart, which makeShapes sets.
    makeLevels();
    // The index last: the other parts fill its arrays.
    begin();
    // "i" is 50 bytes, then 619 × 2, then 534 × 4: 50 + 1238 + 2136 = 3424 bytes.
    out.write(soundTypes);
    for (int i = 0; i < dataIndex.length; i++) out.writeShort(dataIndex[i]);
    for (int i = 0; i < dataOffsets.length; i++) out.writeInt(dataOffsets[i]);
    save("i");
  }

  static void begin() {
    bytes = new ByteArrayOutputStream();
    out = new DataOutputStream(bytes);
  }

  /**
   * The buffer is not reset here. Callers read out.size() after save() as the file's length, and
   * must do so before the next begin().
   */
  static void save(String name) throws IOException {
    out.flush();
    FileOutputStream file = new FileOutputStream(dir + "/" + name);
    file.write(bytes.toByteArray());
    file.close();
  }

  /**
   * Each value is narrowed to a short, so values outside -32768..32767 wrap.
   */
  static void put(int at, int[] values) {
    for (int i = 0; i < values.length; i++) dataIndex[at + i] = (short)values[i];
  }

  /*
   * Keys, dataIndex[0..43]. The game stores a key as its MIDP code + 7 (MicroEmulator: SOFT2 -7 ->
   * 0, SOFT1 -6 -> 1, FIRE -5 -> 2, RIGHT -4 -> 3, LEFT -3 -> 4, DOWN -2 -> 5, UP -1 -> 6, '0'..'9'
   * -> 55..64). Groups are read as "count << 16 | first index"; 72 fills an unused entry.
   */
  static final int NO_KEY = 72;

  static void makeKeys() {
    // Every entry not set by put() below reads as NO_KEY.
    for (int i = 0; i < 44; i++) dataIndex[i] = NO_KEY;
    put(0, new int[] {6, 57});                 // 0x20000 menu/dialog up: UP, 2
    put(2, new int[] {5, 63});                 // 0x20002 menu/dialog down: DOWN, 8
    put(4, new int[] {4, 59, 3, 61});          // not read: left LEFT, 4; right RIGHT, 6
    put(8, new int[] {6, 57});                 // 0x40008 play up / jump
    put(12, new int[] {5, 63});                // 0x4000C play down
    put(16, new int[] {4, 59});                // 0x40010 play left
    put(20, new int[] {3, 61});                // 0x40014 play right
    // 0x30018 = count 3 << 16 | first index 24.
    put(24, new int[] {2, 60, 1});             // 0x30018 confirm: FIRE, 5, SOFT1
    dataIndex[31] = 2;                         // the key sent to end the intro: FIRE
  }

  /*
   * Strings "l": groups of consecutive ids, dataIndex[44+n] = first id of group n (n = 0..14,
   * [59] = 302 ends group 14), dataOffsets[n] = the group's byte offset. Each string is written
   * with writeUTF.
   */
  static final int[] STRING_GROUPS = {0, 40, 45, 100, 116, 132, 148, 164, 180, 196, 212, 228, 244, 260,
      276, 302};
  static final int DIALOG_TEXT = 276;

  static void makeStrings() throws IOException {
    // group 0: used everywhere (soft keys, prompts, loading box, pause menu pages)
    strings[0] = "On";
    strings[1] = "Off";
    strings[2] = "Yes";
    strings[3] = "No";
    strings[4] = "%1?";
    strings[5] = "Select";
    strings[6] = "Back";
    strings[7] = "Paused";
    strings[8] = "Options";
    strings[9] = "Sound";
    strings[10] = "Vibration";
    strings[11] = "Reset progress";
    strings[12] = "Help";
    strings[13] = "Restart stage";
    strings[14] = "Stage select";
    strings[15] = "Level select";
    strings[16] = "Main menu";
    strings[17] = "Help text. This placeholder is long enough to need more than one page, so "
        + "that the up and down keys scroll it. Reach the exit to clear a stage. Take the items "
        + "on the way. Mind the enemies: each touch costs a life. Switches open gates. Blocks "
        + "can be pushed and stacked. Ladders can be climbed. The soft keys open the pause menu "
        + "and go back. Clearing the stages of a level opens the next level. End of the help.";
    strings[19] = "Loading";
    strings[27] = "OK";
    strings[38] = "Retry";
    strings[39] = "Try again?";
    // group 1: the intro
    strings[40] = "Enable sound";
    // group 2: main menu only
    strings[45] = "Play";
    strings[46] = "Bonus rounds";
    strings[47] = "About";
    strings[48] = "Exit";
    strings[49] = "Select level";
    strings[50] = "About text.";
    strings[51] = "Bonus round 1";
    strings[52] = "Bonus round 2";
    strings[53] = "Bonus round 3";
    strings[54] = "Bonus round 1 is locked.";
    strings[55] = "Bonus round 2 is locked.";
    strings[56] = "Bonus round 3 is locked.";
    strings[57] = "Something new is open.";
    strings[58] = "Something new is open.";
    strings[60] = "Stage 1";
    strings[61] = "Stage 2";
    strings[62] = "Stage 3";
    strings[63] = "Stage 4";
    strings[65] = "Level %1";
    // groups 3..13: one per level, loaded in the level
    for (int level = 0; level < 11; level++) {
      // The title takes the first id of the level's group: level 0 at 100, level 10 at 260.
      strings[STRING_GROUPS[3 + level]] = "Level " + (level + 1) + ".";
    }
    // group 14: in every level
    strings[DIALOG_TEXT] = "Find the exit.";
    strings[296] = "Stage clear!";
    strings[297] = "All collected!";
    strings[298] = "New record!";

    // dataIndex[44..59] receives all 16 values, the last being the end marker 302.
    put(44, STRING_GROUPS);
    begin();
    int group = 0;
    for (int id = 0; id < strings.length; id++) {
      // A while, not an if, so a group with no strings would get the same offset as the next one.
      // Ids stop at 301, so only dataOffsets[0..14] are written here; [15] is sound 0's offset.
      while (id == STRING_GROUPS[group]) {
        dataOffsets[group++] = out.size();
      }
      // writeUTF needs a non-null string. An unset id still takes one entry, which keeps every
      // later id in step with its place in the file.
      out.writeUTF(strings[id] == null ? "" : strings[id]);
    }
    save("l");
  }

  /*
   * Palettes "p": u8 count, then per palette u8 colour count and the colours 1..n-1 (RGB565).
   * Tile images "g<N>": the images of icon slots dataIndex[60+N] .. dataIndex[61+N]-1, each u16
   * width, u16 height, u8 palette, one byte per pixel, u8 copy count, the copies' transform codes.
   * dataIndex[73+t] = slot of tile t.
   *
   * All images are in group 0 (loaded once, used by menus and levels); groups 1..11 are empty.
   * Each image is stored with the 7 transformed copies, so every tile can be drawn with any
   * transform.
   */
  static final int[][] TILE_IMAGES = {
    // width, height, colour, tiles (slot 0 also serves every tile not listed)
    {20, 20, GREY},
    {7, 10, WHITE, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11},  // digits, '/', ':'
    {15, 15, YELLOW, 24, 25, 26},                        // marker around labels and rows
    {13, 13, YELLOW, 27},                                // collectible
    {13, 13, CYAN, 28},                                  // clock
    {10, 10, ORANGE, 179},                               // bouncing marker
    {14, 14, RED, 180},                                  // life
    {12, 12, WHITE, 181, 182, 183, 184, 185, 186, 187},  // direction signs
    {16, 16, GREY, 188, 189, 190},                       // backings of the signs
    {14, 12, WHITE, 195, 196},                           // emote bubbles
    {12, 12, GREEN, 232},                                // corner icon over the right soft key
  };

  static void makeTiles() throws IOException {
    begin();
    // One palette of 10 colours. Colour 0 is not stored, so "p" is 1 + 1 + 9 × 2 = 20 bytes.
    out.writeByte(1);
    out.writeByte(PALETTE.length);
    for (int i = 1; i < PALETTE.length; i++) out.writeShort(PALETTE[i]);
    save("p");

    begin();
    int slot = 0;
    for (int i = 0; i < TILE_IMAGES.length; i++) {
      int[] image = TILE_IMAGES[i];
      // Each image takes 8 slots (itself and its 7 copies), so image i is slot 8i. For example,
      // tile 27 maps to slot 24.
      for (int k = 3; k < image.length; k++) dataIndex[73 + image[k]] = (short)slot;
      out.writeShort(image[0]);
      out.writeShort(image[1]);
      // Palette 0, the only one in "p".
      out.writeByte(0);
      // Each pixel byte is the palette index, not an RGB value.
      for (int p = 0; p < image[0] * image[1]; p++) out.writeByte(image[2]);
      out.writeByte(7);
      for (int transform = 1; transform <= 7; transform++) out.writeByte(transform);
      slot += 8;
    }
    save("g0");
    dataIndex[60] = 0;
    // Eleven images fill slots 0-87, so [61..72] = 88. Groups 1..11 are then empty ranges, and
    // [72] is needed as the end of group 11.
    for (int group = 1; group <= 12; group++) dataIndex[60 + group] = (short)slot;
    for (int group = 1; group <= 11; group++) {
      begin();
      save("g" + group);
    }
  }

  /*
   * Sounds "s": the sounds back to back. soundTypes[s] = type (0 none, 1 MIDI), dataOffsets[15+s]
   * = offset, [65+s] = play time in ms, [115+s] = length; dataIndex[320] = count, [321] = first,
   * [322+s] = the one loaded-sound slot 0.
   * Each sound the code plays is a type-1 MIDI file with one empty track.
   */
  static final int[] PLAYED_SOUNDS = {0, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37,
      38, 39, 40};
  /**
   * A 14-byte header chunk plus a 12-byte track chunk gives 26 bytes per sound, so the 20 played
   * sounds make "s" 520 bytes.
   */
  static final byte[] EMPTY_MIDI = {
    'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 1, 0, 1, 0, 96,  // type 1, one track, 96 ticks per beat
    'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte)0xFF, 0x2F, 0  // end of track
  };

  static void makeSounds() throws IOException {
    for (int i = 0; i < PLAYED_SOUNDS.length; i++) soundTypes[PLAYED_SOUNDS[i]] = 1;
    begin();
    for (int s = 0; s < 50; s++) {
      // Set for all 50 sounds. A type-0 sound gets the offset where the next sound starts, and its
      // play time and length stay 0.
      dataOffsets[15 + s] = out.size();
      if (soundTypes[s] == 1) {
        out.write(EMPTY_MIDI);
        dataOffsets[65 + s] = 500;
        dataOffsets[115 + s] = EMPTY_MIDI.length;
      }
    }
    save("s");
    dataIndex[320] = 50;
    dataIndex[321] = 0;
  }

  /*
   * Shapes "k<N>" (block N, read as shorts): [0] entry count, [1+e] index of entry e, entry =
   * frame count F, origin x, origin y, width, height, parts, 0. A part is a header (low byte =
   * value count, bits 8-13 = kind), a vary mask when F > 1, then the values. Only kind 0
   * (fillRect x, y, colour, w, h) is used. Shape id = block << 11 | entry.
   */
  static final int SHAPE_DEFAULT = 0, SHAPE_EFFECT = 6, SHAPE_STAGE = 7, SHAPE_PLAYER = 8,
      SHAPE_ENEMY = 9, SHAPE_BLOCK = 10, SHAPE_SWITCH = 11;
  /**
   * Part header: low byte 5 is the value count, and bits 8-13 hold kind 0.
   */
  static final int RECT = 0x0005;
  static short[] block;
  static int blockSize;
  static int gatePart;

  static void makeShapes() throws IOException {
    // The entries use 0-134 and the rest stays 0, so "k0" is always 472 × 2 = 944 bytes.
    block = new short[472];
    // Twelve entries with their indices in block[1..12], so the first entry starts at 13.
    block[0] = 12;
    blockSize = 13;
    // Entry 0 is drawn for actors without an icon; entries 1-5 are not used.
    entry(SHAPE_DEFAULT, 1, 8, 20, 16, 16);
    rect(0, 0, PALETTE[MAGENTA], 16, 16);
    end();
    // This must follow entry 0, since its start is copied.
    for (int e = 1; e <= 5; e++) block[1 + e] = block[1];
    // Entry 6 is the pick-up effect.
    entry(SHAPE_EFFECT, 1, 6, 6, 12, 12);
    rect(0, 0, PALETTE[YELLOW], 12, 12);
    end();

    // The stage background, the map's size in pixels (20 per tile); see STAGE_MAP.
    entry(SHAPE_STAGE, 1, 0, 0, 400, 240);
    rect(0, 0, 0x2104, 400, 240);              // dark grey
    rect(0, 0, PALETTE[GREY], 20, 240);         // walls
    rect(380, 0, PALETTE[GREY], 20, 240);
    rect(160, 160, PALETTE[GREY], 20, 60);
    rect(0, 220, PALETTE[GREY], 400, 20);       // ground
    rect(144, 160, PALETTE[ORANGE], 12, 60);    // ladder
    rect(360, 200, PALETTE[GREEN], 20, 20);     // exit
    // Entry 7 starts at 37, plus 5 header shorts and six 6-short rects, so this part starts at 78.
    // The gate record stores that offset.
    gatePart = blockSize;
    rect(280, 80, PALETTE[BLUE], 20, 140);      // gate, hidden while open
    end();

    // Actors are drawn with their feet 4 px under the origin: a 16x16 box standing on its y.
    entry(SHAPE_PLAYER, 1, 8, 20, 16, 16);
    rect(0, 0, PALETTE[BLUE], 16, 16);
    end();
    entry(SHAPE_ENEMY, 1, 8, 20, 16, 16);
    rect(0, 0, PALETTE[RED], 16, 16);
    end();
    entry(SHAPE_BLOCK, 1, 8, 20, 16, 16);
    rect(0, 0, PALETTE[ORANGE], 16, 16);
    end();
    // A switch is drawn centred on its tile, frame = state: red off, green on.
    entry(SHAPE_SWITCH, 2, 6, 6, 12, 12);
    block[blockSize++] = RECT;
    // Bit 2 marks the third value (the colour). A varying value is stored once per frame: red for
    // frame 0, green for frame 1.
    block[blockSize++] = 1 << 2;               // only the colour varies
    block[blockSize++] = 0;
    block[blockSize++] = 0;
    block[blockSize++] = PALETTE[RED];
    block[blockSize++] = PALETTE[GREEN];
    block[blockSize++] = 12;
    block[blockSize++] = 12;
    end();

    begin();
    for (int i = 0; i < block.length; i++) out.writeShort(block[i]);
    save("k0");

    // Blocks 1..10 (one per level; levels 8 and 10 share 9) hold one blank entry.
    for (int n = 1; n <= 10; n++) {
      begin();
      // Count 1, entry 0 at index 2, one frame at origin 0,0, size 1 × 1, no parts, and 0 ending
      // the entry.
      int[] blank = {1, 2, 1, 0, 0, 1, 1, 0};
      for (int i = 0; i < blank.length; i++) out.writeShort(blank[i]);
      save("k" + n);
    }
  }

  static void entry(int e, int frames, int originX, int originY, int width, int height) {
    // Records where the entry starts. Its parts follow until end() writes 0.
    block[1 + e] = (short)blockSize;
    block[blockSize++] = (short)frames;
    block[blockSize++] = (short)originX;
    block[blockSize++] = (short)originY;
    block[blockSize++] = (short)width;
    block[blockSize++] = (short)height;
  }

  static void rect(int x, int y, int colour, int width, int height) {
    // colour: RGB565
    block[blockSize++] = RECT;
    block[blockSize++] = (short)x;
    block[blockSize++] = (short)y;
    block[blockSize++] = (short)colour;
    block[blockSize++] = (short)width;
    block[blockSize++] = (short)height;
  }

  static void end() {
    block[blockSize++] = 0;
  }

  /*
   * Menus. Items at dataIndex[471+4i]: type (1 open page sub, 2 command, 3 special, 4 option
   * toggle of optionBytes[sub]), sub or state (1 = ask first), disabled (1 grey, 2 hidden),
   * label string id. Pages: dataIndex[372+p] = index r of page p's record: [r] title string id or
   * -1, [r+1] body text id or -1 for a list, [r+2] row count n, [r+3..r+2+n] the rows' items.
   */
  static final int[][] ITEMS = {
    {1, 11, 0, 45},   // 0 Play: level list
    {1, 6, 0, 46},    // 1 Bonus rounds
    {1, 1, 0, 8},     // 2 Options
    {1, 3, 0, 12},    // 3 Help
    {1, 4, 0, 47},    // 4 About
    {3, 1, 0, 48},    // 5 Exit, asks first
    {4, 0, 0, 9},     // 6 Sound
    {2, 1, 0, 40},    // 7 the intro's sound question
    {4, 1, 0, 10},    // 8 Vibration
    {2, 1, 0, 11},    // 9 Reset progress, asks first
    {1, 1, 0, 8},     // 10 Options (pause menu)
    {2, 1, 0, 16},    // 11 Main menu (quit the stage), asks first
    {1, 3, 0, 12},    // 12 Help (pause menu)
    {0, 0, 2, 0},     // 13 unused
    {0, 0, 2, 0},     // 14 unused
    {0, 0, 2, 0},     // 15 unused
    {2, 1, 0, 13},    // 16 Restart stage, asks first
    {2, 0, 0, 14},    // 17 Stage select
    {2, 0, 0, 15},    // 18 Level select
    {2, 0, 0, 51},    // 19 Bonus round 1
    {2, 0, 0, 52},    // 20 Bonus round 2
    {2, 0, 0, 53},    // 21 Bonus round 3
    {0, 0, 2, 0},     // 22 unused
    {2, 0, 0, 60},    // 23 Stage 1
    {2, 0, 0, 61},    // 24 Stage 2
    {2, 0, 0, 62},    // 25 Stage 3
    {2, 0, 0, 63},    // 26 Stage 4
  };

  static final int[][] PAGES = {
    // title, body text, rows
    {-1, -1, 0, 1, 2, 3, 4, 5},            // 0 main menu
    {8, -1, 6, 8, 9},                      // 1 options
    {7, -1, 16, 17, 18, 10, 12, 11},       // 2 pause menu (Back resumes)
    {12, 17},                              // 3 help
    {47, 50},                              // 4 about
    {-1, -1},                              // 5 unused
    {46, -1, 19, 20, 21},                  // 6 bonus rounds
    {46, 54},                              // 7 bonus round 1 locked
    {46, 55},                              // 8 bonus round 2 locked
    {46, 56},                              // 9 bonus round 3 locked
    {-1, -1, 23, 24, 25, 26},              // 10 stage list (title drawn by the code)
    {49, -1, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36},  // 11 level list
    {-1, 57},                              // 12 message after a stage
    {-1, 58},                              // 13 message after a stage
  };

  static void makeMenus() {
    // 37 items × 4 fill 471-618, the last entries of dataIndex.
    for (int i = 0; i < ITEMS.length; i++) put(471 + 4 * i, ITEMS[i]);
    // 27..36 are the rows of the ten levels on page 11, labelled "Level %1".
    for (int i = 27; i <= 36; i++) put(471 + 4 * i, new int[] {2, 0, 0, 65});
    // Records start after the 14 page indices, at 386, and take 74 shorts, ending at 460.
    int r = 372 + PAGES.length;
    for (int p = 0; p < PAGES.length; p++) {
      dataIndex[372 + p] = (short)r;
      dataIndex[r++] = (short)PAGES[p][0];
      dataIndex[r++] = (short)PAGES[p][1];
      // Text pages have no rows, so their count is 0.
      dataIndex[r++] = (short)(PAGES[p].length - 2);
      for (int k = 2; k < PAGES[p].length; k++) dataIndex[r++] = (short)PAGES[p][k];
    }
    // Items begin at 471, and a longer table would overwrite them.
    if (r > 471) throw new RuntimeException("page table too long: " + r);
  }

  /*
   * Levels "b<N>". b0 = slotOffsets (per level: first progress slot, stage count). The triplets
   * dataOffsets[165+3k..] = (resource id, byte offset, byte size) of: k = slotBase(L) the level
   * record, slotBase(L)+1+2s the map of stage s, slotBase(L)+2+2s its script; k = 56 the player
   * stats used in time-attack mode.
   *
   * Every level uses the same record (b1), and stages 1-4 the same map (b3) and script (b4).
   */
  static final int LEVELS = 11, STAGES = 5;

  static void makeLevels() throws IOException {
    begin();
    for (int level = 0; level < LEVELS; level++) {
      // Level L's progress slots start at 5L, so level 10 uses 50-54, out of 55 slots in all.
      out.writeByte(level * STAGES);
      out.writeByte(STAGES);
    }
    save("b0");
    // out.size() is still b0's length (22), because save() does not reset the buffer.
    triplet(0, 0, 0, out.size());

    int[] record = levelRecord();
    begin();
    for (int i = 0; i < record.length; i++) out.writeInt(record[i]);
    save("b1");
    // 9 header ints plus 94 record ints = 103 ints, or 412 bytes.
    int recordSize = out.size();

    begin();
    for (int i = 0; i < PLAYER.length; i++) out.writeInt(PLAYER[i]);
    save("b2");
    // 26 ints = 104 bytes.
    triplet(56, 2, 0, out.size());

    int stageMap = writeBytes("b3", STAGE_MAP);
    // The pcs in STAGE_SCRIPT are array indices: start 2, switch handler 16, exit handler 30. The
    // jump offsets 8 and 4, counted from their words at 21 and 35, land on the 58 at 29 and 39.
    // Inserting a short shifts all of these.
    int stageScript = writeShorts("b4", STAGE_SCRIPT);

    for (int level = 0; level < LEVELS; level++) {
      // Bases are 1 + 11L for levels 0-4 (1, 12, 23, 34, 45) and 57 + 11(L - 5) for levels 5-10
      // (57..112). Each level uses base..base+10, leaving 56 for the player stats. Level 10
      // reaches 122, whose triplet ends at dataOffsets[533], the last entry.
      int base = level < 5 ? 1 + level + 2 * level * STAGES : 57 + (level - 5) + 2 * (level - 5) * STAGES;
      triplet(base, 1, 0, recordSize);
      // This starts at stage 1, so stage 0's triplets (base+1, base+2) stay 0.
      for (int stage = 1; stage < STAGES; stage++) {
        triplet(base + 1 + 2 * stage, 3, 0, stageMap);
        triplet(base + 2 + 2 * stage, 4, 0, stageScript);
      }
    }
  }

  /**
   * k's three ints are dataOffsets[165+3k .. 167+3k].
   */
  static void triplet(int k, int resource, int offset, int size) {
    dataOffsets[165 + 3 * k] = resource;
    dataOffsets[166 + 3 * k] = offset;
    dataOffsets[167 + 3 * k] = size;
  }

  static int writeBytes(String name, int[] values) throws IOException {
    begin();
    for (int i = 0; i < values.length; i++) out.writeByte(values[i]);
    save(name);
    return out.size();
  }

  static int writeShorts(String name, int[] values) throws IOException {
    begin();
    for (int i = 0; i < values.length; i++) out.writeShort(values[i]);
    save(name);
    return out.size();
  }

  /*
   * Level record (ints): [0] = N records, [1..N-1] = index of records 1..N-1, then the records.
   * Record kinds: 0 player/NPC (w, h in tenths of a tile, 9 pairs animation shape id and duration,
   * 6 dialog colours), 1 NPC with AI (as 0 plus aiMode, aiRange, aiDelay, aiFlags before the
   * pairs and 10 behaviour params after the colours), 3 switch graphic, 4 gate part, 5 icon,
   * 10 stage (id, 0, time limit in s, collectible goal).
   */
  static final int REC_PLAYER = 0, REC_ENEMY = 1, REC_BLOCK = 2, REC_SWITCH = 7, REC_GATE = 8;
  /**
   * PLAYER's initialiser reads COLOURS, and static fields are set in text order, so COLOURS must
   * stay above PLAYER.
   */
  static final int[] COLOURS = {0xD0A476, 0x6F4A26, 0xFFFFFF, 0xFFFF00, 0xFF6600, -1};

  static int[] levelRecord() {
    // REC_PLAYER, REC_ENEMY, REC_BLOCK, REC_SWITCH and REC_GATE are positions in this array.
    // Reordering it means changing them and the map.
    int[][] records = {
      concat(new int[] {0, 8, 8}, animations(SHAPE_PLAYER), COLOURS),
      concat(new int[] {1, 8, 8, 0, 0, 0, 0}, animations(SHAPE_ENEMY), COLOURS,
          new int[] {1, 0, 1, 0, 0, 0, 0, 0, 0, 0}),   // p0 = 1: touching it hurts
      {5, SHAPE_BLOCK},
      {10, 1, 0, 300, 1},
      {10, 2, 0, 300, 1},
      {10, 3, 0, 300, 1},
      {10, 4, 0, 300, 1},
      {3, SHAPE_SWITCH},
      {4, gatePart},
    };
    int size = records.length;
    for (int i = 0; i < records.length; i++) size += records[i].length;
    int[] level = new int[size];
    int at = records.length;
    for (int i = 0; i < records.length; i++) {
      // Record 0 starts right after the N header ints, so level[0] = N serves as both the count
      // and record 0's index (9 here).
      level[i] = at;
      System.arraycopy(records[i], 0, level, at, records[i].length);
      at += records[i].length;
    }
    return level;
  }

  // Animation 0 (walk/idle) and 1 (loop, dialog portrait) show the shape; the rest show nothing.
  static int[] animations(int shape) {
    int[] pairs = new int[18];
    for (int i = 0; i < 9; i++) {
      pairs[2 * i] = i < 2 ? shape : -1;
      pairs[2 * i + 1] = 100;
    }
    return pairs;
  }

  static int[] concat(int[] a, int[] b, int[] c) {
    return concat(concat(a, b), c);
  }

  static int[] concat(int[] a, int[] b, int[] c, int[] d) {
    return concat(concat(a, b, c), d);
  }

  static int[] concat(int[] a, int[] b) {
    int[] ab = new int[a.length + b.length];
    System.arraycopy(a, 0, ab, 0, a.length);
    System.arraycopy(b, 0, ab, a.length, b.length);
    return ab;
  }

  // Player stats for time-attack mode: a player record without its kind.
  static final int[] PLAYER = concat(new int[] {8, 8}, animations(SHAPE_PLAYER), COLOURS);

  /*
   * Stage map (bytes): background shape id (2 bytes), width, height, the tiles row by row, then
   * the sections: player (x, y, record); doors; warp points; moving platforms; keys; switches
   * (x, y, record); NPCs (x, y, record, delay, extra path points); tile-actor records; block
   * records; gates (x, y, record); the collectibles' record.
   * Tiles: 0 empty, 12 solid, 30 ladder, 34 ladder top, 36 pushable block, 42 collectible,
   * 43 gate 0, 103 region 0 (the exit).
   *
   * The way through: climb the ladder at x=7 over the wall at x=8, pass the enemy that starts at
   * x=10 and walks to and fro (the wall and the closed gate turn it), step on the switch at x=12
   * (it opens the gate at x=14), take the collectible at x=16, enter the exit at x=18. The block
   * at x=1 can be pushed or lifted.
   */
  static final int O = 0, W = 12, L = 30, T = 34, B = 36, C = 42, G = 43, X = 103;

  /**
   * 4 header bytes, 240 tiles and 25 section bytes make 269 bytes. writeByte keeps the low 8 bits,
   * so -1 is stored as 0xFF. The first two bytes are shape id 7 (block 0 << 11 | entry 7) in
   * big-endian order.
   */
  static final int[] STAGE_MAP = {
    0, SHAPE_STAGE, 20, 12,
    W, O, O, O, O, O, O, O, O, O, O, O, O, O, O, O, O, O, O, W,
    W, O, O, O, O, O, O, O, O, O, O, O, O, O, O, O, O, O, O, W,
    W, O, O, O, O, O, O, O, O, O, O, O, O, O, O, O, O, O, O, W,
    W, O, O, O, O, O, O, O, O, O, O, O, O, O, O, O, O, O, O, W,
    W, O, O, O, O, O, O, O, O, O, O, O, O, O, G, O, O, O, O, W,
    W, O, O, O, O, O, O, O, O, O, O, O, O, O, G, O, O, O, O, W,
    W, O, O, O, O, O, O, O, O, O, O, O, O, O, G, O, O, O, O, W,
    W, O, O, O, O, O, O, O, O, O, O, O, O, O, G, O, O, O, O, W,
    W, O, O, O, O, O, O, T, W, O, O, O, O, O, G, O, O, O, O, W,
    W, O, O, O, O, O, O, L, W, O, O, O, O, O, G, O, O, O, O, W,
    W, B, O, O, O, O, O, L, W, O, O, O, O, O, G, O, C, O, X, W,
    W, W, W, W, W, W, W, W, W, W, W, W, W, W, W, W, W, W, W, W,
    3, 10, REC_PLAYER,          // player
    0,                          // doors
    0,                          // warp points
    0,                          // moving platforms
    0,                          // keys
    1, 12, 10, REC_SWITCH,      // switch 0 (its cell must hold tile 0)
    1, 10, 10, REC_ENEMY, 1, 0, // NPC 0, the enemy: AI state 1, walks to and fro
    0,                          // tile-actor records
    1, REC_BLOCK,               // block records: type 0
    1, 14, 4, REC_GATE,         // gate 0
    -1,                         // collectibles: no record (drawn as tile 27)
  };

  /*
   * Stage script (shorts): [0] pc of the start script, [1] pc of the intro script or -1, then the
   * code. Ops used: 1 k push k, 3 n push local n, 47 off pop b, a; jump if a != b (off counted from
   * the offset word), 52 push 0, 58 return 0; 512 + f calls engine function f and drops its
   * result. Handlers get (0, 0, index, actor); the player is actor 256.
   */
  static final int[] STAGE_SCRIPT = {
    2, -1,
    // 2: start: region 0 -> exit handler, switch 0 -> switch handler, then one dialog
    1, 0, 1, 30, 512 + 18,
    1, 0, 1, 16, 512 + 21,
    1, DIALOG_TEXT, 512 + 47,
    58,
    // 16: switch handler: when the player steps on it (not the enemy), switch 0 on, gate 0 open
    3, 3, 1, 256, 47, 8,
    1, 0, 512 + 19,
    1, 0, 52, 512 + 13,
    58,
    // 30: exit handler: the player ends the stage
    3, 3, 1, 256, 47, 4,
    1, 1, 512 + 25,
    58,
  };
}
