/*
 * Backs a risk definition form: it wires click, toolbar and F7 listeners, fills defaults for the
 * creating organization and applicable tax types when new data is created, and rebuilds field
 * visibility and combo items after binding and on property changes. The label and variable pickers
 * open as modal child forms. Their close callbacks write results back into the label entry, or
 * append to the explanation text of the focused risk-level row. Save is gated in beforeDoOperation
 * by checks run in a fixed order. Only when every check passes is the focused risk-level row
 * copied into the header risk level and suggestion.
 */
package kd.taxc.tctrc.formplugin.definition;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.element.TimeDeviatedEnum;
import kd.taxc.tctrc.common.helper.OrgServiceHelper;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.StringUtil;
import kd.taxc.tctrc.formplugin.service.RiskScoreService;

//风险清单基类
public class AbstractRiskDefPlugin extends AbstractFormPlugin {

    /**
     * Used both as the form id of the variable picker and as the action id of its close callback.
     * closedCallBack in this class only handles the label window, so this window's result reaches
     * showVariableSuggestion only if an override passes the event on.
     */
    public static final String VARIABLE_WINDOW = "tctrc_variable_window";
    /**
     * Ids of the two listbox items built in initListBox. switchListBox shows flexhigh for
     * HIGH_RISK and flexlow for any other key, including LOW_RISK and null.
     */
    public static final String HIGH_RISK = "0";
    public static final String LOW_RISK = "1";
    private static final String LISTBOX_AP = "listboxap";

    @Override
    public void registerListener(EventObject e) {
        // click acts on the three add-label keys and addvariable. variableflex and constant are
        // registered here but click does nothing for them.
        addClickListeners("flex_addlabel", "vector_addlabel", "label_addlabel", "variableflex", "addvariable", "constant");
        addItemClickListeners("advcontoolbarap");
        BasedataEdit org = getView().getControl("createorg");
        // Every F7 lookup on createorg is delegated to OrgServiceHelper before the selection list
        // opens.
        org.addBeforeF7SelectListener(this::orgAddBeforeF7SelectListener);
    }

    public void orgAddBeforeF7SelectListener(final BeforeF7SelectEvent event) {
        OrgServiceHelper.orgAddBeforeF7SelectListener(event);
    }

    /**
     * The itemKey becomes the close-callback action id, which lets closedCallBack tell which child
     * form closed. A null customParams leaves the parameter's own defaults in place.
     */
    public void showForm(String itemKey, String formId, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(formId);
        parameter.setCloseCallBack(new CloseCallBack(this, itemKey));
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        this.getView().showForm(parameter);
    }

    public void switchListBox(String key) {
        if (HIGH_RISK.equals(key)) {    //高于对标值
            getView().setVisible(Boolean.TRUE, "flexhigh");
            getView().setVisible(Boolean.FALSE, "flexlow");
        } else {    //低于对标值
            getView().setVisible(Boolean.FALSE, "flexhigh");
            getView().setVisible(Boolean.TRUE, "flexlow");
        }
    }

    /**
     * 初始化listbox
     */
    public void initListBox() {
        // The two items are appended to whatever the listbox already holds. Their ids match
        // HIGH_RISK and LOW_RISK so switchListBox can map a selection back to a panel.
        Listbox listbox = this.getControl(LISTBOX_AP);
        List<ListboxItem> list = new ArrayList<>();

        ListboxItem highItem = new ListboxItem();
        highItem.setId(HIGH_RISK);
        highItem.setContent(ResManager.loadKDString("高于对标值", "AbstractRiskDefPlugin_0", "taxc-tctrc-formplugin", new Object[0]));

        ListboxItem lowItem = new ListboxItem();
        lowItem.setId(LOW_RISK);
        lowItem.setContent(ResManager.loadKDString("低于对标值", "AbstractRiskDefPlugin_1", "taxc-tctrc-formplugin", new Object[0]));

        list.add(highItem);
        list.add(lowItem);
        listbox.addItems(list);
    }

    // 数据层
    @Override
    public void afterCreateNewData(EventObject e) {
        //税种默认值为全部
        setTaxTypeMulValue();
        // Runs after the tax-type default. Both setters only fill missing values, so the form's
        // own data is kept.
        setCreateOrgValue();
    }

