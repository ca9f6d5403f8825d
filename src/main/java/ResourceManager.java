/*
 * Reads a UTF-8 text resource once, in the constructor, into a key-to-text table that getString
 * then reads by numeric id.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

// The texts of one section ("midlet", "menu", "canvas") in one language,
// read from /section_language.txt: a "number=text" line each, \n for a line break
public class ResourceManager {
    private Hashtable strings = new Hashtable();

    public ResourceManager(String section, String language) {
        try {
            InputStream is = getClass().getResourceAsStream("/" + section + "_" + language + ".txt");
            InputStreamReader reader = new InputStreamReader(is, "UTF-8");
            StringBuffer line = new StringBuffer();
            boolean escape = false;
            int c;
            while ((c = reader.read()) != -1) {
                if (escape) {
                    // After a backslash, 'n' becomes a line break and any other character,
                    // including a newline or second backslash, is kept as is.
                    line.append(c == 'n' ? '\n' : (char) c);
                    escape = false;
                } else if (c == '\\') {
                    escape = true;
                } else if (c == '\n') {
                    addLine(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            // Stores the final line, which has no trailing newline to trigger addLine.
            addLine(line.toString());
            reader.close();
        } catch (IOException ex) {
        }
    }

    private void addLine(String line) {
        int i = line.indexOf('=');
        // Lines without '=' or starting with it are dropped; a repeated key keeps its last text.
        if (i > 0) {
            strings.put(line.substring(0, i), line.substring(i + 1));
        }
    }

    public String getString(int id) {
        // Keys are strings, so the id is turned into one; an id with no line gives null.
        return (String) strings.get("" + id);
    }
}
