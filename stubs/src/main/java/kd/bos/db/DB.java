// Stand-in for the host platform's database access: id generation.
package kd.bos.db;

import kd.bos.stub.Store;

public class DB {
    public static long genLongId(String table) {
        return Store.get().newId();
    }
}
