/*
 * Runs risk calculations for the record ids passed in the "pks" custom parameter, over a period
 * read from the dialog's date fields. When the "count" parameter is 50 or more, afterCreateNewData
 * draws a run-log bill number from the code rule service and shows it together with the log
 * button. On buttonap the period is checked. Fewer than 50 ids are computed in place through
 * RiskService.cal; 50 or more get a run log record and are passed with it to ThreadTaskService.
 * The two other buttons open a list in a new main tab, return "true" to the parent view and close
 * the dialog.
 */
package kd.taxc.tctrc.formplugin.run;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tctrc.common.task.RiskRunLogHelper;
import kd.taxc.tctrc.common.task.RiskService;
import kd.taxc.tctrc.common.task.ThreadTaskService;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.PageShowCommon;
import kd.taxc.tctrc.common.util.StringUtil;

public class RiskRunDialogPlugin extends AbstractFormPlugin {

    public static final String LIST_FORM_ID = "tctrc_risk_run_list";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[]{"buttonap", "checkresult", "queryrunlog"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object count = customParams.get("count");
        if (count != null) {
            Label label = this.getControl("count");
            label.setText(count + "");

            //单据编号码
            if (Long.parseLong(String.valueOf(count)) >= 50) {
                DynamicObject runLog = BusinessDataServiceHelper.newDynamicObject("tctrc_risk_run_log");
                ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
                //获取单据编号
                codeRuleService.getNumber("tctrc_risk_run_log", runLog, null);
                String billNo = codeRuleService.readNumber("tctrc_risk_run_log", runLog, null);
                // An empty number from readNumber stops the dialog with a prompt to configure a
                // code rule.
                if (EmptyCheckUtils.isEmpty(billNo)) {
                    throw new KDBizException(ResManager.loadKDString("请先去配置编码规则。", "RiskRunDialogPlugin_9", "taxc-tctrc-formplugin", new Object[0]));
                }
                this.getModel().setValue("riskrunlogbillno", billNo);
                getView().setVisible(Boolean.TRUE, new String[]{"riskrunlogbillno", "queryrunlog"});
            } else {
                getView().setVisible(Boolean.FALSE, new String[]{"riskrunlogbillno", "queryrunlog"});
            }

        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("buttonap".equals(control.getKey())) {
            Date startdate = (Date) this.getModel().getValue("caldate_startdate");
            // Both dates pass through the DateUtils month helpers before the null check below, so
            // those helpers receive the raw field values.
            startdate = DateUtils.getFirstDateOfMonth(startdate);
            Date enddate = (Date) this.getModel().getValue("caldate_enddate");
            enddate = DateUtils.getLastDateOfMonth(enddate);
            if (startdate == null || enddate == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入计算期间", "RiskRunDialogPlugin_0", "taxc-tctrc-formplugin", new Object[0]), 3000);
                return;
            }

            // Only the start is compared with the current time; an end date in the future is
            // allowed.
            if (startdate.compareTo(new Date()) > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("计算期间开始时间必须≤当前时间。", "RiskRunDialogPlugin_1", "taxc-tctrc-formplugin", new Object[0]), 3000);
                return;
            }
            enddate = DateUtils.getLastDateOfMonth(enddate);
            if (startdate.compareTo(enddate) > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("计算期间开始时间必须≤结束时间。", "RiskRunDialogPlugin_2", "taxc-tctrc-formplugin", new Object[0]), 3000);
                return;
            }
            ProgressBar progressBar = getView().getControl("progressbarap");
            progressBar.setPercent(0);

            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String pks = (String) customParams.get("pks");
            String[] ids = pks.split(",");
            String errorMsg = null;
            // The count of comma-separated ids picks the path: 49 ids run in this request, 50 go
            // to the run-log path.
            if (ids.length < 50) {
                progressBar.release();
                progressBar.setPercent(0);
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(LIST_FORM_ID);
                // Each id is parsed as a Long and loaded as a tctrc_risk_run_list entity.
                DynamicObject[] objArray = BusinessDataServiceHelper.load(
                        Arrays.stream(pks.split(",")).map(v -> Long.parseLong(v)).collect(Collectors.toList()).toArray(),
                        type);
                List<DynamicObject> resultList = new ArrayList<>();
                Map<String, List<String>> errorMap;
                try {
                    errorMap = RiskService.cal(progressBar, resultList, objArray, startdate, enddate, ResManager.loadKDString("手工计算运行", "RiskRunDialogPlugin_3", "taxc-tctrc-formplugin", new Object[0]), Boolean.FALSE);
                } catch (KDBizException e) {
                    getView().showErrorNotification(e.getMessage());
                    return;
                }
                if (null != errorMap && errorMap.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    // Each map key is appended with its periods joined by commas, followed by the
                    // localized "already handled" text. The substring then drops the final
                    // character of the combined text.
                    errorMap.forEach((k, v) -> sb.append(k).append(ResManager.loadKDString("属期为", "RiskRunDialogPlugin_6", "taxc-tctrc-formplugin", new Object[0])).append(v.stream().collect(Collectors.joining(","))).append(ResManager.loadKDString("状态为已处理，不能重新计算。", "RiskRunDialogPlugin_8", "taxc-tctrc-formplugin", new Object[0])));
                    errorMsg = sb.substring(0, sb.length() - 1);
                }
                progressBar.setPercent(100);
                // The total reported is the number of entries RiskService added to resultList.
                int totalRisk = resultList.size();
                getView().showSuccessNotification(String.format(ResManager.loadKDString("本次计算%s项风险，可前往结果列表查看。", "RiskRunDialogPlugin_4", "taxc-tctrc-formplugin", new Object[0]), totalRisk));
            } else {
                progressBar.release();
                progressBar.setPercent(0);
                String no = (String) getModel().getValue("riskrunlogbillno");

                //添加运行日志
                DynamicObject riskRunLog = RiskRunLogHelper.addRiskRunLog(no, ids.length, "2");
                ThreadTaskService.executorRisk(ids, progressBar, startdate, enddate, riskRunLog);
                // The bar is set to 100 once executorRisk returns, and the message points the user
                // to the run log.
                progressBar.setPercent(100);

                getView().showSuccessNotification(ResManager.loadKDString("风险正在运行中，可点击日志查看运行进度。", "RiskRunDialogPlugin_10", "taxc-tctrc-formplugin", new Object[0]));
            }


            // errorMsg can be set only in the under-50 branch. It is shown after the success
            // notification.
            if (StringUtil.isNotEmpty(errorMsg)) {
                getView().showErrorNotification(errorMsg);
            }
        } else if ("checkresult".equals(control.getKey())) {
            // The result list opens from the parent view, so it stays after this dialog closes.
            PageShowCommon.showBillList(ShowType.MainNewTabPage, "tctrc_risk_run_result", this.getView().getParentView(), null);
            getView().returnDataToParent("true");
            this.getView().close();

        } else if ("queryrunlog".equals(control.getKey())) {
            // Same flow as checkresult, but opens the run log list.
            PageShowCommon.showBillList(ShowType.MainNewTabPage, "tctrc_risk_run_log", this.getView().getParentView(), null);
            getView().returnDataToParent("true");
            this.getView().close();
        }
    }

}
