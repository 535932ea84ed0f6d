// Stand-in for the platform's data set (kd.bos): the flat rows of a query, read once in order.
package kd.bos.algo;

import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataSet implements Iterable<DynamicObject> {

    private final DynamicObjectCollection rows;

    public DataSet(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<DynamicObject> iterator() {
        return rows.iterator();
    }
}
