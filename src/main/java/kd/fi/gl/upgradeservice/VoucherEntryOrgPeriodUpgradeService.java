/*
 * Before the upgrade SQL runs, this step fills the forgid column on voucher entry rows that still
 * hold 0. It first requires the IDX_GL_VOUCHERENTRY index, then probes for one such row, and does
 * nothing more if none exists. Otherwise a producer and a consumer share a bounded task queue and
 * an abort flag and run on separate pool threads. The calling thread waits on the consumer's
 * finish latch and reports success with the handled row count, or failure if the abort flag is
 * set.
 */
package kd.fi.gl.upgradeservice;

import java.sql.ResultSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPools;
import kd.fi.gl.util.VoucherEntryInitProducer;
import kd.fi.gl.util.threads.Consumer;

public class VoucherEntryOrgPeriodUpgradeService implements IUpgradeService {
    private static final Log LOG = LogFactory.getLog(VoucherEntryOrgPeriodUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Locking the class object makes concurrent calls in this JVM run one at a time, so two
        // runs cannot both see rows with forgid = 0 and start overlapping upgrades.
        synchronized (VoucherEntryOrgPeriodUpgradeService.class) {
            UpgradeResult result = new UpgradeResult();
            // A missing index returns a failed result at once, with only a log message and no
            // error info.
            if (! DB.exitsIndex(DBRoute.of("fi"), "t_gl_voucherentry", "IDX_GL_VOUCHERENTRY")) {
                LOG.error("missing voucherentry index:IDX_GL_VOUCHERENTRY");
                result.setSuccess(false);
                result.setLog(ResManager.loadKDString("凭证分录升级组织和期间字段失败 on missing voucher index.",
                        "VoucherEntryOrgPeriodUpgradeService_3", "fi-gl-upgradeservice"));
                return result;
            }

            SqlBuilder sqlBuilder = new SqlBuilder();
            // One row is enough to decide: the handler returns rs.next(), which is true exactly
            // when at least one entry still has forgid = 0.
            sqlBuilder.append("select TOP 1 fid from t_gl_voucherentry where forgid = 0");
            boolean isNeedUpgrade = DB.query(DBRoute.of("fi"), sqlBuilder, new ResultSetHandler<Boolean>() {
                @Override
                public Boolean handle(ResultSet rs) throws Exception {
                    return rs.next();
                }
            });

            if (isNeedUpgrade) {
                try {
                    int threadParallelism = 8;
                    // The queue is bounded at 8 × 8 = 64 tasks, and fairness true makes threads
                    // waiting on it take their turn in FIFO order.
                    BlockingQueue<Callable> taskQueue = new ArrayBlockingQueue<>(threadParallelism * 8, true);
                    // The same flag instance is passed to both producer and consumer, so both see
                    // one shared abort state.
                    AtomicBoolean isAbort = new AtomicBoolean(false);
                    // Appending the request id makes log lines from this run distinct from those
                    // of other requests.
                    String taskIdentifier = "upgradeUpgradeVoucherEntryOrgAndPeriod " + RequestContext.getOrCreate().getRequestId();
                    VoucherEntryInitProducer producer = new VoucherEntryInitProducer(taskQueue, taskIdentifier, isAbort);
                    Consumer consumer = new Consumer(taskQueue, taskIdentifier, threadParallelism, producer, isAbort);
                    // The consumer's constructor needs the producer, so the back-link from
                    // producer to consumer can only be set once both exist.
                    producer.setConsumer(consumer);
                    ThreadPools.executeOnceIncludeRequestContext("fi-gl-updateEntryRedundant-producer", producer, OperationContext.get());
                    ThreadPools.executeOnceIncludeRequestContext("fi-gl-updateEntryRedundant-consumer", consumer, OperationContext.get());
                    try {
                        // This wait has no timeout, so the call returns only after the consumer
                        // releases its latch.
                        consumer.getFinishLatch().await();
                        LOG.info(taskIdentifier + " upgrade success");
                    } catch (InterruptedException e) {
                        LOG.error(taskIdentifier + " failed to upgrade on " + e.getMessage(), e);
                        // The interruption becomes a KDBizException, which the outer catch records
                        // as a failure and then rethrows.
                        throw new KDBizException(e.getMessage());
                    }
                    // An aborted run is reported as failed with only a log message; error info is
                    // left unset.
                    if (consumer.getIsAbort().get()) {
                        LOG.error("upgrade failed on abort.");
                        result.setSuccess(false);
                        result.setLog(ResManager.loadKDString("凭证分录升级组织和期间字段失败", "VoucherEntryOrgPeriodUpgradeService_5", "fi-gl-upgradeservice"));
                    } else {
                        result.setSuccess(true);
                        result.setLog(String.format(ResManager.loadKDString("凭证分录升级组织和期间字段成功, 更新分录数:%s", "VoucherEntryOrgPeriodUpgradeService_4", "fi-gl-upgradeservice"), consumer.getTotalHandleItemCnt()));
                    }
                } catch (Throwable e) {
                    result.setSuccess(false);
                    result.setErrorInfo(e.getMessage());
                    result.setLog(ResManager.loadKDString("凭证分录升级组织和期间字段失败%s", "VoucherEntryOrgPeriodUpgradeService_1", "fi-gl-upgradeservice", e.getMessage()));
                    LOG.error("VoucherEntryOrgPeriodUpgradeService upgrade failed:" + e.getMessage(), e);
                    // The result filled in above is not returned; the caller receives the rethrown
                    // exception instead.
                    throw e;
                }
            } else {
                // No entry with forgid = 0 exists, so the step reports success without starting
                // any threads.
                LOG.info("VoucherEntryOrgPeriodUpgradeService upgrade no need.");
                result.setSuccess(true);
                result.setLog(ResManager.loadKDString("凭证分录升级“组织”和“期间”字段成功。", "VoucherEntryOrgPeriodUpgradeService_2", "fi-gl-upgradeservice"));
            }
            return result;
        }
    }

}
