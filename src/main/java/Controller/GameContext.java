/*
 * Runs the whole game on one Canvas. The constructor starts a thread whose loop calls update, then
 * repaint, about every 80 ms, and update, paint and keyPressed each switch on gameState, so every
 * screen is a state with its own tick, painter call and key handler. setState enters a state and
 * does its setup; it turns MAP into EVENT while a script runs, and it tears the battle down when
 * BATTLE is left for anything but SHOP. Events are short arrays that runScript executes until a
 * step must wait. Maps and the start-up resources load one step per tick through LOADING, and
 * panelPainter draws every state except BOOK.
 */
package Controller;

import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nokia.mid.ui.DirectGraphics;

import Model.GameTextTable;
import View.BaseView;
import View.BookScreen;
import View.GameScreenView;
import View.MainMenuView;
import View.SceneView;
import View.SquareLayout;

/**
 * The game Canvas: holds the state, runs the loop, takes the keys, loads the resources, runs the
 * event scripts and the battles. One of the four views paints it, chosen by screen size.
 */
public class GameContext extends Canvas implements Runnable {

    // 状态
    public static final int LOGO = 0, TITLE = 1, BOOK = 2, MAIN_MENU = 3, HELP = 4, SLOTS = 5, LOADING = 6, MAP = 7,
            TALK = 8, EVENT = 9, LAUNCH = 10, GAME_MENU = 11, BATTLE = 12, STAR_MAP = 13, PASSWORD = 14,
            FAILED = 15, SHOP = 16, MOSAIC = 17, TEXT = 18;

    // 事件指令: each a short followed by its arguments
    static final int OP_END = 0, OP_TALK = 1, OP_NOTICE = 2, OP_STORY = 3, OP_WAIT = 4, OP_MOVE = 5, OP_SET = 6,
            OP_POINTS = 7, OP_TASK = 8, OP_BATTLE = 9, OP_MAP = 10, OP_LAUNCH = 11, OP_STARMAP = 12,
            OP_PASSWORD = 13, OP_MOSAIC = 14, OP_SCREEN = 15, OP_IF = 16;

    MainMIDlet midlet;
    public BookScreen book;

    // 屏幕
    public int screenWidth, screenHeight;
    public Font font;
    public int lineHeight;
    /**
     * Counts the ticks the run loop has done while not paused; STAR_MAP uses its parity to run the
     * planet counters at half the tick rate.
     */
    public int tickCount;
    /**
     * The game clip: drawImageRegion resets the Graphics to this rectangle before narrowing it to
     * each region, and the constructor sets it to the whole screen.
     */
    public int clipX, clipY, clipWidth, clipHeight;
    public Random random;
    /**
     * One of the state constants above. The constructor sets LOADING directly; after that,
     * setState is the only writer.
     */
    public int gameState;
    /**
     * Every state but BOOK paints through this view; the constructor picks it from the exact
     * screen size.
     */
    public BaseView panelPainter;

    // 界面图片与精灵
    public SpriteAnimator uiSprite, softKeySprite, scrollBarSprite, numberFrameSprite, bigDigitSprite;
    public Image panelBackground, panelImage;
    public int[] panelTopColors, panelRightColors;
    public int[] numberGaps;
    public Image digitImage, smallDigitImage, colorDigitImage, itemIconImage, buttonIconImage;
    /**
     * Kept for the views; nothing shown here assigns it.
     */
    public static DirectGraphics directGraphics;
    /**
     * The message box as short pixels, screenWidth by dialogHeight, with every entry filled with
     * one constant by the constructor; dialogRgb below is the same area as int pixels.
     */
    public static short[] dialogPixels;
    public int[] dialogRgb;

    // 列表布局 (BaseView)
    public int itemInfoX, textRowHeight, rowHeight, visibleRows, listHeight, listTop;
    public String[] listEntries;

    // 文本页 (TEXT)
    public int menuMode;
    /**
     * Layout of the TEXT page, built by openText; menuTextY starts at screenHeight each time TEXT
     * is entered.
     */
    public TextLayout menuText;
    public int menuTextY;

    // 消息框与对话
    public int dialogMode, dialogY, dialogShake, dialogAlign, dialogVisibleLines;
    public Image dialogBackground;
    public int popupWidth, popupHeight, popupTextHeight;
    /**
     * Pages of the open message or talk; while it is non-null outside TALK, keyPressed sends every
     * key to the pages and runScript stops.
     */
    public TextLayout[] dialogTexts;
    public int dialogIndex, dialogLineHeight, dialogHeight, dialogScrollY;
    /**
     * One speaker id per talk page, read from the script right after the OP_TALK text index.
     */
    public int[] dialogSpeakers;
    public int speakerId;
    public Image speakerImage;
    /**
     * Ticks the talk box has been opening, from 0 up to 3; TALK ignores keys until it reaches 3.
     */
    public int dialogOpenStep;
    public Image[] dialogOpenFrames;
    /**
     * LAUNCH or MAP when an OP_TALK began; the finished talk goes back to LAUNCH in the first case
     * and to EVENT otherwise.
     */
    public int previousState;

    // 标志与标题
    public boolean splashStarted;
    public long splashStartTime;
    public boolean showFirstLogo, showSecondLogo, showThirdLogo, showTitle, showMainMenu;
    public Image firstLogoImage, secondLogoImage, thirdLogoImage, titleBackground, titleImage;

    // 主菜单
    public SpriteAnimator menuBackground, menuAnimation, menuCursorSprite, menuGlowSprite, menuForeground;
    public int[] frameOffsets;
    public Image menuCursorImage;
    public int menuIndex;
    public int musicVolume;

    // 存档
    public int loadState, optionIndex, selectedSlot;
    public String[][] slotTexts;
    public int[] slotStates;

    // 帮助
    public int tabIndex;
    public int[] tabOrder;
    public int listScrollY, scrollSpeed;

    // 载入与过场
    public Image loadingImage;
    public int loadProgress, loadTotal;
    /**
     * Ticks left of the encounter flashes set by OP_BATTLE; while it is non-zero, EVENT does
     * nothing else and runScript waits.
     */
    public int flashCount;
    /**
     * A full-screen off-screen image that OP_BATTLE, OP_STARMAP and OP_PASSWORD paint the current
     * scene into before the state changes, and from which the star map cuts the mosaic picture.
     */
    public Image screenSnapshot;
    public boolean showStory, showNotice;
    public Image storyBackground;
    public TextLayout storyText;
    public int storyScrollY, noticeTop, noticeHeight, noticeScrollY, noticeId;
    public int textX, textWidth, textTop, textHeight;

    // 地图
    public boolean clearScreen;
    public Image skyImage;
    public int skyOffsetX;
    public int actorCount;
    public Actor[] actors;
    /**
     * Indices into actors, re-sorted by posY every map tick so the views can paint back to front.
     */
    public int[] actorOrder;
    public Overlay map, effectLayer;
    /**
     * Set each map tick while switchUsed is set; while it is set, MAP keys answer the launch
     * question and nothing else.
     */
    public boolean askLaunch;
    public int locationIndex;
    public Actor player;
    public int[][] actorData;
    public Image[] actorImages;
    public short[][] actorModules;
    public short[][][] actorFrames, actorSequences;
    public byte[][] collisionGrid;
    public SpriteAnimator effectAnimation, interactMarker;
    public int cameraY;
    public int mapId;

    // 事件
    public boolean scriptActive, switchUsed;
    public int triggerCount, eventStep, eventId, eventParam;
    /**
     * The battle roster: a 5-short header whose short 1 is the player's shape, then four shorts
     * per enemy. OP_BATTLE writes it unless its roster is -1, and leaving the battle clears it.
     */
    public short[] pendingScript;
    /** The scripts' flags; 16 + group marks a door opened by its password. */
    public int[] flags;

    // 发射、星图、马赛克、口令
    public int[][] stripeLayout;
    public Image[] stripeImages;
    /**
     * Direction of the view window animation that zoom() runs; only one of the two is set at a
     * time.
     */
    public boolean zoomingIn, zoomingOut;
    public int viewCenterX, viewCenterY, viewWidth, viewHeight, shakeX, shakeY;
    public Image starMapImage;
    public String message = "";
    /**
     * Rows by planet: 0 x, 1 y, 2 countdown, 3 caught (1) or not (0), 4 the digit key that catches
     * it.
     */
    public int[][] planets;
    public SpriteAnimator[] planetSprites;
    public SpriteAnimator keyboardSprite, letterSprite;
    public boolean inputActive;
    /**
     * The password being typed; '1' marks an empty place, matching the key that deletes.
     */
    public char[] inputChars;
    public int inputLength, keyRow, keyColumn;
    /**
     * Keys of the password keyboard by row; entry 2 of a row is its array of key characters, which
     * fire types.
     */
    public int[][][] keyLayout;
    public Image mosaicImage;
    /**
     * One entry per 2-by-2-pixel cell of mosaicImage: non-zero while the cell still covers the
     * picture, 0 once cleared.
     */
    public int[][] mosaicTiles;
    public int mosaicX, mosaicY;

    // 游戏菜单
    public int[] helpPageFrames;
    public int panelY, pageIndex;
    public Image portrait, expBarImage;
    public SpriteAnimator nameLabel;
    /**
     * A single row of item ids, replaced by addItem and removeItem; battleItems points to the same
     * array during a battle.
     */
    public int[][] inventory;
    public int inventoryScroll, inventoryIndex;
    public TextLayout descriptionText, questLog, equipText;
    public int descriptionScrollY;
    public int menuLeftX, infoIconX, menuRightX, itemTextWidth, partTextWidth, listWidth;
    /**
     * Row 0 is the bought level of each of the 12 parts; row 1 its status: 0 locked, 1 available
     * to buy, 2 bought at least once.
     */
    public int[][] upgradeLevels;
    /**
     * By part, then level: column 0 is the price in part points, and row 0, columns 1 to 11, marks
     * the parts this one unlocks.
     */
    public int[][][] upgradeTable;
    public short[][] nodeLayout;
    public int equipCursor, equipScroll, visibleSlots;
    /**
     * A one-element array holding the part points; OP_POINTS adds to it and buyPart spends it.
     */
    public int[] skillPoints;
    public int baseAttack, baseDefense, hitRate, dodgeRate;
    public int[][] optionFrames;

    // 战斗
    public int[][][] formationSlots;
    public Image battleBackground, gaugeImage, failImage;
    /**
     * drawOrder lists the battle sprites (the fighters, then the hit and ring sprites) sorted by
     * anchorY; statusOrder lists the living fighters.
     */
    public int[] drawOrder, statusOrder;
    public SpriteAnimator[] battleSprites;
    public Fighter[] fighters;
    public int fighterCount, allyCount;
    public Fighter playerFighter, currentFighter;
    /**
     * 0 while the gauges fill, 1 while the player's fighter chooses, 2 while an action's sequence
     * plays.
     */
    public int battlePhase, targetIndex;
    public boolean selectingTarget, choosingSkill, choosingItem;
    public SpriteAnimator battleUi, battleBanner;
    public int menuScroll, visibleMenuRows, skillCursor;
    public int[][] battleItems;
    public int battleItemCursor;
    public String[] itemNames;
    /**
     * Stops the gauges while a turn is chosen or played, and while a message is open;
     * closeMessages clears it unless a fighter's turn is still on.
     */
    public boolean battleLost, battleWon, bossScene, questBattle, gaugePaused;
    public int bossHp, newLevel, skillBase;
    public int[][] enemyBaseStats, shapeStats;
    public Image[] shapeIcons;

