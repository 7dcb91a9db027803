import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Particle and flash effects used during gameplay. All methods are static.
 * <p>
 * <b>Mode 0</b> : Streaks -- short lines that fall diagonally and end as
 * small arcs.<br>
 * <b>Mode 1</b> : Rings -- small ring primitives placed above the view that
 * fall downward and drift sideways every few frames.
 */
public final class Effects {

    /**
     * Per-particle state. The layout depends on the current {@code mode}.
     */
    private static short[][] particles;

    // Item effect arrays (alternative particle system for object sprites)
    public static int[] xs;
    public static int[] ys;
    public static int[] ySpeeds;
    public static int[] xSpeeds;
    public static int[] frames;
    public static int count;

    // State
    public static int style = -1;
    public static int mode = 0;
    public static byte windSpeed = 6;

    // Flash effect timer and state
    public static int flashTimer = 9;
    public static int flashFrame = 0;
    public static int flashColor = 0;

    // Image used for item particle sprites
    private static Image image = null;

    /**
     * Updates item particle positions, respawning a particle when it leaves
     * the left edge or falls below the bottom of the screen.
     * Called once per frame from {@link #paintItems}.
     */
    private static void updateParticles() {
        // Update horizontal positions
        for (int i = 0; i < xs.length; i++) {
            xs[i] -= xSpeeds[i];
            // A particle respawns once half its sprite width has passed the left edge.
            if (xs[i] + (image.getWidth() / 2) < 0) {
                respawn(i);
            }
        }
        // Update vertical positions
        for (int i = 0; i < ys.length; i++) {
            ys[i] += ySpeeds[i];
            // Particles are respawned below 480, the screen height used throughout.
            if (ys[i] > 480) {
                respawn(i);
            }
        }
    }

    /**
     * Initializes the item particle arrays for the given number of particles.
     *
     * @param size the number of particles to create
     */
    public static void init(int size) {
        count = size;
        xs = new int[count];
        ys = new int[count];
        ySpeeds = new int[count];
        xSpeeds = new int[count];
        frames = new int[count];
        // Randomize initial vertical positions (above the screen)
        for (int i = 0; i < ys.length; i++) {
            // Start positions lie up to 200 px above the top so particles enter the screen at
            // staggered times.
            ys[i] = MathUtil.randomInt(-200, 0);
        }
        // Randomize initial horizontal positions
        for (int i = 0; i < xs.length; i++) {
            xs[i] = MathUtil.randomInt(100, 480);
        }
        // Randomize initial animation frames
        for (int i = 0; i < count; i++) {
            // Frame 0 or 1 selects one of two 20 px wide cells in the sprite sheet.
            frames[i] = MathUtil.randomInt(0, 1);
        }
        // Randomize fall speeds
        for (int i = 0; i < count; i++) {
            ySpeeds[i] = MathUtil.randomInt(1, 4);
        }
        // Randomize horizontal drift speeds
        for (int i = 0; i < count; i++) {
            xSpeeds[i] = MathUtil.randomInt(1, 3);
        }
        // Load the particle sprite sheet
        image = GameAssets.loadCompressedImage("/l/ye");
    }

    /**
     * Renders the active particle effect based on the current {@code mode}.
     *
     * @param g the graphics context to draw into
     */
    public static void paint(Graphics g) {
        switch (mode) {
            case 0:
                paintSparkles(g);
                break;
            case 1:
                paintRings(g);
                break;
        }
    }

    /**
     * Draws a single ring particle as two concentric circles.
     *
     * @param g      the graphics context to draw into
     * @param size   the outer diameter in pixels
     * @param x      screen X coordinate of the ring centre
     * @param y      screen Y coordinate of the ring centre
     */
    private static void drawRing(Graphics g, int size, int x, int y) {
        // Outer circle
        g.setColor(16777215);
        g.drawArc(x - (size >> 1), y - (size >> 1), size, size, 0, 360);
        // Inner, slightly smaller circle in the same colour
        g.setColor(16777215);
        // Inner ring is two pixels plus an eighth smaller, e.g. size 6 gives 4.
        int innerSize = (size - 2) - (size >> 3);
        g.drawArc(x - (innerSize >> 1), y - (innerSize >> 1), innerSize, innerSize, 0, 360);
    }

