import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import java.io.DataInputStream;

import javax.microedition.enhance.MIDPHelper;

/**
 * Manages the tiled world map. Handles tile data, scrolling, viewport
 * bounds, and off-screen buffer rendering.
 * <p>
 * Each map cell has a {@code [baseTile, overlayTile]} byte pair in
 * {@code tileData} (the top two bits of each hold flip flags) and one data
 * byte in {@code cellData}.
 * Tiles are drawn into an off-screen {@link p} buffer that is the viewport
 * plus a margin of up to two tiles in each dimension, allowing seamless
 * wrapping when the scroll position moves.
 */
public final class TileMap {

    private static int lastEndY;

    static private int viewportWidth;   // visible width in pixels
    static private int viewportHeight;  // visible height in pixels

    private static int horizontalBorder;  // whether horizontally centered
    static private byte tileHeight;       // tile pixel height
    static private byte tilesetColumns;   // columns in the base tileset image
    static private byte tileShift;        // log2 of tile size
    static private int maxScrollX;        // scroll boundaries (max)
    private static int mapColumns;        // total map width in tiles
    static private Image tileset;            // main tile sprite sheet
    public static boolean redraw;               // flag to redraw all tiles

    static private byte[] tileData;       // [baseTile, overlayTile] pairs per cell
    private static byte[] cellData;       // one data byte per cell

    private static Image buffer;          // off-screen tile buffer
    public static Graphics bufferGraphics;     // graphics context for buffer

    private static int verticalBorder;    // whether vertically centered
    private static int scrollX;           // current horizontal scroll position
    private static int scrollY;           // current vertical scroll position
    static private int minScrollX;        // scroll boundaries (min)
    static private int minScrollY;
    static private int maxScrollY;

    static private Image overlay;         // overlay tileset (details/objects)
    static private byte overlayColumns;   // columns in the overlay tileset
    private static byte tileWidth;        // tile pixel width
    static private int mapRows;       // total map height in tiles
    private static int bufferWidth;   // off-screen buffer pixel width
    private static int bufferHeight;  // off-screen buffer pixel height
    public static String tilesetName = "";  // filename for base tileset
    public static String overlayName = "";  // filename for overlay tileset

    private static int lastStartX;   // previous draw range start X
    private static int lastStartY;   // previous draw range start Y
    public static int levelIndex = 0;
    private static int lastEndX;     // previous draw range end X

    /** Returns the map's pixel width (columns * tile width). */
    public static int getMapPixelWidth() {
        return mapColumns * tileWidth;
    }

    /**
     * Frees all tile images and data arrays from memory.
     */
    public static void releaseTiles() {
        overlay = null;
        tileset = null;
        cellData = null;
        tileData = null;
    }

    /**
     * Sets the vertical scroll position, clamped to the map bounds.
     *
     * @param y the desired scroll Y value
     */
    public static void setScrollY(int y) {
        // The value is clamped after storing so scrollY always stays within the vertical bounds.
        scrollY = y;
        scrollY = clampScrollY(scrollY);
    }

    /**
     * Sets the horizontal scroll position.
     *
     * @param x         the desired scroll X value
     * @param doClamp   whether to clamp to the map bounds
     */
    public static void setScrollX(int x, boolean doClamp) {
        scrollX = x;
        if (doClamp) {
            scrollX = clampScrollX(scrollX);
        }
    }

    /**
     * Sets both scroll positions at once and clamps them.
     *
     * @param x  the desired scroll X value
     * @param y  the desired scroll Y value
     */
    public static void setScroll(int x, int y) {
        scrollX = x;
        scrollY = y;
        clampScroll();
    }

