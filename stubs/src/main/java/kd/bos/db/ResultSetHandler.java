/*
 * Stand-in for the upgrade host's API: the callback that reads a JDBC result.
 */
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
