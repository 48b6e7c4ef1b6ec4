import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] gridCells;
    public static int bufferWidth;
    public static int bonusCount;
    public static byte[] readBuffer = new byte[4096];
    public static byte[] codeBuffer = new byte[3402];
    public static byte[] backBuffer = new byte[3402];
    public static int frameId;
    public static int levelIndex = 0;
    public static int clipX = 0;
    public static short[] dataIndex;
    public static int[] dataOffsets;
    public static int armorId;
    public static Actor[] sprites;
    public static int[] animTable;
    public static int activeCount;
    public static short[] flagTable3;
    public static int[] blocked;
    public static int collectibleCount;
    public static int[] triggerTable;
    public static short cameraMinX;
    public static short cameraMinY;
    public static short cameraMaxX;
    public static short cameraMaxY;
    public static short lineSpacing;
    public static int checksumA;
    public static int stageIndex;
    public static byte[] compressBuffer;
    public static boolean[] passable;
    public static boolean[] blockedCells;
    public static int mapWidth;
    public static int mapHeight;
    public static int doorStart;
    public static int enemyStart;
    public static int enemyEnd;
    public static int enemyStart2;
    public static int bgmId;
    public static int lastSpriteIndex;
    public static int fadeTimer;
    public static int bitBase;
    public static int[] pairCooldowns;
    public static int currentScore;
    public static int cameraPixelX;
    public static int cameraPixelY;
    public static int cardStartTick;
    public static int cardTargetX;
    public static int cardTargetY;
    public static int cardIndex;
    public static int altViewTimeMark;
    public static int altViewX;
    public static int altViewY;
    public static int altViewTarget;
    public static int[] counters;
    public static int currentTick;
    public static byte[] slotOffsets;
    public static boolean gameOver;
    public static int[] ambientTable;
    public static boolean chaseDisabled;
    public static int fogFar;

    /**
     * This is a stable sort on the unsigned low 16 bits, after which index is renumbered. 1376258
     * is 0x150002, 1376259 is 0x150003, 4325380 is 0x420004, 2621445 is 0x280005 and 2621446 is
     * 0x280006, so their low halves 2 to 6 put each type into one contiguous run in that order.
     */
    private static void sortAndIndexObjects() {
        // Simple insertion sort by type (low 16 bits, unsigned)
        for (int i = 1; i < armorId; ++i) {
            Actor key = sprites[i];
            int j = i - 1;
            while (j >= 0 && (sprites[j].type & 0xffff) > (key.type & 0xffff)) {
                sprites[j + 1] = sprites[j];
                --j;
            }
            sprites[j + 1] = key;
        }
        for (int i = 0; i < armorId; ++i)
            sprites[i].index = i;

        // Record the index ranges of each object type group
        int p = 1;
        // Runs are matched on the full type, starting after slot 0. A missing type gives an empty
        // run whose start equals the next start. enemyEnd and lastSpriteIndex are inclusive ends,
        // and bitBase is the first index after the 2621446 run.
        doorStart = p;
        while (p < armorId && sprites[p].type == 1376258) ++p;

        enemyStart = p;
        while (p < armorId && sprites[p].type == 1376259) ++p;
        enemyEnd = p - 1;

        enemyStart2 = p;
        while (p < armorId && sprites[p].type == 4325380) ++p;
        fadeTimer = p;

        while (p < armorId && sprites[p].type == 2621445) ++p;
        bgmId = p;
        while (p < armorId && sprites[p].type == 2621446) ++p;
        lastSpriteIndex = p - 1;
        bitBase = p;
    }

    /**
     * The matrix is armorId by armorId and kept symmetric. A pair stays reachable until 300 ticks
     * after linking. Both indices must be below armorId.
     */
    private static void linkPair(int a, int b) {
        pairCooldowns[a * armorId + b] = pairCooldowns[b * armorId + a] = currentTick + 300;
    }

    private static boolean canReach(int a, int b) {
        return pairCooldowns[a * armorId + b] >= currentTick || sprites[a].linkedIndex == b || sprites[b].linkedIndex == a;
    }

    private static void centerCameraOn(Actor t) {
        blocked[t.slot * 2] = 1;
        t.needsRedraw = false;

        queueEvent(0, t.slot);
        cardStartTick = currentTick;
        // Converts 16.16 tile units to pixels at 20 px per tile and centres a 176 by 219 view. For
        // example, a camera at tile 3.0 gives 60 - 88 = -28, which clamps to 0. The upper clamp
        // runs second, so it decides when both apply.
        int sx = (cameraPixelX * 20 >> 16) - 88;
        int sy = (cameraPixelY * 20 >> 16) - 109;

        if (sx < 0) sx = 0;
        if (sy < 0) sy = 0;

        if (sx + 176 > mapWidth * 20) sx = mapWidth * 20 - 176;
        if (sy + 219 > mapHeight * 20)
            sy = mapHeight * 20 - 219;

        // The target is in pixels relative to that clamped view origin.
        cardTargetX = ((t.x + t.offsetX) * 20 >> 16) - sx;
        cardTargetY = ((t.y - t.offsetY) * 20 >> 16) - sy;
        cardIndex = t.slot;
    }

    private static void scrollCameraTo(Actor t) {
        t.needsRedraw = false;
        queueEvent(1, 0x600 | t.slot);
        altViewTimeMark = currentTick;
        int sx = (cameraPixelX * 20 >> 16) - 88;
        int sy = (cameraPixelY * 20 >> 16) - 109;

        if (sx < 0) sx = 0;
        if (sy < 0) sy = 0;
        if (sx + 176 > mapWidth * 20) {
            sx = mapWidth * 20 - 176;
        }
        if (sy + 219 > mapHeight * 20)
            sy = mapHeight * 20 - 219;

        altViewX = ((t.x - t.offsetX) * 20 >> 16) - sx;

        altViewY = ((t.y - t.offsetY) * 20 >> 16) - sy;
        altViewTarget = t.slot;
    }

    private static void markUnitMoved(Actor t) {
        t.needsRedraw = false;
        t.moveTick = currentTick;
        ++counters[4];
        // Each collectible gets one bit counted from bitBase. currentScore is an int, so index -
        // bitBase must stay within 0..31 for the bits to be distinct.
        currentScore |= 1 << (t.index - bitBase);

        if (counters[4] >= collectibleCount) {
            if (ambientTable[(slotOffsets[checksumA * 2] + stageIndex) * 2 + 1] > 0) {
                gameOver = true;
                t.moveTick = currentTick - 3000;
                endTurn(true);
            }
        }
    }

    private static void resolveEvent(Actor ev, Actor target) {
        switch (target.type) {
            case 1376258:
                // A zero handler id (cameraMinX and the others) means no event is queued.
                if (target.ambient[0] != 0) {
                    pushActor(ev.x - target.x, ev);
                    syncPlayerState();
                } else if (cameraMinX > 0) {
                    // Subtraction binds before |, giving 0x200 | (index - doorStart). The relative
                    // index stays clear of the tag bit only while it is below 0x200.
                    enqueueFlag(cameraMinX, 0x200 | target.index - doorStart);
                }
                break;
            case 1376259:
                if (cameraMinY > 0) enqueueValue(cameraMinY, 0x300 | target.slot, target.index);
                break;
            case 2621445:
                centerCameraOn(target);
                break;
            case 2621446:
                scrollCameraTo(target);
                break;
            case 2621447:
                markUnitMoved(target);
                break;
            default:
                break;
        }
    }

    private static void handleAreaEvent(Actor ev0, Actor ev1) {
        if (ev1.type == 1376258) {
            if (cameraMaxX > 0)
                enqueueValue(cameraMaxX, 0x200 | ev0.index - doorStart, 0x200 | ev1.index - doorStart);
        } else if (ev1.type == 1376259) {
            if (cameraMaxY > 0)
                enqueueAt(cameraMaxY, 0x200 | ev0.index - doorStart, 0x300 | ev1.slot, ev1.index);
        }
    }

    private static void handleInteraction(Actor ev0, Actor ev1) {
        // Player contact is handled first, then door-type pairs, then two 1376259 actors, and
        // anything else goes to trigger 5. chaseDisabled suppresses all of them.
        if (chaseDisabled) return;

        if (ev0.index == 0) {
            resolveEvent(ev0, ev1);
        } else if (ev1.index == 0) {
            resolveEvent(ev1, ev0);
        } else if (ev0.type == 1376258) {
            handleAreaEvent(ev0, ev1);
        } else if (ev1.type == 1376258) {
            handleAreaEvent(ev1, ev0);
        } else if (ev0.type == 1376259 && ev1.type == 1376259) {
            if (lineSpacing > 0) enqueueValue(lineSpacing, 0x300 | ev0.index, 0x300 | ev1.index);
        } else {
            enqueueTrigger(5, ev0.index, ev1.index);
        }
    }

    private static boolean moveAndCollide(Actor t, boolean num) {
        // Only types carrying bit 0x40000 move. 1376257 to 1376259 (0x150001 to 0x150003) have it;
        // 0x28xxxx and 0x42xxxx types do not.
        if ((t.type & 0x40000) == 0 || t.frozen)
            return false;

        // Read tile type under actor
        int tileType = 0;
        // X is in 16.16 tile units, so >>16 gives the column. Y uses 0x8000 per half-row, so >>15
        // gives a half-row bounded by mapHeight*2, and >>1 of that gives the compressBuffer row.
        if (t.fineX >> 16 >= 0 && t.fineY >> 15 >= 0 && t.fineX >> 16 < mapWidth && t.fineY >> 15 < mapHeight * 2)
            tileType = compressBuffer[(t.fineY >> 15 >> 1) * mapWidth + (t.fineX >> 16)] & 0xff;

        if ((tileType & 0xf0) == 0x40) {
            t.climbing = true;
        } else {
            t.climbing = false;
            t.grounded = false;
            if (t.type == 1376257)
                t.animState = 0;
            else if (t.type == 1376258) {
                if (t.facing == 6)
                    t.animState = 3;
                else if (t.facing == 0)
                    t.animState = 1;
                else
                    t.animState = 0;
            }
        }
        // Compute movement delta in scaled units
        long startX = t.fineX, startY = t.fineY;
        long endX = t.x, endY = t.y;
        long offX = t.offsetX, offY = t.feetOffset;

        long curX = startX, curY = startY;
        boolean collided = false;
        // Each pass moves to the next tile-column or half-row boundary on the leading edge, so a
        // pass crosses at most one boundary. X goes first when |stepX/remDx| < |stepY/remDy|. This
        // is tested as |stepX*remDy| < |stepY*remDx| to avoid dividing, and ties go to Y. For
        // example, remDx=0x20000, remDy=0x8000, stepX=0x4000 and stepY=0x6000 give 0x20000000
        // against 0xC0000000, so X crosses first. Long products keep these from overflowing.
        while (curX != endX || curY != endY) {
            long remDx = endX - curX;
            long remDy = endY - curY;
            long stepX = 0, stepY = 0;
            boolean stepXOK = false, stepYOK = false;

            if (remDx < 0) {
                // 0x200000 is 32 whole columns (64 half-rows in Y). It is added on both sides, so
                // it changes neither the comparison nor the fraction.
                long before = curX + 0x200000 - offX >> 16;
                long after = endX + 0x200000 - offX >> 16;
                if (before > after) {
                    // This lands 2 units past the boundary inside the next column. A stop adds the
                    // 2 back, leaving the edge exactly on the boundary.
                    stepX = -(curX + 0x200000 - offX & 0xFFFF) - 2;
                    stepXOK = true;
                } else stepX = remDx;
            } else if (remDx > 0) {
                long before = curX + offX >> 16;
                long after = endX + offX >> 16;
                if (before < after) {
                    // This lands 1 unit past the boundary. A stop subtracts 2, leaving the edge 1
                    // unit short of it.
                    stepX = 0x10000 - (curX + offX & 0xFFFF) + 1;
                    stepXOK = true;
                } else stepX = remDx;
            }

            if (remDy < 0) {
                long before = curY + 0x200000 - offY >> 15;
                long after = endY + 0x200000 - offY >> 15;
                if (before > after) {
                    stepY = -(curY + 0x200000 - offY & 0x7FFF) - 1;
                    stepYOK = true;
                } else stepY = remDy;
            } else {
                // Downward motion tests curY alone, which is the feet. A zero remDy also falls
                // here and leaves stepYOK false, so Y is never divided by a zero remainder.
                if (curY >> 15 < endY >> 15) {
                    // This lands exactly on the half-row boundary; a landing then backs off 2
                    // units.
                    stepY = 0x8000 - (curY & 0x7FFF);
                    stepYOK = true;
                } else stepY = remDy;
            }
            // Step to whichever tile boundary is reached first
            if (stepXOK && (!stepYOK || (stepX * remDy < 0 ? -stepX * remDy : stepX * remDy) < (stepY * remDx < 0 ? -stepY * remDx : stepY * remDx))) {
                if (stepX < 0) {
                    long ny = curY + stepY * stepX / remDx;
                    int tx = (int) (curX - offX >> 16);
                    int ty0 = (int) (ny - offY >> 15);
                    int ty1 = (int) (ny >> 15);

                    boolean stop = false;
                    boolean bounce = false;
                    int beenter = -1, senter = -1;
                    int hazardSlot = -1;
                    // The scan covers every half-row from the head (ny - offY) to the feet (ny). A
                    // blocked edge breaks it, so trigger tiles in later rows are not collected on
                    // that pass.
                    for (int ty = ty0; ty <= ty1; ++ty) {
                        // tile at left
                        int ctile = 0;
                        if (tx - 1 >= 0 && ty >= 0 && tx - 1 < mapWidth && ty < mapHeight * 2) ctile = compressBuffer[(ty >> 1) * mapWidth + (tx - 1)] & 0xff;
                        if ((ctile & 0xf0) == 0xa0 || (ctile & 0xf0) == 0xb0) hazardSlot = ctile & 0x0f;
                        else if ((ctile & 0xf0) == 0x50) {
                            // 0x50 tiles act as walls for 3000 ticks after fogFar and bounce
                            // afterwards. Only a bounce raises event 2.
                            if (currentTick - fogFar < 3000) stop = true;
                            else bounce = true;
                        }
                        // edge blocker
                        if (tx >= 0 && tx < mapWidth && ty < mapHeight * 2) {
                            // blockedCells holds mapWidth+1 edges per row. Edge tx is the left
                            // side of column tx, so leftward motion tests tx and rightward motion
                            // tests tx+1. Negative rows read as row 0.
                            if (blockedCells[(ty >= 0 ? ty : 0) * (mapWidth + 1) + tx]) {
                                stop = true;
                                break;
                            }
                        }
                        if ((ctile & 0xf0) == 0x70) beenter = ctile & 0x0f;
                        else if ((ctile & 0xf0) == 0x80) senter = ctile & 0x0f;
                    }

                    // hazardInfo packs the slot into the low 4 bits and an expiry tick above them.
                    // The trigger fires only for a new slot or after expiry, and every contact
                    // pushes expiry 300 ticks on, so staying in one hazard fires once. currentTick
                    // must stay below 2^27 for the shifted expiry to keep its value.
                    if (hazardSlot >= 0) {
                        if (((t.hazardInfo & 0x0F) != hazardSlot ||
                                currentTick > (t.hazardInfo >> 4)) &&
                                triggerTable[hazardSlot * 5 + 4] > 0) {

                            enqueueValue(triggerTable[hazardSlot * 5 + 4], hazardSlot, actorSlot(t.index));
                        }
                        t.hazardInfo = hazardSlot | ((currentTick + 300) << 4);
                    }

                    if (stop || bounce) {
                        // The velocity reverses at three quarters: 400 becomes -300. The shift
                        // rounds toward negative, so 5 becomes -4.
                        if (t.bounces) t.velX = (-t.velX * 3) >> 2;
                        else t.velX = 0;

                        curX += stepX + 2;
                        curY = ny;
                        // Setting endX ends horizontal travel, while Y may still move on later
                        // passes.
                        endX = curX;
                        collided = true;
                        updateActor(t);

                        if (num && !stop && bounce && !chaseDisabled) {
                            // alertTick is refreshed on every bounce, so event 2 queues again only
                            // after 300 ticks without one.
                            if (currentTick > t.alertTick) queueEvent(2, actorSlot(t.index));
                            t.alertTick = currentTick + 300;
                            if (t.index == 0) {
                                // The player is pushed away from the wall: rightward after a hit
                                // on the left, leftward after a hit on the right.
                                sprites[0].velX += sprites[0].bounceImpulse;
                                syncPlayerState();
                            }
                        }
                    } else {
                        curX += stepX;
                        curY = ny;
                        if (num) {
                            if (beenter >= 0 && flagTable3[beenter] > 0)
                                enqueueValue(flagTable3[beenter], beenter, actorSlot(t.index));
                            if (senter >= 0 && animTable[senter * 5 + 4] > 0)
                                enqueueValue(animTable[senter * 5 + 4], senter, actorSlot(t.index));
                        }
                    }
                } else {
                    long ny = curY + stepY * stepX / remDx;
                    int tx = (int) (curX + offX >> 16);
                    int ty0 = (int) (ny - offY >> 15);
                    int ty1 = (int) (ny >> 15);
                    boolean stop = false;
                    boolean bounce = false;
                    int ent1 = -1, ent2 = -1;
                    int hazardSlot = -1;

                    for (int ty = ty0; ty <= ty1; ty++) {
                        // tile at right
                        int ctile = 0;
                        if (tx + 1 >= 0 && ty >= 0 && tx + 1 < mapWidth && ty < mapHeight * 2) {
                            ctile = compressBuffer[(ty >> 1) * mapWidth + (tx + 1)] & 0xff;
                        }
                        if ((ctile & 0xf0) == 0xa0 || (ctile & 0xf0) == 0xb0) hazardSlot = ctile & 0x0f;
                        else if ((ctile & 0xf0) == 0x50) {
                            if (currentTick - fogFar < 3000) stop = true;
                            else bounce = true;
                        }
                        if (tx >= 0 && tx < mapWidth && ty < mapHeight * 2) {
                            if (blockedCells[(ty >= 0 ? ty : 0) * (mapWidth + 1) + tx + 1]) {
                                stop = true;
                                break;
                            }
                        }
                        if ((ctile & 0xf0) == 0x70) ent1 = ctile & 0x0f;
                        else if ((ctile & 0xf0) == 0x80) ent2 = ctile & 0x0f;
                    }

                    if (hazardSlot >= 0) {
                        if (((t.hazardInfo & 0x0F) != hazardSlot ||
                                currentTick > (t.hazardInfo >> 4)) &&
                                triggerTable[hazardSlot * 5 + 4] > 0) {

                            enqueueValue(
                                    triggerTable[hazardSlot * 5 + 4], hazardSlot, actorSlot(t.index));
                        }
                        t.hazardInfo = hazardSlot | ((currentTick + 300) << 4);
                    }

                    if (stop || bounce) {
                        if (t.bounces) t.velX = (-t.velX * 3) >> 2;
                        else t.velX = 0;
                        curX += stepX - 2;
                        curY = ny;
                        endX = curX;
                        collided = true;
                        updateActor(t);

                        if (num && !stop && bounce && !chaseDisabled) {
                            if (currentTick > t.alertTick) {
                                queueEvent(2, actorSlot(t.index));
                            }
                            t.alertTick = currentTick + 300;
                            if (t.index == 0) {
                                sprites[0].velX -= sprites[0].bounceImpulse;
                                syncPlayerState();
                            }
                        }
                    } else {
                        curX += stepX;
                        curY = ny;
                        if (num) {
                            if (ent1 >= 0 && flagTable3[ent1] > 0) {
                                enqueueValue(flagTable3[ent1], ent1, actorSlot(t.index));
                            }
                            if (ent2 >= 0 && animTable[ent2 * 5 + 4] > 0) {
                                enqueueValue(animTable[ent2 * 5 + 4], ent2, actorSlot(t.index));
                            }
                        }
                    }
                }

            } else if (stepYOK) {
                if (stepY < 0) {
                    int itemY = (int) (curY - offY >> 15);
                    long nx = curX + stepX * stepY / remDy;
                    int minTileX = (int) (nx - offX >> 16);
                    int maxTileX = (int) (nx + offX >> 16);
                    boolean bounce = false;
                    int ent1 = -1, ent2 = -1;
                    int hazardSlot = -1;
                    int bounceInt = 0;

                    for (int tx = minTileX; tx <= maxTileX; ++tx) {
                        int tileAbove = 0;
                        if (tx >= 0 && (itemY - 1) >= 0 && tx < mapWidth && (itemY - 1) < mapHeight * 2) tileAbove = compressBuffer[((itemY - 1) >> 1) * mapWidth + tx] & 0xff;
                        // tile triggers only apply at the top half of a tile row
                        if (((itemY) & 1) == 0) {
                            if (((tileAbove & 0xf0) == 0xa0) || ((tileAbove & 0xf0) == 0xb0)) hazardSlot = tileAbove & 0x0f;
                            else if ((tileAbove & 0xf0) == 0x50) {
                                if (currentTick - fogFar < 3000) bounceInt |= (1 << (tx - minTileX));
                                else bounce = true;
                            }
                        }
                        // passable holds two entries per half-row: index 2*h is the top edge of
                        // half-row h and 2*h+1 its bottom edge, and a true entry blocks. bounceInt
                        // keeps one bit per blocked column counted from minTileX, so an actor must
                        // span fewer than 32 columns.
                        if (tx >= 0 && itemY >= 0 && tx < mapWidth && (itemY) < mapHeight * 2 && passable[itemY * 2 * mapWidth + tx])
                            bounceInt |= (1 << (tx - minTileX));

                        if (((itemY) & 1) == 0) {
                            if ((tileAbove & 0xf0) == 0x70) ent1 = tileAbove & 0x0f;
                            else if ((tileAbove & 0xf0) == 0x80) ent2 = tileAbove & 0x0f;
                        }
                    }

                    // Slide around a corner when only an edge column is blocked
                    if (minTileX != maxTileX) {
                        // A blocked edge column is skipped when less than half a tile overlaps it.
                        // For example, a left-edge fraction of 0xC000 overlaps by 0x4000, so nx
                        // and endX move right by 0x4001 and the actor slides past the corner.
                        if (bounceInt == 1) {
                            if (0x10000 - (nx - offX & 0xffff) < 0x8000) {
                                endX = nx += 0x10000 - (nx - offX & 0xffff) + 1;
                                bounceInt = 0;
                            }
                        } else if (bounceInt == 1 << (maxTileX - minTileX) && (nx + offX & 0xffff) < 0x8000) {
                            endX = nx -= (nx + offX & 0xffff) + 1;
                            bounceInt = 0;
                        }
                    }

                    if (hazardSlot >= 0) {
                        if (((t.hazardInfo & 0x0F) != hazardSlot ||
                                currentTick > (t.hazardInfo >> 4)) &&
                                triggerTable[hazardSlot * 5 + 4] > 0) {

                            enqueueValue(
                                    triggerTable[hazardSlot * 5 + 4], hazardSlot, actorSlot(t.index));
                        }
                        t.hazardInfo = hazardSlot | ((currentTick + 300) << 4);
                    }

                    if (bounceInt <= 0 && !bounce) {
                        curY += stepY;
                        curX = nx;
                        if (num) {
                            if (ent1 >= 0 && flagTable3[ent1] > 0) {
                                enqueueValue(flagTable3[ent1], ent1, actorSlot(t.index));
                            }
                            if (ent2 >= 0 && animTable[ent2 * 5 + 4] > 0) {
                                enqueueValue(animTable[ent2 * 5 + 4], ent2, actorSlot(t.index));
                            }
                        }
                    } else {
                        t.velY = 0;
                        haltActor(t);
                        // Adding 2 leaves the head 1 unit below the ceiling boundary.
                        curY += stepY + 2;
                        endY = curY;
                        snapActorY(t, (int) endY);

                        curX = nx;
                        collided = true;

                        if (num && bounceInt == 0 && bounce && !chaseDisabled) {
                            if (currentTick > t.alertTick) {
                                queueEvent(2, actorSlot(t.index));
                            }
                            t.alertTick = currentTick + 300;
                            if (t.index == 0) syncPlayerState();
                        }
                    }

                } else {
                    int baseTile = (int) (curY >> 15);
                    long nx = curX + stepX * stepY / remDy;
                    int minTileX = (int) (nx - offX >> 16);
                    int maxTileX = (int) (nx + offX >> 16);

                    int bounceInt = 0;

                    boolean bounce = false;

                    int hazardSlot = -1;
                    int ent1 = -1, ent2 = -1;

                    for (int tx = minTileX; tx <= maxTileX; ++tx) {
                        int tileBelow = 0;
                        if (tx >= 0 && ((baseTile + 1) >= 0) && tx < mapWidth && ((baseTile + 1) < mapHeight * 2)) tileBelow = compressBuffer[((baseTile + 1) >> 1) * mapWidth + tx] & 0xff;

                        // Like the upward case, triggers count only when the feet cross a whole
                        // tile boundary into the top half of the next tile.
                        if ((baseTile & 1) == 1) {
                            if ((tileBelow & 0xf0) == 0xa0 || (tileBelow & 0xf0) == 0xb0)
                                hazardSlot = tileBelow & 0x0f;
                            else if ((tileBelow & 0xf0) == 0x50) {
                                // 0x7FFFFFFF marks a full block that never equals a single-column
                                // mask, so the corner slide cannot apply. Airborne actors meeting
                                // any floor get the same value.
                                if (currentTick - fogFar < 3000) bounceInt = 0x7FFFFFFF;
                                else bounce = true;
                            }
                        }

                        // Grounded actors pass through floors above 0x40 tiles, and actors with
                        // linkedIndex >= 0 pass through floors above 0x30 and 0x40 tiles.
                        if (tx >= 0 && baseTile >= 0 && tx < mapWidth && baseTile < mapHeight * 2 && passable[(baseTile * 2 + 1) * mapWidth + tx] && !(t.grounded && (tileBelow & 0xf0) == 0x40) && !(t.linkedIndex >= 0 && ((tileBelow & 0xf0) == 0x30 || (tileBelow & 0xf0) == 0x40))) {
                            if (!t.grounded) bounceInt = 0x7FFFFFFF;
                            else bounceInt |= (1 << (tx - minTileX));
                        }

                        if ((baseTile & 1) == 1) {
                            if ((tileBelow & 0xf0) == 0x70) ent1 = tileBelow & 0x0f;
                            else if ((tileBelow & 0xf0) == 0x80) ent2 = tileBelow & 0x0f;
                        }
                    }

                    // Slide around a corner when only an edge column is blocked
                    if (t.grounded && (minTileX != maxTileX)) {
                        if (bounceInt == 1) {
                            if (0x10000 - (nx - offX & 0xffff) < 0x8000) {
                                endX = nx += 0x10000 - (nx - offX & 0xffff) + 1;
                                bounceInt = 0;
                            }
                        } else if (bounceInt == 1 << (maxTileX - minTileX) && (nx + offX & 0xffff) < 0x8000) {
                            endX = nx -= (nx + offX & 0xffff) + 1;
                            bounceInt = 0;
                        }
                    }

                    if (hazardSlot >= 0) {
                        if (((t.hazardInfo & 0x0F) != hazardSlot ||
                                currentTick > (t.hazardInfo >> 4)) &&
                                triggerTable[hazardSlot * 5 + 4] > 0) {

                            enqueueValue(
                                    triggerTable[hazardSlot * 5 + 4], hazardSlot, actorSlot(t.index));
                        }
                        t.hazardInfo = hazardSlot | ((currentTick + 300) << 4);
                    }

                    if (bounceInt <= 0 && !bounce) {
                        curY += stepY;
                        curX = nx;
                        if (num) {
                            if (ent1 >= 0 && flagTable3[ent1] > 0)
                                enqueueValue(flagTable3[ent1], ent1, actorSlot(t.index));
                            if (ent2 >= 0 && animTable[ent2 * 5 + 4] > 0)
                                enqueueValue(animTable[ent2 * 5 + 4], ent2, actorSlot(t.index));
                        }
                    } else {
                        t.velY = 0;
                        t.movedDown = true;
                        updateActor(t);
                        // The feet settle 2 units above the floor boundary.
                        curY += stepY - 2;
                        endY = curY;
                        curX = nx;
                        collided = true;
                        if ((t.type == 1376257) || (t.type == 1376258)) {
                            if (t.animFrame == 4) {
                                t.animFrame = -1;
                            }
                        }
                        if (num && bounceInt == 0 && bounce && !chaseDisabled) {
                            if (currentTick > t.alertTick) {
                                queueEvent(2, actorSlot(t.index));
                            }
                            t.alertTick = currentTick + 300;
                            if (t.index == 0) {
                                sprites[0].velY -= sprites[0].bounceImpulse;
                                updateActor(sprites[0]);
                                syncPlayerState();
                            }
                        }
                    }
                }

            } else {
                // No tile boundary crossed: move straight to the end
                curX = endX;
                curY = endY;
            }
        }

        // Apply final positions
        t.x = (int) endX;
        t.y = (int) endY;
        return collided;
    }

    // Integer square root
    private static long sqrtFixed(long value) {
        long partialResult = 0;
        long bitValue;
        int iterationCounter, shiftAmount = 0;
        while (value >= 0x80000000l) {
            value >>= 2;
            shiftAmount++;
        }
        for (iterationCounter = 31; iterationCounter >= 0; iterationCounter--) {
            bitValue = partialResult | (1l << iterationCounter);
            if (bitValue * bitValue <= value) partialResult |= bitValue;
        }
        return partialResult << shiftAmount;
    }

}
