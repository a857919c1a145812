/*
 * Routes host events to the current GameScreen, which the StateManager looks up by id.
 * setScreenManager must run before update or start. Screen calls are synchronized and their
 * exceptions are swallowed, so a failing screen never stops the host loop. A screen switch
 * deactivates the old screen, activates the new one, and hands the time it took to the host.
 */
package mlib2.framework;

import game.GameScreen;
import game.StateManager;
import mlib2.core.ClipGraphics;

public final class AppFlow {
	   private int pendingScreen;
	   private AppHost host;
	   boolean needsRedraw;
	   private GameScreen screen;
	   private StateManager screenManager;

	   public AppFlow(AppHost appHost) {
	      this.host = appHost;
	      this.screenManager = null;
	      this.screen = null;
	      this.pendingScreen = -1;
	   }

	   public final void update() {
	      if(this.screenManager == null) {
	         System.out.println("mlib2_AppFlow.mScreenManager == null");
	      }

	      this.screenManager.init();
	   }

	   /**
	    * -1 means nothing pending.
	    */
	   public final synchronized void start(int screenId) {
	      // A request made while another is still pending is dropped; loadPending runs at once, so
	      // the pending id is normally cleared on return.
	      if(this.pendingScreen == -1) {
	         this.pendingScreen = screenId;
	         this.loadPending();
	      }

	   }

	   private synchronized void loadPending() {
	      if(this.pendingScreen != -1) {
	         try {
	            long loadTime = System.currentTimeMillis();
	            if(this.screen != null) {
	               this.screen.deactivate();
	            }

	            this.screen = this.screenManager.getState(this.pendingScreen);
	            if(this.screen != null) {
	               this.screen.activate();
	            }

	            // The load time goes to the host, which adds it to its last tick time, so a slow
	            // screen switch is not counted as elapsed game time.
	            loadTime = System.currentTimeMillis() - loadTime;
	            this.host.setExtraTime(loadTime);
	            this.needsRedraw = true;
	            this.pendingScreen = -1;
	         } catch (Throwable e) {
	            e.printStackTrace();
	            // The pending id is cleared on failure as well, so later start calls are still
	            // accepted.
	            this.pendingScreen = -1;
	         }

	      }
	   }

	   public final synchronized void stopScreen() {
	      try {
	         if(this.screen != null) {
	            this.screen.deactivate();
	         }

	         this.screen = null;
	      } catch (Throwable e) {
	      }
	   }

	   /**
	    * The host loop calls this with the milliseconds elapsed since its last tick, and that
	    * value reaches the screen's tick.
	    */
	   public final synchronized void pressKey(int value) {
	      try {
	         if(this.screen != null) {
	            this.screen.tick(value);
	         }
	      } catch (Throwable e) {
	      }
	   }

	   public final synchronized void render(ClipGraphics graphics) {
	      try {
	         if(this.screen == null) {
	            return;
	         }

	         // The full-redraw flag is true on the first render after a load, resume or markDirty,
	         // and false until the next one.
	         if(!this.needsRedraw) {
	            this.screen.onEnter(graphics, false);
	            return;
	         }

	         this.screen.onEnter(graphics, true);
	         this.needsRedraw = false;
	      } catch (Throwable e) {
	      }
	   }

	   public final synchronized void tapKey(int keyCode) {
	      try {
	         if(this.screen != null) {
	            this.screen.onPointer(keyCode);
	         }
	      } catch (Throwable e) {
	      }
	   }

	   public final synchronized void releaseKey(int keyCode) {
	      try {
	         if(this.screen != null) {
	            this.screen.onKeyReleased(keyCode);
	         }
	      } catch (Throwable e) {
	      }
	   }

	   public final synchronized void refresh() {
	      try {
	         if(this.screen != null) {
	            this.screen.onHide();
	         }
	      } catch (Throwable e) {
	      }
	   }

	   public final synchronized void resume() {
	      try {
	         if(this.screen != null) {
	            this.needsRedraw = true;
	            this.screen.onShow();
	         }
	      } catch (Throwable e) {
	      }
	   }

	   public final synchronized void shutdown() {
	      this.host.exit();
	   }

	   public final void setScreenManager(StateManager stateManager) {
	      this.screenManager = stateManager;
	   }

	   public final void markDirty() {
	      this.needsRedraw = true;
	   }

	   public final AppHost getHost() {
	      return this.host;
	   }
}
