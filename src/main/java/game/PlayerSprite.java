package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import mlib2.utility.FixedMath;

/**
 * Player controlled sprite reacting to input and lane changes.
 */
public final class PlayerSprite extends Sprite implements AnimationListener {
   /** Vertical launch speed when hopping between lanes. */
   public static final int hopSpeed = -FixedMath.fromParts(50, 0);
   /** Speed factor applied while an item of type 5 is active. */
   public static final int bumpDelta = FixedMath.fromParts(1, 25);
   /** Horizontal speeds for the two kinds of lane change. */
   int fastStep, slowStep;
   /** Vertical movement speeds. */
   int maxDrop, jumpLimit;
   /** Horizontal velocity saved while frozen. */
   int savedVelY;
   /** Vertical velocity saved while frozen. */
   int savedLimit;
   /** Vertical acceleration saved while frozen. */
   int savedVelX;
   /** Frame and state saved while frozen. */
   int savedState, savedAction;
   /** Vertical position restored when a lane change ends. */
   int savedDepth;
   /** Enables the overlay animation. */
   boolean showMain;
   /** Animation shown while in state 11. */
   Animation deathAnim;
   /** Overlay animation. */
   Animation mainAnim;
   /** Remaining time in milliseconds for each item slot. */
   int[] slotTimers = new int[4];
   /** Lane the player was in before the last state change. */
   int lastRow;
   /** Remaining time of the post-hit timer. */
   int timeLeft;
   /** Item type held in each slot, 0 when empty. */
   int[] slotStates = new int[4];
   /** True while the player is held in the stopped state. */
   public boolean active;
   /** True while the player reacts to input. */
   boolean running;
   /** True while the post-hit timer runs. */
   boolean invulnerable;
   /** Current movement state. */
   int state;
   /** Bit mask of held keys. */
   int keyMask;
   /** Buffered lane change requests. */
   Vector inputQueue = new Vector(5);
   /** Set while moving down. */
   boolean descending;
   /** Set while moving up. */
   boolean rising;
   /** Current lane. */
   int lane;
   /** Screen Y at the last state change. */
   int topEdge;
   /** Bottom edge at the last state change. */
   int bottomEdge;

   /**
    * Helper method for changing states.
    */
   private void applyTransition(int oldState, int newState) {
      topEdge = getScreenY();
      depth = getScreenX();
      bottomEdge = topEdge + getFrameHeight();

      // Leaving a vertical move whose flag is already cleared resets the owner's ammo and level.
      switch (oldState) {
      case 3:
         if (!rising) {
            owner.ammo = 0;
            owner.level = 0;
         }
         break;
      case 4:
         if (!descending) {
            owner.ammo = 0;
            owner.level = 0;
         }
         break;
      }

      // Check whether an item of type 5 is active
      int flip = -1;
      // Any slot holding type 5 scales every speed set below by bumpDelta.
      for (int i = 0; i < 4; i++) {
         if (slotStates[i] == 5) {
            flip = 5;
         }
      }
      lastRow = lane;
      switch (newState) {
      case 0:
         velX = 0;
         velY = 0;
         accelY = 0;
         setFlipX((getLane() & 1) == 0);
         animation.setFrame(0);
         break;
      case 1:
         // Both branches multiply by TotalKeys. The boosted branch also multiplies by bumpDelta.
         velY = -FixedMath.mul(flip == 5 ? FixedMath.mul(jumpLimit,
               GameContext.TotalKeys) : jumpLimit,
               flip == 5 ? bumpDelta : GameContext.TotalKeys);
         animation.setFrame(4);
         rising = false;
         descending = false;
         owner.ammo = 0;
         owner.level = 0;
         break;
      case 2:
         velY = FixedMath.mul(flip == 5 ? FixedMath.mul(jumpLimit,
               GameContext.TotalKeys) : jumpLimit,
               flip == 5 ? bumpDelta : GameContext.TotalKeys);
         animation.setFrame(8);
         rising = false;
         descending = false;
         owner.ammo = 0;
         owner.level = 0;
         break;
      case 3:
         setAccelY(0);
         animation.setFrame(12);
         rising = true;
         descending = false;
         if (flip == 5) {
            velY = FixedMath.mul(FixedMath.mul(maxDrop,
                  GameContext.TotalKeys), bumpDelta);
         } else {
            velY = FixedMath.mul(maxDrop, GameContext.TotalKeys);
         }
         break;
      case 4:
         setAccelY(0);
         animation.setFrame(20);
         rising = false;
         descending = true;
         if (flip == 5) {
            velY = -FixedMath.mul(FixedMath.mul(maxDrop,
                  GameContext.TotalKeys), bumpDelta);
         } else {
            velY = -FixedMath.mul(maxDrop, GameContext.TotalKeys);
         }
         break;
      // Hops between lanes 2k+1 and 2k+2. savedDepth keeps the start height so advance() can put
      // the sprite back on its row when the hop lands.
      case 5:
         savedDepth = posY;
         velX = -(flip == 5 ? FixedMath.mul(slowStep, bumpDelta)
               : slowStep);
         // Launches upward. The accelY set on the next line pulls the sprite back down during the
         // hop.
         velY = hopSpeed;
         accelY = GameContext.FRAME_DELAY;
         animation.setFrame(15);
         lane--;
         break;
      case 6:
         savedDepth = posY;
         velX = flip == 5 ? FixedMath.mul(slowStep, bumpDelta)
               : slowStep;
         velY = hopSpeed;
         accelY = GameContext.FRAME_DELAY;
         animation.setFrame(15);
         lane++;
         break;
      // Slides between lanes 2k and 2k+1 with no vertical motion.
      case 7:
         savedDepth = posY;
         velX = -(flip == 5 ? FixedMath.mul(fastStep, bumpDelta)
               : fastStep);
         velY = 0;
         animation.setFrame(18);
         lane--;
         break;
      case 8:
         savedDepth = posY;
         velX = (flip == 5 ? FixedMath.mul(fastStep, bumpDelta)
               : fastStep);
         velY = 0;
         animation.setFrame(18);
         lane++;
         break;
      }
      owner.getSoundPlayer().play(109);
   }

