import javax.microedition.lcdui.Graphics;

/**
 * One dynamic entity on the game map.
 *
 * Fields:
 *   state     — behaviour selector, see update() and paint()
 *   values    — raw parameter slots, meaning depends on state (see below)
 *   cell      — tile index on the map grid (cell = col + row * mapWidth)
 *   x         — pixel X relative to map origin
 *   y         — pixel Y relative to map origin
 *   flags     — bitmask of drawing and rule flags
 *   sheet     — which sprite sheet this object draws from
 *   sequence  — current animation sequence within that sheet
 *   frame     — current frame within the sequence
 *   frameTick — ticks spent on the current frame; -1 when not animating
 *   category  — category passed to Game.activate
 *
 * values slots by state:
 *   1   [0]=initial frame, [1]=unused
 *   4   [0]=sheet mode
 *   6   [0]=sequence, [1]=unused, [2]=replacement frame for the object on this cell
 *   10  [0]=sequence, [1]=sheet index, [2]=frame, [3]=row count, [4]=yOffset, [5]=cover flag
 *   11  [0]=value, [1]=elapsed ticks
 */
public final class MapObject {

	public byte   state;              // behaviour selector, see update()
	public short  cell;               // cell index this object lives on (cell = col + row * mapWidth)
	public short  x;                  // pixel X position, relative to map origin (used for drawing)
	public short  y;                  // pixel Y position, relative to map origin (used for drawing)
	public short  flags;              // bitmask of flag values
	public byte   sheet;              // which sprite sheet this object draws from; -1 when unset
	public byte   sequence;           // which animation sequence inside that sheet is playing
	public byte   frame;              // which frame inside that sequence is currently shown
	public byte   frameTick;          // ticks spent on the current frame; -1 when not animating
	public short[] values;            // extra parameters - meaning depends on state, see class doc above
	public byte   category;           // category passed to Game.activate, set during init

	public MapObject() {
		reset();
	}

	public MapObject(int state, short[] values, int sheet,
				  int x, int y, int cell) {
		init(state, values, sheet, x, y, cell);
	}

	private void reset() {
		this.values    = null;
		this.state     = 0;
		this.cell      = 0;
		this.x         = 0;
		this.y         = 0;
		this.flags     = 0;
		this.sheet     = -1;
		this.sequence  = 0;
		this.frame     = 0;
		this.frameTick = -1;
		this.category  = 0;
	}

	private void init(int newState, short[] src,
					  int newSheet, int newX, int newY, int cellId) {
		// Clears every field first so flags, frameTick and category do not carry over.
		reset();
		this.x         = (short) newX;
		this.y         = (short) newY;
		this.sheet     = (byte)  newSheet;
		this.cell      = (short) cellId;
		this.state     = (byte)  newState;

		switch (state) {
			case 1:
				values       = new short[2];
				values[0]    = src[0];              // initial sprite frame index
				values[1]    = 0;
				category     = Game.CATEGORY_B;
				// frameTick stays -1 from reset, so the object counts as finished immediately and
				// its first update registers the hitbox.
				frame        = (byte) src[0];
				break;

			// Static object with a hitbox registered right away
			case 4:
				// Hitbox extends 16 px to the left of the sprite
				final int HITBOX_LEFT_PADDING = 16;
				values        = new short[1];
				values[0]     = src[0];             // sheet mode used when drawing
				frame         = 0;
				category      = Game.CATEGORY_A;
				this.flags   |= 0x200;
				final int sheetIndex = sheet;
				// Example: x 100 and a 20 x 30 frame give a box at x 84, y-30, 36 wide, 30
				// tall. Flag 0x200 stops it from being added again.
				Game.addHitBox(
						x - HITBOX_LEFT_PADDING,
						y - Game.sheets[sheetIndex].frameHeight(frame),
						Game.sheets[sheetIndex].frameWidth(frame) + HITBOX_LEFT_PADDING,
						Game.sheets[sheetIndex].frameHeight(frame));
				break;

			case 6:
				values       = new short[3];
				values[0]    = src[0];              // sequence to play
				values[1]    = src[1];
				values[2]    = src[2];              // replacement frame for the object on this cell
				setSequence(values[0]);
				category     = Game.CATEGORY_B;
				break;

			case 7:
				frame        = (byte) src[0];
				category     = Game.CATEGORY_A;
				break;

			case 9:
				frame        = (byte) src[0];
				category     = Game.CATEGORY_A;
				break;

			// Plays an animation while a sprite slides down into view, then disappears
			case 10:
				values       = new short[6];
				values[0]    = src[0];              // sequence to play
				values[1]    = src[1];              // sheet index of the sliding sprite
				values[2]    = src[2];              // frame of the sliding sprite
				values[3]    = src[3];              // row count used for the clip height
				// src[4] goes to slot 5, not 4; slot 4 is the offset that starts at 0.
				values[5]    = src[4];              // when 0, a cover frame is drawn on top
				values[4]    = 0;                   // yOffset: grows by one each tick
				setSequence(values[0]);
				category     = Game.CATEGORY_B;
				break;

			// Floating value shown for 60 ticks
			case 11:
				values       = new short[2];
				values[0]    = src[0];              // value to display
				values[1]    = 0;                   // elapsed ticks; done if > 60
				category     = Game.CATEGORY_C;
				break;

			default:
				break;
		}

		// Objects are not registered while the game is in phase 1
		if (Game.phase != 1) {
			Game.activate(this, category);
		}
	}

