// Stand-in for the platform's control (kd.bos): a field, button or grid of a form, with its click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

public class Control {

    private boolean mustInput;

    private String key;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void addButtonClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** A user's click: every click listener gets it, in the order they registered. */
    public void click() {
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(new EventObject(this));
        }
    }
}
