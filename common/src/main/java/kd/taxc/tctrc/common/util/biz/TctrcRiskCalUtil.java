/*
 * Recalculates selected risk run results. riskReCal loads them and filters each by status, per-org
 * permission and whether its risk is enabled. doRiskReCal first saves the old result as a handling
 * record, then recomputes it through RiskCalSerivce and writes the new values onto the loaded
 * object in place. getOlderResultMap derives the value that gets saved as the old result. Handling
 * records are saved one at a time as they are made, while the results themselves are saved only
 * after the loop in riskReCal.
 */
package kd.taxc.tctrc.common.util.biz;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.common.element.ElementSqlService;
import kd.taxc.tctrc.common.element.RiskCalSerivce;
import kd.taxc.tctrc.common.enums.BooleanEnum;
import kd.taxc.tctrc.common.enums.DealStatusEnum;
import kd.taxc.tctrc.common.util.BigDecimalUtil;
import kd.taxc.tctrc.common.util.ListUtils;
import kd.taxc.tctrc.common.util.OrgCheckUtil;

public class TctrcRiskCalUtil {
    /**
     * Used both for the batch load and for the fresh single load in doRiskReCal.
     */
    private static final String ENTITY_RUN_RESULT = "tctrc_risk_run_result";

    /**
     * Recalculates selected results and saves them all in one batch at the end; a disabled risk or
     * a refused org stops the batch, and the results already recalculated are still saved.
     */
    public final static void riskReCal(List<Long> resultids, IFormView view) {
        QFilter qFilter = new QFilter("id", "in", resultids);
        // The selected fields include every field doRiskReCal writes, so the batch save at the end
        // persists those changes.
        DynamicObject[] results = BusinessDataServiceHelper.load(ENTITY_RUN_RESULT, "id,risk,status,transmit,runorg,startdate,enddate,lastupdateby,runtime,risklevel,rlevel,riskdesc,result,isdenominatorzero,isemptyfield,dealresult,json", new QFilter[]{qFilter});
        //根据选中的情况
        if (null == results || results.length == 0) {
            // Nothing is saved when none of the ids load.
            view.showTipNotification(ResManager.loadKDString("风险不存在，无法进行重新计算的操作。", "TctrcRiskCalUtil_0", "taxc-tctrc-common", new Object[0]));
            return;
        } else {
            String orgid = null;
            // Orgs already permission-checked. Only the first result of each org runs
            // OrgCheckUtil, and later results of that org skip straight to the enable check.
            List<String> checkedOrgs = new ArrayList<>(10);
            //重新处理所有选中纪录
            for (DynamicObject resultObj : results) {
                // Results with status "1" are not recalculated, but they still go through the
                // final save unchanged.
                if (!"1".equalsIgnoreCase(resultObj.getString("status"))) {
                    orgid = resultObj.getString("runorg.id");
                    if (checkedOrgs.contains(orgid)) {
                        DynamicObject risk = resultObj.getDynamicObject("risk");
                        String enable = risk.getString("enable");
                        // A disabled risk stops the batch; the results already recalculated are
                        // saved below.
                        if (!enable.equalsIgnoreCase(BooleanEnum.YES.getCode())) {
                            view.showTipNotification(ResManager.loadKDString("风险已被禁用，不能重新计算。", "TctrcRiskCalUtil_1", "taxc-tctrc-common", new Object[0]));
                            break;
                        }
                        doRiskReCal(orgid, resultObj);
                    } else {
                        // The org is recorded before its check. If the check stops the loop here,
                        // that does not matter, because the loop ends anyway.
                        checkedOrgs.add(orgid);
                        //在不同组织继续下面的代码
                        //在此处手工做个组织权限验证
                        if (OrgCheckUtil.checkById(view, orgid, "tctrc", ENTITY_RUN_RESULT)) {
                            // A true return from the org check ends the loop, and results already
                            // recalculated are still saved below.
                            break;
                        }
                        DynamicObject risk = resultObj.getDynamicObject("risk");
                        String enable = risk.getString("enable");
                        if (!enable.equalsIgnoreCase(BooleanEnum.YES.getCode())) {
                            view.showTipNotification(ResManager.loadKDString("风险已被禁用，不能重新计算。", "TctrcRiskCalUtil_1", "taxc-tctrc-common", new Object[0]));
                            break;
                        }
                        doRiskReCal(orgid, resultObj);
                    }
                }
            }
            // One save call for every loaded result, whether changed or skipped.
            SaveServiceHelper.save(results);
            return;
        }
    }

