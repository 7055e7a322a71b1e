/*
 * A screen widget whose int mode picks one of five behaviours: plain or gradient rectangles (1), a
 * multi-tap keypad text field (2), a wrapped, scrollable or ticker text box (3), a title bar with
 * two soft-key labels (4), and an image or image-set cell (5). Each static create method builds
 * bounds, sets mode and calls that mode's setter; paint, handleKey, setActive, setEditing and
 * cleanup then switch on mode. Changes to geometry or content go through requestRedraw, which
 * trims the bounds to clipBounds and the 176x208 screen and queues the rectangle with GameCanvas.
 * Key delivery uses the shared Engine.listeners table, filled per key code by registerKey and
 * emptied by unregisterKey. Engine timers are allocated with codes 48, 49 and 73, the same codes
 * handleKey treats as cursor blink, end of a multi-tap sequence and animation step.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiWidget {
    /**
     * Built in the constructor from its argument and then changed in place by the geometry
     * methods, which request a redraw before and after each change so both the old and the new
     * area are repainted.
     */
    public Rect bounds; //-- size & position
    public boolean visible;
    public boolean dirty;
    /**
     * Reset to 0 by setImage, setGeometry, setScrollText and setGeometryAndFont; most other redraw
     * requests pass the fixed code 40 instead of this field.
     */
    public byte zOrder = 0; // redraw code passed to requestRedraw
    public byte slotIndex;
    public byte layerIndex; // passed to the canvas together with the redraw code
    /**
     * Set by each mode's setter: 4 for rectangles, 6 for text fields, 5 for text boxes, 0 for
     * title bars and 3 for images.
     */
    public byte widgetKind;
    public boolean active;

    //-- clipping
    public boolean clipEnabled;
    /**
     * Only consulted while clipEnabled is true: requestRedraw intersects the dirty area with it
     * and paintClipped skips drawing when it is empty; setImageCell turns clipping off and drops
     * this rect whenever the image or position changes.
     */
    public Rect clipBounds;

    /**
     * Chosen by the static create methods before they call the mode's setter; values 1 to 5 have
     * behaviour, any other value makes paint, handleKey and cleanup do nothing.
     */
    public int mode;

    // ==========================================================
    // MODE 1: Rectangle / Background Fill
    // ==========================================================
    public int startColor;
    /** second color, -1 = single color */
    public int endColor;
    /** 1 = vertical gradient, 2 = filled with a border in startColor */
    public byte gradientDir = 1;
    /**
     * Percentage from 0 to 100 of the height (gradientDir 1) or of the width (any other direction)
     * that gets startColor when partialFill is set; the rest gets endColor.
     */
    public byte fillPercent;
    /** split the fill into two colors at fillPercent */
    public boolean partialFill = false;
    /**
     * A value of 1 draws each row as a line; larger values fill bands of that height, with the
     * last band cut to the remaining rows.
     */
    public byte gradientStep = 3; //-- rows drawn per gradient color step
    /**
     * Shapes 2 and 8 use half of this as the arc size, shape 3 uses it in full, and shape 6 uses
     * it as the width of the rounded right part.
     */
    public byte cornerSize = 21; //radius of roundRect
    /** 0=fill, 1=border, 2=rounded fill,
     * 3=rounded border, 4=diagonal stripes,
     * 5=fill with white lines, 6=tab shape with black lines,
     * 7=small rounded border, 8=framed rounded fill */
    public byte shapeType = 0;

    // ==========================================================
    // MODE 2: Text Input Field (The "Edit Box")
    // ==========================================================

    /** characters cycled by each phone key */
    private static final String[] keyLabels = {
        "1",
        "abc2",
        "def3",
        "ghi4",
        "jkl5",
        "mno6",
        "pqrs7",
        "tuv8",
        "wxyz9",
        "*",
        " .0",
        "#"
    };
    /**
     * -1 means no timer; setEditing(true) allocates a repeating 512 ms timer with code 48, which
     * handleKey uses to toggle cursorBlinkOn.
     */
    public int cursorTimer = -1; //-- cursor blink timer
    /**
     * Re-allocated after each keystroke as a 1500 ms one-shot timer with code 49; handleKey treats
     * 49 as the end of a multi-tap sequence, so the next press of the same key inserts a new
     * character.
     */
    public int keyTimeoutTimer = -1;
    /**
     * Its size is the capacity given to setTextBuffer and never changes; only the first length
     * bytes are content, and an insert replaces the array with a new one of the same size.
     */
    private byte[] text; // input buffer
    public byte fontId;
    /**
     * Any value other than 1 draws the text from the left edge.
     */
    public byte alignment; // 1 = centered
    public boolean editing = false; //-- flag gets focus or not
    public boolean hasCursor = true;
    /**
     * Number of used bytes in text, kept between 0 and text.length.
     */
    public int length; // used length of text
    /**
     * Bit 1 allows lowercase letters, 2 digits, 4 space, 8 other symbols, 0x10 adds uppercase
     * letters and capitalises the start of each word, 0x20 refuses a '0' at the first position,
     * and 0x40 refuses a leading space.
     */
    private int inputFlags = 1; // allowed character classes
    /**
     * Keypad index of the previous press; -1 after resetInput, so the next press starts a new
     * character instead of cycling.
     */
    private int lastKey = -1;
    /**
     * Scratch result of keyToIndex, -1 for keys that are not on the keypad table.
     */
    private int keyIndex = -1;
    /**
     * Letters of the last pressed key after filtering by inputFlags in getKeyChars; an empty
     * string means the key types nothing in this field.
     */
    private String keyChars = ""; // characters of the last pressed key
    /**
     * The cursor is painted only while this is true; key 48 toggles it and typing turns it off
     * until the next blink tick.
     */
    private boolean cursorBlinkOn = true;
    public int cursorPos = 0; // position of cursor
    /**
     * Position in keyChars of the character last typed; each repeat press advances it modulo
     * keyChars.length().
     */
    private int keyCycleIndex = 0;
    /**
     * True after resetInput and false once a character has been inserted, which is what lets a
     * repeat press of the same key replace that character rather than insert another.
     */
    private boolean freshSequence = true;
    /**
     * Toggled by key 70, but only when automatic word capitals (0x10) are off.
     */
    private boolean capsLock = false;
    /**
     * Linked fields form a chain: moveNext and movePrev pass editing to the neighbour, and keys
     * that cannot be handled at a full end or empty start are forwarded to it.
     */
    public UiWidget nextField = null; //-- next text field
    public UiWidget prevField = null; //-- previous text field
    /**
     * Half-open byte range [viewStart, viewEnd) that paint draws; paint moves it so the cursor
     * stays inside the field width.
     */
    private int viewStart = 0; // visible part of the text
    private int viewEnd = 0;
    private int widthToCursor = 0; // width from viewStart to the cursor
    private int textWidth = 0; // width of the visible text

    // ==========================================================
    // MODE 3: Scrolling Text Box (The "Area")
    // ==========================================================
    public byte itemText[]; //full text
    /**
     * Built by setScrollMode(0) and drawn while the ticker is not animating.
     */
    public byte ellipsisText[]; // text shortened with "..."
    public byte alignMode; // 0 = left, 1 = center, 2 = right, 3 = justified
    public byte boxFontId;
    /**
     * Vertical pixel offset of the first line: positive when short text is centred by
     * centerVertically, 0 at the top, and down to bounds.height minus the full text height when
     * scrolled to the bottom.
     */
    public int scrollOffset;
    /**
     * -1 when the text was given as bytes rather than loaded through Engine.loadText.
     */
    public int textResId = -1;

    /**
     * Built by Engine.wrapText; line i spans bytes lineStarts[i] to lineStarts[i + 1], so the
     * array holds one more entry than there are lines.
     */
    public int lineStarts[]; // line start offsets
    /**
     * Both flags drive the up and down arrow widgets through updateArrows.
     */
    public boolean canScrollUp;
    public boolean canScrollDown;
    /**
     * Moved by updateScrollBars and hidden by setItemText when the whole text fits.
     */
    public UiWidget scrollBar;
    public UiWidget scrollThumb;
    public UiWidget upArrow;
    public UiWidget downArrow;
    /**
     * Pixel y range the scroll bar travels along; set by setScrollBars.
     */
    public short scrollTrackEnd;
    public short scrollTrackStart;
    //scrolling animation
    public byte scrollMode = -1; // 0 = horizontal ticker, 1 = line scroll, -1 = none
    /**
     * Set by updateAnimation; key 73 advances the ticker or line scroll only while this is true.
     */
    public boolean animating;
    public int scrollDir = 1; //neg backwards, pos forwards
    /**
     * scrollIndex and scrollEnd bound the slice of itemText that the animated ticker draws; both
     * move together by scrollDir.
     */
    public int scrollIndex;
    public int scrollEnd;
    /**
     * Number of lines paint draws, starting at the line scrolled to the top; equals the line count
     * when all lines fit.
     */
    public int visibleLines;
    /**
     * Only the two colours tested in paint cause a rounded background to be filled behind the
     * text.
     */
    public int highlightColor;
    /**
     * Lets setEditing act only when the flag really changes, so the scroll keys are not registered
     * or removed twice.
     */
    private boolean scrollEnabled = true;

    // ======================================================
    // MODE 4: Title Bar / Status Bar
    // ======================================================
    public int leftLabelId;
    /**
     * A negative id leaves that side of the title bar empty; the same holds for leftLabelId.
     */
    public int rightLabelId;
    public int leftLabelOffset;
    /**
     * The three event codes are stored, saved and restored with the labels but not acted on inside
     * this class.
     */
    public byte leftEvent;
    public byte fireEvent;
    public byte rightEvent;
    public byte labelFont;
    /**
     * Stack of up to 8 saved label sets, each six ints in the order left id, left event, left
     * offset, fire event, right id, right event.
     */
    private int[][] savedLabels; // stack of saved soft key labels
    private int savedLabelCount;
    public boolean labelsEnabled = true;
    private int bgImageId = -1; //-- image id for title bar background, -1 = black fill

    // ======================================================
    // MODE 5: Image / Icon
    // ======================================================
    public short imageSetId = -1;  // set id of cell
    /**
     * -1 draws the whole image of the set instead of one cell.
     */
    public short imageIndex; // and index
    public Image image;
    public byte imageMode = -1; // 0 = hidden
    /**
     * Palette variant from Engine.getPaletteVariant; a value above 0 makes setImageCell swap the
     * set id for that variant's set.
     */
    public byte imageFrame = 0;

    /**
     * A null r leaves bounds null, so such a widget must get bounds before any geometry, redraw or
     * paint call; new widgets start visible, dirty and active.
     */
    public UiWidget(Rect r) {
        if (r != null)
        {
            bounds = new Rect(r);
        }
        else
        {
            bounds = null;
        }
        visible = true;
        dirty = true;
        active = true;
    }

    /**
     * Creates a solid, single-colour filled rectangle (shapeType 0, endColor -1).
     */
    public static final UiWidget createRect(int x, int y, int w, int h, int color) {
        UiWidget g = new UiWidget(new Rect(x, y, w, h));
        g.mode = 1;
        g.setRect(x, y, w, h, color);
        return g;
    }

    /**
     * Sets the kind and resets the rectangle to one colour with gradientDir 1 through
     * setRectDefault; returns nothing even though the geometry call reports a change.
     */
    public final void setRect(int x, int y, int width, int height, int color) {
        widgetKind = 4;
        setRectDefault(x, y, width, height, color);
    }

    /**
     * Creates an input field; it takes no keys until setEditing(true) registers them.
     */
    public static final UiWidget createTextField(Rect r, byte font, int capacity, byte initialText[],
            int charClasses, boolean hasCursor, byte alignment) {
        UiWidget g = new UiWidget(r);
        g.mode = 2;
        g.setTextBuffer(r, font, capacity, initialText, charClasses, hasCursor, alignment);
        return g;
    }

    /**
     * Initial text is taken only when it fits in capacity; each byte goes through
     * Engine.byteToChar and Engine.setChar, and the cursor is moved forward by its length, so a
     * new field ends with the cursor after the text.
     */
    public final void setTextBuffer(Rect r, byte font, int capacity,
            byte initialText[], int charClasses, boolean hasCursor, byte alignment) {
        inputFlags = charClasses;
        this.hasCursor = hasCursor;
        length = 0;
        this.alignment = alignment;
        fontId = font;
        text = new byte[capacity];
        widgetKind = 6;
        if (initialText != null && initialText.length <= capacity) {
            for (int i = 0; i < initialText.length; i++) {
                char ch = Engine.byteToChar(initialText[i]);
                Engine.setChar(text, ch, i);
            }
            length = initialText.length;
            cursorPos += length;
        }
    }

    /**
     * Creates a text box whose text is loaded from resource textId through setGeometryAndFont.
     */
    public static final UiWidget createTextBox(int x, int y, int width,
            int height, int textId, byte font, byte align) {
        UiWidget g = new UiWidget(new Rect(x, y, width, height));
        g.mode = 3;
        g.setTextMode(x, y, width, height, textId, font, align);
        return g;
    }

    /**
     * The arguments are handed to setGeometryAndFont, which reloads and re-wraps the text only
     * when the geometry, font, alignment or id differ.
     */
    public final void setTextMode(int x, int y, int width, int height,
            int textId, byte font, byte align) {
        widgetKind = 5;
        setGeometryAndFont(x, y, width, height, textId, font, align);
    }

    public static final UiWidget createScrollText(int x, int y, int width,
            int height, byte data[], byte font, byte align, int textId) {
        UiWidget g = new UiWidget(new Rect(x, y, width, height));
        g.mode = 3;
        g.setScrollText(x, y, width, height, data, font, align, textId);
        return g;
    }

    /**
     * Lays data out against the current bounds; textResId is set to -1 because this text does not
     * come from a resource.
     */
    public final void setScrollText(int x, int y, int width, int height,
            byte data[], byte font, byte alignMode, int textId) {
        widgetKind = 5;
        boxFontId = font;
        textResId = -1;
        this.alignMode = alignMode;
        zOrder = 0;
        setItemText(data);
    }

    /**
     * Creates a title bar; without an image id it paints a black background.
     */
    public static final UiWidget createTitleBar(short x, short y,
            short width, short height, byte font, int imageId) {
        UiWidget g = new UiWidget(new Rect(x, y, width, height));
        g.mode = 4;
        g.setTitleBackground(x, y, width, height, font, imageId);
        return g;
    }

    /**
     * A negative imageId keeps the earlier background id, which starts at -1 for a black fill.
     */
    public final void setTitleBackground(short x, short y, short width,
            short height, byte font, int imageId) {
        labelFont = font;
        widgetKind = 0;
        if (imageId >= 0) {
            bgImageId = imageId; // set image if specified
        }
    }

    /**
     * Bounds start at zero size and are sized from the image set by setImageCell.
     */
    public static final UiWidget createIcon(int x, int y, int frameId) {
        UiWidget g = new UiWidget(new Rect(x, y, 0, 0));
        g.mode = 5;
        g.setIcon(x, y, frameId);
        return g;
    }

    /**
     * Uses draw mode -1, so the icon is painted (only mode 0 hides it).
     */
    public final void setIcon(int x, int y, int frameId) {
        widgetKind = 3;
        setImageCell(x, y, frameId, (byte) -1);
    }

    /**
     * Same as createIcon but with an explicit draw mode for setImageCell.
     */
    public static final UiWidget createIconStyled(int x, int y,
            int frameId, byte style) {
        UiWidget g = new UiWidget(new Rect(x, y, 0, 0));
        g.mode = 5;
        g.setIconStyled(x, y, frameId, style);
        return g;
    }

    public final void setIconStyled(int x, int y, int frameId, byte style) {
        widgetKind = 3;
        setImageCell(x, y, frameId, style);
    }

    /**
     * image must be non-null, since its size is read before the widget exists.
     */
    public static final UiWidget createImage(int x, int y, Image image, byte style) {
        UiWidget g = new UiWidget(new Rect(x, y, image.getWidth(), image.getHeight()));
        g.mode = 5;
        g.setImage(x, y, image, style);
        return g;
    }

    /**
     * Sets an Image object to display.
     * @param x pos X
     * @param y pos Y
     * @param image Image object to display
     * @param style draw mode (see setImageMode)
     */
    public final void setImage(int x, int y, Image image, byte style) {
        // Clearing the set id and index makes paint draw the stored Image in full rather than a
        // cell of a set.
        imageSetId = -1; //no set id
        imageIndex = -1; //and no index
        imageFrame = 0;
        this.image = image; //store reference
        bounds.set(x, y, image.getWidth(), image.getHeight());
        setImageMode(style);
        zOrder = 0;
        widgetKind = 3;
    }

    /**
     * Text fields (mode 2) read keys 0 to 11 as keypad multi-tap, 14 and 15 as cursor left and
     * right, 19 and 83 as delete, 48 as a blink tick, 49 as end of a multi-tap sequence and 70 as
     * caps toggle; text boxes (mode 3) read 12 and 13 as one-line scrolls and 73 as an animation
     * step.
     */
    public final void handleKey(byte key) {
        switch (mode) {
            case 1:
                return;
            case 2:
                // A field that is not being edited only hides its cursor and clears dirty.
                if (!editing) {
                    cursorBlinkOn = false;
                    dirty = false;
                    return;
                }
                // After a caps toggle the code goes on, but keyToIndex gives -1 for 70, so nothing
                // else happens.
                if (key == 70 && (inputFlags & 0x10) == 0) {
                    capsLock = !capsLock;
                }
                // Blink tick from cursorTimer: flips cursor visibility and repaints the field.
                if (key == 48) {
                    cursorBlinkOn = !cursorBlinkOn;
                    requestRedraw((byte) 40);
                    return;
                }
                // Multi-tap timeout: ends the current sequence so the next press inserts a new
                // character.
                if (key == 49) {
                    resetInput();
                    return;
                }
                // Keys 19 and 83 skip this block and reach the delete code after it.
                if (key != 19 && key != 83) {
                    // Moving the cursor also ends the multi-tap sequence, so a later press does
                    // not overwrite the character left of the new position.
                    if (key == 14 && cursorPos != 0) {
                        cursorPos--;
                        resetInput();
                        return;
                    }
                    if (key == 15 && cursorPos < length) {
                        cursorPos++;
                        resetInput();
                        return;
                    }
                    keyIndex = keyToIndex(key);
                    if (keyIndex != -1) {
                        // Repeat press of the same key while a sequence is running replaces the
                        // last typed character with the next candidate; e.g. with keyChars "ABC"
                        // three presses give A, then B, then C, and a fourth wraps back to A.
                        if (keyIndex == lastKey) {
                            if (keyChars.length() > 1) {
                                if (!freshSequence) {
                                    // same key again: cycle the last typed character
                                    keyCycleIndex = (keyCycleIndex + 1) % keyChars.length();
                                    char ch = keyChars.charAt(keyCycleIndex);
                                    // Capitalises when caps lock is on, or when word capitals are
                                    // on and the replaced character (at cursorPos - 1) is first in
                                    // the text or follows a space; only a to z are shifted, by
                                    // subtracting 32.
                                    if ((capsLock || (inputFlags & 0x10) != 0
                                            && (cursorPos == 1 || Engine.charAt(text, cursorPos - 2) == ' '))
                                            && ch >= 'a' && ch <= 'z') {
                                        ch = (char) (ch - 32);
                                    }
                                    Engine.setChar(text, ch, cursorPos - 1);
                                    // Cycling onto a space makes the following character the start
                                    // of a word, so it is uppercased.
                                    if (ch == ' ' && (inputFlags & 0x10) != 0 && cursorPos < length) {
                                        char next = Engine.charAt(text, cursorPos);
                                        Engine.setChar(text, Character.toUpperCase(next), cursorPos);
                                    }
                                    cursorBlinkOn = false;
                                    restartKeyTimeout();
                                    requestRedraw((byte) 40);
                                    return;
                                }
                                // Same key but the previous sequence has ended: cycling restarts
                                // at the first candidate and the code falls through to insert a
                                // new character.
                                keyCycleIndex = 0;
                            }
                        } else {
                            // A different key starts a new sequence with its filtered characters.
                            keyChars = getKeyChars(keyIndex);
                            lastKey = keyIndex;
                            keyCycleIndex = 0;
                            // Buffer full: unless this is a one-character field and the key types
                            // something, nothing is inserted; at the end of the text focus moves
                            // to nextField and the same key is replayed there so typing continues.
                            if (length == text.length) {
                                if (text.length != 1 || keyChars.length() <= 0) {
                                    if (cursorPos == length) {
                                        moveNext();
                                        if (nextField != null) {
                                            nextField.handleKey(key);
                                        }
                                    }
                                    return;
                                }
                                // In a one-character field the single character is overwritten:
                                // cursor back to 0 and length to 0 so the insert below replaces
                                // it, except that a leading '0' is refused under flag 0x20.
                                if ((inputFlags & 0x20) != 0 && keyChars.charAt(0) == '0') {
                                    return;
                                }
                                requestRedraw(zOrder);
                                cursorPos = 0;
                                length--;
                            }
                        }
                        // Insert path, reached only when there is room and the key yields at least
                        // one allowed character.
                        if (length < text.length && keyChars.length() > 0) {
                            if ((inputFlags & 0x20) != 0 && cursorPos == 0 && keyChars.charAt(0) == '0') {
                                return;
                            }
                            if ((inputFlags & 0x40) != 0 && cursorPos == 0 && keyChars.charAt(0) == ' ') {
                                return;
                            }
                            // insert the first character of the key at the cursor
                            byte[] buffer = new byte[text.length];
                            // The new buffer gets the prefix, then the new character at cursorPos,
                            // then the rest shifted one place right; the last byte is dropped,
                            // which is spare space because length < text.length. E.g. capacity 4,
                            // "ab" with cursor 1, typing x gives "axb".
                            System.arraycopy(text, 0, buffer, 0, cursorPos);
                            char ch = keyChars.charAt(0);
                            // Caps lock, or word capitals at the start or after a space,
                            // uppercases a to z; with word capitals the character now at cursorPos
                            // is also uppercased in the old array, which must happen before the
                            // suffix is copied at the next arraycopy.
                            if (capsLock || (inputFlags & 0x10) != 0
                                    && (cursorPos == 0 || Engine.charAt(text, cursorPos - 1) == ' ')) {
                                if (ch >= 'a' && ch <= 'z') {
                                    ch = (char) (ch - 32);
                                }
                                if ((inputFlags & 0x10) != 0 && length > cursorPos) {
                                    char next = Engine.charAt(text, cursorPos);
                                    Engine.setChar(text, Character.toUpperCase(next), cursorPos);
                                }
                            }
                            Engine.setChar(buffer, ch, cursorPos);
                            System.arraycopy(text, cursorPos, buffer, cursorPos + 1, text.length - (cursorPos + 1));
                            length++;
                            text = buffer;
                            // An inserted space under word capitals uppercases the character after
                            // it, which now begins a word.
                            if (ch == ' ' && (inputFlags & 0x10) != 0 && cursorPos + 1 < length) {
                                char next = Engine.charAt(text, cursorPos + 1);
                                Engine.setChar(text, Character.toUpperCase(next), cursorPos + 1);
                            }
                            // freshSequence false enables cycling on the next press of this key;
                            // the cursor stays hidden while typing and the blink timer is rearmed.
                            restartKeyTimeout();
                            freshSequence = false;
                            Engine.rearmTimer(cursorTimer, true);
                            cursorBlinkOn = false;
                            cursorPos++;
                            // Filling the last slot hands editing to the next field.
                            if (length == text.length) {
                                moveNext();
                            }
                            requestRedraw((byte) 40);
                            return;
                        }
                        // Reached when the key yields no allowed character or the buffer is full;
                        // a full field forwards the key to nextField.
                        if (length == text.length) {
                            moveNext();
                            if (nextField != null) {
                                nextField.handleKey(key);
                                return;
                            }
                        }
                    }
                    break;
                }
                // delete the character before the cursor
                dirty = true;
                // Delete removes the character left of the cursor; fields that allow neither
                // letters, digits nor word capitals ignore it.
                if (cursorPos > 0) {
                    if ((inputFlags & 1) == 0 && (inputFlags & 2) == 0 && (inputFlags & 0x10) == 0) {
                        break;
                    }
                    // Under 0x20 deleting the first character is refused when the second is '0',
                    // since that would leave a leading zero.
                    if ((inputFlags & 0x20) != 0 && cursorPos == 1 && length > 1 && text[1] == 48) {
                        return;
                    }
                    // Removing a space joins two words, so the character after it is lowercased
                    // before the shift.
                    if ((inputFlags & 0x10) != 0 && Engine.charAt(text, cursorPos - 1) == ' ' && cursorPos < length) {
                        char next = Engine.charAt(text, cursorPos);
                        Engine.setChar(text, Character.toLowerCase(next), cursorPos);
                    }
                    // Shifts the bytes after the cursor one place left; e.g. "abc" with cursor 2
                    // becomes "ac" with cursor 1 and length 2.
                    int pos = cursorPos;
                    while (pos != length) {
                        text[pos - 1] = text[pos++];
                    }
                    cursorPos--;
                    length--;
                    // After the shift the character now at the cursor starts a word if it is first
                    // or follows a space, so word capitals uppercase it.
                    if ((inputFlags & 0x10) != 0 && (cursorPos == 0 || Engine.charAt(text, cursorPos - 1) == ' ')) {
                        char next = Engine.charAt(text, cursorPos);
                        Engine.setChar(text, Character.toUpperCase(next), cursorPos);
                    }
                    resetInput();
                    return;
                }
                // Delete at position 0 moves to the previous field, placing its cursor at the end,
                // and replays the key so it deletes there.
                resetInput();
                movePrev();
                if (prevField != null) {
                    prevField.handleKey(key);
                }
                return;
            case 3:
                // Scroll up one line and clamp at the top; e.g. with a 12 px font, offset -24
                // becomes -12, and -6 would become 0 with canScrollUp cleared.
                if (key == 12) {
                    canScrollUp = true;
                    canScrollDown = true;
                    scrollOffset += Engine.fontHeight(boxFontId);
                    if (scrollOffset >= 0) {
                        scrollOffset = 0;
                        canScrollUp = false;
                    }
                    updateScrollBars();
                    updateArrows();
                    requestRedraw((byte) 40);
                } else if (key == 13) {
                    // Scroll down one line and clamp at the bottom: with height 48 and 6 lines of
                    // 12 px the offset stops at 48 - 72 = -24.
                    canScrollUp = true;
                    canScrollDown = true;
                    scrollOffset -= Engine.fontHeight(boxFontId);
                    if (getLineCount() * Engine.fontHeight(boxFontId) + scrollOffset <= bounds.height) {
                        scrollOffset = bounds.height - getLineCount() * Engine.fontHeight(boxFontId);
                        canScrollDown = false;
                    }
                    updateScrollBars();
                    updateArrows();
                    requestRedraw((byte) 40);
                }
                // Animation step from the shared timer, taken only while animating.
                if (animating && key == 73) {
                    switch (scrollMode) {
                        case 0:
                            // The ticker window slides one byte per tick and reverses when it
                            // reaches either end of the text, so the text swings back and forth.
                            if (scrollDir > 0 && scrollEnd == itemText.length || scrollDir < 0 && scrollIndex == 0) {
                                scrollDir *= -1;
                                break;
                            }
                            scrollIndex += scrollDir;
                            scrollEnd += scrollDir;
                            break;
                        case 1:
                            // Line scroll advances one line per tick and jumps back to the top
                            // once the bottom offset has been reached.
                            if (scrollOffset == bounds.height - getLineCount() * Engine.fontHeight(boxFontId)) {
                                scrollOffset = 0;
                                break;
                            }
                            scrollOffset -= Engine.fontHeight(boxFontId);
                            if (getLineCount() * Engine.fontHeight(boxFontId) + scrollOffset <= bounds.height) {
                                scrollOffset = bounds.height - getLineCount() * Engine.fontHeight(boxFontId);
                                canScrollDown = false;
                            }
                            break;
                        case 4:
                            requestRedraw((byte) 40);
                            break;
                        case 5:
                            dirty = true;
                            break;
                        default:
                            break;
                    }
                    requestRedraw((byte) 40);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The first redraw covers the old position and the second the new one, so nothing is left
     * behind.
     */
    public final void moveBy(int dx, int dy) {
        requestRedraw((byte) 40);
        bounds.translate(dx, dy);
        dirty = true;
        requestRedraw((byte) 40);
    }

    public final void setLocation(int x, int y) {
        requestRedraw((byte) 40);
        bounds.setPosition(x, y);
        dirty = true;
        requestRedraw((byte) 40);
    }

    /**
     * Centres on a 176x208 screen; the subtraction binds before the shift, so a 100 px wide widget
     * lands at x = (176 - 100) / 2 = 38.
     */
    public final void centerOnScreen() {
        requestRedraw((byte) 40);
        int x = 176 - bounds.width >> 1;
        int y = 208 - bounds.height >> 1;
        bounds.setPosition(x, y);
        dirty = true;
        requestRedraw(zOrder);
    }

    /**
     * Old area is queued with code 40 and the new one with zOrder; the flag is handed to
     * Rect.centerX unchanged.
     */
    public final void centerXIn(Rect r, boolean flag) {
        requestRedraw((byte) 40);
        bounds.centerX(r, flag);
        dirty = true;
        requestRedraw(zOrder);
    }

    public final void centerYIn(Rect r, boolean flag) {
        requestRedraw((byte) 40);
        bounds.centerY(r, flag);
        dirty = true;
        requestRedraw(zOrder);
    }

    /**
     * Redraws the old area, resizes in place and redraws the new area.
     */
    public final void setSize(int width, int height) {
        requestRedraw((byte) 40);
        bounds.setSize(width, height);
        dirty = true;
        requestRedraw(zOrder);
    }

    /**
     * For text boxes this also shows or hides the arrows and turns the scroll keys on or off
     * through setEditing; other modes only change visibility.
     */
    public final void setActive(boolean flag) {
        switch (mode) {
            case 3:
                setVisible(flag);
                if (flag) {
                    updateArrows();
                } else {
                    if (upArrow != null) {
                        upArrow.setActive(false);
                    }
                    if (downArrow != null) {
                        downArrow.setActive(false);
                    }
                }
                setEditing(flag);
                return;
            default:
                setVisible(flag);
                return;
        }
    }

    /**
     * Works on a new Rect built from bounds, so bounds itself is not trimmed; areas that miss
     * clipBounds (when clipping is on) or the 176x208 screen are not queued and dirty is left
     * unchanged.
     */
    public final void requestRedraw(byte code) {
        Rect r = new Rect(bounds);
        if (clipEnabled && !r.intersect(clipBounds)) {
            return;
        }
        if (!r.intersects(0, 0, 176, 208)) {
            return;
        }
        dirty = true;
        GameCanvas.addDirtyRect(r, layerIndex, code);
    }

    /**
     * Stores the slot and layer and queues a redraw under the new layer.
     */
    public final void setLayerSlot(int slot, int layer) {
        slotIndex = (byte) slot;
        layerIndex = (byte) layer;
        requestRedraw(zOrder);
    }

    /**
     * Each key code has room for 20 listeners in Engine.listeners; a full list or a widget already
     * present is left unchanged, and the array for a key is created on first use.
     */
    public final void registerKey(byte key) {
        if (Engine.listenerCounts[key] == 20) {
            return;
        }
        if (Engine.listeners[key] == null) {
            Engine.listeners[key] = new UiWidget[20];
            Engine.listenerCounts[key] = 0;
        }
        for (int i = 0; i < Engine.listenerCounts[key]; i++) {
            if (Engine.listeners[key][i] == this) {
                return;
            }
        }
        Engine.listeners[key][Engine.listenerCounts[key]] = this;
        Engine.listenerCounts[key]++;
    }

    /**
     * Removes the first entry equal to this widget and shifts later entries one place left; e.g.
     * [A, B, C] without B becomes [A, C] with count 2. Key -1 is ignored.
     */
    public final void unregisterKey(byte key) {
        if (key == -1) {
            return;
        }
        int found = -1;
        for (int i = 0; i < Engine.listenerCounts[key]; i++) {
            if (found == -1) {
                if (Engine.listeners[key][i] == this) {
                    found = i;
                    if (i < Engine.listeners[key].length - 1) {
                        Engine.listeners[key][i] = Engine.listeners[key][i + 1];
                    } else {
                        Engine.listeners[key][i] = null;
                    }
                }
            } else if (i < Engine.listeners[key].length - 1) {
                Engine.listeners[key][i] = Engine.listeners[key][i + 1];
            } else {
                Engine.listeners[key][i] = null;
            }
        }
        if (found != -1) {
            Engine.listenerCounts[key]--;
        }
    }

    /**
     * Draws the widget for its mode with the current clip of graphics.
     */
    public final void paint(Graphics graphics) {
        switch (mode) {
            case 1:
                // endColor -1 selects a single-colour shape by shapeType; unknown shape types draw
                // nothing.
                if (endColor == -1) // single color shapes
                {
                    graphics.setColor(startColor);
                    int right;
                    int bottom;
                    if (shapeType == 4) {
                        right = bounds.getRight();
                        bottom = bounds.getBottom();
                        // Stripes are 45 degree lines two pixels apart that start one height left
                        // of the box so its lower left corner is covered too.
                        for (int lineX = bounds.x - bounds.height; lineX < right; lineX += 2) {
                            graphics.drawLine(lineX, bounds.y, lineX + bounds.height, bottom);
                        }

                        return;
                    }
                    if (shapeType == 2) //round one color rect
                    {
                        graphics.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, cornerSize / 2, cornerSize / 2);
                        return;
                    }
                    if (shapeType == 8) {
                        // The current colour is startColor, set just above, and it picks the
                        // frame: one colour draws a red frame with full corners, the second a red
                        // frame with half corners, any other a gray frame; the inner fill is 1 px
                        // smaller.
                        int col = graphics.getColor();
                        if (col == 0)
                        {
                            graphics.setColor(0xff0000); // red frame
                            graphics.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, cornerSize, cornerSize);
                            graphics.setColor(col);
                            graphics.fillRoundRect(bounds.x + 1, bounds.y + 1, bounds.width - 2, bounds.height - 2, cornerSize, cornerSize);
                        } else if (col == 0xff7171)
                        {
                            graphics.setColor(0xff0000); // red frame
                            graphics.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, cornerSize / 2, cornerSize / 2);
                            graphics.setColor(col);
                            graphics.fillRoundRect(bounds.x + 1, bounds.y + 1, bounds.width - 2, bounds.height - 2, cornerSize / 2, cornerSize / 2);
                        } else {
                            graphics.setColor(0xafafaf); // gray frame
                            graphics.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, cornerSize / 2, cornerSize / 2);
                            graphics.setColor(col);
                            graphics.fillRoundRect(bounds.x + 1, bounds.y + 1, bounds.width - 2, bounds.height - 2, cornerSize / 2 - 2, cornerSize / 2 - 2);
                        }
                        return;
                    }
                    if (shapeType == 3) //border, but with rounding
                    {
                        graphics.drawRoundRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1, cornerSize, cornerSize);
                        return;
                    }
                    if (shapeType == 1) // border
                    {
                        graphics.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
                        return;
                    }
                    if (shapeType == 7) {
                        graphics.drawRoundRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1, 10, 10);
                        return;
                    }
                    if (shapeType == 0) //base paint
                    {
                        graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                        return;
                    }
                    if (shapeType == 5)
                    {
                        graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                        // white dotted lines along top and bottom
                        graphics.setColor(0xffffff);
                        graphics.setStrokeStyle(Graphics.DOTTED);
                        graphics.drawLine(bounds.x, bounds.y + 1, bounds.getRight(), bounds.y + 1);
                        graphics.drawLine(bounds.x, bounds.getBottom() - 2, bounds.getRight(), bounds.getBottom() - 2);
                        return;
                    }
                    if (shapeType == 6) // rounded right edge with black dotted lines
                    {
                        // A rounded rect offset by cornerSize plus a plain rect on the left give a
                        // tab that is square on the left and round on the right.
                        graphics.fillRoundRect(bounds.x + cornerSize, bounds.y, bounds.width - cornerSize, bounds.height, cornerSize, cornerSize);
                        graphics.fillRect(bounds.x, bounds.y, bounds.width - cornerSize, bounds.height);
                        graphics.setColor(0x000000);
                        graphics.setStrokeStyle(Graphics.DOTTED);
                        graphics.drawLine(bounds.x + 10, bounds.y + 3, bounds.getRight() - cornerSize / 3, bounds.y + 3);
                        graphics.drawLine(bounds.x + 10, bounds.y + 4, bounds.getRight() - cornerSize / 3, bounds.y + 4);
                        graphics.drawLine(bounds.x + 0, bounds.getBottom() - 3, bounds.getRight() - cornerSize / 3, bounds.getBottom() - 3);
                        graphics.drawLine(bounds.x + 0, bounds.getBottom() - 4, bounds.getRight() - cornerSize / 3, bounds.getBottom() - 4);
                        return;
                    }

                } else if (partialFill) {
                    if (gradientDir == 1) {
                        graphics.setColor(startColor);
                        graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height * fillPercent / 100);
                        graphics.setColor(endColor);
                        graphics.fillRect(bounds.x, bounds.y + bounds.height * fillPercent / 100, bounds.width, bounds.height - bounds.height * fillPercent / 100);
                    } else {
                        graphics.setColor(startColor);
                        graphics.fillRect(bounds.x, bounds.y, bounds.width * fillPercent / 100, bounds.height);
                        graphics.setColor(endColor);
                        graphics.fillRect(bounds.x + bounds.width * fillPercent / 100, bounds.y, bounds.width - bounds.width * fillPercent / 100, bounds.height);
                    }
                } else if (gradientDir == 1) // vertical gradient
                {
                    // Each channel is interpolated linearly by row: colour = start + row * delta /
                    // height. E.g. blue from 0 to 255 over 100 rows gives 130 at row 51; alpha is
                    // taken with a signed shift.
                    int dAlpha = (endColor >> 24) - (startColor >> 24);
                    int dRed = ((endColor >> 16) & 0xff) - ((startColor >> 16) & 0xff);
                    int dGreen = ((endColor >> 8) & 0xff) - ((startColor >> 8) & 0xff);
                    int dBlue = (endColor & 0xff) - (startColor & 0xff);
                    int right = bounds.getRight();
                    for (int row = 0; row < bounds.height; row += gradientStep) {
                        int color = (((startColor >> 24) + (row * dAlpha) / bounds.height) << 24)
                                | ((((startColor >> 16) & 0xff) + (row * dRed) / bounds.height) << 16)
                                | ((((startColor >> 8) & 0xff) + (row * dGreen) / bounds.height) << 8)
                                | ((startColor & 0xff) + (row * dBlue) / bounds.height);
                        graphics.setColor(color);
                        if (gradientStep == 1)
                        {
                            graphics.drawLine(bounds.x, bounds.y + row, right, bounds.y + row);
                        } else {
                            // The last band is cut to the rows that remain: height 10 with step 3
                            // draws bands at rows 0, 3, 6 and a 1 px band at row 9.
                            graphics.fillRect(bounds.x, bounds.y + row, bounds.width, row + gradientStep > bounds.height ? bounds.height - row : gradientStep);
                        }
                    }
                } else if (gradientDir == 2) {
                    // Filled with endColor and framed with a 1 px border in startColor.
                    graphics.setStrokeStyle(Graphics.SOLID);
                    graphics.setColor(endColor);
                    graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                    graphics.setColor(startColor);
                    graphics.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
                }
                return;
            case 2:
                // keep the cursor inside the visible part of the text
                widthToCursor = Engine.measureSpan(text, viewStart, cursorPos, fontId);
                // The 2 px added everywhere is the cursor width. When the cursor fits, a view left
                // past the text end (after deletes) is pulled back, and if the whole text fits the
                // view is reset to all of it; otherwise the view ends at the cursor and its start
                // moves right until the span fits.
                if (widthToCursor + 2 <= bounds.width && viewEnd >= cursorPos) {
                    if (cursorPos < viewStart || viewEnd > length) {
                        if (viewStart > 0) {
                            viewStart--;
                        }
                        while (Engine.measureSpan(text, viewStart, viewEnd, fontId) + 2 > bounds.width || viewEnd > length) {
                            viewEnd--;
                        }
                    } else if (Engine.measureSpan(text, 0, length, fontId) + 2 <= bounds.width) {
                        viewStart = 0;
                        viewEnd = length;
                    }
                } else {
                    if (viewEnd < length) {
                        viewEnd = cursorPos;
                    }
                    while (Engine.measureSpan(text, viewStart, viewEnd, fontId) + 2 > bounds.width) {
                        viewStart++;
                    }
                }
                textWidth = Engine.measureSpan(text, viewStart, viewEnd, fontId);
                // With alignment 1 the visible span is centred in the field; the cursor x is
                // measured from the same start.
                int textX = bounds.x + (alignment == 1 ? bounds.width - textWidth >> 1 : 0);
                int cursorX = textX + Engine.measureSpan(text, viewStart, cursorPos, fontId);
                // The text and cursor are centred vertically in the field.
                int textY = bounds.height - Engine.fontHeight(fontId) >> 1;
                Engine.drawTextRange(text, viewStart, viewEnd, textX, bounds.y + textY, graphics, fontId);
                if (cursorBlinkOn && hasCursor && editing) {
                    graphics.setColor(0);
                    graphics.fillRect(cursorX, bounds.y + textY, 2, Engine.fontHeight(fontId));
                }
                dirty = false; // clear dirty bit after painting
                break;

            case 4:
                // While Engine.loading is set the bar shows a fixed uppercased text resource on
                // black, centred over 0 to the right edge, and skips the labels.
                if (Engine.loading) {
                    graphics.setColor(0); //black full background
                    graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                    byte title[];
                    Engine.drawText(title = Engine.toUpperBytes(Engine.loadText(162)),
                            bounds.getRight() - Engine.textWidth(title, labelFont) >> 1, bounds.y + 2, graphics, labelFont);
                    return;
                }
                if (!visible) {
                    return;
                }
                // A background image is centred horizontally on the 176 px screen width.
                if (bgImageId >= 0) {
                    int xPos = (176 - Engine.getImageWidth(bgImageId)) >> 1; // center by width
                    Engine.drawImage(graphics, bgImageId, xPos, bounds.y);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                }

                // Labels are hidden when turned off or while Engine.dialogJustClosed is set.
                if (!labelsEnabled || Engine.dialogJustClosed) {
                    return;
                }
                if (leftLabelId >= 0) {
                    Engine.drawText(Engine.toUpperBytes(Engine.loadText(leftLabelId)), bounds.x + 1, bounds.y + 2, graphics, labelFont);
                }
                // The right label is right-aligned 1 px inside the right edge; the left one starts
                // 1 px inside the left edge.
                if (rightLabelId >= 0) {
                    byte rightLabel[];
                    Engine.drawText(rightLabel = Engine.toUpperBytes(Engine.loadText(rightLabelId)),
                            bounds.getRight() - 1 - Engine.textWidth(rightLabel, labelFont), bounds.y + 2, graphics, labelFont);
                }
                return;
            case 5:
                if (imageMode == 0) {
                    return;
                }
                // Nothing is drawn when the clip is empty, and exceptions thrown while drawing are
                // caught and dropped.
                if (graphics.getClipWidth() != 0 && graphics.getClipHeight() != 0) {
                    try {
                        // A stored Image takes precedence over the set lookup; a cell index draws
                        // one frame through Engine.drawFrames, otherwise the whole image is drawn
                        // at the top left.
                        Image imageDraw = image != null ? image : Engine.getImage(imageSetId);
                        if (imageIndex != -1 && imageSetId >= 0) {
                            Engine.drawFrames(graphics, imageDraw, Engine.imageFrames[imageSetId][imageIndex], bounds.x, bounds.y);
                        } else
                        {
                            graphics.drawImage(imageDraw, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT); // full image draw
                        }
                    } catch (Exception _ex) {
                    }
                    return;
                }
                return;
            case 3:
                if (itemText == null) {
                    return;
                }
                // Only these two highlight colours fill a rounded background, after clipping
                // graphics to the box.
                if (highlightColor == 0xff7171 || highlightColor == 0xcdf3ff) {
                    graphics.setClip(bounds.x, bounds.y, bounds.width, bounds.height); //restrict paint text
                    graphics.setColor(highlightColor);
                    graphics.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 10, 10);

                }
                // Ticker mode draws one line: the shortened text when still, the moving slice
                // while animating.
                if (scrollMode == 0) {
                    if (!animating)
                    {
                        Engine.drawTextRange(ellipsisText, 0, ellipsisText.length, bounds.x, bounds.y, graphics, boxFontId);
                        return;
                    } else
                    {
                        Engine.drawTextRange(itemText, scrollIndex, scrollEnd, bounds.x, bounds.y, graphics, boxFontId);
                        return;
                    }
                }
                int wIndent = 0; // width margin
                int lineHeight = Engine.fontHeight(boxFontId);
                // draw only the lines inside the visible area
                int startLine;
                if (scrollOffset >= 0)
                {
                    startLine = 0;
                } else
                {
                    startLine = -scrollOffset / lineHeight;
                }
                int endLine = startLine + visibleLines;
                int i;
                // Each line is drawn at its own y plus scrollOffset; spaces at both ends are
                // trimmed for the first three alignments.
                for (i = startLine - 1; ++i < endLine;) {
                    int startChar = lineStarts[i];
                    int endChar = lineStarts[i + 1];
                    for (; startChar < endChar && itemText[startChar] == 32; startChar++) {
                    }
                    for (; endChar > startChar && itemText[endChar - 1] == 32; endChar--) {
                    }
                    if (alignMode == 1) {
                        // Centred lines are indented by half the spare width, right-aligned lines
                        // by all of it.
                        wIndent = bounds.width - Engine.measureSpan(itemText, startChar, endChar, boxFontId) >> 1;
                        Engine.drawTextRange(itemText, startChar, endChar, bounds.x + wIndent, bounds.y + scrollOffset + lineHeight * i, graphics, boxFontId);
                    } else if (alignMode == 0) {
                        Engine.drawTextRange(itemText, startChar, endChar, bounds.x, bounds.y + scrollOffset + lineHeight * i, graphics, boxFontId);
                    } else if (alignMode == 2) {
                        wIndent = bounds.width - Engine.measureSpan(itemText, startChar, endChar, boxFontId);
                        Engine.drawTextRange(itemText, startChar, endChar, bounds.x + wIndent, bounds.y + scrollOffset + lineHeight * i, graphics, boxFontId);
                    } else if (alignMode == 3) {
                        // Justified lines wider than three quarters of the box get letter spacing
                        // raised until the line reaches the box width; the loop measures before
                        // raising, so stepping back by 2 leaves the last spacing that stayed
                        // narrower than the box.
                        byte savedSpacing = Engine.letterSpacing[boxFontId]; // restored after the line
                        int spanWidth;
                        if ((spanWidth = Engine.measureSpan(itemText, lineStarts[i], lineStarts[i + 1], boxFontId))
                                > (bounds.width * 3 >> 2)) {
                            while (spanWidth < bounds.width) {
                                spanWidth = Engine.measureSpan(itemText, lineStarts[i], lineStarts[i + 1], boxFontId);
                                Engine.letterSpacing[boxFontId]++;
                            }
                            Engine.letterSpacing[boxFontId] -= 2;
                        }
                        // skip a leading space (0x20)
                        int isSpaceStart = itemText[lineStarts[i]] == 32 ? 1 : 0;
                        Engine.drawTextRange(itemText, lineStarts[i] + isSpaceStart, lineStarts[i + 1], bounds.x + wIndent, bounds.y + scrollOffset + lineHeight * i, graphics, boxFontId);
                        // Letter spacing is shared per font, so it is put back for the next line
                        // and for other widgets.
                        Engine.letterSpacing[boxFontId] = savedSpacing;
                    }
                }
                break;
        }
    }

    /**
     * Without a parent clip the widget clips to its own bounds; with one, painting is skipped when
     * the parent clip does not meet the bounds and otherwise the parent clip is applied; an empty
     * clipBounds also skips painting.
     */
    public final void paintClipped(Graphics g, Rect parentClip) {
        if (!visible) {
            return;
        }

        if (parentClip == null) {
            bounds.applyClip(g);
        } else if (!parentClip.intersect(bounds)) {
            return;
        } else {
            parentClip.applyClip(g);
        }

        if (clipEnabled) {
            if (!clipBounds.isClipNonEmpty(g)) {
                return;
            }
        }

        paint(g);
    }

    //-- clean up, releases keys, timers and buffers
    public final void cleanup() {
        switch (mode) {
            case 1:
                break;
            case 2:
                unregisterKeys();
                releaseTimers();
                nextField = null;
                prevField = null;
                text = null;
                keyChars = null;
                break;
            case 3:
                unregisterKey((byte) 12);
                unregisterKey((byte) 13);
                unregisterKey((byte) 73);
                break;
            case 4:
                break;
            case 5:
                clearImage();
                break;
            default:
                break;
        }
    }

    /**
     * Single colour (endColor -1) with direction 1; returns whether the bounds changed.
     */
    public final boolean setRectDefault(int x, int y, int width, int height, int color) {
        return setGeometry(x, y, width, height, color, -1, (byte) 1);
    }

    /**
     * Returns true only when position or size differ; colours are set in every case and no redraw
     * is requested here.
     */
    public final boolean setGeometry(int x, int y, int width, int height,
            int mainColor, int highColor, byte typeGradient) {
        boolean changed = false;
        zOrder = 0;
        if (bounds.x != x || bounds.y != y || bounds.width != width || bounds.height != height) {
            bounds.set(x, y, width, height);
            changed = true;
        }
        setColors(mainColor, highColor, typeGradient);
        return changed;
    }

    public final void setColors(int color1, int color2, byte typeGradient) {
        startColor = color1;
        endColor = color2;
        gradientDir = typeGradient;
    }

    /**
     * Switches to one colour and queues a redraw.
     */
    public final void setColor(int color) {
        startColor = color;
        endColor = -1;
        requestRedraw((byte) 40);
    }

    /**
     * Builds a debug string with the colours, gradient direction and bounds.
     */
    public final String toString() {
        return new StringBuffer().append("adr: ").append(hashCode()).append("; type: ").append(getClass())
                .append("; color1: ").append(startColor).append("; color2: ").append(endColor).append("; direction: ").append(gradientDir).append("; bounds: ").append(bounds).toString();
    }

    /**
     * Registers keypad digits 0 to 9 plus delete (19, 83), cursor moves (14, 15) and the timer
     * codes 49 and 48.
     */
    private final void registerKeys() {
        for (int i = 0; i <= 9; i++) {
            registerKey((byte) i);
        }
        registerKey((byte) 19);
        registerKey((byte) 14);
        registerKey((byte) 15);
        registerKey((byte) 49);
        registerKey((byte) 48);
        registerKey((byte) 83);
    }

    /**
     * Mirrors registerKeys so the field stops getting any of the keys it added.
     */
    private final void unregisterKeys() {
        for (int i = 0; i <= 9; i++) {
            unregisterKey((byte) i);
        }
        unregisterKey((byte) 19);
        unregisterKey((byte) 14);
        unregisterKey((byte) 15);
        unregisterKey((byte) 49);
        unregisterKey((byte) 48);
        unregisterKey((byte) 83);
    }

    /**
     * Returns a new array with only the used bytes; an empty field gives a zero-length array.
     */
    public final byte[] getText() {
        byte line[] = new byte[length];

        if (length > 0) {
            System.arraycopy(text, 0, line, 0, length);
        }

        return line;
    }

    /**
     * Maps a key code to a keyLabels row: 1 to 9 go to rows 0 to 8, 10 to row 9, 0 to row 10 and
     * 11 to row 11; the result is also kept in keyIndex.
     */
    private final int keyToIndex(int key) {
        keyIndex = -1;
        switch (key) {
            case 0:
                keyIndex = 10;
                break;
            case 1:
                keyIndex = 0;
                break;
            case 2:
                keyIndex = 1;
                break;
            case 3:
                keyIndex = 2;
                break;
            case 4:
                keyIndex = 3;
                break;
            case 5:
                keyIndex = 4;
                break;
            case 6:
                keyIndex = 5;
                break;
            case 7:
                keyIndex = 6;
                break;
            case 8:
                keyIndex = 7;
                break;
            case 9:
                keyIndex = 8;
                break;
            case 10:
                keyIndex = 9;
                break;
            case 11:
                keyIndex = 11;
                break;
            default:
                keyIndex = -1; // unknown
                break;
        }
        return keyIndex;
    }

    /**
     * Keeps the characters of a key row allowed by inputFlags, in row order; e.g. row " .0" with
     * flags 4 | 2 gives " 0", and row "abc2" with only 0x10 gives "ABC".
     */
    private final String getKeyChars(int i) {
        String s = "";
        if (i == -1) {
            return "";
        }
        int j;
        if ((j = keyLabels[i].length()) == 0) {
            return "";
        }
        for (int k = 0; k < j; k++) {
            char c = keyLabels[i].charAt(k);
            if ((inputFlags & 1) != 0 && Engine.isLowerAscii(c)) {
                s = new StringBuffer().append(s).append(c).toString();
            }
            if (c == ' ' && (inputFlags & 4) != 0) {
                s = new StringBuffer().append(s).append(c).toString();
            }
            if ((inputFlags & 2) != 0 && c >= '0' && c <= '9') {
                s = new StringBuffer().append(s).append(c).toString();
            }
            if ((inputFlags & 8) != 0 && !Engine.isAsciiLetter((byte) c) && (c < '0' || c > '9')) {
                s = new StringBuffer().append(s).append(c).toString();
            }
            if ((inputFlags & 0x10) != 0 && c >= 'a' && c <= 'z') {
                char c2 = (char) (c - 32);
                s = new StringBuffer().append(s).append(c2).toString();
            }
        }

        return s;
    }

    /**
     * Stops whichever timers exist and marks both as -1, so setEditing can allocate fresh ones
     * later.
     */
    public final void releaseTimers() {
        if (keyTimeoutTimer >= 0) {
            Engine.stopTimer(keyTimeoutTimer);
            keyTimeoutTimer = -1;
        }
        if (cursorTimer >= 0) {
            Engine.stopTimer(cursorTimer);
            cursorTimer = -1;
        }
    }

    /**
     * Ends the multi-tap sequence, shows the cursor, rearms the blink timer and restarts the
     * timeout before repainting.
     */
    private final void resetInput() {
        freshSequence = true;
        keyIndex = -1;
        lastKey = -1;
        cursorBlinkOn = true;
        Engine.rearmTimer(cursorTimer, true);
        restartKeyTimeout();
        requestRedraw((byte) 40);
    }

    /**
     * Any running timeout is stopped before a new 1500 ms one-shot with code 49 is allocated, so
     * only one timeout is pending per field.
     */
    private final void restartKeyTimeout() {
        if (keyTimeoutTimer >= 0) {
            Engine.stopTimer(keyTimeoutTimer);
        }
        keyTimeoutTimer = Engine.allocateTimer(1500, 49, false);
        Engine.releaseTimer(keyTimeoutTimer);
    }

    /**
     * Focus moves back with the cursor at the end of the previous field's text.
     */
    public final void movePrev() {
        if (prevField != null) {
            setEditing(false);
            prevField.cursorPos = prevField.length;
            prevField.setEditing(true);
        }
    }

    /**
     * Focus moves forward with the cursor at the start of the next field.
     */
    public final void moveNext() {
        if (nextField != null) {
            setEditing(false);
            nextField.cursorPos = 0;
            nextField.setEditing(true);
        }
    }

    /**
     * For fields, editing registers the input keys, shows the cursor and allocates the blink timer
     * once; stopping removes keys and timers. For text boxes the scroll keys are registered only
     * when enabled and the lines exceed the box, e.g. height 48 with 12 px lines holds 4, so 5
     * lines need them.
     */
    public final void setEditing(boolean flag) {
        switch (mode) {
            case 2:
                editing = flag;
                if (flag) {
                    registerKeys();
                    cursorBlinkOn = true;
                    if (cursorTimer < 0)
                    {
                        cursorTimer = Engine.allocateTimer(512, 48, true);
                    }
                    restartKeyTimeout();
                    Engine.releaseTimer(cursorTimer);
                } else {
                    cursorBlinkOn = false;
                    unregisterKeys();
                    releaseTimers();
                }
                requestRedraw((byte) 40);
                break;
            case 3:
                if (scrollEnabled == flag) {
                    break;
                }
                scrollEnabled = flag;
                if (!flag || bounds.height / Engine.fontHeight(boxFontId) >= getLineCount()) {
                    unregisterKey((byte) 12);
                    unregisterKey((byte) 13);
                    break;
                }
                registerKey((byte) 12);
                registerKey((byte) 13);
                break;
        }
    }

    /**
     * Resets the counters and view but leaves the old bytes in the buffer; they are ignored
     * because length is 0.
     */
    public final void clearText() {
        length = 0; //length of content
        cursorPos = 0; //put to start
        viewStart = 0; //space visible
        viewEnd = 0;
        widthToCursor = 0;
        textWidth = 0;
    }

    /**
     * layoutChanged compares the new values before they are stored; the text is reloaded and
     * re-wrapped only when something changed and a resource id is given. Ticker or line scrolling
     * is turned off, and dirty mirrors the result.
     */
    public final boolean setGeometryAndFont(int x, int y, int width, int height,
            int textId, byte font, byte align) {
        boolean layoutChanged = false;
        boolean changed = false;
        if (bounds.width != width || bounds.height != height
                || boxFontId != font || alignMode != align
                || textResId != textId) {
            layoutChanged = true;
        }
        if (bounds.x != x || bounds.y != y || bounds.width != width || bounds.height != height) {
            changed = true;
            bounds.set(x, y, width, height);
        }
        boxFontId = font;
        alignMode = align;
        if ((layoutChanged || changed) && textId != -1) //text
        {
            changed = true;
            textResId = textId;
            setTextResource(textId);
        }
        scrollMode = -1;
        zOrder = 0;
        dirty = changed;
        return changed;
    }

    /**
     * Id -1 clears the box to empty text.
     */
    public final void setTextResource(int textId) {
        textResId = textId;
        if (textId == -1)
        {
            setItemText(new byte[0]);
            return;
        }
        setItemText(Engine.loadText(textId));
    }

    /**
     * data must be non-null; new bytes replace itemText, scroll back to the top and are re-wrapped
     * to the current width, while equal bytes keep the old lines. Scroll keys are removed first
     * and added back only when the text overflows.
     */
    public final void setItemText(byte data[]) {
        boolean textChanged = false;
        canScrollDown = false;
        canScrollUp = false;
        Rect rect = bounds.copy();
        if (itemText == null || itemText != null && !Engine.bytesEqual(itemText, data)) {
            textChanged = true;
            itemText = new byte[data.length];
            scrollOffset = 0;
            System.arraycopy(data, 0, itemText, 0, data.length);
            lineStarts = Engine.wrapText(itemText, bounds.width, boxFontId);
        }
        unregisterKey((byte) 12);
        unregisterKey((byte) 13);
        int linesOnScreen;
        // Overflowing text shrinks the box to whole lines and centres it in the old area: height
        // 50 with 12 px lines holds 4 lines, so the box moves down 1 px and becomes 48 high.
        if ((linesOnScreen = bounds.height / Engine.fontHeight(boxFontId)) < getLineCount())
        {
            visibleLines = linesOnScreen;
            canScrollDown = true;
            int usedHeight;
            if ((usedHeight = visibleLines * Engine.fontHeight(boxFontId)) != bounds.height) {
                // shrink to whole lines and center vertically
                bounds.translate(0, bounds.height - usedHeight >> 1);
                bounds.setSize(-1, usedHeight);
            }
            registerKey((byte) 12);
            registerKey((byte) 13);
            scrollEnabled = true;
        } else {
            // Text that fits is centred vertically and every scroll widget is hidden.
            visibleLines = getLineCount();
            centerVertically();
            if (scrollBar != null) {
                scrollBar.visible = false;
            }

            if (scrollThumb != null) {
                scrollThumb.visible = false;
            }

            if (upArrow != null) {
                upArrow.visible = false;
            }

            if (downArrow != null) {
                downArrow.visible = false;
            }

        }
        if (needsScroll()) {
            updateScrollBars();
            updateArrows();
        }
        // The bounds were copied before layout, so a repaint is queued only when the text or the
        // box actually changed.
        if (textChanged || !rect.sameAs(bounds)) {
            requestRedraw((byte) 40);
        }
    }

    public final void setFontId(byte font) {
        boxFontId = font;
        requestRedraw((byte) 40);
    }

    public final void setHighlight(int color) {
        highlightColor = color;
        requestRedraw((byte) 40);
    }

    //-- just count the lines
    public final int getLineCount() {
        // Needs lineStarts set by setItemText; a wrap with one entry gives zero lines.
        return lineStarts.length - 1;
    }

    /**
     * True when the wrapped lines are taller than the box.
     */
    public final boolean needsScroll() {
        if (lineStarts == null)
        {
            return false;
        }
        if (bounds.height < getLineCount() * Engine.fontHeight(boxFontId))
        {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Short text is centred: height 48 with 2 lines of 12 px gives an offset of 12.
     */
    public final void centerVertically() {
        if (needsScroll()) {
            return;
        } else {
            scrollOffset = bounds.height - getLineCount() * Engine.fontHeight(boxFontId) >> 1;
            return;
        }
    }

    /**
     * thumb must be given together with scroll, since updateScrollBars moves both once scroll is
     * set.
     */
    public final void setScrollBars(UiWidget scroll, UiWidget thumb, int startY, int endY) {
        scrollBar = scroll;
        scrollThumb = thumb;
        scrollTrackStart = (short) startY;
        scrollTrackEnd = (short) endY;
    }

    /**
     * Maps scrollOffset onto the track linearly: track 20 to 120, bar height 20, 60 hidden pixels
     * and offset -30 give shift -40, so both widgets move to y 60.
     */
    public final void updateScrollBars() {
        if (scrollBar == null) {
            return;
        }
        int lineHeight = Engine.fontHeight(boxFontId);
        int hiddenHeight = getLineCount() * lineHeight - visibleLines * lineHeight;
        int shift = scrollOffset * (scrollTrackEnd - scrollTrackStart - scrollBar.bounds.height) / hiddenHeight;
        scrollBar.setLocation(scrollBar.bounds.x, scrollTrackStart - shift);
        scrollThumb.setLocation(scrollThumb.bounds.x, scrollTrackStart - shift);
    }

    /**
     * Stores the arrow widgets and sets their state from the current scroll position right away.
     */
    public final void setArrows(UiWidget up, UiWidget down) {
        upArrow = up;
        downArrow = down;
        updateArrows();
    }

    /**
     * Up is possible when scrolled below the top and down while lines remain below the box; the
     * arrows are activated or hidden to match.
     */
    public final void updateArrows() {

        if (lineStarts != null) {
            canScrollUp = true;
            canScrollDown = true;
            if (scrollOffset >= 0) {
                canScrollUp = false;
            }
            if ((getLineCount() * Engine.fontHeight(boxFontId) + scrollOffset) <= bounds.height) {
                canScrollDown = false;
            }
        }
        if (upArrow != null) {
            upArrow.setActive(canScrollUp);
        }
        if (downArrow != null) {
            downArrow.setActive(canScrollDown);
        }
    }


    //-- rendering control
    public final void setVisible(boolean flag) {
        if (flag) {
            if (!visible) {
                dirty = true;
                GameCanvas.needsRepaint = true;
                visible = true;
            }
        } else if (visible) {
            requestRedraw((byte) 40);
            visible = false;
            return;
        }
    }

    /**
     * Ticker mode is kept only when the text is wider than the box; it finds the longest start of
     * the text that fits together with "..." and stores that as ellipsisText. Line mode is kept
     * only when the lines overflow. Either way the manual scroll keys are swapped for the
     * animation key 73.
     */
    public final void setScrollMode(byte mode) {
        switch (mode) {
            case 0: // ticker: shorten the text with "..."
                if (Engine.textWidth(itemText, boxFontId) > bounds.width) {
                    scrollDir = 1;
                    scrollIndex = 0;
                    scrollEnd = 1;
                    for (; (scrollEnd < itemText.length - 1) && (bounds.width
                            > (Engine.textWidth(Engine.sliceBytes(itemText, scrollIndex, scrollEnd + 1), boxFontId)
                                    + Engine.textWidth(Engine.stringToBytes("..."), boxFontId))); scrollEnd++) {
                    }
                    ellipsisText = Engine.concatBytes(Engine.sliceBytes(itemText, scrollIndex, scrollEnd), Engine.stringToBytes("..."));
                } else {
                    scrollMode = -1;
                    return;
                }
                break;
            case 1: //-- check if the box is too small to show the whole text body
                if (bounds.height >= Engine.fontHeight(boxFontId) * getLineCount()) {
                    scrollMode = -1;
                    return;
                }

                break;

            default:
                break;

        }
        scrollMode = mode;
        animating = false;
        unregisterKey((byte) 12);
        unregisterKey((byte) 13);
        registerKey((byte) 73);
    }

    /**
     * One shared timer index in Engine serves all animated boxes: any running one is stopped
     * before a new repeating timer is made, 500 ms per ticker step or 2000 ms per line. Without a
     * scroll mode the shared timer is stopped only when no widget listens for key 73.
     */
    public final void updateAnimation() {
        if (scrollMode == -1) {
            if (Engine.targetIndex != -1 && Engine.listenerCounts[73] == 0) {
                Engine.stopTimer(Engine.targetIndex);
            }
            return;
        }
        animating = true;
        if (Engine.targetIndex != -1) {
            Engine.stopTimer(Engine.targetIndex);
        }
        switch (scrollMode) {
            case 0:
                Engine.targetIndex = Engine.allocateTimer(500, 73, true);
                break;

            case 1:
                Engine.targetIndex = Engine.allocateTimer(2000, 73, true);
                break;

        }

        Engine.releaseTimer(Engine.targetIndex);
    }

    /**
     * Sets both labels and their event codes and repaints the bar.
     */
    public final void setSoftKeys(int leftId, byte leftEvent, int leftOffset, byte fireEvent, int rightId, byte rightEvent) {
        leftLabelId = leftId;
        this.leftEvent = leftEvent;
        leftLabelOffset = leftOffset;
        this.fireEvent = fireEvent;
        rightLabelId = rightId;
        this.rightEvent = rightEvent;
        requestRedraw((byte) 40);
    }

    /**
     * Pushes the current label set; a ninth save is ignored.
     */
    public final void saveSoftKeys() {
        if (savedLabels == null) {
            savedLabels = new int[8][];
            savedLabelCount = 0;
        }
        if (savedLabelCount >= 8) {
            return;
        }
        savedLabels[savedLabelCount] = new int[6];
        savedLabels[savedLabelCount][0] = leftLabelId;
        savedLabels[savedLabelCount][1] = leftEvent;
        savedLabels[savedLabelCount][2] = leftLabelOffset;
        savedLabels[savedLabelCount][3] = fireEvent;
        savedLabels[savedLabelCount][4] = rightLabelId;
        savedLabels[savedLabelCount][5] = rightEvent;
        savedLabelCount++;
    }

    /**
     * Pops the most recent saved set and repaints; an empty stack leaves the labels unchanged.
     */
    public final void restoreSoftKeys() {
        if (savedLabels == null || savedLabelCount - 1 < 0) {
            return;
        }

        savedLabelCount--;
        leftLabelId = savedLabels[savedLabelCount][0];
        leftEvent = (byte) savedLabels[savedLabelCount][1];
        leftLabelOffset = savedLabels[savedLabelCount][2];
        fireEvent = (byte) savedLabels[savedLabelCount][3];
        rightLabelId = savedLabels[savedLabelCount][4];
        rightEvent = (byte) savedLabels[savedLabelCount][5];
        savedLabels[savedLabelCount] = null;
        requestRedraw((byte) 40);
    }

    public final void setLabelsEnabled(boolean flag) {
        labelsEnabled = flag;
        requestRedraw((byte) 40);
    }

    /**
     * Resolves an icon id through Engine into an image set and cell, using the palette variant's
     * set when the variant is above 0; size comes from the cell, or from the whole image when the
     * index is -1, and is updated only when set or index change. Any change turns clipping off;
     * returns whether anything changed.
     */
    public final boolean setImageCell(int x, int y, int iconId, byte drawMode) {
        short setId;
        short index;
        // This local hides the field of the same name, so the field is read and written through
        // this.imageFrame below.
        byte imageFrame = 0;

        boolean changed = false;
        if (iconId == -1) {
            setId = -1; //empty
            index = -1;
        } else {
            setId = (short) Engine.getImageIndex(iconId);  //image set
            index = (short) Engine.getFrameIndex(iconId);  //cell index in set
            if ((imageFrame = (byte) Engine.getPaletteVariant(iconId)) > 0) {
                //get id by frame number
                setId = (short) Engine.paletteVariants[setId][imageFrame];
            }
        }

        if (bounds.x != x || bounds.y != y) {
            bounds.x = x;
            bounds.y = y;
            changed = true;
        }
        if (setId != imageSetId || index != imageIndex || imageMode != drawMode || this.imageFrame != imageFrame) {
            changed = true;
            clearImage();
            if (setId != imageSetId || index != imageIndex) {
                imageSetId = setId;
                imageIndex = index;
                if (imageIndex == -1) {
                    bounds.width = imageSetId != -1 ? Engine.getImageWidth(imageSetId) : 0;
                    bounds.height = imageSetId != -1 ? Engine.getImageHeight(imageSetId) : 0;
                } else {
                    bounds.width = Engine.getWidthAt(imageSetId, imageIndex);
                    bounds.height = Engine.getHeightAt(imageSetId, imageIndex);
                }
            }
            image = Engine.getImage(imageSetId);
            imageMode = drawMode;
            this.imageFrame = imageFrame;
        }
        if (changed) {
            clipEnabled = false;
            clipBounds = null;
        }

        return changed;
    }

    /**
     * Same mode does nothing; otherwise it marks the widget dirty and queues a redraw.
     */
    public final void setImageMode(byte imageMode) {
        if (this.imageMode == imageMode) {
            return;
        }

        this.imageMode = imageMode;
        dirty = true;
        requestRedraw((byte) 40);
    }


    /**
     * Drops only the Image reference; set id and index stay for setImageCell to compare against.
     */
    private final void clearImage() {
        image = null;
    }
}
