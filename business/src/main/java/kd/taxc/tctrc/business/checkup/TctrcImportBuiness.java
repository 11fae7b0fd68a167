/*
 * Returns the ids of finance templates visible to one organization and in effect at the moment of
 * the call.
 */
package kd.taxc.tctrc.business.checkup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class TctrcImportBuiness {
    public static List<Long> queryBaseData(String entityID, Long orgID, QFilter filter, String selectFields)
    {
        // Queries a fixed entity and field list, so entityID and selectFields are not used. A
        // missing start date excludes a template, while a missing end date leaves it open-ended.
        DynamicObjectCollection dynamicObjects  = BaseDataServiceHelper.queryBaseData("tdm_finance_template", orgID, filter, "id,startdate,enddate");
        List<Long> ids=new ArrayList<>(2);
        dynamicObjects.stream().forEach(o -> {
            Date startdate = o.getDate("startdate");
            Date enddate = o.getDate("enddate");
            Date now=new Date();

            if ((startdate!=null && startdate.before(now)) && (enddate==null || enddate.after(now))){
                ids.add(o.getLong("id"));
            }
        });
        return ids;
    }
}
