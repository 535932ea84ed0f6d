// Stand-in for the platform's row-click listener (kd.bos).
package kd.bos.form.control.events;

public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent evt) {
    }
}
