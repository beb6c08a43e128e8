// Stands in for the host server's application framework API (plain in-memory stand-in, not the real server).
package com.calnera.apps.domain.util;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

/** Runs MQL commands through the kernel and turns a failure into a FrameworkException. */
public final class MqlUtil {

    private MqlUtil() {
    }

    public static String mqlCommand(Context context, String command) throws FrameworkException {
        return run(context, command, new String[0]);
    }

    /** Runs a command whose $1, $2 ... are the given arguments. */
    public static String mqlCommand(Context context, String command, String[] args) throws FrameworkException {
        return run(context, command, args == null ? new String[0] : args);
    }

    /**
     * Runs a command; with {@code useArgs} its $1, $2 ... are the given arguments, without it the
     * command is run as written.
     */
    public static String mqlCommand(Context context, String command, boolean useArgs, String[] args)
            throws FrameworkException {
        return run(context, command, useArgs && args != null ? args : new String[0]);
    }

    private static String run(Context context, String command, String[] args) throws FrameworkException {
        MQLCommand mql = new MQLCommand();
        boolean ok;
        try {
            ok = mql.executeCommand(context, command, args);
        } catch (MatrixException e) {
            throw new FrameworkException(e.getMessage() == null ? e.toString() : e.getMessage());
        }
        if (!ok) {
            String error = mql.getError();
            throw new FrameworkException(error == null || error.trim().isEmpty()
                    ? "MQL command failed: " + command : error.trim());
        }
        String result = mql.getResult();
        if (result == null) {
            return "";
        }
        // the result without the line end the kernel puts after the last line
        while (result.endsWith("\n")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
