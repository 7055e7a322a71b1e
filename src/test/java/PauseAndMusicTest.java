import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pause and resume, as the phone hides and shows the game, and the music against the sound setting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseAndMusicTest {

    /**
     * Both tests share one MIDlet in name order; b_ starts on the main menu a_ ends on.
     */
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    // hidden: the title's timers are held and nothing moves on; shown again: the pause screen,
    // and after OK the title goes on from where it was and moves on to the main menu by itself
    @Test
    public void a_pauseHoldsTimersAndResumeGoesBack() {
        Phone.press(Phone.FIRE);
        Phone.waitState(8);
        CMIDlet.canvas.hideNotify();
        // One bit per timer: 5 timers give 0b11111 = 31.
        int all = (1 << Engine.timerCount) - 1;
        assertEquals(all, Engine.getHeldMask());
        // Five seconds is enough for the title to move on if its timers kept running.
        Phone.sleep(5000);
        assertEquals(8, Phone.state());
        CMIDlet.canvas.showNotify();
        Phone.waitState(6);
        assertEquals(Phone.text(168), Phone.text(8, 0));
        Phone.press(Phone.FIRE);
        Phone.waitState(8);
        assertTrue(Engine.getHeldMask() != all);
        // The title moving on by itself shows its timers run again after OK.
        Phone.waitState(9);
    }

    // the main menu's track plays with sound on; switched off in Options it stops and stays
    // off on entering a screen with music; switched on again it plays there
    @Test
    public void b_soundSettingDecidesTheMusic() {
        Phone.waitState(9);
        assertTrue(MidiPlayer.isPlaying());
        assertEquals(0, MidiPlayer.currentId);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(12);
        setSound(Phone.LEFT);
        assertEquals(0, Engine.soundSetting);
        assertFalse(MidiPlayer.isPlaying());
        // Switching off releases the player rather than pausing it.
        assertTrue(MidiPlayer.player == null);
        setSound(Phone.RIGHT);
        assertEquals(1, Engine.soundSetting);
        assertTrue(MidiPlayer.isPlaying());
    }

    // Options > Sound, switch it with the key, keep it with OK, back to Options
    private static void setSound(int key) {
        Phone.press(Phone.FIRE);
        Phone.waitState(13);
        // The Sound screen plays no music of its own, even with sound on.
        assertFalse(MidiPlayer.isPlaying());
        Phone.press(key);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(12);
    }
}