   /**
    * @return {@code true} if the player currently moves vertically
    */
   public final boolean isMoving() {
      return rising || descending;
   }

   /**
    * Checks whether the current state allows a switch to the given state.
    */
private boolean canEnter(int newState) {
      switch (state) {
      case 0:
         switch (newState) {
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
            return true;
         }
         break;
      case 1:
         switch (newState) {
         case 0:
         case 2:
         case 3:
         case 5:
         case 6:
         case 7:
         case 8:
            return true;
         }
         break;
      case 2:
         switch (newState) {
         case 0:
         case 1:
         case 3:
         case 5:
         case 6:
         case 7:
         case 8:
            return true;
         }
         break;
      case 3:
      case 4:
         switch (newState) {
         case 0:
         case 1:
         case 2:
         case 5:
         case 6:
         case 7:
         case 8:
            return true;
         }
         break;
         // No switch while changing lanes
      case 5:
      case 6:
      case 7:
      case 8:
      default:
         break;
      }
      return false;
   }

   /**
    * Receives callbacks for animation frames.
    */
public final void onFrameAdvanced(Animation animation, int entityIndex) {
      switch (entityIndex) {
      // Each callback for frame 17 or 18 mirrors the overlay, so these frames alternate facing.
      case 17:
      case 18:
         animation.setFlipX(!animation.flipX);
         break;
      }
   }

   /**
    * Invoked by the dispatcher when a keyboard event fires.
    */
   public final void onKeyPressed(int keyCode) {
      if (running) {
         switch (keyCode) {
         case -4:
         case 54:
            if ((keyMask & 8) == 0) {
               keyMask |= 8;
               // Up to three lane changes are buffered
               if (inputQueue.size() < 3) {
                  inputQueue.addElement(new Integer(-4));
               }
            }
            return;
         case -3:
         case 52:
            if ((keyMask & 4) == 0) {
               keyMask |= 4;
               // Up to three lane changes are buffered
               if (inputQueue.size() < 3) {
                  inputQueue.addElement(new Integer(-3));
               }
            }
            return;
         case -2:
         case 56:
            keyMask |= 2;
            return;
            // Toggles vertical movement
         case -5:
         case 53:
            keyMask |= 0x10;
            if (rising) {
               rising = false;
            } else if (descending) {
               descending = false;
               rising = false;
               if (canEnter(0)) {
                  setState(0);
               }
            } else {
               rising = true;
            }
            if (!rising && !descending) {
               owner.ammo = 0;
               owner.level = 0;
            }
            return;
         case -1:
         case 50:
            keyMask |= 1;
            return;
         }
      }
   }

