/*
 * Runs a dialog box through a timed state machine that starts with setState(0). States 0, 1 and 4
 * end after 250 units of elapsed time, while states 2, 3 and 5 have delay -1 and never time out.
 * State 2 reveals the wrapped lines one character at a time and then moves to 3, which shows every
 * line until setState is called again. State 4 returns to 5, where nothing is drawn. setFont and
 * setBounds must come before setText, which builds the lines that advance and render read.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class DialogBox {
  /**
   * Countdown for each state, indexed by state number; -1 means the timer never runs, so only
   * setState or the end of the reveal loop leaves that state.
   */
  public static final int[] stepDelays = new int[] { 250, 250, -1, -1, 250, -1 };
  
  int state;
  
  int timer;
  
  int charTimer;
  
  int charIndex;
  
  int boxX;
  
  int boxY;
  
  int boxWidth;
  
  Vector lines;
  
  int lineIndex;
  
  BitmapFont font;
  
  public DialogBox() {
    state = 5;
    timer = stepDelays[state];
    lines = null;
  }
  
  public final void advance(int elapsed) {
    if (timer >= 0) {
      timer -= elapsed;
      if (timer <= 0)
        nextState(); 
    } 
    switch (state) {
      case 2:
        // One character is revealed per 30 units of elapsed time. For example, with charTimer 30
        // and elapsed 70, the timer goes to -40, then -10, then 20, revealing two characters.
        // Reaching the end of a line uses one step to move to the next line without revealing a
        // character.
        for (charTimer -= elapsed; charTimer <= 0; charTimer += 30) {
          if (charIndex == ((String)lines.elementAt(lineIndex)).length()) {
            charIndex = 0;
            lineIndex++;
            if (lineIndex == lines.size()) {
              nextState();
              return;
            } 
            continue;
          } 
          charIndex++;
        } 
        return;
    } 
  }
  
  public final void render(Graphics graphics) {
    int centerX = boxX + (boxWidth >> 1);
    switch (state) {
      case 0:
      case 4:
      case 5:
        return;
      case 1:
      case 2: {
        Vector vector = lines;
        int y = boxY + 3;
        for (int index = 0; index < lineIndex; index++) {
          String line = (String)vector.elementAt(index);
          font.drawStringAligned(graphics, line, centerX, y, 3);
          y += font.getHeight();
        } 
        // The partial line starts at the left edge the full line would have when centered, so the
        // text grows to the right without shifting.
        int halfWidth = font.stringWidth((String)vector.elementAt(lineIndex)) >> 1;
        String partial = ((String)vector.elementAt(lineIndex)).substring(0, charIndex);
        font.drawStringAligned(graphics, partial, centerX - halfWidth, y, 6);
        return;
      }
      case 3: {
        Vector vector = lines;
        int y = boxY + 3;
        int size = vector.size();
        for (int index = 0; index < size; index++) {
          String line = (String)vector.elementAt(index);
          font.drawStringAligned(graphics, line, centerX, y, 3);
          y += font.getHeight();
        } 
        break;
      }
    } 
  }
  
  public final int getState() {
    return state;
  }
  
  public final void setState(int newState) {
    state = newState;
    timer = stepDelays[state];
  }
  
  public final void setBounds(int x, int y, int width, int height) {
    boxX = x;
    boxY = y;
    boxWidth = width;
  }
  
  public final void setFont(BitmapFont newFont) {
    font = newFont;
  }
  
  public final void setText(String text) {
    // Wraps the text to 6 pixels less than the box width, which is why setFont and setBounds must
    // be called first.
    lines = font.wrapText(text, boxWidth - 6);
    lines.size();
  }
  
  private void nextState() {
    switch (state) {
      case 0:
        charIndex = 0;
        lineIndex = 0;
        charTimer = 30;
        state = 1;
        break;
      case 1:
        state = 2;
        break;
      case 2:
        state = 3;
        break;
      case 3:
        state = 4;
        break;
      case 4:
        state = 5;
        break;
      // State 5 and any unlisted state stay where they are, and the timer is not reloaded.
      default:
        return;
    } 
    timer = stepDelays[state];
  }
}
