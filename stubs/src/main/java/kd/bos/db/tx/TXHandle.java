// Stand-in for the host platform's transaction handle: one JVM, no rollback of the in-memory store.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    /**
     * Closing does nothing here, even after markRollback; the host rolls such a transaction back.
     */
    public void close() {
    }
}