   /**
    * Clears key bits when keys are released.
    */
   public final void onKeyReleased(int keyCode) {
      switch (keyCode) {
      case -4:
      case 54:
         keyMask &= ~8;
         break;
      case -3:
      case 52:
         keyMask &= ~4;
         break;
      case -2:
      case 56:
         keyMask &= ~2;
         break;
      case -1:
      case 50:
         keyMask &= ~1;
         break;
      case -5:
      case 53:
         keyMask &= ~0x10;
         break;
      }
   }

   /**
    * Switches the stopped state on or off.
    * 
    * @param active
    *           {@code true} to stop the player
    */
   public final void setActive(boolean active) {
      this.active = active;
      if (this.active) {
         findSlotType(owner.pendingSlot);

         // Velocities and acceleration are zeroed while stopped. Hop states get frame 31 and all
         // other states get frame 28.
         saveOrRestoreMotion(true);
         if (state == 5 || state == 6) {
            setFrame(31);
         } else {
            setFrame(28);
         }
         state = 11;
         deathAnim.setFrame(0);
         owner.getSoundPlayer().play(103);
      } else {
         saveOrRestoreMotion(true);
         owner.getSoundPlayer().play(104);
         deathAnim.setFrame(9);
      }
   }

   /**
    * Saves or restores movement values.
    * 
    * @param shouldSave
    *           {@code true} to save state
    */
   public final void saveOrRestoreMotion(boolean shouldSave) {
      if (shouldSave) {
         // Freeze the sprite
         savedVelY = velX;
         velX = 0;
         savedLimit = velY;
         velY = 0;
         savedVelX = accelY;
         accelY = 0;
         savedState = getFrame();
         savedAction = getState();
      } else {
         showMain = false;
         velX = savedVelY;
         velY = savedLimit;
         setFrame(savedState);
         state = savedAction;
         accelY = savedVelX;
      }
   }

