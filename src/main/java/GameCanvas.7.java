/*
 * Runs the paged in-game menu, the rope panel and a scripted step sequence for a full-screen Nokia
 * canvas, with all state held in static fields that persist between frames. updateMenu reads
 * keyState each frame to move the selection, open pages and leave them. After a six-frame blink it
 * hands the chosen item to applyMenuAction, which either pushes a sub-page onto the
 * stackPage/stackCursor/stackScroll stack or picks a level. Rope entries are eight ints each in
 * ropeData and history records are seven ints each in historyData; initRopes and initHistory must
 * run before any field access. updateHistoryState dispatches on mode to handleCommand2.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

    // ===========================================
    // FLAGS DE CÉLULAS DO MAPA
    // ===========================================
    public static int flagMarked = 1024;
    public static int flagDoor   = 2048;
    public static int flagCovered= 8192;
    /**
     * Combines every cell flag bit into one mask, so a single AND tests all of them and its
     * inverse clears them all.
     */
    public static int flagMask   = flagHidden | flagMarked | flagDoor | flagLocked | flagCovered;

    // Direções
    public static int dirUp   = 1;
    public static int dirDown = 2;
    /**
     * 1 | 2 = 3, so an AND with this mask is non-zero for either vertical direction.
     */
    public static int dirVertical = dirUp | dirDown;

    // ===========================================
    // PRINCIPAIS VARIÁVEIS DE ESTADO
    // ===========================================
    public static int cursorIndex;
    public static int blinkPhase;
    public static int cursorX3;
    public static int frameDivisor;
    public static int gameState;
    public static int carryTile;
    // nível escolhido no menu
    public static int levelIndex;
    /**
     * enterLevel indexes this array with pixelToIndex(cursorX, cursorY) >> 1, so that index is
     * halved before use.
     */
    public static short[] tileData;
    public static int queuedCount;
    public static int cameraX;
    public static int cursorX;
    public static int cursorY;
    public static int minesLeft;
    public static int controlMode;
    public static int currentLevel;
    public static int currentCount;

    // custo exibido de cada nível no menu
    public static int[] costPerItem;
    public static int[] levelSlowPercent;
    public static int[] levelPower;
    public static int[] levelSpeed;
    public static byte[] levelTileType;
    // 33, 34 ou 35 conforme o nível escolhido
    public static int levelCategory;
    /**
     * Indices 0 to 33 are reachable through the item mapping; a zero entry both hides the item's
     * price and makes applyMenuAction ignore the selection.
     */
    public static byte[] levelEnabled;
    public static int blockCount;

    public static short[] cellMarks;
    public static byte[] cellTypeCode;
    public static int originX;
    public static int originY;
    public static int targetTile;
    public static int anchorX;
    public static int anchorY;
    public static int anchor;
    public static int prevCursor;

    public static StringBuffer infoBuffer;
    // ===========================================
    // TABELA DE SPRITES
    // ===========================================
    public static Sprite[] sprites;
    public static int frameCounter2;

            // ===========================================
            // MATRIZ DE FLAGS DE ESTADO DO MENU
            // ===========================================
            // itens de cada página do menu
            public static final int[][] stateFlags;

            // pilha de páginas do menu
            public static int[] stackPage;

            // cursor salvo de cada nível da pilha
            public static int[] stackCursor;

            // rolagem salva de cada nível da pilha
            public static int[] stackScroll;
            // página atual do menu
            public static int bufferCount;
            // topo da pilha de menu
            public static int lastAction;
            // item selecionado
            public static int hintTimer;
            /**
             * Flipped by the 4112 and 8256 key bits in updateMenu, cleared by pushState and passed
             * to drawMenuBox by drawMenuState.
             */
            public static boolean hasRecord;


    // ===========================================
    // ESTADOS DE RENDERIZAÇÃO VISUAL
    // ===========================================
    // primeiro item visível do menu
    public static int fadeStep;
    // frame em que a seleção começou
    public static int fadeLevel;
    // 0 = navegando, 1 = piscando seleção, 2 = pausa após ação
    public static int menuState;
    /**
     * When true, enterLevel opens page 9 as the root menu page.
     */
    public static boolean pendingRefresh;

    // índice da corda atual
    public static int inputBuffer2;
    /**
     * Number of entries in use in ropeData; initRopes sizes the array for 40, and nothing here
     * checks that limit.
     */
    public static int ropeCount;
    // dados das cordas (8 campos por entrada)
    public static int ropeData[];
    /**
     * checkRopeTrigger does nothing unless this is set; history mode 2 sets it for record type 6.
     */
    public static boolean ropeActive;
    /**
     * drawRopePanel starts the child rows at y = 26 - scrollOffset; updateRopeInput sets it to 0
     * when no scrolling is needed and to -1 when it moves to the next rope.
     */
    public static int scrollOffset;
    public static boolean ropeDone;
    // frames de espera antes de mostrar o painel das cordas
    public static int ropeDelay;
    /**
     * drawRopePanel stores the last child row index it handled here; updateMenu highlights
     * available items only when currentLevel is 0 and this is 2, 4, 6 or 8.
     */
    public static int moveCount;
    // primeiro filho visível no painel das cordas
    public static int waitTicks;

    /**
     * Set once the current rope is the last one and finished, so sound 5 plays a single time;
     * cleared when the panel moves to state 19.
     */
    public static boolean stageDone;

    // página do painel das cordas (0, 1, 2)
    public static byte ropePage;

    public static boolean bonusMode;

    /**
     * Selects the updateHistoryState branch; initHistory sets -1, which no case handles.
     */
    public static int mode;
    /**
     * Count of valid history records; updateHistoryState returns early unless 0 <= historyIndex <
     * boundW.
     */
    public static int boundW;

    // 7 campos por entrada
    public static int[] historyData;
    public static int historyIndex;
    public static boolean hasHistory;
    /**
     * Key bits are ORed in during history modes 5 and 6 until each required bit has appeared at
     * least once.
     */
    public static int hintMask;
    /**
     * Per-frame countdown for history mode 8; reloaded with 30 every time it runs out.
     */
    public static int hintCount;

    public static Sprite fontRenderer;
    public static short[] savedTextTable; 

    /**
     * Bit set of the keys for this frame; each handler tests it against fixed masks.
     */
    public static int keyState;

    public static Graphics screenGraphics;
    /**
     * drawMenuPanel draws only while this is true and clears it afterward, so every state change
     * must set it.
     */
    public static boolean needsRedraw;
    /**
     * Frame counter used for delay differences, such as 6 frames between menu states, and for
     * odd/even blinking.
     */
    public static int frameCounter3;
    public static boolean justShown; 

    /**
     * Flagged items are dropped from count, and navigation then covers indices 0 to count-1 only,
     * so the skipped items are always the last ones of a page; e.g. 5 items with one flagged give
     * count 4 and indices 0..3.
     */
    public static final void updateMenu() {

        // contagem de itens (excluindo hidden flag 131072)
        int count = stateFlags[bufferCount].length;
        for (int i = 0; i < stateFlags[bufferCount].length; i++) {
                if ((stateFlags[bufferCount][i] & 131072) != 0) {
                    count--;
                }
        }
        switch (menuState) {

            case 0:
                // Moving forward wraps from the last item to 0. With three rows visible, scrolling
                // starts when the cursor passes the window: fadeStep 0, hintTimer 2 -> 3 makes 3
                // >= 0 + 3 true, so fadeStep becomes 1 and rows 1..3 are shown.
                if ((keyState & 2304) != 0) {
                    if (hintTimer < count - 1) {
                        hintTimer++;
                        if (hintTimer >= fadeStep + 3) {
                            fadeStep++;
                        }
                    }
                    else {
                        hintTimer = 0;
                        fadeStep = 0;
                    }
                    // The cursor and scroll are saved into the current stack level so that backing
                    // out of a child page restores them.
                    stackCursor[lastAction] = hintTimer;
                    stackScroll[lastAction] = fadeStep;
                    needsRedraw = true;
                }
                else if ((keyState & 1028) != 0) {
                    if (hintTimer > 0) {
                        hintTimer--;
                        if (hintTimer < fadeStep) {
                            fadeStep--;
                        }
                    }
                    else {
                        hintTimer = count - 1;
                        if (count > 3) {
                            fadeStep = count - 3;
                        }
                    }
                    stackCursor[lastAction] = hintTimer;
                    stackScroll[lastAction] = fadeStep;
                    needsRedraw = true;
                }
                else if ((keyState & 4227072) != 0) {
                    if ((keyState & 4112) != 0) {
                        hasRecord = !hasRecord;
                    }
                    if (lastAction > 0) {
                        lastAction--;
                    }
                    // The mask was just found non-zero, so only the page decides the result: on
                    // pages other than 0, 8 and 9 the popped level's page, cursor and scroll are
                    // restored; on those three root pages the stack is reset and state 4 is
                    // entered.
                    if ((keyState & 4227072) == 0 || bufferCount != 0 && bufferCount != 8 && bufferCount != 9) {
                        bufferCount = stackPage[lastAction];
                        hintTimer = stackCursor[lastAction];
                        fadeStep = stackScroll[lastAction];
                    }
                    else {
                        resetStack();
                        changeState(4);
                    }
                    stackCursor[lastAction] = hintTimer;
                    stackScroll[lastAction] = fadeStep;
                    needsRedraw = true;
                }
                else if ((keyState & 81952) != 0 || (keyState & 8256) != 0) {
                    if ((keyState & 8256) != 0) {
                        hasRecord = !hasRecord;
                    }
                    else {
                        fadeLevel = frameCounter3;
                        menuState = 1;
                    }
                    needsRedraw = true;
                }
                break;

            case 1:
                // The item is read with the page index from before applyMenuAction runs, because
                // that call may switch pages. For example, a selection at frame 100 applies at
                // 106, and input comes back at 112 through case 2.
                if (frameCounter3 - fadeLevel >= 6) {
                    menuState = 2;
                    applyMenuAction(stateFlags[bufferCount][hintTimer]);
                    fadeLevel = frameCounter3;
                    needsRedraw = true;
                }
                break;

            case 2:
                // A second 6-frame pause in which keys are ignored, so one key press cannot
                // trigger the next item straight away.
                if (frameCounter3 - fadeLevel >= 6) {
                    menuState = 0;
                    needsRedraw = true;
                }
                break;
        }
        setLabels(1, 3);
    }

    /**
     * Returns without drawing unless needsRedraw is set. menuState 1 draws only the selected
     * item's full text; state 0 draws a window of up to three rows starting at fadeStep.
     */
    public static final void drawMenuPanel(Graphics g) {
        if (!needsRedraw) return;
        if (justShown) drawViewport(g);
        drawBackdrop(g);

        // contagem de itens (excluindo hidden flag 131072)  sempre
        int visCount = stateFlags[bufferCount].length;
        for (int i = 0; i < stateFlags[bufferCount].length; i++)
            if ((stateFlags[bufferCount][i] & 131072) != 0) visCount--;

        g.setColor(16777215);
        g.fillRect(0, 13, 96, 52);

        // Rows are 9 px and at most three are shown, so the box is 27 px at most. startY centers
        // it on y 39: two items give 18, so startY = 39 - 9 + 1 = 31; three or more give 27, so
        // startY = 27.
        int boxH = stateFlags[bufferCount].length > 3 ? 27 : stateFlags[bufferCount].length * 9;
        int startY = (39 - boxH / 2) + 1;
        g.setClip(0, 0, 96, 65);

        int iy;
        switch (menuState) {

            case 1:
                // efeito de highlight pulsante sobre o item selecionado
                if ((frameCounter3 - fadeLevel) % 3 == 0) fontRenderer.setColorIndex(2);
                else fontRenderer.setColorIndex(1);
                fontRenderer.setColorIndex(0);
                for (int i = 0; i < visCount; i++) {
                    // isTileAvailable also writes anchor as a side effect when the item maps
                    // through the paired offsets.
                    if (currentLevel == 0 && (moveCount == 2 || moveCount == 4 || moveCount == 6 || moveCount == 8))
                    if (isTileAvailable(stateFlags[bufferCount][i])) fontRenderer.setColorIndex(2);
                }
                // largura da linha sob o item selecionado
                int fillW = getText(stateFlags[bufferCount][hintTimer]).length() * 5 - 2;
                g.setColor(16777215);
                g.drawLine(4 + 1, startY + hintTimer * 9 + 4, 4 + 1 + fillW, startY + hintTimer * 9 + 4);
                int highlightData = getTileValue(stateFlags[bufferCount][hintTimer]);
                String highlightStr = getText(stateFlags[bufferCount][hintTimer]);
                // Items that map to an enabled level get their cost appended after " $";
                // getTileValue returns -1 for all others.
                if (highlightData != -1) highlightStr = highlightStr + " $" + highlightData;
                // Texts over 22 characters go through drawBytes and are then drawn wrapped using
                // Sprite.glyphWidths; shorter ones are drawn as one string at (48, 39).
                if (highlightStr.length() > 22) {
                    fontRenderer.drawBytes(highlightStr.toUpperCase().getBytes(), 90, 15);
                    fontRenderer.drawWrapped(highlightStr.getBytes(), Sprite.glyphWidths, 48, 39, 0, -1, 3);
                } else fontRenderer.drawString(highlightStr, 48, 39, 3);
                break;

            case 0:
                iy = startY;
                // seta para cima indicando scroll disponível
                if (visCount > 3) sprites[12].drawFrame(25, 48, iy - 9 - 1, 33);
                else iy = iy - 2;
                for (int i = fadeStep; i < visCount && i - fadeStep < 3; i++) {
                    fontRenderer.setColorIndex(0);
                    fontRenderer.setColorIndex(0);
                    if (currentLevel == 0 && (moveCount == 2 || moveCount == 4 || moveCount == 6 || moveCount == 8)) {
                        if (isTileAvailable(stateFlags[bufferCount][i]))
                            if (i == hintTimer) fontRenderer.setColorIndex(1);
                            else fontRenderer.setColorIndex(2);
                    }
                    int item = getText(stateFlags[bufferCount][hintTimer]).length();
                    int pts = 0;
                    int tileValue = getTileValue(stateFlags[bufferCount][i]);
                    String s = getText(stateFlags[bufferCount][i]);
                    if (tileValue != -1) s = s + " $" + tileValue;
                    fontRenderer.drawBytes(s.toUpperCase().getBytes(), 90, 15);
                    // destaque de seleção
                    if (i == hintTimer) {
                        // fundo laranja sob item selecionado
                        g.setColor(16755200);
                        if (Sprite.glyphWidths [0] > 1) g.fillRect(1, iy - 5, 94, 9 + fontRenderer.getLineHeight());
                        else g.fillRect(1, iy - 4, 94, 9);
                    }
                    if (Sprite.glyphWidths[0] > 1) {
                        fontRenderer.drawWrapped(s.getBytes(), Sprite.glyphWidths, 48, iy + 3, 0, -1, 3);
                        iy = iy + fontRenderer.getLineHeight() - 1;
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
    public static final boolean isTileAvailable(int menuItemValue) {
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
                if (isStageOpen(stageIndex)) return false;
                else return true;
            default:
                int itemIndex = menuItemValue - 234;
                if (itemIndex >= 7) itemIndex -= 3;
                else if (itemIndex > 0) {
                    if ((itemIndex & 1) != 0) anchor = 2;
                    else  anchor = 3;
                    itemIndex = (itemIndex + 1) >> 1;
                }
                // Only indices 0 to 33 reach levelEnabled, so 270 (index 33) is the highest value
                // checked and 271 is rejected.
                if (itemIndex >= 0 && (int) 34 > itemIndex) {
                    // levelEnabled[N] == 0 -> nível desabilitado
                    if (levelEnabled[itemIndex] == 0) return false;
                    else return true;
                }
                return false;
        }
    }

    /**
     * Uses the same value-to-level mapping and anchor side effect as isTileAvailable, but returns
     * the level's cost instead. -1 means there is no price to show, so a cost of 0 is still
     * displayed.
     */
    public static final int getTileValue(int menuItemValue) {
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
                if (itemIndex >= 0 && (int) 34 > itemIndex) {
                    if (levelEnabled[itemIndex] == 0) return -1;
                    else return costPerItem[itemIndex];
                }
                return -1;
        }
    }

    /**
     * Applies the same folding to an offset that is already relative to 234, without touching
     * anchor: 0 -> 0, 1 and 2 -> 1, 5 and 6 -> 3, 7 -> 4.
     */
    public static final int compactIndex(int index) {
        int itemIndex = index;
        if (itemIndex >= 7) itemIndex -= 3;
        else if (itemIndex > 0) itemIndex = (itemIndex + 1) >> 1;
        return itemIndex;
    }

    /**
     * Draws through screenGraphics rather than the g argument. flags 0 shows infoBuffer text in
     * font 1 with labels (1, 0); any other value draws the menu box at x 48, y 29, width 86, using
     * hasRecord and labels (1, 3).
     */
    public static final void drawMenuState(Graphics g, int flags) {
        // desenha o quadro do menu no centro da tela
        Graphics g2 = screenGraphics;
        int y = 0;
        g2.setColor(16777215);
        g2.fillRect(0, 13, 0, 52);
        int y2 = 0;
        int x = 0;
        g2.setColor(16777215);
        g2.fillRect(0, 13, 96, 52);
        if (flags == 0) {
            // tipo 0: mensagem de info dinâmica (do infoBuffer)
            fontRenderer.fontIndex = 1;
            drawText(g2, infoBuffer.toString(), 48, 39);
            setLabels(1, 0);
        } else {
            // tipo != 0: moldura com menu padrão
            int h = 29;
            drawMenuBox(g2, 
                    48, 
                    h, 
                    86, 
                    hasRecord);
            setLabels(1, 3);
        }
    }

    public static final void renderMenu(Graphics g) {

        drawMenuPanel(g);
    }

    /**
     * Item 25 and level items change state and return without pushing anything. Stage items 68-74
     * that are not yet open switch bufferCount to stages 1-7, and then they, 78 and 79 all reach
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
                if (isStageOpen(stageIndex)) return;
                bufferCount = stageIndex;
                break;

            case 78: 
                changeState(20);
                break;

            case 79: 
                changeState(21);
                needsRedraw = true;
                break;

            default:
                int checkResult = action - 234;
                if (checkResult >= 7) checkResult -= 3;
                else if (checkResult > 0) {
                    if ((checkResult & 1) != 0) anchor = 2;
                    else  anchor = 3;
                    checkResult = (checkResult + 1) >> 1;
                }
                // The same mapping as isTileAvailable; anything outside 0-33, or a disabled level,
                // leaves the menu unchanged.
                if (checkResult < 0 || (int) 34 <= checkResult) return; // não é um nível válido (0-33)
                // nível não disponível
                if (levelEnabled[checkResult] == 0) return;
                levelIndex = checkResult;
                
                // Levels 1-3 use category 35, level 0 uses 33, and all others use 34.
                if (levelIndex == 1 || levelIndex == 3 || levelIndex == 2)
                    levelCategory = 35;
                else if (levelIndex != 0 )
                    levelCategory = 34;
                else  levelCategory =  33;
                selectLevel(levelIndex);
                return;
        }

        // Saves the current level's cursor and scroll, then opens a new top level with the cursor
        // and scroll at 0. Nothing here bounds lastAction, so the stack arrays must be as deep as
        // the longest chain of pages.
        stackCursor[lastAction] = hintTimer;
        stackScroll[lastAction] = fadeStep;
        lastAction++;
        stackPage[lastAction] = bufferCount;
        hintTimer = 0;
        stackCursor[lastAction] = hintTimer;
        fadeStep = 0;
        stackScroll[lastAction] = fadeStep;
    }

    /**
     * Replaces the current top level instead of pushing onto it, and does not reset fadeStep;
     * enterLevel resets fadeStep and lastAction first.
     */
    public static final void pushState(int index) {
        stackPage[lastAction] = index;
        stackCursor[lastAction] = 0;
        stackScroll[lastAction] = 0;
        hintTimer = 0;
        hasRecord = false;
        bufferCount = index;
    }

    /**
     * Restarts the menu stack with a single root page: 9 while pendingRefresh is set, 8 when the
     * cursor cell is not empty and its tile is not special, and 0 otherwise.
     */
    public static final void enterLevel() {
        fadeStep = 0;
        lastAction = 0;
        buildTileInfo(cursorX, cursorY);

        if (pendingRefresh) {
            pushState(9);
        } else if (!isCursorEmpty() && !isSpecialTile(tileData[
                pixelToIndex(cursorX, cursorY) >> 1])) {
            pushState(8);
        } else {
            pushState(0);
        }
    }

    /**
     * Takes minesLeft from countMines for the chosen level, resets the score timer, then sets
     * control mode 1 and state 4.
     */
    public static final void selectLevel(int value) {

        minesLeft = countMines(value, false);
        resetScoreTimer();
        controlMode = 1;
        changeState(4);
    }

    public static final void showPanel() {

        changeState(5);
    }

    /**
     * 320 ints give 40 entries of 8 fields. Every ropeData accessor depends on this call; after
     * releaseRopes the array is null until this runs again.
     */
    public static final void initRopes() {
        ropeDelay = 0;
        ropeDone = false;
        ropeActive = false;
        ropeCount = 0;
        inputBuffer2 = 0;
        // máx 40 cordas × 8 campos = 320 slots
        ropeData = new int[320];
    }

    /**
     * An entry whose field 0 is 0 is a parent, and the entries after it with a non-zero field 0
     * are its children. Field 4 of the parent gets the child count; for field 0 values 0, 3, 3, 0,
     * 5, entry 0 gets 2 and entry 3 gets 1.
     */
    public static final void computeRopeLengths() {
        for (int i = 0; i < ropeCount; i++) {
            if (getRopeField(i, 0) == 0) {
                int groupSize = 0;
                int j = i + 1;
                // enquanto os seguintes itens forem de grupo (campo 0 != 0), contabiliza
                while (j < ropeCount && getRopeField(j, 0) != 0) {
                    groupSize++;
                    j++;
                }
                setRopeField(i, 4, groupSize);
            }
        }
        // entrada 1 inicia com contador 14
        setRopeField(1, 7, 14);
    }

    public static final void releaseRopes() {

        ropeData = null;
    }

    /**
     * Flat layout at listIndex * 8 + field, so entry 3 field 6 is index 30. The fields used here
     * are 0 key, 1 text id, 2 target, 3 second key, 4 child count, 5 progress, 6 done flag and 7
     * countdown.
     */
    public static final int getRopeField(int listIndex, int fieldIndex) {

        return ropeData[listIndex * 8 + fieldIndex];
    }

    public static final void setRopeField(int listIndex, int fieldIndex, int value) {

        ropeData[listIndex * 8 + fieldIndex] = value;
    }

    /**
     * Returns a height rather than a width: 9 px per wrapped line for each child of the current
     * rope, starting at child fieldIdx. It stops after the first child that is not done, so two
     * children of 1 and 2 lines give 27. It returns 0 when the rope has no children.
     */
    public static final int measureTextWidth(int fieldIdx) {

        int offset = 0;
        int ropeSize = 0;
        // nº de filhos da corda atual
        if ((ropeSize = getRopeField(inputBuffer2, 4)) > 0) {
            for (int i = fieldIdx; i <= ropeSize; i++) {
                int fieldVal = getRopeField(inputBuffer2 + i, 1);
                fontRenderer.drawBytes(getText(fieldVal).getBytes(), 83, 65);
                // adiciona altura de linha ao offset
                offset += Sprite.glyphWidths[0] * 9;
                if (getRopeField(inputBuffer2 + i, 6) == 0) break;
            }
        }
        return offset;
    }

    public static final void drawRopePanel(Graphics g) {
        drawStatusPanel(g);
        g.setColor(16777215);
        g.fillRect(-1, 13, 99, 52);
        g.setColor(0);
        g.drawRect(-1, 13, 99, 52);
        fontRenderer.setColorIndex(0);
        fontRenderer.drawString(getText(225), 48, 15, 17);
        if (ropePage < 2) {
            fontRenderer.setColorIndex(0);
            int timerPause = getRopeField(inputBuffer2, 7);
            // The done icon alternates with the plain one on odd frames while the countdown runs,
            // and stays steady once it reaches 0.
            if (getRopeField(inputBuffer2, 6) != 0 && (timerPause == 0 || (frameCounter3 & 1) != 0))
                sprites[18].drawFrame(12, 1, 17, 0);
            else
                sprites[18].drawFrame(11, 1, 17, 0);
            // timerPause conta reverso
            if (timerPause != 0) {
                setRopeField(inputBuffer2, 7, timerPause - 1);
            }
            int ruleString = getRopeField(inputBuffer2, 1);
            fontRenderer.drawBytes(getText(ruleString).getBytes(), 76, 65);
            // Text of four lines or fewer fits in one page and is drawn whole.
            if (Sprite.glyphWidths[0] <= 4) {
                fontRenderer.drawWrapped(getText(ruleString).getBytes(), Sprite.glyphWidths, 18, 25, 0, -1, 20);
            } else if (ropePage == 0) {
                // primeiras 4 linhas
                fontRenderer.drawWrapped(getText(ruleString).getBytes(), Sprite.glyphWidths, 18, 25, 0, 4, 20);
            } else {
                // restante a partir da linha 4
                fontRenderer.drawWrapped(getText(ruleString).getBytes(), Sprite.glyphWidths, 18, 25, 4, -1, 20);
            }
        } 
        else if (ropePage == 2) {
            int temp = 0;
            int textHeight = measureTextWidth(1);
            int lastChildIndex = getRopeField(inputBuffer2, 4);
            g.setClip(0, 21, 96, 41);
            int ropeStatus = getRopeField(inputBuffer2 + waitTicks, 6);
            // Scroll arrows appear only when the child text is at least 31 px, the height of the
            // clip set below (y 26 to 57).
            if (textHeight >= 31) {
                if (waitTicks > 1)
                    // mostra seta superior
                    sprites[18].drawFrame(10, 48, 26 - (frameCounter3 & 1), 0);
                if (ropeStatus != 0 && waitTicks < lastChildIndex) {
                    // mostra seta inferior
                    textHeight = measureTextWidth(waitTicks);
                    if (textHeight > 31)
                        sprites[18].drawFrame(9, 48, 57 + (frameCounter3 & 1) - 3, 0);
                }
            }
            g.setClip(0, 26, 96, 31);
            int drawHeight = 26 - scrollOffset;
            if (lastChildIndex > 0) {
                fontRenderer.setColorIndex(0);
                for (int i = waitTicks; i <= lastChildIndex; i++) {
                    int textData = getRopeField(inputBuffer2 + i, 1);
                    fontRenderer.drawBytes(getText(textData).getBytes(), 83, 65);
                    int nextHeight = drawHeight + Sprite.glyphWidths[0] * 9;
                    // The first visible row is always drawn; later rows stop once they would end
                    // below y 56.
                    if (i > waitTicks && nextHeight > 56) break;
                    int timerPause = getRopeField(inputBuffer2 + i, 7);
                    ropeStatus = getRopeField(inputBuffer2 + i, 6);
                    moveCount = i;
                    // A child that is not done and still counting down is drawn only on even
                    // frames, so it flashes.
                    if (timerPause == 0 || ropeStatus == 1 || (ropeStatus == 0 && (frameCounter3 & 1) == 0))
                        fontRenderer.drawWrapped(getText(textData).getBytes(), Sprite.glyphWidths, 11, drawHeight, 0, -1, 20);
                    if (ropeStatus != 0 && (timerPause == 0 || (frameCounter3 & 1) != 0))
                        sprites[18].drawFrame(6, 2, drawHeight, 0);
                    else
                        sprites[18].drawFrame(5, 2, drawHeight, 0);
                    drawHeight += Sprite.glyphWidths[0] * 9;
                    // timerPause ainda conta regressivamente
                    if (timerPause != 0) {
                        int nextTemp = timerPause - 1;
                        setRopeField(inputBuffer2 + i, 7, nextTemp);
                        if (i < lastChildIndex)
                            // o próximo item começa a contar
                            setRopeField(inputBuffer2 + i + 1, 7, 14);
                        break;
                    }
                    // Drawing ends after the first child that is not done, so later unfinished
                    // children stay hidden.
                    if (ropeStatus == 0)
                        break;
                }
            }
        }
        // The clip is widened for the full-screen backdrop and then narrowed back to the panel
        // area for any later drawing.
        setLabels(0, 22);
        g.setClip(0, 0, 96, 65);
        drawBackdrop(g);
        g.setClip(0, 13, 96, 52);
    }

    /**
     * The 2304 and 1028 masks scroll the child list only when its text is at least 31 px. The
     * 81952 mask moves through ropePage 0, 1 and 2; at the end it jumps to the next parent rope
     * or, when none is left, to state 19.
     */
    public static final void updateRopeInput() {
        int temp = 0;
        ropeDone = false;
        int textHeigth = measureTextWidth(1);
        if (textHeigth >= 31) {
            if ((keyState & 2304) != 0) {
                // tecla baixo
                textHeigth = measureTextWidth(waitTicks);
                if (textHeigth > 31) {
                    waitTicks++;
                }
                // waitTicks moves forward only while the text from it onward is still taller than
                // 31 px, and it is capped at the child count.
                int numChildren = getRopeField(inputBuffer2, 4);
                if (waitTicks > numChildren)
                    // mantém nos últimos
                    waitTicks = numChildren;
            }
            if ((keyState & 1028) != 0) {
                // tecla acima
                waitTicks--;
                // The lower bound depends on inputBuffer2 + 1, not on a fixed child index.
                if (waitTicks < inputBuffer2 + 1)
                    waitTicks = inputBuffer2 + 1;
            }
        } else {
            // não tem rolamento de linhas
            scrollOffset = 0;
        }
        if (!stageDone) {
            // Once the current parent is done, t points past its children; if that is at or beyond
            // ropeCount this is the last rope, and sound 5 plays once.
            int t = inputBuffer2;
            if (getRopeField(inputBuffer2, 6) == 1)
                t = inputBuffer2 + getRopeField(inputBuffer2, 4) + 1;

            if (t >= ropeCount) {
                stageDone = true;
                playSound(5, 1);
            }
        }
        if ((keyState & 81952) != 0) {
            ropePage++;
            if (ropePage < 3) {
                int ruleString = getRopeField(inputBuffer2, 1);
                fontRenderer.drawBytes(getText(ruleString).getBytes(), 76, 65);
                // Text of at most four lines skips straight to the child page. Otherwise page 1
                // returns here, and reaching page 2 marks the parent's field 6 as done.
                if (Sprite.glyphWidths[0] <= 4) {
                    ropePage = 2;
                } else {
                    if (ropePage < 2) return;
                    if (ropePage == 2) setRopeField(inputBuffer2, 6, 1);
                }
                int numChildren = getRopeField(inputBuffer2, 4);
                // Picks the first child to show by moving forward until the remaining text fits in
                // 31 px, stopping at an unfinished child or at the last child.
                waitTicks = 1;
                if (numChildren > 0) {
                    while (measureTextWidth(waitTicks) > 31) {
                        waitTicks++;
                        int curStatus = getRopeField(inputBuffer2 + waitTicks, 6);
                        if (curStatus == 0 || waitTicks == numChildren) break;
                    }
                    return;
                }
            }
            // corda atual encerrada: avança para a próxima
            if (getRopeField(inputBuffer2, 6) == 1) {
                inputBuffer2 += getRopeField(inputBuffer2, 4) + 1;
                if (inputBuffer2 < ropeCount)
                    setRopeField(inputBuffer2 + 1, 7, 14);
                ropeDone = true;
            }
            // se todas as cordas tiverem sido concluídas
            if (inputBuffer2 >= ropeCount) {
                changeState(19);
                stageDone = false;

            } else {
                scrollOffset = -1;
                if (getRopeField(inputBuffer2 + moveCount, 6) == 1)
                    moveCount++;
                changeState(4);
            }
        }
    }

    /**
     * Updates progress on children of the current rope whose fields 0 and 3 match. With
     * isInitialCall, count is added to stored progress, for example 3 + 2 = 5 against a target of
     * 5, which completes the child; otherwise count replaces the stored value. The scan stops at
     * the first unfinished child that does not match. If every child scanned is done, including
     * when there are none, the parent is marked done.
     */
    public static final void updateRopeFlag(int value, int value2, int count, boolean isInitialCall) {
        int count2 = getRopeField(inputBuffer2, 4);
        boolean allChildrenDone = true;
        for (int i = inputBuffer2 + 1; i < inputBuffer2 + count2 + 1; i++) {
            if (getRopeField(i, 0) == value && getRopeField(i, 3) == value2) {
                if (getRopeField(i, 6) == 0) {
                    if (isInitialCall)
                        count += getRopeField(i, 5);
                    setRopeField(i, 5, count);
                    if (count >= getRopeField(i, 2)) {
                        // atingiu o objetivo
                        setRopeField(i, 6, 1);
                        setRopeField(i, 7, 14);
                        ropeDone = true;
                        playSound(6, 1);
                    }
                }
            } else if (getRopeField(i, 6) == 0) {
                allChildrenDone = false;
                break;
            }
            if (getRopeField(i, 6) == 0)
                allChildrenDone = false;
        }
        if (allChildrenDone) {
            setRopeField(inputBuffer2, 6, 1);
            setRopeField(inputBuffer2, 7, 14);
        }
    }

    /**
     * Acts only while a rope is active, ropes remain and carryTile equals value. A pending
     * ropeDone waits ropeDelay calls before switching to state 16, and a finished parent also
     * leads to state 16.
     */
    public static final void checkRopeTrigger(int value) {
        if (inputBuffer2 < ropeCount && ropeActive) {
            if (carryTile != value) return;
        } else return;
        if (ropeDone) {
            if (ropeDelay > 0) {
                ropeDelay--;
                return;
            }
            ropeDone = false;
            changeState(16);
        }
        if (getRopeField(inputBuffer2, 6) == 1)
            changeState(16);
    }

    /**
     * 280 ints give 40 records of 7 fields. With historyIndex -1 and boundW 0, updateHistoryState
     * stays idle until both are set.
     */
    public static final void initHistory() {
        historyData = new int[280];
        historyIndex = -1;
        boundW = 0;
        mode = -1;
        hasHistory = true;
    }

    public static final void releaseHistory() {
        historyData = null;
    }

    /**
     * Reads a field of the current record only, at historyIndex * 7 + index; setHistoryValue can
     * write any record, so record 2 field 3 is index 17.
     */
    public static final int getHistoryValue(int index) {
        return historyData[historyIndex * 7 + index];
    }

    public static final void setHistoryValue(int index, int type, int value) {
        historyData[index * 7 + type] = value;
    }

    /**
     * Called once per frame. Mode 0 moves on at once, mode 1 waits until queuedCount is 0, mode 3
     * waits, and mode 8 waits for hintCount. In mode 2 the record decides the next command, and
     * the checks run in order: field 1 values 352 and 353 first, then type 5, 6 or 7 in field 0,
     * then field 2, then 0.
     */
    public static final void updateHistoryState() {
        if (!hasHistory) {
            return;
        }
        if (historyIndex < 0 || historyIndex >= boundW) {
            return;
        }
        switch (mode) {
            case 0:

                handleCommand2(1);
                break;
            case 1:

                if (queuedCount == 0) {
                    handleCommand2(2);
                }
                break;
            case 2:

                if (getHistoryValue(1) == 352) {
                    handleCommand2(5);
                    break;
                }
                if (getHistoryValue(1) == 353) {
                    handleCommand2(6);
                    break;
                }
                if (getHistoryValue(0) == 5) {

                    handleCommand2(7);
                    break;
                }
                // Record type 6 opens the rope panel: it activates the ropes, marks one as done so
                // checkRopeTrigger will react, and enters state 16.
                if (getHistoryValue(0) == 6) {
                    ropeActive = true;
                    ropeDone = true;
                    changeState(16);
                    handleCommand2(0);
                    break;
                }
                if (getHistoryValue(0) == 7) {
                    handleCommand2(7);
                    break;
                }
                if (getHistoryValue(2) != -1) {
                    handleCommand2(3);
                    break;
                }
                handleCommand2(0);
                break;
            case 3:
                break;
            case 5:

                // Each of the four masks must have been pressed at least once, in any order and
                // over any number of frames, before the sequence moves on; hintMask is only ORed
                // here.
                hintMask |= keyState;

                if ((hintMask & 4112) != 0 && (hintMask & 8256) != 0 && (hintMask & 1028) != 0 && (hintMask & 2304) != 0) {

                    handleCommand2(0);
                }
                break;
            case 6:

                hintMask |= keyState;

                if ((hintMask & 2) != 0 && (hintMask & 8) != 0 && (hintMask & 128) != 0 && (hintMask & 512) != 0) {

                    handleCommand2(0);
                }
                break;
            case 8:

                hintCount--;

                // The reload happens before dispatch, so a later visit to mode 8 waits 30 calls,
                // while the first visit waits for whatever hintCount already held.
                if (hintCount <= 0) {
                    hintCount = 30;
                    handleCommand2(0);
                }
                break;
        }
    }
}
