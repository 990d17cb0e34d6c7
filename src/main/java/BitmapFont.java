import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont
{
    private boolean hasOffsets;

    // Frame Data
    private int frameCount;
    private byte[] offsetX;
    private byte[] offsetY;
    private int anchorX;
    private int anchorY;
    private byte[] frameWidth;
    private byte[] frameHeight;

    // Line Data
    private short[] frameStart;
    private byte[] glyphData;
    private short[] glyphRowStart;
    private byte[] rowData;

    //ImageData
    private short[][] palette;
    private int paletteCount;
    private int paletteIndex;
    private short signature;
    private byte[] rleData;
    private short[] rleOffset;
    private Image image; // the sheet's image in image mode

    private short unitSize;    // Row Size
    private short unitSize2;// Row Size * 2
    private short unitSize3;// * 3
    private short stepSize2;
    private short stepSize3;// * 3
    private short stepSize4;// * 4

    private int paletteMask;
    private int paletteShift;

    private static byte[] sourceData;
    private static int readPos;
    private static boolean measuring;
    private static int minX, minY, maxX, maxY;
    private byte[] glyphWidth;
    private byte[] glyphHeight;

    static Graphics graphics; // Used For Frame Drawing
    private static int loopIndex;
    private static int rowCount; // Row Count
    private static int maxLineWidth;
    private static int totalHeight; // Height

    static byte[] charMap;
    private int lineSpacing = 0;
    static short[] lineBreaks = new short[100];
    private static int startIndex = -1;
    private static int endIndex = -1;
    private int savedPalette;
    private boolean drawing;

    private static short readShort()
    {
        // Reads a little-endian 16-bit value and advances readPos by 2; results above 32767 come
        // back negative.
        return (short) ((BitmapFont.sourceData[BitmapFont.readPos++] & 0xFF) + ((BitmapFont.sourceData[BitmapFont.readPos++] & 0xFF) << 8));
    }

    final int getRowHeight(final int index)
    {
        // The index argument is ignored: this always measures group 8 as the difference of its
        // start and group 9's start.
        return (int) (this.glyphRowStart[9] - this.glyphRowStart[8]);
    }

    private int getRowCount(final int frame)
    {
        // frameStart holds one extra entry, so frame + 1 is valid for every frame below
        // frameStart.length - 1.
        return (int) this.frameStart[frame + 1] - this.frameStart[frame];
    }

    final int getRowValue(final int frame, final int row)
    {
        // The row argument is ignored; this reads the flag byte of the frame's first row.
        return this.glyphData[this.frameStart[frame] + this.unitSize3];
    }

    final int getGlyphWidth(final int frame)
    {
        return this.glyphWidth[frame] & 0x000000FF;
    }

    final int getGlyphHeight(final int frame)
    {
        return this.glyphHeight[frame] & 0x000000FF;
    }

    /**
     * Bounds are measured by running drawFrame with measuring set, which only widens minX..maxY
     * and draws nothing.
     */
    final void computeGlyphBounds()
    {
        final short[] bounds = new short[4];
        final int count = this.frameStart.length - 1;
        this.glyphWidth = new byte[count];
        this.glyphHeight = new byte[count];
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
            // Width and height are stored in a byte, so extents above 255 wrap; the getters read
            // them back as 0..255.
            this.glyphWidth[i] = (byte) (bounds[2] - bounds[0]);
            this.glyphHeight[i] = (byte) (bounds[3] - bounds[1]);
        }
    }

    final void setPaletteIndex(final int index)
    {
        // Out-of-range indexes are ignored and the current palette stays, but a negative index is
        // still accepted.
        if (index < this.paletteCount)
        {
            this.paletteIndex = index;
        }
    }

    /**
     * The blob is read strictly in order: frame sizes, rows, frame row counts, cells, cell groups,
     * anchor, palettes, signature, pixel data. Reordering any read shifts every later field.
     */
    final void load(final byte[] data)
    {
        BitmapFont.sourceData = data;
        BitmapFont.readPos = 0;
        // A leading byte of 1 selects the image mode, which adds per-frame offsets before the
        // sizes and an anchor after the cell groups.
        this.hasOffsets = (BitmapFont.sourceData[BitmapFont.readPos++] & 0xFF) == 0x1;
        if ((this.frameCount = BitmapFont.readShort()) > 0)
        {
            this.frameWidth = new byte[this.frameCount];
            this.frameHeight = new byte[this.frameCount];
            if (this.hasOffsets)
            {
                this.offsetX = new byte[this.frameCount];
                this.offsetY = new byte[this.frameCount];
                System.arraycopy(BitmapFont.sourceData, BitmapFont.readPos, this.offsetX, 0, this.frameCount);
                BitmapFont.readPos += this.frameCount;
                System.arraycopy(BitmapFont.sourceData, BitmapFont.readPos, this.offsetY, 0, this.frameCount);
                BitmapFont.readPos += this.frameCount;
            }
            System.arraycopy(BitmapFont.sourceData, BitmapFont.readPos, this.frameWidth, 0, this.frameCount);
            BitmapFont.readPos += this.frameCount;
            System.arraycopy(BitmapFont.sourceData, BitmapFont.readPos, this.frameHeight, 0, this.frameCount);
            BitmapFont.readPos += this.frameCount;
        }
        final short moduleCount = BitmapFont.readShort();
        if (moduleCount > 0)
        {
            // glyphData holds four planes of moduleCount bytes each: module, x offset, y offset
            // and flags, so plane k starts at k * unitSize.
            this.unitSize = moduleCount;
            this.unitSize2 = (short) (moduleCount << 1);
            this.unitSize3 = (short) (moduleCount * 3);
            this.glyphData = new byte[moduleCount << 2];
            System.arraycopy(BitmapFont.sourceData, BitmapFont.readPos, this.glyphData, 0, this.glyphData.length);
            BitmapFont.readPos += this.glyphData.length;
        }
        final short frameTotal = BitmapFont.readShort();
        if (frameTotal > 0)
        {
            (this.frameStart = new short[frameTotal + 1])[0] = 0;
            short offset = 0;
            for (BitmapFont.loopIndex = 0; BitmapFont.loopIndex < frameTotal; ++BitmapFont.loopIndex)
            {
                this.frameStart[BitmapFont.loopIndex] = offset;
                offset += (short) (data[BitmapFont.readPos++] & 0xFF);
            }
            this.frameStart[frameTotal] = moduleCount;
        }
        final short cellCount = BitmapFont.readShort();
        if (cellCount > 0)
        {
            this.stepSize2 = (short) (cellCount << 1);
            this.stepSize3 = (short) (cellCount * 3);
            this.stepSize4 = (short) (cellCount << 2);
            // rowData holds five planes of cellCount bytes: frame, unused here, x, y and flags,
            // read through the stepSize offsets.
            this.rowData = new byte[cellCount * 5];
            System.arraycopy(BitmapFont.sourceData, BitmapFont.readPos, this.rowData, 0, this.rowData.length);
            BitmapFont.readPos += this.rowData.length;
        }
        final short cellGroupCount = BitmapFont.readShort();
        if (cellGroupCount > 0)
        {
            this.glyphRowStart = new short[cellGroupCount + 1];
            short offset = 0;
            for (BitmapFont.loopIndex = 0; BitmapFont.loopIndex < cellGroupCount; ++BitmapFont.loopIndex)
            {
                this.glyphRowStart[BitmapFont.loopIndex] = offset;
                // Like the frame counts this byte is read unsigned.
                offset += (short) (data[BitmapFont.readPos++] & 0xFF);
            }
            this.glyphRowStart[cellGroupCount] = (short) cellCount;
        }
        if (this.hasOffsets)
        {
            this.anchorX = (short) (BitmapFont.sourceData[BitmapFont.readPos++] & 0xFF);
            this.anchorY = (short) (BitmapFont.sourceData[BitmapFont.readPos++] & 0xFF);
        }
        this.paletteCount = BitmapFont.sourceData[BitmapFont.readPos++] & 0xFF;
        int colorCount;
        // A stored colour count of 0 means 256 colours.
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
                final short color = BitmapFont.readShort();
                this.palette[BitmapFont.loopIndex][c] = color;
            }
        }
        this.signature = (short) ((BitmapFont.sourceData[BitmapFont.readPos++] & 0xFF) + ((BitmapFont.sourceData[BitmapFont.readPos++] & 0xFF) << 8));
        if (this.signature == 25840)
        {
            // For the run-length format the index width is the bit length of colorCount - 1; e.g.
            // 16 colours give mask 0xF and shift 4, leaving 4 bits of run length.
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
        if (this.frameCount > 0)
        {
            if (this.hasOffsets)
            {
                this.rleOffset = new short[1];
                this.rleOffset[0] = 0;
                // In image mode one block is copied and readPos is not advanced past it, so
                // nothing may be read after it.
                final int size = ((BitmapFont.sourceData[BitmapFont.readPos++] & 0xFF) + ((BitmapFont.sourceData[BitmapFont.readPos++] & 0xFF) << 8));
                this.rleData = new byte[size];
                System.arraycopy(BitmapFont.sourceData, BitmapFont.readPos, this.rleData, 0, size);
                this.image = Image.createImage(this.rleData, 0, size);
            }
            else
            {
                this.rleOffset = new short[this.frameCount];
                int total = 0;
                // A first pass sums the per-frame sizes to allocate rleData once; the second pass
                // reads the same sizes again and copies each block to its offset.
                int pos = BitmapFont.readPos;
                for (BitmapFont.loopIndex = 0; BitmapFont.loopIndex < this.frameCount; ++BitmapFont.loopIndex)
                {
                    final int size = (BitmapFont.sourceData[pos++] & 0xFF) + ((BitmapFont.sourceData[pos++] & 0xFF) << 8);
                    this.rleOffset[BitmapFont.loopIndex] = (short) total;
                    pos += size;
                    total += size;
                }
                this.rleData = new byte[total];
                for (BitmapFont.loopIndex = 0; BitmapFont.loopIndex < this.frameCount; ++BitmapFont.loopIndex)
                {
                    final short length = BitmapFont.readShort();
                    System.arraycopy(BitmapFont.sourceData, BitmapFont.readPos, this.rleData, this.rleOffset[BitmapFont.loopIndex] & 0xFFFF, length);
                    BitmapFont.readPos += length;
                }
            }
        }
        // The source reference is dropped after parsing so the blob can be collected.
        BitmapFont.sourceData = null;
    }

    final void drawCell(final int group, final int cell, final int x, final int y, final int flags)
    {
        final int index = this.glyphRowStart[group] + cell;
        final int frame = this.rowData[index] & 0xFF;
        // The two top flag bits extend the frame number past 255, and the low three bits become
        // the draw transform.
        this.drawFrame(frame | (this.rowData[index + this.stepSize4] & 0xC0) << 2, x + this.rowData[index + this.stepSize2], y + this.rowData[index + this.stepSize3], 0 ^ (this.rowData[index + this.stepSize4] & 0x7));
    }

    final void drawFrame(final int frame, final int x, final int y, int flags)
    {
        flags &= 0x7;
        BitmapFont.rowCount = this.getRowCount(frame);
        for (BitmapFont.loopIndex = 0; BitmapFont.loopIndex < BitmapFont.rowCount; ++BitmapFont.loopIndex)
        {
            this.drawRow(frame, BitmapFont.loopIndex, x, y, flags);
        }
    }

    private void drawRow(final int frame, final int row, final int x, final int y, final int flags)
    {
        final int index = this.frameStart[frame] + row;
        final int rowFlags = this.glyphData[index + this.unitSize3] & 0xFF;
        final int module = this.glyphData[index] & 0xFF;
        int drawX;
        if ((flags & 0x1) != 0x0)
        {
            // When mirrored horizontally the offset is applied leftwards and the module width is
            // subtracted, so the piece lands on the other side of x.
            drawX = x - (this.glyphData[index + this.unitSize] + (this.frameWidth[module] & 0xFF));
        }
        else
        {
            drawX = x + this.glyphData[index + this.unitSize];
        }
        int drawY;
        if ((flags & 0x2) != 0x0)
        {
            drawY = y - (this.glyphData[index + this.unitSize2] + (this.frameHeight[module] & 0xFF));
        }
        else
        {
            drawY = y + this.glyphData[index + this.unitSize2];
        }
        final int transform = flags ^ (rowFlags & 0xF);
        // Nothing is drawn or measured for sprites[7].
        if (this != GameCanvas.sprites[7])
        {
            if (BitmapFont.measuring)
            {
                final byte width = this.frameWidth[module];
                final byte height = this.frameHeight[module];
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
            else if (this.hasOffsets)
            {
                // Image mode clips to the module rectangle and shifts the whole sheet so only that
                // module shows; the old clip is restored afterwards.
                final int mirror = transform & 0x7;
                final int clipX = BitmapFont.graphics.getClipX();
                final int clipY = BitmapFont.graphics.getClipY();
                final int clipWidth = BitmapFont.graphics.getClipWidth();
                final int clipHeight = BitmapFont.graphics.getClipHeight();
                BitmapFont.graphics.clipRect(drawX, drawY, (int) this.frameWidth[module], (int) this.frameHeight[module]);
                int imageX;
                if ((mirror & 0x1) != 0x0)
                {
                    // With the horizontal flip the module is found from the anchor edge instead of
                    // the left edge.
                    imageX = drawX - (this.anchorX - this.offsetX[module] - this.frameWidth[module]);
                }
                else
                {
                    imageX = drawX - this.offsetX[module];
                }
                int imageY;
                if ((mirror & 0x2) != 0x0)
                {
                    imageY = drawY - (this.anchorY - this.offsetY[module] - this.frameHeight[module]);
                }
                else
                {
                    imageY = drawY - this.offsetY[module];
                }
                BitmapFont.graphics.drawImage(this.image, imageX, imageY, 0);
                BitmapFont.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            else
            {
                final int currentPalette = this.paletteIndex;
                final byte width = this.frameWidth[module];
                final byte height = this.frameHeight[module];
                final byte[] data = this.rleData;
                int written = 0;
                // The run-length decode writes until width * height pixels are filled; a final run
                // longer than the gap overruns the buffer.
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
                        // For fontHolder this one colour value is swapped for another before
                        // drawing.
                        if (this == GameCanvas.fontHolder && color == -241)
                        {
                            color = 3855;
                        }
                        // The high bits give extra repeats, so a run value of 0 still writes one
                        // pixel.
                        int run = value >> this.paletteShift;
                        while (run-- >= 0)
                        {
                            pixels[written++] = color;
                        }
                    }
                }
                final byte drawWidth = this.frameWidth[module];
                final byte drawHeight = this.frameHeight[module];
                final DirectGraphics directGraphics;
                (directGraphics = DirectUtils.getDirectGraphics(BitmapFont.graphics)).drawPixels(pixels, true, 0, drawWidth, drawX, drawY, drawWidth, drawHeight, (((transform & 0x1) != 0x0) ? 8192 : 0) + (((transform & 0x2) != 0x0) ? 16384 : 0), 4444);
            }
        }
    }

    final int getLineSpacing()
    {
        return this.lineSpacing;
    }

    final void resetLineSpacing(final int value)
    {
        // The argument is ignored; spacing is always set to 1.
        this.lineSpacing = 1;
    }

    final int getFontHeight()
    {
        return this.frameHeight[0] & 0xFF;
    }

    /**
     * Returns the shared lineBreaks array: slot 0 is the line count, then a pair per line of break
     * index and pixel width. It holds at most 49 lines.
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
            if (ch == 32)
            {
                // The width of module 0 plus the first row's x offset is used as the space and
                // base advance everywhere.
                lineWidth += (this.frameWidth[0] & 0xFF) + this.glyphData[this.unitSize];
                lastSpace = (short) i;
                wordWidth = 0;
                canBreak = 1;
                if (lineWidth > maxWidth)
                {
                    canBreak = 0;
                    // Trailing spaces do not count toward a line's width, so they are taken back
                    // off before the line is stored.
                    for (int j = lastSpace; j >= 0 && (text[j] & 0xFF) == 32; --j)
                    {
                        lineWidth -= (this.frameWidth[0] & 0xFF) + this.glyphData[this.unitSize];
                    }
                    // The break skips past the run of spaces so the next line does not start with
                    // one.
                    for (; lastSpace < length && (text[lastSpace] & 0xFF) == 32; ++lastSpace)
                    {
                    }
                    i = --lastSpace;
                    BitmapFont.lineBreaks[count++] = (short) (lastSpace + 1);
                    BitmapFont.lineBreaks[count++] = lineWidth;
                    lineWidth = 0;
                }
            }
            else if (ch == 92)
            {
                // A backslash and its following palette digit take no width.
                ++i;
            }
            else if (ch == 10)
            {
                BitmapFont.lineBreaks[count++] = (short) i;
                BitmapFont.lineBreaks[count++] = lineWidth;
                lineWidth = 0;
                wordWidth = 0;
                canBreak = 0;
            }
            else
            {
                int glyph;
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
                // Unknown glyphs and glyphs whose module is out of range fall back to glyph 0.
                if (glyph >= this.getRowCount(0))
                {
                    glyph = 0;
                }
                int module;
                if ((module = (this.glyphData[glyph] & 0xFF)) >= this.frameCount)
                {
                    module = (glyph = 0);
                }
                int advance;
                if (module == 0)
                {
                    advance = (this.frameWidth[0] & 0xFF) + this.glyphData[this.unitSize];
                }
                else
                {
                    // A glyph's advance is its module width plus its own x offset plus the base
                    // spacing.
                    advance = (this.frameWidth[module] & 0xFF) + this.glyphData[this.unitSize + glyph] + this.glyphData[this.unitSize];
                }
                wordWidth += advance;
                // A line only breaks at a space seen since the last break; a word with no space
                // before it may exceed maxWidth.
                if ((lineWidth += advance) > maxWidth && canBreak != 0)
                {
                    canBreak = 0;
                    for (int k = lastSpace; k >= 0 && (text[k] & 0xFF) == 32; --k)
                    {
                        lineWidth -= (this.frameWidth[0] & 0xFF) + this.glyphData[this.unitSize];
                    }
                    BitmapFont.lineBreaks[count++] = (short) (lastSpace + 1);
                    // The line ends at the last space, so the current word's width moves to the
                    // next line and i restarts after the space.
                    BitmapFont.lineBreaks[count++] = (short) (lineWidth - wordWidth);
                    lineWidth = 0;
                    i = lastSpace;
                }
            }
        }
        if (lineWidth != 0)
        {
            BitmapFont.lineBreaks[count++] = (short) length;
            BitmapFont.lineBreaks[count++] = lineWidth;
        }
        // Counts pairs, so count starts at 1 to leave slot 0 free; e.g. two lines give count 5 and
        // a line count of 2.
        BitmapFont.lineBreaks[0] = (short) (count / 2);
        return BitmapFont.lineBreaks;
    }

    final void drawLines(final byte[] text, final short[] breaks, final int x, int y, int firstLine, int lineCount, final int anchor)
    {
        // lineCount lines are drawn from firstLine on; a negative count, or one that runs past the
        // last line, draws the rest.
        final short lines = (short) ((lineCount < 0 || lineCount > breaks[0] - firstLine) ? breaks[0] - firstLine : lineCount);
        // Lines are one pixel further apart than in drawText, which steps by spacing plus height.
        final int lineHeight = 1 + ((this.frameHeight[0] & 0xFF) + this.lineSpacing);
        if ((anchor & 0x20) != 0x0)
        {
            y -= (lines - 1) * lineHeight;
        }
        else
        {
            if ((anchor & 0x2) != 0x0)
            {
                y -= (lines - 1) * lineHeight >> 1;
            }
        }
        this.savedPalette = this.paletteIndex;
        int i = 0;
        int line = firstLine;
        while (i < lines)
        {
            // Break pairs are read from odd slots as end indexes; the previous line's end is this
            // line's start.
            BitmapFont.startIndex = ((line > 0) ? breaks[(line - 1 << 1) + 1] : 0);
            BitmapFont.endIndex = breaks[(line << 1) + 1];
            // A line produced by a newline break starts on that newline, which is skipped.
            if (text[BitmapFont.startIndex] == 10)
            {
                ++BitmapFont.startIndex;
            }
            int lineX = x;
            int lineY = y + i * lineHeight;
            if ((anchor & 0x2B) != 0x0)
            {
                if ((anchor & 0x8) != 0x0)
                {
                    lineX -= breaks[line + 1 << 1];
                }
                else if ((anchor & 0x1) != 0x0)
                {
                    lineX -= breaks[line + 1 << 1] >> 1;
                }
                if ((anchor & 0x20) != 0x0)
                {
                    lineY -= (this.frameHeight[1] & 0xFF);
                }
                else if ((anchor & 0x2) != 0x0)
                {
                    lineY -= (this.frameHeight[1] & 0xFF) >> 1;
                }
            }
            // Cleared so drawText does not save the palette again and a palette change carries
            // across lines.
            this.drawing = false;
            this.drawText(text, lineX, lineY, 0);
            ++i;
            ++line;
        }
        BitmapFont.startIndex = -1;
        BitmapFont.endIndex = -1;
        this.paletteIndex = this.savedPalette;
    }

    final void drawString(final String text, final int x, final int y, final int anchor)
    {
        this.drawText(text.getBytes(), x, y, anchor);
    }

    final void drawText(final byte[] text, int x, final int y, final int anchor)
    {
        final boolean drawing = this.drawing;
        this.drawing = true;
        // The top is raised by the first row's y offset so glyphs sit on y.
        int top = y - this.glyphData[this.unitSize2];
        // Aligning needs the text size first, so a measuring pass walks the same range with the
        // same advance rules as the drawing pass.
        if ((anchor & 0x2B) != 0x0)
        {
            BitmapFont.maxLineWidth = 0;
            BitmapFont.totalHeight = (this.frameHeight[0] & 0xFF);
            int width = 0;
            final int start = (BitmapFont.startIndex >= 0) ? BitmapFont.startIndex : 0;
            final int end = (BitmapFont.endIndex >= 0) ? BitmapFont.endIndex : text.length;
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
                            width += (this.frameWidth[0] & 0xFF) + this.glyphData[this.unitSize];
                            continue;
                        }
                        if (ch == 10)
                        {
                            if (width > BitmapFont.maxLineWidth)
                            {
                                BitmapFont.maxLineWidth = width;
                            }
                            width = 0;
                            BitmapFont.totalHeight += this.lineSpacing + (this.frameHeight[0] & 0xFF);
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
                    if ((module = (this.glyphData[glyph] & 0xFF)) == 0)
                    {
                        width += (this.frameWidth[0] & 0xFF) + this.glyphData[this.unitSize];
                    }
                    else
                    {
                        width += (this.frameWidth[module] & 0xFF) + this.glyphData[this.unitSize + glyph] + this.glyphData[this.unitSize];
                    }
                }
            }
            if (width > BitmapFont.maxLineWidth)
            {
                BitmapFont.maxLineWidth = width;
            }
            if (BitmapFont.maxLineWidth > 0)
            {
                // The last glyph's trailing base spacing is not part of the visible width.
                BitmapFont.maxLineWidth -= this.glyphData[this.unitSize];
            }
            if ((anchor & 0x8) != 0x0)
            {
                x -= BitmapFont.maxLineWidth;
            }
            else if ((anchor & 0x1) != 0x0)
            {
                x -= BitmapFont.maxLineWidth >> 1;
            }
            if ((anchor & 0x20) != 0x0)
            {
                top -= BitmapFont.totalHeight;
            }
            else if ((anchor & 0x2) != 0x0)
            {
                top -= BitmapFont.totalHeight >> 1;
            }
        }
        int penX = x;
        int penY = top;
        if (drawing)
        {
            // drawing is the value before this call; only a nested call inside drawLines or
            // drawText saves and restores the palette.
            this.savedPalette = this.paletteIndex;
        }
        final int start = (BitmapFont.startIndex >= 0) ? BitmapFont.startIndex : 0;
        final int end = (BitmapFont.endIndex >= 0) ? BitmapFont.endIndex : text.length;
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
                        penX += (this.frameWidth[0] & 0xFF) + this.glyphData[this.unitSize];
                        continue;
                    }
                    if (ch == 10)
                    {
                        penX = x;
                        penY += this.lineSpacing + (this.frameHeight[0] & 0xFF);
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
                final int module = this.glyphData[glyph] & 0xFF;
                // Each glyph is row glyph of frame 0, drawn with no transform.
                this.drawRow(0, glyph, penX, penY, 0);
                if (module == 0)
                {
                    penX += (this.frameWidth[0] & 0xFF) + this.glyphData[this.unitSize];
                }
                else
                {
                    penX += (this.frameWidth[module] & 0xFF) + this.glyphData[this.unitSize + glyph] + this.glyphData[this.unitSize];
                }
            }
        }
        if (drawing)
        {
            this.paletteIndex = this.savedPalette;
        }
    }

    final void drawWrapped(final byte[] text, final int x, final int y, final int anchor)
    {
        final int length = text.length;
        // Always centred on (x, y)
        final int align = 3;
        int top = y;
        // Holds at most 98 newlines; lineEnds[0] is -1 so the first line starts at index 0.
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
        final int lineHeight = this.lineSpacing + (this.frameHeight[0] & 0xFF);
        if ((align & 0x20) != 0x0)
        {
            top -= lineHeight * (lines - 1);
        }
        else if ((align & 0x2) != 0x0)
        {
            top -= lineHeight * (lines - 1) >> 1;
        }
        for (int k = 0; k < lines; ++k)
        {
            BitmapFont.startIndex = lineEnds[k] + 1;
            BitmapFont.endIndex = lineEnds[k + 1];
            this.drawText(text, x, top + k * lineHeight, align);
        }
        BitmapFont.startIndex = -1;
        BitmapFont.endIndex = -1;
    }
}
