import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

	public static int[] pixelBuffer;

	public static int startRow;

	public static int endRow;

	/** PNG chunk type names. */
	public static final byte[] TRNS_TYPE = "tRNS".getBytes();

	public static final byte[] IEND_TYPE = "IEND".getBytes();

	public static final byte[] IDAT_TYPE = "IDAT".getBytes();

	public static short[][] palettes;

	public static boolean eof = false;

	public static byte[] readBuffer = new byte[4096];

	public static byte[] backBuffer = new byte[3402];

	public static int readEnd;

	public static byte[] codeBuffer = new byte[3402];

	public static Image[] icons = new Image[423];

	public static int[] imageFlags = new int[423];

	public static int readHead = 0;

	public static int extraCounter = 0;

	public static int menuOffset = 0;

	public static int levelIndex = 1;

	public static boolean[] loadedFlags;

	public static int codeLen;

	public static byte[][] dataBlocks;

	public static boolean availKeyLight = false;

	/** Text fonts, selected by the low 7 bits of a font id (0, 1, 2 and 16). */
	public static Font fontSmall = Font.getFont(64, 0, 8);

	public static Font fontMedium = Font.getFont(64, 0, 0);

	public static Font fontLarge = Font.getFont(64, 0, 16);

	public static Font hudFont = Font.getFont(0, 0, 8);

	public static int platform;

	// Font last set on cachedGraphics, and the frame it was set in.
	public static int cachedFontIndex = -1;

	public static int cachedFontStamp = -1;

	public static Graphics cachedGraphics = null;

	public static int bossLevel;

	public static String messageText;

	public static int energy;

	public static int exp;

	public static int floor;

	public static int backMode;

	public static int step;

	public static int posIndex;

	public static int bonusCount;

	public static short startLevel;

	// setFont(Graphics graphics, int font)
	private static void applyFont(Graphics graphics, int font) {
		int index = font & 0x7F;

		if (cachedGraphics == graphics && cachedFontStamp == frameCount2 && cachedFontIndex == index) {
			return;
		}
		cachedGraphics = graphics;
		cachedFontStamp = frameCount2;
		cachedFontIndex = index;

		graphics.setFont(getFontForStyle(index));
	}

	// int getFontHeight(int font)
	private static int getFontHeight(int font) {
		switch (font & 0x7F) {
			case 0x00: return fontSmall.getHeight();
			case 0x01: return fontMedium.getHeight();
			case 0x02: return fontLarge.getHeight();
			case 0x10: return hudFont.getHeight();
		}
		// Unknown font ids give -1, which callers using it in layout arithmetic must allow for.
		return -1;
	}

	// Clip : (x, y, w, h)
	public static int clipX = 0;

	public static int clipY = 0;

	public static int clipW = 176;

	public static int clipH = 219;

	// Set clip rect.
	private static void setClipRect(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;

		applyClip();
	}

	private static void applyClip() {
		graphics.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Width is endX - startX, so the end pixel is not filled and equal ends fill nothing.
	 */
	private static void drawHLine(int startX, int y, int endX) {
		int tmp;

		if (endX < startX) {
			tmp = startX;
			startX = endX;
			endX = tmp;
		}
		graphics.fillRect(startX, y, endX - startX, 1);
	}

	/**
	 * Fills the triangle row by row using edge slopes in 8.8 fixed point. Rows y0 up to but not
	 * including y2 are drawn.
	 */
	private static void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2) {
		// Sort vertices by y
		int tmp;
		if (y1 < y0) {
			tmp = y0; y0 = y1; y1 = tmp;
			tmp = x0; x0 = x1; x1 = tmp;
		}
		if (y2 < y1) {
			tmp = y1; y1 = y2; y2 = tmp;
			tmp = x1; x1 = x2; x2 = tmp;
		}
		if (y1 < y0) {
			tmp = y0; y0 = y1; y1 = tmp;
			tmp = x0; x0 = x1; x1 = tmp;
		}

		// Skips triangles lying wholly above row 0 or below row 219.
		if (y2 < 0 || y0 > 219) {
			return;
		}

		// Scanline fill using 8-bit fixed-point slopes.
		int dy01 = y1 - y0;
		int dy02 = y2 - y0;
		int dy12 = y2 - y1;

		int slope01 = 0, slope02 = 0, slope12 = 0;
		// A 10 px run over 4 rows gives 640, which is 2.5 px per row. Flat edges keep slope 0,
		// which avoids division by zero.
		if (dy01 != 0) slope01 = ((x1 - x0) << 8) / dy01;
		if (dy02 != 0) slope02 = ((x2 - x0) << 8) / dy02;
		if (dy12 != 0) slope12 = ((x2 - x1) << 8) / dy12;

		// First half (y0 to y1)
		int xa = 0, xb = 0;
		for (int y = y0; y < y1; y++) {
			drawHLine(x0 + (xa >> 8), y, x0 + (xb >> 8));
			xa += slope01;
			xb += slope02;
		}

		// Second half (y1 to y2)
		int xc = 0;
		for (int y = y1; y < y2; y++) {
			// The long edge y0..y2 keeps advancing through xb, and the short edge restarts from
			// x1.
			drawHLine(x1 + (xc >> 8), y, x0 + (xb >> 8));
			xc += slope12;
			xb += slope02;
		}
	}

	public static int startTime;

	/** Smoothed game time in milliseconds. */
	public static int elapsedTime;

	/** Raw time since start, in milliseconds. */
	public static int hintTimer;

	public static int countdown;

	private static final int FPS_BUFFER = 4;

	public static int elapsedMillis;

	public static int flashPhase;

	// START FPS
	public static int averageInterval;


	// Initialize start time.
	private static void startTiming() {
		startTime = (int) System.currentTimeMillis();

		elapsedTime = 0;
		hintTimer = 0;
		countdown = 0;

		resetTiming();
	}

	public static int[] frameTimes = new int[4];

	/** Time step of the last frame, in milliseconds. */
	public static int cursorPos;

	/** Flag indicating whether the cursor should be visible (blinking). */
	public static boolean cursorVisible;

	public static int frameCount2;

	public static int lastBlinkTime;

	private static void resetTiming() {
		frameCount2 = 0;
		flashPhase = 0;
		cursorPos = 0;
		elapsedMillis = 0;

		timeFrozen = false;

		elapsedTime = (int) System.currentTimeMillis() - startTime;

		for (int i = 0; i < FPS_BUFFER; i++) {
			frameTimes[i] = 0;
		}

		cursorVisible = true;
		lastBlinkTime = 0;
	}

	public static boolean timeFrozen;

	/**
	 * Advances the smoothed clock elapsedTime and sets cursorPos to this frame's step. The step is
	 * clamped to 10 ms when the raw clock jumped over a second, and to 0 when it would go
	 * backwards.
	 */
	private static void updateTiming() {
		frameCount2++;

		countdown = elapsedTime;
		hintTimer = (int) System.currentTimeMillis() - startTime;

		// Raw time minus the previous smoothed time, used only to detect a jump of more than a
		// second.
		int dt = hintTimer - countdown;

		for (int i = 0; i < FPS_BUFFER - 1; i++) {
			frameTimes[i] = frameTimes[i + 1];
		}
		frameTimes[FPS_BUFFER - 1] = hintTimer;

		if (flashPhase < FPS_BUFFER) flashPhase++;
		if (flashPhase > 1) {
			// Averages over the last flashPhase timestamps, up to 4. With stamps 0, 33, 66, 99
			// this is (99 - 0) / 3 = 33 ms.
			averageInterval = (hintTimer - frameTimes[FPS_BUFFER - flashPhase]) / (flashPhase - 1);
		} else {
			averageInterval = 0;
		}

		cursorPos = elapsedTime;
		elapsedTime += averageInterval;

		int diff = hintTimer - elapsedTime;

		// Pulls the smoothed clock a quarter of the way toward the raw clock. At 93 smoothed and
		// 99 raw it moves to 94.
		elapsedTime += diff >> 2;

		cursorPos = elapsedTime - cursorPos;

		if (dt < -1000 || dt > 1000) {
			cursorPos = 10;
		}
		if (cursorPos < 0) {
			cursorPos = 0;
		}

		if (inGame && !timeFrozen) {
			// Game time only advances while playing and not frozen.
			elapsedMillis += cursorPos;
		}

		// The cursor blink toggles every 300 ms of smoothed time.
		if (elapsedTime - lastBlinkTime > 300) {
			cursorVisible = !cursorVisible;
			lastBlinkTime = elapsedTime;
		}
	}

	/** Option bytes stored in the "ropt" record (index 1 enables vibration). */
	public static byte[] achievementFlags;

	private static void loadOptions() {
		achievementFlags = readRecord("ropt");
		// A missing or wrongly sized record falls back to defaults with bytes 0 and 1 on. Byte 0
		// is always cleared after loading.
		if (achievementFlags == null || achievementFlags.length != 7) {
			achievementFlags = new byte[7];
			for (int i = 0; i < 7; i++) {
				achievementFlags[i] = 0;
			}
			achievementFlags[0] = 1;
			achievementFlags[1] = 1;
		}
		achievementFlags[0] = 0;
	}

	private static void saveOptions() {
		writeRecord("ropt", achievementFlags);
	}

	public static byte[] headerBytes;

	public static short[] dataIndex;

	public static int[] dataOffsets;

	/**
	 * Resource "i" holds 50 header bytes, then 619 big-endian shorts, then 534 ints. A read error
	 * leaves the arrays partly filled.
	 */
	private static void loadData() {
		try {
			openDataStream("i", 0L);
			headerBytes = new byte[50];
			readFully(0, 50, headerBytes);

			dataIndex = new short[619];
			for (int i = 0; i < dataIndex.length; i++) dataIndex[i] = dataIn.readShort();

			dataOffsets = new int[534];
			for (int i = 0; i < dataOffsets.length; i++) dataOffsets[i] = dataIn.readInt();

			closeDataStream();
		} catch (IOException e) {}
	}

