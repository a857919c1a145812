/*
 * Checks fixed-point parts, products and quotients: thousandths of 1000 or more carry into the
 * whole part, and toInt rounds down, so 320 / 1.626 ≈ 196.8 gives 196, 17597 × 0.5 and 17597 / 2
 * (8798.5) give 8798, and -3 / 2 = -1.5 gives -2.
 */
package mlib2.utility;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FixedPointTest {
    @Test
    public void thousandthsMayPassOneWhole() {
        // the layout scales divide by 1.626 and 1.258
        assertEquals(FixedPoint.toFixed(1) + 41025, FixedPoint.fromParts(0, 1626));
        assertEquals(FixedPoint.fromParts(1, 626), FixedPoint.fromParts(0, 1626));
        assertEquals(196, FixedPoint.toInt(FixedPoint.div(FixedPoint.toFixed(320), FixedPoint.fromParts(0, 1626))));
    }

    @Test
    public void productsAndQuotientsOfLargeValuesDoNotOverflow() {
        int big = FixedPoint.toFixed(17597);
        assertEquals(17597, FixedPoint.toInt(big));
        assertEquals(8798, FixedPoint.toInt(FixedPoint.mul(big, FixedPoint.fromParts(0, 500))));
        assertEquals(8798, FixedPoint.toInt(FixedPoint.div(big, FixedPoint.toFixed(2))));
        assertEquals(FixedPoint.toFixed(9), FixedPoint.square(FixedPoint.toFixed(-3)));
        assertEquals(-2, FixedPoint.toInt(FixedPoint.div(FixedPoint.toFixed(-3), FixedPoint.toFixed(2))));
    }
}