    /**
     * Draws a range of tiles into the off-screen buffer.
     * <p>
     * Called when the viewport scrolls to new tile-boundaries. The buffer
     * is drawn with wrapping: when columns/rows exceed the buffer edge they
     * wrap back to zero, matching the screen draw calculation.
     *
     * @param startX  first tile column to draw
     * @param startY  first tile row to draw
     * @param endX    last tile column to draw
     * @param endY    last tile row to draw
     */
    private static void drawTileRange(int startX, int startY, int endX, int endY) {
        // Clamp negative ends and widen them by any negative start
        if (endX < 0) {
            endX = 0;
        }
        // A negative start widens the end by the same amount, so the range keeps its width once
        // the start is clamped to zero.
        if (startX < 0) {
            endX -= startX;
        }
        if (endY < 0) {
            endY = 0;
        }
        if (startY < 0) {
            endY -= startY;
        }

        // Clamp negative ranges
        if (startX < 0) {
            startX = 0;
        }
        if (startY < 0) {
            startY = 0;
        }
        // Index into tileData for the starting tile (multiply by 2 for [base, overlay] pairs)
        int cellIdx = (mapColumns * startY + startX) << 1;

        // Number of cell indices to skip per row (wrap to next row start)
        int skipPerRow = (mapColumns - 1 - endX + startX) << 1;

        // Starting screen position in the buffer (with wrapping)
        int screenY = ((startY << tileShift) % bufferHeight);
        int screenX = (startX << tileShift) % bufferWidth;

        // Iterate rows and columns
        for (; startY <= endY; startY++) {
            int colX = screenX;
            for (int col = startX; col <= endX; col++) {
                // Cells past the end of the data are skipped without advancing the buffer column.
                if (cellIdx < tileData.length) {
                    // Read base tile and overlay tile for this cell
                    int baseTile = tileData[cellIdx++] & 255;
                    if (cellIdx < tileData.length) {
                        int overlayTile = tileData[cellIdx++] & 255;

                        // Tile index 63 in the low six bits marks an empty base cell, which is
                        // filled with the buffer colour.
                        if (baseTile != 63) {
                            int flip = Painter.cornerFlags((baseTile & 128) != 0, (baseTile & 64) != 0);
                            // Only the low six bits index the tileset; the top two bits were taken
                            // as flip flags above.
                            baseTile &= 63;
                            int srcCol = baseTile % tilesetColumns;
                            int srcRow = baseTile / tilesetColumns;
                            Painter.drawSpriteClipped(bufferGraphics, tileset, srcCol << tileShift, srcRow << tileShift, tileWidth, tileHeight, flip, colX, screenY);
                        } else {
                            bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
                            bufferGraphics.fillRect(colX, screenY, tileWidth, tileHeight);
                        }

                        // An overlay value of 63 draws nothing, leaving the base tile visible.
                        if (overlayTile != 63) {
                            int flip = Painter.cornerFlags((overlayTile & 128) != 0, (overlayTile & 64) != 0);
                            overlayTile &= 63;
                            int srcCol = overlayTile % overlayColumns;
                            int srcRow = overlayTile / overlayColumns;
                            Painter.drawSpriteClipped(bufferGraphics, overlay, srcCol << tileShift, srcRow << tileShift, tileWidth, tileHeight, flip, colX, screenY);
                        }

                        // Advance to next column, wrapping around buffer width
                        colX = colX + tileWidth;
                        // Columns wrap within the buffer so the same pixels hold whatever tile
                        // column maps there.
                        if (colX >= bufferWidth) {
                            colX -= bufferWidth;
                        }
                    }
                }
            }

            // Jump to next row start and advance Y position
            cellIdx += skipPerRow;
            screenY = screenY + tileHeight;
            if (screenY >= bufferHeight) {
                screenY -= bufferHeight;
            }
        }
    }

    /**
     * Centers the viewport on the given sprite's position.
     *
     * @param sprite the sprite to center on
     */
    public static void centerOn(Sprite sprite) {
        // Kiem tra theo truc x
        if ((sprite.x - getScrollX()) < (360 >> 1)) {
            setScrollX(sprite.x - (360 >> 1), true);
        } else if ((sprite.x - getScrollX()) > (360 >> 1)) {
            setScrollX(sprite.x - (360 >> 1), true);
        }

        // Kiem tra theo truc y
        if ((sprite.y - getScrollY()) < (480 >> 1)) {
            setScrollY(sprite.y - (480 >> 1));
        } else if ((sprite.y - getScrollY()) > (480 >> 1)) {
            setScrollY(sprite.y - (480 >> 1));
        }
    }

