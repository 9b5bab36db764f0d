/*
 * Measures and draws text with one picture per character, found by subtracting ' ' from the
 * character code, so glyph 0 is the space. drawString first moves x, y from the anchor point to
 * the top left, using stringWidth and the height of glyph 0, then paints each glyph top left and
 * steps x on by that glyph's width.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A bitmap font: glyph i is the picture of the character ' ' + i.
 */
public class Font
{
    private Tile[] glyphs;

    public static Font create(Tile[] glyphs) {
        Font font = new Font();
        font.load(glyphs);
        return font;
    }

    public void load(Tile[] glyphs) {
        this.glyphs = glyphs;
    }

    public int stringWidth(String s) {
        return substringWidth(s, 0, s.length());
    }

    public int substringWidth(String s, int offset, int length) {
        int width = 0;
        for (int i = offset; i < offset + length; i++) {
            // The width is the sum of the glyph widths, with no spacing added between characters.
            width += glyphs[s.charAt(i) - ' '].width;
        }
        return width;
    }

    public int stringHeight(String s) {
        // Every string has the height of glyph 0, whatever s holds.
        return glyphs[0].height;
    }

    /**
     * Draws s with its anchor point at x, y, as Graphics.drawString places text.
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // For example, a 30-pixel string centred on x 100 starts at x 85.
            x -= stringWidth(s) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= stringHeight(s) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= stringHeight(s);
        }
        for (int i = 0; i < s.length(); i++) {
            Tile glyph = glyphs[s.charAt(i) - ' '];
            glyph.paint(g, x, y, Graphics.TOP | Graphics.LEFT);
            x += glyph.width;
        }
    }
}
