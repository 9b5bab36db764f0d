/*
 * Walks the screens outside the two games with Phone, which presses keys on a headless emulator
 * and reads the game's fields by name. Each test checks currentState and other fields after each
 * step. Most tests start from a fresh record store on the main menu (state 3) with sound off. A
 * change of screen is awaited with waitFor, while values read straight after a press rely on the
 * 260 ms each press spends sleeping. Two tests close and restart the program to check that a value
 * set just before closing comes back from the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The screens outside the two games, and the host's events.
 */
public class MenusTest
{
    private Phone phone;

    @After
    public void close() throws Exception {
        // JUnit makes a new instance for each test, so phone is still null if starting the program
        // failed.
        if (phone != null) {
            phone.close();
        }
    }

    @Test
    public void startRunsTheSplashThenAsksForSoundAndTheMenuWraps() throws Exception {
        // true deletes the emulator's saved records, so the first screen appears as on a first
        // start.
        phone = Phone.start(true);
        assertEquals(0, phone.getInt("currentState"));
        phone.waitFor("currentState", 1);
        // Once state 1 is reached, the splash image has been dropped.
        assertNull(phone.get("splashImage"));
        phone.press(Phone.OK);
        phone.waitFor("currentState", 2);
        // OK on the sound question (state 1) turns sound on, and the title (state 2) follows.
        assertEquals(Boolean.TRUE, phone.get("soundOn"));
        phone.press(Phone.DOWN);
        // DOWN on the title does not leave it.
        assertEquals(2, phone.getInt("currentState"));
        phone.press(Phone.OK);
        phone.waitFor("currentState", 3);
        assertEquals(13, phone.getInt("menuSelection"));
        // The selection cycles through 13 to 18: i = 1 gives 14, i = 5 gives 18, and i = 6 gives
        // 13 + 0, back to the first entry.
        for (int i = 1; i <= 6; i++) {
            phone.press(Phone.DOWN);
            assertEquals(13 + i % 6, phone.getInt("menuSelection"));
        }
        // The last press left the selection on 13, so UP wraps to 18.
        phone.press(Phone.UP);
        assertEquals(18, phone.getInt("menuSelection"));
    }

    @Test
    public void helpAndAboutScrollWhileTextLiesBelowOrAbove() throws Exception {
        phone = Phone.toMainMenu(true, false);
        // Both paths start from the first entry: DOWN reaches the entry that opens state 10, and
        // two UPs wrap round to the one that opens state 11.
        int[][] entries = {{Phone.DOWN, Phone.SELECT}, {Phone.UP, Phone.UP, Phone.SELECT}};
        int[] states = {10, 11};
        for (int page = 0; page < 2; page++) {
            phone.press(entries[page]);
            phone.waitFor("currentState", states[page]);
            // Gives the page a moment to settle before its text fields are read.
            Thread.sleep(200);
            Object block = phone.get("textBlock");
            assertTrue(((Number) Phone.get(block, "width")).intValue() <= 150);
            int rows = phone.getInt("visibleRows");
            // The text must have more rows than fit on screen, or there would be nothing to
            // scroll.
            assertTrue(phone.getInt("maxScroll") > rows);
            phone.press(Phone.UP);
            assertEquals(0, phone.getInt("scrollOffset"));
            // Scrolling stops at maxScroll - rows; for example, 20 rows with 8 visible take 12
            // DOWN presses, each adding one.
            for (int i = 1; i <= phone.getInt("maxScroll") - rows; i++) {
                phone.press(Phone.DOWN);
                assertEquals(i, phone.getInt("scrollOffset"));
            }
            // A further DOWN at the bottom keeps the offset where it is.
            phone.press(Phone.DOWN);
            assertEquals(phone.getInt("maxScroll") - rows, phone.getInt("scrollOffset"));
            phone.press(Phone.UP);
            assertEquals(phone.getInt("maxScroll") - rows - 1, phone.getInt("scrollOffset"));
            phone.press(Phone.BACK);
            phone.waitFor("currentState", 3);
            // Leaving the page puts the offset back to 0 for the next page.
            assertEquals(0, phone.getInt("scrollOffset"));
        }
    }

