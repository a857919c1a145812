/*
 * Does 16.16 fixed-point arithmetic on plain ints; mul and div widen to long, so the full product
 * or shifted dividend survives before it is rescaled by 16 bits.
 */
package mlib2.utility;

/**
 * 16.16 fixed-point arithmetic.
 */
public final class FixedPoint {
    public static int toFixed(int value) {
        return value << 16;
    }

    public static int toInt(int value) {
        return value >> 16;
    }

    public static int mul(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    public static int div(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    public static int square(int value) {
        return mul(value, value);
    }

    public static int add(int a, int b) {
        return a + b;
    }

    /**
     * Thousandths may pass 999: fromParts(0, 1626) is 1.626.
     */
    public static int fromParts(int whole, int thousandths) {
        // For 1626 thousandths this is (1626 << 16) / 1000 = 106561536 / 1000 = 106561, truncated.
        return toFixed(whole) + (int) (((long) thousandths << 16) / 1000);
    }
}
