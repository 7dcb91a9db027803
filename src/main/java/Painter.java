/*
 * Draws every on-screen element of the game with MIDP Graphics: the scene's sprite list, beveled
 * panels, gauges, bitmap glyph strings, digit-strip numbers, outlined text, and timed message,
 * banner and countdown overlays. Most helpers reset the clip to the full screen first, while the
 * partial-image helpers narrow it to one destination rectangle so that only part of a larger image
 * shows. Flips go through Nokia DirectGraphics using its FLIP_HORIZONTAL (8192) and FLIP_VERTICAL
 * (16384) bits. drawMessage and drawBanner share messageText, messageDuration and messageFrame, so
 * a new showMessage or showNotice restarts whichever overlay is animating. Each per-frame draw
 * method also advances its own counters, so it must be called exactly once per frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.nokia.mid.ui.DirectUtils;

public final class Painter {

	/**
	 * Scratch row for fillTranslucent, one int per pixel across the 360-pixel width; it is
	 * refilled on every call.
	 */
	private static int[] rowBuffer = new int[360];

	// Per digit font: cell width, cell height, advance
	public static final byte[][] digitMetrics = {
		{16, 22, 16},
		{13, 18, 11},
		{ 7,  9,  6}
	};

	/**
	 * Set by showMessage and cleared by drawMessage when the message is dismissed or times out.
	 */
	public static boolean showingMessage = false;
	private static String messageText = "";
	/**
	 * Holds the text color passed to drawText, not a frame count.
	 */
	private static int messageDuration = 0;
	/**
	 * Frame counter shared by drawMessage and drawBanner: it counts the opening frames and, for
	 * some messages, the auto-dismiss delay.
	 */
	private static int messageFrame = 0;
	private static int messageStyle = 0;
	public static boolean showingBanner = false;
	public static String subtitle;

	/**
	 * When set, drawScene clears to black and draws only the actors listed in
	 * EventScript.selectedActors, then returns before the camera sprite is drawn.
	 */
	public static boolean partialRedraw = false;
	public static boolean cameraFollow = false;

	public static int offsetX = 0;
	public static int offsetY = 0;

	// Maps horizontal/vertical flip flags to transform bits
	public static int cornerFlags(boolean flipX, boolean flipY) {
		// Combines the DirectGraphics flip bits, where 8192 mirrors horizontally, 16384 mirrors
		// vertically and 24576 does both.
		return flipX ? (flipY ? 24576 : 8192) : (flipY ? 16384 : 0);
	}

	public static void drawScene(Graphics g) {
		// In this mode every object outside the party is drawn first, then the party slots in
		// order 0..partyTop, so party members end up on top.
		if (GameCanvas.highlightParty) {
			for (int i = 0; i < GameAssets.objectCount; i++) {
				if (!isListed(GameAssets.slotIndex[i])) {
					GameAssets.objectSprites[GameAssets.slotIndex[i]].draw(g);
				}
			}
			for (int j = 0; j <= PartyState.partyTop; j++) {
				GameAssets.objectSprites[PartyState.partySlots[j]].draw(g);
			}
		} else {
			int i;
			if (partialRedraw) {
				fillBackground(g, 0);
				if (EventScript.selectedActors != null) {
					// Matches by raw pool index i rather than through slotIndex, and each listed
					// actor is drawn as many times as it appears in the array.
					for (i = 0; i < GameAssets.objectCount; i++) {
						for (int j = 0; j < EventScript.selectedActors.length; j++) {
							if (i == EventScript.selectedActors[j]) {
								GameAssets.objectSprites[i].draw(g);
							}
						}
					}
				}
				GameAssets.idleSprite.draw(g);
				if (Effects.style == 1) {
					Effects.paint(g);
				}
				return;
			}
			// Normal path: draws in slotIndex order, so that array decides which object overlaps
			// which.
			for (i = 0; i < GameAssets.objectCount; i++) {
				GameAssets.objectSprites[GameAssets.slotIndex[i]].draw(g);
			}
		}
		GameAssets.idleSprite.draw(g);
		GameAssets.rightSprite.draw(g);
		if (Effects.style == 1) {
			Effects.paint(g);
		}
		followCamera(g);
	}

	public static void fillBackground(Graphics g, int color) {
		setFullClip(g);
		g.setColor(color);
		g.fillRect(0, 0, 360, 480);
	}

	public static void drawPanel(Graphics g, int rgb, int alpha) {
		fillTranslucent(g, 0, 0, 360, 480, rgb, alpha);
	}

	public static void drawStatBar(Graphics g, int x, int y, int idx) {
		if (idx < 0) {
			idx = 0;
		}
		int exp = PartyState.getExp(idx);
		int expNext = PartyState.getExpForLevel(PartyState.getLevel(idx));
		setFullClip(g);
		// exp is scaled to a percentage because the bar's maxW is 100, so one percent equals one
		// pixel; expNext must be nonzero or the division throws.
		int pct = exp * 100 / expNext;
		drawBevelBar(g, x, y + 5, 14130025, 16776960, pct < 0 ? 0 : pct, 100);
		// Right-aligned exp (anchor 24), a 6-pixel separator cut from the icon strip at x+47, then
		// expNext left-aligned (anchor 20) starting 6 pixels further right.
		drawSpriteClipped(g, GameAssets.iconImages[2], 70, 0, 6, 9, 0, x + 2 + 45, y - 4);
		drawNumber(g, exp, x + 2 + 45, y - 4, 2, 2, 24);
		drawNumber(g, expNext, (x + 2 + 45) + 6, y - 4, 2, 2, 20);
	}

	/**
	 * Clamps the rectangle to 360x480 before using it as the clip, e.g. x=-5, w=20 becomes x=0,
	 * w=15.
	 */
	private static void fillClippedRect(Graphics g, int x, int y, int w, int h) {
		if (y < 0) {
			h += y;
			y = 0;
		}
		if (y + h > 480) {
			h = 480 - y;
		}
		if (x < 0) {
			w += x;
			x = 0;
		}
		if (x + w > 360) {
			w = 360 - x;
		}
		clipTo(g, x, y, w, h);
	}

	public static void drawCornerMarks(Graphics g, int x, int y, int w, int h, int inset) {
		setFullClip(g);
		// Anchors 20, 24, 36 and 40 are TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and BOTTOM|RIGHT, and
		// each copy is flipped to face its own corner.
		drawSprite(g, GameAssets.arrowImage, 0, x + inset, y + inset, 20);
		drawSprite(g, GameAssets.arrowImage, 8192, (x + w) - inset, y + inset, 24);
		drawSprite(g, GameAssets.arrowImage, 16384, x + inset, (y + h) - inset, 36);
		drawSprite(g, GameAssets.arrowImage, 24576, (x + w) - inset, (y + h) - inset, 40);
	}

	private static void drawBevelBar(Graphics g, int x, int y, int fillColor, int lineColor, int fillW, int maxW) {
		g.setClip(0, 0, 360, 480);
		g.setColor(0);
		int i = 0;
		// Draws a 5-pixel-tall black track maxW+1 pixels long; the fill is then drawn over it
		// inset by one pixel.
		while (i < 5) {
			g.drawLine(x, y + i, x + maxW, y + i);
			i++;
		}
		// A zero fill is raised to 1 so that an empty gauge still shows a stub.
		if (fillW == 0) {
			fillW = 1;
		}
		g.setColor(fillColor);
		int i2 = 0;
		while (i2 < 3) {
			g.drawLine(x + 1, y + i2 + 1, (x + fillW) - 1, y + i2 + 1);
			i2++;
		}
		g.setColor(lineColor);
		// A one-pixel highlight line through the middle row of the fill.
		g.drawLine(x, y + 2, (x + fillW) - 2, y + 2);
	}

	public static void drawGradientBox(Graphics g, int x, int y, int h, int color1, int color2, int w1, int w2) {
		setFullClip(g);
		// A black beveled frame w2+2 wide sits behind a color1 bevel of width w1, and color2 then
		// covers the middle rows.
		fillBevel(g, x, y, w2 + 2, h, 0);
		fillBevel(g, x + 1, y + 1, w1, h - 2, color1);
		g.setColor(color2);
		g.fillRect(x + 1, y + 2, w1, h - 4);
	}

	public static void drawSlotBars(Graphics g, int x, int y, int idx, int barLen, int iconFrame, boolean drawIcons, boolean drawValues) {
		if (idx < 0) {
			idx = 0;
		}
		setFullClip(g);
		if (drawIcons) {
			for (int i = 0; i < 2; i++) {
				drawGlyphString(g, GameAssets.zoneTables[MenuScreen.auxLabels[i]], x, y + 2 + (i * 18), iconFrame, 0);
			}
		}
		for (int i2 = 0; i2 < 2; i2++) {
			// Shows stat columns 2 and 3 as bars 18 pixels apart; the fill is current*barLen/max,
			// e.g. 30 of 120 on an 80-pixel bar gives 20 pixels.
			drawBevelBar(g, x + 25, (i2 * 18) + y + 7, GameText.gaugeColors[i2 << 1], GameText.gaugeColors[(i2 << 1) + 1], (PartyState.currentStats[idx][i2 + 2] * barLen) / PartyState.maxStats[idx][i2 + 2], barLen);
			if (drawValues) {
				drawNumber(g, PartyState.currentStats[idx][i2 + 2], (x + 25) + (barLen >> 1) - 2, ((y + 7) - 8) + (i2 * 18), 2, 2, 24);
				drawSpriteClipped(g, GameAssets.iconImages[2], 70, 0, 6, 9, 0, (x + 25) + (barLen >> 1) - 2, ((y + 7) - 8) + (i2 * 18));
				drawNumber(g, PartyState.maxStats[idx][i2 + 2], (((x + 25) + (barLen >> 1)) - 2) + 6, ((y + 7) - 8) + (i2 * 18), 2, 2, 20);
			}
		}
	}

	public static void drawSideArrows(Graphics g, int x, int y, int w, int offset, boolean swap) {
		// A 14x11 region of the cancel image is placed on each side of the span; swap decides
		// which of the two copies is mirrored.
		drawSpriteClipped(g, GameAssets.cancelImage, 0, 0, 14, 11, !swap ? 8192 : 0, (x - 14) - offset, y);
		drawSpriteClipped(g, GameAssets.cancelImage, 0, 0, 14, 11, !swap ? 0 : 8192, x + w + offset, y);
	}

	public static void drawSprite(Graphics g, Image img, int transform, int x, int y, int anchor) {
		setFullClip(g);
		// An untransformed image takes the plain MIDP path, and only flips go through
		// DirectGraphics.
		if (transform == 0) {
			g.drawImage(img, x, y, anchor);
		} else {
			DirectUtils.getDirectGraphics(g).drawImage(img, x, y, anchor, transform);
		}
	}

	public static void drawSpriteClipped(Graphics g, Image img, int srcX, int srcY, int w, int h, int transform, int x, int y) {
		// The clip limits the output to the w*h destination box, so drawing the whole image
		// shifted by (srcX,srcY) shows just that region.
		clipTo(g, x, y, w, h);
		if (transform == 0) {
			g.drawImage(img, x - srcX, y - srcY, 0);
			return;
		}
		int ax = srcX;
		// Under a horizontal flip the region mirrors within the image, e.g. image width 100, srcX
		// 70, w 6 makes the offset 24.
		if ((transform & 8192) != 0) {
			ax = (img.getWidth() - srcX) - w;
		}
		int ay = srcY;
		if ((transform & 16384) != 0) {
			ay = (img.getHeight() - srcY) - h;
		}
		DirectUtils.getDirectGraphics(g).drawImage(img, x - ax, y - ay, 0, transform);
	}

	public static void drawText(Graphics g, String text, int x, int y, int anchor, int c) {
		setFullClip(g);
		// MIDP drawString does not accept VCENTER (2), so it is replaced by BOTTOM (32) with y
		// moved down half a font height.
		if ((anchor & 2) != 0) {
			y += GameText.halfFontHeight;
			anchor = (anchor & -3) | 32;
		}
		g.setFont(GameText.font);
		g.setColor(c);
		g.drawString(text, x, y, anchor);
	}

	public static void drawShadowText(Graphics g, String text, int x, int y, int anchor, int textColor, int shadowColor) {
		g.setFont(GameText.font);
		g.setColor(shadowColor);
		// The shadow sits one pixel down-right and is drawn first; no clip is set here, so the
		// caller's clip applies.
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(textColor);
		g.drawString(text, x, y, anchor);
	}

	public static void drawTitleBar(Graphics g, String left, String right, int color) {
		// Bottom-left and bottom-right labels on the line at y=478.
		drawText(g, left, 2, 478, 36, color);
		drawText(g, right, 358, 478, 40, color);
	}

	public static void drawButtons(Graphics g, boolean confirm, boolean cancel) {
		setFullClip(g);
		if (confirm) {
			drawSprite(g, GameAssets.yesButtonImage, 0, 80, 340, 36);
		}
		if (cancel) {
			drawSprite(g, GameAssets.noButtonImage, 0, 280, 340, 40);
		}
	}

	public static void drawButtonsAt(Graphics g, boolean confirm, boolean cancel, int x, int y, int w, int h) {
		setFullClip(g);
		if (confirm) {
			// The buttons sit 4 pixels inside the box's bottom corners.
			drawSprite(g, GameAssets.yesButtonImage, 0, x + 4, (y + h) - 4, 36);
		}
		if (cancel) {
			drawSprite(g, GameAssets.noButtonImage, 0, (x + w) - 4, (y + h) - 4, 40);
		}
	}

	// Plots a 16x12 one-bit glyph pixel by pixel
	private static void drawBitmapBits(Graphics g, byte[] data, int x, int y) {
		for (int r = 0; r < 12; r++) {
			for (int b = 0; b < 2; b++) {
				for (int c = 0; c < 8; c++) {
					// Each row is two bytes, with the high bit leftmost; set bits are plotted as
					// one-pixel lines.
					if ((data[(r * 2) + b] & (128 >> c)) != 0) {
						int px = (b * 8) + x + c;
						g.drawLine(px, y + r, px, y + r);
					}
				}
			}
		}
	}

	public static void drawGlyphString(Graphics g, short[] chars, int x, int y, int color, int align) {
		int len = chars.length;
		// The align values are MIDP anchor combinations, with 12 pixels per glyph for width and
		// height; any other value treats (x,y) as the top-left.
		switch (align) {
			case 3:
				x -= ((len * 12) >> 1);
				y -= 6;
				break;
			case 6:
				y -= 6;
				break;
			case 10:
				x -= len * 12;
				y -= 6;
				break;
			case 17:
				x -= ((len * 12) >> 1);
				break;
			case 24:
				x -= len * 12;
				break;
			case 33:
				x -= ((len * 12) >> 1);
				y -= 12;
				break;
			case 36:
				y -= 12;
				break;
			case 40:
				x -= len * 12;
				y -= 12;
				break;
		}
		g.setColor(color);
		setFullClip(g);
		byte[] buf = new byte[24];
		for (int ci = 0; ci < len; ci++) {
			// Each glyph takes 24 bytes in zkData, so a char index is a record number; the glyphs
			// advance 12 pixels although a bitmap row is 16 bits.
			System.arraycopy(GameAssets.zkData, chars[ci] * 24, buf, 0, 24);
			drawBitmapBits(g, buf, (ci * 12) + x, y);
		}
	}

	public static void showNotice(String msg, String subtitle2, int textColor) {
		showingBanner = true;
		messageText = msg;
		subtitle = subtitle2;
		// The third argument is stored as the text color that drawBanner uses.
		messageDuration = textColor;
		GameCanvas.clearInputFlags();
		messageFrame = 0;
	}

	private static boolean isListed(int poolIdx) {
		// Linear scan over partySlots up to partyTop inclusive.
		for (int i = 0; i <= PartyState.partyTop; i++) {
			if (PartyState.partySlots[i] == poolIdx) {
				return true;
			}
		}
		return false;
	}

	public static void updateCamera() {
		if (cameraFollow) {
			// Places the drifting sprite at a random offset from the current scroll position;
			// followCamera then moves it.
			offsetX = TileMap.getScrollX() + MathUtil.randomInt(180, 360);
			offsetY = TileMap.getScrollY() + MathUtil.randomInt(120, 360);
		}
	}

	public static void setFullClip(Graphics g) {
		g.setClip(0, 0, 360, 640);
	}

	public static void drawCounterBadge(Graphics g, int x, int y) {
		if (GameCanvas.showCounter) {
			drawNumber(g, GameCanvas.counterValue, x, y, 1, 1, 24);
			drawSpriteClipped(g, GameAssets.iconImages[1], 141, 0, 12, 18, 0, x, y);
			drawNumber(g, 10, x + 12, y, 1, 1, 20);
		}
	}

	public static void drawEdgeIcons(Graphics g, int x, int y, int w, int gap, boolean swap) {
		drawSpriteClipped(g, GameCanvas.logoImage, 0, 0, 30, 32, swap ? 8192 : 0, (x - 32) - gap, y);
		drawSpriteClipped(g, GameCanvas.logoImage, 0, 0, 30, 32, swap ? 0 : 8192, x + w + gap, y);
	}

	public static void drawStyledPanel(Graphics g, int x, int y, int w, int h, int styleIdx) {
		drawTintedPanel(g, x, y, w, h, styleIdx);
	}

	private static void fillTranslucent(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
		setFullClip(g);
		// Every pixel gets the same ARGB value; drawRGB with scanlength 0 reuses that one row for
		// every line, so w must not exceed 360.
		for (int i = 0; i < 360; i++) {
			rowBuffer[i] = (alpha << 24) | rgb;
		}
		g.drawRGB(rowBuffer, 0, 0, x, y, w, h, true);
	}

	public static void drawSpriteAt(Graphics g, Image img, int srcX, int srcY, int w, int h, int transform, int x, int y) {
		fillClippedRect(g, x, y, w, h);
		if (transform == 0) {
			g.drawImage(img, x - srcX, y - srcY, 0);
			return;
		}
		int ax = srcX;
		if ((transform & 8192) != 0) {
			ax = (img.getWidth() - srcX) - w;
		}
		int ay = srcY;
		if ((transform & 16384) != 0) {
			ay = (img.getHeight() - srcY) - h;
		}
		DirectUtils.getDirectGraphics(g).drawImage(img, x - ax, y - ay, 0, transform);
	}

	public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int textColor, int outlineColor) {
		setFullClip(g);
		g.setFont(GameText.font);
		g.setColor(outlineColor);
		// The text is drawn at all eight one-pixel neighbours in the outline color, then once on
		// top in the text color.
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x - 1, y - 1, anchor);
		g.drawString(text, x - 1, y + 1, anchor);
		g.drawString(text, x + 1, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(textColor);
		g.drawString(text, x, y, anchor);
	}

	public static void drawMessage(Graphics g) {
		if (showingMessage) {
			// The panel opens over four frames and each frame returns early. In style 0, frame 4
			// gives y=220 and h=40, which matches the final panel; style 1 grows sideways, with
			// frame 4 giving x=88 and w=188.
			if (messageFrame < 4) {
				messageFrame++;
				switch (messageStyle) {
					case 0:
						drawStyledPanel(g, 86, 240 - (messageFrame * 5), 188, messageFrame * 10, 0);
						return;
					case 1:
						drawStyledPanel(g, 180 - (messageFrame * 23), 220, messageFrame * 47, 40, 0);
						return;
					default:
						drawStyledPanel(g, 180 - (messageFrame * 23), 240 - (messageFrame * 5), messageFrame * 47, messageFrame * 10, 0);
						return;
				}
			}
			// Once opened, the panel and centered text are drawn on every call until one of the
			// branches below dismisses them.
			drawStyledPanel(g, 86, 220, 188, 40, 0);
			drawText(g, messageText, 180, 240 - GameText.halfFontHeight, 17, messageDuration);
			// This ending waits 40 calls on GameCanvas.messageTimer and then starts a new game.
			if (messageText.endsWith("任务完成")) {
				GameCanvas.messageTimer++;
				if (GameCanvas.messageTimer >= 40) {
					showingMessage = false;
					GameCanvas.clearInputFlags();
					GameCanvas.messageTimer = 0;
					GameCanvas.startNewGame(11, 101);
				}
			} else if (messageText.endsWith("升级成功")) {
				// messageFrame is already 4 here, so this ending closes after about 46 more calls;
				// the next ending closes after about 36.
				messageFrame++;
				if (messageFrame >= 50) {
					showingMessage = false;
					MenuScreen.menuState = 0;
					MenuScreen.buildUpgradeText(-1);
					GameCanvas.clearInputFlags();
				}
			} else if (messageText.endsWith("没有存档")) {
				messageFrame++;
				if (messageFrame >= 40) {
					showingMessage = false;
					GameCanvas.clearInputFlags();
				}
			} else if (GameCanvas.wasKeyPressed(458784)) {
				showingMessage = false;
				GameCanvas.clearInputFlags();
				// Several of these checks can run on the same key press; each tests its own ending
				// and state flags.
				if (messageText.endsWith("逃跑成功") || messageText.endsWith("获得魂")) {
					GameCanvas.beginSceneTransition((byte) 14);
				}
				if (messageText.endsWith("无可用物品") && (GameCanvas.itemMenuActive || GameCanvas.battleMenuActive)) {
					MenuScreen.reset();
					MenuScreen.itemIndex = 0;
					MenuScreen.scrollOffset = 0;
					MenuScreen.cursorRow = 0;
				}
				if (messageText.endsWith("该物品已到上限") && GameCanvas.pendingItemEvent) {
					GameCanvas.pendingItemEvent = false;
					EventScript.advance();
				}
				// While the shop is open, the two shortage messages reopen a menu if canAfford(1)
				// holds.
				if (GameCanvas.shopOpen) {
					if (messageText.endsWith("金币不足")) {
						if (GameCanvas.canAfford(1)) {
							GameCanvas.setMenu(-6, true);
						}
					} else if (messageText.endsWith("精魄不足") && GameCanvas.canAfford(1)) {
						GameCanvas.setMenu(-12, true);
					}
				}
			}
		}
	}

	public static void drawTintedPanel(Graphics g, int x, int y, int w, int h, int styleIdx) {
		setFullClip(g);
		int cFill;
		int cHighlight;
		int cBorder;
		int cShadow;
		// Each style has four colors, listed from the outer ring inward as border, shadow,
		// highlight and fill; unknown indexes fall back to the default set.
		switch (styleIdx) {
			case 0:
				cFill = 15526577;
				cHighlight = 15526577;
				cBorder = 6765845;
				cShadow = 14335812;
				break;
			case 1:
				cFill = 15122709;
				cHighlight = 11963924;
				cBorder = 4268032;
				cShadow = 4053247;
				break;
			case 2:
				cFill = 1007731;
				cHighlight = 4793859;
				cBorder = 6765845;
				cShadow = 14335812;
				break;
			case 3:
				cFill = 4268032;
				cHighlight = 6765845;
				cBorder = 1007731;
				cShadow = 14335812;
				break;
			case 4:
				cFill = 3881787;
				cHighlight = 6710886;
				cBorder = 3881787;
				cShadow = 9473935;
				break;
			case 5:
				cFill = 11858175;
				cHighlight = 10018801;
				cBorder = 38588;
				cShadow = 5622761;
				break;
			case 6:
				cFill = 4605510;
				cHighlight = 4605510;
				cBorder = 6765845;
				cShadow = 14335812;
				break;
			case 7:
				cFill = 10476018;
				cHighlight = 10476018;
				cBorder = 6765845;
				cShadow = 14335812;
				break;
			default:
				cFill = 15526577;
				cHighlight = 6765845;
				cBorder = 1007731;
				cShadow = 14335812;
				break;
		}
		// Nested rings from the outside in
		fillBevel(g, x, y, w, h, cBorder);
		fillBevel(g, x + 1, y + 1, w - 2, h - 2, cShadow);
		fillBevel(g, x + 2, y + 2, w - 4, h - 4, cHighlight);
		fillBevel(g, x + 3, y + 3, w - 6, h - 6, cFill);
	}

	public static void drawBarWithValue(Graphics g, int x, int y, int slot, int value, int barLen, int statIdx) {
		// Clamps value to the stat maximum so the fill never runs past barLen.
		if (value > PartyState.maxStats[slot][statIdx + 2]) {
			value = PartyState.maxStats[slot][statIdx + 2];
		}
		drawBevelBar(g, x + 13, y + 6, GameText.gaugeColors[statIdx << 1], GameText.gaugeColors[(statIdx << 1) + 1], (value * barLen) / PartyState.maxStats[slot][statIdx + 2], barLen);
		drawSpriteClipped(g, GameAssets.iconImages[2], 70, 0, 6, 9, 0, (x + 13) + (barLen >> 1) - 2, y);
		drawNumber(g, value, ((x + 13) + (barLen >> 1)) - 2, y, 2, 2, 24);
		drawNumber(g, PartyState.maxStats[slot][statIdx + 2], (((x + 13) + (barLen >> 1)) - 2) + 6, y, 2, 2, 20);
	}

	public static boolean countdownRunning = false;

	public static int countdownFrame = 0;
	public static int countdownLength = -1;

	public static void drawCountdown(Graphics g) {
		if (countdownRunning) {
			setFullClip(g);
			// Draws before incrementing, so a length of 3 shows 3, 2 and 1 for 20 frames each and
			// ends when countdownFrame reaches 60.
			drawNumber(g, countdownLength - (countdownFrame / 20), 180, 20, 1, 1, 20);
			countdownFrame++;
			// Counts down one step every 20 frames. It stops only when the count hits exactly 0,
			// so countdownLength has to be positive when countdownRunning is set.
			if (countdownLength - (countdownFrame / 20) == 0) {
				countdownRunning = false;
				countdownFrame = 0;
				countdownLength = -1;
				EventScript.startCountdownEndBlock();
			}
		}
	}

	public static void clipTo(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	/**
	 * Three overlapping rectangles form a box with its corners cut away; h and w must be at least
	 * 4 for every rectangle to have a positive size.
	 */
	private static void fillBevel(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.fillRect(x, y + 2, w, h - 4);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
		g.fillRect(x + 2, y, w - 4, h);
	}

	// Draws a number from a digit strip image; returns the digit count
	public static int drawNumber(Graphics g, int value, int x, int y, int fontIdx, int imgSet, int align) {
		// Counts the digits first; the do-while gives 1 for a value of 0.
		int remaining = value;
		int digits = 0;
		do {
			digits++;
			remaining /= 10;
		} while (remaining != 0);
		// Moves x to the right edge of the number. Right-anchored cases (24, 10, 40) already treat
		// x as that edge, e.g. 305 in font 2 with anchor 20 starts x 18 pixels right.
		switch (align) {
			case 0:
			case 20:
				x += digitMetrics[fontIdx][2] * digits;
				break;
			case 3:
				x += (digitMetrics[fontIdx][2] * digits) >> 1;
				y -= digitMetrics[fontIdx][1] >> 1;
				break;
			case 6:
				x += digitMetrics[fontIdx][2] * digits;
				y -= digitMetrics[fontIdx][1] >> 1;
				break;
			case 10:
				y -= digitMetrics[fontIdx][1] >> 1;
				break;
			case 17:
				x += (digitMetrics[fontIdx][2] * digits) >> 1;
				break;
			case 33:
				x += (digitMetrics[fontIdx][2] * digits) >> 1;
				y -= digitMetrics[fontIdx][1];
				break;
			case 36:
				x += digitMetrics[fontIdx][2] * digits;
				y -= digitMetrics[fontIdx][1];
				break;
			case 40:
				y -= digitMetrics[fontIdx][1];
				break;
		}
		// Draws from the last digit leftward: each cell is clipped and the strip is shifted by
		// digit*cellWidth to expose that digit's glyph.
		do {
			x -= digitMetrics[fontIdx][2];
			g.setClip(x, y, digitMetrics[fontIdx][0], digitMetrics[fontIdx][1]);
			g.drawImage(GameAssets.iconImages[imgSet], x - ((value % 10) * digitMetrics[fontIdx][0]), y, 20);
			value /= 10;
		} while (value != 0);
		return digits;
	}

	/**
	 * One entry per selection option; a value of 1 makes drawSelection draw that option's sprite.
	 */
	public static int[] activeFlags = {1, 0, 0, 0, 0};

	/**
	 * Pointer offsets for each selection slot, added to (130,180) in drawSelection.
	 */
	public static int[][] positionTable = {
		{-40, 120},
		{40,  95},
		{85,  60},
		{20,  30},
		{30, -50},
		{90,  10}
	};

	public static int[] slotIndices;

	public static void drawSelection(Graphics g) {
		if (EventScript.inMenu) {
			// Anchor 3 centers the menu image on the point (180,240).
			drawSprite(g, GameAssets.slotMenuImage, 0, 180, 240, 3);
			setFullClip(g);
			for (int i = 0; i < activeFlags.length; i++) {
				if (activeFlags[i] == 1) {
					GameAssets.slotMenuSprites[i].draw(g);
					// Option 2 also draws sprite 5 as an extra layer.
					if (i == 2) {
						GameAssets.slotMenuSprites[5].draw(g);
					}
				}
			}
			// slotIndices maps the cursor to a positionTable row; the pointer moves 4 pixels left
			// for every 8 frames of frameCounter.
			drawSpriteClipped(g, GameAssets.dialogImage, 0, 0, 18, 16, 0, (positionTable[slotIndices[EventScript.cursor]][0] + 130) - ((GameCanvas.frameCounter >> 3) << 2), positionTable[slotIndices[EventScript.cursor]][1] + 180);
		}
	}

	public static void drawGauge(Graphics g, int x, int y, int h, int max, int value) {
		// A negative value draws nothing; a max of 0 draws only the track.
		if (value >= 0) {
			drawTintedPanel(g, x, y, 6, h, 0);
			if (max != 0) {
				// The thumb sits (h-6)*value/max pixels down the track and is (h-6)/max+3 tall,
				// e.g. h=106, max=10, value=4 puts it 42 pixels below y with height 13.
				drawTintedPanel(g, x + 1, y + 2 + (((10000 * ((h - 6) * value)) / max) / 10000), 4, ((h - 6) / max) + 1 + 2, 5);
			}
		}
	}

	public static void fillRectColor(Graphics g, int x, int y, int w, int h, int color) {
		setFullClip(g);
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	public static void showMessage(String msg, int textColorIdx) {
		showingMessage = true;
		messageText = msg;
		messageDuration = textColorIdx;
		GameCanvas.clearInputFlags();
		messageFrame = 0;
		// Picks the opening animation that drawMessage uses.
		messageStyle = MathUtil.randomRange(0, 2);
	}

	public static void drawBanner(Graphics g) {
		if (showingBanner) {
			// Opens over six frames; frame 6 gives y=210 and h=60, matching the final panel.
			if (messageFrame < 6) {
				messageFrame++;
				drawStyledPanel(g, 86, 240 - (messageFrame * 5), 188, messageFrame * 10, 0);
			} else {
				drawStyledPanel(g, 86, 210, 188, 60, 0);
				drawText(g, messageText, 180, 230 - GameText.halfFontHeight, 17, messageDuration);
				drawText(g, subtitle, 180, 250 - GameText.halfFontHeight, 17, messageDuration);
				if (GameCanvas.wasKeyPressed(GameCanvas.CONFIRM)) {
					showingBanner = false;
					GameCanvas.clearInputFlags();
				}
			}
		}
	}

	public static void drawTitleCard(Graphics g) {
		drawTintedPanel(g, 76, 136, 208, 208, 2);
	}

	private static void followCamera(Graphics g) {
		if (cameraFollow) {
			offsetX--;
			// Moves the sprite left one pixel per frame; once it is more than 50 pixels past the
			// left scroll edge it reappears at the right edge at a new random height.
			if (offsetX + 50 < TileMap.getScrollX()) {
				offsetX = TileMap.getScrollX() + 360;
				offsetY = TileMap.getScrollY() + MathUtil.randomInt(120, 360);
			}
			GameAssets.blinkSprite.setX(offsetX);
			GameAssets.blinkSprite.setY(offsetY);
			GameAssets.blinkSprite.draw(g);
		}
	}
}
