/*
 * Creates a new chart service on each call. The codes are compared with equals on the constant, so
 * a null code is allowed and, like any unknown code, returns null.
 */
package kd.taxc.tctrc.formplugin.analysis;

/**
 * @Description: 风险得分分析图表服务工厂
 */
public class RiskServiceFactory {

    /** 风险得分排名 */
    public static final String RANK = "1";

    /** 风险得分分析（同比） */
    public static final String ANALYSIS = "2";

    /**
     * 按编码取图表服务："1"为风险得分排名，"2"为风险得分分析；其他编码返回null
     */
    public static RiskScoreService getService(String code) {
        if (RANK.equals(code)) {
            return new RiskScoreRankHelper();
        }
        if (ANALYSIS.equals(code)) {
            return new RiskScoreAnalysisHelper();
        }
        return null;
    }
}
