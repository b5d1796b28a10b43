/*
 * Stand-in for the upgrade host's entity metadata: an entity's table (alias), route and
 * properties. The key property is id, on column fid.
 */
package kd.bos.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class MainEntityType {

    private final String name;
    private final String alias;
    private final String dbRouteKey;
    private final EntityField primaryKey = new EntityField("id", "fid", null, false);
    private final Map<String, EntityField> properties = new LinkedHashMap<>();

    MainEntityType(String name, String alias, String dbRouteKey) {
        this.name = name;
        this.alias = alias;
        this.dbRouteKey = dbRouteKey;
    }

    void addProperty(EntityField field) {
        properties.put(field.getName(), field);
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public EntityField getPrimaryKey() {
        return primaryKey;
    }

    /**
     * The property of that name, the key included, or null when the entity has none.
     */
    public EntityField getProperty(String name) {
        return primaryKey.getName().equals(name) ? primaryKey : properties.get(name);
    }

    /**
     * The property of that name; an entity without it is an error. For the stand-in's ORM.
     */
    public EntityField requireProperty(String name) {
        EntityField field = getProperty(name);
        if (field == null) {
            throw new IllegalArgumentException(this.name + " has no property " + name);
        }
        return field;
    }

    /**
     * The properties besides the key.
     */
    public Collection<EntityField> getFields() {
        return properties.values();
    }
}
