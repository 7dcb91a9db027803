/*
 * Plays the game through GameHarness as the runtime starts it. Each test waits for a value of
 * GameCanvas.mainMode, then presses or holds keys that go to the activity while the game thread
 * runs. It then checks static game state, such as sprites, PartyState, dialogue lines, Painter's
 * message flag or a screen pixel. Most tests first call toMap to reach a free map. Writes the test
 * thread makes to game statics sit inside synchronized (GameCanvas.class).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.KeyEvent;

import org.briviro.core.DeviceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import pellezo.az.MidpTestRunner;

/** The game as the runtime starts it: keys go to the activity while the game thread runs. */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameCanvasTest extends GameHarness {

    @Test
    public void titleIsShownAfterTheLogo() throws Exception {
        // Mode 2 is awaited first, then 300 ms of pumping gives the game thread real time to draw
        // the title before the bitmap is read.
        waitFor(2);
        pump(300);
        // the selected option's panel (New Game) is filled with the light panel colour
        int pixel = DeviceManager.virtualDevice.getScreenWidget().getBitmap().getPixel(230, 262);
        // A delta of 2 per channel lets a red anywhere from 0xEA to 0xEE pass.
        assertEquals(0xEC, Color.red(pixel), 2);
        assertEquals(0xE9, Color.green(pixel), 2);
        assertEquals(0xB1, Color.blue(pixel), 2);
    }

    @Test
    public void aWorldWithFewerThanFourFlaggedObjectsLoads() throws Exception {
        waitFor(2);
        // The three tables and initAndCompact change together while the test thread holds the
        // GameCanvas class lock.
        synchronized (GameCanvas.class) {
            // one party member (flag 16) and two villagers
            GameAssets.objectTypes = new byte[] {0, 20, 20};
            GameAssets.objectBounds = new short[][] {{96, 131}, {160, 128}, {48, 128}};
            GameAssets.objectFrames = new byte[][] {{1, 16, 64, -64, 64, -64, 0}, {0, 8, 64, -64, 64, -64, 10},
                    {0, 8, 64, -64, 64, -64, 12}};
            // Index i of objectTypes, objectBounds and objectFrames describes one object. The test
            // passes only if, after initAndCompact, every entry of objectSprites is non-null.
            GameAssets.initAndCompact();
        }
        for (Sprite sprite : GameAssets.objectSprites) {
            assertNotNull(sprite);
        }
    }

    @Test
    public void newGameRunsTheIntroAndReachesTheMap() throws Exception {
        toMap();
        // A new game that has reached the calm map has progress 1 and partyTop 3.
        assertEquals(1, GameCanvas.progress);
        assertEquals(3, PartyState.partyTop);
    }

    @Test
    public void walkingMovesTheLeaderAndTheFollowersAndAWallStopsThem() throws Exception {
        toMap();
        // partySlots holds indexes into objectSprites: slot 0 is the leader and slot 1 the first
        // follower.
        Sprite leader = GameAssets.objectSprites[PartyState.partySlots[0]];
        Sprite follower = GameAssets.objectSprites[PartyState.partySlots[1]];
        int y = leader.y, followerY = follower.y;
        hold(KeyEvent.KEYCODE_DPAD_UP, 1500);
        assertTrue(leader.y < y);
        assertTrue(follower.y < followerY);
        y = leader.y;
        // A second hold against the wall must leave the leader's y exactly where the first hold
        // ended.
        hold(KeyEvent.KEYCODE_DPAD_UP, 500);
        assertEquals(y, leader.y);
        // the wall row's tiles end at y 96
        assertTrue(y > 80);
    }

    @Test
    public void talkingShowsTheDialogueAndConfirmClosesIt() throws Exception {
        toMap();
        // short steps until the villager blocks the way: held on, the leader would slide round him
        Sprite leader = GameAssets.objectSprites[PartyState.partySlots[0]];
        // The walk goes right one press at a time. It stops once a press leaves x unchanged,
        // meaning the villager blocks, or after 20 presses. Because x starts at -1, the first
        // check never stops it.
        for (int i = 0, x = -1; i < 20 && leader.x != x; i++) {
            x = leader.x;
            press(KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(GameCanvas.dialogLines[0].startsWith("村民"));
        // While the dialogue is open the game is in mode 9. The next confirm closes it, and
        // waiting for mode 10 lets dialogLines become null.
        assertEquals(9, GameCanvas.mainMode);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor(10);
        assertNull(GameCanvas.dialogLines);
    }

    @Test
    public void openingTheChestAddsItsItem() throws Exception {
        toMap();
        Sprite leader = GameAssets.objectSprites[PartyState.partySlots[0]];
        // This is the same step-until-blocked walk as the talking test, going down to the chest.
        for (int i = 0, y = -1; i < 20 && leader.y != y; i++) {
            y = leader.y;
            press(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(1, PartyState.getItemCount(400));
        assertTrue(GameCanvas.isValidState((byte) 1));
    }

    @Test
    public void aGiftPastTheItemsCapShowsItsMessageAndTheScriptGoesOn() throws Exception {
        toMap();
        synchronized (GameCanvas.class) {
            // The final check expects getItemCount(400) still at 99, so this addItem call fills
            // that stack before the gift is offered.
            PartyState.addItem((byte) 4, (byte) 0, 99);
        }
        // event 12 gives a 生命药, then the mount
        toVillager(128);
        press(FIRE);
        // The first confirm starts event 12. Its refused gift shows a message, and the second
        // confirm must let the script go on.
        waitUntil("a message", () -> Painter.showingMessage);
        assertEquals("该物品已到上限", message());
        press(FIRE);
        waitUntil("the script went on to the mount", () -> GameCanvas.mainMode == 10 && GameCanvas.inRoom);
        assertEquals(99, PartyState.getItemCount(400));
    }

    @Test
    public void theMountEventPutsThePartyOnTheMountAndConfirmLandsIt() throws Exception {
        toMap();
        toVillager(128);
        // The first confirm talks to the villager and the second passes the event's message, which
        // leaves the party on the mount.
        press(FIRE, FIRE);
        waitUntil("on the mount", () -> GameCanvas.mainMode == 10 && GameCanvas.inRoom);
        int x = GameAssets.leftSprite.x;
        hold(RIGHT, 500);
        assertTrue(GameAssets.leftSprite.x > x);
        press(FIRE);
        assertFalse(GameCanvas.inRoom);
        // When it lands, the leader's x snaps to the centre of the 16-pixel column the mount is
        // in. For example, a mount x of 203 gives 203 >> 4 << 4 = 192, plus 8 = 200.
        assertEquals((GameAssets.leftSprite.x >> 4 << 4) + 8, GameAssets.objectSprites[PartyState.partySlots[0]].x);
    }

    @Test
    public void theEndingEventShowsItsSceneAndGoesOn() throws Exception {
        toMap();
        toVillager(176);
        press(FIRE);
        // The villager on row 176 runs the ending. Mode 15 with the message up is its scene, and
        // reaching mode 10 again closes the message.
        waitUntil("the ending's scene", () -> GameCanvas.mainMode == 15 && Painter.showingMessage);
        assertEquals("任务完成", message());
        waitFor(10);
        assertFalse(Painter.showingMessage);
    }

    @Test
    public void newGameAfterAPlayedGameStartsFromTheFirstGamesValues() throws Exception {
        toMap();
        // Key 9 flips encounters and FIRE closes its message, so encounterOn differs from a fresh
        // game's value before the reset is checked.
        press(KeyEvent.KEYCODE_9, FIRE);
        synchronized (GameCanvas.class) {
            MenuScreen.memberRealms[0] = 2;
            Painter.activeFlags[1] = 1;
            GameCanvas.soulCount = 3;
        }
        // the system menu's last option, 退出, goes back to the title
        press(KeyEvent.KEYCODE_SOFT_RIGHT, UP, FIRE, FIRE);
        toMap();
        // Each value changed above must be back at a fresh game's value after New Game from the
        // title.
        assertTrue(GameCanvas.encounterOn);
        assertEquals(-1, MenuScreen.memberRealms[0]);
        assertEquals(0, Painter.activeFlags[1]);
        assertEquals(0, GameCanvas.soulCount);
    }

    /** Down from the start to row y, then left up to the villager there. */
    private void toVillager(int y) throws Exception {
        // The static field is set directly, so no message opens, unlike with key 9.
        GameCanvas.encounterOn = false;
        Sprite leader = GameAssets.objectSprites[PartyState.partySlots[0]];
        // The loop presses down until leader.y is at least y.
        while (leader.y < y) {
            press(DOWN);
        }
        // still counts checks in a row that saw x unchanged. The walk stops after two such checks
        // or 40 presses. With x at 100, then 84 and 84, still goes 0, 0, 1, 2.
        for (int i = 0, x = -1, still = 0; i < 40 && still < 2; i++) {
            still = leader.x == x ? still + 1 : 0;
            x = leader.x;
            press(LEFT);
        }
    }

    @Test
    public void key0ShowsTheQuestLog() throws Exception {
        toMap();
        press(KeyEvent.KEYCODE_0);
        // The quest log's first two dialogue lines are the first two actor names.
        assertEquals(EventScript.actorNames[0], GameCanvas.dialogLines[0]);
        assertEquals(EventScript.actorNames[1], GameCanvas.dialogLines[1]);
    }

    @Test
    public void key9SwitchesEncounters() throws Exception {
        toMap();
        boolean on = GameCanvas.encounterOn;
        // Key 9 both flips encounterOn and opens a message, which a confirm then closes.
        press(KeyEvent.KEYCODE_9);
        assertNotEquals(on, GameCanvas.encounterOn);
        assertTrue(Painter.showingMessage);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(Painter.showingMessage);
    }
}
