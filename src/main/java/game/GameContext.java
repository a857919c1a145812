/*
 * Holds the shared state of the game: canvas size, resource and record access, sound, random
 * numbers, fonts, text, sprite sheets, images, and many score, level and layout fields that other
 * classes read and write directly. The constructor reaches the canvas through GameRoot's
 * framework, so the framework must be set before this object is built. It then loads settings and
 * the text table, builds the small font and the optional back buffer, and derives layout sizes
 * from the canvas. saveSettings writes the record that loadSettings reads. stepToward is a static
 * fixed-point helper that moves a value toward a target without passing it.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mlib2.core.DataReader;
import mlib2.core.DataWriter;
import mlib2.core.RecordStorage;
import mlib2.utility.EventDispatcher;
import mlib2.utility.FixedPoint;
import mlib2.utility.ImageLoader;
import mlib2.utility.SeededRandom;
import mlib2.utility.SoundManager;

public final class GameContext {
  private GameRoot gameRoot;
  private EventDispatcher events;
  private RecordStorage resourceLoader;
  private SoundManager sound;
  private SeededRandom random;
  public BitmapFont largeFont;
  public BitmapFont smallFont;
  public BitmapFont titleFont;
  public int treeTopY;
  public int smallFontHeight;
  public String[] localizedText;
  public PlayerSprite player;
  public HighScoreTable highScores;
  public TypedSpawnQueue enemyPool;
  public FrameSet bangSheet;
  public FrameSet cameraSheet;
  public FrameSet coconutSheet;
  public FrameSet coffeeSheet;
  public FrameSet guardSheet;
  public FrameSet guitarSheet;
  public FrameSet gunSheet;
  public FrameSet haloSheet;
  public FrameSet bossBodySheet;
  public FrameSet bossGunSheet;
  public FrameSet bossHeadSheet;
  public FrameSet carrierSheet;
  public FrameSet netSheet;
  public FrameSet plasmaSheet;
  public FrameSet powerupSheet;
  public FrameSet rageMeterSheet;
  public FrameSet recordSheet;
  public FrameSet sandwichSheet;
  public FrameSet dollSheet;
  public FrameSet playerSheet;
  public FrameSet playerTintedSheet;
  public FrameSet bossHurtSheet;
  public BouncingActor shooter;
  public Elevator carrier;
  public ObstacleList obstacles;
  public TextBubble messageBox;
  public PatternSpawnQueue itemPool;
  public Animator frameAnimator = new Animator();
  public Animator rageMeterAnimator;
  public Hero spaceship;
  public ActorPool actorPool;
  public int powerupIconX;
  public int scrollOffsetY;
  public int sceneIndex;
  public boolean cheatsEnabled;
  public boolean invincible;
  public boolean menuOpen;
  public boolean musicOn;
  public short levelType;
  public int score;
  public byte nextLifeStep;
  public int lives;
  public int powerupIconY;
  public int level;
  public short comboCount;
  public int comboScore;
  public int comboTotal;
  public int maxCombo;
  public int maxComboScore;
  public int startScreen;
  public int frameCounter;
  public boolean continuing;
  public int shakeRange;
  public int pixelUnit;
  public int lizardQuota;
  public int lizardsLeft;
  public LizardSpawner lizardSpawner;
  public int[] slotValues = new int[6];
  public int bossY;
  public int playerTopY;
  int bannerY;
  public DigitRenderer largeDigits;
  public DigitRenderer smallDigits;
  public boolean newGame;
  public boolean levelFinished;
  public int poleHalfWidth;
  public Image titleImage;
  public Image poleImage;
  public Image poleTopImage;
  public Image bonusItemsImage;
  public Image canopyImage;
  public Image climberMeterImage;
  public Image clockImage;
  public Image bossImage;
  public Image levelMeterImage;
  public Image powerupIconImage;
  public Image softkeyImage;
  public Image timerCircleImage;
  public Image topArrowImage;
  /**
   * Off-screen image the size of the canvas, with its Graphics in backGraphics; both are null when
   * useBackBuffer was false at construction.
   */
  Image backBuffer = null;
  Graphics backGraphics = null;
  public boolean tutorialSeen;
  public boolean showTutorial;

  public GameContext(GameRoot gameRoot) {
    this.gameRoot = gameRoot;

    // Holds 123 single lines plus one joined text block at index 123, all filled by loadText.
    this.localizedText = new String[124];
    this.titleImage = null;
    this.continuing = false;
    this.tutorialSeen = false;
    this.showTutorial = false;
    this.musicOn = false;
    this.cheatsEnabled = false;
    this.invincible = false;
    this.startScreen = -1;
    this.resourceLoader = new RecordStorage();
    this.sound = new SoundManager();
    this.events = new EventDispatcher();
    loadSettings();
    loadText();
    this.smallFont = new BitmapFont("/font_lilo.png", "/font_lilo.dat");
    this.smallFontHeight = this.smallFont.getLineHeight();
    // useBackBuffer is read only here, so changing it later neither creates nor drops the back
    // buffer.
    if (useBackBuffer) {
      this.backBuffer = Image.createImage(getCanvasWidth(), getCanvasHeight());
      this.backGraphics = this.backBuffer.getGraphics();
    } else {
      this.backBuffer = null;
      this.backGraphics = null;
    }
    this.softkeyImage = ImageLoader.loadImage("/softkey.png");
    this.topArrowImage = ImageLoader.loadImage("/top_arrow.png");
    this.random = new SeededRandom();
    // Layout sizes follow the canvas. A 240 x 320 screen gives a tree top y of 46, a shake range
    // of 10 and a pixel unit of 3.
    this.treeTopY = (getCanvasHeight() + 4) / 7;
    this.shakeRange = getCanvasWidth() / 24;
    this.pixelUnit = getCanvasHeight() / 100;
    // Both factors are FixedPoint values, so FixedPoint.mul keeps the product in the same format.
    this.lizardSpeed = FixedPoint.mul(INITIAL_SPEED, FRAME_STEP);
    // Canvas height converted to fixed point so that the two layout scales below are fixed-point
    // quotients.
    int screenHeight = FixedPoint.toFixed(getCanvasHeight());
    this.layoutScaleA = FixedPoint.div(screenHeight, FixedPoint.fromParts(0, 1626));
    this.layoutScaleB = FixedPoint.div(screenHeight, FixedPoint.fromParts(0, 1258));
  }

  public final int getCanvasHeight() {
    // Reads the live canvas through the framework chain on every call, so the value follows the
    // canvas at that moment.
    return this.gameRoot.getFramework().getLoop().getCanvas().getHeight();
  }

  public final int getCanvasWidth() {
    return this.gameRoot.getFramework().getLoop().getCanvas().getWidth();
  }

  public final EventDispatcher getEvents() {
    return this.events;
  }

  public final RecordStorage getResourceLoader() {
    return this.resourceLoader;
  }

  public final SeededRandom getRandom() {
    return this.random;
  }

  final String getLocalizedText(int index) {
    return this.localizedText[index];
  }

  public final GameRoot getGameRoot() {
    return this.gameRoot;
  }

  public final SoundManager getSound() {
    return this.sound;
  }

  /**
   * The record holds the sound flag, tutorialSeen and showTutorial; the third flag is read only
   * when tutorialSeen is true, otherwise showTutorial is forced true. Without the record, sound is
   * off and the tutorial is shown.
   */
  private void loadSettings() {
    DataReader dr = null;
    if ((dr = this.resourceLoader.open("/settings.dat")) != null) {
      this.sound.setEnabled(dr.readBoolean());
      this.tutorialSeen = dr.readBoolean();
      this.showTutorial = this.tutorialSeen ? dr.readBoolean() : true;
    } else {
      this.sound.setEnabled(false);
      this.tutorialSeen = false;
      this.showTutorial = true;
      this.invincible = false;
    }
  }

  private void loadText() {
    DataReader dr = null;
    try {
      dr = this.resourceLoader.open("/lilo_text_en.txt");
    } catch (RuntimeException exc) {
      exc.printStackTrace();
    }
    // When open throws or returns null, every entry of localizedText stays null.
    if (dr != null) {
      for (int i = 0; i < 123; i++) {
        this.localizedText[i] = dr.readLine();
      }
      // the remaining lines form one text block, the fourth line gets the app version appended
      StringBuffer sb = new StringBuffer("");
      // The first line after the 123 single lines starts the block; each pass appends one line and
      // reads the next.
      String lineStr = dr.readLine();
      for (int j = 0; j < 3; j++) {
        sb.append(lineStr);
        sb.append('\n');
        lineStr = dr.readLine();
      }
      // The version comes from the MIDlet's MIDlet-Version property and is joined to the line with
      // one space.
      lineStr = new StringBuffer().append(lineStr).append(" ").append(this.getGameRoot().getFramework().getLoop().getMidlet().getAppProperty("MIDlet-Version")).toString();
      while (lineStr != null) {
        sb.append(lineStr);
        sb.append('\n');
        lineStr = dr.readLine();
      }
      this.localizedText[123] = sb.toString();
    }
  }

  /**
   * Always writes all three flags, the third even when tutorialSeen is false, in which case
   * loadSettings reads only the first two.
   */
  final void saveSettings() {
    DataWriter dw = new DataWriter();
    dw.writeBoolean(this.sound.isEnabled());
    dw.writeBoolean(this.tutorialSeen);
    dw.writeBoolean(this.showTutorial);
    RecordStorage.save("/settings.dat", dw);
  }

  /**
   * Moves current toward target by velocity times delta in FixedPoint math and clamps at target.
   * velocity acts as a speed, and its sign is flipped when target is below current. From 90 toward
   * 100 with a step of 25, the result 115 is clamped to 100. A zero velocity returns current
   * unchanged.
   */
  public static int stepToward(int current, int target, int velocity, int delta) {
    if (current == target) return target;
    if (velocity == 0) return current;
    if (current > target) {
      velocity *= -1;
    }
    int newVal = current + FixedPoint.mul(velocity, delta);
    if ((current > target && newVal < target) || (current < target && newVal > target)) return target;
    return newVal;
  }

  int lizardSpeed;
  /**
   * Built with FixedPoint.fromParts, so these constants are in the format that FixedPoint.mul and
   * div expect.
   */
  public static final int INITIAL_SPEED = FixedPoint.fromParts(100, 0);
  public static final int GRAVITY = FixedPoint.fromParts(500, 0);
  public static final int FRAME_STEP = FixedPoint.fromParts(1, 37);
  int layoutScaleA;
  int layoutScaleB;
  public static boolean useBackBuffer = true;
}
