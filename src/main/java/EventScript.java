/*
 * Runs a byte-coded event script for the current scene. loadScriptForStage reads the shared string
 * lists once, then the scene's command and text tables, then shows or places scene sprites whose
 * load-time conditions already hold. Each command is a byte array whose byte 0 is the opcode.
 * commandIndex marks the current command, and advance moves it on and sets running, so runScript
 * executes commands in a loop until one of them clears running to wait. Waiting commands hand off
 * to update methods such as updateCamera, updateFormation or updateTimer, which return true while
 * busy and call advance when they finish. Entry points like scanCommands, jumpToTrigger,
 * triggerEvent and startEventBlock search the table for a keyed entry and start execution right
 * after it; since every field is static, only one script position exists at a time.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

public final class EventScript {
    /**
     * Object-sprite indices of the actors in the current opcode-51 group move, one per entry. The
     * parallel arrays below use the same indexing, and clearActorState drops them together once
     * every actor has arrived.
     */
    public static int[] actorIds;
    /**
     * Signed per-call step of each group actor along x. It holds the speed byte, negated when the
     * actor starts to the right of its target; ySteps does the same for y.
     */
    private static int[] xSteps;
    private static int[] ySteps;
    /**
     * Destination x of each group actor, built from two command bytes with MathUtil.packBytes;
     * targetYs holds the matching y.
     */
    private static int[] targetXs;
    /**
     * First string list of /s/n.hy, read by loadStrings. A null value here is what makes
     * loadScriptForStage load the shared strings.
     */
    public static String[] textsA;
    /**
     * Third string list of /s/n.hy.
     */
    public static String[] textsB;
    /**
     * Text table of the current scene script, indexed by the packed text index in opcodes 2 and
     * 29.
     */
    private static String[] texts;
    /**
     * Decoded commands of the current script. Byte 0 of each is the opcode, and the meaning of the
     * later bytes depends on it.
     */
    private static byte[][] commands;
    /**
     * Sprite 201 placed by spawnDialog at 350 right of and 10 below the scroll origin, for an
     * opcode-53 entry.
     */
    public static Sprite dialog;
    private static int[] targetYs;
    /**
     * Direction set when an actor's x leg ends (arriveActionsX) or its y leg ends (arriveActionsY)
     * while the other axis is still off target.
     */
    private static byte[] arriveActionsY, arriveActionsX;
    /**
     * Set once an actor stands exactly on its target. updateActors skips arrived actors and
     * advances the script when every entry is set.
     */
    private static boolean[] arrived;
    /**
     * True while x is being stepped for that actor. It is set at the start for an x-first actor or
     * when its y leg finishes, and it stays true after x reaches the target.
     */
    private static boolean[] xArrived;
    /**
     * True while y is being stepped for that actor. It is set at the start for a y-first actor or
     * when its x leg finishes.
     */
    private static boolean[] yArrived;
    /**
     * Byte +8 of each actor entry; the value 0 makes the camera follow that actor on every update.
     */
    private static byte[] actorSlots;
    /**
     * Formation offsets in use. Rows are indexed by the party slot value, column 0 is added to the
     * target x and column 1 to the target y.
     */
    private static byte[][] activeOffsets;
    private static int textCount;
    private static int commandCount;
    /**
     * Index of the current command; -1 means none is selected. advance pre-increments it, so
     * setting it to an entry's index and then calling advance starts execution at the command
     * after that entry.
     */
    private static int commandIndex = -1;
    /**
     * Kind of block in progress: byte 1 of the latest opcode-0 header, 1 for blocks started by
     * startEventBlock or startCountdownEndBlock, and -1 right after loading. Opcode 2 and
     * jumpToTrigger read it.
     */
    private static byte blockType;
    /**
     * Second string list of /s/n.hy.
     */
    public static String[] actorNames;
    /**
     * Half the length of the second list (count >> 1). Opcodes 7 and 27 compare progress against
     * it.
     */
    public static int actorCount;
    public static String currentText;
    /**
     * Keeps runScript looping. Commands that wait clear it, and advance and skipCommand set it
     * again.
     */
    private static boolean running;
    /**
     * Set when opcode 42 opens the slot menu; loadStage clears it.
     */
    public static boolean inMenu;
    /**
     * Slot that opcode 42 (byte 5) leaves out of the selectable list; -1 until then.
     */
    public static int excludedSlot;
    /**
     * Position in Painter.slotIndices of the highlighted slot.
     */
    public static int cursor;
    /**
     * Number of selectable slots. triggerEvent adds to it instead of assigning, so clearSlotMenu
     * must zero it before the menu is built again.
     */
    public static int selectedCount;
    /**
     * Rows used by loadStage, each holding a scene state, focus x, focus y and move mode.
     */
    public static int[][] stageData;
    public static boolean hintVisible;
    /**
     * Set by showDialogAt until isDialogDismissed or cancelDialog clears it.
     */
    private static boolean dialogPending;
    /**
     * Set by showHint until isWindowDone sees the hint sprite's tick.
     */
    private static boolean windowPending;
    /**
     * Whether finishing the dialog should advance the script; opcode 13 always passes true.
     */
    private static boolean dialogDismissed;
    private static boolean actorsMoving;
    /**
     * Object indices chosen by opcode 43, or null once that opcode clears the selection.
     */
    public static int[] selectedActors;
    /**
     * Object index shared by the single move, the opcode-9 wait and the opcode-52 fade, so only
     * one of these can track a sprite at a time; -100 before first use.
     */
    public static int movingActor;
    /**
     * Signed per-call steps of the single move; a step is 0 when that axis's target is 0.
     */
    private static int moveStepX, moveStepY;
    /**
     * Target of the single move. moveActorsTo also uses these two fields as the formation target.
     */
    private static int moveTargetX, moveTargetY;
    /**
     * Byte 8 of opcode 10; 0 makes the camera follow the moving sprite.
     */
    private static byte moveAction;
    private static boolean moving;
    private static boolean actionPending;
    private static boolean fadePending;
    private static boolean formationMoving;
    /**
     * One entry per party position 0..partyCount. There are four entries, so partyCount must stay
     * below 4.
     */
    private static boolean[] formationArrived;
    private static int[] formationStepX;
    private static int[] formationStepY;
    /**
     * Direction given to the whole party when a formation move ends; -1 means each slot uses its
     * defaultDirections value.
     */
    private static byte formationAction;
    /**
     * Offsets around the target by party slot value: slot 0 is 14 less in y, slot 1 is 23 less in
     * x, slot 2 is 23 more in x, and slot 3 is 14 more in y.
     */
    private static final byte[][] formationOffsets;
    /**
     * Used in rooms and by opcode 12, so every member targets the same point.
     */
    private static final byte[][] zeroOffsets;
    /**
     * Facing each party slot takes when formationAction is negative.
     */
    private static final byte[] defaultDirections;
    /**
     * Signed per-call scroll steps of a camera move, each with the magnitude of the requested
     * step.
     */
    private static int cameraStepX, cameraStepY;
    /**
     * Clamped scroll target of a camera move. cameraDestX is also the base scroll x that pans and
     * shakes offset from and return to, so starting any of these overwrites it for the others.
     */
    private static int cameraDestX, cameraDestY;
    private static boolean cameraMoving;
    /**
     * Whether reaching the destination advances the script. It is true for opcode 1, and false
     * when the camera only accompanies a formation move whose arrival advances instead.
     */
    private static boolean cameraThenAction;
    /**
     * Remaining pan calls; updateCameraPan counts it down, and below 0 the pan ends.
     */
    private static int panFrames;
    private static int panStep;
    private static boolean panning;
    /**
     * Shake phase counter; only its parity affects the scroll.
     */
    private static int shakeIndex;
    private static int shakeStep;
    private static boolean shaking;
    /**
     * Holds the shake on while true. Opcode 44 sets and clears it.
     */
    public static boolean shakeHeld;
    private static boolean timed;
    /**
     * Countdown for the opcode-6 wait, decremented once per updateTimer call while timed is true.
     */
    private static int timer;

    /**
     * Moves past the current command and the one after it; opcode 99 uses this to skip the next
     * command when its condition holds. Example: at index 5, the next runScript step executes
     * index 7.
     */
    public static void skipCommand() {
        commandIndex += 2;
        running = true;
    }

    /**
     * index must be a row of stageData (0..4). The row is copied into the scene state and the
     * party focus, scene 7 is requested, and the slot menu built by opcode 42 is torn down.
     */
    public static void loadStage(final int index) {
        EventScript.inMenu = false;
        GameCanvas.sceneState = (byte) EventScript.stageData[index][0];
        PartyState.focusX = EventScript.stageData[index][1];
        PartyState.focusY = EventScript.stageData[index][2];
        PartyState.moveMode = (byte) EventScript.stageData[index][3];
        GameCanvas.changeScene((byte) 7);
        clearSlotMenu();
    }

    /**
     * count << 1 sets the number of remaining alternations. With count 3, panFrames is 6, and
     * updateCameraPan scrolls to base, base+step, base, base+step, base, base+step, base over
     * seven calls before restoring the base and advancing.
     */
    private static void beginCameraPan(final int panStep, final int count) {
        EventScript.panning = true;
        EventScript.panStep = panStep;
        EventScript.panFrames = count << 1;
        // Base scroll x that every pan frame offsets from and that the final restore returns to.
        EventScript.cameraDestX = TileMap.getScrollX();
    }

    /**
     * Starts or performs a party move toward (moveTargetX, moveTargetY), used by opcodes 12 and
     * 16. A step of 0 places members at once; a non-zero step sets per-member signed steps that
     * updateFormation applies every call. The axis with the larger distance picks the facing,
     * while both axes step at the same speed. cameraMode 0 makes the camera follow.
     */
    private static void moveActorsTo(final int moveTargetX, final int moveTargetY, final int step, final byte formationAction, final byte cameraMode, final boolean useFormation) {
        EventScript.moveTargetX = moveTargetX;
        EventScript.moveTargetY = moveTargetY;
        EventScript.formationAction = formationAction;
        // In a room only leftSprite moves, facing through PartyState.moveLeader, and the offsets
        // are zeroed.
        if (GameCanvas.inRoom) {
            EventScript.activeOffsets = EventScript.zeroOffsets;
            // Step 0 places the sprite and returns before formationMoving is set, so no update
            // follows; opcode 12 advances by itself in that case.
            if (step == 0) {
                GameAssets.leftSprite.setX(EventScript.moveTargetX);
                GameAssets.leftSprite.setY(EventScript.moveTargetY);
                GameAssets.leftSprite.setPaused(true);
                // A negative action falls back to moveLeader value 1.
                if (EventScript.formationAction > -1) {
                    PartyState.moveLeader(EventScript.formationAction, true);
                }
                else {
                    PartyState.moveLeader((byte) 1, true);
                }
                // Camera mode 0 sets the scroll to the target minus 180 and minus 240, the same
                // offsets every camera placement in this class uses.
                if (cameraMode == 0) {
                    TileMap.setScroll(moveTargetX - 180, moveTargetY - 240);
                }
                return;
            }
            // The camera glides with the same step but cameraThenAction is false, so only the
            // leader's arrival advances the script.
            if (cameraMode == 0) {
                startCameraMove(moveTargetX, moveTargetY, step, false);
            }
            EventScript.formationArrived[0] = false;
            // Example: leader at (100,300), target (120,200), step 4. Since |20| < |100|, stepX is
            // +4 and stepY is -4, and moveLeader gets 0 because the target y is smaller.
            if (Math.abs(moveTargetX - GameAssets.leftSprite.x) < Math.abs(moveTargetY - GameAssets.leftSprite.y)) {
                if (moveTargetX < GameAssets.leftSprite.x) {
                    EventScript.formationStepX[0] = -step;
                }
                else {
                    EventScript.formationStepX[0] = step;
                }
                if (moveTargetY < GameAssets.leftSprite.y) {
                    PartyState.moveLeader((byte) 0, true);
                    EventScript.formationStepY[0] = -step;
                }
                else {
                    PartyState.moveLeader((byte) 1, true);
                    EventScript.formationStepY[0] = step;
                }
            }
            else {
                if (moveTargetY < GameAssets.leftSprite.y) {
                    EventScript.formationStepY[0] = -step;
                }
                else {
                    EventScript.formationStepY[0] = step;
                }
                if (moveTargetX < GameAssets.leftSprite.x) {
                    PartyState.moveLeader((byte) 2, true);
                    EventScript.formationStepX[0] = -step;
                }
                else {
                    PartyState.moveLeader((byte) 3, true);
                    EventScript.formationStepX[0] = step;
                }
            }
        }
        else {
            // Opcode 16 spreads the members with formationOffsets; opcode 12 stacks them on the
            // target.
            if (useFormation) {
                EventScript.activeOffsets = EventScript.formationOffsets;
            }
            else {
                EventScript.activeOffsets = EventScript.zeroOffsets;
            }
            if (step == 0) {
                // Runs over positions 0..partyCount inclusive. Each position's sprite is the
                // objectSprites entry named by its party slot value, and that value also selects
                // the offset row and the default direction.
                for (int i = 0; i <= PartyState.partyCount; ++i) {
                    GameAssets.objectSprites[PartyState.partySlots[i]].setX(EventScript.moveTargetX + EventScript.activeOffsets[PartyState.partySlots[i]][0]);
                    GameAssets.objectSprites[PartyState.partySlots[i]].setY(EventScript.moveTargetY + EventScript.activeOffsets[PartyState.partySlots[i]][1]);
                    GameAssets.objectSprites[PartyState.partySlots[i]].setPaused(true);
                    if (EventScript.formationAction > -1) {
                        GameAssets.objectSprites[PartyState.partySlots[i]].setDirection(EventScript.formationAction);
                    }
                    else {
                        GameAssets.objectSprites[PartyState.partySlots[i]].setDirection(EventScript.defaultDirections[PartyState.partySlots[i]]);
                    }
                }
                if (cameraMode == 0) {
                    TileMap.setScroll(moveTargetX - 180, moveTargetY - 240);
                }
                return;
            }
            // As in a room, the camera only follows; the members' arrival advances the script.
            if (cameraMode == 0) {
                startCameraMove(moveTargetX, moveTargetY, step, false);
            }
            for (int i = 0; i <= PartyState.partyCount; ++i) {
                EventScript.formationArrived[i] = false;
                // For each member, the distance to its own offset target decides the facing. When
                // y dominates, it gets direction 4 if the target y is smaller and 5 otherwise;
                // else direction 6 or 7 by the same test on x. Ties take the x branch.
                if (Math.abs(EventScript.activeOffsets[PartyState.partySlots[i]][0] + moveTargetX - GameAssets.objectSprites[PartyState.partySlots[i]].x) < Math.abs(EventScript.activeOffsets[PartyState.partySlots[i]][1] + moveTargetY - GameAssets.objectSprites[PartyState.partySlots[i]].y)) {
                    if (EventScript.activeOffsets[PartyState.partySlots[i]][0] + moveTargetX < GameAssets.objectSprites[PartyState.partySlots[i]].x) {
                        EventScript.formationStepX[i] = -step;
                    }
                    else {
                        EventScript.formationStepX[i] = step;
                    }
                    if (EventScript.activeOffsets[PartyState.partySlots[i]][1] + moveTargetY < GameAssets.objectSprites[PartyState.partySlots[i]].y) {
                        GameAssets.objectSprites[PartyState.partySlots[i]].setDirection((byte) 4);
                        EventScript.formationStepY[i] = -step;
                    }
                    else {
                        GameAssets.objectSprites[PartyState.partySlots[i]].setDirection((byte) 5);
                        EventScript.formationStepY[i] = step;
                    }
                }
                else {
                    if (EventScript.activeOffsets[PartyState.partySlots[i]][1] + moveTargetY < GameAssets.objectSprites[PartyState.partySlots[i]].y) {
                        EventScript.formationStepY[i] = -step;
                    }
                    else {
                        EventScript.formationStepY[i] = step;
                    }
                    if (EventScript.activeOffsets[PartyState.partySlots[i]][0] + moveTargetX < GameAssets.objectSprites[PartyState.partySlots[i]].x) {
                        GameAssets.objectSprites[PartyState.partySlots[i]].setDirection((byte) 6);
                        EventScript.formationStepX[i] = -step;
                    }
                    else {
                        GameAssets.objectSprites[PartyState.partySlots[i]].setDirection((byte) 7);
                        EventScript.formationStepX[i] = step;
                    }
                }
            }
        }
        // Reached only for non-zero steps; updateFormation now moves the party every call.
        EventScript.formationMoving = true;
    }

    /**
     * Stores the parameters of an opcode-10 move; updateSingleMove does the stepping and advances
     * the script on arrival.
     */
    private static void startSingleMove(final int movingActor, final int moveTargetX, final int moveTargetY, final int moveStepX, final int moveStepY, final byte moveAction) {
        EventScript.movingActor = movingActor;
        EventScript.moveStepX = moveStepX;
        EventScript.moveStepY = moveStepY;
        EventScript.moveTargetX = moveTargetX;
        EventScript.moveTargetY = moveTargetY;
        EventScript.moveAction = moveAction;
        EventScript.moving = true;
    }

    /**
     * The destination is clamped by TileMap, so a target near an edge ends where the clamp allows,
     * and updateCamera still stops there. Example: with scroll x 500 and x 400, the destination is
     * clampScrollX(220); since 220 - 500 < 0, cameraStepX becomes -step.
     */
    private static void startCameraMove(final int x, final int y, final int step, final boolean cameraThenAction) {
        EventScript.cameraDestX = TileMap.clampScrollX(x - 180);
        EventScript.cameraDestY = TileMap.clampScrollY(y - 240);
        EventScript.cameraStepX = step;
        if (EventScript.cameraDestX - TileMap.getScrollX() < 0) {
            EventScript.cameraStepX = -step;
        }
        EventScript.cameraStepY = step;
        if (EventScript.cameraDestY - TileMap.getScrollY() < 0) {
            EventScript.cameraStepY = -step;
        }
        EventScript.cameraThenAction = cameraThenAction;
        EventScript.cameraMoving = true;
    }

    /**
     * Reads the binary script from "/s/<name>.hy". The layout is: a count byte and that many bytes
     * into PartyState.stageEnemyTypes, then an int number of commands, each as an unsigned length byte and
     * that many bytes, then an int number of UTF texts. Command length is capped at 255 bytes by
     * the unsigned length byte.
     */
    private static void loadScript(final String str) {
        int i = 0;
        // Loading discards any pending timer wait, the current position and the block kind.
        EventScript.timed = false;
        EventScript.commandIndex = -1;
        EventScript.blockType = -1;
        try {
            // The resource path is /s/ plus the name plus .hy; loadScriptForStage passes e
            // followed by the scene state.
            final DataInputStream dataInputStream = new DataInputStream(MIDPHelper.getResourceAsStream(str.getClass(), "/s/" + str + ".hy"));
            PartyState.enemyTypeCount = dataInputStream.readByte();
            PartyState.stageEnemyTypes = new byte[PartyState.enemyTypeCount];
            for (int j = 0; j < PartyState.enemyTypeCount; ++j) {
                PartyState.stageEnemyTypes[j] = dataInputStream.readByte();
            }
            EventScript.commands = new byte[EventScript.commandCount = dataInputStream.readInt()][];
            for (int k = 0; k < EventScript.commandCount; ++k) {
                final int length = dataInputStream.readUnsignedByte();
                EventScript.commands[k] = new byte[length];
                for (int l = 0; l < length; ++l) {
                    EventScript.commands[k][l] = dataInputStream.readByte();
                }
            }
            EventScript.texts = new String[EventScript.textCount = dataInputStream.readInt()];
            while (i < EventScript.textCount) {
                EventScript.texts[i] = dataInputStream.readUTF();
                ++i;
            }
            dataInputStream.close();
            System.gc();
        }
        catch (IOException ex) {}
    }

    /**
     * Places the hint sprite at the given sprite's position with the given frame and holds it
     * until isWindowDone releases it. Opcode 21 advances right after calling this, so the script
     * does not wait for the hint.
     */
    public static void showHint(final Sprite sprite, final byte frame) {
        GameAssets.rightSprite.placeAt(sprite.x, sprite.y, frame);
        GameAssets.rightSprite.setPaused(true);
        EventScript.windowPending = true;
    }

    /**
     * Places the bubble 10 left of and 45 above the sprite (x - 10, y - 45), holds it, and records
     * whether finishing it should advance the script.
     */
    public static void showDialogAt(final Sprite sprite, final byte frame, final boolean dialogDismissed) {
        GameAssets.idleSprite.placeAt(sprite.x - 10, sprite.y - 45, frame);
        GameAssets.idleSprite.setPaused(true);
        EventScript.dialogPending = true;
        EventScript.dialogDismissed = dialogDismissed;
    }

    /**
     * Searches forward from the command after commandIndex for the next opcode-0 block header and
     * acts on the first one it can use. If no usable header remains, commandIndex becomes -1.
     */
    public static void scanCommands(final boolean partyFlag) {
        for (int i = EventScript.commandIndex + 1; i < EventScript.commandCount; ++i) {
            // Only opcode-0 headers are considered; other commands, and headers of other kinds,
            // are passed over.
            if (EventScript.commands[i][0] == 0) {
                switch (EventScript.blockType = EventScript.commands[i][1]) {
                    // Kind 0 hands control to the player: the party moves with partyFlag, state 10
                    // is entered, and the script stops on this header.
                    case 0: {
                        EventScript.commandIndex = i;
                        PartyState.moveParty(partyFlag);
                        GameCanvas.enterState((byte) 10);
                        stopRunning();
                        return;
                    }
                    case 1: {
                        // Kind 1 runs only when byte 2 equals progress or is -1. A longer header
                        // first places the camera on the packed point in bytes 3..6.
                        if (EventScript.commands[i][2] == GameCanvas.progress || EventScript.commands[i][2] == -1) {
                            if (EventScript.commands[i].length > 3) {
                                TileMap.setScroll(MathUtil.packBytes(EventScript.commands[i][3], EventScript.commands[i][4]) - 180, MathUtil.packBytes(EventScript.commands[i][5], EventScript.commands[i][6]) - 240);
                            }
                            GameCanvas.enterState((byte) 9);
                            EventScript.commandIndex = i;
                            advance();
                            return;
                        }
                        // A non-matching kind-1 header becomes the new starting point, and the
                        // search continues past it recursively, one call level per skipped header.
                        EventScript.commandIndex = i;
                        scanCommands(partyFlag);
                        return;
                    }
                }
            }
        }
        EventScript.commandIndex = -1;
    }

    /**
     * Returns true while a dialog that will advance the script is still up. Once
     * idleSprite.everyNTicks(1) reports true, the bubble is released, the script advances and both
     * flags clear, so that same call already returns false.
     */
    public static boolean isDialogDismissed() {
        if (EventScript.dialogPending && EventScript.dialogDismissed && GameAssets.idleSprite.everyNTicks(1)) {
            GameAssets.idleSprite.setPaused(false);
            advance();
            EventScript.dialogPending = false;
            EventScript.dialogDismissed = false;
        }
        return EventScript.dialogDismissed;
    }

    /**
     * Returns true while the hint is still held. It never advances the script, because opcode 21
     * already did.
     */
    public static boolean isWindowDone() {
        if (EventScript.windowPending && GameAssets.rightSprite.everyNTicks(1)) {
            GameAssets.rightSprite.setPaused(false);
            EventScript.windowPending = false;
        }
        return EventScript.windowPending;
    }

    /**
     * Each call steps every actor that has not arrived along its enabled axes, snapping when
     * within one step. When the first leg ends and the other axis is still off target, the actor
     * turns to that leg's arrive direction and the other axis is enabled; from then on both axes
     * are stepped. Once every entry has arrived, the script advances and the group arrays are
     * released. Returns true while still moving.
     */
    public static boolean updateActors() {
        if (EventScript.actorsMoving) {
            for (int i = 0; i < EventScript.actorIds.length; ++i) {
                if (!EventScript.arrived[i]) {
                    if (EventScript.xArrived[i]) {
                        // Snapping instead of stepping avoids overshoot: at x 103 heading to 100
                        // with step -4, |3| <= 4, so x is set to 100.
                        if (Math.abs(GameAssets.objectSprites[EventScript.actorIds[i]].x - EventScript.targetXs[i]) <= Math.abs(EventScript.xSteps[i])) {
                            GameAssets.objectSprites[EventScript.actorIds[i]].setX(EventScript.targetXs[i]);
                        }
                        else {
                            GameAssets.objectSprites[EventScript.actorIds[i]].moveX(EventScript.xSteps[i]);
                        }
                        // Enabling y here lets the y leg start in the same call, just below.
                        if (GameAssets.objectSprites[EventScript.actorIds[i]].x == EventScript.targetXs[i] && GameAssets.objectSprites[EventScript.actorIds[i]].y != EventScript.targetYs[i]) {
                            GameAssets.objectSprites[EventScript.actorIds[i]].setDirection(EventScript.arriveActionsX[i]);
                            EventScript.yArrived[i] = true;
                        }
                    }
                    if (EventScript.yArrived[i]) {
                        if (Math.abs(GameAssets.objectSprites[EventScript.actorIds[i]].y - EventScript.targetYs[i]) <= Math.abs(EventScript.ySteps[i])) {
                            GameAssets.objectSprites[EventScript.actorIds[i]].setY(EventScript.targetYs[i]);
                        }
                        else {
                            GameAssets.objectSprites[EventScript.actorIds[i]].moveY(EventScript.ySteps[i]);
                        }
                        if (GameAssets.objectSprites[EventScript.actorIds[i]].y == EventScript.targetYs[i] && GameAssets.objectSprites[EventScript.actorIds[i]].x != EventScript.targetXs[i]) {
                            GameAssets.objectSprites[EventScript.actorIds[i]].setDirection(EventScript.arriveActionsY[i]);
                            EventScript.xArrived[i] = true;
                        }
                    }
                    // Actors with a camera flag of 0 pull the scroll onto themselves each call; if
                    // several have it, the last in order wins.
                    if (EventScript.actorSlots[i] == 0) {
                        TileMap.setScroll(GameAssets.objectSprites[EventScript.actorIds[i]].x - 180, GameAssets.objectSprites[EventScript.actorIds[i]].y - 240);
                    }
                    if (GameAssets.objectSprites[EventScript.actorIds[i]].x == EventScript.targetXs[i] && GameAssets.objectSprites[EventScript.actorIds[i]].y == EventScript.targetYs[i]) {
                        EventScript.arrived[i] = true;
                    }
                }
            }
            // advance runs before the arrays are nulled. actorsMoving is cleared too, so later
            // calls return at once and never index the null arrays until opcode 51 rebuilds them.
            if (allActorsArrived()) {
                advance();
                EventScript.actorsMoving = false;
                clearActorState();
            }
        }
        return EventScript.actorsMoving;
    }

    /**
     * Also true for an empty group.
     */
    private static boolean allActorsArrived() {
        for (int i = 0; i < EventScript.actorIds.length; ++i) {
            if (!EventScript.arrived[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each call steps the opcode-10 sprite toward its target, snapping per axis within one step.
     * Returns true until the move ends and the script advances.
     */
    public static boolean updateSingleMove() {
        if (EventScript.moving) {
            // With a step of 0, the snap only happens when x already equals the target; otherwise
            // moveX(0) leaves x where it is.
            if (Math.abs(GameAssets.objectSprites[EventScript.movingActor].x - EventScript.moveTargetX) <= Math.abs(EventScript.moveStepX)) {
                GameAssets.objectSprites[EventScript.movingActor].setX(EventScript.moveTargetX);
            }
            else {
                GameAssets.objectSprites[EventScript.movingActor].moveX(EventScript.moveStepX);
            }
            if (Math.abs(GameAssets.objectSprites[EventScript.movingActor].y - EventScript.moveTargetY) <= Math.abs(EventScript.moveStepY)) {
                GameAssets.objectSprites[EventScript.movingActor].setY(EventScript.moveTargetY);
            }
            else {
                GameAssets.objectSprites[EventScript.movingActor].moveY(EventScript.moveStepY);
            }
            // A camera flag of 0 keeps the scroll centred on the sprite throughout the move.
            if (EventScript.moveAction == 0) {
                TileMap.setScroll(GameAssets.objectSprites[EventScript.movingActor].x - 180, GameAssets.objectSprites[EventScript.movingActor].y - 240);
            }
            // The move ends when both coordinates match.
            if (GameAssets.objectSprites[EventScript.movingActor].x == EventScript.moveTargetX && GameAssets.objectSprites[EventScript.movingActor].y == EventScript.moveTargetY) {
                advance();
                EventScript.moving = false;
            }
            // A target x of 0 marks x as unused (opcode 10 gave it step 0), so reaching y alone
            // ends the move. The next check does the same for a target y of 0.
            if (EventScript.moveTargetX == 0 && GameAssets.objectSprites[EventScript.movingActor].y == EventScript.moveTargetY) {
                advance();
                EventScript.moving = false;
            }
            if (GameAssets.objectSprites[EventScript.movingActor].x == EventScript.moveTargetX && EventScript.moveTargetY == 0) {
                advance();
                EventScript.moving = false;
            }
        }
        return EventScript.moving;
    }

    /**
     * Releases the sprite held by opcode 52 once its everyNTicks(1) reports true. The script was
     * already advanced there, so this only reports true while waiting.
     */
    public static boolean updateFadeOut() {
        if (EventScript.fadePending && GameAssets.objectSprites[EventScript.movingActor].everyNTicks(1)) {
            GameAssets.objectSprites[EventScript.movingActor].setPaused(false);
            EventScript.fadePending = false;
        }
        return EventScript.fadePending;
    }

    /**
     * Ends the opcode-9 wait. When the held sprite's everyNTicks(1) reports true, the script
     * advances; returns true until then.
     */
    public static boolean updateWait() {
        if (EventScript.actionPending && GameAssets.objectSprites[EventScript.movingActor].everyNTicks(1)) {
            advance();
            EventScript.actionPending = false;
        }
        return EventScript.actionPending;
    }

    /**
     * Each call moves the party toward the target set by moveActorsTo. Returns true until the move
     * ends and the script advances.
     */
    public static boolean updateFormation() {
        if (EventScript.formationMoving) {
            // Outside rooms, each party position steps toward the target plus its slot's offset,
            // snapping within one step. On arrival it faces formationAction, or the slot's default
            // when that is negative.
            if (!GameCanvas.inRoom) {
                for (int i = 0; i <= PartyState.partyCount; ++i) {
                    if (!EventScript.formationArrived[i]) {
                        if (Math.abs(GameAssets.objectSprites[PartyState.partySlots[i]].x - (EventScript.moveTargetX + EventScript.activeOffsets[PartyState.partySlots[i]][0])) <= Math.abs(EventScript.formationStepX[i])) {
                            GameAssets.objectSprites[PartyState.partySlots[i]].setX(EventScript.moveTargetX + EventScript.activeOffsets[PartyState.partySlots[i]][0]);
                        }
                        else {
                            GameAssets.objectSprites[PartyState.partySlots[i]].moveX(EventScript.formationStepX[i]);
                        }
                        if (Math.abs(GameAssets.objectSprites[PartyState.partySlots[i]].y - (EventScript.moveTargetY + EventScript.activeOffsets[PartyState.partySlots[i]][1])) <= Math.abs(EventScript.formationStepY[i])) {
                            GameAssets.objectSprites[PartyState.partySlots[i]].setY(EventScript.moveTargetY + EventScript.activeOffsets[PartyState.partySlots[i]][1]);
                        }
                        else {
                            GameAssets.objectSprites[PartyState.partySlots[i]].moveY(EventScript.formationStepY[i]);
                        }
                        if (GameAssets.objectSprites[PartyState.partySlots[i]].x == EventScript.moveTargetX + EventScript.activeOffsets[PartyState.partySlots[i]][0] && GameAssets.objectSprites[PartyState.partySlots[i]].y == EventScript.moveTargetY + EventScript.activeOffsets[PartyState.partySlots[i]][1]) {
                            EventScript.formationArrived[i] = true;
                            if (EventScript.formationAction > -1) {
                                GameAssets.objectSprites[PartyState.partySlots[i]].setDirection(EventScript.formationAction);
                            }
                            else {
                                GameAssets.objectSprites[PartyState.partySlots[i]].setDirection(EventScript.defaultDirections[PartyState.partySlots[i]]);
                            }
                        }
                    }
                }
                // The script advances only when positions 0..partyCount have all arrived.
                if (allFormationArrived()) {
                    advance();
                    EventScript.formationMoving = false;
                }
            }
            else if (!EventScript.formationArrived[0]) {
                if (Math.abs(GameAssets.leftSprite.x - EventScript.moveTargetX) <= Math.abs(EventScript.formationStepX[0])) {
                    GameAssets.leftSprite.setX(EventScript.moveTargetX);
                }
                else {
                    GameAssets.leftSprite.moveX(EventScript.formationStepX[0]);
                }
                if (Math.abs(GameAssets.leftSprite.y - EventScript.moveTargetY) <= Math.abs(EventScript.formationStepY[0])) {
                    GameAssets.leftSprite.setY(EventScript.moveTargetY);
                }
                else {
                    GameAssets.leftSprite.moveY(EventScript.formationStepY[0]);
                }
                PartyState.moveLeader(EventScript.formationAction, true);
                if (GameAssets.leftSprite.x == EventScript.moveTargetX && GameAssets.leftSprite.y == EventScript.moveTargetY) {
                    EventScript.formationArrived[0] = true;
                    advance();
                    EventScript.formationMoving = false;
                }
            }
        }
        return EventScript.formationMoving;
    }

    /**
     * Checks positions 0..partyCount inclusive, the same range moveActorsTo reset.
     */
    private static boolean allFormationArrived() {
        for (int i = 0; i <= PartyState.partyCount; ++i) {
            if (!EventScript.formationArrived[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Steps the scroll toward cameraDest, snapping per axis once within one step, so the shorter
     * axis finishes first and waits. Returns true while moving, and advances the script on arrival
     * only when cameraThenAction is set.
     */
    public static boolean updateCamera() {
        if (EventScript.cameraMoving) {
            if (Math.abs(TileMap.getScrollX() - EventScript.cameraDestX) <= Math.abs(EventScript.cameraStepX)) {
                TileMap.setScrollX(EventScript.cameraDestX, true);
            }
            else {
                TileMap.setScrollX(TileMap.getScrollX() + EventScript.cameraStepX, true);
            }
            if (Math.abs(TileMap.getScrollY() - EventScript.cameraDestY) <= Math.abs(EventScript.cameraStepY)) {
                TileMap.setScrollY(EventScript.cameraDestY);
            }
            else {
                TileMap.setScrollY(TileMap.getScrollY() + EventScript.cameraStepY);
            }
            if (TileMap.getScrollX() == EventScript.cameraDestX && TileMap.getScrollY() == EventScript.cameraDestY) {
                if (EventScript.cameraThenAction) {
                    advance();
                }
                EventScript.cameraMoving = false;
            }
        }
        return EventScript.cameraMoving;
    }

    /**
     * Pre-increments commandIndex and sets running. Callers that put the index on an entry call
     * this to start at the command after it.
     */
    public static void advance() {
        ++EventScript.commandIndex;
        EventScript.running = true;
    }

    /**
     * Acts on every object sprite whose effect value equals byte 2 of the command. A command
     * longer than 3 bytes holds the sprite and places it at the packed point in bytes 3..6 with
     * frame byte 7; a 3-byte command releases it.
     */
    private static void applyVisibility(final int index) {
        for (int i = 0; i < GameAssets.objectCount; ++i) {
            if (GameAssets.objectSprites[i].getEffect() == EventScript.commands[index][2]) {
                if (EventScript.commands[index].length > 3) {
                    GameAssets.objectSprites[i].setPaused(true);
                    GameAssets.objectSprites[i].placeAt(MathUtil.packBytes(EventScript.commands[index][3], EventScript.commands[index][4]), MathUtil.packBytes(EventScript.commands[index][5], EventScript.commands[index][6]), EventScript.commands[index][7]);
                }
                else {
                    GameAssets.objectSprites[i].setPaused(false);
                }
            }
        }
    }

    /**
     * Passes opcode 40's three bytes straight to Effects.setMode.
     */
    private static void setEffectMode(final int effectMode, final int size, final int weather) {
        Effects.setMode(effectMode, size, weather);
    }

    /**
     * Each call scrolls to the base plus panStep on odd panFrames and to the base on even ones,
     * then counts down. When panFrames drops below 0, the base is restored with true and the
     * script advances.
     */
    public static boolean updateCameraPan() {
        if (EventScript.panning) {
            TileMap.setScrollX(EventScript.cameraDestX + EventScript.panStep * (EventScript.panFrames % 2), false);
            --EventScript.panFrames;
            if (EventScript.panFrames < 0) {
                TileMap.setScrollX(EventScript.cameraDestX, true);
                advance();
                EventScript.panning = false;
            }
        }
        return EventScript.panning;
    }

    /**
     * Shakes horizontally while shakeHeld stays true. shakeIndex cycles 0 to 9, and odd values add
     * shakeStep. Clearing shakeHeld (opcode 44 with byte 2 not 1) restores the scroll on the next
     * call. The script is never advanced from here.
     */
    public static boolean updateShake() {
        if (EventScript.shaking) {
            if (EventScript.shakeHeld) {
                // shakeIndex % 2 alternates between the base and the base plus shakeStep.
                // shakeIndex wraps at 10, but only its parity matters.
                TileMap.setScrollX(EventScript.cameraDestX + EventScript.shakeStep * (EventScript.shakeIndex % 2), false);
                ++EventScript.shakeIndex;
                if (EventScript.shakeIndex > 9) {
                    EventScript.shakeIndex = 0;
                }
            }
            else {
                // cameraDestX is also written by camera moves and pans, so the restore goes to
                // whatever value it holds at this point.
                TileMap.setScrollX(EventScript.cameraDestX, true);
                EventScript.shaking = false;
                EventScript.shakeStep = 0;
            }
        }
        return EventScript.shaking;
    }

    /**
     * Example: opcode 6 with byte 1 = 5 sets timer to 5. Calls bring it to 4, 3, 2, 1, 0, and the
     * sixth call reaches -1, which clears timed and advances. isWindowDone runs on each call, so
     * an opcode-21 hint can finish during the wait.
     */
    public static boolean updateTimer() {
        if (EventScript.timed) {
            isWindowDone();
            --EventScript.timer;
            if (EventScript.timer < 0) {
                EventScript.timed = false;
                advance();
            }
        }
        return EventScript.timed;
    }

    /**
     * Drops pending waits without advancing; the script position is not changed.
     */
    public static void resetState() {
        EventScript.timed = false;
        EventScript.panning = false;
        EventScript.cameraMoving = false;
        EventScript.cameraThenAction = false;
        EventScript.formationMoving = false;
        EventScript.moving = false;
        EventScript.actionPending = false;
        EventScript.dialogPending = false;
        EventScript.windowPending = false;
        EventScript.dialogDismissed = false;
    }

    /**
     * Reads /s/n.hy as three string lists, each preceded by an unsigned count byte (0..255).
     * Example: a second count of 10 gives ten names and actorCount 5.
     */
    private static void loadStrings() {
        try {
            final DataInputStream dataInputStream = new DataInputStream(MIDPHelper.getResourceAsStream("/s/".getClass(), "/s/n.hy"));
            final int countA = dataInputStream.readUnsignedByte();
            EventScript.textsA = new String[countA];
            for (int i = 0; i < countA; ++i) {
                EventScript.textsA[i] = dataInputStream.readUTF();
            }
            final int nameCount = dataInputStream.readUnsignedByte();
            EventScript.actorCount = nameCount >> 1;
            EventScript.actorNames = new String[nameCount];
            for (int j = 0; j < nameCount; ++j) {
                EventScript.actorNames[j] = dataInputStream.readUTF();
            }
            final int countB = dataInputStream.readUnsignedByte();
            EventScript.textsB = new String[countB];
            for (int k = 0; k < countB; ++k) {
                EventScript.textsB[k] = dataInputStream.readUTF();
            }
            dataInputStream.close();
            System.gc();
        }
        catch (IOException ex) {}
    }

    public static void stopRunning() {
        EventScript.running = false;
    }

    /**
     * Records the sprite held by opcode 52 so updateFadeOut can release it.
     */
    private static void startFade(final int movingActor) {
        EventScript.movingActor = movingActor;
        EventScript.fadePending = true;
    }

    /**
     * Copies opcode 41's three bytes into the flash settings of Effects.
     */
    private static void setFlash(final int flashTimer, final int flashFrame, final int flashColor) {
        Effects.flashTimer = flashTimer;
        Effects.flashFrame = flashFrame;
        Effects.flashColor = flashColor;
    }

    /**
     * Does nothing while a kind-1 block runs. Otherwise it finds the first opcode-3 entry whose
     * byte 1 equals GameCanvas.triggerId and whose byte 2 equals progress or is -1, and starts the
     * script right after it; with no match, nothing changes.
     */
    public static void jumpToTrigger() {
        if (EventScript.blockType != 1) {
            for (int i = 0; i < EventScript.commandCount; ++i) {
                if (EventScript.commands[i][0] == 3 && EventScript.commands[i][1] == GameCanvas.triggerId && (EventScript.commands[i][2] == GameCanvas.progress || EventScript.commands[i][2] == -1)) {
                    EventScript.commandIndex = i;
                    advance();
                    break;
                }
            }
        }
    }

    /**
     * Looks for opcode-8 and opcode-42 entries whose byte 1 is eventId. Byte 3 is the minimum
     * progress for the entry's own action; below that, the script starts right after the entry
     * instead.
     */
    public static void triggerEvent(final byte eventId) {
        int i = 0;
        while (i < EventScript.commandCount) {
            if (EventScript.commands[i][0] == 8 && EventScript.commands[i][1] == eventId) {
                if (EventScript.commands[i][3] <= GameCanvas.progress) {
                    // Same layout as opcode 8 in runScript: byte 2 is the scene state, bytes 4..7
                    // the packed focus point, and byte 8 the move mode.
                    GameCanvas.sceneState = EventScript.commands[i][2];
                    PartyState.focusX = MathUtil.packBytes(EventScript.commands[i][4], EventScript.commands[i][5]);
                    PartyState.focusY = MathUtil.packBytes(EventScript.commands[i][6], EventScript.commands[i][7]);
                    PartyState.moveMode = EventScript.commands[i][8];
                    GameCanvas.changeScene((byte) 7);
                    stopRunning();
                }
                else {
                    EventScript.commandIndex = i;
                    advance();
                }
                break;
            }
            if (EventScript.commands[i][0] == 42 && EventScript.commands[i][1] == eventId) {
                if (EventScript.commands[i][3] <= GameCanvas.progress) {
                    // Opcode 42 builds the slot menu. Byte 4 names a slot that is set to byte 6,
                    // and byte 5 names the slot excluded from selection.
                    EventScript.excludedSlot = EventScript.commands[i][5];
                    Painter.activeFlags[EventScript.commands[i][4]] = EventScript.commands[i][6];
                    GameAssets.slotMenuImage = GameAssets.loadCompressedImage("/u/w");
                    GameAssets.slotMenuSprites = new Sprite[6];
                    // Every active slot gets a sprite. Slot 0 loads sprite 204 and later slots
                    // copy slotMenuSprites[0], so they depend on slot 0 being active and handled
                    // first.
                    for (int slot = 0; slot < Painter.activeFlags.length; ++slot) {
                        if (Painter.activeFlags[slot] == 1) {
                            if (slot != EventScript.excludedSlot) {
                                ++EventScript.selectedCount;
                            }
                            if (slot == 0) {
                                GameAssets.slotMenuSprites[slot] = GameAssets.loadSprite(204);
                            }
                            else {
                                GameAssets.slotMenuSprites[slot] = Sprite.copyOf(GameAssets.slotMenuSprites[0]);
                            }
                            // Active slot 2 also fills extra sprite 5, placed with positionTable
                            // row 5 and frame 10.
                            if (slot == 2) {
                                GameAssets.slotMenuSprites[5] = Sprite.copyOf(GameAssets.slotMenuSprites[0]);
                                GameAssets.slotMenuSprites[5].placeAt(TileMap.getScrollX() + 180 + Painter.positionTable[5][0], TileMap.getScrollY() + 180 + 20 + Painter.positionTable[5][1], (byte) 10);
                                GameAssets.slotMenuSprites[5].setPaused(true);
                            }
                            // The frame is slot << 1, plus 1 for the byte-4 slot: slot 3 shows
                            // frame 6, or 7 when it is the byte-4 slot. Positions are scroll x +
                            // 180 + table x and scroll y + 200 + table y.
                            if (slot == EventScript.commands[i][4]) {
                                GameAssets.slotMenuSprites[slot].placeAt(TileMap.getScrollX() + 180 + Painter.positionTable[slot][0], TileMap.getScrollY() + 180 + 20 + Painter.positionTable[slot][1], (byte)((slot << 1) + 1));
                            }
                            else {
                                GameAssets.slotMenuSprites[slot].placeAt(TileMap.getScrollX() + 180 + Painter.positionTable[slot][0], TileMap.getScrollY() + 180 + 20 + Painter.positionTable[slot][1], (byte)(slot << 1));
                            }
                            GameAssets.slotMenuSprites[slot].setPaused(true);
                        }
                    }
                    // Lists the selectable slots in order and points cursor at the byte-4 slot.
                    // Example: active slots 0, 1, 2 with slot 1 excluded and byte 4 = 2 give
                    // slotIndices {0, 2} and cursor 1.
                    Painter.slotIndices = new int[EventScript.selectedCount];
                    int index = 0;
                    for (int slot = 0; slot < Painter.activeFlags.length; ++slot) {
                        if (Painter.activeFlags[slot] == 1 && slot != EventScript.excludedSlot) {
                            Painter.slotIndices[index] = slot;
                            if (slot == EventScript.commands[i][4]) {
                                EventScript.cursor = index;
                            }
                            ++index;
                        }
                    }
                    // If the byte-4 slot is not selectable, cursor keeps its earlier value,
                    // clamped here to the last index.
                    if (EventScript.cursor >= EventScript.selectedCount) {
                        EventScript.cursor = EventScript.selectedCount - 1;
                    }
                    EventScript.inMenu = true;
                    GameCanvas.changeScene((byte) 18);
                }
                else {
                    // Progress too low: the script starts after this entry and the search ends.
                    EventScript.commandIndex = i;
                    advance();
                    return;
                }
            }
            ++i;
        }
    }

    /**
     * Records the sprite held by opcode 9 so updateWait can advance when its tick arrives.
     */
    private static void startWait(final int movingActor) {
        EventScript.movingActor = movingActor;
        EventScript.actionPending = true;
    }

    /**
     * Enables the first n slots, with n taken from scene-state thresholds 7, 8, 16 and 23, the
     * first values of the stageData rows. Scene 12 gives n = 3, so slots 0..2. Flags are only set
     * to 1, never cleared.
     */
    public static void initActiveFlags() {
        int i = 0;
        for (int n = (GameCanvas.sceneState <= 7) ? 1 : ((GameCanvas.sceneState <= 8) ? 2 : ((GameCanvas.sceneState <= 16) ? 3 : ((GameCanvas.sceneState <= 23) ? 4 : 5))); i < n; ++i) {
            Painter.activeFlags[i] = 1;
        }
    }

    /**
     * Starts the opcode-14 entry whose byte 1 is eventId. It marks a kind-1 block, enters state 9,
     * sets the leader's mode to -1 (leftSprite in rooms, otherwise party slot 0's sprite) and runs
     * from the next command; with no matching entry, nothing changes.
     */
    public static void startEventBlock(final byte eventId) {
        int i = 0;
        while (i < EventScript.commandCount) {
            if (EventScript.commands[i][0] == 14 && EventScript.commands[i][1] == eventId) {
                EventScript.blockType = 1;
                GameCanvas.enterState(9);
                if (GameCanvas.inRoom) {
                    GameAssets.leftSprite.mode = -1;
                }
                else {
                    GameAssets.objectSprites[PartyState.partySlots[0]].mode = -1;
                }
                EventScript.commandIndex = i;
                advance();
                break;
            }
            ++i;
        }
    }

    /**
     * Captures the current scroll x as the base the shake oscillates around and returns to.
     */
    private static void startShake(final int shakeStep) {
        EventScript.shaking = true;
        EventScript.shakeStep = shakeStep;
        EventScript.shakeIndex = 0;
        EventScript.cameraDestX = TileMap.getScrollX();
    }

    /**
     * Releases the menu image, the six slot sprites and the index list, and zeroes selectedCount,
     * which triggerEvent accumulates into.
     */
    public static void clearSlotMenu() {
        GameAssets.slotMenuImage = null;
        for (int i = 0; i < 6; ++i) {
            GameAssets.slotMenuSprites[i] = null;
        }
        Painter.slotIndices = null;
        EventScript.selectedCount = 0;
    }

    /**
     * Same as startEventBlock, but for the opcode-54 entry whose byte 1 is 2.
     */
    public static void startCountdownEndBlock() {
        int i = 0;
        while (i < EventScript.commandCount) {
            if (EventScript.commands[i][0] == 54 && EventScript.commands[i][1] == 2) {
                EventScript.blockType = 1;
                GameCanvas.enterState(9);
                if (GameCanvas.inRoom) {
                    GameAssets.leftSprite.mode = -1;
                }
                else {
                    GameAssets.objectSprites[PartyState.partySlots[0]].mode = -1;
                }
                EventScript.commandIndex = i;
                advance();
                break;
            }
            ++i;
        }
    }

    /**
     * Every opcode-53 entry loads sprite 201 and places it at scroll x + 350 and scroll y + 10
     * with frame byte 1. With several entries, the last one is left in dialog.
     */
    public static void spawnDialog() {
        for (int i = 0; i < EventScript.commandCount; ++i) {
            if (EventScript.commands[i][0] == 53) {
                (EventScript.dialog = GameAssets.loadSprite(201)).placeAt(TileMap.getScrollX() + 360 - 10, TileMap.getScrollY() + 10, EventScript.commands[i][1]);
                EventScript.dialog.setPaused(true);
                EventScript.hintVisible = true;
            }
        }
    }

    /**
     * The last opcode-55 entry decides: byte 1 = 0 turns Painter.cameraFollow on, any other value
     * turns it off. With no entry, the flag is untouched.
     */
    public static void applyFlags() {
        for (int i = 0; i < EventScript.commandCount; ++i) {
            if (EventScript.commands[i][0] == 55) {
                if (EventScript.commands[i][1] == 0) {
                    Painter.cameraFollow = true;
                }
                else {
                    Painter.cameraFollow = false;
                }
            }
        }
    }

    // Executes commands until one of them waits for input or an animation.
    public static void runScript() {
        // Commands that finish at once call advance and continue the loop. Waiting ones call
        // stopRunning, which ends the loop until an update method or entry point calls advance.
        // Some cases return right after advance, leaving running true so the next call carries on.
        while (EventScript.running) {
            GameCanvas.sleepMillis(10);
            // Before every command, GameCanvas.sleepMillis(10) runs and the leader's mode is set
            // to -1: leftSprite in rooms, otherwise the sprite of party slot 0.
            if (GameCanvas.inRoom) {
                GameAssets.leftSprite.mode = -1;
            }
            else {
                GameAssets.objectSprites[PartyState.partySlots[0]].mode = -1;
            }
            switch (EventScript.commands[EventScript.commandIndex][0]) {
                // Opcode 0 is a block header; byte 1 selects the kind and becomes blockType.
                case 0: {
                    EventScript.blockType = EventScript.commands[EventScript.commandIndex][1];
                    switch (EventScript.blockType) {
                        default: {
                            continue;
                        }
                        // Kind 0 returns control to the player, as in scanCommands, with a false
                        // party flag plus a call to updateParty.
                        case 0: {
                            PartyState.moveParty(false);
                            PartyState.updateParty();
                            GameCanvas.enterState(10);
                            stopRunning();
                            return;
                        }
                        case 1: {
                            // Kind 1 runs only for matching progress or -1; otherwise
                            // scanCommands(false) looks for the next header after this one.
                            if (EventScript.commands[EventScript.commandIndex][2] == GameCanvas.progress || EventScript.commands[EventScript.commandIndex][2] == -1) {
                                if (EventScript.commands[EventScript.commandIndex].length > 3) {
                                    TileMap.setScroll(MathUtil.packBytes(EventScript.commands[EventScript.commandIndex][3], EventScript.commands[EventScript.commandIndex][4]) - 180, MathUtil.packBytes(EventScript.commands[EventScript.commandIndex][5], EventScript.commands[EventScript.commandIndex][6]) - 240);
                                }
                                GameCanvas.enterState(9);
                                advance();
                                return;
                            }
                            scanCommands(false);
                            return;
                        }
                        // Kind 2 sets up a boss battle with byte 2 as the boss count and bytes
                        // 3..5 as the ids, then requests scene 7.
                        case 2: {
                            GameCanvas.bossBattle = true;
                            ResourceLoader.bossCount = EventScript.commands[EventScript.commandIndex][2];
                            ResourceLoader.bossIds[0] = EventScript.commands[EventScript.commandIndex][3];
                            ResourceLoader.bossIds[1] = EventScript.commands[EventScript.commandIndex][4];
                            ResourceLoader.bossIds[2] = EventScript.commands[EventScript.commandIndex][5];
                            GameCanvas.changeScene((byte) 7);
                            advance();
                            return;
                        }
                    }
                }
                // Opcode 1 moves the camera. Coordinates come from the packed bytes 1..4 with
                // speed in byte 5, or, in the three-byte form, from a sprite's position with speed
                // in byte 2. If no sprite matches, the point is (0,0).
                case 1: {
                    int x;
                    int y = x = 0;
                    byte speed;
                    // Three-byte form looks the target up by sprite id instead of coordinates.
                    if (EventScript.commands[EventScript.commandIndex].length == 3) {
                        byte slot = 0;
                        while (true) {
                            if (slot >= GameAssets.objectCount) {
                                y = 0;
                                x = 0;
                                break;
                            }
                            if (GameAssets.objectSprites[slot].getEffect() == EventScript.commands[EventScript.commandIndex][1]) {
                                x = GameAssets.objectSprites[slot].x;
                                y = GameAssets.objectSprites[slot].y;
                                break;
                            }
                            ++slot;
                        }
                        speed = EventScript.commands[EventScript.commandIndex][2];
                    }
                    else {
                        x = MathUtil.packBytes(EventScript.commands[EventScript.commandIndex][1], EventScript.commands[EventScript.commandIndex][2]);
                        y = MathUtil.packBytes(EventScript.commands[EventScript.commandIndex][3], EventScript.commands[EventScript.commandIndex][4]);
                        speed = EventScript.commands[EventScript.commandIndex][5];
                    }
                    // A positive speed glides through updateCamera, which advances on arrival
                    // because cameraThenAction is true; zero or negative jumps at once.
                    if (speed > 0) {
                        startCameraMove(x, y, speed, true);
                        stopRunning();
                        continue;
                    }
                    y -= 240;
                    TileMap.setScroll(x - 180, y);
                    advance();
                    continue;
                }
                // Opcode 2 shows a message. The text index comes from bytes 2 and 3, byte 1 is
                // passed as the message kind, and an optional byte 4 is passed too, 0 when absent.
                case 2: {
                    EventScript.currentText = EventScript.texts[MathUtil.packBytes(EventScript.commands[EventScript.commandIndex][2], EventScript.commands[EventScript.commandIndex][3])];
                    // Kind 15 inside a kind-0 block also sets messageWait.
                    if (EventScript.blockType == 0 && EventScript.commands[EventScript.commandIndex][1] == 15) {
                        GameCanvas.messageWait = true;
                    }
                    GameCanvas.showMessage(EventScript.currentText, EventScript.commands[EventScript.commandIndex][1], (EventScript.commands[EventScript.commandIndex].length > 4) ? EventScript.commands[EventScript.commandIndex][4] : 0);
                    GameCanvas.messageActive = true;
                    stopRunning();
                    continue;
                }
                // Opcode 4 ends a block and returns control to the player: blockType becomes 0 and
                // state 10 is entered, with the index left on this command.
                case 4: {
                    if (EventScript.blockType != 0) {
                        EventScript.blockType = 0;
                    }
                    PartyState.updateParty();
                    GameCanvas.enterState(10);
                    GameCanvas.messageActive = false;
                    stopRunning();
                    continue;
                }
                // Byte 1 picks the gift: 0 is an item with id byte2*100 + byte3 and count byte 4,
                // 1 is coins, and any other value is gems, both from packed bytes 2 and 3.
                // Example: bytes 3, 7, 2 give two of item 307.
                case 5: {
                    GameCanvas.messageActive = true;
                    if (EventScript.commands[EventScript.commandIndex][1] == 0) {
                        // An item whose count would pass 99 is refused. With 98 held, adding 2
                        // gives 100, so the limit message shows instead.
                        if (PartyState.getItemCount(EventScript.commands[EventScript.commandIndex][2] * 100 + EventScript.commands[EventScript.commandIndex][3]) + EventScript.commands[EventScript.commandIndex][4] > 99) {
                            Painter.showMessage("该物品已到上限", 16711680);
                            GameCanvas.pendingItemEvent = true;
                            stopRunning();
                            // Returns with the index unchanged; closing the message (Painter) then
                            // moves the script past the gift.
                            return;
                        }
                        GameCanvas.giveItem(EventScript.commands[EventScript.commandIndex][2], EventScript.commands[EventScript.commandIndex][3], EventScript.commands[EventScript.commandIndex][4], true);
                    }
                    else if (EventScript.commands[EventScript.commandIndex][1] == 1) {
                        GameCanvas.giveCoins(MathUtil.packBytes(EventScript.commands[EventScript.commandIndex][2], EventScript.commands[EventScript.commandIndex][3]));
                    }
                    else {
                        GameCanvas.giveGems(MathUtil.packBytes(EventScript.commands[EventScript.commandIndex][2], EventScript.commands[EventScript.commandIndex][3]));
                    }
                    stopRunning();
                    continue;
                }
                // Byte 1 is signed, so the wait lasts at most 128 updateTimer calls, for byte 127.
                case 6: {
                    EventScript.timer = EventScript.commands[EventScript.commandIndex][1];
                    EventScript.timed = true;
                    stopRunning();
                    continue;
                }
                // Opcode 7: values at or above actorCount only set progress and advance. Lower
                // values start that chapter, and if progress is then 28, the full overlay is also
                // turned on.
                case 7: {
                    if (EventScript.commands[EventScript.commandIndex][1] >= EventScript.actorCount) {
                        GameCanvas.progress = EventScript.commands[EventScript.commandIndex][1];
                        advance();
                        return;
                    }
                    GameCanvas.startChapter(EventScript.commands[EventScript.commandIndex][1]);
                    if (GameCanvas.progress == 28) {
                        GameCanvas.overlayOn = true;
                        GameCanvas.overlayFull = true;
                    }
                    GameCanvas.messageActive = true;
                    stopRunning();
                    continue;
                }
                case 8: {
                    // Opcode 8 changes scene only when byte 3 is at most progress; otherwise the
                    // script simply moves on.
                    if (EventScript.commands[EventScript.commandIndex][3] <= GameCanvas.progress) {
                        GameCanvas.sceneState = EventScript.commands[EventScript.commandIndex][2];
                        PartyState.focusX = MathUtil.packBytes(EventScript.commands[EventScript.commandIndex][4], EventScript.commands[EventScript.commandIndex][5]);
                        PartyState.focusY = MathUtil.packBytes(EventScript.commands[EventScript.commandIndex][6], EventScript.commands[EventScript.commandIndex][7]);
                        PartyState.moveMode = EventScript.commands[EventScript.commandIndex][8];
                        GameCanvas.changeScene((byte) 7);
                        stopRunning();
                        return;
                    }
                    advance();
                    continue;
                }
                // Opcode 9 holds the first sprite whose effect equals byte 1, turning it to byte 2
                // if non-negative, and waits for updateWait.
                case 9: {
                    for (int i = 0; i < GameAssets.objectCount; ++i) {
                        if (GameAssets.objectSprites[i].getEffect() == EventScript.commands[EventScript.commandIndex][1]) {
                            if (EventScript.commands[EventScript.commandIndex][2] >= 0) {
                                GameAssets.objectSprites[i].setDirection(EventScript.commands[EventScript.commandIndex][2]);
                            }
                            GameAssets.objectSprites[i].setPaused(true);
                            startWait(i);
                            stopRunning();
                            return;
                        }
                    }
                    continue;
                }
                // Opcode 10 moves the first sprite whose effect equals byte 1 to the packed point
                // in bytes 2..5. It faces byte 6 if non-negative, uses speed byte 7, and takes
                // byte 8 as the camera flag.
                case 10: {
                    for (int slot = 0; slot < GameAssets.objectCount; ++slot) {
                        if (GameAssets.objectSprites[slot].getEffect() == EventScript.commands[EventScript.commandIndex][1]) {
                            final int targetX = MathUtil.packBytes(EventScript.commands[EventScript.commandIndex][2], EventScript.commands[EventScript.commandIndex][3]);
                            final int targetY = MathUtil.packBytes(EventScript.commands[EventScript.commandIndex][4], EventScript.commands[EventScript.commandIndex][5]);
                            if (EventScript.commands[EventScript.commandIndex][6] >= 0) {
                                GameAssets.objectSprites[slot].setDirection(EventScript.commands[EventScript.commandIndex][6]);
                            }
                            final int speed = EventScript.commands[EventScript.commandIndex][7];
                            // Speed 0 or less places the sprite at once and returns with running
                            // still true.
                            if (speed <= 0) {
                                GameAssets.objectSprites[slot].setX(targetX);
                                GameAssets.objectSprites[slot].setY(targetY);
                                if (EventScript.commands[EventScript.commandIndex][8] == 0) {
                                    TileMap.setScroll(targetX - 180, targetY - 240);
                                }
                                GameAssets.objectSprites[slot].setPaused(true);
                                advance();
                                return;
                            }
                            // A zero coordinate leaves that axis unchanged.
                            int stepX;
                            if (targetX != 0) {
                                stepX = speed;
                                if (GameAssets.objectSprites[slot].x - targetX > 0) {
                                    stepX = -speed;
                                }
                            }
                            else {
                                stepX = 0;
                            }
                            int stepY;
                            if (targetY != 0) {
                                stepY = speed;
                                if (GameAssets.objectSprites[slot].y - targetY > 0) {
                                    stepY = -speed;
                                }
                            }
                            else {
                                stepY = 0;
                            }
                            startSingleMove(slot, targetX, targetY, stepX, stepY, EventScript.commands[EventScript.commandIndex][8]);
                            stopRunning();
                            break;
                        }
                    }
                    continue;
                }
                // Opcode 11 jumps to an absolute index: if the bytes give 40, the index becomes 40
                // and advance moves it to 41, so execution resumes at the command after the given
                // index.
                case 11: {
                    EventScript.commandIndex = MathUtil.packBytes(EventScript.commands[EventScript.commandIndex][1], EventScript.commands[EventScript.commandIndex][2]);
                    advance();
                    continue;
                }
                // Byte 5 is the step, byte 6 the final direction and byte 7 the camera mode;
                // opcode 16 uses the formation offsets.
                case 12:
                case 16: {
                    moveActorsTo(MathUtil.packBytes(EventScript.commands[EventScript.commandIndex][1], EventScript.commands[EventScript.commandIndex][2]), MathUtil.packBytes(EventScript.commands[EventScript.commandIndex][3], EventScript.commands[EventScript.commandIndex][4]), EventScript.commands[EventScript.commandIndex][5], EventScript.commands[EventScript.commandIndex][6], EventScript.commands[EventScript.commandIndex][7], EventScript.commands[EventScript.commandIndex][0] == 16);
                    // A non-zero step waits for updateFormation; with step 0, moveActorsTo has
                    // already placed everyone.
                    if (EventScript.commands[EventScript.commandIndex][5] != 0) {
                        stopRunning();
                        continue;
                    }
                    advance();
                    continue;
                }
                // Opcode 13 puts a bubble over the first sprite whose effect equals byte 1, using
                // frame byte 2, and waits for isDialogDismissed.
                case 13: {
                    for (byte slot = 0; slot < GameAssets.objectCount; ++slot) {
                        if (GameAssets.objectSprites[slot].getEffect() == EventScript.commands[EventScript.commandIndex][1]) {
                            showDialogAt(GameAssets.objectSprites[slot], EventScript.commands[EventScript.commandIndex][2], true);
                            stopRunning();
                            return;
                        }
                    }
                    continue;
                }
                // Opcode 15 releases the first sprite whose effect equals byte 1 and returns with
                // running still true.
                case 15: {
                    for (int slot = 0; slot < GameAssets.objectCount; ++slot) {
                        if (GameAssets.objectSprites[slot].getEffect() == EventScript.commands[EventScript.commandIndex][1]) {
                            GameAssets.objectSprites[slot].setPaused(false);
                            advance();
                            return;
                        }
                    }
                    continue;
                }
                case 17: {
                    // Byte 1 maps to the negative id -(b + 1): byte 0 gives -1 and byte 2 gives
                    // -3. Opcodes 18, 19, 49, 50, 56 and 57 use the same mapping.
                    PartyState.addMember((byte)(-(EventScript.commands[EventScript.commandIndex][1] + 1)));
                    advance();
                    continue;
                }
                case 18: {
                    // A byte 2 of 0 is passed as true.
                    PartyState.removeFromParty((byte)(-(EventScript.commands[EventScript.commandIndex][1] + 1)), EventScript.commands[EventScript.commandIndex][2] == 0);
                    advance();
                    continue;
                }
                case 19: {
                    // Experience is byte 2 times 100, so byte 5 gives 500; the message that
                    // follows stops the script.
                    GameCanvas.giveExp((byte)(-(EventScript.commands[EventScript.commandIndex][1] + 1)), EventScript.commands[EventScript.commandIndex][2] * 100);
                    GameCanvas.messageActive = true;
                    stopRunning();
                    continue;
                }
                case 20: {
                    // Opcode 20: byte 1 = 1 requests scene 15, byte 1 = 2 enters state 19, and
                    // both stop the script and reset blockType. Any other value is stored as
                    // exitCode and the script continues.
                    if (EventScript.commands[EventScript.commandIndex][1] == 1) {
                        GameCanvas.changeScene((byte) 15);
                        EventScript.blockType = 0;
                        stopRunning();
                        return;
                    }
                    if (EventScript.commands[EventScript.commandIndex][1] == 2) {
                        GameCanvas.enterState(19);
                        EventScript.blockType = 0;
                        stopRunning();
                        return;
                    }
                    GameCanvas.exitCode = EventScript.commands[EventScript.commandIndex][1];
                    advance();
                    continue;
                }
                // Opcode 21 shows the hint and moves on without waiting; isWindowDone releases it
                // later.
                case 21: {
                    for (byte slot = 0; slot < GameAssets.objectCount; ++slot) {
                        if (GameAssets.objectSprites[slot].getEffect() == EventScript.commands[EventScript.commandIndex][1]) {
                            showHint(GameAssets.objectSprites[slot], EventScript.commands[EventScript.commandIndex][2]);
                            advance();
                            return;
                        }
                    }
                    continue;
                }
                case 24: {
                    // Byte 2 = 0 turns switch byte 1 on and any other value turns it off; opcodes
                    // 28 and 36 follow the same rule for marks and flags.
                    if (EventScript.commands[EventScript.commandIndex][2] == 0) {
                        GameCanvas.setSwitchOn(EventScript.commands[EventScript.commandIndex][1]);
                    }
                    else {
                        GameCanvas.setSwitchOff(EventScript.commands[EventScript.commandIndex][1]);
                    }
                    advance();
                    continue;
                }
                // Opcodes 25 and 26 change rooms only when not already in the requested state.
                case 25: {
                    if (!GameCanvas.inRoom) {
                        PartyState.enterRoom();
                    }
                    advance();
                    continue;
                }
                case 26: {
                    if (GameCanvas.inRoom) {
                        PartyState.leaveRoom();
                    }
                    advance();
                    continue;
                }
                // Opcodes 27 and 100 do nothing at run time; 27 is acted on at load time in
                // applyEventBlocks.
                case 27:
                case 100: {
                    advance();
                    continue;
                }
                case 28: {
                    if (EventScript.commands[EventScript.commandIndex][2] == 0) {
                        GameCanvas.setMarkOn(EventScript.commands[EventScript.commandIndex][1]);
                    }
                    else {
                        GameCanvas.setMarkOff(EventScript.commands[EventScript.commandIndex][1]);
                    }
                    advance();
                    continue;
                }
                // Opcode 29 collects byte 1 consecutive texts starting at the packed index in
                // bytes 2 and 3: a count of 3 from index 10 takes texts 10, 11 and 12.
                case 29: {
                    final String[] lines = new String[EventScript.commands[EventScript.commandIndex][1]];
                    for (int i = 0; i < EventScript.commands[EventScript.commandIndex][1]; ++i) {
                        lines[i] = EventScript.texts[MathUtil.packBytes(EventScript.commands[EventScript.commandIndex][2], EventScript.commands[EventScript.commandIndex][3]) + i];
                    }
                    GameCanvas.setScrollList(lines);
                    stopRunning();
                    continue;
                }
                // Conditional skip: when switch byte 1 is off, the byte-2 commands after this one
                // are skipped. At index 10 with byte 2 = 3, the script resumes at 14; with the
                // switch on, it resumes at 11.
                case 30: {
                    if (!GameCanvas.testSwitch(EventScript.commands[EventScript.commandIndex][1])) {
                        EventScript.commandIndex += EventScript.commands[EventScript.commandIndex][2];
                    }
                    advance();
                    continue;
                }
                // Jump table: reads the offset at byte switchIndex + 1 and skips that many
                // commands, so switchIndex 1 reads byte 2. An offset of 0 continues with the next
                // command.
                case 31: {
                    EventScript.commandIndex += EventScript.commands[EventScript.commandIndex][GameCanvas.switchIndex + 1];
                    advance();
                    continue;
                }
                // Opcode 32 ends the block and opens menu 3, stopping the script on this command.
                case 32: {
                    EventScript.blockType = 0;
                    GameCanvas.enterState(10);
                    MenuScreen.openMenu(3);
                    stopRunning();
                    continue;
                }
                // Byte 1 is the pan step and byte 2 the count; updateCameraPan advances when the
                // pan ends.
                case 35: {
                    beginCameraPan(EventScript.commands[EventScript.commandIndex][1], EventScript.commands[EventScript.commandIndex][2]);
                    stopRunning();
                    continue;
                }
                case 36: {
                    if (EventScript.commands[EventScript.commandIndex][2] == 0) {
                        GameCanvas.setFlag(EventScript.commands[EventScript.commandIndex][1]);
                    }
                    else {
                        GameCanvas.clearFlag(EventScript.commands[EventScript.commandIndex][1]);
                    }
                    advance();
                    continue;
                }
                // Opcodes 38 and 39 stop on this command without advancing, and 38 also requests
                // scene 13.
                case 38: {
                    stopRunning();
                    GameCanvas.changeScene((byte) 13);
                    continue;
                }
                case 39: {
                    stopRunning();
                    continue;
                }
                case 40: {
                    setEffectMode(EventScript.commands[EventScript.commandIndex][1], EventScript.commands[EventScript.commandIndex][2], EventScript.commands[EventScript.commandIndex][3]);
                    advance();
                    continue;
                }
                case 41: {
                    setFlash(EventScript.commands[EventScript.commandIndex][1], EventScript.commands[EventScript.commandIndex][2], EventScript.commands[EventScript.commandIndex][3]);
                    advance();
                    continue;
                }
                // A command of two bytes or fewer clears the selection and partial redraw.
                // Otherwise, byte 1 = 1 turns partial redraw on, and byte 2 is the number of
                // effect values that follow from byte 3.
                case 43: {
                    if (EventScript.commands[EventScript.commandIndex].length <= 2) {
                        Painter.partialRedraw = false;
                        EventScript.selectedActors = null;
                        advance();
                        return;
                    }
                    if (EventScript.commands[EventScript.commandIndex][1] == 1) {
                        Painter.partialRedraw = true;
                    }
                    if (EventScript.commands[EventScript.commandIndex][2] == 0) {
                        advance();
                        return;
                    }
                    EventScript.selectedActors = new int[EventScript.commands[EventScript.commandIndex][2]];
                    // For each listed effect value, the highest sprite index with that effect is
                    // kept because later matches overwrite it; entries without a match stay 0.
                    for (int slot = 0; slot < GameAssets.objectCount; ++slot) {
                        for (int i = 0; i < EventScript.commands[EventScript.commandIndex][2]; ++i) {
                            if (GameAssets.objectSprites[slot].getEffect() == EventScript.commands[EventScript.commandIndex][i + 3]) {
                                EventScript.selectedActors[i] = slot;
                            }
                        }
                    }
                    advance();
                    continue;
                }
                case 44: {
                    // Byte 2 = 1 starts the shake with the step in byte 1. Any other value sets
                    // shakeHeld false, which makes updateShake restore the scroll.
                    if (EventScript.commands[EventScript.commandIndex][2] == 1) {
                        startShake(EventScript.commands[EventScript.commandIndex][1]);
                        EventScript.shakeHeld = true;
                    }
                    else {
                        EventScript.shakeHeld = false;
                    }
                    advance();
                    continue;
                }
                // With byte 1 = 1, byte 2 picks one of three GameAssets filters for
                // GameCanvas.titleImage (0, 1 or 2). Other values change nothing, and the script
                // advances either way.
                case 45: {
                    if (EventScript.commands[EventScript.commandIndex][1] == 1) {
                        switch (EventScript.commands[EventScript.commandIndex][2]) {
                            case 0: {
                                GameAssets.invertColors(GameCanvas.titleImage);
                                break;
                            }
                            case 1: {
                                GameAssets.toGray(GameCanvas.titleImage);
                                break;
                            }
                            case 2: {
                                GameAssets.toGrayscaleLuma(GameCanvas.titleImage);
                                break;
                            }
                        }
                    }
                    advance();
                    continue;
                }
                case 49: {
                    PartyState.addLevel((byte)(-(EventScript.commands[EventScript.commandIndex][1] + 1)), EventScript.commands[EventScript.commandIndex][2]);
                    advance();
                    continue;
                }
                case 50: {
                    PartyState.swapLeader((byte)(-(EventScript.commands[EventScript.commandIndex][1] + 1)));
                    advance();
                    continue;
                }
                // Group move. Byte 1 is the actor count and byte 2 the entry stride. Entry i
                // starts at i*stride + 3 and uses ten bytes: +0 effect value, +1..+4 packed target
                // x and y, +5 and +6 directions, +7 speed, +8 camera flag, +9 axis order.
                case 51: {
                    EventScript.actorIds = new int[EventScript.commands[EventScript.commandIndex][1]];
                    EventScript.targetXs = new int[EventScript.commands[EventScript.commandIndex][1]];
                    EventScript.targetYs = new int[EventScript.commands[EventScript.commandIndex][1]];
                    final int[] speeds = new int[EventScript.commands[EventScript.commandIndex][1]];
                    EventScript.xSteps = new int[EventScript.commands[EventScript.commandIndex][1]];
                    EventScript.ySteps = new int[EventScript.commands[EventScript.commandIndex][1]];
                    EventScript.arrived = new boolean[EventScript.commands[EventScript.commandIndex][1]];
                    EventScript.xArrived = new boolean[EventScript.commands[EventScript.commandIndex][1]];
                    EventScript.yArrived = new boolean[EventScript.commands[EventScript.commandIndex][1]];
                    EventScript.actorSlots = new byte[EventScript.commands[EventScript.commandIndex][1]];
                    EventScript.arriveActionsY = new byte[EventScript.commands[EventScript.commandIndex][1]];
                    EventScript.arriveActionsX = new byte[EventScript.commands[EventScript.commandIndex][1]];
                    // Each actor entry occupies 'stride' bytes after the three-byte header.
                    final byte stride = EventScript.commands[EventScript.commandIndex][2];
                    for (int i = 0; i < EventScript.commands[EventScript.commandIndex][1]; ++i) {
                        for (int slot = 0; slot < GameAssets.objectCount; ++slot) {
                            if (GameAssets.objectSprites[slot].getEffect() == EventScript.commands[EventScript.commandIndex][i * stride + 3]) {
                                EventScript.targetXs[i] = MathUtil.packBytes(EventScript.commands[EventScript.commandIndex][i * stride + 4], EventScript.commands[EventScript.commandIndex][i * stride + 5]);
                                EventScript.targetYs[i] = MathUtil.packBytes(EventScript.commands[EventScript.commandIndex][i * stride + 6], EventScript.commands[EventScript.commandIndex][i * stride + 7]);
                                // Axis order 1 walks x first, facing byte +5 if x still differs
                                // and turning to byte +6 when x is done. Otherwise y goes first,
                                // facing byte +6 and turning to byte +5.
                                if (EventScript.commands[EventScript.commandIndex][i * stride + 12] == 1) {
                                    EventScript.xArrived[i] = true;
                                    EventScript.yArrived[i] = false;
                                    if (EventScript.commands[EventScript.commandIndex][i * stride + 8] >= 0 && GameAssets.objectSprites[slot].x != EventScript.targetXs[i]) {
                                        GameAssets.objectSprites[slot].setDirection(EventScript.commands[EventScript.commandIndex][i * stride + 8]);
                                    }
                                    EventScript.arriveActionsX[i] = EventScript.commands[EventScript.commandIndex][i * stride + 9];
                                }
                                else {
                                    EventScript.yArrived[i] = true;
                                    EventScript.xArrived[i] = false;
                                    if (EventScript.commands[EventScript.commandIndex][i * stride + 9] >= 0 && GameAssets.objectSprites[slot].y != EventScript.targetYs[i]) {
                                        GameAssets.objectSprites[slot].setDirection(EventScript.commands[EventScript.commandIndex][i * stride + 9]);
                                    }
                                    EventScript.arriveActionsY[i] = EventScript.commands[EventScript.commandIndex][i * stride + 8];
                                }
                                // The same speed is used on both axes, signed toward the target:
                                // an actor at x 50 heading to x 20 with speed 3 gets xStep -3.
                                final int speed = speeds[i] = EventScript.commands[EventScript.commandIndex][i * stride + 10];
                                EventScript.xSteps[i] = speed;
                                if (GameAssets.objectSprites[slot].x - EventScript.targetXs[i] > 0) {
                                    EventScript.xSteps[i] = -speed;
                                }
                                EventScript.ySteps[i] = speed;
                                if (GameAssets.objectSprites[slot].y - EventScript.targetYs[i] > 0) {
                                    EventScript.ySteps[i] = -speed;
                                }
                                // If several sprites share the effect value, the last one found is
                                // used.
                                EventScript.actorIds[i] = slot;
                                EventScript.actorSlots[i] = EventScript.commands[EventScript.commandIndex][i * stride + 11];
                                EventScript.arrived[i] = false;
                            }
                        }
                    }
                    // The script stops here until updateActors sees every actor arrive.
                    startActorMoves();
                    stopRunning();
                    continue;
                }
                // Opcode 52 turns the first sprite whose effect equals byte 2's target to byte 2
                // if non-negative and holds it. Direction 1 also starts the fade that
                // updateFadeOut releases, and the script advances at once either way.
                case 52: {
                    for (int slot = 0; slot < GameAssets.objectCount; ++slot) {
                        if (GameAssets.objectSprites[slot].getEffect() == EventScript.commands[EventScript.commandIndex][1]) {
                            if (EventScript.commands[EventScript.commandIndex][2] >= 0) {
                                GameAssets.objectSprites[slot].setDirection(EventScript.commands[EventScript.commandIndex][2]);
                            }
                            GameAssets.objectSprites[slot].setPaused(true);
                            if (EventScript.commands[EventScript.commandIndex][2] == 1) {
                                startFade(slot);
                            }
                            advance();
                            return;
                        }
                    }
                    continue;
                }
                case 54: {
                    if (EventScript.commands[EventScript.commandIndex][1] == 1) {
                        // Byte 1 = 1 starts a countdown from byte 2. Anything else stops it,
                        // restarting from frame 0.
                        Painter.countdownRunning = true;
                        Painter.countdownLength = EventScript.commands[EventScript.commandIndex][2];
                    }
                    else {
                        Painter.countdownRunning = false;
                        Painter.countdownFrame = 0;
                        Painter.countdownLength = EventScript.commands[EventScript.commandIndex][2];
                    }
                    advance();
                    continue;
                }
                case 56: {
                    PartyState.removeSpecialItem((byte)(-(EventScript.commands[EventScript.commandIndex][1] + 1)));
                    advance();
                    continue;
                }
                case 57: {
                    PartyState.equipSpecialItem((byte)(-(EventScript.commands[EventScript.commandIndex][1] + 1)));
                    advance();
                    continue;
                }
                // Opcode 98 does nothing and moves on.
                case 98: {
                    advance();
                    continue;
                }
                // If GameCanvas.checkCondition(byte 1) holds, the next command is skipped.
                // Otherwise the script stops on this command with the index unchanged.
                case 99: {
                    if (!GameCanvas.checkCondition(EventScript.commands[EventScript.commandIndex][1])) {
                        stopRunning();
                        continue;
                    }
                    skipCommand();
                    continue;
                }
            }
        }
    }

    /**
     * Forgets the loaded script; loadScript rebuilds the tables on the next load.
     */
    public static void reset() {
        EventScript.texts = null;
        EventScript.commands = null;
        EventScript.commandCount = 0;
        EventScript.commandIndex = -1;
        EventScript.textCount = 0;
    }

    /**
     * Loads the shared strings on first use, then the script named e plus the scene state (scene
     * 12 reads /s/e12.hy), then applies the load-time visibility commands.
     */
    public static void loadScriptForStage() {
        if (EventScript.textsA == null) {
            loadStrings();
        }
        loadScript(new StringBuffer().append("e").append(GameCanvas.sceneState).toString());
        applyEventBlocks();
    }

    /**
     * Runs once per load over every command. Opcode 27 applies visibility when byte 1 <= progress
     * < actorCount, and opcode 37 does so when flag byte 1 is set. Example: byte 1 = 4 with
     * progress 6 and actorCount 20 applies it. The inner while makes a single pass.
     */
    private static void applyEventBlocks() {
        int i = 0;
        while (i < EventScript.commandCount) {
            while (true) {
                if (EventScript.commands[i][0] != 27) {
                    if (EventScript.commands[i][0] == 37 && GameCanvas.hasFlag(EventScript.commands[i][1])) {
                        applyVisibility(i);
                        break;
                    }
                    break;
                }
                if (EventScript.commands[i][1] <= GameCanvas.progress && GameCanvas.progress < EventScript.actorCount) {
                    applyVisibility(i);
                    break;
                }
                break;
            }
            ++i;
        }
    }

    /**
     * Drops the bubble without advancing the script.
     */
    public static void cancelDialog() {
        if (EventScript.dialogPending) {
            GameAssets.idleSprite.setPaused(false);
            EventScript.dialogPending = false;
            EventScript.dialogDismissed = false;
        }
    }

    /**
     * Lets updateActors process the group that opcode 51 just built.
     */
    private static void startActorMoves() {
        EventScript.actorsMoving = true;
    }

    /**
     * Releases every per-actor array of the group move once all actors have arrived.
     */
    private static void clearActorState() {
        EventScript.actorIds = null;
        EventScript.xSteps = null;
        EventScript.ySteps = null;
        EventScript.targetXs = null;
        EventScript.targetYs = null;
        EventScript.arrived = null;
        EventScript.xArrived = null;
        EventScript.yArrived = null;
        EventScript.actorSlots = null;
        EventScript.arriveActionsY = null;
        EventScript.arriveActionsX = null;
    }

    static {
        // Same starting value that loadScript sets, meaning no block kind yet.
        EventScript.blockType = -1;
        EventScript.actorNames = null;
        EventScript.actorCount = 0;
        EventScript.currentText = "";
        EventScript.running = false;
        EventScript.inMenu = false;
        EventScript.excludedSlot = -1;
        EventScript.cursor = 0;
        EventScript.selectedCount = 0;
        // Each row's first value is one of the scene-state thresholds that initActiveFlags uses.
        EventScript.stageData = new int[][] { { 7, 233, 583, 1 }, { 8, 227, 427, 0 }, { 16, 135, 595, 0 }, { 23, 357, 314, 2 }, { 29, 55, 605, 3 } };
        EventScript.hintVisible = false;
        EventScript.dialogPending = false;
        EventScript.windowPending = false;
        EventScript.dialogDismissed = false;
        EventScript.actorsMoving = false;
        EventScript.selectedActors = null;
        EventScript.movingActor = -100;
        EventScript.moveStepX = 0;
        EventScript.moveStepY = 0;
        EventScript.moveTargetX = 0;
        EventScript.moveTargetY = 0;
        EventScript.moveAction = 0;
        EventScript.moving = false;
        EventScript.actionPending = false;
        EventScript.fadePending = false;
        EventScript.formationMoving = false;
        // Four entries, one per party position, as the loops up to partyCount require.
        EventScript.formationArrived = new boolean[4];
        EventScript.formationStepX = new int[4];
        EventScript.formationStepY = new int[4];
        EventScript.formationAction = -1;
        formationOffsets = new byte[][] { { 0, -14 }, { -23, 0 }, { 23, 0 }, { 0, 14 } };
        zeroOffsets = new byte[][] { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
        defaultDirections = new byte[] { 1, 3, 2, 0 };
        EventScript.cameraStepX = 0;
        EventScript.cameraStepY = 0;
        EventScript.cameraDestX = 0;
        EventScript.cameraDestY = 0;
        EventScript.cameraMoving = false;
        EventScript.cameraThenAction = false;
        EventScript.panFrames = 0;
        EventScript.panStep = 0;
        EventScript.panning = false;
        EventScript.shakeIndex = 0;
        EventScript.shakeStep = 0;
        EventScript.shaking = false;
        EventScript.shakeHeld = false;
        EventScript.timed = false;
        // Opcode 6 sets timer before timed is raised, so this start value is never counted down.
        EventScript.timer = -1;
    }
}
