/*
 * Validates a risk-grading scoring scheme before save. It does not throw or return a flag: each
 * failure becomes a localized message appended to the caller's StringBuilder, followed by a tab
 * and newline. saveValid hands the object to checkValid, which runs the header checks (effective
 * date before expiry date, score interval below maximum score) and then the per-row checks on the
 * entryentity rows. It then checks that each default score falls on the interval steps, and
 * finally queries for other enabled schemes whose validity period overlaps this one. No check
 * returns early on an earlier failure, so one save can report several messages.
 */
package kd.taxc.tctrc.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 风险分级打分方案校验类
 */
public class RiskScoreSchemeValidatorUtils {

    private static Log logger = LogFactory.getLog(RiskScoreSchemeValidatorUtils.class);

    /**
     *  风险分级打分方案实体
     */
    private static final String TCTRC_RISK_SCORE_SCHEME = "tctrc_risk_score_scheme";

    /**
     * Separator written after every message, so the collected errors read one per line.
     */
    private static final String tabLine= "\t\n";


    /**
     * errorsMsg is only appended to, so text already in it is kept and nothing added means the
     * scheme passed every check.
     */
    public static void saveValid(Object o,StringBuilder errorsMsg) {
        checkValid(o,errorsMsg);
    }

    private static void checkValid(Object objects,StringBuilder errorsMsg) {
        // Starts as true so that input which is not a DynamicObject skips the date message.
        Boolean flag = Boolean.TRUE;
        if (objects instanceof DynamicObject) {
            // 日期比较
            flag = compareDate(objects);
        }
        if (!flag) {
            String msg = String.format(ResManager.loadKDString("生效日期应早于失效日期。", "RiskScoreSchemeValidatorUtils_1", "taxc-tctrc-common", new Object[0]));
            errorsMsg.append(msg).append(tabLine);
        }
        // 分值间隔 小于 风险最大分值 指标
        flag = compareScore(objects);
        // The flag is reused here: compareScore overwrites the date result, which has already been
        // reported above.
        if (!flag) {
            String msg = String.format(ResManager.loadKDString("“分值间隔”应小于“风险最大分值”，请重新维护。", "RiskScoreSchemeValidatorUtils_14", "taxc-tctrc-common", new Object[0]));
            errorsMsg.append(msg).append(tabLine);
        }
        // 风险分级打分表 业务规则公共校验
        compareResetDjt(objects, errorsMsg);
        // 默认得分须在得分从到得分止的分值间隔系列中
        compareJCDjt(objects, errorsMsg);
        // 跨期风险等级维护
        compareCrossDate(objects, errorsMsg);
    }

    /**
     * 校验默认得分在得分从到得分止的分值间隔系列中
     */
    private static void compareJCDjt(Object objects, StringBuilder errorsMsg) {
        if (objects instanceof DynamicObject) {
            DynamicObjectCollection dynamicCollection = ((DynamicObject) objects).getDynamicObjectCollection("entryentity");
            // i counts rows from 1 and advances for every row, checked or skipped, so the number
            // in a message is the row's position in entryentity.
            int i = 1;
            BigDecimal scoreinterval = ((DynamicObject) objects).getBigDecimal("scoreinterval");
            for (DynamicObject o : dynamicCollection) {
                BigDecimal defaultscore = o.getBigDecimal("defaultscore");
                // A null or zero interval skips this check for every row, an empty default score for its row.
                if (defaultscore != null && scoreinterval != null && scoreinterval.compareTo(BigDecimal.ZERO) != 0) {
                    // The allowed values are the start score stepped by the interval up to the
                    // end, or only the default score when the row has no range. For example, start
                    // 1, end 3, interval 0.5 and default 2.2 give 1.0 to 3.0 in steps of 0.5; 2.2
                    // is not among them, so this row is reported.
                    List<BigDecimal> defaultList = getScoresByLevelId(o, scoreinterval);
                    // The default score is rounded the same way as the list values before
                    // contains.
                    if (defaultscore != null && !defaultList.contains(defaultscore.setScale(1, BigDecimal.ROUND_HALF_UP))) {
                        String msg = String.format(ResManager.loadKDString("单据体第%s行默认得分不在得分从到得分止的分值间隔系列中，请重新维护。", "RiskScoreSchemeValidatorUtils_13", "taxc-tctrc-common", new Object[0]), i);
                        errorsMsg.append(msg).append(tabLine);
                    }
                }
                i++;
            }
        }
    }

