/*
 * Sets fbookeddate on the initial t_gl_acccurrent rows (no voucher and no voucher entry) to the
 * begin date of the end-of-initialisation period, for every reciprocal init state whose
 * initialisation has ended. Rows are matched by org, book type, account table and account master
 * id. Updates go out in batches of at most 999 inside one new transaction that is rolled back on
 * any exception.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.util.GLUtil;

/**
 * 升级时，将历史关账数据写入到t_gl_acccurrent
 */
public class InitAcccurrentUpgradeService implements IUpgradeService {
	
	private static final String UPDATE_SQL = "update t_gl_acccurrent set fbookeddate = ? where fvchentryid = 0 and fvoucherid = 0 and forgid = ? and fbooktypeid = ? and facctableid = ? and faccountid = ?";

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
	        String sqlFileName) {
		// The result is returned from inside the try-with-resources, so the transaction closes
		// after the result is built and commits unless markRollback was called.
		try (TXHandle txHandle = TX.requiresNew()) {
	        UpgradeResult upgradeResult = new UpgradeResult();
	        try {
	        	updateInitAcccurrent();
	        	//更新结果
	            upgradeResult.setSuccess(true);
	        } catch (Exception e) {
	        	txHandle.markRollback();
	            upgradeResult.setErrorInfo(GLUtil.printError(e));
	            upgradeResult.setSuccess(false);
	        }
	        return upgradeResult;
	    }
	}

	private void updateInitAcccurrent() {
		// 更新t_gl_acccurrent表
		List<Object[]> params = new ArrayList<>(64);
		DBRoute dbRoute = DBRoute.of("fi");
		
		String sql = "select rint.forgid org, rint.fbooktypeid booktype, rint.faccounttableid accounttable, rint.fendinitperiod endinitperiod, acc.fmasterid masterid from t_gl_reci_init_state rint "
				+ " inner join t_bd_account acc on rint.faccountid = acc.fid"
				+ " where rint.fisendinit = '1'";
		
		try(DataSet initStateSet = DB.queryDataSet(this.getClass().getName(), dbRoute, sql)) {
			
			Iterator<Row> iterator = initStateSet.iterator();
			while(iterator != null && initStateSet.hasNext()) {
				Row row = iterator.next();
				Long org = row.getLong("org");
				Long bookType = row.getLong("booktype");
				Long accountMasterId = row.getLong("masterid");
				Long accountTable = row.getLong("accounttable");
				Long endInitPeriod = row.getLong("endinitperiod");
				// Loads only the begindate field of the period; when the period cannot be found
				// the state is skipped and its rows keep their booked date.
				DynamicObject period = PeriodUtil.getPeriod(endInitPeriod, "begindate");
				if(period == null) {
					continue;
				}
				Date beginDate = period.getDate("begindate");
				// Parameter order follows UPDATE_SQL: date, org, book type, account table, account
				// master id.
				params.add(new Object[] {beginDate, org, bookType, accountTable, accountMasterId});
				if (params.size() >= 999) {
					DB.executeBatch(DBRoute.of("fi"), UPDATE_SQL, params);
					params.clear();
				}
			}
			
			// Flushes the final partial batch of under 999 rows.
			if (!CollectionUtils.isEmpty(params)) {
				DB.executeBatch(DBRoute.of("fi"), UPDATE_SQL, params);
			}
		}
	}
	
}
