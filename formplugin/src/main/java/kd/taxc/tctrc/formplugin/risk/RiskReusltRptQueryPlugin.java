/*
 * Builds the data for a risk-frequency report. It loads risk run results, groups them by the field
 * chosen under the "totalbase" summary basis, and produces one report row per group with counts
 * for each risk level. query calls getFilter first, which puts the report's QFilters under the key
 * "master". collectDataSet then checks the summary basis, loads the records with those filters and
 * hands them to doCollectDataSet. doCollectDataSet groups and sorts the records, builds a
 * RiskResultCardInfoBean for each group through doCreateCardInfo and the reflection-based level
 * counting, and turns the beans into an Algo DataSet. getColumns separately renames the risk-level
 * column captions to the configured level names.
 */
package kd.taxc.tctrc.formplugin.risk;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tctrc.common.entity.risk.RiskResultCardInfoBean;
import kd.taxc.tctrc.common.entity.risk.RowMetaMsgInfo;
import kd.taxc.tctrc.common.entity.risk.SortBean;
import kd.taxc.tctrc.common.enums.RiskResultRptColEnum;
import kd.taxc.tctrc.common.enums.SumColEnum;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.biz.BizCommomUtil;
import kd.taxc.tctrc.common.util.biz.RiskLevelUtils;

/**
 * @Description: 风险频率统计
 */
