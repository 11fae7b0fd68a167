/*
 * Form plugin for the risk score analysis card. After new data is created, it hands the form's
 * custom parameters to the analysis service from RiskServiceFactory to fill the chart. It also
 * listens for clicks on the histogram and on the query details control. A query details click
 * opens the analysis form as a modal, passing strings read from the page cache. A histogram click
 * reads JSON-serialized id lists from the page cache under the clicked category name plus the
 * trimmed series name, and passes them to openRiskScoreDetail.
 */
package kd.taxc.tctrc.formplugin.analysis;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

/**
 * @description 风险得分分析
 **/
public class RiskScoreAnalysisCardPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(RiskScoreAnalysisCardPlugin.class);

    /**
     * These control keys are what click compares the event source's key against.
     */
    private static final String QUERYDETAILS = "querydetails";

    private static final String HISTOGRAMCHART = "histogramchartap";

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        RiskScoreService serviceHelper = getServiceHelper();
        // The service is fetched from RiskServiceFactory on each call with the ANALYSIS key, which
        // is also passed to initChat.
        serviceHelper.initChat(getView(),RiskServiceFactory.ANALYSIS,customParams);
    }

    private RiskScoreService getServiceHelper(){
        return RiskServiceFactory.getService(RiskServiceFactory.ANALYSIS);
    }

    @Override
    public void registerListener(EventObject e) {
        HistogramChart histogramChart=this.getControl(HISTOGRAMCHART);
        // The histogram is registered as a chart click listener, while addClickListeners covers
        // the query details control.
        histogramChart.addClickListener(this);
        this.addClickListeners(QUERYDETAILS);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (QUERYDETAILS.equals(key)) {
            showForm();
        } else if (HISTOGRAMCHART.equals(key)) {
            // Chart clicks with an empty series name are ignored. The lookup key is the name
            // followed by the trimmed series name, so category "A" and series " S " give "AS". Ids
            // and org ids come from separate page cache entries under the same key.
            String name = ((ChartClickEvent) evt).getName();
            String seriesName = ((ChartClickEvent) evt).getSeriesName();
            if (EmptyCheckUtils.isEmpty(seriesName)) {
                return;
            }
            String currentpagecache = getPageCache().get("rankpagecacheids");
            String rankpagecacheorgids = getPageCache().get("rankpagecacheorgids");
            if (EmptyCheckUtils.isNotEmpty(currentpagecache)) {
                Map<String,List<String>> pkidsMap = SerializationUtils.fromJsonString(currentpagecache, Map.class);
                Map<String,List<String>>  orgidsMap = SerializationUtils.fromJsonString(rankpagecacheorgids, Map.class);
                if(EmptyCheckUtils.isNotEmpty(pkidsMap)){
                    List<String> selectedDatas = pkidsMap.get(name+seriesName.trim());
                    List<String> selectedOrgDatas = orgidsMap.get(name+seriesName.trim());
                    openRiskScoreDetail(selectedDatas,selectedOrgDatas);
                }
            }
        }
    }

    private void openRiskScoreDetail(List<String> pkIds, List<String> orgIds) {

    }

    /**
     * 显示风险得分分析
     */
    private void showForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tctrc_score_analysis");
        Map<String,Object> customParams = new HashMap<>();
        customParams.put("jump", "1");
        // Page cache strings are passed on as they are under new parameter names, and are null
        // when nothing was cached; jump is fixed at "1".
        customParams.put("tongbicurrent", getPageCache().get("tongbicurrentpagecache"));
        customParams.put("previous", getPageCache().get("previouspagecache"));
        customParams.put("enddate", getPageCache().get("enddatepagecache"));
        parameter.setCustomParams(customParams);
        parameter.setCaption(ResManager.loadKDString("风险得分分析",
                "RiskScoreAnalysisCardPlugin_0", "taxc-tctrc-formplugin"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(parameter);
    }

}
