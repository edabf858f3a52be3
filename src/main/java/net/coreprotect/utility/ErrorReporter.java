package net.coreprotect.utility;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class ErrorReporter {
    private static final Logger LOGGER = Logger.getLogger("HyperProtect");

    private ErrorReporter() {}

    public static void report(Exception e) {
        LOGGER.log(Level.SEVERE, e.toString(), e);
    }
}
