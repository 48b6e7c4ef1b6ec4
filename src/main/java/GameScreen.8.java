import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Per-frame physics, actor movement and collision, bullet handling and camera follow logic.
public final class GameScreen extends GameCanvas implements Runnable {
    private static final int TICK_MS = 30;
    private static final int IDLE_ACTION = 4;
    private static final int ATTACK_ANIM = 6;
    private static final int JUMP_VELOCITY = -15000;
    private static final int DRIFT = 2000;
    private static final int LIGHT_PUSH = 1000;
    private static final int SCROLL_STEP = 600;
    private static final int SCROLL_MAX = 3000;
    private static final int CHARGE_STEP = 1200;
    private static final int CHARGE_MAX = 6000;
    private static final int MAX_BULLETS = 16;
    private static final int BULLET_Y_RATIO = 9;
    private static final int CAM_TO_PLAYER = 3;

    public static int[] crcTable;
    public static int imageWidth;
    public static int imageHeight;
    public static final byte[] CHUNK_IEND = "IEND".getBytes();
    public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
    public static byte[] pngBuffer = new byte[4096];
    public static boolean imageLoaded;
    public static int chunkLength;
    public static byte[] resourceData = new byte[3402];
    public static int resourceOffset;
    public static int frameCount = 0;
    public static int keyState = 0;
    public static int keyRepeat = 0;
    public static int gameSpeed = 1;
    public static int gameState;
    public static boolean repaintNeeded = false;
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Graphics graphics = null;
    public static int viewTop = 0;
    public static int screenWidth = 176;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static boolean musicEnabled;
    public static short[] tileIndices;
    public static boolean vibrationEnabled;
    public static boolean soundEnabled;
    public static DataInputStream resourceStream;
    public static String[] texts = new String[302];
    public static boolean[] keyFlags = new boolean[20];
    public static Graphics bufferGraphics;
    public static int scrollX;
    public static int scrollY;
    public static short[] scriptStack = new short[80];
    public static int menuIndex;
    public static int menuTop;
    public static int menuCount;
    public static int dialogLine;
    public static int dialogTimer;
    public static int activeCount;
    public static Actor[] sprites;
    public static int[] itemTable;
    public static int levelIndex;
    public static int checkpoint;
    public static int enemyCount;
    public static int[] enemyData;
    public static int bulletCount;
    public static int[] waitingMessages;
    public static byte[] compressBuffer;
    public static boolean[] passable;
    public static boolean[] blockedCells;
    public static int mapWidth;
    public static int mapHeight;
    public static int[] drawOrder;
    public static int doorStart;
    public static int enemyStart;
    public static int enemyEnd;
    public static int enemyStart2;
    public static int encounterRate;
    public static int cameraPixelX;
    public static int cameraPixelY;
    public static int enemyHp;
    public static int enemyMp;
    public static int enemyAtk;
    public static int enemyDef;
    public static int touchX;
    public static int touchY;
    public static int mode;
    public static int enemyId;
    public static int enemyTurn;
    public static int enemyCount2;
    public static int targetIndex;
    public static int commandIndex;
    public static int commandCount;
    public static int messageTimer;
    public static int[] counters;
    public static int currentTick;
    public static int clockMillis;
    public static boolean chaseDisabled;
    public static int hitEffectX;
    public static int hitEffectY;
    public static int hitEffectTick;