	public final void update() {
		switch (state) {
			case 1:   updateWait();    break;
			case 6:   updateStep();    return;
			case 10:  updateSlide();   return;
			case 11:  updateCounter(); return;
			default:                   break;
		}
	}

	public final void paint(Graphics g) {
	  try {
		// Animated marker from sheet 11 drawn over the object when the level state matches this cell
		if (state == 1 && (flags & 0x40) == 0
			&& Game.levelReady
			&& Game.cellValue(0) == 5
			&& Game.cellValue(2)
			   == Game.colorOf(Game.tileOf(Game.cellMap[cell >> 1]))) {
			// The first frame index of the sequence is masked with 0xFF so it is read as unsigned.
			int w = Game.sheets[sheet].frameWidth(
						Game.sheets[sheet]
							.frames[
							Game.sheets[sheet].seqStart[sequence]]
							& 0xFF);
			int h = Game.sheets[sheet].frameHeight(
						Game.sheets[sheet]
							.frames[
							Game.sheets[sheet].seqStart[sequence]]
							& 0xFF);
			final int MARKER_TOP_MARGIN = 34;   // layout anchor: board starts 34 px from screen top
			// The marker is shifted right by half the frame width.
			int drawX = x - Game.cameraX + (w >> 1);
			int drawY = y - Game.cameraY
						+ MARKER_TOP_MARGIN
							- h;
			Game.sheets[11]
				.drawSequence(9,
							  Game.tick % Game.sheets[11].frameCount(9),
							  drawX, drawY, 0);
		}

		// Flag 0x40 always hides the object here. Once 0x200 is set (hitbox registered), paint
		// also skips it unless one of 0x80, 0x100, 0x400, 0x800 or 0x20 is set. A state 4 object
		// has 0x200 from init, so with no other flags it is never drawn by paint.
		if ((flags & 0x40) != 0 ||
			((flags & 0x200) != 0
				&& (flags & 0x80) == 0
				&& (flags & 0x100) == 0
				&& (flags & 0x400) == 0
				&& (flags & 0x800) == 0
				&& (flags & 0x20) == 0)) {
			return;
		}

		switch (state) {
			case 0:
			case 6:
				break;

			case 4:
				Game.sheets[sheet].setMode(values[0]);
				// fall through — draw sprite like default
			default:
				drawSprite();
				break;

			case 1:
				drawSprite();
				break;

			case 7:
				Game.sheets[sheet].setMode(2);
				drawSprite();
				// The mode is reset to 0 because the sheet is shared with other objects.
				Game.sheets[sheet].setMode(0);
				break;

			case 9:
				// mode 1 unless this cell holds the target value
				if (Game.cellFlags[cell >> 1] != Game.targetCell) {
					Game.sheets[sheet].setMode(1);
				} else {
					Game.sheets[sheet].setMode(0);
				}
				drawSprite();
				Game.sheets[sheet].setMode(0);
				// The hitbox is registered on the first paint that reaches here, then flag 0x200
				// prevents repeats.
				if ((flags & 0x200) == 0) {
					flags |= 0x200;
					Game.addHitBox(x, y
								   - Game.sheets[sheet]
								   .frameHeight(frame),
								   Game.sheets[sheet]
								   .frameWidth(frame),
								   Game.sheets[sheet]
								   .frameHeight(frame));
				}
				break;

			case 10: {
				// values: [1]=sheet index, [2]=frame, [3]=row count, [4]=yOffset, [5]=cover flag
				final int SLIDE_TOP_MARGIN = 34;  // layout anchor: board starts 34 px from screen top
				final int ROW_CLIP_STEP = 8;      // pixels cut from the clip height per row
				int px = x - Game.cameraX;
				int py = y - Game.cameraY + SLIDE_TOP_MARGIN;
				int ww   = Game.sheets[values[1]].frameWidth(values[2]);
				int hh   = Game.sheets[values[1]].frameHeight(values[2]);
				// Clip height shrinks by 8 px per row: frame height 40 with rows 2 leaves 40-24=16
				// px visible. It is then intersected with the board area.
				g.setClip(px, py - hh, px + ww,
						  hh - ROW_CLIP_STEP
							  * (values[3] + 1));
				g.clipRect(0, SLIDE_TOP_MARGIN, 240, 249);

				// values[4] is 0 only before the first updateSlide, so the hitbox is added at most
				// once.
				if (values[4] == 0) {
					Game.addHitBox(x, y - hh, ww, hh);
				}
				Game.sheets[values[1]]
					.drawFrame(values[2], px, py + values[4],
							   0);

				// Restores the board clip so the cover frame and later objects are not cut by the
				// sliding clip.
				g.setClip(0, SLIDE_TOP_MARGIN, 240, 249);

				// Cover frame from sheet 7 drawn over the sliding sprite
				if (values[5] == 0) {
					Game.sheets[7]
						.drawFrame(40 + values[3], px, py, 0);
				}

				drawSprite();
			}
			break;

			case 11:
				if (sheet == -1) {
					// values: [0]=value, [1]=yOffset
					// Without a sheet the value is drawn as text
					Game.hudSheet.setMode(
						values[0] > 0 ? 5 : 6);
					Game.hudSheet.drawText(
						Game.digits(values[0] * 10, true),
						x - Game.cameraX,
						y - Game.cameraY + 34
						- values[1], Graphics.HCENTER
									 | Graphics.TOP);
					Game.hudSheet.setMode(1);
					break;
				}
				// Otherwise values[0] is a frame of the object's sheet;
				// values: [0]=frame, [1]=yOffset
				Game.sheets[sheet].drawFrame(
					values[0],
					x - Game.cameraX,
					y - Game.cameraY + 34 - values[1], 0);
				break;
		}

		if ((flags & 0x20) != 0) {
			final int BLINK_SCREEN_X_MARGIN = 2;
			final int BLINK_SCREEN_Y_MARGIN = 2;
			// Positioned from the cell grid, not from x/y. The frame comes from values[1].
			int x1 = (cell % Game.mapWidth)  * 16;
			int y1 = (cell / Game.mapWidth) * 8;
			Game.sheets[14].drawFrame(
				values[1],
				x1 - Game.cameraX - BLINK_SCREEN_X_MARGIN,
				y1 - Game.cameraY + 34 - BLINK_SCREEN_Y_MARGIN, 0);
		}

		if ((flags & 0x400) != 0
			|| (flags & 0x800) != 0) {
			// When both are set, 0x800 wins and sequence 0 is used.
			int effectType = (flags & 0x800) != 0 ? 0 : 1;
			final int SPLASH_SCREEN_X_MARGIN = 2;
			final int SPLASH_SCREEN_Y_MARGIN = 2;
			int x2 = (cell % Game.mapWidth)  * 16;
			int y2 = (cell / Game.mapWidth) * 8;
			Game.sheets[8].drawSequence(
				effectType,
				Game.tick % Game.sheets[8].frameCount(effectType),
				x2 - Game.cameraX - SPLASH_SCREEN_X_MARGIN,
				y2 - Game.cameraY + 34 - SPLASH_SCREEN_Y_MARGIN, 0);
		}
		} catch (Exception ignored) {
		}
	}

