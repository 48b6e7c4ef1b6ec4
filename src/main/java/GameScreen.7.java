import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Positions are 16.16 fixed point, with one tile 65536 units wide. Actor 0 is the one driven by
 * key input.
 */
public final class GameScreen
  extends GameCanvas
  implements Runnable
{
  public static int[] intTable;
  public static int counter;
  public static int offset;
  public static int length;
  public static final byte[] IEND_TAG = "IEND".getBytes();
  public static final byte[] IDAT_TAG = "IDAT".getBytes();
  public static boolean initialized = false;
  public static byte[] imageBytes = new byte[3402];
  public static int readPos;
  public static int writePos;
  public static byte[] spareImageBytes = new byte[3402];
  public static int chunkSize;
  public static int step = 0;
  public static int phase = 0;
  public static int level = 0;
  public static int scale = 1;
  public static int mode;
  public static Font smallFont = Font.getFont(0, 0, 8);
  public static int count;
  public static int selection = -1;
  public static int limit = 219;
  public static int cursor;
  public static int width;
  public static int posX;
  public static int posY;
  public static boolean enabled;
  public static int[] intValues;
  public static boolean visible;
  public static boolean paused;
  public static DataInputStream input;
  public static boolean[] toggles = new boolean[20];
  public static Graphics graphics;
  public static int height;
  public static int timer;
  public static short[] shortValues = new short[80];
  public static int gridX;
  public static int gridY;
  public static int direction;
  public static short[][] mapTiles;
  public static Actor[] actors;
  public static int total;
  public static int current;
  /**
   * Two ints per spawn point: x, then y.
   */
  public static int[] spawnPoints;
  public static int[] triggerTable;
  public static int mapTilesX;
  public static int mapTilesY;
  public static byte[] tileOccupants;
  public static int pendingChoice;
  public static int displayMode;
  public static byte[] mapFlags;
  public static int mapWidth;
  public static int mapHeight;
  public static int mapVariant;
  public static int savedMenu;
  public static int savedPlayerX;
  public static int savedPlayerY;
  public static int jumpBufferFrames;
  public static boolean pendingEvent;
  public static boolean bombPlaced;
  public static int lastWarpPoint;
  public static int screenState;
  public static int[] musicMuted;
  public static short[] currentColor;
  public static boolean leaveAreaPending;
  public static int currentTick;
  public static boolean choicePending;
  public static int pendingEventType;
  public static int pendingEventData;
  public static boolean chaseForcedOff;
  public static int playerExpression;

  // Integer square root, rounded to the nearest value.
  private static long sqrt(long l) {
    long i = 0L;
    if (0x40000000L + i <= l) {
      l -= 0x40000000L + i;
      i = i >> 1 | 0x40000000L;
    } else {
      i = i >> 1;
    }
    if (0x10000000L + i <= l) {
      l -= 0x10000000L + i;
      i = i >> 1 | 0x10000000L;
    } else {
      i = i >> 1;
    }
    if (0x4000000L + i <= l) {
      l -= 0x4000000L + i;
      i = i >> 1 | 0x4000000L;
    } else {
      i = i >> 1;
    }
    if (0x1000000L + i <= l) {
      l -= 0x1000000L + i;
      i = i >> 1 | 0x1000000L;
    } else {
      i = i >> 1;
    }
    if (0x400000L + i <= l) {
      l -= 0x400000L + i;
      i = i >> 1 | 0x400000L;
    } else {
      i = i >> 1;
    }
    if (0x100000L + i <= l) {
      l -= 0x100000L + i;
      i = i >> 1 | 0x100000L;
    } else {
      i = i >> 1;
    }
    if (0x40000L + i <= l) {
      l -= 0x40000L + i;
      i = i >> 1 | 0x40000L;
    } else {
      i = i >> 1;
    }
    if (0x10000L + i <= l) {
      l -= 0x10000L + i;
      i = i >> 1 | 0x10000L;
    } else {
      i = i >> 1;
    }
    if (0x4000L + i <= l) {
      l -= 0x4000L + i;
      i = i >> 1 | 0x4000L;
    } else {
      i = i >> 1;
    }
    if (0x1000L + i <= l) {
      l -= 0x1000L + i;
      i = i >> 1 | 0x1000L;
    } else {
      i = i >> 1;
    }
    if (0x400L + i <= l) {
      l -= 0x400L + i;
      i = i >> 1 | 0x400L;
    } else {
      i = i >> 1;
    }
    if (0x100L + i <= l) {
      l -= 0x100L + i;
      i = i >> 1 | 0x100L;
    } else {
      i = i >> 1;
    }
    if (0x40L + i <= l) {
      l -= 0x40L + i;
      i = i >> 1 | 0x40L;
    } else {
      i = i >> 1;
    }
    if (0x10L + i <= l) {
      l -= 0x10L + i;
      i = i >> 1 | 0x10L;
    } else {
      i = i >> 1;
    }
    if (4L + i <= l) {
      l -= 4L + i;
      i = i >> 1 | 4L;
    } else {
      i = i >> 1;
    }
    if (1L + i <= l) {
      l -= 1L + i;
      i = i >> 1 | 1L;
    } else {
      i = i >> 1;
    }
    if (i < l) {
      i++;
    }
    return i;
  }
  
  // Approximate length of the vector (i, j) in 15-bit fixed-point steps.
  private static long integerHypot(long i, long j) {
    if (i < 0L) {
      i = -i;
    }
    if (j < 0L) {
      j = -j;
    }
    if (i < j)
    {
      long k = i;
      i = j;
      j = k;
    }
    if (j < 13107L * i >> 15)
      return i + (j * 6310L >> 15);
    return (i * 27926L >> 15) + (j * 18414L >> 15);
  }
  
  /**
   * Handles the first real overlap with an actor listed in the 3x3 tiles around this one and
   * returns true after pushing. Pairs with 0x80000 or 0x20000 are handled without stopping the
   * scan. A zero-length offset returns false at once.
   */
  private static boolean resolveCollisions(Actor paramActor)
  {
    if (!paramActor.active)
      return false;
    int i = paramActor.tileX - 1;
    if (i < 0)
      i = 0;
    int j = paramActor.tileY - 1;
    if (j < 0)
      j = 0;
    int k = paramActor.tileX + 1;
    if (k >= mapTilesX)
      k = mapTilesX - 1;
    int m = paramActor.tileY + 1;
    if (m >= mapTilesY)
      m = mapTilesY - 1;
    for (int n = j; n <= m; n++)
      for (int i1 = i; i1 <= k; i1++)
      {
        // Each tile owns 10 bytes: an occupant count, then up to nine actor ids. The ids are read
        // unsigned, so they run 0..255 and index actors directly.
        int i2 = (n * mapTilesX + i1) * 10;
        int i3 = 0;
        while (i3 < tileOccupants[i2])
        {
          int i4;
          if ((i4 = tileOccupants[(i2 + 1 + i3)] & 0xFF) != paramActor.id)
          {
            Actor localActor;
            if ((localActor = actors[i4]).active)
              if ((chaseForcedOff) || (currentTick - playerExpression >= 3000) || (((paramActor.id != 0) || (localActor.flags != 1376258)) && ((localActor.id != 0) || (paramActor.flags != 1376258))))
                if ((paramActor.id == 0) || (localActor.id == 0) || ((!paramActor.fixed) && (!localActor.fixed)))
                  if ((paramActor.y >= localActor.y - localActor.halfHeight) && (localActor.y >= paramActor.y - paramActor.halfHeight) && (paramActor.x + paramActor.halfWidth >= localActor.x - localActor.halfWidth) && (localActor.x + localActor.halfWidth >= paramActor.x - paramActor.halfWidth)) {
                    // 0x80000 pairs are only linked and handed to handleInteraction. They are
                    // never pushed apart.
                    if (((paramActor.flags | localActor.flags) & 0x80000) != 0) {
                      if (!canReach(paramActor.id, localActor.id))
                        handleInteraction(paramActor, localActor);
                      linkPair(paramActor.id, localActor.id);
                    } else if (((paramActor.flags | localActor.flags) & 0x20000) != 0) {
                      if ((paramActor.flags & 0x10000) != 0) {
                        if ((paramActor.rideIndex < 0) || ((actors[paramActor.rideIndex].flags & 0x20000) != 0))
                          landOnTop(localActor, paramActor);
                      } else if (((localActor.flags & 0x10000) != 0) && ((localActor.rideIndex < 0) || ((actors[localActor.rideIndex].flags & 0x20000) != 0)))
                        landOnTop(paramActor, localActor);
                    } else {
                      int i5;
                      int i6;
                      int i7;
                      // Each body is a capsule. Wide ones use a horizontal segment at y -
                      // cornerRadius with radius cornerRadius. The rest use a vertical segment
                      // from top + halfWidth to bottom - halfWidth with radius halfWidth. The
                      // point taken is the one nearest the other actor's x or y.
                      if (paramActor.shape > paramActor.halfHeight) {
                        i5 = localActor.x < paramActor.x - paramActor.halfWidth + paramActor.cornerRadius ? paramActor.x - paramActor.halfWidth + paramActor.cornerRadius : localActor.x > paramActor.x + paramActor.halfWidth - paramActor.cornerRadius ? paramActor.x + paramActor.halfWidth - paramActor.cornerRadius : localActor.x;
                        i6 = paramActor.y - paramActor.cornerRadius;
                        i7 = paramActor.cornerRadius;
                      } else {
                        i5 = paramActor.x;
                        i6 = localActor.y < paramActor.y - paramActor.halfHeight + paramActor.halfWidth ? paramActor.y - paramActor.halfHeight + paramActor.halfWidth : localActor.y > paramActor.y - paramActor.halfWidth ? paramActor.y - paramActor.halfWidth : localActor.y;
                        i7 = paramActor.halfWidth;
                      }
                      int i8;
                      int i9;
                      int i10;
                      if (localActor.shape > localActor.halfHeight) {
                        i8 = paramActor.x < localActor.x - localActor.halfWidth + localActor.cornerRadius ? localActor.x - localActor.halfWidth + localActor.cornerRadius : paramActor.x > localActor.x + localActor.halfWidth - localActor.cornerRadius ? localActor.x + localActor.halfWidth - localActor.cornerRadius : paramActor.x;
                        i9 = localActor.y - localActor.cornerRadius;
                        i10 = localActor.cornerRadius;
                      } else {
                        i8 = localActor.x;
                        i9 = paramActor.y < localActor.y - localActor.halfHeight + localActor.halfWidth ? localActor.y - localActor.halfHeight + localActor.halfWidth : paramActor.y > localActor.y - localActor.halfWidth ? localActor.y - localActor.halfWidth : paramActor.y;
                        i10 = localActor.halfWidth;
                      }
                      // Long is needed because squaring 16.16 positions overflows int.
                      long l1 = i8 - i5;
                      long l2 = i9 - i6;
                      long l3 = l1 * l1 + l2 * l2;
                      long l4 = i7 + i10;
                      long l5 = l4 * l4;
                      if (l3 < l5) {
                        if ((l1 < 0L ? -l1 : l1) > (l2 < 0L ? -l2 : l2)) {
                          if ((paramActor.flags == 1376258) && (paramActor.facing * l1 > 0L)) {
                            paramActor.wallHit = true;
                          } else if ((localActor.flags == 1376258) && (localActor.facing * l1 < 0L))
                            localActor.wallHit = true;
                        }
                        if (!canReach(paramActor.id, localActor.id))
                          handleInteraction(paramActor, localActor);
                        linkPair(paramActor.id, localActor.id);
                        long l6;
                        // integerHypot returns 0 for a zero offset and also for nonzero offsets
                        // whose largest component is 1, so the divisions below need this guard.
                        if ((l6 = integerHypot(l1, l2)) == 0L)
                          return false;
                        // The push is the overlap plus 3000 units of clearance, along the offset.
                        // For an offset of (10000, 0) and a radius sum of 15000, i11 is 10000 *
                        // 8000 / 10000 = 8000.
                        int i11 = (int)(l1 * (l4 - l6 + 3000L) / l6);
                        int i12 = (int)(l2 * (l4 - l6 + 3000L) / l6);
                        // Resolves sideways when the horizontal push exceeds 1.5 times the
                        // vertical one. x is split evenly between the two, and y goes wholly to
                        // the higher actor.
                        if ((i11 < 0 ? -i11 : i11) * 2L > (i12 < 0 ? -i12 : i12) * 3L) {
                          if (localActor.y > paramActor.y) {
                            paramActor.y -= i12;
                          } else
                            localActor.y += i12;
                          localActor.x += (i11 >> 1);
                          paramActor.x -= (i11 >> 1);
                          int i13;
                          int i14;
                          // A bounced actor hands its velocity on and keeps three quarters of it.
                          // Otherwise the faster actor carries the slower one only when moving
                          // toward it.
                          if ((paramActor.bounced) && (localActor.bounced)) {
                            i13 = paramActor.velX;
                            paramActor.velX = localActor.velX;
                            localActor.velX = i13;
                          } else if (paramActor.bounced) {
                            localActor.velX = paramActor.velX;
                            paramActor.velX = (paramActor.velX * 3 >> 2);
                            localActor.bounced = true;
                            settleActor(localActor);
                          } else if (localActor.bounced) {
                            paramActor.velX = localActor.velX;
                            localActor.velX = (localActor.velX * 3 >> 2);
                            paramActor.bounced = true;
                            settleActor(paramActor);
                          } else if ((paramActor.velX < 0 ? -paramActor.velX : paramActor.velX) > (localActor.velX < 0 ? -localActor.velX : localActor.velX)) {
                            i13 = paramActor.velX > 0 ? 1 : 0;
                            if (paramActor.x < localActor.x) {
                              i14 = 1;
                            } else {
                              i14 = 0;
                            }
                            if (i13 == i14)
                              localActor.velX = paramActor.velX;
                          } else {
                            i13 = localActor.velX > 0 ? 1 : 0;
                            if (localActor.x < paramActor.x) {
                              i14 = 1;
                            } else {
                              i14 = 0;
                            }
                            if (i13 == i14)
                              paramActor.velX = localActor.velX;
                          }
                          refresh(paramActor);
                          refresh(localActor);
                        } else {
                          // Otherwise the higher actor is lifted so the capsules just touch, plus
                          // 256 units. l5 - l1*l1 is positive because the overlap test passed. It
                          // stays under 2^32, where sqrt is exact, only while the radius sum is
                          // below 65536.
                          long l7 = sqrt(l5 - l1 * l1) + 256L;
                          if (i12 < 0)
                            l7 = -l2 - l7;
                          else
                            l7 = -l2 + l7;
                          int i15;
                          int i16;
                          if (localActor.y > paramActor.y) {
                            paramActor.y = ((int)(paramActor.y - l7));
                            i15 = paramActor.id;
                            i16 = localActor.id;
                          } else {
                            localActor.y = ((int)(localActor.y + l7));
                            i15 = localActor.id;
                            i16 = paramActor.id;
                          }
                          // localActor2 is the upper actor, localActor3 the one it rests on
                          Actor localActor2 = actors[i15];
                          Actor localActor3 = actors[i16];
                          localActor2.moved = true;
                          if (localActor2.velY > localActor3.velY)
                            localActor2.velY = localActor3.velY;
                          // Resting on actor 0 stops horizontal motion unless the rider is
                          // bounced. A 1376258 rider keeps it outside state 0.
                          if ((localActor3.id == 0) && (!localActor2.bounced)) {
                            if ((localActor2.flags != 1376258) || (localActor2.state == 0))
                              localActor2.velX = 0;
                          }
                          // Each new link adds one entry to the support's childIds.
                          if ((localActor2.rideIndex != localActor3.id) && (!localActor3.bounced)) {
                            if (localActor3.rideIndex == localActor2.id)
                              refresh(localActor3);
                            if (localActor2.rideIndex >= 0)
                              refresh(localActor2);
                            localActor2.rideIndex = localActor3.id;
                            localActor3.childIds[(localActor3.childCount++)] = localActor2.id;
                          }
                          if (((localActor2.flags == 1376257) || (localActor2.flags == 1376258)) && (localActor2.timer == 4))
                            localActor2.timer = -1;
                        }
                        return true;
                      }
                    }
                  }
          }
          i3++;
        }
      }
    return false;
  }
  
  /**
   * paramActor1 is the support and paramActor2 the rider. The rider snaps to one unit above the
   * support's top only if its topY was already above that top, so an actor coming from below is
   * not lifted through.
   */
  private static void landOnTop(Actor paramActor1, Actor paramActor2) {
    // 1376258 actors in states 9 to 12 are never landed here.
    if ((paramActor2.flags == 1376258) && (paramActor2.state >= 9) && (paramActor2.state <= 12))
      return;
    if ((!paramActor2.fixed) && (paramActor2.topY < paramActor1.topY - paramActor1.halfHeight) && (paramActor2.y >= paramActor1.y - paramActor1.halfHeight)) {
      paramActor2.y = (paramActor1.y - paramActor1.halfHeight - 1);
      if (paramActor2.velY > paramActor1.velY)
        paramActor2.velY = paramActor1.velY;
      refresh(paramActor2);
      paramActor2.moved = true;
      if (paramActor2.rideIndex != paramActor1.id) {
        if (paramActor2.rideIndex >= 0)
          refresh(paramActor2);
        paramActor2.rideIndex = paramActor1.id;
        paramActor1.childIds[(paramActor1.childCount++)] = paramActor2.id;
      }
    }
  }
  
  /**
   * triggerTable holds five ints per trigger. [2] has bit 0 for active and bit 1 to leave
   * collision alone. [3] is a tile index in the current variant's layer. [4] is the value queued
   * when actor 0 stands in the trigger.
   */
  private static void setTriggerActive(int paramInt, boolean paramBoolean)
  {
    int i = paramBoolean ? 1 : 0;
    int j = triggerTable[(paramInt * 5 + 3)];
    // The tile's 0x4000 bit is synced before the early return, so a repeated call still sets it.
    if ((mapVariant >= 0) && (j >= 0))
    {
      if (paramBoolean)
        mapTiles[(mapVariant >>> 11)][j] &= 0xBFFF;
      else
        mapTiles[(mapVariant >>> 11)][j] |= 0x4000;
    }
    int k;
    // Nothing else happens if the active bit already matches.
    if (((k = triggerTable[(paramInt * 5 + 2)]) & 0x1) == i)
      return;
    // Actor 0's box in tile units; >>16 drops the fraction.
    int m = actors[0].x - actors[0].halfWidth >> 16;
    int i1 = actors[0].x + actors[0].halfWidth >> 16;
    int i2 = actors[0].y - actors[0].halfHeight >> 16;
    int i3 = actors[0].y >> 16;
    triggerTable[(paramInt * 5 + 2)] = (i | k & 0x2);
    for (int n = 0; n < mapHeight; n++) {
      for (int i4 = 0; i4 < mapWidth; i4++) {
        byte b;
        // The low nibble of a map flag names the trigger, so only triggers 0..15 reach cells. A
        // high nibble of 0xA0 marks cells and 0xB0 marks edges.
        if (((b = mapFlags[(n * mapWidth + i4)]) & 0xF) == paramInt)
        {
          if ((b & 0xF0) == 160) {
            if ((k & 0x2) == 0)
              toggleCollisionCell(i4, n, paramBoolean);
            // Queued only when switching on while actor 0's box covers this cell.
            if ((paramBoolean) && (!chaseForcedOff) && (i1 >= i4) && (m <= i4) && (i3 >= n) && (i2 <= n) && (triggerTable[(paramInt * 5 + 4)] > 0))
              enqueueValue(triggerTable[(paramInt * 5 + 4)], paramInt, spriteFrameOf(actors[0].id));
          }
          else if (((b & 0xF0) == 176) && 
            ((k & 0x2) == 0)) {
            toggleCollisionEdge(i4, n, paramBoolean);
          }
        }
      }
    }
  }
  
  /**
   * Walks down rideIndex through 0x10000 supports, setting each so its top (y - halfHeight) sits
   * at the given y.
   */
  private static void moveSupport(Actor paramActor, int paramInt)
  {
    Actor localActor;
    paramActor.velY = 0;
    if ((paramActor.rideIndex >= 0) && (((localActor = actors[paramActor.rideIndex]).flags & 0x10000) != 0))
    {
      localActor.y = (paramInt + localActor.halfHeight);
      moveSupport(localActor, localActor.y);
    }
  }
  
  private static void handlePlayerInput() {
    // Opposing keys held together cancel out.
    boolean bool1 = isKeyHeld(262160);
    boolean bool2 = isKeyHeld(262164);
    boolean bool3 = isKeyHeld(262152);
    boolean bool4 = isKeyHeld(262156);
    if (bool1 != bool2)
      stepHorizontal(actors[0], bool1 ? -1 : 1);
    // In the air, the post-decrement gives a buffer of 2 three jump attempts. -1 stops further
    // attempts.
    if (actors[0].onGround) {
      if (bool3 != bool4) {
        stepVertical(actors[0], bool3 ? -1 : 1);
        jumpBufferFrames = -1;
      }
    }
    else if ((jumpBufferFrames-- >= 0) && 
      (tryJump(actors[0])))
      jumpBufferFrames = -1;
    if (bombPlaced) {
      flipFacing(actors[0]);
      bombPlaced = false;
    }
    if (pendingEvent) {
      switch (pendingEventType) {
      case 0:
        if (isBlocked(actors[0])) {
          bombPlaced = false;
        }
        else if (isOnLadder(actors[0]))
        {
          bombPlaced = false;
        }
        else if ((!isGrounded(actors[0])) && 
          (musicMuted[8] != 0) && (isTouchingExit(actors[0]))) {
          openMenuScreen(8);
        }
        break;
      case 3:
        if (pendingEventData == 0) {
          pendingEventType = 0;
          if (currentColor[1] >= 0)
            enqueueType(currentColor[1]);
        } else if (displayMode != 0)
        {
          if (pendingEventData > 0) {
            scheduleAction(3, pendingEventData);
            if (musicMuted[3] == 0) {
              moveGroupTo(actors[0], pendingEventData, 0, 0);
              actors[0].velX = (actors[0].velY = 0);
              actors[0].bounced = false;
              lastWarpPoint = pendingEventData;
              resetView();
              screenState = 4;
              settleActor(actors[0]);
              refresh(actors[0]);
              jumpBufferFrames = -1;
            } else {
              musicMuted[3] = 0;
            }
          } else {
            pendingChoice = 0;
            choicePending = true;
          }
        }
        else if (pendingEventData < 5) {
          pendingChoice = pendingEventData;
          choicePending = true;
          savedPlayerX = actors[0].x;
          savedPlayerY = actors[0].y;
        }
        break;
      case 4:
      case 5:
        setPlatformActive(pendingEventData, pendingEventType == 5, true);
        runSwitchLogic();
        break;
      case 2:
        pendingEventType = 0;
        // Subtraction binds tighter than |, so this is 512 | (pendingEventData - savedMenu).
        scheduleAction(7, 512 | pendingEventData - savedMenu);
      }
      
      // Cleared after every type, including ones no case handles.
      pendingEvent = false;
    }
  }
  
  /**
   * Children move first, using offsets taken before the parent moves. Offsets add up down the
   * tree, so every descendant keeps its place relative to the spawn point.
   */
  private static void moveGroupTo(Actor paramActor, int paramInt1, int paramInt2, int paramInt3) {
    for (int i = 0; i < paramActor.childCount; i++) {
      Actor localActor = actors[paramActor.childIds[i]];
      moveGroupTo(localActor, paramInt1, paramInt2 + localActor.x - paramActor.x, paramInt3 + localActor.y - paramActor.y);
    }
    paramActor.x = (spawnPoints[(paramInt1 * 2)] + paramInt2);
    paramActor.y = (spawnPoints[(paramInt1 * 2 + 1)] + paramInt3);
  }
  
  private static void applyGravity(Actor paramActor)
  {
    if ((paramActor.flags & 0x100000) != 0) {
      if (paramActor.fixed) {
        return;
      }
      // Horizontal friction per call is 400 while bounced, 1000 when moved or blocked, 200 for
      // actor 0, and none otherwise. Speed stops at zero rather than reversing, and reaching zero
      // clears bounced.
      int i = paramActor.bounced ? 400 : (paramActor.moved) || (paramActor.blocked) ? 1000 : paramActor.id == 0 ? 200 : 0;
      if (paramActor.velX > 0) {
        paramActor.velX -= i;
        if (paramActor.velX < 0) {
          paramActor.velX = 0;
          paramActor.bounced = false;
        }
      } else if (paramActor.velX < 0) {
        paramActor.velX += i;
        if (paramActor.velX > 0) {
          paramActor.velX = 0;
          paramActor.bounced = false;
        }
      } else {
        paramActor.bounced = false;
      }
      // Blocked actors have vertical speed damped toward zero by 1000 instead of gaining 1400 of
      // gravity.
      if (paramActor.blocked) {
        if (paramActor.velY > 0) {
          paramActor.velY -= 1000;
          if (paramActor.velY < 0) {
            paramActor.velY = 0;
          }
        } else if (paramActor.velY < 0) {
          paramActor.velY += 1000;
          if (paramActor.velY > 0) {
            paramActor.velY = 0;
          }
        }
      } else if (!paramActor.fixed)
        paramActor.velY += 1400;
    }
  }
  
  private static void stepActor(Actor paramActor) {
    if ((paramActor.flags & 0x100000) != 0) {
      // Grounded actor 0, and grounded 1376258 actors in states other than 0 and 1 that are not
      // riding actor 0, are capped both ways by walkSpeedCap. Others have only falling capped.
      if ((paramActor.onGround) && ((paramActor.id == 0) || ((paramActor.flags == 1376258) && (paramActor.state != 0) && (paramActor.state != 1) && (paramActor.rideIndex != 0)))) {
        if (paramActor.velY < -paramActor.walkSpeedCap)
          paramActor.velY = (-paramActor.walkSpeedCap);
        if (paramActor.velY > paramActor.walkSpeedCap)
          paramActor.velY = paramActor.walkSpeedCap;
      } else if (paramActor.velY > paramActor.fallSpeedCap) {
        paramActor.velY = paramActor.fallSpeedCap;
      }
      paramActor.x += paramActor.velX;
      paramActor.y += paramActor.velY;
      // Crossing the left edge exits the level in display mode 0 and clamps otherwise. The right
      // edge always clamps: 20 tiles end at 1310720.
      if (paramActor.x - paramActor.halfWidth < 0)
        if (displayMode == 0) {
          leaveAreaPending = true;
          exitLevel();
        } else {
          paramActor.x = paramActor.halfWidth;
        }
      if (paramActor.x + paramActor.halfWidth >= mapWidth * 65536)
        paramActor.x = (mapWidth * 65536 - paramActor.halfWidth - 1);
      // Accumulates Manhattan distance.
      paramActor.distanceMoved += (paramActor.velX < 0 ? -paramActor.velX : paramActor.velX) + (paramActor.velY < 0 ? -paramActor.velY : paramActor.velY);
    } else if ((paramActor.flags & 0x400000) != 0) {
      // The platform shuttles between home and target. Passing either end snaps it there and
      // reverses it. In state 1 it stops instead, releasing carriedId once through markSlots.
      if (paramActor.flags == 4325380) {
        if (paramActor.state == 0) {
          return;
        }
        paramActor.x += paramActor.velX;
        paramActor.y += paramActor.velY;
        int i1;
        if (((paramActor.velX < 0) && (paramActor.homeX < paramActor.targetX) && (paramActor.x < paramActor.homeX)) || ((paramActor.velX > 0) && (paramActor.homeX > paramActor.targetX) && (paramActor.x > paramActor.homeX)) || ((paramActor.velY < 0) && (paramActor.homeY < paramActor.targetY) && (paramActor.y < paramActor.homeY)) || ((paramActor.velY > 0) && (paramActor.homeY > paramActor.targetY) && (paramActor.y > paramActor.homeY)))
        {
          i1 = 1;
        } else {
          i1 = 0;
        }
        int i2;
        if (((paramActor.velX < 0) && (paramActor.targetX < paramActor.homeX) && (paramActor.x < paramActor.targetX)) || ((paramActor.velX > 0) && (paramActor.targetX > paramActor.homeX) && (paramActor.x > paramActor.targetX)) || ((paramActor.velY < 0) && (paramActor.targetY < paramActor.homeY) && (paramActor.y < paramActor.targetY)) || ((paramActor.velY > 0) && (paramActor.targetY > paramActor.homeY) && (paramActor.y > paramActor.targetY)))
        {
          i2 = 1;
        } else {
          i2 = 0;
        }
        if (i1 != 0) {
          paramActor.x = paramActor.homeX;
          paramActor.y = paramActor.homeY;
          if (paramActor.state != 1) {
            paramActor.velX = (-paramActor.velX);
            paramActor.velY = (-paramActor.velY);
          } else {
            if (paramActor.carriedId != 0) {
              markSlots(paramActor.carriedId);
              paramActor.carriedId = 0;
            }
            paramActor.velX = (paramActor.velY = 0);
          }
        }
        if (i2 != 0) {
          paramActor.x = paramActor.targetX;
          paramActor.y = paramActor.targetY;
          if (paramActor.state != 1) {
            paramActor.velX = (-paramActor.velX);
            paramActor.velY = (-paramActor.velY);
          } else {
            if (paramActor.carriedId != 0) {
              markSlots(paramActor.carriedId);
              paramActor.carriedId = 0;
            }
            paramActor.velX = (paramActor.velY = 0);
          }
        }
      } else {
        paramActor.x += paramActor.velX;
        paramActor.y += paramActor.velY;
      }
    }
  }
}
