/*
 * Reads the parameters a form is opened with.
 */
package kd.tmc.cfm.common.helper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.form.IFormView;

public class FormParameterHelper {

    /**
     * The business (loan) types the form is opened for: its custom parameter biztype, a
     * comma-separated list of loan types. Empty, never null, when the parameter is absent.
     */
    public static Set<String> getBizTypes(IFormView view) {
        Set<String> bizTypes = new LinkedHashSet<>();
        Object bizType = view.getFormShowParameter().getCustomParam("biztype");
        if (bizType != null) {
            Arrays.stream(bizType.toString().split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(bizTypes::add);
        }
        return bizTypes;
    }
}
