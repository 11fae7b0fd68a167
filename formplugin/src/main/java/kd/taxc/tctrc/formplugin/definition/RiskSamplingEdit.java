/*
 * Form plugin for a risk sampling definition. The add and edit buttons open a modal sampling
 * dialog, and its returned data is written into a row of entryentity, either a new row or the one
 * being edited. The riskscore button opens a score dialog for the current risk level row. It
 * stores that row in the page cache so the score that comes back is written to the same row. After
 * binding, after a dialog save and after deleteentry, three child panels are hidden on row 0 of
 * the card entry.
 */
package kd.taxc.tctrc.formplugin.definition;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;

public class RiskSamplingEdit extends AbstractRiskDefPlugin implements ListboxClickListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("addriskflex", "addriskvector", "addrisklabel", "edit", "riskscore");
    }

    @Override
    public void listboxClick(ListboxEvent listboxEvent) {
        // The clicked item id is handed to the inherited switchListBox.
        String key = listboxEvent.getItemId();
        switchListBox(key);


    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        CardEntry entryentity = this.getControl("entryentity");
        // Only row 0 is affected. The same three panels are hidden again after a dialog save and
        // after deleteentry, so row 0 keeps this layout whenever the entry changes.
        entryentity.setChildVisible(false, 0, new String[]{"cardentryflexpanelap2", "cardentryflexpanelap3", "cardentryflexpanelap4"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // All three add buttons open the same dialog in create mode, and the dialog is not told
        // which button was used.
        if (key.equals("addriskflex") || key.equals("addriskvector") || key.equals("addrisklabel")) { // 抽样
            openSamplingDialog(false);
        } else if (key.equals("edit")) { // 编辑
            openSamplingDialog(true);
        } else if ("riskscore".equals(key)) { // 风险得分
            // The score dialog lists scores for one risk level, so the current level row must
            // already have rlevel filled in.
            int row = getModel().getEntryCurrentRowIndex("risklevelentryentity");
            DynamicObject risklevel = (DynamicObject) getModel().getValue("rlevel", row);
            if (risklevel == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写风险等级。", "RiskSamplingEdit_0", "taxc-tctrc-formplugin", new Object[0]));
                return;
            }
            Map<String, Object> params = new HashMap(1);
            // 当前风险等级主键
            params.put("levelId", risklevel.getString("id"));
            // Kept as a string in the page cache so closedCallBack can write the score back to
            // this row even if the current row moves while the dialog is open.
            this.getPageCache().put("currentrow", String.valueOf(row));
            // The result is handled by the riskscore branch of closedCallBack.
            showForm(key, "tctrc_risk_score_dialog", params);
        }
    }

    private void openSamplingDialog(boolean isEdit) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tctrc_sampling_dialog");
        EntryGrid entryentity = this.getControl("entryentity");
        int[] selectRows = entryentity.getSelectRows();
        Map<String, Object> customParams = new HashMap(4);
        // Row data is sent only in edit mode with a selection, and only the first selected row is
        // used. If edit is clicked with nothing selected, no rowindex is sent, so closedCallBack
        // treats the result as new and appends a row.
        if (selectRows != null && selectRows.length > 0 && isEdit) {
            int rowIndex = selectRows[0];
            customParams.put("rowindex", rowIndex);
            customParams.put("exist", getModel().getValue("exist", rowIndex));
            customParams.put("title", getModel().getValue("title", rowIndex));
            DynamicObject tableid = (DynamicObject) getModel().getValue("tableid", rowIndex);
            customParams.put("tableid", tableid.getString("id"));
            customParams.put("fieldid", getModel().getValue("fieldid", rowIndex));
            customParams.put("json_tag", getModel().getValue("json_tag", rowIndex));
        }
        // The creating org id is sent in both modes whenever it is set.
        DynamicObject org = (DynamicObject) getModel().getValue("createorg");
        if (org != null) {
            customParams.put("org", org.getLong("id"));
        }
        parameter.setCustomParams(customParams);
        StyleCss sc = new StyleCss();
        sc.setHeight("650px");
        sc.setWidth("860px");
        parameter.getOpenStyle().setInlineStyleCss(sc);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id save selects the matching branch in closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, "save"));
        this.getView().showForm(parameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (evt.getActionId().equals("save")) {
            if (evt.getReturnData() != null) {
                Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
                int rowindex;
                // A missing rowindex means create mode and a new row is appended. Otherwise the
                // row sent in by openSamplingDialog is overwritten, for example rowindex 2 updates
                // row 2.
                if (returnData.get("rowindex") == null) {
                    rowindex = getModel().createNewEntryRow("entryentity");
                } else {
                    rowindex = (int) returnData.get("rowindex");
                }
                getModel().setValue("exist", returnData.get("exist"), rowindex);
                getModel().setValue("title", returnData.get("title"), rowindex);
                getModel().setValue("tableid", returnData.get("tableid"), rowindex);
                getModel().setValue("fieldid", returnData.get("fieldid"), rowindex);
                getModel().setValue("fieldname", returnData.get("fieldname"), rowindex);
                getModel().setValue("json_tag", returnData.get("json_tag"), rowindex);
                // The dialog returns this value under text_tag, but it is stored in the field
                // text.
                getModel().setValue("text", returnData.get("text_tag"), rowindex);
                CardEntry entryentity = this.getControl("entryentity");
                entryentity.setChildVisible(false, 0, new String[]{"cardentryflexpanelap2", "cardentryflexpanelap3", "cardentryflexpanelap4"});
            }
        } else if (StringUtils.equals(evt.getActionId(), "tctrc_variable_window")) {
            showVariableSuggestion(evt);
        } else if ("riskscore".equals(evt.getActionId()) && evt.getReturnData() != null) {
            Map<String, String> result = (Map<String, String>) evt.getReturnData();
            String score = result.get("score");
            String currentrow = this.getPageCache().get("currentrow");
            // 更新风险得分
            getModel().setValue("riskscore", score, Integer.parseInt(currentrow));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // 仅处理删除分录
        if (args.getOperateKey().equals("deleteentry")) {
            CardEntry entryentity = this.getControl("entryentity");
            entryentity.setChildVisible(false, 0, new String[]{"cardentryflexpanelap2", "cardentryflexpanelap3", "cardentryflexpanelap4"});
        }
    }
}
