/*
 * Runs the game on its own thread. Every 50 ms or so the loop takes the keys that keyPressed and
 * keyReleased collected, moves frameCounter and modeFrames on, updates by mainMode and then
 * repaints. An update has an order of precedence: a running fade comes first, then an open payment
 * dialog, then an open dialog or choice list, and only then the handler of the current mode. Paint
 * draws the mode and then lays the fade, dialog and payment panels over it. The class holds the
 * 256 switches, marks and flags, the two save slot summaries and the battle reward popup. A save
 * writes these, together with PartyState, MenuScreen and Painter data, in one fixed order, and
 * loadGame reads them back in that same order. Update, paint and the payment callback all lock
 * GameCanvas.class, so none of them runs while another does.
 */
import android.os.Message;

import com.app.base.messaging.SmsMessage;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.lanmevan.Sms;
import com.runtime.midp.rms.RecordDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.briviro.core.DeviceManager;
import org.briviro.core.MessageManager;

/**
 * The game's canvas and its loop. Every member is static: one game runs at a time. mainMode picks
 * what a frame updates and paints: 0 logo (while it loads), 2 title, 3 help or about text, 4 save
 * slots, 7 loading (stage or battle), 8 battle, 9 script, 10 map, 11 menu, 13 back to the title,
 * 14 back from battle, 15 and 19 the end of an opcode-20 event, 18 the slot menu of opcode 42.
 */
public class GameCanvas extends Canvas implements Runnable {

    // Key bits: 0-9 the digit keys, 12 left, 13 right, 14 up, 15 down, 16 fire, 17 and 18 the soft keys.
    static final int UP = 16388, DOWN = 33024, LEFT = 4112, RIGHT = 8256;
    /**
     * CONFIRM is 196640, which is bit 17 plus bit 16 plus bit 5: the left soft key, fire and digit
     * 5. BACK is bit 18 (the right soft key), and LSK is bit 17 alone. The direction masks pair a
     * game action with a keypad digit: UP 16388 is bit 14 plus bit 2.
     */
    static final int CONFIRM = 196640, BACK = 262144, LSK = 131072;
    /**
     * Pixels the leader moves in each frame that a direction is held. collide gets the same
     * distance to test ahead of the leader.
     */
    private static final int STEP = 4;
    // The first stage and the party's place on it.
    private static final byte START_STAGE = 0;
    private static final int START_X = 96, START_Y = 128;
    private static final byte START_MOVE_MODE = 1;

    /**
     * updateTitle acts on the index: 0 starts a new game, 1 continues, 2 opens help, 3 opens
     * about, and any other index exits.
     */
    private static final String[] titleOptions = { "新游戏", "继续游戏", "游戏帮助", "关于", "退出游戏" };

    public static int mainMode = 0;
    public static int frameCounter = 0;
    /**
     * Set to 0 by changeScene. run adds one before it calls update, so the first update in a new
     * mode sees 1. Mode 15 tests for 1 to act exactly once.
     */
    private static int modeFrames;
    /**
     * keysDown and keysHit are written by the key events under the canvas lock. Once per frame run
     * copies them into held and pressed, so a whole frame works from one unchanging set.
     */
    private static int held, pressed, keysDown, keysHit;

    public static byte sceneState;
    public static int progress;
    public static int lastRecordIndex;
    public static boolean inRoom;
    public static boolean paused;
    public static boolean newGame, levelUpPending, fromNewGame;
    public static boolean actionPending, bossBattle;
    public static boolean messageActive, messageWait;
    public static boolean highlightParty, overlayOn, overlayFull;
    public static boolean showCounter, shopOpen, itemMenuActive, battleMenuActive, pendingItemEvent;
    public static boolean bonusMode, inSpecialMode, soulDropEnabled;
    public static int counterValue, soulCount, messageTimer, maxTextScroll, triggerId, switchIndex, exitCode;
    public static int menuSelection;
    /**
     * Ten ints per slot. Indexes 0-3 hold the levels, 4 the coins, 5 the gems, 6 the progress and
     * 9 sceneState. A value of -1 at index 9 marks an empty slot.
     */
    public static int[][] slotInfo = new int[2][10];
    public static String[] textLines;
    public static Image titleImage, logoImage;
    public static ResourceLoader gameEngine;

    /**
     * Each array is indexed by id & 255, so byte ids from -128 to -1 land in 128-255. For example,
     * (byte) -1 reads entry 255.
     */
    private static boolean[] switches = new boolean[256], marks = new boolean[256], flags = new boolean[256];
    public static boolean encounterOn = true;
    /**
     * The steps left before a random battle. It starts at 150, and after each encounter it is
     * drawn again with MathUtil.randomInt(100, 200).
     */
    private static int stepCount, encounterSteps = 150;
    private static int cursor, textScroll;
    /**
     * transitFrames counts down from 9. While it runs, paint gives drawPanel the value 255 -
     * transitFrames * 28, which is 3 on the first frame and 227 on the last.
     */
    private static int transitFrames, transitTarget;
    // The open dialog box: its lines, and the glyph name of a gained item drawn under them.
    public static String[] dialogLines;
    private static short[] dialogGlyphs;
    private static String[] choiceLines;
    private static String rewardText;
    private static short[] rewardGlyphs;
    private static int rewardFrames;
    /**
     * A value of -1 means no object is waiting for the confirm key. Taking a step clears it, and
     * so does acting on it or loading a stage.
     */
    private static int candidate = -1, candidateType;
    /**
     * saveSlotData builds the serialized slot here and loadGameData writes it out. It is null when
     * serialization threw.
     */
    private static byte[] snapshot;

    public GameCanvas() {
        // A canvas made after an exit starts again from boot.
        changeScene(0);
        dialogLines = null;
        choiceLines = null;
        // Clearing the payment lines as well means a new canvas opens with no payment dialog left
        // over.
        payLines = null;
        transitFrames = 0;
        actionPending = bossBattle = false;
    }