public class RiskReusltRptQueryPlugin extends AbstractReportListDataPlugin {
    private static Log logger = LogFactory.getLog(RiskReusltRptQueryPlugin.class);
    public static final String SYSTEM_TYPE = "taxc-tctrc-formplugin";
    
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Only columns whose caption contains the risk-level text are renamed. That text is
        // removed and the remainder is parsed as the level's position. For example, the text
        // followed by " 2" gives no = 2; if at least three levels exist, the caption becomes the
        // third level's name plus the total suffix. A remainder that is not an integer makes
        // parseInt throw.
        List<AbstractReportColumn> columnList = super.getColumns(columns);
        for (int i = 0; i < columnList.size(); i++) {
            AbstractReportColumn column = columnList.get(i);
            String caption = column.getCaption().toString();
            if (caption.contains(RiskLevelUtils.getRiskLevel())) {
                Integer no = Integer.parseInt(caption.replaceAll(RiskLevelUtils.getRiskLevel(), "").trim());
                DynamicObjectCollection dyoList = RiskLevelUtils.getRiskLevelDb();
                // Positions at or past the number of configured levels keep their original
                // caption.
                if (no < dyoList.size()) {
                    column.setCaption(new LocaleString(dyoList.get(no).getString("name") + RiskLevelUtils.getStringRiskTotal()));
                }
            }
        }
        return columnList;
    }
    
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        return collectDataSet(getFilter(reportQueryParam));
    }
    
    private DataSet collectDataSet(Map<String, List<QFilter>> type2QFilterListMap) {
        // 查询列
        String mainSelectField =
                "id,risk,rlevel.id,runorg,risk.labelid";
        // Called only for its check: it throws when the summary basis is empty, so no records are
        // loaded without one. Its returned sort order is not applied to the load below.
        getorderby();
        
        FilterInfo filterInfo = getQueryParam().getFilter();
        String totalBase = filterInfo.getString("totalbase");
        //汇总依据
        SumColEnum sumColEnum = SumColEnum.getEnumByCode(totalBase);
        // 取所有数据
        DynamicObject[] dynamicObjects =
                BusinessDataServiceHelper.load("tctrc_risk_run_result", mainSelectField,
                        getQueryFilter(type2QFilterListMap, "master"));
        
        // getQueryFilter returns null when the "master" list is empty, and that null is passed to
        // load as the filter.
        return doCollectDataSet(sumColEnum, dynamicObjects);
    }
    
    private DataSet doCollectDataSet(SumColEnum sumColEnum,
                                     DynamicObject[] dynamicObjects) {
        List<RowMetaMsgInfo> rowMetaMsgInfos =
                RiskResultRptColEnum.getDynamicCol(sumColEnum.getRemoveColList());
        // 无结果数据
        if (null == dynamicObjects || dynamicObjects.length == 0) {
            Collection<Object[]> coll = new ArrayList<>();
            RowMeta rowMeta = BizCommomUtil.createRowMeta(rowMetaMsgInfos);
            CollectionInput inputs = new CollectionInput(rowMeta, coll);
            return Algo.create(getClass().getName() + "tctrc_risk_run_result" + "tctrc_risk_definition")
                    .createDataSet(new Input[] { inputs });
        }
        //数据分组，返回列信息
        Function<SortBean, RiskResultCardInfoBean> doCreateCardInfoFunc = sortBean -> doCreateCardInfo(sortBean.getValue(), sumColEnum);
        Function<Map.Entry<String, List<DynamicObject>>, SortBean> createSortBeanFunc = entry -> new SortBean(entry.getKey(), entry.getValue(), entry.getValue().size());
        
        // Records whose grouping object is empty are dropped. The rest are grouped by that
        // object's id, and the groups are ordered by record count, largest first. Groups with
        // equal counts have no fixed order, since they come from a HashMap. Each group becomes one
        // card bean.
        List<RiskResultCardInfoBean> cardInfoBeanList = Arrays.stream(dynamicObjects)
                .filter(item -> !ObjectUtils.isEmpty(item.getDynamicObject(sumColEnum.getColGroupField())))
                .collect(Collectors.groupingBy(item -> ((DynamicObject) item.get(sumColEnum.getColGroupField())).getString("id")))
                .entrySet()
                .stream()
                .map(createSortBeanFunc)
                .sorted(Comparator.comparing(SortBean::getSize).reversed())
                .map(doCreateCardInfoFunc).collect(Collectors.toList());
        return createRowDataList(cardInfoBeanList, rowMetaMsgInfos, dynamicObjects[0]);
    }
    
    private DataSet createRowDataList(List<RiskResultCardInfoBean> cardInfoBeanList,
                                      List<RowMetaMsgInfo> rowMetaMsgInfos,
                                      DynamicObject dynamicObject) {
        // Row metadata and row values are built from the same rowMetaMsgInfos list, so the columns
        // and the values in each row line up.
        RowMeta rowMeta = BizCommomUtil.createRowMeta(rowMetaMsgInfos);
        // 结果集
        Collection<Object[]> coll = new ArrayList<>();
        
        for (RiskResultCardInfoBean row : cardInfoBeanList) {
            Object[] resRow = createRow(row, rowMetaMsgInfos);
            coll.add(resRow);
        }
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        return Algo.create(getClass().getName() + "tctrc_risk_run_result" + "tctrc_risk_definition")
                .createDataSet(new Input[] { inputs });
    }
    
    /**
     * 依据返回信息创建数据行
     *
     * @param cardInfo 风险定义整体信息
     * @param rowMetaMsgInfos 结果集生成元数据
     * @return 数据行
     */
    private Object[] createRow(RiskResultCardInfoBean cardInfo, List<RowMetaMsgInfo> rowMetaMsgInfos) {
    
        // The array length comes from the column metadata, while the writes below follow a fixed
        // order of 22 values. That order has to match the column order that getDynamicCol returns.
        Object[] row = new Object[rowMetaMsgInfos.size()];
        // 设置参数
        int index = 0;
        // 是否置顶
        row[index++] = "1";
        row[index++] = cardInfo.getCardpkid() ;
        // 行pkid
        row[index++] = cardInfo.getRowpkid() ;
        row[index++] = cardInfo.getNumber();
        row[index++] = cardInfo.getTitle();
        row[index++] = cardInfo.getType();
        row[index++] = cardInfo.getRisktotal();
        row[index++] = cardInfo.getRisklevel0();
        row[index++] = cardInfo.getRisklevel1();
        row[index++] = cardInfo.getRisklevel2();
        row[index++] = cardInfo.getRisklevel3();
        row[index++] = cardInfo.getRisklevel4();
        row[index++] = cardInfo.getRisklevel5();
        row[index++] = cardInfo.getRisklevel6();
        row[index++] = cardInfo.getRisklevel7();
        row[index++] = cardInfo.getRisklevel8();
        row[index++] = cardInfo.getRisklevel9();
        row[index++] = cardInfo.getHighrisktotal();
        row[index++] = cardInfo.getMidrisktotal();
        row[index++] = cardInfo.getLowrisktotal();
        row[index++] = cardInfo.getTaxtype();
        row[index++] = cardInfo.getLabel();
        row[index++] = cardInfo.getRiskdesc();
    
        return row;
    }
    
    /**
     * 生成风险卡片信息
     *
     * @param rowList 行明细数据
     * @param sumColEnum 汇总依据信息
     * @return 风险卡片信息
     */
    private RiskResultCardInfoBean doCreateCardInfo(List<DynamicObject> rowList, SumColEnum sumColEnum) {
        // Records are grouped by risk-level id, so each group's list size is that level's count
        // for this card.
        Map<String, List<DynamicObject>> risklevelMap = rowList.stream().collect(Collectors.groupingBy(item -> item.getString("rlevel.id")));
        //获取风险等级数量
        RiskResultCardInfoBean result = getriskLevelCount(risklevelMap);
        // Descriptive fields are taken from the first record, since all records in the group share
        // the same grouping object.
        DynamicObject groupObj = (DynamicObject) rowList.get(0).get(sumColEnum.getColGroupField());
        String title = groupObj.getString("name");
        result.setTitle(title);
        result.setNumber(groupObj.getString("number"));
        result.setRowpkid(groupObj.getString("id"));
        // The card id comes from the enum's separate group field, which may differ from the column
        // group field used for grouping.
        result.setCardpkid(rowList.get(0).getDynamicObject(sumColEnum.getGroupField()).getString("id"));
        DynamicObject risk = (DynamicObject) rowList.get(0).get("risk");
        result.setType(risk.getString("riskType"));
        result.setRiskdesc(risk.getString("describe"));
    
        DynamicObjectCollection taxtypes = risk.getDynamicObjectCollection("taxtypemul");
        if (EmptyCheckUtils.isNotEmpty(taxtypes)) {
            // Tax type names are read from property index 1 of each multi-select entry and joined
            // with a full-width semicolon. Labels below are joined with a comma instead.
            String taxTypeName = taxtypes.stream()
                    .map(taxtype -> ((DynamicObject) taxtype.get(1)).getLocaleString("name").getLocaleValue()).collect(Collectors.joining("；"));
            result.setTaxtype(taxTypeName);
        }
        DynamicObjectCollection labelEntity = risk.getDynamicObjectCollection("labelentity");
        if (!CollectionUtils.isEmpty(labelEntity)) {
            String labelName = labelEntity.stream().map(labelEntry -> labelEntry.getDynamicObject("labelid").getString("name")).collect(Collectors.joining(","));
            result.setLabel(labelName);
        }
        // The ids of the group's records are kept without duplicates.
        result.setPkids(rowList.stream().map(item -> item.getString("id")).distinct().collect(Collectors.toList()));
        return result;
    }
    
    /**
     * 按风险等级统计数量
     */
    public static RiskResultCardInfoBean getriskLevelCount(Map<String, List<DynamicObject>> risklevelMap) {
        // Keys are "risklevel" plus the level's position in the configured level list, matching
        // the bean property names. For example, with levels [A, B, C] and two records at B, the
        // map holds only risklevel1 = 2.
        Map<String, Integer> countMap = new HashMap<String, Integer>(10);
        
        DynamicObjectCollection dyoList = RiskLevelUtils.getRiskLevelDb();
        for (int i = 0; i < dyoList.size(); i++) {
            String id = dyoList.get(i).getString("id");
            // Levels that have no records get no entry here; fillRiskLevelCounts then sets those
            // to "0".
            if (risklevelMap.get(id) != null) {
                countMap.put("risklevel" + i, risklevelMap.get(id).size());
            }
        }
        
        try {
            return fillRiskLevelCounts(RiskResultCardInfoBean.class, countMap);
        } catch (Exception e) {
            // Any reflection failure is logged and rethrown as a business exception with a
            // localized message.
            logger.error("（风险频率统计）RiskResultCardInfoBean自适应赋值失败", e);
            throw new KDBizException(
                    ResManager.loadKDString("风险频率统计自适应风险等级失败。", "RiskReusltRptQueryPlugin_3", SYSTEM_TYPE,
                            new Object[0]));
        }
        
    }
    
    /**
     * 通过反射为 risklevel* 属性赋值，并汇总风险总数
     */
    public static RiskResultCardInfoBean fillRiskLevelCounts(Class<?> tclass, Map<String, Integer> countMap) throws Exception {
        
        // The class is loaded again by name and then instantiated, which needs a no-argument
        // constructor it can reach.
        Class<?> aClass = Class.forName(tclass.getCanonicalName());
        Object bean = aClass.newInstance();
        
        // Only fields declared directly on the class are scanned; inherited fields are not.
        Field[] fields = aClass.getDeclaredFields();
        //该工具类可用来对javaBean进行填充
        PropertyDescriptor descriptor = null;
        
        Integer totalCount = 0;
        for (int i = 0; i < fields.length; i++) {
            // Each field with this prefix must have a bean setter that accepts a String, because
            // the values are passed as String.
            if (fields[i].getName().startsWith("risklevel")) {
                Integer count = countMap.get(fields[i].getName());
                //创建一个可以操作javaBean的方法属性描述器:Property
                descriptor = new PropertyDescriptor(fields[i].getName(), aClass);
                //获取set方法
                Method setMethod = descriptor.getWriteMethod();
                //给bean实体类的属性进行赋值
                if (count != null) {
                    setMethod.invoke(bean, String.valueOf(count));
                    // The total adds up only the counts whose key matches a declared field. A
                    // level whose position has no matching field is left out of both the row and
                    // risktotal. Continuing the example above: risklevel1 = "2", every other field
                    // = "0", and risktotal = "2".
                    totalCount = totalCount + count;
                } else {
                    setMethod.invoke(bean, "0");
                }
            }
        }
        
        // This cast succeeds only when tclass is RiskResultCardInfoBean or one of its subclasses.
        RiskResultCardInfoBean cardBean = (RiskResultCardInfoBean) bean;
        cardBean.setRisktotal(String.valueOf(totalCount));
        return cardBean;
    }
    /**
     * 过滤项QFilter
     */
    private QFilter[] getQueryFilter(Map<String, List<QFilter>> type2QFilterListMap, String type) {
        // Returns null, not an empty array, when the type has no filters or an empty list.
        if (CollectionUtils.isEmpty(type2QFilterListMap.get(type))) {
            return null;
        }
        return type2QFilterListMap.get(type).toArray(new QFilter[type2QFilterListMap.get(type).size()]);
    }
    
    private String[] getorderby() {
        FilterInfo filterInfo = getQueryParam().getFilter();
        String totalBase = filterInfo.getString("totalbase");
        // An empty summary basis stops the query with a localized prompt to fill it in.
        if (StringUtil.isEmpty(totalBase)) {
            throw new KDBizException(
                    ResManager.loadKDString("请填写“汇总依据”。", "RiskReusltRptQueryPlugin_0", SYSTEM_TYPE,
                            new Object[0]));
        }
        return new String[] { "runtime desc" };
    }
    
    /**
     * 分类QFilter
     */
    private Map<String, List<QFilter>> getFilter(ReportQueryParam reportQueryParam) {
        
        FilterInfo filterInfo = reportQueryParam.getFilter();
        List<FilterItemInfo> items = filterInfo.getFilterItems();
        // The query is refused when the filter panel has no items at all.
        if (CollectionUtils.isEmpty(items)) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择“过滤条件”。", "RiskReusltRptQueryPlugin_1", SYSTEM_TYPE,
                            new Object[0]));
        }
        Map<String, List<QFilter>> type2QFilterListMap = new HashMap<>();
        
        if (CollectionUtils.isEmpty(reportQueryParam.getFilter().getQFilters())) {
            // When no QFilters were produced, a single filter requiring id = 0 is set on the query
            // parameters and used instead.
            reportQueryParam.getFilter().setQFilters(Collections.singletonList(new QFilter("id", "=", 0L)));
        }
        // Only the "master" key is filled; collectDataSet reads its filters from this key.
        type2QFilterListMap.put("master", reportQueryParam.getFilter().getQFilters());
        
        return type2QFilterListMap;
    }
    
}
