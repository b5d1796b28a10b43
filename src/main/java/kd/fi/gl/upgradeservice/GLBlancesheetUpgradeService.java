/*
 * Migrates balance-sheet and income-statement layouts to row IDs before an upgrade SQL script
 * runs. Each balance-sheet entry row is split into one asset-entry row and one equity-entry row,
 * each given a random UUID as frowid. Those IDs are then written as frowtag into
 * t_gl_balancesheetexpmain rows found by org, account table, book type and sequence.
 * Income-statement entries that still lack a row ID get a UUID that is stored both on the entry
 * and on the matching T_GL_INCOMEEXP rows. All reads and writes use the fi route, and writes go
 * out in batches of at most 1024 parameter rows.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.gl.util.GLUtil;

/**
 * <p>
 * 资产负债表、损益表,更新行ID
 * 
 */
public class GLBlancesheetUpgradeService implements IUpgradeService {

    /**
     * Ignores all four arguments. Any exception from the migration becomes a failed result whose
     * error text is built by GLUtil.printError and prefixed with gl_balancesheet:.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        try {
            doUpgrade();
            result.setSuccess(true);
        } catch (Exception e) {
            result.setErrorInfo("gl_balancesheet:" + GLUtil.printError(e));
            result.setSuccess(false);
        }

        return result;
    }

    /**
     * The three balance-sheet steps must run in this order, because the two frowtag passes read
     * the frowid values that the first step inserts. The income-statement step runs afterwards on
     * every call, whether or not the balance-sheet steps ran.
     */
    private void doUpgrade() {

        // 资产分录表为空时才迁移资产负债表数据
        String dataSetName = this.getClass().getName();
        try(DataSet checkDs = DB.queryDataSet(dataSetName, DBRoute.of("fi"),
            " select fid from t_gl_balancesheetassentry");) {
            // If the asset entry table already has any row, all three balance-sheet steps are
            // skipped, including the frowtag passes, so a rerun inserts no second copy of the
            // entries.
            if (checkDs.isEmpty()) {

                try(DataSet ds = DB.queryDataSet(dataSetName, DBRoute.of("fi"),
                        " select fid ,fentryid ,fseq ,fassetid,fequityid from t_gl_balancesheetentry");) {
                        Iterator<Row> iterRow = ds.iterator();
                        // Pending inserts are flushed each time a list reaches 1024, and the
                        // remainder is flushed after the loop. For example, 2500 source rows give
                        // batches of 1024, 1024 and 452 for each target table.
                        List<Object[]> params = new ArrayList<>(1024);
                        List<Object[]> paramsEquity = new ArrayList<>(1024);
                        String updateSql = "insert into t_gl_balancesheetassentry(fid,fentryid,fseq,fassetid,frowid) values (?,?,?,?,?) ";
                        String updateEquity = "insert into t_gl_balancesheeteqentry(fid,fentryid,fseq,fequityid,frowid) values (?,?,?,?,?) ";
                        while (iterRow.hasNext()) {
                            Row row = iterRow.next();
                            Long fid = row.getLong("fid");
                            Long fentryId = row.getLong("fentryid");
                            Long seq = row.getLong("fseq");
                            Long fassetid = row.getLong("fassetid");
                            Long fequityid = row.getLong("fequityid");
                            // Every source row yields both an asset row and an equity row with the
                            // same fid, fentryid and fseq but separately generated UUIDs, so their
                            // frowid values differ.
                            Object[] param = new Object[] {fid, fentryId , seq, fassetid, UUID.randomUUID().toString()};
                            params.add(param);
    
                            Object[] paramEquity = new Object[] {fid, fentryId, seq, fequityid, UUID.randomUUID().toString()};
                            paramsEquity.add(paramEquity);
    
                            // Both lists grow by one per row, so they reach 1024 together, but
                            // each is still checked and cleared on its own.
                            if (params.size() == 1024) {
                                executeBatch(updateSql, params);
                                params.clear();
                            }
    
                            if (paramsEquity.size() == 1024) {
                                executeBatch(updateEquity, paramsEquity);
                                paramsEquity.clear();
                            }
                        }
    
                        if (params.size() > 0) {
                            executeBatch(updateSql, params);
                        }
                        if (paramsEquity.size() > 0) {
                            executeBatch(updateEquity, paramsEquity);
                        }
                }

                // Joins each asset entry to its header to get the org, book type and account table
                // that identify the expression rows to tag.
                try(DataSet ds = DB.queryDataSet(dataSetName, DBRoute.of("fi"),
                        " select a.faccountorgid, a.fbooktypeid,a.faccounttableid,a.forgviewid ,b.fseq ,b.frowid "
                            + "from T_GL_BALANCESHEET a, t_gl_balancesheetassentry b where a.fid = b.fid");) {
                        Iterator<Row> iterRow = ds.iterator();
                        List<Object[]> params = new ArrayList<>(1024);
                        // Restricting to column keys '1' and '2' here, and to '3' and '4' in the
                        // equity pass, keeps the two passes from tagging the same expression
                        // cells.
                        String updateSql = "update t_gl_balancesheetexpmain set frowtag = ? where forgid = ? "
                            + "and faccounttableid = ? and fbooktypeid = ? and forwid = ? and (fcolumnkey = '1' or fcolumnkey = '2') ";
                        while (iterRow.hasNext()) {
                            Row row = iterRow.next();
                            Long faccountorgid = row.getLong("faccountorgid");
                            Long faccounttableid = row.getLong("faccounttableid");
                            Long fbooktypeid = row.getLong("fbooktypeid");
                            // forwid is matched against the entry sequence as text, e.g. fseq 5 is
                            // bound as "5".
                            String fseq = row.getInteger("fseq").toString();
                            String frowid = row.getString("frowid");
                            // Element order follows the placeholders: frowtag, forgid,
                            // faccounttableid, fbooktypeid, forwid.
                            Object[] param = new Object[] {frowid, faccountorgid, faccounttableid, fbooktypeid, fseq};
                            params.add(param);
    
                            if (params.size() == 1024) {
                                executeBatch(updateSql, params);
                                params.clear();
                            }
                        }
    
                        if (params.size() > 0) {
                            executeBatch(updateSql, params);
                        }
                }

                // Same tagging as the asset pass, but driven by equity entries.
                try(DataSet ds = DB.queryDataSet(dataSetName, DBRoute.of("fi"),
                        " select a.faccountorgid, a.fbooktypeid,a.faccounttableid ,b.fseq ,b.frowid "
                            + "from T_GL_BALANCESHEET a, t_gl_balancesheeteqentry b where a.fid = b.fid");) {
                        Iterator<Row> iterRow = ds.iterator();
                        List<Object[]> params = new ArrayList<>(1024);
                        String updateSql = "update t_gl_balancesheetexpmain set frowtag = ? where forgid = ? "
                            + "and faccounttableid = ? and fbooktypeid = ? and forwid = ? and (fcolumnkey = '3' or fcolumnkey = '4') ";
                        while (iterRow.hasNext()) {
                            Row row = iterRow.next();
                            Long faccountorgid = row.getLong("faccountorgid");
                            Long faccounttableid = row.getLong("faccounttableid");
                            Long fbooktypeid = row.getLong("fbooktypeid");
                            String fseq = row.getInteger("fseq").toString();
                            String frowid = row.getString("frowid");
                            Object[] param = new Object[] {frowid, faccountorgid, faccounttableid, fbooktypeid, fseq};
                            params.add(param);
    
                            if (params.size() == 1024) {
                                executeBatch(updateSql, params);
                                params.clear();
                            }
                        }
    
                        if (params.size() > 0) {
                            executeBatch(updateSql, params);
                        }
                }
            }
        }

        // 损益表:生成行ID并同步更新取数公式的行标识
        // Only entries without a row ID are taken, so a second run leaves the linked ones alone.
        try(DataSet d = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"),
            "  select a.faccountorgid, a.fbooktypeid,a.faccounttableid ,a.ftype,b.fentryid,b.findex,b.fseq "
                + "from T_GL_INCOMEEDIT a, T_GL_INCOMEEDIT_PRO b where a.fid = b.fid "
                + "and (b.frowid is null or ltrim(b.frowid) = '') order by b.findex desc");) {
            // Rows arrive by descending findex. Each T_GL_INCOMEEXP update rewrites forwid from
            // findex to fseq, so this order decides which already-rewritten rows a later update in
            // the same run could still match.
            Iterator<Row> iterRow = d.iterator();
            List<Object[]> params = new ArrayList<>(1024);
            List<Object[]> params2 = new ArrayList<>(1024);
            String updateSql = "update T_GL_INCOMEEDIT_PRO set frowid = ? where fentryid = ? ";
            String updateSql2 = "update T_GL_INCOMEEXP set frowtag = ?,forwid = ? where  forgid = ? "
                + "and faccounttableid = ? and fbooktypeid = ? and forwid = ? and ftype = ?  ";
            while (iterRow.hasNext()) {
                Row row = iterRow.next();
                Long fentryid = row.getLong("fentryid");
                Long forgid = row.getLong("faccountorgid");
                Long faccounttableid = row.getLong("faccounttableid");
                Long fbooktypeid = row.getLong("fbooktypeid");
                String findex = row.getString("findex");
                String ftype = row.getString("ftype");
                String fseq = row.getString("fseq");
                // One UUID per entry is bound into both statements, so the entry's frowid equals
                // the frowtag of the expression rows it links to.
                String uuid = UUID.randomUUID().toString();
                Object[] param = new Object[] {uuid, fentryid};
                params.add(param);

                // Sets frowtag to the UUID and moves forwid from the index to the sequence. For
                // example, an entry with findex "3" and fseq "7" turns matching rows with forwid
                // "3" into rows with forwid "7".
                Object[] param2 = new Object[] {uuid, fseq, forgid, faccounttableid, fbooktypeid, findex, ftype};
                params2.add(param2);
                if (params.size() == 1024) {
                    executeBatch(updateSql, params);
                    params.clear();
                }
                if (params2.size() == 1024) {
                    executeBatch(updateSql2, params2);
                    params2.clear();
                }

            }

            // Remainders are flushed after the loop, entry updates before expression updates.
            if (params.size() > 0) {
                executeBatch(updateSql, params);
            }

            if (params2.size() > 0) {
                executeBatch(updateSql2, params2);
            }
        }
    }

    /**
     * Runs the statement as a batch on the fi route, once for each parameter array.
     */
    private void executeBatch(String sql, List<Object[]> batchParams) {
        DB.executeBatch(new DBRoute("fi"), sql, batchParams);
    }
}
