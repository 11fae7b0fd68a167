/*
 * Fills a bar chart that ranks organizations, tax areas or industries by risk score, with one bar
 * series per risk level, up to ten levels. In normal mode it groups score records by the dimension
 * chosen on the parent view, sorts the groups by score and stores labels, per-level counts and
 * per-level record ids in the page cache. In restore mode, taken when no parameters are given or
 * the jump parameter is "1", it reads those same lists back from the custom parameters instead.
 * Both modes finish by redrawing the same chart, so the level names must be resolved before either
 * branch runs.
 */
package kd.taxc.tctrc.formplugin.analysis;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.IFormView;
import kd.bos.form.chart.BarChart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.taxc.tctrc.common.entity.risk.RiskScoreInfoBean;
import kd.taxc.tctrc.common.entity.risk.RiskScoreResultInfoBean;
import kd.taxc.tctrc.common.entity.risk.RiskScoreResultInfoCollBean;
import kd.taxc.tctrc.common.enums.RiskScoreEnum;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.OrgUtils;
import kd.taxc.tctrc.common.util.RiskScoreViewUtils;
import kd.taxc.tctrc.common.util.StringUtil;

/**
 * Builds the ranking chart for the risk score analysis page on top of the shared score-loading
 * logic of its parent service.
 */
public class RiskScoreRankHelper extends AbstractRiskScoreService {

