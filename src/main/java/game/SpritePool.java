package game;

import javax.microedition.lcdui.Graphics;

/**
 * Object pool for sprite instances.
 */
public class SpritePool {
	/** Sprites currently in use. */
	Sprite active[];
	/**
	 * Number of sprites waiting in the pool.
	 */
	private int poolCount;
	private int activeCount;
	private int capacity;
	/** Game context used for screen bounds. */
	GameContext context;
	/**
	 * Inactive sprites available for recycling.
	 */
	Sprite pool[];

	/**
	 * Preallocates active and pool arrays for {@code n} sprite slots.
	 *
	 * @param midlet game context reference
	 * @param n      number of pre-allocated sprite slots
	 */
	public SpritePool(GameContext midlet, int n) {
		// Both arrays have n slots, so releasing more than n sprites overflows pool.
		context = midlet;
		poolCount = 0;
		activeCount = 0;
		capacity = n;
		active = new Sprite[n];
		pool = new Sprite[capacity];
	}

	public void releaseAll() {
		for (int i = 0; i < capacity; i++) {
			if (active[i] != null)
				active[i].clearAnimation();
			if (pool[i] != null)
				pool[i].clearAnimation();
		}
		System.gc();
	}

	/**
	 * Moves the first sprite of the inactive pool to the active list.
	 *
	 * @return the sprite, or {@code null} if the pool is empty
	 */
	public final Sprite acquire() {
		if(poolCount > 0) {
			Sprite sprite = null;
			try {
				// Takes the oldest pooled sprite and shifts the rest down one slot. The sprite
				// leaves with its killed flag set, and findAt only looks at sprites with that
				// flag.
				sprite = pool[0];
				sprite.kill();
				active[activeCount] = sprite;
				poolCount--;
				for(int i = 0; i < poolCount; i++) {
					pool[i] = pool[i + 1];
				}
				activeCount++;
			} catch(RuntimeException ex) {
				ex.printStackTrace();
			}
			return sprite;
		} else {
			return null;
		}
	}
	
	public final void release(Sprite a) {
		// The id is the sprite's position among all sprites at release time. deactivate matches
		// active sprites by id, so each released sprite needs a distinct id.
		a.setId(activeCount + poolCount);
		pool[poolCount] = a;
		poolCount++;
	}
	
	/**
	 * Moves an active sprite with the same id back to the inactive pool.
	 */
	public final void deactivate(Sprite a) {
		boolean isEqual = false;
		for(int i = 0; i < activeCount; i++) {
			try {
				isEqual = active[i].hasSameId(a);
			} catch(RuntimeException ex) {
				ex.printStackTrace();
			}
			
			if(isEqual) {
				if(!a.recycled) {
					a.recycled = true;
					// Shifts later sprites down so the active order is kept.
					for(int i1 = i; i1 < activeCount - 1; i1++) {
						active[i1] = active[i1 + 1];
					}
					activeCount--;
					
					try {
						pool[poolCount] = a;
					} catch(RuntimeException ex) {
						ex.printStackTrace();
					}
					
					poolCount++;
					a.recycled = false;
				}

				// Only the first sprite with a matching id is moved.
				return;
			}
		}
	}
	/**
	 * Renders all active sprites.
	 *
	 * @param    g  the graphics context to draw into
	 * @param    cx camera X offset in pixels
	 * @param    cy camera Y offset in pixels
	 */
	public void draw(Graphics g, int cx, int cy) {
		for (int i = activeCount, j = 0; j < i; j++) {
			active[j].draw(g, cx, cy);
		}
	}

	/**
	 * Returns the first flagged active sprite overlapping the given
	 * screen-space rectangle, or {@code null} if none is found.
	 */
	public Sprite findAt(int x, int y, int width, int height) {
		Sprite sprite;
		int count = activeCount;
		for (int i = 0; i < count; i++) {
			Sprite freshest = null;
			if ((sprite = active[i]).isKilled()) {
				int sx = sprite.getScreenX();
				int sy = sprite.getScreenY();
				int sw = sprite.getFrameWidth();
				int sh = sprite.getFrameHeight();
				// Uses strict overlap, so rectangles that only touch at an edge do not count.
				if (x < sx + sw && y < sy + sh && sx < x + width && sy < y + height)
					freshest = sprite;
				else
					sprite.setDead(true);
				if (freshest != null)
					return freshest;
			}
		}

		return null;
	}
	
	public void clear() {
		// Each deactivate call removes active[0], until none are left.
		while (activeCount > 0)
			deactivate(active[0]);
	}

	/**
	 * Advances every active sprite's animation and physics,
	 * then recycles any sprite that has left the screen.
	 *
	 * @param    deltaMs time elapsed since last tick in milliseconds
	 */
	public void update(int deltaMs) {
		Sprite sprite;
		int count = activeCount;
		for (int i = 0; i < count; i++) {
			sprite = active[i];
			sprite.advance(deltaMs);
			int sy = sprite.getScreenY();
			int sh = sprite.getFrameHeight();
			int sx = sprite.getScreenX();
			int sw = sprite.getFrameWidth();
			// The bounds are screen pixels with no camera offset.
			if (sy > context.getScreenHeight() || sy + sh < 0 || sx > context.getScreenWidth() || sx + sw < 0) {
				deactivate(sprite);
				// deactivate shifted the next sprite into slot i, so slot i is visited again and
				// the loop end shrinks by one.
				i--;
				count--;						
			}
		}
	}
	
	public final int getPoolCount() {
		return poolCount;
	}

	public final int getActiveCount() {
		return activeCount;
	}

	public final int getTotalCount() {
		return poolCount + activeCount;
	}
}
