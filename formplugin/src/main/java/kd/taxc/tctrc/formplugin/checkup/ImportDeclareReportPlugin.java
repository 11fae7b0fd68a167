/*
 * Builds an entry grid with one row per ImportDeclareReportEnum constant, each row holding the
 * template name, an import link and up to three file name and id pairs read from a JSON string
 * cached in the page under "fileInfoCache". A hyperlink click resolves the enum from the row's
 * typenumber. The upload link opens the enum's import dialog as a modal, passing parameters built
 * from the parent view's org and date range; a file link exports the stored record whose id sits
 * in the paired id field. The dialog's close callback carries the row number as its action id and
 * shows a success tip when the dialog returns "success".
 */
package kd.taxc.tctrc.formplugin.checkup;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.utils.metadata.MetadataUtil;
import kd.taxc.tctrc.business.checkup.ImportDeclareReportEnum;

public class ImportDeclareReportPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    private static final String ENTITY = "entryent";
    /**
     * Insertion order fixes the slot order file_one, file_two, file_three; each display field maps
     * to the field that holds its record id.
     */
    private static final Map<String, String> fileNameAndIdRelation = new LinkedHashMap<>(3);

    static {
        fileNameAndIdRelation.put("file_one", "file_one_id");
        fileNameAndIdRelation.put("file_two", "file_two_id");
        fileNameAndIdRelation.put("file_three", "file_three_id");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        EntryGrid entryGrid = this.getView().getControl(ENTITY);
        // Hyperlink clicks in the grid are handled by hyperLinkClick.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        queryEntityData();
    }

    private void queryEntityData() {

        ImportDeclareReportEnum[] declareReportEnums = ImportDeclareReportEnum.values();
        String fileInfoCache = this.getPageCache().get("fileInfoCache");
        // Existing rows are removed first, so a repeated call rebuilds the grid instead of
        // appending to it.
        this.getModel().deleteEntryData(ENTITY);
        getModel().beginInit();
        for (ImportDeclareReportEnum declareReportEnum : declareReportEnums) {
            int index = this.getModel().createNewEntryRow(ENTITY);
            String number = declareReportEnum.getNumber();
            getModel().setValue("typenumber", declareReportEnum.getNumber(), index);
            getModel().setValue("templatename", declareReportEnum.getName().loadKDString(), index);
            getModel().setValue("upload", ResManager.loadKDString("引入数据", "ImportDeclareReportPlugin_1", "taxc-tctrc-formplugin", new Object[0]), index);
            // The cache is keyed by enum number, and each value maps file names to file ids. For
            // example, an entry {"r.xlsx": 5} under a row's number puts r.xlsx in file_one and 5
            // in file_one_id of that row.
            if (!ObjectUtils.isEmpty(fileInfoCache)) {

                Map<String, JSONObject> resultCache = JSONObject.parseObject(fileInfoCache, HashMap.class);
                JSONObject resultJsonObject = resultCache.get(number);
                if (!ObjectUtils.isEmpty(resultJsonObject)) {
                    List<String> fileNames = new ArrayList<>(fileNameAndIdRelation.keySet());
                    int i = 0;
                    // Entries fill the file slots one each, in the JSON object's iteration order.
                    for (Map.Entry<String, Object> entry : resultJsonObject.entrySet()) {
                        String name = fileNames.get(i++);
                        this.getModel().setValue(name, entry.getKey(), index);
                        this.getModel().setValue(fileNameAndIdRelation.get(name), entry.getValue(), index);
                    }
                }
            }
        }
        getModel().endInit();
        // The grid is refreshed once, after all rows have been filled.
        this.getView().updateView(ENTITY);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int index = hyperLinkClickEvent.getRowIndex();
        String fieldName = hyperLinkClickEvent.getFieldName();
        String typenumber = (String) getModel().getValue("typenumber", index);
        ImportDeclareReportEnum importDeclareReportEnum = ImportDeclareReportEnum.getImportDeclareReportEnumByNumber(typenumber);
        // Clicks on a row whose typenumber matches no enum constant are ignored.
        if (ObjectUtils.isEmpty(importDeclareReportEnum)) {
            return;
        }
        if ("upload".equals(fieldName)) {
            String importDialogNumber = importDeclareReportEnum.getImportDialog();
            showForm(importDialogNumber, importDeclareReportEnum, importDeclareReportEnum.getNumber());
        } else if (fieldName.startsWith("file")) {
            String filename = (String) getModel().getValue(fieldName, index);
            String fileIdkey = fileNameAndIdRelation.get(fieldName);
            Object fileIdValue = getModel().getValue(fileIdkey, index);
            if (!ObjectUtils.isEmpty(fileIdValue)) {
                Long fileid = Long.valueOf(fileIdValue.toString());
                exportFile(fileid, filename, importDeclareReportEnum);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        if (org.apache.commons.lang3.ObjectUtils.isNotEmpty(actionId) && "zcfzb".equalsIgnoreCase(actionId) || "lrb".equalsIgnoreCase(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Only a return value whose text equals "success", ignoring case, shows the tip; any
            // other result shows nothing.
            if (org.apache.commons.lang3.ObjectUtils.isNotEmpty(returnData) && "success".equalsIgnoreCase(returnData.toString())) {
                this.getView().showSuccessNotification(ResManager.loadKDString("引入成功。", "ImportDeclareReportPlugin_0", "taxc-tctrc-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 导出基础数据
     */
    private void exportFile(Long fileid, String filename, ImportDeclareReportEnum importDeclareReportEnum) {
        String table = importDeclareReportEnum.getTable();
        // Loads every field of the single record with the given id from the enum's table, then
        // runs that table's "export" operation on it.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(table, MetadataUtil.getAllFieldString(table), new QFilter[]{new QFilter("id", "=", fileid)});
        OperationServiceHelper.executeOperate("export", table, dynamicObjects, OperateOption.create());
    }

    /**
     * 根据 importDialogNumber 打开表单
     *
     * @param importDialogNumber 要打开表单的标识
     * @param actionId 关闭回调的标识
     */
    private void showForm(String importDialogNumber, ImportDeclareReportEnum importDeclareReportEnum, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(importDialogNumber);
        parameter.setCustomParam("source", "declare");
        // 为打开的界面添加 关闭回调
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        // The dialog is not shown at all without a parent view, because its org and dates are read
        // from the parent's data entity.
        if (org.apache.commons.lang3.ObjectUtils.isEmpty(this.getView().getParentView())) {
            return;
        }

        // The enum builds the dialog parameters from the parent's org id, startdate and enddate.
        // An empty result leaves only the "source" parameter and the callback set.
        Map<String, Object> customParam = importDeclareReportEnum.getCustomParam(
                this.getView().getParentView().getModel().getDataEntity().getLong("org.id"), this.getView().getParentView().getModel().getDataEntity().getDate("startdate"),
                this.getView().getParentView().getModel().getDataEntity().getDate("enddate"));

        if (!ObjectUtils.isEmpty(customParam)) {
            parameter.getCustomParams().putAll(customParam);
        }
        this.getView().showForm(parameter);
    }
}
