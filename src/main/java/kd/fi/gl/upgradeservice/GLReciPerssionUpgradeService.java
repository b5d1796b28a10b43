/*
 * Adds the PERM_AUTOWRITEOFF item to the gl_reci_autowriteoff form. The form's own view item is
 * passed as the existing item, with the GL module on both the existing and the new side.
 */
package kd.fi.gl.upgradeservice;

import java.util.Arrays;
import java.util.concurrent.Callable;

import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.gl.service.GLThreadService;

public class GLReciPerssionUpgradeService implements IUpgradeService {

    private static final String AUTO_WRITEOFF = "gl_reci_autowriteoff";
    private static final String GL = "83bfebc8000017ac";        // 总账模块
    private static final String PERM_AUTOWRITEOFF = "45S00AJ=X6BA";    // 对账处理
    private static final String PERM_VIEW = "47150e89000000ac";    // 查看

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            // 自动核销页面
            GLThreadService.submitAndGetResult("GLVchPerssionUpgradeService", new Callable<Boolean>() {

                @Override
                public Boolean call() throws Exception {
                    // The grant runs as a task in the GL thread pool. This method waits for it, so
                    // an error inside the task reaches the catch below as well.
                    PermissionUpgradeServiceImpl permissionUpgradeService = new PermissionUpgradeServiceImpl();
                    addPermission(permissionUpgradeService, PERM_VIEW, AUTO_WRITEOFF, AUTO_WRITEOFF,
                            PERM_AUTOWRITEOFF);
                    // The returned true is not inspected; only an exception marks the result as
                    // failed.
                    return true;
                }
            }).get();
        } catch (Exception e) {
            // Any failure, whether from submitting the task, from the task itself or from waiting
            // on it, is stored both as error info and as log text.
            result.setSuccess(false);
            result.setErrorInfo(e.getMessage());
            result.setLog(e.getMessage());
        }
        return result;
    }

    /**
     * Returns without calling the permission service when no new item ID is given. GL is the
     * module of both the existing and the new entity.
     */
    private void addPermission(PermissionUpgradeServiceImpl permissionUpgradeService, String existPermItemID,
            String existEntityTypeID, String newEntityTypeID, String... newPermItemIds) {
        if (newPermItemIds == null || (newPermItemIds.length == 0)) {
            return;
        }
        permissionUpgradeService.addPermItemsByExistPermItem(
                existPermItemID, existEntityTypeID, GL, newEntityTypeID, GL, Arrays.asList(newPermItemIds));
    }
}
