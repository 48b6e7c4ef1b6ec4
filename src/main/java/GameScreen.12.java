import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] pixelBuffer;
    public static int pixelCount;
    public static final byte[] TRNS_TYPE = "tRNS".getBytes();
    public static final byte[] IEND_TYPE = "IEND".getBytes();
    public static final byte[] IDAT_TYPE = "IDAT".getBytes();
    public static boolean keyHeldFlag = false;
    public static byte[] readBuffer = new byte[4096];
    public static byte[] codeBuffer = new byte[3402];
    public static byte[] backBuffer = new byte[3402];
    public static Image[] icons = new Image[423];
    public static int index = 0;
    public static int frameTick = 0;
    public static int levelIndex = 0;
    public static int currentSoundIndex;
    public static Font bodyFont = Font.getFont(0, 0, 8);
    public static int currentColor;
    public static int cachedFontStamp = -1;
    public static int clipY = 0;
    public static int screenHeight = 219;
    public static int elapsedTime;
    public static int elapsedMillis;
    public static int frameDelta;
    public static int lastBlinkTime;
    public static int hintTimer;
    public static int countdown;
    public static int flashPhase;
    public static byte[] achievementFlags;
    public static short[] dataIndex;
    public static int[] dataOffsets;
    public static boolean gameActive;
    public static String[] strings = new String[302];
    public static Graphics graphics;
    public static boolean frameReady;
    public static ByteArrayOutputStream bytesOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream pngBytesIn;
    public static DataInputStream assetStream;
    public static boolean frameUpdated;
    public static boolean exitRequested2;
    public static boolean battleActive;
    public static int pendingAction;
    public static int[] fontColors = new int[5];
    public static int battleTurn;
    public static int battleRound;
    public static int menuState;
    public static int rowCount;
    public static int colCount;
    public static int hitCount;
    public static int missCount;
    public static int cursorY;
    public static String mapName;
    public static short[] lineOffsets = new short[200];
    public static int frameIndex;
    public static int questStep;
    public static int maxScroll;
    public static int animTimer;
    public static int eventIndex;
    public static int eventArg;
    public static int menuOption;
    public static int lastKey;
    public static String dialogText;
    public static int maxLineWidth;
    public static int bannerY;
    public static short[][] dataBlocks;
    public static int lockCount;
    public static int armorId;
    public static Actor[] sprites;
    public static int animStep;
    public static int autoScroll;
    public static int[] itemTable;
    public static int activeCount;
    public static int dayTime;
    public static int[] blocked;
    public static int lockCount2;
    public static int doorCount;
    public static int switchTargetCount;
    public static int enemyCount;
    public static int collectibleCount;
    public static short lineSpacing;
    public static int currentLevel;
    public static int autoSaveTick;
    public static int checksumA;
    public static int stageIndex;
    public static byte[] compressBuffer;
    public static int[] levelParams;
    public static int[] playerStats;
    public static int mapWidth;
    public static int mapHeight;
    public static int currentScore;
    public static boolean mapLoaded;
    public static int[] levelTypes;
    public static boolean doorOpen;
    public static int trapCount;
    public static boolean trapArmed;
    public static boolean fieldActive;
    public static int encounterRate;
    public static int dragX;
    public static int dragY;
    public static int dragStartX;
    public static int dragStartY;
    public static int touchX;
    public static int touchY;
    public static int dragMode;
    public static boolean dialogOpen;
    public static int cursorRow;
    public static boolean dialogHasTitle;
    public static int itemSelect;
    public static int pageTotal;
    public static int dialogBottom;
    public static int lastSelected;
    public static int[] counters;
    public static int[] partyState;
    public static int dragDelta;
    public static boolean blink;
    public static boolean exitRequested;
    public static boolean needsRedraw;
    public static int queuedStage;
    public static boolean isLoading;
    public static int bonusCount;
    public static int frameAccumulator;
    public static int currentTick;
    public static byte[] slotOffsets;
    public static boolean reloadFlag;
    public static boolean respawnRequested;
    public static boolean cameraLocked;
    public static int dragOwner;
    public static int bloomSize;
    public static int dragStartTime;
    public static int lastScrollTick;
    public static boolean gameOver;
    public static int[] ambientTable;
    public static byte[] levelData;
    public static byte[] shadeBuf;
    public static int hintShown;
    public static int hudVisible;
    public static int hudMode;
    public static int lastTileCheckTime;
    public static boolean chaseDisabled;
    public static boolean finishedTurn;
    public static int eventFlags;
    public static int lastDamageTime;
    public static int lastSpriteX;
    public static int lastSpriteY;
    public static int lastTimeoutTime;
    public static int livesLeft;
    private static void applyEvent(int action) {
        int state;
        // On page type 6, rounds 0 to 2 are unlocked by achievementFlags 4 to 6. An unlocked round
        // enters level 10 with autoSaveTick one above the round; a locked one pushes page round +
        // 7.
        if ((state = fontColors[battleTurn]) == 6) {
            if (battleRound == 0 && achievementFlags[4] == 1 || battleRound == 1 && achievementFlags[5] == 1 || battleRound == 2 && achievementFlags[6] == 1) {
                currentLevel = 10;
                autoSaveTick = battleRound + 1;
                setLevelState(currentLevel);
                exitRequested2 = true;
                needsRedraw = true;
            } else {
                pushPage(battleRound + 7);
            }
        }
        if (state == 10) {
            // stageIndex and autoSaveTick are 1-based, so round 0 is stage 1.
            autoSaveTick = stageIndex = battleRound + 1;
            bonusCount = 2;
            showStatusMessage();
            exitRequested2 = true;
        }
        if (state == 11) {
            autoSaveTick = 0;
            // The chosen level is kept in achievementFlags[3] and saved with the options.
            // initLevelTables reads it back as the starting level.
            checksumA = currentLevel = battleRound;
            achievementFlags[3] = (byte)checksumA;
            saveOptions();
            pushPage(10);
        }
        if (action == 16) {
            restartStage();
            exitRequested2 = true;
        }
        if (action == 17) {
            blink = true;
            exitRequested2 = true;
            beginLoading();
        }
        if (action == 18) {
            exitRequested = true;
            exitRequested2 = true;
            beginLoading();
        }
        if (action == 11) {
            exitRequested2 = true;
            beginLoading();
        }
        // Action 9 wipes all progress to the empty state that loadProgress uses when no record
        // exists, clears the level flags, and saves both records.
        if (action == 9) {
            for (int j = 0; j < ambientTable.length; j += 2) {
                ambientTable[j] = 0;
                ambientTable[j + 1] = -1;
            }
            for (int j = 0; j < shadeBuf.length; j++) {
                shadeBuf[j] = 0;
            }
            computeCounts();
            currentLevel = 0;
            checksumA = 0;
            achievementFlags[3] = 0;
            achievementFlags[4] = 0;
            achievementFlags[5] = 0;
            achievementFlags[6] = 0;
            doorOpen = false;
            eventFlags = 0;
            saveOptions();
            saveProgress();
            return;
        }
    }
    private static void fillBackground() {
        graphics.setColor(2117672);
        graphics.fillRect(0, 0, 176, 219);
    }
    private static void drawBoard() {
        // Nothing is drawn here while menuState is 2.
        if (menuState == 2) {
            return;
        }
        if (gameActive) {
            fillBackground();
        } else {
            graphics.setColor(2117672);
            graphics.fillRect(0, 0, 176, 219);
        }
        if (!battleActive) {
            if (fontColors[battleTurn] != 10 && fontColors[battleTurn] != 11) {
                fillFrame(10, 21, 166, 218);
            } else {
                graphics.setColor(doorOpen ? 10620435: 51967);
                graphics.fillRect(0, 0, 176, 219);
            }
            if (fontColors[battleTurn] == 10) {
                currentColor = 16777215;
                graphics.setColor(10620435);
                drawText(1024, formatText(strings[65], new StringBuffer().append(checksumA + 1).toString(), 1), 88, 0, 17);
            } else if (fontColors[battleTurn] != 0) {
                drawTitle();
            }
            // The highlight bar is 2 px taller than the line height of 16 or 32 and starts 1 px
            // above cursorY. On level pages it spans the full width.
            if (menuState == 0 || menuState == 5) {
                int x = 11, h;
                int w = 155;
                h = 18;
                int color = 10620435;
                if (fontColors[battleTurn] == 10) {
                    h += 16;
                    color = doorOpen ? 0: 2117672;
                    x = 0;
                    w = 176;
                }
                if (fontColors[battleTurn] == 11) {
                    color = doorOpen ? 0: 2117672;
                    x = 0;
                    w = 176;
                }
                graphics.setColor(color);
                graphics.fillRect(x, cursorY - 1, w, h);
            }
        }
    }
    private static void handleLevelReturn(int phase) {
        if (phase == 0 && exitRequested) {
            exitRequested = false;
            blink = false;
            pushPage(11);
            if (eventFlags != 0) {
                // eventFlags holds a target round in its low byte, and bit 0x400 selects the round
                // after it; for example, 0x403 gives round 4. eventFlags is cleared once used.
                int target = eventFlags & 0xff;
                if ((eventFlags & 0x400) != 0) {
                    target++;
                }
                battleRound = target;
                eventFlags = 0;
            } else {
                battleRound = checksumA;
            }
        }
        if (phase == 0 && needsRedraw) {
            exitRequested = false;
            blink = false;
            needsRedraw = false;
            pushPage(6);
            battleRound = stageIndex - 1;
            checksumA = 0;
            stageIndex = 0;
            currentLevel = 0;
            autoSaveTick = 0;
            // A queued stage goes straight into level 10, with that stage as autoSaveTick.
            if (queuedStage > 0) {
                currentLevel = 10;
                autoSaveTick = queuedStage;
                queuedStage = 0;
                exitRequested2 = true;
                setLevelState(currentLevel);
            }
        }
        if (phase == 0 && blink) {
            exitRequested = false;
            blink = false;
            pushPage(11);
            // battleRound is set to checksumA before page 11 is pushed, and to the stage row after
            // page 10 is pushed.
            battleRound = checksumA;
            pushPage(10);
            battleRound = stageIndex - 1;
        }
        if (phase == 11) {
            if (mapLoaded) {
                syncOptions();
            }
            for (int i = 0; i < 10; i++) {
                short[] dataArr = dataIndex;
                // Each row has 4 shorts in dataIndex starting at 471, and the third is the
                // disabled flag that drawLevelRow reads. Rows 27 to 36 are the ten levels; level 0
                // writes index 471 + 27*4 + 2 = 581.
                int pos = 471 + ((27 + i) * 4 + 2);
                int value = 0;
                if (levelStatus(i) == 0) {
                    value = 1;
                }
                dataArr[pos] = (short)value;
            }
        }
        if (phase == 10) {
            setLevelState(currentLevel);
            updateSelection();
            short[] dataArr = dataIndex;
            int value = 0;
            if (counters[6] == 0) {
                value = 1;
            }
            // 577 is the disabled flag of row 26 (471 + 26*4 + 2).
            dataArr[577] = (short)value;
        }
    }
    private static int getLineHeight() {
        if (fontColors[battleTurn] == 10) {
            return 32;
        }
        return 16;
    }
    private static void drawLevelRow(int y, int row) {
        int itemIndex = indexOfItem(fontColors[battleTurn], row);
        if (dataIndex[471 + (row * 4 + 2)] == 1) {
            graphics.setColor(13673590);
        } else if (battleRound == itemIndex) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(16777215);
        }
        currentColor = 0;
        if (fontColors[battleTurn] == 11) {
            // Level rows begin at 27, so row 27 is labelled 1.
            String label = formatText(strings[65], new StringBuffer().append(row - 27 + 1).toString(), 1);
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
        if (fontColors[battleTurn] == 10) {
            int next = itemIndex + 1;
            if (!doorOpen && ambientTable[(slotOffsets[currentLevel * 2] + next) * 2 + 1] >= 0 || doorOpen && ambientTable[(slotOffsets[currentLevel * 2] + next) * 2 + 1] >= 0) {
                int textW = textWidth(1024, strings[60 + itemIndex]);
                drawTile(24, 88 - (textW + 17) / 2, y + 8, 10, 0);
                drawTile(24, 88 + (textW + 17) / 2, y + 8, 6, 0);
                graphics.setColor(16776960);
            }
            drawText(1024, strings[60 + itemIndex], 88, y, 17);
            y += 16;
            if (doorOpen) {
                // The remaining time is the limit from levelParams minus the slot's stored value,
                // shown as m:ss; for example, 125 gives "2:05".
                int time = levelParams[levelTypes[next] + 1] - ambientTable[(slotOffsets[currentLevel * 2] + next) * 2 + 1];
                String timeText = new StringBuffer().append(time / 60).append(':').append(time % 60 < 10 ? "0": "").append(time % 60).toString();
                // Centres a 13 px icon, a 4 px gap and the text on the 176 px screen. The text
                // starts 17 px after the icon.
                int x0 = (176 -(textWidth(timeText) + 13 + 4)) / 2;
                drawTile(28, x0, y, 20, 0);
                x0 += 17;
                drawText(timeText, x0, y + 1, false);
                return;
            } else if (next < 4) {
                // With the door closed, only stages 1 to 3 show a collected/total count.
                byte count = levelData[slotOffsets[currentLevel * 2] + next];
                int time = levelParams[levelTypes[next] + 2];
                String countText = new StringBuffer().append(count).append('/').append(time).toString();
                int x0 = (176 -(textWidth(countText) + 13 + 4)) / 2;
                drawTile(27, x0, y, 20, 0);
                x0 += 17;
                drawText(countText, x0, y + 2, false);
            }
        }
    }
    /**
     * slotOffsets holds 11 pairs of start slot and slot count. ambientTable (55 pairs) and
     * shadeBuf are sized for 55 slots, and both must exist before loadProgress runs.
     */
    private static void initLevelTables() {
        slotOffsets = readByteResource(0, 0, 22, (byte[])null);
        playerStats = readIntResource(dataOffsets[333], dataOffsets[334], dataOffsets[335], (int[])null);
        ambientTable = new int[110];
        levelData = new byte[110];
        shadeBuf = new byte[55];
        loadChunk(0, 472);
        currentLevel = checksumA = achievementFlags[3];
        eventFlags = 0;
        mapLoaded = false;
        bonusCount = 0;
        doorOpen = false;
        gameOver = false;
        initBuffers();
    }
    /**
     * Paired with leaveLevel: tile group 11, strings 14 and dataIndex[509] are set here and undone
     * there.
     */
    private static void enterLevel() {
        isLoading = false;
        reloadFlag = false;
        respawnRequested = false;
        finishedTurn = false;
        counters[6] = -1;
        runStep();
        loadTileGroup(11);
        loadStrings(14);
        loadProgress();
        enqueueLevel(autoSaveTick);
        dataIndex[509] = 2;
        bonusCount = 0;
    }
    private static void leaveLevel() {
        // Progress is saved before the stage's tile data is released.
        saveProgress();
        unloadLevelTiles(checksumA);
        unloadTileGroup(11);
        clearStrings(14);
        resetPending();
        dataIndex[509] = 0;
    }
    private static void beginLoading() {
        stopSound();
        isLoading = true;
    }
    private static void handleInput(int keys) {
        boolean confirmHeld = isKeyPressed(keys, 196632);
        boolean cancelHeld = isKeyPressed(keys, 0);
        // After the chase ends, confirm restarts the stage and cancel leaves through loading.
        if (chaseDisabled) {
            if (confirmHeld) {
                reloadFlag = true;
                dialogOpen = false;
                return;
            } else if (cancelHeld) {
                blink = true;
                beginLoading();
                dialogOpen = false;
            }
            return;
        }
        if (finishedTurn) {
            if (confirmHeld) {
                // A confirm within 1500 ms of the last selection only ends the wait, so the next
                // confirm acts at once.
                if (elapsedMillis - lastSelected < 1500) {
                    lastSelected = elapsedMillis - 1500;
                } else {
                    int saved = 0;
                    int savedValue = counters[6];
                    updateSelection();
                    // updateSelection may change counters[6] from 0. A 0 is put back so that it
                    // survives this call.
                    if (savedValue == 0 && counters[6] != 0) {
                        counters[6] = savedValue;
                    }
                    if (eventFlags != 0) {
                        int mod = 0;
                        if ((eventFlags & 0x400) != 0) {
                            mod = 1;
                        }
                        // Uses menu 12 when bit 0x400 is set, otherwise 13.
                        setPendingMenu(13 - mod);
                    }
                    if (eventFlags != 0) {
                        exitRequested = true;
                    } else {
                        blink = true;
                    }
                    beginLoading();
                    if (needsRedraw) {
                        beginLoading();
                    }
                    dialogOpen = false;
                    finishedTurn = false;
                }
                return;
            } else if (cancelHeld && eventFlags == 0) {
                reloadFlag = true;
                dialogOpen = false;
                finishedTurn = false;
            }
            return;
        }
        // Cancel ends the session. Below level 10, only the keys are reset. At level 10 or above,
        // the stage is left through loading with needsRedraw set, so handleLevelReturn pushes page
        // 6.
        if (!chaseDisabled && cancelHeld) {
            stopSession();
            if (checksumA < 10) {
                resetKeys();
                return;
            } else {
                needsRedraw = true;
                beginLoading();
                return;
            }
        } else if (dialogOpen) {
            lastScrollTick = elapsedMillis + 100;
            if (confirmHeld) {
                // The same rule applies with a 500 ms wait while the camera is locked: an early
                // confirm only ends the wait.
                if (cameraLocked && elapsedMillis - dragStartTime < 500) {
                    dragStartTime = elapsedMillis - 500;
                } else {
                    if (!dialogHasTitle && cursorRow < pageTotal - 1) {
                        // skip forward by one page of lines
                        short start = lineOffsets[cursorRow];
                        // Moves cursorRow to the last line that starts less than dialogBottom - 1
                        // after the current one, then clamps it to the last line of the page.
                        while (lineOffsets[cursorRow] - start < dialogBottom - 1) {
                            cursorRow++;
                        }
                        cursorRow--;
                        if (cursorRow >= pageTotal) {
                            cursorRow = pageTotal - 1;
                        }
                    } else {
                        if (dialogHasTitle) {
                            counters[10] = itemSelect;
                        }
                        markSlots(dragDelta);
                        dragDelta = 0;
                        dialogOpen = false;
                        lastSelected = elapsedMillis;
                    }
                    stopSession();
                }
            } else {
                if (isKeyPressed(keys, 131072)) {
                    if (--cursorRow < 0) {
                        cursorRow = 0;
                    }
                } else if (isKeyPressed(keys, 131074)) {
                    if (++cursorRow >= pageTotal) {
                        cursorRow = pageTotal - 1;
                    }
                }
            }
            return;
        } else if (cameraLocked) {
            if (confirmHeld && dragOwner >= 0) {
                bloomSize = 1;
                if (elapsedMillis - dragStartTime < 500) {
                    dragStartTime = elapsedMillis - 500;
                }
                if (dragMode == 2 || dragMode == 4) {
                    dragX = dragStartX = touchX;
                    dragY = dragStartY = touchY;
                }
                // If this party entry has a positive first value and its time is still ahead, its
                // time is pulled back to the current tick.
                if (partyState[dragOwner * 2] > 0 && partyState[dragOwner * 2 + 1] > currentTick) {
                    partyState[dragOwner * 2 + 1] = currentTick;
                }
            }
            return;
        } else if (encounterRate >= 0) {
            dragX = dragStartX = touchX;
            dragY = dragStartY = touchY;
            return;
        }
        if (isKeyPressed(keys, 196632)) {
            trapArmed = true;
        }
        if (isKeyPressed(keys, 262152)) {
            trapCount = 4;
        }
        if (isKeyPressed(keys, 262156)) {
            fieldActive = true;
        }
    }
    private static boolean advanceFrame() {
        // While loading, no frame is stepped and false is returned.
        if (isLoading) {
            return false;
        } else if (reloadFlag) {
            restartStage();
            reloadFlag = false;
            return true;
        } else if (respawnRequested) {
            resetPending();
            enqueueLevel(autoSaveTick);
            respawnRequested = false;
            return true;
        } else {
            if (hintShown >= 0) {
                playSoundEffect(hintShown, 128, 1);
                hintShown = -1;
            }
            if (dialogOpen || !finishedTurn) {
                if (!dialogOpen) {
                    // fixed 30 ms logic steps, at most 120 ms per frame
                    frameAccumulator += frameDelta < 120 ? frameDelta: 120;
                    // Each pass advances currentTick by exactly 30, so game time does not depend
                    // on frame rate. The 120 ms cap limits a slow frame to 4 steps: a 200 ms frame
                    // adds 120 and runs 4 steps with nothing left over.
                    while (frameAccumulator >= 30) {
                        currentTick += 30;
                        if (cameraLocked) {
                            updateSlot(dragOwner);
                        } else if (!dialogOpen) {
                            updateQueues();
                        }
                        // Stepping stops as soon as an update opens a dialog, so no tile, event or
                        // sprite update runs beneath it. The break comes before the subtraction,
                        // so that step's 30 ms stays in frameAccumulator.
                        if (dialogOpen) {
                            break;
                        }
                        // Tile and event checks are skipped while the camera follows a slot or an
                        // encounter is running.
                        if (!cameraLocked && encounterRate < 0) {
                            if (currentTick > lastTileCheckTime) {
                                updateTileState();
                            }
                            checkLevelEvents();
                        }
                        updateSprites();
                        frameAccumulator -= 30;
                    }
                } else if (lastScrollTick < elapsedMillis) {
                    lastScrollTick = elapsedMillis + 100;
                    if (isKeyHeld(131072)) {
                        if (--cursorRow < 0) {
                            cursorRow = 0;
                        }
                    } else if (isKeyHeld(131074)) {
                        if (++cursorRow >= pageTotal) {
                            cursorRow = pageTotal - 1;
                        }
                    }
                }
            }
            frameUpdated = true;
            return true;
        }
    }
    private static void updateAll() {
        updateInput();
        if (!dialogOpen && finishedTurn) {
            updateRegion();
        }
    }
    private static boolean isScrollActive() {
        boolean flag = false;
        if (bloomSize > 0 && cameraLocked) {
            flag = true;
        }
        return flag;
    }
    private static void checkEncounter() {
        if (!chaseDisabled) {
            // Damage is taken at most once per 3000 ms of game ticks. The vibration still fires on
            // every call while the chase is on.
            if (currentTick - lastDamageTime > 3000) {
                lastDamageTime = currentTick;
                lastTimeoutTime = currentTick;
                lastSpriteX = sprites[0].x;
                lastSpriteY = sprites[0].y - sprites[0].heightOffset;
                --livesLeft;
                // On the last life, every party entry at stride 3 is cleared, the player actor
                // switches to action 7, and the score is written to the current stage's slot and
                // saved at once.
                if (livesLeft <= 0) {
                    for (int i = 0; i < 8; i++) {
                        partyState[i * 3] = 0;
                    }
                    setAction(sprites[0], 7);
                    chaseDisabled = true;
                    stopSound();
                    layoutText(2, 0, strings[39], 156, 199, true, false);
                    ambientTable[(slotOffsets[currentLevel * 2] + stageIndex) * 2] = currentScore;
                    computeCounts();
                    // high bit marks a level where every collectible was taken
                    if (counters[4] == collectibleCount) {
                        ambientTable[(slotOffsets[currentLevel * 2] + stageIndex) * 2] = ambientTable[(slotOffsets[currentLevel * 2] + stageIndex) * 2] | 0x80000000;
                    }
                    saveProgress();
                }
            }
            vibrate(300);
        }
    }
    /**
     * Restores ambientTable and shadeBuf from record "a". With no record, every slot starts with
     * mask 0 and value -1, the same empty state that applyEvent action 9 writes. A short or
     * unreadable record is swallowed by the catch, and the values read before the failure stay in
     * place.
     */
    private static void loadProgress() {
        byte[] data;
        if ((data = readRecord("a")) == null) {
            for (int i = 0; i < 110; i += 2) {
                ambientTable[i] = 0;
                ambientTable[i + 1] = -1;
            }
            for (int i = 0; i < 55; i++) {
                shadeBuf[i] = 0;
            }
        } else {
            try {
                pngBytesIn = new ByteArrayInputStream(data);
                assetStream = new DataInputStream(pngBytesIn);
                for (int i = 0; i < 110; i++) {
                    ambientTable[i] = assetStream.readInt();
                }
                for (int i = 0; i < 55; i++) {
                    shadeBuf[i] = assetStream.readByte();
                }
                pngBytesIn = null;
                assetStream = null;
            } catch (Exception ex) {}
        }
        // doorOpen can be switched on here from achievementFlags[5] but is never switched off
        // here, so a door that is already open stays open.
        if (!doorOpen) {
            boolean flag = false;
            if (achievementFlags[5] == 1) {
                flag = true;
            }
            doorOpen = flag;
        }
        // levelData must be rebuilt after every change to the ambientTable masks, because the
        // level rows draw their counts from it.
        computeCounts();
    }
    /**
     * ambientTable holds 55 slots as pairs. The even entry is a collectible bit mask whose high
     * bit is a completion mark. The odd entry is a value where a negative number means not yet
     * done.
     */
    private static void computeCounts() {
        // count the bits set in each slot's mask, ignoring the high bit
        for (int i = 0; i < 55; i++) {
            // For example, 0x80000005 masks to 5 and counts 2. Only the first 55 of levelData's
            // 110 bytes are written.
            int bits = 0, v = ambientTable[i * 2] & 0x7fffffff;
            for (int bit = 0; bit < 32; bit++) {
                if ((v & 0x1) != 0) {
                    bits++;
                }
                v >>= 1;
            }
            levelData[i] = (byte)bits;
        }
    }
    /**
     * Writes record "a" as 110 ints from ambientTable followed by 55 bytes from shadeBuf, 495
     * bytes in all. loadProgress reads the same fields in the same order, so the two must change
     * together.
     */
    private static void saveProgress() {
        try {
            bytesOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(bytesOut);
            for (int i = 0; i < 110; i++) {
                dataOut.writeInt(ambientTable[i]);
            }
            for (int i = 0; i < 55; i++) {
                dataOut.writeByte(shadeBuf[i]);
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
        if (slotOffsets[index * 2 + 1] == 0) {
            return 0;
        }
        if (index > 0 && !doorOpen) {
            index--;
            for (int j = 1; j < slotOffsets[index * 2 + 1] - 1; j++) {
                if (ambientTable[(slotOffsets[index * 2] + j) * 2 + 1] < 0) {
                    return 0;
                }
            }
            index++;
        }
        // With the door closed, slot 4 must be done and slots 1 to 3 must carry the all-collected
        // high bit. With the door open, slots 1 to 4 only need a non-negative value, so the loop
        // bound is 5 instead of 4.
        if (!doorOpen && ambientTable[(slotOffsets[index * 2] + 4) * 2 + 1] < 0) {
            return 1;
        }
        for (int j = 1; j < (doorOpen ? 1: 0) + 4; j++) {
            if (doorOpen) {
                if (ambientTable[(slotOffsets[index * 2] + j) * 2 + 1] < 0) {
                    return 1;
                }
            } else if ((ambientTable[(slotOffsets[index * 2] + j) * 2] & 0x80000000) == 0) {
                return 1;
            }
        }
        return 2;
    }
    private static void updateTileState() {
        if (!chaseDisabled) {
            Actor actor;
            // Actor positions are 16.16 fixed point, and the high half gives the tile column and
            // row.
            int tx = (actor = sprites[0]).x >> 16;
            int ty = actor.y >> 16;
            lastTileCheckTime = currentTick;
            if (tx >= 0 && tx < mapWidth && ty >= 0 && ty < mapHeight) {
                int tile = compressBuffer[ty * mapWidth + tx] & 0xff;
                // An off-map neighbour is -1, whose high nibble 0xf0 never matches 144, so map
                // edges need no further check.
                int left = tx < 1 ? -1: compressBuffer[ty * mapWidth + tx - 1] & 0xff;
                int right = tx >= mapWidth - 1 ? -1: compressBuffer[ty * mapWidth + tx + 1] & 0xff;
                int tileId = -1, id;
                // A tile with high nibble 144 carries an item id in its low nibble. The neighbour
                // in the direction of motion is checked before the tile underfoot.
                if (actor.velocityX < 0 && (left & 0xf0) == 144) {
                    tileId = left;
                } else if (actor.velocityX > 0 && (right & 0xf0) == 144) {
                    tileId = right;
                } else if ((tile & 0xf0) == 144) {
                    tileId = tile;
                }
                if (tileId >= 0) {
                    hudMode = id = tileId & 0xf;
                    // itemTable rows are 6 ints, and field 3 is a state: 0 shows hud 5 and 1 shows
                    // hud 4. State 2 turns into 1 once blocked[id*2] is 1, and that flag is then
                    // cleared.
                    if (itemTable[id * 6 + 3] == 0) {
                        hudVisible = 5;
                        return;
                    }
                    if (itemTable[id * 6 + 3] == 2) {
                        if (blocked[id * 2] == 1) {
                            itemTable[id * 6 + 3] = 1;
                            blocked[id * 2] = 0;
                        }
                    }
                    if (itemTable[id * 6 + 3] == 1) {
                        hudVisible = 4;
                        return;
                    }
                }
                // An item tile in any other state falls through to this check, which looks only at
                // the tile underfoot.
                if ((tile & 0xf0) == 96) {
                    hudVisible = 3;
                    hudMode = tile & 0xf;
                    return;
                }
            }
        }
        // Every other case, including an off-map player or an ended chase, hides the hud.
        hudVisible = 0;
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
}
