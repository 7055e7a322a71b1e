import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Engine implements Runnable {

    public static final int[] codes = new int[]{65578, 131115, 131116, 131117};
    public static long lastTick = -1L;
    private static long elapsed;
    private static int counter;
    public static byte mode;
    private static final long[] resourceOffsets = new long[]{0L, 9136L, 29585L, 7842L, 0L};
    public static int[] lengths = new int[5];
    public static int[] levelLimits = new int[]{23, 1, 62, 317, 1};
    private static Image[] images;
    public static byte[][][] tileMaps;
    public static short[][][] spriteFrames;
    public static short currentPhase;
    private static byte[] buffer;
    private static final int[] lookupTable = new int[256];
    public static String[] labels;
    public static String[] names;
    public static int[] dataIndexes;
    public static int[] choices;
    public static byte[][] pageData;
    public static final int[] fontIds;
    public static final byte[] fontSlots;
    public static final byte[] bitmapData;
    public static final byte[] dataTable;
    public static final int[] fontHeights;
    public static final Hashtable[] caches;
    private static byte[][][] frameBuffers;
    public static byte status;
    public static short selection;
    public static byte direction;
    public static short cursorX;
    public static short cursorY;
    private static int[] flags2;
    private static int[] queue;
    private static int queueSize;
    private static int frameTick;
    public static UiWidget[][] cellGrid;
    public static int[] eventFlags;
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
    private static Engine instance;
    public static boolean running;
    public UiWidget focusWidget;
    public UiWidget[] widgets;
    public int widgetCount = 0;
    public static byte selectedMode;

    // Each glyph record starts with a 1-bit flag: set means a 7-bit width and signed 5-bit x/y
    // bearings, clear means a 9-bit width only; then a 6-bit part count, a 16-bit character code
    // and 5 bytes per image part.
    public static final boolean loadFont(final byte[] data, final int font, int offset) {
        if (caches[fontSlots[font]] != null) {
            return true;
        } else {
            byte glyphCount = data[offset++];
            caches[fontSlots[font]] = new Hashtable(glyphCount);
            frameBuffers[fontSlots[font]] = new byte[glyphCount][];
            fontHeights[fontSlots[font]] = data[offset++];
            (new StringBuffer()).append("font: ").append(font).append(" height: ").append(fontHeights[fontSlots[font]]).toString();

            for (int glyph = 0; glyph < glyphCount; ++glyph) {
                int bearingX = 0;
                int bearingY = 0;
                int width;
                int partCount;
                if (readBits(1, data, offset * 8) > 0) {
                    width = readBits(7, data, offset * 8 + 1);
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

                int code = (data[offset] > 0 ? data[offset] << 8 : data[offset] + 256 << 8)
                        + (data[offset + 1] > 0 ? (int) data[offset + 1] : data[offset + 1] + 256);
                offset += 2;
                caches[fontSlots[font]].put(new Character((char) code), new Integer(glyph));
                int len = partCount * 5;
                frameBuffers[fontSlots[font]][glyph] = new byte[len + 4];
                frameBuffers[fontSlots[font]][glyph][0] = (byte) partCount;
                frameBuffers[fontSlots[font]][glyph][1] = (byte) width;
                frameBuffers[fontSlots[font]][glyph][2] = (byte) bearingX;
                frameBuffers[fontSlots[font]][glyph][3] = (byte) bearingY;
                System.arraycopy(data, offset, frameBuffers[fontSlots[font]][glyph], 4, len);
                offset += partCount * 5;
            }

            return true;
        }
    }

    public static final int charIndex(char ch, int font) {
        Integer index;
        return (index = (Integer) caches[fontSlots[font]].get(new Character(ch))) == null ? -1 : index.intValue();
    }

    public static final int charWidth(char ch, int font) {
        if (ch == ' ') {
            return bitmapData[font];
        } else {
            int glyph;
            return (glyph = charIndex(ch, font)) == -1 ? 5 : frameBuffers[fontSlots[font]][glyph][1];
        }
    }

    public static final int textWidth(byte[] text, int font) {
        return measureSpan(text, 0, text.length, font);
    }

    public static final int measureSpan(byte[] text, int start, int end, int font) {
        int width = 0;

        for (int index = start - 1; ++index < end; ) {
            char ch;
            if ((ch = charAt2(text, index)) == ' ') {
                width += bitmapData[font];
            } else {
                int glyph;
                if ((glyph = charIndex(ch, font)) == -1) {
                    if (ch != '\n') {
                        width += 5;
                    }
                } else {
                    width += frameBuffers[fontSlots[font]][glyph][1];
                    if (frameBuffers[fontSlots[font]][glyph][2] < 0) {
                        width += frameBuffers[fontSlots[font]][glyph][2];
                    }

                    if (frameBuffers[fontSlots[font]][glyph][3] < 0) {
                        width += frameBuffers[fontSlots[font]][glyph][3];
                    }

                    width += dataTable[font];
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
        int[] breaks = length < 3 ? new int[3] : new int[length];
        ++count;
        breaks[0] = 0;
        int index = -1;

        while (++index < length) {
            char ch;
            if ((ch = charAt2(text, index)) == '\n' || ch == ' ' && index < length - 2 && charAt2(text, index + 2) != ' ' && charAt2(text, index + 2) != '\n') {
                if (measureSpan(text, breaks[count - 1], index, font) > maxWidth) {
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
                } else if (ch == '\n') {
                    breaks[count++] = index;
                }

                if (ch == ' ' && index < length - 2 && charAt2(text, index + 2) != ' ' && charAt2(text, index + 2) != '\n') {
                    lastSpace = index;
                }
            }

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

    public static final char charAt2(byte[] text, int index) {
        return text[index] < 0 ? (char) (text[index] + 256) : (char) text[index];
    }


    public static final void setChar(byte[] text, char ch, int index) {
        text[index] = (byte) ch;
    }

    // Each image part is 40 bits after the 4 header bytes: source x and y (10 bits each),
    // width - 1 and height - 1, then the x and y offset on screen (5 bits each).
    public static final void drawGlyph(int glyph, int x, int y, Graphics graphics, int font) {
        if (glyph < 0) {
            graphics.setColor(16711680);
            graphics.fillRect(x, y, 4, fontHeight(font));
        } else {
            Image image = getFontImage(fontIds[font]);

            for (int part = -1; ++part < frameBuffers[fontSlots[font]][glyph][0]; ) {
                int bitOffset = 40 * part + 32;
                graphics.drawRegion(image, readBits(10, frameBuffers[fontSlots[font]][glyph], bitOffset), readBits(10, frameBuffers[fontSlots[font]][glyph], bitOffset + 10),
                        readBits(5, frameBuffers[fontSlots[font]][glyph], bitOffset + 20) + 1, readBits(5, frameBuffers[fontSlots[font]][glyph], bitOffset + 25) + 1, 0,
                        x + readBits(5, frameBuffers[fontSlots[font]][glyph], bitOffset + 30), y + readBits(5, frameBuffers[fontSlots[font]][glyph], bitOffset + 35), 20);
            }
        }

    }

    public static final void drawText(byte[] text, int x, int y, Graphics graphics, int font) {
        drawTextRange(text, 0, text.length, x, y, graphics, font);
    }

    public static final void drawTextRange(byte[] text, int start, int end, int x, int y, Graphics graphics, int font) {
        Image image = getFontImage(fontIds[font]);
        if (image == null) {
            graphics.drawString("fontu e null", x, y, 20);
        } else {
            int advance = 0;

            for (int index = start - 1; ++index < end; ) {
                char ch;
                if ((ch = charAt2(text, index)) != '\n') {
                    if (ch == ' ') {
                        advance += bitmapData[font];
                    } else {
                        int glyph;
                        if ((glyph = charIndex(ch, font)) == -1) {
                            drawGlyph(glyph, x + advance, y, graphics, font);
                            advance += 5;
                        } else {
                            if (frameBuffers[fontSlots[font]][glyph][2] < 0 && index != start) {
                                advance += frameBuffers[fontSlots[font]][glyph][2];
                            }

                            drawGlyph(glyph, x + advance, y, graphics, font);
                            advance += frameBuffers[fontSlots[font]][glyph][1];
                            if (frameBuffers[fontSlots[font]][glyph][3] < 0) {
                                advance += frameBuffers[fontSlots[font]][glyph][3];
                            }

                            advance += dataTable[font];
                        }
                    }
                }
            }

        }
    }

    public static final void enqueue(int flag) {
        if (flag != -1) {
            flags2[flag >> 5] |= 1 << (flag & 31);
            if (queueSize < 30) {
                for (int index = 0; index < queueSize; ++index) {
                    if (queue[index] == flag) {
                        return;
                    }
                }

                queue[queueSize++] = flag;
            }

        }
    }

    public static final void dequeue(int flag) {
        int removedAt;
        removedAt = queueSize;
        if (isFlagSet(flag)) {
            flags2[flag >> 5] &= ~(1 << (flag & 31));

            for (int index = 0; index < queueSize; ++index) {
                if (queue[index] == flag) {
                    removedAt = index;
                    --queueSize;
                }

                if (index >= removedAt) {
                    queue[index] = queue[index + 1];
                }
            }

        }
    }

    public static final boolean anyFlagSet() {
        for (int index = 0; index < flags2.length; ++index) {
            if (flags2[index] != 0) {
                return true;
            }
        }

        return false;
    }

    public static final boolean isFlagSet(int flag) {
        return (flags2[flag >> 5] & 1 << (flag & 31)) != 0;
    }

    public static final void resetQueue() {
        queueSize = 0;
        frameTick = 0;
    }

    public static final boolean hasQueued() {
        return queueSize > 0;
    }

    public static final void clearSlots() {
        for (byte layer = 0; layer < cellGrid.length; ++layer) {
            for (int index = 0; index < eventFlags[layer]; ++index) {
                cellGrid[layer][index] = null;
            }

            eventFlags[layer] = 0;
        }

    }

    public static final UiWidget getSlot(byte layer, int index) {
        return cellGrid[layer][index];
    }

    public static final int nextQueued() {
        return frameTick == queueSize ? -1 : queue[frameTick++];
    }

    public static final boolean replaceFlag(int oldFlag, int newFlag) {
        if (isFlagSet(oldFlag)) {
            dequeue(oldFlag);
            enqueue(newFlag);
            return true;
        } else {
            return false;
        }
    }

    public static final void clearFlags() {
        for (int index = 0; index < 4; ++index) {
            flags2[index] = 0;
        }

    }

    public static final void saveState() {
        int layer;
        if (animationTables == null) {
            animationTables = new int[8][];
            layers = new UiWidget[8][][];
            animationStarts = new int[8];
            cellIds = new int[8][];
            saveDepth = 0;
        }

        if (saveDepth < 8) {
            cellIds[saveDepth] = new int[flags2.length];
            System.arraycopy(flags2, 0, cellIds[saveDepth], 0, flags2.length);
            animationTables[saveDepth] = new int[queue.length];
            System.arraycopy(queue, 0, animationTables[saveDepth], 0, queue.length);
            animationStarts[saveDepth] = queueSize;
            layers[saveDepth] = new UiWidget[cellGrid.length][];

            for (layer = 0; layer < cellGrid.length; ++layer) {
                if (cellGrid[layer] != null) {
                    layers[saveDepth][layer] = new UiWidget[eventFlags[layer]];
                    System.arraycopy(cellGrid[layer], 0, layers[saveDepth][layer], 0, layers[saveDepth][layer].length);
                }
            }

            ++saveDepth;
        }
    }

    public static final void restoreState() {
        if (saveDepth - 1 < 0) {
            return;
        }

        --saveDepth;
        System.arraycopy(cellIds[saveDepth], 0, flags2, 0, flags2.length);
        cellIds[saveDepth] = null;
        System.arraycopy(animationTables[saveDepth], 0, queue, 0, queue.length);
        animationTables[saveDepth] = null;
        queueSize = animationStarts[saveDepth];

        for (int layer = 0; layer < layers[saveDepth].length; ++layer) {
            if (layers[saveDepth][layer] != null) {
                eventFlags[layer] = layers[saveDepth][layer].length;
                System.arraycopy(layers[saveDepth][layer], 0, cellGrid[layer], 0, layers[saveDepth][layer].length);
            }
        }

        layers[saveDepth] = (UiWidget[][]) null;
    }

    public static final void initChannels(final Engine engine) {
        int channelCount = 15;
        offsets = new short[channelCount];
        limits = new short[channelCount];
        flipStates = new byte[channelCount];
        fallbacks = new short[channelCount];
        ids = new byte[channelCount];
        widths = new short[channelCount];
        heights = new short[channelCount];
        alphas = new byte[channelCount];
        paletteA = new byte[31];
        cellCounts = new byte[31];
        paletteC = new byte[31];
        paletteA[0] = 0;
        cellCounts[0] = 0;
        paletteC[0] = 0;
        originX = 0;
        doneMask = 0;
        boundsH = 0;
        lockMask = 0;
        fadeMask = 0;
        activeMask = 0;
        boundsW = 0;

        for (int channel = 0; channel < channelCount; ++channel) {
            ids[channel] = -10;
            flipStates[channel] = -10;
        }

        activeCount = 0;
    }

    public static final int addSimpleChannel(byte id) {
        return addChannel(id, 0, -10, false, false);
    }

    public static final int addChannel(byte id, int offset, int fallback, boolean blockInput, boolean flag) {
        int channel;
        for (channel = 0; channel < 15 && ids[channel] != -10; ++channel) {
        }

        if (channel >= 15) {
            return -1;
        } else {
            alphas[channel] = 1;
            ids[channel] = id;
            limits[channel] = (short) getChannelLimit(id);
            offsets[channel] = (short) offset;
            fallbacks[channel] = (short) fallback;
            if (!flag) {
                originX &= ~(1 << channel);
            } else {
                originX |= 1 << channel;
            }

            doneMask &= ~(1 << channel);
            fadeMask &= ~(1 << channel);
            activeMask |= 1 << channel;
            if (limits[channel] > 1) {
                if (blockInput) {
                    lockMask |= 1 << channel;
                    GameCanvas.setInputBlocked(true);
                } else {
                    lockMask &= ~(1 << channel);
                }

                short duration;
                if ((duration = readShort(channel, offset)) > 0) {
                    flipStates[channel] = (byte) allocateTimer(duration, 50 + channel, false);
                    pauseTimer(flipStates[channel]);
                    boundsW |= 1 << channel;
                } else {
                    flipStates[channel] = -10;
                }
            } else {
                flipStates[channel] = -10;
            }

            ++activeCount;
            updateChannel(channel, offsets[channel]);
            return channel;
        }
    }

    public static final boolean isEnabled(int channel) {
        return (boundsH & 1 << channel) == 0;
    }

    public static final void setChannelActive(int channel, boolean active) {
        if (channel < 0) {
            return;
        }

        short duration;
        if (active) {
            doneMask |= 1 << channel;
            if (limits[channel] > 1 && (duration = readShort(channel, 0)) > 0 && flipStates[channel] >= 0) {
                resumeTimer(flipStates[channel]);
                boundsW &= ~(1 << channel);
            }

            short pending = (short) (lockMask & ~(1 << channel));

            for (int other = 0; other < activeCount; ++other) {
                if (other != channel && (doneMask & 1 << other) != 0) {
                    pending &= ~(1 << other);
                }
            }

            if (pending == 0) {
                GameCanvas.setInputBlocked(false);
            }

            enqueue(63);
        } else {
            doneMask &= ~(1 << channel);
            if (limits[channel] > 1) {
                if ((duration = readShort(channel, 0)) > 0 && flipStates[channel] >= 0) {
                    suspendTimer(flipStates[channel]);
                    restartTimer(flipStates[channel]);
                    boundsW |= 1 << channel;
                }

                if ((lockMask & 1 << channel) != 0) {
                    GameCanvas.setInputBlocked(true);
                }
            }
        }
    }

    private static final UiWidget slotByKind5(int layer, int index) {
        return GameCanvas.spritesByLayer[layer][paletteA[index + 1]];
    }

    private static final UiWidget slotByKind4(int layer, int index) {
        return GameCanvas.spritesByLayer[layer][paletteC[index + 1]];
    }

    private static final UiWidget slotByKind3(int layer, int index) {
        return GameCanvas.spritesByLayer[layer][cellCounts[index + 1]];
    }

    public static final void updateChannel(int channel, int entry) {
        paletteA[0] = 0;
        cellCounts[0] = 0;
        paletteC[0] = 0;

        for (int i = 0; i < activeCount; i++) {
            setExpanded(i);
        }

        int spriteCount = getResourceEntry((int) ids[channel], entry);

        int index;
        for (index = 0; index < spriteCount; ++index) {
            int[] values = getEntryValues(ids[channel], entry, index);
            UiWidget sprite;
            if (index < GameCanvas.layerSizes[channel]) {
                UiWidget current;
                if ((current = GameCanvas.spritesByLayer[channel][index]).phase == toPhase(values[0])) {
                    Rect bounds = current.bounds.copy();
                    boolean clipped = current.clipEnabled;
                    Rect clip = null;
                    if (clipped) {
                        clip = current.clipBounds.copy();
                    }

                    boolean changed;
                    if ((changed = matchesSprite(current, values)) && bounds.intersects(0, 0, 176, 208) && (!clipped || bounds.intersect(clip))) {
                        GameCanvas.addDirtyRect(bounds, (short) channel, (short) 30);
                    }

                    sprite = current;
                    if (getXOffset(channel) != 0 || getYOffset(channel) != 0) {
                        sprite.bounds.translate(getXOffset(channel), getYOffset(channel));
                    }

                    sprite.visible = true;
                    if (changed) {
                        sprite.requestRedraw((byte) spriteCount);
                    }
                } else {
                    sprite = createSprite(values);
                    if (getXOffset(channel) != 0 || getYOffset(channel) != 0) {
                        sprite.bounds.translate(getXOffset(channel), getYOffset(channel));
                    }
                    GameCanvas.replaceSprite(current, sprite, false);
                }
            } else {
                sprite = createSprite(values);
                if (getXOffset(channel) != 0 || getYOffset(channel) != 0) {
                    sprite.bounds.translate(getXOffset(channel), getYOffset(channel));
                }

                GameCanvas.addSprite(channel, sprite);
            }

            switch (sprite.phase) {
                case 3:
                    cellCounts[++cellCounts[0]] = sprite.posX;
                    break;
                case 4:
                    paletteC[++paletteC[0]] = sprite.posX;
                    break;
                case 5:
                    paletteA[++paletteA[0]] = sprite.posX;
                    break;
                default:
                    break;
            }
        }

        GameCanvas.clearLayerFrom(index, channel);
        GameCanvas.resetLayerCount(channel);
        paintItem(channel, entry);

        for (int i = 0; i < activeCount; ++i) {
            clearExpanded(i);
        }

    }

    public static final int findChannel(int id) {
        for (int channel = 0; channel < 15; channel++) {
            if (ids[channel] == id) {
                return channel;
            }
            if (ids[channel] == -10) {
                return -10;
            }
        }
        return -10;
    }

    public static final int getXOffset(int channel) {
        if (channel < 0) {
            return 0;
        }
        return widths[channel];
    }

    public static final int getYOffset(int channel) {
        if (channel < 0) {
            return 0;
        }
        return heights[channel];
    }

    // Combines the two low bytes stored for the entry into one value, low byte first.
    public static final short readShort(int channel, int entry) {
        byte id = ids[channel];
        return (short) ((short) ((spriteFrames[id][entry][1] & 0xff) << 8) | (short) (spriteFrames[id][entry][0] & 0xff));
    }

}