    /**
     * Releases the item particle arrays and sprite.
     */
    public static void release() {
        xs = null;
        ys = null;
        frames = null;
        xSpeeds = null;
        ySpeeds = null;
        image = null;
    }

    /**
     * Resets a particle to a fresh initial state (above the screen,
     * random position/speed/frame).
     *
     * @param index the particle index to respawn
     */
    private static void respawn(int index) {
        xs[index] = MathUtil.randomInt(100, 480);
        ys[index] = MathUtil.randomInt(-200, 0);
        frames[index] = MathUtil.randomInt(0, 1);
        xSpeeds[index] = MathUtil.randomInt(1, 3);
        ySpeeds[index] = MathUtil.randomInt(1, 4);
    }

    /**
     * Configures the particle effect mode and count.
     * Allocates a fresh particle buffer sized for the mode.
     *
     * @param effectMode the mode constant (0 = streaks, 1 = rings)
     * @param size       the number of particles
     * @param weather    value stored in {@code style}
     */
    public static void setMode(int effectMode, int size, int weather) {
        style = weather;
        mode = effectMode;
        switch (effectMode) {
            case 0:
                // Streaks hold four values per particle and rings five, matching the layouts used
                // by their paint methods.
                Effects.particles = new short[size][4];
                break;
            case 1:
                Effects.particles = new short[size][5];
                break;
        }

        // Release if no particles requested
        if (size == 0) {
            particles = null;
        }
    }

    /**
     * Renders the streak particle effect.
     * <p>
     * Each particle has {@code [remainingLifetime, x, y, length]}.
     * When new, a particle is given a random X at the top of the screen. The
     * drawing style depends on the remaining lifetime value:
     * <ul>
     *   <li>lifetime &lt; 5: arc that widens as the lifetime runs out</li>
     *   <li>else: streak line that falls diagonally</li>
     * </ul>
     * Particles terminate when their Y exceeds 480.
     */
    private static void paintSparkles(Graphics g) {
        g.setClip(0, 0, 360, 480);
        g.setColor(16777215);
        // A byte index limits this loop to at most 127 particles.
        for (byte i = 0; i < particles.length; i++) {
            if (particles[i][0] == 0) {
                // New particle: randomize lifetime, position and length
                particles[i][0] = (short) MathUtil.randomInt(13, 17);
                if (windSpeed > 0) {
                    // Positive wind widens the spawn range to the right because streaks drift
                    // left, e.g. wind 6 gives 0 to 495.
                    particles[i][1] = (short) MathUtil.randomInt(0, (360 * windSpeed >> 4) + 360);
                } else {
                    // Negative wind starts the range left of the screen, e.g. wind -6 gives -135
                    // to 360.
                    particles[i][1] = (short) MathUtil.randomInt((360 * windSpeed >> 4), 360);
                }
                particles[i][2] = 0;
                particles[i][3] = (short) MathUtil.randomInt(4, 20);
            } else {
                if (particles[i][2] > 480) {
                    // Particle has fallen off screen, mark as dead
                    particles[i][0] = 0;
                } else {
                    // The shift by remaining lifetime makes the arc grow as lifetime falls, e.g.
                    // length 16 gives 1, 2, 4, 8 px.
                    if (particles[i][0] < 5) {
                        // Nearly-expired particles drawn as widening arcs
                        g.fillArc(particles[i][1] - (particles[i][3] >> particles[i][0]),
                                particles[i][2] - ((particles[i][3] >> particles[i][0]) >> 1),
                                (particles[i][3] >> particles[i][0]) << 1,
                                particles[i][3] >> particles[i][0], 0, 360);
                    } else {
                        // Normal particles drawn as diagonal streaks
                        g.drawLine(particles[i][1], particles[i][2],
                                particles[i][1] + (particles[i][3] * windSpeed >> 4),
                                particles[i][2] - particles[i][3]);
                        // Move sideways against the wind and downward
                        particles[i][1] -= (particles[i][3] * windSpeed >> 3);
                        particles[i][2] += (particles[i][3] << 1);
                    }
                    particles[i][0]--;
                }
            }
        }
    }

