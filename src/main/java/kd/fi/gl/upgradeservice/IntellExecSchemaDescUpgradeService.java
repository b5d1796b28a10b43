/*
 * Copies each gl_intellexecschema record's plain exceplan text into the multilingual exceplanlang
 * field before the upgrade SQL runs, and adds a traditional Chinese value. It first checks the
 * entity metadata. When exceplanlang is not defined, it returns a success result without touching
 * any data. Otherwise it loads every record with a nonzero id, rewrites the field in memory and
 * saves them all in one new transaction. It then logs how many records were saved.
 */
package kd.fi.gl.upgradeservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.lang.STConverter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 方案描述字段国际化升级服务，将gl_intellexecschema的exceplan字段的值复制到exceplanlang中，让其支持繁体。
 */
public class IntellExecSchemaDescUpgradeService implements IUpgradeService {

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		// 如果exceplanlang字段不存在，说明没有国际化，不用升级。
		if (MetadataServiceHelper.getDataEntityType("gl_intellexecschema").getProperty("exceplanlang") == null) {
			result.setSuccess(true);
			result.setLog(ResManager.loadKDString("无需修复", "IntellExecSchemaDescUpgradeService_0", "fi-iep-upgradeservice"));
			return result;
		}

		// requiresNew gives the load and save their own transaction, so marking rollback below
		// undoes only this copy.
		try (TXHandle handle = TX.requiresNew()) {
			try {
				// 先根据id != 0的筛选条件过滤出所有方案
				QFilter filter = new QFilter("id", "!=", 0L);
				// 查询所有方案的描述
				DynamicObject[] datas = BusinessDataServiceHelper.load("gl_intellexecschema", "exceplan, exceplanlang",
						filter.toArray());
				for (DynamicObject dynamicObject : datas) {
					// 将原字段内容复制到国际化字段的默认语言以及zh_TW中
					String desc = dynamicObject.getString("exceplan");
					// The whole LocaleString is replaced, so any value already stored in
					// exceplanlang for another language is overwritten by one built only from
					// exceplan.
					LocaleString localeString = new LocaleString(desc);
					localeString.setLocaleValue_zh_TW(STConverter.sc2tc(desc));
					dynamicObject.set("exceplanlang", localeString);
				}
				// The logged count is the length of the array the save returns, not the number of
				// records loaded.
				Object[] save = SaveServiceHelper.save(datas);
				result.setSuccess(true);
				result.setLog(String.format(ResManager.loadKDString("修复成功%s条数据", "IntellExecSchemaDescUpgradeService_1。", "fi-iep-upgradeservice"), save.length + ""));
			} catch (Throwable ex) {
				// This result is not returned when an error occurs: rollback is marked and the
				// exception itself then reaches the caller.
				result.setSuccess(false);
				result.setErrorInfo(ex.getMessage());
				result.setLog(ResManager.loadKDString("修复失败%s", "IntellExecSchemaDescUpgradeService_2", "fi-iep-upgradeservice", ex.getMessage()));
				// 捕获了异常, 标记当前事务回滚
				handle.markRollback();
				// 对外不吃异常
				throw ex;
			}
		}
		return result;
	}

}