    private static void updatePhysics() {
        if (!chaseDisabled) {
            // The clock and timers stop while chaseDisabled is set.
            clockMillis += TICK_MS;
        }
        if (!chaseDisabled) {
            tickTimers();
        }

        for (int i = doorStart; i < enemyStart; i++) {
            if (sprites[i].active) {
                updateActor(sprites[i]);
                sprites[i].attachedToSprite = false;
            }
        }

        // remember the starting positions and apply forces before any collision handling
        for (int i = 0; i < enemyStart2 + enemyCount; i++) {
            // Kind 0x150002 with animation 7 is simulated even while inactive.
            if (sprites[i].active
                    || (sprites[i].kind == 0x150002 && sprites[i].animation == 7)) {
                // Old and target positions are saved before forces so later passes can detect
                // which actors moved.
                sprites[i].oldX = sprites[i].posX;
                sprites[i].oldY = sprites[i].posY;
                sprites[i].targetX = sprites[i].posX;
                sprites[i].targetY = sprites[i].posY;
                applyGravity(sprites[i]);
                applyFriction(sprites[i]);
                sprites[i].slopeLanding = false;
                if (sprites[i].parentIndex >= 0 && sprites[i].velX != 0) {
                    refreshBounds(sprites[i]);
                }
                applyLinks(sprites[i]);
            }
        }

        for (int i = enemyStart2 + enemyCount - 1; i >= 0; i--) {
            Actor actor;
            if ((actor = sprites[drawOrder[i]]).active) {
                boolean done = false;
                int attempt = 0;
                // try to move so there won't be a collision and then update the position
                while (!done && attempt < 10) {
                    done = !tryStep(actor);
                    boolean firstAttempt = false;
                    if (attempt == 0) {
                        firstAttempt = true;
                    }
                    moveAndCollide(actor, firstAttempt);
                    attempt++;
                }
                actor.targetX = actor.posX;
                actor.targetY = actor.posY;
            }
        }

        for (int i = 0; i <= enemyEnd; i++) {
            if ((sprites[i].active || (sprites[i].kind == 0x150002 && sprites[i].animation == 7))
                    && (sprites[i].targetX != sprites[i].posX || sprites[i].targetY != sprites[i].posY)) {
                moveAndCollide(sprites[i], true);
                sprites[i].targetX = sprites[i].posX;
                sprites[i].targetY = sprites[i].posY;
            }
        }

        settle();

        // carry stacked actors along with the horizontal movement of the one below them
        for (int i = 0; i < enemyStart2 + enemyCount;
                i++) {
            Actor actor;
            if ((actor = sprites[drawOrder[i]]).active
                    && !actor.resting) {
                for (int k = 0; k < actor.childCount;
                        k++) {
                    // Carried actors follow only the carrier's horizontal displacement this tick;
                    // resting carriers move nothing.
                    shiftChildren(sprites[actor.children[k]], actor.posX - actor.oldX);
                }
            }
        }

        for (int i = 0; i <= enemyEnd; i++) {
            if (sprites[i].active && (sprites[i].targetX != sprites[i].posX
                    || sprites[i].targetY != sprites[i].posY)) {
                moveAndCollide(sprites[i], true);
            }
        }

        // Bullets run after all actor movement, so hits test final positions.
        updateBullets();
    }

    // Each bullet takes four slots: x, y, horizontal speed and the index of the actor that fired it.
    private static void updateBullets() {
        // Walks slots from the top down because removeBullet shifts the later slots down by one;
        // those have already been handled this tick, so no live bullet is skipped or moved twice.
        for (int i = bulletCount - 1; i >= 0; i--) {
            waitingMessages[i * 4] += waitingMessages[i * 4 + 2];
            int x = waitingMessages[i * 4];
            int y = waitingMessages[i * 4 + 1];
            if (x < 0 || x >= mapWidth * 65536
                    || y < 0 || y >= mapHeight * 65536) {
                removeBullet(i);
                continue;
            }
            // Tile byte: high nibble is the tile type, low nibble indexes a 6-int record in
            // itemTable or a 5-int record in enemyData. The bounds check above must run first, or
            // this index can leave the map.
            int tile = compressBuffer[(y >> 16) * mapWidth + (x >> 16)] & 0xff;
            int tileType = tile & 0xf0;
            int tileIndex = tile & 0xf;
            // Type 32 stops a bullet only in the upper half of its tile (fraction of y below
            // 32768).
            if (tileType == 16 || (tileType == 32 && (y & 0xffff) < 32768)
                    || (tileType == 144 && itemTable[tileIndex * 6 + 3] != 0)
                    || ((tileType == 160 || tileType == 176) && enemyData[tileIndex * 5 + 2] == 1)) {
                removeBullet(i);
                continue;
            }
            // the player's bullets hit the other actors, everyone else's hit only the player
            int first = 0;
            int last = 0;
            // Slot 3 holds the shooter's index. For the player (0) the range is 1..enemyEnd; for
            // anyone else first and last stay 0, so only the player is tested.
            if (waitingMessages[i * 4 + 3] == 0) {
                first = 1;
                last = enemyEnd;
            }
            for (int j = first; j <= last; j++) {
                if (!sprites[j].active) {
                    continue;
                }
                Actor target = sprites[j];
                // posY is the actor's feet and posY - height its top, so the box spans halfWidth
                // to each side and height upward.
                if (x >= target.posX - target.halfWidth && x <= target.posX + target.halfWidth
                        && y >= target.posY - target.height && y <= target.posY) {
                    launch(waitingMessages[i * 4 + 2], target);
                    if (j == 0) {
                        handlePlayerHit();
                    } else {
                        playEffect(9, spriteFor(target.index));
                        hitEffectTick = currentTick;
                        hitEffectX = target.posX;
                        hitEffectY = target.posY - target.shotHeight;
                    }
                    removeBullet(i);
                    break;
                }
            }
        }
    }

