/*
 * Runs risk calculations for execution plans. cal takes each plan whose risk is not disabled and
 * uses CalUtils to split start..end into whole periods of the risk's calculation type. Each period
 * is shifted back by deviate, and an existing result is looked up by risk, org and shifted dates.
 * BizCommomUtil.isCanCal decides whether to skip that result; otherwise a new result gets an id,
 * calResult fills it from RiskCalSerivce.calRisk, and it is saved. Saves happen one record at a
 * time, so a failure part-way leaves earlier results and plans already saved.
 */
package kd.taxc.tctrc.common.task;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.form.control.ProgressBar;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.common.element.ElementSqlService;
import kd.taxc.tctrc.common.element.RiskCalSerivce;
import kd.taxc.tctrc.common.element.TimeDeviatedEnum;
import kd.taxc.tctrc.common.enums.BooleanEnum;
import kd.taxc.tctrc.common.enums.DealStatusEnum;
import kd.taxc.tctrc.common.util.CalUtils;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.ListUtils;
import kd.taxc.tctrc.common.util.StringUtil;
import kd.taxc.tctrc.common.util.biz.BizCommomUtil;

/**
 * 风险计算：对执行计划（tctrc_risk_run_list）按风险的计算类型逐期间计算，写风险运行结果（tctrc_risk_run_result）
 */
public class RiskService {

    private static final Log logger = LogFactory.getLog(RiskService.class);

    public static final String ENTITY_RUN_RESULT = "tctrc_risk_run_result";

