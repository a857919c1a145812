/*
 * Declares the calls an implementing object receives: painting, key-state queries, per-frame
 * ticks, show, hide and resume notices, and integer mode, speed, position and offset setters.
 */
package game;

import javax.microedition.lcdui.Graphics;

public interface Lifecycle {
  void paint(Graphics graphics, boolean flag);
  
  boolean isPressed(int key);
  
  boolean isKeyHeld(int key);
  
  void tick();
  
  void reset();
  
  void dispose();
  
  void onShow();
  
  void onHide();
  
  void onResume();
  
  int getCount();
  
  void setSpeed(int speed);
  
  int getMode();
  
  void setMode(int mode);
  
  void setPosition(int position);
  
  void setOffset(int offset);
  
  boolean isActive();
}
