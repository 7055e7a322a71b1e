import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Engine implements Runnable {
    public static final int[] levelSizes = {
        10, 20, 30 };
    
    public static final int[] codes = {
        65578, 131115, 131116, 131117 };
    public static long lastTick = -1L;
    public static int itemCount;
    private static long elapsed;
    public static byte mode;
    public static byte flashAlpha;
    public static byte[] pageFlags = new byte[39];
    private static final String[] resourceFiles = {
        "/ani.res", "/snd.res", "/gfx.res", "/txtEN.res", "/fsm.res" };
    private static final int[] resourceTypes = {
        1, 1, 2, 2, 1 };
    private static final long[] resourceOffsets = {
        0x0, 0x23B0, 0x7391, 0x1EA2, 0x0 };
    private static final long[] resourceSizes = {
        0x0, 0x23B0, 0x7391, 0x1EA2, 0x0 };
    private static int[] counters = new int[5];
    public static SegmentedResourceReader[] resources = new SegmentedResourceReader[5];
    private static int[] bitmap;
    private static Image[] images;
    public static short[][][] spriteFrames;
    public static boolean[][] flagMatrix;
    private static byte[] buffer;
    public static byte[][] chunks;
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
    public static final byte[] dataTable;
    public static final int[] fontHeights;
    public static byte hintIndex;
    public static byte hintValue;
    public static byte[] cellStates;
    public static int[] bufferSizes;
    public static boolean dirty4;
    public static int currentLevel;
    public static byte kind;
    public static int gold;
    public static short cursor3;
    public static byte actionCode;
    public static boolean hasBonus;
    public static int lastSize;
    public static int choice;
    public static int dialogIndex;
    public static int battleRound;
    public static short moveSpeed;
    public static byte difficulty;
    public static int animTimer;
    public static int firstIndex;
    public static int menuCode;
    public static boolean canSkip;

    public static boolean compactLayout;
    public static boolean isLoaded;
    private static int[] flags2;
    public static int[] eventFlags;
    public static int activeCount;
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
    public static GameCanvas activeScene;
    public static boolean dirty;
    public UiWidget[] items;
    public byte[] choiceBytes;
    public byte[] expectedBytes;
    public int keyLength;
    public byte[][] keyParts;
    public int index2 = 0;
    public static UiWidget focusItem;
    public UiWidget[] frameSprites;
    public byte[] frameData;
    public byte[] frameMask;
    public static byte currentLang;
    public int focusIndex2 = 0;
    public int dragSource = -1;
    private static int auxValue;
    public byte animIndex = -1;

    private static final void buildHeaderRow(int row, int variant) {
    	GameCanvas.registerSpriteIndex(slotByKind5(row, 0));
    	slotByKind5(row, 1).setFontId((byte) 6);
    	GameCanvas.registerSpriteIndex(slotByKind5(row, 1));
    	slotByKind5(row, 1).setArrows(slotByKind3(row, 0), slotByKind3(row, 1));
    }

    private static final void buildPairRow(int row, int variant) {
    	UiWidget label;
    	(label = slotByKind5(row, 0)).setTextResource(56);
    	UiWidget[] cells = new UiWidget[3];
    	for (int idx = 0; idx < 3; idx++) {
    	    cells[idx] = slotByKind5(row, 1 + idx);
    	    cells[idx].setTextResource(57 + idx);
    	    if (idx > 0) {
    	    	cells[idx].setFontId((byte) 6);
    	    }
    	    GameCanvas.registerSpriteIndex(cells[idx]);
    	}
	
    	UiWidget left = slotByKind4(row, 0);
    	UiWidget right = slotByKind4(row, 1);
    	left.setColor(16777215);
    	left.shapeType = 8;
    	right.setColor(13497343);
    	right.shapeType = 8;
    	left.bounds.centerIn(cells[0].bounds);
    	right.bounds.centerIn(cells[0].bounds);
    	GameCanvas.registerSpriteIndex(left);
    	GameCanvas.registerSpriteIndex(right);
    }

    private static final void buildPageRow(int row, int variant) {
    	UiWidget label;
    	(label = slotByKind5(row, 0)).setItemText(replaceBytes(loadText(36), "$".getBytes(), new StringBuffer().append("").append(index + 1).toString().getBytes()));
    	for (int idx = 0; idx < 4; idx++) {
    	    slotByKind4(row, 2 + idx).setActive(false);
    	}
	
    	UiWidget[] cells = new UiWidget[4];
    	for (int idx = 0; idx < cells.length; idx++) {
    	    cells[idx] = slotByKind5(row, idx + 1);
    	    cells[idx].setItemText(toUpperBytes(loadText(48 + idx)));
    	    GameCanvas.registerSpriteIndex(cells[idx]);
    	}
	
    	UiWidget left = slotByKind4(row, 0);
    	UiWidget right = slotByKind4(row, 1);
    	left.setColor(16777215);
    	left.shapeType = 8;
    	right.setColor(13497343);
    	right.shapeType = 8;
    	left.bounds.centerY(cells[0].bounds, false);
    	right.bounds.centerY(cells[0].bounds, false);
    	GameCanvas.registerSpriteIndex(left);
    	GameCanvas.registerSpriteIndex(right);
    }

    private static final void buildLabelRow(int row, int variant) {
    	UiWidget left = slotByKind4(row, 0);
    	UiWidget right = slotByKind4(row, 1);
    	left.setColor(16777215);
    	right.setColor(13497343);
    	left.shapeType = 8;
    	right.shapeType = 8;
    	slotByKind5(row, 0).setItemText(replaceBytes(loadText(52), "$".getBytes(), new StringBuffer().append("").append(index + 1).toString().getBytes()));
        UiWidget cell;
        GameCanvas.registerSpriteIndex(cell = slotByKind5(row, 1));
    }

    private static final void buildOptionRows(int row, int variant) {
    	UiWidget box;
    	(box = slotByKind4(row, 0)).setColor(13497343);
    	box.shapeType = 8;
    	GameCanvas.registerSpriteIndex(box);
    	UiWidget box1;
    	(box1 = slotByKind4(row, 1)).setColor(16777215);
    	box1.shapeType = 8;
    	GameCanvas.registerSpriteIndex(box1);
	
    	UiWidget title = slotByKind5(row, 0);
    	if (CMIDlet.game.state == 21) {
    	    title.setItemText(replaceBytes(loadText(128), "$".getBytes(), new StringBuffer().append("").append(pageCount).toString().getBytes()));
    	}
    	GameCanvas.registerSpriteIndex(title);
	
    	UiWidget body = slotByKind5(row, 1);
    	body.setItemText(replaceBytes(loadText(CMIDlet.game.state == 21 ? 138 : 123), "~".getBytes(), pageData[index]));
    	body.setScrollMode((byte) 1);
    	body.updateAnimation();
    	GameCanvas.registerSpriteIndex(body);
	
    	UiWidget[] cells = new UiWidget[3];
    	byte[][] texts = new byte[3][];
    	for (int idx = 0; idx < 3; idx++) {
    	    cells[idx] = slotByKind5(row, idx + 2);
    	    if (CMIDlet.game.state == 21) {
    		texts[idx] = loadText(105 + idx);
    	    } else {
    		texts[idx] = loadText(124 + idx);
    	    }
    	    cells[idx].setItemText(texts[idx]);
    	    GameCanvas.registerSpriteIndex(cells[idx]);
    	}
    }

    private static final void buildListRows(int row, int variant) {
    	slotByKind5(row, 0).setTextResource(menuCode);
    	sortByKey();
    	for (int idx = 0; idx < 4; idx++) {
    	    slotByKind4(row, idx).setActive(false);
    	}
    	for (int idx = 0; idx < count; idx++) {
    	    slotByKind5(row, idx + 1).setItemText(concatBytes(new StringBuffer().append(rankKeys(count)[idx]).append(".").toString().getBytes(), pageData[idx]));
    	    UiWidget icon;
    	    GameCanvas.addOverlay(icon = UiWidget.createIcon(slotByKind4(row, idx).bounds.x, slotByKind4(row, idx).bounds.y, codes[choices[idx]]));
    	    slotByKind5(row, idx + 1).setScrollMode((byte) 0);
    	}
    	GameCanvas.focusLayer = activeCount - 1;
    }

    private static final void buildChoiceRow(int row, int variant) {
    	UiWidget title = slotByKind5(row, 0);
    	switch (menuCode) {
    	case 55: {
    	    byte[] text;
    	    title.setItemText(replaceBytes(text = replaceBytes(loadText(55), "$".getBytes(), new StringBuffer().append("").append(index + 1).toString().getBytes()), "|".getBytes(),
    	    	    new StringBuffer().append("").append(index + 1 == count ? 1 : index + 2).toString().getBytes()));
    	    break;
    	}
    	case 129: {
    	    byte[] text;
    	    byte[] text1;
    	    byte[] text2;
    	    byte[] text3;
    	    title.setItemText(concatBytes(text3 = concatBytes(text2 = concatBytes(text1 = concatBytes(text = loadText(menuCode), "\n \n".getBytes()), pageData[index]), "\n".getBytes()),
    	    	    new StringBuffer().append("").append(counts[index]).toString().getBytes()));
    	    break;
    	}
    	case 149:
    	    break;
    	default:
    	    title.setTextResource(animTimer);
    	    break;
    	}
    	GameCanvas.registerSpriteIndex(title);
    	title.setArrows(slotByKind3(row, 1), slotByKind3(row, 2));
    	UiWidget scrollUp = slotByKind3(row, 3);
    	UiWidget scrollDown = slotByKind3(row, 4);
    	title.setScrollBars(scrollDown, scrollDown, scrollUp.bounds.y + 2, scrollUp.bounds.getBottom() - 2);
    	GameCanvas.registerSpriteIndex(scrollUp);
    	GameCanvas.registerSpriteIndex(scrollDown);
    	if (!title.needsScroll()) {
    	    scrollUp.setActive(false);
    	    scrollDown.setActive(false);
    	    return;
    	}
    	scrollUp.setActive(true);
    	scrollDown.setActive(true);
    }

    public static final void seedRandom() {
        randomSeed = System.currentTimeMillis();
        endTime = 281474976710655L;
    }

    // 48-bit linear congruential step
    public static final int nextRandom() {
        randomSeed = randomSeed * 25214903917L + 11L & endTime;
        return (int) (randomSeed >>> 16);
    }

    public static final int nextRandomBelow(int bound) {
        return (nextRandom() & 2147483647) % bound;
    }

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

    public static final int readShortBits(int bits, short[] src, int offset, boolean signed) {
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

    public static final int readShortBits(int bits, short[] src, int offset) {
        return readShortBits(bits, src, offset, false);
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

    public static final short readShort(byte[] src, int offset) {
        short low;
        short value;
        return value = (short) ((low = (short) (255 & src[offset])) | (short) ((short) src[offset + 1] << 8));
    }

    public final void reset() {
        nextState = defaultState;
        nextSubState = 1;
        flipped = true;
        active = true;
        enqueue(45);
        dirty3 = false;
    }

    public final void transitionTo(short nextState) {
        setState(nextState, (short) 1);
    }

    public final void setState(short nextState, short nextSub) {
        this.nextState = nextState;
        this.flipped = true;
        this.active = true;
        this.nextSubState = nextSub;
        enqueue(45);
    }

    public final void setStateInstant(short nextState) {
        this.nextState = nextState;
        this.flipped = false;
        this.active = true;
        enqueue(45);
    }

    private final void updateState() {
    	switch (state) {
    	case 2:
    	    try {
    		GameCanvas.softKeyBar.setActive(false);
    		Image image = null;
    		try {
    		    image = Image.createImage("/ama_logo.png");
    		} catch (IOException ex) {
    		    IOException ex2 = ex;
    		    ex.printStackTrace();
    		}
    		UiWidget logo;
    		(logo = UiWidget.createImage(0, 0, image, (byte) -1)).centerOnScreen();
    		GameCanvas.addOverlay(logo);
    		((Canvas) activeScene).repaint();
    		((Canvas) activeScene).serviceRepaints();
    		MidiPlayer.playKeyTone();
    		openRecordStore();
    		reloadData();
    		loadResource(0);
    		resolveSlot((byte) 0);
    		unloadResource(0);
    		System.gc();
    		setMenuFlag((byte) 3, -1);
    		clearState();
    		loadResource(1);
    		setupScreen();
    		unloadResource(1);
    		pruneNodes(defaultState);
    		countRemovable();
    		dirty = false;
    		dirty3 = true;
    		return;
    	    } catch (Exception ex) {
    		Exception ex2 = ex;
    		ex.printStackTrace();
    		return;
    	    }
    	case 3:
    	    dirty4 = true;
    	    boolean changed = pruneNodes(defaultState);
    	    countRemovable();
    	    GameCanvas.needsRepaint = true;
    	    if (changed) {
    		loadResource(2);
    		return;
    	    }
    	    break;
    	case 4:
    	    animIndex++;
    	    restoreTop();
    	    pushState(false, false);
    	    activeScene.setCursor(dialogIndex, battleRound);
    	    addSimpleChannel((byte) 8);
    	    if (hasBonus) {
    		choice = allocateTimer(2000, 68, false);
    		pauseTimer(choice);
    	    }
    	    switch (actionCode) {
    	    case 10:
    	    	addSimpleChannel((byte) 11);
    	    	moveItem(11, (176 - GameCanvas.getLayerSprite(11, 3).bounds.width) / 2, GameCanvas.getLayerSprite(8, 0).bounds.y + GameCanvas.getLayerSprite(8, 0).bounds.height / 3, false);
    	    	break;
    	    case 11:
    	    case 2:
    		activeScene.setCursor(-1, 137);
    		break;
    	    case 5:
    		activeScene.setCursor(158, 159);
    		break;
    	    default:
    		break;
    	    }
    	    return;
    	case 5:
    	    pushStateSimple(false);
    	    MidiPlayer.stop();
    	    addSimpleChannel((byte) 9);
    	    onKeyPressed((byte) 0);
    	    return;
    	case 6:
    	    pushStateSimple(true);
    	    MidiPlayer.stop();
    	    if (moveSpeed == 7) {
    		GameCanvas.softKeyBar.setActive(true);
    	    }
    	    lastSize = 168;
    	    addSimpleChannel((byte) 8);
    	    activeScene.setCursor(164, -1);
    	    GameCanvas.setInputBlocked(false);
    	    return;
    	case 7:
    	    addSimpleChannel((byte) 0);
    	    MidiPlayer.play(-1, 0);
    	    activeScene.setCursor(0, 0);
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
    	    activeScene.setCursor(175, -1);
    	    GameCanvas.softKeyBar.setActive(true);
    	    return;
    	case 9:
    	    hintValue = cellStates[hintIndex];
    	    addSimpleChannel((byte) 4);
    	    MidiPlayer.play(0, -1);
    	    activeScene.setCursor(169, -1);
    	    return;
    	case 10:
    	    addSimpleChannel((byte) 1);
    	    addSimpleChannel((byte) 7);
    	    MidiPlayer.play(gold, -1);
    	    if (lastKey == 9 || lastKey == 15 || lastKey == 16 || lastKey == 23) {
    	    	activeScene.updateSoftKey(-1, (byte) -1, 137, (byte) 17);
    	    	return;
    	    }
    	    if (kind == 7) {
    	    	activeScene.updateSoftKey(157, (byte) 16, 154, (byte) 17);
    	    	return;
    	    }
    	    activeScene.updateSoftKey(157, (byte) 16, 137, (byte) 17);
    	    return;
    	case 11:
    	    hintIndex = 1;
    	    hintValue = cellStates[hintIndex];
    	    addSimpleChannel((byte) 5);
    	    MidiPlayer.play(0, -1);
    	    activeScene.setCursor(169, 137);
    	    return;
    	case 12:
    	    hintIndex = 2;
    	    if (lastKey == 9) {
    	    	hintValue = 0;
    	    } else {
    	    	hintValue = cellStates[hintIndex];
    	    }
    	    addSimpleChannel((byte) 6);
    	    MidiPlayer.play(0, -1);
    	    activeScene.setCursor(169, 137);
    	    return;
    	case 13:
    	    try {
    			addSimpleChannel((byte) 1);
    			addSimpleChannel((byte) 11);
    			MidiPlayer.stop();
    			if (difficulty == 2) {
    			    Rect rect = new Rect(0, 16, 176, 192);
    			    UiWidget box;
    			    GameCanvas.addOverlay(box = UiWidget.createIcon(0, rect.y, 65551));
    			    box.setBoundsFlag(rect, true);
    			    mode = 1;
    			    moveItem(11, (176 - GameCanvas.getLayerSprite(11, 3).bounds.width) / 2, 104, false);
    			    activeScene.setCursor(169, -1);
    			} else {
    			    moveItem(11, (176 - GameCanvas.getLayerSprite(11, 3).bounds.width) / 2, (192 - measureIcon(65553)) / 2, false);
    			    activeScene.setCursor(-1, 137);
    			}
    			GameCanvas.softKeyBar.setActive(true);
    			return;
    	    } catch (Exception ex) {
    			Exception ex2 = ex;
    			ex.printStackTrace();
    			return;
    	    }
    	case 14: {
    	    currentLang = flashAlpha;
    	    addSimpleChannel((byte) 2);
    	    addSimpleChannel((byte) 13);
    	    UiWidget title;
    	    (title = GameCanvas.getLayerSprite(13, 0)).setFontId((byte) 1);
    	    title.setTextResource(147);
    	    frameMask = filterSelectable(splitWords(loadText(currentLang)));
    	    frameData = shuffleBytes(frameMask, false);
    	    while (matchesPrefix(frameMask, frameData)) {
    			frameData = shuffleBytes(frameMask, false);
    	    }
    	    frameSprites = buildItems(remapRows(splitWords(loadText(currentLang)), frameMask, frameData));
    	    frameSprites[frameMask[0]].setHighlightColor(13497343);
    	    layoutItems(frameSprites);
    	    focusIndex2 = 0;
    	    GameCanvas.needsRepaint = true;
    	    MidiPlayer.play(2, -1);
    	    activeScene.setCursor(169, 154);
    	    GameCanvas.softKeyBar.setActive(true);
    	    return;
    	}
    	case 15:
    	    addSimpleChannel((byte) 2);
    	    addSimpleChannel((byte) 12);
    	    createScrollItems();
    	    updateScrollBar(34);
    	    MidiPlayer.play(2, -1);
    	    activeScene.setCursor(169, 154);
    	    return;
    	case 16:
    	    if (labels == null) {
    			labels = new String[39];
    			names = new String[39];
    			dataIndexes = new int[39];
    			data = pageFlags;
    			for (int idx = 0; idx < 39; idx++) {
    			    if (data[idx] == 0) {
    				names[idx] = bytesToString(loadText(181 + idx));
    				names[idx].length();
    				Object o1 = null;
    				byte[] bytes = new byte[names[idx].length()];
    				for (int k = 0; k < bytes.length; k++) {
    				    bytes[k] = (byte) k;
    				}
    				shuffleBytes(bytes, true);
    				// reshuffle the letters until the scrambled label no longer matches the name
    				do {
    				    byte[] shuffled = shuffleBytes(bytes, true);
    				    labels[idx] = "";
    				    for (int j2 = 0; j2 < names[idx].length(); j2++) {
    					StringBuffer buffer = new StringBuffer();
    					String[] labels1 = labels;
    					labels1[idx] = buffer.append(labels1[idx]).append(bytesToString(charToBytes(names[idx].charAt(shuffled[j2])))).toString();
    				    }
    				} while (matchesPrefix(stringToBytes(names[idx]), stringToBytes(labels[idx])));
    			    }
    			    dataIndexes[idx] = 220 + idx;
    			}
    	    }
    	    addSimpleChannel((byte) 2);
    	    addSimpleChannel((byte) 12);
    	    createScrollItems();
    	    updateScrollBar(39);
    	    MidiPlayer.play(3, -1);
    	    activeScene.updateSoftKey(169, (byte) 16, 154, (byte) 17);
    	    return;
    	case 17: {
    	    addSimpleChannel((byte) 2);
    	    addSimpleChannel((byte) 13);
    	    UiWidget title;
    	    (title = GameCanvas.getLayerSprite(13, 0)).setFontId((byte) 1);
    	    title.setTextResource(148);
    	    choiceBytes = stringToBytes(labels[firstIndex]);
    	    expectedBytes = stringToBytes(names[firstIndex]);
    	    keyLength = dataIndexes[firstIndex];
    	    keyParts = new byte[choiceBytes.length][];
    	    for (int idx = 0; idx < choiceBytes.length; idx++) {
    			keyParts[idx] = new byte[]{choiceBytes[idx]};
    	    }
    	    items = buildItems(keyParts);
    	    layoutItems(items);
    	    items[1].setHighlightColor(13497343);
    	    focusIndex2 = 1;
    	    dragSource = -1;
    	    MidiPlayer.play(3, -1);
    	    activeScene.setCursor(169, 137);
    	    return;
    	}
    	case 18:
    	    addSimpleChannel((byte) 1);
    	    addSimpleChannel((byte) 14);
    	    MidiPlayer.play(1, -1);
    	    activeScene.setCursor(157, 137);
    	    index2 = 0;
    	    return;
    	case 19:
    	    index2 = 0;
    	    addSimpleChannel((byte) 1);
    	    addSimpleChannel((byte) 15);
    	    MidiPlayer.play(1, -1);
    	    activeScene.setCursor(157, 154);
    	    return;
    	case 20:
    	    addSimpleChannel((byte) 1);
    	    addSimpleChannel((byte) 16);
    	    focusItem = UiWidget.createTextField(GameCanvas.getLayerSprite(16, 0).bounds, (byte) 7, 9, loadText(156), 16, true, (byte) 1);
    	    focusItem.active = false;
    	    GameCanvas.focusLayer = activeCount - 1;
    	    GameCanvas.addOverlay(focusItem);
    	    focusItem.setEditing(true);
    	    focusItem.clearText();
    	    MidiPlayer.play(1, -1);
    	    activeScene.setCursor(157, 154);
    	    return;
    	case 21:
    	    index2 = 0;
    	    addSimpleChannel((byte) 1);
    	    addSimpleChannel((byte) 17);
    	    MidiPlayer.play(1, -1);
    	    activeScene.setCursor(169, 154);
    	    return;
    	case 22:
    	    addSimpleChannel((byte) 1);
    	    addSimpleChannel((byte) 17);
    	    index2 = 0;
    	    pauseTimer(allocateTimer(2000, 74, false));
    	    MidiPlayer.play(1, -1);
    	    activeScene.setCursor(157, 154);
    	    return;
    	case 23:
    	    addSimpleChannel((byte) 2);
    	    addSimpleChannel((byte) 12);
    	    createScrollItems();
    	    updateScrollBar(15);
    	    MidiPlayer.play(1, -1);
    	    activeScene.setCursor(157, 154);
    	    return;
    	case 24:
    	    addSimpleChannel((byte) 1);
    	    if (menuCode == 149) {
    			addSimpleChannel((byte) 18);
    	    } else {
    			addSimpleChannel((byte) 19);
    	    }
    	    MidiPlayer.play(1, -1);
    	    if (lastKey == 21) {
    			activeScene.setCursor(157, 54);
    	    } else {
    			activeScene.setCursor(157, 154);
    	    }
    	    System.gc();
    	    return;
    	case 25:
    	    return;
    	default:
    	    break;
    	}
    }
}
