/*
 * Tests the jobs that grant new permission items to users who already hold VIEW on a form, and the
 * job that rewrites the gl_param system parameter. Grants are checked per form, so users who view
 * other forms gain nothing.
 */
package kd.fi.gl.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PermissionAndParamJobsTest extends JobTestBase {

    private static final String VIEW = "47150e89000000ac";
    private static final String GL = "83bfebc8000017ac";

    /** Users 1 and 2 may view the form, user 2 already holds the new item, user 3 views another form. */
    private static void viewers(String form, String newItem) throws Exception {
        // User 2 already holds the new item, so a holders result of "1 | 2" also proves the job
        // adds no duplicate grant.
        sql("insert into t_perm_userperm values (1, '" + GL + "', '" + form + "', '" + VIEW + "'), (2, '" + GL + "', '" + form + "', '" + VIEW + "'),"
            + " (2, '" + GL + "', '" + form + "', '" + newItem + "'), (3, '" + GL + "', 'other_form', '" + VIEW + "')");
    }

    private static String holders(String form, String item) throws Exception {
        return rows("select fuserid from t_perm_userperm where fappid = '" + GL + "' and fentitytypeid = '" + form
            + "' and fpermitemid = '" + item + "' order by 1");
    }

    /** The job grants in the background: waits for the grant, bounded. */
    private static void assertBackgroundGrant(Class<?> job, String form, String newItem) throws Exception {
        viewers(form, newItem);
        run(job);
        // Polls up to 100 times, 100 ms apart, for about ten seconds in all, then asserts. A grant
        // that never arrives fails the first assertEquals.
        for (int i = 0; i < 100 && !holders(form, newItem).equals("1 | 2"); i++) {
            Thread.sleep(100);
        }
        assertEquals("1 | 2", holders(form, newItem));
        // User 3 only views other_form, so user 3 gets nothing there.
        assertEquals("", holders("other_form", newItem));
    }

    @Test
    void autoWriteOffViewersAreGrantedReconciliation() throws Exception {
        assertBackgroundGrant(GLReciPerssionUpgradeService.class, "gl_reci_autowriteoff", "45S00AJ=X6BA");
    }

    @Test
    void balanceReportViewersAreGrantedExport() throws Exception {
        assertBackgroundGrant(ReportPermissionUpgradeService.class, "gl_rpt_balance_accountref", "4730fc9f000004ae");
    }

    @Test
    void profitAndLossFormViewersAreGrantedExportAndImport() throws Exception {
        viewers("gl_transplprogram", "4730fc9f000004ae");
        viewers("gl_voucheramortacheme", "4730fc9f000003ae");
        // User 4 views only gl_adjustexchangerate, a form with no viewers call, yet must gain both
        // items there.
        sql("insert into t_perm_userperm values (4, '" + GL + "', 'gl_adjustexchangerate', '" + VIEW + "')");
        // Unlike the background jobs, these grants are checked right after run, with no polling.
        run(GLPLPerssionUpgradeService.class);
        for (String item : new String[] {"4730fc9f000004ae", "4730fc9f000003ae"}) {
            assertEquals("1 | 2", holders("gl_transplprogram", item));
            assertEquals("1 | 2", holders("gl_voucheramortacheme", item));
            assertEquals("4", holders("gl_adjustexchangerate", item));
        }
        assertEquals("", holders("other_form", "4730fc9f000003ae"));
    }

    @Test
    void glParamCashFlowSettingIsRewritten() throws Exception {
        // Console 1 is gl_param and console 2 is ar_param, and each parameter row refers to its
        // console.
        sql("insert into t_bas_sysparaconsole values (1, 'gl_param'), (2, 'ar_param');"
            + "insert into t_bas_sysparameter values (10, 1, '{\"autosetcfassgrp\":true}'), (11, 1, '{\"a\":1,\"autosetcfassgrp\":false}'),"
            + " (12, 2, '{\"autosetcfassgrp\":true}'), (13, 1, null)");
        run(GLParamUpgradeService.class);
        // Only gl_param rows that have the flag change. True becomes cfflexbyacct ",1,3,", and
        // false becomes cfflexbyacct null with the other keys kept. The ar_param row and the null
        // data stay as they were.
        assertEquals("10,{\"cfflexbyacct\":\",1,3,\"} | 11,{\"a\":1,\"cfflexbyacct\":null} | 12,{\"autosetcfassgrp\":true} | 13,null",
            rows("select fid, fdata from t_bas_sysparameter order by 1"));
    }
}
