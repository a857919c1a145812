/*
 * Runs the main play screen: it keeps the per-round state, spawns and moves the actors held by the
 * shared game context, turns collisions into score, meter and lives, and draws the scene and the
 * HUD. Control starts at init and continues in update. The first update runs initGame, the next
 * starts the stage named by pendingState, and later frames dispatch on the stun pause, then mode
 * (-2 transition, -3 results, -1 play), then the entering intro, the tutorial or the level type.
 * Actors report hits, stuns and lost lives as numbered events that arrive through handleEvent.
 * keyPressed drives the player, the pause menu, the continue prompt and the results screen, and
 * input, events and paint are all ignored until initGame has run and pendingState is used up.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mlib2.core.DataReader;
import mlib2.core.Painter;
import mlib2.utility.EventListener;
import mlib2.utility.FixedPoint;
import mlib2.utility.ImageLoader;
import mlib2.utility.SoundManager;

/**
 * Main gameplay screen: handles game state, UI logic and gameplay.
 */
public final class GameScreen extends ScrollHud implements EventListener {

    int hudFrameWidth;
    int hudFrameX;
    int hudFrameY;
    /**
     * Frame counter for the rising sweep line in the meter bar drawn by drawHud. addMeter and
     * startStage reset it to 0, so the sweep starts again after each gain.
     */
    int flickerTimer;
    /**
     * laneBottom and laneTop bound the random height at which createEnemy places an enemy.
     * initGame keeps one player height clear below the canopy and one above the screen bottom.
     */
    int laneBottom;
    int iconHalfHeight;
    int iconHalfWidth;
    int hitsTextHalfWidth;
    int hitsTextHalfWidthLarge;
    int timeTextHalfWidth;
    int laneTop;
    /**
     * Bonus-round goals met, from 0 to 2, counted in finishLevel. A value of 2 shows perfectText
     * and adds the 50000 perfect bonus.
     */
    int bonusGoals;
    /**
     * False until the spaceship has flown off screen in updateBonusRound. In the bonus round it
     * also holds back the cheat keys.
     */
    boolean bonusStarted;
    int cameraSpeed;
    /**
     * Lizards still queued for the tutorial. Step 6 and event 100 set it, and step 7 of
     * updateTutorial spends it one lizard at a time.
     */
    int tutorialSpawns;
    int continuePromptY;
    int lineSpacing;
    int clockHalfWidth;
    boolean flashActive;
    int hitsIconXLarge;
    int hitsRowY;
    int thirdRowY;
    int clockY;
    int hitsTextX;
    int timeTextX;
    int comboLabelY;
    int comboValueY;
    int valueY;
    int clockIconX;
    int hitsIconX;
    int halfMenuFontHeight;
    int rowGap;
    int scoreLabelY;
    int levelIconX;
    int levelFrameX;
    int levelIconY;
    int perfectTextY;
    int timeTextHalfWidthLarge;
    int clockIconXLarge;
    int hitsRowYLarge;
    int timeRowYLarge;
    int lineHeight;
    int centerX;
    int centerY;
    int titleY;
    int titleTopY;
    int finalScoreY;
    /**
     * Milliseconds until the next timed enemy. It reloads with 20000 in a normal level and with
     * enemyInterval in the bonus round.
     */
    int enemyTimer;
    int lizardTimer;
    int chargeTimer;
    int shooterTimer;
    int itemTimer;
    ActorPool effectPool;
    Vector quitLines;
    /**
     * Rage meter value from 0 to 30, clamped after collision checks. checkCollisions turns super
     * mode on when it reaches 30 and off when it drops below 30.
     */
    int meter;
    /**
     * One third of the canvas width. The two lane columns used for spawns are centred at (width -
     * laneWidth) / 2 and (width + laneWidth) / 2: 59 and 117 on a 176-wide canvas with laneWidth
     * 58.
     */
    int laneWidth;
    TypedSpawnQueue enemyPool;
    int bonusTarget;
    int bonusHits;
    int bonusTimeLeft;
    ObstacleList obstacles;
    /**
     * Fixed-point horizontal camera offset. updateScroll eases it toward targetOffset, and paint
     * turns it into whole pixels.
     */
    int cameraX;
    LizardSpawner trackPool;
    /**
     * Milliseconds before a lane-targeted charge may be placed again. Each such charge sets it to
     * 4000, and updateSpawners counts it down.
     */
    int chargeCooldown;
    Vector continueLines;
    int enemyInterval;
    int bonusDuration;
    int lizardInterval;
    int chargeInterval;
    /**
     * The score the HUD shows. updateScore rolls it toward game.score a step per frame, and
     * startStage sets it equal so a new stage does not roll.
     */
    int displayedScore;
    int shooterInterval;
    int enterTimer;
    int messageWidth;
    int messageX;
    /**
     * 3000 ms countdown with two uses: after the last life it delays the continue prompt, and on
     * the results screen it delays the next round.
     */
    int readyTimer;
    int flashTimer;
    /**
     * Continues left: 3 on a new game. resetGame spends one, and updateGame offers the prompt only
     * while some remain.
     */
    int continues;
    int lifeGainTimer;
    boolean confirmingQuit;
    boolean askingContinue;
    boolean entering;
    boolean lifeGained;
    boolean playerHurt;
    boolean tutorial;
    boolean gameOver;
    boolean shaking;
    /**
     * True while a stun from event 103 or 104 runs. update then routes to updateStun, which
     * freezes everything except the player, floating texts and the rage meter.
     */
    boolean paused;
    int lastChargeLane;
    /**
     * The three pause-menu rows. Their command ids 0, 1 and 2 equal the handleEvent cases that
     * close the menu, toggle sound and ask to quit.
     */
    TextView[] buttons = new TextView[3];
    /**
     * Index into musicPaths: 0 for a normal level and 1 for the bonus round, chosen in
     * prepareLevel.
     */
    int musicIndex;
    int sideSpeed;
    int dropSpeed;
    /**
     * effectTimer runs the 500 ms flight of a collected item's icon from effectX, effectY toward
     * the HUD icon position. effectType selects which frame of the icon strip is drawn.
     */
    int effectTimer;
    int effectX;
    int effectY;
    int effectType;
    PatternSpawnQueue itemPool;
    Animator rageMeter;
    ScrollPanel menuPanel;
    int shakeTimer;
    SoundManager soundPlayer;
    /**
     * Current tutorial step from 0 to 19, or -1 outside the tutorial. handleTutorialKey and
     * updateTutorial switch on it.
     */
    int tutorialStep;
    int targetOffset;
    /**
     * Pause in milliseconds after most step changes. While it runs, stepTimer is frozen and paint
     * shows a fixed text in place of the message box.
     */
    int stepDelay;
    /**
     * Milliseconds left in the current tutorial step. advanceStep resets it to 5500, and the steps
     * that wait on time advance when it reaches 0.
     */
    int stepTimer;
    /**
     * Milliseconds left in a stun. A lizard hit during a stun ends the stun at once and restores
     * the player's normal sheet.
     */
    int stunTimer;
    int baseSideSpeed;
    /**
     * Half the canvas height. Half of this value is the quarter-screen drop that initPauseMenu
     * adds to the quit prompt's y.
     */
    int helpOffset = 0;
    int wrapWidth = 0;
    int baseDropSpeed;
    int powerupIconSize;
    int itemSpeed;
    int quitPromptY;
    /**
     * Change of the green channel per update when pulseMeterColor fades barColor.
     */
    int fadeStep;
    int barHeight;
    int barWidth;
    int barX;
    int barY;
    int barColor;
    /**
     * Direction of the meter colour pulse: true fades toward red, false toward yellow.
     */
    boolean barBlink;
    String[] musicPaths = new String[2];
    int speedCap;
    int tutorialLineY;
    String comboText;
    String hitsText;
    String comboScoreText;
    String timeText;
    String continuesText;
    int valueHeight;
    StringBuffer textBuffer;
    String perfectText;
    String levelText;
    String statusText;
    String finalScoreText;
    int rightIconW;
    int numberY;
    int numberX;
    int topBarH;
    /**
     * Fixed-point 50. startStage adds spacingX to the side speed every second level from level 12,
     * and spacingY to the drop speed every level from level 8, before scaling by FRAME_STEP.
     */
    static final int spacingX = FixedPoint.toFixed(50);
    static final int spacingY = FixedPoint.toFixed(50);
    /**
     * Start step waiting for the next update: -1 none, 0 tutorial, 1 level intro, 2 continue
     * through resetGame. initGame sets it and update uses it up in one frame.
     */
    private int pendingState = -1;
    /**
     * While true the next update runs initGame. Until that update has run, keyPressed,
     * keyReleased, handleEvent and paint do nothing.
     */
    private boolean initPending = true;

    /**
     * Only the sound manager and the small-font line spacing are fetched here; everything that
     * depends on the canvas, images or pools waits for initGame.
     */
    public GameScreen(GameContext context) {
        super(context);
        soundPlayer = game.getSound();
        lineSpacing = game.smallFontHeight;
    }

    /** Counts down to the next enemy and spawns one; a lane of -1 picks a random side. */
    private void createEnemy(int elapsed, int lane, boolean leftSide, boolean top) {
        // Only the timed path (lane -1) counts down. When the timer expires, an enemy goes to a
        // random lane column at a random height between laneTop and laneBottom, and the timer
        // reloads.
        if (lane == -1) {
            enemyTimer -= elapsed;
        }
        if (enemyTimer <= 0) {
            Actor enemy = enemyPool.spawn(-1);
            if (enemy != null) {
                if ((game.getRandom().nextInt() & 1) == 0) {
                    // Shift binds looser than minus, so this is (width - laneWidth) >> 1, the left
                    // lane column. With width 176 and laneWidth 58 it is 59, and the plus form
                    // gives 117.
                    enemy.setPosX(game.getCanvasWidth() - laneWidth >> 1);
                } else {
                    enemy.setPosX(game.getCanvasWidth() + laneWidth >> 1);
                }
                enemy.setPosY(game.getRandom().nextInt() % (laneBottom - laneTop) + laneTop);
            }
            if (game.levelType == 1) {
                enemyTimer = 20000;
            } else {
                enemyTimer = enemyInterval;
            }
        }
        Actor enemy;
        // A lane of 0 or more also spawns straight away, apart from the countdown, with that lane
        // passed to the pool. The enemy goes to the chosen column and to laneTop or laneBottom.
        if (lane >= 0 && (enemy = enemyPool.spawn(lane)) != null) {
            if (leftSide) {
                enemy.setPosX(game.getCanvasWidth() - laneWidth >> 1);
            } else {
                enemy.setPosX(game.getCanvasWidth() + laneWidth >> 1);
            }
            if (top) {
                enemy.setPosY(laneTop);
            } else {
                enemy.setPosY(laneBottom);
            }
        }
    }

    /**
     * Places a charge obstacle, kind 2. The timed path fires when chargeTimer runs out and picks a
     * new lane. A lane index of 0 or more, sent by events 100 and 107, fires only when
     * chargeCooldown has run out and then starts a 4000 ms cooldown. chargeTimer is reduced on
     * every call before either test.
     */
    private void createPowerUpCharge(int elapsed, int laneIndex) {
        chargeTimer -= elapsed;
        if (chargeTimer <= 0 || laneIndex >= 0 && chargeCooldown <= 0) {
            // The obstacle pool mixes kinds. Pieces of the wrong kind go back one by one until a
            // kind 2 piece appears or obtain returns null, and in that case nothing is placed.
            Obstacle charge = (Obstacle) obstacles.obtain();
            while (charge != null && charge.getKind() != 2) {
                obstacles.release(charge);
                if ((charge = (Obstacle) obstacles.obtain()) == null) {
                    break;
                }
            }
            if (charge != null) {
                // Level types 1 and 2 both use coconutSheet; other types keep the piece's current
                // animation.
                switch (game.levelType) {
                    case 1:
                        charge.setAnimation(game.coconutSheet);
                        break;
                    case 2:
                        charge.setAnimation(game.coconutSheet);
                        break;
                    default:
                        break;
                }
                int lane = 0;
                if (laneIndex >= 0) {
                    lane = laneIndex;
                    chargeCooldown = 4000;
                } else {
                    // pick a random lane different from the previous one
                    while (lane == lastChargeLane) {
                        lane = game.getRandom().nextInt() % 6;
                    }
                    lastChargeLane = lane;
                    chargeTimer = chargeInterval;
                }
                // Even lanes shift the charge left of game.slotValues[lane] by half its frame
                // width and odd lanes shift it right by the same amount. Its centre then sits half
                // a frame below treeTopY.
                if ((lane & 1) == 0) {
                    charge.setPosX(game.slotValues[lane] - (charge.getFrameWidth() >> 1));
                } else {
                    charge.setPosX(game.slotValues[lane] + (charge.getFrameWidth() >> 1));
                }
                charge.setLane(lane);
                charge.setPosY(game.treeTopY + (charge.getFrameHeight() >> 1));
            }
        }
    }

