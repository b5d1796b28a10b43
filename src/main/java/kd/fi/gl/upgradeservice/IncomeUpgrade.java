/*
 * Rewrites the preset formulas of total-row report items on income statement layouts, for columns
 * 1 and 2. upgrade first reads every income layout row whose report item is flagged as a total
 * row. For each such row whose item has preset expressions, createExpSqlObj queues into three
 * instance lists, per column, a delete key, a new header row and one rule row per expression. Only
 * after the scan does upgrade open a new transaction and flush the lists as batches: rule deletes,
 * header deletes, header inserts, then rule inserts. Any exception there marks the transaction for
 * rollback and is reported in the result.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.gl.util.ManageItemUtils;

/**
 * 为损益表合计行的报表项目写入预置公式（第1、2列）
 */
public class IncomeUpgrade {
	
    private static final String DELETE_SQL = "DELETE FROM T_GL_INCOMEEXP WHERE FTYPE='income' AND FORGID=? AND FACCOUNTTABLEID=? AND FORWID=?  AND FCOLUMNKEY=?;";
    /**
     * Parameters come in the order id, account table, org, row, column; book type and org view are
     * written as 0 and the row is marked as a total row.
     */
    private static final String INSERT_SQL = "INSERT INTO T_GL_INCOMEEXP(FID,FACCOUNTTABLEID,FORGID,FORWID,FBOOKTYPEID,FTYPE,FISTOTALROW,FORGVIEWID,FCOLUMNKEY) VALUES (?,?,?,?,0,'income','1',0,?);";
    /**
     * The rules of the header that the delete above replaces, keyed the same way.
     */
    private static final String DELETE_ENTRYSQL = "DELETE FROM T_GL_INCOMEEXP_RULE WHERE FID IN (SELECT FID FROM T_GL_INCOMEEXP WHERE FTYPE='income' AND FORGID=? AND FACCOUNTTABLEID=? AND FORWID=?  AND FCOLUMNKEY=?);";
    /**
     * Parameters are header id, report item, entry id, sign and sequence; fetch rule, row id and
     * column key are stored as a single space and the account as 0.
     */
    private static final String INSERT_ENTRYSQL = "INSERT INTO T_GL_INCOMEEXP_RULE(FFETCHRULE,FID,FRPTITEMID,FROWID,FENTRYID,FSIGN,FACCOUNTID,FCOLUMNKEY,FSEQ) VALUES (' ',?,?,' ',?,?,0,' ',?);";

    /**
     * Holds keys in the order org, account table, row, column, which both delete statements use;
     * these lists are filled during the scan in upgrade and written only inside its transaction.
     */
    private List<Object[]> deleteObjects = new ArrayList<>();
    private List<Object[]> insertObjects = new ArrayList<>();
    private List<Object[]> insertEntryObjects = new ArrayList<>();

    public UpgradeResult upgrade() {
    	UpgradeResult result = new UpgradeResult();
        Map<Long, List<String>> itemAndExpressionMap = ManageItemUtils.getIncomePresetExpressions();
        DBRoute gl = DBRoute.of("gl");
        String selectSql = "SELECT A.FACCOUNTORGID org, A.FACCOUNTTABLEID accounttable, B.FINDEX balrowid, B.FPROJECTID project "
                + "FROM T_GL_INCOMEEDIT A INNER JOIN T_GL_INCOMEEDIT_PRO B ON A.FID=B.FID "
                + "LEFT JOIN T_GL_MANAGERPTITEM C ON B.FPROJECTID =C.FID "
                + "WHERE FTYPE='income' AND C.FISTOTALROW='1';";

        try (DataSet dSet = DB.queryDataSet(this.getClass().getName(), gl, selectSql)) {
            Iterator<Row> iterator = dSet.iterator();

            while(iterator.hasNext()) {
                Row row = iterator.next();
                Long orgId = row.getLong("org");
                Long accountTableId = row.getLong("accounttable");
                Integer balRowId = row.getInteger("balrowid");
                Long projectId = row.getLong("project");
                // Columns 1 through 2 are passed, so each matching row yields two headers.
                this.createExpSqlObj(itemAndExpressionMap, orgId, accountTableId, balRowId, 1, 2, projectId);
            }
        }
        
        try (TXHandle txHandle = TX.requiresNew("incomeexpression")) {
            try {
                // Header deletes must run before header inserts, or the freshly inserted header
                // for the same org, table, row and column would be removed. The rules of those
                // headers go first, keyed the same way, while the headers can still be found.
                if (!this.deleteObjects.isEmpty()) {
                    DB.executeBatch(gl, DELETE_ENTRYSQL, this.deleteObjects);
                    DB.executeBatch(gl, DELETE_SQL, this.deleteObjects);
                }

                if (!this.insertObjects.isEmpty()) {
                    DB.executeBatch(gl, INSERT_SQL, this.insertObjects);
                }

                if (!this.insertEntryObjects.isEmpty()) {
                    DB.executeBatch(gl, INSERT_ENTRYSQL, this.insertEntryObjects);
                }
                result.setSuccess(true);
                result.setLog(ResManager.loadKDString("报表项目合计行历史数据已更新。","IncomeUpgrade_0","fi-gl-upgradeservice"));
            } catch (Exception e) {
                result.setErrorInfo(e.getMessage());
                result.setLog(e.getMessage());
                result.setSuccess(false);
                txHandle.markRollback();
            }
        }
        return result;
    }

    /**
     * Nothing is queued when the item has no preset expressions, so rows of other total items are
     * left untouched. One header id is drawn per column: with startCol 1 and endCol 2 that is two
     * ids, ids[0] for column 1 and ids[1] for column 2. Example: an item with three expressions
     * queues 2 deletes, 2 headers and 6 rule rows.
     */
    private void createExpSqlObj(Map<Long, List<String>> itemAndExpressionMap, Long orgId, Long accountTableId, Integer balRowId, int startCol, int endCol, Long itemId) {
        List<String> expressions = itemAndExpressionMap.get(itemId);
        if(expressions != null) {
            SequenceReader sReader = new SequenceReader(new DBRoute("gl"));
            Long[] ids = sReader.getSequences(new Long[1], "T_GL_INCOMEEXP", endCol - startCol + 1);
            int i = 0;
            for(int colKey = startCol ; colKey <=  endCol ; ++colKey) {
                Long id = ids[i];
                this.deleteObjects.add(new Object[]{orgId, accountTableId, balRowId, colKey});
                this.insertObjects.add(new Object[]{id, accountTableId, orgId, balRowId, colKey});
                createEntrySqlObj(expressions, id);
                ++i;
            }
        }

    }

    /**
     * Draws one rule id per expression and keeps the expression's index as its sequence, so three
     * expressions get FSEQ 0, 1 and 2 under the same header id.
     */
    private void createEntrySqlObj(List<String> expressions, Long id) {
        SequenceReader sReader = new SequenceReader(new DBRoute("gl"));
        Long[] entryIds = sReader.getSequences(new Long[expressions.size()], "T_GL_INCOMEEXP_RULE", expressions.size());

        for(int i = 0; i < expressions.size(); ++i) {
            // 公式格式：报表项目,符号
            String[] split = expressions.get(i).split(",");
            Long entryId = entryIds[i];
            // An expression without a comma makes split[1] throw during the scan, before the
            // transaction opens, so upgrade throws instead of returning a failed result.
            this.insertEntryObjects.add(new Object[]{id, split[0], entryId, split[1], i});
        }

    }
}
