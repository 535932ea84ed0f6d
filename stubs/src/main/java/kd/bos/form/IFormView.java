// Stand-in for the platform's form view (kd.bos): what a plug-in asks of the form it runs in.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    void close();

    void returnDataToParent(Object data);

    void setEnable(boolean enable, String... keys);

    void setEnable(boolean enable, int row, String... keys);

    void setVisible(boolean visible, String... keys);

    void setFormTitle(LocaleString title);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customParam);

    void showErrorNotification(String msg);

    void showForm(FormShowParameter parameter);

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void showTipNotification(String msg);

    void updateView(String key);

    void updateView(String key, int row);
}
