package game;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode, with record stores in memory, and plays
 * it as a player would: keys go to the phone's current screen, and time passes on the game loop.
 * Each test class runs in a JVM of its own (see pom.xml), so each starts a fresh phone.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static GameMidlet midlet;

    static synchronized GameMidlet start() {
        if (midlet == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "game.GameMidlet"});
            midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    static GameMenuScreen menu() {
        return (GameMenuScreen) start().getGame().getState(1);
    }

    static GameScreen screen() {
        return (GameScreen) start().getGame().getState(0);
    }

    static GameContext game() {
        return menu().game;
    }

    /** Presses and releases a key on the phone's keypad. */
    static void press(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
    }

    static void pressAll(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Waits until the menu shows the given screen and has settled on it. */
    static void waitForScreen(final int screenId) {
        waitFor("menu screen " + screenId, () -> menu().screenId == screenId && menu().mode == -1);
    }

    /** From a fresh start: answers the sound question, waits for loading, opens the main menu. */
    static void toMainMenu(boolean sound) {
        start();
        waitForScreen(10);
        press(sound ? FIRE : LEFT_SOFT);
        waitFor("the loading steps", () -> menu().screenId == 11 && menu().loadStep == 55 && menu().mode == -1);
        press(FIRE);
        waitForScreen(6);
    }

    /** Holds a key down on the keypad for the given time, then lets it go. */
    static void hold(int key, int millis) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        sleep(millis);
        display.keyReleased(key);
    }

    /** Runs a step on the game's state while the game loop is held, as a loop callback would. */
    static void onLoop(Runnable step) {
        synchronized (game().getGameRoot().getFramework()) {
            step.run();
        }
    }

    /** From the main menu: starts a new game with the tutorial off and waits for level play. */
    static void startGame() {
        game().firstRun = false;
        press(FIRE);
        waitFor("the game screen", () -> menu().screenId == 12);
        waitForPlay();
    }

    static void waitForPlay() {
        waitFor("level play", () -> {
            synchronized (game().getGameRoot().getFramework()) {
                return screen().mode == -1 && !screen().entering && !screen().gameOver;
            }
        });
    }

    /** With one life left, the player is hit as a lizard hits it, and loses that life. */
    static void loseLastLife() {
        onLoop(() -> {
            game().lives = 1;
            game().player.react(0, 4);
        });
    }
}