	public final void draw(int offsetX, int offsetY) {
		int screenX = x + offsetX;
		int screenY = y + offsetY;
		switch (state) {
			case 0:
				return;
			case 1:
				if ((flags & 0x100) != 0) {
					return;
				}
				// The frame is drawn only once the animation has finished; 0x100 suppresses it
				// entirely.
				if (isFinished()) {
					Game.sheets[sheet].drawFrame(frame, screenX, screenY, 0);
				}
				break;
			case 4:
				Game.sheets[sheet].setMode(values[0]);
				Game.sheets[sheet].drawFrame(frame, screenX, screenY, 0);
				return;
			case 7:
				Game.sheets[sheet].setMode(2);
				Game.sheets[sheet].drawFrame(frame, screenX, screenY, 0);
				Game.sheets[sheet].setMode(0);
				return;
			case 9:
				Game.sheets[sheet].drawFrame(frame, screenX, screenY, 0);
				return;
			default:
				break;
		}
	}

	// Area is given in 32 x 16 pixel units
	public final boolean intersects(int col, int row, int cols, int rows) {
		// Edges are inclusive. y is the sprite's bottom, since the sprite extends upward by its
		// frame height. Example: col 2, cols 1 covers x 64 to 96.
		if (x <= (col + cols) * 32
			&& x + Game.sheets[sheet].frameWidth(frame) >= col * 32
			&& y >= row * 16
			&& y - Game.sheets[sheet].frameHeight(frame) <= (row + rows) * 16) {
			return true;
		}
		return false;
	}

