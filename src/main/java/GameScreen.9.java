import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
	public static int[] table;
	public static int counter;
	public static int status;
	public static final byte[] IEND = "IEND".getBytes();
	public static byte[] scratchBuffer = new byte[4096];
	public static int progress;
	public static int phase;
	public static PlayerListener silentListener = new PlayerListener() {
		public final void playerUpdate(Player player, String event, Object data) {}
	};
	public static int textCursor;
	public static int originX = 0;
	public static int screenWidth = 176;
	public static int screenHeight = 219;
	public static int timeMillis;
	public static byte[] rawData;
	public static String[] strings = new String[302];
	public static boolean[] flagTable = new boolean[72];
	public static Graphics graphics;
	public static ByteArrayOutputStream pngData;
	public static int textLines;
	public static int textPixelHeight;
	public static int textExtent;
	public static int textBlockHeight;
	public static short[][] dataBlocks;
	public static int drawOrderCount;
	public static Actor[] sprites;
	public static int propCount;
	public static int[] props;
	public static int decorCount;
	public static int[] decors;
	public static int inventoryCount;
	public static int[] inventory;
	public static int itemActorCount;
	public static int targetTotal;
	public static int markerCount;
	public static int[] markers;
	public static int levelIndex;
	public static int stageIndex;
	public static int[] stageParams;
	public static int mapWidth;
	public static int mapHeight;
	public static int backgroundId;
	public static int[] drawOrder;
	public static int itemActorStart;
	public static int partyActorStart;
	public static int[] stageParamOffsets;
	public static boolean timedMode;
	public static int cameraX;
	public static int cameraY;
	public static int prevCameraX;
	public static int prevCameraY;
	public static boolean dialogOpen;
	public static boolean markerVisible;
	public static int markerX;
	public static int markerY;
	public static int dialogScroll;
	public static int inventoryAnimStart;
	public static int inventoryAnimX;
	public static int inventoryAnimY;
	public static int inventoryAnimSlot;
	public static int partyAnimStart;
	public static int partyAnimX;
	public static int partyAnimY;
	public static int partyAnimSlot;
	public static boolean dialogHasChoices;
	public static int dialogScrollOffset;
	public static int dialogPageCount;
	public static int dialogBottom;
	public static int dialogPortrait;
	public static int dialogSpeaker;
	public static int[] playerState;
	public static int tweenStep;
	public static int gameTime;
	public static int stageTimeMillis;
	public static byte[] levelStageBase;
	public static boolean letterboxActive;
	public static int letterboxStart;
	public static int dialogChoice;
	public static int[] stageResults;
	public static byte[] stageScores;
	public static int tutorialHint;
	public static int tutorialStep;
	public static int[] partySlots;
	public static boolean messageBoxOpen;
	public static boolean menuOpen;
	public static int menuCursor;
	public static int blinkStart;
	public static int effectX;
	public static int effectY;
	public static int effectStart;
	public static int lives;

	private static void drawWorld() {
		// height of the cinematic bars at the top and bottom of the screen
		int barHeight = 0;
		// Bars slide in over 500 ms to 27 px and slide back out the same way once letterboxActive
		// clears. For example, 250 ms after letterboxStart the height is 13 px while opening and
		// 14 px while closing.
		if (letterboxActive || timeMillis - letterboxStart < 500) {
			barHeight = (timeMillis - letterboxStart) * 27 / 500;
			if (!letterboxActive) {
				barHeight = 27 - barHeight;
			} else if (barHeight > 27) {
				barHeight = 27;
			}
		}
		// blend between the previous and current camera position (10-bit fixed point)
		int weight = (tweenStep << 10) / 30;
		int prevWeight = 1024 - weight;
		// Positions are 16.16 fixed point in 20-pixel map cells, so *20>>16 gives pixels.
		// Subtracting 88 and 109 (half the 176x219 screen) centres the camera.
		int viewX = ((cameraX * 20 >> 16) * weight + (prevCameraX * 20 >> 16) * prevWeight >> 10) - 88;
		int viewY = ((cameraY * 20 >> 16) * weight + (prevCameraY * 20 >> 16) * prevWeight >> 10) - 109;
		if (viewX < 0) {
			viewX = 0;
		}
		// The top clamp allows -barHeight so the bars do not cover the first map row.
		if (viewY < -barHeight) {
			viewY = -barHeight;
		}
		if (viewX + 176 > mapWidth * 20) {
			viewX = mapWidth * 20 - 176;
		}
		if (viewY + 219 > mapHeight * 20 + barHeight) {
			viewY = mapHeight * 20 - 219 + barHeight;
		}
		// Maps narrower than the screen are centred. For example, 6 cells (120 px) gives viewX =
		// -28, leaving 28 px of margin on each side.
		if (mapWidth * 20 < 176) {
			viewX = -(176 - mapWidth * 20) >> 1;
		}
		if (mapHeight * 20 < 219) {
			viewY = -(219 - mapHeight * 20) >> 1;
		}
		if (backgroundId >= 0) {
			short frameCount;
			int frame;
			int nextFrame;
			int blend;
			// The top 5 bits of an id select the data block and the low 11 bits give the entry.
			// The word after the entry points to its frame count.
			if ((frameCount = dataBlocks[backgroundId >>> 11][dataBlocks[backgroundId >>> 11][(backgroundId & 0x7ff) + 1]]) > 1) {
				// Multi-frame backgrounds advance one frame per second. blend is the progress
				// through the current second, from 0 to 65536.
				nextFrame = ((frame = timeMillis / 1000 % frameCount) + 1) % frameCount;
				blend = (timeMillis % 1000 << 16) / 1000;
			} else {
				frame = 0;
				nextFrame = 0;
				blend = 65536;
			}
			drawTransformedTile(backgroundId, frame, nextFrame, blend, -viewX, -viewY, 1024, 0);
		}
		for (int index = 0; index < decorCount; index++) {
			int x = decors[index * 6] * 20 - viewX;
			int y = decors[index * 6 + 1] * 20 - viewY;
			int frame = decors[index * 6 + 3];
			int tileId;
			if ((tileId = decors[index * 6 + 4]) >= 0) {
				layoutSized(tileId, frame, x, y + 8, 1024, 0);
			}
		}
		for (int index = 0; index < propCount; index++) {
			int x = props[index * 5] * 20 - viewX;
			int y = props[index * 5 + 1] * 20 - viewY;
			int frame = props[index * 5 + 2];
			int tileId;
			if ((tileId = props[index * 5 + 3]) >= 0) {
				layoutSized(tileId, frame, x + 10, y + 10, 1024, 0);
			}
		}
		drawActors(viewX, viewY);
		drawMarkers(viewX, viewY);
		// A negative view offset means the map is smaller than the screen, so both margins are
		// blacked out.
		if (viewX < 0) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, -viewX, 219);
			graphics.fillRect(176 + viewX, 0, -viewX, 219);
		}
		if (viewY < 0) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, -viewY);
			graphics.fillRect(0, 219 + viewY, 176, -viewY);
		}
		if (barHeight > 0) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, barHeight);
			graphics.fillRect(0, 219 - barHeight, 176, barHeight);
		}
		if (barHeight <= 0) {
			int hudOffset = 0;
			// The HUD slides down 18 px during the second half-second after the bars have closed.
			// At 500 ms it sits at -18, and at 1000 ms it is at 0.
			if (timeMillis - letterboxStart < 1000) {
				hudOffset = (timeMillis - letterboxStart - 1000) * 18 / 500;
			}
			if (!menuOpen) {
				drawHud(hudOffset);
			}
		}
		int effectAge;
		if ((effectAge = gameTime - effectStart) >= 0 && effectAge < 300) {
			// Id 6 lives in block 0 with its frame count reached through entry 7. The effect plays
			// across all its frames in 300 ms while rising.
			layoutSized(6, effectAge * dataBlocks[0][dataBlocks[0][7]] / 300, effectX * 20 / 65536 - viewX, ((effectY - effectAge * 30) * 20 >> 16) - viewY, 1024, 0);
		}
		if (markerVisible) {
			int markerScreenX = (markerX * 20 >> 16) - viewX;
			int markerScreenY = (markerY * 20 >> 16) - viewY;
			// This is a parabolic hop with a 400 ms period: 20 px high at mid-period and 0 at both
			// ends.
			int bounce = timeMillis % 400 - 200;
			drawTile(179, markerScreenX, markerScreenY - 10 - (200 * 200 - bounce * bounce) * 20 / (200 * 200), 33, 0);
		}
		int playerAnim;
		// The indicators blink at 250 ms intervals. Each set bit of playerState[7] draws one pair
		// of tiles around the player, spaced by the sprite height.
		if (sprites[0].active && playerState[7] != 0 && (timeMillis / 250 & 1) == 0 && (playerAnim = sprites[0].animations[sprites[0].state]) > 0) {
			short spriteHeight;
			short spacing = spriteHeight = readEntryHeight(playerAnim);
			int x = ((sprites[0].x * 20 >> 16) * weight + (sprites[0].prevX * 20 >> 16) * prevWeight >> 10) - viewX;
			int y = ((sprites[0].y * 20 >> 16) * weight + (sprites[0].prevY * 20 >> 16) * prevWeight >> 10) - viewY - (spriteHeight >> 1);
			if ((playerState[7] & 2) != 0) {
				drawTile(189, x, y - spriteHeight, 3, 0);
				drawTile(182, x, y - spriteHeight, 3, 0);
			}
			if ((playerState[7] & 8) != 0) {
				drawTile(189, x - spacing, y, 3, 6);
				drawTile(184, x - spacing, y, 3, 0);
			}
			if ((playerState[7] & 0x20) != 0) {
				drawTile(189, x + spacing, y, 3, 1);
				drawTile(185, x + spacing, y, 3, 0);
			}
			if ((playerState[7] & 0x80) != 0) {
				drawTile(189, x, y + spriteHeight, 3, 5);
				drawTile(187, x, y + spriteHeight, 3, 0);
			}
			if ((playerState[7] & 0x10) != 0) {
				drawTile(188, x, y - spriteHeight, 3, 0);
				drawTile(186, x, y - spriteHeight, 3, 0);
			}
			// Diagonal indicators sit at 2/3 of the straight distance.
			int diagonalY = spriteHeight * 2 / 3;
			int diagonalX = spacing * 2 / 3;
			if ((playerState[7] & 1) != 0) {
				drawTile(190, x - diagonalX, y - diagonalY, 3, 4);
				drawTile(181, x - diagonalX, y - diagonalY, 3, 0);
			}
			if ((playerState[7] & 4) != 0) {
				drawTile(190, x + diagonalX, y - diagonalY, 3, 0);
				drawTile(183, x + diagonalX, y - diagonalY, 3, 0);
			}
		}
		if (messageBoxOpen) {
			int boxHeight = textBlockHeight;
			// The message box sits a third of the way down the free height. It returns early, so
			// no dialog or corner tile is drawn under it.
			int top = (219 - boxHeight) / 3;
			graphics.setColor(0);
			graphics.fillRect(5, top - 5, 166, boxHeight + 10);
			graphics.setColor(16777215);
			graphics.drawRect(5, top - 5, 166, boxHeight + 10);
			drawText(0, 10, top, 0);
			drawSoftKeys(2, 3);
			return;
		}
		if (menuOpen) {
			drawSoftKeys(27, menuCursor != 0 ? -1 : 38);
			return;
		}
		if (levelIndex == 10) {
			// The dialog waits until opening bars are fully extended.
			if (dialogOpen && (!letterboxActive || barHeight >= 27)) {
				drawDialog(viewY);
			}
			drawSoftKeys(dialogOpen ? 27 : -1, 6);
			return;
		}
		if (dialogOpen && (!letterboxActive || barHeight >= 27)) {
			drawDialog(viewY);
		} else {
			drawSoftKeys(-1, -1);
		}
		drawTile(232, 174, 217, 40, 0);
	}

	private static void playOneShot(Actor actor, int state) {
		// States without an animation are ignored, so oneShotState always indexes an existing
		// animation.
		if (actor.animations[state] < 0) {
			return;
		}
		actor.oneShotState = state;
		actor.oneShotStart = gameTime;
	}

	private static void drawMarkers(int offsetX, int offsetY) {
		for (int index = 0; index < markerCount; index++) {
			// Marker entries are 4 ints wide: x and y in fixed point, then the owning actor's
			// index at offset 3.
			int x = (markers[index * 4] * 20 >> 16) - offsetX;
			int y = (markers[index * 4 + 1] * 20 >> 16) - offsetY;
			Actor owner;
			int animId;
			if ((animId = (owner = sprites[markers[index * 4 + 3]]).animations[8]) >= 0) {
				layoutSized(animId, gameTime / owner.animDurations[8] % dataBlocks[animId >>> 11][dataBlocks[animId >>> 11][(animId & 0x7ff) + 1]], x, y, 1024, 0);
			}
		}
	}

	private static void drawActors(int offsetX, int offsetY) {
		// While letterboxed, actors are drawn at their current position without tweening.
		int weight = letterboxActive ? 1024 : (tweenStep << 10) / 30;
		int prevWeight = 1024 - weight;
		for (int index = itemActorStart; index < itemActorStart + itemActorCount; index++) {
			Actor item;
			if ((item = sprites[index]).active) {
				int x = ((item.x * 20 >> 16) * weight + (item.prevX * 20 >> 16) * prevWeight >> 10) - offsetX;
				int y = ((item.y * 20 >> 16) * weight + (item.prevY * 20 >> 16) * prevWeight >> 10) - offsetY;
				int width = item.width * 20 >> 16;
				int height = item.height * 20 >> 16;
				if (item.iconId >= 0) {
					layoutSized(item.iconId, 0, x - (width >> 1), y - height, 1024, 0);
				}
			}
		}
		for (int order = 0; order < drawOrderCount; order++) {
			Actor actor;
			// Kinds 2621447 and 1376258 are handled even when inactive so their removal animations
			// can play.
			if ((actor = sprites[drawOrder[order]]).active && actor.kind != 4325380 || actor.kind == 2621447 || actor.kind == 1376258) {
				int x = ((actor.x * 20 >> 16) * weight + (actor.prevX * 20 >> 16) * prevWeight >> 10) - offsetX;
				int y = ((actor.y * 20 >> 16) * weight + (actor.prevY * 20 >> 16) * prevWeight >> 10) - offsetY;
				int height;
				int halfHeight = (height = actor.height * 20 >> 16) >> 1;
				switch (actor.kind) {
					case 1376257:
						// blinks for a while after blinkStart
						if (!messageBoxOpen && gameTime - blinkStart < 3000 && (gameTime / 50 & 1) == 0) {
							continue;
						}
						break;
					case 1376258:
						break;
					case 1376259:
						if (actor.iconId >= 0) {
							layoutSized(actor.iconId, 0, x, y + 4, 1024, 0);
						}
						continue;
					case 2621445:
						if (actor.iconId >= 0) {
							layoutSized(actor.iconId, 0, x, y - halfHeight, 1024, 0);
						}
						continue;
					case 2621446:
						if (actor.iconId >= 0) {
							layoutSized(actor.iconId, 0, x, y - halfHeight, 1024, 0);
						}
						continue;
					case 2621447:
						if (actor.active) {
							drawTile(27, x, y - halfHeight, 3, 0);
							continue;
						}
						if (gameTime - actor.oneShotStart < 1250) {
							// An inactive actor of this kind floats upward for 1250 ms, changing
							// transform every 100 ms.
							drawTile(27, x, y - halfHeight - (gameTime - actor.oneShotStart) * height * 2 / 250, 3, (gameTime - actor.oneShotStart) / 100 & 3);
						}
						continue;
					default:
						continue;
				}
				if (actor.active || actor.oneShotState == 7) {
					int transform = actor.facing < 0 ? 4 : 0;
					int bob = 0;
					if (actor.moving && actor.velocity != 0 && !actor.blocked) {
						bob = -(actor.walkTime / 29000 & 1);
					}
					int bobOffset = bob;
					int frame = 0;
					int animId = -1;
					// A one-shot started on this same tick is not shown until the next tick.
					if (actor.oneShotState >= 0 && actor.oneShotStart != gameTime) {
						animId = actor.animations[actor.oneShotState];
						// frame = frameCount * elapsed / duration. Reaching frameCount means the
						// one-shot has finished.
						if ((frame = dataBlocks[animId >>> 11][dataBlocks[animId >>> 11][(animId & 0x7ff) + 1]] * (gameTime - actor.oneShotStart) / actor.animDurations[actor.oneShotState])
								>= dataBlocks[animId >>> 11][dataBlocks[animId >>> 11][(animId & 0x7ff) + 1]]) {
							// When final one-shot 7 ends, the actor is no longer drawn.
							if (actor.oneShotState == 7) {
								continue;
							}
							animId = -1;
							actor.oneShotState = -1;
						}
					}
					if (animId < 0 && (animId = actor.animations[actor.state]) >= 0) {
						// State 1 loops on global time. Other states advance only on walkTime, and
						// only while moving or animating; otherwise they show frame 0.
						if (actor.state == 1) {
							frame = gameTime / actor.animDurations[1] % dataBlocks[animId >>> 11][dataBlocks[animId >>> 11][(animId & 0x7ff) + 1]];
						} else {
							int walkFrame = 0;
							if (actor.action == 11 || actor.animating || actor.moving && actor.velocity != 0 && !actor.blocked) {
								walkFrame = actor.walkTime / actor.animDurations[actor.state] % dataBlocks[animId >>> 11][dataBlocks[animId >>> 11][(animId & 0x7ff) + 1]];
							}
							frame = walkFrame;
						}
					}
					if (animId >= 0) {
						layoutSized(animId, frame, x, y + 4 + bobOffset, 1024, transform);
						// The height is replaced by the drawn frame's height so the overlays below
						// sit above the sprite.
						height = readEntryHeight(animId);
					}
					if (actor.index == 0 && !messageBoxOpen && tutorialHint != 0 && (stageIndex != 0 || tutorialStep != 5)) {
						drawTile(188, x, y - height * 3 / 2, 3, 0);
						drawTile(186, x, y - height * 3 / 2, 3, 0);
					}
					if (actor.kind == 1376258 && actor.emote > 0 && gameTime - actor.emoteStart < 3000) {
						int emoteX = x;
						int emoteY = y - height - 3;
						if (actor.emote == 1) {
							drawTile(195, emoteX, emoteY, 33, 0);
						} else {
							drawTile(196, emoteX, emoteY, 33, 0);
						}
					}
				}
			}
		}
	}

	private static void drawHud(int top) {
		if (levelIndex >= 10) {
			return;
		}
		top += 2;
		int slotX = 123;
		// Inventory entries are pairs (flag, icon id). Icons are laid out right to left from x =
		// 123, each shifting the next by its width plus 2.
		for (int slot = 0; slot < inventoryCount; slot++) {
			int x = slotX;
			int y = top;
			int elapsed = gameTime - inventoryAnimStart;
			// A newly added item glides from its start point into its slot over 400 ms.
			if (slot == inventoryAnimSlot && elapsed < 400) {
				x += (inventoryAnimX - x) * (400 - elapsed) / 400;
				y += (inventoryAnimY - y) * (400 - elapsed) / 400;
			}
			if (inventory[slot * 2] == 1 && inventory[slot * 2 + 1] >= 0) {
				layoutSized(inventory[slot * 2 + 1], 0, x, y, 24, 0);
				slotX -= readEntryWidth(inventory[slot * 2 + 1]) + 2;
			}
		}
		if (!timedMode && stageIndex < 4) {
			drawTile(27, 15, top - 1, 24, 0);
			int extraDigits = 0;
			if (targetTotal > 9) {
				extraDigits = 1;
			}
			// drawNumber draws leftward from x, so countX is the right edge of the collected
			// count. For example, with targetTotal 12: count ends at 33, the slash is at 41, and
			// the total ends at 57.
			int digits = extraDigits + 1;
			int countX = 17 + 8 * digits;
			drawNumber(playerState[4], 0, countX, top);
			drawTile(10, countX + 9 - 1, top, 24, 0);
			drawNumber(targetTotal, 0, countX + 8 * (digits + 1), top);
		}
		if (timedMode) {
			int remaining;
			// The time left is clamped at 0. Minutes are shown as one digit and seconds padded to
			// two.
			if ((remaining = stageParams[stageParamOffsets[stageIndex] + 1] - stageTimeMillis / 1000) < 0) {
				remaining = 0;
			}
			int minutes = remaining / 60 % 10;
			int seconds = remaining % 60;
			drawTile(28, 140, top - 1, 24, 0);
			drawNumber(minutes, 0, 150, top);
			drawTile(11, 158, top, 24, 0);
			drawNumber(seconds, 2, 174, top);
		}
		int partyX = 61;
		// Up to 4 party slots are shown, stopping at the first -1. The low byte of each slot is an
		// offset from partyActorStart.
		for (int slot = 0; slot < 4 && partySlots[slot] != -1; slot++) {
			Actor member = sprites[partyActorStart + (partySlots[slot] & 0xff)];
			int x = partyX;
			int y = top;
			int elapsed = gameTime - partyAnimStart;
			if (slot == partyAnimSlot && elapsed < 400) {
				x += (partyAnimX - x) * (400 - elapsed) / 400;
				y += (partyAnimY - y) * (400 - elapsed) / 400;
			}
			if (member.iconId >= 0) {
				layoutSized(member.iconId, 0, x, y, 20, 0);
				partyX += readEntryWidth(member.iconId) + 2;
			}
		}
		// lives - 1 icons are drawn.
		for (int life = 0; life < lives - 1; life++) {
			drawTile(180, 2 + life * 16, 219 - top, 36, 0);
		}
	}

	private static void drawDialog(int viewY) {
		// The scroll offset is proportional to dialogScroll over the page count.
		if (textPixelHeight / 3 > 0) {
			dialogScrollOffset = textPixelHeight / 3 * dialogScroll / dialogPageCount;
		}
		int boxHeight;
		if ((boxHeight = textBlockHeight + 10) > 167) {
			boxHeight = 167;
		}
		// When the view is within 328 px of the map bottom, the box moves to the top of the
		// screen. Otherwise its bottom edge sits at 203.
		int boxTop = viewY >= mapHeight * 20 - 328 ? 24 : 203 - boxHeight;
		if (dialogSpeaker >= 0) {
			drawPanel(5, boxTop, 166, boxHeight, sprites[dialogSpeaker].dialogColors[0], sprites[dialogSpeaker].dialogColors[1], false);
			graphics.setColor(sprites[dialogSpeaker].dialogColors[2]);
		} else {
			drawPanel(5, boxTop, 166, boxHeight, 13673590, 7293478, true);
			graphics.setColor(16777215);
		}
		setTextArea(6, boxTop + 1, 164, boxHeight - 2);
		textCursor = 0;
		drawText(1024, 9, boxTop + 5, dialogScroll < textLines ? dialogScroll : textLines - 1);
		// The full-screen text area must be restored, or later drawing stays confined to the box.
		setTextArea(0, 0, 176, 219);
		drawSoftKeys(27, -1);
		boolean canScrollUp = false;
		if (dialogScroll > 0) {
			canScrollUp = true;
		}
		boolean canScrollDown = false;
		if (dialogScroll < dialogPageCount - 1) {
			canScrollDown = true;
		}
		drawScrollArrows(canScrollUp, canScrollDown);
	}

	private static void drawNumber(int value, int minDigits, int x, int y) {
		int digits = 0;
		// The do-while always draws at least one digit, so 0 shows as "0". minDigits adds leading
		// zeros.
		do {
			drawTile(value % 10, x, y, 24, 0);
			x -= 8;
			value /= 10;
			digits++;
		} while (value > 0 || digits < minDigits);
	}

	private static void openDialog(boolean withChoices, int speaker, int textId, int choice1, int choice2, int choice3) {
		StringBuffer buffer = new StringBuffer();
		dialogSpeaker = speaker;
		dialogPortrait = speaker >= 0 ? sprites[speaker].animations[1] : -1;
		// the control characters below are layout codes read by the text renderer
		if (dialogPortrait >= 0) {
			buffer.append('\u0014');
			buffer.append('\u001c');
			// append(int) writes the decimal digits, so the code reads "1:".
			buffer.append(1);
			buffer.append(':');
		} else {
			buffer.append('\u0016');
		}
		if (textId >= 0) {
			buffer.append(strings[textId]);
		}
		if (withChoices) {
			buffer.append('\n');
			buffer.append('\u0016');
			buffer.append('\u001c');
			buffer.append(2);
			buffer.append(':');
			buffer.append('\u0014');
			// Choices with a negative string id are skipped. The ones drawn carry codes 11 to 13.
			for (int choice = 1; choice <= 3; choice++) {
				String choiceText = null;
				switch (choice) {
					case 1:
						if (choice1 >= 0) {
							choiceText = strings[choice1];
						}
						break;
					case 2:
						if (choice2 >= 0) {
							choiceText = strings[choice2];
						}
						break;
					case 3:
						if (choice3 >= 0) {
							choiceText = strings[choice3];
						}
						break;
					default:
						break;
				}
				if (choiceText != null) {
					buffer.append('\u0018');
					buffer.append('\u001b');
					buffer.append(10 + choice);
					buffer.append(':');
					buffer.append("- ");
					buffer.append('\u001a');
					buffer.append(choiceText);
					buffer.append('\u0018');
					buffer.append('\n');
				}
			}
		}
		layoutText(1, 1024, buffer.toString(), 156, 157, true, false);
		dialogOpen = true;
		dialogScroll = 0;
		dialogChoice = 0;
		dialogBottom = 157;
		// There is at least one page per text line.
		dialogPageCount = textLines > textPixelHeight / 3 ? textLines : textPixelHeight / 3;
		dialogHasChoices = withChoices;
		dialogScrollOffset = 0;
	}

	private static int stageRating(int stage) {
		// Results are stored per level base plus stage + 1. stageResults is 2 ints wide, and
		// offset 1 holds the best time.
		int bestTime = stageResults[(levelStageBase[levelIndex * 2] + stage + 1) * 2 + 1];
		int timeLimit = stageParams[stageParamOffsets[stage + 1] + 1];
		byte score = stageScores[levelStageBase[levelIndex * 2] + stage + 1];
		int scoreGoal = stageParams[stageParamOffsets[stage + 1] + 2];
		// Returns 0 if there is no record, 3 if both time and score goals are met, 2 if only the
		// score goal is met, and 1 otherwise.
		if (bestTime < 0 && (score == 0 || timedMode)) {
			return 0;
		}
		if (bestTime <= timeLimit && score >= scoreGoal) {
			return 3;
		}
		if (score >= scoreGoal) {
			return 2;
		}
		return 1;
	}

	private static void drawPanel(int x, int y, int width, int height, int fillColor, int borderColor, boolean useDefault) {
		if (useDefault) {
			drawDefaultPanel(x, y, x + width, y + height);
			return;
		}
		graphics.setColor(fillColor);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(borderColor);
		// The outline uses width-1 and height-1 so it stays on the filled rectangle.
		graphics.drawRect(x, y, width - 1, height - 1);
	}

	private static void drawDefaultPanel(int left, int top, int right, int bottom) {
		graphics.setColor(13673590);
		graphics.fillRect(left, top, right - left, bottom - top);
		graphics.setColor(7293478);
		graphics.drawRect(left, top, right - left, bottom - top);
	}

	private static int digitTextWidth(String text) {
		// This matches the 8 px advance in drawDigitText.
		return text.length() * 8;
	}

	private static void drawDigitText(String text, int x, int y, boolean alignFlag) {
		for (int index = 0; index < text.length(); index++) {
			char ch;
			switch (ch = text.charAt(index)) {
				case '/':
					drawTile(10, x, y, 20, 0);
					x += 8;
					break;
				case ':':
					drawTile(11, x, y, 20, 0);
					x += 8;
					break;
				default:
					// Characters other than '/' and ':' map to tile ch - '0', so only digits are
					// expected.
					drawTile(ch - '0', x, y, 20, 0);
					x += 8;
					break;
			}
		}
	}
}
