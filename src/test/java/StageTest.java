import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 6-9 in one MIDlet run: playing a stage, lives, the stage end and the in-stage menu; the
 * stage map is the one MakeData describes (ladder 7, wall 8, enemy 10, switch 12, gate 14,
 * collectible 16, exit 18, block 1; actors 0 player, 1 enemy, 2 block, 3 collectible).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {
  static final int PLAYER = 0, ENEMY = 1, BLOCK = 2, ITEM = 3;
  static final int RED = 0xFF0000, PANEL = 0xD0A476;

  @BeforeClass
  public static void launch() {
    Host.start();
    Host.press(Host.SOFT_RIGHT);
    assertTrue(Host.waitFor("inIntro", Boolean.FALSE, 5000));
    // no progress from earlier runs (the wipe of the reset item, applied directly)
    Host.call("applyEvent", 9);
    Host.sleep(300);
  }

  @AfterClass
  public static void wipe() {
    Host.call("applyEvent", 9);
  }

  static int i(String name) { return ((Integer) Host.get(name)).intValue(); }
  static boolean b(String name) { return ((Boolean) Host.get(name)).booleanValue(); }
  static int[] progress() { return (int[]) Host.get("stageResults"); }

  static Object field(int actor, String name, Object value) {
    try {
      Object a = ((Object[]) Host.get("actors"))[actor];
      Field f = a.getClass().getDeclaredField(name);
      f.setAccessible(true);
      if (value != null) f.set(a, value);
      return f.get(a);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  static int ai(int actor, String name) { return ((Integer) field(actor, name, null)).intValue(); }
  static boolean ab(int actor, String name) { return ((Boolean) field(actor, name, null)).booleanValue(); }
  /** x in tiles (posX is 16.16 fixed point). */
  static double x(int actor) { return ai(actor, "posX") / 65536.0; }
  static double y(int actor) { return ai(actor, "posY") / 65536.0; }
  /** Places an actor with its feet at the given tile position. */
  static void place(int actor, double x, double y) {
    field(actor, "posX", (int) (x * 65536));
    // posY sits 1/65536 of a tile above the edge given.
    field(actor, "posY", (int) (y * 65536) - 1);
    // Zeroed so the actor carries no motion into its new place.
    field(actor, "speedX", 0);
    field(actor, "speedY", 0);
  }

  static void until(String what, long millis, BooleanSupplier c) {
    long end = System.currentTimeMillis() + millis;
    while (!c.getAsBoolean()) {
      // Fails only once the deadline passes, and names what was being waited for.
      assertTrue(what, System.currentTimeMillis() < end);
      Host.sleep(20);
    }
  }
  /** Holds a key down until the condition holds. */
  static void hold(int key, String what, long millis, BooleanSupplier c) {
    Host.send(key, true);
    try {
      until(what, millis, c);
    } finally {
      Host.send(key, false);
    }
    Host.sleep(100);
  }
  /** From the stage list: starts the stage in row, closes its opening dialog. */
  static void startStage(int row) {
    assertEquals(10, Host.page());
    Host.select(row);
    assertTrue(Host.waitFor("inGame", Boolean.TRUE, 5000));
    assertTrue("the stage script opens a dialog", Host.waitFor("dialogShown", Boolean.TRUE, 5000));
    Host.press(Host.FIRE);
    assertTrue(Host.waitFor("dialogShown", Boolean.FALSE, 2000));
    // Rows count from 0 and stages from 1.
    assertEquals(row + 1, i("currentStage"));
  }
  /**
   * Waits until a screen pixel is (or, with same false, is not) the colour in three reads in a
   * row: a single read may catch a frame half drawn.
   */
  static void pixel(String what, int px, int py, int colour, boolean same) {
    int[] run = {0};
    until(what, 3000, () -> {
      run[0] = (Host.pixel(px, py) == colour) == same ? run[0] + 1 : 0;
      Host.sleep(30);
      return run[0] == 3;
    });
  }

  /** Job 6: walk, camera, climb, jump, push and lift a block, switch and gate, collect, HUD, dialog. */
  @Test
  public void a_playAStage() {
    // Main menu row 0 opens the level list (page 11). Its row 0 opens the stage list (page 10),
    // and row 0 there starts stage 1.
    Host.select(0);
    assertEquals(11, Host.page());
    Host.select(0);
    assertEquals(10, Host.page());
    Host.select(0);
    assertTrue(Host.waitFor("inGame", Boolean.TRUE, 5000));
    assertTrue("the stage script opens a dialog", Host.waitFor("dialogShown", Boolean.TRUE, 5000));
    assertTrue(((String) Host.get("dialogText")).endsWith("Find the exit."));
    pixel("the dialog box", 20, 34, PANEL, true);
    Host.press(Host.FIRE);
    assertTrue(Host.waitFor("dialogShown", Boolean.FALSE, 2000));
    // HUD: lives - 1 hearts at the bottom left, the collectible icon at the top left
    pixel("life 1", 8, 210, RED, true);
    // Hearts are 16 px apart at x 8, 24 and 40. Three lives show two of them.
    pixel("life 2", 24, 210, RED, true);
    pixel("no life 3", 40, 210, RED, false);
    pixel("the collectible icon", 8, 7, 0xFFFF00, true);
    // the enemy walks over the switch without working it; then it is taken out of the way
    until("the enemy walks over the switch", 3000, () -> x(ENEMY) > 12.6);
    // Entry 2 of switchData is 0 while the switch is off and 1 once it is on.
    assertEquals(0, ((int[]) Host.get("switchData"))[2]);
    // With the enemy gone, it can take no lives in the rest of this test.
    field(ENEMY, "active", false);
    int camera = i("cameraPosX");
    hold(Host.RIGHT, "walks right onto the ladder", 3000, () -> ab(PLAYER, "onLadder"));
    assertTrue(x(PLAYER) > 6.5 && x(PLAYER) < 8);
    assertTrue("the camera follows", i("cameraPosX") > camera + 65536);
    // The camera never lags more than cameraMaxLead behind the player.
    assertTrue(Math.abs(i("cameraPosX") - ai(PLAYER, "posX")) <= i("cameraMaxLead"));
    // on screen: the view starts 88 px left of the camera (clamped to the map); feet at 220 - 21
    int viewX = Math.max(0, Math.min(400 - 176, (i("cameraPosX") * 20 >> 16) - 88));
    pixel("the player is drawn where the camera puts it", (ai(PLAYER, "posX") * 20 >> 16) - viewX, 187, 0x0000FF, true);
    hold(Host.UP, "climbs the ladder onto the wall", 3000, () -> y(PLAYER) < 8.01 && ab(PLAYER, "grounded"));
    // Off the ladder, UP jumps.
    Host.press(Host.UP);
    until("jumps", 1000, () -> y(PLAYER) < 7.5);
    until("lands", 2000, () -> ab(PLAYER, "grounded") && y(PLAYER) > 7.99);
    assertEquals(8.0, y(PLAYER), 0.01);
    // no shooting outside level index 7: fire with nothing at hand fires nothing
    Host.press(Host.FIRE);
    assertEquals(0, i("bulletCount"));

    // push the block along the ground, lift it onto the head, throw it
    place(PLAYER, 3.5, 11);
    place(BLOCK, 5.5, 11);
    // Lets both actors settle on the floor before the push.
    Host.sleep(200);
    hold(Host.RIGHT, "pushes the block", 3000, () -> x(BLOCK) > 6.2);
    assertTrue(x(PLAYER) < x(BLOCK));
    Host.press(Host.FIRE);
    until("lifts the block onto its head", 1000, () -> ai(BLOCK, "parentSlot") == PLAYER);
    assertTrue(y(BLOCK) < y(PLAYER) - 0.5);
    assertEquals(1, ai(PLAYER, "childCount"));
    hold(Host.LEFT, "turns left", 1000, () -> ai(PLAYER, "facing") < 0);
    Host.press(Host.FIRE);
    until("throws it", 1000, () -> ai(BLOCK, "parentSlot") < 0 && x(BLOCK) < x(PLAYER) - 1);
    until("it lands", 2000, () -> ab(BLOCK, "grounded"));

    // the switch opens the gate, then the collectible behind it
    place(PLAYER, 11, 11);
    Host.sleep(200);
    assertEquals(0, ((int[]) Host.get("switchData"))[2]);
    // Bit 0 of gateData entry 2 is 1 while the gate is shut.
    assertEquals(1, ((int[]) Host.get("gateData"))[2] & 1);
    hold(Host.RIGHT, "passes the switch and the gate", 4000, () -> x(PLAYER) > 15.3);
    assertEquals("the switch is on", 1, ((int[]) Host.get("switchData"))[2]);
    assertEquals("the gate is open", 0, ((int[]) Host.get("gateData"))[2] & 1);
    // let go in time to slide onto the collectible but not into the exit
    until("takes the collectible", 2000, () -> !ab(ITEM, "active"));
    assertEquals(1, ((int[]) Host.get("scriptGlobals"))[4]);
    // Bit 0 of collectedMask marks this stage's collectible.
    assertEquals(1, i("collectedMask"));
    until("stops", 2000, () -> ai(PLAYER, "speedX") == 0);
    assertFalse("short of the exit", b("clearBoxShown"));
  }

  /** Job 7: the walking enemy takes a life per touch; the last one ends the stage. */
  @Test
  public void b_anEnemyTakesTheLivesAndTheLastEndsTheStage() {
    // a fresh stage: the flag that the "Try again?" yes sets, so the game loop restarts it
    Host.set("restartPending", Boolean.TRUE);
    assertTrue(Host.waitFor("dialogShown", Boolean.TRUE, 3000));
    Host.press(Host.FIRE);
    assertTrue(Host.waitFor("dialogShown", Boolean.FALSE, 2000));
    assertEquals(3, i("livesLeft"));
    assertEquals(1, ai(ENEMY, "aiState"));
    // Stands in the enemy's walking path.
    place(PLAYER, 9.5, 11);
    until("the enemy walks into the player", 6000, () -> i("livesLeft") == 2);
    pixel("one heart less", 24, 210, RED, false);
    pixel("one heart left", 8, 210, RED, true);
    until("a second touch", 10000, () -> i("livesLeft") == 1);
    assertFalse(b("stageFailed"));
    until("the last life", 10000, () -> i("livesLeft") == 0);
    assertTrue("the stage has ended", b("stageFailed"));
    pixel("the Try again? box", 160, 70, 0x000000, true);
    int clock = i("stageTime");
    Host.sleep(300);
    assertEquals("the stage clock stands", clock, i("stageTime"));
    // "Try again?": yes restarts the stage with all lives
    Host.press(Host.FIRE);
    until("restarted", 2000, () -> !b("stageFailed") && i("livesLeft") == 3);
    assertTrue(b("inGame"));
    // A restart puts the player back at its start, x = 3.5.
    assertEquals(3.5, x(PLAYER), 0.01);
    assertTrue(Host.waitFor("dialogShown", Boolean.TRUE, 3000));
    Host.press(Host.FIRE);
    assertTrue(Host.waitFor("dialogShown", Boolean.FALSE, 2000));
  }

  /** Job 8: the exit ends the stage, keeps progress in record "a" and opens the next level. */
  @Test
  public void c_theExitEndsTheStageAndKeepsProgress() throws IOException {
    field(ENEMY, "active", false);
    place(PLAYER, 11, 11);
    hold(Host.RIGHT, "reaches the exit", 5000, () -> b("clearBoxShown"));
    assertFalse(ab(ITEM, "active"));
    pixel("the results box", 20, 60, PANEL, true);
    pixel("with its third line, all collected", 20, 100, PANEL, true);
    DataInputStream saved = new DataInputStream(new ByteArrayInputStream((byte[]) Host.call("readRecord", "a")));
    // Skips slot 0's mask and value. The third int is slot 1's mask, progress[2].
    saved.readInt();
    saved.readInt();
    // Bit 0 for the collectible plus bit 31 for all collected.
    assertEquals("stage 1: its collectible and the all-collected mark", 0x80000001, saved.readInt());
    assertTrue("stage 1: its time", saved.readInt() >= 0);
    // Cleared in memory first, so the value seen after loadProgress must come from the record.
    progress()[2] = 0;
    Host.call("loadProgress");
    assertEquals("loadProgress reads it back", 0x80000001, progress()[2]);
    assertEquals(0, i("unlockLevel"));
    assertEquals(0, ((Integer) Host.call("levelStatus", 1)).intValue());
    // the confirm acts once the box has shown for 1.5 s
    until("back at the stage list", 4000, () -> {
      // Pressed again on each check, because presses during the first 1.5 s do nothing.
      Host.press(Host.FIRE);
      return !b("inGame") && Host.page() == 10;
    });
    assertEquals(0, i("selectedRow"));

    // With stage 2 done already, finishing stage 3 opens level 2 (index 1).
    progress()[2 * 2 + 1] = 40;
    Host.call("saveProgress");
    startStage(2);
    place(PLAYER, 17.4, 11);
    hold(Host.RIGHT, "reaches the exit", 3000, () -> b("clearBoxShown"));
    assertEquals(0x400, i("unlockLevel"));
    pixel("a two-line results box", 20, 60, PANEL, true);
    pixel("nothing collected: no third line", 20, 100, PANEL, false);
    assertEquals(1, ((Integer) Host.call("levelStatus", 1)).intValue());
    byte[] record = (byte[]) Host.call("readRecord", "a");
    // Slot 3's value is int 7, bytes 28..31. Byte 28 is its high byte, which is -1 while the value
    // is unset.
    assertTrue("stage 3's time is saved", record[3 * 8 + 4] >= 0);
    until("the level list with a message", 4000, () -> {
      Host.press(Host.FIRE);
      return !b("inGame") && Host.page() == 12;
    });
    Host.press(Host.SOFT_RIGHT);
    assertEquals(11, Host.page());
    assertEquals("the opened level is selected", 1, i("selectedRow"));
    assertEquals("and selectable", 0, ((short[]) Host.get("dataIndex"))[471 + 28 * 4 + 2]);
  }

  /** Job 9: the in-stage menu resumes, restarts after asking, leaves to the stage or level list. */
  @Test
  public void d_theInStageMenu() {
    Host.select(0);
    startStage(0);
    // Soft right in a stage opens the in-stage menu, page 2.
    Host.press(Host.SOFT_RIGHT);
    assertFalse(b("inGame"));
    assertEquals(2, Host.page());
    place(PLAYER, 5.5, 11);
    Host.sleep(200);
    Host.press(Host.SOFT_RIGHT);
    assertTrue("Back resumes", Host.waitFor("inGame", Boolean.TRUE, 2000));
    assertEquals(1, i("currentStage"));
    until("where it was", 1000, () -> Math.abs(x(PLAYER) - 5.5) < 0.01 && ab(PLAYER, "grounded"));

    // restart: asks first; no keeps the stage, yes restarts it
    Host.press(Host.SOFT_RIGHT);
    Host.select(0);
    assertTrue("asks first", b("confirmOpen"));
    Host.press(Host.SOFT_RIGHT);
    assertFalse(b("confirmOpen"));
    assertEquals(2, Host.page());
    assertEquals(5.5, x(PLAYER), 0.01);
    Host.select(0);
    // In the confirm, FIRE answers yes and soft right answers no.
    Host.press(Host.FIRE);
    assertTrue(Host.waitFor("inGame", Boolean.TRUE, 2000));
    until("the stage starts over", 2000, () -> Math.abs(x(PLAYER) - 3.5) < 0.01);

    // leave to the stage list
    Host.press(Host.SOFT_RIGHT);
    Host.select(1);
    until("the stage list", 3000, () -> !b("gameStarted") && Host.page() == 10);
    assertEquals(0, i("selectedRow"));

    // leave to the level list
    startStage(0);
    Host.press(Host.SOFT_RIGHT);
    Host.select(2);
    until("the level list", 3000, () -> !b("gameStarted") && Host.page() == 11);
    assertEquals(0, i("selectedRow"));
  }

  /** Job 6: shooting, only on level index 7. */
  @Test
  public void e_shootOnLevel8() {
    // levels 1-7 done (stages 1-3 each), so level 8 is open
    for (int level = 0; level < 7; level++) {
      // Five slots per level, values at odd indexes. Level 6, stage 3 gives (30 + 3) * 2 + 1 = 67.
      for (int stage = 1; stage <= 3; stage++) progress()[(level * 5 + stage) * 2 + 1] = 10;
    }
    Host.call("saveProgress");
    Host.press(Host.SOFT_RIGHT);
    Host.select(0);
    Host.select(7);
    startStage(0);
    assertEquals(1, ((int[]) Host.get("scriptGlobals"))[8]);
    field(ENEMY, "aiState", 0);
    place(ENEMY, 12.5, 11);
    place(PLAYER, 9.5, 11);
    field(PLAYER, "facing", 1);
    until("both stand", 1000, () -> ab(PLAYER, "grounded") && ab(ENEMY, "grounded"));
    Host.press(Host.FIRE);
    until("the shot hits the enemy and knocks it away", 2000, () -> x(ENEMY) > 13);
    // The shot is used up on the hit, and no life is lost.
    assertEquals(0, i("bulletCount"));
    assertEquals(3, i("livesLeft"));
  }
}
