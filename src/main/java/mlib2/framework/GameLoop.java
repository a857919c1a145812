/*
 * Drives the game. It owns the SceneController and GameCanvas and runs one TimerTask that loops
 * while running: it passes the milliseconds since the last update to the scene controller and
 * forces a synchronous repaint. setRoot() has to come before start(), because start() initialises
 * the root. Pause and resume follow canvas visibility, and lastTime is reset on resume so hidden
 * time is not replayed. setExtraTime() lets scene-loading time be skipped.
 */
package mlib2.framework;

import game.GameMidlet;
import game.GameRoot;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;

/**
 * A single timer task spins in this loop, updating and repainting as fast as the thread allows,
 * until stop.
 */
public final class GameLoop
{
	private GameMidlet midlet;
	private SceneController sceneController;
	private GameCanvas canvas;
	private Display display;
	private Timer timer;
	private volatile boolean running;
    private long lastTime;
    /**
     * Milliseconds added to lastTime on the next tick, then cleared.
     */
    long extraTime;
    private boolean paused;
    
    public GameLoop(GameMidlet midlet, Display display)
    {
    	this.midlet = midlet;
    	this.display = display;
    	this.timer = new Timer();
    	this.running = false;
    	this.paused = false;

        this.sceneController = new SceneController(this);
        this.canvas = new GameCanvas(this, sceneController);
    
    }
    
    public final synchronized void start(int startingScene)
    {
    	this.running = true;
        this.paused = false;
        this.sceneController.init();
        this.sceneController.requestScene(startingScene);
        this.display.setCurrent(this.canvas);
        this.lastTime = System.currentTimeMillis();
        // Scheduled once with no delay. The task keeps the timer thread until running turns false.
        this.timer.schedule(new TimerTask()
        {
        	public final void run()
        	{
        		while(isRunning())
        		{
					if(!paused)
					{
						long time = System.currentTimeMillis();
						// If loading took 300 ms and 320 ms passed in real time, elapsed becomes
						// 20.
						lastTime += extraTime;
						extraTime = 0;
	                    int elapsed = (int)(time - lastTime);
	                    // A tick in the same millisecond skips the update but keeps lastTime, so
	                    // the time is counted on the next tick.
	                    if(elapsed > 0)
	                    {
	                    	sceneController.update(elapsed);
	                    	lastTime = time;
	                    }
	                    canvas.repaint();
	                    canvas.serviceRepaints();
					}
					// Gives other threads, such as the canvas event callbacks, a chance to run
					// between ticks.
					Thread.yield();
        		}
        	}
        }, 0);
    }
    
    public final synchronized void stop()
    {
    	// Cancelling does not interrupt the running task. The loop ends when running becomes false
    	// after the scene is unloaded.
    	this.timer.cancel();
    	this.sceneController.unloadScene();
    	this.running = false;
    }
	
    public final synchronized void pause()
    {
        if (!this.paused)
        {
            this.paused = true;
            this.sceneController.hideNotify();
        }
    }
    
    public final synchronized void resume()
    {
        if (this.paused)
        {
        	this.sceneController.showNotify();
            // Restarting the clock keeps the paused interval out of the next elapsed value.
            this.lastTime = System.currentTimeMillis();
            this.paused = false;
        }
    }

	public final synchronized void quit()
	{
		this.midlet.exit();
	}

	public final boolean isRunning()
	{
		return this.running;
	}
	
    public final void setRoot(GameRoot root)
    {
    	this.sceneController.setRoot(root);
    	// Also hands the scene controller to the midlet's game object.
    	this.midlet.getGame().setFramework(this.sceneController);
    }
    
    public final void setExtraTime(long extraTime)
    {
    	this.extraTime = extraTime;
    }
    
    public final GameMidlet getMidlet()
    {
    	return this.midlet;
    }
    
    public final GameCanvas getCanvas()
    {
    	return this.canvas;
    }
    
}
