/*
 * Stand-in for the upgrade host's transaction API. requiresNew opens a transaction with a
 * connection of its own on the calling thread, stacked over any outer one; DB runs SQL on the
 * innermost open transaction of the thread.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public final class TX {

    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle requiresNew() {
        return requiresNew("");
    }

    public static TXHandle requiresNew(String name) {
        Connection connection = DB.open();
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        TXHandle handle = new TXHandle(connection);
        OPEN.get().push(handle);
        return handle;
    }

    /**
     * The connection of the thread's innermost open transaction, or null; for the stand-in's DB.
     */
    public static Connection current() {
        TXHandle handle = OPEN.get().peek();
        return handle == null ? null : handle.connection;
    }

    static void ended(TXHandle handle) {
        OPEN.get().remove(handle);
    }
}
