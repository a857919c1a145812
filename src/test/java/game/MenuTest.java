/*
 * Drives the main menu through the real screens. Each test opens an item, waits for its effect,
 * and checks GameMenuScreen fields or the saved settings and score files. It then goes back to
 * screen 6, so the next test starts on the menu again.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mlib2.core.DataReader;
import mlib2.core.DataWriter;
import mlib2.core.RecordStorage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The main menu's jobs, played through the real screens. Keys reach the screen on the emulator's
 * event thread, so each step waits for its effect. The back soft key reaches the screens as -6.
 */
public class MenuTest {
    private static final int BACK = Phone.RIGHT_SOFT;

    @BeforeClass
    public static void answerNoToSound() {
        // Runs once for the whole class and answers no to sound. The first test checks that
        // choice, and the others start on the menu this leaves.
        Phone.toMainMenu(false);
    }

    private static String text(TextView view) {
        return (String) view.lines.elementAt(0);
    }

    @Test
    public void noToTheSoundQuestionTurnsSoundOffAndSavesIt() {
        GameContext game = Phone.game();
        assertFalse(game.getSound().isEnabled());
        // The first boolean in settings.dat is the sound setting.
        DataReader saved = game.getResourceLoader().open("/settings.dat");
        assertFalse(saved.readBoolean());
    }

    @Test
    public void optionsToggleAndSaveAtOnceAndBackReturns() {
        GameContext game = Phone.game();
        Phone.choose(1, 8);
        GameMenuScreen menu = Phone.menu();
        assertEquals(2, menu.layout.children.size());
        // Sound is off, so its label shows text 16. After fire it shows 14.
        assertEquals(game.getLocalizedText(16), text(menu.optionItems[0]));
        Phone.press(Phone.FIRE);
        Phone.waitFor("sound on", () -> game.getSound().isEnabled());
        assertEquals(game.getLocalizedText(14), text(menu.optionItems[0]));
        boolean tutorial = game.showTutorial;
        Phone.pressAll(Phone.DOWN, Phone.FIRE);
        Phone.waitFor("tutorial toggled", () -> game.showTutorial != tutorial);
        assertEquals(game.getLocalizedText(tutorial ? 18 : 17), text(menu.optionItems[1]));
        DataReader saved = game.getResourceLoader().open("/settings.dat");
        // Sound is the first boolean and the tutorial flag the third. Both toggles are already
        // saved when the file is read straight after them.
        assertTrue(saved.readBoolean());
        saved.readBoolean();
        assertEquals(!tutorial, saved.readBoolean());
        Phone.press(BACK);
        Phone.waitForScreen(6);
    }

    @Test
    public void helpScrollsWithUpDownAndWhileHeld() {
        Phone.choose(3, 3);
        GameMenuScreen menu = Phone.menu();
        assertEquals(74, menu.layout.children.size());
        assertEquals(0, menu.layout.scrollOffset);
        Phone.hold(Phone.DOWN);
        Phone.waitFor("scrolling down while held", () -> menu.layout.scrollOffset < -50);
        Phone.release(Phone.DOWN);
        // A lastKey of 999 marks that no key is held. The offset must then stay still for 100 ms,
        // which shows that scrolling happens only while a key is down.
        Phone.waitFor("release", () -> menu.lastKey == 999);
        int stopped = menu.layout.scrollOffset;
        Phone.sleep(100);
        assertEquals(stopped, menu.layout.scrollOffset);
        Phone.hold(Phone.UP);
        Phone.waitFor("scrolling up while held", () -> menu.layout.scrollOffset > stopped);
        Phone.release(Phone.UP);
        Phone.press(BACK);
        Phone.waitForScreen(6);
    }

    @Test
    public void aboutShowsItsTitleAndTheTextWithTheVersion() {
        GameContext game = Phone.game();
        Phone.choose(4, 1);
        GameMenuScreen menu = Phone.menu();
        assertEquals("About", menu.screenTitle);
        String version = Phone.start().getAppProperty("MIDlet-Version");
        // The fourth line of text 123 must read Version with the MIDlet-Version property, and the
        // about view must contain that line.
        assertEquals("Version " + version, game.getLocalizedText(123).split("\n")[3]);
        assertTrue(menu.aboutText.lines.contains("Version " + version));
        Phone.press(BACK);
        Phone.waitForScreen(6);
    }

    @Test
    public void highScoresShowTheEmptyTextThenTheSavedRowsBestFirst() {
        GameContext game = Phone.game();
        Phone.choose(2, 4);
        GameMenuScreen menu = Phone.menu();
        assertEquals(1, menu.layout.children.size());
        assertEquals(game.getLocalizedText(121), menu.noScoresLabel.lines.elementAt(0));
        // the text fits, so down at its end is left to the screen
        Phone.between(() -> assertFalse(menu.layout.keyPressed(Phone.DOWN)));
        Phone.press(BACK);
        Phone.waitForScreen(6);
        // Only ten rows are shown, best first: p12 with 120 heads the list and the tenth row has
        // 30.
        Phone.saveScores(12, 10);
        Phone.choose(2, 4);
        assertEquals(10, menu.layout.children.size());
        assertEquals("p12", menu.scoreRows[0].line1);
        assertEquals("120", menu.scoreRows[0].line2);
        assertEquals("30", menu.scoreRows[9].line2);
        Phone.press(BACK);
        Phone.waitForScreen(6);
        // Saving an empty DataWriter clears scores.dat, so later tests see no scores.
        RecordStorage.save("/scores.dat", new DataWriter());
    }

    @Test
    public void backAndTheExitItemAskToQuitAndNoReturnsToTheMenu() {
        GameContext game = Phone.game();
        GameMenuScreen menu = Phone.menu();
        // Back opens the quit question, whose first line is text 10, and back again answers no.
        // Five downs and fire reach the Exit item, which asks the same question.
        Phone.press(BACK);
        Phone.waitFor("the quit question", () -> menu.quitPromptOpen);
        assertEquals(game.getLocalizedText(10), menu.quitLines.elementAt(0));
        Phone.press(BACK);
        Phone.waitFor("no", () -> !menu.quitPromptOpen);
        Phone.pressAll(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor("the quit question from the Exit item", () -> menu.quitPromptOpen);
        Phone.press(BACK);
        Phone.waitFor("no", () -> !menu.quitPromptOpen);
    }

    @Test
    public void hidingPausesTheMenuAndShowingResumesItsMusic() throws Exception {
        GameContext game = Phone.game();
        GameMenuScreen menu = Phone.menu();
        // Sound is switched on so the menu music plays. pauseApp must pause the menu and stop the
        // music, and startApp must resume both. Sound is switched off again afterwards.
        game.getSound().setEnabled(true);
        Phone.waitFor("menu music", Phone::soundPlaying);
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(menu.paused);
        assertFalse(Phone.soundPlaying());
        MIDletBridge.getMIDletAccess().startApp();
        assertFalse(menu.paused);
        assertTrue(Phone.soundPlaying());
        game.getSound().setEnabled(false);
    }
}