// Start to render screen.
	private static void drawScreen2() {
		if (loadingC) {
			if (paused) {
				String text = strings[19];

				// Cycles 1 to 3 trailing dots on each forced frame.
				for (int i = 0; i < 1 + loadedCount % 3; i++) {
					text = new StringBuffer().append(text).append('.').toString();
				}
				loadedCount++;

				// The box is sized for the full "..." text plus a quarter. A width of 80 gives
				// 100, placed at x = 88 - 50 = 38.
				int textWidth = textWidth(0, new StringBuffer().append(strings[19]).append("...").toString());
				textWidth += textWidth >> 2;

				int textHeight = fontSmall.getHeight();
				int textX = 88 - (textWidth >> 1);
				int textY = 109 - (textHeight >> 1) - textHeight;

				// shadow rect.
				graphics.setColor(0);
				graphics.fillRect(textX - 1, textY + 2, textWidth, textHeight << 1);

				graphics.setColor(2117672);
				graphics.fillRect(textX, textY, textWidth, textHeight << 1);

				graphics.setColor(0xFFFFFF);
				graphics.drawRect(textX, textY, textWidth, textHeight << 1);

				// text.
				drawText(0, text, 88 - (textWidth(0, new StringBuffer().append(strings[19]).append("...").toString()) >> 1), 109, 36);
				// The loading box is drawn once per showLoadingNow.
				paused = false;
				return;
			}
			drawScreen();
			return;
		}

		if (!inGame) {
			drawMenuScreen();
			return;
		}
		drawGameScreen();
	}

	private static void advanceFrame(int unused1, int unused2) {
		updateTiming();

		tickTimer();
	}

