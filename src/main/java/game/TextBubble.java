/*
 * Animates text in a bubble through states 0 to 5. State 0 waits 250 ms and then resets the
 * cursor, and state 1 waits 250 ms. State 2 reveals one character every 30 ms, and state 3 shows
 * the whole text until setState is called. State 4 waits 250 ms before the idle state 5.
 * STATE_DELAYS sets each state's timer; states with -1 never time out, and state 2 moves on once
 * all lines have been typed. setFont and setBounds must run before setText.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextBubble {
	// per-state delay before advancing, -1 waits
	public static final int[] STATE_DELAYS = new int[]{250, 250, -1, -1, 250, -1};
	/**
	 * It starts idle in state 5, and setState(0) begins a new showing.
	 */
	int state = 5;
	int timer;
	int boxX;
	int boxY;
	int boxWidth;
	BitmapFont font;
	Vector lines;
	int charIndex;
	int lineIndex;
	int charTimer;
	
	public TextBubble() {
		timer = STATE_DELAYS[state];
		lines = null;
	}
	
	public final void update(final int elapsed) {
		if(timer >= 0) {
			timer -= elapsed;
			if(timer <= 0) {
				advanceState();
			}
		}
		
		switch(state) {
		case 2:
			// reveal one character every 30 ms
			for(charTimer -= elapsed; charTimer <= 0; charTimer += 30) {
				if(charIndex == ((String)lines.elementAt(lineIndex)).length()) {
					charIndex = 0;
					++lineIndex;
					// After the last line the bubble moves to state 3 at once, and returning skips
					// any leftover steps.
					if(lineIndex == lines.size()) {
						advanceState();
						return;
					}
				} else {
					++charIndex;
				}
			}
		default:
		}
	}
	
	public final void draw(final Graphics g) {
		int centerX = boxX + (boxWidth >> 1);
		switch(state) {
		case 1:
		case 2:
			Vector shown = lines;
			int lineY = boxY + 3;
			
			int idx;
			for(idx = 0; idx < lineIndex; ++idx) {
				String line = (String)shown.elementAt(idx);
				font.drawStringAnchored(g, line, centerX, lineY, 3);
				lineY += font.getLineHeight();
			}
			
			// The partial line starts from centerX minus half the full line's width, so the
			// growing text keeps the position the finished line will have.
			int halfWidth = font.stringWidth((String)shown.elementAt(lineIndex)) >> 1;
			String partial = ((String)shown.elementAt(lineIndex)).substring(0, charIndex);
			font.drawStringAnchored(g, partial, centerX - halfWidth, lineY, 6);
			break;
		case 3:
			Vector all = lines;
			int textY = boxY + 3;
			int lineCount = all.size();
			
			for(int lineIdx = 0; lineIdx < lineCount; ++lineIdx) {
				String text = (String)all.elementAt(lineIdx);
				font.drawStringAnchored(g, text, centerX, textY, 3);
				textY += font.getLineHeight();
			}
		case 0:
		case 4:
		case 5:
		default:
		}
	}
	
	public final int getState() {
		return state;
	}
	
	public final void setState(final int newState) {
		state = newState;
		timer = STATE_DELAYS[state];
	}
	
	public final void setBounds(final int x, final int y, final int width, final int height) {
		boxX = x;
		boxY = y;
		boxWidth = width;
	}
	
	public final void setFont(final BitmapFont f) {
		font = f;
	}
	
	public final void setText(final String text) {
		// Text is wrapped to the box width minus 6, using the current font and bounds.
		lines = font.wrapText(text, boxWidth - 6);
		lines.size();
	}
	
	private void advanceState() {
		switch(state) {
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
		default:
			return;
		}
		
		// Each advance loads the new state's delay; from state 5 nothing changes.
		timer = STATE_DELAYS[state];
	}
}
