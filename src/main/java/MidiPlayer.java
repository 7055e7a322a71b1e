/*
 * Plays MIDI resources one at a time through a single shared MMAPI Player, all held in static
 * state. play records the requested and current id and loop count, tears down the previous player
 * through stop, and builds a new player from the bytes of resource group 1. With volume index 0 or
 * the canvas hidden, play only records the request. The constructor just publishes the instance
 * that is registered as the player listener, and that listener ignores all events.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/** Handles MIDI playback */
public final class MidiPlayer implements PlayerListener {

    public static final void initVolumeLevels()
    {
        // Index 0 is silent, because play only records the request when volumeIndex is 0; the
        // static default index 1 selects level 70.
        volumeLevels = (new int[] {
            0, 70
        });
    }

    public static final void playKeyTone()
    {
        try {
            Manager.playTone(50, 50, 20);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static final synchronized void play(int midiId, int loops)
    {
        if(disabled)
            return;
        if(volumeIndex == 0) {
            currentId = requestedId = midiId;
            currentLoops = requestedLoops = loops;
            
            return;
        }
        if(midiId < 0) {
            requestedId = midiId;
            requestedLoops = loops;
            stop();
            return;
        }
        // Asking again for the song that is already playing leaves it running instead of
        // restarting it.
        if(midiId == requestedId && player != null && player.getState() == Player.STARTED)
            return;
        try {
            stop();
            currentId = midiId;
            currentLoops = loops;
            if(GameCanvas.hidden)
                return;
            player = Manager.createPlayer(new ByteArrayInputStream(Engine.getResourceEntry((byte) 1, midiId)), "audio/midi");
            player.realize();
            VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
            // A player that reports itself muted stays realized but unstarted, and requestedId is
            // not updated, so a later call for the same id tries again.
            if(volumeControl.isMuted())
                return;
            player.prefetch();
            player.addPlayerListener(instance);
            // A loops value of 0 keeps the player's default loop count, and -1 loops without end.
            if(loops != 0)
                player.setLoopCount(loops);
            volumeControl.setLevel(volumeLevels[volumeIndex]);
            player.start();
            requestedId = midiId;
            requestedLoops = loops;
        } catch(Exception e) { }
        
        // Endless loops set Engine.musicRetryPending both after a successful start and after a
        // caught failure; stop clears the flag again.
        if(loops == -1)
            Engine.musicRetryPending = true;
    }

    public static final synchronized void stop()
    {
        if(currentId == -1)
            return;
        Engine.musicRetryPending = false;
        try {
            if(player != null) {
                if(player.getState() == Player.STARTED)
                    player.stop();
                player.deallocate();
                player.close();
                player = null;
            }
        } catch(Exception _ex) { }
        // A song looping without end keeps its currentId after stopping, so currentId still names
        // it.
        if(currentLoops != -1)
            currentId = -1;
    }

    public static final boolean isPlaying()
    {
        return player != null && player.getState() == Player.STARTED;
    }

    public final void playerUpdate(Player player1, String event, Object obj)
    {
    }

    public MidiPlayer(boolean useJ2me)
    {
        instance = this;
    }

    
    public static MidiPlayer instance;
    public static Player player;
    public static int currentId;
    public static int currentLoops;
    public static int requestedId;
    public static int requestedLoops;
    public static int volumeLevels[];
    public static int volumeIndex;
    public static boolean disabled;

    static {
        player = null;
        currentId = -1;
        currentLoops = 0;
        requestedId = -1;
        requestedLoops = 0;
        volumeIndex = 1;
        disabled = false;
    }
}
