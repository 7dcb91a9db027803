import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.briviro.core.MessageManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import pellezo.az.MidpTestRunner;

/** Battles as the map starts them (the roaming monster, the boss's script block), played with keys. */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleTest extends GameHarness {

    @Test
    public void theMonsterStartsABattleAndEscapeLeadsBackToTheMap() throws Exception {
        toMap();
        Sprite monster = null;
        // Objects before index 4 are skipped. Of the rest, the last one lying below y 300 is taken
        // as the monster.
        for (int i = 4; i < GameAssets.objectCount; i++) {
            if (GameAssets.objectSprites[i].y > 300) {
                monster = GameAssets.objectSprites[i];
            }
        }
        toMonster();
        // When its battle starts, the monster's sprite is switched off and its mark, rightSprite,
        // is switched on.
        assertFalse(monster.isActive());
        assertTrue(GameAssets.rightSprite.isActive());
        assertFalse(GameCanvas.bossBattle);
        int enemies = (Integer) get("enemyCount");
        assertTrue(enemies >= 1 && enemies <= 3);
        // escape (the lowest command) until the roll succeeds; a failure costs the turn
        fight(() -> GameCanvas.mainMode != 8, DOWN, FIRE);
        // Mode 10 is the map.
        waitFor(10);
        assertFalse(GameCanvas.actionPending);
        assertFalse(monster.isActive());
        // the monster's mark goes with it
        waitUntil("the mark is gone", () -> !GameAssets.rightSprite.isActive());
    }

    @Test
    public void attackSkillAndItemEachTakeAMembersTurn() throws Exception {
        toMap();
        // The game thread is running, so its state is changed under the GameCanvas class lock.
        synchronized (GameCanvas.class) {
            // Item type 4, index 0 is counted by getItemCount as item 400.
            PartyState.addItem((byte) 4, (byte) 0, 1);
        }
        toMonster();
        int[][] enemyStats = (int[][]) get("enemyStats");
        int[] partyIds = (int[]) get("partyIds");
        synchronized (GameCanvas.class) {
            for (int e = 0; e < (Integer) get("enemyCount"); e++) {
                // With 500 HP, current and maximum, the enemies outlast the three turns. Party HP
                // of 10 makes a heal show as a rise.
                enemyStats[e][2] = ((int[]) get("maxHp"))[e] = 500;
                enemyStats[e][4] = 0;
            }
            for (int id = 0; id < 3; id++) {
                PartyState.currentStats[id][2] = 10;
            }
        }
        // item: the battle's item list (MenuScreen), then the member it heals
        int id = partyIds[turn()];
        press(UP);
        press(FIRE);
        // Mode 11 is the battle's item list.
        assertEquals(11, GameCanvas.mainMode);
        press(FIRE);
        press(FIRE);
        waitUntil("item used", () -> PartyState.getItemCount(400) == 0);
        assertTrue(PartyState.currentStats[id][2] > 10);
        // skill: its MP cost is paid when it starts
        id = partyIds[turn()];
        int mp = PartyState.currentStats[id][3];
        press(LEFT);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        final int member = id;
        waitUntil("skill used", () -> PartyState.currentStats[member][3] < mp);
        // The MP drop must be exactly skillCost.
        assertEquals(mp - (Integer) get("skillCost"), PartyState.currentStats[id][3]);
        // attack
        turn();
        // The HP of all enemies is summed, so a hit counts whichever enemy it targets.
        int hp = enemyHp();
        press(FIRE);
        press(FIRE);
        waitUntil("attack hit", () -> enemyHp() < hp);
    }

    private static int enemyHp() throws Exception {
        int hp = 0;
        for (int e = 0; e < (Integer) get("enemyCount"); e++) {
            hp += ((int[][]) get("enemyStats"))[e][2];
        }
        return hp;
    }

    @Test
    public void victoryRewardsAreAppliedOnce() throws Exception {
        toMap();
        toMonster();
        set("dropChance", (byte) 100);
        winBattle();
        int[] rewards = (int[]) get("rewards");
        int[] partyIds = (int[]) get("partyIds");
        // rewards holds one experience entry per member, then coins at partyCount, then gems at
        // partyCount + 1 when baseRewardCount is above that, then the drops from index base on.
        int partyCount = (Integer) get("partyCount"), base = (Byte) get("baseRewardCount");
        int coins = PartyState.getCoins(), gems = PartyState.getGems();
        int[] levels = new int[3], exps = new int[3], gained = new int[3];
        for (int m = 0; m < partyCount; m++) {
            levels[m] = PartyState.getLevel(partyIds[m]);
            exps[m] = PartyState.getExp(partyIds[m]);
            // These are taken before the reward screen applies anything, so the expected values
            // can be worked out from them.
            gained[m] = PartyState.previewLevelGain(partyIds[m], rewards[m]);
        }
        long end = System.currentTimeMillis() + 30000;
        // Mode 8 is the battle. Each FIRE moves the reward screen on, and the loop fails after 30
        // seconds.
        while (GameCanvas.mainMode == 8) {
            assertTrue(System.currentTimeMillis() < end);
            press(FIRE);
        }
        waitFor(10);
        assertEquals(coins + rewards[partyCount], PartyState.getCoins());
        assertEquals(gems + (base > partyCount + 1 ? rewards[partyCount + 1] : 0), PartyState.getGems());
        for (int m = 0; m < partyCount; m++) {
            int id = partyIds[m], exp = PartyState.getExp(id);
            assertEquals(levels[m] + gained[m], PartyState.getLevel(id));
            // This adds back the experience spent on each level gained. For example, a member who
            // reaches level 2 with 36 left had 36 + 40 = 76.
            for (int level = levels[m]; level < PartyState.getLevel(id); level++) {
                exp += PartyState.getExpForLevel(level);
            }
            assertEquals(exps[m] + rewards[m], exp);
        }
        // every enemy dropped an item: the battle put it in the bag, the reward step only showed it
        for (int item : new int[] {400, 401, 407, 408}) {
            int drops = 0;
            for (int i = base; i < rewards.length; i++) {
                drops += rewards[i] == item ? 1 : 0;
            }
            // The bag must hold exactly the dropped count, so the reward step did not add the
            // drops a second time.
            assertEquals(drops, PartyState.getItemCount(item));
        }
    }

    @Test
    public void defeatOffersTheReviveAndRefusingItGoesBackToTheMap() throws Exception {
        toBoss();
        Field pay = GameCanvas.class.getDeclaredField("payLines");
        pay.setAccessible(true);
        // The party attacks every turn until the revive offer's lines appear, which means the
        // party has lost.
        fight(() -> pay.get(null) != null, FIRE, FIRE);
        assertEquals(12, state());
        assertEquals("原地复活", ((String[]) pay.get(null))[0]);
        // The right soft key refuses the revive.
        press(KeyEvent.KEYCODE_SOFT_RIGHT);
        waitFor(10);
        assertFalse(GameCanvas.bossBattle || GameCanvas.actionPending);
    }

    @Test
    public void theBossGivesItsFixedRewardsAndItsScriptBlockGoesOn() throws Exception {
        toBoss();
        assertTrue(GameCanvas.bossBattle);
        synchronized (GameCanvas.class) {
            int[] boss = ((int[][]) get("enemyStats"))[0];
            // With 1 HP the boss falls to one hit, and with 999 HP no member falls first.
            boss[2] = 1;
            boss[4] = 0;
            for (int id = 0; id < 3; id++) {
                PartyState.currentStats[id][2] = 999;
            }
        }
        winBattle();
        while (GameCanvas.mainMode == 8) {
            press(FIRE);
        }
        waitFor(10);
        assertFalse(GameCanvas.bossBattle);
        Field running = EventScript.class.getDeclaredField("running");
        running.setAccessible(true);
        assertFalse(running.getBoolean(null));
        // /d/b.hy: gold 100, bonus 5, item 1 at 100 percent
        assertEquals(200, PartyState.getCoins());
        assertEquals(5, PartyState.getGems());
        assertEquals(1, PartyState.getItemCount(1));
    }

    @Test
    public void damageRules() throws Exception {
        toMap();
        // This is a separate loader, not GameCanvas.gameEngine, so the running game never touches
        // its arrays.
        ResourceLoader battle = new ResourceLoader();
        int[] enemy = new int[16];
        ((int[][]) get(battle, "enemyStats"))[0] = enemy;
        int attack = PartyState.currentStats[0][0], defense = PartyState.currentStats[0][1];
        // Slot 6 is the crit roll threshold, and 0 means no crit.
        PartyState.currentStats[0][6] = 0;
        // a defence at or above the attack still takes 4
        enemy[1] = attack + 10;
        assertEquals(4, call(battle, "calcAttackDamage", 0, 0));
        // a lead above level * factor adds level * factor (1..3 at level 1)
        enemy[1] = attack - 35;
        int damage = (Integer) call(battle, "calcAttackDamage", 0, 0);
        // A lead of 35 plus a level * factor of 1..3 gives 36..38.
        assertTrue(damage >= 36 && damage <= 38);
        // a crit doubles it (the roll runs 0..100, so 101 always crits)
        PartyState.currentStats[0][6] = 101;
        damage = (Integer) call(battle, "calcAttackDamage", 0, 0);
        // A crit doubles 36..38 to 72..76.
        assertTrue(damage >= 72 && damage <= 76);
        // an enemy's hit is at least 4, and its crit is times 13 / 10
        enemy[0] = defense - 10;
        assertEquals(4, call(battle, "calcPhysicalDamage", 0, 0));
        enemy[6] = 101;
        // The crit takes 4 * 13 / 10 = 5.2, which integer division cuts to 5.
        assertEquals(5, call(battle, "calcPhysicalDamage", 0, 0));
        // the first slot holding member 1 at level 50 (factor 1..5): level * factor is above the
        // lead of 35, so the hit is 35 +- factor * 5
        ((int[]) get(battle, "partyIds"))[0] = 1;
        PartyState.levels[1] = 50;
        PartyState.currentStats[1][6] = 0;
        enemy[1] = PartyState.currentStats[1][0] - 35;
        // 35 plus or minus a multiple of 5 is always a multiple of 5.
        assertEquals(0, (Integer) call(battle, "calcAttackDamage", 0, 0) % 5);
    }

    @Test
    public void anEnemysEffect4SpeedsTheEnemyUp() throws Exception {
        ResourceLoader battle = new ResourceLoader();
        int[] enemy = new int[16];
        enemy[7] = 4;
        ((int[][]) get(battle, "enemyStats"))[0] = enemy;
        int[][] effects = (int[][]) get(battle, "enemyEffects");
        // a plain attack lands its effect 30 percent of the time
        for (int i = 0; i < 100 && effects[0][8] == 0; i++) {
            call(battle, "applyStatusEffect", false, 0, 0, 0, false);
        }
        assertEquals(PartyState.maxValues[4], effects[0][8]);
        assertEquals(PartyState.costTable[4][0], effects[0][9]);
        assertEquals(0, effects[0][4]);
    }

    /** The rewards of one level-5 enemy for members of level 8 (fallen), 15 and 1. */
    private static ResourceLoader rewardsOfALevel5Enemy() throws Exception {
        // Member 0 keeps id 0 from the new array. Its HP is set to 0, so it counts as fallen.
        // Member 2 stays at level 1.
        ResourceLoader battle = new ResourceLoader();
        set(battle, "partyCount", 3);
        ((int[]) get(battle, "partyIds"))[1] = 1;
        ((int[]) get(battle, "partyIds"))[2] = 2;
        set(battle, "enemyCount", 1);
        ((byte[]) get(battle, "enemyLevels"))[0] = 5;
        set(battle, "rewards", new int[4]);
        set(battle, "levelUps", new byte[3]);
        set(battle, "memberLevels", new byte[3]);
        set(null, "dropRoll", 100);
        set(battle, "dropChance", (byte) -1);
        // dropRoll 100 against dropChance -1 keeps drops out of rewards, so 4 entries are enough:
        // 3 members and the gold.
        synchronized (GameCanvas.class) {
            PartyState.levels[0] = 8;
            PartyState.levels[1] = 15;
            PartyState.currentStats[0][2] = 0;
            call(battle, "prepareRewards");
        }
        return battle;
    }

    @Test
    public void experienceAndLevelRules() throws Exception {
        toMap();
        ResourceLoader battle = rewardsOfALevel5Enemy();
        int[] rewards = (int[]) get(battle, "rewards");
        // enemy level 5: member level 15 leads by 10 and gets 1, level 1 gets (100 + 26) * 30 / 100 + 1,
        // not doubled in bonus mode; the fallen member gets nothing; gold is 4 per enemy level
        assertEquals(0, rewards[0]);
        assertEquals(1, rewards[1]);
        // (100 + 26) * 30 / 100 = 37 by integer division, plus 1 makes 38.
        assertEquals(38, rewards[2]);
        // Level 5 times 4 is 20.
        assertEquals(20, rewards[3]);
        assertEquals(0, ((byte[]) get(battle, "levelUps"))[2]);
        // the level progress leaves the member one short of level 1's 40
        call(battle, "refreshLevelProgress", 2);
        assertEquals(39, rewards[2]);
        // level 1 needs 40, level 2 70, level 3 130; the rest carries over
        PartyState.addExp(2, 76);
        assertEquals(2, PartyState.getLevel(2));
        assertEquals(36, PartyState.getExp(2));
        assertEquals(2, PartyState.previewLevelGain(2, 164));
        PartyState.addExp(2, 164);
        assertEquals(4, PartyState.getLevel(2));
        assertEquals(0, PartyState.getExp(2));
    }

    @Test
    public void aCompletedPaidOfferGivesFiveTimesTheExperience() throws Exception {
        toMap();
        // The right soft key, then two confirms, choose the paid offer.
        press(KeyEvent.KEYCODE_SOFT_RIGHT, FIRE, FIRE);
        // After this message the test expects bonus 4 to be set.
        MessageManager.sendMessage(15391745, null);
        waitUntil("the offer bought", () -> GameCanvas.hasBonus(4));
        ResourceLoader battle = rewardsOfALevel5Enemy();
        // The experience is 5 * 38 = 190. That covers 40 + 70 = 110 but not another 130, so the
        // member gains two levels.
        assertEquals(5 * 38, ((int[]) get(battle, "rewards"))[2]);
        assertEquals(2, ((byte[]) get(battle, "levelUps"))[2]);
    }

    /** From the start, right, down, then right into the roaming monster until its battle starts. */
    private void toMonster() throws Exception {
        // Encounters are off so that no random battle starts on the way.
        GameCanvas.encounterOn = false;
        hold(RIGHT, 500);
        hold(DOWN, 3000);
        // The test gives up after 20 steps of 300 ms. actionPending means the battle has been
        // triggered.
        for (int i = 0; i < 20 && !GameCanvas.actionPending; i++) {
            hold(RIGHT, 300);
        }
        waitFor(8);
    }

    /** Down past the villager, right up to the boss, then talk: its words, then its battle. */
    private void toBoss() throws Exception {
        toMap();
        GameCanvas.encounterOn = false;
        Sprite leader = GameAssets.objectSprites[PartyState.partySlots[0]];
        while (leader.y < 160) {
            press(DOWN);
        }
        hold(RIGHT, 1500);
        // until two presses in a row leave the leader where it was: a slow frame may miss one
        for (int i = 0, x = -1, still = 0; i < 40 && still < 2; i++) {
            still = leader.x == x ? still + 1 : 0;
            x = leader.x;
            press(RIGHT);
        }
        // The first press talks and the second closes the words.
        press(FIRE);
        press(FIRE);
        waitFor(8);
    }

    /** Attacks on each member's turn until the battle is won. */
    private void winBattle() throws Exception {
        // State 11 is the won battle.
        fight(() -> state() == 11, FIRE, FIRE);
    }

    /** Until done: confirms a message, and presses the keys on each member's turn. */
    private void fight(Check done, int... keys) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (!done.ok()) {
            assertTrue("state " + state(), System.currentTimeMillis() < end);
            // A message is confirmed first, because it blocks the command menu.
            if (Painter.showingMessage) {
                press(FIRE);
            } else if (state() == 1) {
                press(keys);
            } else {
                pump(50);
            }
        }
    }

    /** Waits for a member's command menu, its MP orbs landed; returns the member. */
    private int turn() throws Exception {
        // orbProgress is -1 once the MP orbs have landed.
        waitUntil("a member's turn", () -> state() == 1 && (Integer) get("orbProgress") == -1);
        return (Integer) get("actingMember");
    }

    private static int state() throws Exception {
        return (Integer) get("state");
    }

    private static Object get(String name) throws Exception {
        return get(GameCanvas.gameEngine, name);
    }

    /**
     * Fields are looked up by name, so renaming one fails only at run time with
     * NoSuchFieldException.
     */
    private static Object get(Object battle, String name) throws Exception {
        Field f = ResourceLoader.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(battle);
    }

    private static void set(String name, Object value) throws Exception {
        set(GameCanvas.gameEngine, name, value);
    }

    private static void set(Object battle, String name, Object value) throws Exception {
        Field f = ResourceLoader.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(battle, value);
    }

    /**
     * The first method with this name is called, so overloads are not told apart. Arguments must
     * box to the parameter types.
     */
    private static Object call(Object battle, String name, Object... args) throws Exception {
        for (Method m : ResourceLoader.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(battle, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
