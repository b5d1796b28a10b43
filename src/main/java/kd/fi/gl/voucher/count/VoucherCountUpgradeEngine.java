/*
 * Counts the vouchers again into t_gl_vouchercount for one org, book type and period. First it may
 * delete the old rows for that key, then it inserts a count(*) per fbookeddate taken from
 * t_gl_voucher. As a Callable it can run on a pool, for example through
 * GLThreadService.submitAndGetResult, and it never throws a RuntimeException to its caller.
 */
package kd.fi.gl.voucher.count;

import java.util.concurrent.Callable;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.fi.gl.common.Tuple;

/**
 * Counts the vouchers of one org, book type and period again into t_gl_vouchercount, one row per
 * booked date, in a transaction of its own. Reports (true, null), or (false, what failed).
 */
public class VoucherCountUpgradeEngine implements Callable<Tuple<Boolean, String>> {

    private static final DBRoute GL = DBRoute.of("gl");

    private final long orgId;
    private final long bookTypeId;
    private final long periodId;
    /**
     * When false, no delete runs, so existing rows for the key stay and the new rows are added
     * next to them.
     */
    private final boolean deleteOldCount;

    public VoucherCountUpgradeEngine(long orgId, long bookTypeId, long periodId, boolean deleteOldCount) {
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
        this.periodId = periodId;
        this.deleteOldCount = deleteOldCount;
    }

    @Override
    public Tuple<Boolean, String> call() {
        // requiresNew gives the delete and the insert a transaction of their own, apart from any
        // caller's transaction, so the two commit together or not at all.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                if (deleteOldCount) {
                    DB.execute(GL, new SqlBuilder().append("delete from t_gl_vouchercount where forgid = ? and fbooktypeid = ? and fperiodid = ?",
                            orgId, bookTypeId, periodId));
                }
                // Example: a period with three vouchers on one date and one voucher on another
                // gets two rows, with fcount 3 and 1. A period with no vouchers gets no rows.
                DB.execute(GL, new SqlBuilder().append("insert into t_gl_vouchercount(forgid, fbooktypeid, fperiodid, fbookeddate, fcount)"
                        + " select forgid, fbooktypeid, fperiodid, fbookeddate, count(*) from t_gl_voucher"
                        + " where forgid = ? and fbooktypeid = ? and fperiodid = ? group by forgid, fbooktypeid, fperiodid, fbookeddate",
                        orgId, bookTypeId, periodId));
                return new Tuple<>(true, null);
            } catch (RuntimeException e) {
                // Marking rollback before returning undoes the delete when the insert fails, so
                // the old counts are kept.
                tx.markRollback();
                return new Tuple<>(false, "org " + orgId + ", book type " + bookTypeId + ", period " + periodId + ": " + e.getMessage());
            }
        }
    }
}
