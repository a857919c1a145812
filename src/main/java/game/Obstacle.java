package game;

import javax.microedition.lcdui.Graphics;

import mlib2.utility.FixedMath;

public final class Obstacle extends Sprite implements AnimationListener
{
   // state
   int state;
   // type is the type of obstacle
   int type;
   int timer;
   int lane2;
   SpritePool pool;
   int restoreTimer;
   int fallSpeed;

   public int getType() { return type; }
   public void setLane(int i) { lane2 = i; }
   public int getLane() { return lane2; }

   public void kill()
   {
      // resets the obstacle and hides it
      x = 0;
      y = 0;
      velX = 0;
      velY = 0;
      accelX = 0;
      accelY = 0;
      dead = true;
      animation.setFrame(0);
      // Kill arms the type 2 fall: 500 of shaking in state 2, after which advance switches it to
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
         case 1:
            // blinks out while disappearing
            if (state == 1 && !(context.nextRandom() % 100 < 100 * restoreTimer / 500))
              return;
            break;
         case 2:
            if (state == 2)
            {
              int shake = 0;
              if (!context.shakeDisabled)
                shake = context.nextRandom() % 6 - 3;
              super.draw(g, x + shake, y + shake);
              return;
            }
            break;
      }
     
      super.draw(g, x, y);
      
   }
   
   public void advance(int delta)
   {
      switch (type)
      {
         default:
            break;
         case 1:
            if (delta > 0)
            {
               super.advance(delta);
               if (state == 1)
               {
                  restoreTimer -= delta;
                  if (restoreTimer <= 0)
                  {
                      pool.deactivate(this);
                      return;
                  }
               }
            }
            break;
         case 2:
         {
            if (delta > 0)
            {
               super.advance(delta);
               if (state == 2)
               {
                  timer -= delta;
                  if (timer <= 0)
                  {
                     // Falls at fallSpeed scaled by GameContext.dropFactor once the shake timer
                     // runs out.
                     setVelY(FixedMath.mul(fallSpeed, GameContext.dropFactor));
                     state = 3;
                     return;
                  }
               }
               break;
            }
            // A non-positive delta advances a type 2 sprite by its magnitude.
            super.advance(-delta);
            return;
         }
         case 0:
           if (delta > 0)
         {
            super.advance(delta);
            // A dead type 0 obstacle comes back to life once it is above context.spawnLine.
            if (getScreenY() < context.spawnLine && isDead())
            {
                setDead(false);
                setVelY(0);
                start();
            }
            }
            break;
         }
      }

   public final void onFrameAdvanced(Animation animation, int frame)
   {
      switch (type)
      {
         default:
            return;
         case 0:
            if (frame != 4)
               return;
            break;
         case 2:
            if (frame != 3 || pool == null)
               return;
            break;
      }
      // Returns the obstacle to its pool on its end frame: frame 4 for type 0, frame 3 for type 2.
      pool.deactivate(this);
   }

   public final void start()
   {
      setDead(false);
      switch (type)
      {
         default:
            return;

         case 0:
            animation.setFrame(3);
            return;

         case 1:
            animation.setFrame(4);
            return;

         case 2:
            // Type 2 starts at double its current vertical speed.
            velY <<= 1;
            animation.setFrame(1);
            return;
      }
   }

   public Obstacle(GameContext context, SpriteSheet spritesheet, SpritePool pool, int type)
   {
      super(context, spritesheet);
      this.type = type;
      this.pool = pool;
      animation.setListener(this);
      x = 0;
      y = 0;
      velX = 0;
      velY = 0;
      accelX = 0;
      accelY = 0;
      // Fixed point speed covering dropBottom - dropTop in 3500 of time, e.g. 350 pixels gives 100
      // per 1000.
      fallSpeed = FixedMath.div(FixedMath.toFixed(this.context.dropBottom - this.context.dropTop),
         FixedMath.toFixed(3500) / 1000);
   }

   public void trigger()
   {
      setDead(false);
      switch (type)
      {
         default:
            return;

         case 0:
            animation.setFrame(3);
            return;

         case 1:
            state = 1;
            animation.setFrame(9);
            restoreTimer = 500;
            return;

         case 2:
            animation.setFrame(1);
         return;
      }
   }
   
}
