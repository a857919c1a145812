/*
 * A pool of 30 lizards of each kind, sharing three frame sets. It hands lizards out for lanes,
 * chooses the next lane ahead of time, and updates, draws and recycles the active ones. reset sets
 * the scene quota, schedules the special kinds over the next 20 spawns and seeds the lane chances.
 * spawn then walks that schedule and redraws it every 20 spawns. update recycles lizards that left
 * the canvas, triggers enter at the tree top, and findColliding tests a half-width box.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class LizardSpawner extends ActorPool {
	FrameSet[] lizardTypes;
	int nextLane;
	int initialChanceA;
	int chanceA;
	int chanceB;
	int initialChanceB;
	int[] slotFlags = new int[20];
	int slotIndex;
	int chanceC;
	int chanceD;
	
	public LizardSpawner(GameContext ctx) {
		// The 90 given to the pool equals the 30 times 3 lizards queued below.
		super(ctx, 90);
		lizardTypes = new FrameSet[3];
		lizardTypes[0] = new FrameSet(ctx, "/lizard_red.png", "/lizard_red.dat", null, -1, 255, -1);
		lizardTypes[0].loadFlippedRegion("/lizard_red.png", null, -1, 255, -1);
		lizardTypes[0].loadRotatedRegion("/lizard_red.png", null, -1, 255, -1);
		lizardTypes[1] = new FrameSet(ctx, "/lizard_red.png", "/lizard_red.dat", null, 255, 255, -1);
		lizardTypes[1].loadFlippedRegion("/lizard_red.png", null, 255, 255, -1);
		lizardTypes[1].loadRotatedRegion("/lizard_red.png", null, 255, 255, -1);
		lizardTypes[2] = new FrameSet(ctx, "/lizard_red.png", "/lizard_red.dat", true);
		lizardTypes[2].loadFlipped("/lizard_red.png", true);
		lizardTypes[2].loadRotated("/lizard_red.png", true);
		
		// If building one trio throws, the error is printed and that trio is skipped, leaving
		// fewer lizards in the pool.
		for(int i = 0; i < 30; ++i) {
			try {
				Lizard plain;
				(plain = new Lizard(gameContext, lizardTypes[0])).setKind(0);
				enqueue(plain);
				Lizard hopper;
				(hopper = new Lizard(gameContext, lizardTypes[1])).setKind(1);
				enqueue(hopper);
				Lizard pauser;
				(pauser = new Lizard(gameContext, lizardTypes[2])).setKind(2);
				enqueue(pauser);
			} catch(RuntimeException ex) {
				ex.printStackTrace();
			}
		}
		
	}
	
	/**
	 * With kind -1, kinds follow the slotFlags schedule. Otherwise it searches for that kind and
	 * gives up after getTotalCount tries, returning the last lizard taken.
	 */
	public final Actor spawn(int slot, int kind) {
		// A rejected lizard goes back to the pool and another is taken; with kind -1 this repeats
		// until the scheduled kind turns up or obtain returns null.
		Lizard lizard = (Lizard)super.obtain();
		if(kind == -1) {
			while(lizard != null) {
				if(lizard.kind == slotFlags[slotIndex]) {
					break;
				}
				
				super.release(lizard);
				lizard = (Lizard)super.obtain();
			}
			
		} else {
			int tries = 0;
			if(lizard != null) {
				while(lizard.kind != kind && tries < getTotalCount()) {
					++tries;
					super.release(lizard);
					lizard = (Lizard)super.obtain();
				}
			}
		}
		
		// The schedule index moves on only when a lizard is spawned, and each wrap to 0 draws a
		// fresh 20-slot schedule.
		if(lizard != null) {
			++slotIndex;
			slotIndex %= 20;
			if(slotIndex == 0) {
				chooseSpecialSlots();
			}
			
			lizard.setLane(slot);
			// The lane for the following spawn is chosen now, from this lane, so getNextLane can
			// report it ahead.
			nextLane = pickNextLane(slot);
			lizard.setFrame(0);
		}
		
		return lizard;
	}
	
	private int pickNextLane(int slot) {
		// The chances cascade. chanceA repeats the lane and drops by 10 on each hit. Failing that,
		// chanceB moves to the pair partner and drops by 10. Failing that, both reset and chanceC
		// or chanceD choose a lane in another pair. A roll can be negative, since nextInt() % 100
		// runs from -99 to 99. E.g. at level 1 chanceA starts at 60, so two repeats in a row lower
		// it to 40.
		int roll = gameContext.getRandom().nextInt() % 100;
		if(roll < chanceA) {
			chanceA -= 10;
			return slot;
		} else {
			chanceA = initialChanceA;
			roll = gameContext.getRandom().nextInt() % 100;
			if(roll < chanceB) {
				chanceB -= 10;
				// Shifting right then left clears the low bit, so this tests for an even slot.
				if(slot >> 1 << 1 == slot) {
					return slot + 1;
				} else {
					return slot - 1;
				}
			} else {
				chanceA = initialChanceA;
				chanceB = initialChanceB;
				roll = gameContext.getRandom().nextInt() % 100;
				if(roll < chanceC) {
					// With chanceC, lanes 0 and 1 go to 2, lane 2 to 1, lane 3 to 4, lanes 4 and 5
					// to 3, and any other value to 0.
					switch(slot >> 1) {
					case 0:
						return 2;
					case 1:
						if(slot == 2) {
							return 1;
						}

						return 4;
					case 2:
						return 3;
					default:
						return 0;
					}
				} else if(slot == 2) {
					return 0;
				} else if(slot == 3) {
					return 5;
				} else {
					if((roll = gameContext.getRandom().nextInt() % 100) < chanceD) {
						switch(slot >> 1) {
						case 0:
							return 3;
						case 2:
							return 2;
						}
					} else {
						switch(slot >> 1) {
						case 0:
							return 4;
						case 2:
							return 1;
						}
					}
					
					return 0;
				}
			}
		}
	}
	
	public final void draw(Graphics g, int cam_w, int cam_h) {
		int count = getActiveCount();
		
		int idx;
		for(idx = 0; idx < count; ++idx) {
			// Three passes draw kind 0, then kind 1, then kind 2, so kind 2 lizards are painted
			// over the others.
			if(((Lizard)super.activeActors[idx]).kind == 0) {
				((Lizard)super.activeActors[idx]).draw(g, cam_w, cam_h);
			}
		}
		
		for(idx = 0; idx < count; ++idx) {
			if(((Lizard)super.activeActors[idx]).kind == 1) {
				((Lizard)super.activeActors[idx]).draw(g, cam_w, cam_h);
			}
		}
		
		for(idx = 0; idx < count; ++idx) {
			if(((Lizard)super.activeActors[idx]).kind == 2) {
				((Lizard)super.activeActors[idx]).draw(g, cam_w, cam_h);
			}
		}
		
	}
	
	// marks random slots of the next 20 spawns for the special kinds
	private void chooseSpecialSlots() {
		// From level 6 three slots get kind 1, from level 8 two more, above level 10 one slot gets
		// kind 2, and from level 12 another. Only empty slots are marked, so at level 12 the 20
		// slots hold 5 kind 1 and 2 kind 2.
		for(int idx = 0; idx < 20; ++idx) {
			slotFlags[idx] = 0;
		}
		
		if(gameContext.level >= 6) {
			int marked = 0;
			while(true) {
				int slot = gameContext.getRandom().nextInt() % 20;
				if(marked >= 3) {
					break;
				}
				if(slotFlags[slot] == 0) {
					slotFlags[slot] = 1;
					++marked;
				}
			}
		}
		
		if(gameContext.level >= 8) {
			int marked = 0;
			while(true) {
				int slot = gameContext.getRandom().nextInt() % 20;
				if(marked >= 2) {
					break;
				}
				if(slotFlags[slot] == 0) {
					slotFlags[slot] = 1;
					++marked;
				}
			}
		}
		
		if(gameContext.level > 10) {
			int marked = 0;
			while(true) {
				int slot = gameContext.getRandom().nextInt() % 20;
				if(marked >= 1) {
					break;
				}
				if(slotFlags[slot] == 0) {
					slotFlags[slot] = 2;
					++marked;
				}
			}
		}
		
		if(gameContext.level >= 12) {
			int marked = 0;
			while(true) {
				int slot = gameContext.getRandom().nextInt() % 20;
				if(marked >= 1) {
					return;
				}
				if(slotFlags[slot] == 0) {
					slotFlags[slot] = 2;
					++marked;
				}
			}
		}
	}
	
	public final Actor findColliding(final int x, final int y, final int width, final int height) {
		int count = getActiveCount();
		
		for(int idx = 0; idx < count; ++idx) {
			Lizard lizard;
			if((lizard = (Lizard)super.activeActors[idx]).isActive()) {
				int left = lizard.getScreenLeft();
				int top = lizard.getScreenTop();
				// Only half the frame width counts: the right half on odd lanes and the left half
				// on even lanes. Finished lizards never match.
				int halfWidth = lizard.getFrameWidth() >> 1;
				int frameHeight = lizard.getFrameHeight();
				if((lizard.getLane() & 1) == 1) {
					left += halfWidth;
				}
				
				if(!lizard.finished && x < left + halfWidth && y < top + frameHeight && left < x + width && top < y + height) {
					return lizard;
				}
			}
		}
		
		return null;
	}
	
	public final int getNextLane() {
		return nextLane;
	}
	
	private void computeChances() {
		// Each chance drops by 5 per level from its level 1 value down to a floor: A 60 to 20, B
		// 80 to 30, C 90 to 35, D 100 to 40. E.g. level 5 gives 40, 60, 70 and 80.
		initialChanceA = 60 - 5 * (gameContext.level - 1);
		if(initialChanceA < 20) {
			initialChanceA = 20;
		}
		
		chanceA = initialChanceA;
		initialChanceB = 80 - 5 * (gameContext.level - 1);
		if(initialChanceB < 30) {
			initialChanceB = 30;
		}
		
		chanceB = initialChanceB;
		chanceC = 90 - 5 * (gameContext.level - 1);
		if(chanceC < 35) {
			chanceC = 35;
		}
		
		chanceD = 100 - 5 * (gameContext.level - 1);
		if(chanceD < 40) {
			chanceD = 40;
		}
	}
	
	public final void reset() {
		// The quota grows by 5 per level and is capped at 50 from level 10.
		gameContext.lizardQuota = 5 + 5 * (gameContext.level - 1);
		if(gameContext.lizardQuota > 50) {
			gameContext.lizardQuota = 50;
		}
		
		gameContext.lizardsLeft = gameContext.lizardQuota;
		// The schedule is drawn for the current level, and slotIndex restarts so spawning begins
		// at slot 0.
		chooseSpecialSlots();
		slotIndex = 0;
		computeChances();
		// The first lane is derived from a random starting lane, the same way each spawn derives
		// the next one.
		nextLane = pickNextLane(gameContext.getRandom().nextInt() % 6);
	}
	
	/**
	 * Stores each active lizard's current top and bottom through saveBounds.
	 */
	public final void refresh() {
		int count = getActiveCount();
		
		for(int idx = 0; idx < count; ++idx) {
			((Lizard)super.activeActors[idx]).saveBounds();
		}
		
	}
	
	public final void update(int elapsed) {
		int count = getActiveCount();
		
		for(int idx = 0; idx < count; ++idx) {
			Lizard lizard;
			int top = (lizard = (Lizard)super.activeActors[idx]).getScreenTop();
			int frameHeight = lizard.getFrameHeight();
			int left = lizard.getScreenLeft();
			int frameWidth = lizard.getFrameWidth();
			// A lizard is recycled once it is wholly past a canvas edge (with 15 px slack on the
			// left) and not moving up, unless it is exiting, pausing or stopped.
			if((top > gameContext.getCanvasHeight() || top + frameHeight < 0 || left > gameContext.getCanvasWidth() || left + frameWidth < -15) && lizard.getVelocityY() >= 0 && !lizard.exiting && !lizard.pausing && !lizard.stopped) {
				super.release(lizard);
				// Stepping back makes the loop examine this index again with the shortened count; the
				// released lizard itself is not entered or updated.
				--idx;
				--count;
				continue;
			}
			
			// Crossing above treeTopY calls enter on every frame, but only the first call acts.
			if(top < gameContext.treeTopY) {
				lizard.enter();
			}
			
			// When elapsed is not positive, only lizards moving on both axes are updated, by
			// -elapsed.
			if(elapsed > 0) {
				lizard.update(elapsed);
			} else if(lizard.getVelocityX() != 0 && lizard.getVelocityY() != 0) {
				lizard.update(-elapsed);
			}
		}
		
	}
}
