/*
 * Implements a timed sprite whose behaviour depends on a mode number, drawn alongside an extra
 * effect animation. kill resets motion and timers so that a pooled instance can be reused. Frame
 * callbacks, finish and advance each hand the sprite back to the pool in a way that depends on the
 * mode. Modes above 3 run a countdown followed by a second delay before removal, and modes 4 to 6
 * are reported as alive until that delay has started.
 */
package game;

import javax.microedition.lcdui.Graphics;

import mlib2.utility.FixedMath;

public final class TimedScene extends Sprite implements AnimationListener {
    SpritePool listener;
    /**
     * Main countdown in milliseconds, starting at 1000 after kill.
     */
    int timeLeft;
    /**
     * Second countdown; -1 means it has not started yet.
     */
    int delay;
    int mode;
    Animation sprite;

    /**
     * Registers itself as the listener of its own animation, so onFrameAdvanced receives its frame
     * events.
     */
    public TimedScene(GameContext context, SpriteSheet sheet, SpritePool listener, int mode) {
        super(context, sheet);
        this.mode = mode;
        this.listener = listener;
        animation.setListener(this);

        sprite = new Animation();
        sprite.sheet = game.effectSheet;
        sprite.setFrame(0);
    }

    public final void kill() {
        posX = 0;
        posY = 0;
        velX = 0;
        velY = 0;
        accelX = 0;
        accelY = 0;
        killed = true;
        animation.setFrame(0);
        timeLeft = 1000;
        delay = -1;
    }

    /**
     * Mode 2 is removed on frame 3, and mode 7 sends command 102 on frame 4 and is removed on
     * frame 9.
     */
    public final void onFrameAdvanced(Animation anim, int frame) {
        switch (mode) {
            case 2:
                if (frame != 3)
                    break;
                listener.deactivate(this);
                break;

            case 7:
                if (frame == 4) {
                    game.getClock().sendCommand(102);
                }
                if (frame == 9) {
                    listener.deactivate(this);
                }
                break;
        }
    }

    public final void draw(Graphics graphics, int cameraX, int cameraY) {
        if (mode > 3 && timeLeft > 0) {
            sprite.draw(graphics, FixedMath.toInt(posX) - cameraX, FixedMath.toInt(posY) - cameraY);
        }
        // The base sprite shows during the second delay, always for modes below 4, and always for
        // mode 7.
        if (delay > 0 || mode < 4 || mode == 7) {
            super.draw(graphics, cameraX, cameraY);
        }
    }

    public final void advance(int deltaMs) {
        super.advance(deltaMs);

        if (timeLeft > 0) {
            timeLeft -= deltaMs;
            sprite.advance(deltaMs);

            // Once the countdown drops under the threshold, the second delay starts with a shorter
            // value when game.gameMode is 2.
            if (timeLeft < 0x1F4 && delay < 0) {
                delay = (game.gameMode == 2) ? 0x6D6 : 5000;
            }
        }

        // Removal for modes above 3 happens only after the countdown is under the threshold and
        // the second delay has gone below zero.
        if (timeLeft < 0x1F4) {
            if (delay >= 0 && timeLeft <= 0x1F4) {
                if (mode > 3) {
                    delay -= deltaMs;
                }
            } else if (mode > 3) {
                listener.deactivate(this);
            }
        }
    }

    public final void finish() {
        switch (mode) {
            case 0:
            case 1:
                listener.deactivate(this);
                break;
            // Mode 2 only jumps to frame 2 here; its removal is left to the frame 3 callback.
            case 2:
                animation.setFrame(2);
                break;
            case 3:
                game.getSound().playMusic("/hounddog.mid");
                listener.deactivate(this);
                break;
            case 4:
            case 5:
            case 6:
                listener.deactivate(this);
                break;
        }
    }

    public final int getMode() { return mode; }

    /**
     * Modes 4 to 6 stay alive while the second delay has not started, which holds right after kill
     * sets it to -1.
     */
    public final boolean isKilled() {
        if (mode >= 4 && mode <= 6 && delay < 0) {
            return false;
        }
        return super.isKilled();
    }
}
