/*
 * Stand-in for the upgrade host's API: a plug-in that the host creates by class name and calls
 * before and after it runs an upgrade's SQL file. The defaults do nothing and succeed.
 */
package kd.bos.service.upgrade;

public interface IUpgradeService {

    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }

    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }
}
