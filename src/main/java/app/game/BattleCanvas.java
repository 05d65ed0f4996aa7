/*
 * Runs the whole game on one Nokia FullCanvas. A game thread in run calls tick for game logic and
 * then repaintFrame; the resulting paint call turns raw key events into per-frame edge masks,
 * draws the current mode through renderState, and then drops buffered key releases. The int screen
 * selects the mode (8 splash, 7 loading, 0 title, 1 play, 2 help, 3 credits, 4 result, 5 high
 * scores, 6 level select, 99 payment), and setScreen runs each mode's entry setup. During play the
 * level is a tile map held in a wrapping off-screen cache, with Sprite objects kept in Vectors for
 * enemies, flyers, effects and bullets, plus a boss state machine. Scores and the highest stage
 * reached persist in record stores, and every drawing helper uses the static graphics fields
 * stored by the most recent paint.
 */
package app.game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class BattleCanvas extends FullCanvas implements Runnable {

    private static final int STATE_MAX_MENU = 6;

    public static final int STATE_ARCHER = 3;

    public static final int TILE_SIZE = 7;

    public static final int STATE_SHIELD = 2;

    public static final int STATE_CROUCH = 4;

    public static final int STATE_HIT = 5;

    public static final int STATE_DEAD = 6;

    public static final int DIR_LEFT = 1;

    public static final int DIR_NONE = 0;

    private final int SLOT_THREE;

    private final int SLOT_ZERO;

    private final int SLOT_FIVE;

    private final int SLOT_FOUR;

    private final int SLOT_ONE;

    private final int SLOT_SEVEN;

    private final int SLOT_SIX;

    private final int SLOT_TWO;

    public static final int MENU_START = 0;

    public static final int MENU_EXIT = 5;

    public static final int MENU_HELP_ITEM = 1;

    public static final int MENU_NONE = 0;

    public static final int MENU_SECOND = 2;

    public static final int MENU_FOURTH = 4;

    public static final int MENU_THIRD = 3;

    private static int MAX_ENEMIES_ONE;

    private static int MAX_ENEMIES_TWO;

    public static final int KEY_ONE_FLAG = 1;

    public static final int KEY_TWO_FLAG = 2;

    public static final int KEY_NONE = 0;

    public static final int KEY_TWO = 2;

    public static final int KEY_FIVE = 5;

    public static final int KEY_ONE = 1;

    public static final int KEY_SIX = 6;

    public static final int KEY_ZERO = 0;

    public static final int KEY_THREE = 3;

    public static final int KEY_FOUR = 4;

    public static final int STAGE_NONE = 0;

    public static final int KEY_FLAG_THREE = 3;

    public static final int KEY_FLAG_ONE = 1;

    public static final int KEY_FLAG_FOUR = 4;

    public static final int KEY_FLAG_TWO = 2;

    public static final int KEY_FLAG_FIVE = 5;

    static final int DOWN_FLAG = 2;

    static final int LEFT_FLAG = 4;

    static final int RIGHT_FLAG = 8;

    static final int UP_FLAG = 1;

    /**
     * Bit that keyMask returns for key codes -5 and 32; with NUM5_FLAG it makes the fire button.
     */
    static final int FIRE_FLAG = 1048576;

    static final int LEFT_SOFT_FLAG = 16;

    static final int NUM0_FLAG = 131072;

    static final int NUM1_FLAG = 256;

    static final int NUM2_FLAG = 512;

    static final int NUM3_FLAG = 1024;

    static final int NUM4_FLAG = 2048;

    static final int NUM5_FLAG = 4096;

    static final int NUM6_FLAG = 8192;

    static final int NUM7_FLAG = 16384;

    static final int NUM8_FLAG = 32768;

    static final int NUM9_FLAG = 65536;

    static final int RIGHT_SOFT_FLAG = 32;

    static final int POUND_FLAG = 524288;

    /**
     * Bit that keyMask returns for key code 42, the '*' key; handleGameInput tests it to cycle the
     * player's weapon.
     */
    static final int STAR_FLAG = 262144;

    private final int ENEMY_SLOT_ONE;

    private final int ENEMY_SLOT_THREE;

    private final int ENEMY_SLOT_FIVE;

    private final int ENEMY_SLOT_TWO;

    private final int ENEMY_SLOT_FOUR;

    private final int ZERO_SLOT;

    private final int ONE_SLOT;

    private final int TWO_SLOT;

    private final int THREE_SLOT;

    private final int FOUR_SLOT;

    /**
     * One raw byte buffer per sprite resource, sized from dataSizes in the constructor and filled
     * by the load methods: slot 0 /hero.bin, 1 /enemy1.bin, 2 /effect_1.bin, 3 /shot.bin, 4
     * /enemy2.bin, 5 /boss.bin.
     */
    public static byte[][] spriteData = new byte[6][];

    private final int FRAME_THREE;

    private final int FRAME_ONE;

    private final int FRAME_FOUR;

    private final int FRAME_TWO;

    private final int FRAME_FIVE;

    private final int FRAME_ZERO;

    private final int FRAME_LIMIT;

    private final int FRAME_SEVEN;

    private final int FRAME_SIX;

    private final int FRAME_EIGHT;

    private final int FRAME_FOUR_ALT;

    private final int FRAME_TWO_ALT;

    private final int FRAME_ONE_ALT;

    private final int FRAME_ZERO_ALT;

    private final int FRAME_THREE_ALT;

    /**
     * A single 176-pixel row in DirectGraphics ARGB 4444 format; it exists only while flashScreen
     * runs and drawFlash stamps it down every screen row.
     */
    private short[] rowBuffer;

    /**
     * True only inside flashScreen's loop, which is what lets drawFlash draw the overlay during
     * those forced repaints.
     */
    private boolean flashing;

    /**
     * Built once by drawLevelSelect and reused for its scrolling stripes; each entry is the same
     * 4444 colour value.
     */
    private short[] darkRow;

    /**
     * Bounce offset for the title's arrow marks, cycling 0 to 10 and back to 0 in drawTitle.
     */
    private static byte blinkFrame;

    /**
     * Set by resetLevelState so that the next drawMap repaints the whole visible tile range into
     * the cache before drawing.
     */
    static boolean mapDirty;

    public static boolean paused;

    /**
     * Set when payment.sendToPhone returns non-zero; together with paymentCanceled it picks which
     * failure text drawPayment shows.
     */
    private boolean paymentFailed;

    /**
     * Marks the payment screen as the next-stage purchase (set by checkLevelEnd) instead of the
     * revive purchase; it changes both the texts and what a confirmed payment grants.
     */
    public boolean paymentCanceled;

    /**
     * False shows the confirmation page of the payment screen; true shows the failure or cancel
     * page.
     */
    private boolean paymentPending;

    private static boolean introDone;

    /**
     * Set when help is opened from the pause menu, so leaving help goes back to the paused game
     * instead of the title.
     */
    private boolean helpFromPause;

    /**
     * Off-screen tile cache; rebuilt by loadLevel after resetLevelState drops it, and drawn onto
     * the viewport by drawMap.
     */
    static Image mapBuffer;

    /**
     * Once set by the boss's death row, updateLevel does nothing further; updateResultKeys clears
     * it when leaving the result screen.
     */
    private static boolean levelCleared;

    public boolean bossDefeated;

    static final int ZERO_VALUE = 0;

    static final int MAP_OFFSET_Y = 40;

    public static Sprite boss;

    /**
     * Boss state rows: row 0 is used for stage 1 and row 1 for stage 4.
     */
    int[][] bossFrames;

    int[][] minionFrames;

    /**
     * Set by the level-select screen so that startLevel loads selectedLevel instead of level
     * 1; consumed and cleared there.
     */
    private boolean resumeRequested;

    /**
     * Tile edge in pixels; initCamera sets it to 8 and the cache sizes, tile lookups and ground
     * scans all depend on it.
     */
    static int cellSize;

    private int menuCursor;

    private String[] creditLines;

    /**
     * Pixel count the credits have scrolled; drawAbout increments it once per paint and
     * resetScroll zeroes it on entry.
     */
    public static short scrollOffset;

    /**
     * Byte count for each spriteData slot; each resource is read with one read call into a buffer
     * of exactly this size.
     */
    public static int[] dataSizes = {2648, 1397, 419, 4115, 271, 6193};

    protected static DirectGraphics directGraphics;

    static DirectGraphics directGraphicsAlt;

    static DirectGraphics directBuffer;

    /**
     * mapLeftTile, mapTopTile, mapRightTile and mapBottomTile record the tile range already
     * painted into mapBuffer; drawMap compares them with the camera's current range to find newly
     * exposed rows and columns.
     */
    static int mapRightTile;

    static int mapBottomTile;

    /**
     * Single row whose first value, 2, matches the slot filled from /effect_1.bin; every explosion
     * effect in the game is created from it.
     */
    int[][] effectFrames;

    private Vector effectList;

    /**
     * Enemy rows: index 1 is used for walkers and index 4 for enemies that drop in from above.
     */
    int[][] enemyFrames;

    private Vector enemyList;

    int[][] flyerFrames;

    private Vector flyerList;

    private static boolean exitRequested;

    /**
     * Holds /0.png to /27.png by index; entries left null by a failed load are retried lazily
     * through loadImage.
     */
    private static Image[] images;

    private static int frameCounter;

    private static int introCounter;

    protected static Font font;

    protected static int fontMode;

    protected static Graphics graphics;

    static Graphics bufferGraphics;

    static Graphics tileGraphics;

    public static Image[] animImages;

    /**
     * Stage countdown shown as two digits in the HUD: resetCountdown sets it to 99, countDown
     * lowers it, and stages 1 to 3 can only end once it reaches 0; a confirmed revive payment adds
     * 30, capped at 99.
     */
    private int continues;

    /**
     * Highlighted pause-menu row, 0 to 3, indexing menuItems.
     */
    private int menuIndex;

    private static String[] menuItems;

    private static int menuAnimFlag;

    /**
     * Shared by tick and the paused branch of updateGame; each path calls System.gc when it sees a
     * value above 10 and then restarts from 0.
     */
    static int gcCounter;

    /**
     * Help text wrapped into display lines; static, so the wrapping in drawHelp runs only the
     * first time help is drawn.
     */
    public static Vector helpLines;

    public static short helpScroll;

    private final String helpText = "\uff3b\u6e38\u620f\u63cf\u8ff0\uff3d\n    \u90a3\u70c8\u706b\u71c3\u70e7\u7684\u5c81\u6708\u91cc\uff0c\u6709\u591a\u5c11\u82f1\u96c4\u5012\u4e0b\uff0c\u53c8\u6709\u591a\u5c11\u82f1\u96c4\u7ad9\u8d77\u3002\u5c18\u5c01\u7684\u8bb0\u5fc6\u91cc\u662f\u5426\u503c\u5f97\u91cd\u6e29...\n\uff3b\u6e38\u620f\u89c4\u5219\uff3d\n    \u5728\u6f2b\u5929\u7684\u70ae\u706b\u4e2d\uff0c\u7a81\u7834\u91cd\u91cd\u963b\u6320\u5b8c\u6210\uff0c\u51fb\u8d25\u6700\u7ec8\u654c\u4eba\u3002\n\uff3b\u64cd\u4f5c\u6307\u5357\uff3d\n\u5411\u5de6\u79fb\u52a8\uff1a4\u952e;\n\u5411\u53f3\u79fb\u52a8\uff1a8\u952e;\n\u7ad9\u7acb\u5f00\u67aa\uff1a\u957f\u63095\u952e;\n\u5200\uff1a\u70b9\u63095\u952e;\n\u79fb\u52a8\u5f00\u67aa\uff1a5\u952e\u52a0\u884c\u8fdb\u65b9\u5411\u952e;\n \u5411\u4e0a\u5f00\u67aa\uff1a5\u952e\u52a0\u4e0a\u65b9\u5411\u952e;\n\u5207\u6362\u5b50\u5f39\uff1a*\u952e\n";

    Sprite player;

    int[][] heroFrames;

    int[][] shotFrames;

    /**
     * Eight scores in descending order, copied from the record store by loadHighScores when the
     * ranking screen opens.
     */
    private final int[] highScores;

    public int score;

    static Image tileImage;

    /**
     * Tiles per row of the current tile sheet, computed in loadLevel as sheet width divided by
     * cellSize; drawTile uses it to turn a tile index into sheet coordinates.
     */
    static int tilesPerRow;

    /**
     * An 8x8 mutable image used as scratch space by drawTile, so that a bottom-layer tile can be
     * copied and then drawn with flips.
     */
    static Image blankTile;

    Image splashImage;

    public static BattleCanvas instance;

    /**
     * Keys currently down, maintained by the key callbacks on the event thread as keyMask bits.
     */
    private static int keyHeldMask;

    /**
     * Ticks since start, raised once per loop in run; used for blinking and to pace held-fire
     * shots.
     */
    public static int tickCounter;

    private int mainMenuIndex;

    private int mainMenuCount;

    static short mapWidth;

    /**
     * Indexed [layer][row][col] with one short per tile; the last layer read from the file is the
     * collision layer.
     */
    public static short[][][] mapLayers;

    /**
     * After loadMap this is the number of layers that get drawn, and because the last layer is
     * excluded, it is also the index of the collision layer that getMapTile reads.
     */
    static byte layerCount;

    static short mapHeight;

    /**
     * When above 0, drawTitle shows images[3] in place of the menu label; updateMenuKeys sets it
     * to 4 on every menu key.
     */
    private static byte hintTimer;

    /**
     * Glyph order for the 14-pixel bitmap font in images[2]: the character at position i is drawn
     * from x = i*14, so every string passed to drawText must use only these characters.
     */
    static String fontChars;

    private int inLevelFlag;

    /**
     * Current level, 1 to 4; loadLevel assigns it and most update and draw methods branch on it.
     */
    private int stage;

    private int unusedCounter;

    /**
     * Number of ticks the boss's current leap lasts; the leap rows compare boss.tick against it.
     */
    public int attackInterval;

    /**
     * Progress of the title intro in drawTitle; each phase is a range of values, and the intro is
     * over once it reaches 404.
     */
    private static int introX;

    /**
     * keyHeldMask as it stood at the previous paint; updateKeyState compares against it to find
     * edges.
     */
    public static int keyState;

    /**
     * Keys that went up between the last two paints.
     */
    public static int keyReleasedMask;

    public static SmsPayment payment;

    /**
     * Keys that went down between the last two paints; the isKeyPressed tests read this, so a key
     * counts as pressed for exactly one tick.
     */
    public static int keyPressedMask;

    /**
     * Set while setScreen runs its entry setup; tick and renderState return early while it is
     * true.
     */
    private boolean changingScreen;

    private static Random random;

    /**
     * Releases of keys that were pressed and released before any paint saw them; clearKeyBuffer
     * applies them after that paint so that a quick tap still registers for one frame.
     */
    private static int keyBuffer;

    /**
     * Loading step counter for updateLoading; drawLoading fills one bar cell per step.
     */
    private int loadIndex;

    /**
     * Number of help lines that fit on screen, set by drawHelp as 160 divided by the font height;
     * -1 until help has been drawn.
     */
    public static int helpLineCount;

    static int mapLeftTile;

    static int mapTopTile;

    protected static final int SCREEN_WIDTH = 208;

    /**
     * Current mode, as listed for the class; changed through setScreen, or assigned directly where
     * the entry setup must be skipped.
     */
    private int screen;

    protected static final int SCREEN_HEIGHT = 176;

    public Image levelSelectImage;

    /**
     * Level chosen on the level-select screen, kept between 1 and maxLevel.
     */
    private int selectedLevel;

    /**
     * Highest level unlocked, read from the mission record when the level-select screen opens.
     */
    private int maxLevel;

    private Vector bulletList;

    private Sound sound;

    private byte[][] soundData;

    /**
     * Frames left on the splash screen; the constructor sets 37 and drawSplash lowers it by one
     * per paint.
     */
    private int splashTimer;

    /**
     * Tick counter between decrements of continues in countDown.
     */
    private int countdownTimer;

    /**
     * frameA and frameB are small animation phase counters shared by the HUD, the stage-2 backdrop
     * and the level-select stripes.
     */
    public int frameA;

    public int frameB;

    /**
     * Size of the wrapping tile cache in tiles, one tile larger than the 176x128 viewport in each
     * direction (23 columns by 17 rows at cellSize 8), so a newly exposed column or row never
     * lands on a tile that is still visible.
     */
    static int mapColumns;

    /**
     * Map viewport size in pixels; the viewport is drawn at y 40, below the top HUD strip.
     */
    public static int viewHeight;

    static int mapRows;

    public static int viewWidth;

    /**
     * World pixel of the viewport's top-left corner; cameraY stays 0 in the shown code, so only
     * horizontal scrolling occurs.
     */
    static int cameraX;

    static int cameraY;

    /**
     * Twenty points of the HUD pulse line, regenerated by drawHud every frame.
     */
    public int[] arcX;

    public int[] arcY;

    static {
        // Runs once at class load, before the constructor, so the pause labels, font, image array
        // and shared counters exist before anything is drawn.
        paused = false;
        tickCounter = 0;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        blinkFrame = 10;
        hintTimer = 0;
        fontChars = "\u97f3\u6548\u8bbe\u7f6e\u5e2e\u52a9\u96be\u5ea6\u6e38\u620f\u901f\u6309\u952e\u5f00\u59cb\u7ee7\u7eed\u4efb\u610f\u8fd4\u56de\u83dc\u5355\u9000\u51fa\u5173\u662f\u5426\u540d\u4eba\u5802\u4e8e";
        introX = 0;
        frameCounter = 0;
        introCounter = 0;
        introDone = false;
        // Pause-menu labels drawn with the bitmap font, so each character must appear in fontChars
        // or its 14-pixel cell stays blank.
        menuItems = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u8fd4\u56de\u83dc\u5355",
                "\u9000\u51fa\u6e38\u620f"};
        menuAnimFlag = 0;
        helpLines = null;
        helpScroll = 0;
        scrollOffset = 0;
        helpLineCount = -1;
        // Room for /0.png to /27.png; loadImages fills it in the constructor.
        images = new Image[28];
        gcCounter = 0;
        random = new Random();
        boss = null;
        blankTile = null;
        mapBuffer = null;
        cellSize = 8;
        // These viewport sizes feed initCamera's cache dimensions, so they must be set before the
        // constructor calls it.
        viewWidth = 176;
        viewHeight = 128;
        mapLayers = null;
        tileImage = null;
        animImages = new Image[6];
        MAX_ENEMIES_TWO = 5;
        MAX_ENEMIES_ONE = 5;
        levelCleared = false;
        fontMode = 0;
        exitRequested = false;
    }

    /**
     * Builds the canvas and loads everything the title needs; instance is assigned before
     * loadImages, loadSounds and initCamera because loadMap reaches resources through it.
     */
    public BattleCanvas() {
        SLOT_ZERO = 0;
        SLOT_ONE = 1;
        SLOT_TWO = 2;
        SLOT_THREE = 3;
        SLOT_FOUR = 4;
        SLOT_FIVE = 5;
        SLOT_SIX = 6;
        SLOT_SEVEN = 7;
        paymentFailed = false;
        paymentPending = false;
        paymentCanceled = false;
        screen = 0;
        changingScreen = false;
        FRAME_ZERO = 0;
        FRAME_ONE = 1;
        FRAME_TWO = 2;
        FRAME_THREE = 3;
        FRAME_FOUR = 4;
        FRAME_FIVE = 5;
        FRAME_SIX = 6;
        FRAME_SEVEN = 7;
        FRAME_EIGHT = 8;
        FRAME_LIMIT = 99;
        mainMenuIndex = 0;
        mainMenuCount = 6;
        ZERO_SLOT = 0;
        ENEMY_SLOT_ONE = 1;
        ENEMY_SLOT_TWO = 2;
        ENEMY_SLOT_THREE = 3;
        ENEMY_SLOT_FOUR = 4;
        ENEMY_SLOT_FIVE = 5;
        menuIndex = 0;
        helpFromPause = false;
        // Eight slots to match the eight records loadHighScoreRecords reads.
        highScores = new int[8];
        creditLines = new String[]{"\u70c8\u706b\u82f1\u96c4", "", "\u793a\u4f8b\u53d1\u884c\u5546",
                "\u793a\u4f8b\u516c\u53f8", "\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c", "",
                "\u5ba2\u670d\u7535\u8bdd", "000-00000000", "", "\u5ba2\u670dEmail", "service@publisher.example", "",
                "\u5f00 \u53d1 \u5546", "\u793a\u4f8b\u5f00\u53d1\u5546", "\u793a\u4f8b\u5de5\u4f5c\u5ba4",
                "", "\u5f00\u53d1\u7ec4", "", "\u9879\u76ee\u7ecf\u7406", "\u5f20\u4e09", "", "\u7b56\u5212",
                "\u674e\u56db", "", "\u7a0b\u5e8f", "\u5f20\u4e09", "", "\u7f8e\u672f\u8bbe\u8ba1",
                "\u738b\u4e94", "", "", "\u793a\u4f8b\u5f00\u53d1\u5546", "\u8363\u8a89\u51fa\u54c1", ""};
        menuCursor = 0;
        maxLevel = 1;
        selectedLevel = 1;
        resumeRequested = false;
        levelSelectImage = null;
        inLevelFlag = 0;
        player = null;
        // Rows handed to Sprite.setState; the first value of each table matches the spriteData
        // slot its resource is loaded into (0 hero, 1 enemy1, 3 shot, 4 enemy2, 5 boss), and the
        // second value counts up through the table.
        heroFrames = new int[][]{{0, 0, 4, 226, 100, 0, 0, 0, 0}, {0, 1, 4, 226, 100, 0, 0, 0, 0},
                {0, 2, 4, 226, 100, 0, 0, 0, 0}, {0, 3, 4, 226, 100, 0, 0, 0, 0}, {0, 4, 4, 226, 100, 0, 0, 0, 0}};
        enemyFrames = new int[][]{{1, 0, 4, 100, 100, 0, 0, 0, 0}, {1, 1, 4, 100, 100, 0, 0, 0, 0},
                {1, 2, 4, 100, 100, 0, 0, 0, 0}, {1, 3, 4, 100, 100, 0, 0, 0, 0}, {1, 4, 4, 100, 100, 0, 0, 0, 0},
                {1, 5, 4, 100, 100, 0, 0, 0, 0}};
        effectFrames = new int[][]{{2, 0, 4, 100, 100, 0, 0, 0, 0}};
        // Shot rows: updatePlayer uses indexes 0 to 2 for sideways shots by weapon and
        // weapon + 3 (3 to 5) for upward shots.
        shotFrames = new int[][]{{3, 0, 4, 226, 100, 0, 0, 0, 0}, {3, 1, 4, 226, 100, 0, 0, 0, 0},
                {3, 2, 4, 226, 100, 0, 0, 0, 0}, {3, 3, 4, 226, 100, 0, 0, 0, 0}, {3, 4, 4, 226, 100, 0, 0, 0, 0},
                {3, 5, 4, 226, 100, 0, 0, 0, 0}};
        flyerFrames = new int[][]{{4, 0, 4, 100, 100, 0, 0, 0, 0}, {4, 1, 4, 100, 100, 0, 0, 0, 0},
                {4, 2, 4, 100, 100, 0, 0, 0, 0}};
        bossFrames = new int[][]{{5, 0, 4, 226, 100, 0, 0, 0, 0}, {5, 1, 4, 226, 100, 0, 0, 0, 0},
                {5, 2, 4, 226, 100, 0, 0, 0, 0}, {5, 3, 4, 226, 100, 0, 0, 0, 0}, {5, 4, 4, 226, 100, 0, 0, 0, 0},
                {5, 5, 4, 226, 100, 0, 0, 0, 0}, {5, 6, 4, 226, 100, 0, 0, 0, 0}, {5, 7, 4, 226, 100, 0, 0, 0, 0}};
        minionFrames = new int[][]{{6, 0, 4, 100, 100, 0, 0, 0, 0}};
        attackInterval = 0;
        bossDefeated = false;
        darkRow = null;
        continues = 0;
        countdownTimer = 0;
        frameA = 0;
        frameB = 0;
        score = 0;
        arcX = new int[20];
        arcY = new int[20];
        stage = 0;
        ONE_SLOT = 1;
        TWO_SLOT = 2;
        THREE_SLOT = 3;
        FOUR_SLOT = 4;
        splashTimer = 37;
        splashImage = null;
        loadIndex = 0;
        flyerList = new Vector();
        enemyList = new Vector();
        effectList = new Vector();
        bulletList = new Vector();
        FRAME_ZERO_ALT = 0;
        FRAME_ONE_ALT = 1;
        FRAME_TWO_ALT = 2;
        FRAME_THREE_ALT = 3;
        FRAME_FOUR_ALT = 4;
        // A tone-type Sound instance that playSound re-initialises with a sound clip before each
        // playback.
        sound = new Sound(1, 100L);
        instance = this;
        payment = new SmsPayment();
        // Images, sounds and the tile cache size are prepared here, while the sprite data itself
        // is read later, step by step, on the loading screen.
        loadImages();
        loadSounds();
        initCamera();
        // Allocates each sprite buffer at its fixed size; the load methods read into these arrays
        // and never reallocate them.
        for (byte i = 0; i < spriteData.length; i++) {
            spriteData[i] = new byte[dataSizes[i]];
        }
        // Starts on the splash screen; drawSplash later switches to loading (7), and updateLoading
        // then switches to the title.
        screen = 8;
        splashTimer = 37;
        introX = 0;
    }

    /**
     * Overlays the current rowBuffer colour on every screen row; it is called last in renderGame,
     * so it covers the map, sprites and HUD alike.
     */
    private void drawFlash() {
        if (flashing) {
            // The clip is reset to the full 176x208 screen because earlier draws in the same paint
            // leave smaller clips behind.
            graphics.setClip(0, 0, 176, 208);
            for (int i = 0; i < 208; i++) {
                directGraphics.drawPixels(rowBuffer, true, 0, 176, 0, i, 176, 1, 0, 4444);
            }
        }
    }

    // Fades the screen through a colour, one alpha step per repaint.
    private void flashScreen(int color, int direction) {
        // A fresh row buffer each call; it is released at the end and System.gc is called, since
        // memory is tight on these devices.
        rowBuffer = new short[176];
        flashing = true;
        // direction 1 walks the alpha nibble 0 to 15 (fade to the colour) and -1 walks 15 to 0
        // (fade back out); the loop stops once the value leaves 0..15, giving 16 frames in either
        // case.
        for (short brightness = (short) (direction > 0 ? 0 : 15); brightness <= 15 && brightness >= 0; brightness += direction) {
            // Alpha sits in the top 4 bits of the 4444 pixel, so brightness 15 with colour 0 gives
            // 0xF000, opaque black.
            short fullColor = (short) (brightness << 12 | color);
            for (int col = 0; col < 176; col++) {
                rowBuffer[col] = fullColor;
            }
            // repaintFrame blocks until paint has finished, so each alpha step is really shown
            // before the next one; flashScreen is called from the game thread inside tick.
            repaintFrame();
        }
        flashing = false;
        rowBuffer = null;
        System.gc();
    }

    /**
     * Shifts the origin 40 pixels down so the map viewport sits below the top HUD strip, then
     * restores it for the later draws.
     */
    private final void drawScene() {
        graphics.translate(0, MAP_OFFSET_Y);
        drawMap(graphics);
        graphics.translate(0, -MAP_OFFSET_Y);
    }

    /**
     * Draws the boss, if one exists, converting world coordinates to screen coordinates with the
     * camera position and the 40-pixel HUD offset.
     */
    private final void drawBoss() {
        if (boss == null) {
            return;
        }
        boss.render(boss.posX - cameraX, boss.posY + MAP_OFFSET_Y - cameraY, true);
    }

    /**
     * Fills spriteData[5] from /boss.bin with a single read and then builds the Sprite table for
     * slot 5; a failure is only printed, leaving the buffer as it was.
     */
    private final void loadBossData() {
        InputStream input = openResource("/boss.bin");
        try {
            input.read(spriteData[5]);
            Sprite.loadTable(5, 5, 5);
            input.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drives the boss through its rows once per tick in stages 1 and 4: row 0 idles, row 1 leads
     * into a leap, rows 2 and 4 are leaps, row 3 is the ground phase that picks the next leap and
     * hurts the player on contact, rows 5 and 6 are hit reactions, and row 7 is the death sequence
     * that ends the game with a win.
     */
    private final void updateLevel() {
        if (levelCleared) {
            return;
        }
        // The first call after the boss was cleared only creates it and returns, so its behaviour
        // starts on the following tick.
        if (boss == null) {
            boss = new Sprite();
            if (stage == 1) {
                boss.setState(bossFrames[0]);
                boss.setPosition(mapWidth * cellSize - 50, 30);
            } else {
                boss.setState(bossFrames[1]);
                boss.setPosition(cameraX + 88, boss.posY);
            }
            return;
        }
        switch (boss.currentRow) {
            case 0:
                boss.advance();
                break;
            case 1:
                boss.advance();
                if (boss.isAnimationEnd()) {
                    setActorState(boss, 2);
                    // The leap is timed to cover the horizontal distance to the player at 4 pixels
                    // per tick, but never in fewer ticks than the row's step count. For example, a
                    // distance of 120 gives 30 ticks; a distance of 20 with a step count of 8
                    // gives 8 ticks at 20/8 = 2 pixels per tick.
                    int distance = Math.abs(boss.posX - player.posX);
                    boss.speedX = 4;
                    attackInterval = distance / boss.speedX;
                    if (attackInterval < boss.getStepCount()) {
                        attackInterval = boss.getStepCount();
                        boss.speedX = (short) (distance / attackInterval);
                    }
                    // Vertical speed per tick is 40 spread over the leap, so a 30-tick leap moves
                    // 40/30 = 1 pixel per tick.
                    boss.speedY = (short) (40 / attackInterval);
                    boss.tick = 0;
                }
                break;
            case 2:
                if (!boss.isAnimationEnd()) {
                    boss.advance();
                }
                // The first half of the leap moves in direction 4 and the second half in direction
                // 5; with an odd interval such as 31, ticks 0 to 14 use 4, ticks 15 to 29 use 5,
                // and tick 30 moves in direction 0 with no vertical step.
                if (boss.tick < attackInterval / 2) {
                    boss.moveDirection = 4;
                    boss.move(boss.speedX, boss.speedY);
                } else if (boss.tick < attackInterval / 2 * 2) {
                    boss.moveDirection = 5;
                    boss.move(boss.speedX, boss.speedY);
                } else {
                    boss.speedY = 0;
                    boss.moveDirection = 0;
                    boss.move(boss.speedX, boss.speedY);
                }
                boss.tick++;
                if (boss.tick == attackInterval) {
                    boss.tick = 0;
                    // active is set when the player hits the boss, so a hit during a leap plays a
                    // reaction row (6 if the player is to the right, otherwise 5) once the leap
                    // ends, and clears the flag so the boss can be hit again.
                    if (boss.active) {
                        boss.active = false;
                        if (player.posX > boss.posX) {
                            boss.setRow(6);
                        } else {
                            boss.setRow(5);
                        }
                    } else {
                        setActorState(boss, 3);
                    }
                }
                break;
            case 3:
                // Once the boss's y exceeds the ground y by more than 16 and its animation has
                // finished, it chooses a new leap; otherwise the else branch keeps stepping it
                // with direction 3.
                if (boss.posY - groundYFor(boss) > 16 && boss.isAnimationEnd()) {
                    // 88 is the middle of the 176-pixel view: from the right half the boss leaps
                    // toward screen x 0 in row 2, and from the left half toward x 176 in row 4.
                    if (boss.posX - cameraX > 88) {
                        setActorState(boss, 2);
                        int targetX = 0;
                        // randomInt is inclusive, so values 71 to 100 (30 of 101) aim the leap at
                        // the player's screen x instead of the edge.
                        if (randomInt(0, 100) > 70) {
                            targetX = player.posX - cameraX;
                        }
                        int distance = Math.abs(boss.posX - cameraX - targetX);
                        boss.speedX = 4;
                        attackInterval = distance / boss.speedX;
                        if (attackInterval < boss.getStepCount()) {
                            attackInterval = boss.getStepCount();
                            boss.speedX = (short) (distance / attackInterval);
                        }
                        // Ground leaps use 200 instead of 40 as the vertical total; a 25-tick leap
                        // gives 200/25 = 8 pixels per tick.
                        boss.speedY = (short) (200 / attackInterval);
                        boss.tick = 0;
                    } else {
                        int targetX = 176;
                        if (randomInt(0, 100) < 30) {
                            targetX = player.posX - cameraX;
                        }
                        setActorState(boss, 4);
                        int distance = Math.abs(boss.posX - cameraX - targetX);
                        boss.speedX = 4;
                        attackInterval = distance / boss.speedX;
                        if (attackInterval < boss.getStepCount()) {
                            attackInterval = boss.getStepCount();
                            boss.speedX = (short) (distance / attackInterval);
                        }
                        boss.speedY = (short) (200 / attackInterval);
                        boss.tick = 0;
                    }
                } else {
                    if (!boss.isAnimationEnd()) {
                        boss.advance();
                    }
                    boss.moveDirection = 3;
                    // Within 16 pixels of the ground y it moves 16 pixels in direction 3;
                    // otherwise it snaps to the ground y.
                    if (boss.posY - groundYFor(boss) <= 16) {
                        boss.move(0, 16);
                    } else {
                        boss.posY = (short) groundYFor(boss);
                    }
                }
                // Contact hurts only a player who is not already being knocked back
                // (player.active), so one touch costs 30 once instead of every tick of overlap.
                if (boss.overlaps(player) && !player.active) {
                    player.active = true;
                    setActorState(player, 5);
                    // Knock-back setup read by updatePlayer's row-5 branch: vertical speed starts
                    // at -20 and gains 5 per tick, and the horizontal speed is 4, pushing the
                    // player away from the boss.
                    player.speedY = -20;
                    player.gravity = 5;
                    player.speedX = 4;
                    if (boss.posX > player.posX) {
                        player.moveDirection = 0;
                    } else {
                        player.moveDirection = 1;
                    }
                    // speedLimit is the player's health, drawn by drawHud as a bar where 200 fills
                    // 72 pixels; at 0 or below the game switches to the payment screen (99) to
                    // offer a revive.
                    player.speedLimit -= 30;
                    if (player.speedLimit <= 0) {
                        screen = 99;
                        return;
                    }
                }
                break;
            case 4:
                if (!boss.isAnimationEnd()) {
                    boss.advance();
                }
                // Mirror of the row-2 leap, using directions 6 and 7 and a final direction 1 step.
                if (boss.tick < attackInterval / 2) {
                    boss.moveDirection = 6;
                    boss.move(boss.speedX, boss.speedY);
                } else if (boss.tick < attackInterval / 2 * 2) {
                    boss.moveDirection = 7;
                    boss.move(boss.speedX, boss.speedY);
                } else {
                    boss.speedY = 0;
                    boss.moveDirection = 1;
                    boss.move(boss.speedX, boss.speedY);
                }
                boss.tick++;
                if (boss.tick == attackInterval) {
                    boss.tick = 0;
                    if (boss.active) {
                        boss.active = false;
                        if (player.posX > boss.posX) {
                            boss.setRow(6);
                        } else {
                            boss.setRow(5);
                        }
                    } else {
                        setActorState(boss, 3);
                    }
                }
                break;
            // Hit reactions play once and then return to the ground phase.
            case 5:
            case 6:
                boss.advance();
                if (boss.isAnimationEnd()) {
                    setActorState(boss, 3);
                }
                break;
            case 7: {
                boss.advance();
                // Each tick of the death row adds an explosion within 10 pixels of the boss, so
                // explosions pile up until the animation ends.
                Sprite effect = new Sprite();
                effect.setState(effectFrames[0]);
                effect.setPosition(boss.posX + randomInt(-10, 10), boss.posY + randomInt(-10, 10) - 8);
                setActorState(effect, 0);
                addEffect(effect);
                // The win ends the game through the result screen; levelCleared then stops further
                // boss updates, and bossDefeated selects the win picture in drawResult.
                if (boss.isAnimationEnd()) {
                    menuAnimFlag = 0;
                    setScreen(4);
                    levelCleared = true;
                    bossDefeated = true;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Clears every key mask so that no press, hold or buffered release carries over; updatePlayer
     * calls it when a shooting pose ends.
     */
    public void clearKeys() {
        keyState = 0;
        keyHeldMask = 0;
        keyPressedMask = 0;
        keyBuffer = 0;
        keyReleasedMask = 0;
    }

    /**
     * Draws the looping credits, scrolling one pixel per paint. lineH is the font height plus 4;
     * the first five rows stay empty while index is negative, and index wraps modulo
     * creditLines.length so the list repeats. For example, with lineH 16, numLines is 167/16 = 10,
     * and at scrollOffset 0 rows 0 to 4 are blank and row 5 shows the first line.
     */
    private final void drawAbout() {
        drawFrame(graphics, "\u5173\u4e8e", false);
        int lineH = graphics.getFont().getHeight() + 4;
        int index = scrollOffset / lineH - 5;
        int numLines = 167 / lineH;
        graphics.setClip(0, 25, 176, 197);
        for (int i = 0; i < numLines; i++) {
            // The row position subtracts scrollOffset % lineH, so lines move up by one pixel per
            // paint and jump back by one whole row when the index advances.
            int yOffset = 30 + i * lineH + (11 - scrollOffset % lineH);
            // Lines inside y 35 to 175 are white and those near the edges grey, which dims text as
            // it enters and leaves.
            if (yOffset >= 35 && yOffset <= 175) {
                graphics.setColor(0xffffff);
            } else {
                graphics.setColor(0x808080);
            }
            if (index >= 0) {
                index %= creditLines.length;
                graphics.drawString(creditLines[index], (176 - graphics.getFont().stringWidth(creditLines[index])) >> 1, yOffset, 0);
            }
            index++;
        }
        scrollOffset++;
        drawSoftKeys(graphics, true, false, 1);
    }

    private final void resetScroll() {
        scrollOffset = 0;
    }

    /**
     * The right soft key returns the credits screen to the title.
     */
    private final void updateAboutKeys() {
        if (isKeyPressed(RIGHT_SOFT_FLAG, true)) {
            setScreen(0);
        }
    }

    private final void updateAbout() {
        updateAboutKeys();
    }

    /**
     * Clips to the target rectangle and offsets the image so that its pixel (srcX, srcY) lands at
     * (targetX, targetY).
     */
    protected static void drawImageClipped(Image srcImage, Graphics g, int srcX, int srcY, int w, int h, int targetX, int targetY) {
        g.setClip(targetX, targetY, w, h);
        g.clipRect(targetX, targetY, w, h);
        g.drawImage(srcImage, targetX - srcX, targetY - srcY, 20);
    }

    // Draws the visible part of the wrapping tile cache, redrawing newly exposed tile rows and columns first.
    protected void drawMap(Graphics g) {
        // Tile range the camera covers now; for example, cameraX 200 gives tiles 25 to 47 with
        // cellSize 8.
        int curLeftTile = cameraX / cellSize;
        int curTopTile = cameraY / cellSize;
        int curRightTile = (cameraX + viewWidth) / cellSize;
        int curBottomTile = (cameraY + viewHeight) / cellSize;
        if (mapDirty) {
            mapDirty = false;
            refreshMapCache(cameraX, cameraY);
        }
        // Only columns that have just come into view are painted into the cache, to its right or
        // left side; the recorded range then moves with the camera.
        if (curLeftTile != mapLeftTile || curRightTile != mapRightTile) {
            if (curRightTile > mapRightTile) {
                drawMapRegion(mapRightTile + 1, curTopTile, curRightTile, curBottomTile);
            } else if (curLeftTile < mapLeftTile) {
                drawMapRegion(curLeftTile, curTopTile, mapLeftTile - 1, curBottomTile);
            }
            mapLeftTile = curLeftTile;
            mapRightTile = curRightTile;
        }
        if (curTopTile != mapTopTile || curBottomTile != mapBottomTile) {
            if (curTopTile > mapTopTile) {
                drawMapRegion(curLeftTile, mapBottomTile + 1, curRightTile, curBottomTile);
            } else if (curTopTile < mapTopTile) {
                drawMapRegion(curLeftTile, curTopTile, curRightTile, mapTopTile - 1);
            }
            mapTopTile = curTopTile;
            mapBottomTile = curBottomTile;
        }
        // The camera position modulo the cache size gives where the view starts inside the
        // wrapping cache. If the end position wraps past the start, the view is drawn in two
        // pieces on that axis, or four when both axes wrap.
        int tx = cameraX % (mapColumns * cellSize);
        int ty = cameraY % (mapRows * cellSize);
        int bx = (cameraX + viewWidth) % (mapColumns * cellSize);
        int by = (cameraY + viewHeight) % (mapRows * cellSize);
        // For example, with a 184-pixel cache, cameraX 200 gives tx 16 and bx 376 % 184 = 8; since
        // tx is not less than bx the view wraps, so 168 pixels come from x 16 and the last 8 from
        // x 0.
        int part1 = tx < bx ? 1 : 0;
        int part2 = ty < by ? 1 : 0;
        if (part1 != 0 && part2 != 0) {
            drawImageClipped(mapBuffer, g, tx, ty, viewWidth, viewHeight, 0, 0);
        } else if (part2 != 0) {
            int w = mapColumns * cellSize - tx;
            drawImageClipped(mapBuffer, g, tx, ty, w, viewHeight, 0, 0);
            drawImageClipped(mapBuffer, g, 0, ty, bx, viewHeight, w, 0);
        } else if (part1 != 0) {
            int h = mapRows * cellSize - ty;
            drawImageClipped(mapBuffer, g, tx, ty, viewWidth, h, 0, 0);
            drawImageClipped(mapBuffer, g, tx, 0, viewWidth, by, 0, h);
        } else {
            int w = mapColumns * cellSize - tx;
            int h = mapRows * cellSize - ty;
            drawImageClipped(mapBuffer, g, tx, ty, w, h, 0, 0);
            drawImageClipped(mapBuffer, g, 0, ty, bx, h, w, 0);
            drawImageClipped(mapBuffer, g, tx, 0, w, by, 0, h);
            drawImageClipped(mapBuffer, g, 0, 0, bx, by, w, h);
        }
    }

    /**
     * Paints one cached tile. Bit 0x4000 of the tile value selects DirectGraphics FLIP_HORIZONTAL
     * (0x2000) and bit 0x2000 selects FLIP_VERTICAL (0x4000), the low 13 bits index the tile
     * sheet, and -1 means nothing is drawn.
     */
    protected static void drawTile(Graphics g, int tile, int x, int y, int layer) {
        int disp = 0;
        if ((tile & 0x4000) != 0) {
            disp |= 0x2000;
        }
        if ((tile & 0x2000) != 0) {
            disp |= 0x4000;
        }
        if (tile == -1) {
            return;
        }
        // Sheet position from the index; with 8 tiles per row, index 10 maps to x 16, y 8.
        int index = tile & 0x1fff;
        int tx = index % tilesPerRow * cellSize;
        int ty = index / tilesPerRow * cellSize;
        g.setClip(x, y, cellSize, cellSize);
        g.clipRect(x, y, cellSize, cellSize);
        // Bottom-layer tiles are copied into the opaque blankTile first, so they overwrite the
        // cache cell completely and leave nothing of the tile that was there before; upper layers
        // are drawn straight from the sheet and keep its transparency.
        if (layer == 0) {
            tileGraphics.drawImage(tileImage, -tx, -ty, 20);
            if (disp == 0) {
                g.drawImage(blankTile, x, y, 20);
            } else {
                DirectUtils.getDirectGraphics(g).drawImage(blankTile, x, y, 20, disp);
            }
        } else if (disp == 0) {
            g.drawImage(tileImage, x - tx, y - ty, 20);
        } else {
            // DirectGraphics flips the whole sheet, so the source position is mirrored too: in a
            // 64-pixel-wide sheet, the tile at x 8 is found at 64 - 8 - 8 = 48 once flipped.
            if ((disp & 0x2000) != 0) {
                tx = tileImage.getWidth() - tx - cellSize;
            }
            if ((disp & 0x4000) != 0) {
                ty = tileImage.getHeight() - ty - cellSize;
            }
            DirectUtils.getDirectGraphics(g).drawImage(tileImage, x - tx, y - ty, 20, disp);
        }
    }

    /**
     * Draws the soft-key labels along the bottom row at y 190: the back label on the right and the
     * select label on the left.
     */
    void drawSoftKeys(Graphics g, boolean backKey, boolean selectKey, int leftDummy) {
        g.setClip(0, 74, 176, 208);
        if (backKey) {
            g.drawString("\u8fd4\u56de", 137, 190, 20);
        }
        if (selectKey) {
            g.drawString("\u9009\u62e9", 8, 190, 20);
        }
    }

    /**
     * Copies a width x height area starting at (srcX, srcY) of src to (destX, destY), clipped to
     * the 176x208 screen, and afterwards restores the caller's clip. Because it uses setClip
     * rather than clipRect, it can draw outside a narrower clip the caller had set.
     */
    public void drawRegion(Graphics g, Image src, int destX, int destY, int srcX, int srcY, int width, int height) {
        short clipX = (short) g.getClipX();
        short clipY = (short) g.getClipY();
        short clipW = (short) g.getClipWidth();
        short clipH = (short) g.getClipHeight();
        short cx = (short) destX;
        short cy = (short) destY;
        short cwidth = (short) width;
        short cheight = (short) height;
        // Trims the part that would fall off the right or bottom screen edge; for example, destX
        // 160 with width 30 is cut to 16.
        if (destX + cwidth > 176) {
            cwidth = (short) (176 - destX);
        }
        if (destY + cheight > 208) {
            cheight = (short) (208 - destY);
        }
        g.setClip(cx, cy, cwidth, cheight);
        g.drawImage(src, destX - srcX, destY - srcY, 0);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // Same as drawRegion, mirrored vertically.
    public static void drawRegionFlipV(Graphics g, Image srcImg, int x, int y, int srcX, int srcY, int width, int height) {
        short prevX = (short) g.getClipX();
        short prevY = (short) g.getClipY();
        short prevW = (short) g.getClipWidth();
        short prevH = (short) g.getClipHeight();
        short minX = (short) x;
        short minY = (short) y;
        short maxX = (short) width;
        short maxY = (short) height;
        if (x + maxX > 176) {
            maxX = (short) (176 - x);
        }
        if (y + maxY > 208) {
            maxY = (short) (208 - y);
        }
        int dx = x - srcX;
        int dy = y - srcY;
        g.setClip(minX, minY, maxX, maxY);
        DirectUtils.getDirectGraphics(g).drawImage(srcImg, dx, dy, 0, 16384);
        g.setClip(prevX, prevY, prevW, prevH);
    }

    // Same as drawRegion, mirrored horizontally.
    public static void drawRegionFlipH(Graphics g, Image srcImg, int x, int y, int srcX, int srcY, int width, int height) {
        short prevX = (short) g.getClipX();
        short prevY = (short) g.getClipY();
        short prevW = (short) g.getClipWidth();
        short prevH = (short) g.getClipHeight();
        short minX = (short) x;
        short minY = (short) y;
        short maxX = (short) width;
        short maxY = (short) height;
        if (x + maxX > 176) {
            maxX = (short) (176 - x);
        }
        if (y + maxY > 208) {
            maxY = (short) (208 - y);
        }
        int dx = x - srcX;
        int dy = y - srcY;
        g.setClip(minX, minY, maxX, maxY);
        DirectUtils.getDirectGraphics(g).drawImage(srcImg, dx, dy, 0, 8192);
        g.setClip(prevX, prevY, prevW, prevH);
    }

    /**
     * Draws the dark panel used by the help, credits and ranking screens, with scanline stripes
     * and a title tab centred at x 88 holding title in the bitmap font.
     */
    public void drawFrame(Graphics g, String title, boolean bottomPanel) {
        int statusH = 5;
        g.setClip(0, 0, 176, 208);
        g.setColor(743021);
        g.fillRect(0, 0, 176, 208);
        g.setColor(15954);
        for (int i = 0; i < 208; i += 2) {
            g.drawLine(0, i, 176, i);
        }
        g.setColor(31, 32, 54);
        g.fillRect(5, 8, 166, 208 - statusH - 8);
        g.setColor(88, 89, 115);
        g.drawRect(5, 8, 166, 208 - statusH - 8);
        for (int i = 9; i < 208 - statusH - 1; i += 2) {
            g.drawLine(6, i, 170, i);
        }
        g.setColor(0);
        g.drawRect(6, 9, 164, 208 - statusH - 10);
        if (bottomPanel) {
            g.setColor(31, 32, 54);
            g.fillRect(5, 208 - statusH + 5, 166, statusH - 10);
            g.setColor(88, 89, 115);
            g.drawRect(5, 208 - statusH + 5, 166, statusH - 10);
            for (int i = 208 - statusH + 6; i <= 203; i += 2) {
                g.drawLine(6, i, 170, i);
            }
            g.setColor(0);
            g.drawRect(6, 208 - statusH + 6, 164, statusH - 12);
        }
        // The tab width is fixed: 86 is even, so 6 is added, giving 92 pixels from x 42 to 134.
        int titWidth = 86;
        if (titWidth % 2 != 0) {
            titWidth += 7;
        } else {
            titWidth += 6;
        }
        int halfWidth = titWidth / 2;
        g.setColor(31, 32, 54);
        g.fillRect(88 - halfWidth, 3, titWidth, 13);
        g.setColor(88, 89, 115);
        for (int i = 4; i < 15; i += 2) {
            g.drawLine(88 - halfWidth, i, 88 + halfWidth, i);
        }
        g.drawRect(88 - halfWidth - 1, 2, titWidth + 2, 14);
        g.setColor(0);
        g.drawRect(88 - halfWidth, 3, titWidth, 12);
        g.setColor(0xFFFFFF);
        if (title != null) {
            g.setClip(0, 0, 176, 30);
            g.setColor(0xFFFFFF);
            // x 74 centres a two-glyph title, 28 pixels wide, on x 88.
            drawText(g, 74, 6, title, fontChars, images[2]);
        }
    }

    // Draws every module of one sprite frame, applying per-module flip and rotation flags.
    public static void drawSprite(Image img, int xPos, int yPos, byte[] frameData, short[][] clipRects, boolean flipX, boolean flipY, boolean clipToView) {
        // Frame layout in frameData: byte 0 is a count n, followed by 4n bytes, one byte, four
        // bytes, then the module count at index 1+4n+5, and then four bytes per module (module
        // index, flags, dx, dy). With n = 2 the count is at index 14 and the first module starts
        // at 15.
        int regionY = 0;
        byte limit = frameData[1 + 4 * frameData[0] + 1 + 4];
        for (int i = 0; i < limit; i++) {
            int offset = 1 + 4 * frameData[0] + 1 + 1 + 4 + i * 4;
            byte flags = frameData[offset + 1];
            int index = frameData[offset + 0];
            // Module indexes are unsigned bytes, so -1 stands for 255.
            if (index < 0) {
                index += 256;
            }
            int curClipX = clipRects[index][0];
            int curClipY = clipRects[index][1];
            int curClipWidth = clipRects[index][2];
            int curClipHeight = clipRects[index][3];
            // Module flags combine with the frame's flips: bit 0 toggles horizontal flip, bit 1
            // vertical flip, and bit 2 selects a 270-degree rotation.
            boolean curFlipX = (flags & 0x01) != 0 ? !flipX : flipX;
            boolean curFlipY = (flags & 0x02) != 0 ? !flipY : flipY;
            int drawX = flipX ? xPos - frameData[offset + 2] : xPos + frameData[offset + 2];
            int drawY = flipY ? yPos - frameData[offset + 3] : yPos + frameData[offset + 3];
            int trans = 0;
            boolean swapCoords = (flags & 0x04) != 0;
            int imgWidth = img.getWidth();
            int imgHeight = img.getHeight();
            // For a rotated module the source rectangle is mapped into the rotated sheet's
            // coordinates (x becomes imageHeight - y - h, and width and height swap), and the
            // sheet's sizes swap as well, so the flips that follow use rotated dimensions; 0x10e
            // is DirectGraphics ROTATE_270.
            if (swapCoords) {
                int tmp = curClipX;
                curClipX = imgHeight - curClipY - curClipHeight;
                curClipY = tmp;
                tmp = curClipWidth;
                curClipWidth = curClipHeight;
                curClipHeight = tmp;
                tmp = imgWidth;
                imgWidth = imgHeight;
                imgHeight = tmp;
                drawX += curFlipX ? curClipWidth : -curClipWidth;
                trans |= 0x10e;
            }
            if (curFlipX) {
                curClipX = imgWidth - curClipX - curClipWidth;
                trans |= 0x2000;
                drawX -= curClipWidth;
            }
            if (curFlipY) {
                curClipY = imgHeight - curClipY - curClipHeight;
                trans |= 0x4000;
                drawY -= curClipHeight;
            }
            // Modules lying completely off the 176x208 screen are skipped; a module reaching above
            // regionY, 0 here, has its top trimmed.
            if (drawY + curClipHeight >= regionY && drawY < 208 && drawX + curClipWidth >= 0 && drawX < 176) {
                if (drawY < regionY) {
                    curClipY += regionY - drawY;
                    curClipHeight -= regionY - drawY;
                    drawY = regionY;
                }
                // With clipToView the module is also cut off at y 157, the top of the bottom HUD
                // panel.
                if (!clipToView) {
                    graphics.setClip(drawX, drawY, curClipWidth, curClipHeight);
                    graphics.clipRect(drawX, drawY, curClipWidth, curClipHeight);
                } else {
                    int clipX = drawX;
                    int clipY = drawY;
                    int clipW = curClipWidth;
                    int clipH = 157 - drawY;
                    if (curClipHeight < clipH) {
                        clipH = curClipHeight;
                    }
                    graphics.setClip(clipX, clipY, clipW, clipH);
                    graphics.clipRect(clipX, clipY, clipW, clipH);
                }
                if (trans == 0) {
                    graphics.drawImage(img, drawX - curClipX, drawY - curClipY, 20);
                } else {
                    directGraphics.drawImage(img, drawX - curClipX, drawY - curClipY, 20, trans);
                }
            }
        }
    }

    // Draws text with the bitmap font: each glyph is 14x14 at its position in chars.
    public void drawText(Graphics g, int dotX, int dotY, String txt, String chars, Image srcImage) {
        // A character missing from chars gives indexOf -1 and a source x of -14, which leaves its
        // 14-pixel cell blank while the following glyphs keep their places.
        for (int i = 0; i < txt.length(); i++) {
            drawRegion(g, srcImage, dotX + i * 14, dotY, chars.indexOf(String.valueOf(txt.charAt(i))) * 14, 0, 14, 14);
        }
    }

    /**
     * Fills a rectangle, both corners inclusive, with one ARGB 4444 colour by drawing a single
     * prepared row once per line; 24576 (0x6000) is black at alpha 6 of 15, so it dims instead of
     * covering.
     */
    private final void fillRows(int x0, int y0, int x1, int y1, short color) {
        short[] row = new short[(x1 - x0) + 1];
        for (int i = x1 - x0; i >= 0; i--) {
            row[i] = color;
        }
        for (int y = 0; y < (y1 - y0) + 1; y++) {
            directGraphics.drawPixels(row, true, 0, (x1 - x0) + 1, x0, y0 + y, (x1 - x0) + 1, 1, 0, 4444);
        }
    }

    /**
     * Draws an octagonal frame with 3-pixel cut corners as three nested outlines in different
     * colours.
     */
    private final void drawButton(int bx, int by, int bx2, int by2) {
        graphics.setColor(10772);
        graphics.drawLine(bx + 3, by, bx2 - 3, by);
        graphics.drawLine(bx2 - 3, by, bx2, by + 3);
        graphics.drawLine(bx2, by + 3, bx2, by2 - 3);
        graphics.drawLine(bx2, by2 - 3, bx2 - 3, by2);
        graphics.drawLine(bx + 3, by2, bx2 - 3, by2);
        graphics.drawLine(bx + 3, by2, bx, by2 - 3);
        graphics.drawLine(bx, by + 3, bx, by2 - 3);
        graphics.drawLine(bx, by + 3, bx + 3, by);
        graphics.setColor(15500800);
        graphics.drawLine(bx + 3, by + 1, bx2 - 3, by + 1);
        graphics.drawLine(bx2 - 3, by + 1, bx2 - 1, by + 3);
        graphics.drawLine(bx2 - 1, by + 3, bx2 - 1, by2 - 3);
        graphics.drawLine(bx2 - 1, by2 - 3, bx2 - 3, by2 - 1);
        graphics.drawLine(bx + 3, by2 - 1, bx2 - 3, by2 - 1);
        graphics.drawLine(bx + 3, by2 - 1, bx + 1, by2 - 3);
        graphics.drawLine(bx + 1, by + 3, bx + 1, by2 - 3);
        graphics.drawLine(bx + 1, by + 3, bx + 3, by + 1);
        graphics.setColor(10246663);
        graphics.drawLine(bx + 3, by + 2, bx2 - 3, by + 2);
        graphics.drawLine(bx + 3, by2 - 2, bx2 - 3, by2 - 2);
        graphics.drawLine(bx + 2, by + 3, bx + 2, by2 - 3);
        graphics.drawLine(bx2 - 2, by + 3, bx2 - 2, by2 - 3);
    }

    private final void drawButtonFrame(int bx, int by, int bx2, int by2) {
        drawButton(bx, by, bx2, by2);
    }

    /**
     * Effects live in effectList until updateEffects removes them when their animation ends.
     */
    private final void addEffect(Sprite spr) {
        effectList.addElement(spr);
    }

    /**
     * Drawn back to front, in the same world-to-screen conversion as the other sprite lists.
     */
    private final void drawEffects() {
        for (int i = effectList.size() - 1; i >= 0; i--) {
            Sprite effect = (Sprite) effectList.elementAt(i);
            if (effect != null) {
                effect.render(effect.posX - cameraX, effect.posY + MAP_OFFSET_Y - cameraY, false);
            }
        }
    }

    /**
     * Reads /effect_1.bin into slot 2, the slot every explosion is built from.
     */
    private final void loadEffectData() {
        InputStream input = openResource("/effect_1.bin");
        try {
            input.read(spriteData[2]);
            Sprite.loadTable(2, 2, 2);
            input.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private final void updateEffects() {
        // Iterates from the end so that removing the current element does not skip the next one.
        for (int i = effectList.size() - 1; i >= 0; i--) {
            Sprite spr = (Sprite) effectList.elementAt(i);
            spr.advance();
            if (spr.isAnimationEnd()) {
                effectList.removeElementAt(i);
            }
        }
    }

    /**
     * Adds at most one enemy per call while fewer than 5 exist, placing it 20 pixels beyond a
     * screen edge (±5) so that it enters from off-screen.
     */
    private final void spawnEnemy() {
        if (enemyList.size() < MAX_ENEMIES_ONE) {
            Sprite spr = new Sprite();
            // When the player is within 29 pixels of the left screen edge the enemy comes from the
            // right, and within 30 of the right edge it comes from the left; otherwise the side is
            // random. Clearing flip bit 0 makes it face left.
            if (player.posX - cameraX < 29) {
                spr.flipFlags &= 0xfe;
                // About half of the enemies are walkers placed on the ground in row 1, and the
                // rest are droppers placed 32 pixels above the ground in row 4 with a diagonal
                // direction (5 or 7).
                if (randomInt(0, 100) > 50) {
                    spr.moveDirection = 5;
                    spr.setState(enemyFrames[4]);
                    spr.posX = (short) (cameraX + 176 + 20 + randomInt(-5, 5));
                    spr.posY = (short) (groundYFor(spr) - 32);
                    setActorState(spr, 4);
                } else {
                    spr.moveDirection = 0;
                    spr.setState(enemyFrames[1]);
                    spr.posX = (short) (cameraX + 176 + 20 + randomInt(-5, 5));
                    spr.posY = (short) groundYFor(spr);
                    setActorState(spr, 1);
                }
            } else if (player.posX - cameraX > 146) {
                spr.flipFlags |= 1;
                if (randomInt(0, 100) > 50) {
                    spr.moveDirection = 7;
                    spr.setState(enemyFrames[4]);
                    spr.posX = (short) (cameraX - 20 + randomInt(-5, 5));
                    spr.posY = (short) (groundYFor(spr) - 32);
                    setActorState(spr, 4);
                } else {
                    spr.moveDirection = 1;
                    spr.setState(enemyFrames[1]);
                    spr.posX = (short) (cameraX - 20 + randomInt(-5, 5));
                    spr.posY = (short) groundYFor(spr);
                    setActorState(spr, 1);
                }
            } else if (randomInt(0, 100) > 50) {
                spr.flipFlags &= 0xfe;
                if (randomInt(0, 100) > 50) {
                    spr.moveDirection = 5;
                    spr.setState(enemyFrames[4]);
                    spr.posX = (short) (cameraX + 176 + 20 + randomInt(-5, 5));
                    spr.posY = (short) (groundYFor(spr) - 32);
                    setActorState(spr, 4);
                } else {
                    spr.moveDirection = 0;
                    spr.setState(enemyFrames[1]);
                    spr.posX = (short) (cameraX + 176 + 20 + randomInt(-5, 5));
                    spr.posY = (short) groundYFor(spr);
                    setActorState(spr, 1);
                }
            } else {
                spr.flipFlags |= 1;
                if (randomInt(0, 100) > 50) {
                    spr.moveDirection = 7;
                    spr.setState(enemyFrames[4]);
                    spr.posX = (short) (cameraX - 20 + randomInt(-5, 5));
                    spr.posY = (short) (groundYFor(spr) - 32);
                    setActorState(spr, 4);
                } else {
                    spr.moveDirection = 1;
                    spr.setState(enemyFrames[1]);
                    spr.posX = (short) (cameraX - 20 + randomInt(-5, 5));
                    spr.posY = (short) groundYFor(spr);
                    setActorState(spr, 1);
                }
            }
            enemyList.addElement(spr);
            // Speed 4 sideways and 8 vertically, used by both the walk and the drop.
            spr.speedX = 4;
            spr.speedY = 8;
        }
    }

    /**
     * Reports whether some other enemy than the one at index lies within 20 pixels of the player
     * horizontally and faces the same way as enemy; updateEnemies uses this to halt walkers so
     * they do not all bunch up on the player.
     */
    private final boolean hasNearbyEnemy(Sprite enemy, int index) {
        for (int i = 0; i < enemyList.size(); i++) {
            Sprite other = (Sprite) enemyList.elementAt(i);
            if (i != index && Math.abs(player.posX - other.posX) < 20 && (enemy.flipFlags & 1) == (other.flipFlags & 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the enemies back to front, shifted by the camera and the 40-pixel HUD strip.
     */
    private final void drawEnemies() {
        for (int i = enemyList.size() - 1; i >= 0; i--) {
            Sprite spr = (Sprite) enemyList.elementAt(i);
            if (spr != null) {
                spr.render(spr.posX - cameraX, spr.posY + MAP_OFFSET_Y - cameraY, false);
            }
        }
    }

    /**
     * Reads /enemy1.bin into slot 1 for the ground enemies.
     */
    private final void loadEnemyData() {
        InputStream input = openResource("/enemy1.bin");
        try {
            input.read(spriteData[1]);
            Sprite.loadTable(1, 1, 1);
            input.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs the ground enemies in stages 1 to 3: row 0 idle, 1 walk, 2 and 3 attack, 4 drop-in, 5
     * death.
     */
    private final void updateEnemies() {
        switch (stage) {
            case 1:
            case 2:
            case 3:
                // randomInt is inclusive, so 100 of 501 values pass: about one spawn attempt every
                // five ticks.
                if (randomInt(0, 500) > 400) {
                    spawnEnemy();
                }
                for (int i = 0; i < enemyList.size(); i++) {
                    Sprite spr = (Sprite) enemyList.elementAt(i);
                    // A walking enemy near the player behind another one facing the same way stops
                    // and idles.
                    if (hasNearbyEnemy(spr, i) && spr.currentRow == 1) {
                        spr.tick = 0;
                        setActorState(spr, 0);
                    } else {
                        switch (spr.currentRow) {
                            case 0:
                                // Diagonal directions left over from the drop-in are reduced to
                                // plain left (0) or right (1) before idling or walking.
                                if (spr.moveDirection == 5) {
                                    spr.moveDirection = 0;
                                } else if (spr.moveDirection == 4) {
                                    spr.moveDirection = 0;
                                } else if (spr.moveDirection == 7) {
                                    spr.moveDirection = 1;
                                } else if (spr.moveDirection == 6) {
                                    spr.moveDirection = 1;
                                }
                                spr.advance();
                                if (spr.isAnimationEnd()) {
                                    spr.tick++;
                                    // After six completed idle cycles the enemy walks again.
                                    if (spr.tick > 5) {
                                        spr.tick = 0;
                                        setActorState(spr, 1);
                                    }
                                }
                                break;
                            case 1:
                                if (spr.moveDirection == 5) {
                                    spr.moveDirection = 0;
                                } else if (spr.moveDirection == 4) {
                                    spr.moveDirection = 0;
                                } else if (spr.moveDirection == 7) {
                                    spr.moveDirection = 1;
                                } else if (spr.moveDirection == 6) {
                                    spr.moveDirection = 1;
                                }
                                spr.advance();
                                // Walkers have no vertical speed; moveEnemy handles the one-tile
                                // steps on its own.
                                spr.speedY = 0;
                                moveEnemy(spr);
                                if (spr.isAnimationEnd()) {
                                    spr.tick++;
                                    // After three walk cycles the enemy stops to idle.
                                    if (spr.tick > 2) {
                                        spr.tick = 0;
                                        setActorState(spr, 0);
                                    }
                                }
                                // Enemies more than 30 pixels outside the view are dropped.
                                if (spr.posX < cameraX - 30 || spr.posX > cameraX + 176 + 30) {
                                    enemyList.removeElementAt(i);
                                    i--;
                                }
                                break;
                            case 2:
                            case 3:
                                spr.advance();
                                if (spr.isAnimationEnd()) {
                                    setActorState(spr, 0);
                                }
                                // An attack hurts the player only on overlap while the player is
                                // not already knocked back; it costs 20 health and pushes the
                                // player in the direction the enemy faces.
                                if (spr.overlaps(player) && !player.active) {
                                    player.active = true;
                                    setActorState(player, 5);
                                    player.speedY = -20;
                                    player.gravity = 5;
                                    player.speedX = 8;
                                    switch (spr.flipFlags & 1) {
                                        case 0:
                                            player.moveDirection = 0;
                                            break;
                                        case 1:
                                            player.moveDirection = 1;
                                            break;
                                        default:
                                            break;
                                    }
                                    player.speedLimit -= 20;
                                    if (player.speedLimit <= 0) {
                                        screen = 99;
                                        return;
                                    }
                                }
                                break;
                            case 4:
                                // The drop continues while the enemy is at least one vertical step
                                // above the ground, so the last step does not sink it: with
                                // speedY 8 and ground at y 120, it moves while y is 112 or less.
                                if (spr.posY <= groundYFor(spr) - spr.speedY) {
                                    spr.move(spr.speedX, spr.speedY);
                                } else {
                                    spr.advance();
                                }
                                if (spr.isAnimationEnd()) {
                                    spr.tick = 0;
                                    setActorState(spr, 0);
                                }
                                break;
                            case 5:
                                // When the death animation ends, an explosion is placed 68 pixels
                                // to the facing side and the enemy is removed.
                                spr.advance();
                                if (spr.isAnimationEnd()) {
                                    Sprite effect = new Sprite();
                                    effect.setState(effectFrames[0]);
                                    switch (spr.flipFlags & 1) {
                                        case 0:
                                            effect.setPosition(spr.posX + 68, spr.posY - 8);
                                            break;
                                        case 1:
                                            effect.setPosition(spr.posX - 68, spr.posY - 8);
                                            break;
                                        default:
                                            break;
                                    }
                                    setActorState(effect, 0);
                                    addEffect(effect);
                                    enemyList.removeElementAt(i);
                                    i--;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    // Moves one step, snapping to the ground on one-tile steps; an enemy touching the player attacks instead.
    private final void moveEnemy(Sprite spr) {
        // Tests the ground one step ahead: x is moved by speedX, and if the ground there
        // differs by exactly one tile (8 pixels) that ground height is taken; x is then moved
        // back, so only the y change is applied before the real move.
        int x = spr.posX;
        short y = spr.posY;
        switch (spr.moveDirection) {
            case 0:
                x -= spr.speedX;
                break;
            case 1:
                x += spr.speedX;
                break;
            default:
                break;
        }
        spr.setPosition(x, y);
        if (Math.abs(groundYFor(spr) - spr.posY) == cellSize) {
            y = (short) groundYFor(spr);
        }
        switch (spr.moveDirection) {
            case 0:
                x += spr.speedX;
                break;
            case 1:
                x -= spr.speedX;
                break;
            default:
                break;
        }
        spr.setPosition(x, y);
        // Overlapping the player turns the step into an attack (row 2) instead of a move.
        if (!player.overlaps(spr)) {
            spr.move(spr.speedX, spr.speedY);
        } else {
            setActorState(spr, 2);
        }
    }

    private final void drawFlyers() {
        for (int i = flyerList.size() - 1; i >= 0; i--) {
            Sprite spr = (Sprite) flyerList.elementAt(i);
            if (spr != null) {
                spr.render(spr.posX - cameraX, spr.posY + MAP_OFFSET_Y - cameraY, false);
            }
        }
    }

    /**
     * Reads /enemy2.bin into slot 4 for the flyers, which appear only in stage 3.
     */
    private final void loadFlyerData() {
        InputStream input = openResource("/enemy2.bin");
        try {
            input.read(spriteData[4]);
            Sprite.loadTable(4, 4, 4);
            input.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Tops the flyer list up by one per tick while fewer than 5 exist, placing the new one at
     * world x 140 to 352 and y -10 to 5.
     */
    private final void updateFlyers() {
        if (flyerList.size() < MAX_ENEMIES_TWO) {
            Sprite flyer = new Sprite();
            flyer.setState(flyerFrames[0]);
            flyer.posX = (short) randomInt(140, 352);
            flyer.posY = (short) randomInt(-10, 5);
            setActorState(flyer, 0);
            flyerList.addElement(flyer);
        }
        for (int i = flyerList.size() - 1; i >= 0; i--) {
            Sprite spr = (Sprite) flyerList.elementAt(i);
            switch (spr.currentRow) {
                case 0:
                    spr.advance();
                    // The direction is redrawn every tick between 5 and 7, moving 4 sideways and 1
                    // vertically, so flyers drift down while zigzagging.
                    if (randomInt(0, 100) > 50) {
                        spr.moveDirection = 5;
                    } else {
                        spr.moveDirection = 7;
                    }
                    spr.move(4, 1);
                    // Touching a player who is not already knocked back costs 20 health, leaves an
                    // explosion 8 pixels above the flyer and removes the flyer.
                    if (spr.collidesWith(player) && !player.active) {
                        Sprite effect = new Sprite();
                        effect.setState(effectFrames[0]);
                        switch (spr.flipFlags & 1) {
                            case 0:
                                effect.setPosition(spr.posX, spr.posY - 8);
                                break;
                            case 1:
                                effect.setPosition(spr.posX, spr.posY - 8);
                                break;
                            default:
                                break;
                        }
                        setActorState(effect, 0);
                        addEffect(effect);
                        player.active = true;
                        setActorState(player, 5);
                        player.speedY = -20;
                        player.gravity = 5;
                        player.speedX = 8;
                        switch (spr.flipFlags & 1) {
                            case 0:
                                player.moveDirection = 0;
                                break;
                            case 1:
                                player.moveDirection = 1;
                                break;
                            default:
                                break;
                        }
                        player.speedLimit -= 20;
                        if (player.speedLimit <= 0) {
                            screen = 99;
                            return;
                        }
                        flyerList.removeElementAt(i);
                        break;
                    }
                    // Flyers leave the list once they pass y 96 or move outside world x 132 to
                    // 360.
                    if (spr.posY >= 96 || spr.posX > 360 || spr.posX < 132) {
                        flyerList.removeElementAt(i);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only sets the flag; run finishes its current loop and then destroys the MIDlet.
     */
    public final void requestExit() {
        exitRequested = true;
    }

    /**
     * Loads /0.png to /27.png in order inside one try, so a failure leaves that image and all
     * later ones null; drawHud and others reload some of them on demand through loadImage.
     */
    private final void loadImages() {
        try {
            for (int i = 0; i < images.length; i++) {
                images[i] = Image.createImage("/" + i + ".png");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws the HUD: in stage 2 an animated backdrop first, then the top strip with score,
     * countdown and weapon icons, and the bottom panel with the health bar and pulse line. It is
     * also called by drawResult.
     */
    private final void drawHud() {
        switch (stage) {
            case 2: {
                graphics.setClip(0, 40, 176, 128);
                graphics.setColor(0xffffff);
                // frameB runs 0 to 10 and moves two horizontal lines upward 8 pixels per step,
                // wrapping within the play area.
                if (++frameB > 10) {
                    frameB = 0;
                }
                int spacing = 8;
                graphics.drawLine(0, 136 - frameB * spacing, 176, 136 - frameB * spacing);
                int offset = frameB * spacing + 40;
                if (offset > 80) {
                    offset -= 80;
                }
                graphics.drawLine(0, 136 - offset, 176, 136 - offset);
                // Picks one of four 16-pixel strips of images[8] from the camera position,
                // changing every 4 pixels scrolled; cameraX 36 gives 9 % 4 = 1, the strip at y 16.
                if (cameraX / 4 % 4 == 0) {
                    drawRegion(graphics, images[8], 0, 40, 0, 0, 176, 16);
                } else if (cameraX / 4 % 4 == 1) {
                    drawRegion(graphics, images[8], 0, 40, 0, 16, 176, 16);
                } else if (cameraX / 4 % 4 == 2) {
                    drawRegion(graphics, images[8], 0, 40, 0, 32, 176, 16);
                } else {
                    drawRegion(graphics, images[8], 0, 40, 0, 48, 176, 16);
                }
                drawRegion(graphics, images[5], 0, 40, 0, 0, 12, 88);
                drawRegion(graphics, images[4], 0, 128, 0, 0, 88, 40);
                drawRegionFlipH(graphics, images[5], 164, 40, 0, 0, 12, 88);
                drawRegionFlipH(graphics, images[4], 88, 128, 0, 0, 88, 40);
                drawRegion(graphics, images[6], 60, 121, 0, 0, 31, 43);
                // frameA cycles 0 to 3, so the backdrop figures swap frames every two ticks.
                if (++frameA > 3) {
                    frameA = 0;
                }
                switch (frameA) {
                    case 0:
                    case 1:
                        drawRegionFlipH(graphics, images[7], 16, 120, 0, 0, 26, 42);
                        drawRegion(graphics, images[7], 85, 122, 0, 0, 26, 42);
                        drawRegion(graphics, images[7], 130, 124, 26, 0, 26, 42);
                        break;
                    case 2:
                    case 3:
                        drawRegionFlipH(graphics, images[7], 16, 120, 26, 0, 26, 42);
                        drawRegion(graphics, images[7], 85, 122, 26, 0, 26, 42);
                        drawRegion(graphics, images[7], 130, 124, 0, 0, 26, 42);
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        if (images[10] == null) {
            loadImage(10);
        }
        if (images[10] != null) {
            drawRegion(graphics, images[10], 0, 0, 0, 0, 176, 40);
        }
        // Splits score into six digits drawn 8 pixels apart; 12345 gives 0, 1, 2, 3, 4, 5.
        int[] digits = new int[6];
        digits[0] = score / 100000;
        digits[1] = score % 100000 / 10000;
        digits[2] = score % 10000 / 1000;
        digits[3] = score % 1000 / 100;
        digits[4] = score % 100 / 10;
        digits[5] = score % 10;
        if (images[13] == null) {
            loadImage(13);
        }
        if (images[13] != null) {
            for (int i = 0; i < digits.length; i++) {
                drawRegion(graphics, images[13], 118 + i * 8, 16, digits[i] * 8, 0, 8, 8);
            }
        }
        // Reuses the digit array for the two-digit countdown; 99 shows as 9 and 9.
        digits[0] = continues % 100 / 10;
        digits[1] = continues % 10;
        if (images[14] == null) {
            loadImage(14);
        }
        if (images[14] != null) {
            for (int i = 0; i < 2; i++) {
                drawRegion(graphics, images[14], 83 + i * 8, 10, digits[i] * 8, 0, 8, 16);
            }
        }
        // When the countdown has run out in stages 1 to 3, an image flashes in the play area,
        // shifting 2 pixels every four ticks.
        if (continues == 0 && stage < 4) {
            switch (tickCounter % 8) {
                case 0:
                case 1:
                case 2:
                case 3:
                    drawRegion(graphics, images[18], 10, 50, 0, 0, 53, 30);
                    break;
                default:
                    drawRegion(graphics, images[18], 8, 50, 0, 0, 53, 30);
                    break;
            }
        }
        if (images[9] == null) {
            loadImage(9);
        }
        if (images[9] != null) {
            for (int i = 0; i < 3; i++) {
                // The selected weapon blinks between two icon rows every two ticks; the
                // other two use their dimmed row at y 32.
                if (i == player.weapon) {
                    if (tickCounter % 4 < 2) {
                        drawRegion(graphics, images[9], 6 + i * 24, 12, i * 16, 0, 16, 16);
                    } else {
                        drawRegion(graphics, images[9], 6 + i * 24, 12, i * 16, 16, 16, 16);
                    }
                } else {
                    drawRegion(graphics, images[9], 6 + i * 24, 12, i * 16, 32, 16, 16);
                }
            }
        }
        if (images[11] == null) {
            loadImage(11);
        }
        if (images[11] != null) {
            drawRegion(graphics, images[11], 0, 154, 0, 0, 176, 54);
        }
        if (images[12] == null) {
            loadImage(12);
        }
        if (images[12] != null) {
            drawRegion(graphics, images[12], 34, 190, player.state * 5, 0, 5, 6);
        }
        // Health as three digits, 5-pixel-wide glyphs from images[12].
        digits[0] = player.speedLimit % 1000 / 100;
        digits[1] = player.speedLimit % 100 / 10;
        digits[2] = player.speedLimit % 10;
        if (images[12] != null) {
            for (int i = 0; i < 3; i++) {
                drawRegion(graphics, images[12], 132 + i * 8, 177, digits[i] * 5, 0, 5, 6);
            }
        }
        // The bar is 72 pixels at 200 health, so 150 health gives 150*72/200 = 54 pixels.
        int w = player.speedLimit * 72 / 200;
        graphics.setClip(45, 177, 72, 5);
        graphics.setColor(0xFF0000);
        graphics.fillRect(45, 177, w, 4);
        graphics.setColor(10027008);
        graphics.fillRect(45, 181, w, 1);
        // Jagged pulse line; wider swings while health is above 100.
        arcX[0] = 45;
        arcY[0] = 193;
        arcX[19] = 137;
        arcY[19] = 193;
        // Points go right by 3 to 6 pixels each, alternating above and below the 193 baseline; the
        // swing is up to 4 pixels above 100 health and up to 2 otherwise. Points 1 and 18 are
        // pinned to the baseline so the ends run flat.
        for (int i = 1; i < 19; i++) {
            arcX[i] = arcX[i - 1] + randomInt(3, 6);
            if (i % 2 == 1) {
                if (player.speedLimit > 100) {
                    arcY[i] = 190 - randomInt(0, 4);
                } else {
                    arcY[i] = 190 - randomInt(0, 2);
                }
            } else if (player.speedLimit > 100) {
                arcY[i] = 196 + randomInt(0, 4);
            } else {
                arcY[i] = 196 + randomInt(0, 2);
            }
            arcY[1] = 193;
            arcY[18] = 193;
        }
        graphics.setClip(45, 186, 92, 14);
        graphics.setColor(65280);
        // With no health left only the flat baseline from x 45 to 137 is drawn.
        if (player.speedLimit > 0) {
            for (int i = 0; i < 19; i++) {
                graphics.drawLine(arcX[i], arcY[i], arcX[i + 1], arcY[i + 1]);
            }
            return;
        }
        graphics.drawLine(arcX[0], arcY[0], arcX[19], arcY[19]);
    }

    /**
     * Sets the recorded cache range to the tiles visible from (x, y) and repaints all of them;
     * drawMap calls it when mapDirty is set.
     */
    public void refreshMapCache(int x, int y) {
        int leftTile = x / cellSize;
        int topTile = y / cellSize;
        int rightTile = (x + viewWidth) / cellSize;
        int bottomTile = (y + viewHeight) / cellSize;
        mapLeftTile = leftTile;
        mapTopTile = topTile;
        mapRightTile = rightTile;
        mapBottomTile = bottomTile;
        drawMapRegion(leftTile, topTile, rightTile, bottomTile);
    }

    /**
     * Draws stage scenery above the map: in stage 2 a mirrored strip cycling in reverse order to
     * the HUD backdrop, in stage 3 two world-fixed images at x 377 and 66 that blink every two
     * ticks, and in stage 4 a strip at y 152 scrolling with the camera.
     */
    private final void drawBackgroundLayer() {
        switch (stage) {
            case 2:
                if (cameraX / 4 % 4 == 0) {
                    drawRegionFlipV(graphics, images[8], 0, 120, 0, 48, 176, 16);
                    break;
                }
                if (cameraX / 4 % 4 == 1) {
                    drawRegionFlipV(graphics, images[8], 0, 120, 0, 32, 176, 16);
                    break;
                }
                if (cameraX / 4 % 4 == 2) {
                    drawRegionFlipV(graphics, images[8], 0, 120, 0, 16, 176, 16);
                    break;
                }
                drawRegionFlipV(graphics, images[8], 0, 120, 0, 0, 176, 16);
                break;
            case 3:
                if (tickCounter % 4 < 2) {
                    drawRegion(graphics, images[17], 377 - cameraX, 47 - cameraY + MAP_OFFSET_Y, 0, 0, 37, 32);
                    drawRegionFlipH(graphics, images[17], 66 - cameraX, 47 - cameraY + MAP_OFFSET_Y, 0, 0, 37, 32);
                }
                break;
            case 4: {
                int step = 0;
                // The stage-4 strip shifts 4 pixels for every 4 pixels of camera movement and
                // wraps after 24, so it repeats seamlessly when the image is 24 pixels wide.
                switch (cameraX / 4 % 6) {
                    case 0:
                        step = 0;
                        break;
                    case 1:
                        step = 4;
                        break;
                    case 2:
                        step = 8;
                        break;
                    case 3:
                        step = 12;
                        break;
                    case 4:
                        step = 16;
                        break;
                    case 5:
                        step = 20;
                        break;
                    default:
                        break;
                }
                if (images[15] == null) {
                    loadImage(15);
                }
                if (images[15] != null) {
                    for (int i = 0; i < 176 / images[15].getWidth() + 1; i++) {
                        drawRegion(graphics, images[15], i * images[15].getWidth() - step, 152, 0, 0, 24, 16);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draw order during play: map, scenery, enemies in stages 1 to 3 (with flyers in stage 3),
     * effects, the player, the boss in stages 1 and 4, bullets, HUD, and last the flash overlay so
     * that it covers everything; when paused only the pause box is drawn.
     */
    private final void renderGame() {
        if (!paused) {
            drawScene();
            drawBackgroundLayer();
            if (stage < 4) {
                drawEnemies();
                if (stage == 3) {
                    drawFlyers();
                }
            }
            drawEffects();
            drawPlayer();
            if (stage == 4 || stage == 1) {
                drawBoss();
            }
            drawBullets();
            drawHud();
            drawFlash();
        } else {
            drawPauseMenu();
        }
    }

    /**
     * Drops the player and the boss and empties the effect, enemy and bullet lists.
     */
    private final void clearLevel() {
        player = null;
        boss = null;
        effectList.removeAllElements();
        enemyList.removeAllElements();
        bulletList.removeAllElements();
    }

    /**
     * Entry setup for play (screen 1): creates a fresh player, loads the level, and then makes the
     * boss of the loaded stage: stage 1's at the map's end, stage 4's in the arena, none in stages 2
     * and 3. The player must exist first because loadLevel places it.
     */
    private final void startLevel() {
        player = null;
        System.gc();
        if (player == null) {
            player = new Sprite();
            player.speedX = 4;
            player.speedY = 0;
            player.finished = false;
            player.setState(heroFrames[0]);
        }
        paused = false;
        // Coming from level select loads the chosen level; every other start loads level 1.
        if (resumeRequested) {
            resumeRequested = false;
            loadLevel(selectedLevel);
        } else {
            loadLevel(1);
        }
        boss = null;
        System.gc();
        if (stage == 1) {
            boss = new Sprite();
            boss.setState(bossFrames[0]);
            boss.setRow(0);
            boss.setPosition(mapWidth * cellSize - 50, 30);
        } else if (stage == 4) {
            boss = new Sprite();
            boss.setState(bossFrames[1]);
            boss.setPosition(cameraX + 88, boss.posY);
        }
    }

    /**
     * The right soft key pauses and clears all key state so no key stays held into the menu;
     * '*' cycles the weapon 0, 1, 2, 0.
     */
    private final void handleGameInput() {
        if (isKeyPressed(RIGHT_SOFT_FLAG, true)) {
            menuIndex = 0;
            paused = true;
            keyState = 0;
            keyPressedMask = 0;
            keyReleasedMask = 0;
            keyBuffer = 0;
            keyHeldMask = 0;
        } else if (isKeyPressed(STAR_FLAG, true) && ++player.weapon > 2) {
            player.weapon = 0;
        }
    }

    /**
     * Called when player.finished is set: saves the score, records one stage past the current one
     * (at most 4) as unlocked, and shows the result screen.
     */
    private final void endGame() {
        clearLevel();
        saveHighScore(score);
        saveMissionLevel(stage < 4 ? stage + 1 : 4);
        screen = 4;
    }

    /**
     * Per-tick play logic. The level-end check comes before the updates so a stage switch happens
     * before anything moves; paused ticks only run the pause menu.
     */
    private final void updateGame() {
        graphics.setClip(0, 0, 176, 208);
        if (player.finished) {
            endGame();
            return;
        }
        checkLevelEnd();
        if (paused) {
            if (gcCounter++ > 10) {
                gcCounter = 0;
                System.gc();
            }
            updatePauseMenu();
        } else {
            updatePlayer();
            updateBullets();
            if (stage == 1 || stage == 2 || stage == 3) {
                updateEnemies();
            }
            if (stage == 3) {
                updateFlyers();
            }
            updateEffects();
            if (stage == 4 || stage == 1) {
                updateLevel();
            }
            countDown();
            handleGameInput();
        }
    }

    /**
     * Draws the pause box from (30, 60) to (146, 120), with a 13-pixel highlight behind the
     * selected row.
     */
    private final void drawPauseMenu() {
        graphics.setClip(0, 0, 176, 208);
        int x = 30;
        int y = 60;
        int x2 = 146;
        int y2 = 120;
        graphics.setColor(0);
        graphics.fillRect(x, y, x2 - x, y2 - y);
        drawButtonFrame(x, y, x2, y2);
        graphics.setColor(16154399);
        if (menuIndex >= 0 && menuIndex < menuItems.length) {
            graphics.fillRect(x + 4, y + 4 + 13 * menuIndex, x2 - 8 - x, 13);
        }
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < menuItems.length; i++) {
            if (images[2] == null) {
                loadImage(2);
            }
            drawText(graphics, 60, y + 4 + 13 * i, menuItems[i], fontChars, images[2]);
        }
    }

    /**
     * Up or '2' and down or '8' move the highlight; fire, space, '5' or the left soft key selects.
     */
    private final void updatePauseMenu() {
        if (isKeyPressed(UP_FLAG | NUM2_FLAG, true) && menuIndex > 0) {
            menuIndex--;
        }
        if (isKeyPressed(DOWN_FLAG | NUM8_FLAG, true) && menuIndex < menuItems.length - 1) {
            menuIndex++;
        }
        if (isKeyPressed(FIRE_FLAG | NUM5_FLAG | LEFT_SOFT_FLAG, true)) {
            switch (menuIndex) {
                case 0:
                    paused = false;
                    break;
                case 1:
                    // paused is cleared before setScreen because setScreen skips entry setup while
                    // paused; helpFromPause makes help return to the game.
                    helpFromPause = true;
                    paused = false;
                    setScreen(2);
                    break;
                case 2:
                    // Leaving the game through the menu still records the score.
                    saveHighScore(score);
                    paused = false;
                    setScreen(0);
                    break;
                case 3:
                    saveHighScore(score);
                    exitRequested = true;
                    break;
                default:
                    break;
            }
        }
        if (isKeyPressed(RIGHT_SOFT_FLAG, true)) {
            paused = false;
        }
    }

    /**
     * Result screen: a centred picture (images[20] after a win, images[21] otherwise) with the HUD
     * drawn over it, showing the final score.
     */
    private final void drawResult() {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        if (bossDefeated) {
            graphics.drawImage(images[20], 88, 104, 3);
        } else {
            graphics.drawImage(images[21], 88, 104, 3);
        }
        drawHud();
    }

    /**
     * Any newly pressed key leaves the result screen for the title and clears the win flags so the
     * next game starts fresh.
     */
    private final void updateResultKeys() {
        if (keyPressedMask != 0) {
            menuAnimFlag = 0;
            levelCleared = false;
            bossDefeated = false;
            setScreen(0);
        }
    }

    private final void updateResult() {
        updateResultKeys();
    }

    /**
     * Reads a tile from any layer, wrapping col and row by the map size; an index that still falls
     * outside the array, such as a negative column or a missing layer, makes the read throw and
     * the method return -1, the empty tile.
     */
    public static int getTile(int layer, int col, int row) {
        int x = col % mapWidth;
        int y = row % mapHeight;
        int tile = -1;
        try {
            tile = mapLayers[layer][y][x];
        } catch (Exception ex) {
            return -1;
        }
        return tile;
    }

    // Scans down from the top until a solid tile is found.
    public int findGroundY(int x, int y) {
        // The result depends only on x: y is not used, and the scan always starts at y 0. x is
        // clamped into the map first.
        if (x < 0) {
            x = 0;
        }
        if (x >= mapWidth * cellSize) {
            x = mapWidth * cellSize - 1;
        }
        int gy = 0;
        // Steps down one tile at a time through the collision layer until a non-zero tile; a
        // column whose first solid tile is in row 15 returns 120. getMapTile returns -1 below the
        // map, which also ends the loop, so a column with no solid tile gives mapHeight*cellSize.
        while (getMapTile(x, gy) == 0) {
            gy += cellSize;
            if (gy > mapHeight * cellSize) {
                gy = mapHeight * cellSize;
                break;
            }
        }
        return gy;
    }

    public int groundYFor(Sprite s) {
        return findGroundY(s.posX, s.posY);
    }

    // Maps device key codes to internal key bit flags.
    private long keyMask(int keyCode) {
        // Codes -1 to -7 are the FullCanvas arrow, select and soft keys, and both -5 and 32 (space)
        // map to the fire bit. Codes that are not listed give 0, so they change no mask.
        switch (keyCode) {
            case -7:
                return RIGHT_SOFT_FLAG;
            case -6:
                return LEFT_SOFT_FLAG;
            case -5:
            case 32:
                return FIRE_FLAG;
            case -4:
                return RIGHT_FLAG;
            case -3:
                return LEFT_FLAG;
            case -2:
                return DOWN_FLAG;
            case -1:
                return UP_FLAG;
            case KEY_POUND:
                return POUND_FLAG;
            case KEY_STAR:
                return STAR_FLAG;
            case KEY_NUM0:
                return NUM0_FLAG;
            case KEY_NUM1:
                return NUM1_FLAG;
            case KEY_NUM2:
                return NUM2_FLAG;
            case KEY_NUM3:
                return NUM3_FLAG;
            case KEY_NUM4:
                return NUM4_FLAG;
            case KEY_NUM5:
                return NUM5_FLAG;
            case KEY_NUM6:
                return NUM6_FLAG;
            case KEY_NUM7:
                return NUM7_FLAG;
            case KEY_NUM8:
                return NUM8_FLAG;
            case KEY_NUM9:
                return NUM9_FLAG;
            default:
                return 0L;
        }
    }

    /**
     * Returns a value in min to max inclusive: randomInt(-5, 5) takes the magnitude modulo 11 and
     * subtracts 5.
     */
    public static int randomInt(int min, int max) {
        int result = random.nextInt();
        if (result < 0) {
            result = -result;
        }
        return result % (max - min + 1) + min;
    }

    /**
     * Reads the collision layer, which sits at index layerCount after loadMap; only the low byte
     * counts, and points outside the map return -1.
     */
    private final int getMapTile(int x, int y) {
        if (x >= 0 && x < mapWidth * cellSize && y >= 0 && y < mapHeight * cellSize) {
            return mapLayers[layerCount][y / cellSize][x / cellSize] & 0xff;
        }
        return -1;
    }

    /**
     * Help screen: wraps helpText into helpLines on the first call, then draws helpLineCount lines
     * from helpScroll, with arrows when more lines exist above or below.
     */
    private final void drawHelp() {
        drawFrame(graphics, "\u5e2e\u52a9", false);
        if (helpLines == null) {
            int start = 0;
            helpScroll = 0;
            helpLines = new Vector(30, 2);
            // Word-wrap the help text into lines that fit the frame.
            for (int i = 0; i < helpText.length(); i++) {
                // A line ends where the text from start to the current character reaches 162
                // pixels, at a newline, or at the last character. The line excludes the current
                // character; after a width break the next line starts with that character, and
                // after a newline it starts just past it.
                char c = helpText.charAt(i);
                if (graphics.getFont().stringWidth(helpText.substring(start, i + 1)) >= 162 || i == helpText.length() - 1 || c == '\n') {
                    helpLines.addElement(helpText.substring(start, i));
                    if (c == '\n') {
                        start = i + 1;
                    } else {
                        start = i;
                    }
                }
            }
        }
        graphics.setClip(0, 0, 176, 208);
        helpLineCount = 160 / graphics.getFont().getHeight();
        graphics.setColor(0xffffff);
        for (int i = helpScroll; i < helpScroll + helpLineCount && i < helpLines.size(); i++) {
            graphics.drawString((String) helpLines.elementAt(i), 8, 30 + graphics.getFont().getHeight() * (i - helpScroll) + 4, 0);
        }
        if (helpLines.size() - helpScroll > helpLineCount) {
            graphics.drawLine(88, 188, 84, 184);
            graphics.drawLine(88, 184, 88, 188);
            graphics.drawLine(89, 184, 89, 188);
            graphics.drawLine(89, 188, 93, 184);
        }
        if (helpScroll > 0) {
            graphics.drawLine(88, 26, 84, 30);
            graphics.drawLine(89, 26, 89, 31);
            graphics.drawLine(88, 26, 88, 31);
            graphics.drawLine(89, 26, 93, 30);
        }
        drawSoftKeys(graphics, true, false, 1);
    }

    private final void resetHelpScroll() {
        helpScroll = 0;
    }

    /**
     * The right soft key leaves help. If it was opened from the pause menu the screen is set back
     * to play directly, skipping setScreen, so startLevel does not run and the game resumes paused
     * where it was.
     */
    private final void updateHelpInput() {
        if (isKeyPressed(RIGHT_SOFT_FLAG, true)) {
            if (helpFromPause) {
                screen = 1;
                paused = true;
                helpFromPause = false;
            } else {
                setScreen(0);
            }
        }
    }

    private final void updateHelp() {
        updateHelpInput();
        // Up and down scroll one line, keeping the last page full: with 20 lines and 8 visible,
        // helpScroll stops at 12.
        if (isKeyPressed(UP_FLAG | NUM2_FLAG, true)) {
            if (helpScroll > 0) {
                helpScroll--;
            }
        } else if (isKeyPressed(DOWN_FLAG | NUM8_FLAG, true) && helpScroll < helpLines.size() - helpLineCount) {
            helpScroll++;
        }
    }

    /**
     * Draws the player, shifted by the camera and the 40-pixel HUD strip; nothing happens before
     * startLevel has created one.
     */
    private final void drawPlayer() {
        if (player == null) {
            return;
        }
        player.render(player.posX - cameraX, player.posY + MAP_OFFSET_Y - cameraY, false);
    }

    /**
     * Reads /hero.bin into slot 0; it is the first step on the loading screen.
     */
    private final void loadHeroData() {
        InputStream input = openResource("/hero.bin");
        try {
            input.read(spriteData[0]);
            Sprite.loadTable(0, 0, 0);
            input.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Per-tick player control. Row 5 is the knock-back after a hit and ignores input; otherwise
     * the first matching input wins, in this order: tap fire (strike), hold fire (stand and
     * shoot), fire with up, left or right, plain left, right or up, and idle.
     */
    private final void updatePlayer() {
        if (player == null) {
            return;
        }
        if (player.currentRow == 5) {
            // Knock-back arc after being hit.
            if (player.posX >= mapWidth * cellSize - 15 || player.posX <= 15) {
                // Knock-back stops moving sideways within 15 pixels of a map edge.
                player.speedX = 0;
            }
            // Vertical speed gains the gravity of 5 per tick from -20 and is capped at 20; falling
            // marks the falling half, which begins once the speed reaches 0 after four ticks.
            player.speedY += player.gravity;
            if (player.speedY >= 0 && !player.falling) {
                player.falling = true;
            } else if (player.speedY > 20) {
                player.speedY = 20;
            }
            if (player.posY <= groundYFor(player)) {
                // Directions 4 and 6 are used while rising and 5 and 7 while falling, chosen from
                // the push direction (0 or 1) set when the hit happened.
                switch (player.moveDirection) {
                    case 0:
                    case 4:
                    case 5:
                        if (player.falling) {
                            player.moveDirection = 5;
                            break;
                        }
                        player.moveDirection = 4;
                        break;
                    case 1:
                    case 6:
                    case 7:
                        if (player.falling) {
                            player.moveDirection = 7;
                            break;
                        }
                        player.moveDirection = 6;
                        break;
                    default:
                        break;
                }
                player.move(Math.abs(player.speedX), Math.abs(player.speedY));
            }
            if (player.posX >= mapWidth * cellSize - 15 && player.falling) {
                player.posX = (short) (mapWidth * cellSize - 15);
            } else if (player.posX <= 15) {
                player.posX = 15;
            }
            if (player.posY > groundYFor(player) && player.falling) {
                player.posY = (short) groundYFor(player);
            }
            if (!player.isAnimationEnd()) {
                player.advance();
            }
            // After landing the player lies still for five ticks before control returns in row 0.
            if (player.posY == groundYFor(player) && player.falling) {
                if (player.tick < 5) {
                    player.tick++;
                } else {
                    player.active = false;
                    player.tick = 0;
                    player.falling = false;
                    player.speedX = 4;
                    player.speedY = 0;
                    player.setPosition(player.posX, groundYFor(player));
                    player.setRow(0);
                }
            }
        } else if (isKeyPressed(FIRE_FLAG | NUM5_FLAG, true)
                && !isKeyHeld(UP_FLAG | DOWN_FLAG | LEFT_FLAG | RIGHT_FLAG | NUM2_FLAG | NUM4_FLAG | NUM6_FLAG | NUM8_FLAG, true)) {
            // Tapping fire or '5' with no direction key held plays the strike row and hits
            // everything the player touches this tick: enemies for 50 points, flyers for 50, and
            // the boss for 100 and 5 of its health.
            setActorState(player, 1);
            for (int i = 0; i < enemyList.size(); i++) {
                Sprite s = (Sprite) enemyList.elementAt(i);
                if (!s.active && player.collidesWith(s)) {
                    s.active = true;
                    score += 50;
                    playSound(2);
                    s.setRow(5);
                }
            }
            for (int i = 0; i < flyerList.size(); i++) {
                Sprite flyer = (Sprite) flyerList.elementAt(i);
                if (!flyer.active && player.collidesWith(flyer)) {
                    Sprite effect = new Sprite();
                    effect.setState(effectFrames[0]);
                    effect.setPosition(flyer.posX, flyer.posY - 8);
                    setActorState(effect, 0);
                    addEffect(effect);
                    score += 50;
                    playSound(2);
                    flyerList.removeElementAt(i);
                    i--;
                }
            }
            if (boss != null && !boss.active && player.collidesWith(boss)) {
                boss.active = true;
                boss.speedLimit -= 5;
                score += 100;
                playSound(2);
                Sprite effect = new Sprite();
                effect.setState(effectFrames[0]);
                effect.setPosition(boss.posX + randomInt(-10, 10), boss.posY + randomInt(-10, 10) - 8);
                setActorState(effect, 0);
                addEffect(effect);
                // The killing strike on the boss adds 10000 points, starts its death row 7 and
                // adds five extra explosions.
                if (boss.speedLimit <= 0) {
                    boss.speedLimit = 0;
                    score += 10000;
                    playSound(2);
                    boss.setRow(7);
                    for (int j = 0; j < 5; j++) {
                        Sprite effectB = new Sprite();
                        effectB.setState(effectFrames[0]);
                        effectB.setPosition(boss.posX + randomInt(-10, 10), boss.posY + randomInt(-10, 10) - 8);
                        setActorState(effectB, 0);
                        addEffect(effectB);
                    }
                }
            }
        } else if (isKeyHeld(FIRE_FLAG | NUM5_FLAG, true) && wasKeyDown(FIRE_FLAG | NUM5_FLAG, true)
                && !isKeyHeld(UP_FLAG | DOWN_FLAG | LEFT_FLAG | RIGHT_FLAG | NUM2_FLAG | NUM4_FLAG | NUM6_FLAG | NUM8_FLAG, true)) {
            if (player.currentRow != 3) {
                Sprite shot = new Sprite();
                shot.setState(shotFrames[player.weapon]);
                shot.flipFlags = player.flipFlags;
                shot.moveDirection = player.moveDirection;
                switch (player.flipFlags & 1) {
                    case 0:
                        shot.setPosition(player.posX - 16, player.posY - 4);
                        break;
                    case 1:
                        shot.setPosition(player.posX + 16, player.posY - 4);
                        break;
                    default:
                        break;
                }
                addBullet(shot);
            } else if (tickCounter % 10 == 9) {
                Sprite shot = new Sprite();
                shot.setState(shotFrames[player.weapon]);
                shot.flipFlags = player.flipFlags;
                shot.moveDirection = player.moveDirection;
                switch (player.flipFlags & 1) {
                    case 0:
                        shot.setPosition(player.posX - 16, player.posY - 4);
                        break;
                    case 1:
                        shot.setPosition(player.posX + 16, player.posY - 4);
                        break;
                    default:
                        break;
                }
                addBullet(shot);
            }
            setActorState(player, 3);
        } else if (isKeyHeld(FIRE_FLAG | NUM5_FLAG, true) && isKeyHeld(UP_FLAG | NUM2_FLAG, true)) {
            if (player.currentRow != 6) {
                Sprite shot = new Sprite();
                player.flipFlags |= 4;
                shot.setState(shotFrames[player.weapon + 3]);
                shot.flipFlags = player.flipFlags;
                shot.moveDirection = player.moveDirection;
                shot.setPosition(player.posX, player.posY - 16);
                addBullet(shot);
            } else if (tickCounter % 10 == 9) {
                Sprite shot = new Sprite();
                player.flipFlags |= 4;
                shot.setState(shotFrames[player.weapon + 3]);
                shot.flipFlags = player.flipFlags;
                shot.moveDirection = player.moveDirection;
                shot.setPosition(player.posX, player.posY - 16);
                addBullet(shot);
            }
            setActorState(player, 6);
        } else if (isKeyHeld(FIRE_FLAG | NUM5_FLAG, true) && isKeyHeld(LEFT_FLAG | NUM4_FLAG, true)) {
            player.flipFlags &= 0xfe;
            setActorState(player, 2);
            if (player.moveDirection != 0) {
                player.moveDirection = 0;
                Sprite shot = new Sprite();
                shot.setState(shotFrames[player.weapon]);
                shot.flipFlags = player.flipFlags;
                shot.moveDirection = player.moveDirection;
                switch (player.flipFlags & 1) {
                    case 0:
                        shot.setPosition(player.posX - 16 - player.speedX, player.posY - 4);
                        break;
                    case 1:
                        shot.setPosition(player.posX + 16 + player.speedX, player.posY - 4);
                        break;
                    default:
                        break;
                }
                addBullet(shot);
            } else if (tickCounter % 10 == 9) {
                Sprite shot = new Sprite();
                shot.setState(shotFrames[player.weapon]);
                shot.flipFlags = player.flipFlags;
                shot.moveDirection = player.moveDirection;
                switch (player.flipFlags & 1) {
                    case 0:
                        shot.setPosition(player.posX - 16 - player.speedX, player.posY - 4);
                        break;
                    case 1:
                        shot.setPosition(player.posX + 16 + player.speedX, player.posY - 4);
                        break;
                    default:
                        break;
                }
                addBullet(shot);
            }
            moveStep();
        } else if (isKeyHeld(FIRE_FLAG | NUM5_FLAG, true) && isKeyHeld(RIGHT_FLAG | NUM6_FLAG, true)) {
            player.flipFlags |= 1;
            setActorState(player, 2);
            if (player.moveDirection != 1) {
                player.moveDirection = 1;
                Sprite shot = new Sprite();
                shot.setState(shotFrames[player.weapon]);
                shot.flipFlags = player.flipFlags;
                shot.moveDirection = player.moveDirection;
                switch (player.flipFlags & 1) {
                    case 0:
                        shot.setPosition(player.posX - 16 - player.speedX, player.posY - 4);
                        break;
                    case 1:
                        shot.setPosition(player.posX + 16 + player.speedX, player.posY - 4);
                        break;
                    default:
                        break;
                }
                addBullet(shot);
            } else if (tickCounter % 10 == 9) {
                Sprite shot = new Sprite();
                shot.setState(shotFrames[player.weapon]);
                shot.flipFlags = player.flipFlags;
                shot.moveDirection = player.moveDirection;
                switch (player.flipFlags & 1) {
                    case 0:
                        shot.setPosition(player.posX - 16 - player.speedX, player.posY - 4);
                        break;
                    case 1:
                        shot.setPosition(player.posX + 16 + player.speedX, player.posY - 4);
                        break;
                    default:
                        break;
                }
                addBullet(shot);
            }
            moveStep();
        } else if (isKeyHeld(LEFT_FLAG | NUM4_FLAG, true)) {
            player.flipFlags &= 0xfe;
            if (player.moveDirection != 0) {
                player.moveDirection = 0;
            }
            setActorState(player, 4);
            moveStep();
        } else if (isKeyHeld(RIGHT_FLAG | NUM6_FLAG, true)) {
            player.flipFlags |= 1;
            if (player.moveDirection != 1) {
                player.moveDirection = 1;
            }
            setActorState(player, 4);
            moveStep();
        } else if (isKeyHeld(UP_FLAG | NUM2_FLAG, true)) {
            player.flipFlags |= 4;
            setActorState(player, 6);
        } else {
            // Ending a shooting pose clears every key mask so the next press starts cleanly.
            if (player.currentRow == 3 || player.currentRow == 6) {
                clearKeys();
            }
            player.advance();
            if (player.isAnimationEnd()) {
                player.setRow(0);
            }
        }
        // The camera stays put while the stage-4 boss is in its row 1.
        if (stage != 4 || boss == null || boss.currentRow != 1) {
            updateCamera();
        }
    }

    /**
     * The player is blocked within 15 pixels of the map edge it is walking toward, or when
     * overlapping an enemy that faces the opposite way.
     */
    private final boolean isPlayerBlocked() {
        if (player.posX <= 15 && player.moveDirection == 0 || player.posX >= mapWidth * cellSize - 15 && player.moveDirection == 1) {
            return true;
        }
        for (int i = 0; i < enemyList.size(); i++) {
            Sprite enemy = (Sprite) enemyList.elementAt(i);
            if (player.overlaps(enemy) && (player.flipFlags & 1) != (enemy.flipFlags & 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same one-tile step-up and step-down probe as moveEnemy, but a blocked player simply does not
     * move instead of attacking.
     */
    private final void moveStep() {
        int x = player.posX;
        short y = player.posY;
        switch (player.moveDirection) {
            case 0:
                x -= player.speedX;
                break;
            case 1:
                x += player.speedX;
                break;
            default:
                break;
        }
        player.setPosition(x, y);
        if (Math.abs(groundYFor(player) - player.posY) == cellSize) {
            y = (short) groundYFor(player);
        }
        switch (player.moveDirection) {
            case 0:
                x += player.speedX;
                break;
            case 1:
                x -= player.speedX;
                break;
            default:
                break;
        }
        player.setPosition(x, y);
        if (!isPlayerBlocked()) {
            player.move(player.speedX, player.speedY);
        }
    }

    /**
     * Called when the canvas is hidden: pauses the game and clears all key state, since key
     * releases may not arrive while hidden and keys would otherwise stay held.
     */
    public void hideNotify() {
        paused = true;
        keyState = 0;
        keyPressedMask = 0;
        keyReleasedMask = 0;
        keyBuffer = 0;
        keyHeldMask = 0;
    }

    /**
     * High-score screen: a dimmed panel listing the eight stored scores with rank numbers.
     */
    private final void drawRanking() {
        drawFrame(graphics, null, false);
        graphics.setClip(0, 0, 176, 208);
        fillRows(0, 0, 176, 208, (short) 24576);
        graphics.setColor(15826176);
        graphics.drawString("\u6e38\u620f\u79ef\u5206\u699c", 88, 9, 17);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("\u6392\u540d\uff1a", 6, 39, 0);
        graphics.drawString("\u5206\u6570", 133, 39, 0);
        graphics.setColor(16776192);
        graphics.drawLine(0, 57, 176, 57);
        graphics.drawLine(0, 180, 176, 180);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("\u8fd4\u56de", 134, 188, 0);
        for (int i = 0; i < 8; i++) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(15826176);
            graphics.drawString((i + 1) + ".", 6, 64 + i * 14, 0);
            graphics.drawString(Integer.toString(highScores[i]), 156, 66 + i * 14, 0);
        }
    }

    /**
     * Entry setup for the ranking screen (5): refreshes the eight scores from the record store.
     */
    private final void loadHighScores() {
        System.arraycopy(loadHighScoreRecords(), 0, highScores, 0, 8);
    }

    /**
     * The right soft key returns from the ranking screen to the title.
     */
    private final void updateRankingKeys() {
        if (isKeyPressed(RIGHT_SOFT_FLAG, true)) {
            setScreen(0);
        }
    }

    private final void updateRanking() {
        updateRankingKeys();
    }

    /**
     * Loads one image only if it is still missing; a failure is printed and the slot stays null
     * for a later retry.
     */
    private final void loadImage(int index) {
        if (images[index] == null) {
            try {
                images[index] = Image.createImage("/" + index + ".png");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * These tests OR-match a mask against the per-frame sets: pressed (went down since the last
     * paint), held (down now), and down at the last paint; the boolean argument is not used.
     */
    public static boolean isKeyPressed(int mask, boolean self) {
        return (keyPressedMask & mask) != 0;
    }

    public static boolean isKeyHeld(int mask, boolean self) {
        return (keyHeldMask & mask) != 0;
    }

    public static boolean wasKeyDown(int mask, boolean self) {
        return (keyState & mask) != 0;
    }

    /**
     * Key callbacks only record state; the edge masks are derived later in paint.
     */
    public void keyPressed(int keyCode) {
        keyHeldMask = (int) (keyHeldMask | keyMask(keyCode));
    }

    /**
     * A key already seen down at a paint is released at once. A key pressed and released before
     * any paint is moved to keyBuffer instead, so the next paint still sees it as pressed for one
     * frame.
     */
    public void keyReleased(int keyCode) {
        if ((keyState & keyMask(keyCode)) != 0L) {
            keyHeldMask = (int) (keyHeldMask & ~keyMask(keyCode));
        } else {
            keyBuffer = (int) (keyBuffer | keyMask(keyCode));
        }
    }

    public void keyRepeated(int keyCode) {
        keyHeldMask = (int) (keyHeldMask | keyMask(keyCode));
    }

    /**
     * Runs at the start of each paint; for example, if fire was up last frame and is held now,
     * fire appears in keyPressedMask for this frame only.
     */
    private void updateKeyState() {
        keyPressedMask = ~keyState & keyHeldMask;
        keyReleasedMask = keyState & ~keyHeldMask;
        keyState = keyHeldMask;
    }

    /**
     * Runs at the end of each paint, releasing the quick taps that updateKeyState has just
     * reported once.
     */
    private void clearKeyBuffer() {
        keyHeldMask &= ~keyBuffer;
        keyBuffer = 0;
    }

    /**
     * Title screen: an intro animation driven by introX, then an idle loop with a white flash
     * about every 99 frames, bouncing arrows and the label of the selected menu entry.
     */
    private final void drawTitle() {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(images[0], 88, 104, 3);
        graphics.drawImage(images[23], 0, 157, 0);
        // Phase 1, about 18 frames: images[27] slides in from the right 10 pixels per frame and
        // stops at x 3.
        if (introX < 173) {
            graphics.drawImage(images[27], 176 - introX, 45, 0);
            introX += 10;
            if (introX > 173) {
                introX = 173;
            }
        } else if (introX < 325) {
            graphics.drawImage(images[27], 3, 45, 0);
            graphics.drawImage(images[26], introX - 173 - 112, 65, 0);
            introX += 10;
            if (introX > 325) {
                introX = 325;
            }
        } else if (introX < 402) {
            graphics.drawImage(images[27], 3, 45, 0);
            graphics.drawImage(images[26], 32, 65, 0);
            graphics.drawImage(images[25], 0, introX - 386, 0);
            graphics.drawImage(images[22], introX - 386, 154, 0);
            drawRegionFlipH(graphics, images[22], 176 - (introX - 386), 154, 0, 0, 46, 54);
            introX += 10;
            if (introX > 402) {
                introX = 402;
            }
        } else if (introX < 404) {
            if (++frameCounter % 2 == 0) {
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 176, 208);
            }
            graphics.drawImage(images[27], 3, 45, 0);
            graphics.drawImage(images[26], 32, 65, 0);
            graphics.drawImage(images[25], 0, 16, 0);
            graphics.drawImage(images[22], 0, 154, 0);
            drawRegionFlipH(graphics, images[22], 130, 154, 0, 0, 46, 54);
            introX += 2;
        }
        if (introX < 404) {
            return;
        }
        // In the idle loop introCounter counts to 99 and then triggers three white flashes;
        // resetting introCounter after them makes the cycle repeat.
        if (++introCounter == 99) {
            introDone = true;
            frameCounter = 0;
        }
        if (introDone && frameCounter < 6) {
            if (frameCounter++ % 2 == 0) {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 176, 208);
            }
            if (frameCounter == 6) {
                introCounter = 0;
            }
        }
        graphics.drawImage(images[27], 3, 45, 0);
        graphics.drawImage(images[26], 32, 65, 0);
        graphics.drawImage(images[25], 0, 16, 0);
        graphics.drawImage(images[22], 0, 154, 0);
        drawRegionFlipH(graphics, images[22], 130, 154, 0, 0, 46, 54);
        graphics.drawImage(images[24], 42, 171, 0);
        int y2 = 177;
        int x2 = 43;
        // The two arrows move apart by up to 5 pixels as blinkFrame runs 0 to 10.
        drawRegion(graphics, images[1], x2 - blinkFrame / 2, y2, 0, 0, 7, 11);
        drawRegion(graphics, images[1], 176 - x2 - 7 + blinkFrame / 2, y2, 7, 0, 7, 11);
        blinkFrame++;
        if (blinkFrame > 10) {
            blinkFrame = 0;
        }
        if (hintTimer > 0) {
            drawRegion(graphics, images[3], 63, y2, 0, 0, 50, 12);
            hintTimer--;
        } else {
            String text = null;
            switch (mainMenuIndex) {
                case 0:
                    text = "\u5f00\u59cb";
                    break;
                case 1:
                    text = "\u7ee7\u7eed";
                    break;
                case 2:
                    text = "\u5e2e\u52a9";
                    break;
                case 3:
                    text = "\u5173\u4e8e";
                    break;
                case 4:
                    text = "\u540d\u4eba\u5802";
                    break;
                case 5:
                    text = "\u9000\u51fa";
                    break;
                default:
                    break;
            }
            // Entry 4's label is three glyphs wide, so it starts at 69 instead of 76 to stay
            // centred.
            if (mainMenuIndex == 4) {
                drawText(graphics, 69, y2, text, fontChars, images[2]);
            } else {
                drawText(graphics, 76, y2, text, fontChars, images[2]);
            }
        }
    }

    /**
     * Title entries lead to play (1), level select (6), help (2), credits (3), high scores (5), or
     * exit.
     */
    private final void selectMenuItem(int index) {
        switch (index) {
            case 0:
                setScreen(1);
                break;
            case 1:
                setScreen(6);
                break;
            case 2:
                setScreen(2);
                break;
            case 3:
                setScreen(3);
                break;
            case 4:
                setScreen(5);
                break;
            case 5:
                requestExit();
                break;
            default:
                break;
        }
    }

    private final void resetMenu() {
        mainMenuIndex = 0;
    }

    private final void updateMenuKeys() {
        // Next is right or '6', previous is left or '4', and select is fire, space, '5' or left
        // soft.
        if (isKeyPressed(RIGHT_FLAG | NUM6_FLAG, true)) {
            if (mainMenuIndex < mainMenuCount - 1) {
                hintTimer = 4;
                mainMenuIndex++;
            }
        } else if (isKeyPressed(LEFT_FLAG | NUM4_FLAG, true)) {
            if (mainMenuIndex > 0) {
                hintTimer = 4;
                mainMenuIndex--;
            }
        } else if (isKeyPressed(FIRE_FLAG | NUM5_FLAG | LEFT_SOFT_FLAG, true)) {
            hintTimer = 4;
            selectMenuItem(mainMenuIndex);
        }
    }

    private final void updateTitle() {
        updateMenuKeys();
    }

    private final void clearScreenBlack() {
        fillRows(0, 0, 176, 208, (short) 24576);
    }

    // Advances to the next stage once the timer ran out and the player reached the left edge.
    private final boolean checkLevelEnd() {
        // Stages 1 to 3 end only after the countdown has reached 0 and the player has walked back
        // to x 15 or less, since levels start at the right end of the map; stage 4 never ends
        // here.
        if (paused) {
            return false;
        }
        switch (stage) {
            case 1:
            case 2:
            case 3:
                if (continues <= 0 && player.posX <= 15) {
                    break;
                }
                return false;
            case 4:
                return false;
            default:
                break;
        }
        paymentCanceled = false;
        // If the value kept by payment is below the current stage, the payment screen opens in
        // next-stage mode instead of advancing.
        if (payment.readStoredValue() < stage) {
            screen = 99;
            paymentCanceled = true;
            return false;
        }
        // The level is emptied before fading out so no sprite carries over into the next map.
        boss = null;
        inLevelFlag = 1;
        effectList.removeAllElements();
        enemyList.removeAllElements();
        flyerList.removeAllElements();
        bulletList.removeAllElements();
        playSound(3);
        // Fade to black over 16 forced repaints, load the next level and record it as unlocked,
        // then fade back in.
        flashScreen(0, 1);
        inLevelFlag = 0;
        switch (stage) {
            case 1:
                loadLevel(2);
                saveMissionLevel(2);
                flashScreen(0, -1);
                return true;
            case 2:
                loadLevel(3);
                saveMissionLevel(3);
                flashScreen(0, -1);
                return true;
            case 3:
                loadLevel(4);
                saveMissionLevel(4);
                flashScreen(0, -1);
                return true;
            case 4:
                menuAnimFlag = 0;
                setScreen(4);
                return true;
            default:
                return true;
        }
    }

    /**
     * Resets the map state to a minimal 1x1 map and drops the tile sheet and cache so the previous
     * level's memory can be reclaimed before loading; mapDirty forces a full cache repaint and the
     * countdown restarts at 99.
     */
    private final void resetLevelState() {
        tilesPerRow = 1;
        layerCount = 1;
        mapWidth = 1;
        mapHeight = 1;
        mapLeftTile = 0;
        mapTopTile = 0;
        mapRightTile = 0;
        mapBottomTile = 0;
        tileImage = null;
        mapBuffer = null;
        System.gc();
        mapDirty = true;
        resetCountdown();
    }

    /**
     * Loads level 1 to 4 (anything else returns false with no change): sets stage, reads
     * /tile_N.png and /tile_N.bin, places the camera at the right end of the map and the player on
     * the ground there, and builds a new tile cache. The player must exist before this is called.
     */
    private final boolean loadLevel(int level) {
        if (level != 1 && level != 2 && level != 3 && level != 4) {
            return false;
        }
        stage = level;
        resetLevelState();
        if (tileImage == null) {
            try {
                tileImage = Image.createImage("/tile_" + level + ".png");
            } catch (Exception ex) {
            }
        }
        loadMap("/tile_" + level + ".bin", true);
        if (level == 4) {
            // With a map 100 tiles wide the camera starts at 800 - 176 = 624; the player starts at
            // 750 in levels 1 to 3 and at (800 - 176)/2 = 312 in level 4, since >> binds looser
            // than the subtraction.
            cameraX = mapWidth * cellSize - 176;
            player.posX = (short) (mapWidth * cellSize - 176 >> 1);
        } else {
            cameraX = mapWidth * cellSize - 176;
            player.posX = (short) (mapWidth * cellSize - 50);
        }
        player.posY = (short) groundYFor(player);
        // Cache size is the viewport plus two tiles, rounded down to a tile multiple: (176 + 16) &
        // ~7 = 192 by (128 + 16) & ~7 = 144.
        int bufferW = viewWidth + cellSize * 2 & ~(cellSize - 1);
        int bufferH = viewHeight + cellSize * 2 & ~(cellSize - 1);
        if (mapBuffer == null) {
            mapBuffer = Image.createImage(bufferW, bufferH);
            bufferGraphics = mapBuffer.getGraphics();
            directBuffer = DirectUtils.getDirectGraphics(bufferGraphics);
        }
        if (tileImage != null) {
            tilesPerRow = tileImage.getWidth() / cellSize;
        }
        return true;
    }

    /**
     * Every paint first turns the recorded key events into this frame's edges, stores g in the
     * static graphics fields that all drawing helpers use, draws the current screen, and then
     * applies the buffered quick releases.
     */
    protected void paint(Graphics g) {
        updateKeyState();
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        g.setClip(0, 0, 176, 208);
        g.clipRect(0, 0, 176, 208);
        g.setFont(font);
        renderState();
        clearKeyBuffer();
    }

    public final void doNothing() {
    }

    /**
     * Payment screen, run from tick rather than renderState, so both its drawing and its key
     * handling happen there using the graphics stored by the last paint. The left soft key
     * confirms and the right soft key declines; the first page offers the purchase, and the second
     * page appears after a decline or a failure.
     */
    private void drawPayment() {
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(0xFFFFFF);
        if (!paymentPending) {
            graphics.drawString("\u4ed8\u6b3e\u65f6\u63d0\u793a", 88, 20, 17);
            if (!paymentCanceled) {
                graphics.drawString("\u539f\u5730\u590d\u6d3b\uff0c\u5c06\u6536\u53d61\u5143", 88, 40, 17);
                graphics.drawString("\u6e38\u620f\u5e01\u3002\u5426\u5219\u5c06\u4f1a\u56de", 88, 60, 17);
                graphics.drawString("\u5230\u51fa\u53d1\u70b9 \u6216\u5176\u5b83\u5b9a", 88, 80, 17);
                graphics.drawString("\u70b9\u590d\u6d3b\u7684\u5730\u65b9", 88, 100, 17);
            } else {
                graphics.drawString("\u8fdb\u5165\u4e0b\u4e00\u5173\uff0c\u5c06\u6536\u53d6\u8bdd\u8d39", 88, 40, 17);
                graphics.drawString("1\u5143\u6e38\u620f\u5e01\u3002\u901a\u5173\u540e\u4e0d\u518d", 88, 60, 17);
                graphics.drawString("\u6536\u53d6\u4efb\u4f55\u8d39\u7528,\u6bcf\u6b21\u4ed8\u8d39\uff0c", 88, 80, 17);
                graphics.drawString("\u90fd\u9700\u8981\u60a8\u7684\u786e\u8ba4\u3002", 88, 100, 17);
            }
            graphics.drawString("\u540c\u610f", 10, 188, 0);
            graphics.drawString("\u4e0d\u540c\u610f", 116, 188, 0);
        } else {
            graphics.drawString("\u4ed8\u6b3e\u5931\u8d25", 88, 20, 17);
            if (!paymentFailed && paymentCanceled) {
                graphics.drawString("\u7528\u6237\u53d6\u6d88\u4e86\u3002", 88, 40, 17);
                graphics.drawString("\u8c22\u8c22\u4f60\u5bf9\u672c\u6e38\u620f\u7684\u652f\u6301\u3002", 88, 60, 17);
                graphics.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355", 2, 188, 0);
                graphics.drawString("\u9000\u51fa\u6e38\u620f", 106, 188, 0);
            } else {
                graphics.drawString("1\u3002\u5e76\u975e\u4e2d\u56fd\u79fb\u52a8\u7528\u6237", 88, 40, 17);
                graphics.drawString("2\u3002\u7535\u8bdd\u5361\u5df2\u8fc7\u671f", 88, 60, 17);
                graphics.drawString("3\u3002\u4f59\u989d\u4e0d\u8db3", 88, 80, 17);
                graphics.drawString("4\u3002\u5176\u5b83", 88, 100, 17);
                graphics.drawString("\u786e\u5b9a", 10, 188, 0);
            }
        }
        // Key 16 is the left soft key. On the first page it starts payment.sendToPhone: a non-zero
        // result stays on the second page with the failure text; success grants 30 more countdown
        // (capped at 99) and full health for a revive, or stores the stage in next-stage mode, and
        // returns to play.
        if (isKeyPressed(16, true)) {
            if (!paymentPending) {
                paymentPending = true;
                if (payment.sendToPhone() != 0) {
                    paymentFailed = true;
                } else {
                    if (!paymentCanceled) {
                        continues += 30;
                        if (continues > 99) {
                            continues = 99;
                        }
                        player.speedLimit = 200;
                    } else {
                        payment.saveValue(stage);
                    }
                    paymentFailed = false;
                    paymentPending = false;
                    paymentCanceled = false;
                    screen = 1;
                }
            } else if (!paymentCanceled) {
                continues += 30;
                if (continues > 99) {
                    continues = 99;
                }
                player.speedLimit = 200;
                paymentFailed = false;
                paymentPending = false;
                paymentCanceled = false;
                loadIndex = 0;
                stage = 1;
                loadLevel(1);
                // updateLevel makes stage 1's boss on the next tick.
                boss = null;
                screen = 1;
            } else {
                loadIndex = 0;
                saveHighScore(score);
                paymentFailed = false;
                paymentPending = false;
                paymentCanceled = false;
                setScreen(0);
            }
        } else if (isKeyPressed(32, true)) {
            if (!paymentPending) {
                paymentPending = true;
            } else if (!paymentCanceled) {
                continues += 30;
                if (continues > 99) {
                    continues = 99;
                }
                player.speedLimit = 200;
                paymentFailed = false;
                paymentPending = false;
                paymentCanceled = false;
                loadIndex = 0;
                stage = 1;
                setScreen(7);
            } else {
                paymentFailed = false;
                paymentPending = false;
                paymentCanceled = false;
                exitRequested = true;
            }
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
    }

    /**
     * Picks the drawing for the current screen; nothing is drawn while setScreen is
     * mid-transition, and screen 99 has no entry here because drawPayment runs from tick.
     */
    protected void renderState() {
        if (changingScreen) {
            return;
        }
        switch (screen) {
            case 0:
                drawTitle();
                break;
            case 1:
                renderGame();
                break;
            case 2:
                drawHelp();
                break;
            case 3:
                drawAbout();
                break;
            case 4:
                drawResult();
                break;
            case 5:
                drawRanking();
                break;
            case 6:
                drawLevelSelect();
                break;
            case 7:
                drawLoading();
                break;
            case 8:
                drawSplash();
                break;
            default:
                break;
        }
    }

    /**
     * Switches screen and runs its entry setup (title menu reset, level start, help and credits
     * scroll reset, score and unlock reads). While paused only the number changes, which is why
     * callers clear paused first when the setup must run.
     */
    protected final void setScreen(int newScreen) {
        changingScreen = true;
        screen = newScreen;
        if (paused) {
            changingScreen = false;
            return;
        }
        switch (newScreen) {
            case 0:
                resetMenu();
                break;
            case 1:
                startLevel();
                break;
            case 2:
                resetHelpScroll();
                break;
            case 3:
                resetScroll();
                break;
            case 5:
                loadHighScores();
                break;
            case 6:
                loadLevelSelect();
                break;
            default:
                break;
        }
        changingScreen = false;
    }

    /**
     * One logic step for the current screen; it runs on the game thread before each repaint.
     * System.gc runs on every twelfth call, once gcCounter has counted 0 to 11.
     */
    public final void tick() {
        if (changingScreen) {
            return;
        }
        if (gcCounter++ > 10) {
            gcCounter = 0;
            System.gc();
        }
        switch (screen) {
            case 0:
                updateTitle();
                break;
            case 1:
                updateGame();
                break;
            case 2:
                updateHelp();
                break;
            case 3:
                updateAbout();
                break;
            case 4:
                updateResult();
                break;
            case 5:
                updateRanking();
                break;
            case 6:
                updateLevelSelect();
                break;
            case 7:
                updateLoading();
                break;
            case 99:
                drawPayment();
                break;
            default:
                break;
        }
    }

    /**
     * Map file: a big-endian short layer count, two skipped bytes, short width, short height, then
     * each layer row by row as shorts. Header bytes 00 02, two skipped, 00 64, 00 11 mean two
     * layers of 100 by 17 tiles.
     */
    private void loadMap(String path, boolean force) {
        InputStream input = instance.getClass().getResourceAsStream(path);
        try {
            layerCount = (byte) readShort(input);
            // A count of zero or less leaves the previous map arrays in place.
            if (layerCount <= 0) {
                return;
            }
            mapLayers = new short[layerCount][][];
            readByte(input);
            readByte(input);
            mapWidth = readShort(input);
            mapHeight = readShort(input);
            for (int l = 0; l < layerCount; l++) {
                mapLayers[l] = new short[mapHeight][mapWidth];
                for (int r = 0; r < mapHeight; r++) {
                    for (int c = 0; c < mapWidth; c++) {
                        mapLayers[l][r][c] = readShort(input);
                    }
                }
            }
            // The last layer is the collision layer, not drawn.
            if (layerCount > 1) {
                // The last layer stays in mapLayers but is no longer counted, so drawMapRegion
                // skips it and getMapTile finds it at index layerCount.
                layerCount--;
            }
            input.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads a single byte from input.
     */
    public byte readByte(InputStream input) throws IOException {
        byte[] data = new byte[1];
        input.read(data);
        return data[0];
    }

    /**
     * Big-endian: the first byte is the high half, so bytes 0x01, 0x2C give 300.
     */
    public short readShort(InputStream input) throws IOException {
        byte[] data = new byte[2];
        input.read(data);
        short value = (short) ((short) data[1] & 0xff);
        if (value < 0) {
            value += 256;
        }
        return (short) (value | (short) (data[0] << 8));
    }

    /**
     * Reads eight big-endian ints from record 1 of the "highmark" store; an empty store gives all
     * zeros, and on an error whatever was read so far is returned.
     */
    private final int[] loadHighScoreRecords() {
        int[] records = new int[8];
        try {
            RecordStore record = RecordStore.openRecordStore("highmark", true);
            if (record.getNumRecords() > 0) {
                byte[] recordData = record.getRecord(1);
                DataInputStream bis = new DataInputStream(new ByteArrayInputStream(recordData));
                for (int i = 0; i < 8; i++) {
                    records[i] = bis.readInt();
                }
            } else {
                for (int i = 0; i < 8; i++) {
                    records[i] = 0;
                }
            }
            record.closeRecordStore();
            return records;
        } catch (Exception ex) {
            ex.printStackTrace();
            return records;
        }
    }

    /**
     * The mission record is one byte holding the highest unlocked stage; anything else, or a value
     * below 1, gives 1.
     */
    private final int loadMissionLevel() {
        byte level = 1;
        try {
            RecordStore record = RecordStore.openRecordStore("mission_mark", true);
            if (record.getNumRecords() > 0) {
                byte[] recordData = record.getRecord(1);
                if (recordData.length == 1) {
                    level = recordData[0];
                }
            }
            record.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return level > 1 ? (int) level : 1;
    }

    /**
     * Adds newScore to the eight stored scores, sorts the nine in descending order, and writes
     * back the top eight; for example, 500, 300, 0... with 400 becomes 500, 400, 300, 0....
     */
    private final void saveHighScore(int newScore) {
        int[] records = loadHighScoreRecords();
        int[] tempRecords = new int[9];
        System.arraycopy(records, 0, tempRecords, 0, 8);
        tempRecords[8] = newScore;
        for (int i = 0; i < 8; i++) {
            for (int j = i + 1; j < 9; j++) {
                if (tempRecords[i] < tempRecords[j]) {
                    int temp = tempRecords[i];
                    tempRecords[i] = tempRecords[j];
                    tempRecords[j] = temp;
                }
            }
        }
        try {
            RecordStore record = RecordStore.openRecordStore("highmark", true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            for (int i = 0; i < 8; i++) {
                dos.writeInt(tempRecords[i]);
            }
            byte[] recordData = bos.toByteArray();
            // The first save adds the record, which gets id 1 in a new store, and later saves
            // overwrite record 1, where the loaders read.
            if (record.getNumRecords() == 0) {
                record.addRecord(recordData, 0, recordData.length);
            } else {
                record.setRecord(1, recordData, 0, recordData.length);
            }
            record.closeRecordStore();
            dos.close();
            bos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only ever raises the stored stage: a smaller value is ignored, while an equal one is
     * rewritten.
     */
    private final void saveMissionLevel(int level) {
        if (loadMissionLevel() > level) {
            return;
        }
        try {
            RecordStore record = RecordStore.openRecordStore("mission_mark", true);
            byte[] recordData = new byte[1];
            recordData[0] = (byte) level;
            if (record.getNumRecords() == 0) {
                record.addRecord(recordData, 0, recordData.length);
            } else {
                record.setRecord(1, recordData, 0, recordData.length);
            }
            record.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests a repaint and waits until paint has run, so logic and drawing alternate on the game
     * thread; any exception is ignored.
     */
    public final void repaintFrame() {
        try {
            repaint();
            serviceRepaints();
        } catch (Exception ex) {
        }
    }

    /**
     * Draws a 31-cell progress bar and lights one cell per loading step.
     */
    private final void drawLoading() {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(7798784);
        graphics.drawRect(9, 167, 157, 7);
        graphics.setColor(3342336);
        for (int i = 0; i < 31; i++) {
            graphics.fillRect(11 + i * 5, 169, 4, 4);
        }
        graphics.setColor(13369344);
        for (int i = 0; i < loadIndex; i++) {
            graphics.fillRect(11 + i * 5, 169, 4, 4);
        }
    }

    // Loads resources a step at a time so the progress bar can be repainted between steps.
    private final void updateLoading() {
        // Sprite data is read at steps 0, 5, 10 and 15 with idle steps between, so the bar can be
        // repainted in between; steps 20 to 25 load /anim_0.png to /anim_5.png, and step 26 opens
        // the title. A failed image keeps its step and is retried on the next tick.
        if (loadIndex == 0) {
            loadHeroData();
            loadIndex++;
        } else if (loadIndex < 5) {
            loadIndex++;
        } else if (loadIndex == 5) {
            loadEnemyData();
            loadFlyerData();
            loadIndex++;
        } else if (loadIndex < 10) {
            loadIndex++;
        } else if (loadIndex == 10) {
            loadEffectData();
            loadBossData();
            loadIndex++;
        } else if (loadIndex < 15) {
            loadIndex++;
        } else if (loadIndex == 15) {
            loadShotData();
            loadIndex++;
        } else if (loadIndex < 20) {
            loadIndex++;
        } else if (loadIndex < 20 + animImages.length) {
            try {
                int i = loadIndex - 20;
                animImages[i] = Image.createImage("/anim_" + i + ".png");
                loadIndex++;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            setScreen(0);
        }
    }

    /**
     * Game loop: one tick, then a blocking repaint, then a wait until 66 ms have passed since the
     * tick finished, giving about 15 frames per second when paint is fast; once exitRequested is
     * set, it asks the MIDlet to destroy itself.
     */
    public void run() {
        long now = 0L;
        while (!exitRequested) {
            if (++tickCounter > Integer.MAX_VALUE) {
                tickCounter = 0;
            }
            tick();
            now = System.currentTimeMillis();
            repaintFrame();
            try {
                while (System.currentTimeMillis() - now < 66L) {
                    Thread.sleep(0L);
                }
            } catch (Exception ex) {
            }
        }
        ellaMIDlet.instance.destroyApp(false);
    }

    // Follows the player, moving at most 4 pixels per frame and staying inside the map.
    void updateCamera() {
        // When facing left (flip bit 0 clear) the player is kept 117 pixels from the screen's left
        // edge, and when facing right 58 pixels, leaving more room ahead. The camera moves at most
        // 4 pixels per tick and stays inside the map; a player at 300 facing left with the camera
        // at 170 targets 183, which is held to 174.
        int maxX = cameraX + 4;
        int minX = cameraX - 4;
        int newX;
        if (player == null) {
            newX = 0;
        } else if ((player.flipFlags & 1) == 0) {
            newX = player.posX - 117;
        } else {
            newX = player.posX - 58;
        }
        if (newX > maxX) {
            newX = maxX;
        } else if (newX < minX) {
            newX = minX;
        }
        if (newX < 0) {
            newX = 0;
        }
        if (newX > mapWidth * cellSize - 176) {
            newX = mapWidth * cellSize - 176;
        }
        cameraX = newX;
    }

    /**
     * Level-select screen: a mirrored background, animated dark stripes, and four slots where
     * unlocked levels show their icon and the selected one gets a marker.
     */
    private final void drawLevelSelect() {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(5242880);
        graphics.fillRect(0, 0, 176, 208);
        if (levelSelectImage == null) {
            try {
                levelSelectImage = Image.createImage("/tile_4.png");
            } catch (Exception ex) {
            }
        }
        drawRegion(graphics, levelSelectImage, -32, 0, 0, 0, 120, 88);
        drawRegionFlipH(graphics, levelSelectImage, 88, 0, 0, 0, 120, 88);
        drawRegion(graphics, levelSelectImage, -32, 88, 0, 0, 120, 88);
        drawRegionFlipH(graphics, levelSelectImage, 88, 88, 0, 0, 120, 88);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(10040064);
        if (++frameB > 3) {
            frameB = 0;
        }
        for (int r = 0; r < 50; r++) {
            // frameB shifts the stripes one pixel per tick, and the distance wraps at 78 so the
            // stripes repeat above and below the centre.
            int r2 = -frameB + r * 3;
            if (r2 > 78) {
                r2 -= 78;
            }
            if (darkRow == null) {
                darkRow = new short[176];
                for (int c = 0; c < darkRow.length; c++) {
                    darkRow[c] = 13056;
                }
            }
            directGraphics.drawPixels(darkRow, true, 0, 176, 0, 88 - r2, 176, 1, 0, 4444);
            directGraphics.drawPixels(darkRow, true, 0, 176, 0, 110 + r2, 176, 1, 0, 4444);
        }
        fillRows(0, 70, 176, 78, (short) -27904);
        fillRows(0, 78, 176, 86, (short) -3328);
        fillRows(0, 86, 176, 94, (short) -23808);
        drawRegion(graphics, images[19], 0, 37, 148, 0, 29, 37);
        drawRegion(graphics, images[19], 29, 31, 0, 0, 111, 32);
        drawRegion(graphics, images[19], 29, 62, 0, 0, 111, 32);
        drawRegion(graphics, images[19], 29, 93, 0, 0, 111, 32);
        drawRegion(graphics, images[19], 29, 124, 0, 0, 111, 32);
        if (maxLevel >= 1) {
            drawRegion(graphics, images[19], 42, 37, 25, 33, 25, 21);
            if (selectedLevel == 1) {
                drawRegion(graphics, images[19], 73, 40, 209, 5, 64, 16);
                drawRegion(graphics, images[19], 41, 35, 177, 0, 28, 22);
            }
        }
        if (maxLevel >= 2) {
            drawRegion(graphics, images[19], 42, 68, 178, 24, 25, 21);
            if (selectedLevel == 2) {
                drawRegion(graphics, images[19], 73, 71, 209, 5, 64, 16);
                drawRegion(graphics, images[19], 41, 67, 177, 0, 28, 22);
            }
        } else {
            drawRegion(graphics, images[19], 42, 68, 0, 33, 25, 21);
        }
        if (maxLevel >= 3) {
            drawRegion(graphics, images[19], 42, 99, 205, 24, 25, 21);
            if (selectedLevel == 3) {
                drawRegion(graphics, images[19], 73, 102, 209, 5, 64, 16);
                drawRegion(graphics, images[19], 41, 98, 177, 0, 28, 22);
            }
        } else {
            drawRegion(graphics, images[19], 42, 99, 0, 33, 25, 21);
        }
        if (maxLevel == 4) {
            drawRegion(graphics, images[19], 42, 130, 231, 24, 25, 21);
            if (selectedLevel == 4) {
                drawRegion(graphics, images[19], 73, 133, 209, 5, 64, 16);
                drawRegion(graphics, images[19], 41, 129, 177, 0, 29, 24);
            }
        } else {
            drawRegion(graphics, images[19], 42, 130, 0, 33, 25, 21);
        }
        drawRegion(graphics, images[19], 140, 122, 112, 0, 49, 36);
        drawRegion(graphics, images[19], 85, 157, 57, 35, 70, 15);
    }

    /**
     * Entry setup for level select (6): the highest unlocked stage bounds the choice.
     */
    private final void loadLevelSelect() {
        maxLevel = loadMissionLevel();
    }

    /**
     * Up and down change the choice within 1 to maxLevel; the right soft key returns to the
     * title; select starts the chosen level with a zero score.
     */
    private final void updateLevelSelectKeys() {
        if (isKeyPressed(UP_FLAG | NUM2_FLAG, true)) {
            if (selectedLevel > 1) {
                selectedLevel--;
            }
        } else if (isKeyPressed(DOWN_FLAG | NUM8_FLAG, true)) {
            if (selectedLevel < maxLevel) {
                selectedLevel++;
            }
        } else if (isKeyPressed(RIGHT_SOFT_FLAG, true)) {
            setScreen(0);
        } else if (isKeyPressed(FIRE_FLAG | NUM5_FLAG | LEFT_SOFT_FLAG, true)) {
            score = 0;
            resumeRequested = true;
            setScreen(1);
        }
    }

    private void updateLevelSelect() {
        updateLevelSelectKeys();
    }

    /**
     * Bullets stay in bulletList until their animation ends.
     */
    private final void addBullet(Sprite s) {
        bulletList.addElement(s);
    }

    private final void drawBullets() {
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
        for (int i = bulletList.size() - 1; i >= 0; i--) {
            Sprite bullet = (Sprite) bulletList.elementAt(i);
            if (bullet != null) {
                bullet.render(bullet.posX - cameraX, bullet.posY + MAP_OFFSET_Y - cameraY, false);
            }
        }
    }

    /**
     * Reads /shot.bin into slot 3 for the player's shots.
     */
    private final void loadShotData() {
        InputStream input = openResource("/shot.bin");
        try {
            input.read(spriteData[3]);
            Sprite.loadTable(3, 3, 3);
            input.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Per bullet: in stages 1 to 3 it hits every enemy and flyer it touches for 50 points each,
     * and in stage 4 it can hurt the boss for 5 (the killing hit adds 10000 and starts the death
     * row). A bullet is not removed by a hit.
     */
    private final void updateBullets() {
        for (int i = bulletList.size() - 1; i >= 0; i--) {
            Sprite bullet = (Sprite) bulletList.elementAt(i);
            boolean hit = false;
            if (stage == 1 || stage == 2 || stage == 3) {
                for (int j = 0; j < enemyList.size(); j++) {
                    Sprite enemy = (Sprite) enemyList.elementAt(j);
                    if (!enemy.active && bullet.collidesWith(enemy)) {
                        enemy.active = true;
                        score += 50;
                        playSound(2);
                        enemy.setRow(5);
                    }
                }
                for (int j = 0; j < flyerList.size(); j++) {
                    Sprite flyer = (Sprite) flyerList.elementAt(j);
                    if (!flyer.active && bullet.collidesWith(flyer)) {
                        Sprite effect = new Sprite();
                        effect.setState(effectFrames[0]);
                        effect.setPosition(flyer.posX, flyer.posY - 8);
                        setActorState(effect, 0);
                        addEffect(effect);
                        score += 50;
                        playSound(2);
                        flyerList.removeElementAt(j);
                        j--;
                    }
                }
            } else if (stage == 4 && (boss != null && !boss.active && bullet.collidesWith(boss))) {
                boss.active = true;
                boss.speedLimit -= 5;
                score += 100;
                playSound(2);
                Sprite effect = new Sprite();
                effect.setState(effectFrames[0]);
                effect.setPosition(boss.posX + randomInt(-10, 10), boss.posY + randomInt(-10, 10) - 8);
                setActorState(effect, 0);
                addEffect(effect);
                if (boss.speedLimit <= 0) {
                    boss.speedLimit = 0;
                    score += 10000;
                    playSound(2);
                    boss.setRow(7);
                    for (int k = 0; k < 5; k++) {
                        Sprite effectB = new Sprite();
                        effectB.setState(effectFrames[0]);
                        effectB.setPosition(boss.posX + randomInt(-10, 10), boss.posY + randomInt(-10, 10) - 8);
                        setActorState(effectB, 0);
                        addEffect(effectB);
                    }
                }
            }
            if (!hit) {
                bullet.advance();
                // A bullet moves 4 pixels only on ticks where fire and a left or right key are
                // held; it disappears when its animation ends.
                if (isKeyHeld(FIRE_FLAG | NUM5_FLAG, true) && isKeyHeld(LEFT_FLAG | NUM4_FLAG | RIGHT_FLAG | NUM6_FLAG, true)) {
                    bullet.move(4, 0);
                }
                if (bullet.isAnimationEnd()) {
                    bulletList.removeElementAt(i);
                }
            }
        }
    }

    /**
     * Called when the canvas is shown again; the game resumes without the pause menu.
     */
    public void showNotify() {
        paused = false;
    }

    /**
     * Keeps skipping until the full count is consumed, since skip may skip fewer bytes than asked.
     */
    protected final void skipBytes(InputStream input, int bytes) throws IOException {
        while (bytes != 0) {
            bytes = (int) (bytes - input.skip(bytes));
        }
    }

    /**
     * /sound.bin holds a count byte followed by that many clips, each a length byte and then the
     * data, so each clip is at most 255 bytes.
     */
    private void loadSounds() {
        InputStream input = openResource("/sound.bin");
        try {
            int count = input.read();
            soundData = new byte[count][];
            for (int i = 0; i < count; i++) {
                soundData[i] = new byte[input.read()];
                input.read(soundData[i]);
            }
            input.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops the current sound, loads the clip as a tone sequence and plays it once; an index
     * outside the loaded clips is ignored.
     */
    private void playSound(int index) {
        if (index >= 0 && index < soundData.length) {
            sound.stop();
            sound.init(soundData[index], 1);
            sound.play(1);
        }
    }

    /**
     * splashTimer is lowered before the test, so from 37 it goes to 36 on the first call: values
     * 36 to 19 show /cp.png, 18 to 1 show /logo.png, and 0 switches to loading; the first branch
     * needs a starting value of 38 or more.
     */
    private final void drawSplash() {
        splashTimer--;
        if (splashTimer > 36) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 176, 208);
            try {
                splashImage = Image.createImage("/mt.png");
            } catch (Exception ex) {
            }
            graphics.drawImage(splashImage, 88, 104, 3);
        } else if (splashTimer > 18) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 176, 208);
            try {
                splashImage = Image.createImage("/cp.png");
            } catch (Exception ex) {
            }
            graphics.drawImage(splashImage, 88, 104, 3);
        } else if (splashTimer > 0) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0x0);
            graphics.fillRect(0, 0, 176, 208);
            try {
                splashImage = Image.createImage("/logo.png");
            } catch (Exception ex) {
            }
            graphics.drawImage(splashImage, 88, 104, 3);
        } else {
            screen = 7;
            splashImage = null;
            System.gc();
        }
    }

    /**
     * Looks up the resource and repeats the lookup while it returns null, so callers never receive
     * null.
     */
    protected final InputStream openResource(String resourceName) {
        InputStream is = this.getClass().getResourceAsStream(resourceName);
        while (is == null) {
            is = this.getClass().getResourceAsStream(resourceName);
        }
        return is;
    }

    /**
     * Restarts the stage countdown at 99; loadLevel calls this through resetLevelState.
     */
    private final void resetCountdown() {
        continues = 99;
        countdownTimer = 0;
    }

    // Counts the stage timer down by one every 18 frames.
    private final void countDown() {
        // countdownTimer is tested before it is incremented, so it counts 0 to 18 and one unit goes
        // every 19 calls; at 66 ms per tick, 99 units take about two minutes.
        if (continues > 0 && countdownTimer++ > 17) {
            continues--;
            countdownTimer = 0;
        }
    }

    /**
     * Calling this every tick with the same row keeps the animation running; a different row
     * restarts through setRow.
     */
    private final void setActorState(Sprite actor, int row) {
        if (actor.currentRow != row) {
            actor.setRow(row);
        } else {
            actor.advance();
        }
    }

    /**
     * Repaints a tile range into the cache, all drawn layers bottom first, placing tile (c, r) at
     * (c % mapColumns, r % mapRows); with 23 columns, tile column 25 lands in cache column 2.
     */
    protected void drawMapRegion(int startX, int startY, int endX, int endY) {
        for (int l = 0; l < layerCount; l++) {
            for (int r = startY; r <= endY; r++) {
                for (int c = startX; c <= endX; c++) {
                    int tile = getTile(l, c, r);
                    int destX = c % mapColumns;
                    int destY = r % mapRows;
                    drawTile(bufferGraphics, tile, destX * cellSize, destY * cellSize, l);
                }
            }
        }
    }

    /**
     * Sets up the cache geometry for the 176x128 viewport: 23 by 17 tiles at cellSize 8, plus the
     * 8x8 scratch image drawTile copies bottom-layer tiles into.
     */
    private final void initCamera() {
        cameraX = 0;
        cameraY = 0;
        cellSize = 8;
        layerCount = 1;
        mapColumns = viewWidth / cellSize + 1;
        mapRows = viewHeight / cellSize + 1;
        if (blankTile == null) {
            blankTile = Image.createImage(cellSize, cellSize);
            tileGraphics = blankTile.getGraphics();
        }
    }
}
