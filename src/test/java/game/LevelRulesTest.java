/*
 * Tests the rules a level rests on, on the live GameScreen. Each test changes GameContext and
 * screen fields inside Phone.between, presses keys, then waits with Phone.settle or Phone.waitFor
 * for the running loop to show the effect. LevelTest's helpers place the player and lizards.
 * knockOff and obstacle here give a lizard's points and an obstacle of a chosen type. Each test
 * begins with Phone.play.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The rules a level rests on, played on the real GameScreen. */
public class LevelRulesTest {
    /** Knocks a lizard of the given kind off with an attack from above; returns the points it gave. */
    static int knockOff(int kind) {
        // The lizard sits 60 pixels below the player. The score is read after the loop has marked
        // the lizard dying, so the difference is exactly the points it gave.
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
        // A level is reached by setting the one before it and flagging it finished. The results
        // screen then advances it by one when fire is pressed, and the wait also requires velocity
        // to be back at toFixed(100) first.
        for (final int level : new int[] {3, 5, 8, 12, 14}) {
            Phone.between(() -> {
                g.level = level - 1;
                g.levelFinished = true;
            });
            Phone.waitFor("the results", () -> s.mode == -3 && s.velocity == mlib2.utility.FixedPoint.toFixed(100));
            Phone.press(Phone.FIRE);
            Phone.waitFor("the intro of level " + level, () -> s.entering);
            Phone.play();
            assertEquals(level, g.level);
            // Level 8 gives max(1250, 2250 - 7*83 = 1669) = 1669, a charge interval of 12000 -
            // 2*500 = 11000 and 40 lizards. Level 14 gives 1250, 12000 - 5*500 = 9500 and 50
            // lizards.
            assertEquals(Math.max(1250, 2250 - (level - 1) * 83), s.lizardInterval);
            assertEquals(Math.max(4000, 12000 - ((level - 4) >> 1) * 500), s.chargeInterval);
            assertEquals(Math.min(50, 5 * level), g.lizardsLeft);
            if (level >= 8) {
                // The base shot chance is 25 on level 8; from level 10 it stays capped at 35.
                assertEquals(Math.min(35, 25 + (level - 8) * 5), g.spaceship.baseShotChance);
            }
            if (level >= 12) {
                // Level 12 gives 8000 and level 14 gives 7600.
                assertEquals(8000 - (level - 12) * 200, s.shooterInterval);
            }
            final int[] timers = {s.itemTimer, s.chargeTimer, s.enemyTimer, s.shooterTimer};
            // A timer must change within 300 ms exactly when its spawner runs. Items run from
            // level 3, charges after 4, enemies after 5 and the shooter from 12. So level 3
            // changes only the item timer, and level 5 adds the charge timer.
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
        // Two kind-0 lizards on lane 3, 60 and 110 pixels below the player, fall to one attack.
        // The test expects 100 for the first and 200 for the second: a combo of two worth 300.
        lizards[0] = LevelTest.lizardUnderPlayer(0, 60);
        Phone.between(() -> {
            g.score = 0;
            g.maxCombo = 0;
            g.maxComboScore = 0;
            lizards[1] = (Lizard) g.lizardSpawner.spawn(3, 0);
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
            // The effect LevelTest sees as held item 2 doubles the 100 points.
            g.player.startEffect(2);
        });
        Phone.press(Phone.FIRE);
        Phone.settle("the lizard knocked off", () -> lizard.dying);
        assertEquals(2 * 100, g.score);
        // A second fire press ends the attack, and with it the combo count and combo score drop
        // back to zero.
        Phone.press(Phone.FIRE);
        Phone.settle("the attack to stop", () -> !g.player.isAttacking());
        assertEquals(0, g.comboScore);
        assertEquals(0, g.comboCount);
        // the third multiplier item in a row raises the held one to its top level: six times
        final Lizard third = LevelTest.lizardUnderPlayer(0, 60);
        Phone.between(() -> {
            g.score = 0;
            for (int i = 0; i < 3; i++) {
                g.player.startEffect(2);
            }
        });
        Phone.press(Phone.FIRE);
        Phone.settle("the lizard knocked off", () -> third.dying);
        assertEquals(6 * 100, g.score);
    }

    @Test
    public void anExtraLifeComesEvery200000PointsUpToFourLives() {
        Phone.play();
        final GameContext g = Phone.game();
        // With nextLifeStep 1, the first 100 points take 199850 to 199950, short of 200000, so no
        // life is given. The second knock-off reaches 200050 and adds one.
        Phone.between(() -> {
            g.lives = 2;
            g.nextLifeStep = 1;
            g.score = 199_850;
        });
        knockOff(0);
        assertEquals(2, g.lives);
        knockOff(0);
        assertEquals(3, g.lives);
        assertTrue(Phone.screen().lifeGained);
        // Each jump to 100 below the next threshold tests the next step: 400000 makes four lives.
        // At 600000 lives stay at four, but nextLifeStep still advances to 4.
        Phone.between(() -> g.score = 399_900);
        knockOff(0);
        assertEquals(4, g.lives);
        Phone.between(() -> g.score = 599_900);
        knockOff(0);
        assertEquals(4, g.lives);
        assertEquals(4, g.nextLifeStep);
    }

    @Test
    public void aLizardReachingAPlayerWhoIsNotAttackingCostsALifeAndAnEscapeCosts200DownToZero() {
        final GameScreen s = Phone.play();
        final GameContext g = Phone.game();
        // A lizard 40 pixels below a player who is not attacking reaches them. The test waits for
        // state 9, the lizard is marked dying, and one life goes.
        final Lizard lizard = LevelTest.lizardUnderPlayer(0, 40);
        Phone.between(() -> g.lives = 3);
        Phone.settle("the player hurt", () -> g.player.getState() == 9);
        assertTrue(lizard.dying);
        Phone.settle("a life lost", () -> g.lives == 2);
        assertFalse(s.gameOver);
        LevelTest.lizardUnderPlayer(-1, 0);
        // A lizard spawned 10 pixels below treeTopY escapes off the top. The escape takes the
        // score from 100 to 0, not below, and leaves lives alone.
        Phone.between(() -> {
            g.score = 100;
            ((Lizard) g.lizardSpawner.spawn(0, 0)).setPosY(g.treeTopY + 10);
        });
        Phone.settle("the lizard to escape", () -> g.score == 0);
        assertEquals(2, g.lives);
    }

    /** Takes obstacles from the pool, as the spawners do, until one of the given type comes out. */
    static Obstacle obstacle(GameScreen s, int type) {
        // Obstacles of another kind go back through release, so the pool keeps them.
        Obstacle obstacle = (Obstacle) s.obstacles.obtain();
        while (obstacle.getKind() != type) {
            s.obstacles.release(obstacle);
            obstacle = (Obstacle) s.obstacles.obtain();
        }
        // Zero horizontal velocity stops the obstacle from drifting away from where the test
        // places it.
        obstacle.setVelocityX(0);
        return obstacle;
    }

    @Test
    public void obstaclesHitOverTheirWholeHeightAndFromBehindInAHopAndAnEmptyPoolSpawnsNone() {
        final GameScreen s = Phone.play();
        final GameContext g = Phone.game();
        LevelTest.lizardUnderPlayer(-1, 0);
        Phone.between(() -> {
            s.obstacles.clear();
            Obstacle pellet = obstacle(s, 0);
            // The pellet is taller than it is wide. Probing only its bottom row shows that the hit
            // box covers the whole frame height.
            assertTrue(pellet.getFrameHeight() > pellet.getFrameWidth());
            int bottom = pellet.getScreenTop() + pellet.getFrameHeight() - 1;
            assertSame(pellet, s.obstacles.findColliding(pellet.getScreenLeft(), bottom, 1, 1));
            s.obstacles.clear();

            // a net level with the player and inside its width, in a hop (state 6)
            PlayerSprite p = g.player;
            Obstacle net = obstacle(s, 1);
            // The net is moved so that its left edge is 2 pixels right of the player's and its top
            // matches the player's top.
            net.setPosX(net.getPosX() + p.getScreenLeft() + 2 - net.getScreenLeft());
            net.setPosY(net.getPosY() + p.getScreenTop() - net.getScreenTop());
            // In state 6, with leftEdge one pixel left of the net, the probe starts inside the net
            // as a hop from behind would. State is put back to 0 straight after the probe.
            p.state = 6;
            p.leftEdge = net.getScreenLeft() - 1;
            Actor hit = s.obstacles.findColliding(net.getScreenLeft() + 1, net.getScreenTop(), p.getFrameWidth(), net.getFrameHeight());
            p.state = 0;
            assertSame(net, hit);
            s.obstacles.clear();

            // The pool is drained first. The charge event LevelTest uses to drop a coconut, with
            // chargeCooldown at zero, must then spawn nothing and throw nothing.
            while (s.obstacles.obtain() != null) {
            }
            s.chargeCooldown = 0;
            g.getEvents().dispatchEvent(100, 3, null);
            s.obstacles.clear();
        });
    }

    @Test
    public void aPoolReleasesTheActorItIsGivenAndAnEmptyLizardPoolSpawnsNothing() {
        Phone.play();
        final GameContext g = Phone.game();
        // In a pool of three, labels 0 and 1 are queued and obtained, then label 2 is queued,
        // obtained and released. The active list must keep 0 and 1 in order, and label 2 must be
        // back at pendingActors[0].
        ActorPool pool = new ActorPool(g, 3);
        Actor[] labels = {new FloatingText(g, pool), new FloatingText(g, pool), new FloatingText(g, pool)};
        pool.enqueue(labels[0]);
        pool.enqueue(labels[1]);
        pool.obtain();
        pool.enqueue(labels[2]);
        pool.obtain();
        pool.obtain();
        pool.release(labels[2]);
        assertArrayEquals(new Actor[] {labels[0], labels[1]}, Arrays.copyOf(pool.activeActors, pool.getActiveCount()));
        assertSame(labels[2], pool.pendingActors[0]);

        LevelTest.lizardUnderPlayer(-1, 0);
        Phone.between(() -> {
            // Once the lizard pool is drained, spawn gives null instead of a lizard.
            while (g.lizardSpawner.obtain() != null) {
            }
            assertNull(g.lizardSpawner.spawn(3, -1));
            g.lizardSpawner.clear();
        });
    }

    @Test
    public void aBounceUpKeepsTheEdgesItStartedFrom() {
        Phone.play();
        final PlayerSprite p = Phone.game().player;
        LevelTest.lizardUnderPlayer(-1, 0);
        Phone.between(() -> {
            // The player is put 80 pixels below playerTopY while descending, which leads to state
            // 4, the bounce up. The reach bottom read then must not change once the sprite has
            // risen over 10 pixels past it.
            p.setPosY(Phone.game().playerTopY + 80);
            p.descending = true;
        });
        Phone.settle("the bounce up", () -> p.getState() == 4);
        final int bottom = p.getReachBottom();
        Phone.settle("the player to rise", () -> p.getScreenTop() + p.getFrameHeight() < bottom - 10);
        assertEquals(bottom, p.getReachBottom());
    }

    @Test
    public void theSideShooterWalksOffByTheEdgeItCameFrom() {
        Phone.play();
        final GameContext g = Phone.game();
        // the player on lane 3 brings the shooter in from the right
        LevelTest.lizardUnderPlayer(-1, 0);
        // Phase 1 with zero x velocity is what the test takes as the shooter standing in place.
        // After leave, phase 0 with x past the canvas width shows that it went off on the right.
        Phone.between(() -> g.shooter.launch());
        Phone.settle("the shooter in place", () -> g.shooter.getPhase() == 1 && g.shooter.getVelocityX() == 0);
        Phone.between(() -> g.shooter.leave());
        Phone.settle("the shooter gone", () -> g.shooter.getPhase() == 0);
        assertTrue(g.shooter.getPosX() > g.getCanvasWidth());
    }

    @Test
    public void theLevelEndsWhenTheLastLizardIsKnockedOff() {
        final GameScreen s = Phone.play();
        final GameContext g = Phone.game();
        // With two lizards left, the first knock-off leaves one and no results mode (-3). The
        // second reaches zero, and the results follow.
        Phone.between(() -> g.lizardsLeft = 2);
        knockOff(0);
        assertEquals(1, g.lizardsLeft);
        assertNotEquals(-3, s.mode);
        knockOff(0);
        assertEquals(0, g.lizardsLeft);
        Phone.settle("the results", () -> s.mode == -3);
    }
}
