package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A restart reads the saved settings back: a new GameContext is what a restart builds. */
public class SettingsTest {
    @Test
    public void savedSettingsAreReadBackInTheOrderTheyAreWritten() {
        Phone.toMainMenu(true);
        GameContext game = Phone.game();
        GameRoot root = game.getGameRoot();
        GameContext restarted = new GameContext(root);
        assertTrue(restarted.getSound().isEnabled());
        assertFalse(restarted.musicEnabled);
        assertTrue(restarted.firstRun);

        // until the tutorial has been seen, the tutorial stays on at start
        game.firstRun = false;
        game.saveSettings();
        assertTrue(new GameContext(root).firstRun);

        game.getSound().setEnabled(false);
        game.musicEnabled = true;
        game.saveSettings();
        restarted = new GameContext(root);
        assertFalse(restarted.getSound().isEnabled());
        assertTrue(restarted.musicEnabled);
        assertFalse(restarted.firstRun);
    }
}
