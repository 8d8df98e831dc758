// Stand-in for the host platform's view of an open form, bill or list.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    IFormView getParentView();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    OperationResult invokeOperation(String operationKey);

    void updateView();

    void updateView(String key);

    void setEnable(Boolean enable, String... keys);

    void showTipNotification(String message);

    void showSuccessNotification(String message);
}
