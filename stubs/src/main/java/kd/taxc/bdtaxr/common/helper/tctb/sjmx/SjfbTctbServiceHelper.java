// Stand-in for the base tax module's taxes-paid service: the org's tax rows (tctb_tjsjb: tax type,
// period, tax amount bqybtse, taxable income yssr) as a data set.
package kd.taxc.bdtaxr.common.helper.tctb.sjmx;

import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class SjfbTctbServiceHelper {
    private static final String ENTITY = "tctb_tjsjb";

    /** Rows of the org passing the period and tax type filters: taxtype (id), skssqq, skssqz, bqybtse, yssr. */
    public static TaxResult<DataSet> querysjfbByRate(Long orgId, QFilter periodFilter, QFilter taxTypeFilter) {
        return TaxResult.success(QueryServiceHelper.queryDataSet("SjfbTctbServiceHelper", ENTITY, "taxtype,skssqq,skssqz,bqybtse,yssr",
                new QFilter[] {new QFilter("org", "=", orgId), periodFilter, taxTypeFilter}, "skssqq"));
    }

    /** Rows of the org whose period lies in start..end: taxtype.name, bqybtse. */
    public static TaxResult<DataSet> querysjfb(Long orgId, Date start, Date end) {
        return TaxResult.success(QueryServiceHelper.queryDataSet("SjfbTctbServiceHelper", ENTITY, "taxtype.name,bqybtse",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("skssqq", ">=", start), new QFilter("skssqz", "<=", end)}, null));
    }
}
