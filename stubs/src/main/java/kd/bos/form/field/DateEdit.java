// Stand-in for the platform's date field (kd.bos).
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class DateEdit extends Control {

    public String getFormatString() {
        return "yyyy-MM-dd";
    }
}
