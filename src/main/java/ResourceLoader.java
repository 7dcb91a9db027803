/*
 * Runs a turn-based battle screen on top of the map. Static loaders read enemy, boss and skill
 * tables from "/d/<name>.hy" resources. reset() builds the party from PartyState slots and one to
 * three enemies as sprites around the screen centre, after which update() and render() run each
 * frame. Each actor has an action gauge that fills by its speed in state -1; the first to reach
 * 1000 takes a turn, members through the menu (state 1) and target or skill selection (states 0,
 * 2, 3), enemies straight to the action states. State 8 prepares an action's animation and state 7
 * resolves its hits through calcActionValue, after which endTurn returns to state -1, or the
 * battle moves to victory (11, the reward screens) or defeat (12). HP and MP live in
 * PartyState.currentStats indexed through partyIds, while per-battle enemy stats, status effects,
 * damage popups and overlay sprites are held here, and several public statics are open to other
 * classes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

/**
 * 战斗系统：战斗场景、敌人/队伍管理、战斗动作、伤害计算
 */
public final class ResourceLoader {
    /**
     * Row of MenuScreen.items for the item being used, set by useItem; column 4 of that row gives
     * the effect code and column 5 the recovery percentage read by calcActionValue.
     */
    public static int itemIndex;
    /**
     * Code of the action in progress, read by calcActionValue, startAction and updateAction: 0
     * plain attack, 1 skill on one enemy, 2 skill on all enemies, -1 skill or item on one member,
     * -2 skill on all members, 10 enemy attack, 11 and 12 boss skill on one or all members, and
     * -100 while a member's turn has no action chosen yet.
     */
    public static int actionType;
    /**
     * Centre level for random encounters: initEnemy gives each enemy baseLevel plus a random -1 to
     * 1 (at least 1) and scales its attack and HP by a tenth when its level differs from this one.
     */
    public static byte baseLevel;
    /**
     * One row per enemy type with statColumns values, filled by loadStatTable and copied per
     * battle into enemyStats. Columns read here: 0 attack, 1 defense, 2 HP, 4 percent chance to
     * dodge a member's attack, 5 gauge speed, 6 critical chance, 7 status effect kind, 8 HP bar
     * height offset, 9 sprite id, 10 divisor for its damage.
     */
    private static short[][] enemyStatTable;
    /**
     * Boss skills by boss id, then by skill row, filled by loadSkillTable. Columns read here: 0
     * action code (11 or 12), 2 fixed damage, 3 overlay sprite id, 4 overlay frame, 8 status
     * effect kind, 11 overlay count, 12 screen effect (0 flash, 1 shake, 2 both).
     */
    public static short[][][] skillTable;
    /**
     * Values per row of enemyStatTable, read from the stat resource; initEnemy sizes each enemy's
     * stat array with it.
     */
    private static byte statColumns;
    /**
     * Glyph index arrays naming each enemy type, drawn with Painter.drawGlyphString; rows line up
     * with enemyStatTable.
     */
    private static short[][] enemyNameTable;
    /**
     * Boss name glyph arrays, indexed by boss id like bossStatTable.
     */
    private static short[][] bossNameTable;
    /**
     * Boss stat rows by boss id, filled by loadBossTable. Besides the enemy columns, the boss code
     * reads 11 level, 12 percent chance to use a skill, 15 status kind of the current skill, 17
     * experience per member, 18 and 20 the next two reward entries, 19 drop chance and 21 to 23
     * item ids, negative for none.
     */
    private static short[][] bossStatTable;
    /**
     * Column count of bossStatTable; initBoss copies this many values per boss.
     */
    private static int bossColumns;
    private static int bossRows;
    /**
     * Slot of a member brought back while the item menu is open (state 5), or -1. It is public
     * static, so code outside the class can set it; update() then ends the acting member's turn
     * and calls resetMember on that slot.
     */
    public static int revivedMember = -1;
    /**
     * Column of each party slot in the bottom bar; bars, slot markers and the orb target sit at
     * slotX * 120.
     */
    private static int[] slotX = {0, 1, 2};
    /**
     * Row of skillTable chosen for the acting boss, or -1; setState clears it on entering states
     * -1, 1, 11 and 12.
     */
    public static int skillIndex = -1;
    /**
     * Frame counter for the shake, wrapping from 10 back to 0; only its parity is used, so the
     * scroll alternates between two positions.
     */
    private static int shakeTick = 0;
    /**
     * Extra horizontal scroll in pixels applied on odd shake frames: 5 for member skills, 3 for
     * boss skills.
     */
    private static int shakeAmount = 0;
    /**
     * Scroll X captured when the shake started and restored when it stops.
     */
    private static int shakeOriginX = 0;
    /**
     * True from startShake until updateShake has restored the scroll.
     */
    private static boolean shaking = false;
    /**
     * Cleared by the skill update code when an effect finishes; updateShake then stops the shake
     * on the next render.
     */
    private static boolean shakeRunning = false;
    /**
     * Number of overlay sprites for the current skill, item or boss skill; it also sets how many
     * ticks the staggered animations take.
     */
    public static int effectCount = 0;
    /**
     * When set, render fills the whole screen with colour 0 before drawing the actors, so the
     * effect plays over a flat background; cleared when the effect ends.
     */
    public static boolean flashScreen = false;
    /**
     * Tick counter for the staggered overlay animations: advanceAnimation places a new overlay
     * every third step, advanceSkillAnimation every second or third, and both reset it to 0 when
     * they move to state 7.
     */
    public static int effectStep = 0;
    /**
     * Offsets {x, y} per overlay for the staggered animations, indexed by skill id in
     * advanceAnimation and at row 14 for boss effects. Each filled row has 12 pairs, so at most 12
     * overlays can be staggered; x is subtracted from the base x and y is added to centerY.
     */
    public static int[][][] effectOffsets = {new int[0][], new int[0][], new int[0][],
            {{0, 50}, {10, 75}, {20, 0}, {10, 25}, {20, 100}, {0, 50}, {10, 25}, {20, 100}, {10, 75}, {20, 0}, {0, 50},
            {20, 0}}, new int[0][], new int[0][],
            {{0, 50}, {10, 75}, {20, 0}, {10, 25}, {20, 100}, {0, 50}, {10, 25}, {20, 100}, {10, 75}, {20, 0}, {0, 50},
            {20, 0}}, new int[0][], new int[0][],
            {{-20, 30}, {-10, 55}, {0, -20}, {-10, 5}, {0, 80}, {-20, 30}, {-10, 5}, {0, 80}, {-10, 55}, {0, -20},
            {-20, 30}, {0, -20}}, new int[0][],
            {{0, 50}, {10, 75}, {20, 0}, {10, 25}, {20, 100}, {0, 50}, {10, 25}, {20, 100}, {10, 75}, {20, 0}, {30, 50},
            {50, 0}}, new int[0][],
            {{0, 50}, {10, 75}, {20, 0}, {10, 25}, {20, 100}, {0, 50}, {10, 25}, {20, 100}, {10, 75}, {20, 0}, {30, 50},
            {50, 0}},
            {{-20, 0}, {-10, 25}, {-15, -50}, {-15, -25}, {-20, 50}, {-10, 75}, {-20, -75}, {-15, -100}, {-10, 100},
            {-20, 0}, {-15, 50}, {-15, -50}}};
    /**
     * Set once a defeat has been handled in bonus mode, so handleDefeat does not act on it again;
     * cleared by setState(12) and reviveParty.
     */
    public static boolean defeatHandled = false;
    /**
     * Draw transform per portrait slot in the bottom bar: 0, or the 8192 value computeFormation
     * sets for one banner.
     */
    private static int[] slotFlip = {0, 0, 0};
    /**
     * Horizontal offset per portrait slot: drawPartyBar passes slotY + 60 as the x of each
     * portrait, with y 480.
     */
    private static int[] slotY = {0, 0, 0};
    /**
     * Maps the six menu cursor positions to action codes. cursorOffsets lays them out as a cross:
     * 1 in the centre, 2 left, 4 right, 3 above, 5 below and 0 further up. So 1 attacks (action
     * 0), 2 opens the skill list (1), 3 the item menu (2), 4 menu 4 (3), 5 tries to escape (4),
     * and 0 runs action 5, which needs GameCanvas.canAfford(1).
     */
    private static final byte[] menuActions = {5, 0, 1, 2, 3, 4};
    /**
     * Pixel offsets of each menu position from (167, 227), where render draws the highlighted
     * icon.
     */
    private static final int[][] cursorOffsets = {{-1, -62}, {-1, -1}, {-34, 0}, {0, -32}, {35, 0}, {0, 32}};
    /**
     * Percent roll made in initBattle for random encounters; 35 or below adds one reward entry,
     * which buildEnemyRewards then sets to 1.
     */
    private static int dropRoll = 0;
    /**
     * Enemy type rows, 12 until loadStatTable reads the real count; initEnemy clamps the chosen
     * type to rowCount - 1.
     */
    private static int rowCount = 12;
    /**
     * Item ids random enemies can drop, one row per band of ten enemy levels: levels 1 to 10 use
     * row 0, 11 to 20 row 1, and 41 and above row 4.
     */
    private static final short[][] dropItems = {{400, 401, 407, 408}, {400, 401, 407, 408}, {400, 401, 407, 408},
            {400, 401, 407, 408}, {400, 401, 407, 408}};
    /**
     * Items per drop row, taken from row 0, so every row is read with this length.
     */
    private static byte dropItemCount = (byte) ResourceLoader.dropItems[0].length;
    /**
     * Boss table row for each enemy slot in a boss battle; it is public static and is read during
     * reset() and by the turn and reward code. Ids above 11 also mark a boss as defeated, numbered
     * id - 12, when rewards are shown.
     */
    public static byte[] bossIds = new byte[3];
    /**
     * Enemy count used for boss battles in place of a random one.
     */
    public static byte bossCount = -1;
    /**
     * How far from the end of overlaySprites the overlay that ends a boss skill sits; 1 means the
     * last. For all-member skills it becomes partyCount minus the highest living member slot: with
     * three members and slot 2 fallen it is 3 - 1 = 2, so overlay 1 (member 1's) decides when the
     * skill ends. It is set back to 1 afterwards.
     */
    public static int effectEndOffset = 1;
    /**
     * Layout slots the member has unlocked, from countLearnedSkills; rows at or past it are listed
     * as unknown and cannot be used.
     */
    private byte learnedSkillCount;
    /**
     * -1 while no MP orbs are flying, otherwise how many have reached the bar; drawOrbs resets it
     * to -1 when all have arrived.
     */
    private int orbProgress;
    /**
     * Highlighted row in the skill list, 0 to skillSlotCount - 1.
     */
    private byte skillCursor;
    /**
     * Image drawn along the bottom at y 435 each frame, loaded by the current tileset name.
     */
    private Image backgroundImage;
    /**
     * One row per MP orb: 0 and 1 screen x and y, 2 and 3 velocity, 4 phase (0 scattering, 1
     * flying to the bar, -1 arrived), 5 and 6 signs, +1 or -1, added to the velocity each frame
     * while it scatters.
     */
    private int[][] orbs;
    /**
     * Menu icon sprite drawn in state 1; its frame depends on whether the sixth menu position is
     * available.
     */
    private Sprite cursorSprite;
    private Image rimImage;
    /**
     * Battle phase read by update() and render(): -1 gauges run, 0 choose members, 1 main menu, 2
     * choose enemies, 3 skill list, 5 item menu, 6 the other menu, 7 resolving an action, 8
     * preparing it, 10 escaping, 11 victory, 12 defeat. A successful escape sets -2, which has no
     * branch here.
     */
    private int state;
    /**
     * Screen point where orbs end: the acting member's slot in the bottom bar.
     */
    private int orbTargetX;
    private int orbTargetY;
    /**
     * Strip of menu icons drawn under the cursor in state 1.
     */
    private Image uiImage;
    /**
     * First of the three visible rows in the skill list.
     */
    private byte skillScroll;
    /**
     * Strip of 16-pixel-wide slot markers, one per party slot, used in the bottom bar.
     */
    private Image barSlotImage;
    /**
     * Battle sprites: party slots first, then enemies at partyCount + enemy index.
     */
    private Sprite[] actors;
    /**
     * Actor indexes in drawing order, kept sorted by y by sortDrawOrder so lower actors are drawn
     * over higher ones.
     */
    private byte[] drawOrder;
    /**
     * Levels each member would gain from its reward, from PartyState.previewLevelGain; zeroed for
     * fallen members.
     */
    private byte[] levelUps;
    /**
     * Length of rewards after item drops were appended; stepping past it ends the result screens.
     */
    private byte rewardCount;
    /**
     * Reward entry being shown on the result screens; -1 means only the victory banner is up.
     */
    private byte rewardCursor;
    /**
     * Length of rewards before drops, so entries from partyCount + 1 up to it are bonus entries
     * and later ones are items.
     */
    private byte baseRewardCount;
    /**
     * Level each member shows during the level-up screens, raised by one per confirm.
     */
    private byte[] memberLevels;
    /**
     * Result values: one experience value per member slot, then the entry shown by showGoldGain,
     * an optional bonus entry, and any dropped item ids.
     */
    private int[] rewards;
    /**
     * Number of orbs, taken from the acting member's stat column 7.
     */
    private int orbCount;
    /**
     * World position of the screen centre (scroll plus 180 and 240); all formation positions are
     * offsets from it.
     */
    private int centerX;
    private int centerY;
    /**
     * Two indexes into PartyState.stageEnemyTypes picked once per random battle; each enemy then
     * picks one of the two at random.
     */
    private byte enemyTypeA;
    private byte enemyTypeB;
    /**
     * 1 to 3 enemies, or bossCount in boss battles; positions rows are chosen with enemyCount - 1.
     */
    private int enemyCount;
    private int partyCount;
    /**
     * Slot whose MP bar the current orbs fill.
     */
    private int orbMember;
    /**
     * Party slot being targeted or shown; 100 means all members.
     */
    private int selectedParty = -1;
    /**
     * Slot whose turn it is; target selection moves selectedParty, and BACK restores it from here.
     */
    private int actingMember = -1;
    /**
     * Enemy being targeted; 100 means all enemies.
     */
    private int selectedEnemy = -1;
    /**
     * Enemy selection saved on menu confirm so BACK can restore it; during an enemy turn it holds
     * the acting enemy, whose gauge endTurn then lowers.
     */
    private int prevEnemy = -1;
    /**
     * Frame counter from 0 to 15; blinkTick >> 3 is 0 or 1 and blinkTick >> 3 << 2 is 0 or 4,
     * giving the bob of markers and gauge icons every eight frames.
     */
    private int blinkTick = 0;
    /**
     * Index into GameAssets.zoneTables of the header line shown when no target is being chosen.
     */
    private int headerText = 0;
    /**
     * Slots in a skill layout, taken from member 0's layout, so every layout is read with this
     * length.
     */
    private final byte skillSlotCount = (byte) PartyState.layouts[0].length;
    /**
     * Skill id in use; -100 stands for a skill that revives a fallen member, and 12 for one that
     * clears status effects.
     */
    public int selectedSkill = -1;
    /**
     * Effect code of the item in use (items column 4): 10 and 12 restore a percentage of max HP,
     * 11 of max MP, and 12 also revives.
     */
    public int itemEffect = -1;
    /**
     * Hit frames already resolved in this action; status effects apply only on the first (hitCount
     * == 0), so repeated hits do not reapply them.
     */
    private int hitCount = 0;
    /**
     * Frame counter for the orbs and the frame of the last MP bar redraw; the bar is redrawn at
     * most every other frame.
     */
    private int orbTick = 0;
    private int lastOrbSoundTick = 0;
    /**
     * Set on entering victory and public for other classes to read.
     */
    public boolean victory = false;
    /**
     * Skill unlocked at the level just shown and waiting for its own screen, or -1.
     */
    private byte newSkill = -1;
    /**
     * Level-ups still to show for the current member, or -1 before any.
     */
    private byte pendingLevelUps = -1;
    /**
     * MP cost of the highlighted skill, recomputed by selectSkillRow and subtracted when its
     * effect starts.
     */
    private int skillCost = 0;
    /**
     * Cursor position in the main menu, 0 to 5, mapped to an action by menuActions.
     */
    private int menuIndex = 0;
    /**
     * Menu position to return to after BACK or after an item menu closes.
     */
    private int savedMenuIndex = 0;
    /**
     * HP and MP snapshot taken at battle start: HP of member id n at n, MP at n + 3. collectParty
     * writes it back when the whole party starts the battle fallen.
     */
    private int[] savedHpMp = new int[6];
    /**
     * Head portrait and banner image per slot; computeFormation copies from them into slotSprites.
     */
    private Image[] headPortraits = new Image[3];
    private Image[] memberBanners = new Image[3];
    private Image[] slotSprites = new Image[3];
    /**
     * Status icons, copies of sprite 205 each set to its own index as direction; applyStatusEffect
     * places them and drawStatusIcons draws them.
     */
    private Sprite[] statusIcons = new Sprite[5];
    /**
     * Gauge markers: 0 to 2 per member id, 3 shared by all enemies.
     */
    private Image[] gaugeImages = new Image[4];
    /**
     * Per enemy slot: type (or boss id), level, gauge speed and gauge value; a gauge at 1000 gives
     * a turn.
     */
    private byte[] enemyTypes = new byte[3];
    private byte[] enemyLevels = new byte[3];
    private int[] enemySpeed = new int[3];
    private int[] enemyGauge = new int[3];
    /**
     * Per party slot gauge speed (max stat column 5) and gauge value.
     */
    private int[] partySpeed = new int[3];
    private int[] partyGauge = new int[3];
    /**
     * Height of each enemy's HP bar above its sprite, from stat column 8.
     */
    private byte[] barYOffset = new byte[3];
    /**
     * Next slot of the ten-entry popup ring; it wraps from 9 to 0, so an eleventh popup overwrites
     * the oldest.
     */
    private byte popupIndex = 0;
    /**
     * Whether each popup shows a critical hit; the damage functions set the flag for the slot
     * about to be filled.
     */
    private boolean[] critFlags = new boolean[10];
    /**
     * Sprites for hit effects, one per popup slot, all copies of sprite 104.
     */
    private Sprite[] popupSprites = new Sprite[10];
    /**
     * Damage number popups: 0 frames left, 1 value (0 miss, negative heal, -1 nothing), 2 and 3
     * screen position at creation.
     */
    private int[][] popups;
    /**
     * Status effects per party slot as six pairs {frames, strength}: pair 0 damage when the turn
     * arrives, 1 slower gauge, 2 defense lowered by a percent, 3 attack lowered by a percent, 4
     * faster gauge, and pair 5 (index 10) halts the gauge.
     */
    private int[][] partyEffects;
    /**
     * Same layout for enemies; their timers drop by one each gauge tick, and pair 0 deals damage
     * every tenth frame.
     */
    private int[][] enemyEffects;
    /**
     * Effect sprites of the current skill or item, or null when there are none; several update
     * paths choose their flow by this null check.
     */
    private Sprite[] overlaySprites;
    private short[][] enemyNames;
    /**
     * Working stats per enemy slot, copied from the tables so damage changes only this battle's
     * copy.
     */
    private int[][] enemyStats;
    /**
     * HP at battle start per enemy, the full length of its HP bar.
     */
    private int[] maxHp;
    /**
     * Base frame added to enemy poses: +0 idle, +1 wind-up, +2 strike, +4 skill.
     */
    private int[] enemyActionBase;
    /**
     * Member rewards after the multiplier, kept so resetMember and reviveParty can restore rewards
     * zeroed when a member fell.
     */
    private int[] savedRewards;
    /**
     * Percent chance per enemy of an item drop: 15 in random battles, boss column 19 in boss
     * battles.
     */
    private byte dropChance;
    /**
     * Formation offsets {dx, dy} from the centre, indexed [count - 1][slot]; members add dx and
     * enemies subtract it, so the two sides mirror. With three party members, slot 2 stands at
     * centerX + 120, centerY + 120.
     */
    private final byte[][][] positions;
    private int[] partyIds;

