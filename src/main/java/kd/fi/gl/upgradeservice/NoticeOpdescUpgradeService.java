/*
 * Sets each accounting notice's fpeerdesc from the voucher entry descriptions on the opposite side
 * of the same log record. doUpgrade splits the fid range of t_gl_acnotice_relation into windows of
 * up to 3000 ids. For each window, genMap fills two instance maps from the self and opposite log
 * entries, batchUpdate turns them into update statements run in one new transaction, and the maps
 * are cleared afterwards. genMap and batchUpdate share these maps, so calls on one instance must
 * not overlap.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.notice.NoticeUtils;
import kd.fi.gl.util.GLUtil;

public class NoticeOpdescUpgradeService implements IUpgradeService {

    /**
     * Maps log-record fid to self voucher entry id to that entry's description; genMap fills it,
     * and batchUpdate reads and clears it.
     */
    private final Map<Long, Map<Long, String>> fid2entryid2desc = new HashMap<>();
    /**
     * Has the same shape, for the opposite-side voucher entries.
     */
    private final Map<Long, Map<Long, String>> fid2opentryid2desc = new HashMap<>();

    private static final DBRoute FI = new DBRoute("fi");

    private static final int BATCH_SIZE = 3000; // 每批次数量

    private static final String SQL_SELECT_SELF = "select a.fid, fvchentryid, fdescription from t_gl_acnotice_logentry a " +
            "inner join t_gl_voucherentry b on a.fvchentryid=b.fentryid where a.fid > ? and a.fid <= ?";

    private static final String SQL_SELECT_OPPO = "select a.fid, fopvchentryid, fdescription from t_gl_acnotice_oplogentry a " +
            "inner join t_gl_voucherentry b on a.fopvchentryid=b.fentryid where a.fid > ? and a.fid <= ?";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // An error in any window ends the whole run. Earlier windows stay committed, because each
        // ran in its own transaction.
        try {
            doUpgrade();
            result.setSuccess(true);
        } catch (Exception e) {
            result.setErrorInfo(GLUtil.printError(e));
            result.setSuccess(false);
        }
        return result;
    }

    private void doUpgrade() {
        // Starting at 0 means relation fids of 0 or below are never covered.
        long startIndex = 0;
        int batchCount = 0;
        int maxBatch = BillParamUtil.getIntegerValue("83bfebc8000017ac",
                "prop.fi.gl.acnotice.opdesc.upgrade.maxbatch", 50000);
        // There is no retry. The loop ends at the parameter limit (default 50000) or when no fid
        // remains.
        while (batchCount < maxBatch) {
            batchCount++;
            // For relation fids 1 to 5000, the first call returns 3000 and the second 5000, giving
            // windows (0,3000] and (3000,5000]. The third call finds max over no rows, SQL NULL,
            // which getLong reads as 0.
            long endIndex = getEndIndex(startIndex);
            if (endIndex <= 0) {
                break;
            }
            batchUpdate(startIndex, endIndex);
            startIndex = endIndex;
        }
    }

    private void batchUpdate(long startIndex, long endIndex) {
        genMap(startIndex, endIndex);
        List<Object[]> params = new ArrayList<>();
        fid2entryid2desc.forEach((fid, entryid2desc) -> {
            List<Long> entryIds = new ArrayList<>(entryid2desc.keySet());
            Map<Long, String> opentryid2desc = fid2opentryid2desc.get(fid);
            // A record with self entries but no opposite entries is skipped. One with only
            // opposite entries is never visited, so both sides are needed for an update.
            if (null == opentryid2desc) {
                return;
            }
            List<Long> opEntryIds = new ArrayList<>(opentryid2desc.keySet());
            // Descriptions are joined with ";" in HashMap key order, not entry id order, so
            // entries 101 "A" and 102 "B" give "A;B" or "B;A".
            String desc = entryIds.stream().map(entryid2desc::get).reduce((x, y) -> (x + ";" + y)).orElseThrow(() -> new IllegalStateException("fail to get desc"));
            // The text is cut to its first 666 characters (a shorter text stays whole) when
            // NoticeUtils.getChineseStrLen exceeds 666.
            desc = NoticeUtils.getChineseStrLen(desc) > 666 ? desc.substring(0, Math.min(666, desc.length())) : desc;
            String opDesc = opEntryIds.stream().map(opentryid2desc::get).reduce((x, y) -> (x + ";" + y)).orElseThrow(() -> new IllegalStateException("fail to get desc"));
            opDesc = NoticeUtils.getChineseStrLen(opDesc) > 666 ? opDesc.substring(0, Math.min(666, opDesc.length())) : opDesc;
            // The pairing is crossed. For self entries {101, 102} with "A;B" and opposite {201}
            // with "C", notices of 101 and 102 get "C" and notices of 201 get "A;B".
            params.add(new Object[]{opDesc, entryIds});
            params.add(new Object[]{desc, opEntryIds});
        });
        // All updates of the window share one new transaction. A failure leaves none of them
        // applied and is rethrown, which ends the run.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                params.forEach(param -> {
                    SqlBuilder sql = new SqlBuilder();
                    sql.append("update t_gl_acnotice set fpeerdesc=? where", param[0]);
                    sql.appendIn("fvoucherentryid", (List) param[1]);
                    DB.execute(FI, sql);
                });
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
        // Clearing here keeps one window's rows from carrying into the next. It is skipped when an
        // update throws, but the run stops in that case.
        fid2entryid2desc.clear();
        fid2opentryid2desc.clear();
    }

    private void genMap(long startIndex, long endIndex) {
        // Both queries use the same range (startIndex, endIndex], taken from the relation table's
        // fid and applied to the log entry tables' fid.
        DB.query(FI,
                SQL_SELECT_SELF, new Object[]{startIndex, endIndex},
                result -> {
                    while (result.next()) {
                        Long fid = result.getLong("fid");
                        Long entryid = result.getLong("fvchentryid");
                        String desc = result.getString("fdescription");
                        if (fid2entryid2desc.containsKey(fid)) {
                            fid2entryid2desc.get(fid).put(entryid, desc);
                        } else {
                            Map<Long, String> entryid2desc = new HashMap<>();
                            entryid2desc.put(entryid, desc);
                            fid2entryid2desc.put(fid, entryid2desc);
                        }
                    }
                    return null;
                });
        DB.query(FI,
                SQL_SELECT_OPPO, new Object[]{startIndex, endIndex},
                result -> {
                    while (result.next()) {
                        Long fid = result.getLong("fid");
                        Long opentryid = result.getLong("fopvchentryid");
                        String desc = result.getString("fdescription");
                        if (fid2opentryid2desc.containsKey(fid)) {
                            fid2opentryid2desc.get(fid).put(opentryid, desc);
                        } else {
                            Map<Long, String> entryid2desc = new HashMap<>();
                            entryid2desc.put(opentryid, desc);
                            fid2opentryid2desc.put(fid, entryid2desc);
                        }
                    }
                    return null;
                });
    }

    private long getEndIndex(long startIndex) {
        // The max of the next 3000 fids above startIndex, taken in ascending order, is the
        // window's upper end.
        return DB.query(FI,
                "select max(fid) fid from(select top " + BATCH_SIZE + " fid from t_gl_acnotice_relation where fid > ? order by fid asc) a",
                new Object[]{startIndex},
                resultSet -> resultSet.next() ? resultSet.getLong("fid") : 0
        );
    }
}
