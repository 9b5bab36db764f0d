import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * The view onto a tile map: it shows viewWidth x viewHeight pixels of the map from the map pixel
 * x, y at the top left of the screen. Cell 0 is left empty, cell n is tile n of the tile set image.
 */
public class Camera
{
    public int x;
    public int y;
    private int viewWidth;
    private int viewHeight;
    private TiledLayer layer;

    public static Camera create(int viewWidth, int viewHeight) {
        Camera camera = new Camera();
        camera.viewWidth = viewWidth;
        camera.viewHeight = viewHeight;
        return camera;
    }

    public void init(int mapWidth, int mapHeight, Image tiles, int tileWidth, int tileHeight) {
        layer = new TiledLayer(mapWidth, mapHeight, tiles, tileWidth, tileHeight);
    }

    public void setTile(int x, int y, int tile) {
        // Cell 0 is empty in TiledLayer. Cell n is tile n, counted from 1.
        layer.setCell(x, y, tile);
    }

    public void moveTo(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void paint(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // clipRect intersects with the current clip, so the view can only shrink what the caller
        // allowed.
        g.clipRect(0, 0, viewWidth, viewHeight);
        // Placing the layer at -x, -y puts map pixel x, y at screen 0, 0. With 16-pixel tiles, x =
        // 32 shows column 2 at the left edge.
        layer.setPosition(-x, -y);
        layer.paint(g);
        // The caller's clip is restored so drawing after the map is not cut to the view.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
