/*
 * Loads data-sampling risk definitions by id for the shared risk-definition query.
 */
package kd.taxc.tctrc.business.riskdefinition;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tctrc.common.enums.RiskTypeEnum;

public class RiskSamplingBusiness extends RiskDefinitionBusiness {
    //查询风险数据抽样及检查相关信息
    public static DynamicObject[] getRiskSampling(Set<Long> resultRiskSet){
        // Each entry row's tableid and text are read so callers know which table to sample and how
        // to check it.
        final String selectProperties = "id,name,risktype,entryentity.tableid,entryentity.text,guideentity2,guideentity21,guideentity2.handledesc2,guideentity21.handledesc21,describe";
        // Records must match an id in the set and also have risk type SAMPLING; records of any
        // other type are excluded.
        QFilter[] filters = new QFilter[]{new QFilter("id","in",resultRiskSet)
                ,new QFilter("risktype","=",RiskTypeEnum.SAMPLING.getKey())};
        return BusinessDataServiceHelper .load("tctrc_risk_sampling", selectProperties , filters);
    }
    @Override
    public DynamicObject[] query(Set<Long> pks) {
        return getRiskSampling(pks);
    }
}