    /** Lets the spaceship drop pellets and the shooter fire sideways shots on later levels. */
    private void updateShooters(int elapsed) {
        // From level 8 the spaceship drops a pellet, obstacle kind 0, when its gun x is near
        // either lane column, it can fire, and no flash is running. The pellet starts at bossY
        // with vertical velocity -dropSpeed.
        if (game.level >= 8) {
            int gunX = game.spaceship.getGunX();
            int leftLane = game.getCanvasWidth() - laneWidth >> 1;
            int rightLane = game.getCanvasWidth() + laneWidth >> 1;
            // Both bounds are strict, so with the left column at 59 a gun x of 58, 59 or 60
            // qualifies.
            if ((gunX > leftLane - 2 && gunX < leftLane + 2 || gunX < rightLane + 2 && gunX > rightLane - 2) && game.spaceship.canFire() && !flashActive) {
                Obstacle pellet = (Obstacle) obstacles.obtain();
                while (pellet != null && pellet.getKind() != 0) {
                    obstacles.release(pellet);
                    if ((pellet = (Obstacle) obstacles.obtain()) == null) {
                        break;
                    }
                }
                if (pellet != null) {
                    game.spaceship.fire();
                    // The pellet snaps to the column on the gun's side of centerX, not to the
                    // gun's own x.
                    if (gunX < centerX) {
                        pellet.setPosX(leftLane);
                    } else {
                        pellet.setPosX(rightLane);
                    }
                    pellet.setPosY(game.bossY);
                    pellet.setVelocityY(-dropSpeed);
                }
            }
        }
        // From level 12 the shooter runs a cycle. In play mode the timer launches it and then
        // parks at 10000000, so it cannot launch twice. When the shooter reports phase 2 and a
        // kind 1 piece is free, it leaves, the timer reloads with shooterInterval, and a shot
        // starts at the shooter's frame centre.
        if (game.level >= 12) {
            if (mode == -1) {
                shooterTimer -= elapsed;
                if (shooterTimer <= 0) {
                    game.shooter.launch();
                    shooterTimer = 10000000;
                }
            }
            if (game.shooter.getPhase() == 2) {
                Obstacle shot = (Obstacle) obstacles.obtain();
                while (shot != null && shot.getKind() != 1) {
                    obstacles.release(shot);
                    if ((shot = (Obstacle) obstacles.obtain()) == null) {
                        break;
                    }
                }
                if (shot != null) {
                    game.shooter.leave();
                    shooterTimer = shooterInterval;
                    shot.setPosX(game.shooter.getScreenLeft() + (game.shooter.getFrameWidth() >> 1));
                    shot.setPosY(game.shooter.getScreenTop() + (game.shooter.getFrameHeight() >> 1));
                    // A shooter on the right half fires toward negative x, unmirrored, and one on
                    // the left half fires toward positive x, mirrored, so the shot always crosses
                    // toward the other side.
                    if (game.shooter.getPosX() > game.getCanvasWidth() >> 1) {
                        shot.setMirrored(false);
                        shot.setVelocityX(-sideSpeed);
                    } else {
                        shot.setMirrored(true);
                        shot.setVelocityX(sideSpeed);
                    }
                }
            }
        }
    }

    /** Drops an item together with the carrier; an elapsed time of 0 forces a drop. */
    private void spawnItem(int elapsed, int lane, boolean leftSide) {
        // Only the timed path (lane -1) counts down. A drop needs the carrier to accept state 1
        // and the pool to give an item. Item and carrier then share the lane column, the treetop
        // height and the vertical velocity, so they move together.
        if (lane == -1) {
            itemTimer -= elapsed;
        }
        if (itemTimer <= 0 || lane >= 0 || elapsed == 0) {
            Actor item;
            if (game.carrier.canChangeTo(1) && (item = itemPool.spawn(lane)) != null) {
                int left;
                if (lane >= 0) {
                    if (leftSide) {
                        left = game.getCanvasWidth() - laneWidth;
                    } else {
                        left = game.getCanvasWidth() + laneWidth;
                    }
                } else if ((game.getRandom().nextInt() & 1) == 0) {
                    left = game.getCanvasWidth() - laneWidth;
                } else {
                    left = game.getCanvasWidth() + laneWidth;
                }
                // left holds width minus or plus laneWidth, so halving it gives the lane column,
                // e.g. (176 - 58) >> 1 = 59.
                int x = left >> 1;
                item.setPosX(x);
                item.setPosY(game.treeTopY + (game.carrier.getFrameHeight() >> 1));
                item.setVelocityY(FixedPoint.mul(itemSpeed, GameContext.FRAME_STEP));
                game.carrier.setPosX(x);
                game.carrier.activate();
                game.carrier.setPosY(game.treeTopY + (game.carrier.getFrameHeight() >> 1));
                game.carrier.setVelocityY(FixedPoint.mul(itemSpeed, GameContext.FRAME_STEP));
            }
            // The 8000 ms reload happens even when no item could be spawned, so a busy carrier
            // delays the next try by a full interval. Tutorial step 11 reloads with 4000 instead.
            itemTimer = 8000;
            if (tutorialStep == 11) {
                itemTimer = 4000;
            }
        }
    }

    /**
     * When the timer expires with the spaceship in phase 1, a lizard spawns in the spaceship's
     * lane. If the spawner's next lane differs, the spaceship is sent there and the method
     * returns; otherwise the spaceship lands. In any other phase the method waits until the timer
     * is a further full interval overdue, then lands the spaceship.
     */
    private void updateLizardSpawns(int elapsed) {
        lizardTimer -= elapsed;
        if (lizardTimer <= 0) {
            if (game.spaceship.getPhase() == 1) {
                game.lizardSpawner.spawn(game.spaceship.lane, -1);
                // Precedence makes this (getNextLane() >> 1) != spaceship.lane. In that case
                // intervals under 1669 rise to 1669. The interval first drops below 1669 at level
                // 9 (2250 - 8 * 83 = 1586); level 8 gives exactly 1669.
                if (lizardInterval < 1669 && trackPool.getNextLane() >> 1 != game.spaceship.lane) {
                    lizardTimer = 1669;
                } else {
                    lizardTimer = lizardInterval;
                }
                if (game.spaceship.lane != trackPool.getNextLane()) {
                    game.spaceship.moveTo(trackPool.getNextLane());
                    return;
                }
            } else if (lizardTimer >= -lizardInterval) {
                return;
            }
            game.spaceship.landOnLane();
        }
    }

    /** Adds to the score (-200 is a penalty clamped at zero) and grants an extra life per threshold. */
    private void addScore(int amount) {
        // The tutorial never changes the score. At most one life is granted per call. With
        // nextLifeStep 1, going from 199000 to 201000 passes 200000, so lives rise and the next
        // threshold becomes 400000.
        if (!tutorial) {
            if (amount != -200) {
                game.score += amount;
            } else {
                game.score += amount;
                if (game.score < 0) {
                    game.score = 0;
                }
            }
            if (game.score >= game.nextLifeStep * 200000) {
                game.lives++;
                game.nextLifeStep++;
                // Lives are capped at 4. A gain above the cap still moves nextLifeStep on, but
                // skips the life-gained flash.
                if (game.lives > 4) {
                    game.lives = 4;
                    return;
                }
                lifeGained = true;
                lifeGainTimer = 1000;
            }
        }
    }

    /** Advances the tutorial when the current step's goal is reached. */
    private void onTutorialGoal() {
        // Each goal step moves the tutorial on and shows the next message. Only step 9 has an
        // extra test: the player must be attacking with negative vertical velocity. Step 11 sets
        // the meter to 27, so three single-point gains reach 30.
        switch (tutorialStep) {
            case 7:
                advanceStep();
                showMessage(65, centerY);
                clearLizards();
                return;
            case 9:
                if (game.player.isAttacking() && game.player.getVelocityY() < 0) {
                    advanceStep();
                    clearLizards();
                    showMessage(67, centerY);
                }
                return;
            case 11:
                advanceStep();
                showMessage(69, centerY);
                meter = 27;
                return;
            // Step 16 is reached only through checkCollisions. When super mode starts in step 15,
            // it advances to 16 and calls this method at once, so the tutorial moves straight on
            // to 17.
            case 16:
                advanceStep();
                clearLizards();
                showMessage(73, centerY);
                return;
            default:
                return;
        }
    }

    /**
     * Kills every lizard in a box as wide as the screen and five quarters of its height, starting
     * at the top. The loop relies on kill taking a lizard out of findColliding's results.
     */
    private void clearLizards() {
        Lizard lizard;
        while ((lizard = (Lizard) trackPool.findColliding(0, 0, game.getCanvasWidth(), 5 * game.getCanvasHeight() >> 2)) != null) {
            lizard.kill();
        }
    }

    /**
     * Continue path, used by endGame and by pendingState 2. It spends one continue, restores full
     * lives and a zero score in a normal level type, and keeps game.level. startRound then
     * switches to the transition mode.
     */
    private void resetGame() {
        game.levelType = 1;
        game.levelFinished = false;
        meter = 0;
        continues--;
        cameraX = FixedPoint.toFixed(0);
        targetOffset = FixedPoint.toFixed(0);
        game.lives = 4;
        game.nextLifeStep = 1;
        readyTimer = 3000;
        game.player.resetPosition();
        game.player.setPosY(game.playerTopY);
        game.score = 0;
        game.continuing = false;
        startRound();
    }

    /** Builds the pause menu and wraps the quit and continue texts. */
    private void initPauseMenu() {
        // Builds three full-width rows. The focused row uses the large font, and each row's
        // command id equals its index.
        int width = game.getCanvasWidth();
        menuPanel = new ScrollPanel(game);
        menuPanel.setX(0);
        menuPanel.setWidth(width);
        for (int i = 0; i < 3; i++) {
            buttons[i] = new TextView(game);
            buttons[i].setFont(game.smallFont);
            buttons[i].setFocusFont(game.largeFont);
            buttons[i].setImageWidth(width);
            buttons[i].setTextOffsetX(game.getCanvasWidth() >> 1);
            buttons[i].setTextAlign(1);
            buttons[i].setCommandId(i);
        }
        buttons[0].setText(game.getLocalizedText(9));
        // The sound row shows text 14 when sound is on and text 16 when it is off; handleEvent
        // case 1 swaps the same two texts when it toggles sound.
        if (game.getSound().isEnabled()) {
            buttons[1].setText(game.getLocalizedText(14));
        } else {
            buttons[1].setText(game.getLocalizedText(16));
        }
        buttons[2].setText(game.getLocalizedText(5));
        // The menu is three button rows high. It is centred and then moved down one line to leave
        // room for the title that drawPauseMenu puts above it.
        int menuHeight = buttons[0].getHeight() * 3;
        menuPanel.setHeight(menuHeight);
        // helpOffset is half the screen height, and its half lowers the quit prompt. wrapWidth is
        // three quarters of the width.
        helpOffset = game.getCanvasHeight() >> 1;
        wrapWidth = game.getCanvasWidth() * 3 >> 2;
        // drawPauseMenu puts its panel top three lines above this y and its title one line below
        // that top.
        menuPanel.setY((game.getCanvasHeight() - menuHeight >> 1) + lineSpacing);
        for (int i = 0; i < 3; i++) {
            menuPanel.addChild(buttons[i]);
        }
        menuPanel.setScrollStep(buttons[0].getHeight());
        quitLines = game.smallFont.wrapText(game.getLocalizedText(10), wrapWidth);
        continueLines = game.smallFont.wrapText(game.getLocalizedText(44), wrapWidth);
        // The quit text is centred on the screen and then lowered by a quarter screen.
        quitPromptY = (game.getCanvasHeight() >> 1) - lineSpacing * (quitLines.size() + 1) + (helpOffset >> 1);
        // The continue prompt uses the quit prompt's y, so both panels start at the same height.
        continuePromptY = quitPromptY;
    }

    /**
     * Sets the shared message box to centred bounds 7/8 of the screen wide, passing -1 as the
     * height, loads localized text msgId and puts the box in state 0. The tutorial then waits for
     * the box to report state 3 before it accepts keys or checks goals.
     */
    private void showMessage(int msgId, int y) {
        game.messageBox.setBounds(messageX, y, messageWidth, -1);
        game.messageBox.setText(game.getLocalizedText(msgId));
        game.messageBox.setState(0);
    }

    /**
     * Draws the canopy at three x positions one laneWidth apart around centerX, moved by the
     * camera offset. Anchor 3 is Graphics HCENTER | VCENTER, so each image is centred on treeTopY.
     */
    private void drawCanopies(Graphics g, int offset) {
        Image bg = null;
        switch (game.levelType) {
            case 0:
            case 1:
            case 2:
                bg = game.canopyImage;
                break;
            default:
                break;
        }
        int cx = centerX - offset;
        int sy = game.treeTopY;
        g.setClip(0, 0, game.getCanvasWidth(), game.getCanvasHeight());
        g.drawImage(bg, cx - laneWidth, sy, 3);
        g.drawImage(bg, cx, sy, 3);
        g.drawImage(bg, cx + laneWidth, sy, 3);
    }

    /**
     * Draws a full-width panel six lines tall, then the wrapped prompt one lineSpacing apart, a
     * blank line, text 45 and the remaining continues in the large font. With two prompt lines and
     * lineSpacing 12, the rows fall 12, 24, 48 and 60 pixels below the top of the 72-pixel panel.
     */
    private void drawContinuePrompt(Graphics g) {
        g.setClip(0, 0, game.getCanvasWidth(), game.getCanvasHeight());
        Vector lines = continueLines;
        int size = lines.size();
        int baseY = continuePromptY;
        int cx = centerX;
        int panelW = game.getCanvasWidth();
        ScrollHud.drawPanel(g, cx - (panelW >> 1), baseY, panelW, lineSpacing * 6);
        for (int i = 0; i < size; i++) {
            baseY += lineSpacing;
            game.smallFont.drawStringAnchored(g, (String) lines.elementAt(i), cx, baseY, 3);
        }
        baseY += lineSpacing << 1;
        game.smallFont.drawStringAnchored(g, game.getLocalizedText(45), cx, baseY, 3);
        baseY += lineSpacing;
        game.largeFont.drawStringAnchored(g, continuesText, cx, baseY, 3);
    }

