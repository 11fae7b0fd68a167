/*
 * Manages the risk-sharing plans of one tax organization on a bill form. Each card row of
 * planentity is a plan with its own shared organizations, shared organization attributes and risk
 * list. On open, the form resolves the tax organization. Changing the organization opens that
 * organization's existing record, or a new bill, in a new tab and closes this view. The selected
 * card's index is kept in the page cache so that selection and the planname field survive
 * rebinding and saving. Save is checked plan by plan, and a successful save passes the reloaded
 * record to an asynchronous calculation task.
 */
package kd.taxc.tctrc.formplugin.risk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.tree.TreeFilterParameter;
import kd.taxc.tctrc.common.enums.LicenseTaxEnum;
import kd.taxc.tctrc.common.helper.OrgCheckServiceHelper;
import kd.taxc.tctrc.common.helper.OrgServiceHelper;
import kd.taxc.tctrc.common.helper.TaxcMainServiceHelper;
import kd.taxc.tctrc.common.task.RiskSharingDoCalTask;
import kd.taxc.tctrc.common.threadpools.ThreadPoolsService;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.OrgCheckUtil;
import kd.taxc.tctrc.common.util.OrgUtils;
import kd.taxc.tctrc.common.util.StringUtil;

import org.apache.commons.lang3.math.NumberUtils;

public class SharingRiskPlanPlugin extends AbstractBillPlugIn implements SelectRowsEventListener, HyperLinkClickListener {
    private static Log logger = LogFactory.getLog(SharingRiskPlanPlugin.class);

    private static final String ORG = "org";
    private static final String RISK_ASSIGN_ENTITY = "tctrc_risk_assign";
    /**
     * Page-cache key for the selected plan card row, stored as a decimal string; setPlanCardRow
     * reads it with NumberUtils.toInt, so a missing or non-numeric entry means row 0.
     */
    private static final String CURRENT_PLAN_INDEX = "current_plan_index";
    private static final String RISK_ASSIGN_ORG = "tctrc_risk_assign_org";

    @Override
    public void initialize() {

        // Registering here makes card selection changes reach selectRowsChange, which caches the
        // current plan index and refreshes planname from the chosen card.
        CardEntry planentity = this.getControl("planentity");
        planentity.addSelectRowsListener(this);

    }

    /**
     * Resolves the tax organization through OrgCheckUtil.findTaxOrg, starting from the orgid
     * custom parameter when the form was opened with one, else from the request context's
     * organization. The result goes into the org field and is cached under orgid, which
     * propertyChanged uses to compare against or restore the previous organization. With the
     * parameter present, the result is written even when null. In the fallback branch a null
     * result leaves both the field and the cache unchanged.
     */
    private void initOrg() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (null != customParams.get("orgid")) {
            String orgid = OrgCheckUtil.findTaxOrg(this.getView(), this.getPageCache(),
                    Long.parseLong(customParams.get("orgid").toString()));
            this.getModel().setValue(ORG, orgid);
            this.getPageCache().put("orgid", orgid);
        } else {
            Long unitOrgId = RequestContext.get().getOrgId();
            String orgid = OrgCheckUtil.findTaxOrg(this.getView(), this.getPageCache(), unitOrgId);
            if (null != orgid) {
                this.getModel().setValue(ORG, orgid);
                this.getPageCache().put("orgid", orgid);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // click dispatches only on the keys registered here; a control left out of this list never
        // reaches click.
        this.addClickListeners("flex_addorg", "vector_addorg", "label_addorg", "label_moreorg",
                "labelcreate", "label_previeworg", "button_addplan");

        EntryGrid riskentity = this.getControl("riskentity");
        riskentity.addHyperClickListener(this);

        BasedataEdit orgBaseData = this.getControl("mulsharingorg");
        // The shared-organization picker is narrowed by beforeOrgSelect before it opens.
        orgBaseData.addBeforeF7SelectListener(this::beforeOrgSelect);

        BasedataEdit orgattrBaseData = this.getControl("mulsharingorgattr");
        // The shared-attribute picker is narrowed by beforeOrgAttrSelect before it opens.
        orgattrBaseData.addBeforeF7SelectListener(this::beforeOrgAttrSelect);

        BasedataEdit org = this.getView().getControl("org");
        org.addBeforeF7SelectListener(this::orgAddBeforeF7SelectListener);
    }

    public void orgAddBeforeF7SelectListener(BeforeF7SelectEvent event) {
        OrgServiceHelper.orgAddBeforeF7SelectListener(event);
    }

    /**
     * Applies the same long-number prefix filter to both the tree and the list of the attribute
     * picker, so only attributes under that branch can be picked as shared attributes.
     */
    private void beforeOrgAttrSelect(BeforeF7SelectEvent event) {
        ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
        TreeFilterParameter treeFilterParameter = new TreeFilterParameter();
        formShowParameter.setCaption(ResManager.loadKDString("选择被共享组织属性", "SharingRiskPlanPlugin_10", "taxc-tctrc-formplugin", new Object[0]));
        treeFilterParameter.getQFilters().add(new QFilter("longnumber", "like", "org-attribute001%"));
        formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("group.longnumber", "like", "org-attribute001%"));
        formShowParameter.setTreeFilterParameter(treeFilterParameter);
    }

