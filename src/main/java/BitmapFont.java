/*
 * Loads a packed sprite sheet of modules, frame pieces and animation steps from one byte blob,
 * then draws it either from a decoded Image or from run-length coded palette pixels through
 * Nokia's DirectGraphics. load must run first, and computeFrameSizes can then measure each frame
 * by running drawFrame with the static measuring flag set instead of drawing. Animation steps pass
 * through drawAnimStep to drawFrame to drawPiece, which places one module per piece and combines
 * flip bits. Frame 0 also serves as a bitmap font: charMap turns text bytes into piece indices,
 * wrapText fills the shared lineBreaks buffer for drawLines, and drawText, drawString and
 * drawWrapped draw runs of glyphs. The static graphics, charMap, text window and scratch fields
 * are shared by every instance, so graphics and charMap must be set before anything is drawn.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont
{
    /**
     * Set from the blob's first byte; it decides whether modules come from a sheet Image or from
     * RLE pixel runs, and which fields load reads.
     */
    private boolean imageMode;

    // Modules
    private int moduleCount;
    /**
     * Top-left position of each module inside the sheet image; only allocated and read in image
     * mode.
     */
    private byte[] moduleX;
    private byte[] moduleY;
    /**
     * Sheet size, used to find a module from the opposite edge when a piece is flipped in image
     * mode.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Per-module size in pixels, kept as bytes and mostly read with & 0xFF, so sizes run 0..255.
     */
    private byte[] moduleWidth;
    private byte[] moduleHeight;

    // Frame pieces, frames and anim steps
    private short[] frameStart;
    /**
     * Frame f owns pieces frameStart[f] up to frameStart[f + 1] - 1; each piece's bytes are spread
     * over four planes of this array.
     */
    private byte[] pieceData;
    /**
     * Anim a owns steps animStart[a] up to animStart[a + 1] - 1 in animStepData, built the same
     * way as frameStart.
     */
    private short[] animStart;
    private byte[] animStepData;

    //ImageData
    private short[][] palette;
    /**
     * Number of palettes read by load; setPaletteIndex and text code 1 ignore any index at or
     * above it.
     */
    private int paletteCount;
    /**
     * Palette used by RLE drawing; text codes change it while drawing and drawText or drawLines
     * put it back from savedPalette.
     */
    private int paletteIndex;
    /**
     * Only when this equals 25840 are paletteMask and paletteShift derived; otherwise both keep
     * their default 0.
     */
    private short signature;
    /**
     * In RLE mode the concatenated pixel runs of every module; in image mode the encoded bytes
     * handed to Image.createImage.
     */
    private byte[] rleData;
    /**
     * Start of each module's runs in rleData, read back with & 0xFFFF so offsets up to 65535 work
     * despite the short type.
     */
    private short[] rleOffset;
    private Image image; // the sheet's image in image mode

    /**
     * Offsets of the later planes: a piece's dx is pieceData[index + pieceDxPlane], and a step's
     * flags are animStepData[index + stepFlagsPlane].
     */
    private short pieceDxPlane;    // Piece count
    private short pieceDyPlane;// Piece count * 2
    private short pieceFlagsPlane;// * 3
    private short stepDxPlane;
    private short stepDyPlane;// * 3
    private short stepFlagsPlane;// * 4

    /**
     * paletteMask picks the colour index from the low paletteShift bits of an RLE byte; the bits
     * above the shift hold the run length.
     */
    private int paletteMask;
    private int paletteShift;

    /**
     * Read cursor shared by all instances and only valid during load, which nulls sourceData at
     * the end, so only one load may run at a time.
     */
    private static byte[] sourceData;
    private static int readPos;
    /**
     * While measuring is true drawPiece widens minX..maxX and minY..maxY instead of drawing;
     * computeFrameSizes resets them for each frame.
     */
    private static boolean measuring;
    private static int minX, minY, maxX, maxY;
    /**
     * Filled only by computeFrameSizes; getFrameWidth and getFrameHeight read them back unsigned.
     */
    private byte[] frameWidth;
    private byte[] frameHeight;

    /**
     * Must be assigned before any draw call that is not measuring, as both drawing branches of
     * drawPiece go through it.
     */
    static Graphics graphics; // Used For Frame Drawing
    /**
     * Static loop counter reused by load and drawFrame; drawPiece leaves it untouched, so
     * drawFrame's loop over pieces is not disturbed.
     */
    private static int loopIndex;
    private static int framePieceCount; // Piece count of the frame being drawn
    /**
     * Scratch results of drawText's measuring pass, used only to shift x and the top for the
     * anchor.
     */
    private static int maxLineWidth;
    private static int totalHeight; // Height

    /**
     * Maps each text byte to a piece index of frame 0; being static, one table serves every font
     * instance.
     */
    static byte[] charMap;
    /**
     * Extra pixels between text lines, added to module 0's height at each newline.
     */
    private int lineSpacing = 0;
    /**
     * Shared result buffer of wrapText: entry 0 is the line count, then each line adds a pair (end
     * index in the text, width in pixels); 100 entries fit 49 lines.
     */
    static short[] lineBreaks = new short[100];
    /**
     * Window of the text that drawText reads; -1 in either means the start or the end of the
     * array, and drawLines and drawWrapped reset both to -1 when done.
     */
    private static int textStart = -1;
    private static int textEnd = -1;
    /**
     * Palette to return to after a text call, and the target of text code 1 with argument 255.
     */
    private int savedPalette;
    /**
     * Tells drawText whether a previous call left it set; drawLines clears it so palette changes
     * carry from one wrapped line to the next.
     */
    private boolean drawing;

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234; readPos advances by two.
     */
    private static short readShort()
    {
        return (short) ((BitmapFont.sourceData[BitmapFont.readPos++] & 0xFF) + ((BitmapFont.sourceData[BitmapFont.readPos++] & 0xFF) << 8));
    }

    final int getStepCount(final int anim)
    {
        // The anim argument is ignored: this always counts the steps of anim 8 as the difference
        // of its start and anim 9's start.
        return this.animStart[9] - this.animStart[8];
    }

    /**
     * frameStart holds one entry more than there are frames, so this also works for the last
     * frame.
     */
    private int getPieceCount(final int frame)
    {
        return this.frameStart[frame + 1] - this.frameStart[frame];
    }

    final int getPieceFlags(final int frame, final int pieceIndex)
    {
        // The pieceIndex argument is ignored; this reads the flag byte of the frame's first piece.
        return this.pieceData[this.frameStart[frame] + this.pieceFlagsPlane];
    }

    /**
     * Valid only after computeFrameSizes has filled frameWidth.
     */
    final int getFrameWidth(final int frame)
    {
        return this.frameWidth[frame] & 0x000000FF;
    }

    final int getFrameHeight(final int frame)
    {
        return this.frameHeight[frame] & 0x000000FF;
    }

    /**
     * Measures every frame at origin (0, 0) with no flip, so each bounding box is relative to the
     * frame's own anchor; drawing needs no graphics while measuring, so this can run right after
     * load.
     */
    final void computeFrameSizes()
    {
        final short[] bounds = new short[4];
        final int count = this.frameStart.length - 1;
        this.frameWidth = new byte[count];
        this.frameHeight = new byte[count];
        for (int i = 0; i < count; ++i)
        {
            // Run the frame in measuring mode to collect its bounding box
            BitmapFont.minX = 26214400;
            BitmapFont.minY = 26214400;
            BitmapFont.maxX = -26214400;
            BitmapFont.maxY = -26214400;
            BitmapFont.measuring = true;
            this.drawFrame(i, 0, 0, 0);
            BitmapFont.measuring = false;
            bounds[0] = (short) BitmapFont.minX;
            bounds[1] = (short) BitmapFont.minY;
            bounds[2] = (short) BitmapFont.maxX;
            bounds[3] = (short) BitmapFont.maxY;
            // Each size is stored in a byte and read back unsigned, so only sizes 0..255 return
            // unchanged.
            this.frameWidth[i] = (byte) (bounds[2] - bounds[0]);
            this.frameHeight[i] = (byte) (bounds[3] - bounds[1]);
        }
    }

    /**
     * An index at or above paletteCount is ignored and the current palette stays.
     */
    final void setPaletteIndex(final int index)
    {
        if (index < this.paletteCount)
        {
            this.paletteIndex = index;
        }
    }

    /**
     * The blob is read strictly in order: module sizes, frame pieces, frame piece counts, anim
     * steps, anims, image size, palettes, signature, pixel data. Reordering any read shifts every
     * later field.
     */
    final void load(final byte[] data)
    {
        // The blob is kept only for the length of this call.
        BitmapFont.sourceData = data;
        BitmapFont.readPos = 0;
        // A leading byte of 1 selects the image mode, which adds per-module positions before the
        // sizes and the image size after the anims.
        this.imageMode = (BitmapFont.sourceData[BitmapFont.readPos++] & 0xFF) == 0x1;
        // The count is a signed short; zero or a negative value skips the module tables and,
        // later, the pixel data.
        if ((this.moduleCount = BitmapFont.readShort()) > 0)
        {
            this.moduleWidth = new byte[this.moduleCount];
            this.moduleHeight = new byte[this.moduleCount];
            if (this.imageMode)
            {
                this.moduleX = new byte[this.moduleCount];
                this.moduleY = new byte[this.moduleCount];
                System.arraycopy(BitmapFont.sourceData, BitmapFont.readPos, this.moduleX, 0, this.moduleCount);
                BitmapFont.readPos += this.moduleCount;
                System.arraycopy(BitmapFont.sourceData, BitmapFont.readPos, this.moduleY, 0, this.moduleCount);
                BitmapFont.readPos += this.moduleCount;
            }
            System.arraycopy(BitmapFont.sourceData, BitmapFont.readPos, this.moduleWidth, 0, this.moduleCount);
            BitmapFont.readPos += this.moduleCount;
            System.arraycopy(BitmapFont.sourceData, BitmapFont.readPos, this.moduleHeight, 0, this.moduleCount);
            BitmapFont.readPos += this.moduleCount;
        }
        final short pieceCount = BitmapFont.readShort();
        if (pieceCount > 0)
        {
            // pieceData holds four planes of pieceCount bytes each: module, x offset, y offset
            // and flags, so plane k starts at k * pieceCount.
            this.pieceDxPlane = pieceCount;
            this.pieceDyPlane = (short) (pieceCount << 1);
            this.pieceFlagsPlane = (short) (pieceCount * 3);
            this.pieceData = new byte[pieceCount << 2];
            System.arraycopy(BitmapFont.sourceData, BitmapFont.readPos, this.pieceData, 0, this.pieceData.length);
            BitmapFont.readPos += this.pieceData.length;
        }
        final short frameCount = BitmapFont.readShort();
        if (frameCount > 0)
        {
            (this.frameStart = new short[frameCount + 1])[0] = 0;
            short offset = 0;
            for (BitmapFont.loopIndex = 0; BitmapFont.loopIndex < frameCount; ++BitmapFont.loopIndex)
            {
                this.frameStart[BitmapFont.loopIndex] = offset;
                offset += data[BitmapFont.readPos++] & 0xFF;
            }
            // The closing entry is the total piece count rather than the summed counts, so
            // getPieceCount of the last frame runs up to the end of pieceData.
            this.frameStart[frameCount] = pieceCount;
        }
        final short stepCount = BitmapFont.readShort();
        if (stepCount > 0)
        {
            this.stepDxPlane = (short) (stepCount << 1);
            this.stepDyPlane = (short) (stepCount * 3);
            this.stepFlagsPlane = (short) (stepCount << 2);
            // animStepData holds five planes of stepCount bytes: frame, unused here, x, y and
            // flags, read through the step plane offsets.
            this.animStepData = new byte[stepCount * 5];
            System.arraycopy(BitmapFont.sourceData, BitmapFont.readPos, this.animStepData, 0, this.animStepData.length);
            BitmapFont.readPos += this.animStepData.length;
        }
        final short animCount = BitmapFont.readShort();
        if (animCount > 0)
        {
            this.animStart = new short[animCount + 1];
            short offset = 0;
            for (BitmapFont.loopIndex = 0; BitmapFont.loopIndex < animCount; ++BitmapFont.loopIndex)
            {
                this.animStart[BitmapFont.loopIndex] = offset;
                // Like the frames' piece counts this byte is read unsigned.
                offset += data[BitmapFont.readPos++] & 0xFF;
            }
            this.animStart[animCount] = stepCount;
        }
        if (this.imageMode)
        {
            this.imageWidth = BitmapFont.sourceData[BitmapFont.readPos++] & 0xFF;
            this.imageHeight = BitmapFont.sourceData[BitmapFont.readPos++] & 0xFF;
        }
        // Every palette holds colorCount 16-bit colours, read in order palette by palette.
        this.paletteCount = BitmapFont.sourceData[BitmapFont.readPos++] & 0xFF;
        int colorCount;
        // A stored count of 0 stands for 256 colours, the most a byte cannot hold.
        if ((colorCount = (BitmapFont.sourceData[BitmapFont.readPos++] & 0xFF)) == 0)
        {
            colorCount = 256;
        }
        if (this.paletteCount != 0)
        {
            this.palette = new short[this.paletteCount][];
        }
        for (BitmapFont.loopIndex = 0; BitmapFont.loopIndex < this.paletteCount; ++BitmapFont.loopIndex)
        {
            this.palette[BitmapFont.loopIndex] = new short[colorCount];
            for (int c = 0; c < colorCount; ++c)
            {
                this.palette[BitmapFont.loopIndex][c] = BitmapFont.readShort();
            }
        }
        this.signature = (short) ((BitmapFont.sourceData[BitmapFont.readPos++] & 0xFF) + ((BitmapFont.sourceData[BitmapFont.readPos++] & 0xFF) << 8));
        if (this.signature == 25840)
        {
            // Counts the bits needed for colorCount - 1: for 16 colours, 15 takes four shifts, so
            // paletteShift is 4 and paletteMask ends as 16 - 1 = 15.
            int bits = colorCount - 1;
            this.paletteMask = 1;
            this.paletteShift = 0;
            while (bits != 0)
            {
                bits >>= 1;
                this.paletteMask <<= 1;
                ++this.paletteShift;
            }
            --this.paletteMask;
        }
        if (this.moduleCount > 0)
        {
            if (this.imageMode)
            {
                // In image mode the pixel block is one length-prefixed encoded image, decoded here
                // once; rleOffset gets a single entry.
                this.rleOffset = new short[1];
                this.rleOffset[0] = 0;
                final int size = ((BitmapFont.sourceData[BitmapFont.readPos++] & 0xFF) + ((BitmapFont.sourceData[BitmapFont.readPos++] & 0xFF) << 8));
                this.rleData = new byte[size];
                System.arraycopy(BitmapFont.sourceData, BitmapFont.readPos, this.rleData, 0, size);
                this.image = Image.createImage(this.rleData, 0, size);
            }
            else
            {
                // The first pass only walks the length prefixes to size rleData and record each
                // module's offset without moving readPos; the second pass copies the bytes.
                this.rleOffset = new short[this.moduleCount];
                int total = 0;
                int pos = BitmapFont.readPos;
                for (BitmapFont.loopIndex = 0; BitmapFont.loopIndex < this.moduleCount; ++BitmapFont.loopIndex)
                {
                    final int size = (BitmapFont.sourceData[pos++] & 0xFF) + ((BitmapFont.sourceData[pos++] & 0xFF) << 8);
                    this.rleOffset[BitmapFont.loopIndex] = (short) total;
                    pos += size;
                    total += size;
                }
                this.rleData = new byte[total];
                for (BitmapFont.loopIndex = 0; BitmapFont.loopIndex < this.moduleCount; ++BitmapFont.loopIndex)
                {
                    final short length = BitmapFont.readShort();
                    // The destination offset comes from the first pass, so modules end up packed
                    // back to back without their length prefixes.
                    System.arraycopy(BitmapFont.sourceData, BitmapFont.readPos, this.rleData, this.rleOffset[BitmapFont.loopIndex] & 0xFFFF, length);
                    BitmapFont.readPos += length;
                }
            }
        }
        // Drops the static reference so the blob is not kept after loading.
        BitmapFont.sourceData = null;
    }

    /**
     * The step's frame index takes bits 6 and 7 of the step flags as bits 8 and 9, so steps can
     * reach frames up to 1023; the low three flag bits become the frame's flip bits and the step's
     * x and y offsets are added to the position.
     */
    final void drawAnimStep(final int animIndex, final int step, final int x, final int y, final int flags)
    {
        final int index = this.animStart[animIndex] + step;
        final int frame = this.animStepData[index] & 0xFF;
        this.drawFrame(frame | (this.animStepData[index + this.stepFlagsPlane] & 0xC0) << 2, x + this.animStepData[index + this.stepDxPlane], y + this.animStepData[index + this.stepDyPlane], 0 ^ (this.animStepData[index + this.stepFlagsPlane] & 0x7));
    }

    /**
     * Draws, or measures when measuring is set, every piece of the frame in order; only the low
     * three bits of flags count.
     */
    final void drawFrame(final int frame, final int x, final int y, int flags)
    {
        flags &= 0x7;
        BitmapFont.framePieceCount = this.getPieceCount(frame);
        for (BitmapFont.loopIndex = 0; BitmapFont.loopIndex < BitmapFont.framePieceCount; ++BitmapFont.loopIndex)
        {
            this.drawPiece(frame, BitmapFont.loopIndex, x, y, flags);
        }
    }

    private void drawPiece(final int frame, final int piece, final int x, final int y, final int flags)
    {
        // Bit 0 of flags flips horizontally and bit 1 vertically around the frame anchor at (x,
        // y).
        final int index = this.frameStart[frame] + piece;
        final int pieceFlags = this.pieceData[index + this.pieceFlagsPlane] & 0xFF;
        final int module = this.pieceData[index] & 0xFF;
        int drawX;
        // A flipped piece is mirrored about x: with dx 3 and width 5 at x = 100 it covers 92..97
        // instead of 103..108.
        if ((flags & 0x1) != 0x0)
        {
            drawX = x - (this.pieceData[index + this.pieceDxPlane] + (this.moduleWidth[module] & 0xFF));
        }
        else
        {
            drawX = x + this.pieceData[index + this.pieceDxPlane];
        }
        int drawY;
        if ((flags & 0x2) != 0x0)
        {
            drawY = y - (this.pieceData[index + this.pieceDyPlane] + (this.moduleHeight[module] & 0xFF));
        }
        else
        {
            drawY = y + this.pieceData[index + this.pieceDyPlane];
        }
        // XOR combines the frame's flip with the piece's own, so a flipped piece inside a flipped
        // frame ends up unflipped.
        final int transform = flags ^ (pieceFlags & 0xF);
        // Nothing is drawn or measured for sprites[7].
        if (this != GameCanvas.sprites[7])
        {
            if (BitmapFont.measuring)
            {
                // Widens the running bounding box by the module's rectangle at its final position;
                // nothing is drawn.
                final byte width = this.moduleWidth[module];
                final byte height = this.moduleHeight[module];
                if (drawX < BitmapFont.minX)
                {
                    BitmapFont.minX = drawX;
                }
                if (drawY < BitmapFont.minY)
                {
                    BitmapFont.minY = drawY;
                }
                if (drawX + width > BitmapFont.maxX)
                {
                    BitmapFont.maxX = drawX + width;
                }
                if (drawY + height > BitmapFont.maxY)
                {
                    BitmapFont.maxY = drawY + height;
                }
            }
            else if (this.imageMode)
            {
                final int mirror = transform & 0x7;
                // The current clip is saved, narrowed to the module's rectangle so only that part
                // of the sheet image shows, and restored after, so later draws keep their clip.
                final int clipX = BitmapFont.graphics.getClipX();
                final int clipY = BitmapFont.graphics.getClipY();
                final int clipWidth = BitmapFont.graphics.getClipWidth();
                final int clipHeight = BitmapFont.graphics.getClipHeight();
                BitmapFont.graphics.clipRect(drawX, drawY, this.moduleWidth[module], this.moduleHeight[module]);
                int imageX;
                if ((mirror & 0x1) != 0x0)
                {
                    // With the horizontal flip the module is found from the image's right edge
                    // instead of the left edge.
                    imageX = drawX - (this.imageWidth - this.moduleX[module] - this.moduleWidth[module]);
                }
                else
                {
                    imageX = drawX - this.moduleX[module];
                }
                int imageY;
                if ((mirror & 0x2) != 0x0)
                {
                    imageY = drawY - (this.imageHeight - this.moduleY[module] - this.moduleHeight[module]);
                }
                else
                {
                    imageY = drawY - this.moduleY[module];
                }
                // The whole sheet is drawn offset so that the module's top-left lands on (drawX,
                // drawY).
                BitmapFont.graphics.drawImage(this.image, imageX, imageY, 0);
                BitmapFont.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            else
            {
                final int currentPalette = this.paletteIndex;
                final byte width = this.moduleWidth[module];
                final byte height = this.moduleHeight[module];
                final byte[] data = this.rleData;
                int written = 0;
                // Decodes the module's runs into a fresh pixel array of width * height colours
                // before each draw.
                final int pixelCount = width * height;
                int pos = this.rleOffset[module] & 0xFFFF;
                short[] pixels;
                final short[] colors = this.palette[currentPalette];
                if (colors == null)
                {
                    pixels = null;
                }
                else
                {
                    pixels = new short[width * height];
                    // Each byte holds a palette index in its low bits and a run length in its high bits
                    while (written < pixelCount)
                    {
                        final int value = data[pos++] & 0xFF;
                        short color = colors[value & this.paletteMask];
                        // For menuFont this one colour value is swapped for another before
                        // drawing.
                        if (this == GameCanvas.menuFont && color == -241)
                        {
                            color = 3855;
                        }
                        // A byte stores the run length minus one: with paletteShift 4, byte 0x32
                        // writes colour 2 four times.
                        int run = value >> this.paletteShift;
                        while (run-- >= 0)
                        {
                            pixels[written++] = color;
                        }
                    }
                }
                // Transparency is kept and the scan length is the module width; the two flip bits
                // map onto the DirectGraphics flip flags.
                DirectUtils.getDirectGraphics(BitmapFont.graphics).drawPixels(pixels, true, 0, width, drawX, drawY, width, height, (((transform & 0x1) != 0x0) ? DirectGraphics.FLIP_HORIZONTAL : 0) + (((transform & 0x2) != 0x0) ? DirectGraphics.FLIP_VERTICAL : 0), DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
        }
    }

    final int getLineSpacing()
    {
        return this.lineSpacing;
    }

    final void resetLineSpacing(final int value)
    {
        this.lineSpacing = 1;
    }

    /**
     * Height of module 0, the height used by the text layout code.
     */
    final int getFontHeight()
    {
        return this.moduleHeight[0] & 0xFF;
    }

    /**
     * Splits text into lines no wider than maxWidth at spaces and newlines and returns the shared
     * lineBreaks buffer, which the next call overwrites.
     */
    final short[] wrapText(final byte[] text, final int maxWidth)
    {
        final int length = text.length;
        short lineWidth = 0;
        short count = 1;
        short lastSpace = 0;
        short wordWidth = 0;
        int canBreak = 0;
        for (int i = 0; i < length; ++i)
        {
            final int ch = text[i] & 0xFF;
            // A space adds the space advance, marks a break point and starts a new word.
            if (ch == 32)
            {
                // The width of module 0 plus the first piece's x offset is used as the space and
                // base advance everywhere.
                lineWidth += (this.moduleWidth[0] & 0xFF) + this.pieceData[this.pieceDxPlane];
                lastSpace = (short) i;
                wordWidth = 0;
                canBreak = 1;
                // When a space overflows the line, the run of spaces ending at lastSpace is taken
                // off the width, and the scan resumes at the first non-space, which also becomes
                // the start of the next line.
                if (lineWidth > maxWidth)
                {
                    canBreak = 0;
                    for (int j = lastSpace; j >= 0 && (text[j] & 0xFF) == 32; --j)
                    {
                        lineWidth -= (this.moduleWidth[0] & 0xFF) + this.pieceData[this.pieceDxPlane];
                    }
                    for (; lastSpace < length && (text[lastSpace] & 0xFF) == 32; ++lastSpace)
                    {
                    }
                    // i lands on the last space of the run, so the loop's ++i resumes at the first
                    // character of the next word.
                    i = --lastSpace;
                    BitmapFont.lineBreaks[count++] = (short) (lastSpace + 1);
                    BitmapFont.lineBreaks[count++] = lineWidth;
                    lineWidth = 0;
                }
            }
            else if (ch == 92)
            {
                // A backslash and the byte after it, a palette digit for drawText, take no width.
                ++i;
            }
            else if (ch == 10)
            {
                // A newline ends the line at its own index; drawLines skips that newline at the
                // start of the next line.
                BitmapFont.lineBreaks[count++] = (short) i;
                BitmapFont.lineBreaks[count++] = lineWidth;
                lineWidth = 0;
                wordWidth = 0;
                canBreak = 0;
            }
            else
            {
                int glyph;
                // Code 1 skips its argument byte, code 2 takes the next byte as a raw glyph index,
                // and any other control byte is skipped.
                if (ch < 32)
                {
                    if (ch == 1)
                    {
                        ++i;
                        continue;
                    }
                    if (ch != 2)
                    {
                        continue;
                    }
                    ++i;
                    glyph = text[i] & 0xFF;
                }
                else
                {
                    glyph = BitmapFont.charMap[ch] & 0xFF;
                }
                // Glyphs beyond frame 0's pieces, and pieces whose module is out of range, are
                // measured as glyph 0.
                if (glyph >= this.getPieceCount(0))
                {
                    glyph = 0;
                }
                int module;
                if ((module = (this.pieceData[glyph] & 0xFF)) >= this.moduleCount)
                {
                    module = (glyph = 0);
                }
                int advance;
                // Module 0 is measured as a space; other glyphs advance by module width plus their
                // own dx plus piece 0's dx, e.g. width 6, dx 0 and piece 0 dx 1 give 7.
                if (module == 0)
                {
                    advance = (this.moduleWidth[0] & 0xFF) + this.pieceData[this.pieceDxPlane];
                }
                else
                {
                    advance = (this.moduleWidth[module] & 0xFF) + this.pieceData[this.pieceDxPlane + glyph] + this.pieceData[this.pieceDxPlane];
                }
                wordWidth += advance;
                // Breaking needs a space seen on this line; a single word wider than maxWidth
                // stays on one line.
                if ((lineWidth += advance) > maxWidth && canBreak != 0)
                {
                    canBreak = 0;
                    for (int k = lastSpace; k >= 0 && (text[k] & 0xFF) == 32; --k)
                    {
                        lineWidth -= (this.moduleWidth[0] & 0xFF) + this.pieceData[this.pieceDxPlane];
                    }
                    BitmapFont.lineBreaks[count++] = (short) (lastSpace + 1);
                    // The word that overflowed moves to the next line, so its width is taken off
                    // this line's width, and i = lastSpace makes the loop measure it again.
                    BitmapFont.lineBreaks[count++] = (short) (lineWidth - wordWidth);
                    lineWidth = 0;
                    i = lastSpace;
                }
            }
        }
        // The text after the last break becomes a final line ending at length; a line with no
        // width adds no entry.
        if (lineWidth != 0)
        {
            BitmapFont.lineBreaks[count++] = (short) length;
            BitmapFont.lineBreaks[count++] = lineWidth;
        }
        // count started at 1 and grows by two per line, so count / 2 is the number of lines.
        BitmapFont.lineBreaks[0] = (short) (count / 2);
        return BitmapFont.lineBreaks;
    }

    /**
     * Draws lines of a wrapText result starting at firstLine, one lineHeight apart, aligning each
     * line by its stored width.
     */
    final void drawLines(final byte[] text, final short[] breaks, final int x, int y, int firstLine, int lineCount, final int anchor)
    {
        // lineCount lines are drawn from firstLine on; a negative count, or one that runs past the
        // last line, draws the rest.
        final short lines = (short) ((lineCount < 0 || lineCount > breaks[0] - firstLine) ? breaks[0] - firstLine : lineCount);
        // One pixel more than the newline step in drawText.
        final int lineHeight = 1 + ((this.moduleHeight[0] & 0xFF) + this.lineSpacing);
        if ((anchor & Graphics.BOTTOM) != 0x0)
        {
            // With BOTTOM the block is raised so its last line sits at y; VCENTER raises it half
            // as far.
            y -= (lines - 1) * lineHeight;
        }
        else
        {
            if ((anchor & Graphics.VCENTER) != 0x0)
            {
                y -= (lines - 1) * lineHeight >> 1;
            }
        }
        this.savedPalette = this.paletteIndex;
        int i = 0;
        int line = firstLine;
        while (i < lines)
        {
            // Line L runs from the end index of line L - 1 (entry 2L - 1) to its own end index
            // (entry 2L + 1), and its width is entry 2L + 2.
            BitmapFont.textStart = ((line > 0) ? breaks[(line - 1 << 1) + 1] : 0);
            BitmapFont.textEnd = breaks[(line << 1) + 1];
            if (text[BitmapFont.textStart] == 10)
            {
                ++BitmapFont.textStart;
            }
            int lineX = x;
            int lineY = y + i * lineHeight;
            // Per line, the stored width places the line for RIGHT or HCENTER, and module 1's
            // height, or half of it, lifts it for BOTTOM or VCENTER.
            if ((anchor & 0x2B) != 0x0)
            {
                if ((anchor & Graphics.RIGHT) != 0x0)
                {
                    lineX -= breaks[line + 1 << 1];
                }
                else if ((anchor & Graphics.HCENTER) != 0x0)
                {
                    lineX -= breaks[line + 1 << 1] >> 1;
                }
                if ((anchor & Graphics.BOTTOM) != 0x0)
                {
                    lineY -= (this.moduleHeight[1] & 0xFF);
                }
                else if ((anchor & Graphics.VCENTER) != 0x0)
                {
                    lineY -= (this.moduleHeight[1] & 0xFF) >> 1;
                }
            }
            // drawText is called with anchor 0 so it does not measure again, and with drawing
            // cleared so palette codes carry on to later lines.
            this.drawing = false;
            this.drawText(text, lineX, lineY, 0);
            ++i;
            ++line;
        }
        // Restores the whole-text window and the palette that was active before the first line.
        BitmapFont.textStart = -1;
        BitmapFont.textEnd = -1;
        this.paletteIndex = this.savedPalette;
    }

    /**
     * The string's bytes in the platform's default encoding are what charMap is indexed by.
     */
    final void drawString(final String text, final int x, final int y, final int anchor)
    {
        this.drawText(text.getBytes(), x, y, anchor);
    }

    /**
     * Draws the bytes between textStart and textEnd, first measuring them when the anchor asks for
     * right, centred or bottom placement.
     */
    final void drawText(final byte[] text, int x, final int y, final int anchor)
    {
        // Only when a previous call left drawing set is the palette saved here and restored at the
        // end.
        final boolean drawing = this.drawing;
        this.drawing = true;
        // The top is raised by the first piece's y offset so glyphs sit on y.
        int top = y - this.pieceData[this.pieceDyPlane];
        // The measuring pass mirrors the drawing pass's advances: the widest line goes into
        // maxLineWidth and the height grows by lineSpacing plus module 0's height at each newline.
        if ((anchor & 0x2B) != 0x0)
        {
            BitmapFont.maxLineWidth = 0;
            BitmapFont.totalHeight = (this.moduleHeight[0] & 0xFF);
            int width = 0;
            final int start = (BitmapFont.textStart >= 0) ? BitmapFont.textStart : 0;
            final int end = (BitmapFont.textEnd >= 0) ? BitmapFont.textEnd : text.length;
            for (int i = start; i < end; ++i)
            {
                final int ch = text[i] & 0xFF;
                if (ch == 92)
                {
                    ++i;
                }
                else
                {
                    int glyph;
                    if (ch > 32)
                    {
                        glyph = BitmapFont.charMap[ch] & 0xFF;
                    }
                    else
                    {
                        if (ch == 32)
                        {
                            width += (this.moduleWidth[0] & 0xFF) + this.pieceData[this.pieceDxPlane];
                            continue;
                        }
                        if (ch == 10)
                        {
                            if (width > BitmapFont.maxLineWidth)
                            {
                                BitmapFont.maxLineWidth = width;
                            }
                            width = 0;
                            BitmapFont.totalHeight += this.lineSpacing + (this.moduleHeight[0] & 0xFF);
                            continue;
                        }
                        if (ch == 1)
                        {
                            ++i;
                            continue;
                        }
                        if (ch != 2)
                        {
                            continue;
                        }
                        ++i;
                        glyph = text[i] & 0xFF;
                    }
                    final int module;
                    if ((module = (this.pieceData[glyph] & 0xFF)) == 0)
                    {
                        width += (this.moduleWidth[0] & 0xFF) + this.pieceData[this.pieceDxPlane];
                    }
                    else
                    {
                        width += (this.moduleWidth[module] & 0xFF) + this.pieceData[this.pieceDxPlane + glyph] + this.pieceData[this.pieceDxPlane];
                    }
                }
            }
            if (width > BitmapFont.maxLineWidth)
            {
                BitmapFont.maxLineWidth = width;
            }
            if (BitmapFont.maxLineWidth > 0)
            {
                // The last glyph's trailing piece 0 dx is dropped: two glyphs of advance 7 with dx
                // 1 measure 13, so HCENTER moves x left by 6.
                BitmapFont.maxLineWidth -= this.pieceData[this.pieceDxPlane];
            }
            if ((anchor & Graphics.RIGHT) != 0x0)
            {
                x -= BitmapFont.maxLineWidth;
            }
            else if ((anchor & Graphics.HCENTER) != 0x0)
            {
                x -= BitmapFont.maxLineWidth >> 1;
            }
            // BOTTOM lifts by the whole measured height, VCENTER by half of it.
            if ((anchor & Graphics.BOTTOM) != 0x0)
            {
                top -= BitmapFont.totalHeight;
            }
            else if ((anchor & Graphics.VCENTER) != 0x0)
            {
                top -= BitmapFont.totalHeight >> 1;
            }
        }
        int penX = x;
        int penY = top;
        if (drawing)
        {
            this.savedPalette = this.paletteIndex;
        }
        final int start = (BitmapFont.textStart >= 0) ? BitmapFont.textStart : 0;
        final int end = (BitmapFont.textEnd >= 0) ? BitmapFont.textEnd : text.length;
        // The drawing pass handles the same escape and control codes as the measuring pass, and
        // also changes palettes as they appear.
        for (int i = start; i < end; ++i)
        {
            final int ch = text[i] & 0xFF;
            if (ch == 92)
            {
                // '\' followed by a digit selects the palette
                ++i;
                this.setPaletteIndex((text[i] & 0xFF) - 48);
            }
            else
            {
                int glyph;
                if (ch > 32)
                {
                    // ';' is drawn with glyph 133
                    if (ch != 59)
                    {
                        glyph = BitmapFont.charMap[ch] & 0xFF;
                    }
                    else
                    {
                        glyph = 133;
                    }
                }
                else
                {
                    if (ch == 32)
                    {
                        penX += (this.moduleWidth[0] & 0xFF) + this.pieceData[this.pieceDxPlane];
                        continue;
                    }
                    if (ch == 10)
                    {
                        penX = x;
                        penY += this.lineSpacing + (this.moduleHeight[0] & 0xFF);
                        continue;
                    }
                    if (ch == 1)
                    {
                        // Code 1 followed by a palette number; 255 restores the saved palette
                        ++i;
                        final int value;
                        if ((value = (text[i] & 0xFF)) == 255)
                        {
                            this.paletteIndex = this.savedPalette;
                            continue;
                        }
                        // An out-of-range palette number is ignored and the current palette stays.
                        if (value < this.paletteCount)
                        {
                            this.paletteIndex = value;
                        }
                        continue;
                    }
                    if (ch != 2)
                    {
                        continue;
                    }
                    // Code 2 followed by a raw glyph index
                    ++i;
                    glyph = text[i] & 0xFF;
                }
                final int module = this.pieceData[glyph] & 0xFF;
                // Each glyph is piece glyph of frame 0, drawn with no transform.
                this.drawPiece(0, glyph, penX, penY, 0);
                // Same advance rule as wrapText and the measuring pass, so measured and drawn
                // widths agree.
                if (module == 0)
                {
                    penX += (this.moduleWidth[0] & 0xFF) + this.pieceData[this.pieceDxPlane];
                }
                else
                {
                    penX += (this.moduleWidth[module] & 0xFF) + this.pieceData[this.pieceDxPlane + glyph] + this.pieceData[this.pieceDxPlane];
                }
            }
        }
        if (drawing)
        {
            this.paletteIndex = this.savedPalette;
        }
    }

    /**
     * Splits text at each newline and draws every line centred horizontally, with the block of
     * lines centred vertically on y.
     */
    final void drawWrapped(final byte[] text, final int x, final int y, final int anchor)
    {
        final int length = text.length;
        // Always centred on (x, y)
        final int align = 3;
        int top = y;
        // lineEnds[0] = -1 makes the first line start at index 0; each newline's index ends one
        // line, so up to 98 newlines fit.
        final int[] lineEnds = new int[100];
        int lines = 0;
        lineEnds[0] = -1;
        for (int i = 0; i < length; ++i)
        {
            if ((text[i] & 0xFF) == 10)
            {
                ++lines;
                lineEnds[lines] = i;
            }
        }
        ++lines;
        lineEnds[lines] = length;
        // The step here is lineSpacing plus the font height, with no extra pixel.
        final int lineHeight = this.lineSpacing + (this.moduleHeight[0] & 0xFF);
        if ((align & Graphics.BOTTOM) != 0x0)
        {
            top -= lineHeight * (lines - 1);
        }
        else if ((align & Graphics.VCENTER) != 0x0)
        {
            // Three lines of height 10 move the top up by 10, so lines sit at y - 10, y and y +
            // 10, each then raised by half its height inside drawText.
            top -= lineHeight * (lines - 1) >> 1;
        }
        for (int k = 0; k < lines; ++k)
        {
            // Each line's window skips the newline that ends the previous line.
            BitmapFont.textStart = lineEnds[k] + 1;
            BitmapFont.textEnd = lineEnds[k + 1];
            this.drawText(text, x, top + k * lineHeight, align);
        }
        BitmapFont.textStart = -1;
        BitmapFont.textEnd = -1;
    }
}
