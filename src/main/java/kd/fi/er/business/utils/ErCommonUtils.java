/*
 * Common helpers of the expense module: the key of a record, a company's module parameter and the
 * date range of a quarter.
 */
package kd.fi.er.business.utils;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ErCommonUtils {

    /** The key of a record, or a key given as it is, as Long; null for null. */
    public static Long getPk(Object obj) {
        if (obj instanceof DynamicObject) {
            obj = ((DynamicObject) obj).getPkValue();
        }
        if (obj == null) {
            return null;
        }
        return obj instanceof Number ? ((Number) obj).longValue() : Long.valueOf(obj.toString());
    }

    /** The company's module parameter as stored in its er_companyparam record, or null. */
    public static Object getEMParameter(Long companyId, String key) {
        DynamicObject param = QueryServiceHelper.queryOne("er_companyparam", key,
                new QFilter("company", "=", companyId).toArray());
        return param == null ? null : param.get(key);
    }

    /** The first ("start") and last ("end") day of quarter 1-4 of the year. */
    public static Map<String, LocalDate> getQuarterPeriod(int year, int quarter) {
        Map<String, LocalDate> period = new HashMap<>(2);
        period.put("start", LocalDate.of(year, quarter * 3 - 2, 1));
        period.put("end", YearMonth.of(year, quarter * 3).atEndOfMonth());
        return period;
    }
}
