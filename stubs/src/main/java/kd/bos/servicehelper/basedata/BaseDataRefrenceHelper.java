/*
 * Stand-in for the upgrade host's reference service: finds, by the entity metadata, where a
 * base-data object is referenced.
 */
package kd.bos.servicehelper.basedata;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityField;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public final class BaseDataRefrenceHelper {

    private BaseDataRefrenceHelper() {
    }

    /**
     * One key per metadata field that references the entity and whose table holds a row with
     * that id.
     */
    public static List<BaseDataRefenceKey> getAllRefs(String entity, Object id) {
        List<BaseDataRefenceKey> refs = new ArrayList<>();
        for (MainEntityType type : EntityMetadataCache.getAll()) {
            for (EntityField field : type.getFields()) {
                if (entity.equals(field.getRefEntity()) && DB.query(DBRoute.of(type.getDBRouteKey()), "select top 1 fid from "
                        + type.getAlias() + " where " + field.getAlias() + " = ?", new Object[] {id}, ResultSet::next)) {
                    refs.add(new BaseDataRefenceKey(type.getAlias(), field.getAlias(), type.getName()));
                }
            }
        }
        return refs;
    }
}
