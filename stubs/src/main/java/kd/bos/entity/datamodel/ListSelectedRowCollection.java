// Stand-in for the platform's selected list rows (kd.bos).
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().toArray();
    }

    @Override
    public String toString() {
        return "selected " + java.util.Arrays.toString(getPrimaryKeyValues());
    }
}
