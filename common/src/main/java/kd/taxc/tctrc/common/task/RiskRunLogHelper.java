/*
 * Creates records in the background risk run log. The status codes here are shared with
 * ThreadTaskService, which keeps updating the same record as its batch progresses.
 */
package kd.taxc.tctrc.common.task;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 风险运行日志（tctrc_risk_run_log）：后台批量计算的进度与结果
 */
public class RiskRunLogHelper {

    public static final String ENTITY_RUN_LOG = "tctrc_risk_run_log";

    /** 运行中 */
    public static final String STATUS_RUNNING = "0";
    /** 已完成 */
    public static final String STATUS_DONE = "1";
    /** 失败 */
    public static final String STATUS_FAILED = "2";

    /**
     * 新增一条运行中的日志
     *
     * @param billno 日志编号
     * @param count  要计算的执行计划数
     * @param type   运行方式
     */
    public static DynamicObject addRiskRunLog(String billno, int count, String type) {
        // Counters start at zero, status is running, start time is now and the creator is the
        // current user. The record is saved at once so it exists before a background task starts
        // re-saving the returned object with progress.
        DynamicObject runLog = BusinessDataServiceHelper.newDynamicObject(ENTITY_RUN_LOG);
        runLog.set("billno", billno);
        runLog.set("count", count);
        runLog.set("finishcount", 0);
        runLog.set("resultcount", 0);
        runLog.set("type", type);
        runLog.set("status", STATUS_RUNNING);
        runLog.set("starttime", new Date());
        runLog.set("creator", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[]{runLog});
        return runLog;
    }
}
