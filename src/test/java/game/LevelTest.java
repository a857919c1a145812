/*
 * Plays levels through real key presses and checks the GameContext and GameScreen fields the loop
 * updates. The tests run in name order, so the first one enters from the main menu with sound on,
 * and every other test begins with Phone.play. lizardUnderPlayer and touch set up the scene inside
 * Phone.between, so their changes reach the loop between frames.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import mlib2.core.DataReader;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Plays levels on the real GameScreen: keys go to the phone, the game loop runs in real time. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    /** Sound slots of the SoundManager, in the order it preloads them. */
    static final int LEVEL_MUSIC = 0, LEVEL_UP = 2, RECORD = 4;

    /**
     * Puts the player on top of lane 3 with no lizard about and the next spawn far off; for a kind
     * of 0 to 2, then puts a lizard of that kind dy pixels below the player.
     */
    static Lizard lizardUnderPlayer(final int kind, final int dy) {
        // The one-element array carries the spawned lizard out of the lambda. It stays null when
        // kind is negative.
        final Lizard[] lizard = new Lizard[1];
        Phone.between(() -> {
            GameContext g = Phone.game();
            Phone.screen().trackPool.clear();
            // The track is emptied and the lizard timer pushed up to 60000, so no other lizard
            // turns up during a test.
            Phone.screen().lizardTimer = 60000;
            g.player.resetPosition();
            g.player.setPosY(g.playerTopY);
            if (kind >= 0) {
                lizard[0] = (Lizard) g.lizardSpawner.spawn(3, kind);
                lizard[0].setPosY(g.player.getPosY() + dy);
            }
        });
        return lizard[0];
    }

    /** Puts an item (types 0-3) or an enemy (types 4-6) on the player. */
    static void touch(final int type) {
        Phone.between(() -> {
            PlayerSprite p = Phone.game().player;
            // Types below 4 come from itemPool and the rest from enemyPool. The actor goes to the
            // player's x, half the frame height down, so it overlaps the sprite.
            Actor actor = type < 4 ? Phone.screen().itemPool.spawn(type) : Phone.screen().enemyPool.spawn(type);
            actor.setPosX(p.getPosX());
            actor.setPosY(p.getPosY() + (p.getFrameHeight() >> 1));
        });
    }

    @Test
    public void aPlayOpensWithTheLevelNumberAndMusicThenLizardsClimb() {
        Phone.toMainMenu(true);
        GameContext g = Phone.game();
        // With the tutorial off, fire on the menu goes straight to the level intro. levelText is
        // text 25 followed by 1, the first level.
        g.showTutorial = false;
        Phone.press(Phone.FIRE);
        final GameScreen s = Phone.screen();
        Phone.waitFor("the level intro", () -> s.entering);
        assertEquals(g.getLocalizedText(25) + 1, s.levelText);
        Phone.play();
        assertEquals(LEVEL_MUSIC, g.getSound().lastSlot);
        // The test waits for a lizard to appear, then for its y to shrink, since climbing moves it
        // up the screen.
        Phone.settle("a lizard", () -> s.trackPool.getActiveCount() > 0);
        final Actor lizard = s.trackPool.activeActors[0];
        final int y = lizard.getPosY();
        Phone.settle("the lizard to climb", () -> lizard.getPosY() < y);
    }

    @Test
    public void arrowsOrDigitsMoveThePlayerAndFireOrFiveAttacks() {
        Phone.play();
        final PlayerSprite p = Phone.game().player;
        lizardUnderPlayer(-1, 0);
        // Right and 6 move one lane right, and left and 4 one lane left, taking the player from
        // lane 3 through 4, 5 and 4 back to 3. Each move waits for state 0, so the next key meets
        // a finished move.
        int[][] moves = {{Phone.RIGHT, 4}, {54, 5}, {Phone.LEFT, 4}, {52, 3}};
        for (final int[] move : moves) {
            Phone.press(move[0]);
            Phone.settle("lane " + move[1], () -> p.getCurrentLane() == move[1] && p.getState() == 0);
        }
        // Down and 8, held 600 ms, must raise y, while up and 2, held 200 ms, must lower it. Only
        // the sign of the change is checked.
        int[][] climbs = {{Phone.DOWN, 600}, {56, 600}, {Phone.UP, -200}, {50, -200}};
        for (final int[] climb : climbs) {
            final int y = p.getPosY();
            Phone.hold(climb[0], Math.abs(climb[1]));
            Phone.settle("a climb by " + climb[0], () -> Integer.signum(p.getPosY() - y) == Integer.signum(climb[1]));
        }
        Phone.press(Phone.FIRE);
        Phone.settle("an attack", () -> p.isAttacking());
        // While an attack runs, 5 stops it, and a second 5 starts a new one.
        Phone.press(53);
        Phone.settle("the attack to stop", () -> !p.isAttacking());
        Phone.press(53);
        Phone.settle("an attack by 5", () -> p.isAttacking());
    }

    @Test
    public void lizardsAreKnockedOffByKindAndAnEscapeCostsPointsAndDropsACoconut() {
        final GameScreen s = Phone.play();
        final GameContext g = Phone.game();
        // Kinds 0, 1 and 2 give 100, 300 and 500 points. Each knock-off lowers lizardsLeft from 10
        // to 9 and adds one to the meter.
        int[] points = {100, 300, 500};
        for (int kind = 0; kind < 3; kind++) {
            lizardUnderPlayer(kind, 60);
            Phone.between(() -> {
                g.score = 0;
                g.lizardsLeft = 10;
                s.meter = 0;
            });
            Phone.press(Phone.FIRE);
            Phone.settle("the lizard knocked off", () -> g.score != 0);
            assertEquals(points[kind], g.score);
            assertEquals(9, g.lizardsLeft);
            assertEquals(1, s.meter);
        }
        lizardUnderPlayer(-1, 0);
        // An escape takes the score from 1000 to 800 and leaves lizardsLeft alone. It drops one
        // obstacle of kind 2, the coconut, on the escaped lizard's lane 0.
        Phone.between(() -> {
            s.obstacles.clear();
            s.chargeCooldown = 0;
            g.score = 1000;
            ((Lizard) g.lizardSpawner.spawn(0, 0)).setPosY(g.treeTopY + 10);
        });
        Phone.settle("the lizard to escape", () -> g.score == 800);
        assertEquals(9, g.lizardsLeft);
        assertEquals(1, s.obstacles.getActiveCount());
        Obstacle coconut = (Obstacle) s.obstacles.activeActors[0];
        assertEquals(2, coconut.getKind());
        assertEquals(0, coconut.getLane());
    }

    @Test
    public void itemsAndEnemiesTakeEffectWhenTouched() {
        final GameScreen s = Phone.play();
        final GameContext g = Phone.game();
        final PlayerSprite p = g.player;
        lizardUnderPlayer(-1, 0);
        // Item 0 gives held item 2, and item 1 flashes the screen and gives held item 6. Item 2
        // shakes the screen, scores, and clears every lizard from the track. Item 3 gives held
        // item 5 and plays the record slot. Enemy type 4 adds at least 2000 points.
        touch(0);
        Phone.settle("the multiplier", () -> p.findItem(2) > 0);
        touch(1);
        Phone.settle("the push-back", () -> s.flashActive && p.findItem(6) > 0);
        Phone.between(() -> {
            g.score = 0;
            ((Lizard) g.lizardSpawner.spawn(0, 0)).setPosY(g.getCanvasHeight() >> 1);
        });
        touch(2);
        Phone.settle("the shake", () -> s.shaking && g.score > 0);
        assertNull(s.trackPool.findColliding(0, 0, g.getCanvasWidth(), g.getCanvasHeight()));
        touch(3);
        Phone.settle("the record", () -> p.findItem(5) > 0 && g.getSound().lastSlot == RECORD);
        final int score = g.score;
        touch(4);
        Phone.settle("the bonus points", () -> g.score >= score + 2000);
    }

    @Test
    public void hazardsCostALifeAndAFullMeterStartsSuperModeUntilTheNextHit() {
        final GameScreen s = Phone.play();
        final GameContext g = Phone.game();
        lizardUnderPlayer(0, 60);
        // Meter 29 plus one knock-off reaches 30 and starts super mode. The screen pauses for the
        // change, so each step waits for paused to clear before the next coconut.
        Phone.between(() -> {
            g.lives = 3;
            s.meter = 29;
        });
        Phone.press(Phone.FIRE);
        Phone.settle("super mode", () -> g.player.superMode && s.meter == 30);
        Phone.settle("the change to super mode", () -> !s.paused);
        lizardUnderPlayer(-1, 0);
        Phone.between(() -> {
            s.chargeCooldown = 0;
            g.getEvents().dispatchEvent(100, 3, null);
        });
        // The first coconut only ends super mode and empties the meter, with lives still at 3. The
        // second costs a life.
        Phone.settle("the coconut to end super mode", () -> !g.player.superMode && s.meter == 0);
        assertEquals(3, g.lives);
        Phone.settle("the change back", () -> !s.paused);
        lizardUnderPlayer(-1, 0);
        Phone.between(() -> {
            s.chargeCooldown = 0;
            g.getEvents().dispatchEvent(100, 3, null);
        });
        Phone.settle("the coconut to cost a life", () -> g.lives == 2);
    }

    @Test
    public void theBackKeyOpensThePauseMenuToResumeSwitchSoundOrQuit() throws Exception {
        final GameScreen s = Phone.play();
        final GameContext g = Phone.game();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.settle("the pause menu", () -> g.menuOpen);
        // The pause menu's first button shows text 9, and fire on it resumes play.
        assertEquals(g.getLocalizedText(9), s.buttons[0].lines.elementAt(0));
        Phone.press(Phone.FIRE);
        Phone.settle("resume", () -> !g.menuOpen);
        // Back then down puts the cursor on the sound button. Each fire flips sound, its label
        // shows text 16 when off and 14 when on, and settings.dat's first boolean follows at once.
        Phone.pressAll(Phone.RIGHT_SOFT, Phone.DOWN);
        for (final boolean sound : new boolean[] {false, true}) {
            Phone.press(Phone.FIRE);
            Phone.settle("the sound switched", () -> g.getSound().isEnabled() == sound);
            assertEquals(g.getLocalizedText(sound ? 14 : 16), s.buttons[1].lines.elementAt(0));
            DataReader saved = g.getResourceLoader().open("/settings.dat");
            assertEquals(sound, saved.readBoolean());
        }
        // Down then fire picks the quit button, and back answers no to its question. Back once
        // more resumes play.
        Phone.pressAll(Phone.DOWN, Phone.FIRE);
        Phone.settle("the quit question", () -> s.confirmingQuit);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.settle("back to the pause menu", () -> !s.confirmingQuit && g.menuOpen);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.settle("resume by the back key", () -> !g.menuOpen);
        // pauseApp alone opens the pause menu. After startApp, down twice, fire and fire again go
        // through the quit question to screen 6, the main menu.
        Phone.start().pauseApp();
        assertTrue(g.menuOpen);
        Phone.start().startApp();
        Phone.pressAll(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Phone.waitForScreen(6);
    }

    @Test
    public void whenTheLizardsAreClearedTheResultsLeadToTheNextLevel() {
        final GameScreen s = Phone.play();
        final GameContext g = Phone.game();
        final int level = g.level;
        lizardUnderPlayer(0, 60);
        // With one lizard left and combo records zeroed, knocking it off ends the level. The
        // results show the level-up sound, text 24 with the level just done, and a combo of 1
        // worth 100. The next intro and status text carry level + 1.
        Phone.between(() -> {
            g.lizardsLeft = 1;
            g.maxCombo = 0;
            g.maxComboScore = 0;
        });
        Phone.press(Phone.FIRE);
        Phone.settle("the results", () -> s.mode == -3);
        assertEquals(LEVEL_UP, g.getSound().lastSlot);
        assertEquals(g.getLocalizedText(24) + level, s.statusText);
        assertEquals("1", s.comboText);
        assertEquals("100", s.comboScoreText);
        Phone.settle("the next level's intro", () -> s.entering);
        assertEquals(g.getLocalizedText(25) + (level + 1), s.levelText);
        Phone.play();
        assertEquals(g.getLocalizedText(24) + (level + 1), s.statusText);
    }
}
