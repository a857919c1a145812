/*
 * Drives a sprite through a cycle of states: hidden (0), coming in from the edge on the engine's
 * side (1), a held pose once its timer runs out (2), and leaving outward after onLanded (3).
 * launch starts a cycle, onLanded begins the exit, and advance runs the timer and position each
 * frame. draw shows the sprite only in states 1 to 3, and setState keeps the animation sequence in
 * step with the state.
 */
package game;

import javax.microedition.lcdui.Graphics;

import mlib2.utility.FixedPoint;

public final class Jumper extends Sprite implements AnimationListener {

    int state;
    int timer;
    int jumpSpeed;

    public Jumper(GameContext gameContext, SpriteSheet spriteSheet) {
        super(gameContext, spriteSheet);
        this.timer = 2000;
        animation.setSequence(0);
        animation.setListener(this);
    }

    private void snapToEdge() {
        // Depending on which half of the screen it is on, the sprite is stopped and moved either a
        // quarter frame past the right edge or a quarter frame in from the left edge; state 2
        // follows in both cases.
        int quarterFrame = super.getFrameWidth() >> 2;
        if (super.getX() > gameContext.getScreenWidth() >> 1) {
            if (super.getX() < gameContext.getScreenWidth() - quarterFrame) {
                super.setVelX(0);
                super.setX(gameContext.getScreenWidth() + quarterFrame);
            }
        } else {
            if (super.getX() > quarterFrame) {
                super.setVelX(0);
                super.setX(quarterFrame);
            }
        }
        this.setState(2);
    }

    private boolean isFlagSet() {
        return animation.flipX;
    }

    public final void advance(int delta) {
        super.advance(delta);
        int fw = super.getFrameWidth();
        if (this.state == 1) {
            // Once the incoming sprite passes its stop line, it is halted one frame width in from
            // its own edge, where it rests until the timer expires.
            if (super.getX() > gameContext.getScreenWidth() >> 1) {
                if (super.getX() < gameContext.getScreenWidth() - fw) {
                    super.setVelX(0);
                    super.setX(gameContext.getScreenWidth() - fw);
                }
            } else if (super.getX() > super.getFrameWidth() >> 1) {
                super.setVelX(0);
                super.setX(fw);
            }
            this.timer -= delta;
            if (this.timer <= 0) {
                this.snapToEdge();
            }
        } else if (this.state == 3) {
            this.timer -= delta;
            if (this.timer <= 0) {
                if (super.getX() > gameContext.getScreenWidth() >> 1) {
                    super.setVelX(this.jumpSpeed);
                } else {
                    super.setVelX(-this.jumpSpeed);
                }
                // This large value means the exit speed is set only once per cycle.
                this.timer = 100000000;
            }
            // Flipped sprites test against 0 and unflipped ones against the screen width; a pass
            // ends the cycle in hidden state 0.
            if (!this.isFlagSet() ? super.getX() > gameContext.getScreenWidth() : super.getX() < 0) {
                super.setVelX(0);
                this.setState(0);
            }
        }
    }

    public final void draw(Graphics graphics, int x, int y) {
        switch (this.state) {
            case 0:
            default:
                break;
            case 1:
            case 2:
            case 3:
                super.draw(graphics, x, y);
        }
    }

    public final void reset() {
        animation.setSequence(0);
        super.setFlipX(false);
        super.setX(gameContext.getScreenWidth() - (super.getFrameWidth() >> 1));
        super.setY(gameContext.getScreenHeight() >> 1);
        this.setState(0);
    }

    public final int getState() {
        return this.state;
    }

    private void setState(int n) {
        this.updateAnimation(n);
        this.state = n;
    }

    private void updateAnimation(int n) {
        // Only states 0 and 2 change the sequence; states 1 and 3 keep whichever sequence is
        // already playing.
        switch (n) {
            default:
                break;
            case 2:
                animation.setSequence(1);
                break;
            case 0:
                animation.setSequence(0);
        }
    }

    public final void onFrameAdvanced(Animation animation, int n) {
    }

    public final void launch() {
        super.setY(gameContext.engine.getScreenY() + (gameContext.engine.getFrameHeight() >> 1));
        this.timer = 2000;
        // The stay time drops by 50 for each level above 5, with a floor of 1000: level 15 gives
        // 2000 - 500 = 1500, and level 30 would give 750, which is raised to 1000.
        if (gameContext.level > 5) {
            this.timer -= 50 * (gameContext.level - 5);
            if (this.timer < 1000) {
                this.timer = 1000;
            }
        }
        // The speed is computed from the frame width and the timer set just above, so the timer
        // must be updated first.
        this.jumpSpeed = (FixedPoint.mul(FixedPoint.div(FixedPoint.fromInt(super.getFrameWidth()), FixedPoint.fromParts(0, this.timer / 10)), GameContext.RANDOM_RANGE));
        // Lanes above 2 enter from the right edge, unflipped and moving left; all other lanes
        // enter from the left edge, flipped and moving right. The exit test in advance relies on
        // this flip.
        if (gameContext.engine.getLane() > 2) {
            super.setX(gameContext.getScreenWidth());
            super.setFlipX(false);
            super.setVelX(-this.jumpSpeed);
        } else {
            super.setX(0);
            super.setFlipX(true);
            super.setVelX(this.jumpSpeed);
        }
        this.setState(1);
    }

    public final void onLanded() {
        this.setState(3);
        this.timer = 500;
    }
}
