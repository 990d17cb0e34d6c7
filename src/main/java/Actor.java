public final class Actor {

	public Actor(BitmapFont paramSprite, int paramInt1, int paramInt2) {
		this.cellIndex = -1;
		this.x = (short) paramInt1;
		this.y = (short) paramInt2;
		this.flags = this.flags & 0xFFFFFF | 0 << 24 & 0xFF000000;
		// This zeroes all flags, so type and layer both start at 0.
		this.flags = 0 & 0xFFFFFFFF;
		this.sprite = paramSprite;
		this.frame = 0;
	}

	public Actor(int paramInt1, short[] paramArrayOfShort, int paramInt2,
			int paramInt3, int paramInt4, int paramInt5) {
		this(GameCanvas.sprites[paramInt2], paramInt3, paramInt4);
		this.cellIndex = (short) paramInt5;
		// bits 16-23 hold the actor type, bits 24-31 the layer
		this.flags = (this.flags & 0xFF00FFFF | paramInt1 << 16 & 0xFF0000);
		int i = 0;

		// Case 4 falls through into the empty cases, which changes nothing.
		switch (this.flags >> 16 & 0xFF & 0xFF) {
		case 3:
			this.tile = (byte) paramArrayOfShort[0];
			this.frame = 0;
			this.flags = (this.flags & 0xFFFFFF | GameCanvas.effectLayer << 24 & 0xFF000000);
			break;
		case 1:
			this.tile = (byte) paramArrayOfShort[0];
			this.flags = (this.flags & 0xFFFFFF | GameCanvas.effectSpeed << 24 & 0xFF000000);
			this.frame = (byte) paramArrayOfShort[0];
			break;
		case 7:
			this.frame = (byte) paramArrayOfShort[0];
			this.flags = (this.flags & 0xFFFFFF | GameCanvas.effectLayer << 24 & 0xFF000000);
			break;
		case 9:
			this.frame = this.tile = (byte) paramArrayOfShort[0];
			this.flags = (this.flags & 0xFFFFFF | GameCanvas.effectLayer << 24 & 0xFF000000);
			break;
		case 4:
			this.tile = (byte) paramArrayOfShort[0];
			this.frame = 0;
			this.flags = (this.flags & 0xFFFFFF | GameCanvas.effectLayer << 24 & 0xFF000000);
		case 2:
		case 5:
		case 6:
		case 8:
		}

		// Registration uses the type byte, bits 16-23.
		GameCanvas.addEffect(this, (byte) (this.flags >> 16 & 0xFF & 0xFF));
	}

	public final void draw(int paramInt1, int paramInt2) {
		switch (this.flags >> 16 & 0xFF & 0xFF) {
		case 0:
			return;
		case 1:
			this.sprite.drawFrame(this.tile, this.x + paramInt1, this.y + paramInt2, 0);
			break;
		case 3:
			this.sprite.setPaletteIndex(this.tile);
			this.sprite.drawFrame(this.frame, this.x + paramInt1, this.y + paramInt2, 0);
			break;
		case 4:
			this.sprite.setPaletteIndex(this.tile);
			this.sprite.drawFrame(0, this.x + paramInt1, this.y + paramInt2, 0);
			break;
		case 7:
			int i = 0;
			// Frame 2 shows when both start offsets are zero; otherwise frame 0.
			if ((GameCanvas.startOffsetX == 0) && (GameCanvas.startOffsetY == 0))
				i = 2;
			else if ((GameCanvas.endOffsetX == 0) && (GameCanvas.endOffsetY == 0)) {
				i = 0;
			}
			// Palette 0 is restored after this so later actors sharing the sprite draw normally.
			this.sprite.setPaletteIndex(2);
			this.sprite.drawFrame(i, this.x + paramInt1, this.y + paramInt2, 0);
			this.sprite.setPaletteIndex(0);
			break;
		case 5:
		case 6:
		case 8:
		default:
			break;
		case 9:
			// Falls into the empty case 2.
			this.sprite.drawFrame(this.tile, this.x + paramInt1, this.y + paramInt2, 0);
		case 2:
		}
	}

	public final void updateHighlight() {
		// Only actors using sprites 0-2 get a highlight.
		if ((this.sprite != GameCanvas.sprites[0])
				&& (this.sprite != GameCanvas.sprites[1])
				&& (this.sprite != GameCanvas.sprites[2]))
			return;
		// bit 0x20 marks the actor's cell as highlighted
		if (GameCanvas.canPlace(this.cellIndex))
			this.flags |= 32;
		else {
			// -33 clears only bit 0x20.
			this.flags &= -33;
		}

		if ((this.flags & 0x20) != 0) {
			short[] arrayOfShort = GameCanvas.findBlockWith(this.cellIndex);
			// Cell position relative to the camera, nudged 3 pixels right and 22-3 down.
			int i = GameCanvas.minFirstField(arrayOfShort) - GameCanvas.offsetX + 0 + 3;
			int j = GameCanvas.minSecondField(arrayOfShort) - GameCanvas.cameraX + 22 - 3;

			GameCanvas.sprites[15].drawFrame(0, i, j, 36);
		}
	}

	public final boolean intersects(int paramInt1, int paramInt2,
			int paramInt3, int paramInt4) {
		// The shift binds looser than +, so the bounds are (col+width)<<4 and (row+height)<<3:
		// 16-pixel columns, 8-pixel rows. For example, col 2 and width 1 give x <= 48. y is the
		// bottom edge, since the frame height is subtracted from it.
		return (this.x <= paramInt1 + paramInt3 << 4)
				&& (this.x + this.sprite.getGlyphWidth(this.frame) >= paramInt1 << 4)
				&& (this.y >= paramInt2 << 3)
				&& (this.y - this.sprite.getGlyphHeight(this.frame) <= paramInt2 + paramInt4 << 3);
	}

	public short x;
	public short y;
	public int flags;
	public short cellIndex;
	public BitmapFont sprite;
	public byte frame;
	public byte tile;
}
