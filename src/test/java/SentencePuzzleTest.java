import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The sentence puzzle (Play, Sentences). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SentencePuzzleTest {

    /**
     * Name order matters: each test goes on from the screen the one before leaves.
     */
    @BeforeClass
    public static void startGame() {
        Phone.startToMenu();
    }

    // Guards the job: sentence 1 is swapped into order, shown, progress 2 saved, OK brings sentence 2.
    @Test
    public void playsOneSentenceAndSavesProgress() throws Exception {
        Phone.press(Phone.FIRE);          // Play
        Phone.waitState(11);
        Phone.press(Phone.DOWN);          // Sentences
        Phone.press(Phone.FIRE);
        Phone.waitState(10);
        Phone.press(Phone.LEFT_SOFT);     // intro read: start
        Phone.waitState(14);
        Engine g = CMIDlet.game;
        // Cloned before any key press, so the targets hold the order as first dealt.
        byte[] want = g.movableWords.clone();
        byte[] order = g.wordOrder.clone();
        assertFalse(Arrays.equals(want, order));
        // ISO-8859-1 maps each byte to one char, so each word index becomes one piece for
        // swapIntoOrder.
        Phone.swapIntoOrder(new String(order, StandardCharsets.ISO_8859_1), new String(want, StandardCharsets.ISO_8859_1));
        assertEquals(Phone.text(1), Phone.text(13, 1));   // the banner shows the sentence
        // Solving sentence 1 saves progress 2 in record byte 0.
        assertEquals(2, RecordStore.openRecordStore("AMAOfficeDares", false).getRecord(1)[0]);
        Phone.press(Phone.LEFT_SOFT);     // OK: the next sentence
        Phone.waitState(14);
        String[] next = new String[g.wordTiles.length];
        for (int i = 0; i < next.length; i++) {
            next[i] = new String(g.wordTiles[i].itemText);
        }
        // The tiles come shuffled, so the words are compared sorted.
        assertEquals(sorted(Phone.text(2).split(" ")), sorted(next));
    }

    // Guards the pick: a word picked before quitting is not still picked in the reopened puzzle.
    @Test
    public void reopenedPuzzleStartsWithNoPick() {
        Phone.waitState(14);
        Phone.press(Phone.FIRE);          // pick the first movable word
        // Quitting while a word is still picked.
        Phone.press(Phone.RIGHT_SOFT);    // quit? yes
        Phone.waitState(4);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(11);
        Phone.press(Phone.FIRE);          // Sentences again
        Phone.waitState(10);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(14);
        Phone.press(Phone.FIRE);          // must pick, not put back
        Engine g = CMIDlet.game;
        // dragSource 0 shows this press picked the first movable word instead of dropping one held
        // from before.
        assertEquals(0, g.dragSource);
        assertEquals(2, g.wordTiles[g.movableWords[0]].boxFontId);
    }

    // Guards the word rules: split at spaces; movable = not first, 4+ letters before . , ( or after '.
    @Test
    public void wordRules() {
        Engine g = CMIDlet.game;
        byte[][] w = g.splitWords("You can't stop rock'n'roll music, really.".getBytes());
        // Indices 0 to 5: "You" is first and "can't" has 3 letters before the quote; "stop",
        // "rock'n'roll", "music," and "really." have 4 or more.
        assertArrayEquals(new byte[] {2, 3, 4, 5}, g.filterSelectable(w));
        for (int id = 1; id <= 34; id++) {   // each sentence splits back and can be shuffled
            byte[][] s = g.splitWords(Engine.loadText(id));
            assertEquals(Phone.text(id), words(s));
            // Texts 1 to 34 are the sentences; each needs at least two movable words to be
            // shuffled.
            assertTrue("sentence " + id, g.filterSelectable(s).length >= 2);
        }
    }

    private static String words(byte[][] w) {
        String[] s = new String[w.length];
        for (int i = 0; i < w.length; i++) {
            s[i] = new String(w[i]);
        }
        return String.join(" ", s);
    }

    private static String sorted(String[] w) {
        Arrays.sort(w);
        return Arrays.toString(w);
    }
}
