package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import mlib2.framework.GameLoop;

/**
 * Top-level midlet controlling the framework and state manager.
 */
public class GameMidlet extends MIDlet {
   /** Application display wrapper. */
   private GameLoop framework;
   /** Game screen manager. */
   private GameRoot screen;
   
   /**
    * Stops the application entirely.
    */
   public final void exit() {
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
      framework = new GameLoop(this, Display.getDisplay(this));
      screen = new GameRoot();
      framework.setRoot(screen);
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
   public final GameRoot getGame() {
      return screen;
   }
}
