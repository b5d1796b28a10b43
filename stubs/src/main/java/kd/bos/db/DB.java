/*
 * Stand-in for the upgrade host's database API. Every route goes to one H2 database, whose JDBC
 * URL is system property kd.db.url. SQL runs on the calling thread's open TX connection if there
 * is one, else on a connection of its own that commits at once. SQL errors surface unchecked.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;

public final class DB {

    public static final String DEFAULT_URL = "jdbc:h2:mem:kd;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";

    private DB() {
    }

    /**
     * A new connection to the database, for the stand-in's own use (TX opens its connections here).
     */
    public static Connection open() {
        try {
            return DriverManager.getConnection(System.getProperty("kd.db.url", DEFAULT_URL));
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return query(route, sql, null, DataSet::new);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return query(route, sql, DataSet::new);
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(connection -> {
            try (PreparedStatement statement = prepare(connection, sql, params);
                    ResultSet rs = statement.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    /**
     * Runs the statement; returns the number of rows it changed.
     */
    public static int execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static int execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams());
    }

    private static int execute(DBRoute route, String sql, Object[] params) {
        return run(connection -> {
            try (PreparedStatement statement = prepare(connection, sql, params)) {
                return statement.executeUpdate();
            }
        });
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        run(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(statement, params);
                    statement.addBatch();
                }
                return statement.executeBatch();
            }
        });
    }

    /**
     * Whether the table has an index of that name; both names are matched case-insensitively.
     */
    public static boolean exitsIndex(DBRoute route, String table, String index) {
        return query(route, "select count(*) from information_schema.indexes"
                + " where upper(table_name) = upper(?) and upper(index_name) = upper(?)",
                new Object[] {table, index}, rs -> rs.next() && rs.getInt(1) > 0);
    }

    private interface Work<T> {
        T apply(Connection connection) throws Exception;
    }

    private static <T> T run(Work<T> work) {
        try {
            Connection current = TX.current();
            if (current != null) {
                return work.apply(current);
            }
            try (Connection own = open()) {
                return work.apply(own);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        bind(statement, params);
        return statement;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            // a date as the local date and time it shows, so that the zone's historic offsets (such as
            // Asia/Shanghai's +08:05:43 in 1900) do not shift it
            statement.setObject(i + 1, value instanceof Date ? new Timestamp(((Date) value).getTime()).toLocalDateTime() : value);
        }
    }
}
