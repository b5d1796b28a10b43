/*
 * Stand-in for the upgrade host's voucher-building service, on its tracker table
 * t_ai_daptracker(fid, fsourcebillid, fbilltype, foperation).
 */
package kd.bos.ext.fi.ai;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.sequence.SequenceReader;

public final class DapBuildVoucherCommonUtil {

    private static final DBRoute AI = DBRoute.of("ai");

    public enum executeType {
        /** Writes one tracker row for each bill not yet tracked. */
        INSERTWRITE
    }

    private DapBuildVoucherCommonUtil() {
    }

    public static void executeWriteBillDBOperation(String billType, String operation, List<Long> billIds, executeType type) {
        Set<Long> untracked = new LinkedHashSet<>(billIds);
        SqlBuilder sql = new SqlBuilder().append("select fsourcebillid from t_ai_daptracker where fbilltype = ? and", billType)
                .appendIn("fsourcebillid", new ArrayList<>(untracked));
        untracked.removeAll(DB.query(AI, sql, rs -> {
            Set<Long> tracked = new HashSet<>();
            while (rs.next()) {
                tracked.add(rs.getLong(1));
            }
            return tracked;
        }));
        Long[] ids = new SequenceReader(AI).getSequences(new Long[0], "t_ai_daptracker", untracked.size());
        List<Object[]> rows = new ArrayList<>();
        int i = 0;
        for (Long billId : untracked) {
            rows.add(new Object[] {ids[i++], billId, billType, operation});
        }
        DB.executeBatch(AI, "insert into t_ai_daptracker(fid, fsourcebillid, fbilltype, foperation) values (?, ?, ?, ?)", rows);
    }
}
