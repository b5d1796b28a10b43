/*
 * Tests the voucher upgrade jobs: rebuilding the temp-voucher indexes, recounting vouchers per
 * booked date, and filling each entry's org and period from its voucher. The failure cases call
 * UpgradeRunner.run directly and read the first result's success flag and log.
 */
package kd.fi.gl.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.service.upgrade.UpgradeRunner;

class VoucherJobsTest extends JobTestBase {

    private static void tempVouchers() throws Exception {
        // Voucher 1 has status 'A' and voucher 2 has 'C'; both index tables start with a stale row
        // 99.
        sql("insert into t_gl_voucher(fid, forgid, fbooktypeid, fperiodid, fbillstatus) values (1, 5, 6, 7, 'A'), (2, 5, 6, 7, 'C');"
            + "insert into t_gl_voucherentry(fentryid, fid, faccountid, fcashflowitemid) values (11, 1, 100, 0), (12, 1, 101, 9), (21, 2, 102, 9);"
            + "insert into t_gl_tempvoucher_index values (99, 99, 0, 0, 0, 0); insert into t_gl_tempvoucher_cfindex values (99, 99, 0, 0, 0, 0)");
    }

    @Test
    void tempVoucherIndexIsRebuiltFromTempSavedEntries() throws Exception {
        tempVouchers();
        assertEquals("暂存凭证索引升级成功。", run(TempVoucherIndexUpgradeService.class).getLog());
        // The stale row is gone and only voucher 1's entries are indexed, with voucher id, entry
        // id, org, book type, period and account.
        assertEquals("1,11,5,6,7,100 | 1,12,5,6,7,101", rows("select * from t_gl_tempvoucher_index order by fentryid"));
    }

    @Test
    void cashflowIndexTakesOnlyEntriesWithAnItem() throws Exception {
        tempVouchers();
        assertEquals("暂存凭证现金流量索引升级成功。", run(TempVoucherCashflowIndexUpgradeService.class).getLog());
        // Entry 11's item 0 counts as no item, and entry 21 is skipped like the rest of voucher 2.
        assertEquals("1,12,5,6,7,9", rows("select * from t_gl_tempvoucher_cfindex"));
    }

    @Test
    void voucherCountsAreRecountedPerBookedDate() throws Exception {
        sql("insert into t_gl_acctbalance values (1, 1, 1, 3), (2, 1, 1, 3); insert into t_gl_tempvoucher_index values (4, 40, 2, 1, 4, 0);"
            + "insert into t_gl_voucher(fid, forgid, fbooktypeid, fperiodid, fbookeddate) values (1, 1, 1, 3, '2024-03-01'),"
            + " (2, 1, 1, 3, '2024-03-01'), (3, 1, 1, 3, '2024-03-02'), (4, 2, 1, 4, '2024-04-01'), (5, 1, 1, 3, null), (6, 8, 1, 3, '2024-03-01'), (7, 1, 2, 3, '2024-03-01');"
            + "insert into t_gl_vouchercount values (1, 1, 3, '2024-03-01', 99), (8, 1, 3, '2024-03-01', 42)");
        run(GLVoucherCountUpgradeService.class);
        // Vouchers 1 and 2 share org 1, period 3 and 2024-03-01, so that count becomes 2 in place
        // of 99. Voucher 4 is counted as well. Voucher 5 without a date, voucher 6 of org 8 and
        // voucher 7 of book type 2 add nothing, and org 8's count of 42 stays.
        assertEquals("1,3,2024-03-01 00:00:00.0,2 | 1,3,2024-03-02 00:00:00.0,1 | 2,4,2024-04-01 00:00:00.0,1 | 8,3,2024-03-01 00:00:00.0,42",
            rows("select forgid, fperiodid, fbookeddate, fcount from t_gl_vouchercount order by 1, 3"));
    }

    @Test
    void aFailedCountFailsTheJob() throws Exception {
        sql("insert into t_gl_acctbalance values (1, 1, 1, 3); drop table t_gl_vouchercount");
        assertFalse(UpgradeRunner.run(GLVoucherCountUpgradeService.class.getName()).get(0).isSuccess());
    }

    private static void entriesWithoutOrg() throws Exception {
        // Entries 11 and 12 lack org and period, entry 13 already has both, and entry 14 points at
        // no voucher.
        sql("insert into t_gl_voucher(fid, forgid, fperiodid) values (1, 9, 3), (2, 13, 4);"
            + "insert into t_gl_voucherentry(fentryid, fid, forgid, fperiodid) values (11, 1, 0, 0), (12, 1, 0, 0), (13, 1, 4, 4), (14, 99, 0, 0)");
    }

    @Test
    void entriesTakeOrgAndPeriodFromTheirVoucher() throws Exception {
        entriesWithoutOrg();
        assertEquals("凭证分录升级组织和期间字段成功, 更新分录数:2", run(VoucherEntryOrgPeriodUpgradeService.class).getLog());
        assertEquals("11,9,3 | 12,9,3 | 13,4,4 | 14,0,0", rows("select fentryid, forgid, fperiodid from t_gl_voucherentry order by 1"));
    }

    @Test
    void entryUpgradeFailsUntouchedWithoutItsIndexAndAbortsOnAFailingTask() throws Exception {
        entriesWithoutOrg();
        sql("drop index IDX_GL_VOUCHERENTRY");
        List<UpgradeResult> results = UpgradeRunner.run(VoucherEntryOrgPeriodUpgradeService.class.getName());
        assertFalse(results.get(0).isSuccess());
        // The index returns under a lowercase name. Moving entry 12 to voucher 2, whose org is 13,
        // makes that entry's update break the check constraint.
        sql("create index idx_gl_voucherentry on t_gl_voucherentry (forgid); update t_gl_voucherentry set fid = 2 where fentryid = 12;"
            + "alter table t_gl_voucherentry add constraint no_org_13 check (forgid <> 13)");
        results = UpgradeRunner.run(VoucherEntryOrgPeriodUpgradeService.class.getName());
        assertEquals("凭证分录升级组织和期间字段失败", results.get(0).getLog());
        // Entry 11 stays empty too, so one failing entry leaves every entry unchanged.
        assertEquals("11,0,0 | 12,0,0 | 13,4,4 | 14,0,0", rows("select fentryid, forgid, fperiodid from t_gl_voucherentry order by 1"));
    }
}
