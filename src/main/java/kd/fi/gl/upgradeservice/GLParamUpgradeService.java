/*
 * Rewrites the stored GL parameter text, replacing the autosetcfassgrp flag with a cfflexbyacct
 * setting: true becomes the string ",1,3," and false becomes null. It reads fid and fdata for
 * every system parameter row whose parameter belongs to the gl_param form. The new text is written
 * back on the sys route in batches of 1000.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * <p>
 * 升级总账参数默认分录进行现金分类设置
 * 
 */
public class GLParamUpgradeService implements IUpgradeService {
    private static final Log LOG = LogFactory.getLog(GLParamUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);

        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"),
                    "select fid,fdata from t_bas_sysparameter where fparamid in (select fid from t_bas_sysparaconsole where fformid = 'gl_param')")) {
            List<Object[]> params = new ArrayList<>();
            for (Row row : dataSet) {
                // Column 1 is fdata and column 0 is fid. Rows with empty data are skipped, while
                // every other row is written back, even if neither pattern occurs in it.
                String data = row.getString(1);
                if (StringUtils.isNotEmpty(data)) {
                    // Matches only the exact text without spaces; e.g. "autosetcfassgrp": true,
                    // with a space after the colon, is left unchanged.
                    data = data
                        .replaceAll("\"autosetcfassgrp\":true", "\"cfflexbyacct\":\",1,3,\"")
                        .replaceAll("\"autosetcfassgrp\":false", "\"cfflexbyacct\":null");
                    params.add(new Object[] {data, row.get(0)});
                }
                if (params.size() == 1000) {
                    DB.executeBatch(DBRoute.of("sys"), "update t_bas_sysparameter set fdata = ? where fid = ?", params);
                    params.clear();
                }
            }

            if (CollectionUtils.isNotEmpty(params)) {
                DB.executeBatch(DBRoute.of("sys"), "update t_bas_sysparameter set fdata = ? where fid = ?", params);
                params.clear();
            }
        }catch (Exception e){
            // Any failure marks the whole upgrade failed and logs the exception.
            upgradeResult.setSuccess(false);
            upgradeResult.setErrorInfo(e.getMessage());
            LOG.error(e);
        }
        return upgradeResult;
    }
}
