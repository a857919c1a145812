/*
 * Holds one RGB colour in three public fields, which set assigns together in one call.
 */
package mlib2.utility;

/**
 * One palette colour.
 */
public final class Color {
    public int red;
    public int green;
    public int blue;

    public final void set(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }
}
