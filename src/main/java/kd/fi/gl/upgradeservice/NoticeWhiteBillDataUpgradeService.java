/*
 * After the upgrade SQL runs, finds accounting notices whose fid appears as no fsourcebillid in
 * t_ai_daptracker. It passes those fids to DapBuildVoucherCommonUtil as "audit" operations of type
 * INSERTWRITE for gl_acnotice. The scan and all calls run inside one new transaction. Any
 * exception marks the transaction for rollback and is reported in the result instead of being
 * thrown.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.gl.util.GLUtil;

public class NoticeWhiteBillDataUpgradeService implements IUpgradeService {
    private static final int SIZE = 10000;
    public NoticeWhiteBillDataUpgradeService() {
    }

    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // 在新事务中执行，出错时回滚
        try (TXHandle txHandle = TX.requiresNew()) {
            UpgradeResult result = new UpgradeResult();
            try {
                upgradeWhiteBillData();
                result.setSuccess(true);
            } catch (Exception e) {
                txHandle.markRollback();
                result.setErrorInfo(GLUtil.printError(e));
                result.setSuccess(false);
            }
            return result;
        }
    }
    private static void upgradeWhiteBillData() {
        // 查询t_gl_acnotice中有但是t_ai_daptracker里没有的数据
        String queryNoticeSql = "select a.fid from t_gl_acnotice a left join t_ai_daptracker b on a.fid=b.fsourcebillid where b.fid is null";
        List<Long> ids = new ArrayList<>(SIZE);
        try (DataSet dataSet = DB.queryDataSet("upgradeWhiteBillData", DBRoute.of("gl"), queryNoticeSql)) {
            for (Row row : dataSet) {
                ids.add(row.getLong("fid"));
                // The flush happens once the list exceeds SIZE, so each full call carries 10001
                // ids. Clearing the list lets it collect the next group.
                if (ids.size() > SIZE) {
                    DapBuildVoucherCommonUtil.executeWriteBillDBOperation("gl_acnotice", "audit", ids, DapBuildVoucherCommonUtil.executeType.INSERTWRITE);
                    ids.clear();
                }
            }
        }
        // Leftover ids, fewer than 10001, are sent after the data set closes. If no notice lacks a
        // tracker row, nothing is sent.
        if (!ids.isEmpty()) {
            DapBuildVoucherCommonUtil.executeWriteBillDBOperation("gl_acnotice", "audit", ids, DapBuildVoucherCommonUtil.executeType.INSERTWRITE);
        }
    }


}