   /**
    * Updates the player each frame.
    * 
    * @param ms
    *           milliseconds since the last update
    */
   public final void advance(int ms) {
      // Handle the end of the post-hit timer
      if (invulnerable) {
         // Runs even while not running, so the post-hit timer ends on its own.
         timeLeft -= ms;
         if (timeLeft <= 0) {
            setY(owner.yPos);
            owner.getSoundPlayer().play(105);
            invulnerable = false;
         }
      }

      // Item timers and input are frozen while stopped (state 11) or after a hit.
      if (state != 11 && running) {
         // Count down the item timers
         if (findSlotType(0) > 0) {
            for (int i = 0; i < 4; i++) {
               if (slotStates[i] >= 0) {
                  // Empty slots keep a timer of 0, so this check clears them again harmlessly.
                  slotTimers[i] -= ms;
               }
               // Expired slots are emptied
               if (slotTimers[i] <= 0) {
                  // The speed boost ends
                  if (slotStates[i] == 5) {
                     owner.getSoundPlayer().play(108);
                     if (state == 1) {
                        velY = -FixedMath.mul(jumpLimit,
                              GameContext.TotalKeys);
                     } else if (state == 2) {
                        velY = FixedMath.mul(jumpLimit,
                              GameContext.TotalKeys);
                     }
                  }
                  slotStates[i] = 0;
               }
            }
         }

         // Interpret the input queue
         if (inputQueue.size() > 0) {
            switch (((Integer) inputQueue.firstElement()).intValue()) {
            case -4:
               if (lane < 5) {
                  // From an even lane, moving right is a slide and moving left is a hop. From an
                  // odd lane it is the reverse.
                  if ((lane & 1) == 0) {
                     if (canEnter(8)) {
                        setState(8);
                        inputQueue.removeElementAt(0);
                     }
                  } else if (canEnter(6)) {
                     setState(6);
                     inputQueue.removeElementAt(0);
                  }
               } else {
                  inputQueue.removeElementAt(0);
               }
               break;
            case -3:
               if (lane > 0) {
                  if ((lane & 1) == 0) {
                     if (canEnter(5)) {
                        setState(5);
                        inputQueue.removeElementAt(0);
                     }
                  } else if (canEnter(7)) {
                     setState(7);
                     inputQueue.removeElementAt(0);
                  }
               } else {
                  inputQueue.removeElementAt(0);
               }
               break;
            }
         }

         // Held keys and the vertical movement flags select the state
         if ((keyMask & 1) == 1) {
            if (posY >= FixedMath.toFixed(owner.yPos)) {
               if (canEnter(1)) {
                  setState(1);
               }
            }
         } else if ((keyMask & 2) == 2) {
            // Do not move below the screen
            if (getScreenY() + getFrameHeight() < owner
                  .getScreenHeight()) {
               if (canEnter(2)) {
                  setState(2);
               }
            }
         } else if (descending) {
            if (state != 5 && state != 6
                  && state != 7 && state != 8) {
               if (posY >= FixedMath.toFixed(owner.yPos)) {
                  // Skips canEnter, so a descent can start from any state except a lane change.
                  setState(4);
               }
            }
         } else if (rising) {
            // Do not move below the screen
            if (getScreenY() + getFrameHeight() < owner
                  .getScreenHeight()) {
               if (canEnter(3)) {
                  setState(3);
               }
            }
         } else {
            if (canEnter(0)) {
               setState(0);
            }
         }
      }

      int prevX = posX;
      super.advance(ms);

      if (running) {
         // A lane change is in progress
         if (velX != 0) {
            int from = FixedMath.toInt(prevX);
            int to = FixedMath.toInt(posX);

            // Stop once the target lane has been reached or passed
            if ((from - owner.keyPressCounts[lane])
                  * (to - owner.keyPressCounts[lane]) <= 0) {
               setState(0);
               // State 0 is set before the snap, so the stored edges use the position from before
               // it.
               posX = FixedMath.toFixed(owner.keyPressCounts[lane]);
               posY = savedDepth;
            }
         }
         // Clamp at the upper limit
         if (posY <= FixedMath.toFixed(owner.yPos)) {
            posY = FixedMath.toFixed(owner.yPos);
            if (descending && state != 5 && state != 6
            && state != 7 && state != 8) {
               owner.getSoundPlayer().play(107);
               setState(3);
            }
         }
         // Reached the lower limit
         if (posY >= FixedMath.toFixed(owner.xPos)) {
            int screenX = getScreenX(), screenY = getScreenY();
            int boxWidth = getFrameWidth(), boxHeight = getFrameHeight();
            if (rising) {
               int mtLeft = owner.menu.getLeft(), mtTop = owner.menu
               .getTop();
               int mtWidth = owner.menu.getWidth(), mtH = owner.menu
               .getHeight();
               // Overlap with the target turns the movement around
               if (mtLeft + mtWidth >= screenX
                     && screenX + boxWidth >= mtLeft
                     && mtTop + mtH >= screenY
                     && screenY + boxHeight >= mtTop) {
                  setState(4);
                  owner.getSoundPlayer().play(107);
                  owner.menu.activateShield();
               } else {
                  // Keep the sprite on the screen
                  if (screenY + boxHeight > owner.getScreenHeight()) {
                     owner.ammo = 0;
                     owner.level = 0;
                     setGroundY(owner.getScreenHeight() - boxHeight);
                  }
               }
               rising = false;
            } else {
               // Keep the sprite on the screen
               if (!descending && screenY + boxHeight > owner
                     .getScreenHeight()) {
                  owner.ammo = 0;
                  owner.level = 0;
                  setGroundY(owner.getScreenHeight() - boxHeight);
               }
            }

         }
      }
      if (showMain) {
         mainAnim.advance(ms);
      }
      if (state == 11) {
         deathAnim.advance(ms);
      }
   }

   /**
    * Puts an item into a slot, or clears all slots.
    * 
    * @param keyIndex
    *           item type, or 0 to clear all slots
    */
   public final void spawnSlot(int keyIndex) {
      int slot = -1;

      // Plays the boost end sound only when clearing removes an active type 5.
      if (findSlotType(5) == 5 && keyIndex == 0) {
         owner.getSoundPlayer().play(108);
      }

      if (keyIndex == 0) {
         for (int i = 0; i < 4; i++) {
            slotTimers[i] = 0;
            slotStates[i] = 0;
         }
         return;
      }

      // First empty slot
      for (int i = 0; i < 4; i++) {
         if (slotStates[i] == 0) {
            slot = i;
            break;
         }
      }
      // Items of type 2 stack in their existing slot
      for (int i = 0; i < 4; i++) {
         if (slotStates[i] == 2 && keyIndex == 2) {
            slot = i;
            break;
         }
      }

      if (slot >= 0) {
         switch (keyIndex) {
         case 1:
            slotTimers[slot] = 2000;
            slotStates[slot] = 1;
            break;
            // Each further pickup raises the level and shortens the timer
         case 2:
            if (slotStates[slot] == 0) {
               slotStates[slot] = 2;
               slotTimers[slot] = 10000;
            } else if (slotStates[slot] == 2) {
               slotStates[slot] = 3;
               slotTimers[slot] = 6000;
            } else if (slotStates[slot] == 3) {
               slotStates[slot] = 4;
               slotTimers[slot] = 4000;
            }
            break;
         case 5:
            slotTimers[slot] = 20000;
            slotStates[slot] = 5;
            owner.getSoundPlayer().play(106);
            break;
         case 6:
            slotTimers[slot] = 5000;
            slotStates[slot] = 6;
            break;
         }
      }
   }

