package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules a level rests on, played on the real GameScreen. */
public class LevelRulesTest {
    /** Knocks a lizard of the given kind off with an attack from above; returns the points it gave. */
    static int knockOff(int kind) {
        final Lizard lizard = LevelTest.lizardUnderPlayer(kind, 60);
        int score = Phone.game().score;
        Phone.press(Phone.FIRE);
        Phone.settle("the lizard knocked off", () -> lizard.dying);
        return Phone.game().score - score;
    }

    @Test
    public void spawnIntervalsAndSpawnersFollowTheLevel() {
        final GameScreen s = Phone.play();
        final GameContext g = Phone.game();
        for (final int level : new int[] {3, 5, 8, 12, 14}) {
            Phone.between(() -> {
                g.level = level - 1;
                g.ready = true;
            });
            Phone.waitFor("the results", () -> s.mode == -3 && s.velocity == mlib2.utility.FixedPoint.toFixed(100));
            Phone.press(Phone.FIRE);
            Phone.waitFor("the intro of level " + level, () -> s.entering);
            Phone.play();
            assertEquals(level, g.level);
            assertEquals(Math.max(1250, 2250 - (level - 1) * 83), s.lizardInterval);
            assertEquals(Math.max(4000, 12000 - ((level - 4) >> 1) * 500), s.chargeInterval);
            assertEquals(Math.min(50, 5 * level), g.lizardsLeft);
            if (level >= 8) {
                assertEquals(Math.min(35, 25 + (level - 8) * 5), g.spaceship.baseShotChance);
            }
            if (level >= 12) {
                assertEquals(8000 - (level - 12) * 200, s.shooterInterval);
            }
            final int[] timers = {s.itemTimer, s.chargeTimer, s.enemyTimer, s.shooterTimer};
            boolean[] runs = {level >= 3, level > 4, level > 5, level >= 12};
            Phone.sleep(300);
            int[] now = {s.itemTimer, s.chargeTimer, s.enemyTimer, s.shooterTimer};
            for (int i = 0; i < 4; i++) {
                assertEquals("level " + level + " spawner " + i, runs[i], now[i] != timers[i]);
            }
        }
    }

    @Test
    public void pointsChainIntoCombosWithinOneAttackAndItemsMultiplyThem() {
        Phone.play();
        final GameContext g = Phone.game();
        final Lizard[] lizards = new Lizard[2];
        lizards[0] = LevelTest.lizardUnderPlayer(0, 60);
        Phone.between(() -> {
            g.score = 0;
            g.maxCombo = 0;
            g.maxComboScore = 0;
            lizards[1] = (Lizard) g.timer.spawn(3, 0);
            lizards[1].setPosY(g.player.getPosY() + 110);
        });
        Phone.press(Phone.FIRE);
        Phone.settle("both lizards knocked off", () -> lizards[0].dying && lizards[1].dying);
        assertEquals(100 + 200, g.score);
        assertEquals(2, g.maxCombo);
        assertEquals(300, g.maxComboScore);
        final Lizard lizard = LevelTest.lizardUnderPlayer(0, 60);
        Phone.between(() -> {
            g.score = 0;
            g.player.startEffect(2);
        });
        Phone.press(Phone.FIRE);
        Phone.settle("the lizard knocked off", () -> lizard.dying);
        assertEquals(2 * 100, g.score);
        Phone.press(Phone.FIRE);
        Phone.settle("the attack to stop", () -> !g.player.isAttacking());
        assertEquals(0, g.comboScore);
        assertEquals(0, g.comboCount);
    }

    @Test
    public void anExtraLifeComesEvery200000PointsUpToFourLives() {
        Phone.play();
        final GameContext g = Phone.game();
        Phone.between(() -> {
            g.lives = 2;
            g.difficulty = 1;
            g.score = 199_850;
        });
        knockOff(0);
        assertEquals(2, g.lives);
        knockOff(0);
        assertEquals(3, g.lives);
        assertTrue(Phone.screen().lifeGained);
        Phone.between(() -> g.score = 399_900);
        knockOff(0);
        assertEquals(4, g.lives);
        Phone.between(() -> g.score = 599_900);
        knockOff(0);
        assertEquals(4, g.lives);
        assertEquals(4, g.difficulty);
    }

    @Test
    public void aLizardReachingAPlayerWhoIsNotAttackingCostsALifeAndAnEscapeCosts200DownToZero() {
        final GameScreen s = Phone.play();
        final GameContext g = Phone.game();
        final Lizard lizard = LevelTest.lizardUnderPlayer(0, 40);
        Phone.between(() -> g.lives = 3);
        Phone.settle("the player hurt", () -> g.player.getState() == 9);
        assertTrue(lizard.dying);
        Phone.settle("a life lost", () -> g.lives == 2);
        assertFalse(s.gameOver);
        LevelTest.lizardUnderPlayer(-1, 0);
        Phone.between(() -> {
            g.score = 100;
            ((Lizard) g.timer.spawn(0, 0)).setPosY(g.fontLineHeight + 10);
        });
        Phone.settle("the lizard to escape", () -> g.score == 0);
        assertEquals(2, g.lives);
    }

    @Test
    public void theLevelEndsWhenTheLastLizardIsKnockedOff() {
        final GameScreen s = Phone.play();
        final GameContext g = Phone.game();
        Phone.between(() -> g.lizardsLeft = 2);
        knockOff(0);
        assertEquals(1, g.lizardsLeft);
        assertNotEquals(-3, s.mode);
        knockOff(0);
        assertEquals(0, g.lizardsLeft);
        Phone.settle("the results", () -> s.mode == -3);
    }
}
