import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] pixelBuffer;
    public static int bufferWidth;
    public static int bonusCount;
    public static final byte[] IDAT_TYPE = "IDAT".getBytes();
    public static byte[] readBuffer = new byte[4096];
    public static byte[] codeBuffer = new byte[3402];
    public static int menuOffset;
    public static int lastIndex;
    public static PlayerListener noopPlayerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String eventName, Object data) {
        }
    };
    public static int currentColor;
    public static int cachedFontIndex = -1;
    public static int cachedFontStamp = -1;
    public static int clipX = 0;
    public static int clipY = 0;
    public static int frameCount2;
    public static int elapsedTime;
    public static int elapsedMillis;
    public static int cursorPos;
    public static int[] dataOffsets;
    public static String[] strings = new String[302];
    public static int[] slotValues = new int[20];
    public static boolean[] flagTable2 = new boolean[72];
    public static Graphics graphics;
    public static ByteArrayOutputStream bytesOut;
    public static DataOutputStream dataOut;
    public static DataInputStream assetStream;
    public static int[] fontColors = new int[5];
    public static int battleRound;
    public static short[] lineOffsets = new short[200];
    public static int eventIndex;
    public static int eventArg;
    public static int menuState;
    public static short[][] dataBlocks;
    public static short[] sfxParams;
    public static Actor[] sprites;
    public static int collectibleCount;
    public static int stageIndex;
    public static int[] recipeIds;
    public static int[] levelTypes;
    public static boolean hasAllCollectibles;
    public static int bonusTime;
    public static boolean chestOpened;
    public static int itemSelect;
    public static int selectedIconId;
    public static int currentLevel2;
    public static int lastSelected;
    public static int[] partyPos;
    public static int[] counters;
    public static int[] partyState;
    public static short[] bytecode;
    public static int completedMask;
    public static int currentTick;
    public static int clockMillis;
    public static boolean gameOver;
    public static int hintShown;

    private static void drawStageBar() {
        int collected = counters[4];
        int total = collectibleCount;
        int remaining = recipeIds[levelTypes[stageIndex] + 1] - clockMillis / 1000;
        int timeLimit = recipeIds[levelTypes[stageIndex] + 1];
        int bonus = 0;
        if (bonusTime >= 0) {
            bonus = bonusTime;
        }
        int threshold = timeLimit - bonus;
        boolean notAllCollected = !hasAllCollectibles;
        boolean countReached = collected == total;
        int elapsed;
        if ((elapsed = elapsedMillis - lastSelected) < 0) {
            return;
        }
        // The box stays hidden above the screen for the first 250 ms after lastSelected. All later
        // timings (500, 1000, 1500) count from that point.
        elapsed -= 250;
        if (elapsed < 0) {
            elapsed = 0;
        }
        boolean bonusReached = remaining > threshold || bonusTime < 0 && remaining > 0;
        int lineCount;
        // This must match the test at line 154, so the box is tall enough for the third line drawn
        // there.
        if (!chestOpened && countReached && notAllCollected && !gameOver || chestOpened && bonusReached) {
            lineCount = 3;
        } else {
            int extraLine = 0;
            if (chestOpened || stageIndex != 4) {
                extraLine = 1;
            }
            lineCount = extraLine + 1;
        }
        // Each line is 19 px, plus 10 px of padding; for example, 3 lines give 67.
        int boxHeight = lineCount * 19 + 10;
        int boxTop = 38;
        // Lowers boxTop from 38 only as far as needed to keep the box above the bottom text row.
        if (38 > 218 - getFontHeight(1024) - boxHeight - 1) {
            boxTop = 218 - getFontHeight(1024) - boxHeight - 1;
        }
        // the box slides in from above during the first 250 ms
        int y = -77 + (77 + boxTop) * (elapsed < 250 ? elapsed : 250) / 250;
        fillBox(5, y, 166, boxHeight, 13673590, 7293478, true);
        graphics.setColor(16776960);
        currentColor = 0;
        y += 5;
        if (gameOver) {
            if (elapsed >= 500) {
                graphics.setColor(0);
                currentColor = 16777215;
                drawArrowedLabel(297, y);
            }
        } else {
            String title = new StringBuffer().append(strings[296]).toString();
            int titleWidth = textWidth(1024, title);
            if (elapsed < 500) {
                // reveal the title letter by letter, the newest letter bouncing
                int shown = elapsed * title.length() / 500;
                // phase runs from -5 to 4 within each letter's time slice, so bounce rises from 0
                // to 5 and falls back.
                int phase = elapsed % (500 / title.length()) * 10 / (500 / title.length()) - 5;
                int bounce = 5 - phase * phase / 5;
                String head = title.substring(0, shown <= title.length() ? shown : title.length());
                int headWidth = textWidth(1024, head);
                drawText(1024, head, 88 - titleWidth / 2, y, 20);
                if (shown < title.length()) {
                    drawText(1024, title.substring(shown, shown + 1), 88 - titleWidth / 2 + headWidth, y - bounce, 20);
                }
            } else {
                drawText(1024, title, 88 - titleWidth / 2, y, 20);
            }
        }
        y += 19;
        if (elapsed >= 1000) {
            if (chestOpened) {
                // The time is shown as m:ss; for example, remaining 65 and threshold 120 give
                // "1:05/2:00".
                String timeText = new StringBuffer().append(remaining / 60).append(':').append(remaining % 60 < 10 ? "0" : "")
                        .append(remaining % 60).append('/').append(threshold / 60).append(':').append(threshold % 60 < 10 ? "0" : "")
                        .append(threshold % 60).toString();
                // Centers the 13 px icon, a 4 px gap and the text in the 176 px width; x += 17
                // then skips the icon and gap.
                int x = (176 - (counterWidth(timeText) + 13 + 4)) / 2;
                drawTile(28, x, y, 20, 0);
                x += 17;
                drawCounter(timeText, x, y + 1, true);
            } else if (stageIndex < 4) {
                String countText = new StringBuffer().append(collected).append('/').append(total).toString();
                int x = (176 - (counterWidth(countText) + 13 + 4)) / 2;
                drawTile(27, x, y, 20, 0);
                x += 17;
                drawCounter(countText, x, y + 2, false);
            }
        }
        if (!chestOpened && countReached && notAllCollected && !gameOver || chestOpened && bonusReached) {
            y += 19;
            if (elapsed >= 1500) {
                graphics.setColor(0);
                currentColor = 16777215;
                drawArrowedLabel((chestOpened ? 1 : 0) + 297, y);
                if (elapsed - cursorPos < 1500) {
                    hintShown = (chestOpened ? 1 : 0) + 22;
                }
            }
        }
    }

    private static void drawArrowedLabel(int stringIndex, int y) {
        String label = new StringBuffer().append(strings[stringIndex]).toString();
        int labelWidth = textWidth(1024, label);
        // The total width is the label plus 42 px: 21 px before the label and the second arrow 4
        // px after it.
        int x = (176 - (labelWidth + 42)) / 2;
        int frame;
        // The frame index ping-pongs 0,1,2,2,1,0 every 100 ms, picking tiles 24 to 26.
        if ((frame = elapsedMillis / 100 % 6) > 2) {
            frame = 5 - frame;
        }
        frame += 24;
        drawTile(frame, x, y, 20, 0);
        x += 21;
        drawText(1024, label, x, y + 1, 20);
        drawTile(frame, x + (labelWidth + 4), y, 20, 0);
    }

    private static int getItemColor(int itemType, int part) {
        switch (itemType) {
            case 1:
                if (part == 1) {
                    // Packs the icon width plus 5 into the high 16 bits and its height into the
                    // low 16.
                    return selectedIconId >= 0 ? (readEntryWidth(selectedIconId) + 5 << 16) | readEntryHeight(selectedIconId) : 0;
                }

                return part == 4 ? 851984 : 10223619;
            default:
                return 0;
        }
    }

    private static void drawItemIcon(int itemType, int part, int x, int y) {
        if (itemType == 1) {
            if (part == 1) {
                if (selectedIconId >= 0) {
                    // The id's bits above 11 pick the data block and its low 11 bits the entry;
                    // the animation advances one frame every 500 ms.
                    drawSpriteInIf(selectedIconId, elapsedMillis / 500 % dataBlocks[selectedIconId >>> 11][dataBlocks[selectedIconId >>> 11][(selectedIconId & 2047) + 1]], x + 3, y + 3, 20, 0);
                }

            } else if (part == 4) {
                drawTile(27, x, y, 20, 0);
            } else {
                // Shifting right and masking with 0x7F7F7F halves each RGB channel, giving a
                // darker shade.
                graphics.setColor(sprites[currentLevel2].bitDepth[0] >> 1 & 8355711);
                graphics.drawLine(x, y, x + (176 - 20), y);
            }
        }
    }

    private static int getFontId() {
        return 1024;
    }

    private static int getTextColor(int style, int part) {
        if (style == 3) {
            return 13673590;
        } else if (style == 2) {
            return 13673590;
        } else {
            currentColor = 0;
            if (style == 1 && currentLevel2 >= 0) {
                switch (part) {
                    case 1:
                        return sprites[currentLevel2].bitDepth[3];
                    case 2:
                        return sprites[currentLevel2].bitDepth[4];
                }
            } else {
                switch (part) {
                    case 1:
                        return 16776960;
                    case 2:
                        return 16737792;
                }
            }

            // Parts from 11 up are list rows; the row equal to itemSelect is highlighted.
            return part - 11 == itemSelect ? 16776960 : 16777215;
        }
    }

    private static void initBuffers() {
        // 512 ints are 8 slots of 64 stack entries, and 24 ints are 8 slots of 3 state fields.
        partyPos = new int[512];
        counters = new int[64];
        partyState = new int[24];
        bytecode = null;
        resetBattle();
    }

    private static void resetStage(int entry, int variant) {
        if (bytecode != null) {
            bytecode = null;
        }

        // Each resource is described by three consecutive dataOffsets values starting at 165.
        bytecode = readShortResource(dataOffsets[165 + (readEntryIndex(entry) + 1 + variant * 2 + 1) * 3], dataOffsets[165 + ((readEntryIndex(entry) + 1 + variant * 2 + 1) * 3 + 1)], dataOffsets[165 + ((readEntryIndex(entry) + 1 + variant * 2 + 1) * 3 + 2)], (short[]) null);

        // Counters 0 to 10 survive a stage reset; all the rest are cleared.
        for (int i = 11; i < counters.length; ++i) {
            counters[i] = 0;
        }

        for (int i = 0; i < partyState.length; ++i) {
            partyState[i] = 0;
        }

        completedMask = 0;

        for (int i = 0; i < sfxParams.length; ++i) {
            sfxParams[i] = 0;
        }

    }

    private static int findFreeSlot() {
        for (int slot = 0; slot < 8; ++slot) {
            if (partyState[slot * 3] == 0) {
                return slot;
            }
        }

        return -1;
    }

    // Each of the 8 slots owns 64 ints of partyPos; the four arguments are pushed onto its stack.
    private static void enqueueEvent(int script, int arg1, int arg2, int arg3, int arg4) {
        int slot;
        // When all 8 slots are busy, the event is dropped without notice.
        if ((slot = findFreeSlot()) >= 0) {
            int pos = slot * 64;
            partyPos[pos++] = arg1;
            partyPos[pos++] = arg2;
            partyPos[pos++] = arg3;
            partyPos[pos++] = arg4;
            // The slot is marked busy before running, so any enqueue made while the script runs
            // picks a different slot.
            partyState[slot * 3] = 1;
            runBytecode(script, pos, slot * 64, (slot + 1) * 64 - 1, slot);
        }

    }

    private static void enqueueAt(int script, int arg2, int arg3, int arg4) {
        enqueueEvent(script, 0, arg2, arg3, arg4);
    }


    private static void enqueueValue(int script, int arg3, int arg4) {
        enqueueEvent(script, 0, 0, arg3, arg4);
    }

    private static void enqueueFlag(int script, int arg4) {
        enqueueEvent(script, 0, 0, 0, arg4);
    }

    private static void enqueueType(int script) {
        enqueueEvent(script, 0, 0, 0, 0);
    }


    private static void updateQueues() {
        for (int slot = 0; slot < 8; ++slot) {
            updateSlot(slot);
        }

    }

    /**
     * Each slot keeps three ints in partyState: [0] is 0 when free, otherwise its stack position
     * in partyPos; [1] is the tick after which it resumes (0 means not waiting); [2] is a value to
     * hand back on resume.
     */
    private static void updateSlot(int slot) {
        if (partyState[slot * 3] > 0 && partyState[slot * 3 + 1] < currentTick && partyState[slot * 3 + 1] > 0) {
            int pos = partyState[slot * 3];
            // Pops the four saved values in reverse of the order they were pushed: the push-result
            // flag, end bound, start bound, then script.
            int pushResult = partyPos[--pos];
            int end = partyPos[--pos];
            int start = partyPos[--pos];
            int script = partyPos[--pos];
            // A nonzero flag means the resumed script expects a result, so the value left by
            // markSlotBits is pushed first.
            if (pushResult != 0) {
                partyPos[pos++] = partyState[slot * 3 + 2];
            }

            runBytecode(script, pos, start, end, slot);
        }

    }

    private static void markSlotBits(int mask, int value) {
        for (int slot = 0; slot < 8; ++slot) {
            // Bit i of mask addresses slot i. Only slots not already waiting are changed, and wake
            // tick 1 lets them resume on the next update once currentTick passes 1.
            if ((mask & 1) == 1 && partyState[slot * 3 + 1] == 0) {
                partyState[slot * 3 + 1] = 1;
                partyState[slot * 3 + 2] = value;
            }

            mask >>= 1;
        }

    }

    private static void markSlots(int mask) {
        markSlotBits(mask, 0);
    }

}
