/*
 * Fills t_gl_initacccurrent rows whose fcurlocal is 0 with the base currency of their account
 * book, which is found from org and book type. The rows are read in one query and the updates go
 * out in batches of at most 999. All of it runs inside a new transaction that is rolled back on
 * any exception, with the error put in the result.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.GLUtil;

/**
 * 更新t_gl_initacccurrent，对于未指定的fcurlocal，默认取账簿下的基准币
 */
public class InitAccctCurLocalUpgradeService implements IUpgradeService {
	
	private static final String UPDATE_SQL = "update t_gl_initacccurrent set fcurlocal = ? where fid = ?";

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
	        String sqlFileName) {
		try (TXHandle txHandle = TX.requiresNew()) {
	        UpgradeResult upgradeResult = new UpgradeResult();
	        try {
	        	updateInitAcccurrentLocalCur();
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

	private void updateInitAcccurrentLocalCur() {
		
		DBRoute dbRoute = DBRoute.of("fi");
		String sql = "select fid ,forgid, fbooktypeid from t_gl_initacccurrent where fcurlocal = 0";
		try(DataSet initAcccurrentDt = DB.queryDataSet(this.getClass().getName(), dbRoute, sql)) {
			List<Object[]> params = new ArrayList<>(64);
			Map<String, AccountBookInfo> bookInfoMap = new HashMap<>(6);
			Iterator<Row> iterator = initAcccurrentDt.iterator();
			while(iterator != null && initAcccurrentDt.hasNext()) {
				Row row = iterator.next();
				Long id = row.getLong("fid");
				Long orgId = row.getLong("forgid");
				Long bookTypeId = row.getLong("fbooktypeid");
				String bookKey = orgId + "_" + bookTypeId;
				// Books are cached per "org_booktype" key so each pair is resolved once;
				// computeIfAbsent stores no null result, so a missing book is looked up again on
				// every row of that pair.
				AccountBookInfo bookInfo = bookInfoMap.computeIfAbsent(bookKey,k ->AccSysUtil.getBookFromAccSys(orgId, bookTypeId));
				// Rows whose book cannot be found keep fcurlocal 0.
				if (bookInfo != null) {
					params.add(new Object[] {bookInfo.getBaseCurrencyId(), id});
				}
				if (params.size() >= 999) {
					DB.executeBatch(DBRoute.of("fi"), UPDATE_SQL, params);
					params.clear();
				}
			}
			
			// Sends whatever is left below 999 after the loop.
			if (!CollectionUtils.isEmpty(params)) {
				DB.executeBatch(DBRoute.of("fi"), UPDATE_SQL, params);
			}
		}
	}
	
}
