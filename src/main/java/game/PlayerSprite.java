package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import mlib2.utility.FixedPoint;

/**
 * Player controlled sprite reacting to input and lane changes.
 */
public final class PlayerSprite extends Actor implements FrameListener {
   /** Vertical launch speed when hopping between lanes. */
   public static final int hopSpeed = -FixedPoint.fromParts(50, 0);
   /** Speed factor applied while an item of type 5 is active. */
   public static final int bumpDelta = FixedPoint.fromParts(1, 25);
   /** Horizontal speeds for the two kinds of lane change. */
   int fastStep, slowStep;
   /** Vertical movement speeds. */
   int maxDrop, jumpLimit;
   /** Horizontal velocity saved while frozen. */
   int savedVelX;
   /** Vertical velocity saved while frozen. */
   int savedVelY;
   /** Vertical acceleration saved while frozen. */
   int savedAccelY;
   /** Frame and state saved while frozen. */
   int savedFrame, savedState;
   /** Vertical position restored when a lane change ends. */
   int savedDepth;
   /** Enables the overlay animation. */
   boolean showHalo;
   /** Animation shown while in state 11. */
   Animator bangAnim;
   /** Overlay animation. */
   Animator haloAnim;
   /** Remaining time in milliseconds for each item slot. */
   int[] slotTimers = new int[4];
   /** Lane the player was in before the last state change. */
   int previousLane;
   /** Remaining time of the post-hit timer. */
   int timeLeft;
   /** Item type held in each slot, 0 when empty. */
   int[] slotStates = new int[4];
   /** True while the player is held in the stopped state. */
   public boolean superMode;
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
      topEdge = getScreenTop();
      leftEdge = getScreenLeft();
      bottomEdge = topEdge + getFrameHeight();

