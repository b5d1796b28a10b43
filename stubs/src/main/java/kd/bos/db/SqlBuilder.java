/*
 * Stand-in for the upgrade host's API: collects SQL text and its bound parameters.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    /**
     * Adds " field IN (?,?,...)" with one bound parameter per value.
     */
    public SqlBuilder appendIn(String field, List<?> values) {
        sql.append(' ').append(field).append(" IN (")
                .append(String.join(",", Collections.nCopies(values.size(), "?"))).append(')');
        params.addAll(values);
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
