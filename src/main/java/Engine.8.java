import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Engine implements Runnable {
  public static final int[] codes = new int[]{65578, 131115, 131116, 131117};
  public static long lastFrameTime = -1L;
  private static boolean[] pendingEvents = new boolean[20];
  public static int itemCount;
  private static long wdCheckpoint;
  private static int wdTotalFrames;
  private static int wdResets;
  public static RecordStore saveStore;
  public static byte soundMode;
  public static byte slotFlag;
  public static byte[] SAVE_KEYS = new byte[39];
  private static final String[] RES_FILES =
      { "/ani.res", "/snd.res", "/gfx.res", "/txtEN.res", "/fsm.res" };
  private static final int[] RES_VERSIONS =
      {          1,          1,          2,          2,          1 };
  private static final long[] RES_OFFSETS =
      {          0,       9136,      29585,       7842,          0 };
  private static final long[] RES_SIZES   =
      {          0,       9136,      29585,       7842,          0 };
  private static int[] resCounts = new int[5];
  public static ResReader[] readers = new ResReader[5];
  public static int[] DEFAULT_RES = new int[]{23, 2, 5, 10, 1};
  
  private static int[] spriteIds;
  private static Image[] spriteSheets;
  public static byte[][][] tiles;
  
  public static short[][][] frames;
  private static byte[] rawData;
  
  public static byte[][] chunks;
  
  private static final int[] LATIN1_TO_UTF16 =
      new int[256];
  
  public static String[] strings;
  public static int pendingFileData;
  public static int slotCount;
  public static byte[][] saveSlots;
  public static int pendingAction;
  public static final int[] LIST_SELECT_CHANNELS;
  public static final byte[] TRANSITION_MAPS;
  public static final byte[] CHUNK_SPLIT_BUFFER;
  
  public static boolean pendingConversation;
  public static byte pendingItemSlot;
  public static byte inputMode;
  public static int[][] attackTables;
  public static short pendingNpcId;
  public static byte scriptBank;
  public static int conversationIndex;
  public static int pendingMapId;
  public static boolean needsState;
  public static short storyFlagX;
  public static short magicState;
  public static boolean inMapTransition;
  public static int softkeyGuard;
  public static boolean mapDirty;
  public static byte difficulty;
  public static int column;
  public static int firstIndex;
  public static int modeStack;
  public static boolean compactLayout;
  public static int[] equipSlots;
  public static int selectedEquipSlot;

  private static int[] dirtyDepths;
  public static int[] eventValues;
  public static short[] channelValues;
  public static short doneMask;
  public static short pendingUpdate;
  public static short boundsH;
  public static int activeCount;

  public short alarm;
  public short pendingAlarm;
  public short targetAlarm;
  public short savedAlarm;
  public short requestedAlarm;
  public boolean alarmTriggered = false;
  public boolean alarmPending;
  public boolean popupActive;

  public static UIMainProcessor mapSprite;
  private static Engine driver;
  public UIElement topSprite;
  public UIElement bottomSprite;
  public UIElement current;
  public UIElement rightSprite;
  public static UIElement focusItem;

  private static int[] keyStates;
  private static int[] keyPressed;
  private static int[] keyReleased;

  private static int depth;
  private static int frameCounter;

  public int[][] dxStack = new int[8][];

  public byte dxSP = -1;

  private final void updateState() {
    switch (this.alarm) {
    case 4:
      this.resetMenuIndex(8);
      if (scriptBank == 7)
        cacheSaveData();
      timeTick();
      if (mapDirty) {
        this.dxSP = -1;
      } else {
        this.dxSP--;
        if (this.dxSP >= 0) {
          restoreTop();
        }
        for (int i = this.dxSP + 1; i < 7 && this.dxStack[i + 1] != null; i++) {
          for (int j = 0; j < 3; j++) {
            this.dxStack[i][j] = this.dxStack[i + 1][j];
          }
        }
      }
      while (mapDirty && depth > 0)
        timeTick();
      mapDirty = false;
      needsState = true;
      break;
    case 5:
      this.deleteMenuIndex(1);
      timeTick();
      while (mapDirty && depth > 0) {
        timeTick();
        this.dxSP = -1;
      }
      mapDirty = false;
      if (magicState != 3 && MidiPlayer.midiId != -1 && MidiPlayer.midiLoops == -1) {
        MidiPlayer.play(MidiPlayer.midiId, MidiPlayer.midiLoops);
        return;
      }
      break;
    case 6:
      timeTick();
      if (storyFlagX != 3 && storyFlagX == 7) {
        UIMainProcessor.softKeyBar.setSoftKeys(false);
        return;
      }
      break;
    default:
      break;
    }
  }

  public static final Engine getInstance() {
    if (driver == null) {
      driver = new Engine();
    }
    return driver;
  }

  private Engine() {
    this.alarm = 0;
    attach(this);
    readRawData();
    splitChunks();
    mapSprite = CMIDlet.canvas;
    setAlarm((short) 13, (short) 2);
    difficulty = 2;
  }

  public final void run() {
    while (CMIDlet.appState != 2) {
      Thread.yield();
      System.gc();
      if (pendingConversation) {
        if (!MidiPlayer.isPlaying()) {
          MidiPlayer.play(MidiPlayer.midiId, MidiPlayer.midiLoops);
          if (MidiPlayer.isPlaying())
            pendingConversation = false; 
        } else {
          pendingConversation = false;
        } 
      } 
      UIMainProcessor.startTime = System.currentTimeMillis();
      if (UIMainProcessor.visible)
        continue; 
      updateTimers();
      if (eventValues[75] != 0) {
        processEvent(75);
      }
      if (findQueue() || this.alarmTriggered || needsState) {
        if (inMapTransition && this.alarm != 3 && !findFlag(45) && findFlag(69)) {
          inMapTransition = false;
          switch (softkeyGuard) {
            case 0:
              confirmPrimary();
              break;
            case 1:
              confirmSecondary();
              break;
            default:
              break;
          }
        } else {
          if (needsReset()) {
            CMIDlet.canvas.reset();
            resetQueue();
          }
          if (pendingUpdate != 0) {
            applyPendingUpdate();
          }
          try {
            update();
          } catch (Exception ex) {
            new StringBuffer().append("d:").append(ex.toString()).toString();
          }
          if (needsState) {
            if (!findFlag(45))
              UIMainProcessor.softKeyBar.requestRedraw((byte)40);
            needsState = false;
          } 
        }
        if (findFlag(45)) {
          if (this.popupActive) {
            updateState();
          } else if (UIMainProcessor.repaintEnabled) {
            ((Canvas) mapSprite).repaint();
            ((Canvas) mapSprite).serviceRepaints();
          }
          if (this.requestedAlarm != 1) {
            this.savedAlarm = this.targetAlarm;
            this.targetAlarm = this.requestedAlarm;
            this.alarmTriggered = true;
          }
          if (this.alarm != 3) {
            this.pendingAlarm = this.alarm;
          }
          this.alarm = this.targetAlarm;
          Thread.yield();
          if (this.alarmPending) {
            if (this.requestedAlarm != 1) {
              refreshStateFlags(this.savedAlarm);
            } else {
              refreshStateFlags(this.alarm);
              applyResourceFlags(this.alarm);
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
        if (UIMainProcessor.repaintEnabled) {
          ((Canvas) mapSprite).repaint();
          ((Canvas) mapSprite).serviceRepaints();
        }
      }
      while (!UIMainProcessor.painted) {
        Thread.yield();
      }
      if (Runtime.getRuntime().freeMemory() / 1024L < 200L) {
        System.gc();
        try {
          Thread.sleep(30L);
        } catch (InterruptedException ex) {
          ex.printStackTrace();
        }
      }
      UIMainProcessor.waitFrame(20L);
    } 
    CMIDlet.instance.destroyApp(false);
  }

  private final void refreshStateFlags(int i) {
    short[] values = readChunkValues(i, 2);
    if ((values[0] & 0x8) == 0)
      stopSounds(); 
    if ((values[0] & 0x4) == 0)
      UIMainProcessor.resetGame();
  }

  private final void applyResourceFlags(int i) {
    short[] values = readChunkValues(i, 0);
    for (int j = 0; j < values.length; j++) {
      addSimpleChannel((byte)values[j]);
    }
  }

  public final void handleSoftKey(byte key) {
    switch (key) {
      case 0:
        inputMode = 0x0;
        mapSprite.setCursor(169, -1);
        break;
      default:
        break;
    } 
  }

  public final void onKeyPressed(byte key) {
    switch (this.alarm) {
      case 5:
        handleSoftKey(key);
        return;
    } 
  }

  public final void handleMenuInput() {
    if (findFlag(14) || findFlag(15)) {
      if (MidiPlayer.volumeIndex != 0 && findFlag(14)) {
        UIMainProcessor.getLayerSprite(11, 0).setActive(true);
        UIMainProcessor.getLayerSprite(11, 1).setActive(false);
        UIMainProcessor.getLayerSprite(11, 2).setActive(true);
        MidiPlayer.volumeIndex = 0;
      } 
      if (MidiPlayer.volumeIndex == 0 && findFlag(15)) {
        UIMainProcessor.getLayerSprite(11, 0).setActive(false);
        UIMainProcessor.getLayerSprite(11, 1).setActive(true);
        UIMainProcessor.getLayerSprite(11, 2).setActive(false);
        MidiPlayer.volumeIndex = 1;
      } 
      if (difficulty == 12 || difficulty == 5) {
        if (MidiPlayer.volumeIndex != soundMode) {
          mapSprite.setCursor(177, 137);
        } else {
          mapSprite.setCursor(-1, 137);
        } 
      }
    }
    if (findFlag(65)) {
      soundMode = (byte)MidiPlayer.volumeIndex;
      if (difficulty == 2) {
        UIMainProcessor.clearOverlays();
        transitionTo((short)8);
      } else {
        mapSprite.setCursor(-1, 137);
      } 
    }
    if (findFlag(66)) {
      MidiPlayer.volumeIndex = soundMode;
      transitionTo((short)12);
    } 
  }

  private final void initMenuItems() {
    attackTables[0] = new int[]{ 171, 161, 152, 143, 145 };
    selectedEquipSlot = 3;
  }

  public final byte[] joinItemData(UIElement[] items) {
    byte[] joined = items[0].textBytes;
    for (int i = 1; i < items.length; i++) {
      joined = concatBytes(joined, items[i].textBytes);
    }
    return joined;
  }

  public final boolean isUniqueSave() {
    byte[] text = focusItem.getText();
    if (focusItem.length == 0)
      return false; 
    if (text.length == 0)
      return false; 
    for (int i = 0; i < slotCount; i++) {
      if (bytesToString(text).compareTo(bytesToString(saveSlots[i])) == 0)
        return false; 
    }
    return true;
  }

  public final void createScrollItems() {
    this.topSprite = UIMainProcessor.findSprite(targetDepth2(12), 3, 1);
    this.bottomSprite = UIMainProcessor.findSprite(targetDepth2(12), 3, 0);
    this.current = UIMainProcessor.findSprite(targetDepth2(12), 3, 2);
    this.rightSprite = UIMainProcessor.findSprite(targetDepth2(12), 3, 3);
  }

  public final void updateScrollBar(int count) {
    this.rightSprite.setLocation((this.rightSprite.bounds).x, 54 + firstIndex * (this.current.bounds.height / count));
    if (firstIndex == 0) {
      this.topSprite.setActive(false);
      this.bottomSprite.setActive(true);
      this.rightSprite.setLocation((this.rightSprite.bounds).x, 54);
    } else if (firstIndex == count - 1) {
      this.topSprite.setActive(true);
      this.bottomSprite.setActive(false);
      this.rightSprite.setLocation((this.rightSprite.bounds).x, this.current.bounds.getBottom() - this.rightSprite.bounds.height - 2);
    } else {
      this.topSprite.setActive(true);
      this.bottomSprite.setActive(true);
    } 
  }

  public final void scrollList(int offset, int count) {
    if ((column != 0 || firstIndex != 0 || !findFlag(12)) && (column != 7 || firstIndex != count - 1 || !findFlag(13))) {
      UIMainProcessor.getLayerSprite(12, column).setFontId((byte)6);
      if ((firstIndex == 0 && findFlag(13)) || (firstIndex > 0 && firstIndex < count - 1) || (firstIndex == count - 1 && findFlag(12))) {
        firstIndex += findFlag(12) ? -1 : 1;
        updateScrollBar(count);
        if ((column == 0 && findFlag(13)) || (column > 0 && column < 7) || (column == 7 && findFlag(12))) {
          column += findFlag(12) ? -1 : 1;
        } else {
          for (int i = 0; i < 8; i++) {
            (UIMainProcessor.getLayerSprite(12, i)).setItemText(spriteFrames(firstIndex + i - column + offset));
            (UIMainProcessor.getLayerSprite(12, i)).setScrollMode((byte)0);
          } 
        } 
      } 
      UIElement marker = UIMainProcessor.getLayerSprite(12, UIMainProcessor.findSelector((byte)targetDepth2(12)));
      marker.setBounds((UIMainProcessor.getLayerSprite(12, column)).bounds, false);
      UIMainProcessor.getLayerSprite(12, column).setFontId((byte)3);
    } 
  }

  public final void cycleSelection(int table) {
    if (findFlag(12) || findFlag(13)) {
      UIElement previous = UIMainProcessor.getLayerSprite((this.alarm == 9) ? 4 : ((this.alarm == 11) ? 5 : 6), pendingItemSlot);
      if (this.alarm == 9) {
        UIMainProcessor.findSprite(targetDepth2(4), 3, equipSlots[pendingItemSlot])
            .setActive(false);
      } else {
        UIMainProcessor.findSprite(targetDepth2((this.alarm == 11) ? 5 : 6), 3, 10 + pendingItemSlot)
            .setActive(false);
      }
      pendingItemSlot = (byte)(pendingItemSlot + (findFlag(13) ? 1 : -1));
      pendingItemSlot = (byte)(pendingItemSlot % attackTables[table].length);
      pendingItemSlot = (byte)((pendingItemSlot < 0) ? (attackTables[table].length - 1) : pendingItemSlot);
      UIElement selected = UIMainProcessor.getLayerSprite((this.alarm == 9) ? 4 : ((this.alarm == 11) ? 5 : 6), pendingItemSlot);
      previous.setFontId((byte)0);
      selected.setFontId((byte)1);
      UIElement marker = UIMainProcessor.getLayerSprite((this.alarm == 9) ? 4 : ((this.alarm == 11) ? 5 : 6), UIMainProcessor.findSelector((byte)targetDepth2((this.alarm == 9) ? 4 : ((this.alarm == 11) ? 5 : 6))));
      marker.setBounds(selected.bounds, false);
      if (this.alarm == 9) {
        marker.setBoundsFlag(UIMainProcessor.findSprite(targetDepth2(4), 3, 17 + pendingItemSlot).bounds, false);
        UIMainProcessor.findSprite(targetDepth2(4), 3, equipSlots[pendingItemSlot]).setActive(true);
        return;
      }
      UIMainProcessor.findSprite(targetDepth2((this.alarm == 11) ? 5 : 6), 3, 10 + pendingItemSlot)
          .setActive(true);
    } 
  }

  public final byte[][] splitWords(byte[] text) {
    int[] spaceIndices = findAllBytes(text, charToBytes(' '));
    byte[][] words = new byte[spaceIndices.length + 1][];
    words[0] = sliceBytes(text, 0, spaceIndices[0]);
    for (int i = 0; i < words.length - 2; i++) {
      words[i + 1] = sliceBytes(text, spaceIndices[i] + 1, spaceIndices[i + 1]);
    }
    words[spaceIndices.length] = sliceBytes(text, spaceIndices[spaceIndices.length - 1] + 1, text.length);
    return words;
  }
  
  // One text element per word; words long enough (ignoring trailing punctuation) are highlighted.
  public final UIElement[] buildItems(byte[][] lines) {
    UIElement[] items = new UIElement[lines.length];
    for (int i = 0; i < lines.length; i++) {
      int width = 0;
      for (int j = 0; j < (lines[i]).length; j++) {
        width += charWidth(byteToChar(lines[i][j]), 2);
        width++;
      }
      width += 4;
      items[i] = UIElement.createScrollText(UIMainProcessor.getLayerSprite(13, 1).bounds.x, UIMainProcessor.getLayerSprite(13, 1).bounds.y, width, fontHeight(2) + ((this.alarm == 17) ? 2 : 0),
          lines[i],
          (byte)6, (byte)1, 16711935);
      if (this.alarm == 17 && i > 0) {
        items[i].fontSize = 3;
        items[i].setHighlight(16740721);
      } else if (i != 0 && (lines[i]).length >= (compactLayout ? 5 : 4)) {
        if (indexOfBytes(lines[i], charToBytes('.')) != -1) {
          if ((sliceBytes(lines[i], 0,
              indexOfBytes(lines[i], charToBytes('.')))).length >= (compactLayout ? 5 : 4)) {
            items[i].fontSize = 3;
            items[i].setHighlight(16740721);
          } 
        } else if (indexOfBytes(lines[i], charToBytes(',')) != -1) {
          if ((sliceBytes(lines[i], 0,
              indexOfBytes(lines[i], charToBytes(',')))).length >= (compactLayout ? 5 : 4)) {
            items[i].fontSize = 3;
            items[i].setHighlight(16740721);
          } 
        } else if (indexOfBytes(lines[i], charToBytes('(')) != -1) {
          if ((sliceBytes(lines[i], 0,
              indexOfBytes(lines[i], charToBytes('(')))).length >= (compactLayout ? 5 : 4)) {
            items[i].fontSize = 3;
            items[i].setHighlight(16740721);
          } 
        } else if (indexOfBytes(lines[i], stringToBytes("'")) != -1) {
          if ((sliceBytes(lines[i],
            indexOfBytes(lines[i], stringToBytes("'")) + 1,
            (lines[i]).length)).length >= (compactLayout ? 5 : 4)) {
            items[i].fontSize = 3;
            items[i].setHighlight(16740721);
          } 
        } else {
          items[i].fontSize = 3;
          items[i].setHighlight(16740721);
        } 
      } else {
        items[i].fontSize = 6;
      } 
      UIMainProcessor.addOverlay(items[i]);
      UIMainProcessor.amode2 = activeCount - 1;
    } 
    return items;
  }

  public final void layoutItems(UIElement[] items) {
    Rect rect = (UIMainProcessor.getLayerSprite(13, 1)).bounds;
    int rows = 1;
    (items[0].bounds).setPosition((UIMainProcessor
        .getLayerSprite(13, 1)).bounds.x, 
        (UIMainProcessor.getLayerSprite(13, 1)).bounds.y);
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
    if ((UIMainProcessor.getLayerSprite(13, 1)).bounds.height / fontHeight(3) - rows > 0) {
      int n = ((UIMainProcessor.getLayerSprite(13, 1)).bounds.height / fontHeight(3) - rows) * fontHeight(3) / 2;
      for (int i = 0; i < items.length; i++) {
        items[i].setLocation(items[i].bounds.x, items[i].bounds.y + n);
      }
    } 
    mapSprite.markAllDirty();
    if (this.alarm == 17) {
      int m = 0;
      for (int i = 0; i < items.length; i++) {
        m += (items[i]).bounds.width;
        m += 2;
      }
      for (int i = 0; i < items.length; i++) {
        items[i].setLocation(
            (items[i]).bounds.x + (rect.width - m) / 2, (items[i]).bounds.y);
      }
    } 
  }

  public final byte[] filterSelectable(byte[][] lines) {
    byte b = 0;
    byte[] result = new byte[lines.length];
    
    int i = 1;
    while (i < lines.length) {
      if ((lines[i]).length >= (compactLayout ? 5 : 4))
        if (indexOfBytes(lines[i], charToBytes('.')) == -1) {
          if (indexOfBytes(lines[i], charToBytes(',')) == -1) {
            if (indexOfBytes(lines[i], charToBytes('(')) != -1) {
              if ((sliceBytes(lines[i], 0,
                  indexOfBytes(lines[i], charToBytes('(')))).length >= (compactLayout ? 5 : 4)) {
                result[b++] = (byte)i;
              }
            } else if (indexOfBytes(lines[i], stringToBytes("'")) != -1) {
              if ((sliceBytes(lines[i],
                indexOfBytes(lines[i], stringToBytes("'")) + 1,
                (lines[i]).length)).length >= (compactLayout ? 5 : 4)) {
                result[b++] = (byte)i;
              }
            } else {
              result[b++] = (byte)i;
            }
          } else if ((sliceBytes(lines[i], 0,
              indexOfBytes(lines[i], charToBytes(',')))).length >= (compactLayout ? 5 : 4)) {
            result[b++] = (byte)i;
          }
        } else if ((sliceBytes(lines[i], 0,
            indexOfBytes(lines[i], charToBytes('.')))).length >= (compactLayout ? 5 : 4)) {
          result[b++] = (byte)i;
        }
      i++;
    }
    
    byte[] selectable = new byte[b];
    i = 0;
    while (i < b) {
      selectable[i] = result[i];
      i++;
    }
    return selectable;
  }

  public final boolean matchesPrefix(byte[] word, byte[] prefix) {
    boolean bool = false;
    for (int i = 0; i < prefix.length; i++) {
      if (prefix[i] != word[i]) {
        return false;
      }
      bool = true;
    }
    return bool;
  }

  public final byte[] shuffleBytes(byte[] data, boolean fixedFirst) {
    int[] indices = new int[data.length];
    int i = 0;
    while (i < indices.length) {
      indices[i] = -1;
      i++;
    }
    
    if (fixedFirst) {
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

  public static final void pushStateSimple(boolean withFrames) {
    pushState(withFrames, true);
  }

  public static final void pushState(boolean withFrames, boolean keepChannels) {
    MidiPlayer.stopAll();
    if (keyStates == null) {
      keyStates = new int[8];
      keyPressed = new int[8];
      keyReleased = new int[8];
      depth = 0;
    }
    UIMainProcessor.softKeyBar.saveSoftKeys();
    saveState();
    clearSlots();
    clearFlags();
    resetQueue();
    keyReleased[depth] = boundsH;
    if (keepChannels) {
      keyStates[depth] = doneMask;
      for (int i = 0; i < activeCount; i++) {
        if ((keyStates[depth] & 1 << i) == 0)
          setChannelActive(i, true); 
      } 
    } else {
      keyStates[depth] = (1 << activeCount) - 1;
    } 
    if (withFrames && frameCounter < 0) {
      UIElement[] frameItems = createFrames(1);
      for (int i = 0; i < frameItems.length; i++) {
        UIMainProcessor.addOverlay(frameItems[i]);
      }
      UIMainProcessor.amode2 = activeCount - 1;
      frameCounter = depth;
    } 
    keyPressed[depth] = getHeldMask();
    if (keepChannels) {
      resumeTimer(-1000);
    } else {
      for (int i = 0; i < itemCount; i++) {
        int j;
        if ((j = channelCode(i)) < 50 || j >= 62) {
          resumeTimer(i);
        }
      } 
    } 
    depth++;
  }

}
