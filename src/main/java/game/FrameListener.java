/*
 * Callback that Animator.advance makes with the index of the frame being left, before it moves to
 * the next frame.
 */
package game;

public interface FrameListener {
  void onFrameChanged(Animator animator, int frameIndex);
}
