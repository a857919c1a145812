/*
 * Runs every screen of the game outside play, and switches between them by an integer screenId.
 * The screens are an intro chain 9, 2 and 10 (a sound question), a loading screen 11 that builds
 * the game's assets one step per tick, the main menu 6, settings 8, help 3, about 1, the
 * scoreboard 4 and name entry 7, while 12 hands control to game state 0. Each switch goes through
 * setScreen, which releases the old screen and builds the new one's ScrollPanel and texts. Input
 * or a timer sets mode -3 and records nextScreen, and update makes the switch once velocity is
 * back at FixedPoint.toFixed(100). Images, fonts, sheets and pools built here are stored on the
 * shared GameContext.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements EventListener so that command ids from game.getEvents() reach handleEvent; setScreen
 * registers it on screens 6 and 8.
 */
public final class GameMenuScreen extends ScrollHud implements mlib2.utility.EventListener {
    /**
     * True from construction or init() until the next update builds a screen; while it is set, key
     * input, events and paint return at once.
     */
    private boolean initPending;
    /**
     * Scrolling container of the current screen's entries; each build method replaces it, and
     * releaseScreen blurs and hides it when leaving screens 1, 3 and 4.
     */
    ScrollPanel layout;
    /**
     * The six main-menu entries; each array index is also the command id that handleEvent receives
     * on screen 6.
     */
    TextView[] menuItems;
    
    /**
     * Current screen, -1 until the first update; every key, event, update and paint branch
     * switches on it.
     */
    int screenId;

    /**
     * Last key pressed on screens 1 and 3; -1 or -2 makes update re-send it to the layout each
     * tick, and keyReleased sets 999 to stop that.
     */
    int lastKey;

    /**
     * Set by onHide and cleared by onResume; while set, keyPressed and keyReleased do nothing.
     */
    boolean paused;

    /**
     * Next loadAssets step, from 0 to 55; it is set back to 0 only when screen 11 is built.
     */
    int loadStep;

    /**
     * Time summed from the values update receives; compared with timeout on screens 9 and 2.
     */
    int elapsed;

    /**
     * Text 21 wrapped to the canvas width less 2, drawn centred on screen 10.
     */
    Vector soundQuestionLines;

    /**
     * Text 10 wrapped to the canvas width; drawn in a panel while quitPromptOpen is set on the
     * main menu.
     */
    Vector quitLines;

    /**
     * Text 50 wrapped for the invalid-name popup, subState 1 of screen 7.
     */
    Vector popupLines;

    /**
     * Added as the scoreboard's only child when the high score table has no entries.
     */
    ScrollingTextList noScoresLabel;

    ScrollingTextList aboutText;

    TwoLineLabel[] scoreRows;

    /**
     * Name entry box of screen 7, created only when neither cheatsEnabled nor invincible is set.
     */
    TextInput nameField;

    /**
     * Heading drawn at the top of screens 1, 3, 4, 7 and 8.
     */
    String screenTitle;

    /**
     * Name-form texts of screen 7: the header is text 43, the value is the score and the footer is
     * text 47.
     */
    String promptHeader;

    String promptValue;

    String promptFooter;

    /**
     * Texts 51 and 52, shown on screen 7 in place of the name form when cheatsEnabled or
     * invincible is set.
     */
    String messageLine1;

    String messageLine2;

    /**
     * Records each key code that matchCode accepts, at the position where it matched.
     */
    int[] codeDigits;

    /**
     * Number of code keys matched in order, 0 to 6; 6 means the code is complete.
     */
    int codeIndex;

    /**
     * Time since the last accepted code key, summed by update on screen 6; a gap of 3000 or more
     * makes matchCode start over.
     */
    int inputTimer;

    /**
     * Label half of the help rows. Ids 76 to 112 fill 37 slots, and 7 more are filled when
     * cheatsEnabled is set, so at most 44 of the 45 slots are used.
     */
    ScrollingTextList[] itemLabels;

    /**
     * Image half of the help rows, indexed the same way as itemLabels.
     */
    TextView[] itemTexts;

    /**
     * Longest name that isNameValid accepts; it also sizes the name field as maxNameLength + 1
     * widths of 'W'.
     */
    private static int maxNameLength = 8;

    /**
     * Settings entries for sound, tutorial and invincible; slot 2 is filled only when
     * cheatsEnabled is set.
     */
    TextView[] optionItems;

    /**
     * State of screen 7: 0 is the name form or the message, 1 the invalid-name popup.
     */
    int subState;

    /**
     * While true, the main menu draws the quit panel and reads -6, -5 and -7 as close or quit
     * instead of passing keys to the menu.
     */
    boolean quitPromptOpen;

    /**
     * Screen opened once the current transition ends; set by handleEvent on screen 6 and by key -6
     * on screen 8.
     */
    int nextScreen;

    /**
     * Images drawn stacked on loading screen 11; releaseScreen drops all three when that screen is
     * left.
     */
    Image splashImage1;

    Image splashImage2;

    Image splashImage3;

    /**
     * Time allowed in mode -1 on screens 9 and 2 before they move on; updateSplash sets it to 1000
     * there.
     */
    int timeout;

    /**
     * Progress bar rectangle of screen 11, computed once in the constructor.
     */
    int barX;

    int barY;

    int barWidth;

    int barHeight;

    public GameMenuScreen(GameContext game1) {
        super(game1);
        // One slot for each key of the six-key code.
        codeDigits = new int[6];
        paused = false;
        menuItems = new TextView[6];
        screenId = -1;
        messageLine1 = null;
        messageLine2 = null;
        nextScreen = -1;
        initPending = true;

        optionItems = new TextView[3];
        itemTexts = new TextView[45];
        itemLabels = new ScrollingTextList[45];
        scoreRows = new TwoLineLabel[10];
        // The first update builds screen 9, which starts the chain 9, 2, 10, 11 and 6.
        game1.startScreen = 9;

        // The bar is a sixteenth of the canvas height tall, with its top an eighth of the height
        // above the bottom, and it is inset a sixteenth of the width on each side. For example,
        // 176 by 208 gives x 11, y 182, width 154 and height 13.
        barHeight = game1.getCanvasHeight() >> 4;
        barY = game1.getCanvasHeight() - (game1.getCanvasHeight() >> 3);
        barX = game1.getCanvasWidth() >> 4;
        barWidth = game1.getCanvasWidth() - (barX << 1);
    }

