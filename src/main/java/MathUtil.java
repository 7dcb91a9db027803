import java.util.Random;

/**
 * Utility functions for random number generation, clamping and sorting
 * sprite indices.
 */
public final class MathUtil {

    private static Random random = new Random();

    static {
        // Sine values for 0..90 degrees in 5-degree steps, scaled by 10000; not kept
        int[] sines = {
            0, 871, 1736, 2588, 3420, 4226, 5000, 5736, 6428, 7071,
            7660, 8192, 8660, 9063, 9397, 9659, 9848, 9962, 10000
        };
    }

    /**
     * Returns a pseudo-random integer in the inclusive range [min, max].
     *
     * @param min the minimum value (inclusive)
     * @param max the maximum value (inclusive)
     * @return a random integer in [min, max]
     */
    public static int randomInt(int min, int max) {
        // The range is inclusive and needs max at least min; Math.abs of Integer.MIN_VALUE stays
        // negative, giving a rare result below min.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Returns a random integer between min and max (swapped if needed).
     *
     * @param a first bound (may be greater than b)
     * @param b second bound
     * @return a random integer in the range between a and b
     */
    public static int randomRange(int a, int b) {
        // Equal bounds return that value without using the generator.
        if (b != a) {
            // The bounds are swapped so b is the lower one, e.g. (3, 7) yields a value from 3 to
            // 7.
            if (b >= a) {
                int temp = b;
                b = a;
                a = temp;
            }
            int r = random.nextInt();
            if (r < 0) {
                // Negating Integer.MIN_VALUE leaves it negative, so r can still be negative once
                // in a while.
                r = -r;
            }
            a = r % (a - b + 1) + b;
        }
        return a;
    }

    /**
     * Packs two {@code byte} values into a single {@code int} halfword.
     * The first byte goes into the high 8 bits, the second into the low 8.
     *
     * @param a the high byte
     * @param b the low byte
     * @return an int where bits 8..15 = a, bits 0..7 = b
     */
    public static int packBytes(byte a, byte b) {
        // Both bytes are treated as unsigned, e.g. (-1, 2) gives 0xFF02 = 65282.
        return (MathUtil.toUnsigned(a) << 8) | MathUtil.toUnsigned(b);
    }

    /**
     * Clamps an integer value between a minimum and maximum bound.
     *
     * @param value the value to clamp
     * @param min   lower bound
     * @param max   upper bound
     * @return the clamped value (min if below, max if above, value otherwise)
     */
    public static int clamp(int value, int min, int max) {
        // If min exceeds max, values above max return max and the rest return min.
        if (value <= max) {
            if (value < min) {
                return min;
            } else {
                return value;
            }
        } else {
            return max;
        }
    }

    /**
     * Converts a signed {@code byte} to an unsigned {@code short} (0..255).
     *
     * @param b the signed byte to convert
     * @return the value as a 0..255 short
     */
    public static short toUnsigned(byte b) {
        return (short) (b & 255);
    }

    /**
     * Sorts only visible sprites (those with {@code visible == true})
     * by {@code y} using a simple exchange sort.
     *
     * @param depths an array of {@link Sprite} array indices
     * @return the same array, sorted in place
     */
    public static int[] sortVisibleByY(int[] depths) {
        int n = depths.length;

        for (int i = 0; i < n - 1; i++) {
            // Invisible entries are skipped as the outer position, and only visible entries are
            // swapped in, so invisible indices can still move and the result is not fully ordered.
            if (!GameAssets.objectSprites[depths[i]].visible) {
                continue;
            }
            for (int j = i + 1; j < n; j++) {
                if (GameAssets.objectSprites[depths[j]].visible
                        && GameAssets.objectSprites[depths[j]].y < GameAssets.objectSprites[depths[i]].y) {
                    int tmp = depths[j];
                    depths[j] = depths[i];
                    depths[i] = tmp;
                }
            }
        }

        return depths;
    }

    /**
     * Sorts an array of {@link Sprite} indices by their {@code y} position
     * using a simple exchange sort.
     *
     * @param depths an array of {@link Sprite} array indices (0..N-1)
     * @return the same array, sorted in place by increasing {@code y}
     */
    public static int[] sortByY(int[] depths) {
        int n = depths.length;
        for (int i = 0; i < n - 1; i++) {
            for (int j = i + 1; j < n; j++) {
                // Every index must be a valid position in GameAssets.objectSprites.
                if (GameAssets.objectSprites[depths[j]].y < GameAssets.objectSprites[depths[i]].y) {
                    int temp = depths[j];
                    depths[j] = depths[i];
                    depths[i] = temp;
                }
            }
        }

        return depths;
    }


}
