/*
 * Three static query helpers each build a list of QFilter conditions and return only the id column
 * of matching rows from one entity: run plans, run results or risk handling bills. They share no
 * state and need no call order. The result and handling queries both exclude the same two risk
 * level ids.
 */
package kd.taxc.tctrc.business.service.riskrun;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.enums.LicenseTaxEnum;
import kd.taxc.tctrc.common.helper.LicenseCheckServiceHelper;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.StringUtil;

public class RiskRunService {
    private static final String STATUS = "status";
    private static final String RUNTIME = "runtime";
    private static final String LASTRUNTIME = "lastruntime";
    private static final String RUNORG = "runorg";
    private static final String RISKLEVEL_ID = "rlevel.id";

    
    private static final String RISK_RUN_LIST = "tctrc_risk_run_list";//执行计划
    private static final String RISK_RUN_RESULT = "tctrc_risk_run_result";//执行结果
    private static final String RISK_HANDLE_LIST = "tctrc_handle_list";//风险处理单据

    /**
     * Selects plans whose last run time lies between the two dates, both ends inclusive; a
     * non-blank status further limits the run organisation to the ids the license helper returns
     * for this app and status.
     */
    public static DynamicObjectCollection getRiskRunList(Date beginDate, Date endDate,String status) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(LASTRUNTIME, ">=", beginDate));
        filters.add(new QFilter(LASTRUNTIME, "<=", endDate));
        if (StringUtil.isNotBlank(status)) {
            List<Long> orgids = LicenseCheckServiceHelper.getOrgByAppId(LicenseTaxEnum.TCTRC.getAppid(), status);
            // An empty org list is replaced by the single id -1, so the in filter never receives
            // an empty list.
            orgids = EmptyCheckUtils.isEmpty(orgids) ? Collections.singletonList(-1L) : orgids;
            filters.add(new QFilter(RUNORG, "in", orgids));
        }
        return QueryServiceHelper.query(RISK_RUN_LIST, "id", filters.toArray(new QFilter[filters.size()]));
    }
    //排除风险等级为4、5的记录
    public static DynamicObjectCollection getRiskRunResult(Date beginDate, Date endDate) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(RUNTIME, ">=", beginDate));
        // The end date is exclusive here, unlike the plan query where both bounds are inclusive.
        filters.add(new QFilter(RUNTIME, "<", endDate));
        filters.add(new QFilter(RISKLEVEL_ID, "not in", Arrays.asList(4,5)));

        return QueryServiceHelper.query(RISK_RUN_RESULT, "id", filters.toArray(new QFilter[filters.size()]));
    }

    //排除风险等级为4、5的记录
    public static DynamicObjectCollection getHandleListByStatus(List<String> handleStatusList){
        // All given status values are matched with one in filter, and no date range applies.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(STATUS,"in",handleStatusList));
        filters.add(new QFilter(RISKLEVEL_ID, "not in", Arrays.asList(4,5)));
        return QueryServiceHelper.query(RISK_HANDLE_LIST, "id", filters.toArray(new QFilter[filters.size()]));
    }
}
