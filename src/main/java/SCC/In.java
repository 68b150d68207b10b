package SCC;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.NoSuchElementException;

/**
 * Reads whitespace-separated integers from a text file, such as a graph file.
 */
public class In {

    private final String file;
    private final String[] tokens;
    private int next;

    /**
     * Reads the whole file.
     *
     * @param file
     *            path of the file
     * @throws IllegalArgumentException
     *             if the file cannot be read
     */
    public In(String file) {
        this.file = file;
        try {
            // The whole file is read into memory; trimming stops leading whitespace from giving
            // split an empty first token.
            String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8).trim();
            // "".split returns one empty token, so empty text is mapped to zero tokens instead.
            tokens = text.isEmpty() ? new String[0] : text.split("\\s+");
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + file + ": " + e.getMessage(), e);
        }
    }

    /**
     * @return true if no token is left
     */
    public boolean isEmpty() {
        return next == tokens.length;
    }

    /**
     * @return the next token as an int
     * @throws NoSuchElementException
     *             at the end of the file
     * @throws NumberFormatException
     *             if the token is not an integer
     */
    public int readInt() {
        if (isEmpty()) {
            throw new NoSuchElementException(file + " ends where an integer was expected");
        }
        // The cursor advances before parsing, so a token that is not an integer is still consumed.
        String t = tokens[next++];
        try {
            return Integer.parseInt(t);
        } catch (NumberFormatException e) {
            // The message names both the file and the token that failed.
            throw new NumberFormatException(file + ": '" + t + "' is not an integer");
        }
    }
}