    // Moves a pushable actor and everything stacked on it sideways.
    private static void shiftChildren(Actor actor, int dx) {
        // The 0x10000 kind bit marks pushable actors; recursion stops at any that lack it.
        if ((actor.kind & 0x10000) == 0) {
            return;
        }
        actor.posX += dx;
        for (int k = 0; k < actor.childCount; k++) {
            shiftChildren(sprites[actor.children[k]], dx);
        }
    }

    // Throws the pushable actor carried on top, if there is one.
    private static boolean tryStackOn(Actor actor) {
        boolean thrown = false;
        if (actor.childCount > 0) {
            // Only the first child is considered.
            Actor carried = sprites[actor.children[0]];
            if ((carried.kind & 0x10000) != 0) {
                stackOn(actor, carried);
                thrown = true;
            }
        }
        return thrown;
    }

    // Picks up a pushable actor that the walker runs into and stacks it on top of the walker,
    // or knocks it upward if it cannot be placed there.
    private static boolean pushBlocks(Actor actor) {
        boolean touching = false;
        for (int i = 0; i < activeCount; i++) {
            if (i == actor.index) {
                continue;
            }
            Actor other = sprites[i];
            if ((other.kind & 0x10000) == 0
                    || (counters[9] != 1 && other.kind == 0x150002)) {
                continue;
            }
            // Vertical overlap: the walker's feet are below 7/8 of the other's height from its
            // feet, and above its feet plus a quarter of the walker's height.
            if (actor.posY > other.posY - ((other.height * 7) >> 3)
                    && actor.posY < other.posY + (actor.height >> 2)) {
                if (actor.facing > 0 && other.posX > actor.posX
                        && other.posX - actor.posX < ((other.width + actor.width) >> 1) + actor.pushReach) {
                    touching = true;
                }
                if (actor.facing < 0 && other.posX < actor.posX
                        && actor.posX - other.posX < ((other.width + actor.width) >> 1) + actor.pushReach) {
                    touching = true;
                }
            }
            if (!touching) {
                continue;
            }
            moveSideways(actor, 0);
            boolean fits = true;
            for (int k = 0; k < actor.childCount; k++) {
                // Every child is raised by the pushed actor's height to make room under them.
                if (!tryMoveVertical(sprites[actor.children[k]], other.height)) {
                    fits = false;
                }
            }
            if (fits) {
                detach(other);
                refreshBounds(other);
                detach(actor);
                refreshBounds(actor);
                // Tests the lift path in the walker's column, then restores x so moveSideways
                // performs the real move with push-out.
                int savedX = other.posX;
                other.posX = actor.posX;
                // dy puts the lifted actor's feet on the walker's top.
                fits = tryMoveVertical(other, other.posY - (actor.posY - actor.height));
                other.posX = savedX;
                if (fits) {
                    moveSideways(other, actor.posX - other.posX);
                } else {
                    fits = false;
                }
            }
            if (!fits) {
                // Knocked upward when it cannot be placed on top. True is returned either way once
                // something is touched.
                other.velY -= 11200;
            }
            return true;
        }
        return false;
    }