    /**
     * Draws the visible portion of the map onto the given graphics context.
     * <p>
     * Detects scroll position changes by comparing the current tile
     * coordinates with the cached values from last frame. Only redraws
     * the newly-exposed tile range to avoid redrawing the full viewport.
     * The visible portion is then drawn from the off-screen {@link #buffer}
     * using up to four wrapped drawImage calls (for seamless tiling).
     * <p>
     * If the map is smaller than the screen in a dimension, the area outside
     * the map on that axis is filled with colour 0.
     *
     * @param g    the graphics context to draw into
     * @param viewX the current horizontal scroll position
     * @param viewY the current vertical scroll position
     */
    public static void drawView(Graphics g, int viewX, int viewY) {
        // Convert scroll positions to tile coordinates (right-shift = divide by tile size)
        int leftX = viewX >> tileShift;
        int topY = viewY >> tileShift;
        int rightX = (viewX + viewportWidth) >> tileShift;
        int bottomY = (viewY + viewportHeight) >> tileShift;

        // Check if the whole buffer needs redrawing (set when the buffer is prepared)
        if (redraw) {
            redraw = false;
            drawTileRange(leftX, topY, rightX, bottomY);
            lastStartX = leftX;
            lastStartY = topY;
            lastEndX = rightX;
            lastEndY = bottomY;
        } else {
            // Partial redraw: only draw columns that are newly exposed
            int fromX, toX;
            if (lastStartX != leftX || lastEndX != rightX) {
                // A range that moved toward lower indices exposes columns before the old start;
                // otherwise columns after the old end are new.
                if (lastStartX >= leftX && lastEndX >= rightX) {
                    // Scrolling left: draw the newly-exposed left column
                    fromX = leftX;
                    toX = lastStartX - 1;
                } else {
                    // Scrolling right: draw the newly-exposed right column
                    fromX = lastEndX + 1;
                    toX = rightX;
                }
                // New columns are drawn for the current rows before the row check so both axes
                // stay in step.
                drawTileRange(fromX, topY, toX, bottomY);
                lastStartX = leftX;
                lastEndX = rightX;
            }
            if (lastStartY != topY || lastEndY != bottomY) {
                // Partial redraw: only draw rows that are newly exposed
                int fromY, toY;
                if (lastStartY >= topY && lastEndY >= bottomY) {
                    // View moved up: draw the newly-exposed top row
                    fromY = topY;
                    toY = lastStartY - 1;
                } else {
                    // View moved down: draw the newly-exposed bottom row
                    fromY = lastEndY + 1;
                    toY = bottomY;
                }
                drawTileRange(leftX, fromY, rightX, toY);
                lastStartY = topY;
                lastEndY = bottomY;
            }
        }

        // Wrap scroll position into buffer coordinate space
        int wrapLeftX = viewX % bufferWidth;
        int wrapTopY = viewY % bufferHeight;
        int wrapRightX = (viewportWidth + viewX) % bufferWidth;
        int wrapBottomY = (viewportHeight + viewY) % bufferHeight;

        // Draw the view from the buffer, using 1-4 wrapped rectangles
        if (wrapRightX > wrapLeftX) {
            if (wrapBottomY > wrapTopY) {
                // Case 1: no wrap needed in either direction
                Painter.drawSpriteClipped(g, buffer, wrapLeftX, wrapTopY, 360, 480, 0, 0, 0);
            } else {
                // Case 2: wrap vertically (buffer Y wraps but X doesn't)
                Painter.drawSpriteClipped(g, buffer, wrapLeftX, wrapTopY, 360, 480 - wrapBottomY, 0, 0, 0);
                // The lower part of the view comes from the top of the buffer after the vertical
                // seam.
                Painter.drawSpriteClipped(g, buffer, wrapLeftX, 0, 360, wrapBottomY, 0, 0, 480 - wrapBottomY);
            }
        } else if (wrapBottomY > wrapTopY) {
            // Case 3: wrap horizontally (buffer X wraps but Y doesn't)
            Painter.drawSpriteClipped(g, buffer, wrapLeftX, wrapTopY, 360 - wrapRightX, 480, 0, 0, 0);
            // The right part of the view comes from the left of the buffer after the horizontal
            // seam.
            Painter.drawSpriteClipped(g, buffer, 0, wrapTopY, wrapRightX, 480, 0, 360 - wrapRightX, 0);
        } else {
            // Case 4: wrap in both directions
            Painter.drawSpriteClipped(g, buffer, wrapLeftX, wrapTopY, 360 - wrapRightX, 480 - wrapBottomY, 0, 0, 0);
            Painter.drawSpriteClipped(g, buffer, wrapLeftX, 0, 360 - wrapRightX, wrapBottomY, 0, 0, 480 - wrapBottomY);
            Painter.drawSpriteClipped(g, buffer, 0, wrapTopY, wrapRightX, 480 - wrapBottomY, 0, 360 - wrapRightX, 0);
            Painter.drawSpriteClipped(g, buffer, 0, 0, wrapRightX, wrapBottomY, 0, 360 - wrapRightX, 480 - wrapBottomY);
        }

        // Fill the area outside the map if it is smaller than the screen
        if (horizontalBorder == 1) {
            // Side bars
            Painter.fillRectColor(g, 0, 0, -scrollX, 480, 0);
            Painter.fillRectColor(g, scrollX + 360, 0, -scrollX, 480, 0);

        }
        if (verticalBorder == 1) {
            Painter.fillRectColor(g, 0, 0, 360, -scrollY, 0);
            Painter.fillRectColor(g, 0, scrollY + 480, 360, -scrollY, 0);
        }
    }

