/*
 * Moves a sprite with simple fixed-point physics and draws it through an Animator. posX and posY
 * are stored in FixedPoint form: setPosX and setPosY convert whole pixels in, and getPosX, getPosY
 * and draw convert them back. update integrates velocity and acceleration over one tick, then
 * advances the animation by the same number of milliseconds. The screen-edge and size getters read
 * the animator's current frame, so their results change whenever the frame changes.
 */
package game;

import javax.microedition.lcdui.Graphics;

import mlib2.utility.FixedPoint;

public class Actor {
  GameContext context;
  int velocityX;
  int velocityY;
  int accelX;
  int accelY;
  int posX;
  int posY;
  boolean active;
  /**
   * Identity compared by isSameGroup; ActorPool assigns it and uses it to find this actor in its
   * active list.
   */
  private int group;
  /**
   * Set by ActorPool.release only while it moves this actor, so a nested release of the same actor
   * does nothing.
   */
  boolean releasing;
  int leftEdge;
  Animator animator;

  public Actor(GameContext sceneContext, FrameSet frameSet) {
    this.context = sceneContext;
    this.animator = new Animator();
    this.animator.frameSet = frameSet;
    this.animator.setFrame(0);
  }

  public void activate() {
    this.active = true;
  }

  public boolean isActive() {
    return this.active;
  }

  public void draw(Graphics graphics, int viewOffsetX, int viewOffsetY) {
    if (this.animator != null) {
      this.animator.draw(graphics, FixedPoint.toInt(this.posX) - viewOffsetX, FixedPoint.toInt(this.posY) - viewOffsetY);
    }
  }

  /**
   * Equal group values count as the same actor, whatever the object.
   */
  public final boolean isSameGroup(Actor other) {
    return this.group == other.getGroup();
  }

  public final int getFrame() {
    return this.animator != null ? this.animator.frameIndex : 0;
  }

  public final int getFrameHeight() {
    return this.animator == null ? 0 : this.animator.getFrameHeight();
  }

  public final int getGroup() {
    return this.group;
  }

  public final int getScreenLeft() {
    return this.animator == null ? 0 : this.animator.toScreenX(FixedPoint.toInt(this.posX));
  }

  public final int getScreenTop() {
    return this.animator == null ? 0 : this.animator.toScreenY(FixedPoint.toInt(this.posY));
  }

  public final int getVelocityX() {
    return this.velocityX;
  }

  public final int getVelocityY() {
    return this.velocityY;
  }

  public final int getFrameWidth() {
    return this.animator == null ? 0 : this.animator.getFrameWidth();
  }

  public final int getPosX() {
    return FixedPoint.toInt(this.posX);
  }

  public final int getPosY() {
    return FixedPoint.toInt(this.posY);
  }

  public final void setAccelY(int yAccel) {
    this.accelY = yAccel;
  }

  public final void setAnimation(FrameSet frameSet) {
    this.animator.frameSet = frameSet;
  }

  /**
   * Writes the same flag that activate sets and isActive reads.
   */
  public final void setCollidable(boolean on) {
    this.active = on;
  }

  public final void setMirrored(boolean v) {
    if (this.animator != null) {
      this.animator.setMirrored(v);
    }
  }

  public final void setFrame(int index) {
    if (this.animator != null) {
      this.animator.setFrame(index);
    }
  }

  public final void setGroup(int groupIndex) {
    this.group = groupIndex;
  }

  public final void setVelocityX(int velocityX) {
    this.velocityX = velocityX;
  }

  public final void setVelocityY(int velocityY) {
    this.velocityY = velocityY;
  }

  public final void setPosX(int posX) {
    this.posX = FixedPoint.toFixed(posX);
  }

  public final void setPosY(int posY) {
    this.posY = FixedPoint.toFixed(posY);
  }

  /**
   * Sets posY so that getScreenTop returns y for the current frame, so set the frame first.
   */
  public final void setScreenTop(int y) {
    this.posY = FixedPoint.toFixed(y + this.animator.frameSet.getFrameAnchorY(this.animator.frameIndex));
  }

  public void update(int tickMs) {
    // Tick length in seconds as a fixed-point value; 50 ms becomes fixed 50 divided by 1000, i.e.
    // 0.05, with the integer division dropping any leftover fraction bits.
    int dtSeconds = FixedPoint.toFixed(tickMs) / 1000;
    this.posX += FixedPoint.mul(this.velocityX, dtSeconds);
    // y += a*t^2/2 + v*t
    this.posY += (FixedPoint.mul(this.accelY, FixedPoint.square(dtSeconds)) >> 1) + FixedPoint.mul(this.velocityY, dtSeconds);
    // Velocities change only after both positions have moved, so this tick's displacement uses the
    // velocity from the start of the tick.
    this.velocityX += FixedPoint.mul(this.accelX, dtSeconds);
    this.velocityY += FixedPoint.mul(this.accelY, dtSeconds);

    if (this.animator != null) {
      this.animator.advance(tickMs);
    }
  }
}
