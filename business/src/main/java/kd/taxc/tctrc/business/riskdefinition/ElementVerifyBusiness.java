/*
 * Loads element-verification risk definitions by id for the shared risk-definition query.
 */
package kd.taxc.tctrc.business.riskdefinition;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tctrc.common.enums.RiskTypeEnum;

public class ElementVerifyBusiness extends RiskDefinitionBusiness {
    //查询要素校验风险规则定义相关信息
    public static DynamicObject[] getElementVerify(Set<Long> resultRiskSet){
        // Loads the handling-guide entries and their descriptions together with the header fields.
        final String selectProperties = "id,name,risktype,entryentity.text,guideentity2,guideentity21,guideentity2.handledesc2,guideentity21.handledesc21,describe";
        // Both filters must match, so ids in the set whose risk type is not VERIFY are left out of
        // the result.
        QFilter[] filters = new QFilter[]{new QFilter("id","in",resultRiskSet)
                ,new QFilter("risktype","=",RiskTypeEnum.VERIFY.getKey())};
        return BusinessDataServiceHelper .load("tctrc_element_verify", selectProperties , filters);
    }

    @Override
    public DynamicObject[] query(Set<Long> pks) {
        return getElementVerify(pks);
    }
}