    // Follows the key sequence 3-4-7-6-3-9; finishing it in time unlocks the extra options.
    private int matchCode(int i) {
        // Key codes 48 to 57 are the characters '0' to '9'. A digit is accepted only at its own
        // position and only if less than 3000 has passed since the previous accepted digit;
        // anything else, non-digit keys included, puts codeIndex back to 0. For example, 3 then 4
        // after 2500 gives codeIndex 2, but 4 arriving after 3500 resets it.
        switch (i) {
            case 48: // '0'
            case 49: // '1'
            case 50: // '2'
            case 53: // '5'
            case 56: // '8'
            default:
                codeIndex = 0;
                break;

            case 51: // '3'
                // A '3' at position 0 starts the sequence with no time check, and the timer
                // restarts so the next digit is timed from here.
                if (codeIndex == 0) {
                    codeDigits[codeIndex] = i;
                    codeIndex++;
                    inputTimer = 0;
                } else if (codeIndex == 4) {
                    if (inputTimer < 3000) {
                        codeDigits[codeIndex] = i;
                        codeIndex++;
                        inputTimer = 0;
                    } else {
                        codeIndex = 0;
                    }
                } else {
                    codeIndex = 0;
                }
                break;

            case 52: // '4'
                if (codeIndex == 1) {
                    if (inputTimer < 3000) {
                        codeDigits[codeIndex] = i;
                        codeIndex++;
                        inputTimer = 0;
                    } else {
                        codeIndex = 0;
                    }
                } else {
                    codeIndex = 0;
                }
                break;

            case 54: // '6'
                if (codeIndex == 3) {
                    if (inputTimer < 3000) {
                        codeDigits[codeIndex] = i;
                        codeIndex++;
                        inputTimer = 0;
                    } else {
                        codeIndex = 0;
                    }
                } else {
                    codeIndex = 0;
                }
                break;

            case 55: // '7'
                if (codeIndex == 2) {
                    if (inputTimer < 3000) {
                        codeDigits[codeIndex] = i;
                        codeIndex++;
                        inputTimer = 0;
                    } else {
                        codeIndex = 0;
                    }
                } else {
                    codeIndex = 0;
                }
                break;

            case 57: // '9'
                if (codeIndex == 5) {
                    if (inputTimer < 3000) {
                        // codeIndex becomes 6 and stays there. update stops counting inputTimer
                        // at 6, and keyPressed stops calling matchCode once cheatsEnabled is set.
                        codeIndex++;
                        // Completing the code sets both cheatsEnabled and invincible and saves
                        // them at once; the settings menu then builds its third option, and the
                        // help panel its extra rows.
                        game.cheatsEnabled = true;
                        game.invincible = true;
                        game.saveSettings();
                    } else {
                        codeIndex = 0;
                    }
                } else {
                    codeIndex = 0;
                }
                break;
        }
        // A non-zero result tells keyPressed to swallow the key, so digits that are part of the
        // sequence do not also act as menu keys.
        return codeIndex;
    }

    /**
     * Builds screen 1 from one ScrollingTextList of text 123, inside a panel with a one-pixel
     * margin on each side that scrolls one pixel per step.
     */
    private void buildAboutPanel() {
        layout = new ScrollPanel(game);
        layout.setX(1);
        layout.setWidth(game.getCanvasWidth() - 2);
        int i = game.smallFontHeight;
        screenTitle = game.getLocalizedText(122);
        // The panel starts two small-font lines down, below the title, and leaves the same space
        // at the bottom.
        layout.setY(i << 1);
        int j = game.getCanvasHeight() - (layout.getY() << 1);
        // The height is rounded down to whole lines, less one pixel: canvas height 208 with
        // 12-pixel lines gives top 24, space 160, 13 lines and height 155.
        int k = j / i * i - 1;
        layout.setHeight(k);
        layout.setScrollStep(1);
        aboutText = new ScrollingTextList(game);
        aboutText.setWidth(layout.getContentWidth());
        aboutText.setFont(game.smallFont);
        aboutText.setText(game.getLocalizedText(123));
        aboutText.setAlign(20);
        layout.addChild(aboutText);
    }

    /**
     * Builds screen 3 as pairs of rows, an image row from itemTexts followed by its label from
     * itemLabels, for each help text id. Ids 76 to 112 are always present, and 113 to 119 are
     * added when cheatsEnabled is set.
     */
    private void buildHelpPanel() {
        int i = game.smallFontHeight;
        layout = new ScrollPanel(game);
        layout.setX(1);
        layout.setWidth(game.getCanvasWidth() - 2);
        screenTitle = game.getLocalizedText(3);
        int k = i * 3;
        int l = (game.getCanvasHeight() - k - arrowSize) / i;
        // i1 is the localized text id and j1 = i1 - 76 its slot, so ids 76 to 112 fill slots 0 to
        // 36.
        for (int i1 = 76; i1 < 113; i1++) {
            int j1 = i1 - 76;
            itemLabels[j1] = new ScrollingTextList(game);
            itemLabels[j1].setWidth(layout.getContentWidth());
            // Ids 85, 91, 94, 100 and 107 are set in the large font; all other labels use the
            // small font.
            switch (i1) {
                case 85: // 'U'
                case 91: // '['
                case 94: // '^'
                case 100: // 'd'
                case 107: // 'k'
                    itemLabels[j1].setFont(game.largeFont);
                    break;

                default:
                    itemLabels[j1].setFont(game.smallFont);
                    break;
            }
            itemLabels[j1].setText(game.getLocalizedText(i1));
            itemLabels[j1].setAlign(20);
            itemTexts[j1] = new TextView(game);
            itemTexts[j1].setFont(game.smallFont);
            itemTexts[j1].setText(" ");
            // k1 only matters for ids 101 to 103, where it selects lizard types 0, 1 and 2 from
            // lizardSpawner.
            int k1 = i1 - 101;
            int l1 = 0;
            int i2 = 0;
            // An id with no case here keeps an image size of 0 by 0, so its image row is blank and
            // two small-font lines tall.
            switch (i1) {
                case 95: // '_'
                    l1 = game.softkeyImage.getWidth();
                    i2 = game.softkeyImage.getHeight();
                    itemTexts[j1].setImage(game.softkeyImage);
                    break;

                case 101:
                case 102:
                case 103:
                    l1 = game.lizardSpawner.lizardTypes[k1].getFrameWidth(0);
                    i2 = game.lizardSpawner.lizardTypes[k1].getFrameHeight(0);
                    itemTexts[j1].setImage(
                            game.lizardSpawner.lizardTypes[k1].getMainImage());
                    break;

                case 104:
                    itemTexts[j1].setImage(game.coconutSheet
                            .getMainImage());
                    l1 = game.coconutSheet.getFrameWidth(0);
                    i2 = game.coconutSheet.getFrameHeight(0);
                    break;

                case 105:
                    itemTexts[j1].setImage(game.bossImage);
                    l1 = game.bossImage.getWidth();
                    i2 = game.bossImage.getHeight();
                    break;

                case 106:
                    itemTexts[j1].setImage(game.guardSheet.getFlippedImage());
                    l1 = game.guardSheet.getFrameWidth(0);
                    i2 = game.guardSheet.getFrameHeight(0);
                    break;

                case 108:
                    itemTexts[j1].setImage(game.sandwichSheet
                            .getMainImage());
                    l1 = game.sandwichSheet.getFrameWidth(0);
                    i2 = game.sandwichSheet.getFrameHeight(0);
                    break;

                case 109:
                    itemTexts[j1].setImage(game.recordSheet
                            .getMainImage());
                    l1 = game.recordSheet.getFrameWidth(0);
                    i2 = game.recordSheet.getFrameHeight(0);
                    break;

                case 110:
                    itemTexts[j1].setImage(game.cameraSheet
                            .getMainImage());
                    l1 = game.cameraSheet.getFrameWidth(0);
                    i2 = game.cameraSheet.getFrameHeight(0);
                    break;

                case 111:
                    itemTexts[j1].setImage(game.dollSheet
                            .getMainImage());
                    l1 = game.dollSheet.getFrameWidth(0);
                    i2 = game.dollSheet.getFrameHeight(0);
                    break;

                case 112:
                    itemTexts[j1].setImage(game.bonusItemsImage);
                    l1 = game.bonusItemsImage.getWidth();
                    i2 = game.bonusItemsImage.getHeight();
                    break;
            }
            itemTexts[j1].setImageWidth(l1);
            if (i1 == 106) {
                itemTexts[j1].setOffsetX(0);
            } else {
                // Centres the image at (W - width) >> 1, so a 176-wide canvas and a 40-wide image
                // give 68. Id 106, the flipped guard sheet, is placed at the left edge instead.
                itemTexts[j1].setOffsetX(game.getCanvasWidth() - l1 >> 1);
            }
            itemTexts[j1].setImageHeight(i2);
            itemTexts[j1].setOffsetY(i2);
            // A row is twice the taller of the image and one small-font line: a 30-high image with
            // 12-pixel lines gives 60, and an empty row gives 24.
            if (i2 > i) {
                itemTexts[j1].setContentHeight(i2 << 1);
            } else {
                itemTexts[j1].setContentHeight(i << 1);
            }
            layout.addChild(itemTexts[j1]);
            layout.addChild(itemLabels[j1]);
        }

        if (game.cheatsEnabled) {
            for (int l2 = 113; l2 < 120; l2++) {
                // j2 carries on the slots from 37 to 43 for ids 113 to 119.
                int j2 = l2 - 76;
                itemLabels[j2] = new ScrollingTextList(game);
                itemLabels[j2].setWidth(layout.getContentWidth());
                switch (l2) {
                    case 113:
                        itemLabels[j2].setFont(game.largeFont);
                        break;

                    default:
                        itemLabels[j2].setFont(game.smallFont);
                        break;
                }
                itemLabels[j2].setText(game.getLocalizedText(l2));
                itemLabels[j2].setAlign(20);
                itemTexts[j2] = new TextView(game);
                itemTexts[j2].setFont(game.smallFont);
                itemTexts[j2].setText(" ");
                // These extra rows have no image, so with a non-negative font height each image
                // row is two small-font lines tall.
                itemTexts[j2].setImageWidth(0);
                itemTexts[j2].setImageHeight(0);
                itemTexts[j2].setOffsetY(0);
                if (0 > i) {
                    itemTexts[j2].setContentHeight(0);
                } else {
                    itemTexts[j2].setContentHeight(i << 1);
                }
                layout.addChild(itemTexts[j2]);
                layout.addChild(itemLabels[j2]);
            }

        }
        // l is the number of whole small-font lines left after three lines and arrowSize are
        // taken away. For example, H 208, h 12 and inset 10 give 13 lines and a height of 155.
        layout.setHeight(l * i - 1);
        // The panel begins three small-font lines down, the same three lines that l already takes
        // off.
        layout.setY(k);
        layout.setScrollStep(1);
    }

