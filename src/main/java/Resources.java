import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads the game's resources by id from the /res folder of the jar: id.png is an image, id.tiles
 * cuts tiles out of id.png, and id.anim lists a sprite's animations.
 */
public final class Resources
{
    private Resources() {
    }

    public static Image loadImage(int id) {
        try {
            return Image.createImage("/res/" + id + ".png");
        } catch (IOException e) {
            // A missing image throws an unchecked exception, so callers need not catch it.
            throw new IllegalArgumentException("no image " + id);
        }
    }

    /**
     * id.tiles is a list of groups of seven numbers: count, x, y, width, height, posX, posY. A group
     * gives count tiles of width x height, the first at x, y in id.png and each next one width
     * further right. All of them share the position posX, posY: where Tile.paint(g) draws them, and
     * their offset from an animation's point.
     */
    public static Tile[] loadTiles(int id) {
        Image image = loadImage(id);
        int[] data = readNumbers(id + ".tiles");
        Vector tiles = new Vector();
        // For example, the group "3 0 0 16 16 0 0" gives three 16 x 16 tiles at image x 0, 16 and
        // 32. Tile indexes run on across groups in file order.
        for (int i = 0; i < data.length; i += 7) {
            for (int n = 0; n < data[i]; n++) {
                Tile tile = new Tile();
                tile.image = image;
                tile.imageX = data[i + 1] + n * data[i + 3];
                tile.imageY = data[i + 2];
                tile.width = data[i + 3];
                tile.height = data[i + 4];
                tile.x = data[i + 5];
                tile.y = data[i + 6];
                tiles.addElement(tile);
            }
        }
        Tile[] result = new Tile[tiles.size()];
        tiles.copyInto(result);
        return result;
    }

    /**
     * id.anim lists the sprite's animations in order, each as: loops (1 repeats for ever, 0 plays
     * once and ends), the frame count, then per frame its tile and its time in ms. The tiles are
     * the caller's to set in Sprite.frames.
     */
    public static Sprite loadSprite(int id) {
        int[] data = readNumbers(id + ".anim");
        Vector animations = new Vector();
        // Each row takes 2 + 2 * frame count numbers. "1 2 0 100 1 100" is one looping animation
        // of two frames: tile 0 for 100 ms, then tile 1 for 100 ms.
        for (int i = 0; i < data.length; i += 2 + 2 * data[i + 1]) {
            int[] animation = new int[2 + 2 * data[i + 1]];
            System.arraycopy(data, i, animation, 0, animation.length);
            animations.addElement(animation);
        }
        // frames is left null here and must be set before the sprite is painted.
        Sprite sprite = new Sprite();
        sprite.animations = new int[animations.size()][];
        animations.copyInto(sprite.animations);
        return sprite;
    }

    /**
     * The whole of /res/name.
     */
    static byte[] readBytes(String name) {
        InputStream in = Resources.class.getResourceAsStream("/res/" + name);
        if (in == null) {
            throw new IllegalArgumentException("no resource " + name);
        }
        try {
            byte[] data = new byte[1024];
            int length = 0;
            int n;
            while ((n = in.read(data, length, data.length - length)) != -1) {
                length += n;
                // The buffer doubles as soon as it is full, so the next read always has room:
                // 1024, then 2048, and so on.
                if (length == data.length) {
                    byte[] larger = new byte[2 * data.length];
                    System.arraycopy(data, 0, larger, 0, length);
                    data = larger;
                }
            }
            in.close();
            byte[] result = new byte[length];
            System.arraycopy(data, 0, result, 0, length);
            return result;
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + name);
        }
    }

    /**
     * The whole numbers in a text resource, in order. A # starts a comment that runs to the end of
     * its line.
     */
    private static int[] readNumbers(String name) {
        byte[] text = readBytes(name);
        Vector numbers = new Vector();
        for (int i = 0; i < text.length; i++) {
            if (text[i] == '#') {
                // This stops on the newline; the loop's i++ then steps past it.
                while (i < text.length && text[i] != '\n') {
                    i++;
                }
            } else if (text[i] == '-' || text[i] >= '0' && text[i] <= '9') {
                int start = i;
                while (i + 1 < text.length && text[i + 1] >= '0' && text[i + 1] <= '9') {
                    i++;
                }
                numbers.addElement(new Integer(Integer.parseInt(new String(text, start, i + 1 - start))));
            }
        }
        int[] result = new int[numbers.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) numbers.elementAt(i)).intValue();
        }
        return result;
    }
}
