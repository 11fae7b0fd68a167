/*
 * Decides whether incoming declaration or payment messages should trigger an automatic update, and
 * gathers the periods stored in tcret_ccxws_zb_hb rows for one main data id. Domestic topics are
 * checked by checkHandleMessage and overseas scenes by checkHandleMessageOverSea, and both share
 * the same three trigger events. Periods come back as "start#end" strings, and same-day periods
 * are widened to the whole month.
 */
package kd.taxc.tctrc.common.util.biz;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareMQEvent;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.mq.oversea.MessageSceneType;
import kd.taxc.tctrc.common.entity.EleUpdateBean;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.StringUtil;

public class EleAutoUpdateUtil {

    /**
     * The events that trigger an update: audit, delete and import. Both message checks match
     * against this array.
     */
    private static final DeclareMQEvent[] NEED_AUTO_EVENTS = new DeclareMQEvent[]{DeclareMQEvent.AUDIT, DeclareMQEvent.DELETE, DeclareMQEvent.IMPORT};

    private static final String TCRET_CCXWS_ZB_HB = "tcret_ccxws_zb_hb";

    private static final String SELECTED_FIELDS = "startdate,enddate";


    private static final String CONDITION_FIELDS = "sbbid";


    /**
     * Joins start and end in the strings mergePeriods returns. It is public so callers can split
     * those strings with the same separator.
     */
    public static final String SPLIT = "#";


    private static final List<String> SCENE_LIST = Arrays.asList(MessageSceneType.OVERSEADRAFT.name(), MessageSceneType.ACCRUALDRAFT.name(), MessageSceneType.PROVISTONCOMPARE.name());


    /**
     * Parses the date, moves it to the first day of its month and formats it back, using
     * DateUtils' own format.
     */
    public static String transformStartDate(String startDate) {
        return DateUtils.format(DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(startDate)));
    }


    /**
     * Works the same way as transformStartDate, but moves the date to the last day of its month.
     */
    public static String transformEndDate(String endDate) {
        return DateUtils.format(DateUtils.getLastDateOfMonth(DateUtils.stringToDate(endDate)));
    }


    /**
     * Because && binds before ||, this is true for the DECLARE topic with one of the three trigger
     * events, or for the PAY topic with any event at all.
     */
    public static boolean checkHandleMessage(String event, String topic) {
        return (StringUtil.equals(topic, DeclareMQType.DECLARE.name()) && Arrays.stream(NEED_AUTO_EVENTS)
                .anyMatch(v -> StringUtil.equals(v.name(), event))) || StringUtil.equals(topic, DeclareMQType.PAY.name());
    }


    /**
     * Queries rows whose sbbid equals the bean's main data id. Rows missing either date are
     * skipped, and the HashSet drops duplicate periods. An empty result gives an empty set.
     */
    public static HashSet<String> mergePeriods(EleUpdateBean updateBean) {
        QFilter sbbidFilter = new QFilter(CONDITION_FIELDS, "=", updateBean.getMaindataid());
        HashSet<String> resultSet = Sets.newHashSet();
        DynamicObjectCollection tcretCcxwszbHb = QueryServiceHelper.query(TCRET_CCXWS_ZB_HB, SELECTED_FIELDS, new QFilter[]{sbbidFilter});
        if (EmptyCheckUtils.isNotEmpty(tcretCcxwszbHb)) {
            tcretCcxwszbHb.stream().filter(o -> {
                return o.get("startdate") != null && o.get("enddate") != null;
            }).forEach(p -> {
                String startdate = DateUtils.format(p.getDate("startdate"));
                String enddate = DateUtils.format(p.getDate("enddate"));
                // A single-day period is widened to its whole month. For example, a row whose
                // start and end are both the 15th of a month yields "first day of that month#last
                // day of that month".
                if (StringUtil.equals(startdate, enddate)) {
                    startdate = transformStartDate(startdate);
                    enddate = transformEndDate(enddate);
                }
                resultSet.add(startdate + SPLIT + enddate);
            });
        }
        return resultSet;
    }


    /**
     * The topic must be one of the three overseas scene names. Here the event is compared ignoring
     * case, unlike in checkHandleMessage.
     */
    public static boolean checkHandleMessageOverSea(String event, String topic) {
        return SCENE_LIST.contains(topic) && Arrays.stream(NEED_AUTO_EVENTS).anyMatch(v -> StringUtil.equalsIgnoreCase(v.name(), event));
    }
}
