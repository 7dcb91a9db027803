/*
 * Plays the menus of both soft keys from the map through GameHarness, using key sequences. The
 * left soft key opens the character menu in mode 11. The right soft key opens the system menu,
 * whose entries lead to the shop, saving, the music volume, help, the paid offer and the title.
 * Checks read static state of GameCanvas, PartyState and MenuScreen, Painter's message text, or
 * the intent the paid offer starts. Some tests set statics such as the countdown flag or a worn
 * charm directly before or around the key presses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import javax.microedition.media.Player;

import me.gall.totalpay.android.PaymentActivity;

import org.briviro.core.MessageManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import pellezo.az.MidpTestRunner;

/** The menus of both soft keys, saving and Continue, the shop, the music and the paid features, played with keys. */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenusTest extends GameHarness {

    private static final int LSK = KeyEvent.KEYCODE_SOFT_LEFT, RSK = KeyEvent.KEYCODE_SOFT_RIGHT;

    @Test
    public void theSoftKeysOpenTheCharacterMenuPagesAndTheSystemMenu() throws Exception {
        toMap();
        press(LSK);
        assertEquals(11, GameCanvas.mainMode);
        // Each RIGHT moves currentTabIndex on by one, so pages 1 to 4 follow page 0.
        for (int page = 1; page < 5; page++) {
            press(RIGHT);
            assertEquals(page, MenuScreen.currentTabIndex);
        }
        press(RSK);
        assertEquals(10, GameCanvas.mainMode);
        // the system menu: its help page shows the game's introduction
        press(RSK, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(11, GameCanvas.mainMode);
        assertEquals(GameText.wrapText(GameText.introText, 184)[0], GameCanvas.textLines[0]);
    }

    @Test
    public void aSaveIsRestoredByContinueWithStagePositionAndParty() throws Exception {
        toMap();
        // a sword bought and equipped, then a few steps
        press(RSK, DOWN, FIRE, FIRE, FIRE, FIRE, FIRE, RSK, RSK, RSK);
        press(LSK, RIGHT, FIRE, FIRE, FIRE, FIRE, FIRE, RSK, RSK, RSK);
        press(RIGHT, RIGHT, RIGHT);
        Sprite leader = GameAssets.objectSprites[PartyState.partySlots[0]];
        // The leader's position, max stat 0 and party order are recorded before saving, to be
        // compared after Continue.
        int x = leader.x, y = leader.y, attack = PartyState.maxStats[0][0];
        byte[] party = PartyState.partySlots.clone();
        press(RSK, DOWN, DOWN, FIRE, FIRE);
        // The save writes slot 1, whose slotInfo[0][9] is 0 once written and -1 while empty.
        assertEquals(0, GameCanvas.slotInfo[0][9]);
        // back to the title, then Continue with slot 1
        press(FIRE, DOWN, DOWN, DOWN, FIRE, FIRE);
        waitFor(2);
        // Coins are zeroed before loading, so the final 40 can only come from the save. That 40 is
        // what the sword's purchase left.
        PartyState.setCoins(0);
        press(DOWN, FIRE, FIRE);
        waitFor(10);
        leader = GameAssets.objectSprites[PartyState.partySlots[0]];
        // After Continue the leader is read again, since the load rebuilds the party.
        assertEquals(0, GameCanvas.sceneState);
        assertEquals(x, leader.x);
        assertEquals(y, leader.y);
        assertEquals(attack, PartyState.maxStats[0][0]);
        assertEquals(java.util.Arrays.toString(party), java.util.Arrays.toString(PartyState.partySlots));
        assertEquals(40, PartyState.getCoins());
    }

    @Test
    public void equippingKeepsTheCurrentMpWithAWornItemsMpBonus() throws Exception {
        toMap();
        synchronized (GameCanvas.class) {
            // a charm worn with one extra pair, MP +10, then a sword put on
            short[] charm = PartyState.equipment[0][3];
            charm[0] = 300;
            charm[4] = 2;
            charm[5] = 20;
            charm[6] = 11;
            charm[7] = 3;
            charm[8] = 10;
            // recalcStats applies the charm's bonus. Current MP, index 3 of currentStats, is then
            // set to 5, and equipping the sword must leave it at 5.
            PartyState.recalcStats(0);
            PartyState.currentStats[0][3] = 5;
            // addItem returns the slot the sword went to. Its 15 values are copied into the menu's
            // item row 0 before equipItem(0, 0) is called.
            int slot = PartyState.addItem((byte) 0, (byte) 0, 1);
            System.arraycopy(PartyState.slots[slot], 0, MenuScreen.items[0], 0, 15);
            PartyState.equipItem(0, 0);
        }
        assertEquals(0, PartyState.equipment[0][0][0]);
        assertEquals(5, PartyState.currentStats[0][3]);
    }

    @Test
    public void anEmptySlotSaysSoAndLoadsNothing() throws Exception {
        waitFor(2);
        // DOWN to Continue, then FIRE twice picks slot 1. With no save, a message opens and the
        // game stays in mode 4.
        press(DOWN, FIRE, FIRE);
        assertEquals("没有存档", message());
        assertEquals(4, GameCanvas.mainMode);
    }

    @Test
    public void noSaveDuringTheCountdown() throws Exception {
        toMap();
        Painter.countdownRunning = true;
        press(RSK, DOWN, DOWN, FIRE);
        // The flag is cleared before the asserts, so a failing assert can't leave it set for a
        // later test.
        Painter.countdownRunning = false;
        assertEquals("不能存档", message());
        assertEquals(-1, GameCanvas.slotInfo[0][9]);
    }

    @Test
    public void theShopSellsForCoinsAndRefusesWhenTheyRunShort() throws Exception {
        toMap();
        // Buying the sword leaves 40 coins and one item 0. Then the charm costs more than 40, so
        // coins and its count stay unchanged.
        press(RSK, DOWN, FIRE, FIRE, FIRE, FIRE);
        assertEquals("购买成功", message());
        assertEquals(40, PartyState.getCoins());
        assertEquals(1, PartyState.getItemCount(0));
        // the charm costs 200
        press(FIRE, RSK, RIGHT, RIGHT, RIGHT, FIRE, FIRE, FIRE);
        assertEquals("金币不足", message());
        assertEquals(40, PartyState.getCoins());
        assertEquals(0, PartyState.getItemCount(300));
    }

    @Test
    public void theStageTrackPlaysWithTheVolumeAboveZero() throws Exception {
        // Every data source gets an empty MediaInfo, so Robolectric's shadow player can prepare
        // and start the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        toMap();
        assertNull(GameAssets.midiPlayer);
        // The fourth system entry sets the music: RIGHT raises the volume from zero and starts the
        // player, and LEFT takes it back to zero and clears the player.
        press(RSK, DOWN, DOWN, DOWN, FIRE, RIGHT);
        assertEquals(Player.STARTED, GameAssets.midiPlayer.getState());
        press(LEFT);
        assertNull(GameAssets.midiPlayer);
    }

    @Test
    public void thePaidOfferShowsItsChargeAndEndsUnpaid() throws Exception {
        billing.BillingServer.start();
        toMap();
        press(RSK, FIRE, FIRE);
        // The offer starts an activity whose intent carries the charge text and a PRICE of 400.
        Intent pay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("共需4元，需要发送2条短信，2元/条，由短信代收费", pay.getStringExtra("TEXT"));
        assertEquals(400, pay.getIntExtra("PRICE", 0));
        // The payment screen is built from that intent. Its list is looked up by resource name in
        // the app package until it exists, and the first entry is then clicked.
        PaymentActivity screen = Robolectric.buildActivity(PaymentActivity.class, pay).setup().get();
        String id = "tp_list_content";
        waitUntil("the list shows", () -> screen.findViewById(screen.getResources().getIdentifier(id, "id", "pellezo.az")) != null);
        ((ListView) screen.findViewById(screen.getResources().getIdentifier(id, "id", "pellezo.az"))).performItemClick(null, 0, 0);
        waitUntil("a message shows", () -> Painter.showingMessage);
        assertEquals("购买失败", message());
        // The unpaid end shows the failure message, grants no bonus 4 and returns the menu to
        // state 0.
        assertFalse(GameCanvas.hasBonus(4));
        assertEquals(0, MenuScreen.menuState);
    }

    @Test
    public void aPaidOfferIsAppliedOnlyWhenThePaymentCompletes() throws Exception {
        toMap();
        press(RSK, FIRE, FIRE);
        assertFalse(GameCanvas.hasBonus(4));
        // The bonus stays off after the offer is chosen. It appears only once this MessageManager
        // message has been handled during the pump.
        MessageManager.sendMessage(15391745, null);
        pump(200);
        assertTrue(GameCanvas.hasBonus(4));
        assertEquals("购买成功", message());
    }
}
