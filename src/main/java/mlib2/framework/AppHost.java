/*
 * Owns the display, canvas, AppFlow and a Timer. start schedules one task that loops while
 * running: it measures the milliseconds since lastTime, hands them to AppFlow, and repaints the
 * canvas synchronously. pause and resume toggle a flag, and resume resets lastTime so paused time
 * is never counted. setScreen must come before start, because start initialises the screen
 * manager.
 */
package mlib2.framework;

import game.GameMidlet;
import game.StateManager;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;

public final class AppHost {
   /**
    * Read by the timer thread without holding the lock.
    */
   private volatile boolean running;
   private GameCanvas canvas;
   private boolean paused;
   long extraTime;
   private Display display;
   private AppFlow appFlow;
   private long lastTime;
   private Timer timer;
   private GameMidlet midlet;

   public AppHost(GameMidlet gameMidlet, Display currentDisplay) {
      this.midlet = gameMidlet;
      this.display = currentDisplay;
      this.timer = new Timer();
      this.running = false;
      this.paused = false;
      this.appFlow = new AppFlow(this);
      this.canvas = new GameCanvas(this, this.appFlow);
      System.out.println((new StringBuffer()).append(this.canvas.getWidth()).append("  ").append(this.canvas.getHeight()).append("").toString());
      this.canvas.getWidth();
      this.canvas.getHeight();
   }

   public final synchronized void start(int screenId) {
      this.running = true;
      this.paused = false;
      this.appFlow.update();
      this.appFlow.start(screenId);
      this.display.setCurrent(this.canvas);
      this.lastTime = System.currentTimeMillis();
      // With a delay of 0 the task runs once and keeps the whole loop inside it.
      this.timer.schedule(new TimerTask() {
         private AppHost host = AppHost.this;

         // Loops inside one scheduled task until stop, yielding between passes instead of
         // sleeping; while paused it neither ticks nor paints.
         public final void run() {
            while(host.isRunning()) {
               if(!AppHost.isPausedOf(host)) {
                  long now = System.currentTimeMillis();
                  // skip time spent loading a screen
                  AppHost.addTimeTo(host, host.extraTime);
                  host.extraTime = 0L;
                  int elapsed;
                  // Load time shifts lastTime forward first: with lastTime=1000, extraTime=300 and
                  // now=1450, lastTime becomes 1300 and elapsed is 150. If elapsed is not
                  // positive, no tick runs and lastTime keeps the shifted value.
                  if((elapsed = (int)(now - AppHost.lastTimeOf(host))) > 0) {
                     AppHost.appFlowOf(host).pressKey(elapsed);
                     AppHost.setLastTimeOf(host, now);
                  }

                  AppHost.canvasOf(host).repaint();
                  AppHost.canvasOf(host).serviceRepaints();
               }

               Thread.yield();
            }
         }
      }, 0L);
   }

   public final synchronized void stop() {
      // Timer.cancel does not interrupt a task that is already running; the loop ends because
      // running is set to false.
      this.timer.cancel();
      this.appFlow.stopScreen();
      this.running = false;
   }

   public final synchronized void pause() {
      if(!this.paused) {
         this.paused = true;
         this.appFlow.refresh();
      }

   }

   public final synchronized void resume() {
      if(this.paused) {
         this.appFlow.resume();
         // Restarting the clock here keeps the paused span out of the next elapsed value.
         this.lastTime = System.currentTimeMillis();
         this.paused = false;
      }

   }

   public final synchronized void exit() {
      this.midlet.quit();
   }

   public final boolean isRunning() {
      return this.running;
   }

   public final void setScreen(StateManager screenManager) {
      this.appFlow.setScreenManager(screenManager);
      this.midlet.getScreen().setApp(this.appFlow);
   }

   public final void setExtraTime(long time) {
      this.extraTime = time;
   }

   public final GameMidlet getMidlet() {
      return this.midlet;
   }

   public final GameCanvas getCanvas() {
      return this.canvas;
   }

   static boolean isPausedOf(AppHost appHost) {
      return appHost.paused;
   }

   static long addTimeTo(AppHost appHost, long time) {
      return appHost.lastTime = appHost.lastTime + time;
   }

   static long lastTimeOf(AppHost appHost) {
      return appHost.lastTime;
   }

   static AppFlow appFlowOf(AppHost appHost) {
      return appHost.appFlow;
   }

   static long setLastTimeOf(AppHost appHost, long time) {
      return appHost.lastTime = time;
   }

   static GameCanvas canvasOf(AppHost appHost) {
      return appHost.canvas;
   }
}
