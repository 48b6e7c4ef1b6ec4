import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    public static int[] gridCells;
    public static int bonusCount;
    public static final byte[] TRNS_TAG = "tRNS".getBytes();
    public static byte[] codeBuffer;
    public static int index;
    public static short[] dataIndex;
    public static Graphics graphics;
    public static MainMidlet midlet;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int doorCount;
    public static int enemyCount;
    public static int collectibleCount;
    public static int bounceCount;
    public static int elapsed;
    public static int currentLevel;
    public static int[] ambientTable;

    private static void loadCurrentLevel()
    {
        // There is no default case, so a level outside 0 to 10 loads nothing.
        switch (currentLevel)
        {
            case 0:
                // The stage started is usually currentLevel + 3 (level 9 starts stage 12). Level 0
                // also prepares level 2 before starting stage 3.
                loadLevelBlock(1, 1702);
                prepareLevel(1);
                prepareLevel(2);
                startLevelStage(3);
                break;
            case 1:
                loadLevelBlock(2, 3051);
                prepareLevel(2);
                startLevelStage(4);
                break;
            case 2:
                loadLevelBlock(3, 3152);
                prepareLevel(3);
                startLevelStage(5);
                break;
            case 3:
                loadLevelBlock(4, 3911);
                prepareLevel(4);
                startLevelStage(6);
                break;
            case 4:
                loadLevelBlock(5, 3536);
                prepareLevel(5);
                startLevelStage(7);
                break;
            case 5:
                loadLevelBlock(6, 2700);
                prepareLevel(6);
                startLevelStage(8);
                break;
            case 6:
                loadLevelBlock(7, 4214);
                prepareLevel(7);
                startLevelStage(9);
                break;
            case 7:
                loadLevelBlock(8, 3480);
                prepareLevel(8);
                startLevelStage(10);
                break;
            case 8:
            case 10:
                // Levels 8 and 10 share the same block but start different stages
                loadLevelBlock(9, 5286);
                prepareLevel(9);
                if (currentLevel == 8) startLevelStage(11);
                else startLevelStage(13);
                break;
            case 9:
                loadLevelBlock(10, 6246);
                prepareLevel(10);
                startLevelStage(12);
                break;
        }
    }

    private static void resetAmbientTable()
    {
        int i1 = 0;

        while (i1 < 55)
        {
            // Only odd slots are cleared, at indices 1 to 109, so ambientTable needs at least 110
            // entries. Even slots keep their values.
            ambientTable[i1 * 2 + 1] = -1;
            ++i1;
        }

        resetDoors();
    }

    private static void simulateKeyPress()
    {
        // The action is queued before the synthetic key event, so keyPressed sees it already
        // queued.
        queueAction(0, 130, 1);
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
        codeBuffer = new byte[3402];
        index = 0;
    }
}