   /**
    * Draws the player and the active overlay animation.
    * 
    * @param g
    *           graphics context
    * @param offX
    *           horizontal camera offset
    * @param offY
    *           vertical camera offset
    */
   public final void draw(Graphics g, int offX, int offY) {
      Animation thisFrame = null;
      if (state == 11) {
         thisFrame = deathAnim;
      } else if (showMain) {
         thisFrame = mainAnim;
      }

      if (thisFrame != null) {
         thisFrame.draw(g, getScreenX() - offX + (getFrameWidth() >> 1),
               getScreenY() - offY + (getFrameHeight() >> 1));
      }

      if (state != 10) {
         // The sprite flickers while an item of type 1 is held
         int potential = -1;
         for (int i = 0; i < 4; i++) {
            if (slotStates[i] == 1) {
               potential = 1;
            }
         }
         switch (potential) {
         case 1:
            // While a type 1 item is held, frames where nextRandom() % 100 is 75 or more are
            // skipped, which makes the sprite flicker. Fullscreen always draws.
            if (owner.nextRandom() % 100 < 75 || owner.fullscreen) {
               super.draw(g, offX, offY);
            }
            break;
         default:
            super.draw(g, offX, offY);
            break;
         }
      }
   }

   /**
    * Draws icons for held items in the HUD.
    * 
    * @param g
    *           graphics context
    */
   public final void drawSlotIcons(Graphics g) {
      int count = 0;
      // Count visible items
      for (int i = 0; i < 4; i++) {
         if (slotStates[i] > 1) {
            count++;
         }
      }
      // Center the icon row
      owner.selectedItem = (owner.getScreenWidth()
            - (owner.hudImage15.getHeight() + 2)
            * count) >> 1;
      for (int i = 0, j = 0; i < 4; i++) {
         if (slotStates[i] > 1) {
            ++j;
            int iconX = 0, constraint = owner.hudImage15.getHeight();
            // Pick the icon from the strip
            if (slotStates[i] == 6) {
               iconX = 0;
            }
            if (slotStates[i] == 5) {
               iconX = constraint;
            }
            if (slotStates[i] == 2 || slotStates[i] == 3
                  || slotStates[i] == 4) {
               iconX = constraint << 1;
            }
            // The clip shows one icon. The strip is shifted left by iconX: type 6 is at 0, type 5
            // at one side, and types 2 to 4 at two sides.
            g.setClip((j - 1) * (constraint + 2) + owner.selectedItem,
                  owner.stage, constraint, constraint);
            g.drawImage(owner.hudImage15,
                  (j - 1) * (constraint + 2) - iconX + owner.selectedItem,
                  owner.stage, 0);

            // Remaining time in seconds
            owner.rightButton
            .drawNumber(g, slotTimers[i] / 1000,
                  (j - 1) * (constraint + 2) + owner.selectedItem,
                  owner.stage + (owner.hudImage15.getHeight() >> 1));
         }
      }
   }

   /**
    * Looks for a held item.
    * 
    * @param currentKeys
    *           item type to look for, or 0 for any
    * @return 2 if any item is held when asked for any, the type if found,
    *         else 0
    */
   public final int findSlotType(int currentKeys) {
      if (currentKeys == 0) {
         for (int i = 0; i < 4; i++) {
            if (slotStates[i] > 0) {
               return 2;
            }
         }
      } else {
         for (int i = 0; i < 4; i++) {
            if (slotStates[i] == currentKeys) {
               return currentKeys;
            }
         }
      }

      return 0;
   }

   /**
    * @return {@code true} if the player can currently be hit
    */
   public final boolean isVulnerable() {
      int shield = -1;
      for (int i = 0; i < 4; i++) {
         if (slotStates[i] == 1) {
            shield = 1;
         }
      }
      if (owner.hitsDisabled) {
         return false;
      }
      return state != 9 && shield != 1 && state != 10;
   }

