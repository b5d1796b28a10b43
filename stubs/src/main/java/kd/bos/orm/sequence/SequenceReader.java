/*
 * Stand-in for the upgrade host's id service: new ids from a database sequence per table, which
 * starts above the highest value of the table's primary-key column, whatever its name. It runs in
 * a transaction of its own, so the caller's transaction is not committed by it.
 */
package kd.bos.orm.sequence;

import java.util.Arrays;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class SequenceReader {

    private final DBRoute route;

    public SequenceReader(DBRoute route) {
        this.route = route;
    }

    @SuppressWarnings("unchecked")
    public <T> T[] getSequences(T[] type, String table, int count) {
        T[] ids = Arrays.copyOf(type, count);
        if (count == 0) {
            return ids;
        }
        String sequence = "seq_" + table;
        try (TXHandle ignored = TX.requiresNew()) {
            String key = DB.query(route, "select k.column_name from information_schema.table_constraints c"
                    + " join information_schema.key_column_usage k on k.constraint_schema = c.constraint_schema"
                    + " and k.constraint_name = c.constraint_name"
                    + " where c.constraint_type = 'PRIMARY KEY' and upper(c.table_name) = upper(?)",
                    new Object[] {table}, rs -> rs.next() ? rs.getString(1) : null);
            long start = DB.query(route, "select coalesce(max(" + key + "), 0) + 1 from " + table, rs -> rs.next() ? rs.getLong(1) : 1L);
            DB.execute(route, new SqlBuilder().append("create sequence if not exists " + sequence + " start with ?", start));
            DB.query(route, "select next value for " + sequence + " from system_range(1, ?)", new Object[] {count}, rs -> {
                for (int i = 0; rs.next(); i++) {
                    ids[i] = (T) Long.valueOf(rs.getLong(1));
                }
                return null;
            });
        }
        return ids;
    }
}
