/*
 * Drives a Nokia full-screen canvas game's menus, help and credits text, on-screen hints and level
 * loading, all through static state that every method reads and writes. A packed level script is
 * parsed into map tiles, scoring blocks, board cells and entity records. Cell records are later
 * stepped through by handleCommand2, which places the cursor and stamps tiles. Menu and text
 * screens share keyState, menuChoice and the scroll fields: each handler reacts to key masks and
 * calls changeState, and the matching draw method paints a 96x65 area. updateScreen loads
 * resources in stages on successive calls.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Runnable {
	public static Sprite[] sprites;
	/**
	 * Single-bit tile flags from bit 9 up to bit 13; flagMask ORs all five so they can be stripped
	 * from or tested on a tile value together.
	 */
	public static int flagHidden = 0x200;
	public static int flagMarked = 1024;
	public static int flagDoor = 2048;
	public static int flagLocked = 4096;
	public static int flagCovered = 8192;
	public static int flagMask = flagHidden | flagMarked | flagDoor | flagLocked | flagCovered;
	public static int dirDown = 2;
	public static int dirVertical = dirUp | dirDown;
	/**
	 * Indexed by grade - 1 in addTile, so a grade must be 1 to 6; the same rule holds for
	 * costTable and delaysB.
	 */
	public static final int[] bonusValues = { 50, 75, 100, 150, 175, 200 };
	public static final int[] costTable = { 25, 50, 75, 100, 150, 175 };
	public static final int[] delaysB = { 25, 50, 75, 100, 150, 175 };
	/**
	 * Each row is {result, first id, last id, extra}; lookupTileType returns column 0 of the first
	 * row whose inclusive id range holds the tile id.
	 */
	public static final byte[][] tileRanges = { { 1, 0, 14, 1 }, { 2, 15, 19, 2 }, { 2, 20, 21, 3 }, { 3, 22, 38, 2 }, { 4, 39, 47, 3 },
			{ 5, 48, 51, 2 }, { 5, 52, 62, 3 }, { 6, 63, 70, 2 } };
	/**
	 * Indexed by a script variant to give the grade for kind 0 tiles in loadScript.
	 */
	public static final byte[] levelTable = { 1, 1, 2, 3, 4, 4, 2, 2, 3, 3, 4, 4, 4, 5, 5, 6, 6, 6 };
	/**
	 * Indexed by a script variant to give the grade for kind 2 tiles in loadScript.
	 */
	public static final byte[] tileGroups = { 1, 1, 1, 2, 2, 3, 3, 4, 4, 4, 4, 5, 5, 5, 3, 3, 6, 6, 6, 6 };
	public static final int[] valueTable;
	public static int levelIndex;
	public static int level;
	public static int health;
	public static int frameCounter4;
	public static boolean canAct;
	public static int lives;
	public static int coinCount;
	public static int blinkPhase;
	public static int queuedCount;
	public static int frameDivisor;
	public static int gameState;
	public static int cursorIndex;
	public static short[] tileData;
	public static int viewOffset;
	public static int offsetX;
	public static int cameraX;
	public static int cursorX;
	public static int cursorY;
	public static boolean endFlag;
	public static int currentLevel;
	public static int stepIndex;
	public static int[] costPerItem;
	/**
	 * Running total per block kind, kept as a byte, that addTile raises by count * value for each
	 * block it places.
	 */
	public static byte[] levelPlaced;
	public static byte[] levelEnabled;
	public static Block[] actors;
	public static int blockCount;
	public static int stageTime;
	public static int stageLimit;
	public static int roundIndex;
	public static int cursor;
	public static int lastDir;
	public static int textPageEnd;
	public static int moveStep;
	public static int canLeftUp;
	public static int canRightDown;
	public static int canRightUp;
	public static int canLeftDown;
	public static int moveDelay;
	public static int actionIndex;
	public static int lastChoice;
	public static int choiceTimer;
	public static int selectionFlag;
	public static int bonusTimer;
	public static long checksum;
	public static int lastAction;
	public static int fadeStep;
	public static int ropeCount;
	public static byte stateFlag;
	public static boolean bonusMode;
	public static int mode;
	public static int cellCount;
	public static int currentCell;
	public static int cursorX2;
	public static int cursorY2;
	public static int cursorLimit;
	public static boolean awaitingInput;
	public static boolean markerVisible;
	public static boolean hintActive;
	public static int hintSpeed;
	public static int hintMask;
	public static Sprite fontRenderer;
	public static Sprite fontHolder;
	public static int menuChoice;
	public static int helpPage;
	public static int scrollPos;
	public static int scrollTarget;
	public static int scrollLimit;
	public static int[][] pageRanges;
	public static byte[] textBuffer;
	public static int textScrollPos;
	public static int textScrollEnd;
	public static int textScrollCount;
	public static int textScrollOffset;
	/**
	 * Holds the shared Sprite.glyphWidths array while buildTextBuffer swaps in a larger one;
	 * advanceTextScroll puts it back.
	 */
	public static short[] savedTextTable;
	public static boolean blinkOn;
	public static int optionSelected;
	public static byte[] packedScript;
	public static int keyState;
	public static Graphics backBuffer;
	public static Image frameImage;
	public static Graphics screenGraphics;
	public static boolean needsRedraw;
	public static long lastTick;
	public static int frameCounter3;
	public static int bestCount;
	public static short[] scriptTable;
	public static int mapWidth;
	public static int boardSize;
	public static boolean skipStages;
	public static int[][] flagGrid;
	public static int bannerState;

	/**
	 * Command 0 moves on to the next cell before anything else, so the cursor math below already
	 * uses the new cell.
	 */
	public static final void handleCommand2(int command) {
		hintActive = false;
		awaitingInput = false;
		if (command == 0) {
			currentCell++;
		}

		if (currentCell != -1) {
			// When field 4 of the cell is nonzero, field 3 is overwritten with cursorLimit before
			// it is read as the cursor position.
			if (hasHistory(4) != 0) {
				setCellField(currentCell, 3, cursorLimit);
			}

			// Field 3 is a map index, split into column and row and scaled to pixels; for example
			// index 23 with mapWidth 10 gives column 3, so x 24, and row 2, so y 8.
			cursorX2 = hasHistory(3) % mapWidth << 3;
			cursorY2 = hasHistory(3) / mapWidth << 2;
		}

		switch (command) {
			case 0:
				// After the last cell the marker is hidden and the enabled list is refilled for
				// currentLevel; otherwise the target moves to the new cell's tile.
				if (currentCell >= cellCount) {
					markerVisible = false;
					bonusMode = false;
					fillEnabled(currentLevel);
				} else {
					setTargetTile(hasHistory(3));
				}
				break;
			case 2:
				lastChoice = hasHistory(1);
				selectionFlag = 0;
				markerVisible = false;
				changeState(7);
				break;
			case 3:
				markerVisible = true;
				clearFlags();
				// Clearing the flags comes first, so only this cell's entry is enabled afterwards.
				levelEnabled[hasHistory(2)] = 1;
				if (hasHistory(0) == 2) {
					final int baseCol = cursorX2 >> 3;
					final int baseRow = cursorY2 >> 2;
					int tile = 38;
					if (hasHistory(2) == 2) {
						tile = 40;
					} else if (hasHistory(2) == 3) {
						tile = 39;
					}

					// Fills a diagonal block: each step in c1 moves one row down and one column
					// right, each step in r1 one row up and one column right. Only the linear
					// index is bounds-checked, so cells past a row's end spill into the next row.
					for (int r1 = 0; r1 < hasHistory(6); ++r1) {
						for (int c1 = 0; c1 < hasHistory(5); ++c1) {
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
				// Cases 5 and 6 differ only in hintSpeed; the command is saved in mode below, and
				// drawArrowHints uses it to choose cardinal or diagonal hints.
				hintSpeed = 17066;
				hintMask = 0;
				break;
			case 6:
				awaitingInput = true;
				hintActive = true;
				hintSpeed = 32116;
				hintMask = 0;
				break;
			default:
				break;
		}

		// Recorded last, so every branch above still saw the earlier mode.
		mode = command;
	}

	public static final void drawCursor2(Graphics g) {
		if (markerVisible) {
			final int x = cursorX2 - offsetX;
			final int y = cursorY2 + 13 - cameraX + 4;
			// The marker colour switches every frame by the parity of frameCounter3.
			final int flip = (frameCounter3 & 1) == 0 ? 16772608 : 12641944;
			final int arrowTile = pickArrowTile(hasHistory(2), true);
			drawArrows(g, x, y, flip, arrowTile, 0, dirVertical);
			// The modulo keeps the animation frame within the frame count of sprite 12's animation
			// 8, whatever frameCounter3 has reached.
			int frameIndex = frameCounter3 % sprites[12].getFrameCount(8);
			sprites[12].drawAnimFrame(8, frameIndex, cursorX2 - offsetX, cursorY2 + 13 - cameraX, 0);
		}
	}

	public static final void drawArrowHints(Graphics g) {
		// Nothing is drawn on frames that are a multiple of frameDivisor, which makes the hints
		// blink; frameDivisor must be nonzero.
		if ((frameCounter3 % frameDivisor) != 0) {
			final int x = cursorX - offsetX + 8;
			final int y = cursorY + 13 - cameraX + 4;
			switch (mode) {
				case 5:
					// Each digit is hidden when hintMask has any bit of the mask that keyState is
					// tested against for that digit elsewhere in this class.
					if ((hintMask & 1028) == 0) {
						fontRenderer.drawString("2", x, y - 4 - 1, 33);
					}
					if ((hintMask & 2304) == 0) {
						fontRenderer.drawString("8", x, y + 4 + 1, 17);
					}
					if ((hintMask & 4112) == 0) {
						fontRenderer.drawString("4", x - 8 - 1, y, 10);
					}
					if ((hintMask & 8256) == 0) {
						fontRenderer.drawString("6", x + 8 + 1, y, 6);
					}
					break;
				case 6:
					// Diagonal digits are drawn at the four corners, one glyph width and one row
					// step off the centre.
					if ((hintMask & 2) == 0) {
						fontRenderer.drawString("1", x - 8 - 1, y - 4 - 1, 3);
					}
					if ((hintMask & 8) == 0) {
						fontRenderer.drawString("3", x + 8 + 1, y - 4 - 1, 3);
					}
					if ((hintMask & 128) == 0) {
						fontRenderer.drawString("7", x - 8 - 1, y + 4 + 1, 3);
					}
					if ((hintMask & 512) == 0) {
						fontRenderer.drawString("9", x + 8 + 1, y + 4 + 1, 3);
					}
			}
		}

	}

	public final void updateScreen() {
		// The first call builds the 128x64 offscreen image and paints the logo into it. The second
		// call, seen as fontHolder still null, loads the font and strings. Later calls wait until
		// 3000 ms have passed since lastTick.
		if (frameImage == null) {
			frameImage = Image.createImage(128, 64);
			backBuffer = frameImage.getGraphics();
			sprites = new Sprite[22];
			loadResources("/menu", 1);
			final Sprite logo = new Sprite();
			logo.load(getResourceBytes(0), 0);
			resetTimers();
			drawMenuBackground(backBuffer);
			// Sprite draws to the static target, so it is aimed at the back buffer for the logo
			// and set back to the screen at once.
			Sprite.target = backBuffer;
			logo.paint(0, 48, 32, 0);
			Sprite.target = screenGraphics;
		} else if (fontHolder == null) {
			loadMenuResources();
			loadStringResources();
		} else if (System.currentTimeMillis() - lastTick >= 3000L) {
			changeState(22);
			saveProgress(false);
			if (bestCount != 0) {
				final int[] firstRow = flagGrid[1];
				// ANDing with -131073 clears bit 17 only. Below, it is cleared in flagGrid[2] from
				// index bestCount + 1 down to 1; index 0 is left alone.
				firstRow[1] = firstRow[1] & -131073;

				for (int i = bestCount + 1; i > 0; --i) {
					final int[] secondRow = flagGrid[2];
					secondRow[i] = secondRow[i] & -131073;
				}
			}
		}

	}

	public static final void toggleOption() {
		// Either of the first two masks flips menuChoice between 0 and 1, and any other value also
		// becomes 0; the third mask confirms.
		if ((keyState & 1028) != 0) {
			if (menuChoice == 0) {
				menuChoice = 1;
			} else {
				menuChoice = 0;
			}
			needsRedraw = true;
		} else if ((keyState & 2304) != 0) {
			if (menuChoice == 0) {
				menuChoice = 1;
			} else {
				menuChoice = 0;
			}
			needsRedraw = true;
		} else if ((keyState & 81952) != 0) {
			changeState(1);
		}

	}

	public static final void paintFrame(Graphics g) {
		drawMenuBackground(g);
		// The back buffer may not exist yet on the first frames, so only the background is drawn
		// until it does.
		if (frameImage != null) {
			g.drawImage(frameImage, 0, 0, 0);
		}
	}

	public static final void drawMenuPageOne(Graphics g) {
		g.setClip(0, 0, 96, 65);
		g.setColor(0);
		g.fillRect(0, 0, 96, 65);
		fontRenderer.setStyle(1);
		fontRenderer.drawString(getText(24), 48, 12, 3);
		// The selected item is drawn in style 2 and the other in style 1.
		if (menuChoice == 0) {
			fontRenderer.setStyle(2);
			fontRenderer.drawString(getText(5), 48, 32, 3);
			fontRenderer.setStyle(1);
			fontRenderer.drawString(getText(6), 48, 42, 3);
		} else {
			fontRenderer.setStyle(1);
			fontRenderer.drawString(getText(5), 48, 32, 3);
			fontRenderer.setStyle(2);
			fontRenderer.drawString(getText(6), 48, 42, 3);
		}

		paintHud(g);
	}

	public static final void drawOptionLabel(Graphics g) {
		g.setClip(0, 0, 96, 65);
		g.setColor(0);
		g.fillRect(0, 0, 96, 65);
		Object label = null;
		String text;
		if (menuChoice == 0) {
			// Builds the label from text 18, a space, and text 7 or 8 depending on menuChoice.
			text = (new StringBuffer().append(getText(18)).append(" ").append(getText(7))).toString();
		} else {
			text = (new StringBuffer().append(getText(18)).append(" ").append(getText(8))).toString();
		}

		fontRenderer.setStyle(2);
		fontRenderer.drawString(text, 48, 32, 3);
	}

	public static final void handleTextConfirm() {
		// Unlike toggleOption, the 81952 mask toggles the choice here, and 4227072 leaves the
		// screen.
		if ((keyState & 81952) != 0) {
			if (menuChoice == 0) {
				menuChoice = 1;
			} else {
				menuChoice = 0;
			}
		} else if ((keyState & 4227072) != 0) {
			setLabels(0, 3);
			changeState(17);
		}

	}

	public static final void drawTextPage(Graphics g) {
		int lineCount = 0;
		g.setClip(0, 0, 96, 65);
		g.setColor(0);
		g.fillRect(0, 0, 96, 65);
		// Each of the seven help pages uses two consecutive text ids, so helpPage 0 to 6 maps to
		// titles 521 to 533 and bodies 522 to 534.
		int titleId = 521 + helpPage * 2;
		int bodyId = titleId + 1;
		fontRenderer.setStyle(2);
		byte[] title = getText(titleId).getBytes();
		fontRenderer.wrapText(title, 90, 50);
		// After wrapText, glyphWidths[0] holds the wrapped line count, so a title of more than one
		// line is drawn wrapped and a one-line title as plain bytes.
		if (Sprite.glyphWidths[0] > 1) {
			fontRenderer.drawWrapped(title, Sprite.glyphWidths, 48, 8, 0, -1, 3);
		} else {
			fontRenderer.drawBytes(title, 48, 5, 17);
		}

		fontRenderer.setStyle(1);
		byte[] body = getText(bodyId).getBytes();
		fontRenderer.wrapText(body, 84, 50);
		// The up arrow shows only after scrolling down; the down arrow shows while scrollTarget is
		// not -1, meaning more lines remain.
		if (scrollPos > 0) {
			sprites[12].paint(25, 48, 15, 33);
		}

		if (scrollTarget != -1) {
			sprites[12].paint(26, 48, 53, 17);
		}

		fontRenderer.drawWrapped(body, Sprite.glyphWidths, 48, 32, scrollPos, scrollTarget, 3);
		fontRenderer.setStyle(1);
		fontRenderer.drawBytes((new StringBuffer().append("< ").append(helpPage + 1).append("/").append(7).append(" >")).toString().getBytes(), 48, 55, 17);
		sprites[12].paint(8, 1, 32, 6);
		sprites[12].paint(11, 91, 32, 10);
	}

	public static final void handleTextNavigation() {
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
			if (scrollPos >= 4) {
				scrollPos -= 4;
				scrollTarget = 4;
			}
		} else if ((keyState & 2304) != 0) {
			// Scrolls by four lines. For example, with scrollLimit 10, scrollPos goes from 0 to 4,
			// then to 8 with scrollTarget set to -1 to hide the down arrow, and then stops because
			// 12 is not below 10.
			if (scrollPos + 4 + 4 < scrollLimit) {
				scrollPos += 4;
			} else if (scrollPos + 4 < scrollLimit) {
				scrollPos += 4;
				scrollTarget = -1;
			}
		} else if ((keyState & 4227072) != 0) {
			// bannerState 1 returns to state 17; any other value goes to state 18 and forces a
			// redraw.
			if (bannerState == 1) {
				setLabels(0, 3);
				changeState(17);
			} else {
				setLabels(1, 3);
				changeState(18);
				canAct = true;
				needsRedraw = true;
			}
		}

		// A page change needs a new line count and a reset scroll, so the limit is recomputed
		// after the branch above.
		if ((keyState & 4112) != 0 || (keyState & 8256) != 0) {
			refreshScrollLimit();
		}

	}

	public static final void buildTextBuffer() {
		StringBuffer sb = new StringBuffer("");
		Object marker = null;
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

		textBuffer = sb.toString().getBytes();
		savedTextTable = Sprite.glyphWidths;
		// The shared glyph table is swapped for one sized to this buffer plus 10; the old table
		// must be restored by advanceTextScroll before other wrapped text is drawn.
		Sprite.glyphWidths = new short[textBuffer.length + 10];
		fontRenderer.wrapText(textBuffer, 92, 50);
		textScrollPos = 0;
		textScrollCount = 8;
		textScrollEnd = Sprite.glyphWidths[0];
		// Starts the text seven line heights below the top, so the credits scroll in from the
		// bottom.
		textScrollOffset = 7 * (fontRenderer.ascent + fontRenderer.height());
	}

	public static final void drawTextScroll(Graphics g) {
		g.setClip(0, 0, 96, 65);
		g.setColor(0);
		g.fillRect(0, 0, 96, 65);
		fontRenderer.setStyle(1);
		// Clipping to the band from y 5 to 55 cuts lines off cleanly as they scroll; the full clip
		// is restored afterwards.
		g.setClip(0, 5, 96, 50);
		fontRenderer.drawWrapped(textBuffer, Sprite.glyphWidths, 48, 5 + textScrollOffset, textScrollPos, textScrollCount, 17);
		g.setClip(0, 0, 96, 65);
	}

	public static final void advanceTextScroll() {
		// Moves up one pixel per call; after a full line height the next line becomes the first
		// drawn and the offset restarts at 0.
		--textScrollOffset;
		if (-textScrollOffset > fontRenderer.ascent + fontRenderer.height()) {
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
			textBuffer = null;
			Sprite.glyphWidths = savedTextTable;
			if (bannerState == 1) {
				setLabels(0, 3);
				changeState(17);
			} else {
				setLabels(1, 3);
				changeState(18);
				canAct = true;
				needsRedraw = true;
			}
		}

	}

	public static final void refreshScrollLimit() {
		scrollPos = 0;
		int titleId = 521 + helpPage * 2;
		final int bodyId = titleId + 1;
		// Wrapping the body sets glyphWidths[0] to its line count; a body of more than four lines
		// needs the down arrow.
		fontRenderer.wrapText(getText(bodyId).getBytes(), 86, 50);
		scrollLimit = Sprite.glyphWidths[0];
		if (scrollLimit > 4) {
			scrollTarget = 4;
		} else {
			scrollTarget = -1;
		}

	}

	public static final void loadMenuResources() {
		loadResources("/menu", 56);
		Sprite.palette = getResourceBytes(3);
		fontRenderer = new Sprite();
		fontRenderer.load(getResourceBytes(5), 0);
		// fontHolder being set is what tells updateScreen that this stage has run.
		fontHolder = fontRenderer;
		resetTimers();
	}

	public static final void loadStringResources() {
		loadResources("/str", -1);
		final byte[] resource1 = getResourceBytes(1);
		final byte[] resource0 = getResourceBytes(0);
		// Resource 1 is passed before resource 0.
		setResourceData(0, resource1, resource0);
		resetTimers();
	}

	public static final void updateBlink() {
		// blinkOn flips once every frameDivisor frames, so the intro text shows and hides in
		// turns.
		if (frameCounter3 % frameDivisor == 0) {
			blinkOn = !blinkOn;
		}

		// Any key at all leaves the intro for state 17 and loads node script 1.
		if (keyState != 0) {
			changeState(17);
			loadNodeScript(1, 1);
		}

	}

	public static final void drawIntroScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 96, 65);
		sprites[20].paint(0, 48, 0, 0);
		if (!blinkOn) {
			drawIntroText(g);
		}

	}

	public static final void drawIntroText(Graphics g) {
		String text = getText(189);
		fontRenderer.setStyle(1);
		fontRenderer.drawString(text, 48, 55, 17);
	}

	public static final void advanceStage() {
		// Both skipStages and level 9 end the run by returning to the menu.
		if (skipStages) {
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
			final int[] row = flagGrid[3];
			row[2] = row[2] & -131073;
			endFlag = false;
			changeState(26);
		}
	}

	public static final void handleOptionSelect() {
		if ((keyState & 1028) != 0) {
			if (optionSelected == 0) {
				optionSelected = 1;
			} else {
				optionSelected = 0;
			}
			needsRedraw = true;
		} else if ((keyState & 2304) != 0) {
			if (optionSelected == 0) {
				optionSelected = 1;
			} else {
				optionSelected = 0;
			}
			needsRedraw = true;
		} else if ((keyState & 81952) != 0) {
			// Choice 0 starts the next level; the other choice goes to state 4. optionSelected is
			// reset to 0 in both cases, so the screen opens on the first item next time.
			if (optionSelected == 0) {
				++currentLevel;
				stopAllSounds();
				changeState(8);
				optionSelected = 0;
			} else {
				changeState(4);
				canAct = true;
				needsRedraw = true;
				optionSelected = 0;
			}
		}

	}

	public static final void drawOptionScreen(Graphics g) {
		g.setClip(0, 0, 96, 65);
		g.setColor(0);
		g.fillRect(0, 0, 96, 65);
		fontRenderer.setStyle(1);
		byte[] question = getText(510).getBytes();
		fontRenderer.wrapText(question, 94, 65);
		fontRenderer.drawWrapped(question, Sprite.glyphWidths, 48, 12, 0, -1, 3);
		// Text 512 sits on the upper line and is the choice for optionSelected 0.
		if (optionSelected == 0) {
			fontRenderer.setStyle(2);
			fontRenderer.drawString(getText(512), 48, 32, 3);
			fontRenderer.setStyle(1);
			fontRenderer.drawString(getText(511), 48, 42, 3);
		} else {
			fontRenderer.setStyle(1);
			fontRenderer.drawString(getText(512), 48, 32, 3);
			fontRenderer.setStyle(2);
			fontRenderer.drawString(getText(511), 48, 42, 3);
		}

		paintHud(g);
	}

	public static final void loadScript() {
		int first = 0;
		int second = 0;

		// Every tile is cleared before parsing. A null script returns after clearing and
		// resetting, without calling finishLoad.
		for (int i = 0; i < tileData.length; ++i) {
			setTile(i, (short) 0);
		}

		resetStage();
		clearSprites();
		bonusMode = false;
		short[] params = new short[10];
		int offset = 0;
		if (packedScript == null) {
			return;
		}

		// Each record: size byte, 16-bit type, two skipped bytes, 16-bit x and y, then (size - 4) 16-bit parameters.
		while (offset < packedScript.length) {
			int blockSize;
			// A zero size byte is a one-byte pad and is skipped.
			if ((blockSize = packedScript[offset++] & 255) == 0) {
				continue;
			}

			short type = (short) ((packedScript[offset++] & 255) + ((packedScript[offset++] & 255) << 8));
			++offset;
			++offset;
			int reserved = 0;
			short posX = (short) ((packedScript[offset++] & 255) + ((packedScript[offset++] & 255) << 8));
			short posY = (short) ((packedScript[offset++] & 255) + ((packedScript[offset++] & 255) << 8));

			int i;
			for (i = 0; i < blockSize - 4; ++i) {
				params[i] = (short) ((packedScript[offset++] & 255) + ((packedScript[offset++] & 255) << 8));
			}

			// Unused parameter slots are zeroed so values from the previous record do not leak
			// into this one.
			while (i < 10) {
				params[i++] = 0;
			}

			switch (type) {
				case 1: {
					short tile = encodeTile(params[0], params[1]);
					short kind = params[0];
					short variant = params[1];
					int shiftX = 0;
					int size = 1;
					if (isTileShapeA(tile)) {
						shiftX = 8;
						size = 2;
					} else if (isTileShapeB(tile)) {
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
								grade = levelTable[variant];
								break;
							case 1:
								blockKind = 3;
								grade = lookupTileType(variant, 1);
								break;
							case 2:
								blockKind = 2;
								grade = tileGroups[variant];
								break;
						}

						addTile(blockKind, cellX, cellY, size, size, grade);
					}

					if (size == 1) {
						// Single cells are set directly; larger shapes are drawn as a size-by-size
						// diamond.
						setTile(mapIndex, tile);
					} else {
						paintDiamond(mapIndex, tile, size, size);
					}
					break;
				}
				case 3: {
					if (!bonusMode) {
						initBoard();
					}

					// At most 40 cells are stored; further records of this type are ignored.
					if (cellCount == 40) {
						break;
					}

					setCellField(cellCount, 5, params[0] / 16);
					setCellField(cellCount, 6, params[1] / 8);
					setCellField(cellCount, 0, params[2]);
					setCellField(cellCount, 1, params[3]);
					setCellField(cellCount, 2, params[4]);
					setCellField(cellCount, 4, params[5]);
					// Field 3 holds the map index of the record position; for example, posX 24,
					// posY 12 and mapWidth 10 give 3 + 3 * 10 = 33.
					setCellField(cellCount, 3, (posX >> 3) + (posY >> 2) * mapWidth);
					++cellCount;
					break;
				}
				case 4: {
					// At most 40 entities are stored; fields 4 to 7 always start at 0.
					if (ropeCount == 40) {
						break;
					}

					setEntityField(ropeCount, 0, params[0]);
					setEntityField(ropeCount, 1, params[1]);
					setEntityField(ropeCount, 2, params[2]);
					setEntityField(ropeCount, 3, params[3]);
					setEntityField(ropeCount, 4, 0);
					setEntityField(ropeCount, 5, 0);
					setEntityField(ropeCount, 6, 0);
					setEntityField(ropeCount, 7, 0);
					++ropeCount;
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
					// which addTile places without marking tiles or setting a cost.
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

					addTile(blockKind, posX + cost >> 3, posY - 8 >> 2, height, height, params[2]);
					break;
				}
				default:
					break;
			}
		}

		// Dropping the script means a second call only clears the map and then returns.
		packedScript = null;
		finishLoad();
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

	public static final void addTile(int kind, int cellX, int cellY, int count, int value, int grade) {
		// Overwrites the slot at blockCount; the caller's record caps do not apply here.
		actors[blockCount] = new Block();
		int x = cellX << 3;
		int y = cellY << 2;

		switch (kind) {
			case 1:
				// The mark uses the negated value; script kinds 2 and 3 become block kinds 3 and 2
				// here.
				markTiles(17, x, y, count, -value, true);
				actors[blockCount].kind = 1;
				actors[blockCount].cost = bonusValues[grade - 1] * actors[blockCount].scale;
				break;
			case 2:
				markTiles(19, x, y, count, -value, true);
				actors[blockCount].kind = 3;
				actors[blockCount].cost = costTable[grade - 1];
				break;
			case 3:
				markTiles(18, x, y, count, -value, true);
				actors[blockCount].kind = 2;
				actors[blockCount].cost = delaysB[grade - 1];
		}

		actors[blockCount].amount = count;
		actors[blockCount].sign = value;
		actors[blockCount].level = grade;
		// A random amount below 225 is added to the block's delay, assuming randomInt excludes its
		// bound, so blocks do not all act on the same frame.
		actors[blockCount].delay += randomInt(225);
		actors[blockCount].update();
		// The sum is cast to byte, so totals above 127 wrap around.
		levelPlaced[kind] = (byte) (levelPlaced[kind] + count * value);
		++blockCount;
	}
}
