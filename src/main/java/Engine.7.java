import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Engine implements Runnable {
    public static final int[] levelSizes = {10, 20, 30};
    public static long lastTick = -1L;
    public static int tickCount;
    private static long elapsed;
    public static RecordStore recordStore;
    public static byte mode;
    public static byte flashAlpha;
    public static byte[] pageFlags = new byte[39];
    private static final String[] resourceFiles = {"/ani.res", "/snd.res", "/gfx.res", "/txtEN.res", "/fsm.res"};
    private static final int[] resourceModes = {1, 1, 2, 2, 1};
    private static final long[] resourceSizes = {0L, 9136L, 29585L, 7842L, 0L};
    private static int[] counters = new int[5];
    public static int[] lengths = new int[5];
    public static int[] defaultLevels = {23, 2, 5, 10, 1};
    public static short depth2;
    private static Image[] images;
    public static short[][][] animData;
    public static short currentPhase;
    public static short scrollY;
    private static byte[] rawData;
    public static byte[][] chunks;
    private static final int[] lookupTable = new int[256];
    public static byte[] data;
    public static String[] labels;
    public static int[] dataIndexes;
    public static int count;
    public static int index;
    public static int[] counts;
    public static int[] choices;
    public static byte[][] pageData;
    public static int pageCount;
    public static final byte[] codeTable;
    public static final byte[] charTable;
    public static final int[] valueTable;
    public static byte hintIndex;
    public static byte hintValue;
    public static byte currentMode;
    public static byte[] cellStates;
    public static int[][] attackTables;
    public static int[] bufferSizes;
    public static boolean dirty4;
    public static int currentLevel;
    public static short menuTarget;
    public static byte kind;
    public static int gold;
    public static short cursor3;
    public static byte actionCode;
    public static int choice;
    public static int pendingAction;
    public static int waitTicks;
    public static short moveSpeed;
    public static short flags3;
    public static boolean animating;
    public static int loadingTimer;
    public static byte difficulty;
    public static int frameCounter;
    public static int column;
    public static int firstIndex;
    public static int menuCode;
    public static int cursor;
    public static boolean canSkip;
    public static short[] shortTable;
    public static short subState;
    public short state;
    public static Scene activeScene;
    public static boolean dirty;
    public UiWidget[] items;
    public byte[] choiceBytes;
    public byte[] expectedBytes;
    public int keyLength;
    public int selection = 0;
    public static UiWidget focusItem;
    public static int frameMask;
    public UiWidget[] tileItems;
    public byte[] tileOrder;
    public byte[] frameData;
    public static byte currentLang;
    public int index2 = 0;
    public int dragSource = -1;
    private static int counter;

    public final void processState() {
        switch (state) {
            case 2:
                if (dirty) {
                    suspendTimer();
                    stopTimer(loadingTimer);
                    loadingTimer = -1;
                    initMenuItems();
                    reset();
                    removeItem(10);
                } else if (!advance()) {
                    if (currentPhase != scrollY) {
                        changeState((byte) 1);
                    } else {
                        dirty = true;
                    }
                }
                return;
            case 3:
                if (!advance()) {
                    reset();
                    dirty4 = false;
                    if (depth2 > 0) {
                        System.gc();
                        try {
                            Thread.sleep(30L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        unloadResource(2);
                    }
                }
                return;
            case 4:
                if (actionCode == 10) {
                    handleMenuInput();
                }

                if (isFlagSet(68) || choice >= 0 && isFlagSet(42)) {
                    if (choice != -1) {
                        stopTimer(choice);
                        choice = -1;
                    }

                    setStateInstant(cursor3);
                } else if (isFlagSet(66)) {
                    switch (actionCode) {
                        case 0:
                        case 2:
                        case 5:
                        case 11:
                            setStateInstant(cursor3);
                            break;
                        case 6:
                            setStateInstant(cursor3);
                            animating = true;
                            break;
                        case 10:
                            setStateInstant(cursor3);
                            removeItem(11);
                    }
                } else if (isFlagSet(65)) {
                    switch (actionCode) {
                        case 0:
                            CMIDlet.instance.destroyApp(true);
                            CMIDlet.state = 2;
                            break;
                        case 5:
                            setState((short) 11, (short) 3);
                            animating = true;
                            clearNames();
                            saveRecordData();
                            break;
                        case 6:
                            saveRecordData();
                            resetSaveState();
                            pushState((byte) 7, 136, (short) 12, true);
                            break;
                        case 10:
                            mode = (byte) MidiPlayer.volumeIndex;
                            activeScene.setCursor(-1, 137);
                    }
                }
                return;
            case 5:
                if (isFlagSet(12) || isFlagSet(13)) {
                    currentMode = (byte) (currentMode + (isFlagSet(13) ? 1 : -1));
                    currentMode %= bufferSizes.length;
                    if (currentMode < 0) {
                        currentMode = (byte) (bufferSizes.length - 1);
                    }

                    UiWidget leftMarker = Scene.getSprite(findChannel(9), 4, 0);
                    UiWidget rightMarker = Scene.getSprite(findChannel(9), 4, 1);
                    UiWidget option = Scene.getSprite(findChannel(9), 5, currentMode);
                    leftMarker.setBounds(option.bounds, false);
                    rightMarker.setBounds(option.bounds, false);
                } else if (isFlagSet(65)) {
                    switch (bufferSizes[currentMode]) {
                        case 164:
                            setStateInstant(flags3);
                            break;
                        case 165:
                            pushCurrent((byte) 5, 176);
                            setPending(158, 159);
                            break;
                        case 170:
                            pushCurrent((byte) 10, -1);
                            setPending(-1, 137);
                            difficulty = 5;
                    }
                }

                activeScene.markAllDirty();
                return;
            case 6:
                if (isFlagSet(65)) {
                    removeTail(1);
                    setStateInstant(moveSpeed);
                }
                return;
            case 8:
                if (isFlagSet(64)) {
                    pauseTimer(allocateTimer(500, 65, false));
                }

                if (isFlagSet(65)) {
                    setState((short) 9, (short) 3);
                    hintIndex = 0;
                    hintValue = 0;
                    cellStates[hintIndex] = hintValue;
                    setStateById(4);
                    setStateById(65541);
                    setStateById(6);
                }
                return;
            case 9:
                cycleSelection(hintIndex);
                if (isFlagSet(65)) {
                    cellStates[hintIndex] = hintValue;
                    switch (attackTables[hintIndex][hintValue]) {
                        case 143:
                            gold = 0;
                            setPendingSpecial((byte) 1, 143, 142, state);
                            break;
                        case 145:
                            pushCurrent((byte) 0, 146);
                            setPending(158, 159);
                            break;
                        case 152:
                            gold = 0;
                            setPendingSpecial((byte) 0, 152, 133, state);
                            break;
                        case 155:
                            setState((short) 7, (short) 3);
                            break;
                        case 161:
                            setState((short) 12, (short) 3);
                            break;
                        case 171:
                            hintIndex = 1;
                            setState((short) 11, (short) 3);
                    }
                }

                activeScene.markAllDirty();
                return;
            case 10:
                if (isFlagSet(17)) {
                    if (kind == 7) {
                        pushCurrent((byte) 5, 176);
                    } else {
                        setState(menuTarget, (short) 3);
                    }
                } else if (isFlagSet(16)) {
                    if (kind != 4 && kind != 5) {
                        if (kind == 3) {
                            setState((short) 14, (short) 3);
                        } else if (kind == 2) {
                            setState((short) 18, (short) 3);
                        } else if (kind == 7) {
                            if (currentLevel == 132) {
                                pageCount = 1;
                                index = 0;
                                frameMask = 0;
                                counts = new int[count];
                                setState((short) 21, (short) 3);
                            } else {
                                column = 0;
                                firstIndex = 0;
                                setState((short) 23, (short) 3);
                            }
                        }
                    } else {
                        if (currentLevel == 179) {
                            column = 0;
                            firstIndex = 0;
                        }

                        setState((short) 16, (short) 3);
                    }
                }
                return;
            case 11:
                cycleSelection(hintIndex);
                if (isFlagSet(66)) {
                    hintIndex = 0;
                    cellStates[1] = 0;
                    transitionTo((short) 9);
                } else if (isFlagSet(65)) {
                    cellStates[hintIndex] = hintValue;
                    switch (attackTables[hintIndex][hintValue]) {
                        case 147:
                            if (flashAlpha == 35) {
                                column = 0;
                                firstIndex = 0;
                                setState((short) 15, (short) 3);
                            } else {
                                currentLang = 0;
                                gold = 2;
                                setPendingSpecial((byte) 3, 147, 0, state);
                            }
                            break;
                        case 148:
                            gold = 3;
                            setPendingSpecial((byte) 4, 148, 179, state);
                            break;
                        case 174:
                            gold = 1;
                            setPendingSpecial((byte) 2, 174, 53, state);
                            resetSession();
                    }
                }
                return;
            case 12:
                cycleSelection(hintIndex);
                if (isFlagSet(66)) {
                    hintIndex = 0;
                    transitionTo((short) 9);
                } else if (isFlagSet(65)) {
                    cellStates[hintIndex] = hintValue;
                    switch (attackTables[hintIndex][hintValue]) {
                        case 166:
                            pushCurrent((byte) 6, 167);
                            setPending(158, 159);
                            break;
                        case 170:
                            transitionTo((short) 13);
                            difficulty = 12;
                    }
                }
                return;
            case 13:
                handleMenuInput();
                return;
            case 14:
                if ((isFlagSet(14) || isFlagSet(15)) && tileItems != null) {
                    tileItems[frameData[index2]].setHighlight(16740721);
                    index2 += isFlagSet(14) ? -1 : 1;
                    if (index2 < 0) {
                        index2 = frameData.length - 1;
                    } else if (index2 >= frameData.length) {
                        index2 = 0;
                    }

                    tileItems[frameData[index2]].setHighlight(13497343);
                }

                if (isFlagSet(65)) {
                    if (dragSource != -1) {
                        if (dragSource == index2) {
                            tileItems[frameData[index2]].setFontId((byte) 3);
                            dragSource = -1;
                        } else {
                            // Swap the picked tile with the one under the cursor
                            byte[] savedText = tileItems[frameData[index2]].itemText;
                            int savedWidth = tileItems[frameData[index2]].bounds.width;
                            tileItems[frameData[index2]].setSize(tileItems[frameData[dragSource]].bounds.width,
                                    tileItems[frameData[index2]].bounds.height);
                            tileItems[frameData[index2]].setItemText(tileItems[frameData[dragSource]].itemText);
                            tileItems[frameData[dragSource]].setSize(savedWidth, tileItems[frameData[dragSource]].bounds.height);
                            tileItems[frameData[dragSource]].setItemText(savedText);
                            tileItems[frameData[index2]].setFontId((byte) 3);
                            tileItems[frameData[dragSource]].setFontId((byte) 3);
                            byte swap = tileOrder[index2];
                            tileOrder[index2] = tileOrder[dragSource];
                            tileOrder[dragSource] = swap;
                            dragSource = -1;
                            layoutItems(tileItems);
                            if (matchesPrefix(frameData, tileOrder)) {
                                Scene.clearOverlays();
                                UiWidget banner = Scene.getLayerSprite(13, 1);
                                banner.setTextResource(currentLang);
                                tileItems = null;
                                frameData = null;
                                tileOrder = null;
                                index2 = 0;
                                currentLang = (byte) (currentLang + 1);
                                flashAlpha = currentLang;
                                saveRecordData();
                                activeScene.setCursor(157, -1);
                            }
                        }
                    } else if (tileItems != null) {
                        tileItems[frameData[index2]].setFontId((byte) 2);
                        dragSource = index2;
                    } else if (currentLang == 35) {
                        currentLang = 0;
                        column = 0;
                        firstIndex = 0;
                        setState((short) 15, (short) 3);
                    } else {
                        setState((short) 14, (short) 1);
                    }
                }

                if (isFlagSet(66)) {
                    pushCurrent((byte) 5, 176);
                }
                return;
            case 15:
                if (isFlagSet(12) || isFlagSet(13)) {
                    scrollList(1, 34);
                } else if (isFlagSet(65)) {
                    gold = 2;
                    setPendingSpecial((byte) 6, 147, firstIndex + 1, (short) 15);
                } else if (isFlagSet(66)) {
                    setState((short) 11, (short) 3);
                }
                return;
            case 16:
                if (isFlagSet(17)) {
                    pushCurrent((byte) 5, 176);
                } else if (isFlagSet(12) || isFlagSet(13)) {
                    // Already at the top or bottom of the list
                    if (column == 0 && firstIndex == 0 && isFlagSet(12)
                            || column == 7 && firstIndex == 38 && isFlagSet(13)) {
                        return;
                    }

                    Scene.getLayerSprite(12, column).setFontId((byte) 6);
                    if (firstIndex == 0 && isFlagSet(13) || firstIndex > 0 && firstIndex < 38
                            || firstIndex == 38 && isFlagSet(12)) {
                        firstIndex += isFlagSet(12) ? -1 : 1;
                        updateScrollBar(39);
                        if (column == 0 && isFlagSet(13) || column > 0 && column < 7
                                || column == 7 && isFlagSet(12)) {
                            column += isFlagSet(12) ? -1 : 1;
                        } else {
                            // Cursor is at the edge of the visible rows: refill all eight rows
                            for (int row = 0; row < 8; row++) {
                                if (data[firstIndex + row - column] == 0) {
                                    Scene.getLayerSprite(12, row).setItemText(
                                            stringToBytes(labels[firstIndex + row - column]));
                                    Scene.getLayerSprite(12, row).scrollMode = -1;
                                } else {
                                    Scene.getLayerSprite(12, row).setItemText(
                                            getSpriteBytes(dataIndexes[firstIndex + row - column]));
                                    Scene.getLayerSprite(12, row).setScrollMode((byte) 0);
                                }
                            }
                        }
                    }

                    UiWidget marker = Scene.getLayerSprite(12, Scene.getLayerTop((byte) findChannel(12)));
                    marker.setBounds(Scene.getLayerSprite(12, column).bounds, false);
                    Scene.getLayerSprite(12, column).setFontId((byte) 3);
                } else if (isFlagSet(16)) {
                    if (data[firstIndex] == 0) {
                        setState((short) 17, (short) 3);
                    } else {
                        gold = 3;
                        setPendingSpecial((byte) 5, 148, dataIndexes[firstIndex], (short) 16);
                    }
                }
                return;
            case 17:
                if ((isFlagSet(14) || isFlagSet(15)) && items != null) {
                    items[index2].setHighlight(16740721);
                    index2 = index2 + (isFlagSet(14) ? -1 : 1);
                    if (index2 < 1) {
                        index2 = choiceBytes.length - 1;
                    } else if (index2 >= choiceBytes.length) {
                        index2 = 1;
                    }

                    items[index2].setHighlight(13497343);
                } else if (isFlagSet(65)) {
                    if (dragSource != -1) {
                        if (dragSource == index2) {
                            items[index2].setFontId((byte) 3);
                            dragSource = -1;
                        } else {
                            // Swap the picked item with the one under the cursor
                            byte[] savedText = items[index2].itemText;
                            int savedWidth = items[index2].bounds.width;
                            items[index2].setSize(items[dragSource].bounds.width, items[index2].bounds.height);
                            items[index2].setItemText(items[dragSource].itemText);
                            items[dragSource].setSize(savedWidth, items[dragSource].bounds.height);
                            items[dragSource].setItemText(savedText);
                            items[index2].setFontId((byte) 3);
                            items[dragSource].setFontId((byte) 3);
                            dragSource = -1;
                            layoutItems(items);
                            if (matchesPrefix(joinItemData(items), expectedBytes)) {
                                Scene.clearOverlays();
                                UiWidget banner = Scene.getLayerSprite(13, 1);
                                banner.setTextResource(keyLength);
                                items = null;
                                index2 = 0;
                                data[firstIndex] = 1;
                                pageFlags[firstIndex] = data[firstIndex];
                                saveRecordData();
                                activeScene.setCursor(157, -1);
                            }
                        }
                    } else if (items != null) {
                        items[index2].setFontId((byte) 2);
                        dragSource = index2;
                    } else {
                        index2 = 0;
                        setState((short) 16, (short) 3);
                    }
                } else if (isFlagSet(66)) {
                    setState((short) 16, (short) 3);
                    updateScrollBar(39);
                }
                return;
            case 18:
                if (isFlagSet(12) || isFlagSet(13)) {
                    UiWidget previous = Scene.getLayerSprite(14, selection);
                    previous.setFontId((byte) 6);
                    selection += isFlagSet(12) ? -1 : 1;
                    selection %= 3;
                    if (selection < 0) {
                        selection = 2;
                    }

                    UiWidget current = Scene.getLayerSprite(14, selection);
                    current.setFontId((byte) 9);
                    UiWidget highlight = Scene.getLayerSprite(14, 4);
                    highlight.setBounds(current.bounds, false);
                    Scene.getLayerSprite(14, 3).setBounds(highlight.bounds, false);
                } else if (isFlagSet(65)) {
                    count = selection + 2;
                    choices = new int[count];
                    pageData = new byte[count][];
                    counts = new int[count];
                    setState((short) 19, (short) 3);
                } else if (isFlagSet(66)) {
                    gold = 1;
                    setPendingSpecial((byte) 2, 174, 53, (short) 11);
                }
                return;
            case 19:
                if (isFlagSet(12) || isFlagSet(13)) {
                    UiWidget previous = Scene.getLayerSprite(15, selection);
                    previous.setFontId((byte) 8);
                    selection = selection + (isFlagSet(12) ? -1 : 1);
                    selection %= 4;
                    if (selection < 0) {
                        selection = 3;
                    }

                    UiWidget current = Scene.getLayerSprite(15, selection);
                    current.setFontId((byte) 7);
                    UiWidget highlight = Scene.getLayerSprite(15, 5);
                    highlight.setBounds(current.bounds, false);
                    Scene.getLayerSprite(15, 4).setBounds(highlight.bounds, false);
                } else if (isFlagSet(65)) {
                    choices[index] = selection;
                    setState((short) 20, (short) 3);
                } else if (isFlagSet(66)) {
                    pushCurrent((byte) 5, 176);
                }
                return;
            case 20:
                if (focusItem.getText().length != 0 && focusItem.cursorPos != 0) {
                    activeScene.setCursor(157, 140);
                } else {
                    activeScene.setCursor(157, 154);
                }

                if (isFlagSet(65)) {
                    if (index < count) {
                        if (isUniqueSave()) {
                            pageData[index] = focusItem.getText();
                            if (index < count - 1) {
                                index++;
                                setState((short) 19, (short) 3);
                            } else {
                                index = 0;
                                pageCount = 1;
                                setState((short) 21, (short) 3);
                            }
                        } else {
                            pushState((byte) 2, 153, (short) 20, false);
                        }
                    }
                } else if (isFlagSet(66)) {
                    if (Scene.softKeyBar.rightLabelId == 140) {
                        openScreen(83);
                    } else {
                        pushCurrent((byte) 5, 176);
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

                    UiWidget option = Scene.getLayerSprite(17, 4 + selection);
                    Scene.getLayerSprite(17, 0).setBounds(option.bounds, false);
                    Scene.getLayerSprite(17, 1).setBounds(option.bounds, false);
                } else if (isFlagSet(65)) {
                    frameCounter = 60 + selection * 15 + nextRandomBelow(15);
                    frameMask = levelSizes[selection];
                    menuCode = frameCounter;
                    setState((short) 24, (short) 3);
                } else if (isFlagSet(66)) {
                    pushCurrent((byte) 5, 176);
                }
                return;
            case 22:
                if (isFlagSet(74) && canSkip) {
                    canSkip = false;
                    pushCurrent((byte) 11, 127);
                } else if (isFlagSet(12) || isFlagSet(13)) {
                    selection = selection + (isFlagSet(12) ? -1 : 1);
                    selection = selection % 3;
                    if (selection < 0) {
                        selection = 2;
                    }

                    UiWidget option = Scene.getLayerSprite(17, 4 + selection);
                    Scene.getLayerSprite(17, 0).setBounds(option.bounds, false);
                    Scene.getLayerSprite(17, 1).setBounds(option.bounds, false);
                } else if (isFlagSet(65)) {
                    counts[index] += frameMask * selection * 1 / 2;
                    menuCode = 129;
                    setState((short) 24, (short) 3);
                } else if (isFlagSet(66)) {
                    pushCurrent((byte) 5, 176);
                }
                return;
            case 23:
                if (isFlagSet(12) || isFlagSet(13)) {
                    scrollList(108, 15);
                } else if (isFlagSet(65)) {
                    gold = 1;
                    setPendingSpecial((byte) 8, -1, firstIndex + 108, (short) 23);
                } else if (isFlagSet(66)) {
                    pushCurrent((byte) 5, 176);
                }
                return;
            case 24:
                if (isFlagSet(65)) {
                    System.gc();
                    switch (menuCode) {
                        case 55:
                            setState((short) 22, (short) 3);
                            break;
                        case 129:
                            if (index < count - 1) {
                                index++;
                                setState((short) 21, (short) 3);
                            } else if (pageCount < 3) {
                                pageCount = pageCount + 1;
                                index = 0;
                                setState((short) 21, (short) 3);
                            } else {
                                menuCode = 149;
                                System.gc();
                                setState((short) 24, (short) 3);
                                System.gc();
                            }
                            break;
                        case 149:
                            System.gc();
                            gold = 1;
                            if (cursor == count) {
                                setPendingSpecial((byte) 7, 149, 132, (short) 11);
                            } else if (cursor < count && cursor > 1) {
                                setPendingSpecial((byte) 7, 149, 131, (short) 11);
                            } else {
                                setPendingSpecial((byte) 7, 149, 130, (short) 11);
                            }
                            break;
                        default:
                            menuCode = 55;
                            setState((short) 24, (short) 3);
                    }
                } else if (isFlagSet(66)) {
                    if (Scene.softKeyBar.rightLabelId == 54) {
                        frameCounter = 37 + nextRandomBelow(9);
                        frameMask *= 2;
                        setState((short) 24, (short) 3);
                    } else {
                        pushCurrent((byte) 5, 176);
                    }
                }
                return;
            case 25:
                return;
        }
    }
}