    // Raises an actor and its stack by dy unless a blocked cell is in the way.
    private static boolean tryMoveVertical(Actor actor, int dy) {
        boolean free = true;
        for (int k = 0; k < actor.childCount; k++) {
            if (!tryMoveVertical(sprites[actor.children[k]], dy)) {
                free = false;
            }
        }
        if (free) {
            if (actor.childCount == 0) {
                int newBottom = actor.posY - dy;
                // Rows here are half tiles (>> 15). Only leaf actors test the map, scanning each
                // half row the top would pass through; an actor with children relies on their
                // checks. A downward move (negative dy) skips the scan, and cells outside the map
                // count as free.
                int newTopRow = (newBottom - actor.height) >> 15;
                int topRow = (actor.posY - actor.height) >> 15;
                if (newTopRow < topRow) {
                    int leftCol = (actor.posX - actor.halfWidth) >> 16;
                    int rightCol = (actor.posX + actor.halfWidth) >> 16;
                    for (int row = topRow; row > newTopRow && free; row--) {
                        for (int col = leftCol; col <= rightCol && free; col++) {
                            if (col >= 0 && row >= 0 && col < mapWidth
                                    && row < mapHeight * 2
                                    && passable[row * 2 * mapWidth + col]) {
                                free = false;
                            }
                        }
                    }
                }
            }
            if (free) {
                actor.posY -= dy;
            }
        }
        return free;
    }

    private static boolean spawnBullet(Actor actor) {
        // At most 16 bullets, four ints each, so waitingMessages needs 64 ints.
        if (bulletCount >= MAX_BULLETS) {
            return false;
        }
        int slot = bulletCount++;
        waitingMessages[slot * 4] = actor.posX
                + (actor.facing < 0 ? -(actor.width >> 1) + actor.shotSpeed
                        : actor.halfWidth - actor.shotSpeed);
        // The player fires from 9/10 of its height above the feet, e.g. 18000 for height 20000;
        // others use shotHeight.
        waitingMessages[slot * 4 + 1] = actor.posY - (actor.index == 0 ? (actor.height * BULLET_Y_RATIO) / 10 : actor.shotHeight);
        waitingMessages[slot * 4 + 2] = actor.facing < 0 ? -actor.shotSpeed : actor.shotSpeed;
        waitingMessages[slot * 4 + 3] = actor.index;
        // Advancing by one step here cancels the shotSpeed pulled back above, so the bullet starts
        // exactly on the front edge: facing right it sits at posX + halfWidth, facing left at posX
        // - width/2.
        waitingMessages[slot * 4] += waitingMessages[slot * 4 + 2];
        if (actor.index == 0) {
            setAction(actor, ATTACK_ANIM);
        }
        return true;
    }

    private static void removeBullet(int slot) {
        // Keeps bullets contiguous and in order. slot must be below bulletCount.
        for (int j = slot + 1; j < bulletCount; j++) {
            for (int k = 0; k < 4; k++) {
                waitingMessages[(j - 1) * 4 + k] = waitingMessages[j * 4 + k];
            }
        }
        bulletCount--;
    }

    // Apply a sudden kick in the direction of the given sign and play the hit effect.
    private static void launch(int direction, Actor actor) {
        // Only the sign of direction matters: ±20000 sideways plus the upward JUMP_VELOCITY.
        actor.velX = direction < 0 ? -20000 : 20000;
        actor.velY = JUMP_VELOCITY;
        actor.resting = true;
        detach(actor);
        refreshBounds(actor);
        playEffect(6, spriteFor(actor.index));
    }

    // Transfer movement to a stacked object to mimic being pushed forward.
    private static void stackOn(Actor carrier, Actor carried) {
        // Carried actor rises 22400 faster than the carrier. Horizontal speed is at least DRIFT in
        // the facing direction and within maxSpeed - LIGHT_PUSH, e.g. maxSpeed 8000 gives ±7000.
        // The slope force is added after clamping.
        carried.velY = carrier.velY - 22400;
        if (carrier.facing > 0 && carrier.velX < DRIFT) {
            carried.velX = DRIFT;
        } else if (carrier.facing < 0 && carrier.velX > -DRIFT) {
            carried.velX = -DRIFT;
        } else {
            carried.velX = carrier.velX;
        }
        if (carried.velX < -carrier.maxSpeed + LIGHT_PUSH) {
            carried.velX = -carrier.maxSpeed + LIGHT_PUSH;
        }
        if (carried.velX > carrier.maxSpeed - LIGHT_PUSH) {
            carried.velX = carrier.maxSpeed - LIGHT_PUSH;
        }
        carried.velX += slopeForce(carrier);
        refreshBounds(carried);
        carried.slopeLanding = false;
        playEffect(6, spriteFor(carried.index));
    }

