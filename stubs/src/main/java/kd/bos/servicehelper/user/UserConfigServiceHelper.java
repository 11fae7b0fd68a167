// Stand-in for the host platform's per-user settings (e.g. a grid's column layout): kept in memory
// by user and key.
package kd.bos.servicehelper.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserConfigServiceHelper {
    private static final Map<String, String> SETTINGS = new ConcurrentHashMap<>();

    public static void clearSetting(long userId, String key) {
        SETTINGS.remove(userId + "_" + key);
    }
}
