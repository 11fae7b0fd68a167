// Stand-in for the base tax module's UUID helper: a random UUID as text.
package kd.taxc.bdtaxr.common.util;

public class UUID {
    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString();
    }
}
