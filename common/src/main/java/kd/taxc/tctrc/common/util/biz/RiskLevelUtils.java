/*
 * Supplies localized labels for risk level, risk count and risk frequency from this module's
 * resource project, and queries the enabled risk level records.
 */
package kd.taxc.tctrc.common.util.biz;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @desc 获取风险等级工具类
 */
public class RiskLevelUtils {
    /**
     * The resource project passed to every label lookup in this class. It is public so other
     * classes can load from the same project.
     */
    public static final String SYSTEM_TYPE = "taxc-tctrc-common";
    private static final String ENABLE = "enable";
    private static final String NUMBER = "number";

    public static String getRiskLevel() {
        return ResManager.loadKDString("风险等级", "RiskLevelUtils_0", SYSTEM_TYPE, new Object[0]);
    }

    public static String getStringRiskNumber() {
        return ResManager.loadKDString("风险数量", "RiskLevelUtils_1", SYSTEM_TYPE, new Object[0]);
    }

    public static String getStringRiskTotal() {
        return ResManager.loadKDString("风险次数", "RiskLevelUtils_2", SYSTEM_TYPE, new Object[0]);
    }

    /**
     * 获取风险等级数据库数据
     */
    public static DynamicObjectCollection getRiskLevelDb() {
        // Only records whose enable value is "1" are kept.
        QFilter enableFilter = new QFilter(ENABLE, "=", "1");
        QFilter idFilter = new QFilter("id", "not in", Arrays.asList(4, 5));
        // Ids 4 and 5 are excluded, and the id and name columns come back sorted by number.
        return QueryServiceHelper.query("tctrc_risk_level", "id,name", new QFilter[]{enableFilter, idFilter}, NUMBER);
    }
}