    // 商店
    public int coins;
    /**
     * The shop list: its top, the first row shown, the rows that fit, the row height, the list
     * height and the selected row.
     */
    public int shopY, shopFirst, shopRows, shopRowHeight, shopHeight, shopCursor;
    public int[] shopItems;

    /** State that LOADING goes to once its steps are done; the map it loads (-1: start-up). */
    int loadNext, loadMapId = -1;
    /** Tile the player is put on when the map is loaded (-1: the player row's own tile). */
    int targetTileX = -1, targetTileY;
    /** Actor rows of the map being loaded; event the map runs on entry (-1 none). */
    short[][] mapRows;
    int entryEvent = -1;
    /** State that TEXT returns to. */
    int textReturn;
    /** Script of the running event; ticks left of its WAIT; the actor its MOVE walks, and where. */
    short[] script;
    int waitTicks;
    Actor mover;
    int moveX, moveY;
    /** Text screen to open once the messages are dismissed (-1 none). */
    int pendingScreen = -1;
    /** Task states by task id: 0 not given, 1 given, 2 done. */
    int[] tasks = new int[32];
    /** Per item id: the hp it heals, the mp it restores and its price in coins. */
    static final int[][] ITEM_STATS = {{100, 0, 50}, {0, 50, 50}, {300, 0, 120}, {150, 50, 80}};
    /** Sprite data of the fighter shapes: image, modules, frames and sequences by shape. */
    Image[] shapeImages;
    short[][] shapeModules;
    short[][][] shapeFrames, shapeSequences;
    /** Mosaic cells not yet cleared; password word being typed. */
    int mosaicLeft;
    int passwordId;
    /** First task shown on the task page. */
    int taskScroll;
    /** Saved game being restored by the map load (MainMIDlet.writeInts layout of saveGame). */
    int[] savedGame;
    /** Command chosen on the battle bar (0 attack, 1 skill, 2 item); skill being aimed (0 none). */
    int command, pendingSkill;
    /** The battle has ended (won); it is left once the messages are gone. */
    boolean battleOver;
    /** Help pages, one TextLayout per tab, and their tab icons (softKeySprite frames). */
    TextLayout[] helpPages;
    int[] helpIcons = {2, 3, 4};

    /**
     * Sizes the screen-dependent layouts, picks the view, builds the help pages, then starts the
     * thread in LOADING with the eight start-up steps and LOGO to follow.
     */
    public GameContext(MainMIDlet midlet) {
        this.midlet = midlet;
        // Must come before getWidth and getHeight, so the sizes below are those of the full
        // screen.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        clipWidth = screenWidth;
        clipHeight = screenHeight;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
        listEntries = new String[]{"新的游戏", "继续游戏", "音乐开", "故事背景", "游戏帮助", "关于游戏", "退出游戏"};
        random = new Random();
        panelTopColors = new int[]{0x8a8a8e, 0x7e7e82, 0x727276, 0x66666a, 0x5a5a5e, 0x4e4e52, 0x424246, 0x36363a};
        panelRightColors = new int[]{0x5a5a5e, 0x4e4e52, 0x424246, 0x36363a};
        numberGaps = new int[]{3, 3, 3, 3};
        // Only these three exact sizes get their own view; any other size falls to SceneView.
        if (screenWidth == 240 && screenHeight == 320) {
            panelPainter = new MainMenuView(this);
        } else if (screenWidth == 320 && screenHeight == 240) {
            panelPainter = new GameScreenView(this);
        } else if (screenWidth == 208 && screenHeight == 208) {
            panelPainter = new SquareLayout(this);
        } else {
            panelPainter = new SceneView(this);
        }
        book = new BookScreen(this);
        // The box shows three lines; with a 14-pixel font a line takes 16 pixels and the box 16 *
        // 3 + 12 = 60.
        dialogLineHeight = lineHeight + 2;
        dialogVisibleLines = 3;
        dialogHeight = dialogLineHeight * dialogVisibleLines + 12;
        // Both pixel arrays cover the full width and the box height, so a resize of the box would
        // need both rebuilt.
        dialogRgb = new int[screenWidth * dialogHeight];
        dialogPixels = new short[screenWidth * dialogHeight];
        for (int i = 0; i < dialogRgb.length; i++) {
            dialogRgb[i] = 0xB0101828;
            dialogPixels[i] = (short) 0xB112;
        }
        // Popups keep 20 pixels on each side; notices keep 40 above and below.
        popupWidth = screenWidth - 40;
        noticeTop = 40;
        noticeHeight = screenHeight - 80;
        skillBase = 20;
        baseAttack = baseDefense = hitRate = dodgeRate = skillBase;
        helpPageFrames = new int[]{70, 71, 72, 73};
        optionFrames = new int[][]{{52, 53, 54, 55}, {52, 56, 54, 55}};
        slotTexts = new String[3][];
        slotStates = new int[3];
        itemNames = GameTextTable.itemNames;
        shopItems = new int[]{0, 1, 2, 3};
        shopY = 40;
        shopRowHeight = lineHeight + 8;
        // With a 320-pixel screen and a 14-pixel font, rows are 22 pixels, (320 - 80) / 22 = 10
        // rows fit, and the list is 220 pixels high.
        shopRows = (screenHeight - 80) / shopRowHeight;
        shopHeight = shopRows * shopRowHeight;
        screenSnapshot = Image.createImage(screenWidth, screenHeight);
        helpPages = new TextLayout[GameTextTable.helpPages.length];
        for (int i = 0; i < helpPages.length; i++) {
            helpPages[i] = new TextLayout(GameTextTable.helpPages[i], font, screenWidth - 48, 0);
        }
        // loadMapId is still -1, so loadStep runs the start-up steps 0 to 7 and LOADING then
        // enters LOGO.
        loadNext = LOGO;
        loadTotal = 8;
        gameState = LOADING;
        // The loop runs on its own thread; the key callbacks come on the system's thread, so both
        // touch these fields.
        new Thread(this).start();
    }

