/*
 * A climbing enemy whose kind picks its extra behaviour: kind 1 hops now and then to the other
 * lane of its pair, and kind 2 now and then pauses, holds, then resumes. activate places it below
 * the canvas and moves it up at a level-scaled climbSpeed. Once the spawner calls enter at the
 * tree top, it runs upward at lizardSpeed. Above the screen it turns back down (exiting). Back at
 * the tree-top line it dispatches event 100 with its lane and becomes finished. kill makes it
 * non-collidable and flings it off under gravity.
 */
package game;

import javax.microedition.lcdui.Graphics;

import mlib2.utility.FixedPoint;

public final class Lizard extends Actor implements FrameListener {
	int cooldown;
	int pauseInterval;
	int jumpStep;
	boolean hopping;
	int hopTimer;
	int kind;
	boolean pausing;
	int holdDuration;
	int holdTimer;
	int returnTime;
	int phaseTimer;
	int lane;
	int savedTop;
	int climbSpeed;
	int maxClimbSpeed;
	int baseClimbSpeed;
	int climbSpeedStep;
	int hopCooldown;
	boolean running;
	boolean exiting;
	int savedSpeed;
	boolean stopped;
	boolean finished;
	int savedBottom;
	boolean dying;
	int hopInterval;
	
	public Lizard(GameContext ctx, FrameSet frameSet) {
		super(ctx, frameSet);
		animator.setListener(this);
		int jumpFactor = FixedPoint.fromParts(0, 20);
		// jumpStep is 6 divided by fromParts(0, 20); startHop uses it as the sideways speed during
		// a 200 ms hop.
		jumpStep = FixedPoint.div(FixedPoint.fromParts(6, 0), jumpFactor);
		int height = FixedPoint.toFixed(context.getCanvasHeight());
		context.lizardSpeed = FixedPoint.mul(GameContext.INITIAL_SPEED, GameContext.FRAME_STEP);
		baseClimbSpeed = FixedPoint.div(height, FixedPoint.fromParts(0, 1626));
		maxClimbSpeed = FixedPoint.div(height, FixedPoint.fromParts(0, 1258));
		// Each scene adds one step to the base speed, so speed reaches maxClimbSpeed twelve scenes
		// after scene 1.
		this.climbSpeedStep = (this.maxClimbSpeed - this.baseClimbSpeed) / 12;
	}
	
	public final void activate() {
		posX = 0;
		posY = 0;
		super.velocityX = 0;
		super.velocityY = 0;
		super.accelX = 0;
		super.accelY = 0;
		// Scene 1 starts at baseClimbSpeed and scene 13 reaches maxClimbSpeed. Later scenes are
		// clamped just below.
		climbSpeed = FixedPoint.add(baseClimbSpeed, (context.level - 1) * climbSpeedStep);
		if(climbSpeed > maxClimbSpeed) {
			climbSpeed = maxClimbSpeed;
		}
		climbSpeed = FixedPoint.mul(climbSpeed, GameContext.FRAME_STEP);
		// The start is pushed below the canvas by climbSpeed times fromParts(0, jumpTime/10), so a
		// longer spaceship jumpTime starts the lizard lower.
		int offset = FixedPoint.toInt(FixedPoint.mul(climbSpeed, FixedPoint.fromParts(0, context.spaceship.jumpTime / 10)));
		setPosY(context.getCanvasHeight() - (getFrameHeight() >> 1) + offset);
		super.setVelocityY(-climbSpeed);
		super.active = true;
		animator.setFrame(0);
		setMirrored(false);
		animator.setRotated(false);
		if(kind == 1) {
			// The kind 1 hop interval drops 200 ms per level from 4000 at level 6, with a floor of
			// 1400: level 10 gives 3200, and level 19 reaches the floor.
			hopInterval = 4000 - (context.level - 6) * 200;
			if(hopInterval < 1400) {
				hopInterval = 1400;
			}
			
			hopCooldown = hopInterval;
			hopping = false;
		}
		
		if(kind == 2) {
			// The pause interval drops 100 ms per level from 3000 at level 10, with a floor of
			// 1500 from level 25.
			pauseInterval = 3000 - (context.level - 10) * 100;
			if(pauseInterval < 1500) {
				pauseInterval = 1500;
			}
			// nextInt() % pauseInterval can be negative, and then update starts the first pause
			// straight away.
			cooldown = context.getRandom().nextInt() % pauseInterval;
			int holdTotal = 2000 - (context.level - 10) * 65;
			if(holdTotal < 1000) {
				holdTotal = 1000;
			}
			
			// One third of holdTotal goes to the hold and two thirds to the stop, e.g. level 12
			// gives holdTotal 1870, holdDuration 623 and returnTime 1247.
			holdDuration = holdTotal * 2 / 6;
			returnTime = holdTotal - holdDuration;
			holdTimer = holdDuration;
			phaseTimer = returnTime;
			pausing = false;
			stopped = false;
		}
		
		running = false;
		exiting = false;
		finished = false;
		dying = false;
	}
	
	/**
	 * False only while a kind 2 lizard is in its stopped phase.
	 */
	final boolean isVulnerable() {
		return !stopped;
	}
	
