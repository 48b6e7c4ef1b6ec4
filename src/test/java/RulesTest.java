/*
 * Calls the game's own methods directly through Host.call on a MIDlet that is parked after
 * startup. The tests cover level unlocking, record store round trips, the key queue, text layout,
 * tile image decoding and the script interpreter. Tests that swap in their own arrays keep the
 * originals with save() and put them back with restore() once their checks are done.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules and error paths the game's jobs rest on, run on the game's own code. */
public class RulesTest {

  /** Starts the MIDlet once, waits for the intro prompt, then parks the game thread (run() sleeps while hidden). */
  @BeforeClass
  public static void startGame() {
    Host.start();
    Host.park();
  }

  /**
   * Unboxes an Integer result, so it only suits game methods that return int.
   */
  private static int callInt(String name, Object... args) {
    return ((Integer) Host.call(name, args)).intValue();
  }

  /** The tests swap in their own arrays; these keep and put back the game's. */
  private static Object[] save(String... names) {
    // Values are kept in the order of names, and restore expects the same names in the same order.
    Object[] values = new Object[names.length];
    for (int i = 0; i < names.length; i++) {
      values[i] = Host.get(names[i]);
    }
    return values;
  }

  private static void restore(Object[] values, String... names) {
    for (int i = 0; i < names.length; i++) {
      Host.set(names[i], values[i]);
    }
  }

  @Test
  public void levelStatusAndCounts() {
    Object[] saved = save("levelSlots", "stageResults", "collectedCounts");
    // level 0: slots 0..5, level 1: slots 6..11, level 2: no slots; every slot starts empty (mask 0, value -1)
    int[] v = new int[110];
    // Each slot takes two ints: v[2s] is its mask and v[2s+1] its value, where -1 means not done.
    for (int i = 0; i < 110; i += 2) {
      v[i + 1] = -1;
    }
    Host.set("levelSlots", new byte[] {0, 6, 6, 6, 12, 0});
    Host.set("stageResults", v);
    Host.set("collectedCounts", new byte[110]);
    Host.set("timeMode", Boolean.FALSE);
    // Level 2 has a count of 0, so it has no slots and reads 0. Level 0, the first, reads 1 (open)
    // with nothing done.
    assertEquals(0, callInt("levelStatus", 2));
    assertEquals(1, callInt("levelStatus", 0));
    assertEquals("locked until slots 1..4 of level 0 are done", 0, callInt("levelStatus", 1));
    for (int j = 1; j <= 4; j++) {
      // This sets the values of slots 1..4 (v[3], v[5], v[7], v[9]), which unlocks level 1.
      v[j * 2 + 1] = 10;
    }
    assertEquals(1, callInt("levelStatus", 1));
    assertEquals("slots 1..3 still lack the all-collected bit", 1, callInt("levelStatus", 0));
    for (int j = 1; j <= 3; j++) {
      v[j * 2] |= 0x80000000;
    }
    // Level 0 reaches 2 only once slots 1..3 also carry bit 31 in their masks.
    assertEquals(2, callInt("levelStatus", 0));

    // time mode: no lock from the previous level, slots 1..4 only need a value
    Host.set("timeMode", Boolean.TRUE);
    for (int j = 1; j <= 4; j++) {
      v[j * 2 + 1] = -1;
      // For j = 1..4 this empties the values of level 0 and gives level 1's slots 7..9 a value of
      // 5. Slot 10 stays -1, so level 1 reads 1 even though level 0 is empty.
      v[(6 + j) * 2 + 1] = j < 4 ? 5 : -1;
    }
    assertEquals(1, callInt("levelStatus", 1));
    v[10 * 2 + 1] = 5;
    // With slot 10 given a value as well, every slot 7..10 is done, and level 1 reads 2 without
    // any mask bits.
    assertEquals(2, callInt("levelStatus", 1));

    v[0] = 0x80000005;
    v[2] = -1;
    Host.call("computeCounts");
    byte[] counts = (byte[]) Host.get("collectedCounts");
    // Counts are per slot, taken over bits 0..30 of the mask. 0x80000005 has bits 0 and 2, giving
    // 2. A mask of -1 gives 32 - 1 = 31. Slot 5's mask is 0, giving 0.
    assertArrayEquals("bit 31 ignored", new byte[] {2, 31, 0}, new byte[] {counts[0], counts[1], counts[5]});

    Host.set("timeMode", Boolean.FALSE);
    restore(saved, "levelSlots", "stageResults", "collectedCounts");
  }

