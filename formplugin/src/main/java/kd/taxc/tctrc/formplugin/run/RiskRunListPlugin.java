/*
 * Backs the risk engine run list. It seeds the filter panel with the risk type and the
 * organisations the user may see, rewrites the query filters before each load, and formats the run
 * time, offset and label columns. It also opens the set-time, run and evaluation dialogs for the
 * selected rows and refreshes or saves data when they close. The organisation list is cached in
 * the page cache by getOrgComboItem during filter init, and setFilter reads that same cache key
 * back. Set-time values are stored as a "month,day" string, which packageData splits again for
 * display.
 */
package kd.taxc.tctrc.formplugin.run;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.common.element.TimeDeviatedEnum;
import kd.taxc.tctrc.common.enums.BooleanEnum;
import kd.taxc.tctrc.common.enums.LicenseTaxEnum;
import kd.taxc.tctrc.common.enums.RiskTypeEnum;
import kd.taxc.tctrc.common.helper.LicenseCheckServiceHelper;
import kd.taxc.tctrc.common.helper.OrgServiceHelper;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.JsonUtil;
import kd.taxc.tctrc.common.util.OrgCheckUtil;
import kd.taxc.tctrc.common.util.OrgUtils;
import kd.taxc.tctrc.common.util.PageShowCommon;
import kd.taxc.tctrc.formplugin.service.RiskListService;

/**
 * 风险引擎运行列表
 */
public class RiskRunListPlugin extends AbstractListPlugin{

    private static final Log LOGGER = LogFactory.getLog(RiskRunListPlugin.class);

    /**
     * Used both as the close callback action id for the set-time dialog and as the key that
     * closedCallBack matches on to save the returned month and day.
     */
    private static final String ITEM_SET_TIME = "settime";

    /**
     * Close callback action id for the run dialog, which closedCallBack matches to refresh the
     * list when the dialog returns "true".
     */
    private static final String ITEM_RUN = "run";

    private static final String RUN_FORMID = "tctrc_risk_run_dialog";

    private static final String SET_TIME_FORMID = "tctrc_risk_set_time";

    private static final String TCTRC_RISK_RUN_LIST = "tctrc_risk_run_list";

    private static final String RISK_TYPE = "risktype";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Shared defaults from RiskListService are applied first, and the loop below then
        // overrides the risk type, organisation and tax type columns.
        super.filterContainerInit(args);

        //设置风险组织默认值
        RiskListService.setCommonFilterColumn(args, this.getPageCache(),this.getView());

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String riskType = (String) customParams.get(RISK_TYPE);
        // A caller may pass the orgid custom param, but the first organisation combo below
        // replaces it whenever the user can see any organisation.
        Object orgId=customParams.get("orgid");

        List<ComboItem> orgCombos = this.getOrgComboItem();
        // The combo list puts the login organisation first when present, so the first item's value
        // acts as the fallback default organisation.
        if(orgCombos.size()>0){
            orgId = orgCombos.get(0).getValue();
        }

