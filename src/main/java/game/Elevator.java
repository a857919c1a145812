/*
 * Runs an actor that appears with activate() in state 1 and is drawn in every state but 0. In
 * state 1, once its top minus half its height reaches context.treeTopY, turnBack() switches to
 * frame 1 and state 2 and reverses its vertical velocity. In state 2 it stops, back to the hidden
 * state 0, once its top plus half its height is at or above treeTopY.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Elevator extends Actor
{
	int state;
	
	public Elevator(GameContext gameContext, FrameSet frameSet)
	{
		super(gameContext, frameSet);
		this.animator.setFrame(0);
	}
	
	public final void update(int delta)
	{
		super.update(delta);
		switch (this.state)
		{
		case 1:
			if (this.getScreenTop() - (this.getFrameHeight() >> 1) >= this.context.treeTopY)
			{
				this.turnBack();
			}
			break;
		case 2:
            if (this.getScreenTop() + (this.getFrameHeight() >> 1) <= this.context.treeTopY)
            {
            	this.stop();
            }
            break;
        default:
            break;
        }
    }
	
	public final void draw(Graphics g, int x, int y)
	{
		if(this.state != 0)
		{
			super.draw(g, x, y);
		}
	}

	public final void stop()
	{
		this.changeState(0, 0);
	}

	private void changeState(int state, int frame)
	{
		if (this.canChangeTo(state))
		{
			this.state = state;
			this.animator.setFrame(frame);
		}
	}

	public final boolean canChangeTo(int state)
	{
		// Refuses a change to the current state and the change from 2 back to 1. For example,
		// activate() during a return trip does nothing, but stop() works from either moving state.
		return this.state != state && (this.state != 2 || state != 1);
	}

	public final void activate()
	{
		this.changeState(1, 0);
	}

	private void turnBack()
	{
		this.changeState(2, 1);
		// The velocity is negated even when changeState() refuses, although from state 1 the
		// change to 2 is always allowed.
		this.setVelocityY(-this.velocityY);
	}
}