/*****************************************************************************
 *
 *                   ================================
 *                   < Basic Functions >
 *                   ================================
 *
*****************************************************************************/

	/** Set to show the loading box on the next forced frame. */
	public static boolean paused;

	public static int loadedCount;

	private static void showLoadingNow() {
		paused = true;
		waitForFrame();
	}

	public final void hideNotify() {
		if (inIntro && !battleActive) {
			// keyPressed adds 7 back, so the queued slot is dataIndex[31].
			instance.keyPressed(dataIndex[31] - 7);
		}
		stopSound();
		if (inGame) {
			stopSession();
		}
		hidden = true;
	}

	public final void showNotify() {
		resetKeys();
		loadingE = true;
		if (inIntro && !battleActive) {
			instance.keyPressed(dataIndex[31] - 7);
		}
		hidden = false;
	}


/******************************************************************************
 *
 *                   ================================
 *                   < Record Store Functions >
 *                   ================================
 *
******************************************************************************/

	static private byte[] readRecord(String recordName) {
		RecordStore rs = null;
		byte[] data = null;
		try {
			rs = RecordStore.openRecordStore(recordName, false);
			// Each store keeps its data in record id 1. Any failure returns null.
			data = rs.getRecord(1);
		}
		catch (Exception ex) {}
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		}
		catch (Exception ex2) {}

		return data;
	}

	static private boolean writeRecord(String recordName, byte[] data) {
		RecordStore rs = null;
		boolean ret = true;
		try {
			rs = RecordStore.openRecordStore(recordName, true);
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			buf.write(data, 0, data.length);
			byte[] buffer = buf.toByteArray();
			// The first record added to an empty store gets id 1, which readRecord relies on.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(buffer, 0, buffer.length);
			} else {
				rs.setRecord(1, buffer, 0, buffer.length);
			}
		}
		catch (Exception ex) {
			ret = false;
		}

		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		}
		catch (Exception ex2) {}
		return ret;
	}

	private static void deleteAllRecords() {
		String[] stores = RecordStore.listRecordStores();

		for (int i = 0; i < stores.length; i++) {
			try {
				RecordStore.deleteRecordStore(stores[i]);
			}
			catch (Exception ex) {
			}
		}
		// The application exits after all stores are deleted.
		exitMidlet();
	}


