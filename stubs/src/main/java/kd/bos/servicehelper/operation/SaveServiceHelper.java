// Stand-in for the platform's save service (kd.bos): writes records back to the stand-in store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class SaveServiceHelper {

    public static void update(DynamicObject obj) {
        Store.get().save(obj);
    }
}
