/*
 * Runs a batch of execution plans on the shared pool and returns at once. The async task loads
 * each plan by id and calculates it with RiskService.cal. After each plan it writes the finished
 * and result counts to the run log and saves it. It ends by marking the log done or failed and
 * stamping the end time.
 */
package kd.taxc.tctrc.common.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.ProgressBar;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.common.threadpools.ThreadPoolsService;

/**
 * 后台批量风险计算：逐个执行计划计算，并在运行日志上记录进度
 */
public class ThreadTaskService {

    private static final Log logger = LogFactory.getLog(ThreadTaskService.class);

    /**
     * 在后台线程计算所选执行计划；界面的进度条不再更新，进度看运行日志（finishcount、resultcount、status）
     */
    public static void executorRisk(String[] ids, ProgressBar progressBar, Date startDate, Date endDate, DynamicObject runLog) {
        String desc = ResManager.loadKDString("后台计算运行", "ThreadTaskService_0", "taxc-tctrc-common", new Object[0]);
        // The caller's runLog object is changed and saved from the pool thread after this method
        // has returned.
        ThreadPoolsService.getInstance().submitAsync(() -> {
            int finished = 0;
            int results = 0;
            try {
                for (String id : ids) {
                    // Ids are trimmed and parsed; a non-numeric id throws NumberFormatException,
                    // which the catch below records as a failure.
                    DynamicObject[] runLists = BusinessDataServiceHelper.load(new Object[]{Long.parseLong(id.trim())},
                            EntityMetadataCache.getDataEntityType("tctrc_risk_run_list"));
                    List<DynamicObject> resultList = new ArrayList<>();
                    RiskService.cal(null, resultList, runLists, startDate, endDate, desc, Boolean.FALSE);
                    results += resultList.size();
                    // finishcount counts ids handled and resultcount sums saved results. For
                    // example, ids yielding 4, 0 and 2 results end at 3 and 6.
                    runLog.set("finishcount", ++finished);
                    runLog.set("resultcount", results);
                    SaveServiceHelper.save(new DynamicObject[]{runLog});
                }
                runLog.set("status", RiskRunLogHelper.STATUS_DONE);
            } catch (RuntimeException e) {
                logger.error("后台风险计算失败", e);
                runLog.set("status", RiskRunLogHelper.STATUS_FAILED);
                runLog.set("errormsg", e.getMessage());
            }
            // The end time and final save happen on both the success and the failure path.
            runLog.set("endtime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{runLog});
        });
    }
}
