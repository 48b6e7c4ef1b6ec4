import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] lookupTable;
    public static int mainState;
    public static int subState;
    public static byte[] dataBuffer = new byte[4096];
    public static byte[] tileLayer = new byte[3402];
    public static int bufferLength;
    public static byte[] tileLayerCopy = new byte[3402];
    public static int signal = 1;
    public static Player musicPlayer;
    public static int currentTime;
    public static DataOutputStream dataOut;
    public static short[] shortBuffer = new short[200];
    public static int mode;
    public static int subMode;
    public static String message;
    public static short[] sceneParams;
    public static Actor[] actors;
    public static int activeCount;
    public static int[] triggers;
    public static int[] platformData;
    public static int selectedIndex;
    public static short[] scriptFlags;
    public static int doorCount;
    public static int[] gateData;
    public static short primaryTwo;
    public static short primaryOther;
    public static short secondaryTwo;
    public static short secondaryOther;
    public static int selectedLevel;
    public static int doorStart;
    public static int enemyStart;
    public static int enemyEnd;
    public static int npcStart;
    public static int objectStart;
    public static int objectEnd;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int focusX;
    public static int focusY;
    public static int cameraWaitMask;
    public static boolean dragging;
    public static int dragX;
    public static int dragY;
    public static int speakerIndex;
    /**
     * Divided into 64-int regions, one per script thread. Within a region the operand stack grows
     * up from the first slot and call frames grow down from the last, so the two share 64 slots
     * and nothing here checks that they stay apart.
     */
    public static int[] scriptStack;
    public static int[] scriptVars;
    /**
     * Three ints per thread. Index 0 is the saved stack pointer and is 0 once the thread has
     * finished. Index 1 is the resume time, which function 2 sets and function 44 shifts.
     */
    public static int[] threadState;
    public static short[] bytecode;
    public static int scriptResult;
    public static int dialogWaitMask;
    public static boolean ending;
    public static int gameTime;
    public static boolean pausedByScript;
    public static int pauseOwner;
    public static int idleTicks;
    public static int pauseStartTime;
    public static int lastPauseTime;
    public static int[] eventQueue;
    public static boolean endingLocked;
    public static int badEndingFlag;

    /**
     * Runs a script thread's bytecode until the thread finishes or suspends.
     * Returns the thread's result when it finishes, or 0 when it suspends.
     * Opcodes above 70 call engine functions: the low byte selects the function,
     * and values from 512 up drop one more stack entry afterwards.
     */
    private static int runScript(int pc, int sp, int fp, int rp, int thread) {
        boolean running = true;
        boolean suspend = false;
        // Resume time stored when the thread suspends; it stays 0 for every wait except the timed
        // delay of function 2.
        int resume = 0;
        while (true) {
            if (!running) {
                // Reached only after a return from the outermost frame, which leaves exactly its
                // result on the stack.
                scriptResult = scriptStack[--sp];
                return scriptResult;
            }

            short op = bytecode[pc++];
            switch (op) {
                case 1: {
                    scriptStack[sp++] = bytecode[pc++];
                    break;
                }
                case 2: {
                    scriptStack[sp++] = scriptVars[bytecode[pc++]];
                    break;
                }
                case 3: {
                    scriptStack[sp++] = scriptStack[fp + bytecode[pc++]];
                    break;
                }
                case 4: {
                    scriptVars[bytecode[pc++]] = scriptStack[--sp];
                    break;
                }
                case 5: {
                    scriptStack[fp + bytecode[pc++]] = scriptStack[--sp];
                    break;
                }
                case 6: {
                    pc += bytecode[pc];
                    break;
                }
                case 7: {
                    // A jump of 1 steps over the offset word when the branch is not taken. This
                    // opcode branches when the popped value is zero.
                    int jump = 1;
                    if (scriptStack[--sp] == 0) {
                        jump = bytecode[pc];
                    }
                    pc += jump;
                    break;
                }
                case 8: {
                    int jump = 1;
                    if (scriptStack[--sp] != 0) {
                        jump = bytecode[pc];
                    }
                    pc += jump;
                    break;
                }
                case 9: {
                    // Binary operators pop the right operand, the later push, and overwrite the
                    // left one in place. For opcode 10, pushing 7 then 2 leaves 5.
                    sp -= 1;
                    int tmp = scriptStack[sp - 1];
                    scriptStack[sp - 1] = tmp + scriptStack[sp];
                    break;
                }
                case 10: {
                    sp -= 1;
                    int tmp = scriptStack[sp - 1];
                    scriptStack[sp - 1] = tmp - scriptStack[sp];
                    break;
                }
                case 11: {
                    sp -= 1;
                    int tmp = scriptStack[sp - 1];
                    scriptStack[sp - 1] = tmp * scriptStack[sp];
                    break;
                }
                case 12: {
                    // Integer division truncates toward zero, and a zero divisor throws
                    // ArithmeticException out of the interpreter.
                    sp -= 1;
                    int tmp = scriptStack[sp - 1];
                    scriptStack[sp - 1] = tmp / scriptStack[sp];
                    break;
                }
                case 13: {
                    scriptStack[sp - 1] = -scriptStack[sp - 1];
                    break;
                }
                case 15: {
                    sp -= 1;
                    scriptStack[sp - 1] = scriptStack[sp - 1] == scriptStack[sp] ? 1 : 0;
                    break;
                }
                case 16: {
                    sp -= 1;
                    scriptStack[sp - 1] = scriptStack[sp - 1] != scriptStack[sp] ? 1 : 0;
                    break;
                }
                case 17: {
                    sp -= 1;
                    scriptStack[sp - 1] = scriptStack[sp - 1] < scriptStack[sp] ? 1 : 0;
                    break;
                }
                case 18: {
                    sp -= 1;
                    scriptStack[sp - 1] = scriptStack[sp - 1] <= scriptStack[sp] ? 1 : 0;
                    break;
                }
                case 19: {
                    sp -= 1;
                    scriptStack[sp - 1] = scriptStack[sp - 1] >= scriptStack[sp] ? 1 : 0;
                    break;
                }
                case 20: {
                    sp -= 1;
                    scriptStack[sp - 1] = scriptStack[sp - 1] > scriptStack[sp] ? 1 : 0;
                    break;
                }
                case 21: {
                    // Pushes the return address and the caller's fp onto the downward return
                    // stack. The return address is pc + 1 because pc still points at the offset
                    // word. Jumps here and in 6, 7, 8 and 46 to 51 are relative to the offset
                    // word: an offset of 5 at index 10 lands on 15.
                    scriptStack[rp--] = pc + 1;
                    scriptStack[rp--] = fp;
                    pc += bytecode[pc];
                    break;
                }
                case 22:
                case 58:
                case 65: {
                    // Opcode 22 returns the top of stack, 65 returns 1 and 58 returns 0. Resetting
                    // sp to fp discards the arguments and locals, so the result lands where the
                    // first argument was.
                    int result = 0;
                    if (op == 22) {
                        result = scriptStack[sp - 1];
                    } else if (op == 65) {
                        result = 1;
                    }
                    sp = fp;
                    scriptStack[sp++] = result;
                    // rp below the region's last slot means a caller frame is on the return stack,
                    // so fp and then pc are popped, in reverse of opcode 21's pushes. Otherwise
                    // this was the outermost function: the thread is marked finished with saved sp
                    // 0, and the loop exits returning the single value just pushed.
                    if (rp < (thread + 1) * 64 - 1) {
                        fp = scriptStack[++rp];
                        pc = scriptStack[++rp];
                    } else {
                        threadState[thread * 3] = 0;
                        running = false;
                    }
                    break;
                }
                case 23: {
                    // Sets up a frame. The top N entries, the arguments, become locals 0 to N-1,
                    // and M more slots are reserved holding whatever they held before. With sp 10,
                    // N 2 and M 3, fp becomes 8 and sp 13.
                    fp = sp - bytecode[pc++];
                    sp += bytecode[pc++];
                    break;
                }
                case 24: {
                    sp -= 1;
                    int tmp = scriptStack[sp - 1];
                    // Java's remainder keeps the dividend's sign, so -7 % 3 is -1. A zero divisor
                    // throws.
                    scriptStack[sp - 1] = tmp % scriptStack[sp];
                    break;
                }
                case 26: {
                    scriptStack[sp - 1] = scriptStack[sp - 1] == 0 ? 1 : 0;
                    break;
                }
                case 27: {
                    sp -= 1;
                    // Both operands are already evaluated, so there is no short-circuit, and
                    // results are normalized to 0 or 1.
                    scriptStack[sp - 1] = scriptStack[sp - 1] != 0 && scriptStack[sp] != 0 ? 1 : 0;
                    break;
                }
                case 28: {
                    sp -= 1;
                    scriptStack[sp - 1] = scriptStack[sp - 1] != 0 || scriptStack[sp] != 0 ? 1 : 0;
                    break;
                }
                case 29: {
                    // Two-operand forms 29 to 34 read the source first and then the destination
                    // index. Here the first word is the literal.
                    scriptStack[fp + bytecode[pc + 1]] = bytecode[pc];
                    pc += 2;
                    break;
                }
                case 30: {
                    scriptVars[bytecode[pc + 1]] = bytecode[pc];
                    pc += 2;
                    break;
                }
                case 31: {
                    scriptVars[bytecode[pc + 1]] = scriptVars[bytecode[pc]];
                    pc += 2;
                    break;
                }
                case 32: {
                    scriptStack[fp + bytecode[pc + 1]] = scriptVars[bytecode[pc]];
                    pc += 2;
                    break;
                }
                case 33: {
                    scriptVars[bytecode[pc + 1]] = scriptStack[fp + bytecode[pc]];
                    pc += 2;
                    break;
                }
                case 34: {
                    scriptStack[fp + bytecode[pc + 1]] = scriptStack[fp + bytecode[pc]];
                    pc += 2;
                    break;
                }
                case 35: {
                    scriptVars[bytecode[pc++]]++;
                    break;
                }
                case 36: {
                    scriptVars[bytecode[pc++]]--;
                    break;
                }
                case 37: {
                    scriptStack[fp + bytecode[pc++]]++;
                    break;
                }
                case 38: {
                    scriptStack[fp + bytecode[pc++]]--;
                    break;
                }
                case 39: {
                    sp--;
                    break;
                }
                case 40: {
                    // Indexed load: the operand is the base and the top of stack the index, which
                    // is replaced by the loaded value.
                    scriptStack[sp - 1] = scriptVars[bytecode[pc++] + scriptStack[sp - 1]];
                    break;
                }
                case 41: {
                    scriptStack[sp - 1] = scriptStack[fp + bytecode[pc++] + scriptStack[sp - 1]];
                    break;
                }
                case 42: {
                    // Indexed store: the top of stack is the index and the entry below it the
                    // value; both are popped.
                    scriptVars[bytecode[pc++] + scriptStack[sp - 1]] = scriptStack[sp - 2];
                    sp -= 2;
                    break;
                }
                case 43: {
                    scriptStack[fp + bytecode[pc++] + scriptStack[sp - 1]] = scriptStack[sp - 2];
                    sp -= 2;
                    break;
                }
                case 44: {
                    // Builds a 32-bit literal from two words, high word first. The low word is
                    // masked because a short such as 0xFFFF sign-extends to -1 and would set every
                    // high bit. Words 1 and -1 give 0x0001FFFF = 131071.
                    scriptStack[sp++] = bytecode[pc] << 16 | bytecode[pc + 1] & 0xFFFF;
                    pc += 2;
                    break;
                }
                case 46: {
                    // Opcodes 46 to 51 pop both operands. scriptStack[sp] was pushed first and is
                    // the left side, so pushing 3 then 5 compares 3 against 5.
                    sp -= 2;
                    int jump = 1;
                    if (scriptStack[sp] == scriptStack[sp + 1]) {
                        jump = bytecode[pc];
                    }
                    pc += jump;
                    break;
                }
                case 47: {
                    sp -= 2;
                    int jump = 1;
                    if (scriptStack[sp] != scriptStack[sp + 1]) {
                        jump = bytecode[pc];
                    }
                    pc += jump;
                    break;
                }
                case 48: {
                    sp -= 2;
                    int jump = 1;
                    if (scriptStack[sp] < scriptStack[sp + 1]) {
                        jump = bytecode[pc];
                    }
                    pc += jump;
                    break;
                }
                case 49: {
                    sp -= 2;
                    int jump = 1;
                    if (scriptStack[sp] <= scriptStack[sp + 1]) {
                        jump = bytecode[pc];
                    }
                    pc += jump;
                    break;
                }
                case 50: {
                    sp -= 2;
                    int jump = 1;
                    if (scriptStack[sp] >= scriptStack[sp + 1]) {
                        jump = bytecode[pc];
                    }
                    pc += jump;
                    break;
                }
                case 51: {
                    sp -= 2;
                    int jump = 1;
                    if (scriptStack[sp] > scriptStack[sp + 1]) {
                        jump = bytecode[pc];
                    }
                    pc += jump;
                    break;
                }
                case 52: {
                    scriptStack[sp++] = 0;
                    break;
                }
                case 53: {
                    scriptStack[sp++] = 1;
                    break;
                }
                case 54: {
                    scriptStack[fp + bytecode[pc++]] = 0;
                    break;
                }
                case 55: {
                    scriptVars[bytecode[pc++]] = 0;
                    break;
                }
                case 56: {
                    scriptStack[fp + bytecode[pc++]] = 1;
                    break;
                }
                case 57: {
                    scriptVars[bytecode[pc++]] = 1;
                    break;
                }
                case 59: {
                    // Pushes the absolute stack address of a local, so functions 36 and 53 can
                    // write results into it.
                    scriptStack[sp++] = fp + bytecode[pc++];
                    break;
                }
                case 60: {
                    sp--;
                    int tmp = scriptStack[sp - 1];
                    scriptStack[sp - 1] = tmp | scriptStack[sp];
                    break;
                }
                case 61: {
                    sp--;
                    int tmp = scriptStack[sp - 1];
                    scriptStack[sp - 1] = tmp & scriptStack[sp];
                    break;
                }
                case 62: {
                    sp--;
                    int tmp = scriptStack[sp - 1];
                    scriptStack[sp - 1] = tmp ^ scriptStack[sp];
                    break;
                }
                case 63: {
                    sp--;
                    int tmp = scriptStack[sp - 1];
                    // Java uses only the low 5 bits of the shift count; the >> in 64 keeps the
                    // sign.
                    scriptStack[sp - 1] = tmp << scriptStack[sp];
                    break;
                }
                case 64: {
                    sp--;
                    int tmp = scriptStack[sp - 1];
                    scriptStack[sp - 1] = tmp >> scriptStack[sp];
                    break;
                }
                case 66: {
                    fp = sp - bytecode[pc++];
                    break;
                }
                case 67: {
                    // Pops the count (top) and then the destination index, then copies that many
                    // words from the bytecode starting at the operand's offset. A count of 0 or
                    // less copies nothing.
                    int count = scriptStack[--sp];
                    int idx = scriptStack[--sp];
                    int constIdx = bytecode[pc++];
                    for (int i = 0; i < count; i++) {
                        scriptVars[idx++] = bytecode[constIdx++];
                    }
                    break;
                }
                case 68: {
                    int count = scriptStack[--sp];
                    int idx = fp + scriptStack[--sp];
                    int constIdx = bytecode[pc++];
                    for (int i = 0; i < count; i++) {
                        scriptStack[idx++] = bytecode[constIdx++];
                    }
                    break;
                }
                case 69: {
                    // Stores into a local without popping, unlike opcode 5.
                    scriptStack[fp + bytecode[pc++]] = scriptStack[sp - 1];
                    break;
                }
                case 70: {
                    scriptStack[sp] = scriptStack[sp - 1];
                    sp++;
                    break;
                }
                default: {
                    short opcode = (short) (op & 0xFF);
                    switch (opcode) {
                        case 0: {
                            int slot;
                            if ((slot = findFreeSlot()) >= 0) {
                                // Lays out the new thread's region as if it had suspended. The
                                // entry pc comes from the argument, fp starts at the region's
                                // start, rp at the region's last slot, and the flag is 0. The
                                // saved sp points just past these four and the resume time is 1.
                                // The caller gets the slot number, or -1 when findFreeSlot has
                                // none.
                                int ids = slot * 64;
                                scriptStack[ids++] = scriptStack[sp - 1];
                                scriptStack[ids++] = slot * 64;
                                scriptStack[ids++] = (slot + 1) * 64 - 1;
                                scriptStack[ids++] = 0;
                                threadState[slot * 3] = ids;
                                threadState[slot * 3 + 1] = 1;
                                scriptStack[sp - 1] = slot;
                            } else {
                                scriptStack[sp - 1] = -1;
                            }
                            break;
                        }
                        case 1: {
                            threadState[scriptStack[sp - 1] * 3 + 1] = 1;
                            break;
                        }
                        case 2: {
                            if (dialogActive()) {
                                resume = gameTime;
                            } else {
                                // While a dialog is active the delay is ignored and the thread
                                // resumes at the current gameTime.
                                resume = gameTime + scriptStack[sp - 1];
                            }
                            suspend = true;
                            break;
                        }
                        case 3: {
                            Actor actor = actors[actorIndex(scriptStack[sp - 3])];
                            // Tile coordinates become 16.16 fixed point at the tile centre: tile 3
                            // gives 3 * 65536 + 32768 = 229376.
                            actor.x = scriptStack[sp - 2] * 65536 + 32768;
                            actor.y = scriptStack[sp - 1] * 65536 + 32768;
                            sp -= 2;
                            break;
                        }
                        case 4: {
                            int id = actorIndex(scriptStack[sp - 3]);
                            actors[id].velX = scriptStack[sp - 2];
                            actors[id].velY = scriptStack[sp - 1];
                            // Facing changes only on a non-zero velX, so stopping keeps the
                            // previous facing.
                            if (actors[id].velX != 0) {
                                actors[id].facing = actors[id].velX < 0 ? -1 : 1;
                            }
                            sp -= 2;
                            break;
                        }
                        case 5: {
                            int id = actorIndex(scriptStack[sp - 2]);
                            actors[id].action = scriptStack[sp - 1];
                            sp--;
                            break;
                        }
                        case 6: {
                            // The argument's high byte picks a group. A value of 6 matches every
                            // actor from objectStart to objectEnd, and 3 every actor from
                            // enemyStart to enemyEnd, both ranges inclusive, whose typeId equals
                            // the low byte. Any other value addresses one actor through
                            // actorIndex.
                            int type = scriptStack[sp - 2] >> 8;
                            if (type == 6) {
                                for (int i = objectStart; i <= objectEnd; ++i) {
                                    if (actors[i].typeId == (scriptStack[sp - 2] & 0xff)) {
                                        actors[i].moved = scriptStack[sp - 1] != 0;
                                        updateActor(actors[i]);
                                        redrawActor(actors[i]);
                                    }
                                }
                            } else if (type == 3) {
                                for (int i = enemyStart; i <= enemyEnd; ++i) {
                                    if (actors[i].typeId == (scriptStack[sp - 2] & 0xff)) {
                                        actors[i].moved = scriptStack[sp - 1] != 0;
                                        updateActor(actors[i]);
                                        redrawActor(actors[i]);
                                    }
                                }
                            } else {
                                int id = actorIndex(scriptStack[sp - 2]);
                                actors[id].moved = scriptStack[sp - 1] != 0;
                                updateActor(actors[id]);
                                redrawActor(actors[id]);
                            }
                            sp--;
                            break;
                        }
                        case 7: {
                            sceneParams[scriptStack[sp - 2]] = (short) scriptStack[sp - 1];
                            sp--;
                            break;
                        }
                        case 8: {
                            if (scriptStack[sp - 2] == 2) {
                                primaryTwo = (short) scriptStack[sp - 1];
                            } else {
                                primaryOther = (short) scriptStack[sp - 1];
                            }
                            sp--;
                            break;
                        }
                        case 9: {
                            if (scriptStack[sp - 2] == 2) {
                                secondaryTwo = (short) scriptStack[sp - 1];
                            } else {
                                secondaryOther = (short) scriptStack[sp - 1];
                            }
                            sp--;
                            break;
                        }
                        case 10: {
                            int id = scriptStack[sp - 1];
                            // platformData holds 6 ints per platform. Field 3 is the state that
                            // function 12 tests for > 0.
                            if (platformData[id * 6 + 3] == 2) {
                                platformData[id * 6 + 3] = 1;
                            }
                            setPlatformActive(scriptStack[sp - 1], false, false);
                            break;
                        }
                        case 11: {
                            setPlatformActive(scriptStack[sp - 1], true, false);
                            break;
                        }
                        case 12: {
                            scriptStack[sp - 1] = platformData[scriptStack[sp - 1] * 6 + 3] > 0 ? 1 : 0;
                            break;
                        }
                        case 13: {
                            setGateOpen(scriptStack[sp - 2], scriptStack[sp - 1] != 0);
                            sp--;
                            break;
                        }
                        case 14: {
                            // gateData holds 5 ints per gate. Bit 0 of field 2 is what this
                            // function and function 59 read.
                            scriptStack[sp - 1] = gateData[scriptStack[sp - 1] * 5 + 2] & 1;
                            break;
                        }
                        case 15: {
                            // triggers holds 5 ints per trigger. Field 2 is set by 19 and cleared
                            // by 20, and field 4 is written by 21.
                            scriptStack[sp - 1] = triggers[scriptStack[sp - 1] * 5 + 2];
                            break;
                        }
                        case 16: {
                            // The argument's low byte indexes from doorStart.
                            setActorState(actors[doorStart + (scriptStack[sp - 2] & 0xff)], scriptStack[sp - 1]);
                            sp--;
                            break;
                        }
                        case 17: {
                            Actor actor = actors[doorStart + (scriptStack[sp - 3] & 0xff)];
                            setActorState(actor, 8);
                            actor.stateArg1 = scriptStack[sp - 2];
                            actor.stateArg2 = scriptStack[sp - 1];
                            actor.status |= 1 << thread;
                            sp += 2;
                            suspend = true;
                            break;
                        }
                        case 18: {
                            scriptFlags[scriptStack[sp - 2]] = (short) scriptStack[sp - 1];
                            sp--;
                            break;
                        }
                        case 19: {
                            triggers[scriptStack[sp - 1] * 5 + 2] = 1;
                            break;
                        }
                        case 20: {
                            triggers[scriptStack[sp - 1] * 5 + 2] = 0;
                            break;
                        }
                        case 21: {
                            triggers[scriptStack[sp - 2] * 5 + 4] = scriptStack[sp - 1];
                            sp--;
                            break;
                        }
                        case 22: {
                            platformData[scriptStack[sp - 2] * 6 + 5] = scriptStack[sp - 1];
                            sp--;
                            break;
                        }
                        case 23: {
                            gateData[scriptStack[sp - 2] * 5 + 4] = scriptStack[sp - 1];
                            sp--;
                            break;
                        }
                        case 24: {
                            // The result lies in 0 to n when nextRandom() is non-negative. An n of
                            // -1 makes the divisor 0 and throws.
                            scriptStack[sp - 1] = nextRandom() % (scriptStack[sp - 1] + 1);
                            break;
                        }
                        case 25: {
                            if (!endingLocked) {
                                // Does nothing while endingLocked is set.
                                boolean isSubMission = scriptStack[sp - 1] != 0;
                                endTurn(isSubMission);
                            }
                            break;
                        }
                        case 26: {
                            clearSprites();
                            sp++;
                            break;
                        }
                        case 27: {
                            if (dialogActive()) {
                                break;
                            }

                            int code = scriptStack[sp - 1];
                            if (code < 0) {
                                break;
                            }
                            if (code < 256) {
                                // Codes under 256 play that sound, with 140 below level 10 and 160
                                // from level 10 on. Codes from 256 map to sound 3 + (code - 256),
                                // so 258 plays 5. Negative codes, and any code during a dialog,
                                // play nothing.
                                playSound(code, selectedLevel < 10 ? 140 : 160, 1);
                            } else {
                                playSound(3 + (code - 256), 200, 1);
                            }
                            break;
                        }
                        case 28:
                        case 29:
                        case 30: {
                            if (opcode == 28) {
                                moveCameraTo(scriptStack[sp - 2] * 65536 + 32768, scriptStack[sp - 1] * 65536 + 32768);
                                sp--;
                            } else if (opcode == 30) {
                                int id = actorIndex(scriptStack[sp - 1]);
                                moveCameraTo(actors[id].x, actors[id].y - actors[id].heightOffset);
                            } else {
                                focusCameraOnPlayer();
                                sp++;
                            }
                            // During a dialog the camera snaps to the focus point and the thread
                            // keeps running. Otherwise only one thread can wait on the camera: the
                            // previous waiter's bit goes to setPendingMenu before this thread's
                            // bit replaces it.
                            if (dialogActive()) {
                                cameraX = cameraTargetX = focusX;
                                cameraY = cameraTargetY = focusY;
                                resetCamera();
                                break;
                            }

                            if (cameraWaitMask != 0) {
                                setPendingMenu(cameraWaitMask);
                            }
                            cameraWaitMask = 1 << thread;
                            suspend = true;
                            break;
                        }
                        case 31:
                        case 32: {
                            int type = -1;
                            int start, end;
                            if (opcode == 31) {
                                type = scriptStack[sp - 5];
                                start = enemyStart;
                                end = enemyEnd + 1;
                            } else {
                                start = doorStart;
                                end = doorStart + doorCount;
                            }
                            // The arguments are tile corners. Adding 65536 to the far corner makes
                            // the far tile inclusive, so tiles 2 to 4 cover 131072 to 327680. Only
                            // actors with moved set are counted, and for 31 a negative type counts
                            // every enemy.
                            int x0 = scriptStack[sp - 4] * 65536;
                            int y0 = scriptStack[sp - 3] * 65536;
                            int x1 = scriptStack[sp - 2] * 65536 + 65536;
                            int y1 = scriptStack[sp - 1] * 65536 + 65536;
                            int result = 0;
                            for (int i = start; i < end; ++i) {
                                if (!actors[i].moved) {
                                    continue;
                                }
                                if (type < 0 || actors[i].typeId == type) {
                                    if (actors[i].x >= x0 && actors[i].y >= y0 && actors[i].x <= x1 && actors[i].y <= y1) {
                                        ++result;
                                    }
                                }
                            }
                            sp -= 3;
                            if (opcode == 31) {
                                sp--;
                            }
                            scriptStack[sp - 1] = result;
                            break;
                        }
                        case 33: {
                            // The index is relative to npcStart.
                            actors[npcStart + scriptStack[sp - 1]].moveMode = 3;
                            break;
                        }
                        case 34: {
                            actors[npcStart + scriptStack[sp - 1]].moveMode = 0;
                            break;
                        }
                        case 35: {
                            Actor actor = actors[npcStart + scriptStack[sp - 4]];
                            actor.stateArg1 = actor.x;
                            actor.stateArg2 = actor.y;
                            // Aims the actor at the tile's horizontal centre, using half its
                            // width, with y offset by its height. The start position is kept in
                            // stateArg1 and stateArg2. Velocity is distance * 30 / duration: 2
                            // tiles (131072) over 60 gives 65536. A duration of 0 throws, and
                            // distances beyond about 1092 tiles overflow the multiply.
                            actor.targetX = scriptStack[sp - 3] * 65536 + (actor.width >> 1);
                            actor.targetY = scriptStack[sp - 2] * 65536 + actor.height;
                            actor.velX = (actor.targetX - actor.stateArg1) * 30 / scriptStack[sp - 1];
                            actor.velY = (actor.targetY - actor.stateArg2) * 30 / scriptStack[sp - 1];
                            actor.moveMode = 1;
                            actor.status |= 1 << thread;
                            sp -= 3;
                            suspend = true;
                            break;
                        }
                        case 36: {
                            // Writes whole-tile coordinates, the fixed-point value >> 16, into the
                            // stack addresses given as arguments.
                            scriptStack[scriptStack[sp - 2]] = actors[0].x >> 16;
                            scriptStack[scriptStack[sp - 1]] = actors[0].y >> 16;
                            sp--;
                            break;
                        }
                        case 37: {
                            sceneParams[1] = (short) scriptStack[sp - 1];
                            break;
                        }
                        case 38: {
                            sceneParams[0] = (short) scriptStack[sp - 1];
                            break;
                        }
                        case 39: {
                            sceneParams[2] = (short) scriptStack[sp - 1];
                            break;
                        }
                        case 40: {
                            sceneParams[3] = (short) scriptStack[sp - 1];
                            break;
                        }
                        case 41: {
                            sceneParams[8] = (short) scriptStack[sp - 1];
                            break;
                        }
                        case 42: {
                            sceneParams[9] = (short) scriptStack[sp - 1];
                            break;
                        }
                        case 43: {
                            pauseOwner = thread;
                            pauseStartTime = gameTime;
                            // A pause that starts within 500 of the previous one moves
                            // lastPauseTime back by 500 instead of to now. Function 45 does the
                            // same.
                            if (currentTime - lastPauseTime < 500) {
                                lastPauseTime = currentTime - 500;
                            } else {
                                lastPauseTime = currentTime;
                            }
                            pausedByScript = true;
                            sp++;
                            break;
                        }
                        case 44: {
                            pausedByScript = false;
                            idleTicks = 0;
                            // Pushes back the timed waits of other live threads by the pause
                            // length. Paused at gameTime 1000 and resumed at 1300, a thread due at
                            // 1100 becomes due at 1400. The pausing thread, finished threads and
                            // negative resume times are left alone, and only threads 0 to 7 are
                            // scanned.
                            int delta = gameTime - pauseStartTime;
                            for (int i = 0; i < 8; ++i) {
                                if (i == pauseOwner) {
                                    continue;
                                }
                                if (threadState[i * 3] <= 0 || threadState[i * 3 + 1] < 0) {
                                    continue;
                                }
                                threadState[i * 3 + 1] += delta;
                            }
                            lastPauseTime = currentTime;
                            sp++;
                            break;
                        }
                        case 45: {
                            pauseOwner = thread;
                            pauseStartTime = gameTime;
                            if (currentTime - lastPauseTime < 500) {
                                lastPauseTime = currentTime - 500;
                            } else {
                                lastPauseTime = currentTime;
                            }
                            pausedByScript = true;
                            sp++;
                            break;
                        }
                        case 46:
                        case 47: {
                            if (dialogActive()) {
                                // Function 46 has one more argument than 47, so that argument is
                                // popped here too, keeping the stack balanced when the message is
                                // skipped.
                                if (opcode == 46) {
                                    sp--;
                                }
                                break;
                            }

                            if (opcode == 46) {
                                showMessage(false, actorIndex(scriptStack[sp - 2]), scriptStack[sp - 1], -1, -1, -1);
                                // stats[5] picks the voice: a negative value plays nothing, 0
                                // plays one of sounds 25 to 32, and any other value one of 33 to
                                // 40.
                                int voice = actors[speakerIndex].stats[5];
                                if (voice >= 0) {
                                    int sound;
                                    if (voice == 0) {
                                        sound = 25 + (nextRandom() & 7);
                                    } else {
                                        sound = 33 + (nextRandom() & 7);
                                    }
                                    playSound(sound, 150, 1);
                                }
                                sp--;
                            } else {
                                showMessage(false, -1, scriptStack[sp - 1], -1, -1, -1);
                            }
                            // Dialog waits are OR-ed together, so several threads can wait on one
                            // dialog, unlike the single camera waiter.
                            dialogWaitMask |= 1 << thread;
                            suspend = true;
                            break;
                        }
                        case 48:
                        case 49: {
                            if (opcode == 49) {
                                int id = actorIndex(scriptStack[sp - 1]);
                                dragX = actors[id].x;
                                dragY = actors[id].y - actors[id].heightOffset;
                            } else {
                                dragX = scriptStack[sp - 2] * 65536 + 32768;
                                dragY = scriptStack[sp - 1] * 65536 + 32768;
                                sp++;
                            }
                            dragging = true;
                            break;
                        }
                        case 50: {
                            dragging = false;
                            sp++;
                            break;
                        }
                        case 51: {
                            scriptStack[sp - 1] = (scriptStack[sp - 1] >> 8) & 0xff;
                            break;
                        }
                        case 52: {
                            if (scriptStack[sp - 1] < 0) {
                                scriptStack[sp - 1] = -scriptStack[sp - 1];
                            }
                            break;
                        }
                        case 53: {
                            int id = actorIndex(scriptStack[sp - 3]);
                            scriptStack[scriptStack[sp - 2]] = actors[id].x >> 16;
                            scriptStack[scriptStack[sp - 1]] = actors[id].y >> 16;
                            sp -= 2;
                            break;
                        }
                        case 54: {
                            for (int i = 0; i < 4; i++) {
                                // Negative entries are free. The value goes into the first free
                                // one of the 4 and is dropped when all are taken.
                                if (eventQueue[i] < 0) {
                                    eventQueue[i] = scriptStack[sp - 1];
                                    break;
                                }
                            }
                            break;
                        }
                        case 55: {
                            idleTicks = 0;
                            showMessage(true, actorIndex(scriptStack[sp - 5]),
                                    scriptStack[sp - 4],
                                    scriptStack[sp - 3],
                                    scriptStack[sp - 2],
                                    scriptStack[sp - 1]);
                            dialogWaitMask |= 1 << thread;
                            suspend = true;
                            sp -= 4;
                            break;
                        }
                        case 56: {
                            int id = actorIndex(scriptStack[sp - 1]);
                            // 0x300 | typeId is the same type-3 encoding that function 6 uses for
                            // enemy groups and that function 51 takes apart.
                            scriptStack[sp - 1] = actors[id].animId == 1376259 ? (0x300 | actors[id].typeId) : -1;
                            break;
                        }
                        case 57: {
                            int follower = actorIndex(scriptStack[sp - 2]);
                            int leader = actorIndex(scriptStack[sp - 1]);
                            setActorState(actors[follower], 13);
                            actors[follower].stateArg1 = leader;
                            sp--;
                            break;
                        }
                        case 58: {
                            Actor actor = actors[actorIndex(scriptStack[sp - 1])];
                            // x is the tile centre and y the last unit above the next row: a
                            // spawnTile[1] of 4 gives 5 * 65536 - 1 = 327679.
                            actor.x = actor.spawnTile[0] * 65536 + 32768;
                            actor.y = (actor.spawnTile[1] + 1) * 65536 - 1;
                            actor.velX = 0;
                            actor.velY = 0;
                            actor.prevState = -1;
                            setActorState(actor, actor.nodeIndex);
                            setActorFrame(actor, 0);
                            break;
                        }
                        case 59: {
                            int gate = scriptStack[sp - 2];
                            // Field 2 is rewritten to 0 or 2, which clears bit 0. A gate whose bit
                            // 0 was set is closed before the write and reopened after it, so
                            // setGateOpen runs around the new value.
                            boolean active = (gateData[gate * 5 + 2] & 1) != 0;
                            boolean open = scriptStack[sp - 1] != 0;
                            if (active) {
                                setGateOpen(gate, false);
                            }
                            gateData[gate * 5 + 2] = open ? 0 : 2;
                            if (active) {
                                setGateOpen(gate, true);
                            }
                            sp--;
                            break;
                        }
                        case 60: {
                            Actor actor = actors[doorStart + (scriptStack[sp - 1] & 0xff)];
                            setActorAnimation(actor, 7);
                            actor.moved = false;
                            actor.counter = 0;
                            break;
                        }
                        case 61: {
                            if (badEndingFlag != 0) {
                                ending = true;
                                EndBad();
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    // Most functions net one value on the stack. Those with n arguments drop n-1
                    // and write the result over the first argument. Those with none push a slot,
                    // sometimes left unwritten. Opcodes of 512 and up then discard that value; op
                    // 517 runs function 5 and drops its result.
                    if (op >= 512) {
                        sp--;
                    }
                    if (suspend) {
                        // Save the thread's registers so it can resume later
                        threadState[thread * 3 + 1] = resume;
                        // The registers are pushed in the same order the spawn function lays out a
                        // new thread: pc, fp, rp, then a flag. A suspended thread and a fresh one
                        // are therefore restored the same way. The flag is 1 when the function's
                        // result was kept and 0 when op was 512 or more and it was dropped. The
                        // saved sp is at least 4, so it is never 0 and never looks like a finished
                        // thread.
                        scriptStack[sp++] = pc;
                        scriptStack[sp++] = fp;
                        scriptStack[sp++] = rp;
                        scriptStack[sp++] = (op < 512 ? 1 : 0);
                        threadState[thread * 3] = sp;
                        return 0;
                    }
                    break;
                }
            }
        }
    }
}