    /**
     * Restricts the picker to the ids from getSubOrgIds, which are the subordinates of the current
     * org after a batch check. When no org is chosen, getSubOrgIds throws a business exception
     * instead, and the picker does not get its filter.
     */
    private void beforeOrgSelect(BeforeF7SelectEvent event) {
        ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
        formShowParameter.setCustomParam("orgViewSchemeNumber", "40");
        formShowParameter.getCustomParams().put("orgFuncId", "40");
        formShowParameter.setCaption(ResManager.loadKDString("税务组织", "SharingRiskPlanPlugin_6", "taxc-tctrc-formplugin", new Object[0]));
        List<Long> subOrgIds = getSubOrgIds();

        QFilter orgIdsFilter = new QFilter("id", "in", subOrgIds);
        formShowParameter.getListFilterParameter().getQFilters().add(orgIdsFilter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both new bills and loaded bills set the organization through initOrg, here and in
        // beforeBindData.
        initOrg();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initOrg();

        // 初始化已有的方案名称
        resetPlanName(0);
    }

    @Override
    public void afterBindData(EventObject e) {
        // 将currentPlanIndex设置为选中行，此方法需在创建、修改后调用
        setPlanCardRow();

        // 设置风险方案和方案一览的可见性
        setVisible();
    }

    /**
     * Selects the cached card and raises a selection change for that single row, so the card and
     * the row-selection state agree. It must run after binding or after a save, which is why
     * afterBindData and afterDoOperation call it.
     */
    public void setPlanCardRow() {
        int currentPlanIndex = NumberUtils.toInt(this.getPageCache().get(CURRENT_PLAN_INDEX));
        CardEntry cardEntry = this.getControl("planentity");
        cardEntry.selectCard(currentPlanIndex);
        cardEntry.selectRowsChanged(Collections.singletonList(currentPlanIndex), null);
    }

    /**
     * Swaps between the empty-state panels and the plan card list depending on whether any plan
     * row exists; afterDoOperation calls it after every operation, so adding or deleting plans
     * updates the layout.
     */
    private void setVisible() {
        int row = this.getModel().getEntryRowCount("planentity");
        if (row > 0) {
            this.getView().setVisible(false, "flexnodata", "planflex");
            this.getView().setVisible(true, "flexdata", "planentity");
        } else {
            this.getView().setVisible(true, "flexnodata", "planflex");
            this.getView().setVisible(false, "flexdata", "planentity");
        }
    }

    /**
     * For org, the new value is checked against the cached orgid. Null restores the cached org,
     * and an unchanged id returns. A failed license check sets isNeedClose and reverts. Otherwise
     * the new id is cached, the record for that org is opened, and this view closes unless
     * isNeedClose remains. Example: cache "100", user picks an org with id 200 that passes the
     * license check, so the cache becomes "200", the record with org 200 is looked up and shown,
     * and the view closes. For planname, the value is copied into the selected card's name unless
     * a refresh is under way.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        if (ORG.equals(e.getProperty().getName())) {
            Map<String, Object> custom = new HashMap<>();
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            ChangeData[] changeData = e.getChangeSet();
            if (changeData != null && changeData.length > 0) {
                DynamicObject newOrg = (DynamicObject) changeData[0].getNewValue();
                if (null == newOrg) {
                    // Writing the cached id back fires this handler again; on that pass the new id
                    // equals the cache, so it returns at the equality check below.
                    this.getView().getModel().setValue(ORG, this.getPageCache().get("orgid"));
                    return;
                }
                if (newOrg.getString("id").equalsIgnoreCase(this.getPageCache().get("orgid"))) {
                    return;
                }
                String neworgid = newOrg.getString("id");

                String appid = this.getView().getFormShowParameter().getAppId();
                LicenseTaxEnum taxEnum = LicenseTaxEnum.getEnumInstanceByAppid(appid);
                if (null != taxEnum && OrgCheckUtil.withoutLicenseCheck(this.getView(), neworgid, appid, taxEnum.getCategoryCode())) {
                    // 装载了组织，但是没有许可，则将主界面的组织设置为上一次选择的组织
                    // 并且在打开列表界面的时候不让关闭
                    this.getView().getFormShowParameter().setCustomParam("isNeedClose", "1");
                    // Reverting here also re-enters this handler and stops at the equality check,
                    // while isNeedClose stays set so this view is not closed.
                    this.getView().getModel().setValue(ORG, this.getPageCache().get("orgid"));
                    return;
                }
                if (null != customParams && EmptyCheckUtils.isNotEmpty(customParams.get("isNeedClose"))) {
                    this.getView().getFormShowParameter().getCustomParams().remove("isNeedClose");
                }
                this.getPageCache().put("orgid", neworgid);
            }

            // Marks the model unchanged before another bill is opened and this view may be closed
            // below.
            this.getModel().setDataChanged(false);
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            if (org != null) {
                String orgid = org.getString("id");
                custom.put("orgid", orgid);
                QFilter filter = new QFilter("org", "=", Long.parseLong(orgid));
                // Only the id of the first matching tctrc_risk_assign record is used; when none
                // matches, showBill opens a blank bill for the organization.
                DynamicObject plan = QueryServiceHelper.queryOne("tctrc_risk_assign", "id", new QFilter[]{filter});
                if (plan != null) {
                    this.showBill(plan.getLong("id"), custom);
                } else {
                    this.showBill(null, custom);
                }
                // The flag is removed earlier on this path when present, so the view closes here
                // unless isNeedClose is still found in the custom parameters.
                if (customParams != null && EmptyCheckUtils.isEmpty(customParams.get("isNeedClose"))) {
                    this.getView().close();
                }
            }
        } else if ("planname".equals(e.getProperty().getName())) {
            // beforeDoOperation sets the refresh flag for Refresh and afterDoOperation clears it,
            // so planname values loaded during a refresh are not written back over card names.
            if (!"true".equals(this.getPageCache().get("refresh"))) {
                // 方案名为自定义值时，修改卡片名称
                CardEntry planentity = this.getControl("planentity");
                int[] selectRows = planentity.getSelectRows();
                if (selectRows != null && selectRows.length > 0) {
                    // Only the first selected card receives the name; resetPlanName copies in the
                    // opposite direction, from the card name into planname.
                    this.getModel().setValue("name", e.getChangeSet()[0].getNewValue(), selectRows[0]);
                }
            }
        }
    }

    /**
     * Opens the risk-assignment bill in a new main tab, in edit mode on the given id or in add-new
     * mode when the id is null. The custom parameters carry orgid, which the opened form's initOrg
     * reads to pick its organization.
     */
    private void showBill(Object pkId, Map<String, Object> customParams) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setCustomParams(customParams);
        if (pkId != null) {
            billShowParameter.setPkId(pkId);
            billShowParameter.setBillStatus(BillOperationStatus.EDIT);
        } else {
            billShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
        }
        billShowParameter.setFormId(RISK_ASSIGN_ENTITY);
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(billShowParameter);
    }

