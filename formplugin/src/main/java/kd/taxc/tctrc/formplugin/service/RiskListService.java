/*
 * Helpers shared by the risk definition and risk run lists. They format the run-time column, add a
 * label filter column and rewrite list filters. The page cache key "labelId" links them:
 * setRiskPageCache writes the label ids chosen in the last search, and setCommonFilterColumn and
 * setRunListLabelFilter read those ids back through getCachedLabelIds. A label filter therefore
 * only takes effect after a search has cached it. replaceOrgFilter lets a passed org id override
 * every run-org condition from the filter panel.
 */
package kd.taxc.tctrc.formplugin.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.orm.query.QFilter;
import kd.taxc.tctrc.common.element.TimeDeviatedEnum;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

/**
 * 风险定义列表与风险运行列表共用：运行时间点列、标签过滤、组织过滤
 */
public class RiskListService {

    /**
     * 标签过滤的缓存键：最近一次查询选中的标签id（JSON数组）
     */
    private static final String LABEL_ID = "labelId";

    /**
     * 过滤面板中标签字段上报的过滤字段
     */
    private static final String LABEL_FIELD = "labelid.id";

    /**
     * 运行列表中风险的标签字段
     */
    private static final String RUN_LIST_LABEL_FIELD = "risk.labelentity.labelid";

    /**
     * Prefix of every run-org filter property that replaceOrgFilter removes.
     */
    private static final String RUN_ORG = "runorg";

    /**
     * 运行时间点列：按计算类型显示，如月度“每月15日”，季度“每季度第1个月15日”；
     * 计算类型或日为空时保持原显示
     *
     * @param event   列表行数据事件
     * @param calType 计算类型（TimeDeviatedEnum 编码）
     * @param month   期间内第几个月，月度时不用
     * @param day     日
     */
    public static void setRiskListCalType(PackageDataEvent event, String calType, String month, String day) {
        // An unknown calculation type gives null, and the column keeps its original display.
        TimeDeviatedEnum timeDeviatedEnum = TimeDeviatedEnum.getEnumByDeviatedType(calType);
        if (timeDeviatedEnum == null || EmptyCheckUtils.isEmpty(day) || day.trim().isEmpty()) {
            return;
        }
        String period = TimeDeviatedEnum.getMsgByDeviatedType(calType);
        // The month is used only for non-monthly types with a non-blank month. For example, a
        // quarterly type with a blank month still uses the shorter every-period-and-day form.
        if (TimeDeviatedEnum.TIME_DEVIATION_MONTH == timeDeviatedEnum || EmptyCheckUtils.isEmpty(month) || month.trim().isEmpty()) {
            String format = ResManager.loadKDString("每%1$s%2$s日", "RiskListService_0", "taxc-tctrc-formplugin", new Object[0]);
            event.setFormatValue(String.format(format, period, day.trim()));
        } else {
            String format = ResManager.loadKDString("每%1$s第%2$s个月%3$s日", "RiskListService_1", "taxc-tctrc-formplugin", new Object[0]);
            event.setFormatValue(String.format(format, period, month.trim(), day.trim()));
        }
    }

    /**
     * 过滤面板添加“标签”字段，默认值取最近一次查询的标签
     *
     * @param args      过滤面板初始化参数
     * @param pageCache 页面缓存
     * @param view      列表视图
     */
    public static void setCommonFilterColumn(FilterContainerInitArgs args, IPageCache pageCache, IFormView view) {
        // The column is defined on the label number, while a search reports the label's id field
        // (LABEL_FIELD). That id field is what setRiskPageCache looks for.
        CommonFilterColumn labelColumn = new CommonFilterColumn("labelid.number");
        labelColumn.setCaption(new LocaleString(ResManager.loadKDString("标签", "RiskListService_2", "taxc-tctrc-formplugin", new Object[0])));
        List<Long> labelIds = getCachedLabelIds(pageCache);
        // Without cached ids, no default is set, so the column starts empty.
        if (!labelIds.isEmpty()) {
            labelColumn.setDefaultValues(labelIds);
        }
        args.addFilterColumn(labelColumn);
    }

    /**
     * 缓存最近一次查询的标签：查询条件含标签字段时记下所选标签id（未选为空数组）
     *
     * @param args      过滤面板查询参数
     * @param pageCache 页面缓存
     */
    public static void setRiskPageCache(FilterContainerSearchClickArgs args, IPageCache pageCache) {
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        // Without a FieldName list, nothing is cached and the previous labels stay.
        if (currentCommonFilter == null || currentCommonFilter.get("FieldName") == null) {
            return;
        }
        // 查询的字段中没有标签时，保留原缓存
        if (currentCommonFilter.get("FieldName").contains(LABEL_FIELD)) {
            List<Object> values = currentCommonFilter.get("Value");
            // A null value list is stored as an empty array, which clears the cached labels for
            // later reads.
            pageCache.put(LABEL_ID, SerializationUtils.toJsonString(values == null ? new ArrayList<>() : values));
        }
    }

    /**
     * 风险所属组织替换运行组织过滤条件：打开列表时传入了组织（非“all”），以该组织代替过滤面板的运行组织条件
     *
     * @param qFilterList 列表过滤条件
     * @param orgId       传入的组织id
     */
    public static void replaceOrgFilter(List<QFilter> qFilterList, Object orgId) {
        // Null, empty or "all" leaves the filters unchanged.
        if (EmptyCheckUtils.isEmpty(orgId) || "all".equals(String.valueOf(orgId))) {
            return;
        }
        // Every filter on a run-org property is removed first, so exactly one run-org condition
        // remains. orgId must be numeric text, or Long.parseLong throws.
        qFilterList.removeIf(filter -> filter.getProperty() != null && filter.getProperty().startsWith(RUN_ORG + "."));
        qFilterList.add(new QFilter(RUN_ORG + ".id", "=", Long.parseLong(String.valueOf(orgId))));
    }

    /**
     * 运行列表的标签过滤：过滤面板的标签条件（列表实体上没有该字段）换为风险的标签
     *
     * @param qFilterList 列表过滤条件
     * @param pageCache   页面缓存
     */
    public static void setRunListLabelFilter(List<QFilter> qFilterList, IPageCache pageCache) {
        // Every label filter from the panel is removed. A label condition on the run list is added
        // only when the cache holds ids, so an empty cache applies no label filter.
        qFilterList.removeIf(filter -> filter.getProperty() != null && filter.getProperty().startsWith("labelid."));
        List<Long> labelIds = getCachedLabelIds(pageCache);
        if (!labelIds.isEmpty()) {
            qFilterList.add(new QFilter(RUN_LIST_LABEL_FIELD, "in", labelIds));
        }
    }

    /**
     * 缓存的标签id，空串与非数字忽略
     */
    private static List<Long> getCachedLabelIds(IPageCache pageCache) {
        String json = pageCache.get(LABEL_ID);
        // The cache holds a JSON array read back as strings, whatever types were written.
        List<String> labelIds = EmptyCheckUtils.isEmpty(json) ? null : SerializationUtils.fromJsonStringToList(json, String.class);
        if (labelIds == null) {
            return new ArrayList<>();
        }
        // Only values made of digits after trimming are kept. For example, ["12", " 34 ", "x", ""]
        // gives [12, 34], and negative numbers are dropped as well.
        return labelIds.stream().filter(v -> v != null && v.trim().matches("\\d+"))
                .map(v -> Long.parseLong(v.trim())).collect(Collectors.toList());
    }
}
