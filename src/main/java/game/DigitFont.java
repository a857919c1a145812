/*
 * Draws non-negative integers from an image strip of ten equal-width digit cells, where digit d
 * starts at d times the cell width. Each digit is drawn by clipping to one cell and shifting the
 * whole strip left by that digit's offset.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import mlib2.utility.ImageUtils;

public final class DigitFont {
  Image sheet;
  
  int digitWidth;
  
  int digitHeight;
  
  public final void release() {
    sheet = null;
    System.gc();
  }
  
  final void drawNumber(Graphics graphics, int number, int x, int y) {
    int digits = countDigits(number);
    for (int index = 0; index < digits; index++) {
      // Fills the slots from right to left: for 407, the 7 goes at x plus two widths, then the 0,
      // then the 4 at x.
      drawDigit(graphics, number % 10, x + (digits - index - 1) * digitWidth, y);
      number /= 10;
    } 
  }
  
  private void drawDigit(Graphics graphics, int digit, int x, int y) {
    graphics.setClip(x, y, digitWidth, digitHeight);
    graphics.drawImage(sheet, x - digit * digitWidth, y, 0);
  }
  
  DigitFont(String path) {
    this.sheet = ImageUtils.loadImageSafe(path);
    this.digitWidth = this.sheet.getWidth() / 10;
    this.digitHeight = this.sheet.getHeight();
  }
  
  private static int countDigits(int number) {
    int digits = 1;
    for (; number >= 10; number /= 10)
      digits++; 
    return digits;
  }
  
  final int measureWidth(int number) {
    int digits = countDigits(number);
    return digitWidth * digits;
  }
}
