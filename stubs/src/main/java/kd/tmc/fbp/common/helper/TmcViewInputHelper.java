// Replacement for the shared library's view input helper (kd.tmc.fbp): writes values in the model's init mode,
// so that no propertyChanged fires and the bill is not marked changed, then refreshes the field; marks fields
// must-input; narrows a combo's items.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

public class TmcViewInputHelper {

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        setValWithoutPropChgEvt(view, model, key, value, -1);
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value, int row) {
        setValWithoutDataChanged(model, key, value, row);
        view.updateView(key, row);
    }

    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        setValWithoutDataChanged(model, key, value, -1);
    }

    public static void setValWithoutDataChanged(IDataModel model, String key, Object value, int row) {
        model.beginInit();
        try {
            model.setValue(key, value, row);
        } finally {
            model.endInit();
        }
    }

    public static void registerMustInput(IFormView view, boolean mustInput, String... keys) {
        for (String key : keys) {
            Control control = view.getControl(key);
            control.setMustInput(mustInput);
        }
    }

    /** Offers only the given values in the combo, in the order given. */
    public static void resetComboItems(List<String> values, String comboKey, IFormView view) {
        List<ComboItem> items = new ArrayList<>();
        for (String value : values) {
            items.add(new ComboItem(new LocaleString(value), value));
        }
        ComboEdit combo = view.getControl(comboKey);
        combo.setComboItems(items);
    }
}
