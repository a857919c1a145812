package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class GameOverTest {
    @Test
    public void gameOverOffersTheContinuesLeftThenEndsOnTheScoreTable() {
        Phone.toMainMenu(false);
        Phone.startGame();
        GameScreen screen = Phone.screen();
        GameContext game = Phone.game();
        int level = game.level;
        game.score = 0;
        Phone.loseLastLife();
        Phone.waitFor("game over", () -> screen.gameOver);
        assertEquals(0, game.lives);
        assertEquals("0", screen.finalScoreText);
        assertFalse(screen.askingContinue);
        Phone.waitFor("the continue prompt", () -> screen.askingContinue);
        assertEquals("3", screen.continuesText);

        // yes: the same level again, with a fresh score and lives, one continue fewer
        game.score = 0;
        Phone.press(Phone.FIRE);
        Phone.waitForPlay();
        assertEquals(level, game.level);
        assertEquals(4, game.lives);
        assertEquals(0, game.score);
        assertEquals(2, screen.continues);

        // no: the game ends on the score table, and back goes to the menu
        screen.continues = 1;
        game.score = 0;
        Phone.loseLastLife();
        Phone.waitFor("the continue prompt", () -> screen.askingContinue);
        assertEquals("1", screen.continuesText);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(4);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(6);

        // a new game has three continues again; with none left game over goes straight to the table
        Phone.startGame();
        assertEquals(3, screen.continues);
        screen.continues = 0;
        game.score = 0;
        Phone.loseLastLife();
        Phone.waitForScreen(4);
        assertFalse(screen.askingContinue);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(6);
    }
}
