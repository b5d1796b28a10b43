/*
 * Stand-in for the upgrade host's API: an entity object, its values by property name.
 */
package kd.bos.dataentity.entity;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;

public class DynamicObject {

    private final MainEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(MainEntityType type) {
        this.type = type;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    /**
     * The values the object holds, by property name; for the stand-in's save.
     */
    public Map<String, Object> getValues() {
        return Collections.unmodifiableMap(values);
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    public int getInt(String name) {
        Number value = (Number) values.get(name);
        return value == null ? 0 : value.intValue();
    }

    public long getLong(String name) {
        Number value = (Number) values.get(name);
        return value == null ? 0L : value.longValue();
    }

    public Date getDate(String name) {
        return (Date) values.get(name);
    }
}
