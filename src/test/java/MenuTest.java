/*
 * Drives the running MIDlet through Host as a user would, then reads the game's fields back after
 * each key press. The tests share the single launch in launch() and run in name order, so each one
 * starts where the last one stopped: c opens the options page and leaves it open, d works inside
 * that page and goes back to the main menu, and e exits from there. Each flag change is checked in
 * memory and in the "ropt" or "a" record store.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1-3, 11 and 12, in the order a user meets them: launch, menus and text pages, options, reset, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
  @BeforeClass
  public static void launch() {
    Host.start();
  }

  /**
   * Byte 0 is the sound flag and byte 1 is vibration, as test c uses them.
   */
  static byte[] options() {
    return (byte[]) Host.get("optionBytes");
  }

  @Test
  public void a_launchAsksForSoundThenShowsTheMainMenu() {
    assertTrue((Boolean) Host.get("inIntro"));
    Host.press(Host.SOFT_RIGHT);
    // The intro ends asynchronously, so this polls for up to 5 s instead of reading the field
    // once.
    assertTrue(Host.waitFor("inIntro", Boolean.FALSE, 5000));
    Host.sleep(300);
    assertEquals(0, Host.page());
    assertEquals(0, options()[0]);
    // Confirms that the main menu is actually drawn, not only selected as page 0.
    assertEquals(0x205028, Host.pixel(2, 100));
  }

  @Test
  public void b_helpIsATextPageThatScrollsAndBackReturnsToTheMenu() {
    Host.select(3);
    assertEquals(3, Host.page());
    assertEquals(1, ((Integer) Host.get("pageMode")).intValue());
    // Without a positive maxScrollLine, DOWN could not move scrollLine to 1.
    assertTrue("the help text is longer than a page", ((Integer) Host.get("maxScrollLine")).intValue() > 0);
    Host.press(Host.DOWN);
    assertEquals(1, ((Integer) Host.get("scrollLine")).intValue());
    Host.press(Host.UP);
    assertEquals(0, ((Integer) Host.get("scrollLine")).intValue());
    Host.press(Host.SOFT_RIGHT);
    assertEquals(0, Host.page());
    // Back returns the cursor to row 3, the row the help page was opened from.
    assertEquals(3, ((Integer) Host.get("selectedRow")).intValue());
  }

  @Test
  public void c_optionsToggleSoundAndVibrationAndKeepThemInRecordStoreRopt() {
    Host.select(2);
    assertEquals(1, Host.page());
    byte vibration = options()[1];
    Host.select(0);
    Host.select(1);
    assertEquals(1, options()[0]);
    // The starting vibration value is not fixed, so the toggle is checked as 1 - vibration, which
    // works for a 0/1 flag.
    assertEquals(1 - vibration, options()[1]);
    byte[] saved = (byte[]) Host.call("readRecord", "ropt");
    assertEquals(1 - vibration, saved[1]);
    // A restart reads the record back; the sound flag is the one the intro asks for again. The
    // running game draws from the flags, so they are swapped for a copy with vibration as it was.
    byte[] before = options().clone();
    before[1] = vibration;
    Host.set("optionBytes", before);
    Host.call("loadOptions");
    assertEquals(1 - vibration, options()[1]);
    assertEquals(0, options()[0]);
  }

  @Test
  public void d_resetProgressWipesRecordAOnlyAfterItsConfirmation() {
    int[] progress = (int[]) Host.get("stageResults");
    progress[3] = 5;
    Host.call("saveProgress");
    Host.select(2);
    assertTrue((Boolean) Host.get("confirmOpen"));
    Host.press(Host.SOFT_RIGHT);
    assertFalse((Boolean) Host.get("confirmOpen"));
    assertEquals(5, progress[3]);
    Host.select(2);
    Host.press(Host.SOFT_LEFT);
    assertEquals(-1, progress[3]);
    byte[] saved = (byte[]) Host.call("readRecord", "a");
    // stageResults[3] is stored as bytes 12..15, and -1 is 0xFF in every byte, so byte 15 reads
    // -1.
    assertEquals(-1, saved[15]);
    Host.press(Host.SOFT_RIGHT);
    assertEquals(0, Host.page());
  }

  @Test
  public void e_exitAsksThenEndsTheMidlet() {
    Host.select(5);
    assertTrue((Boolean) Host.get("confirmOpen"));
    assertNotNull(MainMidlet.gameScreen);
    Host.press(Host.SOFT_LEFT);
    // Gives the game thread time to end before the teardown is checked.
    Host.sleep(500);
    assertNull(MainMidlet.gameScreen);
    assertNull(Host.get("gameThread"));
  }
}