  /** Headless MicroEmulator keeps record stores in memory, so each run starts with none. */
  @Test
  public void recordRoundTrips() {
    String[] names = {"stageResults", "introSeen", "collectedCounts", "optionBytes"};
    Object[] saved = save(names);
    assertNull(Host.call("readRecord", "rulesTestNoSuchStore"));

    int[] v = new int[110];
    byte[] b = new byte[55];
    for (int i = 0; i < 110; i++) {
      // The spread covers negative and positive values, so every byte of each int is tested. Each
      // b entry is written twice, and the odd i wins.
      v[i] = i * 1000003 - 50000000;
      b[i / 2] = (byte) (i * 7 - 100);
    }
    Host.set("stageResults", v);
    Host.set("introSeen", b);
    Host.set("collectedCounts", new byte[110]);
    Host.call("saveProgress");
    // 110 ints of 4 bytes plus 55 bytes: 440 + 55 = 495.
    assertEquals(495, ((byte[]) Host.call("readRecord", "a")).length);
    Host.set("stageResults", new int[110]);
    Host.set("introSeen", new byte[55]);
    // An all-zero optionBytes makes byte 5 zero, so loadProgress leaves timeMode false.
    Host.set("optionBytes", new byte[7]);
    Host.call("loadProgress");
    assertArrayEquals(v, (int[]) Host.get("stageResults"));
    assertArrayEquals(b, (byte[]) Host.get("introSeen"));
    assertEquals(Boolean.FALSE, Host.get("timeMode"));

    // byte 0 is always cleared on load; byte 5 switches time mode on at the next loadProgress
    Host.set("optionBytes", new byte[] {1, 0, 1, 3, 0, 1, 0});
    Host.call("saveOptions");
    assertEquals(7, ((byte[]) Host.call("readRecord", "ropt")).length);
    // With optionBytes null, loadOptions has to supply the array itself.
    Host.set("optionBytes", null);
    Host.call("loadOptions");
    assertArrayEquals(new byte[] {0, 0, 1, 3, 0, 1, 0}, (byte[]) Host.get("optionBytes"));
    Host.call("loadProgress");
    assertEquals(Boolean.TRUE, Host.get("timeMode"));

    Host.call("writeRecord", "ropt", new byte[3]);
    Host.call("loadOptions");
    assertArrayEquals("wrong size: defaults", new byte[] {0, 1, 0, 0, 0, 0, 0}, (byte[]) Host.get("optionBytes"));
    // loadProgress turned timeMode on, and timeMode is not among the restored names.
    Host.set("timeMode", Boolean.FALSE);
    restore(saved, names);
  }

  @Test
  public void keyQueue() {
    GameScreen screen = MainMidlet.gameScreen;
    int[] slots = (int[]) Host.get("queuedKeys");
    boolean[] pressed = (boolean[]) Host.get("queuedPresses"), held = (boolean[]) Host.get("keysHeld");
    // Empties the queue so that slot indexes start at 0.
    Host.call("resetKeys");
    screen.keyPressed(Host.FIRE);
    screen.keyReleased(Host.FIRE);
    screen.keyPressed(-8);
    screen.keyReleased(65);
    screen.keyPressed(64);
    assertEquals(3, Host.get("queuedKeyCount"));
    // FIRE is queued twice as slot 2, pressed then released. Key 64 becomes slot 71. Pressing -8
    // and releasing 65 add nothing, so the count is 3.
    assertTrue(slots[0] == 2 && pressed[0] && slots[1] == 2 && !pressed[1] && slots[2] == 71);

    while (((Integer) Host.get("queuedKeyCount")).intValue() < 19) {
      screen.keyPressed(Host.UP);
    }
    held[6] = true;
    // At 19 queued entries, the next key first clears the queue and the held flags, then LEFT is
    // stored as slot 4.
    screen.keyPressed(Host.LEFT);
    assertEquals("a full queue is dropped before the new key", 1, Host.get("queuedKeyCount"));
    assertEquals(4, slots[0]);
    assertFalse("held keys are dropped with it", held[6]);

    // packed group: 3 entries from dataIndex[16]
    short[] group = (short[]) Host.get("dataIndex");
    // A packed group keeps its length in the high 16 bits and its start in dataIndex in the low 16
    // bits: 3 << 16 | 16 names dataIndex[16..18].
    int packed = 3 << 16 | 16;
    assertFalse((Boolean) Host.call("isKeyHeld", packed));
    held[group[17]] = true;
    // Holding any one member, here the key at dataIndex[17], makes the whole group held.
    assertTrue((Boolean) Host.call("isKeyHeld", packed));
    assertTrue((Boolean) Host.call("isKeyHeld", (int) group[17]));
    assertFalse((Boolean) Host.call("isKeyHeld", 72));
    assertTrue((Boolean) Host.call("isKeyPressed", (int) group[16], packed));
    assertFalse((Boolean) Host.call("isKeyPressed", 0, packed));
    // A plain slot number matches only itself: slot 2 against 2.
    assertTrue((Boolean) Host.call("isKeyPressed", 2, 2));
    Host.call("resetKeys");
  }

