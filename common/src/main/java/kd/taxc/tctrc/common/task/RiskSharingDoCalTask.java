/*
 * Background calculation for one sharing assignment bill. For each plan entry it gathers the
 * sharing orgs and finds or creates one execution plan per org and risk, keyed by the plan name.
 * It then calls RiskService.cal for the current calendar month with no progress bar, and the
 * returned map and result list are not kept.
 */
package kd.taxc.tctrc.common.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.common.util.DateUtils;

/**
 * 风险共享方案的后台计算：为每个方案的共享组织与风险生成执行计划，并计算本期风险
 */
public class RiskSharingDoCalTask implements Runnable {

    private static final Log logger = LogFactory.getLog(RiskSharingDoCalTask.class);

    /**
     * The bill must already hold its planentity, riskentity and subentryentity collections,
     * because run reads only them and the org id.
     */
    private final DynamicObject assignBill;

    public RiskSharingDoCalTask(DynamicObject assignBill) {
        this.assignBill = assignBill;
    }

    @Override
    public void run() {
        String desc = ResManager.loadKDString("共享计算运行", "RiskSharingDoCalTask_0", "taxc-tctrc-common", new Object[0]);
        for (DynamicObject plan : assignBill.getDynamicObjectCollection("planentity")) {
            List<DynamicObject> runLists = new ArrayList<>();
            for (Long orgId : sharingOrgs(plan)) {
                for (DynamicObject riskRow : plan.getDynamicObjectCollection("riskentity")) {
                    // The number of plans is orgs times risks. For example, 3 orgs and 2 risks
                    // give 6 plans.
                    runLists.add(findOrCreateRunList(plan.getString("name"), orgId, riskRow.getLong("riskid.id")));
                }
            }
            logger.info("共享方案" + plan.getString("name") + "生成执行计划" + runLists.size() + "条");
            RiskService.cal(null, new ArrayList<>(), runLists.toArray(new DynamicObject[0]),
                    DateUtils.getFirstDateOfMonth(new Date()), DateUtils.getLastDateOfMonth(new Date()), desc, Boolean.FALSE);
        }
    }

    /**
     * 共享组织：所选组织，加上组织属性为所选属性的税务组织
     */
    private static Set<Long> sharingOrgs(DynamicObject plan) {
        // The LinkedHashSet removes orgs chosen both directly and through an attribute, keeping
        // first-seen order.
        Set<Long> orgs = new LinkedHashSet<>();
        List<Long> attrIds = new ArrayList<>();
        for (DynamicObject sub : plan.getDynamicObjectCollection("subentryentity")) {
            sub.getDynamicObjectCollection("mulsharingorg").forEach(o -> orgs.add(o.getLong("fbasedataid.id")));
            sub.getDynamicObjectCollection("mulsharingorgattr").forEach(o -> attrIds.add(o.getLong("fbasedataid.id")));
        }
        // The tax-main query runs only when attributes were chosen; its orgs are appended after
        // the direct ones.
        if (!attrIds.isEmpty()) {
            QueryServiceHelper.query("tctb_tax_main", "orgid", new QFilter[]{new QFilter("orgattr.fbasedataid", QCP.in, attrIds)})
                    .forEach(o -> orgs.add(o.getLong("orgid")));
        }
        return orgs;
    }

    private DynamicObject findOrCreateRunList(String planName, Long orgId, long riskId) {
        // An execution plan is identified by risk, run org and plannumber, and plannumber holds
        // the plan name.
        QFilter[] filters = {new QFilter("risk", QCP.equals, riskId), new QFilter("runorg", QCP.equals, orgId),
                new QFilter("plannumber", QCP.equals, planName)};
        DynamicObject runList = BusinessDataServiceHelper.loadSingle("tctrc_risk_run_list", "id", filters);
        if (runList == null) {
            runList = BusinessDataServiceHelper.newDynamicObject("tctrc_risk_run_list");
            runList.set("risk", riskId);
            runList.set("runorg", orgId);
            // The bill's org is written only when a plan is created; existing plans keep their
            // assigning org.
            runList.set("assignorg", assignBill.getLong("org.id"));
            runList.set("plannumber", planName);
            SaveServiceHelper.save(new DynamicObject[]{runList});
        }
        return runList;
    }
}
