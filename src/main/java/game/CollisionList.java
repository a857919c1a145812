/*
 * Keeps a pool of obstacles, 30 from each of three sprite sheets with modes 0, 1 and 2, and tests
 * a rectangle against the active ones. findAt walks the active array in order and returns the
 * first obstacle that passes its mode's overlap test. Each tested obstacle that fails is marked
 * dead on the spot, and null means none matched.
 */
package game;

public final class CollisionList extends SpritePool {
   public CollisionList(GameContext gameContext) {
      super(gameContext, 90);

      // A RuntimeException while building stops the filling early; the obstacles already released
      // stay in the pool and the error is only printed.
      try {
         for(int i = 0; i < 30; ++i) {
            super.release(new Obstacle(super.context, super.context.scrollSheet, this, 0));
            super.release(new Obstacle(super.context, super.context.potionSheet, this, 1));
            super.release(new Obstacle(super.context, super.context.armSheet, this, 2));
         }

      } catch (RuntimeException e) {
         e.printStackTrace();
      }
   }

   public final Sprite findAt(int x, int y, int width, int height) {
      int count = super.activeCount;

      for(int index = 0; index < count; ++index) {
         Obstacle obstacle;
         // Only obstacles whose isKilled() returns true are tested; all others are skipped
         // unchanged.
         if((obstacle = (Obstacle)super.active[index]).isKilled()) {
            int obstacleX = obstacle.getScreenX();
            int obstacleY = obstacle.getScreenY();
            int obstacleWidth = obstacle.getFrameWidth();
            int obstacleHeight = obstacle.getFrameHeight();
            int engineState = super.context.engine.getState();
            if(x >= super.context.getScreenWidth() / 4) {
               super.context.getScreenWidth();
            }

            switch(obstacle.getMode()) {
            case 0:
               // Strict box overlap: with x=10, width=20, obstacleX=25 and obstacleWidth=10, both
               // 10 < 35 and 25 < 30 hold, while boxes that only share an edge fail.
               if(x < obstacleX + obstacleWidth && y < obstacleY + obstacleHeight && obstacleX < x + width && obstacleY < y + height) {
                  return obstacle;
               }

               obstacle.setDead(true);
               break;
            case 1:
               // Vertically only the middle halves of the two boxes count: with both heights 40,
               // y+10 < obstacleY+30 and obstacleY+10 < y+30, so the tops must differ by less than
               // 20.
               boolean engineHit = engineState == 6 && super.context.engine.getDepth() < obstacleX && super.context.engine.getScreenX() + super.context.engine.getFrameWidth() > obstacleX + obstacleWidth && y + (height >> 2) < obstacleY + (3 * obstacleHeight >> 2) && obstacleY + (obstacleHeight >> 2) < y + (3 * height >> 2);
               boolean engineCrossed = engineState == 5 && super.context.engine.getDepth() > obstacleX + obstacleWidth && super.context.engine.getScreenX() < obstacleX;
               engineHit = engineHit || engineCrossed;
               // An obstacle moving right can only match while it is left of x, and one moving
               // left only while it is right of x.
               boolean approaching = obstacle.getVelX() > 0?obstacleX < x:obstacleX > x;
               if(engineHit || approaching && x < obstacleX + obstacleWidth && y + (height >> 2) < obstacleY + (3 * obstacleHeight >> 2) && obstacleX < x + width && obstacleY + (obstacleHeight >> 2) < y + (3 * height >> 2)) {
                  return obstacle;
               }

               obstacle.setDead(true);
               break;
            case 2:
               if(x < obstacleX + obstacleWidth && y < obstacleY + obstacleHeight && obstacleX < x + width && obstacleY < y + height) {
                  return obstacle;
               }

               obstacle.setDead(true);
            }
         }
      }

      return null;
   }
}
