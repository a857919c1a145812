package game;

import javax.microedition.lcdui.Graphics;

import mlib2.utility.FixedMath;

public final class Hero extends Sprite implements AnimationListener 
{
   int offsetY;
   
   Animation frame;
   
   // main sprite using for this hero
   Animation ani;

   int offsetX;
   Animation shadow1;
   Animation shotEffect1;
   int lane2;
   int targetX;
   int baseSpeed;
   int bobSpeed;
   int baseShotChance;
   int shotChance;
   int elapsed;
   // last y positions, the frame is drawn at the oldest one
   int[] heightBuffer = new int[3];
   int drawY;
   int jumpOffset;
   int lane3;
   // 0 while moving between lanes, 1 while standing on a lane
   int phase;
   
   boolean facingRight;
   int shieldTimer;
   boolean init;
   boolean shooting;
   int jumpTime;
   int startX;
   
   final void jumpToLane(int dest)
  {
    // Lanes are paired by dest >> 1. A shot roll happens only from level 8, only when not already
    // shooting, and only when the jump crosses into another pair.
    if (context.level >= 8 && !shooting && dest >> 1 != lane2 >> 1)
    {
      if (context.nextRandom() % 100 < shotChance)
        shoot();
      else
        shotChance = shotChance * 125 / 100;
    }
    init = true;
    startX = getX();
    // A negative destination targets a point jumpOffset to the left of the screen edge.
    if (dest >= 0)
      targetX = context.laneX[dest];
    else
      targetX = -jumpOffset;
    // Uses velX from before the new direction is set below.
    setVelY(velX << 2);
    phase = 0;
    lane3 = dest;
    if (targetX > startX)
    {
      setVelX(1);
      if (!facingRight)
      {
        frame.setFrame(5);
        ani.setFrame(4);
      }
      facingRight = true;
      offsetX = -18;
      return;
    }
    setVelX(-1);
    if (facingRight)
    {
      frame.setFrame(1);
      ani.setFrame(1);
    }
    offsetX = 18;
    facingRight = false;
  }
   
   public final void onFrameAdvanced(Animation source, int frameIndex)
   {
   }

   final void reset()
   {
      frame.setFrame(0);
      ani.setFrame(0);
      shadow1.setFrame(0);
      facingRight = true;
      setY(context.getGroundY());
      for (int i = 0; i < 3; ++i)
         heightBuffer[i] = y;

      drawY = y;
      // Time for one lane jump, shrinking by 83 per level from 2250: level 1 gives 2250 and level
      // 8 gives 1669. Higher levels stay clamped at 1669.
      jumpTime = 2250 - (context.level - 1) * 83;
      if (jumpTime < 1669)
         jumpTime = 1669;
      int i1 = FixedMath.toFixed(jumpTime) / 1000;
      // Horizontal fixed point speed that covers jumpOffset per 1000 of time. bobSpeed is a
      // quarter of it.
      baseSpeed = FixedMath.div(FixedMath.fromParts(jumpOffset, 0),
         i1);
      bobSpeed = baseSpeed >> 2;
      baseShotChance = 25;
      // Shot chance is 25 percent on level 8 and rises 5 per level, capped at 35 from level 10 on.
      baseShotChance += (context.level - 8) * 5;
      if (baseShotChance > 35)
         baseShotChance = 35;
      shotChance = baseShotChance;
      shooting = false;
   }

   private void shoot()
   {
      shooting = true;
      shadow1.setFrame(3);
   }

   final void resetShot()
   {
      shadow1.setFrame(1);
      if (facingRight)
         frame.setFrame(10);
      else
         frame.setFrame(8);
      shooting = false;
      shotChance = baseShotChance;
   }


   Hero(GameContext context, SpriteSheet sheet)
   {
      super(context, sheet);
     lane2 = 0;
    setX(0);
     jumpOffset = this.context.getScreenWidth() / 3;
     ani = animation;
     frame = new Animation();
     frame.sheet = this.context.frameSheet;
     frame.setFrame(0);
     shadow1 = new Animation();
     shadow1.sheet = this.context.shadowSheet;
     shadow1.setFrame(0);
     ani.setListener(this);
     shotEffect1 = new Animation();
     shotEffect1.sheet = this.context.shotEffectSheet;
   }

   public final int getPhase()
  {
    return phase;
  }

