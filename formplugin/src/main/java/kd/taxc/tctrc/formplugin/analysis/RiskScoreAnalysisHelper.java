/*
 * Builds a year-over-year histogram of risk scores for the current and previous period, grouped by
 * organization, tax area or industry according to the parent view's dimension. initChat either
 * queries risk run results itself or, on a jump, redraws from JSON passed in the custom
 * parameters. In the query path, results of both periods become score beans, which the inline
 * organization loops or setDataList reduce to one score per group. sortMap then ranks the groups,
 * and getPreScoreMap aligns the previous scores to the ranked keys. The full ranked maps and the
 * end date go into the page cache as JSON, while only the top five groups reach RiskEchartsHelper
 * for drawing.
 */
package kd.taxc.tctrc.formplugin.analysis;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.IFormView;
import kd.bos.form.chart.HistogramChart;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.entity.risk.RiskScoreInfoBean;
import kd.taxc.tctrc.common.entity.risk.RiskScoreResultInfoBean;
import kd.taxc.tctrc.common.entity.risk.RiskScoreResultInfoCollBean;
import kd.taxc.tctrc.common.enums.RiskScoreEnum;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.OrgUtils;
import kd.taxc.tctrc.common.util.RiskScoreViewUtils;
import kd.taxc.tctrc.common.util.StringUtil;

/**
 * @Description:风险得分分析
 */
public class RiskScoreAnalysisHelper extends AbstractRiskScoreService {