  @Test
  public void textLayout() {
    int h = ((javax.microedition.lcdui.Font) Host.get("fontSmall")).getHeight();
    // A single line gives two offsets, 0 and h, and a height of one line.
    Host.call("layoutText", 0, 0, "Hi", 100, 200, false, false);
    assertEquals("one line: offsets 0 and h", 2, Host.get("lineOffsetCount"));
    assertEquals(h, Host.get("layoutHeight"));

    String text = "the quick brown fox jumps over the lazy dog and runs far away into the woods";
    Host.call("layoutText", 0, 0, text, 100, 2 * h, false, false);
    int lines = ((Integer) Host.get("lineOffsetCount")).intValue() - 1;
    short[] offsets = (short[]) Host.get("lineOffsets"), runs = (short[]) Host.get("textRuns");
    assertTrue(lines >= 3);
    assertEquals(lines * h, Host.get("layoutHeight"));
    assertTrue(((Integer) Host.get("layoutWidth")).intValue() <= 100);
    // textRuns holds 6 shorts per run, and entries 2 and 4 are its x position and width.
    for (int i = 0; i < ((Integer) Host.get("textRunEnd")).intValue(); i += 6) {
      assertTrue("run inside the width", runs[i + 2] + runs[i + 4] <= 100);
    }
    for (int i = 0; i <= lines; i++) {
      assertEquals(i * h, offsets[i]);
    }
    // With a window 2h tall, the last scroll step shows the final two lines. For example, 4 lines
    // give scrollSteps 3, that is steps 0..2.
    assertEquals("last scroll line shows the final two lines", lines - 2, ((Integer) Host.get("scrollSteps")).intValue() - 1);
  }

  @Test
  public void tileImage() throws Exception {
    Object[] saved = save("palettes", "dataIn");
    short[] index = (short[]) Host.get("dataIndex");
    short tile0 = index[73];
    // Index 1 is 0xF800 and index 2 is 0x07E0, both RGB565 values. The checks below read them back
    // as opaque red and green.
    Host.set("palettes", new short[][] {{0, (short) 0xF800, 0x07E0}});
    // 3x2 tile, palette 0, pixels 1 1 2 / 0 1 1, one variant with transform 6 (a transpose)
    byte[] data = {0, 3, 0, 2, 0, 1, 1, 2, 0, 1, 1, 1, 6};
    Host.set("dataIn", new DataInputStream(new ByteArrayInputStream(data)));
    // The base image goes to 420 and its one variant to 421, and the call returns 422, the next
    // free index.
    assertEquals(422, callInt("readTileImage", 420));

    Image[] icons = (Image[]) Host.get("icons");
    int[] flags = (int[]) Host.get("tileTransforms");
    assertEquals("3x2", icons[420].getWidth() + "x" + icons[420].getHeight());
    assertEquals("2x3", icons[421].getWidth() + "x" + icons[421].getHeight());
    int[] px = new int[6];
    icons[420].getRGB(px, 0, 3, 0, 0, 3, 2);
    assertEquals(0xFFFF0000, px[0]);
    assertEquals(0xFF00FF00, px[2]);
    assertEquals("index 0 is transparent", 0, px[3] >>> 24);
    icons[421].getRGB(px, 0, 2, 0, 0, 2, 3);
    // The transpose moves source pixel (2, 0), which is green, to (0, 2) in the 2x3 image, which
    // is px[4]. Source (0, 1), which is transparent, moves to px[1].
    assertEquals(0xFF00FF00, px[4]);
    assertEquals(0, px[1] >>> 24);

    assertArrayEquals("transform, then the end marker", new int[] {6, 15}, new int[] {flags[420], flags[421]});
    // This points tile 0 at the images just read, so findTileIndex scans from 420.
    index[73] = 420;
    assertEquals(420, callInt("findTileIndex", 0, 0));
    assertEquals(421, callInt("findTileIndex", 0, 6));
    // Transform 0 gives the base 420 and transform 6 gives 421. Transform 4, which no variant has,
    // also ends at 421, where flag 15 stops the scan.
    assertEquals("no such variant: the end marker stops the scan", 421, callInt("findTileIndex", 0, 4));

    index[73] = tile0;
    // These entries were added only by this test, so they are cleared by hand.
    icons[420] = icons[421] = null;
    flags[420] = flags[421] = 0;
    restore(saved, "palettes", "dataIn");
  }

