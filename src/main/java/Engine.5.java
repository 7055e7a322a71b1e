import javax.microedition.midlet.MIDlet;

public final class Engine implements Runnable {

	public static final int[] levelSizes = { 10, 20, 30 };
	public static final int[] codes = { 65578, 131115, 131116, 131117 };
	public static long lastTick = -1;
	private static final int[] resourceTypes = { 1, 1, 2, 2, 1 };
	private static final long[] resourceOffsets = { 0, 9136, 29585, 7842, 0 };
	public static int[] lengths = new int[5];
	public static int[] levelLimits = { 23, 1, 62, 317, 1 };
	public static int[] defaultLevels = { 23, 2, 5, 10, 1 };
	public static short depth2;
	public static short[][][] spriteFrames;
	private static byte[] buffer;
	private static final int[] lookupTable = new int[256];
	public static byte[] data;
	public static String[] labels;
	public static String[] names;
	public static int[] dataIndexes;
	public static int index;
	public static int[] counts;
	public static byte[][] pageData;
	public static final int[] fontIds;
	public static final byte[] bitmapData;
	public static final int[] fontHeights;
	public static boolean enabled;

	public static byte hintIndex;
	public static byte hintValue;
	public static byte currentMode;
	public static int[][] attackTables;
	public static int[] bufferSizes;

	public static int currentLevel;
	public static int lineValue;
	public static byte kind;
	public static short cursor3;
	public static int lastSize;
	public static int animationFrame;
	public static boolean battleActive;

	public static short flags3;
	public static int column;
	public static int firstIndex;
	public static int cursor;
	public static int gameTimer;

	public static int[] inventory;
	public static int inventoryCount;
	public static int[] eventFlags;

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
	public static int activeCount;
	public static int expandedMask;

	private static long elapsed;
	public static byte mode;
	public static byte flashAlpha;

	public static final void tickItems() {
		for (int i = 0; i < activeCount; i++) {
			if (i < 0 || (doneMask & (1 << i)) != 0 || flipStates[i] == -10)
				continue;
			if (isFlagSet(getTimerTag(flipStates[i]))) {
				flipStates[i] = -10;
				if (advanceItem(i) == -10)
					continue;
				if ((lockMask & (1 << i)) != 0)
					GameCanvas.setInputBlocked(true);
				short amount;
				if ((amount = readShort(i, offsets[i])) > 0) {
					flipStates[i] = (byte) allocateTimer(amount, 50 + i, false);
					pauseTimer(flipStates[i]);
					boundsW |= 1 << i;
				} else {
					flipStates[i] = -10;
					boundsW &= ~(1 << i);
				}
				updateChannel(i, offsets[i]);
			}
		}
	}

	public static final int advanceItem(int slot) {
		short value;
		if ((originX & (1 << slot)) == 0)
			value = (short) (offsets[slot] + alphas[slot]);
		else
			value = (short) (offsets[slot] - alphas[slot]);
		if (value >= limits[slot] || value < 0)
			if (fallbacks[slot] == -10) {
				finishItem(ids[slot], offsets[slot]);
				return -10;
			} else
				value = fallbacks[slot];
		offsets[slot] = value;
		return 0;
	}

	public static final void clearAll() {
		if (activeCount <= 0)
			return;
		for (int i = 0; i < activeCount; i++) {
			for (int j = 0; j < GameCanvas.layerSizes[i]; j++)
				if (GameCanvas.spritesByLayer[i][j] != null) {
					if (GameCanvas.spritesByLayer[i][j].active)
						GameCanvas.spritesByLayer[i][j].cleanup();
					GameCanvas.spritesByLayer[i][j] = null;
				}
			GameCanvas.layerSizes[i] = 0;
		}
		for (int i = 0; i < activeCount; i++)
			GameCanvas.resetLayerCount(i);
		for (int i = 0; i < 15; i++)
			ids[i] = -10;
		for (int i = 0; i < activeCount; i++)
			if (flipStates[i] >= 0) {
				stopTimer(flipStates[i]);
				flipStates[i] = -10;
			}
		activeCount = 0;
		boundsH = lockMask = doneMask = fadeMask = activeMask = boundsW = 0;
		for (int i = 0; i < widths.length; i++)
			heights[i] = widths[i] = 0;
		GameCanvas.softKeyBar.setLabelsEnabled(true);
	}

