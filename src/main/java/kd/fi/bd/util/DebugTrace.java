package kd.fi.bd.util;

public class DebugTrace {

    private DebugTrace() {
    }

    /**
     * Whether debug tracing is on: system property fi.bd.debugtrace is true.
     */
    public static boolean enable() {
        return Boolean.getBoolean("fi.bd.debugtrace");
    }
}
