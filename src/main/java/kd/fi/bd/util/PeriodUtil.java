package kd.fi.bd.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PeriodUtil {

    private PeriodUtil() {
    }

    /**
     * The bd_period object with those fields, or null when there is no such period.
     */
    public static DynamicObject getPeriod(Long periodId, String fields) {
        DynamicObject[] periods = BusinessDataServiceHelper.load("bd_period", fields, new QFilter("id", "=", periodId).toArray());
        return periods.length == 0 ? null : periods[0];
    }
}