    /**
     * 跨期风险等级维护
     */
    private static void compareCrossDate(Object objects, StringBuilder errorsMsg) {
        // This scheme's own validity period; the same two dates bound every filter below.
        Date startdate = ((DynamicObject) objects).getDate("effectdate");
        Date enddate = ((DynamicObject) objects).getDate("invaliddate");
        /*
        跨期风险等级维护主要根据生效日期跟失效日期两个字段来判断
        校验其他已启用的方案中是否在有效期内维护过方案，如果存在，则提示跨期风险等级维护
         */
        // 只需要判断启用的风险方案
        QFilter qFilter = new QFilter("enable","=","1");
        // 过滤非本体单据
        qFilter = qFilter.and(new QFilter("id","!=",((DynamicObject) objects).getLong("id")));
        // 失效日期所在区间
        QFilter invalidInPeriodFilter = new QFilter("invaliddate", ">=", startdate);
        invalidInPeriodFilter = invalidInPeriodFilter.and(new QFilter("invaliddate", "<=", enddate));
        // 双边都在当期区间
        QFilter bothInPeriodFilter = new QFilter("effectdate", ">=", startdate);
        bothInPeriodFilter = bothInPeriodFilter.and(new QFilter("invaliddate", "<=", enddate));
        // 跨域多期到当前期
        QFilter spanPeriodFilter = new QFilter("effectdate", "<=", startdate);
        spanPeriodFilter = spanPeriodFilter.and(new QFilter("invaliddate", ">=", enddate));

        // 生效日期所在区间
        QFilter effectInPeriodFilter = new QFilter("effectdate", ">=", startdate);
        effectInPeriodFilter = effectInPeriodFilter.and(new QFilter("effectdate", "<=", enddate));
        // The four OR'd ranges match any other scheme whose period shares any point with
        // [startdate, enddate], endpoints included: it ends inside it, lies wholly inside it,
        // covers it, or starts inside it. For example, with this scheme running from day 10 to day
        // 20, another from day 20 to day 30 matches because its effectdate falls in 10..20, so
        // merely touching periods also conflict.
        QFilter overlapFilter = invalidInPeriodFilter.or(bothInPeriodFilter).or(spanPeriodFilter).or(effectInPeriodFilter);

        qFilter = qFilter.and(overlapFilter);
        DynamicObjectCollection collection = QueryServiceHelper.query(TCTRC_RISK_SCORE_SCHEME, "id,name", new QFilter[]{qFilter});
        // Only whether some row comes back matters; the message does not name the conflicting
        // scheme.
        if (collection != null && !collection.isEmpty()) {
            String msg = String.format(ResManager.loadKDString("当前有效期内，已有启用状态的风险分级方案。请重新维护。", "RiskScoreSchemeValidatorUtils_6", "taxc-tctrc-common", new Object[0]));
            errorsMsg.append(msg).append(tabLine);
        }
    }


