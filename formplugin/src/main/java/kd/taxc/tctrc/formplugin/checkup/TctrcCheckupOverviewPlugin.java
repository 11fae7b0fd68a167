/*
 * Summarises risk run results on a check overview page after a successful "checkup" operation,
 * using two pie charts and the otherentry grid for the chosen org and month-aligned period. When
 * the page cache marks an existing record, the summary is read back from tctrc_riskcheck_record by
 * sbbid. Otherwise it is recounted from tctrc_check_list and tctrc_risk_run_result, drawn, and
 * saved as a new record. Both paths store slice-label-to-ids maps under the page cache keys
 * riskpagecache and taxtypepagecache. click reads these maps, so a slice click can only open
 * results after a check has filled them, while grid hyperlinks open the ids kept in each row.
 */
package kd.taxc.tctrc.formplugin.checkup;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.ShowType;
import kd.bos.form.chart.PieChart;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.common.util.BigDecimalUtil;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.RiskScoreViewUtils;
import kd.taxc.tctrc.formplugin.analysis.RiskEchartsHelper;

/**
 * Pie chart clicks arrive through click, and grid hyperlink clicks arrive through hyperLinkClick,
 * which is why this plugin also implements HyperLinkClickListener.
 */
public class TctrcCheckupOverviewPlugin extends AbstractFormPlugin implements HyperLinkClickListener{

    private static Log logger = LogFactory.getLog(TctrcCheckupOverviewPlugin.class);

    /**
     * Control keys of the two pie charts: PIECHARTAP shows the split by rlevel, and PIECHARTAP1
     * shows the split by tax type name; click compares the clicked control's key against them.
     */
    private static final String PIECHARTAP = "piechartap";
    private static final String PIECHARTAP1 = "piechartap1";

