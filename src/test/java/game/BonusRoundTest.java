package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BonusRoundTest {
    @Test
    public void afterTheSecretCodeDebugKeysReachTheBonusRoundAndItsPerfectBonus() {
        Phone.toMainMenu(false);
        Phone.pressAll(51, 52, 55, 54, 51, 57);
        Phone.waitFor("the secret code", () -> Phone.game().cheatsEnabled);
        Phone.startGame();
        GameScreen screen = Phone.screen();
        GameContext game = Phone.game();

        // 3 adds a life up to four, 9 fills the meter into super mode, 7 brings no item on level 1
        Phone.between(() -> game.lives = 2);
        Phone.pressAll(51, 51, 51, 57, 55);
        Phone.waitFor("super mode", () -> game.player.superMode);
        assertEquals(4, game.lives);
        assertEquals(30, screen.meter);
        assertEquals(0, screen.itemPool.getActiveCount());

        // # ends the level four levels on: level 6 is the bonus round, 30 seconds and 10 hits
        Phone.press(35);
        Phone.waitFor("the results", () -> screen.mode == -3);
        assertEquals(6, game.level);
        Phone.waitFor("the bonus round", () -> game.levelType == 2 && screen.bonusStarted);
        assertEquals(10, screen.bonusTarget);
        assertTrue(screen.bonusTimeLeft > 25000 && screen.bonusTimeLeft <= 30000);
        int[] before = new int[1];
        Phone.between(() -> {
            before[0] = game.score;
            screen.bonusHits = 10;
            screen.bonusTimeLeft = 100;
        });
        Phone.waitFor("the round's results", () -> screen.mode == -3);
        assertEquals(2, screen.bonusGoals);
        String goal = game.getLocalizedText(26) + 10000;
        assertEquals((" 10/10" + goal).toUpperCase(), screen.hitsText);
        assertEquals((" 30/30" + goal).toUpperCase(), screen.timeText);
        int bonus = game.score - before[0];
        assertTrue("bonus " + bonus, bonus >= 70000 && bonus < 80000);

        // the same level comes back as a normal one; 0 ends it one level further on
        Phone.press(Phone.FIRE);
        Phone.waitForPlay();
        assertEquals(1, game.levelType);
        assertEquals(6, game.level);
        Phone.press(48);
        Phone.waitFor("the results", () -> screen.mode == -3);
        assertEquals(8, game.level);

        // 7 drops an item past level 1, * ends the level where it is
        Phone.press(Phone.FIRE);
        Phone.waitForPlay();
        int items = screen.itemPool.getActiveCount();
        Phone.press(55);
        Phone.waitFor("an item", () -> screen.itemPool.getActiveCount() > items);
        Phone.press(42);
        Phone.waitFor("the results", () -> screen.mode == -3);
        assertEquals(9, game.level);
    }
}