	public static final void removeTail(int count) {
		if (count == 0)
			return;
		if (count >= activeCount) {
			clearAll();
			return;
		}
		for (int i = activeCount - count; i < activeCount; i++) {
			ids[i] = -10;
			heights[i] = widths[i] = 0;
			if (flipStates[i] >= 0) {
				stopTimer(flipStates[i]);
			}
			activeMask &= ~(1 << i);
			fadeMask &= ~(1 << i);
			doneMask &= ~(1 << i);
			boundsH &= ~(1 << i);

			lockMask &= ~(1 << i);
			boundsW &= ~(1 << i);

			GameCanvas.resetLayerCount(i);
			GameCanvas.clearLayerFrom(0, i);
		}
		activeCount -= count;
		if (GameCanvas.inputBlocked) {
			int flag = 0;
			for (int h = 0; h < activeCount; h++) {
				if ((lockMask & (1 << h)) != 0 && (doneMask & (1 << h)) == 0) {
					flag = 1;
					break;
				}
			}
			if (flag == 0)
				GameCanvas.setInputBlocked(false);
		}
	}

	public static final void removeItem(int id) {
		int slot;
		if ((slot = findChannel(id)) == 15 || slot == -10)
			return;
		if (flipStates[slot] >= 0) {
			stopTimer(flipStates[slot]);
			flipStates[slot] = -10;

			boundsW &= ~(1 << slot);
		}
		GameCanvas.resetLayerCount(slot);
		GameCanvas.clearLayerFrom(0, slot);
		if (slot < activeCount - 1) {
			for (int i = slot; i < activeCount - 1; i++) {
				ids[i] = ids[i + 1];
				flipStates[i] = flipStates[i + 1];
				if (flipStates[i] >= 0)
					setTimerTag(flipStates[i], (byte) (50 + i));
				GameCanvas.spritesByLayer[i] = GameCanvas.spritesByLayer[i + 1];
				GameCanvas.layerSizes[i] = GameCanvas.layerSizes[i + 1];
				alphas[i] = alphas[i + 1];
				limits[i] = limits[i + 1];
				offsets[i] = offsets[i + 1];
				fallbacks[i] = fallbacks[i + 1];
				widths[i] = widths[i + 1];
				heights[i] = heights[i + 1];
				for (int j = 0; j < 30; j++)
					GameCanvas.layerOrder[i][j] = GameCanvas.layerOrder[i + 1][j];
				GameCanvas.layerCounts[i] = GameCanvas.layerCounts[i + 1];
			}

		} else {
			widths[slot] = 0;
			heights[slot] = 0;
		}
		// drop the slot's bit from each mask, moving the higher bits down by one
		activeMask = (short) ((activeMask & ~((1 << slot + 1) - 1))
				>> 1 | activeMask & ((1 << slot) - 1));
		boundsW = (short) ((boundsW & ~((1 << slot + 1) - 1))
				>> 1 | boundsW & ((1 << slot) - 1));
		fadeMask = (short) ((fadeMask & ~((1 << slot + 1) - 1))
				>> 1 | fadeMask & ((1 << slot) - 1));
		originX = (short) ((originX & ~((1 << slot + 1) - 1))
				>> 1 | originX & ((1 << slot) - 1));
		doneMask = (short) ((doneMask & ~((1 << slot + 1) - 1))
				>> 1 | doneMask & ((1 << slot) - 1));
		expandedMask = (short) ((expandedMask & ~((1 << slot + 1) - 1))
				>> 1 | expandedMask & ((1 << slot) - 1));
		lockMask = (short) ((lockMask & ~((1 << slot + 1) - 1))
				>> 1 | lockMask & ((1 << slot) - 1));
		boundsH = (short) ((boundsH & ~((1 << slot + 1) - 1))
				>> 1 | boundsH & ((1 << slot) - 1));
		activeCount--;
		ids[activeCount] = -10;
		flipStates[activeCount] = -10;
		GameCanvas.layerSizes[activeCount] = 0;
		GameCanvas.spritesByLayer[activeCount] = null;
		GameCanvas.spritesByLayer[activeCount] = new UiWidget[30];
		if (GameCanvas.inputBlocked) {
			int flag = 0;
			for (int h = 0; h < activeCount; h++) {
				if ((lockMask & (1 << h)) != 0 && (doneMask & (1 << h)) == 0) {
					flag = 1;
					break;
				}
			}
			if (flag == 0)
				GameCanvas.setInputBlocked(false);
		}
	}

