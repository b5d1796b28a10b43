/*
 * Stand-in for the upgrade host's entity cache. The stand-in caches no entities, so there is
 * nothing to clear.
 */
package kd.bos.orm.datamanager;

import kd.bos.entity.MainEntityType;

public class DataEntityCacheManager {

    public DataEntityCacheManager(MainEntityType type) {
    }

    public void removeByDt() {
        // nothing is cached
    }
}
