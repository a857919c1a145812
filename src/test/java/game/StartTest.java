/*
 * Starts the game with sound on and checks that the main menu lists texts 1, 0, 2, 3, 122 and 5 in
 * that order, that text 1 is Play, and that the arrows sit at 0 and 3.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void theGameStartsThroughTheLoadingStepsToTheMainMenu() {
        Phone.toMainMenu(true);
        GameContext game = Phone.game();
        int[] ids = {1, 0, 2, 3, 122, 5};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(game.getLocalizedText(ids[i]), Phone.menu().menuItems[i].lines.elementAt(0));
        }
        assertEquals("Play", game.getLocalizedText(1));
        assertEquals(0, Phone.menu().leftArrow);
        assertEquals(3, Phone.menu().rightArrow);
    }
}
