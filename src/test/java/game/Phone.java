package game;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test run in MicroEmulator's headless mode, with record stores in
 * memory, and drives it as a player would: key presses go through the canvas' controller.
 */
final class Phone {
    private static GameMidlet midlet;

    static synchronized GameMidlet start() {
        if (midlet == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "game.GameMidlet"});
            midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }
}
