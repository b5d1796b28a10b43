/*
 * Tests five data upgrade jobs. Each test seeds tables through sql, runs one job class with run,
 * and checks the log and the query results, which rows prints as comma-joined columns with rows
 * separated by " | ". Three tests run a job a second time to prove that a rerun leaves upgraded
 * data unchanged.
 */
package kd.fi.gl.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ReportAndBaseDataJobsTest extends JobTestBase {

    @Test
    void dottedAccountNumbersBecomeTheirPrefixesAndStaySoOnRerun() throws Exception {
        sql("insert into t_bd_accounttable values (1, '.'), (2, '-');"
            + "insert into t_bd_account(fid, flongnumber, flevel, faccounttableid) values (1, '1001', 1, 1), (2, '1001.01.02', 3, 1), (3, '2001.01', 2, 2), (4, '1001.03', 2, 1)");
        // Table 1 holds '.' and table 2 holds '-', so only table 1's dotted numbers expand into
        // their prefixes joined by '_'. For example, '1001.01.02' becomes
        // '1001_1001.01_1001.01.02', while '1001' and table 2's '2001.01' stay as they are.
        String converted = "1,1001 | 2,1001_1001.01_1001.01.02 | 3,2001.01 | 4,1001_1001.03";
        for (int run = 0; run < 2; run++) {
            assertEquals("科目历史数据更新已完成。", run(PresetAcctUpgradeService.class).getLog());
            assertEquals(converted, rows("select fid, flongnumber from t_bd_account order by 1"));
        }
    }

    @Test
    void planDescriptionsBecomeMultilingual() throws Exception {
        sql("insert into t_gl_intellexecschema values (1, '会计凭证'), (2, 'plan')");
        assertEquals("修复成功2条数据", run(IntellExecSchemaDescUpgradeService.class).getLog());
        // Each plan gets a zh_CN row and a zh_TW row; the Chinese text gains its Traditional form
        // while 'plan' is copied unchanged.
        assertEquals("1,zh_CN,会计凭证 | 1,zh_TW,會計憑證 | 2,zh_CN,plan | 2,zh_TW,plan", rows("select * from t_gl_intellexecschema_l order by 1, 2"));
    }

    @Test
    void incomeTotalRowsGetTheirPresetFormulaInColumnsOneAndTwo() throws Exception {
        // Header 1 is of type income, with report items 10, 1 and 13 at index 3, 4 and 5; header 2
        // is of type balance.
        sql("insert into t_gl_managerptitem values (1, '0'), (10, '1'), (13, '1');"
            + "insert into t_gl_incomeedit(fid, faccountorgid, faccounttableid, ftype) values (1, 5, 6, 'income'), (2, 5, 6, 'balance');"
            + "insert into t_gl_incomeedit_pro(fentryid, fid, findex, fprojectid) values (1, 1, 3, 10), (2, 1, 4, 1), (3, 1, 5, 13), (4, 2, 6, 10);"
            + "insert into t_gl_incomeexp(fid, forgid, faccounttableid, forwid, fcolumnkey, ftype) values (100, 5, 6, '3', '1', 'income'), (3, 5, 6, '9', '3', 'income');"
            + "insert into t_gl_incomeexp_rule(fentryid, fid) values (3, 3), (4, 3)");
        assertEquals("报表项目合计行历史数据已更新。", run(IncomeUpgrade.class).getLog());
        assertEquals("3,3 | 4,3", rows("select fentryid, fid from t_gl_incomeexp_rule where fentryid < 5 order by 1"));
        // Only row 3, where item 10 sits under the income header, gets new total formulas, one in
        // column 1 and one in column 2. Item 13's row 5 and the balance header get none, and the
        // old formula 100 on row 3 is deleted.
        assertEquals("5,6,3,1,income,1 | 5,6,3,2,income,1",
            rows("select forgid, faccounttableid, forwid, fcolumnkey, ftype, fistotalrow from t_gl_incomeexp where fid > 100 order by fcolumnkey"));
        assertEquals("0", rows("select count(*) from t_gl_incomeexp where fid = 100"));
        // Both formulas have six rules in sequence 0 to 5: item 1 is added and items 2 to 6 are
        // subtracted.
        String rules = "0,1,+ | 1,2,- | 2,3,- | 3,4,- | 4,5,- | 5,6,-";
        assertEquals(rules, rows("select r.fseq, r.frptitemid, r.fsign from t_gl_incomeexp_rule r join t_gl_incomeexp h on r.fid = h.fid where h.fcolumnkey = '1' order by 1"));
        assertEquals(rules, rows("select r.fseq, r.frptitemid, r.fsign from t_gl_incomeexp_rule r join t_gl_incomeexp h on r.fid = h.fid where h.fcolumnkey = '2' order by 1"));
    }

    @Test
    void oldPeriodIdsGetAZeroBeforeTheirLastThreeDigitsOnce() throws Exception {
        sql("insert into t_bd_period(fid, fperiodtypeid) values (120000001, 12), (1200000777, 12);"
            + "insert into t_bd_period_l values (120000001, 'zh_CN', 'p1'), (1200000777, 'zh_CN', 'p2');"
            + "insert into t_gl_voucher(fid, fperiodid) values (1, 120000001), (2, 1200000777); insert into t_gl_acctbalance(fid, fperiodid) values (1, 120000001)");
        for (int run = 0; run < 2; run++) {
            run(PeriodIdDataUpgradeService.class);
            // 120000001 splits into 120000 and 001 and gains a zero between them, giving
            // 1200000001. Ten-digit ids stay as they are, and this includes that result on the
            // rerun.
            assertEquals("1200000001 | 1200000777", rows("select fid from t_bd_period order by 1"));
            assertEquals("1200000001,p1 | 1200000777,p2", rows("select fid, fname from t_bd_period_l order by 1"));
            assertEquals("1,1200000001 | 2,1200000777", rows("select fid, fperiodid from t_gl_voucher order by 1"));
            assertEquals("1200000001", rows("select fperiodid from t_gl_acctbalance"));
        }
    }

    @Test
    void reportEntriesGetRowIdsThatTagTheirFormulaRows() throws Exception {
        // Entries 11 and 12 have seq 1 and 2. Balance formulas 1 and 2 sit on row 1 (columns 1 and
        // 3), and formula 3 sits on row 2, column 2. Income items 21 and 22 have index 1 and 2 but
        // seq 2 and 3.
        sql("insert into t_gl_balancesheet values (1, 5, 6, 7, 0); insert into t_gl_balancesheetentry values (11, 1, 1, 100, 200), (12, 1, 2, 101, 201);"
            + "insert into t_gl_balancesheetexpmain(fid, forgid, fbooktypeid, faccounttableid, forwid, fcolumnkey) values"
            + " (1, 5, 6, 7, '1', '1'), (2, 5, 6, 7, '1', '3'), (3, 5, 6, 7, '2', '2'), (4, 5, 6, 7, '9', '1');"
            + "insert into t_gl_incomeedit values (1, 5, 7, 6, 'income'); insert into t_gl_incomeedit_pro(fentryid, fid, findex, fseq) values (21, 1, 1, 2), (22, 1, 2, 3);"
            + "insert into t_gl_incomeexp(fid, forgid, fbooktypeid, faccounttableid, forwid, ftype) values (31, 5, 6, 7, '1', 'income'), (32, 5, 6, 7, '2', 'income'), (33, 5, 6, 7, '9', 'income')");
        run(GLBlancesheetUpgradeService.class);
        assertEquals("1,11,1,100,1 | 1,12,2,101,3", rows("select a.fid, a.fentryid, a.fseq, a.fassetid, m.fid from t_gl_balancesheetassentry a"
            + " left join t_gl_balancesheetexpmain m on m.frowtag = a.frowid order by 2"));
        // Entry 12 gets no equity formula, since row 2 has none in column 3.
        assertEquals("11,200,2 | 12,201,null", rows("select e.fentryid, e.fequityid, m.fid from t_gl_balancesheeteqentry e"
            + " left join t_gl_balancesheetexpmain m on m.frowtag = e.frowid order by 1"));
        String incomeLinks = "select p.fentryid, e.fid, e.forwid from t_gl_incomeedit_pro p left join t_gl_incomeexp e on e.frowtag = p.frowid order by 1";
        // Income formulas 31 and 32 each follow the item whose index equals their row, move to
        // that item's seq and take its row id as their tag. Formula 33 on row 9 matches no item.
        assertEquals("21,31,2 | 22,32,3", rows(incomeLinks));
        assertEquals("9,null", rows("select forwid, frowtag from t_gl_incomeexp where fid = 33"));
        // The rerun must add no second entry row, and it must not match formula 31, now on row 2,
        // to the item of index 2.
        run(GLBlancesheetUpgradeService.class);
        assertEquals("2 | 2", rows("select count(*) from t_gl_balancesheetassentry union all select count(*) from t_gl_balancesheeteqentry"));
        assertEquals("21,31,2 | 22,32,3", rows(incomeLinks));
    }
}