/******************************************************************************
 *
 *                   ================================
 *                   < Data File & Stream Functions >
 *                   ================================
 *
******************************************************************************/

	public static DataInputStream dataIn;

	private static void closeDataStream() {
		if (dataIn != null) {
			try {
				dataIn.close();
			}
			catch (Exception ex) {
			}
			dataIn = null;
		}
	}

	private static void openDataStream(String filename, long offset) {
		try {
			// Every stream open also advances the clock and timer, so long loads keep time moving.
			advanceFrame(4, (int) offset);

			closeDataStream();

			DataInputStream tmpDataIn = new DataInputStream(instance.getClass().getResourceAsStream("/" + filename));

			while (offset > 0) {
				offset -= tmpDataIn.skip(offset);
			}
			dataIn = tmpDataIn;
		}
		catch (Exception ex) {
		}
	}

	private static void readFully(int dstOffset, int length, byte[] dstData) throws IOException {
		while (length > 0) {
			int readLen = dataIn.read(dstData, dstOffset, length);
			dstOffset += readLen;
			length -= readLen;
		}
	}

	private static void skipBytes(long length) throws IOException {
		while (length > 0) {
			length -= dataIn.skip(length);
		}
	}

	/** Reads dataSize bytes at offset from resource "b" + resId. */
	static private byte[] readByteResource(int resId, int offset, int dataSize, byte[] dstData) {
		if (dstData == null || dstData.length < dataSize) {
			dstData = new byte[dataSize];
		}
		try {
			openDataStream("b" + String.valueOf(resId), offset);
			readFully(0, dataSize, dstData);
			closeDataStream();
		}
		catch (IOException ex) {
		}
		return dstData;
	}

	/** Reads big-endian ints from a byte resource. */
	static private int[] readIntResource(int resId, int offset, int dataSize, int[] dstData) {
		if (dstData == null || dstData.length < dataSize >> 2) {
			dstData = new int[dataSize >> 2];
		}
		byte[] readBuffer = readByteResource(resId, offset, dataSize, null);
		for (int i = 0; i < dataSize; i += 4) {
			dstData[i >> 2] = ((readBuffer[i] & 0xFF) << 24) + ((readBuffer[i + 1] & 0xFF) << 16) + ((readBuffer[i + 2] & 0xFF) << 8) + (readBuffer[i + 3] & 0xFF);
		}
		return dstData;
	}

	/** Reads big-endian shorts from a byte resource. */
	static private short[] readShortResource(int resId, int offset, int dataSize, short[] dstData) {
		if (dstData == null || dstData.length < dataSize >> 1) {
			dstData = new short[dataSize >> 1];
		}
		byte[] readBuffer = readByteResource(resId, offset, dataSize, null);
		for (int i = 0; i < dataSize; i += 2) {
			// The value is signed, so FF FE gives -2.
			dstData[i >> 1] = (short) (((readBuffer[i] & 0xFF) << 8) + (readBuffer[i + 1] & 0xFF));
		}
		return dstData;
	}

	private static void vibrate(int arg) {
		if (achievementFlags[1] != 0) {
			MainMidlet.display.vibrate(arg);
		}
	}

	public static int remainingBoost;

	public static String[] strings = new String[302];

	private static void clearStrings(int offset) {
		// dataIndex[44 + n] and dataIndex[44 + n + 1] bound the string ids of group n.
		for (int i = dataIndex[44 + offset]; i < dataIndex[44 + (offset + 1)]; i++) {
			strings[i] = null;
		}
	}

	private static void loadStrings(int offset) {
		// A group counts as loaded when its first string is non-null. dataOffsets[n] is that
		// group's byte offset in "l".
		if (strings[dataIndex[44 + offset]] != null) {
			return;
		}
		try {
			openDataStream("l", dataOffsets[offset]);

			for (int i = dataIndex[44 + offset]; i < dataIndex[44 + (offset + 1)]; i++) {
				strings[i] = dataIn.readUTF();
			}
			closeDataStream();
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Replaces only the first "%n" and assumes n is one digit, because two characters are dropped.
	 * ("Buy %1?", "sword", 1) gives "Buy sword?".
	 */
	private static String replacePlaceholder(String template, String replacement, int offset) {
		int pos = template.indexOf(new StringBuffer("%").append(offset).toString());
		if (pos == -1) {
			return template;
		}
		String text = new StringBuffer().append(template.substring(0, pos)).append(replacement).append(template.substring(pos + 2, template.length())).toString();

		return text;
	}

/*****************************************************************************
 *
 *                   ================================
 *                   < Input Functions >
 *                   ================================
 *
*****************************************************************************/

	/** Queued key events: key code + 7, and whether it was a press. */
	public static int[] slotValues = new int[20];

	/** Key-down states, indexed by key code + 7. */
	public static boolean[] flagTable2 = new boolean[72];

	public static boolean[] flagsB = new boolean[20];

	public static int cursor = 0;

	/** Set when a key event arrives. */
	public static boolean isLoading;

	private static void resetKeys() {
		cursor = 0;
		for (int i = 0; i < 72; i++) {
			flagTable2[i] = false;
		}
	}

	// keyPressed
	public final void keyPressed(int key) {
		lastInputTime = (int) System.currentTimeMillis();
		// Wakes the run loop if it is waiting on inputLock while idle in the menu.
		synchronized (inputLock) {
			inputLock.notifyAll();
		}
		boolean skip = false;
		// Key codes -7..64 are stored as 0..71. Anything outside that range is ignored, though it
		// still counts as input for the idle timer.
		if (key + 7 >= 72) {
			skip = true;
		}
		if (key < -7) {
			skip = true;
		}
		if (skip) {
			return;
		}

		isLoading = true;

		// When the 20-slot queue is nearly full it is dropped, along with all held-key states.
		if (cursor >= 19) {
			resetKeys();
		}

		key += 7;

		slotValues[cursor] = key;
		flagsB[cursor] = true;
		cursor++;
	}

	// keyReleased
	public final void keyReleased(int key) {
		boolean skip = false;
		if (key + 7 >= 72) {
			skip = true;
		}
		if (key < -7) {
			skip = true;
		}
		if (skip) {
			return;
		}
		isLoading = true;

		if (cursor >= 19) {
			resetKeys();
		}

		key += 7;

		slotValues[cursor] = key;
		flagsB[cursor] = false;
		cursor++;
	}

	private static void processKeys() {
		// A press marks the key held and dispatches it to the menu or the game. A release only
		// clears the held flag.
		for (int i = 0; i < cursor; i++) {
			int slot = slotValues[i];

			if (flagsB[i]) {
				flagTable2[slot] = true;
				if (!inGame) {
					handleKey(slot);
				} else {
					handleKeyHeld(slot);
				}
				continue;
			}
			if (flagTable2[slot]) {
				flagTable2[slot] = false;
			}
		}
		cursor = 0;
	}

	// Values of 65536 and above pack a count (high bits) and an offset into dataIndex.
	private static boolean isKeyHeld(int key) {
		// Packed form: 0x00030010 checks dataIndex[16..18]. Entries of 72 or above are skipped.
		if (key >= 65536) {
			int len = key >> 16;
			int off = key & (char) -1;

			for (int i = 0; i < len; i++) {
				short slot = dataIndex[off + i];

				if (slot >= 72) {
					continue;
				}
				if (flagTable2[slot]) {
					return true;
				}
			}
			return false;
		}

		if (key >= 72) {
			return false;
		}
		return flagTable2[key];
	}

	private static boolean isKeyPressed(int key, int pressedKey) {
		if (pressedKey < 65536) {
			boolean result = false;
			if (key == pressedKey) {
				result = true;
			}
			return result;
		}
		int len = pressedKey >> 16;
		int off = pressedKey & (char) -1;

		for (int i = 0; i < len; i++) {
			if (dataIndex[off + i] == key) {
				return true;
			}
		}
		return false;
	}

	/** Game Canvas instance. (can be used to represent the current screen object) */
	public static GameScreen instance;

	public static Graphics graphics;

	public static boolean hasStarted = false;

	public static boolean frameReady;

	// requestFrame
	private void requestFrame() {
		frameReady = false;
		hasStarted = true;

		repaint();
		serviceRepaints();
	}

	// paint(Graphics)
	public final void paint(Graphics g) {
		cachedFontIndex = -1;

		// Only frames requested through requestFrame draw. Other repaints return without touching
		// state.
		if (!hasStarted) {
			return;
		}
		hasStarted = false;

		graphics = g;

		drawScreen2();

		frameReady = true;
	}

	// waitForFrame
	private static void waitForFrame() {
		// Returns without drawing when a frame is already in progress, so loading code reached
		// from inside paint does not wait on itself.
		if (!frameReady) {
			return;
		}

		loadingE = false;
		loadingC = true;

		instance.requestFrame();

		// Busy-yields until paint() sets frameReady.
		do {
			try {
				Thread.yield();
			}
			catch (Exception ex) {}
		} while (!frameReady);

		loadingC = false;
	}

	public static MainMidlet midlet;

	private static boolean isValidUrl(String url) {
		try {
			// A true result from platformRequest means the MIDlet must exit before the request is
			// handled. Any call without an exception returns true.
			if (midlet.platformRequest(url)) {
				exitMidlet();
			}
			return true;
		}
		catch (Exception ex) {
			return false;
		}
	}

	public static boolean initDone;

	public static boolean hasBackground;

	private static void initGame() {
		if (initDone) {
			return;
		}
		startTiming();
		loadOptions();
		loadSoundGroup(0);
		resetState2();
		initInputState();
		loadStrings(0);
		initDone = true;
		loadTileGroup(0);
		hasBackground = true;
	}

	public static boolean gameStarted;

	public static boolean inGame;

	/** Set while a frame is forced from the loading code. */
	public static boolean loadingC;

	public static boolean hidden;

	/** Set when the screen needs a repaint. */
	public static boolean loadingE;

	public static int lastInputTime;

	public static Object inputLock = new Object();

	public static boolean drawing;

	// Text redrawn when the game is resumed.
	public static int savedTextFlags;

	public static int gameFlags;

	public static String savedText;

	public static int savedTextY;

	public static int savedTextWidth;
	
	// run()
	public final void run() {
		initDone = false;
		frameReady = true;

		loadData();
		initGame();

		gameStarted = false;
		inGame = false;
		loadingC = false;
		loadingE = false;
		paused = false;
		hidden = false;

		refreshMenu();

		resetKeys();

		// shutdown() clears gameThread, and the loop returns at the next check.
		while (true) {
			if (gameThread == null) {
				return;
			}

			drawing = false;

			while (hidden) {
				try {
					Thread.sleep(100L);
				}
				catch (Exception ex) {
				}

				if (gameThread == null) {
					return;
				}
			}

			updateTiming();

			processKeys();
			if (gameThread == null) {
				return;
			}

			if (inGame) {
				// A false result from updateMap leaves the game and returns to the menu.
				if (!updateMap()) {
					if (gameThread == null) {
						return;
					}

					applyPendingLevel();

					resetTiming();
					gameStarted = false;
					inGame = false;
					loadingE = false;
					refreshMenu();
					resetKeys();
				}
			} else if (!updateGameState()) {
				if (gameThread == null) {
					return;
				}

				loadingE = false;
				inGame = true;

				// The first entry into a game starts a level. Later entries redraw the saved text.
				if (!gameStarted) {
					clearHint();
					resetTiming();
					gameStarted = true;
					beginLevel();
				} else if (savedText != null) {
					layoutText(savedTextFlags, gameFlags, savedText, savedTextY, savedTextWidth, false, false);
				}
				resetKeys();
			}

			if (gameThread == null) {
				return;
			}

			if (loadingE) {
				instance.requestFrame();

				// Waits until the frame is painted and no key event arrived meanwhile. Key
				// handlers set isLoading, which forces another yield.
				do {
					isLoading = false;
					try {
						Thread.yield();
					}
					catch (Exception ex) {}
				} while (!frameReady || isLoading);

				loadingE = false;
			} else {
				if (gameThread == null) {
					return;
				}
				try {
					Thread.yield();
				}
				catch (Exception ex) {}
			}

			boolean freeMemory = !inGame & drawing;
			boolean idleTimeout = lastInputTime + 10000 < (int) System.currentTimeMillis();

			// Sleep while idle in the menu until a key wakes us up.
			if (freeMemory & idleTimeout) {
				synchronized (inputLock) {
					try {
						inputLock.wait(10000L);
					}
					catch (Exception ex) {
						lastInputTime = (int) System.currentTimeMillis();
					}
				}
			}
		}
	}

	public static Thread gameThread;

	public static void shutdown() {
		gameThread = null;
		stopSound();
		saveOptions();
	}

	private static void exitMidlet() {
		midlet.exit();
	}

	private static void endGame(boolean isFromMenu) {
		if (isFromMenu) {
			stopSound();
		}
		inGame = false;
		refreshMenu();
	}

	private static void stopSession() {
		endGame(true);
	}

	public static boolean stateChanged;

	public static boolean inIntro;

	public static boolean battleActive;

	public static boolean gameOver2;

	public static boolean menuBuilt;

	public static int pendingAction;

	public static String hintText;

	public static int battleRound;

	public static int enemyIndex;

	public static int lastSelection;

	public static int rowCount;

	public static int colCount;

	public static int hitCount;

	public static int visibleRows;

	public static int cursorY;

	private static void resetState2() {
		inIntro = true;
		colCount = -1;
		gameOver2 = false;
		menuBuilt = false;
		lastSelection = -1;
		hitCount = -1;
		cursorY = -1;
		battleActive = false;
	}

/*****************************************************************************
 *
 *                   ================================
 *                   < Game Functions >
 *                   ================================
 *
*****************************************************************************/

	private static void setPendingMenu(int pendingMenu) {
		colCount = pendingMenu;
	}

	private static void refreshMenu() {
		if (inIntro) {
			loadStrings(1);
			achievementFlags[0] = 0;
			activateItem(7);
			return;
		}

		// Rows that fit below the 26 px top and the footer. A font height of 12 gives (219 - 12 -
		// 5 - 26) / 16 = 11.
		visibleRows = (219 - getFontHeight(0) - 5 - 26) / 16;
		stateChanged = false;

		resetIndex();

		if (gameStarted) {
			if (hitCount != -1) {
				pushPage(hitCount);
				hitCount = -1;
			}
			else {
				pushPage(2);
			}
			stopSound();
			return;
		}

		// Initialize the menu.
		loadStrings(2);
		if (!menuBuilt) {
			buildMenu();
			if (!menuBuilt) {
				resetState();
				menuBuilt = true;
			}
		}
		pushPage(0);

		// A page queued by setPendingMenu is opened over the main page once, then cleared.
		if (colCount != -1) {
			pushPage(colCount);
			colCount = -1;
		}
	}

	private static void clearHint() {
		clearStrings(2);
		hintText = null;
	}

	private static boolean updateGameState() {
		if (inIntro) {
			if (!gameOver2 && !battleActive) {
				simulateKeyPress();
				gameOver2 = true;
			}
			loadingE = true;
			return true;
		}

		if (stateChanged) {
			return false;
		}

		// Scroll so that the selected row stays visible.
		while (rowCount > battleRound) {
			rowCount--;
		}
		while (rowCount + visibleRows <= battleRound) {
			rowCount++;
		}

		if (enemyIndex == 0 || enemyIndex == 5) {
			int spacing = 16;
			if (enemyIndex == 5) {
				spacing = getLineHeight();
			}
			// With battleRound 12 and rowCount 2, this gives 26 + 10 * 16 = 186.
			cursorY = 26 + (battleRound - rowCount) * spacing;
		}
		else {
			cursorY = -1;
		}

		if (battleActive) {
			cursorY = -1;
		}
		loadingE = true;
		return true;
	}

	private static boolean activateItem(int itemIndex) {
		// Menu entries are 4 shorts from dataIndex[471]: 0 is the type, 1 is the sub value or
		// state, and 3 is a string id.
		int state = dataIndex[471 + (itemIndex * 4 + 1)];

		// State 1 shows a confirmation prompt and returns false. Callers act only on a true
		// result.
		if (!battleActive && state == 1) {
			battleActive = true;
			pendingAction = itemIndex;

			hintText = replacePlaceholder(strings[4], strings[dataIndex[471 + (itemIndex * 4 + 3)]], 1);
			drawWrappedText(1024, hintText, 146, 219 - getFontHeight(0) - 5 - 26);
			remainingBoost = 0;
			return false;
		}
		return true;
	}

	private static void handleMenuItem(int itemIndex, int selection) {
		int main = dataIndex[471 + itemIndex * 4];
		int sub = dataIndex[471 + (itemIndex * 4 + 1)];

		if (!handleMenuKey(itemIndex, selection)) {
			return;
		}

		if (main == 1 && selection == 1) {
			pushPage(sub);
		}

		if (main == 4 && selection == 1) {
			// Assumes option bytes are 0 or 1. Each toggle is saved at once.
			achievementFlags[sub] = (byte) (1 - achievementFlags[sub]);
			saveOptions();
			if (sub == 0) {
				stopSound();
			}
			if (sub == 1 && achievementFlags[1] != 0) {
				vibrate(300);
			}
		}

		if (main == 2 && selection == 1 && activateItem(itemIndex)) {
			handleCommand(itemIndex);
		}

		if (main == 3 && selection == 1 && activateItem(itemIndex)) {
			openSubmenu(itemIndex);
		}
	}
}
