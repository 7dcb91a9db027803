/*
 * Static controller for a multi-screen in-game menu: party stats, equipment, item use, realm
 * upgrades, records, system options and shops. openMenu saves the current game mode, switches to
 * scene 11 and lets openScreen choose a tab list (screenIds) for the requested menu type. Each
 * frame, update routes input by screenIds[currentTabIndex] and render draws the matching screen.
 * Shared static fields carry the position: menuState (-1 on the tab bar, 0 to 2 deeper), the
 * selection indices, and cursorRow plus scrollOffset for four-row list windows. The two modal
 * pop-ups, inEquipMode and inTradeDialog, read their keys from inside render, so update skips all
 * other input while either is open.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
	/**
	 * Number of tabs for the current menu, always set to screenIds.length in openScreen; tab moves
	 * wrap inside it.
	 */
	private static int entryCount;
	/**
	 * Position inside equipTargets for the pop-up cursor, wrapped to 0..memberCount-1.
	 */
	private static int targetIndex;
	/**
	 * One screen code per tab. update and render both switch on the code of the current tab, and
	 * renderTabs also uses each code as a zoneTables label index.
	 */
	private static int[] screenIds;
	/**
	 * Label ids for the category column of the item screen. Its length bounds selection there, and
	 * the selection index is passed on to selectCategory.
	 */
	private static int[] shopItemIds;
	public static Image iconSheet;
	/**
	 * Number of wrapped lines held in upgradeLines; the upgrade screens draw exactly this many.
	 */
	private static int textLineCount;
	/**
	 * zoneTables label shown on the save panel: setupPage picks 35 or 36 and openConfirm picks 37
	 * or 38.
	 */
	private static int saveMessageLabel;
	public static Image sceneSprite;
	/**
	 * Contents of the pop-up: action codes 13 to 16 when set by startTargetSelection, or member
	 * ids when set by startEquip.
	 */
	private static int[] equipTargets;
	/**
	 * Length of equipTargets; used both for cursor wrapping and to size and centre the pop-up.
	 */
	private static int memberCount;
	/**
	 * Per-stat totals, 13 entries indexed by stat kind, for the item already worn in the slot
	 * under comparison.
	 */
	private static int[] equippedBonus;
	/**
	 * Per-stat totals for the item under the cursor; renderStatCompare draws the difference from
	 * equippedBonus.
	 */
	private static int[] candidateBonus;
	/**
	 * Count of valid entries at the front of partyMembers and objectSprites. reset sets it to -1
	 * after releasing the sprites.
	 */
	private static int partySize;
	/**
	 * Game mode to go back to; captured in openMenu and restored by reset.
	 */
	public static int mainMode = -1;
	/**
	 * Chooses the layout in openScreen (0 to 5) and changes how several handlers react, for
	 * example which BACK closes the whole menu.
	 */
	private static int menuType = -1;
	/**
	 * Depth inside the current tab: -1 means the tab bar has focus, 0, 1 and 2 are nested levels
	 * whose meaning depends on the screen.
	 */
	public static int menuState = -1;
	public static int currentTabIndex = 0;
	public static int selection = 0;
	public static int itemIndex = 0;
	public static int equipIndex = 0;
	public static int cursorRow = 0;
	// frame counter used for blinking cursors and arrows
	private static byte blinkTick = 0;
	/**
	 * Multiplies every shop price before it is drawn or charged. It starts at 1, and the only
	 * assignment in this class also stores 1.
	 */
	private static int priceMultiplier = 1;
	/**
	 * Icon cell per member row (0 to 2) and equipment slot column (0 to 3), drawn by drawSlotIcon
	 * from sceneSprite.
	 */
	private static byte[][] slotIcons = { { 0, 4, 5, 3 }, { 1, 4, 5, 3 }, { 2, 4, 5, 3 } };
	/**
	 * Working copy of slot rows (100 rows of 15 shorts). Column 0 is the item id (category id/100,
	 * index id%100), 1 the owner member or -1, 2 the level, 3 the count, 4 and 5 the main stat
	 * kind and value, 6 the extra pair count in its ones digit, and pairs of kind and value from
	 * column 7.
	 */
	public static short[][] items;
	public static int itemCount;
	/**
	 * Parallel to statIndices: label statLabels[k] is drawn beside maxStats column statIndices[k].
	 */
	private static final int[] statLabels;
	public static final int[] auxLabels;
	private static final byte[] statIndices;
	/**
	 * Index of the first entry shown in a four-row list window. Item, equipment, shop and realm
	 * lists all share it, so every screen change resets it to 0.
	 */
	public static int scrollOffset;
	/**
	 * Shop rows of [item id, base price], filled from PartyState.levelTable by loadFilteredItems.
	 */
	public static short[][] shopEntries;
	public static int shopEntryCount;
	/**
	 * First record shown in the five-row record list.
	 */
	private static byte recordScroll;
	/**
	 * Realm index under the cursor on the upgrade screen. It is kept at or above the member's
	 * current realm plus one.
	 */
	private static int realmCursor;
	/**
	 * Current realm index per member id, -1 for none. Index 9 is the last entry of realmLabels, so
	 * 9 means no further upgrade.
	 */
	public static int[] memberRealms;
	/**
	 * Gem cost for each realm index, e.g. 30 for index 2.
	 */
	private static int[] realmCosts;
	private static final int[] realmLabels;
	private static final String[] realmNames;
	private static String upgradeText;
	/**
	 * Per-stat growth, multiplied by the upgrade step in buildUpgradeText and applyStatGrowth;
	 * index k matches stat column k.
	 */
	private static int[] growthStats;
	private static String[] upgradeLines;
	/**
	 * Each entry is both a zoneTables label and the option code that handleMainMenuInput and
	 * renderMainMenu switch on.
	 */
	private static final int[] systemOptions;
	/**
	 * Set once openConfirm has run, so the save option's next key press leaves the panel instead
	 * of saving again.
	 */
	private static boolean saveAttempted;
	/**
	 * First visible help line, kept within 0..helpScrollMax-1.
	 */
	private static short helpScroll;
	private static short helpScrollMax;
	private static short helpVisibleLines;
	/**
	 * Quantity dialog state, set by openPurchase and used by renderPurchasePanel and
	 * handlePurchaseInput.
	 */
	private static boolean inTradeDialog;
	/**
	 * Dialog kind and tradeLabels index: 0 gives up items at no price, 1 buys, 2 sells for coins.
	 */
	private static byte tradeType;
	private static int maxQuantity;
	private static int quantity;
	private static int unitPrice;
	private static int tradeItemId;
	private static boolean autoClose;
	private static int[] tradeLabels;
	/**
	 * True while the pop-up drawn by renderEquipOverlay is open; the flags below pick which of its
	 * panels shows.
	 */
	private static boolean inEquipMode;
	private static boolean choosingTarget;
	private static boolean inStrengthenMode;
	private static boolean strengthenEquip;
	/**
	 * Owner of the item being placed, or -1 when any party member may be chosen. Only -1 lets the
	 * pop-up cursor move.
	 */
	private static int targetItemId;
	/**
	 * Member ids (0 to 2) of the current party, in partySlots order; only the first partySize
	 * entries are valid.
	 */
	private static int[] partyMembers;
	/**
	 * Sprite copies for the party members, placed and drawn on the status and upgrade screens.
	 */
	private static Sprite[] objectSprites;

	/**
	 * Advances the blink counter through 0..15, so blinkTick >> 3 flips between 0 and 1 every
	 * eight frames for cursors and arrows. It then routes keys to the handler of the current tab.
	 * Nothing runs while a message or banner is up. Nothing runs while either pop-up is open,
	 * since render handles their keys.
	 */
	public static void update() {
		if (!Painter.showingMessage && !Painter.showingBanner) {
			blinkTick++;
			if (blinkTick > 15) {
				blinkTick = 0;
			}
			if (!inEquipMode && !inTradeDialog) {
				if (menuState == -1) {
					handleMenuInput();
				} else {
					// Same codes as the switch in render; a new screen code needs a case in both.
					switch (screenIds[currentTabIndex]) {
					case 0:
						handleCursorInput();
						break;
					case 2:
					case 98:
						handleSecondary();
						break;
					case 3:
						handleRecordListInput();
						break;
					case 4:
						handleMainMenuInput();
						break;
					case 14:
						handleDetailInput();
						break;
					case 80:
					case 81:
					case 82:
					case 83:
					case 84:
					case 99:
						handleAction();
						break;
					case 87:
						handleUpgradeInput();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Opens the quantity dialog with quantity 1 and the cap given. It closes the action pop-up,
	 * because both panels share the same screen area.
	 */
	private static void openPurchase(byte type, int maxQty, int itemId, int price, boolean closeAfter) {
		inEquipMode = false;
		inTradeDialog = true;
		tradeType = type;
		quantity = 1;
		maxQuantity = maxQty;
		tradeItemId = itemId;
		unitPrice = price;
		autoClose = closeAfter;
		// Input flags are cleared before the dialog starts reading keys.
		GameCanvas.clearInputFlags();
	}

	/**
	 * Fills items with copies of every occupied slot whose category (id/100) equals type, packed
	 * from index 0. For example, id 412 belongs to category 4. When openList is set, an empty
	 * result shows a message and leaves menuState alone; otherwise the list gets focus at its
	 * first entry.
	 */
	private static void loadItemsByType(byte type, boolean openList) {
		itemCount = 0;
		for (int k = 0; k < PartyState.slots.length; k++) {
			if (PartyState.slots[k][0] > -1 && PartyState.slots[k][0] / 100 == type) {
				// Rows are copied, so later sorting and editing of items leave PartyState.slots
				// unchanged.
				System.arraycopy(PartyState.slots[k], 0, items[itemCount], 0, PartyState.slots[k].length);
				itemCount++;
			}
		}
		if (openList) {
			if (itemCount == 0) {
				Painter.showMessage("\u65e0\u53ef\u7528\u7269\u54c1", 3085102);
			} else {
				menuState = 1;
				itemIndex = 0;
			}
		}
	}

	/**
	 * The current game mode is stored before the scene changes, because BACK and reset switch back
	 * to it.
	 */
	public static void openMenu(int mode) {
		mainMode = GameCanvas.mainMode;
		menuType = mode;
		GameCanvas.changeScene(11);
		openScreen();
	}

	/**
	 * Maps the category column to item categories: option 0 lists category 4, options 1 to 4 list
	 * categories 0 to 3, and any other option lists every item. Example: selection 2 lists
	 * category 1. The result is always sorted by id.
	 */
	private static void selectCategory(int option, boolean openList) {
		switch (option) {
		case 0:
			loadItemsByType((byte) 4, openList);
			break;
		case 1:
			loadItemsByType((byte) 0, openList);
			break;
		case 2:
			loadItemsByType((byte) 1, openList);
			break;
		case 3:
			loadItemsByType((byte) 2, openList);
			break;
		case 4:
			loadItemsByType((byte) 3, openList);
			break;
		default:
			loadAllItems(openList);
			break;
		}
		sortItems();
	}

	/**
	 * Draws in layers. The map and panel backdrop come first, skipped when mainMode is 8. Then the
	 * title card, tabs and current screen. Then the two pop-ups, which also process their keys
	 * here. Message and banner come last, so they cover everything.
	 */
	public static void render(Graphics g) {
		switch (mainMode) {
		case 8:
			break;
		default:
			TileMap.drawView(g, TileMap.getScrollX(), TileMap.getScrollY());
			Painter.drawScene(g);
			Painter.drawPanel(g, 0, 136);
			break;
		}
		Painter.drawTitleCard(g);
		renderTabs(g);
		switch (screenIds[currentTabIndex]) {
		case 0:
			renderStatusScreen(g);
			break;
		case 2:
		case 98:
			renderItems(g);
			break;
		case 3:
			renderRecordList(g);
			break;
		case 4:
			renderMainMenu(g);
			break;
		case 14:
			renderEquipScreen(g);
			break;
		case 80:
		case 81:
		case 82:
		case 83:
		case 84:
		case 99:
			renderShop(g);
			break;
		case 87:
			renderUpgradeDetail(g);
			break;
		default:
			break;
		}
		renderEquipOverlay(g);
		renderPurchasePanel(g);
		Painter.drawMessage(g);
		Painter.drawBanner(g);
	}

	/**
	 * Shows the details of the selected entry in the lower panel, then four 19-pixel rows starting
	 * at y 161 holding shopEntries[scrollOffset + row]. Unused rows are drawn as empty panels. The
	 * list is hidden while a pop-up or the strengthen panel is open. The mode parameter is not
	 * read.
	 */
	private static void renderShopList(Graphics g, int mode) {
		Painter.drawButtons(g, true, true);
		renderMoney(g);
		Painter.drawStyledPanel(g, 86, 238, 188, 78, 0);
		renderUpgradeRow(g, selection, 91, 243);
		if (!inTradeDialog && !inStrengthenMode) {
			for (int row = 0; row < 4; row++) {
				int y = row * 19 + 161;
				if (row < shopEntryCount) {
					Painter.drawTintedPanel(g, 86, y, 183, 20, 0);
					short id = shopEntries[scrollOffset + row][0];
					Painter.drawGlyphString(g, PartyState.itemNames[id / 100][id % 100], 91, y + 5, 3085102, 0);
					// The drawn price is base price times priceMultiplier, the same product
					// handleScrollInput charges per unit.
					int price = shopEntries[scrollOffset + row][1] * priceMultiplier;
					y += 3;
					drawValue(g, price, 259, y, 5);
				} else {
					Painter.drawTintedPanel(g, 86, y, 183, 20, 0);
				}
			}
			if (menuState != -1) {
				drawUnlessBusy(g, 84, cursorRow * 19 + 161, 187, 20, -(blinkTick >> 3));
			}
			Painter.drawGauge(g, 269, 160, 80, shopEntryCount, selection);
		}
	}

	/**
	 * Draws the stat block in two columns. Even k goes to the left column at row k/2+1; odd k goes
	 * to x 180 at row (k+1)/2. With five labels: k 0 and 1 share row 1, k 2 and 3 share row 2, and
	 * k 4 is alone on row 3, each row 14 pixels apart.
	 */
	private static void renderPartyCard(Graphics g, int x, int y) {
		Painter.drawStyledPanel(g, x + 70 - 9, y - 75, 108, 50, 0);
		Painter.drawSlotBars(g, x + 70 - 4, y - 65, partyMembers[selection], 56, 3085102, true, true);
		Painter.drawStyledPanel(g, x - 5, y - 12, 188, 72, 0);
		Painter.drawGlyphString(g, GameAssets.zoneTables[22], x, y, 3085102, 0);
		Painter.drawStatBar(g, x + 36, y, partyMembers[selection]);
		for (int k = 0; k < statLabels.length; k++) {
			if (k % 2 == 0) {
				Painter.drawGlyphString(g, GameAssets.zoneTables[statLabels[k]], x, y + (k / 2 + 1) * 14, 3085102, 0);
				drawValue(g, PartyState.maxStats[partyMembers[selection]][statIndices[k]], x + 36, (k / 2 + 1) * 14 + y,
						percentFormat(statIndices[k]));
			} else {
				Painter.drawGlyphString(g, GameAssets.zoneTables[statLabels[k]], 180, y + (k + 1) / 2 * 14, 3085102, 0);
				drawValue(g, PartyState.maxStats[partyMembers[selection]][statIndices[k]], 216, (k + 1) / 2 * 14 + y,
						percentFormat(statIndices[k]));
			}
		}
	}

	/**
	 * Below the list on the equipment screen: an item whose column 6 is 1 to 9 shows label 32 in
	 * red. Any other value shows the stat comparison against the worn item.
	 */
	private static void renderItemSlot(Graphics g, int idx, int x, int y) {
		if (idx < itemCount) {
			short id = items[idx][0];
			if (id > -1) {
				if (items[idx][6] > 0 && items[idx][6] < 10) {
					Painter.drawGlyphString(g, GameAssets.zoneTables[32], x, y + 14, 16711680, 0);
				} else {
					renderStatCompare(g, id, x, y + 28, 0);
				}
			}
		}
	}

	/**
	 * One equipment slot: the icon cell on the left and the name on the right, or label 54 when
	 * the slot is empty (id -1).
	 */
	private static void renderEquipSlot(Graphics g, int x, int y, int member, int slot) {
		Painter.drawTintedPanel(g, x, y, 26, 23, 0);
		Painter.drawTintedPanel(g, x + 26, y, 54, 23, 0);
		short id = PartyState.equipment[member][slot][0];
		if (id > -1) {
			drawSlotIcon(g, slotIcons[member][slot], x + 13, y + 13);
			Painter.drawGlyphString(g, PartyState.itemNames[id / 100][id % 100], x + 53, y + 13, 3085102, 3);
		} else {
			drawSlotIcon(g, slotIcons[member][slot], x + 13, y + 13);
			Painter.drawGlyphString(g, GameAssets.zoneTables[54], x + 53, y + 13, 3085102, 3);
		}
	}

	/**
	 * Draws the blinking corner marks only when no message, banner or pop-up is open, so one
	 * cursor is active at a time. f is 0 or -1, following blinkTick.
	 */
	private static void drawUnlessBusy(Graphics g, int x, int y, int w, int h, int f) {
		if (!Painter.showingMessage && !Painter.showingBanner && !inEquipMode && !inTradeDialog) {
			Painter.drawCornerMarks(g, x, y, w, h, f);
		}
	}

	/**
	 * Style 0 with one colour when selected, style 2 with another otherwise. The label is centred
	 * at x + width/2.
	 */
	private static void renderTab(Graphics g, int x, int y, int width, int label, boolean selected) {
		Painter.drawTintedPanel(g, x, y, width, 20, selected ? 0 : 2);
		Painter.drawGlyphString(g, GameAssets.zoneTables[label], x + (width >> 1), y + 11, selected ? 3085102 : 15526577, 3);
	}

	/**
	 * Shows a worn item: main stat, level, then the extra pairs two per row. Even pair k is at x,
	 * odd k at 180, and the row drops 14 pixels after each odd k. Example with three pairs: k0 at
	 * (x, y+14), k1 at (180, y+14), k2 at (x, y+28).
	 */
	private static void renderItemRow(Graphics g, short[] slot, int x, int y) {
		if (slot[0] > -1) {
			Painter.drawGlyphString(g, GameAssets.zoneTables[PartyState.statTypeLabels[slot[4]]], x, y, 3085102, 0);
			drawValue(g, slot[5], x + 24, y, 1);
			Painter.drawGlyphString(g, GameAssets.zoneTables[18], 180, y, 3085102, 20);
			drawValue(g, displayLevel(slot[2]), 240, y, 0);
			if (slot[6] > 0) {
				int offset = 14;
				// Only the ones digit of column 6 counts pairs; the tens digit is a flag added by
				// the strengthen action.
				for (int k = 0; k < slot[6] % 10; k++) {
					Painter.drawGlyphString(g, GameAssets.zoneTables[PartyState.statTypeLabels[slot[(k << 1) + 7]]],
							x + (180 - x) * (k % 2), y + offset, 3085102, 0);
					drawValue(g, slot[(k << 1) + 8], (180 - x) * (k % 2) + x + 24, y + offset,
							bonusFormat(slot[(k << 1) + 7]));
					offset = k % 2 != 0 ? offset + 14 : offset;
				}
			}
		}
	}

	/**
	 * Same as loadItemsByType but keeps every occupied slot regardless of category.
	 */
	private static void loadAllItems(boolean openList) {
		itemCount = 0;
		for (int k = 0; k < PartyState.slots.length; k++) {
			if (PartyState.slots[k][0] > -1) {
				System.arraycopy(PartyState.slots[k], 0, items[itemCount], 0, PartyState.slots[k].length);
				itemCount++;
			}
		}
		if (openList) {
			if (itemCount == 0) {
				Painter.showMessage("\u65e0\u53ef\u7528\u7269\u54c1", 3085102);
			} else {
				menuState = 1;
				itemIndex = 0;
			}
		}
	}

	/**
	 * Rebuilds partyMembers from partySlots indices 0 through partyCount inclusive, keeping only
	 * ids 0 to 2. partyMembers holds three entries, so at most three may qualify. With needInit,
	 * each member also gets a fresh sprite copy at (x, y), the first with facing 5 and the rest
	 * with 1.
	 */
	private static void loadPartyAndInit(boolean needInit, int x, int y) {
		int k = 0;
		partySize = 0;
		for (int slot = 0; slot <= PartyState.partyCount; slot++) {
			if (PartyState.partySlots[slot] >= 0 && PartyState.partySlots[slot] <= 2) {
				partyMembers[partySize] = PartyState.partySlots[slot];
				partySize++;
			}
		}
		if (needInit) {
			for (; k < partySize; k++) {
				objectSprites[k] = Sprite.copyOf(GameAssets.objectSprites[partyMembers[k]]);
				objectSprites[k].placeAt(x, y, k == 0 ? (byte) 5 : (byte) 1);
			}
		}
	}

	/**
	 * Opens the action pop-up with the given codes, which handleTradeInput reads: 13 or 14 go to
	 * startEquip, 15 shows the strengthen panel, 16 opens a no-price quantity dialog. targetItemId
	 * -1 lets the cursor move through all codes.
	 */
	private static void startTargetSelection(int[] targets, boolean appraiseEquip) {
		inEquipMode = true;
		choosingTarget = false;
		inStrengthenMode = false;
		strengthenEquip = appraiseEquip;
		targetIndex = 0;
		equipTargets = targets;
		memberCount = equipTargets.length;
		targetItemId = -1;
		GameCanvas.clearInputFlags();
	}

	/**
	 * Adds an item's main stat and each extra pair into a 13-entry array indexed by stat kind, so
	 * repeated kinds add up. Example: main kind 0 worth 5 plus a pair of kind 0 worth 3 gives
	 * bonus[0] = 8. An empty slot (id -1) gives all zeros.
	 */
	private static int[] computeStatBonus(short[] slot) {
		int k = 0;
		int[] bonus = new int[13];
		if (slot[0] > -1) {
			bonus[slot[4]] += slot[5];
			for (; k < slot[6] % 10; k++) {
				bonus[slot[(k << 1) + 7]] += slot[(k << 1) + 8];
			}
			return bonus;
		}
		return bonus;
	}

	/**
	 * An owner of -1 (no owner) counts as present; otherwise the member must be among the first
	 * partySize party entries.
	 */
	private static boolean isInParty(int member) {
		boolean inParty = false;
		if (member != -1) {
			for (int k = 0; k < partySize; k++) {
				if (partyMembers[k] == member) {
					return true;
				}
			}
			return inParty;
		}
		return true;
	}

	// attributes 4, 6, 8 and 9 are shown as percentages
	private static int percentFormat(int attr) {
		int format;
		switch (attr) {
		case 4:
		case 6:
		case 8:
		case 9:
			// Format 2 makes drawValue append the percent sign; 0 draws the bare number.
			format = 2;
			break;
		default:
			format = 0;
			break;
		}
		return format;
	}

	/**
	 * Maps quality 1 to 4 to colours and anything else to the default text colour. Every caller in
	 * this class passes 0, so names use the default colour.
	 */
	private static int qualityColor(int quality) {
		int color;
		switch (quality) {
		case 1:
			color = 218862;
			break;
		case 2:
			color = 16743936;
			break;
		case 3:
			color = 830464;
			break;
		case 4:
			color = 13762815;
			break;
		default:
			color = 3085102;
			break;
		}
		return color;
	}

	/**
	 * Releases the images and the sprite copies, then returns to the saved mode. The loop must run
	 * before partySize is set to -1, or no sprite would be released.
	 */
	public static void reset() {
		iconSheet = null;
		sceneSprite = null;
		for (int k = 0; k < partySize; k++) {
			objectSprites[k] = null;
		}
		partySize = -1;
		GameCanvas.changeScene(mainMode);
	}

	/**
	 * Builds and wraps the upgrade text. With -1 it builds the top-realm message, wrapped to width
	 * 168. Otherwise it lists growth of stat columns 2, 3, 0, 1 and 5 times targetRealm, and the
	 * cost realmCosts[realmCursor], wrapped to 188. Example: targetRealm 3 with growth {30, 10,
	 * 60, 36, 0, 1} gives 180, 108, 90, 30 and 3.
	 */
	public static void buildUpgradeText(int targetRealm) {
		if (targetRealm == -1) {
			upgradeText = new StringBuffer().append("$\u606d\u559c\u60a8\uff01$")
					.append(PartyState.labelTexts[partyMembers[selection]])
					.append("\u5df2\u7ecf\u4fee\u70bc\u5230\u6700\u9ad8\u5883\u754c\u3002").toString();
			upgradeLines = GameText.wrapText(upgradeText, 168);
			textLineCount = upgradeLines.length;
		} else {
			// Realm 0 has no previous realm, so the prerequisite text differs; later realms name
			// realmNames[realmCursor - 1].
			if (realmCursor == 0) {
				upgradeText = new StringBuffer().append("$\u9700\u4fee\u4ed9\u7ea7\u522b:\u65e0$\u751f\u547d+")
						.append(growthStats[2] * targetRealm).append(",\u9b54\u529b+").append(growthStats[3] * targetRealm)
						.append(",\u653b\u51fb+").append(growthStats[0] * targetRealm).append(",\u9632\u5fa1+")
						.append(growthStats[1] * targetRealm).append(",\u901f\u5ea6+").append(growthStats[5] * targetRealm)
						.append(".\u5347\u7ea7\u9700").append(realmCosts[realmCursor])
						.append("\u4e2a\u7cbe\u9b44,\u662f\u5426\u5347\u7ea7?").toString();
			} else {
				upgradeText = new StringBuffer().append("$\u9700\u4fee\u4ed9\u7ea7\u522b:")
						.append(realmNames[realmCursor - 1]).append("$\u751f\u547d+").append(growthStats[2] * targetRealm)
						.append(",\u9b54\u529b+").append(growthStats[3] * targetRealm).append(",\u653b\u51fb+")
						.append(growthStats[0] * targetRealm).append(",\u9632\u5fa1+").append(growthStats[1] * targetRealm)
						.append(",\u901f\u5ea6+").append(growthStats[5] * targetRealm).append(".\u5347\u7ea7\u9700")
						.append(realmCosts[realmCursor]).append("\u4e2a\u7cbe\u9b44,\u662f\u5426\u5347\u7ea7?")
						.toString();
			}
			upgradeLines = GameText.wrapText(upgradeText, 188);
			textLineCount = upgradeLines.length;
		}
	}

	/**
	 * With levels 1, adds growthStats[k] * quantity to both unit and current stats. Otherwise it
	 * adds growthStats[k] * (quantity + ... + 1) to unit stats only. Example: growth 60 and
	 * quantity 3 gives 180 in the first case and 60 * 6 = 360 in the second. handleUpgradeInput
	 * calls it with levels 1.
	 */
	public static void applyStatGrowth(int memberIndex, int quantity, int levels) {
		int k = 0;
		if (levels == 1) {
			for (; k < growthStats.length; k++) {
				PartyState.unitStats[memberIndex][k] += growthStats[k] * quantity;
				PartyState.currentStats[memberIndex][k] += growthStats[k] * quantity;
			}
			return;
		}
		for (; k < growthStats.length; k++) {
			for (int step = quantity; step > 0; step--) {
				PartyState.unitStats[memberIndex][k] += growthStats[k] * step;
			}
		}
	}

	/**
	 * Lists the items of one equipment category that the member may wear: those owned by the
	 * member or by nobody (-1). Equipment slot index and item category share the same number 0 to
	 * 3. Only the first 100 slots are scanned. After sorting, it sets the comparison bonuses for
	 * the worn item against items[0]. With selectFirst, focus moves to the list only when it is
	 * not empty.
	 */
	private static void loadEquipItems(int category, int member, boolean selectFirst) {
		itemCount = 0;
		for (int k = 0; k < 100; k++) {
			if (PartyState.slots[k][0] > -1 && PartyState.slots[k][0] / 100 == category
					&& (PartyState.slots[k][1] == member || PartyState.slots[k][1] == -1)) {
				System.arraycopy(PartyState.slots[k], 0, items[itemCount], 0, PartyState.slots[k].length);
				itemCount++;
			}
		}
		sortItems();
		if (selectFirst) {
			if (itemCount == 0) {
				Painter.showMessage("\u65e0\u53ef\u7528\u88c5\u5907", 3085102);
			} else {
				equippedBonus = computeStatBonus(PartyState.equipment[member][category]);
				candidateBonus = computeStatBonus(items[0]);
				menuState = 2;
				equipIndex = 0;
			}
		} else {
			equippedBonus = computeStatBonus(PartyState.equipment[member][category]);
			candidateBonus = computeStatBonus(items[0]);
		}
	}

	/**
	 * Draws four 22-pixel rows from y 181 and, outside the pop-up, the list for menuState 1 and 2.
	 * With fewer than four items it draws them from index 0 and fills the rest with label 54.
	 * Otherwise it shows the window starting at scrollOffset.
	 */
	private static void renderEquipPanel(Graphics g) {
		Painter.drawStyledPanel(g, 164, 181, 94, 86, 2);
		for (int row = 0; row < 4; row++) {
			Painter.drawTintedPanel(g, 165, row * 22 + 161 + 20, 90, 23, 0);
		}
		if (!inEquipMode) {
			if (menuState == 2) {
				renderItemSlot(g, equipIndex, 91, 246);
			}
			if (menuState == 1 || menuState == 2) {
				if (itemCount < 4) {
					for (int row = 0; row < itemCount; row++) {
						int y = row * 22 + 161 + 27;
						short id = items[scrollOffset + row][0];
						Painter.drawGlyphString(g, PartyState.itemNames[id / 100][id % 100], 169, y, qualityColor(0), 20);
						renderItemIcons(g, row, 217, y);
					}
					for (int row = itemCount; row < 4; row++) {
						Painter.drawGlyphString(g, GameAssets.zoneTables[54], 213, row * 22 + 161 + 34, 3085102, 3);
					}
				} else {
					for (int row = 0; row < 4; row++) {
						int y = row * 22 + 161 + 27;
						short id = items[scrollOffset + row][0];
						Painter.drawGlyphString(g, PartyState.itemNames[id / 100][id % 100], 168, y, qualityColor(0), 20);
						renderItemIcons(g, scrollOffset + row, 216, y);
					}
				}
			}
			if (menuState == 2) {
				drawUnlessBusy(g, 163, cursorRow * 22 + 161 + 20, 94, 23, -(blinkTick >> 3));
			}
			Painter.drawGauge(g, 270, 180, 92, menuState == 2 ? itemCount : 0, equipIndex);
		}
	}

	/**
	 * For menu types other than 2, draws the category column (26-pixel rows from y 161) with its
	 * cursor in state 0, and indents the list by 36. Type 2 has no column, and its detail panel
	 * and list use the full width.
	 */
	private static void renderSubMenuList(Graphics g, int type) {
		Painter.drawButtons(g, true, true);
		renderMoney(g);
		if (type != 2) {
			for (int k = 0; k < shopItemIds.length; k++) {
				int y = k * 26 + 161;
				Painter.drawTintedPanel(g, 86, y, 36, 26, 0);
				Painter.drawGlyphString(g, GameAssets.zoneTables[shopItemIds[k]], 104, y + 13, 3085102, 3);
			}
			if (menuState == 0) {
				drawUnlessBusy(g, 85, selection * 26 + 161, 38, 26, -(blinkTick >> 3));
			}
			Painter.drawStyledPanel(g, 122, 238, 152, 78, 0);
			// Details stay hidden while a target is being chosen, because that pop-up draws its
			// own preview.
			if (!choosingTarget && (menuState == 1 || menuState == 0)) {
				renderSelectedItem(g, itemIndex, 127, 243, type);
			}
			renderItemList(g, 36);
			return;
		}
		Painter.drawStyledPanel(g, 86, 238, 186, 78, 0);
		if (!choosingTarget && menuState == 1) {
			renderSelectedItem(g, itemIndex, 91, 243, type);
		}
		renderItemList(g, 0);
	}

	/**
	 * Boxed price: coin image and the total drawn at x 190.
	 */
	private static void renderHeader(Graphics g, int y, int price) {
		Painter.drawTintedPanel(g, 140, y, 80, 20, 0);
		Painter.drawSprite(g, GameAssets.moneyImage, 0, 150, y + 4, 0);
		Painter.drawNumber(g, price, 190, y + 14, 2, 2, 33);
	}

	/**
	 * Details for shop entry idx, read from itemTable. Here owner is column 0, level column 1,
	 * main stat columns 3 and 4, extra pair count column 5, and pairs start at column 6, one lower
	 * than in slot rows. Category 4 shows only the name and effect. An extra count of 1 to 9 shows
	 * label 32 in red instead of the pairs.
	 */
	private static void renderUpgradeRow(Graphics g, int idx, int x, int y) {
		if (idx < shopEntryCount) {
			short id = shopEntries[idx][0];
			if (id / 100 == 4) {
				Painter.drawGlyphString(g, PartyState.itemNames[id / 100][id % 100], x, y, 3085102, 0);
				renderShopEffect(g, idx, x, y + 14);
			} else {
				Painter.drawGlyphString(g, PartyState.itemNames[id / 100][id % 100], x, y, qualityColor(0), 0);
				if (PartyState.itemTable[id / 100][id % 100][0] > -1) {
					Painter.drawGlyphString(g, GameAssets.zoneTables[PartyState.memberLabels[PartyState.itemTable[id / 100][id % 100][0]]],
							x + 208 - 30 - 24, y + 14, 3085102, 24);
					Painter.drawGlyphString(g, GameAssets.zoneTables[17], x + 208 - 30, y + 14, 3085102, 24);
				}
				Painter.drawGlyphString(g, GameAssets.zoneTables[18], x, y + 14, 3085102, 20);
				drawValue(g, PartyState.itemTable[id / 100][id % 100][1], x + 60, y + 14, 0);
				if (PartyState.itemTable[id / 100][id % 100][5] > 0) {
					if (PartyState.itemTable[id / 100][id % 100][5] < 10) {
						Painter.drawGlyphString(g, GameAssets.zoneTables[32], x, y + 28, 16711680, 0);
					} else {
						renderShopEffect(g, idx, x, y + 28);
						int offset = 42;
						for (int k = 0; k < PartyState.itemTable[id / 100][id % 100][5] % 10; k++) {
							Painter.drawGlyphString(g,
									GameAssets.zoneTables[PartyState.statTypeLabels[PartyState.itemTable[id / 100][id % 100][(k << 1) + 6]]],
									x + (180 - x) * (k % 2), y + offset, 3085102, 0);
							drawValue(g, PartyState.itemTable[id / 100][id % 100][(k << 1) + 7], (180 - x) * (k % 2) + x + 36,
									y + offset, bonusFormat(PartyState.itemTable[id / 100][id % 100][(k << 1) + 6]));
							offset = k % 2 != 0 ? offset + 14 : offset;
						}
					}
				} else {
					renderShopEffect(g, idx, x, y + 28);
				}
			}
		}
	}

	/**
	 * Detail panel for items[idx]. Category 1 also shows label 43 with level times 10. Category 4
	 * shows the use effect. Other items show the owner, the level only when above 1, then main
	 * stat and extra pairs. Pairs sit in two columns, at x and at 200. The level row shifts
	 * everything below it down by 14.
	 */
	private static void renderSelectedItem(Graphics g, int idx, int x, int y, int category) {
		if (itemCount != 0) {
			short id = items[idx][0];
			if (id > -1) {
				if (category == 1) {
					Painter.drawGlyphString(g, GameAssets.zoneTables[43], 180, y, 13762815, 0);
					Painter.drawNumber(g, items[idx][2] * 10, 216, y + 3, 2, 2, 0);
				}
				if (id / 100 == 4) {
					Painter.drawGlyphString(g, PartyState.itemNames[id / 100][id % 100], x, y, 3085102, 0);
					renderSkillCost(g, idx, x, y + 14);
				} else {
					if (items[idx][1] > -1) {
						Painter.drawGlyphString(g, GameAssets.zoneTables[PartyState.memberLabels[items[idx][1]]], x, y, 3085102, 20);
						Painter.drawGlyphString(g, GameAssets.zoneTables[17], x + 36, y, 3085102, 20);
					}
					int offset;
					if (items[idx][2] > 1) {
						Painter.drawGlyphString(g, GameAssets.zoneTables[18], x, y + 14, 3085102, 20);
						drawValue(g, displayLevel(items[idx][2]), x + 60, y + 14, 0);
						offset = 28;
					} else {
						offset = 14;
					}
					if (items[idx][6] > 0) {
						renderItemMini(g, idx, x, y + offset);
						int rowY = offset + 14;
						for (int k = 0; k < items[idx][6] % 10; k++) {
							Painter.drawGlyphString(g, GameAssets.zoneTables[PartyState.statTypeLabels[items[idx][(k << 1) + 7]]],
									x + (200 - x) * (k % 2), y + rowY, 3085102, 0);
							drawValue(g, items[idx][(k << 1) + 8], (200 - x) * (k % 2) + x + 24, y + rowY,
									bonusFormat(items[idx][(k << 1) + 7]));
							rowY = k % 2 != 0 ? rowY + 14 : rowY;
						}
					} else {
						renderItemMini(g, idx, x, offset + y);
					}
				}
			}
		}
	}

	/**
	 * Keys for the quantity dialog. LEFT and RIGHT wrap quantity within 1..maxQuantity and do
	 * nothing when the cap is 1. CONFIRM closes the dialog before acting. A purchase needs
	 * unitPrice * quantity at or below the coins held, e.g. 25 * 4 = 100. Kinds 0 and 2 remove the
	 * items from slot itemIndex, and kind 2 pays out first.
	 */
	private static void handlePurchaseInput() {
		if (!Painter.showingMessage && !Painter.showingBanner) {
			if (GameCanvas.isPressed(GameCanvas.BACK)) {
				inTradeDialog = false;
			} else if (GameCanvas.isPressed(GameCanvas.LEFT)) {
				if (maxQuantity > 1) {
					quantity--;
					if (quantity < 1) {
						quantity = maxQuantity;
					}
				}
			} else if (GameCanvas.isPressed(GameCanvas.RIGHT)) {
				if (maxQuantity > 1) {
					quantity++;
					if (quantity > maxQuantity) {
						quantity = 1;
					}
				}
			} else if (GameCanvas.isPressed(GameCanvas.CONFIRM)) {
				inTradeDialog = false;
				switch (tradeType) {
				case 0:
					break;
				case 1:
					if (unitPrice * quantity <= PartyState.getCoins()) {
						// When hasRoomFor(1) returns true, the purchase stops here with a message
						// and no coins are taken.
						if (PartyState.hasRoomFor(1)) {
							Painter.showMessage("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3", 16711680);
							return;
						}
						PartyState.addCoins(-(unitPrice * quantity));
						PartyState.addItemById(tradeItemId, quantity, true);
						Painter.showMessage("\u8d2d\u4e70\u6210\u529f", 3085102);
						// Shops opened with autoClose return to the game right after a successful
						// purchase.
						if (autoClose) {
							GameCanvas.resumeGame();
						}
						return;
					}
					Painter.showMessage("\u91d1\u5e01\u4e0d\u8db3", 16711680);
					return;
				case 2:
					PartyState.addCoins(unitPrice * quantity);
					break;
				default:
					return;
				}
				// The list is rebuilt after the slot changes, with all cursors reset; focus falls
				// back to the category column when it became empty.
				PartyState.consumeSlot(itemIndex, quantity);
				cursorRow = 0;
				scrollOffset = 0;
				itemIndex = 0;
				selectCategory(selection, false);
				if (itemCount == 0) {
					menuState = 0;
				}
			}
		}
	}

	/**
	 * Resets every shared cursor and hides pending messages, then sets up tabs per menu type. Type
	 * 0 has five tabs and loads the party sprites. Type 1 has five shop tabs and starts on
	 * category 0. Type 2 opens the item list at once. Types 3 and 5 show system options. Type 4 is
	 * a one-tab shop of category 4.
	 */
	private static void openScreen() {
		blinkTick = 0;
		inEquipMode = false;
		inTradeDialog = false;
		Painter.showingMessage = false;
		Painter.showingBanner = false;
		currentTabIndex = 0;
		selection = 0;
		itemIndex = 0;
		equipIndex = 0;
		cursorRow = 0;
		scrollOffset = 0;
		switch (menuType) {
		case 0:
			screenIds = new int[] { 0, 14, 2, 87, 3 };
			shopItemIds = new int[] { 80, 81, 82, 83, 84, 85 };
			entryCount = screenIds.length;
			menuState = -1;
			sceneSprite = GameAssets.loadCompressedImage("/u/p");
			// Party sprites are placed at a fixed offset from the map scroll position, the same
			// spot handleCursorInput uses for tab 0.
			loadPartyAndInit(true, TileMap.getScrollX() + 76 + 21 + 20, TileMap.getScrollY() + 161 - 4 + 50);
			break;
		case 1:
			if (GameCanvas.inSpecialMode) {
				if (GameCanvas.isItemLocked(12)) {
				}
				priceMultiplier = 1;
			}
			screenIds = new int[] { 81, 82, 83, 84, 80 };
			entryCount = screenIds.length;
			// Shop tab k lists levelTable rows of category k; handleMenuInput reloads the list on
			// each tab change.
			loadFilteredItems(0);
			menuState = -1;
			break;
		case 2:
			screenIds = new int[] { 98 };
			entryCount = screenIds.length;
			if (menuType == 2) {
				selectCategory(0, true);
			} else {
				menuState = 0;
				selectCategory(0, false);
			}
			loadPartyAndInit(false, 0, 0);
			break;
		case 3:
			screenIds = new int[] { 4 };
			entryCount = screenIds.length;
			menuState = 1;
			// Selection 2 is option 5 in systemOptions, and menuState 1 opens that option's panel
			// directly.
			selection = 2;
			setupPage();
			break;
		case 4:
			screenIds = new int[] { 99 };
			entryCount = screenIds.length;
			loadFilteredItems(4);
			menuState = 0;
			break;
		case 5:
			screenIds = new int[] { 4 };
			entryCount = screenIds.length;
			menuState = 0;
			setupPage();
			break;
		default:
			break;
		}
	}

	/**
	 * Shop list keys. CONFIRM opens a purchase for up to 99 minus the count owned. UP scrolls only
	 * when the cursor is on the top row and the window is not at its start. DOWN scrolls only from
	 * row 3. Example: 6 entries, row 3, selection 3: DOWN moves scrollOffset from 0 to 1 (limit
	 * 6-1-3 = 2), selection to 4, and the row stays 3.
	 */
	private static void handleScrollInput(int mode) {
		int row = 0;
		if (GameCanvas.isPressed(GameCanvas.BACK)) {
			// Shop type 4 has no tab bar to return to, so BACK closes the whole menu.
			if (mode == 4) {
				reset();
				return;
			}
			menuState = -1;
			selection = 0;
			scrollOffset = 0;
		} else {
			if (GameCanvas.isPressed(GameCanvas.CONFIRM)) {
				if (PartyState.getItemCount(shopEntries[selection][0]) == 99) {
					Painter.showMessage("\u8be5\u7269\u54c1\u5df2\u5230\u4e0a\u9650", 16711680);
					return;
				}
				openPurchase((byte) 1, 99 - PartyState.getItemCount(shopEntries[selection][0]), shopEntries[selection][0],
						shopEntries[selection][1] * priceMultiplier, false);
				return;
			}
			if (GameCanvas.isPressed(GameCanvas.UP)) {
				if (selection <= shopEntryCount - 4 && cursorRow == 0) {
					scrollOffset = scrollOffset - 1 < 0 ? 0 : scrollOffset - 1;
				}
				selection = selection - 1 < 0 ? 0 : selection - 1;
				cursorRow = cursorRow - 1 >= 0 ? cursorRow - 1 : row;
				return;
			}
			if (!GameCanvas.isPressed(GameCanvas.DOWN)) {
				return;
			}
			if (cursorRow == 3 && selection >= 3) {
				scrollOffset = scrollOffset + 1 > shopEntryCount - 1 - 3 ? scrollOffset : scrollOffset + 1;
			}
			selection = selection + 1 > shopEntryCount - 1 ? selection : selection + 1;
			int next = cursorRow + 1;
			// The cursor row can go no lower than min(entry count, 4) - 1; past that only the
			// window scrolls.
			int visible = shopEntryCount < 4 ? shopEntryCount : 4;
			if (next > --visible) {
				row = cursorRow;
			} else {
				row = cursorRow + 1;
			}
		}
		// Also reached from BACK, where row is still 0, so leaving the list puts the cursor back
		// on the top row.
		cursorRow = row;
	}

	/**
	 * Moves the sprite at party index idx to (newX, newY) with facing 5.
	 */
	private static void refreshPanel(int idx, int newX, int newY) {
		for (int k = 0; k < partySize; k++) {
			objectSprites[idx].placeAt(newX, newY, (byte) 5);
		}
	}

	private static void renderStatusScreen(Graphics g) {
		Painter.drawButtons(g, true, true);
		renderHeaderBar(g);
		renderPartyCard(g, 91, 262);
	}

	/**
	 * Four 19-pixel rows from y 161, moved right by indent. In state 0 the list shows as a
	 * preview, without cursor or gauge. Fewer than four items are drawn from index 0; otherwise
	 * the window starts at scrollOffset.
	 */
	private static void renderItemList(Graphics g, int indent) {
		for (int row = 0; row < 4; row++) {
			Painter.drawTintedPanel(g, indent + 86, row * 19 + 161, 178 - indent, 20, 0);
		}
		if (menuState == 1 || menuState == 0) {
			if (itemCount < 4) {
				for (int row = 0; row < itemCount; row++) {
					int x = indent + 86 + 5;
					int y = row * 19 + 161 + 5;
					short id = items[row][0];
					Painter.drawGlyphString(g, PartyState.itemNames[id / 100][id % 100], x, y, qualityColor(0), 0);
					renderItemIcons(g, row, x + 60, y);
				}
			} else {
				for (int row = 0; row < 4; row++) {
					int x = indent + 86 + 5;
					int y = row * 19 + 161 + 5;
					short id = items[scrollOffset + row][0];
					Painter.drawGlyphString(g, PartyState.itemNames[id / 100][id % 100], x, y, qualityColor(0), 0);
					renderItemIcons(g, scrollOffset + row, x + 60, y);
				}
			}
		}
		if (menuState == 1) {
			drawUnlessBusy(g, indent + 86 - 2, cursorRow * 19 + 161, 182 - indent, 20, -(blinkTick >> 3));
		}
		Painter.drawGauge(g, 266, 159, 81, menuState == 1 ? itemCount : 0, itemIndex);
	}

	/**
	 * Draws the count in column 3 of items[idx] with the count prefix icon (format 4).
	 */
	private static void renderItemIcons(Graphics g, int idx, int x, int y) {
		for (int k = 0; k < PartyState.slots.length; k++) {
			drawValue(g, items[idx][3], x, y, 4);
		}
	}

	/**
	 * For each compared stat kind of the item's category, draws the label, an arrow cell and the
	 * gap between candidateBonus and equippedBonus. Arrow cells are taken at x 14 when the
	 * candidate is higher, 25 when lower and 36 when equal. Example: candidate 12 against worn 8
	 * draws cell 14 and 4. Odd k moves to the second column at 180 plus shift.
	 */
	private static void renderStatCompare(Graphics g, int itemId, int x, int y, int shift) {
		int offset = 0;
		for (int k = 0; k < PartyState.compareStatCount; k++) {
			Painter.drawGlyphString(g, GameAssets.zoneTables[PartyState.statTypeLabels[PartyState.compareStatKinds[itemId / 100][k]]],
					x + (180 - x + shift) * (k % 2), y + offset, 3085102, 0);
			byte kind = PartyState.compareStatKinds[itemId / 100][k];
			if (candidateBonus[kind] > equippedBonus[kind]) {
				Painter.drawSpriteClipped(g, GameAssets.arrowImage, 14, 0, 11, 11, 0, (180 - x + shift) * (k % 2) + x + 24,
						y + offset);
				drawValue(g, candidateBonus[kind] - equippedBonus[kind], (180 - x + shift) * (k % 2) + x + 36, y + offset,
						percentFormat(kind));
			} else if (candidateBonus[kind] < equippedBonus[kind]) {
				Painter.drawSpriteClipped(g, GameAssets.arrowImage, 25, 0, 11, 11, 0, (180 - x + shift) * (k % 2) + x + 24,
						y + offset);
				drawValue(g, equippedBonus[kind] - candidateBonus[kind], (180 - x + shift) * (k % 2) + x + 36, y + offset,
						percentFormat(kind));
			} else {
				Painter.drawSpriteClipped(g, GameAssets.arrowImage, 36, 0, 11, 11, 0, (180 - x + shift) * (k % 2) + x + 24,
						y + offset);
				drawValue(g, 0, (180 - x + shift) * (k % 2) + x + 36, y + offset, percentFormat(kind));
			}
			offset = k % 2 != 0 ? offset + 14 : offset;
		}
	}

	/**
	 * Keys for the tab bar. BACK leaves: the shop (type 1) opens the system menu, the others
	 * return to the saved mode. LEFT and RIGHT wrap through the tabs. On the party menu they also
	 * move the sprite between the status spot (tab 0) and upgrade spot (tab 3), and for tab 3 they
	 * reset the realm cursor to the next realm. Shop tabs reload their entries.
	 */
	private static void handleMenuInput() {
		if (GameCanvas.isPressed(GameCanvas.BACK)) {
			if (menuType == 1) {
				openMenu(5);
			} else {
				GameCanvas.changeScene(mainMode);
			}
		} else if (GameCanvas.isPressed(GameCanvas.LEFT)) {
			currentTabIndex--;
			if (currentTabIndex < 0) {
				currentTabIndex = entryCount - 1;
			}
			switch (menuType) {
			case 0:
				if (currentTabIndex == 0) {
					refreshPanel(selection, TileMap.getScrollX() + 76 + 21 + 20, TileMap.getScrollY() + 161 - 4 + 50);
					break;
				}
				if (currentTabIndex == 3) {
					refreshPanel(selection, TileMap.getScrollX() + 86 + 20, TileMap.getScrollY() + 161 - 4 + 50);
					realmCursor = memberRealms[partyMembers[selection]] + 1;
					buildUpgradeText(-1);
				}
				break;
			case 1:
				loadFilteredItems(currentTabIndex);
				break;
			default:
				break;
			}
		} else if (GameCanvas.isPressed(GameCanvas.RIGHT)) {
			currentTabIndex++;
			if (currentTabIndex > entryCount - 1) {
				currentTabIndex = 0;
			}
			switch (menuType) {
			case 0:
				if (currentTabIndex == 0) {
					refreshPanel(selection, TileMap.getScrollX() + 76 + 21 + 20, TileMap.getScrollY() + 161 - 4 + 50);
					break;
				}
				if (currentTabIndex == 3) {
					refreshPanel(selection, TileMap.getScrollX() + 86 + 20, TileMap.getScrollY() + 161 - 4 + 50);
					realmCursor = memberRealms[partyMembers[selection]] + 1;
					buildUpgradeText(-1);
				}
				break;
			case 1:
				loadFilteredItems(currentTabIndex);
				break;
			default:
				break;
			}
		} else if (GameCanvas.isPressed(229664)) {
			switch (menuType) {
			case 0:
				if (currentTabIndex == 2) {
					selectCategory(0, false);
					break;
				}
				if (currentTabIndex == 3) {
					refreshPanel(selection, TileMap.getScrollX() + 86 + 20, TileMap.getScrollY() + 161 - 4 + 50);
					realmCursor = memberRealms[partyMembers[selection]] + 1;
					buildUpgradeText(-1);
				}
				break;
			default:
				break;
			}
			menuState = 0;
			selection = 0;
			itemIndex = 0;
		}
	}

	/**
	 * Marks the save as attempted and calls saveSlotData. Then, for mode 0 or 1, it calls
	 * loadGameData with one of two names and shows label 37 or 38 depending on its result. Any
	 * other mode leaves the label unchanged.
	 */
	private static void openConfirm(byte mode) {
		saveAttempted = true;
		GameCanvas.saveSlotData();
		switch (mode) {
		case 0:
			if (GameCanvas.loadGameData("xmj_l1")) {
				saveMessageLabel = 37;
				break;
			}
			saveMessageLabel = 38;
			break;
		case 1:
			if (GameCanvas.loadGameData("xmj_l2")) {
				saveMessageLabel = 37;
				break;
			}
			saveMessageLabel = 38;
			break;
		default:
			break;
		}
	}

	/**
	 * Copies every levelTable row of the given category into shopEntries. Those rows hold two
	 * shorts, so a longer source row would make arraycopy throw. At most 100 matches fit.
	 */
	private static void loadFilteredItems(int category) {
		shopEntryCount = 0;
		for (int k = 0; k < PartyState.levelCount; k++) {
			if (PartyState.levelTable[k][0] / 100 == category) {
				System.arraycopy(PartyState.levelTable[k], 0, shopEntries[shopEntryCount], 0, PartyState.levelTable[k].length);
				shopEntryCount++;
			}
		}
	}

	public static void renderGauge(Graphics g) {
		Painter.drawTintedPanel(g, 110, 210, 140, 60, 0);
		Painter.drawGlyphString(g, GameAssets.zoneTables[6], 180, 238, 3085102, 33);
		for (int k = 0; k < 8; k++) {
			// Bar k is (k + 1) * 2 high and its top is at (7 - k) * 2 + 241, so all eight bars
			// share a bottom edge at 257. Bars below musicVolume are filled.
			Painter.fillRectColor(g, k * 10 + 140, (7 - k) * 2 + 241, 9, (k + 1) * 2,
					k < GameAssets.musicVolume ? 16776960 : 0);
		}
		// Arrows blink with blinkTick and flank the bars.
		Painter.drawSideArrows(g, 130, 240, 100, blinkTick >> 3, false);
	}

	/**
	 * Preview in the target pop-up for the party member at targetIndex. A consumable on a member
	 * whose stat 2 is 0 or less shows label 58 in red, unless its kind is 12. Otherwise kinds 10
	 * and 11 draw the current bar and the bar after use. Example: 120 now, value 30, max 400 gives
	 * 120 + 30 * 400 / 100 = 240. Kind 12 draws the full maximum. Equipment shows level and
	 * comparison.
	 */
	private static void renderItemEntry(Graphics g, int idx, int x, int y) {
		short id = items[idx][0];
		if (id > -1) {
			if (id / 100 == 4) {
				Painter.drawGlyphString(g, PartyState.itemNames[id / 100][id % 100], x, y, 3085102, 0);
				short cur = PartyState.currentStats[partyMembers[targetIndex]][2];
				if (cur <= 0 && items[idx][4] != 12) {
					Painter.drawGlyphString(g, GameAssets.zoneTables[58], x, y + 14, 16711680, 0);
				} else {
					short mag = PartyState.currentStats[partyMembers[targetIndex]][3];
					short maxhp = PartyState.maxStats[partyMembers[targetIndex]][2];
					short maxmp = PartyState.maxStats[partyMembers[targetIndex]][3];
					Painter.drawGlyphString(g, GameAssets.zoneTables[56], x, y + 14, 3085102, 0);
					switch (items[idx][4]) {
					case 10: {
						Painter.drawBarWithValue(g, x + 24, y + 14, partyMembers[targetIndex], cur, 70, 0);
						// Integer division truncates the restored amount before it is added.
						int hpBar = cur + items[idx][5] * maxhp / 100;
						Painter.drawBarWithValue(g, x + 24, y + 42, partyMembers[targetIndex], hpBar, 70, 0);
						break;
					}
					case 11: {
						Painter.drawBarWithValue(g, x + 24, y + 14, partyMembers[targetIndex], mag, 70, 1);
						int mpBar = mag + items[idx][5] * maxmp / 100;
						Painter.drawBarWithValue(g, x + 24, y + 42, partyMembers[targetIndex], mpBar, 70, 1);
						break;
					}
					case 12:
						Painter.drawBarWithValue(g, x + 24, y + 14, partyMembers[targetIndex], cur, 70, 0);
						Painter.drawBarWithValue(g, x + 36, y + 42, partyMembers[targetIndex], maxhp, 70, 0);
						break;
					default:
						break;
					}
					Painter.drawGlyphString(g, GameAssets.zoneTables[57], x, y + 42, 3085102, 0);
				}
			} else {
				Painter.drawGlyphString(g, PartyState.itemNames[id / 100][id % 100], x, y, qualityColor(0), 0);
				Painter.drawGlyphString(g, GameAssets.zoneTables[18], 190, y, 3085102, 20);
				drawValue(g, displayLevel(items[idx][2]), 238, y, 0);
				Painter.drawGlyphString(g, GameAssets.zoneTables[55], x, y + 14, 3085102, 0);
				renderStatCompare(g, id, x, y + 28, 28);
			}
		}
	}

	// type: 1 prefix sign, 2 percent suffix, 3 sign and percent, 4 count prefix, 5 price with coin icon
	public static void drawValue(Graphics g, int num, int x, int y, int type) {
		// Every format draws 2 pixels lower than y so digits line up with glyph text.
		int drawY = y + 2;
		switch (type) {
		case 1: {
			Painter.drawSpriteClipped(g, GameAssets.iconImages[2], 77, 0, 7, 9, 0, x, drawY);
			Painter.drawNumber(g, num, x + 7, drawY, 2, 2, 0);
			break;
		}
		case 2: {
			// The suffix goes after the digits by using the drawNumber result times 6 pixels as
			// their width.
			int w = Painter.drawNumber(g, num, x, drawY, 2, 2, 0);
			Painter.drawSpriteClipped(g, GameAssets.iconImages[2], 84, 0, 7, 9, 0, x + 1 + w * 6, drawY);
			break;
		}
		case 3: {
			Painter.drawSpriteClipped(g, GameAssets.iconImages[2], 77, 0, 7, 9, 0, x, drawY);
			int w = Painter.drawNumber(g, num, x + 6, drawY, 2, 2, 0);
			Painter.drawSpriteClipped(g, GameAssets.iconImages[2], 84, 0, 7, 9, 0, x + 7 + w * 6, drawY);
			break;
		}
		case 4: {
			Painter.drawSpriteClipped(g, GameAssets.iconImages[2], 91, 0, 7, 9, 0, x, drawY);
			Painter.drawNumber(g, num, x + 7, drawY, 2, 2, 0);
			break;
		}
		case 5: {
			// Price format: digits end 24 pixels left of x, with the coin image just before them.
			Painter.drawNumber(g, num, x - 24, drawY, 2, 2, 20);
			Painter.drawSprite(g, GameAssets.moneyImage, 0, x - 24 - 5, drawY - 1, 24);
			break;
		}
		default: {
			Painter.drawNumber(g, num, x, drawY, 2, 2, 0);
			break;
		}
		}
	}

	/**
	 * Equipment screen. State 0 picks the member. State 1 picks one of four slots, wrapping, and
	 * reloads that slot's list on every move so the panel follows. State 2 moves through the list
	 * and puts on an item. An item above the member's level is refused with a message. After
	 * equipping, the list and both bonus arrays are rebuilt from the first entry.
	 */
	private static void handleDetailInput() {
		if (menuState == 2) {
			if (GameCanvas.isPressed(266256)) {
				menuState = 1;
				equipIndex = 0;
				cursorRow = 0;
				scrollOffset = 0;
			} else if (GameCanvas.isPressed(GameCanvas.CONFIRM)) {
				if (equipIndex < itemCount && items[equipIndex][0] > -1) {
					if (items[equipIndex][2] > PartyState.getLevel(partyMembers[selection])) {
						Painter.showMessage("\u7b49\u7ea7\u4e0d\u8db3", 16711680);
					} else {
						PartyState.equipItem(partyMembers[selection], equipIndex);
						cursorRow = 0;
						scrollOffset = 0;
						equipIndex = 0;
						loadEquipItems(itemIndex, partyMembers[selection], false);
						if (itemCount == 0) {
							menuState = 1;
						}
						Painter.showMessage("\u88c5\u5907\u6210\u529f", 3085102);
						equippedBonus = computeStatBonus(PartyState.equipment[partyMembers[selection]][itemIndex]);
						candidateBonus = computeStatBonus(items[equipIndex]);
					}
				}
			} else if (GameCanvas.isPressed(GameCanvas.UP)) {
				// Scroll rules match handleScrollInput: up only from row 0, down only from row 3,
				// and with fewer than four items the row equals the index.
				if (equipIndex <= itemCount - 4 && cursorRow == 0) {
					scrollOffset = scrollOffset - 1 < 0 ? 0 : scrollOffset - 1;
				}
				equipIndex = equipIndex - 1 < 0 ? 0 : equipIndex - 1;
				cursorRow = cursorRow - 1 < 0 ? 0 : cursorRow - 1;
				// The comparison is recomputed only for an occupied entry inside the list.
				if (equipIndex < itemCount && items[equipIndex][0] > -1) {
					candidateBonus = computeStatBonus(items[equipIndex]);
				}
			} else if (GameCanvas.isPressed(GameCanvas.DOWN)) {
				if (cursorRow == 3 && equipIndex >= 3) {
					scrollOffset = scrollOffset + 1 > itemCount - 1 - 3 ? scrollOffset : scrollOffset + 1;
				}
				equipIndex = equipIndex + 1 > itemCount - 1 ? equipIndex : equipIndex + 1;
				cursorRow = itemCount < 4 ? equipIndex : cursorRow + 1 > 3 ? cursorRow : cursorRow + 1;
				if (equipIndex < itemCount && items[equipIndex][0] > -1) {
					candidateBonus = computeStatBonus(items[equipIndex]);
				}
			}
		} else if (menuState == 0) {
			// State 0 shares member switching with the status screen; BACK there returns to the
			// tab bar.
			handleCursorInput();
			if (GameCanvas.isPressed(229664)) {
				menuState = 1;
				loadEquipItems(itemIndex, partyMembers[selection], false);
			}
		} else if (menuState == 1) {
			if (GameCanvas.isPressed(204896)) {
				loadEquipItems(itemIndex, partyMembers[selection], true);
			} else if (GameCanvas.isPressed(GameCanvas.UP)) {
				itemIndex = itemIndex - 1 < 0 ? 3 : itemIndex - 1;
				loadEquipItems(itemIndex, partyMembers[selection], false);
			} else if (GameCanvas.isPressed(GameCanvas.DOWN)) {
				itemIndex = itemIndex + 1 > 3 ? 0 : itemIndex + 1;
				loadEquipItems(itemIndex, partyMembers[selection], false);
			} else if (GameCanvas.isPressed(GameCanvas.BACK)) {
				itemIndex = 0;
				menuState = 0;
			}
		}
	}

	/**
	 * Item screen, called with menuType as category. State 0 moves through the category column,
	 * wrapping and previewing each category. State 1 handles the item list, and BACK from it
	 * closes the menu when the type is 2. CONFIRM on type 0 opens the action pop-up; on type 2 it
	 * uses the item and closes the menu.
	 */
	private static void handleMainInput(int category) {
		int row = 0;
		if (menuState == 0) {
			if (GameCanvas.isPressed(GameCanvas.BACK)) {
				menuState = -1;
				selection = 0;
				itemIndex = 0;
			} else if (GameCanvas.isPressed(GameCanvas.UP)) {
				selection = selection - 1 < 0 ? shopItemIds.length - 1 : selection - 1;
				selectCategory(selection, false);
			} else if (GameCanvas.isPressed(GameCanvas.DOWN)) {
				selection = selection + 1 > shopItemIds.length - 1 ? 0 : selection + 1;
				selectCategory(selection, false);
			} else if (GameCanvas.isPressed(204896)) {
				selectCategory(selection, true);
			}
		}
		// Not an else branch, so opening the list in state 0 also runs the state 1 checks in the
		// same call.
		if (menuState == 1) {
			if (GameCanvas.isPressed(266256)) {
				if (category == 2) {
					reset();
				} else {
					menuState = 0;
				}
				itemIndex = 0;
				cursorRow = 0;
				scrollOffset = 0;
			} else if (GameCanvas.isPressed(GameCanvas.CONFIRM)) {
				switch (category) {
				case 0:
					// Category 4 items need a count above 0; the two branches offer action 13 or
					// 14, each with 16.
					if (items[itemIndex][0] / 100 == 4) {
						if (items[itemIndex][3] > 0) {
							startTargetSelection(new int[] { 13, 16 }, false);
							break;
						}
						Painter.showMessage("\u8bf7\u5148\u8d2d\u4e70", 16711680);
						break;
					}
					startTargetSelection(new int[] { 14, 16 }, false);
					break;
				case 2:
					if (items[itemIndex][3] > 0) {
						GameCanvas.gameEngine.useItem(itemIndex);
						GameCanvas.gameEngine.finishAction();
						reset();
					}
					break;
				default:
					break;
				}
			} else if (GameCanvas.isPressed(GameCanvas.UP)) {
				if (itemIndex <= itemCount - 4 && cursorRow == 0) {
					scrollOffset = scrollOffset - 1 < 0 ? 0 : scrollOffset - 1;
				}
				itemIndex = itemIndex - 1 < 0 ? 0 : itemIndex - 1;
				cursorRow = cursorRow - 1 >= 0 ? cursorRow - 1 : row;
			} else if (GameCanvas.isPressed(GameCanvas.DOWN)) {
				if (cursorRow == 3 && itemIndex >= 3) {
					scrollOffset = scrollOffset + 1 > itemCount - 1 - 3 ? scrollOffset : scrollOffset + 1;
				}
				itemIndex = itemIndex + 1 > itemCount - 1 ? itemIndex : itemIndex + 1;
				cursorRow = itemCount < 4 ? itemIndex : cursorRow + 1 > 3 ? cursorRow : cursorRow + 1;
			}
		}
	}

	/**
	 * Draws the member tab with arrows in state 0 and four equipment slots 22 pixels apart from y
	 * 181. In state 1 it also draws the slot cursor and the details of that slot's worn item.
	 */
	private static void renderEquipScreen(Graphics g) {
		int slot = 0;
		Painter.drawButtons(g, true, true);
		if (menuState == 0 && partySize > 1) {
			Painter.drawSideArrows(g, 150, 163, 60, blinkTick >> 3, false);
		}
		Painter.drawStyledPanel(g, 86, 269, 188, 50, 0);
		renderEquipPanel(g);
		renderTab(g, 150, 158, 60, PartyState.memberLabels[partyMembers[selection]], menuState == 0);
		for (; slot < 4; slot++) {
			renderEquipSlot(g, 86, slot * 22 + 181, partyMembers[selection], slot);
		}
		if (menuState == 1) {
			drawUnlessBusy(g, 110, itemIndex * 22 + 181, 58, 22, -(blinkTick >> 3));
			renderItemRow(g, PartyState.equipment[partyMembers[selection]][itemIndex], 91, 274);
		}
	}

	private static void renderRealmRow(Graphics g, int x, int y, int member) {
		Painter.drawTintedPanel(g, x, y, 60, 20, 0);
		Painter.drawGlyphString(g, GameAssets.zoneTables[19], x + 5, y + 5, 3085102, 0);
		drawValue(g, PartyState.getLevel(member), x + 5 + 36, y + 5, 0);
	}

	/**
	 * Switches member with LEFT and RIGHT, wrapping through partySize, and moves that member's
	 * sprite to the status position. BACK returns to the tab bar, and because it falls through to
	 * the final call it also places sprite 0.
	 */
	private static void handleCursorInput() {
		if (GameCanvas.isPressed(GameCanvas.BACK)) {
			menuState = -1;
			selection = 0;
		} else {
			if (GameCanvas.isPressed(GameCanvas.LEFT)) {
				selection--;
				if (selection < 0) {
					selection = partySize - 1;
				}
				refreshPanel(selection, TileMap.getScrollX() + 76 + 21 + 20, TileMap.getScrollY() + 161 - 4 + 50);
				return;
			}
			if (!GameCanvas.isPressed(GameCanvas.RIGHT)) {
				return;
			}
			selection++;
			if (selection > partySize - 1) {
				selection = 0;
			}
		}
		refreshPanel(selection, TileMap.getScrollX() + 76 + 21 + 20, TileMap.getScrollY() + 161 - 4 + 50);
	}

	/**
	 * Kind 12 draws its value further right, at x + 84 instead of x + 24.
	 */
	private static void renderSkillCost(Graphics g, int idx, int x, int y) {
		Painter.drawGlyphString(g, GameAssets.zoneTables[PartyState.statTypeLabels[items[idx][4]]], x, y, 3085102, 0);
		if (items[idx][4] == 12) {
			drawValue(g, items[idx][5], x + 84, y, 2);
		} else {
			drawValue(g, items[idx][5], x + 24, y, 2);
		}
	}

	private static void handleAction() {
		handleScrollInput(menuType);
	}

	private static void renderItemMini(Graphics g, int idx, int x, int y) {
		Painter.drawGlyphString(g, GameAssets.zoneTables[PartyState.statTypeLabels[items[idx][4]]], x, y, 3085102, 0);
		drawValue(g, items[idx][5], x + 24, y, 1);
	}

	/**
	 * Returns the level unchanged; every level display passes through here.
	 */
	private static int displayLevel(int level) {
		return level;
	}

	private static void handleSecondary() {
		handleMainInput(menuType);
	}

	private static void renderShop(Graphics g) {
		renderShopList(g, menuType);
	}

	private static void renderShopEffect(Graphics g, int idx, int x, int y) {
		short id = shopEntries[idx][0];
		Painter.drawGlyphString(g, GameAssets.zoneTables[PartyState.statTypeLabels[PartyState.itemTable[id / 100][id % 100][3]]], x, y,
				3085102, 0);
		if (id / 100 == 4) {
			drawValue(g, PartyState.itemTable[id / 100][id % 100][4], x + 36, y, 2);
		} else {
			drawValue(g, PartyState.itemTable[id / 100][id % 100][4], x + 36, y, 1);
		}
	}

	// attributes 4, 6, 8 and 9 are shown as signed percentages, the rest as signed values
	private static int bonusFormat(int attr) {
		int format;
		switch (attr) {
		case 4:
		case 6:
		case 8:
		case 9:
			format = 3;
			break;
		default:
			format = 1;
			break;
		}
		return format;
	}

	// bubble sort of the listed items by item id
	private static void sortItems() {
		// Only row references move, so the temporary array is needed just for swapping. Equal ids
		// keep their order because the test is strict.
		short[][] swap = new short[100][15];
		for (int pass = 0; pass < itemCount - 1; pass++) {
			for (int k = 0; k < itemCount - 1 - pass; k++) {
				if (items[k + 1][0] < items[k][0]) {
					swap[k] = items[k];
					items[k] = items[k + 1];
					items[k + 1] = swap[k];
				}
			}
		}
	}

	private static void renderItems(Graphics g) {
		renderSubMenuList(g, menuType);
	}

	private static void drawSlotIcon(Graphics g, int icon, int x, int y) {
		// The sheet holds 16-pixel cells in six columns: icon 5 is cell (80, 0) and icon 7 is (16,
		// 16). % binds tighter than <<, and the -8 centres the cell on (x, y).
		Painter.drawSpriteClipped(g, sceneSprite, icon % 6 << 4, icon / 6 << 4, 16, 16, 0, x - 8, y - 8);
	}

	/**
	 * selection counts back from the newest record, so CONFIRM opens record lastRecordIndex -
	 * selection. The five-row window follows the cursor near its edges. UP past the first entry
	 * gives focus back to the tab bar.
	 */
	private static void handleRecordListInput() {
		if (GameCanvas.isPressed(GameCanvas.BACK)) {
			recordScroll = 0;
			selection = 0;
			menuState = -1;
		} else if (GameCanvas.isPressed(GameCanvas.CONFIRM)) {
			GameCanvas.showRecord((short) (GameCanvas.lastRecordIndex - selection));
		} else if (GameCanvas.isPressed(GameCanvas.UP)) {
			selection--;
			if (recordScroll > 0 && selection - recordScroll < 1) {
				recordScroll--;
			}
			if (selection < 0) {
				selection = 0;
				menuState = -1;
			}
		} else if (GameCanvas.isPressed(GameCanvas.DOWN) && selection < GameCanvas.lastRecordIndex) {
			selection++;
			if (recordScroll + 5 < GameCanvas.lastRecordIndex + 1 && selection - recordScroll >= 4) {
				recordScroll++;
			}
		}
	}

	private static void renderRecordList(Graphics g) {
		int row = 0;
		Painter.drawButtons(g, true, true);
		Painter.drawGauge(g, 266, 166, 138, GameCanvas.lastRecordIndex + 1, selection);
		if (menuState == -1) {
			for (; row < 5; row++) {
				Painter.drawTintedPanel(g, 110, row * 27 + 168, 140, 26, 2);
				// Names are read at twice the record index. Example: lastRecordIndex 2 and scroll
				// 0 give actorNames[4], [2] and [0], then two empty rows.
				int entry = (GameCanvas.lastRecordIndex - (recordScroll + row)) << 1;
				if (entry >= 0) {
					Painter.drawText(g, EventScript.actorNames[entry], 180, row * 27 + 168 + 14 - GameText.halfFontHeight, 17,
							15526577);
				} else {
					Painter.drawText(g, "\u7a7a", 180, row * 27 + 168 + 14 - GameText.halfFontHeight, 17, 15526577);
				}
			}
			return;
		}
		for (int k = 0; k < 5; k++) {
			Painter.drawTintedPanel(g, 110, k * 27 + 168, 140, 26, selection - recordScroll == k ? 0 : 2);
			int entry = (GameCanvas.lastRecordIndex - (recordScroll + k)) << 1;
			if (entry >= 0) {
				Painter.drawText(g, EventScript.actorNames[entry], 180, k * 27 + 168 + 14 - GameText.halfFontHeight, 17,
						selection - recordScroll == k ? 3085102 : 15526577);
			} else {
				Painter.drawText(g, "\u7a7a", 180, k * 27 + 168 + 14 - GameText.halfFontHeight, 17,
						selection - recordScroll == k ? 3085102 : 15526577);
			}
		}
	}

	/**
	 * Upgrade screen. State 0 changes member with LEFT and RIGHT and realm with UP and DOWN, and
	 * LSK or key 65568 asks for confirmation unless the member is at realm 9. State 1 buys the
	 * realm under the cursor. Only the next realm can be bought: further ones show a message, and
	 * too few gems show another.
	 */
	private static void handleUpgradeInput() {
		if (menuState == 0) {
			if (GameCanvas.isPressed(GameCanvas.BACK)) {
				menuState = -1;
				realmCursor = 0;
				scrollOffset = 0;
				selection = 0;
				buildUpgradeText(-1);
			} else if (!GameCanvas.isPressed(GameCanvas.LSK) && !GameCanvas.isPressed(65568)) {
				if (GameCanvas.isPressed(GameCanvas.LEFT)) {
					selection--;
					if (selection < 0) {
						selection = partySize - 1;
					}
					refreshPanel(selection, TileMap.getScrollX() + 86 + 20, TileMap.getScrollY() + 161 - 4 + 50);
					realmCursor = memberRealms[partyMembers[selection]] + 1;
					scrollOffset = 0;
					buildUpgradeText(-1);
				} else if (GameCanvas.isPressed(GameCanvas.RIGHT)) {
					selection++;
					if (selection > partySize - 1) {
						selection = 0;
					}
					refreshPanel(selection, TileMap.getScrollX() + 86 + 20, TileMap.getScrollY() + 161 - 4 + 50);
					realmCursor = memberRealms[partyMembers[selection]] + 1;
					scrollOffset = 0;
					buildUpgradeText(-1);
				} else if (GameCanvas.isPressed(GameCanvas.UP)) {
					// UP cannot go below the member's next realm, and scrolls back once the cursor
					// would be one row above the window.
					realmCursor--;
					if (realmCursor < memberRealms[partyMembers[selection]] + 1) {
						realmCursor = memberRealms[partyMembers[selection]] + 1;
					} else if (realmCursor < realmLabels.length - 4
							&& realmCursor - scrollOffset == memberRealms[partyMembers[selection]] - 1 + 1) {
						scrollOffset--;
					}
				} else if (GameCanvas.isPressed(GameCanvas.DOWN)) {
					// DOWN stops at the last realm and scrolls once the cursor would be one row
					// below the four-row window.
					realmCursor++;
					if (realmCursor > realmLabels.length - 1) {
						realmCursor = realmLabels.length - 1;
					} else if (realmCursor > memberRealms[partyMembers[selection]] + 3 + 1
							&& realmCursor - scrollOffset == memberRealms[partyMembers[selection]] + 4 + 1) {
						scrollOffset++;
					}
				}
			} else if (memberRealms[partyMembers[selection]] != 9) {
				buildUpgradeText(realmCursor + 1);
				menuState = 1;
			}
		} else if (menuState == 1) {
			if (!GameCanvas.isPressed(GameCanvas.LSK) && !GameCanvas.isPressed(65568)) {
				if (GameCanvas.isPressed(GameCanvas.BACK)) {
					menuState = 0;
				}
			} else if (memberRealms[partyMembers[selection]] < realmCursor - 1) {
				Painter.showMessage("\u672a\u8fbe\u5230\u4fee\u4ed9\u7ea7\u522b", 16711680);
			} else if (realmCosts[realmCursor] <= PartyState.getGems()) {
				// Example: a member at realm -1 buying realm 0 pays 10 gems and gains growth times
				// 1. The member becomes realm 0 and the cursor moves on to realm 1.
				PartyState.addGems(-realmCosts[realmCursor]);
				applyStatGrowth(partyMembers[selection], realmCursor + 1, 1);
				PartyState.recalcStats(partyMembers[selection]);
				memberRealms[partyMembers[selection]] = realmCursor;
				realmCursor++;
				Painter.showMessage("\u5347\u7ea7\u6210\u529f", 16711680);
			} else {
				Painter.showMessage("\u7cbe\u9b44\u4e0d\u8db3", 16711680);
			}
		}
	}

	/**
	 * In states -1 and 0, shows member, current realm (label 113 when -1) and gems. A member at
	 * the last realm gets the wrapped message instead of a list. Otherwise the list starts at
	 * realm current + 1 + scrollOffset, with cursor row realmCursor - scrollOffset - current - 1,
	 * 24 pixels per row from y 216. State 1 shows the confirmation text.
	 */
	private static void renderUpgradeDetail(Graphics g) {
		Painter.drawButtons(g, true, true);
		if (menuState == -1 || menuState == 0) {
			Painter.drawTintedPanel(g, 86, 161, 40, 50, 6);
			objectSprites[selection].draw(g);
			if (menuState == 0 && partySize > 1) {
				Painter.drawSideArrows(g, 155, 171, 60, blinkTick >> 3, false);
			}
			renderTab(g, 155, 166, 60, PartyState.memberLabels[partyMembers[selection]], true);
			Painter.drawTintedPanel(g, 131, 191, 108, 20, 0);
			Painter.drawGlyphString(g, GameAssets.zoneTables[112], 138, 201, 3085102, 6);
			if (memberRealms[partyMembers[selection]] == -1) {
				Painter.drawGlyphString(g, GameAssets.zoneTables[113], 198, 201, 3085102, 6);
			} else {
				Painter.drawGlyphString(g, GameAssets.zoneTables[realmLabels[memberRealms[partyMembers[selection]]]], 198, 201,
						3085102, 6);
			}
			renderMoneyRow(g);
			if (memberRealms[partyMembers[selection]] + 1 == realmLabels.length) {
				Painter.drawTintedPanel(g, 86, 216, 188, 96, 0);
				for (int line = 0; line < textLineCount; line++) {
					Painter.drawText(g, upgradeLines[line], 180, GameText.lineSpacing * line + 221, 17, 3085102);
				}
				return;
			}
			for (int row = 0; row < 4; row++) {
				Painter.drawTintedPanel(g, 86, row * 24 + 216, 178, 24, 0);
				if (scrollOffset + row + memberRealms[partyMembers[selection]] + 1 <= realmLabels.length - 1) {
					Painter.drawGlyphString(g,
							GameAssets.zoneTables[realmLabels[scrollOffset + row + memberRealms[partyMembers[selection]] + 1]],
							170, row * 24 + 216 + 12, 3085102, 3);
				}
			}
			if (menuState == 0) {
				drawUnlessBusy(g, 84,
						(realmCursor - scrollOffset - memberRealms[partyMembers[selection]] - 1) * 24 + 161 + 50 + 5, 182,
						24, -(blinkTick >> 3));
			}
			Painter.drawGauge(g, 266, 216, 96,
					menuState == 0 ? realmLabels.length - memberRealms[partyMembers[selection]] - 1 : 0,
					realmCursor - memberRealms[partyMembers[selection]] - 1);
			return;
		}
		if (menuState == 1) {
			for (int line = 0; line < textLineCount; line++) {
				Painter.drawText(g, upgradeLines[line], 86, GameText.lineSpacing * line + 161, 20, 15526577);
			}
		}
	}

	/**
	 * System options. In state 0, UP and DOWN wrap through the options and CONFIRM opens one in
	 * state 1. Option 5 is refused while Painter.countdownRunning is set. In state 1: option 5
	 * saves once, then any key in mask 458784 leaves; option 6 sets volume 0 to 8 and restarts the
	 * track; option 7 scrolls help while keys are held; option 8 enters state 13 on CONFIRM.
	 */
	private static void handleMainMenuInput() {
		if (menuState == 0) {
			if (GameCanvas.isPressed(GameCanvas.BACK)) {
				GameCanvas.changeScene(10);
			} else if (GameCanvas.isPressed(GameCanvas.CONFIRM)) {
				switch (systemOptions[selection]) {
				case 5:
					if (Painter.countdownRunning) {
						Painter.showMessage("\u4e0d\u80fd\u5b58\u6863", 3085102);
						return;
					}
					setupPage();
					break;
				case 7:
					setupMessageLines();
					itemIndex = 0;
					break;
				case 100:
					GameCanvas.setMenu(1, true);
					break;
				case 101:
					openMenu(1);
					// openMenu has already reset every cursor for the shop, so returning here
					// keeps menuState as openScreen set it.
					return;
				default:
					break;
				}
				menuState = 1;
			} else if (GameCanvas.isPressed(GameCanvas.UP)) {
				selection--;
				if (selection < 0) {
					selection = systemOptions.length - 1;
				}
			} else if (GameCanvas.isPressed(GameCanvas.DOWN)) {
				selection++;
				if (selection > systemOptions.length - 1) {
					selection = 0;
				}
			}
		} else {
			switch (systemOptions[selection]) {
			case 5:
				if (saveAttempted) {
					if (GameCanvas.isPressed(458784)) {
						// System menu type 3 was opened straight into this panel, so leaving it
						// closes the menu instead of returning to the list.
						if (menuType == 3) {
							reset();
							break;
						}
						menuState = 0;
					}
					break;
				}
				if (GameCanvas.isPressed(GameCanvas.CONFIRM)) {
					openConfirm((byte) GameCanvas.menuSelection);
					break;
				}
				if (GameCanvas.isPressed(GameCanvas.BACK)) {
					if (menuType == 3) {
						reset();
						break;
					}
					menuState = 0;
				}
				break;
			case 6:
				if (GameCanvas.isPressed(GameCanvas.CONFIRM)) {
					menuState = 0;
					break;
				}
				if (GameCanvas.isPressed(GameCanvas.RIGHT)) {
					if (GameAssets.musicVolume < 8) {
						GameAssets.musicVolume++;
						GameAssets.playTrack(GameAssets.currentTrack);
					}
					break;
				}
				if (GameCanvas.isPressed(GameCanvas.LEFT) && GameAssets.musicVolume > 0) {
					GameAssets.musicVolume--;
					GameAssets.playTrack(GameAssets.currentTrack);
				}
				break;
			case 7:
				if (GameCanvas.isKeyHeld(GameCanvas.UP)) {
					if (helpScroll > 0) {
						helpScroll--;
					}
					break;
				}
				if (GameCanvas.isKeyHeld(GameCanvas.DOWN)) {
					if (helpScroll < helpScrollMax - 1) {
						helpScroll++;
					}
					break;
				}
				if (GameCanvas.isPressed(458784)) {
					menuState = 0;
				}
				break;
			case 8:
				if (GameCanvas.isPressed(GameCanvas.BACK)) {
					menuState = 0;
					break;
				}
				if (GameCanvas.isPressed(GameCanvas.CONFIRM)) {
					GameCanvas.enterState((byte) 13);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Options are centred vertically: the top is (480 - n * 25) / 2, which is 165 for six options,
	 * with 25 pixels per option. In state 0, option 0 always uses colour 16711680; the selected
	 * one is highlighted.
	 */
	private static void renderMainMenu(Graphics g) {
		if (menuState == -1) {
			Painter.drawButtons(g, true, true);
			for (int k = 0; k < systemOptions.length; k++) {
				renderTab(g, 135, k * 25 + (480 - systemOptions.length * 25) / 2, 90, systemOptions[k], false);
			}
			return;
		}
		if (menuState == 0) {
			Painter.drawButtons(g, true, true);
			for (int k = 0; k < systemOptions.length; k++) {
				Painter.drawTintedPanel(g, 135, (480 - systemOptions.length * 25) / 2 + k * 25, 90, 20, k == selection ? 0 : 2);
				Painter.drawGlyphString(g, GameAssets.zoneTables[systemOptions[k]], 180,
						(480 - systemOptions.length * 25) / 2 + k * 25 + 11,
						k == 0 ? 16711680 : k == selection ? 3085102 : 15526577, 3);
			}
		} else {
			switch (systemOptions[selection]) {
			case 5:
				Painter.drawButtons(g, true, true);
				Painter.drawTintedPanel(g, 100, 210, 160, 60, 0);
				Painter.drawGlyphString(g, GameAssets.zoneTables[saveMessageLabel], 180, 240, 3085102, 3);
				break;
			case 6:
				Painter.drawButtons(g, true, false);
				renderGauge(g);
				break;
			case 7:
				Painter.drawButtons(g, true, true);
				renderHelpText(g);
				break;
			case 8:
				Painter.drawButtons(g, true, true);
				Painter.drawTintedPanel(g, 100, 210, 160, 60, 0);
				Painter.drawGlyphString(g, GameAssets.zoneTables[33], 180, 240, 3085102, 3);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Opens the member pop-up for items[itemIndex]. An item with no owner (-1) may go to any party
	 * member; an owned item may go only to its owner. For equipment it also computes the
	 * comparison against the first target's worn item of that category. If the owner is not in the
	 * party, only a message appears.
	 */
	private static void startEquip() {
		if (isInParty(items[itemIndex][1])) {
			choosingTarget = true;
			inEquipMode = true;
			targetIndex = 0;
			targetItemId = items[itemIndex][1];
			if (targetItemId == -1) {
				equipTargets = new int[partySize];
				for (int k = 0; k < partySize; k++) {
					equipTargets[k] = partyMembers[k];
				}
			} else {
				equipTargets = new int[] { targetItemId };
			}
			memberCount = equipTargets.length;
			if (items[itemIndex][0] / 100 != 4) {
				equippedBonus = computeStatBonus(PartyState.equipment[equipTargets[targetIndex]][items[itemIndex][0] / 100]);
				candidateBonus = computeStatBonus(items[itemIndex]);
			}
			GameCanvas.clearInputFlags();
		} else {
			Painter.showMessage("\u65e0\u53ef\u88c5\u5907\u5bf9\u8c61", 16711680);
		}
	}

	/**
	 * Draws helpVisibleLines lines starting at helpScroll, 24 pixels apart, after widening the
	 * clip.
	 */
	private static void renderHelpText(Graphics g) {
		Painter.drawGauge(g, 265, 159, 158, helpScrollMax, helpScroll);
		Painter.setFullClip(g);
		for (int line = 0; line < helpVisibleLines; line++) {
			Painter.drawText(g, GameCanvas.textLines[helpScroll + line], 86, line * 24 + 166, 20, 15526577);
		}
	}

	/**
	 * Draws the quantity dialog, with arrows only when more than one can be chosen and the total
	 * only when a price applies. It then runs its key handling, since update skips input while the
	 * dialog is open.
	 */
	private static void renderPurchasePanel(Graphics g) {
		if (inTradeDialog) {
			Painter.drawTintedPanel(g, 86, 161, 188, 72, 0);
			Painter.drawGlyphString(g, GameAssets.zoneTables[tradeLabels[tradeType]], 180, 168, 3085102, 24);
			Painter.drawGlyphString(g, GameAssets.zoneTables[42], 180, 168, 3085102, 20);
			Painter.drawNumber(g, quantity, 180, 189, 2, 2, 17);
			if (maxQuantity > 1) {
				Painter.drawSideArrows(g, 160, 186, 40, blinkTick >> 3, false);
			}
			if (tradeType != 0) {
				renderHeader(g, 204, unitPrice * quantity);
			}
			handlePurchaseInput();
		}
	}

	private static void setupMessageLines() {
		GameCanvas.textLines = GameText.wrapText(GameText.introText, 184);
		helpScroll = 0;
		GameCanvas.maxTextScroll = GameCanvas.textLines.length - 6 + 1;
		if (GameCanvas.maxTextScroll > 0) {
			helpScrollMax = (short) GameCanvas.maxTextScroll;
			helpVisibleLines = 6;
		} else {
			helpScrollMax = 1;
			helpVisibleLines = (short) GameCanvas.textLines.length;
		}
	}

	/**
	 * Draws whichever pop-up panel is active, then runs its keys. The strengthen panels price
	 * level times 20. The member list and the action list are centred around y 200 and 205 at 24
	 * pixels per entry. Example: two actions give a panel top of 205 - 34 = 171 and tabs at 181
	 * and 205.
	 */
	private static void renderEquipOverlay(Graphics g) {
		if (inEquipMode) {
			if (inStrengthenMode) {
				Painter.drawTintedPanel(g, 86, 161, 188, 72, 0);
				Painter.drawGlyphString(g, GameAssets.zoneTables[52], 180, 171, 3085102, 17);
				renderHeader(g, 189, PartyState.slots[selection][2] * 20);
				Painter.drawGlyphString(g, GameAssets.zoneTables[53], 180, 216, 255, 17);
			} else if (!strengthenEquip) {
				if (choosingTarget) {
					Painter.drawTintedPanel(g, 140, 200 - (memberCount * 12 + 10), 80, memberCount * 24 + 16, 2);
					for (int k = 0; k < memberCount; k++) {
						renderTab(g, 150, 200 - memberCount * 12 + k * 24, 60, PartyState.memberLabels[equipTargets[k]],
								targetIndex == k);
					}
					Painter.drawCornerMarks(g, 146, 200 - memberCount * 12 + targetIndex * 24 - 4, 68, 28,
							-(blinkTick >> 3));
					renderItemEntry(g, itemIndex, 127, 243);
				} else {
					Painter.drawTintedPanel(g, 150, 205 - (memberCount * 12 + 10), 60, memberCount * 24 + 16, 2);
					for (int k = 0; k < memberCount; k++) {
						// Action codes are drawn directly as zoneTables labels.
						renderTab(g, 160, 205 - memberCount * 12 + k * 24, 40, equipTargets[k], targetIndex == k);
					}
					Painter.drawCornerMarks(g, 156, 205 - memberCount * 12 + targetIndex * 24 - 4, 48, 28,
							-(blinkTick >> 3));
				}
			} else {
				Painter.drawTintedPanel(g, 86, 161, 188, 72, 0);
				Painter.drawGlyphString(g, GameAssets.zoneTables[52], 180, 171, 3085102, 17);
				renderHeader(g, 189, items[equipIndex][2] * 20);
				Painter.drawGlyphString(g, GameAssets.zoneTables[53], 180, 216, 255, 17);
			}
			handleTradeInput();
		}
	}

	private static void renderMoney(Graphics g) {
		Painter.drawTintedPanel(g, 140, 320, 80, 20, 0);
		Painter.drawSprite(g, GameAssets.moneyImage, 0, 150, 324, 0);
		Painter.drawNumber(g, PartyState.getCoins(), 190, 334, 2, 2, 33);
	}

	/**
	 * Keys for the pop-up, in priority order: strengthen panel, strengthen for equipment, member
	 * choice, then action list. Strengthening costs level times 20 coins and adds 10 to column 6.
	 * Choosing a member either applies a consumable or equips the item, then rebuilds the list
	 * from the first entry.
	 */
	private static void handleTradeInput() {
		if (!Painter.showingMessage && !Painter.showingBanner) {
			if (inStrengthenMode) {
				if (GameCanvas.isPressed(GameCanvas.BACK)) {
					inEquipMode = false;
					inStrengthenMode = false;
				} else if (GameCanvas.isPressed(GameCanvas.CONFIRM)) {
					inEquipMode = false;
					inStrengthenMode = false;
					if (PartyState.getCoins() >= PartyState.slots[itemIndex][2] * 20) {
						PartyState.addCoins(-(PartyState.slots[itemIndex][2] * 20));
						PartyState.slots[itemIndex][6] += 10;
						Painter.showMessage("\u9274\u5b9a\u6210\u529f", 3085102);
					} else {
						Painter.showMessage("\u91d1\u5e01\u4e0d\u8db3", 16711680);
					}
				}
			} else if (strengthenEquip) {
				if (GameCanvas.isPressed(GameCanvas.BACK)) {
					inEquipMode = false;
					strengthenEquip = false;
				} else if (GameCanvas.isPressed(GameCanvas.CONFIRM)) {
					inEquipMode = false;
					strengthenEquip = false;
					if (PartyState.getCoins() >= items[equipIndex][2] * 20) {
						PartyState.addCoins(-(items[equipIndex][2] * 20));
						items[equipIndex][6] += 10;
						Painter.showMessage("\u9274\u5b9a\u6210\u529f", 3085102);
					} else {
						Painter.showMessage("\u91d1\u5e01\u4e0d\u8db3", 16711680);
					}
				}
			} else if (choosingTarget) {
				if (GameCanvas.isPressed(GameCanvas.BACK)) {
					inEquipMode = false;
					choosingTarget = false;
				} else if (GameCanvas.isPressed(GameCanvas.CONFIRM)) {
					inEquipMode = false;
					choosingTarget = false;
					if (items[itemIndex][0] / 100 == 4) {
						// A consumable is refused when the target's stat 2 is 0 or less (kind 12
						// excepted), or when kind 10 or 11 finds its stat already full.
						if (PartyState.currentStats[equipTargets[targetIndex]][2] <= 0 && items[itemIndex][4] != 12) {
							Painter.showMessage("\u9635\u4ea1\u4eba\u7269\u65e0\u6cd5\u4f7f\u7528", 16711680);
						} else if (items[itemIndex][4] == 10
								&& PartyState.currentStats[equipTargets[targetIndex]][2] == PartyState.maxStats[equipTargets[targetIndex]][2]) {
							Painter.showMessage("\u8840\u5df2\u6ee1", 3085102);
						} else if (items[itemIndex][4] == 11
								&& PartyState.currentStats[equipTargets[targetIndex]][3] == PartyState.maxStats[equipTargets[targetIndex]][3]) {
							Painter.showMessage("\u9b54\u5df2\u6ee1", 3085102);
						} else {
							PartyState.applyRecovery(equipTargets[targetIndex], itemIndex);
							itemIndex = 0;
							cursorRow = 0;
							scrollOffset = 0;
							selectCategory(selection, false);
							if (itemCount == 0) {
								menuState = 0;
							}
							Painter.showMessage("\u4f7f\u7528\u6210\u529f", 3085102);
							// The item screen (type 2) records the chosen target index in
							// ResourceLoader.revivedMember and closes after one use.
							if (menuType == 2) {
								ResourceLoader.revivedMember = targetIndex;
								reset();
							}
						}
					} else if (items[itemIndex][2] > PartyState.getLevel(equipTargets[targetIndex])) {
						Painter.showMessage("\u7b49\u7ea7\u4e0d\u8db3", 16711680);
					} else {
						// The category is read before equipItem and the list rebuild change
						// itemIndex, so the worn-item comparison uses the right slot.
						int partType = items[itemIndex][0] / 100;
						PartyState.equipItem(equipTargets[targetIndex], itemIndex);
						itemIndex = 0;
						cursorRow = 0;
						scrollOffset = 0;
						selectCategory(selection, false);
						if (itemCount == 0) {
							menuState = 0;
						}
						Painter.showMessage("\u88c5\u5907\u6210\u529f", 3085102);
						equippedBonus = computeStatBonus(PartyState.equipment[equipTargets[targetIndex]][partType]);
						candidateBonus = computeStatBonus(items[itemIndex]);
					}
				} else if (GameCanvas.isPressed(GameCanvas.UP)) {
					if (targetItemId == -1) {
						targetIndex--;
						if (targetIndex < 0) {
							targetIndex = (byte) (memberCount - 1);
						}
						if (items[itemIndex][0] / 100 != 4) {
							// Cursor moves happen only when targetItemId is -1, and then
							// equipTargets copies partyMembers, so indexing partyMembers gives the
							// same member.
							equippedBonus = computeStatBonus(PartyState.equipment[partyMembers[targetIndex]][items[itemIndex][0] / 100]);
						}
					}
				} else if (GameCanvas.isPressed(GameCanvas.DOWN) && targetItemId == -1) {
					targetIndex++;
					if (targetIndex > memberCount - 1) {
						targetIndex = 0;
					}
					if (items[itemIndex][0] / 100 != 4) {
						equippedBonus = computeStatBonus(PartyState.equipment[partyMembers[targetIndex]][items[itemIndex][0] / 100]);
					}
				}
			} else {
				if (!GameCanvas.isPressed(GameCanvas.BACK)) {
					if (GameCanvas.isPressed(GameCanvas.UP)) {
						if (targetItemId == -1) {
							targetIndex--;
							if (targetIndex < 0) {
								targetIndex = (byte) (memberCount - 1);
								return;
							}
						}
						return;
					}
					if (GameCanvas.isPressed(GameCanvas.DOWN)) {
						if (targetItemId == -1) {
							targetIndex++;
							if (targetIndex > memberCount - 1) {
								targetIndex = 0;
								return;
							}
						}
						return;
					}
					if (!GameCanvas.isPressed(GameCanvas.CONFIRM)) {
						return;
					}
					// Codes 13 and 14 open the member choice, and 15 shows the strengthen panel,
					// all keeping the pop-up open. Code 16 opens a quantity dialog for the whole
					// stack at no price and closes the pop-up, as BACK and any other code do.
					switch (equipTargets[targetIndex]) {
					case 13:
					case 14:
						startEquip();
						return;
					case 15:
						inStrengthenMode = true;
						return;
					case 16:
						openPurchase((byte) 0, items[itemIndex][3], items[itemIndex][0], 0, false);
						break;
					default:
						break;
					}
				}
				inEquipMode = false;
			}
		}
	}

	/**
	 * Gem total under label 88.
	 */
	private static void renderMoneyRow(Graphics g) {
		Painter.drawTintedPanel(g, 140, 318, 80, 20, 0);
		Painter.drawGlyphString(g, GameAssets.zoneTables[88], 150, 322, 3085102, 20);
		drawValue(g, PartyState.getGems(), 186, 322, 0);
	}

	/**
	 * Member sprite, switching arrows in state 0 when the party has more than one member, name tab
	 * and level row.
	 */
	private static void renderHeaderBar(Graphics g) {
		Painter.drawTintedPanel(g, 97, 161, 40, 50, 6);
		objectSprites[selection].draw(g);
		if (menuState == 0 && partySize > 1) {
			Painter.drawSideArrows(g, 97, 178, 40, blinkTick >> 3, false);
		}
		renderTab(g, 180, 161, 60, PartyState.memberLabels[partyMembers[selection]], true);
		renderRealmRow(g, 87, 211, partyMembers[selection]);
	}

	/**
	 * Tabs are hidden on the system menus (types 3 and 5). A single tab is centred; otherwise tabs
	 * are 41 pixels wide from x 76, so tab 2 starts at 158.
	 */
	private static void renderTabs(Graphics g) {
		if (menuType != 5 && menuType != 3) {
			for (int k = 0; k < entryCount; k++) {
				if (entryCount == 1) {
					Painter.drawTintedPanel(g, 158, 136, 41, 20, 0);
					Painter.drawGlyphString(g, GameAssets.zoneTables[screenIds[k]], 178, 146, 3085102, 3);
				} else {
					Painter.drawTintedPanel(g, k * 41 + 76, 136, 41, 20, k == currentTabIndex ? 0 : 7);
					Painter.drawGlyphString(g, GameAssets.zoneTables[screenIds[k]], k * 41 + 76 + 20, 146, 3085102, 3);
				}
			}
		}
	}

	/**
	 * Picks label 36 when the chosen save slot's column 9 is set (not -1), else 35, and clears
	 * saveAttempted so the next CONFIRM saves.
	 */
	private static void setupPage() {
		if (GameCanvas.slotInfo[GameCanvas.menuSelection][9] != -1) {
			saveMessageLabel = 36;
		} else {
			saveMessageLabel = 35;
		}
		saveAttempted = false;
	}

	static {
		// 100 working rows of 15 shorts, matching the slot rows copied into them.
		items = new short[100][15];
		itemCount = 0;
		statLabels = new int[] { 23, 24, 26, 27, 25 };
		auxLabels = new int[] { 20, 21 };
		// Stat columns shown on the status card; 4 and 6 are among those drawn as percentages.
		statIndices = new byte[] { 0, 1, 4, 5, 6 };
		scrollOffset = 0;
		shopEntries = new short[100][2];
		shopEntryCount = 0;
		recordScroll = 0;
		realmCursor = 0;
		memberRealms = new int[] { -1, -1, -1 };
		realmCosts = new int[] { 10, 20, 30, 40, 50, 60, 70, 80, 90, 100 };
		realmLabels = new int[] { 102, 103, 104, 105, 106, 107, 108, 109, 110, 111 };
		realmNames = new String[] { "\u6563\u4eba", "\u7075\u865a", "\u548c\u5408", "\u5143\u5a74", "\u7a7a\u51a5",
				"\u5c65\u971c", "\u6e21\u52ab", "\u5bc2\u706d", "\u5927\u4e58", "\u4e0a\u4ed9" };
		upgradeText = null;
		// Growth per stat column; applyStatGrowth walks all six entries.
		growthStats = new int[] { 30, 10, 60, 36, 0, 1 };
		upgradeLines = null;
		systemOptions = new int[] { 100, 101, 5, 6, 7, 8 };
		saveAttempted = false;
		helpScroll = 0;
		helpScrollMax = 0;
		helpVisibleLines = 0;
		inTradeDialog = false;
		tradeType = -1;
		maxQuantity = 99;
		quantity = 1;
		unitPrice = 1;
		tradeItemId = 1;
		autoClose = false;
		// Label per trade kind, indexed by tradeType 0 to 2.
		tradeLabels = new int[] { 16, 39, 40 };
		inEquipMode = false;
		choosingTarget = false;
		inStrengthenMode = false;
		strengthenEquip = false;
		targetItemId = -1;
		// Three entries each, the most party members this class can list.
		partyMembers = new int[3];
		objectSprites = new Sprite[3];
	}
}
