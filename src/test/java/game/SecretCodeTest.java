/*
 * Enters the main menu's digit code and checks how codeIndex counts the digits: a wrong digit, or
 * one typed after inputTimer reaches 3000, sets it back to 0, while the full run 3, 4, 7, 6, 3, 9
 * sets cheatsEnabled and invincible. The options screen then shows a third toggle whose label
 * switches between texts 19 and 20 and is kept on reopening, and screen 3 holds 88 children.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SecretCodeTest {
    private static String text(TextView view) {
        return (String) view.lines.elementAt(0);
    }

    @Test
    public void theCodeResetsOnAWrongOrLateDigitAndThenUnlocksTheThirdOptionAndMoreHelp() {
        Phone.toMainMenu(false);
        GameContext game = Phone.game();
        GameMenuScreen menu = Phone.menu();
        // Char literals widen to their character codes, which MIDP uses as the number-key codes.
        Phone.pressAll('3', '4');
        Phone.waitFor("two digits", () -> menu.codeIndex == 2);
        // a wrong digit resets the code
        Phone.press('8');
        Phone.waitFor("a wrong digit", () -> menu.codeIndex == 0);
        Phone.pressAll('3', '4');
        Phone.waitFor("two digits", () -> menu.codeIndex == 2);
        // a digit more than 3 s after the last one resets it too
        menu.inputTimer = 3000;
        Phone.press('7');
        Phone.waitFor("a late digit", () -> menu.codeIndex == 0);
        Phone.pressAll('3', '4', '7', '6', '3', '9');
        Phone.waitFor("the code", () -> game.cheatsEnabled);
        assertTrue(game.invincible);

        Phone.choose(1, 8);
        assertEquals(3, menu.layout.children.size());
        assertEquals(game.getLocalizedText(19), text(menu.optionItems[2]));
        Phone.pressAll(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor("the third toggle", () -> !game.invincible);
        assertEquals(game.getLocalizedText(20), text(menu.optionItems[2]));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(6);
        Phone.choose(1, 8);
        assertEquals(game.getLocalizedText(20), text(menu.optionItems[2]));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(6);

        Phone.choose(3, 3);
        assertEquals(88, menu.layout.children.size());
        assertEquals(game.getLocalizedText(119), menu.itemLabels[43].lines.elementAt(0));
        assertFalse(menu.quitPromptOpen);
    }
}
