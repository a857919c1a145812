/*
 * Recycles actors between two fixed-capacity arrays: a pending list of idle actors and an active
 * list that is updated, drawn and hit-tested. enqueue adds to pending, obtain moves the head of
 * pending to the end of active, and release moves an actor from active to the end of pending. Both
 * lists are kept packed from index 0 by shifting. update releases actors whose frame lies wholly
 * off the canvas, so they return to pending without the caller doing so.
 */
package game;

import javax.microedition.lcdui.Graphics;

public class ActorPool {
  GameContext gameContext;
  int pendingCount;
  int activeCount;
  Actor[] activeActors;
  Actor[] pendingActors;

  public ActorPool(GameContext sceneContext, int count) {
    this.gameContext = sceneContext;
    this.pendingCount = 0;
    this.activeCount = 0;
    this.activeActors = new Actor[count];
    this.pendingActors = new Actor[count];
  }

  /**
   * Returns null when nothing is pending; otherwise it takes the oldest pending actor, activates
   * it and shifts the remaining pending entries down by one.
   */
  public final Actor obtain() {
    if (this.pendingCount > 0) {
      Actor actor = null;
      try {
        actor = this.pendingActors[0];
        actor.activate();
        this.activeActors[this.activeCount] = actor;
        this.pendingCount--;
        for (int i = 0; i < this.pendingCount; i++) {
          this.pendingActors[i] = this.pendingActors[i + 1];
        }
        this.activeCount++;
      } catch (RuntimeException exc) {
        exc.printStackTrace();
      }
      return actor;
    }
    return null;
  }

  /**
   * The group is set to the actor's position among all actors at enqueue time, so no two share
   * one. More pending actors than the capacity overflow the array.
   */
  public final void enqueue(Actor actor) {
    actor.setGroup(this.activeCount + this.pendingCount);
    this.pendingActors[this.pendingCount] = actor;
    this.pendingCount++;
  }

  /**
   * Finds the actor by group, not by reference, then shifts later actors down; with active [A, B,
   * C], releasing B leaves [A, C] and appends B to pending. An actor not in the active list is
   * ignored.
   */
  public final void release(Actor actor) {
    for (int i = 0; i < this.activeCount; i++) {
      boolean match = false;
      try {
        match = this.activeActors[i].isSameGroup(actor);
      } catch (RuntimeException exc) {
        exc.printStackTrace();
      }
      if (match) {
        if (!actor.releasing) {
          actor.releasing = true;
          for (int j = i; j < this.activeCount - 1; j++) {
            this.activeActors[j] = this.activeActors[j + 1];
          }
          this.activeCount--;
          try {
            this.pendingActors[this.pendingCount] = actor;
          } catch (RuntimeException exc) {
            exc.printStackTrace();
          }
          this.pendingCount++;
          actor.releasing = false;
        }
        return;
      }
    }
  }

  public void draw(Graphics graphics, int viewOffsetX, int viewOffsetY) {
    int count = this.activeCount;
    for (int i = 0; i < count; i++) {
      this.activeActors[i].draw(graphics, viewOffsetX, viewOffsetY);
    }
  }

  public Actor findColliding(int x, int y, int w, int h) {
    int count = this.activeCount;
    for (int i = 0; i < count; i++) {
      Actor actor = this.activeActors[i];
      if (actor.isActive()) {
        int actorX = actor.getScreenLeft();
        int actorY = actor.getScreenTop();
        int actorW = actor.getFrameWidth();
        int actorH = actor.getFrameHeight();
        // Edges are exclusive: a box whose right edge equals the actor's left edge does not
        // overlap it. The first match in active-list order wins.
        if (x < actorX + actorW && y < actorY + actorH && actorX < x + w && actorY < y + h) {
          return actor;
        }
        actor.setCollidable(true);
      }
    }
    return null;
  }

  public void clear() {
    while (this.activeCount > 0) {
      release(this.activeActors[0]);
    }
  }

  public void update(int tickMs) {
    int count = this.activeCount;
    for (int i = 0; i < count; i++) {
      Actor a = this.activeActors[i];
      a.update(tickMs);
      int top = a.getScreenTop();
      int h = a.getFrameHeight();
      int left = a.getScreenLeft();
      int w = a.getFrameWidth();
      // actors that left the screen go back to the pending list
      if (top > this.gameContext.getCanvasHeight() || top + h < 0 || left > this.gameContext.getCanvasWidth() || left + w < 0) {
        release(a);
        // release shifted the later actors down one slot, so the same index is visited again and
        // the loop end moves in by one.
        i--;
        count--;
      }
    }
  }

  public final int getPendingCount() {
    return this.pendingCount;
  }

  public final int getActiveCount() {
    return this.activeCount;
  }

  public final int getTotalCount() {
    return this.activeCount + this.pendingCount;
  }
}
