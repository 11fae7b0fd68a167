// Part of the host platform stand-in: what the host shows the user. It keeps the log of
// notifications, opened forms and returned data, and which open form the user is on.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;

public class Host {
    private static final List<String> LOG = new ArrayList<>();
    private static FormView current;

    public static synchronized void log(String line) {
        LOG.add(line);
    }

    /** The lines logged since the last call. */
    public static synchronized List<String> drain() {
        List<String> lines = new ArrayList<>(LOG);
        LOG.clear();
        return lines;
    }

    public static FormView current() {
        return current;
    }

    public static void setCurrent(FormView view) {
        current = view;
    }

    public static void reset() {
        drain();
        current = null;
    }
}
