/*
 * Moves an actor between lane positions taken from context.slotValues, or to the off-screen spot
 * at -jumpOffset for lane -1, and draws a separate head, gun and hurt overlay around the body.
 * reset sets the timing and firing odds for the current level. moveTo starts a timed horizontal
 * glide toward a lane, and update moves x along that glide each frame until the actor passes the
 * target; landOnLane then snaps it there and switches phase to standing. A firing roll in moveTo
 * sets shooting, which canFire reports until fire clears it. Vertical bobbing and the head's
 * delayed y run all the time.
 */
package game;

import javax.microedition.lcdui.Graphics;

import mlib2.utility.FixedPoint;

public final class Hero extends Actor implements FrameListener 
{
   /**
    * Extra downward offset of the gun, eased by 3 per update toward 24 while standing and toward 0
    * while moving, so it takes 8 updates to travel fully.
    */
   int offsetY;
   
   Animator headAnim;
   
   // main sprite using for this hero
   Animator ani;

   /**
    * Horizontal gun offset from the body: -18 when facing right, 18 when facing left; getGunX and
    * draw both use it.
    */
   int offsetX;
   Animator gunAnim;
   Animator hurtAnim;
   int lane;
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
   int targetLane;
   // 0 while moving between lanes, 1 while standing on a lane
   int phase;
   
   boolean facingRight;
   int hurtTimer;
   /**
    * Set by moveTo so that the next update restarts elapsed from 0 before moving x along the
    * glide.
    */
   boolean init;
   boolean shooting;
   int jumpTime;
   int startX;
   
   final void moveTo(int dest)
  {
    // From level 8 on, a move between different lane pairs rolls for a shot; dest >> 1 groups
    // lanes 0-1, 2-3 and 4-5. A failed roll raises the odds by a quarter in integer math, e.g. 25,
    // 31, 38.
    if (context.level >= 8 && !shooting && dest >> 1 != lane >> 1)
    {
      if (context.getRandom().nextInt() % 100 < shotChance)
        shoot();
      else
        shotChance = shotChance * 125 / 100;
    }
    init = true;
    startX = getPosX();
    if (dest >= 0)
      targetX = context.slotValues[dest];
    else
      targetX = -jumpOffset;
    // Takes velocityX from before this move, times 4, as the new vertical speed; the x velocity is
    // only set below.
    setVelocityY(velocityX << 2);
    phase = 0;
    targetLane = dest;
    if (targetX > startX)
    {
      // velocityX works only as a direction sign here; update reads it to decide which side of
      // targetX counts as arrival.
      setVelocityX(1);
      if (!facingRight)
      {
        headAnim.setFrame(5);
        ani.setFrame(4);
      }
      facingRight = true;
      offsetX = -18;
      return;
    }
    setVelocityX(-1);
    if (facingRight)
    {
      headAnim.setFrame(1);
      ani.setFrame(1);
    }
    offsetX = 18;
    facingRight = false;
  }
   
   public final void onFrameChanged(Animator source, int frameIndex)
   {
   }

   final void reset()
   {
      headAnim.setFrame(0);
      ani.setFrame(0);
      gunAnim.setFrame(0);
      facingRight = true;
      setPosY(context.bossY);
      for (int i = 0; i < 3; ++i)
         heightBuffer[i] = posY;

      drawY = posY;
      // The glide time shrinks by 83 per level and stops at 1669: level 1 gives 2250, level 5
      // gives 1918, level 8 gives 1669, and later levels are clamped to that.
      jumpTime = 2250 - (context.level - 1) * 83;
      if (jumpTime < 1669)
         jumpTime = 1669;
      // jumpTime / 1000 in fixed point, so baseSpeed is jumpOffset divided by that; bobSpeed is a
      // quarter of baseSpeed.
      int i1 = FixedPoint.toFixed(jumpTime) / 1000;
      baseSpeed = FixedPoint.div(FixedPoint.fromParts(jumpOffset, 0),
         i1);
      bobSpeed = baseSpeed >> 2;
      baseShotChance = 25;
      // The shot chance grows by 5 per level past 8 and caps at 35: level 8 gives 25, level 10
      // gives 35.
      baseShotChance += (context.level - 8) * 5;
      if (baseShotChance > 35)
         baseShotChance = 35;
      shotChance = baseShotChance;
      shooting = false;
   }

   private void shoot()
   {
      shooting = true;
      gunAnim.setFrame(3);
   }

   /**
    * Shows the firing frames, then clears shooting so canFire turns false and puts back the odds
    * that failed rolls had raised.
    */
   final void fire()
   {
      gunAnim.setFrame(1);
      if (facingRight)
         headAnim.setFrame(10);
      else
         headAnim.setFrame(8);
      shooting = false;
      shotChance = baseShotChance;
   }


   Hero(GameContext context, FrameSet sheet)
   {
      super(context, sheet);
     lane = 0;
    setPosX(0);
     jumpOffset = this.context.getCanvasWidth() / 3;
     ani = animator;
     headAnim = new Animator();
     headAnim.frameSet = this.context.bossHeadSheet;
     headAnim.setFrame(0);
     gunAnim = new Animator();
     gunAnim.frameSet = this.context.bossGunSheet;
     gunAnim.setFrame(0);
     ani.setListener(this);
     hurtAnim = new Animator();
     hurtAnim.frameSet = this.context.bossHurtSheet;
   }

