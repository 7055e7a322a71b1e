import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Party dares: players, rounds of dares, scoring, ranking and the result. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartyDaresTest {

    /**
     * The tests run in name order: a_ plays a whole game, then b_ and c_ set the player arrays
     * directly.
     */
    @BeforeClass
    public static void startGame() {
        Phone.startToMenu();
    }

    // a two-player game from the main menu to its result: names, dares, forfeit, scores, ranking, result
    @Test
    public void a_twoPlayerGameToResult() {
        Phone.press(Phone.FIRE); // Play
        Phone.waitState(11);
        Phone.press(Phone.FIRE); // Party dares: the intro
        Phone.waitState(10);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(18);
        Phone.press(Phone.FIRE); // 2 players
        Phone.waitState(19);
        Phone.press(Phone.FIRE);
        Phone.waitState(20);
        UiWidget firstField = Engine.nameField;
        Phone.press('2', 2); // A, then B on the second press
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(19);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(20);
        // the first name field must let go of its timers, or its key events reach this one
        assertEquals(-1, firstField.cursorTimer);
        assertEquals(-1, firstField.keyTimeoutTimer);
        // The second field is empty, so OK must bring the refusal notice, text 153.
        Phone.press(Phone.LEFT_SOFT); // empty name refused
        Phone.waitState(4);
        assertEquals(Phone.text(153), Phone.text(8, 0));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(20);
        // '5' then Delete leaves the field empty, so '8' alone must give "T".
        Phone.press('5');
        Phone.press(Phone.RIGHT_SOFT); // Delete
        Phone.press('8');
        assertEquals("T", new String(Engine.nameField.getText()));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(21);
        assertEquals(2, Engine.playerCount);
        // Pictures start in player order; the ranking reorders them later.
        assertArrayEquals(new int[] {0, 1}, Engine.playerPictures);
        // B: Bold, nailed (20); T: Wild as a forfeit, half done (60 / 2); then both chicken out
        int[][] turns = {{1, 0, 2, 20}, {2, 1, 1, 30}, {0, 0, 0, 20}, {0, 0, 0, 30}, {0, 0, 0, 20}, {0, 0, 0, 30}};
        for (int t = 0; t < turns.length; t++) {
            Phone.press(Phone.DOWN, turns[t][0]);
            Phone.press(Phone.FIRE);
            Phone.waitState(24);
            int dare = Engine.dareText;
            // Dare texts come in bands of 15 from 60: level 0 is 60 to 74, level 1 is 75 to 89,
            // level 2 is 90 to 104.
            assertTrue(dare >= 60 + 15 * turns[t][0] && dare < 75 + 15 * turns[t][0]);
            assertEquals(Phone.text(dare), Phone.text(19, 0));
            if (turns[t][1] == 1) {
                Phone.press(Phone.RIGHT_SOFT); // Forfeit
                Phone.waitState(24);
                // A forfeit brings another dare, so dareText is read again.
                assertEquals(Phone.text(Engine.dareText), Phone.text(19, 0));
            }
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitState(24);
            // Turns alternate, so turn t belongs to player t % 2 + 1.
            assertTrue(Phone.text(19, 0).startsWith("Player " + (t % 2 + 1) + " is done."));
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitState(22);
            if (t == 0) { // the rating hint comes once
                Phone.waitState(4);
                assertEquals(Phone.text(127), Phone.text(8, 0));
                Phone.press(Phone.RIGHT_SOFT);
                Phone.waitState(22);
            }
            Phone.press(Phone.DOWN, turns[t][2]);
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitState(24);
            String name = t % 2 == 0 ? "B" : "T";
            // Chickening out adds nothing, so B's score stays 20 and T's stays 30.
            assertEquals(Phone.text(129) + "\n \n" + name + "\n" + turns[t][3], Phone.text(19, 0));
            Phone.press(Phone.LEFT_SOFT);
            // After the last turn there is no next turn's screen 21 to wait for.
            if (t < turns.length - 1) {
                Phone.waitState(21);
            }
        }
        // The state stays 24 across the change, so waitState alone can't tell the ranking has
        // come; up to 500 × 20 ms = 10 s is allowed.
        for (int i = 0; i < 500 && Engine.findChannel(18) < 0; i++) {
            Phone.sleep(20); // the ranking replaces the last score on screen 24
        }
        Phone.waitState(24);
        String ranking = texts(18);
        assertTrue(ranking, ranking.contains("|1.T|") && ranking.contains("|2.B|"));
        assertArrayEquals(new int[] {1, 0}, Engine.playerPictures); // the pictures follow the players
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(10);
        // Text 130 is the one-winner result, with '~' replaced by the winner's name.
        assertTrue(texts(7).contains("|" + Phone.text(130).replace("~", "T") + "|"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(23);
        assertEquals(Phone.text(108), Phone.text(12, 0));
    }

    // names: empty and already taken are refused, only the players named so far count
    @Test
    public void b_nameCheck() {
        UiWidget saved = Engine.nameField;
        // nameAccepted replaces nameField, so the field is put back afterwards.
        try {
            Engine.playerNames = new byte[][] {"Ann".getBytes(), "Bob".getBytes(), null};
            Engine.playerIndex = 2;
            assertFalse(nameAccepted("Bob"));
            assertFalse(nameAccepted(""));
            // Only a whole match is refused; a prefix of a taken name passes.
            assertTrue(nameAccepted("Bo"));
            // With playerIndex 1 only slot 0 is compared, so "Bob" counts as free.
            Engine.playerIndex = 1;
            Engine.playerNames[1] = null;
            assertTrue(nameAccepted("Bob"));
        } finally {
            Engine.nameField = saved;
        }
    }

    // ranking: highest score first, names and pictures moved along, ties for first share place 1
    @Test
    public void c_ranking() {
        // sortByScore must move names and pictures along with the scores.
        Engine.playerScores = new int[] {10, 40, 20, 40};
        Engine.playerNames = new byte[][] {"a".getBytes(), "b".getBytes(), "c".getBytes(), "d".getBytes()};
        Engine.playerPictures = new int[] {0, 1, 2, 3};
        Engine.sortByScore();
        assertArrayEquals(new int[] {40, 40, 20, 10}, Engine.playerScores);
        // The tie of 40 keeps b before d, their input order.
        assertEquals("bdca", new String(Engine.playerNames[0]) + new String(Engine.playerNames[1])
                + new String(Engine.playerNames[2]) + new String(Engine.playerNames[3]));
        assertArrayEquals(new int[] {1, 3, 2, 0}, Engine.playerPictures);
        int[] places = Engine.rankPlaces(4);
        assertEquals(1, places[0]);
        assertEquals(1, places[1]);
        // Below a shared first place only the order is pinned, not the place numbers.
        assertTrue(places[2] > 1 && places[3] > places[2]);
        assertEquals(2, Engine.winnerCount); // two share first place: result text 131
        Engine.playerScores = new int[] {30, 30, 30};
        Engine.rankPlaces(3);
        assertEquals(3, Engine.winnerCount); // all tied: result text 132
        Engine.playerScores = new int[] {30, 20, 20};
        Engine.rankPlaces(3);
        assertEquals(1, Engine.winnerCount); // one winner: result text 130
    }

    private static boolean nameAccepted(String name) {
        Engine.nameField = UiWidget.createTextField(new Rect(0, 0, 80, 20), (byte) 7, 9, name.getBytes(), 16, true, (byte) 1);
        return CMIDlet.game.isNameAccepted();
    }

    private static String texts(int layout) {
        // Each text is closed by '|' on both sides, so contains("|1.T|") matches a whole entry,
        // not part of one.
        StringBuilder all = new StringBuilder("|");
        int ch = Engine.findChannel(layout);
        for (int i = 0; i < GameCanvas.layerSizes[ch]; i++) {
            UiWidget w = GameCanvas.layerSprites[ch][i];
            // Only active widgets count, so hidden texts left in the layer don't show up.
            if (w != null && w.active && w.itemText != null) {
                all.append(new String(w.itemText)).append('|');
            }
        }
        return all.toString();
    }
}
