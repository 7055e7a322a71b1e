import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Help, About, Options and the in-game menu; each test starts and ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    /**
     * The tests run in name order on one running MIDlet, so each must leave the main menu for the
     * next.
     */
    @BeforeClass
    public static void toMainMenu() {
        Phone.start();
        // FIRE keeps the preset answer, so sound stays on for the Options test.
        Phone.press(Phone.FIRE); // keep sound on
        Phone.waitState(9);
    }

    // Guards Help: the three texts joined, scrolling with its arrows, right soft back to the menu.
    @Test
    public void test1Help() {
        open(2, 10);
        assertEquals(Phone.text(152), text(7, 0));
        // The three help texts are joined in the order 133, 135, 134, with a blank line between
        // them.
        assertEquals(Phone.text(133) + "\n\n" + Phone.text(135) + "\n\n" + Phone.text(134), text(7, 1));
        assertArrows(false, true);
        Phone.press(Phone.DOWN);
        assertArrows(true, true);
        // 40 presses is taken as more than the help text's scroll range, so the down arrow must be
        // gone.
        Phone.press(Phone.DOWN, 40);
        assertArrows(true, false);
        Phone.press(Phone.UP, 40);
        assertArrows(false, true);
        back(9);
        // Left label 169 marks the main menu again.
        assertEquals(169, GameCanvas.softKeyBar.leftLabelId);
    }

    // Guards About: text 142 with '|' replaced by the jad's MIDlet-Version.
    @Test
    public void test2About() throws Exception {
        open(3, 10);
        String version = null;
        for (String line : Files.readAllLines(Paths.get("target/office-dares.jad"))) {
            if (line.startsWith("MIDlet-Version:")) {
                // 15 is the length of "MIDlet-Version:"; a later such line overrides an earlier
                // one.
                version = line.substring(15).trim();
            }
        }
        // If the jad has no version line, version is null and replace throws.
        assertEquals(Phone.text(142).replace("|", version), text(7, 1));
        back(9);
    }

    // Guards Options > Sound: left/right switch, OK keeps it as the sound mode, back undoes a change.
    @Test
    public void test3OptionsSound() {
        open(1, 12);
        assertEquals(Phone.text(170), Phone.text(6, 0));
        Phone.press(Phone.FIRE);
        Phone.waitState(13);
        Phone.press(Phone.LEFT);
        // Save shows only while the choice differs from the stored setting; after OK the label is
        // cleared to -1.
        assertEquals(177, GameCanvas.softKeyBar.leftLabelId); // Save shows once it differs
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, Engine.soundSetting);
        assertEquals(-1, GameCanvas.softKeyBar.leftLabelId);
        Phone.press(Phone.RIGHT);
        // RIGHT changes the sound at once through volumeIndex without touching soundSetting; back
        // restores volumeIndex.
        assertEquals(1, MidiPlayer.volumeIndex);
        back(12);
        assertEquals(0, MidiPlayer.volumeIndex);
        assertEquals(0, Engine.soundSetting);
        back(9);
    }

    // Guards Options > Reset progress: No keeps it; Yes clears it, shows text 136 for 2 s and saves the cleared state.
    @Test
    public void test4ResetProgress() throws Exception {
        // Progress is set in the engine fields rather than played, so the reset has something to
        // clear.
        Engine.nextSentence = 5; // progress made before
        Engine.solvedWords[3] = 1;
        open(1, 12);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(4);
        assertEquals(Phone.text(167), Phone.text(8, 0));
        // No returns to Options with nextSentence untouched, and the marker stays on Reset
        // progress.
        back(12);
        assertEquals(5, Engine.nextSentence);
        Phone.press(Phone.FIRE);
        Phone.waitState(4);
        Phone.press(Phone.LEFT_SOFT); // Yes
        assertEquals(Phone.text(136), Phone.text(8, 0));
        // Reset puts nextSentence back to 1, not 0.
        assertEquals(1, Engine.nextSentence);
        assertEquals(0, Engine.solvedWords[3]);
        long shown = System.currentTimeMillis();
        Phone.waitState(12); // no key: it closes by itself
        // press() already spent 250 ms of the 2 s before shown was taken, so the bound sits well
        // under 2000 ms.
        assertTrue(System.currentTimeMillis() - shown > 1200);
        assertEquals(169, GameCanvas.softKeyBar.leftLabelId);
        byte[] record = Engine.recordStore.getRecord(1);
        assertEquals(1, record[0]);
        // Record byte 0 holds nextSentence and byte 1 + i holds solvedWords[i].
        assertEquals(0, record[1 + 3]);
        back(9);
    }

    // Guards the in-game menu ('*' in the sentence puzzle): continue, sound over the game, quit -> No / Yes.
    @Test
    public void test5InGameMenu() throws Exception {
        open(0, 11);
        // The Play menu keeps its marker between visits; from entry 2, (1 - 2 + 3) % 3 = 2 presses
        // down wrap through entry 0 to 1.
        Phone.press(Phone.DOWN, (1 - Engine.menuSelection + 3) % 3); // Sentences
        Phone.press(Phone.FIRE);
        Phone.waitState(10);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(14);
        // Taken before the menu opens, to show Continue leaves the puzzle's tiles as they were.
        int tiles = GameCanvas.overlayCount;
        // Key code 42 is the '*' key.
        Phone.press(42);
        Phone.waitState(5);
        assertEquals(Phone.text(164) + Phone.text(170) + Phone.text(165), text(9, 0) + text(9, 1) + text(9, 2));
        Phone.press(Phone.FIRE); // Continue
        Phone.waitState(14);
        assertGame(tiles);

        Phone.press(42);
        Phone.waitState(5);
        Phone.press(Phone.DOWN); // Sound
        Phone.press(Phone.FIRE);
        Phone.waitState(4);
        // Layout 11, the sound chooser, is shown over the game and gone after back.
        assertTrue(Engine.findChannel(11) >= 0);
        back(5);
        assertTrue(Engine.findChannel(11) < 0);
        assertEquals(169, GameCanvas.softKeyBar.leftLabelId);

        Phone.press(Phone.DOWN); // Quit
        Phone.press(Phone.FIRE);
        Phone.waitState(4);
        assertEquals(Phone.text(176), Phone.text(8, 0));
        back(5);
        // From Quit, two presses up reach Continue.
        Phone.press(Phone.UP, 2); // Continue
        Phone.press(Phone.FIRE);
        Phone.waitState(14);
        assertGame(tiles);

        Phone.press(42);
        Phone.waitState(5);
        Phone.press(Phone.UP); // Quit
        Phone.press(Phone.FIRE);
        Phone.waitState(4);
        // Set just before Yes, so record byte 0 shows that quitting saves the current progress.
        Engine.nextSentence = 9; // progress made in the game
        Phone.press(Phone.LEFT_SOFT); // Yes
        Phone.waitState(11);
        assertEquals(9, Engine.recordStore.getRecord(1)[0]);
        assertEquals(0, GameCanvas.overlayCount);
        back(9);
    }

    /** Moves the main menu's marker to the entry, opens it and waits for the state. */
    private static void open(int entry, int state) {
        // Adding 5 keeps the count non-negative: from entry 3 to entry 1 is (1 - 3 + 5) % 5 = 3
        // presses, wrapping through Exit and Play.
        Phone.press(Phone.DOWN, (entry - Engine.menuSelection + 5) % 5);
        Phone.press(Phone.FIRE);
        Phone.waitState(state);
    }

    private static void back(int state) {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(state);
    }

    /** The i-th text box of a layout (widget kind 5), registered or not. */
    private static String text(int layout, int i) {
        return new String(GameCanvas.findSprite(Engine.findChannel(layout), 5, i).itemText);
    }

    /** Layout 7's images 0 and 1: the arrows of the scrolled text. */
    private static void assertArrows(boolean up, boolean down) {
        int ch = Engine.findChannel(7);
        assertEquals("up arrow", up, GameCanvas.findSprite(ch, 3, 0).visible);
        assertEquals("down arrow", down, GameCanvas.findSprite(ch, 3, 1).visible);
    }

    private static void assertGame(int tiles) {
        assertEquals(169, GameCanvas.softKeyBar.leftLabelId);
        assertEquals(154, GameCanvas.softKeyBar.rightLabelId);
        assertEquals(tiles, GameCanvas.overlayCount);
        // No channel for layout 9 means the in-game menu is closed.
        assertFalse(Engine.findChannel(9) >= 0);
    }
}
