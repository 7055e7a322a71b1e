/*
 * Runs a menu-driven game of word puzzles and a multi-player dare round on the MIDP platform. A
 * single Engine instance loops in run(): it advances millisecond timers, turns timer expiries and
 * input into numbered flags on a small event queue, and lets processState react to the flags of
 * the current state. A state switch is requested through flag 45 and may first pass through a
 * loader state, which streams the images the state needs out of packed resource files and rebuilds
 * PNG data from them. Screens are built from animated layout channels whose frames are decoded
 * into UiWidget sprites, and per-layout hooks then fill in texts, pictures and markers. Dialogs
 * and menus are pushed as levels that snapshot and later restore flags, listeners, held channels
 * and timers, and progress is kept in one record-store record.
 */
import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class Engine implements Runnable {


    /**
     * Points a dare is worth at each of the three difficulty levels; state 21 copies one into
     * darePoints using the chosen level index.
     */
    public static final int[] levelPoints = {10, 20, 30};
    /**
     * Image ids of the four player pictures, indexed by the values stored in playerPictures and
     * drawn beside the names on the ranking screen.
     */
    public static final int[] pictureImages = {65578, 131115, 131116, 131117};
    /**
     * Milliseconds spent hidden, consumed by the next tickTimers call. A positive value is taken
     * off that tick's delta, and the starting -1 makes the first tick measure zero time.
     */
    public static long hiddenTime = -1;
    // per timer: elapsed time, next deadline, tag, initial length, repeat period (0 = one-shot)
    private static int[][] timers = new int[20][5];
    // true while the timer is held and does not advance
    private static boolean[] timerHeld = new boolean[20];
    /**
     * Number of timer slots handed out so far. Slots below it are reused once stopped (elapsed
     * -1), and the tick loop never looks at slots above it.
     */
    public static int timerCount;
    private static long previousTime;
    private static long currentTime;
    /**
     * Milliseconds between the last two ticks; timerStep is this value capped for each timer at
     * that timer's repeat period.
     */
    private static int tickDelta;
    private static int timerStep;
    public static RecordStore recordStore;
    /**
     * Sound on/off choice; it is persisted in the save record and copied into
     * MidiPlayer.volumeIndex on load.
     */
    public static byte soundSetting;
    /**
     * Index of the next sentence puzzle to play, persisted as the first byte of the save record.
     */
    public static byte nextSentence;
    /**
     * One byte for each of the 39 word puzzles, non-zero once that word is solved; persisted right
     * after nextSentence.
     */
    public static byte[] solvedWords = new byte[0x27];
    /**
     * Resource files, indexed by the file numbers used throughout: 0 layouts, 1 music, 2 images, 3
     * texts, 4 state table.
     */
    private static final String[] resourceFiles = {"/ani.res", "/snd.res", "/gfx.res", "/txtEN.res", "/fsm.res"};
    /**
     * Segment layout handed to SegmentedResourceReader for each file; these three arrays are
     * indexed like resourceFiles.
     */
    private static final int[] segmentCounts = {1, 1, 2, 2, 1};
    private static final long[] segmentSizes = {0L, 9136L, 29585L, 7842L, 0L};
    private static final long[] lastSegmentSizes = {0L, 9136L, 29585L, 7842L, 0L};
    /**
     * Byte position each file's reader is known to be at, so seekResource can skip repositioning
     * when the reader already sits at the wanted offset.
     */
    private static int[] readPositions = new int[5];
    /**
     * Cached raw entries of each file, filled by loadChunks; image entries are dropped again as
     * soon as they are decoded.
     */
    private static byte[][][] resourceEntries = new byte[5][][];
    /**
     * Absolute start offset of each entry of each file; the last value marks the end of the final
     * entry. The table is set to null after a full load to free it.
     */
    private static int[][] entryOffsets = new int[5][];
    public static SegmentedResourceReader[] resources = new SegmentedResourceReader[5];
    /**
     * Incremental loading cursor of each file, advanced by advanceResource.
     */
    public static int[] loadProgress = new int[5];
    /**
     * Entry counts per file, used by the incremental loader.
     */
    public static int[] entryTotals = {23, 1, 62, 317, 1};
    /**
     * How many entries one advanceResource call processes for each file.
     */
    public static int[] entriesPerStep = {23, 2, 5, 10, 1};
    /**
     * Bit set over image ids: bit id % 32 of word id / 32 marks an image the target state needs.
     */
    private static int[] neededImages;
    /**
     * Scan position, number done and number to do for loadNextImage, which loads one image per
     * pass.
     */
    public static short nextImage;
    public static short imagesLoaded;
    public static short imagesToLoad;
    /**
     * 62 base images plus one id for each extra palette variant, fixed by initImageArrays.
     */
    public static int imageCount;
    private static Image[] images;
    /**
     * Frame table records read from each image's packed data, or null when it has none; a variant
     * shares its base image's table.
     */
    public static byte[][][] imageFrames;
    /**
     * For each of the 62 base images that has several palettes, the image id assigned to each
     * palette index. Index 0 stays 0 because palette 0 is the base image itself.
     */
    public static int[][] paletteVariants;
    /**
     * Decoded layouts. [layout][frame] holds the 3-byte frame header followed by the element
     * bytes, one byte per short.
     */
    public static short[][][] layoutFrames;
    /**
     * Element records shared between layouts, concatenated; layout frames refer to them by
     * ordinal.
     */
    public static short[] sharedRecords;
    /**
     * Byte size of an element record, by its 4-bit kind.
     */
    public static short[] recordSizes;
    /**
     * Per image, the frames that layouts reference. Slot 0 stands for the whole image (frame -1)
     * and slot n + 1 for frame n.
     */
    public static boolean[][] usedImageFrames;
    /**
     * The startup loader keeps calling advanceResource on file 1 until currentPhase equals
     * scrollY.
     */
    public static short currentPhase;
    public static short scrollY;
    private static byte[] stateTableBytes;
    /**
     * State table entries, one byte chunk per state id, cut out by splitChunks.
     */
    public static byte[][] stateChunks;
    /**
     * The eight bytes every PNG file starts with.
     */
    private static final byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
    /**
     * Lookup table for crc32, built once in the static initializer.
     */
    private static final int[] crcTable = new int[256];
    /**
     * Solved flags read by the word list. When the word lists are built this is set to the same
     * array as solvedWords.
     */
    public static byte[] wordSolved;
    /**
     * Scrambled label, answer and explanation text id of each of the 39 words. These stay null
     * until the word list is first entered, and become null again after clearNames.
     */
    public static String[] scrambledWords;
    public static String[] anagramWords;
    public static int[] wordExplanations;
    public static int playerCount;
    public static int playerIndex;
    /**
     * Per-player score, picture index and name, kept in parallel so sortByScore moves them
     * together.
     */
    public static int[] playerScores;
    public static int[] playerPictures;
    public static byte[][] playerNames;
    /**
     * Current round of the dare game, counted from 1 to 3.
     */
    public static int roundNumber;
    /**
     * Image id drawn for each font index. Fonts sharing a base image differ only in the palette
     * variant held in the top byte.
     */
    public static final int[] fontIds = {0, 0x1000000, 1, 0x1000001, 0x2000001, 0x3000001, 0x4000001, 2, 0x1000002, 3};
    /**
     * Glyph table slot of each font index. Fonts with the same slot share glyph metrics and part
     * layout, so glyphs are parsed once per slot.
     */
    public static final byte[] fontSlots = {0, 0, 1, 1, 1, 1, 1, 2, 2, 3};
    /**
     * Space advance and extra spacing per glyph. These are indexed by the font index directly, not
     * by slot.
     */
    public static final byte[] spaceWidths = {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    public static final byte[] letterSpacing = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -1, -1, -1};
    /**
     * Per glyph slot: the line height, the map from character to glyph index, and the glyph
     * records (part count, width, two bearings, then 5 bytes per part).
     */
    public static final int[] fontHeights = new int[5];
    public static final Hashtable[] glyphIndexes = new Hashtable[5];
    private static byte[][][] glyphData = new byte[5][][];
    /**
     * When set, run() retries the current track on each pass until MidiPlayer reports it playing.
     */
    public static boolean musicRetryPending = false;
    public static byte menuId = 0;
    public static byte menuSelection = 0;
    public static byte gameMenuSelection = 0;
    /**
     * Last selection of each menu id, restored when that menu is entered again.
     */
    public static byte[] savedMenuSelections = new byte[3];
    /**
     * Text ids of the entries of the main menu (menuId 0), the play menu (1) and the options menu
     * (2); processState also uses the selected id to choose the action.
     */
    public static int menuEntries[][] = {
        {171, 161, 152, 143, 145},
        {174, 147, 148},
        {170, 166}
    };
    /**
     * Text ids of the in-game menu entries; the selected id picks the action.
     */
    public static int[] gameMenuEntries = {164, 170, 165};
    public static boolean loading = false;
    public static int infoText;
    public static int infoTitle;
    public static short infoBackState;
    public static byte infoKind;
    public static int infoTrack;
    public static short dialogFromState;
    public static short dialogReturnState;
    public static byte dialogKind = -1;
    public static boolean dialogAutoClose;
    public static boolean dialogOpen;
    public static int dialogText;
    /**
     * Timer of an auto-closing dialog, or -1 when there is none; its tag 68 closes the dialog in
     * processState.
     */
    public static int dialogTimer = -1;
    public static int animationFrame;
    public static int dialogLeftLabel;
    public static int dialogRightLabel;
    public static boolean dialogJustClosed;
    public static int targetIndex = -1;
    public static short pausedState;
    public static short gameMenuReturnState;
    public static boolean menuPending;
    public static int pendingMenu;
    public static boolean closeAllPopups;
    public static int lastSelected = -1;
    public static byte soundFromState;
    /**
     * Text id shown on the dare card; choosing a level sets it somewhere in the range 60 to 104.
     */
    public static int dareText = 60;
    /**
     * listRow is the visible row of the cursor (0 to 7) and listSelection the index of the
     * selected item in the whole list; row r shows item listSelection - listRow + r.
     */
    public static int listRow;
    public static int listSelection;
    /**
     * Text id that decides what the card state 24 shows and what selecting it does next; 149 shows
     * the ranking.
     */
    public static int cardText = -1;
    /**
     * Number of players tied for the top score, set by rankPlaces.
     */
    public static int winnerCount;
    public static boolean rateTipPending = true;
    public static int gameTimer = 1;
    /**
     * compactLayout raises the length a word needs to be movable from 4 to 5 letters.
     */
    public static boolean compactLayout;
    public static boolean isLoaded = true;
    /**
     * For each main menu entry, the index of its picture among the layout's image widgets.
     */
    public static int[] menuPictures;
    public static int pictureShiftFrom;
    /**
     * 128 event flags held as a bit set; cleared at the end of each handled pass of run().
     */
    private static int[] flagBits = new int[4];
    /**
     * Flags in the order they were raised, with no duplicates and at most 30 entries.
     */
    private static int[] eventQueue = new int[30];
    private static int queueSize = 0;
    private static int queueReadPos = 0;
    /**
     * Widgets registered for each flag number; saved and restored together with the flags when
     * levels are pushed and popped.
     */
    public static UiWidget[][] listeners = new UiWidget[84][];
    public static int[] listenerCounts = new int[84];
    /**
     * Snapshot stack used by saveState and restoreState, at most eight deep.
     */
    private static int[][] savedQueues;
    private static int[] savedQueueSizes;
    private static UiWidget[][][] savedListeners;
    private static int[][] savedFlagBits;
    public static int saveDepth;
    /**
     * Per-channel animation state for up to 15 channels: current frame, frame count, frame timer
     * id (-10 for none), loop-back frame (-10 to stop at the end), layout id (-10 for a free
     * channel), position offset and frame step.
     */
    public static short[] currentFrames;
    public static short[] frameCounts;
    public static byte[] frameTimers;
    public static short[] loopFrames;
    public static byte[] layoutIds;
    public static short[] xOffsets;
    public static short[] yOffsets;
    public static byte[] frameSteps;
    /**
     * One bit per channel: plays backwards, held, reached its end, in use, frame timer running,
     * hidden, blocks input while playing.
     */
    public static short reverseMask;
    public static short heldMask;
    public static short finishedMask;
    public static short activeMask;
    public static short runningMask;
    public static short hiddenMask;
    public static short lockMask;
    /**
     * For each widget kind, the layer positions of the widgets the last updateChannel call built.
     * Element 0 holds the count and the entries start at 1.
     */
    private static byte[] textSlots;
    private static byte[] imageSlots;
    private static byte[] rectSlots;
    public static int activeCount;
    /**
     * One bit per channel; all active channels have their bit set while updateChannel rebuilds a
     * channel.
     */
    public static int expandedMask;
    /**
     * Seed and 48-bit mask of the generator; seedRandom sets both.
     */
    public static long randomSeed;
    public static long randomMask;
    /**
     * Current, previous, pending and final target state. interimState is the loader state (2 or 3)
     * to pass through first, or 1 for none.
     */
    public short state;
    public short previousState;
    public short nextState;
    public short targetState;
    public short interimState;
    /**
     * True while a loader state is active, so run() keeps calling processState even when no events
     * arrive.
     */
    public boolean inInterimState = false;
    /**
     * Whether the next switch runs the state entry steps: refreshStateFlags, addStateLayouts and
     * enterState.
     */
    public boolean runStateEntry;
    /**
     * Whether the next switch first tears down the current popup through closePopup.
     */
    public boolean closeOnSwitch;
    public static GameCanvas activeScene = null;
    private static Engine instance = null;
    public static boolean startupLoaded = false;
    /**
     * Arrow, track and thumb widgets of the list layout's scroll bar, looked up by findScrollBar.
     */
    public UiWidget scrollUpArrow;
    public UiWidget scrollDownArrow;
    public UiWidget scrollTrack;
    public UiWidget scrollThumb;
    /**
     * Anagram puzzle data: one tile per letter, the scrambled and the expected bytes, the
     * explanation text id shown once solved, and the single-letter texts the tiles were built
     * from.
     */
    public UiWidget[] letterTiles;
    public byte[] scrambledWord;
    public byte[] expectedBytes;
    public int wordExplanation;
    public byte[][] letters;
    public int selection = 0;
    public static UiWidget nameField = null;
    public static int darePoints = 0;
    /**
     * Sentence puzzle data: one tile per word, the word index currently at each movable position,
     * and the indices of the words that may move.
     */
    public UiWidget[] wordTiles;
    public byte[] wordOrder;
    public byte[] movableWords;
    public static byte sentenceId;
    /**
     * Cursor position among the movable tiles, and the position picked for a swap (-1 when none is
     * picked).
     */
    public int tileCursor = 0;
    public int dragSource = -1;
    /**
     * For each pushed level: the channels held, the timers held and the channels hidden before the
     * push.
     */
    private static int[] savedHeldChannels;
    private static int[] savedHeldTimers;
    private static int[] savedHiddenChannels;
    /**
     * Number of pushed levels (-1 before the first push). dimmedDepth is the level that added the
     * dim overlay, or -1 when none did.
     */
    private static int depth = -1;
    private static int dimmedDepth = -1;
    /**
     * Packed dialogs (text id, state pair, kind and flags) and the index of the one shown, -1 when
     * no dialog is open.
     */
    public int[][] dialogStack = new int[8][];
    public byte dialogTop = -1;

    static {
        // Builds the CRC table and starts with no players, so the player arrays are empty rather
        // than null.
        buildCrcTable();
        playerCount = 0;
        playerIndex = 0;
        playerScores = new int[playerCount];
        playerPictures = new int[playerCount];
        playerNames = new byte[playerCount][];
        roundNumber = 0;
    }

    /**
     * Advances every running, unheld timer by the real time since the previous call, and raises a
     * timer's tag as a flag when it reaches its deadline. A repeating timer moves its deadline on
     * by one period and keeps counting; a one-shot timer stops itself. Example: with period 100
     * and 250 ms since the last tick, the step is capped to 100, elapsed goes from 0 to 100, the
     * flag fires once and the deadline becomes 200.
     */
    public static final void tickTimers() {
        previousTime = currentTime;
        currentTime = System.currentTimeMillis();
        // Removes the time spent hidden from this delta; the negative start value makes the first
        // tick measure zero.
        if (hiddenTime > 0) {
            previousTime += hiddenTime;
        } else if (hiddenTime < 0) {
            previousTime = currentTime;
        }
        hiddenTime = 0;
        // Takes the absolute value, so a clock that steps backwards still gives a non-negative
        // delta.
        tickDelta = (int)(currentTime - previousTime < 0 ? previousTime - currentTime : currentTime - previousTime);
        for (int i = 0; i < timerCount; i++) {
            // Caps a repeating timer's step at one period, so after a long pause it fires only
            // once in this tick.
            if (timers[i][4] != 0 && tickDelta > timers[i][4]) {
                timerStep = timers[i][4];
            } else {
                timerStep = tickDelta;
            }
            // Stopped timers (elapsed -1) and held timers do not advance.
            if (timers[i][0] < 0 || timerHeld[i]) continue;
            timers[i][0] += timerStep;
            if (timers[i][0] >= timers[i][1]) {
                if (0 != timers[i][4]) {
                    timers[i][1] += timers[i][4];
                } else {
                    timers[i][0] = -1;
                }
                // The tag is narrowed to a byte here, so tags have to stay within 0 to 127 to
                // reach the intended flag.
                enqueue((byte) timers[i][2]);
            }
        }
    }

    /**
     * Stops and holds all twenty slots without changing timerCount.
     */
    public static final void clearTimers() {
        for (int i = 0; i < 20; i++) {
            timers[i][0] = -1;
            timerHeld[i] = true;
        }
    }

    /**
     * Returns the first stopped slot below timerCount, or appends a new slot, and starts it held.
     * Callers must release it with releaseTimer or runTimer before it counts. A looping timer
     * repeats every length milliseconds.
     */
    public static final int allocateTimer(int length, int tag, boolean isLooping) {
        int timerId = 0;
        int i;
        for (i = 0; i < timerCount; i++) {
            if (timers[i][0] >= 0) {
                continue;
            }
            timerId = i;
            break;
        }
        // The loop ran through to timerCount without finding a stopped slot, so a new slot is
        // appended.
        if (i == timerCount) {
            timerId = timerCount++;
        }
        if (isLooping) {
            startTimer(timerId, length, tag, length);
        } else {
            startTimer(timerId, length, tag, 0);
        }
        return timerId;
    }

    /**
     * Returns -1 for a negative id, so callers can pass an unset timer id.
     */
    public static final int getTimerTag(int id) {
        if (id < 0) {
            return -1;
        }
        return timers[id][2];
    }

    /**
     * Resets the elapsed time, stores the deadline, tag, length and period, and leaves the timer
     * held.
     */
    public static final void startTimer(int id, int length, int tag, int period) {
        if (id < 0) {
            return;
        }
        timers[id][0] = 0;
        timers[id][1] = length;
        timers[id][2] = tag;
        timers[id][3] = length;
        timers[id][4] = period;
        timerHeld[id] = true;
    }

    /**
     * Starts the count again from the stored length without changing whether the timer is held.
     */
    public static final void restartTimer(int id) {
        timers[id][1] = timers[id][3];
        timers[id][0] = 0;
    }

    public static final void rearmTimer(int id, boolean rearm) {
        if (rearm) {
            timers[id][1] = timers[id][3];
            timers[id][0] = 0;
            timerHeld[id] = false;
        }
    }

    public static final void stopTimer(int id) {
        if (id < 0) {
            return;
        }
        timers[id][0] = -1;
        timerHeld[id] = true;
    }

    /**
     * Stops every allocated timer but leaves their held flags as they are.
     */
    public static final void stopAllTimers() {
        for (int i = 0; i < timerCount; i++) {
            timers[i][0] = -1;
        }
    }

    // -1000 applies to every timer
    public static final void releaseTimer(int id) {
        if (id == -1000) {
            for (int i = 0; i < timerCount; i++) {
                timerHeld[i] = false;
            }
            return;
        }
        if (id < 0) {
            return;
        }
        timerHeld[id] = false;
    }

    public static final void holdTimer(int id) {
        if (id == -1000) {
            for (int i = 0; i < timerCount; i++) {
                timerHeld[i] = true;
            }
            return;
        }
        if (id < 0) {
            return;
        }
        timerHeld[id] = true;
    }

    public static final void runTimer(int id) {
        if (id == -1000) {
            for (int i = 0; i < timerCount; i++) {
                timerHeld[i] = false;
            }
            return;
        }
        if (id < 0) {
            return;
        }
        timerHeld[id] = false;
    }

    /**
     * Bit i is set when timer i is held. pushLevel saves this mask so that popLevel releases only
     * the timers that the push itself held.
     */
    public static final int getHeldMask() {
        int mask = 0;
        for (int i = 0; i < timerCount; i++) {
            if (timerHeld[i]) {
                mask = mask | 1 << i;
            }
        }
        return mask;
    }

    public static final void setTimerTag(int id, byte tag) {
        timers[id][2] = tag;
    }

    /**
     * Keeps the low 8 bits of each char, so the result round-trips with bytesToString for chars up
     * to 255.
     */
    public static final byte[] stringToBytes(String string) {
        byte[] bytes = new byte[string.length()];
        for (int c = 0; c < bytes.length; c++) {
            bytes[c] = (byte)string.charAt(c);
        }
        return bytes;
    }

    /**
     * Maps each byte to a char in 0 to 255, reading negative bytes as unsigned.
     */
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

    /**
     * Returns null when length exceeds the whole array or start is past its end. Otherwise start +
     * length must still fit, because System.arraycopy throws when it does not.
     */
    public static final byte[] sliceBytes(byte[] bytes, int start, int length) {
        if (length > bytes.length || start >= bytes.length) {
            return null;
        }
        byte[] result = new byte[length];
        System.arraycopy(bytes, start, result, 0, length);
        return result;
    }

    /**
     * Copies the bytes from start up to end (exclusive). An empty or out-of-range span gives null,
     * so two adjacent separators give a null word in splitWords.
     */
    public static final byte[] copyRange(byte[] bytes, int start, int end) {
        if (start >= bytes.length || end > bytes.length || start >= end) {
            return null;
        }
        byte[] result = new byte[end - start];
        System.arraycopy(bytes, start, result, 0, end - start);
        return result;
    }

    /**
     * A null side counts as empty and the result is always a fresh copy; the result is null only
     * when both inputs are null.
     */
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

    /**
     * Naive search that compares a slice at every start position.
     */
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

    /**
     * After a match the search resumes past the needle, so matches never overlap; an empty array
     * means no match. Example: needle ' ' in 'ab cd ef' gives [2, 5].
     */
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

    /**
     * Replaces every non-overlapping occurrence of search. The first pass records where each
     * replacement starts in the output, shifted by the size change of the earlier replacements.
     * The second pass builds the output: positions inside those windows take replace bytes and all
     * others take source bytes. Example: 'a|b' with '|' replaced by 'XY' records output position 1
     * and builds 4 bytes; positions 1 and 2 get 'XY' and position 3 reads source position 3 - 1 =
     * 2, giving 'aXYb'.
     */
    public static final byte[] replaceBytes(byte[] source, byte[] search, byte[] replace) {
        if (source == null || search == null || replace == null || search.length == 0) {
            return source;
        }
        int counter = 0;
        // At most one match fits in each search.length bytes, plus one slot for the end sentinel.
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
                // Output index of this replacement: its input start minus the size change of the
                // earlier replacements.
                indexes[indexCount] = i - counter + 1 - indexCount * (search.length - replace.length);
                counter = 0;
                indexCount++;
            }
        }
        byte[] result = source;
        if (indexCount > 0) {
            result = new byte[source.length - indexCount * (search.length - replace.length)];
            // Sentinel, so the copy loop always has a next window to compare against.
            indexes[indexCount] = result.length;
            int offset = 0;
            for (int i = 0; i < result.length; i++) {
                // Past the current window, so the copy moves on to the next replacement.
                if (i - indexes[offset] == replace.length) {
                    offset++;
                }
                if (i - indexes[offset] >= replace.length || i - indexes[offset] < 0) {
                    // Outside every window the byte comes from the input, shifted by the size
                    // change of the replacements already passed.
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

    /**
     * Uppercases a to z. Three byte values above 127 are mapped to the value 32 lower, returned as
     * signed bytes. Any other byte comes back unchanged.
     */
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

    /**
     * Restarts progress with next sentence 1 and no solved words; the sound setting is kept.
     */
    public static final void resetSaveState() {
        nextSentence = 1;
        for (int i = 0; i < solvedWords.length; i++) {
            solvedWords[i] = 0;
        }
    }

    /**
     * Opens the store, creating it if needed. An empty store gets a first record with fresh
     * progress; otherwise record 1 is loaded. Errors are swallowed, leaving the defaults in place.
     */
    public static final void openRecordStore() {
        try {
            recordStore = RecordStore.openRecordStore("AMAOfficeDares", true);
            if (recordStore.getNumRecords() < 1) {
                // 121 bytes: next sentence, 39 solved flags and the sound setting fill the first
                // 41, and the rest stay zero.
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

    /**
     * Reads record 1 in the order packSaveState writes it, then applies the sound setting to the
     * player.
     */
    public static final void loadRecordData() {
        try {
            int i = 0;
            byte[] record = recordStore.getRecord(1);
            nextSentence = record[i++];
            for (int j = 0; j < solvedWords.length; j++) {
                solvedWords[j] = record[i++];
            }
            soundSetting = record[i++];
            MidiPlayer.volumeIndex = soundSetting;
        } catch (Exception e) {
        }
    }

    /**
     * Overwrites record 1 with the current progress. If the store is not open, the call fails
     * inside the try and the failure is ignored.
     */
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
        record[i++] = nextSentence;
        for (int j = 0; j < solvedWords.length; j++) {
            record[i++] = solvedWords[j];
        }
        record[i++] = soundSetting;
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

    /**
     * Opens a fresh reader for the file, discarding any previous one, and records its position as
     * 0. On failure the stack trace is printed and resources[file] stays null.
     */
    public static final void loadResource(int file) {
        unloadResource(file);
        try {
            resources[file] = new SegmentedResourceReader(resourceFiles[file], segmentSizes[file], lastSegmentSizes[file], segmentCounts[file]);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        readPositions[file] = 0;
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

    /**
     * Returns a cached entry if there is one. Otherwise it loads every entry of the file at once,
     * opening and closing the file around the load when it was not already open. Because a full
     * load also frees the offset table, a later single-entry load has to read the index again.
     */
    public static final byte[] getResourceEntry(byte file, int index) {
        if (resourceEntries[file] != null && resourceEntries[file][index] != null) {
            return resourceEntries[file][index];
        }
        boolean loaded = false;
        if (resources[file] == null) {
            loadResource(file);
            loaded = true;
        }
        if (entryOffsets[file] == null) {
            loadIndex(file);
        }
        loadChunks(file, -1);
        if (loaded) {
            unloadResource(file);
        }
        return resourceEntries[file][index];
    }

	/**
	 * One step of incremental loading for a file; returns the new progress count. File 0 is parsed
	 * completely into recordSizes, sharedRecords and layoutFrames in one call. File 1 only bumps
	 * currentPhase. Files 2 and 3 load up to entriesPerStep entries each call, and images are
	 * decoded at once with their raw bytes dropped. File 4 reads the state table if it is not read
	 * yet.
	 */
	public static final int advanceResource(byte file) {
        switch (file) {
            case 0:
                try {
                    int count = resources[0].readByte();
                    int bits = count;
                    int total = count;
                    recordSizes = new short[count];
                    // two 4-bit entries are packed into each byte, high nibble first
                    for (int i = 0; i < total; i++) {
                        if ((i & 1) == 0) {
                            bits = resources[0].readByte();
                        }
                        recordSizes[i] = (short) (bits >> ((i & 1) == 0 ? 4 : 0) & 0xf);
                    }
                    // Scratch buffer for one frame's element bytes before they are copied out at
                    // the exact size.
                    short[] shorts = new short[6000];
                    int sharedCount;
                    // Shared record count, stored as 2 bytes little-endian.
                    if ((sharedCount = resources[0].readByte() & 0xff | (resources[0].readByte() & 0xff) << 8) > 0) {
                        int shortPos = 0;
                        int outPos = 0;
                        int sharedLength = 0;
                        short[][] sharedList = new short[sharedCount][];
                        for (int g = 0; g < sharedCount; g++) {
                            short elementCount;
                            // The high nibble of a record's first byte is its kind, which fixes
                            // the record's size through recordSizes.
                            int kind = ((elementCount = (short) resources[0].readByte()) >> 4 & 0xf);
                            sharedList[g] = new short[recordSizes[kind]];
                            sharedLength += sharedList[g].length;
                            sharedList[g][0] = elementCount;
                            for (int k = 1; k < sharedList[g].length; k++) {
                                sharedList[g][k] = (short) resources[0].readByte();
                            }
                            switch (kind) {
                                case 1:
                                    // Image records carry a 10-bit image id at bit 24 and a
                                    // sign-magnitude 8-bit frame at bit 34; the pair is noted in
                                    // usedImageFrames.
                                    short imageId = (short) readPackedBits(10, sharedList[g], 24);
                                    short frame;
                                    if ((frame = (short) readPackedBits(8, sharedList[g], 34, true)) > 128) {
                                        frame = -1;
                                    }
                                    markFrameUsed(imageId, frame);
                                    break;
                                default:
                                    break;
                            }
                        }
                        sharedRecords = new short[sharedLength];
                        for (int g = 0; g < sharedCount; g++) {
                            System.arraycopy(sharedList[g], 0, sharedRecords, outPos, sharedList[g].length);
                            outPos += sharedList[g].length;
                        }
                    }
                    int layoutCount;
                    // Then, for each layout, a frame count; and for each frame a 3-byte header
                    // whose last byte is the element count.
                    layoutFrames = new short[(layoutCount = resources[0].readByte())][][];
                    for (int s = 0; s < layoutCount; s++) {
                        int frameCount = resources[0].readByte();
                        layoutFrames[s] = new short[frameCount][];
                        layoutFrames[s][0] = sharedRecords;
                        for (int f = 0; f < frameCount; f++) {
                            // Header bytes 0 and 1 hold the frame duration that readFrameDuration
                            // reads.
                            short[] header = new short[3];
                            for (int h = 0; h < header.length; h++) {
                                header[h] = (short) resources[0].readByte();
                            }
                            short elementCount = header[header.length - 1];
                            int n = 0;
                            for (int m = 0; m < elementCount; m++) {
                                shorts[n++] = (short) resources[0].readByte();
                                // a set high bit marks a reference to a shared entry
                                if ((shorts[n - 1] & 0x80) != 0) {
                                    shorts[n++] = (short) resources[0].readByte();
                                    shorts[n++] = (short) resources[0].readByte();
                                } else {
                                    int start = n - 1;
                                    int kind = (shorts[n - 1] >> 4 & 0xf);
                                    int extra = (recordSizes[kind] - 1);
                                    for (int e = 0; e < extra; e++) {
                                        shorts[n++] = (short) resources[0].readByte();
                                    }
                                    switch (kind) {
                                        case 1:
                                            // Bit offsets here are counted from this record's
                                            // start inside the scratch buffer.
                                            short imageId = (short) readPackedBits(10, shorts, start * 8 + 24);
                                            short frame;
                                            if ((frame = (short) readPackedBits(8, shorts, start * 8 + 34, true)) > 128) {
                                                frame = -1;
                                            }
                                            markFrameUsed(imageId, frame);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            // The frame is stored as header followed by elements, so element data
                            // starts at index 3, as readElement expects.
                            layoutFrames[s][f] = new short[n + header.length];
                            System.arraycopy(header, 0, layoutFrames[s][f], 0, header.length);
                            System.arraycopy(shorts, 0, layoutFrames[s][f], header.length, n);
                        }
                    }
                    // The whole file is done in one step, so progress jumps straight to the total.
                    loadProgress[0] = entryTotals[0];
                    break;
                } catch (IOException e) {
                    break;
                }
            case 1:
                currentPhase++;
                break;
            case 2:
                if (entryOffsets[2] == null) {
                    loadIndex(2);
                }
                // Each image is read as a raw entry, decoded into an Image, and its cached bytes
                // are freed.
                for (int i = 0; i < entriesPerStep[2] && hasRemaining(2); i++) {
                    loadChunks((byte) 2, loadProgress[2]);
                    loadImage(loadProgress[2]);
                    resourceEntries[2][loadProgress[2]] = null;
                    loadProgress[2] = (loadProgress[2] + 1);
                }
                // Undoes the last increment, which the shared increment at the end puts back.
                // Example: with progress 0 and 5 per step, entries 0 to 4 are loaded, 4 is left
                // here and 5 is returned.
                loadProgress[2] = (loadProgress[2] - 1);
                break;
            case 3:
                if (entryOffsets[3] == null) {
                    loadIndex(3);
                }
                for (int i = 0; i < entriesPerStep[3] && hasRemaining(3); i++) {
                    loadChunks((byte) 3, loadProgress[3]);
                    loadProgress[3]++;
                }
                loadProgress[3]--;
                break;
            case 4:
                if (stateTableBytes == null) {
                    readStateTable();
                }
                break;
            default:
                break;
        }
        return ++loadProgress[file];
    }

	public static final boolean hasRemaining(int file) {
		if (loadProgress[file] < entryTotals[file]) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the first four music entries into the cache and hands them to a new MidiPlayer, then
	 * resets currentPhase.
	 */
	public static final void loadMusic() {
		if (entryOffsets[1] == null) {
			loadIndex(1);
		}
		for (int i = 0; i < 4; i++) {
			loadChunks((byte) 1, i);
		}
		new MidiPlayer(true);
		MidiPlayer.initVolumeLevels();
		currentPhase = 0;
	}

	public static final void clearMusicData() {
		resourceEntries[1] = null;
		entryOffsets[1] = null;
	}

	/**
	 * Sizes the image arrays for the 62 base images plus every extra palette variant;
	 * countPaletteVariants numbers the variants from 62 upward.
	 */
	public static final void initImageArrays() {
		imageCount = 62;
		imageCount += countPaletteVariants();
		// One 32-bit word per 32 ids; the +1 covers a partly used last word.
		neededImages = new int[(imageCount >> 5) + 1];
		images = new Image[imageCount];
		imageFrames = new byte[imageCount][][];
		usedImageFrames = new boolean[imageCount][];
	}

	/**
	 * Reads the first byte of each base image's entry. When bit 3 is set, the next byte is the
	 * palette count n, and palettes 1 to n-1 each receive a new image id. Example: if image 5 is
	 * the first with n = 3, its table becomes [0, 62, 63] and two extra ids are counted.
	 */
	public static final int countPaletteVariants() {
		int reloaded = 0;
		if (resources[2] == null) {
			loadResource(2);
			reloaded = 1;
		}
		if (entryOffsets[2] == null) {
			loadIndex(2);
		}
		int extra = 0;
		paletteVariants = new int[62][];
		try {
			for (int i = 0; i < 62; i++) {
				seekResource(2, entryOffsets[2][i]);
				int flags = resources[2].readByte();
				// Keeps readPositions in step with the reader, so seekResource can skip needless
				// repositioning.
				readPositions[2]++;
				if ((flags & 8) != 0) {
					int n = resources[2].readByte();
					readPositions[2]++;
					paletteVariants[i] = new int[n];
					for (int j = 1; j < n; j++) {
						paletteVariants[i][j] = (62 + (extra++));
					}
				}
			}
		} catch (IOException err) {
			err.printStackTrace();
		}
		if (reloaded != 0) {
			unloadResource(2);
		}
		return extra;
	}

    /**
     * Maps an extra variant id back to a composite id: the base image in the low bits and the
     * palette index in the top byte. Base ids pass through unchanged, and -1 means no base image
     * lists the id. A non-negative sub is tried before all palettes are scanned.
     */
    public static final int findPaletteVariant(int imageId, int sub) {
        if (imageId < 62) {
            return imageId;
        }
        for (int i = 0; i < 62; i++) {
            if (paletteVariants[i] != null && sub < paletteVariants[i].length) {
                if (sub >= 0 && imageId == paletteVariants[i][sub]) {
                    return i | sub << 24;
                }
                for (int j = 1; j < paletteVariants[i].length; j++) {
                    if (paletteVariants[i][j] == imageId) {
                        return i | j << 24;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Decodes one image from file 2 and stores it under its own id. A composite id with a palette
     * index in the top byte decodes the base entry with that palette and stores the result under
     * the variant's id. When the entry carries font data, the glyph table of the font drawn with
     * this id is loaded too.
     */
    public static final void loadImage(int id) {
        int original = id;
        // Frame bits only select a region when drawing, so the whole image is loaded.
        if ((id & 0xff0000) != 0) {
            id &= ~0xff0000;
        }
        int sub = 0;
        if ((id & 0xff000000) != 0) {
            sub = (id & 0xff000000) >> 24;
            id &= 0xffffff;
        }
        // A bare variant id is turned into base image plus palette and loaded that way.
        if (id >= 62) {
            loadImage(findPaletteVariant(id, -1));
            return;
        }
        byte[] bs = getResourceEntry((byte) 2, id);
        // The raw entry is freed once decoded, so a later load reads the file again.
        resourceEntries[2][id] = null;
        if (Engine.hasFrameTable(bs) && imageFrames[id] == null) {
            imageFrames[id] = Engine.readFrameTable(bs, 0, bs.length);
        }
        if (sub > 0) {
            int source = id;
            // From here on, id is the variant id, which owns the Image and shares the base image's
            // frame table.
            id = paletteVariants[id][sub];
            if (imageFrames[source] != null) {
                imageFrames[id] = imageFrames[source];
            }
        }
        if (Engine.hasUsedFrames(id)) {
            images[id] = Engine.createImage(bs, 0, bs.length, sub);
        } else {
            images[id] = Engine.createImage(bs, 0, bs.length, sub);
        }
        if (Engine.hasFontData(bs)) {
            int font;
            // Finds the font whose image id equals the id this call was given, including any
            // palette byte.
            for (font = 0; font < fontIds.length && original != fontIds[font]; font++) {
            }
            Engine.loadFont(Engine.extractFontData(bs, 0, bs.length), font, 0);
        }
    }

	/**
	 * Drops the image and its frame table; composite ids are first resolved to the variant's own
	 * id.
	 */
	public static final void releaseImage(int id) {
		if ((id & 0xff0000) != 0) {
			id &= ~0xff0000;
		}
		if ((id & 0xff000000) != 0) {
			id = paletteVariants[id & 0xffffff][(id & 0xff000000) >> 24];
		}
		images[id] = null;
		imageFrames[id] = null;
	}

	public static final Image getImage(int id) {
		if ((id & 0xff0000) != 0) {
			id &= ~0xff0000;
		}
		if ((id & 0xff000000) != 0) {
			id = paletteVariants[id & 0xffffff][(id & 0xff000000) >> 24];
		}
		return images[id];
	}

	public static final boolean hasImage(int id) {
		if ((id & 0xff0000) != 0) {
			id &= ~0xff0000;
		}
		if ((id & 0xff000000) != 0) {
			id = paletteVariants[id & 0xffffff][(id & 0xff000000) >> 24];
		}
		if (images[id] != null) {
			return true;
		}
		return false;
	}

	/**
	 * For a frame id this is the frame's width from the frame table. Otherwise it is the loaded
	 * image's width or, when the image is not loaded, the width read from the packed header
	 * without decoding, which loads every entry of file 2 into the cache.
	 */
	public static final int getImageWidth(int id) {
		if ((id & 0xff0000) != 0) {
			return getWidthAt(getImageIndex(id), getFrameIndex(id));
		}
		if ((id & 0xff000000) != 0) {
			id = paletteVariants[id & 0xffffff][(id & 0xff000000) >> 24];
		}
		if (images[id] != null) {
			return images[id].getWidth();
		}
		return Engine.readImageWidth(Engine.getResourceEntry((byte) 2, id), 0);
	}

	public static final int getImageHeight(int id) {
		if ((id & 0xff0000) != 0) {
			return getHeightAt(getImageIndex(id), getFrameIndex(id));
		}
		if ((id & 0xff000000) != 0) {
			id = paletteVariants[id & 0xffffff][(id & 0xff000000) >> 24];
		}
		if (images[id] != null) {
			return images[id].getHeight();
		}
		return Engine.readImageHeight(Engine.getResourceEntry((byte) 2, id), 0);
	}

	public static final int getWidthAt(int image, int frame) {
		return Engine.readWidth(imageFrames[image][frame]);
	}

	public static final int getHeightAt(int image, int frame) {
		return Engine.readHeight(imageFrames[image][frame]);
	}

	// low 16 bits of an id: image index
	public static final int getImageIndex(int id) {
		return id & 0xffff;
	}

	// bits 16-23 of an id: frame index plus one
	public static final int getFrameIndex(int id) {
		return ((id & 0xff0000) >> 16) - 1;
	}

	// bits 24-31 of an id: palette variant
	public static final int getPaletteVariant(int id) {
		return (id & 0xff000000) >> 24;
	}

    /**
     * Flags a frame of an image as referenced by a layout; -1 stands for the whole image. When the
     * flag array is too short it grows to twice the needed size. Example: a first call with frame
     * 20 allocates 40 slots and sets slot 21.
     */
    public static final void markFrameUsed(int index, int value) {
        if (usedImageFrames[index] == null) {
            if (value < 0) {
                usedImageFrames[index] = new boolean[1];
            } else if (value < 16) {
                usedImageFrames[index] = new boolean[16];
            } else {
                usedImageFrames[index] = new boolean[value * 2];
            }
        }
        // Grows the array to twice value + 1 when slot value + 1 does not fit.
        if (value + 1 >= usedImageFrames[index].length) {
            boolean[] old = usedImageFrames[index];
            usedImageFrames[index] = new boolean[(value + 1) * 2];
            System.arraycopy(old, 0, usedImageFrames[index], 0, old.length);
        }
        if (value < -1) {
            value = -1;
        }
        usedImageFrames[index][value + 1] = true;
    }

    public static final boolean hasUsedFrames(int index) {
        if (usedImageFrames[index] == null) {
            return false;
        }
        for (int i = 0; i < usedImageFrames[index].length; i++) {
            if (usedImageFrames[index][i]) {
                return true;
            }
        }
        return false;
    }

	/**
	 * A frame id draws that frame's parts from the image; any other id draws the whole image at
	 * its top-left corner.
	 */
	public static final void drawImage(Graphics graphics, int id, int x, int y) {
		if ((id & 0xff0000) != 0) {
			drawFrames(graphics, getImage(id),
					imageFrames[getImageIndex(id)][getFrameIndex(id)], x, y);
		} else {
			graphics.drawImage(getImage(id), x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

    /**
     * Texts are entries of file 3 and stay cached once loaded.
     */
    public static final byte[] loadText(int id) {
        return getResourceEntry((byte) 3, id);
    }

    public static final int getFrameCount(int layout) {
        return layoutFrames[layout].length;
    }

    /**
     * Header byte 2 of the frame holds the element count; a missing frame counts as empty.
     */
    public static final int getElementCount(int layout, int frame) {
        if (layoutFrames[layout][frame] == null) {
            return 0;
        }
        return layoutFrames[layout][frame][2];
    }

    public static final UiWidget createWidget(int[] data) {
        return buildWidget(null, data);
    }

    /**
     * Updates an existing widget from decoded fields and reports whether its setter returned true;
     * updateChannel uses the result to decide whether to repaint.
     */
    public static final boolean applyWidget(UiWidget target, int[] data) {
        if (buildWidget(target, data) != null) {
            return true;
        }
        return false;
    }

    /**
     * Turns decoded element fields into a widget. Field 0 is the kind, fields 1 and 2 the
     * position, and the last field the z order. Kinds 0, 1 and 7 are image cells, 2 is a rectangle
     * and 3 a text box. A null widget means a new one is created; otherwise the given widget is
     * updated in place.
     */
    private static final UiWidget buildWidget(UiWidget widget, int[] data) {
            byte kind = (byte) data[0];
            short x = (short) data[1];
            short y = (short) data[2];
            byte last = (byte) data[data.length - 1];
            int ok = 1;
            switch (kind) {
                case 0:
                case 1:
                case 7:
                    {
                        int flags = data[3];
                        byte b3;
                        // A non-negative frame field is stored as frame + 1 in bits 16-23, the id
                        // layout getFrameIndex reads. Example: image 12, frame 0 becomes 12 | 1 <<
                        // 16.
                        if ((b3 = (byte) data[4]) >= 0) {
                            flags |= b3 + 1 << 16;
                        }
                        byte b4;
                        if (kind == 0) {
                            b4 = -1;
                        } else {
                            b4 = (byte) data[5];
                        }
                        // Kind 7 also carries a palette index, placed in the top byte like other
                        // variant ids.
                        if (kind == 7) {
                            flags |= data[6] << 24;
                        }
                        if (widget == null) {
                            widget = UiWidget.createIconStyled(x, y, flags, b4);
                            break;
                        }
                        if (!widget.setImageCell(x, y, flags, b4)) {
                            ok = 0;
                        }
                        break;
                    }
                case 2:
                    {
                        short w = (short) data[3];
                        short h = (short) data[4];
                        if (widget == null) {
                            widget = UiWidget.createRect(x, y, w, h, 16711935);
                            break;
                        }
                        if (!widget.setRectDefault(x, y, w, h, 16711935)) {
                            ok = 0;
                        }
                        break;
                    }
                case 3:
                    {
                        short w = (short) data[3];
                        short h = (short) data[4];
                        byte b3 = (byte) data[5];
                        byte b4 = (byte) data[6];
                        if (widget == null) {
                            widget = UiWidget.createTextBox(x, y, w, h, -1, b3, b4);
                            break;
                        }
                        if (!widget.setGeometryAndFont(x, y, w, h, -1, b3, b4)) {
                            ok = 0;
                        }
                        break;
                    }
                default:
                    break;
            }
            widget.zOrder = last;
            if (ok == 0) {
                return null;
            }
            return widget;
    }

	public static final int getSlotCount(int type) {
		switch (type) {
		case 0:
		case 1:
			return 3;
		case 2:
			return 4;
		case 3:
			return 5;
		case 4:
		case 5:
			return 2;
		default:
			return -1;
		}
	}

    /**
     * Decodes one element of a layout frame into fields. Elements are walked from byte 3. A byte
     * with the high bit set starts a 3-byte reference to a shared record; any other byte starts an
     * inline record of recordSizes[kind] bytes.
     */
    public static final int[] readElement(int layout, int frame, int element) {
        short zOrder = -1;
        int cur = layout;
        int pos = 3;
        for (int i = 0; i < element; i++) {
            if ((layoutFrames[cur][frame][pos] & 0x80) != 0) {
                pos += 3;
            } else {
                int kind = (layoutFrames[cur][frame][pos] >> 4);
                pos += recordSizes[kind];
            }
        }
        int kind;
        short[] shorts;
        if ((layoutFrames[cur][frame][pos] & 0x80) != 0) {
            // reference into the shared entry table
            int hi = layoutFrames[cur][frame][pos++] & 0xffffff7f;
            int sharedPos = 0;
            // Builds a 15-bit shared-record ordinal from the first byte's low 7 bits and the
            // second byte, then walks the shared list record by record to find it.
            int sharedIndex = hi << 8 | layoutFrames[cur][frame][pos] & 0xff;
            for (int i = 0; i < sharedIndex; i++) {
                int k = (sharedRecords[sharedPos] >> 4);
                sharedPos += recordSizes[k];
            }
            kind = (sharedRecords[sharedPos] >> 4);
            shorts = new short[recordSizes[kind]];
            System.arraycopy(sharedRecords, sharedPos, shorts, 0, shorts.length);
            // The reference's third byte replaces the shared record's own z order, so one shared
            // record can sit at different depths.
            zOrder = layoutFrames[cur][frame][pos + 1];
        } else {
            kind = (layoutFrames[cur][frame][pos] >> 4);
            shorts = new short[recordSizes[kind]];
            System.arraycopy(layoutFrames[cur][frame], pos, shorts, 0, shorts.length);
        }
        int[] result = Engine.decodeRecord(shorts, kind);
        if (zOrder != -1) {
            result[result.length - 1] = zOrder;
        }
        return result;
    }

	/**
	 * Positions a file's reader with a zero-length read at offset, skipping the call when the
	 * reader is already there; errors are ignored.
	 */
	public static final void seekResource(int file, int offset) {
		if (readPositions[file] == offset) {
			return;
		}
		try {
			resources[file].readAt(offset, new byte[0]);
			readPositions[file] = offset;
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the entry table at the start of a file: a 2-byte little-endian count, then that many
	 * 4-byte little-endian offsets relative to the end of the table. Example: with 3 offsets the
	 * table ends at byte 14, so a stored 0 becomes 14.
	 */
	public static final void loadIndex(int file) {
		if (entryOffsets[file] != null) {
			return;
		}
		int reloaded = 0;
		try {
			if (resources[file] == null) {
				reloaded = 1;
				loadResource(file);
			} else {
				seekResource(file, 0);
			}
			int count = (resources[file].readByte() & 0xff)
					+ ((resources[file].readByte() & 0xff) << 8);
			entryOffsets[file] = new int[count];
			byte[] bs = new byte[4 * count];
			resources[file].readAt(-1L, bs);
			int base = 2 + 4 * count;
			for (int i = 0; i < count; i++) {
				entryOffsets[file][i] = (base + readInt(bs, i * 4, false));
			}
			readPositions[file] = base;
		} catch (Exception e) {
		}
		if (reloaded != 0) {
			unloadResource(file);
		}
	}

	/**
	 * Reads one entry, or all entries when index is -1, into resourceEntries. Entry i spans
	 * offsets i to i + 1, so there is one entry fewer than there are offsets. A full load frees
	 * the offset table afterwards.
	 */
	public static final void loadChunks(byte file, int index) {
		int reloaded = 0;
        if (resources[file] == null) {
			reloaded = 1;
            loadResource(file);
		}
        if (entryOffsets[file] == null) {
            loadIndex(file);
        }
		if (resourceEntries[file] == null) {
			resourceEntries[file] = new byte[entryOffsets[file].length - 1][];
        }
		int loadAll = 0;
		if (index == -1) {
			loadAll = 1;
			index = 0;
		}
        if (index < resourceEntries[file].length) {
            do {
                resourceEntries[file][index] = new byte[entryOffsets[file][index + 1]
						- entryOffsets[file][index]];
                seekResource(file, entryOffsets[file][index]);
                try {
                    resources[file].readAt(entryOffsets[file][index],
							resourceEntries[file][index]);
				} catch (IOException e) {
				}
                readPositions[file] = entryOffsets[file][index + 1];
                index++;
            } while (index < resourceEntries[file].length && (loadAll != 0));
		}
		if (loadAll != 0) {
			entryOffsets[file] = null;
		}
		if (reloaded != 0) {
			unloadResource(file);
		}
	}

    /**
     * Splits a packed element record into fields by kind. Every kind has a 4-bit kind field, then
     * signed x and y, then kind-specific fields, and last a 6-bit z order. Signed fields are
     * sign-magnitude, as readPackedBits reads them. Kind 6 or any unknown kind yields null.
     */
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

    /**
     * Loads every entry of file 2 into the cache in one pass, closes the file and asks for a
     * garbage collection.
     */
    public static final void preloadImageData() {

        loadResource(2);
        loadChunks((byte) 2, -1);
        unloadResource(2);
        System.gc();
    }

    /**
     * Reads the state table from file 4: a 2-byte length and that many bytes, kept until
     * splitChunks cuts them up.
     */
    public static final void readStateTable() {

        loadResource(4);
        try {
            short length = (short) (resources[4].readByte() | (resources[4].readByte() << 8));
            stateTableBytes = new byte[length];
            resources[4].readAt(-1L, stateTableBytes);
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        unloadResource(4);
    }

    /**
     * Cuts the state table into one chunk per state. Each chunk starts with a header byte. Bit 7
     * adds a 2-byte parent state; bit 0 adds a length byte and that many layout ids; bit 1 adds a
     * 2-byte count and 3 bytes per image entry.
     */
    public static final void splitChunks() {

        int offset = 0;
        short count = readShort(stateTableBytes, offset);
        offset += 2;
        stateChunks = new byte[count][];
        // offset walks past the optional parts of each chunk to find where the next chunk begins;
        // the bytes in between become the chunk.
        for (short chunkIndex = 0; chunkIndex < count; chunkIndex++) {
            int pos = offset;
            int fieldsLength = 0;
            byte header;
            if (((header = stateTableBytes[offset++]) & 128) != 0) {
                offset += 2;
            }
            if ((header & 1) != 0) {
                byte listLength = stateTableBytes[offset++];
                offset += listLength;
            }
            if ((header & 2) != 0) {
                offset += readShort(stateTableBytes, offset) * 3;
                offset += 2;
            }
            stateChunks[chunkIndex] = new byte[fieldsLength = offset - pos];
            System.arraycopy(stateTableBytes, pos, stateChunks[chunkIndex], 0, fieldsLength);
        }
        stateTableBytes = null;
        System.gc();
    }

    /**
     * Returns one part of a state chunk: 0 the layout ids, 1 the image ids (with palette layers
     * resolved to variant ids), 2 the header byte, 3 the parent state. A part the header does not
     * announce yields an empty array.
     */
    public static final short[] readChunkValues(int stateId, int part) {

        short header = stateChunks[stateId][0];
        if (part == 2) {
            return new short[] { header };
        }
        int offset = 1;
        if ((header & 128) != 0) {
            if (part == 3) {
                short[] parent = new short[1];
                parent[0] = readShort(stateChunks[stateId], 1);
                return parent;
            }
            offset += 2;
        }
        if ((header & 1) != 0) {
            byte count = stateChunks[stateId][offset++];
            if (part == 0) {
                short[] results = new short[count];
                for (int j = 0; j < count; j++) {
                    results[j] = stateChunks[stateId][j + offset];
                }
                return results;
            }
            offset += count;
        }
        if ((header & 2) != 0) {
            short value = readShort(stateChunks[stateId], offset);
            offset += 2;
            if (part == 1) {
                short[] values = new short[value];
                for (int k = 0; k < value; k++) {
                    values[k] = readShort(stateChunks[stateId], offset + (3 * k));
                    byte layer;
                    // A positive third byte selects a palette layer of the base image just read.
                    if ((layer = (stateChunks[stateId])[offset + (3 * k) + 2]) > 0) {
                        values[k] = (short) paletteVariants[values[k]][layer];
                    }
                }
                return values;
            }
        }

        return new short[] {};
    }

    /**
     * Rebuilds neededImages from the images of state 0, of the given state and of all its
     * ancestors. Loaded images the state does not need are then released, unless the state's
     * header has bit 2 set. Returns true when any needed image is not loaded yet.
     */
    public static final boolean markNeededImages(short stateId) {

        boolean missing = false;
        int keepImages = 0;
        short[] header = readChunkValues(stateId, 2);
        try {
            if ((header[0] & 4) != 0)
                keepImages = 1;
            for (int j = 0; j < neededImages.length; j++)
                neededImages[j] = 0;
            // State 0's images are marked for every state.
            short[] values = readChunkValues(0, 1);
            for (int j = 0; j < values.length; j++) {
                neededImages[values[j] >> 5] |= 1 << (values[j] & 31);
            }
            values = readChunkValues(stateId, 1);
            for (int j = 0; j < values.length; j++) {
                neededImages[values[j] >> 5] |= 1 << (values[j] & 31);
            }
            // walk up the parent chain and mark each ancestor's entries too
            for (short[] parent = readChunkValues(stateId, 3); parent.length > 0; parent = readChunkValues(parent[0], 3)) {
                values = readChunkValues(parent[0], 1);
                for (int j = 0; j < values.length; j++) {
                    neededImages[values[j] >> 5] |= 1 << (values[j] & 31);
                }
            }
            for (int j = 0; j < imageCount; j++)
                if (keepImages == 0 && hasImage(j) == true && (neededImages[j >> 5] & (1 << (j & 31))) == 0) {
                     releaseImage(j);
                }
                else if (missing == false && !hasImage(j) && (neededImages[j >> 5] & (1 << (j & 31))) != 0) {
                     missing = true;
                }
        } catch (Exception exception) {
            exception.toString();
        }

        return missing;
    }

    /**
     * Clears the bits of images already loaded so only missing ones remain, counts those, and
     * opens file 2 for loadNextImage to read from.
     */
    public static final void countImagesToLoad() {

        nextImage = 0;
        imagesLoaded = 0;
        imagesToLoad = 0;
        for (int a = 0; a < imageCount; a++) {
            if ((neededImages[a >> 5] & (1 << (a & 31))) != 0) {
                if (!hasImage(a)) {
                    imagesToLoad++;
                } else {
                    neededImages[a >> 5] &= ~(1 << (a & 31));
                }
            }
        }
        loadResource(2);
    }

    /**
     * Loads the next image whose bit is set, one per call, so loading is spread over passes of the
     * main loop; returns false once imagesToLoad images are done.
     */
    public static final boolean loadNextImage() {

        if (imagesLoaded == imagesToLoad) {
            return false;
        }
        for (; (neededImages[nextImage >> 5] & (1 << (nextImage & 31))) == 0; nextImage++)
            ;
        if (!hasImage(nextImage)) {
            loadImage(nextImage);
        }
        nextImage++;
        imagesLoaded++;
        return true;
    }

    /**
     * Builds the reflected CRC-32 table used for PNG chunk checksums. Masking with
     * Integer.MAX_VALUE makes the arithmetic shift act as a logical one.
     */
    public static final void buildCrcTable() {

        for (int i, value, entry = 0; entry < crcTable.length; entry++) {
            value = entry;
            for (byte bit = 0; bit < 8; bit++) {
                boolean needXor = (value & 1) == 1;
                i = value >> 1;
                value = i & Integer.MAX_VALUE;
                if (needXor) {
                    value ^= -306674912;
                }
            }
            crcTable[entry] = value;
        }
    }

    /**
     * Bit 1 of a packed image's flag byte announces a frame table chunk.
     */
    public static final boolean hasFrameTable(byte[] bytes) {

        if ((bytes[0] & 2) != 0)
            return true;
        return false;
    }

    public static final boolean hasFrameTableAt(byte[] bytes, int startOffset) {

        if ((bytes[startOffset + 0] & 2) != 0)
            return true;
        return false;
    }

    /**
     * Reads the frame table chunk: after its 4-byte length comes a count byte, then one record per
     * frame whose first byte n gives the record size of 4 + 8n bytes.
     */
    public static final byte[][] readFrameTable(byte[] bytes, int offset, int length) {

        if (!hasFrameTableAt(bytes, offset)) {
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

    /**
     * Maps the 4-bit transform code stored in frame parts to a Sprite transform; codes not listed
     * draw untransformed.
     */
    public static final int mapTransform(int transform) {
        switch (transform) {
            case 3:
                return Sprite.TRANS_NONE;
            case 1:
                return Sprite.TRANS_MIRROR_ROT180;
            case 11:
                return Sprite.TRANS_MIRROR;
            case 9:
                return Sprite.TRANS_ROT180;
            case 12:
                return Sprite.TRANS_MIRROR_ROT270;
            case 4:
                return Sprite.TRANS_ROT270;
            case 14:
                return Sprite.TRANS_ROT90;
            case 6:
                return Sprite.TRANS_MIRROR_ROT90;
        }

        return Sprite.TRANS_NONE;
    }

    /**
     * Frame width: 12 bits made from byte 1 and the high nibble of byte 2. readHeight takes byte
     * 2's low nibble and byte 3.
     */
    public static final int readWidth(byte[] bytes) {

        return ((bytes[1] & 255) << 4 | (bytes[2] & 240) >> 4);
    }

    public static final int readHeight(byte[] bytes) {

        return ((bytes[2] & 15) << 8 | bytes[3] & 255);
    }

    public static final int readCount(byte[] bytes) {

        return bytes[0];
    }

    /**
     * Draws a frame part by part. After the 32-bit header, each part takes 64 bits: source left,
     * top, right and bottom, destination x and y (each 10-bit sign-magnitude), and a 4-bit
     * transform. Right and bottom are inclusive, hence the + 1 in the region size.
     */
    public static final void drawFrames(Graphics g, Image image, byte[] frame, int x, int y) {

        int count = readCount(frame);
        int offset = 4 * 8;
        int transform = 0;
        for (int i = 0; i < count; i++) {
            int srcX = readBits(10, frame, offset, true);
            offset += 10;
            int srcY = readBits(10, frame, offset, true);
            offset += 10;
            int srcRight = readBits(10, frame, offset, true);
            offset += 10;
            int srcBottom = readBits(10, frame, offset, true);
            offset += 10;
            int posX = readBits(10, frame, offset, true);
            offset += 10;
            int posY = readBits(10, frame, offset, true);
            offset += 10;
            transform = readBits(4, frame, offset);
            offset += 4;
            g.drawRegion(image, srcX, srcY, srcRight - srcX + 1, srcBottom - srcY + 1, mapTransform(transform), x + posX, y + posY,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    public static final boolean hasFontData(byte[] bytes) {

        if ((bytes[0] & 64) != 0)
            return true;
        return false;
    }

    /**
     * Copies the data of the chunk under flag bit 6 (the font glyphs), which is preceded by a
     * 4-byte big-endian length.
     */
    public static final byte[] extractFontData(byte[] bytes, int offset, int length) {

        offset = findChunkOffset(bytes, offset, length, 6);
        byte[] arr = new byte[length = readInt(bytes, offset, true)];
        System.arraycopy(bytes, offset + 4, arr, 0, length);
        return arr;
    }

    /**
     * The last argument is passed through as the palette index that buildPngBytes keeps.
     */
    public static final Image createImage(byte[] bytes, int offset, int length, int size) {
        return createImageAt(bytes, offset, length, size, 0);
    }

    /**
     * Returns null when the rebuilt bytes are null or Image.createImage fails.
     */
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
    public static final byte[] buildPngBytes(byte[] bytes, int offset, int length, int palette) {

        int readPos = offset;
        int writePos = 0;
        int currentChunkType = 0;
        int palettesCopied = 0;
        int chunkBit = -1;
        int headerSize = 5;
        int chunkFlags;
        int paletteCount;

        // Packed layout: a flag byte, a palette count byte when flag bit 3 is set, then width and
        // height as 2-byte big-endian values. An image with one palette always uses palette 0.
        if (((chunkFlags = bytes[readPos++] & 255) & 8) != 0) {
            paletteCount = bytes[readPos++] & 255;
            headerSize++;
        } else {
            paletteCount = 1;
            palette = 0;
        }

        int width = (bytes[readPos++] & 255) << 8 | bytes[readPos++] & 255;
        int height = (bytes[readPos++] & 255) << 8 | bytes[readPos++] & 255;

        // source size without its header, plus signature, IHDR and IEND (8 + 25 + 12)
        int pngLength = length - headerSize + 45;
        int scanPos = offset + headerSize;
        int bitIndex = 0;
        int palettesSized = 0;
        int end = offset + length;
        // The first pass sizes the output. Chunks appear in the order of the set flag bits, each
        // as a 4-byte length plus its data, and bit 3 repeats until all palettes are seen. A kept
        // chunk grows by 8 for the added type and CRC; a dropped chunk shrinks the total by its
        // length field and data.
        while (scanPos < end) {
            if ((chunkFlags & (1 << bitIndex)) != 0) {
                int chunkLength = readInt(bytes, scanPos, true);
                // Kept chunks are those under bits 4 and 5, plus the palette chunk whose ordinal
                // equals the chosen palette.
                if (bitIndex == 4 || bitIndex == 5 || ((bitIndex == 2 || bitIndex == 3) && palettesSized == palette)) {
                    pngLength = pngLength + 8;
                } else
                    pngLength = (pngLength - chunkLength) - 4;
                scanPos = (scanPos + chunkLength) + 4;
                if (bitIndex == 2 || bitIndex == 3)
                    palettesSized++;
            }
            if (bitIndex == 3 && palettesSized != paletteCount)
                continue;
            bitIndex++;
        }

        byte[] result = new byte[pngLength];

        while (readPos < end) {
            boolean skipChunk = false;
            int chunkLength;

            // The first iteration writes the signature and an IHDR chunk with bit depth 8 and
            // colour type 3 (palette-indexed); no source bytes are consumed.
            if (writePos == 0) {
                chunkLength = 13;
                System.arraycopy(pngSignature, 0, result, 0, pngSignature.length);
                writePos += pngSignature.length;
                System.arraycopy(intToBytes(13), 0, result, writePos, 4);
                System.arraycopy(intToBytes(1229472850), 0, result, writePos + 4, 4); // IHDR
                System.arraycopy(intToBytes(width), 0, result, writePos + 8, 4);
                System.arraycopy(intToBytes(height), 0, result, writePos + 12, 4);
                writePos += 16;

                result[writePos + 0] = 8;
                result[writePos + 1] = 3;
                result[writePos + 2] = 0;
                result[writePos + 3] = 0;
                result[writePos + 4] = (byte) 0;
                writePos += 5;
            } else {
                // Stays on bit 3 while more palettes follow; otherwise moves to the next set flag
                // bit.
                if (chunkBit != 3 || palettesCopied == paletteCount) {
                    chunkBit++;
                    for (; (chunkFlags & (1 << chunkBit)) == 0; chunkBit++) ;
                }

                chunkLength = readInt(bytes, readPos, true);
                // Bit 1 (the frame table), bit 6 (the font data) and bit 0 are skipped, so none of
                // them reach the PNG.
                if (chunkBit == 0) {
                    currentChunkType = 1716473428;
                    skipChunk = true;
                } else if (chunkBit == 6) {
                    currentChunkType = 1632452934;
                    skipChunk = true;
                } else if (chunkBit == 1) {
                    currentChunkType = 1632452947;
                    skipChunk = true;
                } else if (chunkBit != 2 && chunkBit != 3) {
                    if (chunkBit == 4)
                        currentChunkType = 1951551059; // tRNS
                    else if (chunkBit == 5)
                        currentChunkType = 1229209940; // IDAT
                } else {
                    currentChunkType = 1347179589; // PLTE
                    // Only the palette chunk whose ordinal matches the requested palette is
                    // copied.
                    if (palette != palettesCopied) {
                        skipChunk = true;
                    }
                    palettesCopied++;
                }
                if (!skipChunk) {
                    System.arraycopy(bytes, readPos, result, writePos, 4);
                    readPos += 4;
                    System.arraycopy(intToBytes(currentChunkType), 0, result, writePos + 4, 4);
                    writePos += 8;
                    System.arraycopy(bytes, readPos, result, writePos, chunkLength);
                    writePos += chunkLength;
                    readPos += chunkLength;
                } else {
                    readPos += 4 + chunkLength;
                }
            }
            if (!skipChunk) {
                // CRC over the chunk's type and data, that is, the chunkLength + 4 bytes after its
                // length field.
                System.arraycopy(intToBytes(crc32(result, chunkLength + 4, writePos - chunkLength - 4)), 0, result, writePos, 4);
                writePos += 4;
            }
        }

        // Closing IEND chunk: zero length, its type, and a fixed value in its CRC slot.
        System.arraycopy(intToBytes(0), 0, result, writePos + 0, 4);
        System.arraycopy(intToBytes(1229278788), 0, result, writePos + 4, 4); // IEND
        System.arraycopy(intToBytes(-1371381630), 0, result, writePos + 8, 4);

        writePos += 12;

        // Returns null when the bytes written differ from the size computed in the first pass,
        // which makes createImage return null.
        if (writePos != result.length) {
            return null;
        }

        return result;
    }

    /**
     * Reads the width from a packed image header, skipping the optional palette count byte;
     * readImageHeight skips two more bytes.
     */
    public static final int readImageWidth(byte[] bytes, int offset) {

        int z = 0;
        if ((bytes[offset] & 255 & 8) != 0)
            z++;
        z++;
        return (bytes[offset + z++] & 255) << 8 | bytes[offset + z] & 255;
    }

    public static final int readImageHeight(byte[] bytes, int offset) {

        int z = 2;
        if ((bytes[offset] & 255 & 8) != 0)
            z++;
        z++;
        return (bytes[offset + z++] & 255) << 8 | bytes[offset + z] & 255;
    }

    /**
     * Walks the chunks the same way buildPngBytes does and returns the offset of the length field
     * of the chunk under the given flag bit, or -1 when the walk ends without it.
     */
    private static final int findChunkOffset(byte[] bytes, int startOffset, int length, int chunkBit) {

        int offset = startOffset + 5;
        int chunkFlags;
        int paletteCount;
        if (((chunkFlags = bytes[startOffset] & 255) & 8) != 0) {
            paletteCount = bytes[startOffset + 1] & 255;
            offset++;
        } else {
            paletteCount = 1;
        }
        int bitIndex = 0;
        int palettesSeen = 0;
        int endOffset = startOffset + length;
        while (offset < endOffset) {
            if ((chunkFlags & (1 << bitIndex)) != 0) {
                if (bitIndex == chunkBit)
                    return offset;
                offset += readInt(bytes, offset, true) + 4;
                if (bitIndex == 2 || bitIndex == 3)
                    palettesSeen++;
            }
            if (bitIndex == 3 && palettesSeen != paletteCount)
                continue;
            bitIndex++;
        }
        return -1;
    }

    /**
     * Table-driven CRC-32 over length bytes starting at offset (the length comes first in the
     * argument list), finished by inverting the bits.
     */
    public static final int crc32(byte[] buffer, int length, int offset) {

        int crc = -1;
        for (int k = offset, stop = length + k; k < stop;) {
            int index = (crc ^ buffer[k]) & 0xff;
            crc = crc >> 8 & 0xffffff ^ crcTable[index];
            k++;
        }
        return ~crc;
    }

    /**
     * Drops the word puzzle lists, so the next visit to the word list rebuilds and reshuffles
     * them.
     */
    public static final void clearNames() {

        anagramWords = null;
        scrambledWords = null;
        wordExplanations = null;
        wordSolved = null;
    }

    public static final void resetPlayers() {

        playerCount = 0;
        playerIndex = 0;
        playerPictures = new int[playerCount];
        playerNames = new byte[playerCount][];
        playerScores = new int[playerCount];
    }

    /**
     * Bubble sort by descending score that moves each player's name and picture with the score; it
     * stops after a pass with no swaps. Players with equal scores keep their order.
     */
    public static final void sortByScore() {

        int index = 0;
        index = playerScores.length;
        byte swapped;
        do {
            int temp;
            boolean needSwap = false;
            index--;
            for (temp = 0; temp <= index - 1; temp++) {
                if (playerScores[temp] < playerScores[temp + 1]) {
                    int score = playerScores[temp];
                    byte[] name = playerNames[temp];
                    int picture = playerPictures[temp];
                    playerScores[temp] = playerScores[temp + 1];
                    playerNames[temp] = playerNames[temp + 1];
                    playerPictures[temp] = playerPictures[temp + 1];
                    playerScores[temp + 1] = score;
                    playerNames[temp + 1] = name;
                    playerPictures[temp + 1] = picture;
                    needSwap = true;
                }
            }
            swapped = (byte) (!needSwap ? 0 : 1);
        } while (swapped != 0);
    }

    /**
     * Places for the first n players, who must already be sorted. Everyone tied with the top score
     * is placed 1st and counted in winnerCount. Each later player gets the next place number, ties
     * included. Example: scores 30, 30, 20, 20 give places 1, 1, 2, 3 and winnerCount 2.
     */
    public static final int[] rankPlaces(int n) {

        int place = 1;
        int[] places;
        places = new int[n];
        for (int j = 0; j < n; j++) {
            if (playerScores[0] == playerScores[j]) {
                places[j] = 1;
                winnerCount = j + 1;
            } else {
                place++;
                places[j] = place;
            }
        }
        return places;
    }

    // Each glyph record starts with a 1-bit flag: set means a 7-bit width and signed 5-bit x/y
    // bearings, clear means a 9-bit width only; then a 6-bit part count, a 16-bit character code
    // and 5 bytes per image part.
    public static final boolean loadFont(final byte[] data, final int font, int offset) {
        if (glyphIndexes[fontSlots[font]] != null) {
            return true;
        } else {
            // Font header: the glyph count, then the line height.
            byte glyphCount = data[offset++];
            glyphIndexes[fontSlots[font]] = new Hashtable(glyphCount);
            glyphData[fontSlots[font]] = new byte[glyphCount][];
            fontHeights[fontSlots[font]] = data[offset++];

            for (int glyph = 0; glyph < glyphCount; ++glyph) {
                int bearingX = 0;
                int bearingY = 0;
                int width;
                int partCount;
                if (readBits(1, data, offset * 8) > 0) {
                    width = readBits(7, data, offset * 8 + 1);
                    // Bearings use two's complement (values above 15 wrap to negative), unlike the
                    // sign-magnitude fields read elsewhere with readBits.
                    if ((bearingX = readBits(5, data, offset * 8 + 8)) > 15) {
                        bearingX -= 32;
                    }

                    if ((bearingY = readBits(5, data, offset * 8 + 13)) > 15) {
                        bearingY -= 32;
                    }

                    partCount = readBits(6, data, offset * 8 + 18);
                    offset += 3;
                } else {
                    width = readBits(9, data, offset * 8 + 1);
                    partCount = readBits(6, data, offset * 8 + 10);
                    offset += 2;
                }

                // Big-endian 16-bit character code, each byte read as unsigned.
                int code = (data[offset] > 0 ? data[offset] << 8 : data[offset] + 256 << 8)
                        + (data[offset + 1] > 0 ? data[offset + 1] : data[offset + 1] + 256);
                offset += 2;
                glyphIndexes[fontSlots[font]].put(new Character((char) code), new Integer(glyph));
                int len = partCount * 5;
                glyphData[fontSlots[font]][glyph] = new byte[len + 4];
                glyphData[fontSlots[font]][glyph][0] = (byte) partCount;
                glyphData[fontSlots[font]][glyph][1] = (byte) width;
                glyphData[fontSlots[font]][glyph][2] = (byte) bearingX;
                glyphData[fontSlots[font]][glyph][3] = (byte) bearingY;
                System.arraycopy(data, offset, glyphData[fontSlots[font]][glyph], 4, len);
                offset += partCount * 5;
            }

            return true;
        }
    }

    public static final int charIndex(char ch, int font) {
        Integer index;
        return (index = (Integer) glyphIndexes[fontSlots[font]].get(new Character(ch))) == null ? -1 : index.intValue();
    }

    /**
     * Advance for one character: the font's space width for a space, the glyph's width, or 5 for a
     * character without a glyph.
     */
    public static final int charWidth(char ch, int font) {
        if (ch == ' ') {
            return spaceWidths[font];
        } else {
            int glyph;
            return (glyph = charIndex(ch, font)) == -1 ? 5 : glyphData[fontSlots[font]][glyph][1];
        }
    }

    public static final int textWidth(byte[] text, int font) {
        return measureSpan(text, 0, text.length, font);
    }

    /**
     * Width of text[start..end). Each glyph adds its width, any negative bearing and the letter
     * spacing, and each unknown character adds 5, except a newline, which adds nothing.
     * drawTextRange advances the same way, except that it ignores a negative x bearing on the
     * first character.
     */
    public static final int measureSpan(byte[] text, int start, int end, int font) {
        int width = 0;

        for (int index = start - 1; ++index < end; ) {
            char ch;
            if ((ch = charAt(text, index)) == ' ') {
                width += spaceWidths[font];
            } else {
                int glyph;
                if ((glyph = charIndex(ch, font)) == -1) {
                    if (ch != '\n') {
                        width += 5;
                    }
                } else {
                    width += glyphData[fontSlots[font]][glyph][1];
                    if (glyphData[fontSlots[font]][glyph][2] < 0) {
                        width += glyphData[fontSlots[font]][glyph][2];
                    }

                    if (glyphData[fontSlots[font]][glyph][3] < 0) {
                        width += glyphData[fontSlots[font]][glyph][3];
                    }

                    width += letterSpacing[font];
                }
            }
        }

        return width;
    }

    public static final int fontHeight(int font) {
        return fontHeights[fontSlots[font]];
    }

    // Returns the offsets at which the text is broken into lines no wider than maxWidth.
    public static final int[] wrapText(byte[] text, int maxWidth, int font) {
        int length = text.length;
        int count = 0;
        int lastSpace = 0;
        // The break list starts with 0 and has at least three slots, so short texts still have
        // room for their breaks.
        int[] breaks = length < 3 ? new int[3] : new int[length];
        ++count;
        breaks[0] = 0;
        int index = -1;

        while (++index < length) {
            char ch;
            // A break candidate is a newline, or a space whose character two ahead is neither a
            // space nor a newline, so a space before a one-letter word is not used.
            if ((ch = charAt(text, index)) == '\n' || ch == ' ' && index < length - 2 && charAt(text, index + 2) != ' ' && charAt(text, index + 2) != '\n') {
                if (measureSpan(text, breaks[count - 1], index, font) > maxWidth) {
                    // Too wide: break at the last candidate space after the line start, and rescan
                    // from there.
                    if (lastSpace > breaks[count - 1]) {
                        breaks[count++] = lastSpace;
                        index = lastSpace - 1;
                    } else {
                        // No usable space: grow the span one character at a time until it reaches
                        // maxWidth, then break one character earlier.
                        for (index = breaks[count - 1] + 1; measureSpan(text, breaks[count - 1], index, font) < maxWidth; ++index) {
                        }

                        --index;
                        breaks[count++] = index;
                        --index;
                    }
                } else if (ch == '\n') {
                    breaks[count++] = index;
                }

                if (ch == ' ' && index < length - 2 && charAt(text, index + 2) != ' ' && charAt(text, index + 2) != '\n') {
                    lastSpace = index;
                }
            }

            // At the last character the final line is closed, after applying the same overflow
            // rule.
            if (index == length - 1) {
                if (measureSpan(text, breaks[count - 1], length, font) > maxWidth) {
                    if (lastSpace > breaks[count - 1]) {
                        breaks[count++] = lastSpace;
                        index = lastSpace - 1;
                    } else {
                        for (index = breaks[count - 1] + 1; measureSpan(text, breaks[count - 1], index, font) < maxWidth; ++index) {
                        }

                        --index;
                        breaks[count++] = index;
                        --index;
                    }
                } else {
                    breaks[count++] = length;
                }
            }
        }

        int[] result = new int[count];
        System.arraycopy(breaks, 0, result, 0, count);
        return result;
    }

    /**
     * Reads a byte as an unsigned char.
     */
    public static final char charAt(byte[] text, int index) {
        return text[index] < 0 ? (char) (text[index] + 256) : (char) text[index];
    }


    public static final void setChar(byte[] text, char ch, int index) {
        text[index] = (byte) ch;
    }

    // Each image part is 40 bits after the 4 header bytes: source x and y (10 bits each),
    // width - 1 and height - 1, then the x and y offset on screen (5 bits each).
    public static final void drawGlyph(int glyph, int x, int y, Graphics graphics, int font) {
        // A missing glyph is drawn as a filled box 4 pixels wide and as tall as the font.
        if (glyph < 0) {
            graphics.setColor(16711680);
            graphics.fillRect(x, y, 4, fontHeight(font));
        } else {
            // Glyph parts are regions of the font's image, which is chosen by font index, so
            // palette variants draw the same glyphs in other colours.
            Image image = getImage(fontIds[font]);

            for (int part = -1; ++part < glyphData[fontSlots[font]][glyph][0]; ) {
                int bitOffset = 40 * part + 32;
                graphics.drawRegion(image, readBits(10, glyphData[fontSlots[font]][glyph], bitOffset), readBits(10, glyphData[fontSlots[font]][glyph], bitOffset + 10),
                        readBits(5, glyphData[fontSlots[font]][glyph], bitOffset + 20) + 1, readBits(5, glyphData[fontSlots[font]][glyph], bitOffset + 25) + 1, Sprite.TRANS_NONE,
                        x + readBits(5, glyphData[fontSlots[font]][glyph], bitOffset + 30), y + readBits(5, glyphData[fontSlots[font]][glyph], bitOffset + 35), Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    public static final void drawText(byte[] text, int x, int y, Graphics graphics, int font) {
        drawTextRange(text, 0, text.length, x, y, graphics, font);
    }

    /**
     * Draws text[start..end) glyph by glyph from x, skipping newlines. If the font image is not
     * loaded, it draws a placeholder string with the platform font instead.
     */
    public static final void drawTextRange(byte[] text, int start, int end, int x, int y, Graphics graphics, int font) {
        Image image = getImage(fontIds[font]);
        if (image == null) {
            graphics.drawString("fontu e null", x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            int advance = 0;

            for (int index = start - 1; ++index < end; ) {
                char ch;
                if ((ch = charAt(text, index)) != '\n') {
                    if (ch == ' ') {
                        advance += spaceWidths[font];
                    } else {
                        int glyph;
                        if ((glyph = charIndex(ch, font)) == -1) {
                            drawGlyph(glyph, x + advance, y, graphics, font);
                            advance += 5;
                        } else {
                            // A negative x bearing pulls the glyph left, except on the first
                            // character, so the text does not start left of x.
                            if (glyphData[fontSlots[font]][glyph][2] < 0 && index != start) {
                                advance += glyphData[fontSlots[font]][glyph][2];
                            }

                            drawGlyph(glyph, x + advance, y, graphics, font);
                            advance += glyphData[fontSlots[font]][glyph][1];
                            if (glyphData[fontSlots[font]][glyph][3] < 0) {
                                advance += glyphData[fontSlots[font]][glyph][3];
                            }

                            advance += letterSpacing[font];
                        }
                    }
                }
            }

        }
    }

    /**
     * Raises a flag: sets its bit and appends it to the queue, unless it is already queued. -1 is
     * ignored, so a result of getTimerTag(-1) can be passed straight in.
     */
    public static final void enqueue(int flag) {
        if (flag != -1) {
            flagBits[flag >> 5] |= 1 << (flag & 31);
            // With 30 entries queued the flag is still set, so isFlagSet sees it even though
            // nextQueued will not return it.
            if (queueSize < 30) {
                for (int index = 0; index < queueSize; ++index) {
                    if (eventQueue[index] == flag) {
                        return;
                    }
                }

                eventQueue[queueSize++] = flag;
            }

        }
    }

    /**
     * Clears a set flag and removes it from the queue, shifting later entries down. Example:
     * clearing 7 from the queue 5, 7, 9 leaves 5, 9 with size 2.
     */
    public static final void clearFlag(int flag) {
        int removedAt;
        removedAt = queueSize;
        if (isFlagSet(flag)) {
            flagBits[flag >> 5] &= ~(1 << (flag & 31));

            for (int index = 0; index < queueSize; ++index) {
                if (eventQueue[index] == flag) {
                    removedAt = index;
                    --queueSize;
                }

                // From the removed position on, each entry takes its successor's value.
                if (index >= removedAt) {
                    eventQueue[index] = eventQueue[index + 1];
                }
            }

        }
    }

    public static final boolean anyFlagSet() {
        for (int index = 0; index < flagBits.length; ++index) {
            if (flagBits[index] != 0) {
                return true;
            }
        }

        return false;
    }

    public static final boolean isFlagSet(int flag) {
        return (flagBits[flag >> 5] & 1 << (flag & 31)) != 0;
    }

    /**
     * Empties the queue without touching the flag bits; run() calls it after dispatching.
     */
    public static final void resetQueue() {
        queueSize = 0;
        queueReadPos = 0;
    }

    public static final boolean hasQueued() {
        return queueSize > 0;
    }

    /**
     * Nulls every registered widget and zeroes each count, keeping the arrays so restoreState can
     * copy into them.
     */
    public static final void clearListeners() {
        for (byte layer = 0; layer < listeners.length; ++layer) {
            for (int index = 0; index < listenerCounts[layer]; ++index) {
                listeners[layer][index] = null;
            }

            listenerCounts[layer] = 0;
        }

    }

    public static final UiWidget getListener(byte layer, int index) {
        return listeners[layer][index];
    }

    /**
     * Reads the queue in the order flags were raised; returns -1 when it is exhausted.
     */
    public static final int nextQueued() {
        return queueReadPos == queueSize ? -1 : eventQueue[queueReadPos++];
    }

    public static final boolean replaceFlag(int oldFlag, int newFlag) {
        if (isFlagSet(oldFlag)) {
            clearFlag(oldFlag);
            enqueue(newFlag);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears all flag bits but leaves the queue.
     */
    public static final void clearFlags() {
        for (int index = 0; index < 4; ++index) {
            flagBits[index] = 0;
        }

    }

    /**
     * Pushes a copy of the flag bits, the queue and each listener array for restoreState; the
     * widgets themselves are shared, not copied. At most eight snapshots are kept, and further
     * pushes are not recorded.
     */
    public static final void saveState() {
        int layer;
        if (savedQueues == null) {
            savedQueues = new int[8][];
            savedListeners = new UiWidget[8][][];
            savedQueueSizes = new int[8];
            savedFlagBits = new int[8][];
            saveDepth = 0;
        }

        if (saveDepth < 8) {
            savedFlagBits[saveDepth] = new int[flagBits.length];
            System.arraycopy(flagBits, 0, savedFlagBits[saveDepth], 0, flagBits.length);
            savedQueues[saveDepth] = new int[eventQueue.length];
            System.arraycopy(eventQueue, 0, savedQueues[saveDepth], 0, eventQueue.length);
            savedQueueSizes[saveDepth] = queueSize;
            savedListeners[saveDepth] = new UiWidget[listeners.length][];

            for (layer = 0; layer < listeners.length; ++layer) {
                if (listeners[layer] != null) {
                    savedListeners[saveDepth][layer] = new UiWidget[listenerCounts[layer]];
                    System.arraycopy(listeners[layer], 0, savedListeners[saveDepth][layer], 0, savedListeners[saveDepth][layer].length);
                }
            }

            ++saveDepth;
        }
    }

    /**
     * Pops the latest snapshot back into the live arrays. The listener arrays must still exist,
     * because the saved widgets are copied into them.
     */
    public static final void restoreState() {
        if (saveDepth - 1 < 0) {
            return;
        }

        --saveDepth;
        System.arraycopy(savedFlagBits[saveDepth], 0, flagBits, 0, flagBits.length);
        savedFlagBits[saveDepth] = null;
        System.arraycopy(savedQueues[saveDepth], 0, eventQueue, 0, eventQueue.length);
        savedQueues[saveDepth] = null;
        queueSize = savedQueueSizes[saveDepth];

        for (int layer = 0; layer < savedListeners[saveDepth].length; ++layer) {
            if (savedListeners[saveDepth][layer] != null) {
                listenerCounts[layer] = savedListeners[saveDepth][layer].length;
                System.arraycopy(savedListeners[saveDepth][layer], 0, listeners[layer], 0, savedListeners[saveDepth][layer].length);
            }
        }

        savedListeners[saveDepth] = null;
    }

    /**
     * Creates the per-channel arrays for 15 channels, marks every channel free (layout id -10, no
     * timer) and sizes the per-kind slot lists for up to 30 widgets.
     */
    public static final void initChannels(final Engine engine) {
        int channelCount = 15;
        currentFrames = new short[channelCount];
        frameCounts = new short[channelCount];
        frameTimers = new byte[channelCount];
        loopFrames = new short[channelCount];
        layoutIds = new byte[channelCount];
        xOffsets = new short[channelCount];
        yOffsets = new short[channelCount];
        frameSteps = new byte[channelCount];
        textSlots = new byte[31];
        imageSlots = new byte[31];
        rectSlots = new byte[31];
        textSlots[0] = 0;
        imageSlots[0] = 0;
        rectSlots[0] = 0;
        reverseMask = 0;
        heldMask = 0;
        hiddenMask = 0;
        lockMask = 0;
        finishedMask = 0;
        activeMask = 0;
        runningMask = 0;

        for (int channel = 0; channel < channelCount; ++channel) {
            layoutIds[channel] = -10;
            frameTimers[channel] = -10;
        }

        activeCount = 0;
    }

    /**
     * Plays a layout from frame 0 forwards, without looping and without blocking input.
     */
    public static final int addSimpleChannel(byte id) {
        return addChannel(id, 0, -10, false, false);
    }

    /**
     * Starts a layout in the first free channel and builds its widgets; returns -1 when all 15
     * channels are taken. A multi-frame layout whose start frame has a duration gets a one-shot
     * timer tagged 50 + channel, which tickChannels watches to step frames.
     */
    public static final int addChannel(byte id, int startFrame, int loopFrame, boolean blockInput, boolean reverse) {
        int channel;
        for (channel = 0; channel < 15 && layoutIds[channel] != -10; ++channel) {
        }

        if (channel >= 15) {
            return -1;
        } else {
            frameSteps[channel] = 1;
            layoutIds[channel] = id;
            frameCounts[channel] = (short) getFrameCount(id);
            currentFrames[channel] = (short) startFrame;
            loopFrames[channel] = (short) loopFrame;
            if (!reverse) {
                reverseMask &= ~(1 << channel);
            } else {
                reverseMask |= 1 << channel;
            }

            heldMask &= ~(1 << channel);
            finishedMask &= ~(1 << channel);
            activeMask |= 1 << channel;
            if (frameCounts[channel] > 1) {
                if (blockInput) {
                    lockMask |= 1 << channel;
                    GameCanvas.setInputBlocked(true);
                } else {
                    lockMask &= ~(1 << channel);
                }

                short duration;
                // A start frame with zero duration leaves the channel without a timer, so it stays
                // on that frame.
                if ((duration = readFrameDuration(channel, startFrame)) > 0) {
                    frameTimers[channel] = (byte) allocateTimer(duration, 50 + channel, false);
                    releaseTimer(frameTimers[channel]);
                    runningMask |= 1 << channel;
                } else {
                    frameTimers[channel] = -10;
                }
            } else {
                frameTimers[channel] = -10;
            }

            ++activeCount;
            updateChannel(channel, currentFrames[channel]);
            return channel;
        }
    }

    public static final boolean isChannelVisible(int channel) {
        return (hiddenMask & 1 << channel) == 0;
    }

    /**
     * Holding a channel pauses its frame timer, unblocks input when no other unheld channel still
     * locks it, and raises flag 63. Releasing it resumes the timer from its full length and blocks
     * input again if the channel locks it. Negative channels are ignored.
     */
    public static final void setChannelHeld(int channel, boolean held) {
        if (channel < 0) {
            return;
        }

        short duration;
        if (held) {
            heldMask |= 1 << channel;
            if (frameCounts[channel] > 1 && (duration = readFrameDuration(channel, 0)) > 0 && frameTimers[channel] >= 0) {
                holdTimer(frameTimers[channel]);
                runningMask &= ~(1 << channel);
            }

            // Channels other than this one that lock input, minus the held ones.
            short pending = (short) (lockMask & ~(1 << channel));

            for (int other = 0; other < activeCount; ++other) {
                if (other != channel && (heldMask & 1 << other) != 0) {
                    pending &= ~(1 << other);
                }
            }

            if (pending == 0) {
                GameCanvas.setInputBlocked(false);
            }

            enqueue(63);
        } else {
            heldMask &= ~(1 << channel);
            if (frameCounts[channel] > 1) {
                if ((duration = readFrameDuration(channel, 0)) > 0 && frameTimers[channel] >= 0) {
                    runTimer(frameTimers[channel]);
                    restartTimer(frameTimers[channel]);
                    runningMask |= 1 << channel;
                }

                if ((lockMask & 1 << channel) != 0) {
                    GameCanvas.setInputBlocked(true);
                }
            }
        }
    }

    /**
     * Widget of the index-th text element built by the last updateChannel call; the slot lists are
     * 1-based because element 0 holds the count.
     */
    private static final UiWidget textWidget(int layer, int index) {
        return GameCanvas.layerSprites[layer][textSlots[index + 1]];
    }

    private static final UiWidget rectWidget(int layer, int index) {
        return GameCanvas.layerSprites[layer][rectSlots[index + 1]];
    }

    private static final UiWidget imageWidget(int layer, int index) {
        return GameCanvas.layerSprites[layer][imageSlots[index + 1]];
    }

    /**
     * Rebuilds a channel's layer for one frame. For each element, the widget at the same layer
     * position is updated when its kind matches, replaced when it does not, and appended when
     * there is none. Leftover widgets are then cleared and the layout's hook adjusts the result.
     * The per-kind slot lists are rebuilt so the hooks can find widgets by their order within a
     * kind.
     */
    public static final void updateChannel(int channel, int frame) {
        textSlots[0] = 0;
        imageSlots[0] = 0;
        rectSlots[0] = 0;

        for (int i = 0; i < activeCount; i++) {
            setExpanded(i);
        }

        int elementCount = getElementCount(layoutIds[channel], frame);

        int index;
        for (index = 0; index < elementCount; ++index) {
            int[] values = readElement(layoutIds[channel], frame, index);
            UiWidget sprite;
            if (index < GameCanvas.layerSizes[channel]) {
                UiWidget current;
                if ((current = GameCanvas.layerSprites[channel][index]).widgetKind == toWidgetKind(values[0])) {
                    Rect bounds = current.bounds.copy();
                    boolean clipped = current.clipEnabled;
                    Rect clip = null;
                    if (clipped) {
                        clip = current.clipBounds.copy();
                    }

                    boolean changed;
                    // Repaints the old bounds only when something changed, the bounds lay in the
                    // 176 by 208 area, and they were inside any clip area.
                    if ((changed = applyWidget(current, values)) && bounds.intersects(0, 0, 176, 208) && (!clipped || bounds.intersect(clip))) {
                        GameCanvas.addDirtyRect(bounds, (short) channel, (short) 30);
                    }

                    sprite = current;
                    // Channel offsets set by moveChannel are applied again after every rebuild,
                    // since element positions come from the layout.
                    if (getXOffset(channel) != 0 || getYOffset(channel) != 0) {
                        sprite.bounds.translate(getXOffset(channel), getYOffset(channel));
                    }

                    sprite.visible = true;
                    if (changed) {
                        sprite.requestRedraw((byte) elementCount);
                    }
                } else {
                    sprite = createWidget(values);
                    if (getXOffset(channel) != 0 || getYOffset(channel) != 0) {
                        sprite.bounds.translate(getXOffset(channel), getYOffset(channel));
                    }
                    GameCanvas.replaceSprite(current, sprite, false);
                }
            } else {
                // Elements beyond the layer's current size are new widgets and get appended.
                sprite = createWidget(values);
                if (getXOffset(channel) != 0 || getYOffset(channel) != 0) {
                    sprite.bounds.translate(getXOffset(channel), getYOffset(channel));
                }

                GameCanvas.addSprite(channel, sprite);
            }

            // Records the widget's layer slot under its kind, so the hooks can ask for the n-th
            // image, rectangle or text widget.
            switch (sprite.widgetKind) {
                case 3:
                    imageSlots[++imageSlots[0]] = sprite.slotIndex;
                    break;
                case 4:
                    rectSlots[++rectSlots[0]] = sprite.slotIndex;
                    break;
                case 5:
                    textSlots[++textSlots[0]] = sprite.slotIndex;
                    break;
                default:
                    break;
            }
        }

        // Widgets left over from a frame with more elements are cleared from the end of the layer.
        GameCanvas.clearLayerFrom(index, channel);
        GameCanvas.resetLayerCount(channel);
        layoutChannel(channel, frame);

        for (int i = 0; i < activeCount; ++i) {
            clearExpanded(i);
        }

    }

    // The widget kind for a layout element kind: images 3, rectangles 4, text boxes 5.
    private static final byte toWidgetKind(int kind) {
        switch (kind) {
            case 2:
                return 4;
            case 3:
                return 5;
            default:
                return 3;
        }
    }

    /**
     * Channels stay packed from 0, so the first free slot ends the search; returns -10 when the
     * layout is not playing.
     */
    public static final int findChannel(int id) {
        for (int channel = 0; channel < 15; channel++) {
            if (layoutIds[channel] == id) {
                return channel;
            }
            if (layoutIds[channel] == -10) {
                return -10;
            }
        }
        return -10;
    }

    public static final int getXOffset(int channel) {
        if (channel < 0) {
            return 0;
        }
        return xOffsets[channel];
    }

    public static final int getYOffset(int channel) {
        if (channel < 0) {
            return 0;
        }
        return yOffsets[channel];
    }

    // Combines the two low bytes stored for the entry into one value, low byte first.
    public static final short readFrameDuration(int channel, int entry) {
        byte id = layoutIds[channel];
        return (short) ((layoutFrames[id][entry][1] & 0xff) << 8 | layoutFrames[id][entry][0] & 0xff);
    }

	/**
	 * For each unheld channel whose frame timer raised its tag this pass: steps to the next frame,
	 * starts a timer for that frame's duration (or marks the channel idle when it has none), and
	 * rebuilds the widgets.
	 */
	public static final void tickChannels() {
		for (int i = 0; i < activeCount; i++) {
			if (i < 0 || (heldMask & (1 << i)) != 0 || frameTimers[i] == -10)
				continue;
			if (isFlagSet(getTimerTag(frameTimers[i]))) {
				// The fired one-shot timer has already stopped itself, so its id is dropped before
				// a new timer is scheduled.
				frameTimers[i] = -10;
				if (advanceFrame(i) == -10)
					continue;
				if ((lockMask & (1 << i)) != 0)
					GameCanvas.setInputBlocked(true);
				short amount;
				if ((amount = readFrameDuration(i, currentFrames[i])) > 0) {
					frameTimers[i] = (byte) allocateTimer(amount, 50 + i, false);
					releaseTimer(frameTimers[i]);
					runningMask |= 1 << i;
				} else {
					frameTimers[i] = -10;
					runningMask &= ~(1 << i);
				}
				updateChannel(i, currentFrames[i]);
			}
		}
	}

	/**
	 * Moves one step forward, or backward when the reverse bit is set. Past either end it jumps to
	 * the loop frame; a channel without one is finished and -10 is returned.
	 */
	public static final int advanceFrame(int slot) {
		short value;
		if ((reverseMask & (1 << slot)) == 0)
			value = (short) (currentFrames[slot] + frameSteps[slot]);
		else
			value = (short) (currentFrames[slot] - frameSteps[slot]);
		// Both ends count, so a reversed channel finishes or loops when it passes frame 0.
		if (value >= frameCounts[slot] || value < 0)
			if (loopFrames[slot] == -10) {
				finishChannel(layoutIds[slot], currentFrames[slot]);
				return -10;
			} else
				value = loopFrames[slot];
		currentFrames[slot] = value;
		return 0;
	}

	public static final void removeAllChannels() {
		if (activeCount <= 0)
			return;
		for (int i = 0; i < activeCount; i++) {
			for (int j = 0; j < GameCanvas.layerSizes[i]; j++)
				if (GameCanvas.layerSprites[i][j] != null) {
					if (GameCanvas.layerSprites[i][j].active)
						GameCanvas.layerSprites[i][j].cleanup();
					GameCanvas.layerSprites[i][j] = null;
				}
			GameCanvas.layerSizes[i] = 0;
		}
		for (int i = 0; i < activeCount; i++)
			GameCanvas.resetLayerCount(i);
		for (int i = 0; i < 15; i++)
			layoutIds[i] = -10;
		for (int i = 0; i < activeCount; i++)
			if (frameTimers[i] >= 0) {
				stopTimer(frameTimers[i]);
				frameTimers[i] = -10;
			}
		activeCount = 0;
		hiddenMask = lockMask = heldMask = finishedMask = activeMask = runningMask = 0;
		for (int i = 0; i < xOffsets.length; i++)
			yOffsets[i] = xOffsets[i] = 0;
		GameCanvas.softKeyBar.setLabelsEnabled(true);
	}

	/**
	 * Frees the topmost count channels (all of them when count reaches activeCount), then unblocks
	 * input unless a remaining unheld channel still locks it.
	 */
	public static final void removeLastChannels(int count) {
		if (count == 0)
			return;
		if (count >= activeCount) {
			removeAllChannels();
			return;
		}
		for (int i = activeCount - count; i < activeCount; i++) {
			layoutIds[i] = -10;
			yOffsets[i] = xOffsets[i] = 0;
			if (frameTimers[i] >= 0) {
				stopTimer(frameTimers[i]);
			}
			activeMask &= ~(1 << i);
			finishedMask &= ~(1 << i);
			heldMask &= ~(1 << i);
			hiddenMask &= ~(1 << i);

			lockMask &= ~(1 << i);
			runningMask &= ~(1 << i);

			GameCanvas.resetLayerCount(i);
			GameCanvas.clearLayerFrom(0, i);
		}
		activeCount -= count;
		if (GameCanvas.inputBlocked) {
			int flag = 0;
			for (int h = 0; h < activeCount; h++) {
				if ((lockMask & (1 << h)) != 0 && (heldMask & (1 << h)) == 0) {
					flag = 1;
					break;
				}
			}
			if (flag == 0)
				GameCanvas.setInputBlocked(false);
		}
	}

	/**
	 * Removes a playing layout and moves every higher channel down one slot. Their timers are
	 * retagged to 50 + new slot so tickChannels still matches them. Example for the masks:
	 * removing slot 1 turns 1011 into 101.
	 */
	public static final void removeChannel(int id) {
		int slot;
		if ((slot = findChannel(id)) == 15 || slot == -10)
			return;
		if (frameTimers[slot] >= 0) {
			stopTimer(frameTimers[slot]);
			frameTimers[slot] = -10;

			runningMask &= ~(1 << slot);
		}
		GameCanvas.resetLayerCount(slot);
		GameCanvas.clearLayerFrom(0, slot);
		// Each channel above the removed one slides down a slot, taking its widgets, offsets and
		// registrations with it.
		if (slot < activeCount - 1) {
			for (int i = slot; i < activeCount - 1; i++) {
				layoutIds[i] = layoutIds[i + 1];
				frameTimers[i] = frameTimers[i + 1];
				if (frameTimers[i] >= 0)
					setTimerTag(frameTimers[i], (byte) (50 + i));
				GameCanvas.layerSprites[i] = GameCanvas.layerSprites[i + 1];
				GameCanvas.layerSizes[i] = GameCanvas.layerSizes[i + 1];
				frameSteps[i] = frameSteps[i + 1];
				frameCounts[i] = frameCounts[i + 1];
				currentFrames[i] = currentFrames[i + 1];
				loopFrames[i] = loopFrames[i + 1];
				xOffsets[i] = xOffsets[i + 1];
				yOffsets[i] = yOffsets[i + 1];
				for (int j = 0; j < 30; j++)
					GameCanvas.registeredSlots[i][j] = GameCanvas.registeredSlots[i + 1][j];
				GameCanvas.registeredCounts[i] = GameCanvas.registeredCounts[i + 1];
			}

		} else {
			xOffsets[slot] = 0;
			yOffsets[slot] = 0;
		}
		// drop the slot's bit from each mask, moving the higher bits down by one
		activeMask = (short) ((activeMask & ~((1 << slot + 1) - 1))
				>> 1 | activeMask & ((1 << slot) - 1));
		runningMask = (short) ((runningMask & ~((1 << slot + 1) - 1))
				>> 1 | runningMask & ((1 << slot) - 1));
		finishedMask = (short) ((finishedMask & ~((1 << slot + 1) - 1))
				>> 1 | finishedMask & ((1 << slot) - 1));
		reverseMask = (short) ((reverseMask & ~((1 << slot + 1) - 1))
				>> 1 | reverseMask & ((1 << slot) - 1));
		heldMask = (short) ((heldMask & ~((1 << slot + 1) - 1))
				>> 1 | heldMask & ((1 << slot) - 1));
		expandedMask = (short) ((expandedMask & ~((1 << slot + 1) - 1))
				>> 1 | expandedMask & ((1 << slot) - 1));
		lockMask = (short) ((lockMask & ~((1 << slot + 1) - 1))
				>> 1 | lockMask & ((1 << slot) - 1));
		hiddenMask = (short) ((hiddenMask & ~((1 << slot + 1) - 1))
				>> 1 | hiddenMask & ((1 << slot) - 1));
		activeCount--;
		layoutIds[activeCount] = -10;
		frameTimers[activeCount] = -10;
		GameCanvas.layerSizes[activeCount] = 0;
		GameCanvas.layerSprites[activeCount] = null;
		// The freed top slot gets a fresh empty layer of 30 widgets.
		GameCanvas.layerSprites[activeCount] = new UiWidget[30];
		if (GameCanvas.inputBlocked) {
			int flag = 0;
			for (int h = 0; h < activeCount; h++) {
				if ((lockMask & (1 << h)) != 0 && (heldMask & (1 << h)) == 0) {
					flag = 1;
					break;
				}
			}
			if (flag == 0)
				GameCanvas.setInputBlocked(false);
		}
	}

	/**
	 * Sets a channel's position offset and moves its widgets by the difference from the old
	 * offset, so x and y are absolute offsets. For a layout that is not playing, the offset is
	 * stored in slot activeCount, the first free slot while channels stay packed.
	 */
	public static final void moveChannel(int id, int x, int y, boolean relative) {
		int slot;
		if ((slot = findChannel(id)) < 0) {
			slot = activeCount;
		} else {
			for (int j = 0; j < GameCanvas.layerSizes[slot]; j++)
				if (relative)
					GameCanvas.layerSprites[slot][j].moveBy(x - xOffsets[slot], y - yOffsets[slot]);
				else {
					GameCanvas.layerSprites[slot][j].bounds.translate(x - xOffsets[slot], y - yOffsets[slot]);
					GameCanvas.layerSprites[slot][j].requestRedraw((byte) 40);
				}
		}
		xOffsets[slot] = (short) x;
		yOffsets[slot] = (short) y;
	}

	/**
	 * Runs when a channel passes its last frame and has no loop frame. It holds the channel, marks
	 * it finished, drops its input lock, unblocks input if no unheld locked channel remains, and
	 * raises flag 64.
	 */
	private static final void finishChannel(int id, int channel) {
		int slot;
		setChannelHeld(slot = findChannel(id), true);
		finishedMask |= 1 << slot;
		lockMask &= ~(1 << slot);
		short lockedMask = lockMask;
		for (int j = 0; j < activeCount; j++) {
			if ((heldMask & (1 << j)) != 0)
				lockedMask &= ~(1 << j);
		}
		if (lockedMask == 0)
			GameCanvas.setInputBlocked(false);
		enqueue(64);
	}

	/**
	 * Per-layout hook run after each rebuild; layouts without a case keep their widgets as
	 * decoded.
	 */
	private static final void layoutChannel(int channel, int frame) {
		switch (layoutIds[channel]) {
		default:
		case 0:
			break;
		case 2:
			layoutBoxed(channel, frame);
			break;
		case 3:
			break;
		case 4:
			layoutMainMenu(channel, frame);
			break;
		case 8:
			layoutDialog(channel, frame);
			break;
		case 7:
			layoutDetails(channel, frame);
			break;
		case 9:
			layoutGameMenu(channel, frame);
			break;
		case 5:
			layoutPlayMenu(channel, frame);
			break;
		case 11:
			layoutSound(channel, frame);
			break;
		case 6:
			layoutOptionsMenu(channel, frame);
			break;
		case 10:
			layoutLoading(channel, frame);
			break;
		case 1:
			layoutBackdrop(channel, frame);
			break;
		case 12:
			layoutScrollList(channel, frame);
			break;
		case 13:
			layoutPuzzle(channel, frame);
			break;
		case 14:
			layoutPlayerCount(channel, frame);
			break;
		case 15:
			layoutPictures(channel, frame);
			break;
		case 16:
			layoutNameEntry(channel, frame);
			break;
		case 17:
			layoutRound(channel, frame);
			break;
		case 18:
			layoutRanking(channel, frame);
			break;
		case 19:
			layoutCard(channel, frame);
			break;
		}
	}

	public static final void setExpanded(int slot) {
		expandedMask |= 1 << slot;
	}

	public static final void clearExpanded(int slot) {
		expandedMask &= ~(1 << slot);
	}

	/**
	 * In state 13 the header bar takes another colour and its symbol and arrows are hidden; in
	 * every other state they are shown.
	 */
	private static final void layoutBackdrop(int channel, int frame) {
		UiWidget headerBar = rectWidget(channel, 0);
		UiWidget symbol = imageWidget(channel, 0);
		UiWidget leftArrow = imageWidget(channel, 1);
		UiWidget rightArrow = imageWidget(channel, 2);
		switch (CMIDlet.game.state) {
		case 13:
			headerBar.setColor(70250);
			symbol.setActive(false);
			leftArrow.setActive(false);
			rightArrow.setActive(false);
			break;
		default:
			rectWidget(channel, 0).setColor(9109761);
			symbol.setActive(true);
			leftArrow.setActive(true);
			rightArrow.setActive(true);
			break;
		}
	}

	/**
	 * Fills in the main menu texts, shows only the picture of the selected entry, and centres the
	 * highlight card on the matching marker sprite.
	 */
	private static final void layoutMainMenu(int channel, int frame) {
		UiWidget card = rectWidget(channel, 0);
		UiWidget[] entries = new UiWidget[textSlots[0]];
		for (int i = 0; i < menuEntries[menuId].length; i++) {
			(entries[i] = textWidget(channel, i)).setTextResource(menuEntries[menuId][i]);
			if (i == menuSelection)
				entries[i].setFontId((byte) 1);
			GameCanvas.registerSpriteIndex(entries[i]);
		}
		UiWidget[] pictures = new UiWidget[imageSlots[0]];
		for (int i = 0; i < 6; i++) {
			(pictures[i] = imageWidget(channel, 10 + i)).setActive(false);
		}
		// With fewer than six entries, the picture indices from pictureShiftFrom on move up by
		// one. Example: five entries with the shift starting at 3 map to pictures 10, 11, 12, 14
		// and 15, skipping 13.
		menuPictures = new int[menuEntries[menuId].length];
		for (int i = 0; i < menuPictures.length; i++) {
			menuPictures[i] = 10 + i;
			if (menuPictures.length < 6 && i >= pictureShiftFrom)
				menuPictures[i] = 10 + i + 1;
		}
		imageWidget(channel, menuPictures[menuSelection]).setActive(true);
		card.setColor(16777215);
		card.shapeType = 7;
		card.bounds.centerIn(GameCanvas.findSprite(channel, 3, 17 + menuSelection).bounds);
		// The marker after the last entry is hidden.
		GameCanvas.findSprite(channel, 3, 17 + menuEntries[menuId].length).setActive(false);
		GameCanvas.registerSpriteIndex(card);
	}

	/**
	 * Info screen: sets the title, then a body chosen by infoKind with its placeholders filled in,
	 * and shows a scroll bar only when the body overflows.
	 */
	private static final void layoutDetails(int channel, int frame) {
		textWidget(channel, 0).setTextResource(infoTitle);
		switch (infoKind) {
		case 0:
			for (int i = 133; i <= 135; i++)
				loadText(i);
			break;
		case 1:
			loadText(142);
			break;
		default:
			break;
		}
		if (infoKind == 1) {
			byte[] buff = loadText(142);
			// '|' in this text is replaced by the MIDlet-Version application property.
			buff = Engine.replaceBytes(buff, "|".getBytes(), Engine.stringToBytes(CMIDlet.instance.getAppProperty("MIDlet-Version")));
			textWidget(channel, 1).setItemText(buff);
		} else if (infoKind == 0) {
			byte[] buff;
			buff = Engine.concatBytes(loadText(133), "\n\n".getBytes());
			buff = Engine.concatBytes(buff, loadText(135));
			buff = Engine.concatBytes(buff, "\n\n".getBytes());
			buff = Engine.concatBytes(buff, loadText(134));
			textWidget(channel, 1).setItemText(buff);
		} else if (infoKind == 7) {
			byte[] buff;
			// Result text: '~' becomes the first player's name. With more than two winners, '$'
			// and '|' become the second and third names; otherwise '|' becomes the second name and
			// the ', $' part is removed.
			buff = Engine.replaceBytes(loadText(infoText), "~".getBytes(), playerNames[0]);
			if (winnerCount > 2) {
				buff = Engine.replaceBytes(Engine.replaceBytes(buff, "$".getBytes(), playerNames[1]), "|".getBytes(), playerNames[2]);
			} else
				buff = Engine.replaceBytes(Engine.replaceBytes(buff, "|".getBytes(), playerNames[1]), ", $".getBytes(), "".getBytes());
			textWidget(channel, 1).setItemText(buff);
		} else {
			textWidget(channel, 1).setTextResource(infoText);
		}
		UiWidget track = imageWidget(channel, 2);
		UiWidget thumb = imageWidget(channel, 3);
		// The thumb travels between 2 pixels inside the top and 2 pixels inside the bottom of the
		// track.
		textWidget(channel, 1).setScrollBars(thumb, thumb, track.bounds.y + 2, track.bounds.getBottom() - 2);
		GameCanvas.registerSpriteIndex(track);
		GameCanvas.registerSpriteIndex(thumb);
		if (!textWidget(channel, 1).needsScroll()) {
			track.setActive(false);
			thumb.setActive(false);
		} else {
			track.setActive(true);
			thumb.setActive(true);
		}

		textWidget(channel, 1).setArrows(imageWidget(channel, 0), imageWidget(channel, 1));
	}

	/**
	 * Text 129 is the score card: the text, a blank line, then the current player's name and
	 * score.
	 */
	private static final void layoutDialog(int channel, int frame) {
		UiWidget text = textWidget(channel, 0);
		if (dialogText == 129) {
			byte[] buff = Engine.concatBytes(Engine.concatBytes(
					Engine.concatBytes(loadText(dialogText), "\n \n".getBytes()), playerNames[Engine.playerIndex]), "\n".getBytes());
			buff = Engine.concatBytes(buff, (playerScores[Engine.playerIndex] + "").getBytes());
			text.setItemText(buff);
		} else
			text.setTextResource(dialogText);
		text.setArrows(imageWidget(channel, 1), imageWidget(channel, 2));
		text.setFontId((byte) 3);
		GameCanvas.registerSpriteIndex(text);
		UiWidget track = imageWidget(channel, 3);
		UiWidget thumb = imageWidget(channel, 4);
		text.setScrollBars(thumb, thumb, track.bounds.y + 2, track.bounds.getBottom() - 2);
		GameCanvas.registerSpriteIndex(track);
		GameCanvas.registerSpriteIndex(thumb);
		if (!text.needsScroll()) {
			track.setActive(false);
			thumb.setActive(false);
		} else {
			track.setActive(true);
			thumb.setActive(true);
		}
	}

	private static final void layoutGameMenu(int channel, int frame) {

		for (int i = 0; i < gameMenuEntries.length; i++) {
			textWidget(channel, i).setFontId((byte) 3);
			textWidget(channel, i).setTextResource(gameMenuEntries[i]);
		}

		UiWidget ring = rectWidget(channel, 0);
		UiWidget inner = rectWidget(channel, 1);
		ring.setColor(13497343);
		inner.setColor(16777215);
		ring.shapeType = 8;
		inner.shapeType = 8;
		ring.bounds.centerIn(textWidget(channel, 0).bounds);
		inner.bounds.centerIn(textWidget(channel, 0).bounds);
		GameCanvas.registerSpriteIndex(ring);
		GameCanvas.registerSpriteIndex(inner);
	}

	private static final void layoutPlayMenu(int channel, int frame) {
		UiWidget panel = rectWidget(channel, 0);
		UiWidget[] options = new UiWidget[textSlots[0]];
		for (int i = 0; i < menuEntries[menuId].length; i++) {
			(options[i] = textWidget(channel, i)).setTextResource(menuEntries[menuId][i]);
			GameCanvas.registerSpriteIndex(options[i]);
		}
		options[menuSelection].setFontId((byte) 1);
		UiWidget[] pictures = new UiWidget[imageSlots[0]];
		for (int i = 0; i < menuEntries[menuId].length; i++) {
			(pictures[i] = imageWidget(channel, 10 + i)).setActive(false);
		}
		pictures[menuSelection].setActive(true);
		panel.setColor(16777215);
		panel.shapeType = 7;
		panel.bounds.centerY(options[menuSelection].bounds, false);
		GameCanvas.registerSpriteIndex(panel);
	}

	private static final void layoutLoading(int channel, int frame) {
		rectWidget(channel, 0).setColor(16777215);
		GameCanvas.registerSpriteIndex(textWidget(channel, 0));
	}

	/**
	 * Pictures 10, 12 and 11 belong to entries 0, 1 and 2, in that order.
	 */
	private static final void layoutOptionsMenu(int channel, int frame) {
		UiWidget card = rectWidget(channel, 0);
		UiWidget[] options = new UiWidget[textSlots[0]];
		for (int i = 0; i < menuEntries[menuId].length; i++) {
			(options[i] = textWidget(channel, i)).setTextResource(menuEntries[menuId][i]);
			if (i == menuSelection)
				options[i].setFontId((byte) 1);
			GameCanvas.registerSpriteIndex(options[i]);
		}
		imageWidget(channel, 16).setActive(false);
		UiWidget[] pictures = new UiWidget[imageSlots[0]];
		(pictures[0] = imageWidget(channel, 10)).setActive(false);
		(pictures[1] = imageWidget(channel, 12)).setActive(false);
		(pictures[2] = imageWidget(channel, 11)).setActive(false);
		pictures[menuSelection].setActive(true);
		card.setColor(16777215);
		card.shapeType = 7;
		card.bounds.centerY(options[menuSelection].bounds, false);
		GameCanvas.registerSpriteIndex(card);
	}

	/**
	 * Shows the image widgets that match the current sound setting: widget 2 when sound is on,
	 * widgets 1 and 3 when it is off.
	 */
	private static final void layoutSound(int channel, int frame) {
		GameCanvas.registerSpriteIndex(imageWidget(channel, 1));
		GameCanvas.registerSpriteIndex(imageWidget(channel, 2));
		GameCanvas.registerSpriteIndex(imageWidget(channel, 3));
		if (MidiPlayer.volumeIndex != 0) {
			imageWidget(channel, 1).setActive(false);
			imageWidget(channel, 2).setActive(true);
			imageWidget(channel, 3).setActive(false);
		} else {
			imageWidget(channel, 1).setActive(true);
			imageWidget(channel, 2).setActive(false);
			imageWidget(channel, 3).setActive(true);
		}
		UiWidget panel = rectWidget(channel, 0);
		panel.setColor(16777215);
		panel.shapeType = 7;
		GameCanvas.registerSpriteIndex(panel);
		panel.setActive(false);
	}

	private static final void layoutBoxed(int channel, int frame) {
		UiWidget panel = rectWidget(channel, 0);
		panel.setColor(9109761);
		panel = rectWidget(channel, 1);
		panel.setColor(0);
		panel.shapeType = 8;

	}

	/**
	 * Eight visible rows of a list, where row i shows item listSelection - listRow + i. State 15
	 * lists sentence texts starting from text 1, state 23 lists dare texts starting from 108, and
	 * the word list shows each scrambled word or, once solved, its explanation. Example: selection
	 * 10 on row 3 shows items 7 to 14.
	 */
	private static final void layoutScrollList(int channel, int frame) {
		UiWidget title = textWidget(channel, 0);
		UiWidget marker = rectWidget(channel, 0);
		marker.shapeType = 8;
		marker.setColor(16740721);
		if (CMIDlet.game.state == 15) {
			title.setTextResource(147);
			UiWidget[] rows = new UiWidget[8];
			for (int i = 0; i < 8; i++) {
				rows[i] = textWidget(channel, i + 1);
				rows[i].setItemText(Engine.loadText(listSelection + i + 1 - listRow));
				rows[i].setScrollMode((byte) 0);
				GameCanvas.registerSpriteIndex(rows[i]);
			}
			rows[listRow].setFontId((byte) 3);
			marker.centerXIn(rows[listRow].bounds, false);
			marker.centerYIn(rows[listRow].bounds, false);
		} else if (CMIDlet.game.state == 23) {
			title.setTextResource(163);
			UiWidget[] rows = new UiWidget[8];
			for (int i = 0; i < 8; i++) {
				rows[i] = textWidget(channel, i + 1);
				rows[i].setItemText(Engine.loadText(listSelection + i + 108 - listRow));
				rows[i].setScrollMode((byte) 0);
				GameCanvas.registerSpriteIndex(rows[i]);
			}
			rows[listRow].setFontId((byte) 3);
			marker.centerXIn(rows[listRow].bounds, false);
			marker.centerYIn(rows[listRow].bounds, false);
		} else {
			title.setTextResource(148);
			UiWidget[] rows = new UiWidget[8];
			for (int i = 0; i < 8; i++) {
				rows[i] = textWidget(channel, i + 1);
				if (Engine.wordSolved[listSelection + i - listRow] == 0)
					rows[i].setItemText(Engine.stringToBytes(Engine.scrambledWords[listSelection + i - listRow]));
				else {
					rows[i].setTextResource(Engine.wordExplanations[listSelection + i - listRow]);
					rows[i].setScrollMode((byte) 0);
				}
				GameCanvas.registerSpriteIndex(rows[i]);
			}
			rows[listRow].setFontId((byte) 3);
			marker.centerXIn(rows[listRow].bounds, false);
			marker.centerYIn(rows[listRow].bounds, false);
		}

		GameCanvas.registerSpriteIndex(marker);
		UiWidget upArrow = imageWidget(channel, 1);
		UiWidget downArrow = imageWidget(channel, 0);

		// At the top of the list only the down arrow is shown.
		if (listSelection == 0) {
			upArrow.setActive(false);
			downArrow.setActive(true);
		}
	}

    private static final void layoutPuzzle(int channel, int frame) {
    	GameCanvas.registerSpriteIndex(textWidget(channel, 0));
    	textWidget(channel, 1).setFontId((byte) 6);
    	GameCanvas.registerSpriteIndex(textWidget(channel, 1));
    	textWidget(channel, 1).setArrows(imageWidget(channel, 0), imageWidget(channel, 1));
    }

    /**
     * The three options map to 2, 3 and 4 players in processState; the first option starts
     * selected and the others use font 6.
     */
    private static final void layoutPlayerCount(int channel, int frame) {
    	textWidget(channel, 0).setTextResource(56);
    	UiWidget[] options = new UiWidget[3];
    	for (int idx = 0; idx < 3; idx++) {
    	    options[idx] = textWidget(channel, 1 + idx);
    	    options[idx].setTextResource(57 + idx);
    	    if (idx > 0) {
    	    	options[idx].setFontId((byte) 6);
    	    }
    	    GameCanvas.registerSpriteIndex(options[idx]);
    	}
	
    	UiWidget ring = rectWidget(channel, 0);
    	UiWidget inner = rectWidget(channel, 1);
    	ring.setColor(16777215);
    	ring.shapeType = 8;
    	inner.setColor(13497343);
    	inner.shapeType = 8;
    	ring.bounds.centerIn(options[0].bounds);
    	inner.bounds.centerIn(options[0].bounds);
    	GameCanvas.registerSpriteIndex(ring);
    	GameCanvas.registerSpriteIndex(inner);
    }

    /**
     * '$' becomes the 1-based number of the player who is choosing.
     */
    private static final void layoutPictures(int channel, int frame) {
    	textWidget(channel, 0).setItemText(replaceBytes(loadText(36), "$".getBytes(), new StringBuffer().append("").append(playerIndex + 1).toString().getBytes()));
    	for (int idx = 0; idx < 4; idx++) {
    	    rectWidget(channel, 2 + idx).setActive(false);
    	}
	
    	UiWidget[] pictureNames = new UiWidget[4];
    	for (int idx = 0; idx < pictureNames.length; idx++) {
    	    pictureNames[idx] = textWidget(channel, idx + 1);
    	    pictureNames[idx].setItemText(toUpperBytes(loadText(48 + idx)));
    	    GameCanvas.registerSpriteIndex(pictureNames[idx]);
    	}
	
    	UiWidget ring = rectWidget(channel, 0);
    	UiWidget inner = rectWidget(channel, 1);
    	ring.setColor(16777215);
    	ring.shapeType = 8;
    	inner.setColor(13497343);
    	inner.shapeType = 8;
    	ring.bounds.centerY(pictureNames[0].bounds, false);
    	inner.bounds.centerY(pictureNames[0].bounds, false);
    	GameCanvas.registerSpriteIndex(ring);
    	GameCanvas.registerSpriteIndex(inner);
    }

    private static final void layoutNameEntry(int channel, int frame) {
    	UiWidget ring = rectWidget(channel, 0);
    	UiWidget inner = rectWidget(channel, 1);
    	ring.setColor(16777215);
    	inner.setColor(13497343);
    	ring.shapeType = 8;
    	inner.shapeType = 8;
    	textWidget(channel, 0).setItemText(replaceBytes(loadText(52), "$".getBytes(), new StringBuffer().append("").append(playerIndex + 1).toString().getBytes()));
        GameCanvas.registerSpriteIndex(textWidget(channel, 1));
    }

    /**
     * In state 21 the title names the round and the choices are texts 105 to 107; in other states
     * they are texts 124 to 126. '~' in the body becomes the current player's name.
     */
    private static final void layoutRound(int channel, int frame) {
    	UiWidget ring;
    	(ring = rectWidget(channel, 0)).setColor(13497343);
    	ring.shapeType = 8;
    	GameCanvas.registerSpriteIndex(ring);
    	UiWidget inner;
    	(inner = rectWidget(channel, 1)).setColor(16777215);
    	inner.shapeType = 8;
    	GameCanvas.registerSpriteIndex(inner);
	
    	UiWidget title = textWidget(channel, 0);
    	if (CMIDlet.game.state == 21) {
    	    title.setItemText(replaceBytes(loadText(128), "$".getBytes(), new StringBuffer().append("").append(roundNumber).toString().getBytes()));
    	}
    	GameCanvas.registerSpriteIndex(title);
	
    	UiWidget body = textWidget(channel, 1);
    	body.setItemText(replaceBytes(loadText(CMIDlet.game.state == 21 ? 138 : 123), "~".getBytes(), playerNames[playerIndex]));
    	body.setScrollMode((byte) 1);
    	body.updateAnimation();
    	GameCanvas.registerSpriteIndex(body);
	
    	UiWidget[] cells = new UiWidget[3];
    	byte[][] texts = new byte[3][];
    	for (int idx = 0; idx < 3; idx++) {
    	    cells[idx] = textWidget(channel, idx + 2);
    	    if (CMIDlet.game.state == 21) {
    		texts[idx] = loadText(105 + idx);
    	    } else {
    		texts[idx] = loadText(124 + idx);
    	    }
    	    cells[idx].setItemText(texts[idx]);
    	    GameCanvas.registerSpriteIndex(cells[idx]);
    	}
    }

    /**
     * Sorts the players and lists 'place. name' for each, drawing each player's picture at the
     * position of a hidden placeholder rectangle.
     */
    private static final void layoutRanking(int channel, int frame) {
    	textWidget(channel, 0).setTextResource(cardText);
    	sortByScore();
    	for (int idx = 0; idx < 4; idx++) {
    	    rectWidget(channel, idx).setActive(false);
    	}
    	for (int idx = 0; idx < playerCount; idx++) {
    	    textWidget(channel, idx + 1).setItemText(concatBytes(new StringBuffer().append(rankPlaces(playerCount)[idx]).append(".").toString().getBytes(), playerNames[idx]));
    	    GameCanvas.addOverlay(UiWidget.createIcon(rectWidget(channel, idx).bounds.x, rectWidget(channel, idx).bounds.y, pictureImages[playerPictures[idx]]));
    	    textWidget(channel, idx + 1).setScrollMode((byte) 0);
    	}
    	GameCanvas.overlayLayer = activeCount - 1;
    }

    /**
     * Text 55 hands over to the next player: '$' becomes the current player's number and '|' the
     * next one's, wrapping to 1 after the last. Example: player index 2 of 3 gives 3 and 1.
     */
    private static final void layoutCard(int channel, int frame) {
    	UiWidget message = textWidget(channel, 0);
    	switch (cardText) {
    	case 55: {
    	    message.setItemText(replaceBytes(replaceBytes(loadText(55), "$".getBytes(), new StringBuffer().append("").append(playerIndex + 1).toString().getBytes()), "|".getBytes(),
    	    	    new StringBuffer().append("").append(playerIndex + 1 == playerCount ? 1 : playerIndex + 2).toString().getBytes()));
    	    break;
    	}
    	case 129: {
    	    message.setItemText(concatBytes(concatBytes(concatBytes(concatBytes(loadText(cardText), "\n \n".getBytes()), playerNames[playerIndex]), "\n".getBytes()),
    	    	    new StringBuffer().append("").append(playerScores[playerIndex]).toString().getBytes()));
    	    break;
    	}
    	case 149:
    	    break;
    	default:
    	    message.setTextResource(dareText);
    	    break;
    	}
    	GameCanvas.registerSpriteIndex(message);
    	message.setArrows(imageWidget(channel, 1), imageWidget(channel, 2));
    	UiWidget track = imageWidget(channel, 3);
    	UiWidget thumb = imageWidget(channel, 4);
    	message.setScrollBars(thumb, thumb, track.bounds.y + 2, track.bounds.getBottom() - 2);
    	GameCanvas.registerSpriteIndex(track);
    	GameCanvas.registerSpriteIndex(thumb);
    	if (!message.needsScroll()) {
    	    track.setActive(false);
    	    thumb.setActive(false);
    	    return;
    	}
    	track.setActive(true);
    	thumb.setActive(true);
    }

    public static final void seedRandom() {
        randomSeed = System.currentTimeMillis();
        randomMask = 281474976710655L;
    }

    // 48-bit linear congruential step
    public static final int nextRandom() {
        // Uses the same multiplier, increment and 48-bit mask as java.util.Random, but seeds from
        // the clock without scrambling; returns bits 16 to 47 of the new state.
        randomSeed = randomSeed * 25214903917L + 11L & randomMask;
        return (int) (randomSeed >>> 16);
    }

    /**
     * The sign bit is cleared before the modulo, so the result lies in 0 to bound - 1 for a
     * positive bound.
     */
    public static final int nextRandomBelow(int bound) {
        return (nextRandom() & Integer.MAX_VALUE) % bound;
    }

    /**
     * Reads bits most significant first, where bit 0 is the top bit of byte 0. Signed values are
     * sign-magnitude: a set top bit negates the remaining bits. Example: the 5 bits 10011 give 19
     * unsigned and -3 signed.
     */
    public static final int readBits(int bits, byte[] src, int offset, boolean signed) {
        int value = 0;
        for (int pos = offset; pos < offset + bits; pos++) {
            if ((src[pos >> 3] & 1 << 7 - (pos & 7)) != 0) {
                value |= 1 << bits - 1 - (pos - offset);
            }
        }
        if (signed && (value & 1 << bits - 1) != 0) {
            int neg;
            value = -(neg = value & ~(1 << bits - 1));
        }
        return value;
    }

    public static final int readBits(int bits, byte[] src, int offset) {
        return readBits(bits, src, offset, false);
    }

    /**
     * Same as readBits, over an array holding one byte per short.
     */
    public static final int readPackedBits(int bits, short[] src, int offset, boolean signed) {
        int value = 0;
        for (int pos = offset; pos < offset + bits; pos++) {
            if ((src[pos >> 3] & 1 << 7 - (pos & 7)) != 0) {
                value |= 1 << bits - 1 - (pos - offset);
            }
        }
        if (signed && (value & 1 << bits - 1) != 0) {
            int neg;
            value = -(neg = value & ~(1 << bits - 1));
        }
        return value;
    }

    public static final int readPackedBits(int bits, short[] src, int offset) {
        return readPackedBits(bits, src, offset, false);
    }

    public static final int readInt(byte[] src, int offset, boolean bigEndian) {
        int value = 0;
        for (int idx = offset; idx < offset + 4; idx++) {
            value += (src[idx] & 255) << (bigEndian ? offset + 3 - idx : idx - offset) * 8;
        }
        return value;
    }

    public static final byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        for (int idx = 3; idx >= 0; idx--) {
            bytes[idx] = (byte) (255 & value);
            value >>= 8;
        }
        return bytes;
    }

    /**
     * Little-endian. The high byte keeps its sign, so values from 0x8000 up come out negative.
     */
    public static final short readShort(byte[] src, int offset) {
        return (short) (255 & src[offset] | src[offset + 1] << 8);
    }

    /**
     * Ends a loader state: switches to the stored target with no further interim state and with
     * the entry steps.
     */
    public final void finishLoading() {
        nextState = targetState;
        interimState = 1;
        runStateEntry = true;
        closeOnSwitch = true;
        enqueue(45);
        inInterimState = false;
    }

    public final void transitionTo(short nextState) {
        setState(nextState, (short) 1);
    }

    /**
     * Requests a switch at the end of the current pass by raising flag 45. interimState 1 goes
     * straight to nextState with the entry steps; 2 or 3 passes through that loader state first,
     * keeping nextState as the target.
     */
    public final void setState(short nextState, short interimState) {
        this.nextState = nextState;
        this.runStateEntry = true;
        this.closeOnSwitch = true;
        this.interimState = interimState;
        enqueue(45);
    }

    /**
     * Switches back without the entry steps, so the destination's existing channels and widgets
     * stay as they are; used when a popup closes.
     */
    public final void returnToState(short nextState) {
        this.nextState = nextState;
        this.runStateEntry = false;
        this.closeOnSwitch = true;
        enqueue(45);
    }

    /**
     * Entry steps of a state, run after its layouts are added; each case sets up channels, music,
     * soft keys and any state data.
     */
    private final void enterState() {
    	switch (state) {
    	// Startup: shows a logo, opens the save, loads the layouts, the texts, the image cache and
    	// the music, then marks the target's images; processState 2 loads them one per pass.
    	case 2:
    	    try {
    		GameCanvas.softKeyBar.setActive(false);
    		Image image = null;
    		try {
    		    image = Image.createImage("/ama_logo.png");
    		} catch (IOException ex) {
    		        		    ex.printStackTrace();
    		}
    		UiWidget logo;
    		(logo = UiWidget.createImage(0, 0, image, (byte) -1)).centerOnScreen();
    		GameCanvas.addOverlay(logo);
    		activeScene.repaint();
    		activeScene.serviceRepaints();
    		MidiPlayer.playKeyTone();
    		openRecordStore();
    		initImageArrays();
    		loadResource(0);
    		advanceResource((byte) 0);
    		unloadResource(0);
    		System.gc();
    		loadChunks((byte) 3, -1);
    		preloadImageData();
    		loadResource(1);
    		loadMusic();
    		unloadResource(1);
    		markNeededImages(targetState);
    		countImagesToLoad();
    		startupLoaded = false;
    		inInterimState = true;
    		return;
    	    } catch (Exception ex) {
    		    		ex.printStackTrace();
    		return;
    	    }
    	// Loader: marks and counts the images the target needs, and processState 3 then loads
    	// them.
    	case 3:
    	    loading = true;
    	    boolean changed = markNeededImages(targetState);
    	    countImagesToLoad();
    	    GameCanvas.needsRepaint = true;
    	    if (changed) {
    		loadResource(2);
    		return;
    	    }
    	    break;
    	// Dialog: the packed dialog above the current top becomes the top, and a level is pushed
    	// so the screen below stops receiving flags while its animations keep running; then the
    	// dialog layout (8) is added.
    	case 4:
    	    dialogTop++;
    	    restoreTop();
    	    pushLevel(false, false);
    	    activeScene.setSoftKeyLabels(dialogLeftLabel, dialogRightLabel);
    	    addSimpleChannel((byte) 8);
    	    if (dialogAutoClose) {
    		// Tag 68 is the flag processState 4 watches to close the dialog after 2 seconds.
    		dialogTimer = allocateTimer(2000, 68, false);
    		releaseTimer(dialogTimer);
    	    }
    	    // Kind 10 also shows the sound selector, placed a third of the way down the dialog
    	    // box.
    	    switch (dialogKind) {
    	    case 10:
    	    	addSimpleChannel((byte) 11);
    	    	moveChannel(11, (176 - GameCanvas.getLayerSprite(11, 3).bounds.width) / 2, GameCanvas.getLayerSprite(8, 0).bounds.y + GameCanvas.getLayerSprite(8, 0).bounds.height / 3, false);
    	    	break;
    	    case 11:
    	    case 2:
    		activeScene.setSoftKeyLabels(-1, 137);
    		break;
    	    case 5:
    		activeScene.setSoftKeyLabels(158, 159);
    		break;
    	    default:
    		break;
    	    }
    	    return;
    	// Game menu, shown over a frozen screen.
    	case 5:
    	    pushFrozenLevel(false);
    	    MidiPlayer.stop();
    	    addSimpleChannel((byte) 9);
    	    onKeyPressed((byte) 0);
    	    return;
    	// Pause screen: uses the dialog layout with text 168 over a frozen, dimmed screen.
    	case 6:
    	    pushFrozenLevel(true);
    	    MidiPlayer.stop();
    	    if (pausedState == 7) {
    		GameCanvas.softKeyBar.setActive(true);
    	    }
    	    dialogText = 168;
    	    addSimpleChannel((byte) 8);
    	    activeScene.setSoftKeyLabels(164, -1);
    	    GameCanvas.setInputBlocked(false);
    	    return;
    	case 7:
    	    addSimpleChannel((byte) 0);
    	    MidiPlayer.play(-1, 0);
    	    activeScene.setSoftKeyLabels(0, 0);
    	    GameCanvas.softKeyBar.setActive(false);
    	    break;
    	case 8:
    	    isLoaded = true;
    	    compactLayout = false;
    	    if (compactLayout) {
    			addSimpleChannel((byte) 3);
    	    } else if (isLoaded) {
    			addSimpleChannel((byte) 22);
    	    } else {
    			addSimpleChannel((byte) 21);
    	    }
    	    MidiPlayer.play(0, -1);
    	    activeScene.setSoftKeyLabels(175, -1);
    	    GameCanvas.softKeyBar.setActive(true);
    	    return;
    	// Main menu: restores the menu's last selection.
    	case 9:
    	    menuSelection = savedMenuSelections[menuId];
    	    addSimpleChannel((byte) 4);
    	    MidiPlayer.play(0, -1);
    	    activeScene.setSoftKeyLabels(169, -1);
    	    return;
    	case 10:
    	    addSimpleChannel((byte) 1);
    	    addSimpleChannel((byte) 7);
    	    MidiPlayer.play(infoTrack, -1);
    	    if (previousState == 9 || previousState == 15 || previousState == 16 || previousState == 23) {
    	    	activeScene.updateSoftKey(-1, (byte) -1, 137, (byte) 17);
    	    	return;
    	    }
    	    if (infoKind == 7) {
    	    	activeScene.updateSoftKey(157, (byte) 16, 154, (byte) 17);
    	    	return;
    	    }
    	    activeScene.updateSoftKey(157, (byte) 16, 137, (byte) 17);
    	    return;
    	case 11:
    	    menuId = 1;
    	    menuSelection = savedMenuSelections[menuId];
    	    addSimpleChannel((byte) 5);
    	    MidiPlayer.play(0, -1);
    	    activeScene.setSoftKeyLabels(169, 137);
    	    return;
    	case 12:
    	    menuId = 2;
    	    if (previousState == 9) {
    	    	menuSelection = 0;
    	    } else {
    	    	menuSelection = savedMenuSelections[menuId];
    	    }
    	    addSimpleChannel((byte) 6);
    	    MidiPlayer.play(0, -1);
    	    activeScene.setSoftKeyLabels(169, 137);
    	    return;
    	// Sound setup. On first start (soundFromState 2) it shows a picture above the selector and
    	// sets sound on; otherwise the selector is centred in the area below the header.
    	case 13:
    	    try {
    			addSimpleChannel((byte) 1);
    			addSimpleChannel((byte) 11);
    			MidiPlayer.stop();
    			if (soundFromState == 2) {
    			    Rect rect = new Rect(0, 16, 176, 192);
    			    UiWidget box;
    			    GameCanvas.addOverlay(box = UiWidget.createIcon(0, rect.y, 65551));
    			    box.centerXIn(rect, true);
    			    soundSetting = 1;
    			    moveChannel(11, (176 - GameCanvas.getLayerSprite(11, 3).bounds.width) / 2, 104, false);
    			    activeScene.setSoftKeyLabels(169, -1);
    			} else {
    			    moveChannel(11, (176 - GameCanvas.getLayerSprite(11, 3).bounds.width) / 2, (192 - getImageHeight(65553)) / 2, false);
    			    activeScene.setSoftKeyLabels(-1, 137);
    			}
    			GameCanvas.softKeyBar.setActive(true);
    			return;
    	    } catch (Exception ex) {
    			    			ex.printStackTrace();
    			return;
    	    }
    	// Sentence puzzle: splits the next sentence into word tiles and shuffles the movable
    	// words.
    	case 14: {
    	    sentenceId = nextSentence;
    	    addSimpleChannel((byte) 2);
    	    addSimpleChannel((byte) 13);
    	    UiWidget title;
    	    (title = GameCanvas.getLayerSprite(13, 0)).setFontId((byte) 1);
    	    title.setTextResource(147);
    	    movableWords = filterSelectable(splitWords(loadText(sentenceId)));
    	    wordOrder = shuffleBytes(movableWords, false);
    	    // Reshuffles while the shuffled order still equals the solution.
    	    while (matchesPrefix(movableWords, wordOrder)) {
    			wordOrder = shuffleBytes(movableWords, false);
    	    }
    	    // Tiles are built in the shuffled order, and the first movable tile starts
    	    // highlighted.
    	    wordTiles = buildItems(remapRows(splitWords(loadText(sentenceId)), movableWords, wordOrder));
    	    wordTiles[movableWords[0]].setHighlight(13497343);
    	    layoutItems(wordTiles);
    	    tileCursor = 0;
    	    dragSource = -1;
    	    GameCanvas.needsRepaint = true;
    	    MidiPlayer.play(2, -1);
    	    activeScene.setSoftKeyLabels(169, 154);
    	    GameCanvas.softKeyBar.setActive(true);
    	    return;
    	}
    	case 15:
    	    addSimpleChannel((byte) 2);
    	    addSimpleChannel((byte) 12);
    	    findScrollBar();
    	    updateScrollBar(34);
    	    MidiPlayer.play(2, -1);
    	    activeScene.setSoftKeyLabels(169, 154);
    	    return;
    	// Word list. On first entry, each unsolved word (answers are texts 181 to 219) gets a
    	// scrambled label from a shuffle that keeps its first letter; explanations are texts 220
    	// to 258.
    	case 16:
    	    if (scrambledWords == null) {
    			scrambledWords = new String[39];
    			anagramWords = new String[39];
    			wordExplanations = new int[39];
    			wordSolved = solvedWords;
    			for (int idx = 0; idx < 39; idx++) {
    			    if (wordSolved[idx] == 0) {
    				anagramWords[idx] = bytesToString(loadText(181 + idx));
    				anagramWords[idx].length();
    				    				byte[] bytes = new byte[anagramWords[idx].length()];
    				for (int k = 0; k < bytes.length; k++) {
    				    bytes[k] = (byte) k;
    				}
    				shuffleBytes(bytes, true);
    				// reshuffle the letters until the scrambled label no longer matches the name
    				do {
    				    byte[] shuffled = shuffleBytes(bytes, true);
    				    scrambledWords[idx] = "";
    				    for (int j2 = 0; j2 < anagramWords[idx].length(); j2++) {
    					scrambledWords[idx] = new StringBuffer().append(scrambledWords[idx]).append(bytesToString(charToBytes(anagramWords[idx].charAt(shuffled[j2])))).toString();
    				    }
    				} while (matchesPrefix(stringToBytes(anagramWords[idx]), stringToBytes(scrambledWords[idx])));
    			    }
    			    wordExplanations[idx] = 220 + idx;
    			}
    	    }
    	    addSimpleChannel((byte) 2);
    	    addSimpleChannel((byte) 12);
    	    findScrollBar();
    	    updateScrollBar(39);
    	    MidiPlayer.play(3, -1);
    	    activeScene.updateSoftKey(169, (byte) 16, 154, (byte) 17);
    	    return;
    	// Anagram: one tile per letter of the scrambled word; the cursor starts on tile 1 because
    	// the first letter stays fixed.
    	case 17: {
    	    addSimpleChannel((byte) 2);
    	    addSimpleChannel((byte) 13);
    	    UiWidget title;
    	    (title = GameCanvas.getLayerSprite(13, 0)).setFontId((byte) 1);
    	    title.setTextResource(148);
    	    scrambledWord = stringToBytes(scrambledWords[listSelection]);
    	    expectedBytes = stringToBytes(anagramWords[listSelection]);
    	    wordExplanation = wordExplanations[listSelection];
    	    letters = new byte[scrambledWord.length][];
    	    for (int idx = 0; idx < scrambledWord.length; idx++) {
    			letters[idx] = new byte[]{scrambledWord[idx]};
    	    }
    	    letterTiles = buildItems(letters);
    	    layoutItems(letterTiles);
    	    letterTiles[1].setHighlight(13497343);
    	    tileCursor = 1;
    	    dragSource = -1;
    	    MidiPlayer.play(3, -1);
    	    activeScene.setSoftKeyLabels(169, 137);
    	    return;
    	}
    	case 18:
    	    addSimpleChannel((byte) 1);
    	    addSimpleChannel((byte) 14);
    	    MidiPlayer.play(1, -1);
    	    activeScene.setSoftKeyLabels(157, 137);
    	    selection = 0;
    	    return;
    	case 19:
    	    selection = 0;
    	    addSimpleChannel((byte) 1);
    	    addSimpleChannel((byte) 15);
    	    MidiPlayer.play(1, -1);
    	    activeScene.setSoftKeyLabels(157, 154);
    	    return;
    	// Name entry: a text field over the layout's first text widget, editing from empty.
    	case 20:
    	    addSimpleChannel((byte) 1);
    	    addSimpleChannel((byte) 16);
    	    nameField = UiWidget.createTextField(GameCanvas.getLayerSprite(16, 0).bounds, (byte) 7, 9, loadText(156), 16, true, (byte) 1);
    	    nameField.active = false;
    	    GameCanvas.overlayLayer = activeCount - 1;
    	    GameCanvas.addOverlay(nameField);
    	    nameField.setEditing(true);
    	    nameField.clearText();
    	    MidiPlayer.play(1, -1);
    	    activeScene.setSoftKeyLabels(157, 154);
    	    return;
    	case 21:
    	    selection = 0;
    	    addSimpleChannel((byte) 1);
    	    addSimpleChannel((byte) 17);
    	    MidiPlayer.play(1, -1);
    	    activeScene.setSoftKeyLabels(169, 154);
    	    return;
    	// Rating: a 2-second timer raises flag 74, which shows the tip dialog once.
    	case 22:
    	    addSimpleChannel((byte) 1);
    	    addSimpleChannel((byte) 17);
    	    selection = 0;
    	    releaseTimer(allocateTimer(2000, 74, false));
    	    MidiPlayer.play(1, -1);
    	    activeScene.setSoftKeyLabels(157, 154);
    	    return;
    	case 23:
    	    addSimpleChannel((byte) 2);
    	    addSimpleChannel((byte) 12);
    	    findScrollBar();
    	    updateScrollBar(15);
    	    MidiPlayer.play(1, -1);
    	    activeScene.setSoftKeyLabels(157, 154);
    	    return;
    	// Card: the ranking layout for text 149, the card layout otherwise. Coming straight from
    	// level choice, the right soft key gets label 54, which processState uses to swap the
    	// dare.
    	case 24:
    	    addSimpleChannel((byte) 1);
    	    if (cardText == 149) {
    			addSimpleChannel((byte) 18);
    	    } else {
    			addSimpleChannel((byte) 19);
    	    }
    	    MidiPlayer.play(1, -1);
    	    if (previousState == 21) {
    			activeScene.setSoftKeyLabels(157, 54);
    	    } else {
    			activeScene.setSoftKeyLabels(157, 154);
    	    }
    	    System.gc();
    	    return;
    	case 25:
    	    return;
    	default:
    	    break;
    	}
    }

    /**
     * Reacts to the flags raised this pass for the current state. In most states 12 and 13 step a
     * selection back and forward, 14 and 15 move a horizontal cursor, 65 selects and 66 goes back.
     * 16 and 17 are the flags that updateSoftKey attached to the soft keys in enterState.
     */
    public final void processState() {
        switch (state) {
            case 2:
                // Startup loader: loads one image per pass, then music phases until currentPhase
                // reaches scrollY; the pass after that finishes and leaves for the target state.
                if (startupLoaded) {
                    runTimer(lastSelected);
                    stopTimer(lastSelected);
                    lastSelected = -1;
                    initMenuItems();
                    finishLoading();
                    removeChannel(10);
                } else if (!loadNextImage()) {
                    if (currentPhase != scrollY) {
                        advanceResource((byte) 1);
                    } else {
                        startupLoaded = true;
                    }
                }
                return;
            // Loader: once every missing image is in, switches to the target and closes file 2.
            case 3:
                if (!loadNextImage()) {
                    finishLoading();
                    loading = false;
                    if (imagesToLoad > 0) {
                        System.gc();
                        try {
                            Thread.sleep(30L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    unloadResource(2);
                }
                return;
            case 4:
                if (dialogKind == 10) {
                    handleSoundInput();
                }

                // Flag 68 is the auto-close timer; flag 42 also closes a timed dialog.
                if (isFlagSet(68) || dialogTimer >= 0 && isFlagSet(42)) {
                    if (dialogTimer != -1) {
                        stopTimer(dialogTimer);
                        dialogTimer = -1;
                    }

                    returnToState(dialogReturnState);
                } else if (isFlagSet(66)) {
                    switch (dialogKind) {
                        case 0:
                        case 2:
                        case 5:
                        case 11:
                            returnToState(dialogReturnState);
                            break;
                        case 6:
                            returnToState(dialogReturnState);
                            closeAllPopups = true;
                            break;
                        case 10:
                            returnToState(dialogReturnState);
                            removeChannel(11);
                    }
                } else if (isFlagSet(65)) {
                    switch (dialogKind) {
                        case 0:
                            // Kind 0 confirms quitting; setting CMIDlet.state to 2 also ends
                            // run().
                            CMIDlet.instance.destroyApp(true);
                            CMIDlet.state = 2;
                            break;
                        case 5:
                            setState((short) 11, (short) 3);
                            closeAllPopups = true;
                            clearNames();
                            saveRecordData();
                            break;
                        // Kind 6 resets progress. The follow-up kind 7 dialog replaces this one,
                        // and closePopup saves again for kind 7, which stores the reset.
                        case 6:
                            saveRecordData();
                            resetSaveState();
                            openDialog((byte) 7, 136, (short) 12, true);
                            break;
                        case 10:
                            soundSetting = (byte) MidiPlayer.volumeIndex;
                            activeScene.setSoftKeyLabels(-1, 137);
                    }
                }
                return;
            case 5:
                if (isFlagSet(12) || isFlagSet(13)) {
                    // Wraps in both directions: -1 % 3 is -1 in Java, and the next check turns it
                    // into the last entry.
                    gameMenuSelection = (byte) (gameMenuSelection + (isFlagSet(13) ? 1 : -1));
                    gameMenuSelection %= gameMenuEntries.length;
                    if (gameMenuSelection < 0) {
                        gameMenuSelection = (byte) (gameMenuEntries.length - 1);
                    }

                    UiWidget leftMarker = GameCanvas.findSprite(findChannel(9), 4, 0);
                    UiWidget rightMarker = GameCanvas.findSprite(findChannel(9), 4, 1);
                    UiWidget option = GameCanvas.findSprite(findChannel(9), 5, gameMenuSelection);
                    leftMarker.centerYIn(option.bounds, false);
                    rightMarker.centerYIn(option.bounds, false);
                } else if (isFlagSet(65)) {
                    switch (gameMenuEntries[gameMenuSelection]) {
                        case 164:
                            returnToState(gameMenuReturnState);
                            break;
                        case 165:
                            openDialogHere((byte) 5, 176);
                            setDialogLabels(158, 159);
                            break;
                        case 170:
                            openDialogHere((byte) 10, -1);
                            setDialogLabels(-1, 137);
                            soundFromState = 5;
                    }
                }

                activeScene.markAllDirty();
                return;
            case 6:
                if (isFlagSet(65)) {
                    removeLastChannels(1);
                    returnToState(pausedState);
                }
                return;
            case 8:
                // Splash: when the animation finishes (flag 64), a 500 ms timer raises flag 65, so
                // the splash leaves by itself just as if select were pressed.
                if (isFlagSet(64)) {
                    releaseTimer(allocateTimer(500, 65, false));
                }

                if (isFlagSet(65)) {
                    setState((short) 9, (short) 3);
                    menuId = 0;
                    menuSelection = 0;
                    savedMenuSelections[menuId] = menuSelection;
                    // The splash images are freed before the main menu loads.
                    releaseImage(4);
                    releaseImage(65541);
                    releaseImage(6);
                }
                return;
            case 9:
                cycleSelection(menuId);
                if (isFlagSet(65)) {
                    savedMenuSelections[menuId] = menuSelection;
                    switch (menuEntries[menuId][menuSelection]) {
                        case 143:
                            infoTrack = 0;
                            openInfoScreen((byte) 1, 143, 142, state);
                            break;
                        case 145:
                            openDialogHere((byte) 0, 146);
                            setDialogLabels(158, 159);
                            break;
                        case 152:
                            infoTrack = 0;
                            openInfoScreen((byte) 0, 152, 133, state);
                            break;
                        case 155:
                            setState((short) 7, (short) 3);
                            break;
                        case 161:
                            setState((short) 12, (short) 3);
                            break;
                        case 171:
                            menuId = 1;
                            setState((short) 11, (short) 3);
                    }
                }

                activeScene.markAllDirty();
                return;
            // Info screen: flag 17 goes back, or asks before quitting when the screen shows a
            // result; flag 16 continues into what the screen introduced.
            case 10:
                if (isFlagSet(17)) {
                    if (infoKind == 7) {
                        openDialogHere((byte) 5, 176);
                    } else {
                        setState(infoBackState, (short) 3);
                    }
                } else if (isFlagSet(16)) {
                    if (infoKind != 4 && infoKind != 5) {
                        if (infoKind == 3) {
                            setState((short) 14, (short) 3);
                        } else if (infoKind == 2) {
                            setState((short) 18, (short) 3);
                        } else if (infoKind == 7) {
                            // Text 132 is the all-tied result; continuing restarts the dare game
                            // with the same players and fresh scores.
                            if (infoText == 132) {
                                roundNumber = 1;
                                playerIndex = 0;
                                darePoints = 0;
                                playerScores = new int[playerCount];
                                setState((short) 21, (short) 3);
                            } else {
                                listRow = 0;
                                listSelection = 0;
                                setState((short) 23, (short) 3);
                            }
                        }
                    } else {
                        if (infoText == 179) {
                            listRow = 0;
                            listSelection = 0;
                        }

                        setState((short) 16, (short) 3);
                    }
                }
                return;
            case 11:
                cycleSelection(menuId);
                if (isFlagSet(66)) {
                    menuId = 0;
                    savedMenuSelections[1] = 0;
                    transitionTo((short) 9);
                } else if (isFlagSet(65)) {
                    savedMenuSelections[menuId] = menuSelection;
                    switch (menuEntries[menuId][menuSelection]) {
                        case 147:
                            // When nextSentence has reached 35, the sentence list opens instead of
                            // the next puzzle.
                            if (nextSentence == 35) {
                                listRow = 0;
                                listSelection = 0;
                                setState((short) 15, (short) 3);
                            } else {
                                sentenceId = 0;
                                infoTrack = 2;
                                openInfoScreen((byte) 3, 147, 0, state);
                            }
                            break;
                        case 148:
                            infoTrack = 3;
                            openInfoScreen((byte) 4, 148, 179, state);
                            break;
                        case 174:
                            infoTrack = 1;
                            openInfoScreen((byte) 2, 174, 53, state);
                            resetPlayers();
                    }
                }
                return;
            case 12:
                cycleSelection(menuId);
                if (isFlagSet(66)) {
                    menuId = 0;
                    transitionTo((short) 9);
                } else if (isFlagSet(65)) {
                    savedMenuSelections[menuId] = menuSelection;
                    switch (menuEntries[menuId][menuSelection]) {
                        case 166:
                            openDialogHere((byte) 6, 167);
                            setDialogLabels(158, 159);
                            break;
                        case 170:
                            transitionTo((short) 13);
                            soundFromState = 12;
                    }
                }
                return;
            case 13:
                handleSoundInput();
                return;
            case 14:
                // Moves the highlight among the movable tiles, wrapping at both ends.
                if ((isFlagSet(14) || isFlagSet(15)) && wordTiles != null) {
                    wordTiles[movableWords[tileCursor]].setHighlight(16740721);
                    tileCursor += isFlagSet(14) ? -1 : 1;
                    if (tileCursor < 0) {
                        tileCursor = movableWords.length - 1;
                    } else if (tileCursor >= movableWords.length) {
                        tileCursor = 0;
                    }

                    wordTiles[movableWords[tileCursor]].setHighlight(13497343);
                }

                // Select picks a tile, drops it back, swaps it with the tile under the cursor, or,
                // after solving, moves on to the next sentence.
                if (isFlagSet(65)) {
                    if (dragSource != -1) {
                        if (dragSource == tileCursor) {
                            wordTiles[movableWords[tileCursor]].setFontId((byte) 3);
                            dragSource = -1;
                        } else {
                            // Swap the picked tile with the one under the cursor
                            byte[] savedText = wordTiles[movableWords[tileCursor]].itemText;
                            int savedWidth = wordTiles[movableWords[tileCursor]].bounds.width;
                            wordTiles[movableWords[tileCursor]].setSize(wordTiles[movableWords[dragSource]].bounds.width,
                                    wordTiles[movableWords[tileCursor]].bounds.height);
                            wordTiles[movableWords[tileCursor]].setItemText(wordTiles[movableWords[dragSource]].itemText);
                            wordTiles[movableWords[dragSource]].setSize(savedWidth, wordTiles[movableWords[dragSource]].bounds.height);
                            wordTiles[movableWords[dragSource]].setItemText(savedText);
                            wordTiles[movableWords[tileCursor]].setFontId((byte) 3);
                            wordTiles[movableWords[dragSource]].setFontId((byte) 3);
                            byte swap = wordOrder[tileCursor];
                            wordOrder[tileCursor] = wordOrder[dragSource];
                            wordOrder[dragSource] = swap;
                            dragSource = -1;
                            layoutItems(wordTiles);
                            // Solved when the order is back to the original word indices: the full
                            // sentence text replaces the tiles, and the next sentence is saved.
                            if (matchesPrefix(movableWords, wordOrder)) {
                                GameCanvas.clearOverlays();
                                UiWidget banner = GameCanvas.getLayerSprite(13, 1);
                                banner.setTextResource(sentenceId);
                                wordTiles = null;
                                movableWords = null;
                                wordOrder = null;
                                tileCursor = 0;
                                sentenceId = (byte) (sentenceId + 1);
                                nextSentence = sentenceId;
                                saveRecordData();
                                activeScene.setSoftKeyLabels(157, -1);
                            }
                        }
                    } else if (wordTiles != null) {
                        wordTiles[movableWords[tileCursor]].setFontId((byte) 2);
                        dragSource = tileCursor;
                    } else if (sentenceId == 35) {
                        sentenceId = 0;
                        listRow = 0;
                        listSelection = 0;
                        setState((short) 15, (short) 3);
                    } else {
                        setState((short) 14, (short) 1);
                    }
                }

                if (isFlagSet(66)) {
                    openDialogHere((byte) 5, 176);
                }
                return;
            case 15:
                if (isFlagSet(12) || isFlagSet(13)) {
                    scrollList(1, 34);
                } else if (isFlagSet(65)) {
                    infoTrack = 2;
                    openInfoScreen((byte) 6, 147, listSelection + 1, (short) 15);
                } else if (isFlagSet(66)) {
                    setState((short) 11, (short) 3);
                }
                return;
            case 16:
                if (isFlagSet(17)) {
                    openDialogHere((byte) 5, 176);
                } else if (isFlagSet(12) || isFlagSet(13)) {
                    // Already at the top or bottom of the list
                    if (listRow == 0 && listSelection == 0 && isFlagSet(12)
                            || listRow == 7 && listSelection == 38 && isFlagSet(13)) {
                        return;
                    }

                    GameCanvas.getLayerSprite(12, listRow).setFontId((byte) 6);
                    if (listSelection == 0 && isFlagSet(13) || listSelection > 0 && listSelection < 38
                            || listSelection == 38 && isFlagSet(12)) {
                        listSelection += isFlagSet(12) ? -1 : 1;
                        updateScrollBar(39);
                        if (listRow == 0 && isFlagSet(13) || listRow > 0 && listRow < 7
                                || listRow == 7 && isFlagSet(12)) {
                            listRow += isFlagSet(12) ? -1 : 1;
                        } else {
                            // Cursor is at the edge of the visible rows: refill all eight rows
                            for (int row = 0; row < 8; row++) {
                                if (wordSolved[listSelection + row - listRow] == 0) {
                                    GameCanvas.getLayerSprite(12, row).setItemText(
                                            stringToBytes(scrambledWords[listSelection + row - listRow]));
                                    GameCanvas.getLayerSprite(12, row).scrollMode = -1;
                                } else {
                                    GameCanvas.getLayerSprite(12, row).setItemText(
                                            loadText(wordExplanations[listSelection + row - listRow]));
                                    GameCanvas.getLayerSprite(12, row).setScrollMode((byte) 0);
                                }
                            }
                        }
                    }

                    UiWidget marker = GameCanvas.getLayerSprite(12, GameCanvas.getLayerTop((byte) findChannel(12)));
                    marker.centerYIn(GameCanvas.getLayerSprite(12, listRow).bounds, false);
                    GameCanvas.getLayerSprite(12, listRow).setFontId((byte) 3);
                } else if (isFlagSet(16)) {
                    if (wordSolved[listSelection] == 0) {
                        setState((short) 17, (short) 3);
                    } else {
                        infoTrack = 3;
                        openInfoScreen((byte) 5, 148, wordExplanations[listSelection], (short) 16);
                    }
                }
                return;
            case 17:
                // Tile 0 is the fixed first letter, so the cursor wraps within 1 to length - 1.
                if ((isFlagSet(14) || isFlagSet(15)) && letterTiles != null) {
                    letterTiles[tileCursor].setHighlight(16740721);
                    tileCursor = tileCursor + (isFlagSet(14) ? -1 : 1);
                    if (tileCursor < 1) {
                        tileCursor = scrambledWord.length - 1;
                    } else if (tileCursor >= scrambledWord.length) {
                        tileCursor = 1;
                    }

                    letterTiles[tileCursor].setHighlight(13497343);
                } else if (isFlagSet(65)) {
                    if (dragSource != -1) {
                        if (dragSource == tileCursor) {
                            letterTiles[tileCursor].setFontId((byte) 3);
                            dragSource = -1;
                        } else {
                            // Swap the picked item with the one under the cursor
                            byte[] savedText = letterTiles[tileCursor].itemText;
                            int savedWidth = letterTiles[tileCursor].bounds.width;
                            letterTiles[tileCursor].setSize(letterTiles[dragSource].bounds.width, letterTiles[tileCursor].bounds.height);
                            letterTiles[tileCursor].setItemText(letterTiles[dragSource].itemText);
                            letterTiles[dragSource].setSize(savedWidth, letterTiles[dragSource].bounds.height);
                            letterTiles[dragSource].setItemText(savedText);
                            letterTiles[tileCursor].setFontId((byte) 3);
                            letterTiles[dragSource].setFontId((byte) 3);
                            dragSource = -1;
                            layoutItems(letterTiles);
                            // Solved when the joined letters match the answer: the explanation
                            // text replaces the tiles and the word is saved as solved.
                            if (matchesPrefix(joinItemData(letterTiles), expectedBytes)) {
                                GameCanvas.clearOverlays();
                                UiWidget banner = GameCanvas.getLayerSprite(13, 1);
                                banner.setTextResource(wordExplanation);
                                letterTiles = null;
                                tileCursor = 0;
                                wordSolved[listSelection] = 1;
                                solvedWords[listSelection] = wordSolved[listSelection];
                                saveRecordData();
                                activeScene.setSoftKeyLabels(157, -1);
                            }
                        }
                    } else if (letterTiles != null) {
                        letterTiles[tileCursor].setFontId((byte) 2);
                        dragSource = tileCursor;
                    } else {
                        tileCursor = 0;
                        setState((short) 16, (short) 3);
                    }
                } else if (isFlagSet(66)) {
                    setState((short) 16, (short) 3);
                    updateScrollBar(39);
                }
                return;
            case 18:
                if (isFlagSet(12) || isFlagSet(13)) {
                    UiWidget previous = GameCanvas.getLayerSprite(14, selection);
                    previous.setFontId((byte) 6);
                    selection += isFlagSet(12) ? -1 : 1;
                    selection %= 3;
                    if (selection < 0) {
                        selection = 2;
                    }

                    UiWidget current = GameCanvas.getLayerSprite(14, selection);
                    current.setFontId((byte) 9);
                    UiWidget highlight = GameCanvas.getLayerSprite(14, 4);
                    highlight.centerYIn(current.bounds, false);
                    GameCanvas.getLayerSprite(14, 3).centerYIn(highlight.bounds, false);
                } else if (isFlagSet(65)) {
                    // Selections 0 to 2 mean 2 to 4 players, and the player arrays are recreated
                    // at that size.
                    playerCount = selection + 2;
                    playerPictures = new int[playerCount];
                    playerNames = new byte[playerCount][];
                    playerScores = new int[playerCount];
                    setState((short) 19, (short) 3);
                } else if (isFlagSet(66)) {
                    infoTrack = 1;
                    openInfoScreen((byte) 2, 174, 53, (short) 11);
                }
                return;
            case 19:
                if (isFlagSet(12) || isFlagSet(13)) {
                    UiWidget previous = GameCanvas.getLayerSprite(15, selection);
                    previous.setFontId((byte) 8);
                    selection = selection + (isFlagSet(12) ? -1 : 1);
                    selection %= 4;
                    if (selection < 0) {
                        selection = 3;
                    }

                    UiWidget current = GameCanvas.getLayerSprite(15, selection);
                    current.setFontId((byte) 7);
                    UiWidget highlight = GameCanvas.getLayerSprite(15, 5);
                    highlight.centerYIn(current.bounds, false);
                    GameCanvas.getLayerSprite(15, 4).centerYIn(highlight.bounds, false);
                } else if (isFlagSet(65)) {
                    playerPictures[playerIndex] = selection;
                    setState((short) 20, (short) 3);
                } else if (isFlagSet(66)) {
                    openDialogHere((byte) 5, 176);
                }
                return;
            case 20:
                // While there is text and the cursor is not at its start, the right label becomes
                // 140 and back raises flag 83 for the field instead of offering to leave.
                if (nameField.getText().length != 0 && nameField.cursorPos != 0) {
                    activeScene.setSoftKeyLabels(157, 140);
                } else {
                    activeScene.setSoftKeyLabels(157, 154);
                }

                if (isFlagSet(65)) {
                    if (playerIndex < playerCount) {
                        if (isNameAccepted()) {
                            playerNames[playerIndex] = nameField.getText();
                            if (playerIndex < playerCount - 1) {
                                playerIndex++;
                                setState((short) 19, (short) 3);
                            } else {
                                playerIndex = 0;
                                roundNumber = 1;
                                setState((short) 21, (short) 3);
                            }
                        } else {
                            openDialog((byte) 2, 153, (short) 20, false);
                        }
                    }
                } else if (isFlagSet(66)) {
                    if (GameCanvas.softKeyBar.rightLabelId == 140) {
                        enqueue(83);
                    } else {
                        openDialogHere((byte) 5, 176);
                    }
                }
                return;
            case 21:
                if (isFlagSet(12) || isFlagSet(13)) {
                    selection = selection + (isFlagSet(12) ? -1 : 1);
                    selection = selection % 3;
                    if (selection < 0) {
                        selection = 2;
                    }

                    UiWidget option = GameCanvas.getLayerSprite(17, 4 + selection);
                    GameCanvas.getLayerSprite(17, 0).centerYIn(option.bounds, false);
                    GameCanvas.getLayerSprite(17, 1).centerYIn(option.bounds, false);
                } else if (isFlagSet(65)) {
                    // Each of the three levels owns 15 dare texts: level 0 uses 60 to 74, level 1
                    // 75 to 89, level 2 90 to 104.
                    dareText = 60 + selection * 15 + nextRandomBelow(15);
                    darePoints = levelPoints[selection];
                    cardText = dareText;
                    setState((short) 24, (short) 3);
                } else if (isFlagSet(66)) {
                    openDialogHere((byte) 5, 176);
                }
                return;
            case 22:
                if (isFlagSet(74) && rateTipPending) {
                    rateTipPending = false;
                    openDialogHere((byte) 11, 127);
                } else if (isFlagSet(12) || isFlagSet(13)) {
                    selection = selection + (isFlagSet(12) ? -1 : 1);
                    selection = selection % 3;
                    if (selection < 0) {
                        selection = 2;
                    }

                    UiWidget option = GameCanvas.getLayerSprite(17, 4 + selection);
                    GameCanvas.getLayerSprite(17, 0).centerYIn(option.bounds, false);
                    GameCanvas.getLayerSprite(17, 1).centerYIn(option.bounds, false);
                } else if (isFlagSet(65)) {
                    // A rating of 0, 1 or 2 awards none, half or all of the dare's points, rounded
                    // down. Example: 30 points rated 1 gives 15.
                    playerScores[playerIndex] += darePoints * selection * 1 / 2;
                    cardText = 129;
                    setState((short) 24, (short) 3);
                } else if (isFlagSet(66)) {
                    openDialogHere((byte) 5, 176);
                }
                return;
            case 23:
                if (isFlagSet(12) || isFlagSet(13)) {
                    scrollList(108, 15);
                } else if (isFlagSet(65)) {
                    infoTrack = 1;
                    openInfoScreen((byte) 8, -1, listSelection + 108, (short) 23);
                } else if (isFlagSet(66)) {
                    openDialogHere((byte) 5, 176);
                }
                return;
            case 24:
                if (isFlagSet(65)) {
                    System.gc();
                    // Card sequence: a dare (default) leads to hand-over card 55, then to the
                    // rating, then to score card 129, then to the next player, the next round
                    // (three in all) or the final ranking 149.
                    switch (cardText) {
                        case 55:
                            setState((short) 22, (short) 3);
                            break;
                        case 129:
                            if (playerIndex < playerCount - 1) {
                                playerIndex++;
                                setState((short) 21, (short) 3);
                            } else if (roundNumber < 3) {
                                roundNumber = roundNumber + 1;
                                playerIndex = 0;
                                setState((short) 21, (short) 3);
                            } else {
                                cardText = 149;
                                System.gc();
                                setState((short) 24, (short) 3);
                                System.gc();
                            }
                            break;
                        case 149:
                            System.gc();
                            infoTrack = 1;
                            // All players tied: text 132; several winners but not all players:
                            // 131; a single winner: 130.
                            if (winnerCount == playerCount) {
                                openInfoScreen((byte) 7, 149, 132, (short) 11);
                            } else if (winnerCount < playerCount && winnerCount > 1) {
                                openInfoScreen((byte) 7, 149, 131, (short) 11);
                            } else {
                                openInfoScreen((byte) 7, 149, 130, (short) 11);
                            }
                            break;
                        default:
                            cardText = 55;
                            setState((short) 24, (short) 3);
                    }
                } else if (isFlagSet(66)) {
                    // Label 54 is only offered when the card came straight from level choice: the
                    // dare is swapped for one of texts 37 to 45 and its points are doubled.
                    if (GameCanvas.softKeyBar.rightLabelId == 54) {
                        dareText = 37 + nextRandomBelow(9);
                        darePoints *= 2;
                        setState((short) 24, (short) 3);
                    } else {
                        openDialogHere((byte) 5, 176);
                    }
                }
                return;
            case 25:
                return;
        }
    }

  /**
   * Tears down the current popup before a switch. Closing a dialog removes its layout and pops its
   * level, and a dialog packed above it moves down into its stack slot. When closeAllPopups is
   * set, every level is popped and no dialog stays open.
   */
  private final void closePopup() {
    switch (this.state) {
    case 4:
      this.removeChannel(8);
      if (dialogKind == 7)
        saveRecordData();
      popLevel();
      if (closeAllPopups) {
        this.dialogTop = -1;
      } else {
        this.dialogTop--;
        if (this.dialogTop >= 0) {
          restoreTop();
        }
        // Moves the stack entries above the new top down one slot, so a dialog packed above the
        // closed one takes its place.
        for (int i = this.dialogTop + 1; i < 7 && this.dialogStack[i + 1] != null; i++) {
          for (int j = 0; j < 3; j++) {
            this.dialogStack[i][j] = this.dialogStack[i + 1][j];
          }
        }
      }
      while (closeAllPopups && depth > 0)
        popLevel();
      closeAllPopups = false;
      dialogJustClosed = true;
      break;
    case 5:
      this.removeLastChannels(1);
      popLevel();
      while (closeAllPopups && depth > 0) {
        popLevel();
        this.dialogTop = -1;
      }
      closeAllPopups = false;
      // After the game menu closes, music resumes unless the menu was opened over the loader,
      // provided a track with loop count -1 is current.
      if (gameMenuReturnState != 3 && MidiPlayer.currentId != -1 && MidiPlayer.currentLoops == -1) {
        MidiPlayer.play(MidiPlayer.currentId, MidiPlayer.currentLoops);
        return;
      }
      break;
    case 6:
      popLevel();
      // Closing the pause screen over state 7 hides the soft key bar again, as state 7 runs
      // without it.
      if (pausedState != 3 && pausedState == 7) {
        GameCanvas.softKeyBar.setActive(false);
        return;
      }
      break;
    default:
      break;
    }
  }

  public static final Engine getInstance() {
    if (instance == null) {
      instance = new Engine();
    }
    return instance;
  }

  /**
   * Prepares the channels and the state table, then requests the startup loader (interim state 2)
   * with state 13 as the target, which asks for the sound choice on first start.
   */
  private Engine() {
    this.state = 0;
    initChannels(this);
    readStateTable();
    splitChunks();
    activeScene = CMIDlet.canvas;
    setState((short) 13, (short) 2);
    soundFromState = 2;
  }

  /**
   * Main loop until CMIDlet.state becomes 2. Each pass ticks timers, delivers keys, dispatches
   * events, advances channels and runs processState, then performs any requested switch and
   * repaints. Flags live for one pass only, because clearFlags runs at the end of every handled
   * pass.
   */
  public final void run() {
    while (CMIDlet.state != 2) {
      Thread.yield();
      System.gc();
      if (musicRetryPending) {
        if (!MidiPlayer.isPlaying()) {
          MidiPlayer.play(MidiPlayer.currentId, MidiPlayer.currentLoops);
          if (MidiPlayer.isPlaying())
            musicRetryPending = false; 
        } else {
          musicRetryPending = false;
        } 
      } 
      GameCanvas.frameStart = System.currentTimeMillis();
      // While the canvas is hidden, nothing else in the pass runs.
      if (GameCanvas.hidden)
        continue; 
      tickTimers();
      GameCanvas.deliverKeys();
      // Listeners registered on 75 get that flag every pass, which also keeps processState
      // running.
      if (listenerCounts[75] != 0) {
        enqueue(75);
      }
      if (hasQueued() || this.inInterimState || dialogJustClosed) {
        // A deferred game menu or pause opens only outside the loader, with no switch pending and
        // flag 69 raised.
        if (menuPending && this.state != 3 && !isFlagSet(45) && isFlagSet(69)) {
          menuPending = false;
          switch (pendingMenu) {
            case 0:
              saveAndOpenGameMenu();
              break;
            case 1:
              openPauseScreen();
              break;
            default:
              break;
          }
        } else {
          if (hasQueued()) {
            CMIDlet.canvas.dispatchEvents();
            resetQueue();
          }
          if (runningMask != 0) {
            tickChannels();
          }
          try {
            processState();
          } catch (Exception ex) {
            // Exceptions are caught and dropped, so the loop keeps running.
            new StringBuffer().append("d:").append(ex.toString()).toString();
          }
          if (dialogJustClosed) {
            if (!isFlagSet(45))
              GameCanvas.softKeyBar.requestRedraw((byte)40);
            dialogJustClosed = false;
          } 
        }
        // Switch: tears down the popup if asked, routes through the interim loader state when one
        // is set, then runs the entry steps for the state that now applies.
        if (isFlagSet(45)) {
          if (this.closeOnSwitch) {
            closePopup();
          } else if (GameCanvas.needsRepaint) {
            activeScene.repaint();
            activeScene.serviceRepaints();
          }
          // The real destination is parked in targetState, and the loader state is entered first.
          if (this.interimState != 1) {
            this.targetState = this.nextState;
            this.nextState = this.interimState;
            this.inInterimState = true;
          }
          // previousState never records the loader state, so entry code sees the screen the user
          // came from.
          if (this.state != 3) {
            this.previousState = this.state;
          }
          this.state = this.nextState;
          Thread.yield();
          if (this.runStateEntry) {
            // For a loader state, flags are refreshed for the target; layouts are added only when
            // entering the destination itself.
            if (this.interimState != 1) {
              refreshStateFlags(this.targetState);
            } else {
              refreshStateFlags(this.state);
              addStateLayouts(this.state);
            }
            try {
              enterState();
            } catch (Exception ex) {
              new StringBuffer().append("e:").append(ex.toString()).toString();
            }
          }
          clearFlag(45);
        }
        clearFlags();
        if (GameCanvas.needsRepaint) {
          activeScene.repaint();
          activeScene.serviceRepaints();
        }
      }
      while (!GameCanvas.idle) {
        Thread.yield();
      }
      // Collects garbage and pauses briefly when less than 200 KB is free.
      if (Runtime.getRuntime().freeMemory() / 1024L < 200L) {
        System.gc();
        try {
          Thread.sleep(30L);
        } catch (InterruptedException ex) {
          ex.printStackTrace();
        }
      }
      GameCanvas.waitMillis(20L);
    } 
    CMIDlet.instance.destroyApp(false);
  }

  /**
   * Header bit 3 keeps the music playing and bit 2 keeps the widgets across the switch.
   */
  private final void refreshStateFlags(int stateId) {
    short[] values = readChunkValues(stateId, 2);
    if ((values[0] & 0x8) == 0)
      MidiPlayer.stop(); 
    if ((values[0] & 0x4) == 0)
      GameCanvas.clearWidgets();
  }

  /**
   * Starts each layout listed in the state's chunk, in order.
   */
  private final void addStateLayouts(int stateId) {
    short[] values = readChunkValues(stateId, 0);
    for (int j = 0; j < values.length; j++) {
      addSimpleChannel((byte)values[j]);
    }
  }

  public final void handleSoftKey(byte key) {
    switch (key) {
      case 0:
        gameMenuSelection = 0x0;
        activeScene.setSoftKeyLabels(169, -1);
        break;
      default:
        break;
    } 
  }

  public final void onKeyPressed(byte key) {
    switch (this.state) {
      case 5:
        handleSoftKey(key);
        return;
    } 
  }

  /**
   * Sound selector input. Left turns sound off and right turns it on, swapping the selector
   * images. Select commits the choice; back restores the saved setting and returns to the options
   * menu.
   */
  public final void handleSoundInput() {
    if (isFlagSet(14) || isFlagSet(15)) {
      if (MidiPlayer.volumeIndex != 0 && isFlagSet(14)) {
        GameCanvas.getLayerSprite(11, 0).setActive(true);
        GameCanvas.getLayerSprite(11, 1).setActive(false);
        GameCanvas.getLayerSprite(11, 2).setActive(true);
        MidiPlayer.volumeIndex = 0;
      } 
      if (MidiPlayer.volumeIndex == 0 && isFlagSet(15)) {
        GameCanvas.getLayerSprite(11, 0).setActive(false);
        GameCanvas.getLayerSprite(11, 1).setActive(true);
        GameCanvas.getLayerSprite(11, 2).setActive(false);
        MidiPlayer.volumeIndex = 1;
      } 
      // When opened from the options or the game menu, label 177 shows only while the choice
      // differs from the saved setting.
      if (soundFromState == 12 || soundFromState == 5) {
        if (MidiPlayer.volumeIndex != soundSetting) {
          activeScene.setSoftKeyLabels(177, 137);
        } else {
          activeScene.setSoftKeyLabels(-1, 137);
        } 
      }
    }
    if (isFlagSet(65)) {
      soundSetting = (byte)MidiPlayer.volumeIndex;
      // On first start, committing leaves for the splash screen.
      if (soundFromState == 2) {
        GameCanvas.clearOverlays();
        transitionTo((short)8);
      } else {
        activeScene.setSoftKeyLabels(-1, 137);
      } 
    }
    if (isFlagSet(66)) {
      MidiPlayer.volumeIndex = soundSetting;
      transitionTo((short)12);
    } 
  }

  private final void initMenuItems() {
    menuEntries[0] = new int[]{ 171, 161, 152, 143, 145 };
    pictureShiftFrom = 3;
  }

  public final byte[] joinItemData(UiWidget[] items) {
    byte[] joined = items[0].itemText;
    for (int i = 1; i < items.length; i++) {
      joined = concatBytes(joined, items[i].itemText);
    }
    return joined;
  }

  /**
   * A name is accepted when it is non-empty and differs from every earlier player's name; the
   * comparison is exact, so case matters.
   */
  public final boolean isNameAccepted() {
    byte[] text = nameField.getText();
    if (nameField.length == 0)
      return false; 
    if (text.length == 0)
      return false; 
    for (int i = 0; i < playerIndex; i++) {
      if (bytesToString(text).compareTo(bytesToString(playerNames[i])) == 0)
        return false; 
    }
    return true;
  }

  public final void findScrollBar() {
    this.scrollUpArrow = GameCanvas.findSprite(findChannel(12), 3, 1);
    this.scrollDownArrow = GameCanvas.findSprite(findChannel(12), 3, 0);
    this.scrollTrack = GameCanvas.findSprite(findChannel(12), 3, 2);
    this.scrollThumb = GameCanvas.findSprite(findChannel(12), 3, 3);
  }

  /**
   * Places the thumb by the selection's share of the track. It is pinned to the top for the first
   * item and to the bottom for the last, and the arrow pointing past an end is hidden. Example: a
   * track 136 high with 34 items gives 4 pixels per item, so item 10 puts the thumb at 94.
   */
  public final void updateScrollBar(int count) {
    this.scrollThumb.setLocation((this.scrollThumb.bounds).x, 54 + listSelection * (this.scrollTrack.bounds.height / count));
    if (listSelection == 0) {
      this.scrollUpArrow.setActive(false);
      this.scrollDownArrow.setActive(true);
      this.scrollThumb.setLocation((this.scrollThumb.bounds).x, 54);
    } else if (listSelection == count - 1) {
      this.scrollUpArrow.setActive(true);
      this.scrollDownArrow.setActive(false);
      this.scrollThumb.setLocation((this.scrollThumb.bounds).x, this.scrollTrack.bounds.getBottom() - this.scrollThumb.bounds.height - 2);
    } else {
      this.scrollUpArrow.setActive(true);
      this.scrollDownArrow.setActive(true);
    } 
  }

  /**
   * Moves the cursor by one in a list of count text entries starting at text id offset. The row
   * moves while it can; at row 0 or 7 the eight rows are refilled for the new window. Nothing
   * happens at either end of the list.
   */
  public final void scrollList(int offset, int count) {
    if ((listRow != 0 || listSelection != 0 || !isFlagSet(12)) && (listRow != 7 || listSelection != count - 1 || !isFlagSet(13))) {
      GameCanvas.getLayerSprite(12, listRow).setFontId((byte)6);
      if ((listSelection == 0 && isFlagSet(13)) || (listSelection > 0 && listSelection < count - 1) || (listSelection == count - 1 && isFlagSet(12))) {
        listSelection += isFlagSet(12) ? -1 : 1;
        updateScrollBar(count);
        if ((listRow == 0 && isFlagSet(13)) || (listRow > 0 && listRow < 7) || (listRow == 7 && isFlagSet(12))) {
          listRow += isFlagSet(12) ? -1 : 1;
        } else {
          for (int i = 0; i < 8; i++) {
            (GameCanvas.getLayerSprite(12, i)).setItemText(loadText(listSelection + i - listRow + offset));
            (GameCanvas.getLayerSprite(12, i)).setScrollMode((byte)0);
          } 
        } 
      } 
      UiWidget marker = GameCanvas.getLayerSprite(12, GameCanvas.getLayerTop((byte)findChannel(12)));
      marker.centerYIn((GameCanvas.getLayerSprite(12, listRow)).bounds, false);
      GameCanvas.getLayerSprite(12, listRow).setFontId((byte)3);
    } 
  }

  /**
   * Steps the selection of the menu shown in state 9, 11 or 12, wrapping at both ends; moves the
   * font highlight and the marker, and shows the new entry's picture.
   */
  public final void cycleSelection(int menu) {
    if (isFlagSet(12) || isFlagSet(13)) {
      UiWidget previous = GameCanvas.getLayerSprite((this.state == 9) ? 4 : ((this.state == 11) ? 5 : 6), menuSelection);
      if (this.state == 9) {
        GameCanvas.findSprite(findChannel(4), 3, menuPictures[menuSelection])
            .setActive(false);
      } else {
        GameCanvas.findSprite(findChannel((this.state == 11) ? 5 : 6), 3, 10 + menuSelection)
            .setActive(false);
      }
      menuSelection = (byte)(menuSelection + (isFlagSet(13) ? 1 : -1));
      menuSelection = (byte)(menuSelection % menuEntries[menu].length);
      menuSelection = (byte)((menuSelection < 0) ? (menuEntries[menu].length - 1) : menuSelection);
      UiWidget selected = GameCanvas.getLayerSprite((this.state == 9) ? 4 : ((this.state == 11) ? 5 : 6), menuSelection);
      previous.setFontId((byte)0);
      selected.setFontId((byte)1);
      UiWidget marker = GameCanvas.getLayerSprite((this.state == 9) ? 4 : ((this.state == 11) ? 5 : 6), GameCanvas.getLayerTop((byte)findChannel((this.state == 9) ? 4 : ((this.state == 11) ? 5 : 6))));
      marker.centerYIn(selected.bounds, false);
      if (this.state == 9) {
        marker.centerXIn(GameCanvas.findSprite(findChannel(4), 3, 17 + menuSelection).bounds, false);
        GameCanvas.findSprite(findChannel(4), 3, menuPictures[menuSelection]).setActive(true);
        return;
      }
      GameCanvas.findSprite(findChannel((this.state == 11) ? 5 : 6), 3, 10 + menuSelection)
          .setActive(true);
    } 
  }

  /**
   * Splits on single spaces; the text must contain at least one space. Example: 'ab cd ef' gives
   * 'ab', 'cd' and 'ef'.
   */
  public final byte[][] splitWords(byte[] text) {
    int[] spaceIndices = findAllBytes(text, charToBytes(' '));
    byte[][] words = new byte[spaceIndices.length + 1][];
    words[0] = sliceBytes(text, 0, spaceIndices[0]);
    for (int i = 0; i < words.length - 2; i++) {
      words[i + 1] = copyRange(text, spaceIndices[i] + 1, spaceIndices[i + 1]);
    }
    words[spaceIndices.length] = copyRange(text, spaceIndices[spaceIndices.length - 1] + 1, text.length);
    return words;
  }
  
  // One text element per word; words long enough (ignoring trailing punctuation) are highlighted.
  public final UiWidget[] buildItems(byte[][] lines) {
    UiWidget[] items = new UiWidget[lines.length];
    for (int i = 0; i < lines.length; i++) {
      // Tile width: each character's advance in font 2 plus 1, and 4 more for padding.
      int width = 0;
      for (int j = 0; j < (lines[i]).length; j++) {
        width += charWidth(byteToChar(lines[i][j]), 2);
        width++;
      }
      width += 4;
      items[i] = UiWidget.createScrollText(GameCanvas.getLayerSprite(13, 1).bounds.x, GameCanvas.getLayerSprite(13, 1).bounds.y, width, fontHeight(2) + ((this.state == 17) ? 2 : 0),
          lines[i],
          (byte)6, (byte)1, 16711935);
      if (this.state == 17 && i > 0) {
        items[i].boxFontId = 3;
        items[i].setHighlight(16740721);
      } else if (i != 0 && (lines[i]).length >= (compactLayout ? 5 : 4)) {
        if (indexOfBytes(lines[i], charToBytes('.')) != -1) {
          if ((sliceBytes(lines[i], 0,
              indexOfBytes(lines[i], charToBytes('.')))).length >= (compactLayout ? 5 : 4)) {
            items[i].boxFontId = 3;
            items[i].setHighlight(16740721);
          } 
        } else if (indexOfBytes(lines[i], charToBytes(',')) != -1) {
          if ((sliceBytes(lines[i], 0,
              indexOfBytes(lines[i], charToBytes(',')))).length >= (compactLayout ? 5 : 4)) {
            items[i].boxFontId = 3;
            items[i].setHighlight(16740721);
          } 
        } else if (indexOfBytes(lines[i], charToBytes('(')) != -1) {
          if ((sliceBytes(lines[i], 0,
              indexOfBytes(lines[i], charToBytes('(')))).length >= (compactLayout ? 5 : 4)) {
            items[i].boxFontId = 3;
            items[i].setHighlight(16740721);
          } 
        } else if (indexOfBytes(lines[i], stringToBytes("'")) != -1) {
          if ((lines[i]).length - 1 - indexOfBytes(lines[i], stringToBytes("'")) >= (compactLayout ? 5 : 4)) {
            items[i].boxFontId = 3;
            items[i].setHighlight(16740721);
          } 
        } else {
          items[i].boxFontId = 3;
          items[i].setHighlight(16740721);
        } 
      } else {
        items[i].boxFontId = 6;
      } 
      GameCanvas.addOverlay(items[i]);
      GameCanvas.overlayLayer = activeCount - 1;
    } 
    return items;
  }

  /**
   * Flows tiles left to right inside the banner widget with 2-pixel gaps, wrapping when the next
   * tile would reach the right edge, then centres the rows vertically. Example: a banner 60 high
   * with 12-pixel lines fits 5 rows, so 2 rows are shifted down by (5 - 2) * 12 / 2 = 18.
   */
  public final void layoutItems(UiWidget[] items) {
    Rect rect = (GameCanvas.getLayerSprite(13, 1)).bounds;
    int rows = 1;
    (items[0].bounds).setPosition((GameCanvas
        .getLayerSprite(13, 1)).bounds.x, 
        (GameCanvas.getLayerSprite(13, 1)).bounds.y);
    for (int i = 1; i < items.length; i++) {
      if (items[i - 1].bounds.getRight() + 2 + items[i].bounds.width < rect.width + rect.x) {
        items[i].setLocation(
            items[i - 1].bounds.getRight() + 2, items[i - 1].bounds.y);
      } else {
        items[i].setLocation(rect.x, 
            items[i - 1].bounds.getBottom() + 2);
        rows++;
      } 
    } 
    if ((GameCanvas.getLayerSprite(13, 1)).bounds.height / fontHeight(3) - rows > 0) {
      int centerOffset = ((GameCanvas.getLayerSprite(13, 1)).bounds.height / fontHeight(3) - rows) * fontHeight(3) / 2;
      for (int i = 0; i < items.length; i++) {
        items[i].setLocation(items[i].bounds.x, items[i].bounds.y + centerOffset);
      }
    } 
    activeScene.markAllDirty();
    // The anagram shifts every tile by half the spare width, computed as if all tiles sat in one
    // row.
    if (this.state == 17) {
      int rowWidth = 0;
      for (int i = 0; i < items.length; i++) {
        rowWidth += (items[i]).bounds.width;
        rowWidth += 2;
      }
      for (int i = 0; i < items.length; i++) {
        items[i].setLocation(
            (items[i]).bounds.x + (rect.width - rowWidth) / 2, (items[i]).bounds.y);
      }
    } 
  }

  /**
   * Indices of the words the player may move: never the first word, and only words of at least 4
   * letters (5 with compactLayout), counting only the part before '.', ',' or '(' or the letters
   * after an apostrophe.
   */
  public final byte[] filterSelectable(byte[][] words) {
    byte selectableCount = 0;
    byte[] result = new byte[words.length];
    
    int i = 1;
    while (i < words.length) {
      if ((words[i]).length >= (compactLayout ? 5 : 4))
        if (indexOfBytes(words[i], charToBytes('.')) == -1) {
          if (indexOfBytes(words[i], charToBytes(',')) == -1) {
            if (indexOfBytes(words[i], charToBytes('(')) != -1) {
              if ((sliceBytes(words[i], 0,
                  indexOfBytes(words[i], charToBytes('(')))).length >= (compactLayout ? 5 : 4)) {
                result[selectableCount++] = (byte)i;
              }
            } else if (indexOfBytes(words[i], stringToBytes("'")) != -1) {
              if ((words[i]).length - 1 - indexOfBytes(words[i], stringToBytes("'")) >= (compactLayout ? 5 : 4)) {
                result[selectableCount++] = (byte)i;
              }
            } else {
              result[selectableCount++] = (byte)i;
            }
          } else if ((sliceBytes(words[i], 0,
              indexOfBytes(words[i], charToBytes(',')))).length >= (compactLayout ? 5 : 4)) {
            result[selectableCount++] = (byte)i;
          }
        } else if ((sliceBytes(words[i], 0,
            indexOfBytes(words[i], charToBytes('.')))).length >= (compactLayout ? 5 : 4)) {
          result[selectableCount++] = (byte)i;
        }
      i++;
    }
    
    byte[] selectable = new byte[selectableCount];
    i = 0;
    while (i < selectableCount) {
      selectable[i] = result[i];
      i++;
    }
    return selectable;
  }

  /**
   * True when prefix is non-empty and equals the start of word; an empty prefix gives false.
   */
  public final boolean matchesPrefix(byte[] word, byte[] prefix) {
    boolean matched = false;
    for (int i = 0; i < prefix.length; i++) {
      if (prefix[i] != word[i]) {
        return false;
      }
      matched = true;
    }
    return matched;
  }

  /**
   * Builds a random permutation by drawing distinct indices one at a time and redrawing any that
   * is already used; with fixedFirst, element 0 stays in place.
   */
  public final byte[] shuffleBytes(byte[] data, boolean fixedFirst) {
    int[] indices = new int[data.length];
    int i = 0;
    while (i < indices.length) {
      indices[i] = -1;
      i++;
    }
    
    if (fixedFirst) {
      // Marks index 0 as used, so no later draw picks it.
      indices[0] = 0;
    }
    
    byte[] result = new byte[data.length];
    i = fixedFirst ? 1 : 0;
    while (i < indices.length) {
      int rand;
      do {
        rand = nextRandomBelow(data.length);
      } while (containsInt(rand, indices));
      indices[i] = rand;
      i++;
    }
    
    i = 0;
    while (i < data.length) {
      result[i] = data[indices[i]];
      i++;
    }
    return result;
  }

  public final boolean containsInt(int value, int[] values) {
    boolean result = false;
    int i = 0;
    while (i < values.length) {
      if (value == values[i]) {
        return true;
      }
      i++;
    }
    return result;
  }

  /**
   * Puts rows[values[j]] at position indices[j] and keeps every other row in place, turning the
   * shuffled word order into the list of words to display.
   */
  public final byte[][] remapRows(byte[][] rows, byte[] indices, byte[] values) {
    byte[][] result = new byte[rows.length][];
    for (int i = 0; i < result.length; i++) {
      for (int j = 0; j < indices.length; j++) {
        if (i == indices[j]) {
          result[i] = rows[values[j]];
          break;
        } 
        result[i] = rows[i];
      } 
    } 
    return result;
  }

  public static final void pushFrozenLevel(boolean dimBelow) {
    pushLevel(dimBelow, true);
  }

  /**
   * Opens a UI level above the current screen. It saves the soft keys and the flag, queue and
   * listener state, then clears them so the screen below stops reacting; it records which channels
   * and timers were held, then holds more. freezeAll holds every channel and timer. Otherwise
   * channels keep running, and only timers tagged outside 50 to 61 are held, the range channels 0
   * to 11 use for frame timers.
   */
  public static final void pushLevel(boolean dimBelow, boolean freezeAll) {
    MidiPlayer.stop();
    if (savedHeldChannels == null) {
      savedHeldChannels = new int[8];
      savedHeldTimers = new int[8];
      savedHiddenChannels = new int[8];
      depth = 0;
    }
    GameCanvas.softKeyBar.saveSoftKeys();
    saveState();
    clearListeners();
    clearFlags();
    resetQueue();
    savedHiddenChannels[depth] = hiddenMask;
    if (freezeAll) {
      savedHeldChannels[depth] = heldMask;
      for (int i = 0; i < activeCount; i++) {
        if ((savedHeldChannels[depth] & 1 << i) == 0)
          setChannelHeld(i, true); 
      } 
    } else {
      // All bits are set, so popLevel releases no channel it did not hold itself.
      savedHeldChannels[depth] = (1 << activeCount) - 1;
    } 
    // Only the first dimming level adds the overlay; nested levels reuse it.
    if (dimBelow && dimmedDepth < 0) {
      UiWidget[] frameItems = createDimOverlay(1);
      for (int i = 0; i < frameItems.length; i++) {
        GameCanvas.addOverlay(frameItems[i]);
      }
      GameCanvas.overlayLayer = activeCount - 1;
      dimmedDepth = depth;
    } 
    savedHeldTimers[depth] = getHeldMask();
    if (freezeAll) {
      holdTimer(-1000);
    } else {
      for (int i = 0; i < timerCount; i++) {
        int j;
        if ((j = getTimerTag(i)) < 50 || j >= 62) {
          holdTimer(i);
        }
      } 
    } 
    depth++;
  }

	// Steps one level back and restores the saved channel, item and bounds state of that level.
	public static final void popLevel() {
		if (depth <= 0) {
			return;
		}
		depth--;
		if (depth == 0) {
			// Music resumes only when the last level closes.
			MidiPlayer.play(MidiPlayer.currentId, MidiPlayer.currentLoops);
		}
		if (depth == dimmedDepth) {
			for (int index = 0; index < 1; index++) {
				GameCanvas.removeOverlay();
			}
			dimmedDepth = -1;
			System.gc();
		}
		for (int index = 0; index < activeCount; index++) {
			// Releases the channels that were not held before this level was pushed.
			if ((savedHeldChannels[depth] & 1 << index) == 0) {
				setChannelHeld(index, false);
			}
		}
		hiddenMask = (short) savedHiddenChannels[depth];
		GameCanvas.softKeyBar.restoreSoftKeys();
		clearListeners();
		clearFlags();
		resetQueue();
		restoreState();
		for (int index = 0; index < timerCount; index++) {
			if ((savedHeldTimers[depth] & 1 << index) == 0) {
				releaseTimer(index);
			}
		}
	}

	/**
	 * Queues a dialog: the shown dialog is saved into its stack slot, the new one is packed into
	 * the slot above, and state 4 is requested, whose entry unpacks it. Opened from another state,
	 * that screen stays underneath; opened from a dialog, the current dialog is closed and
	 * replaced.
	 */
	public final void openDialogFull(final byte kind,
		final int textId,
		final short returnState,
		final boolean autoClose,
		final boolean b2,
		final int n) {
		this.saveTop();

		// pack textId, the state pair and the flags into the next dialog stack slot
		this.dialogStack[this.dialogTop + 1] = new int[3];
		this.dialogStack[this.dialogTop + 1][0] = textId;
		this.dialogStack[this.dialogTop + 1][1] = 0 | (this.state & 0xFFFF) << 16 | (returnState & 0xFFFF);
		this.dialogStack[this.dialogTop + 1][2] = (0 | (kind << 8 & 0xFF00) | (autoClose ? 1 : 0) << 7 & 0x80
			| (b2 ? 1 : 0) << 6 & 0x40 | (n & 0x3F));

		// Soft key labels default to none; callers set them after this call and before the switch
		// runs.
		this.dialogLeftLabel = -1;
		this.dialogRightLabel = -1;

		this.setState((short) 4, (short) 1);
		if (this.state != 4) {
			this.closeOnSwitch = false;
		}
	}

	public final void openDialog(final byte kind,
		final int textId,
		final short returnState,
		final boolean autoClose) {
		this.openDialogFull(kind, textId, returnState, autoClose, false, 0);
	}

	public final void openDialogHere(final byte kind, final int textId) {
		this.openDialogFull(kind, textId, this.state, false, false, 0);
	}

	public final void applyState(final short n) {
		saveRecordData();
	}

	public final void applyCurrent() {
		this.applyState(this.state);
	}

	/**
	 * Unpacks the top stack slot into the dialog fields, reversing saveTop's packing.
	 */
	public final void restoreTop() {
		this.dialogText = this.dialogStack[this.dialogTop][0];
		this.dialogFromState = (short) ((this.dialogStack[this.dialogTop][1] >> 16) & 0xFFFF);
		this.dialogReturnState = (short) (this.dialogStack[this.dialogTop][1] & 0xFFFF);
		this.dialogKind = (byte) ((this.dialogStack[this.dialogTop][2] >> 8) & 0xFF);
		this.dialogAutoClose = (((this.dialogStack[this.dialogTop][2] >> 7) & 0x1) == 1);
		this.dialogOpen = (((this.dialogStack[this.dialogTop][2] >> 6) & 0x1) == 1);
		this.animationFrame = (this.dialogStack[this.dialogTop][2] & 0x3F);
	}

	public final void saveTop() {
		if (this.dialogTop < 0) {
			return;
		}

		this.dialogStack[this.dialogTop] = new int[3];
		this.dialogStack[this.dialogTop][0] = this.dialogText;
		this.dialogStack[this.dialogTop][1] = 0 | (this.dialogFromState & 0xFFFF) << 16 | (this.dialogReturnState & 0xFFFF);
		this.dialogStack[this.dialogTop][2] = (0 | (this.dialogKind << 8 & 0xFF00) | (this.dialogAutoClose ? 1 : 0) << 7 & 0x80
			| (this.dialogOpen ? 1 : 0) << 6 & 0x40 | (this.animationFrame & 0x3F));
	}

	/**
	 * Remembers the current state and shows the pause screen over it without tearing it down.
	 */
	public final void openPauseScreen() {
		this.pausedState = this.state;
		this.setState((short) 6, (short) 1);
		this.closeOnSwitch = false;
	}

	public final void setDialogLabels(final int leftLabel, final int rightLabel) {
		this.dialogLeftLabel = leftLabel;
		this.dialogRightLabel = rightLabel;
	}

	public final void openInfoScreen(final byte infoKind, final int infoTitle, final int infoText, final short infoBackState) {
		this.infoKind = infoKind;
		this.infoTitle = infoTitle;
		this.infoText = infoText;
		this.infoBackState = infoBackState;
		this.setState((short) 10, (short) 3);
	}

	/**
	 * Shows the in-game menu over the current screen, starting at its first entry, and remembers
	 * where to return.
	 */
	public final void openGameMenu() {
		this.gameMenuSelection = 0;
		this.gameMenuReturnState = this.state;
		this.setState((short) 5, (short) 1);
		this.closeOnSwitch = false;
	}

	public final void saveAndOpenGameMenu() {
		this.applyCurrent();
		this.openGameMenu();
	}

	/**
	 * The state a screen-level decision should use: a pending switch target unless it is a dialog,
	 * and for the loader, its target.
	 */
	public final short resolveState(short stateId) {
		if (isFlagSet(45)) {
			if (this.nextState != 4) {
				stateId = this.nextState;
			}
		}
		if (stateId == 3) {
			stateId = this.targetState;
		}
		return stateId;
	}

	/**
	 * Classifies the effective state. It returns 1 for menu-side screens, and for the info screen
	 * titled 152 or 143; -1 for the loader, dialog and overlay menu states; and 0 otherwise, which
	 * hasGameMenu treats as having an in-game menu.
	 */
	public final int menuForState() {
		switch (this.resolveState(this.state) & 0xFFFF) {
			case 7:
			case 8:
			case 9:
			case 11:
			case 12:
			case 13: {
				return 1;
			}
			case 5:
			case 6:
			case 2:
			case 3:
			case 4: {
				return -1;
			}
			case 10: {
				if (this.infoTitle == 152 || this.infoTitle == 143) {
					return 1;
				}
				return 0;
			}
			default: {
				return 0;
			}
		}
	}

	public final boolean hasGameMenu() {
		return this.menuForState() == 0;
	}

	/**
	 * One rectangle covering the full 176 by 208 area, drawn with shape type 4.
	 */
	public static final UiWidget[] createDimOverlay(final int amount) {
		final UiWidget overlay = UiWidget.createRect(0, 0, 176, 208, 0);
		overlay.shapeType = 4;
		return new UiWidget[] { overlay };
	}

	/**
	 * Returns false only in the name entry state 20.
	 */
	public final boolean isNumpadNavigation() {
		switch (this.state & 0xFFFF) {
			case 20: {
				return false;
			}
			default: {
				return true;
			}
		}
	}
}
