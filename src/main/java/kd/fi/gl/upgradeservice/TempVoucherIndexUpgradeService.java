/*
 * Before the upgrade SQL runs, this step calls TempVoucherService.reInit once and reports the
 * outcome. On success it logs and sets a localized success message. On failure it logs the stack
 * trace, records the exception message as error info and returns a failed result, so no exception
 * reaches the caller.
 */
package kd.fi.gl.upgradeservice;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.bd.service.voucher.TempVoucherService;

public class TempVoucherIndexUpgradeService implements IUpgradeService {

    private static final Log LOG = LogFactory.getLog(TempVoucherIndexUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        try {
            // Exceptions from this call are caught below and turned into a failed result.
            TempVoucherService.reInit();

            LOG.info("TempVoucherIndexUpgradeService upgrade success.");
            result.setSuccess(true);
            result.setLog(ResManager.loadKDString("暂存凭证索引升级成功。", "TempVoucherIndexUpgradeService_2", "fi-gl-upgradeservice"));
        } catch (Exception e) {
            LOG.error("TempVoucherIndexUpgradeService upgrade failed:" + e.getMessage(), e);
            result.setSuccess(false);
            result.setErrorInfo(e.getMessage());
            result.setLog(ResManager.loadKDString("暂存凭证索引升级失败%s", "TempVoucherIndexUpgradeService_1", "fi-gl-upgradeservice", e.getMessage()));
        }
        return result;
    }

}