   /**
    * @return bottom edge at the last state change
    */
   public final int getBottomEdge() {
      return bottomEdge;
   }

   /**
    * @return lane before the last state change
    */
   public final int getLastRow() {
      return lastRow;
   }

   /**
    * @return screen Y at the last state change
    */
   public final int getTopEdge() {
      return topEdge;
   }

   /**
    * @return current lane index
    */
   public final int getLane() {
      return lane;
   }

   /**
    * @return current player state
    */
   public final int getState() {
      return state;
   }

   /**
    * Handles a hit on the player.
    * 
    * @param count
    *           hit type
    * @param lastDeathAnim
    *           code selecting the stop frame
    */
public final void onAction(int count, int lastDeathAnim) {
      if (active) {
         setActive(false);

         if (state == 7 || state == 8) {
            setFrame(30);
            setFlipX((lane & 1) == 0);
         } else if (state == 5 || state == 6) {
            setFrame(30);
         } else {
            switch (lastDeathAnim) {
            case 4:
            case 7:
               setFrame(22);
               break;
            case 5:
            case 6:
               setFrame(25);
               break;
            }
         }

         state = 11;
      } else {
         // Stop all input and movement
         running = false;
         rising = false;
         descending = false;

         animation.setFrame(22);

         invulnerable = true;
         this.timeLeft = 3000 / 2;

         // Throw the player off the lane
         velY = -FixedMath.toFixed(70);
         accelY = GameContext.FRAME_DELAY;

         velX = (lane & 1) == 0 ? -FixedMath
               .toFixed(100)
               : FixedMath.toFixed(100);

         if (count == 3) {
            setState(10);
         } else {
            setState(9);
         }
      }

      if (count == 2) {
         showMain = true;
      }
   }

   /**
    * Transitions the player into a new state.
    * 
    * @param newState
    *           target state
    */
   private void setState(int newState) {
      applyTransition(state, newState);
      state = newState;
   }

   /**
    * Re-initializes the player for a new game.
    */
   public final void reset() {
      showMain = false;
      lane = lastRow = 3;
      running = true;
      animation.setFrame(0);
      setFlipX(false);
      setX(owner.keyPressCounts[lane]);
      velX = 0;
      velY = 0;
      accelX = 0;
      accelY = 0;
      keyMask = 0;
      rising = descending = false;
      spawnSlot(0);

      invulnerable = false;

      owner.ammo = 0;
      owner.level = 0;

      setState(0);
   }

   /**
    * Clears pending input keys.
    */
   public final void clearInputs() {
      keyMask = 0;
      inputQueue.removeAllElements();
   }

   /**
    * Releases the animations.
    */
   public final void clearAnimation() {
      if (mainAnim != null) {
         mainAnim.clearListener();
      }
      if (deathAnim != null) {
         deathAnim.clearListener();
      }
      if (animation != null) {
         animation.clearListener();
      }
      // Only a hint to the VM once the listener links are dropped.
      System.gc();
   }

   /**
    * Constructs the player and calculates movement speeds.
    * 
    * @param context
    *           GameContext that provides configuration and helpers
    */
   public PlayerSprite(GameContext context, SpriteSheet sheet) {
      super(context, sheet);

      // Lane distances covered in 200 ms
      fastStep = FixedMath.div(FixedMath.toFixed(owner.keyPressCounts[1] - owner.keyPressCounts[0]),
            FixedMath.toFixed(200) / 1000);
      slowStep = FixedMath.div(FixedMath.toFixed(owner.keyPressCounts[2] - owner.keyPressCounts[1]),
            FixedMath.toFixed(200) / 1000);
      // Vertical range covered in 1400 ms
      maxDrop = FixedMath.div(FixedMath.toFixed(owner.xPos - owner.yPos),
            FixedMath.toFixed(1400) / 1000);

      jumpLimit = maxDrop * 2 / 3;

      animation.setFrame(0);
      owner.stage = (owner.keys << 1)
            + owner.leftButton.trimLeft;

      mainAnim = new Animation();
      mainAnim.sheet = owner.swordSheet;
      mainAnim.setFrame(0);

      deathAnim = new Animation();
      deathAnim.sheet = owner.bodySheet;
      deathAnim.setFrame(0);

      // Set last so no frame callback reaches a partly built player.
      animation.setListener(this);
   }
}
