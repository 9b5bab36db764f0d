/*
 * Checks that unlocked levels, names and scores outlive a restart. Restarting closes the program
 * through its exit screen, then starts it again without deleting the emulator's record store. One
 * test checks a fresh start. The other wins a level, restarts, resets the scores and restarts
 * again, checking which values are kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Unlocked levels, best names and scores, kept in the record store across starts.
 */
public class SavedProgressTest
{
    private Phone phone;

    @After
    public void close() throws Exception {
        phone.close();
    }

    @Test
    public void theFirstStartUnlocksOneLevelOfEachGame() throws Exception {
        // A fresh start has exactly one level of each game open, and its levelPassword is "0".
        phone = Phone.toMainMenu(true, false);
        assertEquals(1, phone.getInt("gridLevelsUnlocked"));
        assertEquals(1, phone.getInt("mapLevelsUnlocked"));
        assertEquals("0", phone.get("levelPassword"));
        phone.press(Phone.SELECT, Phone.SELECT);
        phone.waitFor("currentState", 5);
        // With one level unlocked, DOWN finds no other entry.
        phone.press(Phone.DOWN);
        assertEquals(0, phone.getInt("selectedIndex"));
    }

    /**
     * Closes the program from its exit screen and starts it again, up to the main menu.
     */
    private void restart() throws Exception {
        // Confirming exit saves the progress, and toMainMenu with false keeps the record store it
        // wrote.
        phone.press(Phone.UP, Phone.SELECT);
        phone.waitFor("currentState", 12);
        phone.press(Phone.OK);
        phone = Phone.toMainMenu(false, false);
    }

    @Test
    public void aWonLevelAndItsBestScoreSurviveARestartAndResetClearsTheScores() throws Exception {
        phone = Phone.toMainMenu(true, false);
        phone.play(1, 1);
        phone.finishLevel();
        phone.waitFor("currentState", 30);
        // UP turns the first letter into B, so the name is BAAA.
        phone.press(Phone.UP, Phone.OK);
        phone.waitFor("currentState", 27);
        int score = ((int[]) phone.get("levelScores"))[6];
        assertTrue(score > 0);
        phone.press(Phone.BACK);
        phone.waitFor("currentState", 3);
        restart();
        assertEquals(2, phone.getInt("gridLevelsUnlocked"));
        assertEquals(1, phone.getInt("mapLevelsUnlocked"));
        assertEquals("BAAA", ((String[]) phone.get("levelNames"))[6]);
        assertEquals(score, ((int[]) phone.get("levelScores"))[6]);
        // With two levels of game 1 open, DOWN goes to 1 and then wraps to 0.
        phone.press(Phone.SELECT, Phone.DOWN, Phone.SELECT);
        phone.waitFor("currentState", 5);
        phone.press(Phone.DOWN);
        assertEquals(1, phone.getInt("selectedIndex"));
        phone.press(Phone.DOWN);
        assertEquals(0, phone.getInt("selectedIndex"));
        phone.press(Phone.BACK, Phone.BACK);
        phone.waitFor("currentState", 3);
        // Options, the reset entry, then OK to confirm; the reset ends on state 31.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT, Phone.OK);
        phone.waitFor("currentState", 31);
        phone.press(Phone.BACK);
        phone.waitFor("currentState", 3);
        restart();
        // Reset clears the scores but not the unlocked levels.
        assertEquals(0, ((int[]) phone.get("levelScores"))[6]);
        assertEquals(2, phone.getInt("gridLevelsUnlocked"));
    }
}
