/*
 * Adds the export and import permission items to the TRAN_PL, AMORT and ADJUSTRATE forms. For each
 * form it passes that form's view item to the platform permission upgrade service as the existing
 * item, with the GL module on both the existing and the new side.
 */
package kd.fi.gl.upgradeservice;

import java.util.Arrays;

import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 升级结转损益、凭证摊销、汇兑损益功能权限
 */
public class GLPLPerssionUpgradeService implements IUpgradeService {
    private static final String PERM_IMPORT = "4730fc9f000003ae";
    private static final String PERM_EXPORT = "4730fc9f000004ae";
    private static final String PERM_VIEW = "47150e89000000ac";    // 查看
    private static final String GL = "83bfebc8000017ac";        // 总账模块
    private static final String TRAN_PL = "gl_transplprogram";//结转损益
    private static final String AMORT = "gl_voucheramortacheme";//凭证摊销
    private static final String ADJUSTRATE = "gl_adjustexchangerate";//汇兑损益

    //总账功能权限补录
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            // One service instance serves all three forms. An exception on any form stops the
            // forms after it.
            PermissionUpgradeServiceImpl permissionUpgradeService = new PermissionUpgradeServiceImpl();
            //结转损益
            addPermission(permissionUpgradeService, PERM_VIEW, TRAN_PL, TRAN_PL, PERM_EXPORT, PERM_IMPORT);

            //凭证摊销
            addPermission(permissionUpgradeService, PERM_VIEW, AMORT, AMORT, PERM_EXPORT, PERM_IMPORT);

            //汇兑损益
            addPermission(permissionUpgradeService, PERM_VIEW, ADJUSTRATE, ADJUSTRATE, PERM_EXPORT, PERM_IMPORT);

        } catch (Exception e) {
            // The exception message is stored both as error info and as log text.
            result.setSuccess(false);
            result.setErrorInfo(e.getMessage());
            result.setLog(e.getMessage());
        }

        return result;
    }

    /**
     * Uses GL as the module for both the existing and the new entity. Returns without calling the
     * service when no new item ID is given.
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
