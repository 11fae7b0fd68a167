/*
 * Builds risk score summaries. Enabled schemes in effect on a date supply each risk's percentage
 * share and a maximum score. getRiskScoreInfoList weights each run result by its risk's share.
 * Results are then added up per organization, capped at the maximum, and averaged across the
 * organizations of an area or industry group. Each summary also counts results into up to ten risk
 * level columns by the level's position in rlevelIds.
 */
package kd.taxc.tctrc.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.entity.risk.RiskScoreInfoBean;
import kd.taxc.tctrc.common.entity.risk.RiskScoreResultInfoBean;
import kd.taxc.tctrc.common.entity.risk.RiskScoreResultInfoCollBean;
import kd.taxc.tctrc.common.enums.BooleanEnum;

/**
 * 风险得分分析：得分方案、分析方案占比、按组织/地区/行业汇总得分与各风险等级次数
 */
public class RiskScoreViewUtils {

    private static final String TCTRC_RISK_LEVEL = "tctrc_risk_level";

    private static final String TCTRC_RISK_SCORE_SCHEME = "tctrc_risk_score_scheme";

    /**
     * 风险分析方案：分录中每个风险的得分占比（百分比）
     */
    private static final String TCTRC_RISK_ANALYSIS_SCHEME = "tctrc_risk_analysis_scheme";

    /**
     * 汇总的风险等级列数，最后一列为无风险
     */
    private static final int LEVEL_COLUMNS = 10;

    /**
     * 风险等级（按编码排序）
     *
     * @param onlyEnable "true"时只取启用的等级
     */
    public static DynamicObjectCollection getRiskLevelList(String onlyEnable) {
        // Boolean.parseBoolean ignores case and treats null or any other text as false, which
        // means no filter and all levels.
        QFilter[] filters = Boolean.parseBoolean(onlyEnable)
                ? new QFilter[]{new QFilter("enable", QCP.equals, BooleanEnum.YES.getCode())} : null;
        return QueryServiceHelper.query(TCTRC_RISK_LEVEL, "id,number,name", filters, "number");
    }

