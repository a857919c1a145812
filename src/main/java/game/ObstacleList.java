/*
 * Keeps a pool of 90 obstacles, 30 of each of the kinds 0, 1 and 2, built from the plasma, net and
 * coconut sheets. If construction throws, the exception is printed and the pool keeps whatever was
 * enqueued before the throw. findColliding() walks the active slots against a box. Kinds 0 and 2
 * use plain rectangle overlap. Kind 1 uses a tighter test that also depends on the player's state.
 */
package game;

public final class ObstacleList extends ActorPool
{
    public ObstacleList(GameContext context)
    {
        super(context, 90);
        try
        {
            for (int i = 0; i < 30; i++)
            {
                this.enqueue(new Obstacle(this.gameContext, this.gameContext.plasmaSheet, this, 0));
                this.enqueue(new Obstacle(this.gameContext, this.gameContext.netSheet, this, 1));
                this.enqueue(new Obstacle(this.gameContext, this.gameContext.coconutSheet, this, 2));
            }
        }
        catch (RuntimeException ex)
        {
            ex.printStackTrace();
        }
    }

    // Returns the first active obstacle overlapping the given box; obstacles that are
    // checked without a hit are flagged again.
    public final Actor findColliding(int x, int y, int width, int height)
    {
        int activeCount = this.activeCount;
        for (int i = 0; i < activeCount; i++)
        {
        	Obstacle obstacle = (Obstacle) this.activeActors[i];
            if (obstacle.isActive())
            {
                int px = obstacle.getScreenLeft();
                int py = obstacle.getScreenTop();
                int fw = obstacle.getFrameWidth();
                int fh = obstacle.getFrameHeight();
                // Only player states 4, 5 and 6 matter here. Every other state is treated as 0.
                int iPal = gameContext.player.getState();
                switch (iPal)
                {
                case 4:
                case 5:
                case 6:
                    break;
                default:
                	iPal = 0;
                	break;
                }
                boolean protectedMode = iPal != 0;
                int postDistance = protectedMode ? fw : fw;
                switch (obstacle.getKind())
                {
                case 0:
                    // Axis-aligned overlap: a box at x=10 with width 20 and an obstacle at px=25
                    // with width 10 overlap horizontally, because 25 < 30 and 10 < 35.
                    if (px < x + width && py < y + height && x < px + fw && y < py + fh)
                        return obstacle;
                    break;
                case 1:
                    // In player state 6, a hit is recorded when the player's leftEdge is left of
                    // the obstacle and the player's right side is beyond it, and the middle halves
                    // of the box and the obstacle overlap vertically.
                    boolean behind = iPal == 6 && gameContext.player.leftEdge < px && gameContext.player.getScreenLeft() + gameContext.player.getFrameWidth() > px + fw && 
                    		(y + (height >> 2)) < (py + (3 * fh >> 2)) && (py + (fh >> 2)) < (y + (3 * height >> 2));
                    // In player state 5, a hit is recorded when leftEdge lies right of the
                    // obstacle while the player's current left is left of it.
                    boolean beyond = iPal == 5 && gameContext.player.leftEdge > px + fw && gameContext.player.getScreenLeft() < px;
                    boolean frontal;
                    // An obstacle moving right only counts when it is left of x, and one moving
                    // left only counts when it is right of x.
                    if (obstacle.getVelocityX() > 0)
                        frontal = px < x;
                    else
                        frontal = px > x;
                    // The frontal case needs px and x within one frame width of each other, and
                    // the middle halves of both boxes to overlap vertically.
                    if (behind || beyond || frontal && (x < px + postDistance) && 
                    		(y + (height >> 2)) < (py + (3 * fh >> 2)) && (px < x + postDistance) && (py + (fh >> 2)) < (y + (3 * height >> 2)))
                        return obstacle;
                    break;
                case 2:
                    if (px < x + width && py < y + height && x < px + fw && y < py + fh)
                        return obstacle;
                    break;
                default:
                    // An unknown kind skips the collidable reset below.
                    continue;
                }
                obstacle.setCollidable(true);
            }
        }
        return null;
    }
}