      // Leaving a vertical move whose flag is already cleared resets the context's comboScore and comboCount.
      switch (oldState) {
      case 3:
         if (!rising) {
            context.comboScore = 0;
            context.comboCount = 0;
         }
         break;
      case 4:
         if (!descending) {
            context.comboScore = 0;
            context.comboCount = 0;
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
      previousLane = lane;
      switch (newState) {
      case 0:
         velocityX = 0;
         velocityY = 0;
         accelY = 0;
         setMirrored((getCurrentLane() & 1) == 0);
         animator.setFrame(0);
         break;
      case 1:
         // Both branches multiply by FRAME_STEP. The boosted branch also multiplies by bumpDelta.
         velocityY = -FixedPoint.mul(flip == 5 ? FixedPoint.mul(jumpLimit,
               GameContext.FRAME_STEP) : jumpLimit,
               flip == 5 ? bumpDelta : GameContext.FRAME_STEP);
         animator.setFrame(4);
         rising = false;
         descending = false;
         context.comboScore = 0;
         context.comboCount = 0;
         break;
      case 2:
         velocityY = FixedPoint.mul(flip == 5 ? FixedPoint.mul(jumpLimit,
               GameContext.FRAME_STEP) : jumpLimit,
               flip == 5 ? bumpDelta : GameContext.FRAME_STEP);
         animator.setFrame(8);
         rising = false;
         descending = false;
         context.comboScore = 0;
         context.comboCount = 0;
         break;
      case 3:
         setAccelY(0);
         animator.setFrame(12);
         rising = true;
         descending = false;
         if (flip == 5) {
            velocityY = FixedPoint.mul(FixedPoint.mul(maxDrop,
                  GameContext.FRAME_STEP), bumpDelta);
         } else {
            velocityY = FixedPoint.mul(maxDrop, GameContext.FRAME_STEP);
         }
         break;
      case 4:
         setAccelY(0);
         animator.setFrame(20);
         rising = false;
         descending = true;
         if (flip == 5) {
            velocityY = -FixedPoint.mul(FixedPoint.mul(maxDrop,
                  GameContext.FRAME_STEP), bumpDelta);
         } else {
            velocityY = -FixedPoint.mul(maxDrop, GameContext.FRAME_STEP);
         }
         break;
      // Hops between lanes 2k+1 and 2k+2. savedDepth keeps the start height so advance() can put
      // the sprite back on its row when the hop lands.
      case 5:
         savedDepth = posY;
         velocityX = -(flip == 5 ? FixedPoint.mul(slowStep, bumpDelta)
               : slowStep);
         // Launches upward. The accelY set on the next line pulls the sprite back down during the
         // hop.
         velocityY = hopSpeed;
         accelY = GameContext.GRAVITY;
         animator.setFrame(15);
         lane--;
         break;
      case 6:
         savedDepth = posY;
         velocityX = flip == 5 ? FixedPoint.mul(slowStep, bumpDelta)
               : slowStep;
         velocityY = hopSpeed;
         accelY = GameContext.GRAVITY;
         animator.setFrame(15);
         lane++;
         break;
      // Slides between lanes 2k and 2k+1 with no vertical motion.
      case 7:
         savedDepth = posY;
         velocityX = -(flip == 5 ? FixedPoint.mul(fastStep, bumpDelta)
               : fastStep);
         velocityY = 0;
         animator.setFrame(18);
         lane--;
         break;
      case 8:
         savedDepth = posY;
         velocityX = (flip == 5 ? FixedPoint.mul(fastStep, bumpDelta)
               : fastStep);
         velocityY = 0;
         animator.setFrame(18);
         lane++;
         break;
      }
      context.getEvents().notifyEvent(109);
   }

   /**
    * @return {@code true} if the player currently moves vertically
    */
   public final boolean isAttacking() {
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
public final void onFrameChanged(Animator animation, int entityIndex) {
      switch (entityIndex) {
      // Each callback for frame 17 or 18 mirrors the overlay, so these frames alternate facing.
      case 17:
      case 18:
         animation.setMirrored(!animation.mirrored);
         break;
      }
   }

   /**
    * Invoked by the dispatcher when a keyboard event fires.
    */
   public final void keyPressed(int keyCode) {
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
               context.comboScore = 0;
               context.comboCount = 0;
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
   public final void keyReleased(int keyCode) {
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
   public final void setSuperMode(boolean active) {
      this.superMode = active;
      if (this.superMode) {
         findItem(context.lizardQuota);

         // Velocities and acceleration are zeroed while stopped. Hop states get frame 31 and all
         // other states get frame 28.
         setStunned(true);
         if (state == 5 || state == 6) {
            setFrame(31);
         } else {
            setFrame(28);
         }
         state = 11;
         bangAnim.setFrame(0);
         context.getEvents().notifyEvent(103);
      } else {
         setStunned(true);
         context.getEvents().notifyEvent(104);
         bangAnim.setFrame(9);
      }
   }

   /**
    * Saves or restores movement values.
    * 
    * @param shouldSave
    *           {@code true} to save state
    */
   public final void setStunned(boolean shouldSave) {
      if (shouldSave) {
         // Freeze the sprite
         savedVelX = velocityX;
         velocityX = 0;
         savedVelY = velocityY;
         velocityY = 0;
         savedAccelY = accelY;
         accelY = 0;
         savedFrame = getFrame();
         savedState = getState();
      } else {
         showHalo = false;
         velocityX = savedVelX;
         velocityY = savedVelY;
         setFrame(savedFrame);
         state = savedState;
         accelY = savedAccelY;
      }
   }

   /**
    * Updates the player each frame.
    * 
    * @param ms
    *           milliseconds since the last update
    */
   public final void update(int ms) {
      // Handle the end of the post-hit timer
      if (invulnerable) {
         // Runs even while not running, so the post-hit timer ends on its own.
         timeLeft -= ms;
         if (timeLeft <= 0) {
            setPosY(context.playerTopY);
            context.getEvents().notifyEvent(105);
            invulnerable = false;
         }
      }

      // Item timers and input are frozen while stopped (state 11) or after a hit.
      if (state != 11 && running) {
         // Count down the item timers
         if (findItem(0) > 0) {
            for (int i = 0; i < 4; i++) {
               if (slotStates[i] >= 0) {
                  // Empty slots keep a timer of 0, so this check clears them again harmlessly.
                  slotTimers[i] -= ms;
               }
               // Expired slots are emptied
               if (slotTimers[i] <= 0) {
                  // The speed boost ends
                  if (slotStates[i] == 5) {
                     context.getEvents().notifyEvent(108);
                     if (state == 1) {
                        velocityY = -FixedPoint.mul(jumpLimit,
                              GameContext.FRAME_STEP);
                     } else if (state == 2) {
                        velocityY = FixedPoint.mul(jumpLimit,
                              GameContext.FRAME_STEP);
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
            if (posY >= FixedPoint.toFixed(context.playerTopY)) {
               if (canEnter(1)) {
                  setState(1);
               }
            }
         } else if ((keyMask & 2) == 2) {
            // Do not move below the screen
            if (getScreenTop() + getFrameHeight() < context
                  .getCanvasHeight()) {
               if (canEnter(2)) {
                  setState(2);
               }
            }
         } else if (descending) {
            if (state != 4 && state != 5 && state != 6
                  && state != 7 && state != 8) {
               if (posY >= FixedPoint.toFixed(context.playerTopY)) {
                  // Skips canEnter, so a descent can start from any state except a lane change or
                  // the descent itself.
                  setState(4);
               }
            }
         } else if (rising) {
            // Do not move below the screen
            if (getScreenTop() + getFrameHeight() < context
                  .getCanvasHeight()) {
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
      super.update(ms);

      if (running) {
         // A lane change is in progress
         if (velocityX != 0) {
            int from = FixedPoint.toInt(prevX);
            int to = FixedPoint.toInt(posX);

            // Stop once the target lane has been reached or passed
            if ((from - context.slotValues[lane])
                  * (to - context.slotValues[lane]) <= 0) {
               setState(0);
               // State 0 is set before the snap, so the stored edges use the position from before
               // it.
               posX = FixedPoint.toFixed(context.slotValues[lane]);
               posY = savedDepth;
            }
         }
         // Clamp at the upper limit
         if (posY <= FixedPoint.toFixed(context.playerTopY)) {
            posY = FixedPoint.toFixed(context.playerTopY);
            if (descending && state != 5 && state != 6
            && state != 7 && state != 8) {
               context.getEvents().notifyEvent(107);
               setState(3);
            }
         }
         // Reached the lower limit
         if (posY >= FixedPoint.toFixed(context.bossY)) {
            int screenX = getScreenLeft(), screenY = getScreenTop();
            int boxWidth = getFrameWidth(), boxHeight = getFrameHeight();
            if (rising) {
               int mtLeft = context.spaceship.getHeadScreenX(), mtTop = context.spaceship
               .getHeadScreenY();
               int mtWidth = context.spaceship.getHeadWidth(), mtH = context.spaceship
               .getHeadHeight();
               // Overlap with the target turns the movement around
               if (mtLeft + mtWidth >= screenX
                     && screenX + boxWidth >= mtLeft
                     && mtTop + mtH >= screenY
                     && screenY + boxHeight >= mtTop) {
                  setState(4);
                  context.getEvents().notifyEvent(107);
                  context.spaceship.showHurt();
               } else {
                  // Keep the sprite on the screen
                  if (screenY + boxHeight > context.getCanvasHeight()) {
                     context.comboScore = 0;
                     context.comboCount = 0;
                     setScreenTop(context.getCanvasHeight() - boxHeight);
                  }
               }
               rising = false;
            } else {
               // Keep the sprite on the screen
               if (!descending && screenY + boxHeight > context
                     .getCanvasHeight()) {
                  context.comboScore = 0;
                  context.comboCount = 0;
                  setScreenTop(context.getCanvasHeight() - boxHeight);
               }
            }

         }
      }
      if (showHalo) {
         haloAnim.advance(ms);
      }
      if (state == 11) {
         bangAnim.advance(ms);
      }
   }

   /**
    * Puts an item into a slot, or clears all slots.
    * 
    * @param keyIndex
    *           item type, or 0 to clear all slots
    */
   public final void startEffect(int keyIndex) {
      int slot = -1;

      // Plays the boost end sound only when clearing removes an active type 5.
      if (findItem(5) == 5 && keyIndex == 0) {
         context.getEvents().notifyEvent(108);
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
         if ((slotStates[i] == 2 || slotStates[i] == 3) && keyIndex == 2) {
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
            context.getEvents().notifyEvent(106);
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
      Animator thisFrame = null;
      if (state == 11) {
         thisFrame = bangAnim;
      } else if (showHalo) {
         thisFrame = haloAnim;
      }

      if (thisFrame != null) {
         thisFrame.draw(g, getScreenLeft() - offX + (getFrameWidth() >> 1),
               getScreenTop() - offY + (getFrameHeight() >> 1));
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
            // While a type 1 item is held, frames where nextInt() % 100 is 75 or more are
            // skipped, which makes the sprite flicker. menuOpen always draws.
            if (context.getRandom().nextInt() % 100 < 75 || context.menuOpen) {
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
   public final void drawHud(Graphics g) {
      int count = 0;
      // Count visible items
      for (int i = 0; i < 4; i++) {
         if (slotStates[i] > 1) {
            count++;
         }
      }
      // Center the icon row
      context.powerupIconX = (context.getCanvasWidth()
            - (context.powerupIconImage.getHeight() + 2)
            * count) >> 1;
      for (int i = 0, j = 0; i < 4; i++) {
         if (slotStates[i] > 1) {
            ++j;
            int iconX = 0, constraint = context.powerupIconImage.getHeight();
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
            g.setClip((j - 1) * (constraint + 2) + context.powerupIconX,
                  context.powerupIconY, constraint, constraint);
            g.drawImage(context.powerupIconImage,
                  (j - 1) * (constraint + 2) - iconX + context.powerupIconX,
                  context.powerupIconY, 0);

            // Remaining time in seconds
            context.smallDigits
            .drawNumber(g, slotTimers[i] / 1000,
                  (j - 1) * (constraint + 2) + context.powerupIconX,
                  context.powerupIconY + (context.powerupIconImage.getHeight() >> 1));
         }
      }
   }

   /**
    * Looks for a held item.
    * 
    * @param itemType
    *           item type to look for, or 0 for any
    * @return 2 if any item is held when asked for any, the type if found,
    *         else 0
    */
   public final int findItem(int itemType) {
      if (itemType == 0) {
         for (int i = 0; i < 4; i++) {
            if (slotStates[i] > 0) {
               return 2;
            }
         }
      } else {
         for (int i = 0; i < 4; i++) {
            if (slotStates[i] == itemType) {
               return itemType;
            }
         }
      }

      return 0;
   }

   /**
    * @return {@code true} if the player can currently be hit
    */
   public final boolean canBeHit() {
      int shield = -1;
      for (int i = 0; i < 4; i++) {
         if (slotStates[i] == 1) {
            shield = 1;
         }
      }
      if (context.invincible) {
         return false;
      }
      return state != 9 && shield != 1 && state != 10;
   }

   /**
    * @return bottom edge at the last state change
    */
   public final int getReachBottom() {
      return bottomEdge;
   }

   /**
    * @return lane before the last state change
    */
   public final int getPreviousLane() {
      return previousLane;
   }

   /**
    * @return screen Y at the last state change
    */
   public final int getReachTop() {
      return topEdge;
   }

   /**
    * @return current lane index
    */
   public final int getCurrentLane() {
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
public final void react(int count, int lastDeathAnim) {
      if (superMode) {
         setSuperMode(false);

         if (state == 7 || state == 8) {
            setFrame(30);
            setMirrored((lane & 1) == 0);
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

         animator.setFrame(22);

         invulnerable = true;
         this.timeLeft = 3000 / 2;

         // Throw the player off the lane
         velocityY = -FixedPoint.toFixed(70);
         accelY = GameContext.GRAVITY;

         velocityX = (lane & 1) == 0 ? -FixedPoint
               .toFixed(100)
               : FixedPoint.toFixed(100);

         if (count == 3) {
            setState(10);
         } else {
            setState(9);
         }
      }

      if (count == 2) {
         showHalo = true;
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
   public final void resetPosition() {
      showHalo = false;
      lane = previousLane = 3;
      running = true;
      animator.setFrame(0);
      setMirrored(false);
      setPosX(context.slotValues[lane]);
      velocityX = 0;
      velocityY = 0;
      accelX = 0;
      accelY = 0;
      keyMask = 0;
      rising = descending = false;
      startEffect(0);

      invulnerable = false;

      context.comboScore = 0;
      context.comboCount = 0;

      setState(0);
   }

   /**
    * Clears pending input keys.
    */
   public final void releaseKeys() {
      keyMask = 0;
      inputQueue.removeAllElements();
   }

   /**
    * Releases the animations.
    */
   public final void clearAnimation() {
      if (haloAnim != null) {
         haloAnim.setListener(null);
      }
      if (bangAnim != null) {
         bangAnim.setListener(null);
      }
      if (animator != null) {
         animator.setListener(null);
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
   public PlayerSprite(GameContext context, FrameSet sheet) {
      super(context, sheet);

      // Lane distances covered in 200 ms
      fastStep = FixedPoint.div(FixedPoint.toFixed(context.slotValues[1] - context.slotValues[0]),
            FixedPoint.toFixed(200) / 1000);
      slowStep = FixedPoint.div(FixedPoint.toFixed(context.slotValues[2] - context.slotValues[1]),
            FixedPoint.toFixed(200) / 1000);
      // Vertical range covered in 1400 ms
      maxDrop = FixedPoint.div(FixedPoint.toFixed(context.bossY - context.playerTopY),
            FixedPoint.toFixed(1400) / 1000);

      jumpLimit = maxDrop * 2 / 3;

      animator.setFrame(0);
      context.powerupIconY = (context.pixelUnit << 1)
            + context.largeDigits.digitHeight;

      haloAnim = new Animator();
      haloAnim.frameSet = context.haloSheet;
      haloAnim.setFrame(0);

      bangAnim = new Animator();
      bangAnim.frameSet = context.bangSheet;
      bangAnim.setFrame(0);

      // Set last so no frame callback reaches a partly built player.
      animator.setListener(this);
   }
}