  @Test
  public void scriptEngine() {
    String[] names = {"scriptCode", "threadStacks", "scriptGlobals", "threadStates", "actors", "arrowShown", "arrowX", "arrowY"};
    Object[] saved = save(names);
    int[] stack = new int[512], vars = new int[64], threads = new int[24];
    Host.set("threadStacks", stack);
    Host.set("scriptGlobals", vars);
    Host.set("threadStates", threads);
    Host.set("unlockLevel", 0);

    // 7 - 2 = 5; 5 > 3 so no branch; fn 61 keeps its pushed slot (popped); fn 48 drops both args;
    // 5 * 2 = 10 goes to V[12]; a jump skips the fail block; return V[12]
    Host.set("scriptCode", new short[] {
      1, 7, 1, 2, 10, 70, 1, 3, 20, 7, 15,  // 0..10: the branch at 10 goes to 25
      256 + 61, 39,                         // 11, 12
      1, 4, 1, 9, 512 + 48,                 // 13..17
      1, 2, 11, 4, 12,                      // 18..22
      6, 4,                                 // 23, 24: to 28
      1, -1, 22,                            // 25..27 fail
      2, 12, 22});                          // 28..30
    // Marks thread 0 as running, so that the check after the call can see the script finish and
    // reset it to 0.
    threads[0] = 1;
    assertEquals(10, callInt("runScript", 0, 4, 0, 63, 0));
    assertEquals("thread finished", 0, threads[0]);
    assertEquals(Boolean.TRUE, Host.get("arrowShown"));
    // Script arguments are tile numbers, and the arrow is placed at the tile's centre in 16.16
    // fixed point: 4 * 65536 + 32768 = 294912, which is 4.5 tiles.
    assertEquals("arrow at tile (4, 9)", (4 * 65536 + 32768) + "," + (9 * 65536 + 32768), Host.get("arrowX") + "," + Host.get("arrowY"));

    // fn 17 on thread 1: three args leave one, 512 drops it, then pc, fp, rp, flag are saved
    GameScreen.Actor[] actors = new GameScreen.Actor[((Integer) Host.get("firstCharacter")).intValue() + 3];
    // The script's first pushed value, 2, selects actor firstCharacter + 2, so the array is made
    // just long enough for that slot.
    GameScreen.Actor npc = actors[actors.length - 1] = new GameScreen.Actor();
    Host.set("actors", actors);
    Host.set("scriptCode", new short[] {1, 2, 1, 7, 1, 8, 512 + 17, 58});
    assertEquals(0, callInt("runScript", 0, 68, 64, 127, 1));
    assertEquals(72, threads[3]);
    assertArrayEquals(new int[] {7, 64, 127, 0}, java.util.Arrays.copyOfRange(stack, 68, 72));
    // The call parks thread 1 on the actor: bit 1 << 1 in waitingThreads stands for thread 1, and
    // the saved frame at stack[68..71] lets the thread resume at pc 7.
    assertArrayEquals(new int[] {8, 7, 8, 1 << 1}, new int[] {npc.aiState, npc.valueN, npc.valueO, npc.waitingThreads});

    restore(saved, names);
  }
}
