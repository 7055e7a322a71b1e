import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Engine implements Runnable {

	public static final int[] levelSizes = { 10, 20, 30 };
	public static long lastTick = -1L;
	private static long elapsed;
	public static byte flashAlpha;

	private static final int[] resourceTypes = { 1, 1, 2, 2, 1 };
    private static final long[] resourceOffsets = {0L, 9136L, 29585L, 7842L, 0L};
    private static int[] counters = new int[5];
    private static byte[][][] resourceFrames = new byte[5][][];
    private static int[][] resourceIndex = new int[5][];
    public static SegmentedResourceReader[] resources = new SegmentedResourceReader[5];
    public static int[] lengths = new int[5];
    public static int[] limits = {23, 1, 62, 317, 1};
    public static int[] defaultValues = {23, 2, 5, 10, 1};

	private static int[] bitmap;
	public static short currentMode;
	public static int maxValues;
	private static Image[] images;
	public static byte[][][] tileMaps;
	public static int[][] maps;
	public static short[][][] spriteFrames;
	public static short[] entityPositions;
	public static short[] entityStates;
	public static boolean[][] flagMatrix;
	public static short currentPhase;
	private static byte[] buffer;
	public static byte[] data;
	public static int[] dataIndexes;
	public static int[] counts;
	public static int[] choices;
	public static final int[] fontIds;
	
	public static final Hashtable[] caches;

	private static byte[][][] frameBuffers;
	public static int currentLevel;
	public static short menuTarget;

	public static int lastSize;
    public static int menuCode;
    public static boolean compactLayout;
    public static int[] eventFlags;
    private static int[][] cellIds;
    private static Engine instance;

	public static final int advanceResource(byte type) {
        switch (type) {
            case 0:
                try {
                    int count = resources[0].readByte();
                    int bits = count;
                    int total = count;
                    entityStates = new short[count];
                    // two 4-bit entries are packed into each byte, high nibble first
                    for (int i = 0; i < total; i++) {
                        if ((i & 1) == 0) {
                            bits = resources[0].readByte();
                        }
                        entityStates[i] = (short) (bits >> ((i & 1) == 0 ? 4 : 0) & 0xf);
                    }
                    short[] shorts = new short[6000];
                    int low;
                    int groupCount;
                    if ((groupCount = (low = (resources[0].readByte() & 0xff)) | (resources[0].readByte() & 0xff) << 8) > 0) {
                        int shortPos = 0;
                        int outPos = 0;
                        int total2 = 0;
                        short[][] groups = new short[groupCount][];
                        for (int g = 0; g < groupCount; g++) {
                            short s1;
                            int kind = ((s1 = (short) resources[0].readByte()) >> 4 & 0xf);
                            groups[g] = new short[entityStates[kind]];
                            total2 += groups[g].length;
                            groups[g][0] = s1;
                            for (int k = 1; k < groups[g].length; k++) {
                                groups[g][k] = (short) resources[0].readByte();
                            }
                            switch (kind) {
                                case 1:
                                    short s2 = (short) readShortBits(10, groups[g], 24);
                                    short s3;
                                    if ((s3 = (short) readShortBits(8, groups[g], 34, true)) > 128) {
                                        s3 = -1;
                                    }
                                    setFlag(s2, s3);
                                    break;
                                default:
                                    break;
                            }
                        }
                        entityPositions = new short[total2];
                        for (int g = 0; g < groupCount; g++) {
                            System.arraycopy(groups[g], 0, entityPositions, outPos, groups[g].length);
                            outPos += groups[g].length;
                        }
                    }
                    int sprites;
                    spriteFrames = new short[(sprites = resources[0].readByte())][][];
                    for (int s = 0; s < sprites; s++) {
                        int frameTotal;
                        int frameCount = (frameTotal = resources[0].readByte());
                        spriteFrames[s] = new short[frameCount][];
                        spriteFrames[s][0] = entityPositions;
                        for (int f = 0; f < frameCount; f++) {
                            short[] header = new short[3];
                            for (int h = 0; h < header.length; h++) {
                                header[h] = (short) resources[0].readByte();
                            }
                            short s1 = header[header.length - 1];
                            int n = 0;
                            for (int m = 0; m < s1; m++) {
                                shorts[n++] = (short) resources[0].readByte();
                                // a set high bit marks a reference to a shared entry
                                if ((shorts[n - 1] & 0x80) != 0) {
                                    shorts[n++] = (short) resources[0].readByte();
                                    shorts[n++] = (short) resources[0].readByte();
                                } else {
                                    int start = n - 1;
                                    int kind = (shorts[n - 1] >> 4 & 0xf);
                                    int extra = (entityStates[kind] - 1);
                                    for (int e = 0; e < extra; e++) {
                                        shorts[n++] = (short) resources[0].readByte();
                                    }
                                    switch (kind) {
                                        case 1:
                                            short s2 = (short) readShortBits(10, shorts, start * 8 + 24);
                                            short s3;
                                            if ((s3 = (short) readShortBits(8, shorts, start * 8 + 34, true)) > 128) {
                                                s3 = -1;
                                            }
                                            setFlag(s2, s3);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            spriteFrames[s][f] = new short[n + header.length];
                            System.arraycopy(header, 0, spriteFrames[s][f], 0, header.length);
                            System.arraycopy(shorts, 0, spriteFrames[s][f], header.length, n);
                        }
                    }
                    lengths[0] = limits[0];
                    break;
                } catch (IOException e) {
                    break;
                }
            case 1:
                currentPhase++;
                break;
            case 2:
                if (resourceIndex[2] == null) {
                    loadIndex(2);
                }
                for (int i = 0; i < defaultValues[2] && hasRemaining(2); i++) {
                    loadChunks((byte) 2, lengths[2]);
                    loadSprite(lengths[2]);
                    resourceFrames[2][lengths[2]] = null;
                    lengths[2] = (lengths[2] + 1);
                }
                lengths[2] = (lengths[2] - 1);
                break;
            case 3:
                if (resourceIndex[3] == null) {
                    loadIndex(3);
                }
                for (int i = 0; i < defaultValues[3] && hasRemaining(3); i++) {
                    loadChunks((byte) 3, lengths[3]);
                    lengths[3]++;
                }
                lengths[3]--;
                break;
            case 4:
                if (buffer == null) {
                    readRawData();
                }
                break;
            default:
                break;
        }
        return ++lengths[type];
    }

	public static final boolean hasRemaining(int index) {
		if (lengths[index] < limits[index]) {
			return true;
		}
		return false;
	}

	public static final void resetMenu() {
		if (resourceIndex[1] == null) {
			loadIndex(1);
		}
		for (int i = 0; i < 4; i++) {
			loadChunks((byte) 1, i);
		}
		new MidiPlayer(true);
		MidiPlayer.initVolumeLevels();
		currentPhase = 0;
	}

	public static final void clearLevelData() {
		resourceFrames[1] = (byte[][]) null;
		resourceIndex[1] = null;
	}

	public static final void initArrays() {
		maxValues = 62;
		maxValues += countExtraFrames();
		bitmap = new int[(maxValues >> 5) + 1];
		images = new Image[maxValues];
		tileMaps = new byte[maxValues][][];
		flagMatrix = new boolean[maxValues][];
	}

	public static final int countExtraFrames() {
		int reloaded = 0;
		if (resources[2] == null) {
			loadResource(2);
			reloaded = 1;
		}
		if (resourceIndex[2] == null) {
			loadIndex(2);
		}
		int extra = 0;
		maps = new int[62][];
		try {
			for (int i = 0; i < 62; i++) {
				seekResource(2, resourceIndex[2][i]);
				int flags = resources[2].readByte();
				counters[2]++;
				if ((flags & 8) != 0) {
					int n = resources[2].readByte();
					counters[2]++;
					maps[i] = new int[n];
					for (int j = 1; j < n; j++) {
						maps[i][j] = (62 + (extra++));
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

    public static final int findFrameSlot(int frame, int slot) {
        if (frame < 62) {
            return frame;
        }
        for (int i = 0; i < 62; i++) {
            if (maps[i] != null && slot < maps[i].length) {
                if (slot >= 0 && frame == maps[i][slot]) {
                    return i | slot << 24;
                }
                for (int j = 1; j < maps[i].length; j++) {
                    if (maps[i][j] == frame) {
                        return i | j << 24;
                    }
                }
            }
        }
        return -1;
    }

    public static final void loadSprite(int id) {
        int original = id;
        if ((id & 0xff0000) != 0) {
            id &= ~0xff0000;
        }
        int sub = 0;
        if ((id & 0xff000000) != 0) {
            sub = (id & 0xff000000) >> 24;
            id &= 0xffffff;
        }
        if (id >= 62) {
            loadSprite(findFrameSlot(id, -1));
            return;
        }
        byte[] bs = getResourceEntry((byte) 2, id);
        resourceFrames[2][id] = null;
        if (Engine.isSpecialFirst(bs) && tileMaps[id] == null) {
            tileMaps[id] = Engine.readEntries(bs, 0, bs.length);
        }
        if (sub > 0) {
            int source = id;
            id = maps[id][sub];
            if (tileMaps[source] != null) {
                tileMaps[id] = tileMaps[source];
            }
        }
        if (Engine.hasFlags(id)) {
            images[id] = Engine.createImage(bs, 0, bs.length, sub);
        } else {
            images[id] = Engine.createImage(bs, 0, bs.length, sub);
        }
        if (Engine.hasExtendedFlag(bs)) {
            int k;
            for (k = 0; k < fontIds.length && original != fontIds[k]; k++) {
            }
            Engine.loadFont(Engine.extractChunk(bs, 0, bs.length), k, 0);
        }
    }

	public static final void releaseImage(int id) {
		if ((id & 0xff0000) != 0) {
			id &= ~0xff0000;
		}
		if ((id & 0xff000000) != 0) {
			id = maps[id & 0xffffff][(id & 0xff000000) >> 24];
		}
		images[id] = null;
		tileMaps[id] = (byte[][]) null;
	}

	public static final Image getImage(int id) {
		if ((id & 0xff0000) != 0) {
			id &= ~0xff0000;
		}
		if ((id & 0xff000000) != 0) {
			id = maps[id & 0xffffff][(id & 0xff000000) >> 24];
		}
		return images[id];
	}

	public static final boolean hasImage(int id) {
		if ((id & 0xff0000) != 0) {
			id &= ~0xff0000;
		}
		if ((id & 0xff000000) != 0) {
			id = maps[id & 0xffffff][(id & 0xff000000) >> 24];
		}
		if (images[id] != null) {
			return true;
		}
		return false;
	}

	public static final int getImageWidth(int id) {
		if ((id & 0xff0000) != 0) {
			return getWidthAt(getIndex(id), getRowIndex(id));
		}
		if ((id & 0xff000000) != 0) {
			id = maps[id & 0xffffff][(id & 0xff000000) >> 24];
		}
		if (images[id] != null) {
			return images[id].getWidth();
		}
		return Engine.readFrameIndex(Engine.getResourceEntry((byte) 2, id), 0);
	}

	public static final int getImageHeight(int id) {
		if ((id & 0xff0000) != 0) {
			return getHeightAt(getIndex(id), getRowIndex(id));
		}
		if ((id & 0xff000000) != 0) {
			id = maps[id & 0xffffff][(id & 0xff000000) >> 24];
		}
		if (images[id] != null) {
			return images[id].getHeight();
		}
		return Engine.readFrameIndexAt(Engine.getResourceEntry((byte) 2, id), 0);
	}

	public static final int getWidthAt(int index, int sub) {
		return Engine.readWidth(tileMaps[index][sub]);
	}

	public static final int getHeightAt(int index, int sub) {
		return Engine.readHeight(tileMaps[index][sub]);
	}

	// low 16 bits of an id: image index
	public static final int getIndex(int id) {
		return id & 0xffff;
	}

	// bits 16-23 of an id: row index plus one
	public static final int getRowIndex(int id) {
		int row;
		return (row = ((id & 0xff0000) >> 16)) - 1;
	}

	// bits 24-31 of an id: sub-frame index
	public static final int getSubIndex(int id) {
		return (id & 0xff000000) >> 24;
	}

    public static final void setFlag(int index, int value) {
        if (flagMatrix[index] == null) {
            if (value < 0) {
                flagMatrix[index] = new boolean[1];
            } else if (value < 16) {
                flagMatrix[index] = new boolean[16];
            } else {
                flagMatrix[index] = new boolean[value * 2];
            }
        }
        if (value + 1 >= flagMatrix[index].length) {
            boolean[] old = flagMatrix[index];
            flagMatrix[index] = new boolean[(value + 1) * 2];
            System.arraycopy(old, 0, flagMatrix[index], 0, old.length);
        }
        if (value < -1) {
            value = -1;
        }
        flagMatrix[index][value + 1] = true;
    }

    public static final boolean hasFlags(int index) {
        if (flagMatrix[index] == null) {
            return false;
        }
        for (int i = 0; i < flagMatrix[index].length; i++) {
            if (flagMatrix[index][i]) {
                return true;
            }
        }
        return false;
    }

	public static final void drawImage(Graphics graphics, int id, int x, int y) {
		if ((id & 0xff0000) != 0) {
			drawFrames(graphics, getImage(id),
					tileMaps[getIndex(id)][getRowIndex(id)], x, y);
		} else {
			graphics.drawImage(getImage(id), x, y, 20);
		}
	}

    public static final byte[] getSpriteData(int id) {
        return getResourceEntry((byte) 3, id);
    }

    public static final int getSpriteCount(int index) {
        return spriteFrames[index].length;
    }

    public static final int getSpriteFlag(int index, int sub) {
        if (spriteFrames[index][sub] == null) {
            return 0;
        }
        return spriteFrames[index][sub][2];
    }

    public static final UiWidget createWidget(int[] data) {
        return buildWidget(null, data);
    }

    public static final boolean applyWidget(UiWidget target, int[] data) {
        if (buildWidget(target, data) != null) {
            return true;
        }
        return false;
    }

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
                        if ((b3 = (byte) data[4]) >= 0) {
                            flags |= b3 + 1 << 16;
                        }
                        byte b4;
                        if (kind == 0) {
                            b4 = -1;
                        } else {
                            b4 = (byte) data[5];
                        }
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
                            widget = UiWidget.setGeometry(x, y, w, h, -1, b3, b4);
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
            widget.eventCode = last;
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

    public static final int[] readItem(int type, int index, int count) {
        short extra = -1;
        int cur = type;
        int pos = 3;
        for (int i = 0; i < count; i++) {
            if ((spriteFrames[cur][index][pos] & 0x80) != 0) {
                pos += 3;
            } else {
                int kind = (spriteFrames[cur][index][pos] >> 4);
                pos += entityStates[kind];
            }
        }
        int kind;
        short[] shorts;
        if ((spriteFrames[cur][index][pos] & 0x80) != 0) {
            // reference into the shared entry table
            int hi = spriteFrames[cur][index][pos++] & 0xffffff7f;
            int skip = 0;
            int target = hi << 8 | spriteFrames[cur][index][pos] & 0xff;
            for (int i = 0; i < target; i++) {
                int k = (entityPositions[skip] >> 4);
                skip += entityStates[k];
            }
            kind = (entityPositions[skip] >> 4);
            shorts = new short[entityStates[kind]];
            System.arraycopy(entityPositions, skip, shorts, 0, shorts.length);
            extra = spriteFrames[cur][index][pos + 1];
        } else {
            kind = (spriteFrames[cur][index][pos] >> 4);
            shorts = new short[entityStates[kind]];
            System.arraycopy(spriteFrames[cur][index], pos, shorts, 0, shorts.length);
        }
        int[] result = Engine.readFields(shorts, kind);
        if (extra != -1) {
            result[result.length - 1] = extra;
        }
        return result;
    }

	public static final void seekResource(int type, int offset) {
		if (counters[type] == offset) {
			return;
		}
		try {
			resources[type].readAt(offset, new byte[0]);
			counters[type] = offset;
		} catch (Exception e) {
		}
	}

	public static final void loadIndex(int type) {
		if (resourceIndex[type] != null) {
			return;
		}
		int reloaded = 0;
		try {
			if (resources[type] == null) {
				reloaded = 1;
				loadResource(type);
			} else {
				seekResource(type, 0);
			}
			int low;
			int count = (low = (resources[type].readByte() & 0xff))
					+ ((resources[type].readByte() & 0xff) << 8);
			resourceIndex[type] = new int[count];
			byte[] bs = new byte[4 * count];
			resources[type].readAt(-1L, bs);
			int base = 2 + 4 * count;
			for (int i = 0; i < count; i++) {
				resourceIndex[type][i] = (base + readInt(bs, i * 4, false));
			}
			counters[type] = base;
		} catch (Exception e) {
		}
		if (reloaded != 0) {
			unloadResource(type);
		}
	}

	public static final void loadChunks(byte type, int index) {
		int reloaded = 0;
        if (resources[type] == null) {
			reloaded = 1;
            loadResource(type);
		}
        if (resourceIndex[type] == null) {
            loadIndex(type);
        }
		if (resourceFrames[type] == null) {
			resourceFrames[type] = new byte[resourceIndex[type].length - 1][];
        }
		int single = 0;
		if (index == -1) {
			single = 1;
			index = 0;
		}
        if (index < resourceFrames[type].length) {
            do {
                resourceFrames[type][index] = new byte[resourceIndex[type][index + 1]
						- resourceIndex[type][index]];
                seekResource(type, resourceIndex[type][index]);
                try {
                    resources[type].readAt(resourceIndex[type][index],
							resourceFrames[type][index]);
				} catch (IOException e) {
				}
                counters[type] = resourceIndex[type][index + 1];
                index++;
            } while (index < resourceFrames[type].length && (single != 0));
		}
		if (single != 0) {
			resourceIndex[type] = null;
		}
		if (reloaded != 0) {
			unloadResource(type);
		}
	}
}
