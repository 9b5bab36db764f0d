/*
 * Plays game 1, whose level 1 is a 2 x 2 grid of two block pairs. It reads each block's picture
 * and frame straight from the game's blockAnims array, so the tests pick cells by what they show
 * rather than by a fixed layout. Cells are picked by first pushing the cursor into a corner, then
 * pressing SELECT. The tests cover matching, mismatching, winning, losing on time, cursor movement
 * on a larger grid, and the in-game menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Game 1: the grid of block pairs.
 */
public class PairsTest
{
    private Phone phone;

    @After
    public void close() throws Exception {
        phone.close();
    }

    /**
     * Plays level 1 up to the end of the blocks' opening animation.
     */
    private void open() throws Exception {
        phone = Phone.toMainMenu(true, false);
        phone.play(1, 1);
        // Picks are only taken once the blocks' opening animation unlocks input.
        phone.waitFor("inputLocked", Boolean.FALSE);
    }

    private Object block(int cell) throws Exception {
        return ((Object[]) phone.get("blockAnims"))[cell];
    }

    private int picture(int cell) throws Exception {
        // Two cells form a pair when their animation numbers are equal.
        return ((Integer) Phone.get(block(cell), "animation")).intValue();
    }

    private boolean faceUp(int cell) throws Exception {
        Object block = block(cell);
        // A block counts as open when it rests on its second-to-last frame; for example, with 6
        // frames that is frame 4.
        return ((Integer) Phone.get(block, "frame")).intValue() == ((Integer) Phone.get(block, "frameCount")).intValue() - 2;
    }

    /**
     * The cell that shows the same picture as cell, other than it.
     */
    private int partner(int cell) throws Exception {
        // Has no upper bound: it relies on every picture appearing on exactly two cells.
        for (int i = 0; ; i++) {
            if (i != cell && picture(i) == picture(cell)) {
                return i;
            }
        }
    }

    /**
     * Moves the cursor to cell of the 2 x 2 grid and picks it.
     */
    private void pick(int cell) throws Exception {
        // Pushes the cursor against the grid's edges, where it stops; for cell 3 that is RIGHT
        // then DOWN, and for cell 0 LEFT then UP.
        phone.press(cell % 2 == 1 ? Phone.RIGHT : Phone.LEFT, cell / 2 == 1 ? Phone.DOWN : Phone.UP);
        assertEquals(cell, phone.getInt("cursorIndex"));
        phone.press(Phone.SELECT);
    }

    @Test
    public void aMatchingPairStaysOpenAndCannotBePickedAgain() throws Exception {
        open();
        int other = partner(0);
        pick(0);
        assertTrue(faceUp(0));
        // After the first pick a second cursor is active, waiting for the other cell of the pair.
        assertEquals(Boolean.TRUE, phone.get("secondCursorActive"));
        pick(other);
        assertEquals(2, phone.getInt("matchedCount"));
        // Waits as long as the mismatch test does, so a wrongly closing pair would show here.
        Thread.sleep(800);
        assertTrue(faceUp(0));
        assertTrue(faceUp(other));
        // Picking a cell that is already matched does not start a new pair.
        pick(0);
        assertEquals(Boolean.FALSE, phone.get("secondCursorActive"));
    }

    @Test
    public void aMismatchedPairClosesAgain() throws Exception {
        open();
        // With two pairs in four cells, any cell other than 0 and its partner is a mismatch.
        int other = partner(0) == 1 ? 2 : 1;
        pick(0);
        pick(other);
        assertTrue(faceUp(other));
        // Time for the mismatched pair to close again.
        Thread.sleep(800);
        assertTrue(!faceUp(0) && !faceUp(other));
        assertEquals(0, phone.getInt("matchedCount"));
    }

