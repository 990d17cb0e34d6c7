/**
 * Represents a placed scene object: a pixel position, a sprite sheet with frame and look bytes,
 * and a flags int that packs the type in bits 16-23, the draw layer in bits 24-31 and a highlight
 * bit 0x20. The data constructor chains to the position constructor, picks look, frame and layer
 * from params[0] by type, then registers itself with GameCanvas.addEffect. draw switches on the
 * same type to choose palette and frame, and updateHighlight recomputes bit 0x20 on each call.
 */
public final class Actor {

	public Actor(BitmapFont spriteSheet, int pixelX, int pixelY) {
		// A cell index of -1 and flags of 0 give an actor with no cell and type 0, which draw
		// skips.
		this.cellIndex = -1;
		this.x = (short) pixelX;
		this.y = (short) pixelY;
		this.flags = this.flags & 0xFFFFFF;
		this.flags = 0;
		this.sprite = spriteSheet;
		this.frame = 0;
	}

	public Actor(int type, short[] params, int spriteId,
			int posX, int posY, int cell) {
		this(GameCanvas.sprites[spriteId], posX, posY);
		this.cellIndex = (short) cell;
		// bits 16-23 hold the actor type, bits 24-31 the layer
		this.flags = (this.flags & 0xFF00FFFF | type << 16 & 0xFF0000);

		// Type 1 goes on the object layer and types 3, 4, 7 and 9 on the ground layer; any other
		// type keeps layer bits zero and look unset.
		switch (this.flags >> 16 & 0xFF) {
		case 3:
			this.look = (byte) params[0];
			this.frame = 0;
			this.flags = (this.flags & 0xFFFFFF | GameCanvas.groundLayer << 24 & 0xFF000000);
			break;
		case 1:
			this.look = (byte) params[0];
			this.flags = (this.flags & 0xFFFFFF | GameCanvas.objectLayer << 24 & 0xFF000000);
			this.frame = (byte) params[0];
			break;
		case 7:
			this.frame = (byte) params[0];
			this.flags = (this.flags & 0xFFFFFF | GameCanvas.groundLayer << 24 & 0xFF000000);
			break;
		case 9:
			this.frame = this.look = (byte) params[0];
			this.flags = (this.flags & 0xFFFFFF | GameCanvas.groundLayer << 24 & 0xFF000000);
			break;
		case 4:
			this.look = (byte) params[0];
			this.frame = 0;
			this.flags = (this.flags & 0xFFFFFF | GameCanvas.groundLayer << 24 & 0xFF000000);
		case 2:
		case 5:
		case 6:
		case 8:
		}

		// Registration comes last so the canvas receives the final type, layer, look and frame.
		GameCanvas.addEffect(this, (byte) (this.flags >> 16 & 0xFF));
	}

	public final void draw(int originX, int originY) {
		switch (this.flags >> 16 & 0xFF) {
		case 0:
			return;
		case 1:
			this.sprite.drawFrame(this.look, this.x + originX, this.y + originY, 0);
			break;
		case 3:
			this.sprite.setPaletteIndex(this.look);
			this.sprite.drawFrame(this.frame, this.x + originX, this.y + originY, 0);
			break;
		case 4:
			this.sprite.setPaletteIndex(this.look);
			this.sprite.drawFrame(0, this.x + originX, this.y + originY, 0);
			break;
		case 7:
			int arrowFrame = 0;
			// Frame 2 is used when both start offsets are zero; otherwise frame 0.
			if ((GameCanvas.startOffsetX == 0) && (GameCanvas.startOffsetY == 0))
				arrowFrame = 2;
			else if ((GameCanvas.endOffsetX == 0) && (GameCanvas.endOffsetY == 0)) {
				arrowFrame = 0;
			}
			this.sprite.setPaletteIndex(2);
			this.sprite.drawFrame(arrowFrame, this.x + originX, this.y + originY, 0);
			// Palette 0 is restored so later draws from this sheet, which other actors can share
			// through GameCanvas.sprites, are not tinted.
			this.sprite.setPaletteIndex(0);
			break;
		case 5:
		case 6:
		case 8:
		default:
			break;
		case 9:
			this.sprite.drawFrame(this.look, this.x + originX, this.y + originY, 0);
		case 2:
		}
	}

	public final void updateHighlight() {
		if ((this.sprite != GameCanvas.sprites[0])
				&& (this.sprite != GameCanvas.sprites[1])
				&& (this.sprite != GameCanvas.sprites[2]))
			return;
		// bit 0x20 marks the actor's cell as highlighted
		if (GameCanvas.cursorZoneHasNeed(this.cellIndex))
			this.flags |= 32;
		else {
			// -33 is ~0x20, so only the highlight bit is cleared.
			this.flags &= -33;
		}

		if ((this.flags & 0x20) != 0) {
			short[] blockCells = GameCanvas.findBlockWith(this.cellIndex);
			int highlightX = GameCanvas.minEffectX(blockCells) - GameCanvas.cameraX + 3;
			int highlightY = GameCanvas.minEffectY(blockCells) - GameCanvas.cameraY + 22 - 3;

			GameCanvas.sprites[15].drawFrame(0, highlightX, highlightY, 36);
		}
	}

	public final boolean intersects(int col, int row,
			int width, int height) {
		// Cells are 16 px wide and 8 px tall, and + binds tighter than <<, so col 2 with width 3
		// gives a right edge of 80 px; y is the sprite's bottom, so its top is y minus the frame
		// height.
		return (this.x <= col + width << 4)
				&& (this.x + this.sprite.getFrameWidth(this.frame) >= col << 4)
				&& (this.y >= row << 3)
				&& (this.y - this.sprite.getFrameHeight(this.frame) <= row + height << 3);
	}

	public short x;
	public short y;
	public int flags;
	public short cellIndex;
	public BitmapFont sprite;
	public byte frame;
	public byte look;
}
