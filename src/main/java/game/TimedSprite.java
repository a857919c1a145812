/*
 * Pooled actor whose type decides its drawing, lifetime and release. activate resets motion and
 * starts a 1000 ms timer, during which types above 3 play an effect animation from powerupSheet.
 * Once the timer drops below 500 a hide countdown starts; types above 3 draw their sprite only
 * while it is positive and are released after it ends, and types 4 to 6 also report inactive
 * before it starts. destroy releases most types at once, while type 2 first plays to frame 3,
 * which onFrameChanged catches.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class TimedSprite extends Actor implements FrameListener
{
    ActorPool pool;
    int type;
    int timeRemaining;
    int hideTimer;
    Animator effect;

    public TimedSprite(GameContext context, FrameSet frameSet, ActorPool pool, int type)
    {
        super(context, frameSet);
        this.type = type;
        this.pool = pool;
        // Registers for frame changes so onFrameChanged can finish type 2's destroy animation.
        animator.setListener(this);

        effect = new Animator();
        effect.frameSet = this.context.powerupSheet;
        effect.setFrame(0);
    }

    public final void activate()
    {
        posX = 0;
        posY = 0;
        velocityX = 0;
        velocityY = 0;
        accelX = 0;
        accelY = 0;
        active = true;
        animator.setFrame(0);
        timeRemaining = 1000;
        // -1 means the hide countdown has not started.
        hideTimer = -1;
    }

    public final boolean isActive()
    {
        if (type >= 4 && type <= 6 && hideTimer < 0)
        {
            return false;
        }
        return super.isActive();
    }

    public final void draw(Graphics g, int cameraX, int cameraY)
    {
        if (type > 3 && timeRemaining > 0)
        {
            effect.draw(g, mlib2.utility.FixedPoint.toInt(posX) - cameraX, mlib2.utility.FixedPoint.toInt(posY) - cameraY);
        }

        if (hideTimer > 0 || type < 4)
        {
            super.draw(g, cameraX, cameraY);
        }
    }

    public final int getType()
    {
        return type;
    }

    public final void destroy()
    {
        switch (type)
        {
            case 0:
                pool.release(this);
                break;

            case 1:
                pool.release(this);
                break;

            case 2:
                animator.setFrame(2);
                break;

            case 3:
                context.getSound().play("/hounddog.ott");
                pool.release(this);
                break;

            case 4:
            case 5:
            case 6:
                pool.release(this);
                break;

            default:
                break;
        }
    }

    public final void onFrameChanged(Animator animator, int frame)
    {
        switch (type)
        {
            case 2:
                if (frame == 3)
                {
                    pool.release(this);
                }
                break;

            default:
                break;
        }
    }

    public final void update(int deltaMs)
    {
        super.update(deltaMs);

        if (timeRemaining > 0)
        {
            timeRemaining -= deltaMs;
            effect.advance(deltaMs);

            if (timeRemaining < 500 && hideTimer < 0)
            {
                // Started once, on the update that takes timeRemaining below 500, and the same
                // update counts it down. With 50 ms steps from 1000, this is the 11th update,
                // leaving 4950, or 1700 when levelType is 2.
                hideTimer = context.levelType == 2 ? 1750 : 5000;
            }
        }

        // For types above 3 the countdown runs each update; once it is negative, the next update
        // takes the else branch and releases the sprite. Types below 4 keep a started countdown
        // that never runs, so they stay until destroy.
        if (timeRemaining < 500)
        {
            if (hideTimer >= 0 && timeRemaining <= 500)
            {
                if (type > 3)
                {
                    hideTimer -= deltaMs;
                }
            }
            else if (type > 3)
            {
                pool.release(this);
            }
        }
    }
}
