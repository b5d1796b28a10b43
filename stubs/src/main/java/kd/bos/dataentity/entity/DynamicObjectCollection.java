/*
 * Stand-in for the upgrade host's API: a list of entity objects.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    public DynamicObjectCollection(Collection<DynamicObject> objects) {
        super(objects);
    }
}