    /**
     * Looks up the cell data byte at the given map coordinates.
     * Returns -2 if the coordinates are out of bounds.
     *
     * @param x  tile column index
     * @param y  tile row index
     * @return   the cell's data byte, or -2 on error
     */
    public static byte tileAt(int x, int y) {
        // -2 is returned for coordinates outside the map or any failure reading the cell data.
        byte result = -2;
        try {
            if (x >= 0 && x <= (mapColumns  - 1) && y >= 0 && y <= (mapRows - 1)) {
                result = cellData [mapColumns * y + x];
            }
        } catch (Exception ignoredException) {
        }
        return result;
    }

    public static void loadLevel() {
        try {
            // Load tile images, or reuse the same image for both tileset
            // and overlay if they share the same filename
            if (!overlayName.equals(tilesetName)) {
                TileMap.tileset = GameAssets.loadCompressedImage("/m/" + tilesetName);
                TileMap.overlay = GameAssets.loadCompressedImage("/m/" + overlayName);
            } else {
                TileMap.overlay = TileMap.tileset = GameAssets.loadCompressedImage("/m/" + tilesetName);
            }

            // Load map data from the corresponding level file
            String path = "/m/" + levelIndex + ".hy";
            DataInputStream in = new DataInputStream(MIDPHelper.getResourceAsStream(path.getClass(), path));

            // Read map dimensions (columns and rows)
            TileMap.mapColumns = in.readByte();
            TileMap.mapRows = in.readByte();

            // Tile size is fixed 16x16 pixels
            TileMap.tileWidth = 16;
            TileMap.tileHeight = 16;

            // tileShift = log2(tileSize) for fast divide/multiply
            TileMap.tileShift = 4;

            // Compute number of columns in each tileset image
            TileMap.tilesetColumns = (byte) (tileset.getWidth() >> tileShift);
            TileMap.overlayColumns = (byte) (overlay.getWidth() >> tileShift);

            // Allocate tile data arrays
            TileMap.tileData = new byte[mapColumns * mapRows * 2];
            TileMap.cellData = new byte[mapColumns * mapRows];

            // Read tile data from the file
            in.readFully(TileMap.tileData);
            in.readFully(TileMap.cellData);
            in.close();

        } catch (Exception ignored) {
        }
        // Allocate the off-screen tile buffer and compute bounds
        allocateBuffer();
        computeBounds();
    }

    /** Returns the map's current horizontal scroll position. */
    public static int getScrollX() {
        return scrollX;
    }