	public static final void moveItem(int id, int x, int y, boolean relative) {
		int slot;
		if ((slot = findChannel(id)) < 0) {
			slot = activeCount;
		} else {
			for (int j = 0; j < GameCanvas.layerSizes[slot]; j++)
				if (relative)
					GameCanvas.spritesByLayer[slot][j].setOrigin(x - widths[slot], y - heights[slot]);
				else {
					GameCanvas.spritesByLayer[slot][j].bounds.translate(x - widths[slot], y - heights[slot]);
					GameCanvas.spritesByLayer[slot][j].requestRedraw((byte) 40);
				}
		}
		widths[slot] = (short) x;
		heights[slot] = (short) y;
	}

	private static final void finishItem(int id, int channel) {
		int slot;
		setChannelActive(slot = findChannel(id), true);
		fadeMask |= 1 << slot;
		lockMask &= ~(1 << slot);
		short lockedMask = lockMask;
		for (int j = 0; j < activeCount; j++) {
			if ((doneMask & (1 << j)) != 0)
				lockedMask &= ~(1 << j);
		}
		if (lockedMask == 0)
			GameCanvas.setInputBlocked(false);
		enqueue(64);
	}

	private static final void paintItem(int index, int channel) {
		switch (ids[index]) {
		default:
		case 0:
			break;
		case 2:
			layoutHeader(index, channel);
			break;
		case 3:
			break;
		case 4:
			layoutList(index, channel);
			break;
		case 8:
			layoutForm(index, channel);
			break;
		case 7:
			layoutDetails(index, channel);
			break;
		case 9:
			layoutIcons(index, channel);
			break;
		case 5:
			layoutChoices(index, channel);
			break;
		case 11:
			layoutFooter(index, channel);
			break;
		case 6:
			layoutPanel(index, channel);
			break;
		case 10:
			layoutBlank(index, channel);
			break;
		case 1:
			layoutCounter(index, channel);
			break;
		case 12:
			layoutMenu(index, channel);
			break;
		case 13:
			buildHeaderRow(index, channel);
			break;
		case 14:
			buildPairRow(index, channel);
			break;
		case 15:
			buildPageRow(index, channel);
			break;
		case 16:
			buildLabelRow(index, channel);
			break;
		case 17:
			buildOptionRows(index, channel);
			break;
		case 18:
			buildListRows(index, channel);
			break;
		case 19:
			buildChoiceRow(index, channel);
			break;
		}
	}

	public static final void setExpanded(int slot) {
		expandedMask |= 1 << slot;
	}

	public static final void clearExpanded(int slot) {
		expandedMask &= ~(1 << slot);
	}

	private static final void layoutCounter(int index, int channel) {
		UiWidget title = slotByKind4(index, 0);
		UiWidget symbol = slotByKind3(index, 0);
		UiWidget leftArrow = slotByKind3(index, 1);
		UiWidget rightArrow = slotByKind3(index, 2);
		switch (CMIDlet.game.state) {
		case 13:
			title.setColor(70250);
			symbol.setActive(false);
			leftArrow.setActive(false);
			rightArrow.setActive(false);
			break;
		default:
			slotByKind4(index, 0).setColor(9109761);
			symbol.setActive(true);
			leftArrow.setActive(true);
			rightArrow.setActive(true);
			break;
		}
	}

