/*
 * Sits between the loop, the canvas and the current scene. It asks the GameRoot for a scene object
 * by number and forwards updates, painting, keys and visibility changes to the active scene. Its
 * event methods are synchronized, so loop-thread updates and canvas callbacks do not interleave,
 * and most catch every Throwable so a failing scene does not end the loop. The dirty flag requests
 * one full paint, paint(painter, true), after a load, a resume or markDirty().
 */
package mlib2.framework;

import game.ScrollHud;
import game.GameRoot;
import mlib2.core.Painter;

public final class SceneController
{
	private GameLoop loop;
	private GameRoot root;
	private ScrollHud activeScene;
	private int pendingScene;
	boolean dirty;
	
	public SceneController(GameLoop loop)
	{
		this.loop = loop;
		this.root = null;
		this.activeScene = null;
		this.pendingScene = -1;
	}
	
	public final void init()
	{
		// The root must be set through setRoot before this is called.
		this.root.init();
	}
	
	public final synchronized void requestScene(int scene)
	{
		// A request is dropped while another is pending.
		if(this.pendingScene == -1)
		{
			this.pendingScene = scene;
			// Loading runs at once on the caller's thread. Because the lock is reentrant and
			// pendingScene is only cleared at the end, a request made from a scene's onExit or
			// init during this load is dropped.
			this.loadPendingScene();
		}
	}
	
	private synchronized void loadPendingScene()
	{
		if(this.pendingScene != -1)
		{
			try
			{
				long start = System.currentTimeMillis();
				if(this.activeScene != null)
				{
					// The old scene is left before the new one is fetched and initialized.
					this.activeScene.onExit();
				}
				// The root may return null. Every forwarded event then does nothing until a later
				// request loads a scene.
				this.activeScene = this.root.getState(pendingScene);
				if(this.activeScene != null)
				{
					this.activeScene.init();
				}
				long finish = System.currentTimeMillis();
				// loading time is added to the loop clock so it is not counted as elapsed game time
				this.loop.setExtraTime(finish - start);
				this.dirty = true;
				this.pendingScene = -1;
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
				// On failure only the request is cleared. activeScene keeps whatever was assigned
				// before the throw, and neither the extra time nor dirty is set.
				this.pendingScene = -1;
			}
		}
	}

	public final synchronized void unloadScene()
	{
		try
		{
            if (this.activeScene != null)
                this.activeScene.onExit();
            // If onExit throws, this line is skipped and the scene stays active.
            this.activeScene = null;
		}
		catch (Throwable ex)
		{			
		}
	}
	
	public final synchronized void update(int elapsed)
	{
		try
		{
			if(this.activeScene != null)
			{
				this.activeScene.update(elapsed);
			}
		}
		catch(Throwable ex)
		{
		}
	}
	
	public final synchronized void render(Painter painter)
	{
		try
		{
            if (this.activeScene != null)
            {
                // The flag is cleared only after a full paint, so a paint that throws is retried
                // as a full paint.
                if (!this.dirty)
                {
                    this.activeScene.paint(painter, false);
                }
                else
                {
                	this.activeScene.paint(painter, true);
                    this.dirty = false;
                }
            }
        }
        catch (Throwable ex)
        {
        }
    }

	public final synchronized void keyPressed(int keyCode)
	{
		try
		{
			if(this.activeScene != null)
			{
				this.activeScene.keyPressed(keyCode);
			}
		}
		catch(Throwable ex)
		{
		}
	}

	public final synchronized void keyReleased(int keyCode)
	{
        try
        {
            if (this.activeScene != null)
            {
                this.activeScene.keyReleased(keyCode);
            }
        }
        catch (Throwable ex)
        {
        }
	}

	public final synchronized void hideNotify()
	{
		try
		{
            if (this.activeScene != null)
            {
                this.activeScene.onHide();
            }
        }
        catch (Throwable ex)
        {
        }
    }

    public final synchronized void showNotify()
    {
        try
        {
            if (this.activeScene != null)
            {
                // Set before onResume so the first paint after returning redraws everything.
                this.dirty = true;
                this.activeScene.onResume();
            }
        }
        catch (Throwable ex)
        {
        }
    }

	public final synchronized void quit()
	{
		this.loop.quit();
	}

	public final void setRoot(GameRoot root)
	{
		this.root = root;
	}


	public final void markDirty()
	{
		this.dirty = true;
	}

	public final GameLoop getLoop()
	{
		return this.loop;
	}
	

}
