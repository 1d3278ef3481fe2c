package db.lib;

import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * General Utility functions
 */
public class Utils {
    private static int debug = 0;

    /**
     * Set the debugging level.  Higher is more.
     */
    public void setDebug(int level) {
        // debug is static, so this instance method changes the level for every Utils user.
        debug = level;
    }

    /**
     * Redirect an output stream to the indicated file.  If filename is NULL
     * then use the supplied stream.
     */
    public static PrintStream redirectOutput(PrintStream out, String filename) {
        try {
            if (filename != null) {
                out = new PrintStream(new FileOutputStream(filename));
            }
        } catch (Exception ex) {
            System.out.println("Failed to open output file: " + filename);
        }
        return out;
    }

    /**
     * Report a Exception and detailed error message.
     */
    public static void reportException(String message, Exception ex) {
        System.out.println("*** Error " + message);
        ex.printStackTrace();
    }

    /**
     * Report a Exception and detailed error message.
     */
    public static void reportException(String message, Exception ex,
                                       boolean quiet) {
        // quiet suppresses both the message and the stack trace.
        if (quiet) {
            return;
        }
        reportException(message, ex);
    }
}