    /**
     * Fills and refreshes the ranking chart; the type argument is not read here, and customParams
     * decides between computing fresh data and restoring passed-in data.
     */
    @Override
    public void initChat(IFormView view, String type, Map<String, Object> customParams) {
        // The ten lists are parallel to keys: index n of each list is the count at one risk level
        // for the n-th chart category.
        List<Integer> risk0values = new ArrayList<>(16);
        List<Integer> risk1values = new ArrayList<>(16);
        List<Integer> risk2values = new ArrayList<>(16);
        List<Integer> risk3values = new ArrayList<>(16);
        List<Integer> risk4values = new ArrayList<>(16);
        List<Integer> risk5values = new ArrayList<>(16);
        List<Integer> risk6values = new ArrayList<>(16);
        List<Integer> risk7values = new ArrayList<>(16);
        List<Integer> risk8values = new ArrayList<>(16);
        List<Integer> risk9values = new ArrayList<>(16);
        // Category labels, built as name or area or industry, two spaces, then the score, and also
        // used as the prefix of every id-map key.
        List<String> keys = new ArrayList<>();
        // Passed to every bar series; it is false after a fresh computation and true after
        // restoring data from customParams.
        Boolean flag = false;

        // If getRlevelIds returns null, rlevelIds stays an empty list and every level name below
        // stays null.
        List<Long> rlevelIds = new ArrayList<>( 16);
        Map<String, Object> rlevelMap = getRlevelIds();
        Map<Long, String> rlevelNameMap = new HashMap<>(16);
        if(rlevelMap != null){
            rlevelIds = (List<Long>)rlevelMap.get("rlevelIds");
            rlevelNameMap = (Map<Long, String>) rlevelMap.get("rlevelIdVlue");
        }
        // Exactly ten slots, matching the ten series and the ten count lists; unused slots stay
        // null.
        String[] riskLevelNames = new String[10];
        int i = 0;
        // Takes names for at most the first ten level ids in list order; an id missing from the
        // name map leaves a null name in its slot.
        for (Long riskLevelId: rlevelIds) {
            riskLevelNames[i] = rlevelNameMap.get(riskLevelId);
            // The index is bumped before the test, so the loop stops right after filling slot 9,
            // i.e. after ten names.
            if(++i > 9){
                break;
            }
        }

        // Normal mode runs only when parameters exist and jump is anything but "1"; a null map
        // falls to the restore branch, which then has nothing to read.
        if(customParams != null && !"1".equals((String) customParams.get("jump"))){
            view.setVisible(false, "closeflex");

            // commonHander receives the empty list and the view; the list is read afterwards as
            // the score records to rank.
            List<RiskScoreInfoBean> riskScoreInfoList = new ArrayList<>( 32);
            this.commonHander(view, riskScoreInfoList);
            // With no configured risk levels nothing is drawn and the chart is left as it was,
            // since the return comes before the chart code.
            if(rlevelIds != null && rlevelIds.size() <= 0){
                return;
            }

            // No score records means no details link, and the method returns before the chart is
            // cleared.
            if(EmptyCheckUtils.isEmpty(riskScoreInfoList)) {
                view.setVisible(false, "detailsflex");
                return;
            }
            // The end date comes from the parent page's model, not this view, so this helper only
            // works inside that parent.
            Date enddate =  (Date) view.getParentView().getModel().getValue("enddate");
            String maxscore = RiskScoreViewUtils.getCurrentMaxScore(enddate);
            // Without a current maximum score the groups cannot be scored, so the method stops
            // here as well.
            if(StringUtil.isEmpty(maxscore)){
                view.setVisible(false, "detailsflex");
                return;
            }
            Map<String, List<String>> pkids = new HashMap<>( 32);
            Map<String, List<String>> orgids = new HashMap<>( 32);

            // The dimension code picks one of the three groupings below; any other value leaves
            // both result lists empty and the chart is drawn with no categories.
            String dimension = (String) view.getParentView().getModel().getValue("dimension");
            List<RiskScoreResultInfoBean> riskScoreResultInfoBeanList = new ArrayList<>( 16);
            List<RiskScoreResultInfoCollBean> riskScoreResultInfoCollBeanList = new ArrayList<>( 16);
            // Organization groups each give one result bean, while area and industry groups give
            // collection beans that can span several organizations.
            if(RiskScoreEnum.ORG.getCode().equals(dimension)){
                //组织
                Map<Long, List<RiskScoreInfoBean>> groupByOrgList = riskScoreInfoList.stream().filter(v -> !ObjectUtils.isEmpty(v.getOrg())).collect(Collectors.groupingBy(s -> s.getOrg()));
                // Records with an empty org were filtered out, so every group key is a real org
                // id; each group becomes one bean through createNewBean.
                Iterator<Map.Entry<Long, List<RiskScoreInfoBean>>> iterator = groupByOrgList.entrySet().iterator();
                while (iterator.hasNext()){
                    Map.Entry<Long, List<RiskScoreInfoBean>> entry = iterator.next();
                    List<RiskScoreInfoBean> beanList = entry.getValue();
                    RiskScoreResultInfoBean bean = RiskScoreViewUtils.createNewBean(beanList, maxscore, rlevelIds);
                    riskScoreResultInfoBeanList.add(bean);
                }
            }else if(RiskScoreEnum.TAXCAREA.getCode().equals(dimension)){
                //地区
                Map<String, List<RiskScoreInfoBean>> groupByAreaList = riskScoreInfoList.stream().filter(v -> !ObjectUtils.isEmpty(v.getArea())).collect(Collectors.groupingBy(s -> s.getArea()));
                // The utility fills the collection-bean list from the area groups; records with an
                // empty area were already dropped.
                RiskScoreViewUtils.setRiskScoreResultInfoBeanList(groupByAreaList, riskScoreResultInfoCollBeanList, maxscore, rlevelIds);
            }else if(RiskScoreEnum.HANGYE.getCode().equals(dimension)){
                //行业
                Map<String, List<RiskScoreInfoBean>> groupByIndustryList = riskScoreInfoList.stream().filter(v -> !ObjectUtils.isEmpty(v.getIndustry())).collect(Collectors.groupingBy(s -> s.getIndustry()));
                RiskScoreViewUtils.setRiskScoreResultInfoBeanList(groupByIndustryList, riskScoreResultInfoCollBeanList, maxscore, rlevelIds);
            }


            // The three branches mirror the grouping above and differ only in bean type and label
            // source.
            if(RiskScoreEnum.ORG.getCode().equals(dimension)){
                // Compares scores as BigDecimal values, ascending, so the highest-scoring group
                // ends up last; the top-ten cut below depends on this.
                Collections.sort(riskScoreResultInfoBeanList, (v1, v2) -> new BigDecimal(v1.getRiskscore()).compareTo(new BigDecimal(v2.getRiskscore())));
                if(riskScoreResultInfoBeanList.size() > 0){
                    for (RiskScoreResultInfoBean bean: riskScoreResultInfoBeanList) {
                        // Looks up the org's display name by id; only the "name" field of the
                        // returned map is used for the label.
                        String orgName = OrgUtils.getInfoByOrgIdFromErp(bean.getOrgid().toString(), new String[]{"number", "name", "uniformsocialcreditcode", "frepresentative", "registeredcapital", "establishmentdate", "bankaccount", "depositbank"}).get("name");
                        keys.add(orgName + "  " + bean.getRiskscore());
                        //组装数据id
                        setDataIds(orgName + "  " + bean.getRiskscore(), pkids, orgids, bean, null, false, riskLevelNames);
                        // Rewritten on every pass with the whole map so far, so after the loop the
                        // cache holds the ids for every category, not only the ten shown.
                        view.getPageCache().put("rankpagecacheids", EmptyCheckUtils.isEmpty(pkids) ? null : SerializationUtils.toJsonString(pkids));
                        view.getPageCache().put("rankpagecacheorgids", EmptyCheckUtils.isEmpty(orgids) ? null : SerializationUtils.toJsonString(orgids));

                        // The ten adds keep every count list the same length as keys, which the
                        // later subList calls rely on.
                        risk0values.add(bean.getRisktotal0());
                        risk1values.add(bean.getRisktotal1());
                        risk2values.add(bean.getRisktotal2());
                        risk3values.add(bean.getRisktotal3());
                        risk4values.add(bean.getRisktotal4());
                        risk5values.add(bean.getRisktotal5());
                        risk6values.add(bean.getRisktotal6());
                        risk7values.add(bean.getRisktotal7());
                        risk8values.add(bean.getRisktotal8());
                        // The tenth series takes the bean's no-risk total rather than a numbered
                        // level total.
                        risk9values.add(bean.getNoRisktotal9());
                    }
                }
            }else if(RiskScoreEnum.TAXCAREA.getCode().equals(dimension)){
                // Same ascending numeric sort as for organizations, so the highest-risk area comes
                // last.
                Collections.sort(riskScoreResultInfoCollBeanList, (v1, v2) -> new BigDecimal(v1.getRiskscore()).compareTo(new BigDecimal(v2.getRiskscore())));
                if(riskScoreResultInfoCollBeanList.size() > 0){
                    for (RiskScoreResultInfoCollBean bean: riskScoreResultInfoCollBeanList) {
                        // The area label gives both the axis category and the prefix for the
                        // id-map keys.
                        keys.add(bean.getArea() + "  " + bean.getRiskscore());

                        //组装数据id
                        setDataIds(bean.getArea() + "  " + bean.getRiskscore(), pkids, orgids,null, bean, true, riskLevelNames);
                        view.getPageCache().put("rankpagecacheids", EmptyCheckUtils.isEmpty(pkids) ? null : SerializationUtils.toJsonString(pkids));
                        view.getPageCache().put("rankpagecacheorgids", EmptyCheckUtils.isEmpty(orgids) ? null : SerializationUtils.toJsonString(orgids));

                        risk0values.add(bean.getRisktotal0());
                        risk1values.add(bean.getRisktotal1());
                        risk2values.add(bean.getRisktotal2());
                        risk3values.add(bean.getRisktotal3());
                        risk4values.add(bean.getRisktotal4());
                        risk5values.add(bean.getRisktotal5());
                        risk6values.add(bean.getRisktotal6());
                        risk7values.add(bean.getRisktotal7());
                        risk8values.add(bean.getRisktotal8());
                        // For collection beans the no-risk total is read through getNorisktotal9,
                        // with different casing than on the org bean.
                        risk9values.add(bean.getNorisktotal9());
                    }
                }
            }else if(RiskScoreEnum.HANGYE.getCode().equals(dimension)){
                // Same ascending numeric sort, applied to the industry groups.
                Collections.sort(riskScoreResultInfoCollBeanList, (v1, v2) -> new BigDecimal(v1.getRiskscore()).compareTo(new BigDecimal(v2.getRiskscore())));
                if(riskScoreResultInfoCollBeanList.size() > 0){
                    for (RiskScoreResultInfoCollBean bean: riskScoreResultInfoCollBeanList) {
                        keys.add(bean.getIndustry() + "  " + bean.getRiskscore());

                        //组装数据id
                        setDataIds(bean.getIndustry() + "  " + bean.getRiskscore(), pkids, orgids,null, bean, true, riskLevelNames);
                        view.getPageCache().put("rankpagecacheids", EmptyCheckUtils.isEmpty(pkids) ? null : SerializationUtils.toJsonString(pkids));
                        view.getPageCache().put("rankpagecacheorgids", EmptyCheckUtils.isEmpty(orgids) ? null : SerializationUtils.toJsonString(orgids));

                        risk0values.add(bean.getRisktotal0());
                        risk1values.add(bean.getRisktotal1());
                        risk2values.add(bean.getRisktotal2());
                        risk3values.add(bean.getRisktotal3());
                        risk4values.add(bean.getRisktotal4());
                        risk5values.add(bean.getRisktotal5());
                        risk6values.add(bean.getRisktotal6());
                        risk7values.add(bean.getRisktotal7());
                        risk8values.add(bean.getRisktotal8());
                        risk9values.add(bean.getNorisktotal9());
                    }
                }
            }

            // Stores the full, untrimmed lists; an empty list is stored as null rather than as an
            // empty JSON array.
            view.getPageCache().put("keyspagecache",EmptyCheckUtils.isEmpty(keys) ? null : SerializationUtils.toJsonString(keys));
            view.getPageCache().put("risk0valuespagecache",EmptyCheckUtils.isEmpty(risk0values) ? null : SerializationUtils.toJsonString(risk0values));
            view.getPageCache().put("risk1valuespagecache",EmptyCheckUtils.isEmpty(risk1values) ? null : SerializationUtils.toJsonString(risk1values));
            view.getPageCache().put("risk2valuespagecache",EmptyCheckUtils.isEmpty(risk2values) ? null : SerializationUtils.toJsonString(risk2values));
            view.getPageCache().put("risk3valuespagecache",EmptyCheckUtils.isEmpty(risk3values) ? null : SerializationUtils.toJsonString(risk3values));
            view.getPageCache().put("risk4valuespagecache",EmptyCheckUtils.isEmpty(risk4values) ? null : SerializationUtils.toJsonString(risk4values));
            view.getPageCache().put("risk5valuespagecache",EmptyCheckUtils.isEmpty(risk5values) ? null : SerializationUtils.toJsonString(risk5values));
            view.getPageCache().put("risk6valuespagecache",EmptyCheckUtils.isEmpty(risk6values) ? null : SerializationUtils.toJsonString(risk6values));
            view.getPageCache().put("risk7valuespagecache",EmptyCheckUtils.isEmpty(risk7values) ? null : SerializationUtils.toJsonString(risk7values));
            view.getPageCache().put("risk8valuespagecache",EmptyCheckUtils.isEmpty(risk8values) ? null : SerializationUtils.toJsonString(risk8values));
            view.getPageCache().put("risk9valuespagecache",EmptyCheckUtils.isEmpty(risk9values) ? null : SerializationUtils.toJsonString(risk9values));

            // The chart shows at most ten categories; the details area is shown only when some
            // categories were cut off.
            if(keys.size() > 10){
                // Keeps the last ten, which are the highest scores after the ascending sort; with
                // 13 entries this is subList(3, 13). Each result is a view of the full list.
                keys        = keys.subList(keys.size()-10, keys.size());
                risk0values  = risk0values.subList(risk0values.size()-10, risk0values.size());
                risk1values  = risk1values.subList(risk1values.size()-10, risk1values.size());
                risk2values  = risk2values.subList(risk2values.size()-10, risk2values.size());
                risk3values  = risk3values.subList(risk3values.size()-10, risk3values.size());
                risk4values  = risk4values.subList(risk4values.size()-10, risk4values.size());
                risk5values  = risk5values.subList(risk5values.size()-10, risk5values.size());
                risk6values  = risk6values.subList(risk6values.size()-10, risk6values.size());
                risk7values  = risk7values.subList(risk7values.size()-10, risk7values.size());
                risk8values  = risk8values.subList(risk8values.size()-10, risk8values.size());
                risk9values  = risk9values.subList(risk9values.size()-10, risk9values.size());

                // More than ten categories exist, so the details area is made visible for the full
                // ranking.
                view.setVisible(true, "detailsflex");
            }else {
                view.setVisible(false, "detailsflex");

            }
            // Fresh data: series are built with flag false.
            flag = false;
        }else{
            // Restore mode: the details area is hidden and the close area shown instead.
            view.setVisible(false, "detailsflex");

            view.setVisible(true, "closeflex");
            Map<String, List<String>> pkidsMap = new HashMap<>(16);
            Map<String, List<String>> orgidsMap = new HashMap<>(16);
            // Each list replaces the empty default only when its parameter is present and not
            // empty, so a missing parameter gives an empty series.
            if(customParams != null){
                if(EmptyCheckUtils.isNotEmpty(customParams.get("keys"))){
                    keys = SerializationUtils.fromJsonStringToList(String.valueOf(customParams.get("keys")), String.class);
                }
                if(EmptyCheckUtils.isNotEmpty(customParams.get("highvalues"))){
                    // The first three series are read from highvalues, midvalues and lowvalues;
                    // the rest use riskNvalues names.
                    risk0values = SerializationUtils.fromJsonStringToList(String.valueOf(customParams.get("highvalues")), Integer.class);
                }
                if(EmptyCheckUtils.isNotEmpty(customParams.get("midvalues"))){
                    risk1values = SerializationUtils.fromJsonStringToList(String.valueOf(customParams.get("midvalues")), Integer.class);
                }
                if(EmptyCheckUtils.isNotEmpty(customParams.get("lowvalues"))){
                    risk2values = SerializationUtils.fromJsonStringToList(String.valueOf(customParams.get("lowvalues")), Integer.class);
                }
                if(EmptyCheckUtils.isNotEmpty(customParams.get("risk3values"))){
                    risk3values = SerializationUtils.fromJsonStringToList(String.valueOf(customParams.get("risk3values")), Integer.class);
                }
                if(EmptyCheckUtils.isNotEmpty(customParams.get("risk4values"))){
                    risk4values = SerializationUtils.fromJsonStringToList(String.valueOf(customParams.get("risk4values")), Integer.class);
                }
                if(EmptyCheckUtils.isNotEmpty(customParams.get("risk5values"))){
                    risk5values = SerializationUtils.fromJsonStringToList(String.valueOf(customParams.get("risk5values")), Integer.class);
                }
                if(EmptyCheckUtils.isNotEmpty(customParams.get("risk6values"))){
                    risk6values = SerializationUtils.fromJsonStringToList(String.valueOf(customParams.get("risk6values")), Integer.class);
                }
                if(EmptyCheckUtils.isNotEmpty(customParams.get("risk7values"))){
                    risk7values = SerializationUtils.fromJsonStringToList(String.valueOf(customParams.get("risk7values")), Integer.class);
                }
                if(EmptyCheckUtils.isNotEmpty(customParams.get("risk8values"))){
                    risk8values = SerializationUtils.fromJsonStringToList(String.valueOf(customParams.get("risk8values")), Integer.class);
                }
                if(EmptyCheckUtils.isNotEmpty(customParams.get("risk9values"))){
                    risk9values = SerializationUtils.fromJsonStringToList(String.valueOf(customParams.get("risk9values")), Integer.class);
                }
                // The id maps come back through a raw Map parse; their element types are not
                // checked by the cast.
                if(EmptyCheckUtils.isNotEmpty(customParams.get("pagecacheids"))){
                    pkidsMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(String.valueOf(customParams.get("pagecacheids")), Map.class);
                }

                if(EmptyCheckUtils.isNotEmpty(customParams.get("pagecacheorgids"))){
                    orgidsMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(String.valueOf(customParams.get("pagecacheorgids")), Map.class);
                }
            }

            // Puts the restored id maps back into this view's page cache under the same keys that
            // normal mode writes.
            view.getPageCache().put("rankpagecacheids", EmptyCheckUtils.isEmpty(pkidsMap) ? null : SerializationUtils.toJsonString(pkidsMap));
            view.getPageCache().put("rankpagecacheorgids", EmptyCheckUtils.isEmpty(orgidsMap) ? null : SerializationUtils.toJsonString(orgidsMap));
            // Restored data: series are built with flag true.
            flag = true;
        }


        // Both modes reach here; clearing first drops any series from an earlier draw before the
        // new ones are added.
        BarChart  customchart = this.getMainChart(view);
        customchart.clearData();
        // The category axis takes the possibly trimmed keys, so its order matches the value lists
        // index by index.
        RiskEchartsHelper.createCategoryAxisForRank(customchart, "", keys,Boolean.FALSE);

        RiskEchartsHelper.createValueAxisForRank(customchart, "",true);

        RiskScoreViewUtils.getRiskLevelList(Boolean.TRUE.toString());


        // Series n is named by riskLevelNames[n] and given a fixed color, so level order in the
        // name array decides which color each level gets.
        RiskEchartsHelper.createBarSeries(customchart, riskLevelNames[0], risk0values.toArray(new Integer[0]) , "#8F8F8F",flag);
        RiskEchartsHelper.createBarSeries(customchart, riskLevelNames[1], risk1values.toArray(new Integer[0]) , "#F57582",flag);
        RiskEchartsHelper.createBarSeries(customchart, riskLevelNames[2], risk2values.toArray(new Integer[0]) , "#FFC53D",flag);
        RiskEchartsHelper.createBarSeries(customchart, riskLevelNames[3], risk3values.toArray(new Integer[0]) , "#73D13D",flag);
        RiskEchartsHelper.createBarSeries(customchart, riskLevelNames[4], risk4values.toArray(new Integer[0]) , "#40A9FF",flag);
        RiskEchartsHelper.createBarSeries(customchart, riskLevelNames[5], risk5values.toArray(new Integer[0]) , "#45DAD1",flag);
        RiskEchartsHelper.createBarSeries(customchart, riskLevelNames[6], risk6values.toArray(new Integer[0]) , "#FFA940",flag);
        RiskEchartsHelper.createBarSeries(customchart, riskLevelNames[7], risk7values.toArray(new Integer[0]) , "#9F69E2",flag);
        RiskEchartsHelper.createBarSeries(customchart, riskLevelNames[8], risk8values.toArray(new Integer[0]) , "#6682F5",flag);
        RiskEchartsHelper.createBarSeries(customchart, riskLevelNames[9], risk9values.toArray(new Integer[0]) , "#F273B5",flag);

        // Layout only: margins and a horizontal legend at the top right, then refresh sends
        // everything to the client.
        customchart.setMargin(Position.right, "30px");
        customchart.setLegendAlign(XAlign.right, YAlign.top);
        customchart.setLegendVertical(false);
        customchart.setLegendPropValue("padding", new Integer[] {0, 30, 0, 23});
        customchart.setMargin(Position.top, "30px");
        customchart.refresh();
    }