    /**
     * Without these registrations neither click nor hyperLinkClick would fire, because both charts
     * and the otherentry grid report to this plugin only after addClickListener and
     * addHyperClickListener.
     */
    @Override
    public void registerListener(EventObject e) {
        PieChart chart = this.getControl(PIECHARTAP);
        chart.addClickListener(this);
        PieChart chart1 = this.getControl(PIECHARTAP1);
        chart1.addClickListener(this);
        addItemClickListeners("toolbarap");
        // 获取EntryGrid控件
        EntryGrid entryGrid = this.getControl("otherentry");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Acts only when the operation result exists, succeeded, and has the key "checkup"; any other
     * operation leaves the page unchanged.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // 判断是否为检测操作触发的事件
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess() && "checkup".equals(args.getOperateKey())) {
            // The page cache value checkResult must be exactly the string "true" for the page to
            // refresh; this class only reads that key.
            String result = this.getPageCache().get("checkResult");
            // 检测成功后再初始化数据
            if (Boolean.TRUE.toString().equals(result)) {
                // The period is widened to whole months, so a start date on the 15th becomes the
                // 1st, and the end becomes the last day of its month.
                Date startDate = getStartDate();
                Date endDate = getEndDate();
                Long orgid = getOrgid();
                // sbbid and isrecord are page cache strings; both paths pass sbbid to
                // Long.parseLong, so it must hold a numeric id.
                String sbbid = this.getPageCache().get("sbbid");
                String isrecord = this.getPageCache().get("isrecord");
                // 初始化数据
                this.initDrawChartAndData(orgid, startDate, endDate, sbbid, isrecord);
            }
        }
    }

    //初始化数据
    private void initDrawChartAndData(Long orgid, Date startDate, Date endDate, String sbbid, String isrecord) {
        // Both charts and all grid rows are cleared first, so a repeated check never adds new
        // slices or rows on top of the previous ones.
        PieChart pieChart = this.getControl(PIECHARTAP);
        PieChart pieChart1 = this.getControl(PIECHARTAP1);
        pieChart.clearData();
        pieChart.clearGraphic();
        pieChart1.clearData();
        pieChart1.clearGraphic();
        // 刷新控件
        pieChart.refresh();
        pieChart1.refresh();
        this.getModel().deleteEntryData("otherentry");
        // 已有检测记录，直接加载
        if(Boolean.TRUE.toString().equals(isrecord)){
            // Replay path: each stored record with this sbbid is processed in turn, so rows from
            // all of them are appended and the page cache keeps the maps of the last one.
            QFilter qFilter = new QFilter("sbbid", "=", Long.parseLong(sbbid));
            // 查询风险筛查检测记录的统计表数据
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tctrc_riskcheck_record",
                "sbbid,riskcollect,taxtypecollect,riskpkids_tag,taxtypepkids_tag,entryentity.scandimensions,entryentity.indexcount,entryentity.indexcount,entryentity.indexcountids_tag,entryentity.hitcount,entryentity.hitcountids_tag,entryentity.highcount,\n" +
                    " entryentity.highcountids_tag,entryentity.meddiescount,entryentity.meddiescountids_tag,entryentity.lowcount,entryentity.lowcountids_tag,\n" +
                    " entryentity.customcount1,entryentity.customcount1ids_tag,entryentity.customcount2,entryentity.customcount2ids_tag,\n" +
                    " entryentity.customcount3,entryentity.customcount3ids_tag,entryentity.customcount4,entryentity.customcount4ids_tag,\n" +
                    " entryentity.customcount5,entryentity.customcount5ids_tag,entryentity.customcount6,entryentity.customcount6ids_tag,\n" +
                    " entryentity.customcount7,entryentity.customcount7ids_tag",
                new QFilter[]{qFilter});
            for (DynamicObject dynamicObject : dynamicObjects) {
                String riskpkidsString  = dynamicObject.getString("riskpkids_tag");
                String taxtypepkidsString  = dynamicObject.getString("taxtypepkids_tag");
                String collectMapString = dynamicObject.getString("riskcollect");
                String taxtypeCollectMapString = dynamicObject.getString("taxtypecollect");
                // These JSON strings are the same maps the recount path serialised, keyed by
                // "name|count|percent" slice labels, so the charts and click lookups match what
                // was first computed.
                Map<String, Integer> collectMap = (Map<String, Integer>) SerializationUtils.fromJsonString(collectMapString, Map.class);
                Map<String, Integer> taxtypeCollectMap = (Map<String, Integer>) SerializationUtils.fromJsonString(taxtypeCollectMapString, Map.class);
                Map<String, List<Long>> riskpkidsStringMap = (Map<String,List<Long>>) SerializationUtils.fromJsonString(riskpkidsString, Map.class);
                Map<String, List<Long>> taxtypepkidsStringMap = (Map<String,List<Long>>) SerializationUtils.fromJsonString(taxtypepkidsString, Map.class);
                // The stored count maps are redrawn as they are, with the same "1" argument that
                // the recount path uses.
                RiskEchartsHelper.drawDistributeChart(collectMap, pieChart, "1");
                RiskEchartsHelper.drawDistributeChart(taxtypeCollectMap, pieChart1, "1");
                //存入PageCache
                this.getPageCache().put("riskpagecache", EmptyCheckUtils.isEmpty(riskpkidsStringMap) ? null : SerializationUtils.toJsonString(riskpkidsStringMap));
                this.getPageCache().put("taxtypepagecache", EmptyCheckUtils.isEmpty(taxtypepkidsStringMap) ? null : SerializationUtils.toJsonString(taxtypepkidsStringMap));
                DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
                // maxCount collects, across all stored rows, the highest custom column index that
                // carries a level name.
                int maxCount = 0;
                EntryGrid entryGrid = this.getControl("otherentry");
                for (DynamicObject entryObject : dynamicObjectCollection) {
                    //计算扫描维度统计表条目
                    int row = this.getModel().createNewEntryRow("otherentry");
                    this.getModel().setValue("scandimensions", entryObject.getString("scandimensions"), row);
                    this.getModel().setValue("indexcount", entryObject.getString("indexcount"), row);
                    this.getModel().setValue("indexcountids", entryObject.getString("indexcountids_tag"), row);
                    this.getModel().setValue("hitcount", entryObject.getString("hitcount"), row);
                    this.getModel().setValue("hitcountids", entryObject.getString("hitcountids_tag"), row);
                    this.getModel().setValue("highcount", entryObject.getString("highcount"), row);
                    this.getModel().setValue("highcountids", entryObject.getString("highcountids_tag"), row);
                    this.getModel().setValue("meddiescount", entryObject.getString("meddiescount"), row);
                    this.getModel().setValue("meddiescountids", entryObject.getString("meddiescountids_tag"), row);
                    this.getModel().setValue("lowcount", entryObject.getString("lowcount"), row);
                    this.getModel().setValue("lowcountids", entryObject.getString("lowcountids_tag"), row);
                    int i = 0;
                    //扫描范围自定义风险等级统计，只能7个风险等级
                    for (int k = 1; k <= 7; k++) {
                        // A stored custom value has the form "count|name", as written by
                        // createEntryentity; for example "4|X" gives the count 4 and the header
                        // "X" formatted through the resource text. The split uses an escaped pipe
                        // because split takes a regex.
                        String customcount = entryObject.getString("customcount" + k);
                        String customname = "";
                        if (EmptyCheckUtils.isNotEmpty(customcount)) {
                            String[] customnames = customcount.split("\\|");
                            customcount = customnames[0];
                            customname = customnames[1];
                        }
                        // Only the count part goes into the grid cell; a column with no stored
                        // value stays empty in this row.
                        this.getModel().setValue("customcount" + k, customcount, row);
                        this.getModel().setValue("customcount" + k + "ids", entryObject.getString("customcount" + k + "ids_tag"), row);

                        // Only a column with a name renames its header and moves i, so i ends as
                        // the highest named column in this row.
                        if (EmptyCheckUtils.isNotEmpty(customname)) {
                            i = k;
                            entryGrid.setColumnProperty("customcount" + k, "header", new LocaleString(String.format(ResManager.loadKDString("%s数量", "TctrcCheckupOverviewPlugin_0", "taxc-tctrc-formplugin",
                                new Object[0]), customname)));
                        }

                    }
                    // maxCount keeps the highest custom column used by any row, so
                    // hideCustomcount hides only columns that no row fills.
                    if (i >= maxCount) {
                        maxCount = i;
                    }
                }
                // Columns after maxCount are hidden; for example, a maxCount of 3 hides
                // customcount4 to customcount7.
                this.hideCustomcount(maxCount);
            }
        }
        // 无检测记录时重新统计
        else {
            // Recount path: a check list matches when entryentity1 names the org, its validity
            // starts no later than the period start and ends no earlier than the period end, and
            // enable is "1".
            QFilter qFilter = new QFilter("entryentity1.orgid", "in", orgid);
            QFilter startdateFilter = new QFilter("startDate", "<=", startDate);
            QFilter enddateFilter = new QFilter("enddate", ">=", endDate);
            QFilter enableFilter = new QFilter("enable", "=", "1");
            qFilter.and(startdateFilter);
            qFilter.and(enddateFilter);
            qFilter.and(enableFilter);
            // One row is returned per check list entry, with entryentity.riskdefinition aliased as
            // riskids.
            DynamicObjectCollection checkCollection = QueryServiceHelper.query("tctrc_check_list",
                "id,entryentity.riskdefinition as riskids", new QFilter[]{qFilter});
            // Fallback: when no list names the org, lists whose entryentity1 has no org are used
            // instead, under the same date and enable filters.
            if (EmptyCheckUtils.isEmpty(checkCollection)) {
                // 查询检测组织不存在的全部
                QFilter nullFilter = new QFilter("entryentity1.orgid", "is null", null);
                nullFilter.and(startdateFilter);
                nullFilter.and(enddateFilter);
                nullFilter.and(enableFilter);
                checkCollection = QueryServiceHelper.query("tctrc_check_list",
                    "id,entryentity.riskdefinition as riskids", new QFilter[]{nullFilter});
                if (EmptyCheckUtils.isEmpty(checkCollection)) {
                    // 全部隐藏
                    this.getView().setVisible(Boolean.FALSE, new String[] {
                        "customcount1", "customcount2", "customcount3",
                        "customcount4", "customcount5", "customcount6",
                        "customcount7"});
                    return;
                }
            }
            //风险等级id，用于查询风险运行结果对应的风险等级
            Map<String, Object> rlevelMap = getRlevelIds();
            List<Long> rlevelIds = new ArrayList<>(16);
            Map<Long, String> rlevelNameMap = new HashMap<>(16);
            if (rlevelMap != null) {
                rlevelIds = (List<Long>) rlevelMap.get("rlevelIds");
                rlevelNameMap = (Map<Long, String>) rlevelMap.get("rlevelIdVlue");
            }
            //风险定义id
            List<Long> riskids = checkCollection.stream().map(e -> e.getLong("riskids")).collect(Collectors.toList());
            /**
             * 风险运行结果查询条件
             */
            QFilter riskqFilter = new QFilter("runorg", "in", orgid);
            // Results must come from the org, carry a listed level, belong to a gathered risk, and
            // have both start and end dates inside the period.
            riskqFilter.and(new QFilter("rlevel.id", "in", rlevelIds));
            riskqFilter.and(new QFilter("risk.id", "in", riskids));
            riskqFilter.and(new QFilter("startdate", ">=", startDate));
            riskqFilter.and(new QFilter("enddate", "<=", endDate));
            // 结果的起止日期需全部在期间内

            DynamicObjectCollection rlevelResults = QueryServiceHelper.query("tctrc_risk_run_result",
                "id,runorg,startdate,enddate,rlevel,rlevel.name",
                new QFilter[]{riskqFilter});
            // When there are no results, the method returns with cleared charts and grid, and no
            // record is saved.
            if (EmptyCheckUtils.isEmpty(rlevelResults)) {
                return;
            }

            // The same filter is queried again to add tax type names from the multi-select
            // risk.taxtypemul. This can give one row per tax type of a result's risk, so one
            // result id may fall under several tax type groups.
            DynamicObjectCollection taxtypeResults = QueryServiceHelper.query("tctrc_risk_run_result",
                "id,runorg,startdate,enddate,rlevel,risk.taxtypemul.fbasedataid.name as taxtypename,rlevel.name",
                new QFilter[]{riskqFilter});

            // The level shares use the full result count as the denominator.
            int riskTotalCount = rlevelResults.size();
            // groupingBy builds a HashMap, so slices follow hash order rather than level order;
            // collectMap is a LinkedHashMap, which keeps that same order for drawing and storing.
            Map<Long, List<DynamicObject>> rlevelDynamicObjectMap = rlevelResults.stream()
                .filter(v -> !ObjectUtils.isEmpty(v.getLong("rlevel")))
                .collect(Collectors.groupingBy(s -> s.getLong("rlevel")));
            Map<String, List<DynamicObject>> taxtypeDynamicObjectMap = taxtypeResults.stream()
                .filter(v -> !ObjectUtils.isEmpty(v.getString("taxtypename")))
                .collect(Collectors.groupingBy(s -> s.getString("taxtypename")));
            // 存放风险等级与条数对应关系
            Map<String, Integer> collectMap = new LinkedHashMap<>(16);
            // 存放风险等级与风险运行结果pks对应关系,点击饼图时查询跳转
            Map<String, List<Long>> riskpkids = new HashMap<>(32);
            Iterator<Map.Entry<Long, List<DynamicObject>>> iterator = rlevelDynamicObjectMap.entrySet().iterator();
            int groupCount = rlevelDynamicObjectMap.size();
            int i = 1;
            // 前几项占比之和，最后一项占比用1减去该和
            BigDecimal beforelastone = BigDecimal.ZERO;
            while (iterator.hasNext()) {
                Map.Entry<Long, List<DynamicObject>> entry = iterator.next();
                List<DynamicObject> list = entry.getValue();
                List<Long> ids = list.stream().map(s -> s.getLong("id")).collect(Collectors.toList());
                int currentCount = list.size();
                BigDecimal zhanb;
                if (i == groupCount) {
                    zhanb = BigDecimalUtil.subtractObject(BigDecimal.ONE, beforelastone, 4);
                } else {
                    zhanb = BigDecimalUtil.divideObject(currentCount, riskTotalCount, 4
                    );
                }
                beforelastone = BigDecimalUtil.addObject(beforelastone, zhanb);
                // A null share is shown as "0.00%". DecimalFormat with % multiplies by 100 and
                // keeps at most two decimals, so 0.25 becomes "25%".
                String zbResult = zhanb == null ? "0.00%" : new DecimalFormat("#####0.##%").format(zhanb);
                // A slice label reads "name|count|percent"; for example, a level named A with 3 of
                // 12 results gives "A|3|25%". The same label keys both collectMap and riskpkids,
                // because click looks up ids by the clicked name.
                String rlevelName = rlevelNameMap.get(entry.getKey()) + "|" + currentCount + "|" + zbResult;
                collectMap.put(rlevelName, currentCount);
                riskpkids.put(rlevelName, ids);
                i++;
            }
            // key-风险名称；value-pkids
            this.getPageCache().put("riskpagecache", EmptyCheckUtils.isEmpty(riskpkids) ? null : SerializationUtils.toJsonString(riskpkids));
            RiskEchartsHelper.drawDistributeChart(collectMap, pieChart, "1");

            // 扫描维度分布图
            int taxtypeTotalCount = taxtypeResults.size();
            Map<String, Integer> taxtypeCollectMap = new LinkedHashMap<>(16);
            Map<String, List<Long>> taxtypepkids = new HashMap<>(32);
            Iterator<Map.Entry<String, List<DynamicObject>>> taxtypeIterator = taxtypeDynamicObjectMap.entrySet().iterator();
            while (taxtypeIterator.hasNext()) {
                Map.Entry<String, List<DynamicObject>> entry = taxtypeIterator.next();
                List<DynamicObject> list = entry.getValue();
                List<Long> ids = list.stream().map(s -> s.getLong("id")).collect(Collectors.toList());
                int currentCount = list.size();
                BigDecimal zhanb = BigDecimalUtil.divideObject(currentCount, taxtypeTotalCount, 4);
                String zbResult = zhanb == null ? "0.00%" : new DecimalFormat("#####0.##%").format(zhanb);
                String taxtypeName = entry.getKey() + "|" + currentCount + "|" + zbResult;
                taxtypeCollectMap.put(taxtypeName, currentCount);
                taxtypepkids.put(taxtypeName, ids);
            }
            // key-扫描维度名称；value-pkids
            this.getPageCache().put("taxtypepagecache", EmptyCheckUtils.isEmpty(taxtypepkids) ? null : SerializationUtils.toJsonString(taxtypepkids));
            RiskEchartsHelper.drawDistributeChart(taxtypeCollectMap, pieChart1, "1");

            // The same JSON that fills the page cache is written into the record, so a later
            // replay rebuilds identical charts and click lookups.
            String riskpkidsString = EmptyCheckUtils.isEmpty(riskpkids) ? null : SerializationUtils.toJsonString(riskpkids);
            String taxtypepkidsString = EmptyCheckUtils.isEmpty(taxtypepkids) ? null : SerializationUtils.toJsonString(taxtypepkids);
            String collectMapString = EmptyCheckUtils.isEmpty(collectMap) ? null : SerializationUtils.toJsonString(collectMap);
            String taxtypeCollectMapString = EmptyCheckUtils.isEmpty(taxtypeCollectMap) ? null : SerializationUtils.toJsonString(taxtypeCollectMap);
            // 插入数据到tctrc_riskcheck_record表中
            this.createEntryentity(taxtypeDynamicObjectMap, rlevelNameMap, riskpkidsString, taxtypepkidsString, collectMapString, taxtypeCollectMapString, sbbid);
        }
    }

    /**
     * 插入数据到tctrc_riskcheck_record表中
     */
    private void createEntryentity(Map<String, List<DynamicObject>> taxtypeDynamicObjectMap, Map<Long, String> rlevelNameMap, String riskpkidsString, String taxtypepkidsString, String collectMapString, String taxtypeCollectMapString, String sbbid) {
        // Builds one record for sbbid, holding the chart JSON and one entry per tax type group,
        // and fills a matching grid row for each group. The record is saved at the end, so the
        // next check with isrecord "true" replays it instead of recounting.
        DynamicObject recordObject = BusinessDataServiceHelper.newDynamicObject("tctrc_riskcheck_record");
        recordObject.set("sbbid", Long.parseLong(sbbid));
        recordObject.set("riskcollect", collectMapString);
        recordObject.set("riskpkids_tag", riskpkidsString);
        recordObject.set("taxtypecollect", taxtypeCollectMapString);
        recordObject.set("taxtypepkids_tag", taxtypepkidsString);
        DynamicObjectCollection entryCollection = recordObject.getDynamicObjectCollection("entryentity");
        Iterator<Map.Entry<String, List<DynamicObject>>> taxtypeIterator = taxtypeDynamicObjectMap.entrySet().iterator();
        // maxCount keeps the highest custom column any row filled, and hideCustomcount hides only
        // the columns after it.
        int maxCount = 0;
        // Each custom level keeps one column in every row, in the order the levels are first met.
        List<Long> customLevels = new ArrayList<>(16);
        // Each tax type group produces one grid row and one record entry. rlevel 1, 2 and 3 give
        // the high, medium and low counts, and rlevel 5 is left out of hits and of the custom
        // columns.
        while (taxtypeIterator.hasNext()) {
            Map.Entry<String, List<DynamicObject>> entry = taxtypeIterator.next();
            List<DynamicObject> list = entry.getValue();
            //风险指标结果数
            int zbjlcount = list.size();
            // 分组的风险指标结果id
            String indexcountids =
                list.stream().map(v -> v.getString("id")).collect(Collectors.joining(","));
            // 按风险等级分组（免报除外）
            Map<Long, List<DynamicObject>> rlevelDynamicObjectMap =
                list.stream().filter(v -> v.getLong("rlevel") != 5)
                    .collect(Collectors.groupingBy(s -> s.getLong("rlevel")));
            // 命中数（免报除外）
            long hitcount = list.stream().filter(v -> v.getLong("rlevel") != 5).count();
            // 命中数（免报除外）的风险指标结果id
            String hitcountids =
                list.stream().filter(v -> v.getLong("rlevel") != 5)
                    .map(v -> v.getString("id")).collect(Collectors.joining(","));
            // 高风险风险指标结果id
            String highcountids =
                list.stream().filter(v -> v.getLong("rlevel") == 1)
                    .map(v -> v.getString("id")).collect(Collectors.joining(","));
            //中风险风险指标结果id
            String meddiescountids =
                list.stream().filter(v -> v.getLong("rlevel") == 2)
                    .map(v -> v.getString("id")).collect(Collectors.joining(","));
            //低风险风险指标结果id
            String lowcountids =
                list.stream().filter(v -> v.getLong("rlevel") == 3).map(v -> v.getString("id"))
                    .collect(Collectors.joining(","));
            //自定义风险等级（高中低除外，超过7个不统计）
            // 创建表格新一行
            int row = this.getModel().createNewEntryRow("otherentry");
            // The counts are taken from the grouped map, and a level missing from this group
            // counts as 0.
            int highcount = rlevelDynamicObjectMap.get(1L) == null ? 0 : rlevelDynamicObjectMap.get(1L).size();
            int meddiescount = rlevelDynamicObjectMap.get(2L) == null ? 0 : rlevelDynamicObjectMap.get(2L).size();
            int lowcount = rlevelDynamicObjectMap.get(3L) == null ? 0 : rlevelDynamicObjectMap.get(3L).size();
            this.getModel().setValue("scandimensions", entry.getKey(), row);
            this.getModel().setValue("indexcount", zbjlcount, row);
            this.getModel().setValue("indexcountids", indexcountids, row);
            this.getModel().setValue("hitcount", hitcount, row);
            this.getModel().setValue("hitcountids", hitcountids, row);
            this.getModel().setValue("highcount", highcount, row);
            this.getModel().setValue("highcountids", highcountids, row);
            this.getModel().setValue("meddiescount", meddiescount, row);
            this.getModel().setValue("meddiescountids", meddiescountids, row);
            this.getModel().setValue("lowcount", lowcount, row);
            this.getModel().setValue("lowcountids", lowcountids, row);
            // 删除高中低风险数据，剩余为自定义风险等级
            rlevelDynamicObjectMap.remove(1L);
            rlevelDynamicObjectMap.remove(2L);
            rlevelDynamicObjectMap.remove(3L);
            EntryGrid entryGrid = this.getControl("otherentry");
            // The entry is added before its fields are set; the scalar fields are filled after the
            // custom loop.
            DynamicObject dynamicObject = entryCollection.addNew();
            //按风险等级顺序存入自定义字段中
            Iterator<Map.Entry<Long, List<DynamicObject>>> levelIterator = rlevelDynamicObjectMap.entrySet().iterator();
            int i = 0;
            while (levelIterator.hasNext()) {
                Map.Entry<Long, List<DynamicObject>> levelEntry = levelIterator.next();
                // 自定义风险等级统计只有7个字段，超出7个不统计
                if (!customLevels.contains(levelEntry.getKey()) && customLevels.size() < 7) {
                    customLevels.add(levelEntry.getKey());
                }
                int c = customLevels.indexOf(levelEntry.getKey()) + 1;
                if (c == 0) {
                    continue;
                }
                List<DynamicObject> levelResults = levelEntry.getValue();
                this.getModel().setValue("customcount" + c, levelResults.size(), row);
                String customcountids = levelResults.stream().map(v -> v.getString("id")).collect(Collectors.joining(","));
                this.getModel().setValue("customcount" + c + "ids", customcountids, row);
                // The stored value is "count|name", which the replay path splits back into a count
                // and a header name.
                dynamicObject.set("customcount" + c, levelResults.size() + "|" + rlevelNameMap.get(levelEntry.getKey()));
                dynamicObject.set("customcount" + c + "ids_tag", customcountids);
                entryGrid.setColumnProperty("customcount" + c, "header",
                    new LocaleString(String.format(ResManager.loadKDString("%s数量", "TctrcCheckupOverviewPlugin_0",
                        "taxc-tctrc-formplugin", new Object[0]), rlevelNameMap.get(levelEntry.getKey()))));
                // i becomes the highest column this row filled, which is not always the number of
                // columns it used.
                i = Math.max(i, c);
            }
            if (i >= maxCount) {
                maxCount = i;
            }
            dynamicObject.set("scandimensions", entry.getKey());
            dynamicObject.set("indexcount", zbjlcount);
            dynamicObject.set("indexcountids_tag", indexcountids);
            dynamicObject.set("hitcount", hitcount);
            dynamicObject.set("hitcountids_tag", hitcountids);
            dynamicObject.set("highcount", highcount);
            dynamicObject.set("highcountids_tag", highcountids);
            dynamicObject.set("meddiescount", meddiescount);
            dynamicObject.set("meddiescountids_tag", meddiescountids);
            dynamicObject.set("lowcount", lowcount);
            dynamicObject.set("lowcountids_tag", lowcountids);

        }
        // 保存数据record
        SaveServiceHelper.save(new DynamicObject[]{recordObject});
        // Hiding runs after saving and uses the highest column any row filled.
        this.hideCustomcount(maxCount);
    }

    /**
     * 隐藏没有自定义风险的field控件
     * @param maxCount 已使用的自定义风险字段数
     */
    private void hideCustomcount(int maxCount) {
        // The hidden set runs from customcount(maxCount+1) to customcount7. A maxCount of 0 hides
        // all seven columns, and a maxCount of 7 hides none.
        List<String> customcountList = new ArrayList<>(16);
        // 隐藏未使用的自定义风险字段
        for (int c = maxCount + 1; c <= 7; c++) {
            customcountList.add("customcount" + c);
        }
        EntryGrid entryGrid = this.getView().getControl("otherentry");
        List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
        for (FieldEdit fieldEdit : fieldEdits) {
            // The used columns are shown again, as an earlier check may have hidden them.
            if (fieldEdit.getFieldKey().matches("customcount[1-7]")) {
                // The pattern matches only customcount1 to customcount7, so the companion ids
                // fields such as customcount1ids are left alone.
                fieldEdit.setVisible(fieldEdit.getFieldKey(), !customcountList.contains(fieldEdit.getFieldKey()));
            }
        }
    }

    /**
     * 获取所有风险等级的id集合和名称集合
     * @return key-rlevelIds：风险等级id集合；key-rlevelIdVlue：风险等级id与名称对应关系
     */
    private Map<String, Object> getRlevelIds() {
        // 加载所有的风险等级
        DynamicObjectCollection rlevelCollection = RiskScoreViewUtils.getRiskLevelList(Boolean.FALSE.toString());
        // Returns a map with both keys on every call; when the level list is null, the id list and
        // the name map are empty.
        List<Long> rlevelIds = new ArrayList<>(16);
        Map<String, Object> rlevelMap = new HashMap<>(16);
        Map<Long, String> rlevelNameMap = new HashMap<>(16);
        if (rlevelCollection != null) {
            for (DynamicObject dynamicObject : rlevelCollection) {
                rlevelIds.add(dynamicObject.getLong("id"));
                rlevelNameMap.put(dynamicObject.getLong("id"), dynamicObject.getString("name"));
            }
        }
        rlevelMap.put("rlevelIds", rlevelIds);
        rlevelMap.put("rlevelIdVlue", rlevelNameMap);
        return rlevelMap;
    }

    @Override
    public void click(EventObject evt) {
        // The event is read as a ChartClickEvent, and its name is the slice label used as the
        // lookup key.
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        String name = ((ChartClickEvent) evt).getName();
        // A click that carries no slice name does nothing.
        if (EmptyCheckUtils.isEmpty(name)) {
            return;
        }
        String riskpagecache = this.getPageCache().get("riskpagecache");
        String taxtypepagecache = this.getPageCache().get("taxtypepagecache");
        // The map starts empty, so a click from any control other than the two charts opens
        // nothing.
        Map<String, List<Long>> pkidsMap = new HashMap<>(32);
        // 点击饼图区域跳转风险运行结果页面，key-风险名称；value-pkids
        if (PIECHARTAP.equals(key)) {
            if (EmptyCheckUtils.isNotEmpty(riskpagecache)) {
                pkidsMap = (Map<String, List<Long>>) SerializationUtils.fromJsonString(riskpagecache, Map.class);
            }
        } else if (PIECHARTAP1.equals(key)) {
            // 扫描维度图的跳转，按维度，key-扫描维度；value-pkids
            if (EmptyCheckUtils.isNotEmpty(taxtypepagecache)) {
                pkidsMap = (Map<String, List<Long>>) SerializationUtils.fromJsonString(taxtypepagecache, Map.class);
            }
        }
        if (EmptyCheckUtils.isNotEmpty(pkidsMap)) {
            // The ids are turned into strings because openRiskRunResult takes a list of strings.
            List<String> riskids = pkidsMap.get(name).stream().map(s -> s +"").collect(Collectors.toList());
            this.openRiskRunResult(riskids, null);
        }

    }

    /**
     * 打开风险运行结果
     * @param riskids 风险运行结果pks
     * @param orgids  组织id
     */
    private void openRiskRunResult(List<String> riskids, List<String> orgids) {
        // The orgid parameter is "all" unless exactly one org id is passed; both callers here pass
        // null, so it is always "all".
        Map<String, Object> customParams = new HashMap<>(4);
        ListShowParameter param = new ListShowParameter();
        customParams.put("orgid", orgids != null && orgids.size() == 1 ? orgids.get(0) : "all");
        customParams.put("risklist", riskids);
        // Opens the tctrc_risk_run_result list in a new main tab, passing the chosen result ids as
        // the risklist custom parameter.
        param.setBillFormId("tctrc_risk_run_result");
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

    /**
     * 获取开始日期
     * @return 开始日期
     */
    private Date getStartDate() {
        // Uses the first day of the month of the form's startdate as the query period start.
        return DateUtils.getFirstDateOfMonth((Date)this.getModel().getValue("startdate"));
    }


    /**
     * 获取结束日期
     * @return 结束日期
     */
    private Date getEndDate() {
        // Uses the last day of the month of the form's enddate as the query period end.
        return DateUtils.getLastDateOfMonth((Date)this.getModel().getValue("enddate"));
    }
    
    /**
     * 获取纳税人组织
     * @return 纳税人组织id
     */
    private Long getOrgid() {
        // The org comes from the form's org field.
        return this.getModel().getDataEntity().getLong("org.id");
    }

    /**
     * The clicked field name plus "ids" names its companion field; for example, clicking hitcount
     * reads hitcountids in the same row.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
            // 获取行号
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            // 获取字段名
            String fieldName = hyperLinkClickEvent.getFieldName();
            //获取字段值
            String riskids = (String) this.getModel().getValue(fieldName + "ids", rowIndex);
            // An empty or unset ids field opens nothing.
            if (EmptyCheckUtils.isEmpty(riskids)) {
                return;
            }
            // The companion field holds ids joined by commas, as written by createEntryentity or
            // copied from the stored record.
            final String[] strArr = riskids.split(",");
            this.openRiskRunResult(EmptyCheckUtils.isEmpty(strArr) ? new ArrayList<>(16) : Arrays.asList(strArr), null);
        }

}
