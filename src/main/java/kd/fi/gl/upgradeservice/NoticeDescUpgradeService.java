/*
 * Rewrites the fdesc summary of notice rows with the fdescription of the voucher entry each row
 * points to, handling t_gl_cfnotice first and then t_gl_acnotice. For each table, doUpgrade walks
 * fid in ascending order from just below the smallest fid. doABatchUpgrade handles up to 1000 rows
 * per call in a fresh transaction. It returns the last fid it read as the next exclusive bound, or
 * -1 when no rows remain. A failed batch is retried from the same bound, and the retry count is
 * shared across the whole table.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.util.GLUtil;

/**
 *  升级通知单（现金流量通知单、核算通知单）中的摘要字段fdesc。
 *  根据凭证分录对应的通知单，把通知单中的摘要字段fdesc更新为凭证分录中最新的摘要字段fdescription值。
 */
public class NoticeDescUpgradeService implements IUpgradeService {

    /**
     * 每批次处理的通知单数量
     */
    private final static int BATCH_SIZE = 1000;
    /**
     * 如果SQL执行过程中报错，最大重试次数。
     */
    private final static int MAX_TIMES_RETRY = 5;

    /**
     * Each table is upgraded independently, so a failure in t_gl_cfnotice does not stop
     * t_gl_acnotice. The result succeeds only when both do. The error info carries the table
     * prefix of the attempt that failed.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            doUpgrade("t_gl_cfnotice");
            result.setSuccess(true);
        } catch (Exception e) {
            result.setErrorInfo("gl_cfnotice:" + GLUtil.printError(e));
            result.setSuccess(false);
        }
        try {
            doUpgrade("t_gl_acnotice");
        } catch (Exception e) {
            result.setErrorInfo("gl_acnotice:" + GLUtil.printError(e));
            result.setSuccess(false);
        }
        return result;
    }

    private void doUpgrade(String noticeTable) {
        // getMinimumIDOfNotice gives 0 for an empty table, so the bound becomes -1. If the
        // smallest fid is 1001, the bound becomes 1000 and the first batch reads fid > 1000.
        long maxNoticeIDInPreBatch = getMinimumIDOfNotice(noticeTable) - 1;
        int timesRetryOnException = 0;

        int batchCount = 0;
        StringBuilder expMsgBuilder = new StringBuilder();
        // The limit is read from the parameter on every pass and defaults to 50000. When it is
        // reached the loop ends without error, and rows past the last bound keep their old fdesc.
        // Failed attempts count toward it, because batchCount rises before the batch runs.
        while (batchCount < BillParamUtil.getIntegerValue("83bfebc8000017ac", "prop.fi.gl.acnotice.upgrade.maxbatch", 50000)) {
            try (TXHandle handle = TX.requiresNew()) {
                batchCount++;
                maxNoticeIDInPreBatch = doABatchUpgrade(maxNoticeIDInPreBatch, noticeTable);
                if (maxNoticeIDInPreBatch < 0) {
                    return;
                }
            } catch (Exception exp) {
                // The bound is not advanced on failure, so the next pass repeats the same batch.
                // The counter starts at 0, is never reset after a success, and is checked with >,
                // so the seventh failure in a table throws. The message then carries the bound and
                // error of every failed attempt.
                expMsgBuilder.append(maxNoticeIDInPreBatch).append(" :\n").append(GLUtil.printError(exp)).append("\n");
                if (timesRetryOnException > MAX_TIMES_RETRY) {
                    // 如果重试了最大次数后仍然出错，抛出异常
                    throw new IllegalStateException(expMsgBuilder.append("exception for retry-times-out with msg : \n").toString(), exp);
                }
                timesRetryOnException++;
            }
        }
    }

    private long doABatchUpgrade(long minNoticeIDExclusive, String noticeTable) {
        // 凭证分录fentryid 与 notice表fid 是一对多的，同一个凭证分录可能对应多个notice。
        // noticeID集合 与凭证分录fentryid的映射表
        HashMap<String, List<Long>> voucherEntry2NoticeListMap = new HashMap<>();
        // The lambda returns the fid of the last row read. Rows are ordered by fid ascending, so
        // this is the batch's largest fid and becomes the next exclusive bound. With no rows it
        // returns 0, and the empty-map check below turns that into -1.
        minNoticeIDExclusive = DB.query(new DBRoute("fi"), String.format("select top %s fid, fvoucherentryid from %s where fid > %s order by fid asc", BATCH_SIZE, noticeTable, minNoticeIDExclusive), new Object[0], resultSet -> {
            long noticeID = 0;
            while (resultSet.next()) {
                noticeID = resultSet.getLong("fid");
                String voucherEntryID = resultSet.getString("fvoucherentryid");
                // gl_notice一行数据仅仅对应一个凭证分录
                List<Long> noticeList = voucherEntry2NoticeListMap.getOrDefault(voucherEntryID, new LinkedList<>());
                noticeList.add(noticeID);
                voucherEntry2NoticeListMap.put(voucherEntryID, noticeList);
            }
            return noticeID;
        });
        if (voucherEntry2NoticeListMap.isEmpty()) {
            return -1;
        }
        Map<String, String> entryID2DescMap = new HashMap<>();
        DB.query(new DBRoute("fi"), String.format("select fentryid, fdescription from t_gl_voucherentry where fentryid in (%s)", String.join(", ", voucherEntry2NoticeListMap.keySet())), new Object[0],
                resultSet -> {
                    while (resultSet.next()) {
                        final String entryID = resultSet.getString("fentryid");
                        final String desc = resultSet.getString("fdescription");
                        entryID2DescMap.put(entryID, desc);
                    }
                    return null;
                });
        // When none of the referenced entries are found, nothing is updated but the bound still
        // advances, so the walk goes on to the next batch.
        if (entryID2DescMap.isEmpty()) {
            return minNoticeIDExclusive;
        }
        // 更新分录映射的notice的摘要
        String batchSql = String.format("update %s set fdesc=? where fid=?", noticeTable);
        List<Object[]> batchParams = new ArrayList<>(voucherEntry2NoticeListMap.size() * 2);
        voucherEntry2NoticeListMap.forEach((voucherEntry, noticeList) -> {
            final String desc = entryID2DescMap.get(voucherEntry);
            // Entries whose description is null or empty are skipped, so those notices keep their
            // current fdesc rather than being blanked.
            if (StringUtils.isEmpty(desc)) {
                return;
            }
            // Each notice gets one parameter row: an entry referenced by notices 5 and 9 with text
            // X yields {X, 5} and {X, 9}.
            noticeList.stream().map(noticeID -> new Object[]{desc, noticeID}).forEach(batchParams::add);
        });
        DB.executeBatch(new DBRoute("fi"), batchSql, batchParams);

        return minNoticeIDExclusive;
    }

    private long getMinimumIDOfNotice(String noticeTable) {
        return DB.query(new DBRoute("fi"), String.format("select top 1 fid from %s order by fid asc;", noticeTable), resultSet -> resultSet.next() ? resultSet.getLong("fid") : 0);
    }
}
