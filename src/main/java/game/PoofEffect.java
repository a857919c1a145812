/*
 * A pooled animated sprite that hands itself back to its pool when its animation reaches a set
 * frame: frame 1 for phase 0 and frame 2 for phase 1, with no return for any other phase. kill
 * clears all motion and rewinds the animation to frame 0 so the sprite can be reused.
 */
package game;

public final class PoofEffect extends Sprite implements AnimationListener {
  int phase;
  
  SpritePool owner3;
  
  public final void kill() {
    posX = 0;
    posY = 0;
    velX = 0;
    velY = 0;
    accelX = 0;
    accelY = 0;
    killed = true;
    animation.setFrame(0);
  }
  
  public PoofEffect(GameContext context, SpriteSheet sheet, SpritePool pool) {
    super(context, sheet);
    owner3 = pool;
    animation.setListener(this);
  }
  
  public final void onFrameAdvanced(Animation source, int frame) {
    switch (phase) {
      case 0:
        if (frame != 1)
          return; 
        break;
      case 1:
        if (frame != 2)
          return; 
        break;
      default:
        return;
    } 
    owner3.deactivate(this);
  }
  
  public final void setPhase(int newPhase) {
    phase = newPhase;
  }
  
  public final int getPhase() {
    return phase;
  }
}