    /** Draws the top bar: remaining count, power meter, lives and score. */
    private void drawHud(Graphics g) {
        // From left to right the HUD draws the left frame with the lizards-left count or the bonus
        // clock, the meter bar in the right frame, the lives in the right circle, and the score or
        // status text at the top. The flying item icon is drawn last.
        g.setClip(0, 0, game.getCanvasWidth(), game.getCanvasHeight());
        g.setColor(0xffffff);
        // A white square fills the inside of the left frame. The 4-pixel inset matches the meter
        // frame's border, where barWidth is the frame width minus 8.
        g.fillRect(levelFrameX + 4, 4, barWidth, barWidth);
        g.drawImage(game.levelMeterImage, levelFrameX, 0, 0);
        // Anchor 6 is Graphics VCENTER | LEFT: the circle touches the left edge and is centred on
        // the bottom of the top bar. The right circle drawn later uses anchor 10, VCENTER | RIGHT.
        g.drawImage(game.timerCircleImage, 0, topBarH, 6);
        if (game.levelType != 2) {
            g.drawImage(game.climberMeterImage, levelIconX, levelIconY, 3);
            // Precedence makes numberX (rightIconW - number width) >> 1, which centres the count
            // within the left circle's width.
            numberX = rightIconW - game.smallDigits.getNumberWidth(game.lizardsLeft) >> 1;
            game.smallDigits.drawNumber(g, game.lizardsLeft, numberX, numberY);
            if (game.player.findItem(0) > 1) {
                game.player.drawHud(g);
            }
        } else {
            g.drawImage(game.clockImage, levelIconX, levelIconY, 3);
            // Remaining milliseconds are shown as whole seconds, so 29999 shows 29.
            numberX = rightIconW - game.smallDigits.getNumberWidth(bonusTimeLeft / 1000) >> 1;
            game.smallDigits.drawNumber(g, bonusTimeLeft / 1000, numberX, numberY);
        }
        g.setClip(barX, barY, barWidth, barHeight);
        if (stunTimer <= 0) {
            // fill is the white part, counted from the top. With barHeight 40 and meter 15, fill =
            // 40 - 15 * 40 / 30 = 20, so the lower 20 pixels are red. At meter 0 fill equals
            // barHeight: the bar is all white and no yellow line is drawn.
            int fill = barHeight - meter * barHeight / 30;
            g.setColor(0xffffff);
            g.fillRect(barX, barY, barWidth, fill);
            g.setColor(0xff0000);
            g.fillRect(barX, barY + fill, barWidth, barHeight - fill);
            if (fill < barHeight) {
                g.setColor(0xffff00);
                g.drawLine(barX, barY + fill, barX + barWidth - 1, barY + fill);
                // flickerTimer grows once per painted frame. A second yellow line rises from the
                // bottom at half that rate and stops once flickerTimer reaches (barHeight - fill)
                // << 1, which is where the line meets the red level.
                flickerTimer++;
                if (flickerTimer < barHeight - fill << 1) {
                    g.drawLine(barX, barY + barHeight - (flickerTimer >> 1) - 1, barX + barWidth - 1, barY + barHeight - (flickerTimer >> 1) - 1);
                }
            }
        }
        // In super mode or during a stun, the whole bar is covered in barColor, which
        // pulseMeterColor cycles.
        if (game.player.superMode || stunTimer > 0) {
            g.setColor(barColor);
            g.fillRect(barX, barY, barWidth, barHeight);
        }
        g.setClip(0, 0, game.getCanvasWidth(), game.getCanvasHeight());
        g.drawImage(game.levelMeterImage, hudFrameX, hudFrameY, 0);
        boolean visible = false;
        // While a hit or a new life is showing, the rage meter is drawn only on frames whose random
        // roll is below 85, or whenever the menu is open.
        if (!playerHurt && !lifeGained) {
            visible = true;
        } else if (game.getRandom().nextInt() % 100 < 85 || game.menuOpen) {
            visible = true;
        }
        if (visible) {
            rageMeter.draw(g, hudFrameX, hudFrameY);
        }
        g.setClip(0, 0, game.getCanvasWidth(), game.getCanvasHeight());
        g.drawImage(game.timerCircleImage, game.getCanvasWidth(), topBarH, 10);
        // Normally lives - 1 is shown, so 4 lives shows 3. During a hit or a life gain, lives - 2
        // is shown in the large digits, centred on the right circle and raised by half the
        // difference in digit height so both sets share a centre line. With one life left nothing
        // is drawn.
        if (!playerHurt && !lifeGained) {
            numberX = rightIconW - game.smallDigits.getNumberWidth(game.lives - 1) >> 1;
            int x = game.getCanvasWidth() - rightIconW + numberX;
            game.smallDigits.drawNumber(g, game.lives - 1, x, numberY);
        } else if (game.lives > 1) {
            numberX = game.largeDigits.getNumberWidth(game.lives - 2) >> 1;
            int x = game.getCanvasWidth() - (rightIconW >> 1) - numberX;
            int value = game.lives - 2;
            int y = numberY - (game.largeDigits.digitHeight - game.smallDigits.digitHeight >> 1);
            game.largeDigits.drawNumber(g, value, x, y);
        }
        g.setClip(0, 0, game.getCanvasWidth(), game.getCanvasHeight());
        // The tutorial shows statusText where the rolling score would go.
        if (!tutorial) {
            int scoreY = game.pixelUnit;
            int x = game.getCanvasWidth() - game.largeDigits.getNumberWidth(displayedScore) >> 1;
            game.largeDigits.drawNumber(g, displayedScore, x, scoreY);
        } else {
            game.largeFont.drawStringAnchored(g, statusText, centerX, game.pixelUnit, 17);
        }
        if (effectTimer > 0) {
            int offset = 0;
            int size = powerupIconSize;
            switch (effectType) {
                case 0:
                    // The overlay is a strip of square frames powerupIconSize wide. Type 0 shows
                    // the third frame, type 3 the second and type 1 the first, and the clip hides
                    // the rest.
                    offset = size << 1;
                    break;
                case 3:
                    offset = size;
                    break;
                default:
                    break;
            }
            // The clip is one icon-sized square at the icon's position, and the strip is drawn
            // shifted left by the chosen offset, so only that frame shows. updateGame moves
            // effectX and effectY toward the HUD icon.
            g.setClip(effectX, effectY, size, size);
            g.drawImage(game.powerupIconImage, effectX - offset, effectY, 0);
        }
    }

