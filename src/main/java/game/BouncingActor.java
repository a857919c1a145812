/*
 * Runs a timed on-screen actor with four phases. launch() places it level with the player and
 * slides it in from one screen edge (state 1). In state 1 update() stops it near that edge and
 * counts down a level-dependent timer, then resetToEdge() tucks it partly off-screen (state 2).
 * leave() starts state 3: after 500 units it moves outward until it passes the edge and returns to
 * the hidden state 0. setState() keeps the animator frame in step with the phase.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class BouncingActor extends Actor implements FrameListener
{
	int state;
	/**
	 * Countdown reduced by each update's delta. launch() sets it from the level, leave() sets it
	 * to 500, and state 3 parks it at a huge value once fired.
	 */
	int timer = 2000;
	int speed;
	
	public BouncingActor(GameContext gameContext, FrameSet frameSet)
	{
		super(gameContext, frameSet);
		animator.setFrame(0);
		animator.setListener(this);
	}

	private void resetToEdge()
	{
		// With a 40-pixel frame the nudge is 10, so on a 240-wide canvas an actor at x=200 is
		// moved to 250, and one at x=20 is moved to -10.
		int nudge = this.getFrameWidth() >> 2;
		// The half of the screen the actor is on decides which edge it is pushed past.
		if (this.getPosX() > context.getCanvasWidth() >> 1)
		{
			if (this.getPosX() < context.getCanvasWidth() - nudge)
			{
				this.setVelocityX(0);
				this.setPosX(context.getCanvasWidth() + nudge);
			}
		}
		else if (this.getPosX() > nudge)
		{
			this.setVelocityX(0);
			this.setPosX(-nudge);
		}
		this.setState(2);
	}

	private boolean isMirrored()
	{
		return animator.mirrored;
	}
	
	public final void update(int delta)
	{
		super.update(delta);
        int frameWidth = this.getFrameWidth();
        if (this.state == 1)
        {
            // Entering from the right at x = canvas width while moving left, it is snapped to one
            // frame width in from the right edge and stopped once it passes that point. Entering
            // from the left, it is snapped to x = frame width once it passes half a frame.
            if (this.getPosX() > context.getCanvasWidth() >> 1)
            {
                if (this.getPosX() < context.getCanvasWidth() - frameWidth)
                {
                    this.setVelocityX(0);
                    this.setPosX(context.getCanvasWidth() - frameWidth);
                }
            }
            else if (this.getPosX() > this.getFrameWidth() >> 1)
            {
                this.setVelocityX(0);
                this.setPosX(frameWidth);
            }
            this.timer -= delta;
            if (this.timer <= 0)
            {
                this.resetToEdge();
            }
        }
        else if (this.state == 3)
        {
            this.timer -= delta;
            if (this.timer <= 0)
            {
                this.setVelocityX(this.getPosX() > context.getCanvasWidth() >> 1 ? speed : -speed);
                // The large value stops the outward velocity from being set again for the rest of
                // the exit.
                this.timer = 100000000;
            }
            // When not mirrored it stops past the right edge; when mirrored it stops past the left
            // edge. Both return to state 0.
            if (!isMirrored() ? this.getPosX() > context.getCanvasWidth() : this.getPosX() < 0)
            {
                this.setVelocityX(0);
                this.setState(0);
            }
        }
    }
	
	public final void draw(Graphics g, int x, int y)
	{
		// State 0 draws nothing, so a reset or finished actor is invisible.
		switch (this.state)
		{
		case 0:
			break;
		case 1:
		case 2:
		case 3:
			super.draw(g, x, y);
		}
	}

	public final void reset()
	{
		animator.setFrame(0);
		this.setMirrored(false);
        // Leaves the actor half a frame in from the right edge at mid-height, hidden in state 0.
        this.setPosX(context.getCanvasWidth() - (this.getFrameWidth() >> 1));
        this.setPosY(context.getCanvasHeight() >> 1);
        this.setState(0);
	}

	public final int getPhase()
	{
		return this.state;
	}

	private void setState(int state)
	{
		// The frame is chosen before the state is stored.
		updateFrame(state);
		this.state = state;
	}

	private void updateFrame(int state)
	{
		Animator animator;
		int frame = 0;
		// State 0 shows frame 0 and state 2 shows frame 1. States 1, 3 and any other value keep
		// the current frame.
		switch (state)
		{
		case 0:
			animator = this.animator;
			frame = 0;
			break;
		case 1:
		default:
			return;
		case 2:
			animator = this.animator;
			frame = 1;
			break;
		}
		animator.setFrame(frame);
	}

	/**
	 * Frame-change callbacks from the animator registered in the constructor are ignored.
	 */
	public final void onFrameChanged(Animator animator, int frameNumber)
	{
	}

	public final void launch()
	{
		// Vertically centres the actor on the player's frame.
		this.setPosY(context.player.getScreenTop() + (context.player.getFrameHeight() >> 1));
		int timer;
		if (context.level > 5)
		{
			// At level 10 the timer is 2000 - 250 = 1750. From level 25 on it stays at
			// 1000.
			timer = 2000 - 50 * (context.level - 5);
			if (timer < 1000) timer = 1000;
		}
		else 
		{
			timer = 2000;
		}
		this.timer = timer;
		// speed that crosses one frame width within a tenth of the timer
		this.speed = mlib2.utility.FixedPoint.mul(
				mlib2.utility.FixedPoint.div(
						mlib2.utility.FixedPoint.toFixed(this.getFrameWidth()), 
						mlib2.utility.FixedPoint.fromParts(0, timer / 10)), 
				GameContext.FRAME_STEP);
		// Above lane 2 the actor enters from the right edge moving left; otherwise it enters
		// mirrored from the left.
		if (context.player.getPreviousLane() > 2)
		{
			this.setPosX(context.getCanvasWidth());
			this.setMirrored(false);
			this.setVelocityX(-speed);
		}
		else
		{
			this.setPosX(0);
			this.setMirrored(true);
			this.setVelocityX(speed);
		}
		this.setState(1);
	}

	public final void leave()
	{
        // The 500-unit delay runs in update() before the outward velocity is applied.
        this.setState(3);
        this.timer = 500;
	}
}