    /**
     * Prefers the organization already on the model and falls back to the request's organization.
     * Either id then goes through setOrg, which may replace it.
     */
    public void setCreateOrgValue() {
        Object orgValue = this.getModel().getValue("createorg");
        if (orgValue == null) {  //未设置时取当前请求的组织
            Long unitOrgId = RequestContext.get().getOrgId();
            setOrg(unitOrgId);
        } else {
            DynamicObject org = (DynamicObject) orgValue;
            setOrg(org.getLong("id"));
        }
    }

    /**
     * Example: enabled ids [10, 20] and a requested 30 set createorg to 10, the first enabled id.
     * When the enabled list is empty and the id is not in it, neither the model nor the page cache
     * is touched.
     */
    private void setOrg(Long unitOrgId) {
        List<Long> enabledOrgIds = OrgServiceHelper.getAllOrgEnable();
        //组织可用时赋值给“创建组织”，否则默认取可用组织中的第一个
        if (enabledOrgIds.contains(unitOrgId)) {
            this.getModel().setValue("createorg", unitOrgId);
            // The page cache keeps the chosen id as a string, next to the model value.
            this.getPageCache().put("createorg", unitOrgId.toString());
        } else {
            if (!CollectionUtils.isEmpty(enabledOrgIds)) {
                this.getModel().setValue("createorg", enabledOrgIds.get(0));
                this.getPageCache().put("createorg", enabledOrgIds.get(0).toString());
            }
        }
    }

    /**
     * 设置“适用税种“默认值
     */
    public void setTaxTypeMulValue() {
        // The default is written only when the field is empty, so copied or previously saved
        // selections survive. The default entry is the bd_taxcategory record loaded by primary key
        // "1".
        DynamicObjectCollection taxtypemul = (DynamicObjectCollection) this.getModel().getValue("taxtypemul");
        if (CollectionUtils.isEmpty(taxtypemul)) {
            DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
            DynamicObject taxCategory = BusinessDataServiceHelper.loadSingle("1", "bd_taxcategory");
            dynamicObjectCollection.add(taxCategory);
            this.getModel().setValue("taxtypemul", dynamicObjectCollection);
        }
    }

