/*
 * Stand-in for the upgrade host's entity metadata: one property of an entity, with its column
 * (alias), the entity it references, and whether it is multilingual.
 */
package kd.bos.entity;

public class EntityField {

    private final String name;
    private final String alias;
    private final String refEntity;
    private final boolean multiLang;

    EntityField(String name, String alias, String refEntity, boolean multiLang) {
        this.name = name;
        this.alias = alias;
        this.refEntity = refEntity;
        this.multiLang = multiLang;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public boolean isMultiLang() {
        return multiLang;
    }
}
