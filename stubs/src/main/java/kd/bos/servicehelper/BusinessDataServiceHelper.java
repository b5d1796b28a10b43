/*
 * Stand-in for the upgrade host's data service: loads entity objects with their id and fields.
 */
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        return QueryServiceHelper.read(type, null, null, Arrays.asList(pks), -1).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return QueryServiceHelper.read(EntityMetadataCache.getDataEntityType(entity), fields, filters, null, -1)
                .toArray(new DynamicObject[0]);
    }
}
