import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * A full-screen canvas that runs a game: the frame loop, the keys, saved records and maps.
 */
public abstract class BaseCanvas extends Canvas implements Runnable
{
    /**
     * The length of a frame in ms that the loop aims at.
     */
    private static final int FRAME_TIME = 50;
    /**
     * The length of the last frame in ms.
     */
    protected int frameTime = FRAME_TIME;
    protected int screenWidth;
    protected int screenHeight;
    protected byte[] readBuffer;
    protected int readPos;
    protected byte[] writeBuffer;
    protected int writePos;
    private MIDlet parent;
    private Thread loop;
    private boolean running;
    /**
     * The event that the host sent since the last frame, for the loop to hand on, or -1.
     */
    private int pendingEvent = -1;
    private int frameNumber;
    /**
     * Whether this frame has been painted.
     */
    private boolean painted;
    private int polledFrame = -1;
    private int keyDelay;
    private int repeatDelay;
    /**
     * Per key index: held down now, pressed since the last poll, due to repeat at this time, and
     * reported as pressed for this frame.
     */
    private boolean[] keyHeld = new boolean[32];
    private boolean[] keyHit = new boolean[32];
    private long[] keyRepeatTime = new long[32];
    private boolean[] keyPressed = new boolean[32];
    private boolean releasedSincePoll;
    private boolean released;
    private byte[] mapData;
    private int mapPos;

