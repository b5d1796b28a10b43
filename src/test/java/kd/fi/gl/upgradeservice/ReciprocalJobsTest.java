/*
 * Tests the reciprocal-account upgrade jobs. They cover local currency taken from the account
 * book, the booked date and period of opening rows taken from the init state, rollback across both
 * tables on failure, and the copying of initial-row values in later versions.
 */
package kd.fi.gl.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.TimeZone;

import org.h2.util.DateTimeUtils;
import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeRunner;

class ReciprocalJobsTest extends JobTestBase {

    @Test
    void unsetLocalCurrencyTakesTheBookBaseCurrency() throws Exception {
        // Org 1's books give base currency 7 for book type 1 and 8 for book type 2, in the table
        // that AccSysUtil.getBookFromAccSys reads.
        sql("insert into t_gl_accountbook values (1, 1, 1, 7), (2, 1, 2, 8); insert into t_gl_initacccurrent values (1, 1, 1, 0), (2, 1, 2, 0), (3, 2, 1, 0), (4, 1, 1, 5)");
        run(InitAccctCurLocalUpgradeService.class);
        // Rows 1 and 2 take their book's base currency. Row 3's org has no book, so it stays 0,
        // and row 4 keeps its existing 5.
        assertEquals("1,7 | 2,8 | 3,0 | 4,5", rows("select fid, fcurlocal from t_gl_initacccurrent order by 1"));
    }

    /** States 1 (ended) and 3 (ended, period 9 unknown) on org 1, state 2 (not ended) on org 2; opening rows 1 to 3, row 4 not. */
    private static void initStates() throws Exception {
        sql("insert into t_bd_account(fid, fmasterid, flongnumber) values (10, 100, '1001'), (11, 110, '1002'); insert into t_bd_period(fid, fbegindate) values (3, '2024-01-01'), (4, '2024-02-01');"
            + "insert into t_gl_reci_init_state values (1, 1, 1, 1, 10, 3, '1'), (2, 2, 1, 1, 10, 4, '0'), (3, 1, 1, 1, 11, 9, '1');"
            + "insert into t_gl_acccurrent(fid, forgid, fbooktypeid, facctableid, faccountid, fvoucherid) values (1, 1, 1, 1, 100, 0), (2, 2, 1, 1, 100, 0),"
            + " (3, 1, 1, 1, 110, 0), (4, 1, 1, 1, 100, 5)");
    }

    @Test
    void openingRowsOfEndedInitsGetTheEndPeriodBeginDate() throws Exception {
        initStates();
        run(InitAcccurrentUpgradeService.class);
        // Only row 1 gets a date: row 2's state is not ended, row 3's period 9 is not in
        // t_bd_period, and row 4 has a voucher.
        assertEquals("1,2024-01-01 00:00:00.0 | 2,null | 3,null | 4,null", rows("select fid, fbookeddate from t_gl_acccurrent order by 1"));
    }

    @Test
    void openingRowsAndTheirLogsGetTheEndInitPeriod() throws Exception {
        initStates();
        sql("insert into t_gl_reciprocal_log values (1, 1, 0), (2, 4, 5), (3, 99, 0), (4, 2, 0)");
        run(InitAcccurrentPeriodUpgradeService.class);
        // Periods are set whether or not the state is ended and whether or not the period exists.
        // Row 2 gets 4 from a state that is not ended, row 3 gets the unknown 9, and row 4 keeps
        // 0.
        assertEquals("1,3 | 2,4 | 3,9 | 4,0", rows("select fid, fperiodid from t_gl_acccurrent order by 1"));
        // Logs 1 and 4 take the new periods of rows 1 and 2. Log 2 keeps 5, and log 3, which
        // points to missing row 99, keeps 0.
        assertEquals("1,3 | 2,5 | 3,0 | 4,4", rows("select fid, fperiodid from t_gl_reciprocal_log order by 1"));
    }

    @Test
    void aFailedLogUpdateRollsBackTheOpeningRowsToo() throws Exception {
        initStates();
        // The constraint makes the log update to period 3 fail.
        sql("insert into t_gl_reciprocal_log values (1, 1, 0); alter table t_gl_reciprocal_log add constraint no_period_3 check (fperiodid <> 3)");
        assertFalse(UpgradeRunner.run(InitAcccurrentPeriodUpgradeService.class.getName()).get(0).isSuccess());
        // No opening row keeps its new period, so the row and log updates share one transaction.
        assertEquals("0 | 0 | 0 | 0", rows("select fperiodid from t_gl_acccurrent order by fid"));
    }

    /** In Asia/Shanghai, whose historic offset for 1900-01-01 (the initial rows' date) is +08:05:43. */
    @Test
    void laterVersionsTakeTheirInitialRowValues() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // GLUtil.getInitBeginDate builds 1900-01-01 in the default zone, so the zone is fixed
        // here. resetCalendar makes H2 pick up the new default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        DateTimeUtils.resetCalendar();
        try {
            // Rows 100 and 200 carry the initial date 1900-01-01 for masters 100 and 200. Rows 101
            // and 201 are later rows of those masters.
            sql("insert into t_bd_accttabref_record values (1, 1);"
                + "insert into t_gl_acccurrent(fid, fmasterid, forgid, feffectivedate, fbookeddate, fentrydc, fcreatorid, fwriteoffpersonid) values"
                + " (100, 100, 1, '1900-01-01', '2024-02-01', '1', 7, 8), (101, 100, 1, '2024-01-01', null, '-1', 0, 0),"
                + " (200, 200, 2, '1900-01-01', '2024-02-01', '1', 7, 8), (201, 200, 2, '2024-01-01', null, '-1', 0, 0)");
            run(ReciprocalAcctTableVersionUpgrade.class);
            // Row 101 takes the direction, creator, write-off person and booked date of initial
            // row 100. Row 201, of org 2, stays as it was. trim makes the direction compare
            // without padding spaces.
            assertEquals("100,1,7,8,2024-02-01 00:00:00.0 | 101,1,7,8,2024-02-01 00:00:00.0 | 200,1,7,8,2024-02-01 00:00:00.0 | 201,-1,0,0,null",
                rows("select fid, trim(fentrydc), fcreatorid, fwriteoffpersonid, fbookeddate from t_gl_acccurrent order by 1"));
        } finally {
            // Restored in finally, so that later tests run in the original zone.
            TimeZone.setDefault(zone);
            DateTimeUtils.resetCalendar();
        }
    }
}
