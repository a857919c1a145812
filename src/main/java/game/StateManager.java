/*
 * Holds the AppFlow and two game screens at indices 0 and 1. setApp must be called before init,
 * which reads the shared context from the flow's host midlet. changeState passes the index to the
 * flow's start.
 */
package game;

import mlib2.framework.AppFlow;

/**
 * Holds the application flow, the shared game context and the game screens.
 */
public final class StateManager {
	private AppFlow app;
	private GameContext context;
	private GameScreen[] states = new GameScreen[2];
	
	public final void init() {
		context = this.getApp().getHost().getMidlet().gameLogic;
		states[0] = new LevelScene(context);
		states[1] = new GameScreen2(context);
	}

	public final AppFlow getApp() {
		return app;
	}

	public final GameScreen getState(int index) {
		return states[index];
	}

    public final void setApp(AppFlow flow) {
		app = flow;
	}

	public final void changeState(int state) {
		app.start(state);
	}
}