    /**
     * 风险分级打分表 公共校验逻辑.
     *  得分从到得分止包含：得分从、得分止、默认得分值
     */
    private static void compareResetDjt(Object objects,StringBuilder errorsMsg) {
        if (objects instanceof DynamicObject) {
            DynamicObjectCollection dynamicCollection = ((DynamicObject) objects).getDynamicObjectCollection("entryentity");
            int i = 1;
            BigDecimal maxscore = ((DynamicObject) objects).getBigDecimal("maxscore");
            BigDecimal scoreinterval = ((DynamicObject) objects).getBigDecimal("scoreinterval");
            // Filled during the row loop for the checks after it: ranges as "start-end" strings
            // for checkOverlap, default scores as strings, and risk level ids.
            List<String> djtScoreList = new ArrayList<>(16);
            List<String> defaultScoreList = new ArrayList<>(16);
            List<Long> riskIdList = new ArrayList<>(16);
            for (DynamicObject o : dynamicCollection) {
                // Recorded for every row before any check, so the duplicate test after the loop
                // covers all rows.
                riskIdList.add(o.getLong("risklevel.id"));
                BigDecimal scorestart = o.getBigDecimal("scorestart");
                BigDecimal scoreend = o.getBigDecimal("scoreend");
                BigDecimal defaultscore = o.getBigDecimal("defaultscore");
                // 得分从、得分止都应大于零
                if ((scorestart != null && scorestart.compareTo(BigDecimal.ZERO) <= 0) || (scoreend != null && scoreend.compareTo(BigDecimal.ZERO) <= 0)) {
                    String msg = String.format(ResManager.loadKDString("单据体第%s行“得分从或得分止”应大于0。", "RiskScoreSchemeValidatorUtils_8", "taxc-tctrc-common", new Object[0]), i);
                    errorsMsg.append(msg).append(tabLine);
                }
                // 得分从、得分止指标都有值 或都无值
                if ((scorestart == null && scoreend != null) || (scorestart != null && scoreend == null)) {
                    String msg = String.format(ResManager.loadKDString("单据体第%s行得分从与得分止必须同时维护。", "RiskScoreSchemeValidatorUtils_15", "taxc-tctrc-common", new Object[0]), i);
                    errorsMsg.append(msg).append(tabLine);
                }
                // 得分从<= 默认<= 得分止
                if (scorestart != null && scoreend != null && defaultscore != null && (scorestart.compareTo(defaultscore) > 0 ||
                        defaultscore.compareTo(scoreend) > 0)) {
                    String msg = String.format(ResManager.loadKDString("单据体第%s行默认得分值必须在得分从到得分止之间，请重新维护。", "RiskScoreSchemeValidatorUtils_3", "taxc-tctrc-common", new Object[0]), i);
                    errorsMsg.append(msg).append(tabLine);
                }
                // 得分从和得分止都不得大于风险最大分值
                if (scorestart != null && scoreend != null && (scorestart.compareTo(maxscore) > 0 || scoreend.compareTo(maxscore) > 0)) {
                    String msg = String.format(ResManager.loadKDString("单据体第%s行“得分录入”不得大于风险最大分值，请重新维护。", "RiskScoreSchemeValidatorUtils_7", "taxc-tctrc-common", new Object[0]), i);
                    errorsMsg.append(msg).append(tabLine);
                }
                // 默认得分值 不大于 风险最大分值
                if (defaultscore != null && defaultscore.compareTo(maxscore) > 0) {
                    String msg = String.format(ResManager.loadKDString("单据体第%s行“默认得分值”应≤风险最大分值，请重新维护。", "RiskScoreSchemeValidatorUtils_16", "taxc-tctrc-common", new Object[0]), i);
                    errorsMsg.append(msg).append(tabLine);
                }
                // 得分从和得分止的差值要≥分值间隔
                if (scorestart != null && scoreend != null && BigDecimalUtil.subtractObject(scoreend, scorestart).compareTo(scoreinterval) < 0) {
                    String msg = String.format(ResManager.loadKDString("单据体第%s行得分起止的得分范围应≥分值间隔，请重新维护。", "RiskScoreSchemeValidatorUtils_9", "taxc-tctrc-common", new Object[0]), i);
                    errorsMsg.append(msg).append(tabLine);
                }
                // Only rows with both scores go to the overlap check; the text keeps each value's
                // scale, so start 1.00 and end 3.00 become "1.00-3.00".
                if (scorestart != null && scoreend != null) {
                    djtScoreList.add(scorestart.toString() + "-" + scoreend.toString());
                }
                if (defaultscore != null) {
                    defaultScoreList.add(defaultscore.toString());
                }
                i++;
            }
            // 同一个风险等级不能重复
            List<Long> distRiskIdList = riskIdList.stream().distinct().collect(Collectors.toList());
            // Default scores are compared as strings, so values equal in number but differing in
            // scale, such as 2.0 and 2.00, count as different.
            List<String> distDefaultScoreList = defaultScoreList.stream().distinct().collect(Collectors.toList());
            // One message covers the whole entry however many rows repeat a risk level.
            if (riskIdList.size() > distRiskIdList.size()) {
                String msg = String.format(ResManager.loadKDString("单据体内同一个风险等级不能重复录入，请重新维护。", "RiskScoreSchemeValidatorUtils_10", "taxc-tctrc-common", new Object[0]), i);
                errorsMsg.append(msg).append(tabLine);
            }
            // Skipped when no row has both scores, leaving nothing to sort or compare.
            if (djtScoreList.size() > 0) {
                Boolean flag = checkOverlap(djtScoreList);
                if (flag) {
                    String msg = String.format(ResManager.loadKDString("单据体之间得分起止不能存在交叉重叠，请重新维护。", "RiskScoreSchemeValidatorUtils_11", "taxc-tctrc-common", new Object[0]), i);
                    errorsMsg.append(msg).append(tabLine);
                }
            }
            if (defaultScoreList.size() > distDefaultScoreList.size()) {
                String msg = String.format(ResManager.loadKDString("单据体之间默认得分不能相同，请重新维护。", "RiskScoreSchemeValidatorUtils_12", "taxc-tctrc-common", new Object[0]), i);
                errorsMsg.append(msg).append(tabLine);
            }
        }
    }

