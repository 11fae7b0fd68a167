// Stand-in for the host platform's cluster-wide function lock: an in-JVM lock per (data id, function key),
// held until the mutex that took it is closed.
package kd.bos.mutex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FunctionMutex implements AutoCloseable {
    private static final Set<String> HELD = new HashSet<>();
    private final List<String> mine = new ArrayList<>();

    public static FunctionMutex create() {
        return new FunctionMutex();
    }

    /** Takes the lock of the data id and function key; false when another holder has it. */
    public boolean require(long dataId, String functionKey) {
        String key = dataId + "/" + functionKey;
        synchronized (HELD) {
            if (!HELD.add(key)) {
                return false;
            }
        }
        mine.add(key);
        return true;
    }

    public void close() {
        synchronized (HELD) {
            HELD.removeAll(mine);
        }
        mine.clear();
    }
}
