import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One picture cut out of a tile set's image. x, y is its position: where paint(g) draws it, and
 * its offset from the point of an Animation that shows it.
 */
public class Tile
{
    public int width;
    public int height;
    int x;
    int y;
    Image image;
    int imageX;
    int imageY;

    public void paint(Graphics g) {
        // This draws the tile at its own position, x, y.
        paint(g, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the tile at x, y. An anchor of 0 means top left.
     */
    public void paint(Graphics g, int x, int y, int anchor) {
        // Transform 0 draws the region as it is. An anchor of 0 becomes TOP | LEFT here.
        g.drawRegion(image, imageX, imageY, width, height, 0, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
}
