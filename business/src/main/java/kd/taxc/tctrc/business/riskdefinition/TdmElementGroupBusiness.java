/*
 * Lists the id, number and name of enabled element groups.
 */
package kd.taxc.tctrc.business.riskdefinition;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TdmElementGroupBusiness  {
    public static DynamicObjectCollection getTdmElementGroup(){
        List<QFilter> filters = new ArrayList<>();
        // Any enable value other than "0" counts as enabled.
        filters.add(new QFilter("enable","!=", "0"));
        // The single filter fits the one-slot array, so toArray fills it without allocating a new
        // one.
        return QueryServiceHelper.query("tdm_element_group", "id,number,name", filters.toArray(new QFilter[1]));
    }
}
