/*
 * Loads reconciliation (NUMBER type) risk definitions by id for the shared risk-definition query.
 */
package kd.taxc.tctrc.business.riskdefinition;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tctrc.common.enums.RiskTypeEnum;

public class RiskNumberBusiness extends RiskDefinitionBusiness {
    //查询勾稽风险规则定义相关信息
    public static DynamicObject[] getRiskNumber(Set<Long> resultRiskSet){
        // Unlike the other loaders, this reads the json field instead of entry rows, along with
        // the guide entries.
        final String selectProperties = "id,name,risktype,json,guideentity2,guideentity21,guideentity2.handledesc2,guideentity21.handledesc21,describe";
        // Ids in the set whose risk type is not NUMBER are left out, because both filters must
        // hold.
        QFilter[] filters = new QFilter[]{new QFilter("id","in",resultRiskSet)
                ,new QFilter("risktype","=",RiskTypeEnum.NUMBER.getKey())};
        return BusinessDataServiceHelper .load("tctrc_risk_number", selectProperties , filters);
    }

    @Override
    public DynamicObject[] query(Set<Long> pks) {
        return getRiskNumber(pks);
    }
}
