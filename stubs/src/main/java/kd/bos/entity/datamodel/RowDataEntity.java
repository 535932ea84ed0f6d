// Stand-in for the platform's added-row record (kd.bos): a new entry row with its index.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class RowDataEntity {

    private final int rowIndex;
    private final int parentRowIndex;
    private final DynamicObject dataEntity;

    public RowDataEntity(int rowIndex, int parentRowIndex, DynamicObject dataEntity) {
        this.rowIndex = rowIndex;
        this.parentRowIndex = parentRowIndex;
        this.dataEntity = dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getParentRowIndex() {
        return parentRowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
