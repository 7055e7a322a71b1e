import java.util.Hashtable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class Engine implements Runnable {

    public static final int[] levelSizes = {10, 20, 30};
    public static final int[] codes = {65578, 131115, 131116, 131117};
    public static long lastTick = -1;
    // per timer: elapsed time, next deadline, tag, initial length, repeat period (0 = one-shot)
    private static int[][] timers = new int[20][5];
    // true while the timer is held and does not advance
    private static boolean[] flags = new boolean[20];
    public static int itemCount;
    private static long elapsed;
    private static long currentTime;
    private static int counter;
    private static int phase;
    public static RecordStore recordStore;
    public static byte mode;
    public static byte flashAlpha;
    public static byte[] pageFlags = new byte[0x27];
    private static final String[] resourceFiles = {"/ani.res", "/snd.res", "/gfx.res", "/txtEN.res", "/fsm.res"};
    private static final int[] resourceTypes = {1, 1, 2, 2, 1};
    private static final long[] resourceOffsets = {0L, 9136L, 29585L, 7842L, 0L};
    private static final long[] resourceSizes = {0L, 9136L, 29585L, 7842L, 0L};
    private static int[] counters = new int[5];
    private static byte[][][] resourceFrames = new byte[5][][];
    private static int[][] resourceIndex = new int[5][];
    public static SegmentedResourceReader[] resources = new SegmentedResourceReader[5];
    public static int[] lengths = new int[5];
    public static int[] levelLimits = {23, 1, 62, 317, 1};
    public static int[] defaultLevels = {23, 2, 5, 10, 1};
    private static int[] bitmap;
    public static short cursor2;
    public static short tileHeight;
    public static short depth2;
    public static int frameCounter2;
    private static Image[] images;
    public static byte[][][] tileMaps;
    public static int[][] mapLayers;
    public static short[][][] spriteFrames;
    public static short[] entityPositions;
    public static short[] entityStates;
    public static boolean[][] flagMatrix;
    public static short currentPhase;
    public static short scrollY;
    private static byte[] buffer;
    public static byte[][] chunks;
    private static final byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
    private static final int[] lookupTable = new int[256];
    public static byte[] data;
    public static String[] labels;
    public static String[] names;
    public static int[] dataIndexes;
    public static int count;
    public static int index;
    public static int[] counts;
    public static int[] choices;
    public static byte[][] pageData;
    public static int pageCount;
    public static final int[] fontIds = {0, 0x1000000, 1, 0x1000001, 0x2000001, 0x3000001, 0x4000001, 2, 0x1000002, 3};
    public static final byte[] fontSlots = {0, 0, 1, 1, 1, 1, 1, 2, 2, 3};
    public static final byte[] bitmapData = {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    public static final byte[] dataTable = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -1, -1, -1};
    public static final int[] fontHeights = new int[5];
    public static final Hashtable[] caches = new Hashtable[5];
    private static byte[][][] frameBuffers = new byte[5][][];
    public static boolean dirty2 = false;
    public static byte hintIndex = 0;
    public static byte hintValue = 0;
    public static byte currentMode = 0;
    public static byte[] cellStates = new byte[3];
    public static int attackTables[][] = {
        {171, 161, 152, 143, 145},
        {174, 147, 148},
        {170, 166}
    };
    public static int[] bufferSizes = {164, 170, 165};
    public static boolean dirty4 = false;
    public static int currentLevel;
    public static int lineValue;
    public static short menuTarget;
    public static byte kind;
    public static int gold;
    public static short playerLevel;
    public static short cursor3;
    public static byte actionCode = -1;
    public static boolean hasBonus;
    public static boolean dialogOpen;
    public static int lastSize;
    public static int choice = -1;
    public static int animationFrame;
    public static int dialogIndex;
    public static int battleRound;
    public static boolean battleActive;
    public static int targetIndex = -1;
    public static short moveSpeed;
    public static short flags3;
    public static boolean backPressed;
    public static int softKeyMode;
    public static boolean animating;
    public static int lastSelected = -1;
    public static byte difficulty;
    public static int animTimer = 60;
    public static int column;
    public static int firstIndex;
    public static int menuCode = -1;
    public static int cursor;
    public static boolean canSkip = true;
    public static int gameTimer = 1;
    public static boolean compactLayout;
    public static boolean isLoaded = true;
    public static int[] inventory;
    public static int inventoryCount;
    private static int[] flags2 = new int[4];
    private static int[] queue = new int[30];
    private static int queueSize = 0;
    private static int frameTick = 0;
    public static UiWidget[][] cellGrid = new UiWidget[84][];
    public static int[] eventFlags = new int[84];
    private static int[][] animationTables;
    private static int[] animationStarts;
    private static UiWidget[][][] layers;
    private static int[][] cellIds;
    public static int saveDepth;
    public static short[] offsets;
    public static short[] limits;
    public static byte[] flipStates;
    public static short[] fallbacks;
    public static byte[] ids;
    public static short[] widths;
    public static short[] heights;
    public static byte[] alphas;
    public static short originX;
    public static short doneMask;
    public static short fadeMask;
    public static short activeMask;
    public static short boundsW;
    public static short boundsH;
    public static short lockMask;
    private static byte[] paletteA;
    private static byte[] cellCounts;
    private static byte[] paletteC;
    public static int activeCount;
    public static int expandedMask;
    public static long randomSeed;
    public static long endTime;
    public short state;
    public short lastKey;
    public short nextState;
    public short defaultState;
    public short nextSubState;
    public boolean dirty3 = false;
    public boolean flipped;
    public boolean active;
    public static GameCanvas activeScene = null;
    private static Engine instance = null;
    public static boolean dirty = false;
    public UiWidget topSprite;
    public UiWidget bottomSprite;
    public UiWidget current;
    public UiWidget rightSprite;
    public UiWidget[] items;
    public byte[] choiceBytes;
    public byte[] expectedBytes;
    public int keyLength;
    public byte[][] keyParts;
    public int index2 = 0;
    public static UiWidget focusItem = null;
    public static int focusIndex = 0;
    public UiWidget[] frameSprites;
    public byte[] frameData;
    public byte[] sceneData;
    public static byte currentLang;
    public int focusIndex2 = 0;
    public int selectedIndex = -1;
    private static int[] keyStates;
    private static int[] keyQueue;
    private static int[] keyReleased;
    private static int depth = -1;
    private static int frameCounter;
    public int[][] history = new int[8][];
    public byte pendingKey = -1;

    static {
        buildCrcTable();
        count = 0;
        index = 0;
        counts = new int[count];
        choices = new int[count];
        pageData = new byte[count][];
        pageCount = 0;
    }

    public static final void tickTimers() {
        elapsed = currentTime;
        currentTime = System.currentTimeMillis();
        if (lastTick > 0) {
            elapsed += lastTick;
        } else if (lastTick < 0) {
            elapsed = currentTime;
        }
        lastTick = 0;
        counter = (int)(currentTime - elapsed < 0 ? elapsed - currentTime : currentTime - elapsed);
        for (int i = 0; i < itemCount; i++) {
            if (timers[i][4] != 0 && counter > timers[i][4]) {
                phase = timers[i][4];
            } else {
                phase = counter;
            }
            if (timers[i][0] < 0 || flags[i]) continue;
            timers[i][0] += phase;
            if (timers[i][0] >= timers[i][1]) {
                if (0 != timers[i][4]) {
                    timers[i][1] += timers[i][4];
                } else {
                    timers[i][0] = -1;
                }
                enqueue((byte) timers[i][2]);
            }
        }
    }

    public static final void clearTimers() {
        for (int i = 0; i < 20; i++) {
            timers[i][0] = -1;
            flags[i] = true;
        }
    }

    public static final int allocateTimer(int length, int type, boolean isLooping) {
        int timerId = 0;
        int i;
        for (i = 0; i < itemCount; i++) {
            if (timers[i][0] >= 0) {
                continue;
            }
            timerId = i;
            break;
        }
        if (i == itemCount) {
            timerId = itemCount++;
        }
        if (isLooping) {
            startTimer(timerId, length, type, length);
        } else {
            startTimer(timerId, length, type, 0);
        }
        return timerId;
    }

    public static final int getTimerTag(int id) {
        if (id < 0) {
            return -1;
        }
        return timers[id][2];
    }

    public static final void startTimer(int id, int length, int type, int period) {
        if (id < 0) {
            return;
        }
        timers[id][0] = 0;
        timers[id][1] = length;
        timers[id][2] = type;
        timers[id][3] = length;
        timers[id][4] = period;
        flags[id] = true;
    }

    public static final void restartTimer(int id) {
        timers[id][1] = timers[id][3];
        timers[id][0] = 0;
    }

    public static final void rearmTimer(int id, boolean rearm) {
        if (rearm) {
            timers[id][1] = timers[id][3];
            timers[id][0] = 0;
            flags[id] = false;
        }
    }

    public static final void stopTimer(int id) {
        if (id < 0) {
            return;
        }
        timers[id][0] = -1;
        flags[id] = true;
    }

    public static final void stopAllTimers() {
        for (int i = 0; i < itemCount; i++) {
            timers[i][0] = -1;
        }
    }

    // -1000 applies to every timer
    public static final void pauseTimer(int id) {
        if (id == -1000) {
            for (int i = 0; i < itemCount; i++) {
                flags[i] = false;
            }
            return;
        }
        if (id < 0) {
            return;
        }
        flags[id] = false;
    }

    public static final void resumeTimer(int id) {
        if (id == -1000) {
            for (int i = 0; i < itemCount; i++) {
                flags[i] = true;
            }
            return;
        }
        if (id < 0) {
            return;
        }
        flags[id] = true;
    }

    public static final void suspendTimer(int id) {
        if (id == -1000) {
            for (int i = 0; i < itemCount; i++) {
                flags[i] = false;
            }
            return;
        }
        if (id < 0) {
            return;
        }
        flags[id] = false;
    }

    public static final int getHeldMask() {
        int mask = 0;
        for (int i = 0; i < itemCount; i++) {
            if (flags[i]) {
                mask = mask | 1 << i;
            }
        }
        return mask;
    }

    public static final void setTimerTag(int id, byte tag) {
        timers[id][2] = tag;
    }

    public static final byte[] stringToBytes(String string) {
        byte[] bytes = new byte[string.length()];
        for (int c = 0; c < bytes.length; c++) {
            bytes[c] = (byte)string.charAt(c);
        }
        return bytes;
    }

    public static final String bytesToString(byte[] bytes) {
        String result = "";
        for (int c = 0; c < bytes.length; c++) {
            result = new StringBuffer().append(result).append((char)(bytes[c] >= 0 ? bytes[c] : bytes[c] + 0x100)).toString();
        }
        return result;
    }

    public static final char byteToChar(byte b) {
        return (char)(b >= 0 ? b : 0x100 + b);
    }

    public static final byte[] charToBytes(char c) {
        return new byte[] {(byte)c};
    }

    public static final boolean bytesEqual(byte[] a, byte[] b) {
        int c;
        if ((c = a.length) - b.length != 0) {
            return false;
        }
        while (--c >= 0) {
            if (a[c] != b[c]) {
                return false;
            }
        }
        return true;
    }

    public static final byte[] sliceBytes(byte[] bytes, int start, int length) {
        if (length > bytes.length || start >= bytes.length) {
            return null;
        }
        byte[] result = new byte[length];
        System.arraycopy(bytes, start, result, 0, length);
        return result;
    }

    public static final byte[] copyRange(byte[] bytes, int start, int end) {
        if (start >= bytes.length || end > bytes.length || start >= end) {
            return null;
        }
        byte[] result = new byte[end - start];
        System.arraycopy(bytes, start, result, 0, end - start);
        return result;
    }

    public static final byte[] concatBytes(byte[] a, byte[] b) {
        if (a == null && b == null) {
            return null;
        }
        if (a == null) {
            byte[] result = new byte[b.length];
            System.arraycopy(b, 0, result, 0, b.length);
            return result;
        }
        if (b == null) {
            byte[] result = new byte[a.length];
            System.arraycopy(a, 0, result, 0, a.length);
            return result;
        }
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    public static final int indexOfBytes(byte[] haystack, byte[] needle) {
        if (needle.length > haystack.length) {
            return -1;
        }
        for (int i = 0; i < haystack.length - needle.length + 1; i++) {
            if (bytesEqual(sliceBytes(haystack, i, needle.length), needle)) {
                return i;
            }
        }
        return -1;
    }

    public static final int indexOfBytesFrom(byte[] haystack, byte[] needle, int offset) {
        if (needle.length > haystack.length || offset >= haystack.length) {
            return -1;
        }
        for (int i = offset; i < haystack.length - needle.length + 1; i++) {
            if (bytesEqual(sliceBytes(haystack, i, needle.length), needle)) {
                return i;
            }
        }
        return -1;
    }

    public static final int[] findAllBytes(byte[] haystack, byte[] needle) {
        int[] tmpResult = new int[haystack.length];
        int count = -1;
        for (int offset = 0; (offset = indexOfBytesFrom(haystack, needle, offset)) >= 0; offset += needle.length) {
            count++;
            tmpResult[count] = offset;
        }
        int[] result = new int[count + 1];
        for (int i = result.length; --i >= 0; result[i] = tmpResult[i]);
        return result;
    }

    public static final byte[] replaceBytes(byte[] source, byte[] search, byte[] replace) {
        if (source == null || search == null || replace == null || search.length == 0) {
            return source;
        }
        int counter = 0;
        int[] indexes = new int[source.length / search.length + 1];
        int indexCount = 0;
        for (int i = 0; i < source.length; i++) {
            if (source[i] == search[counter]) {
                counter++;
            } else {
                // restart the comparison one byte after where the partial match began
                i -= counter;
                counter = 0;
            }
            if (counter == search.length) {
                indexes[indexCount] = i - counter + 1 - indexCount * (search.length - replace.length);
                counter = 0;
                indexCount++;
            }
        }
        byte[] result = source;
        if (indexCount > 0) {
            result = new byte[source.length - indexCount * (search.length - replace.length)];
            indexes[indexCount] = result.length;
            int offset = 0;
            for (int i = 0; i < result.length; i++) {
                if (i - indexes[offset] == replace.length) {
                    offset++;
                }
                if (i - indexes[offset] >= replace.length || i - indexes[offset] < 0) {
                    result[i] = source[i + offset * (search.length - replace.length)];
                } else {
                    result[i] = replace[i - indexes[offset]];
                }
            }
        }
        return result;
    }

    public static final boolean isLowerAscii(char c) {
        if (c >= 'a' && c <= 'z') {
            return true;
        }
        return false;
    }

    public static final byte toUpperByte(byte b) {
        char c = (char)(b & 0xff);
        if (isLowerAscii(c) && c >= 'a' && c <= 'z') {
            return (byte)(c - 32);
        }
        switch (c) {
            case 225: {
                return -63;
            }
            case 233: {
                return -55;
            }
            case 250: {
                return -38;
            }
        }
        return b;
    }

    public static final boolean isAsciiLetter(byte b) {
        if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z') {
            return true;
        }
        return false;
    }

    public static final byte[] toUpperBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        byte[] result = new byte[bytes.length];
        for (int i = -1; ++i < bytes.length;) {
            result[i] = toUpperByte(bytes[i]);
        }
        return result;
    }

    public static final void resetSaveState() {
        flashAlpha = 1;
        for (int i = 0; i < pageFlags.length; i++) {
            pageFlags[i] = 0;
        }
    }

    public static final void openRecordStore() {
        try {
            recordStore = RecordStore.openRecordStore("AMAOfficeDares", true);
            if (recordStore.getNumRecords() < 1) {
                byte[] record = new byte[0x79];
                resetSaveState();
                packSaveState(record);
                recordStore.addRecord(record, 0, record.length);
            } else {
                loadRecordData();
            }
        } catch (Exception e) {
        }
    }

    public static final void loadRecordData() {
        try {
            int i = 0;
            byte[] record = recordStore.getRecord(1);
            flashAlpha = record[i++];
            for (int j = 0; j < pageFlags.length; j++) {
                pageFlags[j] = record[i++];
            }
            mode = record[i++];
            MidiPlayer.volumeIndex = mode;
        } catch (Exception e) {
        }
    }

    public static final void saveRecordData() {
        try {
            byte[] record = new byte[0x79];
            packSaveState(record);
            recordStore.setRecord(1, record, 0, record.length);
        } catch (Exception e) {
        }
    }

    private static final void packSaveState(byte[] record) {
        int i = 0;
        record[i++] = flashAlpha;
        for (int j = 0; j < pageFlags.length; j++) {
            record[i++] = pageFlags[j];
        }
        record[i++] = mode;
    }

    public static final void closeRecordStore() {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            }
            catch (RecordStoreNotOpenException e) {
            }
            catch (RecordStoreException e) {
            }
        }
    }

    public static final void loadResource(int file) {
        try {
            resources[file] = new SegmentedResourceReader(resourceFiles[file], resourceOffsets[file], resourceSizes[file], resourceTypes[file]);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        counters[file] = 0;
    }

    public static final void unloadResource(int file) {
        try {
            if (resources[file] != null) {
                resources[file].reset();
                resources[file] = null;
            }
        } catch (Exception e) {
        }
    }

    public static final byte[] getResourceEntry(byte file, int index) {
        if (resourceFrames[file] != null && resourceFrames[file][index] != null) {
            return resourceFrames[file][index];
        }
        boolean loaded = false;
        if (resources[file] == null) {
            loadResource(file);
            loaded = true;
        }
        if (resourceIndex[file] == null) {
            ensureLoaded(file);
        }
        setFrameIndex(file, -1);
        if (loaded) {
            unloadResource(file);
        }
        return resourceFrames[file][index];
    }

}
