// Stand-in for the platform's business data service (kd.bos): whole records from the stand-in store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Definitions;
import kd.bos.standin.Store;

public class BusinessDataServiceHelper {

    /**
     * This stub ignores selectProperties and returns whole records, while the platform loads only
     * the listed properties.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        return Store.get().load(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.get().find(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        return Store.get().find(entity, pk);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Definitions.get(entity));
    }
}
