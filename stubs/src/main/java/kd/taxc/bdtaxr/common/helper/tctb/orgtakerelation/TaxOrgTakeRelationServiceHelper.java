// Stand-in for the base tax module's tax org "take" relations: the store's tctb_org_take_relation
// rows (taxorg, view, org, startdate, enddate), those in force over the period.
package kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaxOrgTakeRelationServiceHelper {
    /** "taxOrgId_view" -> the related org ids, for relations starting by end and not ended before start. */
    public static Map<String, List<Long>> getOrgRelationMapByTaxOrgs(List<Long> orgIds, Date start, Date end) {
        QFilter inForce = QFilter.isNull("enddate").or(new QFilter("enddate", ">=", start));
        Map<String, List<Long>> map = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("tctb_org_take_relation", "taxorg,view,org", new QFilter[] {
                new QFilter("taxorg", "in", orgIds), new QFilter("startdate", "<=", end), inForce})) {
            map.computeIfAbsent(row.getLong("taxorg") + "_" + row.getString("view"), k -> new ArrayList<>()).add(row.getLong("org"));
        }
        return map;
    }
}