    /**
     * 分值间隔 小于 风险最大分值 指标
     *
     * @return false 分值间隔大于等于风险最大分值
     */
    private static Boolean compareScore(Object objects) {
        // maxscore is read as text and parsed, while scoreinterval is read as a number. Equality
        // fails the check: interval 10 with maximum 10 returns false.
        String maxscore = ((DynamicObject) objects).getString("maxscore");
        BigDecimal scoreinterval = ((DynamicObject) objects).getBigDecimal("scoreinterval");
        if (scoreinterval.compareTo(new BigDecimal(maxscore)) >= 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 校验生效日期 早于 失效日期
     *
     * @return false 生效大于等于失效了进行信息提示
     */
    private static Boolean compareDate(Object objects) {
        Date startdate = ((DynamicObject) objects).getDate("effectdate");
        Date enddate = ((DynamicObject) objects).getDate("invaliddate");
        // A missing date on either side passes; equal dates fail, since the effective date must be
        // strictly earlier.
        if (enddate != null && startdate != null && startdate.compareTo(enddate) >= 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 相互交叉重叠验证
     *
     * @param list 形如“得分从-得分止”的区间列表
     * @return true交叉重叠  false 没有交叉重叠
     */
    public static boolean checkOverlap(List<String> list) {
        // 先按开始分值进行升序排序
        list.sort(Comparator.comparing(item -> new BigDecimal(item.substring(0, item.indexOf('-', 1)))));
        // 是否交叉
        boolean flag = false;
        // The sort above reorders the caller's list in place by start value, parsed from the text
        // before the first '-' after position 0. Each range from the second on is then compared
        // with every earlier one, and a start at or below any earlier end means overlap. Earlier
        // ends are all checked, not just the previous one: "1-10","2-3","5-6" overlaps because 5
        // <= 10.
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                String[] irange = list.get(i).split("-");
                for (int j = 0; j < list.size(); j++) {
                    // 与前面的区间比较
                    if (j != i && j <= i) {
                        String[] jrange = list.get(j).split("-");
                        int compare = (new BigDecimal(irange[0])).compareTo(new BigDecimal(jrange[1]));
                        if (compare <= 0) {
                            // The first conflict found ends the inner loop, and the check below
                            // ends the outer one.
                            flag = true;
                            break;
                        }
                    }
                }
            }
            if (flag) {
                break;
            }
        }
        return flag;
    }

    /**
     * 获取风险分级打分表 得分从到得分止的分值间隔
     */
    public static List<BigDecimal> getScoresByLevelId(DynamicObject object, BigDecimal scoreinterval) {
        // Stays empty when object is null, so any contains test on it in compareJCDjt fails.
        List<BigDecimal> scoreList = new ArrayList<>();
        if (object != null) {
            BigDecimal scorestart = object.getBigDecimal("scorestart");
            BigDecimal scoreend = object.getBigDecimal("scoreend");
            BigDecimal defaultscore = object.getBigDecimal("defaultscore");

            // When no range is kept for the row, or the interval does not step upwards, the only
            // allowed value is the default score itself.
            if (scorestart == null || scoreend == null || scoreinterval.compareTo(BigDecimal.ZERO) <= 0) {
                scoreList.add(defaultscore.setScale(1, BigDecimal.ROUND_HALF_UP));
                return scoreList;
            }
            // Steps from the start score by scoreinterval up to and including the end. With start
            // 1, end 3 and interval 0.5 this gives 1.0, 1.5, 2.0, 2.5, 3.0. A 3.2 end with the
            // same interval stops at 3.0.
            for (BigDecimal score = scorestart; score.compareTo(scoreend) <= 0; score = score.add(scoreinterval)) {
                scoreList.add(score.setScale(1, BigDecimal.ROUND_HALF_UP));
            }
        }
        // Values are rounded to one decimal place, so a step of 0.25 from 1 yields 1.0, 1.3, 1.5,
        // 1.8, 2.0 up to the end.
        return scoreList;
    }

}
