/*
 * Holds the fixed pie chart colours for risk level names in one read-only map, built once when the
 * class is loaded.
 */
package kd.taxc.tctrc.common.checkup;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 健康检测常量
 */
public class CheckupConstant {

    /**
     * 风险等级名称对应的饼图固定颜色
     */
    private static final Map<String, String> MAP;

    static {
        // Keys are the texts loadKDString returns at class initialisation, so a lookup only finds
        // a colour when the caller uses a name loaded the same way.
        Map<String, String> map = new HashMap<>(8);
        map.put(ResManager.loadKDString("高风险", "CheckupConstant_0", "taxc-tctrc-common", new Object[0]), "#F57582");
        map.put(ResManager.loadKDString("中风险", "CheckupConstant_1", "taxc-tctrc-common", new Object[0]), "#FFA940");
        map.put(ResManager.loadKDString("低风险", "CheckupConstant_2", "taxc-tctrc-common", new Object[0]), "#FFC53D");
        map.put(ResManager.loadKDString("无风险", "CheckupConstant_3", "taxc-tctrc-common", new Object[0]), "#73D13D");
        map.put(ResManager.loadKDString("计算错误", "CheckupConstant_4", "taxc-tctrc-common", new Object[0]), "#8F8F8F");
        // Wrapping the map as unmodifiable means getMap callers share one map, and any put throws
        // UnsupportedOperationException.
        MAP = Collections.unmodifiableMap(map);
    }

    public static Map<String, String> getMap() {
        return MAP;
    }
}
