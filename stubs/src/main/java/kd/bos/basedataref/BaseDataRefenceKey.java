/*
 * Stand-in for the upgrade host's API: where a base-data object is referenced, the referencing
 * table and column and the entity that owns them.
 */
package kd.bos.basedataref;

public class BaseDataRefenceKey {

    private final String refTable;
    private final String refCol;
    private final String refEntityKey;

    public BaseDataRefenceKey(String refTable, String refCol, String refEntityKey) {
        this.refTable = refTable;
        this.refCol = refCol;
        this.refEntityKey = refEntityKey;
    }

    public String getRefTable() {
        return refTable;
    }

    public String getRefCol() {
        return refCol;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }
}
