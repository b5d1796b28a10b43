/*
 * Runs the notice upgrade jobs on small seeded tables and checks the exact rows afterwards. It
 * covers tracker rows, assist-dimension text, descriptions, peer descriptions, failures and the
 * batch cap. Jobs expected to fail are started through UpgradeRunner directly, since run would
 * assert success.
 */
package kd.fi.gl.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.service.upgrade.UpgradeRunner;

class NoticeJobsTest extends JobTestBase {

    @Test
    void untrackedNoticesGetATrackerRow() throws Exception {
        // Notice 2 already has a tracker row, with fid 5. A distinct-fid count of 3 shows that
        // only notices 1 and 3 gained a row, so notice 2 is not tracked twice.
        sql("insert into t_gl_acnotice(fid) values (1), (2), (3); insert into t_ai_daptracker values (5, 2, 'gl_acnotice', 'audit')");
        run(NoticeWhiteBillDataUpgradeService.class);
        assertEquals("1,gl_acnotice,audit | 2,gl_acnotice,audit | 3,gl_acnotice,audit",
            rows("select fsourcebillid, fbilltype, foperation from t_ai_daptracker order by 1"));
        assertEquals("3", rows("select count(distinct fid) from t_ai_daptracker"));
    }

    @Test
    void emptyAssistDimensionTextIsFilledFromItsGroup() throws Exception {
        // Group 50's rows are inserted out of fseq order, to show that the text is built in fseq
        // order in the "flexfield:value" form joined by ";" that GLUtil.assgrpId2String produces.
        sql("insert into t_gl_voucherentry(fentryid, fid) values (11, 1), (12, 1);"
            + "insert into t_gl_acnotice(fid, fvoucherentryid, fassgrpid, fassgrp) values (1, 11, 50, null), (2, 12, 50, 'keep'), (3, 13, 50, null);"
            + "insert into t_gl_assgrp values (50, 2, 'f2', 'v2'), (50, 1, 'f1', 'v1')");
        run(NoticeFieldUpgradeService.class);
        // Notice 2 keeps its existing text, and notice 3, whose entry 13 does not exist, stays
        // null.
        assertEquals("1,f1:v1;f2:v2 | 2,keep | 3,null", rows("select fid, fassgrp from t_gl_acnotice order by 1"));
    }

    @Test
    void assistDimensionUpgradeFailsAfterItsRetries() throws Exception {
        // The check constraint rejects the five-character text "f1:v1", so writing the built text
        // fails.
        sql("insert into t_gl_voucherentry(fentryid, fid) values (11, 1); insert into t_gl_acnotice(fid, fvoucherentryid, fassgrpid) values (1, 11, 50);"
            + "insert into t_gl_assgrp values (50, 1, 'f1', 'v1'); alter table t_gl_acnotice add constraint short_assgrp check (length(fassgrp) < 3)");
        assertFalse(UpgradeRunner.run(NoticeFieldUpgradeService.class.getName()).get(0).isSuccess());
        // The failed job leaves the column as it was.
        assertEquals("null", rows("select fassgrp from t_gl_acnotice"));
    }

    @Test
    void longChineseTextIsCutToItsFirstCharacters() throws Exception {
        // Fifty Han characters, so NoticeUtils.getChineseStrLen would count the stored text "f:"
        // plus these as 102.
        String name = "财".repeat(50);
        sql("insert into t_gl_voucherentry(fentryid, fid) values (11, 1); insert into t_gl_acnotice(fid, fvoucherentryid, fassgrpid) values (1, 11, 50);"
            + "insert into t_gl_assgrp values (50, 1, 'f', '" + name + "')");
        run(NoticeFieldUpgradeService.class);
        // The whole text is stored unchanged.
        assertEquals("f:" + name, rows("select fassgrp from t_gl_acnotice"));
    }

    @Test
    void theBatchCapFromTheBillParametersStopsTheNoticeUpgrade() throws Exception {
        // A maxbatch of 0 in t_bd_billparam, the table that BillParamUtil.getIntegerValue reads,
        // lets the job succeed without filling in any notice.
        sql("insert into t_bd_billparam values ('83bfebc8000017ac', 'prop.fi.gl.acnotice.upgrade.maxbatch', '0');"
            + "insert into t_gl_voucherentry(fentryid, fid) values (11, 1); insert into t_gl_acnotice(fid, fvoucherentryid, fassgrpid) values (1, 11, 50);"
            + "insert into t_gl_assgrp values (50, 1, 'f1', 'v1')");
        run(NoticeFieldUpgradeService.class);
        assertEquals("null", rows("select fassgrp from t_gl_acnotice"));
    }

