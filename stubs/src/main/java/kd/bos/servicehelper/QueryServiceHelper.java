/*
 * Stand-in for the upgrade host's query service: reads entity objects from their tables, by the
 * entity metadata. A reference property holds the referenced id.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityField;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    /**
     * The ids of the matching objects, at most top of them (-1: all).
     */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        // Any orderBy other than null throws here, and rows come back in id order, unlike the
        // host's query service, which sorts by the given orderBy.
        if (orderBy != null) {
            throw new UnsupportedOperationException("the stand-in orders by id only");
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject object : read(EntityMetadataCache.getDataEntityType(entity), "id", filters, null, top)) {
            ids.add(object.get("id"));
        }
        return ids;
    }

    /**
     * The matching objects with their id and the named fields; null filters match every row.
     */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return new DynamicObjectCollection(read(EntityMetadataCache.getDataEntityType(entity), fields, filters, null, -1));
    }

    /**
     * Objects with their id and the named fields (null: every field), matching all filters and,
     * when pks is given, one of those ids.
     */
    static List<DynamicObject> read(MainEntityType type, String fields, QFilter[] filters, List<?> pks, int top) {
        List<EntityField> selected = new ArrayList<>();
        if (fields == null) {
            selected.addAll(type.getFields());
        } else {
            for (String name : fields.split(",")) {
                EntityField field = type.requireProperty(name.trim());
                if (field != type.getPrimaryKey()) {
                    selected.add(field);
                }
            }
        }
        String key = type.getPrimaryKey().getAlias();
        StringBuilder columns = new StringBuilder(key);
        for (EntityField field : selected) {
            if (!field.isMultiLang()) {
                columns.append(", ").append(field.getAlias());
            }
        }
        SqlBuilder sql = new SqlBuilder().append("select " + (top < 0 ? "" : "top " + top + " ") + columns
                + " from " + type.getAlias() + " where 1 = 1");
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            sql.append(" and");
            filter.appendTo(type, sql);
        }
        if (pks != null) {
            sql.appendIn("and " + key, pks);
        }
        sql.append(" order by " + key);
        DBRoute route = DBRoute.of(type.getDBRouteKey());
        List<DynamicObject> objects = DB.query(route, sql, rs -> {
            List<DynamicObject> rows = new ArrayList<>();
            while (rs.next()) {
                DynamicObject object = new DynamicObject(type);
                object.set("id", rs.getObject(key));
                for (EntityField field : selected) {
                    if (!field.isMultiLang()) {
                        object.set(field.getName(), rs.getObject(field.getAlias()));
                    }
                }
                rows.add(object);
            }
            return rows;
        });
        for (EntityField field : selected) {
            if (field.isMultiLang()) {
                for (DynamicObject object : objects) {
                    object.set(field.getName(), DB.query(route, "select flocaleid, " + field.getAlias() + " from "
                            + type.getAlias() + "_l where fid = ?", new Object[] {object.get("id")}, rs -> {
                                LocaleString text = new LocaleString();
                                while (rs.next()) {
                                    text.put(rs.getString(1), rs.getString(2));
                                }
                                return text;
                            }));
                }
            }
        }
        return objects;
    }
}
