/*
 * Runs the game's per-frame logic and status-bar drawing on a full-screen canvas, with nearly all
 * game data kept in static fields that the rest of the program reads and writes. The constructor
 * records the start time and starts a thread on this canvas, and updateState then dispatches each
 * tick on carryTile to the handler for the current screen. Gameplay (state 4) runs input, cursor,
 * view, actors, camera, blocks, effects, scroll and timers in a fixed order every tick.
 * drawStatusBar repaints header parts only when the shown values change, comparing them against
 * fields that remember what was last drawn. Tile entries in tileData are addressed by index >> 1
 * and carry flag bits that setTileFlag and setTileKeepFlags preserve.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static final int YELLOW = 15207433;
    private static final int LIGHT_GREEN = 8834301;
    private static final int GREEN = 1209270;
    private static final int BLUE = 9466088;
    private static final int WHITE = 16316664;
    /**
     * carryTile value whose branch in updateState runs the gameplay tick; the confirm handlers
     * return here through changeState.
     */
    private static final int STATE_GAME = 4;
    public static Sprite[] sprites;
    // Tile flag bits kept in the upper part of each tile entry
    public static int flagHidden = 512;
    public static int flagMarked = 1024;
    public static int flagDoor = 2048;
    public static int flagLocked = 4096;
    public static int flagCovered = 8192;
    /**
     * The five flags are bits 9 to 13 (512 up to 8192), so the combined mask is 15872;
     * setTileKeepFlags uses it to carry these bits over when a tile value is replaced.
     */
    public static int flagMask = flagHidden | flagMarked | flagDoor | flagLocked | flagCovered;
    public static int dirUp = 1;
    public static int dirDown = 2;
    /**
     * Both direction bits together, value 3.
     */
    public static int dirVertical = dirUp | dirDown;
    public static final int[] levelCosts = {1650, 2125, 2706, 3808, 5000, 6000};
    public static final int[] bonusValues = {50, 75, 100, 150, 175, 200};
    public static final int[] costTable = {25, 50, 75, 100, 150, 175};
    public static final int[] delaysB = {25, 50, 75, 100, 150, 175};
    public static final int[] priceTable = {700, 800, 900, 1000, 1100, 1200};
    public static final int[] bonusValues2 = {1000, 1100, 1200, 1300, 1400, 1500};
    public static final int[] timesC = {800, 900, 1000, 1100, 1200, 1300};
    public static final byte[][] bonusTable = {{0,0,0,0,0,0,0}, {0,0,0,0,0,0,0}, {0,0,0,0,0,0,0}, {0,0,0,0,0,0,0}, {9,18,27,36,45,54,63}, {0,0,0,0,0,0,0}, {0,0,0,0,0,0,0}};
    public static final byte[][] stageTypes = {{4, 27, 28, 32, 30, 33}, {10, 15, 24, 26, 13}, {11, 20}, {18, 19, 16, 25}, {5, 6, 7, 14}, {8}, {21, 9}};
    /**
     * Each row has four bytes; the second and third columns form contiguous ranges 0–14, 15–19,
     * 20–21 and so on up to 63–70, covering 71 indices in all.
     */
    public static final byte[][] tileRanges = {{1,0,14,1}, {2,15,19,2}, {2,20,21,3}, {3,22,38,2}, {4,39,47,3}, {5,48,51,2}, {5,52,62,3}, {6,63,70,2}};
    /**
     * Exactly 71 entries, one for each index 0–70 spanned by the ranges in tileRanges.
     */
    public static final byte[] tileLevels = {0,0,0,1,1,1,2,2,2,3,3,3,4,4,4,5,5,5,6,6, 7,7,8,8,8,8,8,8,8,9,9,9,9,9,9,10,10,10,10,11,11,12,12,12,12,12, 13,13,14,14,14,14,15,15,15,15,15,16,16,16,16,16,16,17,17,17,17,18,18,18,18};
    public static final byte[] levelTable = {1,1,2,3,4,4,2,2,3,3,4, 4,4,5,5,6,6,6};
    public static final byte[] tileGroups = {1,1,1,2,2,3,3,4,4,4,4,5,5,5,3,3,6,6,6,6};
    public static final int[] animFrames = {4, 31};
    public static int levelIndex;
    /**
     * level and health start at -2 and frameCounter4 at -1, while canAct starts true, so the first
     * drawStatusBar call repaints every header part whatever the current values are.
     */
    public static int level = -2;
    public static int health = -2;
    public static int frameCounter4 = -1;
    public static boolean canAct = true;
    public static int lives;
    public static int coinCount;
    public static int blinkPhase;
    public static int queuedCount;
    public static int frameDivisor = 5;
    public static int gameState = 0;
    public static int carryTile;
    public static int cursorIndex = -1;
    public static boolean isPaused = false;
    public static short[] tileData;
    public static int cursorX3;
    public static int offsetX;
    public static int cameraX;
    public static int animTick;
    public static int bonus;
    public static int cursorX;
    public static int cursorY;
    public static int cursorCell;
    public static int minesLeft;
    public static boolean blocked;
    public static int cacheCount;
    public static int cursorPixelY;
    public static int moveSpeed = 2;
    public static int controlMode = 0;
    public static boolean endFlag;
    public static int currentLevel;
    public static int stepIndex;
    public static int currentCount = -1;
    public static int[] indexBuffer;
    public static int[] stackBuffer;
    public static byte[] tileFlags;
    public static int[] levelReward;
    public static int[] levelRadius;
    public static int[] levelDamage;
    public static int[] levelRadiusCells;
    public static int[] levelSlowPercent;
    public static short[] tileInfoA;
    public static short[] shapeCodes;
    public static short[] tileIndices;
    public static int[] levelPower;
    public static int[] levelSpeed;
    public static byte[] levelTileType;
    public static int levelCount;
    /**
     * Both arrays have 34 slots, one per index they are addressed by.
     */
    public static byte[] levelPlaced = new byte[34];
    public static byte[] levelEnabled = new byte[34];
    /**
     * Fixed pool of 80 actor slots; actorCount records how many are in use, and the title helpers
     * read textId and kind from these entries.
     */
    public static Block[] actors = new Block[80];
    public static int actorCount;
    public static byte actorMode;
    public static byte[] actorTypes;
    public static short[] actorPositions;
    public static byte[] actorStates;
    public static byte[] actorFlags;
    public static Random random = new Random();
    public static int randomValue;
    public static int randomRange;
    public static int targetTile;
    public static int anchorX;
    public static int anchorY;
    public static int anchor = 2;
    public static boolean needRedraw;
    public static int prevCursor;
    public static int cursor;
    public static int lastDir;
    public static int highlightTile = 1;
    public static short dir;
    public static int textPageEnd;
    public static int textPageStart;
    public static int canLeftUp;
    public static int canRightDown;
    public static int canRightUp;
    public static int canLeftDown;
    /**
     * Points at either infoBufferA or infoBufferB; handleInputBuffer switches it from A to B when
     * B has more than one character.
     */
    public static StringBuffer infoBuffer = null;
    public static final StringBuffer infoBufferA = new StringBuffer();
    public static final StringBuffer infoBufferB = new StringBuffer();
    public static int messageId = 0;
    public static int lastChoice;
    public static int waitTimer;
    public static int selectionFlag;
    public static int introX = -73;
    public static int introY = -78;
    public static int introTimer = 0;
    public static boolean bonusActive = false;
    public static int bonusTimer = 0;
    public static int maxCellStat;
    public static int frameCounter;
    public static int animStep;
    public static long checksum;
    public static long bestScore;
    public static long elapsedTime;
    /**
     * Fixed pool of 250 effect slots, with effectCount as the number in use.
     */
    public static Effect[] effects = new Effect[250];
    public static int effectCount = 0;
    public static byte effectLayer = 0;
    public static byte effectSpeed = 2;
    public static final int[][] rowTable = {
        {68, 69, 70, 71, 72, 73, 74},
        {235, 239, 237},
        {254},
        {241, 264, 269, 267},
        {247, 252, 261},
        {255, 262, 253, 257},
        {242, 244, 245},
        {268},
        {78, 79},
        {25}
    };
    public static int[] scratchA = new int[3];
    public static int[] scratchB = new int[3];
    public static int[] scratchC = new int[3];
    public static int lastEffectTime;
    public static int regionY;
    public static int regionX = 0;
    public static boolean hasRecord = false;
    public static int regionWidth = 0;
    public static int regionHeight;
    public static int regionState;
    public static boolean regionVisible;
    public static int bonusTextBase;
    public static int bonusTextCount;
    public static int[] bonusSlots;
    public static boolean bonusReady;
    public static int bonusCounter;
    public static boolean bonusShown;
    public static int bonusScore;
    public static int bonusStage;
    public static int bonusStep = 0;
    public static boolean bonusPending;
    public static byte bonusKind = 0;
    public static boolean bonusMode = false;
    public static int historyStart;
    public static int historyEnd;
    public static int historyCount;
    public static int[] historyValues;
    public static int historyIndex;
    public static int historyMin;
    public static int historyMax;
    public static boolean hasHistory = false;
    public static boolean historyFull;
    public static boolean hintActive = false;
    public static int hintX;
    public static int hintY;
    public static int hintDelay = 30;
    public static Sprite fontRenderer = null;
    public static Sprite fontHolder = null;
    public static int scriptStep = 1;
    public static int scriptTimer;
    public static int introState = 0;
    public static int fadePhase = 0;
    public static int fadeSpeed = 0;
    public static int[][] pageRanges = {{537,548}, {549,561}, {562,572}, {574,586}, {587,595}, {596,609}, {610,619}};
    public static byte[] pageBytes;
    public static int textScrollPos = 0;
    public static int textScrollEnd = 0;
    public static int textScrollCount = 0;
    public static int textScrollOffset = 0;
    public static short[] pageShorts;
    public static boolean blinkOn;
    public static int optionSelected;
    public static byte[] packedScript;
    public static int holdFrames;
    public static int keysHeld;
    public static int keyState;
    public static int prevKeysHeld;
    private static int pendingKeysDown;
    private static int pendingKeysUp;
    public static int resourceCount;
    public static int[] resourceOffsets;
    public static byte[][] levelBlocks;
    /**
     * Each starts with a single outer slot whose inner array is still null.
     */
    public static byte[][] stringData = new byte[1][];
    public static short[][] levelData = new short[1][];
    public static boolean resourcesLoaded;
    public static int leftLabelId = 0;
    public static int rightLabelId = 0;
    public static Graphics backBuffer;
    public static Image frameImage;
    public static Graphics screenGraphics;
    public static boolean needsRedraw;
    public static long lastTick = 0L;
    public static int frameCounter3;
    public static boolean justShown = false;
    public static boolean soundOn;
    public static boolean needsRepaint;
    public static String gameTitle = "NYtycoon";
    public static int bestCount = 0;
    public static int lastCameraX = 0;
    public static int lastCameraY = 0;
    public static int tileCol = 0;
    public static int tileRow = 0;
    public static int viewX = 0;
    public static int viewY = 0;
    public static boolean cameraSnap = false;
    public static int cameraClampX;
    public static int cameraClampY;
    public static int prevViewLeft = -100;
    public static int prevViewTop = -100;
    public static int prevViewRight = -100;
    public static int prevViewBottom = -100;
    public static int visibleCount;
    public static short[] shortBuffer = new short[200];
    public static int mapCols;
    public static int mapHeight;
    public static int tileTotal;
    public static int mapWidth;
    public static int mapHeight2;
    public static int boardSize;
    public static byte[] tileBytesA;
    public static byte[] tileBytesB;
    public static byte[] tileBytesC;
    public static boolean mapReady;
    public static int[][] flagGrid = {
        {24, 5, 6, 0, 3},
        {0, 131081, 11, 12, 18, 16, 15, 20, 0, 3},
        {0, 58, 59, 131132, 131133, 131134, 131135, 131136, 131137, 131138, 131139, 1, 3},
        {0, 17, 131584, 18, 16, 10, 20, 1, 3},
        {37, 5, 6, 1, 3},
        {38, 5, 6, 1, 3}
    };
    public static int[] nodeList;
    public static int bannerState;
    public static int cursorNode;
    public static int prevCursor2;
    public static int visibleNodes;
    public static int nodeDepth;
    public static int endNode;
    public static int[] savedTypes = new int[8];
    public static int[] savedNodes = new int[8];
    public static int[] savedCursors = new int[8];
    public static int[] savedDepths = new int[8];
    /**
     * stackTop starts at -1, below the first of the eight slots in the saved* arrays.
     */
    public static int stackTop = -1;
    public static final int[] expectedKeysA = {49, 50, 52, 54, 51, 48};
    public static final int[] expectedKeysB = {54, 51, 48, 49, 50, 52};
    /**
     * Six slots, each starting at -1; expectedKeysA and expectedKeysB hold the same six values in
     * two different orders.
     */
    public static int[] inputBuffer = {-1, -1, -1, -1, -1, -1};
    public static int scrollNode = 0;
    public static int visibleRows = 0;
    public static boolean codeEntered;
    /**
     * Nine sound slots, all null until filled.
     */
    public static Sound[] sounds = new Sound[9];

    /**
     * Starting in carryTile 0 means the first updateState tick goes to updateScreen; lastTick
     * holds the construction time and the new thread runs this canvas's run method.
     */
    public GameCanvas() {
        carryTile = 0;
        lastTick = System.currentTimeMillis();
        new Thread(this).start();
    }

    // Draws the money/points header and the progress bar, then clips to the play area
    public static final void drawStatusBar(Graphics graphics) {
        // For lastChoice 348–351 the header is left as it is and only the play-area clip is set.
        if (lastChoice != 348 && lastChoice != 349 && lastChoice != 350 && lastChoice != 351) {
            // Clip to the 96-pixel-wide header strip while the money field, points field and
            // progress bar are drawn.
            graphics.setClip(0, 0, 96, 65);
            // health holds the money value drawn last frame, so the money field is repainted only
            // when animStep changed or canAct forces a full redraw.
            if (health != animStep || canAct) {
                if (animStep < 0) {
                    fontRenderer.setFontStyle(1);
                } else {
                    fontRenderer.setFontStyle(0);
                }
                graphics.setColor(WHITE);
                graphics.fillRect(0, 0, 48, 10);
                graphics.setColor(GREEN);
                graphics.drawLine(0, 9, 48, 9);
                fontRenderer.setFontStyle(0);
                fontRenderer.drawText("$ " + animStep, 0, 1, 20);
            }
            // A change since the last frame starts a blink: coinCount 1 for a rise and 2 for a
            // drop, with queuedCount restarted at 0.
            if (health < animStep) {
                coinCount = 1;
                queuedCount = 0;
            } else if (health > animStep) {
                coinCount = 2;
                queuedCount = 0;
            }
            if (coinCount == 1) {
                // Even counts draw the arrow and odd counts erase it; queuedCount runs 0–10 over
                // 11 frames, so the arrow appears six times before coinCount returns to 0.
                if (queuedCount % 2 == 0) {
                    drawArrow(graphics, 40, 1, true);
                } else {
                    graphics.setColor(16777215);
                    graphics.fillRect(37, 1, 8, 7);
                }
                ++queuedCount;
                if (queuedCount > 10) {
                    coinCount = 0;
                }
            } else if (coinCount == 2) {
                if (queuedCount % 2 == 0) {
                    drawArrow(graphics, 40, 1, false);
                } else {
                    graphics.setColor(16777215);
                    graphics.fillRect(37, 1, 8, 7);
                }
                ++queuedCount;
                if (queuedCount > 10) {
                    coinCount = 0;
                }
            } else {
                graphics.setColor(16777215);
                graphics.fillRect(37, 1, 8, 7);
            }
            // Store the current money value so the next call can tell whether it changed.
            health = animStep;
            // level plays the same role for the points value frameCounter that health plays for
            // the money value.
            if (level != frameCounter || canAct) {
                graphics.setColor(BLUE);
                graphics.fillRect(48, 0, 48, 10);
                graphics.setColor(GREEN);
                graphics.drawLine(48, 9, 96, 9);
                fontRenderer.setFontStyle(0);
                fontRenderer.drawText("P " + frameCounter, 50, 1, 20);
            }
            if (level < frameCounter) {
                lives = 1;
                blinkPhase = 0;
            } else if (level > frameCounter) {
                lives = 2;
                blinkPhase = 0;
            }
            if (lives == 1) {
                if (blinkPhase % 2 == 0) {
                    drawArrow(graphics, 88, 1, true);
                } else {
                    graphics.setColor(BLUE);
                    graphics.fillRect(85, 1, 8, 7);
                }
                ++blinkPhase;
                // The points arrow stops once blinkPhase exceeds 5, giving a six-frame blink with
                // the arrow shown three times, shorter than the money arrow.
                if (blinkPhase > 5) {
                    lives = 0;
                }
            } else if (lives == 2) {
                if (blinkPhase % 2 == 0) {
                    drawArrow(graphics, 88, 1, false);
                } else {
                    graphics.setColor(BLUE);
                    graphics.fillRect(85, 1, 8, 7);
                }
                ++blinkPhase;
                if (blinkPhase > 5) {
                    lives = 0;
                }
            } else {
                graphics.setColor(BLUE);
                graphics.fillRect(85, 1, 8, 7);
            }
            level = frameCounter;
            if (frameCounter4 != levelIndex || canAct) {
                graphics.setColor(LIGHT_GREEN);
                graphics.fillRect(0, 10, 96, 3);
                graphics.setColor(YELLOW);
                // The yellow bar is levelIndex eighths of the 96-pixel width; levelIndex 4 gives 4
                // * 96 / 8 = 48 pixels and 8 fills the row.
                graphics.fillRect(0, 10, levelIndex * 96 / 8, 2);
                graphics.setColor(GREEN);
                graphics.drawLine(0, 12, 96, 12);
                // Remember the drawn levelIndex so the bar is redrawn only when it changes.
                frameCounter4 = levelIndex;
            }
            // canAct forces the redraw only once; after this call each part repaints only on a
            // change of its own value.
            canAct = false;
            // Later drawing is limited to the area below the 13-pixel header.
            graphics.setClip(0, 13, 96, 52);
        } else {
            graphics.setClip(0, 13, 96, 52);
        }
    }

    // Green arrow pointing up for a rise, red arrow pointing down for a drop
    public static final void drawArrow(Graphics g, int x, int y, boolean up) {
        if (up) {
            g.setColor(65280);
        } else {
            g.setColor(16711680);
        }
        // Both shapes fit a 7-wide, 7-tall box centred on x, which the blink code erases with an
        // 8-by-7 fill starting three pixels to the left.
        if (up) {
            g.drawLine(x, y, x - 3, y + 3);
            g.drawLine(x, y, x + 3, y + 3);
            g.drawLine(x, y, x, y + 6);
            g.drawLine(x - 1, y + 1, x - 1, y + 6);
            g.drawLine(x + 1, y + 1, x + 1, y + 6);
            g.drawLine(x - 3, y + 3, x + 3, y + 3);
        } else {
            g.drawLine(x, y, x, y + 6);
            g.drawLine(x, y + 6, x - 3, y + 6 - 3);
            g.drawLine(x, y + 6, x + 3, y + 6 - 3);
            g.drawLine(x - 1, y, x - 1, y + 5);
            g.drawLine(x + 1, y, x + 1, y + 5);
            g.drawLine(x - 3, y + 6 - 3, x + 3, y + 6 - 3);
        }
    }

    /**
     * Outside bonus mode the title is text 428 plus the actor's textId. In bonus mode bonusStage
     * is taken in pairs (0–1, 2–3, 4–5, 6–7) to choose the offset 2, 4, 6 or 8 from bonusTextBase
     * passed to lookupValue; a stage of 8 or more leaves textId at 0.
     */
    public static final String getCityTitle(int index) {
        if (!bonusMode) {
            return getText(428 + actors[index].textId);
        }
        int textId = 0;
        if (bonusStage < 2) {
            textId = lookupValue(bonusTextBase + 2, 1);
        } else if (bonusStage < 4) {
            textId = lookupValue(bonusTextBase + 4, 1);
        } else if (bonusStage < 6) {
            textId = lookupValue(bonusTextBase + 6, 1);
        } else if (bonusStage < 8) {
            textId = lookupValue(bonusTextBase + 8, 1);
        }
        return getText(textId);
    }

    /**
     * A negative index gives text 117 and a negative kind gives an empty string. Kinds 35–42 each
     * map to a fixed text id, and any other kind is text 39 followed by a space and the label from
     * getLabelText.
     */
    public static final String getBuildingTitle(int index) {
        if (index < 0) return getText(117);
        if (actors[index].kind < 0) return "";
        switch(actors[index].kind) {
            case 35: return getText(123);
            case 36: return getText(125);
            case 37: return getText(124);
            case 38: return getText(129);
            case 39: return getText(130);
            case 40: return getText(131);
            case 41: return getText(126);
            case 42: return getText(127);
            default: return getText(39) + " " + getLabelText(actors[index].kind);
        }
    }

    /**
     * Index 0 maps to text 234; positive indexes skip three entries, so 1 maps to 234 + 1 + 3 =
     * 238. Negative indexes are used without the shift.
     */
    public static final String getLabelText(int idx) {
        String text = null;
        if (idx > 0) idx = idx + 3;
        text = getText(234 + idx);
        return text;
    }

    /**
     * Each branch is chosen by carryTile and returns on its own, so one tick runs exactly one
     * screen handler; values with no branch here (such as 10 or 12–15) do nothing for that tick.
     */
    public final void updateState() {
        switch (carryTile) {
            case 0 -> updateScreen();
            case 1 -> loadStageStep();
            case 2 -> updateTitleScreen();
            case 3 -> {
                prepareRound();
                // Camera clamping runs after prepareRound and before updateCamera, so the first
                // camera update uses the clamped offsetX and cameraX.
                clampCamera(offsetX, cameraX);
                updateCamera();
            }
            case 4 -> {
                updateInput();
                if (controlMode == 0) {
                    // The cursor moves only while controlMode is 0; the rest of the gameplay tick
                    // runs in every mode.
                    updateCursor2();
                }
                updateView();
                updateActors();
                updateCamera();
                refreshBlocks(false);
                updateEffects();
                updateScroll();
                updateTimers(4);
                // gameState counts gameplay ticks and advances only in state 4.
                gameState++;
            }
            case 5 -> {
                if ((keyState & 0x14020) != 0) {
                    changeState(4);
                    return;
                }
            }
            case 6 -> {
                if ((keyState & 0x14020) != 0) {
                    changeState(4);
                    return;
                }
                // The second key mask saves the current script with pushScript, then switches to
                // state 18 and loads node script 3, 1.
                if ((keyState & 0x810000) != 0) {
                    pushScript();
                    changeState(18);
                    loadNodeScript(3, 1);
                    return;
                }
            }
            case 7 -> updateIntro();
            case 8 -> {
                // controlMode is reset to 0 before updateStage, so the cursor update runs again
                // when gameplay resumes.
                controlMode = 0;
                updateStage();
            }
            case 9 -> cleanupStage();
            case 11 -> updateListScreen();
            case 16 -> updateMessageScreen();
            case 17, 18 -> updateCursor();
            case 19 -> advanceStage();
            case 20 -> handleInputBuffer();
            case 21 -> handleNavigation();
            case 22 -> updateStatsScreen();
            case 23 -> updateHelpScreen();
            case 24 -> updateOptionsScreen();
            case 25 -> updateAboutScreen();
            case 26 -> handleOptionSelect();
            default -> {
            }
        }
    }

    /**
     * The message has two pages: the first confirm moves from infoBufferA to infoBufferB when B
     * holds more than one character, and the next confirm returns to gameplay.
     */
    public static final void handleInputBuffer() {
        if ((keyState & 0x14020) != 0) {
            if (infoBuffer == infoBufferA && infoBufferB.length() > 1) {
                infoBuffer = infoBufferB;
                return;
            }
            changeState(STATE_GAME);
        }
    }

    /**
     * The confirm mask ends the choice: with hasRecord set and currentLevel non-zero it plays
     * sound 3, calls finishSelection and clears hasRecord before returning to gameplay. The other
     * two masks set or clear hasRecord and request a redraw.
     */
    public static final void handleNavigation() {
        if ((keyState & 0x14020) != 0) {
            if (hasRecord) {
                if (currentLevel == 0) {
                    changeState(STATE_GAME);
                    return;
                }
                playSound(3, 1);
                finishSelection();
                hasRecord = false;
                changeState(STATE_GAME);
            } else {
                changeState(STATE_GAME);
            }
        }
        if ((keyState & 0x14020) != 0 || (keyState & 0x408000) != 0) {
            changeState(STATE_GAME);
        } else if ((keyState & 0x1010) != 0) {
            hasRecord = true;
            needsRedraw = true;
        } else if ((keyState & 0x2040) != 0) {
            hasRecord = false;
            needsRedraw = true;
        }
    }

    // Two tiles share one entry of tileData
    public static final void setTileFlag(int index, int flag) {
        // ORs the flag into the shared entry, so the other bits already in it are kept; index 6
        // and index 7 both update tileData[3].
        tileData[index >> 1] = (short) (tileData[index >> 1] | flag);
    }

    // Sets a tile value while keeping the flag bits already stored
    public static final void setTileKeepFlags(int index, short value) {
        // Java applies & before |, so only the existing flag bits are kept from the current entry
        // and combined with the new value before setTile stores it.
        setTile(index, (short)(value | tileData[index >> 1] & flagMask));
    }
}
