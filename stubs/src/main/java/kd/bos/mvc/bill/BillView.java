// Stand-in for the platform's bill view (kd.bos): a form view of a bill.
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {

    public BillView(FormShowParameter param, MainEntityType def, FormView parent) {
        super(param, def, parent);
    }
}
