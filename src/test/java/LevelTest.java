import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Jobs 4, 5, 10, 14 and 13 in one MIDlet run: the level list, the stage list, bonus rounds and
 * time mode, sound, and pause/resume by the phone. Each test starts and ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
  static final int GREY = 0xD0A476, YELLOW = 0xFFFF00, WHITE = 0xFFFFFF, CYAN = 0x00FFFF;
  // pixels of a marker tile (24, 15x15), a collectible (27, yellow) or clock (28, cyan) icon
  // (13x13), and a digit (7x10)
  static final int MARKER = 15 * 15, ICON = 13 * 13, DIGIT = 7 * 10;

  @BeforeClass
  public static void launch() {
    Host.start();
    Host.press(Host.SOFT_LEFT);
    assertTrue(Host.waitFor("inIntro", Boolean.FALSE, 5000));
    // Options an earlier run left in record "ropt": no level chosen, rounds and time mode off.
    for (int i = 3; i <= 6; i++) {
      options()[i] = 0;
    }
    // Written back so later reads of "ropt" see the cleared bytes.
    Host.call("saveOptions");
    Host.set("timeMode", Boolean.FALSE);
  }

  static int integer(String field) {
    return ((Integer) Host.get(field)).intValue();
  }

  static byte[] options() {
    return (byte[]) Host.get("optionBytes");
  }

  static short[] data() {
    return (short[]) Host.get("dataIndex");
  }

  /** Grey flag of a menu row item (1 = shown but not selectable). */
  static int grey(int item) {
    // The item's disabled field: 471 + 4 × item + 2.
    return data()[471 + item * 4 + 2];
  }

  /** Keys go through MicroEmulator's event queue and then the game loop: wait for the outcome. */
  static boolean until(BooleanSupplier condition, long millis) {
    for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); Host.sleep(20)) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
    }
    return true;
  }

  static void page(int expected) {
    // The result of until is ignored. The assert reports the page actually shown.
    until(() -> Host.page() == expected, 3000);
    assertEquals(expected, Host.page());
  }

  /** Back until the main menu shows. */
  static void home() {
    // At most four Back presses, each waiting up to 3 s for the stack to shrink.
    for (int i = 0; i < 4 && Host.page() != 0; i++) {
      int before = integer("pageTop");
      Host.press(Host.SOFT_RIGHT);
      until(() -> integer("pageTop") != before, 3000);
    }
    assertEquals(0, Host.page());
  }

  /** Main menu -> Play -> level -> stage, until enterLevel has run (it sets dataIndex[509] = 2). */
  static void play(int level, int stage) {
    Host.select(0);
    page(11);
    Host.select(level);
    page(10);
    Host.select(stage);
    // 509 = 471 + 4 × 9 + 2, the disabled field of item 9 (Reset progress); 2 means hidden.
    assertTrue(until(() -> data()[509] == 2, 5000));
  }

  /** From a stage: pause menu, Main menu, yes. */
  static void quit() {
    Host.press(Host.SOFT_RIGHT);
    page(2);
    Host.select(5);
    assertTrue(Host.waitFor("confirmOpen", Boolean.TRUE, 3000));
    Host.press(Host.SOFT_LEFT);
    assertTrue(Host.waitFor("gameStarted", Boolean.FALSE, 5000));
    page(0);
  }

  /** Waits until the game thread sleeps: in the idle menu wait, or in run()'s hidden loop. */
  static boolean idle() {
    Thread thread = (Thread) Host.get("gameThread");
    // TIMED_WAITING covers both Thread.sleep and a timed wait.
    return until(() -> thread.getState() == Thread.State.TIMED_WAITING, 2000);
  }

  /**
   * Pixels of a colour in screen lines y0 .. y1 - 1. The menu redraws on every loop, so the idle
   * clock is first put 20 s back: run() then waits on idleLock with its frame finished.
   */
  static int count(int rgb, int y0, int y1) {
    // Cast to int like the field, so both sides wrap the millisecond clock the same way.
    Host.set("lastInputTime", Integer.valueOf((int) System.currentTimeMillis() - 20000));
    assertTrue(idle());
    int n = 0;
    for (int y = y0; y < y1; y++) {
      for (int x = 0; x < 176; x++) {
        n += Host.pixel(x, y) == rgb ? 1 : 0;
      }
    }
    Host.set("lastInputTime", Integer.valueOf((int) System.currentTimeMillis()));
    // notifyAll needs the monitor. It wakes run() from the idle wait so the menu goes on.
    synchronized (GameScreen.idleLock) {
      GameScreen.idleLock.notifyAll();
    }
    return n;
  }

  @Test
  public void a_levelListMarksLockedOpenAndFinishedLevelsFromSavedProgress() {
    int[] progress = (int[]) Host.get("stageResults");
    // Slot pairs: collectible mask (high bit: all taken), value (< 0: not done). Level 0 is slots
    // 0-4: stages 1-3 done with all taken, stage 4 done. Level 1 is slots 5-9: stage 1 done.
    for (int i = 0; i < 110; i += 2) {
      // 110 ints = 55 slots = 11 levels × 5. i is a slot's first int, so i = 2..6 are slots 1-3
      // and i = 8 is slot 4.
      progress[i] = i >= 2 && i <= 6 ? 0x80000001 : 0;
      progress[i + 1] = i >= 2 && i <= 8 ? 20 : -1;
    }
    // Slot 6 is level 1, stage 1: mask 1 (one taken, high bit clear), value 30.
    progress[6 * 2] = 1;
    progress[6 * 2 + 1] = 30;
    Host.call("saveProgress");
    // as the next start reads record "a" back
    java.util.Arrays.fill(progress, 0);
    Host.call("loadProgress");
    assertEquals(30, progress[6 * 2 + 1]);

    Host.select(0);
    page(11);
    assertEquals(2, Host.call("levelStatus", 0));
    assertEquals(1, Host.call("levelStatus", 1));
    assertEquals(0, Host.call("levelStatus", 2));
    assertEquals(0, grey(27));
    assertEquals(0, grey(28));
    for (int item = 29; item <= 36; item++) {
      assertEquals("level row " + item, 1, grey(item));
    }
    // Rows of 16 px from y 26. Finished: yellow label between two markers; open: white; locked: grey.
    assertTrue(count(YELLOW, 26, 42) > 2 * MARKER);
    assertTrue(count(WHITE, 42, 58) > 0);
    assertEquals(0, count(YELLOW, 42, 58) + count(GREY, 42, 58));
    assertTrue(count(GREY, 58, 74) > 0);
    assertEquals(0, count(YELLOW, 58, 74) + count(WHITE, 58, 74));
    // A whole line of 176 pixels at y 200 in 0x00CAFF.
    assertEquals("not time mode", 176, count(0x00CAFF, 200, 201));
    // A locked level is not entered.
    Host.select(2);
    Host.sleep(300);
    assertEquals(11, Host.page());
    home();
  }

  @Test
  public void b_stageListShowsTheChosenLevelsStagesWithCounts() {
    Host.select(0);
    page(11);
    Host.select(1);
    page(10);
    assertEquals(1, integer("currentLevel"));
    assertEquals("the chosen level is kept in ropt", 1, ((byte[]) Host.call("readRecord", "ropt"))[3]);
    // computeCounts: collectibles taken per slot (level 1 is slots 5-9)
    byte[] counts = (byte[]) Host.get("collectedCounts");
    // Indexed by slot: 6 is level 1, stage 1, and 7 is stage 2.
    assertEquals(1, counts[6]);
    assertEquals(0, counts[7]);
    assertEquals("stage 4 is grey until stages 1-3 are collected", 1, grey(26));
    // Rows of 32 px from y 26: the label, then a collectible icon and "taken/goal" in digits.
    assertTrue("stage 1 done", count(YELLOW, 26, 42) > 2 * MARKER);
    // Row 0 spans y 26-57: the label half is 26-41 and the count half is 42-57, with one icon and
    // three glyphs ("taken/goal").
    assertEquals(ICON, count(YELLOW, 42, 58));
    assertEquals(3 * DIGIT, count(WHITE, 42, 58));
    assertEquals("stage 2 not done", 0, count(YELLOW, 58, 74));
    assertEquals(ICON, count(YELLOW, 74, 90));
    assertEquals(ICON, count(YELLOW, 106, 122));
    assertTrue("stage 4 grey", count(GREY, 122, 138) > 0);
    // Stage 4's row spans y 122-153.
    assertEquals("stage 4 has no count", 0, count(YELLOW, 138, 154) + count(WHITE, 138, 154));
    assertEquals(0, count(CYAN, 26, 154));
    home();
  }

  @Test
  public void c_bonusRoundsOpenByOptionsFlagsAndTimeModeChangesTheLists() {
    Host.select(1);
    page(6);
    for (int round = 0; round < 3; round++) {
      Host.select(round);
      page(7 + round);
      assertEquals("a text page", 1, integer("pageMode"));
      Host.press(Host.SOFT_RIGHT);
      page(6);
    }
    // Round 2 opened (option flag 5, which also switches time mode on).
    options()[5] = 1;
    Host.call("saveOptions");
    Host.select(1);
    // Round 2 opens straight into a stage: level 10, stage 2.
    assertTrue(until(() -> data()[509] == 2, 5000));
    assertEquals(10, integer("currentLevel"));
    assertEquals(2, integer("nextStage"));
    assertEquals(Boolean.TRUE, Host.get("timeMode"));
    // Back in a round leaves it for the round list.
    Host.press(Host.SOFT_RIGHT);
    assertTrue(Host.waitFor("inGame", Boolean.FALSE, 5000));
    page(6);
    assertEquals(1, integer("selectedRow"));
    home();

    // Time mode: red lists, every level open, and each stage shows a clock and m:ss.
    Host.select(0);
    page(11);
    assertEquals(176, count(0xA20E13, 200, 201));
    for (int item = 27; item <= 36; item++) {
      assertEquals("level row " + item, 0, grey(item));
    }
    assertEquals(0, count(GREY, 26, 186));
    Host.select(2);
    page(10);
    assertEquals(2, integer("currentLevel"));
    for (int row = 0; row < 4; row++) {
      // The lower half of each 32 px row: y 42, 74, 106, 138.
      int y = 26 + 32 * row + 16;
      assertEquals("clock of stage " + (row + 1), ICON, count(CYAN, y, y + 16));
      // Minutes, ':' and two second digits make four glyphs.
      assertEquals("m:ss of stage " + (row + 1), 4 * DIGIT, count(WHITE, y, y + 16));
      assertEquals(0, count(YELLOW, y, y + 16));
    }
    home();
  }

  @Test
  public void d_soundOnCreatesAndStartsAPlayerSoundOffNone() {
    assertEquals("the intro was answered yes", 1, options()[0]);
    play(0, 0);
    // startStage plays sound 24 below level 10: a MIDI player, started (there is no audio device).
    assertEquals(24, integer("currentSoundIndex"));
    Player player = (Player) Host.get("musicPlayer");
    assertNotNull(player);
    assertEquals(Player.STARTED, player.getState());
    quit();
    // quit() leaves the stage, which stops and closes the player.
    assertNull("stopSound drops it", Host.get("musicPlayer"));
    assertEquals(Player.CLOSED, player.getState());

    Host.select(2);
    page(1);
    Host.select(0);
    assertTrue("sound off", until(() -> options()[0] == 0, 3000));
    assertEquals(0, ((byte[]) Host.call("readRecord", "ropt"))[0]);
    home();
    play(0, 0);
    assertNull(Host.get("musicPlayer"));
    assertEquals(-1, integer("currentSoundIndex"));
    quit();
  }

  @Test
  public void e_pauseStopsTheGameAndResumeGoesOn() throws Exception {
    play(0, 0);
    // Game time stands while the opening dialog is shown.
    assertTrue(Host.waitFor("dialogShown", Boolean.TRUE, 3000));
    Host.press(Host.FIRE);
    assertTrue(Host.waitFor("dialogShown", Boolean.FALSE, 3000));
    int running = integer("stepClock");
    assertTrue("game time runs", until(() -> integer("stepClock") != running, 1000));

    // Called on the MIDlet directly, as the phone would call it when something takes over the
    // screen.
    MIDletBridge.getMIDletAccess().pauseApp();
    assertEquals(Boolean.TRUE, Host.get("paused"));
    assertEquals(Boolean.TRUE, Host.get("hidden"));
    assertEquals("hideNotify leaves the stage for the pause menu", Boolean.FALSE, Host.get("inGame"));
    assertTrue(idle());
    // Read after idle(), while the game thread sleeps.
    int tick = integer("stepClock"), clock = integer("gameClock");
    Host.sleep(500);
    assertEquals("game time stands while paused", tick, integer("stepClock"));
    assertEquals("the clock stands while paused", clock, integer("gameClock"));

    MIDletBridge.getMIDletAccess().startApp();
    assertEquals(Boolean.FALSE, Host.get("paused"));
    // Back on the pause menu resumes the stage, once run() has left its hidden wait.
    Host.press(Host.SOFT_RIGHT);
    assertTrue("resumed, hidden = " + Host.get("hidden"), Host.waitFor("inGame", Boolean.TRUE, 3000));
    int resumed = integer("stepClock");
    assertTrue("game time goes on", until(() -> integer("stepClock") != resumed, 1000));
    quit();
  }
}