    public void run() {
        // The loop runs while Midlet.loop refers to this canvas. Pointing Midlet.loop elsewhere
        // ends the thread after the current frame.
        while (Midlet.loop == this) {
            long start = System.currentTimeMillis();
            synchronized (GameCanvas.class) {
                synchronized (this) {
                    // pressed takes every hit since the last frame. keysHit is then reset, so each
                    // hit counts in one frame only.
                    pressed = keysHit;
                    keysHit = 0;
                    held = keysDown;
                }
                frameCounter = (frameCounter + 1) & 15;
                modeFrames++;
                update();
            }
            // serviceRepaints makes the paint finish before the sleep. The sleep then fills the
            // rest of the 50 ms and is never less than 1 ms: a frame of 30 ms sleeps 20, and one
            // of 70 ms sleeps 1.
            repaint();
            serviceRepaints();
            sleepMillis((int) Math.max(1, 50 - (System.currentTimeMillis() - start)));
        }
    }

    protected void paint(Graphics g) {
        synchronized (GameCanvas.class) {
            // Modes 9, 10, 15, 18 and 19 fall through to default, which draws the map scene.
            switch (mainMode) {
            case 0:
                Painter.fillBackground(g, 16777215);
                if (logoImage != null) {
                    Painter.drawSprite(g, logoImage, 0, 180, 240, 3);
                }
                break;
            case 2:
                paintTitle(g);
                break;
            case 3:
                paintTitle(g);
                Painter.drawTitleCard(g);
                // Shows at most six lines, starting at textScroll.
                for (int line = 0; line < 6 && textScroll + line < textLines.length; line++) {
                    Painter.drawText(g, textLines[textScroll + line], 86, line * 24 + 166, 20, 15526577);
                }
                break;
            case 4:
                paintTitle(g);
                Painter.drawTitleCard(g);
                for (int slot = 0; slot < 2; slot++) {
                    Painter.drawTintedPanel(g, 100, slot * 40 + 190, 160, 30, slot == cursor ? 0 : 2);
                    // An empty slot reads "空". Otherwise it shows the slot number and
                    // slotInfo[slot][0], the level of the first member.
                    Painter.drawText(g, slotInfo[slot][9] == -1 ? "空" : "存档" + (slot + 1) + "  等级" + slotInfo[slot][0], 180,
                            slot * 40 + 205, 3, slot == cursor ? 3085102 : 15526577);
                }
                Painter.drawMessage(g);
                break;
            case 7:
            case 13:
            case 14:
                Painter.fillBackground(g, 0);
                // Loading screens choose one of six hints from sceneState: stage 8 gives hint 2.
                Painter.drawText(g, GameText.getHint(sceneState % 6), 180, 440, 17, 15526577);
                break;
            case 8:
                gameEngine.render(g);
                break;
            case 11:
                MenuScreen.render(g);
                break;
            default:
                TileMap.drawView(g, TileMap.getScrollX(), TileMap.getScrollY());
                if (inRoom) {
                    GameAssets.leftSprite.draw(g);
                }
                Painter.drawScene(g);
                if (Effects.style == 0) {
                    Effects.paint(g);
                }
                if (EventScript.hintVisible) {
                    EventScript.dialog.draw(g);
                }
                Effects.paintFlash(g);
                Painter.drawCountdown(g);
                Painter.drawSelection(g);
                if (showCounter) {
                    Painter.drawCounterBadge(g, 300, 10);
                }
                Painter.drawMessage(g);
                Painter.drawBanner(g);
                break;
            }
            // The fade is drawn over whatever mode is showing.
            if (transitFrames > 0) {
                Painter.drawPanel(g, 0, 255 - transitFrames * 28);
            }
            // Dialogs and the payment panel are painted last so that they sit above every mode.
            paintDialog(g);
            paintPayment(g);
        }
    }

    private static void paintTitle(Graphics g) {
        Painter.fillBackground(g, 1265626);
        if (titleImage != null) {
            Painter.drawSprite(g, titleImage, 0, 0, 0, 20);
        }
        Effects.paintItems(g);
        if (mainMode == 2) {
            for (int i = 0; i < titleOptions.length; i++) {
                Painter.drawTintedPanel(g, 120, i * 34 + 250, 120, 26, i == cursor ? 0 : 2);
                Painter.drawText(g, titleOptions[i], 180, i * 34 + 263, 3, i == cursor ? 3085102 : 15526577);
            }
            if (logoImage != null) {
                Painter.drawEdgeIcons(g, 120, cursor * 34 + 247, 120, 4, false);
            }
        }
    }

    private static void paintDialog(Graphics g) {
        if (dialogLines != null) {
            // Each line takes 24 px, a glyph row adds another 24, and there are 16 px of padding,
            // with the bottom fixed at 470. Three lines with glyphs give h = 112, so the top is at
            // 358 and the text starts at 366.
            int h = dialogLines.length * 24 + (dialogGlyphs != null ? 24 : 0) + 16;
            Painter.drawTintedPanel(g, 20, 470 - h, 320, h, 0);
            for (int line = 0; line < dialogLines.length; line++) {
                Painter.drawText(g, dialogLines[line], 32, 478 - h + line * 24, 20, 3085102);
            }
            if (dialogGlyphs != null) {
                Painter.drawGlyphString(g, dialogGlyphs, 32, 478 - h + dialogLines.length * 24, 3085102, 20);
            }
        } else if (choiceLines != null) {
            for (int i = 0; i < choiceLines.length; i++) {
                Painter.drawTintedPanel(g, 60, i * 30 + 300, 240, 26, i == cursor ? 0 : 2);
                Painter.drawText(g, choiceLines[i], 180, i * 30 + 313, 3, i == cursor ? 3085102 : 15526577);
            }
        }
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (this) {
            // keysHit records the press as well, so a tap released before the next frame still
            // counts once as pressed.
            keysDown |= bit;
            keysHit |= bit;
        }
    }

