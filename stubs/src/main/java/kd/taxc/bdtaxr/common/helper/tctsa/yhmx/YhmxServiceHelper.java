// Stand-in for the base tax module's tax preference detail service: the entry rows of the org's
// preference details (tctsa_preferentdetail) whose period lies in start..end, and their sums.
package kd.taxc.bdtaxr.common.helper.tctsa.yhmx;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.tctsa.PredetailConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class YhmxServiceHelper {
    private static final String ENTITY = "tctsa_preferentdetail";

    /** One row per entry row: org.name, taxationsysid.name, taxcategoryid.name, skssqq, skssqz and the entry's fields. */
    public static TaxResult<List<DynamicObject>> queryPreferentDetail(Long orgId, Date start, Date end, String orderBy) {
        return TaxResult.success(new ArrayList<>(QueryServiceHelper.query(ENTITY, "org.name,taxationsysid.name,taxcategoryid.name,skssqq,skssqz,"
                + "entryentity.statisticprotid.name,entryentity.preferenttype,entryentity.amountincome,entryentity.preferenttax",
                filters(orgId, start, end, null), orderBy)));
    }

    /**
     * One row: the sums of amountincome and preferenttax, and amount, the preference shared in all
     * (income times PredetailConstant.RATIO plus the preferential tax).
     */
    public static TaxResult<List<DynamicObject>> queryPreferentDetailsum(Long orgId, Date start, Date end, QFilter filter) {
        BigDecimal income = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "entryentity.amountincome as amountincome,entryentity.preferenttax as preferenttax",
                filters(orgId, start, end, filter))) {
            income = row.getBigDecimal("amountincome") == null ? income : income.add(row.getBigDecimal("amountincome"));
            tax = row.getBigDecimal("preferenttax") == null ? tax : tax.add(row.getBigDecimal("preferenttax"));
        }
        DynamicObject sum = new DynamicObject(new DynamicObjectType(ENTITY));
        sum.set("amountincome", income);
        sum.set("preferenttax", tax);
        sum.set("amount", income.multiply(PredetailConstant.RATIO).add(tax));
        List<DynamicObject> list = new ArrayList<>();
        list.add(sum);
        return TaxResult.success(list);
    }

    private static QFilter[] filters(Long orgId, Date start, Date end, QFilter filter) {
        return new QFilter[] {new QFilter("org", "=", orgId), new QFilter("skssqq", ">=", start), new QFilter("skssqz", "<=", end), filter};
    }
}
