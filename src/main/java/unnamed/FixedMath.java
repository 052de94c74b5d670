package unnamed;

/**
 * 16 bit fixed point math
 */
public class FixedMath {
    /**
     * Fixed point precision
     */
    private static final byte SHIFT = 16;

    /**
     * factor*(before + (after/10,000))
     *
     * @param factor sign factor
     * @param before integer part value
     * @param after  fractional part value
     */
    public static long makeFixed(final int factor, final int before,
                                 final int after) {
        // after is scaled by 65535, not 65536, so makeFixed(1, 0, 5000) is 32767, just under 0.5.
        return ((before << SHIFT) +
                ((after * 65535L) / 10000L)) * factor;
    }

    /**
     * Fixed point a*b, i.e. r=a*b
     */
    public static long fixedMul(final long x, final long y) {
        // The shift is arithmetic, so negative products round toward minus infinity.
        return (x * y) >> SHIFT;
    }

    /**
     * Fixed point a/b, i.e. r=a/b
     */
    public static long fixedDiv(final long x, final long y) {
        // A zero y throws ArithmeticException.
        return (x << SHIFT) / y;
    }

    /**
     * Convert a fixed point to an integer
     */
    public static int fixedToInt(long f) {
        return (int) (f >> SHIFT);
    }

}