    // Lifts the pushable parent onto the actor and puts the actor back down under it.
    private static boolean rideParent(Actor actor) {
        int lowest = actor.posY;
        if (actor.parentIndex >= 0) {
            Actor parent = sprites[actor.parentIndex];
            if (actor.posY < parent.posY
                    && (parent.kind & 0x10000) != 0) {
                detach(parent);
                refreshBounds(parent);
                if (parent.posY > lowest) {
                    lowest = parent.posY;
                }
                // On failure the parent stays detached and unmoved.
                if (!tryMoveVertical(parent, actor.height)) {
                    return false;
                }
                moveSideways(parent, actor.posX - parent.posX);
                detach(actor);
                refreshBounds(actor);
                // dy = actor.posY - lowest is zero or negative, so this lowers the actor without a
                // map check.
                if (tryMoveVertical(actor, actor.posY - lowest)) {
                    int savedVelX = actor.velX;
                    moveSideways(actor, 0);
                    actor.velX = savedVelX;
                }
                return true;
            }
        }
        return false;
    }

    private static void applyMotion(Actor actor) {
        // Negative y is up, so subtracting jumpPower lifts the actor.
        actor.velY -= actor.jumpPower;
        actor.velX += slopeForce(actor);
        setAction(actor, IDLE_ACTION);
        refreshBounds(actor);
    }

    private static boolean updateGrounded(Actor actor) {
        if (!actor.slopeLanding) {
            return false;
        }
        applyMotion(actor);
        return true;
    }

    private static boolean checkLanding(Actor actor) {
        if (actor.slopeLanding && actor.parentIndex < 0) {
            int leftCol = (actor.posX - actor.halfWidth) >> 16;
            int rightCol = (actor.posX + actor.halfWidth) >> 16;
            int row = (actor.posY >> 15) + 1;
            int blockedMask = 0;
            boolean platformBelow = false;
            for (int col = leftCol; col <= rightCol; col++) {
                int tileType = 0;
                if (col >= 0 && row >= 0 && col < mapWidth
                        && row < mapHeight * 2) {
                    tileType = compressBuffer[(row >> 1) * mapWidth + col] & 0xff;
                }
                tileType &= 0xf0;
                if (tileType != 0 && tileType != 48 && tileType != 64) {
                    // One bit per column under the actor, counted from leftCol. Types 48 and 64
                    // count as landable; any other nonzero type blocks.
                    blockedMask |= 1 << col - leftCol;
                } else if (tileType != 0) {
                    platformBelow = true;
                }
            }
            if (!platformBelow) {
                return false;
            }
            // nudge the actor off a single blocked edge cell when it barely overlaps it
            if (leftCol != rightCol) {
                if (blockedMask == 1) {
                    // Example: left edge fraction 0xC000 overlaps the blocked column by 16384 <
                    // 32768, so the actor moves right 16385 and clears it. Only an overlap under
                    // half a tile is nudged.
                    if (65536 - (actor.posX - actor.halfWidth & 0xffff) < 32768) {
                        moveSideways(actor, 65536 - (actor.posX - actor.halfWidth & 0xffff) + 1);
                        blockedMask = 0;
                    }
                } else if (blockedMask == 1 << rightCol - leftCol) {
                    if ((actor.posX + (actor.width >> 1) & 0xffff) < 32768) {
                        moveSideways(actor, -(actor.posX + actor.halfWidth & 0xffff) - 1);
                        blockedMask = 0;
                    }
                }
            }
            if (blockedMask != 0) {
                return false;
            }
            int centerTile = 0;
            if (actor.posX >> 16 >= 0 && row >= 0
                    && actor.posX >> 16 < mapWidth
                    && row < mapHeight * 2) {
                centerTile = compressBuffer[(row >> 1) * mapWidth + (actor.posX >> 16)] & 0xff;
            }
            // Type 64 under the centre starts climbing, centred on the column (fraction set to
            // 32768).
            if ((centerTile & 0xf0) == 64) {
                moveSideways(actor, -(actor.posX & 0xffff) + 32768);
                actor.climbing = true;
                actor.onLadder = true;
                actor.stance = 2;
            }
            // Snaps the feet to the top of the half-tile row below them.
            actor.posY = row * 32768;
            return true;
        }
        if (actor.parentIndex >= 0) {
            int parentIndex = actor.parentIndex;
            // Standing on kind 0x420004 copies its velY and keeps the feet one unit below its top.
            if (sprites[parentIndex].kind == 0x420004) {
                actor.posY = sprites[parentIndex].posY - sprites[parentIndex].height + 1;
                actor.velY = sprites[parentIndex].velY;
                actor.velX += slopeForce(actor);
                refreshBounds(actor);
                return !moveAndCollide(actor, false);
            }
        }
        return false;
    }

