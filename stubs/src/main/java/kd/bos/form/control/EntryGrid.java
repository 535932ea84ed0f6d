// Stand-in for the platform's entry grid (kd.bos): row-click and hyperlink listeners, selected and locked rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private int[] selectRows = new int[0];
    private final Set<Integer> lockedRows = new TreeSet<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int row) {
        selectRows = new int[]{row};
    }

    public void selectRows(int[] rows) {
        selectRows = rows.clone();
    }

    public void setRowLock(boolean lock, int[] rows) {
        for (int row : rows) {
            if (lock) {
                lockedRows.add(row);
            } else {
                lockedRows.remove(row);
            }
        }
    }

    public Set<Integer> getLockedRows() {
        return lockedRows;
    }

    /** A user's click on a row: it becomes the selected row and the row-click listeners get it. */
    public void rowClick(int row) {
        selectRows(row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(new RowClickEvent(this, row));
        }
    }

    /** A row is deleted: the selection moves up with later rows; a deleted selected row passes to the row now in its place, or the one before. */
    public void rowDeleted(int row, int remaining) {
        int selected = selectRows.length == 0 ? -1 : selectRows[0];
        if (selected > row || selected == row && selected >= remaining) {
            selected--;
        }
        selectRows = selected < 0 ? new int[0] : new int[]{selected};
    }

    /** A user's click on a hyperlink cell. */
    public void hyperLinkClick(String field, int row) {
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, field, row));
        }
    }
}
