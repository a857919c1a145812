/*
 * Draws non-negative integers from one bitmap strip holding ten equal-width digit cells. For each
 * digit it clips to one cell and shifts the strip so that digit shows through. drawNumber places
 * digits from right to left, and getNumberWidth gives the matching pixel width.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mlib2.utility.ImageLoader;

public final class DigitRenderer {
	int digitWidth;
	int digitHeight;
	Image image;
	
	DigitRenderer(String path) {
		image = ImageLoader.loadImage(path);
		digitWidth = image.getWidth() / 10;
		digitHeight = image.getHeight();
	}
	
	final void drawNumber(Graphics g, int number, int x, int y) {
		int digits = countDigits(number);
		
		for(int digitIdx = 0; digitIdx < digits; ++digitIdx) {
			drawDigit(g, number % 10, x + (digits - digitIdx - 1) * digitWidth, y);
			number /= 10;
		}
		
	}
	
	private void drawDigit(Graphics g, int digit, int x, int y) {
		g.setClip(x, y, digitWidth, digitHeight);
		// The strip is moved left by digit cells, e.g. digit 3 with width 8 draws the strip at
		// x-24.
		g.drawImage(image, x - digit * digitWidth, y, 0);
	}
	
	private static int countDigits(int number) {
		int digits;
		for(digits = 1; number >= 10; ++digits) {
			number /= 10;
		}
		
		return digits;
	}
	
	final int getNumberWidth(int number) {
		int digits = countDigits(number);
		return digitWidth * digits;
	}
}
