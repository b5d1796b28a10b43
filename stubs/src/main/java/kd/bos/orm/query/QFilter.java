/*
 * Stand-in for the upgrade host's ORM filter: property, comparison (= or !=) and value. A dotted
 * property, such as accounttable.seperator, is compared on the referenced entity.
 */
package kd.bos.orm.query;

import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityField;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        if (!"=".equals(cp) && !"!=".equals(cp)) {
            throw new UnsupportedOperationException("the stand-in compares with = and != only: " + cp);
        }
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * Appends the condition on the entity's table to the SQL; for the stand-in's service helpers.
     */
    public void appendTo(MainEntityType type, SqlBuilder sql) {
        int dot = property.indexOf('.');
        if (dot < 0) {
            sql.append(" " + type.requireProperty(property).getAlias() + " " + cp + " ?", value);
            return;
        }
        EntityField reference = type.requireProperty(property.substring(0, dot));
        MainEntityType referenced = EntityMetadataCache.getDataEntityType(reference.getRefEntity());
        sql.append(" " + reference.getAlias() + " in (select fid from " + referenced.getAlias() + " where "
                + referenced.requireProperty(property.substring(dot + 1)).getAlias() + " " + cp + " ?)", value);
    }
}
