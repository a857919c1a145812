/*
 * Linear congruential generator starting from seed zero, so each new instance yields the same
 * sequence.
 */
package mlib2.utility;

public final class SeededRandom {
    private int seed = 0;

    public final int nextInt() {
        this.seed *= 1103515245;
        this.seed += 12345;
        this.seed = Math.abs(this.seed);
        return this.seed / 65536 % 32768;
    }
}