    /**
     * 计算执行计划在 start..end 内的每个期间。风险有向前偏移数时，期间按计算类型整体前移。
     * 已处理的结果不重新计算，返回这些结果（键为风险与组织，值为期间文字）。
     *
     * @param progressBar 进度条，可为null
     * @param resultList  输出：本次计算的风险结果
     * @param desc        运行说明（手工计算、定时计算）
     * @param isTask      是否定时任务
     */
    public static Map<String, List<String>> cal(ProgressBar progressBar, List<DynamicObject> resultList,
            DynamicObject[] runLists, Date start, Date end, String desc, Boolean isTask) {
        // Insertion order is kept for the caller. Only isCanCal adds to this map, for results it
        // refuses to recalculate.
        Map<String, List<String>> errorMap = new LinkedHashMap<>();
        // Enabled element info is loaded once and shared by every plan and period in this call.
        Map<String, DynamicObject> eleInfo = ElementSqlService.queryAllEnableEleInfoMap();
        int done = 0;
        for (DynamicObject runList : runLists) {
            DynamicObject risk = runList.getDynamicObject("risk");
            // Only the exact NO code skips a risk; any other enable value, including null, is
            // calculated.
            if (BooleanEnum.NO.getCode().equals(risk.getString("enable"))) {
                logger.info("跳过已禁用的风险：" + risk.getString("number"));
                continue;
            }
            String calType = risk.getString("caltype");
            for (Map<String, Date> period : CalUtils.getCalDate(calType, start, end)) {
                // For example, a quarterly risk with deviatedcount 1 turns the April–June period
                // into January–March.
                Map<String, Date> deviated = deviate(period, calType, risk.getString("deviatedcount"));
                // The lookup uses the shifted dates, so results are stored and matched under the
                // shifted period.
                DynamicObject result = findResult(runList, deviated);
                if (!BizCommomUtil.isCanCal(result, errorMap)) {
                    continue;
                }
                if (result == null) {
                    result = BusinessDataServiceHelper.newDynamicObject(ENTITY_RUN_RESULT);
                    // The id must be set before calResult, because calRisk receives the result's
                    // primary key as a string.
                    result.set("id", DB.genLongId(ENTITY_RUN_RESULT));
                }
                calResult(result, runList, deviated, eleInfo);
                SaveServiceHelper.save(new DynamicObject[]{result});
                resultList.add(result);
            }
            logger.info(desc + "：" + risk.getString("number") + "，任务：" + isTask);
            // lastruntime is stamped even when every period of this plan was skipped.
            runList.set("lastruntime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{runList});
            done++;
            if (progressBar != null) {
                // This is integer percent of plans handled, skipped ones excluded. For example, 2
                // of 3 gives 66. The loop body only runs when the array is non-empty, so the
                // divisor is never zero.
                progressBar.setPercent(done * 100 / runLists.length);
            }
        }
        return errorMap;
    }

    /**
     * 期间按风险的向前偏移数前移：偏移 n 个计算类型的期间
     */
    private static Map<String, Date> deviate(Map<String, Date> period, String calType, String deviatedCount) {
        TimeDeviatedEnum type = TimeDeviatedEnum.getEnumByDeviatedType(calType);
        // A blank count means no shift; a non-numeric count throws NumberFormatException.
        int count = StringUtil.isBlank(deviatedCount) ? 0 : Integer.parseInt(deviatedCount.trim());
        // The shift is negative to move back. For example, count 2 on a half-year type gives -12
        // months, and an unknown type moves one month per count.
        int months = -count * (type == null ? 1 : type.getMonths());
        Map<String, Date> deviated = new HashMap<>(2);
        deviated.put("startdate", DateUtils.addMonth(period.get("startdate"), months));
        // The end is moved through the first of its month and then taken as month-end, so it stays
        // a month-end date. For example, June 30 shifted -3 becomes March 31 rather than the shift
        // of the day itself.
        deviated.put("enddate", DateUtils.getLastDateOfMonth(DateUtils.addMonth(
                DateUtils.getFirstDateOfMonth(period.get("enddate")), months)));
        return deviated;
    }

    private static DynamicObject findResult(DynamicObject runList, Map<String, Date> period) {
        // The match is exact on risk, run org and both dates; only the id field is loaded.
        return BusinessDataServiceHelper.loadSingle(ENTITY_RUN_RESULT, "id", new QFilter[]{
                new QFilter("risk", QCP.equals, runList.getLong("risk.id")),
                new QFilter("runorg", QCP.equals, runList.getLong("runorg.id")),
                new QFilter("startdate", QCP.equals, period.get("startdate")),
                new QFilter("enddate", QCP.equals, period.get("enddate"))});
    }

    /**
     * 计算并填写一条风险结果。除数为零或全部取数为空时为“计算错误”等级，风险提示清空
     */
    private static void calResult(DynamicObject result, DynamicObject runList, Map<String, Date> period,
            Map<String, DynamicObject> eleInfo) {
        DynamicObject risk = runList.getDynamicObject("risk");
        String orgId = runList.getString("runorg.id");
        String start = DateUtils.format(period.get("startdate"));
        Map<String, String> map = RiskCalSerivce.calRisk(String.valueOf(result.getPkValue()), eleInfo,
                risk.getString("risktype"), orgId, risk.getString("number"), start, start,
                DateUtils.format(period.get("enddate")));
        result.set("risk", risk.getPkValue());
        result.set("runorg", runList.getLong("runorg.id"));
        // An assigning-org id of 0 means none, and it is stored as null.
        result.set("assignorg", runList.getLong("assignorg.id") == 0L ? null : runList.getLong("assignorg.id"));
        result.set("plannumber", runList.getString("plannumber"));
        result.set("caltype", risk.getString("caltype"));
        result.set("startdate", period.get("startdate"));
        result.set("enddate", period.get("enddate"));
        setDateStrByCalType(risk.getString("caltype"), period, result);
        result.set("runtime", new Date());
        result.set("lastupdateby", RequestContext.get().getCurrUserId());
        result.set("json", map.get("json"));
        result.set("result", map.get("result"));
        result.set("rlevel", map.get("risklevel"));
        result.set("riskscore", map.get("riskscore"));
        result.set("riskdesc", map.get("riskdesc"));
        boolean isDenominatorZero = "true".equals(map.get("isDenominatorZero"));
        boolean isEmptyField = "true".equals(map.get("isEmptyField"));
        result.set("isdenominatorzero", isDenominatorZero);
        result.set("isemptyfield", isEmptyField);
        // These flags are checked after the calculated level and description are written, so the
        // error level "4" and empty description overwrite them.
        if (isDenominatorZero || isEmptyField) {
            result.set("rlevel", "4");
            result.set("riskdesc", "");
        }
        // 抽查过滤值有空值时也算取数为空，但不改等级
        List<String> filterValues = ListUtils.stringToList(map.get("filterFieldValueList"));
        if (filterValues != null && filterValues.stream().anyMatch(StringUtil::isEmpty)) {
            result.set("isemptyfield", Boolean.TRUE);
        }
        // A result whose status is CHANING (compared case-insensitively) keeps it; every other
        // result goes back to TO_DO on recalculation.
        if (!DealStatusEnum.CHANING.getCode().equalsIgnoreCase(result.getString("status"))) {
            result.set("status", DealStatusEnum.TO_DO.getCode());
        }
        result.set("dealresult", "1");
    }

    /**
     * 按计算类型写结果的期间文字（datestring）：月“2024-01”，季度“2024年第1季度”，半年“2024年上半年”，年“2024年”
     */
    public static void setDateStrByCalType(String calType, Map<String, Date> period, DynamicObject result) {
        // Uses a default-zone Calendar; month is made 1-based for the checks below.
        Calendar c = Calendar.getInstance();
        c.setTime(period.get("startdate"));
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        String dateString;
        if (TimeDeviatedEnum.TIME_DEVIATION_SEASON.getDeviatedType().equals(calType)) {
            // The quarter is (month + 2) / 3. For example, May gives 7 / 3 = 2.
            dateString = String.format(ResManager.loadKDString("%1$s年第%2$s季度", "RiskService_0", "taxc-tctrc-common", new Object[0]), year, (month + 2) / 3);
        } else if (TimeDeviatedEnum.TIME_DEVIATION_HALF_YEAR.getDeviatedType().equals(calType)) {
            dateString = month <= 6
                    ? String.format(ResManager.loadKDString("%s年上半年", "RiskService_1", "taxc-tctrc-common", new Object[0]), year)
                    : String.format(ResManager.loadKDString("%s年下半年", "RiskService_2", "taxc-tctrc-common", new Object[0]), year);
        } else if (TimeDeviatedEnum.TIME_DEVIATION_YEAR.getDeviatedType().equals(calType)) {
            dateString = String.format(ResManager.loadKDString("%s年", "RiskService_3", "taxc-tctrc-common", new Object[0]), year);
        } else {
            // Monthly and any unrecognised calculation type fall back to the month format.
            dateString = DateUtils.formatMonth(period.get("startdate"));
        }
        result.set("datestring", dateString);
    }
}
