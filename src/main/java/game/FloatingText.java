/*
 * A pooled actor that shows a short text, moves it, and hands itself back to its owning pool 750
 * ms after activate. setValue picks the text and the vertical direction. Values 0 to 99 get a
 * localized label; any other value is printed as a number. Non-negative values rise and negative
 * ones fall. launch gives non-negative values a sideways push with opposing acceleration, and
 * update stops all motion once that sideways motion reverses. draw keeps the text horizontally
 * inside the canvas.
 */
package game;

import javax.microedition.lcdui.Graphics;

import mlib2.utility.FixedPoint;

public final class FloatingText extends Actor {
	String text;
	int lifetime;
	int value;
	ActorPool parent;
	
	public FloatingText(GameContext ctx, ActorPool parent) {
		super(ctx, (FrameSet)null);
		text = null;
		this.parent = parent;
		super.animator = null;
	}
	
	public final void activate() {
		posX = 0;
		posY = 0;
		super.velocityX = 0;
		super.velocityY = -FixedPoint.toFixed(50);
		super.accelX = 0;
		super.accelY = 0;
		super.active = false;
		lifetime = 750;
	}
	
	public final void update(final int elapsed) {
		lifetime -= elapsed;
		if(lifetime <= 0) {
			parent.release(this);
		} else {
			// The velocity is kept from before super.update so it can be compared with the new
			// one; a product of zero or less means the velocity reached or crossed zero during
			// this step.
			int incomingVelX = velocityX;
			super.update(elapsed);
			// stop once the horizontal motion has reversed
			if(value >= 0 && incomingVelX * velocityX <= 0) {
				super.velocityX = 0;
				super.velocityY = 0;
				super.accelX = 0;
				super.accelY = 0;
			}
			
		}
	}
	
	public final void draw(final Graphics g, final int camX, final int camY) {
		g.setClip(0, 0, context.getCanvasWidth(), context.getCanvasHeight());
		int x = FixedPoint.toInt(posX) - camX;
		int y = FixedPoint.toInt(posY) - camY;
		// A negative x is moved to 1, and text running past the right edge is moved to end one
		// pixel inside it, using the text's measured width.
		if(x < 0) {
			x = 1;
		}
		
		if(x > context.getCanvasWidth() - context.titleFont.stringWidth(text)) {
			x = context.getCanvasWidth() - context.titleFont.stringWidth(text) - 1;
		}
		
		context.titleFont.drawStringAnchored(g, text, x, y, 17);
	}
	
	public final void setValue(final int newValue) {
		value = newValue;
		FloatingText target;
		String label;
		if(value < 100 && value >= 0) {
			int textId = 32;
			switch(value) {
			case 0:
				// Later checks override earlier ones, so item 4 beats 3 and 3 beats 2; with none
				// held the label stays 32, as it does for values 4 to 99.
				if(context.player.findItem(2) > 0) {
					textId = 32;
				}
				if(context.player.findItem(3) > 0) {
					textId = 33;
				}
				if(context.player.findItem(4) > 0) {
					textId = 34;
				}
				break;
			case 1:
				textId = 36;
				break;
			case 2:
				textId = 37;
				break;
			case 3:
				textId = 35;
			}
			
			target = this;
			label = context.getLocalizedText(textId);
		} else {
			StringBuffer buffer = new StringBuffer("");
			buffer.append(value);
			target = this;
			label = buffer.toString();
		}
		
		target.text = label;
		if(value >= 0) {
			super.velocityY = -FixedPoint.toFixed(50);
		} else {
			super.velocityY = FixedPoint.toFixed(50);
		}
	}
	
	public final void launch(final boolean toLeft) {
		if(value >= 0) {
			if(toLeft) {
				// The acceleration opposes the velocity, so the drift slows to zero after 75/250
				// of the velocity's time unit, and update then stops the text.
				super.velocityX = -FixedPoint.toFixed(75);
				super.accelX = FixedPoint.toFixed(250);
			} else {
				super.velocityX = FixedPoint.toFixed(75);
				super.accelX = -FixedPoint.toFixed(250);
			}
			
		} else {
			super.velocityX = 0;
		}
	}
}
