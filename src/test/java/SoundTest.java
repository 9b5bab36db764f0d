/*
 * Reads the sound player's playing slot, where -1 means silence. When a player object exists, it
 * also checks that its Clip is running. The tests cover the title music with sound on, its stop
 * and restart when the screen is covered, and silence with sound off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.sound.sampled.Clip;

import org.junit.After;
import org.junit.Test;

/**
 * Music and jingles, played through MenuBar when sound is on.
 */
public class SoundTest
{
    private Phone phone;

    @After
    public void close() throws Exception {
        phone.close();
    }

    /**
     * The slot that MenuBar plays, after checking that its sound really runs.
     */
    private int playing() throws Exception {
        // player may be null, in which case only the slot is checked.
        Object soundPlayer = phone.get("soundPlayer");
        Object player = Phone.get(soundPlayer, "player");
        if (player != null) {
            assertTrue(((Clip) Phone.get(player, "clip")).isRunning());
        }
        return ((Integer) Phone.get(soundPlayer, "playing")).intValue();
    }

    @Test
    public void withSoundOnTheTitlePlaysItsMusicUntilTheNextScreen() throws Exception {
        phone = Phone.start(true);
        phone.waitFor("currentState", 1);
        // OK turns sound on, and the title plays slot 0.
        phone.press(Phone.OK);
        phone.waitFor("currentState", 2);
        assertEquals(0, playing());
        // Covering the screen stops the music, and showing it again restarts slot 0.
        phone.hide(true);
        Thread.sleep(200);
        assertEquals(-1, playing());
        phone.hide(false);
        Thread.sleep(200);
        assertEquals(0, playing());
        phone.press(Phone.OK);
        // Leaving the title for the main menu stops its music.
        phone.waitFor("currentState", 3);
        assertEquals(-1, playing());
    }

    @Test
    public void withSoundOffNothingPlays() throws Exception {
        // toMainMenu with false answers the sound question with BACK, so neither the menu nor play
        // makes a sound.
        phone = Phone.toMainMenu(true, false);
        assertEquals(-1, playing());
        phone.play(1, 1);
        assertEquals(-1, playing());
    }
}
