package kd.taxc.tctrc.formplugin.run;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ListboxItem;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.common.enums.DealStatusEnum;

/**
 * Base of the handling dialogs, opened from a result view with the parameter "resultid". The
 * subclass fills the listbox (initListBox) and registers the clicks; this class keeps the
 * suggestion entry of the item selected in the listbox (page cache "selectedlistboxid") and, on ok,
 * writes one handling record (tctrc_handle_entity) for the result, marks the result handled,
 * returns {"submited": true} to the opener and closes.
 */
public abstract class AbstractHandleDialogPlugin extends AbstractFormPlugin {

    protected static final String SELECTED_LISTBOX_ID = "selectedlistboxid";

    private static final String ENTRY = "entryentity";

    private static final String SUGGESTION = "suggestion";

    private static final String RISK_RESULT = "tctrc_risk_run_result";

    private static final String HANDLE_ENTITY = "tctrc_handle_entity";

    /**
     * 处理类型：打开时选中的列表项
     */
    protected abstract String getHandleType();

    /**
     * 初始化列表框
     */
    protected abstract List<ListboxItem> initListBox(IFormView view);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The listbox is filled before the entry is built for the selected item.
        initListBox(this.getView());
        refreshEntity();
    }

    /**
     * Refills the suggestion entry with the guidance of the result's risk for the selected item:
     * "normal" takes guideentity21 (handledesc21), any other item guideentity2 (handledesc2), the
     * same split the health check uses for results below and above the benchmark.
     */
    protected void refreshEntity() {
        // The entry is cleared before the early return, so a missing result or risk leaves the
        // entry empty rather than showing the previous item's guidance.
        this.getModel().deleteEntryData(ENTRY);
        DynamicObject result = loadResult();
        DynamicObject risk = result == null ? null : result.getDynamicObject("risk");
        if (risk == null) {
            return;
        }
        boolean normal = "normal".equals(getSelectedItem());
        DynamicObjectCollection guides = risk.getDynamicObjectCollection(normal ? "guideentity21" : "guideentity2");
        for (DynamicObject guide : guides) {
            String desc = guide.getString(normal ? "handledesc21" : "handledesc2");
            if (StringUtils.isNotEmpty(desc)) {
                int row = this.getModel().createNewEntryRow(ENTRY);
                this.getModel().setValue(SUGGESTION, desc, row);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        handle(((Control) evt.getSource()).getKey());
    }

    /**
     * The entry's toolbar items act as the buttons of the same key.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        handle(evt.getItemKey());
    }

    private void handle(String key) {
        if ("btnok".equals(key)) {
            submit();
        } else if ("suggestbutton".equals(key)) {
            // 新增一行处理建议
            this.getModel().createNewEntryRow(ENTRY);
        } else if ("delete".equals(key)) {
            deleteSuggestions();
        } else if (key.startsWith("vectorap")) {
            // The panel toggles come in pairs: vectorapNN folds panel contentpanelNN and shows
            // vectorap_lNN, which unfolds it again.
            boolean fold = !key.startsWith("vectorap_l");
            // The vectorap_l check decides the prefix length, because "vectorap_l" also starts
            // with "vectorap"; "vectorap03" and "vectorap_l03" both give "03".
            String no = key.substring(fold ? "vectorap".length() : "vectorap_l".length());
            this.getView().setVisible(!fold, "contentpanel" + no, "vectorap" + no);
            this.getView().setVisible(fold, "vectorap_l" + no);
        }
    }

    private void deleteSuggestions() {
        int[] rows = ((EntryGrid) this.getControl(ENTRY)).getSelectRows();
        if (rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的处理建议。", "AbstractHandleDialogPlugin_0", "taxc-tctrc-formplugin", new Object[0]));
            return;
        }
        // From the last row up, so the indexes of the rows still to delete stay valid.
        for (int i = rows.length - 1; i >= 0; i--) {
            this.getModel().deleteEntryRow(ENTRY, rows[i]);
        }
    }

    /**
     * Writes the handling record with the non-empty suggestions (result "2" for the normal item,
     * "3" for any other), sets the result to handled and returns "submited" to the opener.
     */
    private void submit() {
        DynamicObject result = loadResult();
        if (result == null) {
            this.getView().showTipNotification(ResManager.loadKDString("风险结果不存在。", "AbstractHandleDialogPlugin_1", "taxc-tctrc-formplugin", new Object[0]));
            return;
        }
        DynamicObject handle = BusinessDataServiceHelper.newDynamicObject(HANDLE_ENTITY);
        DynamicObjectCollection suggestions = handle.getDynamicObjectCollection(ENTRY);
        for (DynamicObject row : this.getModel().getEntryEntity(ENTRY)) {
            if (StringUtils.isNotEmpty(row.getString(SUGGESTION))) {
                suggestions.addNew().set(SUGGESTION, row.getString(SUGGESTION));
            }
        }
        // Rows with blank suggestions were skipped above, so an entry holding only blank rows is
        // rejected like an empty one.
        if (suggestions.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写处理建议。", "AbstractHandleDialogPlugin_2", "taxc-tctrc-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        handle.set("handler", RequestContext.get().getCurrUserId());
        handle.set("time", new Date());
        handle.set("type", "sdjs");
        // This uses the same selection as refreshEntity, so the stored result code matches the
        // guidance that was offered.
        handle.set("result", "normal".equals(getSelectedItem()) ? "2" : "3");
        handle.set("resultid", customParams.get("resultid"));
        // The opener's "json" parameter is stored unchanged with the record.
        handle.set("riskresult", customParams.get("json"));
        // The status is set only after every check has passed, so a rejected submit leaves the
        // loaded result untouched.
        result.set("status", DealStatusEnum.DONE.getCode());
        // The handling record and the result's new status are saved in one call, so the result
        // only changes together with the record that explains it.
        SaveServiceHelper.save(new DynamicObject[]{handle, result});

        HashMap<String, Object> returnData = new HashMap<>(1);
        returnData.put("submited", Boolean.TRUE);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    private String getSelectedItem() {
        String selected = this.getPageCache().get(SELECTED_LISTBOX_ID);
        // An empty page cache falls back to getHandleType, so the item chosen on open counts until
        // the listbox stores another selection.
        return StringUtils.isEmpty(selected) ? getHandleType() : selected;
    }

    private DynamicObject loadResult() {
        Object resultId = this.getView().getFormShowParameter().getCustomParams().get("resultid");
        // Without a "resultid" parameter this returns null: refreshEntity then leaves the entry
        // empty and submit shows the missing-result tip.
        return resultId == null ? null : BusinessDataServiceHelper.loadSingle(resultId, RISK_RESULT);
    }
}
