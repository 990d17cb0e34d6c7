import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

    /*
     * Runs the game's per-frame logic and status-bar drawing on a full-screen canvas, with nearly all
     * game data kept in static fields that the rest of the program reads and writes. The constructor
     * records the start time and starts a thread on this canvas, and updateState then dispatches each
     * tick on screenState to the handler for the current screen. Gameplay (state 4) runs input, cursor,
     * view, zones, camera, blocks, effects, scroll and timers in a fixed order every tick.
     * drawStatusBar repaints header parts only when the shown values change, comparing them against
     * fields that remember what was last drawn. Tile entries in tileData are addressed by index >> 1
     * and carry flag bits that setTileFlag and setTileKeepFlags preserve.
     */

    private static final int YELLOW = 15207433;
    private static final int LIGHT_GREEN = 8834301;
    private static final int GREEN = 1209270;
    private static final int BLUE = 9466088;
    private static final int WHITE = 16316664;
    /**
     * screenState value whose branch in updateState runs the gameplay tick; the confirm handlers
     * return here through changeState.
     */
    private static final int STATE_GAME = 4;
    // Tile flag bits kept in the upper part of each tile entry
    public static int flagLinkSource = 512;
    public static int flagMarked = 1024;
    public static int flagPart = 2048;
    public static int flagLocked = 4096;
    public static int flagCovered = 8192;
    /**
     * The five flags are bits 9 to 13 (512 up to 8192), so the combined mask is 15872;
     * setTileKeepFlags uses it to carry these bits over when a tile value is replaced.
     */
    public static int flagMask = flagLinkSource | flagMarked | flagPart | flagLocked | flagCovered;
    public static int dirUp = 1;
    public static int dirDown = 2;
    /**
     * Both direction bits together, value 3.
     */
    public static int dirVertical = dirUp | dirDown;
    public static final int[] stageThresholds = {1650, 2125, 2706, 3808, 5000, 6000};
    public static final int[] residentialIncome = {700, 800, 900, 1000, 1100, 1200};
    public static final int[] commercialIncome = {1000, 1100, 1200, 1300, 1400, 1500};
    public static final int[] industrialIncome = {800, 900, 1000, 1100, 1200, 1300};
    public static final byte[][] countTable = {{0,0,0,0,0,0,0}, {0,0,0,0,0,0,0}, {0,0,0,0,0,0,0}, {0,0,0,0,0,0,0}, {9,18,27,36,45,54,63}, {0,0,0,0,0,0,0}, {0,0,0,0,0,0,0}};
    /**
     * Each row has four bytes; the second and third columns form contiguous ranges 0–14, 15–19,
     * 20–21 and so on up to 63–70, covering 71 indices in all.
     */
    public static final byte[][] tileRanges = {{1,0,14,1}, {2,15,19,2}, {2,20,21,3}, {3,22,38,2}, {4,39,47,3}, {5,48,51,2}, {5,52,62,3}, {6,63,70,2}};
    /**
     * Exactly 71 entries, one for each index 0–70 spanned by the ranges in tileRanges.
     */
    public static final byte[] tileFrameOffsets = {0,0,0,1,1,1,2,2,2,3,3,3,4,4,4,5,5,5,6,6, 7,7,8,8,8,8,8,8,8,9,9,9,9,9,9,10,10,10,10,11,11,12,12,12,12,12, 13,13,14,14,14,14,15,15,15,15,15,16,16,16,16,16,16,17,17,17,17,18,18,18,18};
    public static final int[] roadFreeTypes = {4, 31};
    /**
     * drawnPopulation and drawnMoney start at -2 and drawnProgress at -1, while redrawHeader starts true, so the first
     * drawStatusBar call repaints every header part whatever the current values are.
     */
    public static int drawnPopulation = -2;
    public static int drawnMoney = -2;
    public static int drawnProgress = -1;
    public static boolean redrawHeader = true;
    public static int populationArrow;
    public static int moneyArrow;
    public static int populationBlink;
    public static int moneyBlink;
    public static int frameDivisor = 5;
    public static int playTicks = 0;
    public static int screenState;
    public static int selectedItem = -1;
    public static boolean isPaused = false;
    public static int cursorX3;
    public static int cameraX;
    public static int cameraY;
    public static int animTick;
    public static int bonus;
    public static int cursorX;
    public static int cursorY;
    public static int itemSize;
    public static boolean blocked;
    public static int pointerX;
    public static int pointerY;
    public static int moveSpeed = 2;
    public static int controlMode = 0;
    public static boolean goalsPending;
    public static int currentLevel;
    public static int savedLevel = -1;
    public static int[] indexBuffer;
    public static int[] stackBuffer;
    public static byte[] tileFlags;
    public static int[] levelReward;
    public static int[] levelRadius;
    public static int[] levelDamage;
    public static int[] influenceRadius;
    public static int[] landValuePercent;
    public static short[] commercialNeeds;
    public static short[] industrialNeeds;
    public static int[] levelPower;
    public static int[] levelSpeed;
    public static byte[] serviceCapacity;
    public static int levelCount;
    /**
     * Both arrays have 34 slots, one per index they are addressed by.
     */
    public static byte[] placedCount = new byte[34];
    public static byte[] itemEnabled = new byte[34];
    /**
     * Fixed pool of 80 zone blocks; zoneCount records how many are in use, and the title helpers
     * read failSlot and failCode from these entries.
     */
    public static CellTracker[] zones = new CellTracker[80];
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
    public static boolean refreshAllZones;
    public static int prevRoadEnd;
    public static int roadEnd;
    public static int stepDir;
    public static int linkedRegion = 1;
    public static short roadDir;
    public static int roadLength;
    public static int textPageStart;
    public static int canRightDown;
    public static int canRightUp;
    public static int canLeftDown;
    /**
     * Points at either infoBufferA or infoBufferB; updateInfoPages switches it from A to B when
     * B has more than one character.
     */
    public static StringBuffer infoBuffer = null;
    public static final StringBuffer infoBufferA = new StringBuffer();
    public static final StringBuffer infoBufferB = new StringBuffer();
    public static int messageId = 0;
    public static int adviceTextId;
    public static int waitTimer;
    public static int adviceFrame;
    public static int bubbleX = -73;
    public static int bubbleY = -78;
    public static int bubbleLine = 0;
    public static boolean bonusActive = false;
    public static int monthCount = 0;
    public static int funds;
    public static long pausedTotal;
    public static long pausedTime;
    /**
     * Fixed pool of 250 effect slots, with effectCount as the number in use.
     */
    public static Actor[] effects = new Actor[250];
    public static int effectCount = 0;
    public static byte groundLayer = 0;
    public static byte objectLayer = 2;
    public static final int[][] menuPages = {
        {68, 69, 70, 71, 72, 73, 74},
        {235, 239, 237, 234},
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
    public static boolean yesSelected = false;
    public static int regionWidth = 0;
    public static int regionHeight;
    public static int regionState;
    public static boolean regionVisible;
    public static int bonusTextCount;
    public static int[] bonusSlots;
    public static boolean bonusReady;
    public static int bonusCounter;
    public static boolean bonusShown;
    public static int bonusScore;
    public static int bonusStep = 0;
    public static boolean bonusPending;
    public static byte bonusKind = 0;
    public static boolean tutorialActive = false;
    public static int historyStart;
    public static int historyEnd;
    public static int historyCount;
    public static int[] historyValues;
    public static int tutorialStep;
    public static int historyMin;
    public static int historyMax;
    public static boolean historyFull;
    public static boolean hintActive = false;
    public static int hintX;
    public static int hintY;
    public static int hintDelay = 30;
    public static BitmapFont fontRenderer = null;
    public static BitmapFont menuFont = null;
    public static int scriptStep = 1;
    public static int scriptTimer;
    public static int bubbleState = 0;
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
    public static int nextLevelChoice;
    public static byte[] packedScript;
    public static int holdFrames;
    public static int prevKeysHeld;
    private static int pendingKeysUp;
    public static int resourceCount;
    public static int[] resourceOffsets;
    public static byte[][] resourceBlocks;
    /**
     * Each starts with a single outer slot whose inner array is still null.
     */
    public static byte[][] textBytes = new byte[1][];
    public static short[][] textEnds = new short[1][];
    public static boolean resourcesLoaded;
    public static int leftLabelId = 0;
    public static int rightLabelId = 0;
    public static Graphics backBuffer;
    public static Image frameImage;
    public static Graphics screenGraphics;
    public static long lastTick = 0L;
    public static boolean justShown = false;
    public static boolean soundOn;
    public static boolean needsRepaint;
    public static String recordStoreName = "NYtycoon";
    public static int bestLevel = 0;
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
    /**
     * Filled by collectVisibleEffects with the indices of effects to draw; only the first visibleCount
     * entries are valid.
     */
    public static short[] visibleEffects = new short[200];
    public static int mapCols;
    public static int mapHeight;
    public static int mapWidth;
    public static int mapHeight2;
    public static byte[] tileBytesA;
    public static byte[] tileBytesB;
    public static byte[] tileBytesC;
    public static boolean mapReady;
    public static int[][] menuScripts = {
        {24, 5, 6, 0, 3},
        {0, 131081, 11, 12, 18, 16, 15, 20, 0, 3},
        {0, 58, 59, 131132, 131133, 131134, 131135, 131136, 131137, 131138, 131139, 1, 3},
        {0, 17, 131584, 18, 16, 10, 20, 1, 3},
        {37, 5, 6, 1, 3},
        {38, 5, 6, 1, 3}
    };
    public static int[] nodeList;
    public static int listScript;
    public static int listCursor;
    public static int prevListCursor;
    public static int visibleNodes;
    public static int nodeDepth;
    public static int leftCommand;
    public static int[] savedStates = new int[8];
    public static int[] savedScripts = new int[8];
    public static int[] savedCursors = new int[8];
    public static int[] savedScrolls = new int[8];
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
    public static int[] typedKeys = {-1, -1, -1, -1, -1, -1};
    public static int listScroll = 0;
    public static int visibleRows = 0;
    public static boolean codeEntered;
    /**
     * Nine sound slots, all null until filled.
     */
    public static Sound[] sounds = new Sound[9];

    /**
     * Starting in screenState 0 means the first updateState tick goes to updateBootScreen; lastTick
     * holds the construction time and the new thread runs this canvas's run method.
     */
    public GameCanvas() {
        screenState = 0;
        lastTick = System.currentTimeMillis();
        new Thread(this).start();
    }

    // Draws the money/points header and the progress bar, then clips to the play area
    public static final void drawStatusBar(Graphics graphics) {
        // For adviceTextId 348–351 the header is left as it is and only the play-area clip is set.
        if (adviceTextId != 348 && adviceTextId != 349 && adviceTextId != 350 && adviceTextId != 351) {
            // Clip to the 96-pixel-wide header strip while the money field, points field and
            // progress bar are drawn.
            graphics.setClip(0, 0, 96, 65);
            // drawnMoney holds the money value drawn last frame, so the money field is repainted only
            // when funds changed or redrawHeader forces a full redraw.
            if (drawnMoney != funds || redrawHeader) {
                if (funds < 0) {
                    fontRenderer.setPaletteIndex(1);
                } else {
                    fontRenderer.setPaletteIndex(0);
                }
                graphics.setColor(WHITE);
                graphics.fillRect(0, 0, 48, 10);
                graphics.setColor(GREEN);
                graphics.drawLine(0, 9, 48, 9);
                fontRenderer.setPaletteIndex(0);
                fontRenderer.drawString("$ " + funds, 0, 1, 20);
            }
            // A change since the last frame starts a blink: moneyArrow 1 for a rise and 2 for a
            // drop, with moneyBlink restarted at 0.
            if (drawnMoney < funds) {
                moneyArrow = 1;
                moneyBlink = 0;
            } else if (drawnMoney > funds) {
                moneyArrow = 2;
                moneyBlink = 0;
            }
            if (moneyArrow == 1) {
                // Even counts draw the arrow and odd counts erase it; moneyBlink runs 0–10 over
                // 11 frames, so the arrow appears six times before moneyArrow returns to 0.
                if (moneyBlink % 2 == 0) {
                    drawArrow(graphics, 40, 1, true);
                } else {
                    graphics.setColor(16777215);
                    graphics.fillRect(37, 1, 8, 7);
                }
                ++moneyBlink;
                if (moneyBlink > 10) {
                    moneyArrow = 0;
                }
            } else if (moneyArrow == 2) {
                if (moneyBlink % 2 == 0) {
                    drawArrow(graphics, 40, 1, false);
                } else {
                    graphics.setColor(16777215);
                    graphics.fillRect(37, 1, 8, 7);
                }
                ++moneyBlink;
                if (moneyBlink > 10) {
                    moneyArrow = 0;
                }
            } else {
                graphics.setColor(16777215);
                graphics.fillRect(37, 1, 8, 7);
            }
            // Store the current money value so the next call can tell whether it changed.
            drawnMoney = funds;
            // drawnPopulation plays the same role for population that drawnMoney plays for
            // the money value.
            if (drawnPopulation != population || redrawHeader) {
                graphics.setColor(BLUE);
                graphics.fillRect(48, 0, 48, 10);
                graphics.setColor(GREEN);
                graphics.drawLine(48, 9, 96, 9);
                fontRenderer.setPaletteIndex(0);
                fontRenderer.drawString("P " + population, 50, 1, 20);
            }
            if (drawnPopulation < population) {
                populationArrow = 1;
                populationBlink = 0;
            } else if (drawnPopulation > population) {
                populationArrow = 2;
                populationBlink = 0;
            }
            if (populationArrow == 1) {
                if (populationBlink % 2 == 0) {
                    drawArrow(graphics, 88, 1, true);
                } else {
                    graphics.setColor(BLUE);
                    graphics.fillRect(85, 1, 8, 7);
                }
                ++populationBlink;
                // The points arrow stops once populationBlink exceeds 5, giving a six-frame blink with
                // the arrow shown three times, shorter than the money arrow.
                if (populationBlink > 5) {
                    populationArrow = 0;
                }
            } else if (populationArrow == 2) {
                if (populationBlink % 2 == 0) {
                    drawArrow(graphics, 88, 1, false);
                } else {
                    graphics.setColor(BLUE);
                    graphics.fillRect(85, 1, 8, 7);
                }
                ++populationBlink;
                if (populationBlink > 5) {
                    populationArrow = 0;
                }
            } else {
                graphics.setColor(BLUE);
                graphics.fillRect(85, 1, 8, 7);
            }
            drawnPopulation = population;
            if (drawnProgress != tickProgress || redrawHeader) {
                graphics.setColor(LIGHT_GREEN);
                graphics.fillRect(0, 10, 96, 3);
                graphics.setColor(YELLOW);
                // The yellow bar is tickProgress eighths of the 96-pixel width; tickProgress 4 gives 4
                // * 96 / 8 = 48 pixels and 8 fills the row.
                graphics.fillRect(0, 10, tickProgress * 96 / 8, 2);
                graphics.setColor(GREEN);
                graphics.drawLine(0, 12, 96, 12);
                // Remember the drawn tickProgress so the bar is redrawn only when it changes.
                drawnProgress = tickProgress;
            }
            // redrawHeader forces the redraw only once; after this call each part repaints only on a
            // change of its own value.
            redrawHeader = false;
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
     * Outside the tutorial the title is text 428 plus the actor's failSlot. In the tutorial goalChild
     * is taken in pairs (0–1, 2–3, 4–5, 6–7) to choose the offset 2, 4, 6 or 8 from currentGoal
     * passed to getGoalField; a stage of 8 or more leaves textId at 0.
     */
    public static final String getCityTitle(int index) {
        if (!tutorialActive) {
            return getText(428 + zones[index].failSlot);
        }
        int textId = 0;
        if (goalChild < 2) {
            textId = getGoalField(currentGoal + 2, 1);
        } else if (goalChild < 4) {
            textId = getGoalField(currentGoal + 4, 1);
        } else if (goalChild < 6) {
            textId = getGoalField(currentGoal + 6, 1);
        } else if (goalChild < 8) {
            textId = getGoalField(currentGoal + 8, 1);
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
        if (zones[index].failCode < 0) return "";
        switch(zones[index].failCode) {
            case 35: return getText(123);
            case 36: return getText(125);
            case 37: return getText(124);
            case 38: return getText(129);
            case 39: return getText(130);
            case 40: return getText(131);
            case 41: return getText(126);
            case 42: return getText(127);
            default: return getText(39) + " " + getLabelText(zones[index].failCode);
        }
    }

    /**
     * Index 0 maps to text 234; positive indexes skip three entries, so 1 maps to 234 + 1 + 3 =
     * 238. Negative indexes are used without the shift.
     */
    public static final String getLabelText(int idx) {
        if (idx > 0) idx = idx + 3;
        return getText(234 + idx);
    }

    /**
     * Each branch is chosen by screenState and returns on its own, so one tick runs exactly one
     * screen handler; values with no branch here (such as 10 or 12–15) do nothing for that tick.
     */
    public final void updateState() {
        switch (screenState) {
            case 0 -> updateBootScreen();
            case 1 -> loadStageStep();
            case 2 -> updateTitleScreen();
            case 3 -> {
                prepareRound();
                // Camera clamping runs after prepareRound and before updateCamera, so the first
                // camera update uses the clamped cameraX and cameraY.
                clampCamera(cameraX, cameraY);
                updateCamera();
            }
            case 4 -> {
                updateInput();
                if (controlMode == 0) {
                    // The cursor moves only while controlMode is 0; the rest of the gameplay tick
                    // runs in every mode.
                    updateHover();
                }
                updateView();
                updateEconomy();
                updateCamera();
                refreshBlocks(false);
                updateEffects();
                updateTutorial();
                checkGoalTrigger(4);
                // playTicks counts gameplay ticks and advances only in state 4.
                playTicks++;
            }
            case 5 -> {
                if ((keyState & 0x14020) != 0) {
                    changeState(STATE_GAME);
                    return;
                }
            }
            case 6 -> {
                if ((keyState & 0x14020) != 0) {
                    changeState(STATE_GAME);
                    return;
                }
                // The second key mask saves the current script with pushMenu, then switches to
                // state 18 and loads node script 3, 1.
                if ((keyState & 0x810000) != 0) {
                    pushMenu();
                    changeState(18);
                    loadMenuScript(3, 1);
                    return;
                }
            }
            case 7 -> updateAdvisor();
            case 8 -> {
                // controlMode is reset to 0 before loadLevelStep, so the cursor update runs again
                // when gameplay resumes.
                controlMode = 0;
                loadLevelStep();
            }
            case 9 -> unloadLevelStep();
            case 11 -> updateBuildMenu();
            case 16 -> updateGoalsPanel();
            case 17, 18 -> updateListMenu();
            case 19 -> completeLevel();
            case 20 -> updateInfoPages();
            case 21 -> updateDemolishChoice();
            case 22 -> updateSoundPrompt();
            case 23 -> updateCredits();
            case 24 -> updateSoundOption();
            case 25 -> updateHelpPage();
            case 26 -> updateNextLevelPrompt();
            default -> {
            }
        }
    }

    /**
     * The message has two pages: the first confirm moves from infoBufferA to infoBufferB when B
     * holds more than one character, and the next confirm returns to gameplay.
     */
    public static final void updateInfoPages() {
        if ((keyState & 0x14020) != 0) {
            if (infoBuffer == infoBufferA && infoBufferB.length() > 1) {
                infoBuffer = infoBufferB;
                return;
            }
            changeState(STATE_GAME);
        }
    }

    /**
     * The confirm mask ends the choice: with yesSelected set and currentLevel non-zero it plays
     * sound 3, calls demolishAtCursor and clears yesSelected before returning to gameplay. The other
     * two masks set or clear yesSelected and request a redraw.
     */
    public static final void updateDemolishChoice() {
        if ((keyState & 0x14020) != 0) {
            if (yesSelected) {
                if (currentLevel == 0) {
                    changeState(STATE_GAME);
                    return;
                }
                playSound(3, 1);
                demolishAtCursor();
                yesSelected = false;
                changeState(STATE_GAME);
            } else {
                changeState(STATE_GAME);
            }
        }
        if ((keyState & 0x14020) != 0 || (keyState & 0x408000) != 0) {
            changeState(STATE_GAME);
        } else if ((keyState & 0x1010) != 0) {
            yesSelected = true;
            needsRedraw = true;
        } else if ((keyState & 0x2040) != 0) {
            yesSelected = false;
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

    /*
     * Keeps a tile map, cursor, camera and placement state in static fields and drives them from key
     * codes on a full-screen canvas. setTile is the single write path for the map: it keeps the
     * objects drawn on each cell in step with the stored code, and tileCode and tileCategory convert
     * between category/index pairs and codes. Pointer pixels are snapped to diamond-grid cells by
     * setTargetCell. updateInput routes keys to cursor movement and then to handleAction, whose
     * behaviour depends on controlMode. updateView eases or follows the camera, and loadStageStep
     * loads resources one stage per call. initLevel must run before setTile, because it sizes the map
     * arrays.
     */
	public static int TILE_FLAG_512 = 512;
	public static int TILE_FLAG_1024 = 1024;
	// set on the cells of a multi-cell object that are not its anchor
	public static int TILE_PART_FLAG = 2048;
	public static int TILE_FLAG_4096 = 4096;
	public static int TILE_FLAG_8192 = 8192;
	/**
	 * Covers every flag bit, so a stored code with these bits removed leaves the base code that
	 * the category ranges test.
	 */
	public static int TILE_FLAG_MASK = TILE_FLAG_512 | TILE_FLAG_1024 | TILE_PART_FLAG | TILE_FLAG_4096 | TILE_FLAG_8192;
	public static int EDGE_UPPER = 1;
	public static int EDGE_LOWER = 2;
	/**
	 * Passed as the edges argument of drawDiamondEdges to draw both halves of the diamond.
	 */
	public static int EDGE_BOTH = EDGE_UPPER | EDGE_LOWER;
	public static final int[] LEVEL_THRESHOLDS = {1650, 2125, 2706, 3808, 5000, 6000};
	public static final int[] LEVEL_UPPER_STEPS = {50, 75, 100, 150, 175, 200};
	public static final int[] LEVEL_LOWER_STEPS = {25, 50, 75, 100, 150, 175};
	public static final int[] LEVEL_BASE_AMOUNTS = {1000, 1100, 1200, 1300, 1400, 1500};
	public static final byte[] ITEM_GROUPS = {1, 1, 1, 2, 2, 3, 3, 4, 4, 4, 4, 5, 5, 5, 3, 3, 6, 6, 6, 6};
	public static int[] VALUE_TABLE;
	public static int stateIndex;
	public static int stateValue;
	public static int stateLimit;
	public static int stateOffset;
	public static boolean stateFlag;
	public static int stateCount;
	/**
	 * Indexed by cell >> 1, so cells 2k and 2k+1 read and write the same entry; it holds boardSize
	 * / 2 codes.
	 */
	public static short[] tileData;
	public static int scrollMode;
	public static int scrollTargetX;
	public static int scrollTargetY;
	public static boolean placementBlocked;
	public static int[] extraValues;
	public static byte[] digitFlags;
	public static int[] markValues;
	public static int roundCount;
	public static int scoreTimer;
	public static int incomeValue;
	public static int expenseValue;
	public static int loadedCount;
	public static int tickCount;
	public static boolean optionFlag;
	public static short[] stepData;
	public static short[][] layerData;
	public static boolean freePlacement;

	// stores a tile code and keeps the objects bound to the cell in step with it
	public static final void setTile(int cell, short code) {
		// Rewriting the same code returns here, so objects are not rebuilt and no area is
		// invalidated.
		if (tileData[cell >> 1] == code) {
			return;
		}
		short oldCode;
		short oldCategory = tileCategory(oldCode = tileData[cell >> 1]);
		short newCategory = tileCategory(code);
		if (oldCode != 0) {
			// The old drawing is invalidated when the cell is cleared, changes category or becomes
			// a part cell; a same-category change keeps its object and updates it further down.
			if (code == 0 || oldCategory != newCategory || (code & TILE_PART_FLAG) != 0) {
				removeEffectsAt(cell);
			}
			// The footprint edge comes from the old base code: 1 cell, 2 for a two-by-two code, 3
			// for a three-by-three code.
			int size = 1;
			short oldBase;
			if (isTwoByTwo(oldBase = stripFlags(oldCode))) {
				size = 2;
			} else if (isThreeByThree(oldBase)) {
				size = 3;
			}
			if (size != 1) {
				int anchor = cell;
				if ((oldCode & TILE_PART_FLAG) != 0) {
					// A part cell is not the anchor, so the anchor is searched from the cell's
					// pixel position; -1 means none was found and nothing is cleared.
					anchor = findAnchor(cell % mapWidth << 3, cell / mapWidth << 2, size, oldBase);
				}
				if (anchor != -1) {
					if (anchor != cell) {
						removeEffectsAt(anchor);
					}
					int anchorCol = anchor % mapWidth;
					int anchorRow = anchor / mapWidth;
					// clear every cell covered by the old object
					for (int dx = 0; dx < size; dx++) {
						for (int dy = 0; dy < size; dy++) {
							int index;
							// Steps across the diamond footprint, with cells above the anchor. For
							// size 2 and an anchor at column 5, row 10, the cleared cells are
							// (5,10), (6,9), (4,9) and (5,8). Indices outside 0..boardSize-1 are
							// skipped.
							if ((index = (anchorRow - dx - dy) * mapWidth + (anchorCol + dx - dy)) >= 0 && boardSize > index) {
								tileData[index >> 1] = 0;
							}
						}
					}
				}
			}
		}
		// Written after the footprint is cleared, so this cell ends up holding the new code even
		// though the loop zeroed it.
		tileData[cell >> 1] = code;
		if (code == 0) {
			return;
		}
		// During a tutorial step, placing the expected item (history slot 2) on the expected cell
		// (slot 3), in a step of kind 2 or 3, reports action 4.
		if (tutorialActive && !isSpecialTile(code) && tutorialStep >= 0 && tutorialStep < tutorialLength
				&& cell == getTutorialField(3) && selectedItem == getTutorialField(2)
				&& (getTutorialField(0) == 2 || getTutorialField(0) == 3)) {
			runTutorialCommand(4);
		}
		// Part cells store only their code; their object belongs to the anchor.
		if ((code & TILE_PART_FLAG) != 0) {
			return;
		}
		short base = stripFlags(code);
		int shift = 0;
		if (isTwoByTwo(base)) {
			shift = 8;
		} else if (isThreeByThree(base)) {
			shift = 8;
		}
		// Object position is the cell's pixel corner (8 px per column, 4 px per row), moved 8 px
		// down and 8 px left for multi-cell codes.
		int objectX = (cell % mapWidth << 3) - shift;
		int objectY = (cell / mapWidth << 2) + 8;
		short frame = -1;
		switch (newCategory) {
			// Cases fall through on purpose. Frame -1 marks "not yet set", so a frame computed in
			// an earlier case is not overwritten. The frame is the base minus the category's first
			// code, the inverse of tileCode; for example, code 68 in category 1 gives frame 3.
			case 0:
				frame = (short) (base - 47);
			case 1:
				if (frame == -1) {
					frame = (short) (base - 65);
				}
			case 2:
				{
					if (frame == -1) {
						frame = (short) (base - 137);
					}
					// A cell that was empty or held another category gets a new object. Otherwise
					// the existing object bound to the cell is moved and re-framed. The area is
					// invalidated before and after the change so both positions are repainted.
					if (oldCode == 0 || oldCategory != newCategory) {
						new Actor(1, new short[]{frame}, newCategory, objectX, objectY, cell);
						return;
					}
					int objectIndex;
					if ((objectIndex = findEffectIndex(cell)) != -1) {
						markDirtyArea(effects[objectIndex].x,
								effects[objectIndex].y - effects[objectIndex].sprite.getFrameHeight(effects[objectIndex].frame),
								effects[objectIndex].sprite.getFrameWidth(effects[objectIndex].frame),
								effects[objectIndex].sprite.getFrameHeight(effects[objectIndex].frame));
						effects[objectIndex].look = (byte) frame;
						effects[objectIndex].frame = (byte) frame;
						// This offset is chosen separately from shift above: 16 for three-by-three
						// codes.
						int offset = 0;
						if (isTwoByTwo(base)) {
							offset = 8;
						} else if (isThreeByThree(base)) {
							offset = 16;
						}
						short newX = (short) ((cell % mapWidth << 3) - offset);
						short newY = (short) ((cell / mapWidth << 2) + 8);
						effects[objectIndex].x = newX;
						effects[objectIndex].y = newY;
						markDirtyArea(effects[objectIndex].x,
								effects[objectIndex].y - effects[objectIndex].sprite.getFrameHeight(effects[objectIndex].frame),
								effects[objectIndex].sprite.getFrameWidth(effects[objectIndex].frame),
								effects[objectIndex].sprite.getFrameHeight(effects[objectIndex].frame));
						return;
					}
					break;
				}
			case 3:
				frame = (short) (base - 148);
			case 4:
				if (frame == -1) {
					frame = (short) (base - 155);
				}
			case 5:
				if (frame == -1) {
					frame = (short) (base - 162);
				}
				new Actor(1, new short[]{frame}, newCategory, objectX, objectY, cell);
				return;
			case 6:
				{
					short frameIndex = (short) (base - 1);
					// In game state 8 the owner map, neighbour clearing and applyAll are skipped,
					// and only the object is created or updated.
					if (screenState != 8) {
						cellRoadRegions[cell >> 1] = newestRegion;
						mergeNeighbourRegions(cell);
						applyAll(false);
					}
					// Same category: only the frame is updated, and the position stays as it was.
					if (oldCode != 0 && oldCategory == newCategory) {
						int objectIndex;
						if ((objectIndex = findEffectIndex(cell)) == -1) {
							return;
						}
						effects[objectIndex].look = (byte) frameIndex;
						effects[objectIndex].frame = (byte) frameIndex;
						return;
					}
					new Actor(9, new short[]{frameIndex}, newCategory, objectX, objectY, cell);
					return;
				}
			case 7:
				{
					// Replacing one category-7 code with another keeps the existing object
					// unchanged.
					if (oldCode != 0 && oldCategory == 7) {
						break;
					}
					// The kind is not the base minus a start code: 17, 18, 19, 38, 39 and 40 map
					// to 1, 3, 2, 4, 6 and 5, and any other base maps to 0.
					int kind = 0;
					switch (base) {
						case 17:
							kind = 1;
							break;
						case 18:
							kind = 3;
							break;
						case 19:
							kind = 2;
							break;
						case 38:
							kind = 4;
							break;
						case 39:
							kind = 6;
							break;
						case 40:
							kind = 5;
							break;
						default:
							break;
					}
					new Actor(3, new short[]{(short) kind}, 7, objectX, objectY, cell);
					return;
				}
			case 8:
				{
					int kind = 0;
					if (base == 45) {
						kind = 1;
					} else if (base == 46) {
						kind = 2;
					}
					new Actor(4, new short[]{(short) kind}, 8, objectX, objectY, cell);
					break;
				}
			default:
				break;
		}
	}

	public static final boolean isRoadTile(short code) {
		short base = stripFlags(code);
		// The same 1..16 range that tileCategory reports as category 6.
		if (1 <= base && base <= 16) {
			return true;
		}
		return false;
	}

	// builds a tile code from a category and an index within it
	public static final short tileCode(int category, short index) {
		// Inverse of tileCategory for categories 0 to 6. Category 7 and above, or a negative
		// index, yields -1. The upper end of the index is not checked, so callers must keep it
		// inside the category's range.
		if (category >= 0 && category <= 22 && index >= 0) {
			switch (category) {
				case 0:
					return (short) (index + 47);
				case 1:
					return (short) (index + 65);
				case 2:
					return (short) (index + 137);
				case 3:
					return (short) (index + 148);
				case 4:
					return (short) (index + 155);
				case 5:
					return (short) (index + 162);
				case 6:
					return (short) (index + 1);
				default:
					return -1;
			}
		}
		return -1;
	}

	public static final short tileCategory(short code) {
		// Part cells have no category, which is why setTile treats them apart. Code 0, and bases
		// 41 to 46, also return -1.
		if ((code & TILE_PART_FLAG) != 0) {
			return -1;
		}
		short base = stripFlags(code);
		if (1 <= base && base <= 16) {
			return 6;
		}
		if (47 <= base && base <= 64) {
			return 0;
		}
		if (65 <= base && base <= 136) {
			return 1;
		}
		if (137 <= base && base <= 147) {
			return 2;
		}
		if (148 <= base && base <= 154) {
			return 3;
		}
		if (155 <= base && base <= 161) {
			return 4;
		}
		if (162 <= base && base <= 164) {
			return 5;
		}
		// Checked last; it only matters for bases 17 to 40, which no earlier range covers.
		if (base >= 17 && base <= 40) {
			return 7;
		}
		return -1;
	}

	public static final void setTargetCell(int targetX, int targetY) {
		targetX -= 8; // align with tile center
		// isometric to cell coords
		int posAug = targetY + (targetX >> 1);
		int posAdj = targetY - (targetX >> 1);
		int cellAug = posAug - (posAug & 7);
		int cellAdj = posAdj - (posAdj & 7);
		// Both sums are floored to multiples of 8, so the result lands on the 8 by 4 cell grid.
		// For example, target (40, 30) becomes x 32, sums 46 and 14, floored to 40 and 8, giving
		// cell pixel (32, 24).
		int cellX = cellAug - cellAdj;
		int cellY = cellAug + cellAdj >> 1;
		// Positions left of the map or in its first row are ignored, and the cursor keeps its last
		// cell.
		if (cellX >= 0 && cellY >= 4) {
			cursorX = cellX;
			cursorY = cellY;
			cursorCell = pixelToIndex(cursorX, cursorY);
			return;
		}
	}

	public static final void movePointer() {
		boolean moved = false;
		// Each mask combines two key bits for one screen direction; the movement uses the speed
		// from before this frame's increase.
		if ((keysHeld & 0x404) != 0) {
			moved = true;
			pointerY -= moveSpeed;
		}
		if ((keysHeld & 0x900) != 0) {
			moved = true;
			pointerY += moveSpeed;
		}
		if ((keysHeld & 0x1010) != 0) {
			moved = true;
			pointerX -= moveSpeed;
		}
		if ((keysHeld & 0x2040) != 0) {
			moved = true;
			pointerX += moveSpeed;
		}

		// Diagonal keys move 4 px across and 2 px vertically, following the 2:1 slope of the
		// isometric grid.
		if ((keysHeld & (1 << 1)) != 0) {
			moved = true;
			pointerY -= 2;
			pointerX -= 4;
		}
		if ((keysHeld & (1 << 3)) != 0) {
			moved = true;
			pointerY -= 2;
			pointerX += 4;
		}
		if ((keysHeld & (1 << 7)) != 0) {
			moved = true;
			pointerY += 2;
			pointerX -= 4;
		}
		if ((keysHeld & (1 << 9)) != 0) {
			moved = true;
			pointerY += 2;
			pointerX += 4;
		}
		// Holding any key raises the speed by one per frame, from 2 up to 5; releasing all keys
		// drops it back to 2.
		if (!moved) { // reset speed
			moveSpeed = 2;
		} else if (++moveSpeed > 5) { // increase speed
			moveSpeed = 5;
		}
		// Keeps the pointer at least 4 px in from the left and right map edges and 2 px in from
		// the top and bottom, measured with mapWidth for width and mapHeight2 for height.
		pointerX = clampValue(pointerX, 4, (mapWidth << 3) - (4 + 1));
		pointerY = clampValue(pointerY, 2, (mapHeight2 << 2) - (2 + 1));
		// apply pos
		setTargetCell(pointerX, pointerY);
	}

	public static final void stepRoadCursor() {
		// Cell-by-cell movement runs only when no item is selected.
		if (selectedItem != 0) {
			return;
		}
		stepDir = -1;
		if ((keysHeld & 0x40c) != 0) {
			if (!acceptRoadStep((short) 0)) {
				return;
			}
			stepDir = 0;
			cursorX += 8;
			cursorY -= 4;
		} else if ((keysHeld & 0x980) != 0) {
			if (!acceptRoadStep((short) 2)) {
				return;
			}
			stepDir = 2;
			cursorY += 4;
			cursorX -= 8;
		} else if ((keysHeld & 0x2240) != 0) {
			if (!acceptRoadStep((short) 1)) {
				return;
			}
			stepDir = 1;
			cursorY += 4;
			cursorX += 8;
		}
		if ((keysHeld & 0x1012) != 0) {
			// When acceptRoadStep refuses a step the method returns at once, so the pointer and
			// updateRoadPath are left untouched.
			if (!acceptRoadStep((short) 3)) {
				return;
			}
			stepDir = 3;
			cursorY -= 4;
			cursorX -= 8;
		}
		// refresh pointer
		pointerX = cursorX + 8;
		// The +8 undoes the -8 that setTargetCell applies, so the pointer sits over the cursor
		// cell.
		pointerY = cursorY;
		updateRoadPath();
	}

	public static final void drawPointer(Graphics graphics) {
		int screenX = pointerX - cameraX;
		int screenY = pointerY + 13 - cameraY;
		sprites[12].drawFrame(22, screenX, screenY, 0);
	}

	public static final void drawCursor(Graphics g) {
		int px = cursorX - cameraX + 8 + 1;
		int py = cursorY - cameraY + 13 + 4;
		// Recomputed on every draw, so placementBlocked always matches the last frame drawn. Mode
		// 0 shows blocked placement and mode 1 shows free placement.
		placementBlocked = !canPlaceAt(cursorX, cursorY, itemSize);
		if (placementBlocked) {
			sprites[13].setPaletteIndex(0);
		} else {
			sprites[13].setPaletteIndex(1);
		}
		// Orientations 4 and 0 draw only a marker frame; the others also outline the item's
		// footprint.
		if (itemSize == 4) {
			sprites[13].drawFrame(0, px, py, 0);
			return;
		}
		if (itemSize == 0) {
			if (anchor == 2) {
				sprites[13].drawFrame(1, px, py, 0);
				return;
			}
			sprites[13].drawFrame(2, px, py, 0);
			return;
		}
		sprites[13].drawFrame(itemSize - 1, px, py, 0);
		// The outline is a diamond with a half-width of 16 px and a half-height of 8 px per unit
		// of item size; for example, size 2 spans 64 by 32 px around the cursor.
		int size = influenceRadius[selectedItem];
		int leftX = px - size * 16;
		int leftY = py;
		int rightX = px + size * 16;
		int rightY = py;
		int topX = px;
		int topY = py - size * 8;
		int bottomX = px;
		int bottomY = py + size * 8;
		// Red on frames divisible by frameDivisor, yellow otherwise; frameDivisor must not be zero.
		if (frameNumber % frameDivisor == 0) {
			g.setColor(0xff0000);
		} else {
			g.setColor(0xffff00);
		}
		// draw selection outline
		g.drawLine(leftX, leftY, topX, topY);
		g.drawLine(topX, topY, rightX, rightY);
		g.drawLine(rightX, rightY, bottomX, bottomY);
		g.drawLine(bottomX, bottomY, leftX, leftY);
	}

	public static final void scrollToCell(int cell) {
		// The target is the cell's pixel corner; mode 1 then makes updateView ease the pointer
		// there.
		scrollTargetX = cell % mapWidth << 3;
		scrollTargetY = cell / mapWidth << 2;
		setScrollMode(1);
	}

	public static final void setScrollMode(int mode) {
		scrollMode = mode;
	}

	public static final void updateView() {
		// Both paths end with the camera clamped, whether or not easing is in progress.
		if (scrollMode == 1) {
			easeView();
		} else {
			followPointer();
		}
		clampCamera(cameraX, cameraY);
	}

	public static final void easeView() {
		// ease position
		pointerX += (scrollTargetX - pointerX) / 2;
		// Each frame halves the remaining distance, with truncation: 40 becomes 20, 10, 5, 3, 2
		// and then 1.
		pointerY += (scrollTargetY - pointerY) / 2;
		followPointer();
		// Below 2 px on both axes, easing ends. The cursor snaps to the reached cell and the score
		// timer restarts.
		if (Math.abs(scrollTargetX - pointerX) < 2 && Math.abs(scrollTargetY - pointerY) < 2) {
			setScrollMode(0);
			setTargetCell(pointerX, pointerY);
			cursorCell = pixelToIndex(cursorX, cursorY);
			resetScoreTimer();
			return;
		}
	}

	public static final void followPointer() {
		// follow the pointer, then clamp to the map
		cameraX += (pointerX - (cameraX + 48)) / 8;
		cameraY += (pointerY - (cameraY + 19)) / 8;
		// The camera moves an eighth of the gap between the pointer and a point 48 by 19 px into
		// the view. For example, with the pointer at 200 and the camera at 100, it moves 6 px. It
		// is then kept inside the map minus the 96 by 52 px view.
		cameraX = clampValue(cameraX, 0, (mapWidth << 3) - 96 - 1);
		cameraY = clampValue(cameraY, 0, (mapHeight2 << 2) - 52 - 1);
	}

	private void updateInput() {
		// Keys are ignored while the view is easing to a target.
		if (scrollMode == 1) {
			return;
		}
		// Key bits in blockedKeys are removed from both codes.
		if (hintActive) {
			keysHeld &= ~blockedKeys;
			keyState &= ~blockedKeys;
		}
		if (tutorialActive && tutorialMode == 8) {
			return;
		}
		if (controlMode != 2) {
			movePointer();
		} else {
			stepRoadCursor();
		}
		// Only one action runs per frame, in order of priority: act, open the script state, then
		// cancel.
		if ((keyState & 0x4020) != 0) {
			handleAction();
		} else if ((keyState & 0x810000) != 0) {
			pushMenu();
			changeState(18);
			loadMenuScript(3, 1);
		} else if ((keyState & 0x408000) != 0) {
			// Cancel from mode 0 enters state 16 only once goalsPending is set. From other modes
			// it drops a road's path arrows (effect group 7), then resets the selection.
			if (controlMode == 0) {
				if (goalsPending) {
					changeState(16);
				}
			} else {
				if (selectedItem == 0) {
					removeEffectsInState(7);
				}
				endPlacement(true);
			}
		}
		cursorCell = pixelToIndex(cursorX, cursorY);
	}

	public static final void handleAction() {
		if (tutorialActive && tutorialMode == 8) {
			return;
		}
		if (controlMode == 1) {
			if (tutorialActive && tutorialMode == 8) {
				return;
			}
			int selectedType = selectedItem;
			// In a tutorial step of kind 2, the item must go exactly at the region origin.
			if (tutorialActive && getTutorialField(0) == 2 && (cursorX != stepTargetX || cursorY != stepTargetY)) {
				return;
			}
			if (tutorialActive && getGoalField(currentGoal + goalChild, 6) == 1) {
				goalChild++;
			}
			if (!canPlaceAt(cursorX, cursorY, itemSize)) {
				showPlacementRefused();
				return;
			}
			// On level 0 outside a random city, items can be placed only at tutorial actions 2,
			// 4, 6 and 8.
			if (currentLevel == 0 && !randomMode && goalChild != 2 && goalChild != 4
					&& goalChild != 6 && goalChild != 8) {
				showPlacementRefused();
				return;
			}
			// Outer region test: the cursor must lie within 6 px of the region, which is history
			// slot 5 times 16 px wide and slot 6 times 8 px high. For example, stepTargetX 100 with
			// slot 5 equal to 3 allows 94 to 154. Tutorial action 4 skips this test.
			if (markerVisible && goalChild != 4 && (cursorX < stepTargetX - 6 || cursorX > stepTargetX + getTutorialField(5) * 16 + 6
					|| cursorY < stepTargetY - 6 || cursorY > stepTargetY + getTutorialField(6) * 8 + 6)) {
				showPlacementRefused();
				return;
			}
			// Inner test, always applied when the region is locked: with the example above, x must
			// be between 100 and 138.
			if (markerVisible && (cursorX < stepTargetX || cursorX > stepTargetX + getTutorialField(5) * 16 - 10
					|| cursorY < stepTargetY || cursorY > stepTargetY + getTutorialField(6) * 8 - 6)) {
				showPlacementRefused();
				return;
			}
			if (selectedItem == 0) {
				startRoad();
				stepDir = -1;
				controlMode = 2;
			} else {
				int item;
				// Codes 17, 18 and 19 go through tryPlaceBlock; every other item goes through
				// placeItem with the selected item number captured before placement.
				if ((item = indexToCode(selectedItem)) != 17 && item != 19 && item != 18) {
					placeItem(itemSize, item, selectedType);
				} else {
					tryPlaceBlock(item);
				}
				controlMode = 0;
			}
			refreshAllZones = true;
			playSound(2, 1);
			return;
		}
		// In move mode the action key plays the move and updates the neighbouring blocks.
		if (controlMode == 2) {
			buildRoad();
			updateBlockNeighbors();
			return;
		}

		short current = tileData[cursorCell >> 1];
		// outside the locked region nothing can be picked
		if (markerVisible && (cursorX < stepTargetX - 6 || cursorX > stepTargetX + getTutorialField(5) * 16 + 6
				|| cursorY < stepTargetY - 6 || cursorY > stepTargetY + getTutorialField(6) * 8 + 6)) {
			return;
		}
		// A tile can be picked unless its raw code is 20 to 37. The four surrounding cells must be
		// free, or the code must be 0, 1 to 19, or a flagged value above 37.
		if ((current < 20 || current > 37)
				&& (isFreeBlock(cursorX >> 3, cursorY >> 2) || current >= 1 && current <= 16 || current == 17
						|| current == 18 || current == 19 || current == 0)) {
			if (markerVisible && isCursorOccupied()) {
				int item = codeToIndex(stripFlags(tileData[cursorCell >> 1]));
				if (getTutorialField(2) != item) {
					return;
				}
			}
			short current2;
			int item;
			// Bit 0x20000 of menuPages[8][1] is cleared for ordinary items on levels above 0. It
			// is set for items 5, 7, 16, 20, 24, 25 and 31, for road codes, and on level 0.
			if ((item = codeToIndex(current2 = stripFlags(tileData[cursorCell >> 1]))) != 25 && item != 24
					&& item != 7 && item != 20 && item != 5 && item != 16 && currentLevel != 0 && item != 31
					&& !isRoadCode(current2)) {
				menuPages[8][1] &= ~0x20000;
			} else {
				menuPages[8][1] |= 0x20000;
			}
			pendingRefresh = false;
			changeState(11);
			needsRedraw = true;
		}
	}

	// draws the upper and/or lower edges of a diamond around a footprint
	public static final void drawDiamondEdges(Graphics g, int x, int y, int color, int size, int inset, int edges) {
		g.setColor(color);
		// left is the left corner. The half-width is size times 8 plus twice inset, and the
		// half-height is size times 4 plus inset. For example, size 2 and inset 1 give
		// a diamond from x-3 to x+34, 9 px above and below y.
		int left = x - (inset << 1);
		int halfWidth = (size * 16 >> 1) + (inset << 1);
		int halfHeight = (size * 8 >> 1) + inset;
		if ((edges & EDGE_UPPER) != 0) {
			g.drawLine(left - 1, y, left + halfWidth, y - halfHeight);
			g.drawLine(left + halfWidth, y - halfHeight, left + (halfWidth << 1), y);
		}
		// The lower half also adds 3 px ticks rising inward at both ends.
		if ((edges & EDGE_LOWER) != 0) {
			g.drawLine(left - 1, y, left + halfWidth, y + halfHeight);
			g.drawLine(left + halfWidth, y + halfHeight, left + (halfWidth << 1), y);
			g.drawLine(left - 1, y, left - 1 + 3, y - 1);
			g.drawLine(left + (halfWidth << 1), y, left + (halfWidth << 1) - 3, y - 1);
		}
	}

	public static final void resetScoreTimer() {
		scoreTimer = 0;
	}

	// loads one step of resources per call
	public static final void loadStageStep() {
		// Stages 8 and 9 do nothing. Stage 2 is the only call to loadResources for stages 2 to 5,
		// and stage 5 is the only one of them that calls finishLoad, so these stages must stay in
		// this order.
		switch (loadStep) {
			case 0:
				loadAllSounds();
				loadResources("/region", -1);
				loadSprite(0, 0);
				loadSprite(1, 1);
				loadSprite(2, 2);
				loadSprite(3, 6);
				finishLoad();
				break;
			case 1:
				loadResources("/nonRegion", -1);
				loadSprite(1, 4);
				loadSprite(2, 5);
				loadSprite(0, 3);
				finishLoad();
				break;
			case 2:
				loadResources("/cs", -1);
				loadSprite(0, 9);
				loadSprite(1, 10);
				loadSprite(2, 11);
				break;
			case 3:
				loadSprite(3, 12);
				loadSprite(8, 15);
				break;
			case 4:
				loadSprite(4, 13);
				break;
			case 5:
				loadSprite(9, 18);
				loadSprite(5, 7);
				loadSprite(6, 8);
				finishLoad();
				break;
			case 6:
				loadLevelData();
				break;
			case 7:
				loadMenuSprites();
				break;
			default:
				break;
		}
		// loadStep is increased after this test, so state 2 is entered on the eleventh call.
		if (loadStep == 10) {
			changeState(2);
		}
		loadStep++;
	}

	public static final void loadMenuSprites() {
		// The same resource is opened twice with arguments 2 and 4, and each opening is closed
		// with finishLoad before the next.
		loadResources("/menu", 2);
		loadSprite(1, 20);
		finishLoad();
		loadResources("/menu", 4);
		loadSprite(2, 21);
		finishLoad();
	}

	// A new level starts in month 0 of the first year (the panel shows 2007 + monthCount / 12).
	public static final void resetCounters() {
		monthCount = 0;
	}

	public static final void initLevel(int level) {
		tickStart = 0L;
		pausedTotal = 0L;
		pausedTime = 0L;
		tickProgress = 0;
		resetCounters();
		// Funds are 100000 while loadLevel runs; every branch below then sets them to 10000,
		// whatever the level.
		funds = 100000;
		markerVisible = false;
		hintActive = false;
		playTicks = 0;
		loadLevel(level);
		if (level == 0) {
			funds = 10000;
		} else if (level == 1) {
			funds = 10000;
		} else if (level == 2) {
			funds = 10000;
		} else if (level == 3) {
			funds = 10000;
		} else {
			funds = 10000;
		}
		maxLandValue = 1500;
		roundCount = 1;
		// Allocated after loadLevel, so the arrays are sized from whatever boardSize holds at that
		// point, one entry per pair of cells.
		tileData = new short[boardSize >> 1];
		cellRoadRegions = new byte[boardSize >> 1];
		newestRegion = 0;
		zoneCount = 0;
		fillEnabled(currentLevel);
		// Slot 1 of each entry starts at 1500, the same value as maxLandValue, and slot 0 starts
		// at -1.
		cellMarks = new short[(boardSize >> 1) * 3];
		for (int index = 0; index < boardSize >> 1; index++) {
			cellMarks[index * 3 + 1] = 1500;
			cellMarks[index * 3 + 0] = -1;
		}
		// 34 history bytes per tileData entry.
		cellCounts = new byte[(boardSize >> 1) * 34];
		capacityLeft = new byte[boardSize >> 1];
	}

	public static final void convertTileData() {
		// Clears entries 94 to 99 of all three entry arrays, which must therefore have at least
		// 100 entries.
		for (int slot = 0; slot < 6; slot++) {
			int index = 95 + slot - 1;
			industrialNeeds[index] = 0;
			residentialNeeds[index] = 0;
			commercialNeeds[index] = 0;
		}
	}

    /*
     * Keeps the whole board of a tile-based building game in static arrays. It loads and unloads a
     * level one step per call, reads per-type tables for 34 building types from bundled resources, and
     * turns map tiles into a finer grid of blocked cells. It also checks and places buildings whose
     * effects spread to nearby cells. Each map tile splits into 2x2 grid cells, and each cell covers 8
     * pixels across and 4 pixels down. Many per-cell arrays are indexed by cell >> 1, so two
     * consecutive cell indices share one entry. Grid queries read the frame flags of sprites[19], so
     * they need that sprite and the level tables loaded first.
     */
    public static boolean busy;
    public static boolean cursorVisible;
    /**
     * Shared progress counter for loadLevelStep and unloadLevelStep; every call advances it by one, and
     * drawLoading sizes its bar from it.
     */
    public static int loadStep;
    /**
     * Per-type tables for the 34 building types, filled by loadLevelData and indexed by type.
     */
    public static int[] costPerItem;
    public static int[] upkeepPercent;
    public static byte[] capacityType;
    public static int[] capacityBonus;
    public static int[] levelCost;
    /**
     * Five entries per type, stored at type * 5 + slot.
     */
    public static short[] residentialNeeds;
    public static int zoneCount;
    /**
     * Three shorts per block (block = cell >> 1). applyInfluence scales slot 1 by landValuePercent
     * and adds levelPower to slot 2.
     */
    public static short[] cellMarks;
    /**
     * 34 counters per block, one per building type, at block * 34 + type; each counts how many
     * influences of that type cover the block.
     */
    public static byte[] cellCounts;
    public static int animTimer;
    /**
     * Largest slot-1 value seen in cellMarks; applyInfluence only ever raises it.
     */
    public static int maxLandValue;
    public static long startTime;
    public static int eventTimer;
    public static byte displayMode;
    public static int mapRows;
    /**
     * Tile type of each map tile; it indexes tileShapes and is the frame passed to
     * sprites[19].getPieceFlags.
     */
    public static byte[] cellTypes;
    /**
     * Per tile type: the low nibble holds one free bit per tile quarter (read by isFreeCell), and
     * the high nibble picks the blocking pattern (read by isSolidTile and blockTile).
     */
    public static byte[] tileShapes;

    /**
     * Reads the "/leveldata" tables two bytes per value through readShort, then three one-byte
     * tables from "/bcap"; the read order fixes the file layout. Any exception is printed and ends
     * the method, leaving the later tables unfilled. A missing resource gives a null stream, so
     * the first read throws.
     */
    public static final void loadLevelData() {
        try {
            InputStream levelStream = "".getClass().getResourceAsStream("/leveldata");
            costPerItem = new int[34];
            upkeepPercent = new int[34];
            capacityType = new byte[34];
            levelReward = new int[34];
            capacityBonus = new int[34];
            levelCost = new int[34];
            influenceRadius = new int[34];
            landValuePercent = new int[34];
            residentialNeeds = new short[170];
            commercialNeeds = new short[170];
            industrialNeeds = new short[170];
            levelPower = new int[34];
            levelSpeed = new int[34];
            serviceCapacity = new byte[34];
            for (int type = 0; type < 34; type++) {
                // Every read() takes one byte, low byte first, so the 34 values of a table use 68
                // bytes.
                costPerItem[type] = readShort(levelStream.read(), levelStream.read());
            }
            for (int type = 0; type < 34; type++) {
                levelReward[type] = readShort(levelStream.read(), levelStream.read());
            }
            for (int type = 0; type < 34; type++) {
                levelCost[type] = readShort(levelStream.read(), levelStream.read());
            }
            for (int type = 0; type < 34; type++) {
                influenceRadius[type] = readShort(levelStream.read(), levelStream.read());
            }
            for (int type = 0; type < 34; type++) {
                landValuePercent[type] = readShort(levelStream.read(), levelStream.read());
                // values above 10000 are stored negatives
                if (landValuePercent[type] > 10000) {
                    landValuePercent[type] -= 10000;
                    landValuePercent[type] *= -1;
                }
            }
            // The file stores these tables slot by slot: all 34 slot-0 values come first. The
            // arrays hold them type by type, so type 2, slot 1 lands at index 11.
            for (int slot = 0; slot < 5; slot++) {
                for (int type = 0; type < 34; type++) {
                    residentialNeeds[type * 5 + slot] = (short) readShort(levelStream.read(), levelStream.read());
                }
            }
            for (int slot = 0; slot < 5; slot++) {
                for (int type = 0; type < 34; type++) {
                    commercialNeeds[type * 5 + slot] = (short) readShort(levelStream.read(), levelStream.read());
                }
            }
            for (int slot = 0; slot < 5; slot++) {
                for (int type = 0; type < 34; type++) {
                    industrialNeeds[type * 5 + slot] = (short) readShort(levelStream.read(), levelStream.read());
                }
            }
            // Runs only after the three five-slot tables are complete and before the remaining
            // tables are read.
            convertTileData();
            for (int type = 0; type < 34; type++) {
                levelPower[type] = readShort(levelStream.read(), levelStream.read());
                // Same encoding as landValuePercent: a stored 10025 becomes -25.
                if (levelPower[type] > 10000) {
                    levelPower[type] -= 10000;
                    levelPower[type] *= -1;
                }
            }
            for (int type = 0; type < 34; type++) {
                levelSpeed[type] = readShort(levelStream.read(), levelStream.read());
                if (levelSpeed[type] > 10000) {
                    levelSpeed[type] -= 10000;
                    levelSpeed[type] *= -1;
                }
            }
            for (int type = 0; type < 34; type++) {
                serviceCapacity[type] = (byte) readShort(levelStream.read(), levelStream.read());
            }
            levelStream.close();
            InputStream capacityStream = "".getClass().getResourceAsStream("/bcap");
            for (int type = 0; type < 34; type++) {
                // The byte cast turns stored bytes 128..255 into negatives (200 becomes -56), and
                // an end-of-stream -1 stays -1.
                upkeepPercent[type] = (byte) capacityStream.read();
            }
            for (int type = 0; type < 34; type++) {
                capacityType[type] = (byte) capacityStream.read();
            }
            for (int type = 0; type < 34; type++) {
                capacityBonus[type] = (byte) capacityStream.read();
            }
            capacityStream.close();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Runs one loading stage per call and then advances loadStep. Steps with no case still
     * advance the counter and lengthen the progress bar. Step 2 builds the level before step 7
     * derives blocked cells, special cells, zones and areas from it. Step 10 switches to state 3
     * and forces a full header redraw through redrawHeader.
     */
    public static final void loadLevelStep() {
        switch (loadStep) {
            case 0:
                sprites[20] = null;
                releaseOverlaySprite();
                selectedItem = -1;
                cameraX = 0;
                cameraY = 0;
                // The cursor starts at pixel (80, 80), which pixelToIndex maps to row 20, column
                // 10.
                cursorX = 80;
                cursorY = 80;
                cursorCell = pixelToIndex(cursorX, cursorY);
                pointerX = cursorX + 8;
                pointerY = cursorY;
                population = 0;
                break;
            case 1:
                // Resets the per-type counters that placeItem increments.
                for (int type = 0; type < placedCount.length; type++) {
                    placedCount[type] = 0;
                }
                break;
            case 2:
                initLevel(currentLevel);
                break;
            case 7:
                // blockSolidCells reads cellTypes, tileShapes and sprites[19], so these must exist
                // by this step. refreshBlocks and countPopulation come last, after the board and zones
                // are set.
                parseLevelScript();
                blockSolidCells();
                markSpecialCells();
                updateBlockNeighbors();
                initAreas();
                refreshBlocks(true);
                countPopulation();
                break;
            case 10:
                changeState(3);
                redrawHeader = true;
                break;
            default:
                break;
        }
        loadStep++;
    }

    /**
     * Tears a level down one stage per call, mirroring loadLevelStep. Units, effects, panels and zones
     * are released before the tile arrays are dropped, and the menu banner is loaded again. Once
     * loadStep reaches 10, it switches to state 17 and builds the menu with its cursor and page set.
     */
    public static final void unloadLevelStep() {
        switch (loadStep) {
            case 1:
                releaseTutorial();
                clearEffects();
                releaseGoals();
                clearActors();
                cellTypes = null;
                levelScript = null;
                tileShapes = null;
                break;
            case 2:
                releaseTileSprite();
                break;
            case 3:
                capacityLeft = null;
                tileData = null;
                cellMarks = null;
                cellCounts = null;
                cellRoadRegions = null;
                break;
            case 4:
                releaseLevel();
                break;
            case 5:
                // step 0 of loadLevelStep dropped the title banner (sprites[20]) the menus draw
                loadMenuSprites();
                break;
            default:
                break;
        }
        if (loadStep == 10) {
            changeState(17);
            resetMenuStack();
            loadMenuScript(1, 1);
            playSound(0, 1);
        }
        loadStep++;
    }

    /**
     * Drops sprites[19]. Until a later load sets it again, blockTile and isFreeCell would throw a
     * NullPointerException.
     */
    public static final void releaseTileSprite() {
        for (int index = 19; index <= 19; index++) {
            sprites[index] = null;
        }
        sprites[19] = null;
    }

    /**
     * Clears the single sprite slot 20; step 0 of loadLevelStep also clears it.
     */
    public static final void releaseOverlaySprite() {
        for (int index = 20; index <= 20; index++) {
            sprites[index] = null;
        }
    }

    // Drops the tile flip flags of the level, the last level array unloadLevelStep still holds;
    // loadLevel reads them again.
    public static final void releaseLevel() {
        tileFlips = null;
    }

    /**
     * Tests every grid cell's flag-stripped value with isSpecialTile. For each match it sets the
     * shared cellRoadRegions entry to 1, sets newestRegion to 1 and adds flagLinkSource to the cell. The board
     * is refreshed and updated once, after the scan. Because entries are shared by cell pairs,
     * each pair is tested twice.
     */
    public static final void markSpecialCells() {
        for (int cell = 0; cell < boardSize; cell++) {
            short value = stripFlags(tileData[cell >> 1]);
            if (isSpecialTile(value)) {
                cellRoadRegions[cell >> 1] = 1;
                newestRegion = 1;
                setTileFlag(cell, flagLinkSource);
            }
        }
        applyAll(true);
        updateBoard();
    }

    /**
     * Blanks a 96x65 area on screen and in the back buffer, then writes the loading text centred
     * at x 48.
     */
    public static final void drawLoading(Graphics graphics) {
        Graphics screen = screenGraphics;
        screen.setColor(0);
        screen.setClip(0, 0, 96, 65);
        screen.fillRect(0, 0, 96, 65);
        backBuffer.setClip(0, 0, 128, 65);
        backBuffer.setColor(0);
        backBuffer.fillRect(0, 0, 96, 65);
        fontRenderer.setPaletteIndex(1);
        fontRenderer.drawString(new StringBuffer().append(getText(36)).append("...").toString(), 48, 35, 17);
        screen.setColor(16776960);
        // progress bar grows with the loading step
        screen.drawLine(0, 55, 9 * (loadStep + 1), 55);
    }

    // Decodes a little-endian 16-bit value whose top bit is the sign.
    public static final int readShort(int low, int high) {
        // The mask keeps only the low 8 bits of each input, so an end-of-stream -1
        // becomes 255.
        int lowByte = low & 0xff;
        int highByte = high & 0xff;
        int result;
        // This is sign and magnitude, not two's complement. Bytes 0x05, 0x80 give -5, and 0x2C,
        // 0x01 give 44 + 256 = 300.
        if (((highByte & 0x80) >> 7) == 1) {
            result = -(lowByte + ((highByte & 0x7f) << 8));
        } else {
            result = lowByte + ((highByte & 0x7f) << 8);
        }
        return result;
    }

    /**
     * Visits every map tile in row-major order and blocks the cells of each tile whose shape has a
     * non-zero high nibble.
     */
    public static final void blockSolidCells() {
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                if (isSolidTile(row * mapCols + col)) {
                    blockTile(row * mapCols + col);
                }
            }
        }
    }

    /**
     * Writes the shared entry for grid cell (x, y), which also changes the other cell of its pair.
     * Coordinates out of range are skipped, so blockTile can write neighbours at x - 1 or y + 1
     * without its own checks.
     */
    public static final void setCell(int x, int y, int value) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight2) {
            tileData[y * mapWidth + x >> 1] = (short) value;
            return;
        }
    }

    // Blocks the grid cells covered by a tile according to its shape and mirroring.
    public static final void blockTile(int tile) {
        // Tile (col, row) maps to grid cell (2 * col, 2 * row). The patterns below mark that cell
        // and its diagonal neighbours.
        int col = tile % mapCols;
        int row = tile / mapCols;
        byte shape = tileShapes[cellTypes[tile]];
        int flags = sprites[19].getPieceFlags(cellTypes[tile], 0);
        int x = col << 1;
        int y = row << 1;
        // The high nibble picks the pattern: 3 gives a three-cell diagonal, 4 gives the centre
        // plus three of four diagonal corners, and 5 gives the centre plus all four. Any other
        // value marks nothing.
        switch (shape >> 4) {
            case 3:
                // Only when neither mirroring bit is set is the diagonal from (x-1, y-1) to (x+1,
                // y+1) used. Either bit, or both, selects the opposite diagonal.
                if ((flags & 1) == 0 && (flags & 2) == 0) {
                    setCell(x, y, 1);
                    setCell(x + 1, y + 1, 1);
                    setCell(x - 1, y - 1, 1);
                    break;
                }
                setCell(x, y, 1);
                setCell(x + 1, y - 1, 1);
                setCell(x - 1, y + 1, 1);
                return;
            case 4:
                {
                    setCell(x, y, 1);
                    // Corners are numbered 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
                    // The unmirrored open corner is 2. Bit 1 alone moves it to 3, bit 2 alone to
                    // 0, and both bits to 1.
                    int openCorner = 2;
                    if ((flags & 1) != 0) {
                        if ((flags & 2) != 0) {
                            openCorner = 1;
                        } else {
                            openCorner = 3;
                        }
                    } else if ((flags & 2) != 0) {
                        openCorner = 0;
                    }
                    if (openCorner != 0) {
                        setCell(x - 1, y - 1, 1);
                    }
                    if (openCorner != 1) {
                        setCell(x + 1, y - 1, 1);
                    }
                    if (openCorner != 2) {
                        setCell(x - 1, y + 1, 1);
                    }
                    if (openCorner != 3) {
                        setCell(x + 1, y + 1, 1);
                        return;
                    }
                    break;
                }
            case 5:
                setCell(x, y, 1);
                setCell(x - 1, y - 1, 1);
                setCell(x + 1, y + 1, 1);
                setCell(x - 1, y + 1, 1);
                setCell(x + 1, y - 1, 1);
                return;
            default:
                break;
        }
    }

    /**
     * Marks all 34 building types as unavailable.
     */
    public static final void clearEnabled() {
        for (int type = 0; type < 34; type++) {
            itemEnabled[type] = 0;
        }
    }

    /**
     * Marks every one of the 34 types as available.
     */
    public static final void fillEnabled(int level) {
        for (int type = 0; type <= 33; type++) {
            itemEnabled[type] = 1;
        }
    }

    /**
     * True only when all four cells of the 2x2 block whose top-left is (x, y) are free; any cell
     * out of range counts as not free.
     */
    public static final boolean isFreeBlock(int x, int y) {
        if (isFreeCell(x, y) && isFreeCell(x + 1, y) && isFreeCell(x, y + 1) && isFreeCell(x + 1, y + 1)) {
            return true;
        }
        return false;
    }

    /**
     * Checks only the high nibble, the same one blockTile switches on; free-quarter bits alone
     * never make a tile solid.
     */
    public static final boolean isSolidTile(int tile) {
        if ((tileShapes[cellTypes[tile]] & 0xf0) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isFourCellFreeAt(int cell) {
        return isFreeBlock(cell % mapWidth, cell / mapWidth);
    }

    /**
     * The odd or even x sets bit 0 of the quarter and the odd or even y sets bit 1. Each mirroring
     * bit flips the matching quarter bit, and the shape's low nibble then decides. Example: (5, 2)
     * gives quarter 1; with flag bit 1 set it becomes quarter 0, so shape bit 0 decides.
     */
    private static boolean isFreeCell(int x, int y) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight2) {
            int tile = tileIndexAt(x, y);
            byte shape = tileShapes[cellTypes[tile]];
            int flags = sprites[19].getPieceFlags(cellTypes[tile], 0);
            int quarter = 0;
            if (x % 2 == 1) {
                quarter++;
            }
            if (y % 2 == 1) {
                quarter += 2;
            }
            if ((flags & 1) != 0) {
                quarter ^= 1;
            }
            if ((flags & 2) != 0) {
                quarter ^= 2;
            }
            if ((shape & 1 << quarter) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns -1 off the grid; isFreeCell calls it only after its own range check.
     */
    public static final int tileIndexAt(int x, int y) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight2) {
            return y / 2 * mapCols + x / 2;
        }
        return -1;
    }

    /**
     * Cells are 8 pixels wide: with mapWidth 10, cell 25 lies in column 5, at x 40.
     */
    public static final int cellToPixelX(int cell) {
        return cell % mapWidth << 3;
    }

    /**
     * Rows are 4 pixels tall: with mapWidth 10, cell 25 lies in row 2, at y 8.
     */
    public static final int cellToPixelY(int cell) {
        return cell / mapWidth << 2;
    }

    public static final short stripFlags(short value) {
        return (short) (value & ~flagMask);
    }

    // A road cannot start on this value: the codes startRoad accepts (0 to 15, 17 to 19 and 41
    // to 43, flags removed) are the only ones that pass.
    public static final boolean isObstacle(short value) {
        short tile = stripFlags(value);
        return !(tile >= 0 && tile <= 15 || tile == 17 || tile == 18 || tile == 19 || tile >= 41 && tile <= 43);
    }

    /**
     * Size 0 defers to isAreaFree, and size 4 tests one 2x2 block plus isObstacle on the unstripped
     * value. Sizes 1 to 3 walk size diagonal lines of size cells each and reject any block that is
     * not free or whose stripped value lies in 1-16, 20-37 or 47-1004. Sizes 2 and 3 first move
     * the start point, and size 3 begins two rows higher. The start row is clamped at 0.
     */
    public static final boolean canPlaceAt(int x, int y, int size) {
        if (size == 2) {
            x += 8;
            y -= 4;
        }
        if (size == 3) {
            x += 16;
        }
        int cell = pixelToIndex(x, y);
        int row;
        if (size == 3) {
            row = cell / mapWidth - 2;
        } else {
            row = cell / mapWidth;
        }
        if (row < 0) {
            row = 0;
        }
        int col = cell % mapWidth;
        int checkedRows = 0;
        int startRow = row;
        int startCol = col;
        if (size == 0) {
            return isAreaFree(anchor, anchor);
        }
        if (size != 4) {
            for (int line = 0; line < size; line++) {
                int r = row;
                int c = col;
                for (int step = 0; step < size; step++) {
                    // pixelToIndex(c << 3, r << 2) equals r * mapWidth + c. Each step goes one
                    // row down and one column right, and each new line starts one row down and one
                    // column left.
                    short value = stripFlags(tileData[pixelToIndex(c << 3, r << 2) >> 1]);
                    if (!isFreeBlock(c, r) || value >= 1 && value <= 16 || value >= 20 && value <= 37 || value >= 47 && value <= 1004) {
                        return false;
                    }
                    r++;
                    c++;
                }
                row++;
                col--;
                if (++checkedRows > size) {
                    return true;
                }
            }
            return true;
        }
        short value = tileData[pixelToIndex(startCol << 3, startRow << 2) >> 1];
        if (!isFreeBlock(startCol, startRow) || isObstacle(value)) {
            return false;
        }
        return true;
    }

    /**
     * Pixel to cell: x >> 3 gives the column and y >> 2 the row, so (80, 80) gives 20 * mapWidth
     * + 10.
     */
    public static final int pixelToIndex(int x, int y) {
        return (y >> 2) * mapWidth + (x >> 3);
    }

    /**
     * A bound of zero throws ArithmeticException from the modulo.
     */
    public static final int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    // Writes a building into a width x height diamond area; cells other than the anchor carry flagPart.
    public static final void fillArea(int anchor, int value, int width, int height) {
        int col = anchor % mapWidth;
        int row = anchor / mapWidth;
        for (int j = 0; j < height; j++) {
            for (int k = 0; k < width; k++) {
                int cell;
                // Step k moves up and left, step j moves up and right. From row 10, column 5 with
                // a 2x2 area it writes (10,5), (9,4), (9,6) and (8,5). Only the linear index is
                // range-checked.
                if ((cell = (row - j - k) * mapWidth + (col + j - k)) >= 0 && boardSize > cell) {
                    // A value of 0 writes plain zero everywhere, so clearing an area leaves no
                    // flagPart behind.
                    if (cell != anchor && value != 0) {
                        setTile(cell, (short) (value | flagPart));
                    } else {
                        setTile(cell, (short) value);
                    }
                }
            }
        }
    }

    /**
     * The hint test reads selectedItem before it is reset, so the hint advances only for a
     * placement that was not cancelled and whose selectedItem matches getTutorialField(2).
     */
    public static final void endPlacement(boolean cancelled) {
        if (tutorialActive && !cancelled && tutorialStep >= 0 && tutorialStep < tutorialLength && selectedItem == getTutorialField(2)) {
            runTutorialCommand(0);
        }
        controlMode = 0;
        selectedItem = -1;
    }

    /**
     * Nulls the used slots so that the zones can be collected, then empties the list.
     */
    public static final void clearActors() {
        for (int index = 0; index < zoneCount; index++) {
            zones[index] = null;
        }
        zoneCount = 0;
    }

    // Finds the anchor cell of a building of the given value within a size x size area.
    public static final int findAnchor(int x, int y, int size, int value) {
        // Line n starts 8n pixels left and 4n pixels down from (x, y), then steps 8 right and 4
        // down. This walks the diamond that fillArea writes, but in the opposite direction. It
        // returns the first cell whose stripped value matches and that is not occupied, or -1.
        for (int line = 0; line < size; line++) {
            int py = y + line * 4;
            for (int px = x - line * 8; px < x - line * 8 + size * 8 && py < y + line * 4 + size * 4; px += 8, py += 4) {
                int cell = pixelToIndex(px, py);
                if (value == stripFlags(tileData[cell >> 1]) && !isOccupied(cell)) {
                    return cell;
                }
            }
        }
        return -1;
    }

    /**
     * A cell with flagPart is part of a building other than its anchor. The anchor is searched for
     * in a 3x3 area for large buildings and 2x2 otherwise, and the place point moves onto it. If
     * no anchor is found, probeX and probeY keep their previous values. cursorZoneHasNeed then decides
     * between labelIdAt and clearHover.
     */
    public final void updateHover() {
        targetTile = tileData[cursorCell >> 1];
        if ((targetTile & flagPart) != 0) {
            targetTile = stripFlags((short) targetTile);
            int anchor;
            if (isThreeByThree(targetTile)) {
                anchor = findAnchor(cursorX, cursorY, 3, targetTile);
            } else {
                anchor = findAnchor(cursorX, cursorY, 2, targetTile);
            }
            if (anchor != -1) {
                // Anchor cell back to pixels: column * 8 and row * 4, the inverse of pixelToIndex.
                probeX = anchor % mapWidth << 3;
                probeY = anchor / mapWidth << 2;
            }
        } else {
            probeX = cursorX;
            probeY = cursorY;
        }
        if (cursorZoneHasNeed((short) cursorCell)) {
            hoverLabel = labelIdAt(probeX, probeY);
            return;
        }
        clearHover();
    }

    // Clears hoverLabel, so paint highlights nothing under the cursor.
    public static final void clearHover() {
        hoverLabel = 0;
    }

    /**
     * Counts the placement and takes the type's cost from funds. Size 1 sets one cell and applies
     * influence only if the cell is connected. Sizes 2 and 3 move the anchor size - 1 cells down
     * and right (16 and 8 pixels for size 3) so that fillArea, which writes upward, covers the
     * cursor. Other sizes only count, charge and record.
     */
    public static final void placeItem(int size, int value, int type) {
        targetTile = value;
        placedCount[type]++;
        funds -= costPerItem[type];
        if (size == 1) {
            probeX = cursorX;
            probeY = cursorY;
            int cell;
            // capacityLeft is shared by the cell pair, like tileData.
            setTile(cell = pixelToIndex(probeX, probeY), (short) value);
            capacityLeft[cell >> 1] = serviceCapacity[type];
            if (isConnected(cell, type)) {
                applyInfluence(cell, type, 1);
                setTileFlag(cell, flagMarked);
            }
        } else if (size == 2 || size == 3) {
            probeX = cursorX + 8 * (size - 1);
            probeY = cursorY + 4 * (size - 1);
            capacityLeft[pixelToIndex(probeX, probeY) >> 1] = serviceCapacity[type];
            fillArea(pixelToIndex(probeX, probeY), value, size, size);
            applyAreaInfluence(pixelToIndex(probeX, probeY), value, size, size, 1, true);
        }
        addGoalProgress(2, type, 1, true);
        endPlacement(false);
    }

    // Adds (amount > 0) or removes (amount < 0) a building's effect on the cells within its radius.
    public static final void applyInfluence(int cell, int type, int amount) {
        if (type < 0) {
            return;
        }
        // The scan starts 2 * radius rows below the cell and uses fillArea's diagonal walk, so j =
        // k = radius lands on the cell itself. Radius 1 covers nine cells, from two rows below to
        // two rows above.
        int radius = influenceRadius[type];
        int col = cell % mapWidth;
        int row = cell / mapWidth + 2 * radius;
        for (int j = 0; j < 2 * radius + 1; j++) {
            for (int k = 0; k < 2 * radius + 1; k++) {
                int target;
                if ((target = (row - j - k) * mapWidth + (col + j - k)) >= 0 && boardSize > target) {
                    int block;
                    // When adding, block stats change only if isCoveredBy finds no influence of
                    // this type yet, so overlapping buildings of one type do not stack. Slot 1
                    // grows by its percentage: 200 at 25 becomes 250.
                    if (!isCoveredBy((block = target >> 1) * 2, type) && amount > 0) {
                        cellMarks[block * 3 + 1] += amount * (cellMarks[block * 3 + 1] * landValuePercent[type]) / 100;
                        cellMarks[block * 3 + 2] += amount * levelPower[type];
                        if (maxLandValue < cellMarks[block * 3 + 1]) {
                            maxLandValue = cellMarks[block * 3 + 1];
                        }
                    }
                    // When removing, the counter drops, and the effect is taken back only when the
                    // count reaches zero.
                    if (amount < 0) {
                        cellCounts[block * 34 + type]--;
                        if (cellCounts[block * 34 + type] <= 0) {
                            cellMarks[block * 3 + 1] += amount * (cellMarks[block * 3 + 1] * landValuePercent[type]) / 100;
                            cellMarks[block * 3 + 2] += amount * levelPower[type];
                            if (maxLandValue < cellMarks[block * 3 + 1]) {
                                maxLandValue = cellMarks[block * 3 + 1];
                            }
                        }
                    } else {
                        cellCounts[block * 34 + type]++;
                    }
                }
            }
        }
    }

    /**
     * Applies the type's influence around every one of the actor's cellCount cells.
     */
    public static final void applyBlockInfluence(int actor, int type, int amount) {
        for (int index = 0; index < zones[actor].cellCount; index++) {
            applyInfluence(zones[actor].cells[index], type, amount);
        }
    }

    /**
     * Types listed in roadFreeTypes count as connected. Any other type needs one of the four diagonal
     * neighbours (cell ± mapWidth ± 1) to hold linkedRegion in cellRoadRegions. Only the linear index
     * is range-checked.
     */
    public static final boolean isConnected(int cell, int type) {
        for (int index = 0; index < roadFreeTypes.length; index++) {
            if (type == roadFreeTypes[index]) {
                return true;
            }
        }
        if (cell - mapWidth - 1 >= 0 && cellRoadRegions[cell - mapWidth - 1 >> 1] == linkedRegion || cell - mapWidth + 1 >= 0 && cellRoadRegions[cell - mapWidth + 1 >> 1] == linkedRegion
                || cell + mapWidth - 1 < boardSize && cellRoadRegions[cell + mapWidth - 1 >> 1] == linkedRegion || cell + mapWidth + 1 < boardSize && cellRoadRegions[cell + mapWidth + 1 >> 1] == linkedRegion) {
            return true;
        }
        return false;
    }

    /**
     * Uses fillArea's diamond walk, so width and height must match the fillArea call;
     * placeItem passes size for both. If a connection is required and no cell of the area is
     * connected, nothing changes. Otherwise every in-range cell gets the influence, and unoccupied
     * cells also get flagMarked.
     */
    public static final void applyAreaInfluence(int anchor, int value, int width, int height, int amount, boolean needsConnection) {
        int col = anchor % mapWidth;
        int row = anchor / mapWidth;
        int found = 0;
        int type = codeToIndex(value);
        if (needsConnection) {
            for (int j = 0; j < height; j++) {
                for (int k = 0; k < width; k++) {
                    int cell;
                    if ((cell = (row - j - k) * mapWidth + (col + j - k)) >= 0 && boardSize > cell && isConnected(cell, type)) {
                        found = 1;
                    }
                }
            }
            if (found == 0) {
                return;
            }
        }
        for (int j = 0; j < height; j++) {
            for (int k = 0; k < width; k++) {
                int cell;
                if ((cell = (row - j - k) * mapWidth + (col + j - k)) >= 0 && boardSize > cell) {
                    applyInfluence(cell, type, amount);
                    if (!isOccupied(cell)) {
                        setTileFlag(cell, flagMarked);
                    }
                }
            }
        }
    }

    /*
     * Holds the static board state for a staggered isometric tile game on a Nokia full-screen canvas,
     * along with the logic that places square blocks, lays straight paths and keeps per-cell coverage
     * counts. Tiles live in tileData, one short per pair of grid cells (index cell >> 1), with state
     * flags at bits 9 to 13. cellRoadRegions, cellMarks, cellCounts and capacityLeft are parallel per-pair
     * arrays. A path is laid by calling startRoad, then updateRoadPath after each cursor step
     * (acceptRoadStep and computeDirections decide which steps are allowed), then buildRoad, which charges
     * funds per tile through layRoadTile. Blocks go through isAreaFree, fillBlock and tryPlaceBlock,
     * after which neighbours, coverage and block state are refreshed; since everything shares static
     * fields, the order of these calls matters.
     */

	/**
	 * Each row of these tables is indexed by a block level minus one, so levels run from 1 to 6;
	 * applyIncomeAndUpkeep uses residentialIncome for kind 1, commercialIncome for kind 3 and industrialIncome for kind 2.
	 */
	public static final int[] commercialWorkerCap    = {25, 50, 75, 100, 150, 175};
	/**
	 * Row i lists exactly the tile codes that groupOf maps to group i; for example, row 2 holds 11
	 * and 20, which groupOf returns as 2.
	 */
	public static final byte[][] stageTypes = {{4, 27, 28, 32, 30, 33}, {10, 15, 24, 26, 13}, {11, 20}, {18, 19, 16, 25}, {5, 6, 7, 14}, {8}, {21, 9}};
    public static byte[] capacityLeft;
	
	public static int placedX;
	public static int placedY;
	public static int pathStart;
	// Read by Actor's path-arrow drawing: frame 2 while the start offsets are both zero.
	public static int startOffsetX;
	public static int startOffsetY;
	public static int endOffsetX;
	public static int endOffsetY;
	
	/**
	 * Each direction flag is 0 when that neighbour is walkable, which is when drawRoadArrows draws
	 * its arrow, and 1 otherwise.
	 */
	public static int canLeftUp;         

    public static final void updateBoard()
	{
		// Iterate over the 2D map grid.
		// The loop structure accounts for the isometric offset (staggered isometric).
		for( int row = 0, col = 0; row < mapHeight2; ++row, col = row % 2 )
		{
			// col starts at row % 2 and steps by 2, so only cells whose row + col is even are
			// visited.
			for( ; col < mapWidth; col += 2 )
			{
				int cell = row * mapWidth + col; // Calculate the 1D index for the 2D position
                int code = codeToIndex(stripFlags(tileData[ cell >> 1 ]));

				for( int i = 0; i < roadFreeTypes.length; i++ )
				{
					// A duplicate code in roadFreeTypes calls applyToTile again, but for single-size
					// tiles the flagMarked check turns that second call into a no-op.
					if( code == roadFreeTypes[ i ] )
						applyToTile( cell, true, true );
				}
			}
		}
	}

	/**
	 * The first pass removes coverage (increment false) around every occupied tile except
	 * linkedRegion; the second pass adds coverage around linkedRegion tiles, so removals always
	 * finish before the additions.
	 */
	public static final void applyAll(boolean mark)
	{
		// Iterate over every tile in the 2D grid (staggered/diamond X isometric)
		for( int row = 0, col = 0; row < mapHeight2; ++row, col = row % 2 )
		{
			for( ; col < mapWidth; col += 2 )
			{
                // Because + binds tighter than >>, the index is (row * mapWidth + col) >> 1.
                if( cellRoadRegions[ row * mapWidth + col >> 1 ] > 0 && cellRoadRegions[ row * mapWidth + col >> 1 ] != linkedRegion )
                    applyDiagonal( row * mapWidth + col, false, mark );
			}
		}

		for( int row = 0, col = 0; row < mapHeight2; ++row, col = row % 2 )
		{
			for( ; col < mapWidth; col += 2 )
			{
                if( cellRoadRegions[ row * mapWidth + col >> 1 ] == linkedRegion )
                    applyDiagonal( row * mapWidth + col, true, mark );
			}
		}
	}

	/**
	 * Reaches the four diagonal neighbours cell ± mapWidth ± 1; for example, with mapWidth 20 and
	 * cell 45 they are 24, 26, 64 and 66.
	 */
	public static final void applyDiagonal(int cell, boolean increment, boolean mark)
	{
		int stride = mapWidth;
		
		applyToTile(cell - stride - 1, increment, mark);
		applyToTile(cell - stride + 1, increment, mark);
		applyToTile(cell + stride - 1, increment, mark);
		applyToTile(cell + stride + 1, increment, mark);
	}

	/**
	 * Adds (delta 1) or removes (delta -1) one tile's coverage, using flagMarked so that each tile
	 * is counted at most once. Cells outside 0 to boardSize - 1, and tiles that fail isItemTile,
	 * are skipped.
	 */
	public static final void applyToTile(int cell, boolean increment, boolean mark)
	{
		int delta = -1;
		if( increment )
			delta = 1;

		if (cell >= 0 && cell < boardSize && isItemTile(stripFlags(tileData[cell >> 1])))
		{
            short tile = stripFlags(tileData[cell >> 1]);
            int size = 1;
			
			if( isTwoByTwo( tile ) )
				size = 2;
			else if( isThreeByThree( tile ) )
				size = 3;
			
			if( size == 1 )
			{
                // Coverage is applied only when the mark state actually changes: adding needs the
                // flag clear, and removing needs it set.
                if( (increment && (tileData[ cell >> 1 ] & flagMarked) == 0) || (!increment && (tileData[ cell >> 1 ] & flagMarked) != 0) )
                {
                    applyInfluence( cell, codeToIndex(tile), delta );

                    if( !increment )
						tileData[ cell >> 1 ] &= (~flagMarked);
					else
					{
                        tileData[ cell >> 1 ] |= flagMarked;

						if( mark )
                            capacityLeft[ cell >> 1 ] = serviceCapacity[ codeToIndex(tile) ];
					}
				}
			}
			else
			{
				// Multi-cell tiles are looked up through pixel coordinates (col << 3, row << 2);
				// for example, cell 45 with mapWidth 20 gives x 40 and y 8. The flag is then kept
				// on the cell that findAnchor returns.
				int found = findAnchor(cell % mapWidth << 3, cell / mapWidth << 2, size, tile);

				// A found value of 0 or below is ignored, so nothing changes for such a tile.
				if( found > 0 && ((increment && (tileData[ found >> 1 ] & flagMarked) == 0) || (!increment && (tileData[ found >> 1 ] & flagMarked) != 0)) )
				{
					applyAreaInfluence( found, tile, size, size, delta, false );
					
					if( increment )
					{
						tileData[ found >> 1 ] |= flagMarked;
						
						if( mark )
                            capacityLeft[ found >> 1 ] = serviceCapacity[ codeToIndex(tile) ];
					}
					else
                        tileData[ found >> 1 ] &= (~flagMarked);
				}
			}
		}
	}

	/**
	 * Maps a tile code to its row in stageTypes; codes that appear in no row return -1.
	 */
	public static final int groupOf( int tile )
	{
		switch( tile )
		{
			case 4:
			case 27:
			case 28:
			case 30:
			case 32:
			case 33:
				return 0;

			case 10:
			case 13:
			case 15:
			case 24:
			case 26:
				return 1;

			case 11:
			case 20:
				return 2;

			case 16:
			case 18:
			case 19:
			case 25:
				return 3;

			case 5:
			case 6:
			case 7:
			case 14:
				return 4;

			case 8:
				return 5;

			case 9:
			case 21:
				return 6;
		}

		return -1;
	}

	/**
	 * Converts pixel coordinates to a cell and returns the block id that fillBlock stored in slot
	 * 0 of cellMarks; a negative value means there is no block.
	 */
	public static final int blockIdAt(int x, int y)
	{
        int index = pixelToIndex( x, y );

        return cellMarks[ (index >> 1) * 3 + 0 ];
	}

	public static final boolean cursorZoneHasNeed( short tile )
	{
		int id = blockIdAt(cursorX, cursorY);
		
		if( id < 0 )
			return false;

		// checkRoadLinked runs first so that failCode, failSlot and roadLinked are current before the test.
		zones[ id ].checkRoadLinked();

		// Placement is refused only when the block is closed and both values are negative.
		if( zones[ id ].failCode < 0 && zones[ id ].failSlot < 0 && zones[ id ].roadLinked )
			return false;
		
		return true;
	}

	public static final short[] findBlockWith( short tile )
	{
		// Returns the block's own cells array, not a new array, for the first block that contains
		// tile; null if no block does.
		for( int id = 0; id < zones.length; id++ )
		{
			if( zones[ id ] == null )
				break;
			
			for( int i = 0; i < zones[ id ].cells.length; i++ )
			{
				if( tile == zones[ id ].cells[ i ] )
					return zones[ id ].cells;
			}
		}

		return null;
	}

	public static final int minEffectX( short[] cells )
	{
		// 3000000 is returned when no matching effect causes an update.
		int min = 3000000;

		for( int i = 0; i < cells.length; i++ )
		{
			for( int e = 0; e < effects.length; e++ )
			{
				if( effects[ e ] != null && cells[ i ] == effects[ e ].cellIndex )
				{
					if( effects[ e ].x < min )
						min = effects[ e ].x;
				}
			}
		}

		return min;
	}

	public static final int minEffectY( short[] cells )
	{
		int min = 3000000;

		for( int i = 0; i < cells.length; i++ )
		{
			for( int e = 0; e < effects.length; e++ )
			{
				if( effects[ e ] != null && cells[ i ] == effects[ e ].cellIndex )
				{
					if( effects[ e ].y < min )
						min = effects[ e ].y;
				}
			}
		}

		return min;
	}

	public static final boolean tryPlaceBlock(int tile)
	{
		// Checks an anchor × anchor square starting at cursorCell; nothing changes when it is not
		// free.
		if( isAreaFree( anchor, anchor ) )
		{
            stepDir = 1;

			// The anchor keeps the original cursor position for fillBlock, and the cursor then
			// moves 16 pixels to the right.
			anchorX = cursorX;
			anchorY = cursorY;
			cursorX += 16;

            cursorCell = pixelToIndex( cursorX, cursorY );

            // The block must exist before fillBlock, because fillBlock adds cells to
            // zones[zoneCount].
            zones[zoneCount] = new CellTracker();

			fillBlock(tile);

			zones[zoneCount].widthLimit   = anchor;
            zones[zoneCount].heightLimit     = anchor;

			int area = anchor * anchor;
            // selectedItem 1, 2 and 3 give kinds 1, 3 and 2 and charge costPerItem. Any other index
            // leaves kind unset and charges nothing here, yet placedCount still grows.
            switch( selectedItem )
			{
				case 1: 
					
					zones[zoneCount].category = 1;
					funds -= costPerItem[ selectedItem ];
					break;
			
				case 2: 
					
					zones[zoneCount].category = 3;
					funds -= costPerItem[ selectedItem ];
					break;
					
				case 3: 
					
					zones[zoneCount].category = 2;
					funds -= costPerItem[ selectedItem ];
					break;
			}

            // Counts cells, not blocks; for example, anchor 3 adds 9.
            placedCount[ selectedItem ] += area;
			zoneCount++;
			
			updateBlockNeighbors();

			if( zones[zoneCount - 1].checkRoadLinked() )
                applyBlockInfluence( zoneCount - 1, selectedItem, 1 );
			
			zones[ zoneCount - 1 ].collectCandidates();
			zones[ zoneCount - 1 ].advanceStage(false);
			
			// Runs once the block is counted, linked and updated, and just before the selection is
			// reset.
			addGoalProgress(2, selectedItem, 1, true);
			endPlacement(false);
			
			placedX = cursorX;
			placedY = cursorY;
			
			return true;
		}
		
		return false;
	}

	public static final void fillBlock(int type)
	{
        int base = pixelToIndex( anchorX, anchorY );

		for( int dx = 0; dx < anchor; dx++ )
		{
			for( int dy = 0; dy < anchor; dy++ )
			{
                // dy moves one step down-right (+mapWidth + 1) and dx one step up-right (1 -
                // mapWidth). For example, with mapWidth 20, base 100 and anchor 2, the cells are
                // 100, 121, 81 and 102.
                int cell = base + dy * (mapWidth + 1) + dx * (1 - mapWidth);

                setTile( cell, ( short ) type );

                zones[zoneCount].insertCell( ( short )( cell ) );
                // Records the owning block id so that blockIdAt can map the cell back to its
                // block.
                cellMarks[ (cell >> 1) * 3 + 0 ] = ( short ) zoneCount;
			}
		}
	}

	public static final boolean isAreaFree(int w, int h)
	{
		int tile = 0;
		int x1 = 0;
		int y = 0;
		int x2 = w;
		int y2 = h;
        int base = cursorCell;
		
		// A negative size turns the range around the base; for example, w = -3 scans xx from -2 to
		// 0.
		if( w < 0 )
		{
			x1 = w + 1;
			x2 = 1;
		}
		
		if( h < 0 )
		{
			y = h + 1;
			y2 = 1;
		}

		for( int xx = x1; xx < x2; xx++ )
		{
			for( int yy = y; yy < y2; yy++ )
			{
                // Uses the same diagonal stepping as fillBlock. A cell blocks placement if its
                // code is 17 to 19, it is solid, open or a hazard, or it lacks four free cells.
                if( ( (tile = stripFlags(tileData[ base + yy * (mapWidth + 1) + xx * (1 - mapWidth) >> 1 ])) >= 17 && tile <= 19 )
                    || isZoneTile(tile) || isRoadTile(( short ) tile) || isBuildingTile(tile) || !isFourCellFreeAt( base + yy * (mapWidth + 1) + xx * (1 - mapWidth) ) )
				{
					return false;
				}
			}
		}

		return true;
	}

	public final static boolean acceptRoadStep( short newDir )
	{
        // Directions 0 and 2 share one axis and 1 and 3 share the other, so once roadDir is set only
        // moves along that axis are accepted.
        if( roadDir != -1 && newDir % 2 != roadDir % 2 )
            return false;

        // roadDir is fixed before the walkability check, so it stays set even when this call returns
        // false.
        if( roadDir == -1 )
            roadDir = newDir;

        int col = cursorCell % mapWidth;
		int row = cursorCell / mapWidth;
		
		switch( newDir )
		{
			case 0: // up right
				col++;
				row--;
				break;
				
			case 1: // down right
				col++;
				row++;
				break;

			case 2: // down left
				col--;
				row++;
				break;
				
			case 3: // up left
				col--;
				row--;
				break;
		}

        return isWalkable(col, row);
    }

	public static final void updateBlockNeighbors()
	{
		for( int id = 0; id < zones.length; id++ )
		{
			if( zones[ id ] != null )
			{
                // Links are rebuilt from scratch from the four diagonal neighbours of every cell
                // each time, so they always reflect the current cells.
                zones[ id ].clearRoadRegions();

				for( int i = 0; i < zones[ id ].cellCount; i++ )
				{
                    short cell = zones[ id ].cells[ i ];

                    zones[ id ].recordNeighbour( cell - mapWidth - 1 );
                    zones[ id ].recordNeighbour( cell - mapWidth + 1 );
                    zones[ id ].recordNeighbour( cell + mapWidth - 1 );
                    zones[ id ].recordNeighbour( cell + mapWidth + 1 );
				}
			}
		}
	}

	public static final void updateBlockStatus()
	{
		for( int id = 0; id < zoneCount; id++ )
			zones[ id ].updateStatusFlags();
	}

	public static final void applyIncomeAndUpkeep()
	{
		for( int id = 0; id < zoneCount; id++ )
		{
			if( zones[ id ].stage != 0 )
			{
				switch( zones[ id ].category )
				{
					case 1: 
						// The multiplication happens before / 100, so truncation happens once; for
						// example, 4 cells at level 2 of kind 1 give 4 * 800 * 7 / 100 = 224.
						funds += zones[ id ].cellCount * residentialIncome[ zones[ id ].stage - 1 ] * 7 / 100;
						break;

					case 3: 
						funds += zones[ id ].cellCount * commercialIncome[ zones[ id ].stage - 1 ] * 7 / 100;
						break;
								
					case 2: 
						funds += zones[ id ].cellCount * industrialIncome[ zones[ id ].stage - 1 ] * 7 / 100;
						break;
				}
			}
		}

		// Deducts upkeep for every placed category in proportion to the cells placed.
		for( int id = 1; id <= 33; id++ )
			funds -= placedCount[ id ] * ( upkeepPercent[ id ] * costPerItem[ id ] / 100 );
		
		funds -= placedCount[ 0 ] * ( upkeepPercent[ 0 ] * costPerItem[ 0 ] / 100 );
	}

	public static final boolean hasNeighbor(int cell, int type)
	{
		// Some types also count as present when a type further along their chain is present: 27
		// accepts 28, 4, 32 and 30; 28 accepts 4, 32 and 30; 4 accepts 32 and 30; and so on. All
		// cases fall through to the exact-type check.
		if( type == 11 && isCoveredBy( cell, 20 ) ) 
			return true;
		else if( type == 10 )
		{
			if( isCoveredBy( cell, 15 ) || isCoveredBy( cell, 24 ) )
				return true;

		}
		else if( type == 15 && isCoveredBy( cell, 24 ) )
			return true;

		else if( type == 27 )
		{
			if( isCoveredBy( cell, 28 ) || isCoveredBy( cell, 4 ) || isCoveredBy( cell, 32 ) || isCoveredBy( cell, 30 ) )
				return true;
		}
		else if( type == 28 )
		{
			if( isCoveredBy( cell, 4 ) || isCoveredBy( cell, 32 ) || isCoveredBy( cell, 30 ) )
				return true;
		}
		else if( type == 4 )
		{
			if( isCoveredBy( cell, 32 ) || isCoveredBy( cell, 30 ) )
				return true;
		}
		else if( type == 32 && isCoveredBy( cell, 30 ) )
			return true;
		
		return isCoveredBy( cell, type );
	}

	public static final boolean isCoveredBy(int cell, int type)
	{
        // type must be 0 to 33, because each cell pair has 34 counters.
        if( cellCounts[ (cell >> 1) * 34 + type ] > 0 )
            return true;

        return false;
    }

	public static final void refreshBlocks(boolean force)
	{
		for( int id = 0; id < zoneCount; id++ )
		{
			// A block is recomputed on a global redraw, a forced refresh, or after 150 playTicks
			// units; for example, with lastUpdate 100, it is skipped at 249 and updated at 250.
			if( refreshAllZones || force || ( playTicks - zones[ id ].lastUpdate ) >= 150L )
			{
                zones[ id ].collectCandidates();
				
				zones[ id ].advanceStage(force);
                zones[ id ].lastUpdate = playTicks;
				
				// flag is true when the block is closed and either cannot reach level - 1 or is
				// blocked.
				boolean flag = zones[ id ].roadLinked && ( !( zones[ id ].meetsThreshold( zones[ id ].stage - 1 ) ) || zones[ id ].lacksCountFour() );
				
				for( int i = 0; i < zones[ id ].cellCount; i++ )
				{
                    int efId = findEffectIndex(zones[ id ].cells[ i ]);
					
					if( efId != -1 )
					{
						// Bit 5 on each effect covering a block cell is set when flag is false and
						// cleared when it is true.
						if( !flag )
                            effects[ efId ].flags |= ( 1 << 5 );
						else
                            effects[ efId ].flags &= ~( 1 << 5 );
					}
				}
			}
		}

		// Cleared only after every block has been visited, so one redraw request covers the whole
		// loop.
		refreshAllZones = false;
	}

	public static final void updateOccupants()
	{
        int id;

        // Timers of kind 2 and 3 are all cleared before any growResidentialZone call, so no update sees a
        // timer from before this pass.
        for( id = 0; id < zoneCount; id++ )
        {
            if( zones[ id ].category == 3 || zones[ id ].category == 2 )
                zones[ id ].occupants = 0;
        }

        for( id = 0; id < zoneCount; id++ )
            growResidentialZone( id );
    }

	public final void drawRoadArrows( Graphics g )
	{
		if( canLeftUp == 0 )
		{
            // Arrow frames cycle through three animation steps via frameNumber % 3 and are drawn
            // relative to cameraX and cameraY.
            sprites[ 11 ].drawAnimStep( 0, frameNumber % 3, cursorX - cameraX, cursorY + 13 - cameraY, 0 );
        }

		if( canRightDown == 0 )
		{
            // The direction flag is 0 inside this branch, so this passes palette 0.
            sprites[ 11 ].setPaletteIndex( canRightDown );
            sprites[ 11 ].drawAnimStep( 1, frameNumber % 3, cursorX - cameraX, cursorY - cameraY + 13, 0 );
        }
		
		if( canRightUp == 0 )
		{
            sprites[ 11 ].setPaletteIndex( canRightUp );
            sprites[ 11 ].drawAnimStep( 2, frameNumber % 3, cursorX - cameraX, cursorY - cameraY + 13, 0 );
        }

		if( canLeftDown == 0 )
		{
            sprites[ 11 ].setPaletteIndex( canLeftDown );
            sprites[ 11 ].drawAnimStep( 3, frameNumber % 3, cursorX - cameraX, cursorY - cameraY + 13, 0 );
        }
    }

	public static final void startRoad()
	{
		// Clears the path: no axis chosen, length 0, no start cell.
		roadDir = -1;
		roadLength = 0;
		pathStart = -1;
        stepDir = 1;
		prevRoadEnd = -1;
		roadEnd = cursorCell;
		
		short tile = stripFlags(tileData[ cursorCell >> 1 ]);
		// Tile codes 0 to 15, 17 to 19 and 41 to 43 can start a path.
		boolean canStart = ( tile >= 1 && tile <= 15 || tile == 0 || tile == 17 || tile == 18 || tile == 19 || tile >= 41 && tile <= 43 );

		canLeftUp = 0;
		canRightDown = 0;
		canRightUp = 0;
		canLeftDown = 0;
		
		// The path starts only on a free start tile; updateRoadPath then counts it as the first
		// tile, which stepDir = 1 allows.
		if( isFreeBlock( cursorX >> 3, cursorY >> 2 ) && canStart )
		{
            pathStart = cursorCell;

			newestRegion++;
			updateRoadPath();
        }
	}

	/**
	 * True for codes 1 to 16 only.
	 */
	public static final boolean isRoadCode(int code)
	{
		if( code >= 1 && code <= 16 ) 
			return true;
		else 
			return false;
	}

	// Check if the tile at the given col, row is walkable
	public static final boolean isWalkable(int col, int row)
	{
		// The last column and the last row are always treated as not walkable.
		if( ( col >= 0 ) && ( col < ( mapWidth - 1 ) ) && ( row >= 0 ) && ( row < ( mapHeight2 - 1 ) ) )
		{
            int cell = row * mapWidth + col;
            short tile = stripFlags(tileData[ cell >> 1 ]);

            // In tutorialMode 4 of the tutorial, while getTutorialField(2) is 0, only codes 41 to 43 can be
            // walked.
            if( tutorialActive && tutorialMode == 4 && getTutorialField( 2 ) == 0 )
            {
                if( tile >= 41 && tile <= 43 )
				return true;
			else
				return false;
		}
		else
			{
                // Unlike startRoad, codes 17 to 19 are not walkable.
                if( isFourCellFreeAt(cell) && ( ( tile >= 1 && tile <= 15 ) || tile == 0 || tile >= 41 && tile <= 43 ) )
				return true;
			else
				return false;
		}
	}
		else
			return false;
	}

	// Determines the walkability state of neighboring tiles
	// based on the cursor's current position and direction.
	public static final void computeDirections()
	{
		int col = cursorCell % mapWidth;
		int row = cursorCell / mapWidth;
		
		canRightUp = 1;
		canLeftUp = 1;
		canLeftDown = 1;
		canRightDown = 1;

		// With the axis unset or on 0/2, the up-right and down-left neighbours (using acceptRoadStep's
		// offsets) set canRightDown and canLeftDown.
		if( roadDir == -1 || roadDir == 0 || roadDir == 2 )
		{
			if( isWalkable( col + 1, row - 1 ) )
				canRightDown = 0;
			
			if( isWalkable( col - 1, row + 1 ) )
				canLeftDown = 0;
		}

		// With the axis unset or on 1/3, the up-left and down-right neighbours set canLeftUp and
		// canRightUp.
		if( roadDir == -1 || roadDir == 1 || roadDir == 3 )
		{
			if( isWalkable( col - 1, row - 1 ) )
				canLeftUp = 0;
				
			if( isWalkable( col + 1, row + 1 ) )
				canRightUp = 0;
		}
	}

	// Lays the selected path on the tile board, one tile after another.
	public static final void buildRoad()
	{
		int stepCol = 0;
		int stepRow = 0;

		switch( roadDir )
		{
			case 0: // up right
				stepCol = 1;
				stepRow = -1;
				break;
			
			case 1: // down right
				stepCol = 1;
				stepRow = 1;
				break;
			
			case 2: // down left
				stepCol = -1;
				stepRow = 1;
				break;
			
			case 3: // up left
				stepCol = -1;
				stepRow = -1;
				break;
		}
		
        // Walks roadLength tiles from pathStart, moving stepCol + stepRow * mapWidth each step; for
        // example, with mapWidth 20 and roadDir 1, the step is 21.
        int cell = pathStart;
		int shape = 1;

        removeEffectsInState( 7 );

		for( int step = 0; step < roadLength; step++ )
		{
			// The first tile gets 1, middle tiles 4 and the last tile 2; a one-tile path gets 2,
			// because the last-tile test comes first.
			if( step == roadLength - 1 )
				shape = 2;
			else if( step > 0 )
                shape = 4;

            layRoadTile( cell, shape );

            cell += stepCol + stepRow * mapWidth;
		}

		endPlacement(false);
	}

	// Extends or shortens the selected path after the cursor moved one tile.
	public static final void updateRoadPath()
	{
		if( stepDir != -1 )
		{
			prevRoadEnd = roadEnd;
			roadEnd = cursorCell;

			computeDirections();
			
			// Moving along the current direction (or before one is set) makes the path one tile
			// longer and adds an arrow effect at pixel (col << 3, (row << 2) + 8).
			if( stepDir == roadDir || roadDir == -1 )
			{
				roadLength++;
				
				int transform = 0;
				int x = cursorCell % mapWidth << 3;
				int y = ( cursorCell / mapWidth << 2 ) + 8;
				
				if( roadDir != -1 )
					transform = 4 + roadDir % 2;
				
                new Actor( 7, new short[]{ ( short ) transform }, 6, x, y, cursorCell );
            }
			else
			{
				// Any other step is treated as a step back, which shortens the path and removes
				// the arrow on the tile just left.
				roadLength--;

				if( roadLength < 1 )
				{
					// Stepping back past the start restarts the path with length 2 in the reverse
					// direction; roadDir ^ 2 swaps 0 with 2 and 1 with 3.
					roadLength = 2;
					roadDir ^= 2;

					int transform = 4 + roadDir % 2;
					int x = cursorCell % mapWidth << 3;
					int y = ( cursorCell / mapWidth << 2 ) + 8;
					
                    new Actor( 7, new short[]{ ( short ) transform }, 6, x, y, cursorCell );
                }
				else
                    removeEffect( prevRoadEnd, 7 );
            }
		}
    }

    public static final void layRoadTile( int cell, int shape )
	{
        int upperLeft = cell - mapWidth + 1;
        int lowerLeft = cell + mapWidth - 1;
        int upperRight = cell - mapWidth - 1;
        int lowerRight = cell + mapWidth + 1;

        // Each path tile charges costPerItem[0] and counts one placement in category 0.
        funds -= costPerItem[ 0 ];
        placedCount[ 0 ]++;

		applyTileRule(cell, roadDir, shape);
		resolveTile(cell);

		// Open diagonal neighbours are resolved again so that their shape follows the new tile.
		if( isRoadTile(tileData[ upperLeft >> 1 ]) )
            resolveTile( upperLeft );

		if( isRoadTile(tileData[ lowerLeft >> 1 ]) )
            resolveTile( lowerLeft );

		if( isRoadTile(tileData[ upperRight >> 1 ]) )
            resolveTile( upperRight );

		if( isRoadTile(tileData[ lowerRight >> 1 ]) )
            resolveTile( lowerRight );
	}

	public static final void fixTile(int cell)
	{
		int rightUp = cell - mapWidth + 1;
		int leftDown = ( cell - 1 ) + mapWidth;
		int leftUp = ( cell - 1 ) - mapWidth;
		int rightDown = ( cell + 1 ) + mapWidth;
		boolean rightUpOpen = isRoadTile(tileData[rightUp >> 1]);
		boolean leftDownOpen = isRoadTile(tileData[leftDown >> 1]);
		boolean leftUpOpen = isRoadTile(tileData[leftUp >> 1]);
		boolean rightDownOpen = isRoadTile(tileData[rightDown >> 1]);

		// With no open neighbour, bit 4 is set. With exactly one open neighbour, a rule with mode
		// 2 is applied: up-left gives 1, down-right gives 3, up-right gives 2 and down-left gives
		// 0. Two or more open neighbours change nothing.
		if( !rightUpOpen && !leftDownOpen && !leftUpOpen && !rightDownOpen )
			setTileKeepFlags(cell, (short) (1 << 4));
		else if( !rightUpOpen && !leftDownOpen && !rightDownOpen )
			applyTileRule(cell, 1, 2);
		else if( !rightUpOpen && !leftDownOpen && !leftUpOpen )
			applyTileRule(cell, 3, 2);
		else if( !leftDownOpen && !leftUpOpen && !rightDownOpen )
			applyTileRule(cell, 2, 2);
		else if( !rightUpOpen && !leftUpOpen && !rightDownOpen )
			applyTileRule(cell, 0, 2);
	}

	public static final void resolveNeighbors(int cell)
	{
        int upperRight = cell + 1 - mapWidth;
        int lowerLeft = ( cell - 1 ) + mapWidth;
        int upperLeft = ( cell - 1 ) - mapWidth;
        int lowerRight = ( cell + 1 ) + mapWidth;

        short upperRightCode = tileData[ upperRight >> 1 ];
        short lowerLeftCode = tileData[ lowerLeft >> 1 ];
        short upperLeftCode = tileData[ upperLeft >> 1 ];
        short lowerRightCode = tileData[ lowerRight >> 1 ];

        // The neighbour at roadEnd is skipped, so only the other open diagonal neighbours are
        // resolved.
        if( isRoadTile(upperRightCode) && upperRight != roadEnd )
            resolveTile( upperRight );

        if( isRoadTile(lowerLeftCode) && lowerLeft != roadEnd )
            resolveTile( lowerLeft );

        if( isRoadTile(upperLeftCode) && upperLeft != roadEnd )
            resolveTile( upperLeft );

        if( isRoadTile(lowerRightCode) && lowerRight != roadEnd )
            resolveTile( lowerRight );
    }

    /*
     * Keeps a Nokia full-screen game board and its interface in static fields, so every helper works
     * on the same state without an instance. It picks road tile codes for a cell from which of its
     * four diagonal neighbours are open. It splits and relabels connected road regions, keeping the
     * region ids in cellRoadRegions in step with each zone's roadRegions. It converts between building tile
     * codes and building type indices, and builds the two-part info text for the cell under the cursor. It
     * also steps the advisor's slide-in bubble. Board arrays are indexed by cell index shifted right by one,
     * and diagonal neighbours sit at cellIndex ± mapWidth ± 1.
     */
    public static int flagBit10 = 1024;
    public static int flagBit11 = 2048;
    public static int bitLow = 1;
    public static int bitHigh = 2;
    /**
     * Works out to 3, both low bits set.
     */
    public static int bitBoth = bitLow | bitHigh;
    /**
     * Hit-point cap per actor level, read at level - 1 and scaled by the actor's cellCount, so
     * level must stay within 1 to 6.
     */
    public static final int[] residentCap = {50, 75, 100, 150, 175, 200};
    /**
     * Maximum shown beside a type-3 actor's occupants, read at level - 1.
     */
    public static final int[] shownCommercialCap = {25, 50, 75, 100, 150, 175};
    /**
     * Maximum shown beside a type-2 actor's occupants, read at level - 1.
     */
    public static final int[] industrialWorkerCap = {25, 50, 75, 100, 150, 175};
    /**
     * Groups of tower indices in the numbering that indexToCode accepts.
     */
    public static final byte[][] TILES_TOWERS = {{4, 27, 28, 32, 30, 33}, {10, 15, 24, 26, 13}, {11, 20}, {18, 19, 16, 25},
            {5, 6, 7, 14}, {8}, {21, 9}};
    public static int[] presetValues;
    public static int stepTargetX;
    public static int stepTargetY;
    /**
     * Cell index under the cursor, read by isCursorEmpty and isCursorOccupied.
     */
    public static int cursorCell;
    /**
     * Last region id handed out: splitRegionAt takes a fresh id for each piece by pre-incrementing
     * it, and relabelRegion writes it over a removed id.
     */
    public static byte newestRegion;
    /**
     * Region id per pair of cell indices; 0 means the cell belongs to no region, and only positive
     * ids are ever followed.
     */
    public static byte[] cellRoadRegions;
    public static boolean introSkip;
    public static byte menuOption;
    /**
     * Number of cell indices; the per-tile arrays hold boardSize / 2 entries.
     */
    public static int boardSize;

    // Picks the road tile of a cell from which of its four diagonal neighbours are open.
    private static void resolveTile(int cellIndex) {
        // None of the four diagonal lookups is bounds-checked, so the cell must lie at least
        // mapWidth + 1 indices away from both ends of the board.
        int nTopRight = (cellIndex + 1) - mapWidth;
        int nBottomLeft = (cellIndex - 1) + mapWidth;
        int nTopLeft = (cellIndex - 1) - mapWidth;
        int nBottomRight = (cellIndex + 1) + mapWidth;
        boolean topRight = isRoadTile(tileData[nTopRight >> 1]);
        boolean bottomLeft = isRoadTile(tileData[nBottomLeft >> 1]);
        boolean topLeft = isRoadTile(tileData[nTopLeft >> 1]);
        boolean bottomRight = isRoadTile(tileData[nBottomRight >> 1]);
        if (topRight && bottomLeft && topLeft && bottomRight) {
            // all are open
            setTileKeepFlags(cellIndex, (short) 15);
        } else {
            // Three neighbours open with the top-right one closed gives 11; the next three
            // branches do the same for each other closed neighbour, giving 12, 13 and 14.
            if (bottomLeft && topLeft && bottomRight) {
                setTileKeepFlags(cellIndex, (short) 11);
                if (tileData[nBottomLeft >> 1] <= 7 && tileData[nBottomLeft >> 1] >= 10) {
                    setTileKeepFlags(nBottomLeft, (short) 5);
                }
            } else {
                if (topRight && topLeft && bottomRight) {
                    setTileKeepFlags(cellIndex, (short) 12);
                    if (tileData[nTopRight >> 1] <= 7 && tileData[nTopRight >> 1] >= 10) {
                        setTileKeepFlags(nTopRight, (short) 5);
                    }
                } else {
                    if (topRight && bottomLeft && topLeft) {
                        setTileKeepFlags(cellIndex, (short) 13);
                        if (tileData[nTopLeft >> 1] <= 7 && tileData[nTopLeft >> 1] >= 10) {
                            setTileKeepFlags(nTopLeft, (short) 6);
                        }
                    } else {
                        if (topRight && bottomLeft && bottomRight) {
                            setTileKeepFlags(cellIndex, (short) 14);
                            if (tileData[nBottomRight >> 1] <= 7 && tileData[nBottomRight >> 1] >= 10) {
                                setTileKeepFlags(nBottomRight, (short) 6);
                            }
                        } else {
                            // Exactly two neighbours open on one side gives 8, 10, 7 or 9, and the
                            // cell is only written when its code differs, which spares a redundant
                            // write.
                            if (bottomLeft && bottomRight) {
                                if ((tileData[cellIndex >> 1] != 8)) {
                                    setTileKeepFlags(cellIndex, (short) 8);
                                }
                            } else {
                                if (topRight && bottomRight) {
                                    if ((tileData[cellIndex >> 1] != 10)) {
                                        setTileKeepFlags(cellIndex, (short) 10);
                                    }
                                } else {
                                    if (bottomLeft && topLeft) {
                                        if ((tileData[cellIndex >> 1] != 7)) {
                                            setTileKeepFlags(cellIndex, (short) 7);
                                        }
                                    } else {
                                        if (topRight && topLeft) {
                                            if ((tileData[cellIndex >> 1] != 9)) {
                                                setTileKeepFlags(cellIndex, (short) 9);
                                            }
                                        } else {
                                            // Two opposite open neighbours use applyTileRule shape
                                            // 4, so direction 0 gives 5 and direction 1 gives 6.
                                            if (topRight && bottomLeft) {
                                                applyTileRule(cellIndex, 0, 4);
                                            } else {
                                                if (topLeft && bottomRight) {
                                                    applyTileRule(cellIndex, 1, 4);
                                                } else {
                                                    // Zero or one open neighbour falls through to
                                                    // fixTile.
                                                    fixTile(cellIndex);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Looks up the tile for a road shape and direction; 0 leaves the cell unchanged.
    private static void applyTileRule(int cellIndex, int dir, int shape) {
        // Stays 0 for an unknown shape or direction, which leaves the cell untouched.
        int roadCode = 0;
        switch (shape) {
            case 1:
                switch (dir) {
                    case 0:
                        roadCode = 1;
                        break;
                    case 1:
                        roadCode = 3;
                        break;
                    case 2:
                        roadCode = 2;
                        break;
                    case 3:
                        roadCode = 4;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (dir) {
                    case 0:
                        roadCode = 2;
                        break;
                    case 1:
                        roadCode = 4;
                        break;
                    case 2:
                        roadCode = 1;
                        break;
                    case 3:
                        roadCode = 3;
                        break;
                    default:
                        break;
                }
                break;
            // Shape 3 gives 4 for every direction, and shape 5 gives 15 without reading the
            // direction at all.
            case 3:
                switch (dir) {
                    case 0:
                        roadCode = 4;
                        break;
                    case 1:
                        roadCode = 4;
                        break;
                    case 2:
                        roadCode = 4;
                        break;
                    case 3:
                        roadCode = 4;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (dir) {
                    case 0:
                        roadCode = 5;
                        break;
                    case 1:
                        roadCode = 6;
                        break;
                    case 2:
                        roadCode = 5;
                        break;
                    case 3:
                        roadCode = 6;
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                roadCode = 15;
                break;
            default:
                break;
        }
        if (roadCode != 0) {
            setTileKeepFlags(cellIndex, (short) roadCode);
        }
    }

    /**
     * Every diagonal neighbour whose region id is positive and not already newestRegion has that
     * whole id relabelled to newestRegion, so all the regions touching this cell merge into one id.
     */
    public static final void mergeNeighbourRegions(int cellIndex) {
        if (cellRoadRegions[(cellIndex - mapWidth - 1) >> 1] > 0 && cellRoadRegions[(cellIndex - mapWidth - 1) >> 1] != newestRegion) {
            relabelRegion(cellRoadRegions[(cellIndex - mapWidth - 1) >> 1]);
        }
        if (cellRoadRegions[(cellIndex - mapWidth + 1) >> 1] > 0 && cellRoadRegions[(cellIndex - mapWidth + 1) >> 1] != newestRegion) {
            relabelRegion(cellRoadRegions[(cellIndex - mapWidth + 1) >> 1]);
        }
        if (cellRoadRegions[(cellIndex + mapWidth - 1) >> 1] > 0 && cellRoadRegions[(cellIndex + mapWidth - 1) >> 1] != newestRegion) {
            relabelRegion(cellRoadRegions[(cellIndex + mapWidth - 1) >> 1]);
        }
        if (cellRoadRegions[(cellIndex + mapWidth + 1) >> 1] > 0 && cellRoadRegions[(cellIndex + mapWidth + 1) >> 1] != newestRegion) {
            relabelRegion(cellRoadRegions[(cellIndex + mapWidth + 1) >> 1]);
        }
    }

    /**
     * Scans every tile entry; all cells carrying the id take newestRegion, and if one of them holds
     * flagLinkSource, linkedRegion follows it.
     */
    public static final void relabelRegion(byte regionId) {
        for (int i = 0; i < (boardSize / 2); i++) {
            if (cellRoadRegions[i] == regionId) {
                cellRoadRegions[i] = newestRegion;
                if ((tileData[i] & flagLinkSource) != 0) {
                    linkedRegion = newestRegion;
                }
            }
        }
        // The id in the eight region slots of every actor follows, so an actor keeps its link to
        // the merged region.
        for (int i = 0; i < zoneCount; i++) {
            for (int j = 0; j < 8; j++) {
                if (zones[i].roadRegions[j] == regionId) {
                    zones[i].roadRegions[j] = newestRegion;
                }
            }
        }
    }

    /**
     * Clears the cell first so that the flood fills below cannot cross it.
     */
    public static final void splitRegionAt(int cellIndex) {
        byte regionId = cellRoadRegions[cellIndex >> 1];
        cellRoadRegions[cellIndex >> 1] = 0;
        // Each diagonal neighbour still holding the old id is flood-filled with a fresh id, and a
        // neighbour already reached by an earlier fill no longer matches and is skipped. For
        // example, with newestRegion 5 and a road cut into two disconnected parts, the parts get ids
        // 6 and 7.
        if (cellRoadRegions[(cellIndex - mapWidth - 1) >> 1] > 0 && cellRoadRegions[(cellIndex - mapWidth - 1) >> 1] == regionId) {
            fillRegion(cellIndex - mapWidth - 1, ++newestRegion);
        }
        if (cellRoadRegions[(cellIndex - mapWidth + 1) >> 1] > 0 && cellRoadRegions[(cellIndex - mapWidth + 1) >> 1] == regionId) {
            fillRegion(cellIndex - mapWidth + 1, ++newestRegion);
        }
        if (cellRoadRegions[(cellIndex + mapWidth - 1) >> 1] > 0 && cellRoadRegions[(cellIndex + mapWidth - 1) >> 1] == regionId) {
            fillRegion(cellIndex + mapWidth - 1, ++newestRegion);
        }
        if (cellRoadRegions[(cellIndex + mapWidth + 1) >> 1] > 0 && cellRoadRegions[(cellIndex + mapWidth + 1) >> 1] == regionId) {
            fillRegion(cellIndex + mapWidth + 1, ++newestRegion);
        }
        applyDiagonal(cellIndex, false, false);
    }

    // Flood-fills the connected region around cellIndex with the given id.
    public static final void fillRegion(int cellIndex, byte regionId) {
        // Collects the diagonal neighbour indices, using -1 when a neighbour is out of range,
        // unlabelled or already filled.
        int neighbours[] = new int[4];
        int n = cellIndex;
        cellRoadRegions[cellIndex >> 1] = regionId;
        if ((tileData[cellIndex >> 1] & flagLinkSource) != 0) {
            linkedRegion = regionId;
        }
        do {
            int openCount = 0;
            int next = -1;
            // Range checks compare only against 0 and boardSize, and a neighbour is taken only
            // when it has a positive id different from the one being filled.
            if (n - mapWidth - 1 > 0 && cellRoadRegions[(n - mapWidth - 1) >> 1] > 0 && cellRoadRegions[(n - mapWidth - 1) >> 1] != regionId) {
                neighbours[0] = n - mapWidth - 1;
                openCount++;
                next = neighbours[0];
            } else {
                neighbours[0] = -1;
            }
            if (n - mapWidth + 1 > 0 && cellRoadRegions[(n - mapWidth + 1) >> 1] > 0 && cellRoadRegions[(n - mapWidth + 1) >> 1] != regionId) {
                neighbours[1] = n - mapWidth + 1;
                openCount++;
                next = neighbours[1];
            } else {
                neighbours[1] = -1;
            }
            if (n + mapWidth - 1 < boardSize && cellRoadRegions[(n + mapWidth - 1) >> 1] > 0 && cellRoadRegions[(n + mapWidth - 1) >> 1] != regionId) {
                neighbours[2] = n + mapWidth - 1;
                openCount++;
                next = neighbours[2];
            } else {
                neighbours[2] = -1;
            }
            if (n + mapWidth + 1 < boardSize && cellRoadRegions[(n + mapWidth + 1) >> 1] > 0 && cellRoadRegions[(n + mapWidth + 1) >> 1] != regionId) {
                neighbours[3] = n + mapWidth + 1;
                openCount++;
                next = neighbours[3];
            } else {
                neighbours[3] = -1;
            }
            // No unfilled neighbour remains, so this branch of the fill is finished.
            if (openCount == 0) {
                return;
            } else if (openCount == 1) {
                cellRoadRegions[next >> 1] = regionId;
                if ((tileData[next >> 1] & flagLinkSource) != 0) {
                    linkedRegion = regionId;
                }
                n = next;
            } else {
                cellRoadRegions[next >> 1] = regionId;
                if ((tileData[next >> 1] & flagLinkSource) != 0) {
                    linkedRegion = regionId;
                }
                for (int i = 0; i < 4; i++) {
                    if (neighbours[i] > 0) {
                        fillRegion(neighbours[i], regionId);
                    }
                }
            }
        } while (true);
    }

    /**
     * Draws a bevel band at the top and one at the bottom; drawBevel shifts the lower band up by
     * 3, so both bands fit inside the h-high box.
     */
    public static final void drawSeparator(Graphics g, int x, int y, int w, int h) {
        drawBevel(g, x, y + 1, w, true);
        drawBevel(g, x, y + h - 1, w, false);
    }

    // Draws a three-line bevel; the upper one is lit from above, the lower one from below.
    public static final void drawBevel(Graphics g, int x, int y, int w, boolean upper) {
        // A lower band occupies y - 3 through y - 1, so a caller passes the bottom edge.
        if (!upper) {
            y -= 3;
        }
        if (upper) {
            g.setColor(5926812);
        } else {
            g.setColor(264714);
        }
        g.drawLine(x, y, x + w, y);
        // The middle line has the same colour in both cases; only the two outer colours swap.
        g.setColor(3425900);
        g.drawLine(x, y + 1, x + w, y + 1);
        if (upper) {
            g.setColor(264714);
        } else {
            g.setColor(5926812);
        }
        g.drawLine(x, y + 2, x + w, y + 2);
    }

    /**
     * Wraps the text to w - 4, then sizes the box to the number of wrapped lines.
     */
    private static void drawPanel(int x, int y, int w, int scroll, int infoId, Graphics g) {
        fontRenderer.resetLineSpacing(1);

        short[] breaks = fontRenderer.wrapText(getText(infoId).getBytes(), w - 4);

        // breaks[0] + 1 is taken as the line count, and each line takes lineHeight + 1 pixels.
        // For example, 3 lines at a height of 10 give 33. The box rises by scroll / 16.
        drawSeparator(g, 0, y - (scroll >> 4), 96, (breaks[0] + 1) * fontRenderer.getFontHeight() + 1 * (breaks[0] + 1));

        g.setColor(16579836);
        // The fill starts 4 pixels down and is 6 pixels shorter, so the bevel lines above and
        // below stay visible.
        g.fillRect(0, y - (scroll >> 4) + 4, 96, (breaks[0] + 1) * fontRenderer.getFontHeight() + 1 * (breaks[0] + 1) - 6);

        fontRenderer.setPaletteIndex(0);
        fontRenderer.drawLines(getText(infoId).getBytes(), breaks, x, y + 4, 0, -1, 17);
    }

    public static final void highlightEffectAt(int x, int y) {
        // Pixel to cell: columns are 8 pixels wide and rows 4 pixels high. For example, x 20 and y
        // 13 give 2 + 3 * mapWidth.
        int cellIndex = (x >> 3) + (y >> 2) * mapWidth;
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] == null) {
                continue;
            }
            // Bits 16 to 23 of flags; an effect with a zero there is skipped.
            int effectType = (effects[i].flags >> 16) & 0xff;
            if (effectType == 0) {
                continue;
            }
            // Only the first matching effect on the cell is activated.
            if (cellIndex == effects[i].cellIndex) {
                if (effects[i] != null) {
                    effects[i].updateHighlight();
                    return;
                }
                break;
            }
        }
    }

    /**
     * Returns a frame number for the cell at a pixel, or 0 for codes 17, 18, 19 and any code
     * outside the known ranges.
     */
    public static final int labelIdAt(int x, int y) {
        int cellIndex = (x >> 3) + (y >> 2) * mapWidth;
        short code = stripFlags(tileData[cellIndex >> 1]);
        int buildingType = codeToIndex(code);
        // codeToIndex never returns 0, so a positive value means a building. For example, code 148
        // maps to index 27, and 234 + 27 + 3 gives 264.
        if (buildingType > 0) {
            if (buildingType > 0) {
                buildingType += 3;
            }
            return 234 + buildingType;
        }
        if (isResidentialTile(code) && code != 17) {
            // For example, tile code 50 gives frame 135.
            return 132 + code - 47;
        }
        if (isIndustrialTile(code) && code != 18) {
            // Codes 26 to 31 come before the table, which starts at code 65.
            return 150 + (code < 65 ? 0 : tileFrameOffsets[code - 65]);
        }
        if (isCommercialTile(code) && code != 19) {
            return 169 + code - 137;
        }
        return 0;
    }

    private static void drawText(Graphics g, String s, int cx, int cy) {
        fontRenderer.setPaletteIndex(0);
        byte[] data = s.getBytes();
        // The wrapped line breaks are read back from BitmapFont.lineBreaks instead of from the return
        // value, and the text is drawn one line height above cy.
        fontRenderer.wrapText(data, 96);
        fontRenderer.drawLines(data, BitmapFont.lineBreaks, cx, cy - fontRenderer.getFontHeight(), 0, -1, 3);
    }

    /**
     * Stats go into infoBufferA and a status block into infoBufferB, and both are cleared first so
     * that text from an earlier call never remains.
     */
    public static final void buildTileInfo(int x, int y) {
        infoBufferA.delete(0, infoBufferA.length());
        infoBufferB.delete(0, infoBufferB.length());
        infoBuffer = infoBufferA;
        int cellIndex = pixelToIndex(x, y);
        int entry = cellIndex >> 1;
        short rawCode = tileData[entry];
        short tile = stripFlags(rawCode);
        int buildingType = codeToIndex(tile);
        // A negative value means no actor is on this tile entry.
        short blockId = cellMarks[entry * 3 + 0];

        // Clamps hit points to the level cap. Because the test uses integer division, an excess
        // smaller than the cellCount is kept. For example, at level 2 (cap 75) with cellCount 2,
        // 151 / 2 gives 75 and stays, while 152 is clamped to 150.
        if (blockId >= 0 && blockId < zones.length && zones[blockId] != null && zones[blockId].occupants / zones[blockId].cellCount > residentCap[zones[blockId].stage - 1]) {
            zones[blockId].occupants = residentCap[zones[blockId].stage - 1] * zones[blockId].cellCount;
        }
        if (blockId >= 0) {
            // Type 1 lists two groups of flags, then progress and health; types 2 and 3 show
            // occupants against industrialWorkerCap or shownCommercialCap.
            switch (zones[blockId].category) {
                case 1: {
                    int statusBits = zones[blockId].statusFlags;
                    infoBuffer.append('\n')
                            .append(getText(54));
                    // Within each group the bits are tested in a fixed order, and only the first
                    // one set adds text.
                    if ((statusBits & 4) != 0) {
                        infoBuffer.append(getText(437));
                    } else if ((statusBits & 8) != 0) {
                        infoBuffer.append(getText(436));
                    } else if ((statusBits & 0x20) != 0) {
                        infoBuffer.append(getText(435)).append(getText(436));
                    } else if ((statusBits & 0x10) != 0) {
                        infoBuffer.append(getText(435)).append(getText(437));
                    }
                    infoBuffer.append('\n')
                            .append(getText(55));
                    if ((statusBits & 0x80) != 0) {
                        infoBuffer.append(getText(437));
                    } else if ((statusBits & 0x100) != 0) {
                        infoBuffer.append(getText(436));
                    } else if ((statusBits & 0x400) != 0) {
                        infoBuffer.append(getText(435)).append(getText(436));
                    } else if ((statusBits & 0x200) != 0) {
                        infoBuffer.append(getText(435)).append(getText(437));
                    } else if ((statusBits & 0x800) != 0) {
                        infoBuffer.append(getText(438));
                    } else if ((statusBits & 0x40) != 0) {
                        infoBuffer.append(getText(6));
                    }
                    infoBuffer.append('\n')
                            .append(getText(451)).append(zones[blockId].percent).append('%');

                    infoBuffer.append('\n')
                            .append(getText(116)).append(zones[blockId].occupants).append('/').append(residentCap[zones[blockId].stage - 1] * zones[blockId].cellCount).append('\n');
                    break;
                }
                case 2: {
                    infoBuffer.append('\n')
                            .append(getText(444)).append(zones[blockId].occupants).append('/').append(industrialWorkerCap[zones[blockId].stage - 1]).append('\n');
                    break;
                }
                case 3: {
                    infoBuffer.append('\n')
                            .append(getText(443)).append(zones[blockId].occupants).append('/').append(shownCommercialCap[zones[blockId].stage - 1]).append('\n');
                    break;
                }
                default:
                    break;
            }
            // Status is refreshed before roadLinked and the targets are read for the second buffer.
            zones[blockId].checkRoadLinked();
            infoBuffer = infoBufferB;
            // Text 445 always heads the status, followed by a city title, a building title, text
            // 447, or text 446 when the actor is inactive.
            if (zones[blockId].roadLinked) {
                if (zones[blockId].failSlot >= 0) {
                    infoBuffer.append(getText(445));
                    infoBuffer.append('\n')
                            .append(getCityTitle(blockId));
                } else {
                    if (zones[blockId].failCode >= 0) {
                        infoBuffer.append(getText(445));
                        infoBuffer.append('\n')
                                .append(getBuildingTitle(blockId));
                    } else {
                        infoBuffer.append(getText(445));
                        infoBuffer.append('\n')
                                .append(getText(447));
                    }
                }
            } else {
                infoBuffer.append(getText(445));
                infoBuffer.append('\n')
                        .append(getText(446));
            }
        } else if (buildingType > 0) {
            infoBuffer.append('\n')
                    .append(getText(452)).append(upkeepPercent[buildingType] * costPerItem[buildingType] / 100).append("$");
            int area = 1;
            if (isTwoByTwo(tile)) {
                area = 2;
            } else if (isThreeByThree(tile)) {
                area = 3;
            }
            int anchorCell = findAnchor(cursorX, cursorY, area, tile);
            if (anchorCell >= 0) {
                // Share of the level value still left at the free cell. For example, a level value
                // of 8 and a cell code of 2 give 75 %.
                infoBuffer.append('\n')
                        .append(getText(453)).append((serviceCapacity[buildingType] - capacityLeft[anchorCell >> 1]) * 100 / serviceCapacity[buildingType]).append(" %");
            }
            int anchorCol, anchorRow;

            anchorCol = anchorCell % mapWidth;
            anchorRow = anchorCell / mapWidth;
            boolean connected = false;

            // Walks a diamond footprint upward from the free cell. For area 2 it covers the cell
            // itself, the two cells one row up and one column to each side, and the cell two rows
            // up in the same column.
            for (int i = 0; i < area; i++) {
                for (int k = 0; k < area; k++) {
                    int cell;

                    cell = (anchorRow - i - k) * mapWidth + (anchorCol + i - k);

                    if (cell >= 0 && boardSize > cell) {
                        if (isConnected(cell, buildingType)) {
                            connected = true;
                        }
                    }
                }
            }

            // Text 446 is added only when no cell in the footprint passes isConnected.
            if (!connected) {
                infoBuffer.append('\n')
                        .append(getText(446));
            }
        } else if (cellRoadRegions[entry] > 0) {
            // Text 449 is used when the region is the highlighted one, and 448 for any other
            // region.
            if (cellRoadRegions[entry] != linkedRegion) {
                infoBuffer.append('\n')
                        .append(getText(448));
            } else {
                infoBuffer.append('\n')
                        .append(getText(449));
            }
        }

        infoBuffer.append('\n');
        infoBuffer = infoBufferA;
    }

    public static final boolean isSpecialTile(int tile) {
        // The two ranges join, so this is true for codes 38 to 43 inclusive.
        if (38 <= tile && tile <= 40 || 41 <= tile && tile <= 43) {
            return true;
        }
        return false;
    }

    public static final boolean isCursorEmpty() {
        short tile = stripFlags(tileData[cursorCell >> 1]);
        if (tile == 0) {
            return true;
        } else {
            return false;
        }
    }

    public static final boolean isCursorOccupied() {
        short tile = stripFlags(tileData[cursorCell >> 1]);
        // Counts as occupied only when the code is outside 0, 17 to 37, 38 to 43 and the open road
        // codes.
        if (tile == 0 || (20 <= tile && tile <= 37) || (17 <= tile && tile <= 19) || isRoadTile(tile) || isSpecialTile(tile)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Maps building codes in 148 to 164 and 1000 to 1021 to tower indices, and gives -1 for any
     * other code. For these codes indexToCode gives the reverse mapping, for example 154 to 4 and
     * back.
     */
    public static final int codeToIndex(int code) {
        switch (code) {
            case 148:
                return 27;
            case 149:
                return 18;
            case 150:
                return 19;
            case 151:
                return 10;
            case 152:
                return 15;
            case 153:
                return 17;
            case 154:
                return 4;
            case 155:
                return 16;
            case 156:
                return 20;
            case 157:
                return 25;
            case 158:
                return 24;
            case 159:
                return 5;
            case 160:
                return 31;
            case 161:
                return 7;
            case 162:
                return 30;
            case 163:
                return 32;
            case 164:
                return 8;
            case 1000:
                return 29;
            case 1001:
                return 22;
            case 1002:
                return 21;
            case 1003:
                return 9;
            case 1004:
                return 33;
            case 1010:
                return 13;
            case 1011:
                return 14;
            case 1012:
                return 26;
            case 1013:
                return 6;
            case 1020:
                return 28;
            case 1021:
                return 11;
        }
        return -1;
    }

    /**
     * Indices 1, 2 and 3 map to 17, 19 and 18, which codeToIndex does not map back; 12, 23 and any
     * unlisted index give -1.
     */
    public static final int indexToCode(int buildingType) {
        switch (buildingType) {
            case 1:
                return 17;
            case 2:
                return 19;
            case 3:
                return 18;
            case 4:
                return 154;
            case 5:
                return 159;
            case 6:
                return 1013;
            case 7:
                return 161;
            case 8:
                return 164;
            case 9:
                return 1003;
            case 10:
                return 151;
            case 11:
                return 1021;
            case 13:
                return 1010;
            case 14:
                return 1011;
            case 15:
                return 152;
            case 16:
                return 155;
            case 17:
                return 153;
            case 18:
                return 149;
            case 19:
                return 150;
            case 20:
                return 156;
            case 21:
                return 1002;
            case 22:
                return 1001;
            case 24:
                return 158;
            case 25:
                return 157;
            case 26:
                return 1012;
            case 27:
                return 148;
            case 28:
                return 1020;
            case 29:
                return 1000;
            case 30:
                return 162;
            case 31:
                return 160;
            case 32:
                return 163;
            case 33:
                return 1004;
        }
        return -1;
    }

    private static void updateAdvisor() {
        // Runs 0 (reset offscreen), 1 (slide in), 2 (wait for keys), 3 (slide out), then returns
        // to 0 and changes the game state.
        switch (bubbleState) {
            case 0:
                bubbleLine = 0;
                bubbleX = -72 - 1;
                bubbleY = -78;
                bubbleState = 1;
                break;
            case 1:
                // Steps of 15 and 30 reach the clamped target (0, 48) after five calls: x goes
                // from -73 to 2, clamped to 0, and y goes from -78 to 72, clamped to 48.
                if (bubbleX < 0) {
                    bubbleX += 15;
                }
                if (bubbleX > 0) {
                    bubbleX = 0;
                }
                if (bubbleY < 48) {
                    bubbleY += 30;
                }
                if (bubbleY > 48) {
                    bubbleY = 48;
                }

                if (bubbleX == 0 && bubbleY == 48) {
                    bubbleState = 2;
                }
                break;
            case 2:
                // While introSkip is clear, each press matching the mask only adds 4 to
                // bubbleLine, and the panel stays.
                if ((keyState & 0x14020) != 0) {
                    if (introSkip) {
                        bubbleState = 3;
                        break;
                    }
                    bubbleLine += 4;
                }
                break;
            case 3:
                // The slide-out also takes five calls: x falls to -75 and y to -102, and both are
                // then past their start values.
                if (bubbleX > -72 - 1) {
                    bubbleX -= 15;
                }
                if (bubbleY > -78) {
                    bubbleY -= 30;
                }
                if (bubbleX <= -72 - 1 && bubbleY <= -78) {
                    bubbleState = 0;
                    redrawHeader = true;
                    changeState(STATE_GAME);
                }
                break;
            default:
                break;
        }
        // Labels 0 and 22 are shown only while the panel waits for input.
        if (bubbleState == 2) {
            setLabels(0, 22);
        } else {
            setLabels(0, 0);
        }
    }

    /*
     * Holds the shared static state and the rules for a tile board drawn on a full-screen canvas. Tile
     * codes keep a small value in their low bits and add flag bits above it. Classifier methods sort
     * the stripped codes into groups, sizes and costs, and zone blocks pass amounts to their nearby
     * neighbours. A list of Actor effects sits in effects, with effectsInUse as its live length:
     * addEffect inserts each one in draw order, and updateEffects drops the ones whose state byte is
     * zero and compacts the list. Most methods read and write the same statics, so the order of calls
     * matters.
     */
	public static boolean redrawAll;
	public static int menuSelection;
	public static int savedCursorX;
	public static int savedCursorY;
	public static int pendingCount;
	public static int useSavedCursor;
	/**
	 * Also serves as the running total of type 1 amounts, built by countPopulation and
	 * growResidentialZone.
	 */
	public static int population;
	public static int effectsInUse;
	public static int menuIndex;
	public static int menuScroll;
	public static int menuTimer;
	public static int actionDelay;
	public static boolean soundEnabled;
	public static byte gameMode;
	public static int lastPlacedCell;
	public static boolean tutorialShown;

	/**
	 * lens[0] is the wrapped line count, and bubbleLine is the first line shown. For example, with
	 * 8 lines and bubbleLine 2, 8 - 2 = 6 > 4, so the box is five lines tall and introSkip is
	 * false. At bubbleLine 4 the box holds 8 - 4 + 1 = 5 lines and introSkip stays true, which
	 * tells the caller the end of the text is on screen.
	 */
	public static final void drawBubble(Graphics g, int textId, int x, int y, int anchor) {
		String str = getText(textId);
		short[] lens = fontRenderer.wrapText(str.getBytes(), 86);
		int height = 0;
		introSkip = true;
		// at most five lines are shown at once; longer texts scroll by bubbleLine
		if (lens[0] > 4) {
			if (lens[0] - bubbleLine > 4) {
				height = 5 * (fontRenderer.getFontHeight() + fontRenderer.getLineSpacing());
				introSkip = false;
			} else {
				// The box shrinks as the last lines scroll into view.
				height = (lens[0] - bubbleLine + 1) * (fontRenderer.getFontHeight() + fontRenderer.getLineSpacing());
			}
		} else {
			height = (lens[0] + 1) * (fontRenderer.getFontHeight() + fontRenderer.getLineSpacing());
		}
		g.setColor(0xffffff);
		// The box spans the full 96-pixel width and is centred vertically on y 39.
		g.fillRect(0, 39 - height / 2, 96, height);
		g.setColor(0);
		g.drawRect(0, 39 - height / 2, 95, height);
		fontRenderer.setPaletteIndex(0);
		if (lens[0] > 4) {
			fontRenderer.drawLines(str.getBytes(), lens, x, y, bubbleLine, bubbleLine + 4, anchor);
		} else {
			fontRenderer.drawLines(str.getBytes(), lens, x, y, 0, -1, anchor);
		}
	}

	/**
	 * For choices 348 to 351 in the tutorial, the info panel replaces the status bar, and
	 * adviceFrame advances its blink counter.
	 */
	private static void drawAdvisor(Graphics g) {
		drawViewportFrame(g);
		fontRenderer.resetLineSpacing(1);
		drawBubble(g, adviceTextId, 48, 39, 3);
		if (adviceTextId == 348 || adviceTextId == 349 || adviceTextId == 350 || adviceTextId == 351) {
			if (tutorialActive) {
				drawInfoPanel(g);
				adviceFrame++;
				return;
			}
		}
		drawStatusBar(g);
	}

	private static void drawInfoPanel(Graphics g) {
		// Drawing is clipped to the top 65 rows of the screen.
		g.setClip(0, 0, 96, 65);
		g.setColor(WHITE);
		g.fillRect(48, 0, 48, 6);
		g.setColor(BLUE);
		g.fillRect(48, 6, 48, 6);
		g.setColor(WHITE);
		g.fillRect(0, 0, 48, 13);
		g.setColor(GREEN);
		g.drawLine(48, 5, 96, 5);
		g.drawLine(0, 12, 96, 12);
		// blink: the values are drawn only in the second half of each 10-frame cycle
		if (adviceFrame % 10 < 5)
			return;
		if (adviceTextId == 349) {
			if (funds < 0) {
				// A negative funds is drawn in colour index 1 and any other value in index 0.
				fontRenderer.setPaletteIndex(1);
			} else {
				fontRenderer.setPaletteIndex(0);
			}
			fontRenderer.drawString("" + funds, 35, 1, 10);
		}
		if (adviceTextId == 348) {
			fontRenderer.setPaletteIndex(0);
			fontRenderer.drawString("" + population, 83, 1, 10);
		}
		if (adviceTextId == 350) {
			fontRenderer.drawString("" + (2007 + monthCount / 12), 48, 23, 3);
		}
		if (adviceTextId == 351) {
			String str = getText(39) + "\n" + getText(272);
			fontRenderer.drawString(str, 16, 6, 3);
		}
	}

	/**
	 * Resets population, then sums the amounts of all type 1 zones into it.
	 */
	public static final void countPopulation() {
		population = 0;
		for (int i = 0; i < zoneCount; i++) {
			if (zones[i].category == 1)
				population += zones[i].occupants;
		}
	}

	/**
	 * The actor gains 10 per cell, then is capped at residentCap[level - 1] per cell. For example,
	 * 4 cells at level 1 with an amount of 180 become 220, and 220 / 4 = 55 > 50, so the amount is
	 * set to 200. Thirty percent of the result is then split evenly among nearby type 3 zones,
	 * and thirty percent among nearby type 2 zones.
	 */
	public static final void growResidentialZone(int block) {
		int[] commercialNear = null;
		int[] industrialNear = null;
		if (zones[block].category != 1)
			return;
		zones[block].occupants += 10 * zones[block].cellCount;
		// Compares the average per cell, using integer division, against the cap for this level.
		if (zones[block].occupants / zones[block].cellCount > residentCap[zones[block].stage - 1]) {
			zones[block].occupants = residentCap[zones[block].stage - 1] * zones[block].cellCount;
		}
		population += zones[block].occupants;
		// Holds up to 30 neighbour indices of each kind.
		commercialNear = new int[30];
		int commercialCount = 0;
		industrialNear = new int[30];
		int industrialCount = 0;
		for (int i = 0; i < zoneCount; i++) {
			if (zones[i].category != 1 && zones[block].sharesRoadWith(i)) {
				if (zones[i].category == 3) {
					commercialNear[commercialCount++] = i;
				} else if (zones[i].category == 2) {
					industrialNear[industrialCount++] = i;
				}
			}
		}
		// Only the excess from the last neighbour that hit its cap remains, because each later one
		// overwrites it.
		zones[block].overflow = 0;
		for (int i = 0; i < commercialCount; i++) {
			// The share comes from the actor's amount after capping. With 200 and three type 3
			// neighbours, each gets 30 * 200 / 300 = 20.
			zones[commercialNear[i]].occupants += 30 * zones[block].occupants / (100 * commercialCount);
			if (zones[commercialNear[i]].occupants > commercialWorkerCap[zones[commercialNear[i]].stage - 1]) {
				zones[block].overflow = zones[commercialNear[i]].occupants - commercialWorkerCap[zones[commercialNear[i]].stage - 1];
				zones[commercialNear[i]].occupants = commercialWorkerCap[zones[commercialNear[i]].stage - 1];
			}
		}
		for (int i = 0; i < industrialCount; i++) {
			zones[industrialNear[i]].occupants += 30 * zones[block].occupants / (100 * industrialCount);
			if (zones[industrialNear[i]].occupants > industrialWorkerCap[zones[industrialNear[i]].stage - 1]) {
				zones[block].overflow = zones[industrialNear[i]].occupants - industrialWorkerCap[zones[industrialNear[i]].stage - 1];
				zones[industrialNear[i]].occupants = industrialWorkerCap[zones[industrialNear[i]].stage - 1];
			}
		}
	}

	private void prepareRound() {
		openGoalsOrTutorial();
	}

	/**
	 * In the tutorial the game goes to state 4 and sends command 0. Otherwise the goals are switched
	 * on (goalsActive, goalsPanelDue) and the game enters state 16.
	 */
	private void openGoalsOrTutorial() {
		if (tutorialActive) {
			changeState(STATE_GAME);
			runTutorialCommand(0);
		} else {
			goalsPanelDue = true;
			goalsActive = true;
			changeState(16);
		}
	}

	/**
	 * Runs a full update once every 15 seconds of play, or on the first call while tickStart is
	 * still 0; tickStart is the interval start, which changeState moves on by the time spent in
	 * states 11 and 18 (lastTick marks when they were entered). tickProgress then shows how far the
	 * game is into the current interval: after 10000 ms it is 9 * 10000 / 15000 = 6, so it runs
	 * from 0 to 8.
	 */
	public static final void updateEconomy() {
		if (System.currentTimeMillis() - tickStart >= 15000 || tickStart == 0) {
			applyIncomeAndUpkeep();
			// population is zeroed just before updateOccupants, and addGoalProgress then receives
			// its value divided by 100.
			population = 0;
			updateOccupants();
			addGoalProgress(1, 0, population / 100, false);
			updateBlockStatus();
			monthCount++;
			lastTick = System.currentTimeMillis();
			// Storing the tick here makes tickStart nonzero after the first run, and it marks the
			// start of the interval for tickProgress.
			tickStart = lastTick;
		}
		tickProgress = (int) (9 * (System.currentTimeMillis() - tickStart) / 15000);
	}

	public static final boolean isBuildingTile(int tile) {
		if (isOneByOne(tile) || isTwoByTwo(tile) || isThreeByThree(tile))
			return true;
		return false;
	}

	/**
	 * The first matching row wins. A code outside every range counts as group 1.
	 */
	public static final int footprintOf(int tile) {
		for (int i = 0; i < tileRanges.length; i++) {
			if (tileRanges[i][1] + 'A' <= tile && tile <= tileRanges[i][2] + 'A')
				return tileRanges[i][3];
		}
		return 1;
	}

	/**
	 * Codes from 'A' to 136 take their group from footprintOf, and the remaining codes are tested
	 * against fixed ranges.
	 */
	public static final boolean isOneByOne(int tile) {
		if ((47 <= tile && tile <= 52)
				|| ('A' <= tile && tile <= 136 && footprintOf(tile) == 1)
				|| (137 <= tile && tile <= 139) || (148 <= tile && tile <= 154))
			return true;
		return false;
	}

	/**
	 * Codes of 2x2 footprints: group 2 and its fixed ranges; isThreeByThree holds the 3x3 ones (group
	 * 3, for example 63).
	 */
	public static final boolean isTwoByTwo(int tile) {
		if ((155 <= tile && tile <= 161) || (53 <= tile && tile <= 62)
				|| ('A' <= tile && tile <= 136 && footprintOf(tile) == 2)
				|| (140 <= tile && tile <= 146)) {
			return true;
		}
		return false;
	}

	public static final boolean isThreeByThree(int tile) {
		if ((162 <= tile && tile <= 164) || 63 == tile || 64 == tile
				|| ('A' <= tile && tile <= 136 && footprintOf(tile) == 3)
				|| (147 <= tile && tile <= 147)) {
			return true;
		}
		return false;
	}

	public static final boolean isItemTile(short tile) {
		if (isSmallItem(tile) || isLargeItem(tile) || isEmptyTile(tile))
			return true;
		return false;
	}

	public static final boolean isLargeItem(short tile) {
		// Flags are removed before the range tests, so a code with flag bits set still matches.
		tile = (short) stripFlags(tile);
		if (155 <= tile && tile <= 161)
			return true;
		if (162 <= tile && tile <= 164)
			return true;
		return false;
	}

	public static final boolean isEmptyTile(short tile) {
		return false;
	}

	public static final boolean isZoneTile(int tile) {
		// The cast keeps only the low 16 bits after the flags are removed.
		tile = (short) stripFlags((short) tile);
		if ((20 <= tile && tile <= 37) || (47 <= tile && tile <= 147))
			return true;
		return false;
	}

	public static final boolean isSmallItem(int tile) {
		if (148 <= tile && tile <= 154)
			return true;
		return false;
	}

	/**
	 * Kinds A, B and C each take one single code (18, 17 and 19), one six-code run between 20 and
	 * 37, and one block of the higher codes.
	 */
	public static final boolean isIndustrialTile(int tile) {
		if (tile == 18 || (26 <= tile && tile <= 31) || ('A' <= tile && tile <= 136))
			return true;
		return false;
	}

	public static final boolean isResidentialTile(int tile) {
		if (tile == 17 || (20 <= tile && tile <= 25) || (47 <= tile && tile <= 64))
			return true;
		return false;
	}

	public static final boolean isCommercialTile(int tile) {
		if (tile == 19 || (32 <= tile && tile <= 37) || (137 <= tile && tile <= 147))
			return true;
		return false;
	}

	/**
	 * Returns 2 for type two codes and 1 for everything else. comesBefore uses this as a height.
	 */
	public static final int tileHeight(int tile) {
		tile = (short) stripFlags((short) tile);
		if (isOneByOne(tile))
			return 1;
		if (isTwoByTwo(tile))
			return 2;
		if (isThreeByThree(tile))
			return 2;
		return 1;
	}

	public static final boolean isOccupied(int cell) {
		if ((tileData[cell >> 1] & flagPart) != 0)
			return true;
		return false;
	}

	/**
	 * The player argument changes only code 0 (1 for the player, 4 otherwise) and codes 1 to 3 (2
	 * or 0). Codes not listed give size 0.
	 */
	public static final int getItemSize(int item, boolean player) {
		int size = 0;
		switch (item) {
		case 0:
			size = player ? 1 : 4;
			break;
		case 4:
		case 10:
		case 11:
		case 15:
		case 17:
		case 18:
		case 19:
		case 27:
		case 28:
			size = 1;
			break;
		case 1:
		case 2:
		case 3:
			size = player ? 2 : 0;
			break;
		case 8:
		case 9:
		case 21:
		case 22:
		case 29:
		case 30:
		case 32:
		case 33:
			size = 3;
			break;
		case 5:
		case 6:
		case 7:
		case 13:
		case 14:
		case 16:
		case 20:
		case 24:
		case 25:
		case 26:
		case 31:
			size = 2;
			break;
		default:
			break;
		}
		return size;
	}

	/**
	 * Turns the cell into pixels at 8 per column and 4 per row, because % binds before <<. Cell 2
	 * * mapWidth + 3 gives x 24 and y 8. It then paints a diamond at the free cell found for the
	 * footprint size.
	 */
	private static void clearFootprint(int type, int cell) {
		int size = 1;
		if (isTwoByTwo(type))
			size = 2;
		else if (isThreeByThree(type))
			size = 3;
		int at = findAnchor(cell % mapWidth << 3, cell / mapWidth << 2, size, type);
		if (at != -1)
			fillArea(at, 0, size, size);
	}

	/**
	 * There are three cases for the code under the cursor. An item code is placed, and half its
	 * cost comes back. A buildable code removes the actor covering the cursor, or else repaints
	 * the cell. An open, unhidden cell is cleared. Every case ends in state 4, with a 30-tick
	 * delay and the cursor saved.
	 */
	private static void demolishAtCursor() {
		int cell = -1;
		boolean found = false;
		short tile = stripFlags(tileData[cursorCell >> 1]);
		int item = -1;
		pendingCount = -1;
		if (isSmallItem(tile) || isLargeItem(tile) || isEmptyTile(tile)) {
			if ((item = codeToIndex(tile)) < 0)
				return;
			// Half the item's cost is returned, so a cost of 75 gives 37.
			funds += costPerItem[item] >> 1;
			placedCount[item]--;
			removeItemInfluence(tile, item);
			int size = 1;
			if (isTwoByTwo(tile))
				size = 2;
			else if (isThreeByThree(tile))
				size = 3;
			cell = findAnchor(cellToPixelX(cursorCell), cellToPixelY(cursorCell), size, tile);
			releaseClaimsAround(cell, item);
			capacityLeft[cell >> 1] = 0;
			clearFootprint(tile, cursorCell);
			if (tutorialActive && getTutorialField(0) == 5 && getTutorialField(2) == item) {
				// Moves back (size - 1) cells up and to the left in pixels, so size 2 subtracts 8
				// and 4.
				lastPlacedCell = pixelToIndex(cellToPixelX(cell) - (size - 1 << 3), cellToPixelY(cell) - (size - 1 << 2));
				runTutorialCommand(8);
			}
		} else if (isZoneTile(tile)) {
			for (int i = 0; i < zoneCount; i++) {
				if (zones[i].containsCell(cursorCell)) {
					found = true;
					switch (zones[i].category) {
					case 1:
						applyBlockInfluence(i, 1, -1);
						break;
					case 3:
						applyBlockInfluence(i, 2, -1);
						break;
					case 2:
						applyBlockInfluence(i, 3, -1);
						break;
					}
					zones[i].resetCells();
					// Each actor moves down one slot. releaseCells lowers the actor index stored
					// in cellMarks for its cells by one, so the marks match the new position.
					for (int j = i; j < zoneCount - 1; j++) {
						zones[j] = zones[j + 1];
						releaseCells(j + 1);
					}
					zoneCount--;
					// Clears the slot left at the end after the shift.
					zones[zoneCount] = null;
					break;
				}
			}
			if (!found)
				clearFootprint(tile, cursorCell);
		} else if (isRoadTile(tile)) {
			if ((tileData[cursorCell >> 1] & flagLinkSource) == 0) {
				setTile(cursorCell, (short) 0);
				resolveNeighbors(cursorCell);
				splitRegionAt(cursorCell);
				applyAll(false);
				updateBlockNeighbors();
			}
		}
		changeState(STATE_GAME);
		addGoalProgress(3, codeToIndex(tile), 1, true);
		actionDelay = 30;
		savedCursorX = cursorX;
		savedCursorY = cursorY;
		targetTile = -1;
	}

	/**
	 * Decrements slot 0 of cellMarks for each cell of the actor, which lowers the stored actor
	 * index by one.
	 */
	public static final void releaseCells(int block) {
		for (int i = 0; i < zones[block].cellCount; i++)
			cellMarks[(zones[block].cells[i] >> 1) * 3 + 0]--;
	}

	/**
	 * Walks (2r + 1)^2 points, starting r cells below the cell. Each i steps one column right and
	 * one row up, and each j steps one column left and one row up, which traces a diamond. With r
	 * = 1 there are 9 points, from row + 2 down to row - 2. Every point that holds an actor index
	 * gets the influence.
	 */
	public static final void releaseClaimsAround(int cell, int type) {
		int r = influenceRadius[type];
		int x = cell % mapWidth;
		int y = cell / mapWidth + 2 * r;
		int point = 0;
		// walk the diamond of the given radius around the cell
		for (int i = 0; i < 2 * r + 1; i++) {
			for (int j = 0; j < 2 * r + 1; j++) {
				if ((point = (y - i - j) * mapWidth + (x + i - j)) >= 0 && boardSize > point
						&& cellMarks[(point >> 1) * 3 + 0] >= 0) {
					zones[cellMarks[(point >> 1) * 3 + 0]].releaseClaim(cell, type);
				}
			}
		}
	}

	private static void drawChoiceBox(Graphics g, int x, int y, int wrapWidth, boolean highlightLeft) {
		fontRenderer.resetLineSpacing(1);
		String str = getText(211);
		fontRenderer.wrapText(str.getBytes(), wrapWidth);
		fontRenderer.setPaletteIndex(0);
		fontRenderer.drawLines(str.getBytes(), BitmapFont.lineBreaks, x, y, 0, -1, 3);
		// The option labels sit below the wrapped text, by half its height plus 14 pixels.
		int iconY = y + ((BitmapFont.lineBreaks[0] + 1) * fontRenderer.getFontHeight() / 2 + 14);
		fontRenderer.drawString(getText(5), x - 24, iconY, 3);
		fontRenderer.drawString(getText(6), x + 24, iconY, 3);
		g.setColor(0);
		if (highlightLeft)
			g.drawRect(x - 36, iconY - 6, 24, 12);
		else
			g.drawRect(x + 12, iconY - 6, 24, 12);
	}

	/**
	 * First checks whether any cell of the size × size footprint passes isConnected. Only if one
	 * does, it applies coverage -1 to every footprint cell, and it skips this when item is 0.
	 * For size 2 the cells are (x, y), (x - 8, y - 4), (x + 8, y - 4) and (x, y - 8). If no cell
	 * is found (-1), the method returns at once.
	 */
	private static void removeItemInfluence(int type, int item) {
		int size = 1;
		if (isTwoByTwo(type))
			size = 2;
		else if (isThreeByThree(type))
			size = 3;
		int cell = findAnchor(cursorX, cursorY, size, type);
		int checkX = cellToPixelX(cell);
		int checkY = cellToPixelY(cell);
		boolean freeAtLeastOne = false;
		int tx = -1;
		int ty = -1;
		if (cell != -1) {
			for (int j = 0; j < size; j++) {
				tx = checkX + j * 8;
				ty = checkY - j * 4;
				for (int i = 0; i < size; i++) {
					int cellAt = pixelToIndex(tx, ty);
					if (isConnected(cellAt, item))
						freeAtLeastOne = true;
					tx = tx - 8;
					ty = ty - 4;
				}
			}
		}
		if (!freeAtLeastOne)
			return;
		if (cell != -1) {
			for (int j = 0; j < size; j++) {
				tx = checkX + j * 8;
				ty = checkY - j * 4;
				for (int i = 0; i < size; i++) {
					if (item > 0)
						applyInfluence(pixelToIndex(tx, ty), item, -1);
					tx = tx - 8;
					ty = ty - 4;
				}
			}
		}
	}

	/**
	 * Scans back from the end until an effect that comesBefore the new one. Since ties count as
	 * before, an effect lands after its equals, and insertion order among equals is kept. The
	 * dirty area covers the sprite frame above e.y.
	 */
	public static final void addEffect(Actor e, byte group) {
		if (effectsInUse == 250)
			return;
		// the group is kept in the top byte of the flags
		e.flags = (e.flags & 0xffffff) | (group << 24);
		int put = effectsInUse;
		while (put > 0 && !comesBefore(effects[put - 1], e))
			put--;
		for (int i = effectsInUse; i > put; i--)
			effects[i] = effects[i - 1];
		effects[put] = e;
		effectsInUse++;
		markDirtyArea(e.x, e.y - e.sprite.getFrameHeight(e.frame), 
			e.sprite.getFrameWidth(e.frame), e.sprite.getFrameHeight(e.frame));
	}

	/**
	 * A lower group in the top byte draws first. Within the same group, y is raised by 2 per tile
	 * level and ties go to the smaller x. For example, y 40 on a level 2 tile gives 36 and y 37 on
	 * level 1 gives 35, so the second one draws first.
	 */
	public static final boolean comesBefore(Actor e1, Actor e2) {
		int tile1;
		int tile2;
		int lv1;
		int lv2;
		int y1;
		int y2;
		if (((e1.flags >> 24) & 0xff) != ((e2.flags >> 24) & 0xff)) {
			if (((e1.flags >> 24) & 0xff) <= ((e2.flags >> 24) & 0xff))
				return true;
			else
				return false;
		} else {
			tile1 = stripFlags(tileData[e1.cellIndex >> 1]);
			tile2 = stripFlags(tileData[e2.cellIndex >> 1]);
			lv1 = tileHeight(tile1);
			lv2 = tileHeight(tile2);
			y1 = e1.y - lv1 * 4 / 2;
			y2 = e2.y - lv2 * 4 / 2;
			if (y1 == y2) {
				if (e1.x <= e2.x)
					return true;
				else
					return false;
			}
			if (y1 <= y2)
				return true;
			else
				return false;
		}
	}

	/**
	 * Zeroes bits 16 to 23, the state byte, of only the first effect matching the cell and state,
	 * so updateEffects removes it.
	 */
	public static final void removeEffect(int cell, int flag) {
		if (cell < 0 || cell >= boardSize)
			return;
		for (int i = 0; i < effectsInUse; i++) {
			if (effects[i] != null && cell == effects[i].cellIndex && flag == ((effects[i].flags >> 16) & 0xff)) {
				effects[i].flags &= 0xff00ffff;
				break;
			}
		}
	}

	public static final void removeEffectsAt(int cell) {
		if (cell < 0 || cell >= boardSize)
			return;
		for (int i = 0; i < effectsInUse; i++) {
			if (effects[i] != null && cell == effects[i].cellIndex) {
				effects[i].flags &= 0xff00ffff;
			}
		}
	}

	/**
	 * Returns the first effect on the cell whose state byte is nonzero, or -1 when there is none
	 * or the cell is off the board.
	 */
	public static final int findEffectIndex(int cell) {
		if (cell < 0 || cell >= boardSize)
			return -1;
		for (int i = 0; i < effectsInUse; i++) {
			if (effects[i] != null && effects[i].cellIndex == cell && ((effects[i].flags >> 16) & 0xff) != 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Three passes follow. The first sets bit 0x100 on each effect in state 1 without 0x80 when
	 * the cursor is within its frame height above it and within 32 pixels sideways; the saved
	 * cursor is used when useSavedCursor is set. The second removes effects in state 0 and marks
	 * their areas dirty. The third closes the gaps.
	 */
	public static final void updateEffects() {
		int removed = 0;
		for (int i = 0; i < effectsInUse; i++) {
			if (effects[i] != null) {
				int checkX = 0;
				int checkY = 0;
				if (useSavedCursor != 0) {
					checkX = savedCursorX;
					checkY = savedCursorY;
				} else {
					checkX = cursorX;
					checkY = cursorY;
				}
				// 0x100 marks effects that the cursor stands behind
				if (((effects[i].flags) & 0x80) == 0
						&& ((effects[i].flags >> 16) & 0xff) == 1
						&& checkY + 8 < effects[i].y
						&& checkY + 8 > effects[i].y - effects[i].sprite
								.getFrameHeight(effects[i].look)
						&& Math.abs(effects[i].x - checkX) < 32) {
					effects[i].flags |= 0x100;
				} else {
					effects[i].flags &= (~0x100);
				}
			}
		}
		for (int i = 0; i < effectsInUse; i++) {
			// Every slot below effectsInUse must be non-null here.
			if (((effects[i].flags >> 16) & 0xff) == 0) {
				markDirtyArea(effects[i].x, effects[i].y - effects[i].sprite.getFrameHeight(effects[i].frame), 
					effects[i].sprite.getFrameWidth(effects[i].frame), effects[i].sprite.getFrameHeight(effects[i].frame));
				effects[i] = null;
				removed++;
			}
		}
		// close the gaps left by removed effects
		if (removed > 0) {
			// p looks ahead for the next live effect and moves it down, so order is kept. [A,
			// null, B, null, C] becomes [A, B, C] and the count drops from 5 to 3.
			int p = 0;
			for (int i = 0; i < effectsInUse; i++) {
				if (effects[i] == null) {
					if (p <= i)
						p = i + 1;
					while (p < effectsInUse && effects[p] == null)
						p++;
					if (p == effectsInUse)
						break;
					effects[i] = effects[p];
					effects[p] = null;
				}
			}
			effectsInUse -= removed;
		}
	}

	/**
	 * Zeroes the state byte of every effect whose state equals the given value.
	 */
	public static final void removeEffectsInState(int state) {
		for (int i = 0; i < effectsInUse; i++) {
			if (effects[i] != null && ((effects[i].flags >> 16) & 0xff) == state) {
				effects[i].flags &= 0xff00ffff;
			}
		}
	}

	public static final void clearEffects() {
		for (int i = 0; i < effectsInUse; i++)
			effects[i] = null;
		effectsInUse = 0;
	}

	/**
	 * Entries from slotMin to slotMin + 36 map through itemOfOffset into itemEnabled, and any enabled
	 * slot makes the page not free. For example, entry 240 maps to offset 6. Entries outside
	 * that range are ignored.
	 */
	public static final boolean isPageEmpty(int page) {
		int i = 0;
		int len = menuPages[page].length;
		for (i = 0; i < len; i++) {
			int slot = menuPages[page][i] - slotMin;
			if (slot >= 0 && slot < slotCount) {
				if (itemEnabled[itemOfOffset(slot)] == 1) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Together with slotMin, this bounds the entries that isPageEmpty checks.
	 */
	public static final int slotCount = 37;

	public static final int slotMin = 234;

    /*
     * Runs the paged build menu, the goals panel and the tutorial's step sequence for a full-screen Nokia
     * canvas, with all state held in static fields that persist between frames. updateBuildMenu reads
     * keyState each frame to move the selection, open pages and leave them. After a six-frame blink it
     * hands the chosen item to applyMenuAction, which either pushes a sub-page onto the
     * stackPage/stackCursor/stackScroll stack or picks a level. Goal entries are eight ints each in
     * goalData and tutorial records are seven ints each in tutorialData; initGoals and initTutorial must
     * run before any field access. updateTutorial dispatches on tutorialMode to runTutorialCommand.
     */


    // ===========================================
    // FLAGS DE CÉLULAS DO MAPA
    // ===========================================

    // Direções
    // fase do intervalo de 15 s (0 a 8) mostrada na barra de estado
    public static int tickProgress;
    // 33, 34 ou 35 conforme o nível escolhido
    public static int panelTextId;
    public static int originX;
    public static int originY;
    // ===========================================
    // TABELA DE SPRITES
    // ===========================================
    public static BitmapFont[] sprites;

            // ===========================================
            // MATRIZ DE FLAGS DE ESTADO DO MENU
            // ===========================================
            // itens de cada página do menu

            // pilha de páginas do menu
            public static int[] stackPage = new int[8];

            // cursor salvo de cada nível da pilha
            public static int[] stackCursor = new int[8];

            // rolagem salva de cada nível da pilha
            public static int[] stackScroll = new int[8];
            // página atual do menu
            public static int menuPage;
            // topo da pilha de menu
            public static int menuDepth;
            // item selecionado
            public static int menuCursor;


    // ===========================================
    // ESTADOS DE RENDERIZAÇÃO VISUAL
    // ===========================================
    // primeiro item visível do menu
    public static int menuFirstRow;
    // frame em que a seleção começou
    public static int selectFrame;
    // 0 = navegando, 1 = piscando seleção, 2 = pausa após ação
    public static int menuState;
    /**
     * When true, openBuildMenu opens page 9 as the root menu page.
     */
    public static boolean pendingRefresh;

    // índice da corda atual
    public static int currentGoal;
    /**
     * Number of entries in use in goalData; initGoals sizes the array for 40, and nothing here
     * checks that limit.
     */
    public static int goalCount;
    // dados das cordas (8 campos por entrada)
    public static int goalData[];
    /**
     * checkGoalTrigger does nothing unless this is set; tutorialMode 2 sets it for record type 6.
     */
    public static boolean goalsActive;
    /**
     * drawGoalsPanel starts the child rows at y = 26 - goalsScroll; updateGoalsPanel sets it to 0
     * when no scrolling is needed and to -1 when it moves to the next rope.
     */
    public static int goalsScroll;
    public static boolean goalsPanelDue;
    // frames de espera antes de mostrar o painel das cordas
    public static int goalsPanelDelay;
    /**
     * drawGoalsPanel stores the last child row index it handled here; drawMenuPanel highlights
     * available items only when currentLevel is 0 and this is 2, 4, 6 or 8.
     */
    public static int goalChild;
    // primeiro filho visível no painel das cordas
    public static int firstGoalChild;

    /**
     * Set once the current rope is the last one and finished, so sound 5 plays a single time;
     * cleared when the panel moves to state 19.
     */
    public static boolean allGoalsDone;

    // página do painel das cordas (0, 1, 2)
    public static byte goalPage;

    /**
     * Selects the updateTutorial branch; initTutorial sets -1, which no case handles.
     */
    public static int tutorialMode;
    /**
     * Count of valid history records; updateTutorial returns early unless 0 <= tutorialStep <
     * tutorialLength.
     */
    public static int tutorialLength;

    // 7 campos por entrada
    public static int[] tutorialData;
    /**
     * Key bits are ORed in during tutorialMode 5 and 6 until each required bit has appeared at
     * least once.
     */
    public static int triedKeys;
    /**
     * Per-frame countdown for tutorialMode 8; reloaded with 30 every time it runs out.
     */
    public static int hintCount;

    /**
     * Bit set of the keys for this frame; each handler tests it against fixed masks.
     */
    public static int keyState;
    /**
     * drawMenuPanel draws only while this is true and clears it afterward, so every state change
     * must set it.
     */
    public static boolean needsRedraw;
    /**
     * Frame counter used for delay differences, such as 6 frames between menu states, and for
     * odd/even blinking.
     */
    public static int frameNumber;

    /**
     * Flagged items are dropped from count, and navigation then covers indices 0 to count-1 only,
     * so the skipped items are always the last ones of a page; e.g. 5 items with one flagged give
     * count 4 and indices 0..3.
     */
    public static final void updateBuildMenu() {

        // contagem de itens (excluindo hidden flag 131072)
        int count = menuPages[menuPage].length;
        for (int i = 0; i < menuPages[menuPage].length; i++) {
                if ((menuPages[menuPage][i] & 131072) != 0) {
                    count--;
                }
        }
        switch (menuState) {

            case 0:
                // Moving forward wraps from the last item to 0. With three rows visible, scrolling
                // starts when the cursor passes the window: menuFirstRow 0, menuCursor 2 -> 3 makes 3
                // >= 0 + 3 true, so menuFirstRow becomes 1 and rows 1..3 are shown.
                if ((keyState & 2304) != 0) {
                    if (menuCursor < count - 1) {
                        menuCursor++;
                        if (menuCursor >= menuFirstRow + 3) {
                            menuFirstRow++;
                        }
                    }
                    else {
                        menuCursor = 0;
                        menuFirstRow = 0;
                    }
                    // The cursor and scroll are saved into the current stack level so that backing
                    // out of a child page restores them.
                    stackCursor[menuDepth] = menuCursor;
                    stackScroll[menuDepth] = menuFirstRow;
                    needsRedraw = true;
                }
                else if ((keyState & 1028) != 0) {
                    if (menuCursor > 0) {
                        menuCursor--;
                        if (menuCursor < menuFirstRow) {
                            menuFirstRow--;
                        }
                    }
                    else {
                        menuCursor = count - 1;
                        if (count > 3) {
                            menuFirstRow = count - 3;
                        }
                    }
                    stackCursor[menuDepth] = menuCursor;
                    stackScroll[menuDepth] = menuFirstRow;
                    needsRedraw = true;
                }
                else if ((keyState & 4227072) != 0) {
                    if ((keyState & 4112) != 0) {
                        yesSelected = !yesSelected;
                    }
                    if (menuDepth > 0) {
                        menuDepth--;
                    }
                    // The mask was just found non-zero, so only the page decides the result: on
                    // pages other than 0, 8 and 9 the popped level's page, cursor and scroll are
                    // restored; on those three root pages the stack is reset and state 4 is
                    // entered.
                    if ((keyState & 4227072) == 0 || menuPage != 0 && menuPage != 8 && menuPage != 9) {
                        menuPage = stackPage[menuDepth];
                        menuCursor = stackCursor[menuDepth];
                        menuFirstRow = stackScroll[menuDepth];
                    }
                    else {
                        resetMenuStack();
                        changeState(STATE_GAME);
                    }
                    stackCursor[menuDepth] = menuCursor;
                    stackScroll[menuDepth] = menuFirstRow;
                    needsRedraw = true;
                }
                else if ((keyState & 81952) != 0 || (keyState & 8256) != 0) {
                    if ((keyState & 8256) != 0) {
                        yesSelected = !yesSelected;
                    }
                    else {
                        selectFrame = frameNumber;
                        menuState = 1;
                    }
                    needsRedraw = true;
                }
                break;

            case 1:
                // The item is read with the page index from before applyMenuAction runs, because
                // that call may switch pages. For example, a selection at frame 100 applies at
                // 106, and input comes back at 112 through case 2.
                if (frameNumber - selectFrame >= 6) {
                    menuState = 2;
                    applyMenuAction(menuPages[menuPage][menuCursor]);
                    selectFrame = frameNumber;
                    needsRedraw = true;
                }
                break;

            case 2:
                // A second 6-frame pause in which keys are ignored, so one key press cannot
                // trigger the next item straight away.
                if (frameNumber - selectFrame >= 6) {
                    menuState = 0;
                    needsRedraw = true;
                }
                break;
        }
        setLabels(1, 3);
    }

    /**
     * Returns without drawing unless needsRedraw is set. menuState 1 draws only the selected
     * item's full text; state 0 draws a window of up to three rows starting at menuFirstRow.
     */
    public static final void drawMenuPanel(Graphics g) {
        if (!needsRedraw) return;
        if (justShown) drawViewport(g);
        paintHud(g);

        // contagem de itens (excluindo hidden flag 131072)  sempre
        int visCount = menuPages[menuPage].length;
        for (int i = 0; i < menuPages[menuPage].length; i++)
            if ((menuPages[menuPage][i] & 131072) != 0) visCount--;

        g.setColor(16777215);
        g.fillRect(0, 13, 96, 52);

        // Rows are 9 px and at most three are shown, so the box is 27 px at most. startY centers
        // it on y 39: two items give 18, so startY = 39 - 9 + 1 = 31; three or more give 27, so
        // startY = 27.
        int boxH = menuPages[menuPage].length > 3 ? 27 : menuPages[menuPage].length * 9;
        int startY = (39 - boxH / 2) + 1;
        g.setClip(0, 0, 96, 65);

        int iy;
        switch (menuState) {

            case 1:
                // efeito de highlight pulsante sobre o item selecionado
                if ((frameNumber - selectFrame) % 3 == 0) fontRenderer.setPaletteIndex(2);
                else fontRenderer.setPaletteIndex(1);
                fontRenderer.setPaletteIndex(0);
                for (int i = 0; i < visCount; i++) {
                    // isItemEnabled also writes anchor as a side effect when the item maps
                    // through the paired offsets.
                    if (currentLevel == 0 && (goalChild == 2 || goalChild == 4 || goalChild == 6 || goalChild == 8))
                    if (isItemEnabled(menuPages[menuPage][i])) fontRenderer.setPaletteIndex(2);
                }
                // largura da linha sob o item selecionado
                int fillW = getText(menuPages[menuPage][menuCursor]).length() * 5 - 2;
                g.setColor(16777215);
                g.drawLine(4 + 1, startY + menuCursor * 9 + 4, 4 + 1 + fillW, startY + menuCursor * 9 + 4);
                int cost = getItemCost(menuPages[menuPage][menuCursor]);
                String highlightStr = getText(menuPages[menuPage][menuCursor]);
                // Items that map to an enabled level get their cost appended after " $";
                // getItemCost returns -1 for all others.
                if (cost != -1) highlightStr = highlightStr + " $" + cost;
                // Texts over 22 characters go through wrapText and are then drawn wrapped using
                // BitmapFont.lineBreaks; shorter ones are drawn as one string at (48, 39).
                if (highlightStr.length() > 22) {
                    fontRenderer.wrapText(highlightStr.toUpperCase().getBytes(), 90);
                    fontRenderer.drawLines(highlightStr.getBytes(), BitmapFont.lineBreaks, 48, 39, 0, -1, 3);
                } else fontRenderer.drawString(highlightStr, 48, 39, 3);
                break;

            case 0:
                iy = startY;
                // seta para cima indicando scroll disponível
                if (visCount > 3) sprites[12].drawFrame(25, 48, iy - 9 - 1, 33);
                else iy = iy - 2;
                for (int i = menuFirstRow; i < visCount && i - menuFirstRow < 3; i++) {
                    fontRenderer.setPaletteIndex(0);
                    fontRenderer.setPaletteIndex(0);
                    if (currentLevel == 0 && (goalChild == 2 || goalChild == 4 || goalChild == 6 || goalChild == 8)) {
                        if (isItemEnabled(menuPages[menuPage][i]))
                            if (i == menuCursor) fontRenderer.setPaletteIndex(1);
                            else fontRenderer.setPaletteIndex(2);
                    }
                    int tileValue = getItemCost(menuPages[menuPage][i]);
                    String s = getText(menuPages[menuPage][i]);
                    if (tileValue != -1) s = s + " $" + tileValue;
                    fontRenderer.wrapText(s.toUpperCase().getBytes(), 90);
                    // destaque de seleção
                    if (i == menuCursor) {
                        // fundo laranja sob item selecionado
                        g.setColor(16755200);
                        if (BitmapFont.lineBreaks [0] > 1) g.fillRect(1, iy - 5, 94, 9 + fontRenderer.getFontHeight());
                        else g.fillRect(1, iy - 4, 94, 9);
                    }
                    if (BitmapFont.lineBreaks[0] > 1) {
                        fontRenderer.drawLines(s.getBytes(), BitmapFont.lineBreaks, 48, iy + 3, 0, -1, 3);
                        iy = iy + fontRenderer.getFontHeight() - 1;
                    }
                    else fontRenderer.drawString(s, 5, iy, 6);
                    iy += 9;
                }
                // seta para baixo indicando scroll disponível
                if (visCount > 3) sprites[12].drawFrame(26, 48, iy + 2, 17);
        }
        needsRedraw = false;
    }

    /**
     * Items 68-74 stand for stages 1-7 and are available only while that stage is not open. Other
     * values are mapped to a level index: offset = value - 234; offsets of 7 and up lose 3 (245 ->
     * 8); offsets 1-6 pair up as (offset + 1) >> 1 (238 -> 4 -> 2, anchor 3). Negative results and
     * results of 34 or more are unavailable.
     */
    public static final boolean isItemEnabled(int menuItemValue) {
        // valores de 68-74 abrem as páginas de fase: disponíveis se a fase não estiver aberta
        switch (menuItemValue) {
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
                int stageIndex = (menuItemValue - 68) + 1;
                if (isPageEmpty(stageIndex)) return false;
                else return true;
            default:
                int itemIndex = menuItemValue - 234;
                if (itemIndex >= 7) itemIndex -= 3;
                else if (itemIndex > 0) {
                    if ((itemIndex & 1) != 0) anchor = 2;
                    else  anchor = 3;
                    itemIndex = (itemIndex + 1) >> 1;
                }
                // Only indices 0 to 33 reach itemEnabled, so 270 (index 33) is the highest value
                // checked and 271 is rejected.
                if (itemIndex >= 0 && 34 > itemIndex) {
                    // itemEnabled[N] == 0 -> nível desabilitado
                    if (itemEnabled[itemIndex] == 0) return false;
                    else return true;
                }
                return false;
        }
    }

    /**
     * Uses the same value-to-level mapping and anchor side effect as isItemEnabled, but returns
     * the level's cost instead. -1 means there is no price to show, so a cost of 0 is still
     * displayed.
     */
    public static final int getItemCost(int menuItemValue) {
        // checkpoints especiais (68-74) não têm valor numérico exibido
        switch (menuItemValue) {
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
                return -1;
            default:
                int itemIndex = menuItemValue - 234;
                if (itemIndex >= 7) itemIndex -= 3;
                else if (itemIndex > 0) {
                    if ((itemIndex & 1) != 0) anchor = 2;
                    else anchor = 3;
                    itemIndex = (itemIndex + 1) >> 1;
                }
                if (itemIndex >= 0 && 34 > itemIndex) {
                    if (itemEnabled[itemIndex] == 0) return -1;
                    else return costPerItem[itemIndex];
                }
                return -1;
        }
    }

    /**
     * Applies the same folding to an offset that is already relative to 234, without touching
     * anchor: 0 -> 0, 1 and 2 -> 1, 5 and 6 -> 3, 7 -> 4.
     */
    public static final int itemOfOffset(int index) {
        int itemIndex = index;
        if (itemIndex >= 7) itemIndex -= 3;
        else if (itemIndex > 0) itemIndex = (itemIndex + 1) >> 1;
        return itemIndex;
    }

    /**
     * Draws through screenGraphics rather than the g argument. kind 0 shows infoBuffer text in
     * font 1 with labels (1, 0); any other value draws the menu box at x 48, y 29, width 86, using
     * yesSelected and labels (1, 3).
     */
    public static final void drawMessageBox(Graphics g, int kind) {
        // desenha o quadro do menu no centro da tela
        Graphics g2 = screenGraphics;
        g2.setColor(16777215);
        g2.fillRect(0, 13, 0, 52);
        g2.setColor(16777215);
        g2.fillRect(0, 13, 96, 52);
        if (kind == 0) {
            // tipo 0: mensagem de info dinâmica (do infoBuffer)
            fontRenderer.resetLineSpacing(1);
            drawText(g2, infoBuffer.toString(), 48, 39);
            setLabels(1, 0);
        } else {
            // tipo != 0: moldura com menu padrão
            drawChoiceBox(g2, 
                    48, 
                    29, 
                    86, 
                    yesSelected);
            setLabels(1, 3);
        }
    }

    public static final void drawBuildMenu(Graphics g) {

        drawMenuPanel(g);
    }

    /**
     * Item 25 and level items change state and return without pushing anything. Stage items 68-74
     * that are not yet open switch menuPage to stages 1-7, and then they, 78 and 79 all reach
     * the push at the end, so 78 and 79 push the current page again as a new level.
     */
    public static final void applyMenuAction(int action) {
        switch (action) {
            case 25:
                changeState(16);
                return;

            case 68: // 0x44
            case 69: // 0x45
            case 70: // 0x46
            case 71: // 0x47
            case 72: // 0x48
            case 73: // 0x49
            case 74: // 0x4A
                int stageIndex = (action - 68) + 1;
                if (isPageEmpty(stageIndex)) return;
                menuPage = stageIndex;
                break;

            case 78: 
                changeState(20);
                break;

            case 79: 
                changeState(21);
                needsRedraw = true;
                break;

            default:
                int item = action - 234;
                if (item >= 7) item -= 3;
                else if (item > 0) {
                    if ((item & 1) != 0) anchor = 2;
                    else  anchor = 3;
                    item = (item + 1) >> 1;
                }
                // The same mapping as isItemEnabled; anything outside 0-33, or a disabled level,
                // leaves the menu unchanged.
                if (item < 0 || 34 <= item) return; // não é um nível válido (0-33)
                // nível não disponível
                if (itemEnabled[item] == 0) return;
                selectedItem = item;
                
                // Levels 1-3 use category 35, level 0 uses 33, and all others use 34.
                if (selectedItem == 1 || selectedItem == 3 || selectedItem == 2)
                    panelTextId = 35;
                else if (selectedItem != 0 )
                    panelTextId = 34;
                else  panelTextId =  33;
                startPlacing(selectedItem);
                return;
        }

        // Saves the current level's cursor and scroll, then opens a new top level with the cursor
        // and scroll at 0. Nothing here bounds menuDepth, so the stack arrays must be as deep as
        // the longest chain of pages.
        stackCursor[menuDepth] = menuCursor;
        stackScroll[menuDepth] = menuFirstRow;
        menuDepth++;
        stackPage[menuDepth] = menuPage;
        menuCursor = 0;
        stackCursor[menuDepth] = menuCursor;
        menuFirstRow = 0;
        stackScroll[menuDepth] = menuFirstRow;
    }

    /**
     * Replaces the current top level instead of pushing onto it, and does not reset menuFirstRow;
     * openBuildMenu resets menuFirstRow and menuDepth first.
     */
    public static final void setRootPage(int index) {
        stackPage[menuDepth] = index;
        stackCursor[menuDepth] = 0;
        stackScroll[menuDepth] = 0;
        menuCursor = 0;
        yesSelected = false;
        menuPage = index;
    }

    /**
     * Restarts the menu stack with a single root page: 9 while pendingRefresh is set, 8 when the
     * cursor cell is not empty and its tile is not special, and 0 otherwise.
     */
    public static final void openBuildMenu() {
        menuFirstRow = 0;
        menuDepth = 0;
        buildTileInfo(cursorX, cursorY);

        if (pendingRefresh) {
            setRootPage(9);
        } else if (!isCursorEmpty() && !isSpecialTile(stripFlags(tileData[
                pixelToIndex(cursorX, cursorY) >> 1]))) {
            setRootPage(8);
        } else {
            setRootPage(0);
        }
    }

    /**
     * Takes itemSize from getItemSize for the chosen item, resets the score timer, then sets
     * control mode 1 and state 4.
     */
    public static final void startPlacing(int item) {

        itemSize = getItemSize(item, false);
        resetScoreTimer();
        controlMode = 1;
        changeState(STATE_GAME);
    }

    public static final void showPlacementRefused() {

        changeState(5);
    }

    /**
     * 320 ints give 40 entries of 8 fields. Every goalData accessor depends on this call; after
     * releaseGoals the array is null until this runs again.
     */
    public static final void initGoals() {
        goalsPanelDelay = 0;
        goalsPanelDue = false;
        goalsActive = false;
        goalCount = 0;
        currentGoal = 0;
        // máx 40 cordas × 8 campos = 320 slots
        goalData = new int[320];
    }

    /**
     * An entry whose field 0 is 0 is a parent, and the entries after it with a non-zero field 0
     * are its children. Field 4 of the parent gets the child count; for field 0 values 0, 3, 3, 0,
     * 5, entry 0 gets 2 and entry 3 gets 1.
     */
    public static final void countGoalItems() {
        for (int i = 0; i < goalCount; i++) {
            if (getGoalField(i, 0) == 0) {
                int groupSize = 0;
                int j = i + 1;
                // enquanto os seguintes itens forem de grupo (campo 0 != 0), contabiliza
                while (j < goalCount && getGoalField(j, 0) != 0) {
                    groupSize++;
                    j++;
                }
                setGoalField(i, 4, groupSize);
            }
        }
        // entrada 1 inicia com contador 14
        setGoalField(1, 7, 14);
    }

    public static final void releaseGoals() {
        goalCount = 0;
        goalData = null;
    }

    /**
     * Flat layout at listIndex * 8 + field, so entry 3 field 6 is index 30. The fields used here
     * are 0 key, 1 text id, 2 target, 3 second key, 4 child count, 5 progress, 6 done flag and 7
     * countdown.
     */
    public static final int getGoalField(int listIndex, int fieldIndex) {

        return goalData[listIndex * 8 + fieldIndex];
    }

    public static final void setGoalField(int listIndex, int fieldIndex, int value) {

        goalData[listIndex * 8 + fieldIndex] = value;
    }

    /**
     * Returns a height rather than a width: 9 px per wrapped line for each child of the current
     * rope, starting at child firstChild. It stops after the first child that is not done, so two
     * children of 1 and 2 lines give 27. It returns 0 when the rope has no children.
     */
    public static final int measureGoalItemsHeight(int firstChild) {

        int height = 0;
        int childCount = 0;
        // nº de filhos da corda atual
        if ((childCount = getGoalField(currentGoal, 4)) > 0) {
            for (int i = firstChild; i <= childCount; i++) {
                int textId = getGoalField(currentGoal + i, 1);
                fontRenderer.wrapText(getText(textId).getBytes(), 83);
                // adiciona altura de linha ao offset
                height += BitmapFont.lineBreaks[0] * 9;
                if (getGoalField(currentGoal + i, 6) == 0) break;
            }
        }
        return height;
    }

    public static final void drawGoalsPanel(Graphics g) {
        drawStatusBar(g);
        g.setColor(16777215);
        g.fillRect(-1, 13, 99, 52);
        g.setColor(0);
        g.drawRect(-1, 13, 99, 52);
        fontRenderer.setPaletteIndex(0);
        fontRenderer.drawString(getText(225), 48, 15, 17);
        if (goalPage < 2) {
            fontRenderer.setPaletteIndex(0);
            int countdown = getGoalField(currentGoal, 7);
            // The done icon alternates with the plain one on odd frames while the countdown runs,
            // and stays steady once it reaches 0.
            if (getGoalField(currentGoal, 6) != 0 && (countdown == 0 || (frameNumber & 1) != 0))
                sprites[18].drawFrame(12, 1, 17, 0);
            else
                sprites[18].drawFrame(11, 1, 17, 0);
            // countdown conta reverso
            if (countdown != 0) {
                setGoalField(currentGoal, 7, countdown - 1);
            }
            int textId = getGoalField(currentGoal, 1);
            fontRenderer.wrapText(getText(textId).getBytes(), 76);
            // Text of four lines or fewer fits in one page and is drawn whole.
            if (BitmapFont.lineBreaks[0] <= 4) {
                fontRenderer.drawLines(getText(textId).getBytes(), BitmapFont.lineBreaks, 18, 25, 0, -1, 20);
            } else if (goalPage == 0) {
                // primeiras 4 linhas
                fontRenderer.drawLines(getText(textId).getBytes(), BitmapFont.lineBreaks, 18, 25, 0, 4, 20);
            } else {
                // restante a partir da linha 4
                fontRenderer.drawLines(getText(textId).getBytes(), BitmapFont.lineBreaks, 18, 25, 4, -1, 20);
            }
        } 
        else if (goalPage == 2) {
            int textHeight = measureGoalItemsHeight(1);
            int childCount = getGoalField(currentGoal, 4);
            g.setClip(0, 21, 96, 41);
            int childDone = getGoalField(currentGoal + firstGoalChild, 6);
            // Scroll arrows appear only when the child text is at least 31 px, the height of the
            // clip set below (y 26 to 57).
            if (textHeight >= 31) {
                if (firstGoalChild > 1)
                    // mostra seta superior
                    sprites[18].drawFrame(10, 48, 26 - (frameNumber & 1), 0);
                if (childDone != 0 && firstGoalChild < childCount) {
                    // mostra seta inferior
                    textHeight = measureGoalItemsHeight(firstGoalChild);
                    if (textHeight > 31)
                        sprites[18].drawFrame(9, 48, 57 + (frameNumber & 1) - 3, 0);
                }
            }
            g.setClip(0, 26, 96, 31);
            int drawHeight = 26 - goalsScroll;
            if (childCount > 0) {
                fontRenderer.setPaletteIndex(0);
                for (int i = firstGoalChild; i <= childCount; i++) {
                    int childTextId = getGoalField(currentGoal + i, 1);
                    fontRenderer.wrapText(getText(childTextId).getBytes(), 83);
                    int nextHeight = drawHeight + BitmapFont.lineBreaks[0] * 9;
                    // The first visible row is always drawn; later rows stop once they would end
                    // below y 56.
                    if (i > firstGoalChild && nextHeight > 56) break;
                    int countdown = getGoalField(currentGoal + i, 7);
                    childDone = getGoalField(currentGoal + i, 6);
                    goalChild = i;
                    // A child that is not done and still counting down is drawn only on even
                    // frames, so it flashes.
                    if (countdown == 0 || childDone == 1 || (childDone == 0 && (frameNumber & 1) == 0))
                        fontRenderer.drawLines(getText(childTextId).getBytes(), BitmapFont.lineBreaks, 11, drawHeight, 0, -1, 20);
                    if (childDone != 0 && (countdown == 0 || (frameNumber & 1) != 0))
                        sprites[18].drawFrame(6, 2, drawHeight, 0);
                    else
                        sprites[18].drawFrame(5, 2, drawHeight, 0);
                    drawHeight += BitmapFont.lineBreaks[0] * 9;
                    // countdown ainda conta regressivamente
                    if (countdown != 0) {
                        setGoalField(currentGoal + i, 7, countdown - 1);
                        if (i < childCount)
                            // o próximo item começa a contar
                            setGoalField(currentGoal + i + 1, 7, 14);
                        break;
                    }
                    // Drawing ends after the first child that is not done, so later unfinished
                    // children stay hidden.
                    if (childDone == 0)
                        break;
                }
            }
        }
        // The clip is widened for the soft-key bar and then narrowed back to the panel
        // area for any later drawing.
        setLabels(0, 22);
        g.setClip(0, 0, 96, 65);
        paintHud(g);
        g.setClip(0, 13, 96, 52);
    }

    /**
     * The 2304 and 1028 masks scroll the child list only when its text is at least 31 px. The
     * 81952 mask moves through goalPage 0, 1 and 2; at the end it jumps to the next parent rope
     * or, when none is left, to state 19.
     */
    public static final void updateGoalsPanel() {
        goalsPanelDue = false;
        int textHeight = measureGoalItemsHeight(1);
        if (textHeight >= 31) {
            if ((keyState & 2304) != 0) {
                // tecla baixo
                textHeight = measureGoalItemsHeight(firstGoalChild);
                if (textHeight > 31) {
                    firstGoalChild++;
                }
                // firstGoalChild moves forward only while the text from it onward is still taller than
                // 31 px, and it is capped at the child count.
                int numChildren = getGoalField(currentGoal, 4);
                if (firstGoalChild > numChildren)
                    // mantém nos últimos
                    firstGoalChild = numChildren;
            }
            if ((keyState & 1028) != 0) {
                // tecla acima
                firstGoalChild--;
                // firstGoalChild counts children from the current rope, so the first child is 1.
                if (firstGoalChild < 1)
                    firstGoalChild = 1;
            }
        } else {
            // não tem rolamento de linhas
            goalsScroll = 0;
        }
        if (!allGoalsDone) {
            // Once the current parent is done, t points past its children; if that is at or beyond
            // goalCount this is the last rope, and sound 5 plays once.
            int t = currentGoal;
            if (getGoalField(currentGoal, 6) == 1)
                t = currentGoal + getGoalField(currentGoal, 4) + 1;

            if (t >= goalCount) {
                allGoalsDone = true;
                playSound(5, 1);
            }
        }
        if ((keyState & 81952) != 0) {
            goalPage++;
            if (goalPage < 3) {
                int textId = getGoalField(currentGoal, 1);
                fontRenderer.wrapText(getText(textId).getBytes(), 76);
                // Text of at most four lines skips straight to the child page. Otherwise page 1
                // returns here, and reaching page 2 marks the parent's field 6 as done.
                if (BitmapFont.lineBreaks[0] <= 4) {
                    goalPage = 2;
                } else {
                    if (goalPage < 2) return;
                    if (goalPage == 2) setGoalField(currentGoal, 6, 1);
                }
                int numChildren = getGoalField(currentGoal, 4);
                // Picks the first child to show by moving forward until the remaining text fits in
                // 31 px, stopping at an unfinished child or at the last child.
                firstGoalChild = 1;
                if (numChildren > 0) {
                    while (measureGoalItemsHeight(firstGoalChild) > 31) {
                        firstGoalChild++;
                        if (getGoalField(currentGoal + firstGoalChild, 6) == 0 || firstGoalChild == numChildren) break;
                    }
                    return;
                }
            }
            // corda atual encerrada: avança para a próxima
            if (getGoalField(currentGoal, 6) == 1) {
                currentGoal += getGoalField(currentGoal, 4) + 1;
                if (currentGoal < goalCount)
                    setGoalField(currentGoal + 1, 7, 14);
                goalsPanelDue = true;
            }
            // se todas as cordas tiverem sido concluídas
            if (currentGoal >= goalCount) {
                changeState(19);
                allGoalsDone = false;

            } else {
                goalsScroll = -1;
                if (getGoalField(currentGoal + goalChild, 6) == 1)
                    goalChild++;
                changeState(STATE_GAME);
            }
        }
    }

    /**
     * Updates progress on children of the current rope whose fields 0 and 3 match. With
     * accumulate, count is added to stored progress, for example 3 + 2 = 5 against a target of
     * 5, which completes the child; otherwise count replaces the stored value. The scan stops at
     * the first unfinished child that does not match. If every child scanned is done, including
     * when there are none, the parent is marked done.
     */
    public static final void addGoalProgress(int goalType, int goalItem, int count, boolean accumulate) {
        int childCount = getGoalField(currentGoal, 4);
        boolean allChildrenDone = true;
        for (int i = currentGoal + 1; i < currentGoal + childCount + 1; i++) {
            if (getGoalField(i, 0) == goalType && getGoalField(i, 3) == goalItem) {
                if (getGoalField(i, 6) == 0) {
                    if (accumulate)
                        count += getGoalField(i, 5);
                    setGoalField(i, 5, count);
                    if (count >= getGoalField(i, 2)) {
                        // atingiu o objetivo
                        setGoalField(i, 6, 1);
                        setGoalField(i, 7, 14);
                        goalsPanelDue = true;
                        playSound(6, 1);
                    }
                }
            } else if (getGoalField(i, 6) == 0) {
                allChildrenDone = false;
                break;
            }
            if (getGoalField(i, 6) == 0)
                allChildrenDone = false;
        }
        if (allChildrenDone) {
            setGoalField(currentGoal, 6, 1);
            setGoalField(currentGoal, 7, 14);
        }
    }

    /**
     * Acts only while a rope is active, ropes remain and screenState equals state. A pending
     * goalsPanelDue waits goalsPanelDelay calls before switching to state 16, and a finished parent also
     * leads to state 16.
     */
    public static final void checkGoalTrigger(int state) {
        if (currentGoal < goalCount && goalsActive) {
            if (screenState != state) return;
        } else return;
        if (goalsPanelDue) {
            if (goalsPanelDelay > 0) {
                goalsPanelDelay--;
                return;
            }
            goalsPanelDue = false;
            changeState(16);
        }
        if (getGoalField(currentGoal, 6) == 1)
            changeState(16);
    }

    /**
     * 280 ints give 40 records of 7 fields. With tutorialStep -1 and tutorialLength 0, updateTutorial
     * stays idle until both are set.
     */
    public static final void initTutorial() {
        tutorialData = new int[280];
        tutorialStep = -1;
        tutorialLength = 0;
        tutorialMode = -1;
        tutorialActive = true;
    }

    public static final void releaseTutorial() {
        tutorialData = null;
    }

    /**
     * Reads a field of the current record only, at tutorialStep * 7 + field; setTutorialField can
     * write any record, so record 2 field 3 is index 17.
     */
    public static final int getTutorialField(int field) {
        return tutorialData[tutorialStep * 7 + field];
    }

    public static final void setTutorialField(int step, int field, int value) {
        tutorialData[step * 7 + field] = value;
    }

    /**
     * Called once per frame. tutorialMode 0 moves on at once, mode 1 waits until scrollMode is 0, mode 3
     * waits, and mode 8 waits for hintCount. In mode 2 the record decides the next command, and
     * the checks run in order: field 1 values 352 and 353 first, then type 5, 6 or 7 in field 0,
     * then field 2, then 0.
     */
    public static final void updateTutorial() {
        if (!tutorialActive) {
            return;
        }
        if (tutorialStep < 0 || tutorialStep >= tutorialLength) {
            return;
        }
        switch (tutorialMode) {
            case 0:

                runTutorialCommand(1);
                break;
            case 1:

                if (scrollMode == 0) {
                    runTutorialCommand(2);
                }
                break;
            case 2:

                if (getTutorialField(1) == 352) {
                    runTutorialCommand(5);
                    break;
                }
                if (getTutorialField(1) == 353) {
                    runTutorialCommand(6);
                    break;
                }
                if (getTutorialField(0) == 5) {

                    runTutorialCommand(7);
                    break;
                }
                // Record type 6 opens the rope panel: it activates the ropes, marks one as done so
                // checkGoalTrigger will react, and enters state 16.
                if (getTutorialField(0) == 6) {
                    goalsActive = true;
                    goalsPanelDue = true;
                    changeState(16);
                    runTutorialCommand(0);
                    break;
                }
                if (getTutorialField(0) == 7) {
                    runTutorialCommand(7);
                    break;
                }
                if (getTutorialField(2) != -1) {
                    runTutorialCommand(3);
                    break;
                }
                runTutorialCommand(0);
                break;
            case 3:
                break;
            case 5:

                // Each of the four masks must have been pressed at least once, in any order and
                // over any number of frames, before the sequence moves on; triedKeys is only ORed
                // here.
                triedKeys |= keyState;

                if ((triedKeys & 4112) != 0 && (triedKeys & 8256) != 0 && (triedKeys & 1028) != 0 && (triedKeys & 2304) != 0) {

                    runTutorialCommand(0);
                }
                break;
            case 6:

                triedKeys |= keyState;

                if ((triedKeys & 2) != 0 && (triedKeys & 8) != 0 && (triedKeys & 128) != 0 && (triedKeys & 512) != 0) {

                    runTutorialCommand(0);
                }
                break;
            case 8:

                hintCount--;

                // The reload happens before dispatch, so a later visit to mode 8 waits 30 calls,
                // while the first visit waits for whatever hintCount already held.
                if (hintCount <= 0) {
                    hintCount = 30;
                    runTutorialCommand(0);
                }
                break;
        }
    }

    /*
     * Drives a Nokia full-screen canvas game's menus, help and credits text, on-screen hints and level
     * loading, all through static state that every method reads and writes. A packed level script is
     * parsed into map tiles, scoring blocks, board cells and entity records. Cell records are later
     * stepped through by runTutorialCommand, which places the cursor and stamps tiles. Menu and text
     * screens share keyState, soundOff and the scroll fields: each handler reacts to key masks and
     * calls changeState, and the matching draw method paints a 96x65 area. updateBootScreen loads
     * resources in stages on successive calls.
     */
	/**
	 * Indexed by a script variant to give the grade for kind 0 tiles in parseLevelScript.
	 */
	public static final byte[] residentialStages = { 1, 1, 2, 3, 4, 4, 2, 2, 3, 3, 4, 4, 4, 5, 5, 6, 6, 6 };
	/**
	 * Indexed by a script variant to give the grade for kind 2 tiles in parseLevelScript.
	 */
	public static final byte[] industrialStages = { 1, 1, 1, 2, 2, 3, 3, 4, 4, 4, 4, 5, 5, 5, 3, 3, 6, 6, 6, 6 };
	public static int[] valueTable;
	public static int viewOffset;
	public static int stageTime;
	public static int stageLimit;
	public static int roundIndex;
	public static int moveStep;
	public static int moveDelay;
	public static int actionIndex;
	public static int choiceTimer;
	public static boolean awaitingInput;
	public static boolean markerVisible;
	public static int blockedKeys;
	public static int helpPage;
	public static int helpScroll;
	public static int helpLineLimit;
	public static int helpLineCount;
	public static byte[] creditsText;
	/**
	 * Holds the shared BitmapFont.lineBreaks array while buildCreditsText swaps in a larger one;
	 * updateCredits puts it back.
	 */
	public static short[] savedLineBreaks;


	/**
	 * Command 0 moves on to the next cell before anything else, so the cursor math below already
	 * uses the new cell.
	 */
	public static final void runTutorialCommand(int command) {
		hintActive = false;
		awaitingInput = false;
		if (command == 0) {
			tutorialStep++;
		}

		if (tutorialStep != -1) {
			// When field 4 of the cell is nonzero, field 3 is overwritten with lastPlacedCell before
			// it is read as the cursor position.
			if (getTutorialField(4) != 0) {
				setTutorialField(tutorialStep, 3, lastPlacedCell);
			}

			// Field 3 is a map index, split into column and row and scaled to pixels; for example
			// index 23 with mapWidth 10 gives column 3, so x 24, and row 2, so y 8.
			stepTargetX = getTutorialField(3) % mapWidth << 3;
			stepTargetY = getTutorialField(3) / mapWidth << 2;
		}

		switch (command) {
			case 0:
				// After the last cell the marker is hidden and the enabled list is refilled for
				// currentLevel; otherwise the target moves to the new cell's tile.
				if (tutorialStep >= tutorialLength) {
					markerVisible = false;
					tutorialActive = false;
					fillEnabled(currentLevel);
				} else {
					scrollToCell(getTutorialField(3));
				}
				break;
			case 2:
				adviceTextId = getTutorialField(1);
				adviceFrame = 0;
				markerVisible = false;
				changeState(7);
				break;
			case 3:
				markerVisible = true;
				clearEnabled();
				// Clearing the flags comes first, so only this cell's entry is enabled afterwards.
				itemEnabled[getTutorialField(2)] = 1;
				if (getTutorialField(0) == 2) {
					final int baseCol = stepTargetX >> 3;
					final int baseRow = stepTargetY >> 2;
					int tile = 38;
					if (getTutorialField(2) == 2) {
						tile = 40;
					} else if (getTutorialField(2) == 3) {
						tile = 39;
					}

					// Fills a diagonal block: each step in c1 moves one row down and one column
					// right, each step in r1 one row up and one column right. Only the linear
					// index is bounds-checked, so cells past a row's end spill into the next row.
					for (int r1 = 0; r1 < getTutorialField(6); ++r1) {
						for (int c1 = 0; c1 < getTutorialField(5); ++c1) {
							int row = baseRow - r1 + c1;
							int index = row * mapWidth + (baseCol + r1 + c1);
							if (index >= 0 && boardSize > index) {
								setTile(index, (short) tile);
							}
						}
					}
				}
				break;
			case 4:
			case 7:
				markerVisible = false;
				break;
			case 5:
				awaitingInput = true;
				hintActive = true;
				// Cases 5 and 6 differ only in blockedKeys; the command is saved in tutorialMode below, and
				// drawArrowHints uses it to choose cardinal or diagonal hints.
				blockedKeys = 17066;
				triedKeys = 0;
				break;
			case 6:
				awaitingInput = true;
				hintActive = true;
				blockedKeys = 32116;
				triedKeys = 0;
				break;
			default:
				break;
		}

		// Recorded last, so every branch above still saw the earlier tutorialMode.
		tutorialMode = command;
	}

	public static final void drawTutorialMarker(Graphics g) {
		if (markerVisible) {
			final int x = stepTargetX - cameraX;
			final int y = stepTargetY + 13 - cameraY + 4;
			// The marker colour switches every frame by the parity of frameNumber.
			final int colour = (frameNumber & 1) == 0 ? 16772608 : 12641944;
			final int size = getItemSize(getTutorialField(2), true);
			drawDiamondEdges(g, x, y, colour, size, 0, dirVertical);
			// The modulo keeps the animation frame within the frame count of sprite 12's animation
			// 8, whatever frameNumber has reached.
			int frameIndex = frameNumber % sprites[12].getStepCount(8);
			sprites[12].drawAnimStep(8, frameIndex, stepTargetX - cameraX, stepTargetY + 13 - cameraY, 0);
		}
	}

	public static final void drawArrowHints(Graphics g) {
		// Nothing is drawn on frames that are a multiple of frameDivisor, which makes the hints
		// blink; frameDivisor must be nonzero.
		if ((frameNumber % frameDivisor) != 0) {
			final int x = cursorX - cameraX + 8;
			final int y = cursorY + 13 - cameraY + 4;
			switch (tutorialMode) {
				case 5:
					// Each digit is hidden when triedKeys has any bit of the mask that keyState is
					// tested against for that digit elsewhere in this class.
					if ((triedKeys & 1028) == 0) {
						fontRenderer.drawString("2", x, y - 4 - 1, 33);
					}
					if ((triedKeys & 2304) == 0) {
						fontRenderer.drawString("8", x, y + 4 + 1, 17);
					}
					if ((triedKeys & 4112) == 0) {
						fontRenderer.drawString("4", x - 8 - 1, y, 10);
					}
					if ((triedKeys & 8256) == 0) {
						fontRenderer.drawString("6", x + 8 + 1, y, 6);
					}
					break;
				case 6:
					// Diagonal digits are drawn at the four corners, one glyph width and one row
					// step off the centre.
					if ((triedKeys & 2) == 0) {
						fontRenderer.drawString("1", x - 8 - 1, y - 4 - 1, 3);
					}
					if ((triedKeys & 8) == 0) {
						fontRenderer.drawString("3", x + 8 + 1, y - 4 - 1, 3);
					}
					if ((triedKeys & 128) == 0) {
						fontRenderer.drawString("7", x - 8 - 1, y + 4 + 1, 3);
					}
					if ((triedKeys & 512) == 0) {
						fontRenderer.drawString("9", x + 8 + 1, y + 4 + 1, 3);
					}
			}
		}

	}

	public final void updateBootScreen() {
		// The first call builds the 128x64 offscreen image and paints the logo into it. The second
		// call, seen as menuFont still null, loads the font and strings. Later calls wait until
		// 3000 ms have passed since lastTick.
		if (frameImage == null) {
			frameImage = Image.createImage(128, 64);
			backBuffer = frameImage.getGraphics();
			sprites = new BitmapFont[22];
			loadResources("/menu", 1);
			final BitmapFont logo = new BitmapFont();
			logo.load(getResourceBytes(0));
			finishLoad();
			drawMenuBackground(backBuffer);
			// Sprite draws to the static target, so it is aimed at the back buffer for the logo
			// and set back to the screen at once.
			BitmapFont.graphics = backBuffer;
			logo.drawFrame(0, 48, 32, 0);
			BitmapFont.graphics = screenGraphics;
		} else if (menuFont == null) {
			loadFont();
			loadStringResources();
		} else if (System.currentTimeMillis() - lastTick >= 3000L) {
			changeState(22);
			saveProgress(false);
			if (bestLevel != 0) {
				final int[] firstRow = menuScripts[1];
				// ANDing with -131073 clears bit 17 only. Below, it is cleared in menuScripts[2] from
				// index bestLevel + 1 down to 1; index 0 is left alone.
				firstRow[1] = firstRow[1] & -131073;

				for (int i = bestLevel + 1; i > 0; --i) {
					final int[] secondRow = menuScripts[2];
					secondRow[i] = secondRow[i] & -131073;
				}
			}
		}

	}

	public static final void updateSoundPrompt() {
		// Either of the first two masks flips soundOff between 0 and 1, and any other value also
		// becomes 0; the third mask confirms.
		if ((keyState & 1028) != 0) {
			if (soundOff == 0) {
				soundOff = 1;
			} else {
				soundOff = 0;
			}
			redrawNeeded = true;
		} else if ((keyState & 2304) != 0) {
			if (soundOff == 0) {
				soundOff = 1;
			} else {
				soundOff = 0;
			}
			redrawNeeded = true;
		} else if ((keyState & 81952) != 0) {
			changeState(1);
		}

	}

	public static final void drawBootScreen(Graphics g) {
		drawMenuBackground(g);
		// The back buffer may not exist yet on the first frames, so only the background is drawn
		// until it does.
		if (frameImage != null) {
			g.drawImage(frameImage, 0, 0, 0);
		}
	}

	public static final void drawSoundPrompt(Graphics g) {
		g.setClip(0, 0, 96, 65);
		g.setColor(0);
		g.fillRect(0, 0, 96, 65);
		fontRenderer.setPaletteIndex(1);
		fontRenderer.drawString(getText(24), 48, 12, 3);
		// The selected item is drawn in style 2 and the other in style 1.
		if (soundOff == 0) {
			fontRenderer.setPaletteIndex(2);
			fontRenderer.drawString(getText(5), 48, 32, 3);
			fontRenderer.setPaletteIndex(1);
			fontRenderer.drawString(getText(6), 48, 42, 3);
		} else {
			fontRenderer.setPaletteIndex(1);
			fontRenderer.drawString(getText(5), 48, 32, 3);
			fontRenderer.setPaletteIndex(2);
			fontRenderer.drawString(getText(6), 48, 42, 3);
		}

		paintHud(g);
	}

	public static final void drawSoundOption(Graphics g) {
		g.setClip(0, 0, 96, 65);
		g.setColor(0);
		g.fillRect(0, 0, 96, 65);
		String text;
		if (soundOff == 0) {
			// Builds the label from text 18, a space, and text 7 or 8 depending on soundOff.
			text = (new StringBuffer().append(getText(18)).append(" ").append(getText(7))).toString();
		} else {
			text = (new StringBuffer().append(getText(18)).append(" ").append(getText(8))).toString();
		}

		fontRenderer.setPaletteIndex(2);
		fontRenderer.drawString(text, 48, 32, 3);
	}

	public static final void updateSoundOption() {
		// Unlike updateSoundPrompt, the 81952 mask toggles the choice here, and 4227072 leaves the
		// screen.
		if ((keyState & 81952) != 0) {
			if (soundOff == 0) {
				soundOff = 1;
			} else {
				soundOff = 0;
			}
		} else if ((keyState & 4227072) != 0) {
			setLabels(0, 3);
			changeState(17);
		}

	}

	public static final void drawHelpPage(Graphics g) {
		int lineCount = 0;
		g.setClip(0, 0, 96, 65);
		g.setColor(0);
		g.fillRect(0, 0, 96, 65);
		// Each of the seven help pages uses two consecutive text ids, so helpPage 0 to 6 maps to
		// titles 521 to 533 and bodies 522 to 534.
		int titleId = 521 + helpPage * 2;
		int bodyId = titleId + 1;
		fontRenderer.setPaletteIndex(2);
		byte[] title = getText(titleId).getBytes();
		fontRenderer.wrapText(title, 90);
		// After wrapText, lineBreaks[0] holds the wrapped line count, so a title of more than one
		// line is drawn wrapped and a one-line title as plain bytes.
		if (BitmapFont.lineBreaks[0] > 1) {
			fontRenderer.drawLines(title, BitmapFont.lineBreaks, 48, 8, 0, -1, 3);
		} else {
			fontRenderer.drawText(title, 48, 5, 17);
		}

		fontRenderer.setPaletteIndex(1);
		byte[] body = getText(bodyId).getBytes();
		fontRenderer.wrapText(body, 84);
		// The up arrow shows only after scrolling down; the down arrow shows while helpLineLimit is
		// not -1, meaning more lines remain.
		if (helpScroll > 0) {
			sprites[12].drawFrame(25, 48, 15, 33);
		}

		if (helpLineLimit != -1) {
			sprites[12].drawFrame(26, 48, 53, 17);
		}

		fontRenderer.drawLines(body, BitmapFont.lineBreaks, 48, 32, helpScroll, helpLineLimit, 3);
		fontRenderer.setPaletteIndex(1);
		fontRenderer.drawText((new StringBuffer().append("< ").append(helpPage + 1).append("/").append(7).append(" >")).toString().getBytes(), 48, 55, 17);
		sprites[12].drawFrame(8, 1, 32, 6);
		sprites[12].drawFrame(11, 91, 32, 10);
	}

	public static final void updateHelpPage() {
		if ((keyState & 4112) != 0) {
			// Going left from page 0 wraps to 6; the modulo after it leaves 0 to 6 unchanged.
			--helpPage;
			if (helpPage < 0) {
				helpPage = 6;
			}

			helpPage %= 7;
		} else if ((keyState & 8256) != 0) {
			++helpPage;
			helpPage %= 7;
		} else if ((keyState & 1028) != 0) {
			if (helpScroll >= 4) {
				helpScroll -= 4;
				helpLineLimit = 4;
			}
		} else if ((keyState & 2304) != 0) {
			// Scrolls by four lines. For example, with helpLineCount 10, helpScroll goes from 0 to 4,
			// then to 8 with helpLineLimit set to -1 to hide the down arrow, and then stops because
			// 12 is not below 10.
			if (helpScroll + 4 + 4 < helpLineCount) {
				helpScroll += 4;
			} else if (helpScroll + 4 < helpLineCount) {
				helpScroll += 4;
				helpLineLimit = -1;
			}
		} else if ((keyState & 4227072) != 0) {
			// listScript 1 returns to state 17; any other value goes to state 18 and forces a
			// redraw.
			if (listScript == 1) {
				setLabels(0, 3);
				changeState(17);
			} else {
				setLabels(1, 3);
				changeState(18);
				redrawHeader = true;
				needsRedraw = true;
			}
		}

		// A page change needs a new line count and a reset scroll, so the limit is recomputed
		// after the branch above.
		if ((keyState & 4112) != 0 || (keyState & 8256) != 0) {
			resetHelpScroll();
		}

	}

	public static final void buildCreditsText() {
		StringBuffer sb = new StringBuffer("");
		String previous = null;

		for (int i = 0; i < pageRanges.length; ++i) {
			// Text ids in each range are half-open: the start id is included and the end id is
			// not.
			for (int textId = pageRanges[i][0]; textId < pageRanges[i][1]; ++textId) {
				String entry;
				if (textId == 538) {
					// Id 538 is replaced by "VER " and the MIDlet-Version application property
					// instead of a text entry.
					entry = (new StringBuffer()).append("VER ").append(((MIDlet) GloftMENY.instance).getAppProperty("MIDlet-Version")).toString();
				} else {
					entry = getText(textId);
				}

				sb.append(entry);
				// A newline is added after every entry except a lone "\n" entry, which then yields
				// one line break; a "\n" right after another "\n" gets an extra one.
				if (entry == null || !entry.equals("\n") || previous != null && previous.equals("\n")) {
					sb.append("\n");
				}

				previous = entry;
			}
		}

		creditsText = sb.toString().getBytes();
		savedLineBreaks = BitmapFont.lineBreaks;
		// The shared glyph table is swapped for one sized to this buffer plus 10; the old table
		// must be restored by updateCredits before other wrapped text is drawn.
		BitmapFont.lineBreaks = new short[creditsText.length + 10];
		fontRenderer.wrapText(creditsText, 92);
		textScrollPos = 0;
		textScrollCount = 8;
		textScrollEnd = BitmapFont.lineBreaks[0];
		// Starts the text seven line heights below the top, so the credits scroll in from the
		// bottom.
		textScrollOffset = 7 * (fontRenderer.getLineSpacing() + fontRenderer.getFontHeight());
	}

	public static final void drawCredits(Graphics g) {
		g.setClip(0, 0, 96, 65);
		g.setColor(0);
		g.fillRect(0, 0, 96, 65);
		fontRenderer.setPaletteIndex(1);
		// Clipping to the band from y 5 to 55 cuts lines off cleanly as they scroll; the full clip
		// is restored afterwards.
		g.setClip(0, 5, 96, 50);
		fontRenderer.drawLines(creditsText, BitmapFont.lineBreaks, 48, 5 + textScrollOffset, textScrollPos, textScrollCount, 17);
		g.setClip(0, 0, 96, 65);
	}

	public static final void updateCredits() {
		// Moves up one pixel per call; after a full line height the next line becomes the first
		// drawn and the offset restarts at 0.
		--textScrollOffset;
		if (-textScrollOffset > fontRenderer.getLineSpacing() + fontRenderer.getFontHeight()) {
			++textScrollPos;
			textScrollCount = 8;
			// Near the end, fewer than eight lines are drawn; for example, with textScrollEnd 20
			// and textScrollPos 15, only 5 are drawn.
			if (textScrollPos + 8 > textScrollEnd) {
				textScrollCount = textScrollEnd - textScrollPos;
			}

			textScrollOffset = 0;
		}

		// Leaves on the confirm mask or once the last line has scrolled past, freeing the buffer
		// and restoring the saved glyph table first.
		if ((keyState & 4227072) != 0 || textScrollPos > textScrollEnd) {
			creditsText = null;
			BitmapFont.lineBreaks = savedLineBreaks;
			if (listScript == 1) {
				setLabels(0, 3);
				changeState(17);
			} else {
				setLabels(1, 3);
				changeState(18);
				redrawHeader = true;
				needsRedraw = true;
			}
		}

	}

	public static final void resetHelpScroll() {
		helpScroll = 0;
		int titleId = 521 + helpPage * 2;
		final int bodyId = titleId + 1;
		// Wrapping the body sets lineBreaks[0] to its line count; a body of more than four lines
		// needs the down arrow.
		fontRenderer.wrapText(getText(bodyId).getBytes(), 84);
		helpLineCount = BitmapFont.lineBreaks[0];
		if (helpLineCount > 4) {
			helpLineLimit = 4;
		} else {
			helpLineLimit = -1;
		}

	}

	public static final void loadFont() {
		loadResources("/menu", 56);
		BitmapFont.charMap = getResourceBytes(3);
		fontRenderer = new BitmapFont();
		fontRenderer.load(getResourceBytes(5));
		// menuFont being set is what tells updateBootScreen that this stage has run.
		menuFont = fontRenderer;
		finishLoad();
	}

	public static final void loadStringResources() {
		loadResources("/str", -1);
		final byte[] resource1 = getResourceBytes(1);
		final byte[] resource0 = getResourceBytes(0);
		// Resource 1 is passed before resource 0.
		setStringTable(0, resource1, resource0);
		finishLoad();
	}

	public static final void updateTitleScreen() {
		// blinkOn flips once every frameDivisor frames, so the intro text shows and hides in
		// turns.
		if (frameNumber % frameDivisor == 0) {
			blinkOn = !blinkOn;
		}

		// Any key at all leaves the intro for state 17 and loads node script 1.
		if (keyState != 0) {
			changeState(17);
			loadMenuScript(1, 1);
		}

	}

	public static final void drawTitleScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 96, 65);
		sprites[20].drawFrame(0, 48, 0, 0);
		if (!blinkOn) {
			drawIntroText(g);
		}

	}

	public static final void drawIntroText(Graphics g) {
		String text = getText(189);
		fontRenderer.setPaletteIndex(1);
		fontRenderer.drawString(text, 48, 55, 17);
	}

	public static final void completeLevel() {
		// Both randomMode and level 9 end the run by returning to the menu.
		if (randomMode) {
			stopAllSounds();
			returnToMenu();
		} else if (currentLevel == 9) {
			stopAllSounds();
			returnToMenu();
		} else if (currentLevel == 0) {
			++currentLevel;
			stopAllSounds();
			changeState(8);
		} else {
			final int[] row = menuScripts[3];
			row[2] = row[2] & -131073;
			goalsPending = false;
			changeState(26);
		}
	}

	public static final void updateNextLevelPrompt() {
		if ((keyState & 1028) != 0) {
			if (nextLevelChoice == 0) {
				nextLevelChoice = 1;
			} else {
				nextLevelChoice = 0;
			}
			redrawNeeded = true;
		} else if ((keyState & 2304) != 0) {
			if (nextLevelChoice == 0) {
				nextLevelChoice = 1;
			} else {
				nextLevelChoice = 0;
			}
			redrawNeeded = true;
		} else if ((keyState & 81952) != 0) {
			// Choice 0 starts the next level; the other choice goes to state 4. nextLevelChoice is
			// reset to 0 in both cases, so the screen opens on the first item next time.
			if (nextLevelChoice == 0) {
				++currentLevel;
				stopAllSounds();
				changeState(8);
				nextLevelChoice = 0;
			} else {
				changeState(STATE_GAME);
				redrawHeader = true;
				needsRedraw = true;
				nextLevelChoice = 0;
			}
		}

	}

	public static final void drawNextLevelPrompt(Graphics g) {
		g.setClip(0, 0, 96, 65);
		g.setColor(0);
		g.fillRect(0, 0, 96, 65);
		fontRenderer.setPaletteIndex(1);
		byte[] question = getText(510).getBytes();
		fontRenderer.wrapText(question, 94);
		fontRenderer.drawLines(question, BitmapFont.lineBreaks, 48, 12, 0, -1, 3);
		// Text 512 sits on the upper line and is the choice for nextLevelChoice 0.
		if (nextLevelChoice == 0) {
			fontRenderer.setPaletteIndex(2);
			fontRenderer.drawString(getText(512), 48, 32, 3);
			fontRenderer.setPaletteIndex(1);
			fontRenderer.drawString(getText(511), 48, 42, 3);
		} else {
			fontRenderer.setPaletteIndex(1);
			fontRenderer.drawString(getText(512), 48, 32, 3);
			fontRenderer.setPaletteIndex(2);
			fontRenderer.drawString(getText(511), 48, 42, 3);
		}

		paintHud(g);
	}

	public static final void parseLevelScript() {
		// Every tile is cleared before parsing. A null script returns after clearing and
		// resetting, without calling countGoalItems.
		for (int i = 0; i < tileData.length; ++i) {
			setTile(i, (short) 0);
		}

		initGoals();
		clearEffects();
		tutorialActive = false;
		short[] params = new short[10];
		int offset = 0;
		if (levelScript == null) {
			return;
		}

		// Each record: size byte, 16-bit type, two skipped bytes, 16-bit x and y, then (size - 4) 16-bit parameters.
		while (offset < levelScript.length) {
			int blockSize;
			// A zero size byte is a one-byte pad and is skipped.
			if ((blockSize = levelScript[offset++] & 255) == 0) {
				continue;
			}

			short type = (short) ((levelScript[offset++] & 255) + ((levelScript[offset++] & 255) << 8));
			++offset;
			++offset;
			short posX = (short) ((levelScript[offset++] & 255) + ((levelScript[offset++] & 255) << 8));
			short posY = (short) ((levelScript[offset++] & 255) + ((levelScript[offset++] & 255) << 8));

			int i;
			for (i = 0; i < blockSize - 4; ++i) {
				params[i] = (short) ((levelScript[offset++] & 255) + ((levelScript[offset++] & 255) << 8));
			}

			// Unused parameter slots are zeroed so values from the previous record do not leak
			// into this one.
			while (i < 10) {
				params[i++] = 0;
			}

			switch (type) {
				case 1: {
					short tile = tileCode(params[0], params[1]);
					short kind = params[0];
					short variant = params[1];
					int shiftX = 0;
					int size = 1;
					if (isTwoByTwo(tile)) {
						shiftX = 8;
						size = 2;
					} else if (isThreeByThree(tile)) {
						shiftX = 16;
						size = 3;
					}

					// Wider shapes shift x by 8 or 16 before the pixel-to-cell conversion. For
					// example, posX 40 with shape A gives (40 + 8) >> 3 = 6, and posY 24 gives (24
					// - 8) >> 2 = 4.
					int cellX = posX + shiftX >> 3;
					int cellY = posY - 8 >> 2;
					int mapIndex = cellY * mapWidth + cellX;
					// Kinds 0 to 2 are scoring blocks; a single-cell one is dropped entirely, with
					// no block and no tile.
					if (kind == 0 || kind == 1 || kind == 2) {
						if (size == 1) {
							break;
						}

						int blockKind = 0;
						int grade = 0;
						switch (kind) {
							case 0:
								blockKind = 1;
								grade = residentialStages[variant];
								break;
							case 1:
								blockKind = 3;
								grade = lookupTileType(variant, 1);
								break;
							case 2:
								blockKind = 2;
								grade = industrialStages[variant];
								break;
						}

						addZoneBlock(blockKind, cellX, cellY, size, size, grade);
					}

					if (size == 1) {
						// Single cells are set directly; larger shapes are drawn as a size-by-size
						// diamond.
						setTile(mapIndex, tile);
					} else {
						fillArea(mapIndex, tile, size, size);
					}
					break;
				}
				case 3: {
					if (!tutorialActive) {
						initTutorial();
					}

					// At most 40 cells are stored; further records of this type are ignored.
					if (tutorialLength == 40) {
						break;
					}

					setTutorialField(tutorialLength, 5, params[0] / 16);
					setTutorialField(tutorialLength, 6, params[1] / 8);
					setTutorialField(tutorialLength, 0, params[2]);
					setTutorialField(tutorialLength, 1, params[3]);
					setTutorialField(tutorialLength, 2, params[4]);
					setTutorialField(tutorialLength, 4, params[5]);
					// Field 3 holds the map index of the record position; for example, posX 24,
					// posY 12 and mapWidth 10 give 3 + 3 * 10 = 33.
					setTutorialField(tutorialLength, 3, (posX >> 3) + (posY >> 2) * mapWidth);
					++tutorialLength;
					break;
				}
				case 4: {
					// At most 40 entities are stored; fields 4 to 7 always start at 0.
					if (goalCount == 40) {
						break;
					}

					setGoalField(goalCount, 0, params[0]);
					setGoalField(goalCount, 1, params[1]);
					setGoalField(goalCount, 2, params[2]);
					setGoalField(goalCount, 3, params[3]);
					setGoalField(goalCount, 4, 0);
					setGoalField(goalCount, 5, 0);
					setGoalField(goalCount, 6, 0);
					setGoalField(goalCount, 7, 0);
					++goalCount;
					break;
				}
				case 5: {
					short width;
					int height;
					int cost;
					// A zero first parameter means size 2 with an 8 pixel x shift, and any other
					// value size 3 with a 16 pixel shift, the same as shapes A and B in type 1.
					if ((width = params[0]) == 0) {
						height = 2;
						cost = 8;
					} else {
						height = 3;
						cost = 16;
					}

					int blockKind = 0;
					// The kind mapping is the same as in type 1; an unlisted value leaves kind 0,
					// which addZoneBlock places without marking tiles or setting a cost.
					switch (params[1]) {
						case 0:
							blockKind = 1;
							break;
						case 1:
							blockKind = 3;
							break;
						case 2:
							blockKind = 2;
					}

					addZoneBlock(blockKind, posX + cost >> 3, posY - 8 >> 2, height, height, params[2]);
					break;
				}
				default:
					break;
			}
		}

		// Dropping the script means a second call only clears the map and then returns.
		levelScript = null;
		countGoalItems();
	}

	public static final int lookupTileType(int tileId, int mode) {
		switch (mode) {
			case 1:
				for (int i = 0; i < tileRanges.length; ++i) {
					// Range bounds are inclusive; for example, tile id 20 falls in the row {2, 20,
					// 21, 3} and returns 2.
					if (tileRanges[i][1] <= tileId && tileId <= tileRanges[i][2]) {
						return tileRanges[i][0];
					}
				}

				return 0;
			default:
				return 0;
		}
	}

	public static final void addZoneBlock(int kind, int cellX, int cellY, int cols, int rows, int grade) {
		// Overwrites the slot at zoneCount; the caller's record caps do not apply here.
		zones[zoneCount] = new CellTracker();
		int x = cellX << 3;
		int y = cellY << 2;

		switch (kind) {
			case 1:
				// The mark uses the negated rows; script kinds 2 and 3 become block kinds 3 and 2
				// here.
				markTiles(17, x, y, cols, -rows, true);
				zones[zoneCount].category = 1;
				zones[zoneCount].occupants = residentCap[grade - 1] * zones[zoneCount].cellCount;
				break;
			case 2:
				markTiles(19, x, y, cols, -rows, true);
				zones[zoneCount].category = 3;
				zones[zoneCount].occupants = commercialWorkerCap[grade - 1];
				break;
			case 3:
				markTiles(18, x, y, cols, -rows, true);
				zones[zoneCount].category = 2;
				zones[zoneCount].occupants = industrialWorkerCap[grade - 1];
		}

		zones[zoneCount].widthLimit = cols;
		zones[zoneCount].heightLimit = rows;
		zones[zoneCount].stage = grade;
		// A random amount below 225 is added to the block's delay, assuming randomInt excludes its
		// bound, so blocks do not all act on the same frame.
		zones[zoneCount].lastUpdate += randomInt(225);
		zones[zoneCount].resetCounts();
		// The sum is cast to byte, so totals above 127 wrap around.
		placedCount[kind] = (byte) (placedCount[kind] + cols * rows);
		++zoneCount;
	}

    /*
     * Draws the city map on a Nokia UI full-screen canvas, with a list-style menu
     * system on top of it. Level maps are loaded from a resource pack into static byte arrays.
     * drawTiles renders any rectangle of map cells into a 128x64 back buffer that wraps every 8 tiles,
     * then draws the overlapping effects into it. drawViewport copies that buffer onto the
     * 96-pixel-wide screen below a 13-pixel top band, splitting the copy wherever it crosses the
     * buffer's edge. Menus are int arrays taken from menuScripts and kept on a small stack; handleMenuKeys
     * turns key bits in keyState into cursor moves or handleCommand calls.
     */
    
    /**
     * All state is static, so every method reads and writes the same globals. The rendering helpers
     * expect tileCol, tileRow, viewX and viewY to be set before they run.
     */
    public static int levelGoal;
    public static int collected;
    /**
     * Not read by any method in this class.
     */
    public static long tickStart;
    public static int blinkFrame;
    public static int blinkTimer;

    public static int savedScroll;
    public static int scrollState;
    public static BitmapFont textSprite;
    public static int soundOff;
    public static short[] markerY;
    /**
     * Read from the level pack's fourth entry, or from pack entry 43 in random mode.
     */
    public static byte[] levelScript;
    public static short[][] levelTables;

    public static boolean mapDirty;
    /**
     * tileTotal is mapCols * mapRows, one entry per map cell. mapWidth and mapHeight2 are twice
     * the column and row counts.
     */
    public static int tileTotal;
    /**
     * Two bits per map cell, four cells per byte, most significant pair first.
     */
    public static byte[] tileFlips;

    public static boolean randomMode;
    /**
     * Menu layout: element 0 is the title text id, elements 1 to length-3 are the entries, and the
     * last two are the commands for the two side keys. An entry with bit 0x20000 is hidden, and
     * one with bit 0x80000 is skipped by the cursor.
     */
    public static int[] currentScript;
    public static int shownEntries;
    public static int rightCommand;
    /**
     * Parallel stacks of menu context (state, script index, cursor, scroll). stackTop points at
     * the newest entry and is -1 when the stack is empty.
     */
    public static boolean soundReenabled;

    /**
     * Arguments are map cells. The rectangle is first clipped to the 8x8 window at
     * tileCol/tileRow, and nothing is drawn if the clipped area is empty. Effects are gathered
     * before the tiles are drawn, so the visible list is ready for the drawVisible pieces
     * afterwards.
     */
    public static final void drawTiles(int left, int top, int width, int height) {
        int right = left + width;
        int bottom = top + height;
        if (left < tileCol) {
            left = tileCol;
        }
        if (right > tileCol + 8) {
            right = tileCol + 8;
        }
        if (top < tileRow) {
            top = tileRow;
        }
        if (bottom > tileRow + 8) {
            bottom = tileRow + 8;
        }

        if (left < right && top < bottom) {
            collectVisibleEffects(left, top, right - left, bottom - top);
            // Tile drawing clips to the whole buffer; drawVisible narrows the clip later for each
            // effect piece.
            backBuffer.setClip(0, 0, 128, 64);
            // Sprites draw through a shared Graphics, so it is pointed at the buffer here and
            // switched back to the screen at the end.
            BitmapFont.graphics = backBuffer;
            // z is the map index of the first column in the current row (row * mapCols); adding a
            // column number gives the cell index.
            int z = top * mapCols;
            // Tiles are 16x8 pixels, so shifting by 4 and by 3 turns buffer tile positions into
            // pixels. For example, with left=12, viewX=5 and tileCol=10 the buffer column is 7,
            // which is x=112.
            int drawX = (left + (viewX - tileCol)) % 8 << 4;
            int drawY = (top + (viewY - tileRow)) % 8 << 3;
            // A one-column or one-row update uses a single loop. Larger areas go column by column,
            // wrapping x at 128 and y at 64 so they stay inside the buffer.
            if (width == 1) {
                int yInBuffer = drawY;
                for (int i = top; i < bottom; i++) {
                    if (yInBuffer >= 64) {
                        yInBuffer -= 64;
                    }
                    drawTileAt(left + z, drawX, yInBuffer);
                    z += mapCols;
                    yInBuffer += 8;
                }
            } else if (height == 1) {
                int xInBuffer = drawX;
                for (int col = left; col < right; col++) {
                    if (xInBuffer >= 128) {
                        xInBuffer -= 128;
                    }
                    drawTileAt(col + z, xInBuffer, drawY);
                    xInBuffer += 16;
                }
            } else {
                int colX = drawX;
                for (int column = left; column < right; column++) {
                    if (colX >= 128) {
                        colX -= 128;
                    }
                    int rowStart = z;
                    int rowY = drawY;
                    for (int i = top; i < bottom; i++) {
                        if (rowY >= 64) {
                            rowY -= 64;
                        }
                        drawTileAt(column + rowStart, colX, rowY);
                        rowStart += mapCols;
                        rowY += 8;
                    }
                    colX += 16;
                }
            }

            // the back buffer wraps every 8 blocks, so the area may need up to four pieces
            int firstCol = (left + viewX - tileCol) % 8;
            // These are exclusive ends. For example, with tileCol=10, viewX=3 and columns 14 to
            // 17, first=7 and last=3. Because first is not below last, the area is split into
            // buffer columns 7 to 7 and 0 to 2.
            int lastCol = (right - 1 + viewX - tileCol) % 8 + 1;
            int firstRow = (top + viewY - tileRow) % 8;
            int lastRow = (bottom - 1 + viewY - tileRow) % 8 + 1;
            if (firstCol < lastCol) {
                if (firstRow < lastRow) {
                    drawVisible(firstCol, firstRow, lastCol - firstCol, lastRow - firstRow);
                } else {
                    drawVisible(firstCol, firstRow, lastCol - firstCol, 8 - firstRow);
                    drawVisible(firstCol, 0, lastCol - firstCol, lastRow);
                }
            } else if (firstRow < lastRow) {
                drawVisible(firstCol, firstRow, 8 - firstCol, lastRow - firstRow);
                drawVisible(0, firstRow, lastCol, lastRow - firstRow);
            } else {
                drawVisible(firstCol, firstRow, 8 - firstCol, 8 - firstRow);
                drawVisible(firstCol, 0, 8 - firstCol, lastRow);
                drawVisible(0, firstRow, lastCol, 8 - firstRow);
                drawVisible(0, 0, lastCol, lastRow);
            }

            BitmapFont.graphics = screenGraphics;
        }
    }

    /**
     * Keeps only effects whose bits 16 to 23 in flags are nonzero and that overlap the given cell
     * rectangle. Their array indices go into visibleEffects. Only the first effectsInUse slots are
     * checked, and null slots are skipped.
     */
    public static final void collectVisibleEffects(int x, int y, int width, int height) {
        visibleCount = 0;
        for (int i = 0; i < effectsInUse; i++) {
            Actor effect = effects[i];
            if (effect != null && ((effect.flags >> 16 & 0xff) != 0) && effect.intersects(x, y, width, height)) {
                addVisible((short) i);
            }
        }
    }

    public static final void addVisible(short id) {
        // No bound check; visibleEffects must have room for every effect that can match.
        visibleEffects[visibleCount++] = id;
    }

    /**
     * Arguments are buffer tile coordinates, and the clip is set in pixels. Each call draws all
     * collected effects, clipped to one unwrapped piece of the buffer.
     */
    public static final void drawVisible(int x, int y, int w, int h) {
        backBuffer.setClip(x << 4, y << 3, w << 4, h << 3);
        int drawOffsetX = viewX - tileCol;
        // A piece left of viewX holds cells that wrapped past the buffer's right edge, so its
        // origin moves back 8 tiles (128 pixels). The same is done for y and 64 pixels.
        if (x < viewX) {
            drawOffsetX -= 8;
        }
        int drawOffsetY = viewY - tileRow;
        if (y < viewY) {
            drawOffsetY -= 8;
        }
        int drawX = drawOffsetX << 4;
        int drawY = drawOffsetY << 3;
        for (int i = 0; i < visibleCount; i++) {
            effects[visibleEffects[i]].draw(drawX, drawY);
        }
    }

    /**
     * The screen view is 96x52 starting at y=13. drawX and drawY locate the view inside the
     * wrapping buffer: the buffer position of tileCol/tileRow plus the fine pixel offsets
     * lastCameraX/Y.
     */
    public static final void drawViewport(Graphics g) {
        g.setColor(0);
        int height = 52;
        g.setClip(0, 13, 96, height);
        // clear the visible screen area
        g.fillRect(0, 13, 96, height);
        int viewPixelX = viewX << 4;
        int viewPixelY = viewY << 3;
        int drawX = ((viewX - tileCol) << 4) + lastCameraX;
        int drawY = ((viewY - tileRow) << 3) + lastCameraY;
        if (drawX > 128) {
            drawX -= 128;
        }
        if (drawY > 64) {
            drawY -= 64;
        }
        // true when the wrapping 128x64 back buffer needs no split along that axis
        boolean noSplitX = !(drawX >= viewPixelX && drawX > 32);
        boolean noSplitY = !(drawY >= viewPixelY && drawY > 12);
        if (noSplitX) {
            if (noSplitY) {
                drawImageAt(g, 0, 13, 96, height, -drawX, 13 - drawY);
                return;
            }
            // For example, with drawY=30 the first 34 rows come from buffer rows 30 to 63 at
            // screen y 13. The remaining 18 rows come from buffer rows 0 to 17, with the image
            // placed at screen y 47.
            int height2 = 64 - drawY;
            drawImageAt(g, 0, 13, 96, height2, -drawX, 13 - drawY);
            drawImageAt(g, 0, 13 + height2, 96, height - height2, -drawX, 13 + height2);
            return;
        }

        if (noSplitY) {
            // For example, with drawX=80 the screen columns 0 to 47 show buffer x 80 to 127.
            // Screen columns 48 to 95 show buffer x 0 to 47, because the image is drawn at x 48.
            int width2 = 128 - drawX;
            drawImageAt(g, 0, 13, width2, height, -drawX, 13 - drawY);
            drawImageAt(g, 0 + width2, 13, 96 - width2, height, 0 + width2, 13 - drawY);
            return;
        }

        // Both axes wrap, so four quadrant copies are needed.
        int width2 = 128 - drawX;
        int height2 = 64 - drawY;
        drawImageAt(g, 0, 13, width2, height2, -drawX, 13 - drawY);
        drawImageAt(g, 0 + width2, 13, 96 - width2, height2, 0 + width2, 13 - drawY);
        drawImageAt(g, 0, 13 + height2, width2, height - height2, -drawX, 13 + height2);
        drawImageAt(g, 0 + width2, 13 + height2, 96 - width2, height - height2, 0 + width2, 13 + height2);
    }

    /**
     * Draws the whole frame image at an offset, with only the clip rectangle visible.
     */
    public static final void drawImageAt(Graphics g, int x, int y, int w, int h, int dx, int dy) {
        g.setClip(x, y, w, h);
        g.drawImage(frameImage, dx, dy, 0);
    }

    /**
     * Indices outside 0 to tileTotal-1 are ignored, so callers can pass cells past the map edge.
     */
    public static final void drawTileAt(int index, int x, int y) {
        if (index >= 0 && index < tileTotal) {
            byte type = cellTypes[index];
            // two flag bits per cell, four cells packed in each byte
            int flags = tileFlips[index >> 2] >> 6 - (index % 4 << 1) & 3;
            // Flag bit 1 moves the tile right by 16 pixels and bit 2 moves it down by 8. The flags
            // are also passed on to drawFrame in sprite slot 19, which loadLevel fills with the
            // tile sheet.
            if ((flags & 1) != 0) {
                x += 16;
            }
            if ((flags & 2) != 0) {
                y += 8;
            }
            sprites[19].drawFrame(type, x, y, flags);
        }
    }

    /**
     * Clamps to zero first and to the far edge second. If the map is narrower than 96 pixels or
     * shorter than 65, the upper bound wins and the result is negative. A map of 20 columns gives
     * a horizontal limit of 20*2*8 - 96 = 224.
     */
    private static void clampCamera(int x, int y) {
        cameraClampX = Math.max(x, 0);
        cameraClampY = Math.max(y, 0);
        cameraClampX = Math.min(cameraClampX, mapWidth * 8 - 96);
        cameraClampY = Math.min(cameraClampY, mapHeight2 * 8 - 65);
    }

    /**
     * Pack "/l" holds four entries per level: cell types, size, packed flags and layer. Level 2
     * uses entries 8 to 11. Each pack must be opened with loadResources before its entries are
     * read and closed afterwards.
     */
    public static final void loadLevel(int level) {
        loadResources("/l", -1);
        cellTypes = getResourceBytes(0 + level * 4 + 0);
        byte[] size = getResourceBytes(0 + level * 4 + 1);
        tileFlips = getResourceBytes(0 + level * 4 + 2);
        // Masking reads the size bytes as unsigned, giving 0 to 255 columns and rows.
        mapCols = size[0] & 0xff;
        mapRows = size[1] & 0xff;
        tileTotal = mapCols * mapRows;
        mapWidth = mapCols * 2;
        mapHeight2 = mapRows * 2;
        boardSize = mapWidth * mapHeight2;
        if (!randomMode) {
            levelScript = getResourceBytes(0 + level * 4 + 3);
        } else {
            levelScript = getResourceBytes(43);
        }
        mapDirty = true;
        finishLoad();
        loadResources("/t", -1);
        // Goes to slot 19, the sheet drawTileAt draws from. It must run while "/t" is open.
        loadSprite(0, 19);
        tileShapes = getResourceBytes(1);
        finishLoad();
    }

    /**
     * Saves the current menu context, then resets the cursor to the first entry. The index is
     * incremented before writing, so after resetMenuStack the first push uses slot 0.
     */
    public static final void pushMenu() {
        stackTop++;
        savedStates[stackTop] = screenState;
        savedScripts[stackTop] = listScript;
        savedCursors[stackTop] = listCursor;
        savedScrolls[stackTop] = listScroll;
        prevListCursor = 1;
        listCursor = 1;
    }

    /**
     * Restores the saved state through changeState. The saved script is reloaded only when
     * screenState then reads 17 or 18. listScroll is restored after the reload because
     * loadMenuScript overwrites it with the cursor.
     */
    public static final void popMenu() {
        changeState(savedStates[stackTop]);
        if (screenState == 17 || screenState == 18) {
            loadMenuScript(savedScripts[stackTop], savedCursors[stackTop]);
        }
        listScroll = savedScrolls[stackTop];
        stackTop--;
    }

    public static final void resetMenuStack() {
        stackTop = -1;
    }

    /**
     * Opens a submenu: saves the current menu on the stack, then shows script scriptNodeSet with
     * the cursor on its first entry.
     */
    private static void openSubmenu(int scriptNodeSet) {
        pushMenu();
        loadMenuScript(scriptNodeSet, 1);
    }

    /**
     * Only the first hidden entries met in order can push the cursor forward. For example, with
     * entries 1 and 2 hidden and a fill of 1, the cursor ends on 3. If entry 1 is visible, a
     * hidden entry 2 leaves the cursor alone.
     */
    private static void loadMenuScript(int scriptIndex, int startCursor) {
        currentScript = menuScripts[scriptIndex];
        listScript = scriptIndex;
        prevListCursor = startCursor;
        listCursor = startCursor;
        rightCommand = currentScript[currentScript.length - 2];
        leftCommand = currentScript[currentScript.length - 1];

        // entries with bit 0x20000 are hidden and not counted
        shownEntries = currentScript.length - 3;
        for (int i = 1; i <= currentScript.length - 3; i++) {
            if ((currentScript[i] & 0x20000) != 0) {
                shownEntries--;
                if (listCursor == i) {
                    listCursor++;
                }
            }
        }

        // Script 1 shows at most 3 rows and every other script at most 7. visibleRows is the
        // smaller of that limit and the visible entry count.
        int maxNodesDisplay;
        if (listScript == 1) {
            maxNodesDisplay = 3;
        } else if (listScript == 2) {
            maxNodesDisplay = 7;
        } else {
            maxNodesDisplay = 7;
        }
        listScroll = listCursor;
        if (shownEntries > maxNodesDisplay) {
            visibleRows = maxNodesDisplay;
        } else {
            visibleRows = shownEntries;
        }
        setLabels(rightCommand, leftCommand);
    }

    /**
     * Succeeds only if every position of expectedKeysA matches typedKeys. On a match the buffer
     * is cleared, and on a mismatch it is left as it is.
     */
    public static final boolean checkKeysA() {
        for (int i = 0; i < expectedKeysA.length; i++) {
            if (expectedKeysA[i] != typedKeys[i]) {
                return false;
            }
        }
        clearInput();
        return true;
    }

    public static final boolean checkKeysB() {
        for (int i = 0; i < expectedKeysB.length; i++) {
            if (expectedKeysB[i] != typedKeys[i]) {
                return false;
            }
        }
        clearInput();
        return true;
    }

    /**
     * Clears as many slots as expectedKeysA has.
     */
    public static final void clearInput() {
        for (int i = 0; i < expectedKeysA.length; i++) {
            typedKeys[i] = -1;
        }
    }

    /**
     * Removes the hidden bit from every element of the chosen script, so all its entries show
     * again.
     */
    private void showAllEntries(int scriptIndex, int start, int end) {
        for (int i = 0; i < menuScripts[scriptIndex].length; i++) {
            menuScripts[scriptIndex][i] &= ~0x20000;
        }
    }

    /**
     * For each object i, attribute 4 gives a group size. Attribute 6 is set to 1 on i and on the
     * groupSize objects after it. For example, i=2 with size 3 marks objects 2 to 5.
     */
    private void completeAllGoals() {
        for (int i = 0; i < goalCount; i++) {
            int groupSize = getGoalField(i, 4);
            for (int j = i + 1; j < i + groupSize + 1; j++) {
                setGoalField(j, 6, 1);
            }
            setGoalField(i, 6, 1);
        }
    }

    /**
     * Draws the title and one row per visible entry, starting at listScroll. Hidden entries are
     * skipped without using up a row. The x position depends on anchor: 8 gives 66, 4 gives 30,
     * and anything else gives the centre, 48.
     */
    private static void drawMenuEntries(Graphics g, int anchor) {
        BitmapFont.graphics = g;
        if (currentScript[0] != 0) {
            if (screenState == 18) {
                menuFont.setPaletteIndex(0);
            } else {
                menuFont.setPaletteIndex(1);
            }
            menuFont.wrapText(getText(currentScript[0] & 0xffff).toUpperCase().getBytes(), 90);
            int titleY = 15;
            if (screenState == 18) {
                // In these banner layouts the list sits 8 to 10 pixels lower, so the title moves
                // down 10 to match.
                if (listScript == 5 || listScript == 4) {
                    titleY += 10;
                }
            } else if (listScript == 4) {
                titleY += 10;
            }
            menuFont.drawLines(getText(currentScript[0] & 0xffff).toUpperCase().getBytes(), BitmapFont.lineBreaks, 48, titleY, 0, -1, 3);
        }
        int height = 8;
        int margin = 4;
        int x = (anchor == 8) ? 66 : (anchor == 4) ? 30 : 48;
        int anchorFlags = anchor | 2;
        // Centres the list around y=45, then shifts it per layout. For example, 3 rows with banner
        // 1 outside state 18 give 45 - 12 - 4 + 8 = 37.
        int y = 45 - visibleRows * height / 2 - margin;
        if (screenState == 18) {
            if (listScript == 5 || listScript == 4) {
                y += 8;
            }
        } else if (listScript == 2) {
            y -= 5;
        } else if (listScript == 1) {
            y += 8;
        } else {
            y += 10;
        }

        menuFont.setPaletteIndex(1);
        int rowY = y;
        // Frame 25 above and frame 26 below the list are shown only when there are more entries
        // than rows.
        if (shownEntries > visibleRows) {
            sprites[12].drawFrame(25, 48, rowY - height + 1, 33);
        }

        int node = listScroll;
        for (int row = 0; row < visibleRows && node < currentScript.length - 2; row++, node++) {
            int entry;
            for (entry = currentScript[node]; (entry & 0x20000) != 0; entry = currentScript[node]) {
                node++;
            }

            if (screenState == 18) {
                menuFont.setPaletteIndex(0);
            } else {
                menuFont.setPaletteIndex(1);
            }

            // the sound entry shows its on/off state
            int suffix = 0;
            // Only an entry whose whole value is 18 gets the on/off suffix: text 7 when sound is
            // on, text 8 when it is off. Every other entry gets text 0.
            if (entry == 18) {
                if (soundOff == 0) {
                    suffix = 7;
                } else {
                    suffix = 8;
                }
            }
            menuFont.drawString((getText(entry & 0xffff) + " " + getText(suffix)).toUpperCase(), x, rowY, anchorFlags);
            rowY += height;
        }

        if (shownEntries > visibleRows) {
            sprites[12].drawFrame(26, 48, rowY + 1, 17);
        }

        BitmapFont.graphics = screenGraphics;
    }

    /**
     * Must use the same y layout as drawMenuEntries so that the highlighted line, in palette 2,
     * lands exactly on its row.
     */
    private static void drawMenuCursor(Graphics g, int anchor) {
        int height = 8;
        int margin = 4;
        int x = (anchor == 8) ? 66 : (anchor == 4) ? 30 : 48;
        BitmapFont.graphics = g;
        int anchorFlags = anchor | 2;
        int y = 45 - visibleRows * height / 2 - margin;
        if (screenState == 18) {
            if (listScript == 5 || listScript == 4) {
                y += 8;
            }
        } else if (listScript == 2) {
            y -= 5;
        } else if (listScript == 1) {
            y += 8;
        } else {
            y += 10;
        }

        int rowY = y;

        // One-shot: the first draw after the flag is set puts the cursor on entry 2 for these
        // banners.
        if (soundOn) {
            soundOn = false;
            if (screenState == 18) {
                if (listScript == 5 || listScript == 4) {
                    listCursor = 2;
                }
            } else if (listScript == 4) {
                listCursor = 2;
            }
        }

        int node = listScroll;
        int row = 0;
        // Finds the cursor's row by counting visible entries from listScroll. If the cursor is not
        // within visibleRows rows, the loop stops at the last row.
        while (row < visibleRows) {
            for (int entry = currentScript[node]; (entry & 0x20000) != 0; entry = currentScript[node]) {
                node++;
            }
            if (node == listCursor) {
                break;
            }
            rowY += height;
            row++;
            node++;
        }
        menuFont.setPaletteIndex(2);

        int entry = currentScript[listCursor];
        int suffix = 0;
        if (entry == 18) {
            if (soundOff == 0) {
                suffix = 7;
            } else {
                suffix = 8;
            }
        }
        menuFont.drawString((getText(entry & 0xffff) + " " + getText(suffix)).toUpperCase(), x, rowY, anchorFlags);

        BitmapFont.graphics = screenGraphics;
    }

    /**
     * Bits 0x404 of keyState move the cursor up and bits 0x900 move it down. Both skip entries
     * marked 0x20000 or 0x80000 and wrap between 1 and length-3. In the same call, the key bits
     * for the two side commands are checked afterwards.
     */
    private static void handleMenuKeys() {
        if ((keyState & 0x404) != 0) {

            prevListCursor = listCursor;

            do {
                listCursor--;
                if (listCursor <= 0) {
                    listCursor = currentScript.length - 3;
                }
            } while ((currentScript[listCursor] & 0xa0000) != 0);

            // Moving above the first shown row scrolls up to the cursor. Wrapping to the bottom
            // sets listScroll so that the cursor is the last of visibleRows rows.
            if (listCursor < listScroll) {
                listScroll = listCursor;
            } else if (listCursor > prevListCursor) {
                // wrapped to the end: scroll so the cursor is the last visible row
                listScroll = listCursor;
                for (int i = visibleRows - 1; i > 0; i--) {
                    if ((currentScript[listScroll] & 0x20000) != 0) {
                        listScroll--;
                    }
                    listScroll--;
                }
            }

            needsRedraw = true;

        } else if ((keyState & 0x900) != 0) {

            prevListCursor = listCursor;

            do {
                listCursor++;
                if (listCursor > currentScript.length - 3) {
                    listCursor = 1;
                }
            } while ((currentScript[listCursor] & 0xa0000) != 0);

            // Wrapping to the top scrolls to the cursor. Otherwise it finds the scroll that would
            // make the cursor the last shown row and moves listScroll forward only, never back.
            if (listCursor < prevListCursor) {
                listScroll = listCursor;
            } else {
                int startPreview = listCursor;
                int advanceNodes = visibleRows - 1;
                for (; advanceNodes > 0 && startPreview > 0; startPreview--, advanceNodes--) {
                    if ((currentScript[startPreview] & 0x20000) != 0) {
                        startPreview--;
                    }
                }

                if (startPreview > listScroll) {
                    listScroll = startPreview;
                }
            }

            needsRedraw = true;
        }

        // 0x408000 runs the first side command, rightCommand. 0x810000 and 0x14020 both run leftCommand.
        if ((keyState & 0x408000) != 0) {
            handleCommand(rightCommand);
            needsRedraw = true;
            return;
        }
        if ((keyState & 0x810000) != 0) {
            handleCommand(leftCommand);
            needsRedraw = true;
            return;
        }
        if ((keyState & 0x14020) != 0) {
            handleCommand(leftCommand);
            needsRedraw = true;
        }
    }

    public static final void returnToMenu() {
        loadStep = 0;
        changeState(9);
    }

    /**
     * Only the low 16 bits pick the action, so flag bits in menu entries do not change the
     * command.
     */
    private static void handleCommand(int command) {
        int id;
        switch (id = command & 0xffff) {
            case 1:
                mapDirty = true;
                holdKeys(2);
                popMenu();
                return;
            case 3:
                // Runs the entry under the cursor. For example, selecting an entry whose low bits
                // are 18 toggles sound.
                handleCommand(currentScript[listCursor]);
                return;
            case 5:
                if (listScript == 0) {
                    changeState(2);
                    return;
                }
                if (listScript == 4) {
                    changeState(-1);
                    return;
                }
                if (listScript == 5) {
                    returnToMenu();
                    return;
                }
                break;
            case 6:
                // When there is no outer menu to return to, banner 0 goes to state 2. Any other
                // banner pops back to the menu that opened it.
                if (listScript == 0) {
                    changeState(2);
                    return;
                }
                popMenu();
                return;
            case 9:
                stopAllSounds();
                // Sets currentLevel to savedLevel and saves it before state 8 starts the level.
                // Like New game (11) it clears randomMode, so a random city played before does
                // not carry over.
                randomMode = false;
                currentLevel = savedLevel;
                saveProgress(true);
                changeState(8);
                return;
            case 10:
                stopAllSounds();
                openSubmenu(5);
                // Set after openSubmenu, because that call puts the cursor on entry 1.
                listCursor = 2;
                return;
            case 11:
                randomMode = false;
                openSubmenu(2);
                return;
            case 12:
                stopAllSounds();
                randomMode = true;
                currentLevel = randomDigit();
                System.out.println("m_nCurrentLevel " + currentLevel);
                changeState(8);
                return;
            case 15:
                changeState(23);
                return;
            case 16:
                changeState(25);
                return;
            case 17:
                stopAllSounds();
                popMenu();
                changeState(STATE_GAME);
                return;
            case 18:
                if (soundOff == 0) {
                    soundOff = 1;
                } else {
                    soundOff = 0;
                }
                // In state 18, turning sound back on plays sound 4 and raises soundReenabled.
                // Turning it off there leaves the sounds that are already playing alone. In other
                // states, sound 0 plays on enable and all sounds stop on disable.
                if (screenState == 18) {
                    if (soundOff == 0) {
                        stopAllSounds();
                        playSound(4, 1);
                        soundReenabled = true;
                        return;
                    }
                    break;
                }
                if (soundOff == 0) {
                    playSound(0, 1);
                    return;
                }
                stopAllSounds();
                return;
            case 19:
                changeState(24);
                return;
            case 20:
                openSubmenu(4);
                listCursor = 2;
                return;
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
                // Ids 58 to 67 map to levels 0 to 9. For example, 61 starts level 3.
                currentLevel = id - 58;
                changeState(8);
                stopAllSounds();
                return;
            // Advances to the next level. After level 9, or in random mode, it returns to the menu
            // instead.
            case 512:
                if (randomMode) {
                    stopAllSounds();
                    popMenu();
                    returnToMenu();
                    return;
                }
                if (currentLevel == 9) {
                    stopAllSounds();
                    popMenu();
                    returnToMenu();
                    return;
                }
                currentLevel++;
                stopAllSounds();
                popMenu();
                changeState(8);
                break;
            default:
                break;
        }
    }

    /**
     * Uses a new Random on every call and folds negatives to positive, so the normal result is 0
     * to 9.
     */
    private static int randomDigit() {
        int value;
        value = new Random().nextInt();
        if (value < 0) {
            value = -value;
        }
        return value % 10;
    }

    /**
     * Fills the 96x65 screen with black, then draws frame 0 of sprite slot 20 at x 48, y 0.
     */
    private static void drawBackdrop(Graphics g) {
        BitmapFont.graphics = g;
        g.setClip(0, 0, 96, 65);
        g.setColor(0);
        g.fillRect(0, 0, 96, 65);
        sprites[20].drawFrame(0, 48, 0, 0);
    }

    private static void updateListMenu() {
        handleMenuKeys();
    }

    /**
     * In state 18 the menu is drawn over the live level view inside a white box with a black
     * border. Otherwise it is drawn over the backdrop, or over plain black for banners 2 and 4.
     */
    private static void drawListMenu(Graphics graphics) {
        if (screenState == 18) {
            drawViewport(graphics);
            drawStatusBar(graphics);
            graphics.setColor(0xffffff);
            graphics.fillRect(0, -12, 95, 90);
            graphics.setColor(0);
            graphics.drawRect(0, -12, 95, 90);
            drawMenuEntries(graphics, 1);
            drawMenuCursor(graphics, 1);
            paintHud(graphics);
            return;
        }
        if (listScript != 2 && listScript != 4) {
            drawBackdrop(graphics);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 96, 65);
        }
        drawMenuEntries(graphics, 1);
        drawMenuCursor(graphics, 1);
        // Runs after the menu is drawn, so outside state 18 the labels passed to setLabels are 0
        // and 3 each frame, whatever the script's rightCommand/leftCommand were.
        setLabels(0, 3);
        paintHud(graphics);
    }

    /**
     * Returns min if value is below it, max if value is above it, and value otherwise. It assumes
     * min <= max.
     */
    public static final int clampValue(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Opens and closes pack "/s" for each sound. Entry i becomes sounds[i].
     */
    public static final void loadSound(int index) {
        loadResources("/s", -1);
        sounds[index] = new Sound(getResourceBytes(index), 1);
        finishLoad();
    }

    public static final void loadAllSounds() {
        // Loads nine sounds, 0 to 8; playSound and stopAllSounds assume all nine are present.
        for (int i = 0; i < 9; i++) {
            loadSound(i);
        }
    }

    public static final void playSound(int index, int loops) {
        // While sound is off, play requests are dropped rather than queued.
        if (soundOff == 1) {
            return;
        }
        sounds[index].play(loops);
    }

    public static final void stopSound(int index) {
        sounds[index].stop();
    }

    /**
     * Stops all nine sounds whether sound is on or off.
     */
    public static final void stopAllSounds() {
        for (int i = 0; i < 9; i++) {
            stopSound(i);
        }
    }

    /**
     * Must run while a resource pack is open. After loading, the raw resource entry is released
     * with clearResource. Only slots 0 to 8 and 15 also get computeFrameSizes().
     */
    public static final void loadSprite(int resID, int dest) {
        sprites[dest] = new BitmapFont();
        sprites[dest].load(getResourceBytes(resID));
        if ((dest == 0) || (dest == 1) || (dest == 2) || (dest == 3) || (dest == 4) || (dest == 5) || ((dest == 6) || (dest == 15)) || ((dest == 7) || (dest == 8))) {
            sprites[dest].computeFrameSizes();
        }
        clearResource(resID);
    }

    /*
     * Runs a small full-screen game through one canvas that holds all shared state in static fields.
     * run() loops until screenState becomes -1: each pass folds buffered key events into keysHeld and
     * keyState, calls updateState, then repaints and waits for the paint before pacing the frame to at
     * least 66 ms. paint() chooses a screen from screenState, which changeState sets, and ends with the
     * soft-key bar drawn by paintHud. Packed resource blocks are loaded into resourceBlocks, and text is
     * cut from textBytes using the end offsets in textEnds. updateCamera keeps an 8x8 window of
     * tiles, 16 by 8 pixels each, redrawing only the edges it scrolled past and the area collected by
     * markDirtyArea.
     */
	/**
	 * These four masks equal what keyToBit returns for codes 1 to 4, so they can be tested
	 * directly against keysHeld or keyState.
	 */
	public static int keyUpBit = 1024;
	public static int keyDownBit = 2048;
	public static int keyLeftBit = 4096;
	public static int keyRightBit = 8192;
	public static int score;
	public static int targetX;
	public static int targetY;
	public static int levelTimer;
	/**
	 * Handshake with run(): it is false while updateState runs and set just before repaint, and
	 * paint clears it, so each update is painted at most once.
	 */
	public static boolean paintRequested;
	public static int scrollX;
	public static int scrollY;

	public static int probeX;
	public static int probeY;
	public static int hoverLabel;
	public static int titleSelection;
	public static int menuCount;
	public static int menuOffset;
	public static int textScroll;
	public static int textLines;
	public static int bonusCount;

	public static boolean showHints;
	public static int resumeFlag;
	public static int scrollPosition;
	/**
	 * keysHeld holds keys down as of the last updateKeys, and keyState holds only the keys that
	 * went down since the previous frame.
	 */
	public static int keysHeld;
	/**
	 * Pending masks are filled by the platform key callbacks and emptied once per frame by
	 * updateKeys.
	 */
	private static int pendingKeysDown;
	public static boolean redrawNeeded;
	/**
	 * Dirty tile rectangle, with right and bottom exclusive; -100 in every edge means nothing is
	 * dirty.
	 */
	public static int dirtyLeft;
	public static int dirtyTop;
	public static int dirtyRight;
	public static int dirtyBottom;
	public static boolean paintFlag;

	/**
	 * Cell indices step by mapWidth+1 per row and by 1-mapWidth per column from the base cell;
	 * only non-negative indices are recorded, and nothing is recorded unless register is set.
	 */
	public static final void markTiles(int tileType, int x, int y, int cols, int rows, boolean register) {
		int startCol = 0;
		int startRow = 0;
		int endCol = cols;
		int endRow = rows;
		int base = pixelToIndex(x, y);

		// Negative sizes extend the area backwards from the base cell
		if (endCol < 0) {
			// For cols = -2 the loop covers columns -1 and 0, which is two cells ending at the
			// base, just as cols = 2 covers 0 and 1.
			startCol = cols + 1;
			endCol = 1;
		}

		if (endRow < 0) {
			startRow = rows + 1;
			endRow = 1;
		}

		for (int col = startCol; col < endCol; col++) {
			for (int row = startRow; row < endRow; row++) {
				if (base + row * (mapWidth + 1) + col * (1 - mapWidth) >= 0 && register) {
					// The cell goes to zones[zoneCount], so that actor must exist before the
					// call.
					zones[zoneCount].insertCell((short) (base + row * (mapWidth + 1) + col * (1 - mapWidth)));
					// cellMarks uses three shorts per slot at half the cell index, and the first
					// of them records which actor owns the cell.
					cellMarks[(base + row * (mapWidth + 1) + col * (1 - mapWidth) >> 1) * 3] = (short) zoneCount;
				}
			}
		}
	}

	/**
	 * Each triggered block is activated with a direction picked from its kind: 1 gives 1, 2 gives
	 * 3, 3 gives 2, and any other kind gives 0.
	 */
	public static final void initAreas() {
		for (int i = 0; i < zoneCount; i++) {
			if (zones[i].checkRoadLinked()) {
				int direction = 0;

				switch (zones[i].category) {
					case 1:
						direction = 1;
						break;

					case 2:
						direction = 3;
						break;

					case 3:
						direction = 2;
						break;

					default:
						break;
				}

				applyBlockInfluence(i, direction, 1);
			}
		}
	}

	public static final void clearKeyState() {
		keysHeld = 0;
		keyState = 0;
		prevKeysHeld = 0;
		pendingKeysDown = 0;
		pendingKeysUp = 0;
	}

	/**
	 * Clears key state like clearKeyState and also sets holdFrames, during which presses and
	 * repeats are dropped until updateKeys counts it down to zero.
	 */
	public static final void holdKeys(int frames) {
		holdFrames = frames;
		keysHeld = 0;
		keyState = 0;
		prevKeysHeld = 0;
		pendingKeysDown = 0;
		pendingKeysUp = 0;
	}

	private void handleKey(int key) {
		// Only the digit keys 0, 1, 2, 3, 4 and 6 are appended to the sequence, and any other key
		// clears it.
		if (key == '1' || key == '2' || key == '4' || key == '6' || key == '3' || key == '0') {
			if (key == '*') {
				clearInput();
			} else {
				for (int i = 0; i < expectedKeysA.length; i++) {
					// Slots holding -1 are empty, so each accepted key fills the first free slot.
					if (typedKeys[i] == -1) {
						typedKeys[i] = key;
						break;
					}
				}
			}
		} else {
			clearInput();
		}

		// The sequence is checked only once its last slot is filled, first against checkKeysA and
		// then against checkKeysB.
		if (typedKeys[typedKeys.length - 1] != -1) {
			if (checkKeysA()) {
				showAllEntries(2, 3, 10);

				if (screenState != 18 && listScript == 2) {
					loadMenuScript(2, 1);
					return;
				}
			} else if (checkKeysB()) {
				completeAllGoals();
			}
		}
	}

	public final void keyPressed(int key) {
		// The key sequence is tracked even while holdFrames blocks normal input.
		handleKey(key);

		if (holdFrames > 0) {
			return;
		}

		// The key masks are shared with updateKeys on the game thread, so they change under its
		// lock.
		synchronized (GameCanvas.class) {
			pendingKeysDown |= keyToBit(key);
		}
	}

	public final void keyRepeated(int key) {
		if (holdFrames > 0) {
			return;
		}

		// The key masks are shared with updateKeys on the game thread, so they change under its
		// lock.
		synchronized (GameCanvas.class) {
			pendingKeysDown |= keyToBit(key);
		}
	}

	public final void keyReleased(int key) {
		// Releases are always honoured, even during a hold, so no key stays stuck in keysHeld.
		synchronized (GameCanvas.class) {
			pendingKeysUp |= keyToBit(key);
			keysHeld &= ~pendingKeysUp;
		}
	}

	// Maps a key code (sign ignored) to its bit in the key state masks
	private static int keyToBit(int key) {
		if (key < 0) {
			key = -key;
		}

		// ASCII '0' to '9' map to bits 1 through 512 in order, '*' and '#' map to 262144 and
		// 524288, and unknown codes return 0, which sets no bit.
		switch (key) {
			case -11: return 4194304;
			case -8: return 8388608;

			case 1: return 1024;
			case 2: return 2048;
			case 3: return 4096;
			case 4: return 8192;
			case 5: return 16384;
			case 6: return 65536;
			case 7: return 32768;
			case 10: return 1048576;
			case 11: return 2097152;

			case 35: return 524288;
			case 42: return 262144;
			case 48: return 1;
			case 49: return 2;
			case 50: return 4;
			case 51: return 8;
			case 52: return 16;
			case 53: return 32;
			case 54: return 64;
			case 55: return 128;
			case 56: return 256;
			case 57: return 512;

			case 255: return 131072;

			default: return 0;
		}
	}

	public static final synchronized void updateKeys() {
		if (holdFrames > 0) {
			holdFrames--;
		}

		// pendingKeysUp keeps only keys that were also pressed this frame. If key 5 goes down and
		// up between frames, it reads as held and newly pressed now (16384) and is cleared on the
		// next call.
		keysHeld &= ~pendingKeysUp;
		keysHeld |= pendingKeysDown;
		pendingKeysUp &= pendingKeysDown;
		pendingKeysDown = 0;

		// The newly pressed bits are the keys held now that were not held on the previous call.
		keyState = keysHeld & ~prevKeysHeld;
		prevKeysHeld = keysHeld;
	}

	/**
	 * The stream holds a 2-byte little-endian count, then that many 4-byte little-endian offsets,
	 * then the blocks back to back. Bit i of flagMask selects block i to keep in memory, and
	 * unselected blocks are skipped.
	 */
	public static final void loadResources(String filename, int flagMask) {
		try {
			final DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(filename));

			resourceCount = stream.read() & 0xFF;
			resourceCount += (stream.read() & 0xFF) << 8;
			resourceOffsets = new int[resourceCount];

			for (int i = 0; i < resourceCount; i++) {
				resourceOffsets[i] = stream.read() & 0xFF;
				resourceOffsets[i] += (stream.read() & 0xFF) << 8;
				resourceOffsets[i] += (stream.read() & 0xFF) << 16;
				resourceOffsets[i] += (stream.read() & 0xFF) << 24;
			}

			resourceBlocks = new byte[resourceCount][];

			// The last offset only marks the end, so block i runs to offset i+1. Offsets 0, 40,
			// 40, 100 give a 40-byte block, an empty block left null, and a 60-byte block.
			for (int i = 0; i < resourceCount - 1; i++) {
				final int size = resourceOffsets[i + 1] - resourceOffsets[i];

				if (size > 0) {
					if ((flagMask & (1 << i)) != 0) {
						resourceBlocks[i] = new byte[size];
						stream.readFully(resourceBlocks[i]);
					} else {
						stream.skipBytes(size);
					}
				}
			}

			stream.close();
		} catch (Exception e) {
			// On any error the fields keep whatever was set before the failure.
			return;
		}
	}

	public static final void finishLoad() {
		resourceOffsets = null;
		resourceBlocks = null;
		resourceCount = 0;
		// Drops every loaded block so a following gc() can reclaim it; getResourceBytes must not
		// be called again until the next loadResources.
		System.gc();
	}

	public static final byte[] getResourceBytes(int index) {
		return resourceBlocks[index];
	}

	public static final void clearResource(int index) {
		resourceBlocks[index] = null;
	}

	/**
	 * For each segment, textEnds[resId] holds the position just past that segment's terminator,
	 * which getTextSegment uses to slice textBytes[resId].
	 */
	public static final void setStringTable(int resId, byte[] data, byte[] indices) {
		textBytes[resId] = data;

		if (indices == null) {
			// Without an index table, each zero byte ends a string
			int count = 0;

			for (int i = 0; i < textBytes[resId].length; i++) {
				if (textBytes[resId][i] == 0) {
					count++;
				}
			}

			textEnds[resId] = new short[count];
			int index = 0;

			for (int i = 0; i < textBytes[resId].length; i++) {
				if (textBytes[resId][i] == 0) {
					textEnds[resId][index++] = (short) (i + 1);
				}
			}
		} else {
			// An index table starts with a 2-byte little-endian count followed by that many 2-byte
			// little-endian end offsets.
			int count = (indices[0] & 0xFF) | ((indices[1] & 0xFF) << 8);
			textEnds[resId] = new short[count];
			int pos = 2;

			for (int i = 0; i < count; i++) {
				textEnds[resId][i] = (short) ((indices[pos++] & 0xFF) + ((indices[pos++] & 0xFF) << 8));
			}
		}
	}

	public static final String getText(int id) {
		return getTextSegment(0, id);
	}

	public static final String getTextSegment(int resId, int segmentId) {
		if (segmentId < 0 || segmentId >= textEnds[resId].length) {
			return "";
		}

		// A segment starts where the previous one ended, and the -1 drops its terminator. For data
		// "AB\0C\0" the ends are 3 and 5, so segment 1 starts at 3 with length 1, giving "C".
		final int start = segmentId == 0 ? 0 : textEnds[resId][segmentId - 1] & 0xFFFF;
		final int length = (textEnds[resId][segmentId] & 0xFFFF) - start - 1;

		if (length == 0) {
			return "";
		}

		return new String(textBytes[resId], start, length);
	}

	/**
	 * The right id is the first parameter, and a redraw is flagged only when either label changes.
	 */
	public static final void setLabels(int rightId, int leftId) {
		if (leftLabelId == leftId && rightLabelId == rightId) {
			return;
		}

		leftLabelId = leftId;
		rightLabelId = rightId;
		needsRedraw = true;
	}

	public static final void paintHud(Graphics g) {
		// With a font renderer present the bar is redrawn on every call, whatever needsRedraw
		// says.
		if (fontRenderer != null) {
			needsRedraw = true;
		}

		if (!needsRedraw) {
			return;
		}

		BitmapFont.graphics = g;

		// Labels 21 on the left or 25 on the right, and 3 or 1 when sprites[21] is loaded, are
		// drawn as sprite frames instead of text.
		if (leftLabelId != 21 && rightLabelId != 25) {
			if ((leftLabelId != 3 && rightLabelId != 1) || sprites[21] == null) {
				// The bar background is filled only in states outside this list.
				if (screenState != 2 && screenState != 0 && screenState != 1 && screenState != 8 && screenState != 9 && screenState != 17 && screenState != 22 && screenState != 23 && screenState != 24 && screenState != 25 && screenState != 26) {
					g.setClip(0, 57, 96, 8);
					g.setColor(BLUE);
					g.fillRect(0, 57, 96, 8);
				}

				if (screenState == 22 || screenState == 17 || screenState == 23 || screenState == 24 || screenState == 25 || screenState == 26) {
					fontRenderer.setPaletteIndex(1);
				} else {
					fontRenderer.setPaletteIndex(0);
				}

				if (leftLabelId != 0) {
					// Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, placing the labels in
					// the corners of the bar that ends at y 65.
					fontRenderer.drawString(getText(leftLabelId), 2, 65, 36);
				}

				if (rightLabelId != 0) {
					fontRenderer.drawString(getText(rightLabelId), 94, 65, 40);
				}

				// Only the text path clears needsRedraw and restores the full-screen clip; the
				// sprite paths repaint on every call.
				needsRedraw = false;
				BitmapFont.graphics = screenGraphics;
				g.setClip(0, 0, 96, 65);
			} else {
				if (leftLabelId == 3) {
					sprites[21].drawFrame(0, 1, 57, 40);
				}

				if (rightLabelId == 1) {
					sprites[21].drawFrame(1, 86, 57, 36);
					return;
				}
			}
		} else {
			g.setClip(0, 57, 96, 8);
			sprites[12].drawFrame(23, 0, 60, 40);

			if (rightLabelId == 25) {
				sprites[12].drawFrame(24, 90, 57, 36);
				return;
			}

			if (rightLabelId == 4) {
				sprites[21].drawFrame(1, 86, 57, 36);
				return;
			}
		}
	}

	public final void paint(Graphics g) {
		// Skips paints not requested by run() after an update, such as system repaints.
		if (!paintRequested) {
			return;
		}

		paintRequested = false;
		screenGraphics = g;
		BitmapFont.graphics = g;

		// needsRepaint is set by showNotify, so these states restart sound 0 when the canvas is
		// shown again.
		if (needsRepaint) {
			if (screenState == 2 || screenState == 23 || screenState == 24 || screenState == 17) {
				playSound(0, 1);
			}
		}

		if (paintFlag) {
			paintFlag = false;
		}

		needsRepaint = false;

		// screenState is the current screen state set by changeState; each case draws its screen and
		// sets the soft-key labels it needs.
		switch (screenState) {
			case 0: {
				setLabels(0, 0);
				drawBootScreen(g);
				break;
			}

			case 1:
			case 8:
			case 9: {
				setLabels(0, 0);
				drawLoading(g);

				goalChild = 0;
				break;
			}

			case 2: {
				drawTitleScreen(g);
				break;
			}

			case 16:
				drawGoalsPanel(g);
				break;

			case 26: {
				if (redrawNeeded) {
					drawNextLevelPrompt(g);
					redrawNeeded = false;
				}
				break;
			}

			case 24:
				setLabels(1, 3);
				drawSoundOption(g);
				break;

			case 7:
				drawAdvisor(g);
				break;

			case 21: {
				drawDemolishPrompt(g);
				paintHud(g);
				break;
			}

			case 20: {
				drawStatusBar(g);

				drawBuildingInfo(g);

				setLabels(0, 22);

				paintHud(g);
				break;
			}

			case STATE_GAME: {
				drawViewportFrame(g);

				if (controlMode == 1) {
					setLabels(0, 0);
				} else {
					if (selectedItem != -1) {
						setLabels(4, 21);
					} else if (goalsPending) {
						setLabels(25, 21);
					} else {
						setLabels(0, 21);
					}
				}

				// A pending click is passed to highlightEffectAt before the overlays are drawn.
				if (hoverLabel != 0) {
					highlightEffectAt(probeX, probeY);
				}

				drawTutorialMarker(g);

				if (controlMode == 1) {
					drawCursor(g);
				} else if (controlMode == 2) {
					drawRoadArrows(g);
				}

				if (tutorialActive) {
					drawArrowHints(g);
				}

				drawPointer(g);

				drawStatusBar(g);
				break;
			}

			case 23:
				setLabels(1, 0);
				drawCredits(g);
				break;

			case 5: {
				drawViewportFrame(g);
				drawPanel(48, 10, 48 + 28, 10 + 12, panelTextId, g);

				setLabels(0, 22);

				drawStatusBar(g);
				break;
			}

			case 10: {
				drawViewportFrame(g);
				drawPanel(48, 32, 48 + 48, 21, 347, g);

				drawSoundPrompt(g);
				break;
			}

			case 25:
				setLabels(1, 0);
				drawHelpPage(g);
				paintHud(g);
				break;

			case 17:
			case 18:
				drawListMenu(g);

				if (screenState == 18) {
					drawStatusBar(g);
				}

				if (listScript == 2 || listScript == 4) {
					setLabels(1, 3);
				}
				break;

			case 22:
				if (redrawNeeded) {
					setLabels(0, 3);
					drawSoundPrompt(g);
					redrawNeeded = false;
				}
				break;

			case 11:
				drawBuildMenu(g);
				break;

			default:
				break;
		}

		// States 20 and 21 draw the bar themselves.
		if (screenState != 20 && screenState != 21) {
			paintHud(g);
		}

		if (justShown) {
			justShown = false;
		}
	}

	public static final void drawBuildingInfo(Graphics g) {
		drawMessageBox(g, 0);
	}

	public static final void drawDemolishPrompt(Graphics g) {
		if (justShown) {
			drawStatusBar(g);
			yesSelected = false;
		}

		drawMessageBox(g, 1);
	}

	public static final void drawViewportFrame(Graphics g) {
		drawViewport(g);
		// Later drawing is clipped below the 13-pixel top strip.
		g.setClip(0, 13, 96, 52);
	}

	public static final void drawMenuBackground(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, 96, 65);
	}

	/**
	 * Marks both the bar and the screen for redraw, then runs setup that depends on the new state
	 * and, for timing, on the previous one.
	 */
	public static final void changeState(int state) {
		needsRedraw = true;
		loadStep = 0;

		final int previous = screenState;
		screenState = state;

		redrawNeeded = true;

		switch (state) {
			case 7: {
				titleSelection = 0;

				playSound(1, 1);
				return;
			}

			case 18:
				// Time spent in state 18 or 11 after leaving state 4 is measured from lastTick and
				// added to pausedTotal and tickStart on the way back to 4.
				if (previous == STATE_GAME) {
					lastTick = System.currentTimeMillis();
					return;
				}
				break;

			case STATE_GAME: {
				if (previous == 18) {
					pausedTime = System.currentTimeMillis() - lastTick;

					pausedTotal += pausedTime;
					tickStart += pausedTime;
					return;
				}

				if (previous == 11) {
					pausedTime = System.currentTimeMillis() - lastTick;

					pausedTotal += pausedTime;
					tickStart += pausedTime;
					return;
				}
				break;
			}

			case 8: {
				// Unless randomMode is set, the reached level is stored as savedLevel, bestLevel
				// is raised to it if higher, and both are written to the record store.
				if (!randomMode) {
					savedLevel = currentLevel;

					if (savedLevel > bestLevel) {
						bestLevel = savedLevel;
					}

					saveProgress(true);
					menuScripts[1][1] &= ~0x20000;
					menuScripts[2][currentLevel + 1] &= ~0x20000;
					menuScripts[3][2] |= 0x20000;
				} else {
					menuScripts[3][2] |= 0x20000;
				}

				goalsPending = true;
				return;
			}

			case 11: {
				openBuildMenu();

				if (previous == STATE_GAME) {
					lastTick = System.currentTimeMillis();
				}

				// Bit 0x20000 of menuPages[8][1] is set on level 0, or when the tile under the
				// cursor has one of the listed indices or is a digit tile, and cleared otherwise.
				if (currentLevel == 0) {
					menuPages[8][1] |= 0x20000;
				} else {
					menuPages[8][1] &= ~0x20000;

					final short tile = stripFlags(tileData[cursorCell >> 1]);
					final int tileIndex = codeToIndex(tile);

					if (tileIndex == 25 || tileIndex == 24 || tileIndex == 7 || tileIndex == 20 || tileIndex == 5 || tileIndex == 16 || tileIndex == 31 || isRoadCode(tile)) {
						menuPages[8][1] |= 0x20000;
					} else {
						menuPages[8][1] &= ~0x20000;
					}
				}
				return;
			}

			case 25:
				scrollPosition = 0;

				resetHelpScroll();
				return;

			case 23:
				buildCreditsText();
				break;

			case 2: {
				playSound(0, 1);
				return;
			}

			case 16:
				goalPage = 0;
				return;

			case 20: {
				short tile = stripFlags(tileData[pixelToIndex(cursorX, cursorY) >> 1]);

				int tileIndex = codeToIndex(tile);

				// These checks run in order, so a tile matching several kinds gets the last match:
				// kind C 2, then kind B 1, then kind A 3.
				if (isIndustrialTile(tile)) {
					tileIndex = 3;
				}

				if (isResidentialTile(tile)) {
					tileIndex = 1;
				}

				if (isCommercialTile(tile)) {
					tileIndex = 2;
				}

				addGoalProgress(4, tileIndex, 1, true);

				if (tutorialActive && getTutorialField(0) == 7 && getTutorialField(2) == tileIndex) {
					runTutorialCommand(0);
					return;
				}
				break;
			}

			default:
				break;
		}
	}

	public final void run() {
		// Runs at most about 15 frames a second until some state sets screenState to -1, then
		// destroys the app.
		while (screenState != -1) {
			long start = System.currentTimeMillis();
			Thread.yield();
			updateKeys();

			try {
				paintRequested = false;
				updateState();
				paintRequested = true;
				repaint();
				// serviceRepaints waits for the pending paint, so drawing finishes before the next
				// update starts.
				serviceRepaints();

				frameNumber++;
			} catch (Exception e) {
				// An exception ends only the current frame, and the loop goes on.
				e.printStackTrace();
			}

			// Wait until at least 66 ms have passed since the frame began
			long elapsed;

			do {
				elapsed = System.currentTimeMillis() - start;
				Thread.yield();
			} while (elapsed >= 0 && elapsed < 66);
		}

		GloftMENY.instance.destroyApp(true);
	}

	public final void hideNotify() {
		// Prevents keys that were down when the canvas was hidden from staying set on return.
		clearKeyState();
	}

	public final void showNotify() {
		justShown = true;
		redrawHeader = true;
		redrawNeeded = true;

		if (screenState == 22) {
			resumeFlag = 1;
		} else if (screenState == 18) {
			if (listScript == 5 || listScript == 4) {
				soundOn = true;
			} else {
				soundOn = false;
			}
		} else {
			// Hiding during states 6 or 4 saves the script state, then resumes in state 18 with
			// node script 3.
			if (screenState == 6 || screenState == STATE_GAME) {
				pushMenu();
				changeState(18);
				loadMenuScript(3, 1);
			} else {
				if (listScript == 4) {
					soundOn = true;
				} else {
					soundOn = false;
				}
			}
		}
		needsRepaint = true;
	}

	/**
	 * Record 1 holds two bytes, savedLevel then bestLevel, so values wrap as signed bytes.
	 * Reading an empty store adds record 1 with -1 and 0, and setRecord in the write path needs
	 * that record to exist already.
	 */
	private static void saveProgress(boolean write) {
		RecordStore store = null;

		try {
			if (write) {
				store = RecordStore.openRecordStore(recordStoreName, true);

				byte[] bytes = new byte[2];

				bytes[0] = (byte) savedLevel;
				bytes[1] = (byte) bestLevel;

				store.setRecord(1, bytes, 0, bytes.length);
			} else {
				store = RecordStore.openRecordStore(recordStoreName, true);

				if (store != null && store.getNumRecords() > 0) {
					byte[] bytes = new byte[2];

					store.getRecord(1, bytes, 0);

					savedLevel = bytes[0];
					bestLevel = bytes[1];
				} else {
					byte[] bytes = new byte[2];

					bytes[0] = (byte) -1;
					bytes[1] = 0;

					savedLevel = -1;
					bestLevel = 0;

					store.addRecord(bytes, 0, bytes.length);
				}
			}

			store.closeRecordStore();
		} catch (Exception e) {
			// A failed read falls back to savedLevel -1 and bestLevel 0; a failed write keeps
			// the counts in memory. The store is closed on the way out either way.
			e.printStackTrace();

			if (!write) {
				savedLevel = -1;
				bestLevel = 0;
			}
			try {
				store.closeRecordStore();
			} catch (Exception closeError) {
			}
		}
	}

	/**
	 * Moves the window of tiles toward cameraClampX and cameraClampY. The window is 8 tiles of 16
	 * pixels across and 8 tiles of 8 pixels down, matching the 128x64 back buffer, and viewX and
	 * viewY are kept in 0..7 by adding or subtracting 8.
	 */
	public static final void updateCamera() {
		boolean cameraReset = mapDirty;
		int px = cameraClampX;
		int py = cameraClampY;

		if (!cameraReset) {
			int deltaX = px - (tileCol << 4);

			if (deltaX < 0) {
				// Rounds up to whole columns: a target 20 pixels left of the window gives (20 +
				// 15) >> 4 = 2 columns, which are redrawn at the new left edge.
				int shift = (-deltaX + 15) >> 4;

				// A shift of eight or more replaces the whole window, so the full redraw below is
				// used instead.
				if (shift >= 8) {
					cameraReset = true;
				} else {
					tileCol -= shift;
					viewX -= shift;

					if (viewX < 0) {
						viewX = viewX + 8;
					}

					drawTiles(tileCol, tileRow, shift, 8);
				}
			} else if (deltaX > 32) {
				// Past 32 pixels to the right, deltaX = 50 gives (50 - 15) >> 4 = 2 columns, and
				// the last two columns of the window are redrawn.
				int shift = (deltaX - 16 + 1) >> 4;

				if (shift >= 8) {
					cameraReset = true;
				} else {
					tileCol += shift;
					viewX += shift;

					if (viewX >= 8) {
						viewX = viewX - 8;
					}

					drawTiles(tileCol + 8 - shift, tileRow, shift, 8);
				}
			}
		}

		if (!cameraReset) {
			int deltaY = py - (tileRow << 3);

			if (deltaY < 0) {
				// Rows are 8 pixels tall, so -deltaY = 10 rounds up to 2 rows.
				int shift = (-deltaY + 7) >> 3;

				if (shift >= 8) {
					cameraReset = true;
				} else {
					tileRow -= shift;
					viewY -= shift;

					if (viewY < 0) {
						viewY = viewY + 8;
					}

					drawTiles(tileCol, tileRow, 8, shift);
				}
			} else if (deltaY > 12) {
				// Beyond 12 pixels down, deltaY = 20 gives 19 >> 3 = 2 rows, drawn along the bottom
				// edge.
				int shift = (deltaY - 1) >> 3;

				if (shift >= 8) {
					cameraReset = true;
				} else {
					tileRow += shift;
					viewY += shift;

					if (viewY >= 8) {
						viewY = viewY - 8;
					}

					drawTiles(tileCol, tileRow + 8 - shift, 8, shift);
				}
			}
		}

		// The dirty rectangle is redrawn only when no full redraw follows, and it is reset either
		// way.
		if (!cameraReset) {
			if (dirtyLeft != -100) {
				drawTiles(dirtyLeft, dirtyTop, dirtyRight - dirtyLeft, dirtyBottom - dirtyTop);
			}
		}

		dirtyLeft = dirtyTop = dirtyRight = dirtyBottom = -100;

		if (cameraReset) {
			tileCol = px >> 4;
			tileRow = py >> 3;

			viewX = viewY = 0;

			// The window is clamped to the map edge and the rest goes into the view offset. With
			// mapCols 20 and a target in column 15, tileCol becomes 12 and viewX 3.
			if (tileCol > mapCols - 8) {
				viewX = tileCol - (mapCols - 8);
				tileCol = mapCols - 8;
			}

			if (tileRow > mapRows - 8) {
				viewY = tileRow - (mapRows - 8);
				tileRow = mapRows - 8;
			}

			drawTiles(tileCol, tileRow, 8, 8);
		}

		backBuffer.setClip(0, 0, 128, 64);
		mapDirty = false;

		lastCameraX = px;
		lastCameraY = py;
	}

	/**
	 * Turns a pixel box into tiles, with right and bottom exclusive. x 40, y 10, width 20, height
	 * 8 gives columns 2 to 4 and rows 1 to 3.
	 */
	public static final void markDirtyArea(int x, int y, int boxWidth, int boxHeight) {
		if (screenState == 8) {
			return;
		}

		int left = x >> 4;
		int top = y >> 3;
		int right = 1 + ((x + boxWidth) >> 4);
		int bottom = 1 + ((y + boxHeight) >> 3);

		// Boxes that touch the window, or lie next to it, are merged into the current dirty
		// rectangle, and the -100 sentinel means it was empty before.
		if (left <= tileCol + 8 && right >= tileCol && top <= tileRow + 8 && bottom >= tileRow) {
			if (dirtyLeft == -100 || left < dirtyLeft) {
				dirtyLeft = left;
			}

			if (dirtyTop == -100 || top < dirtyTop) {
				dirtyTop = top;
			}

			if (dirtyRight == -100 || right > dirtyRight) {
				dirtyRight = right;
			}

			if (dirtyBottom == -100 || bottom > dirtyBottom) {
				dirtyBottom = bottom;
			}
		}
	}
}