    /**
     * Two modes: when customParams is present and its "jump" value is not "1", the data is
     * queried; otherwise the chart is redrawn from customParams with flag true. With null
     * customParams that means empty maps and the current date are drawn.
     */
    @Override
    public void initChat(final IFormView view,String type, final Map<String,Object> customParams) {
        // Current-period scores keyed by group label; after ranking this variable holds only the
        // top five, while AlltongbiCurrentScoreMap keeps every group.
        Map<String,BigDecimal> tongbiCurrentScoreMap = new LinkedHashMap<>(32) ;
        Map<String,BigDecimal> AlltongbiCurrentScoreMap = new LinkedHashMap<>(32) ;
        // previousScoreMap holds the raw previous-period scores; newPreviousScoreMap and
        // AllPreviousScoreMap hold them realigned to the top-five and full current keys.
        Map<String,BigDecimal> previousScoreMap = new LinkedHashMap<>(32) ;
        Map<String,BigDecimal> newPreviousScoreMap = new LinkedHashMap<>(16) ;
        Map<String,BigDecimal> AllPreviousScoreMap = new LinkedHashMap<>(16) ;

        Date enddate = new Date();
        Boolean flag = false;
        if(customParams!=null&&!"1".equals((String)customParams.get("jump"))){
            view.setVisible(Boolean.FALSE, new String[] { "closeflex" });
            // Offset 0 builds the current-period filter; the same helper with -1 builds the
            // previous-period filter further down.
            QFilter qFilter = getQFilter(view, 0);
            String dimension = (String)view.getParentView().getModel().getValue("dimension");
            //数据权限校验需要传入qfilter 报警情况为纳税人 才不校验数据权限
            QFilter filter = doGetBaseDataQFilter(view,RiskScoreEnum.getEnumByCode(dimension).getMetaId(),RiskScoreEnum.getEnumByCode(dimension).getQueryField());
            // Dimension "1" passes null, so for that dimension the organization list is not
            // narrowed by the base-data permission filter.
            DynamicObjectCollection orgs = OrgUtils.getTaxOrgListHasPermission("1".equals(dimension)?null:filter);
            //模板中选中的机构
            DynamicObjectCollection orgcolls = (DynamicObjectCollection)view.getParentView().getModel().getValue("org");
            // distinct keeps an organization that appears in several permission rows from being
            // listed twice.
            List<Long> orgsList = orgs.stream().map(v -> v.getLong("orgid")).distinct().collect(Collectors.toList());
            // For dimension "1" with organizations picked on the parent form, the query set
            // becomes the picked organizations and their children, kept only where they are also
            // permitted; e.g. children {10,11,12} and permitted {11,12,20} give {11,12}.
            if("1".equals(dimension)&&orgcolls!=null&&orgcolls.size()>0){
                List<Long> selectedorgs = orgcolls.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                //选中机构的所有子机构
                List<Long> selectedallorgs = OrgUtils.getChildrenIds(selectedorgs);
                //选中机构和税务机构取交集
                orgsList = selectedallorgs.stream().filter(orgsList::contains).collect(Collectors.toList());

            }
            // The emptiness check is made on the permitted list, not on the intersected orgsList.
            if(EmptyCheckUtils.isEmpty(orgs)){
                view.setVisible(Boolean.FALSE, new String[] { "detailsflex" });
                return;
            }
            qFilter.and(new QFilter("runorg", "in", orgsList));
            // 结束时间
            enddate = (Date)view.getParentView().getModel().getValue("enddate");

            // Risk ids mapped to their analysis percent at the end date; its key set later limits
            // both queries to these risks.
            Map<Long,BigDecimal> percentMap = RiskScoreViewUtils.getAnalysisSchemePercent(enddate);
            //根据结束时间查询最小和最大阈值区间中的最大值
            final String maxscore = RiskScoreViewUtils.getCurrentMaxScore(enddate);
            // Without a maximum score there is no scoring scheme to rate results against, so the
            // user is told and nothing is drawn.
            if(StringUtil.isEmpty(maxscore)){
                view.setVisible(Boolean.FALSE, new String[] { "detailsflex" });
                view.showTipNotification(ResManager.loadKDString("暂无可用的得分方案，请维护。","RiskScoreAnalysisHelper_0", "taxc-tctrc-formplugin", new Object[0]));
                return;
            }

            final Set<Long> ids = percentMap.keySet();
            List<Long> rlevelIds= new ArrayList<>(16);
            Map<String,Object> rlevelMap = getRlevelIds();
            // If getRlevelIds returns null, rlevelIds stays empty and the risk-level filter
            // receives an empty list.
            if(rlevelMap!=null){
                rlevelIds = (List<Long>)rlevelMap.get("rlevelIds");
            }
            qFilter.and(new QFilter("rlevel.id", "in", rlevelIds));
            qFilter.and(new QFilter("risk.id", "in", ids));

            QFilter previousqFilter = getQFilter(view,-1);
            // The previous-period filter is restricted to every permitted organization id.
            previousqFilter.and(new QFilter("runorg", "in", orgs.stream().map(v -> v.getLong("orgid")).distinct().collect(Collectors.toList())));
            DynamicObjectCollection results = QueryServiceHelper.query("tctrc_risk_run_result","id,runorg,startdate,enddate,rlevel,riskscore,risk", new QFilter[] { qFilter });

            //前一年风险等级
            previousqFilter.and(new QFilter("rlevel.id", "in", rlevelIds));
            //仅需要分析开放
            previousqFilter.and(new QFilter("risk.id", "in", ids));
            // Both queries read the same fields, so both result sets feed getRiskScoreInfoList in
            // the same way.
            DynamicObjectCollection previousResults = QueryServiceHelper.query("tctrc_risk_run_result","id,runorg,startdate,enddate,rlevel,riskscore,risk", new QFilter[] { previousqFilter });

            //运行的机构组织集合
            Map<Long, List<DynamicObject>>  orgmainMap= orgs.stream().collect(Collectors.groupingBy(s -> s.getLong("orgid")));
            //本期分析得分
            List<RiskScoreInfoBean> riskScoreInfoList = RiskScoreViewUtils.getRiskScoreInfoList(results,orgmainMap,percentMap);
            //上期分析得分
            List<RiskScoreInfoBean> previousRiskScoreInfoList = RiskScoreViewUtils.getRiskScoreInfoList(previousResults,orgmainMap,percentMap);

            //result组装分析结果
            if(EmptyCheckUtils.isEmpty(riskScoreInfoList)){
                // Only an empty current period stops drawing; an empty previous period just yields
                // zero comparison values later through getPreScoreMap.
                view.setVisible(Boolean.FALSE, new String[] { "detailsflex" });
                return;
            }
            Map<String,List<String>> pkids = new HashMap<>(32);
            //按机构分组
            if(RiskScoreEnum.ORG.getCode().equals(dimension)){
                //本期数据
                Map<Long,List<RiskScoreInfoBean>> groupByOrgList = riskScoreInfoList.stream().filter(v->!ObjectUtils.isEmpty(v.getOrg())).collect(Collectors.groupingBy(s -> s.getOrg())) ;
                // Each organization's beans are reduced by createNewBean to one score, stored
                // under the organization name looked up from its id; two organizations sharing a
                // name keep only the one handled last.
                Iterator<Map.Entry<Long, List<RiskScoreInfoBean>>> iterator =groupByOrgList.entrySet().iterator();
                while(iterator.hasNext()){
                    Map.Entry<Long, List<RiskScoreInfoBean>> entry=  iterator.next();
                    //机构id
                    Long orgid = entry.getKey();
                    Map<String, String> orgInfo = OrgUtils.getInfoByOrgIdFromErp(entry.getKey().toString(), new String[] { "number", "name", "uniformsocialcreditcode", "frepresentative", "registeredcapital", "establishmentdate", "bankaccount", "depositbank" });

                    //机构名称
                    String orgName = orgInfo.get("name");
                    List<RiskScoreInfoBean> beanList = entry.getValue();
                    // 检测列表
                    RiskScoreResultInfoBean bean = RiskScoreViewUtils.createNewBean(beanList,maxscore,rlevelIds);
                    tongbiCurrentScoreMap.put(orgName, new BigDecimal(bean.getRiskscore()));
                    view.getPageCache().put("rankpagecache", EmptyCheckUtils.isEmpty(pkids) ? null : SerializationUtils.toJsonString(pkids));
                }
                //上期数据
                Map<Long,List<RiskScoreInfoBean>> previousGroupByOrgList = previousRiskScoreInfoList.stream().filter(v->!ObjectUtils.isEmpty(v.getOrg())).collect(Collectors.groupingBy(s -> s.getOrg())) ;
                // Same reduction for the previous period, written under the same name keys so
                // getPreScoreMap can match them against the current ones.
                Iterator<Map.Entry<Long, List<RiskScoreInfoBean>>> preiterator =previousGroupByOrgList.entrySet().iterator();
                while(preiterator.hasNext()){
                    Map.Entry<Long, List<RiskScoreInfoBean>> entry=  preiterator.next();
                    //机构id
                    Long orgid = entry.getKey();
                    Map<String, String> orgInfo = OrgUtils.getInfoByOrgIdFromErp(entry.getKey().toString(), new String[] { "number", "name", "uniformsocialcreditcode", "frepresentative", "registeredcapital", "establishmentdate", "bankaccount", "depositbank" });
                    //机构名称
                    String orgName = orgInfo.get("name");
                    List<RiskScoreInfoBean> beanList = entry.getValue();
                    // 检测列表
                    RiskScoreResultInfoBean bean = RiskScoreViewUtils.createNewBean(beanList,maxscore,rlevelIds);
                    previousScoreMap.put(orgName,  new BigDecimal(bean.getRiskscore()));
                    view.getPageCache().put("rankpagecache", EmptyCheckUtils.isEmpty(pkids) ? null : SerializationUtils.toJsonString(pkids));
                }
                //按地区分组
            }else if(RiskScoreEnum.TAXCAREA.getCode().equals(dimension)){
                //本期数据
                Map<String,List<RiskScoreInfoBean>> groupByAreaList = riskScoreInfoList.stream().filter(v->!ObjectUtils.isEmpty(v.getArea())).collect(Collectors.groupingBy(s -> s.getArea())) ;
                //上期数据
                Map<String,List<RiskScoreInfoBean>> previousGroupByAreaList = previousRiskScoreInfoList.stream().filter(v->!ObjectUtils.isEmpty(v.getArea())).collect(Collectors.groupingBy(s -> s.getArea())) ;

                // "1" makes setDataList key the scores by area.
                setDataList(groupByAreaList, previousGroupByAreaList, tongbiCurrentScoreMap, previousScoreMap,maxscore,"1",rlevelIds);

            }else if(RiskScoreEnum.HANGYE.getCode().equals(dimension)){
                //本期数据
                Map<String,List<RiskScoreInfoBean>> groupByIndustryList = riskScoreInfoList.stream().filter(v->!ObjectUtils.isEmpty(v.getIndustry())).collect(Collectors.groupingBy(s -> s.getIndustry())) ;
                //上期数据
                Map<String,List<RiskScoreInfoBean>> previousGroupByIndustryList = previousRiskScoreInfoList.stream().filter(v->!ObjectUtils.isEmpty(v.getIndustry())).collect(Collectors.groupingBy(s -> s.getIndustry())) ;

                // "0" makes setDataList key the scores by industry.
                setDataList(groupByIndustryList, previousGroupByIndustryList, tongbiCurrentScoreMap, previousScoreMap,maxscore,"0",rlevelIds);
            }

            // Ranking happens before the size check below, which still sees the full current map.
            Map<String,Map<String,BigDecimal>>  totalMap = sortMap(tongbiCurrentScoreMap);

            // Size is read before the map is replaced by its top five, so the detail panel is
            // shown only when more groups exist than the chart displays.
            if(tongbiCurrentScoreMap.size() <=5 ){
                //隐藏明细
                view.setVisible(Boolean.FALSE, new String[] { "detailsflex" });
            }else{
                view.setVisible(Boolean.TRUE, new String[] { "detailsflex" });
            }
            tongbiCurrentScoreMap = totalMap.get("NO5");
            AlltongbiCurrentScoreMap = totalMap.get("total");

            // The chart receives the top five with matching previous values, while the cache below
            // receives every group.
            newPreviousScoreMap = getPreScoreMap(tongbiCurrentScoreMap, previousScoreMap);
            AllPreviousScoreMap = getPreScoreMap(AlltongbiCurrentScoreMap, previousScoreMap);

            // Empty maps are cached as null instead of as JSON text.
            view.getPageCache().put("tongbicurrentpagecache", EmptyCheckUtils.isEmpty(AlltongbiCurrentScoreMap) ? null : SerializationUtils.toJsonString(AlltongbiCurrentScoreMap));
            view.getPageCache().put("previouspagecache", EmptyCheckUtils.isEmpty(AllPreviousScoreMap) ? null : SerializationUtils.toJsonString(AllPreviousScoreMap));
            view.getPageCache().put("enddatepagecache", EmptyCheckUtils.isEmpty(enddate) ? null : SerializationUtils.toJsonString(enddate));
            flag = false;
        }else{
            // Restored mode shows the close panel and never the detail panel.
            view.setVisible(Boolean.TRUE, new String[] { "closeflex" });
            view.setVisible(Boolean.FALSE, new String[] { "detailsflex" });
            if(customParams!=null){
                // String.valueOf turns a missing key into the text "null" before it is parsed.
                tongbiCurrentScoreMap = (Map<String, BigDecimal>)SerializationUtils.fromJsonString(String.valueOf(customParams.get("tongbicurrent")), Map.class);
                newPreviousScoreMap = (Map<String, BigDecimal>)SerializationUtils.fromJsonString(String.valueOf(customParams.get("previous")), Map.class);
                enddate = SerializationUtils.fromJsonString(String.valueOf(customParams.get("enddate")), Date.class);
            }
            flag = true;
        }

        HistogramChart histogramChart = getMainChart(view);
        // flag tells the chart helper which mode produced the data: false for queried data, true
        // for restored data.
        RiskEchartsHelper.drawTongbiChart(tongbiCurrentScoreMap,newPreviousScoreMap,histogramChart,enddate,flag);

    }

