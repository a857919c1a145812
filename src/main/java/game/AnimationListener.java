/*
 * Callback that receives each frame an Animation finishes while advancing.
 */
package game;

public interface AnimationListener {
	void onFrameAdvanced(Animation a, int frame);
}
