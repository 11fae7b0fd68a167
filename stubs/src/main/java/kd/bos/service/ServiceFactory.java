// Stand-in for the host platform's service factory: gives the stand-in services by interface.
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Serves only ICodeRuleService, and any other interface throws. Numbers count up per entity (the
 * second for "a" is A-000002) and are written to billno.
 */
public class ServiceFactory {
    private static final Map<String, Integer> COUNTERS = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ICodeRuleService.class) {
            return (T) new ICodeRuleService() {
                public String getNumber(String entity, DynamicObject data, String orgId) {
                    int next;
                    synchronized (COUNTERS) {
                        next = COUNTERS.merge(entity, 1, Integer::sum);
                    }
                    String number = String.format("%s-%06d", entity.toUpperCase(), next);
                    data.set("billno", number);
                    return number;
                }

                public String readNumber(String entity, DynamicObject data, String orgId) {
                    return data.getString("billno");
                }
            };
        }
        throw new IllegalArgumentException("no stand-in service " + type.getName());
    }
}