    /**
     * The four add-organization controls only pass through checkPlanNotSelected. labelcreate
     * clicks button_addplan, so the same beforeClick checks as the button run. label_previeworg
     * opens the organization preview.
     */
    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        boolean isAddOrg = (source instanceof Vector && "vector_addorg".equals(((Vector) source).getKey()))
                || (source instanceof Container && "flex_addorg".equals(((Container)source).getKey()))
                || (source instanceof Label && "label_addorg".equals(((Label) source).getKey()))
                || (source instanceof Label && "label_moreorg".equals(((Label) source).getKey()));
        if (isAddOrg) {
            if (!checkPlanNotSelected()) {
                return;
            }
        } else if (source instanceof Label && "labelcreate".equals(((Label) source).getKey())) {
            Button button = this.getControl("button_addplan");
            button.click();
        } else if (source instanceof Label && "label_previeworg".equals(((Label) source).getKey())) {
            this.showPreviewOrgList();
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // For button_addplan, the main org is sent alone to OrgCheckServiceHelper.orgEnableBatch,
        // and the click is cancelled with an error notification as soon as any returned value is
        // TRUE. With no org set, nothing is checked.
        Object source = evt.getSource();
        super.beforeClick(evt);
        //新增
        if (source instanceof Button) {
            if ("button_addplan".equals(((Button) source).getKey())) {
                //新增方案，需校验主组织。当前主组织禁用,不能新增
                List<Long> orgIds = new ArrayList<Long>(16);
                DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
                if (org != null) {
                    Long orgid = org.getLong("id");
                    orgIds.add(orgid);
                    Map<Long, Boolean> orgCheckMap = OrgCheckServiceHelper.orgEnableBatch(orgIds);
                    for (Boolean isEnable : orgCheckMap.values()) {
                        if (isEnable.equals(Boolean.TRUE)) {
                            this.getView().showErrorNotification(ResManager.loadKDString("税务组织状态为禁用，不可以新增方案。", "SharingRiskPlanPlugin_12", "taxc-tctrc-formplugin", new Object[0]));
                            evt.setCancel(true);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the attributes of the first sub-entry row of the current plan and resolves them to
     * organizations. Those ids are turned into structure ids through OrgUtils, and a view-only
     * modal list of 980 by 550 pixels is opened, filtered and pre-selected on those ids. The
     * sub-entry collection must hold a row, because get(0) throws on an empty collection.
     */
    private void showPreviewOrgList() {
        //获取共享组织属性
        DynamicObjectCollection orgAttrEntity = this.getModel().getEntryEntity("subentryentity").get(0).getDynamicObjectCollection("mulsharingorgattr");
        List<Long> attrids = orgAttrEntity.stream().map(v-> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
        // 共享组织属性 + 共享组织中的子组织
        List<Long> previeworgs = getOrgsByOrgAttrAndParentOrg(attrids);

        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        List<Long> structOrgIds = new ArrayList<Long>(10);
        if (EmptyCheckUtils.isNotEmpty(previeworgs)) {
            List<String> structIds = OrgUtils.getStructurePkidsByOrgId(previeworgs.stream().map(v -> String.valueOf(v)).collect(Collectors.toList()));
            for (String orgid : structIds) {
                // Blank or whitespace-only structure ids are skipped, so they neither appear as
                // selected rows nor reach Long.parseLong.
                if (null == orgid || 0 >= orgid.trim().length()) {
                    continue;
                }
                ListSelectedRow row = new ListSelectedRow();
                structOrgIds.add(Long.parseLong(orgid));
                row.setPrimaryKeyValue(orgid);
                listSelectedRowCollection.add(row);
            }
        }
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(RISK_ASSIGN_ORG, true, 2);
        showParameter.setFormId(RISK_ASSIGN_ORG);
        showParameter.setListSelectedRowCollection(listSelectedRowCollection);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("title", ResManager.loadKDString("税务组织", "SharingRiskPlanPlugin_6", "taxc-tctrc-formplugin", new Object[0]));
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("980px");
        styleCss.setHeight("550px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCustomParam("status", "2");
        List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
        if (null != structOrgIds && 0 < structOrgIds.size()) {
            filters.add(new QFilter("id", "in", structOrgIds.toArray()));
        } else {
            // With no ids found, the list is still restricted, to the single id 0, rather than
            // opening without an id filter.
            filters.add(new QFilter("id", "in", Collections.singletonList(0L)));
        }
        this.getView().showForm(showParameter);

    }

    /**
     * Returns the intersection of two sets: tax-main organizations having any of the given
     * attributes, and the current org's subordinates whose tctb_tax_main attribute is among those
     * attributes. The order follows the first set. Example: attrids [A], first set [1, 2, 3],
     * subordinates with attribute A [2, 3, 4] gives [2, 3]. Any empty intermediate result returns
     * a new empty list, and getSubOrgIds throws when no org is chosen.
     */
    private List<Long> getOrgsByOrgAttrAndParentOrg(List<Long> attrids) {
        // 共享组织属性 + 共享组织中的子组织
        // 1. 获取满足组织属性的组织
        List<Long> previeworgs = TaxcMainServiceHelper
            .queryTaxcMainOrgIdsByOrgIdsAndOrgAttrIds(new ArrayList<>(), attrids);
        // 2. 取所有子组织
        List<Long> subOrgIds = getSubOrgIds();
        if (EmptyCheckUtils.isEmpty(subOrgIds)) {
            return new ArrayList<>();
        }
        DynamicObjectCollection orgs = QueryServiceHelper
            .query("tctb_tax_main", "orgattr.fbasedataid,orgid",
                new QFilter[] {new QFilter("orgid", "in", subOrgIds)});
        if (EmptyCheckUtils.isEmpty(orgs)) {
            return new ArrayList<>();
        }
        List<Long> collectOrg =
            orgs.stream().filter(v -> attrids.contains(v.getLong("orgattr.fbasedataid")))
                .map(e -> e.getLong("orgid")).collect(Collectors.toList());
        if (EmptyCheckUtils.isEmpty(collectOrg)) {
            return new ArrayList<>();
        }
        // contains on a List makes this a nested scan, costing the product of the two list sizes.
        return previeworgs.stream().filter(v -> collectOrg.contains(v)).collect(Collectors.toList());
    }

    /**
     * Returns true and shows a tip when no planentity row is selected, false otherwise;
     * afterDoOperation returns early on true before opening the risk picker.
     */
    private boolean checkPlanNotSelected() {
        EntryGrid planentity = this.getControl("planentity");
        int[] selectedRows = planentity.getSelectRows();
        if (selectedRows == null || selectedRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("没有共享方案被选中，请先添加共享方案。", "SharingRiskPlanPlugin_13", "taxc-tctrc-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Throws KDBizException when no org is chosen. A non-empty subordinate list from the default
     * organization view is passed through OrgCheckUtil.searchCheckBatchTwo with a fixed identifier
     * string. An empty or null list is returned unchanged.
     */
    private List<Long> getSubOrgIds() {
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        if (org == null) {
            throw new KDBizException(
                ResManager.loadKDString("请先选中税务组织。", "SharingRiskPlanPlugin_1", "taxc-tctrc-formplugin", new Object[0]));
        }
        List<Long> orgList = Collections.singletonList(org.getLong("id"));
        List<Long> subOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(OrgUtils.getLocalDefaultViewId(), orgList,
                true);
        if (EmptyCheckUtils.isNotEmpty(subOrgList)) {
            return OrgCheckUtil.searchCheckBatchTwo(subOrgList, this.getView(), "47156aff000000ac");
        }
        return subOrgList;
    }

    /**
     * Only the first new row counts; a null or empty list leaves the cached index and planname as
     * they were.
     */
    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        List<Integer> newRows = evt.getNewRows();
        if (newRows != null && newRows.size() > 0) {
            Integer startRowIndex = newRows.get(0);
            this.getPageCache().put(CURRENT_PLAN_INDEX, String.valueOf(startRowIndex));
            // 更新方案名称
            resetPlanName(startRowIndex);
        }
    }

    /**
     * Fetches the single row in the range from startRowIndex up to startRowIndex + 1 and copies
     * its name into planname. Setting planname fires propertyChanged, which writes the name back
     * into the selected card unless a refresh is under way.
     */
    private void resetPlanName(Integer startRowIndex) {
        DynamicObject[] planentities = this.getModel().getEntryEntity("planentity", startRowIndex,
            startRowIndex + 1);
        if (planentities != null && planentities.length > 0) {
            this.getModel().setValue("planname", planentities[0].getString("name"));
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // A newly added plan card is selected right away, so the cached index, planname and later
        // edits refer to the new card.
        if (e.getEntryProp().getName().equals("planentity")) {
            CardEntry planentity = this.getControl("planentity");
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            if (rowDataEntities != null && rowDataEntities.length > 0) {
                int rowIndex = rowDataEntities[0].getRowIndex();
                planentity.selectCard(rowIndex);
                planentity.selectRowsChanged(Collections.singletonList(rowIndex), null);
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        if (e.getEntryProp().getName().equals("planentity")) {
            // The index passed is the deleted row's own, which now refers to the row that moved
            // into that position.
            resetPlanName(e.getRowIndexs()[0]);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // For selectrisk, the current plan's risk rows are replaced with the picked risks, one new
        // row each, as children of the selected plan row. A null return leaves the list untouched,
        // and nothing changes when no plan is selected. Other action ids, including the entity ids
        // set by openBill, are ignored.
        Object returnData = evt.getReturnData();
        if ("selectrisk".equals(evt.getActionId())) {
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
            if (listSelectedRows != null) {
                EntryGrid planentity = this.getControl("planentity");
                int[] rows = planentity.getSelectRows();
                if (rows != null && rows.length > 0) {
                    int row = rows[0];
                    this.getModel().deleteEntryData("riskentity");
                    for (ListSelectedRow selectedRow : listSelectedRows) {
                        int index = this.getModel().createNewEntryRow("riskentity");
                        this.getModel().setValue("riskid", selectedRow.getPrimaryKeyValue(), index, row);
                    }
                    this.getView().updateView("riskentity");
                }
            }
        }
    }
    /**
     * On Save, an org whose status is "0" blocks the save, and zero plans pass. Then each plan
     * must have a non-empty name that no earlier plan uses, at least one shared org or attribute
     * in its first sub-entry, and at least one risk. The first failure shows a tip, cancels and
     * stops. Example: names A, B, A fail on the third row with a duplicate "A".
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
            if (EmptyCheckUtils.isNotEmpty(org)) {
                String status = OrgUtils.getOrgStatusById(org.getString("id"));
                if (StringUtil.equals("0", status)) {
                    String errMsg = String.format(ResManager.loadKDString("%s尚未启用", "SharingRiskPlanPlugin_11",
                            "taxc-tctrc-formplugin", new Object[0]), org.getString("name"));
                    this.getView().showTipNotification(errMsg);
                    args.setCancel(true);
                    return;
                }
            }

            int planCount = this.getModel().getEntryRowCount("planentity");
            if (planCount == 0) {
                return;
            }
            DynamicObjectCollection planentity = this.getModel().getEntryEntity("planentity");
            List<String> planNames = new ArrayList<>(10);
            for (int row = 0; row < planentity.size(); row++) {
                // Moving the current row along with the loop leaves the failing plan as the
                // current one when validation stops.
                this.getModel().setEntryCurrentRowIndex("planentity", row);
                String planName = planentity.get(row).getString("name");
                if (EmptyCheckUtils.isEmpty(planName)) {
                    String errMsg = String.format(ResManager.loadKDString("第%s个方案名称为空，请修改。", "SharingRiskPlanPlugin_7", "taxc-tctrc-formplugin", new Object[0]), row + 1);
                    this.getView().showTipNotification(errMsg);
                    args.setCancel(true);
                    return;
                }
                if (planNames.contains(planName)) {
                    String errMsg = String.format(ResManager.loadKDString("方案名称“%s”存在重复，请修改。", "SharingRiskPlanPlugin_8", "taxc-tctrc-formplugin", new Object[0]), planName);
                    this.getView().showTipNotification(errMsg);
                    args.setCancel(true);
                    return;
                }
                planNames.add(planName);

                DynamicObjectCollection subentryentity = planentity.get(row)
                    .getDynamicObjectCollection("subentryentity");
                // Only the first sub-entry row is checked, and it passes when either of its two
                // collections holds anything.
                if (null == subentryentity || 0 == subentryentity.size()
                    || (subentryentity.get(0)
                        .getDynamicObjectCollection("mulsharingorg")
                        .size() == 0
                        && subentryentity.get(0)
                            .getDynamicObjectCollection("mulsharingorgattr").size() == 0)) {
                    String errMsg = String.format(
                        ResManager.loadKDString("方案“%s”配置有误，共享税务组织和共享组织属性都为空，请至少选择一个共享税务组织或者共享组织属性。",
                            "SharingRiskPlanPlugin_9", "taxc-tctrc-formplugin", new Object[0]),
                        planName);
                    this.getView().showTipNotification(errMsg);
                    args.setCancel(true);
                    return;
                }
                DynamicObjectCollection riskentity = planentity.get(row)
                    .getDynamicObjectCollection("riskentity");
                if (null == riskentity || 0 == riskentity.size()) {
                    String errMsg = String.format(
                        ResManager.loadKDString("方案“%s”配置有误，风险列表为空，请至少选择一条风险。",
                            "SharingRiskPlanPlugin_4", "taxc-tctrc-formplugin", new Object[0]),
                        planName);
                    this.getView().showTipNotification(errMsg);
                    args.setCancel(true);
                    return;
                }
            }
        } else if (args.getSource() instanceof Refresh) {
            // Marks a refresh in progress so propertyChanged skips copying planname into card
            // names until afterDoOperation clears the flag.
            this.getPageCache().put("refresh", "true");
        }

    }

    /**
     * Sets the bill status on the view and mirrors it in the page cache as "edit" for EDIT and
     * "view" for every other status.
     */
    private void setStatus(BillOperationStatus status) {
        ((IBillView)this.getView()).setBillStatus(status);
        if (BillOperationStatus.EDIT == status) {
            this.getPageCache().put("status", "edit");
        } else {
            this.getPageCache().put("status", "view");
        }

    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes answer to the "close" callback switches the bill to view mode and then clicks
        // button_addplan, which runs the beforeClick check.
        if ("close".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.setStatus(BillOperationStatus.VIEW);
            Button button = this.getView().getControl("button_addplan");
            button.click();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Switching off the unsaved-change check lets propertyChanged close this view after
        // opening another bill without a confirmation prompt.
        e.setCheckDataChange(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // selectrisk opens the risk picker only when a plan card is selected. A successful save
        // loads the first saved id and submits RiskSharingDoCalTask asynchronously, so the save
        // returns without waiting for it. The view is then refreshed and the cached card
        // re-selected. A refresh clears the refresh flag. Visibility is recalculated after every
        // operation, edit included.
        if (args.getOperateKey().equals("selectrisk")) {
            if (this.checkPlanNotSelected()) {
                return;
            }
            this.showRiskSelect();
        } else if (!args.getOperateKey().equals("edit")) {
            if (args.getOperateKey().equals("save") && args.getOperationResult().isSuccess()) {
                Object pkId = args.getOperationResult().getSuccessPkIds().get(0);
                DynamicObject riskSharing = BusinessDataServiceHelper.loadSingle(pkId, RISK_ASSIGN_ENTITY);
                logger.info("开始保存到运行清单去");
                ThreadPoolsService.getInstance().submitAsync(new RiskSharingDoCalTask(riskSharing));
                this.getView().updateView();
                setPlanCardRow();
            } else if (args.getOperateKey().equals("refresh") && "true".equals(this.getPageCache().get("refresh"))) {
                this.getPageCache().put("refresh", "false");
            }
        }
        this.setVisible();

    }

    /**
     * Opens the enabled risks, those with enable "1", in a tree-list multi-select picker,
     * pre-selected with the current plan's risks by id, name and number. The result returns
     * through closedCallBack under the action id selectrisk.
     */
    private void showRiskSelect() {
        ListShowParameter parameter = ShowFormHelper.createShowListForm("tctrc_risk_definition", true, 2);
        DynamicObjectCollection riskentity = this.getModel().getEntryEntity("riskentity");
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        for (DynamicObject entity : riskentity) {
            ListSelectedRow row = new ListSelectedRow();
            DynamicObject risk = entity.getDynamicObject("riskid");
            row.setName(risk.getString("name"));
            row.setNumber(risk.getString("number"));
            row.setPrimaryKeyValue(risk.get("id"));
            listSelectedRowCollection.add(row);
        }
        parameter.setFormId("bos_treelistf7");
        parameter.setListSelectedRowCollection(listSelectedRowCollection);
        parameter.getListFilterParameter().setFilter(new QFilter("enable", "=", "1"));
        parameter.setCloseCallBack(new CloseCallBack(this, "selectrisk"));
        this.getView().showForm(parameter);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Risk type "1", "2" and "3" open the number-check, sampling and element-verify bills; any
        // other type does nothing.
        if (evt.getFieldName().equals("risknumber")) {
            int rowIndex = evt.getRowIndex();
            DynamicObject risk = (DynamicObject) this.getModel().getValue("riskid", rowIndex);
            Object pkValue = risk.getPkValue();
            String risktype = risk.getString("risktype");
            if ("1".equals(risktype)) {
                this.openBill(pkValue, "tctrc_risk_number");
            } else if ("2".equals(risktype)) {
                this.openBill(pkValue, "tctrc_risk_sampling");
            } else if ("3".equals(risktype)) {
                this.openBill(pkValue, "tctrc_element_verify");
            }
        }

    }

    /**
     * A null id opens an add-new bill. Otherwise the record opens in view mode with a page id
     * built from its id and the entity, so the same record always gets the same page id. The close
     * callback uses the entity as its id, which closedCallBack does not act on.
     */
    private void openBill(Object pkValue, String entity) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(entity);
        if (pkValue == null) {
            parameter.setBillStatus(BillOperationStatus.ADDNEW);
        } else {
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setBillStatus(BillOperationStatus.VIEW);
            parameter.setPageId(pkValue + "#" + entity);
            parameter.setPkId(pkValue);
        }
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        CloseCallBack closeCallBack = new CloseCallBack(this, entity);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }


}
