import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/** Runs the real MIDlet in MicroEmulator, headless, in the test JVM, and drives it by keys. */
final class Host {
  /**
   * MIDP key codes as DisplayAccess takes them; MakeData stores each + 7.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  static void start() {
    // A 176 × 220 screen, whose 176 columns LevelTest counts.
    org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "176", "220", "MainMidlet"});
    assertTrue("the intro asks about sound", waitFor("confirmOpen", Boolean.TRUE, 20000));
    // run() drops the keys that come while it starts up
    sleep(500);
  }

  /** The menu page on top of the page stack. */
  static int page() {
    return ((int[]) get("pageStack"))[((Integer) get("pageTop")).intValue()];
  }

  /** Moves the menu selection to a row and selects it. */
  static void select(int row) {
    // At most 12 presses. The assert fails if the row was not reached.
    for (int i = 0; i < 12 && ((Integer) get("selectedRow")).intValue() != row; i++) {
      press(((Integer) get("selectedRow")).intValue() < row ? DOWN : UP);
    }
    assertEquals(row, ((Integer) get("selectedRow")).intValue());
    press(FIRE);
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  /** Presses and releases a key, each time waiting until the game loop has taken it. */
  static void press(int key) {
    send(key, true);
    // After an exit the MIDlet is gone and nothing takes the release.
    if (MainMidlet.gameScreen != null) {
      send(key, false);
    }
  }

  /**
   * Sends a key event while the game loop is parked in run()'s hidden wait, then lets it go on,
   * so the next frame starts with the key queued.
   */
  static void send(int key, boolean down) {
    // Parking first makes the event land between frames, so the next frame is the first to see it.
    park();
    int queued = ((Integer) get("queuedKeyCount")).intValue();
    if (down) {
      display().keyPressed(key);
    } else {
      display().keyReleased(key);
    }
    // Waits up to 3 s for the count to change, then goes on without failing.
    for (int i = 0; i < 300 && ((Integer) get("queuedKeyCount")).intValue() == queued; i++) {
      sleep(10);
    }
    set("hidden", Boolean.FALSE);
    settle();
  }

  /** Parks the game loop in run()'s hidden wait: no frame is drawn until hidden is set false. */
  static void park() {
    set("hidden", Boolean.TRUE);
    // Waits up to 5 s and carries on even if the loop never parks.
    for (int i = 0; i < 500 && !parked(); i++) {
      sleep(10);
    }
  }

  /** Whether the game thread sleeps in run()'s hidden wait (or its idle wait, which ends in it). */
  static boolean parked() {
    StackTraceElement[] stack = ((Thread) get("gameThread")).getStackTrace();
    for (int i = 0; i < stack.length; i++) {
      // Only the topmost GameScreen frame decides. It must be run(), with the thread's top frame
      // in a sleep or wait.
      if (stack[i].getClassName().equals("GameScreen")) {
        String top = stack[0].getMethodName();
        return stack[i].getMethodName().equals("run") && (top.startsWith("sleep") || top.startsWith("wait"));
      }
    }
    return false;
  }

  /** Waits until the game loop has taken the queued key events, then lets it draw a frame. */
  static void settle() {
    for (int i = 0; i < 300 && ((Integer) get("queuedKeyCount")).intValue() > 0; i++) {
      sleep(10);
    }
    // Gives one frame time to be drawn after the queue empties.
    sleep(100);
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /** Waits up to timeoutMillis for a GameScreen static field to hold the value. */
  static boolean waitFor(String field, Object value, long timeoutMillis) {
    long end = System.currentTimeMillis() + timeoutMillis;
    while (System.currentTimeMillis() < end) {
      // value.equals, so value must not be null.
      if (value.equals(get(field))) {
        return true;
      }
      sleep(50);
    }
    return false;
  }

  static Object get(String name) {
    try {
      Field f = GameScreen.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  static void set(String name, Object value) {
    try {
      Field f = GameScreen.class.getDeclaredField(name);
      f.setAccessible(true);
      f.set(null, value);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** Calls a GameScreen static method by name (the first one with that many arguments). */
  static Object call(String name, Object... args) {
    try {
      // getDeclaredMethods has no fixed order, so with two overloads of the same arity either may
      // be called.
      for (Method m : GameScreen.class.getDeclaredMethods()) {
        if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
          m.setAccessible(true);
          return m.invoke(null, args);
        }
      }
      throw new NoSuchMethodException(name);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** The colour of one pixel of the emulator's screen, as the game last drew it. */
  static int pixel(int x, int y) {
    try {
      Field f = J2SEDeviceDisplay.class.getDeclaredField("context");
      f.setAccessible(true);
      EmulatorContext context = (EmulatorContext) f.get(DeviceFactory.getDevice().getDeviceDisplay());
      J2SEMutableImage screen = (J2SEMutableImage) context.getDisplayComponent().getDisplayImage();
      // The mask drops alpha, so results compare with plain 0xRRGGBB constants.
      return ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xFFFFFF;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
