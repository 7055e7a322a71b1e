import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Engine implements Runnable {

    public static final int[] tierValues = {10, 20, 30};
    public static long startTime = -1L;
    private static long savedTime;
    private static final int[] resourceModes = {1, 1, 2, 2, 1};
    private static final long[]  resourceOffsets    = {0L, 9136L, 29585L, 7842L, 0L};
    private static int[]         counters           = new int[5];
    public static SegmentedResourceReader[] resources = new SegmentedResourceReader[5];
    public static int[] resourceStates = new int[5];
    private static int[] bitmap;

    public static short         cursor2;
    public static short         tileHeight;
    public static short         depth2;
    public static int           frameCounter2;
    public static int[][] mapLayers;
    public static boolean[][] flagGrid;

    private static byte[]        buffer;
    public static byte[][] chunks;

    private static final byte[]  pngSignature       = new byte[] {  // standard header for a PNG file
                                                            (byte) 0x89, (byte) 0x50, (byte) 0x4e, (byte) 0x47,
                                                            (byte) 0x0d, (byte) 0x0a, (byte) 0x1a, (byte) 0x0a };
    private static final int[]   lookupTable        = new int[256];                                                               // CRC lookup table

    public static byte[] data;
    public static String[] names;
    public static String[] labels;
    public static int[] nameIds;
    public static int count;
    public static int index;
    public static int[] counts;
    public static int[] choices;
    public static byte[][] pageData;
    public static final int[] valueTable;
    public static final byte[] byteTable;
    public static final int[] indexTable;
    public static final Hashtable[] hashTables;
    private static byte[][][] chunkSets;
    public static byte mode;

    public static int           animationFrame;
    public static int scrollY;
    public static int cursor;
    public static UiWidget[][]         cellGrid;
    private static UiWidget[][][] cellGridSets;
    private static int[][] gridValues;
    public short         defaultState;
    public static GameCanvas activeScene;

    public static final int[] decodeRecord(short[] packed, int type) {
        int[] fields = null;
        switch (type) {
            case 0:
                fields = new int[6];
                fields[0] = readPackedBits(4, packed, 0);
                fields[1] = readPackedBits(10, packed, 4, true);
                fields[2] = readPackedBits(10, packed, 14, true);
                fields[3] = readPackedBits(10, packed, 24);
                fields[4] = readPackedBits(8, packed, 34, true);
                fields[5] = readPackedBits(6, packed, 42);
                break;
            case 1:
                fields = new int[7];
                fields[0] = readPackedBits(4, packed, 0);
                fields[1] = readPackedBits(10, packed, 4, true);
                fields[2] = readPackedBits(10, packed, 14, true);
                fields[3] = readPackedBits(10, packed, 24);
                fields[4] = readPackedBits(8, packed, 34, true);
                fields[5] = readPackedBits(8, packed, 42);
                fields[6] = readPackedBits(6, packed, 50);
                break;
            case 2:
                fields = new int[6];
                fields[0] = readPackedBits(4, packed, 0);
                fields[1] = readPackedBits(10, packed, 4, true);
                fields[2] = readPackedBits(10, packed, 14, true);
                fields[3] = readPackedBits(9, packed, 24);
                fields[4] = readPackedBits(9, packed, 33);
                fields[5] = readPackedBits(6, packed, 42);
                break;
            case 3:
                fields = new int[8];
                fields[0] = readPackedBits(4, packed, 0);
                fields[1] = readPackedBits(10, packed, 4, true);
                fields[2] = readPackedBits(10, packed, 14, true);
                fields[3] = readPackedBits(9, packed, 24);
                fields[4] = readPackedBits(9, packed, 33);
                fields[5] = readPackedBits(5, packed, 42);
                fields[6] = readPackedBits(3, packed, 47);
                fields[7] = readPackedBits(6, packed, 50);
                break;
            case 4:
                fields = new int[6];
                fields[0] = readPackedBits(4, packed, 0);
                fields[1] = readPackedBits(10, packed, 4, true);
                fields[2] = readPackedBits(10, packed, 14, true);
                fields[3] = readPackedBits(10, packed, 24);
                fields[4] = readPackedBits(8, packed, 34, true);
                fields[5] = readPackedBits(6, packed, 42);
                break;
            case 5:
                fields = new int[9];
                fields[0] = readPackedBits(4, packed, 0);
                fields[1] = readPackedBits(10, packed, 4, true);
                fields[2] = readPackedBits(10, packed, 14, true);
                fields[3] = readPackedBits(9, packed, 24);
                fields[4] = readPackedBits(9, packed, 33);
                fields[5] = readPackedBits(4, packed, 42);
                fields[6] = readPackedBits(4, packed, 46);
                fields[7] = readPackedBits(8, packed, 50);
                fields[8] = readPackedBits(6, packed, 58);
                break;
            case 7:
                fields = new int[8];
                fields[0] = readPackedBits(4, packed, 0);
                fields[1] = readPackedBits(9, packed, 4, true);
                fields[2] = readPackedBits(9, packed, 13, true);
                fields[3] = readPackedBits(9, packed, 22);
                fields[4] = readPackedBits(7, packed, 31, true);
                fields[5] = readPackedBits(8, packed, 38);
                fields[6] = readPackedBits(4, packed, 46);
                fields[7] = readPackedBits(6, packed, 50);
                break;
            default:
                break;
        }
        return fields;
    }

    public static final void clearState() {

        prepareUnload(2);
        setResourceState((byte) 2, -1);
        unloadResource(2);
        System.gc();
    }

    public static final void readRawData() {

        loadResource(4);
        try {
            short index = (short) (resources[4].readByte() | (resources[4].readByte() << 8));
            buffer = new byte[index];
            resources[4].readAt(-1L, buffer);
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        unloadResource(4);
    }

    public static final void splitChunks() {

        int offset = 0;
        short count = readShort(buffer, offset);
        offset += 2;
        chunks = new byte[count][];
        for (short chunkIndex = 0; chunkIndex < count; chunkIndex++) {
            int pos = offset;
            int fieldsLength = 0;
            byte size;
            if (((size = buffer[offset++]) & 128) != 0) {
                offset += 2;
            }
            if ((size & 1) != 0) {
                byte listLength = buffer[offset++];
                offset += listLength;
            }
            if ((size & 2) != 0) {
                short key;
                offset += (key = readShort(buffer, offset)) * 3;
                offset += 2;
            }
            chunks[chunkIndex] = new byte[fieldsLength = offset - pos];
            System.arraycopy(buffer, pos, chunks[chunkIndex], 0, fieldsLength);
        }
        buffer = null;
        System.gc();
    }

    public static final short[] readChunkValues(int row, int col) {

        short header = (short) chunks[row][0];
        if (col == 2) {
            return new short[] { header };
        }
        int offset = 1;
        if ((header & 128) != 0) {
            if (col == 3) {
                short[] parent = new short[1];
                parent[0] = readShort(chunks[row], 1);
                return parent;
            }
            offset += 2;
        }
        if ((header & 1) != 0) {
            byte count = chunks[row][offset++];
            if (col == 0) {
                short[] results = new short[count];
                for (int j = 0; j < count; j++) {
                    results[j] = (short) ((chunks[row])[j + offset]);
                }
                return results;
            }
            offset += count;
        }
        if ((header & 2) != 0) {
            short value = readShort(chunks[row], offset);
            offset += 2;
            if (col == 1) {
                short[] values = new short[value];
                for (int k = 0; k < value; k++) {
                    values[k] = readShort(chunks[row], offset + (3 * k));
                    byte layer;
                    if ((layer = (chunks[row])[offset + (3 * k) + 2]) > 0) {
                        values[k] = (short) mapLayers[values[k]][layer];
                    }
                }
                return values;
            }
        }

        return new short[] {};
    }

    public static final boolean pruneNodes(short row) {

        boolean reached = false;
        int m = 0;
        short[] header = readChunkValues(row, 2);
        try {
            if ((header[0] & 4) != 0)
                m = 1;
            for (int j = 0; j < bitmap.length; j++)
                bitmap[j] = 0;
            short[] values = readChunkValues(0, 1);
            for (int j = 0; j < values.length; j++) {
                bitmap[values[j] >> 5] |= 1 << (values[j] & 31);
            }
            values = readChunkValues(row, 1);
            for (int j = 0; j < values.length; j++) {
                bitmap[values[j] >> 5] |= 1 << (values[j] & 31);
            }
            // walk up the parent chain and mark each ancestor's entries too
            for (short[] parent = readChunkValues(row, 3); parent.length > 0; parent = readChunkValues(parent[0], 3)) {
                values = readChunkValues(parent[0], 1);
                for (int j = 0; j < values.length; j++) {
                    bitmap[values[j] >> 5] |= 1 << (values[j] & 31);
                }
            }
            for (int j = 0; j < frameCounter2; j++)
                if (m == 0 && isProtected(j) == true && (bitmap[j >> 5] & (1 << (j & 31))) == 0) {
                     freeIndex(j);
                }
                else if (reached == false && !isProtected(j) && (bitmap[j >> 5] & (1 << (j & 31))) != 0) {
                     reached = true;
                }
        } catch (Exception exception) {
            exception.toString();
        }

        return reached;
    }

    public static final void countRemovable() {

        cursor2 = 0;
        tileHeight = 0;
        depth2 = 0;
        for (int a = 0; a < frameCounter2; a++) {
            if ((bitmap[a >> 5] & (1 << (a & 31))) != 0) {
                if (!isProtected(a)) {
                    depth2++;
                } else {
                    bitmap[a >> 5] &= ~(1 << (a & 31));
                }
            }
        }
        loadResource(2);
    }

    public static final boolean advance() {

        if (tileHeight == depth2) {
            return false;
        }
        for (; (bitmap[cursor2 >> 5] & (1 << (cursor2 & 31))) == 0; cursor2++)
            ;
        if (!isProtected(cursor2)) {
            visitIndex(cursor2);
        }
        cursor2++;
        tileHeight++;
        return true;
    }

    public static final void buildCrcTable() {

        for (int i, j, crc = 0; crc < lookupTable.length; crc++) {
            j = crc;
            for (byte index = 0; index < 8; index++) {
                boolean needXor = (j & 1) == 1;
                i = j >> 1;
                j = i & 2147483647;
                if (needXor) {
                    j ^= -306674912;
                }
            }
            lookupTable[crc] = j;
        }
    }

    public static final boolean isSpecialFirst(byte[] bytes) {

        if ((bytes[0] & 2) != 0)
            return true;
        return false;
    }

    public static final boolean isFlagSetAt(byte[] bytes, int startOffset) {

        if ((bytes[startOffset + 0] & 2) != 0)
            return true;
        return false;
    }

    public static final byte[][] readEntries(byte[] bytes, int offset, int length) {

        if (!isFlagSetAt(bytes, offset)) {
            return null;
        }
        offset = findChunkOffset(bytes, offset, length, 1) + 4;
        byte[][] first;
        byte index;
        first = new byte[index = bytes[offset++]][];
        for (int i = 0; i < index; i++) {
            int recordLength;
            recordLength = 4 + (8 * bytes[offset]);
            first[i] = new byte[recordLength];
            for (int k = offset; k < offset + recordLength; k++) {
                (first[i])[k - offset] = bytes[k];
            }
            offset += recordLength;
        }
        return first;
    }

    public static final int mapTransform(int transform) {
        switch (transform) {
            case 3:
                return 0;
            case 1:
                return 1;
            case 11:
                return 2;
            case 9:
                return 3;
            case 12:
                return 4;
            case 4:
                return 6;
            case 14:
                return 5;
            case 6:
                return 7;
        }

        return 0;
    }

    public static final int readWidth(byte[] bytes) {

        return ((bytes[1] & 255) << 4 | (bytes[2] & 240) >> 4);
    }

    public static final int readHeight(byte[] bytes) {

        return ((bytes[2] & 15) << 8 | bytes[3] & 255);
    }

    public static final int readCount(byte[] bytes) {

        return bytes[0];
    }

    public static final void drawFrames(Graphics g, Image image, byte[] graphics, int x, int y) {

        int count = readCount(graphics);
        int offset = 4 * 8;
        int flip = 0;
        for (int i = 0; i < count; i++) {
            int clipX = readBits(10, graphics, offset, true);
            offset += 10;
            int clipY = readBits(10, graphics, offset, true);
            offset += 10;
            int clipX2 = readBits(10, graphics, offset, true);
            offset += 10;
            int clipY2 = readBits(10, graphics, offset, true);
            offset += 10;
            int posX = readBits(10, graphics, offset, true);
            offset += 10;
            int posY = readBits(10, graphics, offset, true);
            offset += 10;
            flip = readBits(4, graphics, offset);
            offset += 4;
            g.drawRegion(image, clipX, clipY, clipX2 - clipX + 1, clipY2 - clipY + 1, mapTransform(flip), x + posX, y + posY,
                    20);
        }
    }

    public static final boolean hasExtendedFlag(byte[] bytes) {

        if ((bytes[0] & 64) != 0)
            return true;
        return false;
    }

    public static final byte[] extractChunk(byte[] bytes, int offset, int num) {

        offset = findChunkOffset(bytes, offset, num, 6);
        byte[] arr = new byte[num = readInt(bytes, offset, true)];
        System.arraycopy(bytes, offset + 4, arr, 0, num);
        return arr;
    }

    public static final Image createImage(byte[] bytes, int offset, int length, int size) {
        return createImageAt(bytes, offset, length, size, 0);
    }

    public static final Image createImageAt(byte[] bytes, int offset, int length, int size, int i) {

        byte[] png;
        Image image = null;

        if ((png = buildPngBytes(bytes, offset, length, size)) != null) {
            try {
                image = Image.createImage(png, 0, png.length);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        return image;
    }

    // Rebuilds a PNG file from the packed form, keeping only the selected palette.
    public static final byte[] buildPngBytes(byte[] bytes, int offset, int length, int chunkType) {

        int readPos = offset;
        int idx = 0;
        int currentChunkType = 0;
        int typeCounter = 0;
        int indexer = -1;
        int chunkSize = 5;
        int state;
        int chunkIndex;

        if (((state = bytes[readPos++] & 255) & 8) != 0) {
            chunkIndex = bytes[readPos++] & 255;
            chunkSize++;
        } else {
            chunkIndex = 1;
            chunkType = 0;
        }

        int width = (bytes[readPos++] & 255) << 8 | bytes[readPos++] & 255;
        int height = (bytes[readPos++] & 255) << 8 | bytes[readPos++] & 255;

        // source size without its header, plus signature, IHDR and IEND (8 + 25 + 12)
        int nTypeLength = length - chunkSize + 45;
        int position = offset + chunkSize;
        int bitIndex = 0;
        int temp = 0;
        int end = offset + length;
        while (position < end) {
            if ((state & (1 << bitIndex)) != 0) {
                int chunkLength = readInt(bytes, position, true);
                if (bitIndex == 4 || bitIndex == 5 || ((bitIndex == 2 || bitIndex == 3) && temp == chunkType)) {
                    nTypeLength = nTypeLength + 8;
                } else
                    nTypeLength = (nTypeLength - chunkLength) - 4;
                position = (position + chunkLength) + 4;
                if (bitIndex == 2 || bitIndex == 3)
                    temp++;
            }
            if (bitIndex == 3 && temp != chunkIndex)
                continue;
            bitIndex++;
        }

        byte[] result = new byte[nTypeLength];

        while (readPos < end) {
            boolean skipLoop = false;
            int chunkLength;

            if (idx == 0) {
                chunkLength = 13;
                System.arraycopy(pngSignature, 0, result, 0, pngSignature.length);
                idx += pngSignature.length;
                System.arraycopy(intToBytes(13), 0, result, idx, 4);
                System.arraycopy(intToBytes(1229472850), 0, result, idx + 4, 4); // IHDR
                System.arraycopy(intToBytes(width), 0, result, idx + 8, 4);
                System.arraycopy(intToBytes(height), 0, result, idx + 12, 4);
                idx += 16;

                result[idx + 0] = (byte) 8;
                result[idx + 1] = (byte) 3;
                result[idx + 2] = (byte) 0;
                result[idx + 3] = (byte) 0;
                result[idx + 4] = (byte) 0;
                idx += 5;
            } else {
                if (indexer != 3 || typeCounter == chunkIndex) {
                    indexer++;
                    for (; (state & (1 << indexer)) == 0; indexer++) ;
                }

                chunkLength = readInt(bytes, readPos, true);
                if (indexer == 0) {
                    currentChunkType = 1716473428;
                    skipLoop = true;
                } else if (indexer == 6) {
                    currentChunkType = 1632452934;
                    skipLoop = true;
                } else if (indexer == 1) {
                    currentChunkType = 1632452947;
                    skipLoop = true;
                } else if (indexer != 2 && indexer != 3) {
                    if (indexer == 4)
                        currentChunkType = 1951551059; // tRNS
                    else if (indexer == 5)
                        currentChunkType = 1229209940; // IDAT
                } else {
                    currentChunkType = 1347179589; // PLTE
                    if (chunkType != typeCounter) {
                        skipLoop = true;
                    }
                    typeCounter++;
                }
                if (!skipLoop) {
                    System.arraycopy(bytes, readPos, result, idx, 4);
                    readPos += 4;
                    System.arraycopy(intToBytes(currentChunkType), 0, result, idx + 4, 4);
                    idx += 8;
                    System.arraycopy(bytes, readPos, result, idx, chunkLength);
                    idx += chunkLength;
                    readPos += chunkLength;
                } else {
                    readPos += 4 + chunkLength;
                }
            }
            if (!skipLoop) {
                System.arraycopy(intToBytes(crc32(result, chunkLength + 4, idx - chunkLength - 4)), 0, result, idx, 4);
                idx += 4;
            }
        }

        System.arraycopy(intToBytes(0), 0, result, idx + 0, 4);
        System.arraycopy(intToBytes(1229278788), 0, result, idx + 4, 4); // IEND
        System.arraycopy(intToBytes(-1371381630), 0, result, idx + 8, 4);

        idx += 12;

        if (idx != result.length) {
            return null;
        }

        return result;
    }

    public static final int readFrameIndex(byte[] bytes, int offset) {

        int z = 0;
        if ((bytes[offset] & 255 & 8) != 0)
            z++;
        z++;
        return (bytes[offset + z++] & 255) << 8 | bytes[offset + z] & 255;
    }

    public static final int readFrameIndexAt(byte[] bytes, int offset) {

        int z = 2;
        if ((bytes[offset] & 255 & 8) != 0)
            z++;
        z++;
        return (bytes[offset + z++] & 255) << 8 | bytes[offset + z] & 255;
    }

    private static final int findChunkOffset(byte[] bytes, int startOffset, int length, int targetChunkType) {

        int offset = startOffset + 5;
        int flags;
        int maxChunks;
        if (((flags = bytes[startOffset] & 255) & 8) != 0) {
            maxChunks = bytes[startOffset + 1] & 255;
            offset++;
        } else {
            maxChunks = 1;
        }
        int bitIndex = 0;
        int nextChunkIndex = 0;
        int endOffset = startOffset + length;
        while (offset < endOffset) {
            if ((flags & (1 << bitIndex)) != 0) {
                if (bitIndex == targetChunkType)
                    return offset;
                offset += readInt(bytes, offset, true) + 4;
                if (bitIndex == 2 || bitIndex == 3)
                    nextChunkIndex++;
            }
            if (bitIndex == 3 && nextChunkIndex != maxChunks)
                continue;
            bitIndex++;
        }
        return -1;
    }

    public static final int crc32(byte[] buffer, int length, int offset) {

        int crc = -1;
        for (int k = offset, stop = length + k; k < stop;) {
            int index = (crc ^ buffer[k]) & 0xff;
            crc = crc >> 8 & 0xffffff ^ lookupTable[index];
            k++;
        }
        return ~crc;
    }

    public static final void clearNames() {

        names = null;
        labels = null;
        nameIds = null;
        data = null;
    }

    public static final void resetTables() {

        count = 0;
        index = 0;
        choices = new int[count];
        pageData = new byte[count][];
        counts = new int[count];
    }

    public static final void sortByKey() {

        int index = 0;
        index = counts.length;
        do {
            int temp;
            byte ternary;
            boolean needSwap = false;
            index--;
            for (temp = 0; temp <= index - 1; temp++) {
                if (counts[temp] < counts[temp + 1]) {
                    int tempValue = counts[temp];
                    byte[] tempArray = pageData[temp];
                    int c = choices[temp];
                    counts[temp] = counts[temp + 1];
                    pageData[temp] = pageData[temp + 1];
                    choices[temp] = choices[temp + 1];
                    counts[temp + 1] = tempValue;
                    pageData[temp + 1] = tempArray;
                    choices[temp + 1] = c;
                    needSwap = true;
                }
            }
            ternary = (byte) (!needSwap ? 0 : 1);
        } while (ternary != 0);
    }

    public static final int[] rankKeys(int n) {

        int index = 1;
        int[] positions;
        positions = new int[n];
        for (int j = 0; j < n; j++) {
            if (counts[0] == counts[j]) {
                positions[j] = 1;
                cursor = j + 1;
            } else {
                index++;
                positions[j] = index;
            }
        }
        return positions;
    }
}