   public final int getPhase()
  {
    return phase;
  }

   /**
    * Starts a hurt display of 400. While hurtTimer stays positive, update counts it down, lowers
    * the head and advances the overlay.
    */
   public final void showHurt()
  {
    if (facingRight)
      headAnim.setFrame(13);
    else
      headAnim.setFrame(12);
    hurtTimer = 400;
    hurtAnim.setFrame(0);
  }

   public final void update(int i)
  {
    if (hurtTimer > 0)
      hurtTimer -= i;
    // Shifts the y history so that drawY ends up as posY from two updates earlier, which makes the
    // head trail the body.
    for (int i1 = 2; i1 > 0; --i1)
      heightBuffer[i1] = heightBuffer[i1 - 1];

    heightBuffer[0] = posY;
    super.update(i);
    drawY = heightBuffer[2];
    if (phase == 1)
    {
      if (offsetY < 24)
        offsetY += 3;
    }
    else if (offsetY > 0)
      offsetY -= 3;
    if (hurtTimer > 0)
    {
      // While hurt, the head is drawn 2 units lower.
      drawY += FixedPoint.toFixed(2);
      hurtAnim.advance(i);
    }
    headAnim.advance(i);
    gunAnim.advance(i);
    int currentX = getPosX();
    int i1 = targetLane == -1 ? -jumpOffset : context.slotValues[targetLane];
    if (phase == 0)
    {
      // Lands once x passes the target in the direction of travel, because the glide below can
      // overshoot it.
      if (getVelocityX() > 0 && currentX > i1)
        landOnLane();
      if (getVelocityX() < 0 && currentX < i1)
        landOnLane();
    }
    if (context.levelType != 2)
    {
      // Outside levelType 2, an actor that leaves the screen is sent to lane 0 if it is more than
      // half a frame width past the left edge, or to lane 5 if it is more than a frame width past
      // the right edge.
      if (currentX < (-getFrameWidth() >> 1))
        moveTo(0);
      if (currentX > context.getCanvasWidth() + getFrameWidth())
        moveTo(5);
    }
    if (phase == 1)
      setVelocityY(0);
    int i2;
    // Keeps y between bossY + height/16 and bossY + height/4 by reversing the vertical speed.
    // This runs after the phase 1 reset, so a standing hero still bobs.
    if ((i2 = getPosY()) > context.bossY + (getFrameHeight() >> 2))
    {
      setPosY(context.bossY + (getFrameHeight() >> 2));
      setVelocityY(-bobSpeed);
    }
    else if (i2 < context.bossY + (getFrameHeight() >> 4))
    {
      setPosY(context.bossY + (getFrameHeight() >> 4));
      setVelocityY(bobSpeed << 1);
    }
    // Only a moving actor glides; if landOnLane ran above, it already set phase to 1.
    if (phase != 0)
      return;
    if (init)
    {
      init = false;
      elapsed = 0;
    }
    elapsed += i;
    // The glide is linear. With startX 0, targetX 900 and jumpTime 2000, an elapsed of 1000 gives
    // 450. Past jumpTime, x keeps going until the landing check snaps it.
    int i6 = elapsed * (targetX - startX) / jumpTime;
    setPosX(startX + i6);
  }

   public final boolean canFire()
  {
    return shooting;
  }

   public final int getGunX()
  {
    return getPosX() + offsetX;
  }

   public final int getHeadHeight()
  {
    return headAnim.getFrameHeight();
  }

   public final int getHeadWidth()
  {
    return headAnim.getFrameWidth();
  }

   public final int getHeadScreenX()
  {
    return headAnim.toScreenX(getPosX());
  }

   public final int getHeadScreenY()
  {
    return headAnim.toScreenY(getPosY());
  }

   public final void draw(Graphics g, int hb2, int lb2)
  {
    super.draw(g, hb2, lb2);
    // The head uses the delayed drawY, while the gun follows the live posY plus offsetY.
    headAnim.draw(g, FixedPoint.toInt(posX) - hb2, FixedPoint.toInt(drawY));
    if (hurtTimer > 0)
    {
      // The hurt overlay sits half a head height above the head position.
      hurtAnim.draw(g, FixedPoint.toInt(posX) - hb2, FixedPoint.toInt(drawY) - (headAnim.getFrameHeight() >> 1));
    }
    gunAnim.draw(g, FixedPoint.toInt(posX) - hb2 + offsetX, FixedPoint.toInt(posY) + offsetY);
  }

  final void landOnLane()
  {
    setVelocityX(0);
    lane = targetLane;
    int i = lane == -1 ? -jumpOffset : context.slotValues[lane];
    setPosX(i);
    // Even lanes leave the actor facing left and odd lanes facing right; frames are switched only
    // when the facing changes.
    if (lane % 2 == 0)
    {
      if (facingRight)
      {
        headAnim.setFrame(1);
        ani.setFrame(1);
      }
      facingRight = false;
    }
    else
    {
      if (!facingRight)
      {
        headAnim.setFrame(5);
        ani.setFrame(4);
      }
      facingRight = true;
    }
    phase = 1;
  }
}
