/*
 * Stand-in for the upgrade host's API: a database route. The host keeps several databases; the
 * stand-in sends every route to the one H2 database that DB opens.
 */
package kd.bos.db;

public class DBRoute {

    public DBRoute(String routeKey) {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
