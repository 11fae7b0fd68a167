/*
 * Loads risk run results for a score view, using filters built from the parent form's period,
 * dimension, organisations, risk levels and scheme risks, and appends them as score info beans.
 * commonHander drives this path: it calls getQFilter for the period and doGetBaseDataQFilter for
 * the dimension's base data, then resolves permitted tax orgs. It then adds org, risk-level and
 * risk constraints before querying the run result entity. Every input comes from the parent view's
 * model, so a view without a parent fails at the first getQFilter call.
 */
package kd.taxc.tctrc.formplugin.analysis;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.entity.risk.RiskScoreInfoBean;
import kd.taxc.tctrc.common.enums.RiskScoreEnum;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.OrgUtils;
import kd.taxc.tctrc.common.util.RiskScoreViewUtils;

public abstract class AbstractRiskScoreService implements RiskScoreService {
    protected static final String TCTRC_RISK_RUN_RESULT = "tctrc_risk_run_result";
    protected static final String TCTRC_RISK_LEVEL = "tctrc_risk_level";

    /**
     * Reads the multi-select field named modelFlag from the parent model and builds an "in" filter
     * on queryField over the distinct ids of the selected entries. It returns null when nothing is
     * selected, which callers treat as no restriction.
     */
    protected QFilter doGetBaseDataQFilter(IFormView view, String modelFlag, String queryField) {
        DynamicObjectCollection areas = (DynamicObjectCollection) view.getParentView().getModel().getValue(modelFlag);
        return EmptyCheckUtils.isEmpty(areas) ? null
                : new QFilter(queryField, QCP.in, areas.stream().map(v -> v.getDynamicObject("fbasedataid").get("id")).distinct()
                .collect(Collectors.toList()));
    }

    /**
     * offset shifts both bounds by whole years, and the bounds widen to full months. For example,
     * mid-March to early May with offset -1 matches enddate from the first of March to the last of
     * May of the previous year.
     */
    protected QFilter getQFilter(IFormView view, int offset) {
        IFormView parentView = view.getParentView();
        if (null == parentView) {
            throw new KDBizException(ResManager.loadKDString("不存在父页面", "AbstractRiskScoreService_0", "taxc-tctrc-formplugin", new Object[0]));
        }
        Object startdate = parentView.getModel().getValue("startdate");
        Object enddate = parentView.getModel().getValue("enddate");
        // Both dates must be set, otherwise a business exception is raised instead of returning a
        // filter.
        if (!EmptyCheckUtils.isEmpty(startdate) && !EmptyCheckUtils.isEmpty(enddate)) {
            QFilter qFilter = new QFilter("enddate", ">=", DateUtils.addYear(DateUtils.getFirstDateOfMonth((Date) startdate), offset));
            QFilter endFilter = new QFilter("enddate", "<=", DateUtils.addYear(DateUtils.getLastDateOfMonth((Date) enddate), offset));
            qFilter.and(endFilter);
            return qFilter;
        }
        throw new KDBizException(ResManager.loadKDString("查询范围时间不正确。", "AbstractRiskScoreService_1", "taxc-tctrc-formplugin", new Object[0]));
    }

    protected void commonHander(IFormView view, List<RiskScoreInfoBean> list) {
        QFilter qFilter = getQFilter(view, 0);
        String dimension = (String) view.getParentView().getModel().getValue("dimension");
        QFilter filter = doGetBaseDataQFilter(view, RiskScoreEnum.getEnumByCode(dimension).getMetaId(), RiskScoreEnum.getEnumByCode(dimension).getQueryField());
        // For dimension "1" the permission lookup is unfiltered and the result is narrowed below
        // by the selected orgs. Other dimensions pass the base-data filter into the lookup.
        DynamicObjectCollection orgs = OrgUtils.getTaxOrgListHasPermission("1".equals(dimension) ? null : filter);
        DynamicObjectCollection orgcolls = (DynamicObjectCollection) view.getParentView().getModel().getValue("org");
        List<Long> orgsList = orgs.stream().map(v -> v.getLong("orgid")).distinct().collect(Collectors.toList());
        if ("1".equals(dimension) && orgcolls!=null && orgcolls.size()>0){
            List<Long> selectedorgs = orgcolls.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            List<Long> selectedallorgs = OrgUtils.getChildrenIds(selectedorgs);
            // Keeps only the selected orgs and their children that are also permitted, in the
            // order returned by getChildrenIds.
            orgsList = selectedallorgs.stream().filter(orgsList::contains).collect(Collectors.toList());
        }
        // With no permitted org found, nothing is queried and list is left unchanged.
        if (EmptyCheckUtils.isEmpty(orgs)) {
            return;
        }
        qFilter.and(new QFilter("runorg", QCP.in, orgsList));
        Date enddate = (Date) view.getParentView().getModel().getValue("enddate");
        // The keys of this map are the risk ids that restrict the query, and the map itself is
        // passed to getRiskScoreInfoList with the results.
        Map<Long, BigDecimal> percentMap = RiskScoreViewUtils.getAnalysisSchemePercent(enddate);
        Set<Long> ids = percentMap.keySet();
        List<Long> rlevelIds = new ArrayList<>(16);
        Map<String, Object> rlevelMap = getRlevelIds();
        // The base getRlevelIds never returns null, but an override might.
        if (rlevelMap != null) {
            rlevelIds = (List<Long>) rlevelMap.get("rlevelIds");
        }
        qFilter.and(new QFilter("rlevel.id", QCP.in, rlevelIds));
        qFilter.and(new QFilter("risk.id", QCP.in, ids));
        DynamicObjectCollection results = QueryServiceHelper.query(TCTRC_RISK_RUN_RESULT,
                "id,runorg,startdate,enddate,rlevel,riskscore,risk",
                new QFilter[]{qFilter});
        // Groups org rows by orgid so each result's runorg can be matched to its org data.
        Map<Long, List<DynamicObject>> orgmainMap = orgs.stream().collect(Collectors.groupingBy(s -> s.getLong("orgid")));
        list.addAll(RiskScoreViewUtils.getRiskScoreInfoList(results, orgmainMap, percentMap));
    }

    /**
     * Loads risk levels by calling getRiskLevelList with "true". It returns a map holding
     * "rlevelIds" (a list of ids) and "rlevelIdVlue" (id to name); both are empty when the
     * collection is null. Subclasses may override this to change which levels commonHander
     * queries.
     */
    protected Map<String,Object> getRlevelIds() {
        DynamicObjectCollection rlevelCollection = RiskScoreViewUtils.getRiskLevelList(Boolean.TRUE.toString());
        List<Long> rlevelIds = new ArrayList<>(16);
        Map<String, Object> rlevelMap = new HashMap<>(16);
        Map<Long, String> rlevelNameMap = new HashMap<>(16);
        if (rlevelCollection != null) {
            for (DynamicObject rlevel : rlevelCollection) {
                rlevelIds.add(rlevel.getLong("id"));
                rlevelNameMap.put(rlevel.getLong("id"),rlevel.getString("name"));
            }
        }
        rlevelMap.put("rlevelIds",rlevelIds);
        rlevelMap.put("rlevelIdVlue",rlevelNameMap);
        return rlevelMap;
    }
}
