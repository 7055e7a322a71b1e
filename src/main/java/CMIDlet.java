/*
 * Connects the MIDlet lifecycle to the game. The constructor creates the canvas and engine
 * singletons and starts the engine on its own thread. The callbacks then record the lifecycle in
 * the static state field: 0 running, 1 paused and 2 destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * CMIDlet - Java Midlet class to start the midlet using the game Canvas
 */
public class CMIDlet extends MIDlet {

    public CMIDlet()
    {
        state = -1;
        instance = this;
        canvas = GameCanvas.getInstance();
        game = Engine.getInstance();
        (new Thread(game)).start();
    }

    public final void startApp()
    {
        state = 0;
        Display.getDisplay(this).setCurrent(canvas);
        canvas.setFullScreenMode(true);
    }

    public final void pauseApp()
    {
        state = 1;
    }

    public final void destroyApp(boolean unconditional)
    {
        // Music stops and applyState gets the engine's current state before the record store
        // closes; notifyDestroyed comes last.
        state = 2;
        MidiPlayer.stop();
        game.applyState(game.state);
        Engine.closeRecordStore();
        notifyDestroyed();
    }

    public static CMIDlet instance;
    public static int state;
    public static GameCanvas canvas;
    public static Engine game;
}