	private static final void layoutList(int index, int channel) {
		UiWidget card = slotByKind4(index, 0);
		UiWidget[] labels = new UiWidget[paletteA[0]];
		for (int i = 0; i < attackTables[hintIndex].length; i++) {
			(labels[i] = slotByKind5(index, i)).setTextResource(attackTables[hintIndex][i]);
			if (i == hintValue)
				labels[i].setFontId((byte) 1);
			GameCanvas.registerSpriteIndex(labels[i]);
		}
		UiWidget[] cells = new UiWidget[cellCounts[0]];
		for (int i = 0; i < 6; i++) {
			(cells[i] = slotByKind3(index, 10 + i)).setActive(false);
		}
		inventory = new int[attackTables[hintIndex].length];
		for (int i = 0; i < inventory.length; i++) {
			inventory[i] = 10 + i;
			if (inventory.length < 6 && i >= inventoryCount)
				inventory[i] = 10 + i + 1;
		}
		slotByKind3(index, inventory[hintValue]).setActive(true);
		card.setColor(16777215);
		card.shapeType = 7;
		card.bounds.centerIn(GameCanvas.findSprite(index, 3, 17 + hintValue).bounds);
		GameCanvas.findSprite(index, 3, 17 + attackTables[hintIndex].length).setActive(false);
		GameCanvas.registerSpriteIndex(card);
	}

	private static final void layoutDetails(int index, int channel) {
		slotByKind5(index, 0).setTextResource(lineValue);
		switch (kind) {
		case 0:
			for (int i = 133; i <= 135; i++)
				getString(i);
			break;
		case 1:
			getString(142);
			break;
		default:
			break;
		}
		if (kind == 1) {
			byte[] buff = getString(142);
			buff = Engine.replaceBytes(buff, "|".getBytes(), Engine.stringToBytes(((MIDlet) CMIDlet.instance).getAppProperty("MIDlet-Version")));
			slotByKind5(index, 1).setItemText(buff);
		} else if (kind == 0) {
			byte[] buff;
			buff = Engine.concatBytes(getString(133), "\n\n".getBytes());
			buff = Engine.concatBytes(buff, getString(135));
			buff = Engine.concatBytes(buff, "\n\n".getBytes());
			buff = Engine.concatBytes(buff, getString(134));
			slotByKind5(index, 1).setItemText(buff);
		} else if (kind == 7) {
			byte[] buff;
			buff = Engine.replaceBytes(getString(currentLevel), "~".getBytes(), pageData[0]);
			if (cursor > 2) {
				buff = Engine.replaceBytes(Engine.replaceBytes(buff, "$".getBytes(), pageData[1]), "|".getBytes(), pageData[2]);
			} else
				buff = Engine.replaceBytes(Engine.replaceBytes(buff, "|".getBytes(), pageData[1]), ", $".getBytes(), "".getBytes());
			slotByKind5(index, 1).setItemText(buff);
		} else {
			slotByKind5(index, 1).setTextResource(currentLevel);
		}
		UiWidget upArrow = slotByKind3(index, 2);
		UiWidget downArrow = slotByKind3(index, 3);
		slotByKind5(index, 1).setScrollBars(downArrow, downArrow, upArrow.bounds.y + 2, upArrow.bounds.getBottom() - 2);
		GameCanvas.registerSpriteIndex(upArrow);
		GameCanvas.registerSpriteIndex(downArrow);
		if (!slotByKind5(index, 1).needsScroll()) {
			upArrow.setActive(false);
			downArrow.setActive(false);
		} else {
			upArrow.setActive(true);
			downArrow.setActive(true);
		}

		slotByKind5(index, 1).setArrows(slotByKind3(index, 0), slotByKind3(index, 1));
	}