    @Test
    public void optionsSwitchSoundAndResetTheScoresOnlyWhenConfirmed() throws Exception {
        phone = Phone.toMainMenu(true, false);
        // This is the game's own array, so these writes change the scores the game holds, and the
        // final loop reads the same array.
        int[] scores = (int[]) phone.get("levelScores");
        scores[3] = 700;
        scores[9] = 900;
        phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        phone.waitFor("currentState", 9);
        // toMainMenu answered the sound question with BACK, so the first SELECT turns sound on and
        // the second turns it off.
        phone.press(Phone.SELECT);
        assertEquals(Boolean.TRUE, phone.get("soundOn"));
        phone.press(Phone.SELECT);
        assertEquals(Boolean.FALSE, phone.get("soundOn"));
        phone.press(Phone.DOWN, Phone.SELECT);
        phone.waitFor("currentState", 8);
        // BACK on the confirmation (state 8) declines, so the score is kept.
        phone.press(Phone.BACK);
        phone.waitFor("currentState", 3);
        assertEquals(700, scores[3]);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT);
        phone.waitFor("currentState", 8);
        // OK confirms, which clears every score and ends on state 31.
        phone.press(Phone.OK);
        phone.waitFor("currentState", 31);
        for (int i = 0; i < scores.length; i++) {
            assertEquals(0, scores[i]);
        }
    }

    @Test
    public void highScoresListTheLevelsOfTheChosenGame() throws Exception {
        phone = Phone.toMainMenu(true, false);
        // Three UPs from the first entry wrap round to the one that opens state 31.
        phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.SELECT);
        phone.waitFor("currentState", 31);
        phone.press(Phone.UP);
        // The list starts on 0, so UP wraps round to 1.
        assertEquals(1, phone.getInt("selectedIndex"));
        phone.press(Phone.SELECT);
        phone.waitFor("currentState", 32);
        assertEquals(1, phone.getInt("gameID"));
        phone.press(Phone.BACK);
        phone.waitFor("currentState", 31);
        // On returning to state 31 the choice is back on the first entry, so gameID is 0.
        phone.press(Phone.SELECT);
        phone.waitFor("currentState", 32);
        assertEquals(0, phone.getInt("gameID"));
        phone.press(Phone.BACK, Phone.BACK);
        phone.waitFor("currentState", 3);
    }

    @Test
    public void exitAsksThenSavesAndCloses() throws Exception {
        phone = Phone.toMainMenu(true, false);
        // Kept so the test can check that exiting replaces the current MIDlet.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        phone.press(Phone.UP, Phone.SELECT);
        phone.waitFor("currentState", 12);
        phone.press(Phone.BACK);
        phone.waitFor("currentState", 3);
        phone.press(Phone.UP, Phone.SELECT);
        phone.waitFor("currentState", 12);
        // 3 differs from the 1 a fresh start unlocks, so reading 3 after the restart shows the
        // value was saved at exit.
        phone.set("mapLevelsUnlocked", Integer.valueOf(3));
        phone.press(Phone.OK);
        assertFalse(((Boolean) phone.get("running")).booleanValue());
        // The check on running alone does not show that the host ended the MIDlet.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        // false keeps the record store written at exit.
        phone = Phone.start(false);
        phone.waitFor("currentState", 1);
        assertEquals(3, phone.getInt("mapLevelsUnlocked"));
    }

    @Test
    public void hidingPlayOpensTheInGameMenuAndClosingSaves() throws Exception {
        phone = Phone.toMainMenu(true, false);
        phone.play(1, 1);
        phone.hide(true);
        // Covering the screen during play opens the in-game menu (state 13).
        phone.waitFor("currentState", 13);
        phone.hide(false);
        Thread.sleep(200);
        // Showing the game again leaves it on the in-game menu rather than resuming play.
        assertEquals(13, phone.getInt("currentState"));
        phone.press(Phone.SELECT);
        phone.waitFor("currentState", 28);
        // Set after play has started, so the value can only come back if closing from the host
        // saves it.
        phone.set("gridLevelsUnlocked", Integer.valueOf(4));
        phone.close();
        phone = Phone.start(false);
        phone.waitFor("currentState", 1);
        assertEquals(4, phone.getInt("gridLevelsUnlocked"));
    }
}
