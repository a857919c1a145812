package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import mlib2.framework.AppHost;

/**
 * Top-level midlet controlling the framework and state manager.
 */
public class GameMidlet extends MIDlet {
   /** Application display wrapper. */
   private AppHost framework;
   /** Game screen manager. */
   private StateManager screen;
   /** Central game context. */
   public GameContext gameLogic = null;
   
   /**
    * Stops the application entirely.
    */
   public final void quit() {
      try {
         destroyApp(true);
      } catch (MIDletStateChangeException exception) {
         exception.printStackTrace();
      }
      notifyDestroyed();
   }
   
   /**
    * Stops the framework loop. Calls here come both from the platform and from quit(), which then
    * reports the destruction itself.
    */
   protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
      framework.stop();
   }
   
   /** Creates the midlet and builds the framework. */
   public GameMidlet() {
      // The host needs the display before any screen can be attached, so it is built first.
      framework = new AppHost(this, Display.getDisplay(this));
      screen = new StateManager();
      framework.setScreen(screen);
      // Built last so the context gets the manager that is already attached to the framework.
      gameLogic = new GameContext(screen);
   }
   
   /**
    * @return result of the game context's loading step
    */
   public final boolean isFinished() {
      return gameLogic.advanceLoad();
   }
   
   protected void pauseApp() {
      framework.pause();
   }
   
   /**
    * The first start launches the framework loop. A later start after pauseApp only resumes it, so
    * the loop is never started twice.
    */
   protected void startApp() throws MIDletStateChangeException {
      if (!framework.isRunning()) {
         framework.start(1);
      } else {
         framework.resume();
      }
   }
   
   /**
    * @return reference to the screen manager
    */
   public final StateManager getScreen() {
      return screen;
   }
}
