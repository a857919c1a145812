package game;

import javax.microedition.lcdui.Graphics;

/**
 * Screen contract: lifecycle hooks, per-tick update, painting, key queries and state.
 */
public interface Scene {
	void onShow();
	
	void onHide();
	
	void onTick();
	
	void onLayout();
	
	void setState(int state);

	void paint(Graphics g, boolean full);
	
	boolean isPressed(int key);
	
	boolean isHeld(int key);
	
	void prepare();
	
	void release();
	
	int getState();
	
	void setTimer(int time);
	
	int getIndex();
	
	void advance(int elapsed);
	
	void setSpeed(int speed);
	
	boolean isDone();
}