    @Test
    public void findingAllPairsWinsRecordsTheNameAndOpensTheNextLevel() throws Exception {
        open();
        int other = partner(0);
        // The cell outside the first pair; its partner is the only cell left.
        int third = other == 1 ? 2 : 1;
        pick(0);
        pick(other);
        pick(third);
        pick(partner(third));
        // Finding both pairs wins the level (state 30).
        phone.waitFor("currentState", 30);
        int bonus = phone.getInt("levelBonus");
        assertTrue(bonus > 0);
        // The name starts as AAAA: UP turns the first letter into B, RIGHT moves to the second
        // letter, DOWN wraps A back to Z, and OK records BZAA.
        phone.press(Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.OK);
        phone.waitFor("currentState", 27);
        // Slot 6 holds game 1's first level.
        assertEquals("BZAA", ((String[]) phone.get("levelNames"))[6]);
        assertEquals(bonus, ((int[]) phone.get("levelScores"))[6]);
        assertEquals(2, phone.getInt("gridLevelsUnlocked"));
        // OK moves on to the next level's help text; levelIndex counts from 0, so 1 is level 2.
        phone.press(Phone.OK);
        phone.waitFor("currentState", 28);
        assertEquals(1, phone.getInt("levelIndex"));
        assertEquals(Boolean.TRUE, phone.get("paused"));
    }

    @Test
    public void theFinishSequenceWinsTheLastLevelWhichEndsOnTheClosingPage() throws Exception {
        phone = Phone.toMainMenu(true, false);
        // Level 6 must be unlocked, or the level list cannot reach it.
        phone.set("gridLevelsUnlocked", Integer.valueOf(6));
        phone.play(1, 6);
        phone.finishLevel();
        phone.waitFor("currentState", 30);
        phone.press(Phone.OK);
        phone.waitFor("currentState", 27);
        // After the last level, OK leads to the closing page (state 29) instead of another help
        // text.
        phone.press(Phone.OK);
        phone.waitFor("currentState", 29);
        phone.press(Phone.OK);
        phone.waitFor("currentState", 3);
    }

    @Test
    public void theCountdownEndingLosesAndBackWaitsASecond() throws Exception {
        open();
        // Nothing is picked, so the countdown ends and the level is lost (state 26) within
        // waitFor's 20 seconds.
        phone.waitFor("currentState", 26);
        assertEquals(Boolean.TRUE, phone.get("levelLost"));
        phone.press(Phone.BACK);
        // BACK within the first second is ignored.
        assertEquals(26, phone.getInt("currentState"));
        Thread.sleep(1000);
        phone.press(Phone.BACK);
        phone.waitFor("currentState", 3);
    }

    @Test
    public void theCursorStaysInTheGridAndSkipsTheEmptyCentre() throws Exception {
        phone = Phone.toMainMenu(true, false);
        // Level 2 is a larger grid with no block in its centre.
        phone.set("gridLevelsUnlocked", Integer.valueOf(2));
        phone.play(1, 2);
        phone.waitFor("inputLocked", Boolean.FALSE);
        // The digits move like the arrows: 2 up, 4 left, 6 right, 8 down. From cell 0, RIGHT gives
        // 1 and 6 gives 2. RIGHT at the edge stays on 2, DOWN gives 5, and 4 jumps over the empty
        // centre to 3. Then LEFT stays on 3, 2 gives 0, UP stays on 0, 6 gives 1, and 8 jumps over
        // the centre to 7.
        int[] keys = {Phone.RIGHT, '6', Phone.RIGHT, Phone.DOWN, '4', Phone.LEFT, '2', Phone.UP, '6', '8'};
        int[] cells = {1, 2, 2, 5, 3, 3, 0, 0, 1, 7};
        for (int i = 0; i < keys.length; i++) {
            phone.press(keys[i]);
            assertEquals(cells[i], phone.getInt("cursorIndex"));
        }
    }

    @Test
    public void backOpensTheInGameMenuWhichRestartsOrQuits() throws Exception {
        open();
        phone.press(Phone.BACK);
        phone.waitFor("currentState", 13);
        phone.press(Phone.UP, Phone.SELECT);
        // Sound was off, so this entry turns it on.
        assertEquals(Boolean.TRUE, phone.get("soundOn"));
        phone.press(Phone.UP, Phone.SELECT);
        phone.waitFor("currentState", 28);
        // The help text locks input and pauses play again.
        assertEquals(Boolean.TRUE, phone.get("paused"));
        assertEquals(Boolean.TRUE, phone.get("inputLocked"));
        phone.press(Phone.OK, Phone.BACK);
        phone.waitFor("currentState", 13);
        phone.press(Phone.BACK);
        // BACK on the in-game menu opens state 22, and BACK there returns to the menu.
        phone.waitFor("currentState", 22);
        phone.press(Phone.BACK);
        phone.waitFor("currentState", 13);
        // BACK and then OK ends on the main menu.
        phone.press(Phone.BACK, Phone.OK);
        phone.waitFor("currentState", 3);
    }
}
