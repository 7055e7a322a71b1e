public final class Engine implements Runnable {

	/*********************************************************
	 * Constants
	 *********************************************************/
	public static final int[] codes = {
		0x0001002A,
		0x0002002B,
		0x0002002C,
		0x0002002D
	};

	/*********************************************************
	 * Static fields
	 *********************************************************/
	public static long lastTick = -1;

	public static int itemCount;
	public static byte mode;

	private static final long[] resourceOffsets = { 0L, 9136L, 29585L, 7842L, 0L };
	private static int[] counters = new int[5];

	public static byte[][][] tileMaps;

	private static byte[] buffer;

	private static final int[] lookupTable = new int[256];

	public static final int[] fontIds;

	public static final int[] fontHeights;

	private static int[] keyStates;
	private static int[] keyPressed;
	private static int[] keyReleased;
	private static int depth;
	private static int frameCounter;
	public int[][] history = new int[8][];
	public byte animIndex = -1;

	public static byte currentMode;

	public static int currentLevel;

	public static int lineValue;
	public static short menuTarget;

	public static byte kind;

	public static short playerLevel;

	public static short cursor3;

	public static byte actionCode;

	public static boolean hasBonus;
	public static boolean dialogOpen;

	public static int lastSize;

	public static int choice;

	public static int animationFrame;
	public static int dialogIndex;
	public static int battleRound;

	public static short moveSpeed;

	public static short flags3;

	public static byte difficulty;

	public static int menuCode;

	public static int cursor;

	public static short[] offsets;
	public static short boundsH;
	public static int activeCount;

	public short state;
	public short nextState;
	public short defaultState;
	public boolean active;

	// Steps one level back and restores the saved channel, item and bounds state of that level.
	public static final void popLevel() {
		if (depth <= 0) {
			return;
		}
		depth--;
		if (depth == 0) {
			ScreenManager.show(ScreenManager.baseScreen, ScreenManager.baseState);
		}
		if (depth == frameCounter) {
			for (int index = 0; index < 1; index++) {
				Resources.release();
			}
			frameCounter = -1;
			System.gc();
		}
		for (int index = 0; index < activeCount; index++) {
			if ((keyStates[depth] & 1 << index) == 0) {
				setChannelActive(index, false);
			}
		}
		boundsH = (short) keyReleased[depth];
		Resources.loader.refresh();
		clearSlots();
		clearFlags();
		resetQueue();
		restoreState();
		for (int index = 0; index < itemCount; index++) {
			if ((keyPressed[depth] & 1 << index) == 0) {
				pauseTimer(index);
			}
		}
	}

	public final void pushStateFull(final byte di,
		final int size,
		final short act,
		final boolean b,
		final boolean b2,
		final int n) {
		this.saveTop();

		// pack size, the state pair and the flags into the next history slot
		this.history[this.animIndex + 1] = new int[3];
		this.history[this.animIndex + 1][0] = size;
		this.history[this.animIndex + 1][1] = 0 | (this.state & 0xFFFF) << 16 | (act & 0xFFFF);
		this.history[this.animIndex + 1][2] = (0 | (di << 8 & 0xFF00) | (b ? 1 : 0) << 7 & 0x80
			| (b2 ? 1 : 0) << 6 & 0x40 | (n & 0x3F));

		this.dialogIndex = -1;
		this.battleRound = -1;

		this.setState((short) 4, (short) 1);
		if (this.state != 4) {
			this.active = false;
		}
	}

	public final void pushState(final byte di,
		final int size,
		final short act,
		final boolean b) {
		this.pushStateFull(di, size, act, b, false, 0);
	}

	public final void pushCurrent(final byte t, final int n) {
		this.pushStateFull(t, n, this.state, false, false, 0);
	}

	public final void applyState(final short n) {
		saveRecordData();
	}

	public final void applyCurrent() {
		this.applyState(this.state);
	}

	public final void restoreTop() {
		this.lastSize = this.history[(int) this.animIndex][0];
		this.playerLevel = (short) ((this.history[(int) this.animIndex][1] >> 16) & 0xFFFF);
		this.cursor3 = (short) (this.history[(int) this.animIndex][1] & 0xFFFF);
		this.actionCode = (byte) ((this.history[(int) this.animIndex][2] >> 8) & 0xFF);
		this.hasBonus = (((this.history[(int) this.animIndex][2] >> 7) & 0x1) == 1);
		this.dialogOpen = (((this.history[(int) this.animIndex][2] >> 6) & 0x1) == 1);
		this.animationFrame = (this.history[(int) this.animIndex][2] & 0x3F);
	}

	public final void saveTop() {
		if (this.animIndex < 0) {
			return;
		}

		this.history[this.animIndex] = new int[3];
		this.history[this.animIndex][0] = this.lastSize;
		this.history[this.animIndex][1] = 0 | (this.playerLevel & 0xFFFF) << 16 | (this.cursor3 & 0xFFFF);
		this.history[this.animIndex][2] = (0 | (this.actionCode << 8 & 0xFF00) | (this.hasBonus ? 1 : 0) << 7 & 0x80
			| (this.dialogOpen ? 1 : 0) << 6 & 0x40 | (this.animationFrame & 0x3F));
	}

	public final void queueAlternate() {
		this.moveSpeed = this.state;
		this.setState((short) 6, (short) 1);
		this.active = false;
	}

	public final void setPending(final int n, final int n2) {
		this.dialogIndex = n;
		this.battleRound = n2;
	}

	public final void setPendingSpecial(final byte kind, final int lineValue, final int currentLevel, final short menuTarget) {
		this.kind = kind;
		this.lineValue = lineValue;
		this.currentLevel = currentLevel;
		this.menuTarget = menuTarget;
		this.setState((short) 10, (short) 3);
	}

	public final void resetSelection() {
		this.currentMode = 0;
		this.flags3 = this.state;
		this.setState((short) 5, (short) 1);
		this.active = false;
	}

	public final void reset2() {
		this.applyCurrent();
		this.resetSelection();
	}

	public final short resolveState(short cmd) {
		if (isFlagSet(45)) {
			if (this.nextState != 4) {
				cmd = this.nextState;
			}
		}
		if (cmd == 3) {
			cmd = this.defaultState;
		}
		return cmd;
	}

	public final int getKind() {
		final short resolveState;
		switch ((resolveState = this.resolveState(this.state)) & 0xFFFF) {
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
				if (this.lineValue == 152 || this.lineValue == 143) {
					return 1;
				}
				return 0;
			}
			default: {
				return 0;
			}
		}
	}

	public final boolean isPassive() {
		return this.getKind() == 0;
	}

	public static final UiWidget[] createFrames(final int amount) {
		final UiWidget lf = UiWidget.createRect(0, 0, 176, 208, 0);
		lf.shapeType = 4;
		return new UiWidget[] { lf };
	}

	public final boolean isEnabled() {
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
