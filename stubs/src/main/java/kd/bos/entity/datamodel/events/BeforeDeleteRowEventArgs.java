// Stand-in for the platform's before-rows-deleted event (kd.bos); cancelling keeps the rows.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class BeforeDeleteRowEventArgs extends AfterDeleteRowEventArgs {

    private boolean cancel;

    public BeforeDeleteRowEventArgs(EntryProp entryProp, int[] rowIndexs) {
        super(entryProp, rowIndexs);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