    @Override
    public void click(EventObject evt) {
        // The three add-label buttons share one handler, and addvariable opens the same window as
        // the addvariable toolbar operation.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("vector_addlabel".equals(key) || "label_addlabel".equals(key) || "flex_addlabel".equals(key)) {
            showLabelSelect();
        }
        if ("addvariable".equals(key)) {
            // The current number is passed as-is and may still be null on an unsaved record.
            String riskNumber = (String) this.getModel().getValue("number");
            openVariableWindow(riskNumber);
        }
    }

    /**
     * A Donothing operation keyed addvariable opens the variable window without cancelling the
     * operation. For Save, the checks run in order and the first failure cancels and returns, so
     * later checks and setRiskExplainByEntry run only after the earlier ones pass.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof Donothing && "addvariable".equals(((Donothing) args.getSource()).getOperateKey())) {
            String riskNumber = (String) this.getModel().getValue("number");
            openVariableWindow(riskNumber);
        } else if (args.getSource() instanceof Save) {
            //校验：勾选显示申报表时，申报表类型不能为空
            if ((boolean) getModel().getValue("issbshow") && EmptyCheckUtils.isEmpty(getModel().getValue("sbbtype"))) {
                // The declaration-table type is only required when issbshow is true, matching the
                // must-input flag set in afterBindData and propertyChanged.
                this.getView().showTipNotification(ResManager.loadKDString("请选择“申报表类型”。", "AbstractRiskDefPlugin_9", "taxc-tctrc-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            //检查编号是否为空或者重复
            if (checkUk("number",
                    ResManager.loadKDString("编号不能为空", "RiskNumberEdit_31", "taxc-tctrc-formplugin", new Object[0]),
                    ResManager.loadKDString("编号不能重复。", "RiskNumberEdit_32", "taxc-tctrc-formplugin", new Object[0]), args)) {
                // checkUk has already shown the message and cancelled. Cancelling again here just
                // keeps the return path explicit.
                args.setCancel(true);
                return;
            }
            //检查名称是否为空或者重复
            if (checkUk("name",
                    ResManager.loadKDString("名称不能为空", "RiskNumberEdit_33", "taxc-tctrc-formplugin", new Object[0]),
                    ResManager.loadKDString("名称不能重复", "RiskNumberEdit_34", "taxc-tctrc-formplugin", new Object[0]), args)) {
                args.setCancel(true);
                return;
            }
            // This runs last, so the header risk level and suggestion change only on a save that
            // passed every check.
            setRiskExplainByEntry();
        }
    }

    /**
     * Opens a fixed-size 1230×690 modal whose parent page is this view. It always sends isvariable
     * false and row 0, plus the current caltype, alongside the risk number.
     */
    public void openVariableWindow(String riskNumber) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(VARIABLE_WINDOW);
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss sc = new StyleCss();
        sc.setWidth("1230px");
        sc.setHeight("690px");
        showParameter.getOpenStyle().setInlineStyleCss(sc);
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("riskNumber", riskNumber);
        customParams.put("isvariable", Boolean.FALSE);
        customParams.put("row", 0);
        customParams.put("caltype", this.getModel().getValue("caltype"));
        showParameter.setCustomParams(customParams);
        CloseCallBack closeCallBack = new CloseCallBack(this, VARIABLE_WINDOW);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Example: focused row 2 holding a level with id 123 and explain "X" sets risklevel to "123"
     * and suggestion to "X". A row with no level writes an empty string into risklevel.
     */
    public void setRiskExplainByEntry() {
        int row = this.getModel().getEntryCurrentRowIndex("risklevelentryentity");
        DynamicObject risklevel = (DynamicObject) this.getModel().getValue("rlevel", row);
        String rlevelid = risklevel == null ? "" : risklevel.getString("id");
        String explain = (String) this.getModel().getValue("explain", row);
        this.getModel().setValue("risklevel", rlevelid);
        this.getModel().setValue("suggestion", explain);
    }

    /**
     * 变量风险等级赋值
     */
    public void showVariableSuggestion(ClosedCallBackEvent evt) {
        // The return data is a map. A null map means the window closed without a choice and leaves
        // explain untouched.
        Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
        if (returnData == null) {
            return;
        }
        String variableName = (String) returnData.get("variablenumber");
        int row = this.getModel().getEntryCurrentRowIndex("risklevelentryentity");
        String explain = (String) this.getModel().getValue("explain", row);
        boolean isVariable = StringUtils.isNotEmpty(variableName);
        if (isVariable) {
            // Example: explain "Rate exceeds " with variablenumber "v1" becomes "Rate exceeds
            // ${v1}". With an empty variable number the text is written back unchanged.
            explain = explain + "${" + variableName + "}";
        }
        this.getModel().setValue("explain", explain, row);
    }

    private void showLabelSelect() {
        // Opens the label list in lookup mode with multi-select, listing only labels whose enable
        // field is "1".
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("tctb_label_window");
        showParameter.setBillFormId("tctb_label_group");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setMultiSelect(true);
        showParameter.setShowTitle(false);
        showParameter.setLookUp(true);
        showParameter.getListFilterParameter().setFilter(new QFilter("enable", "=", "1"));

        DynamicObjectCollection labelentity = this.getModel().getEntryEntity("labelentity");
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        // Labels already in labelentity are pre-selected. Rows without a labelid are skipped, so
        // the picker only sees real labels.
        for (DynamicObject entity : labelentity) {
            ListSelectedRow row = new ListSelectedRow();
            // 加载标签
            DynamicObject label = entity.getDynamicObject("labelid");
            if (null != label) {
                row.setName(label.getString("name"));
                row.setNumber(label.getString("number"));
                row.setPrimaryKeyValue(label.get("id"));
                listSelectedRowCollection.add(row);
            }
        }
        StyleCss sc = new StyleCss();
        sc.setHeight("610px");
        sc.setWidth("960px");
        showParameter.getOpenStyle().setInlineStyleCss(sc);
        showParameter.setListSelectedRowCollection(listSelectedRowCollection);
        // This action id must match the check in closedCallBack, or the chosen labels are dropped.
        CloseCallBack closeCallBack = new CloseCallBack(this, "tctb_label_window");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // A null return (closed without confirming) keeps the entry as is. Otherwise the entry is
        // cleared and rebuilt in selection order, so deselected labels disappear and an empty
        // selection leaves no rows.
        if ("tctb_label_window".equals(evt.getActionId())) {
            ListSelectedRowCollection labels = (ListSelectedRowCollection) evt.getReturnData();
            if (labels != null) {
                this.getModel().deleteEntryData("labelentity");
                int index;
                for (ListSelectedRow selectedRow : labels) {
                    index = this.getModel().createNewEntryRow("labelentity");
                    this.getModel().setValue("labelid", selectedRow.getPrimaryKeyValue(), index);
                }
            }
        }
    }

    //视图层
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // A copied record is reset to non-preset ("0"). Only on the tctrc_risk_number form is
        // hasselectele flagged in the page cache.
        if (EmptyCheckUtils.isNotEmpty(customParams) && StringUtils.equals("copy", (String) customParams.get("risksource"))) {
            this.getModel().setValue("preset", "0");
            if (StringUtils.equals("tctrc_risk_number", parameter.getFormId())) {
                this.getPageCache().put("hasselectele", "1");
            }
        }
        String preset = (String) getModel().getValue("preset");
        // Preset records ("1") have the save button disabled.
        if (StringUtil.equals("1", preset)) {
            this.getView().setEnable(false, "bar_save");
        }
        //风险范围控制显示/隐藏
        setVisibleRisk(getModel().getValue("caltype"));
        // Passes the stored deviatedcount so a reopened record keeps its value, whereas a caltype
        // change in propertyChanged resets it to "0".
        initDeviated(String.valueOf(getModel().getValue("caltype")), String.valueOf(getModel().getValue("deviatedcount")));
        MulBasedataEdit mulBasedataEdit = this.getControl("sbbtype");
        mulBasedataEdit.setMustInput((boolean) getModel().getValue("issbshow"));
    }

    /**
     * 视图属性变更
     *
     * @param e 属性变更事件参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // A new caltype rebuilds the month options and the deviated-count options, and resets
        // deviatedcount to "0" because the old count may fall outside the new range.
        if (propertyName.equals("caltype"))  //控制范围
        {
            Object newValue = e.getChangeSet()[0].getNewValue();
            setVisibleRisk(newValue);
            String newVal = String.valueOf(e.getChangeSet()[0].getNewValue());
            initDeviated(newVal, "0");
        } else if ("taxtypemul".equals(propertyName)) {
            dealTaxTypeMul(e);
        } else if ("issbshow".equals(propertyName)) {
            Boolean newVal = (Boolean)e.getChangeSet()[0].getNewValue();
            MulBasedataEdit mulBasedataEdit = this.getControl("sbbtype");
            mulBasedataEdit.setMustInput(newVal);
        }
        /**
         * 预警等级变更时带出默认分值
         */
        if ("rlevel".equals(propertyName)) {
            int currentIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObject level = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (level != null) {
                String defaultscore = RiskScoreService.getDefaultScoreByLevelId(level.getLong("id"));
                this.getModel().setValue("riskscore", defaultscore, currentIndex);
            } else {
                // Clearing the level also clears that row's score.
                this.getModel().setValue("riskscore", null, currentIndex);
            }
        }
    }

    /**
     * The options run from 0 to n−1, where n is the count from the enum, so n = 3 gives "0", "1",
     * "2". An unknown type returns early, leaving the combo items and the value unchanged.
     */
    protected void initDeviated(String newVal, String deviatedcount) {
        TimeDeviatedEnum timeDeviatedEnum = TimeDeviatedEnum.getEnumByDeviatedType(newVal);
        if (EmptyCheckUtils.isEmpty(timeDeviatedEnum)) {
            return;
        }
        Integer comboValCount = timeDeviatedEnum.getComboValCount();
        List<ComboItem> comboItems = new ArrayList<>(comboValCount);
        ComboItem item;
        for (int i = 0; i < comboValCount; i++) {
            //加载风险范围项
            item = new ComboItem(new LocaleString(String.valueOf(i)), String.valueOf(i));
            comboItems.add(item);
        }
        ComboEdit comboEdit = this.getControl("deviatedcount");
        comboEdit.setComboItems(comboItems);
        this.getModel().setValue("deviatedcount", deviatedcount);
    }

    /**
     * 清空引用了变量的说明。
     */
    protected void clearVarable() {
        // Clears explain on every row whose text contains both "${" and "}", that is, text that
        // references a variable. The index is kept by hand because the for-each loop gives none.
        DynamicObjectCollection dynamicObjects = this.getView().getModel().getEntryEntity("risklevelentryentity");
        int index = 0;
        for (DynamicObject dynamicObject : dynamicObjects) {
            String remark = String.valueOf(dynamicObject.get("explain"));
            if (EmptyCheckUtils.isNotEmpty(remark) && remark.contains("${") && remark.contains("}")) {
                this.getModel().setValue("explain", null, index);
            }
            index++;
        }
    }

    /**
     * 处理适用税种逻辑
     */
    public void dealTaxTypeMul(PropertyChangedArgs e) {

    }

    /**
     * 风险范围控制切换显示/隐藏
     *
     * @param key 风险范围
     */
    public void setVisibleRisk(Object key) {
        //风险模型是否已存在
        Object id = getModel().getValue("id");
        // An empty id or 0 means the record has not been saved. Only then is month defaulted to
        // "1", so saved records keep their stored month.
        boolean isExist = !(EmptyCheckUtils.isEmpty(id) || (0L == Long.parseLong(String.valueOf(id))));
        // The month type hides the month field and the season type offers months 1–3. Every other
        // caltype, including null, gets the six-month list.
        if (TimeDeviatedEnum.TIME_DEVIATION_MONTH.getDeviatedType().equals(key)) {
            //月度
            this.getView().setVisible(false, "month");
        } else if (TimeDeviatedEnum.TIME_DEVIATION_SEASON.getDeviatedType().equals(key)) {
            //季度
            this.getView().setVisible(true, "month");
            ComboEdit comboEdit = this.getControl("month");
            ArrayList<ComboItem> items = new ArrayList<>();
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("第一个月", "AbstractRiskDefPlugin_3", "taxc-tctrc-formplugin", new Object[0])), "1"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("第二个月", "AbstractRiskDefPlugin_4", "taxc-tctrc-formplugin", new Object[0])), "2"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("第三个月", "AbstractRiskDefPlugin_5", "taxc-tctrc-formplugin", new Object[0])), "3"));
            if (!isExist) {
                getModel().setValue("month", "1");
            }
            comboEdit.setComboItems(items);
        } else {
            //半年度
            this.getView().setVisible(true, "month");
            ComboEdit comboEdit = this.getControl("month");
            ArrayList<ComboItem> items = new ArrayList<>();
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("第一个月", "AbstractRiskDefPlugin_3", "taxc-tctrc-formplugin", new Object[0])), "1"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("第二个月", "AbstractRiskDefPlugin_4", "taxc-tctrc-formplugin", new Object[0])), "2"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("第三个月", "AbstractRiskDefPlugin_5", "taxc-tctrc-formplugin", new Object[0])), "3"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("第四个月", "AbstractRiskDefPlugin_6", "taxc-tctrc-formplugin", new Object[0])), "4"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("第五个月", "AbstractRiskDefPlugin_7", "taxc-tctrc-formplugin", new Object[0])), "5"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("第六个月", "AbstractRiskDefPlugin_8", "taxc-tctrc-formplugin", new Object[0])), "6"));
            if (!isExist) {
                getModel().setValue("month", "1");
            }
            comboEdit.setComboItems(items);
        }
    }

    /**
     * 校验name,number唯一性
     */
    protected boolean checkUk(String key, String notNullErrorMsg, String notRepeateErrorMsg, BeforeDoOperationEventArgs args) {
        // Returns true when save must stop, after showing the message and cancelling args itself.
        // An empty value fails with the not-null message before any query runs.
        Object value = this.getView().getModel().getValue(key);
        if (EmptyCheckUtils.isEmpty(value)) {
            this.getView().showTipNotification(notNullErrorMsg);
            args.setCancel(true);
            return true;
        }
        QFilter qFilter = new QFilter(key, "=", value);
        // name is a multilingual value, so it is compared through its current-locale text rather
        // than the raw object.
        if(key.equalsIgnoreCase("name")){
            qFilter=new QFilter(key, "=", ((OrmLocaleValue)value).getLocaleValue());
        }
        if (EmptyCheckUtils.isNotEmpty(getModel().getValue("id"))
                && !"0".equals(String.valueOf(getModel().getValue("id")))) {
            qFilter.and(new QFilter("id", "!=", getModel().getValue("id")));
        }
        // Uniqueness is always checked against tctrc_risk_number, whatever form this plugin is
        // attached to.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tctrc_risk_number", "id", new QFilter[]{qFilter});
        if (EmptyCheckUtils.isNotEmpty(dynamicObjects)) {
            this.getView().showTipNotification(notRepeateErrorMsg);
            args.setCancel(true);
            return true;
        }
        return false;
    }
}
