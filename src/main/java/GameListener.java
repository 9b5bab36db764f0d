/**
 * Receives a map as BaseCanvas.loadMap reads it, part by part, in the order of the calls below.
 */
public interface GameListener
{
    /**
     * Per object kind 0-14, the ticks between two steps: a fall of kinds 1, 4 and 5 (kind 5 waits
     * twice as long under the player), a move of the chaser 8, the tracker 9 and the path walker
     * 11, and the fuse of kind 10. The other kinds never wait.
     */
    byte[] DELAYS = {0, 2, 0, 0, 2, 3, 0, 0, 3, 5, 4, 3, 0, 0, 0};

    /**
     * Reads the map's header fields with readBits.
     */
    void readHeader();

    /**
     * Called after readHeader and before readTileFlag. width and height are those of one tile.
     */
    void initTileset(int tileCount, int imageId, int width, int height);

    /**
     * Called for tiles 1 to tileCount. Reads the tile's flags with readBits or readBool.
     */
    void readTileFlag(int tile);

    void initMap(int width, int height);

    /**
     * tile is 0 to 15, read from 4 bits.
     */
    void setTile(int x, int y, int tile);

    void setProperty(int key, int value);

    /**
     * x and y are in pixels. Reads the object's own fields with readBits or readBool.
     */
    void addObject(int type, int x, int y);
}
