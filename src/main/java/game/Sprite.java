/*
 * Moving entity whose position, velocity and acceleration are FixedPoint values, converted to
 * pixels only when read or drawn. advance integrates motion over a millisecond delta and then
 * advances the owned Animation. Screen bounds come from the animation's frame offsets and sizes.
 * The id and killed flag are plain fields that SpritePool uses to match and flag sprites.
 */
package game;

import javax.microedition.lcdui.Graphics;

import mlib2.utility.FixedPoint;

/**
 * Sprite entity with fixed-point position, velocity, acceleration and animation.
 */
public class Sprite {
	Animation animation;
	GameContext owner;
	int posX;
	int accelX;
	int posY;
	int accelY;
	private int id;
	int velX;
	int velY;
	int depth;
	boolean recycled;
	boolean killed;

	/**
	 * Constructs a sprite whose animation uses the given sheet.
	 *
	 * @param m     game context
	 * @param sheet Sprite sheet for animation frames
	 */
	public Sprite(GameContext m, SpriteSheet sheet) {
		owner = m;
		animation = new Animation();
		animation.sheet = sheet;
		animation.setFrame(0);
	}

	public void clearAnimation() {
		if(animation != null)
			animation.clearListener();
	}

    public void kill() {
        killed = true;			
	}	

    public boolean isKilled() {
    	return killed;
	}	

	public void draw(Graphics g, int x, int y) {
		// The pixel position minus the camera offset gives the screen position; the Animation then
		// applies the frame offsets.
		if(animation != null)
			animation.draw(g, FixedPoint.toInt(posX) - x, FixedPoint.toInt(posY) - y);
	}
	
	public final boolean hasSameId(Sprite s) {
		if(id == s.getId())
			return true;
		else
			return false;
	}
	
    public final int getFrame() {
    	if(animation != null)
    		return animation.frame;
    	else
    		return 0;
	}
	
	public final int getFrameHeight() {
		if(animation == null)
			return 0;
		else
			return animation.getHeight2();
	}
	
	public final int getId() {
		return id;
	}

	public final int getScreenX() {
		if(animation == null)
	    	return 0;
	    else
	    	return animation.getScreenX(FixedPoint.toInt(posX));
	}
	
    public final int getDepth() {
    	return depth;
	}
	
	public final int getScreenY() {
        if(animation == null)
        	return 0;
        else
        	return animation.getScreenY(FixedPoint.toInt(posY));
	}

	public final int getVelX() {
		return velX;
	}
	
	public final int getVelY() {
		return velY;
	}
	
	public final int getFrameWidth() {
		if(animation == null)
			return 0;
		else
			return animation.getWidth2();
	}
	
    public final int getX() {
        return FixedPoint.toInt(posX);
	}
    
    public final int getY() {
    	return FixedPoint.toInt(posY);
	}
    
	public final void setAccelY(int i) {
		accelY = i;
	}
    
    public final void setSheet(SpriteSheet a) {
        animation.sheet = a;
    }
	
    public final void setDead(boolean a) {
        killed = a;
    }
    	
    public final void setFlipX(boolean flag) {
		if(animation != null)
			animation.setFlipX(flag);
	}    
    
    public final void setFrame(int i) {
        if(animation != null)
            animation.setFrame(i);
	}
    
    public final void setId(int i) {
        id = i;
	}
    
    public final void setGroundY(int i) {
    	// Adds the current frame's offsetY so that getScreenY returns exactly i, which puts the
    	// frame's top edge on that row.
    	posY = FixedPoint.toFixed(i + animation.sheet.getOffsetY(animation.frame));
	}
    
    public final void setVelX(int i) {
    	velX = i;
	}

	public final void setVelY(int i) {
    	velY = i;
	}
    		
    public final void setX(int d) {
    	posX = FixedPoint.toFixed(d);
	}
    
    public final void setY(int d) {
    	posY = FixedPoint.toFixed(d);
	}

	public void advance(int delta) {
    	// Milliseconds become fixed-point seconds; for example, 500 ms gives half of one fixed
    	// unit.
    	int delta2 = FixedPoint.toFixed(delta)/1000;
    	
    	// Position uses the velocity from before this step, because velocities are updated only
    	// afterwards.
    	posX += FixedPoint.mul(velX, delta2);
    	
    	// s = v*t + a*t^2/2
    	posY += (FixedPoint.mul(accelY, FixedPoint.square(delta2))>>1) + FixedPoint.mul(velY, delta2);
    	
		// Velocity changes after the position update, and X position has no acceleration term, so
		// accelX acts only from the next step.
		velX += FixedPoint.mul(accelX, delta2);
		velY += FixedPoint.mul(accelY, delta2);

		if(animation != null) {
			// Animation time uses the raw millisecond delta, not the fixed-point value.
			animation.advance(delta);	
		}
	}
}