    protected void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (this) {
            // A release clears only the held bit. A hit that is still waiting stays for the next
            // frame.
            keysDown &= ~bit;
        }
    }

    protected void hideNotify() {
        // Only sets the flag. run keeps looping whatever its value.
        paused = true;
    }

    protected void showNotify() {
        paused = false;
    }

    private int keyBit(int keyCode) {
        // Digit keys map to bits 0-9: '5' becomes 1 << 5, which is 32.
        if (keyCode >= '0' && keyCode <= '9') {
            return 1 << (keyCode - '0');
        }
        // The soft keys are checked before game actions, so a soft key always gives LSK or BACK
        // even if the device also maps it to a game action.
        if (keyCode == DeviceManager.device.getSoftKeyCode(1)) {
            return LSK;
        }
        if (keyCode == DeviceManager.device.getSoftKeyCode(2)) {
            return BACK;
        }
        // Any other key goes through getGameAction. A key with no mapping returns 0, which sets no
        // bit.
        switch (getGameAction(keyCode)) {
        case Canvas.LEFT:
            return 1 << 12;
        case Canvas.RIGHT:
            return 1 << 13;
        case Canvas.UP:
            return 1 << 14;
        case Canvas.DOWN:
            return 1 << 15;
        case Canvas.FIRE:
            return 1 << 16;
        }
        return 0;
    }

    public static boolean isPressed(int mask) {
        // True when any bit of the mask was hit this frame.
        return (pressed & mask) != 0;
    }

    public static boolean wasKeyPressed(int mask) {
        return isPressed(mask);
    }

    public static boolean isKeyHeld(int mask) {
        return (held & mask) != 0;
    }

    public static void clearInputFlags() {
        // Clears only this frame's hits: later checks in the same frame see nothing, while held
        // keys stay as they are.
        pressed = 0;
    }

    public static void sleepMillis(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static void changeScene(int mode) {
        mainMode = mode;
        modeFrames = 0;
        // Clearing the hits stops the key that caused the change from acting again in the new mode
        // within the same frame.
        clearInputFlags();
    }

    public static void enterState(int mode) {
        changeScene(mode);
    }

    public static void beginSceneTransition(byte target) {
        transitTarget = target;
        // The target mode takes over after nine frames. Until then update does nothing else.
        transitFrames = 9;
    }

    private static void update() {
        // While a fade runs, the frame only counts it down, and the mode changes on the frame it
        // reaches 0.
        if (transitFrames > 0) {
            if (--transitFrames == 0) {
                changeScene(transitTarget);
            }
            return;
        }
        if (payLines != null) {
            updatePayment();
            return;
        }
        if (dialogLines != null || choiceLines != null) {
            updateDialog();
            return;
        }
        switch (mainMode) {
        case 0:
            // The logo shows while the game loads.
            if (modeFrames == 2) {
                // boot runs on the second frame, after the white background has been painted once.
                // The logo it loads shows until the frame count passes 20.
                boot();
            } else if (modeFrames > 20) {
                Effects.init(12);
                cursor = 0;
                changeScene(2);
            }
            break;
        case 2:
            updateTitle();
            break;
        case 3:
            // Scrolling follows held keys, one line per frame, with textScroll kept between 0 and
            // maxTextScroll - 1.
            if (isKeyHeld(UP) && textScroll > 0) {
                textScroll--;
            } else if (isKeyHeld(DOWN) && textScroll < maxTextScroll - 1) {
                textScroll++;
            } else if (isPressed(CONFIRM | BACK)) {
                changeScene(2);
            }
            break;
        case 4:
            if (isPressed(UP | DOWN)) {
                // There are two slots, so XOR flips the cursor between 0 and 1.
                cursor ^= 1;
            } else if (isPressed(BACK)) {
                // Back returns to the title with the cursor on "继续游戏", option 1.
                cursor = 1;
                changeScene(2);
            } else if (isPressed(CONFIRM)) {
                if (slotInfo[cursor][9] == -1) {
                    Painter.showMessage("没有存档", 3085102);
                } else {
                    menuSelection = cursor;
                    // Cursor 0 reads store "xmj_l1" and cursor 1 reads "xmj_l2".
                    loadGame("xmj_l" + (cursor + 1));
                }
            }
            break;
        case 7:
            // Mode 7 loads both stages and battles. With a battle pending, the engine is created
            // once and reset each time it is used.
            if (actionPending || bossBattle) {
                if (gameEngine == null) {
                    gameEngine = new ResourceLoader();
                }
                gameEngine.reset();
                changeScene(8);
            } else {
                loadStage();
            }
            break;
        case 8:
            gameEngine.update();
            // The item list the battle opens closes on "无可用物品" (Painter.drawMessage).
            battleMenuActive = mainMode == 11;
            break;
        case 9:
            updateScript();
            break;
        case 10:
            updateMap();
            break;
        case 11:
            MenuScreen.update();
            break;
        case 13:
            // A game over leaves no battle pending for the next New Game or Continue.
            actionPending = false;
            bossBattle = false;
            Painter.showingMessage = false;
            GameAssets.stopTrack();
            GameAssets.shutdown();
            // boot reads the slot summaries again, so the title's Continue list shows saves made
            // during play.
            boot();
            Effects.init(12);
            cursor = 0;
            changeScene(2);
            break;
        case 14:
            gameEngine.unloadBattle();
            // A boss battle came from a script block: the block goes on after it.
            changeScene(bossBattle ? 9 : 10);
            actionPending = false;
            bossBattle = false;
            break;
        case 15:
        case 19:
            // Opcode 20 ends its event on this scene: "任务完成", which closes itself (Painter).
            if (modeFrames == 1) {
                Painter.showMessage("任务完成", 3085102);
            }
            break;
        case 18:
            if (isPressed(LEFT | UP)) {
                // Adding selectedCount - 1 in place of subtracting 1 keeps the modulo from going
                // negative: with 3 slots, cursor 0 moves to 2.
                EventScript.cursor = (EventScript.cursor + EventScript.selectedCount - 1) % EventScript.selectedCount;
            } else if (isPressed(RIGHT | DOWN)) {
                EventScript.cursor = (EventScript.cursor + 1) % EventScript.selectedCount;
            } else if (isPressed(CONFIRM)) {
                EventScript.loadStage(Painter.slotIndices[EventScript.cursor]);
            } else if (isPressed(BACK)) {
                EventScript.clearSlotMenu();
                EventScript.inMenu = false;
                changeScene(10);
            }
            break;
        default:
            break;
        }
    }

    private static void boot() {
        GameAssets.loadZkData();
        GameAssets.loadCoreImages();
        titleImage = GameAssets.loadPng("/l/t");
        logoImage = GameAssets.loadPng("/l/g");
        ResourceLoader.loadStatTable("e");
        ResourceLoader.loadBossTable("b");
        for (int slot = 0; slot < 2; slot++) {
            // -1 goes in first, so a missing or unreadable record leaves the slot empty. Index 9
            // is read last, so a record too short for all ten ints also keeps the -1.
            slotInfo[slot][9] = -1;
            byte[] data = readStore("xmj_l" + (slot + 1));
            if (data != null) {
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    for (int i = 0; i < 10; i++) {
                        slotInfo[slot][i] = in.readInt();
                    }
                } catch (IOException e) {
                }
            }
        }
    }

    private static void updateTitle() {
        if (isPressed(UP)) {
            // Stepping back the same way wraps option 0 round to option 4.
            cursor = (cursor + titleOptions.length - 1) % titleOptions.length;
        } else if (isPressed(DOWN)) {
            cursor = (cursor + 1) % titleOptions.length;
        } else if (isPressed(CONFIRM)) {
            switch (cursor) {
            case 0:
                Effects.release();
                newGame = true;
                levelUpPending = false;
                PartyState.initStats();
                PartyState.loadStats("r");
                PartyState.loadGameData();
                progress = 0;
                lastRecordIndex = 0;
                inRoom = false;
                // Fresh arrays clear every switch, mark and flag from any earlier game.
                switches = new boolean[256];
                marks = new boolean[256];
                flags = new boolean[256];
                encounterOn = true;
                soulCount = 0;
                MenuScreen.memberRealms = new int[] { -1, -1, -1 };
                Painter.activeFlags = new int[] { 1, 0, 0, 0, 0 };
                sceneState = START_STAGE;
                PartyState.focusX = START_X;
                PartyState.focusY = START_Y;
                PartyState.moveMode = START_MOVE_MODE;
                // A new game saves to the first empty slot (slot 1 when both are taken).
                menuSelection = slotInfo[0][9] != -1 && slotInfo[1][9] == -1 ? 1 : 0;
                changeScene(7);
                break;
            case 1:
                cursor = 0;
                changeScene(4);
                break;
            case 2:
            case 3:
                textLines = GameText.wrapText(cursor == 2 ? GameText.introText : GameText.aboutText, 184);
                maxTextScroll = Math.max(1, textLines.length - 6 + 1);
                textScroll = 0;
                changeScene(3);
                break;
            default:
                GameAssets.stopTrack();
                // Stops the music and closes the MIDlet.
                Midlet.instance.destroyApp(true);
                break;
            }
        }
    }

    /**
     * Loads the world, map, objects and script of sceneState, puts the party at the focus point
     * and starts the first script block that matches the progress.
     */
    private static void loadStage() {
        GameAssets.clearLevel();
        GameAssets.reloadWorld();
        GameAssets.loadLevel();
        GameAssets.initAndCompact();
        GameAssets.loadStageScript();
        EventScript.initActiveFlags();
        EventScript.spawnDialog();
        EventScript.applyFlags();
        Painter.updateCamera();
        PartyState.moveParty(true);
        // Forgets any object from the previous stage, so confirm cannot act on it.
        candidate = -1;
        // scanCommands runs after the switch to mode 10, so any mode a matching block sets is not
        // overwritten by this method.
        changeScene(10);
        EventScript.scanCommands(true);
        GameAssets.playTrack((byte) 2);
    }

    private static void updateScript() {
        EventScript.updateActors();
        EventScript.updateSingleMove();
        EventScript.updateFormation();
        EventScript.updateCamera();
        EventScript.updateCameraPan();
        EventScript.updateShake();
        EventScript.updateTimer();
        EventScript.updateWait();
        EventScript.updateFadeOut();
        EventScript.isDialogDismissed();
        EventScript.isWindowDone();
        // The script moves on only while no Painter message is showing. The actor, camera and
        // timer updates above run every frame regardless.
        if (!Painter.showingMessage) {
            EventScript.runScript();
        }
    }

    private static void updateDialog() {
        if (choiceLines != null) {
            if (isPressed(UP)) {
                cursor = (cursor + choiceLines.length - 1) % choiceLines.length;
            } else if (isPressed(DOWN)) {
                cursor = (cursor + 1) % choiceLines.length;
            } else if (isPressed(CONFIRM)) {
                // The chosen index goes to switchIndex for the script to read when it advances.
                switchIndex = cursor;
                choiceLines = null;
                EventScript.advance();
            }
        } else if (isPressed(CONFIRM)) {
            dialogLines = null;
            dialogGlyphs = null;
            messageWait = false;
            // Clearing the hits stops the same confirm from counting again in this frame.
            clearInputFlags();
            // Only a dialog opened by a script that is waiting advances the script. Gain popups
            // just close.
            if (messageActive) {
                messageActive = false;
                EventScript.advance();
            }
        }
    }

    private static void updateMap() {
        // Collisions update every frame, even while a message or banner holds the input.
        EntityCollision.updateAll();
        // The roaming monster's mark (EntityCollision) goes once the map is back after its battle.
        EventScript.isWindowDone();
        if (Painter.showingMessage || Painter.showingBanner) {
            return;
        }
        // Inside a room the leader is the room's sprite. Elsewhere it is the sprite of party slot
        // 0.
        Sprite leader = inRoom ? GameAssets.leftSprite : GameAssets.objectSprites[PartyState.partySlots[0]];
        if (isPressed(LSK)) {
            MenuScreen.openMenu(0);
        } else if (isPressed(BACK)) {
            MenuScreen.openMenu(5);
        } else if (isPressed(1)) {
            showRecord((short) lastRecordIndex);
        } else if (isPressed(1 << 9)) {
            encounterOn = !encounterOn;
            Painter.showMessage(encounterOn ? "遇敌开启" : "遇敌关闭", 3085102);
        } else if (isPressed(CONFIRM) && inRoom) {
            PartyState.tryLeaveRoom();
        } else if (isPressed(CONFIRM) && candidate >= 0) {
            interact(candidate, candidateType);
        } else {
            // Direction codes are 0 up, 1 down, 2 left and 3 right. When several keys are held, up
            // wins over down, down over left, and left over right.
            byte dir = (byte) (isKeyHeld(UP) ? 0 : isKeyHeld(DOWN) ? 1 : isKeyHeld(LEFT) ? 2 : isKeyHeld(RIGHT) ? 3 : -1);
            if (dir == -1) {
                leader.mode = -1;
                for (int i = 0; i <= PartyState.partyTop; i++) {
                    Sprite member = GameAssets.objectSprites[PartyState.partySlots[i]];
                    // When no key is held, members facing 4-7 drop back to 0-3, for example 5 to
                    // 1. Moving sets dir + 4 on the leader.
                    if (member.direction >= 4 && member.direction < 8) {
                        member.setDirection((byte) (member.direction - 4));
                    }
                }
                return;
            }
            // The new position may overlap a different object. collideAll calls setCandidate again
            // for whatever it reaches.
            candidate = -1;
            if (leader.direction != dir + 4) {
                leader.setDirection((byte) (dir + 4));
            }
            leader.mode = dir;
            // The leader moves only when collide finds nothing in the way STEP pixels ahead.
            if (!EntityCollision.collide(leader, STEP)) {
                leader.moveX(dir == 2 ? -STEP : dir == 3 ? STEP : 0);
                leader.moveY(dir == 0 ? -STEP : dir == 1 ? STEP : 0);
            }
            if (inRoom) {
                PartyState.moveLeader(dir, false);
            }
            PartyState.shiftAllTrails();
            TileMap.centerOn(leader);
            EntityCollision.collideAll(leader);
            // mainMode is checked again because collideAll may have started an event. && stops at
            // the first false test, so steps taken in a room, with encounters off or on a stage
            // without enemies never reach ++stepCount.
            if (mainMode == 10 && encounterOn && !inRoom && PartyState.enemyTypeCount > 0 && ++stepCount > encounterSteps) {
                stepCount = 0;
                encounterSteps = MathUtil.randomInt(100, 200);
                // The battle's base level is the level of the member in party slot 0.
                ResourceLoader.baseLevel = PartyState.levels[PartyState.partySlots[0]];
                actionPending = true;
                // With actionPending set, mode 7 builds a battle in place of a stage once the fade
                // ends.
                beginSceneTransition((byte) 7);
            }
        }
    }

    /**
     * Called for each object the moving leader overlaps: 8 talk, 32 examine (chests), 64 event.
     * It only remembers the object; the confirm key acts on it.
     */
    public static void setCandidate(int objIndex, int type) {
        // Each overlapped object overwrites the last one, so confirm acts on the last one
        // reported.
        candidate = objIndex;
        candidateType = type;
    }

    private static void interact(int objIndex, int type) {
        Sprite object = GameAssets.objectSprites[objIndex];
        candidate = -1;
        if (type == 8) {
            // Talking takes the object's effect as the trigger id and runs its script block in
            // mode 9.
            triggerId = object.getEffect();
            EventScript.jumpToTrigger();
            enterState(9);
        } else if (type == 32) {
            // A chest gives chestQuantity of item chestCategory * 100 + chestItem once; its state
            // code then stays marked, so it is hidden when the stage loads again.
            setMarkOn(object.getStateCode());
            object.setPaused(false);
            giveItem(object.chestCategory, object.chestItem, object.chestQuantity, false);
        } else {
            // Every other type, 64 included, starts the object's event block.
            EventScript.startEventBlock(object.eventId);
        }
    }

    public static boolean isEventEnabled(byte eventId) {
        // isEventEnabled and isValidState read the same marks, one inverted. Marking a chest's
        // state code both disables it and makes it valid.
        return !marks[eventId & 255];
    }

    public static boolean isValidState(byte state) {
        return marks[state & 255];
    }

    public static void setSwitchOn(byte id) {
        switches[id & 255] = true;
    }

    public static void setSwitchOff(byte id) {
        switches[id & 255] = false;
    }

    public static boolean testSwitch(byte id) {
        return switches[id & 255];
    }

    public static void setMarkOn(byte id) {
        marks[id & 255] = true;
    }

    public static void setMarkOff(byte id) {
        marks[id & 255] = false;
    }

    public static void setFlag(byte id) {
        flags[id & 255] = true;
    }

    public static void clearFlag(byte id) {
        flags[id & 255] = false;
    }

    public static boolean hasFlag(byte id) {
        return flags[id & 255];
    }

    public static boolean checkCondition(byte id) {
        return testSwitch(id);
    }

    /** The dialog box of opcode 2: the text's first character is the line marker of wrapText. */
    public static void showMessage(String text, byte speaker, byte extra) {
        // A width of 296 fits the text inside the 320 px box, which starts at x 20 with the text
        // at 32.
        dialogLines = GameText.wrapText(text, 296);
        dialogGlyphs = null;
        clearInputFlags();
    }

    private static void showGain(String text, short[] glyphs) {
        // "$" is the line marker that the dialog text of opcode 2 begins with.
        showMessage("$" + text, (byte) 0, (byte) 0);
        dialogGlyphs = glyphs;
    }

    public static void setScrollList(String[] lines) {
        choiceLines = lines;
        // A new list always opens on its first entry.
        cursor = 0;
        clearInputFlags();
    }

    /** Shows quest record n: its title and its text, the pair n of EventScript.actorNames. */
    public static void showRecord(short n) {
        // Record n uses entries 2n and 2n + 1: record 3 reads actorNames[6] as its title and
        // actorNames[7] as its text.
        showMessage("$" + EventScript.actorNames[n << 1] + "$" + EventScript.actorNames[(n << 1) + 1], (byte) 0, (byte) 0);
    }

    public static void startChapter(int chapter) {
        // Starting a chapter also makes it the record that digit 0 shows again.
        progress = chapter;
        lastRecordIndex = chapter;
        showRecord((short) chapter);
    }

    public static void giveItem(byte category, byte index, byte quantity, boolean notify) {
        PartyState.addItem(category, index, quantity);
        // The dialog reads "获得 ×quantity", with the item's name drawn beneath it in glyphs.
        showGain("获得 ×" + quantity, PartyState.itemNames[category][index]);
    }

    public static void giveCoins(int coins) {
        PartyState.addCoins(coins);
        showGain("获得金币 " + coins, null);
    }

    public static void giveGems(int gems) {
        PartyState.addGems(gems);
        showGain("获得精魄 " + gems, null);
    }

    public static void giveExp(byte member, int exp) {
        PartyState.addExp(member, exp);
        showGain(PartyState.labelTexts[member] + " 获得经验 " + exp, null);
    }

    // Battle rewards: each show* applies its gain and sets the popup that drawRewards shows.
    private static void showReward(String text) {
        rewardText = text;
        rewardGlyphs = null;
        // Resetting rewardFrames makes isReady false until drawOverlay has counted five more
        // frames.
        rewardFrames = 0;
        clearInputFlags();
    }

    public static boolean isReady() {
        return rewardFrames > 4;
    }

    public static void showExpGain(int member, int exp) {
        PartyState.addExp(member, exp);
        showReward(PartyState.labelTexts[member] + " 经验 +" + exp);
    }

    public static void showLevelUp(int member, int level) {
        showReward(PartyState.labelTexts[member] + " 升至" + level + "级");
    }

    public static void showNewSkill(int member, int skill) {
        showReward(PartyState.labelTexts[member] + " 领悟新技能");
    }

    public static void showGoldGain(int coins) {
        PartyState.addCoins(coins);
        showReward("金币 +" + coins);
    }

    public static void showBonusGain(int gems) {
        PartyState.addGems(gems);
        showReward("精魄 +" + gems);
    }

    public static void addBossItem(int id, int quantity, boolean notify) {
        PartyState.addItemById(id, quantity, notify);
        // An id is split as category * 100 + index: 305 gives category 3 and item 5.
        showItemReward((byte) (id / 100), (byte) (id % 100), quantity);
    }

    // The drop was already added when the battle counted its rewards; this only shows it.
    public static void showItemReward(byte category, byte index, int quantity) {
        showReward("获得物品 ×" + quantity);
        rewardGlyphs = PartyState.itemNames[category][index];
    }

    public static void markBossDefeated(int boss) {
        // Boss flags begin at 100: boss 0 sets flag 100, and boss 30 sets flag 130 through (byte)
        // -126 & 255.
        setFlag((byte) (100 + boss));
    }

    public static void drawRewards(Graphics g) {
        if (rewardText != null) {
            Painter.drawTintedPanel(g, 86, 220, 188, 40, 0);
            // With glyphs, the name goes at y 230 and the text moves down to 249.
            Painter.drawText(g, rewardText, 180, rewardGlyphs == null ? 240 : 249, 3, 3085102);
            if (rewardGlyphs != null) {
                Painter.drawGlyphString(g, rewardGlyphs, 180, 230, 3085102, 3);
            }
        }
    }

    public static void drawOverlay(Graphics g) {
        // Every battle frame counts, so the victory banner, drawn before any popup, gets ready too.
        rewardFrames++;
        Painter.drawMessage(g);
        Painter.drawBanner(g);
    }

    public static void returnToMap() {
        // Once the fade ends, mode 14 unloads the battle and returns to script or map.
        beginSceneTransition((byte) 14);
    }

    public static void resumeGame() {
        MenuScreen.reset();
    }

    /*
     * Paid features, by the ids setMenu's callers give: 1 the mall's offer (five times the battle
     * experience, bonus 4), -2 revive the party, -6 coins, -7 end the battle, -12 gems. Each is sold
     * by SMS for its fee in yuan; the runtime turns the game's SMS into a payment.
     */
    private static final int[] products = { 1, -2, -6, -7, -12 };
    /**
     * Runs in parallel with products: the index that setMenu finds picks the name and the fee in
     * yuan.
     */
    private static final String[] productNames = { "五倍经验", "原地复活", "1000金币", "秒杀全体", "50精魄" };
    private static final int[] productFees = { 4, 2, 2, 2, 2 };
    private static int payProduct;
    private static String[] payLines;
    private static boolean payWaiting;
    /**
     * Bonus 4 comes from product 1. Every bonus is saved and loaded with the slot.
     */
    private static boolean[] bonuses = new boolean[16];

    static {
        // The shop offers coins and gems when they run short.
        shopOpen = true;
        // This build sells its paid features: the mall's offer and the revive after a defeat.
        bonusMode = true;
        // The payment's outcome: 15391745 paid, 15391746 failed or cancelled.
        MessageManager.register(new MessageManager.Callback() {
            public boolean handleMessage(Message msg) {
                synchronized (GameCanvas.class) {
                    // Outcomes arriving when no payment is waiting are ignored. Returning false
                    // leaves the message for other handlers.
                    if (payWaiting && (msg.what == 15391745 || msg.what == 15391746)) {
                        endPayment(msg.what == 15391745);
                    }
                }
                return false;
            }
        });
    }

    /** Whether the SMS charge can bill at least this many messages for the smallest fee. */
    public static boolean canAfford(int messages) {
        return ((Integer) Sms.getChargeInfo(productFees[1]).get("count")).intValue() >= messages;
    }

    /** Opens the purchase dialog of a product: its name and the charge text of its fee. */
    public static void setMenu(int product, boolean open) {
        int i = 0;
        // Finds the index of the product id. That index picks its name and fee, and endPayment
        // uses it later.
        while (products[i] != product) {
            i++;
        }
        payProduct = i;
        payWaiting = false;
        // Passing open = false closes the dialog in place of showing it.
        payLines = open ? GameText.wrapText("$" + productNames[i] + "$" + Sms.getChargeInfo(productFees[i]).get("message"), 256) : null;
        clearInputFlags();
    }

    private static void updatePayment() {
        // While waiting, the keys do nothing. Only the message callback ends the wait.
        if (payWaiting) {
            return;
        }
        if (isPressed(CONFIRM)) {
            // Sent as "product:::type:::message:::price in fen" to the charge's service number.
            Hashtable charge = Sms.getChargeInfo(productFees[payProduct]);
            payWaiting = true;
            payLines = new String[] { "正在支付..." };
            // The price is the fee times 100, so a fee of 4 is sent as 400.
            MessageManager.sendMessage(15391744, new SmsMessage("sms://" + charge.get("port"), productNames[payProduct] + ":::all:::"
                    + charge.get("message") + ":::" + productFees[payProduct] * 100));
        } else if (isPressed(BACK)) {
            // Backing out before sending leaves payWaiting false, so no failure message shows. A
            // refused revive still leaves the battle.
            endPayment(false);
        }
    }

    /** Applies a paid product; a payment that failed says so, and a revive refused leaves the battle. */
    private static void endPayment(boolean paid) {
        if (paid) {
            switch (products[payProduct]) {
            case 1:
                bonuses[4] = true;
                break;
            case -2:
                gameEngine.reviveParty();
                break;
            case -6:
                PartyState.addCoins(1000);
                break;
            case -7:
                gameEngine.finishBattleEnemies();
                break;
            default:
                PartyState.addGems(50);
                break;
            }
            Painter.showMessage("购买成功", 3085102);
        } else {
            // The failure message shows only once a charge has been sent.
            if (payWaiting) {
                Painter.showMessage("购买失败", 16711680);
            }
            if (products[payProduct] == -2) {
                returnToMap();
            }
        }
        payLines = null;
        payWaiting = false;
        // The system menu's option 商城 waits in its second state for the dialog to end.
        if (products[payProduct] == 1) {
            MenuScreen.menuState = 0;
        }
        clearInputFlags();
    }

    private static void paintPayment(Graphics g) {
        if (payLines != null) {
            // Each line takes 24 px plus 48 for the buttons, centred on y 240: two lines give h =
            // 96 and a top of 192.
            int h = payLines.length * 24 + 48;
            Painter.drawTintedPanel(g, 40, 240 - h / 2, 280, h, 0);
            for (int line = 0; line < payLines.length; line++) {
                Painter.drawText(g, payLines[line], 52, 250 - h / 2 + line * 24, 20, 3085102);
            }
            // The buttons show only until the charge is sent.
            Painter.drawButtonsAt(g, !payWaiting, !payWaiting, 40, 240 - h / 2, 280, h);
        }
    }

    public static boolean hasBonus(int bonus) {
        return bonuses[bonus];
    }

    public static boolean isItemLocked(int bonus) {
        // An item stays locked until its bonus has been bought.
        return !hasBonus(bonus);
    }

    /**
     * After the "任务完成" of modes 15 and 19 the event is over: the map is the party's again, as after
     * opcode 4.
     */
    public static void startNewGame(int mode, int item) {
        // Refreshes the party before the map takes input again.
        PartyState.updateParty();
        changeScene(10);
    }

    /**
     * Snapshots the game for slot menuSelection: the slot summary (levels, coins, stage) first,
     * then the state that a load restores.
     */
    public static void saveSlotData() {
        Sprite leader = GameAssets.objectSprites[PartyState.partySlots[0]];
        // The leader's place becomes the focus a load restores. direction & 3 drops the walking
        // offset, so 5 is saved as 1.
        PartyState.focusX = leader.x;
        PartyState.focusY = leader.y;
        PartyState.moveMode = (byte) (leader.direction & 3);
        int[] info = slotInfo[menuSelection];
        // The summary holds the first four members' levels, which the save list shows.
        for (int i = 0; i < 4; i++) {
            info[i] = PartyState.levels[i];
        }
        info[4] = PartyState.getCoins();
        info[5] = PartyState.getGems();
        info[6] = progress;
        info[9] = sceneState;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The ten summary ints lead the record, so boot can read them without the rest. Every
            // field after them must stay in the order loadGame reads.
            for (int i = 0; i < 10; i++) {
                out.writeInt(info[i]);
            }
            out.writeInt(progress);
            out.writeInt(lastRecordIndex);
            out.writeBoolean(encounterOn);
            out.writeInt(soulCount);
            // The three boolean sets are interleaved by id, three bytes for each of the 256 ids.
            for (int i = 0; i < 256; i++) {
                out.writeBoolean(switches[i]);
                out.writeBoolean(marks[i]);
                out.writeBoolean(flags[i]);
            }
            out.writeInt(PartyState.focusX);
            out.writeInt(PartyState.focusY);
            out.writeByte(PartyState.moveMode);
            out.writeByte(GameAssets.musicVolume);
            out.write(PartyState.levels);
            out.write(PartyState.partySlots);
            out.writeByte(PartyState.partyTop);
            out.writeByte(PartyState.partyCount);
            for (int i = 0; i < 4; i++) {
                out.writeInt(PartyState.exps[i]);
            }
            for (int i = 0; i < 3; i++) {
                out.writeInt(MenuScreen.memberRealms[i]);
                out.writeShort(PartyState.currentStats[i][2]);
                out.writeShort(PartyState.currentStats[i][3]);
                for (int j = 0; j < 4; j++) {
                    for (int k = 0; k < 15; k++) {
                        out.writeShort(PartyState.equipment[i][j][k]);
                    }
                }
            }
            for (int i = 0; i < 100; i++) {
                for (int k = 0; k < 15; k++) {
                    out.writeShort(PartyState.slots[i][k]);
                }
            }
            // The length goes first so that a load knows how many counter pairs follow.
            out.writeInt(PartyState.counters.length);
            for (int i = 0; i < PartyState.counters.length; i++) {
                out.writeInt(PartyState.counters[i][0]);
                out.writeInt(PartyState.counters[i][1]);
            }
            for (int i = 0; i < Painter.activeFlags.length; i++) {
                out.writeInt(Painter.activeFlags[i]);
            }
            for (int i = 0; i < bonuses.length; i++) {
                out.writeBoolean(bonuses[i]);
            }
            snapshot = bytes.toByteArray();
        } catch (IOException e) {
            snapshot = null;
        }
    }

    /** Writes the snapshot of saveSlotData to the record store; true when it was stored. */
    public static boolean loadGameData(String store) {
        RecordDatabase db = null;
        try {
            // The store is created when it is missing. Record 1 is overwritten when one exists,
            // and otherwise the first record is added, which the record store numbers 1.
            db = RecordDatabase.open(store, true);
            if (db.getRecordCount() > 0) {
                db.setRecord(1, snapshot, 0, snapshot.length);
            } else {
                db.addRecord(snapshot, 0, snapshot.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (db != null) {
                // The store is closed on both the success and the failure path.
                db.close();
            }
        }
    }

    private static byte[] readStore(String store) {
        RecordDatabase db = null;
        try {
            // Opening without create makes a missing store throw, so readStore returns null.
            db = RecordDatabase.open(store, false);
            return db.getRecordCount() > 0 ? db.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /** Continue: restores a saved slot, rebuilds the stats from the saved levels and loads its stage. */
    private static void loadGame(String store) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(readStore(store)));
            int[] info = new int[10];
            for (int i = 0; i < 10; i++) {
                info[i] = in.readInt();
            }
            // Only the stage, coins and gems are taken from the summary. The levels come from
            // their own block further on.
            sceneState = (byte) info[9];
            PartyState.setCoins(info[4]);
            PartyState.setGems(info[5]);
            progress = in.readInt();
            lastRecordIndex = in.readInt();
            encounterOn = in.readBoolean();
            soulCount = in.readInt();
            for (int i = 0; i < 256; i++) {
                switches[i] = in.readBoolean();
                marks[i] = in.readBoolean();
                flags[i] = in.readBoolean();
            }
            PartyState.focusX = in.readInt();
            PartyState.focusY = in.readInt();
            PartyState.moveMode = in.readByte();
            GameAssets.musicVolume = in.readByte();
            in.readFully(PartyState.levels);
            in.readFully(PartyState.partySlots);
            PartyState.partyTop = in.readByte();
            PartyState.partyCount = in.readByte();
            for (int i = 0; i < 4; i++) {
                PartyState.exps[i] = in.readInt();
            }
            // HP and MP are held here and written back at the end, after initStats, loadStats and
            // loadGameData have run.
            short[][] hpMp = new short[3][2];
            for (int i = 0; i < 3; i++) {
                MenuScreen.memberRealms[i] = in.readInt();
                hpMp[i][0] = in.readShort();
                hpMp[i][1] = in.readShort();
                for (int j = 0; j < 4; j++) {
                    for (int k = 0; k < 15; k++) {
                        PartyState.equipment[i][j][k] = in.readShort();
                    }
                }
            }
            for (int i = 0; i < 100; i++) {
                for (int k = 0; k < 15; k++) {
                    PartyState.slots[i][k] = in.readShort();
                }
            }
            // From here the game starts as Continue: not a new game, with a level-up pending.
            Effects.release();
            newGame = false;
            levelUpPending = true;
            inRoom = false;
            PartyState.initStats();
            PartyState.loadStats("r");
            PartyState.loadGameData();
            // The counters are read after loadGameData, so the saved values replace those it set.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                PartyState.counters[i][0] = in.readInt();
                PartyState.counters[i][1] = in.readInt();
            }
            for (int i = 0; i < Painter.activeFlags.length; i++) {
                Painter.activeFlags[i] = in.readInt();
            }
            for (int i = 0; i < bonuses.length; i++) {
                bonuses[i] = in.readBoolean();
            }
            for (int i = 0; i < 3; i++) {
                PartyState.currentStats[i][2] = hpMp[i][0];
                PartyState.currentStats[i][3] = hpMp[i][1];
            }
            // Mode 7 with no battle pending loads the saved stage.
            changeScene(7);
        } catch (IOException e) {
            // A record too short to read in full shows "没有存档".
            Painter.showMessage("没有存档", 3085102);
        }
    }
}
