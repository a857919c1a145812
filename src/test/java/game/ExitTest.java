/*
 * Checks that answering yes to the main menu's quit question with fire ends the MIDlet. After the
 * MIDlet ends, the game loop must no longer run and no sound may play. The test waits for the menu
 * music first, so that the stop is really observed.
 */
package game;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void yesToTheQuitQuestionStopsTheSoundAndEndsTheMidlet() {
        Phone.toMainMenu(true);
        GameMenuScreen menu = Phone.menu();
        Phone.waitFor("menu music", Phone::soundPlaying);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the quit question", () -> menu.quitPromptOpen);
        Phone.press(Phone.FIRE);
        // notifyDestroyed hands the phone back to the emulator's launcher
        Phone.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
        assertFalse(Phone.start().getGame().getFramework().getLoop().isRunning());
        assertFalse(Phone.soundPlaying());
    }
}
