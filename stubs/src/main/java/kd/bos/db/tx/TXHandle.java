/*
 * Stand-in for the upgrade host's transaction API: one open transaction. close() commits it, or
 * rolls it back once marked, and gives the thread back to the outer transaction.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {

    final Connection connection;
    private boolean rollback;

    TXHandle(Connection connection) {
        this.connection = connection;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        TX.ended(this);
        try (Connection c = connection) {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