	private static final void layoutForm(int index, int channel) {
		UiWidget text = slotByKind5(index, 0);
		if (lastSize == 129) {
			byte[] buff = Engine.concatBytes(Engine.concatBytes(
					Engine.concatBytes(getString(lastSize), "\n \n".getBytes()), pageData[Engine.index]), "\n".getBytes());
			buff = Engine.concatBytes(buff, (counts[Engine.index] + "").getBytes());
			text.setItemText(buff);
		} else
			text.setTextResource(lastSize);
		text.setArrows(slotByKind3(index, 1), slotByKind3(index, 2));
		text.setFontId((byte) 3);
		GameCanvas.registerSpriteIndex(text);
		UiWidget upArrow = slotByKind3(index, 3);
		UiWidget downArrow = slotByKind3(index, 4);
		text.setScrollBars(downArrow, downArrow, upArrow.bounds.y + 2, upArrow.bounds.getBottom() - 2);
		GameCanvas.registerSpriteIndex(upArrow);
		GameCanvas.registerSpriteIndex(downArrow);
		if (!text.needsScroll()) {
			upArrow.setActive(false);
			downArrow.setActive(false);
		} else {
			upArrow.setActive(true);
			downArrow.setActive(true);
		}
	}

	private static final void layoutIcons(int index, int channel) {

		for (int i = 0; i < bufferSizes.length; i++) {
			slotByKind5(index, i).setFontId((byte) 3);
			slotByKind5(index, i).setTextResource(bufferSizes[i]);
		}

		UiWidget yesSlot = slotByKind4(index, 0);
		UiWidget noSlot = slotByKind4(index, 1);
		yesSlot.setColor(13497343);
		noSlot.setColor(16777215);
		yesSlot.shapeType = 8;
		noSlot.shapeType = 8;
		yesSlot.bounds.centerIn(slotByKind5(index, 0).bounds);
		noSlot.bounds.centerIn(slotByKind5(index, 0).bounds);
		GameCanvas.registerSpriteIndex(yesSlot);
		GameCanvas.registerSpriteIndex(noSlot);
	}

	private static final void layoutChoices(int index, int channel) {
		UiWidget panel = slotByKind4(index, 0);
		UiWidget[] options = new UiWidget[paletteA[0]];
		for (int i = 0; i < attackTables[hintIndex].length; i++) {
			(options[i] = slotByKind5(index, i)).setTextResource(attackTables[hintIndex][i]);
			GameCanvas.registerSpriteIndex(options[i]);
		}
		options[hintValue].setFontId((byte) 1);
		UiWidget[] symbols = new UiWidget[cellCounts[0]];
		for (int i = 0; i < attackTables[hintIndex].length; i++) {
			(symbols[i] = slotByKind3(index, 10 + i)).setActive(false);
		}
		symbols[hintValue].setActive(true);
		panel.setColor(16777215);
		panel.shapeType = 7;
		panel.bounds.centerY(options[hintValue].bounds, false);
		GameCanvas.registerSpriteIndex(panel);
	}

	private static final void layoutBlank(int index, int channel) {
		slotByKind4(index, 0).setColor(16777215);
		GameCanvas.registerSpriteIndex(slotByKind5(index, 0));
	}

	private static final void layoutPanel(int index, int channel) {
		UiWidget background = slotByKind4(index, 0);
		UiWidget[] options = new UiWidget[paletteA[0]];
		for (int i = 0; i < attackTables[hintIndex].length; i++) {
			(options[i] = slotByKind5(index, i)).setTextResource(attackTables[hintIndex][i]);
			if (i == hintValue)
				options[i].setFontId((byte) 1);
			GameCanvas.registerSpriteIndex(options[i]);
		}
		slotByKind3(index, 16).setActive(false);
		UiWidget[] cells = new UiWidget[cellCounts[0]];
		(cells[0] = slotByKind3(index, 10)).setActive(false);
		(cells[1] = slotByKind3(index, 12)).setActive(false);
		(cells[2] = slotByKind3(index, 11)).setActive(false);
		cells[hintValue].setActive(true);
		background.setColor(16777215);
		background.shapeType = 7;
		background.bounds.centerY(options[hintValue].bounds, false);
		GameCanvas.registerSpriteIndex(background);
	}