    /**
     * Builds a previous-period map in exactly the key order of the given current map, using 0.0
     * where the previous period had no score for that group; e.g. current {B:9,E:7} and previous
     * {B:4,Z:2} give {B:4,E:0.0}, and Z is dropped.
     */
    private Map<String,BigDecimal> getPreScoreMap(Map<String,BigDecimal> tongbiCurrentScoreMap,Map<String,BigDecimal> previousScoreMap){
        Map<String,BigDecimal> newPreviousScoreMap = new LinkedHashMap<>(16) ;
        //对比上期
        Iterator<Map.Entry<String, BigDecimal>> iterator =tongbiCurrentScoreMap.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<String, BigDecimal> entry =  iterator.next();
            //以总的前五个维度为准去取值
            newPreviousScoreMap.put(entry.getKey(),previousScoreMap.getOrDefault(entry.getKey(),new BigDecimal("0.0")));
        }
        return newPreviousScoreMap;
    }

    /**
     * Reduces each area or industry group to one score with createNewCollBean, writing current
     * groups into tongbiCurrentScoreMap and previous groups into previousScoreMap. isarea "1" keys
     * by the bean's area and any other value by its industry. Both output maps belong to the
     * caller and are filled in place, so a label repeated across groups is overwritten by the
     * later one.
     */
    private void setDataList(Map<String, List<RiskScoreInfoBean>> groupList,Map<String, List<RiskScoreInfoBean>> previousGroupList,
                             Map<String,BigDecimal> tongbiCurrentScoreMap,Map<String,BigDecimal> previousScoreMap,String maxscore,
                             String isarea,List<Long> rlevelIds){
        //本期数据
        Iterator<Map.Entry<String, List<RiskScoreInfoBean>>> iterator = groupList.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<String, List<RiskScoreInfoBean>> entry = iterator.next();
            List<RiskScoreInfoBean> beanList = entry.getValue();
            //地区或行业
            RiskScoreResultInfoCollBean bean = RiskScoreViewUtils.createNewCollBean(beanList,maxscore,rlevelIds);
            // The label comes from the aggregated bean rather than the grouping key, so the map
            // key is whatever createNewCollBean puts into area or industry.
            tongbiCurrentScoreMap.put("1".equals(isarea)?bean.getArea():bean.getIndustry(), new BigDecimal(bean.getRiskscore()));
        }
        //上期数据
        Iterator<Map.Entry<String, List<RiskScoreInfoBean>>> preiterator = previousGroupList.entrySet().iterator();
        while(preiterator.hasNext()){
            Map.Entry<String, List<RiskScoreInfoBean>> entry = preiterator.next();
            List<RiskScoreInfoBean> beanList = entry.getValue();
            //地区或行业
            RiskScoreResultInfoCollBean bean = RiskScoreViewUtils.createNewCollBean(beanList,maxscore,rlevelIds);
            previousScoreMap.put("1".equals(isarea)?bean.getArea():bean.getIndustry(), new BigDecimal(bean.getRiskscore()));
        }
    }

    /**
     * Returns the histogram control of the given view; a view without that control id yields
     * whatever getControl returns for unknown ids.
     */
    private HistogramChart getMainChart(IFormView view) {
        return view.getControl("histogramchartap");
    }

    /**
     * Sorts entries by score in descending order and returns two LinkedHashMaps in that order:
     * "NO5" with the first five and "total" with all. Example: {A:3,B:9,C:5,D:1,E:7,F:2} gives NO5
     * B,E,C,A,F and total B,E,C,A,F,D. Collections.sort is stable, so equal scores keep the input
     * map's order.
     */
    public Map<String,Map<String,BigDecimal>>  sortMap(Map<String,BigDecimal> map){
        Set<Map.Entry<String,BigDecimal>> mapEntries = map.entrySet();
        List<Map.Entry<String, BigDecimal>> result = new LinkedList<>(mapEntries);
        Collections.sort(result,new Comparator<Map.Entry<String, BigDecimal>>() {
            //重写compare方法，按照元素的值的降序排列
            @Override
            public int compare(Map.Entry<String, BigDecimal> o1, Map.Entry<String, BigDecimal> o2) {
                return o2.getValue().compareTo(o1.getValue());
            }
        });
        Integer sort = 1;
        Map<String,BigDecimal> linkMapNO5 = new LinkedHashMap<>(16);
        Map<String,BigDecimal> linkMap = new LinkedHashMap<>(16);
        for (Map.Entry<String, BigDecimal> newEntry : result) {
            // sort starts at 1 and only advances while entries are taken, so exactly min(5, size)
            // entries reach linkMapNO5.
            if(sort<=5){
                //取前五个
                linkMapNO5.put(newEntry.getKey(), newEntry.getValue());
                sort++;
            }
            linkMap.put(newEntry.getKey(), newEntry.getValue());
        }
        Map<String,Map<String,BigDecimal>>  totalMap = new LinkedHashMap<>(16);
        totalMap.put("NO5",linkMapNO5);
        totalMap.put("total",linkMap);

        return  totalMap;

    }

}
