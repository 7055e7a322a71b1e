import org.microemu.app.Headless;

/**
 * Test helper: runs the game in MicroEmulator's headless host, in this JVM, and plays it
 * through the canvas's own key handlers. Each test class gets a fresh JVM (see pom.xml).
 */
final class Phone {

    /**
     * Key codes the canvas gets for the arrows, fire and soft keys; digit and '*' keys use their
     * character codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Phone() {
    }

    /** Starts the MIDlet and waits for the sound question that follows loading. */
    static void start() {
        Thread host = new Thread(new Runnable() {
            public void run() {
                // Record stores live in memory, so each JVM starts with no saved data; the system
                // class loader puts the MIDlet's classes in the loader the tests read statics
                // from.
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                        "CMIDlet", "--propertiesjad", "target/office-dares.jad"});
            }
        });
        // A daemon, so the emulator thread never keeps the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        waitState(13);
    }

    /** Starts the MIDlet, keeps the preset sound choice and skips the title to the main menu. */
    static void startToMenu() {
        start();
        press(FIRE);
        waitState(8);
        press(FIRE);
        waitState(9);
    }

    static int state() {
        // -1 until CMIDlet.game exists, so waiting can begin before the MIDlet has created it.
        return CMIDlet.game == null ? -1 : CMIDlet.game.state;
    }

    /** Waits until the engine has entered the state and gone idle in it. */
    static void waitState(int expected) {
        long end = System.currentTimeMillis() + 20000;
        // The state alone isn't enough: input must also be unblocked and flag 45 clear.
        while (state() != expected || GameCanvas.inputBlocked || Engine.isFlagSet(45)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + ", expected " + expected);
            }
            sleep(20);
        }
        sleep(200);
    }

    /** One key press and release, then time for the engine to handle it. */
    static void press(int keyCode) {
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for input to unblock, then sends the key anyway.
        while (GameCanvas.inputBlocked && System.currentTimeMillis() < end) {
            sleep(20);
        }
        CMIDlet.canvas.keyPressed(keyCode);
        CMIDlet.canvas.keyReleased(keyCode);
        // Every press costs at least 250 ms, so press(key, n) takes n × 250 ms or more.
        sleep(250);
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Puts a puzzle's pieces from the shown order into the wanted one by keys: move, pick, move, swap. */
    static void swapIntoOrder(String shown, String wanted) {
        char[] order = shown.toCharArray();
        for (int k = 0; k < order.length; k++) {
            int j = k;
            // wanted must hold the same pieces as shown; a missing piece runs j past the end and
            // throws.
            while (order[j] != wanted.charAt(k)) {
                j++;
            }
            if (j != k) {
                moveTo(k);
                press(FIRE);  // pick
                moveTo(j);
                press(FIRE);  // swap
                // Mirrors the swap, so later positions are searched in the order now on screen.
                order[j] = order[k];
                order[k] = wanted.charAt(k);
            }
        }
    }

    private static void moveTo(int pos) {
        // pos must be a position the cursor can reach, or this loop never ends.
        while (CMIDlet.game.tileCursor != pos) {
            press(CMIDlet.game.tileCursor < pos ? RIGHT : LEFT);
        }
    }

    /** The text of the i-th registered widget of a layout, as the player reads it. */
    static String text(int layout, int i) {
        return new String(GameCanvas.getLayerSprite(layout, i).itemText);
    }

    static String text(int id) {
        return Engine.bytesToString(Engine.loadText(id));
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