    /**
     * Renders the ring particle effect.
     * <p>
     * Each particle has {@code [state, size, x, y, stepCounter]}.
     * New rings spawn at random map X positions within one screen height
     * above the visible top edge with random sizes (4-6 px). They fall
     * downward by their size each frame and drift horizontally whenever the
     * counter expires. When a ring passes one screen height below the top
     * of the view it is terminated.
     */
    private static void paintRings(Graphics g) {
        g.setClip(0, 0, TileMap.getMapPixelWidth(), TileMap.getMapPixelHeight());
        byte i = 0;
        while (i < particles.length) {
            if (particles[i][0] == 0) {
                // New ring: randomize size, position, and reset counter
                particles[i][0] = 1;
                particles[i][1] = (short) MathUtil.randomInt(4, 6);
                particles[i][2] = (short) MathUtil.randomInt(0, TileMap.getMapPixelWidth());
                // Rings spawn in map coordinates within one screen height above the view.
                particles[i][3] = (short) MathUtil.randomInt(TileMap.getScrollY() - 480, TileMap.getScrollY());
                particles[i][4] = particles[i][1];
            } else {
                // Move ring downward
                particles[i][3] += particles[i][1];
                // The counter starts at the ring size and drifts after it passes 2, then restarts
                // from zero.
                if (particles[i][4] > 2) {
                    // Drift horizontally every few frames
                    particles[i][2] += MathUtil.randomInt(-particles[i][1] << 1, particles[i][1] << 1);
                    particles[i][4] = 0;
                } else {
                    particles[i][4]++;
                }
                // Draw the ring at the adjusted screen position
                drawRing(g, particles[i][1],
                        particles[i][2] - TileMap.getScrollX(),
                        particles[i][3] - TileMap.getScrollY());
                // A ring is reset once it falls more than one screen height below the view top.
                if (particles[i][3] > TileMap.getScrollY() + 480) {
                    particles[i][0] = 0;
                }
            }
            i++;
        }
    }

    /**
     * Renders a blinking full-screen flash (white or red, chosen by
     * {@code flashColor}) while {@code flashTimer} is below 9. Each call
     * advances {@code flashTimer} and {@code flashFrame}.
     *
     * @param g the graphics context to draw into
     */
    public static void paintFlash(Graphics g) {
        Painter.setFullClip(g);
        if (flashTimer < 9) {
            // Draw on two of every three frames for a blinking effect
            if (flashFrame % 3 < 2) {
                if (flashColor == 1) {
                    Painter.fillBackground(g, 16777215);  // white flash
                } else if (flashColor == 2) {
                    Painter.fillBackground(g, 16711680);  // red flash
                }
            }
            // Both counters advance only while the timer is below 9, so the flash stops by itself.
            flashFrame++;
            flashTimer++;
        }
    }

    /**
     * Updates and draws the item-sprite particles.
     *
     * @param g the graphics context to draw into
     */
    public static void paintItems(Graphics g) {
        updateParticles();
        Painter.setFullClip(g);
        for (int i = 0; i < count; i++) {
            // Each sprite is a 20 by 9 cell chosen by its frame.
            g.drawRegion(image, frames[i] * 20, 0, 20, 9, 0, xs[i], ys[i], 0);
        }
    }
}