    // Moves an actor sideways and pushes it back out of any blocked cell it ends up in.
    private static void moveSideways(Actor actor, int dx) {
        actor.posX += dx;
        int leftCol = (actor.posX - actor.halfWidth) >> 16;
        int rightCol = (actor.posX + actor.halfWidth) >> 16;
        int centerCol = actor.posX >> 16;
        int top = (actor.posY - actor.height) >> 15;
        int bottom = actor.posY >> 15;
        for (int row = top; row <= bottom; row++) {
            if (leftCol < centerCol && centerCol >= 0 && centerCol < mapWidth
                    && row < mapHeight * 2
                    && blockedCells[(row >= 0 ? row : 0) * (mapWidth + 1) + centerCol]) {
                // Shifts just past the blocked boundary and recurses, so each new overlap is
                // resolved until none remains.
                moveSideways(actor, 65536 - (actor.posX - actor.halfWidth & 0xffff) + 1);
                return;
            }
            if (rightCol > centerCol && centerCol >= 0
                    && centerCol < mapWidth && row < mapHeight * 2
                    && blockedCells[(row >= 0 ? row : 0) * (mapWidth + 1) + centerCol + 1]) {
                moveSideways(actor, -(actor.posX + actor.halfWidth & 0xffff) - 1);
                return;
            }
        }
        // Always zeroes velX, even for dx == 0; callers that only want the push-out save and
        // restore velX.
        actor.velX = 0;
        if (actor.childCount == 1
                && (sprites[actor.children[0]].kind & 0x10000) != 0) {
            moveSideways(sprites[actor.children[0]], actor.posX - sprites[actor.children[0]].posX);
        }
    }

    private static void applyDirection(Actor actor, int direction) {
        if (actor.onLadder && !actor.slopeLanding) {
            actor.climbing = true;
            actor.stance = 2;
            if (actor.animation == 4) {
                actor.animation = -1;
            }
        }
        actor.facing = direction;
        if (direction < 0) {
            // Leftward, a speed already beyond -maxSpeed is left as is; rightward it is clamped at
            // once. Acceleration is 2400 per tick.
            if (actor.velX > -actor.maxSpeed) {
                actor.velX -= 2400;
                if (actor.velX < -actor.maxSpeed) {
                    actor.velX = -actor.maxSpeed;
                }
            }
        } else {
            actor.velX += 2400;
            if (actor.velX > actor.maxSpeed) {
                actor.velX = actor.maxSpeed;
            }
        }
        actor.resting = false;
        refreshBounds(actor);
    }

    private static void applyJump(Actor actor, int direction) {
        if (!actor.onLadder) {
            return;
        }
        actor.climbing = true;
        actor.stance = 2;
        if (actor.animation == 4) {
            actor.animation = -1;
        }
        // Negative direction climbs up; only then are bounds refreshed.
        actor.velY += direction < 0 ? -2400 : 2400;
        if (direction < 0) {
            refreshBounds(actor);
        }
    }

    // Start moving the camera toward a point at a fixed speed.
    private static void aimCameraAt(int x, int y) {
        mode = 2;
        touchX = x;
        touchY = y;
        long dx = touchX - cameraPixelX;
        long dy = touchY - cameraPixelY;
        long distance;
        // Products are taken in long because dx * dx would overflow int for large pixel offsets.
        // The nonzero axes are scaled to a combined step of 30000 per tick.
        if ((distance = sqrtFixed(dx * dx + dy * dy)) == 0L) {
            enemyAtk = 0;
            enemyDef = 0;
        } else {
            enemyAtk = (int) ((dx * 30000L) / distance);
            enemyDef = (int) ((dy * 30000L) / distance);
        }
        // updateCamera clamps an axis only when its step is nonzero. A component that rounds to 0
        // must therefore snap here, or the arrival test there could never pass.
        if (enemyAtk == 0) {
            cameraPixelX = touchX;
        }
        if (enemyDef == 0) {
            cameraPixelY = touchY;
        }
    }

