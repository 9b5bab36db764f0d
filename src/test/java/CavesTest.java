/*
 * Drives game 0 through Phone, pressing keys and reading the game's fields by name, such as
 * Enemy's kind and Camera's layer, to check map loading, pushing, falling rocks, chained bombs,
 * crystal delivery, the clock and being caught. Each test opens its own phone through play or
 * Phone.toMainMenu, and close shuts it down afterwards. Levels other than 1 are reached by first
 * setting mapLevelsUnlocked to 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.game.TiledLayer;

import org.junit.After;
import org.junit.Test;

/**
 * Game 0: the tile maps and their objects. Level 1 is
 * <pre>
 * #o............#   o rock on : soft ground, P the player
 * #:PC....C.....#   C crystals
 * #.###.#########
 * #.###E#########   E the exit
 * </pre>
 */
public class CavesTest
{
    private Phone phone;

    @After
    public void close() throws Exception {
        phone.close();
    }

    /**
     * Plays level of game 0, with every level unlocked from level 2 on.
     */
    private void play(int level) throws Exception {
        phone = Phone.toMainMenu(true, false);
        if (level > 1) {
            phone.set("mapLevelsUnlocked", Integer.valueOf(6));
        }
        phone.play(0, level);
    }

    /**
     * The objects of the level as "kind x,y" in their order.
     */
    private String objects() throws Exception {
        // The list is returned in the game's own order, so the string built from it also checks
        // that order.
        Vector enemies = (Vector) phone.get("enemies");
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < enemies.size(); i++) {
            Object enemy = enemies.elementAt(i);
            result.append(i == 0 ? "" : " ").append(Phone.get(enemy, "kind")).append(' ');
            result.append(Phone.get(enemy, "tileX")).append(',').append(Phone.get(enemy, "tileY"));
        }
        return result.toString();
    }

    /**
     * Turns a stored direction from 1 to 4 into a word; for example, 3 gives "down".
     */
    private static String direction(short direction) {
        return new String[] {"up", "left", "down", "right"}[direction - 1];
    }

    private void assertPlayerAt(int x, int y) throws Exception {
        // Both coordinates are compared as one string, so a failure shows the whole position.
        assertEquals(x + "," + y, phone.get("playerX") + "," + phone.get("playerY"));
    }

    @Test
    public void aMapLoadsIntoTilesObjectsAndPaths() throws Exception {
        phone = Phone.toMainMenu(true, false);
        phone.set("mapLevelsUnlocked", Integer.valueOf(6));
        phone.open(0, 1);
        assertEquals(15, phone.getInt("mapWidth"));
        assertEquals(7, phone.getInt("mapHeight"));
        assertEquals(16, phone.getInt("tileWidth"));
        boolean[][] solid = (boolean[][]) phone.get("solidGrid");
        // The indices are [x][y], and the class drawing shows map rows 2 to 5: solid[4][4] is the
        // # at column 4 of the drawing's third row, and solid[5][4] is the gap beside it.
        assertTrue(solid[0][2] && !solid[1][2] && !solid[5][4] && solid[4][4] && solid[14][6]);
        TiledLayer layer = (TiledLayer) Phone.get(phone.get("camera"), "layer");
        assertEquals(2, layer.getCell(0, 2));
        assertEquals(1, layer.getCell(5, 4));
        assertPlayerAt(2, 3);
        assertEquals(90, phone.getInt("timeLeft"));
        assertEquals(2, phone.getInt("crystalsRequired"));
        // The positions match the drawing: the rock at 1,2 is kind 4, the soft ground at 1,3 is
        // kind 2, the crystals are kind 1 and the exit is kind 0.
        assertEquals("4 1,2 2 1,3 1 3,3 1 8,3 0 5,5", objects());
        phone.press(Phone.OK, Phone.BACK, Phone.BACK, Phone.OK);
        phone.waitFor("currentState", 3);
        phone.open(0, 3);
        assertEquals("1 3,3 1 19,3 0 11,6 8 1,12 9 21,13 11 7,8 11 14,9", objects());
        boolean[] loops = (boolean[]) phone.get("pathLoops");
        assertTrue(loops[0] && !loops[1]);
        // Each path is stored as triples of x, y and direction. Path 0 holds two points, and path
        // 1 holds the four corners of a rectangle, beginning at 14,9, where the second kind 11
        // object stands.
        short[][] paths = (short[][]) phone.get("pathPoints");
        assertEquals(6, paths[0].length);
        assertEquals("14,9 right 18,9 down 18,12 left 14,12 up", paths[1][0] + "," + paths[1][1] + " " + direction(paths[1][2]) + " "
                + paths[1][3] + "," + paths[1][4] + " " + direction(paths[1][5]) + " " + paths[1][6] + "," + paths[1][7] + " "
                + direction(paths[1][8]) + " " + paths[1][9] + "," + paths[1][10] + " " + direction(paths[1][11]));
    }

    @Test
    public void pushesMoveObjectsOneTileSidewaysOnly() throws Exception {
        play(1);
        phone.press(Phone.UP);
        assertPlayerAt(2, 3);
        // The rock at 1,2 does not move when pushed left, so the player stays at 2,2.
        phone.press(Phone.UP, Phone.LEFT, Phone.LEFT);
        assertPlayerAt(2, 2);
        assertEquals("4 1,2 2 1,3 1 3,3 1 8,3 0 5,5", objects());
        phone.press(Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT);
        assertPlayerAt(3, 3);
        // The crystal at 3,3 is pushed one tile, to 4,3.
        assertEquals("4 1,2 2 1,3 1 4,3 1 8,3 0 5,5", objects());
        phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.UP, Phone.UP);
        assertPlayerAt(1, 3);
        // The soft ground at 1,3 is gone once the player has walked onto it.
        assertEquals("4 1,2 1 4,3 1 8,3 0 5,5", objects());
    }

    @Test
    public void aFallingRockCrushesThePlayerAndOkRetries() throws Exception {
        play(1);
        phone.press(Phone.LEFT, Phone.LEFT, Phone.DOWN, Phone.DOWN);
        phone.waitFor("currentState", 26);
        assertEquals(2, phone.getInt("deathCause"));
        phone.press(Phone.OK);
        phone.waitFor("currentState", 28);
        assertPlayerAt(2, 3);
        // After OK, the player is back at the start tile and deathCause has been reset.
        assertEquals(0, phone.getInt("deathCause"));
    }

    @Test
    public void aFallenBombsBlastChainsThroughTheNextBombAndBreaksTheWall() throws Exception {
        play(5);
        assertEquals("5 5,2 1 10,2 1 3,4 5 7,4 3 8,4 0 1,6", objects());
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        // The blast takes several ticks, so the list is polled for up to 5 seconds; the assert
        // after the loop then reports the last list seen.
        long end = System.currentTimeMillis() + 5000;
        while (!objects().equals("1 10,2 1 3,4 0 1,6") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Both kind 5 objects and the kind 3 object are gone, while both crystals and the exit
        // remain.
        assertEquals("1 10,2 1 3,4 0 1,6", objects());
        assertEquals(0, phone.getInt("deathCause"));
        assertEquals(Boolean.FALSE, phone.get("crystalDestroyed"));
    }

    @Test
    public void deliveringTheCrystalsOpensTheExitAndStandingAboveItWins() throws Exception {
        play(1);
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        phone.waitFor("crystalsNeeded", Byte.valueOf((byte) 1));
        assertEquals(Boolean.FALSE, phone.get("exitOpen"));
        phone.press(Phone.UP, Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
        phone.waitFor("exitOpen", Boolean.TRUE);
        assertEquals(2, phone.getInt("crystalsDelivered"));
        phone.press(Phone.LEFT, Phone.DOWN, Phone.DOWN);
        phone.waitFor("currentState", 30);
        assertEquals(1, phone.getInt("deathCause"));
        // Level 1 is played without the unlock override, so winning it raises mapLevelsUnlocked to
        // 2.
        assertEquals(2, phone.getInt("mapLevelsUnlocked"));
        phone.press(Phone.OK);
        phone.waitFor("currentState", 27);
        phone.press(Phone.OK);
        phone.waitFor("currentState", 33);
        assertEquals(1, phone.getInt("levelIndex"));
    }

    @Test
    public void theClockStandsStillWhilePanningAndTimeUpLoses() throws Exception {
        play(1);
        phone.set("timeLeft", Integer.valueOf(3));
        phone.press(Phone.STAR);
        assertEquals(Boolean.TRUE, phone.get("panningMode"));
        phone.press(Phone.RIGHT, Phone.RIGHT);
        assertPlayerAt(2, 3);
        // While panning, RIGHT moves panX rather than the player.
        assertEquals(4, phone.getInt("panX"));
        Thread.sleep(1500);
        // The time is unchanged after 1.5 seconds of panning.
        assertEquals(3, phone.getInt("timeLeft"));
        phone.press(Phone.STAR);
        assertEquals(Boolean.FALSE, phone.get("panningMode"));
        phone.waitFor("currentState", 26);
        assertEquals(5, phone.getInt("deathCause"));
        assertEquals(0, phone.getInt("timeLeft"));
    }

    @Test
    public void theFinishSequenceWinsOnlyWithItsKeysHeldInOrder() throws Exception {
        play(1);
        phone.press(Phone.POUND);
        phone.hold('1');
        phone.hold('3');
        phone.hold('7');
        phone.release('1');
        phone.release('3');
        phone.release('7');
        // Holding and releasing the keys one after another leaves the level running.
        assertEquals(0, phone.getInt("deathCause"));
        phone.finishLevel();
        // After finishLevel, deathCause is 1, the same value the delivery test's win reaches.
        assertEquals(1, phone.getInt("deathCause"));
        phone.waitFor("currentState", 30);
    }

    @Test
    public void aWalkerOnThePlayersTileCatchesHim() throws Exception {
        play(3);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        phone.waitFor("currentState", 26);
        // deathCause 3 sets this end apart from the rock (2) and the clock running out (5).
        assertEquals(3, phone.getInt("deathCause"));
    }
}
