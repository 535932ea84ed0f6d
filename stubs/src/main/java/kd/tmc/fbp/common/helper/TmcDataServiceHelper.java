// Replacement for the shared library's data service helper (kd.tmc.fbp): whole records from the stand-in store.
// The props strings only narrow what the platform reads; whole records are returned here.
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class TmcDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.get().find(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String props) {
        return Store.get().find(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String props, QFilter[] filters) {
        List<DynamicObject> found = Store.get().load(entity, filters, null);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.get().find(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String props, QFilter[] filters) {
        return loadSingle(entity, props, filters);
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        return Store.get().load(type.getName(), new QFilter("id", "in", pks).toArray(), null).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String props, QFilter[] filters) {
        return Store.get().load(entity, filters, null).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String props, QFilter[] filters, String orderBy) {
        return Store.get().load(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String props, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        Store.get().load(entity, filters, null).forEach(d -> map.put(d.getPkValue(), d));
        return map;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.get().load(entity, filters, null).isEmpty();
    }
}
