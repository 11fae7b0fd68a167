/*
 * Backs the risk definition list and sends each definition to one of three bill forms, chosen by
 * its risk type. This applies to the new buttons, hyperlink clicks and copy. Copy first requires
 * one selected row and the "add" permission on the definition's create org, then swaps the form id
 * to the type-specific form. setFilter narrows the list by tax type, by the form's custom
 * parameters and by label ids. Those label ids travel through the page cache key "labelId":
 * filterContainerAfterSearchClick writes it, and both filterContainerInit and setFilter read it.
 * packageData formats the label, calculation type and offset columns with per-row queries. The
 * evaluation operation opens an evaluation frame for one selected definition under an org chosen
 * by initOrg.
 */
package kd.taxc.tctrc.formplugin.definition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.business.org.TctrcTaxorgCommonBusiness;
import kd.taxc.tctrc.business.riskdefinition.RiskDefinitionBusiness;
import kd.taxc.tctrc.common.element.TimeDeviatedEnum;
import kd.taxc.tctrc.common.enums.RiskTypeEnum;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.PageShowCommon;
import kd.taxc.tctrc.common.util.PermissionUtils;
import kd.taxc.tctrc.common.util.TreeUtils;
import kd.taxc.tctrc.formplugin.service.RiskListService;

/*
 风险定义 列表
 */
