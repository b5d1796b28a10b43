/*
 * Widens period IDs that still have the old length, and rewrites every column that references
 * them. It reads all periods from bd_period and keeps those whose ID has exactly seven more digits
 * than its period type ID. It then asks the base-data reference registry which tables and columns
 * point at those IDs. Each referencing column is rewritten in batches of up to 2000 primary keys,
 * each batch in its own new transaction, and then that entity's cache is cleared. Only after all
 * references are done are t_bd_period_l and t_bd_period rewritten, and any failure stops the run
 * with a failed result.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.fi.bd.util.DebugTrace;

/**
 * 升级期间ID
 *
 */
public class PeriodIdDataUpgradeService implements IUpgradeService {
    private static final Log LOGGER = LogFactory.getLog(PeriodIdDataUpgradeService.class);

    /**
     * Wraps DB.queryDataSet for the per-column primary key lookup; the caller closes the returned
     * DataSet through try-with-resources.
     */
    private  static DataSet queryDataSet(String algoKey, DBRoute route, String buffSql){
        return DB.queryDataSet(algoKey,route,buffSql);
    }

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName){
        UpgradeResult result = new UpgradeResult();
        //过滤出还没有升级的期间ID：期间ID的位数比期间类型ID的位数多7位
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_period","id,periodtype",null);
        Set<Object> ids = new HashSet<>();
        for (DynamicObject row : rows) {
            long id = row.getLong("id");
            long periodtypeId = row.getLong("periodtype");
            // Example: a period type ID of 6 digits selects period IDs of 13 digits. After the
            // rewrite below inserts one digit, such an ID has 14 digits and no longer matches, so
            // a rerun skips periods that are already converted.
            if ((String.valueOf(id).length()) == String.valueOf(periodtypeId).length() +7) {
                ids.add(id);
            }
        }
        //无任何需要升级的期间，直接返回
        if (ids.isEmpty()){
            result.setSuccess(true);
            result.setLog(ResManager.loadKDString("没有需要升级的期间数据","PeriodIdDataUpgradeService_0","fi-gl-upgradeservice"));
            return result;
        }

        //查询引用这些期间的数据
        List<BaseDataRefenceKey> reflist = new ArrayList<>();
        for (Object id : ids) {
            // Refs from all selected periods are pooled here, so the same table and column can
            // appear many times; the grouping below removes the duplicates.
            List<BaseDataRefenceKey> ref = BaseDataRefrenceHelper.getAllRefs("bd_period", id);
            if (!ref.isEmpty()) {
                reflist.addAll(ref);
            }
        }
        //按引用表汇总引用字段及对应实体
        Map<String, Set<String>> tableFieldMap = new HashMap<>(reflist.size());
        Map<String, String> tableKeyMap = new HashMap<>(reflist.size());
        for (BaseDataRefenceKey refencekey : reflist) {
            String reftable = refencekey.getRefTable();
            String refCol = refencekey.getRefCol();
            String refEntityKey = refencekey.getRefEntityKey();
            // Columns are grouped per table so each column is scanned once. If refs for one table
            // carry different entity keys, the last one seen stays in tableKeyMap and supplies the
            // metadata, route and transaction key.
            Set<String> set = tableFieldMap.get(reftable);
            if (set == null) {
                set = new HashSet<>();
            }
            set.add(refCol);
            tableFieldMap.put(reftable, set);
            tableKeyMap.put(reftable, refEntityKey);
        }
        if (DebugTrace.enable()) {
            LOGGER.info(ResManager.loadKDString("引用单据有：","PeriodIdDataUpgradeService_1","fi-gl-upgradeservice") + tableKeyMap);
        }
        for (Map.Entry<String, String> entry : tableKeyMap.entrySet()) {
            String entityKey = entry.getValue();
            MainEntityType dt = MetadataServiceHelper.getDataEntityType(entry.getValue());
            String dbRouteKey = dt.getDBRouteKey();
            String pkfield = dt.getPrimaryKey().getAlias();
            Set<String> fields = tableFieldMap.get(entry.getKey());
            for (String field : fields) {
                // The filter matches only values still equal to an old ID, so rows that were
                // already rewritten are not selected again.
                String selectsql = "select " + pkfield + " from " + entry.getKey() + " where " + field + " in (" + getSqlBySet(ids) + ")";
                Set<Object> needUpdateIds = new HashSet<>();
                try (DataSet dataset = queryDataSet("fi.gl.updateperiod", DBRoute.of(dbRouteKey), selectsql);){
                    while (dataset.hasNext()) {
                        Row row = dataset.next();
                        Object pkId = row.get(pkfield);
                        needUpdateIds.add(pkId);
                        // A batch is flushed when 2000 keys are gathered or after the last row, so
                        // the final partial batch is also written. The set is never empty here,
                        // because a key was just added.
                        if (needUpdateIds.size() == 2000 || !dataset.hasNext()){
                            try (TXHandle h = TX.requiresNew(entityKey)) {
                                try {
                                    // The expression inserts a 0 before the last three characters:
                                    // 1234567890 becomes 1234567 + 0 + 890, giving 12345670890.
                                    // Both the old-ID filter and this batch's primary keys
                                    // restrict the rows changed.
                                    String sql = "update " + entry.getKey() + " set "+ field +" = " +
                                        "CONCAT(CONCAT(SUBSTRING("+ field +",1,LEN("+ field +")-3),0)," +
                                        "SUBSTRING("+ field +",LEN("+ field +")-2,LEN("+ field +"))) " +
                                        "where "+ field +" in (" + getSqlBySet(ids) + ")" +
                                        " and "+ pkfield +" in (" + getSqlBySet(needUpdateIds) + ")";
                                    execute(DBRoute.of(dbRouteKey),sql);
                                }catch (Throwable throwable){
                                    h.markRollback();
                                    result.setSuccess(false);
                                    String err = throwable.getMessage();
                                    result.setErrorInfo(err);
                                    result.setLog(err+"---" + entry.getKey());
                                    LOGGER.info(ResManager.loadKDString("更新期间id异常:","PeriodIdDataUpgradeService_2","fi-gl-upgradeservice") + entry.getKey() +"---"+ field);
                                    return result;
                                }
                            }
                            needUpdateIds.clear();
                        }
                    }
                }
                // Cached entities of this type may still hold the old IDs, so the cache is cleared
                // once each column is finished.
                DataEntityCacheManager cache = new DataEntityCacheManager(dt);
                cache.removeByDt();
            }
        }
        //处理期间基础资料属性
        try (TXHandle h = TX.requiresNew("bd_period")) {
            try {
                String sql = "update t_bd_period_l set fid= " +
                    "CONCAT(CONCAT(SUBSTRING(fid,1,LEN(fid)-3),0)," +
                    "SUBSTRING(fid,LEN(fid)-2,LEN(fid))) " +
                    "where fid in (" + getSqlBySet(ids) + ")";

                DB.execute(DBRoute.of("fi"),sql);
                sql = "update t_bd_period set fid= " +
                    "CONCAT(CONCAT(SUBSTRING(fid,1,LEN(fid)-3),0)," +
                    "SUBSTRING(fid,LEN(fid)-2,LEN(fid))) " +
                    "where fid in (" + getSqlBySet(ids) + ")";

                DB.execute(DBRoute.of("fi"),sql);
                // bd_period's cache is cleared only after both updates have run, inside the same
                // try, so a failure skips it.
                DataEntityCacheManager cache = new DataEntityCacheManager(EntityMetadataCache.getDataEntityType("bd_period"));
                cache.removeByDt();
            }catch (Throwable throwable){
                h.markRollback();
                result.setSuccess(false);
                String err = throwable.getMessage();
                result.setErrorInfo(err);
                result.setLog(err);
                LOGGER.info(ResManager.loadKDString("更新期间id异常:t_bd_period---fid","PeriodIdDataUpgradeService_3","fi-gl-upgradeservice"));
                return result;
            }
        }
        //最后输出总日志
        LOGGER.info(ResManager.loadKDString("升级期间ID已完成。","PeriodIdDataUpgradeService_4","fi-gl-upgradeservice"));
        result.setSuccess(true);
        result.setLog(ResManager.loadKDString("升级期间ID已完成。","PeriodIdDataUpgradeService_4","fi-gl-upgradeservice"));
        return result;
    }

    private static void execute(DBRoute route, String sql) {
        DB.execute(route,sql);
    }

    /**
     * Builds a comma-separated list of quoted literals in the set's iteration order, for example
     * '1','2' for a set of 1 and 2. An empty set would give an empty string, but both callers here
     * pass non-empty sets.
     */
    private String getSqlBySet(Set<Object> set) {
        StringBuilder s = new StringBuilder();
        for (Object id : set) {
            if (s.length() != 0) {
                s.append(",");
            }
            s.append("'");
            s.append(id);
            s.append("'");
        }
        return s.toString();
    }
}
