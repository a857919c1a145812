package mlib2.core;

/**
 * These are static flags only; the canvas reads them on each key press.
 */
public abstract class Settings
{
	// When set, the left and right soft keys are swapped.
	public static boolean swapSoftKeys = true;

}