    /**
     * Keeps a fixed tick of about 80 ms: the time the tick took is subtracted from the sleep, with
     * at least 10 ms of sleep so the system's thread gets time.
     */
    public void run() {
        while (!MainMIDlet.closing) {
            long start = System.currentTimeMillis();
            // While paused by hideNotify, no tick, counter or repaint happens, but the loop keeps
            // sleeping until MainMIDlet.closing is set.
            if (!MainMIDlet.paused) {
                update();
                tickCount++;
                repaint();
                serviceRepaints();
            }
            // A tick that took 30 ms sleeps 50; one that took 75 ms or more sleeps 10.
            long wait = 80 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 10 ? wait : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void hideNotify() {
        // The run loop reads this flag; showNotify clears it when the canvas is shown again.
        MainMIDlet.paused = true;
    }

    protected void showNotify() {
        MainMIDlet.paused = false;
    }

    /** One tick of the current state. */
    void update() {
        switch (gameState) {
            case LOGO:
                // Each logo stays 1500 ms unless a key calls nextLogo sooner, since nextLogo
                // restarts the timer.
                if (System.currentTimeMillis() - splashStartTime >= 1500) {
                    nextLogo();
                }
                break;
            case MAIN_MENU:
                menuBackground.nextFrame();
                menuAnimation.nextFrame();
                // The menu ship plays its intro (sequence 0) once; only when that has looped does
                // it switch to the sequence of the selected entry, menuIndex + 1.
                if (menuAnimation.sequenceIndex == 0 && menuAnimation.looped) {
                    menuAnimation.setSequence(menuIndex + 1);
                }
                menuCursorSprite.nextFrame();
                menuGlowSprite.nextFrame();
                menuForeground.nextFrame();
                break;
            case MAP:
                updateMap();
                break;
            case BATTLE:
                updateBattle();
                break;
            case LAUNCH:
                // Java's % keeps the sign, so an offset runs from 0 down to 1 - width and then
                // wraps to 0: width 100, offset -99, speed -3 gives -102 % 100 = -2.
                for (int i = 0; i < 6; i++) {
                    // each layer scrolls by its speed and wraps by its image width
                    stripeLayout[0][i] = (stripeLayout[0][i] + stripeLayout[1][i]) % stripeImages[i].getWidth();
                }
                player.animation.nextFrame();
                runScript();
                break;
            case STAR_MAP:
                // Planets only count down once the window stands fully open.
                if (zoom()) {
                    for (int i = 0; i < planets[0].length; i++) {
                        planetSprites[i].nextFrame();
                        // Each uncaught planet loses one count every second tick; when it reaches
                        // 0 it restarts from 40 with a new random key.
                        if (planets[3][i] == 0 && tickCount % 2 == 0 && --planets[2][i] <= 0) {
                            // missed: the planet is searched again, with a new key
                            scanPlanet(i, 40);
                        }
                    }
                }
                break;
            case PASSWORD:
                zoom();
                break;
            case MOSAIC:
                // Clears up to 30 cells a tick; a 60-by-60 picture has 900 cells and so takes 30
                // ticks.
                for (int n = 0; n < 30 && mosaicLeft > 0; n++, mosaicLeft--) {
                    // a random cell, or the next one still standing after it
                    int cols = mosaicTiles[0].length;
                    // The unsigned shift keeps the value non-negative before %; the probe below
                    // ends because mosaicLeft > 0 means some cell is still non-zero.
                    int cell = (random.nextInt() >>> 1) % (mosaicTiles.length * cols);
                    while (mosaicTiles[cell / cols][cell % cols] == 0) {
                        cell = (cell + 1) % (mosaicTiles.length * cols);
                    }
                    mosaicTiles[cell / cols][cell % cols] = 0;
                }
                // With all cells gone the event goes on from its next step.
                if (mosaicLeft == 0) {
                    setState(EVENT);
                }
                break;
            case GAME_MENU:
                uiSprite.nextFrame();
                nameLabel.nextFrame();
                // The info icon sweeps right two pixels a tick and jumps back to menuLeftX once it
                // passes menuRightX.
                infoIconX = infoIconX >= menuRightX ? menuLeftX : infoIconX + 2;
                break;
            case EVENT:
                // The battle starts on the tenth tick after OP_BATTLE, when the count falls to
                // zero.
                if (flashCount != 0) {
                    // the encounter's white flashes, then "载入中……", then the battle
                    if (--flashCount == 0) {
                        startBattle();
                    }
                    break;
                }
                // The crawl moves 2 pixels a tick from screenHeight - 40 and ends once it is above
                // 40 minus 20 per line: 320 pixels and 10 lines end below -160, after 221 ticks.
                if (showStory && (storyScrollY -= 2) < 40 - storyText.lineCount * 20) {
                    showStory = false;
                }
                runScript();
                // The map goes on behind an event, but not while a story or notice covers it, nor
                // once runScript has changed the state.
                if (gameState == EVENT && map != null && !showStory && !showNotice) {
                    updateMap();
                }
                break;
            case TALK:
                if (dialogOpenStep < 3) {
                    dialogOpenStep++;
                }
                break;
            case LOADING:
                // One resource step per tick, so the loading screen can repaint its progress
                // between steps.
                loadStep(loadProgress);
                loadProgress++;
                if (loadProgress >= loadTotal) {
                    setState(loadNext);
                    // A loaded map runs its entry event only when no script is already running;
                    // the start-up load has loadMapId -1 and never does.
                    if (loadMapId >= 0 && entryEvent >= 0 && !scriptActive) {
                        startEvent(entryEvent, 0);
                    }
                }
                break;
        }
    }

    /**
     * The clip is reset first because drawImageRegion leaves it narrowed to the last region drawn.
     */
    protected void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (gameState) {
            case LOGO:
            case TITLE:
            case MAIN_MENU:
                panelPainter.paintTitle(g);
                break;
            case BOOK:
                book.paint(g);
                break;
            case HELP:
                panelPainter.paintHelpPages(g, helpPages, helpIcons);
                break;
            case LOADING:
                panelPainter.paintLoadingScreen(g);
                break;
            case TEXT:
                panelPainter.paintMenu(g);
                break;
            case MAP:
            case EVENT:
                panelPainter.paintMap(g);
                break;
            case TALK:
                panelPainter.paintTalk(g);
                break;
            case BATTLE:
                panelPainter.paintBattle(g);
                break;
            case GAME_MENU:
                panelPainter.paintGameMenu(g);
                break;
            case LAUNCH:
                panelPainter.paintLaunch(g);
                break;
            case STAR_MAP:
                panelPainter.paintStarMap(g);
                break;
            case PASSWORD:
                panelPainter.paintPassword(g);
                break;
            case MOSAIC:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                panelPainter.paintMosaic(g);
                break;
            case SLOTS:
                panelPainter.paintSlots(g);
                break;
            case SHOP:
                panelPainter.paintShop(g);
                break;
            case FAILED:
                panelPainter.paintFailed(g);
                break;
        }
        // The view's overlay (message box and the like) is painted over every state except TALK
        // and BOOK, with the clip reset again.
        if (gameState != TALK && gameState != BOOK) {
            g.setClip(0, 0, screenWidth, screenHeight);
            panelPainter.paintContent(g);
        }
    }

    /**
     * Two layers take keys before the states: BOOK handles its own keys, and an open message
     * outside TALK swallows every key.
     */
    protected void keyPressed(int k) {
        if (gameState == BOOK) {
            book.handleKey(k);
            return;
        }
        if (dialogTexts != null && gameState != TALK) {
            // message pages take fire and -6 only
            if (isFire(k) || k == -6) {
                if (++dialogIndex >= dialogTexts.length) {
                    closeMessages();
                }
            }
            return;
        }
        switch (gameState) {
            case LOGO:
                nextLogo();
                break;
            case TITLE:
                if (k == -6 || k == -7) {
                    // -6 enters with music at 100, -7 with it off.
                    musicVolume = k == -6 ? 100 : 0;
                    setState(MAIN_MENU);
                }
                break;
            case MAIN_MENU:
                if (isUp(k) || isDown(k)) {
                    // Adding 6 of 7 steps back one place: from entry 0, up gives 6.
                    menuIndex = (menuIndex + (isUp(k) ? 6 : 1)) % 7;
                    // During the intro (sequence 0) the choice is applied later by update, once
                    // the intro has looped.
                    if (menuAnimation.sequenceIndex != 0) {
                        menuAnimation.setSequence(menuIndex + 1);
                    }
                } else if (isFire(k) || k == -6) {
                    selectMainMenu();
                }
                break;
            case HELP:
                if (isLeft(k) || isRight(k)) {
                    // Changing tabs starts the new page at the bottom of the screen; up and down
                    // set a scroll speed that keyReleased sets back to 0.
                    tabIndex = (tabIndex + (isLeft(k) ? helpPages.length - 1 : 1)) % helpPages.length;
                    listScrollY = screenHeight;
                } else if (isUp(k)) {
                    scrollSpeed = 4;
                } else if (isDown(k)) {
                    scrollSpeed = -4;
                } else if (k == -7) {
                    setState(MAIN_MENU);
                }
                break;
            case MAP:
                // While the launch question is up, only -6 and -7 do anything; both close the
                // question, and -6 also runs the event of each console actor (kind 9).
                if (askLaunch) {
                    // 是否启动飞船？ -6 (是): the console's event launches the ship; -7 (否)
                    if (k == -6 || k == -7) {
                        askLaunch = switchUsed = false;
                    }
                    for (int i = 0; k == -6 && i < actors.length; i++) {
                        if (actors[i].kind == 9) {
                            startEvent(actors[i].targetId, 0);
                        }
                    }
                } else if (isUp(k) || isDown(k) || isLeft(k) || isRight(k)) {
                    // The player gets the keypad character of the direction: '2' up, '8' down, '4'
                    // left, '6' right.
                    player.handleAction(isUp(k) ? '2' : isDown(k) ? '8' : isLeft(k) ? '4' : '6');
                } else if (k == -6) {
                    pageIndex = 0;
                    setState(GAME_MENU);
                } else if (isFire(k)) {
                    // Fire talks to a reachable actor of kind 3 by running its event; otherwise
                    // the player gets '5', the fire action.
                    Actor target = player.nearestTarget;
                    if (target != null && target.inReach && target.kind == 3) {
                        startEvent(target.targetId, 0);
                    } else {
                        player.handleAction('5');
                    }
                }
                break;
            case EVENT:
                // Fire or -6 drops a story or notice; runScript waits on both, so this lets the
                // event go on.
                if (isFire(k) || k == -6) {
                    showStory = showNotice = false;
                } else if (showNotice && (isUp(k) || isDown(k))) {
                    noticeScrollY += isUp(k) ? lineHeight : -lineHeight;
                    // Keeps the notice between noticeTop and the place where its last line meets
                    // the box bottom: top 40, box 240, 20 lines of 14 give bottom 0, so the notice
                    // moves between 0 and 40.
                    int bottom = noticeTop + noticeHeight - storyText.lineCount * lineHeight;
                    noticeScrollY = noticeScrollY > noticeTop ? noticeTop : noticeScrollY < bottom ? bottom : noticeScrollY;
                }
                break;
            case TALK:
                // A page taller than the box scrolls by one box first: box 52, a 5-line page of 80
                // pixels scrolls to -52, and the next key shows the next page.
                if (dialogOpenStep >= 3 && (isFire(k) || k == -6)) {
                    int box = dialogHeight - 8;
                    if (box - dialogScrollY < dialogTexts[dialogIndex].lineCount * dialogLineHeight) {
                        dialogScrollY -= box;
                    } else if (++dialogIndex < dialogTexts.length) {
                        dialogScrollY = 0;
                    } else {
                        dialogTexts = null;
                        // Closing the talk lets runScript go on: back to LAUNCH if it began there,
                        // otherwise to EVENT.
                        setState(previousState == LAUNCH ? LAUNCH : EVENT);
                    }
                }
                break;
            case BATTLE:
                battleKey(k);
                break;
            case SHOP:
                if (isUp(k) || isDown(k)) {
                    shopCursor = (shopCursor + (isUp(k) ? shopItems.length - 1 : 1)) % shopItems.length;
                    // Keeps the cursor inside the shown window of shopRows rows, scrolling by the
                    // least that does it.
                    shopFirst = shopCursor < shopFirst ? shopCursor : shopCursor >= shopFirst + shopRows ? shopCursor - shopRows + 1 : shopFirst;
                    describe(GameTextTable.itemTexts[shopItems[shopCursor]], listWidth);
                } else if (isFire(k)) {
                    // The price is column 2 of ITEM_STATS; a purchase adds the item to the
                    // inventory the battle uses.
                    int price = ITEM_STATS[shopItems[shopCursor]][2];
                    if (coins < price) {
                        showMessage("宇宙币不足！", 0, Graphics.TOP | Graphics.HCENTER, false);
                    } else {
                        coins -= price;
                        addItem(shopItems[shopCursor]);
                        showMessage("购买了" + GameTextTable.itemNames[shopItems[shopCursor]], 0, Graphics.TOP | Graphics.HCENTER, false);
                    }
                } else if (k == -7) {
                    // SHOP was entered from BATTLE, and setState only tears the battle down when
                    // it is left from BATTLE itself, so the fight goes on as it was.
                    setState(BATTLE);
                }
                break;
            case FAILED:
                if (isFire(k) || k == -6) {
                    setState(MAIN_MENU);
                }
                break;
            case GAME_MENU:
                gameMenuKey(k);
                break;
            case STAR_MAP:
                // Keys are ignored while the window opens or closes; a digit catches an uncaught
                // planet only in the last nine counts of its countdown.
                for (int i = 0; i < planets[0].length && !zoomingIn && !zoomingOut; i++) {
                    if (planets[2][i] > 0 && planets[2][i] < 10 && planets[3][i] == 0 && k == '0' + planets[4][i]) {
                        planets[3][i] = 1;
                        // The star map is painted off-screen so a 60-by-60 region around the
                        // caught planet can become the mosaic picture.
                        panelPainter.paintStarMap(screenSnapshot.getGraphics());
                        // The centre is pulled at least 30 pixels in from each edge so the region
                        // stays on the snapshot: a planet at x 10 is cut from x 0 to 60.
                        int x = Math.max(30, Math.min(screenWidth - 30, planets[0][i]));
                        int y = Math.max(30, Math.min(screenHeight - 30, planets[1][i]));
                        mosaicImage = Image.createImage(screenSnapshot, x - 30, y - 30, 60, 60, 0);
                        zoomingOut = true;
                        break;
                    }
                }
                break;
            case PASSWORD:
                passwordKey(k);
                break;
            case SLOTS:
                if (isUp(k) || isDown(k)) {
                    // Adding 2 of 3 steps up one slot, wrapping from the top slot to the bottom
                    // one.
                    selectedSlot = (selectedSlot + (isUp(k) ? 2 : 1)) % 3;
                } else if (isFire(k) || k == -6) {
                    // From the game menu (loadState 1) the slot is saved unless the option chosen
                    // was 2; from the main menu, or with option 2, an occupied slot is loaded.
                    if (loadState != 0 && optionIndex != 2) {
                        boolean saved = saveGame(selectedSlot);
                        refreshSlots();
                        showMessage(saved ? "存档成功" : "存档失败", 0, Graphics.TOP | Graphics.HCENTER, false);
                    } else if (slotStates[selectedSlot] != 0) {
                        loadGame(selectedSlot);
                    }
                } else if (k == -7) {
                    // -7 goes back to the menu SLOTS came from.
                    setState(loadState != 0 ? GAME_MENU : MAIN_MENU);
                }
                break;
            case TEXT:
                // menuMode decides what -6 does: 3 quits the application, 4 goes to the main menu,
                // other modes only take -7.
                if (k == -7) {
                    setState(textReturn);
                } else if (k == -6 && menuMode == 3) {
                    midlet.quit();
                } else if (k == -6 && menuMode == 4) {
                    setState(MAIN_MENU);
                }
                break;
        }
    }

    /**
     * Help scrolling and map walking last only while the key is held down.
     */
    protected void keyReleased(int k) {
        if (gameState == HELP) {
            scrollSpeed = 0;
        } else if (gameState == MAP && (isUp(k) || isDown(k) || isLeft(k) || isRight(k))) {
            player.stopMoving();
        }
    }

    /**
     * Each direction or fire accepts both its game key code and its keypad digit.
     */
    static boolean isUp(int k) {
        return k == -1 || k == '2';
    }

    static boolean isDown(int k) {
        return k == -2 || k == '8';
    }

    static boolean isLeft(int k) {
        return k == -3 || k == '4';
    }

    static boolean isRight(int k) {
        return k == -4 || k == '6';
    }

    static boolean isFire(int k) {
        return k == -5 || k == '5';
    }

    /**
     * Each call restarts the 1500 ms timer; the third logo is left for TITLE.
     */
    void nextLogo() {
        splashStartTime = System.currentTimeMillis();
        if (showFirstLogo) {
            showFirstLogo = false;
            showSecondLogo = true;
        } else if (showSecondLogo) {
            showSecondLogo = false;
            showThirdLogo = true;
        } else {
            setState(TITLE);
        }
    }

    /**
     * The entries follow listEntries: new game, continue, music, story, help, about, quit.
     */
    void selectMainMenu() {
        switch (menuIndex) {
            case 0:
                newGame();
                break;
            case 1:
                // loadState 0 tells SLOTS it came from the main menu, so fire can only load.
                loadState = 0;
                setState(SLOTS);
                break;
            case 2:
                musicVolume = musicVolume > 0 ? 0 : 100;
                break;
            case 3:
                setState(BOOK);
                break;
            case 4:
                setState(HELP);
                break;
            case 5:
                openText(GameTextTable.about, 2, MAIN_MENU);
                break;
            case 6:
                openText("退出游戏？", 3, MAIN_MENU);
                break;
        }
    }

    /**
     * A new game: level from the player's actor row, 3 part points, two healing items; its event
     * shows the story crawl and loads map 0.
     */
    void newGame() {
        // player is cleared so the first map load keeps the player row's own stats instead of
        // copying an old player's.
        player = null;
        flags = new int[32];
        tasks = new int[32];
        questLog = null;
        taskScroll = 0;
        skillPoints = new int[]{3};
        upgradeLevels = new int[2][12];
        // the roots of the parts tree can be bought from the start
        upgradeLevels[1][0] = upgradeLevels[1][1] = upgradeLevels[1][11] = 1;
        inventory = new int[][]{{0, 0}};
        coins = 0;
        startEvent(0, 0);
    }

    /** Loads a map through LOADING, then shows it; tileX -1 keeps the player row's tile. */
    void loadMap(int id, int tileX, int tileY) {
        // Four LOADING ticks follow, of which loadMapStep acts on steps 0 to 2; MAP then comes up,
        // or EVENT if a script is running.
        loadMapId = id;
        targetTileX = tileX;
        targetTileY = tileY;
        loadProgress = 0;
        loadTotal = 4;
        loadNext = MAP;
        setState(LOADING);
    }

    /** One tick on the map: actors, doors, traps, movers, draw order, camera and sky. */
    void updateMap() {
        // Every actor ticks first, then the kinds with map rules react to their new frame and
        // place.
        for (int i = 0; i < actors.length; i++) {
            Actor a = actors[i];
            a.update();
            if (a.kind == 7) {
                // a door blocks until its switch opens it (sequence 1)
                a.blocking = a.frameIndex == 0;
            } else if (a.kind == 5 && a.frameIndex == 0 && !scriptActive && a.inRange(12, a.posX, a.posY)) {
                // a trap springs when the player steps on it
                a.setFrame(1);
            } else if (a.kind == 1 && (a.velX != 0 || a.velY != 0)) {
                // a mover walks linkA tiles from its start and back
                int way = (a.posX - a.originX + a.posY - a.originY) * (a.initialDirection % 2 == 1 ? 1 : -1);
                // way is how far the mover has gone along its axis in its first direction; it
                // turns after linkA * 8 pixels out (3 tiles give 24) and again when back at its
                // start.
                if (a.direction == a.initialDirection % 4 ? way >= a.linkA * 8 : way <= 0) {
                    // direction ^ 1 turns each pair of directions round, 0 with 1 and 2 with 3,
                    // and frame 4 plus it starts the walk the other way.
                    a.setFrame(4 + (a.direction ^ 1));
                }
            }
        }
        // The launch question stays up from the first tick the switch is used until a key answers
        // it.
        if (switchUsed) {
            askLaunch = true;
        }
        // insertion sort of the draw order by y
        for (int i = 1; i < actorCount; i++) {
            // The order is nearly sorted from the last tick, so an insertion sort costs about one
            // pass; equal posY keeps the old order.
            int index = actorOrder[i];
            int j = i - 1;
            while (j >= 0 && actors[actorOrder[j]].posY > actors[index].posY) {
                actorOrder[j + 1] = actorOrder[j];
                j--;
            }
            actorOrder[j + 1] = index;
        }
        updateCamera();
        // The sky scrolls left one pixel a tick and wraps after one image width.
        skyOffsetX--;
        if (skyOffsetX <= -skyImage.getWidth()) {
            skyOffsetX = 0;
        }
        interactMarker.nextFrame();
        effectAnimation.nextFrame();
        uiSprite.nextFrame();
    }

    /** Centres the camera on the player, kept inside the map (centred when the map is smaller). */
    void updateCamera() {
        // map and effectLayer share the camera, and cameraY copies the y for the views.
        map.screenX = effectLayer.screenX = camera(screenWidth / 2 - player.posX, screenWidth - map.frameWidth);
        map.screenY = effectLayer.screenY = camera(screenHeight / 2 - player.posY, screenHeight - map.frameHeight);
        cameraY = map.screenY;
    }

    /**
     * A map narrower than the screen is centred; otherwise the offset is held between min and 0.
     * Screen 240, map 400: a player at x 50 gives 70 and the camera stops at 0; at x 380 it gives
     * -260 and stops at -160.
     */
    static int camera(int offset, int min) {
        return min > 0 ? min / 2 : offset > 0 ? 0 : offset < min ? min : offset;
    }

    /** Shows text on TEXT with the soft keys of menuMode; -7 goes back to back. */
    void openText(String text, int mode, int back) {
        // The text is laid out 15 pixels in from each side, and TEXT starts it at the bottom of
        // the screen.
        menuText = new TextLayout(text, font, screenWidth - 30, 0);
        menuMode = mode;
        textReturn = back;
        setState(TEXT);
    }

    public void setState(int s) {
        // An event's scripts can call setState(MAP) freely: while a script runs, the map is shown
        // as EVENT so runScript keeps ticking.
        if (s == MAP && scriptActive) {
            // while an event runs, the map goes on as the event
            s = EVENT;
        }
        // Leaving for SHOP keeps the fight; any other exit, the won battle's setState(MAP)
        // included, ends the turn and drops the roster.
        if (gameState == BATTLE && s != SHOP) {
            // the battle is torn down, also when a boss ends it with setState(MAP)
            currentFighter = null;
            battlePhase = 0;
            selectingTarget = choosingSkill = choosingItem = gaugePaused = false;
            pendingScript = null;
        }
        // The title flags are cleared on every change; the cases below set the one that is needed.
        showFirstLogo = showSecondLogo = showThirdLogo = showTitle = showMainMenu = false;
        gameState = s;
        switch (s) {
            case LOGO:
                splashStartTime = System.currentTimeMillis();
                showFirstLogo = true;
                break;
            case TITLE:
                showTitle = true;
                break;
            case BOOK:
                book.state = book.stateMenu;
                break;
            case MAIN_MENU:
                showMainMenu = true;
                menuAnimation.setSequence(0);
                break;
            case HELP:
                tabIndex = 0;
                listScrollY = screenHeight;
                break;
            case GAME_MENU:
                inventoryIndex = inventoryScroll = 0;
                uiSprite.setSequence(pageIndex);
                describeMenuPage();
                break;
            case MAP:
                uiSprite.setSequence(4);
                break;
            case SLOTS:
                refreshSlots();
                break;
            case SHOP:
                shopCursor = shopFirst = 0;
                describe(GameTextTable.itemTexts[shopItems[0]], listWidth);
                break;
            case TEXT:
                menuTextY = screenHeight;
                break;
        }
    }

    /**
     * Draws the source region (sx, sy, w, h) of img at (x, y) inside the game clip; transform is a
     * Sprite.TRANS_* value.
     */
    public void drawImageRegion(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h, int transform) {
        // The clip is first reset to the game clip, then narrowed to the target rectangle, so
        // nothing outside either is drawn.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.clipRect(x, y, w, h);
        if (transform == 0) {
            // Without a transform the whole image is drawn shifted by the source corner, and the
            // clip leaves only the region visible; with one, drawRegion cuts the region and
            // rotates or mirrors it.
            g.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(img, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * One page of text in the message box. append false starts a new list of pages, true adds a
     * page to it.
     */
    public void showMessage(String text, int mode, int align, boolean append) {
        // A page's text is 35 pixels narrower on each side than the screen.
        TextLayout page = new TextLayout(text, font, screenWidth - 70, 0);
        // A new list starts at its first page; an appended page goes after the pages already
        // waiting.
        if (!append || dialogTexts == null) {
            dialogTexts = new TextLayout[]{page};
            dialogIndex = 0;
        } else {
            TextLayout[] pages = new TextLayout[dialogTexts.length + 1];
            System.arraycopy(dialogTexts, 0, pages, 0, dialogTexts.length);
            pages[dialogTexts.length] = page;
            dialogTexts = pages;
        }
        dialogMode = mode;
        dialogAlign = align;
        dialogScrollY = 0;
        // The popup is sized for the newest page at 22 pixels a line plus 16 pixels of border.
        popupTextHeight = page.lineCount * 22;
        popupHeight = popupTextHeight + 16;
        // The battle gauges stand still while any message is open.
        gaugePaused = true;
    }

    /** Starts event script id (a chunk of /data/scripts); it runs from eventStep in EVENT. */
    public void startEvent(int id, int param) {
        // Chunk id of the scripts file becomes the running script.
        script = MainMIDlet.decodeShorts("/data/scripts", new int[]{id, 0, 0, 0, 0});
        eventStep = 0;
        waitTicks = 0;
        // A walk left over from an earlier event is stopped and forgotten, so it cannot move the
        // actor under the new script.
        if (mover != null) {
            mover.stopMoving();
        }
        mover = null;
        scriptActive = true;
        setState(EVENT);
    }

    /** Runs the event's steps until one waits: for ticks, a walk, a page, a talk or a scene. */
    void runScript() {
        // One call runs step after step in the same tick until a step waits; a message, a story, a
        // notice, the encounter flashes or a state other than EVENT or LAUNCH stops it.
        while (scriptActive && (gameState == EVENT || gameState == LAUNCH) && dialogTexts == null && !showStory && !showNotice && flashCount == 0) {
            // A WAIT of n costs n ticks, one each call.
            if (waitTicks > 0) {
                waitTicks--;
                return;
            }
            // A MOVE walks its actor towards the target each tick; the script goes on only once
            // the actor stands exactly on the target.
            if (mover != null) {
                mover.moveTowards(moveX, moveY);
                if (mover.posX != moveX || mover.posY != moveY) {
                    return;
                }
                mover.stopMoving();
                mover = null;
            }
            // Each step is an opcode followed by its arguments, and every case reads exactly its
            // own arguments so eventStep lands on the next opcode.
            switch (script[eventStep++]) {
                case OP_END:
                    // scriptActive is cleared first so setState(MAP) gives the real map, not
                    // EVENT.
                    scriptActive = false;
                    setState(MAP);
                    break;
                case OP_TALK:
                    // TALK text speaker per page: a talk split into three pages is followed by
                    // three speaker shorts.
                    dialogTexts = MainMIDlet.createTextLines(GameTextTable.talks[script[eventStep++]], font, screenWidth - 10, 0);
                    dialogSpeakers = new int[dialogTexts.length];
                    for (int i = 0; i < dialogSpeakers.length; i++) {
                        dialogSpeakers[i] = script[eventStep++];
                    }
                    dialogIndex = dialogScrollY = dialogOpenStep = 0;
                    speakerId = -1;
                    // TALK's state has to be recorded now, as setState below replaces gameState.
                    previousState = gameState == LAUNCH ? LAUNCH : MAP;
                    setState(TALK);
                    break;
                case OP_NOTICE:
                    // The notice text goes through storyText, the same layout the notice scrolling
                    // in keyPressed measures.
                    noticeId = script[eventStep++];
                    storyText = new TextLayout(GameTextTable.notices[noticeId], font, textWidth, 0);
                    noticeScrollY = noticeTop;
                    showNotice = true;
                    break;
                case OP_STORY:
                    storyText = new TextLayout(GameTextTable.stories[script[eventStep++]], font, textWidth, 0);
                    // The crawl starts near the bottom; update moves it up and ends it.
                    storyScrollY = screenHeight - 40;
                    showStory = true;
                    break;
                case OP_WAIT:
                    waitTicks = script[eventStep++];
                    break;
                case OP_MOVE:
                    mover = actors[script[eventStep++]];
                    // Tiles are 8 pixels and the target is the tile's centre: tile 5 gives 5 * 8 +
                    // 4 = 44.
                    moveX = (script[eventStep++] << 3) + 4;
                    moveY = (script[eventStep++] << 3) + 4;
                    break;
                case OP_SET:
                    // Java evaluates the array index before the right side, so the first short is
                    // the flag and the second its value.
                    flags[script[eventStep++]] = script[eventStep++];
                    break;
                case OP_POINTS:
                    skillPoints[0] += script[eventStep++];
                    break;
                case OP_TASK:
                    setTask(script[eventStep++], false);
                    break;
                case OP_MAP:
                    // the event ends here; the map may run its own entry event
                    scriptActive = false;
                    // The arguments are read left to right, as map, tile x, tile y; the state
                    // becomes LOADING, which ends the loop.
                    loadMap(script[eventStep++], script[eventStep++], script[eventStep++]);
                    break;
                case OP_BATTLE:
                    // BATTLE roster boss quest: roster -1 is the one the encounter actor wrote
                    int roster = script[eventStep++];
                    if (roster >= 0) {
                        // The header and four shorts per enemy are what startBattle reads.
                        pendingScript = MainMIDlet.decodeShorts("/data/rosters", new int[]{roster, 0, 0, 0, 0});
                    }
                    bossScene = script[eventStep++] != 0;
                    questBattle = script[eventStep++] != 0;
                    // The current map is painted off-screen for the flashes, then ten flash ticks
                    // start, which also stops the loop.
                    panelPainter.paintMap(screenSnapshot.getGraphics());
                    flashCount = 10;
                    break;
                case OP_SCREEN:
                    openScreen(script[eventStep++]);
                    break;
                case OP_LAUNCH:
                    // six layers in bands down the screen, each faster than the one above
                    stripeLayout = new int[4][6];
                    for (int i = 0; i < 6; i++) {
                        // Layer i moves i + 1 pixels a tick, so the lowest band moves fastest.
                        stripeLayout[1][i] = -1 - i;
                        // Two copies more than fill the width, so a layer shifted by up to one
                        // image width still covers the screen.
                        stripeLayout[2][i] = screenWidth / stripeImages[i].getWidth() + 2;
                        stripeLayout[3][i] = screenHeight * (i + 1) / 6;
                    }
                    setState(LAUNCH);
                    break;
                case OP_STARMAP:
                    // The launch scene is frozen off-screen as the picture behind the opening
                    // window.
                    panelPainter.paintLaunch(screenSnapshot.getGraphics());
                    for (int i = 0; i < planets[0].length; i++) {
                        // Planet i starts at 40 + 12 * i counts, so the planets become catchable
                        // one after another.
                        scanPlanet(i, 40 + i * 12);
                        planets[3][i] = 0;
                    }
                    zoomingIn = true;
                    setState(STAR_MAP);
                    break;
                case OP_MOSAIC:
                    // A 60-by-60 picture gives 30 by 30 cells, numbered 1 to 900 so every cell
                    // starts non-zero.
                    int cols = mosaicImage.getWidth() / 2;
                    mosaicTiles = new int[mosaicImage.getHeight() / 2][cols];
                    for (int i = 0; i < mosaicTiles.length * cols; i++) {
                        mosaicTiles[i / cols][i % cols] = i + 1;
                    }
                    mosaicLeft = mosaicTiles.length * cols;
                    mosaicX = (screenWidth - mosaicImage.getWidth()) / 2;
                    mosaicY = (screenHeight - mosaicImage.getHeight()) / 2;
                    // the ship (the player) flies over the picture
                    player.posX = screenWidth / 2;
                    player.posY = screenHeight / 2 + 40;
                    setState(MOSAIC);
                    break;
                case OP_PASSWORD:
                    passwordId = script[eventStep++];
                    // The typed word has exactly the password's length, and fire checks it once
                    // every place is filled.
                    inputChars = new char[GameTextTable.passwords[passwordId].length()];
                    clearWord();
                    keyRow = keyColumn = 0;
                    panelPainter.paintMap(screenSnapshot.getGraphics());
                    zoomingIn = true;
                    setState(PASSWORD);
                    break;
                case OP_IF:
                    // IF flag value length: the next length shorts run only when flags[flag] == value
                    if (flags[script[eventStep++]] != script[eventStep++]) {
                        // On a mismatch the length is skipped: with length 2 the step moves past
                        // the length short and the two guarded shorts, and on a match it moves
                        // only past the length.
                        eventStep += script[eventStep];
                    }
                    eventStep++;
                    break;
            }
        }
    }

    // 星图与口令

    /** Starts planet i's search: its counter runs down from count, to be locked with a new key. */
    void scanPlanet(int i, int count) {
        // The countdown starts at count; keyPressed accepts the key only while it is between 1 and
        // 9.
        planets[2][i] = count;
        // The key is a digit from 1 to 9, the unsigned shift keeping the random value
        // non-negative.
        planets[4][i] = 1 + (random.nextInt() >>> 1) % 9;
    }

    /**
     * One step of the view window opening (zoomingIn) or closing (zoomingOut, after which the
     * event goes on); true when it stands open.
     */
    boolean zoom() {
        // The window is always centred on the screen.
        viewCenterX = screenWidth / 2;
        viewCenterY = screenHeight / 2;
        if (zoomingIn || zoomingOut) {
            // The size moves in eighths of the screen: a 240-pixel screen grows 0, 30, 60 … 240 in
            // eight ticks, and shrinks the same way back to 0.
            int step = zoomingIn ? viewWidth * 8 / screenWidth + 1 : viewWidth * 8 / screenWidth - 1;
            viewWidth = screenWidth * step / 8;
            viewHeight = screenHeight * step / 8;
            if (step >= 8) {
                zoomingIn = false;
            } else if (step <= 0) {
                zoomingOut = false;
                // A closed window hands back to the running event.
                setState(EVENT);
            }
            return false;
        }
        return true;
    }

    /** Keys of the password keyboard: arrows move, fire types (the '1' key deletes), -7 hints. */
    void passwordKey(int k) {
        // Keys are dropped while the window moves.
        if (zoomingIn || zoomingOut) {
            return;
        }
        if (isUp(k) || isDown(k)) {
            // Three rows, wrapping; the column is pulled in when the new row has fewer keys.
            keyRow = (keyRow + (isUp(k) ? 2 : 1)) % 3;
            keyColumn = Math.min(keyColumn, keyLayout[keyRow][2].length - 1);
        } else if (isLeft(k) || isRight(k)) {
            int keys = keyLayout[keyRow][2].length;
            keyColumn = (keyColumn + (isLeft(k) ? keys - 1 : 1)) % keys;
        } else if (k == '1' || isFire(k) && keyLayout[keyRow][2][keyColumn] == '1') {
            if (inputLength > 0) {
                inputChars[--inputLength] = '1';
            }
        } else if (isFire(k)) {
            // The word is full when the length reaches the password's length, so it cannot be
            // typed past its end.
            inputChars[inputLength++] = (char) keyLayout[keyRow][2][keyColumn];
            if (inputLength == inputChars.length) {
                if (GameTextTable.passwords[passwordId].equals(new String(inputChars))) {
                    // right: the door of the panel's group opens and the event goes on
                    for (int i = 0; i < actors.length; i++) {
                        // The door opened is the first still-closed actor of the group of the
                        // panel the player is next to, whose spawnIndex names the group.
                        if (actors[i].groupId == player.nearestTarget.spawnIndex && actors[i].frameIndex == 0) {
                            actors[i].setFrame(1);
                            // The flag keeps the door open when the map is loaded again, as
                            // loadMapStep reads it.
                            flags[16 + actors[i].groupId] = 1;
                            break;
                        }
                    }
                    zoomingOut = true;
                } else {
                    showMessage("口令错误", 0, Graphics.TOP | Graphics.HCENTER, false);
                    clearWord();
                }
            }
        } else if (k == -7) {
            showMessage(GameTextTable.passwordHints[passwordId], 0, Graphics.TOP | Graphics.HCENTER, false);
        }
    }

    /**
     * Fills every place with the '1' empty mark and moves typing back to the start.
     */
    void clearWord() {
        for (int i = 0; i < inputChars.length; i++) {
            inputChars[i] = '1';
        }
        inputLength = 0;
    }

    // 游戏菜单与存档

    /** Keys of the game menu: pages, then the rows of the page shown. */
    void gameMenuKey(int k) {
        // Four pages wrap; each page change updates the sprite and the description box.
        if (isLeft(k) || isRight(k)) {
            pageIndex = (pageIndex + (isLeft(k) ? 3 : 1)) % 4;
            uiSprite.setSequence(pageIndex);
            describeMenuPage();
        } else if (k == -7) {
            // -7 goes back to the map, or to EVENT if a script is running.
            setState(MAP);
        } else if (pageIndex == 0 && inventory[0].length > 0) {
            if (isUp(k) || isDown(k)) {
                inventoryIndex = (inventoryIndex + (isUp(k) ? inventory[0].length - 1 : 1)) % inventory[0].length;
                // Keeps the cursor inside a three-row window; the cursor at index 5 below a window
                // from 2 moves the window to 3.
                inventoryScroll = inventoryIndex < inventoryScroll ? inventoryIndex : inventoryIndex >= inventoryScroll + 3 ? inventoryIndex - 2 : inventoryScroll;
                describeMenuPage();
            } else if (isFire(k)) {
                int id = inventory[0][inventoryIndex];
                // An item heals by its ITEM_STATS row, capped at the player's maxima; the list
                // then starts again from the top.
                player.hp = Math.min(player.maxHp, player.hp + ITEM_STATS[id][0]);
                player.mp = Math.min(player.maxMp, player.mp + ITEM_STATS[id][1]);
                removeItem(inventoryIndex);
                inventoryIndex = inventoryScroll = 0;
                describeMenuPage();
                showMessage("使用了" + GameTextTable.itemNames[id], 0, Graphics.TOP | Graphics.HCENTER, false);
            }
        } else if (pageIndex == 1 && (isUp(k) || isDown(k))) {
            // Counts the tasks given so far, as only those are listed.
            int given = 0;
            for (int i = 0; i < tasks.length; i++) {
                given += tasks[i] != 0 ? 1 : 0;
            }
            // The scroll stays between 0 and the last given task; with no task given it stays 0.
            taskScroll = Math.max(0, Math.min(given - 1, taskScroll + (isUp(k) ? -1 : 1)));
            buildQuestLog();
        } else if (pageIndex == 2) {
            if (isUp(k) || isDown(k)) {
                // Twelve parts wrap, shown in a window of visibleSlots rows.
                equipCursor = (equipCursor + (isUp(k) ? 11 : 1)) % 12;
                equipScroll = equipCursor < equipScroll ? equipCursor : equipCursor >= equipScroll + visibleSlots ? equipCursor - visibleSlots + 1 : equipScroll;
                describeMenuPage();
            } else if (isFire(k)) {
                showMessage(buyPart(equipCursor), 0, Graphics.TOP | Graphics.HCENTER, false);
                describeMenuPage();
            }
        } else if (pageIndex == 3) {
            if (isUp(k) || isDown(k)) {
                // Options 1 (music) and 3 (main menu) act here; 0 and 2 both open SLOTS, where
                // option 2 means loading and 0 saving.
                optionIndex = (optionIndex + (isUp(k) ? 3 : 1)) % 4;
            } else if (isFire(k)) {
                if (optionIndex == 1) {
                    musicVolume = musicVolume > 0 ? 0 : 100;
                } else if (optionIndex == 3) {
                    openText("返回主菜单？", 4, GAME_MENU);
                } else {
                    loadState = 1;
                    setState(SLOTS);
                }
            }
        }
    }

    /** The description box of the page shown: the selected item, or the selected part. */
    void describeMenuPage() {
        // Both boxes are rebuilt whatever the page, so switching pages shows current text.
        if (inventory[0].length > 0) {
            describe(GameTextTable.itemTexts[inventory[0][inventoryIndex]], itemTextWidth);
        } else {
            describe("", itemTextWidth);
        }
        int level = upgradeLevels[0][equipCursor];
        // The price of the next level, or the full mark once the level has reached the part's row
        // count.
        String price = level < upgradeTable[equipCursor].length ? "/价格：" + upgradeTable[equipCursor][level][0] + "点" : "/已满级";
        equipText = new TextLayout(GameTextTable.partTexts[equipCursor] + price, font, partTextWidth, 0);
    }

    /**
     * Buys the next level of part n for its price in part points, if it is available: its links
     * (row 0, columns 1..11, to node column - 1) become available. Returns the message to show.
     */
    String buyPart(int n) {
        // A part must be available (status 1 or 2), below its last level, and affordable; the
        // first check that fails gives the message.
        int level = upgradeLevels[0][n];
        if (upgradeLevels[1][n] == 0) {
            return "尚未解锁";
        } else if (level >= upgradeTable[n].length) {
            return "已满级";
        } else if (skillPoints[0] < upgradeTable[n][level][0]) {
            return "零件点数不足";
        }
        skillPoints[0] -= upgradeTable[n][level][0];
        upgradeLevels[0][n] = level + 1;
        // Status 2 marks the part bought, so it is never locked again.
        upgradeLevels[1][n] = 2;
        // Column j of row 0 unlocks part j - 1: a 1 in column 1 makes part 0 available, unless it
        // was already bought or available.
        for (int j = 1; j < 12; j++) {
            if (upgradeTable[n][0][j] != 0 && upgradeLevels[1][j - 1] == 0) {
                upgradeLevels[1][j - 1] = 1;
            }
        }
        if (n < 2) {
            // the hp and mp parts raise the player's maxima (Actor.setStats)
            int exp = player.exp, hp = player.hp, mp = player.mp;
            // setLevel recomputes the maxima with the new part; exp, hp and mp are kept across it.
            player.setLevel(player.level);
            player.exp = exp;
            player.hp = hp;
            player.mp = mp;
        }
        return "升级成功";
    }

    /** Slot texts: the location and the date of each save, or "空". */
    void refreshSlots() {
        // A slot without a record shows 空 and cannot be loaded.
        for (int i = 0; i < 3; i++) {
            byte[] data = MainMIDlet.loadRecord("save" + i);
            if (data == null) {
                slotTexts[i] = new String[]{"空", ""};
                slotStates[i] = 0;
            } else {
                // Only the 14-value head is read: the date sits at 10 to 12 and the location at
                // 13.
                int[] save = MainMIDlet.readInts(data, 14);
                slotTexts[i] = new String[]{GameTextTable.locationNames[save[13]], save[10] + "-" + save[11] + "-" + save[12]};
                slotStates[i] = 1;
            }
        }
    }

    /**
     * Writes the game to RMS store "save" + slot: map, tile, level, exp, hp, mp, typeId, points,
     * coins, date, location, 32 flags, 32 tasks, the 24 part values, then the items. False when
     * the store could not be written.
     */
    boolean saveGame(int slot) {
        // Layout: 0 to 13 head, 14 to 45 flags, 46 to 77 tasks, 78 to 89 part levels, 90 to 101
        // part status, 102 the item count, then the items.
        int[] save = new int[103 + inventory[0].length];
        Calendar now = Calendar.getInstance();
        // Positions are saved as tiles; Calendar months count from 0, hence the + 1.
        int[] head = {mapId, player.posX >> 3, player.posY >> 3, player.level, player.exp, player.hp, player.mp, player.typeId,
            skillPoints[0], coins, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
            locationIndex};
        System.arraycopy(head, 0, save, 0, 14);
        System.arraycopy(flags, 0, save, 14, 32);
        System.arraycopy(tasks, 0, save, 46, 32);
        System.arraycopy(upgradeLevels[0], 0, save, 78, 12);
        System.arraycopy(upgradeLevels[1], 0, save, 90, 12);
        save[102] = inventory[0].length;
        System.arraycopy(inventory[0], 0, save, 103, inventory[0].length);
        return MainMIDlet.saveRecord(MainMIDlet.writeInts(save), "save" + slot);
    }

    /** Restores the game of a slot; the map load puts the player back (see loadMapStep). */
    void loadGame(int slot) {
        byte[] data = MainMIDlet.loadRecord("save" + slot);
        // Reads every value the record holds, taking the record length as four bytes per value.
        savedGame = MainMIDlet.readInts(data, data.length / 4);
        flags = new int[32];
        tasks = new int[32];
        upgradeLevels = new int[2][12];
        System.arraycopy(savedGame, 14, flags, 0, 32);
        System.arraycopy(savedGame, 46, tasks, 0, 32);
        System.arraycopy(savedGame, 78, upgradeLevels[0], 0, 12);
        System.arraycopy(savedGame, 90, upgradeLevels[1], 0, 12);
        // The item count at 102 sizes the inventory before the items are copied.
        inventory = new int[][]{new int[savedGame[102]]};
        System.arraycopy(savedGame, 103, inventory[0], 0, inventory[0].length);
        skillPoints = new int[]{savedGame[8]};
        coins = savedGame[9];
        taskScroll = 0;
        buildQuestLog();
        // No script is left running, so the load ends in MAP and the map's entry event can run.
        scriptActive = false;
        loadMap(savedGame[0], savedGame[1], savedGame[2]);
    }

    // 战斗

    /** Builds the battle from pendingScript (5-short header, then {shape, kind, 0, level} each). */
    void startBattle() {
        // Five header shorts, then four per enemy: a roster of 13 shorts has two enemies.
        int enemies = (pendingScript.length - 5) / 4;
        allyCount = 1;
        fighterCount = allyCount + enemies;
        fighters = new Fighter[fighterCount];
        // The player fights with the roster's shape at the map player's level, in slot [0][0].
        fighters[0] = fighter(pendingScript[1], player.level, formationSlots[0][0][0], formationSlots[0][0][1], 0);
        for (int k = 0; k < enemies; k++) {
            // The formation is chosen by enemy count; each enemy gets shape, level, mirrored x and
            // kind from its four shorts.
            int[] slot = formationSlots[enemies - 1][k];
            fighters[allyCount + k] = fighter(pendingScript[5 + k * 4], pendingScript[8 + k * 4], screenWidth - slot[0], slot[1], pendingScript[6 + k * 4]);
        }
        playerFighter = fighters[0];
        battleSprites = new SpriteAnimator[fighterCount + 2];
        for (int i = 0; i < fighterCount; i++) {
            battleSprites[i] = fighters[i].animation;
        }
        battleSprites[fighterCount] = sprite("hit");
        battleSprites[fighterCount + 1] = sprite("ring");
        // The hit and ring sprites wait off-screen at x -100 until act places the hit on a target.
        battleSprites[fighterCount].anchorX = battleSprites[fighterCount + 1].anchorX = -100;
        drawOrder = new int[fighterCount + 2];
        for (int i = 0; i < drawOrder.length; i++) {
            drawOrder[i] = i;
        }
        orderBattle();
        // The battle uses the inventory array itself; addItem and removeItem replace both
        // together.
        battleItems = inventory;
        currentFighter = null;
        battlePhase = targetIndex = 0;
        battleWon = battleLost = battleOver = false;
        battleUi.setSequence(0);
        setState(BATTLE);
    }

    Fighter fighter(int shape, int level, int x, int y, int kind) {
        return new Fighter(this, shape, level, shapeImages[shape], shapeModules[shape], shapeFrames[shape], shapeSequences[shape], x, y, kind);
    }

    /** One battle tick: the fighters, the draw orders, then the turn of the first full gauge. */
    void updateBattle() {
        // A fighter's update can leave BATTLE; the rest of the tick is then skipped.
        for (int i = 0; i < fighterCount; i++) {
            fighters[i].update();
            if (gameState != BATTLE) {
                return;
            }
        }
        battleSprites[fighterCount].nextFrame();
        battleBanner.nextFrame();
        battleUi.nextFrame();
        orderBattle();
        // A turn ends once the acting fighter's sequence has looped; its gauge goes back to 0 and
        // the gauges run again.
        if (battlePhase == 2 && currentFighter.animation.looped) {
            // the action's sequence has played: the turn ends
            if (currentFighter.hp > 0) {
                currentFighter.chooseAction();
            }
            currentFighter.gauge = 0;
            battleSprites[fighterCount].anchorX = -100;
            battlePhase = 0;
            currentFighter = null;
            gaugePaused = false;
        }
        // No new turn starts during a turn, a message, after the win, or once the player is down.
        if (currentFighter == null && !gaugePaused && !battleOver && playerFighter.hp > 0) {
            for (int i = 0; i < fighterCount; i++) {
                // The first fighter in array order with a full gauge of 500 acts, so the ally
                // comes before enemies on a tie.
                if (fighters[i].hp > 0 && fighters[i].gauge >= 500) {
                    currentFighter = fighters[i];
                    gaugePaused = true;
                    if (currentFighter.kind == 0) {
                        battlePhase = 1;
                        command = 0;
                        battleUi.setSequence(1);
                    } else {
                        // an enemy attacks a living ally
                        int target = (random.nextInt() >>> 1) % allyCount;
                        // From a random ally the search goes forward to a living one; the player's
                        // hp was checked above, so one exists.
                        while (fighters[target].hp <= 0) {
                            target = (target + 1) % allyCount;
                        }
                        act(fighters[target], 0);
                    }
                    break;
                }
            }
        }
    }

    /** The living fighters for the gauge track, and the battle sprites in draw order by y. */
    void orderBattle() {
        // Rebuilt each tick, so fallen fighters leave the gauge track at once.
        int living = 0;
        for (int i = 0; i < fighterCount; i++) {
            living += fighters[i].hp > 0 ? 1 : 0;
        }
        statusOrder = new int[living];
        for (int i = 0, n = 0; i < fighterCount; i++) {
            if (fighters[i].hp > 0) {
                statusOrder[n++] = i;
            }
        }
        // An insertion sort by anchorY, so sprites lower on the screen are painted later.
        for (int i = 1; i < drawOrder.length; i++) {
            int index = drawOrder[i];
            int j = i - 1;
            while (j >= 0 && battleSprites[drawOrder[j]].anchorY > battleSprites[index].anchorY) {
                drawOrder[j + 1] = drawOrder[j];
                j--;
            }
            drawOrder[j + 1] = index;
        }
    }

    /** Keys of the ally's turn: the command bar, the skill and item lists, the target pointer. */
    void battleKey(int k) {
        boolean listOpen = selectingTarget || choosingSkill || choosingItem;
        // -7 opens the shop only from the bare command bar, not mid-action, not after the win, and
        // only when MainMIDlet.shopEnabled; otherwise -7 goes on to the branches below.
        if (k == -7 && !listOpen && battlePhase != 2 && !battleOver && MainMIDlet.shopEnabled) {
            setState(SHOP);
        } else if (battlePhase != 1) {
            // All other keys wait for the player's turn.
            return;
        } else if (selectingTarget) {
            if (isFire(k)) {
                selectingTarget = false;
                act(fighters[allyCount + targetIndex], pendingSkill);
            } else if (k == -7) {
                selectingTarget = false;
                // Cancelling the target goes back to the skill list if a skill was being aimed,
                // else to the command bar.
                choosingSkill = pendingSkill > 0;
            } else if (isUp(k) || isDown(k) || isLeft(k) || isRight(k)) {
                nextTarget(isUp(k) || isLeft(k) ? -1 : 1);
            }
        } else if (choosingSkill || choosingItem) {
            // One handler serves both lists, with the count and cursor of the open one.
            int count = choosingSkill ? currentFighter.skillCount : battleItems[0].length;
            int cursor = choosingSkill ? skillCursor : battleItemCursor;
            if (isUp(k) || isDown(k)) {
                cursor = (cursor + (isUp(k) ? count - 1 : 1)) % count;
                // The list window follows the cursor, as in the shop.
                menuScroll = cursor < menuScroll ? cursor : cursor >= menuScroll + visibleMenuRows ? cursor - visibleMenuRows + 1 : menuScroll;
                if (choosingSkill) {
                    skillCursor = cursor;
                } else {
                    battleItemCursor = cursor;
                }
                describeChoice();
            } else if (k == -7) {
                choosingSkill = choosingItem = false;
            } else if (isFire(k) && choosingItem) {
                choosingItem = false;
                useItem(battleItemCursor);
            } else if (isFire(k)) {
                // Skill n costs 10 * n power; skillCursor 0 is skill 1.
                if (currentFighter.power < skillCost(skillCursor + 1)) {
                    showMessage("能量不足！", 0, Graphics.TOP | Graphics.HCENTER, false);
                } else {
                    choosingSkill = false;
                    pendingSkill = skillCursor + 1;
                    aim();
                }
            }
        } else if (isLeft(k) || isRight(k)) {
            // Three commands wrap; the bar's sequence is 1 + command.
            command = (command + (isLeft(k) ? 2 : 1)) % 3;
            battleUi.setSequence(1 + command);
        } else if (isFire(k)) {
            // Each command starts its lists from the top with no skill aimed.
            skillCursor = battleItemCursor = menuScroll = pendingSkill = 0;
            if (command == 0) {
                aim();
            } else if (command == 1 && currentFighter.skillCount > 0) {
                choosingSkill = true;
                describeChoice();
            } else if (command == 2 && battleItems[0].length > 0) {
                choosingItem = true;
                describeChoice();
            }
        }
    }

    /** Points at the first living enemy. */
    void aim() {
        // Starting at the last enemy and stepping forward wraps to enemy 0, then on to the first
        // living one.
        targetIndex = fighterCount - allyCount - 1;
        nextTarget(1);
        selectingTarget = true;
    }

    /** Moves the pointer to the next living enemy in the given direction. */
    void nextTarget(int step) {
        int enemies = fighterCount - allyCount;
        do {
            // Adding enemies keeps the index non-negative when stepping back from 0.
            targetIndex = (targetIndex + step + enemies) % enemies;
        } while (fighters[allyCount + targetIndex].hp <= 0);
    }

    void describeChoice() {
        if (choosingSkill) {
            // Names the cost of the selected skill, the same skillCost that the fire key checks.
            describe("消耗" + skillCost(skillCursor + 1) + "点能量，造成更高的伤害。", listWidth);
        } else {
            describe(GameTextTable.itemTexts[battleItems[0][battleItemCursor]], listWidth);
        }
    }

    void describe(String text, int width) {
        descriptionText = new TextLayout(text, font, width, 0);
        descriptionScrollY = 0;
    }

    /** Power cost of skill n (1-based). */
    static int skillCost(int skill) {
        // Skill 1 costs 10, skill 4 costs 40.
        return skill * 10;
    }

    /**
     * The current fighter attacks (skill 0) or uses skill n on target: its sequence plays, and the
     * damage, the attack (plus the skill's value) times 90..110 %, lands when the number has risen.
     */
    void act(Fighter target, int skill) {
        Fighter f = currentFighter;
        // Skill 0 is the plain attack and adds nothing; skills 1 to 4 add the fighter's skill2 to
        // skill5 values, and any higher number also takes skill5.
        int value = skill == 0 ? 0 : skill == 1 ? f.skill2Value : skill == 2 ? f.skill3Value : skill == 3 ? f.skill4Value : f.skill5Value;
        // The roll is 90 to 110 percent: attack 40 plus a skill of 20 at 105 % deals 60 * 105 /
        // 100 = 63; a result below 1 still deals 1.
        int damage = (f.attack + value) * (90 + (random.nextInt() >>> 1) % 21) / 100;
        // added to what is still rising, so a second hit before the first lands is not lost
        target.pendingDamage -= damage < 1 ? 1 : damage;
        // Sets the damage popup's timer, and for a skill the spender's power popup too.
        target.popupTimer = 50;
        if (skill > 0) {
            f.pendingPower -= skillCost(skill);
            f.popupTimer = 50;
        }
        // The attack plays action 1, skill n action 8 + n; updateBattle ends the turn when it
        // loops.
        f.setAction(skill == 0 ? 1 : 8 + skill);
        // The hit sprite moves onto the target and plays from its start.
        battleSprites[fighterCount].anchorX = target.animation.anchorX;
        battleSprites[fighterCount].anchorY = target.animation.anchorY;
        battleSprites[fighterCount].setSequence(0);
        battlePhase = 2;
        battleUi.setSequence(0);
    }

    /** The current fighter uses inventory item index on itself. */
    void useItem(int index) {
        // Healing goes in as negative damage and restored power as positive power, both through
        // the pending values the fighter applies.
        int id = battleItems[0][index];
        currentFighter.pendingDamage += ITEM_STATS[id][0];
        currentFighter.pendingPower += ITEM_STATS[id][1];
        currentFighter.popupTimer = 50;
        removeItem(index);
        // Action 6 plays; the turn ends when it loops.
        currentFighter.setAction(6);
        battlePhase = 2;
        battleUi.setSequence(0);
    }

    /**
     * Makes a one-longer copy with the id at the end and points both inventory and battleItems at
     * it.
     */
    void addItem(int id) {
        int[] items = new int[inventory[0].length + 1];
        System.arraycopy(inventory[0], 0, items, 0, items.length - 1);
        items[items.length - 1] = id;
        inventory = battleItems = new int[][]{items};
    }

    void removeItem(int index) {
        // Copies around the removed place: removing index 1 from {0, 2, 3} gives {0, 3}.
        int[] items = new int[inventory[0].length - 1];
        System.arraycopy(inventory[0], 0, items, 0, index);
        System.arraycopy(inventory[0], index + 1, items, index, items.length - index);
        inventory = battleItems = new int[][]{items};
    }

    /** After the last message page: the follow-up that waited for it. */
    void closeMessages() {
        dialogTexts = null;
        // a fighter's turn keeps the gauges still
        gaugePaused = currentFighter != null;
        // A won battle is left for the map once its messages are gone; a lost one goes to FAILED.
        if (gameState == BATTLE && battleOver) {
            battleOver = false;
            setState(MAP);
        } else if (gameState == BATTLE && battleLost) {
            setState(FAILED);
        }
        // A screen asked for while the messages were up opens now.
        if (pendingScreen >= 0) {
            int id = pendingScreen;
            pendingScreen = -1;
            openScreen(id);
        }
    }

    /**
     * Ends a won battle: living allies take their finished pose, the encounter actor is gone, and
     * the map (or the running event) comes back once the messages are dismissed.
     */
    public void endBattle() {
        // Living allies take their finished pose; fallen ones keep theirs.
        for (int i = 0; i < allyCount; i++) {
            if (fighters[i].hp > 0) {
                fighters[i].finished = true;
                fighters[i].chooseAction();
            }
        }
        // The actor that started the encounter is marked dead so it is gone from the map.
        if (player.attackerRef != null) {
            player.attackerRef.dead = true;
        }
        pendingScript = null;
        // Stops new turns; the next closeMessages returns to the map.
        battleOver = true;
    }

    /** Shows text screen id on TEXT (back to the event or the map) once no message is up. */
    public void openScreen(int id) {
        // Waits for open messages; closeMessages opens it afterwards.
        if (dialogTexts != null) {
            pendingScreen = id;
        } else {
            // TEXT returns to EVENT while a script runs, otherwise to the map.
            openText(GameTextTable.screens[id], 2, scriptActive ? EVENT : MAP);
        }
    }

    /** Marks task id given (or done) and rebuilds the task list; done tasks are highlighted. */
    public void setTask(int id, boolean done) {
        // A done task stays done: giving it again leaves 2.
        tasks[id] = done || tasks[id] == 2 ? 2 : 1;
        buildQuestLog();
    }

    /** The task page's list: the given tasks from taskScroll on. */
    void buildQuestLog() {
        StringBuffer text = new StringBuffer();
        for (int i = 0, shown = 0; i < tasks.length; i++) {
            // Skips the first taskScroll given tasks; pages are joined with '/', and done tasks
            // are wrapped in '#' and marked 完成.
            if (tasks[i] != 0 && shown++ >= taskScroll) {
                text.append(text.length() > 0 ? "/" : "").append(tasks[i] == 2 ? "#" + GameTextTable.tasks[i] + "（完成）#" : GameTextTable.tasks[i]);
            }
        }
        questLog = new TextLayout(text.toString(), font, screenWidth - 40, 0);
    }

    // 资源载入

    /** One step of the start-up load, or of the map load. */
    void loadStep(int step) {
        // After the first map load loadMapId stays set, so every later LOADING loads a map.
        if (loadMapId >= 0) {
            loadMapStep(step);
            return;
        }
        // Steps 0 to 7 run one a tick, the constructor's loadTotal of 8.
        switch (step) {
            case 0:
                firstLogoImage = image("logo1");
                secondLogoImage = image("logo2");
                thirdLogoImage = image("logo3");
                break;
            case 1:
                titleBackground = image("title");
                titleImage = image("name");
                loadingImage = image("loading");
                break;
            case 2:
                menuBackground = sprite("menuBack");
                menuAnimation = sprite("menuShip");
                menuCursorSprite = sprite("menuFlame");
                menuGlowSprite = sprite("menuGlow");
                menuForeground = sprite("menuFront");
                menuCursorImage = image("menuShadow");
                // Only the first row of the offsets table is kept.
                frameOffsets = toInts(MainMIDlet.decodeShortRows("/data/menuOffsets", 0))[0];
                break;
            case 3:
                uiSprite = sprite("ui");
                // The scroll bar, number frame and big digits all draw from the ui sprite.
                scrollBarSprite = numberFrameSprite = bigDigitSprite = uiSprite;
                softKeySprite = sprite("softKeys");
                break;
            case 4:
                digitImage = image("digits");
                smallDigitImage = image("smallDigits");
                colorDigitImage = image("colorDigits");
                itemIconImage = image("items");
                buttonIconImage = image("buttons");
                break;
            case 5:
                panelBackground = image("panel");
                actorData = toInts(MainMIDlet.decodeShortRows("/data/actorData", 0));
                actorImages = new Image[actorData.length];
                actorModules = new short[actorData.length][];
                actorFrames = new short[actorData.length][][];
                actorSequences = new short[actorData.length][][];
                // Actor sprite t fills slot t of the four arrays, one per row of actorData.
                for (int t = 0; t < actorData.length; t++) {
                    spriteData("actor" + t, t, actorImages, actorModules, actorFrames, actorSequences);
                }
                interactMarker = sprite("marker");
                effectAnimation = sprite("effect");
                skyImage = image("sky");
                break;
            case 6:
                loadBattleData();
                break;
            case 7:
                // Part p reads chunk p of the upgrade table.
                upgradeTable = new int[12][][];
                for (int p = 0; p < 12; p++) {
                    upgradeTable[p] = toInts(MainMIDlet.decodeShortRows("/data/upgradeTable", p));
                }
                nameLabel = sprite("nameLabel");
                stripeImages = new Image[6];
                for (int i = 0; i < 6; i++) {
                    stripeImages[i] = image("stripe" + i);
                }
                starMapImage = image("starMap");
                planetSprites = new SpriteAnimator[planets[0].length];
                for (int i = 0; i < planetSprites.length; i++) {
                    planetSprites[i] = sprite("planet");
                }
                keyboardSprite = sprite("keyboard");
                letterSprite = sprite("letters");
                expBarImage = image("expBar");
                storyBackground = image("story");
                dialogOpenFrames = new Image[]{image("talk0"), image("talk1"), image("talk2")};
                break;
        }
    }

    /**
     * A map file: chunk 0 the ground sheet, 1 its modules, 2 its frames (0 ground, 1 foreground),
     * 3 the collision grid, 4 the actor rows, 5 the header.
     */
    void loadMapStep(int step) {
        // Each map is a file of six chunks.
        String path = "/map/" + loadMapId;
        switch (step) {
            case 0:
                Image sheet = MainMIDlet.loadImages(path, 0, 0)[0];
                short[] modules = MainMIDlet.decodeShorts(path, new int[]{1, 0, 0, 0, 0});
                short[][] frames = MainMIDlet.decodeShortRows(path, 2);
                collisionGrid = MainMIDlet.decodeByteRows(path, 3);
                mapRows = MainMIDlet.decodeShortRows(path, 4);
                // width, height, locationIndex, mapId, eventId, eventParam, entry event
                short[] header = MainMIDlet.decodeShorts(path, new int[]{5, 0, 0, 0, 0});
                // Both layers share the sheet, modules and frames; the last layer argument, 0 or
                // 1, picks the ground or foreground frame.
                map = new Overlay(sheet, modules, frames, header[0], header[1], 0, 0, 0, this);
                effectLayer = new Overlay(sheet, modules, frames, header[0], header[1], 0, 0, 1, this);
                locationIndex = header[2];
                mapId = header[3];
                eventId = header[4];
                eventParam = header[5];
                entryEvent = header[6];
                break;
            case 1:
                // The previous player is kept so its level and stats carry over to the new map.
                Actor previous = player;
                actors = new Actor[mapRows.length];
                actorOrder = new int[actors.length];
                for (int i = 0; i < actors.length; i++) {
                    short[] r = mapRows[i];
                    actors[i] = new Actor(this, r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8], r[9], r[10]);
                    // The row with kind 0 becomes the player.
                    if (r[0] == 0) {
                        player = actors[i];
                    }
                    // A door whose group's password flag is set starts open.
                    if (r[0] == 7 && flags[16 + r[2]] != 0) {
                        actors[i].setFrame(1);
                    }
                    actorOrder[i] = i;
                }
                actorCount = actors.length;
                // A restored game's player wins over the previous player; the saved values are
                // used once and cleared.
                if (savedGame != null) {
                    player.typeId = savedGame[7];
                    player.setLevel(savedGame[3]);
                    player.exp = savedGame[4];
                    player.hp = savedGame[5];
                    player.mp = savedGame[6];
                    savedGame = null;
                } else if (previous != null) {
                    player.setLevel(previous.level);
                    player.exp = previous.exp;
                    player.hp = previous.hp;
                    player.mp = previous.mp;
                }
                // The tile from loadMap or the save replaces the row's position, at the tile's
                // centre.
                if (targetTileX >= 0) {
                    player.posX = (targetTileX << 3) + 4;
                    player.posY = (targetTileY << 3) + 4;
                }
                break;
            case 2:
                // The launch switch and question reset on each map, and the camera is set before
                // the first paint.
                switchUsed = askLaunch = false;
                clearScreen = true;
                updateCamera();
                break;
        }
    }

    /** Battle art and tables: shapes, icons, the bars, and the enemies' stats. */
    void loadBattleData() {
        // Loaded before the shapes, since the shape count is the row count of shapeStats.
        enemyBaseStats = toInts(MainMIDlet.decodeShortRows("/data/enemyBaseStats", 0));
        shapeStats = toInts(MainMIDlet.decodeShortRows("/data/shapeStats", 0));
        int shapes = shapeStats.length;
        shapeImages = new Image[shapes];
        shapeModules = new short[shapes][];
        shapeFrames = new short[shapes][][];
        shapeSequences = new short[shapes][][];
        // Shape s fills slot s of the four arrays that fighter() hands to each Fighter.
        for (int s = 0; s < shapes; s++) {
            spriteData("fighter" + s, s, shapeImages, shapeModules, shapeFrames, shapeSequences);
        }
        shapeIcons = MainMIDlet.loadImages("/img/icons", 0, 0);
        battleBackground = image("battle");
        gaugeImage = image("gauge");
        portrait = image("portrait");
        failImage = image("fail");
        battleUi = sprite("battleUi");
        battleBanner = sprite("banner");
    }

    static Image image(String name) {
        return MainMIDlet.loadImage("img/" + name);
    }

    /** A sprite file: chunk 0 the image, 1 the modules, 2 the frames, 3 the sequences. */
    SpriteAnimator sprite(String name) {
        // The same four chunks give a new SpriteAnimator each call, so every caller has its own
        // animation state.
        String path = "/spr/" + name;
        Image img = MainMIDlet.loadImages(path, 0, 0)[0];
        short[] modules = MainMIDlet.decodeShorts(path, new int[]{1, 0, 0, 0, 0});
        return new SpriteAnimator(img, modules, MainMIDlet.decodeShortRows(path, 2), MainMIDlet.decodeShortRows(path, 3), this);
    }

    /** Sprite file name into slot i of the arrays of images, modules, frames and sequences. */
    static void spriteData(String name, int i, Image[] images, short[][] modules, short[][][] frames, short[][][] sequences) {
        // Unlike sprite(), this stores the raw data, shared by every actor or fighter of that
        // type.
        String path = "/spr/" + name;
        images[i] = MainMIDlet.loadImages(path, 0, 0)[0];
        modules[i] = MainMIDlet.decodeShorts(path, new int[]{1, 0, 0, 0, 0});
        frames[i] = MainMIDlet.decodeShortRows(path, 2);
        sequences[i] = MainMIDlet.decodeShortRows(path, 3);
    }

    /**
     * Widens each row of shorts to ints, keeping the row lengths.
     */
    static int[][] toInts(short[][] rows) {
        int[][] result = new int[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            result[i] = new int[rows[i].length];
            for (int j = 0; j < rows[i].length; j++) {
                result[i][j] = rows[i][j];
            }
        }
        return result;
    }
}
