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
        assertFalse(restarted.tutorialSeen);
        assertTrue(restarted.showTutorial);

        // until the tutorial has been seen, the tutorial stays on at start
        game.showTutorial = false;
        game.saveSettings();
        assertTrue(new GameContext(root).showTutorial);

        game.getSound().setEnabled(false);
        game.tutorialSeen = true;
        game.saveSettings();
        restarted = new GameContext(root);
        assertFalse(restarted.getSound().isEnabled());
        assertTrue(restarted.tutorialSeen);
        assertFalse(restarted.showTutorial);
    }
}
