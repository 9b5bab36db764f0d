import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator without a window, on the device of the README's start
 * command, presses its keys and reads the game's fields. The emulator loads the game's classes
 * itself, so their fields are reached by name.
 */
public class Phone
{
    /**
     * Arrow, select and soft keys go to keyPressed as these negative codes; digit, * and # keys as
     * their characters.
     */
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int SELECT = -5;
    public static final int OK = -6;
    public static final int BACK = -7;
    public static final int STAR = '*';
    public static final int POUND = '#';

    private Object game;

    /**
     * Starts the program. fresh deletes what earlier starts saved.
     */
    public static Phone start(boolean fresh) throws Exception {
        if (fresh) {
            // With --rms file the emulator keeps its record stores here; deleting them makes a
            // first start.
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        Headless.main(new String[] {"--rms", "file", "--device", "device/device.xml", "GameMIDlet"});
        Phone phone = new Phone();
        // Expects the MIDlet to be current once Headless.main returns.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Field field = midlet.getClass().getDeclaredField("game");
        field.setAccessible(true);
        phone.game = field.get(midlet);
        return phone;
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        // listFiles gives null for a plain file or missing path, which ends the recursion; failed
        // deletes are ignored.
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    /**
     * Closes the program as the host does.
     */
    public void close() throws Exception {
        // destroyApp and then notifyDestroyed, as the host does, so the game's own save on destroy
        // runs.
        MIDletBridge.getMIDletAccess().destroyApp(true);
        MIDletBridge.notifyDestroyed();
    }

    /**
     * Starts the program and answers the sound question, then leaves the title: the main menu.
     */
    public static Phone toMainMenu(boolean fresh, boolean sound) throws Exception {
        Phone phone = start(fresh);
        phone.waitFor("currentState", 1);
        // OK turns sound on, BACK leaves it off.
        phone.press(sound ? OK : BACK);
        phone.waitFor("currentState", 2);
        phone.press(OK);
        phone.waitFor("currentState", 3);
        return phone;
    }

    /**
     * From the main menu, opens level (1-6) of game 0 or 1 and starts play.
     */
    public void play(int gameId, int level) throws Exception {
        open(gameId, level);
        press(OK);
        waitFor("paused", Boolean.FALSE);
    }

    /**
     * From the main menu, opens level (1-6) of game 0 or 1 on its help text.
     */
    public void open(int gameId, int level) throws Exception {
        press(SELECT);
        waitFor("currentState", 4);
        if (gameId == 1) {
            press(DOWN);
        }
        press(SELECT);
        waitFor("currentState", 5);
        for (int i = 1; i < level; i++) {
            press(DOWN);
        }
        press(SELECT);
        // Game 0 first shows state 33; levels above 1 need a second OK there.
        if (gameId == 0) {
            waitFor("currentState", 33);
            press(OK);
            if (level > 1) {
                press(OK);
            }
        }
        waitFor("currentState", 28);
        waitFor("paused", Boolean.TRUE);
    }

    private Field field(String name) throws Exception {
        // Walks up to superclasses, since a field may be declared on a parent; past the last one
        // the NoSuchFieldException is rethrown.
        for (Class type = game.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    public Object get(String name) throws Exception {
        return field(name).get(game);
    }

    public int getInt(String name) throws Exception {
        // Number accepts any numeric wrapper the field boxes to.
        return ((Number) get(name)).intValue();
    }

    /**
     * A field of an object that the game holds, such as an Enemy.
     */
    public static Object get(Object object, String name) throws Exception {
        // Looks only at the object's own class, unlike field, so inherited fields are not found.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    public void set(String name, Object value) throws Exception {
        field(name).set(game, value);
    }

    /**
     * Presses and lets go of each key in turn, as a person would: each is down for a few frames.
     */
    public void press(int... keys) throws Exception {
        // Each press takes about 260 ms: 130 ms down and 130 ms up.
        for (int i = 0; i < keys.length; i++) {
            hold(keys[i]);
            release(keys[i]);
        }
    }

    /**
     * The level-finish sequence: holds #, 1, 3 and 7 in turn, then lets them go.
     */
    public void finishLevel() throws Exception {
        int[] keys = {POUND, '1', '3', '7'};
        // All four are held together before any is released; releasing between them would break
        // the sequence.
        for (int i = 0; i < keys.length; i++) {
            hold(keys[i]);
        }
        for (int i = 0; i < keys.length; i++) {
            release(keys[i]);
        }
    }

    public void hold(int key) throws Exception {
        display().keyPressed(key);
        Thread.sleep(130);
    }

    public void release(int key) throws Exception {
        display().keyReleased(key);
        Thread.sleep(130);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Puts another screen over the game, as an incoming call does, or shows the game again.
     */
    public void hide(boolean hidden) throws Exception {
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // game is held as Object, so both arms are cast for setCurrent(Displayable).
        display.setCurrent(hidden ? (Displayable) new Form("Call") : (Displayable) game);
        Thread.sleep(200);
    }

    /**
     * Waits up to 20 s for a field of the game to hold value.
     */
    public void waitFor(String name, Object value) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // equals needs the same boxed type as the field: an int field matches an Integer, not a
        // Long.
        while (!value.equals(get(name))) {
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail(name + " is " + get(name) + ", not " + value);
            }
            Thread.sleep(20);
        }
    }
}
