/*
 * Shared helpers for the health check forms: validation of the filter fields, date formats and
 * localised fixed texts. checkInput reads the form's org, startdate and enddate fields and stops
 * at the first problem, showing a single tip notification. The other getters only return constants
 * or texts loaded through ResManager.
 */
package kd.taxc.tctrc.common.checkup;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

/**
 * 健康检测公共方法
 */
public class HealthUtil {

    public static final BigDecimal ONEHUNDRED = new BigDecimal(100);

    /**
     * Pattern used for the three-year column headers.
     */
    private static final String YYYYMM_CHINESE = "yyyy年MM月";

    /**
     * 检测条件：税务组织、所属期间起止均已选择，且起始月份不晚于截止月份；不满足时提示并返回false
     */
    public static boolean checkInput(IFormView view) {
        IDataModel model = view.getModel();
        if (EmptyCheckUtils.isEmpty(model.getValue("org"))) {
            view.showTipNotification(ResManager.loadKDString("请选择“税务组织”。", "HealthUtil_0", "taxc-tctrc-common", new Object[0]));
            return false;
        }
        Date start = (Date) model.getValue("startdate");
        Date end = (Date) model.getValue("enddate");
        if (start == null || end == null) {
            view.showTipNotification(ResManager.loadKDString("请选择“所属期间”。", "HealthUtil_1", "taxc-tctrc-common", new Object[0]));
            return false;
        }
        // Comparing the first day of the start month with the last day of the end month ignores
        // the day: start 2023-03-20 with end 2023-03-05 passes, while start 2023-04-01 with end
        // 2023-03-31 fails.
        if (DateUtils.getFirstDateOfMonth(start).after(DateUtils.getLastDateOfMonth(end))) {
            view.showTipNotification(ResManager.loadKDString("所属期间起不能晚于所属期间止。", "HealthUtil_2", "taxc-tctrc-common", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 所在月的最后一天
     */
    public static Date getLastDateOfMonth(Date date) {
        // Delegates to DateUtils, so health check code can take its date helpers from this class.
        return DateUtils.getLastDateOfMonth(date);
    }

    public static String getYyyymmChinese() {
        return YYYYMM_CHINESE;
    }

    public static String getYyyymmddChinese() {
        return DateUtils.YYYYMMDD_CHINESE;
    }

    /**
     * 所得额项目名称
     */
    public static String getSde() {
        return ResManager.loadKDString("所得额利润率", "HealthUtil_3", "taxc-tctrc-common", new Object[0]);
    }

    /**
     * 条件之间的连接词
     */
    public static String getAnd() {
        // The spaces around the word let callers join conditions without adding their own.
        return ResManager.loadKDString(" 且 ", "HealthUtil_4", "taxc-tctrc-common", new Object[0]);
    }

    /**
     * 合计行标识
     */
    public static String getSumRowFlag() {
        return ResManager.loadKDString("合计", "HealthUtil_5", "taxc-tctrc-common", new Object[0]);
    }

    /**
     * 无数据时的显示
     */
    public static String getFormatNoValueString() {
        return ResManager.loadKDString("无数据", "HealthUtil_6", "taxc-tctrc-common", new Object[0]);
    }
}
