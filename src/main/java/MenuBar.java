import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sound player. Each slot holds a sound, /res/id.wav, and how many times it plays (-1
 * repeats it until it is stopped). One sound plays at a time.
 */
public class MenuBar
{
    private int[] sounds;
    private int[] loopCounts;
    /**
     * This starts false: nothing plays until setEnabled(true).
     */
    private boolean enabled;
    private Player player;
    /**
     * The slot now playing, or -1.
     */
    private int playing = -1;

    /**
     * slots sounds, all empty; game is not used.
     */
    public MenuBar(MainGame game, int slots) {
        sounds = new int[slots];
        loopCounts = new int[slots];
    }

    /**
     * flags is not used.
     */
    public void setSound(int slot, int resourceId, int loopCount, int flags) {
        sounds[slot] = resourceId;
        loopCounts[slot] = loopCount;
    }

    /**
     * false stops what plays, as stop does, and lets nothing play until it is true again.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            stop();
        }
    }

    /**
     * Stops what plays and plays slot.
     */
    public void play(int slot) {
        // Stopping first keeps at most one player.
        stop();
        if (!enabled) {
            return;
        }
        try {
            InputStream in = getClass().getResourceAsStream("/res/" + sounds[slot] + ".wav");
            player = Manager.createPlayer(in, "audio/x-wav");
            // playing is set right after player, so a throw in setLoopCount or start reaches stop
            // with a valid slot to index.
            playing = slot;
            player.setLoopCount(loopCounts[slot]);
            player.start();
        } catch (Exception e) {
            // No sound on this device: the game goes on silent.
            stop();
        }
    }

    /**
     * Stops what plays. A sound that plays once is short and is left to end by itself: javax.sound
     * takes two seconds to close one that is cut off, and the game would stand still meanwhile.
     */
    public void stop() {
        // && reads loopCounts[playing] only while player is set, and then playing is a slot, never
        // -1.
        if (player != null && loopCounts[playing] != 1) {
            player.close();
        }
        player = null;
        playing = -1;
    }
}
