// Stand-in for the base tax module's corporate income tax declaration service: the total profit
// (lrze) and income tax payable (ynsdse) of the org's declarations (tccit_declare_data, each row the
// amounts of its own period) whose period lies in start..end.
package kd.taxc.bdtaxr.common.helper.tpo.declare;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TccitDeclareDataServiceHelper {
    /** Keys lrze and ynsdse, summed; an empty map when no declaration lies in the period. */
    public static TaxResult<Map<String, Object>> getTaxAndProfitAmount(Long orgId, Date start, Date end) {
        DynamicObjectCollection rows = QueryServiceHelper.query("tccit_declare_data", "lrze,ynsdse", new QFilter[] {
            new QFilter("org", "=", orgId), new QFilter("skssqq", ">=", start), new QFilter("skssqz", "<=", end)});
        Map<String, Object> amounts = new HashMap<>();
        for (DynamicObject row : rows) {
            amounts.put("lrze", add(amounts.get("lrze"), row.getBigDecimal("lrze")));
            amounts.put("ynsdse", add(amounts.get("ynsdse"), row.getBigDecimal("ynsdse")));
        }
        return TaxResult.success(amounts);
    }

    private static BigDecimal add(Object sum, BigDecimal value) {
        BigDecimal a = sum == null ? BigDecimal.ZERO : (BigDecimal) sum;
        return value == null ? a : a.add(value);
    }
}
