// Replacement for the shared library's view input helper (kd.tmc.fbp): writes values in the model's init mode,
// so that no propertyChanged fires and the bill is not marked changed, then refreshes the field.
package kd.tmc.fbp.common.helper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class TmcViewInputHelper {

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value, int row) {
        setValWithoutDataChanged(model, key, value, row);
        view.updateView(key, row);
    }

    public static void setValWithoutDataChanged(IDataModel model, String key, Object value, int row) {
        model.beginInit();
        try {
            model.setValue(key, value, row);
        } finally {
            model.endInit();
        }
    }
}
