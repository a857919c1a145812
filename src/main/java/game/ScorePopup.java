/*
 * A floating text sprite that lives for 750 units of elapsed time after kill resets it, then
 * returns itself to its pool. setValue chooses the text and the vertical direction, and launch
 * then adds a sideways drift that slows down. advance freezes the popup once that drift stops.
 */
package game;

import javax.microedition.lcdui.Graphics;
import mlib2.utility.FixedPoint;

public final class ScorePopup extends Sprite {
  int value;
  
  int lifetime;
  
  SpritePool owner2;
  
  String text;
  
  public final void kill() {
    posX = 0;
    posY = 0;
    velX = 0;
    velY = -FixedPoint.toFixed(50);
    accelX = 0;
    accelY = 0;
    killed = false;
    lifetime = 750;
  }
  
  public ScorePopup(GameContext context, SpritePool pool) {
    super(context, null);
    text = null;
    owner2 = pool;
    animation = null;
  }
  
  public final void advance(int elapsed) {
    lifetime -= elapsed;
    if (lifetime <= 0) {
      owner2.deactivate(this);
    } else {
      int previousVelX = velX;
      super.advance(elapsed);
      // A sign change or a zero in velX means the drift has ended, for example when 75 slowed by
      // -250 crosses zero. Because kill leaves velX at 0, a non-negative popup that was never
      // launched stops on its first advance.
      if (value >= 0 && previousVelX * velX <= 0) {
        velX = 0;
        velY = 0;
        accelX = 0;
        accelY = 0;
      } 
    } 
  }
  
  public final void draw(Graphics graphics, int offsetX, int offsetY) {
    graphics.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());
    offsetX = FixedPoint.toInt(posX) - offsetX;
    offsetY = FixedPoint.toInt(posY) - offsetY;
    // Keeps the text on screen with a one-pixel margin at each side.
    if (offsetX < 0)
      offsetX = 1; 
    if (offsetX > game.getScreenWidth() - game.font.stringWidth(text))
      offsetX = game.getScreenWidth() - game.font.stringWidth(text) - 1; 
    game.font.drawStringAligned(graphics, text, offsetX, offsetY, 17);
  }
  
  public final void setValue(int newValue) {
    value = newValue;
    // Values 0 to 99 map to text ids. For 0, the last matching inventory check wins, so holding
    // item 4 overrides items 3 and 2.
    if (value < 100 && value >= 0) {
      int textId = 32;
      switch (value) {
        case 1:
          textId = 36;
          break;
        case 2:
          textId = 37;
          break;
        case 3:
          textId = 35;
          break;
        case 0:
          if (game.inventory.countItem(2) > 0)
            textId = 32; 
          if (game.inventory.countItem(3) > 0)
            textId = 33; 
          if (game.inventory.countItem(4) > 0)
            textId = 34; 
          break;
      } 
      text = game.getText(textId);
    } else {
      StringBuffer stringBuffer;
      (stringBuffer = new StringBuffer("")).append(value);
      text = stringBuffer.toString();
    } 
    if (value >= 0) {
      velY = -FixedPoint.toFixed(50);
    } else {
      velY = FixedPoint.toFixed(50);
    } 
  }
  
  public final void launch(boolean toLeft) {
    if (value >= 0) {
      if (toLeft) {
        velX = -FixedPoint.toFixed(75);
        accelX = FixedPoint.toFixed(250);
      } else {
        velX = FixedPoint.toFixed(75);
        accelX = -FixedPoint.toFixed(250);
      } 
    } else {
      velX = 0;
    } 
  }
}