    /**
     * Builds screen 4. It reloads the high score table from /scores.dat and shows each entry as a
     * row with the name above the score, or shows the single text-121 label when the table is
     * empty.
     */
    private void buildScoreboard() {
        screenTitle = game.getLocalizedText(2);
        mlib2.core.DataReader dataReader;
        if ((dataReader = game.getResourceLoader().open("/scores.dat")) != null) {
            game.highScores.load(dataReader);
        } else {
            // With no saved scores file, load is still called, with null.
            game.highScores.load(null);
        }
        noScoresLabel = new ScrollingTextList(game);
        noScoresLabel.setFont(game.titleFont);
        noScoresLabel.setWidth(game.getCanvasWidth() - 10);
        noScoresLabel.setText(game.getLocalizedText(121));
        layout = new ScrollPanel(game);
        layout.setX(5);
        layout.setWidth(game.getCanvasWidth() - (layout.getX() << 1));
        // The top sits two small-font lines plus 2 pixels down, below the title, and the bottom
        // leaves room for three large-font lines; each scroll step is one title-font line plus 1.
        layout.setY((game.smallFontHeight << 1) + 2);
        layout.setHeight(game.getCanvasHeight() - layout.getY()
                - game.largeFont.getLineHeight() * 3);
        layout.setScrollStep(game.titleFont.getLineHeight() + 1);
        if (game.highScores.getCount() == 0) {
            layout.addChild(noScoresLabel);
        } else {
            for (int i = 0; i < game.highScores.getCount(); i++) {
                scoreRows[i] = new TwoLineLabel(game);
                scoreRows[i].setFont(game.titleFont);
                scoreRows[i].setWidth(layout.getContentWidth());
                scoreRows[i].setFirstLine(game.highScores.getName(i));
                scoreRows[i].setSecondLine(game.highScores.getScore(i));
                layout.addChild(scoreRows[i]);
            }
        }
    }

    /**
     * Builds screen 6's six entries with command ids 0 to 5 and texts 1, 0, 2, 3, 122 and 5;
     * handleEvent maps each id to its screen.
     */
    private void buildMainMenu() {
        layout = new ScrollPanel(game);
        layout.setWidth(game.getCanvasWidth());
        layout.setX(0);
        for (int i = 0; i < 6; i++) {
            menuItems[i] = new TextView(game);
            menuItems[i].setFont(game.smallFont);
            menuItems[i].setFocusFont(game.largeFont);
            menuItems[i].setWidth(layout.getContentWidth());
            menuItems[i].setCommandId(i);
            // Each entry is 2 pixels taller than its font line. The layout's height and scroll
            // step below are read from menuItems[0] after this call.
            menuItems[i].setContentHeight(menuItems[i].getHeight() + 2);
        }

        menuItems[0].setText(game.getLocalizedText(1));
        menuItems[1].setText(game.getLocalizedText(0));
        menuItems[2].setText(game.getLocalizedText(2));
        menuItems[3].setText(game.getLocalizedText(3));
        menuItems[4].setText(game.getLocalizedText(122));
        menuItems[5].setText(game.getLocalizedText(5));
        for (int j = 0; j < 6; j++) {
            menuItems[j].setTextOffsetX(game.getCanvasWidth() >> 1);
            menuItems[j].setTextAlign(1);
            layout.addChild(menuItems[j]);
        }

        // Six rows of one item height each. setY then gets half of the canvas height left over
        // after the layout's height.
        layout.setHeight(6 * menuItems[0].getHeight());
        layout.setY((game.getCanvasHeight() - layout.getHeight()) / 2);
        layout.setScrollStep(menuItems[0].getHeight());
        int k = game.getCanvasWidth();
        // The quit text is wrapped once here, so paint only draws the stored lines.
        quitLines = game.smallFont.wrapText(
                game.getLocalizedText(10), k);
    }

    /**
     * Builds screen 8's toggles, each showing its current state: sound uses text 14 or 16,
     * tutorial 17 or 18 and invincible 19 or 20. handleEvent flips a setting and swaps its entry
     * to the other text of the same pair.
     */
    private void buildSettingsMenu() {
        screenTitle = game.getLocalizedText(0);
        layout = new ScrollPanel(game);
        layout.setWidth(game.getCanvasWidth() - 2);
        layout.setX(1);
        layout.setScrollStep(game.smallFontHeight);
        // The third option, invincible, exists only when cheatsEnabled is set. Only then does
        // optionItems[2] carry command id 2.
        int i = game.cheatsEnabled ? 3 : 2;
        for (int j = 0; j < i; j++) {
            optionItems[j] = new TextView(game);
            optionItems[j].setFont(game.smallFont);
            optionItems[j].setFocusFont(game.largeFont);
            optionItems[j].setWidth(layout.getContentWidth());
            optionItems[j].setOffsetX(0);
            optionItems[j].setCommandId(j);
        }

        if (game.getSound().isEnabled()) {
            optionItems[0].setText(game.getLocalizedText(14));
        } else {
            optionItems[0].setText(game.getLocalizedText(16));
        }
        if (game.showTutorial) {
            optionItems[1].setText(game.getLocalizedText(17));
        } else {
            optionItems[1].setText(game.getLocalizedText(18));
        }
        if (game.cheatsEnabled) {
            if (game.invincible) {
                optionItems[2].setText(game.getLocalizedText(19));
            } else {
                optionItems[2].setText(game.getLocalizedText(20));
            }
        }
        for (int k = 0; k < i; k++) {
            optionItems[k].setTextOffsetX(game.getCanvasWidth() >> 1);
            optionItems[k].setTextAlign(1);
            layout.addChild(optionItems[k]);
        }

        // The panel is exactly as tall as its entries and centred at (H - l) >> 1: canvas height
        // 208 with three 20-pixel entries gives height 60 at y 74.
        int l = optionItems[0].getHeight() * i;
        layout.setY(game.getCanvasHeight() - l >> 1);
        layout.setHeight(l);
    }

