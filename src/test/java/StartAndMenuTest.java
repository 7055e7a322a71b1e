import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Start-up, main menu and Exit, played through the canvas as MicroEmulator runs it. */
public class StartAndMenuTest {

    /**
     * Text ids of the five main menu entries, top to bottom.
     */
    private static final int[] MENU = {171, 161, 152, 143, 145};

    // Guards the whole path: logo and loading, sound question, title, main menu, Exit -> No / Yes, saved sound mode.
    @Test
    public void startMenuAndExit() throws Exception {
        // Needs an empty record store: the preset checked below is the first-start one.
        Phone.start();
        // the sound question, preset to sound on on a first start; left chooses off
        assertTrue(sound(1).visible);
        assertFalse(sound(0).visible);
        Phone.press(Phone.LEFT);
        assertTrue(sound(0).visible);
        assertFalse(sound(1).visible);
        Phone.press(Phone.FIRE);
        Phone.waitState(8);
        Phone.waitState(9); // the title moves on by itself

        for (int i = 0; i < MENU.length; i++) {
            assertEquals(Phone.text(MENU[i]), Phone.text(4, i));
        }
        assertEquals(169, GameCanvas.softKeyBar.leftLabelId);
        assertChosen(0);
        Phone.press(Phone.DOWN);
        assertChosen(1);
        // From entry 1, up once reaches Play and once more wraps to Exit, entry 4.
        Phone.press(Phone.UP, 2); // up from Play wraps round to Exit
        assertChosen(4);

        Phone.press(Phone.FIRE);
        Phone.waitState(4);
        assertEquals(Phone.text(146), Phone.text(8, 0));
        assertEquals(158, GameCanvas.softKeyBar.leftLabelId);
        assertEquals(159, GameCanvas.softKeyBar.rightLabelId);
        Phone.press(Phone.RIGHT_SOFT); // No
        Phone.waitState(9);
        assertEquals(169, GameCanvas.softKeyBar.leftLabelId);
        // Back on the main menu the right label is cleared to -1.
        assertEquals(-1, GameCanvas.softKeyBar.rightLabelId);
        assertChosen(4);

        Phone.press(Phone.LEFT_SOFT); // the left soft key opens the entry too
        Phone.waitState(4);
        Phone.press(Phone.LEFT_SOFT); // Yes
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 s for CMIDlet.state 2, checked right after.
        while (CMIDlet.state != 2 && System.currentTimeMillis() < end) {
            Phone.sleep(20);
        }
        assertEquals("MIDlet closed", 2, CMIDlet.state);
        RecordStore store = RecordStore.openRecordStore("AMAOfficeDares", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // The sound mode byte follows the solved-word flags: index 1 + solvedWords.length.
        assertEquals("sound mode saved: off", 0, record[1 + Engine.solvedWords.length]);
    }

    /** Layout 11: image 0 sound off chosen, image 1 sound on chosen. */
    private static UiWidget sound(int i) {
        return GameCanvas.getLayerSprite(11, i);
    }

    /** The chosen entry is drawn in font 1, the others in font 0. */
    private static void assertChosen(int entry) {
        for (int i = 0; i < MENU.length; i++) {
            assertEquals("entry " + i, i == entry ? 1 : 0, GameCanvas.getLayerSprite(4, i).boxFontId);
        }
    }
}