	public final void draw(final Graphics g, final int cam_w, final int cam_h) {
		// It draws while its top is within the canvas height or it moves down, but not while
		// running below the exit line; a finished lizard is always drawn.
		boolean visible = getScreenTop() <= context.getCanvasHeight() || velocityY > 0;
		int top = getScreenTop();
		int exitLine = context.treeTopY - getFrameHeight();
		if(running && top > exitLine) {
			visible = false;
		}
		
		if(!visible) {
			visible = finished;
		}
		
		if(visible) {
			super.draw(g, cam_w, cam_h);
		}
	}
	
	public final int getLane() {
		return lane;
	}
	
	public final void kill() {
		setCollidable(false);
		dying = true;
		// Odd lanes fly right and even lanes fly left, with an upward kick that gravity then
		// reverses.
		if((getLane() & 1) == 1) {
			super.setVelocityX(FixedPoint.toFixed(100));
		} else {
			super.setVelocityX(-FixedPoint.toFixed(100));
		}
		
		super.setVelocityY(-FixedPoint.toFixed(70));
		super.setAccelY(GameContext.GRAVITY);
		setFrame(5);
	}
	
	public final void enter() {
		// The rotated flag doubles as the entered marker, so the spawner can call enter on every
		// frame and only the first call acts.
		if(!animator.rotated) {
			animator.setRotated(true);
			running = true;
			super.setVelocityY(-context.lizardSpeed);
		}
	}
	
	public final void saveBounds() {
		savedTop = getScreenTop();
		savedBottom = savedTop + getFrameHeight();
	}
	
	public final void onFrameChanged(final Animator seq, final int fno) {
		// When the hop animation reaches frame 12, facing is set from the lane's parity, as
		// setLane does.
		if(kind == 1 && fno == 12) {
			setMirrored((lane & 1) == 0);
		}
	}
	
	public final void setKind(final int kind) {
		this.kind = kind;
	}
	
	public final void setLane(final int laneIdx) {
		lane = laneIdx;
		// Lanes map to x positions through slotValues, and even lanes face mirrored.
		posX = FixedPoint.toFixed(context.slotValues[lane]);
		setMirrored((lane & 1) == 0);
	}
	
	private void pause() {
		if(!dying) {
			setFrame(9);
			cooldown = 3000;
			pausing = true;
			holdTimer = holdDuration;
			// The climb velocity saved here is restored when the stopped phase ends.
			savedSpeed = velocityY;
			super.setVelocityY(0);
		}
	}
	
	// hops sideways to the neighbouring lane of the same pair
	private void startHop() {
		hopping = true;
		hopTimer = 200;
		setFrame(12);
		// Even lanes move right to lane+1 and odd lanes move left to lane-1, so a hopper stays in
		// its pair, e.g. 2 and 3.
		if(lane % 2 == 0) {
			super.setVelocityX(jumpStep);
			++lane;
		} else {
			super.setVelocityX(-jumpStep);
			--lane;
		}
	}
	
	public final void update(final int elapsed) {
		if(exiting) {
			if(isActive()) {
				if(getScreenTop() > context.treeTopY - getFrameHeight()) {
					exiting = false;
					finished = true;
					context.getEvents().dispatchEvent(100, lane, this);
					setPosY(context.treeTopY - getFrameHeight());
					super.setVelocityX(-climbSpeed);
					super.setAccelY(0);
					super.setVelocityY(0);
				}
			}
		}
		
		// Once it is half a frame height above the screen top, the run becomes a descent back
		// toward the tree-top line.
		if(running && getScreenTop() < -(getFrameHeight() >> 1)) {
			super.setVelocityY(context.lizardSpeed);
			running = false;
			exiting = true;
		}
		
		super.update(elapsed);
		switch(kind) {
		case 1:
			hopCooldown -= elapsed;
			// It hops only while climbing with no sideways motion, so a hop in progress, a death
			// or a finish blocks a new hop.
			if(hopCooldown < 0 && velocityY < 0 && velocityX == 0) {
				startHop();
				hopCooldown = hopInterval;
			}
			
			if(hopping) {
				hopTimer -= elapsed;
				if(hopTimer < 0) {
					hopping = false;
					// setLane snaps x to the new lane's slot position, so the hop ends exactly on
					// the lane whatever it drifted.
					setLane(lane);
					super.setVelocityX(0);
				}
			}
			break;
		case 2:
			// The kind 2 countdown runs only during the normal climb. When it drops below zero,
			// pause runs for holdDuration and then the stopped phase for returnTime. After that
			// the saved speed returns and the countdown restarts from pauseInterval.
			if(!pausing && !stopped && !running && !exiting && !finished) {
				cooldown -= elapsed;
			}
			
			if(cooldown < 0 && !running && !exiting && !finished && !pausing && !stopped) {
				pause();
			}
			
			if(pausing) {
				holdTimer -= elapsed;
				if(holdTimer < 0) {
					setFrame(10);
					pausing = false;
					stopped = true;
					phaseTimer = returnTime;
				}
			}
			
			if(stopped) {
				phaseTimer -= elapsed;
				if(phaseTimer < 0) {
					stopped = false;
					setFrame(0);
					cooldown = pauseInterval;
					super.setVelocityY(savedSpeed);
				}
			}
		}
	}
}
