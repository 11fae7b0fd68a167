/*
 * Gets the next bill number for a risk evaluation from the platform's code rule service.
 */
package kd.taxc.tctrc.common.util;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 风险评价工具
 */
public class RiskEvalutionUtils {

    private static final String RISK_EVALUATION_ENTITY = "tctrc_risk_evaluation_db";

    /**
     * 按编码规则取风险评价的单据编号
     */
    public static String getCodeRuleNumber() {
        // A new object that is never saved is passed to the code rule service. Its fields keep
        // their default values, so any part of the rule that reads a field value sees those
        // defaults.
        DynamicObject evaluation = BusinessDataServiceHelper.newDynamicObject(RISK_EVALUATION_ENTITY);
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        return codeRuleService.getNumber(RISK_EVALUATION_ENTITY, evaluation, null);
    }
}
