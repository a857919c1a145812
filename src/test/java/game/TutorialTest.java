/*
 * Starts a game with the tutorial on and walks its seven steps: each waits until the message box
 * reaches state 3 and stepDelay has run out, shows text 57 plus the step, ignores a held key of
 * another step and advances on its own key. Skipping with the left soft key turns the tutorial
 * off, stores that in the settings and leads into level 1.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {
    @Test
    public void eachStepWaitsForItsOwnKeyAndSkippingTurnsTheTutorialOff() {
        Phone.toMainMenu(false);
        assertTrue(Phone.game().showTutorial);
        Phone.press(Phone.FIRE);
        GameScreen screen = Phone.screen();
        GameContext game = Phone.game();
        Phone.waitFor("the tutorial", () -> screen.tutorial && screen.mode == -1);
        // step: its key, a key it refuses
        int[][] steps = {{56, Phone.UP}, {Phone.UP, Phone.DOWN}, {52, Phone.RIGHT}, {Phone.LEFT, Phone.RIGHT},
            {54, Phone.LEFT}, {Phone.RIGHT, Phone.LEFT}, {53, Phone.UP}};
        for (int step = 0; step < steps.length; step++) {
            final int stage = step;
            Phone.waitFor("step " + step + " shown", () -> game.messageBox.getState() == 3 && screen.stepDelay <= 0);
            String text = game.getLocalizedText(57 + step);
            // The box's first line may hold only the start of a longer text, so a prefix is
            // checked.
            assertTrue("step " + step, text.startsWith((String) game.messageBox.lines.elementAt(0)));
            Phone.hold(steps[step][1], 300);
            Phone.sleep(200);
            assertEquals("a refused key", step, screen.tutorialStep);
            // The step's own key is held up to 15 times, 300 ms each, and the loop stops once the
            // step moves on.
            for (int tries = 0; screen.tutorialStep == stage && tries < 15; tries++) {
                Phone.hold(steps[step][0], 300);
                Phone.sleep(100);
            }
            assertEquals("its own key", step + 1, screen.tutorialStep);
        }

        // the skip soft key ends it; it turns itself off and saves that
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the tutorial's end", () -> !screen.tutorial);
        assertFalse(game.showTutorial);
        mlib2.core.DataReader settings = game.getResourceLoader().open("/settings.dat");
        settings.readBoolean();
        assertTrue(settings.readBoolean());
        assertFalse(settings.readBoolean());
        Phone.waitForPlay();
        assertEquals(1, game.levelType);
        assertEquals(1, game.level);
    }
}
