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
        press(sound ? FIRE : RIGHT_SOFT);
        waitFor("the loading steps", () -> menu().screenId == 11 && menu().loadStep == 55 && menu().mode == -1);
        press(FIRE);
        waitForScreen(6);
    }

    /** Presses a key and keeps it down (no release). */
    static void hold(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** From the main menu: moves to the top, down to item n, chooses it and waits for its screen. */
    static void choose(int item, int screenId) {
        pressAll(UP, UP, UP, UP, UP);
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitForScreen(screenId);
    }

    /** Whether the game's sound manager has a sound playing (the Sound stand-in keeps its state). */
    static boolean soundPlaying() {
        try {
            java.lang.reflect.Field field = mlib2.utility.SoundManager.class.getDeclaredField("sounds");
            field.setAccessible(true);
            for (com.nokia.mid.sound.Sound sound : (com.nokia.mid.sound.Sound[]) field.get(game().getSound())) {
                if (sound != null && sound.getState() == com.nokia.mid.sound.Sound.SOUND_PLAYING) {
                    return true;
                }
            }
            return false;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Holds a key down for the given time, as a player does to climb up or down. */
    static void hold(int key, int millis) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        sleep(millis);
        display.keyReleased(key);
    }

    /** From a fresh phone or the main menu: Play with the tutorial off, then waits until the level runs. */
    static GameScreen play() {
        if (midlet == null) {
            toMainMenu(true);
        }
        if (menu().screenId == 6) {
            waitForScreen(6);
            startGame();
        }
        final GameScreen s = screen();
        settle("a level in play", () -> s.mode == -1 && !s.entering && !game().menuOpen && game().levelType == 1
                && s.statusText != null && s.statusText.length() > 0);
        return s;
    }

    /** Runs a set-up between two ticks, keys and paints of the game loop. */
    static void between(Runnable setUp) {
        synchronized (game().getGameRoot().getFramework()) {
            setUp.run();
        }
    }

    /** Waits as waitFor does, then until the game loop has finished the tick that got there. */
    static void settle(String what, BooleanSupplier done) {
        waitFor(what, done);
        between(() -> { });
    }

    /** From the main menu: starts a new game with the tutorial off and waits for level play. */
    static void startGame() {
        game().showTutorial = false;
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
        between(() -> {
            game().lives = 1;
            game().player.react(0, 4);
        });
    }

    /** Saves a score table as name entry does: scores step, 2 * step, ... named p1, p2, ... */
    static void saveScores(int count, int step) {
        HighScoreTable table = new HighScoreTable();
        for (int i = 1; i <= count; i++) {
            table.add(i * step, "p" + i);
        }
        mlib2.core.DataWriter writer = new mlib2.core.DataWriter();
        table.save(writer);
        mlib2.core.RecordStorage.save("/scores.dat", writer);
    }
}