    /** Draws the level results or the game over screen. */
    private void drawResults(Graphics g) {
        // Ticks the sound manager each time results are painted. On game over it draws texts 42
        // and 41 and the final score and returns; any exception there is printed and the frame
        // ends.
        soundPlayer.update();
        g.setClip(0, 0, game.getCanvasWidth(), game.getCanvasHeight());
        BitmapFont font = game.largeFont;
        if (gameOver) {
            try {
                font.drawStringAnchored(g, game.getLocalizedText(42), centerX, titleY, 17);
                font.drawStringAnchored(g, game.getLocalizedText(41), centerX, scoreLabelY, 17);
                game.titleFont.drawStringAnchored(g, finalScoreText, centerX, finalScoreY, 17);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        // finishLevel has already raised game.level after a normal level, and bonus rounds only
        // follow level 5, so level 1 appears here after endTutorial, which sets it back to 1. That
        // case uses the shorter layout starting at centerY.
        if (game.level > 1) {
            font.drawStringAnchored(g, statusText, centerX, titleTopY, 17);
            font.drawStringAnchored(g, game.getLocalizedText(38), centerX, titleY, 17);
        } else {
            font.drawStringAnchored(g, statusText, centerX, centerY, 17);
            font.drawStringAnchored(g, game.getLocalizedText(38), centerX, valueY, 17);
        }
        // Normal levels past the first show the best combo count and the best combo total. The
        // bonus round shows the time and hits rows that finishLevel built, each with its icon,
        // plus the perfect line when both goals were met.
        if (game.levelType != 2) {
            if (game.level > 1) {
                font.drawStringAnchored(g, game.getLocalizedText(39), centerX, centerY, 17);
                game.titleFont.drawStringAnchored(g, comboText, centerX, valueY, 17);
                font.drawStringAnchored(g, game.getLocalizedText(40), centerX, comboLabelY, 17);
                game.titleFont.drawStringAnchored(g, comboScoreText, centerX, comboValueY, 17);
            }
        } else {
            game.titleFont.drawStringAnchored(g, timeText, timeTextX, centerY, 17);
            // Anchor 10 (VCENTER | RIGHT) puts the clock's right edge at clockIconX. finishLevel
            // sets clockIconX to timeTextX minus half the time text's width.
            g.drawImage(game.clockImage, clockIconX, clockY, 10);
            game.titleFont.drawStringAnchored(g, hitsText, hitsTextX, hitsRowY, 3);
            g.drawImage(game.bonusItemsImage, hitsIconX, hitsRowY, 10);
            if (bonusGoals == 2) {
                game.titleFont.drawStringAnchored(g, perfectText, centerX, perfectTextY, 3);
            }
        }
    }

    /**
     * Drawn during the entering intro: the level or bonus title at the centre of the screen. For
     * the bonus round it adds the time and hits rows, with icons anchored left (6) at the x values
     * startRound computes from large-font widths.
     */
    private void drawLevelTitle(Graphics g) {
        g.setClip(0, 0, game.getCanvasWidth(), game.getCanvasHeight());
        game.largeFont.drawStringAnchored(g, levelText, centerX, centerY, 3);
        if (game.levelType == 2) {
            game.titleFont.drawStringAnchored(g, timeText, timeTextX, timeRowYLarge, 3);
            g.drawImage(game.clockImage, clockIconXLarge, timeRowYLarge, 6);
            game.titleFont.drawStringAnchored(g, hitsText, hitsTextX, hitsRowYLarge, 3);
            g.drawImage(game.bonusItemsImage, hitsIconXLarge, hitsRowYLarge, 6);
        }
    }

    /** Draws the quit question or the pause menu. */
    private void drawPauseMenu(Graphics g) {
        g.setClip(0, 0, game.getCanvasWidth(), game.getCanvasHeight());
        if (confirmingQuit) {
            Vector lines = quitLines;
            int size = lines.size();
            int baseY = quitPromptY;
            // The panel is as wide as the first wrapped line plus two spaces, and one line taller
            // than the text; a two-line prompt gets a three-line panel.
            int panelW = game.smallFont.stringWidth((String) lines.elementAt(0)) + game.smallFont.stringWidth("  ");
            ScrollHud.drawPanel(g, game.getCanvasWidth() - panelW >> 1, baseY, panelW, (size + 1) * game.smallFont.getLineHeight());
            int cx = centerX;
            for (int i = 0; i < size; i++) {
                baseY += game.smallFont.getLineHeight();
                game.smallFont.drawStringAnchored(g, (String) lines.elementAt(i), cx, baseY, 3);
            }
            return;
        }
        // panelH adds four lines to the menu rows: three above for the title area and one below.
        int top = menuPanel.getY() - lineSpacing * 3;
        int panelW = menuPanel.width;
        int panelH = menuPanel.getHeight() + (lineSpacing << 2);
        ScrollHud.drawPanel(g, game.getCanvasWidth() - panelW >> 1, top, panelW, panelH);
        int cx = game.getCanvasWidth() >> 1;
        game.smallFont.drawStringAnchored(g, game.getLocalizedText(7), cx, top + lineSpacing, 3);
        menuPanel.paint(g, true);
    }

    /**
     * Draws three pole tops at treeTopY, one laneWidth apart and moved by the camera offset. Below
     * them the pole image is tiled down to the screen bottom, starting one pole height below
     * treeTopY.
     */
    private void drawPoles(Graphics g, int offset) {
        Image top = null;
        Image pole = null;
        switch (game.levelType) {
            case 0:
            case 1:
            case 2:
                top = game.poleTopImage;
                pole = game.poleImage;
                break;
            default:
                break;
        }
        // top and pole are only set for levelType 0, 1 or 2, so it must be one of these here.
        int cx = (game.getCanvasWidth() - top.getWidth() >> 1) - offset;
        int sy = game.treeTopY;
        g.drawImage(top, cx - laneWidth, sy, 0);
        g.drawImage(top, cx, sy, 0);
        g.drawImage(top, cx + laneWidth, sy, 0);
        int tileY = game.treeTopY + pole.getHeight();
        while (tileY < game.getCanvasHeight()) {
            g.drawImage(pole, cx - laneWidth, tileY, 0);
            g.drawImage(pole, cx, tileY, 0);
            g.drawImage(pole, cx + laneWidth, tileY, 0);
            tileY += pole.getHeight();
        }
    }

    /** Ends the tutorial and returns to the main menu. */
    private void endTutorial() {
        // finishLevel runs first, which sets the results mode and raises game.level. The level is
        // then put back to 1, the tutorial flags are cleared and the settings saved. Because
        // showTutorial is now false, a later initGame picks pendingState 1 instead of 0.
        finishLevel();
        tutorialStep = -1;
        meter = 0;
        tutorial = false;
        game.level = 1;
        game.levelFinished = true;
        game.tutorialSeen = true;
        game.showTutorial = false;
        setArrows(2, -1);
        game.saveSettings();
    }

    /**
     * Switches to the results mode (-3). It stops sound, recentres the camera target, sends the
     * spaceship to lane 3, ends shaking and builds the texts that drawResults shows. A bonus round
     * scores its goals here. A normal level that did not end the game raises game.level.
     */
    private void finishLevel() {
        mode = -3;
        targetOffset = 0;
        soundPlayer.stop();
        game.player.startEffect(0);
        game.spaceship.moveTo(3);
        shakeTimer = 0;
        shaking = false;
        comboText = new String("");
        comboText += game.maxCombo;
        comboScoreText = new String("");
        comboScoreText += game.maxComboScore;
        // Example with target 10, 11 hits and time run out: the hits text is " 11/10" plus text 26
        // and 10000, and the time text is " 30/30" plus the same. bonusGoals becomes 2, so 20000
        // and then the 50000 perfect bonus are added. Both texts are upper-cased.
        if (game.levelType == 2) {
            String text = new String(" ");
            text += bonusHits;
            text += "/";
            text += bonusTarget;
            if (bonusHits >= bonusTarget) {
                text += game.getLocalizedText(26);
                text += 10000;
                bonusGoals++;
            }
            hitsText = text.toUpperCase();
            hitsTextHalfWidth = game.titleFont.stringWidth(hitsText) >> 1;
            hitsIconX = centerX - hitsTextHalfWidth + iconHalfWidth;
            text = new String(" ");
            text += (bonusDuration - bonusTimeLeft) / 1000;
            text += "/";
            text += bonusDuration / 1000;
            if (bonusTimeLeft <= 0) {
                text += game.getLocalizedText(26);
                text += 10000;
                bonusGoals++;
            }
            timeText = text.toUpperCase();
            timeTextHalfWidth = game.titleFont.stringWidth(timeText) >> 1;
            clockIconX = timeTextX - timeTextHalfWidth;
            addScore(bonusGoals * 10000);
            if (bonusGoals == 2) {
                addScore(50000);
            }
        } else if (!gameOver) {
            game.level++;
        }
        if (!gameOver) {
            // From level 5, a shooter still in phase 1 or 2 is sent away. Lizards still on screen
            // are cleared and the level-up tune plays.
            if (game.level >= 5 && (game.shooter.getPhase() == 1 || game.shooter.getPhase() == 2)) {
                game.shooter.leave();
            }
            clearLizards();
            soundPlayer.play("/level_up.ott");
        } else {
            finalScoreText = new String("");
            finalScoreText += game.score;
        }
        // The results screen and the skip key both act only while velocity equals exactly
        // FixedPoint.toFixed(100). After a cleared level velocity starts at 0, and on game over it
        // starts at 100.
        if (!gameOver) {
            velocity = 0;
        } else {
            velocity = FixedPoint.toFixed(100);
        }
    }

    /**
     * Enters the transition mode (-2) with velocity at fixed-point 100. updateTransition waits for
     * velocity to read 0 before starting the level intro. For a bonus round it also sets the goals
     * and prepares the title rows and their icon positions.
     */
    private void startRound() {
        mode = -2;
        velocity = FixedPoint.toFixed(100);
        if (game.levelType == 2) {
            // The level term is multiplied by 0, so the round always lasts 30000 ms. The target
            // grows by 2 every five levels from 10 and is capped at 20: level 6 gives 10, level 11
            // gives 12, and level 36 would give 22 and is capped.
            bonusDuration = 30000 + (game.level / 5 - 1) * 0;
            bonusTarget = (game.level / 5 - 1) * 2 + 10;
            if (bonusTarget > 20) {
                bonusTarget = 20;
            }
            bonusHits = 0;
            String text = new String("");
            text += bonusTarget;
            hitsText = (text + game.getLocalizedText(31)).toUpperCase();
            hitsTextHalfWidth = game.titleFont.stringWidth(hitsText) >> 1;
            hitsIconX = centerX - hitsTextHalfWidth + iconHalfWidth;
            hitsTextHalfWidthLarge = game.largeFont.stringWidth(hitsText) >> 1;
            hitsIconXLarge = centerX - iconHalfWidth - hitsTextHalfWidthLarge;
            // Enemies come one per interval across the round: 30000 / (10 + 1) = 2727 ms for a
            // target of 10.
            enemyInterval = bonusDuration / (bonusTarget + 1);
            text = new String("");
            text += bonusDuration / 1000;
            timeText = (text + game.getLocalizedText(29)).toUpperCase();
            timeTextHalfWidth = game.titleFont.stringWidth(timeText) >> 1;
            clockIconX = timeTextX - timeTextHalfWidth;
            timeTextHalfWidthLarge = game.largeFont.stringWidth(timeText) >> 1;
            clockIconXLarge = centerX - clockHalfWidth - timeTextHalfWidthLarge;
        }
        // The title is text 27 for the bonus round, or text 25 followed by the level number.
        levelText = new String("");
        if (game.levelType == 2) {
            levelText = levelText + game.getLocalizedText(27);
        } else {
            levelText += game.getLocalizedText(25);
            levelText += game.level;
        }
    }

    /**
     * Uses the first held item found, in the order 2, 3, 4, to multiply by 2, 4 or 6; holding item
     * 2 hides the larger multipliers. addMeter goes through this method too, so meter gains scale
     * the same way.
     */
    private int scaleBonus(int a) {
        if (game.player.findItem(2) > 0) {
            return a * 2;
        }
        if (game.player.findItem(3) > 0) {
            return a * 4;
        }
        if (game.player.findItem(4) > 0) {
            return a * 6;
        }
        return a;
    }

    /**
     * Shared set-up for the tutorial (0), a normal level (1) and the bonus round (2).
     */
    private void startStage(short choice) {
        // resetState runs first and clears pools, flags and statusText. On a new game it also
        // resets the level, lives and score, and the timers below get their starting values.
        resetState();
        if (game.newGame) {
            game.nextLifeStep = 1;
            itemTimer = 8000;
            enemyTimer = 20000;
            shooterTimer = 8000;
            chargeTimer = 12000;
        }
        setArrows(2, -1);
        flickerTimer = 0;
        game.maxCombo = 0;
        game.maxComboScore = 0;
        game.comboScore = 0;
        game.comboCount = 0;
        displayedScore = game.score;
        // Speeds are base values scaled by GameContext.FRAME_STEP. Below level 8 the drop and side
        // speeds are just the screen-based bases, and cap limits both later increases.
        dropSpeed = FixedPoint.mul(baseDropSpeed, GameContext.FRAME_STEP);
        sideSpeed = FixedPoint.mul(baseSideSpeed, GameContext.FRAME_STEP);
        int cap = FixedPoint.mul(speedCap, GameContext.FRAME_STEP);
        // From level 8 the drop speed gains spacingY per level; level 10 adds two steps of
        // fixed-point 50 before scaling.
        if (game.level >= 8) {
            dropSpeed = baseDropSpeed;
            dropSpeed += (game.level - 8) * spacingY;
            dropSpeed = FixedPoint.mul(dropSpeed, GameContext.FRAME_STEP);
            if (dropSpeed > cap) {
                dropSpeed = cap;
            }
        }
        // From level 12 shots come every 8000 ms minus 200 per level, at least 3000, which is
        // reached at level 37. The side speed gains spacingX every second level: level 15 adds (15
        // - 12) >> 1 = 1 step.
        if (game.level >= 12) {
            shooterInterval = 8000 - (game.level - 12) * 200;
            if (shooterInterval < 3000) {
                shooterInterval = 3000;
            }
            shooterTimer = shooterInterval;
            sideSpeed = baseSideSpeed;
            sideSpeed += (game.level - 12 >> 1) * spacingX;
            sideSpeed = FixedPoint.mul(sideSpeed, GameContext.FRAME_STEP);
            if (sideSpeed > cap) {
                sideSpeed = cap;
            }
        }
        // Lizards come every 2250 ms minus 83 per level, at least 1250. Level 10 gives 1503, and
        // the floor applies from level 14, where 2250 - 1079 = 1171.
        lizardInterval = 2250 - (game.level - 1) * 83;
        if (lizardInterval < 1250) {
            lizardInterval = 1250;
        }
        // With the timer at 0, the first lizard spawns as soon as updateLizardSpawns runs.
        lizardTimer = 0;
        game.levelType = choice;
        // Only a normal level clears the new-game flag, so until then each startStage seeds the
        // timers again.
        if (choice == 1) {
            game.newGame = false;
            game.spaceship.moveTo(trackPool.getNextLane());
        }
        if (choice == 2) {
            statusText += game.getLocalizedText(27);
        }
        if (choice == 1) {
            statusText += game.getLocalizedText(24);
            statusText += game.level;
            // The charge interval falls by 500 ms every second level from 12000 at level 4, with a
            // floor of 4000. Level 10 gives 12000 - 3 * 500 = 10500.
            chargeInterval = 12000 - (game.level - 4 >> 1) * 500;
            if (chargeInterval < 4000) {
                chargeInterval = 4000;
            }
            chargeTimer = chargeInterval;
        }
        if (choice == 0) {
            statusText += game.getLocalizedText(55);
        }
        // playMusic runs after levelType is set, because it checks levelType.
        playMusic();
    }

    /** Chooses between a normal level and the bonus round and starts it. */
    private void prepareLevel() {
        // The bonus round follows a normal level when the new level number is 6, 11, 16 and so on.
        // After a bonus round levelType is 2, so the same level number then runs as a normal
        // level. Both paths reset readyTimer and go through startRound.
        if (game.level % 5 == 1 && game.levelType == 1 && game.level > 5) {
            game.levelType = 2;
            musicIndex = 1;
        } else {
            game.levelType = 1;
            musicIndex = 0;
        }
        if (game.titleImage == null) {
            game.titleImage = ImageLoader.loadImage("/lilo_house_background.png");
        }
        readyTimer = 3000;
        game.levelFinished = false;
        startRound();
    }

    /**
     * Starts stage 0 with six lizards to clear, step 0 and its first message (57), and loops the
     * current track only if sound is on.
     */
    private void startTutorial() {
        startStage((short) 0);
        tutorialStep = 0;
        stepTimer = 5500;
        stepDelay = 0;
        tutorial = true;
        game.lizardsLeft = 6;
        game.messageBox.setFont(game.smallFont);
        game.messageBox.setState(5);
        showMessage(57, centerY);
        setArrows(2, 4);
        if (soundPlayer.isEnabled()) {
            soundPlayer.playLooped(musicPaths[musicIndex]);
            return;
        }
        soundPlayer.stop();
    }

    /**
     * Enemy types 4, 5 and 6 are worth 2000, 3000 and 4000, scaled by scaleBonus; other types give
     * 0. Each hit enemy is destroyed and made non-collidable, and the loop depends on that to end.
     * In the bonus round every hit counts toward bonusHits.
     */
    private void checkEnemyHits(int x, int y, int w, int h) {
        TimedSprite enemy;
        while ((enemy = (TimedSprite) enemyPool.findColliding(x, y, w, h)) != null) {
            enemy.destroy();
            enemy.setCollidable(false);
            int points = 0;
            switch (enemy.getType()) {
                case 4:
                    points = scaleBonus(2000);
                    break;
                case 5:
                    points = scaleBonus(3000);
                    break;
                case 6:
                    points = scaleBonus(4000);
                    break;
                default:
                    break;
            }
            addScore(points);
            awardPoints(enemy, points, false);
            if (game.levelType == 2) {
                bonusHits++;
            }
        }
    }

    /** Resolves contact with obstacles; returns true when the player got hurt. */
    private boolean checkObstacles(int x, int y, int w, int h) {
        // Obstacle kinds follow their spawners: 0 is the spaceship's pellet, 1 the shooter's
        // sideways shot and 2 the charge placed by createPowerUpCharge.
        boolean hurt = false;
        Obstacle power;
        while ((power = (Obstacle) obstacles.findColliding(x, y, w, h)) != null) {
            boolean active = false;
            // A strike needs an attacking player whose reach edge, in the direction of travel, has
            // passed the obstacle's centre. A charge is knocked out this way only if the player's
            // previous lane is the charge's lane.
            boolean fromAbove = game.player.getVelocityY() > 0 && game.player.getReachTop() <= power.getPosY() + (power.getFrameHeight() >> 1);
            boolean fromBelow = game.player.getVelocityY() < 0 && game.player.getReachBottom() >= power.getPosY() + (power.getFrameHeight() >> 1);
            boolean struck = game.player.isAttacking() && (fromBelow || fromAbove);
            if (power.getKind() == 2 && struck && game.player.getPreviousLane() == power.getLane()) {
                power.knockOut();
                awardPoints(power, scaleBonus(1000), true);
                onTutorialGoal();
            } else if (game.player.canBeHit()) {
                active = true;
            }
            if (active) {
                // Outside super mode a hit hurts the player. A charge is flung to +100 on odd
                // lanes or -100 on even ones and upward under gravity; a pellet stops and is
                // knocked out; a shot is thrown upward under gravity. The react arguments pick the
                // reaction for each kind and side.
                if (!game.player.superMode) {
                    hurt = true;
                    if (power.getKind() == 2) {
                        if ((game.player.getCurrentLane() & 1) == 1) {
                            power.setVelocityX(FixedPoint.toFixed(100));
                        } else {
                            power.setVelocityX(-FixedPoint.toFixed(100));
                        }
                        game.player.react(1, 4);
                        power.setVelocityY(-FixedPoint.toFixed(100));
                        power.setAccelY(GameContext.GRAVITY);
                    }
                    if (power.getKind() == 0) {
                        game.player.react(2, 6);
                        power.setVelocityY(0);
                        power.knockOut();
                    }
                    if (power.getKind() == 1) {
                        // For a shot, the reaction depends on its x direction and the lane parity:
                        // moving to positive x on an odd lane, or to negative x on an even lane,
                        // gives react(3, 7); the other cases give react(3, 5).
                        if (power.getVelocityX() > 0) {
                            if ((game.player.getCurrentLane() & 1) != 0) {
                                game.player.react(3, 7);
                            } else {
                                game.player.react(3, 5);
                            }
                        } else if ((game.player.getCurrentLane() & 1) == 0) {
                            game.player.react(3, 7);
                        } else {
                            game.player.react(3, 5);
                        }
                        power.setVelocityY(-FixedPoint.toFixed(70));
                        power.setAccelY(GameContext.GRAVITY);
                        power.knockOut();
                    }
                } else {
                    // In super mode the obstacle is destroyed instead. A charge still scores 1000
                    // scaled, and in the bonus round it ends the round at once through
                    // finishLevel.
                    if (power.getKind() == 2) {
                        awardPoints(power, scaleBonus(1000), true);
                        if (game.levelType == 2) {
                            game.levelFinished = true;
                            finishLevel();
                        }
                        game.player.react(1, 4);
                    }
                    if (power.getKind() == 0) {
                        game.player.react(2, 6);
                    }
                    if (power.getKind() == 1) {
                        if (power.getVelocityX() > 0) {
                            if ((game.player.getCurrentLane() & 1) != 0) {
                                game.player.react(3, 7);
                            } else {
                                game.player.react(3, 5);
                            }
                        } else if ((game.player.getCurrentLane() & 1) == 0) {
                            game.player.react(3, 7);
                        } else {
                            game.player.react(3, 5);
                        }
                    }
                    power.destroy();
                }
            } else if (game.player.findItem(1) > 0) {
                power.destroy();
                awardPoints(power, scaleBonus(1000), true);
            }
            // Every obstacle found is made non-collidable, so the next findColliding moves on and
            // the loop ends.
            power.setCollidable(false);
        }
        return hurt;
    }

    /**
     * Normal levels run the shooters every frame, items from level 3 and lizards while any are
     * left; items and lizards only run in play mode. A normal level with no lizards left returns
     * before charges and enemies. Charges start above level 4 and enemies above level 5, in both
     * level types.
     */
    private void updateSpawners(int elapsed) {
        if (game.levelType == 1) {
            updateShooters(elapsed);
            if (game.level >= 3 && mode == -1) {
                spawnItem(elapsed, -1, false);
            }
            if (game.lizardsLeft == 0) {
                return;
            }
            if (mode == -1) {
                updateLizardSpawns(elapsed);
            }
        }
        // The cooldown stops counting once it goes below 0.
        if (chargeCooldown >= 0) {
            chargeCooldown -= elapsed;
        }
        if (game.level > 4) {
            createPowerUpCharge(elapsed, -1);
        }
        if (game.level > 5) {
            createEnemy(elapsed, -1, false, false);
        }
    }

    /** Resolves contact with lizards; returns true when the player got hurt. */
    private boolean checkLizards(int x, int y, int w, int h) {
        boolean hurt = false;
        Lizard lizard = (Lizard) trackPool.findColliding(x, y, w, h);
        while (lizard != null) {
            // savedTop and savedBottom are the lizard's stored edges. The test matches
            // checkObstacles but also accepts zero vertical velocity.
            boolean fromAbove = game.player.getVelocityY() >= 0 && game.player.getReachTop() <= lizard.savedTop;
            boolean fromBelow = game.player.getVelocityY() <= 0 && game.player.getReachBottom() >= lizard.savedBottom;
            boolean exposedHit = lizard.hopping && game.player.isAttacking();
            boolean struck = game.player.isAttacking() && (fromAbove || fromBelow);
            // The lizard wins unless the player attacks a hopping lizard, super mode is on, item 1
            // is held, the player is in state 9 facing a vulnerable lizard, or the player struck a
            // vulnerable lizard or struck during a flash. A winning lizard hurts the player only
            // if canBeHit, and the scan stops there.
            if ((!lizard.isVulnerable() && !flashActive || !struck) && !exposedHit && !game.player.superMode && game.player.findItem(1) <= 0 && (game.player.getState() != 9 || !lizard.isVulnerable())) {
                if (game.player.canBeHit()) {
                    lizard.kill();
                    // A hit during a stun ends the stun first and restores the normal sheet.
                    if (stunTimer > 0) {
                        game.player.setAnimation(game.playerSheet);
                        stunTimer = 0;
                        game.player.setStunned(false);
                    }
                    hurt = true;
                    // In tutorial steps 7 and 9 event 100 is sent; in those steps handleEvent
                    // queues more tutorial lizards.
                    if (tutorialStep == 9 || tutorialStep == 7) {
                        game.getEvents().dispatchEvent(100, 0, null);
                    }
                    if (game.player.getPosY() > lizard.getPosY()) {
                        game.player.react(0, 4);
                    } else {
                        game.player.react(0, 6);
                    }
                }
                break;
            }
            // The player won. The lizard dies and, unless the player is in state 9, scores 100,
            // 300 or 500 by kind, counts toward the stage end and may meet a tutorial goal.
            lizard.kill();
            if (game.player.getState() != 9) {
                int points = 0;
                switch (lizard.kind) {
                    case 0:
                        points = scaleBonus(100);
                        break;
                    case 1:
                        points = scaleBonus(300);
                        break;
                    case 2:
                        points = scaleBonus(500);
                        break;
                    default:
                        break;
                }
                awardPoints(lizard, points, true);
                checkStageEnd();
                if (tutorial) {
                    onTutorialGoal();
                }
            }
            // The scan moves to the next lizard only when super mode is off or the hit was a real
            // strike, and the lizard is vulnerable or findItem(1) is exactly 1. Otherwise the
            // player recoils from this lizard and the scan stops.
            boolean starEnding = game.player.findItem(1) == 1;
            if ((!game.player.superMode || struck) && (lizard.isVulnerable() || starEnding)) {
                lizard = (Lizard) trackPool.findColliding(x, y, w, h);
                continue;
            }
            if (game.player.getPosY() > lizard.getPosY()) {
                game.player.react(0, 4);
            } else {
                game.player.react(0, 6);
            }
            break;
        }
        if (meter >= 30) {
            meter = 30;
        }
        return hurt;
    }

    /** Counts a killed lizard and ends the level (or the tutorial) when none are left. */
    private void checkStageEnd() {
        // In the tutorial only kills in steps 15 and 19 count, so six kills there end it. In a
        // level the last kill clears the obstacles and sets levelFinished, and the level's update
        // method calls finishLevel on its next frame.
        if (!tutorial || tutorialStep == 15 || tutorialStep == 19) {
            game.lizardsLeft--;
        }
        if (game.lizardsLeft == 0) {
            if (tutorial) {
                endTutorial();
                return;
            }
            obstacles.clear();
            shooterInterval = 8000;
            game.levelFinished = true;
        }
    }

    /**
     * Items and enemies use a box half the player's width, centred on the frame.
     */
    private void checkCollisions() {
        int playerW = game.player.getFrameWidth();
        int playerH = game.player.getFrameHeight();
        int playerX = game.player.getPosX();
        int playerY = game.player.getPosY();
        if (game.player.getState() != 9) {
            checkItems(playerX + (playerW >> 2), playerY, playerW >> 1, playerH);
            checkEnemyHits(playerX + (playerW >> 2), playerY, playerW >> 1, playerH);
        }
        int hitWidth;
        // Other states use a box three quarters wide, shifted a quarter right on odd lanes. States
        // 5 and 6 use a half-size box inset by a quarter on each side. With a 32 by 40 frame that
        // is 24 by 40, or 16 by 20 starting 8 and 10 pixels in.
        if (game.player.getState() != 5 && game.player.getState() != 6) {
            if ((game.player.getCurrentLane() & 1) == 1) {
                playerX += playerW >> 2;
            }
            hitWidth = playerW - (playerW >> 2);
        } else {
            playerX += playerW >> 2;
            playerY += playerH >> 2;
            hitWidth = playerW >> 1;
            playerH >>= 1;
        }
        boolean obstacleHit = checkObstacles(playerX, playerY, hitWidth, playerH);
        boolean lizardHit = checkLizards(playerX, playerY, hitWidth, playerH);
        // Both checks have already run, so a hurt from either one marks the player hurt.
        if (obstacleHit | lizardHit) {
            playerHurt = true;
        }
        // Super mode follows the meter: on at 30 and off below 30. In tutorial step 15, reaching
        // 30 moves to step 16, and onTutorialGoal then moves straight on to 17.
        if (meter >= 30 && !game.player.superMode) {
            game.player.setSuperMode(true);
            if (tutorialStep == 15) {
                advanceStep();
                onTutorialGoal();
            }
        }
        if (meter < 30 && game.player.superMode) {
            game.player.setSuperMode(false);
        }
    }

    /** Leaves the game: goes to name entry on a high score, otherwise continues or returns to the menu. */
    private void endGame(boolean continueGame) {
        // With cheats off and a positive score, the stored high scores are loaded. If the score
        // earns a slot, start screen 7 is chosen even when continuing; otherwise a continue
        // restarts through resetGame and a refusal picks start screen 4. A zero score or cheats
        // skip the high-score check.
        game.continuing = continueGame;
        if (!game.cheatsEnabled && game.score > 0) {
            DataReader reader;
            if ((reader = game.getResourceLoader().open("/scores.dat")) != null) {
                game.highScores.load(reader);
            }
            if (game.highScores.findSlot(game.score) >= 0) {
                game.startScreen = 7;
            } else {
                if (continueGame) {
                    resetGame();
                    return;
                }
                game.startScreen = 4;
            }
            game.getGameRoot().switchState(1);
            return;
        }
        if (continueGame) {
            resetGame();
            return;
        }
        game.startScreen = 4;
        game.getGameRoot().switchState(1);
    }

    /**
     * Item types 0, 1 and 3 start the 500 ms flying icon from the item's position. Outside the
     * tutorial, types 0 and 3 start player effects 2 and 5, type 1 starts a 5000 ms flash with
     * effect 6, type 2 shakes the screen for 1000 ms and clears it through explodeAll, and types 4
     * to 6 give 2000 to 4000 points. In the tutorial an item calls onTutorialGoal instead.
     */
    private void checkItems(int x, int y, int w, int h) {
        TimedSprite item;
        while ((item = (TimedSprite) itemPool.findColliding(x, y, w, h)) != null) {
            if (item.getType() == 0 || item.getType() == 3 || item.getType() == 1) {
                effectTimer = 500;
                effectX = item.getPosX();
                effectY = item.getPosY();
                effectType = item.getType();
            }
            if (!tutorial) {
                switch (item.getType()) {
                    case 0:
                        game.player.startEffect(2);
                        break;
                    case 1:
                        flashActive = true;
                        game.player.startEffect(6);
                        flashTimer = 5000;
                        break;
                    case 2:
                        shaking = true;
                        shakeTimer = 1000;
                        explodeAll();
                        break;
                    case 3:
                        game.player.startEffect(5);
                        break;
                    case 4:
                        addScore(2000);
                        awardPoints(item, 2000, false);
                        break;
                    case 5:
                        addScore(3000);
                        awardPoints(item, 3000, false);
                        break;
                    case 6:
                        addScore(4000);
                        awardPoints(item, 4000, false);
                        break;
                    default:
                        break;
                }
            } else {
                onTutorialGoal();
            }
            FloatingText effect;
            // Item types below 4 get a floating text set to the item type; score items get theirs
            // from awardPoints.
            if (item.getType() < 4 && (effect = (FloatingText) effectPool.obtain()) != null) {
                effect.setValue(item.getType());
                effect.setPosX(item.getScreenLeft() + (item.getFrameWidth() >> 1));
                effect.setPosY(item.getPosY());
                effect.setMirrored((game.player.getCurrentLane() & 1) == 0);
            }
            item.destroy();
            item.setCollidable(false);
        }
        if (meter >= 30) {
            meter = 30;
        }
    }

    /** Resolves the hits of an area attack in front of the player. */
    private void checkAreaAttack() {
        // Uses the same three-quarter box as the normal state in checkCollisions. Vulnerable
        // lizards in it die and score. The first lizard that is not vulnerable hurts the player if
        // possible and ends the lizard scan. Charges in the box are knocked out, and every
        // obstacle in it becomes non-collidable, with no score and no hurt.
        int playerW = game.player.getFrameWidth();
        int playerH = game.player.getFrameHeight();
        int playerX = game.player.getPosX();
        int playerY = game.player.getPosY();
        boolean hurt = false;
        if ((game.player.getCurrentLane() & 1) == 1) {
            playerX += playerW >> 2;
        }
        int hitWidth = playerW - (playerW >> 2);
        Lizard lizard;
        while ((lizard = (Lizard) trackPool.findColliding(playerX, playerY, hitWidth, playerH)) != null) {
            if (lizard.isVulnerable()) {
                lizard.kill();
                int points = 0;
                switch (lizard.kind) {
                    case 0:
                        points = scaleBonus(100);
                        break;
                    case 1:
                        points = scaleBonus(300);
                        break;
                    case 2:
                        points = scaleBonus(500);
                        break;
                    default:
                        break;
                }
                awardPoints(lizard, points, true);
                checkStageEnd();
                if (tutorial) {
                    onTutorialGoal();
                }
                continue;
            }
            if (game.player.canBeHit()) {
                if (stunTimer > 0) {
                    game.player.setAnimation(game.playerSheet);
                    stunTimer = 0;
                    game.player.setStunned(false);
                }
                hurt = true;
                if (game.player.getPosY() > lizard.getPosY()) {
                    game.player.react(0, 4);
                } else {
                    game.player.react(0, 6);
                }
            }
            break;
        }
        Obstacle power;
        while ((power = (Obstacle) obstacles.findColliding(playerX, playerY, hitWidth, playerH)) != null) {
            if (power.getKind() == 2) {
                power.knockOut();
            }
            power.setCollidable(false);
        }
        if (hurt) {
            playerHurt = true;
        }
    }

    /** Passes a key to the player; during the tutorial only the key the current step asks for. */
    private void handleTutorialKey(int key) {
        // While the message box is not in state 3, every key is dropped. Steps 0 to 6 pass only
        // their own key pair, and only while the player has not yet reached that step's goal.
        // Steps 8, 10, 12 to 14, 17 and 18 pass nothing. Other steps, and all play outside the
        // tutorial, pass every key.
        if (tutorial) {
            if (game.messageBox.getState() != 3) {
                return;
            }
            switch (tutorialStep) {
                case 0:
                    // The positive codes are MIDP Canvas key numbers: 56 is KEY_NUM8, 50 KEY_NUM2,
                    // 52 KEY_NUM4, 54 KEY_NUM6 and 53 KEY_NUM5. Each is paired with a negative
                    // code.
                    if (game.player.getPosY() <= tutorialLineY && (key == -2 || key == 56)) {
                        break;
                    }
                    return;
                case 1:
                    if ((game.player.getScreenTop() + (game.player.getFrameHeight() >> 1)) >= game.playerTopY && (key == -1 || key == 50)) {
                        break;
                    }
                    return;
                case 2:
                    // Steps 2 and 3 move the lane down from 3 to 1 with the 52 pair, and steps 4
                    // and 5 move it back up to 3 with the 54 pair, matching the lane checks in
                    // updateTutorial.
                    if (game.player.getCurrentLane() == 3 && (key == -3 || key == 52)) {
                        break;
                    }
                    return;
                case 3:
                    if (game.player.getCurrentLane() == 2 && (key == -3 || key == 52)) {
                        break;
                    }
                    return;
                case 4:
                    if (game.player.getCurrentLane() == 1 && (key == -4 || key == 54)) {
                        break;
                    }
                    return;
                case 5:
                    if (game.player.getCurrentLane() == 2 && (key == -4 || key == 54)) {
                        break;
                    }
                    return;
                case 6:
                    if ((game.player.getScreenTop() + (game.player.getFrameHeight() >> 1)) <= centerY && (key == -5 || key == 53)) {
                        break;
                    }
                    return;
                case 8:
                case 10:
                case 12:
                case 13:
                case 14:
                case 17:
                case 18:
                    return;
                default:
                    break;
            }
        }
        game.player.keyPressed(key);
    }

    /**
     * Adds one point, scaled by held items, and restarts the bar's sweep. Reaching 30 sets
     * barColor to yellow and barBlink to true, so pulseMeterColor begins by fading toward red.
     */
    private void addMeter() {
        meter += scaleBonus(1);
        flickerTimer = 0;
        if (meter >= 30) {
            barColor = 0xffff00;
            barBlink = true;
        }
    }

    /**
     * Runs before every stage and intro. A new game also resets the meter, three continues, the
     * camera, four lives, level 1, the score and the player's sheet. Every call stops the carrier
     * and the shooter, empties every actor pool, clears the round flags and empties statusText,
     * which startStage then appends to.
     */
    private void resetState() {
        if (game.newGame) {
            meter = 0;
            continues = 3;
            cameraX = FixedPoint.toFixed(0);
            targetOffset = FixedPoint.toFixed(0);
            game.lives = 4;
            readyTimer = 3000;
            game.level = 1;
            game.score = 0;
            game.player.superMode = false;
            game.player.setAnimation(game.playerSheet);
            game.player.setPosY(game.playerTopY);
            rageMeter.setFrame(0);
        }
        game.carrier.stop();
        game.player.releaseKeys();
        game.shooter.reset();
        trackPool.clear();
        trackPool.reset();
        itemPool.clear();
        enemyPool.clear();
        obstacles.clear();
        effectPool.clear();
        game.player.resetPosition();
        game.spaceship.reset();
        game.levelFinished = false;
        shaking = false;
        game.menuOpen = false;
        confirmingQuit = false;
        gameOver = false;
        playerHurt = false;
        lifeGained = false;
        flashActive = false;
        paused = false;
        statusText = new String("");
    }

    /** Destroys every lizard and charge on screen and scores them. */
    private void explodeAll() {
        Lizard lizard;
        while ((lizard = (Lizard) trackPool.findColliding(0, 0, game.getCanvasWidth(), game.getCanvasHeight())) != null) {
            int points = 0;
            switch (lizard.kind) {
                case 0:
                    points = scaleBonus(100);
                    break;
                case 1:
                    points = scaleBonus(300);
                    break;
                case 2:
                    points = scaleBonus(500);
                    break;
                default:
                    break;
            }
            addScore(points);
            awardPoints(lizard, points, true);
            lizard.kill();
            checkStageEnd();
            if (!game.player.superMode) {
                addMeter();
            }
        }
        Obstacle pellet;
        while ((pellet = (Obstacle) obstacles.findColliding(0, 0, game.getCanvasWidth(), game.getCanvasHeight())) != null) {
            if (pellet.getKind() == 2) {
                if (!game.player.superMode) {
                    addMeter();
                }
                addScore(scaleBonus(1000));
                awardPoints(pellet, scaleBonus(1000), true);
                pellet.knockOut();
            }
            if (pellet.getKind() == 1) {
                pellet.destroy();
            }
            pellet.setCollidable(false);
        }
    }

    /** Steers the player back to the centre lane on the ground. */
    private void updateAim() {
        game.player.releaseKeys();
        // Direction 3 is the target. The horizontal key codes are pressed until it is reached, and
        // then the vertical ones bring the player's bottom to playerTopY.
        if (game.player.getCurrentLane() < 3) {
            game.player.keyPressed(-4);
        } else if (game.player.getCurrentLane() > 3) {
            game.player.keyPressed(-3);
        } else {
            if ((game.player.getScreenTop() + (game.player.getFrameHeight() >> 1)) > game.playerTopY) {
                game.player.keyPressed(-1);
            }
            if ((game.player.getScreenTop() + (game.player.getFrameHeight() >> 1)) < game.playerTopY) {
                game.player.keyPressed(-2);
            }
        }
    }

    private void advanceStep() {
        // Steps that wait on a timer or run spawns skip the 1000 pause. During the pause
        // stepTimer is frozen and a fixed text replaces the message box.
        if (tutorialStep != 17 && tutorialStep != 18 && tutorialStep != 10 && tutorialStep != 12 && tutorialStep != 13 && tutorialStep != 14 && tutorialStep != 15 && tutorialStep != 8) {
            stepDelay = 1000;
        }
        // Each step gets a fresh 5500 ms timer, which the steps that advance on time use.
        tutorialStep++;
        stepTimer = 5500;
    }

    /**
     * Only sets the flag. initGame runs inside the next update, and keys, events and paint stay
     * ignored until the following update has used up pendingState.
     */
    public final void init() {
        initPending = true;
    }

    /**
     * On a new game this does the one-time set-up: it shares the context's pools, fixes the lane
     * width and music paths, and computes every layout position from the canvas, fonts and images.
     * Every entry resets the flags, builds the pause menu, registers for events and picks
     * pendingState: 2 to continue, 0 for the tutorial, otherwise 1.
     */
    private void initGame() {
        if (game.newGame) {
            rageMeter = game.rageMeterAnimator;
            trackPool = game.lizardSpawner;
            itemPool = game.itemPool;
            obstacles = game.obstacles;
            effectPool = game.actorPool;
            enemyPool = game.enemyPool;
            laneWidth = game.getCanvasWidth() / 3;
            musicPaths[0] = "/background_01.ott";
            musicPaths[1] = "/space_ship.ott";
            centerX = game.getCanvasWidth() >> 1;
            // lineHeight is 5/4 of a small-font line. A 12-pixel font gives 15, so the result rows
            // sit at centerY - 30, - 15, + 12 and + 30.
            lineHeight = game.smallFont.getLineHeight() * 5 >> 2;
            valueHeight = game.smallFont.getLineHeight();
            centerY = game.getCanvasHeight() >> 1;
            titleTopY = centerY - (lineHeight << 1);
            titleY = centerY - lineHeight;
            valueY = centerY + valueHeight;
            comboLabelY = centerY + (lineHeight << 1);
            comboValueY = comboLabelY + valueHeight;
            clockHalfWidth = game.clockImage.getWidth() >> 1;
            timeTextX = centerX + clockHalfWidth;
            halfMenuFontHeight = game.titleFont.getLineHeight() >> 1;
            clockY = centerY + halfMenuFontHeight;
            // rowGap is half a title-font line plus half the bonus icon's height. The bonus result
            // rows step down by it.
            rowGap = halfMenuFontHeight + (game.bonusItemsImage.getHeight() >> 1);
            hitsRowY = valueY + rowGap;
            iconHalfWidth = game.bonusItemsImage.getWidth() >> 1;
            hitsTextX = centerX + iconHalfWidth;
            thirdRowY = hitsRowY + rowGap;
            perfectTextY = thirdRowY + rowGap;
            scoreLabelY = centerY + lineHeight;
            finalScoreY = valueY + lineHeight;
            timeRowYLarge = centerY + (game.largeFont.getLineHeight() << 1);
            iconHalfHeight = game.bonusItemsImage.getHeight() >> 1;
            hitsRowYLarge = timeRowYLarge + game.titleFont.getLineHeight() + iconHalfHeight;
            topBarH = game.levelMeterImage.getHeight();
            numberY = topBarH - (game.smallDigits.digitHeight >> 1);
            rightIconW = game.timerCircleImage.getWidth();
            hudFrameWidth = game.levelMeterImage.getWidth();
            // The meter frame has a 4-pixel border, so the bar is 8 pixels smaller in each
            // direction and starts 4 pixels in.
            barHeight = game.levelMeterImage.getHeight() - 8;
            // hudFrameX leaves half the right circle's width free at the right edge.
            hudFrameX = game.getCanvasWidth() - hudFrameWidth - (rightIconW >> 1);
            hudFrameY = 0;
            barWidth = hudFrameWidth - 8;
            barX = hudFrameX + 4;
            barY = hudFrameY + 4;
            levelFrameX = rightIconW >> 1;
            levelIconY = game.levelMeterImage.getHeight() >> 1;
            levelIconX = levelFrameX + (game.levelMeterImage.getWidth() >> 1);
            powerupIconSize = game.powerupIconImage.getHeight();
            // The canopy is drawn centred on treeTopY, so laneTop is one player height below its
            // bottom edge; laneBottom is one player height above the screen bottom.
            laneTop = game.treeTopY + (game.canopyImage.getHeight() >> 1) + game.player.getFrameHeight();
            laneBottom = game.getCanvasHeight() - game.player.getFrameHeight();
            // The message box is 7/8 of the width and centred: 154 wide at x 11 on a 176-wide
            // canvas.
            messageWidth = 7 * game.getCanvasWidth() >> 3;
            messageX = game.getCanvasWidth() - messageWidth >> 1;
            // The line halfway between playerTopY and the screen centre.
            tutorialLineY = (centerY - game.playerTopY >> 1) + game.playerTopY;
            fadeStep = 7;
            barColor = 0xffff00;
            // speeds scale with the screen size
            int widthFixed = FixedPoint.toFixed(game.getCanvasWidth());
            // FixedPoint.toFixed(n) / 1000 is the fixed-point form of n / 1000, so each speed is
            // the canvas width divided by a constant. A 176-wide canvas gives a camera speed of
            // about 10, an item speed of about 15, a base side speed of about 45 and a cap of
            // about 150.
            cameraSpeed = FixedPoint.div(widthFixed, FixedPoint.toFixed(17597) / 1000);
            itemSpeed = FixedPoint.div(widthFixed, FixedPoint.toFixed(11730) / 1000);
            baseSideSpeed = FixedPoint.div(widthFixed, FixedPoint.toFixed(3910) / 1000);
            speedCap = FixedPoint.div(widthFixed, FixedPoint.toFixed(1171) / 1000);
            baseDropSpeed = FixedPoint.div(FixedPoint.toFixed(game.getCanvasHeight() - game.treeTopY), FixedPoint.toFixed(3910) / 1000);
            game.levelType = 1;
        }
        game.spaceship.setPosX(0);
        game.spaceship.moveTo(0);
        tutorialStep = -1;
        gameOver = false;
        shaking = false;
        flashActive = false;
        playerHurt = false;
        confirmingQuit = false;
        paused = false;
        lifeGained = false;
        mode = -1;
        entering = false;
        askingContinue = false;
        tutorial = false;
        bonusStarted = false;
        barBlink = false;
        displayedScore = 0;
        if (game.titleImage == null) {
            game.titleImage = ImageLoader.loadImage("/lilo_house_background.png");
        }
        initPauseMenu();
        game.getEvents().addListener(this);
        // The level and perfect texts are rebuilt after the old buffer is dropped and collected.
        // The perfect text carries 50000, the same amount that finishLevel adds for two bonus
        // goals.
        if (textBuffer != null) {
            textBuffer = null;
            System.gc();
        }
        textBuffer = new StringBuffer("");
        textBuffer.append(game.getLocalizedText(25));
        textBuffer.append(game.level);
        levelText = textBuffer.toString();
        textBuffer = new StringBuffer("");
        textBuffer.append(game.getLocalizedText(28));
        textBuffer.append(50000);
        perfectText = textBuffer.toString();
        if (soundPlayer.isEnabled()) {
            soundPlayer.stop();
        }
        // Every entry starts in the transition mode with velocity at fixed-point 100, as
        // startRound does.
        mode = -2;
        velocity = FixedPoint.toFixed(100);
        pendingState = -1;
        setArrows(2, -1);
        if (!game.continuing) {
            if (game.showTutorial) {
                pendingState = 0;
            } else {
                pendingState = 1;
            }
        } else {
            pendingState = 2;
        }
    }

    /**
     * Unregisters from the event bus that initGame joined, and stops the sound.
     */
    public final void onExit() {
        game.getEvents().removeListener(this);
        soundPlayer.stop();
    }

    /**
     * Events are dropped until set-up and the pending start have run. Ids 0 to 2 equal the pause
     * menu's command ids; the others are sent during play.
     */
    public final void handleEvent(int eventId, int eventValue, Object eventData) {
        if (!initPending && pendingState < 0) {
            switch (eventId) {
                case 0:
                    // Closing the menu hides and blurs the panel, releases held keys, restores the
                    // arrows for play or the tutorial and restarts the music.
                    menuPanel.onHide();
                    menuPanel.onBlur();
                    confirmingQuit = false;
                    game.menuOpen = false;
                    game.player.releaseKeys();
                    if (!tutorial) {
                        setArrows(2, -1);
                    } else {
                        setArrows(2, 4);
                    }
                    playMusic();
                    return;
                case 1:
                    // Toggles sound, swaps the row's text to match and saves the setting.
                    if (game.getSound().isEnabled()) {
                        game.getSound().setEnabled(false);
                        buttons[1].setText(game.getLocalizedText(16));
                    } else {
                        game.getSound().setEnabled(true);
                        buttons[1].setText(game.getLocalizedText(14));
                    }
                    game.saveSettings();
                    return;
                case 2:
                    setArrows(1, 3);
                    confirmingQuit = true;
                    return;
                // When the game is not over and the step is not 7 or 9, event 100 places a charge
                // in lane eventValue, subject to chargeCooldown, and with a lizard attached
                // charges the -200 penalty at it. In step 7 it queues one more lizard, and in step
                // 9 it queues two once no lizards are active.
                case 100:
                    if (!gameOver && tutorialStep != 9 && tutorialStep != 7) {
                        createPowerUpCharge(0, eventValue);
                        if (eventData != null) {
                            awardPoints((Lizard) eventData, -200, false);
                            return;
                        }
                        break;
                    }
                    if (tutorialStep == 7) {
                        tutorialSpawns = 1;
                        return;
                    }
                    if (trackPool.getActiveCount() == 0) {
                        tutorialSpawns = 2;
                        return;
                    }
                    break;
                // Event 101 restarts the item countdown at 8000 ms.
                case 101:
                    itemTimer = 8000;
                    return;
                // Event 103 starts a 900 ms stun. Event 104 starts a 500 ms stun that also empties
                // the meter and clears the hurt flag. Both set paused, so update routes to
                // updateStun.
                case 103:
                    paused = true;
                    stunTimer = 900;
                    rageMeter.setFrame(1);
                    return;
                case 104:
                    paused = true;
                    meter = 0;
                    playerHurt = false;
                    stunTimer = 500;
                    rageMeter.setFrame(10);
                    return;
                // Event 105 takes a life outside the tutorial. At zero lives the game is over:
                // readyTimer gives updateGame 3000 ms before the continue prompt or endGame, and
                // the final score text is fixed now. Otherwise the player respawns with effect 1.
                case 105:
                    if (!tutorial) {
                        game.lives--;
                    }
                    if (game.lives == 0) {
                        gameOver = true;
                        readyTimer = 3000;
                        finalScoreText = new String("");
                        finalScoreText += game.score;
                        return;
                    }
                    if (!game.player.superMode) {
                        rageMeter.setFrame(0);
                    }
                    playerHurt = false;
                    game.player.resetPosition();
                    game.player.releaseKeys();
                    game.player.startEffect(1);
                    return;
                case 106:
                    return;
                // Event 107 is an area attack. In tutorial step 9 it first places a charge in the
                // player's current lane.
                case 107:
                    if (tutorialStep == 9) {
                        createPowerUpCharge(0, game.player.getCurrentLane());
                    }
                    checkAreaAttack();
                    return;
                case 108:
                    soundPlayer.playLooped(musicPaths[musicIndex]);
                    return;
                case 109:
                    trackPool.refresh();
                    break;
                // Event 110 leaves for the menu state with start screen 6; keyPressed sends it
                // once quitting is confirmed.
                case 110:
                    confirmingQuit = false;
                    game.startScreen = 6;
                    soundPlayer.stop();
                    game.getGameRoot().switchState(1);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Keys are routed in order: the open pause menu or the quit question takes every key; then
     * play keys go to the player; then the continue prompt; then the results, tutorial-exit and
     * menu keys.
     */
    public final void keyPressed(int key) {
        if (!initPending && pendingState < 0) {
            if (game.menuOpen) {
                if (!confirmingQuit) {
                    // The menu panel gets the key first; -6 closes the menu only if the panel did
                    // not use it.
                    if (menuPanel.keyPressed(key)) {
                        return;
                    }
                    switch (key) {
                        case -6:
                            game.getEvents().notifyEvent(0);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                switch (key) {
                    // With the quit question showing, -5 or -7 sends event 110 and -6 returns to
                    // the menu.
                    case -7:
                    case -5:
                        game.getEvents().notifyEvent(110);
                        break;
                    case -6:
                        confirmingQuit = false;
                        return;
                    default:
                        break;
                }
                return;
            }
            if (mode == -1 && (game.levelType == 1 || game.levelType == 2 || game.levelType == 0)) {
                // Keys reach the player only outside state 9 and not during the entering intro;
                // while paused, held keys are released first.
                if (game.player.getState() != 9) {
                    if (paused) {
                        game.player.releaseKeys();
                    }
                    if (!entering) {
                        handleTutorialKey(key);
                    }
                }
                // The cheat keys are MIDP Canvas codes. 35 KEY_POUND and 48 KEY_NUM0 finish the
                // level after adding 4 or 1 to the level, on top of finishLevel's own increase. 42
                // KEY_STAR just finishes it. 49 KEY_NUM1 toggles invincible, 51 KEY_NUM3 adds a
                // life up to 4, 55 KEY_NUM7 forces an item drop, and 57 KEY_NUM9 fills the meter
                // into super mode.
                if (game.cheatsEnabled && !tutorial && !entering && game.player.getState() != 9 && (game.levelType != 2 || bonusStarted)) {
                    // debug keys
                    switch (key) {
                        case 35:
                            game.levelFinished = true;
                            game.level += 4;
                            return;
                        case 42:
                            game.levelFinished = true;
                            return;
                        case 48:
                            game.levelFinished = true;
                            game.level++;
                            return;
                        case 49:
                            game.invincible = !game.invincible;
                            return;
                        case 51:
                            game.lives++;
                            if (game.lives > 4) {
                                game.lives = 4;
                            }
                            return;
                        case 55:
                            if (game.level > 1) {
                                spawnItem(0, -1, false);
                            }
                            return;
                        case 57:
                            if (!paused && !game.player.superMode) {
                                meter = 30;
                                game.player.setSuperMode(true);
                            }
                            return;
                        default:
                            break;
                    }
                }
            }
            // While the continue prompt is up, -5 or -7 continues and -6 declines; any other key
            // leaves the prompt open.
            if (askingContinue) {
                switch (key) {
                    case -7:
                    case -5:
                        endGame(true);
                        break;
                    case -6:
                        endGame(false);
                        break;
                    default:
                        return;
                }
                askingContinue = false;
                return;
            }
            switch (key) {
                case -7:
                case -5:
                    // In the tutorial -7 ends it; -5 does nothing more here.
                    if (tutorial) {
                        if (key != -5) {
                            endTutorial();
                            return;
                        }
                        break;
                    }
                    // On the results screen the key acts only while velocity is fixed-point 100.
                    // It sets play mode, and prepareLevel then switches to the next round's
                    // transition. After game over only the mode changes, and updateGame runs the
                    // game-over countdown.
                    if (mode == -3 && velocity == FixedPoint.toFixed(100)) {
                        mode = -1;
                        if (!gameOver) {
                            prepareLevel();
                        }
                    }
                    break;
                // -6 opens the pause menu: it stops the music and shows and focuses the panel.
                case -6:
                    game.menuOpen = true;
                    confirmingQuit = false;
                    soundPlayer.stop();
                    menuPanel.onShow();
                    menuPanel.onFocus();
                    setArrows(1, 3);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Releases go to the menu panel while the menu is open; during play they reach the player when
     * not in state 9.
     */
    public final void keyReleased(int key) {
        if (!initPending && pendingState < 0) {
            if (game.menuOpen) {
                menuPanel.keyReleased(key);
                return;
            }
            if ((game.levelType == 1 || game.levelType == 2 || game.levelType == 0) && game.player.getState() != 9) {
                game.player.keyReleased(key);
            }
        }
    }

    /**
     * Reloads the sound manager's last used slot.
     */
    private void playSound() {
        soundPlayer.reloadSlot(soundPlayer.lastSlot);
    }

    /**
     * Reloads sound, refreshes the menu unless the game is over, restarts the music if the
     * continue prompt is up, and releases keys held while the screen was hidden.
     */
    public final void onResume() {
        playSound();
        if (!gameOver) {
            menuPanel.invalidate();
        }
        if (askingContinue) {
            playMusic();
        }
        game.player.releaseKeys();
    }

    /**
     * Hiding opens the pause menu through the -6 key path, unless the menu or the continue prompt
     * is already showing, and then pauses the panel.
     */
    public final void onHide() {
        soundPlayer.stop();
        if (!game.menuOpen && !askingContinue) {
            keyPressed(-6);
        }
        if (!gameOver) {
            menuPanel.onPause();
        }
    }

    /**
     * After the inherited update, the first call after init only runs initGame, and the next one
     * only starts the pending stage, so neither frame advances play.
     */
    public final void update(int wait) {
        super.update(wait);
        if (initPending) {
            initGame();
            initPending = false;
            return;
        }
        if (pendingState == 0) {
            startTutorial();
            pendingState = -1;
            return;
        }
        if (pendingState == 1) {
            startLevelIntro();
            pendingState = -1;
            return;
        }
        if (pendingState == 2) {
            resetGame();
            pendingState = -1;
            return;
        }
        pendingState = -1;
        // Frame time is capped at 100 ms, so a 250 ms stall moves timers and actors by only 100.
        if (wait > 100) {
            wait = 100;
        }
        if (game.menuOpen) {
            menuPanel.update(wait);
            return;
        }
        if (lifeGained) {
            lifeGainTimer -= wait;
            if (lifeGainTimer <= 0) {
                lifeGained = false;
            }
        }
        updateScore();
        updateScroll();
        // Dispatch order matters: a stun first, then the transition and results modes, the
        // entering intro, the tutorial and finally the level type. levelType 0 outside the
        // tutorial updates nothing.
        if (paused) {
            updateStun(wait);
        } else if (mode == -2) {
            updateTransition(wait);
        } else if (mode == -3) {
            updateResults(wait);
        } else if (entering) {
            updateLevelIntro(wait);
        } else if (tutorial) {
            updateTutorial(wait);
        } else {
            switch (game.levelType) {
                case 1:
                    updateGame(wait);
                    break;
                case 2:
                    updateBonusRound(wait);
                    break;
                default:
                    break;
            }
        }
        pulseMeterColor();
    }

    /**
     * Music plays only in level types 0 to 2 and never on the results screen. With item 5 held, a
     * one-shot tune replaces the looped track chosen by musicIndex.
     */
    private void playMusic() {
        if ((game.levelType == 1 || game.levelType == 2 || game.levelType == 0) && mode != -3) {
            if (game.player.findItem(5) > 0) {
                soundPlayer.play("/hounddog.ott");
                return;
            }
            soundPlayer.playLooped(musicPaths[musicIndex]);
        }
    }

    /**
     * Draws into the back buffer when the context uses one and copies it to the screen at the end.
     * Layers, bottom to top: background, spaceship, carrier, poles, items, canopies, lizards,
     * shooter, player, obstacles and enemies, flash, HUD, floating texts, then results, continue
     * prompt, level title, tutorial text, pause menu and arrows.
     */
    public final void paint(Painter painter, boolean full) {
        if (!initPending && pendingState < 0) {
            Graphics g;
            if (GameContext.useBackBuffer) {
                g = game.backGraphics;
            } else {
                g = painter.graphics;
            }
            g.setClip(0, 0, game.getCanvasWidth(), game.getCanvasHeight());
            // cameraX is fixed point and becomes whole pixels here; shaking adds a random offset
            // to it and a separate random y offset.
            int scroll = FixedPoint.toInt(cameraX);
            int shake = 0;
            if (shaking && !game.menuOpen) {
                scroll += game.getRandom().nextInt() % game.shakeRange - (game.shakeRange >> 1);
                shake = 0 + (game.getRandom().nextInt() % game.shakeRange - (game.shakeRange >> 1));
            }
            if (game.titleImage != null) {
                // Anchor 17 is Graphics TOP | HCENTER, so the background is centred on the screen
                // and moved by the scroll.
                g.drawImage(game.titleImage, centerX + scroll, shake, 17);
            } else {
                g.setColor(0x000000);
                g.fillRect(0, 0, game.getCanvasWidth(), game.getCanvasHeight());
            }
            game.spaceship.draw(g, scroll, 0);
            game.carrier.draw(g, scroll, shake);
            g.setClip(0, 0, game.getCanvasWidth(), game.getCanvasHeight());
            drawPoles(g, scroll);
            if (mode == -1 && !entering) {
                itemPool.draw(g, scroll, shake);
            }
            drawCanopies(g, scroll);
            if (mode == -1) {
                trackPool.draw(g, scroll, shake);
            }
            if (!entering) {
                game.shooter.draw(g, 0, 0);
            }
            if (!gameOver) {
                game.player.draw(g, scroll, shake);
            }
            if (mode == -1 && !gameOver && !entering) {
                obstacles.draw(g, scroll, shake);
                enemyPool.draw(g, scroll, shake);
            }
            // The flash timer starts at 5000, so the white screen covers the first 150 ms of a
            // flash.
            if (flashActive && flashTimer > 4850) {
                g.setClip(0, 0, game.getCanvasWidth(), game.getCanvasHeight());
                g.setColor(0xffffff);
                g.fillRect(0, 0, game.getCanvasWidth(), game.getCanvasHeight());
            }
            if (!gameOver) {
                drawHud(g);
            }
            if (mode == -1 && !entering) {
                effectPool.draw(g, scroll, shake);
            }
            if (!askingContinue && (mode == -3 || gameOver)) {
                drawResults(g);
            }
            if (askingContinue) {
                drawContinuePrompt(g);
            }
            if (!game.menuOpen && entering) {
                drawLevelTitle(g);
            }
            g.setClip(0, 0, game.getCanvasWidth(), game.getCanvasHeight());
            if (tutorial) {
                // During the 1000 ms step pause, text 56 replaces the message box.
                if (stepDelay > 0) {
                    game.largeFont.drawStringAnchored(g, game.getLocalizedText(56), centerX, centerY, 3);
                } else {
                    game.messageBox.draw(g);
                }
            }
            if (game.menuOpen) {
                drawPauseMenu(g);
            }
            drawArrows(g);
            if (GameContext.useBackBuffer) {
                painter.setClip(0, 0, game.getCanvasWidth(), game.getCanvasHeight());
                painter.drawImage(game.backBuffer, 0, 0);
            }
        }
    }

    /** Scores a hit, chaining the combo while the player attacks, and shows the points. */
    private void awardPoints(Actor enemy, int opponentScore, boolean hit) {
        // Positive points feed the meter when hit is true and super mode is off. While the player
        // attacks they chain: each hit adds its points to comboScore and then scores all of
        // comboScore, so two 100-point hits score 100, then 200, and comboTotal reaches 300. Zero
        // or negative amounts skip the meter and the combo, are added as they are, and still show
        // a floating text.
        int points = opponentScore;
        if (opponentScore > 0) {
            if (!game.player.superMode && hit) {
                addMeter();
            }
            // comboTotal starts again whenever comboScore is 0 at a positive award.
            if (game.comboScore == 0) {
                game.comboTotal = 0;
            }
            if (game.player.isAttacking()) {
                game.comboScore += points;
                game.comboTotal += game.comboScore;
                game.comboCount++;
                addScore(game.comboScore);
                if (game.comboTotal > game.maxComboScore) {
                    game.maxComboScore = game.comboTotal;
                }
                if (game.comboCount > game.maxCombo) {
                    game.maxCombo = game.comboCount;
                }
            } else {
                addScore(points);
            }
            FloatingText effect;
            if ((effect = (FloatingText) effectPool.obtain()) != null) {
                if (game.player.isAttacking()) {
                    effect.setValue(game.comboScore);
                } else {
                    effect.setValue(points);
                }
                effect.setPosX(enemy.getScreenLeft() + (enemy.getFrameWidth() >> 1));
                effect.setPosY(enemy.getPosY());
                // The floating text is mirrored when the player is on an even lane.
                effect.setMirrored((game.player.getCurrentLane() & 1) == 0);
            }
            return;
        }
        addScore(points);
        FloatingText effect;
        if ((effect = (FloatingText) effectPool.obtain()) != null) {
            effect.setValue(points);
            effect.setPosX(enemy.getScreenLeft() + (enemy.getFrameWidth() >> 1));
            effect.setPosY(enemy.getPosY());
            effect.setMirrored((game.player.getCurrentLane() & 1) == 0);
        }
    }

    /**
     * The bonus round runs in super mode throughout, with the meter starting at 30. Enemies come
     * every enemyInterval, and charges every 1500 ms minus 5 per five levels, at least 500; level
     * 6 gives 1500. startStage(2) runs last and leaves these timers alone for choice 2.
     */
    private void startBonusRound() {
        bonusStarted = false;
        bonusGoals = 0;
        meter = 30;
        game.player.setSuperMode(true);
        game.player.resetPosition();
        bonusTimeLeft = bonusDuration;
        enemyTimer = enemyInterval;
        chargeInterval = 1500 - (game.level / 5 - 1) * 5;
        if (chargeInterval < 500) {
            chargeInterval = 500;
        }
        chargeTimer = chargeInterval;
        startStage((short) 2);
    }

    /**
     * Shows the continue prompt with the number of continues left; keyPressed handles the answer.
     */
    private void askContinue() {
        askingContinue = true;
        continuesText = new String("");
        continuesText += continues;
        setArrows(1, 3);
    }

    /**
     * Clears the round and starts the 2000 ms entering intro. Super mode is dropped if the meter
     * is below 30.
     */
    private void startLevelIntro() {
        resetState();
        entering = true;
        enterTimer = 2000;
        if (meter < 30 && game.player.superMode) {
            game.player.setSuperMode(false);
        }
    }

    /** Moves the camera towards the side the player faces. */
    private void updateScroll() {
        // Lanes 0 and 1 pull the camera target one twelfth of the width negative, lanes 4 and 5
        // the same amount positive, and lanes 2 and 3 centre it: 176 / 12 = 14 pixels. Other lane
        // values keep the last target, and the camera does not move while paused.
        switch (game.player.getCurrentLane()) {
            case 0:
            case 1:
                targetOffset = -FixedPoint.toFixed(game.getCanvasWidth() / 12);
                break;
            case 2:
            case 3:
                targetOffset = 0;
                break;
            case 4:
            case 5:
                targetOffset = FixedPoint.toFixed(game.getCanvasWidth() / 12);
                break;
            default:
                break;
        }
        if (cameraX != targetOffset && !paused) {
            cameraX = GameContext.stepToward(cameraX, targetOffset, cameraSpeed, scrollSpeed);
        }
    }

    /** Rolls the displayed score towards the real score. */
    private void updateScore() {
        // The step is chosen by the gap. Counting up from 0 to 5000 moves 100 per frame, and the
        // last 1000 of a gap in steps of 10. Counting down, gaps of 200 or less shrink by 1 per
        // frame, so the 200 penalty unwinds over 200 frames.
        if (displayedScore < game.score) {
            if (game.score - displayedScore < 1000) {
                displayedScore += 10;
            } else if (game.score - displayedScore < 10000) {
                displayedScore += 100;
            } else if (game.score - displayedScore < 100000) {
                displayedScore += 1000;
            } else {
                displayedScore += 10000;
            }
        } else if (displayedScore > game.score) {
            if (displayedScore - game.score <= 200) {
                displayedScore -= 1;
            } else if (displayedScore - game.score < 1000) {
                displayedScore -= 100;
            } else if (displayedScore - game.score < 10000) {
                displayedScore -= 1000;
            } else if (displayedScore - game.score < 100000) {
                displayedScore -= 10000;
            } else {
                displayedScore -= 100000;
            }
        }
    }

    /** Bonus round: waits for the spaceship to leave, then runs until time is up. */
    private void updateBonusRound(int wait) {
        // Before the round starts only the spaceship and items move. When the spaceship is at lane
        // 3 with a target lane other than -1, it is sent to lane -1 and the screen shakes for 1000
        // ms. The round starts once its right edge passes x 0. After that the clock runs, and
        // finishLevel ends the round when time falls below 0 or levelFinished is set.
        if (!bonusStarted) {
            game.spaceship.update(wait);
            if (game.spaceship.lane == 3 && game.spaceship.targetLane != -1) {
                game.spaceship.moveTo(-1);
                shaking = true;
                shakeTimer = 1000;
            }
            itemPool.update(wait);
            if (game.spaceship.getPosX() + game.spaceship.getFrameWidth() < 0) {
                bonusStarted = true;
            }
        } else {
            bonusTimeLeft -= wait;
            if (bonusTimeLeft < 0 || game.levelFinished) {
                finishLevel();
                return;
            }
            if (shaking) {
                shakeTimer -= wait;
                if (shakeTimer <= 0) {
                    shaking = false;
                }
            }
            obstacles.update(wait);
            itemPool.update(wait);
            enemyPool.update(wait);
            game.player.update(wait);
            game.carrier.update(wait);
            // Once the spaceship has been sent to lane -1, it is no longer updated.
            if (game.spaceship.lane != -1) {
                game.spaceship.update(wait);
            }
            updateSpawners(wait);
            rageMeter.advance(wait);
            checkCollisions();
            effectPool.update(wait);
        }
    }

    /**
     * Keeps every actor moving during the 2000 ms intro while updateAim walks the player to lane 3
     * at playerTopY. It then starts the bonus round or a normal stage, as levelType says.
     */
    private void updateLevelIntro(int wait) {
        game.shooter.update(wait);
        game.carrier.update(wait);
        game.spaceship.update(wait);
        trackPool.update(wait);
        obstacles.update(wait);
        itemPool.update(wait);
        effectPool.update(wait);
        enemyPool.update(wait);
        rageMeter.advance(wait);
        if (!gameOver) {
            updateAim();
        }
        game.player.update(wait);
        enterTimer -= wait;
        if (enterTimer < 0) {
            entering = false;
            if (game.levelType == 2) {
                startBonusRound();
                return;
            }
            startStage((short) 1);
        }
    }

    /**
     * Lets a running stun finish, keeps the actors moving and steers the player home. readyTimer
     * runs only while velocity is fixed-point 100; after 3000 ms prepareLevel starts the next
     * round.
     */
    private void updateResults(int wait) {
        super.update(wait);
        if (stunTimer > 0) {
            stunTimer -= wait;
            if (stunTimer <= 0) {
                if (!game.player.superMode) {
                    game.player.setAnimation(game.playerSheet);
                    rageMeter.setFrame(0);
                }
                game.player.setStunned(false);
            }
        }
        game.shooter.update(wait);
        trackPool.update(wait);
        game.carrier.update(wait);
        game.spaceship.update(wait);
        rageMeter.advance(wait);
        if (!gameOver) {
            updateAim();
        }
        game.player.update(wait);
        if (velocity == FixedPoint.toFixed(100)) {
            readyTimer -= wait;
            if (readyTimer <= 0) {
                prepareLevel();
            }
        }
    }

    /**
     * Waits for the inherited velocity to read 0 while the shooter and the spaceship keep moving,
     * then enters play mode and, outside the tutorial, the level intro.
     */
    private void updateTransition(int wait) {
        super.update(wait);
        if (velocity == 0) {
            mode = -1;
            if (!tutorial) {
                startLevelIntro();
            }
        } else {
            game.shooter.update(wait);
            game.spaceship.update(wait);
        }
    }

    /**
     * One frame of play: it ends the level first if flagged, then runs lizards, shooter and
     * spawners (or the flash), updates every actor, checks collisions, moves the item icon and
     * runs the game-over countdown.
     */
    private void updateGame(int wait) {
        if (shaking) {
            shakeTimer -= wait;
            if (shakeTimer <= 0) {
                shaking = false;
            }
        }
        if (game.levelFinished) {
            finishLevel();
            return;
        }
        if (!flashActive) {
            trackPool.update(wait);
            game.shooter.update(wait);
            if (!gameOver) {
                updateSpawners(wait);
            }
        } else {
            // lizards are pushed back while the lightning flash lasts
            trackPool.update(-wait);
            flashTimer -= wait;
            if (flashTimer <= 0) {
                flashActive = false;
            }
        }
        game.spaceship.update(wait);
        obstacles.update(wait);
        itemPool.update(wait);
        enemyPool.update(wait);
        game.player.update(wait);
        rageMeter.advance(wait);
        game.carrier.update(wait);
        checkCollisions();
        if (effectTimer > 0) {
            // collected item icon flies towards the HUD
            effectTimer -= wait;
            // Each frame the icon covers wait / (effectTimer + wait) of its remaining distance, so
            // it arrives exactly when the timer ends. From x 100 toward 20, with 450 ms left after
            // a 50 ms frame: x = 80 * 450 / 500 + 20 = 92.
            effectX = (effectX - game.powerupIconX) * effectTimer / (effectTimer + wait) + game.powerupIconX;
            effectY = (effectY - game.powerupIconY) * effectTimer / (effectTimer + wait) + game.powerupIconY;
        }
        // After the last life, 3000 ms pass before the continue prompt or, with no continues left,
        // endGame.
        if (gameOver) {
            readyTimer -= wait;
            if (readyTimer <= 0) {
                if (continues > 0) {
                    askContinue();
                } else {
                    endGame(false);
                }
            }
        }
        effectPool.update(wait);
    }

    /**
     * Runs normal play first, then the step logic; stepTimer runs only outside the pause set by
     * advanceStep. Steps 0 to 6 wait for a position or lane and message box state 3. Steps 8, 10,
     * 12 to 14, 17 and 18 advance on time while updateAim holds the player home. Steps 7, 9, 11
     * and 16 advance through onTutorialGoal, and 15 and 19 spawn lizards until checkStageEnd ends
     * the tutorial.
     */
    private void updateTutorial(int wait) {
        updateGame(wait);
        game.messageBox.update(wait);
        if (stepDelay > 0) {
            stepDelay -= wait;
        } else {
            stepTimer -= wait;
        }
        switch (tutorialStep) {
            case 0:
                if (game.messageBox.getState() == 3 && game.player.getPosY() > tutorialLineY) {
                    advanceStep();
                    game.player.releaseKeys();
                    showMessage(58, centerY);
                }
                return;
            case 1:
                if (game.messageBox.getState() == 3 && (game.player.getScreenTop() + (game.player.getFrameHeight() >> 1)) <= game.playerTopY) {
                    advanceStep();
                    showMessage(59, centerY);
                }
                return;
            case 2:
                if (game.messageBox.getState() == 3 && game.player.getCurrentLane() == 2) {
                    advanceStep();
                    showMessage(60, centerY);
                }
                return;
            case 3:
                if (game.messageBox.getState() == 3 && game.player.getCurrentLane() == 1) {
                    advanceStep();
                    showMessage(61, centerY);
                }
                return;
            case 4:
                if (game.messageBox.getState() == 3 && game.player.getCurrentLane() == 2) {
                    advanceStep();
                    showMessage(62, centerY);
                }
                return;
            case 5:
                if (game.messageBox.getState() == 3 && game.player.getCurrentLane() == 3) {
                    advanceStep();
                    showMessage(63, centerY);
                }
                return;
            case 6:
                if (game.messageBox.getState() == 3 && (game.player.getScreenTop() + (game.player.getFrameHeight() >> 1)) > centerY) {
                    // Step 6 ends by releasing -5, calling the spaceship to lane 3 and queuing one
                    // lizard for step 7.
                    game.player.keyReleased(-5);
                    game.spaceship.moveTo(3);
                    tutorialSpawns = 1;
                    advanceStep();
                    showMessage(64, centerY);
                }
                return;
            case 7:
                if (game.messageBox.getState() != 3) {
                    updateAim();
                    return;
                }
                // Step 7 lizards spawn in lane 3 one at a time, 2250 ms apart, and only while the
                // spaceship is in phase 1.
                if (tutorialSpawns > 0) {
                    lizardTimer -= wait;
                    if (lizardTimer <= 0 && game.spaceship.getPhase() == 1) {
                        tutorialSpawns--;
                        game.lizardSpawner.spawn(3, 0);
                        lizardTimer = 2250;
                    }
                }
                return;
            case 8:
                updateAim();
                if (stepTimer <= 0) {
                    // Step 9 starts with two lizards queued.
                    tutorialSpawns = 2;
                    advanceStep();
                    showMessage(66, centerY);
                }
                return;
            case 9:
                return;
            case 10:
                updateAim();
                if (stepTimer <= 0) {
                    advanceStep();
                    showMessage(68, centerY);
                    // The first item of step 11 comes after 4000 ms.
                    itemTimer = 4000;
                }
                return;
            case 11:
                spawnItem(wait, -1, false);
                return;
            case 12:
                updateAim();
                if (stepTimer <= 0) {
                    advanceStep();
                    showMessage(70, centerY);
                }
                return;
            case 13:
                updateAim();
                if (stepTimer <= 0) {
                    advanceStep();
                    showMessage(71, centerY);
                }
                return;
            case 14:
                updateAim();
                if (stepTimer <= 0) {
                    advanceStep();
                    showMessage(72, centerY);
                }
                return;
            case 15:
                updateLizardSpawns(wait);
                return;
            case 17:
                updateAim();
                if (stepTimer <= 0) {
                    advanceStep();
                    showMessage(74, centerY);
                }
                return;
            case 18:
                updateAim();
                if (stepTimer <= 0) {
                    advanceStep();
                    showMessage(75, centerY);
                }
                return;
            case 19:
                updateLizardSpawns(wait);
                return;
            default:
                return;
        }
    }

    /**
     * Everything except the player, floating texts and the rage meter is frozen. When the stun
     * ends, the normal sheet and meter frame return unless in super mode, keys are released and
     * play resumes.
     */
    private void updateStun(int wait) {
        stunTimer -= wait;
        if (stunTimer <= 0) {
            if (!game.player.superMode) {
                game.player.setAnimation(game.playerSheet);
                rageMeter.setFrame(0);
            }
            game.player.setStunned(false);
            game.player.update(wait);
            game.player.releaseKeys();
            paused = false;
        } else {
            game.player.update(wait);
        }
        effectPool.update(wait);
        rageMeter.advance(wait);
    }

    /** Pulses the meter colour between red and yellow while super mode is on. */
    private void pulseMeterColor() {
        // Only the green byte of barColor changes, by fadeStep per update and clamped to 0 to 255;
        // red stays 0xff and blue 0. Fading from 0xffff00 takes 37 steps to reach 0xff0000, where
        // barBlink flips, and the climb back also takes 37.
        if (game.player.superMode) {
            if (barBlink) {
                int green = ((barColor & 0xff00) >> 8) - fadeStep;
                if (green > 255) {
                    green = 255;
                }
                if (green < 0) {
                    green = 0;
                }
                barColor &= 0xff00ff;
                barColor |= green << 8;
                if (barColor <= 0xff0000) {
                    barBlink = false;
                }
                return;
            }
            int green = ((barColor & 0xff00) >> 8) + fadeStep;
            if (green > 255) {
                green = 255;
            }
            if (green < 0) {
                green = 0;
            }
            barColor &= 0xff00ff;
            barColor |= green << 8;
            if (barColor >= 0xffff00) {
                barBlink = true;
            }
        }
    }
}
