import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {

    public static GameScreen gameScreen;
    public static Display display;

    /**
     * Runs on first start and on every resume; re-selecting the screen and clearing the pause flag
     * only after it is shown keeps the game from running while hidden.
     */
    public final void startApp() {
        // On a resume the screen is still current. Setting it again would make MicroEmulator
        // queue a hide after the show, so it is shown directly.
        if (display.getCurrent() == gameScreen) {
            gameScreen.showNotify();
        } else {
            display.setCurrent(gameScreen);
        }
        GameScreen.paused = false;
    }

    public final void pauseApp() {
        if (gameScreen != null) {
            gameScreen.hideNotify();
        }
        notifyPaused();
        GameScreen.paused = true;
    }

    public final void destroyApp(boolean unconditional) {
        if (gameScreen != null) {
            GameScreen.shutdown();
        }
        // Cleared even when release was skipped, so a later destroy never touches a released
        // screen.
        gameScreen = null;
        if (display != null) {
            display.setCurrent(null);
        }
        display = null;
        notifyDestroyed();
    }

    public final void exit() {
        destroyApp(false);
    }

    public MainMidlet() {
        // Display is fetched before the screen is built because startApp relies on it being set.
        display = Display.getDisplay(this);
        try {
            gameScreen = new GameScreen(this);
            // The screen's constructor prepares the game thread
            GameScreen.gameThread.start();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
