import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	/**
	 * Shared loop counters
	 */
	public static int loopIndex;
	/**
	 * drawFrame and drawAnimStep also use loopIndex, so no caller loop may keep its position in
	 * loopIndex across those calls.
	 */
	public static int paletteLoopIndex;
	public static int pieceEnd;

	/**
	 * Buffers
	 */
	public static byte[] sourceData;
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
	 * True when all modules share one image and are cut out of it by clipping.
	 */
	public boolean imageMode;
	/**
	 * Number of modules.
	 */
	public int moduleCount;
	/**
	 * Position of each module inside the shared image
	 */
	public byte[] moduleX;
	public byte[] moduleY;
	/**
	 * Size of the shared image when imageMode
	 */
	public int imageWidth;
	public int imageHeight;
	public byte[] moduleWidth;
	public byte[] moduleHeight;
	/**
	 * Frame i spans frameStart[i] up to frameStart[i + 1]. The last entry is the piece total.
	 */
	public short[] frameStart;
	/**
	 * There are four planes of piece-count bytes each: module, x offset, y offset and flags.
	 */
	public byte[] pieceData;
	public short[] animStart;
	/**
	 * There are five planes of step-count bytes each. The x, y and flag planes are at the
	 * offsets below.
	 */
	public byte[] animStepData;
	public int[][] palette;
	/**
	 * Palette count.
	 */
	public int paletteCount;
	public int paletteIndex;	// currently selected palette
	public boolean hasTransparency;
	public byte[] pixelData;
	public short[] moduleDataOffset;
	/**
	 * First dimension: palette
	 * Second dimension: modules and their transforms
	 */
	public Image[][] images;
	/**
	 * Per module bit set of the transforms that are needed
	 */
	public byte[] moduleTransforms;
	public short pieceDxPlane;
	public short pieceDyPlane;		// 2 * pieceDxPlane
	public short pieceFlagsPlane;	// 3 * pieceDxPlane
	public short stepDxPlane;			// 2 * step count
	public short stepDyPlane;			// 3 * step count
	public short stepFlagsPlane;		// 4 * step count
	/**
	 * Frame sizes (precomputed bounds)
	 * Use getFrameWidth(id) and getFrameHeight(id) helpers
	 */
	public byte[] frameWidth;
	public byte[] frameHeight;
	/**
	 * PLTE and tRNS chunk data per palette when imageMode
	 */
	public byte[] paletteChunks;
	public int paletteSize;			// usual palette size
	public short[] pieceImage;
	public byte[] pieceX;
	public byte[] pieceY;
	public byte[] pieceTransform;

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
	 * Maps character codes to glyphs (pieces of frame 0)
	 */
	public static byte[] charMap;
	public int lineSpacing = 0;
	public static short[] lineBreaks;
	public static int textStart;
	public static int textEnd;
	public int savedPalette;
	public boolean drawing;

	static {
		indexedHeader = new byte[]{8, 3, 0, 0, 0};
		iendChunk = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
		zlibHeader = new byte[]{120, -100, 1};
		crcTable = new int[256];
		outBuffer = new byte[4096];
		loopIndex = 0;
		while (loopIndex < 256)
		{
			int c = loopIndex;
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
			crcTable[loopIndex] = c;
			loopIndex++;
		}
		lineBreaks = new short[100];
		textStart = -1;
		textEnd = -1;
	}

	public final short readShort() {
		// This reads little-endian, and values of 32768 or more come back negative.
		return (short)((sourceData[readPos++] & 0xFF) + ((sourceData[readPos++] & 0xFF) << 8));
	}

	public final int getStepCount(int anim) {
		return (animStart[anim + 1] - animStart[anim]);
	}

	public final int getPieceCount(int frameIndex) {
		return (frameStart[frameIndex + 1] - frameStart[frameIndex]); 
	}

	public final int getPieceTransform(int frameIndex, int piece) {
		return (pieceTransform[frameStart[frameIndex] + piece]);
	}

	public final int getFrameWidth(int id) {
		return (frameWidth[id] & 0xFF);
	}

	public final int getFrameHeight(int id) {
		return (frameHeight[id] & 0xFF);
	}

	public final void computeFrameSizes(int currentSeq) {

		short[] bounds = new short[4];
		int numFrames = frameStart.length - 1;

		frameWidth = new byte[numFrames];
		frameHeight = new byte[numFrames];

		for(int i = 0; i < numFrames; i++) {
			measureFrame(bounds, i, 0, 0, 0);
			frameWidth[i] = (byte) (bounds[2] - bounds[0]);
			frameHeight[i] = (byte) (bounds[3] - bounds[1]);
		}
	}

	public final void setPaletteIndex(int id) {
		if(id < paletteCount) {
			paletteIndex = id;
		}
	}

	public final void measureFrame(short[] bounds, int frame, int posX, int posY, int trans) 
	{
		// measuring makes drawFrame only grow the bounds without touching images, so it works
		// before any image is built. It needs the tables from buildPieces.
		minX = 26214400;
		minY = 26214400;
		maxX = -26214400;
		maxY = -26214400;
		measuring = true;
		drawFrame(frame, posX, posY, trans);
		measuring = false;
		bounds[0] = (short) minX;
		bounds[1] = (short) minY;
		bounds[2] = (short) maxX;
		bounds[3] = (short) maxY;
	}

	public final void readPaletteData() {
		int size = (sourceData[readPos++] & 0xFF) + ((sourceData[readPos++] & 0xFF) << 8);
		pixelData = new byte[size];
		System.arraycopy(sourceData, readPos, pixelData, 0, size);
		readPos += size;
		paletteCount = sourceData[readPos++] & 0xFF;
		paletteSize = sourceData[readPos++] & 0xFF;
		if (paletteSize == 0) {
			paletteSize = 2;
		}
		// PLTE chunk (data + crc) followed by tRNS chunk (data + crc) per palette
		int entrySize = paletteSize * 3 + 4 + paletteSize + 4;
		paletteChunks = new byte[paletteCount * entrySize];
		System.arraycopy(sourceData, readPos, paletteChunks, 0, paletteCount * entrySize);
	}

	public final void load(byte[] data, int flipMask) {
		sourceData = data;
		readPos = 0;
		imageMode = (sourceData[readPos++] & 0xFF) == 1;
		moduleCount = readShort();
		if (moduleCount > 0) {
			moduleWidth = new byte[moduleCount];
			moduleHeight = new byte[moduleCount];
			if (imageMode) {
				moduleX = new byte[moduleCount];
				moduleY = new byte[moduleCount];
				System.arraycopy(sourceData, readPos, moduleX, 0, moduleCount);
				readPos += moduleCount;
				System.arraycopy(sourceData, readPos, moduleY, 0, moduleCount);
				readPos += moduleCount;
			}
			System.arraycopy(sourceData, readPos, moduleWidth, 0, moduleCount);
			readPos += moduleCount;
			System.arraycopy(sourceData, readPos, moduleHeight, 0, moduleCount);
			readPos += moduleCount;
		}
		short pieceCount;
		if ((pieceCount = readShort()) > 0) {
			pieceDxPlane = pieceCount;
			pieceDyPlane = (short) (pieceCount << 1);
			pieceFlagsPlane = (short) (pieceCount * 3);
			pieceData = new byte[pieceCount << 2];
			System.arraycopy(sourceData, readPos, pieceData, 0, pieceData.length);
			readPos += pieceData.length;
		}
		short frameCount;
		if ((frameCount = readShort()) > 0) {
			frameStart = new short[frameCount + 1];
			frameStart[0] = 0;
			short start = 0;
			loopIndex = 0;
			while (loopIndex < frameCount) {
				frameStart[loopIndex] = start;
				// The frames' piece counts are unsigned bytes, and the closing entry is set to
				// pieceCount below.
				start += data[readPos++] & 0xFF;
				loopIndex++;
			}
			frameStart[frameCount] = pieceCount;
		}
		short stepCount;
		if ((stepCount = readShort()) > 0) {
			stepDxPlane = (short) (stepCount << 1);
			stepDyPlane = (short) (stepCount * 3);
			stepFlagsPlane = (short) (stepCount << 2);
			animStepData = new byte[stepCount * 5];
			System.arraycopy(sourceData, readPos, animStepData, 0, animStepData.length);
			readPos += animStepData.length;
		}
		short animCount;
		if ((animCount = readShort()) > 0) {
			animStart = new short[animCount + 1];
			short start = 0;
			loopIndex = 0;
			while (loopIndex < animCount) {
				animStart[loopIndex] = start;
				start += data[readPos++] & 0xFF;
				loopIndex++;
			}
			animStart[animCount] = stepCount;
		}
		// In the shared-image case, loading stops after the palette chunk data, and no palette,
		// module transforms or piece tables are built here.
		if (imageMode) {
			readPaletteData();
			return;
		}
		if (imageMode) {
			imageWidth = sourceData[readPos++] & 0xFF;
			imageHeight = sourceData[readPos++] & 0xFF;
		}
		paletteCount = sourceData[readPos++] & 0xFF;
		int colors;
		if ((colors = sourceData[readPos++] & 0xFF) == 0) {
			colors = 256;
		}
		if (paletteCount != 0) {
			palette = new int[paletteCount][];
		}
		loopIndex = 0;
		while (loopIndex < paletteCount) {
			palette[loopIndex] = new int[colors];
			for (int c = 0; c < colors; c++) {
				short argb;
				// Any alpha nibble other than F marks the sprite as needing a tRNS chunk.
				if (((argb = readShort()) & 0xF000) != 0xF000) {
					hasTransparency = true;
				}
				// expand ARGB4444 to ARGB8888
				palette[loopIndex][c] = (argb & 0xF000) << 16 | (argb & 0xF000) << 12 | (argb & 0xF00) << 12 | (argb & 0xF00) << 8
						| (argb & 0xF0) << 8 | (argb & 0xF0) << 4 | (argb & 0xF) << 4 | argb & 0xF;
			}
			loopIndex++;
		}
		if (moduleCount > 0) {
			moduleTransforms = computeModuleTransforms(flipMask);
			if (imageMode) {
				moduleDataOffset = new short[1];
				moduleDataOffset[0] = 0;
				int size = (sourceData[readPos++] & 0xFF) + ((sourceData[readPos++] & 0xFF) << 8);
				pixelData = new byte[size];
				System.arraycopy(sourceData, readPos, pixelData, 0, size);
			} else {
				moduleDataOffset = new short[moduleCount];
				int total = 0;
				// The first pass only sums the module sizes to get the offsets and leaves readPos
				// where it is. The second pass copies the data.
				int pos = readPos;
				loopIndex = 0;
				while (loopIndex < moduleCount) {
					int size = (sourceData[pos++] & 0xFF) + ((sourceData[pos++] & 0xFF) << 8);
					moduleDataOffset[loopIndex] = (short) total;
					pos += size;
					total += size;
					loopIndex++;
				}
				pixelData = new byte[total];
				loopIndex = 0;
				while (loopIndex < moduleCount) {
					short size = readShort();
					System.arraycopy(sourceData, readPos, pixelData, moduleDataOffset[loopIndex] & 0xFFFF, size);
					readPos += size;
					loopIndex++;
				}
			}
		}
		sourceData = null;
		if (frameCount > 0) {
			buildPieces();
		}
	}

	/**
	 * Precomputes piece positions for the plain and the flipped case
	 */
	public final void buildPieces() {
		int groupCount = 0;
		if (frameStart != null) {
			groupCount = frameStart.length - 1;
		}
		// All tables are twice the piece total. The first half holds the plain layout and the
		// second half the horizontally flipped one.
		int size = frameStart[frameStart.length - 1] << 1;
		pieceX = new byte[size];
		pieceY = new byte[size];
		pieceImage = new short[size];
		pieceTransform = new byte[size];
		loopIndex = 0;
		while (loopIndex < groupCount) {
			int count = getPieceCount(loopIndex);
			for (int i = 0; i < count; i++) {
				buildPiece(loopIndex, i, 0);
				buildPiece(loopIndex, i, 1);
			}
			loopIndex++;
		}
	}

	public final void buildPiece(int frameIndex, int piece, int trans) {
		int pos = frameStart[frameIndex] + piece;
		int flags = pieceData[pos + pieceFlagsPlane] & 0xFF;
		int module = pieceData[pos] & 0xFF;
		int dx;
		if ((trans & 1) != 0) {
			// Mirroring around the origin also moves the module by its own width. An offset of 3
			// with width 10 covers 3..13 and becomes -13..-3.
			dx = 0 - (pieceData[pos + pieceDxPlane] + (moduleWidth[module] & 0xFF));
		} else {
			dx = 0 + pieceData[pos + pieceDxPlane];
		}
		int dy;
		if ((trans & 2) != 0) {
			dy = 0 - (pieceData[pos + pieceDyPlane] + (moduleHeight[module] & 0xFF));
		} else {
			dy = 0 + pieceData[pos + pieceDyPlane];
		}
		// & binds tighter than ^, so this is trans ^ (flags & 0xF).
		int pieceTrans = trans ^ flags & 0xF;
		if (trans != 0) {
			// Horizontally flipped entries live in the second half of the tables, one piece total
			// further on.
			pos += frameStart[frameStart.length - 1];
		}
		if (imageMode) {
			pieceImage[pos] = (short) module;
			pieceTransform[pos] = (byte) (pieceTrans & 7);
		} else {
			// The image index is module * 4 + transform, which matches the images[palette][4 *
			// module + j] layout that buildImages fills.
			pieceImage[pos] = (short) ((module << 2) + (pieceTrans & 7));
			pieceTransform[pos] = (byte) (pieceTrans & 7);
		}
		pieceX[pos] = (byte) dx;
		pieceY[pos] = (byte) dy;
	}

	public final void clear() {
		pixelData = null;
		moduleDataOffset = null;

		if(palette != null) {
			loopIndex = 0;
			while (loopIndex < palette.length) {
				palette[loopIndex] = null;
				loopIndex++;
			}
		}	
		palette = null;

		moduleTransforms = null;
		pieceData = null;

		if (!imageMode) {
			moduleWidth = null;
			moduleHeight = null;
		}
	}

	public final void buildPaletteImage(int x, int y, int width, int height, int image, int flags) {
		if (moduleCount == 0) {
			return;
		}
		if (images == null) {
			images = new Image[paletteCount][];
		}
		try {
			if (images[image] == null) {
				images[image] = new Image[1];
			}
			int plteSize = paletteSize * 3 + 4;
			int trnsSize = paletteSize + 4;
			// pixelData holds a whole PNG; patch in the chunk data of the chosen palette
			System.arraycopy(paletteChunks, image * (plteSize + trnsSize), pixelData, 41, plteSize);
			// The tRNS data starts after the PLTE data and CRC plus the 8 bytes of tRNS length and
			// type. For example, with paletteSize 16 this is 41 + 52 + 8 = 101.
			System.arraycopy(paletteChunks, image * (plteSize + trnsSize) + plteSize, pixelData, 41 + plteSize + 8, trnsSize);
			images[image][0] = Image.createImage(pixelData, 0, pixelData.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only one call per load can build an image, because the PNG template is released here.
		pixelData = null;
		System.gc();
	}

	public final void buildImages(int paletteBits, int firstModule, int lastModule, int firstIndexedModule) {	
		if(moduleCount == 0) {
			return;
		}
		if(lastModule == -1) {
			lastModule = moduleCount - 1;
		}
		// A bitmap below 1 selects palettes 0 to 15. Palettes that already have images are
		// skipped.
		if(paletteBits < 1) {
			paletteBits = 0xFFFF;
		}

		int transformBits = 0;

		if (this == GameScreen.rootSprite) {
			paletteCount = 1;
		}

		if (images == null) {
			images = new Image[paletteCount][];
		}
		if(imageMode) {
			loopIndex = firstModule;
			while (loopIndex <= lastModule) {
				// In the shared-image case, one whole sheet is built per transform used anywhere
				// in the module range.
				transformBits |= moduleTransforms[loopIndex];
				loopIndex++;
			}
			paletteLoopIndex = 0;
			while (paletteLoopIndex < paletteCount) {
				if(((1 << paletteLoopIndex) & paletteBits) != 0 && images[paletteLoopIndex] == null) {
					if(images[paletteLoopIndex] == null) {
						images[paletteLoopIndex] = new Image[4];
					}
					for(int i = 0; i < 4; i++) {
						if(((1 << i) & transformBits) != 0) {
							images[paletteLoopIndex][i] = createImage(paletteLoopIndex, 0, imageWidth, imageHeight, false, i);
						}
					}
				}
				paletteLoopIndex++;
			}
		} else {
			paletteLoopIndex = 0;
			while (paletteLoopIndex < paletteCount) {
				if(((1 << paletteLoopIndex) & paletteBits) != 0 && images[paletteLoopIndex] == null) {
					if(images[paletteLoopIndex] == null) {
						images[paletteLoopIndex] = new Image[moduleCount * 4];
					}

					boolean paletteWritten = false;

					loopIndex = firstModule;
					while (loopIndex <= lastModule) {
						for(int j = 0; j < 4; j++) {
							if(((1 << j) & moduleTransforms[loopIndex]) != 0) {
								int moduleW = moduleWidth[loopIndex] & 0xFF;
								int moduleH = moduleHeight[loopIndex] & 0xFF;

								// Modules below firstIndexedModule reuse palette 0's images. Palette
								// 0 must therefore have been built in this call or an earlier one.
								if(paletteLoopIndex > 0 && loopIndex < firstIndexedModule) {
									images[paletteLoopIndex][4 * loopIndex + j] = images[0][4 * loopIndex + j];
								} else {
									images[paletteLoopIndex][4 * loopIndex + j] = createImage(paletteLoopIndex, loopIndex, moduleW, moduleH, paletteWritten, j);
									// Once one module is built, its PLTE and tRNS chunks stay in
									// outBuffer and later modules of this palette skip rewriting
									// them. A zero-size module builds nothing and writes no chunks.
									paletteWritten |= images[paletteLoopIndex][4 * loopIndex + j] != null;
								}
							}
						}
						loopIndex++;
					}
				}
				paletteLoopIndex++;
			}
		}
	}

	public final byte[] computeModuleTransforms(int flipMask) {
		short frameCount;
		if (frameStart != null) {
			frameCount = (short) (frameStart.length - 1);
		} else {
			frameCount = 0;
		}
		short animCount;
		if (animStart != null) {
			animCount = (short) (animStart.length - 1);
		} else {
			animCount = 0;
		}
		byte[] flags = new byte[moduleCount];
		for (int i = 0; i < frameCount; i++) {
			markModules(i, 0, flags, flipMask);
		}
		for (int i = 0; i < animCount; i++) {
			short start = animStart[i];
			int count = getStepCount(i);
			for (int j = 0; j < count; j++) {
				int pos = j + start;
				int trans = animStepData[pos + stepFlagsPlane] & 0xF;
				// An anim step's frame index is 10 bits: the low byte plus the top two flag bits.
				// For example, byte 5 with flag bits 0xC0 gives 5 | 0x300 = 773.
				markModules(animStepData[pos] & 0xFF | (animStepData[pos + stepFlagsPlane] & 0xC0) << 2, trans, flags, flipMask);
			}
		}
		for (int i = 0; i < moduleCount; i++) {
			// Bit 0 is always set, so the untransformed image of every module is always built.
			flags[i] |= 1;
		}
		return flags;
	}

	public final void markModules(int frameIndex, int trans, byte[] flags, int flipMask) {
		int count = getPieceCount(frameIndex);
		for (int i = 0; i < count; i++) {
			int pos = frameStart[frameIndex] + i;
			int pieceFlags = pieceData[pos + pieceFlagsPlane] & 0xFF;
			int module = pieceData[pos] & 0xFF;
			int pieceTrans;
			// Flag bit 0x10 makes the piece a reference to another frame instead of a module.
			if (((pieceTrans = trans ^ pieceFlags) & 0x10) == 0) {
				flags[module] |= 1 << (pieceTrans & 7);
				if (flipMask != 0) {
					// flipMask adds one more transform variant per used module, for callers that
					// draw it mirrored.
					flags[module] |= 1 << ((pieceTrans ^ flipMask) & 7);
				}
			} else {
				// piece refers to another frame
				markModules(module, trans, flags, flipMask);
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
	 * Builds an indexed PNG of one module in outBuffer. If paletteWritten is set,
	 * the PLTE and tRNS chunks already in the buffer are reused.
	 */
	public final Image createImage(int paletteIdx, int moduleIndex, int w, int h, boolean paletteWritten, int transform)
	{	
		if(w == 0 || h == 0) {
			return null;
		}

		// Everything is built in outBuffer. With 256 colours and transparency the other chunks take
		// 1116 bytes besides h * (w + 1) for the rows, so the buffer grows, keeping the chunks a
		// reused palette needs, when a module needs more than it holds.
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
			outPos += 12 + palette[paletteIdx].length * 3;

			if (hasTransparency) {	
				outPos += 12 + palette[paletteIdx].length;
			}
		}
		else {
			writeChunk(plteType, palette[paletteIdx].length * 3);
			for (int i = 0; i < palette[paletteIdx].length; i++)
			{
				final int colour = palette[paletteIdx][i];      
				outBuffer[outPos++] = (byte) ((colour & 0x00FF0000) >>> 16);
				outBuffer[outPos++] = (byte) ((colour & 0x0000FF00) >>> 8);
				outBuffer[outPos++] = (byte) (colour & 0x000000FF);
			}

			endChunk();

			if (hasTransparency) {
				writeChunk(trnsType, palette[paletteIdx].length);		        
				for (int i = 0; i < palette[paletteIdx].length; i++) {
					outBuffer[outPos++] = (byte) (palette[paletteIdx][i] >>> 24);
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

		// scanlineStart is the first row's filter byte and pixels start one byte later. The filter
		// bytes are written as 0 after the rows are copied.
		int scanlineStart = outPos++, rowPos = outPos, mod = 0, off = moduleDataOffset[moduleIndex] & 0xFFFF;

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
			outBuffer[scanlineStart + (y * stride)] = 0; // Set type

		// This points past the last pixel row. Adler-32 covers the filter bytes too, starting from
		// 1 as zlib requires.
		outPos = scanlineStart + imageSize;

		writeInt((int) adler32(1, outBuffer, scanlineStart, imageSize));

		endChunk();

		writeBytes(iendChunk);

		return Image.createImage(outBuffer, 0, outPos);
	}

	public final void drawAnimStep(int anim, int step, int x, int y, int trans) {
		int pos = animStart[anim] + step;
		int frameIndex = animStepData[pos] & 0xFF | (animStepData[pos + stepFlagsPlane] & 0xC0) << 2;
		int drawX;
		if ((trans & 1) != 0) {
			drawX = x - animStepData[pos + stepDxPlane];
		} else {
			drawX = x + animStepData[pos + stepDxPlane];
		}
		int drawY;
		if ((trans & 2) != 0) {
			drawY = y - animStepData[pos + stepDyPlane];
		} else {
			drawY = y + animStepData[pos + stepDyPlane];
		}
		int start = frameStart[frameIndex];
		pieceEnd = frameStart[frameIndex + 1] - start;
		// Flag bit 0 of the anim step selects the flipped half of the piece tables.
		if ((animStepData[pos + stepFlagsPlane] & 1) != 0) {
			start += frameStart[frameStart.length - 1];
		}
		pieceEnd += start;
		Image[] frameImages = images[paletteIndex];
		loopIndex = start;
		while (loopIndex < pieceEnd) {
			if (imageMode) {
				short pieceModule = pieceImage[loopIndex];
				byte drawTrans = pieceTransform[loopIndex];
				int cellX = drawX + pieceX[loopIndex];
				int cellY = drawY + pieceY[loopIndex];
				// clipRect only narrows the clip, so the caller's clip is saved and restored
				// around each piece.
				int oldClipX = graphics.getClipX();
				int oldClipY = graphics.getClipY();
				int oldClipW = graphics.getClipWidth();
				int oldClipH = graphics.getClipHeight();
				graphics.clipRect(cellX, cellY, moduleWidth[pieceModule], moduleHeight[pieceModule]);
				int imageX;
				if ((drawTrans & 1) != 0) {
					// The flipped sheet mirrors the module's position. With imageWidth 64, offset 10
					// and width 8, the module starts at 46.
					imageX = cellX - (imageWidth - moduleX[pieceModule] - moduleWidth[pieceModule]);
				} else {
					imageX = cellX - moduleX[pieceModule];
				}
				int imageY;
				if ((drawTrans & 2) != 0) {
					imageY = cellY - (imageHeight - moduleY[pieceModule] - moduleHeight[pieceModule]);
				} else {
					imageY = cellY - moduleY[pieceModule];
				}
				graphics.drawImage(frameImages[drawTrans], imageX, imageY, 0);
				graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
			} else {
				graphics.drawImage(frameImages[pieceImage[loopIndex]], drawX + pieceX[loopIndex], drawY + pieceY[loopIndex], 0);
			}
			loopIndex++;
		}
	}

	/**
	 * Draws a frame, or only grows the bounds when measuring is set.
	 */
	public final void drawFrame(int frameIndex, int x, int y, int trans) {
		int start = frameStart[frameIndex];
		pieceEnd = frameStart[frameIndex + 1] - start;
		if ((trans & 1) != 0) {
			start += frameStart[frameStart.length - 1];
		}
		pieceEnd += start;
		Image[] frameImages = null;
		if (!measuring) {
			frameImages = images[paletteIndex];
		}
		loopIndex = start;
		while (loopIndex < pieceEnd) {
			if (measuring) {
				int module = pieceData[loopIndex] & 0xFF;
				byte w = moduleWidth[module];
				byte h = moduleHeight[module];
				int cellX = x + pieceX[loopIndex];
				int cellY = y + pieceY[loopIndex];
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
			} else if (imageMode) {
				short pieceModule = pieceImage[loopIndex];
				byte drawTrans = pieceTransform[loopIndex];
				int cellX = x + pieceX[loopIndex];
				int cellY = y + pieceY[loopIndex];
				int oldClipX = graphics.getClipX();
				int oldClipY = graphics.getClipY();
				int oldClipW = graphics.getClipWidth();
				int oldClipH = graphics.getClipHeight();
				graphics.clipRect(cellX, cellY, moduleWidth[pieceModule], moduleHeight[pieceModule]);
				int imageX;
				if ((drawTrans & 1) != 0) {
					imageX = cellX - (imageWidth - moduleX[pieceModule] - moduleWidth[pieceModule]);
				} else {
					imageX = cellX - moduleX[pieceModule];
				}
				int imageY;
				if ((drawTrans & 2) != 0) {
					imageY = cellY - (imageHeight - moduleY[pieceModule] - moduleHeight[pieceModule]);
				} else {
					imageY = cellY - moduleY[pieceModule];
				}
				graphics.drawImage(frameImages[drawTrans], imageX, imageY, 0);
				graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
			} else {
				graphics.drawImage(frameImages[pieceImage[loopIndex]], x + pieceX[loopIndex], y + pieceY[loopIndex], 0);
			}
			loopIndex++;
		}
	}

	public final int getFontHeight() {
		return (moduleHeight[0] & 0xFF);
	}

	/**
	 * Splits the text into lines no wider than maxW. Entry 0 of the result is the line count,
	 * followed by end position and width of each line.
	 */
	public final short[] wrapText(byte[] text, int maxWidth, int isTexture) 
	{
		int end = text.length;
		short lineWidth = 0;
		short lineCount = 1;
		short lastSpace = 0;
		short wordWidth = 0;
		boolean canWrap = false;

		for(int i = 0; i < end; i++) {
			int charCode = text[i] & 0xFF;

			if(charCode == ' ') {
				// A space is as wide as module 0 plus piece 0's x offset, which serves as the
				// letter spacing.
				lineWidth += (moduleWidth[0] & 0xFF) + pieceData[pieceDxPlane];
				lastSpace = (short) i;
				wordWidth = 0;
				canWrap = true;
				if(lineWidth > maxWidth) {
					canWrap = false;
					int n = lastSpace;
					while(n >= 0 && (text[n] & 0xFF) == ' ') {
						n--;
						lineWidth -= (moduleWidth[0] & 0xFF) + pieceData[pieceDxPlane];
					}

					for(; lastSpace < end && (text[lastSpace] & 0xFF) == ' '; lastSpace++) {
					}
					// The loop resumes at the first non-space character, which becomes the start
					// of the next line.
					i = --lastSpace;
					lineBreaks[lineCount++] = (short) (lastSpace + 1);
					lineBreaks[lineCount++] = lineWidth;
					lineWidth = 0;
				}
			} else if(charCode == '\\') {
				i++;
			} else if(charCode == '\n') {
				lineBreaks[lineCount++] = (short) i;
				lineBreaks[lineCount++] = lineWidth;
				lineWidth = 0;
				wordWidth = 0;
				canWrap = false;
			} else {
				int glyphIndex;
				if(charCode < ' ') {
					if(charCode == 1) {
						i++;
						continue;
					}
					if(charCode != 2) {
						continue;
					}
					i++;
					glyphIndex = text[i] & 0xFF;
				} else {
					glyphIndex = charMap[charCode] & 0xFF;
				}

				if(glyphIndex >= getPieceCount(0)) {
					glyphIndex = 0;
				}

				int module;
				// Characters whose glyph or module is out of range are measured as glyph 0.
				if((module = pieceData[glyphIndex] & 0xFF) >= moduleCount) {
					module = 0;
					glyphIndex = 0;
				}

				int advance;
				if(module == 0) {		
					advance = (moduleWidth[0] & 0xFF) + pieceData[pieceDxPlane];  
				} else {
					advance = (moduleWidth[module] & 0xFF) + pieceData[pieceDxPlane + glyphIndex] + pieceData[pieceDxPlane];
				}
				wordWidth += advance;
				if((lineWidth += advance) > maxWidth && canWrap) {
					canWrap = false;
					int n = lastSpace;
					while(n >= 0 && (text[n] & 0xFF) == 0x20) {
						n--;
						lineWidth -= (moduleWidth[0] & 0xFF) + pieceData[pieceDxPlane];
					}

					lineBreaks[lineCount++] = (short) (lastSpace + 1);
					lineBreaks[lineCount++] = (short) (lineWidth - wordWidth);
					lineWidth = 0;
					i = lastSpace;
				}
			}
		}

		if (lineWidth != 0) {
			lineBreaks[lineCount++] = (short) end;
			lineBreaks[lineCount++] = lineWidth;
		}

		// lineCount starts at 1 and grows by 2 per line, so halving it gives the number of lines.
		// Line k's end is at 2k - 1 and its width at 2k.
		lineBreaks[0] = (short) (lineCount / 2);

		return lineBreaks;
	}

	public final void drawLines(byte[] text, short[] lines, int xx, int yy, int firstLine, int shownLines, int flags) {

		short lineCount = lines[0];
		if (shownLines < 0 || (shownLines > (lineCount - firstLine))) {
			shownLines = (lineCount - firstLine);
		}

		int lineHeight = (moduleHeight[0] & 0xFF) + lineSpacing;

		if ((flags & BOTTOM) != 0) {
			yy -= (lineHeight * (shownLines - 1));
		} else if ((flags & VCENTER) != 0) {
			yy -= (lineHeight * (shownLines - 1)) >> 1;
		}

		savedPalette = paletteIndex;

		for(int i = 0; i < shownLines; i++) {

			int line = firstLine + i;
			// A line starts where the previous one ended, and a leading newline is skipped.
			textStart = line > 0 ? lines[((line - 1) << 1) + 1] : 0;
			textEnd = lines[(line << 1) + 1];

			if (text[textStart] == 10) {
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
					posY -= (moduleHeight[1] & 0xFF);
				} else if ((flags & VCENTER) != 0) {
					posY -= (moduleHeight[1] & 0xFF) >> 1;
				}
			}

			// Clearing drawing lets palette codes carry over from one line to the next. The
			// palette is restored once all lines are drawn.
			drawing = false;

			drawText(text, posX, posY, 0);
		}        

		textStart = -1;
		textEnd = -1;      
		paletteIndex = savedPalette;
	}

	public final void measureText(byte[] str) {

		maxLineWidth = 0;
		totalHeight = moduleHeight[0] & 0xFF;

		int lineW = 0;
		int start = textStart >= 0 ? textStart : 0;
		int end = textEnd >= 0 ? textEnd : str.length;    

		for(int i = start; i < end; i++) {

			int c = str[i] & 0xFF;
			if(c == 92) {
				i++;
			} else {

				int glyph;

				if(c > ' ') {
					glyph = charMap[c] & 0xFF;
				} else {
					if(c == ' ') {
						lineW += (moduleWidth[0] & 0xFF) + pieceData[pieceDxPlane];
						continue;
					}
					if(c == 10) {
						if(lineW > maxLineWidth) {
							maxLineWidth = lineW;
						}
						lineW = 0;
						totalHeight += lineSpacing + (moduleHeight[0] & 0xFF);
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
					glyph = str[i] & 0xFF;
				}

				int module;
				if((module = pieceData[glyph] & 0xFF) == 0) {
					lineW += (moduleWidth[0] & 0xFF) + pieceData[pieceDxPlane];
				} else {
					lineW += (moduleWidth[module] & 0xFF) + pieceData[pieceDxPlane + glyph] + pieceData[pieceDxPlane];
				}
			}
		}
		if(lineW > maxLineWidth) {
			maxLineWidth = lineW;
		}

		if(maxLineWidth > 0) {
			// The spacing after the last character is not counted.
			maxLineWidth -= pieceData[pieceDxPlane];
		}
	}

	public final void drawString(String str, int x, int y, int flags) {
		drawText(str.getBytes(), x, y, flags);
	}

	/**
	 * Draws text; '\' followed by a digit selects a palette, 1 followed by a byte sets the palette
	 * (255 restores it), 2 followed by a byte draws that glyph directly.
	 */
	public final void drawText(byte[] str, int x, int y, int flags) {

		boolean wasDrawing = drawing;
		drawing = true;
		// The text moves up by piece 0's y offset.
		y -= pieceData[pieceDyPlane];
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
		// Nested calls from drawLines leave savedPalette alone, so palette changes survive across
		// lines.
		if(wasDrawing) {
			savedPalette = paletteIndex;
		}	    

		int start = textStart >= 0 ? textStart : 0;
		int end = textEnd >= 0 ? textEnd : str.length;    

		for(int i = start; i < end; i++) {

			int c = str[i] & 0xFF;
			if(c == 92) {
				i++;
				// A digit after '\' selects that palette, since '0' is 48.
				setPaletteIndex((str[i] & 0xFF) - 48);
			} else {

				int glyph;
				if(c > ' ') {
					if(c != ';') {
						glyph = charMap[c] & 0xFF;
					} else {
						glyph = 133;	// glyph used for ';'
					}
				} else {
					if(c == ' ') {
						x += (moduleWidth[0] & 0xFF) + pieceData[pieceDxPlane];
						continue;
					}
					if(c == 10) {
						x = startX;
						y += lineSpacing + (moduleHeight[0] & 0xFF);
						continue;
					}
					if(c == 1) {
						i++;
						int paletteNumber;
						if((paletteNumber = str[i] & 0xFF) == 255) {
							paletteIndex = savedPalette;
							continue;
						}
						if(paletteNumber < paletteCount) {
							paletteIndex = paletteNumber;
						}
						continue;
					}
					if(c != 2) {
						continue;
					}
					i++;
					glyph = str[i] & 0xFF;
				}

				// This value is the module of the glyph.
				int glyphModule = pieceData[glyph] & 0xFF;

				if(imageMode) {
					if (images == null || images[paletteIndex] == null) {
						return;
					}
					Image charImg = images[paletteIndex][0];
					int oldClipX = graphics.getClipX();
					int oldClipY = graphics.getClipY();
					int oldClipW = graphics.getClipWidth();
					int oldClipH = graphics.getClipHeight();
					int charW = moduleWidth[glyphModule] & 0xFF;
					int charH = moduleHeight[glyphModule] & 0xFF;

					graphics.clipRect(x, y, charW, charH);
					graphics.drawImage(charImg, 
						x - (moduleX[glyphModule] & 0xFF), 
						y - (moduleY[glyphModule] & 0xFF), 
						0
					);
					graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
				} else {
					// Without a shared image, text always uses palette 0 and the untransformed
					// image.
					graphics.drawImage(images[0][(glyphModule * 4)], x, y, 0);
				}

				if(glyphModule == 0) {
					x += (moduleWidth[0] & 0xFF) + pieceData[pieceDxPlane];
				} else {
					x += (moduleWidth[glyphModule] & 0xFF) + pieceData[pieceDxPlane + glyph] + pieceData[pieceDxPlane];
				}
			}
		}
		if(wasDrawing) {
			paletteIndex = savedPalette;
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

	public final void drawMultiline(byte[] text, int x, int y, int flags) {
		drawMultilineRange(text, x, y, flags, 0, text.length);
	}

	public final void drawMultilineRange(byte[] str, int x, int y, int flags, int textPos, int end) {

		// findLineBreaks writes count + 1 entries, so at most 98 delimiters fit.
		int[] breaks = new int[100];
		int lineCount = findLineBreaks(str, textPos, end, 10, breaks);
		int lineStep = lineSpacing + (moduleHeight[0] & 0xFF);

		if ((flags & BOTTOM) != 0) {
			y -= lineStep * (lineCount - 1);
		} else if ((flags & VCENTER) != 0) {
			y -= (lineStep * (lineCount - 1)) >> 1;
		}

		for(int i = 0; i < lineCount; i++) {

			textStart = breaks[i] + 1;
			textEnd = breaks[i + 1];

			drawText(str, x, y + i * lineStep, flags);
		}
		textStart = -1;
		textEnd = -1;
	}
}