	/**
	 * frameTick 0 rather than -1 turns animation on.
	 */
	public final void setSequence(int newSequence) {
		sequence  = (byte) newSequence;
		frame     = 0;
		frameTick = 0;
	}

	private void drawSprite() {
		// Rejects the reset value -1 and any index of 27 or more before sheets is indexed.
		if (sheet < 0 || sheet >= 27) {
			return;
		}

		final int SPRITE_TOP_MARGIN = 34;   // layout anchor: board starts 34 px from screen top
		final int FILL_PERIOD       = 10;   // bar animation cycles over 10 ticks
		int px0 = x - Game.cameraX;
		int py0 = y - Game.cameraY + SPRITE_TOP_MARGIN;

		if ((flags & 0x80) != 0) {
			int ht    = Game.spriteHeight(Game.cellMap[cell >> 1]);
			// Example: frame height 48 and height 3 give (48-24)*(tick%10)/10, so the fill moves 0
			// to 21 px over ten ticks.
			int fill1 = (Game.sheets[sheet].frameHeight(values[0]) - ht * 8)
						* (Game.tick % FILL_PERIOD) / FILL_PERIOD;
			Game.drawBar(px0, py0 - ht * 8 - fill1, 0xFFFFFF,
						 ht, 0, Game.paletteA);
			Game.drawShade(px0, py0 - ht * 8, ht, Game.paletteA);

			if (frameTick >= 0) {
				// Bit 0x10 is stripped from the flags passed to the sheet. The sprite itself is
				// drawn only when 0x80 is set.
				Game.sheets[sheet].drawSequence(sequence, frame, px0, py0, flags & ~0x10);
			} else if (frame >= 0) {
				Game.sheets[sheet].drawFrame(frame, px0, py0, flags & ~0x10);
			}
		}

		if ((flags & 0x80) != 0) {
			int ht2    = Game.spriteHeight(Game.cellMap[cell >> 1]);
			int filled = (Game.sheets[sheet].frameHeight(values[0]) - ht2 * 8)
						 * (Game.tick % FILL_PERIOD) / FILL_PERIOD;
			Game.drawBar(px0, py0 - ht2 * 8 - filled, 0xFFFFFF,
						 ht2, 0, Game.paletteB);
			Game.drawShade(px0, py0 - ht2 * 8, ht2, Game.paletteB);
		}

		// Label for the colour of the tile under this cell, if it has one
		if ((flags & 0x80) != 0) {
			int   colorIdx = Game.colorOf(Game.tileOf(Game.cellMap[cell >> 1]));
			if (colorIdx != -1) {
				int ht3          = Game.spriteHeight(Game.cellMap[cell >> 1]);
				int px3          = px0 + ht3 * 16 / 2;
				int flashColor   = 0xFF0000;   // red during a blink beat
				int steadyColor  = 0xFFFF00;   // yellow otherwise
				// Red only on ticks that are a multiple of SPRITE_BLINK_TIMING.
				int blinkColor   = Game.tick
								 % Game.SPRITE_BLINK_TIMING == 0
									? flashColor
									  : steadyColor;
				Game.drawLabel(px3, py0 - ht3 * 8,
							   colorIdx, blinkColor);
			}
		}
	}

	private void advanceFrame() {
		if (sheet < 0 || sheet >= 27) {
			return;
		}
		// Not animating — nothing to do
		if (frameTick < 0) {
			return;
		}
		int dur = Game.sheets[sheet].frameDuration(sequence, frame);
		if (dur == 0) {
			return; // duration == 0 means "hold frame forever"
		}
		if (++frameTick < dur) {
			return; // not time to move to next frame yet
		}
		frameTick = 0;
		// The frame wraps to 0 after the last one, so the animation loops until stopped by setting
		// frameTick to -1.
		if (++frame < Game.sheets[sheet].frameCount(sequence)) {
			return;
		}
		frame = 0;
	}