    /**
     * Allocates the per-battle arrays once; reset() refills them for each battle.
     */
    public ResourceLoader() {
        popups = new int[10][4];
        partyEffects = new int[3][12];
        enemyEffects = new int[3][12];
        overlaySprites = null;
        enemyNames = new short[3][];
        enemyStats = new int[3][];
        maxHp = new int[3];
        enemyActionBase = new int[3];
        savedRewards = new int[3];
        dropChance = 0;
        positions = new byte[][][]{{{80, 50}}, {{100, 80}, {100, 0}}, {{80, 60}, {120, 0}, {120, 120}}};
        partyIds = new int[3];
    }

    /**
     * Lowers a member's HP (column 2) by amount; at 0 or below it clamps to 0, drops the member's
     * reward and level-ups so the fallen earn nothing, and sets pose 6, the pose given to every
     * fallen actor.
     */
    private void applyDamage(int member, int amount) {
        PartyState.currentStats[partyIds[member]][2] -= amount;
        if (PartyState.currentStats[partyIds[member]][2] <= 0) {
            PartyState.currentStats[partyIds[member]][2] = 0;
            rewards[member] = 0;
            levelUps[member] = 0;
            actors[member].setDirection((byte) 6);
        }
    }

    /**
     * Damage of a member's plain attack before the caller divides it by the member's
     * damageDivisors entry. Enemy defense drops by its pair-2 percent and the member's attack by
     * its own pair-3 percent. Example: attack 50, defense 30, level 5, factor 2: level * factor =
     * 10 is not above the gap 20, so damage = 20 + 10 = 30. At level 20 it is 40 > 20, so a coin
     * flip gives 20 + 10 or 20 - 10.
     */
    private int calcAttackDamage(int member, int enemy) {
        int attack = PartyState.currentStats[partyIds[member]][0];
        int defense = enemyStats[enemy][1];
        if (enemyEffects[enemy][4] > 0) {
            defense = defense * (100 - enemyEffects[enemy][5]) / 100;
        }
        if (partyEffects[member][6] > 0) {
            attack = attack * (100 - partyEffects[member][7]) / 100;
        }
        // The random factor grows with level: 1 to 3 up to level 10, 1 to 4 up to 40, 1 to 5
        // above; the 0 set above level 10 is overwritten by the later checks.
        int factor;
        if (PartyState.getLevel(partyIds[member]) <= 10) {
            factor = MathUtil.randomInt(1, 3);
        } else {
            factor = 0;
        }
        if (PartyState.getLevel(partyIds[member]) > 10 && PartyState.getLevel(partyIds[member]) <= 40) {
            factor = MathUtil.randomInt(1, 4);
        }
        if (PartyState.getLevel(partyIds[member]) > 40) {
            factor = MathUtil.randomInt(1, 5);
        }
        int damage;
        if (attack - defense > 0) {
            if (PartyState.getLevel(partyIds[member]) * factor - (attack - defense) > 0) {
                if (MathUtil.randomInt(1, 2) == 1) {
                    damage = Math.abs(attack - defense + factor * 5);
                } else {
                    damage = Math.abs(attack - defense - factor * 5);
                }
            } else {
                damage = Math.abs(attack - defense + PartyState.getLevel(partyIds[member]) * factor);
            }
        } else {
            // An attack not above defense deals a flat 4.
            damage = 4;
        }
        // Column 6 of the member's stats is a percent crit chance; a crit doubles damage and flags
        // the popup slot addPopupForAction is about to fill.
        if (MathUtil.randomRange(0, 100) < PartyState.currentStats[partyIds[member]][6]) {
            damage *= 2;
            critFlags[popupIndex] = true;
        }
        return damage;
    }

    /**
     * Damage of an enemy's plain attack before division by the enemy's column 10. Member defense
     * drops by its pair-2 percent and enemy attack by its pair-3 percent, and the result is at
     * least 4. A crit (enemy column 6) multiplies by 13/10 in integers, so 20 becomes 26.
     */
    private int calcPhysicalDamage(int member, int enemy) {
        int attack = enemyStats[enemy][0];
        int defense = PartyState.currentStats[partyIds[member]][1];
        int reducedDefense = partyEffects[member][4] > 0 ? defense * (100 - partyEffects[member][5]) / 100 : defense;
        int damage = (enemyEffects[enemy][6] > 0 ? attack * (100 - enemyEffects[enemy][7]) / 100 : attack) - reducedDefense;
        if (damage < 4) {
            damage = 4;
        }
        if (MathUtil.randomRange(0, 100) < enemyStats[enemy][6]) {
            damage = damage * 13 / 10;
            critFlags[popupIndex] = true;
        }
        return damage;
    }

    /**
     * Moves from index by step (+1 or -1), wrapping at both ends, until it finds a living enemy,
     * then selects it; the start itself is accepted when alive. At least one enemy must be alive
     * or the loop does not end.
     */
    private void findAliveEnemy(int index, int step) {
        while (enemyStats[index][2] <= 0) {
            index += step;
            if (index < 0) {
                index = (byte) (enemyCount - 1);
                continue;
            }
            if (index > enemyCount - 1) {
                index = 0;
            }
        }
        selectedEnemy = index;
    }

    /**
     * Same search over party slots, selecting the first living member; at least one must be alive.
     */
    private void findAliveMember(int index, int step) {
        while (PartyState.currentStats[partyIds[index]][2] <= 0) {
            index += step;
            if (index < 0) {
                index = (byte) (partyCount - 1);
                continue;
            }
            if (index > partyCount - 1) {
                index = 0;
            }
        }
        selectedParty = index;
    }

    // Returns the next fallen member starting at start, or -1 when nobody has fallen.
    private int findDownedMember(int start, int step) {
        // The start slot is tested first, so a fallen start is returned at once. Example with
        // three members all standing, start 0, step 1: slots 1, 2 and 0 are visited and the return
        // to start gives -1.
        int index = start;
        while (PartyState.currentStats[partyIds[index]][2] > 0) {
            index += step;
            if (index < 0) {
                index = (byte) (partyCount - 1);
            } else if (index > partyCount - 1) {
                index = 0;
            }
            if (start == index) {
                index = -1;
                break;
            }
        }
        return index;
    }

    /**
     * Sets the header text for the action under the menu cursor.
     */
    private void setMenuMessage() {
        switch (menuActions[menuIndex]) {
            case 0:
                headerText = 23;
                break;
            case 1:
                headerText = 91;
                break;
            case 2:
                headerText = 79;
                break;
            case 3:
                headerText = 92;
                break;
            case 4:
                headerText = 97;
                break;
            case 5:
                headerText = 96;
                break;
            default:
                break;
        }
    }