    /**
     * Adds, for one chart category, an entry per risk level to pkids (record ids of that level)
     * and to orgids (orgs behind the category); isColl chooses which bean is read.
     */
    private void setDataIds(String key, Map<String, List<String>> pkids, Map<String, List<String>> orgids, RiskScoreResultInfoBean bean, RiskScoreResultInfoCollBean collBean, Boolean isColl, String[] riskLevelNames) {
        // One org id for an org bean, or all the collection's org ids for an area or industry
        // bean.
        List<String> orgList = new ArrayList<>( 16);
        if(!isColl) {
            if(bean != null){
                orgList.add(bean.getOrgid().toString());
            }
        }else{
            if(collBean != null){
                collBean.getOrgidList().forEach(v -> orgList.add(v.toString()));
            }
        }

        // Copied once, and this single list is then shared by all ten orgids entries for the key.
        List<String> orgidList = new ArrayList<>( 16);
        orgidList.addAll(orgList);

        // A key is the category label joined with the level name; a null name yields the text
        // "null" in the key, and equal names overwrite each other.
        if(isColl){
            if(collBean != null){
                // Each id string is split on commas, so "5,8" gives ["5","8"] and an empty string
                // gives one empty element; Arrays.asList returns a fixed-size list.
                pkids.put(key + riskLevelNames[0], Arrays.asList(collBean.getIds0().split(",")));
                pkids.put(key + riskLevelNames[1], Arrays.asList(collBean.getIds1().split(",")));
                pkids.put(key + riskLevelNames[2], Arrays.asList(collBean.getIds2().split(",")));
                pkids.put(key + riskLevelNames[3], Arrays.asList(collBean.getIds3().split(",")));
                pkids.put(key + riskLevelNames[4], Arrays.asList(collBean.getIds4().split(",")));
                pkids.put(key + riskLevelNames[5], Arrays.asList(collBean.getIds5().split(",")));
                pkids.put(key + riskLevelNames[6], Arrays.asList(collBean.getIds6().split(",")));
                pkids.put(key + riskLevelNames[7], Arrays.asList(collBean.getIds7().split(",")));
                pkids.put(key + riskLevelNames[8], Arrays.asList(collBean.getIds8().split(",")));
                pkids.put(key + riskLevelNames[9], Arrays.asList(collBean.getNoids().split(",")));
            }
        }else{
            if(bean != null){
                pkids.put(key + riskLevelNames[0], Arrays.asList(bean.getIds0().split(",")));
                pkids.put(key + riskLevelNames[1], Arrays.asList(bean.getIds1().split(",")));
                pkids.put(key + riskLevelNames[2], Arrays.asList(bean.getIds2().split(",")));
                pkids.put(key + riskLevelNames[3], Arrays.asList(bean.getIds3().split(",")));
                pkids.put(key + riskLevelNames[4], Arrays.asList(bean.getIds4().split(",")));
                pkids.put(key + riskLevelNames[5], Arrays.asList(bean.getIds5().split(",")));
                pkids.put(key + riskLevelNames[6], Arrays.asList(bean.getIds6().split(",")));
                pkids.put(key + riskLevelNames[7], Arrays.asList(bean.getIds7().split(",")));
                pkids.put(key + riskLevelNames[8], Arrays.asList(bean.getIds8().split(",")));
                pkids.put(key + riskLevelNames[9], Arrays.asList(bean.getNoids().split(",")));
            }
        }

        // Walks all ten slots, so orgids always gets ten entries per key, including any for null
        // level names.
        for (int i = 0; i < riskLevelNames.length; i++) {
            orgids.put(key + riskLevelNames[i], orgidList);
        }
    }

    /**
     * Returns the localized text for resource key RiskScoreRankHelper_0 in this module, with the
     * Chinese "medium risk" text as its default.
     */
    private String getMidids(){
          return ResManager.loadKDString("中风险", "RiskScoreRankHelper_0", "taxc-tctrc-formplugin", new Object[0]);
    }
    private String getHighids(){
        return ResManager.loadKDString("高风险", "RiskScoreRankHelper_1", "taxc-tctrc-formplugin", new Object[0]);
    }
    private String getLowids(){
        return ResManager.loadKDString("低风险", "RiskScoreRankHelper_2", "taxc-tctrc-formplugin", new Object[0]);
    }



    /**
     * Looks the chart control up by its key on the view; the caller's BarChart type fixes the type
     * of the generic getControl result.
     */
    private BarChart getMainChart(IFormView view) {

        return view.getControl("barchartap");
    }


}
