/*
 * Builds the GameContext and two screens in init, a GameScreen at index 0 and a GameMenuScreen at
 * index 1, and passes scene switches to the framework. setFramework must be called before init,
 * because GameContext's constructor reads the canvas through getFramework.
 */
package game;

import mlib2.framework.SceneController;

public final class GameRoot {
  private GameContext gameContext;
  private SceneController framework;
  private ScrollHud[] states;

  public GameRoot() {
    this.states = new ScrollHud[2];
  }

  public final void init() {
    this.gameContext = new GameContext(this);
    this.states[0] = new GameScreen(this.gameContext);
    this.states[1] = new GameMenuScreen(this.gameContext);
  }

  public final SceneController getFramework() {
    return this.framework;
  }

  public final ScrollHud getState(int index) {
    return this.states[index];
  }

  public final void setFramework(SceneController framework) {
    this.framework = framework;
  }

  public final void switchState(int index) {
    this.framework.requestScene(index);
  }
}
