// Stand-in for the host platform's form view, as the plug-ins call it.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    <T extends kd.bos.form.control.Control> T getControl(String key);

    IDataModel getModel();

    IPageCache getPageCache();

    IFormView getParentView();

    String getPageId();

    String getEntityId();

    void showForm(FormShowParameter parameter);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer delay);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void returnDataToParent(Object data);

    void close();

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    <T> T getService(Class<T> type);

    kd.bos.entity.operate.result.OperationResult invokeOperation(String operationKey);

    void sendFormAction(IFormView view);

    void refresh();

    void openUrl(String url);
}
