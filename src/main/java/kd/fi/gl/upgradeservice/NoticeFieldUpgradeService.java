/*
 * Fills empty fassgrp text on t_gl_acnotice rows from the joined voucher entry row's fassgrpid,
 * converted by GLUtil.assgrpId2String. doUpgrade walks notice fid in ascending order, in batches
 * of up to 3000, each in a fresh transaction. batchUpdate returns the last fid read as the next
 * exclusive bound, or -1 when the query returns nothing. A failed batch is rolled back and retried
 * from the same bound.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.notice.NoticeUtils;
import kd.fi.gl.util.GLUtil;

/**
 * 核算通知单数据升级，升级辅助核算维度字段fassgrp
 */
public class NoticeFieldUpgradeService implements IUpgradeService {

    private static final int BATCH_SIZE = 3000;
    private static final int MAX_RETRY_TIMES = 5;
    private static final String SQL_SELECT = "select top %s tga.fid, fvoucherentryid, fassgrpid, fassgrp from t_gl_acnotice tga inner join t_gl_voucherentry tgv on tga.FVOUCHERENTRYID = tgv.FENTRYID where tga.fid > %s order by tga.fid asc";
    /**
     * The update is keyed by voucher entry, not notice fid, so every notice row pointing at that
     * entry receives the text, whichever batch it falls in.
     */
    private static final String SQL_UPDATE = "update t_gl_acnotice set fassgrp = ? where fvoucherentryid = ?";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            doUpgrade();
            result.setSuccess(true);
        } catch (Exception e) {
            result.setErrorInfo(GLUtil.printError(e));
            result.setSuccess(false);
        }
        return result;
    }

    private void doUpgrade() {
        // An empty table gives 0 here, so the first query reads fid > -1.
        long startIndex = getMinFidOfACNotice() - 1;
        int retryTimes = 0;

        int batchCount = 0;
        // The same parameter and default of 50000 as the description upgrade apply. The limit is
        // read on each pass, and reaching it ends the loop without error.
        while (batchCount < BillParamUtil.getIntegerValue("83bfebc8000017ac", "prop.fi.gl.acnotice.upgrade.maxbatch", 50000)) {
            try (TXHandle txHandle = TX.requiresNew()){
                try {
                    batchCount++;
                    // 记录每批次耗时
                    long start = System.currentTimeMillis();
                    startIndex = batchUpdate(startIndex);
                    LogFactory.getLog(getClass()).info("startIndex={}, cost={}ms", startIndex, System.currentTimeMillis() - start);
                    if (startIndex < 0) {
                        break;
                    }
                } catch (Exception exp) {
                    // 异常回滚处理
                    txHandle.markRollback();
                    throw exp;
                }
            } catch (Exception exp) {
                // retryTimes is never reset, so the seventh failure in the whole run throws, and
                // the caller reports it as an error.
                if (retryTimes > MAX_RETRY_TIMES) {
                    // 如果重试了最大次数后仍然出错，抛出异常
                    throw new IllegalStateException(exp);
                }
                retryTimes++;
            }
        }
    }

    private long batchUpdate(long startIndex) {
        Map<Long, String> entry2assgrp = new HashMap<>();
        startIndex = DB.query(new DBRoute("fi"), String.format(SQL_SELECT, BATCH_SIZE, startIndex), null, resultSet -> {
            long fid = 0;
            while (resultSet.next()) {
                fid = resultSet.getLong("fid");
                // Rows that already have fassgrp are skipped but still advance fid, so a batch of
                // only filled rows yields an empty map and a positive bound.
                if (StringUtils.isNotEmpty(resultSet.getString("fassgrp"))) {
                    continue;
                }
                String assgrp = GLUtil.assgrpId2String(resultSet.getLong("fassgrpid"));
                // The text is cut to its first 85 characters (a shorter text stays whole) when
                // NoticeUtils.getChineseStrLen exceeds 85.
                assgrp = NoticeUtils.getChineseStrLen(assgrp) > 85 ? assgrp.substring(0, Math.min(85, assgrp.length())) : assgrp;
                // Keyed by voucher entry, so two notices of one entry in a batch produce a single
                // update row.
                entry2assgrp.put(resultSet.getLong("fvoucherentryid"), assgrp);
            }

            return fid;
        });

        // 没有查到任何数据，升级结束
        if (startIndex == 0) {
            return -1;
        }
        // 本批次均已有值，继续下一批次
        if (entry2assgrp.isEmpty()) {
            return startIndex;
        }

        List<Object[]> paramList = new ArrayList<>();
        entry2assgrp.forEach((entryId, assgrp) -> paramList.add(new Object[]{assgrp, entryId}));

        DB.executeBatch(new DBRoute("fi"), SQL_UPDATE, paramList);
        return startIndex;
    }


    private long getMinFidOfACNotice() {
        return DB.query(new DBRoute("fi"), "select top 1 fid from t_gl_acnotice order by fid asc", resultSet -> resultSet.next() ? resultSet.getLong("fid") : 0);
    }
}