    /**
     * setScreen calls this while screenId still names the screen being left. Screens 1, 3 and 4
     * blur and hide their layout; screen 11 drops its images, runs gc and stops any sound still
     * playing. The other screens do nothing here.
     */
    private void releaseScreen() {
        switch (screenId) {
            case 1:
            case 3:
            case 4:
                layout.onBlur();
                layout.onHide();
                break;

            case 2:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 13:
                return;

            case 11:
                splashImage1 = null;
                splashImage2 = null;
                splashImage3 = null;
                System.gc();
                if (!game.getSound().idle) {
                    game.getSound().stop();
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks only the length of the field, 2 to maxNameLength characters: with 8, "AB" passes,
     * while "A" or a nine-letter name fails. submitName trims the text first, so surrounding
     * spaces are not counted.
     */
    private boolean isNameValid() {
        int i = nameField.getText().length();
        if (i < 2) {
            return false;
        }
        return i <= maxNameLength;
    }

    // Loads one asset per call so the splash screen can show the progress bar.
    private void loadAssets(int i) {
        // Each call runs exactly one step and then advances loadStep. The order matters: a step
        // may use only what earlier steps built, for example Elevator at step 31 needs
        // carrierSheet from step 18.
        elapsed += i;
        // The framework is marked dirty on every call, so the progress bar is redrawn after each
        // step.
        game.getGameRoot().getFramework().markDirty();
        switch (loadStep) {
            case 0:
                game.poleImage = mlib2.utility.ImageLoader
                        .loadImage("/bark.png");
                game.poleImage.getWidth();
                break;

            case 1:
                game.levelMeterImage = mlib2.utility.ImageLoader
                        .loadImage("/level_metter.png");
                break;

            case 2:
                game.climberMeterImage = mlib2.utility.ImageLoader
                        .loadImage("/climber_metter.png");
                break;

            case 3:
                game.poleTopImage = mlib2.utility.ImageLoader
                        .loadImage("/bark_top.png");
                // poleHalfWidth is half the width of poleTopImage. Each pair of slotValues holds the
                // two edges of one of three columns centred at W/2 - W/3, W/2 and W/2 + W/3. For
                // example, W 176 and width 40 give 9, 50, 67, 108, 125, 166.
                game.poleHalfWidth = game.poleTopImage.getWidth() >> 1;
                int j = game.getCanvasWidth() / 2;
                int k = game.getCanvasWidth() / 3;
                game.slotValues[0] = j - k - game.poleHalfWidth - 1;
                game.slotValues[1] = j - k + game.poleHalfWidth;
                game.slotValues[2] = j - game.poleHalfWidth - 1;
                game.slotValues[3] = j + game.poleHalfWidth;
                game.slotValues[4] = j + k - game.poleHalfWidth - 1;
                game.slotValues[5] = j + k + game.poleHalfWidth;
                break;

            case 4:
                game.largeDigits = new DigitRenderer("/score.png");
                break;

            case 5:
                game.smallDigits = new DigitRenderer("/timer.png");
                break;

            case 6:
                game.timerCircleImage = mlib2.utility.ImageLoader
                        .loadImage(
                                "/timer_circle.png");
                break;

            case 7:
                game.clockImage = mlib2.utility.ImageLoader
                        .loadImage("/clock_hud.png");
                break;

            case 8:
                game.canopyImage = mlib2.utility.ImageLoader
                        .loadImage("/canopies.png");
                // playerTopY is treeTopY plus half the canopy height; treeTopY 20 with a 30-high
                // canopy gives 35.
                game.playerTopY = game.treeTopY
                        + (game.canopyImage.getHeight() >> 1);
                break;

            case 9:
                game.bossBodySheet = new FrameSet(game, "/jumba_body.png", "/jumba_body.dat", true);
                game.bossHeadSheet = new FrameSet(game, "/jumba_head.png", "/jumba_head.dat", true);
                game.bossGunSheet = new FrameSet(game, "/jumba_gun.png", "/jumba_gun.dat", true);
                game.bossHurtSheet = new FrameSet(game, "/jumba_hurt.png", "/jumba_hurt.dat", true);
                // Hero is built from bossBodySheet, which is loaded earlier in this same step.
                game.spaceship = new Hero(game, game.bossBodySheet);
                // bossY is whatever height is left once the Hero's height is taken from the
                // canvas.
                game.bossY = game.getCanvasHeight() - game.spaceship.getFrameHeight();
                break;

            // Steps without an asset still advance the progress bar.
            case 10:
            case 11:
                break;

            case 12:
                game.powerupIconImage = mlib2.utility.ImageLoader
                        .loadImage("/powerup_icon.png");
                break;

            case 13:
                mlib2.utility.Color colors[] = new mlib2.utility.Color[3];
                colors[0] = new mlib2.utility.Color();
                colors[0].set(255, 255, 255);
                colors[1] = new mlib2.utility.Color();
                colors[1].set(236, 14, 14);
                colors[2] = new mlib2.utility.Color();
                colors[2].set(236, 234, 72);
                // Step 13 builds largeFont from three colours. Screens 1, 3, 4, 7 and 8 draw with
                // it, and they are only reached after loading.
                game.largeFont = new BitmapFont("/font_lilo.png", "/font_lilo.dat", colors);
                break;

            case 14:
                // The table starts empty; buildScoreboard and submitName fill it from /scores.dat.
                game.highScores = new HighScoreTable();
                break;

            case 15:
                game.messageBox = new TextBubble();
                break;

            case 16:
                game.playerSheet = new FrameSet(
                        game, "/stitch.png",
                        "/stitch.dat", true);
                // The player sheet also loads a mirrored copy from the same image, and step 20
                // does the same for the guard sheet.
                game.playerSheet.loadFlipped("/stitch.png", true);
                break;

            case 17:
                game.playerTintedSheet = new FrameSet(game,
                        "/stitch.png",
                        "/stitch.dat", null, 255, -1, -1);
                game.playerTintedSheet.loadFlippedRegion("/stitch.png", null, 255, -1,
                        -1);
                break;

            case 18:
                game.carrierSheet = new FrameSet(game, "/lilo.png",
                        "/lilo.dat", true);
                break;

            case 19:
                break;

            case 20:
                game.guardSheet = new FrameSet(game,
                        "/gantu.png", "/gantu.dat", true);
                game.guardSheet.loadFlipped("/gantu.png", true);
                break;

            case 21:
                game.cameraSheet = new FrameSet(game, "/camera.png",
                        "/camera.dat", true);
                break;

            case 22:
                game.plasmaSheet = new FrameSet(
                        game, "/plasma.png",
                        "/plasma.dat", true);
                break;

            case 23:
                game.haloSheet = new FrameSet(game, "/halo.png",
                        "/halo.dat", true);
                break;

            case 24:
                game.recordSheet = new FrameSet(
                        game,
                        "/record.png", "/record.dat", true);
                break;

            case 25:
                game.dollSheet = new FrameSet(game, "/scrump.png",
                        "/scrump.dat", true);
                break;

            case 26:
                game.sandwichSheet = new FrameSet(game,
                        "/sandwich.png", "/sandwich.dat", true);
                break;

            case 27:
                game.bangSheet = new FrameSet(game, "/bang.png",
                        "/bang.dat", true);
                break;

            case 28:
                break;

            case 29:
                game.coconutSheet = new FrameSet(game, "/coconut.png",
                        "/coconut.dat", true);
                break;

            case 30:
                game.powerupSheet = new FrameSet(game,
                        "/powerup.png",
                        "/powerup.dat", true);
                // frameAnimator is pointed at the power-up sheet as soon as that sheet exists.
                game.frameAnimator.frameSet = game.powerupSheet;
                break;

            case 31:
                game.carrier = new Elevator(game, game.carrierSheet);
                break;

            case 32:
                // PlayerSprite needs playerSheet from step 16, and step 33 needs guardSheet from
                // step 20.
                game.player = new PlayerSprite(game, game.playerSheet);
                break;

            case 33:
                game.shooter = new BouncingActor(game,
                        game.guardSheet);
                break;

            case 34:
                break;

            case 35:
                // The rage meter animator is tied to its sheet and starts on frame 0.
                game.rageMeterSheet = new FrameSet(game, "/rage_metter.png", "/rage_metter.dat", true);
                game.rageMeterAnimator = new Animator();
                game.rageMeterAnimator.frameSet = game.rageMeterSheet;
                game.rageMeterAnimator.setFrame(0);
                break;

            case 36:
                game.coffeeSheet = new FrameSet(game,
                        "/coffee.png", "/coffee.dat", true);
                break;

            case 37:
                game.guitarSheet = new FrameSet(
                        game, "/guitar.png",
                        "/guitar.dat", true);
                break;

            case 38:
                game.gunSheet = new FrameSet(game, "/gun.png",
                        "/gun.dat", true);
                break;

            case 39:
                // LizardSpawner holds lizardTypes, which buildHelpPanel reads for ids 101 to 103.
                game.lizardSpawner = new LizardSpawner(game);
                break;

            case 40:
                game.itemPool = new PatternSpawnQueue(game);
                break;

            case 41:
                game.netSheet = new FrameSet(game, "/net.png",
                        "/net.dat", true);
                game.netSheet.loadFlipped("/net.png", true);
                break;

            case 42:
                break;

            case 43:
                // The ActorPool is created with 20 and then given 20 FloatingText actors, each
                // built with a reference back to the pool.
                game.actorPool = new ActorPool(game, 20);
                for (int l = 0; l < 20; l++) {
                    game.actorPool.enqueue(new FloatingText(game,
                            game.actorPool));
                }

                break;

            case 44:
                game.enemyPool = new TypedSpawnQueue(game);
                break;

            case 45:
                mlib2.utility.Color colors1[] = new mlib2.utility.Color[3];
                colors1[0] = new mlib2.utility.Color();
                colors1[0].set(255, 0, 255);
                colors1[1] = new mlib2.utility.Color();
                colors1[1].set(236, 234, 72);
                colors1[2] = new mlib2.utility.Color();
                colors1[2].set(236, 14, 14);
                // titleFont uses the same image and data as largeFont with a second colour set;
                // the scoreboard rows are drawn with it.
                game.titleFont = new BitmapFont("/font_lilo.png", "/font_lilo.dat", colors1);
                break;

            case 46:
                game.obstacles = new ObstacleList(game);
                break;

            case 47:
                game.bonusItemsImage = mlib2.utility.ImageLoader
                        .loadImage("/bonus_items_icon.png");
                break;

            case 48:
                mlib2.utility.ImageLoader
                        .loadImage("/pipes.png");
                break;

            case 49:
                mlib2.utility.ImageLoader
                        .loadImage("/pipe_base.png");
                break;

            case 50:
                mlib2.utility.ImageLoader
                        .loadImage("/pipe_top.png");
                break;

            case 51:
                new FrameSet(game, "/bulb.png", "/bulb.dat", true);
                break;

            case 52:
                break;

            case 53:
                // bossImage is the help-panel picture for id 105.
                game.bossImage = mlib2.utility.ImageLoader
                        .loadImage("/jumba.png");
                break;

            case 54:
                break;

            default:
                // Past the last step this returns before loadStep++, so loadStep stays at 55
                // however often update keeps calling.
                return;
        }
        loadStep++;
    }

    @Override
    public void init() {
        // Setting initPending makes the next update rebuild the screen from game.startScreen.
        // Until then input and painting are ignored.
        elapsed = 0;
        initPending = true;
    }

    @Override
    public void onExit() {
        // Only screens 6 and 4 do anything on exit; for screens 2, 9, 10 and 11, and any other, it
        // returns with no effect.
        switch (screenId) {
            case 2:
                return;

            // Screen 6 also stops the music and stops listening to game.getEvents(), then falls
            // through to release the layout like screen 4.
            case 6:
                game.getSound().stop();
                game.getEvents().removeListener(this);
                // fall through

            case 4:
                layout.onBlur();
                layout.onHide();
                break;

            case 9:
            case 10:
            case 11:
                return;

            default:
                break;
        }
    }

    @Override
    public void handleEvent(int i, int j, Object obj) {
        // i is the command id; j and obj are not read.
        if (initPending) {
            return;
        }
        switch (screenId) {
            case 6:
                switch (i) {
                    // Menu command ids match menuItems: 0 starts the game through screen 12, 1 is
                    // settings, 2 scoreboard, 3 the help panel, 4 screen 1, and 5 opens the
                    // panel drawn from quitLines.
                    case 0:
                        // newGame and level 1 are set before the switch through screen 12, which
                        // calls switchState(0).
                        game.newGame = true;
                        game.level = 1;
                        mode = -3;
                        nextScreen = 12;
                        break;

                    case 1:
                        mode = -3;
                        nextScreen = 8;
                        break;

                    case 2:
                        mode = -3;
                        nextScreen = 4;
                        break;

                    case 3:
                        mode = -3;
                        nextScreen = 3;
                        break;

                    case 4:
                        mode = -3;
                        nextScreen = 1;
                        break;

                    case 5:
                        // The quit prompt opens at once, with no transition.
                        setArrows(1, 3);
                        quitPromptOpen = true;
                        break;
                }
                break;

            case 8:
                switch (i) {
                    case 2:
                        // Each toggle changes the setting, swaps the entry's text and saves
                        // settings straight away.
                        game.invincible = !game.invincible;
                        if (game.invincible) {
                            optionItems[2].setText(game.getLocalizedText(19));
                        } else {
                            optionItems[2].setText(game.getLocalizedText(20));
                        }
                        game.saveSettings();
                        break;

                    case 1:
                        game.showTutorial = !game.showTutorial;
                        if (game.showTutorial) {
                            optionItems[1].setText(game.getLocalizedText(17));
                        } else {
                            optionItems[1].setText(game.getLocalizedText(18));
                        }
                        game.saveSettings();
                        break;

                    case 0:
                        if (game.getSound().isEnabled()) {
                            game.getSound().setEnabled(false);
                            optionItems[0].setText(game.getLocalizedText(16));
                        } else {
                            game.getSound().setEnabled(true);
                            optionItems[0].setText(game.getLocalizedText(14));
                        }
                        game.saveSettings();
                        break;
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void keyPressed(int i) {
        if (initPending) {
            return;
        }
        if (paused) {
            return;
        }
        // A key that gets past the init and pause checks always marks the framework dirty before
        // it reaches the current screen.
        game.getGameRoot().getFramework().markDirty();
        switch (screenId) {
            default:
                break;

            case 2:
            case 9:
            case 11:
                // A key ends screens 2, 9 and 11 only in mode -1 and only once loadStep is 55.
                // loadStep starts at 0 and is reset to 0 on screen 11, so screens 9 and 2 run
                // their full timeout before loading, and loading cannot be cut short.
                if (mode == -1 && loadStep == 55) {
                    mode = -3;
                }
                return;

            case 4:
                // The scoreboard layout gets the key first; only keys it does not take reach the
                // -6 check.
                if (layout.keyPressed(i)) {
                    return;
                }
                switch (i) {
                    case -6:
                        mode = -3;
                        break;
                }
                break;

            case 8:
                // During a transition, when mode is -3 or -2, keys are dropped.
                if (mode == -3 || mode == -2) {
                    return;
                }
                if (layout.keyPressed(i)) {
                    return;
                }
                switch (i) {
                    case -6:
                        mode = -3;
                        nextScreen = 6;
                        break;
                }
                break;

            case 6:
                if (mode == -3 || mode == -2) {
                    return;
                }
                if (!quitPromptOpen) {
                    if (layout.keyPressed(i)) {
                        return;
                    }
                    // The sequence is only watched while cheatsEnabled is false. A positive result
                    // means the key was taken as a code digit.
                    if (!game.cheatsEnabled && matchCode(i) > 0) {
                        return;
                    }
                    switch (i) {
                        case -6:
                            quitPromptOpen = true;
                            setArrows(1, 3);
                            break;
                    }
                } else {
                    // In the quit panel, -6 closes it and restores the menu arrows, while -5 or -7
                    // stops any sound and quits the framework.
                    switch (i) {
                        case -6:
                            quitPromptOpen = false;
                            setArrows(0, 3);
                            break;

                        case -5:
                        case -7:
                            if (!game.getSound().idle) {
                                game.getSound().stop();
                            }
                            game.getGameRoot().getFramework().quit();
                            break;
                    }
                }
                break;

            case 1:
            case 3:
                if (mode == -3 || mode == -2) {
                    return;
                }
                // The key is recorded so that update can keep repeating -1 or -2 while it is held.
                if (lastKey != i) {
                    lastKey = i;
                }
                // Key -6 leaves the about and help screens, and update then returns to screen 6.
                switch (i) {
                    case -6:
                        mode = -3;
                        break;
                }
                break;

            case 7:
                switch (subState) {
                    case 0:
                        // When cheatsEnabled or invincible is set, the screen shows only
                        // messageLine1 and messageLine2, and only key -6 leaves it.
                        if (game.cheatsEnabled || game.invincible) {
                            if (i == -6) {
                                mode = -3;
                            }
                            // There is no name field on this screen.
                            return;
                        } else {
                            switch (i) {
                                // With the name form shown, -5 or -7 submits the name and -6
                                // leaves without saving.
                                case -5:
                                case -7:
                                    submitName();
                                    break;

                                case -6:
                                    mode = -3;
                                    break;
                            }
                        }
                        // isPressed reports whether nameField consumed the key. If it did, nothing
                        // else handles it.
                        if (nameField.isPressed(i)) {
                            return;
                        }
                        break;

                    case 1:
                        switch (i) {
                            case -6:
                                subState = 0;
                                setArrows(1, 3);
                                break;
                        }
                        break;
                }
                break;

            case 10:
                // The sound question takes an answer only in mode -1 with velocity 0. -5 and -7
                // fall through with flag true to turn sound on, -6 turns it off; either way the
                // setting is saved and the screen moves on to 11.
                if (mode == -1 && velocity == 0) {
                    boolean flag = false;
                    switch (i) {
                        case -7:
                        case -5:
                            flag = true;
                            // fall through

                        case -6:
                            setSoundEnabled(flag);
                            mode = -3;
                            break;
                    }
                }
                break;
        }
    }

    @Override
    public void keyReleased(int i) {
        if (initPending) {
            return;
        }
        if (paused) {
            return;
        }
        game.getGameRoot().getFramework().markDirty();
        switch (screenId) {
            // Only screens 1, 3 and 8 pass key releases on to their layout; all other screens
            // return before that.
            case 1:
            case 3:
                // Any value other than -1 or -2 stops the repeat scrolling in update.
                lastKey = 999;
                break;

            case 8:
                break;

            case 2:
            case 4:
            case 6:
            case 9:
            case 10:
            case 11:
            default:
                return;
        }
        layout.keyReleased(i);
    }

    @Override
    public void onResume() {
        // The sound slot used last is reloaded. The menu music restarts on every screen except the
        // splash, sound-question and loading screens, and the screens with a layout invalidate it
        // so that it is drawn again.
        game.getSound().reloadSlot(game.getSound().lastSlot);
        if (screenId != 11 && screenId != 9 && screenId != 2
                && screenId != 10) {
            game.getSound().play("/stitch_menu.ott");
        }
        paused = false;
        switch (screenId) {
            case 1:
            case 3:
            case 4:
            case 6:
            case 8:
                layout.invalidate();
                break;

            default:
                break;
        }
    }

    @Override
    public void onHide() {
        // Music stops when hidden, and onResume starts it again.
        game.getSound().stop();
        // While paused, keyPressed and keyReleased ignore input. onResume clears this.
        paused = true;
        switch (screenId) {
            case 1:
            case 3:
            case 4:
            case 6:
            case 8:
                // Screens with a layout pause it while hidden.
                layout.onPause();
                break;

            default:
                break;
        }
    }

    @Override
    public void update(int i) {
        super.update(i);
        // The first tick after construction or init() builds the screen named by
        // game.startScreen. That screen is 9 unless it was changed before this tick.
        if (initPending) {
            setScreen(game.startScreen);
            initPending = false;
            return;
        }
        switch (screenId) {
            case 1:
            case 3:
                // While -1 or -2 is held, each tick feeds it to the layout again. keyReleased sets
                // lastKey to 999 to stop this.
                if (lastKey == -1 || lastKey == -2) {
                    layout.keyPressed(lastKey);
                    layout.setScrollStep(game.smallFontHeight);
                }
                layout.update(i);
                // A screen ends in two phases. keyPressed or handleEvent sets mode -3, and the
                // switch happens only when velocity is back at the FixedPoint.toFixed(100) that setScreen
                // starts from.
                if (mode == -3 && velocity == mlib2.utility.FixedPoint.toFixed(100)) {
                    setScreen(6);
                }
                // Whenever sound is enabled and the player is idle, the menu music starts again,
                // so it repeats while these screens are shown.
                if (game.getSound().isEnabled() && game.getSound().idle) {
                    game.getSound().play("/stitch_menu.ott");
                    return;
                }
                return;

            case 8:
                // On settings the switch is checked before layout.update, so after setScreen the
                // update runs on the new screen's layout.
                if (mode == -3 && velocity == mlib2.utility.FixedPoint.toFixed(100)) {
                    setScreen(nextScreen);
                }
                layout.update(i);
                if (game.getSound().isEnabled() && game.getSound().idle) {
                    game.getSound().play("/stitch_menu.ott");
                    return;
                }
                return;

            case 6:
                layout.update(i);
                // inputTimer runs only while a code is part entered, with 1 to 5 keys matched;
                // matchCode compares it with 3000.
                if (codeIndex > 0 && codeIndex < 6) {
                    inputTimer += i;
                }
                if (game.getSound().isEnabled() && game.getSound().idle) {
                    game.getSound().play("/stitch_menu.ott");
                }
                // nextScreen comes from handleEvent: 12 starts the game and the other values open
                // a menu screen.
                if (mode == -3 && velocity == mlib2.utility.FixedPoint.toFixed(100)) {
                    setScreen(nextScreen);
                }
                return;

            case 4:
                layout.update(i);
                if (mode == -3 && velocity == mlib2.utility.FixedPoint.toFixed(100)) {
                    // From the scoreboard, continuing decides between going back to the menu and
                    // switching the game root to state 0.
                    if (!game.continuing) {
                        setScreen(6);
                    } else {
                        game.getGameRoot().switchState(0);
                    }
                }
                if (game.getSound().isEnabled() && game.getSound().idle) {
                    game.getSound().play("/stitch_menu.ott");
                    return;
                }
                return;

            case 7:
                if (!game.cheatsEnabled && !game.invincible) {
                    // setMode gets the tick length each frame; it is called only when the name
                    // field exists.
                    nameField.setMode(i);
                }
                if (mode == -3 && velocity == mlib2.utility.FixedPoint.toFixed(100)) {
                    // After a name is saved, or -6 is pressed, screen 7 moves on to the
                    // scoreboard.
                    setScreen(4);
                }
                if (game.getSound().isEnabled() && game.getSound().idle) {
                    game.getSound().play("/stitch_menu.ott");
                    return;
                }
                return;

            case 2:
            case 9:
            case 11:
                // The splash and loading screens are driven entirely by updateSplash.
                updateSplash(i);
                return;

            case 10:
                // Screen 10 moves to loading screen 11 once its answer has set mode -3 and
                // velocity is back at the start value.
                if (mode == -3 && velocity == mlib2.utility.FixedPoint.toFixed(100)) {
                    setScreen(11);
                    return;
                }
                break;
        }
    }

    @Override
    public void paint(mlib2.core.Painter painter, boolean flag) {
        if (initPending) {
            return;
        }
        Graphics g = null;
        // With useBackBuffer, everything is drawn into the back buffer and copied to the painter at
        // the end.
        if (GameContext.useBackBuffer) {
            g = game.backGraphics;
        } else {
            g = painter.graphics;
        }
        // The clip is reset to the full canvas first, because the progress bar and the quit panel
        // narrow it.
        g.setClip(0, 0, game.getCanvasWidth(), game.getCanvasHeight());
        switch (screenId) {
            case 2:
            case 9:
                // Screens 2 and 9 clear to black before the centred title image is drawn.
                g.setColor(0);
                g.fillRect(0, 0, game.getCanvasWidth(), game.getCanvasHeight());
                break;
            default:
                // do nothing
                break;
        }
        if (screenId != 11) {
            // Anchor 3, HCENTER | VCENTER, centres the title image on the canvas; screen 11 draws
            // its three images instead.
            g.drawImage(game.titleImage, game.getCanvasWidth() >> 1, game.getCanvasHeight() >> 1, 3);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, game.getCanvasWidth(), game.getCanvasHeight());
            int i = game.getCanvasWidth() >> 1;
            // Anchor 17 is HCENTER | TOP. The first image's top is at its own height, the second
            // at twice that, and the third directly below the second: with heights 30 and 40 the
            // tops are 30, 60 and 100.
            int j = splashImage1.getHeight();
            g.drawImage(splashImage1, i, j, 17);
            int k = j << 1;
            g.drawImage(splashImage2, i, k, 17);
            int l = k + splashImage2.getHeight();
            g.drawImage(splashImage3, i, l, 17);
        }
        switch (screenId) {
            case 1:
            case 3:
            case 4:
            case 8:
                game.largeFont.drawStringAnchored(g, screenTitle, game.getCanvasWidth() >> 1, 1, 17);
                layout.paint(g, true);
                break;

            default:
                // do nothing
                break;

            case 6: {
                if (!quitPromptOpen) {
                    layout.paint(g, true);
                    break;
                }
                g.setClip(0, 0, game.getCanvasWidth(), game.getCanvasHeight());
                int i2 = game.getCanvasWidth() >> 1;
                Vector vector = quitLines;
                int l3 = vector.size();
                int j4 = game.smallFontHeight;
                // With j4 equal to the line height, k4 reduces to (H - lines * h) >> 1. The panel
                // starts one line above that and is two lines taller than the text. For H 208, h
                // 12 and 3 lines: k4 86, panel at 74 with height 60, and lines centred at 92, 104
                // and 116.
                int k4 = (game.getCanvasHeight() - l3 * game.smallFontHeight >> 1)
                        - game.smallFontHeight + j4;
                ScrollHud.drawPanel(g, 0, k4 - game.smallFontHeight, game.getCanvasWidth(),
                        (l3 + 2) * game.smallFontHeight);
                int j5 = k4 + game.smallFontHeight / 2;
                for (int k5 = 0; k5 < l3; k5++) {
                    game.smallFont.drawStringAnchored(g,
                            (String) vector.elementAt(k5), i2, j5, 3);
                    j5 += game.smallFontHeight;
                }

                break;
            }

            case 7: {
                int j1 = game.getCanvasWidth() >> 1;
                game.largeFont.drawStringAnchored(g, screenTitle, j1, 1,
                        17);
                switch (subState) {
                    case 0:
                        if (game.cheatsEnabled || game.invincible) {
                            game.smallFont.drawStringAnchored(g, messageLine1, j1, 1 + (game.smallFontHeight << 1), 17);
                            game.smallFont.drawStringAnchored(g, messageLine2, j1, (1 + (game.smallFontHeight << 1)) + game.smallFontHeight, 17);
                        } else {
                            int j2 = 1 + (game.smallFontHeight << 1);
                            game.smallFont.drawStringAnchored(g, promptHeader, j1, j2, 17);
                            j2 = j2 + game.smallFontHeight;
                            game.largeFont.drawStringAnchored(g, promptValue, j1, j2, 17);
                            j2 = j2 + (game.smallFontHeight << 1);
                            game.smallFont.drawStringAnchored(g, promptFooter, j1, j2, 17);
                            j2 = j2 + (game.smallFontHeight << 1);
                            nameField.setPosition(j2);
                            nameField.paint(g, flag);
                        }
                        break;

                    case 1:
                        // The popup is the canvas width less 6 wide and its line count times the
                        // line height plus 8 tall, centred. For 176 by 208 with four 12-pixel
                        // lines that gives 170 by 56 at x 3 and y 76, and the first line is drawn
                        // at 86.
                        int i4 = game.getCanvasWidth() - 6;
                        int l4 = popupLines.size() * game.smallFontHeight + 8;
                        int k5 = game.getCanvasWidth() - i4 >> 1;
                        int l5 = game.getCanvasHeight() - l4 >> 1;
                        g.setColor(0xffffff);
                        g.fillRect(k5, l5, i4, l4);
                        g.setColor(0xb5d38c);
                        g.drawRect(k5, l5, i4 - 1, l4 - 1);
                        int j6 = l5 + (game.smallFontHeight / 2 + 4);
                        for (int k6 = 0; k6 < popupLines.size(); k6++) {
                            game.smallFont.drawStringAnchored(g,
                                    (String) popupLines.elementAt(k6), k5 + 3,
                                    j6, 18);
                            j6 += game.smallFontHeight;
                        }

                        break;
                }
                break;
            }

            case 10: {
                int k2 = soundQuestionLines.size();
                int j3 = game.getCanvasWidth() >> 1;
                int k3 = game.getCanvasHeight() >> 1;
                // Lines are stacked from half their total height above the centre: three 12-pixel
                // lines on a 208-high canvas start at 86.
                k3 = k3 - (game.smallFontHeight * k2 >> 1);
                for (int l3 = 0; l3 < k2; l3++) {
                    game.smallFont.drawStringAnchored(g,
                            (String) soundQuestionLines.elementAt(l3), j3, k3, 5);
                    k3 += game.smallFontHeight;
                }

                break;
            }

            case 11:
                if (mode == -1) {
                    // loadStep counts finished loading steps. 55 is one past the last case in
                    // loadAssets, and keyPressed waits for the same 55 before a key may leave this
                    // screen. Adding a step means raising every 55 together.
                    if (loadStep < 55) {
                        g.setColor(0);
                        g.setClip(barX, barY, barWidth, barHeight);
                        g.fillRect(barX, barY, barWidth, barHeight);
                        g.setColor(0x758c);
                        int i1 = barX + 1;
                        int k1 = barY + 1;
                        int i5 = barWidth - 2;
                        // Multiplying before dividing keeps the fill in proportion: width 154
                        // leaves 152 inside the border, and loadStep 11 fills 152 * 11 / 55 = 30.
                        i5 = i5 * loadStep / 55;
                        g.fillRect(i1, k1, i5, barHeight - 1);
                        g.setColor(0xffffff);
                        g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
                    } else {
                        g.setClip(0, 0, game.getCanvasWidth(), game.getCanvasHeight());
                        // Once loading ends, text 8 is drawn horizontally centred at the canvas
                        // bottom until a key is pressed.
                        game.smallFont.drawStringAnchored(g, game
                                .getLocalizedText(8), game.getCanvasWidth() >> 1,
                                game.getCanvasHeight(), 33);
                    }
                }
                break;
        }
        // Arrows are drawn last, over every screen.
        drawArrows(g);
        // With the back buffer, the finished frame is copied to the painter in a single drawImage.
        if (GameContext.useBackBuffer) {
            painter.setClip(0, 0, game.getCanvasWidth(), game.getCanvasHeight());
            painter.drawImage(game.backBuffer, 0, 0);
        }
    }

    private void setScreen(int i) {
        int j = i;
        // releaseScreen must run before screenId changes, because it looks at the screen being
        // left.
        releaseScreen();
        setArrows(-1, -1);
        screenId = j;
        // Every screen starts in mode -2 with velocity at toFixed(100). updateSplash moves it to -1
        // once velocity reaches 0.
        mode = -2;
        velocity = mlib2.utility.FixedPoint.toFixed(100);
        switch (j) {
            case 1:
                setArrows(0, -1);
                buildAboutPanel();
                layout.onShow();
                layout.onFocus();
                break;

            case 2:
                // Screens 2, 9 and 10 clear the old titleImage and run gc before loading the next
                // one, so both images are never referenced together.
                game.titleImage = null;
                System.gc();
                game.titleImage = mlib2.utility.ImageLoader
                        .loadImage(
                                "/punch_logo.png");
                break;

            case 3:
                setArrows(0, -1);
                buildHelpPanel();
                layout.onShow();
                layout.onFocus();
                break;

            case 4:
                buildScoreboard();
                layout.onShow();
                layout.onFocus();
                setArrows(0, -1);
                break;

            case 6:
                buildMainMenu();
                layout.onShow();
                layout.onFocus();
                game.getEvents().addListener(this);
                // The menu keeps a titleImage 128 pixels wide or more; a narrower image, or none
                // at all, is replaced by the house background.
                if (game.titleImage != null
                        && game.titleImage.getWidth() < 128) {
                    game.titleImage = null;
                    System.gc();
                }
                if (game.titleImage == null) {
                    game.titleImage = mlib2.utility.ImageLoader
                            .loadImage(
                                    "/lilo_house_background.png");
                }
                setArrows(0, 3);
                break;

            case 7:
                subState = 0;
                if (game.cheatsEnabled || game.invincible) {
                    setArrows(1, -1);
                    messageLine1 = game.getLocalizedText(51);
                    messageLine2 = game.getLocalizedText(52);
                } else {
                    setArrows(1, 3);
                    screenTitle = game.getLocalizedText(46);
                    promptFooter = game.getLocalizedText(47);
                    promptHeader = game.getLocalizedText(43);
                    promptValue = String.valueOf(game.score);
                    nameField = new TextInput(game);
                    nameField.setFont(game.largeFont);
                    // The field is sized to maxNameLength + 1 widths of 'W' and centred at (W - k)
                    // / 2: a 14-wide 'W' on a 176 canvas gives 126 and offset 25.
                    int k = game.largeFont.charWidth('W');
                    k *= maxNameLength + 1;
                    nameField.setSpeed(k);
                    nameField.setOffset((game.getCanvasWidth() - k) / 2);
                    nameField.setMaxLength(maxNameLength);
                    nameField.onShow();
                    popupLines = game.largeFont.wrapText(
                            game.getLocalizedText(50), game.getCanvasWidth() - 10);
                }
                break;

            case 8:
                buildSettingsMenu();
                game.getEvents().addListener(this);
                layout.onShow();
                layout.onFocus();
                setArrows(0, 3);
                break;

            case 9:
                game.titleImage = null;
                System.gc();
                game.titleImage = mlib2.utility.ImageLoader
                        .loadImage("/disney.png");
                break;

            case 10:
                game.titleImage = null;
                System.gc();
                game.titleImage = mlib2.utility.ImageLoader
                        .loadImage(
                                "/lilo_house_background.png");
                String s = game.getLocalizedText(21);
                soundQuestionLines = game.smallFont.wrapText(
                        s, game.getCanvasWidth() - 2);
                setArrows(1, 3);
                break;

            case 11:
                splashImage1 = mlib2.utility.ImageLoader
                        .loadImage(
                                "/splash01.png");
                splashImage2 = mlib2.utility.ImageLoader
                        .loadImage(
                                "/splash02.png");
                splashImage3 = mlib2.utility.ImageLoader
                        .loadImage(
                                "/splash03.png");
                loadStep = 0;
                // This timeout is not checked on screen 11, because in mode -1 updateSplash only
                // calls loadAssets there.
                timeout = 10000;
                break;

            case 12:
                // When sound is on, it is switched off and back on before state 0 takes over.
                boolean flag = game.getSound().isEnabled();
                if (flag) {
                    game.getSound().setEnabled(false);
                    game.getSound().setEnabled(true);
                }
                game.getGameRoot().switchState(0);
                break;

            default:
                break;
        }
        System.gc();
        return;
    }

    private void setSoundEnabled(boolean flag) {
        // Stores the answer from screen 10 and saves settings at once.
        game.getSound().setEnabled(flag);
        game.saveSettings();
    }

    private void submitName() {
        // The name is trimmed and written back to the field, so the length check and the saved
        // name both use the trimmed text.
        String s = nameField.getText().trim();
        nameField.setText(s);
        if (isNameValid()) {
            mlib2.core.RecordStorage storage;
            mlib2.core.DataReader dataReader;
            // The table is reloaded from storage before the add, so the new entry joins the scores
            // that were last saved.
            if ((dataReader = (storage = game.getResourceLoader()).open("/scores.dat")) != null) {
                game.highScores.load(dataReader);
            } else {
                game.highScores.load(null);
            }
            // The score saved is game.score, the same value shown as promptValue.
            game.highScores.add(game.score, nameField.getText());
            mlib2.core.DataWriter writer = new mlib2.core.DataWriter();
            game.highScores.save(writer);
            // The whole table is rewritten to /scores.dat, and mode -3 then lets update move on to
            // the scoreboard.
            mlib2.core.RecordStorage.save("/scores.dat", writer);
            mode = -3;
        } else {
            // An invalid name opens the text-50 popup. Key -6 in keyPressed returns to the form.
            subState = 1;
            setArrows(0, -1);
            game.getGameRoot().getFramework().markDirty();
        }
    }

    private void updateSplash(int i) {
        // Moves screens 2, 9 and 11 through three modes. In -2 it waits for velocity 0; in -1 it
        // counts time or loads assets; in -3 it waits for velocity to return to toFixed(100) and
        // then opens the next screen, 9 to 2, 2 to 10 and 11 to 6.
        switch (mode) {
            case -3:
                if (velocity == mlib2.utility.FixedPoint.toFixed(100)) {
                    switch (screenId) {
                        case 2:
                            setScreen(10);
                            break;

                        case 9:
                            setScreen(2);
                            break;

                        case 11:
                            setScreen(6);
                            break;
                    }
                }
                break;

            case -2:
                if (velocity == 0) {
                    mode = -1;
                    elapsed = 0;
                    if (screenId == 9) {
                        timeout = 1000;
                        return;
                    }
                    if (screenId == 2) {
                        timeout = 1000;
                        return;
                    }
                }
                break;

            case -1:
                if (screenId == 11) {
                    loadAssets(i);
                    return;
                }
                elapsed += i;
                // The test is strictly greater: with 100-unit ticks and a timeout of 1000, the
                // eleventh tick, at 1100, ends the screen.
                if (elapsed > timeout) {
                    mode = -3;
                    elapsed = 0;
                    return;
                }
                break;
        }
    }
}
