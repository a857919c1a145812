/*
 * Runs the game's front-end screens as one state machine keyed by screenId. The screens are a
 * stepwise release pass while loading, two banner screens, a sound prompt, an asset-loading splash
 * with a progress bar, the main menu, and the title, info, scores, settings and name-entry
 * screens. After activate, tick first runs one updateTimer step per call while loading is set,
 * then opens game.lastKey; from then on tick advances the current screen and render paints it.
 * Every transition follows one pattern: input or a timer sets phase to -3, and tick calls
 * setScreen once progress equals the value Dice.roll(100) returns. setScreen releases the old
 * screen, resets phase to -2 and builds the new one. Menu choices arrive through onValue, while
 * onHide and onPointer pause and resume drawing, input and music.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import mlib2.core.ClipGraphics;
import mlib2.core.DataReader;
import mlib2.core.DataWriter;
import mlib2.core.RecordStorage;
import mlib2.utility.Dice;
import mlib2.utility.ImageLoader;
import mlib2.utility.ValueListener;

/**
 * One object serves every front-end screen. Implementing ValueListener lets it be registered with
 * the game clock on screens 6 and 8 and receive selections through onValue.
 */
public final class GameScreen2
extends GameScreen
implements ValueListener {
    /**
     * True during the stepwise release pass. While it is set, tick only runs updateTimer, render
     * only draws the loading text and onPointer ignores every key.
     */
    boolean loading = true;
    /**
     * Current step of updateTimer, from 0 to 12. It is reset to 0 after the last step and again by
     * activate.
     */
    int loadStep = 0;
    /**
     * Cycles 0, 1, 2 in render to choose how many dots the loading text shows.
     */
    int loadingDots = 0;
    String title;
    TextBox headerText;
    /**
     * Main-menu text wrapped to screen width by buildMainMenu and drawn by render while the exit
     * prompt is showing.
     */
    Vector wrappedLines;
    /**
     * The scrolling panel of the current screen. Each build method replaces it, and
     * releaseResources or deactivate dispose it.
     */
    ScrollPanel menu;
    ImageLabel[] menuLabels = new ImageLabel[41];
    TextBox[] menuCaptions = new TextBox[41];
    ImageLabel[] mainMenuItems = new ImageLabel[6];
    ImageLabel[] optionItems = new ImageLabel[3];
    /**
     * Holds up to ten score rows, one for each entry the high-score table reports.
     */
    LabelPanel[] scoreEntries = new LabelPanel[10];
    TextBox backLabel;
    TextInput nameInput;
    String statusLine;
    String scoreHeader;
    String scoreValue;
    /**
     * Set once a valid name has been saved, so repeated confirm presses on screen 7 don't add the
     * score again. setScreen(4) clears it.
     */
    boolean nameSubmitted = false;
    Vector nameHints;
    Vector messageLines;
    /**
     * Screen 7 view: 0 shows the score entry or the hint lines, 1 shows the invalid-name frame.
     */
    int subState;
    /**
     * Last key pressed on screens 1 and 3. tick repeats it on the panel while it is -1 or -2, and
     * onKeyReleased sets 999 to stop that.
     */
    int pendingKey;
    /**
     * Number of sequence keys accepted so far, from 0 to 6; 6 means the sequence is complete.
     */
    int cheatStage;
    /**
     * Stores each accepted key at its stage index; the sixth key isn't stored.
     */
    int[] cheatCode = new int[6];
    /**
     * Milliseconds since the last accepted sequence key. tick on screen 6 adds to it only while
     * cheatStage is between 1 and 5.
     */
    int cheatElapsed;
    String hintLine1 = null;
    String hintLine2 = null;
    /**
     * -1 until the first setScreen call; afterwards the id of the screen being shown.
     */
    int screenId = -1;
    /**
     * Destination chosen on the main or settings menu, opened by tick once the leaving transition
     * completes.
     */
    int returnScreen = -1;
    /**
     * Set by main-menu choice 5 or key -6. It swaps the menu for the wrapped exit text and changes
     * how onPointer reads keys.
     */
    boolean exitRequested;
    /**
     * Timer for the banner screens. handleTimed zeroes it when a screen becomes active and adds
     * each tick's time to it.
     */
    int elapsedMs = 0;
    /**
     * How long a banner stays active: 1000 ms for screens 9 and 2, set in handleTimed.
     */
    int loadDuration;
    /**
     * Next asset for loadNextAsset. It stops at 55, the value render and onPointer treat as
     * finished.
     */
    int loadIndex;
    /**
     * Progress bar rectangle for screen 11, computed once in the constructor from the display
     * size.
     */
    int barX;
    int barY;
    int barWidth;
    int barHeight;
    /**
     * Longest name accepted by isNameValid and the name field. The field width is sized for one
     * more character than this.
     */
    public static int maxNameLength = 10;
    /**
     * Set by onHide. While it is set, tick skips music, render draws the paused frame and
     * onPointer waits for -5.
     */
    boolean paused = false;

    /**
     * Static, so it is shared by all instances. tick keeps requesting canvas repaints until the
     * midlet reports ready, and render shows the loading text meanwhile.
     */
    public static boolean needsRepaint = true;

    /**
     * Makes screen 9 the first screen opened once loading finishes, and sizes the splash bar from
     * the display. For a 240x320 screen the bar is 20 pixels high at y 280, starts at x 15 and is
     * 210 wide, leaving 15-pixel margins on both sides.
     */
    public GameScreen2(GameContext game) {
        super(game);
        game.lastKey = 9;
        this.barHeight = game.getScreenHeight() >> 4;
        this.barY = game.getScreenHeight() - (game.getScreenHeight() >> 3);
        this.barX = game.getScreenWidth() >> 4;
        this.barWidth = game.getScreenWidth() - (this.barX << 1);
    }

    // Follows the secret key sequence 3-4-7-6-3-9; each key must come within 3 seconds of the previous one.
    private int handleCheatKey(int keyCode) {
        // Keys 48, 49, 50, 53 and 56 are never part of the sequence, so they always restart it, as
        // do all keys in the default branch. Each sequence key is accepted only at its own stage
        // and, after the first, only if cheatElapsed is under 3000 ms. A wrong stage or a late key
        // resets cheatStage to 0.
        switch (keyCode) {
            case 48: 
            case 49: 
            case 50: 
            case 53: 
            case 56: {
                this.cheatStage = 0;
                break;
            }
            case 51: {
                // The first key needs no time check; zeroing cheatElapsed starts the gap timer for
                // the second key.
                if (this.cheatStage == 0) {
                    this.cheatCode[this.cheatStage] = keyCode;
                    ++this.cheatStage;
                    this.cheatElapsed = 0;
                    break;
                }
                // The same key is also fifth in the sequence, so stage 4 is tested separately
                // here.
                if (this.cheatStage == 4) {
                    if (this.cheatElapsed < 3000) {
                        this.cheatCode[this.cheatStage] = keyCode;
                        ++this.cheatStage;
                        this.cheatElapsed = 0;
                        break;
                    }
                    this.cheatStage = 0;
                    break;
                }
                this.cheatStage = 0;
                break;
            }
            case 52: {
                if (this.cheatStage == 1) {
                    if (this.cheatElapsed < 3000) {
                        this.cheatCode[this.cheatStage] = keyCode;
                        ++this.cheatStage;
                        this.cheatElapsed = 0;
                        break;
                    }
                    this.cheatStage = 0;
                    break;
                }
                this.cheatStage = 0;
                break;
            }
            case 54: {
                if (this.cheatStage == 3) {
                    if (this.cheatElapsed < 3000) {
                        this.cheatCode[this.cheatStage] = keyCode;
                        ++this.cheatStage;
                        this.cheatElapsed = 0;
                        break;
                    }
                    this.cheatStage = 0;
                    break;
                }
                this.cheatStage = 0;
                break;
            }
            case 55: {
                if (this.cheatStage == 2) {
                    if (this.cheatElapsed < 3000) {
                        this.cheatCode[this.cheatStage] = keyCode;
                        ++this.cheatStage;
                        this.cheatElapsed = 0;
                        break;
                    }
                    this.cheatStage = 0;
                    break;
                }
                this.cheatStage = 0;
                break;
            }
            case 57: {
                // The last key moves cheatStage to 6, so tick stops counting time. It also sets
                // game.loaded and game.soundOn and persists them through saveSettings.
                if (this.cheatStage == 5) {
                    if (this.cheatElapsed < 3000) {
                        ++this.cheatStage;
                        this.game.loaded = true;
                        this.game.soundOn = true;
                        this.game.saveSettings();
                        break;
                    }
                    this.cheatStage = 0;
                    break;
                }
                this.cheatStage = 0;
                break;
            }
            default: {
                this.cheatStage = 0;
            }
        }
        // onPointer treats any result above 0 as a consumed key, so keys of a partly entered
        // sequence don't also reach the main menu.
        return this.cheatStage;
    }

    private void buildTitleMenu() {
        this.menu = new ScrollPanel(this.game);
        this.menu.setPosition(1);
        this.menu.setSpeed(this.game.getScreenWidth() - 2);
        int n = this.game.fontHeight;
        this.title = this.game.getLine(119);
        n *= 3;
        this.menu.setOffset(n);
        int n2 = this.game.getScreenHeight() - n - GameScreen2.buttonSize;
        int n3 = this.game.fontHeight;
        int n4 = (n2 /= n3) * n3 - 1;
        this.menu.setViewHeight(n4);
        this.menu.setScrollStep(1);
        this.headerText = new TextBox(this.game);
        this.headerText.setSpeed(this.menu.getInnerWidth());
        this.headerText.setFont(this.game.font);
        this.headerText.setText(this.game.getLine(120));
        this.headerText.setAnchor(20);
        this.menu.addItem(this.headerText);
    }

    private void buildInfoMenu() {
        this.menu = new ScrollPanel(this.game);
        this.menu.setPosition(1);
        this.menu.setSpeed(this.game.getScreenWidth() - 2);
        int n = this.game.fontHeight;
        this.title = this.game.getLine(3);
        int n2 = n * 3;
        int n4 = (this.game.getScreenHeight() - n2 - GameScreen2.buttonSize) / n;
        for (int line = 76; line < 110; line++) {
            int index = line - 76;
            this.menuCaptions[index] = new TextBox(this.game);
            this.menuCaptions[index].setSpeed(this.menu.getInnerWidth());
            this.menuCaptions[index].setFont(this.game.font);
            this.menuCaptions[index].setText(this.game.getLine(line));
            this.menuCaptions[index].setAnchor(20);
            this.menuLabels[index] = new ImageLabel(this.game);
            this.menuLabels[index].setFont(this.game.font);
            this.menuLabels[index].setText(" ");
            int sprite = line - 98;
            int width = 0;
            int height = 0;
            // Lines without a picture, such as 104, take the default branch and keep width and
            // height at 0. They become a blank row two font heights tall.
            switch (line) {
                case 98: 
                case 99: 
                case 100: {
                    width = this.game.inventory.sprites[sprite].getWidth(0);
                    height = this.game.inventory.sprites[sprite].getHeight(0);
                    this.menuLabels[index].setImage(this.game.inventory.sprites[sprite].getSourceImage());
                    break;
                }
                case 101: {
                    this.menuLabels[index].setImage(this.game.armSheet.getSourceImage());
                    width = this.game.armSheet.getWidth(0);
                    height = this.game.armSheet.getHeight(0);
                    break;
                }
                case 102: {
                    this.menuLabels[index].setImage(this.game.hudImage09);
                    width = this.game.hudImage09.getWidth();
                    height = this.game.hudImage09.getHeight();
                    break;
                }
                case 103: {
                    this.menuLabels[index].setImage(this.game.tailSheet.getImage());
                    width = this.game.tailSheet.getWidth(0);
                    height = this.game.tailSheet.getHeight(0);
                    break;
                }
                case 105: {
                    this.menuLabels[index].setImage(this.game.barrelSheet.getSourceImage());
                    width = this.game.barrelSheet.getWidth(0);
                    height = this.game.barrelSheet.getHeight(0);
                    break;
                }
                case 106: {
                    this.menuLabels[index].setImage(this.game.crateSheet.getSourceImage());
                    width = this.game.crateSheet.getWidth(0);
                    height = this.game.crateSheet.getHeight(0);
                    break;
                }
                case 107: {
                    this.menuLabels[index].setImage(this.game.legSheet.getSourceImage());
                    width = this.game.legSheet.getWidth(0);
                    height = this.game.legSheet.getHeight(0);
                    break;
                }
                case 108: {
                    this.menuLabels[index].setImage(this.game.lampSheet.getSourceImage());
                    width = this.game.lampSheet.getWidth(0);
                    height = this.game.lampSheet.getHeight(0);
                    break;
                }
                case 109: {
                    this.menuLabels[index].setImage(this.game.hudImage03);
                    width = this.game.hudImage03.getWidth();
                    height = this.game.hudImage03.getHeight();
                    break;
                }
                default: {
                    break;
                }
            }
            this.menuLabels[index].setBoxWidth(width);
            if (line == 103) {
                this.menuLabels[index].setOffsetX(0);
            } else {
                this.menuLabels[index].setOffsetX(this.game.getScreenWidth() - width >> 1);
            }
            this.menuLabels[index].setBoxHeight(height);
            this.menuLabels[index].setOffsetY(height);
            // Each row is twice the taller of the picture and a text line. A 30-pixel picture with
            // 16-pixel text gives a 60-pixel row, while a 10-pixel picture gives 32.
            this.menuLabels[index].setHeight((height > n ? height : n) << 1);
            this.menu.addItem(this.menuLabels[index]);
            this.menu.addItem(this.menuCaptions[index]);
        }
        // The extra rows exist only after game.loaded is set, which completing the key sequence in
        // handleCheatKey does.
        if (this.game.loaded) {
            for (int line = 110; line < 117; line++) {
                int index = line - 76;
                this.menuCaptions[index] = new TextBox(this.game);
                this.menuCaptions[index].setSpeed(this.menu.getInnerWidth());
                this.menuCaptions[index].setFont(this.game.font);
                this.menuCaptions[index].setText(this.game.getLine(line));
                this.menuCaptions[index].setAnchor(20);
                this.menuLabels[index] = new ImageLabel(this.game);
                this.menuLabels[index].setFont(this.game.font);
                this.menuLabels[index].setText(" ");
                this.menuLabels[index].setBoxWidth(0);
                this.menuLabels[index].setBoxHeight(0);
                this.menuLabels[index].setOffsetY(0);
                // The condition is false for any non-negative font height. These rows are
                // therefore two font heights tall with an empty, zero-sized picture box.
                this.menuLabels[index].setHeight(0 > n ? 0 : n << 1);
                this.menu.addItem(this.menuLabels[index]);
                this.menu.addItem(this.menuCaptions[index]);
            }
        }
        // n4 * n is the whole-line height computed above, and n2 leaves three font heights for the
        // title drawn by render.
        this.menu.setViewHeight(n4 * n);
        this.menu.setOffset(n2);
        this.menu.setScrollStep(1);
    }

    /**
     * Reloads the high-score table from the scores record before building, so the list shows what
     * submitName last saved; with no record the table is loaded from null. The panel gets one
     * two-line entry per stored score, with the name on top and the score below, or only the back
     * label when the table is empty.
     */
    private void buildScoresMenu() {
        DataReader dataReader;
        RecordStorage recordStorage;
        this.title = this.game.getLine(2);
        if ((dataReader = (recordStorage = this.game.getStorage()).loadData("/scores.dat")) != null) {
            this.game.audio.load(dataReader);
        } else {
            this.game.audio.load(null);
        }
        this.backLabel = new TextBox(this.game);
        this.backLabel.setFont(this.game.font);
        this.backLabel.setSpeed(this.game.getScreenWidth() - 10);
        this.backLabel.setText(this.game.getLine(118));
        this.menu = new ScrollPanel(this.game);
        this.menu.setPosition(5);
        // The panel width leaves its origin margin on both the left and right sides.
        this.menu.setSpeed(this.game.getScreenWidth() - 2 * this.menu.getOriginX());
        this.menu.setOffset(2 * this.game.fontHeight + 2);
        this.menu.setViewHeight(this.game.getScreenHeight() - this.menu.getMode() - this.game.font.getHeight() * 3);
        // Scrolls by one text line plus one pixel per step.
        this.menu.setScrollStep(this.game.font.getHeight() + 1);
        // With no scores the back label is the only item, and the loop that creates score rows is
        // skipped.
        if (this.game.audio.getCount() == 0) {
            this.menu.addItem(this.backLabel);
            return;
        }
        for (int n = 0; n < this.game.audio.getCount(); n++) {
            this.scoreEntries[n] = new LabelPanel(this.game);
            this.scoreEntries[n].setFont(this.game.font);
            this.scoreEntries[n].setSpeed(this.menu.getInnerWidth());
            this.scoreEntries[n].setTopText(this.game.audio.getName(n));
            this.scoreEntries[n].setBottomText(this.game.audio.getScore(n));
            this.menu.addItem(this.scoreEntries[n]);
        }
    }

    private void buildMainMenu() {
        this.menu = new ScrollPanel(this.game);
        this.menu.setSpeed(this.game.getScreenWidth());
        this.menu.setPosition(0);
        for (int n = 0; n < 6; n++) {
            this.mainMenuItems[n] = new ImageLabel(this.game);
            this.mainMenuItems[n].setFont(this.game.font);
            this.mainMenuItems[n].setSpeed(this.menu.getInnerWidth());
            this.mainMenuItems[n].setIndex(n);
            this.mainMenuItems[n].setHeight(this.mainMenuItems[n].getCount() + 2);
        }
        this.mainMenuItems[0].setText(this.game.getLine(1));
        this.mainMenuItems[1].setText(this.game.getLine(0));
        this.mainMenuItems[2].setText(this.game.getLine(2));
        this.mainMenuItems[3].setText(this.game.getLine(3));
        this.mainMenuItems[4].setText(this.game.getLine(119));
        this.mainMenuItems[5].setText(this.game.getLine(5));
        for (int n = 0; n < 6; n++) {
            this.mainMenuItems[n].setTextX(this.game.getScreenWidth() >> 1);
            this.mainMenuItems[n].setTextAlign(1);
            this.menu.addItem(this.mainMenuItems[n]);
        }
        this.menu.setViewHeight(6 * this.mainMenuItems[0].getCount());
        this.menu.setOffset((this.game.getScreenHeight() - this.menu.getCount()) / 2);
        this.menu.setScrollStep(this.mainMenuItems[0].getCount());
        int width = this.game.getScreenWidth();
        // Wrapped now so render only iterates the stored lines each frame.
        this.wrappedLines = this.game.font.wrapText(this.game.getLine(10), width);
    }

    private void buildSettingsMenu() {
        this.title = this.game.getLine(0);
        this.menu = new ScrollPanel(this.game);
        this.menu.setSpeed(this.game.getScreenWidth() - 2);
        this.menu.setPosition(1);
        this.menu.setScrollStep(this.game.fontHeight);
        int count = this.game.loaded ? 3 : 2;
        for (int n = 0; n < count; n++) {
            this.optionItems[n] = new ImageLabel(this.game);
            this.optionItems[n].setFont(this.game.font);
            this.optionItems[n].setSpeed(this.menu.getInnerWidth());
            this.optionItems[n].setOffsetX(0);
            this.optionItems[n].setIndex(n);
        }
        if (this.game.getSettings().isSoundOn()) {
            this.optionItems[0].setText(this.game.getLine(14));
        } else {
            this.optionItems[0].setText(this.game.getLine(16));
        }
        if (this.game.firstRun) {
            this.optionItems[1].setText(this.game.getLine(17));
        } else {
            this.optionItems[1].setText(this.game.getLine(18));
        }
        if (this.game.loaded) {
            if (this.game.soundOn) {
                this.optionItems[2].setText(this.game.getLine(19));
            } else {
                this.optionItems[2].setText(this.game.getLine(20));
            }
        }
        for (int n = 0; n < count; n++) {
            this.optionItems[n].setTextX(this.game.getScreenWidth() >> 1);
            this.optionItems[n].setTextAlign(1);
            this.menu.addItem(this.optionItems[n]);
        }
        int height = this.optionItems[0].getCount() * count;
        this.menu.setOffset(this.game.getScreenHeight() - height >> 1);
        this.menu.setViewHeight(height);
    }

    /**
     * setScreen calls this before changing screenId, so it cleans up the screen being left.
     * Screens 1, 3 and 4 dispose their panel. Leaving splash screen 11 stops its music unless
     * musicOn is set, in which case the track keeps playing into the next screen. Screens 6 and 8
     * keep their panel here.
     */
    private void releaseResources() {
        switch (this.screenId) {
            case 1: 
            case 3: 
            case 4: {
                this.menu.dispose();
                this.menu.onHide();
                break;
            }
            case 11: {
                if (this.game.getSettings().musicOn) break;
                this.game.getSettings().stopMusic();
            }
        }
        System.gc();
    }

    /**
     * Accepts 2 to maxNameLength characters inclusive, counted after submitName trims the text.
     * With the default of 10, "Al" passes, while "A" or an 11-character name fails.
     */
    private boolean isNameValid() {
        int n = this.nameInput.getText().length();
        if (n < 2 || n > maxNameLength) {
            return false;
        }
        return true;
    }

    /**
     * Loads one asset per call, chosen by loadIndex, then advances loadIndex. The splash screen
     * spreads loading over successive ticks, and render draws the bar between them. Empty cases
     * still count as steps, so the pass has 55 steps numbered 0 to 54. At 55 the default branch
     * returns without incrementing, so further calls change nothing.
     */
    private void loadNextAsset(int n) {
        this.elapsedMs+=n;
        this.game.getController().getInput().flush();
        switch (this.loadIndex) {
            case 0: {
                this.game.barkImage = ImageLoader.loadImage("/bark.png");
                break;
            }
            case 1: {
                this.game.levelMeterImage = ImageLoader.loadImageSafe("/level_metter.png");
                break;
            }
            case 2: {
                this.game.climberMeterImage = ImageLoader.loadImageSafe("/climber_metter.png");
                break;
            }
            case 3: {
                this.game.barkTopImage = ImageLoader.loadImage("/bark_top.png");
                break;
            }
            case 4: {
                this.game.leftButton = new DigitFont("/score.png");
                break;
            }
            case 5: {
                this.game.rightButton = new DigitFont("/timer.png");
                break;
            }
            case 6: {
                this.game.hudImage16 = ImageLoader.loadImageSafe("/timer_circle.png");
                break;
            }
            case 7: {
                break;
            }
            case 8: {
                break;
            }
            case 9: {
                this.game.hudImage06 = ImageLoader.loadImageSafe("/coconut_item.png");
                break;
            }
            case 10: {
                break;
            }
            case 11: {
                this.game.coinSheet = new SpriteSheet(this.game, "/jumba_hurt.png", "/jumba_hurt.dat", true);
                break;
            }
            case 12: {
                break;
            }
            case 13: {
                break;
            }
            case 14: {
                this.game.audio = new HighScoreTable();
                break;
            }
            case 15: {
                this.game.cursor = new DialogBox();
                break;
            }
            case 16: {
                break;
            }
            case 17: {
                break;
            }
            case 18: {
                this.game.keySheet = new SpriteSheet(this.game, "/lilo.png", "/lilo.dat", true);
                break;
            }
            case 19: {
                break;
            }
            case 20: {
                this.game.tailSheet = new SpriteSheet(this.game, "/gantu.png", "/gantu.dat", true);
                this.game.tailSheet.loadFlipped("/gantu.png", true);
                break;
            }
            case 21: {
                this.game.legSheet = new SpriteSheet(this.game, "/camera.png", "/camera.dat", true);
                break;
            }
            case 22: {
                this.game.scrollSheet = new SpriteSheet(this.game, "/plasma.png", "/plasma.dat", true);
                break;
            }
            case 23: {
                this.game.swordSheet = new SpriteSheet(this.game, "/halo.png", "/halo.dat", true);
                break;
            }
            case 24: {
                this.game.crateSheet = new SpriteSheet(this.game, "/record.png", "/record.dat", true);
                break;
            }
            case 25: {
                this.game.lampSheet = new SpriteSheet(this.game, "/scrump.png", "/scrump.dat", true);
                break;
            }
            case 26: {
                this.game.barrelSheet = new SpriteSheet(this.game, "/sandwich.png", "/sandwich.dat", true);
                break;
            }
            case 27: {
                this.game.bodySheet = new SpriteSheet(this.game, "/bang.png", "/bang.dat", true);
                break;
            }
            case 28: {
                this.game.chestSheet = new SpriteSheet(this.game, "/powerup.png", "/powerup.dat", true);
                break;
            }
            case 29: {
                this.game.armSheet = new SpriteSheet(this.game, "/coconut.png", "/coconut.dat", true);
                break;
            }
            case 30: {
                break;
            }
            case 31: {
                // This step builds game.dialog from keySheet, which step 18 loads, so that step
                // must stay earlier.
                this.game.dialog = new ElevatorSprite(this.game, this.game.keySheet);
                break;
            }
            case 32: {
                break;
            }
            case 33: {
                // This step builds game.input from tailSheet, which step 20 loads, so that step
                // must stay earlier.
                this.game.input = new Jumper(this.game, this.game.tailSheet);
                break;
            }
            case 34: {
                break;
            }
            case 35: {
                break;
            }
            case 36: {
                this.game.wingSheet = new SpriteSheet(this.game, "/coffee.png", "/coffee.dat", true);
                break;
            }
            case 37: {
                this.game.hatSheet = new SpriteSheet(this.game, "/guitar.png", "/guitar.dat", true);
                break;
            }
            case 38: {
                this.game.shieldSheet = new SpriteSheet(this.game, "/gun.png", "/gun.dat", true);
                break;
            }
            case 39: {
                this.game.inventory = new LizardSpawner(this.game);
                break;
            }
            case 40: {
                this.game.gameState = new PatternSpawnQueue(this.game);
                break;
            }
            case 41: {
                this.game.potionSheet = new SpriteSheet(this.game, "/net.png", "/net.dat", true);
                this.game.potionSheet.loadFlipped("/net.png", true);
                break;
            }
            case 42: {
                this.game.screenState = new PoofPool(this.game);
                break;
            }
            case 43: {
                // Creates a pool of 20 and fills it with 20 ScorePopup objects, releasing each
                // into the pool, so they all exist before play starts.
                this.game.spritePool = new SpritePool(this.game, 20);
                for (int i = 0; i < 20; i++) {
                    this.game.spritePool.release(new ScorePopup(this.game, this.game.spritePool));
                }
                break;
            }
            case 44: {
                this.game.effects = new TypedSpawnQueue(this.game);
                break;
            }
            case 45: {
                break;
            }
            case 46: {
                break;
            }
            case 47: {
                this.game.hudImage03 = ImageLoader.loadImageSafe("/bonus_items_icon.png");
                break;
            }
            case 48: {
                break;
            }
            case 49: {
                break;
            }
            case 50: {
                break;
            }
            case 51: {
                break;
            }
            case 52: {
                break;
            }
            case 53: {
                this.game.hudImage09 = ImageLoader.loadImageSafe("/jumba.png");
                break;
            }
            case 54: {
                break;
            }
            default: {
                return;
            }
        }
        ++this.loadIndex;
    }

    @Override
    public final void activate() {
        this.elapsedMs = 0;
        this.loadStep = 0;
        loading = true;
        this.loadingDots = 0;
    }

    @Override
    public final void deactivate() {
        switch (this.screenId) {
            case 6: {
                this.game.getSettings().stopMusic();
                this.game.getClock().removeListener(this);
            }
            case 4: {
                this.menu.dispose();
                this.menu.onHide();
                break;
            }
        }
        this.game.bannerImage = null;
        if (this.game.getSettings() != null) {
            this.game.getSettings().stopMusic();
        }
        System.gc();
    }

    @Override
    public final void onValue(int n, int n2, Object object) {
        switch (this.screenId) {
            case 1: 
            case 2: 
            case 3: 
            case 4: 
            case 7: 
            case 9: 
            case 10: 
            case 11: 
            case 13: {
                break;
            }
            case 6: {
                switch (n) {
                    // Choice 0 clears game.vibrate and sets game.muted and selectedIndex 1 before
                    // heading to screen 12, whose setScreen branch calls vibrate(0) on the
                    // controller.
                    case 0: {
                        this.game.vibrate = false;
                        this.game.muted = true;
                        this.game.selectedIndex = 1;
                        this.phase = -3;
                        this.returnScreen = 12;
                        break;
                    }
                    case 1: {
                        this.phase = -3;
                        this.returnScreen = 8;
                        break;
                    }
                    case 2: {
                        this.phase = -3;
                        this.returnScreen = 4;
                        break;
                    }
                    // Choice 3 sets game.vibrate before opening the info screen 3.
                    case 3: {
                        this.game.vibrate = true;
                        this.phase = -3;
                        this.returnScreen = 3;
                        break;
                    }
                    case 4: {
                        this.phase = -3;
                        this.returnScreen = 1;
                        break;
                    }
                    case 5: {
                        this.exitRequested = true;
                    }
                }
                break;
            }
            case 8: {
                // Settings toggles apply at once and rewrite their own row label. Rows 0 and 1
                // reach saveSettings only when the player leaves with -6 in onPointer, while row 2
                // saves immediately.
                switch (n) {
                    case 0: {
                        if (this.game.getSettings().isSoundOn()) {
                            this.game.getSettings().setSoundOn(false);
                            this.optionItems[0].setText(this.game.getLine(16));
                            break;
                        }
                        this.game.getSettings().setSoundOn(true);
                        this.optionItems[0].setText(this.game.getLine(14));
                        break;
                    }
                    case 1: {
                        this.game.firstRun = !this.game.firstRun;
                        if (this.game.firstRun) {
                            this.optionItems[1].setText(this.game.getLine(17));
                            break;
                        }
                        this.optionItems[1].setText(this.game.getLine(18));
                        break;
                    }
                    // Precondition: optionItems[2] exists only when game.loaded was set at the
                    // time buildSettingsMenu ran.
                    case 2: {
                        this.game.soundOn = !this.game.soundOn;
                        if (this.game.soundOn) {
                            this.optionItems[2].setText(this.game.getLine(19));
                        } else {
                            this.optionItems[2].setText(this.game.getLine(20));
                        }
                        this.game.saveSettings();
                    }
                }
                break;
            }
        }
    }

    @Override
    public final void onPointer(int n) {
        if (loading == true) {
            return;
        }
        if (!paused) {
            this.game.getController().getInput().flush();
            switch (this.screenId) {
                case 6: {
                    if (this.phase == -3 || this.phase == -2) {
                        return;
                    }
                    // While the exit prompt shows, -5 and -7 stop music and call unlock on the
                    // input, and -6 closes the prompt and restores arrow set (0, 3). Other keys
                    // are ignored.
                    if (this.exitRequested) {
                        switch (n) {
                            case -7: 
                            case -5: {
                                this.game.getSettings().stopMusic();
                                this.game.getController().getInput().unlock();
                                break;
                            }
                            case -6: {
                                this.exitRequested = false;
                                this.setArrows(0, 3);
                            }
                        }
                        break;
                    }
                    // Until game.loaded is set, keys go to handleCheatKey first. While it reports
                    // a stage above 0 the key goes no further, so sequence digits don't also move
                    // the menu.
                    if (!this.game.loaded && this.handleCheatKey(n) > 0) {
                        break;
                    }
                    // Keys the panel consumes end handling here. Otherwise -6 raises the exit
                    // prompt.
                    if (this.menu.isPressed(n)) {
                        return;
                    }
                    switch (n) {
                        case -6: {
                            this.exitRequested = true;
                        }
                    }
                    break;
                }
                case 1: 
                case 3: {
                    if (this.phase == -3 || this.phase == -2) {
                        return;
                    }
                    // Remembers the pressed key so tick can repeat -1 and -2 on the panel each
                    // frame until onKeyReleased replaces it with 999.
                    if (this.pendingKey != n) {
                        this.pendingKey = n;
                    }
                    switch (n) {
                        case -6: {
                            this.phase = -3;
                        }
                    }
                    break;
                }
                case 2: 
                case 9: 
                case 11: {
                    // On banner, splash and loading screens, -5 skips ahead only during the active
                    // phase (-1) and only when loadIndex is 55, which loadNextAsset reaches after
                    // its last step. On screens 2 and 9, skipping therefore needs loadIndex to
                    // have reached 55 in an earlier splash pass.
                    if (n == -5 && this.phase == -1 && this.loadIndex == 55) {
                        this.phase = -3;
                    }
                    break;
                }
                case 8: {
                    if (this.phase == -3 || this.phase == -2) {
                        return;
                    }
                    if (this.menu.isPressed(n)) {
                        return;
                    }
                    switch (n) {
                        case -6: {
                            // Leaving settings persists the toggles and returns to the main menu.
                            this.phase = -3;
                            this.game.saveSettings();
                            this.returnScreen = 6;
                        }
                    }
                    break;
                }
                case 4: {
                    if (this.menu.isPressed(n)) {
                        return;
                    }
                    switch (n) {
                        case -6: {
                            this.phase = -3;
                        }
                    }
                    break;
                }
                case 10: {
                    // Answers are taken only once the screen has settled, with phase -1 and
                    // progress 0. Both answers set the sound flag through setSoundEnabled and
                    // start the transition that tick completes by opening screen 11.
                    if (this.phase != -1 || this.progress != 0) break;
                    switch (n) {
                        case -7: 
                        case -5: {
                            this.setSoundEnabled(true);
                            this.phase = -3;
                            break;
                        }
                        case -6: {
                            this.setSoundEnabled(false);
                            this.phase = -3;
                        }
                    }
                    break;
                }
                case 7: {
                    switch (this.subState) {
                        case 0: {
                            // nameInput exists only under this test, which setScreen(7) uses when
                            // creating it.
                            if (this.game.loaded == false && this.game.soundOn == false) {
                                switch (n) {
                                    case -7: 
                                    case -5: {
                                        // submitName also checks nameSubmitted; this test
                                        // additionally skips re-trimming and revalidating after a
                                        // successful save.
                                        if (!this.nameSubmitted) {
                                            this.submitName();
                                        }
                                        break;
                                    }
                                    case -6: {
                                        this.phase = -3;
                                        break;
                                    }
                                }
                            } else {
                                if (n == -6) {
                                    this.phase = -3;
                                }
                                // There is no name field on this screen.
                                return;
                            }
                            // Every key that reaches this line, including those handled above, is
                            // then passed to the text field.
                            if (this.nameInput.isPressed(n)) {
                                return;
                            }
                            break;
                        }
                        case 1: {
                            switch (n) {
                                // -6 closes the invalid-name frame and restores the entry arrows
                                // (1, 3).
                                case -6: {
                                    this.subState = 0;
                                    this.setArrows(1, 3);
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        } else {
            if (n == -5) {
                paused = false;
                game.getSettings().setPaused(paused);
                onShow();
            }
        }
    }

    @Override
    public final void onKeyReleased(int n) {
        if (!paused) {
            this.game.getController().getInput().flush();
            switch (this.screenId) {
                case 1: 
                case 3: {
                    this.pendingKey = 999;
                    break;
                }
                case 2: 
                case 4: 
                case 6: 
                case 7: 
                case 9: 
                case 10: 
                case 11: 
                case 13: {
                    return;
                }
                case 8: {
                    break;
                }
                default: {
                    return;
                }
            }
            this.menu.keyReleased(n);
        }
    }

    @Override
    public final void onShow() {
        if (!paused) {
            switch (this.screenId) {
                case 1: 
                case 3: 
                case 4: 
                case 6: 
                case 8: {
                    this.menu.resume();
                }
            }
        }
    }

    @Override
    public final void onHide() {
        paused=true;
        game.getSettings().setPaused(paused);
        switch (this.screenId) {
            case 1: 
            case 3: 
            case 4: 
            case 6: 
            case 8: {
                this.menu.tick();
            }
        }
        if (this.game.getSettings() != null) {
            this.game.getSettings().stopMusic();
            this.game.getSettings().releaseMusic();
        }
    }

    // Frees one group of gameplay resources per call, then opens the start screen.
    private void updateTimer() {
        // Steps 0 to 10 each release one object if it is present; a null object is skipped but
        // still counts as a step. The pass therefore takes exactly 13 calls, each run from a
        // separate tick, so render can draw the loading text between steps.
        switch (this.loadStep) {
            case 0: {
                if (this.game.levelSheet1 != null) {
                    this.game.levelSheet1.release();
                }
                ++this.loadStep;
                break;
            }
            case 1: {
                if (this.game.levelSheet2 != null) {
                    this.game.levelSheet2.release();
                }
                ++this.loadStep;
                break;
            }
            case 2: {
                if (this.game.levelSheet3 != null) {
                    this.game.levelSheet3.release();
                }
                ++this.loadStep;
                break;
            }
            case 3: {
                if (this.game.levelSheet4 != null) {
                    this.game.levelSheet4.release();
                }
                ++this.loadStep;
                break;
            }
            case 4: {
                if (this.game.levelSheet5 != null) {
                    this.game.levelSheet5.release();
                }
                ++this.loadStep;
                break;
            }
            case 5: {
                if (this.game.levelSheet6 != null) {
                    this.game.levelSheet6.release();
                }
                ++this.loadStep;
                break;
            }
            case 6: {
                if (this.game.background != null) {
                    TiledBackground tiledBackground = this.game.background;
                    tiledBackground.refresh();
                }
                ++this.loadStep;
                break;
            }
            case 7: {
                if (this.game.animator != null) {
                    this.game.animator.stop();
                }
                // Garbage collection runs after the larger releases, before the next step starts.
                System.gc();
                ++this.loadStep;
                break;
            }
            case 8: {
                if (this.game.menu != null) {
                    this.game.menu.reset();
                }
                System.gc();
                ++this.loadStep;
                break;
            }
            case 9: {
                if (this.game.engine != null) {
                    this.game.engine.release();
                }
                System.gc();
                ++this.loadStep;
                break;
            }
            case 10: {
                if (this.game.headSheet != null) {
                    this.game.headSheet.release();
                }
                ++this.loadStep;
                break;
            }
            case 11: {
                // Dropping these references lets System.gc reclaim the images, provided nothing
                // else still holds them.
                this.game.tileImage42 = null;
                this.game.hudImage05 = null;
                this.game.hudImage15 = null;
                this.game.hudImage12 = null;
                this.game.hudImage13 = null;
                this.game.hudImage11 = null;
                this.game.hudImage14 = null;
                this.game.hudImage08 = null;
                System.gc();
                ++this.loadStep;
                break;
            }
            case 12: {
                // The last step opens game.lastKey (9 from the constructor), clears loading so
                // tick and render move on to normal screens, and rewinds loadStep for the next
                // activate.
                this.setScreen(this.game.lastKey);
                loading = false;
                this.loadStep = 0;
                break;
            }
        }
    }

    @Override
    public final void tick(int n) {
        super.tick(n);
        if (needsRepaint) {
            Canvas xz = ((Canvas) game.getController().getInput().getDisplay().getCanvas());
            xz.repaint();
            // Because needsRepaint is static, once cleared it stays cleared for every instance.
            needsRepaint = !game.getMidlet().isReady();
            return;
        }
        if (loading) {
            updateTimer();
            return;
        }
        switch (this.screenId) {
            case 1: 
            case 3: {
                // Held keys -1 and -2 are fed to the panel again on every tick, giving continuous
                // scrolling until a release sets pendingKey to 999.
                if (this.pendingKey == -1 || this.pendingKey == -2) {
                    this.menu.isPressed(this.pendingKey);
                    this.menu.setScrollStep(this.game.fontHeight);
                }
                this.menu.setMode(n);
                if (this.phase != -3 || this.progress != Dice.roll(100)) break;
                this.setScreen(6);
                break;
            }
            case 6: {
                this.menu.setMode(n);
                // Time counts only while a sequence is partly entered (stages 1 to 5), so the 3000
                // ms limit in handleCheatKey measures the gap since the last accepted key.
                if (this.cheatStage > 0 && this.cheatStage < 6) {
                    this.cheatElapsed += n;
                }
                if (this.phase != -3 || this.progress != Dice.roll(100)) break;
                this.setScreen(this.returnScreen);
                break;
            }
            case 9: 
            case 11: 
            case 2: {
                this.handleTimed(n);
                break;
            }
            case 8: {
                // Settings checks its transition before advancing the panel, the reverse of the
                // other panel screens.
                if (this.phase == -3 && this.progress == Dice.roll(100)) {
                    this.setScreen(this.returnScreen);
                }
                this.menu.setMode(n);
                break;
            }
            case 4: {
                this.menu.setMode(n);
                if (this.phase != -3 || this.progress != Dice.roll(100)) break;
                // While game.paused is set, the scores screen calls vibrate(0) on the controller
                // instead of returning to the main menu.
                if (!this.game.paused) {
                    this.setScreen(6);
                } else {
                    this.game.getController().vibrate(0);    
                }                
                break;
            }
            case 7: {
                // This is the same test setScreen(7) uses, so only a screen that has a name field
                // passes time to it.
                if (this.game.loaded == false && this.game.soundOn == false) {
                    this.nameInput.setMode(n);
                }
                if (this.phase != -3 || this.progress != Dice.roll(100)) break;
                this.setScreen(4);
                break;
            }
            case 10: {
                if (this.phase != -3 || this.progress != Dice.roll(100)) break;
                this.setScreen(11);
            }
        }
        // Menu music is requested on every tick for all screens except 2, 9, 10 and 11. The
        // request is skipped while paused or when either the sound setting or musicOn is off.
        switch (this.screenId) {
            case 9: 
            case 2: 
            case 10: 
            case 11: {
                break;
            }
            default: {
                if (paused) break;
                if (this.game.getSettings().isSoundOn() == false) break;
                if (this.game.getSettings().musicOn == false) break;
                this.game.getSettings().playMusic("/stitch_menu.mid");
            }
        }
    }

    /**
     * Starts the theme used by splash screen 11 through the settings object. Unlike the per-tick
     * request in tick, it checks neither isSoundOn nor musicOn.
     */
    private void playMenuTheme() {
        this.game.getSettings().playMusic("/stitch_theme.mid");
    }

    @Override
    public final void render(ClipGraphics clipGraphics, boolean bl) {
        Graphics graphics = clipGraphics.graphics;
        if (loading == true || needsRepaint) {
            // Prefix increment then modulo cycles loadingDots through 1, 2, 0, 1, and so on, one
            // step per frame. The value 2 picks the three-dot text and 0 the one-dot text.
            loadingDots = ++loadingDots % 3;
            graphics.setColor(0);
            graphics.setClip(0, 0, this.game.getScreenWidth(), this.game.getScreenHeight());
            graphics.fillRect(0, 0, this.game.getScreenWidth(), this.game.getScreenHeight());
            if (loadingDots % 3 == 2) {
                this.game.font.drawStringAligned(graphics, "  Loading...", this.game.getScreenWidth() / 2, this.game.getScreenHeight() / 2, 3);
            } else if (loadingDots % 3 == 1) {
                this.game.font.drawStringAligned(graphics, " Loading..", this.game.getScreenWidth() / 2, this.game.getScreenHeight() / 2, 3);
            } else {
                this.game.font.drawStringAligned(graphics, "Loading.", this.game.getScreenWidth() / 2, this.game.getScreenHeight() / 2, 3);
            }
        } else {
            graphics.setClip(0, 0, this.game.getScreenWidth(), this.game.getScreenHeight());
            switch (this.screenId) {
                case 9: 
                case 2: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, this.game.getScreenWidth(), this.game.getScreenHeight());
                }
            }
            if (this.game.bannerImage != null) {
                // Graphics anchor 3 is HCENTER | VCENTER, so the banner is centred on the screen.
                graphics.drawImage(this.game.bannerImage, this.game.getScreenWidth() >> 1, this.game.getScreenHeight() >> 1, 3);
            } else {
                this.game.drawTiles(graphics, this.game.getScreenWidth() >> 1, this.game.getScreenHeight() >> 1);
            }
            if (!paused) {
                switch (this.screenId) {
                    case 1: 
                    case 3: 
                    case 4: 
                    case 8: {
                        this.game.font.drawStringAligned(graphics, this.title, this.game.getScreenWidth() >> 1, 1, 17);
                        this.menu.paint(graphics, true);
                        break;
                    }
                    case 6: {
                        // Without the exit prompt the main menu is only the panel. With it, the
                        // text wrapped by buildMainMenu replaces the panel.
                        if (!this.exitRequested) {
                            this.menu.paint(graphics, true);
                            break;
                        }
                        graphics.setClip(0, 0, this.game.getScreenWidth(), this.game.getScreenHeight());
                        int n = this.game.getScreenWidth() >> 1;
                        Vector lines = this.wrappedLines;
                        int n5 = lines.size();
                        int n6 = this.game.fontHeight;
                        // Subtraction binds before the shifts, and n6 equals fontHeight, so the
                        // two font terms cancel: y = (((H - lines*fh) >> 1) + 122) >> 2. With H
                        // 320, four lines and fh 16, (256>>1)=128, plus 122 is 250, and 250>>2
                        // gives 62 as the first line's y.
                        int n7 = (this.game.getScreenHeight() - n5 * this.game.fontHeight >> 1) - this.game.fontHeight + n6 + 122 >> 2;
                        for (int i = 0; i < n5; i++) {
                            this.game.font.drawStringAligned(graphics, (String) lines.elementAt(i), n, n7, 3);
                            n7 += this.game.fontHeight;
                        }
                        // The prompt sets arrow set (1, 3) on every frame it is drawn; onPointer's
                        // -6 restores (0, 3) when it closes.
                        this.setArrows(1, 3);
                        break;
                    }
                    case 7: {
                        int n = this.game.getScreenWidth() >> 1;
                        this.game.font.drawStringAligned(graphics, this.title, n, 1, 17);
                        switch (this.subState) {
                            case 0: {
                                if (this.game.loaded == false && this.game.soundOn == false) {
                                    // Rows run from the top: the score label two lines down, the
                                    // score value, then the status text after a blank line, then
                                    // the input field after another blank line. nameInput's offset
                                    // is set each frame from this running y.
                                    int y = 1 + (this.game.fontHeight << 1);
                                    this.game.font.drawStringAligned(graphics, this.scoreHeader, n, y, 17);
                                    y += this.game.fontHeight;
                                    this.game.font.drawStringAligned(graphics, this.scoreValue, n, y, 17);
                                    y += this.game.fontHeight << 1;
                                    this.game.font.drawStringAligned(graphics, this.statusLine, n, y, 17);
                                    y += this.game.fontHeight << 1;
                                    this.nameInput.setOffset(y);
                                    this.nameInput.paint(graphics, bl);
                                } else {
                                    int y = 1 + (this.game.fontHeight << 1);
                                    this.game.font.drawStringAligned(graphics, this.hintLine1, n, y, 17);
                                    y += this.game.fontHeight;
                                    this.game.font.drawStringAligned(graphics, this.hintLine2, n, y, 17);
                                }
                                break;
                            }
                            case 1: {
                                // The hint frame is 10 pixels narrower than the screen and 8
                                // pixels taller than the text, and centred. Three lines at fh 16
                                // on a 240x320 screen give a 230x56 frame at (5, 132), with text
                                // starting 4 pixels below its top and 5 pixels in from its left
                                // edge.
                                int frameWidth = this.game.getScreenWidth() - 10;
                                int frameHeight = this.nameHints.size() * this.game.fontHeight + 8;
                                int frameX = this.game.getScreenWidth() - frameWidth >> 1;
                                int y = this.game.getScreenHeight() - frameHeight >> 1;
                                GameScreen.drawFrame(graphics, frameX, y, frameWidth, frameHeight);
                                y += 4;
                                for (int i = 0; i < this.nameHints.size(); i++) {
                                    this.game.font.drawStringAligned(graphics, (String) this.nameHints.elementAt(i), frameX + 5, y, 20);
                                    y += this.game.fontHeight;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 10: {
                        int n2 = this.messageLines.size();
                        int n = this.game.getScreenWidth() >> 1;
                        // Centres the message block vertically: with 5 lines of 16 pixels on a
                        // 320-pixel screen, the first line's y is 160 - 40 = 120.
                        int n11 = (this.game.getScreenHeight() >> 1) - (this.game.fontHeight * n2 >> 1);
                        for (int i = 0; i < n2; i++) {
                            this.game.font.drawStringAligned(graphics, (String) this.messageLines.elementAt(i), n, n11, 5);
                            n11 += this.game.fontHeight;
                        }
                        break;
                    }
                    case 11: {
                        if (this.phase == -1) {
                            if (this.loadIndex < 55) {
                                graphics.setColor(0);
                                graphics.setClip(this.barX, this.barY, this.barWidth, this.barHeight);
                                graphics.fillRect(this.barX, this.barY, this.barWidth, this.barHeight);
                                graphics.setColor(30092);
                                graphics.fillRect(this.barX + 1, this.barY + 1, (this.barWidth - 2) * this.loadIndex / 55, this.barHeight - 1);
                                graphics.setColor(0xFFFFFF);
                                graphics.drawRect(this.barX, this.barY, this.barWidth - 1, this.barHeight - 1);
                            } else {
                                graphics.setClip(0, 0, this.game.getScreenWidth(), this.game.getScreenHeight());
                                this.game.font.drawStringAligned(graphics, this.game.getLine(8), this.game.getScreenWidth() / 2, this.game.getScreenHeight() - 20, 33);
                            }
                        }
                        break;
                    }
                }
                this.drawArrows(graphics);
            } else if (this.screenId != 9 && this.screenId != 2) {
                int n = this.game.getScreenWidth() >> 1;
                int n2 = this.game.getScreenHeight() >> 1;
                graphics.setClip(0, 0, this.game.getScreenWidth(), this.game.getScreenHeight());
                int n15 = this.game.font.stringWidth(new StringBuffer().append(this.game.getLine(8)).append("  ").toString());
                int n3 = this.game.fontHeight << 1;
                GameScreen.drawFrame(graphics, n - (n15 >> 1), n2 - (n3 >> 1), n15, n3);
                this.game.font.drawStringAligned(graphics, this.game.getLine(8), n, n2, 3);
            } else {
                // Screens 2 and 9 have no paused view, so the first paused frame clears the flag
                // again.
                paused = false;
                game.getSettings().setPaused(paused);
            }
            clipGraphics.setClipRect(0, 0, this.game.getScreenWidth(), this.game.getScreenHeight());
        }
    }

    /**
     * Releases the current screen first, while screenId still holds the old value. It then clears
     * the arrows and starts the entry transition with phase -2 and a fresh progress value, and
     * finally builds whatever screen n needs. Values without a case get only this common part.
     */
    private void setScreen(int n) {
        this.releaseResources();
        this.setArrows(-1, -1);
        this.screenId = n;
        this.phase = -2;
        this.progress = Dice.roll(100);
        switch (n) {
            case 1: {
                this.setArrows(0, -1);
                this.buildTitleMenu();
                this.menu.reset();
                this.menu.onShow();
                break;
            }
            case 2: {
                this.game.releaseTiles();
                this.game.bannerImage = ImageLoader.loadImage("/punch_logo.png");
                break;
            }
            case 9: {
                this.game.releaseTiles();
                this.game.bannerImage = ImageLoader.loadImage("/disney.png");
                break;
            }
            case 3: {
                this.setArrows(0, -1);
                this.buildInfoMenu();
                this.menu.reset();
                this.menu.onShow();
                break;
            }
            case 4: {
                this.nameSubmitted = false;
                this.buildScoresMenu();
                // != compares references, so the beach tiles are kept only when currentTiles holds
                // the same interned "/beach" literal.
                if (this.game.currentTiles != "/beach") {
                    this.game.releaseTiles();
                    this.game.loadTiles("/beach");
                }
                this.menu.reset();
                this.menu.onShow();
                this.setArrows(0, -1);
                if (this.game.getSettings().musicOn) {
                    this.game.getSettings().playMusic("/stitch_menu.mid");
                }
                break;
            }
            case 6: {
                this.buildMainMenu();
                this.menu.reset();
                this.menu.onShow();
                // Registers for clock callbacks; deactivate is where screen 6 removes the listener
                // again.
                this.game.getClock().addListener(this);
                if (this.game.currentTiles != "/beach") {
                    this.game.releaseTiles();
                    this.game.loadTiles("/beach");
                }
                if (this.game.getSettings().musicOn) {
                    this.game.getSettings().playMusic("/stitch_menu.mid");
                }
                this.setArrows(0, 3);
                break;
            }
            case 7: {
                this.game.releaseTiles();
                this.game.loadTiles("/beach");
                this.title = this.game.getLine(46);
                this.subState = 0;
                // This test matches the one in onPointer, tick and render. Only when it passes is
                // there a name to enter; game.scrollOffset is shown as the score and later stored
                // with the name.
                if (this.game.loaded == false && this.game.soundOn == false) {
                    this.setArrows(1, 3);
                    this.statusLine = this.game.getLine(47);
                    this.scoreHeader = this.game.getLine(43);
                    this.scoreValue = String.valueOf(this.game.scrollOffset);
                    this.nameInput = new TextInput(this.game);
                    this.nameInput.setListener(this.game.font);
                    // Sizes the field for maxNameLength + 1 wide characters and centres it. If 'W'
                    // is 12 pixels wide, that is 11*12 = 132 pixels at x (240-132)/2 = 54.
                    int n2 = (maxNameLength + 1) * this.game.font.charWidth('W');
                    this.nameInput.setSpeed(n2);
                    this.nameInput.setPosition((this.game.getScreenWidth() - n2) / 2);
                    this.nameInput.setMaxLength(maxNameLength);
                    this.nameInput.onShow();
                    // The invalid-name hint is wrapped now, 20 pixels narrower than the screen,
                    // for the subState 1 frame in render.
                    this.nameHints = this.game.font.wrapText(this.game.getLine(50), this.game.getScreenWidth() - 20);
                } else {
                    this.setArrows(1, -1);
                    this.hintLine1 = this.game.getLine(51);
                    this.hintLine2 = this.game.getLine(52);
                }
                break;
            }
            case 8: {
                this.buildSettingsMenu();
                this.game.getClock().addListener(this);
                this.menu.reset();
                this.menu.onShow();
                this.setArrows(0, 3);
                break;
            }
            case 10: {
                this.game.releaseTiles();
                this.game.loadTiles("/beach");
                String string = this.game.getLine(21);
                this.messageLines = this.game.font.wrapText(string, this.game.getScreenWidth() - 2);
                this.setArrows(1, 3);
                break;
            }
            case 11: {
                this.game.releaseTiles();
                this.game.bannerImage = ImageLoader.loadImage("/splash.png");
                // Restarts the asset pass from index 0. handleTimed calls loadNextAsset once per
                // tick once the phase reaches -1.
                this.loadIndex = 0;
                this.loadDuration = 10000;
                this.playMenuTheme();
                break;
            }
            case 12: {
                this.game.getController().vibrate(0);
                break;
            }
        }
        System.gc();
    }

    /**
     * Applies the sound prompt's answer and persists it immediately.
     */
    private void setSoundEnabled(boolean bl) {
        this.game.getSettings().setSoundOn(bl);
        this.game.saveSettings();
    }

    /**
     * Trims the typed name and writes it back, so the length check and the stored entry both use
     * the trimmed text. A valid name is stored once: the table is reloaded from the scores record,
     * and findSlot and add insert the entry for game.scrollOffset. The whole table is then
     * serialised and saved back before the transition to scores starts. An invalid name switches
     * to the hint frame instead.
     */
    private void submitName() {
        DataReader dataReader;
        RecordStorage recordStorage;
        String string2 = this.nameInput.getText().trim();
        this.nameInput.setText(string2);
        if (this.isNameValid()) {
            if (this.nameSubmitted) {
                return;
            }
            this.nameSubmitted = true;
            if ((dataReader = (recordStorage = this.game.getStorage()).loadData("/scores.dat")) != null) {
                this.game.audio.load(dataReader);
            } else {
                this.game.audio.load(null);
            }
            this.game.audio.findSlot(this.game.scrollOffset);
            this.game.audio.add(this.game.scrollOffset, this.nameInput.getText());
            DataWriter dataWriter = new DataWriter();
            this.game.audio.save(dataWriter);
            RecordStorage.saveData("/scores.dat", dataWriter);
            this.phase = -3;
            return;
        }
        this.subState = 1;
        this.setArrows(0, -1);
        this.game.getController().getInput().flush();
    }

    // Drives the logo, intro message and splash/loading screens through their phases.
    private void handleTimed(int n) {
        // Phase -3 is the leaving transition. Once progress matches Dice.roll(100) it chains the
        // intro screens: 9 to 2, 2 to 10, and 11 to the main menu 6.
        switch (this.phase) {
            case -3: {
                if (this.progress == Dice.roll(100)) {
                    switch (this.screenId) {
                        case 2: {
                            this.setScreen(10);
                            break;
                        }
                        case 9: {
                            this.setScreen(2);
                            break;
                        }
                        case 11: {
                            this.setScreen(6);
                            break;
                        }
                        default: {
                            return;
                        }
                    }
                }
                break;
            }
            case -2: {
                // Phase -2 is the entry transition. When progress reaches 0 the screen becomes
                // active with a zeroed timer, and each banner gets 1000 ms.
                if (this.progress == 0) {
                    this.phase = -1;
                    this.elapsedMs = 0;
                    if (this.screenId == 9) {
                        this.loadDuration = 1000;
                        return;
                    }
                    if (this.screenId == 2) {
                        this.loadDuration = 1000;
                        return;
                    }
                }
                break;
            }
            case -1: {
                // The splash screen spends its active phase loading one asset per tick and leaves
                // only on -5 in onPointer. Banners leave on their own on the first tick that
                // pushes elapsedMs past loadDuration; with 16 ms ticks, that is the 63rd tick, at
                // 1008 ms.
                if (this.screenId == 11) {
                    this.loadNextAsset(n);
                    return;
                }
                this.elapsedMs += n;
                if (this.elapsedMs > this.loadDuration) {
                    this.phase = -3;
                    this.elapsedMs = 0;
                    return;
                }
                break;
            }
        }
    }
}
