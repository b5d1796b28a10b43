/*
 * Stand-in for the upgrade host's API: the rows of a query, held in memory. It is its own
 * iterator, so iterator() and hasNext()/next() share one cursor.
 */
package kd.bos.algo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final List<Row> rows;
    private int cursor;

    public DataSet(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        Map<String, Integer> columns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (int i = meta.getColumnCount(); i > 0; i--) {
            columns.put(meta.getColumnLabel(i), i - 1);
        }
        rows = new ArrayList<>();
        while (rs.next()) {
            Object[] values = new Object[meta.getColumnCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = rs.getObject(i + 1);
            }
            rows.add(new Row(columns, values));
        }
    }

    private DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.get(cursor++);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /**
     * The rows not yet read of this set, then those of the other.
     */
    public DataSet union(DataSet other) {
        List<Row> all = new ArrayList<>(rows.subList(cursor, rows.size()));
        all.addAll(other.rows.subList(other.cursor, other.rows.size()));
        return new DataSet(all);
    }

    public DataSet distinct() {
        Map<List<Object>, Row> unique = new LinkedHashMap<>();
        for (Row row : rows.subList(cursor, rows.size())) {
            unique.putIfAbsent(Arrays.asList(row.values), row);
        }
        return new DataSet(new ArrayList<>(unique.values()));
    }

    @Override
    public void close() {
        rows.clear();
    }
}
