/*
 * Backs the edit form for element-verification risk definitions, where each row of the
 * "entryentity" card entry is one verification element. The add buttons and the edit button open
 * the "tctrc_verify_dialog" modal, and closedCallBack writes the values it returns into a new or
 * existing row. The "riskscore" button opens a scoring dialog for the current row of
 * "risklevelentryentity". Because that callback receives only the score, the row index is kept in
 * the page cache between opening the dialog and its return. After binding, after a save and after
 * "deleteentry", the same three flex panels of the card entry are hidden again.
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

/**
 * 要素核查类型风险编辑界面
 *
 */
public class ElementVerifyEdit extends AbstractRiskDefPlugin implements ListboxClickListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys are the ones click() branches on; any other key only reaches the base class
        // handler.
        this.addClickListeners("addriskflex", "addriskvector", "addrisklabel", "edit","riskscore");
    }

    @Override
    public void listboxClick(ListboxEvent listboxEvent) {
        String key = listboxEvent.getItemId();
        // The clicked item id goes unchanged to the inherited switchListBox.
        this.switchListBox(key);
    }

    @Override
    protected void clearVarable() {
        super.clearVarable();
        // 清除原有的核查要素 配置
        this.getView().getModel().deleteEntryData("entryentity");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 默认隐藏 核查要素 配置
        CardEntry entryentity = this.getControl("entryentity");
        entryentity.setChildVisible(false, 0,
                new String[]{"cardentryflexpanelap2", "cardentryflexpanelap3", "cardentryflexpanelap4"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // All three add buttons take one path: the dialog gets no row data, returns no rowindex,
        // and so the callback appends a new row.
        if (key.equals("addriskflex") || key.equals("addriskvector") || key.equals("addrisklabel")) {
            this.openElementVerifyDialog(false);
        } else if (key.equals("edit")) {
            // With no row selected, edit behaves like add, because openElementVerifyDialog sends
            // row data only for a selection.
            this.openElementVerifyDialog(true);
        }else if("riskscore".equals(key)){
            //打开风险评分弹窗
            int row = this.getModel().getEntryCurrentRowIndex("risklevelentryentity");
            // rlevel is read at the current row of the risk level entry, and a null value stops
            // the score dialog from opening.
            DynamicObject risklevel = (DynamicObject) this.getModel().getValue("rlevel",row);
            if(null == risklevel){
                this.getView().showTipNotification(ResManager.loadKDString("请先填写风险等级。", "ElementVerifyEdit_0", "taxc-tctrc-formplugin", new Object[0]));
                return;
            }
            Map<String, Object> params = new HashMap<>(1);
            params.put("levelId",risklevel.getString("id"));
            // The row is stored as a string because closedCallBack must parse it back to know
            // where the score goes; opening the dialog for another row overwrites it.
            this.getPageCache().put("currentrow",String.valueOf(row));
            // closedCallBack handles the score result under the action id "riskscore", the same
            // value as key here.
            this.showForm(key,"tctrc_risk_score_dialog",params);
        }
    }

    /**
     * 打开要素核查弹窗
     */
    private void openElementVerifyDialog(boolean isEdit) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tctrc_verify_dialog");
        // 如果是编辑，则获取已保存配置进入弹窗编辑
        EntryGrid entryentity = this.getControl("entryentity");
        int[] selectRows = entryentity.getSelectRows();
        Map<String, Object> customParams = new HashMap<String, Object>(5);
        // Only the first selected row is edited. For a selection of rows 2 and 4, rowindex 2 and
        // that row's exist, title and json_tag go to the dialog.
        if (selectRows != null && selectRows.length > 0 && isEdit) {
            int rowIndex = selectRows[0];
            customParams.put("rowindex", rowIndex);
            customParams.put("exist", this.getModel().getValue("exist", rowIndex));
            customParams.put("title", this.getModel().getValue("title", rowIndex));
            customParams.put("json_tag", this.getModel().getValue("json_tag", rowIndex));
        }
        parameter.setCustomParams(customParams);
        StyleCss sc = new StyleCss();
        sc.setHeight("580px");
        sc.setWidth("960px");
        parameter.getOpenStyle().setInlineStyleCss(sc);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id "save" sends the dialog's result to the first branch of closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, "save"));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (evt.getActionId().equals("save")) {
            // A dialog closed without return data leaves the entry unchanged.
            if (evt.getReturnData() != null) {
                Map<String, Object> returnData = (Map) evt.getReturnData();
                int rowindex;
                // A missing rowindex means the dialog was opened for add, so createNewEntryRow
                // supplies the index of the new row.
                if (returnData.get("rowindex") == null) {
                    // 新增
                    rowindex = this.getModel().createNewEntryRow("entryentity");
                } else {
                    // 编辑
                    rowindex = (int) returnData.get("rowindex");
                }
                this.getModel().setValue("exist", returnData.get("exist"), rowindex);
                this.getModel().setValue("title", returnData.get("title"), rowindex);
                this.getModel().setValue("json_tag", returnData.get("json_tag"), rowindex);
                // The returned key "text_tag" is stored in the field "text". The other three keys
                // match their field names.
                this.getModel().setValue("text", returnData.get("text_tag"), rowindex);
                CardEntry entryentity = this.getControl("entryentity");
                entryentity.setChildVisible(false, 0,
                        new String[]{"cardentryflexpanelap2", "cardentryflexpanelap3", "cardentryflexpanelap4"});
            }
        } else if (StringUtils.equals(evt.getActionId(), "tctrc_variable_window")) {
            // Variable window results go to the inherited showVariableSuggestion.
            showVariableSuggestion(evt);
        }else if("riskscore".equals(evt.getActionId())){
            if(evt.getReturnData() != null){
                @SuppressWarnings("unchecked")
                Map<String,String> result = (Map<String, String>) evt.getReturnData();
                String score = result.get("score");
                String currentrow = this.getPageCache().get("currentrow");
                // The row comes from the page cache entry written when the score dialog was
                // opened.
                this.getModel().setValue("riskscore",score,Integer.parseInt(currentrow));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Only "deleteentry" is handled; other operation keys do nothing here, and the base
        // afterDoOperation is not called.
        if (args.getOperateKey().equals("deleteentry")) {
            CardEntry entryentity = this.getControl("entryentity");
            entryentity.setChildVisible(false, 0,
                    new String[]{"cardentryflexpanelap2", "cardentryflexpanelap3", "cardentryflexpanelap4"});
        }
    }
}
