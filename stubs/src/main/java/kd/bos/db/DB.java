// Stand-in for the platform's database access (kd.bos): ids come from the stand-in store's sequence.
package kd.bos.db;

import kd.bos.standin.Store;

public class DB {

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.get().newId();
        }
        return ids;
    }
}