public class RiskDefinitionPlugin extends AbstractListPlugin {
    /**
     * These are the form ids of the three bill types. itemClick and billListHyperLinkClick pick
     * one, and openBill also uses it as the close-callback action id.
     */
    public static final String ENTITY_NUMBER = "tctrc_risk_number";
    public static final String ENTITY_SAMPLING = "tctrc_risk_sampling";
    public static final String ENTITY_VERIFY = "tctrc_element_verify";
    private static final String DELETE_REOCRD = "DELETE_REOCRD";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The tree button panel is hidden before data is bound.
        this.getView().setVisible(Boolean.FALSE,"flexpanel_treebtn");
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // The parameter is cast so that the form id and custom parameters can be replaced at the
        // end.
        BaseShowParameter parameter = (BaseShowParameter) e.getParameter();
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
        // Copy needs exactly one selected row; otherwise a tip is shown and the bill does not open.
        if (EmptyCheckUtils.isEmpty(listSelectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","RiskDefinitionPlugin_1", "taxc-tctrc-formplugin",new Object[0]));
            e.setCancel(true);
            return;
        }
        if (listSelectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("不支持批量复制，请重新选择数据。","RiskDefinitionPlugin_2", "taxc-tctrc-formplugin",new Object[0]));
            e.setCancel(true);
            return;
        }
        // Only the first loaded object is read, because the checks above leave exactly one
        // selected key.
        DynamicObject[] objectArr = BusinessDataServiceHelper.load(listSelectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("tctrc_risk_definition"));
        String riskType = objectArr[0].getString("risktype");
        long createorg = objectArr[0].getDynamicObject("createorg").getLong("id");
        RiskTypeEnum riskenum = RiskTypeEnum.getEnumByKey(riskType);
        // An unknown risk type gives an empty form id, and the error tip then shows an empty
        // title.
        String entityNumber = EmptyCheckUtils.isNotEmpty(riskenum)?riskenum.getFormid() : "";
        // Permission is checked against the org that created the definition, not the user's
        // current org.
        Boolean checkPermission = TctrcTaxorgCommonBusiness.checkPermission(RequestContext.get().getCurrUserId(), createorg,RiskDefinitionBusiness.getAppid(parameter,"tctrc"),entityNumber,"47156aff000000ac");
        if (!checkPermission) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“%s”的“新增”权限，请联系管理员。", "RiskDefinitionPlugin_3", "taxc-tctrc-formplugin", new Object[0]),EmptyCheckUtils.isNotEmpty(riskenum) ? riskenum.getTitle() :""));
            e.setCancel(true);
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("risksource","copy");
        params.put("iscopy",true);
        params.put("isCopyRelateEntity",true);
        //避免复制分录的行
        params.put("CopyEmptyRow", Boolean.TRUE);
        // Replacing the form id makes the copy open in the definition's own type form, for example
        // "tctrc_element_verify" for a verification definition.
        parameter.setFormId(entityNumber);
        parameter.setCustomParams(params);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Failed or result-less operations are ignored.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
            if ("donothingevaluation".equals(args.getOperateKey())) {
                // Evaluation runs on one definition only, so idList always holds a single id
                // and the last-element reads below take that one.
                if (listSelectedRows.size()!=1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。","RiskDefinitionPlugin_7", "taxc-tctrc-formplugin",new Object[0]));
                    return;
                }
                DynamicObject[] objectArr = BusinessDataServiceHelper.load(listSelectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("tctrc_risk_definition"));
                // The org id string may be empty when the user has no permitted org.
                String orgid=initOrg();
                List<Long> idList=Arrays.stream(objectArr).map(v->v.getLong("id")).collect(Collectors.toList());
                // The entries are put into the map returned by this view's getCustomParams, and
                // that map is passed to the evaluation frame.
                Map<String,Object> customMap=this.getView().getFormShowParameter().getCustomParams();
                customMap.put("user",String.valueOf(RequestContext.get().getCurrUserId()));
                customMap.put("number",idList);
                customMap.put("datasource","4");
                customMap.put("orgid",orgid);
                customMap.put("riskname",objectArr[objectArr.length-1].getString("name"));
                customMap.put("resultid",idList.get(idList.size()-1));
                PageShowCommon.showForm(ShowType.Modal,"tctrc_evaluation_frame",this.getView(),customMap,this );
            }
        }
    }

    /**
     * Returns the current org id when it is among the permitted orgs, otherwise the first
     * permitted org, and "" when there are none. Example: permitted 101 and 205 with current 205
     * gives "205"; with current 300 it gives "101".
     */
    private String initOrg() {
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
        DynamicObjectCollection permOrgs = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
        Long orgId = RequestContext.get().getOrgId();
        if (!CollectionUtils.isEmpty(permOrgs)){
            boolean hasCurrentOrg = false;
            for (DynamicObject org : permOrgs){
                if(org.getLong("id") == orgId){
                    hasCurrentOrg = true;
                    break;
                }
            }
            if(!hasCurrentOrg){
                return String.valueOf(permOrgs.get(0).get("id"));
            }
            return String.valueOf(RequestContext.get().getOrgId());
        }else {
            return "";
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Toolbar keys sz, cj and hd open a blank bill of the matching type, because a null key
        // puts openBill into add-new mode.
        if (evt.getItemKey().equals("sz")) {
            this.openBill(null, ENTITY_NUMBER);
        } else if (evt.getItemKey().equals("cj")) {
            this.openBill(null, ENTITY_SAMPLING);
        } else if (evt.getItemKey().equals("hd")) {
            this.openBill(null, ENTITY_VERIFY);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        //高级过滤器添加标签字段
        CommonFilterColumn commonFilterColumn = new CommonFilterColumn("labelid.number");
        args.addFilterColumn(commonFilterColumn);
        commonFilterColumn.setCaption(new LocaleString(ResManager.loadKDString("标签", "RiskDefinitionPlugin_5", "taxc-tctrc-formplugin", new Object[0])));
        // Cached label ids become default values only when the first entry is non-blank. Each id
        // is parsed as a Long, so a non-numeric id would throw.
        if(!ObjectUtils.isEmpty(this.getPageCache().get("labelId"))){
            List<String> labelIdList = SerializationUtils.fromJsonStringToList(this.getPageCache().get("labelId"),String.class);
            if (org.apache.commons.collections.CollectionUtils.isNotEmpty(labelIdList)
                    && null != labelIdList.get(0)
                    && labelIdList.get(0).trim().length() > 0) {
                commonFilterColumn.setDefaultValues(labelIdList.stream().map(Long::parseLong).collect(Collectors.toList()));
            }
        }
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        Map<String,List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        if (currentCommonFilter != null) {
            List<Object> fieldNames = currentCommonFilter.get("FieldName");
            //获取高级过滤器查询条件标签id
            if("labelid.id".equals(fieldNames.get(0))) {
                List<Object> labelId = currentCommonFilter.get("Value");
                this.getPageCache().put("labelId", SerializationUtils.toJsonString(labelId));
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // 分组过滤转换为税种过滤
        QFilter qFilter = qFilters.stream().filter(v -> v.getProperty().equalsIgnoreCase("group")).findFirst().orElse(null);
        if (null != qFilter) {
            Object val = qFilter.getValue();
            if (!"0".equalsIgnoreCase(String.valueOf(val))) {
                qFilters.remove(qFilter);
                QFilter taxTypeFilter = new QFilter("taxtypemul.fbasedataid", "=", val);
                qFilters.add(taxTypeFilter);
            }
        }
        // Each of these optional show parameters adds one equality filter and is skipped when
        // null.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object riskType = customParams.get("riskType");
        Object riskLevel = customParams.get("riskLevel");
        Object orgId = customParams.get("orgId");
        if (riskType != null){
            qFilters.add(new QFilter("risktype", "=", riskType));
        }
        if (orgId != null) {
            qFilters.add(new QFilter("runorg.id", "=", orgId));
        }
        if (riskLevel != null) {
            qFilters.add(new QFilter("risklevel", "=", riskLevel));
        }
        //高级过滤器过滤标签
        if (null != this.getPageCache().get("labelId")) {
            List<String> labelId = SerializationUtils.fromJsonStringToList(this.getPageCache().get("labelId"), String.class);
            // The label filter applies only when the cached list is non-empty and its first id is
            // not blank.
            if (null != labelId && labelId.size() > 0 && !"".equals(labelId.get(0))) {
                List<String> risktype = null;
                if (null!=this.getPageCache().get("risktype")) {
                    risktype = SerializationUtils.fromJsonStringToList(this.getPageCache().get("risktype"), String.class);
                }else {
                    risktype = new ArrayList<>();
                }
                // With no cached risk type list, or one starting with a blank, the list is limited
                // to the three handled types. A non-empty cached list adds no risk type filter
                // here.
                if (risktype.isEmpty() || "".equals(risktype.get(0))) {
                    risktype.add(RiskTypeEnum.NUMBER.getKey());
                    risktype.add(RiskTypeEnum.SAMPLING.getKey());
                    risktype.add(RiskTypeEnum.VERIFY.getKey());
                    qFilters.add(new QFilter("risktype","in",risktype));
                }
                // Cached ids are strings and are parsed to Long for the "in" filter.
                qFilters.add(new QFilter("labelentity.labelid", "in", labelId.stream().map(v -> Long.parseLong(v)).collect(Collectors.toList())));
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default link action is cancelled so that the definition opens in its type-specific
        // form. A risk type matching none of the three opens nothing.
        args.setCancel(true);
        HyperLinkClickEvent hyperEvt = args.getHyperLinkClickEvent();
        BillList billList = (BillList) hyperEvt.getSource();
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        // Only id and risktype are loaded, since they are all the routing needs.
        DynamicObject definition = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), "tctrc_risk_definition", "id,risktype");
        String risktype = definition.getString("risktype");
        Object pkValue = definition.getPkValue();
        if(RiskTypeEnum.NUMBER.getKey().equals(risktype)){
            this.openBill(pkValue, ENTITY_NUMBER);
        } else if (RiskTypeEnum.SAMPLING.getKey().equals(risktype)) {
            this.openBill(pkValue, ENTITY_SAMPLING);
        } else if (RiskTypeEnum.VERIFY.getKey().equals(risktype)) {
            this.openBill(pkValue, ENTITY_VERIFY);
        }
    }

    private void openBill(Object pkValue, String entity) {
        openBill(pkValue, entity, null);
    }

    private void openBill(Object pkValue, String entity, Map<String, Object> params) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(entity);
        // A null key opens the bill in add-new mode.
        if (pkValue == null) {
            parameter.setBillStatus(BillOperationStatus.ADDNEW);
        } else {
            parameter.setPkId(pkValue);
            // The page id joins this view's page id, the form id and the key. For example, page id
            // P, form "tctrc_risk_number" and key 88 give "Ptctrc_risk_number88".
            parameter.setPageId(this.getView().getPageId() + entity + pkValue);
        }
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Custom parameters are set only when non-empty; both callers shown pass null.
        if (EmptyCheckUtils.isNotEmpty(params)) {
            parameter.setCustomParams(params);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, entity);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }


    @Override
    public void packageData(PackageDataEvent event) {
        Object source = event.getSource();
        DynamicObject rowData = event.getRowData();
        //对标签列进行处理
        if (source instanceof DynamicTextColumnDesc) {
            String key = ((DynamicTextColumnDesc) source).getKey();
            if ("label".equals(key)) {
                this.packageLabel(event);
            }
            return;
        }
        //对一般列进行处理
        if (source instanceof ColumnDesc) {
            String key = ((ColumnDesc) source).getKey();
            if("caltype".equals(key)) {
                packageCalType(event, rowData, key);
            }else if("deviatedcount".equals(key)){
                packageDeviatedCount(event, rowData, key);
            }
        }
    }

    private void packageDeviatedCount(PackageDataEvent event, DynamicObject rowData, String key) {
        String deviatedcount = rowData.getString("deviatedcount");
        // An empty or "0" offset keeps the default cell value.
        if(EmptyCheckUtils.isEmpty(deviatedcount) || "0".equalsIgnoreCase(deviatedcount)){
            return;
        }
        // 存储为了显示方便，做区分的类型
        String calType = rowData.getString("calType");
        if(EmptyCheckUtils.isEmpty(calType)){
            return;
        }
        // For offset 3, the text reads 向前偏移3个 followed by the unit message that TimeDeviatedEnum
        // gives for calType.
        String format = ResManager.loadKDString("向前偏移%1$s个%2$s", "RiskDefinitionPlugin_6", "taxc-tctrc-formplugin",  new Object[0]);
        String calTypeMsg = TimeDeviatedEnum.getMsgByDeviatedType(calType);
        event.setFormatValue(String.format(format, deviatedcount, calTypeMsg));

    }

    /**
     * 风险定义列表，计算类型处理
     */
    public void packageCalType(PackageDataEvent event, DynamicObject rowData, String key) {
        // 存储为了显示方便，做区分的类型
        String calType = rowData.getString("calType");
        Object id = rowData.get("id");
        String month = " ";
        String day = " ";
        QFilter qFilter = new QFilter("id", "=", id);
        // Each row runs its own query for month and day. If the definition is not found, both stay
        // a single space.
        DynamicObject riskDynamicObject = QueryServiceHelper.queryOne("tctrc_risk_definition", "month,day", new QFilter[]{qFilter});
        if (riskDynamicObject != null) {
            month = riskDynamicObject.getString("month");
            day = riskDynamicObject.getString("day");
        }
        RiskListService.setRiskListCalType(event, calType, month, day);
    }

    /**
     * 风险定义列表，标签处理
     */
    private void packageLabel(PackageDataEvent e){
        DynamicObject rowData = e.getRowData();
        Object primaryKeyValue = rowData.get("id");
        QFilter qFilter = new QFilter("id", "=", primaryKeyValue);
        // One query lists the row's label ids, and one more query per id fetches its name. Ids
        // with no label record are skipped.
        DynamicObjectCollection labelRows = QueryServiceHelper.query("tctrc_risk_definition", "labelentity.labelid", new QFilter[]{qFilter});
        List<String> labelNames = new ArrayList<>();
        for (DynamicObject labelRow : labelRows) {
            Object id = labelRow.get("labelentity.labelid");
            QFilter labelFilter = new QFilter("id", "=", id);
            DynamicObject label = QueryServiceHelper.queryOne("t_tctb_label_info", "name", new QFilter[]{labelFilter});
            if (label != null) {
                labelNames.add(label.getString("name"));
            }
        }
        // Names are joined with commas, for example "A,B"; a row without labels shows an empty
        // string.
        e.setFormatValue(String.join(",", labelNames));
    }
}
