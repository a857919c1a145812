package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NameEntryTest {
    private static String savedTable() {
        HighScoreTable table = new HighScoreTable();
        table.load(Phone.game().getResourceLoader().open("/scores.dat"));
        StringBuffer rows = new StringBuffer();
        for (int i = 0; i < table.getCount(); i++) {
            rows.append(table.getName(i)).append('=').append(table.getScore(i)).append(' ');
        }
        return rows.toString().trim();
    }

    /** Game over with a score of 5900, then yes at the continue prompt. */
    private static void gameOverAndContinue() {
        Phone.between(() -> Phone.game().score = 5900);
        Phone.loseLastLife();
        Phone.waitFor("the continue prompt", () -> Phone.screen().askingContinue);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void aFieldWithNoLengthLimitTakesLettersAndSpaces() {
        Phone.start();
        TextInput field = new TextInput(Phone.game());
        field.setFont(new BitmapFont("/font_lilo.png", "/font_lilo.dat"));
        field.onShow();
        for (int key : new int[] {50, 42, 53}) {
            field.isPressed(key);
        }
        assertEquals("a j", field.getText());
    }

    @Test
    public void aRankingScoreIsNamedSavedAndShownAtItsRank() {
        Phone.toMainMenu(false);
        Phone.saveScores(10, 1000);
        Phone.startGame();
        GameMenuScreen menu = Phone.menu();
        gameOverAndContinue();
        Phone.waitForScreen(7);
        String score = String.valueOf(Phone.game().score);
        assertEquals(score, menu.promptValue);

        // one letter between spaces is too short once trimmed: text 50, then back to the field
        Phone.pressAll(42, 50, 42, Phone.FIRE);
        Phone.waitFor("the too-short popup", () -> menu.subState == 1);
        assertEquals("a", menu.nameField.getText());
        assertTrue(Phone.game().getLocalizedText(50).startsWith((String) menu.popupLines.elementAt(0)));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the name field", () -> menu.subState == 0);

        // multi-tap letters, '#' for a capital, '*' for a space, left deletes
        Phone.pressAll(Phone.LEFT, 42, 35, 53, 54, 54, 54, 52, 52, 54, 54, 50, Phone.LEFT, 42);
        Phone.waitFor("the typed name", () -> " John ".equals(menu.nameField.getText()));
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(4);
        String table = "p10=10000 p9=9000 p8=8000 p7=7000 p6=6000 John=" + score + " p5=5000 p4=4000 p3=3000 p2=2000";
        assertEquals(table, savedTable());
        assertEquals("John", menu.scoreRows[5].line1);
        assertEquals(score, menu.scoreRows[5].line2);

        // back from the table goes on with the continued game
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPlay();
        assertEquals(2, Phone.screen().continues);

        // the field takes eight letters at most; back on the name entry skips it and saves nothing
        gameOverAndContinue();
        Phone.waitForScreen(7);
        Phone.pressAll(50, 51, 52, 53, 54, 55, 56, 57, 50, Phone.LEFT);
        Phone.waitFor("eight letters, less the deleted one", () -> "adgjmpt".equals(menu.nameField.getText()));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(4);
        assertEquals(table, savedTable());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPlay();

        // after the secret code a ranking score opens no name entry and saves nothing
        Phone.game().cheatsEnabled = true;
        Phone.game().invincible = true;
        gameOverAndContinue();
        Phone.waitFor("the continued game", () -> Phone.screen().continues == 0);
        Phone.waitForPlay();
        assertEquals(4, menu.screenId);
        assertEquals(table, savedTable());
    }
}
