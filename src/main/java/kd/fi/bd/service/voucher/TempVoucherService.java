package kd.fi.bd.service.voucher;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * The index of temp-saved vouchers, one row per entry.
 */
public class TempVoucherService {

    private static final DBRoute GL = DBRoute.of("gl");
    private static final String TEMP_SAVED = "A";

    private TempVoucherService() {
    }

    /**
     * Rebuilds t_gl_tempvoucher_index from the entries of every temp-saved voucher.
     */
    public static void reInit() {
        rebuild("t_gl_tempvoucher_index", "faccountid", "");
    }

    /**
     * Empties the index table and fills it, in one transaction, with a row per entry of every
     * temp-saved voucher that passes entryCondition, carrying the entry's column.
     */
    static void rebuild(String indexTable, String entryColumn, String entryCondition) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DB.execute(GL, "delete from " + indexTable);
                DB.execute(GL, new SqlBuilder().append("insert into " + indexTable
                        + "(fvoucherid, fentryid, forgid, fbooktypeid, fperiodid, " + entryColumn + ")"
                        + " select v.fid, e.fentryid, v.forgid, v.fbooktypeid, v.fperiodid, e." + entryColumn
                        + " from t_gl_voucher v inner join t_gl_voucherentry e on e.fid = v.fid where v.fbillstatus = ?"
                        + entryCondition, TEMP_SAVED));
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
