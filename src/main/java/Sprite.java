import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	/**
	 * Shared loop counters
	 */
	public static int index;
	/**
	 * drawFrame and drawRowCell also use index, so no caller loop may keep its position in index
	 * across those calls.
	 */
	public static int paletteIndex;
	public static int cellEnd;

	/**
	 * Buffers
	 */
	public static byte[] readBuffer;
	public static int readPos;
	/**
	 * bounds
	 */
	public static boolean measuring;
	/**
	 * These bounds are reset to far-out values before each measurement and only grow from there.
	 */
	public static int minX, minY;
	public static int maxX, maxY;

	/**
	 * True when all frames share one image and are cut out of it by clipping.
	 */
	public boolean alphaEnabled;
	/**
	 * Number of frames.
	 */
	public int frameCount;
	/**
	 * Position of each frame inside the shared image
	 */
	public byte[] frameOffsetX;
	public byte[] frameOffsetY;
	/**
	 * Size of the shared image when alphaEnabled
	 */
	public int animsX;
	public int animsY;
	public byte[] frameWidth;
	public byte[] frameHeight;
	/**
	 * Group i spans cellStart[i] up to cellStart[i + 1]. The last entry is the cell total.
	 */
	public short[] cellStart;
	/**
	 * There are four planes of advanceStride bytes each: frame, x offset, y offset and flags.
	 */
	public byte[] advanceData;
	public short[] rowStart;
	/**
	 * There are five planes of row-entry-count bytes each. The x, y and flag planes are at the
	 * offsets below.
	 */
	public byte[] rowData;
	public int[][] palette;
	/**
	 * Palette count.
	 */
	public int imageCount;
	public int currentImage;	// currently selected palette
	public boolean hasTransparency;
	public byte[] pixelData;
	public short[] frameDataOffset;
	/**
	 * First dimension: palette
	 * Second dimension: frames and their transforms
	 */
	public Image[][] images;
	/**
	 * Per frame bit set of the transforms that are needed
	 */
	public byte[] frameFlags;
	public short advanceStride;
	public short metricXOffset;		// 2 * advanceStride
	public short metricIndexOffset;	// 3 * advanceStride
	public short rowXOffset;			// 2 * row entry count
	public short rowYOffset;			// 3 * row entry count
	public short rowFlagOffset;		// 4 * row entry count
	/**
	 * Glyph metrics (precomputed bounds)
	 * Use glyphWidth(id) and glyphHeight(id) helpers
	 */
	public byte[] glyphWidths;
	public byte[] glyphHeights;
	/**
	 * PLTE and tRNS chunk data per palette when alphaEnabled
	 */
	public byte[] rawFrames;
	public int paletteSize;			// usual palette size
	public short[] tileIndex;
	public byte[] offsetX;
	public byte[] offsetY;
	public byte[] transformFlags;

	public static byte[] outBuffer;
	public static final byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };
	public static final byte[] ihdrType = { 73, 72, 68, 82 };
	public static final byte[] plteType = { 80, 76, 84, 69 };
	public static final byte[] trnsType = { 116, 82, 78, 83 };
	public static final byte[] idatType = { 73, 68, 65, 84 };
	public static final byte[] indexedHeader;
	public static final byte[] iendChunk;
	public static final byte[] zlibHeader;
	public static int outPos;
	public static int chunkStart;
	public static int[] crcTable;
	public static Graphics graphics;

	/**
	 * Text Rendering Code
	 */
	private static final int RIGHT = 8;
	private static final int HCENTER = 1;
	private static final int VCENTER = 2;
	private static final int BOTTOM = 32;

	public static int maxLineWidth;
	public static int totalHeight;
	/**
	 * Maps character codes to cell indices
	 */
	public static byte[] charMap;
	public int lineSpacing = 0;
	public static short[] lineBuffer;
	public static int textStart;
	public static int textEnd;
	public int savedImage;
	public boolean frameSaved;

	static {
		indexedHeader = new byte[]{8, 3, 0, 0, 0};
		iendChunk = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
		zlibHeader = new byte[]{120, -100, 1};
		crcTable = new int[256];
		outBuffer = new byte[4096];
		index = 0;
		while (index < 256)
		{
			int c = index;
			// This builds the reflected CRC-32 table used by PNG chunk CRCs.
			for (int k = 8; --k >= 0;)
			{
				if ((c & 1) == 1) {
					c = 0xEDB88320 ^ (c >>> 1);
				}
				else {
					c = c >>> 1;
				}
			}
			crcTable[index] = c;
			index++;
		}
		lineBuffer = new short[100];
		textStart = -1;
		textEnd = -1;
	}

	public final short readShort() {
		// This reads little-endian, and values of 32768 or more come back negative.
		return (short)((readBuffer[readPos++] & 0xFF) + ((readBuffer[readPos++] & 0xFF) << 8));
	}

	public final int rowLength(int row) {
		return (rowStart[row + 1] - rowStart[row]);
	}

	public final int cellCount(int cell) {
		return (cellStart[cell + 1] - cellStart[cell]); 
	}

	public final int transformAt(int cell, int idx) {
		return (transformFlags[cellStart[cell] + idx]);
	}

	public final int glyphWidth(int id) {
		return (glyphWidths[id] & 0xFF);
	}

	public final int glyphHeight(int id) {
		return (glyphHeights[id] & 0xFF);
	}

	public final void computeGlyphBounds(int currentSeq) {

		short[] clip = new short[4];
		int numGlyphs = cellStart.length - 1;

		glyphWidths = new byte[numGlyphs];
		glyphHeights = new byte[numGlyphs];

		for(int i = 0; i < numGlyphs; i++) {
			animsBoundsRow(clip, i, 0, 0, 0);
			glyphWidths[i] = (byte) (clip[2] - clip[0]);
			glyphHeights[i] = (byte) (clip[3] - clip[1]);
		}
	}

	public final void setImage(int id) {
		if(id < imageCount) {
			currentImage = id;
		}
	}

	public final void animsBoundsRow(short[] clip, int frame, int posX, int posY, int trans) 
	{
		// measuring makes drawFrame only grow the bounds without touching images, so it works
		// before any image is built. It needs the tables from buildCells.
		minX = 26214400;
		minY = 26214400;
		maxX = -26214400;
		maxY = -26214400;
		measuring = true;
		drawFrame(frame, posX, posY, trans);
		measuring = false;
		clip[0] = (short) minX;
		clip[1] = (short) minY;
		clip[2] = (short) maxX;
		clip[3] = (short) maxY;
	}

	public final void readPaletteData() {
		int size = (readBuffer[readPos++] & 0xFF) + ((readBuffer[readPos++] & 0xFF) << 8);
		pixelData = new byte[size];
		System.arraycopy(readBuffer, readPos, pixelData, 0, size);
		readPos += size;
		imageCount = readBuffer[readPos++] & 0xFF;
		paletteSize = readBuffer[readPos++] & 0xFF;
		if (paletteSize == 0) {
			paletteSize = 2;
		}
		// PLTE chunk (data + crc) followed by tRNS chunk (data + crc) per palette
		int entrySize = paletteSize * 3 + 4 + paletteSize + 4;
		rawFrames = new byte[imageCount * entrySize];
		System.arraycopy(readBuffer, readPos, rawFrames, 0, imageCount * entrySize);
	}

	public final void load(byte[] data, int flipMask) {
		readBuffer = data;
		readPos = 0;
		alphaEnabled = (readBuffer[readPos++] & 0xFF) == 1;
		frameCount = readShort();
		if (frameCount > 0) {
			frameWidth = new byte[frameCount];
			frameHeight = new byte[frameCount];
			if (alphaEnabled) {
				frameOffsetX = new byte[frameCount];
				frameOffsetY = new byte[frameCount];
				System.arraycopy(readBuffer, readPos, frameOffsetX, 0, frameCount);
				readPos += frameCount;
				System.arraycopy(readBuffer, readPos, frameOffsetY, 0, frameCount);
				readPos += frameCount;
			}
			System.arraycopy(readBuffer, readPos, frameWidth, 0, frameCount);
			readPos += frameCount;
			System.arraycopy(readBuffer, readPos, frameHeight, 0, frameCount);
			readPos += frameCount;
		}
		short cellTotal;
		if ((cellTotal = readShort()) > 0) {
			advanceStride = cellTotal;
			metricXOffset = (short) (cellTotal << 1);
			metricIndexOffset = (short) (cellTotal * 3);
			advanceData = new byte[cellTotal << 2];
			System.arraycopy(readBuffer, readPos, advanceData, 0, advanceData.length);
			readPos += advanceData.length;
		}
		short cellGroups;
		if ((cellGroups = readShort()) > 0) {
			cellStart = new short[cellGroups + 1];
			cellStart[0] = 0;
			short start = 0;
			index = 0;
			while (index < cellGroups) {
				cellStart[index] = start;
				// The group lengths are unsigned bytes, and the closing entry is set to cellTotal
				// below.
				start += (short) (data[readPos++] & 0xFF);
				index++;
			}
			cellStart[cellGroups] = cellTotal;
		}
		short rowTotal;
		if ((rowTotal = readShort()) > 0) {
			rowXOffset = (short) (rowTotal << 1);
			rowYOffset = (short) (rowTotal * 3);
			rowFlagOffset = (short) (rowTotal << 2);
			rowData = new byte[rowTotal * 5];
			System.arraycopy(readBuffer, readPos, rowData, 0, rowData.length);
			readPos += rowData.length;
		}
		short rowGroups;
		if ((rowGroups = readShort()) > 0) {
			rowStart = new short[rowGroups + 1];
			short start = 0;
			index = 0;
			while (index < rowGroups) {
				rowStart[index] = start;
				start += (short) (data[readPos++] & 0xFF);
				index++;
			}
			rowStart[rowGroups] = rowTotal;
		}
		// In the shared-image case, loading stops after the palette chunk data, and no palette,
		// frame flags or cell tables are built here.
		if (alphaEnabled) {
			readPaletteData();
			return;
		}
		if (alphaEnabled) {
			animsX = (short) (readBuffer[readPos++] & 0xFF);
			animsY = (short) (readBuffer[readPos++] & 0xFF);
		}
		imageCount = readBuffer[readPos++] & 0xFF;
		int colors;
		if ((colors = readBuffer[readPos++] & 0xFF) == 0) {
			colors = 256;
		}
		if (imageCount != 0) {
			palette = new int[imageCount][];
		}
		index = 0;
		while (index < imageCount) {
			palette[index] = new int[colors];
			for (int c = 0; c < colors; c++) {
				short argb;
				// Any alpha nibble other than F marks the sprite as needing a tRNS chunk.
				if (((argb = readShort()) & 0xF000) != 0xF000) {
					hasTransparency = true;
				}
				// expand ARGB4444 to ARGB8888
				palette[index][c] = (argb & 0xF000) << 16 | (argb & 0xF000) << 12 | (argb & 0xF00) << 12 | (argb & 0xF00) << 8
						| (argb & 0xF0) << 8 | (argb & 0xF0) << 4 | (argb & 0xF) << 4 | argb & 0xF;
			}
			index++;
		}
		if (frameCount > 0) {
			frameFlags = computeFrameFlags(flipMask);
			if (alphaEnabled) {
				frameDataOffset = new short[1];
				frameDataOffset[0] = 0;
				int size = (readBuffer[readPos++] & 0xFF) + ((readBuffer[readPos++] & 0xFF) << 8);
				pixelData = new byte[size];
				System.arraycopy(readBuffer, readPos, pixelData, 0, size);
			} else {
				frameDataOffset = new short[frameCount];
				int total = 0;
				// The first pass only sums the frame sizes to get the offsets and leaves readPos
				// where it is. The second pass copies the data.
				int pos = readPos;
				index = 0;
				while (index < frameCount) {
					int size = (readBuffer[pos++] & 0xFF) + ((readBuffer[pos++] & 0xFF) << 8);
					frameDataOffset[index] = (short) total;
					pos += size;
					total += size;
					index++;
				}
				pixelData = new byte[total];
				index = 0;
				while (index < frameCount) {
					short size = readShort();
					System.arraycopy(readBuffer, readPos, pixelData, frameDataOffset[index] & 0xFFFF, size);
					readPos += size;
					index++;
				}
			}
		}
		readBuffer = null;
		if (cellGroups > 0) {
			buildCells();
		}
	}

	/**
	 * Precomputes cell positions for the plain and the flipped case
	 */
	public final void buildCells() {
		int groupCount = 0;
		if (cellStart != null) {
			groupCount = cellStart.length - 1;
		}
		// All tables are twice the cell total. The first half holds the plain layout and the
		// second half the horizontally flipped one.
		int size = cellStart[cellStart.length - 1] << 1;
		offsetX = new byte[size];
		offsetY = new byte[size];
		tileIndex = new short[size];
		transformFlags = new byte[size];
		index = 0;
		while (index < groupCount) {
			int count = cellCount(index);
			for (int i = 0; i < count; i++) {
				buildCell(index, i, 0);
				buildCell(index, i, 1);
			}
			index++;
		}
	}

	public final void buildCell(int cell, int idx, int trans) {
		int pos = cellStart[cell] + idx;
		int flags = advanceData[pos + metricIndexOffset] & 0xFF;
		int frame = advanceData[pos] & 0xFF;
		int dx;
		if ((trans & 1) != 0) {
			// Mirroring around the origin also moves the frame by its own width. An offset of 3
			// with width 10 covers 3..13 and becomes -13..-3.
			dx = 0 - (advanceData[pos + advanceStride] + (frameWidth[frame] & 0xFF));
		} else {
			dx = 0 + advanceData[pos + advanceStride];
		}
		int dy;
		if ((trans & 2) != 0) {
			dy = 0 - (advanceData[pos + metricXOffset] + (frameHeight[frame] & 0xFF));
		} else {
			dy = 0 + advanceData[pos + metricXOffset];
		}
		// & binds tighter than ^, so this is trans ^ (flags & 0xF).
		int cellTrans = trans ^ flags & 0xF;
		if (trans != 0) {
			// Horizontally flipped entries live in the second half of the tables, one cell total
			// further on.
			pos += cellStart[cellStart.length - 1];
		}
		if (alphaEnabled) {
			tileIndex[pos] = (short) frame;
			transformFlags[pos] = (byte) (cellTrans & 7);
		} else {
			// The image index is frame * 4 + transform, which matches the images[palette][4 *
			// frame + j] layout that buildImages fills.
			tileIndex[pos] = (short) ((frame << 2) + (cellTrans & 7));
			transformFlags[pos] = (byte) (cellTrans & 7);
		}
		offsetX[pos] = (byte) dx;
		offsetY[pos] = (byte) dy;
	}

	public final void clear() {
		pixelData = null;
		frameDataOffset = null;

		if(palette != null) {
			index = 0;
			while (index < palette.length) {
				palette[index] = null;
				index++;
			}
		}	
		palette = null;

		frameFlags = null;
		advanceData = null;

		if (!alphaEnabled) {
			frameWidth = null;
			frameHeight = null;
		}
	}

	public final void buildPaletteImage(int x, int y, int width, int height, int image, int flags) {
		if (frameCount == 0) {
			return;
		}
		if (images == null) {
			images = new Image[imageCount][];
		}
		try {
			if (images[image] == null) {
				images[image] = new Image[1];
			}
			int plteSize = paletteSize * 3 + 4;
			int trnsSize = paletteSize + 4;
			// pixelData holds a whole PNG; patch in the chunk data of the chosen palette
			System.arraycopy(rawFrames, image * (plteSize + trnsSize), pixelData, 41, plteSize);
			// The tRNS data starts after the PLTE data and CRC plus the 8 bytes of tRNS length and
			// type. For example, with paletteSize 16 this is 41 + 52 + 8 = 101.
			System.arraycopy(rawFrames, image * (plteSize + trnsSize) + plteSize, pixelData, 41 + plteSize + 8, trnsSize);
			images[image][0] = Image.createImage(pixelData, 0, pixelData.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only one call per load can build an image, because the PNG template is released here.
		pixelData = null;
		System.gc();
	}

	public final void buildImages(int imageBitmap, int startFrame, int endFrame, int firstIndexedFrame) {	
		if(frameCount == 0) {
			return;
		}
		if(endFrame == -1) {
			endFrame = frameCount - 1;
		}
		// A bitmap below 1 selects palettes 0 to 15. Palettes that already have images are
		// skipped.
		if(imageBitmap < 1) {
			imageBitmap = 0xFFFF;
		}

		int imgBits = 0;

		if (this == GameScreen.rootSprite) {
			imageCount = 1;
		}

		if (images == null) {
			images = new Image[imageCount][];
		}
		if(alphaEnabled) {
			index = startFrame;
			while (index <= endFrame) {
				// In the shared-image case, one whole sheet is built per transform used anywhere
				// in the frame range.
				imgBits |= frameFlags[index];
				index++;
			}
			paletteIndex = 0;
			while (paletteIndex < imageCount) {
				if(((1 << paletteIndex) & imageBitmap) != 0 && images[paletteIndex] == null) {
					if(images[paletteIndex] == null) {
						images[paletteIndex] = new Image[4];
					}
					for(int i = 0; i < 4; i++) {
						if(((1 << i) & imgBits) != 0) {
							images[paletteIndex][i] = createImage(paletteIndex, 0, animsX, animsY, false, i);
						}
					}
				}
				paletteIndex++;
			}
		} else {
			paletteIndex = 0;
			while (paletteIndex < imageCount) {
				if(((1 << paletteIndex) & imageBitmap) != 0 && images[paletteIndex] == null) {
					if(images[paletteIndex] == null) {
						images[paletteIndex] = new Image[frameCount * 4];
					}

					boolean paletteWritten = false;

					index = startFrame;
					while (index <= endFrame) {
						for(int j = 0; j < 4; j++) {
							if(((1 << j) & frameFlags[index]) != 0) {
								int frameW = frameWidth[index] & 0xFF;
								int frameH = frameHeight[index] & 0xFF;

								// Frames below firstIndexedFrame reuse palette 0's images. Palette
								// 0 must therefore have been built in this call or an earlier one.
								if(paletteIndex > 0 && index < firstIndexedFrame) {
									images[paletteIndex][4 * index + j] = images[0][4 * index + j];
								} else {
									images[paletteIndex][4 * index + j] = createImage(paletteIndex, index, frameW, frameH, paletteWritten, j);
									// Once one frame is built, its PLTE and tRNS chunks stay in
									// outBuffer and later frames of this palette skip rewriting
									// them. A zero-size frame builds nothing and writes no chunks.
									paletteWritten |= images[paletteIndex][4 * index + j] != null;
								}
							}
						}
						index++;
					}
				}
				paletteIndex++;
			}
		}
	}

	public final byte[] computeFrameFlags(int flipMask) {
		short cellGroups;
		if (cellStart != null) {
			cellGroups = (short) (cellStart.length - 1);
		} else {
			cellGroups = 0;
		}
		short rowGroups;
		if (rowStart != null) {
			rowGroups = (short) (rowStart.length - 1);
		} else {
			rowGroups = 0;
		}
		byte[] flags = new byte[frameCount];
		for (int i = 0; i < cellGroups; i++) {
			markFrames(i, 0, flags, flipMask);
		}
		for (int i = 0; i < rowGroups; i++) {
			short start = rowStart[i];
			int count = rowLength(i);
			for (int j = 0; j < count; j++) {
				int pos = j + start;
				int trans = rowData[pos + rowFlagOffset] & 0xF;
				// A row entry's cell index is 10 bits: the low byte plus the top two flag bits.
				// For example, byte 5 with flag bits 0xC0 gives 5 | 0x300 = 773.
				markFrames(rowData[pos] & 0xFF | (rowData[pos + rowFlagOffset] & 0xC0) << 2, trans, flags, flipMask);
			}
		}
		for (int i = 0; i < frameCount; i++) {
			// Bit 0 is always set, so the untransformed image of every frame is always built.
			flags[i] |= 1;
		}
		return flags;
	}

	public final void markFrames(int cell, int trans, byte[] flags, int flipMask) {
		int count = cellCount(cell);
		for (int i = 0; i < count; i++) {
			int pos = cellStart[cell] + i;
			int cellFlags = advanceData[pos + metricIndexOffset] & 0xFF;
			int frame = advanceData[pos] & 0xFF;
			int cellTrans;
			// Flag bit 0x10 makes the entry a reference to another cell group instead of a frame.
			if (((cellTrans = trans ^ cellFlags) & 0x10) == 0) {
				flags[frame] |= 1 << (cellTrans & 7);
				if (flipMask != 0) {
					// flipMask adds one more transform variant per used frame, for callers that
					// draw it mirrored.
					flags[frame] |= 1 << ((cellTrans ^ flipMask) & 7);
				}
			} else {
				// entry refers to another cell group
				markFrames(frame, trans, flags, flipMask);
			}
		}
	}

	public static final void writeBytes(byte[] data) {
		System.arraycopy(data, 0, outBuffer, outPos, data.length);
		outPos += data.length;
	}

	public static final void writeInt(int value) {
		outBuffer[outPos++] = (byte) ((value >> 24) & 0xff);
		outBuffer[outPos++] = (byte) ((value >> 16) & 0xff);
		outBuffer[outPos++] = (byte) ((value >> 8) & 0xff);
		outBuffer[outPos++] = (byte) (value & 0xff);
	}

	public final void writeChunk(byte[] type, int length) {
		writeInt(length);
		// The CRC covers the type and data but not the length, so it starts at the type.
		chunkStart = outPos;
		writeBytes(type);
	}

	public final void endChunk() {
		writeInt(crc32(outBuffer, chunkStart, outPos - chunkStart, 0));
	}

	public static final int crc32(byte[] buf, int pos, int len, int crc)
	{
		crc = ~crc;
		while(len-- != 0)
		{
			crc = (crcTable[(crc ^ buf[pos++]) & 0xff] ^ (crc >>> 8));
		}
		return ~crc;
	}

	public static final long adler32(long adler, byte[] in, int idx, int length) {

		final int BASE = 65521;
		// Summing at most 5552 bytes between reductions keeps the sums from overflowing, as in
		// zlib.
		final int NMAX = 5552;

		long sum1 = adler & 0xffff;
		long sum2 = (adler >> 16) & 0xffff;
		while (length > 0)
		{
			int n = length < NMAX ? length : NMAX;
			length -= n;
			while(n-- > 0)
			{
				sum1 = sum1 + (in[idx++] & 0xff);
				sum2 = sum1 + sum2;
			}
			sum1 %= BASE;
			sum2 %= BASE;
		}
		return (sum2 << 16) | sum1;
	}

	/**
	 * Builds an indexed PNG of one frame in outBuffer. If paletteWritten is set,
	 * the PLTE and tRNS chunks already in the buffer are reused.
	 */
	public final Image createImage(int palletteIdx, int id, int w, int h, boolean paletteWritten, int transform)
	{	
		if(w == 0 || h == 0) {
			return null;
		}

		// Everything is built in outBuffer. With 256 colours and transparency the other chunks take
		// 1116 bytes besides h * (w + 1) for the rows, so the buffer grows, keeping the chunks a
		// reused palette needs, when a frame needs more than it holds.
		if (outBuffer.length < 1116 + h * (w + 1)) {
			byte[] grown = new byte[1116 + h * (w + 1)];
			System.arraycopy(outBuffer, 0, grown, 0, outBuffer.length);
			outBuffer = grown;
		}
		outPos = 0;
		writeBytes(pngSignature);

		writeChunk(ihdrType, 13);
		writeInt(w);
		writeInt(h);
		writeBytes(indexedHeader);

		endChunk();

		if(paletteWritten) {
			// When the palette is reused, the PLTE and tRNS chunks from the previous call are
			// still in outBuffer. Each chunk is its data plus 12 bytes of length, type and CRC.
			// Nothing may write to outBuffer between the two calls.
			outPos += 12 + palette[palletteIdx].length * 3;

			if (hasTransparency) {	
				outPos += 12 + palette[palletteIdx].length;
			}
		}
		else {
			writeChunk(plteType, palette[palletteIdx].length * 3);
			for (int i = 0; i < palette[palletteIdx].length; i++)
			{
				final int colour = palette[palletteIdx][i];      
				outBuffer[outPos++] = (byte) ((colour & 0x00FF0000) >>> 16);
				outBuffer[outPos++] = (byte) ((colour & 0x0000FF00) >>> 8);
				outBuffer[outPos++] = (byte) (colour & 0x000000FF);
			}

			endChunk();

			if (hasTransparency) {
				writeChunk(trnsType, palette[palletteIdx].length);		        
				for (int i = 0; i < palette[palletteIdx].length; i++) {
					outBuffer[outPos++] = (byte) (palette[palletteIdx][i] >>> 24);
				}
				endChunk();
			}
		}

		int stride = 1 + w; // 1 for filter type (chunk data must begin with a filter type byte per row, use zero for no filtering)
		int imageSize = h * stride;
		// The chunk length adds 11 bytes to the pixel rows: 3 header bytes, 4 bytes of LEN/NLEN
		// and the 4-byte Adler-32 trailer. A stored block holds at most 65535 bytes, so h * (w +
		// 1) must stay below that.
		writeChunk(idatType, imageSize + 11);
		// Compression: a single stored deflate block
		System.arraycopy(zlibHeader, 0, outBuffer, outPos, 3); // zlibHeader.length
		outPos += 3;
		outBuffer[outPos++] = (byte) (imageSize & 0xff);
		outBuffer[outPos++] = (byte) ((imageSize & 0xff00) >> 8);
		outBuffer[outPos++] = (byte) (~imageSize & 0xff);
		outBuffer[outPos++] = (byte) ((~imageSize & 0xff00) >> 8);

		// i2 is the first row's filter byte and pixels start one byte later. The filter bytes are
		// written as 0 after the rows are copied.
		int i2 = outPos++, rowPos = outPos, mod = 0, off = frameDataOffset[id] & 0xFFFF;

		// Only bits 0 and 1 of the transform are used here. Bit 0 means horizontal and bit 1 means
		// vertical.
		switch (transform & 0x03)
		{
			case 0:
				for (int y = 0; y < h; y++)
				{
					System.arraycopy(pixelData, off + y * w, outBuffer, rowPos, w);
					rowPos += stride;
				}
				break;
			case 1: // Flip horizontal
				for (int y = 0; y < h; y++)
				{
					// mod starts at the end of the source row and counts down. With w = 4, row 0
					// reads indices 3, 2, 1, 0.
					mod = off + ((y + 1) * w);
					for (int x = 0; x < w; x++)
						outBuffer[rowPos + x] = pixelData[--mod];

					rowPos += stride;
				}
				break;
			case 2: // Flip vertical
				for (int y = 0; y < h; y++)
				{
					System.arraycopy(pixelData, off + ((h - y - 1) * w), outBuffer, rowPos, w);
					rowPos += stride;
				}
				break;
			case 3: // Flip both
				for (int y = 0; y < h; y++)
				{
					// This reads source row h - 1 - y backwards, which flips both axes at once.
					mod = off + ((h - y) * w);
					for (int x = 0; x < w; x++)
						outBuffer[rowPos + x] = pixelData[--mod];

					rowPos += stride;
				}
				break;
			default:
				break;
		}

		for (int y = 0; y < h; y++)
			outBuffer[i2 + (y * stride)] = 0; // Set type

		// This points past the last pixel row. Adler-32 covers the filter bytes too, starting from
		// 1 as zlib requires.
		outPos = i2 + imageSize;

		writeInt((int) adler32(1, outBuffer, i2, imageSize));

		endChunk();

		writeBytes(iendChunk);

		return Image.createImage(outBuffer, 0, outPos);
	}

	public final void drawRowCell(int row, int idx, int x, int y, int trans) {
		int pos = rowStart[row] + idx;
		int cell = rowData[pos] & 0xFF | (rowData[pos + rowFlagOffset] & 0xC0) << 2;
		int drawX;
		if ((trans & 1) != 0) {
			drawX = x - rowData[pos + rowXOffset];
		} else {
			drawX = x + rowData[pos + rowXOffset];
		}
		int drawY;
		if ((trans & 2) != 0) {
			drawY = y - rowData[pos + rowYOffset];
		} else {
			drawY = y + rowData[pos + rowYOffset];
		}
		int start = cellStart[cell];
		cellEnd = cellStart[cell + 1] - start;
		// Flag bit 0 of the row entry selects the flipped half of the cell tables.
		if ((rowData[pos + rowFlagOffset] & 1) != 0) {
			start += cellStart[cellStart.length - 1];
		}
		cellEnd += start;
		Image[] frameImages = images[currentImage];
		index = start;
		while (index < cellEnd) {
			if (alphaEnabled) {
				short tile = tileIndex[index];
				byte tileTrans = transformFlags[index];
				int cellX = drawX + offsetX[index];
				int cellY = drawY + offsetY[index];
				// clipRect only narrows the clip, so the caller's clip is saved and restored
				// around each cell.
				int oldClipX = graphics.getClipX();
				int oldClipY = graphics.getClipY();
				int oldClipW = graphics.getClipWidth();
				int oldClipH = graphics.getClipHeight();
				graphics.clipRect(cellX, cellY, frameWidth[tile], frameHeight[tile]);
				int imageX;
				if ((tileTrans & 1) != 0) {
					// The flipped sheet mirrors the frame's position. With animsX 64, offset 10
					// and width 8, the frame starts at 46.
					imageX = cellX - (animsX - frameOffsetX[tile] - frameWidth[tile]);
				} else {
					imageX = cellX - frameOffsetX[tile];
				}
				int imageY;
				if ((tileTrans & 2) != 0) {
					imageY = cellY - (animsY - frameOffsetY[tile] - frameHeight[tile]);
				} else {
					imageY = cellY - frameOffsetY[tile];
				}
				graphics.drawImage(frameImages[tileTrans], imageX, imageY, 0);
				graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
			} else {
				graphics.drawImage(frameImages[tileIndex[index]], drawX + offsetX[index], drawY + offsetY[index], 0);
			}
			index++;
		}
	}

	/**
	 * Draws a cell group, or only grows the bounds when measuring is set.
	 */
	public final void drawFrame(int cell, int x, int y, int trans) {
		int start = cellStart[cell];
		cellEnd = cellStart[cell + 1] - start;
		if ((trans & 1) != 0) {
			start += cellStart[cellStart.length - 1];
		}
		cellEnd += start;
		Image[] frameImages = null;
		if (!measuring) {
			frameImages = images[currentImage];
		}
		index = start;
		while (index < cellEnd) {
			if (measuring) {
				int frame = advanceData[index] & 0xFF;
				byte w = frameWidth[frame];
				byte h = frameHeight[frame];
				int cellX = x + offsetX[index];
				int cellY = y + offsetY[index];
				if (cellX < minX) {
					minX = cellX;
				}
				if (cellY < minY) {
					minY = cellY;
				}
				if (cellX + w > maxX) {
					maxX = cellX + w;
				}
				if (cellY + h > maxY) {
					maxY = cellY + h;
				}
			} else if (alphaEnabled) {
				short tile = tileIndex[index];
				byte tileTrans = transformFlags[index];
				int cellX = x + offsetX[index];
				int cellY = y + offsetY[index];
				int oldClipX = graphics.getClipX();
				int oldClipY = graphics.getClipY();
				int oldClipW = graphics.getClipWidth();
				int oldClipH = graphics.getClipHeight();
				graphics.clipRect(cellX, cellY, frameWidth[tile], frameHeight[tile]);
				int imageX;
				if ((tileTrans & 1) != 0) {
					imageX = cellX - (animsX - frameOffsetX[tile] - frameWidth[tile]);
				} else {
					imageX = cellX - frameOffsetX[tile];
				}
				int imageY;
				if ((tileTrans & 2) != 0) {
					imageY = cellY - (animsY - frameOffsetY[tile] - frameHeight[tile]);
				} else {
					imageY = cellY - frameOffsetY[tile];
				}
				graphics.drawImage(frameImages[tileTrans], imageX, imageY, 0);
				graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
			} else {
				graphics.drawImage(frameImages[tileIndex[index]], x + offsetX[index], y + offsetY[index], 0);
			}
			index++;
		}
	}

	public final int getFirstFrameHeight() {
		return (frameHeight[0] & 0xFF);
	}

	/**
	 * Splits the text into lines no wider than maxW. Entry 0 of the result is the line count,
	 * followed by end position and width of each line.
	 */
	public final short[] wrapText(byte[] stringData, int maxW, int isTexture) 
	{
		int end = stringData.length;
		short currentW = 0;
		short lineCount = 1;
		short wordStart = 0;
		short wordW = 0;
		boolean canWrap = false;

		for(int i = 0; i < end; i++) {
			int charCode = stringData[i] & 0xFF;

			if(charCode == ' ') {
				// A space is as wide as cell 0's frame plus cell 0's x offset, which serves as the
				// letter spacing.
				currentW += (frameWidth[0] & 0xFF) + advanceData[advanceStride];
				wordStart = (short) i;
				wordW = 0;
				canWrap = true;
				if(currentW > maxW) {
					canWrap = false;
					int n = wordStart;
					while(n >= 0 && (stringData[n] & 0xFF) == ' ') {
						n--;
						currentW -= (frameWidth[0] & 0xFF) + advanceData[advanceStride];
					}

					for(; wordStart < end && (stringData[wordStart] & 0xFF) == ' '; wordStart++) {
					}
					// The loop resumes at the first non-space character, which becomes the start
					// of the next line.
					i = --wordStart;
					lineBuffer[lineCount++] = (short) (wordStart + 1);
					lineBuffer[lineCount++] = currentW;
					currentW = 0;
				}
			} else if(charCode == '\\') {
				i++;
			} else if(charCode == '\n') {
				lineBuffer[lineCount++] = (short) i;
				lineBuffer[lineCount++] = currentW;
				currentW = 0;
				wordW = 0;
				canWrap = false;
			} else {
				int charX;
				if(charCode < ' ') {
					if(charCode == 1) {
						i++;
						continue;
					}
					if(charCode != 2) {
						continue;
					}
					i++;
					charX = stringData[i] & 0xFF;
				} else {
					charX = charMap[charCode] & 0xFF;
				}

				if(charX >= cellCount(0)) {
					charX = 0;
				}

				int frame;
				// Characters whose cell or frame is out of range are measured as cell 0.
				if((frame = advanceData[charX] & 0xFF) >= frameCount) {
					frame = 0;
					charX = 0;
				}

				int charW;
				if(frame == 0) {		
					charW = (frameWidth[0] & 0xFF) + advanceData[advanceStride];  
				} else {
					charW = (frameWidth[frame] & 0xFF) + advanceData[advanceStride + charX] + advanceData[advanceStride];
				}
				wordW += charW;
				if((currentW += charW) > maxW && canWrap) {
					canWrap = false;
					int n = wordStart;
					while(n >= 0 && (stringData[n] & 0xFF) == 0x20) {
						n--;
						currentW -= (frameWidth[0] & 0xFF) + advanceData[advanceStride];
					}

					lineBuffer[lineCount++] = (short) (wordStart + 1);
					lineBuffer[lineCount++] = (short) (currentW - wordW);
					currentW = 0;
					i = wordStart;
				}
			}
		}

		if (currentW != 0) {
			lineBuffer[lineCount++] = (short) end;
			lineBuffer[lineCount++] = currentW;
		}

		// lineCount starts at 1 and grows by 2 per line, so halving it gives the number of lines.
		// Line k's end is at 2k - 1 and its width at 2k.
		lineBuffer[0] = (short) (lineCount / 2);

		return lineBuffer;
	}

	public final void drawLines(byte[] stringData, short[] lines, int xx, int yy, int startLine, int endLine, int flags) {

		short lineCount = lines[0];
		if (endLine < 0 || (endLine > (lineCount - startLine))) {
			endLine = (lineCount - startLine);
		}

		int lineHeight = (frameHeight[0] & 0xFF) + lineSpacing;

		if ((flags & BOTTOM) != 0) {
			yy -= (lineHeight * (endLine - 1));
		} else if ((flags & VCENTER) != 0) {
			yy -= (lineHeight * (endLine - 1)) >> 1;
		}

		savedImage = currentImage;

		for(int i = 0; i < endLine; i++) {

			int line = startLine + i;
			// A line starts where the previous one ended, and a leading newline is skipped.
			textStart = line > 0 ? lines[((line - 1) << 1) + 1] : 0;
			textEnd = lines[(line << 1) + 1];

			if (stringData[textStart] == 10) {
				textStart++;
			}

			int posX = xx;
			int posY = yy + i * lineHeight;

			if ((flags & 0x2B) != 0) {
				if ((flags & RIGHT) != 0) {
					posX -= lines[(line + 1) << 1];
				} else if ((flags & HCENTER) != 0) {
					posX -= lines[(line + 1) << 1] >> 1;
				}
				if ((flags & BOTTOM) != 0) {
					posY -= (frameHeight[1] & 0xFF);
				} else if ((flags & VCENTER) != 0) {
					posY -= (frameHeight[1] & 0xFF) >> 1;
				}
			}

			// Clearing frameSaved lets palette codes carry over from one line to the next. The
			// palette is restored once all lines are drawn.
			frameSaved = false;

			drawText(stringData, posX, posY, 0);
		}        

		textStart = -1;
		textEnd = -1;      
		currentImage = savedImage;
	}

	public final void measureText(byte[] str) {

		maxLineWidth = 0;
		totalHeight = frameHeight[0] & 0xFF;

		int lineW = 0;
		int start = textStart >= 0 ? textStart : 0;
		int end = textEnd >= 0 ? textEnd : str.length;    

		for(int i = start; i < end; i++) {

			int c = str[i] & 0xFF;
			if(c == 92) {
				i++;
			} else {

				int id;

				if(c > ' ') {
					id = charMap[c] & 0xFF;
				} else {
					if(c == ' ') {
						lineW += (frameWidth[0] & 0xFF) + advanceData[advanceStride];
						continue;
					}
					if(c == 10) {
						if(lineW > maxLineWidth) {
							maxLineWidth = lineW;
						}
						lineW = 0;
						totalHeight += lineSpacing + (frameHeight[0] & 0xFF);
						continue;
					}
					if(c == 1) {
						i++;
						continue;
					}
					if(c != 2) {
						continue;
					}
					i++;
					id = str[i] & 0xFF;
				}

				int frame;
				if((frame = advanceData[id] & 0xFF) == 0) {
					lineW += (frameWidth[0] & 0xFF) + advanceData[advanceStride];
				} else {
					lineW += (frameWidth[frame] & 0xFF) + advanceData[advanceStride + id] + advanceData[advanceStride];
				}
			}
		}
		if(lineW > maxLineWidth) {
			maxLineWidth = lineW;
		}

		if(maxLineWidth > 0) {
			// The spacing after the last character is not counted.
			maxLineWidth -= advanceData[advanceStride];
		}
	}

	public final void drawString(String str, int x, int y, int flags) {
		drawText(str.getBytes(), x, y, flags);
	}

	/**
	 * Draws text; '\' followed by a digit selects a palette, 1 followed by a byte sets the palette
	 * (255 restores it), 2 followed by a byte draws that cell directly.
	 */
	public final void drawText(byte[] str, int x, int y, int flags) {

		boolean oldFrameSaved = frameSaved;
		frameSaved = true;
		// The text moves up by cell 0's y offset.
		y -= advanceData[metricXOffset];
		if((flags & 0x2B) != 0) {

			measureText(str);
			if ((flags & RIGHT) != 0) {
				x -= maxLineWidth;
			} else if ((flags & HCENTER) != 0) {
				x -= maxLineWidth >> 1;
			}
			if ((flags & BOTTOM) != 0) {
				y -= totalHeight;
			} else if ((flags & VCENTER) != 0) {
				y -= totalHeight >> 1;
			}
		}
		int startX = x;
		// Nested calls from drawLines leave savedImage alone, so palette changes survive across
		// lines.
		if(oldFrameSaved) {
			savedImage = currentImage;
		}	    

		int start = textStart >= 0 ? textStart : 0;
		int end = textEnd >= 0 ? textEnd : str.length;    

		for(int i = start; i < end; i++) {

			int c = str[i] & 0xFF;
			if(c == 92) {
				i++;
				// A digit after '\' selects that palette, since '0' is 48.
				setImage((str[i] & 0xFF) - 48);
			} else {

				int id;
				if(c > ' ') {
					if(c != ';') {
						id = charMap[c] & 0xFF;
					} else {
						id = 133;	// cell used for ';'
					}
				} else {
					if(c == ' ') {
						x += (frameWidth[0] & 0xFF) + advanceData[advanceStride];
						continue;
					}
					if(c == 10) {
						x = startX;
						y += lineSpacing + (frameHeight[0] & 0xFF);
						continue;
					}
					if(c == 1) {
						i++;
						int charIdx;
						if((charIdx = str[i] & 0xFF) == 255) {
							currentImage = savedImage;
							continue;
						}
						if(charIdx < imageCount) {
							currentImage = charIdx;
						}
						continue;
					}
					if(c != 2) {
						continue;
					}
					i++;
					id = str[i] & 0xFF;
				}

				// This value is the frame of cell id.
				int charHeight = advanceData[id] & 0xFF;

				if(alphaEnabled) {
					if (images == null || images[currentImage] == null) {
						return;
					}
					Image charImg = images[currentImage][0];
					int oldClipX = graphics.getClipX();
					int oldClipY = graphics.getClipY();
					int oldClipW = graphics.getClipWidth();
					int oldClipH = graphics.getClipHeight();
					int charW = frameWidth[charHeight] & 0xFF;
					int charH = frameHeight[charHeight] & 0xFF;

					graphics.clipRect(x, y, charW, charH);
					graphics.drawImage(charImg, 
						x - (frameOffsetX[charHeight] & 0xFF), 
						y - (frameOffsetY[charHeight] & 0xFF), 
						0
					);
					graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
				} else {
					// Without a shared image, text always uses palette 0 and the untransformed
					// image.
					graphics.drawImage(images[0][(charHeight * 4)], x, y, 0);
				}

				if(charHeight == 0) {
					x += (frameWidth[0] & 0xFF) + advanceData[advanceStride];
				} else {
					x += (frameWidth[charHeight] & 0xFF) + advanceData[advanceStride + id] + advanceData[advanceStride];
				}
			}
		}
		if(oldFrameSaved) {
			currentImage = savedImage;
		}
	}

	public static final int findLineBreaks(byte[] buffer, int start, int end, int delimiter, int[] output) {

		int count = 0;

		// With start - 1 in slot 0, line i spans output[i] + 1 up to output[i + 1]. For "ab\ncd"
		// the output is {-1, 2, 5} and the result is 2.
		output[0] = start - 1;

		for(int i = start; i < end; ++i) {
			if((buffer[i] & 0xFF) == delimiter) {
				output[++count] = i;
			}
		} 

		output[++count] = end;

		return count;
	}

	public final void drawMultiline(byte[] stringData, int x, int y, int flags) {
		drawMultilineRange(stringData, x, y, flags, 0, stringData.length);
	}

	public final void drawMultilineRange(byte[] str, int x, int y, int flags, int textPos, int end) {

		// findLineBreaks writes count + 1 entries, so at most 98 delimiters fit.
		int[] breaks = new int[100];
		int lineCount = findLineBreaks(str, textPos, end, 10, breaks);
		int item = lineSpacing + (frameHeight[0] & 0xFF);

		if ((flags & BOTTOM) != 0) {
			y -= item * (lineCount - 1);
		} else if ((flags & VCENTER) != 0) {
			y -= (item * (lineCount - 1)) >> 1;
		}

		for(int i = 0; i < lineCount; i++) {

			textStart = breaks[i] + 1;
			textEnd = breaks[i + 1];

			drawText(str, x, y + i * item, flags);
		}
		textStart = -1;
		textEnd = -1;
	}
}