	private void updateWait() {
		advanceFrame();
		if (!isFinished()) {
			return;
		}
		if (sheet == 4) {
			frameTick     = -1; // stop animating
			frame         = (byte) values[0]; // go back to initial frame
		} else {
			if (sheet != 5) {
				frameTick = -1;
				frame     = (byte) values[0];
			} else {
				frameTick = -1;
				frame     = (byte) values[0];
			}
		}
		// Flag 0x200 marks the hitbox as registered, so it is added only the first time the
		// animation is found finished.
		if ((flags & 0x200) == 0) {
			flags |= 0x200;
			Game.addHitBoxFor(this);
		}
	}

	private boolean isFinished() {
		if (frameTick == -1) {
			return true; // not animating → considered finished
		}
		if (frame != Game.sheets[sheet].frameCount(sequence) - 1) {
			return false; // not on last frame yet
		}
		int dur = Game.sheets[sheet].frameDuration(sequence, frame);
		// advanceFrame resets frameTick on reaching dur, so dur-1 is its last value. Example: dur
		// 3 on the last frame gives ticks 0,1,2; the check passes at 2, before the sequence wraps
		// to frame 0. A held frame (dur 0) counts as finished at once.
		return dur == 0 || frameTick == dur - 1;
	}

	private void updateStep() {
		advanceFrame();
		if (!isFinished()) {
			return;
		}

		// Sequences 0, 2 and 4 are each followed by the next odd one; when any other sequence
		// finishes, the object is removed.
		if (sequence == 0 || sequence == 2 || sequence == 4) {
			// Go to the next sequence
			setSequence(sequence + 1);

			// findObjectAt returns -1 if nothing is at this cell
			int occupantId = Game.findObjectAt(cell);
			if (occupantId == -1) {
				return;
			}

			// Expects the object found on this cell to have a non-null values array with at least
			// one slot.
			MapObject occupant = Game.objects[occupantId];
			short oldFrame = occupant.values[0];
			occupant.values[0] = values[2];       // copy replacement sprite frame
			occupant.frame  = (byte) values[2];
			occupant.flags &= ~0x40;

			// Hitbox of the old frame at the occupant's current position
			short oldW = Game.sheets[occupant.sheet].frameWidth(oldFrame);
			short oldH = Game.sheets[occupant.sheet].frameHeight(oldFrame);
			Game.addHitBox(occupant.x, occupant.y - oldH, oldW, oldH);

			// Hitbox of the new frame at the same position
			short newW = Game.sheets[occupant.sheet].frameWidth(occupant.frame);
			short newH = Game.sheets[occupant.sheet].frameHeight(occupant.frame);
			Game.addHitBox(occupant.x, occupant.y - newH, newW, newH);

			// The occupant is moved onto this cell, shifted left depending on the tile type
			int xOff = 0;
			short type = Game.tileOf(Game.cellMap[cell >> 1]);
			if (Game.isSwitch(type)) {
				xOff = 16;
			} else if (Game.isSpecial(type)) {
				xOff = 32;
			}

			// Grid cells are 16 x 8 px. Example: mapWidth 10, cell 23 gives col 3, row 2, so x =
			// 48 - xOff and y = 32.
			occupant.x = (short)(cell % Game.mapWidth  * 16 - xOff);
			occupant.y = (short)(cell / Game.mapWidth * 8  + 16);

			short cellType = Game.tileOf(Game.cellMap[cell >> 1]);
			if (Game.isSwitch(cellType)) {
				Game.setCellValue(cell, 2, 2);
			} else if (Game.isSpecial(cellType)) {
				Game.setCellValue(cell, 3, 3);
			}
		} else {
			// Last sequence finished → remove from game
			state = 0;
		}
	}

	private void updateSlide() {
		advanceFrame();
		// values[4] grows each tick; when it passes the frame height, done
		if (++values[4] + (values[3] + 1) * 8 > Game.sheets[values[1]].frameHeight(values[2])) {
			state = 0;
		}
	}

	private void updateCounter() {
		// Pre-increment: state goes to 0 on the 61st update.
		if (++values[1] > 60) {
			state = 0;
		}
	}
}
