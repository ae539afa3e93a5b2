import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The text table, read from /strings.txt: each line is a string id, a space and its text, where
 * a | stands for a line break.
 */
public final class Strings {
    public static final String[] text = new String[160];

    static {
        try {
            InputStream in = Strings.class.getResourceAsStream("/strings.txt");
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            // At end of stream the loop runs once more while the line holds text, so a last line
            // with no newline is still stored.
            while ((c = reader.read()) != -1 || line.length() > 0) {
                if (c == '\n' || c == -1) {
                    String l = line.toString();
                    int space = l.indexOf(' ');
                    if (space > 0 && !l.startsWith("#")) {
                        // The id must parse as a number below 160, or parseInt or the array store
                        // throws; a later line with the same id overwrites an earlier one.
                        text[Integer.parseInt(l.substring(0, space))] = l.substring(space + 1).replace('|', '\n');
                    }
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            reader.close();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }
}
