/*
 * Copies the end-of-initialisation period into t_gl_acccurrent and then into t_gl_reciprocal_log,
 * inside one new transaction that is rolled back on any exception. updateInitAcccurrentPeriod
 * first sets fperiodid on the initial rows (no voucher and no voucher entry) matching each
 * reciprocal init state by org, book type, account table and account master id. It then collects
 * buyer entry ids of log rows whose period is 0 and passes them to updateReciprocalLogs in chunks
 * of at most 999. That method reads each entry's period from t_gl_acccurrent and writes it to the
 * logs. The t_gl_acccurrent update runs first because the log stage reads its periods from that
 * table.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.gl.util.GLUtil;

/**
 * 升级时，将初始化结束期间写入到t_gl_acccurrent，并同步到t_gl_reciprocal_log
 */
public class InitAcccurrentPeriodUpgradeService implements IUpgradeService {
	
	private static final String UPDATE_SQL = "update t_gl_acccurrent set fperiodid = ? where fvchentryid = 0 and fvoucherid = 0 and forgid = ? and fbooktypeid = ? and facctableid = ? and faccountid = ?";
	private static final String UPDATE_RECIPROCAL_LOG_SQL = "update t_gl_reciprocal_log set fperiodid  = ? where fbuyerentryid = ?";

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
	        String sqlFileName) {
		try (TXHandle txHandle = TX.requiresNew()) {
	        UpgradeResult upgradeResult = new UpgradeResult();
	        try {
	        	updateInitAcccurrentPeriod();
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

	private void updateInitAcccurrentPeriod() {
		// 更新t_gl_acccurrent表
		List<Object[]> params = new ArrayList<>(64);
		DBRoute dbRoute = DBRoute.of("fi");
		
		// Takes every init state, with no filter on whether initialisation has ended.
		String sql = "select rint.forgid org, rint.fbooktypeid booktype, rint.faccounttableid accounttable, rint.fendinitperiod endinitperiod, acc.fmasterid masterid from t_gl_reci_init_state rint "
				+ " inner join t_bd_account acc on rint.faccountid = acc.fid";
		
		try(DataSet initStateSet = DB.queryDataSet(this.getClass().getName(), dbRoute, sql)) {
			
			Iterator<Row> iterator = initStateSet.iterator();
			while(initStateSet.hasNext()) {
				Row row = iterator.next();
				Long org = row.getLong("org");
				Long bookType = row.getLong("booktype");
				Long accountMasterId = row.getLong("masterid");
				Long accountTable = row.getLong("accounttable");
				Long endInitPeriod = row.getLong("endinitperiod");
				// Parameter order follows UPDATE_SQL: period, org, book type, account table,
				// account master id.
				params.add(new Object[] {endInitPeriod, org, bookType, accountTable, accountMasterId});
				if (params.size() >= 999) {
					DB.executeBatch(dbRoute, UPDATE_SQL, params);
					params.clear();
				}
			}
			
			if (!params.isEmpty()) {
				DB.executeBatch(dbRoute, UPDATE_SQL, params);
			}
		
			// 更新t_gl_reciprocal_log表中未指定的期间
			String reciprocalLogSql = "select fid id, fbuyerentryid buyerentry from t_gl_reciprocal_log where fperiodid = 0";
			try(DataSet reciLogsDt = DB.queryDataSet(this.getClass().getName(), dbRoute, reciprocalLogSql)) {
				
				List<Object> buyerEntryIds = new ArrayList<>(999);
				reciLogsDt.forEach(v -> {
					long buyerEntry = v.getLong("buyerentry");
					buyerEntryIds.add(buyerEntry);
					// Flushing at 999 keeps each IN list in the lookup to at most 999 ids; the
					// list is cleared after each call and reused.
					if (buyerEntryIds.size() >= 999) {
						updateReciprocalLogs(buyerEntryIds);
						buyerEntryIds.clear();
					}
				});
				if (!buyerEntryIds.isEmpty()) {
					updateReciprocalLogs(buyerEntryIds);
				}
			}
		}
	}
	
	/**
	 * Only buyer entries found in t_gl_acccurrent are updated; the rest keep period 0.
	 */
	private void updateReciprocalLogs(List<Object> buyerEntryIds) {
		SqlBuilder acccuSql = new SqlBuilder();
		acccuSql.append("select fid id, fperiodid period from t_gl_acccurrent where ");
		acccuSql.appendIn("fid", buyerEntryIds);
		Map<Object, Long> acccuToPeriodMap = new HashMap<>(999);
		try(DataSet acccuDt = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), acccuSql)) {
			acccuDt.forEach(v -> {
				acccuToPeriodMap.put(v.getLong("id"), v.getLong("period"));
			});
		}
		
		// Several log rows can share a buyer entry, so ids are deduplicated and each entry gets
		// one update, which sets the period on all logs for that entry.
		Set<Object> buyerEntryIdSet = new HashSet<>(buyerEntryIds);
		List<Object[]> reciLogParams = new ArrayList<>(buyerEntryIdSet.size());
		for (Object buyerEntryId : buyerEntryIdSet) {
			Long acccuPeriod = acccuToPeriodMap.get(buyerEntryId);
			if (acccuPeriod != null) {
				reciLogParams.add(new Object[] {acccuPeriod, buyerEntryId});
			}
		}
		
		if (!reciLogParams.isEmpty()) {
			DB.executeBatch(DBRoute.of("fi"), UPDATE_RECIPROCAL_LOG_SQL, reciLogParams);
		}
	}
	
}
