package SCC;

/**
 * Short forms of printing to System.out.
 */
public class StdOut {

    /**
     * @param x
     *            what to print
     */
    public static void print(Object x) {
        // System.out prints a null argument as "null".
        System.out.print(x);
    }

    /**
     * @param x
     *            what to print before the line ends
     */
    public static void println(Object x) {
        System.out.println(x);
    }

    /**
     * Ends the line.
     */
    public static void println() {
        System.out.println();
    }
}
