/*
 * Provides the full-screen canvas. paint() hands a wrapped Graphics to SceneController.render(),
 * runs System.gc() every 20th paint, and overlays three static text lines on a black box. Key
 * events reach the scene controller only while the canvas is visible, with the two soft-key codes
 * exchanged when Settings.swapSoftKeys is set. hideNotify() and showNotify() pause and resume the
 * GameLoop once per change of visibility.
 */
package mlib2.framework;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

import mlib2.core.Painter;
import mlib2.core.Settings;

public final class GameCanvas extends FullCanvas
{
	private static int lineCount = 3;
    /**
     * Shared by all instances. A null entry is skipped when drawing.
     */
    private static String[] lines = new String[lineCount];
    private GameLoop loop;
    private SceneController sceneController;
    private boolean visible;
    int frameCount = 0;
    
	public GameCanvas(GameLoop loop, SceneController sceneController)
	{
		this.loop = loop;
		this.sceneController = sceneController;
		this.visible = true;
	}
	
	protected final void paint(Graphics g)
	{
		Painter painter = Painter.wrap(g);
        this.sceneController.render(painter);
        this.frameCount++;
        // frameCount cycles through 0 to 19, so garbage collection runs on one paint in 20.
        this.frameCount %= 20;
        if (frameCount == 0)
            System.gc();

        // text overlay drawn on a black box in the top left corner
        int maxLineWidth = 0;
        for (int i = 0; i < lineCount; i++)
        {
            int lineWidth = 0;
            if (lines[i] != null && lines[i] != "")
                lineWidth = g.getFont().stringWidth(lines[i]);
            if (maxLineWidth < lineWidth)
                maxLineWidth = lineWidth;
        }
        if (lineCount > 0 && maxLineWidth > 0)
        {
            g.setColor(0);
            // The box is as tall as all three lines whatever their content: with a 12-pixel font
            // it is 36 pixels high and as wide as the longest line.
            g.fillRect(0, 0, maxLineWidth, g.getFont().getHeight() * lineCount);
            g.setColor(0xFFFFFF);
            for (int i = 0; i < lineCount; i++)
                if (lines[i] != null)
                    g.drawString(lines[i], 0, i * g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }
	
	protected final void keyPressed(int keyCode)
	{
		// Key events that arrive while hidden are dropped.
		if(!visible) return;
		
        if (Settings.swapSoftKeys)
        {
            if (keyCode == -6)
                keyCode = -7;
            else if (keyCode == -7)
                keyCode = -6;
        }
        sceneController.keyPressed(keyCode);
    }

	protected final void keyReleased(int keyCode)
	{
		if(!visible) return;
		sceneController.keyReleased(keyCode);
    }

	protected final void hideNotify()
	{
        // The flag makes repeated hide notifications pause only once. showNotify() mirrors this
        // for resume.
        if (visible)
        {
            visible = false;
            loop.pause();
        }
    }

	protected final void showNotify()
	{
        if(!visible)
        {
            this.visible = true;
            this.loop.resume();
        }
    }
	
}
