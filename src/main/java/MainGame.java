/*
 * Runs two games and their menus on one canvas, switched by the integer currentState. tick reads
 * keys through pollInput and updateState and then steps the running game, while drawScreen paints
 * whatever the current state shows. Most state sits in shared fields, many of them static, so the
 * grid game (gameID 1), the tile-map game (gameID 0), the menus and the result screens all read
 * and reset the same variables. Most changes of currentState are followed by enterState, which
 * resets soft keys, titles and list ranges and loads or frees art. saveScores keeps progress and
 * scores in record 0. resetLevel reads mapEntries and pathCount right after loadMap, so the
 * map-reading methods readHeader through addObject are expected to fill them during that call.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainGame extends BaseCanvas implements GameListener
{
    /**
     * Nine sound slots, indexes 0 to 8, are set up in onStateEvent(0). stopSound and playSound
     * dereference this field, so that event has to run before any state change calls them.
     */
    private static MenuBar soundPlayer;
    private Font fontSmall;
    private Font fontMedium;
    public Image lockImage;
    public Image moreAboveImage;
    public Image moreBelowImage;
    /**
     * Shared holder for multi-line text. drawText and drawScrollText both rewrap into it before
     * drawing, so its width, line height and line count describe only the most recent string.
     */
    private Timer textBlock;
    /**
     * Text table sized 2048; get(id) supplies every menu label, title and help text by numeric id.
     */
    private Pool textTable;
    public static Random random;
    public static boolean soundOn;
    /**
     * Screen selector read by tick, updateState, drawScreen and enterState. Values: 0 splash, 1
     * sound on/off choice, 2 title, 3 main menu, 4 game choice, 5 level choice, 7 and 31 game
     * choice for scores, 32 score table, 8, 12 and 22 ok/back prompts, 9 options, 10 and 11
     * scrolling text, 13 in-game menu, 26 retry screen, 27 result, 28 play, 29 final screen, 30
     * name entry, 33 cutscene.
     */
    public static int currentState = 0;
    /**
     * Frame count that times the splash sequence in drawSplash and the blinking "Press Ok" on the
     * title screen. drawSplash resets it to 0 when it hands over to state 1.
     */
    public static int frameCounter;
    /**
     * Text ids drawn by drawFooter at the left and right soft key positions; -1 hides a key.
     * enterState resets both to -1 before each state sets its own.
     */
    public static int leftSoftKeyId;
    public static int rightSoftKeyId;
    /**
     * Text id and y position of the title drawn by the menu painters. enterState sets both to -1,
     * and each state that needs a title fills them in.
     */
    public static int titleId;
    public static int titleY;
    /**
     * Inclusive range of text ids listed by drawItemMenu, so a list has lastItemId - firstItemId +
     * 1 rows. State 13 uses 33 to 35, which gives three rows.
     */
    public static int firstItemId;
    public static int lastItemId;
    /**
     * Top y of a menu list. Rows are placed below it at 20 or 25 px steps, depending on the
     * screen.
     */
    public static int menuY;
    /**
     * Row index of the highlighted entry in the list menus. updateState wraps it within the list
     * length.
     */
    public static int selectedIndex;
    /**
     * Read when play resumes from the in-game menu, where the values 1 and 0 pick different key
     * and repeat delays.
     */
    public static int difficulty;
    /**
     * Text ids of the two game names on the game-choice screens. onStateEvent fills them with 25
     * and 26, and saveScores also reads and writes them as part of record 0.
     */
    public static int menuCount;
    public static int[] menuIds;
    /**
     * Text ids for the six level entries on the level-choice screen. The fill loop writes six
     * entries per pass, so the count has to stay a multiple of six.
     */
    public static int subMenuCount;
    public static int[] subMenuIds;
    /**
     * Splash images shown by drawSplash. It sets both to null after frame 100, so they exist only
     * during state 0.
     */
    public static Image introImage;
    public static Image splashImage;
    public Font fontPlain;
    /**
     * Menu art. loadTitle loads it, and clearTitle and clearBlock drop it.
     */
    public Sprite menuSprites;
    /**
     * General screen art loaded by loadLevel. Frame 0 is the overlay drawn by drawBackground, and
     * frames 1 and 3 are painted behind the selected row of the list menus.
     */
    public Sprite mainSprites;
    /**
     * Result-screen art loaded by loadEnd. drawGameScreen picks one frame per outcome.
     */
    public Sprite overlaySprites;
    private static Image background;
    /**
     * Cutscene resources. They are loaded on entering state 33, and enterState sets them to null
     * for every other state.
     */
    public Sprite cutsceneSprite;
    public Animation cutsceneAnim;
    /**
     * Make drawCutscene add the current level's two overlay frames, 5 + levelIndex and levelIndex.
     */
    public boolean cutsceneShowA;
    public boolean cutsceneShowB;
    private static Image cutsceneBackground;
    /**
     * Backdrop of the grid game and of all result screens. It is loaded lazily wherever it is
     * null, and set to null by loadLevel, drawCutscene and enterState for states 3 and 13.
     */
    private Image pauseBackground;
    /**
     * Tiles that form fontMedium, the font of the HUD lines.
     */
    private static Tile[] tileSprites;
    private Tile[] levelTiles = null;
    private Sprite blockSprite = null;
    private Animation[] blockAnims = null;
    private Animation cursorAnim = null;
    private Animation secondCursorAnim = null;
    /**
     * Grid layout set by setupGrid: rows, columns, and gridCount = rows * columns. gridCount is
     * the number of cells and of entries in blockAnims.
     */
    private static int gridRows;
    private static int gridCols;
    private static int gridCount;
    /**
     * Cell indexes already matched, written two per match by checkMatch. A pick on any of the
     * first matchedCount entries is refused.
     */
    private static int[] matchedCells;
    /**
     * Linear cell index, row * gridCols + col, of whichever cursor is active. Both cursors move
     * it, so after a second pick the first cursor resumes from the second cursor's cell.
     */
    private int cursorIndex = 0;
    /**
     * Cell indexes of the two blocks picked in the current turn.
     */
    private static int firstPick;
    private static int secondPick;
    /**
     * True between the first and second pick. Arrow keys then move cursorCol2 and cursorRow2
     * instead of the first cursor.
     */
    private static boolean secondCursorActive = false;
    /**
     * Set at the second pick and cleared by drawGameScreen once animDelay reaches 0. While it is
     * set, showPickedBlock turns the second block instead of the first.
     */
    private static boolean swapPending = false;
    /**
     * Number of distinct block faces. placeBlocks draws faces 0 to 11, and animation 12 is the
     * blank centre cell.
     */
    private static int spriteFrameCount = 12;
    /**
     * Pixel centres of the two cursors, recomputed by updateCursor.
     */
    private int cursorX;
    private int cursorY;
    private int cursorX2;
    private int cursorY2;
    /**
     * Column and row of each cursor in the grid.
     */
    private static int cursorCol = 0;
    private static int cursorRow = 0;
    private static int cursorCol2 = 0;
    private static int cursorRow2 = 0;
    /**
     * Frame each picked block returns to if the pair does not match: the block's last frame,
     * frameCount - 1.
     */
    private static int firstTarget = 0;
    private static int secondTarget = 0;
    /**
     * Margins and gaps in pixels around and between cells. setupGrid derives cellWidth and
     * cellHeight from them.
     */
    private static int marginLeft;
    private static int marginRight;
    private static int gapX;
    private static int marginTop;
    private static int gapY;
    private static int marginBottom;
    private static int cellWidth;
    private static int cellHeight;
    /**
     * Level within the current game, 0 to 5. Scores for game 0 use slots 0 to 5 of levelScores,
     * and game 1 uses levelIndex + 6.
     */
    private static int levelIndex = 0;
    /**
     * Bookkeeping for nextUniqueRandom2: how many values have been drawn and one bit per drawn
     * value. resetRandomPool sets bagReady, which is how placeBlocks learns that every cell has
     * been used.
     */
    private static int bagCount = 0;
    private static int bagMask = 0;
    private static boolean bagReady = false;
    /**
     * The same bookkeeping for nextUniqueRandom and resetRandom.
     */
    private static int uniqueCount = 0;
    private static int uniqueMask = 0;
    /**
     * Set when the cursor cell is already matched, so the pick is ignored.
     */
    private static boolean duplicateFound = false;
    /**
     * Outcome of the last checkMatch. drawGameScreen turns the two blocks back only when it is
     * false.
     */
    private static boolean pairMatched = false;
    /**
     * Number of matched cells, two per matched pair. The win test compares it with gridCount.
     */
    private static int matchedCount = 0;
    /**
     * Frames left before an unmatched pair is turned back in drawGameScreen. Each second pick sets
     * it to 5, and the cutscene reuses it as its timer. animDelay2 counts frames, from 20, before
     * a won grid level leaves play.
     */
    private static byte animDelay = 0;
    private static byte animDelay2 = 0;
    /**
     * In game 1, the countdown that drawGameScreen takes down. It is also shown on the result
     * screens.
     */
    private static int countdown;
    private static boolean inputLocked = true;
    /**
     * Score of the last finished level. recordScore computes it, and it is compared with the
     * stored best to choose between name entry and the plain result.
     */
    private static int levelBonus;
    /**
     * Running cell number used by positionBlocks.
     */
    private int cellCounter;
    /**
     * Index of the unused middle cell in odd grids; hasCenterCell is set only for those grids.
     * Cursor moves jump over this cell, and placeBlocks leaves it blank.
     */
    private static int centerCell = 0;
    private static boolean hasCenterCell = false;
    /**
     * Points per countdown unit and per matched pair in game 1. setupGrid sets both to fixed
     * values after its switch.
     */
    private static int timeBonusRate;
    private static int matchBonusRate;
    /**
     * Set when a grid level is decided; it stops the countdown.
     */
    private static boolean timeUp;
    /**
     * Set by the second pick and cleared together with swapPending, so no new pick starts while a
     * pair is still showing.
     */
    private static boolean swapBlocked = false;
    /**
     * Outcome flags of a grid level. checkLevelEnd sets them, and drawGameScreen and updateState
     * read them to choose the next screen.
     */
    private static boolean levelWon = false;
    private static boolean levelLost = false;
    /**
     * Game being played or viewed: 0 for the tile-map game, 1 for the grid game, -1 before any
     * choice. It also picks the score table in states 31 and 32.
     */
    private static int gameID = -1;
    /**
     * clockTicks is the frame time captured by tick. clockSubTicks adds it up until the grid
     * countdown loses one unit.
     */
    public int clockTicks;
    public int clockSubTicks = 0;
    /**
     * Every object on the map, not only hostile ones. Each Enemy's kind field decides in
     * updateEnemies, movePlayer and drawWorld how it acts, blocks and is drawn.
     */
    public Vector enemies;
    /**
     * Running blast animations. drawEntities paints each one and removes it when its update
     * reports it finished.
     */
    public Vector explosions;
    /**
     * Patrol paths, one per path number. pathPoints[p] holds three shorts per point: tile x, tile
     * y and direction 1 to 4. pathLoops says whether the path turns around at its ends,
     * pathReversed whether it is being walked backwards, and pathPositions the current point
     * index.
     */
    public short[][] pathPoints;
    public boolean[] pathLoops;
    public boolean[] pathReversed;
    public byte[] pathPositions;
    /**
     * Player position in tiles. drawPlayer and scrollCamera multiply it by the tile size.
     */
    public int playerX;
    public int playerY;
    /**
     * Seconds left in a map level. updateTimer counts it down, and a kind 14 object adds 20.
     */
    public int timeLeft;
    public Image hudImage;
    /**
     * Toggled each tick while a death or finish sequence runs, which makes the player blink.
     */
    public boolean playerVisible;
    /**
     * 0 while the level runs. 1 means the level was finished at the open exit or by the key
     * sequence, 2 hurt, 3 caught, 4 crystal lost and 5 time up. drawGameScreen shows a matching
     * line on the retry screen.
     */
    public byte deathCause;
    /**
     * Size of one map tile in pixels, from initTileset.
     */
    public int tileWidth;
    public int tileHeight;
    /**
     * Tiles per step for every move of the player, the pan point and the objects. It starts at 1.
     */
    public int moveStep = 1;
    /**
     * viewWidth and viewHeight are the camera size: the map size in pixels, capped at the screen.
     * mapWidth and mapHeight are the map size in tiles.
     */
    public int viewWidth;
    public int viewHeight;
    public int mapWidth;
    public int mapHeight;
    public Camera camera;
    /**
     * Solid flag per tile, indexed [x][y] and set by setTile from tileFlags.
     */
    public boolean[][] solidGrid;
    /**
     * Crystals (kind 1) to deliver onto kind 0 before it opens. crystalsNeeded holds how many are
     * still needed.
     */
    public byte crystalsRequired;
    public byte crystalsNeeded;
    /**
     * Player direction: 1 up, 2 left, 3 down, 4 right. drawPlayer uses facing - 1 as the frame.
     */
    public int facing = 3;
    /**
     * Wall-clock time of the last accepted step, used for the 70 ms limit in canMove.
     */
    public long lastMoveTime = 0L;
    public Tile[] playerFrames;
    public Tile[] blastFrames;
    public Sprite playerSprite;
    public Sprite blastSprite;
    public Sprite blockSprite2;
    public Sprite clockSprite;
    public Sprite crystalSprite;
    public Sprite doorSprite;
    public Sprite wallSprite;
    public Sprite cloudSprite;
    public Sprite enemySprites;
    public Sprite enemySprites2;
    public Sprite boxSprite;
    public Sprite flameSprite;
    public Sprite pauseSprite;
    /**
     * Built by resetLevel from blastSprite.
     */
    public Animation cameraAnim;
    /**
     * Set when a kind 1 object burns. A kind 10 that explodes afterwards ends the level with
     * deathCause 4.
     */
    public boolean crystalDestroyed = false;
    /**
     * Set when the last required crystal arrives. The kind 0 object then lets the player finish by
     * standing on the tile above it.
     */
    public boolean exitOpen = false;
    /**
     * mapEntries collects type 10 objects while the map loads, six shorts each: point, path, tile
     * x, tile y, direction 0 to 3 and loop flag. mapEntryIndex is the next free row, and pathCount
     * is one more than the highest path number.
     */
    private int mapEntryIndex;
    private short[][] mapEntries;
    private int pathCount;
    /**
     * Length in ticks of the death or finish sequence. resetLevel and clearLevelState set it to
     * 20, and tick counts it down once deathCause is set.
     */
    public int moveCooldown;
    /**
     * Counts that recordScore uses for the game 0 score.
     */
    public int crystalsDelivered;
    public int pickupsTaken;
    public int bonusCount;
    /**
     * When set, arrow keys move the pan point rather than the player.
     */
    public boolean panningMode;
    /**
     * Frame time copied from frameTime at the start of every tick. updateTimer, the cutscene and
     * the map animations read it.
     */
    public static int frameDelta;
    /**
     * Progress through the four-key sequence in checkFinishKeys, from 0 to 4.
     */
    public byte finishKeyStep = 0;
    /**
     * Help overlay flag. setupGrid and resetLevel set it so each level opens on its help text, and
     * an ok key in state 28 clears it. While it is set, the grid countdown and the map clock stop.
     */
    public boolean paused;
    /**
     * Where drawContinue centres its title text; it is set per level.
     */
    public int centerX;
    public int centerY;
    /**
     * Guards the key handling of menus 3, 9 and 13.
     */
    public boolean menuLocked;
    /**
     * Main-menu row, stored as 13 to 18. menuSelection - 13 is the row, and menuSelection + 2 is
     * the row's text id, 15 to 20.
     */
    public int menuSelection = 13;
    /**
     * Left x and base y of the lock images on the level-choice screen.
     */
    public int pickerWidth = 75;
    public int pickerHeight = 135;
    /**
     * When set, the game-choice, level-choice and score-choice screens ignore up, down and ok.
     */
    public boolean optionLocked;
    /**
     * Four-letter name entered in state 30. highScoreBuffer is edited in place and highScoreName
     * is its copy for drawing. nameCursor is the letter being edited (0 to 3), nameBlink a frame
     * count for the underline, and nameChar the letter under the cursor.
     */
    public static String highScoreName = "AAAA";
    public static StringBuffer highScoreBuffer = new StringBuffer("AAAA");
    public static int nameCursor;
    public static int nameBlink;
    public static char nameChar = 'A';
    /**
     * Set by drawScreen when the canvas is wider than 240 px. tick does nothing while it is set.
     */
    public static boolean notSupported;
    /**
     * Scroll state of drawScrollText: scrollOffset is the number of lines scrolled, scrollTarget
     * the y where the text starts, maxScroll the total lines and visibleRows the lines that fit.
     */
    public static int scrollOffset;
    public static int scrollTarget;
    public static int maxScroll;
    public static int visibleRows;
    /**
     * Clip height of the last scrolled text box.
     */
    public int lastClipHeight = 0;
    /**
     * How many levels of each game can be chosen, 1 to 6. They are loaded and saved with record 0
     * and raised by recordScore.
     */
    public static int gridLevelsUnlocked;
    public static int mapLevelsUnlocked;
    /**
     * Best score and name per level. Slots 0 to 5 belong to game 0 and slots 6 to 11 to game 1; a
     * score of 0 marks an empty slot.
     */
    public static int[] levelScores = new int[12];
    public static String[] levelNames = {"", "", "", "", "", "", "", "", "", "", "", ""};
    /**
     * Stored first in record 0. A stored "0" is read back as "999".
     */
    public String levelPassword = "0";
    /**
     * Random source for the cell draws of nextUniqueRandom2, recreated at each grid level start.
     */
    private Random randomSeed;
    /**
     * Milliseconds added up from frameDelta. updateTimer uses it for the map clock, drawEntities
     * for the panning label, and state 26 for the one-second wait before back works.
     */
    public int idleTime = 0;
    /**
     * Tile the camera centres on in panning mode. tick starts it at the player's tile.
     */
    public int panX;
    public int panY;
    /**
     * Tileset image id and the solid flag per tile index, from initTileset and readTileFlag.
     */
    public int tilesetImageId;
    public boolean[] tileFlags;

    public MainGame(MIDlet parent) {
        super(parent);
    }

    /**
     * Platform event hook. Event 0 builds sounds, fonts, images and menu lists and loads record 0.
     * Event 1 stops sound and moves active play to the in-game menu. Event 5 restarts the sound
     * slot tied to the screen, and event 3 saves record 0. Every event then goes on to BaseCanvas.
     */
    public final void onStateEvent(int state) {
        if (state == 0) {
            setKeyDelay(70);
            setRepeatDelay(700);
            // playSound later picks one of these nine entries by slot index, 0 to 8.
            soundPlayer = new MenuBar(this, 9);
            soundPlayer.setSound(0, 13312, -1, 0);
            soundPlayer.setSound(1, 13313, -1, 0);
            soundPlayer.setSound(2, 13313, -1, 0);
            soundPlayer.setSound(3, 13314, -1, 0);
            soundPlayer.setSound(4, 1027, -1, 0);
            soundPlayer.setSound(5, 1028, -1, 0);
            soundPlayer.setSound(6, 1029, 1, 0);
            soundPlayer.setSound(7, 1030, 1, 0);
            soundPlayer.setSound(8, 1031, 1, 0);
            soundPlayer.setEnabled(true);
            // Three fonts: fontPlain and fontSmall are built from tile sets, and fontMedium is
            // loaded from tileSprites.
            fontPlain = Font.create(Resources.loadTiles(9217));
            fontSmall = Font.create(Resources.loadTiles(9220));
            tileSprites = Resources.loadTiles(9218);
            fontMedium = new Font();
            fontMedium.load(tileSprites);
            textBlock = new Timer(this);
            textTable = new Pool(2048);
            introImage = Resources.loadImage(1025);
            lockImage = Resources.loadImage(1026);
            moreBelowImage = Resources.loadImage(4096);
            moreAboveImage = Resources.loadImage(4097);
            splashImage = Resources.loadImage(1024);
            random = new Random();
            menuCount = 2;
            menuIds = new int[menuCount];
            // Reads record 0 before the game names are filled in, so the loop below sets menuIds
            // to 25 and 26 after this read.
            saveScores(0);
            int count = 0;
            // Each pass writes two entries, so menuCount has to be even or the second write goes
            // out of range.
            while (count < menuCount) {
                menuIds[count++] = 25;
                menuIds[count++] = 26;
            }
            subMenuCount = 6;
            subMenuIds = new int[subMenuCount];
            // Reads record 0 again. When a record exists, this replaces menuIds with the stored
            // values.
            saveScores(0);
            int count2 = 0;
            while (count2 < subMenuCount) {
                subMenuIds[count2++] = 27;
                subMenuIds[count2++] = 28;
                subMenuIds[count2++] = 29;
                subMenuIds[count2++] = 30;
                subMenuIds[count2++] = 31;
                subMenuIds[count2++] = 32;
            }
        } else if (state == 1) {
            stopSound();
            // Leaving unpaused play for the in-game menu keeps the level's state, so choosing
            // resume there continues where play stopped.
            if (currentState == 28 && !paused) {
                scrollOffset = 0;
                scrollTarget = 0;
                currentState = 13;
                enterState();
            }
        } else if (state != 2) {
            if (state == 5) {
                // Restarts the sound slot tied to the current screen: the title, the result
                // screens, or each game's slot during unpaused play.
                switch (currentState) {
                    case 2:
                        playSound(0);
                        break;
                    case 15:
                    case 17:
                        playSound(6);
                        break;
                    case 28:
                        if (!paused) {
                            switch (gameID) {
                                case 0:
                                    playSound(2);
                                    break;
                                case 1:
                                    playSound(3);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else if (state == 3) {
                saveScores(1);
            }
        }
        // The base class gets every event after the handling here.
        super.onStateEvent(state);
    }

    /**
     * One frame of logic. frameDelta is taken first because updateState, the map game and the grid
     * animations all read it. The order is pollInput, the screen keys in updateState, then the
     * running game, then list scrolling.
     */
    public final void tick() {
        frameDelta = super.frameTime;
        if (notSupported) {
            return;
        }
        pollInput();
        updateState();
        // The game block runs only while unpaused, and each game's branch acts only in state 28.
        if ((currentState == 28 || currentState == 27 || currentState == 26) && !paused) {
            switch (gameID) {
                case 0:
                    if (currentState != 28) {
                        break;
                    }
                    if (paused) {
                        return;
                    }
                    checkFinishKeys();
                    // keyStar toggles panning. Entering it starts the pan point at the player so
                    // the view does not jump. The clock stands still while panning, but enemies
                    // keep moving.
                    if (keyStar()) {
                        if (panningMode) {
                            panningMode = false;
                        } else {
                            panX = playerX;
                            panY = playerY;
                            panningMode = true;
                        }
                        repaintNow();
                        return;
                    }
                    if (deathCause == 0 && !paused) {
                        updateTimer();
                    }
                    updateEnemies();
                    // Once deathCause is non-zero, the player stops moving and blinks while
                    // moveCooldown counts down from 20. A finish (cause 1) hides the player from
                    // 15 down, the same count at which updateEnemies switches the exit's
                    // animation.
                    if (deathCause == 0) {
                        if (!panningMode) {
                            movePlayer();
                        }
                    } else {
                        if (playerVisible) {
                            playerVisible = false;
                        } else {
                            playerVisible = true;
                        }
                        moveCooldown--;
                        if (moveCooldown <= 15 && deathCause == 1) {
                            playerVisible = false;
                        }
                        // At 0 the score is computed once. A finish goes to name entry when it
                        // beats the stored best for the level and to the result screen otherwise;
                        // any other cause goes to the retry screen.
                        if (moveCooldown <= 0) {
                            recordScore();
                            switch (deathCause) {
                                case 0:
                                    break;
                                case 1:
                                    if (levelScores[levelIndex] < levelBonus) {
                                        currentState = 30;
                                        enterState();
                                        return;
                                    }
                                    currentState = 27;
                                    enterState();
                                    return;
                                default:
                                    currentState = 26;
                                    enterState();
                                    return;
                            }
                        }
                    }
                    // The camera follows the player, or in panning mode the pan point.
                    if (!panningMode) {
                        scrollCamera();
                        break;
                    }
                    panCamera();
                    break;
                case 1:
                    if (currentState == 28) {
                        // Game 1 animations advance here with the frame time. Painting and the
                        // countdown happen in drawGameScreen.
                        clockTicks = super.frameTime;
                        // Advances every block's animation by the frame time.
                        for (int i = 0; i < blockAnims.length; i++) {
                            blockAnims[i].update(clockTicks);
                        }
                        cursorAnim.update(clockTicks);
                        if (secondCursorActive) {
                            secondCursorAnim.update(clockTicks);
                        }
                        // inputLocked is cleared once the last
                        // block's opening animation has ended, and each pick sets it again until
                        // the next tick.
                        if (blockAnims[blockAnims.length - 1].getStatus() == 0) {
                            inputLocked = false;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // In the main menu, up and down only reset scrollOffset.
        if (currentState == 3) {
            if (keyDown()) {
                scrollOffset = 0;
                return;
            }
            if (keyUp()) {
                scrollOffset = 0;
                return;
            }
            if (currentState != 3) {
                if (keyDown()) {
                    if (maxScroll > visibleRows + scrollOffset) {
                        scrollOffset++;
                        scrollTarget -= textBlock.getLineHeight();
                        return;
                    }
                } else if (keyUp() && scrollOffset > 0) {
                    scrollOffset--;
                    scrollTarget += textBlock.getLineHeight();
                    return;
                }
            }
        } else if (keyDown()) {
            if (maxScroll > visibleRows + scrollOffset) {
                scrollOffset++;
                scrollTarget -= textBlock.getLineHeight();
                return;
            }
        } else if (keyUp() && scrollOffset > 0) {
            scrollOffset--;
            scrollTarget += textBlock.getLineHeight();
        }
    }

    // Four-key combination that finishes the current level at once.
    private void checkFinishKeys() {
        // The keys must come in order (#, 1, 3, 7), each matched on a separate tick. A tick
        // that reports a release without the next key resets the sequence to 0.
        if (keyPound() && finishKeyStep == 0) {
            finishKeyStep = 1;
            repaintNow();
        } else if (keyNum1() && finishKeyStep == 1) {
            finishKeyStep = 2;
            repaintNow();
        } else if (keyNum3() && finishKeyStep == 2) {
            finishKeyStep = 3;
            repaintNow();
        } else if (keyNum7() && finishKeyStep == 3) {
            finishKeyStep = 4;
            repaintNow();
        } else if (wasReleased()) {
            finishKeyStep = 0;
        }
        // At step 4 the level ends. Game 0 sets deathCause 1, which tick treats as a finish, and
        // game 1 counts every cell as matched so checkLevelEnd declares a win. The step stays at 4
        // until a release resets it or startLevel clears it.
        if (finishKeyStep == 4) {
            switch (gameID) {
                case 0:
                    deathCause = 1;
                    return;
                case 1:
                    matchedCount = gridCount;
                    checkLevelEnd();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Help overlay drawn while paused: the pause art, then the level title for game 1 or help text
     * 60 + levelIndex for game 0, and a "Continue" prompt.
     */
    private void drawContinue(Graphics g) {
        pauseSprite.getFrame(0).paint(g, 0, 0, 0);
        if (gameID == 1) {
            drawText(g, textTable.get(titleId), 160, centerX, centerY, 17, 1);
        } else {
            // drawScrollText adds the level's object pictures to this text, since it runs in state
            // 28 with gameID 0.
            drawScrollText(g, 60 + levelIndex, centerY, 160, 60);
        }
        drawText(g, "Continue", 160, 121, 267, 17, 1);
    }

    /**
     * Drops the menu art so it can be collected; loadTitle brings it back.
     */
    private void clearTitle() {
        menuSprites = null;
        background = null;
    }

    /**
     * Drops the current game's level resources. For game 0 it also closes the exit.
     */
    private void clearLevel() {
        mainSprites = null;
        switch (gameID) {
            case 0:
                enemies = null;
                explosions = null;
                hudImage = null;
                playerFrames = null;
                playerSprite = null;
                blastFrames = null;
                blastSprite = null;
                cameraAnim = null;
                blockSprite2 = null;
                clockSprite = null;
                crystalSprite = null;
                doorSprite = null;
                wallSprite = null;
                cloudSprite = null;
                enemySprites = null;
                enemySprites2 = null;
                boxSprite = null;
                flameSprite = null;
                exitOpen = false;
                pathPoints = null;
                pathLoops = null;
                pathReversed = null;
                pathPositions = null;
                mapEntries = null;
                camera = null;
                return;
            case 1:
                levelTiles = null;
                blockSprite = null;
                cursorAnim = null;
                secondCursorAnim = null;
                blockAnims = null;
                break;
            default:
                break;
        }
    }

    private void clearEnd() {
        overlaySprites = null;
    }

    /**
     * Loads the menu art and the general art when missing, frees the result art, and reloads the
     * backdrop if needed.
     */
    private void loadTitle() {
        if (menuSprites == null) {
            menuSprites = Resources.loadSprite(9216);
            menuSprites.frames = Resources.loadTiles(9221);
        }
        loadLevel();
        clearEnd();
        if (background == null) {
            background = Resources.loadImage(9227);
        }
    }

    /**
     * Loads the general art when missing and, only at that moment, drops pauseBackground.
     */
    private void loadLevel() {
        if (mainSprites == null) {
            mainSprites = Resources.loadSprite(26624);
            mainSprites.frames = Resources.loadTiles(26625);
            pauseBackground = null;
            if (background == null) {
                background = Resources.loadImage(9227);
            }
        }
    }

    /**
     * Loads the result-screen art when missing.
     */
    private void loadEnd() {
        if (overlaySprites == null) {
            overlaySprites = Resources.loadSprite(27648);
            overlaySprites.frames = Resources.loadTiles(27649);
        }
    }

    private void clearBlock() {
        menuSprites = null;
        background = null;
    }

    /**
     * Splash timeline driven by frameCounter, which advances once per paint. Frames 1 to 30 show
     * splashImage, 31 to 60 introImage, and 61 to 100 a loading screen with a growing bar; after
     * that comes state 1.
     */
    private void drawSplash(Graphics g) {
        if (frameCounter > 0 && frameCounter <= 30) {
            g.setColor(-1);
            g.fillRect(0, 0, 240, 320);
        }
        drawImage(g, splashImage, 120, 160 - splashImage.getHeight() / 2, 17);
        frameCounter++;
        if (frameCounter > 30 && frameCounter <= 60) {
            g.setColor(-1);
            g.fillRect(0, 0, 240, 320);
            drawImage(g, introImage, 120, 160 - introImage.getHeight() / 2, 17);
        }
        // Loads the menu art one frame before the loading screen needs menuSprites frame 1.
        if (frameCounter == 59) {
            loadTitle();
        }
        if (frameCounter > 60 && frameCounter <= 100) {
            g.setColor(-1);
            g.fillRect(0, 0, 240, 320);
            menuSprites.getFrame(1).paint(g);
            // The dots cycle with frameCounter % 4: none, one, two, three.
            String dots = (frameCounter % 4 == 0 ? "" : (frameCounter % 4 == 1 ? ". " : (frameCounter % 4 == 2 ? ". ." : ". . .")));
            drawText(g, "Loading " + dots, 240, 85, 160, 20, 3);
            g.setColor(255, 0, 0);
            // Bar width grows from 7 by 145 px over 40 frames. Frame 80 gives 7 + 20 * 145 / 40 =
            // 79, and frame 100 gives 152.
            g.fillRoundRect(44, 234, 7 + ((frameCounter - 60) * 145 / 40), 14, 3, 3);
        }
        // The splash images are released and the count is reset before moving on.
        if (frameCounter > 100) {
            introImage = null;
            splashImage = null;
            g.setColor(-1);
            g.fillRect(0, 0, 240, 320);
            frameCounter = 0;
            currentState = 1;
            enterState();
        }
    }

    /**
     * Clears to white, draws the backdrop except in states 13 and 22, then paints mainSprites
     * frame 0 on top. mainSprites must already be loaded.
     */
    private void drawBackground(Graphics graphics) {
        graphics.setColor(-1);
        graphics.fillRect(0, 0, 240, 320);
        if ((currentState != 13) && (currentState != 22)) {
            if (background == null) {
                background = Resources.loadImage(9227);
            }
            drawImage(graphics, background, 0, 0, 20);
        }
        mainSprites.getFrame(0).paint(graphics);
    }

    /**
     * Draws the prompt and text screens: white for state 1 and the backdrop otherwise, then the
     * title, the scroll text for states 10 and 11, and the soft keys.
     */
    private void drawMenu(Graphics g) {
        if (currentState == 1) {
            g.setColor(-1);
            g.fillRect(0, 0, 240, 320);
        } else {
            drawBackground(g);
        }
        if (currentState == 1 || currentState == 8 || currentState == 12 || currentState == 22) {
            drawText(g, textTable.get(titleId), 240, 120, titleY, 17, 3);
        }
        // States 10 and 11 show text 39 or 45 in a 120 px scroll box, 150 px wide, starting at y
        // 150.
        switch (currentState) {
            case 10:
                drawText(g, textTable.get(titleId), 240, 120, titleY, 17, 3);
                drawScrollText(g, 39, 150, 150, 120);
                break;
            case 11:
                drawText(g, textTable.get(titleId), 240, 120, titleY, 17, 3);
                drawScrollText(g, 45, 150, 150, 120);
                break;
            default:
                break;
        }
        drawFooter(g);
    }

    /**
     * List menus. Each row is 20 px below the one above; the selected row uses font 3 and the rest
     * font 1, with a highlight frame painted behind it.
     */
    private void drawItemMenu(Graphics g) {
        drawBackground(g);
        if (currentState == 3) {
            loadTitle();
            // Highlight y is menuY + 2 + row * 20. With menuY 135 and menuSelection 15, which is
            // row 2, it lands at 177.
            mainSprites.getFrame(1).paint(g, 120 - mainSprites.getFrame(1).width / 2, menuY - 5 + 7 + (menuSelection - 13) * 20, 0);
            for (int i = 0; i <= 5; i++) {
                if (i == menuSelection - 13) {
                    drawText(g, textTable.get(15 + i), 120, 120, menuY + i * 20 + 7, 17, 3);
                } else {
                    drawText(g, textTable.get(15 + i), 120, 120, menuY + i * 20 + 7, 17, 1);
                }
            }
        } else if (currentState == 9) {
            loadTitle();
            if (titleId != -1) {
                drawText(g, textTable.get(titleId), 120, 120, titleY, 17, 3);
            }
            mainSprites.getFrame(1).paint(g, 120 - mainSprites.getFrame(1).width / 2, menuY + selectedIndex * 20 - 5 + 30, 0);
            for (int i = 0; i <= lastItemId - firstItemId; i++) {
                // The row with text 35 also shows text 37 or 38, depending on soundOn.
                if ((firstItemId + i) == 35) {
                    if (i == selectedIndex) {
                        drawText(g, textTable.get(firstItemId + i) + " " + textTable.get(soundOn ? 37 : 38), 120, 120, menuY + i * 20 + 30, 17, 3);
                    } else {
                        drawText(g, textTable.get(firstItemId + i) + " " + textTable.get(soundOn ? 37 : 38), 120, 120, menuY + i * 20 + 30, 17, 1);
                    }
                } else if (i == selectedIndex) {
                    drawText(g, textTable.get(firstItemId + i), 120, 120, menuY + i * 20 + 30, 17, 3);
                } else {
                    drawText(g, textTable.get(firstItemId + i), 120, 120, menuY + i * 20 + 30, 17, 1);
                }
            }
        } else if (currentState == 13) {
            // The in-game menu drops the menu art before drawing.
            clearTitle();
            mainSprites.getFrame(1).paint(g, 120 - mainSprites.getFrame(1).width / 2, menuY + selectedIndex * 20 - 5 + 30, 0);
            for (int i = 0; i <= lastItemId - firstItemId; i++) {
                if ((firstItemId + i) == 35) {
                    if (i == selectedIndex) {
                        drawText(g, textTable.get(firstItemId + i) + " " + textTable.get(soundOn ? 37 : 38), 120, 120, menuY + i * 20 + 30, 17, 3);
                    } else {
                        drawText(g, textTable.get(firstItemId + i) + " " + textTable.get(soundOn ? 37 : 38), 120, 120, menuY + i * 20 + 30, 17, 1);
                    }
                } else if (i == selectedIndex) {
                    drawText(g, textTable.get(firstItemId + i), 120, 120, menuY + i * 20 + 30, 17, 3);
                } else {
                    drawText(g, textTable.get(firstItemId + i), 120, 120, menuY + i * 20 + 30, 17, 1);
                }
            }
        }
        drawFooter(g);
    }

    /**
     * Game-choice screen. It fixes titleY and menuY at 28 itself, shows text 66 or 67 for the
     * highlighted game, and lists menuIds 25 px apart. It also advances frameCounter.
     */
    private void drawGameMenu(Graphics g) {
        titleY = 28;
        drawImage(g, background, 0, 0, 20);
        mainSprites.getFrame(2).paint(g);
        menuY = 28;
        drawText(g, "GAMES", 160, 90, titleY, 20, 3);
        if (selectedIndex == 0) {
            drawText(g, textTable.get(66), 155, 120, 120, 17, 1);
        } else {
            drawText(g, textTable.get(67), 150, 120, 150, 17, 1);
        }
        mainSprites.getFrame(3).paint(g, 120 - mainSprites.getFrame(3).width / 2, menuY + selectedIndex * 25 - 5 + 25, 0);
        for (int i = 0; i < menuCount; i++) {
            if (i == selectedIndex) {
                drawText(g, textTable.get(menuIds[i]), 150, 120, menuY + i * 25 + 25, 17, 3);
            } else {
                drawText(g, textTable.get(menuIds[i]), 150, 120, menuY + i * 25 + 25, 17, 1);
            }
        }
        drawFooter(g);
        frameCounter++;
    }

    /**
     * Level-choice screen. The title comes from the chosen game's entry in menuIds; six level rows
     * follow 20 px apart, with a lock image beside each level above the unlocked count.
     */
    private void drawLevelMenu(Graphics g) {
        drawBackground(g);
        drawText(g, textTable.get(menuIds[gameID]), 160, 120, titleY, 17, 3);
        mainSprites.getFrame(1).paint(g, 120 - mainSprites.getFrame(1).width / 2, menuY + selectedIndex * 20 - 5 + 5, 0);
        if (subMenuCount > 0) {
            for (int i = 0; i < subMenuCount; i++) {
                // Levels beyond the unlocked count get lockImage beside their entry.
                int unlocked = gameID == 0 ? mapLevelsUnlocked : gridLevelsUnlocked;
                if (unlocked < i + 1) {
                    // Lock y steps with the row: row 2 lands at pickerHeight + 60, which is 195
                    // with the default 135.
                    drawImage(g, lockImage, pickerWidth, pickerHeight + 20 * (i + 1), 20);
                }
                if (i == selectedIndex) {
                    drawText(g, textTable.get(subMenuIds[i]), 120, 120, menuY + i * 20 + 5, 17, 3);
                } else {
                    drawText(g, textTable.get(subMenuIds[i]), 120, 120, menuY + i * 20 + 5, 17, 1);
                }
            }
        } else {
            drawTextSimple(g, "NO GAMES INCLUDED", 120, 160, 17, 1);
        }
        drawFooter(g);
    }

    private void drawTitle(Graphics g) {
        drawImage(g, background, 0, 0, 20);
        menuSprites.getFrame(0).paint(g);
        drawFooter(g);
    }

    /**
     * State 31 lists the two games. State 32 shows six rows of name and score for the chosen game,
     * each row 35 px below the last.
     */
    private void drawHighScores(Graphics g) {
        drawImage(g, background, 0, 0, 20);
        switch (currentState) {
            case 31:
                leftSoftKeyId = 4;
                rightSoftKeyId = 11;
                titleId = 18;
                titleY = 130;
                menuY = 160;
                mainSprites.getFrame(0).paint(g);
                drawText(g, textTable.get(titleId), 120, 120, titleY, 17, 3);
                mainSprites.getFrame(3).paint(g, 120 - mainSprites.getFrame(3).width / 2, menuY + selectedIndex * 25 - 5 + 25, 0);
                for (int i = 0; i < menuCount; i++) {
                    if (i == selectedIndex) {
                        drawText(g, textTable.get(menuIds[i]), 150, 120, menuY + i * 25 + 25, 17, 3);
                    } else {
                        drawText(g, textTable.get(menuIds[i]), 150, 120, menuY + i * 25 + 25, 17, 1);
                    }
                }
                break;
            case 32:
                titleY = 40;
                mainSprites.getFrame(4).paint(g);
                switch (gameID) {
                    case 0:
                        drawText(g, textTable.get(25), 160, 120, titleY, 17, 3);
                        for (int i = 0; i < 6; i++) {
                            // The label of row i sits at y 100 + (i - 1) * 35, so row 0 is at 65,
                            // with its name and score 18 px lower. An empty slot (score 0) shows
                            // dashes.
                            drawText(g, "Level : " + (i + 1), 120, 120, 100 + (i - 1) * 35, 17, 1);
                            if (levelScores[i] != 0) {
                                drawText(g, levelNames[i] + " : ", 120, 100, 118 + (i - 1) * 35, 17, 3);
                                drawText(g, String.valueOf(levelScores[i]), 120, 150, 118 + (i - 1) * 35, 17, 3);
                            } else {
                                drawText(g, "------------", 120, 120, 118 + (i % 6 - 1) * 35, 17, 1);
                            }
                            // Reads record 0 again for each row drawn.
                            saveScores(0);
                        }
                        drawFooter(g);
                        return;
                    case 1:
                        drawText(g, textTable.get(26), 160, 120, titleY, 17, 3);
                        for (int i = 6; i < levelScores.length; i++) {
                            drawText(g, "Level : " + (i + 1 - 6), 120, 120, 100 + (i % 6 - 1) * 35, 17, 1);
                            if (levelScores[i] != 0) {
                                drawText(g, levelNames[i] + " : ", 120, 100, 118 + (i % 6 - 1) * 35, 17, 3);
                                drawText(g, String.valueOf(levelScores[i]), 120, 150, 118 + (i % 6 - 1) * 35, 17, 3);
                            } else {
                                drawText(g, "------------", 120, 120, 118 + (i % 6 - 1) * 35, 17, 1);
                            }
                            saveScores(0);
                        }
                        drawFooter(g);
                        return;
                    default:
                        drawFooter(g);
                        return;
                }
            default:
                return;
        }
        drawFooter(g);
    }

    /**
     * Soft key labels at y 303: the left one at x 2 (x 5 in state 20), and the right one anchored
     * by its right edge at x 237. Graphics anchor 20 is TOP|LEFT, 24 is TOP|RIGHT and 17 is
     * TOP|HCENTER.
     */
    private void drawFooter(Graphics g) {
        g.setColor(0);
        if (leftSoftKeyId != -1) {
            // On the title screen, "Press Ok" shows on frames where frameCounter % 6 is 3, 4 or 5,
            // so it blinks in three-frame halves.
            if (currentState == 2 && frameCounter % 6 != 0 && frameCounter % 6 != 1 && frameCounter % 6 != 2) {
                drawTextSimple(g, "Press Ok", 120, 303, 17, 1);
            } else if (currentState == 20) {
                drawTextSimple(g, textTable.get(leftSoftKeyId), 5, 303, 20, 1);
            } else if (currentState == 30) {
                drawTextSimple(g, "Ok", 120, 275, 17, 1);
            } else if (currentState != 2) {
                drawTextSimple(g, textTable.get(leftSoftKeyId), 2, 303, 20, 1);
            }
        }
        if (rightSoftKeyId != -1) {
            drawTextSimple(g, textTable.get(rightSoftKeyId), 237, 303, 24, 1);
        }
        // The title screen's blink count advances here.
        if (currentState == 2) {
            frameCounter++;
        }
    }

    /**
     * Paint entry point. A canvas wider than 240 px gets only a message and notSupported, which
     * also stops tick. Once the width fits again, the title sound restarts in state 2 and drawing
     * resumes by state.
     */
    public final void drawScreen(Graphics g) {
        if (getWidth() > 240) {
            notSupported = true;
            stopSound();
            g.setColor(16777215);
            g.fillRect(0, 0, 320, 320);
            g.setClip(0, 0, 500, 500);
            g.translate(80, 0);
            g.setColor(16777215);
            g.fillRect(0, 0, 500, 500);
            drawTextSimple(g, "The Game Does Not Support", 0, 105, 20, 2);
            drawTextSimple(g, "This Mode.", 50, 120, 20, 2);
            repaintNow();
            return;
        }
        if (notSupported) {
            switch (currentState) {
                case 2:
                    playSound(0);
                    break;
                default:
                    break;
            }
            notSupported = false;
        }
        // Menu and splash states paint in this switch. Play, result and name-entry states go
        // through drawGameScreen below.
        switch (currentState) {
            case 0:
                drawSplash(g);
                break;
            case 1:
            case 8:
            case 10:
            case 11:
            case 12:
            case 19:
            case 22:
                drawMenu(g);
                break;
            case 2:
                drawTitle(g);
                break;
            case 3:
            case 9:
            case 13:
                drawItemMenu(g);
                break;
            case 4:
                drawGameMenu(g);
                break;
            case 5:
                drawLevelMenu(g);
                break;
            case 7:
                // State 7 becomes 31 here without enterState, so its soft keys come from
                // drawHighScores.
                currentState = 31;
                drawHighScores(g);
                break;
            case 31:
                drawHighScores(g);
                break;
            case 32:
                drawHighScores(g);
                break;
            case 33:
                drawCutscene(g);
                break;
            default:
                break;
        }
        if (currentState == 28 || currentState == 27 || currentState == 26 || currentState == 29 || currentState == 30) {
            drawGameScreen(g);
        }
    }

    /**
     * Key handling for the current screen. Key states are read once up front; cases that end with
     * break also repaint at the bottom, while return skips that repaint.
     */
    private void updateState() {
        // Ok counts either the ok key or the select key.
        boolean okPressed = keyOk() || keySelect();
        boolean backPressed = keyBack();
        boolean upPressed = keyUp();
        boolean downPressed = keyDown();
        boolean leftPressed = keyLeft();
        boolean rightPressed = keyRight();
        switch (currentState) {
            case 1:
                // Ok turns sound on and back turns it off; both lead to the title.
                if (okPressed) {
                    soundOn = true;
                    currentState = 2;
                    enterState();
                    break;
                }
                if (backPressed) {
                    soundOn = false;
                    currentState = 2;
                    enterState();
                    break;
                }
                return;
            case 2:
                if (okPressed) {
                    currentState = 3;
                    enterState();
                    break;
                }
                return;
            case 3:
                // Six rows, stored as 13 to 18, wrapping at both ends.
                if (upPressed && !menuLocked) {
                    if (menuSelection > 13) {
                        menuSelection--;
                    } else {
                        menuSelection = 18;
                    }
                    repaintNow();
                } else if (downPressed) {
                    if (menuSelection < 18) {
                        menuSelection++;
                    } else {
                        menuSelection = 13;
                    }
                    repaintNow();
                } else if (okPressed && !menuLocked) {
                    scrollOffset = 0;
                    scrollTarget = 0;
                    // menuSelection + 2 gives text ids 15 to 20, each mapped to a screen: game
                    // choice, text 10, options, scores, text 11 and the prompt of state 12.
                    switch (menuSelection - 13 + 15) {
                        case 15:
                            currentState = 4;
                            enterState();
                            break;
                        case 16:
                            currentState = 10;
                            enterState();
                            break;
                        case 17:
                            currentState = 9;
                            enterState();
                            break;
                        case 18:
                            currentState = 7;
                            enterState();
                            break;
                        case 19:
                            currentState = 11;
                            enterState();
                            break;
                        case 20:
                            currentState = 12;
                            enterState();
                            break;
                        default:
                            break;
                    }
                }
                repaintNow();
                return;
            case 4:
                // With two games, the selection toggles between rows 0 and 1.
                if (upPressed && !optionLocked) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    } else {
                        selectedIndex = 1;
                    }
                } else if (downPressed && !optionLocked) {
                    if (selectedIndex < 1) {
                        selectedIndex++;
                    } else {
                        selectedIndex = 0;
                    }
                } else if (okPressed && !optionLocked) {
                    scrollOffset = 0;
                    scrollTarget = 0;
                    optionLocked = false;
                    // The highlighted row becomes gameID, so row 0 is the map game and row 1 the
                    // grid game.
                    gameID = selectedIndex;
                    currentState = 5;
                    enterState();
                } else if (backPressed) {
                    scrollOffset = 0;
                    scrollTarget = 0;
                    currentState = 3;
                    enterState();
                }
                repaintNow();
                return;
            case 5:
                if (upPressed && !optionLocked) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    } else {
                        // Selection wraps within the unlocked entries only. Game 0 counts
                        // mapLevelsUnlocked and game 1 gridLevelsUnlocked.
                        selectedIndex = (gameID == 0 ? mapLevelsUnlocked : gridLevelsUnlocked) - 1;
                    }
                } else if (downPressed && !optionLocked) {
                    // Down also stops at the last unlocked level: with 3 unlocked, rows 0 to 2
                    // cycle.
                    if (selectedIndex < (gameID == 0 ? mapLevelsUnlocked : gridLevelsUnlocked) - 1) {
                        selectedIndex++;
                    } else {
                        selectedIndex = 0;
                    }
                } else if (okPressed && !optionLocked) {
                    scrollOffset = 0;
                    scrollTarget = 0;
                    optionLocked = false;
                    // Game 0 opens through the cutscene, state 33; game 1 starts its grid at once.
                    levelIndex = selectedIndex;
                    switch (gameID) {
                        case 0:
                            currentState = 33;
                            enterState();
                            break;
                        case 1:
                            clearLevelState();
                            startLevel();
                            break;
                        default:
                            break;
                    }
                } else if (backPressed) {
                    scrollOffset = 0;
                    scrollTarget = 0;
                    currentState = 4;
                    enterState();
                }
                repaintNow();
                return;
            case 8:
                // Confirming clears all twelve scores, saves, and shows the score screens.
                if (okPressed) {
                    for (int i = 0; i < levelScores.length; i++) {
                        levelScores[i] = 0;
                    }
                    saveScores(1);
                    selectedIndex = 0;
                    currentState = 7;
                    enterState();
                } else if (backPressed) {
                    currentState = 3;
                    enterState();
                }
                repaintNow();
                return;
            case 9:
                if (upPressed && !menuLocked) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    } else {
                        selectedIndex = lastItemId - firstItemId;
                    }
                } else if (downPressed && !menuLocked) {
                    if (selectedIndex < lastItemId - firstItemId) {
                        selectedIndex++;
                    } else {
                        selectedIndex = 0;
                    }
                } else if (okPressed && !menuLocked) {
                    // Option rows map to text ids 35 and 36: the sound toggle and the reset prompt
                    // of state 8.
                    switch (selectedIndex + 35) {
                        case 35:
                            soundOn = !soundOn;
                            break;
                        case 36:
                            currentState = 8;
                            enterState();
                            break;
                        default:
                            break;
                    }
                } else if (backPressed) {
                    currentState = 3;
                    enterState();
                }
                repaintNow();
                return;
            case 10:
                if (!upPressed && !downPressed && backPressed) {
                    scrollOffset = 0;
                    scrollTarget = 0;
                    currentState = 3;
                    enterState();
                    return;
                }
                return;
            case 11:
                if (!upPressed && !downPressed && backPressed) {
                    scrollOffset = 0;
                    scrollTarget = 0;
                    currentState = 3;
                    enterState();
                    return;
                }
                return;
            case 12:
                if (okPressed) {
                    // Saves record 0 before leaving through showScreen(3).
                    saveScores(1);
                    showScreen(3);
                    break;
                }
                if (backPressed) {
                    currentState = 3;
                    enterState();
                    break;
                }
                return;
            case 13:
                if (upPressed && !menuLocked) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    } else {
                        selectedIndex = lastItemId - firstItemId;
                    }
                } else if (downPressed && !menuLocked) {
                    if (selectedIndex < lastItemId - firstItemId) {
                        selectedIndex++;
                    } else {
                        selectedIndex = 0;
                    }
                } else if (okPressed && !menuLocked) {
                    // Rows map to 33, 34 and 35. 33 resumes play by setting state 28 without
                    // enterState, so the level stays as it was; 34 restarts the level; 35 toggles
                    // sound.
                    switch (selectedIndex + 33) {
                        case 33:
                            currentState = 28;
                            switch (gameID) {
                                case 0:
                                    playSound(2);
                                    break;
                                case 1:
                                    playSound(3);
                                    break;
                                default:
                                    break;
                            }
                            leftSoftKeyId = -1;
                            rightSoftKeyId = 6;
                            // Resuming changes key timing by difficulty: 40/100 for 1 and 50/500
                            // for 0. Other values keep the 70/700 set when state 13 was entered.
                            if (difficulty == 1) {
                                setKeyDelay(40);
                                setRepeatDelay(100);
                            }
                            if (difficulty == 0) {
                                setKeyDelay(50);
                                setRepeatDelay(500);
                            }
                            break;
                        case 34:
                            switch (gameID) {
                                case 0:
                                    playSound(2);
                                    break;
                                case 1:
                                    playSound(3);
                                    break;
                                default:
                                    break;
                            }
                            clearLevelState();
                            startLevel();
                            break;
                        case 35:
                            soundOn = !soundOn;
                            break;
                        default:
                            break;
                    }
                    repaintNow();
                } else if (backPressed) {
                    scrollOffset = 0;
                    scrollTarget = 0;
                    // Going to the prompt of state 22 restores the menu key timing.
                    setKeyDelay(70);
                    setRepeatDelay(700);
                    currentState = 22;
                    enterState();
                }
                repaintNow();
                return;
            case 22:
                if (okPressed) {
                    currentState = 3;
                    enterState();
                    break;
                }
                if (backPressed) {
                    currentState = 13;
                    enterState();
                }
                break;
            case 26:
                // idleTime grows until it passes 1000 ms. In game 1, back works only after that;
                // game 0 allows it at once.
                if (idleTime <= 1000) {
                    idleTime += frameDelta;
                }
                // Ok retries the same level in either game.
                if (keyOk()) {
                    stopSound();
                    switch (gameID) {
                        case 0:
                            clearLevelState();
                            startLevel();
                            break;
                        case 1:
                            clearLevelState();
                            startLevel();
                            break;
                        default:
                            break;
                    }
                    repaintNow();
                }
                if (keyBack() && (gameID == 0 || idleTime >= 1000)) {
                    stopSound();
                    clearLevelState();
                    clearEnd();
                    currentState = 3;
                    enterState();
                    break;
                }
                return;
            case 27:
                if (keyBack()) {
                    stopSound();
                    clearLevelState();
                    clearEnd();
                    currentState = 3;
                    enterState();
                    repaintNow();
                }
                // Apart from back, only ok, or select on the last level, moves on from the result
                // screen.
                if (!keyOk() && (!keySelect() || levelIndex != 5)) {
                    return;
                }
                stopSound();
                // Before the last level, a finished map level goes to the next level's cutscene
                // and a won grid level starts the next grid; otherwise the same level restarts.
                if (levelIndex != 5) {
                    switch (gameID) {
                        case 0:
                            if (deathCause == 1) {
                                clearLevelState();
                                levelIndex++;
                                currentState = 33;
                                enterState();
                                break;
                            }
                            clearLevelState();
                            startLevel();
                            break;
                        case 1:
                            if (levelWon) {
                                clearLevelState();
                                levelIndex++;
                                startLevel();
                                break;
                            }
                            if (levelLost) {
                                clearLevelState();
                                startLevel();
                            }
                            break;
                        default:
                            break;
                    }
                } else if (!levelWon && deathCause != 1) {
                    if (levelLost || deathCause != 1) {
                        clearLevelState();
                        startLevel();
                    }
                } else {
                    currentState = 29;
                    playSound(8);
                }
                repaintNow();
                return;
            case 28:
                switch (gameID) {
                    case 0:
                        // Map game: back opens the in-game menu. While paused, only ok, select or
                        // action dismiss the help, and they restart the game's sound.
                        if (!paused) {
                            if (backPressed) {
                                currentState = 13;
                                enterState();
                                repaintNow();
                                return;
                            }
                            return;
                        }
                        if (!keySelect() && !actionPressed() && !keyOk()) {
                            return;
                        }
                        playSound(2);
                        paused = false;
                        pauseSprite = null;
                        return;
                    case 1:
                        if (!paused) {
                            if (keyBack()) {
                                currentState = 13;
                                enterState();
                            }
                            checkFinishKeys();
                            // The grid accepts cursor moves only once the first block's opening
                            // animation has ended. Each key moves one cell, and the cursor stops
                            // at the edges.
                            if (blockAnims[0].getStatus() == 0) {
                                if (moveLeft() || keyLeft()) {
                                    if (!secondCursorActive) {
                                        if (cursorCol != 0) {
                                            cursorCol--;
                                            cursorIndex--;
                                            // A move that lands on the blank centre cell skips one
                                            // more cell. In a 3x3 grid, right from cell 3 lands on
                                            // 4, the centre, and goes on to 5.
                                            if (hasCenterCell && cursorIndex == centerCell) {
                                                cursorCol--;
                                                cursorIndex--;
                                            }
                                        }
                                    } else if (cursorCol2 != 0) {
                                        cursorCol2--;
                                        cursorIndex--;
                                        if (hasCenterCell && cursorIndex == centerCell) {
                                            cursorCol2--;
                                            cursorIndex--;
                                        }
                                    }
                                }
                                if (moveRight() || keyRight()) {
                                    if (!secondCursorActive) {
                                        if (cursorCol != gridCols - 1) {
                                            cursorCol++;
                                            cursorIndex++;
                                            if (hasCenterCell && cursorIndex == centerCell) {
                                                cursorCol++;
                                                cursorIndex++;
                                            }
                                        }
                                    } else if (cursorCol2 != gridCols - 1) {
                                        cursorCol2++;
                                        cursorIndex++;
                                        if (hasCenterCell && cursorIndex == centerCell) {
                                            cursorCol2++;
                                            cursorIndex++;
                                        }
                                    }
                                }
                                if (moveDown() || keyDown()) {
                                    if (!secondCursorActive) {
                                        if (cursorRow != gridRows - 1) {
                                            cursorRow++;
                                            cursorIndex += gridCols;
                                            if (hasCenterCell && cursorIndex == centerCell) {
                                                cursorRow++;
                                                cursorIndex += gridCols;
                                            }
                                        }
                                    } else if (cursorRow2 != gridRows - 1) {
                                        cursorRow2++;
                                        cursorIndex += gridCols;
                                        if (hasCenterCell && cursorIndex == centerCell) {
                                            cursorRow2++;
                                            cursorIndex += gridCols;
                                        }
                                    }
                                }
                                if (moveUp() || keyUp()) {
                                    if (!secondCursorActive) {
                                        if (cursorRow != 0) {
                                            cursorRow--;
                                            cursorIndex -= gridCols;
                                            if (hasCenterCell && cursorIndex == centerCell) {
                                                cursorRow--;
                                                cursorIndex -= gridCols;
                                            }
                                        }
                                    } else if (cursorRow2 != 0) {
                                        cursorRow2--;
                                        cursorIndex -= gridCols;
                                        if (hasCenterCell && cursorIndex == centerCell) {
                                            cursorRow2--;
                                            cursorIndex -= gridCols;
                                        }
                                    }
                                }
                                // A pick is accepted only when all of these hold: the 5-frame
                                // delay after the previous pair has run out (animDelay),
                                // inputLocked has been cleared by tick once the opening
                                // animation ended, the countdown has not run out, and the previous
                                // compare has settled (swapBlocked).
                                if (animDelay == 0 && !inputLocked && countdown != 0 && !swapBlocked && (actionPressed() || keySelect())) {
                                    // Refuses cells already matched. With matchedCount 0 the loop
                                    // body never runs and duplicateFound keeps its value, which
                                    // clearLevelState sets to false.
                                    for (int i = 0; i < matchedCount; i++) {
                                        if (matchedCells[i] == cursorIndex) {
                                            duplicateFound = true;
                                            break;
                                        }
                                        duplicateFound = false;
                                    }
                                    if (!duplicateFound) {
                                        // First pick: locks input until tick releases it, shows
                                        // the second cursor on the same cell, and turns the block.
                                        if (!secondCursorActive) {
                                            inputLocked = true;
                                            firstPick = cursorIndex;
                                            secondCursorActive = true;
                                            updateCursor();
                                            cursorCol2 = cursorCol;
                                            cursorRow2 = cursorRow;
                                            // frameCount - 1 is the block's last frame.
                                            // showPickedBlock now sets frame frameCount - 2, and
                                            // drawGameScreen puts an unmatched block back on
                                            // frameCount - 1.
                                            firstTarget = blockAnims[firstPick].frameCount - 1;
                                            showPickedBlock();
                                        } else if (cursorIndex != firstPick) {
                                            inputLocked = true;
                                            swapBlocked = true;
                                            secondPick = cursorIndex;
                                            swapPending = true;
                                            secondCursorActive = false;
                                            updateCursor();
                                            cursorCol = cursorCol2;
                                            cursorRow = cursorRow2;
                                            secondTarget = blockAnims[secondPick].frameCount - 1;
                                            checkMatch();
                                            animDelay = 5;
                                            animDelay2 = 20;
                                        }
                                    }
                                }
                                // Rebuilt every tick so the cursor follows cursorCol and
                                // cursorRow.
                                updateCursor();
                            }
                        } else if (keySelect() || actionPressed() || keyOk()) {
                            playSound(3);
                            paused = false;
                            pauseSprite = null;
                        }
                        repaintNow();
                        break;
                    default:
                        break;
                }
                return;
            case 29:
                // Ok or select returns from the final screen to the main menu.
                if (!keyOk() && !keySelect()) {
                    return;
                }
                stopSound();
                clearEnd();
                currentState = 3;
                enterState();
                break;
            case 30:
                if (upPressed) {
                    // Up and down step the letter through A to Z with wrap-around, and the buffer
                    // copy keeps highScoreName in step.
                    if (nameChar < 'Z') {
                        nameChar++;
                    } else {
                        nameChar = 'A';
                    }
                    highScoreBuffer.setCharAt(nameCursor, nameChar);
                    highScoreName = highScoreBuffer.toString();
                    repaintNow();
                }
                if (downPressed) {
                    if (nameChar > 'A') {
                        nameChar--;
                    } else {
                        nameChar = 'Z';
                    }
                    highScoreBuffer.setCharAt(nameCursor, nameChar);
                    highScoreName = highScoreBuffer.toString();
                    repaintNow();
                }
                // Left and right move between the four letters, 0 to 3, and load that letter into
                // nameChar.
                if (leftPressed && nameCursor > 0) {
                    nameCursor--;
                    nameChar = highScoreBuffer.charAt(nameCursor);
                }
                if (rightPressed && nameCursor < 3) {
                    nameCursor++;
                    nameChar = highScoreBuffer.charAt(nameCursor);
                }
                if (keyOk() || keySelect()) {
                    highScoreName = highScoreBuffer.toString();
                    // The name and score go into the level's slot (+6 for game 1) and are saved;
                    // the result screen follows.
                    switch (gameID) {
                        case 0:
                            levelScores[levelIndex] = levelBonus;
                            levelNames[levelIndex] = highScoreName;
                            saveScores(1);
                            break;
                        case 1:
                            levelNames[levelIndex + 6] = highScoreName;
                            levelScores[levelIndex + 6] = levelBonus;
                            saveScores(1);
                            break;
                        default:
                            break;
                    }
                    currentState = 27;
                    enterState();
                    playSound(6);
                }
                repaintNow();
                return;
            case 31:
                // Same two-row toggle as state 4, leading to the score table for the chosen game.
                if (upPressed && !optionLocked) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    } else {
                        selectedIndex = 1;
                    }
                } else if (downPressed && !optionLocked) {
                    if (selectedIndex < 1) {
                        selectedIndex++;
                    } else {
                        selectedIndex = 0;
                    }
                } else if (okPressed && !optionLocked) {
                    scrollOffset = 0;
                    scrollTarget = 0;
                    optionLocked = false;
                    gameID = selectedIndex;
                    currentState = 32;
                    enterState();
                } else if (backPressed) {
                    scrollOffset = 0;
                    scrollTarget = 0;
                    currentState = 3;
                    enterState();
                }
                repaintNow();
                return;
            case 32:
                if (backPressed) {
                    scrollOffset = 0;
                    scrollTarget = 0;
                    currentState = 31;
                    enterState();
                }
                repaintNow();
                return;
            case 33:
                if (!keyOk() && !keySelect() && !actionPressed()) {
                    return;
                }
                // On levels after the first, the first press shows both overlays and jumps to
                // animation levelIndex * 2. The next press, or the first press on level 0, starts
                // the level.
                if (!cutsceneShowB && levelIndex > 0) {
                    cutsceneShowB = true;
                    cutsceneShowA = true;
                    animDelay = 0;
                    cutsceneAnim.setAnimation(levelIndex * 2);
                } else {
                    clearLevelState();
                    startLevel();
                    // startLevel has already set state 28; this enterState runs the state 28 setup
                    // once more after the map has loaded.
                    currentState = 28;
                    enterState();
                }
                repaintNow();
                return;
            default:
                return;
        }
        repaintNow();
    }

    /**
     * Resets everything a state may set, then configures the new state: it loads or frees art,
     * plays entry sounds, and sets soft keys, titles and list ranges. Callers set currentState
     * first.
     */
    private void enterState() {
        setKeyDelay(70);
        setRepeatDelay(700);
        leftSoftKeyId = -1;
        rightSoftKeyId = -1;
        titleY = -1;
        firstItemId = -1;
        lastItemId = -1;
        menuY = -1;
        titleId = -1;
        stopSound();
        // The cutscene art is kept only while in state 33.
        if (currentState != 33) {
            cutsceneBackground = null;
            cutsceneSprite = null;
            cutsceneAnim = null;
        }
        switch (currentState) {
            case 1:
                leftSoftKeyId = 13;
                rightSoftKeyId = 14;
                titleId = 0;
                titleY = 150;
                return;
            case 2:
                leftSoftKeyId = 7;
                rightSoftKeyId = -1;
                playSound(0);
                return;
            case 3:
                // Entering the main menu clears both games' level state and frees the grid art.
                clearLevelState();
                loadLevel();
                leftSoftKeyId = 4;
                rightSoftKeyId = -1;
                firstItemId = 15;
                lastItemId = 20;
                menuY = 135;
                menuSelection = 13;
                selectedIndex = 0;
                levelTiles = null;
                blockSprite = null;
                pauseBackground = null;
                blockAnims = null;
                cursorAnim = null;
                secondCursorAnim = null;
                pauseSprite = null;
                clearLevelState();
                return;
            case 4:
                leftSoftKeyId = 4;
                rightSoftKeyId = 5;
                firstItemId = 0;
                lastItemId = menuCount;
                menuY = 150;
                selectedIndex = 0;
                titleY = 130;
                return;
            case 5:
                leftSoftKeyId = 4;
                rightSoftKeyId = 11;
                firstItemId = 0;
                lastItemId = menuCount;
                menuY = 150;
                selectedIndex = 0;
                titleY = 130;
                return;
            case 8:
                leftSoftKeyId = 13;
                rightSoftKeyId = 14;
                titleId = 2;
                titleY = 180;
                return;
            case 9:
                titleId = 17;
                leftSoftKeyId = 4;
                rightSoftKeyId = 11;
                firstItemId = 35;
                lastItemId = 36;
                menuY = 150;
                titleY = 130;
                selectedIndex = 0;
                return;
            case 10:
                leftSoftKeyId = -1;
                rightSoftKeyId = 11;
                titleId = 16;
                titleY = 130;
                selectedIndex = 0;
                return;
            case 11:
                leftSoftKeyId = -1;
                rightSoftKeyId = 11;
                titleId = 19;
                titleY = 130;
                selectedIndex = 0;
                return;
            case 12:
                leftSoftKeyId = 13;
                rightSoftKeyId = 14;
                titleId = 1;
                titleY = 190;
                return;
            case 13:
                pauseBackground = null;
                leftSoftKeyId = 4;
                rightSoftKeyId = 5;
                firstItemId = 33;
                lastItemId = 35;
                menuY = 150;
                selectedIndex = 0;
                return;
            case 22:
                leftSoftKeyId = 13;
                background = null;
                rightSoftKeyId = 14;
                titleId = 3;
                titleY = 180;
                return;
            case 26:
                // Retry screen: frees level and menu art, restarts idleTime for the back delay,
                // and loads the result art. pauseBackground is reloaded here only when already
                // set; when it is null, drawGameScreen loads it.
                playSound(7);
                clearLevel();
                clearTitle();
                idleTime = 0;
                loadEnd();
                if (pauseBackground != null) {
                    pauseBackground = Resources.loadImage(11271);
                    return;
                }
                break;
            case 27:
                playSound(6);
                clearTitle();
                clearLevel();
                loadEnd();
                if (pauseBackground != null) {
                    pauseBackground = Resources.loadImage(11271);
                    return;
                }
                break;
            // Play: frees menu and result art and makes sure the general art is loaded.
            case 28:
                clearTitle();
                clearEnd();
                loadLevel();
                break;
            case 30:
                // Name entry starts each time with "AAAA", the cursor on the first letter.
                clearLevel();
                clearTitle();
                highScoreBuffer = new StringBuffer("AAAA");
                highScoreName = "AAAA";
                nameCursor = 0;
                nameChar = 'A';
                playSound(8);
                loadEnd();
                if (pauseBackground != null) {
                    pauseBackground = Resources.loadImage(11271);
                    return;
                }
                break;
            case 31:
                leftSoftKeyId = 4;
                rightSoftKeyId = 5;
                titleId = 18;
                titleY = 130;
                selectedIndex = 0;
                return;
            case 32:
                leftSoftKeyId = -1;
                rightSoftKeyId = 11;
                titleId = 18;
                titleY = 130;
                selectedIndex = 0;
                return;
            // Cutscene: levels 0 and 1 start on animation 0, later levels on levelIndex * 2 - 2,
            // so level 3 starts on 4. animDelay 20 gives drawCutscene its countdown to the next
            // animation.
            case 33:
                clearBlock();
                cutsceneShowA = false;
                cutsceneShowB = false;
                cutsceneBackground = Resources.loadImage(6147);
                cutsceneSprite = Resources.loadSprite(6144);
                cutsceneSprite.frames = Resources.loadTiles(6145);
                cutsceneAnim = new Animation(cutsceneSprite);
                cutsceneAnim.setX(0);
                cutsceneAnim.setY(0);
                if (levelIndex <= 1) {
                    cutsceneAnim.setAnimation(0);
                } else {
                    cutsceneAnim.setAnimation(levelIndex * 2 - 2);
                }
                animDelay = 20;
                return;
            default:
                break;
        }
    }

    /**
     * Repainting goes through BaseCanvas.flush.
     */
    private void repaintNow() {
        flush();
    }

    /**
     * Key helpers wrap isKeyPressed with numeric key codes. Each move helper also accepts the code
     * that keyUp, keyLeft, keyRight or keyDown reads, and actionPressed also accepts the keySelect
     * code.
     */
    private boolean keyPound() {
        return isKeyPressed((byte) 10);
    }

    private boolean keyStar() {
        return isKeyPressed((byte) 3);
    }

    private boolean keyNum1() {
        return isKeyPressed((byte) 17);
    }

    private boolean moveUp() {
        if (!isKeyPressed((byte) 18) && !isKeyPressed((byte) 1)) {
            return false;
        }
        return true;
    }

    private boolean keyNum3() {
        return isKeyPressed((byte) 19);
    }

    private boolean moveLeft() {
        if (!isKeyPressed((byte) 20) && !isKeyPressed((byte) 2)) {
            return false;
        }
        return true;
    }

    private boolean actionPressed() {
        if (!isKeyPressed((byte) 21) && !isKeyPressed((byte) 8)) {
            return false;
        }
        return true;
    }

    private boolean moveRight() {
        if (!isKeyPressed((byte) 22) && !isKeyPressed((byte) 5)) {
            return false;
        }
        return true;
    }

    private boolean keyNum7() {
        return isKeyPressed((byte) 23);
    }

    private boolean moveDown() {
        if (!isKeyPressed((byte) 24) && !isKeyPressed((byte) 6)) {
            return false;
        }
        return true;
    }

    private boolean keyUp() {
        return isKeyPressed((byte) 1);
    }

    private boolean keyDown() {
        return isKeyPressed((byte) 6);
    }

    private boolean keyLeft() {
        return isKeyPressed((byte) 2);
    }

    private boolean keyRight() {
        return isKeyPressed((byte) 5);
    }

    private boolean keyOk() {
        return isKeyPressed((byte) 27);
    }

    private boolean keyBack() {
        return isKeyPressed((byte) 29);
    }

    private boolean keySelect() {
        return isKeyPressed((byte) 8);
    }

    // Draws a scrolling, clipped block of text with scroll arrows.
    private void drawScrollText(Graphics g, int textId, int top, int wrapWidth, int clipHeight) {
        if (currentState == 6 || currentState == 11 || currentState == 4 || currentState == 10 || currentState == 28) {
            // Text is rewrapped only in these states. In any other state the text last wrapped
            // into textBlock is drawn.
            textBlock.wrap(fontPlain, textTable.get(textId), wrapWidth);
        }
        // With no scroll, the text starts 5 px below the box top.
        if (scrollOffset == 0) {
            scrollTarget = top + 5;
        }
        // Rounds the box down to whole lines: 120 px with 14 px lines gives 8 lines, 112 px.
        int visibleHeight = clipHeight / textBlock.getLineHeight() * textBlock.getLineHeight();
        // Polls input in the middle of a paint.
        pollInput();
        this.lastClipHeight = clipHeight;
        g.setClip(0, top, 240, visibleHeight);
        textBlock.draw(g, 120 - textBlock.width / 2, scrollTarget - 3, 17);
        // In map play the help text gets pictures of that level's objects at fixed line offsets.
        // Levels 5 and above get none.
        if (currentState == 28 && gameID == 0) {
            switch (levelIndex) {
                case 0:
                    crystalSprite.getFrame(0).paint(g, 120 - crystalSprite.getFrame(0).width / 2, scrollTarget + textBlock.getLineHeight() * 2, 0);
                    doorSprite.getFrame(0).paint(g, 120 - doorSprite.getFrame(0).width / 2, scrollTarget + textBlock.getLineHeight() * 5, 0);
                    wallSprite.getFrame(0).paint(g, 120 - wallSprite.getFrame(0).width / 2, scrollTarget + textBlock.getLineHeight() * 11, 0);
                    break;
                case 1:
                    blockSprite2.getFrame(0).paint(g, 120 - blockSprite2.getFrame(0).width / 2, scrollTarget + textBlock.getLineHeight() * 1, 0);
                    break;
                case 2:
                    enemySprites.getFrame(2).paint(g, 80 - enemySprites.getFrame(2).width / 2, scrollTarget + textBlock.getLineHeight() * 1, 0);
                    enemySprites2.getFrame(2).paint(g, 150 - enemySprites2.getFrame(2).width / 2, scrollTarget + textBlock.getLineHeight() * 1, 0);
                    break;
                case 3:
                    clockSprite.getFrame(0).paint(g, 120 - clockSprite.getFrame(0).width, scrollTarget + textBlock.getLineHeight() * 3, 0);
                    break;
                case 4:
                    boxSprite.getFrame(0).paint(g, 120 - boxSprite.getFrame(0).width / 2, scrollTarget + textBlock.getLineHeight() * 2, 0);
                    flameSprite.getFrame(0).paint(g, 120 - flameSprite.getFrame(0).width / 2, scrollTarget + textBlock.getLineHeight() * 6, 0);
                    break;
                default:
                    break;
            }
        }
        // The clip is reset to the full 240x320 screen before the arrows are drawn.
        g.setClip(0, 0, 240, 320);
        // The line count and the rows that fit are stored for tick, which scrolls down only while
        // lines remain below.
        maxScroll = textBlock.getLineCount();
        visibleRows = clipHeight / textBlock.getLineHeight();
        // In states 6, 21 and 28 the marks for more text sit 5 px under the box instead of 25.
        if (maxScroll > visibleRows + scrollOffset) {
            if (currentState != 6 && currentState != 21 && currentState != 28) {
                drawImage(g, moreBelowImage, 116, top + clipHeight + 25, 24);
            } else {
                drawImage(g, moreBelowImage, 116, top + clipHeight + 5, 24);
            }
        }
        if (scrollOffset > 0) {
            if (currentState == 6 || currentState == 21 || currentState == 28) {
                drawImage(g, moreAboveImage, 130, top + clipHeight + 5, 24);
                return;
            }
            drawImage(g, moreAboveImage, 130, top + clipHeight + 25, 24);
        }
    }

    /**
     * Wraps str to lineWidth with font 1 (fontPlain) or fonts 2 and 3 (fontSmall), then draws it.
     * Any other font value draws whatever textBlock last wrapped.
     */
    private void drawText(Graphics g, String str, int lineWidth, int x, int y, int anchor, int font) {
        switch (font) {
            case 1:
                textBlock.wrap(fontPlain, str, lineWidth);
                break;
            case 2:
                textBlock.wrap(fontSmall, str, lineWidth);
                break;
            case 3:
                textBlock.wrap(fontSmall, str, lineWidth);
                break;
            default:
                break;
        }
        // For anchor 17, x is moved left by half the wrapped width.
        textBlock.draw(g, anchor == 17 ? x - textBlock.width / 2 : x, y, anchor);
    }

    /**
     * Draws one line of text without wrapping.
     */
    private void drawTextSimple(Graphics graphics, String str, int textX, int textY, int anchor, int font) {
        switch (font) {
            case 1:
                fontPlain.drawString(graphics, str, textX, textY, anchor);
                return;
            case 2:
                fontSmall.drawString(graphics, str, textX, textY, anchor);
                return;
            case 3:
                fontSmall.drawString(graphics, str, textX, textY, anchor);
                break;
            default:
                break;
        }
    }

    /**
     * soundPlayer must already exist, which onStateEvent(0) takes care of.
     */
    private static void stopSound() {
        soundPlayer.stop();
    }

    /**
     * Does nothing in state 13 or with sound off. Otherwise soundPlayer plays slot sound.
     */
    private void playSound(int sound) {
        if (currentState == 13) {
            return;
        }
        if (soundOn) {
            // Stops the current sound and re-enables the player before playing the slot.
            stopSound();
            soundPlayer.setEnabled(true);
            soundPlayer.play(sound);
        }
    }

    // Mode 0 loads the saved progress, mode 1 stores it.
    private void saveScores(int mode) {
        // Record 0 is read and written in the same order: levelPassword, gridLevelsUnlocked,
        // mapLevelsUnlocked, menuCount ints for menuIds, 12 names and 12 scores. Any change has to
        // be made in both branches. With no record, each game starts with one level unlocked.
        if (mode == 0) {
            readBuffer = readRecord(0);
            readPos = 0;
            if (readBuffer != null) {
                levelPassword = readString();
                if ("0".equals(levelPassword)) {
                    levelPassword = "999";
                }
                gridLevelsUnlocked = readInt();
                mapLevelsUnlocked = readInt();
                for (int i = 0; i < menuCount; i++) {
                    menuIds[i] = readInt();
                }
                for (int i = 0; i < levelNames.length; i++) {
                    levelNames[i] = readString();
                }
                for (int i = 0; i < levelScores.length; i++) {
                    levelScores[i] = readInt();
                }
            } else {
                gridLevelsUnlocked = 1;
                mapLevelsUnlocked = 1;
            }
            readBuffer = null;
            return;
        }
        // Writes into a fresh 256-byte buffer in the same order as the read above, and stores it
        // as record 0.
        if (mode == 1) {
            writeBuffer = new byte[256];
            writePos = 0;
            writeString(levelPassword);
            writeInt(gridLevelsUnlocked);
            writeInt(mapLevelsUnlocked);
            for (int i = 0; i < menuCount; i++) {
                writeInt(menuIds[i]);
            }
            for (int i = 0; i < levelNames.length; i++) {
                writeString(levelNames[i]);
            }
            for (int i = 0; i < levelScores.length; i++) {
                writeInt(levelScores[i]);
            }
            saveRecord(0, writeBuffer);
            writeBuffer = null;
            return;
        }
    }

    /**
     * Paints the play, retry, result, final and name-entry screens. During grid play it also runs
     * the per-frame logic that ends the level in a win or a loss.
     */
    private void drawGameScreen(Graphics g) {
        // Layout from the screen size. For 240x320 this gives bottomY 300, rightKeyX 183, softKeyY
        // 277 and centerKeyX 111.
        int bottomY = screenHeight - 20;
        int rightKeyX = screenWidth - 57;
        int softKeyY = screenHeight - 43;
        int centerKeyX = screenWidth / 2 - 9;
        switch (currentState) {
            case 26:
                {
                    if (pauseBackground == null) {
                        pauseBackground = Resources.loadImage(11271);
                    }
                    switch (gameID) {
                        case 0:
                            drawImage(g, pauseBackground, 0, 0, 20);
                            overlaySprites.getFrame(0).paint(g);
                            switch (deathCause) {
                                case 2:
                                    fontPlain.drawString(g, "Ouch!", 120, 85, 17);
                                    break;
                                case 3:
                                    fontPlain.drawString(g, "Caught!", 120, 85, 17);
                                    break;
                                case 4:
                                    fontPlain.drawString(g, "Crystal Lost!", 120, 85, 17);
                                    break;
                                case 5:
                                    fontPlain.drawString(g, "Time Up!", 120, 85, 17);
                                    break;
                                default:
                                    break;
                            }
                            fontPlain.drawString(g, "Do you want to retry?", 120, 165, 17);
                            // The top lines show the countdown and the level number (levelIndex %
                            // 6 + 1); the bottom line shows the stored best for the level.
                            fontMedium.drawString(g, countdown + textTable.get(70), 53, 9, 20);
                            fontMedium.drawString(g, textTable.get(69) + (levelIndex % 6 + 1), 165, 9, 20);
                            fontMedium.drawString(g, textTable.get(68) + levelScores[levelIndex % 6], 68, bottomY, 20);
                            fontPlain.drawString(g, textTable.get(13), 20, softKeyY, 20);
                            fontPlain.drawString(g, textTable.get(14), 220, softKeyY, 24);
                            return;
                        case 1:
                            drawImage(g, pauseBackground, 0, 0, 20);
                            overlaySprites.getFrame(0).paint(g);
                            fontPlain.drawString(g, textTable.get(74), 120, 85, 17);
                            fontPlain.drawString(g, "Do you want to retry?", 120, 165, 17);
                            fontMedium.drawString(g, countdown + textTable.get(70), 53, 9, 20);
                            fontMedium.drawString(g, textTable.get(69) + (levelIndex % 6 + 1), 165, 9, 20);
                            fontMedium.drawString(g, textTable.get(68) + levelScores[levelIndex % 6 + 6], 68, bottomY, 20);
                            fontPlain.drawString(g, textTable.get(13), 20, softKeyY, 20);
                            fontPlain.drawString(g, textTable.get(14), 220, softKeyY, 24);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 27:
                if (pauseBackground == null) {
                    pauseBackground = Resources.loadImage(11271);
                }
                switch (gameID) {
                    case 0:
                        {
                            drawImage(g, pauseBackground, 0, 0, 20);
                            // The first two levels show a three-line breakdown on frame 4; later
                            // levels add a bonus line on frame 5.
                            if (levelIndex < 2) {
                                overlaySprites.getFrame(4).paint(g);
                                fontPlain.drawString(g, " Time Bonus", 69, 83, 20);
                                fontPlain.drawString(g, " =  " + (10 * timeLeft), 145, 83, 20);
                                fontPlain.drawString(g, " :  " + crystalsDelivered + "x" + 50, 70, 113, 20);
                                fontPlain.drawString(g, " = " + (50 * crystalsDelivered), 145, 113, 20);
                                fontPlain.drawString(g, " :  " + pickupsTaken + "x" + 200, 70, 143, 20);
                                fontPlain.drawString(g, " = " + (200 * pickupsTaken), 145, 143, 20);
                                fontPlain.drawString(g, "      Total : " + levelBonus, 72, 186, 20);
                            } else {
                                overlaySprites.getFrame(5).paint(g);
                                fontPlain.drawString(g, " Time Bonus", 69, 80, 20);
                                fontPlain.drawString(g, " =  " + (10 * timeLeft), 147, 80, 20);
                                fontPlain.drawString(g, " :  " + crystalsDelivered + "x" + 50, 70, 105, 20);
                                fontPlain.drawString(g, " = " + (50 * crystalsDelivered), 147, 105, 20);
                                fontPlain.drawString(g, " :  " + pickupsTaken + "x" + 200, 70, 130, 20);
                                fontPlain.drawString(g, " = " + (200 * pickupsTaken), 147, 130, 20);
                                fontPlain.drawString(g, " :  " + bonusCount + "x" + 400, 70, 155, 20);
                                fontPlain.drawString(g, " = " + (400 * bonusCount), 147, 155, 20);
                                fontPlain.drawString(g, "      Total : " + levelBonus, 72, 190, 20);
                            }
                            fontPlain.drawString(g, textTable.get(75), 90, 55, 20);
                            // Time as minutes and two-digit seconds with a leading 0: 75 s shows
                            // "01:15".
                            int minutes = timeLeft / 60;
                            int seconds = timeLeft % 60;
                            fontMedium.drawString(g, "0" + minutes + ":" + (seconds < 10 ? "0" : "") + seconds, 53, 9, 20);
                            fontMedium.drawString(g, textTable.get(69) + (levelIndex % 6 + 1), 165, 9, 20);
                            fontMedium.drawString(g, textTable.get(68) + levelScores[levelIndex % 6], 68, bottomY, 20);
                            // Soft keys: finishing the last level shows a single centre key,
                            // finishing another level shows text 12 on the left, and a loss shows
                            // text 71 on the left. The right key, text 5, shows unless the last
                            // level was finished.
                            if (levelIndex != 5 || deathCause != 1) {
                                fontPlain.drawString(g, textTable.get(5), rightKeyX, softKeyY, 20);
                            }
                            if (deathCause == 1 && levelIndex == 5) {
                                fontPlain.drawString(g, textTable.get(7), centerKeyX, softKeyY, 20);
                                return;
                            }
                            if (deathCause == 1) {
                                fontPlain.drawString(g, textTable.get(12), 20, softKeyY, 20);
                                return;
                            }
                            fontPlain.drawString(g, textTable.get(71), 20, softKeyY, 20);
                            return;
                        }
                    case 1:
                        drawImage(g, pauseBackground, 0, 0, 20);
                        overlaySprites.getFrame(3).paint(g);
                        fontPlain.drawString(g, textTable.get(75), 90, 80, 20);
                        fontPlain.drawString(g, "Time Bonus", 70, 106, 20);
                        fontPlain.drawString(g, " = " + (countdown * timeBonusRate), 145, 106, 20);
                        // Pairs are matchedCount / 2, so 8 matched cells at 200 show ": 4x200" and
                        // " = 800".
                        fontPlain.drawString(g, ": " + (matchedCount / 2) + "x" + matchBonusRate, 85, 136, 20);
                        fontPlain.drawString(g, " = " + (matchedCount * matchBonusRate / 2), 145, 136, 20);
                        fontPlain.drawString(g, textTable.get(81) + levelBonus, 72, 169, 20);
                        fontMedium.drawString(g, countdown + textTable.get(70), 53, 9, 20);
                        fontMedium.drawString(g, textTable.get(69) + (levelIndex % 6 + 1), 165, 9, 20);
                        fontMedium.drawString(g, textTable.get(68) + levelScores[levelIndex % 6 + 6], 68, bottomY, 20);
                        if (levelIndex != 5 || !levelWon) {
                            fontPlain.drawString(g, textTable.get(5), rightKeyX, softKeyY, 20);
                        }
                        if (levelWon && levelIndex == 5) {
                            fontPlain.drawString(g, textTable.get(7), centerKeyX, softKeyY, 20);
                            return;
                        }
                        if (levelWon) {
                            fontPlain.drawString(g, textTable.get(12), 20, softKeyY, 20);
                            return;
                        }
                        fontPlain.drawString(g, textTable.get(71), 20, softKeyY, 20);
                        break;
                    default:
                        break;
                }
                return;
            case 28:
                // Play frees menu and result art and loads the general art on every paint.
                clearTitle();
                clearEnd();
                background = null;
                loadLevel();
                switch (gameID) {
                    case 0:
                        // Map play draws the world, then the help overlay if paused.
                        drawEntities(g);
                        if (paused) {
                            drawContinue(g);
                            return;
                        }
                        return;
                    case 1:
                        g.setColor(16711680);
                        if (pauseBackground == null) {
                            pauseBackground = Resources.loadImage(11271);
                        }
                        if (currentState != 13) {
                            drawImage(g, pauseBackground, 0, 0, 20);
                        }
                        fontMedium.drawString(g, countdown + textTable.get(70), 53, 9, 20);
                        fontMedium.drawString(g, textTable.get(69) + (levelIndex % 6 + 1), 165, 9, 20);
                        fontMedium.drawString(g, textTable.get(68) + levelScores[levelIndex % 6 + 6], 68, bottomY, 20);
                        if (!paused) {
                            fontMedium.drawString(g, "Pause", 237, 303, 24);
                        }
                        // Blocks first, then the cursor once the last block's opening animation
                        // has ended, then the second cursor during a turn.
                        for (int i = 0; i < blockAnims.length; i++) {
                            blockAnims[i].paint(g);
                        }
                        if (blockAnims[blockAnims.length - 1].getStatus() == 0) {
                            cursorAnim.paint(g);
                        }
                        if (secondCursorActive) {
                            secondCursorAnim.paint(g);
                        }
                        // After a second pick, animDelay counts down one per paint from 5. At 0,
                        // picks reopen, and an unmatched pair goes back to its last frame.
                        if (swapPending) {
                            if (animDelay == 0) {
                                swapBlocked = false;
                                swapPending = false;
                                if (!pairMatched) {
                                    blockAnims[firstPick].setFrame(firstTarget);
                                    blockAnims[secondPick].setFrame(secondTarget);
                                }
                            } else {
                                animDelay--;
                            }
                        }
                        // clockSubTicks adds up the frame time in the units updateTimer uses, where
                        // 1000 is one second. Each time the sum passes 750, one unit is taken off
                        // the countdown, so a level with a countdown of 10 lasts a
                        // bit over 7.5 s of unpaused play after the opening animation.
                        if (!timeUp && countdown != 0 && blockAnims[0].getStatus() == 0 && !paused) {
                            if (clockSubTicks <= 750) {
                                clockSubTicks += clockTicks;
                            } else {
                                clockSubTicks = 0;
                                countdown--;
                            }
                        }
                        // When the countdown reaches 0, the level can end even with no pick made.
                        if (countdown == 0) {
                            checkLevelEnd();
                        }
                        // A win waits animDelay2 paints, 20 from the second pick, then goes to
                        // name entry if it beats the stored best, or to the result screen.
                        if (levelWon) {
                            if (animDelay2 == 0) {
                                if (levelScores[levelIndex + 6] < levelBonus) {
                                    currentState = 30;
                                    enterState();
                                } else {
                                    currentState = 27;
                                    enterState();
                                }
                            } else {
                                animDelay2--;
                            }
                        }
                        // A loss goes straight to the retry screen.
                        if (levelLost) {
                            currentState = 26;
                            enterState();
                        }
                        if (paused) {
                            drawContinue(g);
                            break;
                        }
                        return;
                    default:
                        break;
                }
                return;
            case 29:
                // Final screen after the last level of either game.
                clearLevel();
                clearTitle();
                loadEnd();
                if (pauseBackground == null) {
                    pauseBackground = Resources.loadImage(11271);
                }
                switch (gameID) {
                    case 0:
                        drawImage(g, pauseBackground, 0, 0, 20);
                        overlaySprites.getFrame(2).paint(g);
                        fontPlain.drawString(g, textTable.get(72), 60, 73, 20);
                        fontPlain.drawString(g, textTable.get(73), 24, 143, 20);
                        fontMedium.drawString(g, countdown + textTable.get(70), 53, 9, 20);
                        fontMedium.drawString(g, textTable.get(69) + (levelIndex % 6 + 1), 165, 9, 20);
                        fontMedium.drawString(g, textTable.get(68) + levelScores[levelIndex % 6], 68, bottomY, 20);
                        fontPlain.drawString(g, textTable.get(7), centerKeyX, softKeyY, 20);
                        return;
                    case 1:
                        drawImage(g, pauseBackground, 0, 0, 20);
                        overlaySprites.getFrame(2).paint(g);
                        fontPlain.drawString(g, textTable.get(72), 60, 73, 20);
                        fontPlain.drawString(g, textTable.get(73), 24, 143, 20);
                        fontMedium.drawString(g, countdown + textTable.get(70), 53, 9, 20);
                        fontMedium.drawString(g, textTable.get(69) + (levelIndex % 6 + 1), 165, 9, 20);
                        fontMedium.drawString(g, textTable.get(68) + levelScores[levelIndex % 6 + 6], 68, bottomY, 20);
                        fontPlain.drawString(g, textTable.get(7), centerKeyX, softKeyY, 20);
                        break;
                    default:
                        break;
                }
                return;
            case 30:
                {
                    clearLevel();
                    if (pauseBackground == null) {
                        pauseBackground = Resources.loadImage(11271);
                    }
                    // Name entry hides the right soft key.
                    rightSoftKeyId = -1;
                    drawImage(g, pauseBackground, 0, 0, 20);
                    overlaySprites.getFrame(1).paint(g);
                    fontMedium.drawString(g, countdown + textTable.get(70), 53, 9, 20);
                    fontMedium.drawString(g, textTable.get(69) + (levelIndex % 6 + 1), 165, 9, 20);
                    fontMedium.drawString(g, textTable.get(68) + levelScores[levelIndex % 6 + (gameID == 0 ? 0 : 6)], 68, bottomY, 20);
                    nameBlink++;
                    int nameWidth = fontPlain.stringWidth("WWWW");
                    int nameHeight = fontPlain.stringHeight("WWWW");
                    // Lines are placed around the screen centre using the height of "WWWW": the
                    // name sits 25 px above the centre, and the prompts 50 and 70 px above.
                    drawTextSimple(g, "New High Score!", 120, 160 - nameHeight / 2 - 70, 17, 1);
                    drawTextSimple(g, "Enter your Name", 120, 160 - nameHeight / 2 - 50, 17, 1);
                    drawTextSimple(g, highScoreName, 120, 160 - nameHeight / 2 - 25, 17, 3);
                    // Underline under the letter being edited, drawn on even frames. Its x is the
                    // centred start of a four-letter box, plus the width of the letters before the
                    // cursor, plus 12.
                    if (nameBlink % 2 == 0) {
                        g.setColor(65280);
                        g.fillRect(120 - nameWidth / 2 + fontPlain.substringWidth(highScoreName, 0, nameCursor) + 12, 160 + nameHeight / 2 + 1 - 25, fontPlain.substringWidth(highScoreName, nameCursor, 1), 3);
                    }
                    drawTextSimple(g, "Press Up and Down Arrow", 120, 160, 17, 1);
                    drawTextSimple(g, "Ok", 120, 275, 17, 1);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Sets state 28 first, and enterState for it loads the level graphics. Game 1 then builds its
     * grid in a fixed order: setupGrid sizes it, placeBlocks fills it, positionBlocks positions the
     * blocks, and updateCursor places the cursor. Game 0 resets itself and loads its map.
     */
    private void startLevel() {
        currentState = 28;
        enterState();
        // A new level starts the finish-key sequence from 0.
        finishKeyStep = 0;
        Tile[] tiles = Resources.loadTiles(23553);
        if (pauseSprite == null) {
            pauseSprite = Resources.loadSprite(23552);
        }
        pauseSprite.frames = tiles;
        // Drops the menu art.
        clearBlock();
        if (gameID == 1) {
            // Grid game: loads the cursor sprite (blockSprite), the backdrop and a fresh random
            // source, then builds the grid.
            levelTiles = Resources.loadTiles(11268);
            blockSprite = Resources.loadSprite(11265);
            blockSprite.frames = levelTiles;
            pauseBackground = Resources.loadImage(11271);
            randomSeed = new Random();
            setupGrid();
            placeBlocks();
            positionBlocks();
            updateCursor();
            return;
        }
        // Map game: resetLevel loads the art and the map, then enterState runs the state 28 setup
        // again.
        resetLevel();
        enterState();
    }

    /**
     * levelIndex % 6 picks the layout. countdown is the level's starting countdown, and paused =
     * true makes every level open on its help text.
     */
    private void setupGrid() {
        // Countdowns grow with the grid size, from 10 for 2x2 to 90 for 5x5.
        switch (levelIndex % 6) {
            case 0:
                gridRows = 2;
                gridCols = 2;
                gridCount = gridRows * gridCols;
                countdown = 10;
                marginTop = 95;
                marginBottom = 95;
                marginLeft = 65;
                marginRight = 65;
                gapX = 2;
                gapY = 2;
                timeBonusRate = 20;
                matchBonusRate = 20;
                paused = true;
                titleId = 54;
                centerX = screenWidth / 2;
                centerY = screenHeight / 2 - 25;
                break;
            case 1:
                gridRows = 3;
                gridCols = 3;
                gridCount = gridRows * gridCols;
                countdown = 20;
                marginTop = 80;
                marginBottom = 80;
                marginLeft = 50;
                marginRight = 50;
                gapX = 5;
                gapY = 5;
                timeBonusRate = 20;
                matchBonusRate = 20;
                paused = true;
                titleId = 55;
                centerX = screenWidth / 2;
                centerY = screenHeight / 2 - 25;
                break;
            case 2:
                gridRows = 4;
                gridCols = 3;
                gridCount = gridRows * gridCols;
                countdown = 30;
                marginLeft = 55;
                marginRight = 50;
                marginTop = 55;
                marginBottom = 45;
                gapX = 25;
                gapY = 2;
                timeBonusRate = 20;
                matchBonusRate = 20;
                paused = true;
                titleId = 56;
                centerX = screenWidth / 2;
                centerY = screenHeight / 2 - 15;
                break;
            case 3:
                gridRows = 4;
                gridCols = 4;
                gridCount = gridRows * gridCols;
                countdown = 45;
                marginLeft = 36;
                marginRight = 35;
                marginTop = 60;
                marginBottom = 50;
                gapX = 5;
                gapY = 0;
                timeBonusRate = 20;
                matchBonusRate = 20;
                paused = true;
                titleId = 57;
                centerX = screenWidth / 2;
                centerY = screenHeight / 2 - 15;
                break;
            case 4:
                gridRows = 5;
                gridCols = 4;
                gridCount = gridRows * gridCols;
                countdown = 60;
                marginLeft = 40;
                marginRight = 40;
                marginTop = 39;
                marginBottom = 30;
                gapX = 20;
                gapY = 0;
                timeBonusRate = 20;
                matchBonusRate = 20;
                paused = true;
                titleId = 58;
                centerX = screenWidth / 2;
                centerY = screenHeight / 2 - 5;
                break;
            case 5:
                gridRows = 5;
                gridCols = 5;
                gridCount = gridRows * gridCols;
                countdown = 90;
                marginTop = 40;
                marginBottom = 30;
                marginLeft = 21;
                marginRight = 18;
                gapX = 6;
                gapY = 6;
                timeBonusRate = 20;
                matchBonusRate = 20;
                paused = true;
                titleId = 59;
                centerX = screenWidth / 2;
                centerY = screenHeight / 2 - 10;
                break;
            default:
                break;
        }
        // These values overwrite the per-level rates set in the switch. Every level therefore
        // scores 50 per unit left on the countdown and 200 per matched pair.
        timeBonusRate = 50;
        matchBonusRate = 200;
        // Cell size is the space left after margins and gaps, split evenly. Level index 1 on a
        // 240x320 screen gives (240 - 100 - 10) / 3 = 43 px wide and (320 - 160 - 10) / 3 = 50 px
        // high.
        cellWidth = (screenWidth - (marginRight + marginLeft) - (gridCols - 1) * gapX) / gridCols;
        cellHeight = (screenHeight - marginTop - marginBottom - (gridRows - 1) * gapY) / gridRows;
        matchedCells = new int[gridCount];
        // Odd grids (3x3 and 5x5) get centre cell 4 or 12. Even grids rely on clearLevelState
        // having set hasCenterCell to false first.
        if (gridCount % 2 != 0) {
            centerCell = gridCount / 2;
            hasCenterCell = true;
        }
    }

    // Fills the grid with shuffled pairs; an odd grid gets a blank centre cell.
    private void placeBlocks() {
        // The blocks use their own sprite; blockSprite serves only the cursors.
        Tile[] tiles = Resources.loadTiles(11267);
        Sprite sprite = Resources.loadSprite(11264);
        sprite.frames = tiles;
        blockAnims = new Animation[gridCount];
        // resetRandomPool sets bagReady, so the flag is cleared before the loop. The loop ends
        // when a cell draw finds every cell used, resets the pool and sets bagReady again.
        resetRandomPool();
        resetRandom();
        bagReady = false;
        while (!bagReady) {
            // Example for 2x2: cells a and b get face f, cells c and d face g, and the fifth cell
            // draw finds all 4 used, resets the pool and ends the loop.
            int g1 = nextUniqueRandom2(0, blockAnims.length - 1);
            if (bagReady) {
                return;
            }
            // Faces are drawn without repeats until all 12 are used, so each pair gets a different
            // face in grids of up to 12 pairs.
            int shuffle = nextUniqueRandom(0, spriteFrameCount - 1);
            // If the first cell drawn is the centre, it is made blank and the drawn face goes
            // unused.
            if (hasCenterCell && g1 == centerCell) {
                blockAnims[g1] = new Animation();
                blockAnims[g1].sprite = sprite;
                blockAnims[g1].setAnimation(12);
                continue;
            }
            blockAnims[g1] = new Animation();
            blockAnims[g1].sprite = sprite;
            blockAnims[g1].setAnimation(shuffle % spriteFrameCount);
            int g2 = nextUniqueRandom2(0, blockAnims.length - 1);
            // If the second cell is the centre, it is made blank and a third cell takes the face
            // instead.
            if (hasCenterCell && g2 == centerCell) {
                blockAnims[g2] = new Animation();
                blockAnims[g2].sprite = sprite;
                blockAnims[g2].setAnimation(12);
                int g3 = nextUniqueRandom2(0, blockAnims.length - 1);
                blockAnims[g3] = new Animation();
                blockAnims[g3].sprite = sprite;
                blockAnims[g3].setAnimation(shuffle % spriteFrameCount);
                continue;
            }
            blockAnims[g2] = new Animation();
            blockAnims[g2].sprite = sprite;
            blockAnims[g2].setAnimation(shuffle % spriteFrameCount);
        }
    }

    /**
     * Sets each block's centre at margin + col * (gap + cellWidth) + cellWidth / 2. With the 3x3
     * layout, column 1 row 2 lands at x 50 + 5 + 43 + 21 = 119 and y 80 + 10 + 100 + 25 = 215. The
     * fill order matches cursorIndex, row * gridCols + col.
     */
    private void positionBlocks() {
        cellCounter = 0;
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                blockAnims[cellCounter % gridCount].setX(marginLeft + col * gapX + col * cellWidth + cellWidth / 2);
                blockAnims[cellCounter % gridCount].setY(marginTop + row * gapY + row * cellHeight + cellHeight / 2);
                cellCounter++;
            }
        }
    }

    /**
     * Both cursor animations are rebuilt on every call, using the same cell-centre formula as
     * positionBlocks. Animation 0 is the first cursor and animation 1 the second.
     */
    private void updateCursor() {
        cursorAnim = new Animation();
        cursorAnim.sprite = blockSprite;
        cursorAnim.setAnimation(0);
        cursorX = marginLeft + cursorCol * gapX + cursorCol * cellWidth + cellWidth / 2;
        cursorY = marginTop + cursorRow * gapY + cursorRow * cellHeight + cellHeight / 2;
        cursorAnim.setX(cursorX);
        cursorAnim.setY(cursorY);
        if (secondCursorActive) {
            secondCursorAnim = new Animation();
            secondCursorAnim.sprite = blockSprite;
            secondCursorAnim.setAnimation(1);
            cursorX2 = marginLeft + cursorCol2 * gapX + cursorCol2 * cellWidth + cellWidth / 2;
            cursorY2 = marginTop + cursorRow2 * gapY + cursorRow2 * cellHeight + cellHeight / 2;
            secondCursorAnim.setX(cursorX2);
            secondCursorAnim.setY(cursorY2);
        }
    }

    /**
     * Two blocks match when they run the same animation index. Matched cell indexes are stored two
     * at a time, and % gridCount keeps each write inside matchedCells.
     */
    private void checkMatch() {
        // Compares animation indexes, which placeBlocks set equal for the two cells of a pair.
        if (blockAnims[firstPick].animation == blockAnims[secondPick].animation) {
            pairMatched = true;
            matchedCells[matchedCount % gridCount] = firstPick;
            matchedCount++;
            matchedCells[matchedCount % gridCount] = secondPick;
            matchedCount++;
        } else {
            pairMatched = false;
        }
        // Shows the second block either way, then checks for a win or a loss.
        showPickedBlock();
        checkLevelEnd();
    }

    /**
     * Game 0 only refreshes its score here. Game 1 decides win or loss and sets timeUp, which
     * stops the countdown in drawGameScreen.
     */
    private void checkLevelEnd() {
        switch (gameID) {
            case 0:
                recordScore();
                return;
            case 1:
                // The level is won when every cell is matched, or, in an odd grid, every cell but
                // the centre: 3x3 ends at 8 matched and 5x5 at 24. Otherwise it is lost only once
                // countdown reaches 0.
                if (matchedCount < gridCount && (!hasCenterCell || matchedCount != gridCount - 1)) {
                    if (countdown == 0 && matchedCount < gridCount || countdown == 0 && hasCenterCell && matchedCount < gridCount - 1) {
                        timeUp = true;
                        recordScore();
                        inputLocked = true;
                        levelLost = true;
                    }
                    break;
                }
                timeUp = true;
                inputLocked = true;
                levelWon = true;
                recordScore();
                return;
            default:
                break;
        }
    }

    /**
     * Before the second pick it turns the first block to frame frameCount - 2; while swapPending
     * is set it turns the second block.
     */
    private void showPickedBlock() {
        if (!swapPending) {
            blockAnims[firstPick].setFrame(firstTarget - 1);
            return;
        }
        if (swapPending) {
            blockAnims[secondPick].setFrame(secondTarget - 1);
        }
    }

    private void recordScore() {
        switch (gameID) {
            case 0:
                // crystalsDelivered counts kind 1 objects dropped onto kind 0, pickupsTaken
                // counts kind 13 objects walked into, bonusCount counts kinds 8, 9 and 11 caught
                // in a blast, and timeLeft is the seconds left. Example: 3, 1, 0 and 45 s give
                // 150 + 200 + 0 + 450 = 800.
                levelBonus = 50 * crystalsDelivered + 200 * pickupsTaken + 400 * bonusCount + 10 * timeLeft;
                if (deathCause == 1) {
                    if (mapLevelsUnlocked < 6) {
                        // Unlocks the next level. Finishing index 2 with 2 unlocked raises the
                        // count to 4, so index 3 becomes selectable; this step never lowers the
                        // count.
                        mapLevelsUnlocked = levelIndex + 2 > mapLevelsUnlocked ? levelIndex + 2 : mapLevelsUnlocked;
                    }
                    // A finish saves record 0; other causes only compute the score.
                    saveScores(1);
                    return;
                }
                break;
            case 1:
                {
                    int bonusPairs = matchedCount / 2;
                    // Example: a 3x3 grid won with 4 pairs and 12 left on the countdown scores
                    // 200*4 + 50*12 = 1400.
                    levelBonus = matchBonusRate * bonusPairs + timeBonusRate * countdown;
                    if (levelWon) {
                        if (gridLevelsUnlocked < 6) {
                            gridLevelsUnlocked = levelIndex + 2 > gridLevelsUnlocked ? levelIndex + 2 : gridLevelsUnlocked;
                        }
                        saveScores(1);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Resets both games' per-level state and drops their art. levelIndex, gameID, countdown and
     * timeLeft are left as they are.
     */
    private void clearLevelState() {
        background = null;
        levelTiles = null;
        blockSprite = null;
        blockAnims = null;
        cursorAnim = null;
        secondCursorAnim = null;
        bagReady = false;
        matchedCount = 0;
        cursorCol = 0;
        cursorRow = 0;
        firstPick = 0;
        secondPick = 0;
        cursorIndex = 0;
        centerCell = 0;
        hasCenterCell = false;
        inputLocked = true;
        matchedCells = null;
        cursorCol2 = 0;
        cursorRow2 = 0;
        secondCursorActive = false;
        timeUp = false;
        duplicateFound = false;
        levelWon = false;
        levelLost = false;
        levelBonus = 0;
        animDelay = 0;
        enemies = null;
        explosions = null;
        hudImage = null;
        moveCooldown = 20;
        playerFrames = null;
        playerSprite = null;
        blastFrames = null;
        blastSprite = null;
        cameraAnim = null;
        blockSprite2 = null;
        clockSprite = null;
        crystalSprite = null;
        doorSprite = null;
        wallSprite = null;
        cloudSprite = null;
        enemySprites = null;
        enemySprites2 = null;
        boxSprite = null;
        flameSprite = null;
        exitOpen = false;
        pathPoints = null;
        pathLoops = null;
        pathReversed = null;
        pathPositions = null;
        mapEntries = null;
        camera = null;
        pathCount = 0;
    }

    /**
     * Returns a value in [lower, upper]. The remainder lies between -(n - 1) and n - 1, with n =
     * upper - lower + 1, and Math.abs folds it to 0..n - 1. For 0..11 that gives 0 to 11.
     */
    private static short randomShort(int lower, int upper) {
        return (short) (Math.abs(random.nextInt() % (upper + 1 - lower)) + lower);
    }

    private static void resetRandom() {
        uniqueCount = 0;
        uniqueMask = 0;
    }

    /**
     * Draws without repeats, keeping one bit per offset from lower. Once every value of the range,
     * or 32 values, have been drawn, the set is cleared and repeats start again: for 0..11 the
     * 13th call begins a new round.
     */
    private int nextUniqueRandom(int lower, int upper) {
        short n;
        do {
            if (uniqueCount >= 32 || uniqueCount >= upper - lower + 1) {
                resetRandom();
            }
            n = randomShort(lower, upper);
        } while ((uniqueMask & 1 << n - lower) != 0);
        uniqueMask |= 1 << n - lower;
        uniqueCount++;
        return n;
    }

    /**
     * Same range rule as randomShort, using randomSeed.
     */
    private short randomInRange(int minVal, int maxVal) {
        return (short) (Math.abs(randomSeed.nextInt() % (maxVal + 1 - minVal)) + minVal);
    }

    private static void resetRandomPool() {
        bagCount = 0;
        bagMask = 0;
        bagReady = true;
    }

    /**
     * Same no-repeat scheme as nextUniqueRandom, used for cell indexes. Its reset also sets
     * bagReady, which ends placeBlocks.
     */
    private int nextUniqueRandom2(int rangeMin, int rangeMax) {
        short candidate;
        do {
            if (bagCount >= 32 || bagCount >= rangeMax - rangeMin + 1) {
                resetRandomPool();
            }
            candidate = randomInRange(rangeMin, rangeMax);
        } while ((bagMask & 1 << candidate - rangeMin) != 0);
        bagMask |= 1 << candidate - rangeMin;
        bagCount++;
        return candidate;
    }

    /**
     * Cutscene frame. Frees the result art and pauseBackground, plays the cutscene animation, and
     * overlays the art of levels already passed.
     */
    private void drawCutscene(Graphics g) {
        clearEnd();
        pauseBackground = null;
        // animDelay counts down from 20 only for levelIndex 1 and up. When it reaches 1, the
        // animation moves on and overlay A appears, once.
        if (animDelay != 0 && levelIndex >= 1) {
            animDelay--;
        }
        // When the animation ends, the next animation starts and overlay B appears.
        boolean running = cutsceneAnim.update(frameDelta);
        if (!running) {
            cutsceneAnim.setAnimation(cutsceneAnim.animation + 1);
            cutsceneShowB = true;
        }
        if (animDelay == 1) {
            cutsceneAnim.setAnimation(cutsceneAnim.animation + 1);
            cutsceneShowA = true;
        }
        g.setColor(-1);
        g.fillRect(0, 0, 240, 320);
        drawImage(g, cutsceneBackground, 0, 0, 20);
        cutsceneAnim.paint(g);
        // For each earlier level i, frames i and 5 + i are drawn; for level 3 that is 1, 6, 2 and
        // 7.
        for (int i = 1; i < levelIndex; i++) {
            cutsceneSprite.getFrame(i).paint(g);
            cutsceneSprite.getFrame(5 + i).paint(g);
        }
        if (cutsceneShowA) {
            cutsceneSprite.getFrame(5 + levelIndex).paint(g);
        }
        if (cutsceneShowB) {
            cutsceneSprite.getFrame(levelIndex).paint(g);
        }
        fontMedium.drawString(g, "Ok", 3, 303, 20);
    }

    /**
     * Prepares a map level: resets counters and flags, loads each sprite once but its frames every
     * time, loads map 22528 + levelIndex, and spawns path walkers.
     */
    private void resetLevel() {
        playerVisible = true;
        bonusCount = 0;
        pickupsTaken = 0;
        crystalsDelivered = 0;
        levelBonus = 0;
        // The level opens on its help text.
        paused = true;
        panningMode = false;
        crystalDestroyed = false;
        scrollOffset = 0;
        scrollTarget = 0;
        deathCause = 0;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2 - 35;
        enemies = new Vector(0, 0);
        explosions = new Vector(0, 0);
        if (hudImage == null) {
            hudImage = Resources.loadImage(21539);
        }
        moveCooldown = 20;
        if (playerFrames == null) {
            playerFrames = Resources.loadTiles(21527);
        }
        if (playerSprite == null) {
            playerSprite = Resources.loadSprite(21515);
        }
        playerSprite.frames = playerFrames;
        if (blastFrames == null) {
            blastFrames = Resources.loadTiles(21516);
        }
        if (blastSprite == null) {
            blastSprite = Resources.loadSprite(21504);
        }
        blastSprite.frames = blastFrames;
        cameraAnim = new Animation(blastSprite);
        cameraAnim.setAnimation(1);
        if (blockSprite2 == null) {
            blockSprite2 = Resources.loadSprite(21507);
        }
        if (clockSprite == null) {
            clockSprite = Resources.loadSprite(21509);
        }
        if (crystalSprite == null) {
            crystalSprite = Resources.loadSprite(21510);
        }
        if (doorSprite == null) {
            doorSprite = Resources.loadSprite(21514);
        }
        if (wallSprite == null) {
            wallSprite = Resources.loadSprite(21511);
        }
        if (cloudSprite == null) {
            cloudSprite = Resources.loadSprite(21512);
        }
        if (enemySprites == null) {
            enemySprites = Resources.loadSprite(21505);
        }
        if (enemySprites2 == null) {
            enemySprites2 = Resources.loadSprite(21506);
        }
        if (boxSprite == null) {
            boxSprite = Resources.loadSprite(21508);
        }
        if (flameSprite == null) {
            flameSprite = Resources.loadSprite(21513);
        }
        blockSprite2.frames = Resources.loadTiles(21519);
        clockSprite.frames = Resources.loadTiles(21521);
        crystalSprite.frames = Resources.loadTiles(21522);
        doorSprite.frames = Resources.loadTiles(21526);
        wallSprite.frames = Resources.loadTiles(21523);
        cloudSprite.frames = Resources.loadTiles(21524);
        enemySprites.frames = Resources.loadTiles(21517);
        enemySprites2.frames = Resources.loadTiles(21518);
        boxSprite.frames = Resources.loadTiles(21520);
        flameSprite.frames = Resources.loadTiles(21525);
        exitOpen = false;
        pathPoints = null;
        pathLoops = null;
        pathReversed = null;
        pathPositions = null;
        mapEntries = null;
        // mapEntries and pathCount are cleared before loading, so a map without path points
        // spawns no walkers.
        pathCount = 0;
        loadMap(22528 + levelIndex);
        // Build the patrol paths read from the map and spawn one walker per path.
        if (pathCount > 0) {
            // The first pass counts the points of each path to size its array at three shorts per
            // point.
            pathPoints = new short[pathCount][];
            pathLoops = new boolean[pathCount];
            pathReversed = new boolean[pathCount];
            pathPositions = new byte[pathCount];
            int pointCount = 0;
            for (int path = 0; path < pathCount; path++) {
                for (int entry = 0; entry < mapEntries.length; entry++) {
                    if (mapEntries[entry][1] == path) {
                        pointCount++;
                    }
                }
                pathPoints[path] = new short[3 * pointCount];
                pointCount = 0;
            }
            // The second pass stores each point at its own index, so points may arrive in any
            // order. The stored direction is the 2-bit map value + 1, giving 1 to 4.
            for (int entry = 0; entry < mapEntries.length; entry++) {
                short point = mapEntries[entry][0];
                pathPoints[mapEntries[entry][1]][3 * point] = mapEntries[entry][2];
                pathPoints[mapEntries[entry][1]][3 * point + 1] = mapEntries[entry][3];
                pathPoints[mapEntries[entry][1]][3 * point + 2] = (short) (mapEntries[entry][4] + 1);
                // The loop flag of the last entry read for a path is the one kept.
                pathLoops[mapEntries[entry][1]] = mapEntries[entry][5] == 1;
            }
            // Spawns one kind 11 walker per path at its point 0. The path number goes in as the
            // walker's state, which updateEnemies and drawWorld use to index the path arrays.
            for (int path = 0; path < pathPoints.length; path++) {
                enemies.addElement(new Enemy(pathPoints[path][0], pathPoints[path][1], (byte) 11, (byte) 0, (byte) path, new Animation(enemySprites)));
                pathPositions[path] = 0;
            }
        }
        facing = 3;
    }

    /**
     * One second passes when idleTime reaches 1000; that frame resets it to 0 instead of adding.
     * With 60 ms frames, 17 frames reach 1020 and the 18th takes the second off.
     */
    public void updateTimer() {
        if (idleTime >= 1000) {
            idleTime = 0;
            // Panning holds the clock; reaching 0 means time up.
            if (!panningMode) {
                timeLeft--;
            }
            if (timeLeft == 0) {
                deathCause = 5;
                return;
            }
        } else {
            idleTime += frameDelta;
        }
    }

    /**
     * Paint order: map tiles, objects, player, explosions, HUD. In panning mode the label flashes
     * during the first 500 ms of each second.
     */
    public void drawEntities(Graphics g) {
        camera.paint(g);
        drawWorld(g);
        if (playerVisible) {
            drawPlayer(g);
        }
        for (int i = 0; i < explosions.size(); i++) {
            boolean alive = ((Animation) explosions.elementAt(i)).update(frameDelta);
            ((Animation) explosions.elementAt(i)).paint(g, -camera.x, -camera.y, 0);
            // A finished blast is removed and i is stepped back so the next blast is not skipped.
            if (!alive) {
                explosions.removeElementAt(i);
                i--;
            }
        }
        drawHud(g);
        if (panningMode && idleTime < 500) {
            fontMedium.drawString(g, "Panning Mode", 120, 160, 17);
        }
    }

    public void drawHud(Graphics g) {
        drawImage(g, hudImage, 0, 0, 20);
        g.setColor(0);
        // The bar shrinks with the deliveries still needed, 54 * crystalsNeeded / crystalsRequired
        // wide. Example: 1 of 3 left gives 18 px. Property 5 must have set a non-zero
        // crystalsRequired before the first draw.
        g.fillRect(144, 5, 54 * crystalsNeeded / crystalsRequired, 8);
        int minutes = timeLeft / 60;
        int seconds = timeLeft % 60;
        fontMedium.drawString(g, "0" + minutes + ":" + (seconds < 10 ? "0" : "") + seconds, 70, 1, 17);
        fontMedium.drawString(g, "Level " + (levelIndex + 1), 120, 17, 17);
        if (!paused && currentState == 28) {
            fontMedium.drawString(g, "Pause", 237, 303, 24);
        }
    }

    /**
     * Handles one step per call. A key in a new direction only turns the player; the next accepted
     * press moves. nx, ny is the target tile and tx, ty the tile beyond it, used for pushing.
     */
    public void movePlayer() {
        int nx = playerX;
        int ny = playerY;
        int tx = playerX;
        int ty = playerY;
        boolean canWalk = false;
        // canMove runs only while the key is down, and a turn also uses up its 70 ms slot.
        if (moveUp() && canMove()) {
            if (facing != 1) {
                facing = 1;
                return;
            }
            ny -= 1 * moveStep;
            ty -= 2 * moveStep;
            canWalk = true;
        } else if (moveDown() && canMove()) {
            if (facing != 3) {
                facing = 3;
                return;
            }
            ny += 1 * moveStep;
            ty += 2 * moveStep;
            canWalk = true;
        } else if (moveLeft() && canMove()) {
            if (facing != 2) {
                facing = 2;
                return;
            }
            nx -= 1 * moveStep;
            tx -= 2 * moveStep;
            canWalk = true;
        } else if (moveRight() && canMove()) {
            if (facing != 4) {
                facing = 4;
                return;
            }
            nx += 1 * moveStep;
            tx += 2 * moveStep;
            canWalk = true;
        }
        // Outside the map or on a solid tile, nothing moves.
        if (canWalk && (nx < 0 || nx >= mapWidth || ny < 0 || ny >= mapHeight)) {
            canWalk = false;
        }
        if (canWalk && solidGrid[nx][ny]) {
            canWalk = false;
        }
        if (canWalk) {
            int blockerIdx = -1;
            int targetIdx = -1;
            for (int i = 0; i < enemies.size(); i++) {
                Enemy o = (Enemy) enemies.elementAt(i);
                // A kind 12 fills the 2x2 tiles starting at its own tile. Stepping into any of
                // them sets deathCause 2, and the step still goes ahead.
                if (o.kind == 12 && (nx == o.tileX && ny == o.tileY || nx == o.tileX + 1 && ny == o.tileY
                        || nx == o.tileX && ny == o.tileY + 1 || nx == o.tileX + 1 && ny == o.tileY + 1)) {
                    deathCause = 2;
                }
                // Finds the object on the target tile and the one on the tile beyond. If several
                // share a tile, the last one found counts.
                if (nx == o.tileX && ny == o.tileY) {
                    blockerIdx = i;
                }
                if (tx == o.tileX && ty == o.tileY) {
                    targetIdx = i;
                }
            }
            if (blockerIdx != -1) {
                Enemy p = (Enemy) enemies.elementAt(blockerIdx);
                switch (p.kind) {
                    // Kinds 0, 3 and 7 block. Kinds 1, 4 and 5 can be pushed one tile unless the
                    // player faces up or the tile beyond is solid or taken. Kind 2 disappears when
                    // walked into. Kind 6 removes itself and the first kind 7 whose state equals
                    // its own. Kind 13 counts toward pickupsTaken, and kind 14 adds 20 seconds.
                    case 0:
                    case 3:
                    case 7:
                        canWalk = false;
                        break;
                    case 1:
                    case 4:
                    case 5:
                        if (facing == 1) {
                            canWalk = false;
                            break;
                        }
                        if (solidGrid[tx][ty]) {
                            canWalk = false;
                            break;
                        }
                        if (targetIdx != -1) {
                            canWalk = false;
                            break;
                        }
                        // The push moves only the object; the player takes its old tile below.
                        p.tileX = tx;
                        p.tileY = ty;
                        break;
                    case 2:
                        enemies.removeElementAt(blockerIdx);
                        break;
                    case 6:
                        {
                            byte key = p.state;
                            enemies.removeElementAt(blockerIdx);
                            for (int k = 0; k < enemies.size(); k++) {
                                Enemy door = (Enemy) enemies.elementAt(k);
                                if (door.kind == 7 && door.state == key) {
                                    enemies.removeElementAt(k);
                                    break;
                                }
                            }
                            break;
                        }
                    case 13:
                    case 14:
                        if (p.kind == 14) {
                            timeLeft += 20;
                            enemies.removeElementAt(blockerIdx);
                            break;
                        }
                        pickupsTaken++;
                        enemies.removeElementAt(blockerIdx);
                        break;
                    default:
                        break;
                }
            }
        }
        if (canWalk) {
            playerX = nx;
            playerY = ny;
        }
    }

    /**
     * Returns true at most once per 70 ms of wall-clock time and records that moment.
     */
    private boolean canMove() {
        long now = System.currentTimeMillis();
        if (now - lastMoveTime > 70L) {
            lastMoveTime = now;
            return true;
        }
        return false;
    }

    /**
     * Centres the camera on the player's tile and clamps it to the map. With 16 px tiles the view
     * starts 112 px left of the tile, so a player at x 3 gives -64, clamped to 0.
     */
    public void scrollCamera() {
        int px = playerX * tileWidth;
        int py = playerY * tileHeight;
        int sx = px - (240 - tileWidth) / 2;
        int sy = py - (320 - tileHeight) / 2;
        int clampedX = Math.max(0, Math.min(sx, tileWidth * mapWidth - 240));
        int clampedY = Math.max(0, Math.min(sy, tileHeight * mapHeight - 320));
        camera.moveTo(clampedX, clampedY);
    }

    /**
     * Moves the pan point one step per tick, then centres on it as scrollCamera does. Only the
     * camera position is clamped, not panX and panY.
     */
    public void panCamera() {
        if (moveUp()) {
            panY -= 1 * moveStep;
        } else if (moveDown()) {
            panY += 1 * moveStep;
        } else if (moveLeft()) {
            panX -= 1 * moveStep;
        } else if (moveRight()) {
            panX += 1 * moveStep;
        }
        int px = panX * tileWidth;
        int py = panY * tileHeight;
        int sx = px - (240 - tileWidth) / 2;
        int sy = py - (320 - tileHeight) / 2;
        int clampedX = Math.max(0, Math.min(sx, tileWidth * mapWidth - 240));
        int clampedY = Math.max(0, Math.min(sy, tileHeight * mapHeight - 320));
        camera.moveTo(clampedX, clampedY);
    }

    /**
     * Moves and resolves every object once per tick, by kind. Removals step i back so the next
     * object is not skipped, and kinds that break out of the switch have their timer lowered at
     * the bottom.
     */
    private void updateEnemies() {
        for (int i = 0; i < enemies.size(); i++) {
            Enemy enemy = (Enemy) enemies.elementAt(i);
            switch (enemy.kind) {
                case 0:
                    // The player standing on the tile just above an open exit finishes the level.
                    // The exit's animation changes when moveCooldown is 15.
                    if (playerX == enemy.tileX && playerY == enemy.tileY - 1 && exitOpen) {
                        deathCause = 1;
                        if (enemy.anim.animation != 3 && moveCooldown == 15) {
                            enemy.anim.setAnimation(3);
                        }
                    }
                    continue;
                case 1:
                case 4:
                    // Kinds 1 and 4 in animation 1 are burning. They are removed when it ends, and
                    // a burnt kind 1 loses the level. Otherwise they continue with the kind 5
                    // rules below.
                    if (enemy.anim.animation == 1) {
                        if (enemy.anim.getStatus() == 0) {
                            if (enemy.kind == 1) {
                                deathCause = 4;
                            }
                            enemies.removeElementAt(i);
                            i--;
                        }
                        continue;
                    }
                case 5:
                    // State 3 means falling. An object falling onto the player, or on the player's
                    // tile, hurts; it is removed and explodes, kind 4 with blast type 4 and others
                    // with type 5.
                    if (playerX == enemy.tileX && (playerY == enemy.tileY + 1 * moveStep || playerY == enemy.tileY) && enemy.state == 3) {
                        deathCause = 2;
                        enemies.removeElementAt(i);
                        i--;
                        if (enemy.kind == 4) {
                            explodeAt(enemy.tileX, enemy.tileY, (byte) 4);
                            continue;
                        }
                        explodeAt(enemy.tileX, enemy.tileY, (byte) 5);
                        continue;
                    }
                    // The player under a resting object: kinds 1 and 4 have their timer reset to
                    // their delay each tick, so they hold while the player stays. A kind 5 with
                    // timer -1 gets twice its delay, once.
                    if (playerX == enemy.tileX && (playerY == enemy.tileY + 1 * moveStep || playerY == enemy.tileY) && enemy.state != 3) {
                        if (enemy.kind == 1 || enemy.kind == 4) {
                            enemy.timer = GameListener.DELAYS[enemy.kind];
                            continue;
                        }
                        if (enemy.timer == -1) {
                            enemy.timer = (byte) (2 * GameListener.DELAYS[enemy.kind]);
                            continue;
                        }
                    }
                    // A falling object stops on solid ground, where kind 5 explodes instead.
                    if (enemy.state == 3) {
                        int belowX = enemy.tileX;
                        int belowY = enemy.tileY + 1 * moveStep;
                        if (solidGrid[belowX][belowY]) {
                            if (enemy.kind != 5) {
                                enemy.state = 0;
                                continue;
                            }
                            enemies.removeElementAt(i);
                            i--;
                            explodeAt(enemy.tileX, enemy.tileY, (byte) 5);
                            continue;
                        }
                        Enemy other = null;
                        boolean found = false;
                        for (int k = 0; k < enemies.size(); k++) {
                            other = (Enemy) enemies.elementAt(k);
                            if (belowX == other.tileX && belowY == other.tileY) {
                                found = true;
                                break;
                            }
                        }
                        // Landing on another object. On kinds 0, 2, 3, 4, 7, 13 or 14, kinds 1 and
                        // 4 stop and others explode. On kinds 1 or 6, a kind 1 stops and others
                        // explode. On kinds 5, 8, 9 or 11 every kind explodes, and a kind 1 marks
                        // crystalDestroyed.
                        if (found) {
                            switch (other.kind) {
                                case 0:
                                case 2:
                                case 3:
                                case 4:
                                case 7:
                                case 13:
                                case 14:
                                    if (enemy.kind != 1 && enemy.kind != 4) {
                                        enemies.removeElementAt(i);
                                        i--;
                                        explodeAt(enemy.tileX, enemy.tileY, (byte) 5);
                                        break;
                                    }
                                    enemy.state = 0;
                                    break;
                                case 1:
                                case 6:
                                    {
                                        if (enemy.kind == 1) {
                                            enemy.state = 0;
                                            break;
                                        }
                                        enemies.removeElementAt(i);
                                        i--;
                                        if (enemy.kind == 4) {
                                            explodeAt(enemy.tileX, enemy.tileY, (byte) 4);
                                            break;
                                        }
                                        explodeAt(enemy.tileX, enemy.tileY, (byte) 5);
                                        break;
                                    }
                                case 5:
                                case 8:
                                case 9:
                                case 11:
                                    {
                                        enemies.removeElementAt(i);
                                        i--;
                                        if (enemy.kind == 4) {
                                            explodeAt(enemy.tileX, enemy.tileY, (byte) 4);
                                        } else {
                                            explodeAt(enemy.tileX, enemy.tileY, (byte) 5);
                                        }
                                        if (enemy.kind == 1) {
                                            crystalDestroyed = true;
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                    }
                    // A timer of 0 or -1 lets the object check below: a free tile makes it fall
                    // one tile into state 3 with its delay reset, and a kind 1 onto kind 0 is
                    // consumed as a delivery. Kind 0 otherwise, and kinds 1 to 4, 6 and 7 below,
                    // set state 0 for every kind but 5; other kinds below leave it unchanged.
                    if (enemy.timer == 0 || enemy.timer == -1) {
                        int belowX = enemy.tileX;
                        int belowY = enemy.tileY + 1 * moveStep;
                        boolean found = false;
                        Enemy other = null;
                        if (!solidGrid[belowX][belowY]) {
                            for (int k = 0; k < enemies.size(); k++) {
                                other = (Enemy) enemies.elementAt(k);
                                if (belowX == other.tileX && belowY == other.tileY) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                switch (other.kind) {
                                    case 0:
                                        // A kind 1 dropped onto kind 0 is consumed. crystalsNeeded
                                        // counts down the deliveries still needed, and exitOpen is
                                        // set when it reaches 0.
                                        if (enemy.kind == 1) {
                                            crystalsNeeded--;
                                            crystalsDelivered++;
                                            if (crystalsNeeded == 0) {
                                                exitOpen = true;
                                            }
                                            other.anim.setAnimation(1);
                                            enemies.removeElementAt(i);
                                            i--;
                                            continue;
                                        }
                                        break;
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 6:
                                    case 7:
                                        break;
                                    default:
                                        continue;
                                }
                                if (enemy.kind != 5) {
                                    enemy.state = 0;
                                }
                            } else {
                                enemy.timer = GameListener.DELAYS[enemy.kind];
                                enemy.tileX = belowX;
                                enemy.tileY = belowY;
                                enemy.state = 3;
                            }
                        }
                        continue;
                    }
                    // While the timer is -1 it is not lowered.
                    if (enemy.timer == -1) {
                        continue;
                    }
                    break;
                case 3:
                    // Kind 3 is removed once its burning animation has ended.
                    if (enemy.anim.animation == 1 && enemy.anim.getStatus() == 0) {
                        enemies.removeElementAt(i);
                        i--;
                    }
                    continue;
                case 8:
                    // Kind 8 catches on contact and moves one tile each time its timer runs out,
                    // in the direction chaseDirection picks. That direction is kept as its state
                    // for the next choice.
                    if (playerX == enemy.tileX && playerY == enemy.tileY) {
                        deathCause = 3;
                    }
                    if (enemy.timer == 0) {
                        enemy.timer = GameListener.DELAYS[8];
                        enemy.state = chaseDirection(enemy.tileX, enemy.tileY, enemy.state);
                        switch (enemy.state) {
                            case 1:
                                enemy.tileY -= 1 * moveStep;
                                continue;
                            case 2:
                                enemy.tileX -= 1 * moveStep;
                                continue;
                            case 3:
                                enemy.tileY += 1 * moveStep;
                                continue;
                            case 4:
                                enemy.tileX += 1 * moveStep;
                                continue;
                            default:
                                continue;
                        }
                    }
                    enemy.timer--;
                    continue;
                case 9:
                    // Kind 9 closes in on the player: a step along x first, else along y, each
                    // only onto a tile that is neither solid nor taken.
                    if (playerX == enemy.tileX && playerY == enemy.tileY) {
                        deathCause = 3;
                    }
                    if (enemy.timer == 0) {
                        enemy.timer = GameListener.DELAYS[9];
                        boolean moved = false;
                        if (playerX != enemy.tileX) {
                            int stepX = playerX > enemy.tileX ? enemy.tileX + 1 * moveStep : enemy.tileX - 1 * moveStep;
                            int stepY = enemy.tileY;
                            if (!solidGrid[stepX][stepY]) {
                                boolean free = true;
                                for (int k = 0; k < enemies.size(); k++) {
                                    Enemy other = (Enemy) enemies.elementAt(k);
                                    if (stepX == other.tileX && stepY == other.tileY) {
                                        free = false;
                                    }
                                }
                                if (free) {
                                    enemy.tileX = stepX;
                                    enemy.tileY = stepY;
                                    moved = true;
                                }
                            }
                        }
                        if (playerY - enemy.tileY != 0 && !moved) {
                            int stepX = enemy.tileX;
                            int stepY = playerY > enemy.tileY ? enemy.tileY + 1 * moveStep : enemy.tileY - 1 * moveStep;
                            if (!solidGrid[stepX][stepY]) {
                                boolean free = true;
                                for (int k = 0; k < enemies.size(); k++) {
                                    Enemy other = (Enemy) enemies.elementAt(k);
                                    if (stepX == other.tileX && stepY == other.tileY) {
                                        free = false;
                                    }
                                }
                                if (free) {
                                    enemy.tileX = stepX;
                                    enemy.tileY = stepY;
                                }
                            }
                        }
                        continue;
                    }
                    enemy.timer--;
                    continue;
                case 10:
                    // Kind 10 explodes once its timer reaches 0. If a crystal burnt before that,
                    // the level is lost.
                    if (enemy.timer == 0) {
                        explodeAt(enemy.tileX, enemy.tileY, (byte) 5);
                        enemies.removeElementAt(i);
                        i--;
                        if (crystalDestroyed) {
                            deathCause = 4;
                        }
                        continue;
                    }
                    break;
                case 11:
                    // Kind 11 follows its path. A 0 from nextPatrolDirection sets timer 0, so it
                    // tries again next tick.
                    if (playerX == enemy.tileX && playerY == enemy.tileY) {
                        deathCause = 3;
                    }
                    if (enemy.timer == 0) {
                        enemy.timer = GameListener.DELAYS[enemy.kind];
                        switch (nextPatrolDirection(enemy.tileX, enemy.tileY, enemy.state)) {
                            case 0:
                                enemy.timer = 0;
                                continue;
                            case 1:
                                enemy.tileY -= 1 * moveStep;
                                continue;
                            case 2:
                                enemy.tileX -= 1 * moveStep;
                                continue;
                            case 3:
                                enemy.tileY += 1 * moveStep;
                                continue;
                            case 4:
                                enemy.tileX += 1 * moveStep;
                                continue;
                            default:
                                continue;
                        }
                    }
                    enemy.timer--;
                    continue;
                default:
                    continue;
            }
            enemy.timer--;
        }
    }

    // Direction for a walker following its path; 0 when it has to wait.
    private int nextPatrolDirection(int x, int y, byte path) {
        int[][] neighbours = new int[4][2];
        boolean[] free = {true, true, true, true};
        neighbours[1][0] = x - 1 * moveStep;
        neighbours[1][1] = y;
        neighbours[0][0] = x;
        neighbours[0][1] = y - 1 * moveStep;
        neighbours[3][0] = x + 1 * moveStep;
        neighbours[3][1] = y;
        neighbours[2][0] = x;
        neighbours[2][1] = y + 1 * moveStep;
        for (int i = 0; i < enemies.size(); i++) {
            Enemy other = (Enemy) enemies.elementAt(i);
            for (int d = 0; d < 4; d++) {
                if (neighbours[d][0] == other.tileX && neighbours[d][1] == other.tileY) {
                    free[d] = false;
                }
            }
        }
        // Going forward, reaching the next point advances pathPositions. Going back, reaching the
        // current point steps back. Between points the walker follows the direction stored at
        // pathPositions.
        if (!pathReversed[path]) {
            byte next = (byte) nextPathPoint(path);
            if (pathPoints[path][next * 3 + 0] == x && pathPoints[path][next * 3 + 1] == y) {
                pathPositions[path] = (byte) nextPathPoint(path);
            }
        } else if (pathPoints[path][pathPositions[path] * 3 + 0] == x && pathPoints[path][pathPositions[path] * 3 + 1] == y) {
            pathPositions[path] = (byte) previousPathPoint(path);
        }
        short direction = !pathReversed[path] ? pathPoints[path][pathPositions[path] * 3 + 2] : oppositeDirection(pathPoints[path][pathPositions[path] * 3 + 2]);
        // If the way ahead is blocked and the way back is free, the walker turns around; either
        // way it waits this tick.
        if (free[direction - 1]) {
            return direction;
        }
        if (free[oppositeDirection(direction) - 1]) {
            pathReversed[path] = !pathReversed[path];
        }
        return 0;
    }

    /**
     * Uses directions 1 up, 2 left, 3 down, 4 right: up and down swap, left and right swap, and
     * anything else gives 0.
     */
    private static short oppositeDirection(short direction) {
        switch (direction) {
            case 1:
                return 3;
            case 2:
                return 4;
            case 3:
                return 1;
            case 4:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Past the last point, a looping path (pathLoops) turns around: with 4 points at index 3 it
     * returns 2 and sets reverse. A non-looping path wraps to 0. The flip also happens when the
     * call is only used to peek at the next point.
     */
    private int nextPathPoint(byte path) {
        int point = pathPositions[path];
        point++;
        if (point == pathPoints[path].length / 3) {
            if (pathLoops[path]) {
                pathReversed[path] = true;
                return point - 2;
            }
            return 0;
        }
        return point;
    }

    /**
     * Going back past point 0, a looping path turns forward again at 0. A non-looping path wraps
     * to the last point, which is 3 with four points.
     */
    private int previousPathPoint(byte path) {
        int point = pathPositions[path];
        if (--point < 0) {
            if (pathLoops[path]) {
                pathReversed[path] = false;
                return 0;
            }
            return pathPoints[path].length / 3 - 1;
        }
        return point;
    }

    /**
     * Adds a blast at tile (x, y) and applies it to the 3x3 tiles around it. The player anywhere
     * in that area is hurt.
     */
    private void explodeAt(int x, int y, byte type) {
        Animation blast = new Animation(blastSprite);
        switch (type) {
            case 4:
                blast.setAnimation(1);
                break;
            default:
                blast.setAnimation(0);
                break;
        }
        blast.setX(x * tileWidth);
        blast.setY(y * tileHeight);
        explosions.addElement(blast);
        if (playerX == x && playerY == y || playerX == x + 1 * moveStep && playerY == y + 1 * moveStep || playerX == x && playerY == y + 1 * moveStep
                || playerX == x - 1 * moveStep && playerY == y + 1 * moveStep || playerX == x + 1 * moveStep && playerY == y || playerX == x - 1 * moveStep && playerY == y
                || playerX == x + 1 * moveStep && playerY == y - 1 * moveStep || playerX == x && playerY == y - 1 * moveStep
                || playerX == x - 1 * moveStep && playerY == y - 1 * moveStep) {
            deathCause = 2;
        }
        for (int i = 0; i < enemies.size(); i++) {
            Enemy other = (Enemy) enemies.elementAt(i);
            if (other.tileX == x && other.tileY == y || other.tileX == x + 1 * moveStep && other.tileY == y + 1 * moveStep
                    || other.tileX == x && other.tileY == y + 1 * moveStep || other.tileX == x - 1 * moveStep && other.tileY == y + 1 * moveStep
                    || other.tileX == x + 1 * moveStep && other.tileY == y || other.tileX == x - 1 * moveStep && other.tileY == y
                    || other.tileX == x + 1 * moveStep && other.tileY == y - 1 * moveStep || other.tileX == x && other.tileY == y - 1 * moveStep
                    || other.tileX == x - 1 * moveStep && other.tileY == y - 1 * moveStep) {
                // Kinds 1, 5, 8, 9 and 11 become kind 10 with kind 10's delay, so they explode in
                // turn, and kinds 8, 9 and 11 also add to bonusCount. Kinds 2 and 6 vanish, kinds
                // 3 and 4 start burning, and others are untouched.
                switch (other.kind) {
                    case 1:
                    case 5:
                        break;
                    case 2:
                    case 6:
                        enemies.removeElementAt(i);
                        i--;
                        continue;
                    case 3:
                    case 4:
                        other.anim.setAnimation(1);
                        continue;
                    case 8:
                    case 9:
                    case 11:
                        bonusCount++;
                        break;
                    default:
                        continue;
                }
                if (other.kind == 1) {
                    crystalDestroyed = true;
                }
                other.kind = 10;
                other.timer = GameListener.DELAYS[other.kind];
            }
        }
    }

    // Wall-following step: tries the free neighbours in an order that depends on the last direction.
    private byte chaseDirection(int x, int y, byte lastDirection) {
        int[][] neighbours = new int[4][2];
        boolean[] free = {true, true, true, true};
        neighbours[0][0] = x - 1 * moveStep;
        neighbours[0][1] = y;
        neighbours[1][0] = x;
        neighbours[1][1] = y - 1 * moveStep;
        neighbours[2][0] = x + 1 * moveStep;
        neighbours[2][1] = y;
        neighbours[3][0] = x;
        neighbours[3][1] = y + 1 * moveStep;
        int i = 0;
        while (true) {
            if (i >= enemies.size()) {
                // Tries a right turn first, then straight on, then left, then back: heading up it
                // tries right, up, left, down. State 0 uses the heading-up order, and the result
                // is 0 when all four are blocked.
                switch (lastDirection) {
                    case 0:
                    case 1:
                        if (free[2] && !solidGrid[neighbours[2][0]][neighbours[2][1]]) {
                            return 4;
                        }
                        if (free[1] && !solidGrid[neighbours[1][0]][neighbours[1][1]]) {
                            return 1;
                        }
                        if (free[0] && !solidGrid[neighbours[0][0]][neighbours[0][1]]) {
                            return 2;
                        }
                        if (free[3] && !solidGrid[neighbours[3][0]][neighbours[3][1]]) {
                            return 3;
                        }
                        break;
                    case 2:
                        if (free[1] && !solidGrid[neighbours[1][0]][neighbours[1][1]]) {
                            return 1;
                        }
                        if (free[0] && !solidGrid[neighbours[0][0]][neighbours[0][1]]) {
                            return 2;
                        }
                        if (free[3] && !solidGrid[neighbours[3][0]][neighbours[3][1]]) {
                            return 3;
                        }
                        if (free[2] && !solidGrid[neighbours[2][0]][neighbours[2][1]]) {
                            return 4;
                        }
                        break;
                    case 3:
                        if (free[0] && !solidGrid[neighbours[0][0]][neighbours[0][1]]) {
                            return 2;
                        }
                        if (free[3] && !solidGrid[neighbours[3][0]][neighbours[3][1]]) {
                            return 3;
                        }
                        if (free[2] && !solidGrid[neighbours[2][0]][neighbours[2][1]]) {
                            return 4;
                        }
                        if (free[1] && !solidGrid[neighbours[1][0]][neighbours[1][1]]) {
                            return 1;
                        }
                        break;
                    case 4:
                        if (free[3] && !solidGrid[neighbours[3][0]][neighbours[3][1]]) {
                            return 3;
                        }
                        if (free[2] && !solidGrid[neighbours[2][0]][neighbours[2][1]]) {
                            return 4;
                        }
                        if (free[1] && !solidGrid[neighbours[1][0]][neighbours[1][1]]) {
                            return 1;
                        }
                        if (free[0] && !solidGrid[neighbours[0][0]][neighbours[0][1]]) {
                            return 2;
                        }
                        break;
                    default:
                        break;
                }
                return 0;
            }
            Enemy other = (Enemy) enemies.elementAt(i);
            for (int d = 0; d < 4; d++) {
                if (neighbours[d][0] == other.tileX && neighbours[d][1] == other.tileY) {
                    free[d] = false;
                }
            }
            i++;
        }
    }

    /**
     * Objects are drawn at their tile position minus the camera offset, and their animations
     * advance here. Objects with no animation are skipped.
     */
    private void drawWorld(Graphics g) {
        for (int i = 0; i < enemies.size(); i++) {
            Enemy enemy = (Enemy) enemies.elementAt(i);
            int x = enemy.tileX * tileWidth - camera.x;
            int y = enemy.tileY * tileHeight - camera.y;
            if (enemy.anim != null) {
                boolean running = enemy.anim.update(frameDelta);
                switch (enemy.kind) {
                    // Kind 0 restarts its animation when it ends: animation 2 once no crystals are
                    // needed, 0 before that.
                    case 0:
                        if (!running) {
                            if (crystalsNeeded == 0) {
                                enemy.anim.setAnimation(2);
                                break;
                            }
                            enemy.anim.setAnimation(0);
                        }
                        break;
                    case 8:
                        // Kind 8's frame comes from its direction, with state 0 drawn as down.
                        // Kind 11's frame comes from the direction of its current path point,
                        // reversed when walking back.
                        enemySprites2.getFrame((enemy.state == 0 ? (byte) 3 : enemy.state) - 1).paint(g, x, y, 0);
                        continue;
                    case 11:
                        enemySprites.getFrame((!pathReversed[enemy.state] ? pathPoints[enemy.state][3 * pathPositions[enemy.state] + 2] : oppositeDirection(pathPoints[enemy.state][3 * pathPositions[enemy.state] + 2])) - 1)
                                .paint(g, x, y, 0);
                        continue;
                    default:
                        break;
                }
                enemy.anim.paint(g, x, y, 0);
            }
        }
    }

    /**
     * Draws frame facing - 1 at the player's tile position minus the camera offset.
     */
    private void drawPlayer(Graphics g) {
        int px = playerX * tileWidth;
        int py = playerY * tileHeight;
        int sx = px - camera.x;
        int sy = py - camera.y;
        playerSprite.getFrame(facing - 1).paint(g, sx, sy, 0);
    }

    /**
     * Reads the start tile x and y and the time in seconds, 16 bits each.
     */
    public final void readHeader() {
        playerX = readBits(16);
        playerY = readBits(16);
        timeLeft = readBits(16);
    }

    /**
     * One flag per tile index, 0 to tileCount, with tile 0 marked solid.
     */
    public final void initTileset(int tileCount, int imageId, int width, int height) {
        tileFlags = new boolean[tileCount + 1];
        tileFlags[0] = true;
        tilesetImageId = imageId;
        tileWidth = width;
        tileHeight = height;
    }

    public final void readTileFlag(int tile) {
        tileFlags[tile] = readBool();
    }

    /**
     * Sizes the camera to the map, capped at the screen, gives it the tileset, and allocates
     * solidGrid by column.
     */
    public final void initMap(int width, int height) {
        mapWidth = width;
        mapHeight = height;
        viewWidth = Math.min(screenWidth, width * tileWidth);
        viewHeight = Math.min(screenHeight, height * tileHeight);
        camera = Camera.create(viewWidth, viewHeight);
        camera.init(width, height, Resources.loadImage(tilesetImageId), tileWidth, tileHeight);
        solidGrid = new boolean[width][];
        for (int x = 0; x < width; x++) {
            solidGrid[x] = new boolean[height];
        }
    }

    /**
     * Each tile goes to the camera, and its solid flag goes to solidGrid.
     */
    public final void setTile(int x, int y, int tile) {
        camera.setTile(x, y, tile);
        solidGrid[x][y] = tileFlags[tile];
    }

    /**
     * Only key 5 (crystals needed) and key 10 (number of path-point entries) are kept. Key 10 has
     * to come before any type 10 object, since those write into mapEntries.
     */
    public final void setProperty(int key, int value) {
        switch (key) {
            case 1:
                return;
            case 2:
                return;
            case 3:
                return;
            case 4:
                return;
            case 5:
                crystalsRequired = crystalsNeeded = (byte) value;
                return;
            case 6:
                return;
            case 7:
                return;
            case 8:
                return;
            case 9:
                return;
            case 10:
                mapEntries = new short[value][];
                mapEntryIndex = 0;
                pathCount = 0;
                break;
            case 11:
                return;
            case 12:
                return;
            case 13:
                return;
            case 14:
                return;
            default:
                break;
        }
    }

    /**
     * Turns a map object into an Enemy of a given kind at tile x / tileWidth, y / tileHeight.
     * Types map to kinds: 1 to 13, 2 to 5, 3 to 8, 4 to 14, 5 to 1, 6 to 7, 7 to 0, 8 to 6, 9 to
     * 9, 11 to 12, 12 to 4, 13 to 2 and 14 to 3; type 10 is a path point. Fields whose readBits
     * result is not stored are still read in order.
     */
    public final void addObject(int type, int x, int y) {
        switch (type) {
            case 1:
                {
                    readBits(0);
                    enemies.addElement(new Enemy(x / tileWidth, y / tileHeight, (byte) 13, (byte) 0, (byte) 0, new Animation(blockSprite2)));
                    return;
                }
            case 2:
                {
                    readBits(2);
                    // Kind 5 starts with timer -1, so it checks below every tick and falls as soon
                    // as the tile is free.
                    enemies.addElement(new Enemy(x / tileWidth, y / tileHeight, (byte) 5, (byte) -1, (byte) 0, new Animation(boxSprite)));
                    return;
                }
            case 3:
                {
                    readBits(2);
                    enemies.addElement(new Enemy(x / tileWidth, y / tileHeight, (byte) 8, (byte) 0, (byte) 0, new Animation(enemySprites2)));
                    return;
                }
            case 4:
                {
                    readBits(4);
                    enemies.addElement(new Enemy(x / tileWidth, y / tileHeight, (byte) 14, (byte) 0, (byte) 0, new Animation(clockSprite)));
                    break;
                }
            case 5:
                {
                    readBits(2);
                    enemies.addElement(new Enemy(x / tileWidth, y / tileHeight, (byte) 1, (byte) 0, (byte) 0, new Animation(crystalSprite)));
                    return;
                }
            case 6:
                {
                    readBits(0);
                    int keyId = readBits(16);
                    // Kinds 7 and 6 carry the 16-bit key number as their state, and movePlayer
                    // matches them on it.
                    enemies.addElement(new Enemy(x / tileWidth, y / tileHeight, (byte) 7, (byte) 0, (byte) keyId));
                    return;
                }
            case 7:
                {
                    readBits(5);
                    enemies.addElement(new Enemy(x / tileWidth, y / tileHeight, (byte) 0, (byte) 0, (byte) 0, new Animation(doorSprite)));
                    return;
                }
            case 8:
                {
                    readBits(0);
                    int keyId = readBits(16);
                    enemies.addElement(new Enemy(x / tileWidth, y / tileHeight, (byte) 6, (byte) 0, (byte) keyId));
                    return;
                }
            case 9:
                {
                    readBits(0);
                    enemies.addElement(new Enemy(x / tileWidth, y / tileHeight, (byte) 9, (byte) 0, (byte) 0));
                    return;
                }
            case 10:
                {
                    // Fields are read in this order: a 2-bit direction, a 16-bit point number, a
                    // 16-bit path number and a loop flag. pathCount ends as the highest path
                    // number + 1.
                    int direction = readBits(2);
                    int point = readBits(16);
                    int path = readBits(16);
                    boolean loop = readBool();
                    mapEntries[mapEntryIndex] = new short[6];
                    mapEntries[mapEntryIndex][0] = (short) point;
                    mapEntries[mapEntryIndex][1] = (short) path;
                    mapEntries[mapEntryIndex][2] = (short) (x / tileWidth);
                    mapEntries[mapEntryIndex][3] = (short) (y / tileHeight);
                    mapEntries[mapEntryIndex][4] = (short) direction;
                    mapEntries[mapEntryIndex][5] = (short) (loop ? 1 : 0);
                    if (pathCount <= mapEntries[mapEntryIndex][1]) {
                        pathCount = mapEntries[mapEntryIndex][1] + 1;
                    }
                    mapEntryIndex++;
                    return;
                }
            case 11:
                {
                    readBits(0);
                    enemies.addElement(new Enemy(x / tileWidth, y / tileHeight, (byte) 12, (byte) 0, (byte) 0));
                    return;
                }
            case 12:
                {
                    readBits(3);
                    enemies.addElement(new Enemy(x / tileWidth, y / tileHeight, (byte) 4, (byte) 0, (byte) 0, new Animation(wallSprite)));
                    return;
                }
            case 13:
                {
                    readBits(0);
                    enemies.addElement(new Enemy(x / tileWidth, y / tileHeight, (byte) 2, (byte) 0, (byte) 0, new Animation(cloudSprite)));
                    return;
                }
            case 14:
                {
                    readBits(3);
                    enemies.addElement(new Enemy(x / tileWidth, y / tileHeight, (byte) 3, (byte) 0, (byte) 0, new Animation(flameSprite)));
                    return;
                }
            default:
                break;
        }
    }
}
