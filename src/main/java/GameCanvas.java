/*
 * Keeps the game's widgets in 15 layers of 30 slots plus up to 40 overlays, and repaints only what
 * changed. Callers report changed areas through addDirtyRect, which trims the stored rectangles so
 * they barely overlap. paint then redraws, under each rectangle, every sprite it touches, and
 * empties the list when done. Key presses arrive on the host thread, are translated by mapKey and
 * held in pendingKeys until deliverKeys hands them to Engine; dispatchEvents then passes each
 * queued event to its listeners. hideNotify and showNotify pause and resume music, timers and the
 * pending menu when the canvas leaves or returns to the screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {

    /**
     * Created lazily by getInstance; the constructor rebuilds every static table below.
     */
    public static GameCanvas instance;

    // Sprite storage
    public static UiWidget[][] layerSprites;
    /**
     * For each layer, slot indices in the order registerSpriteIndex recorded them, so
     * getLayerSprite can look up sprites by registration position; registeredCounts gives how many
     * entries are in use.
     */
    public static byte[][] registeredSlots;
    public static int[] registeredCounts;
    /**
     * Filled slots per layer; paint, markAllDirty and findSprite read every slot below this count,
     * so those slots are expected to be non-null.
     */
    public static int[] layerSizes;
    public static UiWidget[] overlaySprites;
    public static int overlayCount;
    /**
     * -1 draws the overlays after all channels, 9999 draws them before any channel, and any other
     * value draws them right after that channel index.
     */
    public static int overlayLayer = -1;

    // State
    public static long hideTime;
    /**
     * Read only by waitMillis, which keeps yielding until ms have passed since this time.
     */
    public static long frameStart;
    /**
     * Starts true, so hideNotify returns at once until the first showNotify has run.
     */
    public static boolean hidden = true;
    /**
     * Bit i is set when timer i was already held at hide time; showNotify releases only the timers
     * whose bit is clear.
     */
    public static int heldTimerMask;
    public static boolean needsRepaint = false;
    public static boolean paused = false;
    public static UiWidget softKeyBar;
    public static boolean firstShow = true;

    // Dirty rect system: slot 0 = count, each rect = 6 shorts
    private static final short[] dirtyRects = new short[6 * 150 + 1];

    // Flags
    public static boolean frozen = false;
    /**
     * While true, keyPressed and keyReleased drop every key; setInputBlocked also greys the soft
     * key labels to match.
     */
    public static boolean inputBlocked = false;
    /**
     * False only while paint is running.
     */
    public static boolean idle = true;
    /**
     * Makes the next paint clear the whole 176x208 area to white; paint then resets it.
     */
    public static boolean fullRedraw = false;
    public static boolean showText = false;
    public static String statusText = "";
    public static final byte[] ignoredKeys = {-12};

    // Adds a dirty rectangle, trimming stored rectangles that overlap it
    public static final void addDirtyRect(Rect r, short layer, short code) {
        // When the list is full or frozen is set, nothing is stored and needsRepaint is left
        // alone.
        if (dirtyRects[0] >= 150 || frozen) {
            return;
        }

        boolean merged = false;
        int count = dirtyRects[0];

        int left = r.x;
        int right = r.getRight();
        int top = r.y;
        int bottom = r.getBottom();

        // Runs over the count taken before the loop, so pieces appended inside it are not
        // revisited; left, top, right and bottom may be trimmed on the way, and later entries are
        // compared against the trimmed rectangle.
        for (int i = 0; i < count; i++) {
            int off = 1 + i * 6;
            int l = dirtyRects[off];
            int t = dirtyRects[off + 1];
            int rr = dirtyRects[off + 2];
            int bo = dirtyRects[off + 3];

            // An identical rectangle only raises the stored layer and code to the larger values.
            if (l == left && t == top && rr == right && bo == bottom) {
                if (dirtyRects[off + 4] < layer) {
                    dirtyRects[off + 4] = layer;
                }
                if (dirtyRects[off + 5] < code) {
                    dirtyRects[off + 5] = code;
                }
                return;
            }

            int aLeft = 0, aTop = 0, aRight = 0, aBot = 0;
            int bLeft = 0, bTop = 0, bRight = 0, bBot = 0;
            boolean inserted = false;
            boolean clippedA = false;

            // Each overlap case either cuts the stored rectangle down to its part outside the new
            // one (piece A, plus a second piece B that gets appended), or cuts the new rectangle
            // down to its part outside the stored one.
            if (r.intersects(l, t, rr - l, bo - t)) {
                // The new rectangle starts left of the stored one.
                if (left < l) {
                    if (top < t) {
                        if (bottom < bo) {
                            // Example: stored (10,10)-(50,50), new (0,0)-(30,30). A becomes
                            // (30,10)-(50,30), the strip right of the new rectangle, and B becomes
                            // (10,30)-(50,50), the part below it. The slot takes A, B is appended,
                            // and the new rectangle is appended after the loop.
                            if (right < rr) {
                                aLeft = right;
                                aTop = t;
                                aRight = rr;
                                aBot = bottom;
                                bLeft = l;
                                bTop = bottom;
                                bRight = rr;
                                bBot = bo;
                                inserted = true;
                                clippedA = true;
                            } else {
                                aLeft = l;
                                aTop = bottom;
                                aRight = rr;
                                aBot = bo;
                                inserted = true;
                            }
                        } else if (right < rr) {
                            aLeft = right;
                            aTop = t;
                            aRight = rr;
                            aBot = bo;
                            inserted = true;
                        } else {
                            // The new rectangle covers the stored one completely, so the slot
                            // takes the new bounds and merged stops the append after the loop.
                            aLeft = left;
                            aTop = top;
                            aRight = right;
                            aBot = bottom;
                            inserted = true;
                            merged = true;
                        }
                    } else if (bottom < bo) {
                        if (right <= rr) {
                            // The new rectangle sticks out only on the left, so it is cut back to
                            // end at the stored left edge and the stored entry is kept.
                            right = l;
                        } else {
                            aLeft = l;
                            aTop = t;
                            aRight = rr;
                            aBot = top;
                            bLeft = l;
                            bTop = bottom;
                            bRight = rr;
                            bBot = bo;
                            inserted = true;
                            clippedA = true;
                        }
                    } else if (right < rr) {
                        aLeft = l;
                        aTop = t;
                        aRight = rr;
                        aBot = top;
                        bLeft = right;
                        bTop = top;
                        bRight = rr;
                        bBot = bo;
                        inserted = true;
                        clippedA = true;
                    } else {
                        aLeft = l;
                        aTop = t;
                        aRight = rr;
                        aBot = top;
                        inserted = true;
                    }
                } else if (top < t) {
                    if (bottom <= bo) {
                        if (right <= rr) {
                            // The new rectangle is cut back to the part above the stored one.
                            bottom = t;
                        } else {
                            aLeft = l;
                            aTop = t;
                            aRight = left;
                            aBot = bottom;
                            bLeft = l;
                            bTop = bottom;
                            bRight = rr;
                            bBot = bo;
                            inserted = true;
                            clippedA = true;
                        }
                    } else if (right < rr) {
                        aLeft = l;
                        aTop = t;
                        aRight = left;
                        aBot = bo;
                        bLeft = right;
                        bTop = t;
                        bRight = rr;
                        bBot = bo;
                        inserted = true;
                        clippedA = true;
                    } else {
                        aLeft = l;
                        aTop = t;
                        aRight = left;
                        aBot = bo;
                        inserted = true;
                    }
                } else if (bottom <= bo) {
                    if (right <= rr) {
                        // The new rectangle lies wholly inside the stored one: nothing is added,
                        // needsRepaint stays as it was, and the stored layer and code are not
                        // raised.
                        return;
                    }
                    // The new rectangle is cut to the part right of the stored one.
                    left = rr;
                } else if (right <= rr) {
                    // The new rectangle is cut to the part below the stored one.
                    top = bo;
                } else {
                    aLeft = l;
                    aTop = t;
                    aRight = rr;
                    aBot = top;
                    bLeft = l;
                    bTop = top;
                    bRight = left;
                    bBot = bo;
                    inserted = true;
                    clippedA = true;
                }

                // A is written only when it has width and height; otherwise the slot keeps its old
                // rectangle.
                if (inserted && aLeft != aRight && aTop != aBot) {
                    dirtyRects[off] = (short) aLeft;
                    dirtyRects[off + 1] = (short) aTop;
                    dirtyRects[off + 2] = (short) aRight;
                    dirtyRects[off + 3] = (short) aBot;
                    if (dirtyRects[off + 4] < layer) {
                        dirtyRects[off + 4] = layer;
                    }
                    if (dirtyRects[off + 5] < code) {
                        dirtyRects[off + 5] = code;
                    }
                }

                // B inherits the slot's layer and code, which were already raised above, and is
                // dropped when the list is full.
                if (clippedA && bLeft != bRight && bTop != bBot) {
                    int slot = dirtyRects[0] + 1;
                    if (slot < 150) {
                        int newOff = 1 + dirtyRects[0] * 6;
                        dirtyRects[newOff] = (short) bLeft;
                        dirtyRects[newOff + 1] = (short) bTop;
                        dirtyRects[newOff + 2] = (short) bRight;
                        dirtyRects[newOff + 3] = (short) bBot;
                        dirtyRects[newOff + 4] = dirtyRects[off + 4];
                        dirtyRects[newOff + 5] = dirtyRects[off + 5];
                        dirtyRects[0]++;
                    }
                }
            }
        }

        // In the example above, the new (0,0)-(30,30) lands after B, and the three entries cover
        // the union without overlap.
        if (!merged && dirtyRects[0] < 150) {
            int off = 1 + dirtyRects[0] * 6;
            dirtyRects[off] = (short) left;
            dirtyRects[off + 1] = (short) top;
            dirtyRects[off + 2] = (short) right;
            dirtyRects[off + 3] = (short) bottom;
            dirtyRects[off + 4] = layer;
            dirtyRects[off + 5] = code;
            dirtyRects[0]++;
        }

        needsRepaint = true;
    }

    public static final void clearDirtyRects() {
        dirtyRects[0] = 0;
    }

    /**
     * Stored entries hold edges, so width and height are rebuilt as right minus left and bottom
     * minus top.
     */
    public static final boolean intersectsDirtyRect(UiWidget spr, int i) {
        int off = 1 + i * 6;
        return spr.bounds.intersects(dirtyRects[off], dirtyRects[off + 1],
                dirtyRects[off + 2] - dirtyRects[off], dirtyRects[off + 3] - dirtyRects[off + 1]);
    }

    /**
     * Returns a new Rect each call, built from the stored edges the same way.
     */
    public static final Rect getDirtyRect(int i) {
        int off = 1 + i * 6;
        return new Rect(dirtyRects[off], dirtyRects[off + 1],
                dirtyRects[off + 2] - dirtyRects[off], dirtyRects[off + 3] - dirtyRects[off + 1]);
    }

    public static final GameCanvas getInstance() {
        if (instance == null) {
            instance = new GameCanvas();
        }
        return instance;
    }

    public GameCanvas() {
        Engine.clearTimers();
        Engine.seedRandom();

        // Each of the 15 layers gets 30 sprite slots and 30 registration entries; the counts start
        // at zero.
        layerSprites = new UiWidget[15][];
        layerSizes = new int[15];
        registeredSlots = new byte[15][];
        registeredCounts = new int[15];

        for (int i = 0; i < 15; i++) {
            layerSprites[i] = new UiWidget[30];
            registeredSlots[i] = new byte[30];
            registeredCounts[i] = 0;
        }
        for (int i = 0; i < 15; i++) {
            layerSizes[i] = 0;
        }

        overlaySprites = new UiWidget[40];
        overlayCount = 0;
        overlayLayer = -1;

        // The bar sits at y=192, 176 wide and 16 high, which is the bottom strip of the 176x208
        // area that paint clears.
        softKeyBar = UiWidget.createTitleBar((short) 0, (short) 192, (short) 176, (short) 16, (byte) 5, -1);
        softKeyBar.setSoftKeys(-1, (byte) -1, -1, (byte) -1, -1, (byte) -1);

        // paint does nothing until something sets needsRepaint again, and the bar is not drawn
        // until it is marked dirty.
        needsRepaint = false;
        softKeyBar.dirty = false;
        checkPlatform();
    }

    public final void checkPlatform() {
        String platform;
        if ((platform = System.getProperty("microedition.platform")).startsWith("NokiaE50")) {
            return;
        }
        if (platform.startsWith("NokiaN73")) {
            return;
        }
        if (platform.startsWith("NokiaN93")) {
            return;
        }
        platform.startsWith("NokiaN95");
    }

    /**
     * There is no capacity check, and the array holds 40 entries; layer -1 marks the widget as an
     * overlay.
     */
    public static final void addOverlay(UiWidget overlay) {
        overlaySprites[overlayCount] = overlay;
        overlay.setLayerSlot(overlayCount, -1);
        overlayCount++;
    }

    /**
     * Removes the newest overlay and asks for a redraw of its area first; overlayCount must be
     * above zero.
     */
    public static final void removeOverlay() {
        overlaySprites[overlayCount - 1].requestRedraw((byte) 40);
        overlaySprites[overlayCount - 1].cleanup();
        overlaySprites[overlayCount - 1] = null;
        overlayCount--;
    }

    public static final void clearOverlays() {
        int i = overlayCount;
        // Walks from the newest overlay down to the oldest, then zeroes the count.
        while (--i >= 0) {
            overlaySprites[i].requestRedraw((byte) 40);
            overlaySprites[i].cleanup();
            overlaySprites[i] = null;
        }
        overlayCount = 0;
    }

    /**
     * Drops slots from index from to the end of layer ch. Each dropped sprite first asks for a
     * redraw, and is cleaned up only if it is active; the size then becomes from.
     */
    public static final void clearLayerFrom(int from, int ch) {
        for (int i = from; i < layerSizes[ch]; i++) {
            if (layerSprites[ch][i] != null) {
                layerSprites[ch][i].requestRedraw((byte) 30);
                if (layerSprites[ch][i].active) {
                    layerSprites[ch][i].cleanup();
                }
                layerSprites[ch][i] = null;
            }
        }
        layerSizes[ch] = from;
    }

    /**
     * occurrence is zero-based. For example, with occurrence 1 the first matching kind takes it to
     * 0 and the second takes it to -1, so that second match is returned. Returns null when ch is
     * negative or there are too few matches.
     */
    public static final UiWidget findSprite(int ch, int kind, int occurrence) {
        UiWidget result = null;
        if (ch < 0) {
            return null;
        }
        for (int i = 0; i < layerSizes[ch]; i++) {
            if (layerSprites[ch][i].widgetKind == kind && --occurrence < 0) {
                result = layerSprites[ch][i];
                break;
            }
        }
        return result;
    }

    public static final void addSprite(int ch, UiWidget sprite) {
        addSpriteAt(ch, sprite, false);
    }

    /**
     * A null sprite or a full layer of 30 is ignored without notice.
     */
    public static final void addSpriteAt(int ch, UiWidget sprite, boolean shiftZOrder) {
        if (sprite == null) {
            return;
        }
        if (layerSizes[ch] >= layerSprites[ch].length) {
            return;
        }
        layerSprites[ch][layerSizes[ch]] = sprite;
        sprite.setLayerSlot(layerSizes[ch], ch);
        // With the shift, existing z values at or above the new one move up one. For example, z
        // 0,1,2 plus a new z 1 become 0,2,3 and 1, so the values stay unique and run 0 to size-1,
        // which paint needs to reach every sprite.
        if (shiftZOrder) {
            for (int i = 0; i < layerSizes[ch]; i++) {
                if (layerSprites[ch][i].zOrder >= sprite.zOrder) {
                    layerSprites[ch][i].zOrder++;
                }
            }
        }
        layerSizes[ch]++;
    }

    /**
     * Replaces whatever sits in oldSprite's layer and slot, which may be oldSprite itself;
     * layerSizes is unchanged.
     */
    public static final void replaceSprite(UiWidget oldSprite, UiWidget newSprite, boolean copyZ) {
        byte ch = oldSprite.layerIndex;
        byte idx = oldSprite.slotIndex;
        if (layerSprites[ch][idx] != null) {
            layerSprites[ch][idx].requestRedraw((byte) 40);
            if (layerSprites[ch][idx].active) {
                layerSprites[ch][idx].cleanup();
            }
        }
        layerSprites[ch][idx] = newSprite;
        if (copyZ) {
            newSprite.zOrder = oldSprite.zOrder;
        }
        newSprite.setLayerSlot(idx, ch);
    }

    public static final byte registerSpriteIndex(UiWidget sprite) {
        registeredSlots[sprite.layerIndex][registeredCounts[sprite.layerIndex]] = sprite.slotIndex;
        registeredCounts[sprite.layerIndex]++;
        // Returns the new entry's position, which getLayerSprite takes as its index.
        return (byte) (registeredCounts[sprite.layerIndex] - 1);
    }

    public static final void resetLayerCount(int ch) {
        registeredCounts[ch] = 0;
    }

    /**
     * layoutId is mapped to a channel by Engine.findChannel, and i is a registration position, not
     * a slot number.
     */
    public static final UiWidget getLayerSprite(int layoutId, int i) {
        int layer;
        if ((layer = Engine.findChannel(layoutId)) < 0) {
            return null;
        }
        return layerSprites[layer][registeredSlots[layer][i]];
    }

    public static final int getLayerTop(byte ch) {
        // -1 when nothing is registered in the layer.
        return registeredCounts[ch] - 1;
    }

    public static final void clearWidgets() {
        clearOverlays();
        Engine.removeAllChannels();
        resetFocus();
        needsRepaint = true;
        // The field is set directly, so softKeyBar.setLabelsEnabled is not called here.
        inputBlocked = false;
    }

    public static final void resetFocus() {
        Engine.clearListeners();
        overlayLayer = -1;
    }

    /**
     * Synchronized on the canvas, as paint is, so events and painting do not interleave.
     */
    public final synchronized void dispatchEvents() {
        remapSoftKeyEvents();
        byte event;
        while ((event = (byte) Engine.nextQueued()) != -1) {
            // Listeners are copied out first, so handlers that change the listener lists do not
            // affect the current event's delivery.
            UiWidget[] sprites = new UiWidget[Engine.listenerCounts[event]];
            for (int i = 0; i < Engine.listenerCounts[event]; i++) {
                sprites[i] = Engine.getListener(event, i);
            }
            for (int k = 0; k < sprites.length; k++) {
                if (sprites[k] != null) {
                    sprites[k].handleKey(event);
                }
            }
        }
        System.gc();
    }

    /**
     * Passes the bar's current events for codes 17, 16 and 18, which mapKey produces for the right
     * soft key, the left soft key and -5.
     */
    public static final void remapSoftKeyEvents() {
        Engine.replaceFlag(17, softKeyBar.rightEvent);
        Engine.replaceFlag(16, softKeyBar.leftEvent);
        Engine.replaceFlag(18, softKeyBar.fireEvent);
    }

    /**
     * After sleeping, keeps yielding while the time since frameStart is positive but still below
     * ms; a frameStart in the future or equal to now skips the loop.
     */
    public static final void waitMillis(long ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        while (System.currentTimeMillis() - frameStart > 0L && System.currentTimeMillis() - frameStart < ms) {
            Thread.yield();
        }
    }

    public final void updateSoftKey(int left, byte leftEvent, int right, byte rightEvent) {
        // The centre label is -1, while the centre event reuses leftEvent.
        softKeyBar.setSoftKeys(left, leftEvent, -1, leftEvent, right, rightEvent);
    }

    public final void setSoftKeyLabels(int left, int right) {
        // A label id of zero or more gets event 65 on the left or 66 on the right; a negative id
        // gets -1.
        updateSoftKey(left, left >= 0 ? (byte)65 : (byte) -1, right, right >= 0 ? (byte)66 : (byte) -1);
    }

    public static final void setInputBlocked(boolean blocked) {
        if (inputBlocked == blocked) {
            return;
        }
        // A repeated value returns early, so the labels are toggled only on a real change.
        inputBlocked = blocked;
        softKeyBar.setLabelsEnabled(!blocked);
    }

    public final synchronized void paint(Graphics g) {
        if (!needsRepaint) {
            return;
        }
        // Cleared before the paused check, so a request that arrives while paused is dropped
        // rather than deferred.
        needsRepaint = false;
        if (paused) {
            return;
        }
        idle = false;

        if (fullRedraw) {
            g.setColor(0xFFFFFF);
            g.setClip(0, 0, 176, 208);
            g.fillRect(0, 0, 176, 208);
            fullRedraw = false;
        }

        // With 9999, overlays paint before every channel, so channel sprites can cover them.
        if (overlayLayer == 9999 && overlayCount > 0) {
            for (int i = 0; i < overlayCount; i++) {
                // A dirty widget repaints whole and clears its flag; otherwise it repaints once
                // per stored rectangle it touches, clipped to that rectangle.
                if (overlaySprites[i].dirty) {
                    overlaySprites[i].paintClipped(g, null);
                    overlaySprites[i].dirty = false;
                } else {
                    for (int r = 0; r < dirtyRects[0]; r++) {
                        if (intersectsDirtyRect(overlaySprites[i], r)) {
                            overlaySprites[i].paintClipped(g, getDirtyRect(r));
                        }
                    }
                }
            }
        }

        for (int ch = 0; ch < Engine.activeCount; ch++) {
            if (Engine.isChannelVisible(ch)) {
                // Higher z is painted first, so z 0 ends on top. Only z values from size-1 down to
                // 0 are visited, and each z draws just the first sprite found with it because of
                // the break.
                for (int z = layerSizes[ch] - 1; z >= 0; z--) {
                    for (int i = 0; i < layerSizes[ch]; i++) {
                        if (layerSprites[ch][i] != null && layerSprites[ch][i].zOrder == z) {
                            if (layerSprites[ch][i].dirty) {
                                layerSprites[ch][i].paintClipped(g, null);
                                layerSprites[ch][i].dirty = false;
                            } else {
                                for (int r = 0; r < dirtyRects[0]; r++) {
                                    if (intersectsDirtyRect(layerSprites[ch][i], r)) {
                                        layerSprites[ch][i].paintClipped(g, getDirtyRect(r));
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }

            // Outside the visibility check, so overlays tied to a hidden channel still paint; a
            // value at or above Engine.activeCount (other than 9999) draws them nowhere.
            if (overlayLayer == ch) {
                for (int i = 0; i < overlayCount; i++) {
                    if (overlaySprites[i].dirty) {
                        overlaySprites[i].paintClipped(g, null);
                        overlaySprites[i].dirty = false;
                    } else {
                        for (int r = 0; r < dirtyRects[0]; r++) {
                            if (intersectsDirtyRect(overlaySprites[i], r)) {
                                overlaySprites[i].paintClipped(g, getDirtyRect(r));
                            }
                        }
                    }
                }
            }
        }

        if (overlayLayer == -1 && overlayCount > 0) {
            for (int i = 0; i < overlayCount; i++) {
                if (overlaySprites[i].dirty) {
                    overlaySprites[i].paintClipped(g, null);
                    overlaySprites[i].dirty = false;
                } else {
                    for (int r = 0; r < dirtyRects[0]; r++) {
                        if (intersectsDirtyRect(overlaySprites[i], r)) {
                            overlaySprites[i].paintClipped(g, getDirtyRect(r));
                        }
                    }
                }
            }
        }

        // The bar's dirty flag is not reset here.
        if (softKeyBar != null && softKeyBar.dirty) {
            softKeyBar.paintClipped(g, null);
        }

        // The rectangles are used up by this frame, and the next addDirtyRect starts a fresh list.
        clearDirtyRects();
        needsRepaint = false;

        if (showText) {
            // The status text is drawn over a white 20-pixel strip at the top, right-aligned at
            // x=175.
            g.setClip(0, 0, 176, 20);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 176, 20);
            g.setColor(0);
            g.drawString(statusText, 175, 0, Graphics.RIGHT | Graphics.TOP);
        }
        idle = true;
    }

    /**
     * Marks every sprite in active channels and every overlay (but not the soft key bar) for a
     * full, unclipped repaint.
     */
    public final void markAllDirty() {
        for (int ch = 0; ch < Engine.activeCount; ch++) {
            for (int i = 0; i < layerSizes[ch]; i++) {
                layerSprites[ch][i].dirty = true;
            }
        }
        for (int i = 0; i < overlayCount; i++) {
            overlaySprites[i].dirty = true;
        }
        needsRepaint = true;
    }

    public final void hideNotify() {
        // The guard makes repeated hide calls record the time and timer mask only once.
        if (hidden) {
            return;
        }
        hidden = true;
        MidiPlayer.stop();
        hideTime = System.currentTimeMillis();
        // The mask of timers already held is taken before holdTimer is called, so showNotify can
        // tell them apart.
        heldTimerMask = Engine.getHeldMask();
        Engine.holdTimer(-1000);
    }

    public final void showNotify() {
        // The first show only marks the canvas visible, because hidden starts true and the resume
        // path would otherwise run.
        if (firstShow) {
            firstShow = false;
            hidden = false;
            return;
        }
        if (!hidden) {
            return;
        }
        if (hideTime != 0L) {
            // hideTime becomes the hidden duration; Engine receives it only when positive, and it
            // is reset to zero afterwards.
            hideTime = System.currentTimeMillis() - hideTime;
        }
        if (hideTime > 0L) {
            Engine.hiddenTime = hideTime;
        }
        hideTime = 0L;
        int softKey;
        // When the current state has a menu and state is not 2, the menu is queued as pending with
        // event 69.
        if ((softKey = CMIDlet.game.menuForState()) != -1 && CMIDlet.game.state != 2) {
            Engine.menuPending = true;
            Engine.pendingMenu = softKey;
            Engine.enqueue(69);
        }
        for (int i = 0; i < Engine.timerCount; i++) {
            // Only timers that were running before the hide are released; timers that were already
            // held stay held.
            if ((heldTimerMask & 1 << i) == 0) {
                Engine.releaseTimer(i);
            }
        }
        markAllDirty();
        heldTimerMask = 0;
        hidden = false;
    }

    public final void keyPressed(int keyCode) {
        if (inputBlocked) {
            return;
        }
        int mapped;
        // Posts the mapped code followed by 42.
        if ((mapped = mapKey(keyCode)) != -1) {
            postKeys(mapped, 42);
            // * maps to 10, so it gets past the check above; sound setting 3 only marks menu 0 as
            // pending instead of saving and opening it.
            if (keyCode == KEY_STAR && CMIDlet.game.hasGameMenu()) {
                if (CMIDlet.game.soundSetting == 3) {
                    Engine.menuPending = true;
                    Engine.pendingMenu = 0;
                } else {
                    CMIDlet.game.saveAndOpenGameMenu();
                }
            }
        }
    }

    /**
     * Left empty, so a held key yields only one press and one release.
     */
    public final void keyRepeated(int keyCode) {
    }

    public final void keyReleased(int keyCode) {
        if (inputBlocked) {
            return;
        }
        int mapped;
        if ((mapped = mapKey(keyCode)) != -1) {
            // Release codes are the press codes plus 21, sent with 44; for example -5 maps to 18
            // and posts 39.
            postKeys(mapped - 0 + 21, 44);
        }
    }

    // Keys come on the host's event thread: they are held here and handed to the engine at the
    // top of its loop, so that none is dropped by the queue reset of a frame in progress.
    private static final int[] pendingKeys = new int[32];
    /**
     * Always even, since postKeys adds codes in pairs.
     */
    private static int pendingCount;

    /**
     * The test leaves room for both codes, because the count is even: at most 16 pairs fit, and
     * later ones are dropped whole.
     */
    private static final void postKeys(int key, int anyKey) {
        synchronized (pendingKeys) {
            if (pendingCount < pendingKeys.length - 1) {
                pendingKeys[pendingCount++] = key;
                pendingKeys[pendingCount++] = anyKey;
            }
        }
    }

    /**
     * Enqueues the held codes in arrival order and empties the buffer, all under the same lock
     * postKeys uses.
     */
    public static final void deliverKeys() {
        synchronized (pendingKeys) {
            for (int i = 0; i < pendingCount; i++) {
                Engine.enqueue(pendingKeys[i]);
            }
            pendingCount = 0;
        }
    }

    /**
     * Codes in ignoredKeys give -1. The negative device codes map to 12 through 20, # to 11 and *
     * to 10, and -202/-203 share codes with -6/-7.
     */
    public static final int mapKey(int keyCode) {
        for (int n = 0; n < ignoredKeys.length; n++) {
            if (keyCode == ignoredKeys[n]) {
                return -1;
            }
        }
        switch (keyCode) {
            case -203:
            case -7: {
                return 17;
            }
            case -202:
            case -6: {
                return 16;
            }
            case -9: {
                return 20;
            }
            case -8: {
                return 19;
            }
            case -5: {
                return 18;
            }
            case -4: {
                return 15;
            }
            case -3: {
                return 14;
            }
            case -2: {
                return 13;
            }
            case -1: {
                return 12;
            }
            case KEY_POUND: {
                return 11;
            }
            case KEY_STAR: {
                return 10;
            }
            default: {
                // With numpad navigation on, 2, 8, 4, 6 and 5 give the same codes as -1, -2, -3,
                // -4 and -5; the other digits still fall through.
                if (CMIDlet.game.isNumpadNavigation()) {
                    switch (keyCode) {
                        case KEY_NUM2: {
                            return 12;
                        }
                        case KEY_NUM8: {
                            return 13;
                        }
                        case KEY_NUM4: {
                            return 14;
                        }
                        case KEY_NUM6: {
                            return 15;
                        }
                        case KEY_NUM5: {
                            return 18;
                        }
                    }
                }
                // Digits map to 0 through 9 (for example KEY_NUM7 gives 7); every other key gives
                // -1.
                if (keyCode < KEY_NUM0 || keyCode > KEY_NUM9) {
                    return -1;
                }
                return keyCode - KEY_NUM0;
            }
        }
    }
}
