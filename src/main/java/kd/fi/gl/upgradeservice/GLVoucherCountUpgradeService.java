/*
 * Rebuilds voucher counts for each distinct org, book type and period found in account balances or
 * in vouchers listed in the temporary voucher index. One VoucherCountUpgradeEngine per combination
 * is submitted to the GL thread pool, and the futures are checked in groups. After a failed group,
 * no further combinations are submitted. Count rows with no booked date are deleted only when
 * every checked task succeeded.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.voucher.count.VoucherCountUpgradeEngine;

/**
 * 总账生成凭证数量统计
 *
 */
public class GLVoucherCountUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(GLVoucherCountUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            logger.info("GLVoucherCountUpgradeService upgrade begin");
            // The success flag is whatever doUpgrade returns; an exception is logged and makes it
            // false.
            result.setSuccess(doUpgrade());
        } catch (Exception e) {
            logger.error("GLVoucherCountUpgradeService error: " + e.getMessage(), e);
            result.setSuccess(false);
        }
        logger.info("GLVoucherCountUpgradeService upgrade end");
        return result;
    }

    private boolean doUpgrade() {
        boolean isUpgradeSuccess = true;
        List<Future<Tuple<Boolean, String>>> resultList = new ArrayList<>();
        // Union followed by distinct makes a combination present in both sources run only once.
        try (DataSet balanceDS =
            DB.queryDataSet(this.getClass().getName(), DBRoute.of("gl"), "select distinct forgid,fbooktypeid,fperiodid from t_gl_acctbalance");
            DataSet voucherDs = DB.queryDataSet(this.getClass().getName(), DBRoute.of("gl"),
            "select forgid,fbooktypeid,fperiodid from t_gl_voucher where fid in (select distinct fvoucherid from t_gl_tempvoucher_index)");
            DataSet dataSet = balanceDS.union(voucherDs).distinct()) {
            for (Row row : dataSet) {
                long org = row.getLong("forgid");
                long booktype = row.getLong("fbooktypeid");
                long period = row.getLong("fperiodid");
    		    VoucherCountUpgradeEngine upgradeEngine = new VoucherCountUpgradeEngine(org, booktype,
    		        period, true);
    		    Future<Tuple<Boolean, String>> future = GLThreadService.submitAndGetResult("GLVoucherCountUpgradeService", upgradeEngine);
    			resultList.add(future);
    			// Results are collected once more than 100 futures are pending, i.e. after every
    			// 101st submission. Each get blocks until its task ends.
    			if (resultList.size() > 100) {
    				// 等待结果
    				for (Future<Tuple<Boolean, String>> taskResult : resultList) {
    					try {
    						boolean resultSuc = taskResult.get().item1;
    						// A false result ends the check of this group at once, and the list is
    						// then cleared, so the group's remaining futures are never waited on.
    						if (!resultSuc) {
    							isUpgradeSuccess = false;
    							logger.error("GLVoucherCountUpgradeService error data : " + taskResult.get().item2);
    							break;
    						}
    					} catch (Exception e) {
    						// An exception from a task marks failure, but the group's other
    						// futures are still checked.
    						logger.error("voucher_count_upgrade_failed on " + e.getMessage(), e);
    						isUpgradeSuccess = false;
    					}
    				}
    				resultList.clear();
    			}
    			// After a failure, no more rows are read and no more tasks are submitted.
    			if (!isUpgradeSuccess) {
    				break;
    			}
            }
        }
        // The final group of at most 100 futures is checked only if every earlier group succeeded.
        if (isUpgradeSuccess) {
            // 等待结果
            for (Future<Tuple<Boolean, String>> taskResult : resultList) {
                try {
                    boolean resultSuc = taskResult.get().item1;
                    if (!resultSuc) {
                        isUpgradeSuccess = false;
                        logger.error("GLVoucherCountUpgradeService error data : " + taskResult.get().item2);
                        break;
                    }
                } catch (Exception e) {
                    logger.error("voucher_count_upgrade_failed on " + e.getMessage(), e);
                    isUpgradeSuccess = false;
                }
            }
        }
        // 清除空的统计
        if (isUpgradeSuccess) {
            // The delete runs only after full success, so a failed run leaves these rows in place.
            DB.execute(DBRoute.of("gl"), "delete from t_gl_vouchercount where fbookeddate is null ");
        }
        return isUpgradeSuccess;
    }
}