   public final void activateShield()
  {
    if (facingRight)
      frame.setFrame(13);
    else
      frame.setFrame(12);
    shieldTimer = 400;
    shotEffect1.setFrame(0);
  }

   public final void advance(int i)
  {
    if (shieldTimer > 0)
      shieldTimer -= i;
    for (int i1 = 1; i1 < 3; ++i1)
      heightBuffer[i1] = heightBuffer[i1 - 1];

    heightBuffer[0] = y;
    super.advance(i);
    drawY = heightBuffer[2];
    // The shadow offset grows by 3 per advance up to 24 while standing, and shrinks back to 0
    // while moving.
    if (phase == 1)
    {
      if (offsetY < 24)
        offsetY += 3;
    }
    else if (offsetY > 0)
      offsetY -= 3;
    if (shieldTimer > 0)
    {
      drawY += FixedMath.toFixed(2);
      shotEffect1.advance(i);
    }
    frame.advance(i);
    shadow1.advance(i);
    int currentX = getX();
    int i1 = lane3 == -1 ? -jumpOffset : context.laneX[lane3];
    // While moving, passing the target in the direction of travel lands on the lane.
    if (phase == 0)
    {
      if (getVelX() > 0 && currentX > i1)
        toggleSide();
      if (getVelX() < 0 && currentX < i1)
        toggleSide();
    }
    // Outside mode 2, leaving past the left edge sends the hero to lane 0, and leaving past the
    // right edge sends it to lane 5.
    if (context.mode != 2)
    {
      if (currentX < (-getWidth() >> 1))
        jumpToLane(0);
      if (currentX > context.getScreenWidth() + getWidth())
        jumpToLane(5);
    }
    if (phase == 1)
      setVelY(0);
    int i2;
    // Keeps y between groundY + height/16 and groundY + height/4 by reversing the vertical speed.
    // This runs after the phase 1 reset, so a standing hero still bobs.
    if ((i2 = getY()) > context.getGroundY() + (getHeight() >> 2))
    {
      setY(context.getGroundY() + (getHeight() >> 2));
      setVelY(-bobSpeed);
    }
    else if (i2 < context.getGroundY() + (getHeight() >> 4))
    {
      setY(context.getGroundY() + (getHeight() >> 4));
      setVelY(bobSpeed << 1);
    }
    if (phase != 0)
      return;
    // elapsed restarts once per jump, on the first advance after jumpToLane.
    if (init)
    {
      init = false;
      elapsed = 0;
    }
    elapsed += i;
    // Linear move from startX to targetX over jumpTime, e.g. halfway once jumpTime/2 has elapsed.
    // The overshoot check earlier snaps to the lane and ends the move.
    int i6 = elapsed * (targetX - startX) / jumpTime;
    setX(startX + i6);
  }

   public final boolean isShooting()
  {
    return shooting;
  }

   public final int getScreenX2()
  {
    return getX() + offsetX;
  }

   public final int getFrameHeight()
  {
    return frame.getHeight();
  }

   public final int getFrameWidth()
  {
    return frame.getWidth();
  }

   public final int getFrameScreenX()
  {
    return frame.getScreenX(getX());
  }

   public final int getFrameScreenY()
  {
    return frame.getScreenY(getY());
  }

   public final void draw(Graphics g, int hb2, int lb2)
  {
    super.draw(g, hb2, lb2);
    frame.draw(g, FixedMath.toInt(x) - hb2, FixedMath.toInt(drawY));
    if (shieldTimer > 0)
    {
      shotEffect1.draw(g, FixedMath.toInt(x) - hb2, FixedMath.toInt(drawY) - (frame.getHeight() >> 1));
    }
    shadow1.draw(g, FixedMath.toInt(x) - hb2 + offsetX, FixedMath.toInt(y) + offsetY);
  }

  final void toggleSide()
  {
    setVelX(0);
    lane2 = lane3;
    int i = lane2 == -1 ? -jumpOffset : context.laneX[lane2];
    setX(i);
    // Lane parity sets facing: even lanes face left, odd lanes face right.
    if (lane2 % 2 == 0)
    {
      if (facingRight)
      {
        frame.setFrame(1);
        ani.setFrame(1);
      }
      facingRight = false;
    }
    else
    {
      if (!facingRight)
      {
        frame.setFrame(5);
        ani.setFrame(4);
      }
      facingRight = true;
    }
    phase = 1;
  }
}