    public BaseCanvas(MIDlet parent) {
        this.parent = parent;
        // Full-screen mode is set before the size is read, so screenWidth and screenHeight are
        // those of the whole screen.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    /**
     * Called between frames when the host or the game sends an event: 0 once before the first
     * frame, to build everything; 1 when the canvas is hidden; 5 when it is shown again; 3 when the
     * program closes, which ends the frame loop.
     */
    public void onStateEvent(int state) {
        if (state == 3) {
            running = false;
        }
    }

    /**
     * The game's work for one frame, before it is painted.
     */
    public abstract void tick();

    public abstract void drawScreen(Graphics g);

    /**
     * Screen 3 closes the program.
     */
    public void showScreen(int screen) {
        if (screen == 3) {
            onStateEvent(3);
            parent.notifyDestroyed();
        }
    }

    /**
     * The first show builds the game with event 0 on the host's thread before the loop starts.
     * Later shows only queue event 5 for the loop.
     */
    protected void showNotify() {
        if (loop == null) {
            onStateEvent(0);
            running = true;
            loop = new Thread(this);
            loop.start();
        } else {
            pendingEvent = 5;
        }
    }

    protected void hideNotify() {
        pendingEvent = 1;
    }

    public void run() {
        long frameStart = System.currentTimeMillis();
        while (running) {
            if (pendingEvent != -1) {
                onStateEvent(pendingEvent);
                pendingEvent = -1;
            }
            // The frame number moves on before tick, so the first pollInput in tick takes the keys
            // anew and later ones in the same frame are ignored.
            frameNumber++;
            // Cleared before tick, so a flush inside tick paints this frame and the one after tick
            // does nothing.
            painted = false;
            tick();
            flush();
            long now = System.currentTimeMillis();
            // Only the rest of FRAME_TIME is slept. If tick takes 20 ms, the loop sleeps 30 and
            // frameTime is about 50. A frame longer than 50 ms is not slept, and frameTime holds
            // its real length.
            if (now - frameStart < FRAME_TIME) {
                try {
                    Thread.sleep(FRAME_TIME - (now - frameStart));
                } catch (InterruptedException e) {
                    // An interrupt ends the loop.
                    return;
                }
            }
            now = System.currentTimeMillis();
            frameTime = (int) (now - frameStart);
            frameStart = now;
        }
    }

    protected void paint(Graphics g) {
        drawScreen(g);
    }

    /**
     * Paints the screen now, unless this frame has been painted already: each frame is painted
     * once, by the first flush in tick or else by the loop after tick.
     */
    public void flush() {
        if (!painted) {
            painted = true;
            repaint();
            // This waits until drawScreen has run, so the paint sees this frame's state before the
            // next tick changes it.
            serviceRepaints();
        }
    }

    public void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    /**
     * The key index of a key code: up 1, left 2, * 3, right 5, down 6, select 8, # 10, digit n
     * 16 + n, the left soft key 27 and the right soft key 29 (the game action numbers where there
     * is one); -1 for other keys. The arrows, select and the soft keys have the emulator's codes.
     */
    private int keyIndex(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 16 + keyCode - KEY_NUM0;
        }
        switch (keyCode) {
            case -1:
                return UP;
            case -3:
                return LEFT;
            case KEY_STAR:
                return 3;
            case -4:
                return RIGHT;
            case -2:
                return DOWN;
            case -5:
                return FIRE;
            case KEY_POUND:
                return 10;
            case -6:
                return 27;
            case -7:
                return 29;
            default:
                return -1;
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        int index = keyIndex(keyCode);
        // A press of a key already held is ignored, so each physical press counts once however the
        // host repeats it.
        if (index != -1 && !keyHeld[index]) {
            keyHeld[index] = true;
            keyHit[index] = true;
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        int index = keyIndex(keyCode);
        if (index != -1) {
            // keyHit is left set, so a key pressed and let go between two polls still counts once
            // in the next frame.
            keyHeld[index] = false;
            releasedSincePoll = true;
        }
    }

    /**
     * Takes the keys for this frame: a key pressed since the last frame counts once, and a key
     * held for repeatDelay ms counts again every keyDelay ms. Later calls in the same frame change
     * nothing.
     */
    public synchronized void pollInput() {
        if (polledFrame == frameNumber) {
            return;
        }
        polledFrame = frameNumber;
        long now = System.currentTimeMillis();
        for (int i = 0; i < keyPressed.length; i++) {
            // With repeatDelay 300 and keyDelay 100, a key hit at time t counts at t, again at the
            // first poll from t + 300, and then every 100 ms, rounded up to frames. With both at
            // 0, a held key counts in every frame.
            keyPressed[i] = keyHit[i] || keyHeld[i] && now >= keyRepeatTime[i];
            if (keyHit[i]) {
                keyRepeatTime[i] = now + repeatDelay;
            } else if (keyPressed[i]) {
                keyRepeatTime[i] = now + keyDelay;
            }
            keyHit[i] = false;
        }
        released = releasedSincePoll;
        releasedSincePoll = false;
    }

    /**
     * index is a key index from keyIndex, 0 to 31.
     */
    public boolean isKeyPressed(byte index) {
        return keyPressed[index];
    }

    /**
     * Whether a key was let go since the frame before.
     */
    public boolean wasReleased() {
        return released;
    }

    public void setKeyDelay(int ms) {
        keyDelay = ms;
    }

    public void setRepeatDelay(int ms) {
        repeatDelay = ms;
    }

    /**
     * The bytes of record id, or null when there is none. Record id is the one record of the record
     * store "record" + id.
     */
    public byte[] readRecord(int id) {
        try {
            // Opening with create true makes an empty store on the first read, so a missing record
            // reads as null.
            RecordStore store = RecordStore.openRecordStore("record" + id, true);
            // A new store gives its first record id 1, and only that record is used.
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public void saveRecord(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("record" + id, true);
            if (store.getNumRecords() == 0) {
                // data must not be null; any failure here falls to the catch below.
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // The record store is full or broken: the progress is not saved.
        }
    }

    /**
     * Reads a big-endian int from readBuffer at readPos.
     */
    public int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // & 0xFF stops bytes of 0x80 and above from spreading their sign. For example, bytes
            // 00 00 01 02 give 258.
            value = value << 8 | readBuffer[readPos++] & 0xFF;
        }
        return value;
    }

    /**
     * Reads a string written by writeString.
     */
    public String readString() {
        int length = readInt();
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // Each byte becomes one char, 0 to 255, as writeString wrote it.
            chars[i] = (char) (readBuffer[readPos++] & 0xFF);
        }
        return new String(chars);
    }

    public void writeInt(int value) {
        for (int i = 3; i >= 0; i--) {
            // High byte first: 258 is written as 00 00 01 02. writeBuffer must have room for four
            // more bytes, as it is not grown.
            writeBuffer[writePos++] = (byte) (value >> 8 * i);
        }
    }

    /**
     * Writes the length, then one byte per character.
     */
    public void writeString(String s) {
        writeInt(s.length());
        for (int i = 0; i < s.length(); i++) {
            // Only the low 8 bits of each char are kept, so only characters 0 to 255 read back as
            // written.
            writeBuffer[writePos++] = (byte) s.charAt(i);
        }
    }

    /**
     * Reads map id, /res/id.map: a stream of bits written as the characters 0 and 1, most
     * significant bit first; white space and # comments between them are skipped. In order:
     * the listener's readHeader; the tile count (8 bits), the tile set's image id (16), the tile
     * width and height (8 each), then readTileFlag for tiles 1 to the count; the map width and
     * height in tiles (8 each), then a tile (4) per cell, row by row, each handed to setTile; the
     * property count (8), then per property its key (8) and value (16), handed to setProperty; the
     * object count (8), then per object its type (8) and x and y in pixels (16 each), handed to
     * addObject, which reads the object's own fields.
     */
    protected void loadMap(int id) {
        // A subclass that calls loadMap must implement GameListener, or this cast throws
        // ClassCastException.
        GameListener listener = (GameListener) this;
        mapData = Resources.readBytes(id + ".map");
        mapPos = 0;
        listener.readHeader();
        int tileCount = readBits(8);
        // Java evaluates arguments left to right, so the image id, width and height are read in
        // file order. Reading them into locals first would keep that order too.
        listener.initTileset(tileCount, readBits(16), readBits(8), readBits(8));
        for (int tile = 1; tile <= tileCount; tile++) {
            listener.readTileFlag(tile);
        }
        int width = readBits(8);
        int height = readBits(8);
        listener.initMap(width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // With 4 bits per cell, tiles are 0 to 15.
                listener.setTile(x, y, readBits(4));
            }
        }
        for (int count = readBits(8); count > 0; count--) {
            // Key then value, read in argument order.
            listener.setProperty(readBits(8), readBits(16));
        }
        for (int count = readBits(8); count > 0; count--) {
            // Type, x, y, read in argument order. addObject then reads the object's own fields
            // after these.
            listener.addObject(readBits(8), readBits(16), readBits(16));
        }
        // The map bytes are let go once read.
        mapData = null;
    }

    /**
     * The next n bits of the map as a number; 0 for n = 0.
     */
    protected int readBits(int n) {
        int value = 0;
        while (n > 0) {
            byte c = mapData[mapPos++];
            // A # skips to the newline, which the next pass then drops as neither 0 nor 1. Any
            // other byte, white space included, is skipped.
            if (c == '#') {
                while (mapData[mapPos] != '\n') {
                    mapPos++;
                }
            } else if (c == '0' || c == '1') {
                // For example, "1 0 1" with n = 3 gives 5.
                value = value << 1 | c - '0';
                n--;
            }
        }
        return value;
    }

    protected boolean readBool() {
        return readBits(1) == 1;
    }
}
