import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A block of text wrapped into lines: wrap fills it, draw paints it.
 */
public class Timer
{
    /**
     * The width of the widest line.
     */
    public int width;
    private Font font;
    private Vector lines = new Vector();

    /**
     * game is not used.
     */
    public Timer(MainGame game) {
    }

    /**
     * Breaks text into lines no wider than maxWidth, between words and at each line break.
     */
    public void wrap(Font font, String text, int maxWidth) {
        this.font = font;
        lines.removeAllElements();
        width = 0;
        int start = 0;
        int end = 0;
        // i runs to text.length() so the last word is handled as if a break followed it.
        for (int i = 0; i <= text.length(); i++) {
            if (i < text.length() && text.charAt(i) != ' ' && text.charAt(i) != '\n') {
                continue;
            }
            // At each break the text since start is measured. If it is too wide, the line ends at
            // the previous break. With 10-pixel glyphs and maxWidth 40, "ab cd" is 50 wide, so
            // "ab" becomes a line and "cd" starts the next. Because end > start is required, a
            // single word wider than maxWidth keeps a line of its own.
            if (end > start && font.substringWidth(text, start, i - start) > maxWidth) {
                addLine(text.substring(start, end));
                start = end + 1;
            }
            end = i;
            // A line break or the end always closes a line, so empty text gives one empty line.
            if (i == text.length() || text.charAt(i) == '\n') {
                addLine(text.substring(start, i));
                start = i + 1;
            }
        }
    }

    private void addLine(String line) {
        lines.addElement(line);
        width = Math.max(width, font.stringWidth(line));
    }

    /**
     * Draws the lines from x, y down. With Graphics.HCENTER in anchor each line is centred in the
     * block's width, else it starts at x.
     */
    public void draw(Graphics g, int x, int y, int anchor) {
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            // Lines are centred in the widest line's width, not in maxWidth.
            int lineX = (anchor & Graphics.HCENTER) != 0 ? x + (width - font.stringWidth(line)) / 2 : x;
            font.drawString(g, line, lineX, y + i * getLineHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    public int getLineHeight() {
        // Glyph height plus 2 pixels between lines.
        return font.stringHeight("") + 2;
    }

    public int getLineCount() {
        return lines.size();
    }
}
