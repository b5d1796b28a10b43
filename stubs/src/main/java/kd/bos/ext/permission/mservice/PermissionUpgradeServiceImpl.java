/*
 * Stand-in for the upgrade host's permission service, on its grants table
 * t_perm_userperm(fuserid, fappid, fentitytypeid, fpermitemid).
 */
package kd.bos.ext.permission.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PermissionUpgradeServiceImpl {

    private static final DBRoute PERM = DBRoute.of("sys");

    /**
     * Every user who holds existPermItemId on existEntity in existApp is given each new item on
     * newEntity in newApp, once.
     */
    public void addPermItemsByExistPermItem(String existPermItemId, String existEntity, String existApp,
            String newEntity, String newApp, List<String> newPermItemIds) {
        List<Object[]> grants = new ArrayList<>();
        for (String newPermItemId : newPermItemIds) {
            DB.query(PERM, "select distinct fuserid from t_perm_userperm p where fpermitemid = ? and fentitytypeid = ?"
                    + " and fappid = ? and not exists (select 1 from t_perm_userperm q where q.fuserid = p.fuserid"
                    + " and q.fappid = ? and q.fentitytypeid = ? and q.fpermitemid = ?)",
                    new Object[] {existPermItemId, existEntity, existApp, newApp, newEntity, newPermItemId}, rs -> {
                        while (rs.next()) {
                            grants.add(new Object[] {rs.getLong(1), newApp, newEntity, newPermItemId});
                        }
                        return null;
                    });
        }
        DB.executeBatch(PERM, "insert into t_perm_userperm(fuserid, fappid, fentitytypeid, fpermitemid) values (?, ?, ?, ?)", grants);
    }
}
