/*
 * Rewrites the long number of multi-level accounts whose account table uses '.' as separator into
 * a chain of cumulative prefixes joined by '_'. It queries the matching account IDs, loads the
 * full objects, changes them in memory and saves them together in one new transaction. A save
 * failure rolls back and returns a failed result; otherwise success is reported, including when
 * nothing needed a change.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PresetAcctUpgradeService implements IUpgradeService {
	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		//适配旧科目 将旧科目的longnumber中替换 分隔符.分隔符_
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bd_accountview",
				new QFilter[] { new QFilter("accounttable.seperator", "=", ".") }, null, -1);
		List<DynamicObject> updateAccts = new ArrayList<>();
		if (!ids.isEmpty()) {
			DynamicObject[] dyos = BusinessDataServiceHelper.load(ids.toArray(),
					EntityMetadataCache.getDataEntityType("bd_accountview"));
			for (DynamicObject acct : dyos) {
				String longnumber = acct.getString("longnumber");
				int level = acct.getInt("level");
				// Top-level accounts and long numbers already holding '_' are skipped, so accounts
				// converted by an earlier run are left alone.
				if (level > 1 && longnumber.contains(".") && !longnumber.contains("_")) {
					StringBuilder realLongnumber = new StringBuilder();
					// Example: 1001.01.02 splits into 1001, 01 and 02. The prefixes 1001, 1001.01
					// and 1001.01.02 are then joined into 1001_1001.01_1001.01.02.
					String[] splits = longnumber.split("\\.");
					String curNum = "";
					for (int i = 0; i < splits.length; i++) {
						if (i == 0) {
							curNum = splits[0];
						} else {
							curNum += "." + splits[i];
						}
						if (realLongnumber.length() != 0) {
							realLongnumber.append("_");
						}
						realLongnumber.append(curNum);
					}
					acct.set("longnumber", realLongnumber.toString());
					updateAccts.add(acct);
				}
			}
		}
		if (!updateAccts.isEmpty()) {
			try (TXHandle h = TX.requiresNew("bd_accountview")) {
				try {
					SaveServiceHelper.save(updateAccts.toArray(new DynamicObject[updateAccts.size()]));
				} catch (Throwable throwable) {
					h.markRollback();
					result.setSuccess(false);
					String err = throwable.getMessage();
					result.setErrorInfo(err);
					result.setLog(err);
					return result;
				}
			}
		}

		result.setSuccess(true);
		result.setLog(ResManager.loadKDString("科目历史数据更新已完成。","PresetAcctUpgradeService_0","fi-gl-upgradeservice"));
		return result;
	}
}