	private static final void layoutFooter(int index, int channel) {
		GameCanvas.registerSpriteIndex(slotByKind3(index, 1));
		GameCanvas.registerSpriteIndex(slotByKind3(index, 2));
		GameCanvas.registerSpriteIndex(slotByKind3(index, 3));
		if (MidiPlayer.volumeIndex != 0) {
			slotByKind3(index, 1).setActive(false);
			slotByKind3(index, 2).setActive(true);
			slotByKind3(index, 3).setActive(false);
		} else {
			slotByKind3(index, 1).setActive(true);
			slotByKind3(index, 2).setActive(false);
			slotByKind3(index, 3).setActive(true);
		}
		UiWidget panel = slotByKind4(index, 0);
		panel.setColor(16777215);
		panel.shapeType = 7;
		GameCanvas.registerSpriteIndex(panel);
		panel.setActive(false);
	}

	private static final void layoutHeader(int index, int channel) {
		UiWidget panel = slotByKind4(index, 0);
		panel.setColor(9109761);
		panel = slotByKind4(index, 1);
		panel.setColor(0);
		panel.shapeType = 8;

	}

	private static final void layoutMenu(int index, int channel) {
		UiWidget title = slotByKind5(index, 0);
		UiWidget background = slotByKind4(index, 0);
		background.shapeType = 8;
		background.setColor(16740721);
		if (CMIDlet.game.state == 15) {
			title.setTextResource(147);
			UiWidget[] fields = new UiWidget[8];
			for (int i = 0; i < 8; i++) {
				fields[i] = slotByKind5(index, i + 1);
				fields[i].setItemText(Engine.getString(firstIndex + i + 1 - column));
				fields[i].setScrollMode((byte) 0);
				GameCanvas.registerSpriteIndex(fields[i]);
			}
			fields[column].setFontId((byte) 3);
			background.setBoundsFlag(fields[column].bounds, false);
			background.setBounds(fields[column].bounds, false);
		} else if (CMIDlet.game.state == 23) {
			title.setTextResource(163);
			UiWidget[] fields = new UiWidget[8];
			for (int i = 0; i < 8; i++) {
				fields[i] = slotByKind5(index, i + 1);
				fields[i].setItemText(Engine.getString(firstIndex + i + 108 - column));
				fields[i].setScrollMode((byte) 0);
				GameCanvas.registerSpriteIndex(fields[i]);
			}
			fields[column].setFontId((byte) 3);
			background.setBoundsFlag(fields[column].bounds, false);
			background.setBounds(fields[column].bounds, false);
		} else {
			title.setTextResource(148);
			UiWidget[] fields = new UiWidget[8];
			for (int i = 0; i < 8; i++) {
				fields[i] = slotByKind5(index, i + 1);
				if (Engine.data[firstIndex + i - column] == 0)
					fields[i].setItemText(Engine.stringToBytes(Engine.labels[firstIndex + i - column]));
				else {
					fields[i].setTextResource(Engine.dataIndexes[firstIndex + i - column]);
					fields[i].setScrollMode((byte) 0);
				}
				GameCanvas.registerSpriteIndex(fields[i]);
			}
			fields[column].setFontId((byte) 3);
			background.setBoundsFlag(fields[column].bounds, false);
			background.setBounds(fields[column].bounds, false);
		}

		GameCanvas.registerSpriteIndex(background);
		UiWidget upArrow = slotByKind3(index, 1);
		UiWidget downArrow = slotByKind3(index, 0);
		Object txt0 = null;
		Object txt4 = null;

		if (firstIndex == 0) {
			upArrow.setActive(false);
			downArrow.setActive(true);
		}
	}
}
