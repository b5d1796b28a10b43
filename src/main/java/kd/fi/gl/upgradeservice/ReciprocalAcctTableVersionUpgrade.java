/*
 * Copies booking details from the initial version of each reciprocal account record onto its other
 * versions, for the organisations listed in t_bd_accttabref_record. For each such org it collects
 * the master IDs of rows that have no booked date and an effective date other than the initial
 * begin date, and groups them into batches. For each batch it reads the rows dated at the initial
 * begin date and submits a batch update to a thread pool. A latch with one count per org lets the
 * caller wait up to an hour, and task failures recorded in errorMap turn the result into a
 * failure.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.gl.util.GLUtil;

/**
 * 对有科目表引用记录的组织的往来账表进行版本化处理
 */
public class ReciprocalAcctTableVersionUpgrade implements IUpgradeService {
    /**
     * Parameters in order: entry direction, creator, write-off person and booked date copied from
     * the initial row, then its master ID twice. Every row of that master is updated except the
     * one whose own ID equals the master ID.
     */
    private static final String UPDATE_ACCCURRENT_SQL = "update t_gl_acccurrent set fentrydc =?, fcreatorid =?, fwriteoffpersonid =?, fbookeddate =? WHERE fmasterid =? and fid !=?";
    private static final Log logger = LogFactory.getLog(ReciprocalAcctTableVersionUpgrade.class);
    /**
     * Tasks on other threads set true here for the instance whose update failed.
     * beforeExecuteSqlWithResult reads the flag for this instance after the wait, and a missing
     * entry counts as success.
     */
    private static ConcurrentHashMap<ReciprocalAcctTableVersionUpgrade,Boolean> errorMap = new ConcurrentHashMap<>(8);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        try {
            // 更新版本化生效往来账表数据
            updateAcccurrentVersionData();
            if (errorMap.get(this) != null
                && errorMap.get(this)) {
                upgradeResult.setSuccess(false);
            } else {
                upgradeResult.setSuccess(true);
            }
        } catch (Exception e) {
            upgradeResult.setErrorInfo(GLUtil.printError(e));
            upgradeResult.setSuccess(false);
        }
        return upgradeResult;
    }

    /**
     * 更新版本化往来账表数据
     */
    private void updateAcccurrentVersionData() {
        DBRoute dbRoute = DBRoute.of("fi");
        SqlBuilder acctTableRefBuilder = new SqlBuilder();
        acctTableRefBuilder.append("select forgid from t_bd_accttabref_record");
        Set<Long> acctTableRefOrgSet = new HashSet<>(6);
        try (
            DataSet acctTableRefRecordDt = DB.queryDataSet(this.getClass().getName(),dbRoute, acctTableRefBuilder);
        ){
            acctTableRefRecordDt.forEach(x -> acctTableRefOrgSet.add(x.getLong("forgid")));
        }
        if (acctTableRefOrgSet.isEmpty()) {
            return;
        }
        // Each org gets one count. An org with no matching rows counts down at once; otherwise
        // only the task for its last batch carries the latch.
        CountDownLatch cdl = new CountDownLatch(acctTableRefOrgSet.size());
        for (Long acctTableRefOrg : acctTableRefOrgSet) {
            SqlBuilder versionSqlBuilder = new SqlBuilder();
            versionSqlBuilder.append("select fmasterid masterid from t_gl_acccurrent where fbookeddate is null and feffectivedate != ?", GLUtil.getInitBeginDate());
            versionSqlBuilder.append(" and forgid = ?", acctTableRefOrg);
            try(
                DataSet versionReciDataSet = DB.queryDataSet(this.getClass().getName(), dbRoute, versionSqlBuilder);
            ){
                Set<Long> masterIdSet = new HashSet<>(32);
                if (versionReciDataSet.isEmpty()) {
                    cdl.countDown();
                    continue;
                }
                Iterator<Row> iterRow = versionReciDataSet.iterator();
                while (iterRow.hasNext()) {
                    Row row = iterRow.next();
                    masterIdSet.add(row.getLong("masterid"));
                    // A batch is flushed once it passes 5000, that is at 5001 IDs. If that was the
                    // last row, the latch goes with it and the set is emptied, so the leftover
                    // check below does nothing. Earlier batches get null and do not count down.
                    if (masterIdSet.size() > 5000) {
                        updateReciData(masterIdSet, iterRow.hasNext() ? null : cdl);
                        masterIdSet.clear();
                    }
                }
                if (!masterIdSet.isEmpty()) {
                    updateReciData(masterIdSet, cdl);
                }
            }
        }

        try {
            // A timeout is logged and fails the upgrade, since tasks may still be running.
            boolean await = cdl.await(3600L, TimeUnit.SECONDS);
            if (!await) {
                logger.error("ReciprocalAcctTableVersionUpgrade_updateAcccurrentVersionData脚本执行超时");
                throw new IllegalStateException("ReciprocalAcctTableVersionUpgrade_updateAcccurrentVersionData脚本执行超时");
            }
        } catch (InterruptedException ex) {
            logger.error(ex);
            throw new RuntimeException(ex);
        }
    }

    private void updateReciData(Set<Long> masterIdSet, CountDownLatch cdl) {
        DBRoute dbRoute = DBRoute.of("fi");
        SqlBuilder initialSqlBuilder = new SqlBuilder();
        initialSqlBuilder.append("select fmasterid masterid, fentrydc entrydc, fcreatorid creator, " +
                "fwriteoffpersonid writeoffperson, fbookeddate bookeddate from t_gl_acccurrent where feffectivedate = ?",
            GLUtil.getInitBeginDate());
        // Only rows at the initial begin date are read, so each one becomes one update covering
        // its master's other versions. Masters without such a row produce no update.
        initialSqlBuilder.appendIn(" and fmasterid",new ArrayList<>(masterIdSet));
        try (
            DataSet initialReciDataSet = DB.queryDataSet(this.getClass().getName(), dbRoute, initialSqlBuilder)
        ){
            List<Object[]> updateParams = new ArrayList<>(64);
            for (Row initialRow : initialReciDataSet) {
                updateParams.add(new Object[]{initialRow.get("entrydc"),initialRow.get("creator"),
                    initialRow.get("writeoffperson"), initialRow.get("bookeddate"),initialRow.get("masterid"),initialRow.get("masterid")});
            }
            // The task is submitted even when no initial rows were found. It then skips the update
            // but still counts down any latch it carries.
            VersionUpdateTask task = new VersionUpdateTask(this,updateParams, cdl);
            ThreadService.submit(task, TaskType.GL_PARELLEL_COMPUTE);
        }
    }

    private static class VersionUpdateTask implements Callable {
        private ReciprocalAcctTableVersionUpgrade reciprocalAcctTableVersionUpgrade;
        private final List<Object[]> updateParams;
        private CountDownLatch cdl;

        public VersionUpdateTask(ReciprocalAcctTableVersionUpgrade reciprocalAcctTableVersionUpgrade, List<Object[]> updateParams, CountDownLatch cdl) {
            this.reciprocalAcctTableVersionUpgrade = reciprocalAcctTableVersionUpgrade;
            // The list is copied, so later changes to the caller's list do not reach the task.
            this.updateParams = new ArrayList<>(updateParams);
            this.cdl = cdl;
        }

        @Override
        public Object call() throws Exception {
            try {
                if (!updateParams.isEmpty()) {
                    DB.executeBatch(new DBRoute("fi"), UPDATE_ACCCURRENT_SQL, updateParams);
                }
            } catch (Exception e) {
                errorMap.put(reciprocalAcctTableVersionUpgrade, true);
                logger.error(e);
                return "";
            } finally {
                // Counting down in finally means a failed batch still releases the wait; the
                // failure is reported only through errorMap.
                if (cdl != null) {
                    cdl.countDown();
                }
            }
            return "";
        }
    }
}