        List<FilterColumn> commonFilters = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilters) {
            String fieldName = filterColumn.getFieldName();

            // Matches any common filter column whose field name contains "risktype", not only an
            // exact match, and then skips the checks that follow for that column.
            if (fieldName.contains(RISK_TYPE) && StringUtils.isNotEmpty(riskType)) {
                filterColumn.setDefaultValue(riskType);
                continue;
            }

            // org filter
            if (orgId!=null&&fieldName.equals("runorg.name")) {
                ((CommonFilterColumn) filterColumn).setComboItems(orgCombos);
                // An explicit orgid from the caller wins as the default value, otherwise the first
                // combo's value is used. The combos are set on the column either way.
                if (EmptyCheckUtils.isNotEmpty(customParams.get("orgid"))) {
                    filterColumn.setDefaultValue(String.valueOf(customParams.get("orgid")));
                } else {
                    filterColumn.setDefaultValue(String.valueOf(orgId));
                }

            }if (fieldName.equals("taxtype.name")) {
                ((CommonFilterColumn) filterColumn).setMulti(true);

            }

        }

    }

    /**
     * Builds the organisation combo items for the run list and caches the raw list as JSON under
     * "orgListCache", so later calls and setFilter reuse it without querying again.
     */
    protected List<ComboItem> getOrgComboItem(){
        String orgListCache = "orgListCache";
        String orgListCacheString = this.getPageCache().get(orgListCache);
        List<Map<String, String>> orgList = new ArrayList<>();
        if (orgListCacheString == null) {
            orgList = OrgUtils.queryOrgListForInitOrgComboItems(getView(), new String[] { "tctrc_risk_run_list" },null,null);
            this.getPageCache().put(orgListCache, SerializationUtils.toJsonString(orgList));
        } else {
            // A cached string is turned back into a list of maps, so on later calls the list comes
            // from JSON rather than from the query.
            orgList = (List) SerializationUtils.fromJsonString(orgListCacheString, orgList.getClass());
        }
        // The login organisation id is compared as a string against each combo value to find where
        // it sits in the list.
        String orgID = String.valueOf(RequestContext.get().getOrgId());
        int index = -1;
        int orgIndex =-1;
        List<ComboItem> combos = new ArrayList<>(orgList.size());
        for (Map<String, String> org : orgList) {
            index ++;
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(org.get("name")));
            item.setValue(org.get("id"));
            combos.add(item);
            if(orgID.equals(item.getValue())){
                orgIndex =index;
            }
        }
        // Index 0 needs no move and -1 means the login organisation is absent. Otherwise it is
        // swapped to the front: with ids [1,2,3] and login org 3, orgIndex is 2 and the result is
        // [3,2,1]. The order of the other items is not kept.
        if(orgIndex>0){
            Collections.swap(combos,0,orgIndex);
        }
        return combos;

    }


    /**
     * Stores the latest search conditions in the page cache through RiskListService so other parts
     * of the list can reuse them.
     */
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        //最近一次的查询条件缓存
        RiskListService.setRiskPageCache(args, this.getPageCache());
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Rebuilds the query filters in place. It swaps the run organisation condition, adds label
        // conditions, rewrites some properties to real fields, and always restricts the list to
        // enabled risks.
        super.setFilter(e);
        List<QFilter> qFilterList = e.getQFilters();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object orgId=customParams.get("orgid");

        //风险所属组织替换运行组织过滤条件
        RiskListService.replaceOrgFilter(qFilterList,orgId);

        //设置风险标签过滤查询条件
        IPageCache pageCache = this.getPageCache();
        RiskListService.setRunListLabelFilter(qFilterList,pageCache);

        List<QFilter> result=new ArrayList<>();
        // With no conditions at all, the list is limited to the organisations cached by
        // getOrgComboItem. This depends on filterContainerInit having filled "orgListCache"
        // earlier. Blank ids are dropped before they are parsed to Long.
        if (qFilterList.size()==0){
            List<Map<String,String>> orgList =(List<Map<String,String>>)JsonUtil.fromJson(pageCache.get("orgListCache"),List.class);
            List<Long> orgIdList = orgList.parallelStream().filter( v -> StringUtils.isNotBlank(v.get("id"))).map(map -> Long.parseLong(map.get("id"))).collect(
                    Collectors.toList());
            QFilter orgFilter = new QFilter("runorg.id","in",orgIdList);
            result.add(orgFilter);
        }else {
            // Each compound filter is split by recombine into its sub-filters, which are rewritten
            // one by one and added as separate conditions.
            qFilterList.forEach(filter -> Arrays.stream(filter.recombine()).forEach(subFilter -> {
                replaceFilter(subFilter);
                result.add(subFilter);
            }));
        }
        // Added in both branches, so only runs whose risk is enabled are ever listed.
        QFilter qFilter = new QFilter("risk.enable", "=", BooleanEnum.YES.getCode());
        result.add(qFilter);
        // The event's list is cleared and refilled instead of being replaced, because the
        // framework keeps reading the same list object.
        e.getQFilters().clear();
        e.getQFilters().addAll(result);


    }

    //将风险分类 替换为affairs 风险所属功能 存储的多选值 123 这种格式
    private void replaceFilter(QFilter qFilter) {
        // Rewrites the property, operator and value of filters whose fields are not stored on the
        // run row itself. Filters on any other property pass through unchanged.
        switch (qFilter.getProperty()) {
            case "risk.taxtype2.id":
                qFilter.__setProperty("risk.taxtypemul.fbasedataid");
                break;
            case "licensestatus":
                // The chosen licence status value is turned into the organisations that match it
                // for this app, and the filter becomes runorg in those ids.
                List<Long> orgids = LicenseCheckServiceHelper.getOrgByAppId(LicenseTaxEnum.TCTRC.getAppid(), String.valueOf(qFilter.getValue()));
                qFilter.__setProperty("runorg");
                qFilter.__setCP("in");
                // An empty result is replaced by the single id -1, so the in condition never gets
                // an empty list.
                orgids = EmptyCheckUtils.isEmpty(orgids)? Collections.singletonList(-1L) : orgids;
                qFilter.__setValue(orgids);
                break;
            case "isentity":
                // The property is renamed to isvirtual before setOrgFilter runs, because that
                // method branches on the renamed property.
                qFilter.__setProperty("isvirtual");
                setOrgFilter(qFilter);
                break;
            case "status":
                setOrgFilter(qFilter);
                break;
            default:
                break;

        }
    }

    /**
     * Turns an isvirtual or status condition into runorg in the matching organisation ids. The
     * value "0" maps to false, "1" to true, and an empty or any other value to null. For example,
     * isentity = "1" becomes isvirtual, then getOrgLists(null, true), then runorg in those ids.
     */
    private void setOrgFilter(QFilter qFilter) {
        List<Long> orgids = new ArrayList<>();
        if(qFilter.getProperty().equals("isvirtual")){
            String value = qFilter.getValue().toString();
            Boolean isVirtual = null;
            if(org.apache.commons.lang3.StringUtils.isEmpty(value)){
                isVirtual = null;
            }else if(value.equals("0")){
                isVirtual = false;
            }
            if(value.equals("1")){
                isVirtual = true;
            }
            // Only the virtual flag is passed and the enable argument is left null.
            orgids = OrgServiceHelper.getOrgLists(null, isVirtual);
        }
        if(qFilter.getProperty().equals("status")){
            String value = qFilter.getValue().toString();
            Boolean isEnable = null;
            if(org.apache.commons.lang3.StringUtils.isEmpty(value)){
                isEnable = null;
            }else if(value.equals("0")){
                isEnable = false;
            }
            if(value.equals("1")){
                isEnable = true;
            }
            // Only the enable flag is passed and the virtual argument is left null.
            orgids = OrgServiceHelper.getOrgLists(isEnable, null);
        }

        qFilter.__setProperty("runorg");
        qFilter.__setCP("in");
        // Same guard as for the licence filter: no matching organisation yields in (-1) instead of
        // an empty list.
        orgids = EmptyCheckUtils.isEmpty(orgids)? Collections.singletonList(-1L) : orgids;
        qFilter.__setValue(orgids);
    }

    /**
     * Sets display text per cell. The runtime column is formatted by calculation type, the
     * deviated count becomes an offset sentence, and the label column lists the risk's label
     * names.
     */
    public void packageData(PackageDataEvent event) {

        DynamicObject d = event.getRowData();
        //获取字段显示列
        Object source = event.getSource();
        if (source instanceof ColumnDesc) {
            //数据处理
            String key = ((ColumnDesc) source).getKey();
            // runtime holds "month,day" as written by closedCallBack. For example "3,15" gives
            // month "3" and day "15", while "3" alone gives month "3" and day " ".
            if (key.equals("runtime") && StringUtils.isNotEmpty(d.getString("runtime"))) {
                //设置时间点
                String[] runtime = d.getString("runtime").split(",");
                String calType = d.getString("risk.caltype");

                //保存的旧数据
                String month = " ";
                String day = " ";
                if (runtime.length > 1) {
                    month = runtime[0];
                    day = runtime[1];
                } else if (runtime.length == 1) {
                    month = runtime[0];
                }
                RiskListService.setRiskListCalType(event, calType, month, day);
            } else if ("risk.deviatedcount".equals(key)) {
                String deviatedcount = d.getString("risk.deviatedcount");
                // A blank or zero offset leaves the default cell value untouched.
                if (EmptyCheckUtils.isEmpty(deviatedcount) || "0".equalsIgnoreCase(deviatedcount)) {
                    return;
                }
                String calType = d.getString("risk.calType");
                if (EmptyCheckUtils.isEmpty(calType)) {
                    return;
                }
                // A localised pattern takes the count and a period name from TimeDeviatedEnum. For
                // example, count 2 with the period name for the calc type fills "向前偏移2个…".
                String format = ResManager.loadKDString("向前偏移%1$s个%2$s", "RiskRunListPlugin_10", "taxc-tctrc-formplugin", new Object[0]);
                String periodName = TimeDeviatedEnum.getMsgByDeviatedType(calType);
                event.setFormatValue(String.format(format, deviatedcount, periodName));

            }
        } else {
            if (source instanceof DynamicTextColumnDesc) {
                if (((DynamicTextColumnDesc) source).getKey().equals("label")) {

                    // A row without a linked risk keeps its default label cell.
                    DynamicObject rowData = event.getRowData();
                    DynamicObject risk = rowData.getDynamicObject("risk");
                    if (null == risk) {
                        return;
                    }
                    DynamicObjectCollection labelentity = risk.getDynamicObjectCollection("labelentity");

                    List<String> labelNames = new ArrayList<String>();

                    // An entry with no label still adds an empty string, so three entries where
                    // the middle one lacks a label display as "A,,B".
                    for (DynamicObject label : labelentity) {
                        if (label != null && label.getDynamicObject("labelid") != null) {
                            String name = label.getDynamicObject("labelid").getString("name");
                            labelNames.add(name);
                        } else {
                            labelNames.add("");
                        }
                    }
                    // Label names are joined with commas into the dynamic text cell.
                    event.setFormatValue(String.join(",", labelNames));
                }
            }
        }
    }

    /**
     * 判断选中的组织数据中是否有未授权的组织
     */
    private boolean licenseCheck(ListSelectedRowCollection selectedRows) {
        // Loads only the run organisation of each selected row and checks the distinct
        // organisations in one batch.
        List<Object> ids = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        DynamicObject[] dynamicObjectas = BusinessDataServiceHelper.load(TCTRC_RISK_RUN_LIST, "runorg",
                new QFilter[]{new QFilter("id", "in", ids)});

        String appid = this.getView().getFormShowParameter().getAppId();

        List<Long> collect = Arrays.stream(dynamicObjectas).map(selectedRow -> selectedRow.getLong("runorg.id")).distinct().collect(Collectors.toList());

        List<Long> checkBatch = OrgCheckUtil.searchCheckBatch(collect, this.getView());
        // Organisations that the batch check did not return count as failures. Only the first
        // failure is passed to OrgCheckUtil.check, and its result tells the caller whether to
        // stop.
        List<Long> checkFailedOrgs = collect.stream().filter(v -> !checkBatch.contains(v)).collect(Collectors.toList());

        if (EmptyCheckUtils.isNotEmpty(checkFailedOrgs)) {
            return OrgCheckUtil.check(this.getView(), String.valueOf(checkFailedOrgs.get(0)), appid, null);
        }
        return false;
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Acts only after a successful operation. Each operate key opens its own dialog, and data
        // changes happen later in closedCallBack.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            if ("donothingsettime".equals(args.getOperateKey())) {
                //设置时间点，弹出设置时间点界面，在关闭回调方法中执行批量更新
                BillList billList = (BillList)this.getView().getControl("billlistap");
                ListSelectedRowCollection list = billList.getSelectedRows();

                // A true result from the licence check aborts before any dialog opens.
                boolean check = licenseCheck(list);
                if (check) {
                    return;
                }


                List<String> ids = new ArrayList<String>();

                // Builds a comma-joined primary key list, for example "101,102", which the dialog
                // receives as "pks".
                StringBuilder sb = new StringBuilder();

                for (ListSelectedRow row : list) {
                    ids.add(row.getPrimaryKeyValue().toString());
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(row.getPrimaryKeyValue());
                }

                if (ids.size() > 0) {

                    QFilter qFilter = new QFilter("id", "in", ids.stream().map(Long::parseLong).collect(Collectors.toList()));
                    DynamicObjectCollection docs = QueryServiceHelper.query("tctrc_risk_run_list",
                            "risk.risktype,risk.caltype", new QFilter[] {qFilter});
                    // All selected rows must share one calculation type, which is compared against
                    // the first row. The risk type is also taken from the first row only.
                    boolean isSameCalType = true;
                    if (docs.size() > 0) {
                        String caltype = "";
                        String type = "";

                        for (DynamicObject d : docs) {
                            if ("".equals(type)) {
                                type = d.getString("risk.risktype");
                                caltype = d.getString("risk.caltype");
                            } else if (!caltype.equals(d.getString("risk.caltype"))) {
                                isSameCalType = false;
                            }

                            // Stops scanning at the first mismatch, because one difference is
                            // enough to refuse the dialog.
                            if (!isSameCalType) {
                                break;
                            }
                        }

                        if (isSameCalType) {

                            FormShowParameter parameters = new FormShowParameter();
                            parameters.getOpenStyle().setShowType(ShowType.Modal);
                            parameters.setFormId(SET_TIME_FORMID);
                            parameters.setShowTitle(true);
                            parameters.setCustomParam("count", list.size());
                            parameters.setCustomParam("pks", sb.toString());
                            parameters.setCustomParam("type", type);
                            parameters.setCustomParam("caltype", caltype);

                            CloseCallBack closeCallBack = new CloseCallBack(this, ITEM_SET_TIME);
                            parameters.setCloseCallBack(closeCallBack);
                            this.getView().showForm(parameters);
                            // When the list is embedded in another view, the form action is sent
                            // to the parent view so the modal dialog actually shows there.
                            if(null !=this.getView().getParentView()){
                                this.getView().sendFormAction(this.getView().getParentView());
                            }
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("请选择计算周期相同的数据。", "RiskRunListPlugin_9", "taxc-tctrc-formplugin", new Object[0]));
                        }
                        // If no ids were selected or no rows came back from the query, nothing is
                        // shown at all.
                        return;
                    }
                }

            } else if ("donothingrun".equals(args.getOperateKey())) {
                //执行成功，开启风险运行弹框，填写年份月份后确认执行风险引擎
                BillList billList = (BillList)this.getView().getControl("billlistap");
                ListSelectedRowCollection list = billList.getSelectedRows();

                // The run dialog gets the same licence check but no check for a common calculation
                // type.
                boolean check = licenseCheck(list);
                if (check) {
                    return;
                }

                StringBuilder sb = new StringBuilder();
                for (ListSelectedRow row : list) {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(row.getPrimaryKeyValue());
                }

                FormShowParameter parameters = new FormShowParameter();
                parameters.getOpenStyle().setShowType(ShowType.Modal);
                parameters.setFormId(RUN_FORMID);
                parameters.setShowTitle(true);
                parameters.setCustomParam("count", list.size());
                // Only the count and the comma-joined keys are passed. The dialog returns "true"
                // to closedCallBack when the list should refresh.
                parameters.setCustomParam("pks", sb.toString());

                CloseCallBack closeCallBack = new CloseCallBack(this, ITEM_RUN);
                parameters.setCloseCallBack(closeCallBack);
                this.getView().showForm(parameters);
                if(null !=this.getView().getParentView()){
                    this.getView().sendFormAction(this.getView().getParentView());
                }
            }  else if ("donothingevaluation".equals(args.getOperateKey())) {
                BillList billList = getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // Only more than one selected row is refused here. The loop below therefore keeps
                // the values of the last loaded row.
                if (selectedRows.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "RiskRunListPlugin_11", "taxc-tctrc-formplugin", new Object[0]));
                    return;
                }
                DynamicObject[] objectArr = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType(TCTRC_RISK_RUN_LIST));

                List<Long> numberList = new ArrayList<>(objectArr.length);
                String orgid = "";
                String riskname ="";
                Long runid =null;
                for (DynamicObject object : objectArr) {
                    Long numberId = object.getLong("risk.id");
                    numberList.add(numberId);
                    orgid = object.getString("runorg.id");
                    riskname = object.getString("risk.name");
                    runid =object.getLong("id");
                }
                String userId = RequestContext.get().getUserId();

                // The evaluation parameters are put into the map returned by this view's show
                // parameters, and that map is passed to the evaluation frame. Datasource is fixed
                // at "3".
                Map<String, Object> customMap = getView().getFormShowParameter().getCustomParams();
                customMap.put("user",String.valueOf(userId));
                customMap.put("number", numberList);
                customMap.put("datasource","3");
                customMap.put("orgid", orgid);
                customMap.put("riskname", riskname);
                customMap.put("resultid", runid);

                PageShowCommon.showForm(ShowType.Modal, "tctrc_evaluation_frame", getView(), customMap, this);
            }
        }
    }

    public void itemClick(ItemClickEvent evt){
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        // Each close callback action id leads to its own follow-up: a refresh, a save of the run
        // time, or a refresh after evaluation.
        if(ITEM_RUN.equals(closedCallBackEvent.getActionId())){
            //风险运行弹框返回的是 String 类型
            String flag=(String) closedCallBackEvent.getReturnData();
            // The run dialog signals success with the string "true". Any other value, null
            // included, leaves the list as it is.
            if("true".equals(flag)){
                BillList billList = this.getView().getControl("billlistap");
                billList.refreshData();
            }
        }else if(ITEM_SET_TIME.equals(closedCallBackEvent.getActionId())){
            //若返回值不为空，则进行执行月份更新操作,执行月份返回类型为Map<String,String>
            if (null != closedCallBackEvent.getReturnData()) {
                Map<String, String> timeMap =(Map<String, String>)closedCallBackEvent.getReturnData();
                //选中的记录的主键
                BillList billList = this.getView().getControl("billlistap");
                ListSelectedRowCollection list = billList.getSelectedRows();
                // The save needs the current selection. If the selection is empty after the dialog
                // closes, a tip is shown and nothing is saved.
                if (CollectionUtils.isEmpty(list)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择需要运行的风险记录。","RiskRunListPlugin_5",
                            "taxc-tctrc-formplugin", new Object[0]), 2000);
                    return;
                }
                List<String> ids = new ArrayList<String>();
                for (ListSelectedRow row : list) {
                    ids.add(row.getPrimaryKeyValue().toString());
                }
                //更新数据库执行的月的值
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(TCTRC_RISK_RUN_LIST);
                DynamicObject[] runRows = BusinessDataServiceHelper.load(ids.stream().map(v->Long.parseLong(v)).collect(Collectors.toList()).toArray(), mainEntityType);
                for (DynamicObject d: runRows) {
                    // runtime is stored as "month,day", which is the format packageData splits.
                    // The separate month and day fields are set from the same map.
                    d.set("runtime", timeMap.get("month")+","+timeMap.get("day"));
                    d.set("month", timeMap.get("month"));
                    d.set("day", timeMap.get("day"));
                }
                SaveServiceHelper.save(runRows);
                //调用刷新方法，从数据重新读取List
            }
            // The list refreshes whenever the set-time dialog closes, even if it returned no data.
            BillList billList = this.getView().getControl("billlistap");
            billList.refreshData();

        } else if (StringUtils.equals(closedCallBackEvent.getActionId(), "tctrc_risk_evaluation")) {
            BillList billList = this.getView().getControl("billlistap");
            billList.refreshData();
        }

    }

    /**
     * 单据列表风险名称跳转至风险配置单据
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the default hyperlink handling so that the linked risk configuration bill opens
        // instead of the run row.
        args.setCancel(true);

        HyperLinkClickEvent hyperEvt = args.getHyperLinkClickEvent();
        BillList billList = (BillList) hyperEvt.getSource();

        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();

        DynamicObject runRow = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), "tctrc_risk_run_list");
        DynamicObject risk = runRow.getDynamicObject("risk");
        // The risk's type picks the enum that supplies the form id, title and page id key of the
        // bill to open.
        String risktype = risk.getString("risktype");

        this.openBill(risk.getPkValue(), RiskTypeEnum.getEnumByKey(risktype));
    }

    /**
     * A null key opens a new bill. Otherwise the existing bill opens read-only in a new main tab.
     */
    private void openBill(Object pkValue, RiskTypeEnum riskTypeEnum) {
        //打开风险配置单据，根据pkValue是否为空判断是新增还是查看
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(riskTypeEnum.getFormid());
        if (pkValue == null) {
            parameter.setBillStatus(BillOperationStatus.ADDNEW);
        } else {
            parameter.setBillStatus(BillOperationStatus.EDIT);
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setPkId(pkValue);
            // The page id combines the risk type key and the primary key, so the same risk always
            // gets the same page id.
            parameter.setPageId(riskTypeEnum.getKey() + pkValue);
            parameter.setCaption(riskTypeEnum.getTitle());
        }
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // The close callback action id is the configuration form id, not one of the ids that
        // closedCallBack handles explicitly.
        CloseCallBack closeCallBack = new CloseCallBack(this, riskTypeEnum.getFormid());
        parameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(parameter);
    }

}
