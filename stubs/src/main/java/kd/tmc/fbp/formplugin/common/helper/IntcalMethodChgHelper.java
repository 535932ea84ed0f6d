// Replacement for the shared library's interest-calculation-method helper (kd.tmc.fbp): the basis options a method allows.
package kd.tmc.fbp.formplugin.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

public class IntcalMethodChgHelper {

    /**
     * 计息方式对应的计息基础: daily interest ("day") counts actual days over a 365, 360 or actual-year basis;
     * monthly interest ("month") counts 30-day months over 360. Any other method offers no basis. The first item
     * is the default. The bill status does not narrow the options here.
     */
    public static List<ComboItem> getBasisComboItem(String intCalMethod, String billStatus) {
        List<String> values;
        if ("day".equals(intCalMethod)) {
            values = Arrays.asList("act365", "act360", "actact");
        } else if ("month".equals(intCalMethod)) {
            values = Arrays.asList("30360");
        } else {
            values = new ArrayList<>();
        }
        List<ComboItem> items = new ArrayList<>();
        for (String value : values) {
            items.add(new ComboItem(new LocaleString(value), value));
        }
        return items;
    }
}
