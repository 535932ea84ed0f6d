// Stand-in for the platform's object-relational mapper (kd.bos): whole records from the stand-in store.
package kd.bos.orm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public List<DynamicObject> query(String entity, QFilter[] filters) {
        return Store.get().load(entity, filters, null);
    }
}
