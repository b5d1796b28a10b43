/*
 * Before the upgrade SQL runs, this step adds permission items to the balance report entity by
 * copying an existing permission item, with the GL app id constant given as both source and target
 * app. The work is submitted to a shared fixed pool with a request context built for thread-pool
 * use, and the calling thread blocks on the future. If anything is thrown, the result is marked
 * failed and carries the exception message.
 */
package kd.fi.gl.upgradeservice;

import java.util.Arrays;

import kd.bos.context.RequestContextCreator;
import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class ReportPermissionUpgradeService implements IUpgradeService {

    private static final String PERM_EXPORT ="4730fc9f000004ae"; //报表导出权限
    private static final String PERM_VIEW ="47150e89000000ac"; //报表查看权限
    private static final String GL ="83bfebc8000017ac"; //总账模块ID

    // 余额表
    private static final String BALANCE_ACCOUNT_REF = "gl_rpt_balance_accountref";

    /**
     * Static, so every instance shares this pool of at most three threads, although each call
     * submits only one task.
     */
    private static final  ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool("ReportPermissionUpgradeService", 3);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        try {
            // The task runs on the pool and is waited for, so an error inside it reaches the catch
            // block as well.
            THREAD_POOL.submit(() -> {
                PermissionUpgradeServiceImpl permissionUpgradeService = new PermissionUpgradeServiceImpl();
                // The same entity id is given as both the existing and the new entity, so the new
                // permission item is added to that same report, taking PERM_VIEW as its reference.
                addPermission(permissionUpgradeService, PERM_VIEW, BALANCE_ACCOUNT_REF, BALANCE_ACCOUNT_REF, PERM_EXPORT);
                return Boolean.TRUE;
            }, RequestContextCreator.createForThreadPool()).get();
        } catch (Exception e) {
            // On success no setter is called, so the returned result keeps whatever state the
            // UpgradeResult constructor gives it.
            result.setSuccess(false);
            result.setErrorInfo(e.getMessage());
            result.setLog(e.getMessage());
        }
        return result;
    }

    /**
     * 增加权限项
     *
     * @param existPermItemID 参考的权限ID，如查看权限
     * @param existEntityTypeID 参考的实体标识
     * @param newEntityTypeID 新的实体标识
     * @param newPermItemIds  新的权限项标识
     */
    private void addPermission(PermissionUpgradeServiceImpl permissionUpgradeService, String existPermItemID, String existEntityTypeID, String newEntityTypeID,
                               String... newPermItemIds) {
        // An empty or null varargs array means there is nothing to add, so the permission service
        // is not called at all.
        if (newPermItemIds == null || newPermItemIds.length == 0) {
            return;
        }
        // GL is passed for both the reference app and the target app, and the varargs ids are
        // wrapped as a fixed-size list.
        permissionUpgradeService.addPermItemsByExistPermItem(existPermItemID, existEntityTypeID, GL, newEntityTypeID, GL,
                Arrays.asList(newPermItemIds));
    }

}