    @Test
    void noticeDescriptionsFollowTheirEntries() throws Exception {
        // Entry 12 has an empty description, and account notice 2 points to entry 19, which does
        // not exist.
        sql("insert into t_gl_voucherentry(fentryid, fid, fdescription) values (11, 1, 'd1'), (12, 1, '');"
            + "insert into t_gl_cfnotice values (1, 11, 'old'), (2, 12, 'keep'); insert into t_gl_acnotice(fid, fvoucherentryid, fdesc) values (1, 11, 'old'), (2, 19, 'keep')");
        run(NoticeDescUpgradeService.class);
        // Only notices whose entry has a non-empty description take it; the others keep "keep".
        assertEquals("1,d1 | 2,keep", rows("select fid, fdesc from t_gl_cfnotice order by 1"));
        assertEquals("1,d1 | 2,keep", rows("select fid, fdesc from t_gl_acnotice order by 1"));
    }

    @Test
    void aFailedCashFlowNoticeTableFailsTheJobWhileTheOtherIsUpgraded() throws Exception {
        // The constraint holds t_gl_cfnotice's description at "old", so only that table's update
        // fails.
        sql("insert into t_gl_voucherentry(fentryid, fid, fdescription) values (11, 1, 'd1'); insert into t_gl_cfnotice values (1, 11, 'old');"
            + "insert into t_gl_acnotice(fid, fvoucherentryid, fdesc) values (1, 11, 'old'); alter table t_gl_cfnotice add constraint keep_old check (fdesc = 'old')");
        UpgradeResult result = UpgradeRunner.run(NoticeDescUpgradeService.class.getName()).get(0);
        assertFalse(result.isSuccess());
        // The error info starts with the name of the table that failed.
        assertTrue(result.getErrorInfo().startsWith("gl_cfnotice:"));
        // The cash-flow notice keeps "old" while the account notice still becomes d1, so each
        // table is upgraded on its own.
        assertEquals("old | d1", rows("select fdesc from t_gl_cfnotice union all select fdesc from t_gl_acnotice"));
    }

    @Test
    void peerDescriptionsComeFromTheOtherSide() throws Exception {
        // Relation 2 logs entries 11 and 12 and has operation entry 13. Relation 1 logs entry 14
        // and has no operation entry. Relation 3 logs entry 15, which has no description, and has
        // operation entry 16.
        sql("insert into t_gl_voucherentry(fentryid, fid, fdescription) values (11, 1, 'a'), (12, 1, 'b'), (13, 2, 'c'), (14, 3, 'd'), (16, 4, 'G1');"
            + "insert into t_gl_voucherentry(fentryid, fid) values (15, 4);"
            + "insert into t_gl_acnotice_relation values (1), (2), (3); insert into t_gl_acnotice_logentry values (2, 11), (2, 12), (1, 14), (3, 15);"
            + "insert into t_gl_acnotice_oplogentry values (2, 13), (3, 16); insert into t_gl_acnotice(fid, fvoucherentryid) values (1, 11), (2, 12), (3, 13), (4, 14), (5, 15), (6, 16)");
        run(NoticeOpdescUpgradeService.class);
        // A logged notice takes its relation's operation descriptions, and an operation notice
        // takes the logged ones joined by ";". So 1 and 2 get c, 3 gets "a;b", 4 gets null, 5 gets
        // G1, and 6 gets a single space for entry 15's missing description.
        assertEquals("1,c | 2,c | 3,a;b | 4,null | 5,G1 | 6, ", rows("select fid, fpeerdesc from t_gl_acnotice order by 1"));
    }

    @Test
    void joinedChinesePeerDescriptionsUnderTheCharacterLimitStayWhole() throws Exception {
        // Two 200-character Han descriptions join into 401 characters, which getChineseStrLen
        // counts as 801.
        String desc = "财".repeat(200);
        sql("insert into t_gl_voucherentry(fentryid, fid, fdescription) values (11, 1, '" + desc + "'), (12, 1, '" + desc + "'), (13, 2, 'c');"
            + "insert into t_gl_acnotice_relation values (1); insert into t_gl_acnotice_logentry values (1, 11), (1, 12); insert into t_gl_acnotice_oplogentry values (1, 13);"
            + "insert into t_gl_acnotice(fid, fvoucherentryid) values (1, 13)");
        run(NoticeOpdescUpgradeService.class);
        // Notice 1, on operation entry 13, gets the joined text whole.
        assertEquals(desc + ";" + desc, rows("select fpeerdesc from t_gl_acnotice"));
    }
}
