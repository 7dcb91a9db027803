/*
 * Holds the party's shared static state: member stats, levels and experience, worn equipment, a
 * 100-row inventory, coins and gems, and the trail that makes members walk behind the leader.
 * loadGameData reads the item, level and skill tables from "/d/<name>.hy" resources; for a new
 * game it also resets the inventory and the party. loadStats fills the base stats in unitStats.
 * Stats flow from unitStats, which applyGrowth raises per level, through recalcStats, which adds
 * equipment bonuses into maxStats and clamps currentStats. The movement methods place
 * GameAssets.objectSprites entries chosen by partySlots, and shiftAllTrails moves each follower
 * every step.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;

import javax.microedition.enhance.MIDPHelper;

public final class PartyState {
	public static final byte[] skillCostGrowth = {0x00, 0x00, 0x02, 0x01, 0x02, 0x02, 0x00, 0x02, 0x02, 0x00, 0x00,
	        0x02, 0x00, 0x02, 0x02, 0x01, 0x00, 0x02};
	public static final byte[] damageDivisors = {0x01, 0x01, 0x01};
	public static final int[] skillLabels = {0x3e, 0x3f, 0x40, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49,
	        0x4a, 0x4b, 0x4c, 0x4d};
	/**
	 * One row per member. Columns 2 and 3 may sit below their maximum; recalcStats forces every
	 * other column to equal maxStats.
	 */
	public static short[][] currentStats;
	/**
	 * Base values from unitStats plus equipment bonuses, rebuilt from scratch by each recalcStats
	 * call.
	 */
	public static short[][] maxStats;
	/**
	 * Indexed [type 0-4][row][column], filled by loadItems. itemNames has the same outer shape and
	 * row counts.
	 */
	public static short[][][] itemTable;
	public static short[][][] itemNames;
	/**
	 * Base stats per row, dataRows by dataCols, read by loadStats. applyGrowth adds to columns 2
	 * and 3 only.
	 */
	public static short[][] unitStats;
	/**
	 * Indexed [member][slot type 0-3][column], with the same column layout as an inventory row.
	 * Column 0 is the item id, or -1 when nothing is worn. Column 4 holds a stat index and column
	 * 5 its bonus. The last digit of column 6 counts the extra (stat, amount) pairs stored at
	 * columns 7+2j and 8+2j.
	 */
	public static short[][][] equipment = new short[3][4][15];
	public static short[][] skillStats;
	public final static short[][] rewardTable = {
	        {45, 500, 0, 0},
	        {46, 500, 1, 6},
	        {47, 500, 2, 12},
	        {48, 500, -1, 18}
	};
	public static short[][] levelTable;
	/**
	 * Indexed [history 0-3][follower 0-2]; row 0 is the newest sample and row 3 the oldest.
	 */
	private static short[][] trailX;
	/**
	 * Inventory rows: column 0 is the id, type*100+index, or -1 when the row is empty; column 3 is
	 * the quantity.
	 */
	public static short[][] slots = new short[100][15];
	public static final int[] statTypeLabels = {0x17, 0x18, 0x14, 0x15, 0x1a, 0x1b, 0x19, 0x1c, 0x16,
	        0x1e, 0x1d, 0x1c, 0x1f};
	public static final byte[][] compareStatKinds = {
	        {0x00, 0x01, 0x02, 0x05, 0x03, 0x06},
	        {0x01, 0x04, 0x02, 0x05, 0x03, 0x06},
	        {0x01, 0x04, 0x02, 0x05, 0x03, 0x06},
	        {0x01, 0x00, 0x02, 0x05, 0x03, 0x04}
	};
	public static final int compareStatCount = compareStatKinds[0].length;
	/**
	 * One row per member. applyGrowth reads only columns 2 and 3, because its loop starts at 2 and
	 * stops at growthWidth, which is 4.
	 */
	public static final byte[][] growthRates = {
	        {0x0a, 0x05, 0x22, 0x17},
	        {0x09, 0x06, 0x21, 0x16},
	        {0x0b, 0x04, 0x20, 0x15}
	};
	public static final byte[][] layouts = {
	        {0x00, 0x01, 0x02, 0x03, 0x04},
	        {0x05, 0x06, 0x07, 0x08, 0x09},
	        {0x0a, 0x0b, 0x0c, 0x0d, 0x0e}
	};
	private static byte[][] trailDir;
	public static final String[] labelTexts = {"凌墨枫", "林昊天", "梦瑶", "丢丢兔"};
	public static final byte[] memberLabels = {0x09, 0x0a, 0x0b, 0x0c};
	public static byte[] levels = new byte[4];
	public static int[] exps = new int[4];
	/**
	 * Sized skillCount by 2 in loadSkills and zeroed by initParty.
	 */
	public static int[][] counters;
	public static String[] skillNames;
	public static byte skillCount;
	public static int dataRows, dataCols, levelCount;
	public static byte enemyTypeCount = 0x00;
	public static byte moveMode = 1;
	public static final byte[] maxValues = {0x32, 0x32, 0x64, 0x64, 0x64, (byte) 0xff};
	public static final String[] descriptionLines = new String[3];
	public static int focusX = -1;
	public static int focusY = -1;
	public static final byte[][] costTable = {
	        {0x5, 0xA, 0xF, 0x14, 0x19, 0x1E, 0x23, 0x28, 0x2D, 0x32},
	        {0x8, 0xA, 0xC, 0xE, 0x10, 0x12, 0x14, 0x16, 0x18, 0x1A},
	        {0xC, 0xF, 0x12, 0x15, 0x18, 0x1B, 0x1E, 0x21, 0x24, 0x27},
	        {0xE, 0x12, 0x16, 0x1A, 0x1E, 0x22, 0x26, 0x2A, 0x2E, 0x32},
	        {0xC, 0x10, 0x12, 0x16, 0x1A, 0x1E, 0x22, 0x26, 0x2A, 0x2E},
	        {0x14, 0x19, 0x1E, 0x23, 0x28, 0x2D, 0x32, 0x37, 0x3C, 0x41},
	        {0x14, 0x1C, 0x24, 0x2C, 0x34, 0x3C, 0x44, 0x4C, 0x54, 0x5C}
	};
	/**
	 * Sprite ids in walking order, with index 0 as the leader and -1 for an empty slot.
	 */
	public static byte[] partySlots = new byte[4];
	/**
	 * Highest partySlots index currently walking on the map; updateParty raises it to partyCount.
	 */
	public static byte partyTop = 0;
	// Index into skillLabels of the label shown for a skill not learned yet.
	public static final int unknownSkill = 15;
	/**
	 * Last occupied partySlots index rather than a head count: initParty fills four slots and sets
	 * it to 3.
	 */
	public static byte partyCount = 0;
	private static final byte growthWidth = (byte) growthRates[0].length;
	/**
	 * Pixel offsets from leftSprite, grouped by party size 1 to 4. moveLeader reads only
	 * offsets[0][0], which is (0, -28).
	 */
	private static final byte[][][] offsets = {
	        {{0x0, -0x1c}},
	        {{-0xd, -0x1c}, {0xd, -0x1c}},
	        {{0x0, -0x1e}, {-0x11, -0x1a}, {0x11, -0x1a}},
	        {{0x06, -0x22}, {-0x14, -0x1b}, {0x14, -0x1b}, {-0x06, -0x18}}
	};
	/**
	 * addCoins caps this at 999999 and refuses to let it go negative.
	 */
	private static int coins = 0;
	private static int gems = 0;
	private static short[][] trailY;
	public static byte[] stageEnemyTypes;

	static {
		trailX = new short[4][3];
		trailY = new short[4][3];
		trailDir = new byte[4][3];
		byte[] triangular = {0x01, 0x03, 0x06, 0x0a, 0x0f, 0x15, 0x1c, 0x24, 0x2d, 0x37, 0x01};
		byte[] odd = {0x01, 0x03, 0x05, 0x07, 0x09, 0x0b, 0x0d, 0x0f, 0x11, 0x13, 0x00};
	}

	/**
	 * Raises the level directly without touching exps, then grows base stats by the same number of
	 * levels and refills columns 2 and 3.
	 */
	public static void addLevel(int slot, int amount) {
		levels[slot] += amount;
		applyGrowth((byte) slot, amount);
		refillStats((byte) slot);
	}

	/**
	 * Runs the same loop as processLevelUp on local copies, so no state changes. Example: level 1,
	 * exp 0, amount 100. Level 1 costs 40, leaving 60; level 2 costs 70, so the loop stops and
	 * returns 1.
	 */
	public static int previewLevelGain(int slot, int amount) {
		if (levels[slot] < 99) {
			byte previewLevel = levels[slot];
			int remaining = exps[slot] + amount;
			while (remaining >= getExpForLevel(previewLevel)) {
				remaining -= getExpForLevel(previewLevel);
				previewLevel = (byte) (previewLevel + 1);
			}
			int levelUps = previewLevel - levels[slot];
			return levelUps > 0 ? levelUps : 0;
		}
		return 0;
	}

	public static void equipItem(int memberIdx, int itemSlot) {
		// The slot comes from the id's hundreds digit; for example, id 205 goes into slot 2.
		// Equipping an item whose id is already worn in that slot does nothing.
		int slotType = MenuScreen.items[itemSlot][0] / 100;

		if (MenuScreen.items[itemSlot][0] != equipment[memberIdx][slotType][0]) {
			short[] swapBuf = new short[15];

			for (int i = 0; i < 4; i++) {
				// Before the swap, each worn item's bonuses on stats 2 and 3 are taken back out of
				// current stats, because recalcStats adds them back to currentStats[2] and [3] for
				// every worn item.
				if (equipment[memberIdx][i][0] > -1 && equipment[memberIdx][i][6] > 0) {
					for (int j = 0; j < equipment[memberIdx][i][6] % 10; j++) {
						if (equipment[memberIdx][i][7 + (j << 1)] == 2 || equipment[memberIdx][i][7 + (j << 1)] == 3) {
							currentStats[memberIdx][equipment[memberIdx][i][7 + (j << 1)]] -= equipment[memberIdx][i][8 + (j << 1)];
						}
					}
				}
			}

			// Move the candidate into the slot, keeping the old item in swapBuf
			System.arraycopy(equipment[memberIdx][slotType], 0, swapBuf, 0, swapBuf.length);
			System.arraycopy(MenuScreen.items[itemSlot], 0, equipment[memberIdx][slotType], 0,
			        equipment[memberIdx][slotType].length);

			// Merge old equipment back into inventory if stack exists
			boolean merged = false;
			// This searches slots, not MenuScreen.items, for a stack of the old item. The -1 check
			// stops an empty old slot from matching empty rows. The stack grows only while it
			// stays within 99.
			for (int i = 0; i < slots.length; i++) {
				if (slots[i][0] > -1 && swapBuf[0] == slots[i][0]) {
					if (getItemCount(slots[i][0]) + 1 <= 99) {
						slots[i][3]++;
					}
					// Still removes the new item, because items[itemSlot] keeps its id after the
					// copy into equipment.
					consumeSlot(itemSlot, 1); // consume the newly-equipped item
					merged = true;
					break;
				}
			}
			if (!merged) {
				if (MenuScreen.items[itemSlot][3] >= 1) {
					consumeSlot(itemSlot, 1);
					// When the slot was empty, swapBuf[0] is -1; addItem then gets index -1 and
					// returns -1, so nothing is added.
					addItemById(swapBuf[0], 1, false);
				} else {
					// The old equipment takes over the item's inventory entry
					System.arraycopy(swapBuf, 0, MenuScreen.items[itemSlot], 0,
					        MenuScreen.items[itemSlot].length);
				}
			}

			// Rebuilds maxStats and adds the stat 2 and 3 bonuses back, which balances the
			// subtraction made before the swap.
			recalcStats(memberIdx);
		}
	}

	public static int getCoins() {
		return coins;
	}

	public static void applyRecovery(int idx, int itemIdx) {
		// Column 4 picks the effect and column 5 is a percentage of the maximum. Type 12 sets both
		// columns 2 and 3; type 10 tops up column 2 and type 11 column 3, each capped at max.
		// Example: max 200 at 30 percent adds 60.
		if (MenuScreen.items[itemIdx][4] == 12) {
			currentStats[idx][2] = (short) (maxStats[idx][2] * MenuScreen.items[itemIdx][5] / 100);
			currentStats[idx][3] = (short) (maxStats[idx][3] * MenuScreen.items[itemIdx][5] / 100);
		} else if (MenuScreen.items[itemIdx][4] == 10) {
			currentStats[idx][2] += maxStats[idx][2] * MenuScreen.items[itemIdx][5] / 100;
			if (currentStats[idx][2] > maxStats[idx][2]) {
				currentStats[idx][2] = maxStats[idx][2];
			}
		} else if (MenuScreen.items[itemIdx][4] == 11) {
			currentStats[idx][3] += maxStats[idx][3] * MenuScreen.items[itemIdx][5] / 100;
			if (currentStats[idx][3] > maxStats[idx][3]) {
				currentStats[idx][3] = maxStats[idx][3];
			}
		}
		// One item is used up even when column 4 matches none of the three effects.
		consumeSlot(itemIdx, 1);
	}

	private static void applyGrowth(int slot, int amount) {
		// Skipped while the level is exactly 1. Callers pass the level change as amount, so the
		// growth is the rate times the number of levels.
		if (levels[slot] != 1) {
			for (int i = 2; i < growthWidth; i++) {
				unitStats[slot][i] += growthRates[slot][i] * amount;
			}
		}
	}

	/**
	 * Every row with the item's id loses count, down to a floor of 0. An emptied row is set to -1
	 * throughout, leaving a gap that only compactInventory closes.
	 */
	public static void consumeSlot(int itemIdx, int count) {
		for (int i = 0; i < slots.length; i++) {
			if (MenuScreen.items[itemIdx][0] == slots[i][0]) {
				slots[i][3] -= count;

				if (slots[i][3] < 0) {
					slots[i][3] = 0;
				}

				if (slots[i][3] == 0) {
					for (int j = 0; j < 15; j++) {
						slots[i][j] = -1;
					}
				}
			}
		}
	}

	public static void setSkillDescription(int idx, int cost) {
		switch (idx) {
			case 0x00:
			case 0x01:
			case 0x05:
				descriptionLines[0] = "单体攻击技能";
				descriptionLines[1] = "造成少量伤害";
				break;
			case 0x02:
				descriptionLines[0] = "单体攻击技能";
				descriptionLines[1] = "造成中量伤害";
				break;
			case 0x03:
			case 0x06:
			case 0x09:
			case 0x0b:
			case 0x0d:
			case 0x0e:
				descriptionLines[0] = "群体攻击技能";
				descriptionLines[1] = "造成大量伤害";
				break;
			case 0x04:
			case 0x07:
			case 0x08:
				descriptionLines[0] = "单体攻击技能";
				descriptionLines[1] = "造成大量伤害";
				break;
			case 0x0a:
				descriptionLines[0] = "单体恢复技能";
				descriptionLines[1] = "恢复少量生命";
				break;
			case 0x0c:
				descriptionLines[0] = "单体解除异常";
				descriptionLines[1] = "解除所有异常状态";
				break;
		}

		descriptionLines[2] = "消耗魔力：" + cost;
	}

	public static int addItem(byte type, byte id, int qty) {
		if (id < 0 || type < 0 || qty <= 0)
			return -1;

		// Compacting first puts every used row ahead of the first empty one, so the scan meets an
		// existing stack before it reaches a free row.
		compactInventory();

		for (int i = 0; i < 100; i++) {
			if (slots[i][0] == -1) {
				// Type 4 rows copy only table columns 0, 1, 3 and 4, into inventory columns 1, 2,
				// 4 and 5, and clear column 6. Other types copy the whole table row from column 1
				// on, then overwrite column 3 with the quantity.
				if (type == 4) {
					slots[i][0] = (short) (type * 100 + id);
					slots[i][1] = itemTable[type][id][0];
					slots[i][2] = itemTable[type][id][1];
					slots[i][3] = (short) qty;
					slots[i][4] = itemTable[type][id][3];
					slots[i][5] = itemTable[type][id][4];
					slots[i][6] = 0;
				} else {
					slots[i][0] = (short) (type * 100 + id);
					System.arraycopy(itemTable[type][id], 0, slots[i], 1, itemTable[type][id].length);
					slots[i][3] = (short) qty;
				}

				return i;
			}

			if (slots[i][0] == (short) (type * 100 + id)) {
				// Stacks grow without the 99 limit that equipItem applies.
				slots[i][3] += qty;

				return i;
			}
		}

		// Reached only when all 100 rows hold other items.
		return -1;
	}

	public static void initStats() {
		currentStats = new short[][]{
		        {0x28, 0x14, 0x3c, 0x64, 0x64, 0xf, 0x1e, 0xa, 0xa, 0x64, 0x64},
		        {0x24, 0x18, 0x38, 0x64, 0x64, 0xf, 0x1b, 0xa, 0xa, 0x64, 0x64},
		        {0x2c, 0x10, 0x40, 0x64, 0x64, 0xf, 0x18, 0xa, 0xa, 0x64, 0x64}
		};

		maxStats = new short[][]{
		        {0x28, 0x14, 0x3c, 0x64, 0x64, 0xf, 0x1e, 0xa, 0xa, 0x64, 0x64},
		        {0x24, 0x18, 0x38, 0x64, 0x64, 0xf, 0x1b, 0xa, 0xa, 0x64, 0x64},
		        {0x2c, 0x10, 0x40, 0x64, 0x64, 0xf, 0x18, 0xa, 0xa, 0x64, 0x64}
		};
	}

	/**
	 * Scans from index 3 downward, so shiftPartyDown moves only entries that have already been
	 * checked. The flag goes to setPaused on the removed sprite.
	 */
	public static void removeFromParty(byte memberId, boolean visible) {
		byte i = 3;

		while (i >= 0) {
			if (partySlots[i] == memberId) {
				partySlots[i] = -1;
				GameAssets.objectSprites[memberId].setPaused(visible);
				shiftPartyDown(i);
				partyCount--;
			}
			i--;
		}
	}

	public static void equipSpecialItem(int idx) {
		// Id 24 is type 0, index 24. If that item is already worn, another one goes to the
		// inventory instead.
		if (equipment[idx][0][0] == 24) {
			addItemById(24, 1, true);
		} else {
			equipment[idx][0][0] = 24;
			System.arraycopy(itemTable[0][24], 0, equipment[idx][0], 1, itemTable[0][24].length);
			refillStats(idx);
		}
	}

	public static void addExp(int idx, int amount) {
		exps[idx] += amount;
		processLevelUp(idx);
	}

	/**
	 * The resource holds rows and columns as ints, then rows*columns big-endian shorts. On an
	 * IOException the rest is skipped silently and any arrays already assigned stay.
	 */
	public static void loadStats(String mapName) {
		try {
			DataInputStream dataInputStream = new DataInputStream(
			        MIDPHelper.getResourceAsStream(mapName.getClass(),
			                "/d/" + mapName + ".hy"));

			dataRows = dataInputStream.readInt();
			dataCols = dataInputStream.readInt();
			unitStats = (short[][]) Array.newInstance(short.class, new int[]{dataRows, dataCols});

			for (int i = 0; i < dataRows; i++) {
				for (int j = 0; j < dataCols; j++) {
					unitStats[i][j] = dataInputStream.readShort();
				}
			}

			dataInputStream.close();
			System.gc();
		} catch (IOException e) {
		}
	}

	public static void clearTarget(Sprite target) {
		if (!target.hasMode((byte) -1)) {
			target.mode = -1;
		}
	}

	/**
	 * For members 0-2, clears every equipment slot, sets level 1 and exp 0, and refills stats.
	 * applyGrowth gets amount 0 here, so it adds nothing. Member 3 is only given level 99.
	 * unitStats, currentStats and maxStats must already exist.
	 */
	public static void initNewGame(boolean isNew) {
		if (isNew) {
			for (byte i = 0; i < 3; i++) {
				equipment[i][0][0] = -1;
				equipment[i][1][0] = -1;
				equipment[i][2][0] = -1;
				equipment[i][3][0] = -1;
				levels[i] = 1;
				exps[i] = 0;
				applyGrowth(i, levels[i] - 1);
				refillStats(i);
			}

			levels[3] = 99;
		}

		GameCanvas.fromNewGame = isNew;
	}

	// Returns true when fewer than numItems inventory slots are free
	public static boolean hasRoomFor(int numItems) {
		// More than 100 requested always reports no room.
		if (numItems <= 100) {
			int emptySlots = 100;

			for (int i = 0; i < 100; i++) {
				if (slots[i][0] > -1) {
					emptySlots--;
				}
			}

			return numItems > emptySlots;
		}

		return true;
	}

	public static int getItemCount(int id) {
		short count;
		// An id of -1 reports 99. If several rows share an id, the last row's count is returned.
		if (id == -1) {
			count = (short) 99;
		} else {
			count = (short) 0;

			for (int i = 0; i < 100; i++) {
				if (slots[i][0] == id) {
					count = slots[i][3];
				}
			}
		}

		return count;
	}

	public static int getSkillValue(int id) {
		// Negative table values read as 0.
		return skillStats[id][2] < 0 ? 0 : skillStats[id][2];
	}

	public static byte getLevel(int i) {
		return levels[i];
	}

	private static void pushTrail(int idx) {
		// Ages the history by one step; the oldest entry in row 3 is overwritten.
		for (byte i = 3; i > 0; i--) {
			trailX[i][idx] = trailX[i - 1][idx];
			trailY[i][idx] = trailY[i - 1][idx];
			trailDir[i][idx] = trailDir[i - 1][idx];
		}

		trailX[0][idx] = GameAssets.objectSprites[partySlots[idx]].x;
		trailY[0][idx] = GameAssets.objectSprites[partySlots[idx]].y;
		trailDir[0][idx] = GameAssets.objectSprites[partySlots[idx]].direction;

		// The follower takes the position its predecessor had three pushes earlier, so it stays a
		// few steps behind.
		GameAssets.objectSprites[partySlots[idx + 1]].setX(trailX[3][idx]);
		GameAssets.objectSprites[partySlots[idx + 1]].setY(trailY[3][idx]);

		if (GameAssets.objectSprites[partySlots[idx + 1]].direction != trailDir[3][idx]) {
			GameAssets.objectSprites[partySlots[idx + 1]].setDirection(trailDir[3][idx]);
		}
	}

	private static void refillStats(int idx) {
		recalcStats(idx);
		currentStats[idx][2] = maxStats[idx][2];
		currentStats[idx][3] = maxStats[idx][3];
	}

	/**
	 * Spends exp level by level while enough remains. Example: exp 150 at level 1 pays 40 for
	 * level 2, then 70 for level 3, and stops with 40 left. At level 99 or above, the level is
	 * pinned to 99 and exp is set to that level's cost of 5890.
	 */
	private static int processLevelUp(int idx) {
		int levelsGained = 0;

		if (levels[idx] < 99) {
			byte prevLevel = levels[idx];

			while (getExp(idx) >= getExpForLevel(levels[idx])) {
				exps[idx] -= getExpForLevel(levels[idx]);
				levels[idx]++;
			}

			if (prevLevel < levels[idx]) {
				applyGrowth(idx, levels[idx] - prevLevel);
				refillStats(idx);
				levelsGained = levels[idx] - prevLevel;
			}
		} else {
			levels[idx] = 99;
			exps[idx] = getExpForLevel(levels[idx]);
		}

		return levelsGained;
	}

	/**
	 * When row pos is empty, this pulls the next used row into it, zeroing the source row before
	 * marking it -1. It returns false when no used row follows, ending compactInventory. A used
	 * pos, or pos 99, returns true.
	 */
	private static boolean compactSlot(int pos) {
		if (slots[pos][0] == -1) {
			int shiftIdx = pos + 1;

			while (shiftIdx < 100) {
				if (slots[shiftIdx][0] > -1) {
					for (int i = 0; i < 15; i++) {
						slots[pos][i] = slots[shiftIdx][i];
						slots[shiftIdx][i] = 0;
					}

					slots[shiftIdx][0] = -1;

					break;
				} else if (shiftIdx == 99) {
					return false;
				}

				shiftIdx++;
			}
		}

		return true;
	}

	/**
	 * The cap is applied first. A spend that would go below zero is undone and returns false; for
	 * example, 50 coins with a delta of -80 stays at 50.
	 */
	public static boolean addCoins(int delta) {
		coins += delta;

		if (coins > 999999) {
			coins = 999999;
		}

		boolean valid = true;

		if (delta < 0 && coins < 0) {
			valid = false;
			coins -= delta;
		}

		return valid;
	}

	/**
	 * Same refusal rule as addCoins, but with no upper cap.
	 */
	public static boolean addGems(int num) {
		gems += num;
		boolean success = true;

		if (num < 0 && gems < 0) {
			gems -= num;
			success = false;
		}

		return success;
	}


	public static void loadGameData() {
		// Tables must be loaded before initParty, because initNewGame and the counter reset use
		// unitStats sizes, itemTable and skillCount.
		loadItems("i");
		loadLevelTable("s");
		loadSkills("sk");
		ResourceLoader.loadSkillTable("b_sk");

		if (GameCanvas.newGame) {
			clearSlots();
			initParty();
			setCoins(100);
			setGems(0);
		} else if (GameCanvas.levelUpPending) {
			for (byte idx = 0; idx < 3; idx++) {
				applyGrowth(idx, levels[idx] - 1);
				// Levels and realms are already set on this path, so growth for levels above 1 is
				// re-applied to the base stats before recalcStats.
				MenuScreen.applyStatGrowth(idx, MenuScreen.memberRealms[idx] + 1, 0);
				recalcStats(idx);
			}
		}
	}

	public static void moveLeader(byte animId, boolean render) {
		if (render) {
			// In render mode, the third argument passed is (animId % 4) + 8, which is 9 for the
			// animId of 1 that this class passes. leftSprite's frame is copied across.
			GameAssets.objectSprites[partySlots[0]].placeAt(GameAssets.leftSprite.x + offsets[0][0][0],
			        GameAssets.leftSprite.y + offsets[0][0][1],
			        (byte) ((animId % 4) + 8));
			GameAssets.objectSprites[partySlots[0]].frame = GameAssets.leftSprite
			        .frame;
			GameAssets.objectSprites[partySlots[0]].setPaused(true);
		} else {
			GameAssets.objectSprites[partySlots[0]].setX(GameAssets.leftSprite.x +
			        offsets[0][0][0]);
			GameAssets.objectSprites[partySlots[0]].setY(GameAssets.leftSprite.y + offsets[0][0][1]);
		}
	}

	public static void moveParty(boolean init) {
		// Outside a room, every walking member is placed at the focus point. With init, the trails
		// restart and the scroll origin is set to the focus minus (180, 240).
		if (!GameCanvas.inRoom) {
			for (byte i = 0; i <= partyTop; i++) {
				if (init) {
					GameAssets.objectSprites[partySlots[i]].placeAt(focusX, focusY, moveMode);
				}

				GameAssets.objectSprites[partySlots[i]].setPaused(true);
			}

			if (init) {
				fillTrails();
				TileMap.setScroll(focusX - 180, focusY - 240);
			}

			// Both branches end by setting the active sprite's mode to -1.
			GameAssets.objectSprites[partySlots[0]].mode = -1;
		} else {
			if (init) {
				GameAssets.leftSprite.placeAt(focusX, focusY, (byte) 0);
				fillTrails();
				TileMap.setScroll(focusX - 180, focusY - 240);
			}

			GameAssets.leftSprite.setPaused(true);
			moveLeader((byte) 1, true);
			GameAssets.leftSprite.mode = -1;
		}
	}

	public static void removeSpecialItem(int slot) {
		if (equipment[slot][0][0] == 24) {
			equipment[slot][0][0] = -1;
			refillStats(slot);
		} else {
			for (int i = 0; i < slots.length; i++) {
				if (slots[i][0] == 24) {
					slots[i][3]--;

					if (slots[i][3] < 0) {
						slots[i][3] = 0;
					}

					if (slots[i][3] == 0) {
						for (int j = 0; j < 15; j++) {
							slots[i][j] = -1;
						}
					}
				}
			}
		}
	}

	public static int getGems() {
		return gems;
	}

	public static int addItemById(int id, int qty, boolean flag) {
		// Splits a combined id; for example, 407 becomes type 4, index 7.
		return addItem((byte) (id / 100), (byte) (id % 100), qty);
	}

	public static void enterRoom() {
		GameCanvas.inRoom = true;

		// Shifting by 4 gives the 16-pixel tile. The sprite is placed at the tile's centre, 4
		// pixels lower; for example, x 37 becomes tile 2 and x 40.
		int tileX = GameAssets.objectSprites[partySlots[0]].x >> 4;
		int tileY = GameAssets.objectSprites[partySlots[0]].y >> 4;

		GameAssets.leftSprite.placeAt((tileX << 4) + 8, (tileY << 4) + 8 + 4,
		        ((byte) 0));
		moveLeader((byte) 1, true);
		GameAssets.leftSprite.mode = -1;
		GameAssets.leftSprite.setPaused(true);
	}

	private static void loadLevelTable(String mapName) {
		try {
			DataInputStream dataInputStream = new DataInputStream(
			        MIDPHelper.getResourceAsStream(mapName.getClass(),
			                "/d/" + mapName + ".hy"));

			// A count byte followed by pairs of shorts. The signed byte limits the count to 127
			// rows.
			levelCount = (byte) dataInputStream.readByte();
			levelTable = new short[levelCount][2];

			for (int i = 0; i < levelCount; i++) {
				for (int j = 0; j < 2; j++) {
					levelTable[i][j] = dataInputStream.readShort();
				}
			}

			dataInputStream.close();
			System.gc();
		} catch (IOException e) {
		}
	}

	/**
	 * Callers rely on the order of steps: cap the base values, copy base to max, add bonuses, then
	 * clamp current. Both copy loops use dataCols from loadStats, so it must not exceed the 11
	 * columns of the stat rows.
	 */
	public static void recalcStats(int idx) {
		if (unitStats[idx][2] > 9999) {
			unitStats[idx][2] = 9999;
		}

		if (unitStats[idx][3] > 9999) {
			unitStats[idx][3] = 9999;
		}

		for (int i = 0; i < dataCols; i++) {
			maxStats[idx][i] = unitStats[idx][i];
		}

		for (int i = 0; i < 4; i++) {
			if (equipment[idx][i][0] > -1) {
				maxStats[idx][equipment[idx][i][4]] += equipment[idx][i][5];

				if (equipment[idx][i][6] > 0) {
					for (int j = 0; j < equipment[idx][i][6] % 10; j++) {
						maxStats[idx][equipment[idx][i][7 + (j << 1)]] += equipment[idx][i][8 + (j << 1)];

						// Extra bonuses to stats 2 and 3 also raise the current value, so wearing
						// gear does not leave it proportionally lower.
						if (equipment[idx][i][7 + (j << 1)] == 2) {
							currentStats[idx][2] += equipment[idx][i]
							        [8 +
							        (j << 1)];
						}

						if (equipment[idx][i][7 + (j << 1)] == 3) {
							currentStats[idx][3] += equipment[idx][i]
							        [8 +
							        (j << 1)];
						}
					}
				}
			}
		}

		for (int i = 0; i < dataCols; i++) {
			// Columns 2 and 3 keep a lower current value; every other column, or one above its
			// max, is reset to max.
			if ((i == 2 || i == 3) && currentStats[idx][i] <= maxStats[idx][i]) {
				continue;
			}

			currentStats[idx][i] = maxStats[idx][i];
		}
	}

	public static void tryLeaveRoom() {
		// Outside a blocked spot, every walking member lands on the centre of leftSprite's tile,
		// using the same rounding as enterRoom. Otherwise the flag stays set and a message is
		// shown.
		if (!EntityCollision.isBlocked(GameAssets.leftSprite)) {
			GameCanvas.inRoom = false;

			for (byte i = 0; i <= partyTop; i++) {
				if (partySlots[i] != -1) {
					GameAssets.objectSprites[partySlots[i]].placeAt((GameAssets.leftSprite.x >> 4 << 4) + 8,
					        (GameAssets.leftSprite.y >> 4 << 4) + 8 + 4, ((byte) 1));
					GameAssets.objectSprites[partySlots[i]].setPaused(true);
				}
			}

			fillTrails();
			GameAssets.objectSprites[partySlots[0]].mode = -1;
			GameAssets.leftSprite.setPaused(false);
		} else {
			GameCanvas.inRoom = true;
			Painter.showMessage("这里不能降落", 0x2f132e);
		}
	}

	public static void addMember(byte memberId) {
		if (isNotInParty(memberId)) {
			// Fills the first free slot after the leader. Nothing happens when the member is
			// already present or all three slots are taken.
			for (byte i = 1; i < 4; i++) {
				if (partySlots[i] == -1) {
					partySlots[i] = memberId;

					GameAssets.objectSprites[memberId].setPaused(true);

					partyCount++;

					// Sorts only indices 0 to partyTop, which can include the leader.
					sortParty();

					return;
				}
			}
		}
	}

	public static void setCoins(int amount) {
		coins = amount;
	}

	private static void loadItems(String mapName) {
		try {
			DataInputStream dataInputStream = new DataInputStream(
			        MIDPHelper.getResourceAsStream(mapName.getClass(),
			                "/d/" + mapName + ".hy"));

			PartyState.itemTable = new short[5][][];
			PartyState.itemNames = new short[5][][];

			// For each of the 5 types, all name rows come before all main rows, and both use the
			// same row count.
			for (int i = 0; i < 5; i++) {
				// Name rows start with a short length; main rows start with an unsigned byte
				// length. Every value after a length is a short.
				int rowCount = dataInputStream.readUnsignedByte();
				int length;
				PartyState.itemNames[i] = new short[rowCount][];

				for (int row = 0; row < rowCount; row++) {
					short nameLength = dataInputStream.readShort();
					PartyState.itemNames[i][row] = new short[nameLength];

					for (int col = 0; col < nameLength; col++) {
						PartyState.itemNames[i][row][col] = dataInputStream.readShort();
					}
				}

				PartyState.itemTable[i] = new short[rowCount][];

				for (int row = 0; row < rowCount; row++) {
					length = dataInputStream.readUnsignedByte();
					PartyState.itemTable[i][row] = new short[length];

					for (int col = 0; col < length; col++) {
						PartyState.itemTable[i][row][col] = dataInputStream.readShort();
					}
				}
			}

			dataInputStream.close();
			System.gc();
		} catch (IOException e) {
		}
	}

	public static void leaveRoom() {
		GameCanvas.inRoom = false;
		GameAssets.leftSprite.setPaused(false);

		for (byte i = 0; i <= partyTop; i++) {
			GameAssets.objectSprites[partySlots[i]].placeAt(GameAssets.leftSprite.x,
			        GameAssets.leftSprite.y, (byte) 1);
			GameAssets.objectSprites[partySlots[i]].setPaused(true);
		}

		fillTrails();
		GameAssets.objectSprites[partySlots[0]].mode = -1;
	}

	private static void loadSkills(String mapName) {
		try {
			DataInputStream dataInputStream = new DataInputStream(
			        MIDPHelper.getResourceAsStream(mapName.getClass(),
			                "/d/" + mapName + ".hy"));

			// The resource holds a count, that many UTF strings, a stride byte, then count*stride
			// shorts. counters is reallocated here to match the count.
			skillCount = (byte) dataInputStream.readUnsignedByte();
			counters = new int[skillCount][2];
			skillNames = new String[skillCount];

			for (int i = 0; i < skillCount; i++) {
				skillNames[i] = dataInputStream.readUTF();
			}

			int stride = dataInputStream.readUnsignedByte();
			skillStats = new short[skillCount][stride];

			for (int i = 0; i < skillCount; i++) {
				for (int j = 0; j < stride; j++) {
					skillStats[i][j] = dataInputStream.readShort();
				}
			}

			dataInputStream.close();
			System.gc();
		} catch (IOException e) {
		}
	}

	public static void swapLeader(byte newLeaderIdx) {
		byte tempLeader = partySlots[0];
		partySlots[0] = partySlots[newLeaderIdx];
		partySlots[newLeaderIdx] = tempLeader;
	}

	public static void setGems(int g) {
		gems = g;
	}

	public static void shiftAllTrails() {
		// Falls through on purpose: with partyTop 3 it pushes trails 2, 1, 0 in turn. Each push
		// samples its member before a later push moves that member, so a follower records where it
		// stood before this step. A partyTop of 0 moves nobody.
		switch (partyTop) {
			case 3:
				pushTrail(2);
			case 2:
				pushTrail(1);
			case 1:
				pushTrail(0);
		}
	}

	/**
	 * Sets every history entry to the leader's current position, so followers collapse onto the
	 * leader on their next moves.
	 */
	public static void fillTrails() {
		for (byte i = 0; i < 4; i++) {
			for (byte j = 0; j < 3; j++) {
				trailX[i][j] = GameAssets.objectSprites[partySlots[0]].x;
				trailY[i][j] = GameAssets.objectSprites[partySlots[0]].y;

				trailDir[i][j] = GameAssets.objectSprites[partySlots[0]].direction;
			}
		}
	}

	/**
	 * After a cut-scene has added or removed members, the members up to partyCount walk: a new one
	 * is shown at the leader, and the trails restart there.
	 */
	public static void updateParty() {
		// If partyCount has dropped, partyTop simply falls to it without placing anyone.
		if (partyTop != partyCount) {
			for (byte i = (byte) (partyTop + 1); i <= partyCount; i++) {
				GameAssets.objectSprites[partySlots[i]].placeAt(GameAssets.objectSprites[partySlots[0]].x,
				        GameAssets.objectSprites[partySlots[0]].y, GameAssets.objectSprites[partySlots[0]].direction);
				GameAssets.objectSprites[partySlots[i]].setPaused(true);
			}
			partyTop = partyCount;
			fillTrails();
		}
	}

	/**
	 * Level 1 costs 40 and level n above 1 costs 35 + 35(n-1) + 25(n-2): level 2 is 70 and level 3
	 * is 130. Zero or negative levels cost 0.
	 */
	public static int getExpForLevel(int level) {
		int exp = 0;

		if (level == 1) {
			exp = 40;
		} else if (level > 1) {
			exp = 35 + (level - 1) * 35 + (level - 2) * 25;
		}

		return exp;
	}

	public static void unloadItems() {
		itemTable = null;
		itemNames = null;
	}

	private static boolean isNotInParty(byte memberId) {
		boolean result = false;

		// Checks the slots from 0 to partyCount inclusive.
		for (byte i = 0; i <= partyCount; i++) {
			if (partySlots[i] == memberId) {
				return result;
			}
		}

		result = true;

		return result;
	}

	public static int getExp(int idx) {
		return exps[idx];
	}

	private static void initParty() {
		partySlots[0] = 0;
		partySlots[1] = 1;
		partySlots[2] = 2;
		partySlots[3] = 3;

		// Only the leader walks at first, although partyCount is 3; updateParty brings the others
		// in.
		partyTop = 0;
		partyCount = 3;

		initNewGame(true);

		for (int i = 0; i < skillCount; i++) {
			for (int j = 0; j < 2; j++) {
				counters[i][j] = 0;
			}
		}
	}

	private static void shiftPartyDown(byte start) {
		byte i = start;

		// Moves each later entry up one place and leaves index 3 at -1.
		while (i < 3) {
			partySlots[i] = partySlots[i + 1];
			partySlots[i + 1] = -1;
			i++;
		}
	}

	private static void sortParty() {
		// Exchange sort by ascending id over slots 0 to partyTop.
		for (int i = 0; i < partyTop; i++) {
			for (int j = i + 1; j <= partyTop; j++) {
				if (partySlots[j] < partySlots[i]) {
					byte temp = partySlots[j];
					partySlots[j] = partySlots[i];
					partySlots[i] = temp;
				}
			}
		}
	}

	/**
	 * Also blanks rows 0-99 of MenuScreen.items, which must be at least 100 by 15.
	 */
	private static void clearSlots() {
		for (int i = 0; i < 100; i++) {
			for (int j = 0; j < 15; j++) {
				slots[i][j] = -1;
				MenuScreen.items[i][j] = -1;
			}
		}
	}

	/**
	 * Stops at the first compactSlot call that finds no used row after it, or after row 98.
	 */
	private static void compactInventory() {
		boolean hasGap;
		int i = 0;

		do {
			hasGap = compactSlot(i);
			i++;
		} while (i < 99 && hasGap);
	}
}