    private static void doRiskReCal(String orgid, DynamicObject resultObj) {
        long resultId = resultObj.getLong("id");
        //保存当前的结果到处理结果
        DynamicObject storedResult = BusinessDataServiceHelper.loadSingle(resultId, ENTITY_RUN_RESULT);
        Map<String, Object> olderResultMap = getOlderResultMap(storedResult);
        //保存风险处理结果--重新计算操作产生的原风险结果的处理结果
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tctrc_handle_entity");
        DynamicObject riskHandleDynmicObject = new DynamicObject(mainEntityType);
        // Creates the handling record with result 4, type "rgcl" and the current user, links it to
        // the run result by id, and saves it at once, independent of the later batch save.
        riskHandleDynmicObject.set("result", 4);
        riskHandleDynmicObject.set("riskresult", olderResultMap.get("json"));
        riskHandleDynmicObject.set("type", "rgcl");
        riskHandleDynmicObject.set("time", new Date());
        riskHandleDynmicObject.set("handler", RequestContext.get().getUserId());
        riskHandleDynmicObject.set("resultid", resultId);
        SaveServiceHelper.save(new DynamicObject[]{riskHandleDynmicObject});
        //重新计算新结果并更新
        DynamicObject risk = resultObj.getDynamicObject("risk");
        String risknumber = risk.getString("number");
        //风险类别
        String risktype = risk.getString("risktype");
        String startdate = resultObj.getString("startdate");
        String enddate = resultObj.getString("enddate");
        // The map returned here supplies json, risklevel, riskdesc, result, the zero-denominator
        // and empty-field flags, and filterFieldValueList.
        Map<String, String> calResult = RiskCalSerivce.calRisk(String.valueOf(resultId), ElementSqlService.queryAllEnableEleInfoMap(), risktype, orgid, risknumber, startdate, startdate, enddate);
        //保存新结果
        resultObj.set("json", calResult.get("json"));
        resultObj.set("lastupdateby", RequestContext.get().getUserId());
        resultObj.set("runtime", new Date());
        resultObj.set("rlevel", calResult.get("risklevel"));
        resultObj.set("riskdesc", calResult.get("riskdesc"));
        resultObj.set("result", calResult.get("result"));
        // A zero denominator, or an empty field reported by the calculation, overrides the
        // computed level with "4" and clears the description. If both are true, the outcome is the
        // same.
        if ("true".equals(calResult.get("isDenominatorZero"))) {
            resultObj.set("isdenominatorzero", Boolean.TRUE);
            resultObj.set("rlevel", "4");
            resultObj.set("riskdesc", "");
        } else {
            resultObj.set("isdenominatorzero", Boolean.FALSE);
        }
        if ("true".equals(calResult.get("isEmptyField"))) {
            resultObj.set("isemptyfield", Boolean.TRUE);
            resultObj.set("rlevel", "4");
            resultObj.set("riskdesc", "");
        } else {
            resultObj.set("isemptyfield", Boolean.FALSE);
        }
        //验证过滤字段值是否为空
        List<String> filterFieldValueList = ListUtils.stringToList(calResult.get("filterFieldValueList"));
        // An empty filter value only sets the empty-field flag; unlike the checks above, it leaves
        // the level and description as computed.
        if (filterFieldValueList != null) {
            for (String filterFieldValue : filterFieldValueList) {
                if (StringUtils.isEmpty(filterFieldValue)) {
                    resultObj.set("isemptyfield", Boolean.TRUE);
                    break;
                }
            }
        }
        //处理状态更改
        if (!DealStatusEnum.CHANING.getCode().equalsIgnoreCase(resultObj.getString("status"))) {
            resultObj.set("status", DealStatusEnum.TO_DO.getCode());
        }
        resultObj.set("dealresult", "1");
    }

    /**
     * For risk type "1", the stored result is compared with the risk's bmvalue, divided by 100 to
     * two decimal places when resultshow is "2". For example, result 0.35 against bmvalue 30 with
     * resultshow "2" compares 0.35 with 0.30, giving "1". The raw result becomes json. Other risk
     * types save the stored json instead. Without a risk reference the map stays empty, so the
     * handling record gets a null riskresult.
     */
    private static Map<String, Object> getOlderResultMap(DynamicObject resultObj) {
        Map<String, Object> olderResultMap = new HashMap<>();
        DynamicObject risk = resultObj.getDynamicObject("risk");
        if (null != risk) {
            String riskType = risk.getString("risktype");
            if ("1".equals(riskType)) {
                //处理比对值是否展示为百分比
                BigDecimal bmValue = BigDecimalUtil.toBigDecimal(risk.getBigDecimal("bmvalue"));
                String resultshow = resultObj.getDynamicObject("risk").getString("resultshow");
                if ("2".equals(resultshow)) {
                    bmValue = BigDecimalUtil.divideObject(bmValue, 100, 2);
                }
                BigDecimal riskResult = BigDecimalUtil.toBigDecimal(resultObj.getString("result"));
                int numResult = riskResult.compareTo(bmValue);
                olderResultMap.put("numriskresulttype", String.valueOf(numResult));
                olderResultMap.put("json", resultObj.getString("result"));
            } else {
                olderResultMap.put("json", resultObj.getString("json"));
            }
            olderResultMap.put("runorg", resultObj.getLong("runorg.id"));
        }
        return olderResultMap;
    }
}
