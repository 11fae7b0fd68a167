/*
 * Looks up tax-organisation relations for a date range and keeps only those recorded under a given
 * view.
 */
package kd.taxc.tctrc.business.org;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation.TaxOrgTakeRelationServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

public class TaxOrgTakeRelationBussiness {

    public static Map<Long, List<Long>> getOrgRelationMapByTaxOrgsAndView(List<Long> orgIds, Date start, Date end, String view) {
        Map<String, List<Long>> orgRelationMapByTaxOrgs = TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(orgIds, start, end);
        Map<Long, List<Long>> orgMapResults = new HashMap<>(2);
        if(ObjectUtils.isNotEmpty(orgRelationMapByTaxOrgs)){
            orgIds.forEach(orgId -> {
                // The helper's map is keyed as orgId_view, so org 1001 with view "tax" is looked
                // up under "1001_tax". Orgs with no such key are left out, and an empty helper
                // result gives an empty map.
                StringBuilder mapkey = new StringBuilder(orgId.toString()).append("_").append(view);
                if(orgRelationMapByTaxOrgs.containsKey(mapkey.toString())){
                    orgMapResults.put(orgId, orgRelationMapByTaxOrgs.get(mapkey.toString()));
                }
            });
        }
        return orgMapResults;
    }
}