    /**
     * Moves the cross-shaped menu cursor and acts on CONFIRM. LEFT and RIGHT from the centre, top
     * or bottom go to the left or right position, and the opposite key brings the cursor back to
     * the centre; UP and DOWN step through bottom, centre and top. Position 0 above the top is
     * reachable only when GameCanvas.canAfford(1) holds.
     */
    private void handleMainMenuInput() {
        if (GameCanvas.wasKeyPressed(GameCanvas.LEFT)) {
            if (menuIndex == 1) {
                menuIndex = 2;
            } else if (menuIndex == 3) {
                menuIndex = 2;
            } else if (menuIndex == 4) {
                menuIndex = 1;
            } else if (menuIndex == 5) {
                menuIndex = 2;
            }
            setMenuMessage();
        } else if (GameCanvas.wasKeyPressed(GameCanvas.RIGHT)) {
            if (menuIndex == 1) {
                menuIndex = 4;
            } else if (menuIndex == 3) {
                menuIndex = 4;
            } else if (menuIndex == 2) {
                menuIndex = 1;
            } else if (menuIndex == 5) {
                menuIndex = 4;
            }
            setMenuMessage();
        }
        if (GameCanvas.wasKeyPressed(GameCanvas.UP)) {
            // Without canAfford(1) position 3 has no UP move, so position 0 cannot be reached.
            if (!GameCanvas.canAfford(1)) {
                if (menuIndex == 1) {
                    menuIndex = 3;
                } else if (menuIndex == 2) {
                    menuIndex = 3;
                } else if (menuIndex == 4) {
                    menuIndex = 3;
                } else if (menuIndex == 5) {
                    menuIndex = 1;
                }
            } else if (menuIndex == 1) {
                menuIndex = 3;
            } else if (menuIndex == 2) {
                menuIndex = 3;
            } else if (menuIndex == 4) {
                menuIndex = 3;
            } else if (menuIndex == 5) {
                menuIndex = 1;
            } else if (menuIndex == 3) {
                menuIndex = 0;
            }
            setMenuMessage();
        } else if (GameCanvas.wasKeyPressed(GameCanvas.DOWN)) {
            if (!GameCanvas.canAfford(1)) {
                if (menuIndex == 1) {
                    menuIndex = 5;
                } else if (menuIndex == 2) {
                    menuIndex = 5;
                } else if (menuIndex == 3) {
                    menuIndex = 1;
                } else if (menuIndex == 4) {
                    menuIndex = 5;
                }
            } else if (menuIndex == 1) {
                menuIndex = 5;
            } else if (menuIndex == 2) {
                menuIndex = 5;
            } else if (menuIndex == 3) {
                menuIndex = 1;
            } else if (menuIndex == 4) {
                menuIndex = 5;
            } else if (menuIndex == 0) {
                menuIndex = 3;
            }
            setMenuMessage();
        } else if (GameCanvas.wasKeyPressed(GameCanvas.CONFIRM)) {
            // Saves the acting slot, enemy selection and menu position so BACK from any target or
            // skill screen can restore them.
            actingMember = selectedParty;
            prevEnemy = selectedEnemy;
            savedMenuIndex = menuIndex;
            switch (menuActions[menuIndex]) {
                case 0:
                    actionType = 0;
                    setState(2);
                    break;
                case 1:
                    // -100 marks that the real action is not yet known; the skill list or item
                    // menu sets it later.
                    actionType = -100;
                    setState(3);
                    break;
                case 2:
                    actionType = -100;
                    MenuScreen.openMenu(2);
                    setState(5);
                    break;
                case 3:
                    actionType = -100;
                    MenuScreen.openMenu(4);
                    setState(6);
                    break;
                case 4:
                    actionType = -100;
                    setState(10);
                    break;
                case 5:
                    // Action 5 is refused with a message when canAfford(1) fails, leaving the
                    // state unchanged.
                    if (!GameCanvas.canAfford(1)) {
                        Painter.showMessage("\u6b64\u529f\u80fd\u6682\u4e0d\u53ef\u7528", 3085102);
                        break;
                    }
                    actionType = -100;
                    GameCanvas.setMenu(-7, true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Finds the skill in a member id's layout that unlocks exactly at level (skill stat column 7),
     * scanning from the last slot; -1 when none unlocks then. handleRewards uses it to announce a
     * new skill after each level-up.
     */
    private byte findSkillForLevel(int member, byte level) {
        for (byte slot = (byte) (skillSlotCount - 1); slot >= 0; slot--) {
            if (level == PartyState.skillStats[PartyState.layouts[member][slot]][7]) {
                return PartyState.layouts[member][slot];
            }
        }
        return -1;
    }

    /**
     * Lowers an enemy's HP and, at 0, clamps it and changes the sprite: a boss gets pose 6, a
     * normal enemy is unpaused so its animation runs on.
     */
    private void reduceEnemyHp(int enemy, int amount) {
        enemyStats[enemy][2] -= amount;
        if (enemyStats[enemy][2] <= 0) {
            enemyStats[enemy][2] = 0;
            if (GameCanvas.bossBattle) {
                actors[partyCount + enemy].setDirection((byte) 6);
            } else {
                actors[partyCount + enemy].setPaused(false);
            }
        }
    }

    /**
     * Changes one stat by a tenth, in integers, when the enemy's level is below or above base: 55
     * becomes 50 or 60. Equal levels leave it unchanged.
     */
    private void scaleEnemyStat(int enemy, int stat, int base, int level) {
        if (level < base) {
            enemyStats[enemy][stat] = enemyStats[enemy][stat] - enemyStats[enemy][stat] / 10;
        } else if (level > base) {
            enemyStats[enemy][stat] = enemyStats[enemy][stat] + enemyStats[enemy][stat] / 10;
        }
    }

    /**
     * Resolves one hit and queues its popup; calcActionValue is called here, so this is where
     * damage or healing is applied to the target. onEnemy picks the target actor; deathOnly skips
     * the value and shows only popup sprite frame 5, used when an enemy dies outside a hit;
     * showSprite places the hit sprite; applyEffect lets status effects apply.
     */
    private void addPopupForAction(int member, int enemy, boolean onEnemy, boolean deathOnly, boolean showSprite,
            boolean applyEffect) {
        int x;
        int y;
        byte frame;
        // Member popups sit up and to the right with frame 4; enemy popups get a random offset and
        // one of frames 0 to 3.
        if (!onEnemy) {
            x = actors[member].x + 10;
            y = actors[member].y - 15;
            frame = 4;
        } else {
            x = actors[partyCount + enemy].x + MathUtil.randomRange(-30, -10);
            short enemyY = actors[partyCount + enemy].y;
            y = MathUtil.randomRange(-40, -15) + enemyY;
            frame = (byte) MathUtil.randomRange(0, 3);
        }
        if (deathOnly) {
            popups[popupIndex][0] = 0;
            frame = 5;
        } else {
            popups[popupIndex][0] = 12;
            popups[popupIndex][1] = calcActionValue(member, enemy, applyEffect);
            // A zero result is a miss: the member takes pose 5, the enemy its idle pose 0.
            if (popups[popupIndex][1] == 0) {
                if (!onEnemy) {
                    actors[member].setDirection((byte) 5);
                } else {
                    actors[partyCount + enemy].setDirection((byte) 0);
                }
            } else if (!onEnemy) {
                // Members flinch with pose 3 unless the action was a heal or item (-1, -2) or a
                // boss skill (11, 12), where they take pose 0.
                if (actionType != 11 && actionType != 12 && actionType != -1 && actionType != -2) {
                    actors[member].setDirection((byte) 3);
                } else {
                    actors[member].setDirection((byte) 0);
                }
            } else {
                actors[partyCount + enemy].setDirection((byte) 3);
            }
            // Positions are stored in screen space, so later scrolling from a shake does not move
            // the number.
            popups[popupIndex][2] = x - TileMap.getScrollX();
            popups[popupIndex][3] = y - TileMap.getScrollY();
        }
        if (showSprite) {
            popupSprites[popupIndex].placeAt(x, y, frame);
            popupSprites[popupIndex].setPaused(true);
        }
        popupIndex++;
        if (popupIndex >= 10) {
            popupIndex = 0;
        }
    }

    /**
     * Draws a popup by its value: 0 a miss sign, a crit flag a crit banner plus a sign and digits,
     * a negative value the heal digits from icon image 4 and a positive one the damage digits from
     * icon image 1; -1 draws nothing. The y includes the frames left, so the number starts 12
     * pixels low and rises one pixel per frame.
     */
    private void drawPopup(Graphics graphics, int index) {
        if (popups[index][1] != -1) {
            if (popups[index][1] == 0) {
                Image image = GameAssets.iconImages[0];
                int x = popups[index][2] - 20;
                int y = popups[index][3] - 40 - 12;
                Painter.drawSpriteClipped(graphics, image, 0, 0, 40, 22, 0, x, popups[index][0] + y);
            } else if (critFlags[index]) {
                Image image = GameAssets.iconImages[0];
                int x = popups[index][2] - 20;
                int y = popups[index][3] - 40 - 12;
                Painter.drawSpriteClipped(graphics, image, 0, 22, 40, 22, 0, x, popups[index][0] + y);
                Image digitImage = GameAssets.iconImages[3];
                int digitX = popups[index][2] - 15;
                int digitY = popups[index][3] - 20 - 12;
                Painter.drawSpriteClipped(graphics, digitImage, 160, 0, 16, 22, 0, digitX, popups[index][0] + digitY);
                int value = Math.abs(popups[index][1]);
                int numberX = popups[index][2];
                int numberY = popups[index][3] - 20 - 12;
                Painter.drawNumber(graphics, value, numberX, popups[index][0] + numberY, 0, 3, 20);
            } else if (popups[index][1] < 0) {
                Image image = GameAssets.iconImages[4];
                int x = popups[index][2] - 30;
                int y = popups[index][3] - 20 - 12;
                Painter.drawSpriteClipped(graphics, image, 130, 0, 13, 18, 0, x, popups[index][0] + y);
                int value = Math.abs(popups[index][1]);
                int numberX = popups[index][2] - 15;
                int numberY = popups[index][3] - 20 - 12;
                Painter.drawNumber(graphics, value, numberX, popups[index][0] + numberY, 1, 4, 20);
            } else if (popups[index][1] > 0) {
                Image image = GameAssets.iconImages[1];
                int x = popups[index][2] - 15;
                int y = popups[index][3] - 20 - 12;
                Painter.drawSpriteClipped(graphics, image, 130, 0, 13, 18, 0, x, popups[index][0] + y);
                int value = Math.abs(popups[index][1]);
                int numberX = popups[index][2];
                int numberY = popups[index][3] - 20 - 12;
                Painter.drawNumber(graphics, value, numberX, popups[index][0] + numberY, 1, 1, 20);
            }
        }
    }

    /**
     * Draws the blinking selection arrows in screen space around (180, 240): on the selected enemy
     * or member, or on every living one when the selection is 100. Enemy arrows use transform 8192
     * and shift left by 0 or 4 pixels, member arrows shift right; enemy arrows are raised by half
     * the enemy's HP bar offset.
     */
    private void drawTargetMarkers(Graphics graphics, boolean markParty, boolean markEnemies) {
        Painter.setFullClip(graphics);
        if (markEnemies) {
            if (selectedEnemy < enemyCount) {
                Painter.drawSpriteClipped(graphics, GameAssets.dialogImage, 0, 0, 18, 16, 8192,
                        180 - positions[enemyCount - 1][selectedEnemy][0] + 5 - (blinkTick >> 3 << 2),
                        positions[enemyCount - 1][selectedEnemy][1] + 240 - (enemyStats[selectedEnemy][8] >> 1));
            } else {
                for (int enemy = 0; enemy < enemyCount; enemy++) {
                    if (enemyStats[enemy][2] > 0) {
                        Painter.drawSpriteClipped(graphics, GameAssets.dialogImage, 0, 0, 18, 16, 8192,
                                180 - positions[enemyCount - 1][enemy][0] + 5 - (blinkTick >> 3 << 2),
                                positions[enemyCount - 1][enemy][1] + 240 - (enemyStats[enemy][8] >> 1));
                    }
                }
            }
        }
        if (markParty) {
            if (selectedParty < partyCount) {
                Painter.drawSpriteClipped(graphics, GameAssets.dialogImage, 0, 0, 18, 16, 0,
                        positions[partyCount - 1][selectedParty][0] + 180 - 19 + (blinkTick >> 3 << 2),
                        positions[partyCount - 1][selectedParty][1] + 240 - 40);
            } else {
                for (int member = 0; member < partyCount; member++) {
                    if (PartyState.currentStats[partyIds[member]][2] > 0) {
                        Painter.drawSpriteClipped(graphics, GameAssets.dialogImage, 0, 0, 18, 16, 0,
                                positions[partyCount - 1][member][0] + 180 - 19 + (blinkTick >> 3 << 2),
                                positions[partyCount - 1][member][1] + 240 - 40);
                    }
                }
            }
        }
    }

    /**
     * Reads boss skills from /d/<name>.hy: an unsigned byte of boss count, then per boss an
     * unsigned byte of skills, then per skill an unsigned byte of values followed by that many
     * big-endian shorts. An IOException is swallowed, leaving whatever had been read.
     */
    public static void loadSkillTable(String name) {
        try {
            DataInputStream stream = new DataInputStream(MIDPHelper.getResourceAsStream(name.getClass(),
                    new StringBuffer().append("/d/").append(name).append(".hy").toString()));
            byte ownerCount = (byte) stream.readUnsignedByte();
            skillTable = new short[ownerCount][][];
            for (int owner = 0; owner < ownerCount; owner++) {
                int skillCount = stream.readUnsignedByte();
                skillTable[owner] = new short[skillCount][];
                for (int skill = 0; skill < skillCount; skill++) {
                    int valueCount = stream.readUnsignedByte();
                    skillTable[owner][skill] = new short[valueCount];
                    for (int value = 0; value < valueCount; value++) {
                        skillTable[owner][skill][value] = stream.readShort();
                    }
                }
            }
            stream.close();
            System.gc();
        } catch (IOException ignored) {
        }
    }

    /**
     * Queues a ten-frame popup for damage ticking from a status effect, with no hit sprite; it
     * lands 10 to 30 pixels right of a member or left of an enemy.
     */
    private void addDamagePopup(Sprite sprite, boolean isMember, int amount) {
        critFlags[popupIndex] = false;
        int x;
        int y;
        if (isMember) {
            x = sprite.x - MathUtil.randomRange(-30, -10);
            y = sprite.y + MathUtil.randomRange(-40, -15);
        } else {
            short spriteX = sprite.x;
            x = MathUtil.randomRange(-30, -10) + spriteX;
            y = sprite.y + MathUtil.randomRange(-40, -15);
        }
        popups[popupIndex][0] = 10;
        popups[popupIndex][1] = amount;
        popups[popupIndex][2] = x - TileMap.getScrollX();
        popups[popupIndex][3] = y - TileMap.getScrollY();
        popupIndex++;
        if (popupIndex >= 10) {
            popupIndex = 0;
        }
    }

    /**
     * Resolves a member skill in state 7. Against enemies, each canAct signal of the timing actor
     * (the last overlay, or the caster without overlays) hits every targeted living enemy, so
     * multi-frame effects hit several times; when that actor's cycle ends, the effect is cleared
     * and the battle goes to victory or the next gauge phase. On members, all results land once,
     * when the animation ends.
     */
    private void updateSkillAction(boolean onEnemies) {
        if (onEnemies) {
            if (overlaySprites != null) {
                if (EntityCollision.canAct(overlaySprites[effectCount - 1])) {
                    for (byte enemy = 0; enemy < enemyCount; enemy++) {
                        // 100 targets every enemy; only living ones are hit.
                        if ((selectedEnemy == 100 || selectedEnemy == enemy) && enemyStats[enemy][2] > 0) {
                            addPopupForAction(actingMember, enemy, true, false, onEnemies, hitCount == 0);
                        }
                    }
                    hitCount++;
                }
                for (int i = 0; i < effectCount; i++) {
                    if (overlaySprites[i].everyNTicks(1)) {
                        overlaySprites[i].setPaused(false);
                    }
                }
                // The last overlay ending its cycle closes the skill: screen effects stop, actors
                // return, and victory is checked before the turn ends.
                if (overlaySprites[effectCount - 1].everyNTicks(1)) {
                    flashScreen = false;
                    shakeRunning = false;
                    setSkillEffect(false);
                    if (allEnemiesDead()) {
                        setState(11);
                        return;
                    }
                    endTurn(actingMember, true);
                }
                return;
            }
            if (EntityCollision.canAct(actors[actingMember])) {
                for (byte enemy = 0; enemy < enemyCount; enemy++) {
                    if ((selectedEnemy == 100 || selectedEnemy == enemy) && enemyStats[enemy][2] > 0) {
                        addPopupForAction(actingMember, enemy, true, false, onEnemies, hitCount == 0);
                    }
                }
                hitCount++;
            }
            if (actors[actingMember].everyNTicks(1)) {
                setSkillEffect(false);
                if (allEnemiesDead()) {
                    setState(11);
                } else {
                    endTurn(actingMember, true);
                }
            }
        } else if (overlaySprites != null) {
            if (overlaySprites[effectCount - 1].everyNTicks(1)) {
                for (byte member = 0; member < partyCount; member++) {
                    if (selectedParty == 100 || selectedParty == member) {
                        // Skill 12 clears every status timer and strength of the selected slot and
                        // shows no popup.
                        if (selectedSkill == 12) {
                            for (int i = 0; i < 6; i++) {
                                partyEffects[selectedParty][i << 1] = 0;
                                partyEffects[selectedParty][(i << 1) + 1] = 0;
                            }
                            continue;
                        }
                        // A revive (-100) also reaches fallen members, and resetMember then stands
                        // them up and restores their reward.
                        if (PartyState.currentStats[partyIds[member]][2] > 0 || selectedSkill == -100) {
                            addPopupForAction(member, -1, false, false, onEnemies, hitCount == 0);
                        }
                        if (selectedSkill == -100) {
                            resetMember(member, true);
                        }
                    }
                }
                setSkillEffect(false);
                endTurn(actingMember, true);
                hitCount++;
            }
        } else if (actors[actingMember].everyNTicks(1)) {
            for (byte member = 0; member < partyCount; member++) {
                if ((selectedParty == 100 || selectedParty == member)
                        && (PartyState.currentStats[partyIds[member]][2] > 0 || selectedSkill == -100)) {
                    addPopupForAction(member, -1, false, false, onEnemies, hitCount == 0);
                }
            }
            setSkillEffect(false);
            endTurn(actingMember, true);
            hitCount++;
        }
    }

    /**
     * Applies a status effect. From a member skill, skill column 8 is the kind, and it lands on
     * the enemy or, for kind 4, on the member slot passed in; otherwise an enemy inflicts its own
     * kind on a member. The frame count comes from PartyState.maxValues[kind] and the strength
     * from costTable[kind][level].
     */
    private void applyStatusEffect(boolean fromSkill, int level, int member, int enemy, boolean enemySkill) {
        if (fromSkill) {
            if (selectedSkill > -1) {
                if (PartyState.skillStats[selectedSkill][8] == 0) {
                    enemyEffects[enemy][0] = PartyState.maxValues[0];
                    enemyEffects[enemy][1] = PartyState.costTable[0][level];
                } else if (PartyState.skillStats[selectedSkill][8] == 4) {
                    // Kind 4 speeds the gauge and cancels the slow pair; kind 1 on an enemy does
                    // the opposite.
                    partyEffects[member][8] = PartyState.maxValues[4];
                    partyEffects[member][9] = PartyState.costTable[4][level];
                    partyEffects[member][2] = 0;
                    partyEffects[member][3] = 0;
                } else if (PartyState.skillStats[selectedSkill][8] == 1) {
                    enemyEffects[enemy][2] = PartyState.maxValues[1];
                    enemyEffects[enemy][3] = PartyState.costTable[1][level];
                    enemyEffects[enemy][8] = 0;
                    enemyEffects[enemy][9] = 0;
                } else if (PartyState.skillStats[selectedSkill][8] == 2) {
                    enemyEffects[enemy][4] = PartyState.maxValues[2];
                    enemyEffects[enemy][5] = PartyState.costTable[2][level];
                } else if (PartyState.skillStats[selectedSkill][8] == 3) {
                    enemyEffects[enemy][6] = PartyState.maxValues[3];
                    enemyEffects[enemy][7] = PartyState.costTable[3][level];
                } else if (PartyState.skillStats[selectedSkill][8] == 5) {
                    enemyEffects[enemy][10] = PartyState.costTable[5][level];
                } else if (PartyState.skillStats[selectedSkill][8] == 6) {
                    // Kind 6 pushes the gauge back by ten times the strength, not below 0.
                    enemyGauge[enemy] -= PartyState.costTable[6][level] * 10;
                    if (enemyGauge[enemy] < 0) {
                        enemyGauge[enemy] = 0;
                    }
                }
            }
        } else {
            // Plain enemy attacks use their column 7 kind with a 30 percent chance; boss skills
            // copy the skill's column 8 kind into column 15 and use a chance of 110, above the 0
            // to 100 range of the roll.
            int effectColumn = 7;
            int chance = 30;
            if (enemySkill) {
                effectColumn = 15;
                if (skillIndex > -1) {
                    enemyStats[enemy][15] = skillTable[bossIds[enemy]][skillIndex][8];
                } else {
                    enemyStats[enemy][15] = -1;
                }
                chance = 110;
            }
            if (MathUtil.randomRange(0, 100) < chance) {
                if (enemyStats[enemy][effectColumn] == 0) {
                    partyEffects[member][0] = PartyState.maxValues[0];
                    partyEffects[member][1] = PartyState.costTable[0][level];
                } else if (enemyStats[enemy][effectColumn] == 4) {
                    // Kind 4 from an enemy speeds up that enemy rather than hurting the member.
                    enemyEffects[enemy][8] = PartyState.maxValues[4];
                    enemyEffects[enemy][9] = PartyState.costTable[4][level];
                    enemyEffects[enemy][2] = 0;
                    enemyEffects[enemy][3] = 0;
                } else if (enemyStats[enemy][effectColumn] == 1) {
                    // Slow, defense-down and attack-down on a member replace each other: setting
                    // one clears the other two.
                    partyEffects[member][2] = PartyState.maxValues[1];
                    partyEffects[member][3] = PartyState.costTable[1][level];
                    partyEffects[member][4] = 0;
                    partyEffects[member][5] = 0;
                    partyEffects[member][6] = 0;
                    partyEffects[member][7] = 0;
                } else if (enemyStats[enemy][effectColumn] == 2) {
                    partyEffects[member][4] = PartyState.maxValues[2];
                    partyEffects[member][5] = PartyState.costTable[2][level];
                    partyEffects[member][2] = 0;
                    partyEffects[member][3] = 0;
                    partyEffects[member][6] = 0;
                    partyEffects[member][7] = 0;
                } else if (enemyStats[enemy][effectColumn] == 3) {
                    partyEffects[member][6] = PartyState.maxValues[3];
                    partyEffects[member][7] = PartyState.costTable[3][level];
                    partyEffects[member][2] = 0;
                    partyEffects[member][3] = 0;
                    partyEffects[member][4] = 0;
                    partyEffects[member][5] = 0;
                } else if (enemyStats[enemy][effectColumn] == 5) {
                    partyEffects[member][10] = PartyState.costTable[5][level];
                } else if (enemyStats[enemy][effectColumn] == 6) {
                    partyGauge[member] -= PartyState.costTable[6][level] * 10;
                    if (partyGauge[member] < 0) {
                        partyGauge[member] = 0;
                    }
                }
                // Places icons for the member's active effects at the bottom right: icon 0 at
                // (275, 455) from the scroll origin, the others at (275, 471) with icon 4 beside
                // them at x 291.
                for (int effect = 0; effect < 6; effect++) {
                    if (partyEffects[member][effect << 1] > 0) {
                        if (effect == 0) {
                            statusIcons[effect].placeAt(TileMap.getScrollX() + 60 + 20 + 70 + 120 + 5,
                                    TileMap.getScrollY() + 480 - 25, (byte) effect);
                        } else {
                            statusIcons[effect].placeAt(TileMap.getScrollX() + 60 + 20 + 70 + 120 + 5,
                                    TileMap.getScrollY() + 480 - 25 + 16, (byte) effect);
                            statusIcons[4].placeAt(TileMap.getScrollX() + 60 + 20 + 70 + 120 + 16 + 5,
                                    TileMap.getScrollY() + 480 - 25 + 16, (byte) 4);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the shake on each render: while running, scroll X alternates between the origin and
     * origin + amount each frame; once shakeRunning is cleared it restores the origin and stops.
     * Returns whether a shake is still active.
     */
    private static boolean updateShake() {
        if (shaking) {
            if (shakeRunning) {
                TileMap.setScrollX(shakeOriginX + shakeAmount * (shakeTick % 2), false);
                shakeTick++;
                if (shakeTick > 9) {
                    shakeTick = 0;
                }
            } else {
                TileMap.setScrollX(shakeOriginX, true);
                shaking = false;
                shakeAmount = 0;
            }
        }
        return shaking;
    }

    /**
     * True when no enemy has HP above 0.
     */
    private boolean allEnemiesDead() {
        for (int enemy = 0; enemy < enemyCount; enemy++) {
            if (enemyStats[enemy][2] > 0) {
                return false;
            }
        }
        return true;
    }

    private boolean allMembersDown() {
        for (int member = 0; member < partyCount; member++) {
            if (PartyState.currentStats[partyIds[member]][2] > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Advances each living member's gauge one tick and gives the first to reach 1000 its turn,
     * scanning in slot order so slot 0 wins ties. The rate is speed, minus the slow strength or
     * plus the haste strength, and nothing while pair 5 is active. Example: speed 40 reaches 1000
     * in 25 ticks; slowed by 10 it needs 34 (34 * 30 = 1020).
     */
    private boolean updateMemberGauges() {
        for (int member = 0; member < partyCount; member++) {
            if (PartyState.currentStats[partyIds[member]][2] > 0) {
                if (partyEffects[member][10] > 0) {
                    partyGauge[member] += 0;
                } else if (partyEffects[member][2] > 0) {
                    partyGauge[member] += partySpeed[member] - partyEffects[member][3];
                } else if (partyEffects[member][8] > 0) {
                    partyGauge[member] += partySpeed[member] + partyEffects[member][9];
                } else {
                    partyGauge[member] += partySpeed[member];
                }
                if (partyGauge[member] >= 1000) {
                    // Damage over time on a member lands when its turn comes; if it kills, the
                    // turn is lost and the battle goes back to the gauges or to defeat, with the
                    // full gauge skipped because HP is 0.
                    if (partyEffects[member][1] > 0) {
                        addDamagePopup(actors[member], true, partyEffects[member][1]);
                        PartyState.currentStats[partyIds[member]][2] -= partyEffects[member][1];
                        if (PartyState.currentStats[partyIds[member]][2] <= 0) {
                            PartyState.currentStats[partyIds[member]][2] = 0;
                            actors[member].setDirection((byte) 6);
                            rewards[member] = 0;
                            levelUps[member] = 0;
                            partyEffects[member][0] = 0;
                            partyEffects[member][1] = 0;
                            if (allMembersDown()) {
                                setState(12);
                                return false;
                            }
                            setState(-1);
                            return false;
                        }
                    }
                    // Opening the turn: the slot becomes both selection and acting member, the
                    // first living enemy is preselected, and MP orbs start flying to the member's
                    // bar.
                    selectedParty = member;
                    computeFormation();
                    actingMember = selectedParty;
                    findAliveEnemy(0, 1);
                    startOrbs(selectedParty);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Advances each living enemy's gauge and effect timers one tick and returns true for the first
     * to reach 1000, after choosing a living target for it. Damage over time hits when the pair-0
     * timer ends in 1, so a 50-frame effect hits at 41, 31, 21, 11 and 1.
     */
    private boolean updateEnemyGauges() {
        for (byte enemy = 0; enemy < enemyCount; enemy++) {
            if (enemyStats[enemy][2] > 0) {
                if (enemyEffects[enemy][10] > 0) {
                    enemyGauge[enemy] += 0;
                } else if (enemyEffects[enemy][2] > 0) {
                    enemyGauge[enemy] += enemySpeed[enemy] - enemyEffects[enemy][3];
                } else if (enemyEffects[enemy][8] > 0) {
                    enemyGauge[enemy] += enemySpeed[enemy] + enemyEffects[enemy][9];
                } else {
                    enemyGauge[enemy] += enemySpeed[enemy];
                }
                if (enemyEffects[enemy][0] > 0 && enemyEffects[enemy][0] % 10 == 1) {
                    addDamagePopup(actors[partyCount + enemy], false, enemyEffects[enemy][1]);
                    enemyStats[enemy][2] -= enemyEffects[enemy][1];
                    if (enemyStats[enemy][2] <= 0) {
                        enemyStats[enemy][2] = 0;
                        actors[partyCount + enemy].setPaused(false);
                        addPopupForAction(-1, enemy, true, true, true, false);
                        enemyEffects[enemy][0] = 0;
                        enemyEffects[enemy][1] = 0;
                        if (allEnemiesDead()) {
                            setState(11);
                            return false;
                        }
                        // A dead enemy skips its timers and gauge check this tick.
                        continue;
                    }
                }
                for (int i = 0; i < 6; i++) {
                    if (enemyEffects[enemy][i << 1] > 0) {
                        enemyEffects[enemy][i << 1]--;
                    }
                }
                if (enemyGauge[enemy] >= 1000) {
                    selectedEnemy = enemy;
                    // prevEnemy carries the acting enemy to endTurn.
                    prevEnemy = selectedEnemy;
                    // The target search starts at a random slot and moves forward to a living
                    // member.
                    findAliveMember(MathUtil.randomRange(0, partyCount - 1), 1);
                    actingMember = selectedParty;
                    computeFormation();
                    return true;
                }
            }
        }
        return false;
    }

    private boolean partyWiped() {
        for (int member = 0; member < partyCount; member++) {
            if (PartyState.currentStats[partyIds[member]][2] > 0) {
                return false;
            }
        }
        return true;
    }

    // Reuses the sprite of an earlier enemy of the same type.
    private boolean copyEnemySprite(int index) {
        // index is an actor index, so enemy types are compared at index - partyCount; the nearest
        // earlier match is copied.
        for (int other = index - 1; other >= partyCount; other--) {
            if (enemyTypes[index - partyCount] == enemyTypes[other - partyCount]) {
                actors[index] = Sprite.copyOf(actors[other]);
                return true;
            }
        }
        return false;
    }

    /**
     * Counts unlocked layout slots for a member id, reading the slots as ordered by unlock level:
     * the last slot whose level (skill column 7) is at or below the member's level decides.
     * Example: unlock levels 1, 5, 12, 20 and level 13 give 3.
     */
    private byte countLearnedSkills(int member) {
        for (byte slot = (byte) (skillSlotCount - 1); slot >= 0; slot--) {
            if (PartyState.getLevel(member) >= PartyState.skillStats[PartyState.layouts[member][slot]][7]) {
                return (byte) (slot + 1);
            }
        }
        return 0;
    }

    /**
     * Rolls a random enemy: level baseLevel plus -1 to 1 (at least 1), type from one of the two
     * stage picks (clamped to the table), then its stat row with attack (0) and HP (2) scaled by a
     * tenth for the level difference.
     */
    private void initEnemy(int enemy) {
        enemyLevels[enemy] = (byte) (baseLevel + MathUtil.randomRange(-1, 1));
        if (enemyLevels[enemy] < 1) {
            enemyLevels[enemy] = 1;
        }
        enemyTypes[enemy] = PartyState.stageEnemyTypes[MathUtil.randomRange(0, 1) == 0 ? enemyTypeA : enemyTypeB];
        if (enemyTypes[enemy] > rowCount - 1) {
            enemyTypes[enemy] = (byte) (rowCount - 1);
        }
        enemyNames[enemy] = enemyNameTable[enemyTypes[enemy]];
        enemyStats[enemy] = new int[statColumns];
        for (int stat = 0; stat < statColumns; stat++) {
            enemyStats[enemy][stat] = enemyStatTable[enemyTypes[enemy]][stat];
            if (stat == 0) {
                scaleEnemyStat(enemy, stat, baseLevel, enemyLevels[enemy]);
            }
            if (stat == 2) {
                scaleEnemyStat(enemy, stat, baseLevel, enemyLevels[enemy]);
            }
        }
        enemyActionBase[enemy] = 0;
    }

    /**
     * Sets up a boss from its row; the HP column is multiplied by 10, so a table value of 150
     * gives 1500 HP, and the level comes from column 11.
     */
    private void initBoss(int enemy) {
        enemyTypes[enemy] = bossIds[enemy];
        enemyNames[enemy] = bossNameTable[bossIds[enemy]];
        enemyStats[enemy] = new int[bossColumns];
        for (int stat = 0; stat < bossColumns; stat++) {
            enemyStats[enemy][stat] = bossStatTable[bossIds[enemy]][stat];
            if (stat == 2) {
                enemyStats[enemy][stat] *= 10;
            }
        }
        enemyActionBase[enemy] = 0;
        enemyLevels[enemy] = (byte) enemyStats[enemy][11];
    }

    // Sorts actors by y; when front is given, swaps it with the last examined entry.
    private void sortDrawOrder(int front) {
        int position = 0;
        byte last = 0;
        int lastPosition = 0;
        // Exchange sort ascending by y, so actors lower on the screen come later and are drawn on
        // top.
        for (int i = 0; i < partyCount + enemyCount - 1; i++) {
            for (int j = i + 1; j < partyCount + enemyCount; j++) {
                if (actors[drawOrder[j]].y < actors[drawOrder[i]].y) {
                    last = drawOrder[i];
                    drawOrder[i] = drawOrder[j];
                    drawOrder[j] = last;
                    lastPosition = i;
                } else {
                    last = drawOrder[j];
                    lastPosition = j;
                }
            }
        }
        // When the final comparison did not swap, last is the entry at the end of drawOrder and
        // lastPosition its index, so front trades places with it and is drawn last, over every
        // other actor.
        if (front != -1) {
            for (; position < partyCount + enemyCount; position++) {
                if (front == drawOrder[position] && front != last) {
                    drawOrder[position] = last;
                    drawOrder[lastPosition] = (byte) front;
                }
            }
        }
    }

    /**
     * Adds amount to a member stat and caps it at the member's maximum; there is no floor at 0,
     * and the heal call passes -value of a negative value, so it adds.
     */
    private void addStat(int member, int amount, int stat) {
        PartyState.currentStats[partyIds[member]][stat] += amount;
        if (PartyState.currentStats[partyIds[member]][stat] > PartyState.maxStats[partyIds[member]][stat]) {
            PartyState.currentStats[partyIds[member]][stat] = PartyState.maxStats[partyIds[member]][stat];
        }
    }

    /**
     * Returns to the gauge phase and spends 1000 of the actor's gauge, keeping any overflow: 1030
     * leaves 30, so a fast actor keeps its lead. isMember picks party or enemy gauges.
     */
    private void endTurn(int index, boolean isMember) {
        setState(-1);
        if (isMember) {
            if (partyGauge[index] >= 1000) {
                partyGauge[index] -= 1000;
            }
        } else if (enemyGauge[index] >= 1000) {
            enemyGauge[index] -= 1000;
        }
    }

    /**
     * Draws the bottom bar. Outside the gauge phase with one member selected it shows the
     * portraits from computeFormation, last slot first so slot 0 ends on top, plus the selected
     * member's bars and status icons; otherwise each member gets a 120-pixel panel with its slot
     * marker and bars.
     */
    private void drawPartyBar(Graphics graphics) {
        if (state != -1) {
            if (selectedParty != 100) {
                drawFrame(graphics, 0, 435, 360, 45);
                for (int member = partyCount - 1; member >= 0; member--) {
                    Painter.drawSprite(graphics, slotSprites[member], slotFlip[member], slotY[member] + 60, 480, 33);
                    if (selectedParty == member) {
                        Painter.drawSlotBars(graphics, 140, 442, partyIds[selectedParty], 98, 15526577, true, true);
                        drawStatusIcons(graphics, member);
                    }
                }
                return;
            }
            for (int member = 0; member < partyCount; member++) {
                drawFrame(graphics, member * 120, 435, 120, 45);
                // Marker strip cells are 16 pixels wide per slot; the marker sits 10 pixels into
                // the slot's column.
                Painter.drawSpriteClipped(graphics, barSlotImage, member * 16, 0, 16, 47, 0, slotX[member] * 120 + 10, 435);
                Painter.drawSlotBars(graphics, slotX[member] * 120, 442, partyIds[member], 90, 15526577, false, true);
            }
        } else {
            for (int member = 0; member < partyCount; member++) {
                drawFrame(graphics, member * 120, 435, 120, 45);
                Painter.drawSpriteClipped(graphics, barSlotImage, member * 16, 0, 16, 47, 0, slotX[member] * 120 + 10, 435);
                Painter.drawSlotBars(graphics, slotX[member] * 120, 442, partyIds[member], 90, 15526577, false, true);
            }
        }
    }

    /**
     * Draws the icons for the member's active effects where applyStatusEffect placed them; icon 4
     * is drawn along with any effect other than pair 0.
     */
    private void drawStatusIcons(Graphics graphics, int member) {
        if (PartyState.maxStats[partyIds[member]][2] > 0) {
            for (int effect = 0; effect < 6; effect++) {
                if (partyEffects[member][effect << 1] > 0) {
                    statusIcons[effect].draw(graphics);
                    if (effect != 0) {
                        statusIcons[4].draw(graphics);
                    }
                }
            }
        }
    }

    /**
     * Resolves an item in state 7 once the item overlay finishes its cycle:
     * PartyState.applyRecovery restores the target and the popup shows the amount from
     * calcActionValue. A revive item (12) also works on a fallen member and then stands it up with
     * resetMember.
     */
    private void updateItemAction(boolean showSprite) {
        if (overlaySprites != null && overlaySprites[0].everyNTicks(1)) {
            for (byte member = 0; member < partyCount; member++) {
                if (selectedParty == member) {
                    if (PartyState.currentStats[partyIds[member]][2] > 0 || itemEffect == 12) {
                        PartyState.applyRecovery(partyIds[member], itemIndex);
                        addPopupForAction(member, -1, false, false, showSprite, hitCount == 0);
                    }
                    if (itemEffect == 12) {
                        resetMember(member, true);
                    }
                }
            }
            setItemOverlay(false);
            endTurn(actingMember, true);
            hitCount++;
        }
    }

    /**
     * Steps through the result screens, one per CONFIRM once GameCanvas is ready. A pending new
     * skill comes first, then each level-up, which may find a new skill, then rewardCursor moves
     * on: member experience, index partyCount through showGoldGain, bonus entries up to
     * baseRewardCount, items up to rewardCount, then the soul branch or the scene change. Example
     * with two members and one drop: cursors 0 and 1 are members, 2 gold, 3 bonus, 4 the item.
     */
    private void handleRewards() {
        if (GameCanvas.wasKeyPressed(GameCanvas.CONFIRM) && GameCanvas.isReady()) {
            if (newSkill > -1) {
                GameCanvas.showNewSkill(partyIds[rewardCursor], newSkill);
                newSkill = -1;
            } else if (pendingLevelUps > 0) {
                memberLevels[rewardCursor]++;
                GameCanvas.showLevelUp(partyIds[rewardCursor], memberLevels[rewardCursor]);
                newSkill = findSkillForLevel(partyIds[rewardCursor], memberLevels[rewardCursor]);
                pendingLevelUps--;
            } else {
                rewardCursor++;
                if (rewardCursor < partyCount) {
                    GameCanvas.showExpGain(partyIds[rewardCursor], rewards[rewardCursor]);
                    // Level-ups for the member are queued only when it gained some.
                    if (levelUps[rewardCursor] > 0) {
                        pendingLevelUps = levelUps[rewardCursor];
                    }
                } else if (rewardCursor == partyCount) {
                    GameCanvas.showGoldGain(rewards[rewardCursor]);
                    // Boss ids from 12 up each map to a defeated flag numbered id - 12.
                    if (GameCanvas.bossBattle && bossIds[0] > 11) {
                        GameCanvas.markBossDefeated(bossIds[0] - 12);
                    }
                } else if (rewardCursor < baseRewardCount) {
                    GameCanvas.showBonusGain(rewards[rewardCursor]);
                    if (GameCanvas.bossBattle && bossIds[0] > 11) {
                        GameCanvas.markBossDefeated(bossIds[0] - 12);
                    }
                } else if (rewardCursor < rewardCount) {
                    if (PartyState.hasRoomFor(1)) {
                        Painter.showMessage("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3", 16711680);
                    } else if (GameCanvas.bossBattle) {
                        GameCanvas.addBossItem(rewards[rewardCursor], 1, false);
                    } else {
                        // Dropped items are one number split as id / 100 and id % 100, so 407
                        // gives 4 and 7.
                        GameCanvas.showItemReward((byte) (rewards[rewardCursor] / 100),
                                (byte) (rewards[rewardCursor] % 100), 1);
                    }
                } else if (GameCanvas.soulDropEnabled && MathUtil.randomRange(0, 100) < 100) {
                    Painter.showMessage("\u83b7\u5f97\u9b42", 3085102);
                    GameCanvas.soulCount++;
                } else {
                    GameCanvas.beginSceneTransition((byte) 14);
                }
            }
        }
    }

    /**
     * Starts the chosen skill: its action code (skill column 0) sends it to member selection (-1
     * the caster, -2 everyone) or enemy selection (1 the previous target, 2 everyone). A revive
     * skill (-100) needs a fallen member and starts the selection on one.
     */
    private void useSkill() {
        actionType = PartyState.skillStats[selectedSkill][0];
        if (selectedSkill == -100) {
            if (findDownedMember(0, 1) == -1) {
                Painter.showMessage("\u65e0\u590d\u6d3b\u5bf9\u8c61", 16711680);
            } else {
                actingMember = selectedParty;
                // Searching backwards from the current slot puts the cursor on a fallen member.
                selectedParty = findDownedMember(selectedParty, -1);
                setState(0);
            }
        } else {
            actingMember = selectedParty;
            prevEnemy = selectedEnemy;
            switch (actionType) {
                case -2:
                    selectedParty = 100;
                    setState(0);
                    break;
                case -1:
                    selectedParty = actingMember;
                    setState(0);
                    break;
                case 1:
                    selectedEnemy = prevEnemy;
                    setState(2);
                    break;
                case 2:
                    selectedEnemy = 100;
                    setState(2);
                    break;
                default:
                    break;
            }
        }
    }

    // Applies the current action and returns the shown amount (negative for healing).
    private int calcActionValue(int member, int enemy, boolean applyEffect) {
        int value = -1;
        int result = 0;
        // Cleared first so only the damage functions below can set the crit flag for this popup.
        critFlags[popupIndex] = false;
        switch (actionType) {
            case -2:
            case -1:
                // Heal skill: value is -1 - (skill value + (level - 1) * 11), so skill value 40 at
                // level 3 gives -63 and addStat adds 63 HP. With skill column 2 at 0 it stays -1,
                // adding 1 HP and showing no number.
                if (menuActions[menuIndex] == 1) {
                    if (PartyState.skillStats[selectedSkill][2] > 0) {
                        value = -1 - (PartyState.getSkillValue(selectedSkill) + (PartyState.getLevel(partyIds[member]) - 1) * 11);
                    }
                    if (applyEffect) {
                        applyStatusEffect(true, PartyState.counters[selectedSkill][0], member, enemy, false);
                    }
                    addStat(member, -value, 2);
                    result = value;
                    break;
                }
                // Items only compute the shown amount, a percent of max HP (effects 10, 12) or max
                // MP (11) taken negative; updateItemAction applies the recovery itself.
                if (menuActions[menuIndex] == 2) {
                    if (MenuScreen.items[itemIndex][4] != 10 && MenuScreen.items[itemIndex][4] != 12) {
                        if (MenuScreen.items[itemIndex][4] == 11) {
                            result = -(PartyState.maxStats[partyIds[selectedParty]][3] * MenuScreen.items[itemIndex][5] / 100);
                        }
                        break;
                    }
                    result = -(PartyState.maxStats[partyIds[selectedParty]][2] * MenuScreen.items[itemIndex][5] / 100);
                }
                break;
            case 0:
                // Plain attack: a roll under the enemy's dodge column 4 misses with 0; otherwise
                // damage is divided by the member's divisor.
                if (MathUtil.randomRange(0, 100) >= enemyStats[enemy][4]) {
                    result = calcAttackDamage(member, enemy) / PartyState.damageDivisors[partyIds[member]];
                }
                reduceEnemyHp(enemy, result);
                break;
            case 1:
            case 2:
                // Damage skill: skill value + (level - 1) * 11, so 40 at level 3 deals 62; with
                // column 2 at 0 value stays -1.
                if (PartyState.skillStats[selectedSkill][2] > 0) {
                    value = PartyState.getSkillValue(selectedSkill) + (PartyState.getLevel(partyIds[member]) - 1) * 11;
                }
                if (applyEffect) {
                    applyStatusEffect(true, PartyState.counters[selectedSkill][0], member, enemy, false);
                }
                reduceEnemyHp(enemy, value);
                result = value;
                break;
            case 10:
                // Enemy attack: the member's column 4 is its dodge chance; a hit is divided by the
                // enemy's column 10, and the status level is enemy level / 10.
                if (MathUtil.randomRange(0, 100) >= PartyState.currentStats[partyIds[member]][4]) {
                    result = calcPhysicalDamage(member, enemy) / enemyStats[enemy][10];
                    if (applyEffect) {
                        applyStatusEffect(false, enemyLevels[enemy] / 10, member, enemy, false);
                    }
                }
                applyDamage(member, result);
                break;
            case 11:
            case 12:
                {
                    // Boss skill: fixed damage from skill column 2, with no dodge roll.
                    short damage = skillTable[bossIds[selectedEnemy]][skillIndex][2];
                    if (applyEffect) {
                        applyStatusEffect(false, enemyLevels[enemy] / 10, member, enemy, true);
                    }
                    applyDamage(member, damage);
                    result = damage;
                    break;
                }
            default:
                break;
        }
        return result;
    }

    /**
     * Starts the MP orbs for a member: one orb per point of stat column 7, each at (230, 50) with
     * a speed of 3 to 12 in x and y against a random sign. drawOrbs adds the sign each frame, so
     * each velocity decays to exactly 0: -7 with sign +1 reaches 0 after 7 frames.
     */
    private void startOrbs(int member) {
        orbTick = 0;
        lastOrbSoundTick = 0;
        orbProgress = -1;
        orbMember = member;
        orbTargetX = slotX[member] * 120 + 13;
        orbTargetY = 475;
        orbCount = PartyState.currentStats[partyIds[member]][7];
        orbs = new int[orbCount][7];
        for (int i = 0; i < orbCount; i++) {
            orbs[i][5] = (MathUtil.randomRange(0, 1) << 1) - 1;
            orbs[i][6] = (MathUtil.randomRange(0, 1) << 1) - 1;
            orbs[i][0] = 230;
            orbs[i][1] = 50;
            orbs[i][2] = -orbs[i][5] * MathUtil.randomRange(3, 12);
            orbs[i][3] = -orbs[i][6] * MathUtil.randomRange(3, 12);
            orbs[i][4] = 0;
        }
    }

    /**
     * HP bars 30 pixels long above each living enemy, filled hp * 30 / maxHp, so 45 of 90 HP fills
     * 15.
     */
    private void drawEnemyHpBars(Graphics graphics) {
        for (int enemy = 0; enemy < enemyCount; enemy++) {
            if (enemyStats[enemy][2] > 0) {
                Painter.drawGradientBox(graphics, actors[partyCount + enemy].x - TileMap.getScrollX() - 38,
                        actors[partyCount + enemy].y - TileMap.getScrollY() - barYOffset[enemy] - 5, 5,
                        GameText.gaugeColors[0], GameText.gaugeColors[1], enemyStats[enemy][2] * 30 / maxHp[enemy], 30);
            }
        }
    }

    /**
     * Draws the turn timeline at height y: each gauge / 10, capped at 100, gives a marker x from
     * 130 to 230, with members and enemies on different anchors. While targets are chosen the
     * acting member's marker sits at the end (230) and the chosen targets' markers bob with
     * blinkTick.
     */
    private void drawGauges(Graphics graphics, int y) {
        Painter.setFullClip(graphics);
        Painter.drawSprite(graphics, rimImage, 0, 180, y, 3);
        for (int member = 0; member < partyCount; member++) {
            if (PartyState.currentStats[partyIds[member]][2] > 0) {
                int progress = partyGauge[member] / 10;
                Image image = gaugeImages[partyIds[member]];
                if (progress > 100) {
                    progress = 100;
                }
                Painter.drawSprite(graphics, image, 0, progress + 130, y, 33);
            }
        }
        for (int enemy = 0; enemy < enemyCount; enemy++) {
            if (enemyStats[enemy][2] > 0) {
                int progress = enemyGauge[enemy] / 10;
                Image image = gaugeImages[3];
                if (progress > 100) {
                    progress = 100;
                }
                Painter.drawSprite(graphics, image, 0, progress + 130, y, 17);
            }
        }
        switch (state) {
            case 0:
                Painter.drawSprite(graphics, gaugeImages[partyIds[actingMember]], 0, 230, y - (blinkTick >> 3), 33);
                if (actionType != -100) {
                    for (int member = 0; member < partyCount; member++) {
                        if (selectedParty == member || selectedParty == 100) {
                            int progress = partyGauge[member] / 10;
                            Image image = gaugeImages[partyIds[member]];
                            if (progress > 100) {
                                progress = 100;
                            }
                            Painter.drawSprite(graphics, image, 0, progress + 130, y - (blinkTick >> 3), 33);
                        }
                    }
                }
                break;
            case 2:
                Painter.drawSprite(graphics, gaugeImages[partyIds[actingMember]], 0, 230, y - (blinkTick >> 3), 33);
                for (int enemy = 0; enemy < enemyCount; enemy++) {
                    if (enemyStats[enemy][2] > 0 && (selectedEnemy == enemy || selectedEnemy == 100)) {
                        int progress = enemyGauge[enemy] / 10;
                        Image image = gaugeImages[3];
                        if (progress > 100) {
                            progress = 100;
                        }
                        Painter.drawSprite(graphics, image, 0, progress + 130, y + (blinkTick >> 3), 17);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the enemy table from /d/<name>.hy: an unsigned byte of rows, each row's name as a
     * short length and that many shorts, then a byte of columns and rows * columns shorts. An
     * IOException is swallowed, leaving what was read.
     */
    public static void loadStatTable(String name) {
        try {
            DataInputStream stream = new DataInputStream(MIDPHelper.getResourceAsStream(name.getClass(),
                    new StringBuffer().append("/d/").append(name).append(".hy").toString()));
            // rowCount is replaced here, so initEnemy's clamp follows the loaded table.
            rowCount = stream.readUnsignedByte();
            enemyNameTable = new short[rowCount][];
            for (int row = 0; row < rowCount; row++) {
                short length = stream.readShort();
                enemyNameTable[row] = new short[length];
                for (int i = 0; i < length; i++) {
                    enemyNameTable[row][i] = stream.readShort();
                }
            }
            statColumns = stream.readByte();
            enemyStatTable = new short[rowCount][statColumns];
            for (int row = 0; row < rowCount; row++) {
                for (int column = 0; column < statColumns; column++) {
                    enemyStatTable[row][column] = stream.readShort();
                }
            }
            stream.close();
            System.gc();
        } catch (IOException ignored) {
        }
    }

    /**
     * Resolves a boss skill in state 7: each canAct signal of the last overlay hits every targeted
     * living member, and the skill ends when the overlay effectEndOffset from the end finishes its
     * cycle, then checks for defeat or ends the enemy's turn.
     */
    private void updateEnemySkillAction(boolean showSprite) {
        if (EntityCollision.canAct(overlaySprites[effectCount - 1])) {
            for (byte member = 0; member < partyCount; member++) {
                if ((selectedParty == 100 || selectedParty == member) && PartyState.currentStats[partyIds[member]][2] > 0) {
                    addPopupForAction(member, prevEnemy, false, false, showSprite, hitCount == 0);
                }
            }
            hitCount++;
        }
        for (int i = 0; i < effectCount; i++) {
            if (overlaySprites[i].everyNTicks(1)) {
                overlaySprites[i].setPaused(false);
            }
        }
        if (overlaySprites[effectCount - effectEndOffset].everyNTicks(1)) {
            flashScreen = false;
            shakeRunning = false;
            setEnemySkillEffect(false);
            effectEndOffset = 1;
            if (allMembersDown()) {
                setState(12);
            } else {
                endTurn(prevEnemy, false);
            }
        }
    }

    /**
     * Starts a shake of amount pixels from the current scroll; updateShake runs it on each render.
     */
    private static void startShake(int amount) {
        shaking = true;
        shakeRunning = true;
        shakeAmount = amount;
        shakeOriginX = TileMap.getScrollX();
    }

    /**
     * Header line: while choosing members the selected member's label and level, while choosing
     * enemies the enemy's name, level and HP; a selection of 100, past the count, shows a shared
     * text instead, and other states show headerText.
     */
    private void drawHeader(Graphics graphics) {
        if (state == 0) {
            if (selectedParty > partyCount) {
                Painter.drawGlyphString(graphics, GameAssets.zoneTables[93], 10, 12, 15526577, 0);
            } else {
                Painter.drawGlyphString(graphics, GameAssets.zoneTables[PartyState.memberLabels[partyIds[selectedParty]]], 10, 12,
                        15526577, 0);
                Painter.drawGlyphString(graphics, GameAssets.zoneTables[19], 58, 12, 15526577, 0);
                MenuScreen.drawValue(graphics, PartyState.getLevel(partyIds[selectedParty]), 84, 12, 0);
            }
        } else if (state == 2) {
            if (selectedEnemy > enemyCount) {
                Painter.drawGlyphString(graphics, GameAssets.zoneTables[93], 10, 12, 15526577, 0);
            } else {
                Painter.drawGlyphString(graphics, enemyNames[selectedEnemy], 10, 12, 15526577, 0);
                Painter.drawGlyphString(graphics, GameAssets.zoneTables[19], 70, 12, 15526577, 0);
                MenuScreen.drawValue(graphics, enemyLevels[selectedEnemy], 96, 12, 0);
                Painter.drawGlyphString(graphics, GameAssets.zoneTables[20], 118, 12, 15526577, 0);
                MenuScreen.drawValue(graphics, enemyStats[selectedEnemy][2], 144, 12, 0);
            }
        } else {
            Painter.drawGlyphString(graphics, GameAssets.zoneTables[headerText], 10, 12, 15526577, 0);
        }
        drawFrame(graphics, 0, 0, 360, 32);
    }

    /**
     * Draws the skill list: three rows from skillScroll, 27 pixels apart, and a scroll gauge.
     * Unlocked rows show the skill name, highlighted at the cursor, locked ones a shared unknown
     * label; below, a locked cursor row shows its unlock level and an unlocked one the description
     * lines PartyState prepared in selectSkillRow.
     */
    private void drawSkillList(Graphics graphics, int member) {
        Painter.drawStyledPanel(graphics, 81, 153, 198, 174, 2);
        Painter.drawStyledPanel(graphics, 86, 239, 188, 84, 2);
        Painter.drawGauge(graphics, 262, 158, 73, skillSlotCount, skillCursor);
        for (int slot = skillScroll; slot < skillScroll + 3; slot++) {
            Painter.drawStyledPanel(graphics, 105, (slot - skillScroll) * 27 + 158, 136, 26, skillCursor == slot ? 0 : 2);
            if (slot >= learnedSkillCount) {
                Painter.drawGlyphString(graphics, GameAssets.zoneTables[PartyState.skillLabels[PartyState.unknownSkill]], 173,
                        (slot - skillScroll) * 27 + 172, 11184810, 3);
            } else {
                Painter.drawGlyphString(graphics,
                        GameAssets.zoneTables[PartyState.skillLabels[PartyState.layouts[partyIds[member]][slot]]], 173,
                        (slot - skillScroll) * 27 + 178, skillCursor == slot ? 3085102 : 15526577, 33);
            }
        }
        if (skillCursor >= learnedSkillCount) {
            Painter.drawText(graphics, new StringBuffer().append("\u4e60\u5f97\u7b49\u7ea7:")
                    .append(PartyState.skillStats[PartyState.layouts[partyIds[member]][skillCursor]][7])
                    .append("\u7ea7").toString(), 180, 283, 3, 15526577);
        } else {
            for (int line = 0; line < PartyState.descriptionLines.length; line++) {
                Painter.drawText(graphics, PartyState.descriptionLines[line], 180, line * 27 + (256 - GameText.halfFontHeight), 17,
                        15526577);
            }
        }
    }

    /**
     * Draws a frame of 16-pixel tiles: the edges repeat width / 16 and height / 16 times (360
     * gives 22 tiles), and the four corners are drawn last with their own transforms so they cover
     * the edge tiles.
     */
    private static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        Painter.setFullClip(graphics);
        for (int i = 0; i < width >> 4; i++) {
            Painter.drawSpriteClipped(graphics, GameAssets.exitImage, 16, 0, 16, 16, 0, x + i * 16, y);
            Painter.drawSpriteClipped(graphics, GameAssets.exitImage, 16, 0, 16, 16, 16384, x + i * 16, y + height - 16);
        }
        for (int i = 0; i < height >> 4; i++) {
            Painter.drawSpriteClipped(graphics, GameAssets.exitImage, 32, 0, 16, 16, 0, x, y + i * 16);
            Painter.drawSpriteClipped(graphics, GameAssets.exitImage, 32, 0, 16, 16, 8192, x + width - 16, y + i * 16);
        }
        Painter.drawSpriteClipped(graphics, GameAssets.exitImage, 0, 0, 16, 16, 0, x, y);
        Painter.drawSpriteClipped(graphics, GameAssets.exitImage, 0, 0, 16, 16, 8192, x + width - 16, y);
        Painter.drawSpriteClipped(graphics, GameAssets.exitImage, 0, 0, 16, 16, 16384, x, y + height - 16);
        Painter.drawSpriteClipped(graphics, GameAssets.exitImage, 0, 0, 16, 16, 24576, x + width - 16, y - 16 + height);
    }

    /**
     * Reads the boss table in the same layout as loadStatTable into the boss arrays.
     */
    public static void loadBossTable(String name) {
        try {
            DataInputStream stream = new DataInputStream(MIDPHelper.getResourceAsStream(name.getClass(),
                    new StringBuffer().append("/d/").append(name).append(".hy").toString()));
            bossRows = stream.readUnsignedByte();
            bossNameTable = new short[bossRows][];
            for (int row = 0; row < bossRows; row++) {
                short length = stream.readShort();
                bossNameTable[row] = new short[length];
                for (int i = 0; i < length; i++) {
                    bossNameTable[row][i] = stream.readShort();
                }
            }
            bossColumns = stream.readByte();
            bossStatTable = new short[bossRows][bossColumns];
            for (int row = 0; row < bossRows; row++) {
                for (int column = 0; column < bossColumns; column++) {
                    bossStatTable[row][column] = stream.readShort();
                }
            }
            stream.close();
            System.gc();
        } catch (IOException ignored) {
        }
    }

    /**
     * With true, puts the cursor on position 1 (the centre, plain attack) and saves it, as at the
     * start of each member turn; with false, returns it to the position saved when the action was
     * chosen.
     */
    private void resetMenu(boolean toSkill) {
        if (toSkill) {
            menuIndex = 1;
            savedMenuIndex = 1;
            setMenuMessage();
        } else {
            menuIndex = savedMenuIndex;
            setMenuMessage();
        }
    }

    /**
     * Switches the battle phase and runs its entry work; calling it with the current state, as the
     * target handlers do, repeats that work. The gauge phase, menu, victory and defeat clear the
     * chosen skill, item effect and boss skill so none carries into the next turn.
     */
    private void setState(int newState) {
        this.state = newState;
        switch (this.state) {
            case -1:
                selectedSkill = -1;
                itemEffect = -1;
                skillIndex = -1;
                headerText = 95;
                break;
            case 0:
                if (selectedParty <= partyCount) {
                    new StringBuffer().append(PartyState.labelTexts[partyIds[selectedParty]]).append("[\u7b49\u7ea7: ")
                            .append(PartyState.getLevel(partyIds[selectedParty])).append("]").toString();
                }
                break;
            case 1:
                selectedSkill = -1;
                itemEffect = -1;
                skillIndex = -1;
                break;
            case 2:
                if (selectedEnemy <= enemyCount) {
                    new StringBuffer().append(enemyNames[selectedEnemy]).append("[\u7b49\u7ea7:")
                            .append(enemyLevels[selectedEnemy]).append("][\u751f\u547d:")
                            .append(enemyStats[selectedEnemy][2]).append("]").toString();
                }
                break;
            case 3:
                // Entering the skill list puts the cursor on row 0 and selects it, so skillCost is
                // ready before any key.
                skillScroll = 0;
                skillCursor = 0;
                learnedSkillCount = countLearnedSkills(partyIds[selectedParty]);
                selectSkillRow();
                headerText = 91;
                break;
            case 5:
                headerText = 80;
                revivedMember = -1;
                break;
            case 6:
                headerText = 92;
                break;
            case 7:
                // Hit counting restarts for each new action.
                hitCount = 0;
                headerText = 94;
                break;
            case 8:
                hitCount = 0;
                headerText = 94;
                break;
            case 11:
                // Rewards are built once, on entry to victory.
                prepareRewards();
                victory = true;
                pendingLevelUps = -1;
                newSkill = -1;
                selectedSkill = -1;
                itemEffect = -1;
                skillIndex = -1;
                headerText = 89;
                break;
            case 12:
                defeatHandled = false;
                selectedSkill = -1;
                itemEffect = -1;
                skillIndex = -1;
                headerText = 90;
                Painter.showMessage("\u5168\u519b\u9635\u4ea1", 3085102);
                break;
            default:
                break;
        }
    }

    /**
     * Draws actors in drawOrder, then overlays from last to first so overlay 0 ends on top, then
     * popups. Popup timers count down here, so a popup lasts its count in rendered frames.
     */
    private void drawBattleScene(Graphics graphics) {
        for (int i = 0; i < partyCount + enemyCount; i++) {
            actors[drawOrder[i]].draw(graphics);
        }
        drawEnemyHpBars(graphics);
        if (overlaySprites != null) {
            for (int i = effectCount - 1; i >= 0; i--) {
                overlaySprites[i].draw(graphics);
            }
        }
        for (int i = 0; i < 10; i++) {
            popupSprites[i].draw(graphics);
            if (popupSprites[i].everyNTicks(1)) {
                popupSprites[i].setPaused(false);
            }
            if (popups[i][0] > 0) {
                drawPopup(graphics, i);
                popups[i][0]--;
            }
        }
    }

    /**
     * With false, removes any overlay and returns all actors to their formation spots, idle or
     * fallen. With true, sets up a member skill: overlays only for sprite ids from 105 (skill
     * column 3), at least one per target for all-target skills, flash and shake by column 12, then
     * the caster's move (column 5) and the MP cost, which is paid here when the skill is
     * confirmed.
     */
    private void setSkillEffect(boolean show) {
        if (!show) {
            if (overlaySprites != null) {
                overlaySprites = null;
                System.gc();
            }
            sortDrawOrder(-1);
            for (int member = 0; member < partyCount; member++) {
                actors[member].placeAt(centerX + positions[partyCount - 1][member][0],
                        centerY + positions[partyCount - 1][member][1],
                        PartyState.currentStats[partyIds[member]][2] > 0 ? (byte) 0 : (byte) 6);
                actors[member].setPaused(true);
            }
            for (int index = partyCount; index < partyCount + enemyCount; index++) {
                actors[index].placeAt(centerX - positions[enemyCount - 1][index - partyCount][0],
                        centerY + positions[enemyCount - 1][index - partyCount][1],
                        enemyStats[index - partyCount][2] > 0 ? (byte) 0 : (byte) 6);
            }
            if (selectedSkill == -100) {
                actors[selectedParty].setDirection((byte) 0);
            }
            return;
        }
        if (PartyState.skillStats[selectedSkill][3] >= 105) {
            effectCount = PartyState.skillStats[selectedSkill][11];
            switch (actionType) {
                case -2:
                    if (effectCount <= partyCount) {
                        effectCount = partyCount;
                    }
                    break;
                case 2:
                    if (effectCount <= enemyCount) {
                        effectCount = enemyCount;
                    }
                    break;
                default:
                    break;
            }
            overlaySprites = new Sprite[effectCount];
            for (int i = 0; i < effectCount; i++) {
                if (i == 0) {
                    overlaySprites[i] = GameAssets.loadSprite(PartyState.skillStats[selectedSkill][3]);
                } else {
                    overlaySprites[i] = Sprite.copyOf(overlaySprites[0]);
                }
            }
            if (PartyState.skillStats[selectedSkill][12] == 0 || PartyState.skillStats[selectedSkill][12] == 2) {
                flashScreen = true;
            }
            if (PartyState.skillStats[selectedSkill][12] == 1 || PartyState.skillStats[selectedSkill][12] == 2) {
                startShake(5);
            }
            // When the overlays fit the targets, the first overlay is placed on the target area
            // now; larger counts are placed one by one later by advanceAnimation.
            if (effectCount <= partyCount || effectCount <= enemyCount) {
                switch (actionType) {
                    case -2:
                        overlaySprites[0].placeAt(centerX + positions[2][0][0], centerY + positions[2][0][1],
                                (byte) PartyState.skillStats[selectedSkill][4]);
                        break;
                    case -1:
                        overlaySprites[0].placeAt(actors[selectedParty].x, actors[selectedParty].y,
                                (byte) PartyState.skillStats[selectedSkill][4]);
                        break;
                    case 1:
                        overlaySprites[0].placeAt(actors[partyCount + selectedEnemy].x, actors[partyCount + selectedEnemy].y,
                                (byte) PartyState.skillStats[selectedSkill][4]);
                        break;
                    case 2:
                        overlaySprites[0].placeAt(centerX - positions[2][0][0], centerY + positions[2][0][1],
                                (byte) PartyState.skillStats[selectedSkill][4]);
                        break;
                    default:
                        break;
                }
                for (int i = 0; i < effectCount; i++) {
                    overlaySprites[i].setPaused(true);
                }
            }
        }
        // Column 5 is the caster's move: -1 none, 0 animate in place with pose column 6, 1 jump
        // onto the enemy, 2 jump to the front enemy spot and be drawn in front; any value other
        // than 0 unpauses all members.
        if (PartyState.skillStats[selectedSkill][5] != 0) {
            for (int member = 0; member < partyCount; member++) {
                actors[member].setPaused(false);
            }
        }
        switch (PartyState.skillStats[selectedSkill][5]) {
            case -1:
                sortDrawOrder(-1);
                break;
            case 0:
                actors[actingMember].setDirection((byte) PartyState.skillStats[selectedSkill][6]);
                actors[actingMember].setPaused(true);
                sortDrawOrder(-1);
                break;
            case 1:
                actors[actingMember].placeAt(actors[partyCount + selectedEnemy].x, actors[partyCount + selectedEnemy].y + 1,
                        (byte) PartyState.skillStats[selectedSkill][6]);
                actors[actingMember].setPaused(true);
                sortDrawOrder(-1);
                break;
            case 2:
                actors[actingMember].placeAt(centerX - positions[2][0][0], positions[2][0][1] + centerY + 1,
                        (byte) PartyState.skillStats[selectedSkill][6]);
                actors[actingMember].setPaused(true);
                sortDrawOrder(actingMember);
                break;
            default:
                break;
        }
        PartyState.currentStats[partyIds[actingMember]][3] -= skillCost;
    }

    /**
     * Builds a battle: clears all status effects, reads the party, picks the enemies and sizes
     * rewards, then loads images and sprites. partyCount must be known before the reward arrays
     * and images, and enemyCount before createSprites.
     */
    private void initBattle() {
        int maxEnemies = 2;
        centerX = TileMap.getScrollX() + 180;
        centerY = TileMap.getScrollY() + 240;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 12; j++) {
                enemyEffects[i][j] = 0;
                partyEffects[i][j] = 0;
            }
        }
        collectParty();
        if (GameCanvas.bossBattle) {
            enemyCount = bossCount;
        } else {
            setDropChance();
            // Random battles have 1 to 3 enemies with two or more members, otherwise 1 to 2.
            enemyCount = (byte) MathUtil.randomRange(1, partyCount >= 2 ? 3 : maxEnemies);
            enemyTypeA = (byte) MathUtil.randomRange(0, PartyState.enemyTypeCount - 1);
            enemyTypeB = (byte) MathUtil.randomRange(0, PartyState.enemyTypeCount - 1);
        }
        if (GameCanvas.bossBattle) {
            // Rewards hold one entry per member plus one more, and a bonus entry in boss battles
            // or when the drop roll is 35 or less.
            rewards = new int[partyCount + 2];
        } else {
            dropRoll = MathUtil.randomRange(0, 100);
            if (dropRoll <= 35) {
                rewards = new int[partyCount + 2];
            } else {
                rewards = new int[partyCount + 1];
            }
        }
        baseRewardCount = (byte) rewards.length;
        levelUps = new byte[partyCount];
        memberLevels = new byte[partyCount];
        loadBattleImages();
        createSprites();
    }

    /**
     * Loads the battle images. Icon images are loaded only when null, which lets unloadBattle keep
     * two of them; it ends by computing the portrait formation for the selected member.
     */
    private void loadBattleImages() {
        backgroundImage = GameAssets.loadCompressedImage(new StringBuffer().append("/f/").append(TileMap.tilesetName).toString());
        uiImage = GameAssets.loadCompressedImage("/f/ui");
        for (int i = 0; i < gaugeImages.length; i++) {
            gaugeImages[i] = GameAssets.loadCompressedImage(new StringBuffer().append("/f/bh").append(i).toString());
        }
        for (int i = 0; i < GameAssets.iconImages.length; i++) {
            if (GameAssets.iconImages[i] == null) {
                GameAssets.iconImages[i] = GameAssets.loadCompressedImage(new StringBuffer().append("/f/n").append(i).toString());
            }
        }
        for (int i = 0; i < statusIcons.length; i++) {
            if (i == 0) {
                statusIcons[i] = GameAssets.loadSprite(205);
            } else {
                statusIcons[i] = Sprite.copyOf(statusIcons[0]);
            }
            statusIcons[i].setDirection((byte) i);
            statusIcons[i].setPaused(true);
        }
        rimImage = GameAssets.loadCompressedImage("/f/r");
        barSlotImage = GameAssets.loadCompressedImage("/f/n");
        for (int member = 0; member < partyCount; member++) {
            headPortraits[member] = GameAssets.loadCompressedImage(new StringBuffer().append("/f/h").append(partyIds[member]).toString());
            memberBanners[member] = GameAssets.loadCompressedImage(new StringBuffer().append("/f/ah").append(partyIds[member]).toString());
        }
        computeFormation();
    }

    /**
     * Creates the cursor, popups and actors. Member sprites are id + 101; each enemy is
     * initialised before its sprite so copyEnemySprite can compare types and reuse a sprite
     * already loaded.
     */
    private void createSprites() {
        cursorSprite = GameAssets.loadSprite(100);
        // The cursor frame depends on canAfford(1), which also decides whether menu position 0 is
        // offered.
        cursorSprite.placeAt(centerX, centerY, GameCanvas.canAfford(1) ? (byte) 1 : (byte) 0);
        cursorSprite.setPaused(true);
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < popups[i].length; j++) {
                popups[i][j] = 0;
            }
            critFlags[i] = false;
        }
        popupIndex = 0;
        for (int i = 0; i < 10; i++) {
            if (i == 0) {
                popupSprites[i] = GameAssets.loadSprite(104);
            } else {
                popupSprites[i] = Sprite.copyOf(popupSprites[0]);
            }
            popupSprites[i].setPaused(false);
        }
        actors = new Sprite[partyCount + enemyCount];
        drawOrder = new byte[partyCount + enemyCount];
        for (int member = 0; member < partyCount; member++) {
            // Gauges start at a random 0 to 500 so the first turns are staggered.
            partyGauge[member] = MathUtil.randomRange(0, 500);
            partySpeed[member] = PartyState.maxStats[partyIds[member]][5];
            actors[member] = GameAssets.loadSprite((byte) (partyIds[member] + 100 + 1));
            actors[member].placeAt(centerX + positions[partyCount - 1][member][0],
                    centerY + positions[partyCount - 1][member][1],
                    PartyState.currentStats[partyIds[member]][2] > 0 ? (byte) 0 : (byte) 6);
            actors[member].setPaused(true);
            drawOrder[member] = (byte) member;
        }
        for (int index = partyCount; index < partyCount + enemyCount; index++) {
            enemyGauge[index - partyCount] = MathUtil.randomRange(0, 500);
            if (GameCanvas.bossBattle) {
                initBoss(index - partyCount);
            } else {
                initEnemy(index - partyCount);
            }
            maxHp[index - partyCount] = enemyStats[index - partyCount][2];
            enemySpeed[index - partyCount] = enemyStats[index - partyCount][5];
            barYOffset[index - partyCount] = (byte) enemyStats[index - partyCount][8];
            if (!copyEnemySprite(index)) {
                int spriteId = enemyStats[index - partyCount][9];
                actors[index] = GameAssets.loadSprite(spriteId);
            }
            actors[index].placeAt(centerX - positions[enemyCount - 1][index - partyCount][0],
                    centerY + positions[enemyCount - 1][index - partyCount][1],
                    (byte) (enemyActionBase[index - partyCount] + 0));
            drawOrder[index] = (byte) index;
        }
        sortDrawOrder(-1);
    }

    /**
     * Builds the reward list on victory. Experience is multiplied by 5 in bonus mode when bonus 4
     * is held, doubled outside bonus mode, and saved before resetMember runs, since resetMember
     * copies savedRewards back; fallen members then get nothing.
     */
    private void prepareRewards() {
        if (GameCanvas.bossBattle) {
            buildBossRewards();
        } else {
            buildEnemyRewards();
        }
        for (int member = 0; member < partyCount; member++) {
            if (GameCanvas.bonusMode) {
                if (GameCanvas.hasBonus(4)) {
                    rewards[member] = rewards[member] * 5;
                }
            } else {
                rewards[member] = rewards[member] << 1;
            }
            savedRewards[member] = rewards[member];
            resetMember(member, false);
            if (PartyState.currentStats[partyIds[member]][2] <= 0) {
                rewards[member] = 0;
                levelUps[member] = 0;
            }
        }
        rewardCount = (byte) rewards.length;
        rewardCursor = -1;
    }

    /**
     * Adds each enemy's rewards. Experience per member is level * 6 scaled by the level
     * difference: 10 or more levels above the enemy gives just 1, otherwise (100 - diff * 20 / 3)
     * * base / 100 + 1. Example: enemy level 5 gives base 30; a level 8 member (diff 3) gets 80 *
     * 30 / 100 + 1 = 25, a level 2 member 120 * 30 / 100 + 1 = 37. The entry after the members
     * gains level * 4.
     */
    private void buildEnemyRewards() {
        for (int enemy = 0; enemy < enemyCount; enemy++) {
            int baseExp = enemyLevels[enemy] * 6;
            for (int member = 0; member < partyCount; member++) {
                int levelDiff = PartyState.getLevel(partyIds[member]) - enemyLevels[enemy];
                if (levelDiff >= 10) {
                    rewards[member]++;
                } else {
                    rewards[member] += (100 - levelDiff * 20 / 3) * baseExp / 100 + 1;
                }
            }
            rewards[partyCount] += (enemyLevels[enemy] << 1) * 2;
            if (dropRoll <= 35) {
                rewards[partyCount + 1] = 1;
            }
            // A drop roll at or under dropChance adds an item from the level band straight to the
            // inventory and appends it to rewards for the result screens. When that item is
            // already held 99 times the method returns, so later enemies add no rewards.
            if (MathUtil.randomRange(0, 100) <= dropChance) {
                short item = dropItems[(enemyLevels[enemy] - 1) / 10 > 3 ? 4 : (enemyLevels[enemy] - 1) / 10][MathUtil
                        .randomRange(0, dropItemCount - 1)];
                if (PartyState.getItemCount(item) >= 99) {
                    return;
                }
                PartyState.addItemById(item, 1, false);
                int[] oldRewards = rewards;
                int length = oldRewards.length;
                rewards = new int[rewards.length + 1];
                System.arraycopy(oldRewards, 0, rewards, 0, length);
                rewards[length] = item;
            }
        }
    }

    /**
     * Boss rewards come from the boss's row: column 17 per member, 18 and 20 the next entries, 19
     * the drop chance; a drop appends the items set in columns 21 to 23 (not negative). They are
     * only appended here; handleRewards adds them through GameCanvas.addBossItem.
     */
    private void buildBossRewards() {
        for (int member = 0; member < partyCount; member++) {
            rewards[member] = enemyStats[0][17];
        }
        rewards[partyCount] = enemyStats[0][18];
        rewards[partyCount + 1] = enemyStats[0][20];
        dropChance = (byte) enemyStats[0][19];
        if (MathUtil.randomRange(0, 100) <= dropChance) {
            if (enemyStats[0][21] >= 0) {
                // An item already held 99 times ends the drop list at that point.
                if (PartyState.getItemCount(enemyStats[0][21]) >= 99) {
                    return;
                }
                int[] oldRewards = rewards;
                int length = oldRewards.length;
                rewards = new int[rewards.length + 1];
                System.arraycopy(oldRewards, 0, rewards, 0, length);
                rewards[length] = enemyStats[0][21];
            }
            if (enemyStats[0][22] >= 0) {
                if (PartyState.getItemCount(enemyStats[0][22]) >= 99) {
                    return;
                }
                int[] oldRewards = rewards;
                int length = oldRewards.length;
                rewards = new int[rewards.length + 1];
                System.arraycopy(oldRewards, 0, rewards, 0, length);
                rewards[length] = enemyStats[0][22];
            }
            if (enemyStats[0][23] >= 0 && PartyState.getItemCount(enemyStats[0][23]) < 99) {
                int[] oldRewards = rewards;
                int length = oldRewards.length;
                rewards = new int[rewards.length + 1];
                System.arraycopy(oldRewards, 0, rewards, 0, length);
                rewards[length] = enemyStats[0][23];
            }
        }
    }

    /**
     * Random battles drop an item at 15 percent per enemy.
     */
    private void setDropChance() {
        dropChance = 15;
    }

    // Fills the party from the slots; after a wipe the saved HP/MP is restored instead of stored.
    private void collectParty() {
        int member = 0;
        partyCount = 0;
        for (int slot = 0; slot <= PartyState.partyCount; slot++) {
            // Slots holding 0 to 2 are member ids; any other value is an empty slot.
            if (PartyState.partySlots[slot] >= 0 && PartyState.partySlots[slot] <= 2) {
                partyIds[partyCount] = PartyState.partySlots[slot];
                partyCount++;
            }
        }
        if (partyWiped()) {
            for (; member < partyCount; member++) {
                PartyState.currentStats[partyIds[member]][2] = (short) savedHpMp[partyIds[member]];
                PartyState.currentStats[partyIds[member]][3] = (short) savedHpMp[partyIds[member] + 3];
            }
            return;
        }
        for (; member < partyCount; member++) {
            savedHpMp[partyIds[member]] = PartyState.currentStats[partyIds[member]][2];
            savedHpMp[partyIds[member] + 3] = PartyState.currentStats[partyIds[member]][3];
        }
    }

    /**
     * Shows (true) or removes the item overlay, sprite 114, on the single target; updateItemAction
     * waits for it to finish its cycle.
     */
    private void setItemOverlay(boolean show) {
        if (show) {
            effectCount = 1;
            overlaySprites = new Sprite[effectCount];
            overlaySprites[0] = GameAssets.loadSprite(114);
            switch (actionType) {
                case -1:
                    overlaySprites[0].placeAt(actors[selectedParty].x, actors[selectedParty].y, (byte) 0);
                    break;
                default:
                    break;
            }
            overlaySprites[0].setPaused(true);
        } else if (overlaySprites != null) {
            overlaySprites[0].setPaused(false);
            overlaySprites = null;
            System.gc();
        }
        sortDrawOrder(-1);
    }

    /**
     * Runs one gauge tick. Members are checked first, so a member wins over an enemy reaching 1000
     * on the same tick, and its turn opens the menu with the cursor centred. An enemy turn picks a
     * boss skill or a plain attack and goes to state 8.
     */
    private void updateGauges() {
        if (updateMemberGauges()) {
            resetMenu(true);
            setState(1);
            actionType = -100;
        } else if (updateEnemyGauges()) {
            if (GameCanvas.bossBattle) {
                // Bosses use a random skill row with a chance of column 12 percent; otherwise the
                // enemy attacks with the wind-up pose.
                if (MathUtil.randomRange(0, 100) < enemyStats[selectedEnemy][12]) {
                    skillIndex = MathUtil.randomRange(0, skillTable[bossIds[selectedEnemy]].length - 1);
                    actionType = skillTable[bossIds[selectedEnemy]][skillIndex][0];
                    setEnemySkillEffect(true);
                    switch (actionType) {
                        case 11:
                            actors[selectedEnemy + partyCount].setDirection((byte) (enemyActionBase[selectedEnemy] + 4));
                            sortDrawOrder(-1);
                            break;
                        case 12:
                            selectedParty = 100;
                            actors[selectedEnemy + partyCount].setDirection((byte) (enemyActionBase[selectedEnemy] + 4));
                            sortDrawOrder(-1);
                            break;
                        default:
                            break;
                    }
                } else {
                    actors[selectedEnemy + partyCount].setDirection((byte) (enemyActionBase[selectedEnemy] + 1));
                    actionType = 10;
                    sortDrawOrder(-1);
                }
            } else {
                actors[selectedEnemy + partyCount].setDirection((byte) (enemyActionBase[selectedEnemy] + 1));
                actionType = 10;
                sortDrawOrder(-1);
            }
            setState(8);
        }
    }

    /**
     * Runs state 8, before hits are resolved. Heals go straight to state 7; skills with several
     * overlays, member or boss, are placed one by one over several ticks first. An enemy attack
     * moves the enemy onto its target one pixel lower so it sorts in front; a plain attack waits
     * for the member's wind-up cycle, then moves it onto the enemy with strike pose 2.
     */
    private void startAction() {
        switch (actionType) {
            case -2:
            case -1:
                setState(7);
                break;
            case 1:
            case 2:
                if (effectCount == 1) {
                    setState(7);
                    break;
                }
                advanceAnimation();
                break;
            case 10:
                actors[selectedEnemy + partyCount].placeAt(actors[selectedParty].x, actors[selectedParty].y + 1,
                        (byte) (enemyActionBase[selectedEnemy] + 2));
                sortDrawOrder(-1);
                setState(7);
                break;
            case 11:
            case 12:
                if (effectCount <= partyCount) {
                    setState(7);
                    break;
                }
                advanceSkillAnimation();
                break;
            default:
                if (actors[actingMember].everyNTicks(1)) {
                    actors[actingMember].placeAt(actors[partyCount + selectedEnemy].x, actors[partyCount + selectedEnemy].y + 1,
                            (byte) 2);
                    sortDrawOrder(-1);
                    setState(7);
                }
                break;
        }
    }

    /**
     * Moves and draws the MP orbs each render. Scattering orbs slow to a stop, then fly home with
     * an eighth of the remaining distance per frame, so from y 50 to 475 at (475 - 50) / 8 + 1 =
     * 54 pixels. An orb arrives when the remaining height is below its y speed, adding 1 MP up to
     * the maximum, and orbProgress returns to -1 once all have arrived.
     */
    private void drawOrbs(Graphics graphics) {
        if (orbProgress >= 0) {
            orbTick++;
            for (int i = 0; i < orbCount; i++) {
                if (orbs[i][4] > -1) {
                    if (orbTargetY - orbs[i][1] < orbs[i][3]) {
                        if (orbTick - lastOrbSoundTick > 1) {
                            lastOrbSoundTick = orbTick;
                            Painter.drawBarWithValue(graphics, slotX[orbMember] * 120 + 1, 463, partyIds[orbMember],
                                    PartyState.currentStats[partyIds[orbMember]][3], 102, 1);
                        }
                        orbs[i][4] = -1;
                        orbProgress++;
                        if (PartyState.currentStats[partyIds[orbMember]][3] < PartyState.maxStats[partyIds[orbMember]][3]) {
                            PartyState.currentStats[partyIds[orbMember]][3]++;
                        }
                    } else {
                        if (orbs[i][4] == 0) {
                            if (Math.abs(orbs[i][2]) > 0) {
                                orbs[i][2] += orbs[i][5];
                            }
                            if (Math.abs(orbs[i][3]) > 0) {
                                orbs[i][3] += orbs[i][6];
                            }
                            if (orbs[i][2] == 0 && orbs[i][3] == 0) {
                                orbs[i][4] = 1;
                                orbs[i][2] = (orbTargetX - orbs[i][0]) / 8;
                                orbs[i][3] = (orbTargetY - orbs[i][1]) / 8 + 1;
                            }
                        }
                        orbs[i][0] += orbs[i][2];
                        orbs[i][1] += orbs[i][3];
                        Painter.drawStyledPanel(graphics, orbs[i][0], orbs[i][1], 9, 9, 5);
                    }
                }
            }
            if (orbProgress >= orbCount) {
                orbProgress = -1;
            }
        }
    }

    /**
     * Runs state 7 for the current action. Enemy attack: each canAct of the enemy hits the target,
     * and at the end of its cycle it returns home and the battle ends in defeat or ends the
     * enemy's turn. Plain attack: the same with the member, returning every member to formation
     * and checking for victory.
     */
    private void updateAction() {
        switch (actionType) {
            case -2:
            case -1:
                if (menuActions[menuIndex] == 1) {
                    updateSkillAction(false);
                    break;
                }
                if (menuActions[menuIndex] == 2) {
                    updateItemAction(false);
                }
                break;
            case 1:
            case 2:
                updateSkillAction(true);
                break;
            case 10:
                // Enemy attacks land on canAct of the enemy sprite, member attacks on canAct of
                // the member sprite.
                if (EntityCollision.canAct(actors[partyCount + selectedEnemy])) {
                    addPopupForAction(selectedParty, selectedEnemy, false, false, true, hitCount == 0);
                    hitCount++;
                }
                if (actors[partyCount + selectedEnemy].everyNTicks(1)) {
                    actors[partyCount + selectedEnemy].placeAt(centerX - positions[enemyCount - 1][selectedEnemy][0],
                            centerY + positions[enemyCount - 1][selectedEnemy][1],
                            (byte) (enemyActionBase[selectedEnemy] + 0));
                    sortDrawOrder(-1);
                    actors[selectedParty].setDirection(PartyState.currentStats[partyIds[selectedParty]][2] > 0 ? (byte) 0 : (byte) 6);
                    if (allMembersDown()) {
                        setState(12);
                        break;
                    }
                    endTurn(prevEnemy, false);
                }
                break;
            case 11:
            case 12:
                updateEnemySkillAction(false);
                break;
            default:
                if (EntityCollision.canAct(actors[selectedParty])) {
                    addPopupForAction(selectedParty, selectedEnemy, true, false, true, hitCount == 0);
                    hitCount++;
                }
                if (actors[selectedParty].everyNTicks(1)) {
                    for (int member = 0; member < partyCount; member++) {
                        actors[member].placeAt(centerX + positions[partyCount - 1][member][0],
                                centerY + positions[partyCount - 1][member][1],
                                PartyState.currentStats[partyIds[member]][2] > 0 ? (byte) 0 : (byte) 6);
                        actors[member].setPaused(true);
                    }
                    sortDrawOrder(-1);
                    actors[partyCount + selectedEnemy].setDirection(enemyStats[selectedEnemy][2] > 0 ? (byte) 0 : (byte) 6);
                    if (allEnemiesDead()) {
                        setState(11);
                    } else {
                        endTurn(actingMember, true);
                    }
                }
                break;
        }
    }

    /**
     * Victory banner before the first confirm, then the reward screens; nothing while a message or
     * banner covers the screen.
     */
    private void drawResult(Graphics graphics) {
        if (!Painter.showingMessage && !Painter.showingBanner) {
            if (rewardCursor < 0) {
                Painter.drawStyledPanel(graphics, 100, 240 - GameText.fontHeight - 6, 160, GameText.fontHeight + 6 << 1, 2);
                Painter.drawText(graphics, "\u6218\u6597\u80dc\u5229", 180, 240, 3, 15526577);
            } else if (rewardCursor < rewardCount) {
                GameCanvas.drawRewards(graphics);
            }
        }
    }

    /**
     * With true, builds a boss skill's overlays: the count comes from skill column 11, all-member
     * skills get at least one per member, and for boss ids 10 and 11 a larger count is multiplied
     * by partyCount so each wave has one per member (4 becomes 12 with three members). When the
     * count fits the party the overlays are placed now. With false, removes them and resets all
     * poses.
     */
    private void setEnemySkillEffect(boolean show) {
        if (show) {
            effectCount = skillTable[bossIds[selectedEnemy]][skillIndex][11];
            switch (actionType) {
                case 12:
                    if (effectCount <= partyCount) {
                        effectCount = partyCount;
                        break;
                    }
                    if (bossIds[selectedEnemy] != 11 && bossIds[selectedEnemy] != 10) {
                        break;
                    }
                    effectCount *= partyCount;
                    break;
                default:
                    break;
            }
            overlaySprites = new Sprite[effectCount];
            for (int i = 0; i < effectCount; i++) {
                if (i == 0) {
                    overlaySprites[i] = GameAssets.loadSprite(skillTable[bossIds[selectedEnemy]][skillIndex][3]);
                } else {
                    overlaySprites[i] = Sprite.copyOf(overlaySprites[0]);
                }
            }
            if (skillTable[bossIds[selectedEnemy]][skillIndex][12] == 0
                    || skillTable[bossIds[selectedEnemy]][skillIndex][12] == 2) {
                flashScreen = true;
            }
            if (skillTable[bossIds[selectedEnemy]][skillIndex][12] == 1
                    || skillTable[bossIds[selectedEnemy]][skillIndex][12] == 2) {
                startShake(3);
            }
            if (effectCount <= partyCount) {
                switch (actionType) {
                    case 11:
                        overlaySprites[0].placeAt(actors[selectedParty].x, actors[selectedParty].y,
                                (byte) skillTable[bossIds[selectedEnemy]][skillIndex][4]);
                        overlaySprites[0].setPaused(true);
                        return;
                    case 12:
                        for (int member = 0; member < partyCount; member++) {
                            overlaySprites[member].placeAt(centerX + positions[partyCount - 1][member][0],
                                    centerY + positions[partyCount - 1][member][1],
                                    (byte) skillTable[bossIds[selectedEnemy]][skillIndex][4]);
                            // Overlays of fallen members are unpaused rather than held, and
                            // effectEndOffset follows the last living member.
                            if (PartyState.currentStats[partyIds[member]][2] > 0) {
                                overlaySprites[member].setPaused(true);
                                if (member == 2) {
                                    effectEndOffset = partyCount - member;
                                } else if (member == 1) {
                                    effectEndOffset = partyCount - member;
                                } else if (member == 0) {
                                    effectEndOffset = partyCount - member;
                                }
                            } else {
                                overlaySprites[member].setPaused(false);
                            }
                        }
                        return;
                    default:
                        return;
                }
            }
            return;
        }
        if (overlaySprites != null) {
            for (int i = 0; i < effectCount; i++) {
                overlaySprites[i].setPaused(false);
            }
            overlaySprites = null;
            System.gc();
        }
        for (int member = 0; member < partyCount; member++) {
            actors[member].setDirection(PartyState.currentStats[partyIds[member]][2] > 0 ? (byte) 0 : (byte) 6);
            actors[member].setPaused(true);
        }
        for (int index = partyCount; index < partyCount + enemyCount; index++) {
            actors[index].setDirection(enemyStats[index - partyCount][2] > 0 ? (byte) 0 : (byte) 6);
            actors[index].setPaused(true);
        }
        sortDrawOrder(-1);
    }

    /**
     * Places a member skill's overlays one every three ticks on the enemy side, at centerX minus
     * the front member's dx minus the effectOffsets x; after effectCount * 3 ticks, 15 for five
     * overlays, it moves to state 7.
     */
    private void advanceAnimation() {
        if (effectStep % 3 == 0) {
            overlaySprites[effectStep / 3].placeAt(
                    centerX - positions[partyCount - 1][0][0] - effectOffsets[selectedSkill][effectStep / 3][0],
                    centerY + effectOffsets[selectedSkill][effectStep / 3][1], (byte) PartyState.skillStats[selectedSkill][4]);
            overlaySprites[effectStep / 3].setPaused(true);
        }
        for (int i = 0; i < effectCount; i++) {
            if (overlaySprites[i].everyNTicks(1)) {
                overlaySprites[i].setPaused(false);
            }
        }
        effectStep++;
        if (effectStep >= effectCount * 3) {
            setState(7);
            effectStep = 0;
        }
    }

    /**
     * Places boss skill overlays in waves. Bosses 2, 6, 7, 8 and 12 stagger skill 0 with offset
     * row 14 every three ticks. Bosses 10 and 11 place skill 2 every two ticks, 24 pixels further
     * per overlay at the target's height, and skill 3 one row per member each wave at wave *
     * partyCount + member; 12 overlays with three members take 4 waves, 8 ticks.
     */
    private void advanceSkillAnimation() {
        switch (bossIds[selectedEnemy]) {
            case 2:
            case 6:
            case 7:
            case 8:
            case 12:
                if (skillIndex == 0) {
                    if (effectStep % 3 == 0) {
                        overlaySprites[effectStep / 3].placeAt(centerX - effectOffsets[14][effectStep / 3][0],
                                centerY + effectOffsets[14][effectStep / 3][1],
                                (byte) skillTable[bossIds[selectedEnemy]][skillIndex][4]);
                        overlaySprites[effectStep / 3].setPaused(true);
                    }
                    effectStep++;
                    if (effectStep >= effectCount * 3) {
                        setState(7);
                        effectStep = 0;
                    }
                }
                break;
            case 10:
            case 11:
                if (skillIndex == 2) {
                    if (effectStep % 2 == 0) {
                        overlaySprites[effectStep / 2].placeAt(centerX - positions[partyCount - 1][0][0] + effectStep * 12,
                                actors[selectedParty].y, (byte) skillTable[bossIds[selectedEnemy]][skillIndex][4]);
                        overlaySprites[effectStep / 2].setPaused(true);
                    }
                    effectStep++;
                    if (effectStep >= effectCount * 2) {
                        setState(7);
                        effectStep = 0;
                    }
                    break;
                }
                if (skillIndex == 3) {
                    if (effectStep % 2 == 0) {
                        for (int member = 0; member < partyCount; member++) {
                            overlaySprites[effectStep / 2 * partyCount + member].placeAt(
                                    centerX - positions[partyCount - 1][0][0] + effectStep * 12,
                                    centerY + positions[partyCount - 1][member][1],
                                    (byte) skillTable[bossIds[selectedEnemy]][skillIndex][4]);
                            if (PartyState.currentStats[partyIds[member]][2] > 0) {
                                overlaySprites[effectStep / 2 * partyCount + member].setPaused(true);
                                if (member == 2) {
                                    effectEndOffset = partyCount - member;
                                } else if (member == 1) {
                                    effectEndOffset = partyCount - member;
                                } else if (member == 0) {
                                    effectEndOffset = partyCount - member;
                                }
                            } else {
                                overlaySprites[effectStep / 2 * partyCount + member].setPaused(false);
                            }
                        }
                    }
                    effectStep++;
                    if (effectStep >= effectCount / partyCount * 2) {
                        setState(7);
                        effectStep = 0;
                    }
                }
                break;
            default:
                break;
        }
        for (int i = 0; i < effectCount; i++) {
            if (overlaySprites[i].everyNTicks(1)) {
                overlaySprites[i].setPaused(false);
            }
        }
    }

    /**
     * Member selection (state 0). UP and DOWN cycle slots, to living members or, for revives,
     * fallen ones, and setState(state) refreshes the entry text. CONFIRM starts the item or skill
     * overlay and moves to state 8; BACK restores the saved selection and menu.
     */
    private void handleTargetInput() {
        // -100 means no action is chosen; CONFIRM then only returns to the menu.
        if (actionType == -100) {
            if (GameCanvas.wasKeyPressed(GameCanvas.CONFIRM)) {
                resetMenu(true);
                setState(1);
            }
        } else if (GameCanvas.wasKeyPressed(GameCanvas.DOWN)) {
            if (selectedParty <= partyCount) {
                selectedParty--;
                if (selectedParty < 0) {
                    selectedParty = (byte) (partyCount - 1);
                }
                if (selectedSkill != -100 && itemEffect != 12) {
                    findAliveMember(selectedParty, -1);
                } else {
                    selectedParty = findDownedMember(selectedParty, -1);
                }
                computeFormation();
                setState(state);
            }
        } else if (GameCanvas.wasKeyPressed(GameCanvas.UP)) {
            System.out.println(new StringBuffer().append("nHeroId=====").append(selectedParty).toString());
            if (selectedParty <= partyCount) {
                selectedParty++;
                if (selectedParty > partyCount - 1) {
                    selectedParty = 0;
                }
                if (selectedSkill != -100 && itemEffect != 12) {
                    findAliveMember(selectedParty, 1);
                } else {
                    selectedParty = findDownedMember(selectedParty, 1);
                }
                System.out.println(new StringBuffer().append("nHeroId=").append(selectedParty).toString());
                computeFormation();
                setState(state);
            }
        } else if (GameCanvas.wasKeyPressed(GameCanvas.CONFIRM)) {
            if (menuActions[menuIndex] == 2) {
                setItemOverlay(true);
            } else if (menuActions[menuIndex] == 1) {
                setSkillEffect(true);
            }
            setState(8);
        } else if (GameCanvas.wasKeyPressed(GameCanvas.BACK)) {
            selectedParty = actingMember;
            selectedEnemy = prevEnemy;
            computeFormation();
            resetMenu(false);
            setState(1);
        }
    }

    /**
     * Defeat: in bonus mode the first call opens menu -2 when canAfford(1) holds, or returns to
     * the map; otherwise it starts scene transition 13.
     */
    private static void handleDefeat() {
        if (GameCanvas.bonusMode && !defeatHandled) {
            defeatHandled = true;
            if (GameCanvas.canAfford(1)) {
                GameCanvas.setMenu(-2, true);
            } else {
                GameCanvas.returnToMap();
            }
        } else if (!defeatHandled) {
            GameCanvas.beginSceneTransition((byte) 13);
        }
    }

    /**
     * Enemy selection (state 2): two key codes step backwards and forwards to the next living
     * enemy, CONFIRM prepares the attack or skill and goes to state 8, and BACK restores the saved
     * selection.
     */
    private void handleEnemyTargetInput() {
        if (GameCanvas.wasKeyPressed(37136)) {
            if (selectedEnemy <= enemyCount) {
                selectedEnemy--;
                if (selectedEnemy < 0) {
                    selectedEnemy = (byte) (enemyCount - 1);
                }
                findAliveEnemy(selectedEnemy, -1);
                setState(state);
            }
        } else if (GameCanvas.wasKeyPressed(24644)) {
            if (selectedEnemy <= enemyCount) {
                selectedEnemy++;
                if (selectedEnemy > enemyCount - 1) {
                    selectedEnemy = 0;
                }
                findAliveEnemy(selectedEnemy, 1);
                setState(state);
            }
        } else if (GameCanvas.wasKeyPressed(GameCanvas.CONFIRM)) {
            switch (actionType) {
                case 0:
                    actors[actingMember].setDirection((byte) 1);
                    sortDrawOrder(-1);
                    break;
                case 1:
                case 2:
                    setSkillEffect(true);
                    break;
                default:
                    break;
            }
            setState(8);
        } else if (GameCanvas.wasKeyPressed(GameCanvas.BACK)) {
            selectedParty = actingMember;
            selectedEnemy = prevEnemy;
            resetMenu(false);
            setState(1);
        }
    }

    /**
     * Selects the skill at the cursor and its MP cost, base column 1 plus growth times the skill's
     * counter: base 10, growth 2 and counter 3 cost 16. PartyState also prepares its description
     * text.
     */
    private void selectSkillRow() {
        selectedSkill = PartyState.layouts[partyIds[selectedParty]][skillCursor];
        skillCost = PartyState.skillStats[selectedSkill][1] + PartyState.skillCostGrowth[selectedSkill] * PartyState.counters[selectedSkill][0];
        PartyState.setSkillDescription(selectedSkill, skillCost);
    }

    /**
     * Skill list input. The three-row window scrolls to keep the cursor inside it and wraps at
     * both ends. Only unlocked rows are selected, so a locked cursor row keeps the last unlocked
     * skill and cost; CONFIRM uses an unlocked skill when current MP (column 3) covers the cost.
     */
    private void handleSkillListInput() {
        if (GameCanvas.wasKeyPressed(GameCanvas.UP)) {
            skillCursor--;
            if (skillScroll > 0 && skillCursor - skillScroll < 1) {
                skillScroll--;
            }
            if (skillCursor < 0) {
                skillCursor = (byte) (skillSlotCount - 1);
                skillScroll = (byte) (skillSlotCount - 3);
                if (skillScroll < 0) {
                    skillScroll = 0;
                }
            }
            if (skillCursor < learnedSkillCount) {
                selectSkillRow();
            }
        } else if (GameCanvas.wasKeyPressed(GameCanvas.DOWN)) {
            skillCursor++;
            if (skillScroll + 3 < skillSlotCount && skillCursor - skillScroll >= 2) {
                skillScroll++;
            }
            if (skillCursor > skillSlotCount - 1) {
                skillCursor = 0;
                skillScroll = 0;
            }
            if (skillCursor < learnedSkillCount) {
                selectSkillRow();
            }
        } else if (GameCanvas.wasKeyPressed(GameCanvas.CONFIRM)) {
            if (skillCursor < learnedSkillCount) {
                if (PartyState.currentStats[partyIds[selectedParty]][3] < skillCost) {
                    Painter.showMessage("\u9b54\u6cd5\u4e0d\u8db3", 16711680);
                } else {
                    useSkill();
                }
            } else {
                Painter.showMessage("\u6280\u80fd\u5c1a\u672a\u4e60\u5f97", 16711680);
            }
        } else if (GameCanvas.wasKeyPressed(GameCanvas.BACK)) {
            selectedParty = actingMember;
            selectedEnemy = prevEnemy;
            resetMenu(false);
            setState(1);
        }
    }

    /**
     * Per-frame logic, skipped while paused or while a message or banner shows, dispatched on
     * state. Victory and defeat stay in their handlers until those move on.
     */
    public final void update() {
        if (!GameCanvas.paused && !Painter.showingMessage && !Painter.showingBanner) {
            blinkTick++;
            if (blinkTick > 15) {
                blinkTick = 0;
            }
            switch (state) {
                case -1:
                    updateGauges();
                    break;
                case 0:
                    handleTargetInput();
                    break;
                case 1:
                    handleMainMenuInput();
                    break;
                case 2:
                    handleEnemyTargetInput();
                    break;
                case 3:
                    handleSkillListInput();
                    break;
                case 5:
                    // An item menu that revived a member sets revivedMember; the turn then ends
                    // and the member is stood up with its reward restored.
                    if (revivedMember != -1) {
                        resetMenu(false);
                        endTurn(actingMember, true);
                        resetMember(revivedMember, true);
                        revivedMember = -1;
                        break;
                    }
                    resetMenu(false);
                    setState(1);
                    break;
                case 6:
                    resetMenu(false);
                    setState(1);
                    break;
                case 7:
                    updateAction();
                    break;
                case 8:
                    startAction();
                    break;
                case 10:
                    if (GameCanvas.bossBattle) {
                        Painter.showMessage("\u65e0\u6cd5\u9003\u8dd1", 3085102);
                        setState(-1);
                        break;
                    }
                    // Escape succeeds on a roll above 50 and sets state -2, which has no branch
                    // here; a failed escape spends the turn.
                    if (MathUtil.randomRange(0, 100) > 50) {
                        Painter.showMessage("\u9003\u8dd1\u6210\u529f", 3085102);
                        state = -2;
                        break;
                    }
                    Painter.showMessage("\u9003\u8dd1\u5931\u8d25", 3085102);
                    endTurn(actingMember, true);
                    break;
                case 11:
                    handleRewards();
                    break;
                case 12:
                    handleDefeat();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called when an item is picked; items act on one member. A revive item needs a fallen member
     * and starts the selection on one; other items start on the user.
     */
    public final void useItem(int item) {
        actionType = -1;
        itemIndex = item;
        itemEffect = MenuScreen.items[itemIndex][4];
        if (itemEffect == 12) {
            if (findDownedMember(0, 1) == -1) {
                Painter.showMessage("\u65e0\u590d\u6d3b\u5bf9\u8c61", 16711680);
            } else {
                actingMember = selectedParty;
                selectedParty = findDownedMember(selectedParty, -1);
                setState(0);
            }
        } else {
            actingMember = selectedParty;
            prevEnemy = selectedEnemy;
            switch (actionType) {
                case -1:
                    selectedParty = actingMember;
                    setState(0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Puts a member back in play or readies it for the result screens: reward from savedRewards,
     * predicted level gain and current level, optionally the idle pose, and no status effects.
     */
    public final void resetMember(int member, boolean resetPose) {
        rewards[member] = savedRewards[member];
        levelUps[member] = (byte) PartyState.previewLevelGain(partyIds[member], rewards[member]);
        memberLevels[member] = PartyState.getLevel(partyIds[member]);
        if (resetPose) {
            actors[member].setDirection((byte) 0);
        }
        for (int i = 0; i < 12; i++) {
            partyEffects[member][i] = 0;
        }
    }

    /**
     * Draws a frame back to front: shake, background, header, timeline, optional flash, actors and
     * effects, bottom bar, the state's own layer, then orbs and the shared overlay. Orbs move only
     * here, once per rendered frame.
     */
    public final void render(Graphics graphics) {
        updateShake();
        Painter.fillBackground(graphics, 1007731);
        graphics.drawImage(backgroundImage, 0, 435, 36);
        Painter.drawStyledPanel(graphics, 0, 0, 360, 30, 2);
        drawHeader(graphics);
        drawGauges(graphics, 50);
        if (flashScreen) {
            Painter.fillBackground(graphics, 0);
        }
        drawBattleScene(graphics);
        Painter.drawStyledPanel(graphics, 0, 435, 360, 45, 2);
        drawPartyBar(graphics);
        switch (state) {
            case 0:
                drawTargetMarkers(graphics, true, false);
                break;
            case 1:
                cursorSprite.draw(graphics);
                // Positions 2 to 5 use 26-pixel cells from x 58 of the icon strip, positions 0 and
                // 1 29-pixel cells from 0; position 3 takes x 84.
                if (menuIndex != 1 && menuIndex != 0) {
                    Painter.drawSpriteClipped(graphics, uiImage, (menuIndex - 2) * 26 + 58, 0, 26, 29, 0,
                            cursorOffsets[menuIndex][0] + 167, cursorOffsets[menuIndex][1] + 227);
                    break;
                }
                Painter.drawSpriteClipped(graphics, uiImage, menuIndex * 29, 0, 29, 29, 0, cursorOffsets[menuIndex][0] + 167,
                        cursorOffsets[menuIndex][1] + 227);
                break;
            case 2:
                drawTargetMarkers(graphics, false, true);
                break;
            case 3:
                drawSkillList(graphics, selectedParty);
                break;
            case 11:
                drawResult(graphics);
                break;
            default:
                break;
        }
        drawOrbs(graphics);
        GameCanvas.drawOverlay(graphics);
    }

    /**
     * Starts a new battle: clears messages and the victory flag, selects slot 0 and enemy 0,
     * builds everything and starts the gauges. bossBattle, bossIds and bossCount are read during
     * this call.
     */
    public final void reset() {
        Painter.showingMessage = false;
        Painter.showingBanner = false;
        victory = false;
        selectedEnemy = 0;
        selectedParty = 0;
        orbProgress = -1;
        initBattle();
        setState(-1);
    }

    /**
     * Restores the whole party to full HP and MP after a defeat and ends the turn of the enemy
     * that acted last, returning to the gauge phase.
     */
    public final void reviveParty() {
        defeatHandled = false;
        endTurn(prevEnemy, false);
        for (int member = 0; member < partyCount; member++) {
            rewards[member] = savedRewards[member];
            PartyState.currentStats[partyIds[member]][2] = PartyState.maxStats[partyIds[member]][2];
            PartyState.currentStats[partyIds[member]][3] = PartyState.maxStats[partyIds[member]][3];
            actors[member].setDirection((byte) 0);
            for (int i = 0; i < 12; i++) {
                partyEffects[member][i] = 0;
            }
        }
    }

    /**
     * Kills every living enemy at once with a death popup each, then moves to victory.
     */
    public final void finishBattleEnemies() {
        for (int enemy = 0; enemy < enemyCount; enemy++) {
            if (enemyStats[enemy][2] > 0) {
                enemyStats[enemy][2] = 0;
                if (GameCanvas.bossBattle) {
                    actors[partyCount + enemy].setDirection((byte) 6);
                } else {
                    actors[partyCount + enemy].setPaused(false);
                }
                addPopupForAction(-1, enemy, true, true, true, false);
            }
        }
        setState(11);
    }

    /**
     * Turns the given member's reward into the experience left to the next level, minus one.
     */
    public final void refreshLevelProgress(int member) {
        // Example: 200 experience needed for the next level and 150 held give 49.
        memberLevels[member] = PartyState.getLevel(partyIds[member]);
        rewards[member] = PartyState.getExpForLevel(memberLevels[member]) - PartyState.getExp(partyIds[member]) - 1;
        levelUps[member] = 0;
    }

    // Arranges the portrait of the selected member in front and the others behind it.
    public final Image[] computeFormation() {
        // Slot 0 shows the selected member's head portrait and the other members' banners fill
        // slots 1 and 2 with their own x offsets; when member id 0 sits in party slot 0 and its
        // banner is behind, that banner gets transform 8192. Returns the shared slotSprites array.
        for (int member = 0; member < partyCount; member++) {
            slotFlip[member] = 0;
        }
        switch (partyCount) {
            case 1:
                slotSprites[0] = headPortraits[selectedParty];
                slotY[0] = 25;
                break;
            case 2:
                if (selectedParty == 0) {
                    slotSprites[0] = headPortraits[selectedParty];
                    slotSprites[1] = memberBanners[1];
                } else if (selectedParty == 1) {
                    slotSprites[0] = headPortraits[selectedParty];
                    slotSprites[1] = memberBanners[0];
                    if (partyIds[0] == 0) {
                        slotFlip[1] = 8192;
                    }
                }
                slotY[0] = 10;
                slotY[1] = 25;
                break;
            case 3:
                if (selectedParty == 0) {
                    slotSprites[0] = headPortraits[selectedParty];
                    slotSprites[1] = memberBanners[2];
                    slotSprites[2] = memberBanners[1];
                    slotY[0] = 25;
                    slotY[1] = -5;
                    slotY[2] = 40;
                    break;
                }
                if (selectedParty == 1) {
                    slotSprites[0] = headPortraits[selectedParty];
                    slotSprites[1] = memberBanners[2];
                    slotSprites[2] = memberBanners[0];
                    slotY[0] = 20;
                    slotY[1] = -5;
                    slotY[2] = 40;
                    if (partyIds[0] == 0) {
                        slotFlip[2] = 8192;
                    }
                    break;
                }
                if (selectedParty == 2) {
                    slotSprites[0] = headPortraits[selectedParty];
                    slotSprites[1] = memberBanners[0];
                    slotSprites[2] = memberBanners[1];
                    slotY[0] = 20;
                    slotY[1] = 0;
                    slotY[2] = 40;
                }
                break;
            default:
                break;
        }
        return slotSprites;
    }

    /** Closes the battle's item menu once an item has been chosen there. */
    public final void finishAction() {
        GameCanvas.battleMenuActive = false;
    }

    /**
     * Releases the battle's sprites and images. Icon images 1 and 2 stay loaded; the rest are
     * reloaded by the next loadBattleImages, which fills only null entries.
     */
    public final void unloadBattle() {
        int member = 0;
        for (int i = 0; i < partyCount + enemyCount; i++) {
            actors[i] = null;
        }
        for (int i = 0; i < 10; i++) {
            popupSprites[i] = null;
        }
        cursorSprite = null;
        overlaySprites = null;
        for (int i = 0; i < GameAssets.iconImages.length; i++) {
            if (i != 1 && i != 2) {
                GameAssets.iconImages[i] = null;
            }
        }
        for (int i = 0; i < gaugeImages.length; i++) {
            gaugeImages[i] = null;
        }
        for (; member < partyCount; member++) {
            headPortraits[member] = null;
            memberBanners[member] = null;
            slotSprites[member] = null;
        }
        backgroundImage = null;
        uiImage = null;
        rimImage = null;
        barSlotImage = null;
        System.gc();
    }
}
