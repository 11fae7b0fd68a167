// Stand-in for the host platform's logger interface.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String msg, Object... args);

    void debug(String msg);

    default boolean isDebugEnabled() {
        return false;
    }

    void error(String msg);

    void error(String msg, Throwable e);

    void error(String msg, Object... args);
}
