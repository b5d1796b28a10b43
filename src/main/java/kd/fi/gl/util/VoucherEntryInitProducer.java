/*
 * Feeds work to a Consumer. It pages through voucher entries whose forgid is 0, in fentryid order,
 * and queues each page as a task that copies the org and period from the entry's voucher. Producer
 * and consumer share the task queue and an abort flag, and either side setting the flag stops the
 * paging loop and the retrying offer. setConsumer must be called before run, because the finally
 * block of run calls consumer.productionEnded.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.util.threads.Consumer;

/**
 * Pages through the voucher entries with forgid = 0 by fentryid and queues one task per page that
 * sets the entries' org and period from their voucher and returns how many it updated.
 */
public class VoucherEntryInitProducer implements Runnable {

    private static final Log LOG = LogFactory.getLog(VoucherEntryInitProducer.class);
    private static final DBRoute FI = DBRoute.of("fi");
    private static final int PAGE_SIZE = 1000;

    private final BlockingQueue<Callable> taskQueue;
    private final String taskIdentifier;
    private final AtomicBoolean isAbort;
    private Consumer consumer;

    public VoucherEntryInitProducer(BlockingQueue<Callable> taskQueue, String taskIdentifier, AtomicBoolean isAbort) {
        this.taskQueue = taskQueue;
        this.taskIdentifier = taskIdentifier;
        this.isAbort = isAbort;
    }

    public void setConsumer(Consumer consumer) {
        this.consumer = consumer;
    }

    /**
     * Stops early on abort, and always tells the consumer that production has ended.
     */
    @Override
    public void run() {
        try {
            // Long.MIN_VALUE as the cursor makes the first page start at the smallest fentryid.
            // Each later page starts after the last id of the page before it, so pages never
            // overlap, even while tasks update rows at the same time.
            long lastEntryId = Long.MIN_VALUE;
            while (!isAbort.get()) {
                List<Long> entryIds = DB.query(FI, "select top (?) fentryid from t_gl_voucherentry"
                        + " where forgid = 0 and fentryid > ? order by fentryid", new Object[] {PAGE_SIZE, lastEntryId}, rs -> {
                            List<Long> ids = new ArrayList<>(PAGE_SIZE);
                            while (rs.next()) {
                                ids.add(rs.getLong(1));
                            }
                            return ids;
                        });
                // An empty page means no entry with forgid 0 is left above the cursor, which ends
                // production normally.
                if (entryIds.isEmpty()) {
                    break;
                }
                lastEntryId = entryIds.get(entryIds.size() - 1);
                // The lambda captures this page's own list, which is a new list on each pass of
                // the loop.
                Callable<Integer> task = () -> updateOrgAndPeriod(entryIds);
                // offer waits up to 100 ms and is retried in a loop, so the abort flag is checked
                // between tries and a stopped consumer cannot block the producer forever.
                while (!isAbort.get() && !taskQueue.offer(task, 100, TimeUnit.MILLISECONDS)) {
                    // the queue is full: wait for the consumer
                }
            }
        } catch (Exception e) {
            LOG.error(taskIdentifier + " producer failed on " + e.getMessage(), e);
            // Setting the shared flag also stops the consumer from taking new tasks and makes
            // tasks not yet started skip their work.
            isAbort.set(true);
        } finally {
            consumer.productionEnded();
        }
    }

    /**
     * Only entries still at forgid 0 whose voucher exists are updated, so rows already done are
     * skipped. The update count it returns is what Consumer adds to its total.
     */
    private static int updateOrgAndPeriod(List<Long> entryIds) {
        return DB.execute(FI, new SqlBuilder().append("update t_gl_voucherentry"
                + " set forgid = (select v.forgid from t_gl_voucher v where v.fid = t_gl_voucherentry.fid),"
                + " fperiodid = (select v.fperiodid from t_gl_voucher v where v.fid = t_gl_voucherentry.fid)"
                + " where forgid = 0 and exists (select 1 from t_gl_voucher v where v.fid = t_gl_voucherentry.fid) and")
                .appendIn("fentryid", entryIds));
    }
}
