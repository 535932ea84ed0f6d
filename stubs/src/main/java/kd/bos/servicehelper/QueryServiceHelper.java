// Stand-in for the platform's query service (kd.bos): flat rows from the stand-in store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return Store.get().query(entity, selectFields, filters, null, 0);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Store.get().query(entity, selectFields, filters, orderBy, 0);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Store.get().query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        Store.get().query(entity, "id", filters, orderBy, 0).forEach(r -> {
            if (top <= 0 || pks.size() < top) {
                if (!pks.contains(r.getPkValue())) {
                    pks.add(r.getPkValue());
                }
            }
        });
        return pks;
    }

    /**
     * This stub ignores algoKey and builds the data set from rows that are already fully loaded.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return new DataSet(Store.get().query(entity, selectFields, filters, orderBy, 0));
    }
}
