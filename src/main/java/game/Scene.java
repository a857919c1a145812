/*
 * Callbacks a screen implements for show, hide, focus, update, painting, key handling and pausing,
 * plus integer size and position accessors.
 */
package game;

import javax.microedition.lcdui.Graphics;

public interface Scene {
	void onShow();
	
	void onHide();
	
	void onFocus();
	
	void onBlur();
	
	void update(int state);

	void paint(Graphics g, boolean full);
	
	boolean keyPressed(int key);
	
	boolean keyReleased(int key);
	
	void onPause();
	
	void invalidate();
	
	int getHeight();
	
	void setWidth(int time);
	
	int getY();
	
	void setX(int elapsed);
	
	void setY(int speed);
	
	boolean isFocusable();
}
