package game;

import javax.microedition.lcdui.Graphics;

/**
 * Platform sprite that rises and then falls back.
 */
public final class ElevatorSprite extends Sprite {
   /** Current movement state: 0 idle, 1 rising, 2 falling. */
   int direction;
   
   /**
    * Creates an elevator sprite with default animation state.
    */
   public ElevatorSprite(GameContext owner, SpriteSheet sheet) {
      super(owner, sheet);
      animation.setFrame(0);
   }
   
   /**
    * Advances the elevator.
    */
   public final void advance(int delta) {
      super.advance(delta);
   
      switch (direction) {
      case 1:
         // With direction 1, reaching the ground level by the sprite's upper edge reverses it.
         // With direction 2, the lower edge crossing back stops it.
         if (getScreenY() - (getFrameHeight() >> 1) >= owner.groundLevel) {
            startFalling();
         }
         break;
      case 2:
         if (getScreenY() + (getFrameHeight() >> 1) <= owner.groundLevel) {
            stopMoving();
         }
         break;
      }
   }
   
   /**
    * Draws the elevator when it is moving.
    * 
    * @param g
    *           graphics context
    * @param offX
    *           camera offset
    * @param offY
    *           camera offset
    */
   public final void draw(Graphics g, int offX, int offY) {
      // An idle elevator is invisible but still advances.
      if (direction != 0) {
         super.draw(g, offX, offY);
      }
   }
   
   /**
    * Halts elevator movement.
    */
   public final void stopMoving() {
      setDirection(0, 0);
   }
   
   /**
    * Sets the elevator direction.
    * 
    * @param newDirection
    *           target state
    * @param anim
    *           animation frame for the direction
    */
   private void setDirection(int newDirection, int anim) {
      if (canSwitchTo(newDirection)) {
         direction = newDirection;
         animation.setFrame(anim);
      }
   }
   
   /**
    * Checks if the elevator can switch to the target state.
    */
   public final boolean canSwitchTo(int direction) {
      // No switch to the current state or from falling to rising
      return !(this.direction == direction || (this.direction == 2 && direction == 1));
   }
   
   /**
    * Starts rising.
    */
   public final void startRising() {
      setDirection(1, 0);
   }
   
   /**
    * Reverses vertical velocity to begin falling.
    */
   private void startFalling() {
      setDirection(2, 1);
      // Only reached from rising, so negating velY sends the elevator back at the same speed.
      setVelY(-velY);
   }
}
