/*
 * Looks up, in the risk score scheme in force today, the entry row for one risk level and turns
 * its scores into plain text for a form: either the list of scores the user can pick or the
 * default score. Both public methods go through the one query, so each call reads the store once.
 * Both return null when no enabled, effective scheme holds the level.
 */
package kd.taxc.tctrc.formplugin.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.util.RiskScoreSchemeValidatorUtils;

/**
 * 风险等级得分：取当前生效的风险分级打分方案中该等级的得分
 */
public class RiskScoreService {

    private static final String TCTRC_RISK_SCORE_SCHEME = "tctrc_risk_score_scheme";

    /**
     * The aliases flatten the entry fields, so the row read back carries the scheme's interval
     * next to the level's start, end and default score, each under a short key.
     */
    private static final String SELECT_FIELDS = "id,scoreinterval,entryentity.scorestart as scorestart,"
            + "entryentity.scoreend as scoreend,entryentity.defaultscore as defaultscore";

    /**
     * 该等级可选的得分，从“得分从”按分值间隔到“得分止”
     */
    public static List<String> getScoresByLevelId(long levelId) {
        DynamicObject levelRow = queryLevelRow(levelId);
        if (levelRow == null) {
            return null;
        }
        return RiskScoreSchemeValidatorUtils.getScoresByLevelId(levelRow, levelRow.getBigDecimal("scoreinterval"))
                .stream().map(BigDecimal::toPlainString).collect(Collectors.toList());
    }

    /**
     * 该等级的默认得分
     */
    public static String getDefaultScoreByLevelId(long levelId) {
        DynamicObject levelRow = queryLevelRow(levelId);
        if (levelRow == null || levelRow.getBigDecimal("defaultscore") == null) {
            return null;
        }
        // Rounds half up to one place: a default of 85.25 reads "85.3" and 85 reads "85.0".
        return levelRow.getBigDecimal("defaultscore").setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /**
     * 当前生效（已启用，生效日期不晚于今天，失效日期为空或不早于今天）的方案中该等级的分录行
     */
    private static DynamicObject queryLevelRow(long levelId) {
        Date today = new Date();
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("effectdate", "<=", today));
        filter.and(QFilter.isNull("invaliddate").or(new QFilter("invaliddate", ">=", today)));
        filter.and(new QFilter("entryentity.risklevel", "=", levelId));
        return QueryServiceHelper.queryOne(TCTRC_RISK_SCORE_SCHEME, SELECT_FIELDS, new QFilter[]{filter});
    }
}
