import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The anagram puzzle (Play, Anagrams). */
public class AnagramPuzzleTest {

    /**
     * Both tests share one MIDlet; the second test starts on the word list the first one returns
     * to.
     */
    @BeforeClass
    public static void openList() {
        Phone.startToMenu();
        Phone.press(Phone.FIRE);          // Play
        Phone.waitState(11);
        Phone.press(Phone.DOWN, 2);       // Anagrams
        Phone.press(Phone.FIRE);
        Phone.waitState(10);
        Phone.press(Phone.LEFT_SOFT);     // intro read
        Phone.waitState(16);
    }

    // Guards the job: word 0 is swapped into "Printer", saved, and listed and explained as solved.
    @Test
    public void solvesOneWordAndSavesIt() throws Exception {
        // Text 181 + i is word i in its solved spelling, paired with scrambledWords[i].
        String word = Phone.text(181);
        assertEquals(Engine.scrambledWords[0], Phone.text(12, 0));
        Phone.press(Phone.FIRE);
        Phone.waitState(17);
        Phone.swapIntoOrder(Engine.scrambledWords[0], word);
        // Read before the swaps: once word 0 is solved, the banner and its list entry both show
        // this text.
        String explanation = Phone.text(220);
        assertEquals(explanation, Phone.text(13, 1));   // the banner
        // Byte 1 of record 1 is word 0's solved flag; byte 0 holds the sentence progress.
        assertEquals(1, RecordStore.openRecordStore("AMAOfficeDares", false).getRecord(1)[1]);
        Phone.press(Phone.LEFT_SOFT);     // OK: back to the list
        Phone.waitState(16);
        assertEquals(explanation, Phone.text(12, 0));
        Phone.press(Phone.FIRE);          // a solved word shows its explanation
        Phone.waitState(10);
        assertTrue(shown(7, explanation));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(16);
    }

    // Guards the scramble: first letter kept, same letters, never the word itself.
    @Test
    public void scramblesEveryWord() {
        // 39 words, texts 181 to 219.
        for (int i = 0; i < 39; i++) {
            String word = Phone.text(181 + i);
            String label = Engine.scrambledWords[i];
            assertEquals(word.charAt(0), label.charAt(0));
            assertEquals(sorted(word), sorted(label));
            assertNotEquals(word, label);
        }
    }

    private static String sorted(String s) {
        char[] c = s.toCharArray();
        Arrays.sort(c);
        return new String(c);
    }

    /**
     * Null slots are skipped, but inactive widgets count too, unlike PartyDaresTest.texts.
     */
    private static boolean shown(int layout, String s) {
        int ch = Engine.findChannel(layout);
        for (int i = 0; i < GameCanvas.layerSizes[ch]; i++) {
            UiWidget w = GameCanvas.layerSprites[ch][i];
            if (w != null && w.itemText != null && s.equals(new String(w.itemText))) {
                return true;
            }
        }
        return false;
    }
}
