/*
 * Stand-in for the upgrade host's API: one row of a DataSet. Columns are found by index or by
 * name, case-insensitively; numbers are converted, and null stays null.
 */
package kd.bos.algo;

import java.util.Map;

public class Row {

    private final Map<String, Integer> columns;
    final Object[] values;

    Row(Map<String, Integer> columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String column) {
        Integer index = columns.get(column);
        if (index == null) {
            throw new IllegalArgumentException("no column " + column);
        }
        return values[index];
    }

    public String getString(int index) {
        return text(get(index));
    }

    public String getString(String column) {
        return text(get(column));
    }

    public Long getLong(String column) {
        Number value = (Number) get(column);
        return value == null ? null : value.longValue();
    }

    public Integer getInteger(String column) {
        Number value = (Number) get(column);
        return value == null ? null : value.intValue();
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }
}
