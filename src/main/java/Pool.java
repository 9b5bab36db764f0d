/*
 * Loads a text table into an array indexed by text id. The constructor scans the resource line by
 * line and keeps each id with its unescaped text. It then sizes the array to the highest id plus
 * one and fills it, and get reads from that array by id.
 */
import java.util.Vector;

/**
 * The text table: each line of /res/id.txt is a text id, an = and the text, in which \n stands for
 * a line break.
 */
public class Pool
{
    private String[] texts;

    public Pool(int id) {
        String table = new String(Resources.readBytes(id + ".txt"));
        Vector ids = new Vector();
        Vector values = new Vector();
        int count = 0;
        int start = 0;
        while (start < table.length()) {
            int end = table.indexOf('\n', start);
            if (end < 0) {
                end = table.length();
            }
            int equals = table.indexOf('=', start);
            // A line counts only when its first = comes before the line's end; any other line, a
            // blank one included, is skipped.
            if (equals >= 0 && equals < end) {
                int textId = Integer.parseInt(table.substring(start, equals).trim());
                ids.addElement(new Integer(textId));
                values.addElement(unescape(table.substring(equals + 1, end)));
                count = Math.max(count, textId + 1);
            }
            start = end + 1;
        }
        // With ids 0 and 4 the array has 5 entries and ids 1 to 3 stay null; a later line with the
        // same id overwrites an earlier one.
        texts = new String[count];
        for (int i = 0; i < ids.size(); i++) {
            texts[((Integer) ids.elementAt(i)).intValue()] = (String) values.elementAt(i);
        }
    }

    private static String unescape(String text) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            // A backslash that is not followed by n is kept as it is.
            if (text.charAt(i) == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
                result.append('\n');
                i++;
            } else {
                result.append(text.charAt(i));
            }
        }
        return result.toString();
    }

    public String get(int id) {
        return texts[id];
    }
}
