/*
 * Runs a full-screen MIDP game canvas and loads its packed resources. A worker thread, started
 * from showNotify, runs a loop that handles pause and resume, measures frame time, calls
 * updateFrame and then repaints, so that paint calls drawFrame inside a 128-wide view. Resources
 * come from page packs named /RP<n>. A resource id keeps the page number above bit 10 and the
 * record index in its low ten bits, and images, glyph sprites, strings and animation tables are
 * all cut from the current page's bytes. Key events are mapped through keyMap to bit masks, which
 * updateKeys latches once per frame. Settings are saved as records in one record store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameCanvas extends Canvas implements Runnable
{
	public static boolean demoEnabled = false;
	public static boolean upsellEnabled = false;
	public static String buyText = null;
	public static String moreGamesText = null;
	public static String demoText = null;
	public static String playDemoText = null;
	public static String demoLimitText = null;
	public static int wapType = 0;
	public static String demoUrl = null;
	public static String upsellUrl = null;
	/**
	 * Key code currently held, or 0. While it is set, keyPressed ignores other keys, and a second
	 * press of the same code counts as its release.
	 */
	private static int heldKey = 0;
	/**
	 * Cleared by the game loop on every pass through it.
	 */
	public static boolean busy = false;

	private long lastFrameTime;
	public static MIDlet midlet;
	SoundPlayer soundPlayer;
	boolean soundEnabled;
	/**
	 * Page whose data is in pageData. It is -1 when nothing is loaded, and 0 after loadPageData
	 * reads a stream that was handed to it directly.
	 */
	private int currentPage;
	/**
	 * Byte length of each record on the current page. Records lie back to back in pageData, so
	 * record i starts at the sum of sizes 0 to i-1.
	 */
	private int[] recordSizes;
	private byte[] pageData;
	protected byte[] recordFlags;
	/**
	 * Header bits of the last glyph resource, true where the bit is clear.
	 */
	private boolean[] bitFlags;
	/**
	 * Set by findChunkOffset to the offset, from the image start, just past the header of the
	 * chunk it stopped at.
	 */
	private int headerOffset;
	private static byte[] stringBytes;
	/**
	 * Holds one more entry than there are strings, so string i spans offsets i to i+1 of
	 * stringBytes.
	 */
	private static short[] stringOffsets;
	/**
	 * Glyph sprites sorted by character code. When null, text goes through fonts[fontIndex].
	 */
	private Sprite[] glyphs;
	private char[] charBuffer;
	private static boolean verticalGradient;
	/**
	 * Ids of the animation packs loaded by addPage. The sign bit marks packs to keep in
	 * compactPages, and each position is the row index in glyphInfo and in every page* table.
	 */
	private short[] loadedPages;
	/**
	 * One int per animation: first frame index in bits 16 and up, frame count in the low ten bits,
	 * and a signed 6-bit play count in bits 10 to 15.
	 */
	private int[][] glyphInfo;
	/**
	 * One byte per frame: the low six bits index pageExtra for the frame's duration, and bits 6
	 * and 7 give a priority that advanceSprite compares.
	 */
	private byte[][] pageCodes;
	/**
	 * One int per frame: pageCounts index in bits 22 and up, signed x offset in bits 12-21, signed
	 * y offset in bits 2-11, and an interpolation flag in the low two bits.
	 */
	private int[][] pageWidths;
	private char[][] pageRuns;
	/**
	 * One int per piece list: first piece in bits 16 and up, piece count in the low byte, and a
	 * delta count in bits 8-15.
	 */
	private int[][] pageCounts;
	/**
	 * One int per piece: imagePool index in bits 22 and up, signed dx in bits 12-21, signed dy in
	 * bits 2-11, and two bits passed to Sprite.draw.
	 */
	private int[][] pageKerning;
	private int[][] pageDeltas;
	private char[][] pageAlpha;
	/**
	 * Frame durations, indexed by the low six bits of a pageCodes byte.
	 */
	private char[][] pageExtra;
	private DataInputStream reader;
	/**
	 * Eight shorts per slot: page row, animation, current frame, remaining plays, time spent in
	 * the frame, interpolated x and y, and the frame to draw.
	 */
	private short[] spriteState;
	private int activePage;
	/**
	 * Key code for each key bit. Slot 0 is never matched, so bit i of the key masks stands for
	 * keyMap[i].
	 */
	private static final byte[] keyMap = new byte[32];
	/**
	 * Keys treated as held this frame, as latched by updateKeys.
	 */
	private volatile int keysDown;
	/**
	 * Keys whose press arrived between the last two updateKeys calls.
	 */
	private volatile int keysDownPrev;
	private volatile int keysPressed;
	/**
	 * Presses since the last update. keysPressEdge keeps keys pressed and not yet released, and
	 * keysReleaseEdge collects releases.
	 */
	private volatile int keysPendingDown;
	private volatile int keysPressEdge;
	private volatile int keysReleaseEdge;
	/**
	 * Milliseconds given to the game for the current frame. frameDelay is the shortest frame and
	 * maxFrameTime the cap.
	 */
	private int frameTime;
	private int frameDelay;
	private int maxFrameTime;
	private boolean timingReset;
	private int viewWidth;
	private int viewHeight;
	private int offsetX;
	private int offsetY;
	/**
	 * Set only by the game loop around its own repaint, so that paint requests from the system
	 * outside the loop draw nothing.
	 */
	private volatile boolean fullRepaint;
	private volatile boolean repaintRequested;
	private volatile boolean painting;
	private Thread thread;
	private volatile boolean running;
	private volatile boolean destroyed;
	private volatile long pauseStartTime;
	/**
	 * State waiting to be handled by run: -1 for none, 1 for hidden, 2 for shown.
	 */
	private volatile int pendingState;
	private int lastState;
	private static int fontIndex;
	public static BitmapFont[] fonts;

	public abstract void drawFrame(Graphics g);
	public abstract void updateFrame();

	/**
	 * Record ids start at 1, so index 0 reads record 1. Returns null when the store is empty or
	 * any step throws, and the store is closed either way.
	 */
	public byte[] readRecord(final int index)
	{
		RecordStore rs = null;
		byte[] data = null;
		try
		{
			rs = RecordStore.openRecordStore("jeopardy_0", true);
			if (rs.getNumRecords() > 0) data = rs.getRecord(index + 1);
		}
		catch (Exception e) {}
		finally {
			try
			{
				if (rs != null) rs.closeRecordStore();
			}
			catch (Exception e) {}
		}
		return data;
	}

	/**
	 * Null data is ignored and reported as success. On an empty store, five copies of data are
	 * added first, so setRecord can then reach ids 1 to 5. With only those records present, an
	 * index above 4 throws and returns false.
	 */
	public boolean writeRecord(final int index, final byte[] data)
	{
		RecordStore rs = null;
		if (data == null) return true;
		try
		{
			try
			{
				rs = RecordStore.openRecordStore("jeopardy_0", true);
				int i;
				if (rs.getNumRecords() <= 0) for (i = 0; i < 5; ++i) rs.addRecord(data, 0, data.length);
				rs.setRecord(index + 1, data, 0, data.length);
			}
			finally {
				if (rs != null) rs.closeRecordStore();
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	public final Sprite[] loadGlyphs(final int resourceId) {
		return this.readGlyphs(resourceId, null);
	}

	/**
	 * The record holds an image resource id, a skipped byte, the value-table length (counting four
	 * header bytes), a flag word, the sprite count in the low 12 bits, and then the value table.
	 */
	private Sprite[] readGlyphs(final int resourceId, final byte[] temp) {
		try {
			final DataInputStream in = this.openStream(resourceId);
			final char imageCount = in.readChar();
			in.readByte();
			final byte[] values = new byte[in.readShort() - 4];
			final int nibbleFlags = in.readChar();
			final int spriteCount = (in.readChar() & 0xFFF);
			in.readFully(values);
			if (this.bitFlags == null) {
				this.bitFlags = new boolean[17];
			}
			// Flag bits 0-2 switch on three groups of fields. Bits 5 and up, one for each field of
			// a group that is switched on, choose a two-byte width over a one-byte width.
			for (int i = 0; i < 16; ++i) {
				this.bitFlags[i] = ((nibbleFlags >> i & 0x1) == 0x0);
			}
			int bitIndex = 5;
			int flagIndex = 0;
			final byte[] flags = new byte[10];
			for (int group = 0; group < 3; ++group) {
				for (int count = (group != 0) ? 4 : 2, j = 0; j < count; ++j) {
					// Field widths: 0 means absent, 1 one byte, 2 two bytes. Group 0 covers fields
					// 0-1, group 1 fields 2-5, group 2 fields 6-9.
					flags[flagIndex++] = (byte)(this.bitFlags[group] ? (this.bitFlags[bitIndex++] ? 2 : 1) : 0);
				}
			}

			// temp is passed on as readImage's palette replacement. loadGlyphs passes null.
			final Image spriteSheet = this.readImage(imageCount, temp);
			final short[] spriteBounds = new short[10];
			final Sprite[] sprites = new Sprite[spriteCount];
			for (int s = 0; s < spriteCount; ++s) {
				sprites[s] = new Sprite(spriteSheet);
				int offset = 0;
				for (int k = 0; k < spriteBounds.length; ++k) {
					int totalBits = 0;
					int size;
					if ((size = flags[k] - 1) >= 0) {
						// Values are stored field by field, so entry s of a field sits s widths
						// into that field's column. With 3 sprites of two-byte width and offset 0,
						// sprite 1 reads bytes 2-3.
						int cursor = offset + (s << size);
						if (size == 0) {
							totalBits = values[cursor];
							// One-byte values stay signed for fields 0, 1, 6 and 7, and are read
							// unsigned for the rest.
							if (k > 1 && k != 6 && k != 7) {
								totalBits &= 0xFF;
							}
						}
						else {
							totalBits = (((values[cursor] & 0xFF) << 8) | (values[cursor + 1] & 0xFF));
						}
						// Skips the rest of this field's column. In the example above, 2 + (2 <<
						// 1) = 6, which is 3 sprites times 2 bytes.
						offset = cursor + (spriteCount - s << size);
					}
					// Fields that are switched off are stored as 0.
					spriteBounds[k] = (short)totalBits;
				}
				sprites[s].load(spriteBounds);
			}
			return sprites;
		}
		catch (Exception e) {
			return null;
		}
	}

	public final Image loadImage(final int resourceId) {
		return this.readImage(resourceId, null);
	}

	/**
	 * When dataKey is given, its bytes are swapped into the palette before decoding and swapped
	 * back after. That leaves pageData unchanged and puts dataKey's own bytes back in it.
	 */
	private Image readImage(final int resourceId, final byte[] dataKey) {
		this.selectPage(resourceId);
		final int index = resourceId & 0x3FF;
		final int offset = this.sumRecordSizes(index);
		this.swapRecordData(this.pageData, offset, dataKey);
		final Image result = Image.createImage(this.pageData, offset, this.recordSizes[index]);
		this.swapRecordData(this.pageData, offset, dataKey);
		return result;
	}

	// Swaps the replacement bytes with the image's palette bytes; a second call restores both.
	private void swapRecordData(final byte[] bytes, final int offset, final byte[] replacement) {
		if (replacement != null) {
			final DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes, offset, bytes.length - offset));
			try {
				// Called only to set headerOffset, which marks where the chunk's data begins.
				this.findChunkOffset(in);
				for (int start = offset + this.headerOffset, i = 0; i < replacement.length; ++i) {
					final byte tmp = bytes[start];
					bytes[start++] = replacement[i];
					replacement[i] = tmp;
				}
			}
			catch (Exception e) {
				return;
			}
		}
	}

	// Walks the PNG chunks up to the palette chunk and returns its size, or -1 at the end chunk.
	private int findChunkOffset(final DataInputStream stream) throws IOException {
		// Skips the 8-byte PNG signature.
		stream.skip(8L);
		this.headerOffset = 8;
		while (true) {
			final int chunkSize = stream.readInt();
			final int chunkType = stream.readInt();
			this.headerOffset += 8;
			if (1347179589 == chunkType) {
				return chunkSize;
			}
			if (1229278788 == chunkType) {
				return -1;
			}
			// Skips the chunk data and its 4-byte CRC.
			stream.skip(chunkSize + 4);
			this.headerOffset += chunkSize + 4;
		}
	}

	/**
	 * Returns a separate copy, so changing it leaves pageData untouched.
	 */
	public final byte[] copyRecord(final int resourceId) {
		this.selectPage(resourceId);
		final int index = resourceId & 0x3FF;
		final byte[] copy = new byte[this.recordSizes[index]];
		System.arraycopy(this.pageData, this.sumRecordSizes(index), copy, 0, copy.length);
		return copy;
	}

	private DataInputStream openStream(final int resourceId) {
		this.selectPage(resourceId);
		final int index = resourceId & 0x3FF;
		// The stream is limited to this record's bytes.
		return new DataInputStream(new ByteArrayInputStream(this.pageData, this.sumRecordSizes(index), this.recordSizes[index]));
	}

	/**
	 * Adds the sizes of records 0 to limit-1, giving the start of record limit. Sizes {10, 20, 30}
	 * with limit 2 give 30.
	 */
	private int sumRecordSizes(int limit) {
		int total = 0;
		while (--limit >= 0) {
			total += this.recordSizes[limit];
		}
		return total;
	}

	/**
	 * Id 2053 is page 2 (2053 >> 10), record 5. Page 0 keeps whatever data is already loaded, and
	 * a page is read again only when it differs from currentPage.
	 */
	private void selectPage(final int resourceId) {
		final int page;
		if ((page = resourceId >> 10) != 0 && page != this.currentPage) {
			if (page > 0) {
				try {
					final DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/RP" + page));
					this.loadPageData(stream);
					stream.close();
				}
				catch (Exception e) {}
			}
			else {
				this.loadPageData(null);
			}
			this.currentPage = page;
		}
	}

	public final boolean loadPageData(final DataInputStream in) {
		this.recordSizes = null;
		this.recordFlags = null;
		this.pageData = null;
		// A null stream clears the page and marks nothing as loaded.
		if (in == null) {
			this.currentPage = -1;
			return false;
		}
		this.currentPage = 0;
		try {
			// Addition binds before the shift, so the low bit of the first byte gives size entries
			// of 2 or 4 bytes.
			final int byteWidth = 1 + (in.read() & 0x1) << 1;
			final char recordCount = in.readChar();
			final byte[] sizeBuffer = new byte[byteWidth * recordCount];
			in.readFully(sizeBuffer);
			this.recordSizes = new int[recordCount];
			for (int iterator = 0, currentIndex = 0; iterator < recordCount; ++iterator) {
				for (int count = byteWidth - 1; count >= 0; --count) {
					// Sizes are big-endian. Two bytes 0x01 0x2C give 256 + 44 = 300.
					this.recordSizes[iterator] |= (0xFF & sizeBuffer[currentIndex++]) << (count << 3);
				}
			}
			in.readFully(this.recordFlags = new byte[recordCount]);
			this.pageData = new byte[in.readInt()];
			in.readFully(this.pageData);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * index must be below the string count. Returns null if the bytes fail to decode as UTF-8.
	 */
	public static String readString(final int index) {
		final int offset = stringOffsets[index];
		final int length = stringOffsets[index + 1] - offset - ((stringOffsets[0] != 0) ? 2 : 0);
		try {
			return new String(stringBytes, offset, length, "UTF-8");
		}
		catch (Exception exception) {
			return null;
		}
	}

	/**
	 * The record holds a string count, then a length and bytes for each string. The byte buffer is
	 * the record size minus two bytes per offset entry, which is 2 + 2·count bytes, leaving
	 * exactly the string bytes. An id of -1 only clears the table.
	 */
	public final void loadStrings(final int resourceId) {
		stringBytes = null;
		stringOffsets = null;
		if (resourceId == -1) {
			return;
		}
		try {
			final DataInputStream in = this.openStream(resourceId);
			stringOffsets = new short[in.readShort() + 1];
			stringBytes = new byte[this.recordSizes[resourceId & 0x3FF] - (stringOffsets.length << 1)];
			short offset = 0;
			int i;
			for (i = 0; i < stringOffsets.length - 1; ++i) {
				stringOffsets[i] = offset;
				short length;
				if ((length = in.readShort()) > 0) {
					in.readFully(stringBytes, offset, length);
				}
				// A zero length leaves an empty string at the same offset.
				offset += length;
			}
			stringOffsets[i] = offset;
		}
		catch (Exception ex) {}
	}

	/**
	 * Draws the outline, then fills the triangle row by row.
	 */
	public static void drawTriangle(final Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		g.drawLine(x1, y1, x2, y2);
		g.drawLine(x2, y2, x3, y3);
		g.drawLine(x3, y3, x1, y1);
		g.drawLine(x3, y3, x2, y2);
		g.drawLine(x2, y2, x1, y1);
		g.drawLine(x1, y1, x3, y3);
		// Sort the corners by y, then fill with horizontal spans in 16.16 fixed point.
		if (y2 < y1 || y3 < y1) {
			if (y3 < y2) {
				int t = y1;
				y1 = y3;
				y3 = t;
				t = x1;
				x1 = x3;
				x3 = t;
			}
			else {
				int t = y1;
				y1 = y2;
				y2 = t;
				t = x1;
				x1 = x2;
				x2 = t;
			}
		}
		// After both swaps, y1 <= y2 <= y3.
		if (y3 < y2) {
			int t = y2;
			y2 = y3;
			y3 = t;
			t = x2;
			x2 = x3;
			x3 = t;
		}
		// Edge slopes are in 16.16 fixed point. Math.max(1, ...) avoids a division by zero on flat
		// edges. From (0,0) to (10,10), dx2 is 65536, one pixel per row.
		final int dx1 = (x2 - x1 << 16) / Math.max(1, y2 - y1);
		final int dx2 = (x3 - x1 << 16) / Math.max(1, y3 - y1);
		final int dx3 = (x3 - x2 << 16) / Math.max(1, y3 - y2);
		int xA;
		// Adding half a pixel rounds each span end to the nearest column.
		int xB = xA = (x1 << 16) + 32768;
		while (y1 < y2) {
			g.drawLine(xA >> 16, y1, xB >> 16, y1++);
			xA += dx1;
			xB += dx2;
		}
		// The lower half restarts its short edge at the middle corner, while xB keeps following
		// the long edge.
		xA = (x2 << 16) + 32768;
		while (y1 < y3) {
			g.drawLine(xA >> 16, y1, xB >> 16, y1++);
			xA += dx3;
			xB += dx2;
		}
	}

	/**
	 * A boxHeight of 255 on sprite 3 marks glyphs that are not yet converted. Clearing it keeps a
	 * second call from converting them again. Each character code is the running sum of deltas
	 * kept in offsetX and offsetY, so deltas 65 and 1 give codes 65 and 66, which go to boxX.
	 */
	public final void setGlyphs(final Sprite[] sprites) {
		this.glyphs = sprites;
		if (this.glyphs != null && sprites[3].boxHeight == 255) {
			sprites[3].boxHeight = 0;
			short x = 0;
			for (int i = 0; i < sprites.length; ++i) {
				final Sprite s = sprites[i];
				x += (s.offsetX << 8) + (s.offsetY & 0xFF);
				s.offsetX = s.boxX;
				s.offsetY = s.boxY;
				s.boxX = x;
			}
		}
	}

	public final void setFontIndex(final int value) {
		fontIndex = value;
		// Clearing the glyphs sends text drawing and measuring to fonts[fontIndex].
		this.glyphs = null;
	}

	/**
	 * The buffer only grows, and all text methods share it.
	 */
	private void ensureCharBuffer(final int minimum) {
		if (this.charBuffer == null || this.charBuffer.length < minimum) {
			this.charBuffer = new char[minimum];
		}
	}

	public final int textWidth(final String text) {
		final int length = text.length();
		this.ensureCharBuffer(length);
		for (int i = 0; i < length; ++i) {
			this.charBuffer[i] = text.charAt(i);
		}
		return this.measureChars(this.charBuffer, 0, length);
	}

	public final int measureChar(final char c) {
		this.ensureCharBuffer(1);
		this.charBuffer[0] = c;
		return this.measureChars(this.charBuffer, 0, 1);
	}

	private int measureChars(final char[] chars, int start, final int count) {
		if (this.glyphs != null) {
			final int end = start + count;
			int width;
			Sprite sprite;
			// A character with no glyph advances by glyphs[2].boxHeight.
			for (width = 0; start < end; width += ((sprite == null) ? this.glyphs[2].boxHeight : sprite.boxWidth)) {
				sprite = this.findGlyph(chars[start++]);
			}
			return width;
		}
		return fonts[fontIndex].measure(chars, start, count);
	}

	// Binary search over the glyphs, which are sorted by character code.
	private Sprite findGlyph(final char c) {
		int low = 0;
		int high = this.glyphs.length - 1;
		while (low <= high) {
			final int mid = low + high >> 1;
			// boxX holds the character code set by setGlyphs. The method returns null when no
			// glyph matches.
			final char glyphChar = (char)this.glyphs[mid].boxX;
			if (glyphChar < c) {
				low = mid + 1;
				continue;
			}
			if (glyphChar <= c) {
				return this.glyphs[mid];
			}
			high = mid - 1;
		}
		return null;
	}

	public final int getLineHeight() {
		if (this.glyphs != null) {
			return this.glyphs[0].boxHeight;
		}
		return fonts[fontIndex].height - 2;
	}

	public final void drawString(final Graphics g, final String text, final int x, final int y, final int anchor) {
		final int length = text.length();
		this.ensureCharBuffer(length);
		for (int i = 0; i < length; ++i) {
			this.charBuffer[i] = text.charAt(i);
		}
		final char[] chars = this.charBuffer;
		final int start = 0;
		final int count = length;
		final int a = anchor;
		int x2 = x;
		int y2 = y;
		if (this.glyphs == null) {
			fonts[fontIndex].drawText(g, chars, start, count, x2, y2, -1, -1, -1, -1, a);
		}
		else {
			BitmapFont font = null;
			// Anchor bits follow the Graphics constants. BASELINE moves up by glyphs[1].boxHeight,
			// and BOTTOM moves up by the line height.
			if ((a & 0x40) != 0x0) {
				y2 -= ((this.glyphs != null) ? this.glyphs[1].boxHeight : (font = fonts[fontIndex]).baseline);
			}
			else if ((a & 0x20) != 0x0) {
				y2 -= this.getLineHeight();
			}
			if ((a & 0x9) != 0x0) {
				// RIGHT subtracts the whole width, and HCENTER shifts it right by one first. A
				// 40-pixel string anchored HCENTER starts 20 pixels left of x.
				x2 -= this.measureChars(chars, start, count) >> (a & 0x1);
			}
			for (int end = start + count, j = start; j < end; ++j) {
				final Sprite sprite;
				if ((sprite = this.findGlyph(chars[j])) != null) {
					sprite.draw(g, x2, y2, 0);
					x2 += sprite.boxWidth;
				}
				else {
					x2 += this.glyphs[2].boxHeight;
				}
			}
		}
		// Resets the clip to the full 128x160 area after drawing.
		g.setClip(0, 0, 128, 160);
	}

	/**
	 * verticalGradient is static and read by fillGradient, so it is set only for the length of
	 * this call.
	 */
	public final void drawGradient(final Graphics g, final int x, final int y, final int w, final int h, final int color1, final int color2) {
		verticalGradient = true;
		fillGradient(g, x, y, w, h, color1, color2);
		verticalGradient = false;
	}

	public static void fillGradient(final Graphics g, int x, int y, final int w, final int h, final int color1, final int color2) {
		if (w == 0 || h == 0) {
			return;
		}
		// Each channel keeps only its top four bits, giving 16 levels.
		final int r1 = color1 >> 16 & 0xF0;
		final int g2 = color1 >> 8 & 0xF0;
		final int b1 = color1 & 0xF0;
		final int r2 = (color2 >> 16 & 0xF0) - r1;
		final int g3 = (color2 >> 8 & 0xF0) - g2;
		final int b2 = (color2 & 0xF0) - b1;
		// Steps go from color1 at step 0 to color2 at the last step. Red from 0x00 to 0xF0 over 16
		// rows gives 0xF0 * j / 15 = 16j at row j. Math.max(1, ...) covers a gradient one line
		// thick.
		for (int limit = verticalGradient ? w : h, j = 0; j < limit; ++j) {
			final int max = Math.max(1, limit - 1);
			g.setColor(r1 + r2 * j / max << 16 | g2 + g3 * j / max << 8 | b1 + b2 * j / max);
			if (verticalGradient) {
				g.drawLine(x, y, x, y + h - 1);
				++x;
			}
			else {
				g.drawLine(x, y, x + w - 1, y);
				++y;
			}
		}
	}

	/**
	 * An id that is already loaded returns at once without reloading. A new id is added with its
	 * keep bit clear, and its position becomes the row in every table below.
	 */
	public final void addPage(final int resourceId) {
		if (this.loadedPages != null) {
			for (int i = 0; i < this.loadedPages.length; ++i) {
				if (resourceId == (this.loadedPages[i] & 0x7FFF)) {
					return;
				}
			}
		}
		final short value = (short)resourceId;
		final short[] tmp = ((this.loadedPages != null) ? this.loadedPages : new short[0]);
		final short[] array2 = new short[tmp.length + 1];
		System.arraycopy(tmp, 0, array2, 0, tmp.length);
		array2[tmp.length] = value;
		this.loadedPages = array2;
		final int index = this.loadedPages.length - 1;
		try {
			this.reader = this.openStream(resourceId);
			this.reader.read();
			// Number of animations. readRunLengths gives each its first frame and returns the
			// total frame count.
			int pointTable = this.reader.readChar();
			this.glyphInfo = growIntTable(this.glyphInfo, pointTable);
			final int[] pointsInRun = this.glyphInfo[index];
			final int runPointLimit = this.readRunLengths(pointsInRun);
			for (int axis = 0; axis < pointTable; ++axis) {
				pointsInRun[axis] |= (this.readSignedValue() & 0x3F) << 10;
			}
			final byte[][] tmp2 = ((this.pageCodes != null) ? this.pageCodes : new byte[0][]);
			final byte[][] array5 = new byte[tmp2.length + 1][];
			System.arraycopy(tmp2, 0, array5, 0, tmp2.length);
			array5[tmp2.length] = new byte[runPointLimit];
			this.pageCodes = array5;
			final byte[] freeHandle = this.pageCodes[index];
			this.pageWidths = growIntTable(this.pageWidths, runPointLimit);
			final int[] axesInRun = this.pageWidths[index];
			for (int runAxisLimit = 0; runAxisLimit < runPointLimit; ++runAxisLimit) {
				// The low byte becomes the frame's code, and the high byte, which is non-zero only
				// for two-byte values, fills the low bits of pageWidths.
				freeHandle[runAxisLimit] = (byte)(pointTable = this.readUnsigned());
				axesInRun[runAxisLimit] = pointTable >> 8;
			}
			this.readExtendedValues(axesInRun);
			final char runCount2 = this.reader.readChar();
			this.pageRuns = growCharTable(this.pageRuns, runCount2);
			this.pageCounts = growIntTable(this.pageCounts, runCount2);
			// Builds the piece lists and returns the total number of pieces.
			final int runs = this.readRunLengths(this.pageCounts[index]);
			this.pageKerning = growIntTable(this.pageKerning, runs);
			final int[] kerningInfo = this.pageKerning[index];
			// Two-bit values packed four to a byte, highest bits first.
			for (int bitOffset = 0, control = 0; control < runs; ++control) {
				if (bitOffset == 0) {
					pointTable = this.readUnsigned();
					bitOffset = 8;
				}
				bitOffset -= 2;
				kerningInfo[control] = (pointTable >> bitOffset & 0x3);
			}
			this.readExtendedValues(kerningInfo);
			int k;
			int offset = 0;
			// Each piece list adds a count of delta entries. pageRuns keeps the running start of
			// each list, and the sum sizes pageDeltas and pageAlpha.
			for (int col = 0; col < runCount2; ++col) {
				k = this.readUnsigned();
				this.pageCounts[index][col] |= k << 8;
				this.pageRuns[index][col] = (char)offset;
				offset += k;
			}
			this.pageDeltas = growIntTable(this.pageDeltas, offset);
			this.pageAlpha = growCharTable(this.pageAlpha, offset);
			final int[] deltaInfo = this.pageDeltas[index];
			final char[] alphaInfo = this.pageAlpha[index];
			k = 0;
			while (k < offset) {
				// Deltas pack a signed value in bits 21 and up, a second signed value in bits
				// 10-20, and an unsigned value in the low bits.
				deltaInfo[k++] = this.readSignedValue() << 21;
			}
			k = 0;
			while (k < offset) {
				deltaInfo[k++] |= this.readSignedValue() << 21 >>> 11;
			}
			k = 0;
			while (k < offset) {
				deltaInfo[k++] |= this.readUnsigned();
			}
			k = 0;
			while (k < offset) {
				alphaInfo[k++] = (char)(this.readUnsigned() << 6);
			}
			k = 0;
			while (k < offset) {
				alphaInfo[k++] |= (char)this.readUnsigned();
			}
			final char alphaCount = this.reader.readChar();
			this.pageExtra = growCharTable(this.pageExtra, alphaCount);
			for (int j = 0; j < alphaCount; ++j) {
				this.pageExtra[index][j] = (char)this.readUnsigned();
			}
		}
		catch (Exception ex) {}
		// Cleared so that the reading helpers are tied to this call.
		this.reader = null;
	}

	/**
	 * Sizes 3 and 2 give entries (0 << 16 | 3) and (3 << 16 | 2), and the method returns 5.
	 */
	private int readRunLengths(final int[] runSizes) throws IOException {
		int offset = 0;
		for (int i = 0; i < runSizes.length; ++i) {
			final int v;
			runSizes[i] = ((offset << 16) | (v = this.readUnsigned()));
			offset += v;
		}
		return offset;
	}

	/**
	 * ORs three fields into each value: unsigned at bits 22 and up, then two signed 10-bit values
	 * at bits 12-21 and 2-11. A -1 in the second pass adds 0x003FF000.
	 */
	private void readExtendedValues(final int[] values) throws IOException {
		final int n = values.length;
		for (int i = 0; i < n; ++i) {
			values[i] |= this.readUnsigned() << 22;
		}
		for (int i = 0; i < n; ++i) {
			values[i] |= (this.readSignedValue() << 22 >>> 10);
		}
		for (int i = 0; i < n; ++i) {
			values[i] |= (this.readSignedValue() << 22 >>> 20);
		}
	}

	// A byte, or a following char when the byte is 255.
	private int readUnsigned() throws IOException {
		int v;
		if ((v = this.reader.read()) == 255) {
			v = this.reader.readChar();
		}
		return v;
	}

	// A signed byte, or a following short when the byte is -128.
	private int readSignedValue() throws IOException {
		byte v;
		if ((v = this.reader.readByte()) == -128) {
			return this.reader.readShort();
		}
		return v;
	}

	/**
	 * Existing rows are shared, not copied. The new last row is zero-filled.
	 */
	private static int[][] growIntTable(int[][] existing, final int rowCount) {
		if (existing == null) {
			existing = new int[0][];
		}
		final int[][] tmp = new int[existing.length + 1][];
		System.arraycopy(existing, 0, tmp, 0, existing.length);
		tmp[existing.length] = new int[rowCount];
		return tmp;
	}

	private static char[][] growCharTable(char[][] existing, final int rowCount) {
		if (existing == null) {
			existing = new char[0][];
		}
		final char[][] tmp = new char[existing.length + 1][];
		System.arraycopy(existing, 0, tmp, 0, existing.length);
		tmp[existing.length] = new char[rowCount];
		return tmp;
	}

	/**
	 * The sign bit is the keep flag. resourceId must already have been added by addPage.
	 */
	public final void markPageKept(int resourceId, final boolean keep) {
		int i;
		for (i = 0; resourceId != (this.loadedPages[i] & 0x7FFF); ++i) {}
		if (keep) {
			this.loadedPages[i] |= Short.MIN_VALUE;
		}
		else {
			this.loadedPages[i] &= 0x7FFF;
		}
	}

	private static void copyByIndex(final Object[] source, final char[] indices, final Object[] dest) {
		for (int i = 0; i < indices.length; ++i) {
			dest[i] = source[indices[i]];
		}
	}

	/**
	 * Keeps only the rows marked to keep, in their old order. Every table is remapped with the
	 * same liveIndices, so rows stay aligned. When none is marked, all tables and spriteState are
	 * dropped.
	 */
	public final void compactPages() {
		int visibleCount = 0;
		if (this.loadedPages != null) {
			for (int i = 0; i < this.loadedPages.length; ++i) {
				if (this.loadedPages[i] < 0) {
					++visibleCount;
				}
			}
		}
		if (visibleCount > 0) {
			final char[] liveIndices = new char[visibleCount];
			final short[] oldPages = this.loadedPages;
			this.loadedPages = new short[visibleCount];
			for (int oldIndex = 0, j = 0; j < oldPages.length; ++j) {
				if (oldPages[j] < 0) {
					liveIndices[oldIndex] = (char)j;
					this.loadedPages[oldIndex++] = oldPages[j];
				}
			}
			copyByIndex(this.glyphInfo, liveIndices, this.glyphInfo = new int[visibleCount][]);
			copyByIndex(this.pageCodes, liveIndices, this.pageCodes = new byte[visibleCount][]);
			copyByIndex(this.pageWidths, liveIndices, this.pageWidths = new int[visibleCount][]);
			copyByIndex(this.pageRuns, liveIndices, this.pageRuns = new char[visibleCount][]);
			copyByIndex(this.pageCounts, liveIndices, this.pageCounts = new int[visibleCount][]);
			copyByIndex(this.pageKerning, liveIndices, this.pageKerning = new int[visibleCount][]);
			copyByIndex(this.pageDeltas, liveIndices, this.pageDeltas = new int[visibleCount][]);
			copyByIndex(this.pageAlpha, liveIndices, this.pageAlpha = new char[visibleCount][]);
			copyByIndex(this.pageExtra, liveIndices, this.pageExtra = new char[visibleCount][]);
		}
		else {
			this.loadedPages = null;
			this.glyphInfo = null;
			this.pageCodes = null;
			this.pageWidths = null;
			this.pageRuns = null;
			this.pageCounts = null;
			this.pageKerning = null;
			this.pageDeltas = null;
			this.pageAlpha = null;
			this.pageExtra = null;
			this.spriteState = null;
		}
	}

	/**
	 * Grows spriteState to fit the slot, then starts the animation at frame 0. The play count
	 * comes sign-extended from glyphInfo bits 10-15: 0 means nothing plays, and a negative count
	 * repeats without end, because advanceSprite lowers only positive counts.
	 */
	public final void setSpriteFrame(final int slotIndex, final int resourceId, final int frameIndex) {
		int i;
		for (i = 0; resourceId != (this.loadedPages[i] & 0x7FFF); ++i) {}
		final int base = slotIndex << 3;
		final int size = base + 8;
		short[] tmp = ((this.spriteState != null) ? this.spriteState : new short[0]);
		if (size > tmp.length) {
			final short[] grown = new short[size];
			System.arraycopy(tmp, 0, grown, 0, tmp.length);
			tmp = grown;
		}
		this.spriteState = tmp;
		this.spriteState[base] = (short)i;
		this.spriteState[base + 1] = (short)frameIndex;
		this.spriteState[base + 2] = 0;
		this.spriteState[base + 3] = (short)(this.glyphInfo[i][frameIndex] << 16 >> 26);
		this.spriteState[base + 4] = 0;
		this.spriteState[base + 5] = 0;
		this.spriteState[base + 6] = 0;
		this.spriteState[base + 7] = 0;
	}

	/**
	 * Adds elapsedTime to the time left over in the current frame and steps through frames whose
	 * duration is used up. With three frames of 100 ms starting on frame 0, 250 ms ends on frame 2
	 * with 50 ms spent. Returns true while plays remain.
	 */
	public final boolean advanceSprite(final int slotIndex, int elapsedTime) {
		final int state = slotIndex << 3;
		int playCount;
		if ((playCount = this.spriteState[state + 3]) == 0) {
			return false;
		}
		final short resourceHandle = this.spriteState[state];
		int currentFrame = this.spriteState[state + 2];
		elapsedTime += (this.spriteState[state + 4] & 0xFFFF);
		final int info;
		final int glyphStart = (info = this.glyphInfo[resourceHandle][this.spriteState[state + 1]]) >>> 16;
		final int paletteCount = info & 0x3FF;
		int bestAltIndex = currentFrame;
		// Starts from the current frame. When that frame is already the one drawn, it starts at
		// priority 0, so any frame passed in this step can replace it.
		int bestAltPalette = (currentFrame != this.spriteState[state + 7]) ? (this.pageCodes[resourceHandle][glyphStart + bestAltIndex] >> 6 & 0x3) : 0;
		char duration;
		while (elapsedTime >= (duration = this.pageExtra[resourceHandle][this.pageCodes[resourceHandle][glyphStart + currentFrame] & 0x3F])) {
			elapsedTime -= duration;
			if (++currentFrame == paletteCount) {
				// When the last play ends, the animation stays on its final frame with its time
				// full.
				if (playCount > 0 && --playCount == 0) {
					--currentFrame;
					elapsedTime = duration;
					break;
				}
				currentFrame = 0;
			}
			final int altPalette;
			// Ties go to the later frame, so among equal priorities the frame reached last is
			// drawn.
			if ((altPalette = (this.pageCodes[resourceHandle][glyphStart + currentFrame] >> 6 & 0x3)) >= bestAltPalette) {
				bestAltPalette = altPalette;
				bestAltIndex = currentFrame;
			}
		}
		final int frameRaw = this.pageWidths[resourceHandle][glyphStart + currentFrame];
		int interpolatedX = frameRaw << 10 >> 22;
		int interpolatedY = frameRaw << 20 >> 22;
		// Interpolate the offset towards the next frame in 12-bit fixed point.
		if ((frameRaw & 0x3) > 0 && playCount != 0 && (currentFrame + 1 != paletteCount || playCount != 1)) {
			final int baseX;
			final int baseY;
			final int nextIndex;
			// On wrapping, frame 0's offset is taken relative to the last frame's offset.
			if (currentFrame + 1 == paletteCount) {
				final int lastRaw = this.pageWidths[resourceHandle][glyphStart + currentFrame];
				baseX = lastRaw << 10 >> 22;
				baseY = lastRaw << 20 >> 22;
				nextIndex = 0;
			}
			else {
				baseX = 0;
				baseY = 0;
				nextIndex = currentFrame + 1;
			}
			final int nextRaw = this.pageWidths[resourceHandle][glyphStart + nextIndex];
			final int targetX = baseX + (nextRaw << 10 >> 22);
			final int targetY = baseY + (nextRaw << 20 >> 22);
			// Half of a frame gives fraction 2048, so moving from x = 0 toward 8 gives 8 * 2048 >>
			// 12 = 4.
			final int fraction = (elapsedTime << 12) / duration;
			interpolatedX += (targetX - interpolatedX) * fraction >> 12;
			interpolatedY += (targetY - interpolatedY) * fraction >> 12;
		}
		this.spriteState[state + 2] = (short)currentFrame;
		this.spriteState[state + 3] = (short)playCount;
		this.spriteState[state + 4] = (short)elapsedTime;
		this.spriteState[state + 5] = (short)interpolatedX;
		this.spriteState[state + 6] = (short)interpolatedY;
		this.spriteState[state + 7] = (short)bestAltIndex;
		if (playCount != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Draws the frame that advanceSprite chose in slot word 7. Each piece moves its pooled sprite
	 * by its own dx and dy, draws it, and then moves it back, so sprites shared between pieces
	 * keep their offsets.
	 */
	public final void drawSprite(final Graphics g, final Sprite[] imagePool, final int slotIndex, final int x, final int y, final int defaultPaletteBehavior) {
		final int spriteBase = slotIndex << 3;
		this.activePage = this.spriteState[spriteBase + 0];
		final short frameIndex = this.spriteState[spriteBase + 1];
		final int frame = (this.glyphInfo[this.activePage][frameIndex] >>> 16) + this.spriteState[spriteBase + 7];
		final int entries = this.pageWidths[this.activePage][frame] >>> 22;
		final int offsets = this.pageCounts[this.activePage][entries];
		int piece = offsets >>> 16;
		final int[] kerning = this.pageKerning[this.activePage];
		final int end = piece + (offsets & 0xFF);
		while (piece < end) {
			final int fullBits = kerning[piece++];
			final int dxBits = fullBits << 10 >> 22;
			final int dyBits = fullBits << 20 >> 22;
			final Sprite sprite = imagePool[fullBits >>> 22];
			sprite.offsetX += dxBits;
			sprite.offsetY += dyBits;
			sprite.draw(g, x, y, fullBits & 0x3);
			sprite.offsetX -= dxBits;
			sprite.offsetY -= dyBits;
		}
	}

	/**
	 * Indexes outside 0-31 return false, because Java masks shift counts and 1 << 32 would test
	 * bit 0.
	 */
	private static boolean isBitSet(final int flags, final int index) {
		if ((index & 0x1F) == index && (flags & 1 << index) != 0x0) {
			return true;
		}
		return false;
	}

	public final boolean isKeyDown(final byte key) {
		return isBitSet(this.keysDown, key);
	}

	public final boolean wasKeyDown(final byte key) {
		return isBitSet(this.keysDownPrev, key);
	}

	/**
	 * Clears all key state so that no key reads as held after a pause or resume.
	 */
	public final void resetKeys() {
		this.keysPendingDown = 0;
		this.keysPressEdge = 0;
		this.keysReleaseEdge |= this.keysDown;
		this.keysDownPrev = 0;
		this.keysDown = 0;
		this.keysPressed = 0;
	}

	public final int getKeysDown() {
		return this.keysDown;
	}

	public final int getKeysDownPrev() {
		return this.keysDownPrev;
	}

	/**
	 * A key tapped between two updates still counts once: it is in keysDownPrev, so keysDown holds
	 * it for one frame, and keysPressed reports its release. A key still held stays in
	 * keysPressEdge until it is released. Synchronized with setKeyState, because key events arrive
	 * on another thread.
	 */
	public final synchronized void updateKeys() {
		this.keysDownPrev = this.keysPendingDown;
		this.keysPendingDown = 0;
		this.keysReleaseEdge &= this.keysPressEdge;
		this.keysPressEdge &= ~this.keysReleaseEdge;
		this.keysDown = (this.keysDownPrev | this.keysPressEdge);
		this.keysPressed = this.keysReleaseEdge;
		this.keysReleaseEdge = 0;
	}

	/**
	 * Every keyMap slot matching the code is changed, so a code listed twice sets two bits. A code
	 * of 0 is ignored.
	 */
	private synchronized void setKeyState(final int keyCode, final boolean pressed) {
		if (keyCode != 0) {
			for (int i = 1; i < keyMap.length; ++i) {
				if (keyMap[i] == keyCode) {
					final int bit = 1 << i;
					if (pressed) {
						this.keysPendingDown |= bit;
						this.keysPressEdge |= bit;
						this.keysReleaseEdge &= ~bit;
					}
					else {
						this.keysReleaseEdge |= bit;
					}
				}
			}
		}
	}

	protected void keyPressed(final int keyCode) {
		// Only one key is tracked at a time.
		if (GameCanvas.heldKey != 0) {
			if (keyCode == GameCanvas.heldKey) {
				this.keyReleased(GameCanvas.heldKey);
			}
		}
		else {
			GameCanvas.heldKey = keyCode;
			this.setKeyState(keyCode, true);
			super.keyPressed(keyCode);
		}
	}

	protected void keyReleased(final int keyCode) {
		// Also passes the held key's release to the superclass before clearing it.
		super.keyReleased(GameCanvas.heldKey);
		this.setKeyState(keyCode, false);
		super.keyReleased(keyCode);
		GameCanvas.heldKey = 0;
	}

	/**
	 * Left empty so that auto-repeat never presses a key again.
	 */
	protected void keyRepeated(final int keyCode) {}

	public final void setMaxFrameTime(final int millis) {
		this.maxFrameTime = millis;
	}

	public final void setFrameDelay(final int millis) {
		this.frameDelay = millis;
	}

	public final int getFrameTime() {
		return this.frameTime;
	}

	public final void resetFrameTime() {
		this.timingReset = true;
		this.frameTime = this.frameDelay;
	}

	public final void paint(final Graphics g) {
		if (!this.painting) {
			return;
		}
		// With the 128x128 view set in the constructor, no translation happens. A smaller view
		// gets filled borders on full repaints and has its origin moved by the offsets.
		final boolean transformed = 128 != this.viewWidth || 128 != this.viewHeight;
		if (transformed) {
			if (this.fullRepaint) {
				final int yPad = 128 - this.viewHeight + 1 >>> 1;
				g.setColor(-16777216);
				if (yPad > 0) {
					if (this.offsetY > 0) {
						g.fillRect(0, 0, 128, this.offsetY);
					}
					g.fillRect(0, 128 - yPad, 128, yPad);
				}
				final int xPad;
				if ((xPad = (128 - this.viewWidth + 1 >>> 1)) > 0) {
					if (this.offsetX > 0) {
						g.fillRect(0, this.offsetY, this.offsetX, this.viewHeight);
					}
					g.fillRect(128 - xPad, this.offsetY, xPad, this.viewHeight);
				}
			}
			g.translate(this.offsetX, this.offsetY);
		}
		this.clipToView(g);
		this.drawFrame(g);
	}

	public final void clipToView(final Graphics g) {
		g.setClip(0, 0, this.viewWidth, this.viewHeight);
	}

	public final boolean isFullRepaint() {
		return this.fullRepaint;
	}

	public final void requestRepaint() {
		this.repaintRequested = true;
	}

	/**
	 * State 3 runs once, closing sound and notifying the MIDlet that it is destroyed. States 0-2
	 * force a full repaint and reset timing and keys. run also passes state 5 after a resume.
	 */
	public void handleAppState(final int state) {
		if (state == 3) {
			if (this.destroyed) {
				return;
			}
			this.destroyed = true;
			if (this.soundPlayer != null) {
				this.soundPlayer.close();
			}
			GameCanvas.midlet.notifyDestroyed();
		}
		if (state == 0 || state == 1 || state == 2) {
			this.requestRepaint();
			this.timingReset = true;
			this.resetKeys();
		}
	}

	public final void hideNotify() {
		this.requestState(1);
	}

	public final void showNotify() {
		this.requestState(2);
		// The worker thread is created only on the first show.
		if (this.thread == null) {
			(this.thread = new Thread(this)).start();
		}
	}

	/**
	 * Apart from 3, states are ignored until run has started. The time is recorded so that a
	 * resume can be delayed.
	 */
	public final void requestState(final int state) {
		if (this.destroyed) {
			return;
		}
		if (state == 3) {
			this.handleAppState(state);
			return;
		}
		if (this.running && (state == 1 || state == 2)) {
			this.pendingState = state;
			this.pauseStartTime = System.currentTimeMillis();
			this.handleAppState(state);
		}
	}

	public final byte[] readRawRecord(final int index) {
		return this.copyRecord(index);
	}

	public final void run() {
		this.running = true;
		this.handleAppState(0);
		while (!this.destroyed) {
			while (this.pendingState != -1) {
				// The pause work, stopping sound and calling handleAppState(1), is done only once
				// per pause.
				if (this.lastState != 1) {
					if (this.soundPlayer != null) {
						this.soundPlayer.stopPlayer();
					}
					this.handleAppState(1);
					this.lastState = 1;
				}
				if (this.pendingState == 1) {
					this.pendingState = -1;
				}
				// Resume only after the canvas has stayed visible for a while.
				while (this.pendingState == 2 && this.isShown()) {
					// Polls every 250 ms and resumes once 750 ms have passed since the request.
					if ((int)(System.currentTimeMillis() - this.pauseStartTime) < 750) {
						try {
							Thread.sleep(250L);
							Thread.yield();
						}
						catch (Exception ex) {}
					}
					else if (this.pendingState == 2) {
						this.pendingState = -1;
						if (this.soundPlayer != null) {
							this.soundPlayer.stopPlayer();
						}
						this.handleAppState(2);
						this.lastState = 2;
						this.handleAppState(5);
					}
				}
			}
			GameCanvas.busy = false;
			if (this.isShown()) {
				final long now = System.currentTimeMillis();
				if (this.timingReset) {
					this.timingReset = false;
					this.frameTime = this.frameDelay;
				}
				else {
					int elapsedTime;
					// A gap longer than maxFrameTime, or a negative one from a clock change, is
					// capped at maxFrameTime.
					if (((elapsedTime = (int)(now - this.lastFrameTime)) > this.maxFrameTime || elapsedTime < 0)) {
						elapsedTime = this.maxFrameTime;
					}
					this.frameTime = elapsedTime;
					if (this.frameTime < this.frameDelay) {
						int sleepTime;
						// A short frame sleeps at least 10 ms and then reports frameDelay. With a
						// delay of 10 and 4 ms spent, the loop sleeps 10 ms and reports 10.
						if ((sleepTime = this.frameDelay - this.frameTime) < 10) {
							sleepTime = 10;
						}
						this.frameTime = this.frameDelay;
						try {
							Thread.sleep(sleepTime);
						}
						catch (Exception ex2) {}
					}
				}
				this.lastFrameTime = now;
				this.updateFrame();
				if (this.destroyed) {
					return;
				}
				if (this.destroyed) {
					return;
				}
				if (this.isShown()) {
					// serviceRepaints waits for paint to finish, so painting is true only during
					// this paint.
					this.fullRepaint = this.repaintRequested;
					this.repaintRequested = false;
					this.painting = true;
					this.repaint();
					this.serviceRepaints();
					this.painting = false;
				}
			}
			else {
				try {
					Thread.sleep(100L);
				}
				catch (Exception ex3) {}
				// Time spent hidden is not counted in the first visible frame.
				this.timingReset = true;
			}
			Thread.yield();
		}
	}

	public GameCanvas(final MIDlet midlet) {
		this.setFullScreenMode(true);
		this.currentPage = -1;
		Font.getFont(0, 0, 0);
		this.frameTime = 10;
		this.frameDelay = 10;
		this.maxFrameTime = 100;
		this.pendingState = -1;
		this.lastState = 2;
		GameCanvas.midlet = midlet;
		int requestedWidth = -1;
		int requestedHeight = -1;
		this.requestRepaint();
		// The view is fixed at 128x128, with no offset.
		this.viewWidth = 128;this.viewHeight = 128;
		this.offsetX = 0;this.offsetY = 0;
		if (this.offsetX < 0) {
			++this.offsetX;
		}
		if (this.offsetY < 0) {
			++this.offsetY;
		}
		this.offsetX >>= 1;this.offsetY >>= 1;
	}
	static {
		keyMap[1] = -1;
		keyMap[6] = -2;
		keyMap[2] = -3;
		keyMap[5] = -4;
		keyMap[27] = -6;
		keyMap[8] = -5;
		keyMap[28] = -5;
		keyMap[29] = -7;
		keyMap[3] = 35;
		keyMap[10] = 42;
		// Bits 16 to 25 take ten consecutive key codes.
		for (int i = 0; i < 10; ++i) {
			keyMap[i + 16] = (byte)(48 + i);
		}
		// -1 means no font has been chosen yet.
		fontIndex = -1;
	}
}
