/*
 * Runs each listed upgrade job against freshly created but empty tables and checks that each
 * succeeds and that every table in the PUBLIC schema is still empty afterwards.
 */
package kd.fi.gl.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EmptyDatabaseTest extends JobTestBase {

    @Test
    void everyJobSucceedsOnAnEmptyDatabaseAndWritesNothing() throws Exception {
        Class<?>[] jobs = {TempVoucherIndexUpgradeService.class, TempVoucherCashflowIndexUpgradeService.class,
            NoticeWhiteBillDataUpgradeService.class, GLReciPerssionUpgradeService.class, GLParamUpgradeService.class,
            GLPLPerssionUpgradeService.class, PresetAcctUpgradeService.class, ReportPermissionUpgradeService.class,
            InitAccctCurLocalUpgradeService.class, IntellExecSchemaDescUpgradeService.class, InitAcccurrentUpgradeService.class,
            GLVoucherCountUpgradeService.class, InitAcccurrentPeriodUpgradeService.class, NoticeFieldUpgradeService.class,
            VoucherEntryOrgPeriodUpgradeService.class, NoticeDescUpgradeService.class, NoticeOpdescUpgradeService.class,
            IncomeUpgrade.class, PeriodIdDataUpgradeService.class, GLBlancesheetUpgradeService.class, ReciprocalAcctTableVersionUpgrade.class};
        for (Class<?> job : jobs) {
            run(job);
        }
        // Builds one query that adds up the row counts of all tables, for example "select 0 +
        // (select count(*) from A) + (select count(*) from B)". The leading 0 keeps the expression
        // valid before the first term.
        StringBuilder counts = new StringBuilder("select 0");
        // rows joins table names with " | ", so splitting on that separator gives one name per
        // table.
        for (String table : rows("select table_name from information_schema.tables where table_schema = 'PUBLIC'").split(" \\| ")) {
            counts.append(" + (select count(*) from ").append(table).append(')');
        }
        assertEquals("0", rows(counts.toString()));
    }
}
