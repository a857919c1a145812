/*
 * Runs one of three pooled obstacle behaviours, picked by type; each obstacle is an Actor whose
 * animator reports frame changes back to it. Type 0 is knocked out once its screen top goes below
 * context.treeTopY, and it returns to its pool when its animation reaches frame 4. Type 1 blinks
 * away over 500 after destroy and is then released. Type 2 shakes for 500 after activate, falls at
 * fallSpeed, and is released at animation frame 3. activate clears motion and rearms the type 2
 * timer.
 */
package game;

import javax.microedition.lcdui.Graphics;

import mlib2.utility.FixedPoint;

public final class Obstacle extends Actor implements FrameListener
{
   // state
   int state;
   // type is the type of obstacle
   int type;
   int timer;
   int lane;
   ActorPool pool;
   /**
    * Time left in the type 1 vanish; destroy starts it at 500.
    */
   int vanishTimer;
   int fallSpeed;

   public int getKind() { return type; }
   public void setLane(int i) { lane = i; }
   public int getLane() { return lane; }

   public void activate()
   {
      // resets the obstacle and hides it
      posX = 0;
      posY = 0;
      velocityX = 0;
      velocityY = 0;
      accelX = 0;
      accelY = 0;
      active = true;
      animator.setFrame(0);
      // activate arms the type 2 fall: 500 of shaking in state 2, after which update switches it to
      // falling in state 3.
      if (type == 2)
      {
        state = 2;
        timer = 500;
      }
      if (type == 1)
        state = 0;
   }

   public void draw(Graphics g, int x, int y)
   {
      switch (type)
      {
         default:
            break;
         // The chance of being drawn follows the time left. At a vanishTimer of 250, the random
         // value must fall below 50, so the obstacle flickers more as it fades.
         case 1:
            // blinks out while disappearing
            if (state == 1 && !(context.getRandom().nextInt() % 100 < 100 * vanishTimer / 500))
              return;
            break;
         case 2:
            if (state == 2)
            {
              int shake = 0;
              // The same offset goes to both x and y, and it stays at zero while context.menuOpen
              // is set.
              if (!context.menuOpen)
                shake = context.getRandom().nextInt() % 6 - 3;
              super.draw(g, x + shake, y + shake);
              return;
            }
            break;
      }
     
      super.draw(g, x, y);
      
   }
   
   public void update(int delta)
   {
      switch (type)
      {
         default:
            break;
         case 1:
            if (delta > 0)
            {
               super.update(delta);
               if (state == 1)
               {
                  vanishTimer -= delta;
                  if (vanishTimer <= 0)
                  {
                      // Released once vanishTimer reaches zero or below; the return skips any
                      // further work on the released actor.
                      pool.release(this);
                      return;
                  }
               }
            }
            break;
         case 2:
         {
            if (delta > 0)
            {
               super.update(delta);
               if (state == 2)
               {
                  timer -= delta;
                  if (timer <= 0)
                  {
                     // Falls at fallSpeed scaled by GameContext.FRAME_STEP once the shake timer
                     // runs out.
                     setVelocityY(FixedPoint.mul(fallSpeed, GameContext.FRAME_STEP));
                     state = 3;
                     return;
                  }
               }
               break;
            }
            // A non-positive delta runs super.update with the negated delta instead of counting
            // down the shake.
            super.update(-delta);
            return;
         }
         case 0:
           if (delta > 0)
         {
            super.update(delta);
            // A dead type 0 obstacle comes back to life once it is above context.treeTopY.
            if (getScreenTop() < context.treeTopY && isActive())
            {
                setCollidable(false);
                setVelocityY(0);
                knockOut();
            }
            }
            break;
         }
      }

   public final void onFrameChanged(Animator animator, int frame)
   {
      switch (type)
      {
         default:
            return;
         case 0:
            // knockOut and destroy set type 0 to frame 3, so reaching frame 4 ends its animation
            // and returns it to the pool.
            if (frame != 4)
               return;
            break;
         case 2:
            // Type 2 starts at frame 1 after knockOut or destroy and is released on reaching frame
            // 3. Type 1 is never released here, only by its vanish timer.
            if (frame != 3 || pool == null)
               return;
            break;
      }
      pool.release(this);
   }

   public final void knockOut()
   {
      setCollidable(false);
      switch (type)
      {
         default:
            return;

         case 0:
            animator.setFrame(3);
            return;

         case 1:
            animator.setFrame(4);
            return;

         case 2:
            // A type 2 obstacle that is knocked out keeps falling, at twice its speed.
            velocityY <<= 1;
            animator.setFrame(1);
            return;
      }
   }

   public Obstacle(GameContext context, FrameSet spritesheet, ActorPool pool, int type)
   {
      super(context, spritesheet);
      this.type = type;
      this.pool = pool;
      animator.setListener(this);
      posX = 0;
      posY = 0;
      velocityX = 0;
      velocityY = 0;
      accelX = 0;
      accelY = 0;
      // Fixed point speed covering bossY - playerTopY in 3500 of time, e.g. 350 pixels gives 100
      // per 1000.
      fallSpeed = FixedPoint.div(FixedPoint.toFixed(this.context.bossY - this.context.playerTopY),
         FixedPoint.toFixed(3500) / 1000);
   }

   public void destroy()
   {
      setCollidable(false);
      switch (type)
      {
         default:
            return;

         case 0:
            animator.setFrame(3);
            return;

         case 1:
            // State 1 starts the type 1 fade that update counts down and draw flickers.
            state = 1;
            animator.setFrame(9);
            vanishTimer = 500;
            return;

         case 2:
            animator.setFrame(1);
         return;
      }
   }
   
}