    // move camera smoothly toward target with acceleration and snapping.
    private static void updateCamera() {
        // Previous camera position, kept before this tick's update.
        enemyHp = cameraPixelX;
        enemyMp = cameraPixelY;
        if (mode == 1) {
            // The lead grows when facing right while moving right, or when facing left while
            // standing still; every other case shrinks it, 600 per tick within ±3000.
            if (sprites[0].facing > 0 && sprites[0].velX > 0
                    || sprites[0].facing < 0 && sprites[0].velX == 0) {
                messageTimer += SCROLL_STEP;
                if (messageTimer > SCROLL_MAX) {
                    messageTimer = SCROLL_MAX;
                }
            } else {
                messageTimer -= SCROLL_STEP;
                if (messageTimer < -SCROLL_MAX) {
                    messageTimer = -SCROLL_MAX;
                }
            }
            commandIndex += messageTimer;
            if (sprites[0].facing > 0) {
                // On a change of facing the charge first jumps to 1200 and then adds 1200, so it
                // is at least 2400 after one tick; it then grows by 1200 per tick up to 6000.
                if (commandCount < CHARGE_STEP) {
                    commandCount = CHARGE_STEP;
                }
                commandCount += CHARGE_STEP;
                if (commandCount > CHARGE_MAX) {
                    commandCount = CHARGE_MAX;
                }
                if (sprites[0].velX > 0) {
                    if (commandIndex > enemyCount2) {
                        commandIndex = enemyCount2;
                    }
                } else if (messageTimer < 0 && commandIndex < 0) {
                    commandIndex = 0;
                }
            } else {
                if (commandCount > -CHARGE_STEP) {
                    commandCount = -CHARGE_STEP;
                }
                commandCount -= CHARGE_STEP;
                if (commandCount < -CHARGE_MAX) {
                    commandCount = -CHARGE_MAX;
                }
                if (sprites[0].velX < 0) {
                    if (commandIndex < -enemyCount2) {
                        commandIndex = -enemyCount2;
                    }
                } else if (messageTimer > 0 && commandIndex > 0) {
                    commandIndex = 0;
                }
            }
            targetIndex += commandCount;
            if (targetIndex < -enemyCount2) {
                targetIndex = -enemyCount2;
            }
            if (targetIndex > enemyCount2) {
                targetIndex = enemyCount2;
            }
            // Offset is half the sum of the two accumulators. Example: targetIndex = enemyCount2
            // and commandIndex = enemyCount2 put the camera enemyCount2 ahead of the player.
            // commandIndex is clamped only while the player moves the way it faces.
            touchX = sprites[0].posX + ((targetIndex + commandIndex) >> 1);
            touchY = sprites[0].posY - (sprites[0].height >> 1);
            cameraPixelX = touchX;
            cameraPixelY = touchY;
            return;
        }
        if (mode == 2 || mode == 4) {
            cameraPixelX += enemyAtk;
            cameraPixelY += enemyDef;
            if (enemyAtk > 0 && cameraPixelX > touchX) {
                cameraPixelX = touchX;
            }
            if (enemyAtk < 0 && cameraPixelX < touchX) {
                cameraPixelX = touchX;
            }
            if (enemyDef > 0 && cameraPixelY > touchY) {
                cameraPixelY = touchY;
            }
            if (enemyDef < 0 && cameraPixelY < touchY) {
                cameraPixelY = touchY;
            }
            if (cameraPixelX == touchX && cameraPixelY == touchY) {
                if (mode == 4) {
                    playEffect(4, encounterRate);
                    encounterRate = -1;
                    clearTarget();
                }
                // enemyId, when set, chooses the next mode and is then cleared to -1. focusPlayer
                // sets it to 1, so reaching the player hands control to the follow mode.
                if (enemyId >= 0) {
                    mode = enemyId;
                    enemyId = -1;
                } else {
                    mode = CAM_TO_PLAYER;
                }
                if (enemyTurn != 0) {
                    markSlots(enemyTurn);
                    enemyTurn = 0;
                }
            }
        }
    }

    private static void focusPlayer() {
        aimCameraAt(sprites[0].posX, sprites[0].posY - (sprites[0].height >> 1));
        enemyId = 1;
    }
}
