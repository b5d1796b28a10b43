package kd.fi.gl.accsys;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AccSysUtil {

    private AccSysUtil() {
    }

    /**
     * The org's book of that book type, or null when it has none.
     */
    public static AccountBookInfo getBookFromAccSys(Long orgId, Long bookTypeId) {
        return DB.query(DBRoute.of("gl"), "select fbasecurrencyid from t_gl_accountbook where forgid = ? and fbooktypeid = ?",
                new Object[] {orgId, bookTypeId}, rs -> rs.next() ? new AccountBookInfo(rs.getLong(1)) : null);
    }
}
