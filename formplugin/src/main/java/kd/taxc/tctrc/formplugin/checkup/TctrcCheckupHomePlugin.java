/*
 * Drives a tax risk check-up page where the user picks a tax organization and a month range, then
 * runs the checkup operation. The operation either shows a stored check report or saves a new
 * report header and computes risks for it. Parameters from the report list put the page in record
 * mode, where it fills the header and runs checkup at once to show that report. The page cache
 * keys sbbid, isrecord and isrecheck carry state between afterDoOperation, refreshView and
 * confirmCallBack. A confirmed recheck sets isrecheck and runs checkup again, so refreshView skips
 * the lookup and recomputes.
 */
package kd.taxc.tctrc.formplugin.checkup;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.utils.metadata.MetadataUtil;
import kd.taxc.tctrc.common.task.RiskService;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.PageShowCommon;

public class TctrcCheckupHomePlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(TctrcCheckupOverviewPlugin.class);

    /**
     * Runs when the page opens. With isrecord "true" from the caller, the header comes from the
     * parameters and the report id and mode are cached for refreshView. Checkup is then invoked,
     * so afterDoOperation validates the range and shows that report. Otherwise the default range
     * is set and validated at once; the result is discarded, so this only shows a tip when the
     * range is invalid.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long sbbid = (Long) customParams.get("sbbid");
        String isrecord = (String) customParams.get("isrecord");
        if (Boolean.TRUE.toString().equals(isrecord)) {
            initHeader(customParams);
            getPageCache().put("sbbid", String.valueOf(sbbid));
            getPageCache().put("isrecord", isrecord);
            this.getView().invokeOperation("checkup");

        } else {
            initData();
            putYearToCache();
            String isdownload = (String) customParams.get("isdownload");
            // A caller passing isdownload "1" gets the page without its toolbar; any other value,
            // including none, shows it.
            if (EmptyCheckUtils.isNotEmpty(isdownload) && "1".equals(isdownload)) {
                this.getView().setVisible(Boolean.FALSE, "toolbarap");
            } else {
                this.getView().setVisible(Boolean.TRUE, "toolbarap");
            }
        }
        // The analysis panels start hidden in both modes.
        this.getView().setVisible(Boolean.FALSE, "kdanalyzeflex", "kdanalyzeresult");
    }

    /**
     * Expects org as given, plus startdate and enddate as strings in customParams; the dates are
     * parsed by DateUtils.stringToDate before being widened to whole months.
     */
    private void initHeader(Map<String, Object> customParams) {
        this.getModel().setValue("org", customParams.get("org"));
        // The start is moved to the first day of its month and the end to the date given by
        // getLastDateOfMonth, so the range always covers whole months.
        this.getModel().setValue("startdate", DateUtils.getFirstDateOfMonth(DateUtils.stringToDate((String) customParams.get("startdate"))));
        this.getModel().setValue("enddate", DateUtils.getLastDateOfMonth(DateUtils.stringToDate((String) customParams.get("enddate"))));
    }

    /**
     * The org hook registered here is what restricts which organizations the F7 picker offers.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("upload");

        BasedataEdit org = this.getView().getControl("org");
        org.addBeforeF7SelectListener(this::orgAddBeforeF7SelectListener);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Button) evt.getSource()).getKey();

        // Only the upload button is handled, matched in any letter case, and it opens the import
        // list through showForm.
        if ("upload".equalsIgnoreCase(clickKey)) {
            this.showForm("tctrc_import_list");
        }
    }

    /**
     * Only a successful checkup continues. putYearToCache yields true, false or
     * "falseButNochange", and a missing org forces false after its own tip. Only Boolean true
     * refreshes the view. The result is stored as text under checkResult in all three forms, e.g.
     * "falseButNochange" for a range that crosses a year.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        if (null != args.getOperationResult() && args.getOperationResult().isSuccess()) {
            if ("checkup".equals(args.getOperateKey())) {

                Object result = putYearToCache();
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                if (EmptyCheckUtils.isEmpty(org)) {
                    result = false;
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u201c\u7a0e\u52a1\u7ec4\u7ec7\u201d\u3002", "TctrcCheckupHomePlugin_0", "taxc-tctrc-formplugin", new Object[0]));
                }
                if (Boolean.TRUE.equals(result)) {
                    refreshView();
                }
                getPageCache().put("checkResult", result.toString());
            }
        }
    }

    /**
     * Limits the org picker to ids that are both returned by the permission query for this user
     * and app and returned by getOrgByAppId. Example: permitted {1,2,3} and licensed {2,3,4}
     * leaves {2,3}. An empty permitted list, or a null licensed list, gives an empty in-filter, so
     * no org can be picked.
     */
    public void orgAddBeforeF7SelectListener(BeforeF7SelectEvent event) {
        ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
        formShowParameter.setCustomParam("orgViewSchemeNumber", "40");
        formShowParameter.getCustomParams().put("orgFuncId", "40");
        formShowParameter.setCaption(ResManager.loadKDString("\u7a0e\u52a1\u7ec4\u7ec7", "TctrcCheckupHomePlugin_1", "taxc-tctrc-formplugin", new Object[0]));
        // 根据权限过滤税务组织列表
        TaxResult<List<Long>> taxResultList1 = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), "tctrc",
                "tctrc_checkup_home", "47150e89000000ac", null);
        TaxResult<List<Long>> taxResultList2 = TaxcLicenseCheckDataServiceHelper.getOrgByAppId("tctrc", "B");
        List<Long> orgList1 = taxResultList1.getData();
        List<Long> orgList2 = taxResultList2.getData();
        if (EmptyCheckUtils.isNotEmpty(orgList1)) {
            // retainAll changes, in place, the list held by the first TaxResult.
            orgList1.retainAll(orgList2 == null ? new ArrayList<>(16) : orgList2);
        } else {
            orgList1 = new ArrayList<>(16);
        }
        QFilter orgIdsFilter = new QFilter("id", "in", orgList1);
        formShowParameter.getListFilterParameter().getQFilters().add(orgIdsFilter);
    }

    /**
     * Compares months rather than days. The start moves to its month's first day and the end to
     * the value getLastDateOfMonth gives, so a start later in a month than an end in that same
     * month still passes. A start in March with an end in February fails. If getLastDateOfMonth
     * returns null, the range is accepted.
     */
    private boolean validateDate(Date start, Date end) {
        Date enddate = DateUtils.getLastDateOfMonth(end);
        if (null != enddate) {
            Date startdate = DateUtils.getFirstDateOfMonth(start);
            if (startdate.after(enddate)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        if (e.getChangeSet()[0].getNewValue() == null){
            return;
        }

        Date date = (Date) this.getModel().getValue("startdate");
        Date dateend = (Date) this.getModel().getValue("enddate");

        if (date != null && dateend != null) {
            return;
        }
    }

    /**
     * Validates the range and returns the outcome without storing anything. It returns false with
     * a tip when a date is empty or the start month lies after the end month. It returns the
     * string "falseButNochange" with a tip when the dates fall in different years, and true
     * otherwise. The checks run in that order, so a reversed range is reported before a year
     * mismatch.
     */
    private Object putYearToCache() {
        Date date = (Date) this.getModel().getValue("startdate");
        Date dateend = (Date) this.getModel().getValue("enddate");
        // 选择查询时间
        if (EmptyCheckUtils.isEmpty(date) || EmptyCheckUtils.isEmpty(dateend)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u201c\u67e5\u8be2\u8303\u56f4\u201d\u3002", "TctrcCheckupHomePlugin_2", "taxc-tctrc-formplugin", new Object[0]));
            return false;
        } else {
            boolean result = validateDate(date, dateend);
            if (!result) {
                this.getView().showTipNotification(ResManager.loadKDString("\u6708\u4efd\u9009\u62e9\u4e0d\u7b26\u5408\u8981\u6c42\uff0c\u5f00\u59cb\u6708\u4efd\u5fc5\u987b\u2264\u7ed3\u675f\u6708\u4efd\u3002", "TctrcCheckupHomePlugin_3", "taxc-tctrc-formplugin", new Object[0]));
                return false;
            } else {
                boolean issame = validateSameDateYear(date, dateend);
                if (!issame) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u67e5\u8be2\u8303\u56f4\u8d77\u6b62\u5e94\u8be5\u4e3a\u540c\u4e00\u5e74\u3002", "TctrcCheckupHomePlugin_4", "taxc-tctrc-formplugin", new Object[0]));
                    return "falseButNochange";
                }
                return true;
            }
        }
    }

    /**
     * Passes when either date is null, so only two set dates in different years fail.
     */
    private boolean validateSameDateYear(Date date, Date dateend) {
        if (null != date && null != dateend) {
            int dateYear = DateUtils.getYearOfDate(date);
            int dateendYear = DateUtils.getYearOfDate(dateend);

            if (dateYear != dateendYear) {
                return false;
            }
        }

        return true;
    }

    /**
     * 刷新页面
     */
    private void refreshView() {

        // In record mode the cached report is shown as it is, with no lookup and no computation.
        String sbbid = getPageCache().get("sbbid");

        String isrecord = getPageCache().get("isrecord");
        if (Boolean.TRUE.toString().equals(isrecord)) {
            openPage(isrecord, sbbid);
        } else {
            // isrecheck "1" is set only by confirmCallBack after the user agrees to recheck. It is
            // cleared here so that a later refresh looks up existing reports again.
            String isrecheck = getPageCache().get("isrecheck");
            Date startDate = DateUtils.trunc((Date) this.getModel().getValue("startdate"));
            Date endDate = DateUtils.trunc((Date) this.getModel().getValue("enddate"));

            Boolean isreinto = true;
            if ("1".equals(isrecheck)) {
                isreinto = true;
                getPageCache().put("isrecheck", null);
            } else {

                // Looks for an existing report of this org with exactly the same truncated start
                // and end dates; if there are several, createtime desc puts the newest first.
                QFilter qFilter = new QFilter("org", "=", this.getModel().getDataEntity().getLong("org.id"));
                QFilter startdateFilter = new QFilter("startDate", "=", startDate);
                QFilter enddateFilter = new QFilter("enddate", "=", endDate);
                qFilter.and(startdateFilter).and(enddateFilter);

                DynamicObjectCollection collection = QueryServiceHelper.query("tctrc_checkup_report_list", "id,org,startDate,enddate,createtime", new QFilter[]{qFilter}, "createtime desc");
                // When a report exists it is shown in record mode and cached, so later refreshes
                // reuse it, and no new report is made. The user is then asked whether to recheck,
                // and the answer goes to confirmCallBack under the id isrecheck.
                if (collection.size() > 0) {
                    sbbid = collection.get(0).getString("id");

                    getPageCache().put("sbbid", sbbid);
                    getPageCache().put("isrecord", Boolean.TRUE.toString());
                    openPage(Boolean.TRUE.toString(), sbbid);
                    isreinto = false;

                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("isrecheck", this);
                    this.getView().showConfirm(ResManager.loadKDString("\u5f53\u524d\u7a0e\u52a1\u7ec4\u7ec7\u5df2\u5b58\u5728\u68c0\u67e5\u8303\u56f4\u671f\u95f4\u7684\u68c0\u67e5\u62a5\u544a\uff0c\u662f\u5426\u9700\u8981\u91cd\u65b0\u68c0\u67e5\uff1f", "TctrcCheckupHomePlugin_5", "taxc-tctrc-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, confirmCallBackListener);
                }
            }

            if (isreinto) {
                //新增结果数据头， 保存
                MainEntityType entityType = EntityMetadataCache.getDataEntityType("tctrc_checkup_report_list");
                // The header is saved before any computation so its id exists for the detail page
                // and the cache. A return for lack of schemes, or a failed computation, leaves the
                // saved header in place.
                DynamicObject summary = new DynamicObject(entityType);
                summary.set("org", this.getModel().getDataEntity().getLong("org.id"));
                summary.set("startdate", startDate);
                summary.set("enddate", endDate);
                summary.set("creator", RequestContext.get().getUserId());
                // createtime orders the reports of one org and period, so the newest is found again
                summary.set("createtime", new Date());
                SaveServiceHelper.save(new DynamicObject[]{summary});
                logger.info("id : " + summary.getLong("id"));

                getPageCache().put("sbbid", String.valueOf(summary.getLong("id")));
                // The new report is cached and opened with isrecord "false", so a later
                // refreshView does not take the record branch and looks up stored reports again.
                getPageCache().put("isrecord", Boolean.FALSE.toString());
                openPage(Boolean.FALSE.toString(), summary.getString("id"));
                //查 检查方案
                QFilter qFilter = new QFilter("entryentity1.orgid", "in", this.getModel().getDataEntity().getLong("org.id"));
                QFilter startdateFilter = new QFilter("startDate", "<=", startDate);
                QFilter enddateFilter = new QFilter("enddate", ">=", endDate);
                QFilter enableFilter = new QFilter("enable", "=", "1");
                qFilter.and(startdateFilter).and(enddateFilter).and(enableFilter);
                DynamicObjectCollection checkCollection = QueryServiceHelper.query("tctrc_check_list", "id,entryentity.riskdefinition as riskids", new QFilter[]{qFilter});
                // Schemes with no org entry are tried only when no org-specific scheme matches,
                // under the same range and enable rules. If those are empty too, the method ends
                // with the header saved and shown but no risk computed.
                if (EmptyCheckUtils.isEmpty(checkCollection)) {
                    QFilter nullFilter = new QFilter("entryentity1.orgid", "is null", null);
                    nullFilter.and(startdateFilter).and(enddateFilter).and(enableFilter);
                    checkCollection = QueryServiceHelper.query("tctrc_check_list", "id,entryentity.riskdefinition as riskids", new QFilter[]{nullFilter});
                    if (EmptyCheckUtils.isEmpty(checkCollection)) {
                        return;
                    }
                }
                // The query yields one row per risk entry of each matching scheme, so the list
                // holds one risk id per row and may repeat an id shared by several schemes.
                List<Long> riskids = checkCollection.stream().map(e1 -> e1.getLong("riskids")).collect(Collectors.toList());

                // Run list entries are loaded with all fields for this org and any of those risk
                // ids, and are passed to RiskService.cal together with the range.
                QFilter orgFilter = new QFilter("runorg", "=", this.getModel().getDataEntity().getLong("org.id"));
                QFilter riskFilter = new QFilter("risk", "in", riskids);
                //查运行列表
                DynamicObject[] riskRunList = BusinessDataServiceHelper.load("tctrc_risk_run_list", MetadataUtil.getAllFieldString("tctrc_risk_run_list"), new QFilter[]{orgFilter, riskFilter}, null);
                List<DynamicObject> resultList = new ArrayList<>();
                ProgressBar progressBar = this.getView().getControl("progressbarap");
                // The bar reaches 100 and the count shows only when RiskService.cal returns
                // normally. After an exception the failure is logged and shown, and the bar stays
                // where cal left it.
                progressBar.setPercent(0);
                boolean issucess = true;
                try {
                    // cal receives the progress bar, the result list to fill, the run entries, the
                    // truncated range, a localized label and Boolean.FALSE. On success the message
                    // formats resultList.size() into its text, so 5 collected entries show 5.
                    RiskService.cal(progressBar, resultList, riskRunList, startDate, endDate, ResManager.loadKDString("\u624b\u5de5\u8ba1\u7b97\u8fd0\u884c", "TctrcCheckupHomePlugin_6", "taxc-tctrc-formplugin", new Object[0]), Boolean.FALSE);
                } catch (Exception e) {
                    issucess = false;
                    logger.error("TctrcCheckupHomePlugin---风险计算报错", e);
                    this.getView().showErrorNotification(ResManager.loadKDString("\u98ce\u9669\u8ba1\u7b97\u5931\u8d25\uff0c\u672c\u6b21\u68c0\u67e5\u672a\u5b8c\u6210\u3002", "TctrcCheckupHomePlugin_8", "taxc-tctrc-formplugin", new Object[0]));
                }
                if (issucess) {
                    progressBar.setPercent(100);
                    int totalRisk = resultList.size();
                    this.getView().showSuccessNotification(String.format(ResManager.loadKDString("\u672c\u6b21\u8ba1\u7b97%s\u9879\u98ce\u9669\uff0c\u53ef\u524d\u5f80\u7ed3\u679c\u5217\u8868\u67e5\u770b\u3002", "TctrcCheckupHomePlugin_7", "taxc-tctrc-formplugin", new Object[0]), totalRisk));
                }
            }
        }
    }

    /**
     * Any answer drops the cached report id and mode, so the shown report is no longer treated as
     * the current record. Only Yes sets isrecheck and reruns checkup, which reaches refreshView
     * and creates a new report instead of reopening the old one.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("isrecheck".equals(callBackId)) {
            getPageCache().put("sbbid", null);
            getPageCache().put("isrecord", null);
            if (!messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                return;
            } else {
                getPageCache().put("isrecheck", "1");
                this.getView().invokeOperation("checkup");
            }
        }
    }


    /**
     * Shows the detail form in the content1 container with the org id, the model's start and end
     * dates, and the given report id and mode. These dates are taken untruncated, unlike the ones
     * refreshView uses for filters and saving.
     */
    private void openPage(String isrecord, String sbbid) {

        HashMap<String, Object> customParams = new HashMap<>();

        customParams.put("org", (this.getModel().getDataEntity().getLong("org.id")));
        customParams.put("startDate", this.getModel().getDataEntity().getDate("startdate"));
        customParams.put("endDate", this.getModel().getDataEntity().getDate("enddate"));

        customParams.put("sbbid", sbbid);
        customParams.put("isrecord", isrecord);
        PageShowCommon.showForm("content1", "tctrc_perfentdetail", this.getView(), customParams);

    }

    /**
     * Lets a component raise refreshFromGridContainer to rerun refreshView without the range and
     * org checks made in afterDoOperation.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        if ("refreshFromGridContainer".equals(e.getKey())) {
            refreshView();
        }
    }


    private void initData() {

        // The default range runs from the first day of the current year to the date given by
        // getLastDateOfMonth for today.
        this.getModel().setValue("startdate", DateUtils.getFirstDateOfYear(new Date()));
        this.getModel().setValue("enddate", DateUtils.getLastDateOfMonth(new Date()));
    }

    /**
     * Opens the given form modally with close callback id "import", source "declare" and an empty
     * templatetype.
     */
    private void showForm(String formNumber) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(formNumber);
        parameter.setCloseCallBack(new CloseCallBack(this, "import"));
        parameter.setCustomParam("source", "declare");
        parameter.setCustomParam("templatetype", "");
        this.getView().showForm(parameter);
    }

}
