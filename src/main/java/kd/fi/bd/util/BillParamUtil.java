package kd.fi.bd.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BillParamUtil {

    private BillParamUtil() {
    }

    /**
     * The app's parameter of that key, or the default when it is not set.
     */
    public static int getIntegerValue(String appId, String key, int defaultValue) {
        String value = DB.query(DBRoute.of("fi"), "select fvalue from t_bd_billparam where fappid = ? and fkey = ?",
                new Object[] {appId, key}, rs -> rs.next() ? rs.getString(1) : null);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }
}
