/*
 * Opens forms and bill lists from a view through FormShowParameter and ListShowParameter, and
 * reads the current view's form ID.
 */
package kd.taxc.tctrc.common.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/**
 * 打开页面
 */
public class PageShowCommon {

    /**
     * 打开页面，关闭时回调插件，回调标识为页面标识
     */
    public static void showForm(ShowType showType, String formId, IFormView view, Map<String, Object> customParams, Object plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setCustomParams(customParams);
        // The close callback's action ID is the form ID, so the plugin's close handler can tell
        // which page closed by comparing the action ID with that form ID.
        parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        view.showForm(parameter);
    }

    /**
     * 在当前页面的容器中打开页面
     */
    public static void showForm(String targetKey, String formId, IFormView view, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // InContainer only works together with the target key of a container on the current page.
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(targetKey);
        parameter.setCustomParams(customParams);
        view.showForm(parameter);
    }

    /**
     * 打开单据列表
     */
    public static void showBillList(ShowType showType, String billFormId, IFormView view, Map<String, Object> customParams) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setCustomParams(customParams);
        // No close callback is registered for lists, so closing a list does not notify the caller.
        view.showForm(parameter);
    }

    /**
     * 页面的元数据标识
     */
    public static String getMetadataNumberByView(IFormView view) {
        // This is the form ID the view was opened with, read from its show parameter.
        return view.getFormShowParameter().getFormId();
    }
}
