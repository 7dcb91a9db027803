/*
 * Holds one animated, placeable game object: an image and three decoded tables that copies of the
 * same type share, plus per-instance position, flags and motion state. loadFrameData sets an
 * instance up from a world record. draw then culls against the scrolled view, picks the current
 * frame from the direction's sequence, refreshes the hit and body boxes from that frame, draws
 * each part through Painter and advances the frame counter. animatePulse, steerToTarget and tick
 * move the sprite, and resetState returns it to its home point targetX, targetY.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    public byte frame = 0, chaserLevel,
                direction = 0;
    public short x = 0, y = 0;
    /**
     * While paused is true the sprite is never drawn; visible holds the last cull result computed
     * by draw.
     */
    public boolean visible = false, paused = false;
    public boolean chaser = false, talker = false, flagR = false;
    public boolean chest = false, touchTrigger = false, eventArea = false;
    public boolean flagMirror = false;
    public byte eventId = -1, chaseState = 0;
    public byte mode = -1;

    private Image image;
    /**
     * frameParts: four bytes per part, where bytes 0 and 1 are the amounts draw subtracts from y
     * and x when flipping, and bytes 2 and 3 are passed first to Painter. partTable: per frame,
     * entry 0 is the hit box, entry 1 the body box, and later entries are parts (index, transform
     * code, x and y offset). frameSequence: per direction, the frame numbers in play order.
     */
    private byte[][] frameParts;
    private byte[][][] partTable;
    private byte[][] frameSequence;

    /**
     * -127 is also what getEffect and getStateCode return when their flag is off.
     */
    private byte effectValue = -127, stateValue = -127;

    /**
     * Per axis, A moving x and B moving y: the loaded step, the current signed step, the count of
     * moving ticks and a tick counter, all used by animatePulse.
     */
    private byte pulseA, pulseAState, pulseALength,
                 pulseB, pulseBState, pulseBLength,
                 pulseATicks, pulseBTicks;

    /**
     * targetX and targetY are the home point, which only the chaser branch of loadFrameData sets.
     */
    private int blinkCounter, idleTicks, idleLimit,
                targetX, targetY;

    private int transformFlags = 0;
    /**
     * Box offsets relative to x and y; draw replaces the hit and body boxes from each drawn frame,
     * and loadFrameData replaces the cull box.
     */
    private short hitBottom = 0, hitLeft = -6, hitRight = 6, hitTop = -6,
                  cullBottom = 0, cullLeft = -10, cullRight = 10, cullTop = -30,
                  bodyBottom = 2, bodyLeft = -7, bodyRight = 7, bodyTop = -7;

    /**
     * -100 marks values that the record did not supply; the chest and event branches of
     * loadFrameData fill them.
     */
    public byte chestCategory = -100, chestItem = -100, chestQuantity = -100,
                minProgress = -100, eventKind = -100;

    public Sprite(Image image, byte[][] frameParts, byte[][][] partTable, byte[][] frameSequence) {
        frame = 0;
        x = 0;
        y = 0;
        direction = 0;

        this.image = image;
        this.frameParts = frameParts;
        this.partTable = partTable;
        this.frameSequence = frameSequence;
    }

    /**
     * Paused sprites are never visible; the cull offsets are relative to x and y.
     */
    private boolean updateVisible() {
        // Culls against a 360 by 480 view.
        visible = !paused && (cullRight + x >= TileMap.getScrollX()) &&
                  (cullLeft + x <= TileMap.getScrollX() + 360) &&
                  (cullBottom + y >= TileMap.getScrollY()) &&
                  (cullTop + y <= TileMap.getScrollY() + 480);

        return visible;
    }

    /**
     * Shares the image and all tables with the source; position, flags and animation state start
     * from defaults, so loadFrameData has to follow.
     */
    public static Sprite copyOf(Sprite sprite) {
        return new Sprite(sprite.image, sprite.frameParts, sprite.partTable, sprite.frameSequence);
    }

    /**
     * frame counts draws, and draw indexes with frame >> 1, so each sequence entry lasts two
     * draws; a 5-entry sequence cycles frame through 0 to 9.
     */
    private void advanceFrame() {
        frame++;

        if (frame >= (frameSequence[direction].length << 1))
            frame = 0;
    }

    /**
     * Moves back to home, clears paused so the sprite can be drawn again, and restores both pulse
     * steps to their loaded sign.
     */
    private void resetState() {
        idleTicks = 0;
        paused = false;
        chaseState = 0;

        setX(targetX);
        setY(targetY);

        pulseAState = pulseA;
        pulseBState = pulseB;
        pulseATicks = pulseBTicks = 0;
    }

    public final int getBodyLeft() {
        return x + bodyLeft;
    }

    /**
     * Resets once idleTicks exceeds idleLimit times 16; with the chaser limit of 24, that happens
     * on the 385th call since the last reset.
     */
    public final void tick() {
        idleTicks++;

        if (idleTicks > (idleLimit << 4))
            resetState();
    }

    public final void setX(int x) {
        this.x = (short) x;
    }

    /**
     * Stores the negation: setPaused(true) makes the sprite drawable and setPaused(false) hides
     * it.
     */
    public final void setPaused(boolean isPaused) {
        paused = !isPaused;
    }

    public final void draw(Graphics g) {
        if (updateVisible()) {
            if (direction < 0 || direction >= frameSequence.length)
                System.out.println("花花数组越界...");

            // The frame number for this direction, read unsigned so values up to 255 can index
            // partTable.
            short key = MathUtil.toUnsigned(frameSequence[direction][frame >> 1]);
            hitBottom = (short) partTable[key][0][0];
            hitLeft = (short) partTable[key][0][1];
            hitRight = (short) partTable[key][0][2];
            hitTop = (short) partTable[key][0][3];

            bodyBottom = (short) partTable[key][1][0];
            bodyLeft = (short) partTable[key][1][1];
            bodyRight = (short) partTable[key][1][2];
            bodyTop = (short) partTable[key][1][3];

            int length = partTable[key].length;

            // Entries from 2 onward are parts. Codes 1 to 3 shift the anchor by the part's extent
            // along each flipped axis, and code 3 uses both flag values summed (16384 + 8192). Any
            // other code keeps transformFlags from the previous part.
            for (int i = 2; i < length; i++) {
                int x = this.x + partTable[key][i][2] - TileMap.getScrollX();
                int y = this.y + partTable[key][i][3] - TileMap.getScrollY();

                switch (partTable[key][i][1]) {
                case 0:
                    transformFlags = 0;

                    break;
                case 1:
                    transformFlags = 16384;
                    y -= MathUtil.toUnsigned(frameParts[partTable[key][i][0]][0]);

                    break;
                case 2:
                    transformFlags = 8192;
                    x -= MathUtil.toUnsigned(frameParts[partTable[key][i][0]][1]);

                    break;
                case 3:
                    transformFlags = 24576;
                    x -= MathUtil.toUnsigned(frameParts[partTable[key][i][0]][1]);
                    y -= MathUtil.toUnsigned(frameParts[partTable[key][i][0]][0]);
                }

                Painter.drawSpriteAt(g, image, MathUtil.toUnsigned(frameParts[partTable[key][i][0]][2]), MathUtil.toUnsigned(frameParts[partTable[key][i][0]][3]), MathUtil.toUnsigned(frameParts[partTable[key][i][0]][1]), MathUtil.toUnsigned(frameParts[partTable[key][i][0]][0]), transformFlags, x, y);
            }

            // The animation only advances while the sprite is visible.
            advanceFrame();
        }
    }

    /**
     * Record layout: byte 0 is the direction and byte 1 the flags. Unless eventArea is set, bytes
     * 2 to 5 are the cull box (bottom, left, right, top). From byte 6 on, the data belongs to the
     * single branch chosen below.
     */
    public final void loadFrameData(short[] positionData, byte[] frameData) {
        x = positionData[0];
        y = positionData[1];
        direction = frameData[0];

        // second byte is a bit set of object flags
        short flags = MathUtil.toUnsigned(frameData[1]);
        paused = (flags & 1) != 0;
        flagMirror = (flags & 2) != 0;
        chaser = (flags & 4) != 0;
        talker = (flags & 8) != 0;
        flagR = (flags & 16) != 0;
        chest = (flags & 32) != 0;
        eventArea = (flags & 64) != 0;
        touchTrigger = (flags & 128) != 0;

        if (!eventArea) {
            cullBottom = frameData[2];
            cullLeft = frameData[3];
            cullRight = frameData[4];
            cullTop = frameData[5];
        }

        // Only one branch reads the trailing bytes, checked in this order, so an object with both
        // flagR and chaser set uses the effect value and ignores pulse data.
        if (eventArea) {
            cullBottom = cullLeft = cullRight = cullTop = 0;
            paused = true;

            // Event areas stay paused and are never drawn; their hit box comes from four byte
            // pairs combined by MathUtil.packBytes.
            hitBottom = (short) MathUtil.packBytes(frameData[2], frameData[3]);
            hitLeft = (short) MathUtil.packBytes(frameData[4], frameData[5]);
            hitRight = (short) MathUtil.packBytes(frameData[6], frameData[7]);
            hitTop = (short) MathUtil.packBytes(frameData[8], frameData[9]);

            minProgress = frameData[10];
            eventKind = frameData[11];
            eventId = frameData[12];
        } else if (flagR || talker)
            effectValue = frameData[6];
        else if (chaser) {
            // The spawn point becomes home; idleLimit 24 lets tick reset the sprite after 384
            // ticks.
            targetX = positionData[0];
            targetY = positionData[1];

            chaserLevel = frameData[6];

            pulseA = frameData[7];
            pulseAState = frameData[7];

            pulseB = frameData[8];
            pulseBState = frameData[8];

            pulseALength = frameData[9];
            pulseBLength = frameData[10];

            idleTicks = 0;
            idleLimit = 24;
        } else if (chest) {
            stateValue = frameData[6];
            chestCategory = frameData[7];
            chestItem = frameData[8];
            chestQuantity = frameData[9];

            // A chest whose state GameCanvas.isValidState accepts is hidden.
            if (GameCanvas.isValidState(stateValue))
                paused = true;
        } else if (!flagMirror && touchTrigger) {
            pulseA = frameData[6];
            pulseAState = frameData[6];

            pulseB = frameData[7];
            pulseBState = frameData[7];

            pulseALength = frameData[8];
            pulseBLength = frameData[9];

            eventKind = frameData[10];
            eventId = frameData[11];
        }
    }

    public final boolean isActive() {
        return !paused;
    }

    /**
     * Counts only calls made while the sprite is visible and at frame 0, and returns true on every
     * ticks-th such call. setDirection restarts the count.
     */
    public final boolean everyNTicks(int ticks) {
        boolean triggered = false;

        if (visible && frame == 0) {
            blinkCounter++;

            if (blinkCounter >= ticks) {
                blinkCounter = 0;
                triggered = true;
            }
        }

        return triggered;
    }

    /**
     * Each non-zero axis moves by its step for length ticks, rests, and on the tick after length +
     * 20 clears its counter and reverses. Example: step 2 and length 10 move 20 px over ticks 1 to
     * 10, rest until tick 31, then run at -2. A step of 0 keeps the axis still.
     */
    public final void animatePulse() {
        if (pulseAState != 0) {
            pulseATicks++;

            if (pulseATicks <= pulseALength)
                moveX(pulseAState);
            else if (pulseATicks > pulseALength)
                moveX(0);

            if (pulseATicks > pulseALength + 20) {
                pulseATicks = 0;
                pulseAState = (byte) (-pulseAState);
            }
        }

        if (pulseBState != 0) {
            pulseBTicks++;

            if (pulseBTicks <= pulseBLength)
                moveY(pulseBState);
            else if (pulseBTicks > pulseBLength)
                moveY(0);

            if (pulseBTicks > pulseBLength + 20) {
                pulseBTicks = 0;
                pulseBState = (byte) (-pulseBState);
            }
        }
    }

    public final void setY(int y) {
        this.y = (short) y;
    }

    public final void placeAt(int x, int y, byte direction) {
        this.x = (short) x;
        this.y = (short) y;

        setDirection(direction);
    }

    public final int getBodyTop() {
        return y + bodyTop;
    }

    public final int getBodyRight() {
        return x + bodyRight;
    }

    public final int getBodyBottom() {
        return y + bodyBottom;
    }

    /**
     * Moves 2 px per axis toward home, then snaps home through resetState once both distances are
     * under 2. Going from x 5 to 0 passes 3 and 1, then resets.
     */
    public final void steerToTarget() {
        if (x > targetX)
            moveX(-2);
        else if (x < targetX)
            moveX(2);

        if (y > targetY)
            moveY(-2);
        else if (y < targetY)
            moveY(2);

        if ((Math.abs(x - targetX) < 2) && (Math.abs(y - targetY) < 2))
            resetState();
    }

    public final void moveX(int step) {
        x += step;
    }

    /**
     * Restarts the animation and the everyNTicks count, so an old frame value never indexes past
     * the end of the new direction's sequence.
     */
    public final void setDirection(byte direction) {
        frame = 0;
        blinkCounter = 0;
        this.direction = direction;
    }

    public final void moveY(int step) {
        y += step;
    }

    public final boolean hasMode(byte mode) {
        return this.mode == mode;
    }

    public final byte getStateCode() {
        return chest ? stateValue : -127;
    }

    /**
     * Box offsets are stored in the order bottom, left, right, top, as the frame data has them.
     */
    public final int getHitLeft() {
        return x + hitLeft;
    }

    public final int getHitTop() {
        return y + hitTop;
    }

    public final int getHitRight() {
        return x + hitRight;
    }

    public final int getHitBottom() {
        return y + hitBottom;
    }

    /**
     * Returns -127 unless flagR or talker is set, the two cases in which loadFrameData reads byte
     * 6 into effectValue.
     */
    public final int getEffect() {
        return (flagR || talker) ? effectValue : -127;
    }
}
