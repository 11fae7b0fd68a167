// Stand-in for the host platform's log factory: messages go to stderr.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return getLog(cls.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void out(String level, String msg) {
                if (!"INFO".equals(level) || Boolean.getBoolean("kd.log.info")) {
                    System.err.println(level + " " + name + ": " + msg);
                }
            }

            public void info(String msg) { out("INFO", msg); }

            public void info(String msg, Object... args) { out("INFO", msg + " " + java.util.Arrays.toString(args)); }

            // Always dropped here; the platform logs debug when enabled.
            public void debug(String msg) { }


            public void error(String msg) { out("ERROR", msg); }


            public void error(String msg, Throwable e) { out("ERROR", msg + ": " + e); }

            public void error(String msg, Object... args) { out("ERROR", msg + " " + java.util.Arrays.toString(args)); }
        };
    }
}