    /** Returns the map's current vertical scroll position. */
    public static int getScrollY() {
        return scrollY;
    }

    /** Returns the map's pixel height (rows * tile height). */
    public static int getMapPixelHeight() {
        return (mapRows * tileHeight);
    }

    /**
     * Frees the off-screen buffer and clears the redraw flag.
     */
    public static void releaseBuffer() {
        redraw = false;
        buffer = null;
        bufferGraphics = null;
    }

    /**
     * Resets the scroll positions and bounds to zero.
     */
    public static void resetScroll() {
        maxScrollX = 0;
        scrollX = 0;
        minScrollX = 0;
        maxScrollY = 0;
        scrollY = 0;
        minScrollY = 0;
    }

    /**
     * Allocates the off-screen buffer sized to the screen plus a margin of
     * up to two tiles, aligned to the tile size. If the buffer already
     * exists it is reused.
     * <p>
     * The extra tile margin allows the buffer to contain tiles outside
     * the viewport's view area, supporting seamless wrapping during
     * scrolling.
     */
    private static void allocateBuffer() {
        if (buffer != null) {
            // An existing buffer is kept but every tile must be drawn again for the new level.
            TileMap.redraw = true;
        } else {
            // Buffer = viewport + 2 tiles, rounded to tile boundaries
            TileMap.bufferWidth = (tileWidth << 1) + 360 - 1 & ~(tileWidth - 1);
            TileMap.bufferHeight = (tileHeight << 1) + 480 - 1 & ~(tileHeight - 1);
            TileMap.buffer = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = buffer.getGraphics();
            bufferGraphics.setColor(528397);
            bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
            TileMap.redraw = true;
        }
    }

    /**
     * Computes the scroll boundaries for the current map.
     * <p>
     * If the map is smaller than the viewport in a dimension, the map is
     * centered and the viewport is trimmed to fit exactly. Otherwise the
     * viewport fills the entire screen and scroll bounds are set to allow
     * full traversal of the map.
     */
    private static void computeBounds() {
        // Default scroll = top-left corner
        minScrollY = 0;
        minScrollX = 0;
        // Default bounds for a map larger than the screen, e.g. 40 columns give 640 - 360 - 1 =
        // 279 as the last scroll X.
        maxScrollX = (mapColumns << tileShift) - 360 - 1;
        maxScrollY = (mapRows << tileShift) - 480 - 1;

        // Horizontal: if map is narrower than viewport, center it
        if (mapColumns << tileShift <= 360) {
            viewportWidth = mapColumns << 4;
            // The negative scroll offset centers the map on screen, e.g. 10 columns give 160 px
            // and a scroll X of -100.
            int centerX = -(360 - viewportWidth >> 1);
            maxScrollX = centerX;
            scrollX = centerX;
            minScrollX = centerX;
            horizontalBorder = 1;
        } else {
            viewportWidth = 360;
            horizontalBorder = 0;
        }

        // Vertical: if map is shorter than viewport, center it
        if (mapRows << tileShift <= 480) {
            viewportHeight = mapRows << 4;
            int centerY = -(480 - viewportHeight >> 1);
            maxScrollY = centerY;
            scrollY = centerY;
            minScrollY = centerY;
            verticalBorder = 1;
        } else {
            viewportHeight = 480;
            verticalBorder = 0;
        }
    }

    /**
     * Clamps both scroll positions to their valid bounds.
     */
    private static void clampScroll() {
        scrollX = MathUtil.clamp(scrollX, minScrollX, maxScrollX);
        scrollY = MathUtil.clamp(scrollY, minScrollY, maxScrollY);
    }

    /**
     * Clamps a horizontal scroll value to the valid range.
     *
     * @param value the value to clamp
     * @return the clamped value
     */
    public static int clampScrollX(int value) {
        return MathUtil.clamp(value, minScrollX, maxScrollX);
    }

    /**
     * Clamps a vertical scroll value to the valid range.
     *
     * @param value the value to clamp
     * @return the clamped value
     */
    public static int clampScrollY(int value) {
        return MathUtil.clamp(value, minScrollY, maxScrollY);
    }

}
