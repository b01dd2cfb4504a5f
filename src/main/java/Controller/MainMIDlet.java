/*
 * Creates the game canvas and makes it the current display, and holds static helpers shared by the
 * rest of the program. These helpers store int arrays as a single record, split text into blocks
 * and lines on '@' and '$', and draw clipped images and outlined strings. They also read numbered
 * chunks out of a packed resource file. readChunk keeps one open stream, an offset table and the
 * last chunk in static fields, so reading increasing indices of the same file skips forward
 * instead of reopening it. decodeShorts, decodeShortRows, decodeByteRows and loadImages all build
 * on readChunk, so they share that static read state.
 */
package Controller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class MainMIDlet
        extends MIDlet {
    public static boolean debugMode;
    static boolean soundOn;
    static boolean ready;
    static boolean paused;
    static boolean loaded;
    static boolean started;
    static boolean closing;
    GameContext mainCanvas;
    Display display;
    public static boolean isNokia;
    public static boolean fullScreen;
    static boolean initialized;
    /**
     * Per chunk index, the recolour table loadImages uses. Byte 0 is N. Each entry that follows is
     * a 3-byte key colour and then N replacement triples, one per variant.
     */
    static byte[][] pixelTables;
    /**
     * Indexed by the type id stored in packed image data. Entry 0 is put at the start of every
     * assembled image and entry 5 at its end; the other entries are copied in as the 4 type bytes
     * of a chunk header.
     */
    static byte[][] pngChunkTypes = new byte[][]
            {
                    {-119, 80, 78, 71, 13, 10, 26, 10}, {73, 72, 68, 82}, {80, 76, 84, 69}, {116, 82, 78, 83}, {73, 68, 65, 84}, {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126}
            };
    /**
     * State that readChunk keeps between calls: the open stream, the file whose offset table is in
     * offsets, the index of the last chunk read, and that chunk's bytes.
     */
    static DataInputStream resourceStream = null;
    static String currentPath = "";
    static int currentIndex = -1;
    static int[] offsets = null;
    static byte[] data;
    static byte[] scratchBuffer = new byte[4];
    /**
     * Running total of every byte readChunk skips or reads; nothing shown resets it.
     */
    public static int bytesRead;
    public static boolean busy;
    public static boolean showLogo = false;
    public static boolean fastMode = false;
    public static boolean simpleMode = true;
    public static boolean plainBackground = false;
    public static boolean useTextSoftKeys = false;
    public static boolean shopEnabled = true;
    public static boolean shareFirstLink = false;
    public static boolean promoDoubleExp = false;
    public static boolean trialDoubleExp = true;
    public static boolean eventDoubleExp = false;

    public MainMIDlet() {
        // The platform property may be null, and startsWith then throws; isNokia then stays false.
        try {
            isNokia = System.getProperty("microedition.platform").startsWith("Nokia");
        } catch (Exception e) {
        }
        this.mainCanvas = new GameContext(this);
        this.display = Display.getDisplay(this);
        this.display.setCurrent(this.mainCanvas);
    }

    /**
     * Empty because the canvas is created and shown in the constructor.
     */
    protected void startApp()
            throws MIDletStateChangeException {
    }

    protected void pauseApp() {
        this.mainCanvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        // Only raises the flag; no stream or store is released here.
        closing = true;
    }

    public final void quit() {
        // destroyApp runs before notifyDestroyed. An exception from it skips notifyDestroyed, so
        // the MIDlet stays alive.
        try {
            destroyApp(false);
            notifyDestroyed();
        } catch (MIDletStateChangeException e) {
        }
    }

    /**
     * Each store holds a single record, id 1. Opening with create set makes a missing store, so
     * the first call for a name returns null. Any RMS exception also yields null.
     */
    public static byte[] loadRecord(String storeName) {
        byte[] recordData = null;
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() == 0) {
                recordData = null;
            } else {
                recordData = store.getRecord(1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return recordData;
    }

    /**
     * Returns false when the record could not be written.
     */
    public static boolean saveRecord(byte[] recordData, String storeName) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            // A fresh store gets its first record through addRecord, which gives it id 1; every
            // later save overwrites that id with setRecord.
            if (store.getNumRecords() == 0) {
                store.addRecord(recordData, 0, recordData.length);
            } else {
                store.setRecord(1, recordData, 0, recordData.length);
            }
            store.closeRecordStore();
            store = null;
            return true;
        } catch (Exception e) {
            // The store is closed on the failure path too, for example when recordData is null and
            // the length access throws after the open.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception closeException) {
                }
            }
        }
        return false;
    }

    /**
     * Decodes count big-endian 4-byte ints. The result always has length count: null data gives
     * all zeros. If data runs short, readInt's EOFException ends the loop and the rest stay zero,
     * so 8 bytes with count 3 fill two values.
     */
    public static int[] readInts(byte[] data, int count) {
        int[] values = new int[count];
        if (data != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            try {
                if (data != null) {
                    for (int idx = 0; idx < values.length; idx++) {
                        values[idx] = in.readInt();
                    }
                }
                in.close();
            } catch (IOException e) {
            }
        }
        return values;
    }

    /**
     * Inverse of readInts: n values give 4n big-endian bytes. The array is taken before the
     * streams are closed.
     */
    public static byte[] writeInts(int[] values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(out);
        try {
            for (int i = 0; i < values.length; i++) {
                dout.writeInt(values[i]);
            }
        } catch (IOException e) {
        }
        byte[] result = out.toByteArray();
        try {
            dout.close();
            out.close();
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * Counts matches by cutting the string after each one found; "a@b@" gives 2.
     */
    static int countChar(String src, char chr) {
        int count = 0;
        int lastLoc = 0;
        for (; ; ) {
            lastLoc = src.indexOf(chr);
            if (lastLoc != -1) {
                count++;
                src = src.substring(lastLoc + 1);
            }
            if (lastLoc == -1) {
                break;
            }
        }
        return count;
    }

    /**
     * Splits on '@' into blocks, and createTextLines splits each block on '$' into TextLayouts
     * that share font, width and startOffset. "A$B@C" gives [[A,B],[C]]. A trailing '@' yields a
     * final block holding one empty line.
     */
    static TextLayout[][] createTextBlocks(String src, Font font, int width, int startOffset) {
        int blockCount = countChar(src, '@') + 1;
        TextLayout[][] blocks = new TextLayout[blockCount][];
        int from = 0;
        for (int bi = 0; bi < blockCount; bi++) {
            int to = src.indexOf('@', from);
            if (to == -1) {
                blocks[bi] = createTextLines(src.substring(from), font, width, startOffset);
            } else {
                blocks[bi] = createTextLines(src.substring(from, to), font, width, startOffset);
            }
            // On the last block to is -1, so from becomes 0, but the loop ends there.
            from = to + 1;
        }
        return blocks;
    }

    static TextLayout[] createTextLines(String src, Font font, int width, int startOffset) {
        int from = 0;
        int lineCount = countChar(src, '$') + 1;
        TextLayout[] lines = new TextLayout[lineCount];
        for (int li = 0; li < lineCount; li++) {
            int to;
            if ((to = src.indexOf('$', from)) == -1) {
                lines[li] = new TextLayout(src.substring(from), font, width, startOffset);
            } else {
                lines[li] = new TextLayout(src.substring(from, to), font, width, startOffset);
            }
            from = to + 1;
        }
        return lines;
    }

    /**
     * Returns the first image of chunk 0 with variant 0, so no recolouring. If the chunk cannot be
     * read, loadImages returns null and the [0] access throws; the catch then reports it and
     * returns null.
     */
    public static Image loadImage(String path) {
        Image image = null;
        try {
            image = loadImages("/" + path, 0, 0)[0];
        } catch (Exception e) {
            System.out.println("初始化图片<" + path + ">失败");
        }
        return image;
    }

    /**
     * Loads a standalone image file directly, without the packed chunk format.
     */
    static Image createImage(String path) {
        Image image = null;
        try {
            image = Image.createImage("/" + path);
        } catch (IOException e) {
            System.out.println("初始化图片<" + path + ">失败");
        }
        return image;
    }

    /**
     * Shows the sw×sh region at (sx,sy) of image at (dx,dy). The clip is set to the canvas clip
     * area and cut to the destination box, then the image is shifted by the source offset: sx=16
     * and dx=100 draw the image at x=84. Afterwards the clip becomes the full screen, not whatever
     * clip the caller had set.
     */
    public void drawClippedImage(Graphics g, Image image, int dx, int dy, int sx, int sy, int sw, int sh) {
        g.setClip(this.mainCanvas.clipX, this.mainCanvas.clipY, this.mainCanvas.clipWidth, this.mainCanvas.clipHeight);
        g.clipRect(dx, dy, sw, sh);
        g.drawImage(image, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, this.mainCanvas.screenWidth, this.mainCanvas.screenHeight);
    }

    public static void drawOutlinedString(Graphics g, String text, int color, int edgeColor, int x, int y, int anchor, int type) {
        g.setColor(edgeColor);
        // Type 0 draws a one-pixel down-right shadow, type 1 a four-way outline and type 2 a
        // one-pixel right offset. Any other type draws only the main text, which always goes last,
        // on top.
        if (type == 0) {
            g.drawString(text, x + 1, y + 1, anchor);
        } else if (type == 1) {
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
        } else if (type == 2) {
            g.drawString(text, x + 1, y, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Little-endian read of size bytes. The top byte is read first and masked with -1, so it stays
     * signed and sign-extends; lower bytes are masked to 0..255. {0x10,0,0} gives 16 and
     * {0xFF,0xFF,0xFF} gives -1.
     */
    public static final int readIntBytes(byte[] buffer, int offset, int size) {
        int value = 0;
        int index = size;
        while (--index >= 0) {
            value = value << 8 | buffer[index + offset] & (index == size - 1 ? -1 : 255);
        }
        return value;
    }

    /**
     * File layout: a 3-byte count N, then N 3-byte offsets measured from the data start, then the
     * data. Chunk i spans offsets[i] to offsets[i+1], so the last offset only marks an end. A
     * negative index closes any open stream and returns null.
     */
    private static final byte[] readChunk(String path, int index) {
        try {
            int skipLen = 0;
            boolean samePath = path.equals(currentPath);
            if (resourceStream != null) {
                // A forward read in the same file keeps the stream, which sits at
                // offsets[currentIndex+1]. With offsets {0,100,250}, reading 0 then 1 skips 0
                // bytes. Re-reading the same index returns the cached array; going back reopens
                // the file.
                if ((!samePath) || (index <= currentIndex)) {
                    if (samePath && index == currentIndex && data != null) {
                        return data;
                    }
                    resourceStream.close();
                    resourceStream = null;
                    data = null;
                } else {
                    skipLen = offsets[index] - offsets[(currentIndex + 1)];
                }
            }
            if (index < 0) {
                return null;
            }
            int offsetStart = 0;
            // offsetEnd first serves as the 3-byte entry width and is later reused for the end
            // offset of the chunk.
            int offsetEnd = 3;
            if (resourceStream == null) {
                resourceStream = new DataInputStream(path.getClass().getResourceAsStream(path));
                if (samePath) {
                    // Reopening a file whose table is cached skips the count field and all N
                    // offsets, (N+1)*3 bytes, and reuses offsets.
                    bytesRead += resourceStream.skipBytes((offsets.length + 1) * offsetEnd);
                } else {
                    byte[] rawCounts = new byte[offsetEnd];
                    resourceStream.readFully(rawCounts);
                    bytesRead += rawCounts.length;
                    int chunkCount = readIntBytes(rawCounts, 0, offsetEnd);
                    byte[] rawOffsets = new byte[chunkCount * offsetEnd];
                    offsets = new int[chunkCount];
                    resourceStream.readFully(rawOffsets);
                    bytesRead += rawOffsets.length;
                    for (int idx = 0; idx < chunkCount; idx++) {
                        offsets[idx] = readIntBytes(rawOffsets, idx * offsetEnd, offsetEnd);
                    }
                    currentPath = path;
                }
                // A fresh stream is at the data start, so it must skip to offsets[index]; a kept
                // stream skips skipLen instead.
                offsetStart = offsets[index];
            }
            offsetEnd = offsets[(index + 1)];
            int chunkLength = offsetEnd - offsets[index];
            currentIndex = index;
            data = new byte[chunkLength];
            bytesRead += resourceStream.skipBytes(offsetStart + skipLen);
            resourceStream.readFully(data);
            bytesRead += data.length;
            return data;
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Chunk layout: a 4-byte big-endian word whose high 16 bits are the width, bit 15 a flag and
     * the low 15 bits the height. Bytes 00 02 80 05 give width 2, flag set, height 5, and
     * width+height = 7 values. header[0] is the chunk index on entry; slots 1..4 receive width,
     * height, count and flag.
     */
    public static final short[] decodeShorts(String path, int[] header) {
        short[] result = null;
        byte[] chunk;
        if ((chunk = readChunk(path, header[0])) != null) {
            int count = 0;
            int value = 0;
            int index = 0;
            while (index < 4) {
                value = value << 8 | chunk[(index++)] & 0xFF;
            }
            int width = value >>> 16;
            int height = value & 0x7FFF;
            int hasRowLengths = (value & 0x8000) > 0 ? 1 : 0;
            count = hasRowLengths != 0 ? width + height : width * height;
            result = new short[count];
            int outIndex = 0;
            while (outIndex < count) {
                byte marker;
                // A byte other than -128 is a literal value, sign-extended to short, so -128
                // itself can only be stored through an escape.
                if ((marker = chunk[(index++)]) != -128) {
                    result[(outIndex++)] = marker;
                } else {
                    // The escape word's top 4 bits pick the mode and its low 12 bits the repeat
                    // count. The high byte is sign-extended, so a top nibble of 8 or more falls
                    // into the default mode. 80 20 03 07 writes 7 three times.
                    int escapeWord = (chunk[(index++)] << 8 | chunk[(index++)] & 0xFF);
                    int repeatCount = escapeWord & 0xFFF;
                    int repeatIndex = 0;
                    short repeatValue;
                    switch (escapeWord >> 12) {
                        // Mode 1 copies count raw big-endian shorts.
                        case 1:
                            while (repeatIndex++ < repeatCount) {
                                result[outIndex] = ((short) (chunk[(index++)] << 8));
                                result[(outIndex++)] |= chunk[(index++)] & 0xFF;
                            }
                            break;
                        case 2:
                            repeatValue = chunk[(index++)];
                            while (repeatIndex++ < repeatCount) {
                                result[(outIndex++)] = repeatValue;
                            }
                            break;
                        // Any other mode repeats one big-endian short count times.
                        default:
                            repeatValue = (short) (chunk[(index++)] << 8 | chunk[(index++)] & 0xFF);
                            while (repeatIndex++ < repeatCount) {
                                result[(outIndex++)] = repeatValue;
                            }
                    }
                }
            }
            header[1] = width;
            header[2] = height;
            header[3] = count;
            header[4] = (hasRowLengths != 0 ? 1 : 0);
        }
        return result;
    }

    /**
     * Builds one row per unit of width. With the flag set, the first width values are row lengths
     * and the rest is content. Without it, every row has height values. Rows are filled from the
     * last value backwards: lengths [1,2] with content a,b,c give [[a],[b,c]].
     */
    public static final short[][] decodeShortRows(String path, int index) {
        short[][] rows = (short[][]) null;
        short[] values;
        int[] header = {index, 0, 0, 0, 0};
        try {
            if ((values = decodeShorts(path, header)) != null) {
                int width = header[1];
                int height = header[2];
                int total = header[3];
                int hasRowLengths = header[4] == 1 ? 1 : 0;
                int contentStart = hasRowLengths != 0 ? width : 0;
                int lineLeft = 0;
                rows = new short[width][];
                int cursor = total;
                while (cursor > contentStart) {
                    if (lineLeft == 0) {
                        width--;
                        lineLeft = hasRowLengths != 0 ? values[width] : height;
                        rows[width] = new short[lineLeft];
                    }
                    if (lineLeft > 0) {
                        lineLeft--;
                        rows[width][lineLeft] = values[(--cursor)];
                    }
                }
                // Rows left when the content runs out get empty arrays. An exception prints a
                // message and returns whatever rows were already allocated, or null.
                while (width > 0) {
                    rows[(--width)] = new short[0];
                }
            }
        } catch (Exception e) {
            System.out.println("加载数据<" + path + ";" + index + ">失败");
        }
        return rows;
    }

    /**
     * Narrows every short to its low 8 bits, keeping the row shapes that decodeShortRows produced.
     */
    public static final byte[][] decodeByteRows(String path, int index) {
        byte[][] result = (byte[][]) null;
        short[][] rows;
        if ((rows = decodeShortRows(path, index)) != null) {
            int totalRows = rows.length;
            int rowLength = rows[0].length;
            result = new byte[totalRows][];
            int row = totalRows;
            while (--row >= 0) {
                int col = rows[row].length;
                result[row] = new byte[col];
                while (--col >= 0) {
                    result[row][col] = ((byte) rows[row][col]);
                }
            }
        }
        return result;
    }

    /**
     * Chunk layout: an image-count byte, then per image a stored-chunk count, then per stored
     * chunk a 2-byte length, a 1-byte type id, and the data plus 4 CRC bytes. Each chunk is
     * rebuilt with 12 extra bytes: 4 length bytes, 4 type bytes, the data and the CRC. A 13-byte
     * entry becomes 25 bytes and advances bytePos by 17 after its 3 header bytes.
     */
    public static final Image[] loadImages(String path, int index, int variant) {
        Image[] images = null;
        try {
            byte[] chunk;
            if ((chunk = readChunk(path, index)) != null) {
                int bytePos = 0;
                int paletteChunk = 0;
                int updatedRGB = 0;
                int imageCount = chunk[(bytePos++)] & 0xFF;
                images = new Image[imageCount];
                for (int img = 0; img < imageCount; img++) {
                    int chunkCount = chunk[(bytePos++)];
                    byte[][] chunks = new byte[chunkCount + 2][];
                    chunks[0] = pngChunkTypes[0];
                    chunks[(chunkCount + 1)] = pngChunkTypes[5];
                    for (int ci = 1; ci <= chunkCount; ci++) {
                        int dataLen = chunk[(bytePos++)] << 8 | chunk[(bytePos++)] & 0xFF;
                        int typeId;
                        // Type id 2 marks the chunk that the recolouring below edits.
                        if ((typeId = chunk[(bytePos++)]) == 2) {
                            paletteChunk = ci;
                        }
                        chunks[ci] = new byte[dataLen + 12];
                        chunks[ci][2] |= dataLen >>> 8;
                        chunks[ci][3] |= dataLen & 0xFF;
                        System.arraycopy(pngChunkTypes[typeId], 0, chunks[ci], 4, 4);
                        // chunk data followed by its 4-byte CRC
                        System.arraycopy(chunk, bytePos, chunks[ci], 8, dataLen + 4);
                        bytePos += dataLen + 4;
                    }
                    // Only runs for a positive variant and a table longer than 7 bytes.
                    if ((variant > 0) && (pixelTables[index].length > 7)) {
                        byte[] pixelTable = pixelTables[index];
                        byte[] buf = chunks[paletteChunk];
                        int at = 8;
                        int atEnd = buf.length - 4;
                        // the CRC-32 register after the chunk type "PLTE"
                        int checksum = -1269336406;
                        while (at < atEnd) {
                            // With N=2, variant 2 copies the triple that starts 6 bytes after the
                            // matched key, since mi already points past the key. Adding N*3 then
                            // lands on the next key.
                            for (int mi = 1; mi < pixelTable.length; mi += pixelTable[0] * 3) {
                                int match = (buf[at] == pixelTable[(mi++)]) &
                                        (buf[(at + 1)] == pixelTable[(mi++)]) &
                                        (buf[(at + 2)] == pixelTable[(mi++)]) ? 1 : 0;
                                if (match != 0) {
                                    System.arraycopy(pixelTable, mi + (variant - 1) * 3, buf, at, 3);
                                    break;
                                }
                            }
                            // Every palette byte goes through the CRC after any replacement, and
                            // at advances 3 per entry until it reaches the 4 CRC bytes.
                            int chunkRemaining = 3;
                            while (true) {
                                if (chunkRemaining-- <= 0) {
                                    break;
                                }
                                checksum = crc32Update(buf[(at++)], checksum);
                            }
                        }
                        // The complemented register is written big-endian over the last 4 bytes,
                        // where at now points.
                        checksum = ~checksum;
                        int shift = 24;
                        while (shift >= 0) {
                            buf[(at++)] = ((byte) (checksum >> shift));
                            shift -= 8;
                        }
                        updatedRGB++;
                    }
                    int totalLen = 0;
                    for (int tl = 0; tl < chunkCount + 2; tl++) {
                        totalLen += chunks[tl].length;
                    }
                    byte[] assembled = new byte[totalLen];
                    // the palette chunk index doubles as the write offset here
                    paletteChunk = 0;
                    for (int ai = 0; ai < chunkCount + 2; ai++) {
                        System.arraycopy(chunks[ai], 0, assembled, paletteChunk, chunks[ai].length);
                        paletteChunk += chunks[ai].length;
                    }
                    images[img] = Image.createImage(assembled, 0, totalLen);
                }
            }
        } catch (Exception e) {
            System.out.println("初始化图片数据错误");
        }
        return images;
    }

    /**
     * Folds one byte into a reflected CRC-32 register with eight unrolled shift and xor steps on
     * the polynomial 0xEDB88320. The caller supplies the starting register and complements the
     * final value.
     */
    static int crc32Update(byte value, int crc) {
        int tmpValue;
        int div = (tmpValue = crc ^ value & 0xFF) >>> 1;
        tmpValue = (tmpValue & 0x1) > 0 ? div ^ 0xEDB88320 : div;
        div = tmpValue >>> 1;
        tmpValue = (tmpValue & 0x1) > 0 ? div ^ 0xEDB88320 : div;
        div = tmpValue >>> 1;
        tmpValue = (tmpValue & 0x1) > 0 ? div ^ 0xEDB88320 : div;
        div = tmpValue >>> 1;
        tmpValue = (tmpValue & 0x1) > 0 ? div ^ 0xEDB88320 : div;
        div = tmpValue >>> 1;
        tmpValue = (tmpValue & 0x1) > 0 ? div ^ 0xEDB88320 : div;
        div = tmpValue >>> 1;
        tmpValue = (tmpValue & 0x1) > 0 ? div ^ 0xEDB88320 : div;
        div = tmpValue >>> 1;
        tmpValue = (tmpValue & 0x1) > 0 ? div ^ 0xEDB88320 : div;
        div = tmpValue >>> 1;
        tmpValue = (tmpValue & 0x1) > 0 ? div ^ 0xEDB88320 : div;
        return tmpValue;
    }
}
