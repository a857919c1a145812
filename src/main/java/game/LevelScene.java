/*
 * Runs one play screen of the game: a step-by-step asset loader, the guided intro, climbing
 * stages, timed stages, result and continue screens, a pause menu and the HUD, all driven by the
 * framework's update(dt), paint and key callbacks. After loading, update hands each frame to
 * exactly one handler, chosen in priority order: transform pause, fade-in, result, countdown,
 * intro, then the stage type in game.levelType. Each handler updates the shared pools and the
 * player, then checks collisions. Collisions and events feed addScore, onHit and countTarget,
 * which change the score, the chain, the rage meter (stepCounter, capped at 30) and targetsLeft. A
 * finished stage passes through showLevelResult, nextStage and setupLevelStats into the next one.
 * State lives in this object's fields and in objects held by game, so the order of calls inside
 * each handler matters.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mlib2.core.ClipGraphics;
import mlib2.core.DataReader;
import mlib2.utility.EventListener;
import mlib2.utility.FixedPoint;
import mlib2.utility.ImageLoader;
import mlib2.utility.SoundPlayer;

public final class LevelScene extends GameScreen implements EventListener
{

    /**
     * Keeps the context's sound player and fills the six music slots that updateMusicIndex
     * indexes: slots 0 to 4 are picked by game.level % 5 on climbing stages, and slot 5 by timed
     * stages. lineHeight is copied from the context here because createSprites needs it when
     * initGame runs.
     */
    public LevelScene(GameContext gamecontext)
    {
        super(gamecontext);
        music = game.getSound();
        musicNames[0] = "/background_01.mid";
        musicNames[1] = "/background_01.mid";
        musicNames[2] = "/background_01.mid";
        musicNames[3] = "/background_01.mid";
        musicNames[4] = "/background_01.mid";
        musicNames[5] = "/space_ship.mid";
        lineHeight = game.lineSpacing;
    }

    /**
     * Drops items from the pipes queue. With type -1 a timer drives random drops. A type of 0 or
     * more also places one item of that type at a fixed spot right away. spawnTimerB only counts
     * down when type is -1; the one caller, updateSpawners, always passes -1.
     */
    private void updateSpawner(int dt, int type, boolean centered, boolean leftSide)
    {
        if(type == -1)
            spawnTimerB -= dt;
        // When the timer has run out, one item of the default kind (obtain(-1)) goes to one of two
        // half-spacing X positions, chosen by the low random bit. The shift binds after the sum.
        // Example on a 240-wide screen: pipeSpacing is 80, so X is (240 - 80) >> 1 = 80 or (240 +
        // 80) >> 1 = 160.
        if(spawnTimerB <= 0)
        {
            Sprite s;
            if((s = pipes.obtain(-1)) != null)
            {
                if((game.nextRandom() & 1) == 0)
                    s.setX(game.getScreenWidth() - pipeSpacing >> 1);
                else
                    s.setX(game.getScreenWidth() + pipeSpacing >> 1);
                // Y is ceilingY plus the random value modulo floorY - ceilingY, which puts the
                // drop in the band between those two limits when the random value is non-negative.
                s.setY(game.nextRandom() % (floorY - ceilingY) + ceilingY);
            }
            // The timer is rearmed even if the queue had nothing to give. Any stage type other
            // than 1 uses timePerWave; climbing stages wait 20000.
            spawnTimerB = game.levelType != 1 ? timePerWave : 20000;
        }
        // Only an explicit type goes on to the fixed placement below, where centered picks the
        // column and leftSide picks ceilingY or floorY.
        if(type < 0)
            return;
        Sprite s1;
        if((s1 = pipes.obtain(type)) != null)
        {
            if(centered)
                s1.setX(game.getScreenWidth() - pipeSpacing >> 1);
            else
                s1.setX(game.getScreenWidth() + pipeSpacing >> 1);
            if(leftSide)
                s1.setY(ceilingY);
            else
                s1.setY(floorY);
        }
    }

    /**
     * Places one kind-2 obstacle at a trunk edge just under the tree tops. With type -1 it fires
     * when hazardTimer runs out and picks a lane by random draw. A type of 0 or more places the
     * obstacle in that lane (the facing or lane value passed in from an event) and arms
     * forcedHazardTimer for 4000; updateSpawners counts that timer down.
     */
    private void updateHazardTimer(int dt, int type)
    {
        hazardTimer -= dt;
        // While hazardTimer is still positive, a timed call returns. An explicit call also returns
        // in that case, but only while the previous forced placement's 4000 window is still open.
        // Callers with an explicit type pass dt 0, so the timer itself is unchanged by them.
        if(hazardTimer > 0 && (type < 0 || forcedHazardTimer > 0))
            return;
        // Takes pooled obstacles and hands back any that are not kind 2, until a kind-2 one comes
        // out or the pool returns null. updatePickups uses the same search for kinds 0 and 1.
        Obstacle obj2 = (Obstacle)enemies.obtain();
        while(obj2 != null && obj2.getKind() != 2)
        {
            enemies.recycle(obj2);
            if((obj2 = (Obstacle)enemies.obtain()) == null)
                break;
        }

        if(obj2 != null)
        {
            // The obstacle's sheet follows the stage type; any other type keeps the sheet the
            // obstacle already had.
            switch(game.levelType)
            {
            case 1: // '\001'
                obj2.setSheet(game.coconutSheet);
                break;

            case 2: // '\002'
                obj2.setSheet(game.bulbSheet);
                break;
            }
            int armIdx = 0;
            if(type >= 0)
            {
                armIdx = type;
                forcedHazardTimer = 4000;
            } else
            {
                // Starting from 0, the draw repeats only while armIdx equals lastLane, so a timed
                // placement never reuses the previous timed lane.
                while(armIdx == lastLane)
                    armIdx = game.nextRandom() % 6;
                lastLane = armIdx;
                // Only timed placements rearm hazardTimer; explicit placements leave it running.
                hazardTimer = hazardInterval;
            }
            // Even laneX entries are left edges of a trunk and odd ones are right edges (see
            // loadNextAsset). The obstacle is therefore moved half its width to the left for even
            // lanes and to the right for odd ones.
            if((armIdx & 1) == 0)
                obj2.setX(game.laneX[armIdx] - (obj2.getWidth() >> 1));
            else
                obj2.setX(game.laneX[armIdx] + (obj2.getWidth() >> 1));
            obj2.setLane(armIdx);
            obj2.setY(game.treeTopY + (obj2.getHeight() >> 1));
        }
    }

    /**
     * Drives the two enemy throwers of the later climbing levels. From level 8, game.jumba throws
     * kind-0 obstacles upward when its hand lines up with a half-spacing column. From level 12,
     * game.ship is called in on a timer, and each time it reports state 2 it releases one kind-1
     * obstacle that travels sideways.
     */
    private void updatePickups(int dt)
    {
        if(game.level >= 8)
        {
            int px = game.jumba.getHandX();
            int leftEdge = game.getScreenWidth() - pipeSpacing >> 1;
            int rightEdge = game.getScreenWidth() + pipeSpacing >> 1;
            // The hand counts as lined up when it is within one pixel of either column X; the
            // bounds are strict, so edge - 2 and edge + 2 miss. No throw happens while ghostMode
            // is on or while canThrow returns false.
            if((px > leftEdge - 2 && px < leftEdge + 2 ||
                    px < rightEdge + 2 && px > rightEdge - 2) &&
                    game.jumba.canThrow() &&
                    !ghostMode)
            {
                Obstacle coconut = (Obstacle)enemies.obtain();
                while(coconut != null && coconut.getKind() != 0)
                {
                    enemies.recycle(coconut);
                    if((coconut = (Obstacle)enemies.obtain()) == null)
                        break;
                }

                if(coconut != null)
                {
                    game.jumba.throwCoconut();
                    // The obstacle starts on the column nearer the hand, at jumbaY, with velY set
                    // to -dropSpeed as scaled by startStage for the level.
                    if(px < centerX)
                        coconut.setX(leftEdge);
                    else
                        coconut.setX(rightEdge);
                    coconut.setY(game.jumbaY);
                    coconut.setVelY(-dropSpeed);
                }
            }
        }
        if(game.level >= 12)
        {
            // pickupTimer only counts down in play state -1. When it expires, the ship is called
            // in and the timer is parked at 10000000, so it cannot fire again before the release
            // below rearms it with pickupInterval.
            if(state == -1)
            {
                pickupTimer -= dt;
                if(pickupTimer <= 0)
                {
                    game.ship.arrive();
                    pickupTimer = 10000000;
                }
            }
            // Each time the ship reports state 2 and a kind-1 obstacle can be had, the ship is
            // sent away, the arrival timer is rearmed and the obstacle starts at the ship's
            // center.
            if(game.ship.getState() == 2)
            {
                Obstacle coconut = (Obstacle)enemies.obtain();
                while(coconut != null && coconut.getKind() != 1)
                {
                    enemies.recycle(coconut);
                    if((coconut = (Obstacle)enemies.obtain()) == null)
                        break;
                }

                if(coconut != null)
                {
                    game.ship.depart();
                    pickupTimer = pickupInterval;
                    coconut.setX(game.ship.getCenterX());
                    coconut.setY(game.ship.getCenterY());
                    // A ship on the right half of the screen sends the obstacle left (negative
                    // velX, not flipped). Otherwise it goes right and is flipped.
                    if(game.ship.getX() > game.getScreenWidth() >> 1)
                    {
                        coconut.setFlipped(false);
                        coconut.setVelX(-jumpPower);
                    } else
                    {
                        coconut.setFlipped(true);
                        coconut.setVelX(jumpPower);
                    }
                }
            }
        }
    }

    /**
     * Launches a powerup together with game.bonusCarrier from the tree tops. It fires when
     * bonusTimer runs out (counted only for type -1), when a type is given, or when dt is 0; the
     * cheat key 7 uses dt 0 to force a drop. The powerup and the carrier start at the same X and Y
     * with the same velY.
     */
    private void updateBonusSpawner(int dt, int type, boolean centered)
    {
        if(type == -1)
            bonusTimer -= dt;
        if(bonusTimer <= 0 || type >= 0 || dt == 0)
        {
            Sprite sprite;
            // Nothing launches while canLaunch(1) is false or the powerup pool is empty. The timer
            // below is rearmed in either case.
            if(game.bonusCarrier.canLaunch(1) && (sprite = powerups.obtain(type)) != null)
            {
                int xpos;
                // xpos is twice the column X, and the >> 1 on use halves it. This gives the same
                // half-spacing columns as updateSpawner, for example 80 or 160 on a 240-wide
                // screen.
                if(type >= 0)
                {
                    if(centered)
                        xpos = game.getScreenWidth() - pipeSpacing;
                    else
                        xpos = game.getScreenWidth() + pipeSpacing;
                } else
                if((game.nextRandom() & 1) == 0)
                    xpos = game.getScreenWidth() - pipeSpacing;
                else
                    xpos = game.getScreenWidth() + pipeSpacing;
                sprite.setX(xpos >> 1);
                sprite.setY(game.treeTopY + (game.bonusCarrier.getHeight() >> 1));
                // The fall speed is bonusSpeed from initGame scaled by FixedPoint.divide with
                // GameContext.RANDOM_RANGE, the same scaling startStage applies to dropSpeed and
                // jumpPower.
                sprite.setVelY(FixedPoint.divide(bonusSpeed, GameContext.RANDOM_RANGE));
                game.bonusCarrier.setX(xpos >> 1);
                game.bonusCarrier.launch();
                game.bonusCarrier.setY(game.treeTopY + (game.bonusCarrier.getHeight() >> 1));
                game.bonusCarrier.setVelY(FixedPoint.divide(bonusSpeed, GameContext.RANDOM_RANGE));
            }
            // Intro phase 11 gets drops twice as often, every 4000 instead of 8000.
            bonusTimer = 8000;
            if(phase == 11)
                bonusTimer = 4000;
        }
    }

    /**
     * Paces game.jumba's shots, both in climbing play and in intro phases 15 and 19. Each time
     * shipTimer runs out while game.jumba is in state 1, a lizard is spawned in its column and the
     * timer is rearmed. game.jumba then heads to the lizard spawner's target lane or, if already
     * there, retreats. In any other state it is told to retreat once the timer is more than
     * shipSpeed overdue.
     */
    private void updateShipTimer(int dt)
    {
        shipTimer -= dt;
        if(shipTimer <= 0)
        {
            if(game.jumba.getState() == 1)
            {
                game.lizardSpawner.spawn(game.jumba.column, -1);
                // The next wait is shipSpeed. The exception: a shipSpeed below 1669 is raised to
                // 1669 when targetLane >> 1 differs from the column. Example: level 10 gives
                // shipSpeed 2250 - 9 * 83 = 1503, so the wait is 1669 in that case and 1503
                // otherwise.
                shipTimer = shipSpeed >= 1669 || coins.getTargetLane() >> 1 == game.jumba.column ? shipSpeed : 1669;
                // While the column differs from the full target lane, game.jumba is sent there and
                // the call ends; once it matches, game.jumba retreats after firing.
                if(game.jumba.column != coins.getTargetLane())
                {
                    game.jumba.moveTo(coins.getTargetLane());
                    return;
                }
                game.jumba.retreat();
            } else
            if(shipTimer < -shipSpeed)
            {
                game.jumba.retreat();
            }
        }
    }

    /**
     * Adds points to game.score and grants an extra life at every 200000-point step. Scoring is
     * skipped entirely while bonusStage is set. Only the -200 penalty from onEvent clamps the
     * result at 0.
     */
    private void addScore(int points)
    {
        if(bonusStage)
            return;
        if(points != -200)
        {
            game.score += points;
        } else
        {
            game.score += points;
            if(game.score < 0)
                game.score = 0;
        }
        // One call passes at most one step. Example: with nextLifeStep 1 and a jump from 190000 to
        // 410000, one life is granted and the next threshold becomes 400000; the following call
        // then passes that one too.
        if(game.score >= game.nextLifeStep * 200000)
        {
            game.lives++;
            game.nextLifeStep++;
            // Lives are capped at 4. At the cap the step is still used up, but no flash starts.
            // Below the cap, flashing makes paintHud blink the HUD animation and show the large
            // life count for flashTimer (1000).
            if(game.lives > 4)
            {
                game.lives = 4;
            } else
            {
                flashing = true;
                flashTimer = 1000;
            }
        }
    }

    /**
     * Advances the intro script when the player hits something that meets the current goal.
     * Outside the intro, phase is -1 (see initGame and startLevel), so nothing happens. Phases 7,
     * 11 and 16 advance on any call; phase 9 advances only when the player attacks with negative
     * velY. Each advance shows the next message at the screen center, and phases 7, 9 and 16 also
     * clear the lizards.
     */
    private void onStageEvent()
    {
        switch(phase)
        {
        default:
            break;

        case 7: // '\007'
            advanceLevelStep();
            showMessage(65, centerY);
            clearPickups();
            break;

        case 9: // '\t'
            if(game.player.isAttacking() && game.player.getVelY() < 0)
            {
                advanceLevelStep();
                clearPickups();
                showMessage(67, centerY);
            }
            break;

        case 11: // '\013'
            advanceLevelStep();
            showMessage(69, centerY);
            // Leaves the rage meter three points below 30. Three more points of rage (see addRage)
            // reach 30, which checkCollisions needs in order to advance phase 15.
            stepCounter = 27;
            break;

        case 16: // '\020'
            advanceLevelStep();
            clearPickups();
            showMessage(73, centerY);
            break;
        }
    }

    /**
     * Kills every lizard whose box meets a rectangle of screen width and five quarters of the
     * screen height from the origin, so lizards just below the bottom edge go too. The loop stops
     * only when findColliding returns null, so it relies on kill taking each lizard out of later
     * searches.
     */
    private void clearPickups()
    {
        do
        {
            Lizard lizard;
            if((lizard = (Lizard)coins.findColliding(0, 0, game.getScreenWidth(), 5 * game.getScreenHeight() >> 2)) == null)
                break;
            lizard.kill();
        } while(true);
    }

    /**
     * Restarts play after a continue or a restart request. Score, lives, the life step, the camera
     * and the rage meter are reset, and one continue is used up. game.level is not touched, so
     * play resumes on the same level. setupLevelStats then puts the screen into fade-in state -2.
     */
    private void resetGame()
    {
        game.levelType = 1;
        game.levelFinished = false;
        stepCounter = 0;
        continuesLeft--;
        cameraX = FixedPoint.toFixed(0);
        cameraOffset = FixedPoint.toFixed(0);
        game.lives = 4;
        game.nextLifeStep = 1;
        bonusTimerB = 3000;
        game.player.reset();
        game.player.setY(game.playerBaseY);
        game.score = 0;
        game.restartGame = false;
        setupLevelStats();
    }

    /**
     * Builds the pause menu: a ScrollPanel of three centered labels with strings 9, then 14 or 16
     * following the sound setting (the same pair onEvent switches between), then 5. It also wraps
     * the help and continue texts to three quarters of the screen width and computes their start
     * Y. The font and lineHeight must therefore already be set.
     */
    private void createSprites()
    {
        int sw = game.getScreenWidth();
        menu = new ScrollPanel(game);
        menu.setX(0);
        menu.setWidth(sw);
        for(int i = 0; i < 3; i++)
        {
            lanes[i] = new ImageLabel(game);
            lanes[i].setFont(game.font);
            lanes[i].setWidth(sw);
            lanes[i].setCenterX(game.getScreenWidth() >> 1);
            lanes[i].setAnchor(1);
            lanes[i].setIndex(i);
        }

        lanes[0].setText(game.getString(9));
        if(game.getSound().isEnabled())
            lanes[1].setText(game.getString(14));
        else
            lanes[1].setText(game.getString(16));
        lanes[2].setText(game.getString(5));
        // The panel is exactly three label rows tall and centered vertically. It is then moved
        // down one lineHeight, leaving room for the title that drawMenu draws above it.
        int tempHeight = lanes[0].getHeight() * 3;
        menu.setHeight(tempHeight);
        screenHalfHeight = game.getScreenHeight() >> 1;
        wrapWidth = game.getScreenWidth() * 3 >> 2;
        menu.setY((game.getScreenHeight() - tempHeight >> 1) + lineHeight);
        for(int j = 0; j < 3; j++)
            menu.add(lanes[j]);

        menu.setRowHeight(lanes[0].getHeight());
        statLines = game.font.wrap(game.getString(10), wrapWidth);
        creditLines = game.font.wrap(game.getString(44), wrapWidth);
        // Places the help block, one line per wrapped line plus one, above the vertical center and
        // then moves it down a quarter screen. Example: a 320-high screen, lineHeight 12 and 5
        // lines give 160 - 72 + 80 = 168.
        creditsStartY = (game.getScreenHeight() >> 1) - lineHeight * (statLines.size() + 1) + (screenHalfHeight >> 1);
        // The continue text reuses the same start Y.
        continueTextY = creditsStartY;
    }

    /**
     * Opens the shared message box at messageX and the given Y with messageWidth (7/8 of the
     * screen, centered; see initGame) and one of the context's strings. The style is set after the
     * text.
     */
    private void showMessage(int msgId, int y)
    {
        game.messageBox.open(messageX, y, messageWidth, -1);
        game.messageBox.setText(game.getString(msgId));
        game.messageBox.setStyle(0);
    }

    /**
     * Draws the band of canopy art (stage types 0 and 1) or pipe art (type 2) at the tree tops.
     * There are three copies pipeSpacing apart: the first image 14 above treeTopY and the second
     * 14 below, each centered on its point (anchor 3 is HCENTER | VCENTER). The X follows the
     * camera offset, plus 2.
     */
    private void drawBackground(Graphics g, int offset)
    {
        Image bg1 = null;
        Image bg2 = null;
        switch(game.levelType)
        {
        case 0:
        case 1:
            bg1 = game.canopyImage;
            bg2 = game.canopyImage2;
            break;
        case 2:
            bg1 = game.pipesImage;
            bg2 = game.pipesImage2;
            break;
        }
        int posx = (centerX - offset) + 2;
        int bannerY = game.treeTopY;
        g.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());
        g.drawImage(bg1, posx - pipeSpacing, bannerY - 14, 3);
        g.drawImage(bg2, posx - pipeSpacing, bannerY + 14, 3);
        g.drawImage(bg1, posx, bannerY - 14, 3);
        g.drawImage(bg2, posx, bannerY + 14, 3);
        g.drawImage(bg1, posx + pipeSpacing, bannerY - 14, 3);
        g.drawImage(bg2, posx + pipeSpacing, bannerY + 14, 3);
    }

    /**
     * Draws the continue prompt: the wrapped creditLines one lineHeight apart, a blank line,
     * string 45, then levelText, which showContinuePrompt fills with the number of continues left.
     * Y is advanced before each line, so the first line sits one lineHeight below continueTextY.
     */
    private void drawCredits(Graphics g)
    {
        g.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());
        Vector lines = creditLines;
        int len = lines.size();
        int y = continueTextY;
        int centerX = this.centerX;
        for(int i = 0; i < len; i++)
        {
            y += lineHeight;
            game.font.drawString(g, (String)lines.elementAt(i), centerX, y, 3);
        }

        y += lineHeight << 1;
        game.font.drawString(g, game.getString(45), centerX, y, 3);
        y += lineHeight;
        game.font.drawString(g, levelText, centerX, y, 3);
    }

    /**
     * Draws the HUD over the playfield. The left panel shows targets left, or seconds left on
     * timed stages. The right frame holds the rage meter and the rage animation frame with its
     * blink. Lives, score and the flying powerup icon are drawn after. Any exception while drawing
     * is caught and printed, so the rest of the frame still paints.
     */
    private void paintHud(Graphics g)
    {
        try
        {
            g.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());
            g.setColor(0xffffff);
            // A white square fills the inside of the left frame, 4 pixels in from its corner,
            // before the frame image is drawn over it. The bar image is vertically centered on
            // bottomY, the frame height (anchor 6 is VCENTER | LEFT).
            g.fillRect(hudX2 + 4, 4, barWidth, barWidth);
            g.drawImage(game.hudFrameImage, hudX2, 0, 0);
            g.drawImage(game.hudBarImage, 0, bottomY, 6);
            if(game.levelType != 2)
            {
                g.drawImage(game.climberMeterImage, barIconX, barIconY, 3);
                // Centers the number in the bar image as (barMaxWidth - digit width) >> 1; the
                // shift binds after the subtraction. Example: a 40-wide bar and 10-wide digits
                // give 15.
                barTextX = barMaxWidth - game.smallDigits.getWidth(game.targetsLeft) >> 1;
                game.smallDigits.draw(g, game.targetsLeft, barTextX, barTextY);
                if(game.player.getPowerTime(0) > 1)
                    game.player.drawPowerTimer(g);
            } else
            {
                g.drawImage(game.clockImage, barIconX, barIconY, 3);
                // Timed stages show levelTimeLeft / 1000 instead, next to the clock icon.
                barTextX = barMaxWidth - game.smallDigits.getWidth(levelTimeLeft / 1000) >> 1;
                game.smallDigits.draw(g, levelTimeLeft / 1000, barTextX, barTextY);
            }
            // The meter is drawn clipped to the bar rectangle, 4 pixels inside the right frame on
            // each side (see initGame). It is not drawn while messageTimer runs.
            g.setClip(barX, barY, barWidth, barHeight);
            if(messageTimer <= 0)
            {
                // rage meter: white part empty, red part filled
                int fillHeight = barHeight - (stepCounter * barHeight) / 30;
                // stepCounter runs from 0 to 30. Example: barHeight 40 and stepCounter 15 give 40
                // - 600 / 30 = 20, so the top 20 pixels are white and the bottom 20 red; at 30 the
                // whole bar is red.
                g.setColor(0xffffff);
                g.fillRect(barX, barY, barWidth, fillHeight);
                g.setColor(0xff0000);
                g.fillRect(barX, barY + fillHeight, barWidth, barHeight - fillHeight);
                // While there is some red, a yellow line marks its top, and a second line rises
                // from the bottom at half a pixel per paint. frameCounter counts those paints and
                // is reset by addRage and startStage, so each gain restarts the sweep. The sweep
                // stops when frameCounter reaches twice the red height.
                if(fillHeight < barHeight)
                {
                    g.setColor(0xffff00);
                    g.drawLine(barX, barY + fillHeight, (barX + barWidth) - 1, barY + fillHeight);
                    frameCounter++;
                    if(frameCounter < barHeight - fillHeight << 1)
                        g.drawLine(barX, (barY + barHeight) - (frameCounter >> 1) - 1, (barX + barWidth) - 1, (barY + barHeight) - (frameCounter >> 1) - 1);
                }
            }
            // While raging, or during the transform pause set by events 103 and 104, the whole bar
            // is one flat barColor; updateBarColor moves it between yellow and red.
            if(game.player.raging || messageTimer > 0)
            {
                g.setColor(barColor);
                g.fillRect(barX, barY, barWidth, barHeight);
            }
            g.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());
            g.drawImage(game.hudFrameImage, bgX, bgY, 0);
            // After a hit (landedFlag) or a new life (flashing), the animation frame is skipped
            // whenever nextRandom() % 100 is 85 or more, which makes it flicker. It is always
            // shown while paused.
            boolean showIcon = false;
            if(!landedFlag && !flashing)
                showIcon = true;
            else
            if(game.nextRandom() % 100 < 85 || game.paused)
                showIcon = true;
            if(showIcon)
                scene.draw(g, bgX, bgY);
            g.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());
            g.drawImage(game.hudBarImage, game.getScreenWidth(), bottomY, 10);
            // The small count shows lives - 1. During the blink, the large digits show lives - 2
            // centered on the right bar instead, and nothing is shown when lives is 1. The Y shift
            // keeps the large digits centered on the small-digit row.
            if(!landedFlag && !flashing)
            {
                barTextX = barMaxWidth - game.smallDigits.getWidth(game.lives - 1) >> 1;
                int bx = (game.getScreenWidth() - barMaxWidth) + barTextX;
                game.smallDigits.draw(g, game.lives - 1, bx, barTextY);
            } else
            if(game.lives > 1)
            {
                barTextX = game.largeDigits.getWidth(game.lives - 2) >> 1;
                int bx = (game.getScreenWidth() - (barMaxWidth >> 1)) - barTextX;
                int by = barTextY - (game.largeDigits.height - game.smallDigits.height >> 1);
                game.largeDigits.draw(g, game.lives - 2, bx, by);
            }
            g.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());
            // Outside the intro, the score shows scoreDisplay, the rolling value from
            // updateScoreDisplay, not game.score. During the intro (bonusStage), titleText takes
            // its place.
            if(!bonusStage)
            {
                int yPos = game.scoreY;
                int xPos = game.getScreenWidth() - game.largeDigits.getWidth(scoreDisplay) >> 1;
                game.largeDigits.draw(g, scoreDisplay, xPos, yPos);
            } else
            {
                game.font.drawString(g, titleText, centerX, game.scoreY, 17);
            }
            // The collected powerup icon is cut from a strip of size-wide frames. The image is
            // shifted left by 2 * size for type 0, by size for type 3, and by 0 otherwise, then
            // clipped to one square frame at the splash point, which updateClimb moves toward the
            // meter.
            if(iconTimer > 0)
            {
                int drawRadius = 0;
                int size = iconSize;
                switch(iconType)
                {
                case 0: // '\0'
                    drawRadius = size << 1;
                    break;

                case 3: // '\003'
                    drawRadius = size;
                    break;
                }
                g.setClip(splashX, splashY, size, size);
                g.drawImage(game.powerupIcon, splashX - drawRadius, splashY, 0);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Draws the result or game-over text. Game over shows strings 42 and 41 and the final score,
     * and stops there. Otherwise the title and string 38 sit above center when game.level is above
     * 1, or at center on the first result after the intro, where game.level is 1. Timed stages
     * then list time and wave results with icons, and bonusText when both goals were met. Climbing
     * results after level 1 show the best chain length and the best chain score instead.
     */
    private void drawStatusText(Graphics g)
    {
        g.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());
        BitmapFont font = game.font;
        if(gameOver)
        {
            font.drawString(g, game.getString(42), centerX, menuY2, 17);
            font.drawString(g, game.getString(41), centerX, labelY4, 17);
            game.font.drawString(g, finalScoreText, centerX, hudY3, 17);
            return;
        }
        if(game.level > 1)
        {
            font.drawString(g, titleText, centerX, menuY1, 17);
            font.drawString(g, game.getString(38), centerX, menuY2, 17);
        } else
        {
            font.drawString(g, titleText, centerX, centerY, 17);
            font.drawString(g, game.getString(38), centerX, labelY1, 17);
        }
        if(game.levelType == 2)
        {
            game.font.drawString(g, timeText, timeTextX, centerY, 17);
            // Anchor 10 is VCENTER | RIGHT, so each icon's right edge sits at the X that
            // showLevelResult computed from the width of its text.
            g.drawImage(game.clockImage, timeIconX, timeRowY, 10);
            game.font.drawString(g, waveText, waveTextX, waveRowY, 3);
            g.drawImage(game.waveIcon, waveIconX, waveRowY, 10);
            if(bonusCount == 2)
                game.font.drawString(g, bonusText, centerX, creditsY, 3);
        } else
        if(game.level > 1)
        {
            font.drawString(g, game.getString(39), centerX, centerY, 17);
            game.font.drawString(g, bestChainText, centerX, labelY1, 17);
            font.drawString(g, game.getString(40), centerX, labelY2, 17);
            game.font.drawString(g, bestChainScoreText, centerX, labelY3, 17);
        }
    }

    /**
     * Draws the countdown text shown before a stage starts: statusText at center and, on timed
     * stages, the time and wave goals. Their icons have their left edges (anchor 6, VCENTER |
     * LEFT) at the X values setupLevelStats derived from the text widths.
     */
    private void drawLabels(Graphics g)
    {
        g.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());
        game.font.drawString(g, statusText, centerX, centerY, 3);
        if(game.levelType == 2)
        {
            game.font.drawString(g, timeText, timeTextX, hudY, 3);
            g.drawImage(game.clockImage, timeIconLeft, hudY, 6);
            game.font.drawString(g, waveText, waveTextX, hudY2, 3);
            g.drawImage(game.waveIcon, waveIconLeft, hudY2, 6);
        }
    }

    /**
     * Draws the pause overlay. With help open, the help text sits in a box as wide as its first
     * wrapped line plus two spaces and one font height taller than its lines. Otherwise the menu
     * panel sits in a box that starts three lineHeights above it and ends one below it, with
     * string 7 as a title one line under the box top.
     */
    private void drawMenu(Graphics g)
    {
        g.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());
        if(showingHelp)
        {
            Vector lines = statLines;
            int lineCount = lines.size();
            int by = creditsStartY;
            int bwid = game.font.stringWidth((String)lines.elementAt(0)) + game.font.stringWidth("  ");
            GameScreen.drawBox(g, game.getScreenWidth() - bwid >> 1, by, bwid, (lineCount + 1) * game.font.getHeight());
            int x = centerX;
            int y = by;
            for(int i = 0; i < lineCount; i++)
            {
                y += game.font.getHeight();
                game.font.drawString(g, (String)lines.elementAt(i), x, y, 3);
            }

        } else
        {
            int height = menu.getY() - (lineHeight * 3);
            int width = menu.getWidth();
            int h = menu.getHeight() + (lineHeight << 2);
            GameScreen.drawBox(g, ((game.getScreenWidth() - width) >> 1), height, width, h);
            int left = game.getScreenWidth() >> 1;
            game.font.drawString(g, game.getString(7), left, height + lineHeight, 3);
            menu.paint(g, true);
        }
    }

    /**
     * Draws three trunks pipeSpacing apart, centered on the screen and shifted by the camera. Each
     * has one cap image at treeTopY and then the body image repeated down to the bottom of the
     * screen. Stage types 0 and 1 use the bark images, type 2 the pipe images. The first body copy
     * starts at treeTopY plus the body height, not the cap height.
     */
    private void drawPipes(Graphics g, int offset)
    {
        Image pipe1 = null;
        Image pipe2 = null;
        switch(game.levelType)
        {
            case 0: // '\0'
            case 1: // '\001'
                pipe1 = game.barkTopImage;
                pipe2 = game.barkImage;
                break;

            case 2: // '\002'
                pipe1 = game.pipeTopImage;
                pipe2 = game.pipeBaseImage;
                break;
        }
        int x = ((game.getScreenWidth() - pipe1.getWidth()) >> 1) - offset;
        int y = game.treeTopY;
        g.drawImage(pipe1, x - pipeSpacing, y, 0);
        g.drawImage(pipe1, x, y, 0);
        g.drawImage(pipe1, x + pipeSpacing, y, 0);
        int startY = game.treeTopY + pipe2.getHeight();
        for(y = startY; y < game.getScreenHeight(); y += pipe2.getHeight())
        {
            g.drawImage(pipe2, x - pipeSpacing, y, 0);
            g.drawImage(pipe2, x, y, 0);
            g.drawImage(pipe2, x + pipeSpacing, y, 0);
        }

    }

    /**
     * Ends the intro and starts real play: the tutorial is marked as seen, settings are saved and
     * the result screen is shown. game.level is set to 0 because showLevelResult adds one on
     * non-timed stages, and the intro runs as type 0, so the next stage is level 1.
     */
    private void startLevel()
    {
        phase = -1;
        stepCounter = 0;
        bonusStage = false;
        game.level = 0;
        game.levelFinished = true;
        game.tutorialSeen = true;
        game.startTutorial = false;
        setSoftKeys(2, -1);
        game.saveSettings();
        showLevelResult();
    }

    /**
     * Switches to result state -3 and builds its texts. On timed stages it reports waves cleared
     * and seconds used, awarding 10000 per goal met plus 50000 when both are met. On other stages
     * it raises game.level by one unless the game is over. progress is set to 0; keyPressed and
     * updateResult act only once it equals FixedPoint.toFixed(100).
     */
    private void showLevelResult()
    {
        state = -3;
        cameraOffset = 0;
        music.stop();
        game.player.setPower(0);
        // Sends game.jumba to column 3. updateResult counts bonusTimerB down to the next stage
        // only while game.jumba reports state 1.
        game.jumba.moveTo(3);
        shakeTimer = 0;
        shaking = false;
        bestChainText = new String("");
        bestChainText = (new StringBuffer()).append(bestChainText).append(game.bestChain).toString();
        bestChainScoreText = new String("");
        bestChainScoreText = (new StringBuffer()).append(bestChainScoreText).append(game.bestChainScore).toString();
        if(game.levelType == 2)
        {
            // Example: 8 of 10 waves gives " 8/10". With all 10, string 26 and 10000 are appended
            // and bonusCount goes up.
            String temp = (new StringBuffer()).append(new String(" ")).append(wavesDone).append("/").append(maxWaves).toString();
            if(wavesDone >= maxWaves)
            {
                temp = (new StringBuffer()).append(temp).append(game.getString(26)).toString();
                temp = (new StringBuffer()).append(temp).append(10000).toString();
                bonusCount++;
            }
            waveText = temp.toUpperCase();
            waveHalfWidth = game.font.stringWidth(waveText) >> 1;
            waveIconX = (centerX - waveHalfWidth) + iconHalfWidth;
            // The time line shows seconds used out of the total: 30000 total with 12000 left gives
            // " 18/30". Running the clock out (levelTimeLeft at or below 0) counts as the second
            // goal.
            temp = (new StringBuffer()).append(new String(" ")).append((levelTime - levelTimeLeft) / 1000).append("/").append(levelTime / 1000).toString();
            if(levelTimeLeft <= 0)
            {
                temp = (new StringBuffer()).append(temp).append(game.getString(26)).toString();
                temp = (new StringBuffer()).append(temp).append(10000).toString();
                bonusCount++;
            }
            timeText = temp.toUpperCase();
            timeHalfWidth = game.font.stringWidth(timeText) >> 1;
            timeIconX = timeTextX - timeHalfWidth;

            // startTimedStage clears bonusCount, so it is 0, 1 or 2 here. With 2, 20000 is added
            // and then a further 50000, in separate addScore calls that can each reach a life
            // step.
            addScore(bonusCount * 10000);
            if(bonusCount == 2)
                addScore(50000);
        } else
        {
            if(!gameOver)
                game.level++;
        }
        if(!gameOver)
        {
            // From level 5, a ship in state 1 or 2 is sent away. Then the remaining lizards are
            // cleared and the level-up tune plays.
            if(game.level >= 5 && (game.ship.getState() == 1 || game.ship.getState() == 2))
                game.ship.depart();
            clearPickups();
            music.play("/level_up.mid");
        } else
        {
            // On game over, only the final score text is built, for drawStatusText.
            finalScoreText = new String("");
            finalScoreText = (new StringBuffer()).append(finalScoreText).append(game.score).toString();
        }
        progress = 0;
    }

    /**
     * Prepares the stage about to start. The screen enters fade-in state -2 with progress at
     * FixedPoint.toFixed(100), which updateFadeIn waits to see fall to 0. statusText is built as
     * string 27 on timed stages, or string 25 plus the level otherwise. Timed stages also get
     * their length, wave goal and time per wave, plus the text widths that the icon positions
     * depend on.
     */
    private void setupLevelStats()
    {
        state = -2;
        progress = FixedPoint.toFixed(100);
        if(game.levelType == 2)
        {
            // The expression gives 30000 at every level. The wave goal is 10 at level 6 (level / 5
            // - 1 = 0), grows by 2 every five levels and stops at 20. Example: level 16 gives (3 -
            // 1) * 2 + 10 = 14.
            levelTime = 30000 + (game.level / 5 - 1) * 0;
            maxWaves = (game.level / 5 - 1) * 2 + 10;
            if(maxWaves > 20)
                maxWaves = 20;
            wavesDone = 0;
            waveText = (new StringBuffer()).append(new String("")).append(maxWaves).append(game.getString(31)).toString().toUpperCase();
            waveHalfWidth = game.font.stringWidth(waveText) >> 1;
            waveIconX = (centerX - waveHalfWidth) + iconHalfWidth;
            waveLabelHalfWidth = game.font.stringWidth(waveText) >> 1;
            waveIconLeft = centerX - iconHalfWidth - waveLabelHalfWidth;
            // Waves are spread over maxWaves + 1 intervals, e.g. 30000 / 11 = 2727 with 10 waves.
            // updateSpawner rearms with this value on timed stages, and startTimedStage uses it
            // for the first drop.
            timePerWave = levelTime / (maxWaves + 1);
            timeText = (new StringBuffer()).append(new String("")).append(levelTime / 1000).append(game.getString(29)).toString().toUpperCase();
            timeHalfWidth = game.font.stringWidth(timeText) >> 1;
            timeIconX = timeTextX - timeHalfWidth;
            timeLabelHalfWidth = game.font.stringWidth(timeText) >> 1;
            // Each icon's left X is centerX minus an icon margin and half the label width. The
            // margin is iconSpacing for time and iconHalfWidth for waves, the same amounts each
            // label is shifted right of center.
            timeIconLeft = (centerX - iconSpacing) - timeLabelHalfWidth;
        }
        statusText = new String("");
        if(game.levelType == 2)
        {
            statusText = (new StringBuffer()).append(statusText).append(game.getString(27)).toString();
        } else
        {
            statusText = (new StringBuffer()).append(statusText).append(game.getString(25)).toString();
            statusText = (new StringBuffer()).append(statusText).append(game.level).toString();
        }
    }

    /**
     * Multiplies a score or a rage gain by the active bonus power. Slot 2 doubles it, slot 3
     * quadruples it and slot 4 multiplies it by 6. The slots are checked in that order, so only
     * the first active one counts; with none active the value is returned unchanged. Example: 300
     * with slot 3 active gives 1200.
     */
    private int multiplyScore(int base)
    {
        int result = base;
        if(game.player.getPowerTime(2) > 0)
        {
            result = base << 1;
            return result;
        }
        if(game.player.getPowerTime(3) > 0)
        {
            result = base << 2;
            return result;
        }
        if(game.player.getPowerTime(4) > 0)
        {
            result = base * 6;
            return result;
        } else
        {
            return result;
        }
    }

    /**
     * Sets up a stage of the given type; startIntro passes 0, updateCountdown passes 1, and
     * startTimedStage passes 2. It resets the chain statistics and scales the thrower, ship and
     * shot speeds by level. titleText is appended to, not replaced, so clearAll must have emptied
     * it first. resetTransition then starts the stage music.
     */
    private void startStage(short type)
    {
        // Only the first stage of a new game seeds the spawn timers; later stages carry them on.
        if(game.newGame)
        {
            game.nextLifeStep = 1;
            bonusTimer = 8000;
            spawnTimerB = 20000;
            pickupTimer = 8000;
            hazardTimer = 12000;
        }
        setSoftKeys(2, -1);
        frameCounter = 0;
        game.bestChain = 0;
        game.bestChainScore = 0;
        game.chainScore = 0;
        game.chainCount = 0;
        scoreDisplay = game.score;
        dropSpeed = baseDropSpeed;
        jumpPower = baseJump;
        // From level 8, the upward throw speed grows by damageStep per level, is capped at maxJump
        // and is then scaled. Example: level 10 adds 2 * damageStep to baseDropSpeed.
        if(game.level >= 8)
        {
            dropSpeed = baseDropSpeed;
            dropSpeed += (game.level - 8) * damageStep;
            if(dropSpeed > maxJump)
                dropSpeed = maxJump;
            dropSpeed = FixedPoint.divide(dropSpeed, GameContext.RANDOM_RANGE);
        }
        if(game.level >= 12)
        {
            // From level 12, the ship returns sooner: 200 less per level, down to 3000 from level
            // 37. The sideways speed grows by rageStep every two levels, so level 15 adds (3 >> 1)
            // = 1 step.
            pickupInterval = 8000 - (game.level - 12) * 200;
            if(pickupInterval < 3000)
                pickupInterval = 3000;
            pickupTimer = pickupInterval;
            jumpPower = baseJump;
            jumpPower += (game.level - 12 >> 1) * rageStep;
            if(jumpPower > maxJump)
                jumpPower = maxJump;
            jumpPower = FixedPoint.divide(jumpPower, GameContext.RANDOM_RANGE);
        }
        // shipSpeed drops by 83 per level from 2250 at level 1 and is floored at 1250. Level 13
        // gives 1254; level 14 gives 1171, which is clamped to 1250.
        shipSpeed = 2250 - (game.level - 1) * 83;
        if(shipSpeed < 1250)
            shipSpeed = 1250;
        shipTimer = 0;
        game.levelType = type;
        // On a climbing stage the new-game flag is cleared and game.jumba heads for the spawner's
        // target lane at once.
        if(type == 1)
        {
            game.newGame = false;
            game.jumba.moveTo(coins.getTargetLane());
        }
        if(type == 2)
            titleText = (new StringBuffer()).append(titleText).append(game.getString(27)).toString();
        if(type == 1)
        {
            titleText = (new StringBuffer()).append(titleText).append(game.getString(24)).toString();
            titleText = (new StringBuffer()).append(titleText).append(game.level).toString();
            // Timed obstacle drops on climbing stages come every 12000, minus 500 for each two
            // levels past 4, floored at 4000. The shift binds after the subtraction: level 10
            // gives 12000 - 3 * 500 = 10500, and level 3 gives (-1 >> 1) = -1, so 12500.
            hazardInterval = 12000 - (game.level - 4 >> 1) * 500;
            if(hazardInterval < 4000)
                hazardInterval = 4000;
            hazardTimer = hazardInterval;
        }
        if(type == 0)
            titleText = (new StringBuffer()).append(titleText).append(game.getString(55)).toString();
        resetTransition();
    }

    /**
     * Swaps the climbing art for the timed-stage art. References to the climbing images are
     * dropped and their sheets released before a garbage collection, so that memory can be
     * reclaimed before the timed-stage background, pipes, digits, bulb sheet and clock are loaded.
     * loadBackgroundImages does the reverse.
     */
    private void loadLevelImages()
    {
        game.canopyImage = null;
        game.canopyImage2 = null;
        game.barkImage = null;
        game.barkTopImage = null;
        game.climberMeterImage = null;
        game.largeDigits.release();
        game.coconutSheet.release();
        System.gc();
        game.releaseImages();
        game.loadBackground("/alien_ship_background");
        game.pipesImage = ImageLoader.load("/pipes.png");
        game.pipesImage2 = ImageLoader.load("/pipes2.png");
        game.largeDigits = new DigitFont("/score.png");
        game.pipeBaseImage = ImageLoader.load("/pipe_base.png");
        game.pipeTopImage = ImageLoader.load("/pipe_top.png");
        game.bulbSheet = new SpriteSheet(game, "/bulb.png", "/bulb.dat", true);
        game.clockImage = ImageLoader.load("/clock_hud.png");
    }

    /**
     * Reloads the climbing art after a timed stage. The timed-stage images and the bulb sheet are
     * dropped and collected first. An exception during loading is printed, and the method returns
     * with whatever had loaded by then.
     */
    private void loadBackgroundImages()
    {
        try
        {
            game.pipesImage = null;
            game.pipesImage2 = null;
            game.pipeBaseImage = null;
            game.pipeTopImage = null;
            game.clockImage = null;
            game.bulbSheet.release();
            System.gc();
            game.releaseImages();
            game.loadBackground("/lilo_house_background");
            game.canopyImage = ImageLoader.load("/canopies_back.png");
            game.canopyImage2 = ImageLoader.load("/canopies_back2.png");
            game.barkTopImage = ImageLoader.loadTiled("/bark_top.png");
            game.barkImage = ImageLoader.loadTiled("/bark.png");
            game.climberMeterImage = ImageLoader.load("/climber_metter.png");
            game.coconutSheet = new SpriteSheet(game, "/coconut.png", "/coconut.dat", true);
            System.gc();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Chooses the next stage after a result screen. When a climbing stage has just raised
     * game.level to 6, 11, 16 and so on (level % 5 == 1 above 5), a timed stage follows.
     * showLevelResult does not raise the level after a timed stage, so a climbing stage of that
     * same level comes next. reloadAssets makes only that first climbing stage reload the climbing
     * art.
     */
    private void nextStage()
    {
        if(game.level % 5 == 1 && game.levelType == 1 && game.level > 5)
        {
            loadLevelImages();
            reloadAssets = true;
            game.levelType = 2;
        } else
        {
            if(reloadAssets)
            {
                loadBackgroundImages();
                reloadAssets = false;
            }
            game.levelType = 1;
        }
        updateMusicIndex();
        game.introImage = null;
        System.gc();
        // bonusTimerB (3000) is the delay updateResult counts before the automatic next stage, and
        // the delay updateClimb counts after game over.
        bonusTimerB = 3000;
        game.levelFinished = false;
        setupLevelStats();
    }

    /**
     * Starts the guided intro: a type-0 stage with bonusStage set, phase 0 and six targets.
     * addScore ignores points in this mode, handleTutorialKey filters keys, and updateTutorial
     * advances the script phase by phase, beginning with message 57.
     */
    private void startIntro()
    {
        clearAll();
        startStage((short)0);
        phase = 0;
        stageTimer = 5500;
        introTimer = 0;
        bonusStage = true;
        game.targetsLeft = 6;
        game.messageBox.setFont(game.font);
        game.messageBox.setStyle(5);
        showMessage(57, centerY);
        setSoftKeys(2, 4);
        // Music is unsuspended, and if sound is enabled the slot chosen by updateMusicIndex loops.
        music.setSuspended(false);
        if(music.isEnabled())
            music.playLoop(musicNames[musicIndex]);
        else
            music.stop();
    }

    /**
     * Collects each pipes-queue item the player's pickup box touches. Each gets a small explosion
     * at its center, a score of 2000, 3000 or 4000 for types 4, 5 and 6 scaled by multiplyScore (0
     * for any other type), and a popup through onHit. On timed stages it also counts one more wave
     * done. The loop ends only when findColliding returns null, so it relies on the cleared
     * colliding flag dropping each item.
     */
    private void collectTreasures(int left, int top, int width, int height)
    {
        TimedScene item;
        while((item = (TimedScene)pipes.findColliding(left, top, width, height)) != null)
        {
            item.collect();
            item.setColliding(false);
            int points = 0;
            Sprite bing;
            if((bing = explosions.obtain(1)) != null)
            {
                bing.setX(item.getCenterX());
                bing.setY(item.getCenterY());
            }
            switch(item.getType())
            {
            default:
                break;

            case 4: // '\004'
                points = multiplyScore(2000);
                break;

            case 5: // '\005'
                points = multiplyScore(3000);
                break;

            case 6: // '\006'
                points = multiplyScore(4000);
                break;
            }
            addScore(points);
            onHit(item, points, false);
            if(game.levelType == 2)
                wavesDone++;
        }

    }

    /**
     * Resolves contact between the player's box and each obstacle in it. Returns true only when
     * the player was hurt while not raging. A kind-2 obstacle in the player's lane is destroyed
     * for 1000 (scaled) when the player attacks from the matching side; otherwise a vulnerable
     * player is hit by it. After a vulnerable contact with no hit, an active powerup slot 1 knocks
     * the obstacle off. The loop's update step clears each obstacle's colliding flag, which moves
     * the search on.
     */
    private boolean checkObstacles(int startX, int startY, int width, int height)
    {
        Obstacle coconut;
        boolean hitSpite = false;
        for(; (coconut = (Obstacle)enemies.findColliding(startX, startY, width, height)) != null; coconut.setColliding(false))
        {
            boolean turtleShot = false;
            // The attack counts in two cases: velY is positive and the player's top is at or above
            // the obstacle's vertical middle, or velY is negative and the player's bottom is at or
            // below it.
            boolean canShootSnake = game.player.getVelY() > 0 && game.player.getTopEdge() <= coconut.getY() + (coconut.getHeight() >> 1);
            boolean canShootTurtle = game.player.getVelY() < 0 && game.player.getBottomEdge() >= coconut.getY() + (coconut.getHeight() >> 1);
            boolean spriteCanShoot = game.player.isAttacking() && (canShootSnake || canShootTurtle);
            if(coconut.getKind() == 2 && spriteCanShoot && game.player.getLane() == coconut.getLane())
            {
                coconut.destroy();
                onHit(coconut, multiplyScore(1000), true);
                onStageEvent();
            } else
            if(game.player.isVulnerable())
                turtleShot = true;
            if(turtleShot)
            {
                // Not raging: the player takes a hit whose arguments depend on the obstacle's
                // kind. For kind 1 they also depend on whether the obstacle's horizontal direction
                // matches the low bit of the facing (5 or 7). A kind-2 obstacle flies off with a
                // velX of 100 toward the side given by the facing's low bit. Kind 0 and kind 1
                // obstacles are destroyed.
                if(!game.player.raging)
                {
                    hitSpite = true;
                    if(coconut.getKind() == 2)
                    {
                        if((game.player.getFacing() & 1) == 1)
                            coconut.setVelX(FixedPoint.toFixed(100));
                        else
                            coconut.setVelX(-FixedPoint.toFixed(100));
                        game.player.takeHit(1, 4);
                        coconut.setVelY(-FixedPoint.toFixed(100));
                        coconut.setAccelY(GameContext.FRAME_DELAY);
                    }
                    if(coconut.getKind() == 0)
                    {
                        game.player.takeHit(2, 6);
                        coconut.setVelY(0);
                        coconut.destroy();
                    }
                    if(coconut.getKind() == 1)
                    {
                        if(coconut.getVelX() > 0)
                        {
                            if((game.player.getFacing() & 1) != 0)
                                game.player.takeHit(3, 7);
                            else
                                game.player.takeHit(3, 5);
                        } else
                        if((game.player.getFacing() & 1) == 0)
                            game.player.takeHit(3, 7);
                        else
                            game.player.takeHit(3, 5);
                        coconut.setVelY(-FixedPoint.toFixed(70));
                        coconut.setAccelY(GameContext.FRAME_DELAY);
                        coconut.destroy();
                    }
                } else
                {
                    // Raging: the player still takes the hit, but every obstacle is knocked off
                    // instead. A kind-2 one scores 1000 (scaled) and, on timed stages, ends the
                    // stage at once.
                    if(coconut.getKind() == 2)
                    {
                        onHit(coconut, multiplyScore(1000), true);
                        if(game.levelType == 2)
                        {
                            game.levelFinished = true;
                            showLevelResult();
                        }
                        game.player.takeHit(1, 4);
                    }
                    if(coconut.getKind() == 0)
                        game.player.takeHit(2, 6);
                    if(coconut.getKind() == 1)
                    {
                        if(coconut.getVelX() > 0)
                        {
                            if((game.player.getFacing() & 1) != 0)
                                game.player.takeHit(3, 7);
                            else
                                game.player.takeHit(3, 5);
                        } else
                        if((game.player.getFacing() & 1) == 0)
                            game.player.takeHit(3, 7);
                        else
                            game.player.takeHit(3, 5);
                    }
                    coconut.knockOff();
                }
            } else
            if(game.player.getPowerTime(1) > 0)
                coconut.knockOff();
        }
        return hitSpite;
    }

    /**
     * Runs all timed spawning for a stage in a fixed order. Climbing stages first run the
     * throwers, the bonus drops (from level 3) and game.jumba's shots. Once targetsLeft reaches 0,
     * the method returns before anything else spawns. After that, on any stage type,
     * forcedHazardTimer counts down, obstacle drops run above level 4 and queue drops above level
     * 5.
     */
    private void updateSpawners(int dt)
    {
        if(game.levelType == 1)
        {
            updatePickups(dt);
            if(game.level >= 3 && state == -1)
                updateBonusSpawner(dt, -1, false);
            if(game.targetsLeft == 0)
                return;
            if(state == -1)
                updateShipTimer(dt);
        }
        if(forcedHazardTimer >= 0)
            forcedHazardTimer -= dt;
        if(game.level > 4)
            updateHazardTimer(dt, -1);
        if(game.level > 5)
            updateSpawner(dt, -1, false, false);
    }

    /**
     * Resolves contact between the player's box and lizards, returning true when a lizard hurt the
     * player. A harmful lizard hurts a vulnerable player and stops the scan. Any other lizard is
     * killed and, outside state 9, scored at 100, 300 or 500 by its state. The scan continues to
     * the next lizard only if the player is not raging, or attacked from the matching side, and
     * the lizard was stunned or slot 1 has exactly 1 left. Otherwise the player takes a hit and
     * the scan stops.
     */
    private boolean checkLizards(int startX, int startY, int width, int height)
    {
        boolean turtleShot = false;
        Lizard dude = (Lizard)coins.findColliding(startX, startY, width, height);
        while(dude != null)
        {
            // Unlike checkObstacles, the side test here uses the lizard's startY and endY and
            // allows a velY of zero.
            boolean canShootSnake = game.player.getVelY() >= 0 && game.player.getTopEdge() <= dude.startY;
            boolean canShootTurtle = game.player.getVelY() <= 0 && game.player.getBottomEdge() >= dude.endY;
            boolean canJumpOnSnake = dude.hopping && game.player.isAttacking();
            boolean canJumpOnTurtle = game.player.isAttacking() && (canShootSnake || canShootTurtle);
            // The lizard is harmless in any of these cases: the player attacks from the matching
            // side while the lizard is stunned or ghostMode is on; the lizard is hopping while the
            // player attacks; the player is raging; powerup slot 1 is active; or the player is in
            // state 9 and the lizard is stunned.
            if((!dude.isStunned() && !ghostMode || !canJumpOnTurtle) && !canJumpOnSnake && !game.player.raging && game.player.getPowerTime(1) <= 0 && (game.player.getState() != 9 || !dude.isStunned()))
            {
                // the lizard hurts the player
                if(game.player.isVulnerable())
                {
                    dude.kill();
                    if(messageTimer > 0)
                        messageTimer = 0;
                    turtleShot = true;
                    // In intro phases 7 and 9 the hit posts event 100. For those phases onEvent
                    // sets pendingShots instead of forcing an obstacle and a penalty.
                    if(phase == 9 || phase == 7)
                        game.getEvents().post(100, 0, null);
                    if(game.player.getY() > dude.getY())
                        game.player.takeHit(0, 4);
                    else
                        game.player.takeHit(0, 6);
                }
                break;
            }
            dude.kill();
            // In state 9 a kill gives no score and counts no target.
            if(game.player.getState() != 9)
            {
                int points = 0;
                switch(dude.state)
                {
                default:
                    break;

                case 0: // '\0'
                    points = multiplyScore(100);
                    break;

                case 1: // '\001'
                    points = multiplyScore(300);
                    break;

                case 2: // '\002'
                    points = multiplyScore(500);
                    break;
                }
                onHit(dude, points, true);
                countTarget();
                if(bonusStage)
                    onStageEvent();
            }
            boolean singleHit = game.player.getPowerTime(1) == 1;
            if((!game.player.raging || canJumpOnTurtle) && (dude.isStunned() || singleHit))
            {
                dude = (Lizard)coins.findColliding(startX, startY, width, height);
                continue;
            }
            if(game.player.getY() > dude.getY())
                game.player.takeHit(0, 4);
            else
                game.player.takeHit(0, 6);
            break;
        }

        // Kills can push stepCounter past 30 through onHit's rage gain, so the meter is held at
        // its maximum.
        if(stepCounter >= 30)
            stepCounter = 30;
        return turtleShot;
    }

    /**
     * Counts one target down and handles the last one. In the intro, only phases 15 and 19 count.
     * At zero, the intro ends through startLevel. In play, all obstacles are cleared,
     * pickupInterval is reset to 8000 and levelFinished is set; updateClimb turns that into the
     * result screen on its next frame.
     */
    private void countTarget()
    {
        if(!bonusStage || phase == 15 || phase == 19)
            game.targetsLeft--;
        if(game.targetsLeft == 0)
            if(bonusStage)
            {
                startLevel();
            } else
            {
                enemies.clear();
                pickupInterval = 8000;
                game.levelFinished = true;
            }
    }

    /**
     * Builds the player's boxes and runs every contact check for the frame. Pickups use the middle
     * half of the width: a 32-wide player at X 100 gets a box from 108 that is 16 wide. Hazards
     * use three quarters of the width, starting a quarter in when the facing is odd. In states 5
     * and 6, hazards use the middle half of both width and height. In state 9 pickups are skipped.
     */
    private void checkCollisions()
    {
        int speX = game.player.getWidth();
        int speY = game.player.getHeight();
        int speLeft = game.player.getX();
        int speTop = game.player.getY();
        if(game.player.getState() != 9)
        {
            collectPowerups(speLeft + (speX >> 2), speTop, speX >> 1, speY);
            collectTreasures(speLeft + (speX >> 2), speTop, speX >> 1, speY);
        }
        int shellX = 0;
        int shellWidth = 0;
        if(game.player.getState() == 5 || game.player.getState() == 6)
        {
            shellX = speLeft + (speX >> 2);
            shellWidth = speX >> 1;
            speTop = speTop + (speY >> 2);
            speY >>= 1;
        } else
        {
            if((game.player.getFacing() & 1) == 1)
                shellX = speLeft + (speX >> 2);
            else
                shellX = speLeft;
            shellWidth = speX - (speX >> 2);
        }
        boolean snakeHit = false;
        boolean turtleHit = false;
        snakeHit = checkObstacles(shellX, speTop, shellWidth, speY);
        turtleHit = checkLizards(shellX, speTop, shellWidth, speY);
        // landedFlag makes paintHud blink; event 104 and a respawn after a lost life clear it.
        if(snakeHit || turtleHit)
            landedFlag = true;
        // Rage switches on when the meter reaches 30 and off again below it. In intro phase 15,
        // reaching rage advances to phase 16, and onStageEvent then advances again to 17 with
        // message 73.
        if(stepCounter >= 30 && !game.player.raging)
        {
            game.player.setRaging(true);
            if(phase == 15)
            {
                advanceLevelStep();
                onStageEvent();
            }
        }
        if(stepCounter < 30 && game.player.raging)
            game.player.setRaging(false);
    }

    /**
     * Leaves play at game over. When cheats are off and the score is positive, the score table is
     * loaded from /scores.dat if present and the score is submitted. A rank of 0 or more goes to
     * screen 7. Otherwise returnHome restarts through resetGame, which spends a continue, and
     * false goes to screen 4. With cheats on or no score, only the last choice applies.
     */
    private void endGame(boolean returnHome)
    {
        game.restartGame = returnHome;
        if(!game.cheatsEnabled && game.score > 0)
        {
            DataReader scoreReader = game.getResources().open("/scores.dat");
            if(scoreReader != null)
                game.highScores.load(scoreReader);
            int rank = game.highScores.submit(game.score);
            System.gc();
            if(rank >= 0)
            {
                game.nextScreen = 7;
            } else
            if(returnHome)
            {
                resetGame();
                return;
            } else
            {
                game.nextScreen = 4;
            }
            state = -3;
        } else
        if(returnHome)
        {
            resetGame();
        } else
        {
            game.nextScreen = 4;
            state = -3;
        }
    }

    /**
     * Collects each powerup the player's pickup box touches. Types 0, 1 and 3 start the icon
     * splash (iconTimer 500) and a small explosion. Outside the intro each type applies its
     * effect; in the intro, any pickup goes to onStageEvent instead. Types below 4 also show a
     * popup whose value is the type, not a score.
     */
    private void collectPowerups(int xpos, int ypos, int width, int height)
    {
        TimedScene branch;
        while((branch = (TimedScene)powerups.findColliding(xpos, ypos, width, height)) != null)
        {
            if(branch.getType() == 0 || branch.getType() == 3 || branch.getType() == 1)
            {
                iconTimer = 500;
                splashX = branch.getX();
                splashY = branch.getY();
                iconType = branch.getType();
                Sprite bing = null;
                if((bing = explosions.obtain(1)) != null)
                {
                    bing.setX(branch.getCenterX());
                    bing.setY(branch.getCenterY());
                }
            }
            if(!bonusStage)
            {
                switch(branch.getType())
                {
                case 0: // '\0'
                    game.player.setPower(2);
                    break;

                // Type 1 turns on ghostMode for 5000. updateClimb then runs the lizards with -dt
                // and stops spawning. paint flashes white while ghostTimer is above 4850, so for
                // the first 150.
                case 1: // '\001'
                    ghostMode = true;
                    game.player.setPower(6);
                    ghostTimer = 5000;
                    break;

                // Type 2 shakes the screen for 1000 and clears the screen through smashAll.
                case 2: // '\002'
                    shaking = true;
                    shakeTimer = 1000;
                    smashAll();
                    break;

                case 3: // '\003'
                    game.player.setPower(5);
                    break;

                case 4: // '\004'
                    addScore(2000);
                    onHit(branch, 2000, false);
                    break;

                case 5: // '\005'
                    addScore(3000);
                    onHit(branch, 3000, false);
                    break;

                case 6: // '\006'
                    addScore(4000);
                    onHit(branch, 4000, false);
                    break;
                }
            } else
            {
                onStageEvent();
            }
            ScorePopup popup;
            if(branch.getType() < 4 && (popup = (ScorePopup)effects.obtain()) != null)
            {
                popup.setValue(branch.getType());
                popup.setX(branch.getCenterX());
                popup.setY(branch.getY());
                popup.setMirrored((game.player.getFacing() & 1) == 0);
            }
            branch.collect();
            branch.setColliding(false);
        }

        // smashAll's rage gains can overshoot 30, so the meter is held at its maximum.
        if(stepCounter >= 30)
            stepCounter = 30;
    }

    /**
     * Handles event 107 using the same three-quarter box as checkCollisions. Stunned lizards in it
     * are killed and scored as in checkLizards. The first lizard that is not stunned hurts a
     * vulnerable player and stops the scan. Every obstacle in the box then has its colliding flag
     * cleared, and kind-2 ones are destroyed without score.
     */
    private void checkPlayerLanding()
    {
        Lizard dude = null;
        int speX = game.player.getWidth();
        int speY = game.player.getHeight();
        int speLeft = game.player.getX();
        int speTop = game.player.getY();
        int shellX = 0;
        int shellWidth = 0;
        boolean brush = false;
        if((game.player.getFacing() & 1) == 1)
            shellX = speLeft + (speX >> 2);
        else
            shellX = speLeft;
        shellWidth = speX - (speX >> 2);
        while((dude = (Lizard)coins.findColliding(shellX, speTop, shellWidth, speY)) != null)
        {
            if(dude.isStunned())
            {
                dude.kill();
                int points = 0;
                switch(dude.state)
                {
                default:
                    break;

                case 0: // '\0'
                    points = multiplyScore(100);
                    break;

                case 1: // '\001'
                    points = multiplyScore(300);
                    break;

                case 2: // '\002'
                    points = multiplyScore(500);
                    break;
                }
                onHit(dude, points, true);
                countTarget();
                if(bonusStage)
                    onStageEvent();
                continue;
            }
            if(game.player.isVulnerable())
            {
                if(messageTimer > 0)
                    messageTimer = 0;
                brush = true;
                if(game.player.getY() > dude.getY())
                    game.player.takeHit(0, 4);
                else
                    game.player.takeHit(0, 6);
            }
            break;
        }

        Obstacle hat;
        do
        {
            if((hat = (Obstacle)enemies.findColliding(shellX, speTop, shellWidth, speY)) == null)
                break;
            if(hat.getKind() == 2)
                hat.destroy();
            hat.setColliding(false);
        } while(true);
        if(brush)
            landedFlag = true;
    }

    /**
     * Forwards a key to the player, filtering it during the intro. Keys are dropped while the
     * message box is not in state 3, and in the phases where updateTutorial runs autoMovePlayer.
     * Phases 0 to 6 accept one key pair each, and only when the player is in the position the
     * phase asks for. The digit codes are MIDP numeric keys, whose codes equal the characters 8,
     * 2, 4, 6 and 5.
     */
    private void handleTutorialKey(int key)
    {
        if(bonusStage)
        {
            if(game.messageBox.getState() != 3)
                return;
            switch(phase)
            {
            default:
                break;

            case 8: // '\b'
            case 10: // '\n'
            case 12: // '\f'
            case 13: // '\r'
            case 14: // '\016'
            case 17: // '\021'
            case 18: // '\022'
                return;

            case 0: // '\0'
                // Phase 0 accepts -2 or 8 only while the player's Y is at most stageThreshold;
                // updateTutorial advances once Y goes beyond it.
                if(game.player.getY() > stageThreshold || key != -2 && key != 56)
                    return;
                break;

            case 1: // '\001'
                if(game.player.getCenterY() < game.playerBaseY || key != -1 && key != 50)
                    return;
                break;

            case 2: // '\002'
                if(game.player.getFacing() != 3 || key != -3 && key != 52)
                    return;
                break;

            case 3: // '\003'
                if(game.player.getFacing() != 2 || key != -3 && key != 52)
                    return;
                break;

            case 4: // '\004'
                if(game.player.getFacing() != 1 || key != -4 && key != 54)
                    return;
                break;

            case 5: // '\005'
                if(game.player.getFacing() != 2 || key != -4 && key != 54)
                    return;
                break;

            case 6: // '\006'
                if(game.player.getCenterY() > centerY || key != -5 && key != 53)
                    return;
                break;
            }
        }
        game.player.keyPressed(key);
    }

    /**
     * Adds one point of rage scaled by multiplyScore (2, 4 or 6 under a bonus power) and restarts
     * the meter sweep. Reaching 30 sets the bar to yellow and starts updateBarColor fading down.
     * Example: 27 with slot 3 active becomes 31; checkLizards and collectPowerups clamp it back to
     * 30.
     */
    private void addRage()
    {
        stepCounter += multiplyScore(1);
        frameCounter = 0;
        if(stepCounter >= 30)
        {
            barColor = 0xffff00;
            colorFalling = true;
        }
    }

    /**
     * Empties the playfield before a stage or the intro. Every pool and list is cleared,
     * game.jumba is reset and sent back, and the screen flags are cleared, including titleText,
     * which startStage appends to. On a new game it also resets level, score, lives, continues
     * (3), rage and the player's sheet.
     */
    private void clearAll()
    {
        if(game.newGame)
        {
            stepCounter = 0;
            continuesLeft = 3;
            cameraX = FixedPoint.toFixed(0);
            cameraOffset = FixedPoint.toFixed(0);
            game.lives = 4;
            bonusTimerB = 3000;
            game.level = 1;
            game.score = 0;
            game.player.raging = false;
            game.player.setSheet(game.stitchSheet);
            game.player.setY(game.playerBaseY);
            scene.setFrame(0);
        }
        game.bonusCarrier.hide();
        game.player.clearKeys();
        game.ship.reset();
        coins.clear();
        coins.reset();
        powerups.clear();
        pipes.clear();
        enemies.clear();
        explosions.clear();
        effects.clear();
        game.player.reset();
        game.jumba.resetPosition();
        game.jumba.retreat();
        game.levelFinished = false;
        shaking = false;
        game.paused = false;
        showingHelp = false;
        gameOver = false;
        landedFlag = false;
        flashing = false;
        ghostMode = false;
        inMenu = false;
        titleText = new String("");
    }

    /**
     * Clears the screen for the type-2 powerup. Each lizard is killed and scored by its state,
     * counts as a target and adds rage. Each kind-2 obstacle scores 1000 (scaled), adds rage and
     * is destroyed. Each kind-1 obstacle is knocked off. Both loops run until findColliding over
     * the whole screen returns null.
     */
    private void smashAll()
    {
        Lizard coconut;
        while((coconut = (Lizard)coins.findColliding(0, 0, game.getScreenWidth(), game.getScreenHeight())) != null)
        {
            int points = 0;
            switch(coconut.state)
            {
            default:
                break;

            case 0: // '\0'
                points = multiplyScore(100);
                break;

            case 1: // '\001'
                points = multiplyScore(300);
                break;

            case 2: // '\002'
                points = multiplyScore(500);
                break;
            }
            addScore(points);
            onHit(coconut, points, true);
            coconut.kill();
            countTarget();
            if(!game.player.raging)
                addRage();
        }
        Obstacle hat;
        do
        {
            if((hat = (Obstacle)enemies.findColliding(0, 0, game.getScreenWidth(), game.getScreenHeight())) == null)
                break;
            if(hat.getKind() == 2)
            {
                if(!game.player.raging)
                    addRage();
                addScore(multiplyScore(1000));
                onHit(hat, multiplyScore(1000), true);
                hat.destroy();
            }
            if(hat.getKind() == 1)
                hat.knockOff();
            hat.setColliding(false);
        } while(true);
    }

    /**
     * Steers the player back to facing 3 at playerBaseY by pressing one synthetic key per call
     * after clearing held keys. Facings below 3 press -4 and facings above 3 press -3. At facing 3
     * it presses -1 or -2 to move toward the base Y. It runs during the intro's demo phases, the
     * result screen and the countdown.
     */
    private void autoMovePlayer()
    {
        game.player.clearKeys();
        if(game.player.getFacing() < 3)
            game.player.keyPressed(-4);
        else
        if(game.player.getFacing() > 3)
        {
            game.player.keyPressed(-3);
        } else
        {
            if(game.player.getCenterY() > game.playerBaseY)
                game.player.keyPressed(-1);
            if(game.player.getCenterY() < game.playerBaseY)
                game.player.keyPressed(-2);
        }
    }

    /**
     * Moves the intro to its next phase and restarts the 5500 stage timer. introTimer is set to
     * 1000 except when leaving phases 8, 10, 12 to 15, 17 and 18. While introTimer runs, paint
     * shows string 56 instead of the message box, and updateTutorial holds stageTimer.
     */
    private void advanceLevelStep()
    {
        if(phase != 17 && phase != 18 && phase != 10 && phase != 12 && phase != 13 && phase != 14 && phase != 15 && phase != 8)
            introTimer = 1000;
        phase++;
        stageTimer = 5500;
    }

    /**
     * Loads one batch of start-up assets per update call, so paint can show the loading text
     * between batches. loadStep walks from 0 to 11, and later steps use what earlier ones built:
     * step 8 needs the sheets from step 7, and step 11 needs all of them. Steps 1 and 2 break out
     * of the switch to the tail below. Step 11 calls initGame and clears loading, after which
     * update stops calling this.
     */
    private void loadNextAsset()
    {
        switch(loadStep)
        {
        case 0:
            game.releaseImages();
            System.gc();
            loadStep++;
            return;

        case 1:
            game.loadBackground("/lilo_house_background");
            break;

        case 2:
            break;

        case 3:
            game.badStitchSheet = new SpriteSheet(game, "/bad_stitch.png", "/bad_stitch.dat", true);
            game.badStitchSheet.loadImage("/bad_stitch.png", true);
            loadStep++;
            return;

        case 4:
            game.canopyImage = ImageLoader.load("/canopies_back.png");
            game.canopyImage2 = ImageLoader.load("/canopies_back2.png");
            loadStep++;
            return;

        case 5:
            game.powerupIcon = ImageLoader.load("/powerup_icon.png");
            game.getScreenWidth();
            // Layout comes from the loaded art: tree tops at one seventh of the height, the
            // player's base just under the canopy image, a shake range of one 24th of the width,
            // and the score row at one hundredth of the height.
            game.treeTopY = game.getScreenHeight() / 7;
            game.playerBaseY = game.treeTopY + game.canopyImage.getHeight();
            game.shakeRange = game.getScreenWidth() / 24;
            game.barkHalfWidth = game.barkTopImage.getWidth() >> 1;
            game.scoreY = game.getScreenHeight() / 100;
            int spread = game.getScreenWidth() / 2;
            int distance = game.getScreenWidth() / 3;
            // laneX holds both edges of each of three trunks, one at the center and one a third of
            // the width to either side. Example for a 240-wide screen and barkHalfWidth 10: 29,
            // 50, 109, 130, 189, 210.
            game.laneX[0] = (spread - distance - game.barkHalfWidth) - 1;
            game.laneX[1] = (spread - distance) + game.barkHalfWidth;
            game.laneX[2] = (spread - game.barkHalfWidth) - 1;
            game.laneX[3] = spread + game.barkHalfWidth;
            game.laneX[4] = (spread + distance - game.barkHalfWidth) - 1;
            game.laneX[5] = (spread + distance) + game.barkHalfWidth;
            loadStep++;
            return;

        case 6:
            game.rageMeterSheet = new SpriteSheet(game, "/rage_metter.png", "/rage_metter.dat", true);
            game.rageAnimation = new Animation();
            game.rageAnimation.sheet = game.rageMeterSheet;
            game.rageAnimation.setFrame(0);
            loadStep++;
            return;

        case 7:
            game.jumbaHeadSheet = new SpriteSheet(game, "/jumba_head.png", "/jumba_head.dat", true);
            game.jumbaBodySheet = new SpriteSheet(game, "/jumba_body.png", "/jumba_body.dat", true);
            game.jumbaGunSheet = new SpriteSheet(game, "/jumba_gun.png", "/jumba_gun.dat", true);
            loadStep++;
            return;

        case 8:
            game.jumba = new Hero(game, game.jumbaBodySheet);
            game.jumbaY = game.getScreenHeight() - game.jumba.getHeight();
            loadStep++;
            return;

        case 9:
            game.player = new PlayerSprite(game, game.stitchSheet);
            loadStep++;
            return;

        case 10:
            game.obstacleList = new CollisionList(game);
            loadStep++;
            return;

        case 11:
            initGame();
            loadStep = 0;
            loading = false;
            return;

        default:
            return;
        }
        // steps 1 and 2 both end by loading the player sheet
        game.stitchSheet = new SpriteSheet(game, "/stitch.png", "/stitch.dat", true);
        game.stitchSheet.loadImage("/stitch.png", true);
        loadStep++;
    }

    /**
     * Sets loading so that update runs loadNextAsset each frame from the current loadStep until
     * step 11 clears it again.
     */
    public final void startLoading()
    {
        loading = true;
    }

    /**
     * Finishes start-up after loading. It binds the shared pools from game, computes layout and
     * speeds on a new game, resets the screen flags, builds the menu, registers for events and
     * puts the screen into fade-in. It then starts the countdown, the intro when a tutorial flag
     * is set, or a restart through resetGame.
     */
    private void initGame()
    {
        scene = game.rageAnimation;
        coins = game.lizardSpawner;
        explosions = game.poofPool;
        powerups = game.powerupSpawner;
        enemies = game.obstacleList;
        effects = game.effectPool;
        pipes = game.pipeQueue;
        if(game.newGame)
        {
            pipeSpacing = game.getScreenWidth() / 3;
            centerX = game.getScreenWidth() >> 1;
            rowSpacing = game.font.getHeight() * 5 >> 2;
            fontHeight = game.font.getHeight();
            centerY = game.getScreenHeight() >> 1;
            // Result-screen rows around centerY: menu rows one and two rowSpacing (5/4 font
            // height) above center, label rows below it. Later rows step by half a font height
            // plus half the wave icon height.
            menuY1 = centerY - (rowSpacing << 1);
            menuY2 = centerY - rowSpacing;
            labelY1 = centerY + fontHeight;
            labelY2 = centerY + (rowSpacing << 1);
            labelY3 = labelY2 + fontHeight;
            iconSpacing = 10;
            timeTextX = centerX + iconSpacing;
            halfFontHeight = game.font.getHeight() >> 1;
            timeRowY = centerY + halfFontHeight;
            rowStep = halfFontHeight + (game.waveIcon.getHeight() >> 1);
            waveRowY = labelY1 + rowStep;
            iconHalfWidth = game.waveIcon.getWidth() >> 1;
            waveTextX = centerX + iconHalfWidth;
            bonusRowY = waveRowY + rowStep;
            creditsY = bonusRowY + rowStep;
            labelY4 = centerY + rowSpacing;
            hudY3 = labelY1 + rowSpacing;
            hudY = centerY + (game.font.getHeight() << 1);
            iconHalfHeight = game.waveIcon.getHeight() >> 1;
            hudY2 = hudY + game.font.getHeight() + iconHalfHeight;
            // HUD geometry comes from the frame and bar images. The meter sits 4 pixels inside the
            // right frame on every side, the right frame ends half a bar width from the right edge
            // of the screen, and the left frame starts at half the bar width.
            bottomY = game.hudFrameImage.getHeight();
            barTextY = bottomY - (game.smallDigits.height >> 1);
            barMaxWidth = game.hudBarImage.getWidth();
            bgWidth = game.hudFrameImage.getWidth();
            barHeight = game.hudFrameImage.getHeight() - 8;
            bgX = game.getScreenWidth() - bgWidth - (barMaxWidth >> 1);
            bgY = 0;
            barWidth = bgWidth - 8;
            barX = bgX + 4;
            barY = bgY + 4;
            hudX2 = barMaxWidth >> 1;
            barIconY = game.hudFrameImage.getHeight() >> 1;
            barIconX = hudX2 + (game.hudFrameImage.getWidth() >> 1);
            iconSize = game.powerupIcon.getHeight();
            // Queue drops land between ceilingY, one player height below the canopy, and floorY,
            // one player height above the bottom of the screen.
            ceilingY = game.treeTopY + game.canopyImage.getHeight() + game.player.getHeight();
            floorY = game.getScreenHeight() - game.player.getHeight();
            messageWidth = 7 * game.getScreenWidth() >> 3;
            messageX = game.getScreenWidth() - messageWidth >> 1;
            // stageThreshold lies halfway between playerBaseY and centerY; intro phase 0 checks
            // the player against it.
            stageThreshold = (centerY - game.playerBaseY >> 1) + game.playerBaseY;
            barBand = 7;
            barColor = 0xffff00;
            // The speeds are fractions of the screen size computed in fixed point, so they scale
            // with the display.
            int screenWidthFixed = FixedPoint.toFixed(game.getScreenWidth());
            cameraSpeed = FixedPoint.multiply(screenWidthFixed, FixedPoint.toFixed(17597) / 1000);
            bonusSpeed = FixedPoint.multiply(screenWidthFixed, FixedPoint.toFixed(11730) / 1000);
            baseJump = FixedPoint.multiply(screenWidthFixed, FixedPoint.toFixed(3910) / 1000);
            maxJump = FixedPoint.multiply(screenWidthFixed, FixedPoint.toFixed(1171) / 1000);
            baseDropSpeed = FixedPoint.multiply(FixedPoint.toFixed(game.getScreenHeight() - game.treeTopY), FixedPoint.toFixed(3910) / 1000);
            game.levelType = 1;
        }
        game.jumba.setX(0);
        game.jumba.moveTo(0);
        phase = -1;
        gameOver = false;
        shaking = false;
        ghostMode = false;
        landedFlag = false;
        showingHelp = false;
        inMenu = false;
        flashing = false;
        state = -1;
        showGameOver = false;
        continuePrompt = false;
        bonusStage = false;
        hitFlag = false;
        colorFalling = false;
        scoreDisplay = 0;
        updateMusicIndex();
        game.introImage = null;
        System.gc();
        createSprites();
        game.getEvents().addListener(this);
        textBuffer = new StringBuffer("");
        textBuffer.append(game.getString(25));
        textBuffer.append(game.level);
        statusText = textBuffer.toString();
        textBuffer = new StringBuffer("");
        textBuffer.append(game.getString(28));
        textBuffer.append(50000);
        bonusText = textBuffer.toString();
        if(music.isEnabled())
            music.stop();
        state = -2;
        progress = FixedPoint.toFixed(100);
        setSoftKeys(2, -1);
        // A restart request goes straight to resetGame. Otherwise the intro runs when either
        // tutorial flag is set, and the countdown runs when neither is.
        if(!game.restartGame)
        {
            if(!game.startTutorial && !game.showTutorial)
            {
                startCountdown();
                return;
            }
            startIntro();
            return;
        }
        resetGame();
    }

    /**
     * Frees the menu and its labels and drops textBuffer before a collection; dispose calls it.
     */
    private void releaseMenu()
    {
        game.releaseImages();
        menu.hide();
        menu.dispose();
        for(int i = 0; i < 3; i++)
            lanes[i] = null;

        textBuffer = null;
        System.gc();
    }

    /**
     * Stops listening for events and stops the music before freeing the menu.
     */
    public final void dispose()
    {
        game.getEvents().removeListener(this);
        music.stop();
        releaseMenu();
    }

    /**
     * Reacts to events delivered through game.getEvents(); checkLizards posts 100 and keyPressed
     * posts 0 and 110. Ids that are not listed, and 106, do nothing.
     */
    public final void onEvent(int featID, int magnitude, Object buffer)
    {
        switch(featID)
        {
        default:
            break;

        case 106: // 'j'
            break;

        // 107 runs the landing check. In intro phase 9 it first forces an obstacle into the lane
        // given by the player's facing, at no cost to the timer.
        case 107: // 'k'
            if(phase == 9)
                updateHazardTimer(0, game.player.getFacing());
            checkPlayerLanding();
            break;

        case 108: // 'l'
            music.playLoop(musicNames[musicIndex]);
            break;

        case 102: // 'f'
            shaking = true;
            shakeTimer = 1000;
            break;

        // 103 and 104 start the transform pause: update runs updateTransform until messageTimer
        // runs out. 104 also empties the rage meter.
        case 103: // 'g'
            inMenu = true;
            messageTimer = 900;
            scene.setFrame(1);
            break;

        case 104: // 'h'
            inMenu = true;
            stepCounter = 0;
            landedFlag = false;
            messageTimer = 500;
            scene.setFrame(10);
            break;

        // 105 is a lost life, which costs nothing in the intro. At 0 lives the game is over, and
        // updateClimb waits bonusTimerB (3000) before the continue prompt. Otherwise the player
        // respawns with power 1.
        case 105: // 'i'
            if(!bonusStage)
                game.lives--;
            if(game.lives == 0)
            {
                gameOver = true;
                bonusTimerB = 3000;
                finalScoreText = new String("");
                finalScoreText = (new StringBuffer()).append(finalScoreText).append(game.score).toString();
            } else
            {
                if(!game.player.raging)
                    scene.setFrame(0);
                landedFlag = false;
                game.player.reset();
                game.player.clearKeys();
                game.player.setPower(1);
            }
            break;

        // 100 carries a lane in magnitude and optionally the lizard involved. In play it forces an
        // obstacle into that lane and charges a -200 penalty with a popup. In intro phase 7 it
        // re-arms one practice shot; otherwise, once no lizards are left, it sets two.
        case 100: // 'd'
            if(!gameOver && phase != 9 && phase != 7)
            {
                updateHazardTimer(0, magnitude);
                if(buffer != null)
                    onHit((Lizard)buffer, -200, false);
            } else
            if(phase == 7)
                pendingShots = 1;
            else
            if(coins.count() == 0)
                pendingShots = 2;
            break;

        case 101: // 'e'
            bonusTimer = 8000;
            break;

        // 110 leaves from the help page. state -3 sends update to updateResult, which changes
        // screen once progress is at FixedPoint.toFixed(100), because showingHelp is still set.
        case 110: // 'n'
            game.nextScreen = 6;
            game.paused = false;
            state = -3;
            break;

        case 109: // 'm'
            coins.advance();
            break;

        // 0 resumes from pause: the menu is hidden, keys are cleared, the soft keys are restored
        // for play or intro, and the music restarts through resetTransition.
        case 0: // '\0'
            menu.clearSelection();
            menu.hide();
            showingHelp = false;
            game.paused = false;
            game.player.clearKeys();
            if(!bonusStage)
                setSoftKeys(2, -1);
            else
                setSoftKeys(2, 4);
            resetTransition();
            break;

        // 1 toggles sound, updates the menu label to match and saves the setting.
        case 1: // '\001'
            if(game.getSound().isEnabled())
            {
                game.getSound().setEnabled(false);
                lanes[1].setText(game.getString(16));
            } else
            {
                game.getSound().setEnabled(true);
                lanes[1].setText(game.getString(14));
            }
            game.saveSettings();
            break;

        case 2: // '\002'
            setSoftKeys(1, 3);
            showingHelp = true;
            break;
        }
    }

    /**
     * Routes a key press by mode, in order. Presses are ignored while loading. While paused they
     * go to the menu or the help page. In play state -1 they reach the player through
     * handleTutorialKey, with cheat keys if enabled. After that the continue prompt, the result
     * screen and the pause key are handled.
     */
    public final void keyPressed(int key)
    {
        if(loading)
            return;
        if(game.paused)
        {
            if(!showingHelp)
            {
                if(menu.handleKey(key))
                    return;
                switch(key)
                {
                // On the menu, -6 resumes by posting event 0, which onEvent handles.
                case -6: // '\uFFFA'
                    game.getEvents().post(0);
                    break;
                }
            } else
            {
                switch(key)
                {
                // On the help page, -7 or -5 posts event 110 to leave, and -6 goes back to the
                // menu.
                case -7:
                case -5:
                    game.getEvents().post(110);
                    break;

                case -6: // '\uFFFA'
                    showingHelp = false;
                    break;
                }
            }
            return;
        }
        if(state == -1 && (game.levelType == 1 || game.levelType == 2 || game.levelType == 0))
        {
            if(game.player.getState() != 9)
            {
                if(inMenu)
                    game.player.clearKeys();
                if(!showGameOver)
                    handleTutorialKey(key);
            }
            // debug shortcuts
            if(game.cheatsEnabled && !bonusStage && !showGameOver && game.player.getState() != 9)
                if(game.levelType != 2 || hitFlag)
                    switch(key)
                    {
                    case 57: // '9'
                        if(inMenu || game.player.raging)
                            break;
                        stepCounter = 30;
                        game.player.setRaging(true);
                        break;

                    case 51: // '3'
                        game.lives++;
                        if(game.lives > 4)
                            game.lives = 4;
                        break;

                    // # finishes the level and skips ahead: level 3 becomes 7 here and 8 after
                    // showLevelResult adds one.
                    case 35: // '#'
                        game.levelFinished = true;
                        game.level += 4;
                        break;

                    case 42: // '*'
                        game.levelFinished = true;
                        break;

                    // 0 finishes the level and skips one: level 3 ends up on 5.
                    case 48: // '0'
                        game.levelFinished = true;
                        game.level++;
                        break;

                    case 49: // '1'
                        game.debugInfo = !game.debugInfo;
                        break;

                    // 7 forces a bonus drop by passing dt 0, which updateBonusSpawner treats as a
                    // trigger.
                    case 55: // '7'
                        if(game.level > 1)
                            updateBonusSpawner(0, -1, false);
                        break;
                    }
        }
        // At the continue prompt, -7 or -5 accepts, which restarts through resetGame unless a high
        // score was made. -6 declines. Any other key leaves the prompt open.
        if(continuePrompt)
        {
            switch(key)
            {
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
            continuePrompt = false;
            return;
        }
        switch(key)
        {
        case -7:
        case -5:
            // In the intro, -7 skips straight to play through startLevel; -5 does nothing here.
            if(bonusStage)
            {
                if(key != -5)
                    startLevel();
                return;
            }
            // On the result screen, once the transition has finished, -7 or -5 moves on at once
            // instead of waiting for updateResult's timer. The next step is the next stage, the
            // continue prompt, or endGame when no continues are left.
            if(state == -3 && progress == FixedPoint.toFixed(100))
            {
                state = -1;
                if(!gameOver)
                    nextStage();
                else
                if(continuesLeft > 0)
                    showContinuePrompt();
                else
                    endGame(false);
            }
            break;

        // -6 pauses: the music stops, the menu opens with its selection reset, and the soft keys
        // change.
        case -6:
            game.paused = true;
            showingHelp = false;
            music.stop();
            menu.show();
            menu.resetSelection();
            setSoftKeys(1, 3);
            break;
        }
    }

    /**
     * While paused, releases go to the menu. Otherwise they reach the player, unless it is in
     * state 9, without the intro's filtering.
     */
    public final void keyReleased(int key)
    {
        if(game.paused)
        {
            menu.handleKeyRelease(key);
            return;
        }
        if((game.levelType == 1 || game.levelType == 2 || game.levelType == 0) && game.player.getState() != 9)
            game.player.keyReleased(key);
    }

    public final void releaseKeys()
    {
        if(!gameOver)
            menu.releaseKeys();
        game.player.clearKeys();
    }

    /**
     * Called when the screen is hidden. Sound is suspended, and play is paused by simulating -6
     * unless already paused or at the continue prompt; at the prompt the music is only stopped.
     * The next paint clears hidden and unsuspends sound, and at the continue prompt it also
     * restarts the loop.
     */
    public final void hideNotify()
    {
        hidden = true;
        game.getSound().setSuspended(true);
        if(!game.paused && !continuePrompt)
            keyPressed(-6);
        else
        if(continuePrompt)
            music.stop();
        if(!gameOver && menu != null)
            menu.suspend();
        game.getSound().refresh();
    }

    /**
     * Per-frame update. dt is capped at 100, so a stall of 350 moves timers and sprites as if 100
     * had passed. Exactly one handler runs, chosen in priority order: transform pause, fade-in,
     * result screen, countdown, intro, then the stage type. The score roll-up, the camera and the
     * bar color run on every unpaused frame.
     */
    public final void update(int dt)
    {
        if(loading)
        {
            loadNextAsset();
            return;
        }
        if(dt > 100)
            dt = 100;
        if(game.paused)
        {
            menu.update(dt);
            return;
        }
        super.update(dt);
        if(flashing)
        {
            flashTimer -= dt;
            if(flashTimer <= 0)
                flashing = false;
        }
        updateScoreDisplay();
        updateCamera();
        if(inMenu)
            updateTransform(dt);
        else
        if(state == -2)
            updateFadeIn(dt);
        else
        if(state == -3)
            updateResult(dt);
        else
        if(showGameOver)
            updateCountdown(dt);
        else
        if(bonusStage)
        {
            updateTutorial(dt);
        } else
        {
            switch(game.levelType)
            {
            case 1: // '\001'
                updateClimb(dt);
                break;

            case 2: // '\002'
                updateTimedStage(dt);
                break;
            }
        }
        updateBarColor();
    }

    /**
     * Starts the stage music unless on the result screen: the one-shot /hounddog.mid while powerup
     * slot 5 is active, otherwise the looping track for musicIndex.
     */
    private void resetTransition()
    {
        if((game.levelType == 1 || game.levelType == 2 || game.levelType == 0) && state != -3)
            if(game.player.getPowerTime(5) > 0)
            {
                music.play("/hounddog.mid");
            } else
            {
                music.playLoop(musicNames[musicIndex]);
            }
    }

    private void drawBackdrop(Graphics g, int posx, int posy)
    {
        game.drawBackground(g, posx, posy);
    }

    /**
     * Draws the frame back to front: backdrop, game.jumba, bonus carrier, trunks, powerups, canopy
     * band, lizards, ship, player, obstacles and drops, ghost flash, HUD, popups, intro text,
     * result text, pause overlay, continue prompt, countdown labels and soft keys. It then flushes
     * the whole screen. A garbage collection is forced every 29 paints.
     */
    public final void paint(ClipGraphics cg, boolean drawOnly)
    {
        paintCount++;
        if(paintCount == 29)
        {
            System.gc();
            paintCount = 0;
        }
        Graphics g = cg.graphics;
        if(loading)
        {
            g.setColor(0);
            g.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());
            g.fillRect(0, 0, game.getScreenWidth(), game.getScreenHeight());
            // While loading, paintCount % 3 cycles the three dot patterns so the text animates.
            if(paintCount % 3 == 2)
                game.font.drawString(g, "  Loading...", game.getScreenWidth() / 2, game.getScreenHeight() / 2, 3);
            else
            if(paintCount % 3 == 1)
                game.font.drawString(g, " Loading..", game.getScreenWidth() / 2, game.getScreenHeight() / 2, 3);
            else
                game.font.drawString(g, "Loading.", game.getScreenWidth() / 2, game.getScreenHeight() / 2, 3);
            return;
        }
        g.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());
        int offsetX = FixedPoint.toInt(cameraX);
        int offsetY = 0;
        // The shake adds nextRandom() % shakeRange minus half the range on each axis, on top of
        // the camera X. For shakeRange 10 and a non-negative random value, that is -5 to +4.
        if(shaking && !game.paused)
        {
            offsetX += game.nextRandom() % game.shakeRange - (game.shakeRange >> 1);
            offsetY += game.nextRandom() % game.shakeRange - (game.shakeRange >> 1);
        }
        drawBackdrop(g, centerX + offsetX, game.getScreenHeight() / 2);
        game.jumba.draw(g, offsetX, 0);
        game.bonusCarrier.draw(g, offsetX, offsetY);
        g.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());
        drawPipes(g, offsetX);
        if(state == -1 && !showGameOver)
            powerups.draw(g, offsetX, offsetY);
        drawBackground(g, offsetX);
        coins.draw(g, offsetX, offsetY);
        if(state == -1)
            game.ship.draw(g, 0, 0);
        if(!gameOver)
            game.player.draw(g, offsetX, offsetY);
        g.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());
        if(state == -1 && !gameOver && !showGameOver)
        {
            enemies.draw(g, offsetX, offsetY);
            pipes.draw(g, offsetX, offsetY);
            explosions.draw(g, offsetX, offsetY);
        }
        if(ghostMode && ghostTimer > 4850)
        {
            g.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());
            g.setColor(0xffffff);
            g.fillRect(0, 0, game.getScreenWidth(), game.getScreenHeight());
        }
        if(!gameOver)
            paintHud(g);
        if(state == -1 && !showGameOver)
            effects.draw(g, offsetX, offsetY);
        g.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());
        if(bonusStage)
            if(introTimer > 0)
                game.font.drawString(g, game.getString(56), centerX, centerY, 3);
            else
                game.messageBox.paint(g);
        // Result and game-over text stay hidden behind the continue prompt and the help page.
        if(!continuePrompt && (state == -3 || gameOver) && !showingHelp)
            drawStatusText(g);
        if(game.paused)
            drawMenu(g);
        if(continuePrompt)
        {
            if(hidden)
            {
                hidden = false;
                game.getSound().setSuspended(false);
                music.playLoop(musicNames[musicIndex]);
            }
            drawCredits(g);
        }
        if(!game.paused && showGameOver)
            drawLabels(g);
        drawSoftKeys(g);
        hidden = false;
        game.getSound().setSuspended(false);
        cg.flush(0, 0, game.getScreenWidth(), game.getScreenHeight());
    }

    /**
     * Scores a hit on target and shows its popup and explosion. A positive score while attacking
     * grows a chain: chainScore accumulates the hits, and each hit adds the whole running
     * chainScore. Example: hits of 100 then 300 add 100 and then 400, chainTotal becomes 500 and
     * the popup shows 400. Kills outside rage also add rage. Zero or negative scores are added as
     * they are and get only a popup.
     */
    private void onHit(Sprite target, int score, boolean killed)
    {
        if(score > 0)
        {
            if(!game.player.raging && killed)
                addRage();
            if(game.chainScore == 0)
                game.chainTotal = 0;
            if(game.player.isAttacking())
            {
                game.chainScore += score;
                game.chainTotal += game.chainScore;
                game.chainCount++;
                addScore(game.chainScore);
                if(game.chainTotal > game.bestChainScore)
                    game.bestChainScore = game.chainTotal;
                if(game.chainCount > game.bestChain)
                    game.bestChain = game.chainCount;
            } else
            {
                addScore(score);
            }
            Sprite poof;
            if((poof = explosions.obtain(0)) != null)
            {
                poof.setX(target.getCenterX());
                poof.setY(target.getY());
            }
            ScorePopup popup;
            if((popup = (ScorePopup)effects.obtain()) != null)
            {
                int amount = 0;
                if(game.player.isAttacking())
                    amount = game.chainScore;
                else
                    amount = score;
                popup.setValue(amount);
                popup.setX(target.getCenterX());
                popup.setY(target.getY());
                popup.setMirrored((game.player.getFacing() & 1) == 0);
            }
        } else
        {
            addScore(score);
            ScorePopup popup;
            if((popup = (ScorePopup)effects.obtain()) != null)
            {
                popup.setValue(score);
                popup.setX(target.getCenterX());
                popup.setY(target.getY());
                popup.setMirrored((game.player.getFacing() & 1) == 0);
            }
        }
    }

    /**
     * Picks the music slot: 0 for the intro, level % 5 (slots 0 to 4) for climbing stages, and 5
     * for timed stages. Any other type keeps the last slot.
     */
    private void updateMusicIndex()
    {
        switch(game.levelType)
        {
        default:
            break;

        case 0: // '\0'
            musicIndex = 0;
            break;

        case 1: // '\001'
            musicIndex = game.level % 5;
            break;

        case 2: // '\002'
            musicIndex = 5;
            break;
        }
    }

    /**
     * Starts a timed stage after its countdown. The player rages with a full meter for the whole
     * stage, the clock is set to levelTime, and the first queue drop waits timePerWave. Obstacle
     * drops come every 1500 minus 5 per five levels past the first five, floored at 500; level 11
     * gives 1495.
     */
    private void startTimedStage()
    {
        hitFlag = false;
        bonusCount = 0;
        stepCounter = 30;
        game.player.setRaging(true);
        game.player.reset();
        levelTimeLeft = levelTime;
        spawnTimerB = timePerWave;
        hazardInterval = 1500 - (game.level / 5 - 1) * 5;
        if(hazardInterval < 500)
            hazardInterval = 500;
        hazardTimer = hazardInterval;
        startStage((short)2);
    }

    /**
     * Opens the continue prompt, with levelText holding the continues left for drawCredits.
     */
    private void showContinuePrompt()
    {
        continuePrompt = true;
        levelText = new String("");
        levelText = (new StringBuffer()).append(levelText).append(continuesLeft).toString();
        setSoftKeys(1, 3);
    }

    /**
     * Clears the playfield and starts the 2000 countdown before a stage (showGameOver). During it,
     * update runs updateCountdown and paint shows drawLabels.
     */
    private void startCountdown()
    {
        clearAll();
        showGameOver = true;
        if(music.isEnabled())
            music.playLoop(musicNames[musicIndex]);
        pausedTimer = 2000;
        if(stepCounter < 30 && game.player.raging)
            game.player.setRaging(false);
    }

    /**
     * Eases the camera toward a target chosen by the player's facing. Facings 0 and 1 shift it one
     * twelfth of the screen width one way, 4 and 5 the other way, and 2 and 3 center it; on a
     * 240-wide screen the shift is 20, in fixed point. The camera does not move during the
     * transform pause.
     */
    private void updateCamera()
    {
        switch(game.player.getFacing())
        {
        case 0: // '\0'
        case 1: // '\001'
            cameraOffset = -FixedPoint.toFixed(game.getScreenWidth() / 12);
            break;

        case 2: // '\002'
        case 3: // '\003'
            cameraOffset = 0;
            break;

        case 4: // '\004'
        case 5: // '\005'
            cameraOffset = FixedPoint.toFixed(game.getScreenWidth() / 12);
            break;
        }
        if(cameraX != cameraOffset && !inMenu)
            cameraX = GameContext.approach(cameraX, cameraOffset, cameraSpeed, scrollStep);
    }

    /**
     * Rolls the displayed score toward game.score by a step that grows with the gap. Going up, it
     * moves by 10 under a gap of 1000, 100 under 10000, 1000 under 100000, and 10000 otherwise.
     * Going down, it moves by 1 at 200 or less, then by 100, and so on. Steps can overshoot: a gap
     * of 5 goes up by 10 and then back down by 1 per frame.
     */
    private void updateScoreDisplay()
    {
        if(scoreDisplay >= game.score)
        {
            if(scoreDisplay > game.score)
                if(scoreDisplay - game.score <= 200)
                    scoreDisplay--;
                else
                if(scoreDisplay - game.score < 1000)
                    scoreDisplay -= 100;
                else
                if(scoreDisplay - game.score < 10000)
                    scoreDisplay -= 1000;
                else
                if(scoreDisplay - game.score < 100000)
                    scoreDisplay -= 10000;
                else
                    scoreDisplay -= 100000;
        } else
        if(game.score - scoreDisplay < 1000)
            scoreDisplay += 10;
        else
        if(game.score - scoreDisplay < 10000)
            scoreDisplay += 100;
        else
        if(game.score - scoreDisplay < 100000)
            scoreDisplay += 1000;
        else
            scoreDisplay += 10000;
    }

    /**
     * Runs a timed stage in two parts. Until hitFlag is set, only game.jumba moves. Then the clock
     * runs and the stage ends when levelTimeLeft falls below 0 or levelFinished is set. Otherwise
     * each frame updates the pools, player and spawners before checking collisions.
     */
    private void updateTimedStage(int dt)
    {
        if(!hitFlag)
        {
            game.jumba.update(dt);
            // Once game.jumba reaches column 3 with a target set, it is sent to column -1. The
            // clock waits until its right edge is left of 0.
            if(game.jumba.column == 3 && game.jumba.targetColumn != -1)
                game.jumba.moveTo(-1);
            if(game.jumba.getX() + game.jumba.getWidth() < 0)
                hitFlag = true;
        } else
        {
            levelTimeLeft -= dt;
            if(levelTimeLeft < 0 || game.levelFinished)
            {
                showLevelResult();
                return;
            }
            if(shaking)
            {
                shakeTimer -= dt;
                if(shakeTimer <= 0)
                    shaking = false;
            }
            enemies.update(dt);
            powerups.update(dt);
            explosions.update(dt);
            pipes.update(dt);
            game.player.update(dt);
            game.bonusCarrier.update(dt);
            if(game.jumba.column != -1)
                game.jumba.update(dt);
            updateSpawners(dt);
            scene.update(dt);
            checkCollisions();
            effects.update(dt);
        }
    }

    /**
     * Keeps every object animating while the countdown runs, with the player walking back to base.
     * When pausedTimer drops below 0, it starts the stage of the current type.
     */
    private void updateCountdown(int dt)
    {
        game.ship.update(dt);
        game.bonusCarrier.update(dt);
        game.jumba.update(dt);
        coins.update(dt);
        enemies.update(dt);
        powerups.update(dt);
        explosions.update(dt);
        effects.update(dt);
        pipes.update(dt);
        scene.update(dt);
        if(!gameOver)
            autoMovePlayer();
        game.player.update(dt);
        pausedTimer -= dt;
        if(pausedTimer < 0)
        {
            showGameOver = false;
            if(game.levelType == 2)
                startTimedStage();
            else
                startStage((short)1);
        }
    }

    /**
     * Runs the result screen. It ends a leftover transform pause and keeps the scene moving with
     * the player on autopilot. Once progress equals FixedPoint.toFixed(100), it either leaves for
     * screen 1 (after game over or from help) or, while game.jumba is in state 1, counts
     * bonusTimerB down and starts the next stage by itself.
     */
    private void updateResult(int dt)
    {
        super.update(dt);
        if(messageTimer > 0)
        {
            messageTimer -= dt;
            if(messageTimer <= 0)
            {
                if(!game.player.raging)
                {
                    game.player.setSheet(game.stitchSheet);
                    scene.setFrame(0);
                }
                game.player.setPowered(false);
            }
        }
        game.ship.update(dt);
        coins.update(dt);
        game.bonusCarrier.update(dt);
        game.jumba.update(dt);
        scene.update(dt);
        if(!gameOver)
            autoMovePlayer();
        game.player.update(dt);
        if(progress == FixedPoint.toFixed(100))
            if(showingHelp || gameOver)
            {
                showingHelp = false;
                game.getApplication().changeScreen(1);
            } else
            if(game.jumba.getState() == 1)
            {
                bonusTimerB -= dt;
                if(bonusTimerB <= 0)
                {
                    state = -1;
                    nextStage();
                }
            }
    }

    /**
     * Waits for the fade progress to reach 0, then enters play state -1 and, outside the intro,
     * starts the countdown. Until then only the ship and game.jumba move.
     */
    private void updateFadeIn(int dt)
    {
        super.update(dt);
        if(progress == 0)
        {
            state = -1;
            if(!bonusStage)
                startCountdown();
        } else
        {
            game.ship.update(dt);
            game.jumba.update(dt);
        }
    }

    /**
     * Runs one frame of a climbing stage; updateTutorial reuses it for the intro. A finished level
     * is checked first, so the result screen starts before anything else moves. Lizards and
     * spawners update next, or in ghostMode the lizards run with -dt while the ghost timer counts
     * down. All other objects then update and collisions are checked. After game over, the
     * continue prompt or endGame follows once bonusTimerB runs out.
     */
    private void updateClimb(int dt)
    {
        if(shaking)
        {
            shakeTimer -= dt;
            if(shakeTimer <= 0)
                shaking = false;
        }
        if(game.levelFinished)
        {
            showLevelResult();
            return;
        }
        if(!ghostMode)
        {
            coins.update(dt);
            game.ship.update(dt);
            if(!gameOver)
                updateSpawners(dt);
        } else
        {
            coins.update(-dt);
            ghostTimer -= dt;
            if(ghostTimer <= 0)
                ghostMode = false;
        }
        game.jumba.update(dt);
        enemies.update(dt);
        explosions.update(dt);
        powerups.update(dt);
        pipes.update(dt);
        game.player.update(dt);
        scene.update(dt);
        game.bonusCarrier.update(dt);
        checkCollisions();
        if(iconTimer > 0)
        {
            // the collected power-up icon flies towards the meter
            iconTimer -= dt;
            // Each frame, the icon keeps iconTimer / (iconTimer + dt) of its remaining distance to
            // the meter, so it arrives as the timer ends. Example: iconTimer going from 500 to 400
            // with the icon 50 from the meter leaves it 40 away.
            splashX = (splashX - game.meterX) * iconTimer / (iconTimer + dt) + game.meterX;
            splashY = (splashY - game.meterY) * iconTimer / (iconTimer + dt) + game.meterY;
        }
        if(gameOver)
        {
            bonusTimerB -= dt;
            if(bonusTimerB <= 0)
                if(continuesLeft > 0)
                    showContinuePrompt();
                else
                    endGame(false);
        }
        effects.update(dt);
    }

    /**
     * Runs the intro: a normal climbing frame plus the script. introTimer, set by
     * advanceLevelStep, must run out before stageTimer counts. Phases 0 to 6 wait for the message
     * box to reach state 3 and for the asked-for move, then show the next message. Demo phases
     * walk the player automatically until stageTimer runs out. Phases 7, 11, 15 and 19 produce
     * shots, drops or lizards to practise on.
     */
    private void updateTutorial(int dt)
    {
        updateClimb(dt);
        game.messageBox.update(dt);
        if(introTimer > 0)
            introTimer -= dt;
        else
            stageTimer -= dt;
        switch(phase)
        {
        default:
            break;

        case 0: // '\0'
            if(game.messageBox.getState() == 3 && game.player.getY() > stageThreshold)
            {
                advanceLevelStep();
                game.player.clearKeys();
                showMessage(58, centerY);
            }
            break;

        case 1: // '\001'
            if(game.messageBox.getState() == 3 && game.player.getCenterY() <= game.playerBaseY)
            {
                advanceLevelStep();
                showMessage(59, centerY);
            }
            break;

        case 2: // '\002'
            if(game.messageBox.getState() == 3 && game.player.getFacing() == 2)
            {
                advanceLevelStep();
                showMessage(60, centerY);
            }
            break;

        case 3: // '\003'
            if(game.messageBox.getState() == 3 && game.player.getFacing() == 1)
            {
                advanceLevelStep();
                showMessage(61, centerY);
            }
            break;

        case 4: // '\004'
            if(game.messageBox.getState() == 3 && game.player.getFacing() == 2)
            {
                advanceLevelStep();
                showMessage(62, centerY);
            }
            break;

        case 5: // '\005'
            if(game.messageBox.getState() == 3 && game.player.getFacing() == 3)
            {
                advanceLevelStep();
                showMessage(63, centerY);
            }
            break;

        case 6: // '\006'
            if(game.messageBox.getState() == 3 && game.player.getCenterY() > centerY)
            {
                // Phase 6 releases the held key, sends game.jumba to column 3 and queues one
                // practice shot, which phase 7 fires once the message box is ready.
                game.player.keyReleased(-5);
                game.jumba.moveTo(3);
                pendingShots = 1;
                advanceLevelStep();
                showMessage(64, centerY);
            }
            break;

        case 7: // '\007'
            if(game.messageBox.getState() != 3)
            {
                autoMovePlayer();
            } else
            if(pendingShots > 0)
            {
                // Practice shots come every 2250 of shipTimer and only while game.jumba is in
                // state 1. Each one calls game.lizardSpawner.spawn(3, 0).
                shipTimer -= dt;
                if(shipTimer <= 0 && game.jumba.getState() == 1)
                {
                    pendingShots--;
                    game.lizardSpawner.spawn(3, 0);
                    shipTimer = 2250;
                }
            }
            break;

        case 8: // '\b'
            autoMovePlayer();
            if(stageTimer <= 0)
            {
                pendingShots = 2;
                advanceLevelStep();
                showMessage(66, centerY);
            }
            break;

        case 9: // '\t'
            break;

        case 10: // '\n'
            autoMovePlayer();
            if(stageTimer <= 0)
            {
                advanceLevelStep();
                showMessage(68, centerY);
                bonusTimer = 4000;
            }
            break;

        case 11: // '\013'
            updateBonusSpawner(dt, -1, false);
            break;

        case 12: // '\f'
            autoMovePlayer();
            if(stageTimer <= 0)
            {
                advanceLevelStep();
                showMessage(70, centerY);
            }
            break;

        case 13: // '\r'
            autoMovePlayer();
            if(stageTimer <= 0)
            {
                advanceLevelStep();
                showMessage(71, centerY);
            }
            break;

        case 14: // '\016'
            autoMovePlayer();
            if(stageTimer <= 0)
            {
                advanceLevelStep();
                showMessage(72, centerY);
            }
            break;

        case 15: // '\017'
            updateShipTimer(dt);
            break;

        case 17: // '\021'
            autoMovePlayer();
            if(stageTimer <= 0)
            {
                advanceLevelStep();
                showMessage(74, centerY);
            }
            break;

        case 18: // '\022'
            autoMovePlayer();
            if(stageTimer <= 0)
            {
                advanceLevelStep();
                showMessage(75, centerY);
            }
            break;

        case 19: // '\023'
            updateShipTimer(dt);
            break;
        }
    }

    /**
     * Runs the short transform pause from events 103 and 104, during which only the player,
     * explosions, popups and the rage animation move. When messageTimer runs out, play resumes
     * with the normal sheet (unless raging), power cleared and keys released.
     */
    private void updateTransform(int dt)
    {
        messageTimer -= dt;
        if(messageTimer <= 0)
        {
            inMenu = false;
            if(!game.player.raging)
            {
                game.player.setSheet(game.stitchSheet);
                scene.setFrame(0);
            }
            game.player.setPowered(false);
            game.player.update(dt);
            game.player.clearKeys();
        } else
        {
            game.player.update(dt);
        }
        explosions.update(dt);
        effects.update(dt);
        scene.update(dt);
    }

    /**
     * While raging, moves the middle byte of barColor (green in 0xRRGGBB) by barBand (7) per frame
     * between 0xffff00 and 0xff0000. It falls until it reaches 0 and then rises to 255, about 37
     * frames each way, so the bar pulses between yellow and red.
     */
    private void updateBarColor()
    {
        if(game.player.raging)
        {
            if(colorFalling)
            {
                int red = (barColor & 0xff00) >> 8;
                red -= barBand;
                if(red > 255)
                    red = 255;
                if(red < 0)
                    red = 0;
                barColor &= 0xff00ff;
                barColor |= red << 8;
                if(barColor <= 0xff0000)
                    colorFalling = false;
            } else
            {
                int red = (barColor & 0xff00) >> 8;
                red += barBand;
                if(red > 255)
                    red = 255;
                if(red < 0)
                    red = 0;
                barColor &= 0xff00ff;
                barColor |= red << 8;
                if(barColor >= 0xffff00)
                    colorFalling = true;
            }
        }
    }

    /**
     * Set while the timed-stage art is loaded; nextStage uses it so the climbing art is reloaded
     * only once.
     */
    boolean reloadAssets = false;
    /**
     * Next batch for loadNextAsset, 0 to 11; it returns to 0 after the last batch.
     */
    int loadStep = 0;
    /**
     * True from construction until loadNextAsset finishes. update, paint and keyPressed check it
     * first.
     */
    boolean loading = true;
    /**
     * Set by hideNotify and cleared by the next paint.
     */
    public boolean hidden = false;
    int paintCount = 0;
    int bgWidth;
    int bgX;
    int bgY;
    /**
     * Paint count behind the rage meter sweep in paintHud.
     */
    int frameCounter;
    int floorY;
    int iconHalfHeight;
    int iconHalfWidth;
    int waveHalfWidth;
    int waveLabelHalfWidth;
    int timeHalfWidth;
    int ceilingY;
    int bonusCount;
    /**
     * On timed stages, false until game.jumba has left the screen; the clock and the cheat keys
     * wait for it.
     */
    boolean hitFlag;
    int cameraSpeed;
    /**
     * Practice shots still to fire in intro phase 7.
     */
    int pendingShots;
    int continueTextY;
    int lineHeight;
    int iconSpacing;
    /**
     * True for ghostTimer after a type-1 powerup; lizards run backward, spawning stops and
     * game.jumba does not throw.
     */
    boolean ghostMode;
    int waveIconLeft;
    int waveRowY;
    int bonusRowY;
    int timeRowY;
    int waveTextX;
    int timeTextX;
    int labelY2;
    int labelY3;
    int labelY1;
    int timeIconX;
    int waveIconX;
    int halfFontHeight;
    int rowStep;
    int labelY4;
    int barIconX;
    int hudX2;
    int barIconY;
    int creditsY;
    int timeLabelHalfWidth;
    int timeIconLeft;
    int hudY2;
    int hudY;
    int rowSpacing;
    int centerX;
    int centerY;
    int menuY2;
    int menuY1;
    int hudY3;
    /**
     * Countdown to the next queue drop; see updateSpawner.
     */
    int spawnTimerB;
    /**
     * Countdown to game.jumba's next shot; see updateShipTimer.
     */
    int shipTimer;
    /**
     * Countdown to the next timed obstacle drop, rearmed with hazardInterval.
     */
    int hazardTimer;
    /**
     * Countdown to the ship's arrival from level 12; parked at 10000000 while the ship is present.
     */
    int pickupTimer;
    /**
     * Countdown to the next powerup drop; event 101 resets it to 8000.
     */
    int bonusTimer;
    SpritePool effects;
    Vector statLines;
    /**
     * Rage meter value from 0 to 30; at 30 the player rages.
     */
    int stepCounter;
    /**
     * Distance between trunks, a third of the screen width.
     */
    int pipeSpacing;
    /**
     * Collectible drops whose types 4 to 6 score in collectTreasures.
     */
    TypedSpawnQueue pipes;
    int maxWaves;
    int wavesDone;
    int levelTimeLeft;
    /**
     * Obstacles: kind 0 from game.jumba's throws, kind 1 from the ship, kind 2 from timed and
     * forced drops.
     */
    CollisionList enemies;
    int cameraX;
    LizardSpawner coins;
    /**
     * Window after a forced obstacle drop during which further forced drops wait.
     */
    int forcedHazardTimer;
    Vector creditLines;
    int timePerWave;
    int levelTime;
    /**
     * Interval between game.jumba's shots, set by level in startStage.
     */
    int shipSpeed;
    int hazardInterval;
    /**
     * Score shown in the HUD, rolled toward game.score each frame.
     */
    int scoreDisplay;
    int pickupInterval;
    /**
     * Length of the countdown before a stage; updateCountdown runs it down.
     */
    int pausedTimer;
    int messageWidth;
    int messageX;
    /**
     * Delay before the automatic next stage on the result screen, and before the prompt after game
     * over.
     */
    int bonusTimerB;
    int ghostTimer;
    /**
     * Continues left: set to 3 on a new game, spent by resetGame.
     */
    int continuesLeft;
    int flashTimer;
    boolean showingHelp;
    boolean continuePrompt;
    /**
     * True while the countdown before a stage runs, from startCountdown until updateCountdown
     * starts the stage.
     */
    boolean showGameOver;
    boolean flashing;
    /**
     * Set by a harmful contact; makes the HUD blink and changes the lives display.
     */
    boolean landedFlag;
    /**
     * True during the intro; scoring is off and keys are filtered.
     */
    boolean bonusStage;
    boolean gameOver;
    boolean shaking;
    /**
     * True during the transform pause from events 103 and 104, not during the pause menu.
     */
    boolean inMenu;
    /**
     * Lane of the last timed obstacle drop, never reused by the next one.
     */
    int lastLane;
    /**
     * The three pause-menu labels; index 1 shows the sound setting.
     */
    ImageLabel lanes[] = new ImageLabel[3];
    int musicIndex;
    int jumpPower;
    int dropSpeed;
    PoofPool explosions;
    /**
     * Time left for the collected powerup icon's flight to the meter.
     */
    int iconTimer;
    int splashX;
    int splashY;
    int iconType;
    PowerupSpawner powerups;
    /**
     * The rage animation drawn in the right HUD frame.
     */
    Animation scene;
    ScrollPanel menu;
    int shakeTimer;
    SoundPlayer music;
    /**
     * Intro step, or -1 outside the intro.
     */
    int phase;
    /**
     * Camera target set from the facing in updateCamera.
     */
    int cameraOffset;
    /**
     * While positive, the intro shows string 56 and holds stageTimer.
     */
    int introTimer;
    /**
     * Time left in an intro demo phase, 5500 per phase.
     */
    int stageTimer;
    /**
     * Length of the transform pause; any hit by a lizard ends it early.
     */
    int messageTimer;
    int baseJump;
    int screenHalfHeight = 0;
    int wrapWidth = 0;
    int baseDropSpeed;
    int iconSize;
    int bonusSpeed;
    int creditsStartY;
    /**
     * Per-frame change of the rage bar's color byte.
     */
    int barBand;
    int barHeight;
    int barWidth;
    int barX;
    int barY;
    /**
     * Flat rage bar color while raging, cycled by updateBarColor.
     */
    int barColor;
    /**
     * Direction of the rage bar's color cycle.
     */
    boolean colorFalling;
    /**
     * Music files indexed by musicIndex.
     */
    String musicNames[] = new String[6];
    int maxJump;
    /**
     * Y the player must pass in intro phase 0.
     */
    int stageThreshold;
    String bestChainText;
    String waveText;
    String bestChainScoreText;
    String timeText;
    String levelText;
    int fontHeight;
    StringBuffer textBuffer;
    String bonusText;
    String statusText;
    String titleText;
    String finalScoreText;
    int barMaxWidth;
    int barTextY;
    int barTextX;
    int bottomY;
    /**
     * Amount added to jumpPower every two levels from level 12.
     */
    static final int rageStep;
    /**
     * Amount added to dropSpeed per level from level 8.
     */
    static final int damageStep;

    /**
     * Both steps are made with FixedPoint so they add directly to the fixed-point base speeds set
     * in initGame.
     */
    static
    {
        rageStep = FixedPoint.toFixed(50);
        damageStep = FixedPoint.fromParts(5, 0);
    }
}
