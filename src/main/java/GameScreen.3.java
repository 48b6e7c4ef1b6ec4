import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] sharedValues;
    public static int primaryValue;
    public static int secondaryValue;
    public static final byte[] PLTE_CHUNK = "PLTE".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static byte[] pngBuffer = new byte[3402];
    public static int bufferLength;
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object eventData) {}
    };
    public static int progressCount;
    public static int currentSlot = -1;
    public static boolean pendingAction;
    public static boolean paused;
    public static DataInputStream dataIn;
    public static int[] slotValues = new int[20];
    public static boolean[] stateFlags = new boolean[72];
    public static Graphics graphics;
    public static DataInputStream extraIn;
    public static boolean gameStarted;
    public static boolean inGame;
    public static int[] extraValues = new int[5];
    public static String mapName;
    /**
     * These are six shorts per text run (start index, length, x, y, width, height) or one negative
     * font or colour marker. The array holds at most 200 runs.
     */
    public static short[] mapTiles = new short[1200];
    /**
     * This holds the y offset of each layout line, starting at 0, with at most 200 entries.
     */
    public static short[] lineOffsets = new short[200];
    /**
     * Each image takes four shorts: id, x, y and height, so at most 20 images fit.
     */
    public static short[] imageRuns = new short[80];
    /**
     * Each highlighted range takes three shorts: line index, top y, and height including a 2-pixel
     * margin.
     */
    public static short[] eventTable = new short[200];
    public static int questStep;
    public static int imageRunCount;
    public static int maxScroll;
    public static int highlightCount;
    public static int animTimer;
    public static int eventIndex;
    public static int textHeight;
    public static int menuState;
    public static int messageX;
    public static int dialogY;
    public static int lastKey;
    public static int attackPower;
    public static int defensePower;
    public static String dialogText;
    public static int maxLineWidth;
    public static int bannerY;
    public static boolean dialogOpen2;
    public static short[][] dataBlocks;
    public static int[] decodeScratch = new int[12];
    public static int lockCount;
    public static short[] colliderMap;
    public static short[] heightMap;

    private static void layoutText(int menuId, int fontId, String text, int maxWidth, int layoutMode, boolean remember, boolean isCentered) {
        bannerY = 0;
        animTimer = 0;
        int textStartTime = (int) System.currentTimeMillis();
        dialogOpen2 = false;
        // When remember is set, the call arguments are kept in these static fields.
        if (remember) {
            messageX = menuId;
            lastKey = fontId;
            attackPower = maxWidth;
            defensePower = layoutMode;
            dialogText = text;
        }
        menuState = menuId;
        mapName = null;
        mapName = text;
        eventIndex = layoutMode;
        questStep = 0;
        maxScroll = 0;
        maxLineWidth = 0;
        int textRunPos = 0;
        int pos = 0;
        int startX = 0;
        int lineY = 0;
        int lineHeight = getFontHeight(fontId);
        int spaceWidth = textWidth(fontId, " ");
        int rowHeight = 0;
        int alignMode = isCentered ? 2 : 0;
        lineOffsets[0] = 0;
        int lineCount = 1;
        int cursorX = 0;
        int lineRight = maxWidth;
        int imageRunPos = 0;
        int floatLeft = 0;
        int floatRight = lineRight;
        int floatBottom = -1;
        int vAlignImagePos = 0;
        int hAlignImagePos = 0;
        int indent = 0;
        int tabWidth;
        // tabWidth is at least 1, so the tab arithmetic never divides by zero.
        if ((tabWidth = maxWidth / 8) == 0) {
            tabWidth = 1;
        }
        int wordWidth = 0;
        int vAlignTextPos = 0;
        boolean alignChanged = false;
        int hAlignTextPos = 0;
        int lineStartX = 0;
        int lineEndX = 0;
        int nextAlign = alignMode;
        int length = text.length();
        highlightCount = 0;
        boolean highlightOpen = false;
        short highlightLine = 0;
        short highlightY = 0;
        while (pos < length) {
            // keep the screen alive during long layouts
            if ((!gameStarted || !inGame && gameStarted) && (int) (System.currentTimeMillis() - textStartTime) > 250) {
                showLoadingNow();
                textStartTime = (int) System.currentTimeMillis();
            }
            char ch = text.charAt(pos);
            pos++;
            boolean forceNewLine = false;
            boolean paragraphEnd = false;
            switch (ch) {
                case '\t':
                    if (alignMode == 1) {
                        // In right-aligned text a tab moves the right edge left to the previous
                        // tab stop, measured from maxWidth. With maxWidth 240 and tabWidth 30, 240
                        // becomes 210 and 200 becomes 180.
                        lineRight = maxWidth + (lineRight - maxWidth - tabWidth) / tabWidth * tabWidth;
                        break;
                    }
                    // This is the next tab stop strictly after the cursor: with tabWidth 30, 45
                    // goes to 60 and 60 goes to 90.
                    cursorX = (cursorX + tabWidth) / tabWidth * tabWidth;
                    break;

                case '\n':
                    indent = 0;
                    if (lineY < floatBottom - rowHeight) {
                        lineY = floatBottom - rowHeight;
                    }
                    floatBottom = -1;
                    forceNewLine = true;
                    paragraphEnd = true;
                    break;

                // tags of the form <code><number>':' : font, inline image, colour, block image
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c': {
                    int tagStart = pos - 1;
                    int tagValue = 0;
                    // The number is read as decimal digits up to ':', with no end-of-text check,
                    // so every tag must be closed by ':'.
                    for (; text.charAt(pos) != ':'; pos++) {
                        tagValue = tagValue * 10 + (text.charAt(pos) - 48);
                    }
                    pos++;
                    if (ch != '\u0019' && ch != '\u001c') {
                        if (ch == '\u001b') {
                            // Markers are single negative shorts, so the drawing walk can tell
                            // them from six-short text runs, which start with a non-negative
                            // index. Colour tags are offset by 16383, so font tags must stay below
                            // 16383 to read back as fonts.
                            mapTiles[textRunPos++] = (short) -(tagValue + 1 + 16383);
                            break;
                        }
                        mapTiles[textRunPos++] = (short) -(tagValue + 1);
                        spaceWidth = textWidth(fontId = getFontId(), " ");
                        lineHeight = getFontHeight(fontId);
                        if (cursorX == lineStartX) {
                            rowHeight = lineHeight;
                        }
                        break;
                    }
                    int iconSize = getIconSize(menuId, tagValue);
                    int runW = iconSize >> 16 & 0xFFFF;
                    int runH = iconSize & 0xFFFF;
                    if (ch == '\u0019') {
                        startX = cursorX;
                        if ((cursorX += runW) > lineRight && maxWidth - indent >= runW) {
                            // Rewinding to the tag makes the outer loop read it again at the start
                            // of the next line. This only happens when the image fits a full line
                            // minus the indent, so a wider image cannot repeat forever.
                            pos = tagStart;
                            forceNewLine = true;
                            break;
                        }
                        imageRuns[imageRunPos++] = (short) tagValue;
                        imageRuns[imageRunPos++] = (short) startX;
                        imageRuns[imageRunPos++] = (short) lineY;
                        imageRuns[imageRunPos++] = (short) runH;
                        if (rowHeight < runH) {
                            rowHeight = runH;
                        }
                        lineEndX = cursorX;
                        if (pos == length) {
                            forceNewLine = true;
                        }
                        break;
                    }
                    if (cursorX == 0) {
                        switch (alignMode) {
                            case 0:
                                startX = 0;
                                floatLeft = runW;
                                cursorX = runW;
                                break;

                            case 1: {
                                int imageLeft = maxWidth - runW;
                                startX = imageLeft;
                                floatRight = imageLeft;
                                lineRight = imageLeft;
                                break;
                            }

                            // A centred block image takes rows of its own. Extra line offsets
                            // every lineHeight inside it let scrolling stop within the image.
                            case 2:
                                startX = (maxWidth - runW) / 2;
                                rowHeight = runH;
                                forceNewLine = true;
                                paragraphEnd = true;
                                for (int y = lineHeight; y < runH; y += lineHeight) {
                                    lineOffsets[lineCount] = (short) (lineY + y);
                                    lineCount++;
                                }
                                break;

                            default:
                                break;
                        }
                        lineStartX = cursorX;
                        // Text beside a left or right block image flows around it until lineY
                        // passes floatBottom, which leaves a 2-pixel gap under the image.
                        floatBottom = lineY + runH + 2;
                        imageRuns[imageRunPos++] = (short) tagValue;
                        imageRuns[imageRunPos++] = (short) startX;
                        imageRuns[imageRunPos++] = (short) lineY;
                        imageRuns[imageRunPos++] = (short) runH;
                        vAlignImagePos = imageRunPos;
                        hAlignImagePos = imageRunPos;
                        break;
                    }
                    indent = 0;
                    forceNewLine = true;
                    paragraphEnd = true;
                    // A block image that is not at the start of a line ends the current line first
                    // and is then read again from its tag.
                    pos = tagStart;
                    break;
                }

                // alignment: left, right, centre
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    alignChanged = true;
                    // Codes 0x14 to 0x16 map to alignMode 0, 1 and 2.
                    nextAlign = ch - 20;
                    if (isCentered && alignMode == 1 && nextAlign == 0 && cursorX > lineStartX) {
                        forceNewLine = true;
                    }
                    if (alignMode == 2 && nextAlign != 2 && cursorX > lineStartX) {
                        forceNewLine = true;
                    }
                    break;

                // start or end of a highlighted range
                case '\u0018':
                    if (highlightOpen) {
                        eventTable[highlightCount++] = highlightLine;
                        eventTable[highlightCount++] = highlightY;
                        eventTable[highlightCount++] = (short) (lineY - highlightY + rowHeight + 2);
                        highlightOpen = false;
                        break;
                    }
                    highlightLine = (short) (lineCount - 1);
                    highlightY = (short) lineY;
                    highlightOpen = true;
                    break;

                case '\u001a':
                    // Wrapped lines start at this x until the next newline resets indent.
                    indent = cursorX;
                    break;

                case ' ':
                    // Spaces at a line start add no width, and a run of spaces counts as one.
                    if (cursorX > lineStartX) {
                        cursorX += spaceWidth;
                    }
                    for (; pos < length && text.charAt(pos) == ' '; pos++) {}
                    break;

                default: {
                    pos--;
                    int wordStart = pos;
                    int lastFitEnd = -1;
                    int spaceLeft = lineRight - cursorX;
                    boolean breakAfter = false;
                    int fullLineWidth = floatRight - floatLeft - indent;
                    // The run keeps growing across spaces while it still fits, so one run can hold
                    // several words. lastFitEnd remembers the last space at which it still fitted,
                    // and on overflow the run is cut back there.
                    for (; pos <= length; pos++) {
                        int next;
                        if ((next = pos == length ? -1 : (int) text.charAt(pos)) == 32 || next == 10 || next == 9
                                || next >= 19 && next <= 28 || next == -1) {
                            int width;
                            if ((width = textWidth(fontId, text.substring(wordStart, pos))) > spaceLeft) {
                                if (lastFitEnd >= 0) {
                                    pos = lastFitEnd;
                                    // breakAfter ends the line after this run only when the word
                                    // that did not fit would fit on a full line. Otherwise the
                                    // line stays open and that word is cut on it.
                                    if (next == 32 && width - wordWidth < fullLineWidth) {
                                        breakAfter = true;
                                    }
                                    break;
                                }
                                // A word with no earlier fit moves to a fresh line when the
                                // current line is partly used and the word fits on a full line.
                                if (spaceLeft < fullLineWidth && width < fullLineWidth) {
                                    pos = wordStart;
                                    forceNewLine = true;
                                    break;
                                }
                                // the word is too long for any line: cut it where it stops fitting
                                pos = wordStart + 1;
                                int partWidth;
                                int fitWidth = partWidth = textWidth(fontId, text.substring(wordStart, pos));
                                for (; partWidth < spaceLeft; partWidth = textWidth(fontId, text.substring(wordStart, pos))) {
                                    pos++;
                                    fitWidth = partWidth;
                                }
                                wordWidth = fitWidth;
                                // If not even one character fits, the line ends, unless that
                                // character is wider than a full line. In that case it is placed
                                // anyway, so pos always advances.
                                if (wordStart == --pos) {
                                    if (partWidth < fullLineWidth) {
                                        forceNewLine = true;
                                        break;
                                    }
                                    pos++;
                                    wordWidth = textWidth(fontId, text.substring(wordStart, pos));
                                }
                                break;
                            }
                            lastFitEnd = pos;
                            wordWidth = width;
                            if (next != 32) {
                                // Before a tag, tab or newline, trailing spaces are dropped from
                                // the run and its width is measured again. The outer loop then
                                // reads those spaces through the space case.
                                for (; text.charAt(pos - 1) == ' '; pos--) {}
                                int trimmedWidth = 0;
                                if (pos > wordStart) {
                                    trimmedWidth = textWidth(fontId, text.substring(wordStart, pos));
                                }
                                wordWidth = trimmedWidth;
                                break;
                            }
                        }
                    }
                    if (!forceNewLine) {
                        startX = cursorX;
                        lineEndX = cursorX += wordWidth;
                        mapTiles[textRunPos++] = (short) wordStart;
                        mapTiles[textRunPos++] = (short) (pos - wordStart);
                        mapTiles[textRunPos++] = (short) startX;
                        mapTiles[textRunPos++] = (short) lineY;
                        mapTiles[textRunPos++] = (short) wordWidth;
                        mapTiles[textRunPos++] = (short) lineHeight;
                        if (breakAfter) {
                            forceNewLine = true;
                        }
                        if (rowHeight < lineHeight) {
                            rowHeight = lineHeight;
                        }
                    }
                    break;
                }
            }
            if (pos == length) {
                forceNewLine = true;
            }
            if (alignChanged || forceNewLine) {
                if (maxLineWidth < cursorX) {
                    maxLineWidth = cursorX;
                }
                if (alignMode != 0) {
                    // shift the runs of this line for right or centre alignment
                    int shift = lineRight - lineEndX;
                    if (alignMode == 2) {
                        shift = (shift + 1) / 2;
                    }
                    while (hAlignTextPos < textRunPos) {
                        if (mapTiles[hAlignTextPos] >= 0) {
                            mapTiles[hAlignTextPos + 2] += shift;
                            hAlignTextPos += 6;
                            continue;
                        }
                        hAlignTextPos++;
                    }
                    for (; hAlignImagePos < imageRunPos; hAlignImagePos += 4) {
                        imageRuns[hAlignImagePos + 1] += shift;
                    }
                    // When alignment changes mid-line, the part already placed keeps its shift,
                    // and cursorX and lineRight are reset so the rest of the line uses only the
                    // leftover space.
                    if (alignMode == 1) {
                        maxLineWidth = lineRight;
                        cursorX = lineStartX;
                        lineRight = lineStartX + shift;
                    } else if (nextAlign == 1) {
                        cursorX = lineEndX;
                    } else {
                        cursorX = lineStartX;
                        lineRight -= lineEndX;
                    }
                } else {
                    // Left-aligned runs need no shift. The positions just move past them so a
                    // later right or centre shift leaves them alone.
                    hAlignTextPos = textRunPos;
                    hAlignImagePos = imageRunPos;
                }
                lineStartX = cursorX;
                alignChanged = false;
                alignMode = nextAlign;
            }
            if (forceNewLine) {
                // centre the runs of the finished line vertically
                while (vAlignTextPos < textRunPos) {
                    if (mapTiles[vAlignTextPos] >= 0) {
                        // Each run is centred in the row height, which is the tallest item on the
                        // line. A 14-pixel run in a 20-pixel row moves down 3.
                        mapTiles[vAlignTextPos + 3] += (rowHeight - mapTiles[vAlignTextPos + 5]) / 2;
                        vAlignTextPos += 6;
                        continue;
                    }
                    vAlignTextPos++;
                }
                for (; vAlignImagePos < imageRunPos; vAlignImagePos += 4) {
                    imageRuns[vAlignImagePos + 2] += (rowHeight - imageRuns[vAlignImagePos + 3]) / 2;
                }
                lineY += rowHeight;
                if (paragraphEnd) {
                    lineY += 0;
                }
                rowHeight = lineHeight;
                // Once the line is below floatBottom the full width returns. Otherwise the line
                // starts at the larger of the indent and the left float's edge.
                if (lineY > floatBottom) {
                    cursorX = indent;
                    lineRight = maxWidth;
                    floatLeft = 0;
                    floatRight = maxWidth;
                } else {
                    cursorX = indent > floatLeft ? indent : floatLeft;
                    lineRight = floatRight;
                }
                lineStartX = cursorX;
                lineEndX = cursorX;
                lineOffsets[lineCount] = (short) lineY;
                lineCount++;
            }
        }
        // Lines are appended until lineY passes the last block image, so textHeight and the scroll
        // range cover it.
        while (lineY <= floatBottom) {
            lineY += lineHeight;
            lineOffsets[lineCount] = (short) lineY;
            lineCount++;
        }
        textHeight = lineY;
        questStep = textRunPos;
        imageRunCount = imageRunPos;
        animTimer = lineCount;
        // first line from which the rest fits into the visible height
        while (lineCount > 1) {
            lineCount--;
            if (lineOffsets[animTimer - 1] - lineOffsets[lineCount - 1] > layoutMode) {
                lineCount++;
                break;
            }
        }
        maxScroll = lineCount;
        // dialogOpen2 turns true only here, after every buffer is complete, and drawLayout draws
        // nothing before then.
        dialogOpen2 = true;
        paused = false;
    }

    /**
     * Draws the runs that fall in a window eventIndex pixels high, starting at line startLine.
     * Runs are stored in y order, so the walk stops at the first run below the window.
     */
    private static void drawLayout(int fontId, int offsetX, int offsetY, int startLine) {
        if (!dialogOpen2) {
            return;
        }
        int savedColor = graphics.getColor();
        int defaultFontId = fontId;
        int mapTilesIndex = 0;
        short startLineY = lineOffsets[startLine];
        while (mapTilesIndex < questStep) {
            // Markers are applied even for runs outside the window, so font and colour stay right
            // for later runs.
            if (mapTiles[mapTilesIndex] >= 0) {
                int drawY;
                if ((drawY = mapTiles[mapTilesIndex + 3] - startLineY) >= 0 && drawY <= eventIndex - mapTiles[mapTilesIndex + 5]) {
                    int textY = drawY + offsetY;
                    int drawX = offsetX + mapTiles[mapTilesIndex + 2];
                    short textStart = mapTiles[mapTilesIndex];
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    drawText(fontId, mapName.substring(textStart, textStart + mapTiles[mapTilesIndex + 1]), drawX, textY, 20);
                } else if (drawY >= 0) {
                    break;
                }
                mapTilesIndex += 6;
                continue;
            }
            int code;
            if ((code = -mapTiles[mapTilesIndex] - 1) < 16383) {
                // Code 0 restores the font passed in, and colour code 0 restores the colour saved
                // at entry.
                fontId = code == 0 ? defaultFontId : getFontId();
            } else {
                code -= 16383;
                graphics.setColor(code == 0 ? savedColor : getTextColor(menuState, code));
            }
            mapTilesIndex++;
        }
        for (int imageIndex = 0; imageIndex < imageRunCount; imageIndex += 4) {
            int drawY;
            // Images are drawn when any part is inside the window, while text must fit entirely.
            if ((drawY = imageRuns[imageIndex + 2] - startLineY) >= -imageRuns[imageIndex + 3] && drawY < eventIndex) {
                int drawX = offsetX + imageRuns[imageIndex + 1];
                drawItemIcon(menuState, imageRuns[imageIndex], drawX, drawY + offsetY);
            } else if (drawY >= 0) {
                break;
            }
        }
        graphics.setColor(savedColor);
    }

    /**
     * Moves bannerY by one for key codes 2 and 4, keeping it within 0 to dialogY. Returns false
     * only when the step was clamped; other codes return true with no change.
     */
    private static boolean isSelectable(int keyCode) {
        if (keyCode == 2) {
            ++bannerY;
            if (bannerY > dialogY) {
                bannerY = dialogY;
                return false;
            }
        } else if (keyCode == 4) {
            --bannerY;
            if (bannerY < 0) {
                bannerY = 0;
                return false;
            }
        }
        return true;
    }

    private static void loadChunk(int chunk, int entryCount) {
        try {
            int index;
            if (dataBlocks == null) {
                dataBlocks = new short[11][];
            }
            if (dataBlocks[chunk] != null) {
                return;
            }
            // The slot is set before reading, so a read that throws leaves the partly read array
            // in place and later calls do not load it again.
            dataBlocks[chunk] = new short[1 + entryCount];
            openDataStream("k" + chunk, 0L);
            for (index = 0; index < entryCount; dataBlocks[chunk][index++] = dataIn.readShort());
            closeDataStream();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * The top bits of id pick the block and the low 11 bits pick the entry. The index at 1+entry
     * gives the record offset, with width at +3 and height at +4. Example: id 0x1805 is block 3,
     * entry 5.
     */
    private static short readEntryWidth(int id) {
        int chunkId = id >>> 11;
        return dataBlocks[chunkId][3 + dataBlocks[chunkId][1 + (id & 0x7FF)]];
    }

    private static short readEntryHeight(int id) {
        int chunkId = id >>> 11;
        return dataBlocks[chunkId][4 + dataBlocks[chunkId][1 + (id & 0x7FF)]];
    }

    private static void decodeChunk(int chunkId) {
        short[] dataForChunkId = dataBlocks[chunkId >>> 11];
        short[] cellIndex = null;
        heightMap = new short[1000];
        int pass = 0;
        // first pass counts records per 88x110 cell, second pass fills the packed lists
        while (pass < 2) {
            int readPos = dataForChunkId[1 + (chunkId & 0x7FF)];
            short runCodeWidth = dataForChunkId[readPos++];
            readPos += 2;
            // Cell counts round up: a width of 300 gives 4 columns of 88, and a height of 200
            // gives 2 rows of 110.
            int tileCols = (dataForChunkId[readPos++] + 88 - 1) / 88;
            int tileRows = (dataForChunkId[readPos++] + 110 - 1) / 110;
            if (pass != 0) {
                int listOffset = tileCols * tileRows + 1;
                for (int cell = 0; cell < tileCols * tileRows; cell++) {
                    short cellCount = cellIndex[cell];
                    cellIndex[cell] = (short) listOffset;
                    listOffset += cellCount;
                }
                // The packed array begins with a header of one slot per cell plus one. In the
                // second pass, slot cell+1 is that cell's write cursor, so once filled, cell c's
                // records run from packed[c] up to packed[c+1]. Example: counts 3 and 1 give the
                // header 3, 3, 6, which ends as 3, 6, 7.
                short[] packed = new short[listOffset];
                packed[0] = cellIndex[0];
                for (int cell = 0; cell < tileCols * tileRows; cell++) {
                    packed[cell + 1] = cellIndex[cell];
                }
                cellIndex = packed;
            } else {
                cellIndex = new short[tileCols * tileRows];
            }
            while (true) {
                int recordPos = readPos;
                readPos++;
                int runWideRecordFlag;
                // A header whose low 14 bits are zero ends the list. The low 8 bits give the
                // argument count and the bits above give the kind.
                if ((runWideRecordFlag = dataForChunkId[recordPos] & 0x3FFF) == 0) {
                    pass++;
                    break;
                }
                short code = 0;
                // When runCodeWidth is above 1, a flag short follows. Bit i set means argument i
                // spans runCodeWidth shorts, of which only the first is kept. At most 12 arguments
                // fit decodeScratch.
                if (runCodeWidth > 1) {
                    code = dataForChunkId[readPos++];
                }
                int wideFlags = code;
                int argCount = runWideRecordFlag & 0xFF;
                int argIndex = 0;
                while (argIndex < argCount) {
                    decodeScratch[argIndex] = dataForChunkId[readPos];
                    int argPos = readPos;
                    short step = 1;
                    if ((wideFlags & 1) != 0) {
                        step = runCodeWidth;
                    }
                    readPos = argPos + step;
                    argIndex++;
                    wideFlags >>= 1;
                }
                int rectX = decodeScratch[0];
                int rectY = decodeScratch[1];
                int rectW;
                int rectH;
                switch (runWideRecordFlag >> 8) {
                    case 0:
                    case 3:
                    case 5: {
                        rectW = decodeScratch[3];
                        rectH = decodeScratch[4];
                        break;
                    }
                    case 1: {
                        // In kind 1, argument 2 holds a tile index shifted left by 3, and -1 skips
                        // the record. Low values 1, 3, 6 and 7 (mask 0xca) swap width and height,
                        // and the box is centred on x, y.
                        if (decodeScratch[2] == -1) continue;
                        rectW = tileWidth(decodeScratch[2] >> 3);
                        rectH = tileHeight(decodeScratch[2] >> 3);
                        if (((1 << (decodeScratch[2] & 7)) & 0xca) != 0) {
                            int swap = rectW;
                            rectW = rectH;
                            rectH = swap;
                        }
                        rectX -= rectW >> 1;
                        rectY -= rectH >> 1;
                        break;
                    }
                    case 2: {
                        rectW = readEntryWidth(decodeScratch[2]);
                        rectH = readEntryHeight(decodeScratch[2]);
                        break;
                    }
                    // Kind 4 gives two corners in any order: (50, 80) and (20, 30) become x 20, y
                    // 30, width 30, height 50.
                    case 4: {
                        rectW = decodeScratch[3] - rectX;
                        rectH = decodeScratch[4] - rectY;
                        if (rectW < 0) {
                            rectX += rectW;
                            rectW = -rectW;
                        }
                        if (rectH < 0) {
                            rectY += rectH;
                            rectH = -rectH;
                        }
                        break;
                    }
                    default: {
                        rectX = 0;
                        rectY = 0;
                        rectW = tileCols * 88;
                        rectH = tileRows * 110;
                        break;
                    }
                }
                int rectRight = rectX + rectW;
                int rectBottom = rectY + rectH;
                // Records starting at negative x or y, or reaching past the entry's own width or
                // height, are dropped.
                if (rectX < 0 || rectY < 0 || rectRight > dataForChunkId[dataForChunkId[1 + (chunkId & 0x7FF)] + 3] || rectBottom > dataForChunkId[dataForChunkId[1 + (chunkId & 0x7FF)] + 4]) continue;
                int firstCol = rectX / 88;
                int firstRow = rectY / 110;
                int endCol = (rectRight + 88 - 1) / 88;
                int endRow = (rectBottom + 110 - 1) / 110;
                for (int row = firstRow; row < endRow; ++row) {
                    // A record goes only into every third row and column counted from its first
                    // cell, plus the last row and column. For columns 0 to 6 that is 0, 3 and 6.
                    // Both passes must pick the same cells, or the second pass's cursors run into
                    // the next cell's list.
                    if ((row - firstRow) % 3 != 0 && row != endRow - 1) continue;
                    for (int col = firstCol; col < endCol; ++col) {
                        if ((col - firstCol) % 3 != 0 && col != endCol - 1) continue;
                        if (pass == 0) {
                            cellIndex[row * tileCols + col]++;
                            continue;
                        }
                        cellIndex[cellIndex[row * tileCols + col + 1]++] = (short) recordPos;
                    }
                }
            }
        }
        lockCount = chunkId + 1;
        colliderMap = cellIndex;
    }

    private static void layoutSized(int id, int x, int y, int width, int height, int anchor) {
        layoutBlock(id, 0, x, 0x10000, y, width, height, anchor);
    }
}
