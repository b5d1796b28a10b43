/*
 * Stand-in for the upgrade host's save service: writes each object's fields back to its row, by
 * id. A multilingual field writes one row per locale into the entity's <table>_l.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityField;
import kd.bos.entity.MainEntityType;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            MainEntityType type = object.getDataEntityType();
            DBRoute route = DBRoute.of(type.getDBRouteKey());
            Object id = object.get("id");
            List<String> columns = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (Map.Entry<String, Object> value : object.getValues().entrySet()) {
                EntityField field = type.requireProperty(value.getKey());
                if (field == type.getPrimaryKey()) {
                    continue;
                }
                if (!field.isMultiLang()) {
                    columns.add(field.getAlias());
                    values.add(value.getValue());
                    continue;
                }
                String localeTable = type.getAlias() + "_l";
                for (Map.Entry<String, String> text : ((LocaleString) value.getValue()).entrySet()) {
                    DB.execute(route, new SqlBuilder().append("delete from " + localeTable + " where fid = ? and flocaleid = ?",
                            id, text.getKey()));
                    DB.execute(route, new SqlBuilder().append("insert into " + localeTable + "(fid, flocaleid, "
                            + field.getAlias() + ") values (?, ?, ?)", id, text.getKey(), text.getValue()));
                }
            }
            // Only an UPDATE by fid is issued here, so an object whose row does not exist yet is
            // not stored, unlike the host's save service, which also inserts new objects.
            if (!columns.isEmpty()) {
                values.add(id);
                DB.execute(route, new SqlBuilder().append("update " + type.getAlias() + " set "
                        + String.join(" = ?, ", columns) + " = ? where fid = ?", values.toArray()));
            }
        }
        return objects;
    }
}