    /**
     * 日期所在有效期内启用的分析方案中各风险的得分占比，key风险id
     */
    public static Map<Long, BigDecimal> getAnalysisSchemePercent(Date date) {
        Map<Long, BigDecimal> percentMap = new LinkedHashMap<>(16);
        if (date == null) {
            return percentMap;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(TCTRC_RISK_ANALYSIS_SCHEME,
                "entryentity.risk as risk,entryentity.percent as percent", getEffectiveFilters(date));
        // If several schemes are in effect, a later row for the same risk overwrites the earlier
        // percentage.
        for (DynamicObject row : rows) {
            if (row.get("risk") != null) {
                percentMap.put(row.getLong("risk"), row.getBigDecimal("percent"));
            }
        }
        return percentMap;
    }

    /**
     * 日期所在有效期内启用的得分方案的风险最大分值，没有方案时返回null
     */
    public static String getCurrentMaxScore(Date date) {
        if (date == null) {
            return null;
        }
        DynamicObject scheme = QueryServiceHelper.queryOne(TCTRC_RISK_SCORE_SCHEME, "maxscore", getEffectiveFilters(date));
        // toPlainString avoids exponent notation, so the text can be passed back into new
        // BigDecimal when capping scores.
        return scheme == null || scheme.getBigDecimal("maxscore") == null ? null : scheme.getBigDecimal("maxscore").toPlainString();
    }

    private static QFilter[] getEffectiveFilters(Date date) {
        // Both ends are inclusive: a scheme is in effect when effectdate <= date and invaliddate
        // is either empty or >= date.
        QFilter invalid = QFilter.isNull("invaliddate").or(new QFilter("invaliddate", QCP.large_equals, date));
        return new QFilter[]{new QFilter("enable", QCP.equals, BooleanEnum.YES.getCode()),
                new QFilter("effectdate", QCP.less_equals, date), invalid};
    }

    /**
     * 运行结果（id、runorg、rlevel、riskscore、risk）转为得分信息：得分按风险在分析方案中的占比折算，
     * 地区、行业取组织的税务主体
     */
    public static List<RiskScoreInfoBean> getRiskScoreInfoList(DynamicObjectCollection results, Map<Long, List<DynamicObject>> orgmainMap,
                                                               Map<Long, BigDecimal> percentMap) {
        List<RiskScoreInfoBean> list = new ArrayList<>(results.size());
        for (DynamicObject result : results) {
            RiskScoreInfoBean bean = new RiskScoreInfoBean();
            bean.setId(result.getLong("id"));
            bean.setOrg(result.getLong("runorg"));
            bean.setRlevel(result.getLong("rlevel"));
            // A missing score counts as zero.
            BigDecimal score = result.getBigDecimal("riskscore") == null ? BigDecimal.ZERO : result.getBigDecimal("riskscore");
            BigDecimal percent = percentMap.get(result.getLong("risk"));
            // Example: score 80 with share 25 gives 80 × 25 / 100 = 20.0000. A risk that is not in
            // the analysis scheme scores zero.
            bean.setRiskscore(percent == null ? BigDecimal.ZERO : score.multiply(percent).divide(new BigDecimal(100), 4, RoundingMode.HALF_UP));
            List<DynamicObject> orgmains = orgmainMap.get(bean.getOrg());
            if (EmptyCheckUtils.isNotEmpty(orgmains)) {
                // Only the first tax entity of the organization supplies the area and industry.
                bean.setArea(orgmains.get(0).getString("taxcareaname"));
                bean.setIndustry(orgmains.get(0).getString("hangyename"));
            }
            list.add(bean);
        }
        return list;
    }

    /**
     * 一个组织的汇总：得分为折算得分之和（不超过风险最大分值），各风险等级的次数与结果id
     */
    public static RiskScoreResultInfoBean createNewBean(List<RiskScoreInfoBean> beanList, String maxscore, List<Long> rlevelIds) {
        RiskScoreResultInfoBean bean = new RiskScoreResultInfoBean();
        // The list must be non-empty. The organization is taken from its first entry.
        bean.setOrgid(beanList.get(0).getOrg());
        bean.setRiskscore(getOrgScore(beanList, maxscore).toPlainString());
        int[] totals = new int[LEVEL_COLUMNS];
        String[] ids = new String[LEVEL_COLUMNS];
        countLevels(beanList, rlevelIds, totals, ids);
        bean.setRisktotal0(totals[0]);
        bean.setRisktotal1(totals[1]);
        bean.setRisktotal2(totals[2]);
        bean.setRisktotal3(totals[3]);
        bean.setRisktotal4(totals[4]);
        bean.setRisktotal5(totals[5]);
        bean.setRisktotal6(totals[6]);
        bean.setRisktotal7(totals[7]);
        bean.setRisktotal8(totals[8]);
        // Column 9 is the no-risk column, and its count and ID setters have their own names.
        bean.setNoRisktotal9(totals[9]);
        bean.setIds0(ids[0]);
        bean.setIds1(ids[1]);
        bean.setIds2(ids[2]);
        bean.setIds3(ids[3]);
        bean.setIds4(ids[4]);
        bean.setIds5(ids[5]);
        bean.setIds6(ids[6]);
        bean.setIds7(ids[7]);
        bean.setIds8(ids[8]);
        bean.setNoids(ids[9]);
        return bean;
    }

    /**
     * 一个地区或行业的汇总：得分为其中各组织得分的平均值，各风险等级的次数与结果id
     */
    public static RiskScoreResultInfoCollBean createNewCollBean(List<RiskScoreInfoBean> beanList, String maxscore, List<Long> rlevelIds) {
        RiskScoreResultInfoCollBean bean = new RiskScoreResultInfoCollBean();
        // Area and industry come from the first entry, so every entry of the group is assumed to
        // share them.
        bean.setArea(beanList.get(0).getArea());
        bean.setIndustry(beanList.get(0).getIndustry());
        // Grouping keeps the order in which organizations first appear, and that order becomes the
        // org ID list.
        Map<Long, List<RiskScoreInfoBean>> orgGroup = beanList.stream().collect(Collectors.groupingBy(RiskScoreInfoBean::getOrg,
                LinkedHashMap::new, Collectors.toList()));
        bean.setOrgidList(new ArrayList<>(orgGroup.keySet()));
        BigDecimal sum = BigDecimal.ZERO;
        for (List<RiskScoreInfoBean> orgBeans : orgGroup.values()) {
            sum = sum.add(getOrgScore(orgBeans, maxscore));
        }
        // Each organization's capped score is averaged. For example, 30.00 and 45.00 give 37.50,
        // rounded half up to two places.
        bean.setRiskscore(sum.divide(new BigDecimal(orgGroup.size()), 2, RoundingMode.HALF_UP).toPlainString());
        int[] totals = new int[LEVEL_COLUMNS];
        String[] ids = new String[LEVEL_COLUMNS];
        // Levels are counted over every result in the group, not per organization.
        countLevels(beanList, rlevelIds, totals, ids);
        bean.setRisktotal0(totals[0]);
        bean.setRisktotal1(totals[1]);
        bean.setRisktotal2(totals[2]);
        bean.setRisktotal3(totals[3]);
        bean.setRisktotal4(totals[4]);
        bean.setRisktotal5(totals[5]);
        bean.setRisktotal6(totals[6]);
        bean.setRisktotal7(totals[7]);
        bean.setRisktotal8(totals[8]);
        bean.setNorisktotal9(totals[9]);
        bean.setIds0(ids[0]);
        bean.setIds1(ids[1]);
        bean.setIds2(ids[2]);
        bean.setIds3(ids[3]);
        bean.setIds4(ids[4]);
        bean.setIds5(ids[5]);
        bean.setIds6(ids[6]);
        bean.setIds7(ids[7]);
        bean.setIds8(ids[8]);
        bean.setNoids(ids[9]);
        return bean;
    }

    /**
     * 每组（地区或行业）汇总为一条，加入列表
     */
    public static void setRiskScoreResultInfoBeanList(Map<String, List<RiskScoreInfoBean>> groupList, List<RiskScoreResultInfoCollBean> beanList,
                                                      String maxscore, List<Long> rlevelIds) {
        // Group keys are ignored, and the output follows the map's iteration order.
        for (List<RiskScoreInfoBean> group : groupList.values()) {
            beanList.add(createNewCollBean(group, maxscore, rlevelIds));
        }
    }

    private static BigDecimal getOrgScore(List<RiskScoreInfoBean> beanList, String maxscore) {
        BigDecimal sum = BigDecimal.ZERO;
        for (RiskScoreInfoBean bean : beanList) {
            sum = sum.add(bean.getRiskscore() == null ? BigDecimal.ZERO : bean.getRiskscore());
        }
        // An empty maxscore means no cap. For example, with a maximum of "100", a sum of 120.5
        // becomes 100.00.
        if (StringUtil.isNotEmpty(maxscore) && sum.compareTo(new BigDecimal(maxscore)) > 0) {
            sum = new BigDecimal(maxscore);
        }
        return sum.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * 按风险等级在等级列表中的位置计数（第10个等级为无风险列），结果id以逗号分隔
     */
    private static void countLevels(List<RiskScoreInfoBean> beanList, List<Long> rlevelIds, int[] totals, String[] ids) {
        List<List<String>> idLists = new ArrayList<>(LEVEL_COLUMNS);
        for (int i = 0; i < LEVEL_COLUMNS; i++) {
            idLists.add(new ArrayList<>());
        }
        for (RiskScoreInfoBean bean : beanList) {
            // Results whose level is not in the list, or sits beyond the tenth position, are not
            // counted in any column.
            int index = rlevelIds == null ? -1 : rlevelIds.indexOf(bean.getRlevel());
            if (index >= 0 && index < LEVEL_COLUMNS) {
                totals[index]++;
                idLists.get(index).add(String.valueOf(bean.getId()));
            }
        }
        for (int i = 0; i < LEVEL_COLUMNS; i++) {
            // A column with no results gets an empty string, not null.
            ids[i] = String.join(",", idLists.get(i));
        }
    }
}
